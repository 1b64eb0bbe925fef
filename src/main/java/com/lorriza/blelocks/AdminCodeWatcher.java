package com.lorriza.blelocks;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Lowers the name counter when the name holds multi-byte characters.
 */
class AdminCodeWatcher implements TextWatcher {
    final AdminActivity activity;

    AdminCodeWatcher(AdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
        // Multi-byte characters shrink the allowed character count of the 10-byte field
        final int actual = activity.nameEdit.getText().toString().getBytes().length;
        // Byte length uses the platform default charset, UTF-8 on Android. "é" is 2 bytes, so one
        // such character sets the limit to 9, and a name without one gives the full 10 back.
        if (actual >= activity.nameEdit.getText().length()) {
            final int offset = actual - activity.nameEdit.getText().length();
            final int limit = 10 - offset;

            activity.nameInputLayout.setCounterMaxLength(limit);
        }
    }

    @Override
    public void afterTextChanged(final Editable editable) {

    }
}

/*
 * Converts the admin seek bar position into a lock delay through AdminActivity.delayRange and
 * stores it in activity.delay. It then updates the label and message views: a value that LockMode
 * reads as BOLT_MODE gets bolt-mode text, and any other value gets the delay text with the number
 * filled in.
 */
package com.lorriza.blelocks;

import android.widget.SeekBar;

import com.lorriza.blelocks.lockmode.LockMode;

class DelaySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final AdminActivity activity;

    DelaySeekBarListener(AdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int i, final boolean b) {
        seekBar.setProgress(i);
        // The bar index is not the delay itself; delayRange maps the position to the delay value.
        final int delayValue = activity.delayRange.getDelayFor(i);
        activity.delay = delayValue;
        String delayLabel = "";
        String messageText = "";
        final LockMode mode = LockMode.fromCode(delayValue);
        switch (mode) {
            case BOLT_MODE:
                delayLabel = activity.getString(R.string.admin_lock_delay_bolt_mode);
                messageText = activity.getString(R.string.admin_delay_message_text_bolt_mode);
                break;
            default:
                delayLabel = activity.getString(R.string.admin_lock_delay);
                messageText = String.format(activity.getString(R.string.admin_delay_message_text),
                                            delayValue);
                break;
        }

        activity.delayLabelView.setText(delayLabel);
        activity.delayMessageView.setText(messageText);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {

    }
}

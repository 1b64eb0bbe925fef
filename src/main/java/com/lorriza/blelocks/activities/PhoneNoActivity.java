/*
 * First-run gate that asks for a phone number. If a number is already stored in preferences, it
 * goes straight to DeviceScanActivity with a scan request. Otherwise it shows a length-limited
 * field with the keyboard raised. Submitting a non-empty number saves it under "phoneNumber" and
 * shows a permissions explanation; only after OK does it open DeviceScanActivity and finish.
 */
package com.lorriza.blelocks.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.app.App;

public class PhoneNoActivity extends Activity {
    Button submitButton;
    EditText phoneNumberInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_no);

        // Runs before the views are set up; finish() does not end onCreate, so the rest of the
        // setup still runs after a redirect.
        redirectIfRegistered();

        submitButton = (Button) findViewById(R.id.phone_no_submit_button);
        phoneNumberInput = (EditText) findViewById(R.id.name_or_number_edit);
        InputFilter[] filterArray = new InputFilter[1]; //this is another way of adding multiple filters
        // Caps input at 12 characters; longer typing or pasted text is cut off.
        filterArray[0] = new InputFilter.LengthFilter(12);
        phoneNumberInput.setFilters(filterArray);
        setInputFocus(phoneNumberInput, true);

        submitButton.setOnClickListener(v -> {
            String phoneNumber = phoneNumberInput.getText().toString();
            // Only a number counts as registered; an empty field keeps the screen.
            if (phoneNumber.isEmpty())
                return;
            // Saved before the dialog appears, so the number stays stored even if the dialog is
            // closed without pressing OK.
            App.preferences.edit().putString("phoneNumber", phoneNumber).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.grant_permissions_explanation)
                    .setIcon(R.drawable.ic_information)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        startActivity(new Intent(this, DeviceScanActivity.class));
                        finish();
                    });
            builder.create().show();
        });
    }

    public void setInputFocus(EditText inputField, boolean state) {
        inputField.setCursorVisible(state);
        inputField.setFocusable(state);
        inputField.setFocusableInTouchMode(state);
        // With false the field only requests focus; with true the keyboard request is posted 200
        // ms later instead of being made at once.
        if (!state)
            inputField.requestFocus();
        else {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputMethodManager != null)
                    inputMethodManager.showSoftInput(inputField, 0);

            }, 200);
        }
    }

    private void redirectIfRegistered() {
        // Any stored value, even an empty string, counts as registered, although the submit button
        // never stores an empty one.
        if (App.preferences.getString("phoneNumber", null) != null) {
            Intent myintent = new Intent(this, DeviceScanActivity.class);
            myintent.putExtra("startDeviceScan", true);
            startActivity(myintent);
            finish();
        }
    }
}

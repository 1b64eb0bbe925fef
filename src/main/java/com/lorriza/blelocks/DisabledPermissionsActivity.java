/*
 * Sends the user to this app's system details page to grant permissions. The button opens that
 * page and finishes at once with RESULT_OK, so OK here means only that the page was opened, not
 * that anything was granted. Back returns RESULT_CANCELED and shows an explanatory toast.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

/**
 * Activity for redirecting the user when their permissions settings are disabled
 *
 */
public class DisabledPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disabled_permissions);

        Button enableButton = (Button) findViewById(R.id.permissions_disabled_enable_button);

        // When the button is clicked, the user is redirected when enabling permissions.
        enableButton.setOnClickListener(view -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package" URI holding this app's package name picks this app's own details page.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, 1);

            // finish() follows straight away, so the result for request code 1 never comes back to
            // this activity.
            setResult(RESULT_OK, new Intent());
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        Log.i("PS::NO-PERM", "Back was pressed");
        setResult(RESULT_CANCELED, new Intent());
        Toast.makeText(this, R.string.permissions_disabled_explanation, Toast.LENGTH_LONG).show();
        finish();
    }
}

/*
 * Shows one lock, looked up in app.bleManager by the "lockAddress" extra: battery level and
 * voltage, firmware info and its event history. It connects the lock if needed, moves history
 * already gathered on the lock into its own list, registers a HistoryUpdateReceiver and a
 * HistoryReadReceiver, and then starts a history read. An update button leads to OtaActivity only
 * when OtaFirmwareStream.isUpdateNeeded allows it, and a successful admin check opens
 * AdminActivity. Both receivers are unregistered in onDestroy.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.blelocks.activities.OtaActivity;
import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.data.battery.BatteryLevel;
import com.lorriza.blelocks.data.battery.BatteryLevelTable;

import java.util.ArrayList;

public class LockDetailActivity extends Activity {

    /**
     * The list handed to historyAdapter, so entries added to it appear once the adapter is
     * notified.
     */
    public final ArrayList             history = new ArrayList<>();

    App                                 app;
    BleLockSession                      lock;
    String                              lockAddress;
    private ListView                    historyView;
    HistoryListAdapter                  historyAdapter;

    ProgressDialog                      progressDialog;

    ImageView                           batterySign;
    TextView                            batteryLevelText;
    ImageView                           firmwareIcon;
    TextView                            firmwareVersionText;
    LinearLayout                        updateLayout;
    Button                              updateButton;

    BroadcastReceiver                   historyUpdateReceiver;
    BroadcastReceiver                   historyReadReceiver;

    /**
     * Start values only; onCreate overwrites both from the lock before they are shown.
     */
    int                                 batteryLevel = 100;
    double                              batteryVoltage = 3.1;

    final IntentFilter historyReadFilter = new IntentFilter( "ACTION_HISTORY_READ" );


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );

        Log.d("LockDetailActivity", "onCreate" );

        setContentView( R.layout.activity_lock_detail );

        app = (App) getApplication();

        lockAddress = getIntent().getStringExtra( "lockAddress" );
        lock = app.bleManager.getLock( lockAddress );

        // Finishing here returns before any receiver is registered, which is why onDestroy checks
        // each receiver for null.
        if ( lock == null ) {

            Toast.makeText( this,"An error occurred while connecting to the lock. Please try again", Toast.LENGTH_SHORT ).show();

            finish();
            return;
        }

        if ( ! lock.isConnected() ) {

            lock.connect();
        }

        String name = lock.getName();
        if( name==null ) {
            name = this.getString( R.string.unknown );
        }

        batterySign = findViewById( R.id.lockDetailBatterySign );
        batteryLevelText = findViewById( R.id.lockDetailBatteryLevel );

        firmwareIcon = findViewById( R.id.lockDetailFirmwareIcon );
        firmwareVersionText = findViewById( R.id.lockDetailFirmwareVersion );
        updateLayout = findViewById( R.id.llUpdate);
        updateButton = findViewById( R.id.tvUpdate);

        batteryLevel = lock.getBatteryLevel();
        batteryVoltage = lock.getVoltage();
        // For 80 and 3.0456 the text reads "80 %   3.05 V"; the voltage is rounded to two
        // decimals.
        batteryLevelText.setText(batteryLevel + " %   " + String.format("%.2f V", batteryVoltage));

        // The table maps the percentage to an icon and a colour; a percentage with no entry gets
        // the unknown icon and an orange tint.
        BatteryLevel level = BatteryLevelTable.getInstance().levelFor(Double.valueOf(lock.getBatteryLevel()));
        if (level != null) {
            batterySign.setImageResource(level.getIconRes());
            batteryLevelText.setTextColor(getResources().getColor(level.getColorRes()));
        }
        else {
            batterySign.setImageResource(R.drawable.battery_unknown);
            batterySign.setColorFilter(getResources().getColor(R.color.colorBatteryOrange));
            batteryLevelText.setTextColor(getResources().getColor(R.color.colorBatteryOrange));
        }

        firmwareVersionText.setText(lock.getInfo());

        // History is moved, not copied: the lock's list is cleared after the copy, so it then
        // holds only entries that arrive later.
        history.clear();
        history.addAll( lock.historyList );
        lock.historyList.clear();

        // React to new history items in the lock
        historyUpdateReceiver = new HistoryUpdateReceiver(this);
        IntentFilter filter = new IntentFilter("ACTION_HISTORY_UPDATED");
        filter.addAction(AppConstants.ACTION_LOCK_UPDATE_OK);
        // Both receivers run on the main thread, so neither can fire before onCreate has set
        // historyAdapter below.
        registerReceiver(historyUpdateReceiver, filter );

        historyView = findViewById(R.id.lvProtocol);
        historyAdapter = new HistoryListAdapter( this, this, history );
        historyView.setAdapter( historyAdapter );

        // React to lock history read
        historyReadReceiver = new HistoryReadReceiver( this );
        registerReceiver( historyReadReceiver, historyReadFilter );

        final ToolbarMenu optionsMenu = new ToolbarMenu();
        optionsMenu.showAdminMenu( this, lock, lockAddress );

        // The read starts only after both receivers are registered, so the broadcasts it leads to
        // can be caught.
        lock.startHistoryRead();

        // Without an update the whole row is hidden; with one, the button opens OtaActivity with
        // request code 10, which onActivityResult here does not act on.
        if (OtaFirmwareStream.isUpdateNeeded(lock)) {
            updateButton.setOnClickListener(view -> {
                Intent i = new Intent(this, OtaActivity.class);
                i.putExtra("key.lock.address", lockAddress);
                startActivityForResult(i, 10);
            });

        } else {
            updateLayout.setVisibility(View.GONE);
        }
    }



    public void setProgressVisible( boolean visible ) {

        // Each call with true builds and shows a new dialog and replaces the reference; false
        // dismisses only the latest one, and only while it is showing.
        if ( visible ) {

            progressDialog = new ProgressDialog( this );
            progressDialog.setMessage( getString( R.string.please_wait) );
            progressDialog.setTitle( getString( R.string.updating_lock ) );
            progressDialog.show();

        } else if ( progressDialog != null && progressDialog.isShowing() ) {

            progressDialog.dismiss();
        }
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.d("LockDetailActivity", "onDestroy");

        // Receivers
        if ( historyUpdateReceiver != null ) {
            unregisterReceiver( historyUpdateReceiver );
        }

        if ( historyReadReceiver != null) {
            unregisterReceiver( historyReadReceiver );
        }

    }


    @Override
    protected void onResume() {

        super.onResume();

        Log.i("LockDetailActivity", "Resuming Details view..." );
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Only the admin check is handled; on success the admin screen opens for the same lock.
        if ( requestCode == AppConstants.REQ_VERIFY_ADMIN && resultCode == RESULT_OK ) {

            Intent returnIntent = new Intent( this, AdminActivity.class );
            returnIntent.putExtra( "lockAddress", lockAddress );

            startActivity( returnIntent );
        }
    }

}

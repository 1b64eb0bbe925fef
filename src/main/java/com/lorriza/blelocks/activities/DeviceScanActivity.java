/*
 * Shows nearby Bluetooth LE locks and keeps the list current through two kinds of LE scan. The
 * refresh button runs a six-second scan behind a progress dialog. A separate background scan
 * starts and stops itself on a six-second cycle, and only while the activity is resumed. Every
 * list refresh reads app.bleManager.getSortedEntries() and passes it to deviceAdapter together
 * with lockHandlers, which picks a handler by entry class. Before any scan, startScan sends the
 * user to helper screens when Bluetooth or GPS is off, and onActivityResult routes their answers
 * by request code. The remaining methods walk raw advertisement records to pull out local names,
 * service UUIDs and lock status bytes.
 */
package com.lorriza.blelocks.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lorriza.blelocks.AccessVerificationActivity;
import com.lorriza.blelocks.BleLockSession;
import com.lorriza.blelocks.DisabledBluetoothActivity;
import com.lorriza.blelocks.DisabledGeolocationActivity;
import com.lorriza.blelocks.DisabledPermissionsActivity;
import com.lorriza.blelocks.R;
import com.lorriza.blelocks.ToolbarMenu;
import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.action.ActionHandler;
import com.lorriza.blelocks.action.GroupActionHandler;
import com.lorriza.blelocks.action.LockActionHandler;
import com.lorriza.blelocks.group.LockGroup;
import com.lorriza.blelocks.group.LockWrapper;
import com.lorriza.blelocks.components.AppComponents;
import com.lorriza.blelocks.adapters.DeviceAdapter;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DeviceScanActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final UUID LOCK_SERVICE_UUID = UUID.fromString("4d4f4445-5343-4f2d-574f-514b45523232");

    App app;
    ImageView refreshButton;
    /**
     * Gate for setBackgroundScan, which ignores every call while this is false. onResume sets it
     * to true, and onPause and onStop set it back to false.
     */
    boolean active;
    /**
     * A new Timer is created on each onResume because a cancelled Timer cannot schedule again, and
     * onPause cancels it.
     */
    Timer refreshTimer;
    ProgressDialog progressDialog;

    private RecyclerView list;
    private RelativeLayout emptyLayout;
    ArrayList devices;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Keyed by entry class (LockWrapper or LockGroup). Lookups use lock.getClass(), so an entry of
     * any other class gets null.
     */
    Map lockHandlers;
    DeviceAdapter deviceAdapter;

    private BluetoothAdapter.LeScanCallback continuousScanCallback;
    private BluetoothAdapter.LeScanCallback timedScanCallback;

    /**
     * Created in onCreate, so every delayed scan stop posted through it runs on the main thread.
     */
    private Handler handler;

    BroadcastReceiver lockStateReceiver;
    /**
     * The four filters share one receiver. A single unregisterReceiver in onPause removes all of
     * them together.
     */
    final IntentFilter lockOkFilter = new IntentFilter("ACTION_LOCK_STATE_OK");
    final IntentFilter lockNotOkFilter = new IntentFilter("ACTION_LOCK_STATE_NOT_OK");
    final IntentFilter lockBlockedFilter = new IntentFilter("ACTION_LOCK_STATE_BLOCKED");
    final IntentFilter lockUpdatedFilter = new IntentFilter("ACTION_LOCK_STATE_UPDATED");

    final Context context = this;
    int sdkVersion = android.os.Build.VERSION.SDK_INT;
    int selectedIndex = 0;
    int scanStep = 0;

    /**
     * Each handler is built with this activity, so it can call back into it.
     */
    private void initLockHandlers() {
        lockHandlers = new HashMap();
        lockHandlers.put(LockWrapper.class, new LockActionHandler(this));
        lockHandlers.put(LockGroup.class, new GroupActionHandler(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        app = (App) getApplication();
        if (app == null) {
            Log.e("PS::DEV-SCAN", "myApp null... We are in trouble...");
        }
        initLockHandlers();
        refreshButton = (ImageView) findViewById(R.id.button_refresh);

        emptyLayout = (RelativeLayout) findViewById(R.id.empty_device_list_layout);

        list = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        list.setLayoutManager(llm);
        deviceAdapter = new DeviceAdapter(this);
        list.setAdapter(deviceAdapter);
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        requestAppPermissions();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setTitle(getString(R.string.scanning_for_locks));

        devices = new ArrayList<BluetoothDevice>();
        ToolbarMenu t = new ToolbarMenu();
        t.showPublicMenu(this);

        // Drops every connection, then runs the timed scan through startScan, which checks
        // Bluetooth and GPS first.
        refreshButton.setOnClickListener(v -> {
            app.bleManager.disconnectAll();
            startScan(true);
        });

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // With no adapter the activity finishes, and the callbacks, the handler and the receiver
        // are never created.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // timedScanCallback is used only by the six-second user scan, and
            // continuousScanCallback only by the background scan.
            timedScanCallback = new UserScanCallback(this);
            continuousScanCallback = new TimedScanCallback(this);
            handler = new Handler();

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.error_ble_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            }

            // Created once here, then registered on each resume and unregistered on each pause.
            lockStateReceiver = new LockStateReceiver(this);

        }
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        // The first run comes 15 s after resume and later runs follow every 15 s, on the Timer's
        // own thread rather than the UI thread.
        refreshTimer.schedule(new ProviderCheckTask(this), 15 * 1000, 15 * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(lockStateReceiver, lockOkFilter);
        registerReceiver(lockStateReceiver, lockNotOkFilter);
        registerReceiver(lockStateReceiver, lockBlockedFilter);
        registerReceiver(lockStateReceiver, lockUpdatedFilter);

        // A true flag is cleared and the permission check is skipped for this one resume. The next
        // resume checks again.
        if (AppComponents.getInstance().getBoolean("PERMISSIONS_ASKED")) {
            AppComponents.getInstance().putBoolean("PERMISSIONS_ASKED", false);
        } else {
            Log.i("PS::DEV-SCAN", "Resuming Device scan");
            checkPermissions();
        }
        // Must be set before setBackgroundScan, which would otherwise do nothing.
        active = true;
        setBackgroundScan(active);
        startRefreshTimer();

        // The background scan has already been started at this point. These checks only decide
        // whether a helper screen opens (code 1 for Bluetooth, 4 for GPS) or the list is
        // refreshed.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(this, DisabledBluetoothActivity.class), 1);
            updateEmptyView();
        } else {
            Log.i("PS::DEV-SCAN", "GPS_PROVIDER (2): Checking localization status");
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.w("PS::DEV-SCAN", "GPS_PROVIDER is disabled");
                startActivityForResult(new Intent(this, DisabledGeolocationActivity.class), 4);
                updateEmptyView();
            } else {
                deviceAdapter.updateDevices(app.bleManager.getSortedEntries(), lockHandlers);
                updateEmptyView();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Has to come before active is cleared. After that, setBackgroundScan(false) would return
        // without stopping the LE scan.
        setBackgroundScan(false);

        active = false;
        refreshTimer.cancel();
        if (lockStateReceiver != null) {
            unregisterReceiver(lockStateReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("++++++++++++ onStop");
        Log.d("scanLeDevice", "stopped on pause");
        setBackgroundScan(false);
        active = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still up from a timed scan goes with the window.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        // active is false here, so the stop path of scanLeDevices refreshes the list without
        // restarting the background scan. Without an adapter onCreate finished before any scan.
        if (bluetoothAdapter != null)
            startScan(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 6 is the permissions screen, 1 Bluetooth, 4 geolocation, and 2 and 3 are
        // low battery confirmations. A cancelled permissions screen closes the scan screen.
        if (requestCode == 6 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (requestCode == 1 && resultCode != Activity.RESULT_OK) {
            // User chose not to enable Bluetooth.
            if (!bluetoothAdapter.isEnabled()) {
                // If Bluetooth was turned on some other way despite the refusal, the activity
                // stays open.
                finish();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Once Bluetooth is enabled, the timed scan runs, and it checks GPS again before
            // scanning.
            startScan(true);
        } else if (requestCode == 4 && resultCode != Activity.RESULT_OK) {
            finish();
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            startScan(true);
        }

        else if (requestCode == 2 && resultCode == RESULT_OK) {
            Log.i("PS::DEV-SCAN", "Unlocking after confirming the low battery warning.");
            // The lock is found by the address the confirmation screen returned, and its class
            // chooses the handler that unlocks without the battery check.
            String lockAddress = data.getStringExtra("lockAddress");
            LockWrapper lock = app.bleManager.getWrapper(lockAddress);
            ActionHandler handler = (ActionHandler) lockHandlers.get(lock.getClass());
            handler.onUnlockIgnoringBattery(lock);
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            Log.i("PS::DEV-SCAN", "Unlocking after confirming the low battery warning.");
            String lockAddress = data.getStringExtra("lockAddress");
            app.bleManager.getWrapper(lockAddress);
            // A missing extra falls back to index 0, which onDoubleTap uses as a position in the
            // sorted entries.
            int lockIndex = data.getIntExtra("lockIndex", 0);
            onDoubleTap(lockIndex);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("PS::DEV-SCAN/CONN", "ConnectionFailed");
        // Sends the user to the geolocation screen with code 4, so the result goes through the
        // same branch as a disabled GPS provider.
        startActivityForResult(new Intent(this, DisabledGeolocationActivity.class), 4);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("PS::DEV-SCAN/CONN", "ConnectionSuspended");

    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("PS::DEV-SCAN/CONN", "Connection Connected");
    }


    /**
     * Both prompts are skipped while the activity is finishing. For example, when onDestroy runs
     * after finish(), both checks fall through and scanLeDevices(false) runs even with Bluetooth
     * or GPS off.
     */
    private void startScan(boolean enable) {
        Log.d(DeviceScanActivity.class.getSimpleName(), "+++ hier <--------------");

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()
                && !this.isFinishing()) {
            startActivityForResult(new Intent(this, DisabledBluetoothActivity.class), 1);
            updateEmptyView();
        } else {
            Log.i("PS::DEV-SCAN", "GPS_PROVIDER (3): Checking localization status");
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !this.isFinishing()) {
                Log.w("PS::DEV-SCAN", "GPS_PROVIDER is disabled");
                startActivityForResult(new Intent(this, DisabledGeolocationActivity.class), 4);
                updateEmptyView();
            } else {
                scanLeDevices(enable);
            }
        }
    }

    /**
     * With enable true, it posts the stop first, pauses the background scan and then starts the
     * timed scan. With enable false, it stops the timed scan at once.
     */
    private void scanLeDevices(final boolean enable) {
        final String TAG = DeviceScanActivity.class.getSimpleName();

        if (enable) {
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed(() -> {
                Log.d(TAG, "aus");
                try {
                    // Exceptions thrown while dismissing are swallowed, so the scan stop below
                    // still runs.
                    if (!isFinishing() && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                }
                // If Bluetooth was switched off during the six seconds, nothing is stopped and the
                // background scan is not restarted.
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.stopLeScan(timedScanCallback);
                    deviceAdapter.updateDevices(app.bleManager.getSortedEntries(), lockHandlers);
                    setBackgroundScan(true);
                }
            }, 6 * 1000);
            // Stops the background scan and refreshes the list before the timed scan starts, so
            // only timedScanCallback receives results.
            setBackgroundScan(false);

            progressDialog.show();
            bluetoothAdapter.startLeScan(timedScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(timedScanCallback);
            deviceAdapter.updateDevices(app.bleManager.getSortedEntries(), lockHandlers);
            // Restarts the background scan only while resumed. During onDestroy active is already
            // false.
            if (active)
                setBackgroundScan(true);
        }
    }

    /**
     * When start is true, it starts continuousScanCallback, animates the refresh icon and posts
     * its own stop six seconds later. When start is false, it stops the scan, refreshes the list
     * and restores the static icon.
     */
    void setBackgroundScan(final boolean start) {
        if (active) {
            if (start) {
                scanStep = 0;
                bluetoothAdapter.startLeScan(continuousScanCallback);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    runOnUiThread(() -> {
                        refreshButton.setImageDrawable(getDrawable(R.drawable.animation_scanning));
                        ((AnimationDrawable) refreshButton.getDrawable()).start();
                    });
                }

                // Stops scanning after a pre-defined scan period.
                handler.postDelayed(() -> setBackgroundScan(false), 6 * 1000);
            } else {
                scanStep = 0;
                bluetoothAdapter.stopLeScan(continuousScanCallback);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    runOnUiThread(() -> {
                        // The list and empty view are refreshed on the UI thread each time a
                        // background scan ends.
                        deviceAdapter.updateDevices(app.bleManager.getSortedEntries(), lockHandlers);
                        updateEmptyView();
                        Drawable d = refreshButton.getDrawable();
                        if (d.equals(getDrawable(R.drawable.animation_scanning)))
                            ((AnimationDrawable) d).stop();
                        refreshButton.setImageResource(R.drawable.scan_devices_green);
                    });
                }
            }
        }
    }

    /**
     * Convierte un arreglo de bytes a una cadena de valores decimales separados por espacios
     *
     * @param bytes - El arreglo de bytes
     * @return La cadena con los valores de los bytes
     */
    private String bytesToSpacedDecimal(byte[] bytes) {
        // Java bytes are signed, so 0xC8 prints as -56. Every value is followed by a space, so
        // {72, -56} becomes "72 -56 ".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(b + " ");
        }
        return sb.toString();
    }

    private String bytesToHex(byte[] bytes) {
        // Returns early for empty input, because the width below would be 0 and would not make a
        // usable zero-padded format.
        if (bytes.length == 0) {
            return "";
        }
        // Signum 1 reads the bytes as an unsigned big-endian number, and the width of two digits
        // per byte keeps leading zero bytes. For example, {0x00, 0x0A} gives "%04X", which formats
        // as "000A".
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Extraer el nombre del dispositivo como cadena de valores de bytes separados por espacios
     *
     * @param scanRecord - La dat de advertencia de un dispositivo ble
     * @return La cadena representando los bytes del nombre del dispositivo
     */
    public String getLocalNameDecimal(byte[] scanRecord) {
        // Walks the record as AD structures: a length byte, a type byte, then length - 1 data
        // bytes. The loop needs at least three bytes left to read a structure.
        int index = 0;
        while (index < scanRecord.length - 2) {
            int length = scanRecord[index++] & 0xFF;
            // A zero length ends the walk, and so does a length that would run past the array.
            // Either case returns null.
            if (length == 0 || index + length > scanRecord.length) {
                break;
            }

            int type = scanRecord[index++] & 0xFF;
            switch (type) {
                case 0x08:
                case 0x09:
                    // For example, {0x05, 0x09, 'L','o','c','k'} has length 5 and type 9. Its four
                    // name bytes give "76 111 99 107 ".
                    byte[] bytes = new byte[length - 1];
                    int n = 0;
                    length--;
                    while (length > 0) {
                        bytes[n++] = scanRecord[index++];
                        length--;
                    }
                    return bytesToSpacedDecimal(bytes);
                default:
                    // Advancing to next...
                    index += length - 1; // -1 is there because "length" includes Type bytes
            }
        }
        return null;
    }

    /**
     * Extraer el nombre del dispositivo desde la dat de advertencia
     *
     * @param scanRecord - La dat de advertencia de un dispositivo ble
     * @return El nombre del dispositivo decodificado
     */
    public String getLocalName(byte[] scanRecord) {
        // Same AD walk as getLocalNameDecimal. The first 0x08 or 0x09 field is returned as text, or
        // null when no such field exists.
        int index = 0;
        while (index < scanRecord.length - 2) {
            int length = scanRecord[index++] & 0xFF;
            if (length == 0 || index + length > scanRecord.length) {
                break;
            }

            int type = scanRecord[index++] & 0xFF;
            switch (type) {
                case 0x08:
                case 0x09:
                    ByteArrayOutputStream streamBytes = new ByteArrayOutputStream();
                    length--;
                    while (length > 0) {
                        // Bytes at or below zero are dropped, which includes 0x00 and every byte
                        // from 0x80 upward because Java bytes are signed. Multi-byte characters
                        // are therefore lost.
                        if (scanRecord[index] > 0) {
                            streamBytes.write(scanRecord[index]);
                        }
                        index++;
                        length--;
                    }
                    // Decoded with the platform default charset.
                    return new String(streamBytes.toByteArray());
                default:
                    // Advancing to next...
                    index += length - 1; // -1 is there because "length" includes Type bytes
            }
        }
        return null;
    }

    /**
     * Collects service UUIDs from every 16-bit or 128-bit UUID list structure in the record.
     * Unlike the name parsers, the length is read as a signed byte, so any length above 127 ends
     * the walk.
     */
    public List parseServiceUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<UUID>();
        int index = 0;
        Log.d("DEBUG", "decoded String : " + bytesToSpacedDecimal(scanRecord));


        while (index < scanRecord.length) {
            int length = scanRecord[index++];

            //Zero value indicates that we are done with the record now
            if (length == 0) break;

            if (length < 0 || index + length > scanRecord.length) break;

            // index points at the type byte and is not advanced here. The data bytes therefore sit
            // at index + 1 to index + length - 1.
            int type = scanRecord[index];

            //if the type is zero, then we are pass the significant section of the data,
            // and we are thus done
            if (type == 0) break;

            byte[] data = new byte[length - 1];

            // Copies the data in reverse order, turning the little-endian bytes of the air format
            // into big-endian order. For example, {0x03, 0x03, 0x0F, 0x18} yields data {0x18,
            // 0x0F}.
            for (int i = 0; i < (length - 1); i++)
                data[i] = scanRecord[index + length - 1 - i];

            //move the pointer to the beginning of the next record
            // (that's why we add length pos the current position)
            index += length;

            Log.d("DEBUG", "Length: " + length + " Type : " + type
                    + " Data : " + bytesToHex(data));


            //Filtering the data by field Types
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // A structure is used only when it holds exactly one 16-bit UUID. The earlier
                    // example gives "180F" and UUID 0000180F-0000-1000-8000-00805f9b34fb.
                    if (data.length != 2) break;
                    uuids.add(UUID.fromString("0000"
                            + bytesToHex(data) + "-0000-1000-8000-00805f9b34fb"));
                    Log.d(DeviceScanActivity.class.getSimpleName(), String.valueOf(type) + " " + UUID.fromString("0000"
                            + bytesToHex(data) + "-0000-1000-8000-00805f9b34fb"));
                    break;

                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Only the first 16 bytes of the reversed data are used. In a structure that
                    // lists several 128-bit UUIDs, that is the last one listed.
                    if (data.length < 16) break;

                    byte[] time_low = new byte[4];
                    byte[] time_mid = new byte[2];
                    byte[] time_hi_and_version = new byte[2];
                    byte[] clock_seq_hi_and_reserved = new byte[2];
                    byte[] node = new byte[6];

                    for (int i = 0; i < time_low.length; i++)
                        time_low[i] = data[i];

                    for (int i = 0; i < time_mid.length; i++)
                        time_mid[i] = data[time_low.length + i];

                    for (int i = 0; i < time_hi_and_version.length; i++)
                        time_hi_and_version[i] = data[time_low.length + i
                                + time_mid.length];

                    for (int i = 0; i < clock_seq_hi_and_reserved.length; i++)
                        clock_seq_hi_and_reserved[i] = data[time_low.length + i
                                + time_mid.length + time_hi_and_version.length];

                    for (int i = 0; i < node.length; i++)
                        node[i] = data[time_low.length + i + time_mid.length
                                + time_hi_and_version.length
                                + clock_seq_hi_and_reserved.length];

                    // The 16 bytes are split 4-2-2-2-6 and joined with hyphens into the standard
                    // UUID text form. UUID.fromString accepts the uppercase hex.
                    uuids.add(UUID.fromString(bytesToHex(time_low) + "-"
                            + bytesToHex(time_mid) + "-"
                            + bytesToHex(time_hi_and_version) + "-"
                            + bytesToHex(clock_seq_hi_and_reserved) + "-"
                            + bytesToHex(node)));
                    Log.d(DeviceScanActivity.class.getSimpleName(), String.valueOf(type) + " " + UUID.fromString(bytesToHex(time_low) + "-"
                            + bytesToHex(time_mid) + "-"
                            + bytesToHex(time_hi_and_version) + "-"
                            + bytesToHex(clock_seq_hi_and_reserved) + "-"
                            + bytesToHex(node)));
                    break;
            }

        }

        return uuids;
    }

    /**
     * Walks the record the same way as parseServiceUuids, but copies data in its original order.
     * It applies every manufacturer-specific structure (type 0xFF) it finds to the given session.
     */
    final void updateLockFromAdvertisement(byte[] scanRecord, BleLockSession lock) {
        Log.i("PS::DEV-SCANCCCC",
                String.format("Extracting ADV information for lock: %s", lock.getName()));
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++];

            //Zero value indicates that we are done with the record now
            if (length == 0)
                break;

            if (length < 0 || index + length > scanRecord.length)
                break;

            // Read as a signed byte, so type 0xFF arrives as -1, which matches the (byte) 0xff
            // case below.
            int type = scanRecord[index];

            //if the type is zero, then we are pass the significant section of the data,
            // and we are thus done
            if (type == 0)
                break;


            byte[] data = new byte[length - 1];
            for (int i = 0; i < (length - 1); i++)
                data[i] = scanRecord[index + i + 1];

            //move the pointer to the beginning of the next record
            // (that's why we add length pos the current position)
            index += length;

            Log.d("DEBUG", "Length: " + length + " Type : " + type
                    + " Data : " + bytesToHex(data));


            //Filtering the data by field Types
            switch (type) {
                case (byte) 0xff:
                    // At least seven data bytes are needed, because offsets 2, 5 and 6 are read.
                    // The battery level is kept signed, so a byte of 0x80 or above gives a
                    // negative level.
                    if (data.length < 7)
                        break;
                    int batteryLevel = data[2];
                    Log.w("Battery Level", "Percentage: " + batteryLevel);
                    System.out.println("================= battery: " + batteryLevel);
                    lock.setBatteryLevel(batteryLevel);
                    lock.setDoorCode(data[5]);
                    lock.setLockCode(data[6]);

                    for (int i = 0; i < data.length; ++i) {
                        Log.d("Battery " + i, " Value: " + data[i]);
                    }
                    // Only an 18-byte field carries the opening time at offset 8. The text shows
                    // it unsigned (0xC8 becomes "200"), while delay keeps the signed byte (-56).
                    if (data.length == 18) {
                        byte time = data[8];
                        lock.setDelayText("" + (time & 0xFF));
                        lock.delay = time;
                        Log.i("PS::DEV-SCANCCCC",
                                String.format("Updating lock (%s) openning time: %s", lock.getName(), lock.delay));
                    } else {
                        Log.i("PS::DEV-SCANCCCC", "Lock's opening time was not updated");
                    }

                    if (data.length >= 18) {
                        // The end index is exclusive, so this copies bytes 17 to 25 of the whole
                        // record, nine bytes, no matter where this field starts.
                        byte[] infoData = Arrays.copyOfRange(scanRecord, 17, 26);
                        lock.setInfo(bytesToStringSkipZeros(infoData));
                    }

                    // The name comes from the full record. It becomes null when the record has no
                    // 0x08 or 0x09 structure.
                    String localName = getLocalName(scanRecord);
                    lock.setName(localName);
                    break;
            }

        }
    }


    /**
     * Builds a string from the bytes, leaving out the zero bytes.
     */
    public String bytesToStringSkipZeros(byte[] bytes) {
        int length = bytes.length;
        int newLength = 0;
        int auxLength = 0;
        byte[] newBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            if (bytes[i] != 0) {
                // auxLength counts the zero bytes seen so far, so each nonzero byte moves left by
                // that count. For example, {65, 0, 66} becomes {65, 66, 0} with newLength 2, which
                // gives "AB".
                newBytes[i - auxLength] = bytes[i];
            } else {
                auxLength++;
            }
        }
        newLength = length - auxLength;
        byte[] cleanBytes = new byte[newLength];

        for (int i = 0; i < cleanBytes.length; i++)
            cleanBytes[i] = newBytes[i];

        return new String(cleanBytes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Bluetooth connections are dropped when leaving by back.
        app.bleManager.disconnectAll();
        finish();
    }

    private void onDoubleTap(int lockSerial) {
        Log.i("PS::DEV-SCAN", "Double tap received.");
        // lockSerial is a position in the current sorted entries and must still be in range. The
        // entry is cast to BleLockSession.
        BleLockSession lock = (BleLockSession) app.bleManager.getSortedEntries().get(lockSerial);
        // Loads the stored record first, because isSaved is checked next.
        lock.loadLockRecord();

        if (lock.isSaved()) {
            Log.i("PS::DEV-SCAN", "Lock is saved.");
            // The same two bytes are stored as pendingData and also passed straight to
            // onDataWrite.
            lock.pendingData = "12".getBytes();
            lock.onDataWrite("12".getBytes());
        } else {
            // La cerradura no esta registrada
            Log.i("PS::DEV-SCAN", "Lock is not saved. Authentication required.");
            final Intent secondScreen = new Intent(this, AccessVerificationActivity.class);
            // An unsaved lock goes to verification with its list position and bolt mode flag.
            secondScreen.putExtra("lockIndex", lockSerial);
            secondScreen.putExtra("boltMode", Boolean.TRUE);
            startActivity(secondScreen);
        }
    }

    public void requestAppPermissions() {
        // Each of the seven permissions is requested in its own call with request code 0. A
        // permission is requested only when it is not granted and no rationale is due. Once a
        // rationale is due, nothing is requested for it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        0);
            }
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.BLUETOOTH_ADMIN)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 0);
            }
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.BLUETOOTH)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, 0);
            }
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            }
        }
    }

    /**
     * Checks localization related permissions status.
     *
     */
    private void checkPermissions() {
        Log.i("PS::DEV-SCANPPPP",
                String.format("Checking permissions... Status for COARSE_LOCATION: %s / FINE_LOCATION: %s",
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION),
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION)));
        // Missing either location permission opens the permissions screen with code 6. A cancelled
        // result there finishes this activity.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, DisabledPermissionsActivity.class), 6);
        }
    }

    public Boolean isKnownDevice(BluetoothDevice device) {
        return app.bleManager.hasLock(device);
    }

    public void updateEmptyView() {
        // Posted to the UI thread, so callers on other threads can use it. It reads the same
        // sorted entries as the adapter.
        runOnUiThread(() -> {
            if (app.bleManager.getSortedEntries().size() == 0) {
                Log.i("PS::DEV-SCAN", "\tShowing empty screen");
                emptyLayout.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            } else {
                Log.i("PS::DEV-SCAN", "\tShowing list screen");
                emptyLayout.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        });
    }
}

/*
 * Each instance plays one lock at a fixed address under Robolectric. When the app connects, the
 * interceptor keeps the new gatt, offers it the lock's services and makes the rig its callback.
 * From then on every write the app makes is logged in writes, and its completion is forwarded to
 * the session's own callback on the main looper. Tests must call session() before the app
 * connects, since forwarding goes through lock, and acceptConnection() after, since it needs gatt.
 * The static helpers set up and reset the machine, build advertisements and lay out the list, and
 * settle() drains what each step queued.
 */
package com.lorriza.blelocks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.database.LockDatabase;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays a lock for the tests: the phone's settings a scan needs, advertisements, and a GATT
 * server whose characteristic writes are recorded and answered the way the Bluetooth stack does.
 */
public class LockRig extends BluetoothGattCallback {

    /**
     * Sixteen hex digits, so hexToBytes gives the eight bytes the unlock test expects on
     * LOCK_STATE.
     */
    static final String ANDROID_ID = "0123456789abcdef";

    final BluetoothDevice device;
    /**
     * One entry per write, in the order made: "descriptor <characteristic uuid>" or "<uuid>
     * <Arrays.toString of the value>". lastWrite relies on this form.
     */
    final List<String> writes = new ArrayList<>();
    /**
     * Null until the app connects to this device; tests assert null to show that no connection was
     * tried.
     */
    BluetoothGatt gatt;
    /**
     * The session from the latest session() call; every forwarded callback goes to its
     * gattCallback.
     */
    BleLockSession lock;

    LockRig(String address) {
        device = adapter().getRemoteDevice(address);
        // The interceptor runs each time the app connects to this device.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            for (BluetoothGattService service : services()) {
                shadowOf(newGatt).addDiscoverableService(service);
            }
            // Making the rig the shadow gatt's callback routes the stack's answers through the
            // logging overrides below.
            shadowOf(newGatt).setGattCallback(this);
        });
        // Connects run their background step at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs what the app and the lock's answers queued in the next 200 ms. */
    static void settle() {
        // Delayed posts due within 200 ms, such as the 10 ms write completion, run too, even when
        // each one queues the next. Timers set further ahead stay pending for the test to advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Bluetooth and GPS on, LE supported, permissions granted, the phone's id and number set. */
    static App prepareMachine() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The id that the app writes to LOCK_STATE on unlock.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The phone number that the app writes to SETTINGS on unlock.
        App.preferences.edit().putString("phoneNumber", "5551234").apply();
        return app;
    }

    /** The static state a process keeps (the group database, the firmware stream) goes with the test. */
    static void resetStatics() throws Exception {
        // Reached by reflection; setting the field to null lets the next test's application open
        // its own database.
        Field database = LockDatabase.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(null, null);
        OtaFirmwareStream.instance = null;
    }

    /** The recycler measured and laid out on a 1000 x 2000 screen, so its rows exist. */
    static RecyclerView laidOut(RecyclerView rows) {
        // EXACTLY specs of 1000 x 2000 px give the recycler room to create views for the rows
        // tests look at, so getChildAt can reach them.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    /** A finger's tap on a row of the recycler. */
    static void tap(RecyclerView rows, int position) {
        // Apart enough from an earlier tap not to make a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View row = laidOut(rows).getChildAt(position);
        // Five pixels inside the row's top-left corner, so the touch lands on the row itself.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long time = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, at the same point, so it reads as a tap rather
        // than a drag or a long press.
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A lock's advertisement: flags, the manufacturer field (battery at 2, door at 5, lock at 6,
     * opening time at 8 of its 18 bytes), the lock service UUID and the name.
     */
    static byte[] advertisement(String name, int battery, int door, int lockState, int delay) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Every entry starts with its length, counting the type byte that follows: 2 here, for a
        // one-byte flags value.
        record.write(2); record.write(0x01); record.write(0x06);
        byte[] data = new byte[18];
        data[2] = (byte) battery;
        data[5] = (byte) door;
        data[6] = (byte) lockState;
        data[8] = (byte) delay;
        // 19 = 1 type byte + 18 data bytes.
        record.write(19); record.write(0xFF); record.write(data, 0, data.length);
        // 17 = 1 type byte + the 16 bytes of a 128-bit UUID.
        record.write(17); record.write(0x07);
        byte[] uuid = BleLockSession.hexToBytes(BleLockSession.SERVICE_UUID.toString().replace("-", ""));
        // The UUID goes in reversed, least significant byte first, which is how advertisements
        // carry 128-bit UUIDs.
        for (int i = uuid.length - 1; i >= 0; i--) record.write(uuid[i]);
        if (name != null) {
            // For "Front" this writes 6, then 0x09, then the five name bytes.
            record.write(name.length() + 1); record.write(0x09); record.write(name.getBytes(), 0, name.length());
        }
        return record.toByteArray();
    }

    /** Reports this lock to every LE scan callback the adapter holds. */
    void advertise(byte[] record) {
        // A copy, so a callback that stops or restarts the scan during onLeScan does not change
        // the list being walked; -60 is the signal strength passed along.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
        settle();
    }

    /** The session for this lock, saved with the given key, admin code and delay when key is not null. */
    BleLockSession session(String name, String key, String code, int delay) {
        // Each call replaces lock, so the rig forwards only to the latest session.
        lock = new BleLockSession(RuntimeEnvironment.getApplication());
        // A null key leaves the lock unsaved, which sends taps and unlocks to the code check. When
        // saved, "1" goes to the TYPE column and the delay is stored as text.
        if (key != null) {
            lock.saveLockRecord(name, device.getAddress(), key, code, "1", "" + delay);
        }
        shadowOf(device).setName(name);
        lock.setDevice(device);
        // Cast to byte, so 255 becomes -1.
        lock.delay = (byte) delay;
        ((App) RuntimeEnvironment.getApplication()).bleManager.addLock(lock);
        return lock;
    }

    /** The link as the phone's Bluetooth manager reports it. */
    void linkState(int state) {
        // Registering the device for the GATT profile in this state makes the phone's Bluetooth
        // manager report it that way.
        shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, state, device);
    }

    /** The lock accepts the connection: connected, services found, notifications switched on. */
    void acceptConnection() {
        linkState(BluetoothProfile.STATE_CONNECTED);
        // Calling the session's callback directly stands in for the stack, and what the session
        // does next comes back through this rig's overrides and runs in settle(). gatt must
        // already be set, so the app must have connected first.
        lock.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        settle();
    }

    /** The lock sends a value on a characteristic of its service. */
    void send(UUID characteristic, int... value) {
        byte[] bytes = new byte[value.length];
        // Each int is cast to a byte, so 0xAB is sent as -85.
        for (int i = 0; i < value.length; i++) bytes[i] = (byte) value[i];
        BluetoothGattCharacteristic c = find(characteristic);
        c.setValue(bytes);
        // Called directly rather than posted, like a notification that has just arrived.
        lock.gattCallback.onCharacteristicChanged(gatt, c);
        settle();
    }

    /** The phone's write of a history request completes. */
    void historyWriteDone() {
        // Stands in for the completion the app waits on before its next history request, which
        // lets the detail test drive the history entry by entry.
        lock.gattCallback.onCharacteristicWrite(gatt, find(BleLockSession.HISTORY_UUID), BluetoothGatt.GATT_SUCCESS);
        settle();
    }

    BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            // Every service is searched, so the firmware revision in the information service is
            // found too.
            if (service.getCharacteristic(uuid) != null) return service.getCharacteristic(uuid);
        }
        // A missing characteristic fails the test here rather than with a null later.
        throw new AssertionError("no characteristic " + uuid);
    }

    String lastWrite(UUID uuid) {
        String name = uuid.toString();
        for (int i = writes.size() - 1; i >= 0; i--) {
            // Walks from the newest entry and strips "<uuid> ", so the result is the
            // Arrays.toString text, such as "[3]". Descriptor entries never match a UUID prefix.
            if (writes.get(i).startsWith(name)) return writes.get(i).substring(name.length() + 1);
        }
        // Null when the app never wrote that characteristic.
        return null;
    }

    static String text(byte[] value) {
        // Values are compared as Arrays.toString text, the same form writes holds: {3} gives
        // "[3]".
        return Arrays.toString(value);
    }

    // The GATT server's answers reach the session later on the main thread, as the stack's do;
    // each write is noted when it is made.

    private final Handler stack = new Handler(Looper.getMainLooper());

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        // Posted to the main looper, so the session sees discovery after its current step, as it
        // would with the real stack.
        stack.post(() -> lock.gattCallback.onServicesDiscovered(g, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        // Logged under the characteristic's UUID, which is how tests check that notifications were
        // switched on.
        writes.add("descriptor " + descriptor.getCharacteristic().getUuid());
        stack.post(() -> lock.gattCallback.onDescriptorWrite(g, descriptor, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // Logged when the write is made, before the completion below reaches the session.
        writes.add(c.getUuid() + " " + text(c.getValue()));
        // A write completes a little later, after what the app posted meanwhile.
        stack.postDelayed(() -> lock.gattCallback.onCharacteristicWrite(g, c, status), 10);
    }

    private static List<BluetoothGattService> services() {
        // Read, write and notify together, for the characteristics the app uses in every way.
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService lockService = new BluetoothGattService(BleLockSession.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{BleLockSession.ACCESS_CODE_UUID, BleLockSession.LOCK_STATE_UUID, BleLockSession.UNLOCK_UUID,
                BleLockSession.NAME_UUID, BleLockSession.BATTERY_UUID, BleLockSession.SETTINGS_UUID}) {
            lockService.addCharacteristic(new BluetoothGattCharacteristic(uuid, write, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        // Versions notify; history requests are answered by the test, one write at a time.
        for (UUID uuid : new UUID[]{BleLockSession.VERSION_UUID, BleLockSession.HISTORY_UUID}) {
            int properties = uuid.equals(BleLockSession.VERSION_UUID) ? write : BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each gets a client config descriptor so the app can switch its notifications on;
            // onDescriptorWrite logs that write.
            c.addDescriptor(new BluetoothGattDescriptor(BleLockSession.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            lockService.addCharacteristic(c);
        }
        // The update service: data chunks and control values, both writable.
        BluetoothGattService ota = new BluetoothGattService(BleLockSession.OTA_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(new BluetoothGattCharacteristic(BleLockSession.OTA_DATA_UUID, write, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ota.addCharacteristic(new BluetoothGattCharacteristic(BleLockSession.OTA_CONTROL_UUID, write, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService info = new BluetoothGattService(BleLockSession.DEVICE_INFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Device information: a read-only firmware revision, through which send() also delivers a
        // value read from the lock.
        info.addCharacteristic(new BluetoothGattCharacteristic(BleLockSession.FIRMWARE_REVISION_UUID, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        List<BluetoothGattService> all = new ArrayList<>();
        all.add(lockService);
        all.add(ota);
        all.add(info);
        return all;
    }
}

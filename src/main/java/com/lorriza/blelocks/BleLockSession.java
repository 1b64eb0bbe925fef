/*
 * Manages one Bluetooth LE lock for the phone app: it keeps the lock's credentials in a private
 * SQLite table KnownLocks keyed by MAC, opens the GATT link through ConnectGattTask, and writes
 * commands to characteristics of the lock service. The constructor opens the database, creates the
 * table and fetches the Bluetooth adapter, and setDevice must come next so loadLockRecord can fill
 * name, address, key, code, type and delay. onDataWrite is the command entry point: when not
 * connected it parks the data in pendingData and starts a connection, and otherwise it chooses
 * lock, unlock, access code, history, name or firmware read from the data length. History packets
 * are reassembled by parseResponse from three parts per entry, and results reach the UI as
 * broadcast intents.
 */
package com.lorriza.blelocks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.util.text.TextDecoder;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth low energy lock session: All interactions between the phone app and a BT lock live here.
 */
public class BleLockSession extends BluetoothGattCallback implements Serializable {
    public static final UUID SERVICE_UUID = UUID.fromString("4D4F4445-5343-4F2D-574F-514B45523232");
    public static final UUID ACCESS_CODE_UUID = UUID.fromString("4D4F4445-5343-4F2D-574F-524A45523032");//write access code
    public static final UUID LOCK_STATE_UUID = UUID.fromString("4d4f4445-5343-4f2d-574f-524a45523036");
    public static final UUID UNLOCK_UUID = UUID.fromString("4D4F4445-5343-4F2D-574F-524A45523033");//lock/unlock
    public static final UUID NAME_UUID = UUID.fromString("4D4F4445-5343-4F2D-574F-524A45523034");
    public static final UUID BATTERY_UUID = UUID.fromString("4D4F4445-5343-4F2D-574F-524A45523035");
    public static final UUID SETTINGS_UUID = UUID.fromString("4D4F4445-5343-4F2D-574F-524A45523037");
    public static final UUID VERSION_UUID = UUID.fromString("4D4F4445-5343-4F2D-574F-524A45523038");
    public static final UUID HISTORY_UUID = UUID.fromString("4D4F4445-5343-4F2D-574F-524A45523039");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    public static final UUID OTA_DATA_UUID = UUID.fromString("00737572-6573-686a-6f73-68692e636f6d");
    public static final UUID OTA_CONTROL_UUID = UUID.fromString("01737572-6573-686a-6f73-68692e636f6d");
    public static final UUID VIBRATION_UUID = UUID.fromString("01766963-6172-6173-6f6c-7574696f6e73");
    public static final UUID HEART_RATE_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public final int loopLimit = 50;
    public final int chunkSize = 20;
    /**
     * getVoltage spreads the battery percentage linearly across the 0.6 V span between maxVoltage
     * and minVoltage.
     */
    public final double maxVoltage = 3.1;
    public final double minVoltage = 2.5;
    public final double lowVoltage = 2.7;
    public final double warnVoltage = 2.6;
    final Context context;
    final SQLiteDatabase database;
    String name;
    String address;
    String accessCode;
    String accessKey;
    String lockType;
    String info;
    BluetoothDevice device;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic indicateCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothGatt gatt;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    public byte[] pendingData;
    public byte[] commandBytes;
    /**
     * Sent twice in the settings packet built by sendLockInfo and stored as decimal text in the
     * DELAY column; loadLockRecord parses it back and falls back to 1 when parsing fails.
     */
    public byte delay = 1;
    public Queue pendingWrites = new LinkedList();
    String delayText = "0";
    /**
     * Both go out as extras on every broadcastAction intent; sendAccessCode sets adminUnlock to
     * true.
     */
    int lockBlockDelay;
    boolean adminUnlock;
    private int rssiSamples;
    private int averageRssi;
    private int rssiSum;
    /**
     * Per-entry counters for parseResponse, each 0 or 1: they record whether the text, command and
     * time parts of the current history entry have arrived. They reset when byte 0 of a packet
     * differs from lastPacketId and again after an entry is completed.
     */
    int textParts;
    int commandParts;
    int timeParts;
    int lastPacketId;
    /**
     * writeValue waits for notificationsEnabled, and onDataWrite waits for writeDone, which the
     * history read sets to false; needsReconnect is set when a command arrives while the link is
     * disconnecting.
     */
    boolean notificationsEnabled;
    boolean writeDone = true;
    boolean needsReconnect;
    int reconnectCount;

    public int batteryLevel = 0;
    public int statusA;
    public int doorCode = 99;
    public int keyResult = 99;
    public int lockCode = 99;
    public int statusE = 99;
    /**
     * onDataWrite clears this before sending, and only the history paths set it back to true.
     */
    public boolean ready = true;
    ConnectGattTask connectTask;
    OtaFirmwareStream firmware;
    /**
     * Grows across every history read, while historyTimes and historyEntries are cleared at the
     * start of each connected onDataWrite.
     */
    public final ArrayList historyList = new ArrayList();
    public final Queue<Byte> commandQueue = new LinkedList<>();
    public int errorCount = 0;
    /**
     * Android ID of the phone (not to be confused with getDevice() which is the BT lock).
     */
    final String androidId;
    final BluetoothGattCallback gattCallback = new LockGattCallback(this);

    byte resultCode = 0;
    /**
     * Built up by parseResponse as "decoded text - command;last six hex digits of the time".
     */
    String historyText = "";
    final ArrayList historyTimes = new ArrayList();
    final ArrayList historyEntries = new ArrayList();
    /**
     * 3 = unlock, 4 = lock.
     */
    int unlockMode = 3;
    /**
     * Set by loadLockRecord.
     */
    private boolean saved;


    /**
     * @param context The Android context (i.e. Activity)
     */
    public BleLockSession(final Context context) {
        // Opens or creates the app-private database, reads the phone's ANDROID_ID and logs each
        // byte of its hex decoding, then makes sure the table exists and the adapter is fetched;
        // no connection is made here.
        this.context = context;
        this.database = context.openOrCreateDatabase("lorriza_v3", Context.MODE_PRIVATE, null);
        androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] s = BleLockSession.hexToBytes(androidId);
        for (int i = 0; i < s.length; i++) {
            Log.w("UUID" + i + "", s[i] + "");
        }
        createKnownLocksTable();
        initBluetooth();
    }

    /**
     * Parses two characters per byte in base 16, so "0aFF" gives {10, -1}, because 255 wraps to -1
     * in byteValue; a trailing odd character is dropped, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    /**
     * Bytes to hex string.
     *
     * @param thisArray array to convert hex string.
     * @return appended string.
     */
    public static String bytesToHex(byte[] thisArray) {

        // A null array yields an empty string, and otherwise each byte becomes two uppercase hex
        // digits.
        StringBuffer buf;
        if (thisArray == null) {
            return "";
        } else {
            buf = new StringBuffer(2 * thisArray.length);
        }
        for (byte b2 : thisArray) {
            appendHexByte(buf, b2);
        }
        return buf.toString();
    }

    /**
     * Append hex byte.
     *
     * @param buf string hex buffer
     * @param b   byte need to append.
     */
    private static void appendHexByte(StringBuffer buf, byte b) {
        // Masking with 0xF after the shift removes sign extension, so byte -1 gives (-1 >> 4) &
        // 0xF = 15 and prints "FF" rather than a negative index.
        buf.append("0123456789ABCDEF".charAt((b >> 4) & 0xF)).append("0123456789ABCDEF".charAt(b & 0xF));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {

        // The name is taken from the device before the load, so the stored NAME is used only when
        // the device reports no name.
        this.device = device;
        this.name = device.getName();
        loadLockRecord();
    }

    public void createKnownLocksTable() {
        // MAC is the primary key, so there is at most one row per lock; every column, including
        // DELAY, is text.
        this.database.execSQL("CREATE TABLE IF NOT EXISTS KnownLocks(" +
                "NAME VARCHAR," +
                "MAC VARCHAR," +
                "ACCESS_KEY VARCHAR," +
                "ACCESS_CODE VARCHAR," +
                "TYPE VARCHAR, " +
                "DELAY VARCHAR, " +
                "PRIMARY KEY(MAC)" +
                "); ");
    }

    /**
     * Save the current BLE lock to persistence.
     */
    public void saveLock() {
        // The MAC comes from the device rather than the address field, and the delay byte is
        // written as decimal text, for example "1".
        this.saveLockRecord(name, this.device.getAddress(), accessKey, accessCode, lockType, "" + delay);
    }

    private String trimOrEmpty(String source) {
        // Null becomes an empty string, so copyFrom stores "" for a missing key or code.
        return source == null ? "" : source.trim();
    }

    public void saveLockRecord(final String name, final String mac, final String accessKey, final String accessCode, final String type, final String delay) {

        // INSERT OR REPLACE on the MAC key overwrites an existing row for that lock instead of
        // adding another. String.valueOf turns a null argument into the text "null", which is
        // stored as that string.
        this.database.execSQL("INSERT OR REPLACE INTO KnownLocks(" +
                "NAME " +
                ", MAC " +
                ", ACCESS_KEY " +
                " " +
                ", ACCESS_CODE " +
                ", TYPE " +
                ",DELAY " +
                ")" +

                "VALUES(?,?,?,?,?,?) ;",
                new Object[]{String.valueOf(name), String.valueOf(mac), String.valueOf(accessKey),
                        String.valueOf(accessCode), String.valueOf(type), String.valueOf(delay)});

        // The fields then mirror the row; the delay byte field is left as it was, and only
        // delayText is updated.
        this.name = name;
        this.address = mac;
        this.accessKey = accessKey;
        this.accessCode = accessCode;
        this.lockType = type;
        this.delayText = delay;
    }

    public void copyFrom(BleLockSession source) {
        // Copies another session's lock into this one, both in the table and in memory; key and
        // code are trimmed, other values are copied unchanged, and the row is keyed by the
        // source's address.
        final String newName = source.getName();
        final String newAddress = source.getAddress();
        final String newAccessKey = trimOrEmpty(source.getAccessKey());
        final String newAccessCode = trimOrEmpty(source.getAccessCode());
        final String newLockType = source.getLockType();
        final String newDelayText = source.getDelayText();
        final String finalAccessKey = newAccessKey == null ? this.accessKey : newAccessKey;
        final String finalAccessCode = newAccessCode == null ? this.accessCode : newAccessCode;
        final String cmd = "INSERT OR REPLACE INTO KnownLocks(" +
                "NAME , MAC , ACCESS_KEY  , ACCESS_CODE , TYPE ," +
                "DELAY ) VALUES(?,?,?,?,?,?);";
        this.database.execSQL(cmd, new Object[]{String.valueOf(newName), String.valueOf(newAddress),
                String.valueOf(finalAccessKey), String.valueOf(finalAccessCode),
                String.valueOf(newLockType), String.valueOf(newDelayText)});

        this.name = newName;
        this.address = newAddress;
        this.accessKey = finalAccessKey;
        this.accessCode = finalAccessCode;
        this.lockType = newLockType;
        this.delayText = newDelayText;
    }

    public void loadLockRecord() {

        final String sql = "SELECT * FROM KnownLocks WHERE MAC=?";
        // The MAC primary key limits this query to zero or one row.
        Cursor cursor = this.database.rawQuery(sql, new String[]{String.valueOf(device.getAddress())});
        ArrayList res = new ArrayList();
        if (TextUtils.isEmpty(name))
            name = getDevice().getName();

        while (cursor.moveToNext()) {

            final String thisAddress = cursor.getString(cursor.getColumnIndex("MAC"));
            final String thisName = cursor.getString(cursor.getColumnIndex("NAME"));
            final String thisAccessKey = cursor.getString(cursor.getColumnIndex("ACCESS_KEY"));
            final String thisAccessCode = cursor.getString(cursor.getColumnIndex("ACCESS_CODE"));
            final String thisLockType = cursor.getString(cursor.getColumnIndex("TYPE"));
            final String thisDelay = cursor.getString(cursor.getColumnIndex("DELAY"));
            res.add(thisName);
            if (TextUtils.isEmpty(name))
                name = thisName;
            address = thisAddress;
            accessKey = thisAccessKey;
            accessCode = thisAccessCode;
            lockType = thisLockType;

            try {
                // The cast keeps the low eight bits, so "5" gives 5 while "300" gives 44; a null
                // or non-numeric DELAY throws NumberFormatException and falls back to 1.
                delay = (byte) Integer.parseInt(thisDelay);
            } catch (NumberFormatException e) {
                delay = 1;
            }

        }

        cursor.close();
        // With no stored row, the address comes from the device itself.
        if (address == null)
            address = device.getAddress();
        // saved is true only when a stored row exists and its access key is exactly 4 characters
        // long.
        setSaved(res.size() <= 0 ? false : accessKey.length() != 4 ? false : true);
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {

        // Values above 100 are clamped, and negative values are kept as given.
        this.batteryLevel = batteryLevel;

        if (this.batteryLevel > 100) {
            this.batteryLevel = 100;
        }
    }

    public double getVoltage() {
        // Linear map from percent to volts, for example level 50 gives 2.5 + 0.5 × 0.6 = 2.8 V and
        // level 100 gives 3.1 V.
        return 2.5 + batteryLevel * 1.0 / 100.0 * (maxVoltage - minVoltage);
    }

    public int getDoorCode() {
        return doorCode;
    }

    public void setDoorCode(int doorCode) {
        this.doorCode = doorCode;
    }

    public int getLockCode() {
        return lockCode;
    }

    public void setLockCode(int lockCode) {
        this.lockCode = lockCode;
    }

    public void deleteLock(String deviceID) {
        // Removes only the stored row; this session's in-memory fields keep their values.
        this.database.execSQL("DELETE FROM KnownLocks WHERE MAC=?", new Object[]{String.valueOf(deviceID)});
    }

    public int getRssiSamples() {
        return rssiSamples;
    }

    public void setRssiSamples(int rssiSamples) {
        this.rssiSamples = rssiSamples;
    }

    public int getAverageRssi() {
        return averageRssi;
    }

    public void setAverageRssi(int averageRssi) {
        this.averageRssi = averageRssi;
    }

    public int getRssiSum() {
        return rssiSum;
    }

    public void setRssiSum(int rssiSum) {
        this.rssiSum = rssiSum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getLockType() {
        return lockType;
    }

    public String getDelayText() {
        return delayText;
    }

    public void setDelayText(String delay) {
        this.delayText = delay;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getConnectionState() {
        // Asks BluetoothManager for the GATT state of this device; without a manager or device it
        // reports DISCONNECTED, which connect and onDataWrite treat as not connected.
        return this.bluetoothManager != null && this.device != null ? this.bluetoothManager.getConnectionState(this.device, BluetoothProfile.GATT) : BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean isConnected() {
        return getConnectionState() == BluetoothProfile.STATE_CONNECTED;
    }

    public void clearCredentials() {
        // Clears memory only; the stored row keeps the old values until the next save.
        accessCode = "";
        accessKey = "";
        delayText = "0";
    }

    final void broadcastAction(final String action) {
        String result = "";
        // Every intent carries the same three extras whatever the action, so receivers can tell
        // which lock it concerns from macAddress.
        final Intent responseIntent = new Intent(action);
        responseIntent.putExtra("lockBlockDelay", this.lockBlockDelay);
        responseIntent.putExtra("isAdminUnlock", this.adminUnlock);
        responseIntent.putExtra("macAddress", this.address);
        context.sendBroadcast(responseIntent);
        result = "" + responseIntent.getIntExtra("lockBlockDelay", -1);
    }

    /**
     * Broadcast the OTA firmware upgrade progress.
     *
     * @param finished Tells the frontend if this is the final progress report.
     * @param progress The progress indicator.
     */
    public void broadcastOtaProgress(final boolean finished, final int progress) {
        final Intent updateIntent = new Intent("ACTION_OTA_UPDATE_PROGRESS");
        updateIntent.putExtra("isFinished", finished);
        updateIntent.putExtra("progress", progress);
        // Sent as an ordered broadcast with no permission, so receivers get it one at a time in
        // priority order.
        context.sendOrderedBroadcast(updateIntent, null);
    }

    /**
     * Write the bytes to the GATT characteristic from the session.
     *
     * @param serviceUuid        the service holding the characteristic
     * @param characteristicUuid the characteristic to write
     * @param data               the value to write
     * @return whether the write was started
     */
    public boolean writeValue(final UUID serviceUuid, final UUID characteristicUuid, final byte[] data) {
        boolean isDataWritten = false;
        if (gatt != null) {
            int counter = 0;
            // Until notifications are enabled, waits up to about 3 s in 10 ms steps while the link
            // is not disconnected.
            if (!notificationsEnabled)
                while (getConnectionState() != BluetoothProfile.STATE_DISCONNECTED && gatt != null && !notificationsEnabled && counter < 300) {
                    counter++;
                    // The latch is never counted down, so each await simply returns after its 10
                    // ms timeout, acting as a pause.
                    final CountDownLatch barrier = new CountDownLatch(1);
                    try {
                        barrier.await(10, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            // The write is attempted whether or not notifications came on during the wait. It
            // returns false when the gatt, service or characteristic is missing, and otherwise
            // returns writeCharacteristic's result, which only says the write was started.
            final BluetoothGattService service = gatt.getService(serviceUuid);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic != null) {
                    characteristic.setValue(data);
                    isDataWritten = gatt.writeCharacteristic(characteristic);
                }
            }
        }
        return isDataWritten;
    }

    /**
     * initBluetooth
     *
     * @return whether a Bluetooth adapter is available.
     */
    public boolean initBluetooth() {

        if (bluetoothManager == null) {
            // The manager is fetched once and kept, while the adapter is looked up again on each
            // call.
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        return bluetoothAdapter != null;
    }

    /**
     * @param serviceUuid E.g. SERVICE_UUID
     * @param dataUuid    E.g. VERSION_UUID
     * @return If the pre-req interfaces are deemed OK.
     */
    public boolean readValue(final UUID serviceUuid, final UUID dataUuid) {
        boolean isDataRead = false;
        if (gatt != null) {
            final BluetoothGattService service = gatt.getService(serviceUuid);
            if (service != null) {
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(dataUuid);
                if (characteristic != null) {
                    // Notifications are switched on before the read, and the read's value arrives
                    // later through the GATT callback; the return only says the read was started.
                    gatt.setCharacteristicNotification(characteristic, true);
                    isDataRead = gatt.readCharacteristic(characteristic);
                }
            }
        }
        return isDataRead;
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    /**
     * Runs an {@link OtaStartTask} for this session.
     */
    public void runSyncTask() {
        // Creates and starts a new OtaStartTask on each call.
        OtaStartTask task = new OtaStartTask(this);
        task.execute();
    }

    public void unlock(final String taskId) {
        Log.e("APPX", "unLock: " + this.address);
        unlockMode = 3;
        // The payload is the current local time built by getCurrentTimeInBytes; the access key
        // passed in is not sent.
        writeValue(SERVICE_UUID, UNLOCK_UUID, getCurrentTimeInBytes());
    }

    public void lock(final String taskId) {
        unlockMode = 4;
        writeValue(SERVICE_UUID, UNLOCK_UUID, getCurrentTimeInBytes());
    }

    public byte[] getPhoneNumberBytes() {
        final String phoneNumber = App.preferences.getString("phoneNumber", null);
        // Returns an empty array when no phoneNumber preference is stored; otherwise the bytes use
        // the platform default charset.
        return !TextUtils.isEmpty(phoneNumber) ? phoneNumber.getBytes() : new byte[0];
    }

    final void sendAccessCode(final String code) {
        adminUnlock = true;
        // Fixed 7-byte packet: the code bytes go first, the gap is zero padded, and byte 6 is
        // forced to 0x33, so code "1234" becomes 31 32 33 34 00 00 33. A 7-byte code loses its
        // last byte, and a longer code throws ArrayIndexOutOfBoundsException.
        byte[] wakeCode = new byte[7];
        byte[] wakeCodeByte = code.getBytes();
        System.arraycopy(wakeCodeByte, 0, wakeCode, 0, wakeCodeByte.length);
        wakeCode[6] = 0x33;
        writeValue(SERVICE_UUID, ACCESS_CODE_UUID, wakeCode);
    }

    private byte[] getCurrentTimeInBytes() {
        // Six bytes in the order second, minute, hour, day, month, year; Calendar months count
        // from 0, hence the +1, and only the last two digits of the year are kept. For 14:05:09
        // the first three bytes are 9, 5, 14.
        byte[] currentTime = new byte[6];
        Calendar cal = Calendar.getInstance();
        currentTime[0] = (byte) cal.get(Calendar.SECOND);
        currentTime[1] = (byte) cal.get(Calendar.MINUTE);
        currentTime[2] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        currentTime[3] = (byte) cal.get(Calendar.DATE);
        currentTime[4] = (byte) (cal.get(Calendar.MONTH) + 1);
        currentTime[5] = (byte) (cal.get(Calendar.YEAR) % 100);
        return currentTime;
    }

    public boolean connect() {
        Log.e("APPX", "Connect: " + this.address);

        if (this.bluetoothAdapter != null && !this.bluetoothAdapter.isEnabled()) {
            // enable() only requests the adapter to switch on; the code goes on without waiting
            // for it.
            this.bluetoothAdapter.enable();
        }
        final String address = this.device.getAddress();

        // An existing or pending connection counts as success, and no new task is started.
        if (getConnectionState() == BluetoothProfile.STATE_CONNECTED || getConnectionState() == BluetoothProfile.STATE_CONNECTING)
            return true;

        if (this.bluetoothAdapter == null || address == null) {
            return false;
        }

        final BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // Any earlier connection task is cancelled first, so only the newest attempt runs; true
        // means the attempt was started, not that the link is up.
        if (this.connectTask != null) {
            this.connectTask.cancel(true);
        }
        this.connectTask = new ConnectGattTask(this, device);
        this.connectTask.execute();

        return true;
    }


    /**
     * Disconnects and closes the GATT connection.
     */
    public void disconnect() {
        Log.e("APPX", "disConnect: " + this.address);
        if (this.bluetoothAdapter == null || this.gatt == null) {
            return;
        }
        // disconnect is called before close so the link is torn down before the GATT client's
        // resources are released.
        this.gatt.disconnect();
        this.gatt.close();
    }

    /**
     * Calls the hidden BluetoothGatt.refresh() through reflection.
     *
     * @param gatt the connection whose cache is refreshed
     * @return the result of refresh(), or false if it could not be called
     */
    boolean refreshGatt(BluetoothGatt gatt) {
        try {
            // Any failure to look up or invoke refresh ends in the catch and returns false.
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(gatt)).booleanValue();
            }
        } catch (Exception localException) {
        }
        return false;
    }

    /**
     * Sends the command chosen by the length of the data, connecting first if needed.
     *
     * @param data The data to be written
     */
    public void onDataWrite(final byte[] data) {
        // The log shows the previous pendingData, because it is replaced only below.
        Log.e("APPX", "Write data XX:" + Arrays.toString(this.pendingData) + " c:" + data.length);

        ready = false;
        //Connection had timed out or not initiated.
        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            this.pendingData = data;
            if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTING) {
                needsReconnect = true;
            } else if (getConnectionState() != BluetoothProfile.STATE_CONNECTING) {
                connect();
            }
            return;
        }
        {
            int counter = 0;
            // Waits for the previous write for up to 20 rounds of about 60 ms each, roughly 1.2 s,
            // and then sends anyway.
            while (!writeDone && counter < 20) {
                counter++;
                final CountDownLatch barrier = new CountDownLatch(1);
                try {
                    barrier.await(50, TimeUnit.MILLISECONDS);
                    if (!writeDone)
                        barrier.await(10, TimeUnit.MILLISECONDS);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        historyTimes.clear();
        historyEntries.clear();
        // Only the length of data matters, never its bytes: 1 is history, 2 is lock, 4 is unlock,
        // 6 is access code, 8 is firmware read and 10 is lock info. Null counts as 0, and like any
        // other length it sends nothing.
        switch (data == null ? 0 : data.length) {
            case 2:
                lock(accessKey);
                break;
            case 1:
                //Read history
                writeDone = false;
                ready = true;
                broadcastAction("ACTION_HISTORY_READ");
                writeValue(SERVICE_UUID, HISTORY_UUID, buildHistoryCommand((byte) 101));
                break;
            case 4:
                unlock(accessKey);
                break;
            case 6:
                sendAccessCode(accessCode);
                break;
            case 10:
                sendLockInfo();
                break;
            case 8:
                readFirmware();
                break;
            default:
                break;
        }

        // Clears the parked command after dispatch, so a later connection does not replay it.
        this.pendingData = new byte[]{};
    }

    /**
     * Start history read.
     */
    public void startHistoryRead() {
        // Stores one byte, the length onDataWrite maps to a history read, then performs the same
        // history steps directly, without the connection check or the wait.
        this.pendingData = new String("1").getBytes();
        ready = false;
        writeDone = false;
        ready = true;
        broadcastAction("ACTION_HISTORY_READ");
        byte[] val = buildHistoryCommand((byte) 101);
        writeValue(SERVICE_UUID, HISTORY_UUID, val);
    }

    private void readFirmware() {
        readValue(DEVICE_INFO_SERVICE_UUID, FIRMWARE_REVISION_UUID);
    }

    /**
     * @param ctrlValue As byte or integer.
     * @return 12-byte command: the control value followed by 11 zero bytes.
     */
    public byte[] buildHistoryCommand(final byte ctrlValue) {
        // Java zero-fills new arrays, so the fill only makes the padding explicit; ctrlValue 101
        // gives {101, 0, 0, …} of length 12.
        byte[] command = new byte[12];
        command[0] = ctrlValue;
        Arrays.fill(command, 1, command.length, (byte) 0);
        return command;
    }

    public void sendLockInfo() {
        int index = 0;
        byte[] data = new byte[12];
        Arrays.fill(data, (byte) 0);
        byte[] bytes = this.name.getBytes();
        // The name packet is 0x02, 0x00 and then the name bytes from index 2, so at most 10 name
        // bytes fit in the 12-byte buffer.
        data[0] = 0x02;
        data[1] = 0x00;
        System.arraycopy(bytes, 0, data, 2, bytes.length);
        writeValue(SERVICE_UUID, NAME_UUID, data);
        broadcastAction("ACTION_LOCK_STATE_UPDATED");
        byte[] accessKeyBytes = accessKey.getBytes();
        byte[] accessCodeBytes = accessCode.getBytes();
        byte[] dataB = new byte[12];
        // The settings packet holds the key from index 0, the delay at 4 and 5, and the code from
        // key length + 2. With a 4-byte key the code lands right after the delay bytes: key
        // "1234", delay 1 and code "5678" give 31 32 33 34 01 01 35 36 37 38 00 00. It is kept in
        // commandBytes and not written here.
        System.arraycopy(accessKeyBytes, 0, dataB, 0, accessKeyBytes.length);
        dataB[4] = this.delay;
        dataB[5] = this.delay;
        while (index < accessCodeBytes.length) {
            dataB[accessKeyBytes.length + 2 + index] = accessCodeBytes[index];
            index++;
        }
        this.commandBytes = dataB;
        if (this.name != null && this.accessCode != null) {
            Log.e("APP4", this.name + " - " + this.delay);
        }
    }

    public void parseResponse(byte[] data) {
        // Only bytes above zero count as content, so bytes 0x80 to 0xFF, which are negative in
        // Java, are treated like zeros; empty packets and packets shorter than 2 are ignored.
        boolean isEmpty = true;
        for (byte nextByte : data) {
            if (nextByte > 0x00) {
                isEmpty = false;
                break;
            }
        }
        if (!isEmpty && data.length >= 2) {
            StringBuilder sb = new StringBuilder();
            byte[] timeBytes = new byte[10];
            byte[] compressedTimeBytes = new byte[8];
            // Byte 0 is the entry id; a new id drops any half-built entry and starts collecting
            // again.
            if (data[0] != this.lastPacketId) {
                this.textParts = 0;
                this.commandParts = 0;
                this.timeParts = 0;
                this.lastPacketId = data[0];
            }

            // Byte 1 selects the part (0 text, 1 command, 2 time), and each part is accepted only
            // once per entry.
            if (data[1] == 0 && this.textParts == 0) {
                this.historyText = "";
                this.historyText = TextDecoder.decode(data);
                this.textParts++;
            } else if (data[1] == 1 && commandParts == 0) {
                StringBuilder command = new StringBuilder();
                // The command is read as characters from index 2 up to the first byte equal to 15,
                // or to the end of the packet.
                for (int i3 = 0; i3 < data.length - 2; i3++) {
                    if (data.length > i3) {
                        if (data[i3 + 2] != 15) {
                            command.append((char) data[i3 + 2]);
                        } else {
                            break;
                        }
                    }
                }
                historyText += " - " + command;
                commandParts++;
            } else if (data[1] == 2 && timeParts == 0) {
                // Copies at most 10 time bytes from index 2, stopping at a byte equal to 15.
                for (int i5 = 0; i5 < data.length - 2 && i5 < timeBytes.length; i5++) {
                    if (data.length > i5) {
                        if (data[i5 + 2] != 15) {
                            timeBytes[i5] = data[i5 + 2];
                        } else {
                            break;
                        }
                    }
                }
                String timeHex;
                // When the last two of the 10 bytes are zero, only the first 8 are hex-encoded.
                // Either way only the last six hex digits, three bytes, are kept; for example
                // bytes 01 … 08 give "0102030405060708", which yields "060708".
                if (timeBytes[timeBytes.length - 1] == 0 && timeBytes[timeBytes.length - 2] == 0) {
                    System.arraycopy(timeBytes, 0, compressedTimeBytes, 0, compressedTimeBytes.length);
                    timeHex = BleLockSession.bytesToHex(compressedTimeBytes);
                } else {
                    timeHex = BleLockSession.bytesToHex(timeBytes);
                }
                historyText = historyText + ";" + timeHex.substring(timeHex.length() - 6);
                timeParts++;
                // The entry is complete once all three parts have arrived under the same id. It is
                // stored with the id as its time key, announced by broadcast, and the counters
                // reset for the next entry.
                if (textParts == 1 && commandParts == 1 && timeParts == 1) {
                    historyList.add(historyText);
                    historyTimes.add(Integer.valueOf(data[0]));
                    historyEntries.add(historyText);
                    broadcastAction("ACTION_HISTORY_UPDATED");
                    textParts = 0;
                    commandParts = 0;
                    timeParts = 0;
                }

            }
            sb.append("  ");
            for (byte b : data) {
                sb.append("").append(b).append(" ,");
            }

        }
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public String getDisplayAddress() {
        return getAddress();
    }
}

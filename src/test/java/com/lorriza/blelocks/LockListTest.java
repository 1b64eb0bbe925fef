/*
 * Robolectric tests of the lock list screen, DeviceScanActivity, and the small screens it starts,
 * with each lock played by a LockRig. setUp turns on everything a scan needs and makes one rig at
 * AA:BB:CC:DD:EE:01. Tests either add sessions to app.bleManager before openList, so the list
 * shows them, or advertise while the list scans, so it registers them. An unlock click connects
 * through the rig's interceptor, and acceptConnection then drains the GATT chain so that lastWrite
 * shows what the app sent. tearDown clears the statics so that no test sees another's database or
 * firmware stream.
 */
package com.lorriza.blelocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorriza.blelocks.activities.DeviceScanActivity;
import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.group.LockGroup;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import java.time.Duration;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockListTest {

    App app;
    /**
     * The lock at :01 that most tests use; extra locks get rigs of their own at other addresses.
     */
    LockRig rig;

    @Before
    public void setUp() {
        // Every test starts with Bluetooth, GPS and permissions on, and a test that needs one off
        // turns it off itself before opening the list.
        app = LockRig.prepareMachine();
        rig = new LockRig("AA:BB:CC:DD:EE:01");
    }

    @After
    public void tearDown() throws Exception {
        // Without this, the static group database and firmware stream would outlive this test's
        // application and be reused by the next test.
        LockRig.resetStatics();
    }

    private DeviceScanActivity openList() {
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs what was posted while it started, so rows and started screens exist
        // before any assertion.
        DeviceScanActivity list = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private RecyclerView rows(Activity list) {
        // A RecyclerView makes its row views only when it is measured and laid out, so rows are
        // looked up through laidOut each time.
        return LockRig.laidOut(list.findViewById(R.id.list));
    }

    private String rowName(Activity list, int position) {
        // The position counts the laid-out child views from the top, which follows the list's sort
        // order.
        return ((TextView) rows(list).getChildAt(position).findViewById(R.id.device_name)).getText().toString();
    }

    @Test
    public void scanningRegistersANewLockAndListsIt() {
        DeviceScanActivity list = openList();
        // With no sessions registered, the empty-list layout is what shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_device_list_layout).getVisibility());

        // The refresh click starts a scan. advertise() reaches only the callbacks the adapter
        // holds, so without the click the advertisements below would reach nobody.
        list.findViewById(R.id.button_refresh).performClick();
        // A device that is not a lock comes first; the scan goes on.
        new LockRig("AA:BB:CC:DD:EE:09").advertise(new byte[]{2, 0x01, 0x06, 3, 0x09, 'T', 'V'});
        // Arguments in order: name, battery, door, lock state and opening time, each placed at its
        // byte of the manufacturer field by advertisement().
        rig.advertise(LockRig.advertisement("Front", 80, 2, 10, 5));

        // The scan alone registers the lock in the manager with every advertised value, before the
        // list shows it.
        BleLockSession lock = app.bleManager.getLock(rig.device.getAddress());
        assertEquals("Front", lock.getName());
        assertEquals(80, lock.getBatteryLevel());
        assertEquals(2, lock.getDoorCode());
        assertEquals(10, lock.getLockCode());
        assertEquals(5, lock.delay);
        // After idling past the 6 s scan window, the list replaces its empty layout with the row
        // for Front.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, list.findViewById(R.id.list).getVisibility());
        assertEquals("Front", rowName(list, 0));
    }

    @Test
    public void unlockingASavedLockRunsTheGattChain() {
        // Saved with key 1234, admin code 123456 and opening time 5. A battery of 80 keeps the
        // unlock from going through the low-battery warning that a battery of 12 brings up further
        // down.
        rig.session("Front", "1234", "123456", 5).setBatteryLevel(80);
        DeviceScanActivity list = openList();
        // The unlock click makes the app connect, and the rig's interceptor keeps that connection
        // in rig.gatt.
        rows(list).getChildAt(0).findViewById(R.id.unlock_action_layout).performClick();
        assertNotNull(rig.gatt);
        rig.acceptConnection();

        // Worked through: both notifying characteristics have their client config descriptors
        // written and UNLOCK gets a value. SETTINGS gets the phone number 5551234 that
        // prepareMachine stored, LOCK_STATE gets the eight bytes of ANDROID_ID, and ACCESS_CODE
        // gets the key 1234 followed by 001.
        assertTrue(rig.writes.contains("descriptor " + BleLockSession.VERSION_UUID));
        assertTrue(rig.writes.contains("descriptor " + BleLockSession.HISTORY_UUID));
        assertNotNull(rig.lastWrite(BleLockSession.UNLOCK_UUID));
        assertEquals(LockRig.text("5551234".getBytes()), rig.lastWrite(BleLockSession.SETTINGS_UUID));
        assertEquals(LockRig.text(BleLockSession.hexToBytes(LockRig.ANDROID_ID)), rig.lastWrite(BleLockSession.LOCK_STATE_UUID));
        assertEquals(LockRig.text("1234001".getBytes()), rig.lastWrite(BleLockSession.ACCESS_CODE_UUID));
    }

    private static String started(Intent intent) {
        // An explicit intent gives the class name relative to the package, such as
        // .DisabledBluetoothActivity; an implicit one has no component, so its action is returned.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    private int icon(View row, int id) {
        // Icons are compared by the resource id their drawable was created from, which the
        // Robolectric drawable shadow records.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingTheListAsksForWhatIsMissing() {
        // With fine location denied, the list both requests the permission and starts the
        // permissions screen for a result.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceScanActivity list = openList();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        ShadowActivity.IntentForResult permissions = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(".DisabledPermissionsActivity", started(permissions.intent));
        assertEquals(6, permissions.requestCode);
        // Refusing on the permissions screen closes the list.
        shadowOf(list).receiveResult(permissions.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(list.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Second round: permission granted but Bluetooth off; refusing on that screen closes the
        // list too.
        shadowOf(LockRig.adapter()).setEnabled(false);
        list = openList();
        ShadowActivity.IntentForResult bluetooth = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(".DisabledBluetoothActivity", started(bluetooth.intent));
        assertEquals(1, bluetooth.requestCode);
        shadowOf(list).receiveResult(bluetooth.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(list.isFinishing());

        shadowOf(LockRig.adapter()).setEnabled(true);
        // Third round: Bluetooth on, GPS off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        list = openList();
        ShadowActivity.IntentForResult location = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(".DisabledGeolocationActivity", started(location.intent));
        assertEquals(4, location.requestCode);
        // GPS is on again before the location screen answers OK, so the list stays open and shows
        // a dialog instead of finishing.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(list).receiveResult(location.intent, Activity.RESULT_OK, new Intent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!list.isFinishing());

        // A phone without Bluetooth closes the list, and nothing scans as it goes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create() runs, so the check happens during onCreate; destroy() then ends the
        // half-started activity.
        ActivityController<DeviceScanActivity> none = Robolectric.buildActivity(DeviceScanActivity.class).create();
        assertTrue(none.get().isFinishing());
        assertEquals(app.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        none.destroy();
    }

    @Test
    public void backgroundScanUpdatesEveryLockInItsWindowAndRestartsOnTheTimer() throws Exception {
        // Two saved locks, Front at :01 and Back at :02, both with opening time 5 before the scan.
        BleLockSession lock = rig.session("Front", "1234", "123456", 5);
        LockRig back = new LockRig("AA:BB:CC:DD:EE:02");
        BleLockSession other = back.session("Back", "1234", "123456", 5);
        DeviceScanActivity list = openList();
        // The non-lock device comes first, as in the scanning test, and the scan keeps going past
        // it.
        new LockRig("AA:BB:CC:DD:EE:09").advertise(new byte[]{2, 0x01, 0x06, 3, 0x09, 'T', 'V'});
        rig.advertise(LockRig.advertisement("Front", 30, 0, 2, 9));
        back.advertise(LockRig.advertisement("Back", 40, 0, 2, 7));
        // The scan updates each registered lock from its own advertisement: Front to battery 30
        // and opening time 9, Back to 40 and 7.
        assertEquals(30, lock.getBatteryLevel());
        assertEquals(9, lock.delay);
        assertEquals(40, other.getBatteryLevel());
        assertEquals(7, other.delay);
        // The window closes by itself 6 s after it opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // An empty list of LE callbacks on the adapter means the scan stopped.
        assertTrue(shadowOf(LockRig.adapter()).getLeScanCallbacks().isEmpty());

        // The timer's task is built by reflection, through its declared constructor made
        // accessible, and run by hand instead of waiting for the timer.
        java.lang.reflect.Constructor<?> constructor = Class.forName("com.lorriza.blelocks.activities.ProviderCheckTask")
                .getDeclaredConstructor(DeviceScanActivity.class);
        constructor.setAccessible(true);
        TimerTask check = (TimerTask) constructor.newInstance(list);
        check.run();
        // With everything on, one run starts a new scan, which leaves exactly one callback.
        assertEquals(1, shadowOf(LockRig.adapter()).getLeScanCallbacks().size());
        shadowOf(LockRig.adapter()).setEnabled(false);
        // With Bluetooth off, the same task sends the user to the Bluetooth screen.
        check.run();
        assertEquals(".DisabledBluetoothActivity", started(shadowOf(list).getNextStartedActivityForResult().intent));
    }

    @Test
    public void rowsShowStateColourAndOrder() {
        // beta: saved, battery 15, door 2, lock state 10.
        BleLockSession saved = rig.session("beta", "1234", "123456", 5);
        saved.setBatteryLevel(15);
        saved.setDoorCode(2);
        saved.setLockCode(10);
        // An unsaved lock at :02 with no name and a full battery.
        new LockRig("AA:BB:CC:DD:EE:02").session(null, null, null, 5).setBatteryLevel(100);
        LockRig third = new LockRig("AA:BB:CC:DD:EE:03");
        // Alpha: unsaved, lock state 2.
        third.session("Alpha", null, null, 5).setLockCode(2);
        LockRig fourth = new LockRig("AA:BB:CC:DD:EE:04");
        fourth.session("delta", null, null, 5);
        // delta is unsaved and the only member of group Gamma.
        LockGroup group = new LockGroup("Gamma", app.bleManager);
        group.addMac(fourth.device.getAddress());
        app.bleManager.saveGroup(group);

        DeviceScanActivity list = openList();
        // Names sort without regard to case (beta before Gamma). The group takes a row under its
        // own name instead of delta's, and the lock with no name shows as unknown.
        assertEquals("Alpha,beta,Gamma,unknown", rowName(list, 0) + "," + rowName(list, 1) + "," + rowName(list, 2) + "," + rowName(list, 3));
        int green = ContextCompat.getColor(app, R.color.colorGreen);
        int gray = ContextCompat.getColor(app, R.color.colorGray);
        View alpha = rows(list).getChildAt(0);
        View beta = rows(list).getChildAt(1);
        View gamma = rows(list).getChildAt(2);
        // Unsaved Alpha is gray; saved beta and the group are green.
        assertEquals(gray, ((TextView) alpha.findViewById(R.id.device_name)).getCurrentTextColor());
        assertEquals(green, ((TextView) beta.findViewById(R.id.device_name)).getCurrentTextColor());
        assertEquals(green, ((TextView) gamma.findViewById(R.id.device_name)).getCurrentTextColor());
        assertEquals(View.VISIBLE, gamma.findViewById(R.id.pic_group).getVisibility());
        assertEquals(View.GONE, beta.findViewById(R.id.pic_group).getVisibility());
        // Worked values: battery 15 shows battery_10, door 2 shows door_open, lock state 10 shows
        // lock_open, lock state 2 shows lock_closed, and battery 100 shows battery_full.
        assertEquals(R.drawable.battery_10, icon(beta, R.id.pic_bat));
        assertEquals(R.mipmap.door_open, icon(beta, R.id.pic_door_status));
        assertEquals(R.mipmap.lock_open, icon(beta, R.id.pic_lock_status));
        assertEquals(R.mipmap.lock_closed, icon(alpha, R.id.pic_lock_status));
        assertEquals(R.drawable.battery_full, icon(rows(list).getChildAt(3), R.id.pic_bat));
    }

    @Test
    public void tappingARowOpensTheLockTheCodeCheckOrTheGroup() {
        // Sorted, the first three rows are Group, Saved and Unsaved.
        rig.session("Saved", "1234", "123456", 5);
        new LockRig("AA:BB:CC:DD:EE:02").session("Unsaved", null, null, 5);
        LockGroup group = new LockGroup("Group", app.bleManager);
        LockRig member = new LockRig("AA:BB:CC:DD:EE:03");
        member.session("Zmember", null, null, 5);
        group.addMac(member.device.getAddress());
        app.bleManager.saveGroup(group);
        DeviceScanActivity list = openList();

        // A group row opens the group screen by name, a saved lock opens its details by address,
        // and an unsaved lock opens the code check.
        rows(list).getChildAt(0).findViewById(R.id.device_name).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(".GroupDetailsActivity", started(intent));
        assertEquals("Group", intent.getStringExtra("groupName"));
        rows(list).getChildAt(1).findViewById(R.id.device_name).performClick();
        intent = shadowOf(list).getNextStartedActivity();
        assertEquals(".LockDetailActivity", started(intent));
        assertEquals(rig.device.getAddress(), intent.getStringExtra("lockAddress"));
        rows(list).getChildAt(2).findViewById(R.id.device_name).performClick();
        assertEquals(".AccessVerificationActivity", started(shadowOf(list).getNextStartedActivity()));
    }

    @Test
    public void boltModeKeepsTheLockOpen() {
        // An opening time of 255 is bolt mode, and the access write ends in 002 instead of the 001
        // that a delay of 5 gives.
        rig.session("Bolt", "1234", "123456", 255);
        DeviceScanActivity list = openList();
        rows(list).getChildAt(0).findViewById(R.id.unlock_action_layout).performClick();
        rig.acceptConnection();
        assertEquals(LockRig.text("1234002".getBytes()), rig.lastWrite(BleLockSession.ACCESS_CODE_UUID));
    }

    @Test
    public void aLowBatteryWarnsFirstAndItsOkUnlocks() {
        // Battery 12 makes the unlock click start the warning screen instead of connecting, so
        // rig.gatt stays null.
        rig.session("Low", "1234", "123456", 5).setBatteryLevel(12);
        DeviceScanActivity list = openList();
        rows(list).getChildAt(0).findViewById(R.id.unlock_action_layout).performClick();
        assertEquals(null, rig.gatt);
        ShadowActivity.IntentForResult warning = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(".BatteryWarningActivity", started(warning.intent));
        assertEquals(2, warning.requestCode);

        // The warning screen is built from the very intent the list started, and it shows the
        // lock's name as its title.
        BatteryWarningActivity screen = Robolectric.buildActivity(BatteryWarningActivity.class, warning.intent).setup().get();
        assertEquals("Low", screen.getTitle().toString());
        screen.findViewById(R.id.btOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Handing the screen's OK result back to the list makes it connect and unlock as usual,
        // with 001.
        shadowOf(list).receiveResult(warning.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        rig.acceptConnection();
        assertEquals(LockRig.text("1234001".getBytes()), rig.lastWrite(BleLockSession.ACCESS_CODE_UUID));
    }

    @Test
    public void unlockingAnUnsavedLockAsksForItsCode() {
        // Unsaved, and with battery 90 no warning comes first.
        rig.session("New", null, null, 5).setBatteryLevel(90);
        DeviceScanActivity list = openList();
        rows(list).getChildAt(0).findViewById(R.id.unlock_action_layout).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(".AccessVerificationActivity", started(intent));
        // The boltMode extra is false for an opening time of 5.
        assertEquals(Boolean.FALSE, intent.getExtras().get("boltMode"));
    }

    @Test
    public void batteryWarningWithoutLocksAsksForAScan() {
        // No session is registered for address AA, so the screen closes at once and hands the
        // address back, asking for a scan.
        BatteryWarningActivity screen = Robolectric.buildActivity(BatteryWarningActivity.class,
                new Intent(app, BatteryWarningActivity.class).putExtra("lockAddress", "AA")).setup().get();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("startDeviceScan", false));
        assertEquals("AA", shadowOf(screen).getResultIntent().getStringExtra("lockAddress"));
    }

    @Test
    public void theLocksVerdictsToastAndAskForTheCode() {
        rig.session("Front", "1234", "123456", 5);
        DeviceScanActivity list = openList();
        // Broadcasts reach the list's receiver only when the main looper runs, hence each idle().
        list.sendBroadcast(new Intent("ACTION_LOCK_STATE_OK"));
        shadowOf(Looper.getMainLooper()).idle();
        // An OK verdict only toasts, and nothing else starts.
        assertEquals("Lock Code OK", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        // A wrong code toasts and reopens the code check for the lock named by macAddress.
        list.sendBroadcast(new Intent("ACTION_LOCK_STATE_NOT_OK").putExtra("macAddress", rig.device.getAddress()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wrong Code Entered. try again!", ShadowToast.getTextOfLatestToast());
        assertEquals(rig.device.getAddress(), shadowOf(list).getNextStartedActivity().getStringExtra("lockAddress"));
        // A block toasts the delay taken from lockBlockDelay and still opens the code check, even
        // for an address that no lock has.
        list.sendBroadcast(new Intent("ACTION_LOCK_STATE_BLOCKED").putExtra("lockBlockDelay", 3).putExtra("macAddress", "X"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lock blocked please wait 3 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(".AccessVerificationActivity", started(shadowOf(list).getNextStartedActivity()));
    }

    @Test
    public void bluetoothScreenAsksToEnableAndBackRefuses() {
        // With Bluetooth off the screen stays open, and its button asks the system to enable
        // Bluetooth.
        shadowOf(LockRig.adapter()).setEnabled(false);
        DisabledBluetoothActivity screen = Robolectric.buildActivity(DisabledBluetoothActivity.class).setup().get();
        screen.findViewById(R.id.bt_disabled_enable_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // An OK answer from the system closes the screen with OK.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // Turned on elsewhere: the screen closes and tells the list so.
        screen = Robolectric.buildActivity(DisabledBluetoothActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // With Bluetooth off again, back press refuses: the result is cancelled and a toast shows
        // bt_disabled_unable.
        shadowOf(LockRig.adapter()).setEnabled(false);
        screen = Robolectric.buildActivity(DisabledBluetoothActivity.class).setup().get();
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(app.getString(R.string.bt_disabled_unable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationAndPermissionScreensCloseOnceSetOrRefused() {
        // GPS is on after prepareMachine, so the location screen closes at once with OK.
        DisabledGeolocationActivity location = Robolectric.buildActivity(DisabledGeolocationActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        assertTrue(location.isFinishing());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the screen stays until back, which cancels with a toast.
        location = Robolectric.buildActivity(DisabledGeolocationActivity.class).setup().get();
        assertTrue(!location.isFinishing());
        location.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(location).getResultCode());
        assertEquals(app.getString(R.string.geo_disabled_unable), ShadowToast.getTextOfLatestToast());

        DisabledPermissionsActivity permissions = Robolectric.buildActivity(DisabledPermissionsActivity.class).setup().get();
        // The button opens this app's details in the system settings and sets OK; back on a fresh
        // screen cancels.
        permissions.findViewById(R.id.permissions_disabled_enable_button).performClick();
        Intent settings = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lorriza.blelocks", settings.getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(permissions).getResultCode());
        permissions = Robolectric.buildActivity(DisabledPermissionsActivity.class).setup().get();
        permissions.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permissions).getResultCode());
    }

    @Test
    public void backClearsTheLocksAndClosesTheList() {
        rig.session("Front", "1234", "123456", 5);
        DeviceScanActivity list = openList();
        // Back clears every session from the manager, saved ones included, and finishes the list.
        list.onBackPressed();
        assertTrue(list.isFinishing());
        assertEquals(0, app.bleManager.getSortedEntries().size());
        assertNull(app.bleManager.getLock(rig.device.getAddress()));
    }
}

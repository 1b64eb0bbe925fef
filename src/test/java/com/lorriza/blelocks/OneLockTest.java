/*
 * Robolectric tests of the screens that act on one lock: the access code check, the admin code
 * check, the settings, the details with history, and the firmware update. Each test registers a
 * session for the rig at :01 and opens a screen with that address as lockAddress. A typical path
 * types a code and clicks. rig.acceptConnection() then lets the app's first writes show in
 * lastWrite, rig.send() on VERSION_UUID gives the lock's verdict, and the main looper is advanced
 * to run the screen's timers. Results are read back from the screen, from a freshly loaded session
 * and from the raw database row.
 */
package com.lorriza.blelocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorriza.blelocks.activities.DeviceScanActivity;
import com.lorriza.blelocks.activities.OtaActivity;
import com.lorriza.blelocks.app.App;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OneLockTest {

    App app;
    LockRig rig;

    @Before
    public void setUp() {
        app = LockRig.prepareMachine();
        rig = new LockRig("AA:BB:CC:DD:EE:01");
    }

    @After
    public void tearDown() throws Exception {
        LockRig.resetStatics();
    }

    private <T extends Activity> T open(Class<T> screen) {
        // Every screen here finds its lock through the lockAddress extra.
        Intent intent = new Intent(app, screen).putExtra("lockAddress", rig.device.getAddress());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The stored record of the lock, as a fresh session loads it. */
    private BleLockSession stored() {
        // Reading through a new session shows what was persisted, not what the registered session
        // holds in memory.
        BleLockSession copy = new BleLockSession(app);
        copy.setDevice(rig.device);
        return copy;
    }

    /** One column of the lock's stored row. */
    private String column(String name) {
        // Read straight from the app's database file: the first row whose MAC matches, which the
        // test assumes exists.
        android.database.Cursor row = app.openOrCreateDatabase("lorriza_v3", 0, null)
                .rawQuery("SELECT * FROM KnownLocks WHERE MAC=?", new String[]{rig.device.getAddress()});
        row.moveToNext();
        String value = row.getString(row.getColumnIndex(name));
        row.close();
        return value;
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null means the screen started nothing.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void theRightAccessCodeIsStoredAndReturned() {
        // Unsaved, so the screen asks for a code.
        rig.session("Front", null, null, 5);
        AccessVerificationActivity screen = open(AccessVerificationActivity.class);
        assertEquals("Front", ((TextView) screen.findViewById(R.id.tvDevNameEnterKey)).getText().toString());
        type(screen, R.id.access_verificaton_code, "4321");
        screen.findViewById(R.id.btEnterLockCode).performClick();
        rig.acceptConnection();
        // The first access write is the typed code followed by 001.
        assertEquals(LockRig.text("4321001".getBytes()), rig.lastWrite(BleLockSession.ACCESS_CODE_UUID));

        // In these tests the lock's VERSION answers read as follows: 1,1 accepted, 1,0 invalid
        // code, 1,3,n blocked for n minutes. For settings, 2,4,0 means written and 2,4,1 a write
        // error.
        rig.send(BleLockSession.VERSION_UUID, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(rig.device.getAddress(), shadowOf(screen).getResultIntent().getStringExtra("lockAddress"));
        assertTrue(screen.isFinishing());
        // After the accepted answer, the stored session is saved with key 4321.
        assertTrue(stored().isSaved());
        assertEquals("4321", stored().getAccessKey());
    }

    @Test
    public void accessCodeRulesAndVerdicts() {
        rig.session("Front", null, null, 5);
        // The lock advertises an opening time of 255, bolt mode, while the list scans.
        ActivityController<DeviceScanActivity> list = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        rig.advertise(LockRig.advertisement("Front", 80, 0, 2, 255));
        list.pause();
        AccessVerificationActivity screen = open(AccessVerificationActivity.class);
        // An empty code connects nothing.
        screen.findViewById(R.id.btEnterLockCode).performClick();
        assertNull(rig.gatt);
        // Two digits are refused with a toast and no connection.
        type(screen, R.id.access_verificaton_code, "12");
        screen.findViewById(R.id.btEnterLockCode).performClick();
        assertEquals("Key has invalid length!", ShadowToast.getTextOfLatestToast());
        assertNull(rig.gatt);

        // Bolt mode sends the first two digits, which keep the lock open.
        type(screen, R.id.access_verificaton_code, "4321");
        screen.findViewById(R.id.btEnterLockCode).performClick();
        rig.acceptConnection();
        // Worked example: the key 4321 followed by 002, where a delay of 5 would give 001.
        assertEquals(LockRig.text("4321002".getBytes()), rig.lastWrite(BleLockSession.ACCESS_CODE_UUID));

        rig.send(BleLockSession.VERSION_UUID, 1, 0);
        // An invalid code gives a toast, and the screen stays open for another try.
        assertEquals(app.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        rig.send(BleLockSession.VERSION_UUID, 1, 3, 5);
        assertEquals("The lock is blocked. Please wait 5 minutes.", ShadowToast.getTextOfLatestToast());
        // A block locks input, and 30 s of idling releases it.
        assertTrue(screen.inputLocked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(screen.inputLocked);
        // No answer at all ends in "not reachable".
        screen.findViewById(R.id.btEnterLockCode).performClick();
        idle();
        // With the lock silent, 22.5 s of main-looper time runs the screen's waits out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(22500));
        assertEquals(app.getString(R.string.lock_not_reachable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenCodeGoesToTheAdminCheckOrTheSettings() {
        BleLockSession lock = rig.session("Front", null, null, 5);
        AccessVerificationActivity screen = open(AccessVerificationActivity.class);
        // With no admin code on the session, a forgotten code leads to the admin check.
        screen.findViewById(R.id.forgot_code_text_link).performClick();
        assertEquals(".AdminVerificationActivity", started(screen));

        // Once the session has an admin code, the same link goes straight to the settings screen,
        // which connects with that code followed by 0x33.
        lock.setAccessCode("654321");
        screen.findViewById(R.id.forgot_code_text_link).performClick();
        assertEquals(".AdminActivity", started(screen));
        rig.acceptConnection();
        assertEquals(LockRig.text(new byte[]{'6', '5', '4', '3', '2', '1', 0x33}), rig.lastWrite(BleLockSession.ACCESS_CODE_UUID));
    }

    @Test
    public void codeScreensWithoutLocksGoBackToTheList() {
        // With no lockAddress extra, both code screens finish during onCreate, and the access
        // screen also restarts the list.
        AccessVerificationActivity access = Robolectric.buildActivity(AccessVerificationActivity.class,
                new Intent(app, AccessVerificationActivity.class)).create().get();
        assertTrue(access.isFinishing());
        assertEquals(".activities.DeviceScanActivity", started(access));
        AdminVerificationActivity admin = Robolectric.buildActivity(AdminVerificationActivity.class,
                new Intent(app, AdminVerificationActivity.class)).create().get();
        assertTrue(admin.isFinishing());
    }

    @Test
    public void theRightAdminCodeIsStoredAndReturned() {
        // Stored admin code 111111; the typed 654321 replaces it once the lock accepts.
        rig.session("Front", "1234", "111111", 5);
        AdminVerificationActivity screen = open(AdminVerificationActivity.class);
        assertEquals("Front", ((TextView) screen.findViewById(R.id.admin_key_device_name)).getText().toString());
        type(screen, R.id.admin_verificaton_code, "654321");
        screen.findViewById(R.id.btEnterVerifiAdminCode).performClick();
        rig.acceptConnection();
        assertEquals(LockRig.text(new byte[]{'6', '5', '4', '3', '2', '1', 0x33}), rig.lastWrite(BleLockSession.ACCESS_CODE_UUID));

        // The lock answers the key sent again after the first wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        rig.send(BleLockSession.VERSION_UUID, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The accepted typed code is persisted.
        assertEquals("654321", stored().getAccessCode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // No "not reachable" toast comes later, so the answer stopped the timeout.
        assertNotEquals(app.getString(R.string.lock_not_reachable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminCodeRulesAndVerdicts() {
        BleLockSession lock = rig.session("Front", "1234", "111111", 5);
        AdminVerificationActivity screen = open(AdminVerificationActivity.class);
        // Three digits are refused with a toast and no connection.
        type(screen, R.id.admin_verificaton_code, "123");
        screen.findViewById(R.id.btEnterVerifiAdminCode).performClick();
        assertEquals("Key has invalid length!", ShadowToast.getTextOfLatestToast());
        assertNull(rig.gatt);

        type(screen, R.id.admin_verificaton_code, "654321");
        screen.findViewById(R.id.btEnterVerifiAdminCode).performClick();
        rig.acceptConnection();
        rig.send(BleLockSession.VERSION_UUID, 1, 0);
        // An invalid answer clears both the session's admin code and the input field.
        assertEquals("", lock.getAccessCode());
        assertEquals("", ((EditText) screen.findViewById(R.id.admin_verificaton_code)).getText().toString());
        assertEquals(app.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());
        rig.send(BleLockSession.VERSION_UUID, 1, 3, 2);
        assertEquals("The lock is blocked. Please wait 2 minutes before trying the admin code again.", ShadowToast.getTextOfLatestToast());
        // A block sets lockBlocked and toasts the minutes taken from the answer.
        assertTrue(screen.lockBlocked);
    }

    @Test
    public void settingsAreWrittenToTheLockAndStored() {
        rig.session("Front", "1234", "123456", 5);
        AdminActivity screen = open(AdminActivity.class);
        // The fields start from the stored session.
        assertEquals("Front", screen.nameEdit.getText().toString());
        assertEquals("123456", screen.adminKeyEdit.getText().toString());
        assertEquals("1234", screen.lockKeyEdit.getText().toString());
        SeekBar slider = screen.findViewById(R.id.admin_delay_slider);
        // The slider shows the delay minus one: delay 5 sits at progress 4.
        assertEquals(4, slider.getProgress());
        assertEquals("The lock stays open for 5 seconds.", screen.delayMessageView.getText().toString());

        type(screen, R.id.admin_name_edit, "Back");
        type(screen, R.id.admin_lock_key_edit, "9876");
        // Progress 239 gives delay 240.
        slider.setProgress(239);
        assertEquals(240, screen.delay);
        screen.submitButton.performClick();
        rig.acceptConnection();
        // Submitting connects and first authenticates with the admin code 123456 followed by 0x33.
        assertEquals(LockRig.text(new byte[]{'1', '2', '3', '4', '5', '6', 0x33}), rig.lastWrite(BleLockSession.ACCESS_CODE_UUID));

        rig.send(BleLockSession.VERSION_UUID, 1, 1);
        // After the accepted answer, NAME gets the new name after two leading bytes, padded with
        // zeros to 12 bytes. BATTERY_UUID carries the new key 9876, the delay 240 twice and the
        // admin code.
        assertEquals(LockRig.text(new byte[]{2, 0, 'B', 'a', 'c', 'k', 0, 0, 0, 0, 0, 0}), rig.lastWrite(BleLockSession.NAME_UUID));
        assertEquals(LockRig.text(new byte[]{'9', '8', '7', '6', (byte) 240, (byte) 240, '1', '2', '3', '4', '5', '6'}),
                rig.lastWrite(BleLockSession.BATTERY_UUID));
        // The lock confirms during the second wait, after the settings were sent again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        rig.send(BleLockSession.VERSION_UUID, 2, 4, 0);
        // The confirmation sends the user back to the list and closes the settings.
        assertEquals(".activities.DeviceScanActivity", started(screen));
        assertTrue(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // No write error toast comes once the confirmation has arrived.
        assertNotEquals(app.getString(R.string.unable_to_write_lock), ShadowToast.getTextOfLatestToast());
        assertEquals("Back", column("NAME"));
        assertEquals("9876", column("ACCESS_KEY"));
        // The delay is stored as a signed byte: 240 - 256 = -16.
        assertEquals("-16", column("DELAY"));
    }

    @Test
    public void settingsScreenRules() {
        // Delay 200 sets the slider to 199.
        rig.session("Front", "1234", "123456", 200);
        AdminActivity screen = open(AdminActivity.class);
        SeekBar slider = screen.findViewById(R.id.admin_delay_slider);
        assertEquals(199, slider.getProgress());
        // The top of the slider, 240, stands for 255, bolt mode, and changes both labels.
        slider.setProgress(240);
        assertEquals(255, screen.delay);
        assertEquals(app.getString(R.string.admin_lock_delay_bolt_mode), screen.delayLabelView.getText().toString());
        assertEquals(app.getString(R.string.admin_delay_message_text_bolt_mode), screen.delayMessageView.getText().toString());

        type(screen, R.id.admin_name_edit, "Ñandú");
        // The name allows eight characters; ten are refused with a toast before any connection.
        assertEquals(8, screen.nameInputLayout.getCounterMaxLength());
        type(screen, R.id.admin_name_edit, "ÑandúÑandú");
        screen.submitButton.performClick();
        assertEquals(app.getString(R.string.name_error), ShadowToast.getTextOfLatestToast());
        assertNull(rig.gatt);

        type(screen, R.id.admin_name_edit, "Front");
        screen.submitButton.performClick();
        rig.acceptConnection();
        // A write error answer toasts, and each broadcast below gives its own toast.
        rig.send(BleLockSession.VERSION_UUID, 2, 4, 1);
        assertEquals("Error in Writing", ShadowToast.getTextOfLatestToast());
        rig.send(BleLockSession.VERSION_UUID, 1, 0);
        app.sendBroadcast(new Intent(AppConstants.ACTION_ADMIN_KEY_NOT_OK));
        idle();
        assertEquals("Error writing admin key. Please try again", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(AppConstants.ACTION_GATT_DISCONNECTED));
        idle();
        assertEquals("Lock was disconnected. Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoUpdateSubmitsByItself() {
        rig.session("Front", "1234", "123456", 5);
        // With autoUpdate, the screen takes the name and admin code from the extras and submits
        // without a click.
        AdminActivity screen = Robolectric.buildActivity(AdminActivity.class, new Intent(app, AdminActivity.class)
                .putExtra("lockAddress", rig.device.getAddress()).putExtra("lockName", "Auto").putExtra("lockAdminCode", "222222")
                .putExtra("autoUpdate", true)).setup().get();
        assertEquals("Auto", screen.nameEdit.getText().toString());
        assertEquals("222222", screen.adminKeyEdit.getText().toString());
        rig.acceptConnection();
        // The authenticating write still carries the stored admin code 123456, not the
        // lockAdminCode extra.
        assertEquals(LockRig.text(new byte[]{'1', '2', '3', '4', '5', '6', 0x33}), rig.lastWrite(BleLockSession.ACCESS_CODE_UUID));
    }

    @Test
    public void detailsShowBatteryFirmwareAndTheHistory() {
        BleLockSession lock = rig.session("Front", "1234", "123456", 5);
        lock.setBatteryLevel(87);
        // An older firmware, for which the update row shows.
        lock.setInfo("180201.0");
        LockDetailActivity screen = open(LockDetailActivity.class);
        assertEquals("87 %   3.02 V", ((TextView) screen.findViewById(R.id.lockDetailBatteryLevel)).getText().toString());
        assertEquals("180201.0", ((TextView) screen.findViewById(R.id.lockDetailFirmwareVersion)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llUpdate).getVisibility());
        // Opening the details announces the history read.
        assertEquals(app.getString(R.string.lock_detail_reading_history_toast), ShadowToast.getTextOfLatestToast());

        rig.acceptConnection();
        // On connection, the history characteristic holds the command built for 101.
        assertEquals(LockRig.text(lock.buildHistoryCommand((byte) 101)), LockRig.text(rig.find(BleLockSession.HISTORY_UUID).getValue()));
        rig.historyWriteDone();
        // Once that write completes, the request starts with 0x65, which is 101.
        assertEquals(0x65, rig.find(BleLockSession.HISTORY_UUID).getValue()[0]);
        // The lock answers 0x65 with 2, after which the app asks for entries 2, 1 and 0, highest
        // number first. Each entry comes in three parts and ends with a completed write.
        rig.send(BleLockSession.HISTORY_UUID, 0x65, 2);
        for (int entry = 2; entry >= 0; entry--) {
            assertEquals(entry, rig.find(BleLockSession.HISTORY_UUID).getValue()[0]);
            rig.send(BleLockSession.HISTORY_UUID, entry, 0, '1', '2', 0, ':', '3', '0', 0x0F, '9');
            rig.send(BleLockSession.HISTORY_UUID, entry, 1, '5', '5', '5', 0x0F);
            rig.send(BleLockSession.HISTORY_UUID, entry, 2, 1, 2, 3, 4, 5, 6, 7, 0xAB, 0xCD, 0xEF);
            rig.historyWriteDone();
        }
        ListView rows = screen.findViewById(R.id.lvProtocol);
        // Three entries give three rows. Row 0 shows the time, the phone number and the hex text
        // of the last bytes of part 2.
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("12:30", ((TextView) row.findViewById(R.id.history_datetime)).getText().toString());
        assertEquals("555", ((TextView) row.findViewById(R.id.history_phone_number)).getText().toString());
        assertEquals("ABCDEF", ((TextView) row.findViewById(R.id.history_uuid)).getText().toString());

        // A firmware revision value replaces the session's info, and 180313.0 needs no update.
        rig.send(BleLockSession.FIRMWARE_REVISION_UUID, '1', '8', '0', '3', '1', '3', '.', '0');
        assertEquals("180313.0", lock.getInfo());
        assertFalse(OtaFirmwareStream.isUpdateNeeded(lock));
    }

    @Test
    public void detailsLinkToSettingsThroughTheAdminCheck() {
        rig.session("Front", "1234", "123456", 5).setInfo("180313.0");
        LockDetailActivity screen = open(LockDetailActivity.class);
        // With 180313.0 the update row is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.llUpdate).getVisibility());
        screen.findViewById(R.id.toolbar_settings_link).performClick();
        // The settings go through the admin check first, and its OK result then opens them.
        Intent check = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(".AdminVerificationActivity", check.getComponent().getShortClassName());
        shadowOf(screen).receiveResult(check, Activity.RESULT_OK, new Intent());
        assertEquals(".AdminActivity", started(screen));

        // An update shows its progress until the lock reports it done.
        screen.setProgressVisible(true);
        assertTrue(screen.progressDialog.isShowing());
        app.sendBroadcast(new Intent(AppConstants.ACTION_LOCK_UPDATE_OK));
        idle();
        assertFalse(screen.progressDialog.isShowing());
        assertEquals("Lock Updated Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareUpdateSendsTheImageAndReopensTheSettings() {
        // Access key 4321, with firmware older than the image offered.
        BleLockSession lock = rig.session("Front", "4321", "123456", 5);
        lock.setInfo("180201.0");
        OtaActivity screen = Robolectric.buildActivity(OtaActivity.class,
                new Intent(app, OtaActivity.class).putExtra("key.lock.address", rig.device.getAddress())).setup().get();
        assertEquals("180201.0", ((TextView) screen.findViewById(R.id.tvCurrentFirmwareVersion)).getText().toString());
        assertEquals("180313.0", ((TextView) screen.findViewById(R.id.tvFirmwareVersion)).getText().toString());
        // The available version and size describe the image; the chunk count below shows it is
        // 1024 bytes.
        assertEquals("File size: 1.0 KB", ((TextView) screen.findViewById(R.id.tvFirmwareFileSize)).getText().toString());

        Button update = screen.findViewById(R.id.btnUpdate);
        update.performClick();
        // The button is disabled while the update runs.
        assertFalse(update.isEnabled());
        rig.acceptConnection();
        rig.send(BleLockSession.VERSION_UUID, 1, 1);
        // A second of main-looper time lets every chunk write and its completion run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int chunks = 0;
        for (String write : rig.writes) if (write.startsWith(BleLockSession.OTA_DATA_UUID.toString())) chunks++;
        // Worked: 1024 bytes in 16-byte chunks make 64 data writes.
        assertEquals(1024 / 16, chunks);
        assertEquals("[3]", rig.lastWrite(BleLockSession.OTA_CONTROL_UUID));
        assertEquals("100%", ((TextView) screen.findViewById(R.id.tvProgressValue)).getText().toString());
        assertEquals(app.getString(R.string.ota_updated), update.getText().toString());

        // Two seconds later the screen opens the settings with autoUpdate and the access code, so
        // they are written to the lock again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(".AdminActivity", settings.getComponent().getShortClassName());
        assertTrue(settings.getBooleanExtra("autoUpdate", false));
        assertEquals("4321", settings.getStringExtra("lockAccessCode"));
        assertEquals("1234", column("ACCESS_KEY"));
        assertEquals("1", column("TYPE"));
        assertEquals("5", column("DELAY"));
        assertEquals("180313.0", lock.getInfo());
    }

    @Test
    public void aRefusedOrDroppedUpdateGivesTheButtonBack() {
        rig.session("Front", "1234", "123456", 5);
        OtaActivity screen = Robolectric.buildActivity(OtaActivity.class,
                new Intent(app, OtaActivity.class).putExtra("key.lock.address", rig.device.getAddress())).setup().get();
        Button update = screen.findViewById(R.id.btnUpdate);
        update.performClick();
        // Back during an update shows a dialog instead of leaving.
        screen.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        rig.acceptConnection();
        // A refused code ends the update, gives the button back and toasts the failure.
        rig.send(BleLockSession.VERSION_UUID, 1, 0);
        assertTrue(update.isEnabled());
        assertEquals("OTA Update Failed. Please try again", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests that walk through the lock group screens the way a user would: creating,
 * viewing, editing, naming, deleting and unlocking groups. They also check the values LockGroup
 * combines from its locks and what LockDatabase stores. Each test builds a fresh App through
 * LockRig with three rigs at fixed addresses, and tearDown resets static state afterwards. Screens
 * are chained by taking the intent a screen started for a result, building the next activity from
 * that intent, then handing that activity's result back with receiveResult.
 */
package com.lorriza.blelocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorriza.blelocks.activities.DeviceScanActivity;
import com.lorriza.blelocks.adapters.LockGroupAdapter;
import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.database.LockDatabase;
import com.lorriza.blelocks.group.LockGroup;
import com.lorriza.blelocks.group.LockGroupBuilder;
import com.lorriza.blelocks.group.LockWrapper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner supplies simulated Android classes, so activities can be built and
 * clicked without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Its bleManager is where groups are saved and read back, both by the helpers here and by the
     * screens.
     */
    App app;
    /**
     * Rigs for the three fixed addresses. A rig that is never given a session shows up as an
     * unreachable lock.
     */
    LockRig first;
    LockRig second;
    LockRig third;

    @Before
    public void setUp() {
        app = LockRig.prepareMachine();
        first = new LockRig("AA:BB:CC:DD:EE:01");
        second = new LockRig("AA:BB:CC:DD:EE:02");
        third = new LockRig("AA:BB:CC:DD:EE:03");
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, a failing one included, so static state cannot carry over into
        // the next test.
        LockRig.resetStatics();
    }

    /**
     * Adds each member by device address and saves through bleManager, so screens and any
     * LockDatabase opened later see the group. Called with no members, it only takes the name, as
     * with "Taken".
     */
    private LockGroup group(String name, LockRig... members) {
        LockGroup group = new LockGroup(name, app.bleManager);
        for (LockRig member : members) group.addMac(member.device.getAddress());
        app.bleManager.saveGroup(group);
        return group;
    }

    /**
     * getChildAt only sees laid-out rows, so the list goes through LockRig.laidOut each time it is
     * looked up.
     */
    private static RecyclerView rows(Activity screen, int id) {
        return LockRig.laidOut(screen.findViewById(id));
    }

    /**
     * Positions are child indexes. They equal adapter positions here because every list is short
     * enough for all its rows to be laid out.
     */
    private static String name(RecyclerView rows, int position, int id) {
        return ((TextView) rows.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static boolean ticked(RecyclerView rows, int position) {
        return ((CheckBox) rows.getChildAt(position).findViewById(R.id.lock_selected)).isChecked();
    }

    @Test
    public void aGroupIsCreatedFromTheListsGroupLink() {
        first.session("One", "1111", "111111", 5);
        // Two gets no codes. Tapping it below starts access verification instead of ticking it.
        second.session("Two", null, null, 5);
        third.session("Bolt", "3333", "333333", 255);
        // setup runs the activity through creation and resume. The controller is kept so the list
        // can be paused and resumed later.
        org.robolectric.android.controller.ActivityController<DeviceScanActivity> controller =
                Robolectric.buildActivity(DeviceScanActivity.class).setup();
        DeviceScanActivity list = controller.get();
        list.findViewById(R.id.toolbar_group_link).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        // The group link opens the edit screen for a result under REQ_GROUP_EDIT.
        assertEquals(AppConstants.REQ_GROUP_EDIT, request.requestCode);
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, request.intent).setup().get();
        // Opened with no group, the edit screen's save button reads create.
        assertEquals(app.getString(R.string.create), ((TextView) edit.findViewById(R.id.group_edit_save_button)).getText().toString());
        RecyclerView rows = rows(edit, R.id.group_edit_recycler);
        assertEquals(3, rows.getChildCount());

        LockRig.tap(rows, 0);
        // Ticks are read from a fresh lookup after each tap, so they reflect the rows as bound
        // after the change.
        assertTrue(ticked(rows(edit, R.id.group_edit_recycler), 0));
        LockRig.tap(rows, 2);
        assertTrue(ticked(rows(edit, R.id.group_edit_recycler), 2));
        edit.findViewById(R.id.group_edit_save_button).performClick();
        // One and Bolt ticked together are refused with group_error.
        assertEquals(app.getString(R.string.group_error), ShadowToast.getTextOfLatestToast());
        LockRig.tap(rows, 2);
        assertFalse(ticked(rows(edit, R.id.group_edit_recycler), 2));

        edit.findViewById(R.id.group_edit_save_button).performClick();
        // With only One ticked, saving asks for at least two locks.
        assertEquals(app.getString(R.string.choose_at_least_two_locks), ShadowToast.getTextOfLatestToast());
        LockRig.tap(rows, 1);
        // Tapping Two starts AccessVerificationActivity with request code 4 rather than ticking
        // the row.
        ShadowActivity.IntentForResult check = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(".AccessVerificationActivity", check.intent.getComponent().getShortClassName());
        assertEquals(4, check.requestCode);
        // The result names the verified lock under lockAddress. Only after it arrives is Two's row
        // ticked.
        shadowOf(edit).receiveResult(check.intent, Activity.RESULT_OK, new Intent().putExtra("lockAddress", second.device.getAddress()));
        assertTrue(ticked(rows(edit, R.id.group_edit_recycler), 1));

        edit.findViewById(R.id.group_edit_save_button).performClick();
        // A save with no name is refused with group_locks_group_name, and the screen stays open.
        assertEquals(app.getString(R.string.group_locks_group_name), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // A memberless group takes the name Taken, so reusing that name must also leave the screen
        // open.
        group("Taken");
        ((EditText) edit.findViewById(R.id.name)).setText("Taken");
        edit.findViewById(R.id.group_edit_save_button).performClick();
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.name)).setText("Home");
        edit.findViewById(R.id.group_edit_save_button).performClick();
        // Home, with One and Two, is accepted and the screen finishes.
        assertTrue(edit.isFinishing());

        // The list gets a CANCELED result, so the entries below depend on the list reloading when
        // it is paused and resumed.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        LockRig.settle();
        RecyclerView entries = rows(list, R.id.list);
        // There are three entries, sorted by name: Bolt, then the groups Home and Taken, which
        // stand in place of One and Two.
        assertEquals(3, entries.getChildCount());
        assertEquals("Bolt", name(entries, 0, R.id.device_name));
        assertEquals("Taken", name(entries, 2, R.id.device_name));
        assertEquals("Home", name(entries, 1, R.id.device_name));
        // A fresh LockDatabase reads Home back with both members, so the group was stored and not
        // only kept in memory.
        assertEquals(2, new LockDatabase(app).getGroup("Home").getWrappers().size());
    }

    @Test
    public void groupDetailsShowReachableAndUnreachableLocks() {
        // Only One and Two get sessions. The third member has none and becomes the unreachable
        // row.
        BleLockSession one = first.session("One", "1111", "111111", 5);
        one.setBatteryLevel(50);
        one.setDoorCode(0);
        second.session("Two", "2222", "222222", 5);
        group("Home", first, second, third);
        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class,
                new Intent(app, GroupDetailsActivity.class).putExtra("groupName", "Home")).setup().get();
        RecyclerView rows = rows(details, R.id.group_details_recycler);
        // All three members are listed, the unreachable one included.
        assertEquals(3, rows.getChildCount());
        View reachable = rows.getChildAt(0);
        assertEquals("One", name(rows, 0, R.id.device_name));
        // A reachable row shows a green name and an unlock control. Battery level 50 maps to
        // battery_50 and door code 0 to door_closed.
        assertEquals(ContextCompat.getColor(app, R.color.colorGreen), ((TextView) reachable.findViewById(R.id.device_name)).getCurrentTextColor());
        assertEquals(View.VISIBLE, reachable.findViewById(R.id.unlock_action_layout).getVisibility());
        assertEquals(R.drawable.battery_50, shadowOf(((android.widget.ImageView) reachable.findViewById(R.id.pic_bat)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.door_closed, shadowOf(((android.widget.ImageView) reachable.findViewById(R.id.pic_door_status)).getDrawable()).getCreatedFromResId());
        View unreachable = rows.getChildAt(2);
        // The rig without a session gets a gray name, the unreachable label and no unlock control.
        assertEquals(ContextCompat.getColor(app, R.color.colorGray), ((TextView) unreachable.findViewById(R.id.device_name)).getCurrentTextColor());
        assertEquals(View.VISIBLE, unreachable.findViewById(R.id.unreachable_lock).getVisibility());
        assertEquals(View.GONE, unreachable.findViewById(R.id.unlock_action_layout).getVisibility());

        // One timestamp serves every synthetic event. Only ACTION_DOWN at (1, 1) is sent, so the
        // handlers act on the press alone.
        long time = android.os.SystemClock.uptimeMillis();
        reachable.findViewById(R.id.device_name).dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Touching the name opens LockDetailActivity.
        assertEquals(".LockDetailActivity", shadowOf(details).getNextStartedActivity().getComponent().getShortClassName());
        reachable.findViewById(R.id.unlock_action_layout).dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Touching the unlock control starts a connection to One.
        assertNotNull(first.gatt);

        // Door code 2 must show door_open once ACTION_LOCK_STATE_UPDATED is broadcast and
        // LockRig.settle has run.
        one.setDoorCode(2);
        app.sendBroadcast(new Intent(AppConstants.ACTION_LOCK_STATE_UPDATED));
        LockRig.settle();
        assertEquals(R.mipmap.door_open, shadowOf(((android.widget.ImageView) rows(details, R.id.group_details_recycler).getChildAt(0)
                .findViewById(R.id.pic_door_status)).getDrawable()).getCreatedFromResId());

        // A row bound again shows only its new lock: no door it does not know, no earlier lock's touch.
        RecyclerView.Adapter adapter = rows.getAdapter();
        // A holder made directly from the adapter, outside the RecyclerView, is bound to one row
        // after another.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // Two never had a door code set, so the door_closed icon left over from One must be
        // cleared.
        assertNull(((android.widget.ImageView) holder.itemView.findViewById(R.id.pic_door_status)).getDrawable());
        adapter.onBindViewHolder(holder, 0);
        // Binding One first gives the holder a touch handler, which binding the unreachable lock
        // must replace.
        adapter.onBindViewHolder(holder, 2);
        holder.itemView.findViewById(R.id.device_name).dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void editingAGroupKeepsTheNewSelectionAndName() {
        first.session("One", "1111", "111111", 5);
        second.session("Two", "2222", "222222", 5);
        third.session("Three", "3333", "333333", 5);
        // Home holds One and Two, so the edit screen should start with those two ticked and Three
        // clear.
        group("Home", first, second);
        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class,
                new Intent(app, GroupDetailsActivity.class).putExtra("groupName", "Home")).setup().get();
        // The edit link opens the edit screen for a result, and that screen shows Home's current
        // members.
        details.findViewById(R.id.toolbar_edit_link).performClick();
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, request.intent).setup().get();
        RecyclerView rows = rows(edit, R.id.group_edit_recycler);
        assertEquals("One", name(rows, 0, R.id.lock_name));
        assertEquals("Two", name(rows, 1, R.id.lock_name));
        assertEquals("Three", name(rows, 2, R.id.lock_name));
        assertTrue(ticked(rows, 0) && ticked(rows, 1) && !ticked(rows, 2));

        // Unticking One, ticking Three and renaming should turn the group into Office with Two and
        // Three.
        LockRig.tap(rows, 0);
        LockRig.tap(rows, 2);
        ((EditText) edit.findViewById(R.id.name)).setText("Office");
        edit.findViewById(R.id.group_edit_save_button).performClick();
        assertTrue(edit.isFinishing());
        Intent result = shadowOf(edit).getResultIntent();
        // The new name comes back under group_name for the details screen.
        assertEquals("Office", result.getStringExtra("group_name"));
        // Home is gone from both bleManager and the database, so a rename replaces the old entry.
        assertNull(app.bleManager.getGroup("Home"));
        LockGroup office = new LockDatabase(app).getGroup("Office");
        assertEquals(2, office.getWrappers().size());
        assertTrue(office.containsLock(app.bleManager.getLock(third.device.getAddress())));
        assertNull(new LockDatabase(app).getGroup("Home"));
        // One, taken out of the group, is a standalone lock again.
        assertNotNull(app.bleManager.getWrapper(first.device.getAddress()));

        // Given the result, the details screen reloads the renamed group with Two and Three.
        shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, result);
        RecyclerView detailRows = rows(details, R.id.group_details_recycler);
        assertEquals("Two", name(detailRows, 0, R.id.device_name));
        assertEquals("Three", name(detailRows, 1, R.id.device_name));
    }

    @Test
    public void deletingAGroupListsItsLocksAgain() {
        first.session("One", "1111", "111111", 5);
        second.session("Two", "2222", "222222", 5);
        group("Home", first, second);
        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class,
                new Intent(app, GroupDetailsActivity.class).putExtra("groupName", "Home")).setup().get();
        details.findViewById(R.id.toolbar_edit_link).performClick();
        ShadowActivity.IntentForResult editRequest = shadowOf(details).getNextStartedActivityForResult();
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, editRequest.intent).setup().get();
        // Delete is reached through the edit screen, which opens GroupDeleteConfirmActivity under
        // REQ_GROUP_DELETE.
        edit.findViewById(R.id.toolbar_delete_link).performClick();
        ShadowActivity.IntentForResult deleteRequest = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(AppConstants.REQ_GROUP_DELETE, deleteRequest.requestCode);

        GroupDeleteConfirmActivity cancel = Robolectric.buildActivity(GroupDeleteConfirmActivity.class, deleteRequest.intent).setup().get();
        // The confirm screen names the group taken from the request intent.
        assertEquals("Delete the group Home?", ((TextView) cancel.findViewById(R.id.confirm_delete_msg)).getText().toString());
        cancel.findViewById(R.id.bt_confirm_cancel).performClick();
        // Cancel returns RESULT_CANCELED, and Home survives.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        shadowOf(edit).receiveResult(deleteRequest.intent, Activity.RESULT_CANCELED, shadowOf(cancel).getResultIntent());
        assertNotNull(app.bleManager.getGroup("Home"));

        // The same request intent builds a second confirm screen.
        GroupDeleteConfirmActivity confirm = Robolectric.buildActivity(GroupDeleteConfirmActivity.class, deleteRequest.intent).setup().get();
        confirm.findViewById(R.id.bt_confirm_delete).performClick();
        shadowOf(edit).receiveResult(deleteRequest.intent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        // A confirmed delete finishes the edit screen and removes Home.
        assertTrue(edit.isFinishing());
        assertNull(app.bleManager.getGroup("Home"));
        // Home's two locks come back as separate entries.
        assertEquals(2, app.bleManager.getSortedEntries().size());
        shadowOf(details).receiveResult(editRequest.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // The details screen finishes too once the edit screen's result arrives.
        assertTrue(details.isFinishing());
    }

    @Test
    public void aGroupIsCreatedByPickingLocksThenNamingIt() throws Exception {
        GroupCreateActivity empty = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
        // With no lock sessions, the create screen shows the empty layout and hides the list.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_device_list_layout).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.group_create_recycler).getVisibility());

        first.session("One", "1111", "111111", 5);
        second.session("Two", "2222", "222222", 5);
        GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
        create.findViewById(R.id.bt_save_group).performClick();
        // Saving with nothing picked asks for at least two locks.
        assertEquals(app.getString(R.string.choose_at_least_two_locks), ShadowToast.getTextOfLatestToast());
        // The adapter is reached by reflection on the field lockAdapter, so locks can be picked
        // without tapping rows.
        Field field = GroupCreateActivity.class.getDeclaredField("lockAdapter");
        field.setAccessible(true);
        LockGroupAdapter adapter = (LockGroupAdapter) field.get(create);
        // One is picked by its lower-case address and still ends up in the group.
        adapter.toggleSelection(first.device.getAddress().toLowerCase());
        adapter.toggleSelection(second.device.getAddress());
        create.findViewById(R.id.bt_save_group).performClick();
        ShadowActivity.IntentForResult request = shadowOf(create).getNextStartedActivityForResult();
        // With two locks picked, saving opens GroupNameActivity for a result.
        assertEquals(".GroupNameActivity", request.intent.getComponent().getShortClassName());

        // Third alone in a group takes the name Used, for the taken-name check below.
        group("Used", third);
        GroupNameActivity naming = Robolectric.buildActivity(GroupNameActivity.class, request.intent).setup().get();
        EditText input = naming.findViewById(R.id.groupable_locks_group_name);
        // A name of spaces only counts as no name.
        input.setText("   ");
        naming.findViewById(R.id.bt_save_group_name).performClick();
        assertEquals(app.getString(R.string.group_locks_group_name), ShadowToast.getTextOfLatestToast());
        input.setText("Used");
        naming.findViewById(R.id.bt_save_group_name).performClick();
        // A name already taken keeps the screen open.
        assertFalse(naming.isFinishing());
        input.setText("  Garden ");
        naming.findViewById(R.id.bt_save_group_name).performClick();
        // Surrounding spaces are trimmed before the name is returned under GROUP_NAME.
        assertEquals("Garden", shadowOf(naming).getResultIntent().getStringExtra("GROUP_NAME"));

        shadowOf(create).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(naming).getResultIntent());
        // The create screen builds Garden from the returned name and finishes.
        assertTrue(create.isFinishing());
        assertEquals(2, app.bleManager.getGroup("Garden").getWrappers().size());
        // getWrapper gives null for One now that it sits in a group, unlike One after it left
        // Office above.
        assertNull(app.bleManager.getWrapper(first.device.getAddress()));
    }

    @Test
    public void theNameScreenTakesItsHintLabelAndEditMode() {
        group("Used", third);
        // The hint, button label and current name arrive as extras, with isEditing set.
        GroupNameActivity naming = Robolectric.buildActivity(GroupNameActivity.class, new Intent(app, GroupNameActivity.class)
                .putExtra("inputHint", " New name ").putExtra("confirmButtonLabel", " Rename ").putExtra("GROUP_NAME", "Used")
                .putExtra("isEditing", true)).setup().get();
        // The hint and the label are shown trimmed.
        assertEquals("New name", ((android.support.design.widget.TextInputLayout) naming.findViewById(R.id.groupable_locks_group_name_text_input))
                .getHint().toString());
        assertEquals("Rename", ((TextView) naming.findViewById(R.id.bt_save_group_name)).getText().toString());
        // In edit mode the group's own name, Used, is accepted even though a group already holds
        // it.
        naming.findViewById(R.id.bt_save_group_name).performClick();
        assertEquals("Used", shadowOf(naming).getResultIntent().getStringExtra("GROUP_NAME"));
    }

    @Test
    public void unlockingAGroupOpensEachLockOrKeepsThemOpen() {
        first.session("One", "1111", "111111", 5);
        // Two starts with 255 as its last session value, later changed to delay 5.
        second.session("Two", "2222", "222222", 255);
        group("Home", first, second);
        DeviceScanActivity list = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        LockRig.settle();
        // The group is the list's only entry because both locks belong to it. Its unlock control
        // connects to each lock.
        rows(list, R.id.list).getChildAt(0).findViewById(R.id.unlock_action_layout).performClick();
        first.acceptConnection();
        second.acceptConnection();
        // With Two at 255, both locks receive their access code followed by 002.
        assertEquals(LockRig.text("1111002".getBytes()), first.lastWrite(BleLockSession.ACCESS_CODE_UUID));
        assertEquals(LockRig.text("2222002".getBytes()), second.lastWrite(BleLockSession.ACCESS_CODE_UUID));

        // The delay field is set directly, then openGroup runs without going through the list.
        app.bleManager.getLock(second.device.getAddress()).delay = 5;
        app.bleManager.getGroup("Home").openGroup();
        second.acceptConnection();
        // With both locks at delay 5, the suffix becomes 001.
        assertEquals(LockRig.text("2222001".getBytes()), second.lastWrite(BleLockSession.ACCESS_CODE_UUID));
    }

    @Test
    public void aGroupWithALockOutOfRangeOpensTheOthers() {
        // One gets no session and is out of range, yet the group still opens Two.
        second.session("Two", "2222", "222222", 5);
        group("Home", first, second);
        DeviceScanActivity list = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        LockRig.settle();
        rows(list, R.id.list).getChildAt(0).findViewById(R.id.unlock_action_layout).performClick();
        second.acceptConnection();
        // Two, at delay 5, gets its code followed by 001.
        assertEquals(LockRig.text("2222001".getBytes()), second.lastWrite(BleLockSession.ACCESS_CODE_UUID));
    }

    @Test
    public void aLowBatteryInGroupDetailsWarnsAndItsOkUnlocks() {
        // A battery level of 15 counts as low here.
        first.session("One", "1111", "111111", 5).setBatteryLevel(15);
        group("Home", first);
        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class,
                new Intent(app, GroupDetailsActivity.class).putExtra("groupName", "Home")).setup().get();
        long time = android.os.SystemClock.uptimeMillis();
        rows(details, R.id.group_details_recycler).getChildAt(0).findViewById(R.id.unlock_action_layout)
                .dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        // There is no connection yet. The low battery holds the unlock back and opens
        // BatteryWarningActivity for a result.
        assertNull(first.gatt);
        ShadowActivity.IntentForResult warning = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(".BatteryWarningActivity", warning.intent.getComponent().getShortClassName());
        BatteryWarningActivity screen = Robolectric.buildActivity(BatteryWarningActivity.class, warning.intent).setup().get();
        screen.findViewById(R.id.btOK).performClick();
        // OK returns RESULT_OK, and the details screen then unlocks One with 1111001.
        shadowOf(details).receiveResult(warning.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        first.acceptConnection();
        assertEquals(LockRig.text("1111001".getBytes()), first.lastWrite(BleLockSession.ACCESS_CODE_UUID));
    }

    @Test
    public void groupValuesCombineTheirLocks() {
        BleLockSession one = first.session("One", "1111", "111111", 10);
        BleLockSession two = second.session("Two", "2222", "222222", 200);
        LockGroup group = group("Home", first, second);
        one.setBatteryLevel(40);
        two.setBatteryLevel(70);
        one.setDoorCode(2);
        two.setDoorCode(2);
        one.setLockCode(2);
        two.setLockCode(10);
        one.setAverageRssi(10);
        two.setAverageRssi(15);
        // Both doors at 2 give 2, and lock codes 2 and 10 give 2.
        assertEquals(2, group.getDoorCode());
        assertEquals(2, group.getLockCode());
        // Battery levels 40 and 70 give 40, and modes 10 and 200 give 200.
        assertEquals(40, group.getBatteryLevel());
        assertEquals(200, group.getMaxMode());
        // RSSI values 10 and 15 give 12, which is (10 + 15) / 2 in integer arithmetic.
        assertEquals(12, group.getAverageRssi());
        two.setDoorCode(0);
        // One door at 0 turns the group's door code to 0.
        assertEquals(0, group.getDoorCode());
        // A group with no locks reports battery 999 and mode 0.
        assertEquals(999, new LockGroup("Empty", app.bleManager).getBatteryLevel());
        assertEquals(0, new LockGroup("Empty", app.bleManager).getMaxMode());
    }

    @Test
    public void theDatabaseListsGroupsInPlaceOfTheirLocksAndReloadsThem() {
        first.session("One", "1111", "111111", 5);
        second.session("Two", "2222", "222222", 5);
        // The third lock has no name.
        third.session(null, null, null, 5);
        LockGroup group = group("Home", first);
        List entries = app.bleManager.getSortedEntries();
        // There are three entries, with Home in place of One and first among them.
        assertEquals(3, entries.size());
        assertEquals(group, entries.get(0));
        // Two and the unnamed lock are the ones that belong to no group.
        assertEquals(2, app.bleManager.getUnassignedWrappers().size());

        group.setName("Renamed");
        // Saving under the new name drops the old row, as the reloaded database shows.
        app.bleManager.saveGroup(group);
        LockDatabase reloaded = new LockDatabase(app);
        assertNull(reloaded.getGroup("Home"));
        assertEquals(1, reloaded.getGroup("Renamed").getWrappers().size());
        // Reloaded members keep their display names.
        assertEquals("One", ((LockWrapper) reloaded.getGroup("Renamed").getWrappers().get(0)).getDisplayName());

        // A lock that is stored but not loaded is named from the stored row.
        assertEquals("One", new LockDatabase(app).findLockName(first.device.getAddress()));
        // An address that was never stored gives null.
        assertNull(new LockDatabase(app).findLockName("00:00:00:00:00:00"));

        // A group built with a lock that is not loaded keeps its address.
        LockGroup away = new LockGroupBuilder(app.bleManager).addWrapper(new LockWrapper("00:00:00:00:00:09", app.bleManager)).build();
        assertEquals("00:00:00:00:00:09", ((LockWrapper) away.getWrappers().get(0)).getMac());
    }
}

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

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockListTest {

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

    private DeviceScanActivity openList() {
        DeviceScanActivity list = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private RecyclerView rows(Activity list) {
        RecyclerView rows = list.findViewById(R.id.list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    private String rowName(Activity list, int position) {
        return ((TextView) rows(list).getChildAt(position).findViewById(R.id.device_name)).getText().toString();
    }

    @Test
    public void scanningRegistersANewLockAndListsIt() {
        DeviceScanActivity list = openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_device_list_layout).getVisibility());

        list.findViewById(R.id.button_refresh).performClick();
        rig.advertise(LockRig.advertisement("Front", 80, 2, 10, 5));

        BleLockSession lock = app.bleManager.getLock(rig.device.getAddress());
        assertEquals("Front", lock.getName2());
        assertEquals(80, lock.getBatteryLevel());
        assertEquals(2, lock.getStatusB());
        assertEquals(10, lock.getStatusD());
        assertEquals(5, lock.delay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, list.findViewById(R.id.list).getVisibility());
        assertEquals("Front", rowName(list, 0));
    }

    @Test
    public void unlockingASavedLockRunsTheGattChain() {
        rig.session("Front", "1234", "123456", 5).setBatteryLevel(80);
        DeviceScanActivity list = openList();
        rows(list).getChildAt(0).findViewById(R.id.unlock_action_layout).performClick();
        assertNotNull(rig.gatt);
        rig.acceptConnection();

        assertTrue(rig.writes.contains("descriptor " + BleLockSession.VERSION_UUID));
        assertTrue(rig.writes.contains("descriptor " + BleLockSession.HISTORY_UUID));
        assertNotNull(rig.lastWrite(BleLockSession.UNLOCK_UUID));
        assertEquals(LockRig.text("5551234".getBytes()), rig.lastWrite(BleLockSession.SETTINGS_UUID));
        assertEquals(LockRig.text(BleLockSession.hexToBytes(LockRig.ANDROID_ID)), rig.lastWrite(BleLockSession.LOCK_STATE_UUID));
        assertEquals(LockRig.text("1234001".getBytes()), rig.lastWrite(BleLockSession.ACCESS_CODE_UUID));
    }
}

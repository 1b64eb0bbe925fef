/*
 * Checks the parsing and value rules the lock screens depend on, each test calling one piece
 * directly. Advertisement parsing goes through a `DeviceScanActivity` that is built but never
 * started, so its parsing methods run without any screen. The lock-filling test reaches a
 * non-public method by reflection and uses a session from `LockRig`. Some tests touch shared
 * singletons, so `tearDown` resets static state after every test to keep one test's settings out
 * of the next.
 */
package com.lorriza.blelocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorriza.blelocks.activities.DeviceScanActivity;
import com.lorriza.blelocks.config.delay.DelayRange;
import com.lorriza.blelocks.config.delay.SettingsRegistry;
import com.lorriza.blelocks.data.BatteryStatus;
import com.lorriza.blelocks.data.battery.BatteryLevel;
import com.lorriza.blelocks.data.battery.BatteryLevelTable;
import com.lorriza.blelocks.group.LockWrapper;
import com.lorriza.blelocks.util.LockComparator;
import com.lorriza.blelocks.util.text.TextDecoder;
import com.lorriza.blelocks.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: advertisement parsing, battery levels, ordering, text and sizes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void tearDown() throws Exception {
        // Singletons such as the lock machine or the settings registry would otherwise carry one
        // test's values into the next.
        LockRig.resetStatics();
    }

    /**
     * `get()` without `setup()` skips the lifecycle callbacks, so the parsing methods are used on
     * an activity that shows nothing.
     */
    private final DeviceScanActivity parser = Robolectric.buildActivity(DeviceScanActivity.class).get();

    @Test
    public void namesComeFromTheFirstNameFieldOrNull() {
        // Each field is a length byte, which counts the type byte plus the data, then the type
        // byte. Here that gives a 2-byte field, a 5-byte name field holding "Lock" and a 3-byte
        // name field holding "No". The first name field wins.
        byte[] record = {2, 0x01, 0x06, 5, 0x08, 'L', 'o', 'c', 'k', 3, 0x09, 'N', 'o'};
        assertEquals("Lock", parser.getLocalName(record));
        // The decimal form writes each character code followed by a space, trailing space
        // included.
        assertEquals("76 111 99 107 ", parser.getLocalNameDecimal(record));
        // A zero length byte ends the walk before any name is found.
        assertNull(parser.getLocalName(new byte[]{2, 0x01, 0x06, 0, 0}));
        // A length running past the record stops the walk.
        assertNull(parser.getLocalName(new byte[]{2, 0x01, 0x06, 9, 0x09, 'A'}));
    }

    @Test
    public void serviceUuidsOf16And128BitsAreRead() {
        byte[] record = LockRig.advertisement("Front", 50, 0, 2, 5);
        assertTrue(parser.parseServiceUuids(record).contains(DeviceScanActivity.LOCK_SERVICE_UUID));
        // The 16-bit value arrives low byte first and is widened into the full Bluetooth base
        // UUID. The type 0x02 field adds nothing to the list.
        List uuids = parser.parseServiceUuids(new byte[]{3, 0x03, 0x0D, 0x18, 5, 0x02, 1, 2, 3, 4});
        assertEquals(Collections.singletonList(UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb")), uuids);
        // A length byte of 0x80 or more ends the walk.
        assertTrue(parser.parseServiceUuids(new byte[]{(byte) 0x90, 0x03, 0x0D, 0x18}).isEmpty());
    }

    private void fill(byte[] record, BleLockSession lock) throws Exception {
        // The method is looked up with `getDeclaredMethod`, and `setAccessible` lets the test call
        // it whatever its access level.
        java.lang.reflect.Method method = DeviceScanActivity.class.getDeclaredMethod("updateLockFromAdvertisement", byte[].class, BleLockSession.class);
        method.setAccessible(true);
        method.invoke(parser, record, lock);
    }

    @Test
    public void theManufacturerFieldFillsTheLock() throws Exception {
        LockRig rig = new LockRig("AA:BB:CC:DD:EE:01");
        LockRig.prepareMachine();
        BleLockSession lock = rig.session("Old", null, null, 1);
        // The battery value 120 comes back as 100, so readings above 100 are capped. Door code,
        // lock code, delay and name are all taken from this single advertisement.
        fill(LockRig.advertisement("New", 120, 2, 10, 30), lock);
        assertEquals(100, lock.getBatteryLevel());
        assertEquals(2, lock.getDoorCode());
        assertEquals(10, lock.getLockCode());
        assertEquals(30, lock.delay);
        assertEquals("30", lock.getDelayText());
        assertEquals("New", lock.getName());

        // A field shorter than 7 bytes is skipped; one of another length than 18 keeps the opening time.
        fill(new byte[]{4, (byte) 0xFF, 1, 2, 3}, lock);
        assertEquals(100, lock.getBatteryLevel());
        // An 11-byte manufacturer field, not 18 bytes long. Battery 40 is still read from it, but
        // the delay keeps 30. The name becomes null because this record has no name field.
        byte[] longer = {11, (byte) 0xFF, 0, 0, 40, 0, 0, 0, 2, 0, 99, 0};
        fill(longer, lock);
        assertEquals(40, lock.getBatteryLevel());
        assertEquals(30, lock.delay);
        assertNull(lock.getName());
    }

    @Test
    public void zeroBytesAreSkippedInText() {
        // Zero bytes are dropped, and an all-zero array gives an empty string rather than null.
        assertEquals("AB", parser.bytesToStringSkipZeros(new byte[]{0x41, 0, 0x42, 0}));
        assertEquals("", parser.bytesToStringSkipZeros(new byte[]{0, 0}));
        // `TextDecoder` keeps only the letters before 0x0F here: the leading 3 and the zeros add
        // nothing, and 'C' never appears.
        assertEquals("AB", TextDecoder.decode(new byte[]{3, 0, 'A', 0, 'B', 0x0F, 'C'}));
        assertEquals("", TextDecoder.decode(new byte[]{3, 0}));
    }

    @Test
    public void batteryLevelsShareBoundariesUpward() {
        // Each boundary value belongs to the higher level: 95.0 is FULL but 94.9 is HIGH, and 10.0
        // is VERY_LOW but 9.9 is EXHAUSTED. Values outside 0 to 100 fall into the end levels, and
        // only NaN gives UNKNOWN.
        BatteryLevelTable table = BatteryLevelTable.getInstance();
        assertEquals(BatteryLevel.FULL, table.levelFor(95.0));
        assertEquals(BatteryLevel.FULL, table.levelFor(140.0));
        assertEquals(BatteryLevel.HIGH, table.levelFor(94.9));
        assertEquals(BatteryLevel.LOW, table.levelFor(20.0));
        assertEquals(BatteryLevel.VERY_LOW, table.levelFor(10.0));
        assertEquals(BatteryLevel.EXHAUSTED, table.levelFor(9.9));
        assertEquals(BatteryLevel.EXHAUSTED, table.levelFor(-5.0));
        assertEquals(BatteryLevel.UNKNOWN, table.levelFor(Double.NaN));
    }

    /**
     * Overriding `getName` makes the comparator see exactly the given name, including null.
     */
    private static BatteryStatus named(String name) {
        return new LockWrapper(name, null) {
            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Test
    public void entriesAreOrderedByNameIgnoringCaseUnnamedLast() {
        List<BatteryStatus> entries = new ArrayList<>(Arrays.asList(named(null), named("beta"), named("Alpha"), named("GAMMA")));
        // Ordering ignores case, so "beta" sorts between "Alpha" and "GAMMA", and the null name
        // goes last.
        Collections.sort(entries, new LockComparator());
        assertEquals("Alpha", entries.get(0).getName());
        assertEquals("beta", entries.get(1).getName());
        assertEquals("GAMMA", entries.get(2).getName());
        assertNull(entries.get(3).getName());
    }

    @Test
    public void theDelaySliderRunsFromOneSecondToBoltMode() {
        // Slider progress runs from 0 to 240. Progress p below 240 gives a delay of p + 1, so 0
        // gives 1 and 239 gives 240, while 240 jumps to 255. Going back, 255 gives 240 and 5 gives
        // 4, but 0 gives 0 rather than -1.
        DelayRange range = SettingsRegistry.getInstance().getDelayRange();
        assertEquals(240, range.getMaxProgress());
        assertEquals(1, range.getDelayFor(0));
        assertEquals(240, range.getDelayFor(239));
        assertEquals(255, range.getDelayFor(240));
        assertEquals(240, range.getProgress(255));
        assertEquals(4, range.getProgress(5));
        assertEquals(0, range.getProgress(0));
    }

    @Test
    public void fileSizesStepBy1024() {
        // Sizes under 1024 stay in whole bytes. Above that they are divided by 1024 per unit with
        // one decimal: 1536 / 1024 = 1.5 KB.
        assertEquals("1023 B", FormatUtils.formatFileSize(1023));
        assertEquals("1.5 KB", FormatUtils.formatFileSize(1536));
        assertEquals("2.0 MB", FormatUtils.formatFileSize(2 * 1024 * 1024));
    }

    @Test
    public void firmwareOlderThanTheBundledImageNeedsAnUpdate() {
        LockRig.prepareMachine();
        BleLockSession lock = new LockRig("AA:BB:CC:DD:EE:01").session("Front", null, null, 1);
        // Both the dotted form and the plain digit form are compared. The first two strings count
        // as older than the bundled image; the later three do not, and a null info string never
        // asks for an update.
        lock.setInfo("v18.02.01");
        assertTrue(OtaFirmwareStream.isUpdateNeeded(lock));
        lock.setInfo("20180201");
        assertTrue(OtaFirmwareStream.isUpdateNeeded(lock));
        lock.setInfo("v18.04.01");
        assertFalse(OtaFirmwareStream.isUpdateNeeded(lock));
        lock.setInfo("180313.0");
        assertFalse(OtaFirmwareStream.isUpdateNeeded(lock));
        lock.setInfo("190101.0");
        assertFalse(OtaFirmwareStream.isUpdateNeeded(lock));
        lock.setInfo(null);
        assertFalse(OtaFirmwareStream.isUpdateNeeded(lock));
    }
}

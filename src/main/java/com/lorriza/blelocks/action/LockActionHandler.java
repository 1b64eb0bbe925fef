/*
 * Decides what a tap or an unlock does for a single lock, based on LockWrapper's saved state, mode
 * and battery level. An unlock first reads the mode: BOLT_MODE goes to keepOpen, which refreshes
 * the wrapper and keeps the lock open, and any other mode goes to unlockNormal, which sends a low
 * battery to BatteryWarningActivity before anything else. No path opens an unsaved lock; instead
 * AccessVerificationActivity starts with the lock address and, on the unlock paths, a boltMode
 * flag.
 */
package com.lorriza.blelocks.action;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.lorriza.blelocks.AccessVerificationActivity;
import com.lorriza.blelocks.BatteryWarningActivity;
import com.lorriza.blelocks.LockDetailActivity;
import com.lorriza.blelocks.lockmode.LockMode;
import com.lorriza.blelocks.data.BatteryStatus;
import com.lorriza.blelocks.data.battery.BatteryLevelTable;
import com.lorriza.blelocks.group.LockWrapper;

/**
 * Routes taps and unlock requests for a single lock. isSaved() decides whether the lock is
 * operated directly or needs access verification first.
 */
public class LockActionHandler extends ActionHandler {

    public LockActionHandler(final Activity activity) {
        super(activity);
    }

    @Override
    public void onSelect(final BatteryStatus status) {
        // Refreshed before isSaved() is read, so the choice uses current data.
        status.refresh();
        if (status.isSaved()) {
            final Intent intent = new Intent(activity, LockDetailActivity.class);
            intent.putExtra("lockAddress", status.getKey());
            activity.startActivity(intent);
        } else {
            final Intent intent = new Intent(activity, AccessVerificationActivity.class);
            intent.putExtra("lockAddress", status.getKey());
            activity.startActivity(intent);
        }
    }

    @Override
    public void onUnlockIgnoringBattery(final BatteryStatus status) {
        Log.i("PS::LOCK-ACTION-ST", "Unlock despite battery action received for LockWrapper...");
        final LockWrapper lockWrapper = (LockWrapper) status;
        // This path skips the battery check done in unlockNormal and, unlike onUnlock, opens
        // normally even in BOLT_MODE; here the mode only sets the boltMode extra for verification.
        if (lockWrapper.isSaved()) {
            lockWrapper.openLock();
        } else {
            Log.i("PS::LOCK-ACTION-ST", "Lock is not saved. Authentication required.");
            final Intent intent = new Intent(activity, AccessVerificationActivity.class);
            intent.putExtra("lockAddress", lockWrapper.getKey());
            // The flag comes from the wrapper's current mode, because this path does not branch on
            // the mode itself.
            intent.putExtra("boltMode",
                            LockMode.fromCode(lockWrapper.getMode()) == LockMode.BOLT_MODE);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onUnlock(final BatteryStatus status) {
        final LockWrapper lockWrapper = (LockWrapper) status;
        // getMode() returns the stored delay value, and LockMode.fromCode maps it to a mode, the
        // same mapping DelaySeekBarListener uses.
        final int actualDelay = lockWrapper.getMode();
        final LockMode actualMode = LockMode.fromCode(actualDelay);
        Log.i("PS::LOCK-ACTION-ST", String.format("Deciding how to open lock. Actual delay value: %d",
                                                  actualDelay));
        switch (actualMode) {
            case BOLT_MODE: {
                Log.i("PS::LOCK-ACTION-ST", "BOLT MODE chosen");
                keepOpen(lockWrapper);
                break;
            }

            default: {
                Log.i("PS::LOCK-ACTION-ST", "NORMAL MODE chosen");
                unlockNormal(lockWrapper);
                break;
            }
        }
    }

    private void unlockNormal(final BatteryStatus status) {
        Log.i("PS::LOCK-ACTION-ST", "Unlock action received for LockWrapper...");
        final LockWrapper lockWrapper = (LockWrapper) status;
        // The battery is checked before the saved state, so a low battery shows the warning even
        // for an unsaved lock; request code 2 identifies the reply in the calling activity's
        // onActivityResult.
        if (lockWrapper.getBatteryLevel() < BatteryLevelTable.LOW_THRESHOLD) {
            final Intent intent = new Intent(activity, BatteryWarningActivity.class);
            intent.putExtra("lockAddress", lockWrapper.getKey());
            activity.startActivityForResult(intent, 2);
        } else if (lockWrapper.isSaved()) {
            lockWrapper.openLock();
        } else {
            Log.i("PS::LOCK-ACTION-ST", "Lock is not saved. Authentication required.");
            final Intent intent = new Intent(activity, AccessVerificationActivity.class);
            intent.putExtra("lockAddress", lockWrapper.getKey());
            // Only non-bolt modes reach unlockNormal, so boltMode is always false here.
            intent.putExtra("boltMode", Boolean.FALSE);
            activity.startActivity(intent);
        }
    }

    private void keepOpen(final BatteryStatus status) {
        Log.i("PS::LOCK-ACTION-ST", "Keep open action received.");
        final LockWrapper lockWrapper = (LockWrapper) status;
        // Only keepOpen refreshes the wrapper before reading isSaved(); unlockNormal reads it
        // as it is.
        lockWrapper.refresh();
        // Bolt mode acts without checking the battery level, unlike unlockNormal.
        if (lockWrapper.isSaved()) {
            lockWrapper.keepLockOpen();
        } else {
            Log.i("PS::LOCK-ACTION-ST", "Lock is not saved. Authentication required.");
            final Intent intent = new Intent(activity, AccessVerificationActivity.class);
            intent.putExtra("lockAddress", lockWrapper.getKey());
            intent.putExtra("boltMode", Boolean.TRUE);
            activity.startActivity(intent);
        }
    }
}

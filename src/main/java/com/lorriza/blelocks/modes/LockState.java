/*
 * Two lock states, each pairing a mipmap icon with a string resource; the adapters show the icon
 * after LockStateRegistry maps a raw code to a state.
 */
package com.lorriza.blelocks.modes;

import com.lorriza.blelocks.R;

public enum LockState {

    LOCKED(R.mipmap.lock_closed, R.string.lock_detail_mode_closed),
    UNLOCKED(R.mipmap.lock_open, R.string.lock_detail_mode_open);

    private final int imageResId;
    private final int textResId;

    LockState(int imageResId, int textResId) {
        this.imageResId = imageResId;
        this.textResId = textResId;
    }

    public int getImageResId()
    {
        return this.imageResId;
    }
}

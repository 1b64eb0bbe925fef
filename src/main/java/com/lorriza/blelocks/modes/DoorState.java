/*
 * Two door states, each carrying the mipmap drawable shown as the door icon in device rows.
 */
package com.lorriza.blelocks.modes;

import com.lorriza.blelocks.R;

public enum DoorState {

    OPEN(R.mipmap.door_open),
    CLOSED(R.mipmap.door_closed);

    private final int imageResId;

    DoorState(int imageResId)
    {
        this.imageResId = imageResId;
    }

    public int getImageResId()
    {
        return this.imageResId;
    }
}

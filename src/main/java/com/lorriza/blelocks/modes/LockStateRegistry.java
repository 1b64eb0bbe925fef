/*
 * Single shared map from raw lock codes to LockState, filled once when the class loads.
 */
package com.lorriza.blelocks.modes;

import java.util.LinkedHashMap;
import java.util.Map;

public class LockStateRegistry {

    private static final LockStateRegistry instance = new LockStateRegistry();

    private final Map<Integer, LockState> stateMap;

    private LockStateRegistry()
    {
        stateMap = new LinkedHashMap<>();
        stateMap.put(0x02, LockState.LOCKED);
        stateMap.put(0x0a, LockState.UNLOCKED);
    }

    public static LockStateRegistry getInstance()
    {
        return instance;
    }

    public LockState getState(int stateValue)
    {
        LockState state = stateMap.get(stateValue);
        // Any other code, such as 0x00, falls back to LOCKED, so callers never receive null.
        if (state == null) state = LockState.LOCKED;
        return state;
    }
}

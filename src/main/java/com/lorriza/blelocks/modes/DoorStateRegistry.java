package com.lorriza.blelocks.modes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared lookup from raw door status codes to DoorState, filled once when the class loads.
 */
public class DoorStateRegistry {

    private static final DoorStateRegistry instance = new DoorStateRegistry();

    private final Map<Integer, DoorState> stateMap;

    private DoorStateRegistry()
    {
        stateMap = new LinkedHashMap<>();
        stateMap.put(0x02, DoorState.OPEN);
        stateMap.put(0x00, DoorState.CLOSED);
    }

    public static DoorStateRegistry getInstance()
    {
        return instance;
    }

    /**
     * Codes other than 0x02 and 0x00 give null, and callers then clear the door icon.
     */
    public DoorState getState(int stateValue)
    {
        return stateMap.get(stateValue);
    }
}

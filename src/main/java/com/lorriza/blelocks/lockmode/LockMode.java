package com.lorriza.blelocks.lockmode;

import java.util.Map;
import java.util.TreeMap;

/**
 * Representa el modo de funcionamiento de la cerradura,
 * para controlar si debe operar en modo normal o Bolt Mode
 */
public enum LockMode {

    /**
     * Constants are created before lookupByCode, so createLookup can already read BOLT_MODE when
     * that static field initializes.
     */
    NORMAL_MODE(0x00), BOLT_MODE(0xff);

    /**
     * The map used to lookup the enums
     */
    private static final Map lookupByCode = createLookup();

    /**
     * The code value of the enum
     */
    private final int code;

    /**
     * LockMode constructor
     *
     * @param code - The value associated to the enum
     */
    LockMode(int code) {
        this.code = code;
    }

    /**
     * Builds the lookup map
     *
     * @return Map The modes by code
     */
    private static Map createLookup() {
        Map lookup = new TreeMap();
        // Only BOLT_MODE is registered. Every other code, 0x00 included, misses the map, and
        // fromCode maps it to NORMAL_MODE.
        lookup.put(BOLT_MODE.getCode(), BOLT_MODE);
        return lookup;
    }

    /**
     * Returns the enum based on the code, NORMAL_MODE if the code is unknown
     *
     * @param keyName The code value
     * @return LockMode The matching enum
     */
    public static LockMode fromCode(int keyName) {
        // keyName is boxed to Integer, the same key type createLookup stored.
        LockMode lockMode = (LockMode) lookupByCode.get(keyName);
        return (lockMode == null) ? NORMAL_MODE : lockMode;
    }

    /**
     * The code associated to the enum
     *
     * @return int The corresponding code value
     */
    public int getCode() {
        return code;
    }

}

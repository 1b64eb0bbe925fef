/*
 * Static helper that pulls text out of a packet: it skips a fixed header, stops at a terminator
 * byte and drops zero padding.
 */
package com.lorriza.blelocks.util.text;

import java.io.ByteArrayOutputStream;

/**
 * Reads the text part of a lock history packet.
 */
public final class TextDecoder {

    /**
     * The private constructor means no instances can be made.
     */
    private TextDecoder() {
    }

    /**
     * The bytes after the two header bytes, up to the first 0x0F terminator, with zero bytes left
     * out. For example, {3, 0, 'A', 0, 'B', 0x0F, 'C'} gives "AB".
     */
    public static String decode(byte[] packet) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Without a terminator the loop runs to the end of the packet. A packet of two bytes or
        // fewer gives an empty string.
        for (int i = 2; i < packet.length && packet[i] != 0x0F; i++) {
            if (packet[i] != 0) {
                text.write(packet[i]);
            }
        }
        // The bytes are read in the platform's default charset.
        return new String(text.toByteArray());
    }
}

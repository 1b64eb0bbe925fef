/*
 * Static helper that turns a byte count into a short size label for display.
 */
package com.lorriza.blelocks.utils;

import java.util.Locale;

public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * Bytes as "N B", "N.N KB" or "N.N MB", in steps of 1024: 1536 gives "1.5 KB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale. Rounding
            // to one place means 1048575 bytes shows as "1024.0 KB", not as MB.
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}

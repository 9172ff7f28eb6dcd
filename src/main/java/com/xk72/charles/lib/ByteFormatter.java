/*
 * Prints counts under 1024 as bytes, and otherwise divides by 1024 per step, up to TB.
 */
package com.xk72.charles.lib;

import java.text.DecimalFormat;

/**
 * Formats byte counts for display: "512 bytes", "1.5 KB", "2.25 MB".
 */
public class ByteFormatter {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    private final DecimalFormat format = new DecimalFormat("#,##0.##");

    public String formatBytes(long bytes) {
        if (bytes < 1024)
            return bytes + (bytes == 1 ? " byte" : " bytes");
        double value = bytes;
        int unit = -1;
        // E.g. 1536 stops after one step at 1.5, giving "1.5 KB"; values beyond the TB range keep
        // growing in TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return format.format(value) + " " + UNITS[unit];
    }

}

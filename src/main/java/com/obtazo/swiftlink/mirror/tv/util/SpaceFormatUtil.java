/*
 * Turns byte counts into readable sizes with 1024-based units. toString and toStringFloat format a
 * count at the largest unit it reaches, and getSpaceUnit names that unit using the same
 * thresholds. convertSpace scales a count into a unit the caller picks, and getSpace finds the
 * unit by repeated division.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import java.text.DecimalFormat;

public class SpaceFormatUtil {

    public static final String KB = "KB";

    public static final String B = "B";

    public static final String MB = "MB";

    public static final String GB = "GB";

    public static final String TB = "TB";

    /**
     * These are mutable statics; the larger thresholds are derived from OneKB once, when the class
     * loads.
     */
    public static long OneKB = 1024;

    public static long OneMB = OneKB * 1024;

    public static long OneGB = OneMB * 1024;

    public static long OneTB = OneGB * 1024;

    /**
     * Integer division truncates, so 1536 gives "1 KB" and 1048575 gives "1023 KB"; negative sizes
     * take the byte branch.
     */
    public static String toString(long size) {
        if (size < OneKB) {
            return String.format("%d B", size);
        } else if (size < OneMB) {
            return String.format("%d KB", size / OneKB);
        } else if (size < OneGB) {
            return String.format("%d MB", size / OneMB);
        } else if (size < OneTB) {
            return String.format("%d GB", size / OneGB);
        } else {
            return String.format("%d TB", size / OneTB);
        }
    }

    /**
     * Bytes and KB stay whole while MB and above get one decimal, e.g. 1572864 gives "1.5 MB"; the
     * separator follows the default locale.
     */
    public static String toStringFloat(long size) {
        if (size < OneKB) {
            return String.format("%d B", size);
        } else if (size < OneMB) {
            return String.format("%d KB", size / OneKB);
        } else if (size < OneGB) {
            return String.format("%.1f MB", (size * 1.0f / OneMB));
        } else if (size < OneTB) {
            return String.format("%.1f GB", (size * 1.0f / OneGB));
        } else {
            return String.format("%.1f TB", (size * 1.0f / OneTB));
        }
    }

    /**
     * Any other unit string, including null, is treated as TB.
     */
    public static float convertSpace(long size, String unit) {
        if (B.equals(unit)) {
            return (float) size;
        } else if (KB.equals(unit)) {
            return size * 1.0f / OneKB;
        } else if (MB.equals(unit)) {
            return size * 1.0f / OneMB;
        } else if (GB.equals(unit)) {
            return size * 1.0f / OneGB;
        } else {
            return size * 1.0f / OneTB;
        }
    }

    public static String getSpaceUnit(long size) {
        if (size < OneKB) {
            return B;
        } else if (size < OneMB) {
            return KB;
        } else if (size < OneGB) {
            return MB;
        } else if (size < OneTB) {
            return GB;
        } else {
            return TB;
        }
    }

    public static String getSpace(long space) {
        String result = "";
        long tmpSpace = space;
        int index = 0;
        // index counts divisions by 1024 before reaching zero: 1536 → 1 → 0 gives index 1, so
        // 1536/1024 prints "1.5 KB".
        while ((tmpSpace = tmpSpace / 1024) > 0) {
            index++;
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        double v = Math.pow(1024, index);
        result =
                decimalFormat.format(space * 1f / v) + " " + Unit.values()[index];
        return result;
    }

    enum Unit {
        B, KB, MB, GB, TB
    }

}

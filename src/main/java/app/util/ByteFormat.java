/*
 * Turns a byte count into a short label in 1024-based units, from B up to TB. formatSize truncates
 * to whole units, while formatSizeDecimal keeps one decimal place from MB upward.
 */
package app.util;

public class ByteFormat {
    public static long KB = 1024;
    public static long MB = KB * 1024;
    public static long GB = MB * 1024;
    public static long TB = GB * 1024;

    // 1024 进制
    public static String formatSize(long byteSize) {
        // Negative counts also land in this branch and print as plain bytes.
        if (byteSize < KB) {  // 小于1KB
            return String.format("%d B", byteSize);
        } else if (byteSize < MB) {  // 小于1MB
            // Integer division truncates, so 1536 bytes prints as 1 KB.
            return String.format("%d KB", byteSize / KB);
        } else if (byteSize < GB) {  // 小于1GB
            return String.format("%d MB", byteSize / MB);
        } else if (byteSize < TB) {  // 小于1TB
            return String.format("%d GB", byteSize / GB);
        }

        return String.format("%d TB", byteSize / TB);
    }

    // 1024 进制
    public static String formatSizeDecimal(long byteSize) {
        if (byteSize < KB) {  // 小于1KB
            return String.format("%d B", byteSize);
        } else if (byteSize < MB) {  // 小于1MB
            return String.format("%d KB", byteSize / KB);
        } else if (byteSize < GB) {  // 小于1GB
            // Float division keeps a fraction, so 1,572,864 bytes prints as 1.5 MB.
            return String.format("%.1f MB", byteSize * 1.0f / MB);
        } else if (byteSize < TB) {  // 小于1TB
            return String.format("%.1f GB", byteSize * 1.0f / GB);
        }

        return String.format("%.1f TB", byteSize * 1.0f / TB);
    }

}

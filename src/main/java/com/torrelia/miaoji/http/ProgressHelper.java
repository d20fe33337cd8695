package com.torrelia.miaoji.http;

/**
 * Transfer progress as a percentage.
 */
public final class ProgressHelper {

    private ProgressHelper() {}

    public static int showProgress(long totalByte, long currentByte) {
        // the total can be unknown (0 or -1)
        if (totalByte <= 0) return 0;
        return (int) (currentByte * 100 / totalByte);
    }
}

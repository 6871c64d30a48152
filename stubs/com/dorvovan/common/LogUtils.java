package com.dorvovan.common;

/**
 * Stand-in for the maker's utility library: debug lines to standard output while enabled.
 */
public class LogUtils {
    private static volatile boolean debugEnable = true;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void debug(String message) {
        if (debugEnable) {
            System.out.println(message);
        }
    }
}

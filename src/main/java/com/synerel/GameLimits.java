/*
 * Static, mutable defaults shared process-wide: width, height and start time.
 */
package com.synerel;

public class GameLimits {
    public static int defaultWidth = 100;
    public static int defaultHeight = 100;
    public static long startTime = 0L;
}

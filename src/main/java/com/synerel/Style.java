/*
 * Holds app-wide drawing colors and size values as mutable statics that any code can read or
 * reassign.
 */
package com.synerel;

import android.graphics.Color;

public class Style {
    public static int backgroundColor = Color.BLACK;
    public static int gridColor = Color.DKGRAY;
    public static int textColor = Color.BLACK;

    public static int thumbnailSize = 120;
    public static int thumbnailMargin = 0;
    public static int gridPadding = 3;
    public static int stepSize = 1;

    public static int regionBorderWidth = 3;
}

/*
 * Holds process-wide drawing settings as mutable static fields: colors taken from the platform's
 * Color constants, pixel widths and padding, and a hint flag. None of them is final, so any code
 * may reassign them at runtime.
 */
package com.synerel;

import android.graphics.Color;

public class ColorConstants {
    public static int textColor = Color.BLACK;
    public static int fadeColor = Color.BLACK;
    public static int backgroundColor = Color.LTGRAY;
    public static int borderColor = Color.BLACK;
    public static int gridLineColor = Color.DKGRAY;
    public static int highlightColor = Color.BLACK;
    public static int regionBorderColor = Color.BLACK;
    public static int numberColor = Color.BLACK;
    public static int lineWidth = 5;
    public static int boardPadding = 5;
    public static int borderWidth = 1;
    public static int thickLineWidth = 5;
    public static int emptyColor = Color.WHITE;
    public static boolean showHints = false;
}

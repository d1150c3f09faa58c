/*
 * Fills one shared 510×40 bitmap with a horizontal ramp from black toward colorA and returns it.
 * Every call overwrites and returns that same bitmap, so earlier results change too.
 */
package com.synerel;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GradientFactory {
    static Bitmap gradientBitmap;
    static {
        gradientBitmap = Bitmap.createBitmap(510, 40, Bitmap.Config.ARGB_8888);
    }
    public static Bitmap createGradient(int colorA, int colorB) {
        double red = (double)Color.red(colorA) / 255.0;
        double green = (double)Color.green(colorA) / 255.0;
        double blue = (double)Color.blue(colorA) / 255.0;
        for (int i = 0; i < 510; i++) {
            // Integer division gives columns 2k and 2k+1 the same brightness k. Column 509 with
            // pure red therefore gets red 254.
            double val = i / 2;
            int color = Color.argb(255, (int)(val * red), (int)(val * green), (int)(val * blue));
            for (int j = 0; j < 40; j++) {
                gradientBitmap.setPixel(i, j, color);
            }
        }
        return gradientBitmap;
    }
}

package com.synerel;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * One screen that ScreenManager forwards drawing, touch and tick calls to.
 */
public interface Screen {
    void onTouch(MotionEvent event);

    void draw(Canvas canvas);

    void tick();
}

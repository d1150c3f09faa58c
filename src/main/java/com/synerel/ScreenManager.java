/*
 * Keeps a list of screens and forwards draw, touch and tick calls to the one at the static
 * currentIndex. The constructor adds a single PuzzleView and resets currentIndex to 0.
 * getGameScreen casts the screen at gameIndex, which starts at 0, to PuzzleView.
 */
package com.synerel;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

public class ScreenManager {
    public static int currentIndex;
    public static int gameIndex;
    private ArrayList<Screen> screens;

    public ScreenManager() {
        screens = new ArrayList<>();
        currentIndex = 0;
        screens.add(new PuzzleView());
    }

    public void draw(Canvas canvas) {
        screens.get(currentIndex).draw(canvas);
    }

    public PuzzleView getGameScreen() {
        return (PuzzleView) screens.get(gameIndex);
    }

    public void onTouch(MotionEvent event) {
        screens.get(currentIndex).onTouch(event);
    }

    /**
     * update() ticks the current screen on every call.
     */
    public void update() {
        screens.get(currentIndex).tick();
    }
}

package com.synerel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the board is drawn on. A GameThread runs while the surface exists, calling update
 * and draw once per frame; touches go to the ScreenManager.
 */
public class GamePanel extends SurfaceView implements SurfaceHolder.Callback {
    private ScreenManager screenManager;
    private GameThread thread;

    public GamePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        screenManager = new ScreenManager();
        setFocusable(true);
    }

    /**
     * The listener is passed on to the game screen, which hands it to its board.
     */
    public void setStarBattleActivityInterface(GameListener listener) {
        screenManager.getGameScreen().setListener(listener);
    }

    public ScreenManager getScreenManager() {
        return screenManager;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each surface gets a new thread, since a Java Thread can be started only once.
        thread = new GameThread(holder, this);
        thread.setRunning(true);
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Waits for the thread's last frame, so nothing draws on the surface once it is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        thread.setRunning(false);
        try {
            // Blocks the UI thread until the loop has seen running set to false.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        screenManager.onTouch(event);
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }

    public void update() {
        screenManager.update();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        screenManager.draw(canvas);
    }
}

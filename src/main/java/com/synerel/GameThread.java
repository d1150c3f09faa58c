/*
 * Runs a render loop on its own thread at roughly 30 frames a second. Each pass asks the GamePanel
 * to update, locks the surface canvas, draws, posts the canvas, then sleeps for the rest of the
 * frame. The loop repeats while the volatile running flag is set, so another thread stops it with
 * setRunning(false) and it exits after the current pass. The canvas is kept in a static field
 * shared by all instances.
 */
package com.synerel;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class GameThread extends Thread
{
    private final Object lock = new Object();
    public static Canvas c;
    private SurfaceHolder holder;
    private volatile boolean running;
    private GamePanel gamePanel;

    public GameThread(SurfaceHolder surfaceHolder, GamePanel gamePanel)
    {
        holder = surfaceHolder;
        this.gamePanel = gamePanel;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public void run()
    {
        // Frame rate determination
        long last_time = System.nanoTime();
        long current_time;
        int frames = 0;
        long fps;
        // Target milliseconds per frame: 33 ms gives about 30 frames per second.
        long desired_al_time = 33;
        while (running)
        {
            current_time = System.nanoTime();
            c = null;
            try
            {
                gamePanel.update();

                // lockCanvas can return null when the surface is not ready, in which case drawing
                // and posting are skipped for that pass.
                c = holder.lockCanvas();
                synchronized (lock)
                {
                    if (c != null)
                    {
                        gamePanel.draw(c);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Posting in finally hands a locked canvas back to the surface even if update or
                // draw throws.
                try
                {
                    if (c != null)
                    {
                        holder.unlockCanvasAndPost(c);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Frame rate determination
            long al_time = (System.nanoTime() - current_time) / 1000000;
            if (desired_al_time - al_time > 0)
            {
                try
                {
                    sleep(desired_al_time - al_time);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (++frames == 30)
            {
                long deltaT = System.nanoTime() - last_time;
                if (deltaT != 0)
                {
                    // Frames per second over the last 30 frames; for example, 30 frames in 1.2e9
                    // ns gives 30e9 / 1.2e9 = 25.
                    fps = (frames * 1000000000L) / deltaT;
                }
                last_time = System.nanoTime();
                frames = 0;
            }
        }
    }
}

package com.synerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as a launcher does, with Robolectric as its host: MainActivity, then each screen
 * it starts in turn. Prints the screen that ends up shown and writes a PNG of it.
 * Run: mvn -B test -Dtest=AppStart [-Dlink=URL of a shared puzzle] [-Dpng=FILE]
 * The other tests start their screens through follow().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the intent's screen, then each screen that one starts, and returns the last. */
    static Activity follow(Intent intent) {
        // Robolectric has no media decoder; like a device's, this one reports what a sound holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity shown = null;
        // Ends when a screen starts no other; each started screen is followed in turn.
        while (intent != null) {
            try {
                // The intent needs an explicit component; a class that does not exist fails the
                // test with an AssertionError.
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup runs create, start and resume, so a screen that starts another while
                // starting up is caught.
                shown = Robolectric.buildActivity(screen, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Each call takes the next started intent off the queue, or null when there is none.
            intent = shadowOf(shown).getNextStartedActivity();
        }
        return shown;
    }

    /** The launcher's start, or a shared link opened with the app when link is not null. */
    static Activity launch(String link) {
        // A new process starts with GameState naming the main menu.
        GameState.getInstance().setScreenName(MainMenuActivity.class.getSimpleName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (link == null) {
            intent.setAction(Intent.ACTION_MAIN);
        } else {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        return follow(intent);
    }

    /** Draws the screen into a PNG file, with the board of its game panel under its controls. */
    static void snapshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must be laid out first; createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        GamePanel panel = activity.findViewById(R.id.gamepanelview);
        if (panel == null) {
            root.draw(canvas);
        } else {
            // The window's own background would hide the surface, which a device shows through it.
            root.getBackground().draw(canvas);
            View content = activity.findViewById(android.R.id.content);
            int[] at = new int[2];
            panel.getLocationInWindow(at);
            canvas.translate(at[0], at[1]);
            // The surface's contents are not part of the view drawing, so the board is drawn
            // through its ScreenManager.
            panel.getScreenManager().draw(canvas);
            content.getLocationInWindow(at);
            // Resets the translation to the panel; the content's position is relative to the
            // window as well.
            canvas.setMatrix(null);
            canvas.translate(at[0], at[1]);
            content.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws IOException {
        Activity shown = launch(System.getProperty("link"));
        // Without -Dpng the picture goes to target/screen.png.
        File png = new File(System.getProperty("png", "target/screen.png"));
        snapshot(shown, png);
        System.out.println("Screen shown: " + shown.getClass().getSimpleName() + ", picture: " + png);
        // With a link any screen passes; without one the main menu must be shown.
        assertTrue(System.getProperty("link") != null || shown instanceof MainMenuActivity);
    }
}

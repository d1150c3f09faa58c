/*
 * Renders and edits a grid puzzle of stars and NOT marks on Android bitmaps, and turns touches
 * into cell changes. The constructor paints a static board bitmap with buildBoard. tick runs once
 * per frame: it advances the solve timer, fades marks, steps hint cycles, rebuilds the board when
 * dirty is set, and redraws the transparent symbol layer. draw then stacks these layers, centered,
 * on the target canvas. The mode field picks the input path and history: 100 and 202 edit cell
 * states and keep encoded boards in undoStates, while 201 paints region numbers into values and
 * keeps per-cell strings in moveHistory. Marks and hint cycles are shared between input and
 * drawing through synchronized lists guarded by marksLock and hintsLock.
 */
package com.synerel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.synerel.board.Board;
import com.synerel.board.BoardCell;
import com.synerel.board.BoardRules;
import com.synerel.board.Cell;
import com.synerel.board.CellState;
import com.synerel.board.Island;
import com.synerel.codec.SbnCodec;
import com.synerel.error.BoardException;
import com.synerel.options.Bounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BoardView {

    /**
     * Black at alpha 170 of 255. fillCanvas paints it over the whole hint overlay to dim the
     * board, and drawCellMark then erases holes in it to spotlight cells.
     */
    public static final int OVERLAY_COLOR = Color.argb(170, 0, 0, 0);

    public void onPuzzleChanged(String sbn) {
    }

    /**
     * Static, so the palette built by loadPalette is shared by every instance; loadPalette returns
     * it unchanged while useSavedColors is set.
     */
    static int[] cachedColors;

    /**
     * Layers drawn by draw, bottom to top: boardBitmap (grid, region colors and borders, rebuilt
     * by buildBoard), frontBitmap (stars, NOTs and marks, redrawn every tick), highlightBitmap
     * (hint spotlight) and backBitmap (flash image, shown only while flashActive). overlayBitmap
     * is the hint canvas that drawCanvas draws into.
     */
    Bitmap boardBitmap;
    Bitmap overlayBitmap;
    Bitmap frontBitmap;
    Bitmap backBitmap;
    Canvas drawCanvas;
    Paint bitmapPaint;
    Bitmap highlightBitmap;

    /**
     * Selects input handling, history and coloring. Modes 100 and 202 go through handleBoardTouch
     * and undoStates, mode 201 through handleTapMode and moveHistory, and isOverlayMode treats 201
     * and 202 alike.
     */
    private int mode = 100;
    private int markValue; // value written into cells when tapping
    /**
     * Palette index copied into cellMarkers for each cell a touch sets, so the NOT dots drawn by
     * drawStarsAndNots use palette[pendingValue].
     */
    int pendingValue;

    int[][] cellMarkers; // palette index of each cell's NOT marker

    volatile Board board;
    /**
     * Region number of each cell, indexed [row][column] and 1-based as drawNumbers and
     * handleTapMode read it. Modes other than 100 color and outline regions from this grid rather
     * than from the board.
     */
    int[][] values;
    /**
     * State grid that applyValues passes with values to BoardRules.buildBoard; the constructor
     * replaces it with a zero-filled [height][width] array.
     */
    int[][] savedValues;

    Path starPathFilled;
    Path starPathRotated;
    Path starPathSmall;
    Path heartPathFilled;
    Path heartPathRotated;
    Path heartPathSmall;
    Path starIcon;
    Path heartIcon;

    /**
     * Derived from cellSize by buildBoard. The outer circle is drawn in the text color and the
     * inner one, two pixels smaller, in the marker color, which leaves a ring.
     */
    int notOuterRadius;
    int notInnerRadius;

    /**
     * flashActive turns on the flash layer in tick and draw. flashDone records that the final
     * full-alpha frame has been drawn, so later ticks skip redrawing it.
     */
    volatile boolean flashActive = false;
    volatile boolean flashDone = false;

    long flashStart = 0;
    long flashDuration = 750;

    /**
     * pressing and timerRunning are set together by startTimer and cleared by stopTimer. While
     * pressing is true in mode 100, a touch-down calls listener.onReset instead of editing.
     */
    volatile boolean pressing = false;
    long timeoutMillis = 10000;
    volatile boolean timerRunning = false;
    volatile long timerStart = 0;

    /**
     * 10000 / 100 gives 100 ms between random tint colors while the timer runs.
     */
    long tickInterval = timeoutMillis / 100;
    long lastColorChange = 0;

    /**
     * Zero means no tint. Colors set by tick have alpha 100, below 128, so the packed int is
     * positive, and the drawing code tests tint > 0 to decide whether to use it.
     */
    int tint = 0x00000000;

    /**
     * Integer division: 10000 / 360 = 27, then 27 / 4 = 6, so waveAngle grows by waveStep about
     * every 6 ms while the timer runs.
     */
    long waveInterval = timeoutMillis / 360 / 4;
    long lastWave = 0;
    int waveAngle = 0;
    int waveStep = 2; // degrees per step

    /**
     * Encoded boards for modes 100 and 202. The last entry is the current state, and undo always
     * keeps at least one.
     */
    List<String> undoStates = new ArrayList<>();
    List<String> redoStates = new ArrayList<>();

    /**
     * Per-cell strings from serializeBoard for mode 201, with the same last-is-current rule.
     */
    List<String> moveHistory = new ArrayList<>();
    List<String> redoHistory = new ArrayList<>();

    Bitmap flashBitmap;

    /**
     * The synchronized lists lock each single call but not iteration, so the loops over marks and
     * hints in this class hold marksLock or hintsLock around the iterator.
     */
    final Object marksLock = new Object(); //lock for marks list
    List<Mark> marks = Collections.synchronizedList(new ArrayList<>());
    final Object hintsLock = new Object();
    List<HintCycle> hints = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set by setters and edits, possibly from another thread. tick rebuilds the board bitmap once
     * and then clears it.
     */
    volatile boolean dirty = false;
    /**
     * Set for tutorial sessions in the constructor; it makes loadPalette reuse the static
     * cachedColors.
     */
    boolean useSavedColors = false;
    boolean showNumbers = false;
    boolean thickIslandBorders = true;
    boolean showIslands = true;
    boolean showMarks = true;
    boolean starsAreHearts = false;
    boolean discoMadness = false;
    boolean blackAndWhite = false;
    boolean blackAndWhiteInverted = false;
    boolean blackAndWhiteMono = false;
    boolean locked = false;
    /**
     * Region fill colors indexed by 0-based region. loadPalette makes 20 entries, and
     * colorForRegion falls back to extraValues beyond them.
     */
    int[] islandColors;
    /**
     * Time of the last disco-mode rebuild, reset by tick.
     */
    long startMillis = System.currentTimeMillis();
    int[] palette;
    Paint backgroundPaint = null;
    Context context;

    boolean swipeControls = false;
    boolean enabled = true;

    /**
     * One lock flag per 0-based region. renderIslandTile sets them, handleTapMode refuses to paint
     * locked regions, and drawNumbers draws the L letter for them.
     */
    boolean[] lockedIslands;

    /**
     * Pixel side of one cell, set by buildBoard. Every cell-to-pixel and pixel-to-cell conversion
     * uses cellSize + ColorConstants.borderWidth as the cell pitch.
     */
    int cellSize = 0;

    /**
     * Ratios used by buildBoard: star side to cellSize, NOT outer radius to cellSize, and inner
     * star to star side.
     */
    public float starSizeRatio = 0.66f;
    public float lineWidthRatio = 0.1f;
    public float innerSizeRatio = 0.8f;

    final GestureDetector gestureDetector;
    GameListener listener;

    /**
     * Scaled flash images by key, so showFlash scales each source image only once.
     */
    HashMap<String, Bitmap> scaledBitmaps = new HashMap<>();
    /**
     * Set by each touch, undo and redo. resetToStart and resetBoard run only while it is true and
     * then clear it, so a second reset with no input in between does nothing.
     */
    boolean needsRedraw = true;
    SettingsStore preferences;

    /**
     * Random colors for regions outside islandColors, kept so such a region keeps one color across
     * rebuilds.
     */
    HashMap<Integer, Integer> extraValues = new HashMap<>();

    /**
     * Returns the live array, so callers see and affect later edits.
     */
    public int[][] getValues() {
        return values;
    }

    public void setInputEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Ignores all input while disabled. Setting needsRedraw re-arms resetToStart and resetBoard.
     * Modes other than 100, 201 and 202 drop the event.
     */
    public void dispatchTouch(MotionEvent event) {
        if (!enabled)
            return;
        needsRedraw = true;
        switch (mode) {

            case 201:
                handleTapMode(event);
                return;
            case 202:
            case 100:
                handleBoardTouch(event);
                return;
            default:
                return;
        }
    }

    /**
     * Every layer is placed at the offset that centers boardBitmap in the defaultWidth by
     * defaultHeight area; for example, a 600-pixel board in a 1080-pixel width starts at 540 - 300
     * = 240. The touch handlers use the same offset to map touches back to cells.
     */
    public void draw(Canvas sourceCanvas) {
        sourceCanvas.drawColor(ColorConstants.backgroundColor);
        sourceCanvas.drawBitmap(boardBitmap,
                (GameLimits.defaultWidth / 2) - (boardBitmap.getWidth() / 2),
                (GameLimits.defaultHeight / 2) - (boardBitmap.getHeight() / 2),
                backgroundPaint);
        sourceCanvas.drawBitmap(frontBitmap,
                (GameLimits.defaultWidth / 2) - (boardBitmap.getWidth() / 2),
                (GameLimits.defaultHeight / 2) - (boardBitmap.getHeight() / 2),
                backgroundPaint);
        if (highlightBitmap != null) {
            sourceCanvas.drawBitmap(highlightBitmap,
                    (GameLimits.defaultWidth / 2) - (boardBitmap.getWidth() / 2),
                    (GameLimits.defaultHeight / 2) - (boardBitmap.getHeight() / 2),
                    backgroundPaint);
        }
        if (flashActive && backBitmap != null) {

            sourceCanvas.drawBitmap(backBitmap,
                    (GameLimits.defaultWidth / 2) - (boardBitmap.getWidth() / 2),
                    (GameLimits.defaultHeight / 2) - (boardBitmap.getHeight() / 2),
                    backgroundPaint);

        }
    }

    /**
     * Advances all time-based state once per frame, in this order: the solve timer with its tint
     * and wave, mark fading, hint cycles, a board rebuild if needed, the symbol-layer redraw, and
     * the flash.
     */
    public void tick() {
        long now = System.currentTimeMillis();

        if (timerRunning) {
            // Once timeoutMillis has passed since startTimer, the timer, tint and wave are zeroed
            // and the listener is told to reset. Until then, tint and wave keep changing.
            if (now - timerStart >= timeoutMillis && timerRunning) {
                timerRunning = false;
                timerStart = 0;
                tint = 0x00000000;
                lastColorChange = 0;
                waveAngle = 0;
                lastWave = 0;
                listener.onReset();

            } else {
                if (now - lastColorChange > tickInterval) {
                    if (!blackAndWhite)
                        tint = Color.argb(100,
                                (int) (Math.random() * 256),
                                (int) (Math.random() * 256),
                                (int) (Math.random() * 256));
                    else {
                        // In gray mode the value runs from 128 to 255, so the tint stays light.
                        int gray = (int) (128 + Math.random() * 128);
                        tint = Color.argb(100, gray, gray, gray);
                    }
                    lastColorChange = now;
                }

                if (now - lastWave > waveInterval) {
                    waveAngle += waveStep;
                    lastWave = now;
                }
            }
        }

        synchronized (marksLock) {
            Iterator<BoardView.Mark> markIterator = marks.iterator();
            while (markIterator.hasNext()) {
                BoardView.Mark mark = markIterator.next();
                // Finished marks are removed through the iterator, which is the only removal that
                // is valid while iterating.
                if (!mark.isDone()) {
                    mark.fade(now);
                } else {
                    markIterator.remove();
                }
            }
        }
        synchronized (hintsLock) {
            Iterator<BoardView.HintCycle> it = hints.iterator();

            while (it.hasNext()) {
                BoardView.HintCycle cycle = it.next();
                // tick runs before the cancelled check, so a cycle cancelled since the last frame
                // can still apply one more hint before it is removed.
                cycle.tick();

                if (cycle.cancelled) {
                    it.remove();
                }
            }
        }


        // In disco madness mode the board is rebuilt every 500 ms, so drawNumbers picks new random
        // region colors.
        boolean timeChanged = discoMadness &&
                (System.currentTimeMillis() - startMillis > 500);

        if (timeChanged) {
            startMillis = System.currentTimeMillis();
        }


        // A rebuild replaces boardBitmap and recomputes cellSize and the star paths, which
        // drawFrame uses right after.
        if (dirty || timeChanged) {
            buildBoard();
            dirty = false;
        }

        Canvas overlayCanvas = new Canvas(frontBitmap);

        // Built every frame (required for animations)
        drawFrame(overlayCanvas);

        if (flashActive && backBitmap != null) {

            long elapsed = System.currentTimeMillis() - flashStart;
            int flashAlpha;

            // Past flashDuration, one last frame is drawn at full alpha and flashDone is set.
            // Later ticks return here without redrawing backBitmap, which stays on screen while
            // flashActive holds.
            if (elapsed >= flashDuration) {
                if (flashDone) {
                    return;
                }
                flashDone = true;
                flashAlpha = 255;
            } else {
                // Elapsed time becomes a 0 to 100 percentage (375 of 750 ms gives 50). toVolume
                // maps it to a factor, and scaling by 255 gives the alpha.
                flashAlpha = (int) (PlayStarBattleActivity.toVolume((int) ((float) elapsed / flashDuration * 100f)) * 255f);

            }
            drawFlash(0, flashAlpha);
        }

    }

    /**
     * Starts the timed phase. pressing makes the next touch-down in mode 100 call onReset instead
     * of editing.
     */
    public void startTimer() {
        timerRunning = true;
        timerStart = System.currentTimeMillis();
        this.pressing = true;
    }

    public void stopTimer() {
        timerRunning = false;
        timerStart = 0;
        this.pressing = false;
    }

    /**
     * Draws a 100 by 100 legend tile for 0-based region i: a border (white when invert), the
     * region color over a white inner square, and an optional 1-based number and lock letter. It
     * also stores lock into lockedIslands and schedules a rebuild, so it is also how regions
     * become locked.
     */
    public Bitmap renderIslandTile(int i, boolean showNumber, boolean invert, boolean lock) {

        boolean star = false;

        // Index 14 gets the star or heart icon instead of a number or lock, and its lock flag is
        // forced off.
        if (i == 14) {
            showNumber = false;
            lock = false;
            star = true;
        }

        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();


        // Border
        paint.setColor(invert ? Color.WHITE : Color.BLACK);
        // The 5-pixel ring between this rectangle and the inner one keeps the border color.
        canvas.drawRect(new Rect(5, 5, 95, 95), paint);

        // Inner
        paint.setColor(Color.WHITE);
        canvas.drawRect(new Rect(10, 10, 90, 90), paint);

        // Color
        paint.setColor(colorForRegion(i));
        canvas.drawRect(new Rect(10, 10, 90, 90), paint);

        // Number
        if (showNumber) {
            paint.setColor(ColorConstants.numberColor);
            paint.setAntiAlias(true);
            paint.setTextSize(30f);
            paint.setTypeface(Typeface.create("cursive",Typeface.BOLD));
            // The label is 1-based, so i = 0 shows 1.
            canvas.drawText("" + (i + 1),18,42, paint);

        }

        // Lock
        if (lock) {
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            paint.setTextSize(30f);
            paint.setTypeface(Typeface.create("cursive",Typeface.BOLD));
            canvas.drawText("L",64,80, paint);

        }

        if(star) {
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            paint.setTextSize(70f);
            paint.setTypeface(Typeface.create("cursive",Typeface.BOLD));

            Path iconMark;
            if (starsAreHearts)
                iconMark = new Path(heartIcon);
            else {
                iconMark = new Path(starIcon);
                Matrix matrix = new Matrix();
                RectF bounds = new RectF();
                iconMark.computeBounds(bounds, true);

                float cx = bounds.centerX();
                float cy = bounds.centerY();

                // rotate around center
                matrix.postRotate(199, cx, cy);
                iconMark.transform(matrix);
            }

            RectF bounds = new RectF();
            iconMark.computeBounds(bounds, true);

            final float offsetMark = 50;
            float dx = offsetMark - bounds.centerX();
            float dy = offsetMark - bounds.centerY();

            iconMark.offset(dx, dy);
            canvas.drawPath(iconMark, paint);

        }

        // lockedIslands has 16 slots, so i must be below 16. Setting dirty makes drawNumbers
        // show or hide the lock letter on the next tick.
        lockedIslands[i] = lock;
        dirty = true;
        return bmp;
    }

    public void setMarkValue(int value) {
        this.markValue = value;
    }

    /**
     * Sets one cell from outside the touch path; board access takes column first, then row. The
     * listener is told, the new state is pushed to history, and a mark is added. A placed STAR or
     * NOT gets kind 0 (green, 2500 ms). A cleared cell gets kind 2 (blue, 3000 ms), which keeps
     * the previous state so drawMarks can fade out the removed symbol.
     */
    public void setCell(int row, int column, CellState cellState) {
        CellState lastState = getBoard().getCell(column, row).getState();
        getBoard().getCell(column, row).setState(cellState);
        listener.onCellTap(column, row, cellState);

        pushState(serialize(true));

        if (cellState == CellState.STAR || cellState == CellState.NOT) {
            synchronized (marksLock) {
                marks.add(new BoardView.Mark(row, column, 0, cellState));
            }
        } else if (cellState == CellState.BLANK) {
            synchronized (marksLock) {
                marks.add(new BoardView.Mark(row, column, 2, lastState));
            }
        }
    }

    /**
     * Steps a hint through its targets every interval, wrapping to 0 after maxIndex; its sizes are
     * read from the board when the cycle is created. Kind 0 walks getWidth() indices with
     * applyHintColumn and kind 1 walks getHeight() indices with applyHintRow. Kind 2 walks the
     * regions, and kind 3 walks the stars in reading order through addStarMarkAt.
     */
    class HintCycle {
        int rows = getBoard().getWidth();
        int columns = getBoard().getHeight();
        int regions = getBoard().getRegions().size();
        int stars = getBoard().getStarTarget();

        int interval = 2000; // milliseconds

        long lastTick = 0;

        int hintKind = 0;
        /**
         * Starts at -1 so the first tick shows index 0; lastTick of 0 makes that first tick fire
         * at once.
         */
        int hintIndex = -1;
        int maxIndex = 0;

        boolean cancelled = false;

        HintCycle(int hintKind) {
            this.hintKind = hintKind;
            resetCycle();
        }

        /**
         * Called only from the constructor, so maxIndex reflects the board at that moment.
         */
        private void resetCycle() {
            switch (hintKind) {
                case 0:
                    maxIndex = rows - 1;
                    interval = 2000;
                    break;

                case 1:
                    maxIndex = columns - 1;
                    interval = 2000;
                    break;

                case 2:
                    maxIndex = regions - 1;
                    interval = 2000;
                    break;

                case 3:
                    maxIndex = stars - 1;
                    interval = 2000;
                    break;
            }
        }

        private void applyHint() {
            switch (hintKind) {
                case 0:
                    applyHintColumn(hintIndex);
                    break;

                case 1:
                    applyHintRow(hintIndex);
                    break;

                case 2:
                    applyHintRegion(hintIndex);
                    break;

                case 3:
                    addStarMarkAt(hintIndex);
                    break;
            }
            // The highlight layer is rebuilt from the freshly marked overlay, so draw shows the
            // new spotlight.
            highlightBitmap = Bitmap.createBitmap(overlayBitmap);
        }

        public void tick() {

            if (System.currentTimeMillis() - lastTick > interval) {

                lastTick = System.currentTimeMillis();

                hintIndex++;
                // For example, with maxIndex 7 the indices run 0 to 7 and then back to 0.
                if (hintIndex > maxIndex)
                    hintIndex = 0;

                applyHint();
            }
        }
    }

    /**
     * Spotlights the i-th star, counting from 0 in row-by-row order. The overlay is cleared and
     * dimmed and earlier marks are finished. markAroundStar then cuts out the 3 by 3 block and
     * adds a mark on the star.
     */
    public void addStarMarkAt(int i) {
        clearCanvas();
        fillCanvas();
        clearAllMarks();
        markAroundStar(i);
    }

    /**
     * Cancels every running cycle before adding the new one, so only one cycle stays live; tick
     * removes the cancelled ones.
     */
    private void startHint(int hintKind) {
        synchronized (hintsLock) {
            for (HintCycle c : hints) {
                c.cancelled = true;
            }
            HintCycle cycle = new HintCycle(hintKind);
            hints.add(cycle);
        }
    }

    public void startColumnHint() {
        startHint(0);
    }

    public void startRegionHint() {
        startHint(2);
    }

    public void startRowHint() {
        startHint(1);
    }

    public void startStarHint() {
        startHint(3);
    }

    /**
     * A timed highlight on one cell, faded by tick and drawn by drawMarks. Kind 0 marks a placed
     * symbol (green, 2500 ms) and kind 1 a touched cell (empty color, 1500 ms). Kind 2 marks a
     * removed symbol (blue, 3000 ms) and keeps its old state in cellType. Kind 3 is a long-press
     * highlight box and kind 4 a hint mark, both with an unbounded duration.
     */
    private static class Mark {
        private long duration = 2500; //milliseconds
        private long remaining = 2500; //will be used for fading out
        private long startTime;
        private boolean done = false;

        private int kind = 0;
        int row = 0;
        int column = 0;
        int color = Color.WHITE;
        int endColor = Color.WHITE;
        int fadeColor = Color.BLACK;
        private CellState cellType = CellState.BLANK;

        /**
         * Kinds 3 and 4 keep the green start color, since fade never recolors them. An unknown
         * kind returns early, leaving white colors, a black fadeColor and 2500 ms.
         */
        public Mark(int row, int column, int kind, CellState cellState) {
            this.startTime = System.currentTimeMillis();
            this.row = row;
            this.column = column;
            this.kind = kind;
            this.cellType = cellState;

            int startColor = Color.GREEN;
            switch (kind) {
                case 0:
                    duration = 2500;
                    break;
                case 1:
                    duration = 1500;
                    startColor = ColorConstants.emptyColor;
                    break;
                case 2:
                    duration = 3000;
                    startColor = Color.BLUE;
                    break;
                case 3:
                case 4:
                    duration = Long.MAX_VALUE;
                    break;
                default:
                    return;
            }
            this.color = startColor;
            this.endColor = startColor;
            this.fadeColor = ColorConstants.fadeColor;

        }

        public CellState getCellType() {
            return this.cellType;
        }

        public int getColumn() {
            return column;
        }

        int getColor() {
            return this.color;
        }

        public int getRow() {
            return row;
        }

        public int getKind() {
            return kind;
        }

        public boolean isDone() {
            return done;
        }

        void fade(long now) {
            // Blends the color towards the fade color over the mark's duration
            float fadeTimePercent = 0f;

            // Halfway through a 2500 ms mark, remaining is 1250 and the percentage is (int) (100 *
            // 0.5) = 50 before toVolume maps it. For kinds 3 and 4, remaining over the huge
            // duration rounds to 1 as a float, so the percentage stays 0.
            remaining = duration - (now - this.startTime);

            fadeTimePercent = (int) (100 * (1 - remaining / (float) duration));

            fadeTimePercent = PlayStarBattleActivity.toVolume((int) fadeTimePercent);

            int deltaA = (int) ((Color.alpha(endColor) - Color.alpha(fadeColor)) * fadeTimePercent);
            int deltaR = (int) ((Color.red(fadeColor) - Color.red(endColor)) * fadeTimePercent);
            int deltaG = (int) ((Color.green(fadeColor) - Color.green(endColor)) * fadeTimePercent);
            int deltaB = (int) ((Color.blue(fadeColor) - Color.blue(endColor)) * fadeTimePercent);

            int a = Color.alpha(endColor) + deltaA;
            int r = Color.red(endColor) + deltaR;
            int g = Color.green(endColor) + deltaG;
            int b = Color.blue(endColor) + deltaB;

            // Each channel is clamped to 0..255 before it is packed with Color.argb.
            if (a < 0)
                a = 0;
            if (r < 0)
                r = 0;
            if (g < 0)
                g = 0;
            if (b < 0)
                b = 0;
            if (a > 255)
                a = 255;
            if (r > 255)
                r = 255;
            if (g > 255)
                g = 255;
            if (b > 255)
                b = 255;

            // The mark ends once the mapped factor leaves the range 0..1, and tick then removes
            // it.
            boolean fadeComplete = fadeTimePercent < 0f || fadeTimePercent > 1.0;

            if (fadeComplete) {
                this.done = true;//make sure we mark this to be deleted
                if (this.kind == 0 || this.kind == 1) {
                    color = Color.BLACK;
                } else if (this.kind == 2) {
                    color = 0;
                }
            }
            // Kinds 0 and 1 stay opaque and change only their hue. Kind 2 also blends alpha, so a
            // removed symbol fades out.
            if (this.kind == 0 || this.kind == 1) {
                this.color = Color.argb(255, r, g, b);
            } else if (this.kind == 2) {
                this.color = Color.argb(a, r, g, b);
            }


        }
    }

    /**
     * Moves the newest history entry to the redo list and reloads the one before it. The first
     * entry is never undone, so one state always remains. Mode 201 restores region numbers with
     * loadState, while modes 100 and 202 decode the board string with loadPuzzle.
     */
    public void undo() {
        needsRedraw = true;
        switch (mode) {
            case 201:
                if (moveHistory.size() > 1) {
                    String lastMove = moveHistory.remove(moveHistory.size() - 1);
                    redoHistory.add(lastMove);
                    loadState(moveHistory.get(moveHistory.size() - 1));
                }
                return;
            case 202:
            case 100:
                if (undoStates.size() > 1) {
                    String last = undoStates.remove(undoStates.size() - 1);
                    redoStates.add(last);
                    loadPuzzle(undoStates.get(undoStates.size() - 1), true);
                }
        }
    }

    /**
     * Reverse of undo: the newest redo entry goes back into the history and is loaded. New edits
     * clear the redo list through pushState.
     */
    public void redo() {
        needsRedraw = true;
        switch (mode) {
            case 201:
                if (redoHistory.size() > 0) {
                    String nextMove = redoHistory.remove(redoHistory.size() - 1);
                    moveHistory.add(nextMove);
                    loadState(moveHistory.get(moveHistory.size() - 1));
                }
                return;
            case 202:
            case 100:
                if (redoStates.size() > 0) {
                    String next = redoStates.remove(redoStates.size() - 1);
                    undoStates.add(next);
                    loadPuzzle(undoStates.get(undoStates.size() - 1), true);
                }
        }
    }

    public int eraseMode = 0; //0 = fill cells, 1 = erase cells
    /**
     * Last cell handled during a swipe. handleBoardTouch sets these to -1 on touch-down, so the
     * first move always counts as a new cell.
     */
    public int lastRow = -1;
    public int lastColumn = -1;
    /**
     * Last cell (column in lastTapX, row in lastTapY) and value painted by handleTapMode, used to
     * skip repeats; -100 never matches a real cell.
     */
    int lastTapX = -100;
    int lastTapY = -100;
    /**
     * Point of the last move that handleTapMode accepted as a drag.
     */
    int downX = -100;
    int downY = -100;
    int lastMark = -1;

    /**
     * Draws every mark centered on its cell. Kind 2 draws the state the cell had before it was
     * cleared, because the cell is now blank; other kinds draw for the cell's current state. Stars
     * get a small star in the mark color, with a larger white one behind for kind 2. NOTs get an
     * inner dot, with a white outer dot for kind 2. Kind 3 on a blank cell draws a two-tone square
     * outline. Callers hold marksLock.
     */
    private void drawMarks(Canvas overlayCanvas) {

        Paint overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(ColorConstants.highlightColor);

        int borderSize = ColorConstants.borderWidth;
        int boardPadding = ColorConstants.boardPadding;
        for (Mark m : marks) {

            int jx = m.getRow(), ix = m.getColumn();
            // Cell center: the pitch (cellSize + borderWidth) times the index, plus the padding
            // and half a cell. With cellSize 90, border 2 and padding 10, column 3 gives 92 * 3 +
            // 10 + 45 = 331.
            int cx = ((borderSize + cellSize) * ix) + boardPadding + (cellSize / 2);
            int cy = ((borderSize + cellSize) * jx) + boardPadding + (cellSize / 2);

            CellState cellType = m.getKind() != 2 ? board.getState(ix, jx) : m.getCellType();

            /*Print stars*/
            if (cellType == CellState.STAR) {

                if (m.getKind() == 2) {
                    double br = Color.alpha(m.getColor());
                    // The white halo takes the mark's alpha while it is at most 127 (twice it
                    // still fits in 255), otherwise full 255. Alpha 100 stays 100, alpha 200
                    // becomes 255.
                    int alpha = (int) (br / 0.5) <= 255 ? Color.alpha(m.getColor()) : 255;
                    int white = Color.argb(alpha, 255, 255, 255);

                    if (tint > 0)
                        overlayPaint.setColor(tint);
                    else
                        overlayPaint.setColor(white);
                    Path full;
                    RectF bounds;
                    if (!starsAreHearts) {
                        full = new Path(starPathRotated);

                        Matrix matrix = new Matrix();
                        RectF pathBounds = new RectF();
                        full.computeBounds(pathBounds, true);

                        float centerX = pathBounds.centerX();
                        float centerY = pathBounds.centerY();

                        // Stars turn by waveAngle plus a fixed 199 degrees, hearts by waveAngle
                        // alone. Bounds are recomputed after rotation so the shape lands centered
                        // on the cell.
                        matrix.postRotate(waveAngle + 199, centerX, centerY);

                        full.transform(matrix);
                        bounds = new RectF();
                    } else {
                        full = new Path(heartPathRotated);
                        Matrix matrix = new Matrix();
                        RectF pathBounds = new RectF();
                        full.computeBounds(pathBounds, true);

                        float centerX = pathBounds.centerX();
                        float centerY = pathBounds.centerY();

                        matrix.postRotate(waveAngle, centerX, centerY);

                        full.transform(matrix);
                        bounds = new RectF();
                    }
                    full.computeBounds(bounds, true);

                    float dx = cx - bounds.centerX();
                    float dy = cy - bounds.centerY();

                    full.offset(dx, dy);
                    overlayCanvas.drawPath(full, overlayPaint);

                }
                if (tint > 0)
                    overlayPaint.setColor(tint);
                else
                    overlayPaint.setColor(m.getColor());

                Path small;
                RectF bounds;
                if (!starsAreHearts) {
                    small = new Path(starPathSmall);

                    Matrix matrix = new Matrix();
                    RectF pathBounds = new RectF();
                    small.computeBounds(pathBounds, true);

                    float centerX = pathBounds.centerX();
                    float centerY = pathBounds.centerY();

                    matrix.postRotate(waveAngle + 199, centerX, centerY);

                    small.transform(matrix);
                    bounds = new RectF();
                } else {
                    small = new Path(heartPathSmall);
                    Matrix matrix = new Matrix();
                    RectF pathBounds = new RectF();
                    small.computeBounds(pathBounds, true);

                    float centerX = pathBounds.centerX();
                    float centerY = pathBounds.centerY();

                    matrix.postRotate(waveAngle, centerX, centerY);

                    small.transform(matrix);
                    bounds = new RectF();
                }
                small.computeBounds(bounds, true);

                float dx = cx - bounds.centerX();
                float dy = cy - bounds.centerY();

                small.offset(dx, dy);

                overlayCanvas.drawPath(small, overlayPaint);

            } else if (cellType == CellState.NOT) {

                if (m.getKind() == 2) {
                    double br = Color.alpha(m.getColor());
                    // Same rule with 0.9: alpha up to 230 is kept and anything higher becomes 255,
                    // so 200 stays and 240 becomes 255.
                    int alpha = (int) (br / 0.9) <= 255 ? Color.alpha(m.getColor()) : 255;

                    overlayPaint.setColor(Color.argb(alpha, 255, 255, 255));

                    overlayCanvas.drawCircle(cx, cy, notOuterRadius, overlayPaint);
                }

                overlayPaint.setColor(m.getColor());

                overlayCanvas.drawCircle(cx, cy, notInnerRadius, overlayPaint);
            } else if (cellType == CellState.BLANK && m.getKind() == 3) {

                overlayPaint.setColor(Color.BLACK);
                overlayPaint.setStyle(Paint.Style.STROKE);
                overlayPaint.setStrokeWidth(5);
                // A square of side about cellSize - 5 centered on the cell. The black 5-pixel
                // stroke goes first and the 3-pixel colored stroke on top, leaving a black edge on
                // both sides.
                Rect r = new Rect(cx - ((cellSize - 5) / 2), cy - ((cellSize - 5) / 2),
                        cx + ((cellSize - 5) / 2), cy + ((cellSize - 5) / 2));

                overlayCanvas.drawRect(r, overlayPaint);

                overlayPaint.setColor(m.getColor());

                overlayPaint.setStrokeWidth(3);
                r = new Rect(cx - ((cellSize - 5) / 2), cy - ((cellSize - 5) / 2),
                        cx + ((cellSize - 5) / 2), cy + ((cellSize - 5) / 2));

                overlayCanvas.drawRect(r, overlayPaint);
                // The paint is reused for the next mark, so the fill style must be restored.
                overlayPaint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Clears frontBitmap to transparent each frame, then draws board symbols and marks on it. With
     * showMarks off the layer stays empty, so stars and NOTs are hidden as well.
     */
    private void drawFrame(Canvas overlayCanvas) {

        // overlay clear background
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (this.showMarks) {
            drawStarsAndNots(overlayCanvas);

            synchronized (marksLock) {
                drawMarks(overlayCanvas);
            }
        }
    }

    /**
     * Recomputes cell geometry and the shape paths from the current board size, then paints a new
     * boardBitmap. It draws a white ground, thin grid lines, the outer frame, region colors and,
     * when enabled, thick region borders. Everything that maps touches or draws symbols reads
     * cellSize and the paths set here.
     */
    private void buildBoard() {
        int borderSize = ColorConstants.borderWidth;
        int boardPadding = ColorConstants.boardPadding;
        // The width left after the outer lines, the padding and the inner borders is split evenly
        // among the columns. Dividing, multiplying and dividing by the column count again leaves
        // the floor of the quotient; 905 pixels over 10 columns gives 90.
        int cellSize = (((GameLimits.defaultWidth - ColorConstants.lineWidth * 2) - boardPadding * 2 - ((this.board.getWidth() - 1) * borderSize)) / this.board.getWidth() * this.board.getWidth()) / this.board.getWidth();

        // With cellSize 90: star side (int) 59.4 = 59, inner star (int) 47.2 = 47, and NOT radii 9
        // and 7.
        float starSize = (int) (cellSize * starSizeRatio);
        int small = (int) (starSize * innerSizeRatio);

        starPathFilled = starPath(starSize);
        starPathRotated = starPath(starSize);
        starPathSmall = starPath(small);
        heartPathFilled = heartPath(starSize, starSize);
        heartPathRotated = heartPath(starSize, starSize);
        heartPathSmall = heartPath(small, small);

        notOuterRadius = (int) (cellSize * lineWidthRatio);
        notInnerRadius = notOuterRadius - 2;

        // Only negative radii are raised to 1. cellSize 15 gives radii 1 and -1, and the inner one
        // then becomes 1.
        if (notOuterRadius < 0)
            notOuterRadius = 1;
        if (notInnerRadius < 0)
            notInnerRadius = 1;

        this.cellSize = cellSize;

        // real size
        int boardWidth = (this.board.getWidth() * cellSize) + (2 * boardPadding) + ((this.board.getWidth() - 1) * borderSize);
        // Bitmap size is the cells, plus padding on both sides, plus the borders between cells: 10
        // * 90 + 2 * 10 + 9 * 2 = 938.
        int boardHeight = (this.board.getHeight() * cellSize) + (2 * boardPadding) + ((this.board.getHeight() - 1) * borderSize);
        boardBitmap = Bitmap.createBitmap(boardWidth, boardHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(boardBitmap);

        Paint paint = new Paint();

        // Set background color to white
        c.drawColor(Color.WHITE);

        // Inner gridlines
        paint.setColor(ColorConstants.gridLineColor);
        paint.setStrokeWidth(borderSize);


        int width = cellSize * this.board.getWidth() + (this.board.getWidth() - 1) * borderSize;
        int offset = boardPadding + cellSize;
        // Lines go between rows only, at y = padding + cellSize + j * pitch, the border gap below
        // row j.
        for (int j = 0; j < this.board.getHeight() - 1; j++) {
            c.drawLine((float) boardPadding, (float) (offset + (cellSize + borderSize) * j),
                    (float) (boardPadding + width), (float) (offset + (cellSize + borderSize) * j),
                    paint);
        }

        paint.setColor(ColorConstants.gridLineColor);
        paint.setStrokeWidth(borderSize);

        int height = cellSize * this.board.getHeight() + (this.board.getHeight() - 1) * borderSize;
        for (int j = 0; j < this.board.getWidth() - 1; j++) {
            c.drawLine((float) (offset + (cellSize + borderSize) * j), (float) boardPadding,
                    (float) (offset + (cellSize + borderSize) * j), (float) (boardPadding + height),
                    paint);
        }

        // Borders
        paint.setColor(ColorConstants.borderColor);
        paint.setStrokeWidth(boardPadding);
        // Each frame line has a stroke width equal to the padding and is centered half the padding
        // in from the edge, so it fills the padding strip.
        c.drawLine(0, boardPadding / 2, boardWidth, boardPadding / 2, paint);
        c.drawLine(boardPadding / 2, 0, boardPadding / 2, boardHeight, paint);
        c.drawLine(boardWidth - boardPadding + boardPadding / 2, 0, boardWidth - boardPadding + boardPadding / 2, boardHeight, paint);
        c.drawLine(0, boardHeight - boardPadding + boardPadding / 2, boardWidth, boardHeight - boardPadding + boardPadding / 2, paint);

        // regions
        if (showIslands) {
            drawNumbers(c);

            if (thickIslandBorders) {
                drawRegionBorders(c);
            }
        }

    }

    /**
     * Sets the highlight layer from the current overlay, so initOverlay must have run first.
     */
    public void initGlowBitmap() {
        highlightBitmap = Bitmap.createBitmap(overlayBitmap);
    }

    /**
     * Paints the selected region value into the touched cell in mode 201. A touch-down, and each
     * move that travels more than 10 pixels from the last recorded point, paints once. Repeats on
     * the same cell with the same value are skipped, and so are cells in locked regions. The new
     * region grid is encoded together with the board states, loaded back and appended to
     * moveHistory.
     */
    private void handleTapMode(MotionEvent event) {
        boolean drag = true;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int xPos = (int) event.getX();
            int yPos = (int) event.getY();

            // Small moves count as jitter: drag becomes false and the event is ignored. downX and
            // downY change only when a move passes the threshold.
            if (Math.abs(downX - xPos) <= 10 && Math.abs(downY - yPos) <= 10) {
                drag = false;
            } else {
                downX = xPos;
                downY = yPos;
                drag = true;
            }

        }
        if (drag && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)) {

            if (mode == 100 && this.pressing) {
                listener.onReset();
                return;
            }
            // Same centering offset as draw, used to translate screen coordinates into the board
            // bitmap.
            int xIndent = (GameLimits.defaultWidth / 2) - (boardBitmap.getWidth() / 2);
            int yIndent = (GameLimits.defaultHeight / 2) - (boardBitmap.getHeight() / 2);
            //check if touch inside the board area
            Rect boardArea = new Rect(xIndent, yIndent, xIndent + boardBitmap.getWidth(), yIndent + boardBitmap.getHeight());

            if (boardArea.contains((int) event.getX(), (int) event.getY())) {
                xIndent = (int) event.getX() - ((GameLimits.defaultWidth / 2) - (boardBitmap.getWidth() / 2));
                yIndent = (int) event.getY() - ((GameLimits.defaultHeight / 2) - (boardBitmap.getHeight() / 2));

                final int boardPadding = ColorConstants.boardPadding;
                final int borderSize = ColorConstants.borderWidth;
                final int cellSize = this.cellSize;

                // Pixel to cell index: subtract the padding and divide by the pitch, so x 200 with
                // padding 10 and pitch 92 gives 190 / 92 = 2. Division truncates toward zero, so a
                // touch in the leading padding maps to index 0, and a touch in a border gap maps
                // to the cell before it.
                xIndent -= boardPadding;
                xIndent /= (cellSize + borderSize);
                yIndent -= boardPadding;
                yIndent /= (cellSize + borderSize);


                int row = yIndent;
                int column = xIndent;

                // Stops painting the same cell again while the finger stays on it, unless the
                // selected value has changed.
                if (lastTapX != column || lastTapY != row || markValue != lastMark) {
                    lastTapX = column;
                    lastTapY = row;
                    lastMark = markValue;

                } else {
                    return;
                }

                // Only the upper bound needs a check: the board-area test above keeps both indices
                // from going below 0.
                if (row >= this.board.getHeight() || column >= this.board.getWidth()) {
                    return;
                }

                drag = false;

                // values holds region numbers starting at 1. A region whose lock flag is set in
                // lockedIslands blocks painting.
                if (values[row][column] - 1 < lockedIslands.length) {
                    String test = "DEBUG EX: ";
                    for (int i = 0; i < values.length; i++) {
                        for (int j = 0; j < values.length; j++) {
                            test += values[i][j];
                        }
                        test += " NEXT ";
                    }
                    drag = lockedIslands[values[row][column] - 1];
                }

                if (drag)
                    return;

                int[][] states = BoardRules.toStateGrid(board);

                // markValue is 0-based, while values holds 1-based region numbers.
                values[row][column] = markValue + 1;
                dirty = true;

                // The board is rebuilt from the new region grid and the current states, then
                // encoded and reloaded through loadPuzzle. If encoding throws, the preset default
                // string is loaded instead.
                Board tempBoard = BoardRules.buildBoard(values, states);

                String sbnCode = "992W000000000000000000000000";

                try {
                    sbnCode = SbnCodec.encode(new Bounds(this.board.getWidth(), this.board.getHeight(), 2), tempBoard, true);
                } catch (Exception ex) {

                }

                loadPuzzle(sbnCode, true);

                // In mode 201 pushState ignores its argument and stores serializeBoard() in
                // moveHistory.
                pushState(serialize(true));
                return;

            }
        }
    }

    /**
     * Reloads region colors (from the static cache in tutorial sessions) and schedules a rebuild.
     */
    public void reloadIslandColors() {
        islandColors = this.loadPalette();
        dirty = true;
    }

    /**
     * Builds a star in a size by size box centered at (size / 2, size / 2), with inner points at
     * half the outer radius. It places one outer point every 72 degrees, each followed by an inner
     * point.
     */
    private Path starPath(float size) {

        float outerRadius = size / 2f;
        float innerRadius = outerRadius / 2f;

        float angle = (float) Math.toRadians(72.0);
        float halfAngle = angle / 2f;

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        // The start point is the outer point at angle 0: cos 0 * R + R = size.
        path.moveTo(size, outerRadius);

        // alternate outer points and inner points between them
        for (double a = 0.0; a < 6.2831855f; a += angle) {
            path.lineTo((float) (Math.cos(a) * outerRadius + outerRadius), (float) (Math.sin(a) * outerRadius + outerRadius));
            // Each inner point sits 36 degrees past its outer point at half the radius, which
            // forms the concave edges.
            double inner = halfAngle + a;
            path.lineTo((float) (Math.cos(inner) * innerRadius + outerRadius), (float) (outerRadius + innerRadius * Math.sin(inner)));
        }
        path.close();

        return path;
    }

    /**
     * Edits cell states in modes 100 and 202. A touch-down cycles the touched cell with
     * BoardRules.cycleCell and picks the swipe behavior from the result; with swipeControls on,
     * moves apply that behavior once per newly entered cell. Each change records a mark and an
     * undo entry. A touch-down inside the board that finds it solved, or finds locked set, starts
     * the timer and reports the score. Every event then goes to the gesture detector for long
     * presses.
     */
    private void handleBoardTouch(MotionEvent event) {

        int dx = -1, dy = -1; //store touched cell

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // During the timed phase after solving, a touch-down in mode 100 ends that phase
            // through onReset instead of editing.
            if (mode == 100 && this.pressing) {
                listener.onReset();
                return;
            }

            int xIndent = (GameLimits.defaultWidth / 2) - (boardBitmap.getWidth() / 2);
            int yIndent = (GameLimits.defaultHeight / 2) - (boardBitmap.getHeight() / 2);
            Rect boardArea = new Rect(xIndent, yIndent, xIndent + boardBitmap.getWidth(), yIndent + boardBitmap.getHeight());

            if (boardArea.contains((int) event.getX(), (int) event.getY())) {

                xIndent = (int) event.getX() - ((GameLimits.defaultWidth / 2) - (boardBitmap.getWidth() / 2));
                yIndent = (int) event.getY() - ((GameLimits.defaultHeight / 2) - (boardBitmap.getHeight() / 2));

                final int boardPadding = ColorConstants.boardPadding,
                        borderSize = ColorConstants.borderWidth, cellSize = this.cellSize;

                xIndent -= boardPadding;
                xIndent /= (cellSize + borderSize);
                yIndent -= boardPadding;
                yIndent /= (cellSize + borderSize);

                if (yIndent < this.board.getHeight() && xIndent < this.board.getWidth()) {
                    // cellMarkers is indexed [column][row], unlike values.
                    cellMarkers[xIndent][yIndent] = pendingValue;
                    BoardRules.cycleCell(board, xIndent, yIndent);
                    // If the cell ended blank, the swipe erases NOTs (eraseMode 1); otherwise it
                    // fills blanks with NOTs (eraseMode 0).
                    if (board.getState(xIndent, yIndent).equals(CellState.BLANK)) {
                        eraseMode = 1;
                    } else {
                        eraseMode = 0;
                    }
                    lastColumn = -1;//force the drag code to always recognize a new cell has been hit
                    lastRow = -1;
                    dx = xIndent;
                    dy = yIndent;

                    listener.onCellTap(dx, dy, board.getState(dx, dy));

                    synchronized (marksLock) {

                        boolean replaceHighlight = false;
                        Iterator<Mark> it = marks.iterator();
                        while (it.hasNext()) {
                            BoardView.Mark m = it.next();
                            // A cell that already carries a long-press highlight box gets no touch
                            // mark, so the box remains its only mark.
                            if (m.getKind() == 3 && m.getRow() == dy && m.getColumn() == dx) {
                                replaceHighlight = true;
                                break;
                            }
                        }
                        if (!replaceHighlight)
                            marks.add(new BoardView.Mark(dy, dx, 1, board.getState(dx, dy)));
                    }

                    pushState(serialize(true));

                }

                //Check here for puzzle completion
                if (BoardRules.isSolved(board) || locked) {
                    this.startTimer();
                    if (mode == 100)
                        for (int i = 0; i < board.getWidth(); i++) {
                            for (int j = 0; j < board.getHeight(); j++) {
                                if (board.getState(i, j).equals(CellState.BLANK))
                                    board.setState(i, j, CellState.NOT);
                            }
                        }
                    listener.onScore(timerStart);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (swipeControls) {
                int xIndent = (GameLimits.defaultWidth / 2) - (boardBitmap.getWidth() / 2);
                int yIndent = (GameLimits.defaultHeight / 2) - (boardBitmap.getHeight() / 2);
                //check if touch inside the board area
                Rect boardArea = new Rect(xIndent, yIndent, xIndent + boardBitmap.getWidth(), yIndent + boardBitmap.getHeight());
                if (boardArea.contains((int) event.getX(), (int) event.getY())) {
                    xIndent = (int) event.getX() - ((GameLimits.defaultWidth / 2) - (boardBitmap.getWidth() / 2));
                    yIndent = (int) event.getY() - ((GameLimits.defaultHeight / 2) - (boardBitmap.getHeight() / 2));

                    final int boardPadding = ColorConstants.boardPadding,
                            borderSize = ColorConstants.borderWidth, cellSize = this.cellSize;

                    xIndent -= boardPadding;
                    xIndent /= (cellSize + borderSize);
                    yIndent -= boardPadding;
                    yIndent /= (cellSize + borderSize);

                    if (yIndent < this.board.getHeight() && xIndent < this.board.getWidth()) {
                        dx = xIndent;
                        dy = yIndent;

                        // Each cell is handled once per swipe, however many move events land in
                        // it.
                        if (lastColumn != dx || lastRow != dy) {

                            lastColumn = dx;
                            lastRow = dy;

                            cellMarkers[xIndent][yIndent] = pendingValue; //Update mark to be a dragged over cell
                            boolean needsUpdate = false;
                            // Swipes never change stars: fill mode only turns blanks into NOTs,
                            // and erase mode only turns NOTs into blanks.
                            if (eraseMode == 0) {
                                if (board.getState(dx, dy).equals(CellState.BLANK)) {
                                    board.setState(dx, dy, CellState.NOT);
                                    needsUpdate = true;
                                }
                            } else if (eraseMode == 1 && board.getState(dx, dy).equals(CellState.NOT)) {

                                board.setState(dx, dy, CellState.BLANK);
                                needsUpdate = true;

                            }
                            if (needsUpdate) {
                                synchronized (marksLock) {

                                    boolean replaceHighlight = false;
                                    Iterator<Mark> it = marks.iterator();
                                    while (it.hasNext()) {
                                        BoardView.Mark m = it.next();
                                        if (m.getKind() == 3 && m.getRow() == dy && m.getColumn() == dx) {
                                            replaceHighlight = true;
                                            break;
                                        }
                                    }
                                    if (!replaceHighlight)
                                        marks.add(new BoardView.Mark(dy, dx, 1, board.getState(dx, dy)));
                                }
                                pushState(serialize(true));
                            }
                        }
                    }
                }
            }
        }

        // Forwarded after the edit, so a long press can also add or remove a highlight box on the
        // same cell.
        gestureDetector.onTouchEvent(event);
    }


    /**
     * Draws each cell's current symbol onto the overlay. A star or heart is a large shape with a
     * smaller one on top, both in the text color, or in the tint while it is set. A NOT is a
     * text-colored dot with a smaller dot in the cell's marker color. i is the column and j the
     * row, matching board.getState(column, row).
     */
    private void drawStarsAndNots(Canvas c) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ColorConstants.highlightColor);

        int borderSize = ColorConstants.borderWidth;
        int boardPadding = ColorConstants.boardPadding;
        for (int i = 0; i < this.board.getWidth(); i++) {
            for (int j = 0; j < this.board.getHeight(); j++) {
                int cx = ((borderSize + cellSize) * i) + boardPadding + (cellSize / 2);
                int cy = ((borderSize + cellSize) * j) + boardPadding + (cellSize / 2);

                if (this.board.getState(i, j) == CellState.STAR) {

                    paint.setColor(tint>0?tint:ColorConstants.textColor);

                    Path full;
                    if (!starsAreHearts) {
                        full = new Path(starPathFilled);

                        Matrix matrix = new Matrix();
                        RectF bounds = new RectF();
                        full.computeBounds(bounds, true);

                        float centerX = bounds.centerX();
                        float centerY = bounds.centerY();

                        matrix.postRotate(waveAngle + 199, centerX, centerY);

                        full.transform(matrix);
                    } else {
                        full = new Path(heartPathFilled);
                        Matrix matrix = new Matrix();
                        RectF bounds = new RectF();
                        full.computeBounds(bounds, true);

                        float centerX = bounds.centerX();
                        float centerY = bounds.centerY();

                        matrix.postRotate(waveAngle, centerX, centerY);

                        full.transform(matrix);
                    }
                    RectF bounds = new RectF();
                    full.computeBounds(bounds, true);

                    float dx = cx - bounds.centerX();
                    float dy = cy - bounds.centerY();

                    full.offset(dx, dy);
                    c.drawPath(full, paint);

                    Path small;

                    if (!starsAreHearts) {
                        small = new Path(starPathSmall);

                        Matrix matrix = new Matrix();
                        RectF smallBounds = new RectF();
                        small.computeBounds(smallBounds, true);

                        float centerX = smallBounds.centerX();
                        float centerY = smallBounds.centerY();

                        matrix.postRotate(waveAngle + 199, centerX, centerY);

                        small.transform(matrix);
                    } else {
                        small = new Path(heartPathSmall);
                        Matrix matrix = new Matrix();
                        RectF smallBounds = new RectF();
                        small.computeBounds(smallBounds, true);

                        float centerX = smallBounds.centerX();
                        float centerY = smallBounds.centerY();

                        matrix.postRotate(waveAngle, centerX, centerY);

                        small.transform(matrix);
                    }
                    bounds = new RectF();
                    small.computeBounds(bounds, true);

                    small.offset(cx - bounds.centerX(), cy - bounds.centerY());

                    c.drawPath(small, paint);

                } else if (this.board.getState(i, j) == CellState.NOT) {
                    paint.setColor(ColorConstants.textColor);
                    c.drawCircle(cx, cy, notOuterRadius, paint);

                    // inner dot in the cell's marker color
                    paint.setColor(palette[cellMarkers[i][j]]);
                    c.drawCircle(cx, cy, notInnerRadius, paint);
                }
            }
        }
    }

    /**
     * Recreates backBitmap at board size on every call. For percent 0, the only value tick passes,
     * it draws the flash image at the given alpha, centered horizontally against the top edge.
     */
    private void drawFlash(int percent, int alpha) {

        backBitmap = Bitmap.createBitmap(boardBitmap.getWidth(), boardBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(alpha);

        if (percent == 0) {
            int w = flashBitmap.getWidth();
            // A 400-pixel-wide image on a 600-pixel board lands at x = 300 - 200 = 100.
            int adj = w / 2;
            int tx = boardBitmap.getWidth() / 2 - adj;
            int ty = 0;

            canvas.drawBitmap(flashBitmap, tx, ty, paint);
        }

    }

    /**
     * Builds 20 region colors: from the create palette in overlay modes, from the play palette
     * otherwise, or random when there are no preferences. The result is stored in the static
     * cache, which tutorial sessions reuse on later calls.
     */
    private int[] loadPalette() {

        if (this.useSavedColors && cachedColors != null) {
            return cachedColors;
        }

        int[] p = new int[20];
        for (int i = 0; i < 20; i++) {
            if (preferences != null) {
                if (!isOverlayMode())
                    p[i] = preferences.getPlayIslandColor(i);
                else
                    p[i] = preferences.getIslandColor(i);
            } else
                p[i] = SettingsStore.randomColor();
        }

        cachedColors = p;
        return p;
    }

    /**
     * In-range regions use islandColors. Any other region, negative ones included, gets a random
     * color stored in extraValues on first use, so later rebuilds keep it.
     */
    private int colorForRegion(int region) {
        if (region >= 0 && region < islandColors.length) {
            return islandColors[region];
        }

        if (extraValues.containsKey(region)) {
            return extraValues.get(region);
        }

        int color = SettingsStore.randomColor();
        extraValues.put(region, color);
        return color;
    }

    /**
     * Fills each cell with its region color, optionally draws the 1-based region number, and draws
     * an L for locked regions. Mode 100 reads regions from the board's cells; other modes read
     * values[row][column] minus 1. Disco mode in mode 100 gives every cell a new random color on
     * each rebuild.
     */
    private void drawNumbers(Canvas c) {
        Paint paint = new Paint();

        for (int i = 0; i < board.getWidth(); i++) {
            for (int j = 0; j < board.getHeight(); j++) {
                int color;

                if (board.getCell(i, j).hasRegion()) {

                    if (mode == 100) {
                        if (this.discoMadness) {
                            color = SettingsStore.randomColor();
                        } else {
                            color = colorForRegion(board.getCell(i, j).getRegion().getLabel());
                        }
                    } else {
                        color = colorForRegion(values[j][i] - 1);
                    }
                } else {
                    // Cells with no region are filled opaque green.
                    color = 0xFF00FF00;
                }

                paint.setColor(color);
                // Top-left corner of the cell: the padding plus the index times the pitch.
                final int x = ColorConstants.boardPadding + (ColorConstants.borderWidth + cellSize) * i;
                final int y = ColorConstants.boardPadding + (ColorConstants.borderWidth + cellSize) * j;
                c.drawRect(new Rect(x,
                                y,
                                x + cellSize, y + cellSize),
                        paint);

                int cl = 0;
                if (mode == 100) {
                    if (board.getCell(i, j).hasRegion()) {
                        cl = board.getCell(i, j).getRegion().getLabel();
                    }
                } else {
                    cl = values[j][i] - 1;
                }

                if (showNumbers) {
                    paint.setColor(ColorConstants.numberColor);
                    paint.setAntiAlias(true);
                    paint.setTextSize(24f);
                    paint.setTypeface(Typeface.create("cursive",Typeface.BOLD));
                    c.drawText("" + (cl + 1),x + 6,y + 24, paint);
                    // The shared paint is reset here because it fills the next cell's rectangle.
                    paint.setAntiAlias(false);

                }

                // Only labels below 16 can carry a lock flag.
                if (cl < lockedIslands.length && lockedIslands[cl]) {
                    paint.setColor(Color.BLACK);
                    paint.setAntiAlias(true);
                    paint.setTextSize(24f);
                    paint.setTypeface(Typeface.create("cursive",Typeface.BOLD));
                    c.drawText("L",x + cellSize - 22,y + cellSize - 8, paint);
                    paint.setAntiAlias(false);
                }

            }
        }
    }

    /**
     * Restores only the region grid from a serializeBoard string; board states are left as they
     * are.
     */
    private void loadState(String state) {
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                // Each cell takes exactly one character of the state string, read row by row at
                // index rowLength * i + j. Each character is one base-36 digit, as serializeBoard
                // writes it. The string must hold at least values.length * rowLength characters.
                values[i][j] = Character.digit(state.charAt(values[i].length * i + j), Character.MAX_RADIX);
            }
        }
        dirty = true;
    }

    /**
     * Draws a thick line wherever a cell and its neighbor at j + 1 or i + 1 are in different
     * regions, so each pair is checked once, from the lower index. Mode 100 compares the cells'
     * region objects; other modes compare their values entries.
     */
    void drawRegionBorders(Canvas c) {
        Paint paint = new Paint();
        paint.setStrokeWidth(ColorConstants.thickLineWidth);
        paint.setColor(ColorConstants.regionBorderColor);

        if (board.hasRegions()) {
            for (int i = 0; i < board.getWidth(); i++) {
                for (int j = 0; j < board.getHeight(); j++) {
                    boolean diff = false;
                    BoardCell cell = board.getCell(i, j);
                    if (BoardRules.inBounds(board, i, j + 1)) {
                        BoardCell cellTop = board.getCell(i, j + 1);
                        if (mode == 100) {
                            diff = (!cellTop.getRegion().equals(cell.getRegion()));
                        } else {
                            diff = (values[cell.getRow()][cell.getCol()] != values[cellTop.getRow()][cellTop.getCol()]);
                        }
                    }

                    if (diff) {
                        // The segment covers the cell plus borderWidth + (thickLineWidth -
                        // borderWidth) / 2 at each end, so adjacent segments overlap at corners.
                        // With borderWidth 2 and thickLineWidth 6, edgeLength is 8 and the offset
                        // is 2, so the line extends 4 pixels past each side of the cell.
                        int edgeLength = ((ColorConstants.borderWidth * 2) + (ColorConstants.thickLineWidth - ColorConstants.borderWidth));
                        int offsetX = ((ColorConstants.thickLineWidth - ColorConstants.borderWidth) / 2);
                        int x = (ColorConstants.boardPadding - ColorConstants.borderWidth) + ((ColorConstants.borderWidth + cellSize) * i) - offsetX;
                        // y falls on the border gap after row j: padding - borderWidth plus (j +
                        // 1) pitches equals padding + j * pitch + cellSize.
                        int y = (ColorConstants.boardPadding - ColorConstants.borderWidth) + ((ColorConstants.borderWidth + cellSize) * (j + 1));

                        c.drawLine(x, y, x + edgeLength + cellSize, y, paint);
                    }

                    diff = false;
                    if (BoardRules.inBounds(board, i + 1, j)) {
                        BoardCell cellRight = board.getCell(i + 1, j);
                        if (mode == 100) {
                            diff = (!cellRight.getRegion().equals(cell.getRegion()));
                        } else {
                            diff = (values[cell.getRow()][cell.getCol()] != values[cellRight.getRow()][cellRight.getCol()]);
                        }
                    }
                    if (diff) {
                        int edgeLength = ((ColorConstants.borderWidth * 2) + (ColorConstants.thickLineWidth - ColorConstants.borderWidth));
                        int offsetY = ((ColorConstants.thickLineWidth - ColorConstants.borderWidth) / 2);
                        int x = (ColorConstants.boardPadding - ColorConstants.borderWidth) + ((ColorConstants.borderWidth + cellSize) * (i + 1));
                        int y = (ColorConstants.boardPadding - ColorConstants.borderWidth) + ((ColorConstants.borderWidth + cellSize) * j) - offsetY;

                        c.drawLine(x, y, x, y + edgeLength + cellSize, paint);
                    }
                }
            }
        }
    }

    /**
     * Schedules a rebuild so the color mode changes at once.
     */
    public void setDiscoMadness(boolean state) {
        this.discoMadness = state;
        dirty = true;
    }

    /**
     * Traces a heart in a width by height box with four cubic curves. The path runs from the top
     * notch at (w/2, h/5) down the left lobe to the point at (w/2, h), then up the right lobe back
     * to the notch. The right-side control points mirror the left ones about x = w/2 (5/14 and
     * 9/14, 1/28 and 27/28).
     */
    private Path heartPath(float width, float height) {
        Path path = new Path();

        // start at the top notch
        path.moveTo(width / 2, height / 5);

        // left side
        path.cubicTo(
                5 * width / 14, 0,
                0, height / 15,
                width / 28, 2 * height / 5);

        path.cubicTo(
                width / 14, 2 * height / 3,
                3 * width / 7, 5 * height / 6,
                width / 2, height);

        // right side
        path.cubicTo(
                4 * width / 7, 5 * height / 6,
                13 * width / 14, 2 * height / 3,
                27 * width / 28, 2 * height / 5);

        path.cubicTo(
                width, height / 15,
                9 * width / 14, 0,
                width / 2, height / 5);

        return path;
    }

    /**
     * Decodes an encoded board and merges it with the current one. Mode 201 passes the current
     * board to copyRegions, and modes 100 and 202 pass it to copyStates. A BoardException is
     * printed and not rethrown.
     */
    public void loadPuzzle(String sbnCode, boolean editing) {
        Board loadBoard;
        try {
            loadBoard = SbnCodec.decodeWithHints(sbnCode, editing);
            if (mode == 201)
                loadBoard.copyRegions(board);
            else if (mode == 100 || mode == 202)
                loadBoard.copyStates(board);

        } catch (BoardException e) {
            e.printStackTrace();
        }
    }

    public Board getBoard() {
        return board;
    }

    /**
     * Selects the palette index for NOT dots placed from now on.
     */
    public void setDefaultValue(int value) {
        this.pendingValue = value;
    }

    public boolean isDiscoMadness() {
        return this.discoMadness;
    }

    public void setSwipeControls(boolean enabled) {
        this.swipeControls = enabled;
    }

    /**
     * Copies a state grid into savedValues (the first width rows, width entries each). It rebuilds
     * the board from the region grid and these states, passes the current board to copyStates, and
     * records a new undo entry while dropping redo.
     */
    public void applyValues(int[][] intList) {
        for (int i = 0; i < board.getWidth(); i++) {
            if (board.getWidth() >= 0) System.arraycopy(intList[i], 0, savedValues[i], 0, board.getWidth());
        }
        Board loadBoard = BoardRules.buildBoard(values, savedValues);
        loadBoard.copyStates(board);
        undoStates.add(serialize(true));
        redoStates.clear();
    }

    /**
     * Region-editing counterpart of applyValues: copies a region grid into values, keeps the
     * current states, rebuilds the board, and appends the new grid to moveHistory.
     */
    public void applyUserValues(int[][] state) {

        for (int i = 0; i < board.getWidth(); i++) {
            if (board.getWidth() >= 0) System.arraycopy(state[i], 0, values[i], 0, board.getWidth());
        }
        savedValues = BoardRules.toStateGrid(board);
        Board loadBoard = BoardRules.buildBoard(values, savedValues);
        loadBoard.copyStates(board);
        redoHistory.clear();
        moveHistory.add(serializeBoard());
        dirty = true;
    }

    public boolean isShowIslands() {
        return showIslands;
    }

    /**
     * Scales the image so its height equals the board bitmap width, keeping its aspect ratio,
     * caches it under key and starts the flash, which tick then fades in over flashDuration. A 200
     * by 300 image on a 600-pixel board scales by 2 to 400 by 600.
     */
    public void showFlash(String key, Bitmap bmp) {

        Bitmap sizedFlash;
        if (scaledBitmaps.containsKey(key)) {
            sizedFlash = (scaledBitmaps.get(key));
        } else {

            float scale = (float) boardBitmap.getWidth() / bmp.getHeight();

            sizedFlash = Bitmap.createScaledBitmap(
                    bmp,
                    (int) (bmp.getWidth() * scale),
                    (int) (bmp.getHeight() * scale), true);
            scaledBitmaps.put(key, sizedFlash);

        }
        flashActive = true;
        flashDone = false;
        flashStart = System.currentTimeMillis();
        flashBitmap = sizedFlash;
    }

    public void rebuildIcon() {
        dirty = true;
    }

    public boolean isShowNumbers() {
        return showNumbers;
    }

    public void setStarsAreHearts(boolean starsAreHearts) {
        this.starsAreHearts = starsAreHearts;
        dirty = true;
    }

    /**
     * Erases the hint overlay to full transparency.
     */
    public void clearCanvas() {
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * Finds the i-th star in row-by-row order, counting from 0. It cuts that star's 3 by 3
     * neighborhood, clipped at the edges, out of the dimmed overlay and puts a hint mark on the
     * star. With fewer than i + 1 stars it does nothing.
     */
    public void markAroundStar(int i) {
        int col = -1;

        for (int iy = 0; iy < board.getHeight(); iy++) {
            for (int ix = 0; ix < board.getWidth(); ix++) {

                if (board.getCell(ix, iy).getState().equals(CellState.STAR)) {
                    col++;

                    if (col == i) {
                        ArrayList<Point> out = new ArrayList<>();
                        for (int dx = ix - 1; dx <= ix + 1; dx++) {
                            for (int dy = iy - 1; dy <= iy + 1; dy++) {
                                if (BoardRules.inBounds(board, dx, dy)) {
                                    out.add(new Point(dx, dy));
                                }
                            }
                        }

                        Point[] points = new Point[out.size()];

                        markPoints(out.toArray(points));

                        // Star in center
                        this.addMarkAt(ix, iy);

                        return;
                    }
                }
            }
        }
    }

    public void clearOverlay() {
        this.clearCanvas();
    }

    public void fillOverlay() {
        this.fillCanvas();
    }

    /**
     * Mode 201 loads the first region grid, appends it again and clears redo. Modes 100 and 202
     * reload the newest undo entry without editing hints, clear redo and push a fresh entry. Runs
     * only when needsRedraw is set.
     */
    public void resetToStart() {
        if(!needsRedraw)
            return;

        needsRedraw = false;
        switch (mode) {
            case 201:
                loadState(moveHistory.get(0));
                redoHistory.clear();
                moveHistory.add(moveHistory.get(0));
                return;
            case 202:
            case 100:
                    if (undoStates.size() > 0)
                        loadPuzzle(undoStates.get(undoStates.size() - 1), false);//not editing
                    redoStates.clear();
                    this.undoStates.add(this.serialize(true));
        }
    }

    /**
     * Only flags the marks as done; tick removes them on its next pass.
     */
    public void clearAllMarks(){
        synchronized (marksLock) {
            for(BoardView.Mark m : marks) {
                m.done = true;
            }
        }
    }

    //clear marks and all
    public void clearMarks(){
        // Hint cycles are cancelled and marks finished here, and tick removes both. The overlay is
        // then wiped and any flash ended.
        synchronized (this.hintsLock) {
            for (BoardView.HintCycle c : hints) {
                c.cancelled = true;
            }
        }
        synchronized (this.marksLock) {
            for (BoardView.Mark m : marks) {
                m.done = true;
            }
        }
        this.clearCanvas();
        flashStart = 0;
        flashActive = false;
    }

    public boolean isSolved() {
        return BoardRules.isSolved(board);
    }

    public boolean isShowMarks() {
        return showMarks;
    }

    public boolean isThickIslandBorders() {
        return thickIslandBorders;
    }

    public boolean isStarsAreHearts() {
        return starsAreHearts;
    }

    public void setThickIslandBorders(boolean value) {

        thickIslandBorders = value;
        dirty = true;
    }

    public void setShowNumbers(boolean value) {

        showNumbers = value;
        dirty = true;
    }


    boolean isOverlayMode() {
        return mode == 201 || mode == 202;
    }

    public void setShowIslands(boolean show) {
        showIslands = show;
        dirty = true;
    }

    public void setShowMarks(boolean show) {

        showMarks = show;
        dirty = true;
    }

    public int[] getIslandColors() {
        return islandColors;
    }

    public void setListener(GameListener listener) {
        this.listener = listener;
    }

    /**
     * Records an edit and drops redo. Mode 201 stores serializeBoard() and ignores state; modes
     * 100 and 202 store state. Other modes record nothing.
     */
    public void pushState(String state) {
        switch (mode) {
            case 201:
                moveHistory.add(serializeBoard());
                redoHistory.clear();
                return;
            case 202:
            case 100:
                undoStates.add(state);
                redoStates.clear();
        }
    }

    /**
     * Indexes at or beyond islandColors.length are ignored, but a rebuild is scheduled anyway.
     */
    public void setIslandColor(int island, int color) {
        if (island < islandColors.length) islandColors[island] = color;
        dirty = true;
    }

    /**
     * Creates the hint overlay at board size. bitmapPaint uses the CLEAR transfer mode, so shapes
     * drawn with it erase pixels; drawCellMark uses this to cut holes in the dim fill.
     */
    public void initOverlay() {
        overlayBitmap = Bitmap.createBitmap(
                boardBitmap.getWidth(),
                boardBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        drawCanvas = new Canvas(overlayBitmap);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Builds the view around a copy of assignedBoard. With a context it also takes the listener,
     * the preferences, the tutorial palette flag and the theme background color. Order matters:
     * buildBoard needs the island colors set by refreshFromPreferences, the front, back and
     * overlay bitmaps take their size from boardBitmap, and the first history entries give undo a
     * state to return to.
     */
    BoardView(Board assignedBoard, Context context, int mode) {

        // Long press toggles a highlight box on the pressed cell
        gestureDetector = new GestureDetector((Context) listener, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent event) {
                int xPos = (int) event.getX();
                int yPos = (int) event.getY();
                if (new Rect(GameLimits.defaultWidth / 2 - boardBitmap.getWidth() / 2,
                        GameLimits.defaultHeight / 2 - boardBitmap.getHeight() / 2,
                        GameLimits.defaultWidth / 2 - boardBitmap.getWidth() / 2 + boardBitmap.getWidth(),
                        GameLimits.defaultHeight / 2 - boardBitmap.getHeight() / 2 + boardBitmap.getHeight())
                        .contains(xPos, yPos)) {
                    // Same pixel-to-cell mapping as the touch handlers.
                    int xIndent = xPos - (GameLimits.defaultWidth / 2 - boardBitmap.getWidth() / 2);
                    int yIndent = yPos - (GameLimits.defaultHeight / 2 - boardBitmap.getHeight() / 2);
                    int boardPadding = ColorConstants.boardPadding;
                    int borderSize = ColorConstants.borderWidth;
                    int column = (xIndent - boardPadding) / (cellSize + borderSize);
                    int row = (yIndent - boardPadding) / (cellSize + borderSize);
                    if (row < board.getHeight() && column < board.getWidth()) {
                        synchronized (marksLock) {
                            boolean removed = false;
                            for (Mark m : marks) {
                                if (m.getKind() == 3 && m.getRow() == row && m.getColumn() == column) {
                                    m.done = true;
                                    listener.onMessage(BoardView.this.context.getResources()
                                            .getString(R.string.toast_highlight_removed));
                                    removed = true;
                                    break;
                                }
                            }
                            if (!removed) {
                                Mark m = new Mark(row, column, 3, CellState.BLANK);
                                marks.add(m);
                                listener.onMessage(BoardView.this.context.getResources()
                                        .getString(R.string.toast_highlight_added));
                            }
                            return;
                        }
                    }
                }
            }
        });

        this.mode = mode;
        if (context != null) {
            this.context = context;
            this.mode = mode;
            this.listener = (GameListener) context;

            preferences = new SettingsStore(context);

            if (context instanceof PlayStarBattleActivity) {
                this.useSavedColors = ((PlayStarBattleActivity) context).isTutorial();
            }
            this.refreshFromPreferences();
            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.att_background_color, tv, true);
            ColorConstants.backgroundColor = tv.data;

        }

        // Every region starts unlocked; renderIslandTile sets the flags.
        lockedIslands = new boolean[16];
        for (int i = 0; i < lockedIslands.length; i++) {
            lockedIslands[i] = false;
        }
        // Copy board
        this.board = new Board(assignedBoard);

        // values is the region grid in [row][column] order, while cellMarkers is allocated
        // [width][height] and indexed column first.
        values = BoardRules.toRegionGrid(this.board);
        cellMarkers = new int[this.board.getWidth()][this.board.getHeight()];

        this.savedValues = BoardRules.toStateGrid(this.board);

        String test = "DEBUG EX at start matrix: ";
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values.length; j++) {
                test += values[i][j];
            }
            test += " NEXT ";
        }

        // The state grid read above is replaced by a zero-filled one with height rows and width
        // columns.
        savedValues = new int[this.board.getHeight()][this.board.getWidth()]; //rows by columns

        // Sets cellSize and boardBitmap, which the bitmaps below and initOverlay depend on.
        buildBoard();

        frontBitmap = Bitmap.createBitmap(boardBitmap.getWidth(), boardBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        backBitmap = Bitmap.createBitmap(boardBitmap.getWidth(), boardBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Seeds both histories with the starting state; undo never removes this first entry.
        undoStates.add(serialize(true));
        redoStates.clear();
        moveHistory.add(serializeBoard());
        redoHistory.clear();

        this.initOverlay();

        // 70-pixel icons for the special tile drawn by renderIslandTile.
        starIcon = starPath(70);
        heartIcon = heartPath(70, 70);
    }

    /**
     * Reads display and input options. The black-and-white flags are assigned before refreshColors
     * runs, so refreshColors sees no change and loads island colors only if none exist yet. Number
     * and border options come from the play settings in mode 100 and from the create settings in
     * modes 201 and 202.
     */
    private void refreshFromPreferences() {
        starsAreHearts = preferences.isStarsAreHearts();
        discoMadness = preferences.isDiscoMadness();
        blackAndWhite = preferences.isPlayBlackAndWhiteMode();
        blackAndWhiteInverted = preferences.isPlayBlackAndWhiteModeInverted();
        blackAndWhiteMono = preferences.isPlayBlackAndWhiteModeMono();
        swipeControls = preferences.isSwipeControls();
        this.refreshColors();

        if (mode == 100) {
            showNumbers = preferences.isPlayShowIslandNumbers();
            thickIslandBorders = preferences.isPlayThickIslandBorders();
        } else if (mode == 201 || mode == 202) {
            showNumbers = preferences.isCreateShowIslandNumbers();
            thickIslandBorders = preferences.isCreateThickIslandBorders();
        }
        dirty = true;
    }

    /**
     * Reloads the marker palette and the selected index. It reloads island colors only when they
     * are missing or a black-and-white option changed. It also sets the ColorConstants fields to
     * the inverted scheme or the normal one; they are static, so every view sees the change.
     */
    public void refreshColors() {
        boolean darkChanged = blackAndWhite != preferences.isPlayBlackAndWhiteMode();
        blackAndWhite = preferences.isPlayBlackAndWhiteMode();
        boolean invertChanged = blackAndWhiteInverted != preferences.isPlayBlackAndWhiteModeInverted();
        blackAndWhiteInverted = preferences.isPlayBlackAndWhiteModeInverted();
        boolean monoChanged = blackAndWhiteMono != preferences.isPlayBlackAndWhiteModeMono();
        blackAndWhiteMono = preferences.isPlayBlackAndWhiteModeMono();
        boolean changed = darkChanged || invertChanged || monoChanged;

        palette = preferences.getHighlightColors();
        pendingValue = preferences.getHighlightSelectedIndex();
        // Palette index 0 is the marker every cell starts with, since cellMarkers begins at 0, so
        // it follows the scheme: white on the inverted theme, black otherwise.
        if (blackAndWhite && blackAndWhiteInverted) {
            palette[0] = Color.WHITE;
        } else {
            palette[0] = Color.BLACK;
        }
        if (islandColors == null || changed) {
            islandColors = loadPalette();
        }
        dirty = true;

        // The inverted scheme is applied only outside overlay modes.
        if (blackAndWhite && blackAndWhiteInverted && !isOverlayMode()) {
            ColorConstants.textColor = Color.WHITE;
            ColorConstants.fadeColor = preferences.getDefaultTextColor();
            ColorConstants.borderColor = Color.WHITE;
            ColorConstants.gridLineColor = -868204480;
            ColorConstants.highlightColor = Color.WHITE;
            ColorConstants.regionBorderColor = Color.WHITE;
            ColorConstants.emptyColor = Color.BLACK;
            ColorConstants.showHints = true;
            ColorConstants.numberColor = Color.WHITE;
        } else {
            ColorConstants.textColor = Color.BLACK;
            ColorConstants.fadeColor = preferences.getDefaultTextColor();
            ColorConstants.borderColor = Color.BLACK;
            ColorConstants.gridLineColor = Color.DKGRAY;
            ColorConstants.highlightColor = Color.BLACK;
            ColorConstants.regionBorderColor = Color.BLACK;
            ColorConstants.emptyColor = Color.WHITE;
            ColorConstants.showHints = false;
            ColorConstants.numberColor = Color.BLACK;
        }
    }

    public void setGameMode(int mode) {
        this.mode = mode;
    }

    /**
     * Erases one cell from the dimmed overlay with the CLEAR paint, widened by about half the
     * padding on each side. With cellSize 90, padding 10, border 2 and x = 1, left is 10 + 92 - 5
     * = 97 and right is 97 + 90 + 10 - 1 = 196.
     */
    public void drawCellMark(int x, int y) {
        int boardPadding = ColorConstants.boardPadding;
        int borderSize = ColorConstants.borderWidth;
        Rect r = new Rect(boardPadding + (x * (borderSize + cellSize)) - boardPadding / 2,
                boardPadding + (y * (borderSize + cellSize)) - boardPadding / 2,
                boardPadding + (x * (borderSize + cellSize)) - boardPadding / 2 + cellSize + boardPadding - 1,
                boardPadding + (y * (borderSize + cellSize)) - boardPadding / 2 + cellSize + boardPadding - 1);

        drawCanvas.drawRect(r, bitmapPaint);
    }

    public void fillCanvas() {
        drawCanvas.drawColor(OVERLAY_COLOR);
    }

    /**
     * Adds a kind-4 hint mark at column x, row y, keeping the cell's current state.
     */
    public void addMarkAt(int x, int y) {
        synchronized (marksLock) {
            CellState type = board.getState(x, y);
            BoardView.Mark m = new BoardView.Mark(y, x, 4, type);
            marks.add(m);
        }
    }

    /**
     * Counts the cells that are not BLANK, stars and NOTs alike.
     */
    public int countFilled() {
        int count = 0;

        for (int ix = 0; ix < this.board.getWidth(); ix++) {
            for (int iy = 0; iy < this.board.getHeight(); iy++) {
                if (!this.board.getState(ix, iy).equals(CellState.BLANK)) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean isSwipeControls() {
        return this.swipeControls;
    }

    public void markPoints(Point[] marked) {

        for (int i = 0; i < marked.length; i++) {
            drawCellMark(marked[i].x, marked[i].y);
        }

    }

    /**
     * Parses 1-based 'x,y' pairs separated by '|' and cuts those cells out of the overlay, so
     * '1,2|3,4' marks (0,1) and (2,3). A pair without a comma or with a non-number throws.
     */
    public void markCells(String cells) {
        String[] pairs = cells.split("\\|");
        ArrayList<Point> list = new ArrayList<>();
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            String x = pair.split(",")[0];
            String y = pair.split(",")[1];
            list.add(new Point(Integer.valueOf(x) - 1, Integer.valueOf(y) - 1));
        }
        markPoints(list.toArray(new Point[list.size()]));
    }

    /**
     * Cuts a whole 0-based column out of the overlay.
     */
    public void markColumn(int column) {
        int height = board.getHeight();
        Point[] points = new Point[height];
        for (int iy = 0; iy < height; iy++) {
            points[iy] = new Point(column, iy);
        }
        markPoints(points);
    }

    /**
     * Takes 1-based column numbers separated by '|'.
     */
    public void markColumns(String columns) {
        String[] parts = columns.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            markColumn(Integer.valueOf(parts[i]) - 1);
        }
    }

    /**
     * Puts a hint mark on each NOT in the 0-based column.
     */
    public void markNotsInColumn(int column) {
        int height = board.getHeight();
        Point[] points = new Point[height];
        for (int iy = 0; iy < height; iy++) {
            if (board.getCell(column, iy).getState().equals(CellState.NOT)) {
                addMarkAt(column, iy);
            }
        }
    }

    /**
     * Puts a hint mark on each star in the 0-based column.
     */
    public void markStarsInColumn(int column) {
        int height = board.getHeight();
        Point[] points = new Point[height];
        for (int iy = 0; iy < height; iy++) {
            if (board.getCell(column, iy).getState().equals(CellState.STAR)) {
                addMarkAt(column, iy);
            }
        }
    }

    /**
     * Type 'STARS' marks stars only, 'NOTS' marks NOTs only, and any other value marks both.
     * Column numbers are 1-based and separated by '|'.
     */
    public void markColumnContents(String type, String columns) {
        String[] parts = columns.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            if (type.equals("STARS")) {
                markStarsInColumn(Integer.valueOf(parts[i]) - 1);
            } else {
                if (!type.equals("NOTS")) {
                    markStarsInColumn(Integer.valueOf(parts[i]) - 1);
                }
                markNotsInColumn(Integer.valueOf(parts[i]) - 1);
            }
        }
    }

    /**
     * Cuts a whole 0-based row out of the overlay.
     */
    public void markRow(int row) {
        int width = board.getWidth();
        Point[] points = new Point[width];
        for (int ix = 0; ix < width; ix++) {
            points[ix] = new Point(ix, row);
        }
        markPoints(points);
    }

    /**
     * Takes 1-based row numbers separated by '|'.
     */
    public void markRows(String rows) {
        String[] parts = rows.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            markRow(Integer.valueOf(parts[i]) - 1);
        }
    }

    public void markNotsInRow(int row) {
        int width = board.getWidth();
        Point[] points = new Point[width];
        for (int ix = 0; ix < width; ix++) {
            if (board.getCell(ix, row).getState().equals(CellState.NOT)) {
                addMarkAt(ix, row);
            }
        }
    }

    public void markStarsInRow(int row) {
        int width = board.getWidth();
        Point[] points = new Point[width];
        for (int ix = 0; ix < width; ix++) {
            if (board.getCell(ix, row).getState().equals(CellState.STAR)) {
                addMarkAt(ix, row);
            }
        }
    }

    /**
     * Same type rules as markColumnContents, applied to 1-based rows.
     */
    public void markRowContents(String type, String rows) {
        String[] parts = rows.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            if (type.equals("STARS")) {
                markStarsInRow(Integer.valueOf(parts[i]) - 1);
            } else {
                if (!type.equals("NOTS")) {
                    markStarsInRow(Integer.valueOf(parts[i]) - 1);
                }
                markNotsInRow(Integer.valueOf(parts[i]) - 1);
            }
        }
    }

    // Marks the cells of region (1-based) and all their neighbors
    public void markRegionArea(int region) {
        // getRegions() is 0-based, hence region - 1.
        ArrayList<Cell> cells = ((Island) board.getRegions().get(region - 1)).getCells();
        int size = cells.size();
        Point[] points = new Point[size];
        ArrayList<Point> out = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) {
            points[i] = new Point(cells.get(i).getCol(), cells.get(i).getRow());
        }
        // Each cell adds itself and its neighbors that pass the range checks. A cell next to
        // several region cells is added more than once, which only erases the same pixels again.
        for (int i = 0; i < size; i++) {
            out.add(points[i]);
            Point point = points[i];
            if (point.x + 1 < board.getHeight()) {
                out.add(new Point(point.x + 1, point.y));
            }
            if (point.x - 1 >= 0) {
                out.add(new Point(point.x - 1, point.y));
            }
            if (point.y + 1 < board.getWidth()) {
                out.add(new Point(point.x, point.y + 1));
            }
            if (point.y - 1 >= 0) {
                out.add(new Point(point.x, point.y - 1));
            }
            if (point.x + 1 < board.getHeight() && point.y + 1 < board.getWidth()) {
                out.add(new Point(point.x + 1, point.y + 1));
            }
            if (point.x - 1 >= 0 && point.y + 1 < board.getWidth()) {
                out.add(new Point(point.x - 1, point.y + 1));
            }
            if (point.x + 1 < board.getHeight() && point.y - 1 >= 0) {
                out.add(new Point(point.x + 1, point.y - 1));
            }
            if (point.x - 1 >= 0 && point.y - 1 >= 0) {
                out.add(new Point(point.x - 1, point.y - 1));
            }
        }
        // toArray allocates a larger array when out holds more points than points can take.
        markPoints(out.toArray(points));
    }

    /**
     * The region index here is 0-based; markRegions subtracts 1 from its 1-based input.
     */
    public void markRegion(int region) {
        ArrayList<Cell> cells = ((Island) board.getRegions().get(region)).getCells();
        Point[] points = new Point[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            points[i] = new Point(cells.get(i).getCol(), cells.get(i).getRow());
        }
        markPoints(points);
    }

    public void markRegions(String regions) {
        String[] parts = regions.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            markRegion(Integer.valueOf(parts[i]) - 1);
        }
    }

    /**
     * Puts a hint mark on each NOT in the 0-based region.
     */
    public void markNotsInRegion(int region) {
        ArrayList<Cell> cells = ((Island) board.getRegions().get(region)).getCells();
        for (int i = 0; i < cells.size(); i++) {
            int col = cells.get(i).getCol();
            int row = cells.get(i).getRow();
            if (board.getCell(col, row).getState().equals(CellState.NOT)) {
                addMarkAt(col, row);
            }
        }
    }

    /**
     * Puts a hint mark on each star in the 0-based region.
     */
    public void markStarsInRegion(int region) {
        ArrayList<Cell> cells = ((Island) board.getRegions().get(region)).getCells();
        for (int i = 0; i < cells.size(); i++) {
            int col = cells.get(i).getCol();
            int row = cells.get(i).getRow();
            if (board.getCell(col, row).getState().equals(CellState.STAR)) {
                addMarkAt(col, row);
            }
        }
    }

    /**
     * Same type rules as markColumnContents, for 1-based region numbers.
     */
    public void markRegionContents(String type, String regions) {
        String[] parts = regions.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            if (type.equals("STARS")) {
                markStarsInRegion(Integer.valueOf(parts[i]) - 1);
            } else {
                if (!type.equals("NOTS")) {
                    markStarsInRegion(Integer.valueOf(parts[i]) - 1);
                }
                markNotsInRegion(Integer.valueOf(parts[i]) - 1);
            }
        }
    }

    // Marks cells that differ between two encoded boards
    public void markDifferences(String type, String fromCode, String toCode) {
        // Both codes are decoded before any mark is added, so a decode error adds none.
        try {
            Board from = SbnCodec.decodeWithHints(fromCode, true);
            Board to = SbnCodec.decodeWithHints(toCode, true);
            ArrayList<Point> changed = new ArrayList<>();
            for (int ix = 0; ix < from.getWidth(); ix++) {
                for (int iy = 0; iy < from.getHeight(); iy++) {
                    // 'STARS' marks cells that became stars and 'NOTS' cells that became NOTs; any
                    // other type marks every cell whose state differs.
                    if (type.equals("STARS")) {
                        if (!to.getState(ix, iy).equals(CellState.STAR)
                                || from.getState(ix, iy).equals(CellState.STAR)) {
                            continue;
                        }
                    } else if (type.equals("NOTS")) {
                        if (!to.getState(ix, iy).equals(CellState.NOT)
                                || from.getState(ix, iy).equals(CellState.NOT)) {
                            continue;
                        }
                    } else {
                        if (to.getState(ix, iy).equals(from.getState(ix, iy))) {
                            continue;
                        }
                    }
                    changed.add(new Point(ix, iy));
                }
            }
            for (Point point : changed) {
                addMarkAt(point.x, point.y);
            }
        } catch (BoardException e) {
            e.printStackTrace();
        }
    }

    /**
     * Spotlight step for one column: clear and dim the overlay, finish earlier marks, cut out the
     * column and mark its stars. applyHintRegion and applyHintRow follow the same sequence.
     */
    public void applyHintColumn(int column) {
        clearCanvas();
        fillCanvas();
        clearAllMarks();
        markColumn(column);
        markStarsInColumn(column);
    }

    /**
     * The region index is 0-based, as HintCycle passes it.
     */
    public void applyHintRegion(int region) {
        clearCanvas();
        fillCanvas();
        clearAllMarks();
        markRegion(region);
        markStarsInRegion(region);
    }

    public void applyHintRow(int row) {
        clearCanvas();
        fillCanvas();
        clearAllMarks();
        markRow(row);
        markStarsInRow(row);
    }

    /**
     * Decodes a fixed encoded board and passes the current board to its copyStates; a decode error
     * is only printed.
     */
    public void loadPresetStates() {
        try {
            SbnCodec.decodeWithHints("992eI5MZ4oAa0aH496WgTgOcxf82bPLMLPbMLLbPPMLLbMPLbLPMMLb", true).copyStates(board);
        } catch (BoardException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the current puzzle. Mode 100 encodes the board as it is; other modes first rebuild
     * it from the values region grid and the board states. Any exception yields the literal string
     * 'error'.
     */
    public String serialize(boolean edit) {
        Bounds options = new Bounds(board.getWidth());
        Board saveBoard;
        String sbn;

        try {
            if (mode == 100)
                saveBoard = board;
            else {
                int[][] states = BoardRules.toStateGrid(board);
                saveBoard = BoardRules.buildBoard(values, states);
            }
            sbn = SbnCodec.encode(options, saveBoard, edit);
        } catch (Exception ex) {
            ex.printStackTrace();
            sbn = "error";
        }

        return sbn;
    }

    private String serializeBoard() {
        StringBuilder sb = new StringBuilder();

        // Cells are appended row by row with no separator, because loadState reads the string back
        // one character per cell. Values are written in base 36, so islands 10 and up take one too.
        for (int iy = 0; iy < values.length; iy++) {
            for (int ix = 0; ix < values[iy].length; ix++) {
                sb.append(Character.forDigit(values[iy][ix], Character.MAX_RADIX));
            }
        }

        return sb.toString();
    }

    /**
     * Clears the puzzle. Mode 201 sets every cell to region 1 and records it in moveHistory, while
     * modes 100 and 202 apply a zero-filled state grid and record an undo entry. Runs only when
     * needsRedraw is set.
     */
    public void resetBoard() {
        if(!needsRedraw)
            return;

        needsRedraw = false;
        int[][] reset;
        switch (mode) {
            case 201:
                reset = new int[board.getHeight()][board.getWidth()];
                for (int iy = 0; iy < board.getHeight(); iy++) {
                    for (int ix = 0; ix < board.getWidth(); ix++) {
                        reset[iy][ix] = 1;
                    }
                }
                this.applyUserValues(reset);
                return;
            case 202:
            case 100:
                reset = new int[board.getHeight()][board.getWidth()];
                this.applyValues(reset);
                return;
            default:
        }
    }

}

/*
 * Turns a puzzle code into a thumbnail bitmap and draws several square icon bitmaps. renderPuzzle
 * and renderPuzzleScaled decode the code into a Board and hand it to renderBoard. renderBoard
 * sizes the bitmap from Style values and draws the grid and outer band, then the cell colours,
 * region borders and marks, with each later layer painted over the earlier ones. The static path
 * templates are copied with new Path before any transform or offset, so the shared shapes never
 * move. Static state is shared across calls: the region colour table is filled once when the class
 * loads, and useAltStar is set by each render entry point and read by drawCellMarks.
 */
package com.synerel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import com.synerel.board.Board;
import com.synerel.board.BoardCell;
import com.synerel.board.BoardRules;
import com.synerel.board.CellState;
import com.synerel.codec.SbnCodec;
import com.synerel.error.BoardException;

public class PuzzleRenderer
{
    /**
     * Twenty colours, each with alpha 100 and random RGB, picked once at class load. The same
     * region id keeps its colour for the rest of the process, but colours can differ between runs.
     */
    static int[] regionColors = createRandomColors();

    /**
     * Written by renderPuzzle and renderPuzzleScaled and read by drawCellMarks. Being static, the
     * last value written applies to every later board render.
     */
    static boolean useAltStar = false;

    static Path starPath = createStarPath(20);
    static Path altStarPath = createHeartPath(20, 20);

    public static int iconSize = 100;
    public static float starScale = 0.45f;
    public static float innerScale = 0.8f;
    /**
     * Built once in the static initializer, so changing iconSize or starScale later does not
     * resize these paths. With the values shown, the outer star spans 45 pixels and the inner star
     * 36.
     */
    static Path scaledStarPath = createStarPath(iconSize*starScale);
    static Path innerStarPath = createStarPath(iconSize*starScale*innerScale);

    static Path heartPath = createHeartPath(iconSize*starScale, iconSize*starScale);
    static Path innerHeartPath = createHeartPath(iconSize*starScale*innerScale, iconSize*starScale*innerScale);


    /**
     * Starts at the top notch (w/2, h/5), traces the left lobe, runs down to the bottom point
     * (w/2, h), then up the right side and back to the notch, all inside a w by h box.
     */
    private static Path createHeartPath(float w, float h)
    {
        Path p = new Path();
        p.moveTo(w/2,h/5);
        p.cubicTo(w*5/14, 0, 0 ,h/15, w/28, h*2/5);
        p.cubicTo(w/14, h*2/3, w*3/7, h*5/6, w/2, h);
        p.cubicTo(w*4/7, h*5/6, w*13/14, h*2/3, w*27/28, h*2/5);
        p.cubicTo(w, h/15, w*9/14, 0,w/2, h/5);
        return p;
    }

    // Five-pointed star: alternates outer and inner vertices around the centre.
    private static Path createStarPath(float max)
    {
        // The outer radius is max/2, centred at (scale, scale), so the star fits a max by max box.
        // The inner vertices sit at half that radius, so for max 20 the radii are 10 and 5.
        float scale = max/2;
        float insetScale = scale/2;
        float angle = (float)Math.toRadians(72);
        float halfAngle = angle/2f;

        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        // (max, max/2) is the outer vertex at angle 0, the same point the first lineTo in the loop
        // reaches.
        p.moveTo(max,max/2);
        for (double i = 0; i < (float)Math.PI*2; i += angle)
        {
            // Each pass adds an outer vertex at angle i and an inner vertex 36 degrees further on,
            // halfway to the next outer one.
            p.lineTo((float)(scale*Math.cos(i) + scale),
                    (float)(scale*Math.sin(i) + scale));
            p.lineTo((float)(scale + insetScale*Math.cos(halfAngle+i)),
                    (float)(scale + insetScale*Math.sin(halfAngle+i)));
        }
        p.close();
        return p;
    }

    /**
     * Cell x begins at gridPadding + x*(cellSize+stepSize), which leaves a stepSize gap between
     * cells. With gridPadding 10, stepSize 2 and cellSize 50, cell (1,0) covers x from 62 to 112.
     * Cells with no region are filled green.
     */
    private static void drawCellColors(Canvas c, Board b, int cellSize)
    {
        Paint p = new Paint();
        for (int x = 0; x < b.getWidth(); x++)
        {
            for(int y = 0; y < b.getHeight(); y++)
            {
                p.setColor(b.getCell(x,y).hasRegion()
                        ? getRegionColor(b.getCell(x, y).getRegion().getId())
                        : Color.GREEN);
                int cellStep = cellSize + Style.stepSize;
                c.drawRect(new Rect(
                                Style.gridPadding + cellStep *x,
                                Style.gridPadding + cellStep *y,
                                Style.gridPadding + cellStep *x+ cellSize,
                                Style.gridPadding + cellStep *y+ cellSize),
                        p);
            }
        }
    }

    /**
     * Only the cell below and the cell to the right are compared, so each inner edge is checked
     * once. A line is drawn in the gap when the two regions differ. The method returns before the
     * loop when the board has no regions.
     */
    static void drawRegionBorders(Canvas c, Board board, int cellSize)
    {
        Paint paint = new Paint();
        paint.setStrokeWidth(Style.regionBorderWidth);
        paint.setColor(Style.textColor);
        if (!board.hasRegions()) return;

        for (int x = 0; x < board.getWidth(); x++)
        {
            for(int y = 0; y < board.getHeight(); y++)
            {
                BoardCell cell = board.getCell(x,y);
                if (BoardRules.inBounds(board, x, y+1))
                {
                    if (!board.getCell(x, y+1).getRegion().equals(cell.getRegion()))
                    {
                        // The border is one cell plus one gap plus the stroke width long, so
                        // neighbouring segments overlap at the corners. With stepSize 2,
                        // regionBorderWidth 6 and cellSize 50, the length is 58 and xOff 2, centring
                        // the overhang.
                        int width = Style.regionBorderWidth + Style.stepSize * 2 - Style.stepSize + cellSize;
                        int xOff = (Style.regionBorderWidth-Style.stepSize)/2;
                        int xPos = Style.gridPadding - Style.stepSize + (cellSize+Style.stepSize)*x - xOff;
                        // This is the start of the gap below row y. With gridPadding 10, stepSize
                        // 2 and cellSize 50, row 0 ends at 60, so yPos is 60.
                        float yPos = Style.gridPadding - Style.stepSize + (cellSize+Style.stepSize)*(y+1);
                        c.drawLine(xPos, yPos, xPos+width, yPos, paint);
                    }
                }
                if (BoardRules.inBounds(board, x+1, y))
                {
                    if (!board.getCell(x+1, y).getRegion().equals(cell.getRegion()))
                    {
                        int width = Style.regionBorderWidth + Style.stepSize*2 - Style.stepSize + cellSize;
                        int xOff = (Style.regionBorderWidth-Style.stepSize)/2;
                        // This is the vertical form of the check above, with the axes swapped: x
                        // sits in the gap after column x, and the segment starts xOff above the
                        // row.
                        int xPos = Style.gridPadding - Style.stepSize + (cellSize+Style.stepSize)*(x+1);
                        int yPos = Style.gridPadding - Style.stepSize + y*(cellSize+Style.stepSize) - xOff;
                        c.drawLine(xPos, yPos, xPos, yPos+width, paint);
                    }
                }
            }
        }
    }

    /**
     * Mark centres are placed with ColorConstants.boardPadding and borderWidth, while cell
     * rectangles use the Style spacing. A STAR cell gets a copy of the star or heart template,
     * centred on the cell. A NOT cell gets a dot of radius 3.
     */
    private static void drawCellMarks(Canvas c, Board board, int cellSize)
    {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(ColorConstants.highlightColor);
        int boardPadding = ColorConstants.boardPadding;
        int borderSize = ColorConstants.borderWidth;
        for (int x = 0; x < board.getWidth(); x++)
        {
            for (int y = 0; y < board.getHeight(); y++)
            {
                int gridStep = borderSize + cellSize;
                int cellHalf = cellSize/2;
                float cx = x * gridStep + boardPadding + cellHalf - 1;
                float cy = gridStep * y + boardPadding + cellHalf - 1;

                if (board.getState(x, y) == CellState.STAR)
                {
                    p.setColor(ColorConstants.textColor);

                    Path path;
                    RectF temp;
                    if (!useAltStar)
                    {
                        path = new Path(starPath);
                        Matrix matrix = new Matrix();
                        temp = new RectF();
                        path.computeBounds(temp, true);
                        // The star copy is turned 199 degrees about the centre of its own bounding
                        // box, so the turn does not move it away from its place.
                        matrix.postRotate(199, temp.centerX(), temp.centerY());
                        path.transform(matrix);
                        temp = new RectF();
                    }
                    else
                    {
                        path = new Path(altStarPath);
                        Matrix matrix = new Matrix();
                        temp = new RectF();
                        path.computeBounds(temp, true);
                        // A zero-degree rotation leaves the heart unchanged.
                        matrix.postRotate(0, temp.centerX(), temp.centerY());
                        path.transform(matrix);
                        temp = new RectF();
                    }

                    // The bounds are measured again after the transform, and the offset moves the
                    // shape's centre onto (cx, cy).
                    path.computeBounds(temp, true);
                    path.offset(cx-temp.centerX(), cy-temp.centerY());
                    c.drawPath(path, p);
                }
                else if (board.getState(x, y) == CellState.NOT)
                {
                    p.setColor(ColorConstants.textColor);
                    c.drawCircle(cx, cy, 3, p);
                }
            }
        }
    }
    private static int[] createRandomColors()
    {
        int[] colors = new int[20];
        for (int i = 0; i < colors.length; i++)
        {
            colors[i] = Color.argb(100,(int)(Math.random()*256), (int)(Math.random()*256),
                    (int)(Math.random()*256));
        }
        return colors;
    }

    /**
     * The full shape is drawn in outerColor, then the smaller inner shape in innerColor over it,
     * both centred on the icon. This leaves a rim of the first colour.
     */
    public static Bitmap createStarIcon(int outerColor, int innerColor, boolean isAlt)
    {
        // The bitmap starts transparent, so only the two shapes are visible.
        Bitmap b = Bitmap.createBitmap(iconSize,iconSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(outerColor);
        p.setAntiAlias(true);

        Path path;

        // This is the icon centre, 50 for the default iconSize of 100. Both shapes are offset so
        // their bounding-box centres land here.
        int hw = iconSize/2;
        int hh = iconSize/2;
        RectF temp;
        if (!isAlt)
        {
            Path outerPath = new Path(scaledStarPath);
            Matrix matrix = new Matrix();
            temp = new RectF();
            outerPath.computeBounds(temp, true);
            // The outer star gets the same 199-degree turn as the board marks, and the inner star
            // below is turned the same way so the two stay aligned.
            matrix.postRotate(199, temp.centerX(), temp.centerY());
            outerPath.transform(matrix);

            temp = new RectF();
            outerPath.computeBounds(temp, true);
            outerPath.offset(hw-temp.centerX(), hh-temp.centerY());
            c.drawPath(outerPath, p);

            path = new Path(innerStarPath);
            matrix = new Matrix();
            temp = new RectF();
            path.computeBounds(temp, true);
            matrix.postRotate(199, temp.centerX(), temp.centerY());
            path.transform(matrix);
            temp = new RectF();

        }
        else
        {
            Path outerPath = new Path(heartPath);
            Matrix matrix = new Matrix();
            temp = new RectF();
            outerPath.computeBounds(temp, true);
            // The matrix is identity, so the heart keeps its shape and only the centring offset
            // below moves it.
            outerPath.transform(matrix);

            temp = new RectF();
            outerPath.computeBounds(temp, true);
            outerPath.offset(hw-temp.centerX(), hh-temp.centerY());
            c.drawPath(outerPath, p);

            path = new Path(innerHeartPath);
            matrix = new Matrix();
            temp = new RectF();
            path.computeBounds(temp, true);
            path.transform(matrix);
            temp = new RectF();
        }
        // Both branches leave path holding the inner shape and temp holding a fresh rectangle. The
        // centring step is shared here before the inner shape is painted over the outer one.
        path.computeBounds(temp, true);
        path.offset(hw-temp.centerX(), hh-temp.centerY());

        p.setColor(innerColor);
        c.drawPath(path,p);
        return b;
    }

    /**
     * Ids 0 to 19 use the cached table. Any larger id calls SettingsStore.randomColor() on every
     * lookup instead.
     */
    private static int getRegionColor(int index)
    {
        if (index < regionColors.length) return regionColors[index];
        return SettingsStore.randomColor();
    }

    /**
     * The bitmap is cleared to transparent. A dark filled triangle (alpha 200) is drawn, and a
     * larger white stroked triangle is drawn over it. At width 100 the filled triangle is (30,20),
     * (30,80), (70,50) and is already centred.
     */
    public static Bitmap createPlayIcon(int deviceWidth)
    {
        Bitmap b = Bitmap.createBitmap(deviceWidth,deviceWidth, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        c.drawColor(0);

        Path triangle = new Path();
        triangle.setFillType(Path.FillType.EVEN_ODD);
        triangle.moveTo((int) (deviceWidth*.30), (int) (deviceWidth*.20));
        triangle.lineTo((int) (deviceWidth*.30), (int) (deviceWidth - deviceWidth*.20));
        triangle.lineTo((int) (deviceWidth - deviceWidth*.30), (int) (deviceWidth*.50));
        triangle.close();

        RectF temp = new RectF();
        triangle.computeBounds(temp, true);
        triangle.offset(deviceWidth/2-temp.centerX(), deviceWidth/2-temp.centerY());

        p.setColor(Color.BLACK);
        p.setAlpha(200);
        c.drawPath(triangle, p);

        triangle = new Path();
        triangle.setFillType(Path.FillType.EVEN_ODD);
        // Built from width + 40, this outline is larger than the fill. At width 100 it starts at
        // (42,28), (42,112), (98,70), and the offset below moves it to (24,8), (24,92), (80,50),
        // which includes a shift of 2 pixels to the right.
        triangle.moveTo((int) ((deviceWidth+40)*.30), (int) ((deviceWidth+40)*.20));
        triangle.lineTo((int) ((deviceWidth+40)*.30), (int) ((deviceWidth+40) - (deviceWidth+40)*.20));
        triangle.lineTo((int) ((deviceWidth+40) - (deviceWidth+40)*.30), (int) ((deviceWidth+40)*.50));
        triangle.close();

        temp = new RectF();
        triangle.computeBounds(temp, true);
        triangle.offset(deviceWidth/2-temp.centerX()+2f, deviceWidth/2-temp.centerY());
        p.setColor(Color.WHITE);
        p.setAlpha(245);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5f);
        c.drawPath(triangle, p);

        return b;
    }


    /**
     * Cells are square and sized from the board width alone, so the height follows from the row
     * count and a tall board gives a taller bitmap. A board of width 0 divides by zero here.
     */
    public static Bitmap renderBoard(Board board)
    {
        // Round down to divisible number
        int minSize = Style.thumbnailSize-Style.thumbnailMargin*2-Style.gridPadding*2-(board.getWidth()-1)*Style.stepSize;
        // This is integer division, rounding down. With thumbnailSize 300, thumbnailMargin 10,
        // gridPadding 10, stepSize 2 and width 8: minSize is 246 and cellScale is 30. finalW is
        // then 240 + 20 + 14 = 274, because the margin is not added back.
        int cellScale = minSize / board.getWidth();
        int fixedWidth = cellScale * board.getWidth() / board.getWidth();
        int finalW = fixedWidth*board.getWidth()+Style.gridPadding*2+Style.stepSize*(board.getWidth()-1);
        int finalH = fixedWidth*board.getHeight()+Style.gridPadding*2+Style.stepSize*(board.getHeight()-1);

        Bitmap b = Bitmap.createBitmap(finalW, finalH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);

        Paint gridPaint = new Paint();
        gridPaint.setColor(Style.gridColor);
        gridPaint.setStrokeWidth(Style.stepSize);
        int gridWidth = fixedWidth*board.getWidth() + Style.stepSize*(board.getWidth()-1);
        // The first inner line lies just after the first cell. Lines are only drawn between rows
        // and columns, so there are height-1 horizontal lines and width-1 vertical lines.
        int gridX = Style.gridPadding+fixedWidth;
        int gridY = Style.gridPadding+fixedWidth;
        for (int i = 0; i < board.getHeight()-1; i++)
        {
            c.drawLine(Style.gridPadding, gridY + i *(Style.stepSize+fixedWidth),
                    Style.gridPadding+gridWidth, gridY + i *(Style.stepSize+fixedWidth), gridPaint);
        }
        gridPaint.setColor(Style.gridColor);
        gridPaint.setStrokeWidth(Style.stepSize);
        int gridHeight = fixedWidth*board.getHeight() + Style.stepSize*(board.getHeight()-1);
        for (int i = 0; i < board.getWidth()-1; i++)
        {
            c.drawLine(gridX + i *(Style.stepSize+fixedWidth), Style.gridPadding,
                    gridX + i * (Style.stepSize+fixedWidth), Style.gridPadding+gridHeight, gridPaint);
        }

        // Outer border
        gridPaint.setColor(Style.backgroundColor);
        gridPaint.setStrokeWidth(Style.gridPadding);
        // Each stroke is gridPadding wide and centred gridPadding/2 in from an edge, so together
        // they cover the whole padding band around the grid.
        c.drawLine(0, Style.gridPadding/2, finalW, Style.gridPadding/2, gridPaint);
        c.drawLine(Style.gridPadding/2, 0, Style.gridPadding/2, finalH, gridPaint);
        c.drawLine(finalW-Style.gridPadding+Style.gridPadding/2, 0, finalW-Style.gridPadding+Style.gridPadding/2, finalH, gridPaint);
        c.drawLine(0, finalH-Style.gridPadding+Style.gridPadding/2, finalW, finalH-Style.gridPadding+Style.gridPadding/2, gridPaint);

        // The cell rectangles cover only the cells, so the grid lines stay visible in the gaps.
        // Region borders and then marks are painted on top.
        drawCellColors(c, board, fixedWidth);
        drawRegionBorders(c, board, fixedWidth);
        drawCellMarks(c, board, fixedWidth);
        return b;
    }
    /**
     * Style.thumbnailSize is global, so it is swapped in only for this render and the previous
     * value is put back afterwards.
     */
    public static Bitmap renderPuzzleScaled(String puzzle, int scaledDimension, boolean isDark)
    {
        // The flag is set before decoding, so it stays changed even when this method returns null.
        useAltStar = isDark;
        int oldSize = Style.thumbnailSize;
        Style.thumbnailSize = scaledDimension;
        Board b = null;
        try
        {
            // Unlike renderPuzzle, this decodes through decodeWithHints with true rather than
            // SbnCodec.decode.
            b = SbnCodec.decodeWithHints(puzzle, true);
        }
        catch (BoardException e)
        {
            // A code that does not decode has no image.
            Style.thumbnailSize = oldSize;
            return null;
        }
        Bitmap result = renderBoard(b);
        Style.thumbnailSize = oldSize;
        return result;
    }

    /**
     * This uses the global Style.thumbnailSize and sets the shared useAltStar flag, as
     * renderPuzzleScaled does.
     */
    public static Bitmap renderPuzzle(String puzzle, boolean isDark)
    {
        useAltStar = isDark;
        Board b = null;
        try
        {
            b = SbnCodec.decode(puzzle);
        }
        catch (BoardException e)
        {
            // A code that fails to decode prints its stack trace and yields null, so callers must
            // handle a missing bitmap.
            e.printStackTrace();
            return null;
        }
        return renderBoard(b);
    }

    public static Bitmap createLetterIcon(int deviceWidth)
    {
        Bitmap b = Bitmap.createBitmap(deviceWidth,deviceWidth, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        c.drawColor(0);

        // The text size is fixed at 120 whatever deviceWidth is.
        p.setTypeface(Typeface.create("serif", Typeface.BOLD));
        Rect bounds = new Rect();
        p.setTextSize(120f);
        p.getTextBounds("S", 0, 1, bounds);
        // The measured glyph bounds place the letter roughly at the centre. drawText's y is the
        // baseline, so half the height is added to drop the glyph down.
        c.drawText("S", deviceWidth /2-(bounds.width()/2), deviceWidth /2+(bounds.height()/2),p);

        return b;
    }
    public static Bitmap createHeartIcon(int deviceWidth)
    {
        Bitmap b = Bitmap.createBitmap(deviceWidth,deviceWidth, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        c.drawColor(0);
        // With deviceWidth 100, the white outline heart is 90 pixels and the filled heart is 70.
        // Both are centred and then raised by 5 pixels (5% of the width).
        int padding = 10;
        int outlineSize = deviceWidth - padding;
        Path path = createHeartPath(outlineSize - padding*2,outlineSize - padding*2);
        Matrix matrix = new Matrix();
        RectF temp = new RectF();
        path.computeBounds(temp, true);
        // A zero-degree rotation, so only the offsets below move the path.
        matrix.postRotate(0, temp.centerX(), temp.centerY());
        path.transform(matrix);

        temp = new RectF();
        path.computeBounds(temp, true);
        path.offset(deviceWidth/2-temp.centerX(), deviceWidth/2-temp.centerY());
        path.offset(0, -(int)(deviceWidth*.05));
        p.setColor(Color.BLACK);
        p.setAlpha(200);
        c.drawPath(path,p);

        path = createHeartPath(outlineSize,outlineSize);
        matrix = new Matrix();
        temp = new RectF();
        path.computeBounds(temp, true);
        matrix.postRotate(0, temp.centerX(), temp.centerY());
        path.transform(matrix);

        temp = new RectF();
        path.computeBounds(temp, true);
        path.offset(deviceWidth/2-temp.centerX(), deviceWidth/2-temp.centerY());
        path.offset(0f, -(int)(deviceWidth*.05));

        p.setColor(Color.WHITE);
        p.setAlpha(245);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5f);
        c.drawPath(path,p);

        return b;
    }
    /**
     * This follows createHeartIcon but uses stars turned 199 degrees and no upward shift. With
     * deviceWidth 100, the filled star spans 70 pixels and the outline star 90.
     */
    public static Bitmap createStarOutlineIcon(int deviceWidth)
    {
        Bitmap b = Bitmap.createBitmap(deviceWidth,deviceWidth, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        c.drawColor(0);
        int padding = 10;
        int outlineSize = deviceWidth - padding;
        Path path = createStarPath(outlineSize - padding*2);
        Matrix matrix = new Matrix();
        RectF temp = new RectF();
        path.computeBounds(temp, true);
        matrix.postRotate(199, temp.centerX(), temp.centerY());
        path.transform(matrix);

        temp = new RectF();
        path.computeBounds(temp, true);
        path.offset(deviceWidth/2-temp.centerX(), deviceWidth/2-temp.centerY());
        p.setColor(Color.BLACK);
        p.setAlpha(200);
        c.drawPath(path,p);
        // The outline star is centred on its own bounds again, because its size differs from the
        // filled star drawn above it.
        path = createStarPath(outlineSize);
        matrix = new Matrix();
        temp = new RectF();
        path.computeBounds(temp, true);
        matrix.postRotate(199, temp.centerX(), temp.centerY());
        path.transform(matrix);
        temp = new RectF();
        path.computeBounds(temp, true);
        path.offset(deviceWidth/2-temp.centerX(), deviceWidth/2-temp.centerY());

        p.setColor(Color.WHITE);
        p.setAlpha(245);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5f);
        c.drawPath(path,p);

        return b;
    }
}

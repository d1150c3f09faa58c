package app.grid.solve;

import app.grid.Grid;
import patterns.fix.BoardUtil;
import game.BoardStyle;
import game.Game;
import game.GameFrame;
import starbattle.grid.ext.RegionCopy;

/**
 * Square grid that is solved against a RingGrid.
 */
public class FullGrid extends Grid {

    /**
     * Instantiates and constructs a newly instantiated FullGrid of a given size.
     * <p>
     * 
     * @param size total number of columns and rows in the FullGrid
     */
    public FullGrid(int size) {
        setCells(new int[size][size]);
    }

    /**
     * Instantiates and constructs a FullGrid from the given cells.
     * <p>
     * 
     * @param cells 2D array of cells
     */
    public FullGrid(int[][] cells) {
        setCells(cells);
    }

    /**
     * Loads the given RingGrid into a new game frame and applies this grid's cells to it.
     * <p>
     * 
     * @param ring the RingGrid to be solved
     */
    public void solve(RingGrid ring) {
        // The game is sized from this grid's row count, so the ring should have the same size.
        Game game = new Game(getSize());
        RegionCopy bStarGrid = new RegionCopy(game);
        bStarGrid.setFlag(false);
        BoardStyle bStarStyle = new BoardStyle(bStarGrid);
        GameFrame frame = new GameFrame(bStarGrid, bStarStyle);
        // The ring's live array is passed, not a copy, so changes made by the frame reach the
        // ring.
        frame.loadBoard(ring.getCellsOrCopy(false));
        frame.applyState(getCellsOrCopy(false));
    }

    /**
     * Applies 1 to every cell of the current FullGrid instance.
     */
    public void fillWithOnes() {
        // Adds 1 to every cell, so an all-zero grid becomes all ones and isFilled then returns
        // true.
        BoardUtil.addToAll(getCells(), 1);
    }

    /**
     * True only when no cell is 0; negative values count as filled.
     */
    public boolean isFilled() {
        int[][] cells = getCells();
        for (int[] row : cells) {
            for (int j = 0; j < cells[0].length; j++) {
                if (row[j] == 0) {
                    return false;
                }
            }
        }
        return true;
    }
}

/*
 * Stand-in for the desktop window that FullGrid.solve shows a board in. The desktop renderer is
 * not part of this app: the frame keeps the regions and the cell states it is given and shows
 * nothing.
 */
package game;

import starbattle.grid.ext.RegionCopy;

public class GameFrame {

    private final RegionCopy regions;
    private final BoardStyle style;
    private int[][] board;
    private int[][] state;

    public GameFrame(RegionCopy regions, BoardStyle style) {
        this.regions = regions;
        this.style = style;
    }

    public void loadBoard(int[][] board) {
        this.board = board;
    }

    public void applyState(int[][] state) {
        this.state = state;
    }
}

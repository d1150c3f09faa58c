/*
 * Stand-in for the desktop renderer's board style that FullGrid.solve shows a board with. It only
 * keeps the region grid it styles; nothing is drawn.
 */
package game;

import starbattle.grid.ext.RegionCopy;

public class BoardStyle {

    private final RegionCopy regions;

    public BoardStyle(RegionCopy regions) {
        this.regions = regions;
    }
}

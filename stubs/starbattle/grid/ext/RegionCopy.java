/*
 * Stand-in for the desktop renderer's region grid that FullGrid.solve shows a board with. It keeps
 * the game and the flag it is given; nothing is drawn.
 */
package starbattle.grid.ext;

import game.Game;

public class RegionCopy {

    private final Game game;
    private boolean flag;

    public RegionCopy(Game game) {
        this.game = game;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}

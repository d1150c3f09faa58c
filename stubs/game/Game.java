/*
 * Stand-in for the desktop game engine that FullGrid.solve shows a board with. The desktop
 * renderer is not part of this app; this class only keeps the board size it is given.
 */
package game;

public class Game {

    private final int size;

    public Game(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}

package com.synerel.board;

import java.util.ArrayList;

/**
 * The rules of the puzzle and the conversions between boards and the int grids that the views
 * and the solver work on. Grids are indexed [row][column].
 */
public class BoardRules {

    /**
     * The cells that share a side with the given one.
     */
    public static ArrayList<BoardCell> getAdjacentCells(Board board, BoardCell cell) {
        ArrayList<BoardCell> adjacent = new ArrayList<>(4);
        // Offsets are {dx, dy}: left, right, up, down. Cells on an edge get three neighbours,
        // corner cells two.
        int[][] sides = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
        for (int[] side : sides) {
            int x = cell.getCol() + side[0];
            int y = cell.getRow() + side[1];
            if (inBounds(board, x, y)) {
                adjacent.add(board.getCell(x, y));
            }
        }
        return adjacent;
    }

    public static boolean inBounds(Board board, int x, int y) {
        return x >= 0 && y >= 0 && x < board.getWidth() && y < board.getHeight();
    }

    /**
     * Each cell holds its region's id plus one, or 0 when it has no region.
     */
    public static int[][] toRegionGrid(Board board) {
        // Row-major: a board 3 wide and 2 high gives grid[2][3], and cell x=2, y=1 lands in
        // grid[1][2].
        int[][] grid = new int[board.getHeight()][board.getWidth()];
        for (int x = 0; x < board.getWidth(); x++) {
            for (int y = 0; y < board.getHeight(); y++) {
                BoardCell cell = board.getCell(x, y);
                // Adding one keeps 0 free for no region, so region id 0 is stored as 1.
                grid[y][x] = cell.hasRegion() ? cell.getRegion().getId() + 1 : 0;
            }
        }
        return grid;
    }

    /**
     * Each cell holds the code of its mark: 0 blank, 1 not a star, 2 star.
     */
    public static int[][] toStateGrid(Board board) {
        int[][] grid = new int[board.getHeight()][board.getWidth()];
        for (int x = 0; x < board.getWidth(); x++) {
            for (int y = 0; y < board.getHeight(); y++) {
                grid[y][x] = board.getState(x, y).ordinal();
            }
        }
        return grid;
    }

    /**
     * The inverse of toRegionGrid and toStateGrid: a two-star board whose cells join region
     * value - 1 (none for 0) and carry the decoded marks.
     */
    public static Board buildBoard(int[][] regions, int[][] states) {
        // Width comes from the first row and height from the row count, so regions must not be
        // empty and states must be at least as large. The star target is always 2.
        Board board = new Board(regions[0].length, regions.length, 2);
        ArrayList<Island> islands = board.getRegions();
        for (int y = 0; y < regions.length; y++) {
            for (int x = 0; x < regions[0].length; x++) {
                BoardCell cell = board.getCell(x, y);
                if (regions[y][x] > 0) {
                    // Regions are created up to the highest value seen, so a first value of 5
                    // makes ids 0 to 4; ids that no cell uses stay empty.
                    while (islands.size() < regions[y][x]) {
                        islands.add(new Island(islands.size()));
                    }
                    Island island = islands.get(regions[y][x] - 1);
                    cell.setRegion(island);
                    island.getCells().add(cell);
                }
                cell.setState(decodeState(states[y][x]));
            }
        }
        return board;
    }

    /**
     * Codes outside 0 to 2 give BLANK.
     */
    public static CellState decodeState(int code) {
        // For example 2 gives STAR, while 3 or -1 give BLANK.
        return code >= 0 && code < CellState.values().length ? CellState.values()[code] : CellState.BLANK;
    }

    /**
     * A tap moves a cell from blank to not a star, then to star, then back to blank.
     */
    public static void cycleCell(Board board, int x, int y) {
        switch (board.getState(x, y)) {
            case BLANK:
                board.setState(x, y, CellState.NOT);
                break;
            case NOT:
                board.setState(x, y, CellState.STAR);
                break;
            // Covers STAR, which returns to blank.
            default:
                board.setState(x, y, CellState.BLANK);
        }
    }

    /**
     * True when every row, column and region holds the star target and no two stars touch, not
     * even at a corner.
     */
    public static boolean isSolved(Board board) {
        int[] rows = new int[board.getHeight()];
        int[] columns = new int[board.getWidth()];
        // Sized by the region list, so every region id must be below its size.
        int[] regions = new int[board.getRegions().size()];
        for (int x = 0; x < board.getWidth(); x++) {
            for (int y = 0; y < board.getHeight(); y++) {
                if (board.getState(x, y) != CellState.STAR) {
                    continue;
                }
                rows[y]++;
                columns[x]++;
                if (board.getCell(x, y).hasRegion()) {
                    regions[board.getCell(x, y).getRegion().getId()]++;
                }
                // All eight neighbours are checked, so touching at a corner fails as well.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        if ((dx != 0 || dy != 0) && inBounds(board, x + dx, y + dy)
                                && board.getState(x + dx, y + dy) == CellState.STAR) {
                            return false;
                        }
                    }
                }
            }
        }
        // Counted only after the scan; a region with no star counts 0 and fails unless the target
        // is 0.
        for (int[] counts : new int[][] { rows, columns, regions }) {
            for (int count : counts) {
                if (count != board.getStarTarget()) {
                    return false;
                }
            }
        }
        return true;
    }
}

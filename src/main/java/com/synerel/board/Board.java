package com.synerel.board;

import java.util.ArrayList;

/**
 * A puzzle board: a grid of cells indexed [x][y], the regions they form and the number of stars
 * each row, column and region must hold.
 */
public class Board {
    private final int width;
    private final int height;
    private final int starTarget;
    private final BoardCell[][] cells;
    private final ArrayList<Island> regions = new ArrayList<>();

    public Board(int width, int height, int starTarget) {
        this.width = width;
        this.height = height;
        this.starTarget = starTarget;
        // Cells are indexed [x][y], width first; BoardRules' int grids are [row][column], so
        // conversions swap the indices.
        cells = new BoardCell[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                cells[x][y] = new BoardCell(x, y);
            }
        }
    }

    /**
     * Copies the other board's regions and marks into new cells.
     */
    public Board(Board other) {
        // The delegated constructor makes new cells, so the copy shares no cell with other.
        this(other.width, other.height, other.starTarget);
        other.copyRegions(this);
        other.copyStates(this);
    }

    /**
     * The live array, so changes to it change this board.
     */
    public BoardCell[][] getCells() {
        return cells;
    }

    public ArrayList<Island> getRegions() {
        return regions;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSize() {
        return width;
    }

    public int getStarTarget() {
        return starTarget;
    }

    public BoardCell getCell(int x, int y) {
        return cells[x][y];
    }

    public CellState getState(int x, int y) {
        return cells[x][y].getState();
    }

    public void setState(int x, int y, CellState state) {
        cells[x][y].setState(state);
    }

    public boolean hasRegions() {
        return !regions.isEmpty();
    }

    /**
     * Gives the target board the regions of this one, cell by cell, over the smaller of the two
     * sizes. The target's cells keep their marks.
     */
    public void copyRegions(Board target) {
        // Regions are rebuilt with the same ids in the same order, so a region's id is also its
        // index in target.regions.
        target.regions.clear();
        for (Island island : regions) {
            target.regions.add(new Island(island.getId()));
        }
        // Cells beyond the smaller width or height are not visited.
        for (int x = 0; x < Math.min(width, target.width); x++) {
            for (int y = 0; y < Math.min(height, target.height); y++) {
                BoardCell cell = target.cells[x][y];
                // Cleared first so a cell without a region here loses any region it had in the
                // target.
                cell.setRegion(null);
                if (cells[x][y].hasRegion()) {
                    Island island = target.regions.get(cells[x][y].getRegion().getId());
                    cell.setRegion(island);
                    island.getCells().add(cell);
                }
            }
        }
    }

    /**
     * Gives the target board the marks of this one, over the smaller of the two sizes.
     */
    public void copyStates(Board target) {
        for (int x = 0; x < Math.min(width, target.width); x++) {
            for (int y = 0; y < Math.min(height, target.height); y++) {
                target.cells[x][y].setState(cells[x][y].getState());
            }
        }
    }
}

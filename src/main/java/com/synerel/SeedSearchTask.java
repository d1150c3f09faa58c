/*
 * Searches random star seeds on a background thread until one fits the island layout or the chosen
 * number of trials runs out. Each trial asks SolverFacade for a board and counts stars and cells
 * per region. It accepts the board when every locked region has exactly two stars and every other
 * non-empty region has an even, nonzero count. An accepted seed is normalized to 2s, stored in the
 * activity's lastSeedGrid and loaded. Progress and the final result go to the UI thread as
 * ProgressPost and ResultPost through the handler.
 */
package com.synerel;

import android.os.Handler;

import solver.facade.SolverFacade;

class SeedSearchTask implements Runnable
{
    /**
     * Indexed by region id minus one, and cleared at the start of every trial.
     */
    final int[] starCounts;
    final int[] regionSizes;
    final SearchButtonListener listener;
    final Handler handler;
    /**
     * The activity's lockedIslands array itself, by reference; true marks a region that must hold
     * exactly two stars.
     */
    final boolean[] starRegions;
    int foundIndex;
    int size;
    boolean error;


    SeedSearchTask(SearchButtonListener listener, Handler handler)
    {
        this.listener = listener;
        this.handler = handler;

        error = false;
        foundIndex = 0;
        starRegions = listener.fragment.activity.lockedIslands;

        size = listener.fragment.activity.puzzle.getBoardSize();

        starCounts = new int[listener.fragment.activity.puzzle.getBoardSize()];
        regionSizes = new int[listener.fragment.activity.puzzle.getBoardSize()];
    }

    @Override
    public void run() {
        String selItem = listener.spinner.getSelectedItem().toString();
        // "10000 Trials" splits into "10000" and "Trials", giving 10000. Text that does not parse
        // keeps the default of 1000.
        String[] split = selItem.split(" ", -1);
        int numTrials = 1000;
        int[][] currentSeed = null, islandBoard = listener.fragment.activity.puzzle.getIslandBoard();

        try {
            numTrials = Integer.parseInt(split[0]);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        boolean found = true;
        int trial = 0;

        for (trial = 0; trial < numTrials; trial++) {
            // Progress is posted on trials 0, 100, 200 and so on.
            if ((trial % 100) == 0) {
                handler.post(new ProgressPost(this, trial, numTrials));
            }

            // found is reset every trial and cleared by any failed check or exception, so a loop
            // that runs to its end without the break posts false.
            found = true;

            try {
                currentSeed = SolverFacade.createBoard(size);

                // Reset the star and region counters
                for (int reg = 0; reg < starCounts.length; reg++) {
                    starCounts[reg] = 0;
                    regionSizes[reg] = 0;
                }

                for (int row = 0; row < islandBoard.length; row++) {
                    for (int col = 0; col < islandBoard[0].length; col++) {
                        // Region ids on the island board start at 1, hence the minus one. An id
                        // above the board size throws, and only that trial fails.
                        regionSizes[islandBoard[row][col] - 1]++;    // Calculate the region size

                        if (currentSeed[row][col] != 0)
                            starCounts[islandBoard[row][col] - 1]++;   // Count the stars in the region
                    }
                }

                for (int reg = 0; reg < starCounts.length; reg++) {
                    // Starred regions
                    if (starRegions[reg]) {
                        if (starCounts[reg] != 2) found = false;
                    } else {
                        // Example: a region of 6 cells with 4 stars passes, while one with 3 stars
                        // or 0 stars fails. A region with no cells is skipped.
                        if ((regionSizes[reg] != 0) && ((starCounts[reg] == 0) || ((starCounts[reg] % 2) != 0))) {
                            found = false;
                        }
                    }
                }


                if (found) {
                    foundIndex = trial;

                    // Same normalization as the star seed button: nonzero cells become 2 in both
                    // the seed and lastSeedGrid.
                    listener.fragment.activity.lastSeedGrid = new int[currentSeed.length][currentSeed.length];

                    for (int row = 0; row < currentSeed.length; row++) {
                        for (int col = 0; col < currentSeed[0].length; col++) {
                            if (currentSeed[row][col] != 0) {
                                currentSeed[row][col] = 2;
                                listener.fragment.activity.lastSeedGrid[row][col] = currentSeed[row][col];
                            }

                        }
                    }
                    listener.fragment.activity.puzzle.loadBoard(currentSeed);
                    break;
                }
            } catch (Exception e) {
                // A failed trial is skipped
                found = false;
            }

        }

        // Posted once, whether or not a seed was found; foundIndex stays 0 when none was.
        handler.post(new ResultPost(this, found, foundIndex));
    }

}

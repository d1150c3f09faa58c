package app.solver;

import app.grid.solve.RingGrid;
import patterns.fix.BoardUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StarBattleSolver {
    /**
     * Queues the units affected by a new mark by bumping their counters; value 1 here is "not
     * star" and value 2 is "star", matching placeMark, so both branches count row and column.
     */
    private static void queueAffectedUnits(int[] islandCounters, int x, int y, int value, int[][] islandGrid, boolean useExtended) {
        if (value == 2) {
            // Counter layout shared with changedIsland: [0, n) are islands (grid value minus one),
            // [n, 2n) are rows, [2n, 3n) are columns. For n = 8 a star at (3, 5) in island 2 bumps
            // indexes 1, 11 and 21.
            islandCounters[islandGrid[x][y] - 1]++;
            islandCounters[islandGrid.length + x]++;
            islandCounters[islandGrid.length * 2 + y]++;
        } else {
            // With the extended context a non-star touches every island that meets its row or its
            // column, so all of them are queued again; an island can be bumped more than once,
            // which only matters as non-zero.
            if (useExtended) {
                islandCounters[islandGrid.length + x]++;
                islandCounters[islandGrid.length * 2 + y]++;

                for (int i = 0; i < islandGrid.length; i++) {
                    islandCounters[islandGrid[x][i] - 1]++;
                    islandCounters[islandGrid[i][y] - 1]++;
                }
            } else {
                islandCounters[islandGrid[x][y] - 1]++;
                islandCounters[islandGrid.length + x]++;
                islandCounters[islandGrid.length * 2 + y]++;
            }
        }
    }

    /**
     * Reads the per-row and per-column pair counts gathered by updateCounters and resets them as
     * it goes, so every call leaves rowCounts all zero for the next unit.
     */
    private static void applyRowRule(int[][] rowCounts, int nFieldsInUnion, int nFieldsInIsland, Island island, int islandIndex, int[] globalChanged, int[][] islandGrid, boolean useExtended, int[][] neighborMarks, Island[] islands) {
        // Only islands own usedRows and usedColumns in this rule; a row or column unit passed in
        // is ignored, and its counts stay as they are.
        if (islandIndex >= islandGrid.length) {
            return;
        }

        for (int i = 0; i < rowCounts[0].length; i++) {
            // A line counted by every visited pair is one this island must use, so the island
            // claims it and every other island crossing it is queued again.
            if (rowCounts[0][i] == nFieldsInUnion) {
                // tryAddRow returns false when the row is already claimed, so a line is announced
                // to other units only once.
                if (island.tryAddRow(i)) {
                    if (useExtended) {
                        eliminateRowPairs(neighborMarks, nFieldsInIsland, islandGrid, 0, i, islands);
                    }

                    for (int k = 0; k < islandGrid[0].length; k++) {
                        if (islandGrid[i][k] - 1 != islandIndex) {
                            globalChanged[islandGrid[i][k] - 1]++;
                        }
                    }
                }
            }
            // reset the row counter
            rowCounts[0][i] = 0;
            if (rowCounts[1][i] == nFieldsInUnion) {
                if (island.tryAddColumn(i)) {
                    if (useExtended) {
                        eliminateRowPairs(neighborMarks, nFieldsInIsland, islandGrid, 1, i, islands);
                    }

                    for (int[] ints : islandGrid) {
                        if (ints[i] - 1 != islandIndex) {
                            globalChanged[ints[i] - 1]++;
                        }
                    }
                }
            }

            rowCounts[1][i] = 0;
        }
    }

    /**
     * When two islands both claim the same row or column, those two islands fill its two stars, so
     * every other cell of that line is set to the mark value that propagateMarks treats as "no
     * star".
     */
    private static void eliminateRowPairs(int[][] neighborMarks, int nFieldsInIsland, int[][] islandGrid, int rowColumn, int index, Island[] islands) {
        int size = neighborMarks.length;

        // for every island using this row, check if another island uses it as well
        if (rowColumn == 0) {
            for (int fst = 0; fst < size; fst++) {
                if (!islands[fst].hasRow(index)) {
                    continue;
                }

                // snd starts above fst, so each unordered pair is handled once and the fst == snd
                // test never fires.
                for (int snd = fst + 1; snd < size; snd++) {
                    if (fst == snd || !islands[snd].hasRow(index)) {
                        continue;
                    }


                    // both islands use the row: mark the fields of the other islands
                    for (int i = 0; i < size; i++) {
                        // Grid values are island indexes plus one, hence fst + 1 and snd + 1.
                        if (islandGrid[index][i] != (fst + 1) && islandGrid[index][i] != snd + 1) {
                            neighborMarks[index][i] = nFieldsInIsland;
                        }
                    }
                }
            }
        } else {
            for (int fst = 0; fst < size; fst++) {
                if (!islands[fst].hasColumn(index)) {
                    continue;
                }

                for (int snd = fst + 1; snd < size; snd++) {
                    if (fst == snd || !islands[snd].hasColumn(index)) {
                        continue;
                    }

                    // both islands use the column: mark the fields of the other islands
                    for (int i = 0; i < size; i++) {
                        if (islandGrid[i][index] != (fst + 1) && islandGrid[i][index] != snd + 1) {
                            neighborMarks[i][index] = nFieldsInIsland;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the counts from solveIsland into marks. In the unit under study, a cell hit by every
     * pair gets a star and a cell hit by none gets no star; outside it, a cell next to every pair
     * gets no star. nFieldsInIsland of 0 means no pair was found, so nothing is concluded.
     */
    private static void propagateMarks(int[][] fieldMarks, int nFieldsInIsland, int[][] markRegions, int[][] neighborMarks, int[][] islandGrid, int targetIndex, Island[] islands, int[] globalChanged, boolean useExtended) {
        final int size = islandGrid.length;
        if (nFieldsInIsland == 0) {
            return;
        }

        // fields of the unit covered by every pair get a star, fields covered by no pair get none;
        // fields of other units next to every pair get no star
        for (int i = 0; i < islandGrid.length; i++) {
            for (int j = 0; j < islandGrid[0].length; j++) {
                // targetIndex uses the same three-part layout as the counters: below n an island,
                // below 2n a row, otherwise a column.
                if (targetIndex < islandGrid.length) {
                    // checking flood was run from an island
                    if (islandGrid[i][j] - 1 == targetIndex) {
                        // != 2 keeps an existing star from being placed twice and its star
                        // counters from being bumped again.
                        if (markRegions[i][j] == nFieldsInIsland && fieldMarks[i][j] != 2) {
                            queueAffectedUnits(globalChanged, i, j, 2, islandGrid, useExtended);
                            placeMark(fieldMarks, 2, i, j, islands, targetIndex);
                            islands[targetIndex].removeRowColumn(i, j);
                        } else if (markRegions[i][j] == 0 && fieldMarks[i][j] == 0) {
                            queueAffectedUnits(globalChanged, i, j, 1, islandGrid, useExtended);
                            placeMark(fieldMarks, 1, i, j, islands, targetIndex);
                        } else if (nFieldsInIsland == -100 && (fieldMarks[i][j] == 0)) {
                            // if the union is invalid in some way, set the whole unit under consideration to not_star
                            queueAffectedUnits(globalChanged, i, j, 1, islandGrid, useExtended);
                            placeMark(fieldMarks, 1, i, j, islands, targetIndex);
                        }
                    } else if (neighborMarks[i][j] == nFieldsInIsland && fieldMarks[i][j] == 0) {
                        queueAffectedUnits(globalChanged, i, j, 1, islandGrid, useExtended);
                        // Cells outside the studied unit are credited to their own island, so
                        // placeMark drops them from the right cell list.
                        placeMark(fieldMarks, 1, i, j, islands, islandGrid[i][j] - 1);
                    }
                } else if (targetIndex < islandGrid.length * 2) {
                    // checking flood was run from a row
                    final int islandIndex = islandGrid[i][j] - 1;
                    // For a row unit the studied cells are those whose row equals targetIndex - n;
                    // e.g. n = 8 and targetIndex 11 means row 3.
                    if (targetIndex - size == i) {
                        if (markRegions[i][j] == nFieldsInIsland && fieldMarks[i][j] != 2) {
                            queueAffectedUnits(globalChanged, i, j, 2, islandGrid, useExtended);
                            placeMark(fieldMarks, 2, i, j, islands, islandIndex);
                            islands[islandIndex].removeRowColumn(i, j);
                        } else if (markRegions[i][j] == 0 && fieldMarks[i][j] == 0) {
                            queueAffectedUnits(globalChanged, i, j, 1, islandGrid, useExtended);
                            placeMark(fieldMarks, 1, i, j, islands, islandIndex);
                        } else if (nFieldsInIsland == -100 && (fieldMarks[i][j] == 0)) {
                            // if the union is invalid in some way, set the whole row under consideration to not_star
                            queueAffectedUnits(globalChanged, i, j, 1, islandGrid, useExtended);
                            placeMark(fieldMarks, 1, i, j, islands, islandIndex);
                        }
                    } else if (neighborMarks[i][j] == nFieldsInIsland && fieldMarks[i][j] == 0) {
                        queueAffectedUnits(globalChanged, i, j, 1, islandGrid, useExtended);
                        placeMark(fieldMarks, 1, i, j, islands, islandIndex);
                    }
                } else {
                    // checking flood was run from a column
                    if (targetIndex - size * 2 == j) {
                        if (markRegions[i][j] == nFieldsInIsland && fieldMarks[i][j] != 2) {
                            final int islandIndex = islandGrid[i][j] - 1;
                            queueAffectedUnits(globalChanged, i, j, 2, islandGrid, useExtended);
                            placeMark(fieldMarks, 2, i, j, islands, islandIndex);
                            islands[islandIndex].removeRowColumn(i, j);
                        } else if (markRegions[i][j] == 0 && fieldMarks[i][j] == 0) {
                            queueAffectedUnits(globalChanged, i, j, 1, islandGrid, useExtended);
                            placeMark(fieldMarks, 1, i, j, islands, islandGrid[i][j] - 1);
                        } else if (nFieldsInIsland == -100 && (fieldMarks[i][j] == 0)) {
                            // if the union is invalid in some way, set the whole column under consideration to not_star
                            queueAffectedUnits(globalChanged, i, j, 1, islandGrid, useExtended);
                            placeMark(fieldMarks, 1, i, j, islands, islandGrid[i][j] - 1);
                        }
                    } else if (neighborMarks[i][j] == nFieldsInIsland && fieldMarks[i][j] == 0) {
                        queueAffectedUnits(globalChanged, i, j, 1, islandGrid, useExtended);
                        placeMark(fieldMarks, 1, i, j, islands, islandGrid[i][j] - 1);
                    }
                }
            }
        }
    }


    /**
     * Enumerates every legal way to put the unit's remaining stars: with none placed, every pair
     * of its free cells that do not touch; with one placed, that star paired with each free cell
     * not next to it. Returns the number of pairs counted into markRegions, or -100 when the unit
     * is already full.
     */
    private static int solveIsland(int islandIndex, Island[] islands, int[][] islandGrid, int[] globalChanged, int[][] markRegions, int[][] neighborMarks, int[][] rowCounts, int[][] neighborhood, boolean useCarefulStarPlacement, boolean useUniversalElimination, boolean useExtended, boolean useUniversalBlockableLines, int[][] fieldMarks) {
        int rowLikeEliminations = 0;
        int nFieldsInIsland = 0;
        if (islands[islandIndex].starCount == 0) {
            for (int i = 0; i < islands[islandIndex].cells.size(); i++) {
                int startx = islands[islandIndex].cells.get(i).x;
                int starty = islands[islandIndex].cells.get(i).y;

                // buildNeighbourhood clears and rebuilds the shared scratch array for each start
                // cell, so the check below only sees the current start.
                buildNeighbourhood(startx, starty, neighborhood);

                // j starts past i so each pair is visited once.
                for (int j = i + 1; j < islands[islandIndex].cells.size(); j++) {
                    int nextx = islands[islandIndex].cells.get(j).x;
                    int nexty = islands[islandIndex].cells.get(j).y;

                    // skip fields next to the start field or already marked
                    if (neighborhood[nextx][nexty] != 0 || fieldMarks[nextx][nexty] != 0) {
                        continue;
                    }

                    // count the rows and columns covered by this pair
                    if (useUniversalElimination || useUniversalBlockableLines) {
                        // Counting happens before the placement checks, so rowLikeEliminations
                        // includes pairs later rejected; applyRowRule compares against this total,
                        // not nFieldsInIsland.
                        updateCounters(rowCounts, startx, starty, nextx, nexty, islands[islandIndex], islandIndex);
                        rowLikeEliminations++;
                    }

                    if (useCarefulStarPlacement) {
                        // check if stars can be physically in the fields
                        if (!canPlaceStar(startx, starty, nextx, nexty, fieldMarks)) {
                            continue;
                        }

                        // check if it is fine to mark the field
                        if (useUniversalElimination) {
                            if (hasNoStarConflict(startx, starty, nextx, nexty, islands, islandGrid, islandIndex)) {
                                markNeighbourhood(markRegions, neighborMarks, startx, starty, nextx, nexty, useExtended, fieldMarks, islands);
                                nFieldsInIsland++;
                            }
                        } else {
                            markNeighbourhood(markRegions, neighborMarks, startx, starty, nextx, nexty, useExtended, fieldMarks, islands);
                            nFieldsInIsland++;
                        }
                    } else {
                        markNeighbourhood(markRegions, neighborMarks, startx, starty, nextx, nexty, useExtended, fieldMarks, islands);
                        nFieldsInIsland++;
                    }
                }
            }
        } else if (islands[islandIndex].starCount == 1) {
            // With one star placed, that star is fixed as the first cell of every pair, so
            // firstRow/firstCol must be set by placeMark first.
            int startx = islands[islandIndex].firstRow;
            int starty = islands[islandIndex].firstCol;

            buildNeighbourhood(startx, starty, neighborhood);

            for (int i = 0; i < islands[islandIndex].cells.size(); i++) {
                int nextx = islands[islandIndex].cells.get(i).x;
                int nexty = islands[islandIndex].cells.get(i).y;

                // skip fields next to the placed star or already marked
                if (neighborhood[nextx][nexty] != 0 || fieldMarks[nextx][nexty] != 0) {
                    continue;
                }

                // count the rows and columns covered by this pair
                if (useUniversalElimination || useUniversalBlockableLines) {
                    updateCounters(rowCounts, startx, starty, nextx, nexty, islands[islandIndex], islandIndex);
                    rowLikeEliminations++;
                }

                if (useCarefulStarPlacement) {
                    if (!canPlaceStar(startx, starty, nextx, nexty, fieldMarks)) {
                        continue;
                    }

                    // check if it is fine to mark the field
                    if (useUniversalElimination) {
                        if (hasNoStarConflict(startx, starty, nextx, nexty, islands, islandGrid, islandIndex)) {
                            markNeighbourhood(markRegions, neighborMarks, startx, starty, nextx, nexty, useExtended, fieldMarks, islands);
                            nFieldsInIsland++;
                        }
                    } else {
                        markNeighbourhood(markRegions, neighborMarks, startx, starty, nextx, nexty, useExtended, fieldMarks, islands);
                        nFieldsInIsland++;
                    }
                } else {
                    markNeighbourhood(markRegions, neighborMarks, startx, starty, nextx, nexty, useExtended, fieldMarks, islands);
                    nFieldsInIsland++;
                }
            }
        } else if (islands[islandIndex].starCount == 2) {
            // A unit with two stars has nothing left to place; the caller reads -100 as "mark all
            // remaining cells as not star".
            return -100;
        } else {
            System.out.println("Error in Solver: an Island has been marked with an invalid number of stars.");
        }

        if (useUniversalElimination || useUniversalBlockableLines) {
            applyRowRule(rowCounts, rowLikeEliminations, nFieldsInIsland, islands[islandIndex], islandIndex, globalChanged, islandGrid, useUniversalBlockableLines, neighborMarks, islands);
        }

        return nFieldsInIsland;
    }

    /**
     * For a pair sharing a row or column, rejects it when that line already has a star elsewhere,
     * since the compare only passes when the start cell itself is a star.
     */
    private static boolean canPlaceStar(int x1, int y1, int x2, int y2, int[][] fieldMarks) {
        // check if stars can be physically in the fields
        if (x1 == x2) {
            for (int i = 0; i < fieldMarks[0].length; i++) {
                if (fieldMarks[x1][i] == 2) {
                    if (fieldMarks[x1][i] != fieldMarks[x1][y1])
                        return false;
                }
            }
        }
        if (y1 == y2) {
            for (int[] fieldMark : fieldMarks) {
                if (fieldMark[y1] == 2) {
                    if (fieldMark[y1] != fieldMarks[x1][y1]) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Rejects a pair whose shared row or column is already claimed by a different island, since
     * that island will take the stars there. Row and column units skip this check.
     */
    private static boolean hasNoStarConflict(int startx, int starty, int nextx, int nexty, Island[] islands, int[][] islandGrid, int islandIndex) {
        // reject the pair if its shared row or column is already used by another island
        if (islandIndex >= islandGrid.length) {
            return true;
        }

        // Each other island is looked up once per call, even when it covers several cells of the
        // line.
        List<Integer> accountedIslands = new ArrayList<>();


        if (startx == nextx) {
            for (int i = 0; i < islandGrid[0].length; i++) {
                if (islandGrid[startx][i] != islandGrid[startx][starty] && !accountedIslands.contains(islandGrid[startx][i])) {
                    accountedIslands.add(islandGrid[startx][i]);
                    if (islands[islandGrid[startx][i] - 1].hasRow(startx)) {
                        return false;
                    }
                }
            }
        }
        if (starty == nexty) {
            for (int[] ints : islandGrid) {
                if (ints[starty] != islandGrid[startx][starty] && !accountedIslands.contains(ints[starty])) {
                    accountedIslands.add(ints[starty]);
                    if (islands[ints[starty] - 1].hasColumn(starty)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Updates the row and column counters after a pair of fields has been visited.
     *
     * @param rowCounters Counters for the rows and columns
     * @param startx Coordinates of the starting field
     * @param starty Coordinates of the starting field
     * @param nextx Coordinates of the field that is being checked
     * @param nexty Coordinates of the field that is being checked
     * @param currentIsland Island for which the check is being executed
     * @param islandIndex Index of the island
     */
    private static void updateCounters(int[][] rowCounters, int startx, int starty, int nextx, int nexty, Island currentIsland, int islandIndex) {
        // Only islands keep counts; row and column units leave rowCounters untouched.
        if (islandIndex >= rowCounters[0].length) {
            return;
        }
        // A cell that is already a star of this island is left out, so a placed star does not
        // count its own row and column.
        if (!currentIsland.hasCell(startx, starty)) {
            // count rows
            rowCounters[0][startx]++;
            rowCounters[1][starty]++;
        }
        if (!currentIsland.hasCell(nextx, nexty)) {
            // count rows
            if (nextx != startx)
                rowCounters[0][nextx]++;
            if (nexty != starty)
                rowCounters[1][nexty]++;
        }
    }

    /**
     * Adds one pair to the tallies: markRegions counts how often each cell holds a star of a pair,
     * neighborMarks how often each cell touches one. The neighbours list keeps a cell from being
     * counted twice within one pair.
     */
    private static void markNeighbourhood(int[][] markRegions, int[][] neighborMarks, int startx, int starty, int nextx, int nexty, boolean useExtended, int[][] fieldMarks, Island[] islands) {
        // get possible neighbor fields
        List<BoardUtil.Point> neighbors = new ArrayList<>();

        markRegions[startx][starty]++;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                // check if index is valid
                if (startx + i < 0 || startx + i >= markRegions.length) {
                    continue;
                }
                // Bounds use markRegions.length for both axes, so the board is assumed square.
                if (starty + j < 0 || starty + j >= markRegions.length) {
                    continue;
                }

                neighborMarks[startx + i][starty + j]++;
                neighbors.add(new BoardUtil.Point(startx + i, starty + j));
            }
        }
        markRegions[nextx][nexty]++;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {

                // check if index is valid
                if (nextx + i < 0 || nextx + i >= markRegions.length) {
                    continue;
                }
                if (nexty + j < 0 || nexty + j >= markRegions.length) {
                    continue;
                }

                // skip neighbors already marked for the first field
                boolean hasBeenMarked = true;
                for (int k = 0; k < neighbors.size(); k++) {
                    if (neighbors.get(k).x == nextx + i && neighbors.get(k).y == nexty + j) {
                        hasBeenMarked = false;
                        break;
                    }
                }

                if (hasBeenMarked) {
                    neighborMarks[nextx + i][nexty + j]++;
                    neighbors.add(new BoardUtil.Point(nextx + i, nexty + j));
                }
            }
        }
        // With the extended context, a pair also rules out the rest of any row or column where it
        // would finish the second star.
        if (useExtended) {
            if (startx == nextx) {
                // mark fields in the shared row
                for (int i = 0; i < neighborMarks.length; i++) {
                    boolean hasBeenMarked = true;
                    for (int k = 0; k < neighbors.size(); k++) {
                        if (neighbors.get(k).y == i && neighbors.get(k).x == startx) {
                            hasBeenMarked = false;
                            break;
                        }
                    }

                    if (hasBeenMarked) {
                        neighborMarks[startx][i]++;
                        neighbors.add(new BoardUtil.Point(startx, i));
                    }
                }
            } else {
                // Row units sit at n + row in islands; a row already holding one star is filled by
                // this pair's star, so its remaining cells are counted as touched.
                if (islands[neighborMarks.length + startx].starCount == 1 && fieldMarks[startx][starty] != 2) {
                    // mark the row of the first star
                    // check each field if it has been marked already and not mark it in this case
                    for (int i = 0; i < neighborMarks.length; i++) {
                        boolean hasBeenMarked = true;
                        for (int k = 0; k < neighbors.size(); k++) {
                            if (neighbors.get(k).y == i && neighbors.get(k).x == startx) {
                                hasBeenMarked = false;
                                break;
                            }
                        }

                        if (hasBeenMarked) {
                            neighborMarks[startx][i]++;
                            neighbors.add(new BoardUtil.Point(startx, i));
                        }
                    }
                }
                // mark the row of the second star
                // check each field if it has been marked already and not mark it in this case
                if (islands[neighborMarks.length + nextx].starCount == 1) {
                    for (int i = 0; i < neighborMarks.length; i++) {
                        boolean hasBeenMarked = true;
                        for (int k = 0; k < neighbors.size(); k++) {
                            if (neighbors.get(k).y == i && neighbors.get(k).x == nextx) {
                                hasBeenMarked = false;
                                break;
                            }
                        }

                        if (hasBeenMarked) {
                            neighborMarks[nextx][i]++;
                            neighbors.add(new BoardUtil.Point(nextx, i));
                        }
                    }
                }
            }

            if (starty == nexty) {
                // mark fields in the shared column
                for (int i = 0; i < neighborMarks.length; i++) {
                    boolean hasBeenMarked = true;
                    for (int k = 0; k < neighbors.size(); k++) {
                        if (neighbors.get(k).x == i && neighbors.get(k).y == starty) {
                            hasBeenMarked = false;
                            break;
                        }
                    }

                    if (hasBeenMarked) {
                        neighborMarks[i][starty]++;
                    }
                }
            } else {
                if (islands[neighborMarks.length * 2 + starty].starCount == 1 && fieldMarks[startx][starty] != 2) {
                    // mark the column of the first star
                    // check each field if it has been marked already and not mark it in this case
                    for (int i = 0; i < neighborMarks.length; i++) {
                        boolean hasBeenMarked = true;
                        for (int k = 0; k < neighbors.size(); k++) {
                            if (neighbors.get(k).x == i && neighbors.get(k).y == starty) {
                                hasBeenMarked = false;
                                break;
                            }
                        }

                        if (hasBeenMarked) {
                            neighborMarks[i][starty]++;
                        }
                    }
                }
                // mark the column of the second star
                // check each field if it has been marked already and not mark it in this case
                if (islands[neighborMarks.length * 2 + nexty].starCount == 1) {
                    for (int i = 0; i < neighborMarks.length; i++) {
                        boolean hasBeenMarked = true;
                        for (int k = 0; k < neighbors.size(); k++) {
                            if (neighbors.get(k).x == i && neighbors.get(k).y == nexty) {
                                hasBeenMarked = false;
                                break;
                            }
                        }

                        if (hasBeenMarked) {
                            neighborMarks[i][nexty]++;
                        }
                    }
                }
            }

        }
    }

    /**
     * Writes a mark (1 "not star", 2 "star") and keeps the unit records in step. Any other value
     * is ignored. A star updates the island, row and column records; every mark takes the cell out
     * of all three cell lists.
     */
    private static void placeMark(int[][] fieldMarks, int value, int x, int y, Island[] islands, int islandIndex) {
        final int size = fieldMarks.length;
        if (value != 2 && value != 1) {
            return;
        }

        fieldMarks[x][y] = value;


        // update island properties
        if (value == 2) {
            // Only the first two stars are recorded; a third leaves starCount at 2.
            if (islands[islandIndex].starCount == 0) {
                islands[islandIndex].firstRow = x;
                islands[islandIndex].firstCol = y;
                islands[islandIndex].starCount++;
            } else if (islands[islandIndex].starCount == 1) {
                islands[islandIndex].secondRow = x;
                islands[islandIndex].secondCol = y;
                islands[islandIndex].starCount++;
            }

            if (islands[size + x].starCount == 0) {
                islands[size + x].firstRow = x;
                islands[size + x].firstCol = y;
                islands[size + x].starCount++;
            } else if (islands[size + x].starCount == 1) {
                islands[size + x].secondRow = x;
                islands[size + x].secondCol = y;
                islands[size + x].starCount++;
            }

            if (islands[size * 2 + y].starCount == 0) {
                islands[size * 2 + y].firstRow = x;
                islands[size * 2 + y].firstCol = y;
                islands[size * 2 + y].starCount++;
            } else if (islands[size * 2 + y].starCount == 1) {
                islands[size * 2 + y].secondRow = x;
                islands[size * 2 + y].secondCol = y;
                islands[size * 2 + y].starCount++;
            }
        }

        // remove entry from cells
        for (int i = 0; i < islands[islandIndex].cells.size(); i++) {
            if (islands[islandIndex].cells.get(i).x == x && islands[islandIndex].cells.get(i).y == y) {
                // Removing by position while counting up skips the element that shifts into slot
                // i; a cell appears at most once in a list built by coordinates, so at most one
                // match is expected here.
                islands[islandIndex].cells.remove(i);
            }
        }
        // remove from rows and columns
        for (int i = 0; i < islands[size + x].cells.size(); i++) {
            if (islands[size + x].cells.get(i).x == x && islands[size + x].cells.get(i).y == y) {
                islands[size + x].cells.remove(i);
            }
        }
        for (int i = 0; i < islands[size * 2 + y].cells.size(); i++) {
            if (islands[size * 2 + y].cells.get(i).x == x && islands[size * 2 + y].cells.get(i).y == y) {
                islands[size * 2 + y].cells.remove(i);
            }
        }
    }

    /**
     * Sweeps lines in order: when the first k lines, counting only unmarked cells, meet no more
     * than k islands, those islands fill these lines, so their cells in the next lines become "not
     * star". Done forwards and backwards over rows and columns; returns the units to queue again.
     */
    protected static int[] collectEliminations(int[][] fieldMarks, RingGrid ring, Island[] islands, boolean useExtendedContext) {
        final int[][] input = ring.getCellsOrCopy(false);
        final int size = input.length;

        int changed[] = new int[size * 3];

        List<Integer> rowValues = new ArrayList<>(size);

        int rowsBefore = 0;
        boolean rowHit = false;
        for (int i = 0; i < size; i++) {
            // get rows
            for (int j = 0; j < size; j++) {
                if (!rowValues.contains(input[i][j]) && fieldMarks[i][j] != 1) {
                    rowValues.add(input[i][j]);
                }
            }

            // set props for rows
            if (rowValues.size() <= rowsBefore + 1) {
                // add not stars for not marked fields

                for (int k = i + 1; k < size; k++) {
                    rowHit = false;
                    // set all fields to not_star that are not marked yet
                    for (int l = 0; l < size; l++) {
                        if (rowValues.contains(input[k][l])) {
                            if (fieldMarks[k][l] == 0) {
                                queueAffectedUnits(changed, k, l, 1, input, useExtendedContext);
                                placeMark(fieldMarks, 1, k, l, islands, input[k][l] - 1);
                            }
                            rowHit = true;
                        }
                    }
                    // Sweeping stops at the first later line with no cell from these islands.
                    if (!rowHit) {
                        break;
                    }
                }

                // After a hit, counting restarts with the next line; rowsBefore = -1 becomes 0 after
                // the increment below.
                if (rowHit) {
                    rowsBefore = -1;
                    rowValues = new ArrayList<>(size);
                }
            }
            rowsBefore++;

        }


        // reverse check for rows
        int reverseRowsBefore = 0;
        List<Integer> reverseRowValues = new ArrayList<>(size);
        boolean reverseRowHit = false;
        for (int i = size - 1; i >= 0; i--) {
            // get rows
            for (int j = 0; j < size; j++) {
                if (!reverseRowValues.contains(input[i][j]) && fieldMarks[i][j] != 1) {
                    reverseRowValues.add(input[i][j]);
                }
            }

            // set props for rows
            if (reverseRowValues.size() <= reverseRowsBefore + 1) {
                // add not stars for not marked fields

                for (int k = i - 1; k >= 0; k--) {
                    reverseRowHit = false;
                    // set all fields to not_star that are not marked yet
                    for (int l = 0; l < size; l++) {
                        if (reverseRowValues.contains(input[k][l])) {
                            if (fieldMarks[k][l] == 0) {
                                queueAffectedUnits(changed, k, l, 1, input, useExtendedContext);
                                placeMark(fieldMarks, 1, k, l, islands, input[k][l] - 1);
                            }
                            reverseRowHit = true;
                        }
                    }
                    if (!reverseRowHit) {
                        break;
                    }
                }

                if (reverseRowHit) {
                    reverseRowsBefore = -1;
                    reverseRowValues = new ArrayList<>(size);
                }
            }
            reverseRowsBefore++;

        }

        // check for columns
        int columnsBefore = 0;
        boolean columnHit = false;
        List<Integer> colValues = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // get columns
            for (int j = 0; j < size; j++) {
                if (!colValues.contains(input[j][i]) && fieldMarks[j][i] != 1) {
                    colValues.add(input[j][i]);
                }
            }

            // set props for columns
            if (colValues.size() <= columnsBefore + 1) {
                // add not stars for not marked fields

                for (int k = i + 1; k < size; k++) {
                    columnHit = false;
                    // set all fields to not_star that are not marked yet
                    for (int l = 0; l < size; l++) {
                        if (colValues.contains(input[l][k])) {
                            if (fieldMarks[l][k] == 0) {
                                queueAffectedUnits(changed, l, k, 1, input, useExtendedContext);
                                placeMark(fieldMarks, 1, l, k, islands, input[l][k] - 1);
                            }
                            columnHit = true;
                        }
                    }
                    if (!columnHit) {
                        break;
                    }
                }

                if (columnHit) {
                    columnsBefore = -1;
                    colValues = new ArrayList<>(size);
                }

            }
            columnsBefore++;
        }


        // reverse: check for columns
        int reverseColumnsBefore = 0;
        boolean reverseColumnHit = false;
        List<Integer> reverseColValues = new ArrayList<>(size);
        for (int i = size - 1; i >= 0; i--) {
            // get columns
            for (int j = 0; j < size; j++) {
                if (!reverseColValues.contains(input[j][i]) && fieldMarks[j][i] != 1) {
                    reverseColValues.add(input[j][i]);
                }
            }

            // set props for columns
            if (reverseColValues.size() <= reverseColumnsBefore + 1) {
                // add not stars for not marked fields

                for (int k = i - 1; k >= 0; k--) {
                    reverseColumnHit = false;
                    // set all fields to not_star that are not marked yet
                    for (int l = 0; l < size; l++) {
                        if (reverseColValues.contains(input[l][k])) {
                            if (fieldMarks[l][k] == 0) {
                                queueAffectedUnits(changed, l, k, 1, input, useExtendedContext);
                                placeMark(fieldMarks, 1, l, k, islands, input[l][k] - 1);
                            }
                            reverseColumnHit = true;
                        }
                    }
                    if (!reverseColumnHit) {
                        break;
                    }
                }

                if (reverseColumnHit) {
                    reverseColumnsBefore = -1;
                    reverseColValues = new ArrayList<>(size);
                }

            }
            reverseColumnsBefore++;
        }

        return changed;
    }


    /**
     * Sets the scratch array to 1 on the start cell and its neighbours (the start gets 2). A
     * non-zero cell cannot take a second star beside this one.
     */
    private static int[][] buildNeighbourhood(int startx, int starty, int[][] neighborhood) {
        // mark the field and its neighbors; a field with a non-zero entry cannot take a second star

        for (int[] h : neighborhood) {
            Arrays.fill(h, 0);
        }
        neighborhood[startx][starty]++;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                // check if index is valid
                if (startx + i < 0 || startx + i >= neighborhood.length) {
                    continue;
                }
                if (starty + j < 0 || starty + j >= neighborhood.length) {
                    continue;
                }

                neighborhood[startx + i][starty + j]++;
            }
        }

        return neighborhood;
    }

    /**
     * Queues every island, row and column once and runs until nothing changes.
     */
    protected static void solve(RingGrid ring, Island[] islands, boolean useCarefulStarPlacement, boolean useUniversalElimination, boolean useExtended, boolean useUniversalBlockableLines, int[][] fieldMarks, boolean useExtendedContext) {
        int size = ring.getCellsOrCopy(false).length;
        int updateIslandStars[] = new int[size * 3];
        Arrays.fill(updateIslandStars, 1);
        runSolver(ring, islands, useCarefulStarPlacement, useUniversalElimination, useExtended, useUniversalBlockableLines, fieldMarks, useExtendedContext, updateIslandStars);
    }


    /**
     * Returns false at once when no unit is queued. Otherwise handles the lowest queued unit
     * first; marks made on the way queue more units through the same array, so the loop ends only
     * when all counters are zero.
     */
    protected static boolean runSolver(RingGrid ring, Island[] islands, boolean useCarefulStarPlacement, boolean useUniversalElimination, boolean useExtended, boolean useUniversalBlockableLines, int[][] fieldMarks, boolean useExtendedContext, int[] changedIsland) {
        int changedIndex = -1;
        for (int i = 0; i < changedIsland.length; i++) {
            if (changedIsland[i] != 0) {
                changedIndex = i;
                break;
            }
        }
        if (changedIndex == -1) {
            return false;
        }

        int[][] input = ring.getCellsOrCopy(false);
        final int size = input.length;

        int[][] markRegions = new int[size][size];
        int[][] neighborMarks = new int[size][size];
        int[][] neighborhood = new int[size][size];
        int[][] rows = new int[2][size];

        // perform checks for every changed island, row and column separately
        while (true) {
            // try to get next entry
            int changedOuterIndex = -1;
            for (int c = 0; c < changedIsland.length; c++) {
                if (changedIsland[c] != 0) {
                    // The counter is cleared before work, so a unit can requeue itself through its
                    // own changes.
                    changedIsland[c] = 0;
                    changedOuterIndex = c;
                    break;
                }
            }

            if (changedOuterIndex == -1) {
                break;
            }

            // clear markRegions
            for (int[] markRegion : markRegions) {
                Arrays.fill(markRegion, 0);
            }

            // clear neighborMarks
            for (int[] neighborMark : neighborMarks) {
                Arrays.fill(neighborMark, 0);
            }

            int nFieldsInUnion = solveIsland(changedOuterIndex, islands, input, changedIsland, markRegions, neighborMarks, rows, neighborhood,
                    useCarefulStarPlacement, useUniversalElimination, useExtended, useUniversalBlockableLines, fieldMarks);

            // apply the collected marks to the field marks
            propagateMarks(fieldMarks, nFieldsInUnion, markRegions, neighborMarks, input, changedOuterIndex, islands, changedIsland, useExtendedContext);

        }

        return true;
    }


    public enum SolverMode {
        IslandsWithoutContext,
        StarsWithContext,
        StarsWithExtendedContext,
        NotStarsWithContext,
        NotStarsWithExtendedContext,
        BoardSlicer,
        BruteForce
    }


    /**
     * One record serves islands, rows and columns alike: cells lists the free cells, starCount up
     * to 2 with their positions, and usedRows/usedColumns list the lines this island has claimed.
     */
    public static class Island {
        public int cellCount = 0;
        private int starCount = 0;
        private int firstRow;
        private int firstCol;
        private int secondRow;
        private int secondCol;
        private final List<Integer> usedRows = new ArrayList<>(2);
        private final List<Integer> usedColumns = new ArrayList<>(2);
        public List<BoardUtil.Point> cells = new ArrayList<>();

        /**
         * Try to add an index to the list of used indexes.
         *
         * @param index Index of a column of a ring
         * @return True if the index was not in the list
         */
        private boolean tryAddColumn(int index) {
            boolean alreadyShared = usedColumns.contains(index);
            if (!alreadyShared) {
                usedColumns.add(index);
            }
            return !alreadyShared;
        }

        /**
         * Try to add an index to the list of used indexes.
         *
         * @param index Index of a row of a ring
         * @return True if the index was not in the list
         */
        private boolean tryAddRow(int index) {
            boolean alreadyShared = usedRows.contains(index);
            if (!alreadyShared) {
                usedRows.add(index);
            }
            return !alreadyShared;
        }

        private boolean hasColumn(int index) {
            for (int i = 0; i < usedColumns.size(); i++) {
                if (usedColumns.get(i) == index) {
                    return true;
                }
            }

            return false;
        }

        private boolean hasCell(int x, int y) {
            // Before a star is set, the positions are 0, so (0, 0) may match an island with no
            // star at that cell.
            if (x == this.firstRow && y == this.firstCol) {
                return true;
            }

            return x == this.secondRow && y == this.secondCol;
        }

        private boolean hasRow(int index) {
            for (int i = 0; i < usedRows.size(); i++) {
                if (usedRows.get(i) == index) {
                    return true;
                }
            }

            return false;
        }


        private void removeRowColumn(int x, int y){
            for (int i = 0; i < usedRows.size(); i++) {
                if (usedRows.get(i) == x) {
                    // remove(i) takes an int and removes by position; after a removal the next
                    // element shifts into slot i and the loop's i++ skips it, so two equal
                    // adjacent entries leave one behind.
                    usedRows.remove(i);
                }
            }
            for (int i = 0; i < usedColumns.size(); i++) {
                if (usedColumns.get(i) == y) {
                    usedColumns.remove(i);
                }
            }
        }


    }
}

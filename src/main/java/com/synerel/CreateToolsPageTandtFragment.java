/*
 * Builds the page that shifts and transforms the board: four buttons shift it cyclically by one
 * cell, two rotate it a quarter turn and two mirror it. The spinner chooses the target: position 0
 * for both layers, 1 for the island layer only and 2 for the star layer only. Each handler reads
 * it at click time. Island changes are written into the array from puzzle.getIslandBoard() and
 * followed by refreshIslands. Star changes end in puzzle.loadBoard, either with the shifted state
 * array or with a freshly built grid. Every transform treats the board as a square of side
 * boardSize.
 */
package com.synerel;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CreateToolsPageTandtFragment extends Fragment {
    CreateStarBattleActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_tools_page_tandt, container, false);
        activity = (CreateStarBattleActivity)getActivity();

        // Order matters: the handlers test positions 0, 1 and 2, so reordering or inserting labels
        // changes which layers each button moves.
        List<String> tandtType = new ArrayList<String>();
        tandtType.add("Isl. & Stars");
        tandtType.add("Islands Only");
        tandtType.add("Stars Only");

        final Spinner tandtSpinner = view.findViewById(R.id.tandtspinner);
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapterTandTType = new ArrayAdapter<String>(Objects.requireNonNull(getActivity()), R.layout.spinner_row, tandtType);
        // attaching data adapter to spinner
        tandtSpinner.setAdapter(dataAdapterTandTType);


        Button shiftUp = view.findViewById(R.id.shift_up);
        shiftUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Option 0 enters both blocks below, so the islands are moved first and the stars
                // second.
                int option = tandtSpinner.getSelectedItemPosition();

                if (option == 0 || option == 1)
                {
                    int[][] islandBoard = activity.puzzle.getIslandBoard();
                    int boardSize = activity.puzzle.getBoardSize();

                    int[] tempColorRow = new int[boardSize];
                    // Row 0 is saved because the loop overwrites it first. Each row then takes the
                    // row below it and the last row receives the saved copy, a cyclic shift up:
                    // rows A, B, C become B, C, A.
                    System.arraycopy(islandBoard[0], 0, tempColorRow, 0, boardSize);

                    for (int row = 0; row < boardSize; row++) {
                        for (int col = 0; col < boardSize; col++) {
                            if (row < boardSize - 1) {
                                islandBoard[row][col] = islandBoard[row + 1][col];
                            } else {
                                islandBoard[row][col] = tempColorRow[col];
                            }
                        }
                    }
                    // Nothing is handed to the puzzle in this block; refreshIslands is the step
                    // that follows the in-place edit of the island rows.
                    activity.puzzle.refreshIslands();
                }

                if (option == 0 || option == 2)
                {
                    // The star grid is shifted in place and then passed back with loadBoard.
                    int[][] starBoard = activity.puzzle.getBoardState();
                    int boardSize = activity.puzzle.getBoardSize();

                    int[] tempColorRow = new int[boardSize];
                    // Same cyclic upward shift as for the islands, applied to the array from
                    // getBoardState.
                    System.arraycopy(starBoard[0], 0, tempColorRow, 0, boardSize);

                    for (int row = 0; row < boardSize; row++) {
                        for (int col = 0; col < boardSize; col++) {
                            if (row < boardSize - 1) {
                                starBoard[row][col] = starBoard[row + 1][col];
                            } else {
                                starBoard[row][col] = tempColorRow[col];
                            }
                        }
                    }
                    activity.puzzle.loadBoard(starBoard);
                }
            }
        });

        Button shiftDown = view.findViewById(R.id.shift_down);
        shiftDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int option = tandtSpinner.getSelectedItemPosition();

                if (option == 0 || option == 1)
                {
                    int[][] islandBoard = activity.puzzle.getIslandBoard();
                    int boardSize = activity.puzzle.getBoardSize();

                    int[] tempColorRow = new int[boardSize];

                    // The bottom row is saved first because the downward walk writes it first.
                    for (int i = 0; i < boardSize; i++)
                    {
                        tempColorRow[i] = islandBoard[activity.puzzle.getBoardSize() - 1][i];
                    }

                    // Walking from the bottom row upward lets each row copy the row above before
                    // that row is overwritten, and row 0 then takes the saved bottom row: rows A,
                    // B, C become C, A, B.
                    for (int row = activity.puzzle.getBoardSize() - 1; row >= 0; row--)
                    {
                        for (int col = 0; col < boardSize; col++)
                        {
                            if (row > 0)
                            {
                                islandBoard[row][col] = islandBoard[row - 1][col];
                            } else
                                {
                                    islandBoard[row][col] = tempColorRow[col];
                                }
                        }
                    }

                    activity.puzzle.refreshIslands();
                }

                if (option == 0 || option == 2)
                {
                    int[][] starBoard = activity.puzzle.getBoardState();
                    int boardSize = activity.puzzle.getBoardSize();

                    int[] tempColorRow = new int[boardSize];

                    // Same downward cyclic shift, applied to the star state.
                    for (int i = 0; i < boardSize; i++)
                        tempColorRow[i] = starBoard[activity.puzzle.getBoardSize() - 1][i];

                    for (int row = activity.puzzle.getBoardSize() - 1; row >= 0; row--)
                    {
                        for (int col = 0; col < boardSize; col++)
                        {
                            if (row > 0)
                                starBoard[row][col] = starBoard[row - 1][col];
                            else starBoard[row][col] = tempColorRow[col];
                        }
                    }

                    activity.puzzle.loadBoard(starBoard);
                }
            }
        });

        Button shiftLeft = view.findViewById(R.id.shift_left);
        shiftLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                int option = tandtSpinner.getSelectedItemPosition();

                if (option == 0 || option == 1)
                {
                    int[][] islandBoard = activity.puzzle.getIslandBoard();
                    int boardSize = activity.puzzle.getBoardSize();

                    int[] tempColorCol = new int[boardSize];

                    // Column 0 is saved. Each column then takes the one to its right and the last
                    // column gets the saved values, so columns a, b, c become b, c, a.
                    for (int i = 0; i < boardSize; i++) {
                        tempColorCol[i] = islandBoard[i][0];
                    }

                    for (int col = 0; col < boardSize; col++) {
                        for (int row = 0; row < boardSize; row++) {
                            if (col < boardSize - 1)
                                islandBoard[row][col] = islandBoard[row][col + 1];
                            else islandBoard[row][col] = tempColorCol[row];
                        }
                    }

                    activity.puzzle.refreshIslands();
                }

                if (option == 0 || option == 2)
                {
                    int[][] starBoard = activity.puzzle.getBoardState();
                    int boardSize = activity.puzzle.getBoardSize();

                    int[] tempColorCol = new int[boardSize];

                    // Same leftward cyclic shift, applied to the star state.
                    for (int i = 0; i < boardSize; i++) {
                        tempColorCol[i] = starBoard[i][0];
                    }

                    for (int col = 0; col < boardSize; col++) {
                        for (int row = 0; row < boardSize; row++) {
                            if (col < boardSize - 1) {
                                starBoard[row][col] = starBoard[row][col + 1];
                            } else {
                                starBoard[row][col] = tempColorCol[row];
                            }
                        }
                    }

                    activity.puzzle.loadBoard(starBoard);
                }
            }
        });

        Button shiftRight = view.findViewById(R.id.shift_right);
        shiftRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int option = tandtSpinner.getSelectedItemPosition();

                if (option == 0 || option == 1)
                {
                    int[][] islandBoard = activity.puzzle.getIslandBoard();
                    int boardSize = activity.puzzle.getBoardSize();

                    int[] tempColorCol = new int[boardSize];

                    for (int i = 0; i < boardSize; i++)
                    {
                        // The rightmost column is saved before the right-to-left walk overwrites
                        // it.
                        tempColorCol[i] = islandBoard[i][activity.puzzle.getBoardSize() - 1];
                    }

                    // Walking columns from right to left lets each column copy its left neighbour
                    // before it changes. Column 0 then receives the saved rightmost column, so a,
                    // b, c become c, a, b.
                    for (int col = activity.puzzle.getBoardSize() - 1; col >= 0; col--)
                    {
                        for (int row = 0; row < boardSize; row++)
                        {
                            if (col > 0)
                            {
                                islandBoard[row][col] = islandBoard[row][col - 1];
                            }
                            else
                                {
                                    islandBoard[row][col] = tempColorCol[row];
                                }
                        }
                    }

                    activity.puzzle.refreshIslands();
                }

                if (option == 0 || option == 2)
                {
                    int[][] starBoard = activity.puzzle.getBoardState();
                    int boardSize = activity.puzzle.getBoardSize();

                    int[] tempColorCol = new int[boardSize];

                    for (int i = 0; i < boardSize; i++) {
                        // Same rightward cyclic shift, applied to the star state.
                        tempColorCol[i] = starBoard[i][activity.puzzle.getBoardSize() - 1];
                    }

                    for (int col = activity.puzzle.getBoardSize() - 1; col >= 0; col--) {
                        for (int row = 0; row < boardSize; row++) {
                            if (col > 0)
                                starBoard[row][col] = starBoard[row][col - 1];
                            else starBoard[row][col] = tempColorCol[row];
                        }
                    }

                    activity.puzzle.loadBoard(starBoard);
                }
            }
        });

        Button rotateClockwise = view.findViewById(R.id.rotate_clockwise);
        rotateClockwise.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int option = tandtSpinner.getSelectedItemPosition();
                // Rotation and mirroring use activity.getBoardSize(), while the shifts use
                // puzzle.getBoardSize().
                int boardSize = activity.getBoardSize();

                if (option == 0 || option == 1) {
                    int[][] islandBoard = activity.puzzle.getIslandBoard();
                    // A rotation done cell by cell in the same array would overwrite values still
                    // to be read, so the result is built in tempDims. Cell (row, col) moves to
                    // (col, n-1-row): on a 3x3 board the top-left (0,0) goes to the top-right
                    // (0,2), and the bottom-left (2,0) goes to (0,0).
                    int[][] tempDims = new int[boardSize][boardSize];

                    for (int row = 0; row < boardSize; row++)
                        for (int col = 0; col < boardSize; col++)
                            tempDims[col][boardSize - 1 - row] = islandBoard[row][col];

                    // The result is copied row by row into the existing island rows instead of
                    // replacing the array, so the edit lands in the array that getIslandBoard
                    // returned.
                    for (int rowA = 0; rowA < boardSize; rowA++)
                        System.arraycopy(tempDims[rowA], 0, islandBoard[rowA], 0, boardSize);

                    activity.puzzle.refreshIslands();
                }

                if (option == 0 || option == 2) {
                    int[][] starBoard = activity.puzzle.getBoardState();
                    // The star layer needs no copy-back, because the new grid itself is passed to
                    // loadBoard.
                    int[][] tempDims = new int[boardSize][boardSize];

                    for (int row = 0; row < boardSize; row++)
                        for (int col = 0; col < boardSize; col++)
                            tempDims[col][boardSize - 1 - row] = starBoard[row][col];

                    activity.puzzle.loadBoard(tempDims);
                }
            }
        });

        Button rotateCounterClockwise = view.findViewById(R.id.rotate_counter_cockwise);
        rotateCounterClockwise.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int option = tandtSpinner.getSelectedItemPosition();
                int boardSize = activity.getBoardSize();

                if (option == 0 || option == 1)
                {
                    int[][] islandBoard = activity.puzzle.getIslandBoard();
                    // Cell (row, col) moves to (n-1-col, row), a quarter turn counter-clockwise:
                    // on a 3x3 board (0,0) goes to the bottom-left (2,0), and the top-right (0,2)
                    // goes to (0,0).
                    int[][] tempDims = new int[boardSize][boardSize];

                    for (int row = 0; row < boardSize; row++)
                    {
                        for (int col = 0; col < boardSize; col++)
                            tempDims[boardSize-col-1][row] = islandBoard[row][col];
                    }

                    // Copied back into the existing island rows, as in the clockwise rotation.
                    for (int rowA = 0; rowA < boardSize; rowA++)
                        System.arraycopy(tempDims[rowA], 0, islandBoard[rowA], 0, boardSize);

                    activity.puzzle.refreshIslands();
                }

                if (option == 0 || option == 2)
                {
                    int[][] starBoard = activity.puzzle.getBoardState();
                    // Same counter-clockwise mapping, applied to the star state.
                    int[][] tempDims = new int[boardSize][boardSize];

                    for (int rowA = 0; rowA < boardSize; rowA++)
                    {
                        for (int colA = 0; colA < boardSize; colA++)
                            tempDims[boardSize - colA - 1][rowA] = starBoard[rowA][colA];
                    }

                    activity.puzzle.loadBoard(tempDims);
                }
            }
        });

        Button mirrorLeftToRight = view.findViewById(R.id.mirror_left_to_right);
        mirrorLeftToRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int option = tandtSpinner.getSelectedItemPosition();
                int boardSize = activity.getBoardSize();

                if (option == 0 || option == 1)
                {
                    int[][] islandBoard = activity.puzzle.getIslandBoard();
                    // Each row is reversed: (row, col) goes to (row, n-1-col). On a 3x3 board
                    // columns 0 and 2 swap and column 1 stays.
                    int[][] tempDims = new int[boardSize][boardSize];

                    for (int row = 0; row < boardSize; row++)
                    {
                        for (int col = 0; col < boardSize; col++)
                            tempDims[row][boardSize - 1 - col] = islandBoard[row][col];
                    }

                    for (int rowA = 0; rowA < boardSize; rowA++)
                        System.arraycopy(tempDims[rowA], 0, islandBoard[rowA], 0, boardSize);

                    activity.puzzle.refreshIslands();
                }

                if (option == 0 || option == 2)
                {
                    int[][] starBoard = activity.puzzle.getBoardState();
                    // Same left-right mirror, applied to the star state.
                    int[][] tempDims = new int[boardSize][boardSize];

                    for (int rowA = 0; rowA < boardSize; rowA++)
                    {
                        for (int colA = 0; colA < boardSize; colA++)
                            tempDims[rowA][boardSize - 1 - colA] = starBoard[rowA][colA];
                    }

                    activity.puzzle.loadBoard(tempDims);
                }
            }
        });

        Button mirrorTopToBottom = view.findViewById(R.id.mirror_top_to_bottom);
        mirrorTopToBottom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int option = tandtSpinner.getSelectedItemPosition();
                int boardSize = activity.getBoardSize();

                if (option == 0 || option == 1)
                {
                    int[][] islandBoard = activity.puzzle.getIslandBoard();
                    int[][] tempDims = new int[boardSize][boardSize];

                    // Whole rows are copied in reverse order, row r into row n-1-r. With an odd
                    // size the middle row stays where it is.
                    for (int row = 0; row < boardSize; row++)
                        System.arraycopy(islandBoard[row], 0, tempDims[boardSize - 1 - row], 0, boardSize);

                    for (int rowA = 0; rowA < boardSize; rowA++)
                        System.arraycopy(tempDims[rowA], 0, islandBoard[rowA], 0, boardSize);

                    activity.puzzle.refreshIslands();
                }

                if (option == 0 || option == 2)
                {
                    int[][] starBoard = activity.puzzle.getBoardState();
                    // Same top-bottom mirror, applied to the star state.
                    int[][] tempDims = new int[boardSize][boardSize];

                    for (int rowA = 0; rowA < boardSize; rowA++)
                        System.arraycopy(starBoard[rowA], 0, tempDims[boardSize - 1 - rowA], 0, boardSize);

                    activity.puzzle.loadBoard(tempDims);
                }
            }
        });

        Log.d("CreateToolsPageTandtFragment", "onCreateView: started.");
        return view;
    }
}

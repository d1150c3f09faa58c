/*
 * Builds a page of island tile buttons for the host CreateStarBattleActivity: fourteen tiles at
 * indexes 0–13, a star button at 14, two arrows that page through tiles 7–13 one at a time, and a
 * save button. Each button is stored in the activity's numberButtons array and drawn with
 * puzzle.renderIslandTile, so later activity.refreshButton calls can redraw it. Selection, page,
 * mode and lock state live on the activity, not the fragment. Each select handler sets the mode,
 * stores the new selection, redraws the old and new tiles, then tells the puzzle through
 * setSelectedIsland.
 */
package com.synerel;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class CreateIslandsFragment extends Fragment {

    /**
     * Set in onCreateView by casting getActivity(); any other host type throws ClassCastException
     * there.
     */
    CreateStarBattleActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_create_tools_page_islands, container, false);
        activity = (CreateStarBattleActivity)getActivity();
        // Board size picks which button ids are looked up and, as count in the arrow handlers, the
        // last reachable page.
        int boardSize = activity.getBoardSize();

        // Picks the layout id for tile n. For boards up to 10, tiles 0–9 use plain ids and tiles
        // 10–13 the H variant. On larger boards, tiles 7–13 use the H variant; for example,
        // boardSize 12 and n 8 give island_IB_9H.
        for (int n = 0; n < 14; n++) {
            String bname = "";
            if (boardSize <= 10 && n < 10)
            {
                bname = "island_IB_" + (n + 1);
            }
            else if (n >= 7)
            {
                bname = "island_IB_" + (n + 1) + "H";
            }
            else
            {
                bname = "island_IB_" + (n + 1);
            }
            // The id is resolved by name at run time, so each built name must match a view in the
            // inflated layout for a button to be found.
            int resID = getResources().getIdentifier(bname , "id", getActivity().getPackageName());
            Button button = view.findViewById(resID);


            // Registered before drawing so that refreshButton and the arrow handlers reach the
            // same view by index.
            activity.numberButtons[n] = button;

            boolean pressed = false;
            if (activity.selectedNumber == n) pressed = true;
            // A tile is drawn pressed only when its index is the current selection.
            Bitmap bitmap = activity.puzzle.renderIslandTile(n, activity.showTileNumbers, pressed, activity.lockedIslands[n]);
            button.setBackground(new BitmapDrawable(getResources(), bitmap));

            // Copied to a final local so the anonymous listeners can capture it; the loop variable
            // itself cannot be captured.
            final int slot = n;
            button.setOnClickListener(new View.OnClickListener() {
                final int index = slot;
                @Override
                public void onClick(View view) {
                    // Sets both the activity and the puzzle to mode 201, and only when they are
                    // not already in it, so the two stay in step.
                    if (activity.gameMode != 201) {
                        activity.gameMode = 201;
                        activity.puzzle.setMode(201);
                    }
                    // The old selection is kept so that both the old and the new tile get redrawn.
                    int oldSelection = activity.selectedNumber;
                    activity.selectedNumber = index;
                    activity.refreshButton(oldSelection);
                    activity.refreshButton(index);
                    activity.puzzle.setSelectedIsland(index);

                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                final int index = slot;
                @Override
                public boolean onLongClick(View v) {

                    // A long press toggles this tile's lock, shows a toast with the new state and
                    // redraws only this tile; the selection does not change.
                    activity.lockedIslands[index] = !(activity.lockedIslands[index]);
                    String toast;

                    if (activity.lockedIslands[index]) {
                        toast = getResources().getString(R.string.toast_island_locked);
                    } else {
                        toast = getResources().getString(R.string.toast_island_unlocked);
                    }
                    activity.showToast(toast);
                    activity.refreshButton(index);

                    return true;
                }
            });
        }

        Button arrowLeft = view.findViewById(R.id.island_IB_arrow_left);
        final Button arrowRight = view.findViewById(R.id.island_IB_arrow_right);
        final int count = boardSize;

        activity.arrowLeftButton = arrowLeft;
        // The left arrow starts disabled; its handlers disable it again whenever the page reaches
        // 7, the lowest page.
        arrowLeft.setEnabled(false);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.visiblePage--;
                if (activity.visiblePage == 7) {
                    arrowLeft.setEnabled(false);
                } else {
                    arrowLeft.setEnabled(true);
                }
                // The right arrow stops at page 13 or at count − 1, whichever comes first. For
                // example, boardSize 10 stops at 9, so only pages 7–9 are reachable.
                if (activity.visiblePage == 13 || activity.visiblePage == count - 1) {
                    arrowRight.setEnabled(false);
                } else {
                    arrowRight.setEnabled(true);
                }
                // Hides every paged tile except the one at visiblePage, so at most one of tiles
                // 7–13 shows.
                for (int k = 7; k < 14; k++) {
                    if (k == activity.visiblePage) {
                        (activity.numberButtons[k]).setVisibility(View.VISIBLE);
                    } else {
                        (activity.numberButtons[k]).setVisibility(View.GONE);
                    }
                }
                if (activity.gameMode != 201) {
                    activity.gameMode = 201;
                    activity.puzzle.setMode(201);
                }
                int oldSelection = activity.selectedNumber;
                // Paging also selects the newly shown tile in mode 201, just as a click on it
                // would.
                activity.selectedNumber = activity.visiblePage;
                activity.refreshButton(oldSelection);
                activity.refreshButton(activity.visiblePage);
                activity.puzzle.setSelectedIsland(activity.visiblePage);
            }
        });

        activity.arrowRightButton = arrowRight;
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the left handler with the page moving up; the same enable and visibility
                // rules run after the change.
                activity.visiblePage++;
                if (activity.visiblePage == 7) {
                    arrowLeft.setEnabled(false);
                } else {
                    arrowLeft.setEnabled(true);
                }
                if (activity.visiblePage == 13 || activity.visiblePage == count - 1) {
                    arrowRight.setEnabled(false);
                } else {
                    arrowRight.setEnabled(true);
                }
                for (int k = 7; k < 14; k++) {
                    if (k == activity.visiblePage) {
                        (activity.numberButtons[k]).setVisibility(View.VISIBLE);
                    } else {
                        (activity.numberButtons[k]).setVisibility(View.GONE);
                    }
                }
                if (activity.gameMode != 201) {
                    activity.gameMode = 201;
                    activity.puzzle.setMode(201);
                }
                int oldSelection = activity.selectedNumber;
                activity.selectedNumber = activity.visiblePage;
                activity.refreshButton(oldSelection);
                activity.refreshButton(activity.visiblePage);
                activity.puzzle.setSelectedIsland(activity.visiblePage);
            }
        });


        Button starButton = view.findViewById(R.id.island_IB_UStar);
        // The star takes slot 14, after the fourteen numbered tiles, and selects in mode 202
        // instead of 201.
        activity.numberButtons[14] = starButton;
        starButton.setVisibility(View.VISIBLE);
        boolean pressedStar = (activity.selectedNumber == 14);
        Bitmap bitmap = activity.puzzle.renderIslandTile(14, activity.showTileNumbers, pressedStar, activity.lockedIslands[14]);
        starButton.setBackground(new BitmapDrawable(getResources(), bitmap));

        starButton.setOnClickListener(new View.OnClickListener() {
            int index = 14;

            @Override
            public void onClick(View view) {
                if (activity.gameMode != 202) {
                    activity.gameMode = 202;
                    activity.puzzle.setMode(202);
                }
                int oldSelection = activity.selectedNumber;
                activity.selectedNumber = index;
                activity.refreshButton(oldSelection);
                activity.refreshButton(index);

                activity.selectedNumber = index;
                activity.puzzle.setSelectedIsland(activity.selectedNumber);
            }
        });

        ImageButton saveIB = view.findViewById(R.id.island_save_IB);
        saveIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.showSaveDialog();
            }
        });

        Log.d("CreateIslandsFragment", "onCreateView: started.");
        // Runs after every button is registered, so each tile reflects the current selection and
        // lock state.
        activity.refreshButtons();
        return view;
    }


}

/*
 * Builds one tool page of CreateStarBattleActivity. The page has a spinner of trial counts and
 * buttons that save, drop a random star seed onto the board, reload the last seed, start a
 * background seed search, and restart the current puzzle through startPuzzle. Every handler works
 * through the hosting activity, which owns the puzzle, the lastSeedGrid shared with
 * SeedSearchTask, and the console the search writes to. The activity field must be set in
 * onCreateView before any click, since all handlers and SearchButtonListener read it.
 */
package com.synerel;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.synerel.error.BoardException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import solver.facade.SolverFacade;

public class CreateToolsPageStarSeedsFragment extends Fragment {
    CreateStarBattleActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_tools_page_star_seeds, container, false);
        // Cached for the click handlers. SearchButtonListener and SeedSearchTask also reach the
        // activity through this field, so it has to be assigned before the listeners are wired
        // below.
        activity = (CreateStarBattleActivity)getActivity();


        // Each label starts with the trial count, and SeedSearchTask parses the text before the
        // first space, so a new entry must keep that form, e.g. "5000 Trials".
        List<String> numSearch = new ArrayList<String>();
        numSearch.add("1000 Trials");
        numSearch.add("10000 Trials");
        numSearch.add("100000 Trials");
        numSearch.add("1000000 Trials");

        final Spinner seedSearchNumTrialsSpinner = view.findViewById(R.id.seedSearchNumTrialsSpinner);
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapterNumTrials = new ArrayAdapter<String>(Objects.requireNonNull(getActivity()), R.layout.spinner_row, numSearch);
        // attaching data adapter to spinner
        seedSearchNumTrialsSpinner.setAdapter(dataAdapterNumTrials);


        ImageButton islandsSaveIB = view.findViewById(R.id.island_save_IB);
        islandsSaveIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showSaveDialog();
            }
        });


        /* STAR SEED */
        ImageButton starSeedIB = view.findViewById(R.id.star_seed_IB);
        starSeedIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                int [][] newSeed = null;

                try {
                    // Every nonzero cell of the generated board is rewritten to 2 and copied into
                    // a fresh lastSeedGrid, so the repeat button can load the same seed again
                    // later.
                    newSeed = SolverFacade.createBoard(activity.puzzle.getBoardSize());

                    activity.lastSeedGrid = new int[newSeed.length][newSeed.length];

                    for (int row = 0; row < newSeed.length; row++)
                    {
                        for (int col = 0; col < newSeed[0].length; col++)
                        {
                            if (newSeed[row][col] != 0)
                            {
                                newSeed[row][col] = 2;
                                activity.lastSeedGrid[row][col] = newSeed[row][col];
                            }

                        }


                    }
                    activity.puzzle.loadBoard(newSeed);
                }
                catch (Exception e)
                {
                    // Any exception during generation or loading is reported only by a short
                    // toast.
                    Toast.makeText(Objects.requireNonNull(getActivity()).getBaseContext(), requireContext().getString(R.string.toast_error_001), Toast.LENGTH_SHORT).show();
                }

            }
        });



        ImageButton repeatSeedIB = view.findViewById(R.id.repeat_seed_IB);
        repeatSeedIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Does nothing until a seed has been made by the star seed button or by a
                // successful search.
                if (activity.lastSeedGrid != null)
                {
                    activity.puzzle.loadBoard(activity.lastSeedGrid);
                }
            }
        });


        /* MAKE SEED */
        final Button mkSeedSearchB = view.findViewById(R.id.search_seed_b);

        mkSeedSearchB.setOnClickListener(new SearchButtonListener(this, seedSearchNumTrialsSpinner));



        /* FIX ISLANDS */
        final Button fixIslandsButton = view.findViewById(R.id.fix_islands_b);
        fixIslandsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Restarts the puzzle from its own serialized form, reloads the resulting board
                // state, then refreshes the activity's buttons. A BoardException stops this
                // sequence and is only printed, so the buttons are not refreshed.
                String sbn = activity.puzzle.serialize(true);

                try
                {
                    activity.puzzle.startPuzzle(sbn, true, activity.gameMode);
                    activity.puzzle.loadBoard(activity.puzzle.getBoardState());
                    activity.refreshButtons();
                }
                catch (BoardException boardException)
                {
                    boardException.printStackTrace();
                }
            }
        });


        Log.d("CreateToolsPageStarSeedsFragment", "onCreateView: started.");
        return view;
    }
}

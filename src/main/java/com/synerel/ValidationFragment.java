/*
 * Inflates the validation page of the puzzle-creation tools. It connects the rate-difficulty and
 * validate buttons to listeners that each run the solver on a separate thread and report back
 * through the activity's console.
 */
package com.synerel;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class ValidationFragment extends Fragment {
    /**
     * Set in onCreateView. The listeners and runnables reach the puzzle and the console through
     * this field, so the hosting activity must be a CreateStarBattleActivity or the cast throws.
     */
    CreateStarBattleActivity activity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_create_tools_page_validation, container, false);
        activity = (CreateStarBattleActivity)getActivity();
        Button rateDifficultyButton = view.findViewById(R.id.rate_difficulty_b);
        rateDifficultyButton.setOnClickListener(new RateDifficultyClickListener(this));
        Button validateButton = view.findViewById(R.id.create_validate_b);
        validateButton.setOnClickListener(new ValidateClickListener(this));
        Log.d("ValidationFragment","onCreateView: started.");
        return view;
    }
}

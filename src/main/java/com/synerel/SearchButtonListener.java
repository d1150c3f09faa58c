/*
 * Starts a seed search when the search button is clicked. The console shows a running message,
 * then a SeedSearchTask runs on a new thread and reports back through a Handler.
 */
package com.synerel;

import android.os.Handler;
import android.view.View;
import android.widget.Spinner;

class SearchButtonListener implements View.OnClickListener
        {
            final Spinner spinner;
            final CreateToolsPageStarSeedsFragment fragment;

            SearchButtonListener(CreateToolsPageStarSeedsFragment fragment, Spinner spinner)
            {
                this.fragment = fragment;
                this.spinner = spinner;
            }

            public void onClick(View v) {
                fragment.activity.validateConsole.setText(fragment.requireContext().getString(R.string.star_seed_search_col, fragment.requireContext().getString(R.string.running)));

                // Created on the clicking thread, which is the UI thread, so the ProgressPost and
                // ResultPost runnables posted to it run there and can update views.
                Handler handler = new Handler();

                SeedSearchTask searchTask = new SeedSearchTask(this, handler);

                new Thread(searchTask).start();
            }
        }

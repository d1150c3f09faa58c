/*
 * Posted once by SeedSearchTask at the end of a search to write the outcome to the activity's
 * console on the handler's thread. The task's error flag is checked first and overrides the
 * result. Otherwise a valid result reports foundIndex, the zero-based trial that succeeded, so a
 * hit on the first trial shows 0; an invalid result reports that no seed was found.
 */
package com.synerel;

class ResultPost implements Runnable
{
    final boolean valid;
    final int foundIndex;
    final SeedSearchTask task;

    ResultPost(SeedSearchTask task, boolean valid, int foundIndex)
    {
        this.task = task;
        this.valid = valid;
        this.foundIndex = foundIndex;
    }

    public void run()
    {

        if (task.error)
        {
            task.listener.fragment.activity.validateConsole.setText(task.listener.fragment.activity.getString(R.string.star_seed_search_col, task.listener.fragment.activity.getString(R.string.error)));
        } else
        {
            if (valid)
            {
                task.listener.fragment.activity.validateConsole.setText(task.listener.fragment.activity.getString(R.string.star_seed_search_col, task.listener.fragment.activity.getString(R.string.found_after, (foundIndex))));
            } else
            {
                // No Seed Found
                task.listener.fragment.activity.validateConsole.setText(task.listener.fragment.activity.getString(R.string.star_seed_search_col, task.listener.fragment.activity.getString(R.string.seed_not_found)));
            }
        }

    }
}

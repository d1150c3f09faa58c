/*
 * Runs on the handler's thread and shows search progress in the activity's console as the
 * one-based trial number over the total, e.g. trial index 100 of 1000 shows 101.
 */
package com.synerel;

class ProgressPost implements Runnable
{
    final SeedSearchTask task;
    final int trial, total;

    ProgressPost(SeedSearchTask task, int trial, int total)
    {
        this.task = task;
        this.trial = trial;
        this.total = total;
    }

    public void run()
    {
        task.listener.fragment.activity.validateConsole.setText( task.listener.fragment.activity.getString(R.string.trials_new, task.listener.fragment.activity.getString(R.string.trial), (trial+1), task.listener.fragment.activity.getString(R.string.of), total));
    }

}

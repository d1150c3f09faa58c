/*
 * Writes the validation outcome into the activity's console on the Handler's thread. It shows the
 * error string if validation threw, and otherwise true or false under the one-solution label.
 */
package com.synerel;

class ValidateResultUpdater implements Runnable {
    final ValidateRunnable runnable;

    ValidateResultUpdater(ValidateRunnable runnable) {
        this.runnable = runnable;
    }
    public void run() {
        if (runnable.error) {
            runnable.listener.fragment.activity.validateConsole.setText(runnable.listener.fragment.activity.getString(R.string.one_solution_col,runnable.listener.fragment.activity.getString(R.string.error)));
        } else {
            // Boolean.toString gives the literal text "true" or "false", not a localized word.
            runnable.listener.fragment.activity.validateConsole.setText(runnable.listener.fragment.activity.getString(R.string.one_solution_col,Boolean.toString(runnable.valid)));
        }
    }
}

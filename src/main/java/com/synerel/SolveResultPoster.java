/*
 * Runs on the Handler's thread once SolveTask finishes and writes the outcome into both the
 * solution view and validateConsole. The text is the error message if validation threw, otherwise
 * true or false from the solved flag. It is posted only at the end of run, so both flags are
 * already set when it reads them.
 */
package com.synerel;

class SolveResultPoster implements Runnable {

    final SolveTask solveTask;

    SolveResultPoster(SolveTask solveTask) {
        this.solveTask = solveTask;
    }

    @Override
    public void run() {
        // failed is checked first because after an exception solved keeps its initial false, which
        // would otherwise display as false.
        if (solveTask.failed) {
            solveTask.clickListener.solutionView.setText(solveTask.clickListener.activity.getResources().getString(R.string.one_solution_col, solveTask.clickListener.activity.getResources().getString(R.string.error)));
            solveTask.clickListener.activity.validateConsole.setText(solveTask.clickListener.activity.getResources().getString(R.string.one_solution_col, solveTask.clickListener.activity.getResources().getString(R.string.error)));
        } else {
            solveTask.clickListener.solutionView.setText(solveTask.clickListener.activity.getResources().getString(R.string.one_solution_col, Boolean.toString(solveTask.solved)));
            solveTask.clickListener.activity.validateConsole.setText(solveTask.clickListener.activity.getResources().getString(R.string.one_solution_col, Boolean.toString(solveTask.solved)));
        }
    }

}

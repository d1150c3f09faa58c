/*
 * Records one tile check: its position, its current and correct marks, and the solver mode given
 * as technique. Integer codes 0, 1 and 2 become Mark.Unmarked, Mark.NotStar and Mark.Star, and
 * markIndex maps the current mark back to its code.
 */
package app.trial;

import solver.Solver.Mark;
import app.solver.StarBattleSolver.SolverMode;

public abstract class Trial {
    protected int row;
    protected int col;
    protected Mark currentMark;
    protected Mark correctMark;
    protected SolverMode technique;

    protected Trial(int row, int col, int currentMark, int correctMark, SolverMode technique) {
        this.row = row;
        this.col = col;
        // A code other than 0, 1 or 2 matches no case and leaves the mark null.
        switch (currentMark) {
            case 0:
                this.currentMark = Mark.Unmarked;
                break;

            case 1:
                this.currentMark = Mark.NotStar;
                break;

            case 2:
                this.currentMark = Mark.Star;
                break;
        }

        switch (correctMark) {
            case 0:
                this.correctMark = Mark.Unmarked;
                break;

            case 1:
                this.correctMark = Mark.NotStar;
                break;

            case 2:
                this.correctMark = Mark.Star;
                break;
        }
        this.technique = technique;
    }

    public int getCol() {
        return col;
    }

    public Mark getCurrentMark() {
        return currentMark;
    }

    /**
     * Returns -1 only for a Mark constant outside these three; a null current mark makes the enum
     * switch throw NullPointerException.
     */
    public int markIndex() {

        switch (currentMark) {
            case Unmarked:
                return 0;

            case NotStar:
                return 1;
            case Star:
                return 2;
        }
        return -1;
    }

    public Mark getCorrectMark() {
        return correctMark;
    }

    public int getRow() {
        return row;
    }

    public SolverMode getTechnique() {
        return technique;
    }

    @Override
    public String toString() {
        // Puts each field on its own line with the platform separator and ends with a dashed line,
        // so printed trials stay apart.
        String lineSeparator = System.getProperty("line.separator");
        String string = "Row: " + getRow() + lineSeparator;
        string += "Col: " + getCol() + lineSeparator;
        string += "CurrentMark: " + getCurrentMark() + lineSeparator;
        string += "CorrectMark: " + getCorrectMark() + lineSeparator;
        string += "Technique: " + getTechnique() + lineSeparator;
        string += "------------------------------" + lineSeparator;
        return string;
    }
}

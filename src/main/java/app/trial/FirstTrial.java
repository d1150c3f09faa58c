package app.trial;

import app.solver.StarBattleSolver.SolverMode;

/**
 * First kind of Trial.
 */
public class FirstTrial extends Trial {

    /**
     * FirstTrial constructor.
     * <p>
     * 
     * @param row row of the Tile
     * @param col column of the Tile
     * @param currentMark code of the current mark of the Tile (0, 1 or 2)
     * @param correctMark code of the correct mark of the Tile (0, 1 or 2)
     * @param technique technique used
     */
    public FirstTrial(int row, int col, int currentMark, int correctMark,
            SolverMode technique) {
        // Mark codes outside 0 to 2 leave the matching mark null in Trial.
        super(row, col, currentMark, correctMark, technique);

    }

}

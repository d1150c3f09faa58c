package app.trial;

import app.solver.StarBattleSolver.SolverMode;

/**
 * Second kind of Trial.
 */
public class SecondTrial extends Trial {

    /**
     * SecondTrial constructor.
     * <p>
     * 
     * @param row row of the Tile
     * @param col column of the Tile
     * @param currentMark code of the current mark of the Tile (0, 1 or 2)
     * @param correctMark code of the correct mark of the Tile (0, 1 or 2)
     * @param technique technique used
     */
    public SecondTrial(int row, int col, int currentMark, int correctMark,
            SolverMode technique) {
        // Same mark-code rules as FirstTrial; this class differs from it in type only.
        super(row, col, currentMark, correctMark, technique);
    }

}

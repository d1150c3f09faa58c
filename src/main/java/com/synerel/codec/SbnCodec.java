package com.synerel.codec;

import com.synerel.board.Board;
import com.synerel.board.BoardCell;
import com.synerel.board.BoardRules;
import com.synerel.board.CellState;
import com.synerel.board.Island;
import com.synerel.error.BoardException;
import com.synerel.error.ErrorCode;
import com.synerel.options.Bounds;

import java.util.ArrayList;

/**
 * This class is used to facilitate the encoding and decoding of {@link Board}
 * objects to and from SBN encoded strings.
 */
public class SbnCodec {
    /**
     * Flood-fills one region. Every neighbour that has no region yet and no wall between it and
     * the cell joins the island, and the fill then continues from that neighbour. Recursion depth
     * grows with the region's size, and a cell that already has a region is never visited twice.
     */
    private static void expandRegion(BoardCell cell, ArrayList<BoardCell> adjCells, Island island,
                                     String walls, Board board) {
        for (BoardCell adj : adjCells) {
            if (!adj.hasRegion() && !hasWallBetween(cell, adj, walls, board)) {
                adj.setRegion(island);
                island.getCells().add(adj);
                ArrayList<BoardCell> nestedAdjCells = BoardRules.getAdjacentCells(board, adj);
                SbnCodec.expandRegion(adj, nestedAdjCells, island, walls, board);
            }
        }
    }

    /**
     * Converts a SBN string to a new {@link Board} object with the
     * correct regions and no star hints.
     *
     * @param sbn
     *      A SBN string representing the board to generate
     * @return
     *      The generated board object.
     * @throws BoardException
     *      If the SBN string is not valid.
     */
    public static Board decode(String sbn) throws BoardException {
        // Star hints are never applied here, even when the SBN string carries a cell block.
        return decodeWithHints(sbn, false);
    }

    /**
     * Converts a SBN string to a new {@link Board} object with the
     * correct regions and potentially star hints.
     *
     * @param sbn
     *            A SBN string representing the board to generate
     * @param hints
     *            If the new board should have star hints
     * @return
     *            The generated board object.
     * @throws BoardException
     *            If the SBN string is not valid.
     */
    public static Board decodeWithHints(String sbn, boolean hints) throws BoardException {
        // Any failure is rethrown as FAILED_TO_DECODE_SBN. That covers a bad character, a header
        // that is too short, a wall string shorter than the board needs, and a null wall block.
        // Callers therefore see a single error code.
        try {
            String[] header = SbnHeader.parseHeader(sbn);
            int width = Integer.parseInt(header[0]);
            int height = Integer.parseInt(header[1]);
            int colorCount = Integer.parseInt(header[2]);
            // header[4] is the wall bit string, already trimmed to exactly countInnerEdges(width,
            // height) bits.
            String walls = header[4];
            // header[6] is null when the cells flag is off, and the board then keeps blank cells
            // even if hints were requested.
            String hintsString = header[6];
            Board board = new Board(width, height, colorCount);
            BoardCell[][] cells = board.getCells();
            ArrayList<Island> regions = board.getRegions();
            // Cells are scanned with x outer and y inner. The first unassigned cell found starts a
            // new island, so region ids follow this scan order.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    BoardCell cell = cells[x][y];
                    if (!cell.hasRegion()) {
                        // The id equals the region's position in the list, so ids run 0, 1, 2 and
                        // so on without gaps.
                        Island island = new Island(regions.size());
                        regions.add(island);
                        cell.setRegion(island);
                        island.getCells().add(cell);
                        ArrayList<BoardCell> adjCells = BoardRules.getAdjacentCells(board, cell);
                        expandRegion(cell, adjCells, island, walls, board);
                    }
                    // A hint is applied during the same pass. Each cell's state is independent of
                    // region building, so the order between the two does not matter.
                    if (hintsString != null && hints) {
                        applyCellHint(cell, hintsString, width, height);
                    }
                }
            }
            return board;
        } catch (Exception e) {
            throw new BoardException(ErrorCode.FAILED_TO_DECODE_SBN, e);
        }
    }

    /**
     * Writes two bits per cell in row-major order (y outer), matching the index row * width + col
     * that applyCellHint reads. STAR is 10, NOT is 01, and every other state is 00, so any extra
     * states come back as BLANK.
     */
    private static String encodeCells(Board board) {
        StringBuffer buffer = new StringBuffer();

        for (int y = 0; y < board.getHeight(); y++) {
            for (int x = 0; x < board.getWidth(); x++) {
                switch (board.getCell(x, y).getState()) {
                case STAR:
                    buffer.append("10");
                    break;
                case NOT:
                    buffer.append("01");
                    break;
                default:
                    buffer.append("00");
                }
            }
        }

        return buffer.toString();
    }

    private static String encodeReserved(Board board) {
        return null;
    }

    /**
     * Writes horizontal neighbour pairs row by row first, then vertical pairs column by column. 1
     * means the two cells belong to different regions. For a 3x2 board that gives 2*2 = 4 bits
     * plus 3*1 = 3 bits, which is 7 and equals countInnerEdges(3, 2).
     */
    private static String encodeWalls(Board board) throws Exception {
        StringBuilder buffer = new StringBuilder();
        BoardCell one;
        BoardCell two;

        for (int y = 0; y < board.getHeight(); y++) {
            for (int x = 0; x < board.getWidth() - 1; x++) {
                one = board.getCell(x, y);
                two = board.getCell(x + 1, y);
                // Every cell must already have a region, otherwise encoding aborts with a bare
                // Exception.
                if (!one.hasRegion() || !two.hasRegion()) {
                    throw new Exception();
                }
                if (one.getRegion().equals(two.getRegion())) {
                    buffer.append("0");
                } else {
                    buffer.append("1");
                }
            }
        }

        for (int x = 0; x < board.getWidth(); x++) {
            for (int y = 0; y < board.getHeight() - 1; y++) {
                one = board.getCell(x, y);
                two = board.getCell(x, y + 1);
                if (!one.hasRegion() || !two.hasRegion()) {
                    throw new Exception();
                }
                if (one.getRegion().equals(two.getRegion())) {
                    buffer.append("0");
                } else {
                    buffer.append("1");
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Encodes the provided board into a SBN encoded String.
     *
     * @param bounds
     *            The bounds to create the SBN string with
     * @param board
     *            The board to be encoded
     * @param hints
     *            If the star hints should also be encoded in the SBN String
     * @return The SBN encoded String
     * @throws Exception
     *            If the board is not valid or can not be encoded
     */
    public static String encode(Bounds bounds, Board board, boolean hints) throws Exception {
        String encodedBoard;
        int width = board.getWidth();
        int height = board.getHeight();
        // The margin of the bounds is written as the colour count, not the number of regions on
        // the board.
        int colors = bounds.getMargin();
        String walls = SbnCodec.encodeWalls(board);
        String reserved = SbnCodec.encodeReserved(board);
        String cells = SbnCodec.encodeCells(board);
        // Passing null for cells clears the cells flag, so a decoder will not look for a hint
        // block.
        encodedBoard = SbnHeader.encodeHeader(width, height, colors, walls, reserved, hints ? cells : null);
        return encodedBoard;
    }

    /**
     * The cell's two-bit pair starts at (row * width + col) * 2. For example, the cell at row 1,
     * col 2 on a width-5 board reads bits 14 and 15. An unknown pair falls back to BLANK.
     */
    private static void applyCellHint(BoardCell cell, String cellHintSequence, int width,
                                      int height) {
        int cellNumber = cell.getRow() * width + cell.getCol();
        int initialPos = cellNumber * 2;
        String bits = cellHintSequence.substring(initialPos, initialPos + 2);
        CellState state;
        switch (bits) {
            case "10":
                state = CellState.STAR;
                break;
            case "01":
                state = CellState.NOT;
                break;
            case "00":
            default:
                state = CellState.BLANK;
                break;
        }

        cell.setState(state);
    }

    private static boolean hasWallBetween(BoardCell cellOne, BoardCell cellTwo, String walls,
                                          Board board) {
        int width = board.getWidth();
        int height = board.getHeight();
        // Cells that share neither a row nor a column read the first wall bit
        int wallOffset = 0;
        if (cellOne.getRow() == cellTwo.getRow()) {
            wallOffset =
                    cellOne.getCol() < cellTwo.getCol() ? cellOne.getCol() : cellTwo.getCol();
            wallOffset += (cellOne.getRow() * (board.getWidth() - 1));
        } else if (cellOne.getCol() == cellTwo.getCol()) {
            wallOffset =
                    cellOne.getRow() < cellTwo.getRow() ? cellOne.getRow() : cellTwo.getRow();
            wallOffset += (cellOne.getCol() * (board.getHeight() - 1));
            wallOffset += ((width - 1) * height);
        }
        // A 1 bit means the two cells lie in different regions, so the flood fill stops there.
        return walls.charAt(wallOffset) == '1';
    }
}

/*
 * Wraps a single BoardView engine and presents it as a Screen, passing drawing, touches, undo and
 * redo, display settings, timer calls and board queries straight through to it. A board comes from
 * an SbnCodec code, and the size constructor, createEngine and startPuzzle each replace the engine
 * with a new one built from it. The stored listener is cast to Activity whenever an engine is
 * built, and it is also handed to the engine by setListener and startPuzzle. Apart from draw and
 * setListener, every method uses the engine without a null check, so a board must be loaded first.
 */
package com.synerel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import com.synerel.board.Board;
import com.synerel.board.BoardRules;
import com.synerel.codec.SbnCodec;
import com.synerel.error.BoardException;

public class PuzzleView implements Screen {

	/**
	 * This reference is replaced by each build path, so code that called getEngine still holds the
	 * old engine after a reload.
	 */
	private BoardView engine;
	/**
	 * It is cast to Activity when an engine is built, so it must be an Activity or null, or
	 * building throws ClassCastException.
	 */
	GameListener	listener;
	/**
	 * This index chooses which built-in code is used as the display name, and the only assignment
	 * shown sets it to 0.
	 */
	private int currentIndex = 0;

	/**
	 * This leaves the engine null, so only draw and setListener can be called until a board is
	 * loaded.
	 */
	PuzzleView() {}

	// The size argument is not used; the view always starts with the first built-in puzzle.
	PuzzleView(int defaultSize) {
		Board board = null;
		try {
			// Any decoding failure is ignored, so if the code fails to decode, the engine is built
			// around a null board.
			board = SbnCodec.decode("992WI5MZ4oAa0aH496WgTgOcxf82");
		} catch (Exception e) {}
		(engine = new BoardView(board, null, 100)).setListener(null);
	}
	
	/**
	 * The log holds entries separated by "|", each written as "row:col:state". For example,
	 * "2:3:1|4:5" sets cell (2,3) from state 1. The entry "4:5" has no third part, so reading
	 * parts[2] throws, the exception is caught, and state 0 is used. Only a failure to parse the
	 * state falls back to 0; a row or column that is not a number throws out of the method.
	 */
	public void restoreMoves(String moveLog) {
        // An empty log returns here, because splitting "" gives one empty entry and parseInt("")
        // would throw.
        if (moveLog.equals("")) return;
        // The limit of -1 keeps trailing empty strings, so a log that ends in "|" yields a final
        // empty entry.
        String[] moves = moveLog.split("\\|", -1);
        for (String moveStr : moves) {
            String[] parts = moveStr.split(":", -1);
            int row = Integer.parseInt(parts[0]);
            int col = Integer.parseInt(parts[1]);
            int stateInt;
            try {
                stateInt = Integer.parseInt(parts[2]);
            } catch (Exception e) {
                e.printStackTrace();
                stateInt = 0;
            }
            // Entries are applied in log order, so a later entry for the same cell is applied
            // after any earlier one.
            engine.setCell(row, col, BoardRules.decodeState(stateInt));
        }
    }


	public void undo() {
		engine.undo();
	}

	public void redo() {
		engine.redo();
	}

	public void refreshIslands() {
		engine.rebuildIcon();
	}

	public void reloadIslandColors() {
		engine.reloadIslandColors();
	}

	public void loadBoard(int[][] cells) {
		engine.applyValues(cells);
	}

	public void loadSavedState(String stateCode) {
		engine.onPuzzleChanged(stateCode);
	}

	public void setDiscoMadness(boolean enabled) {
		engine.setDiscoMadness(enabled);
	}

	public void setSelectedIsland(int island) {
		engine.setMarkValue(island);
	}

	public void setShowIslandNumbers(boolean show) {
		engine.setShowNumbers(show);
	}
	public void setShowIslands(boolean enabled) {
        engine.setShowIslands(enabled);
    }
	public void setShowMarks(boolean enabled) {
		engine.setShowMarks(enabled);
	}
	public void setThickIslandBorders(boolean enabled) {
		engine.setThickIslandBorders(enabled);
	}
	/**
	 * The listener is stored even when no engine exists yet, so engines built later receive it as
	 * their activity. createEngine does not register it as the engine's listener, so after
	 * loadPuzzle this must be called again.
	 */
	public void setListener(GameListener listener) {
		this.listener = listener;
		if (engine != null) {
			engine.setListener(listener);
		}
	}
	public void setMode(int mode) {
		engine.setGameMode(mode);
	}

	public void setStarsAreHearts(boolean enabled) {
		engine.setStarsAreHearts(enabled);
	}

	public void setSwipeControls(boolean enabled) {
		engine.setSwipeControls(enabled);
	}

	public void tick() {
		engine.tick();
	}

	public void setIslandColor(int island, int color) {
		engine.setIslandColor(island, color);
	}

	@Override
    public void draw(Canvas canvas) {
        if (engine != null) {
            engine.draw(canvas);
        }
    }

	@Override
	public void onTouch(MotionEvent event) {
		engine.dispatchTouch(event);

	}

	public void startTimer() {
	    engine.startTimer();
	}

	public void refreshColors() {
	    engine.refreshColors();
	}

	public void resetToStart() {
	    engine.resetToStart();
	}

	public void resetBoard() {
	    engine.resetBoard();
	}

	/**
	 * The built-in puzzle codes. Entry 0 is the same code that the size constructor decodes, and
	 * both the null path of createEngine and its display-name lookup index into this array.
	 */
	private static String[] puzzleIds = {
        "992WI5MZ4oAa0aH496WgTgOcxf82",
        "992W41B6AkmsYZ80B59gHKfkKec9",
        "992W2DZYPICjqWCG8uMJvsHeL2qA",
        "992WbAR29Pal5sWe0JbQjYmwMBA0",
        "992W4pEDn81YUIWmYiBuSZLMPYeC",
        "992W0IdBk7PDa5o4G5TkXgas95mm",
        "992WX2MLQboSp4H48EhCF41o0ZAI",
        "992W9OPkiRoxH4GY2EIZHceMAQGO",
        "992W1YgUaQdeUgO4XCl9L1AYGIGC",
        "992W93GupKmjNb9G52GeX29Y61qX",
        "992W1EHqSG0awRAWW4IIB5zTDJOI",
        "992WmiIej9eYuaeM11fTGseHy6Xe",
        "992W4WRUQQorKZGo85GcACYWDnGe",
        "992WZ2eugSgig2Wa0gAwG209Z5Ha",
        "992W400-5MeXxJOWB2eqMQhKqQgK",
        "992WHCIG54YfMfAG2APuT5H2CZKv",
        "992WL5A9ouXOaa4X44upCdecfbO4",
        "992W19Wa7AMOP4X8a4n8VgBV4H49",
        "992W4H8oIDr4Ce82IL9sD0usBeWG",
        "992W2DHCviWCjIKIeao4itJO8H4K",
        "992WH7kR2pKMJrGWJ2njj1UHWXo2",
        "992W57AnigBYpKA20a6AbWO4XcGY",
        "992W0aQ6ZIsQPKfKoBHoR6L6ZIu0",
        "992WA2PHedBixPOG2J1YCchWgL8q",
        "992W2OmyGq4OK9442ShytBKPkQaI",
        "992WCakBlD-JxGma0apIPSKA9f8W",
        "992WJ2HEq9nigQMc80pGsk8I94L4",
        "992WGbPD9rKf4een92UVjcqAebK0",
        "992WP7n2hafB46Wm4I4MPATc5af6",
        "992WYehA6bGa8j048G9vSqiR7WmC",
        "992WeQTxZeihevGG0NmSDbLHeX8W",
        "992W238qQPjLLIb68ZeJa2gJ-65G",
        "992Wa5oU3abHv2A61EEnjHsLGb14",
        "992WH0oiYzZOHI89H43IiwU69XKY",
        "992W50miVnCLTIf8Oc9LGEOL2o8W",
        "992W94PwJ9l2f0n44WBVEL5Al0WG",
        "992WWI9QAZ9KiKyY59Bz8bP5JfKG",
        "992WQ9xU1p0JaqP22AvErZ8IaHWY",
        "992WX5YPD-y_IbGa2F2jY5UX9W14",
        "992W900QULbjijJa82GgaSp4IYm8",
        "992WG2b9IKHoiH0030h6I4kRcvU5",
        "992WGGIKazvYOGGKGKdJsR2eagOI",
        "992WGfB54ZAIXY8ICfXuOwwkp6G4",
        "992W85aqqejNxYvD90hvd52SyCKG",
        "992WGWhCnSkJd1GCGWBQsjiaS2GG",
        "992W0wUFa3TRJK48X9ITnUcg52GH",
        "992W5IgfKI8I6NCg2MbQi3cU7iGH",
        "992W248PcYIPGnIC52dlzwbSJlYI",
        "992W679iQIiwbIae8YIK1aYcu3G9",
        "992WQfmBRVvwMeGa4Cjbm18Gwb82",
        "992WIB6ojfbXSKGX28Y16inKPrU4",
        "992W8GSPMQvm5YI893q9bioLJ98I",
        "992WC4vaS37Bc2X841gFHVkuM9I4",
        "992W82VcVejNoxj4G3r65Ieja560",
        "992WaCCXIaeMDJ8K96JioKXeOwO2",
        "992W80mLXjH8J2aaI71sz8n9bgR5",
        "992WG4mlxb7Hlt8G42fDM4MJHL8e",
        "992W4YfLmyVKQE8I9W58pIJciaWG",
        "992WIafaYYrgMY8a4Y8eLb8eKJma",
        "992W2425kDJTD8WeXl4b4YYsnCIe",
        "992W8HghRewzHMqW27H5sfO58Qb0",
        "992W2BHK4XmnnYGGQgpA1vQEEoqX",
        "992W1AWQJCWoOb98Y51ificPAKH4",
        "992WCAZCpJ4mAaS8aW9H4vzF71aY",
        "992W15uo6HTKI8WaE3ltbf9bi2WW",
        "992WK8Z5A9bbPeOY8fbpMSbnE3nG",
        "992W82PdIpeA9J85IKavL4zZXaKI",
        "992W2ioqd65EIbG82PbGE5ibkZWW",
        "992WG7gXU4HcfW9C86Q3cskwgMWe",
        "992WH4h6JAIe4nGGGZOcDZ7DBeoA",
        "992WG4IJcdnAjrj80bHNIGGd-QJ1",
        "992WI0OYz4dW7KW45IcMslnbiZ8i",
        "992WH0-8cPety_J0I0I0YQMDGf9e",
        "992W8YJ8qUt9IIyZ0KL3M6Wrxcn0",
        "992W149EPwJUiH4aX98k8oX4nHai",
        "992W0gP-wAIcMgP69SALeiIs82We",
        "992WI4AQIbbHSc0WGI5YP1BAobn4",
        "992WeE3oPXqiClAI80AHINHWN0mK",
        "992WX8goKYbwVcQY63aWM4AKaHW8",
        "992WE39IvDsfLJae901UAHI6g8YH",
        "992W2cbjeX9hGv9AA3kIZfKuMEW2",
        "992Wc5Gdb45Hh4b34gHwN2IbCr8a",
        "992W4Jeyq-oMUdf9920iaOaqKAaO",
        "992W0fAdHAGVp541AfIrtL9OAYP8",
        "992WXTe-FuK5gL81AdQrmnE5GPCW",
        "992WGd2iw90nAKsH05agcCNIiJ4u",
        "992W24AIYMwcSWgC65MBaVTCKRY8",
        "992W1agPauwMPGOH44oAZjkZCaKI",
        "992W0VR9BedlWhGA89MvLfVcM_G0",
        "992WX10k8IfcVquWAAYXqzMfGJ8K",
        "992WI32jGL0Db2W2HIEhAFuvLrPA",
        "992W32GzlaM5G9GO4IusbiGLPbOY",
        "992W8ZRPk5fhdPMb45GWNP3I54WW",
        "992WZ3UHX8H98XWK3UNfBwmhQgm4",
        "992W423smDd2jIX8m8BNCixSkjx8",
        "992Wa9G9ix5Hia8Y94fDOiQcPbH0",
        "992W84PVNvWKft5Y21wS64SFayIH",
        "992WObvQmeG6AamC3IKMaZAKMWW8",
        "992WW4IuSQGiD1ai2l925LGwyV72",
        "992WeLAX9oOcs8a8GgLZfs5dPyCG",
    };

    /**
     * This assignment copies the array reference, not its contents, so both names share one array.
     */
    private static String[] defaultPuzzleIds = puzzleIds;

	void loadPuzzle(String sbnCode, int defaultSize) {
	    // Hints are always enabled on this path, and a null code selects the first built-in
	    // puzzle.
	    createEngine(sbnCode, true, defaultSize);
	}

	void createEngine(String sbnCode, boolean useHints, int defaultSize) {
	    Board board = null;
	    String displayName;

	    if (sbnCode != null) {
	        try {
	            board = SbnCodec.decodeWithHints(sbnCode, useHints);
	            // The grid returned here is not kept; this call affects the flow only by throwing
	            // BoardException into the catch below.
	            BoardRules.toRegionGrid(board);
	        } catch (BoardException e) {
	            e.printStackTrace();
	            e.getSource().printStackTrace();
	            // Fall back to the first built-in puzzle
	            loadPuzzle(null, defaultSize);
	            return;
	        }
	        displayName = defaultPuzzleIds[currentIndex];
	    } else {
	        // First built-in puzzle
	        currentIndex = 0;
	        displayName  = defaultPuzzleIds[0];
	        try {
	            // If even this code fails to decode, the board stays null and the engine is built
	            // around it.
	            board = SbnCodec.decode(defaultPuzzleIds[0]);
	        } catch (BoardException e) {
	            e.printStackTrace();
	            e.getSource().printStackTrace();
	        }
	    }

	    // The new engine gets the listener only as its activity; engine.setListener is not called
	    // here.
	    engine = new BoardView(board, (Activity) listener, defaultSize);
    }



	/**
	 * Decoding happens before the engine is replaced, so if it throws BoardException, the current
	 * engine stays in place and the caller receives the exception. Unlike createEngine, this path
	 * also registers the listener on the new engine.
	 */
	public void startPuzzle(String sbnCode, boolean useHints, int defaultSize) throws BoardException {
        Board board = SbnCodec.decodeWithHints(sbnCode, useHints);
        engine = new BoardView(board, (Activity) listener, defaultSize);
        engine.setListener(listener);
    }

    public int[][] getBoardState() {
        return BoardRules.toStateGrid(engine.getBoard());
    }

    public boolean isDiscoMadness() {
        return engine.isDiscoMadness();
    }


	public Bitmap renderIslandTile(int island, boolean showNumber, boolean invert, boolean lock) {
		return engine.renderIslandTile(island, showNumber, invert, lock);
	}

	public int[] getIslandColors() {
		return engine.getIslandColors();
	}

	public int[][] getIslandBoard() {
		return engine.getValues();
	}

	public int[][] getBoardCopy() {
		// The island grid that the board shows, read back from its own code so that the islands
		// are numbered 1 to k as the solver needs; each call decodes a new array.
		try {
			return BoardRules.toRegionGrid(SbnCodec.decode(engine.serialize(false)));
		} catch (BoardException e) {
			// If the serialized code does not decode, the grid is taken straight from the live
			// board, without being renumbered through a fresh decode.
			return BoardRules.toRegionGrid(engine.getBoard());
		}
	}

	public int countFilled() {
		return engine.countFilled();
	}

	public String serialize(boolean useMarks) {
		return engine.serialize(useMarks);
	}

	public boolean isShowIslands() {
		return engine.isShowIslands();
	}

	public boolean isShowMarks() {
		return engine.isShowMarks();
	}

	public boolean isThickIslandBorders() {
		return engine.isThickIslandBorders();
	}

	public boolean isStarsAreHearts() {
		return engine.isStarsAreHearts();
	}

	public int getBoardSize() {
		// The size is the board's width.
		return engine.getBoard().getWidth();
	}

	public BoardView getEngine() {
		return engine;
	}

	public boolean isSolved() {
		return engine.isSolved();
	}

	public boolean isShowIslandNumbers() {
		return engine.isShowNumbers();
	}

	public boolean isSwipeControls() {
		return engine.isSwipeControls();
	}

}

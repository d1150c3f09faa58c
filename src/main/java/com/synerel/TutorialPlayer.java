/*
 * Steps through a tutorial read from the asset tutorials/<prefix>.txt, whose lines hold markers
 * such as CHAPTER_n, SUBCHAPTER_n and ACTIONS, each block closed by a matching _COMPLETE line. The
 * constructor loads the lines once and counts chapters. The position is a chapter and subchapter
 * pair, moved by advanceSubchapter and retreatSubchapter, which recount subchapters whenever the
 * chapter changes. For the current position, getHeader and getBody fetch text from string
 * resources named after the tutorial and position, getBitmap picks the image named on a body line,
 * and runActions plays the ACTIONS block against the presenter's engine.
 */
package com.synerel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class TutorialPlayer {

    PuzzleView presenter;
    Context context;
    String tutorialName;
    /**
     * The current position is 1-based; each scan below looks for CHAPTER_<chapter> and
     * SUBCHAPTER_<subchapter> lines that match it exactly.
     */
    int chapter = 1;
    int subchapter = 1;
    /**
     * Total CHAPTER_COMPLETE lines in the whole file, counted once in the constructor.
     */
    int chapterCount = 0;
    /**
     * Counts SUBCHAPTER_COMPLETE lines in the current chapter only, so it must be recomputed
     * whenever chapter changes.
     */
    int subchapterCount = 0;
    /**
     * Non-empty asset lines in file order; each scan walks this list from the start.
     */
    ArrayList<String> lines = new ArrayList<>();
    boolean imageDisabled = false; //When set, getBitmap() returns no image.

    /**
     * Decoded images keyed by the requested name, so each name is decoded at most once per player.
     */
    HashMap<String,Bitmap> bitmapCache = new HashMap<>();

    public TutorialPlayer(PuzzleView presenter, Context context, String tutorialPrefix, int chapter, int subchapter) {
        this.presenter = presenter;
        this.context = context;
        this.tutorialName = tutorialPrefix;
        this.chapter = chapter;
        this.subchapter = subchapter;

        String line = null;
        BufferedReader r = null;
        String filename = "tutorials/" + tutorialPrefix + ".txt";
        try {
            r = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));
            while ((line = r.readLine()) != null) {
                // Blank lines are dropped. If opening or reading fails, the trace is printed and
                // the player keeps whatever lines were read, possibly none, which gives counts of
                // zero.
                if (!line.equals("")) lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (r != null) try {
                r.close();
            } catch (IOException e) {
            }
        }

        //Search for and count chapters completed
        for (String s : lines) {
            if (s.matches("CHAPTER_COMPLETE")) chapterCount++;
        }
        //Now search for subchapters completed for the current chapter
        countSubchapters();
    }

    /**
     * Counts SUBCHAPTER_COMPLETE lines from the CHAPTER_<chapter> line up to the next
     * CHAPTER_COMPLETE. The count is 0 when no such chapter line exists, and CHAPTER_1 does not
     * match CHAPTER_10 because the test is exact equality.
     */
    private void countSubchapters() {
        boolean insideChapter = false;
        subchapterCount = 0;
        for (String s : lines) {
            if (s.equals("CHAPTER_" + chapter) || insideChapter) {
                if (s.equals("CHAPTER_COMPLETE")) break;

                if (s.matches("SUBCHAPTER_COMPLETE")) subchapterCount++;
                insideChapter = true;
            }
        }
    }

    private Bitmap loadBitmap(String imageName) {
        if (bitmapCache.containsKey(imageName)) return bitmapCache.get(imageName);

        Bitmap result = null;
        switch (imageName) {
            case "K_FULL_0":
            // Any name not listed falls through to the default and gets the kfull0 image, cached
            // under the name that was asked for.
            default:
                result = BitmapFactory.decodeResource(context.getResources(), R.mipmap.kfull0);
                break;
            case "K_FULL_1":
                result = BitmapFactory.decodeResource(context.getResources(), R.mipmap.kfull1);
                break;
            case "K_FULL_2":
                result = BitmapFactory.decodeResource(context.getResources(), R.mipmap.kfull2);
                break;
            case "K_FULL_3":
                result = BitmapFactory.decodeResource(context.getResources(), R.mipmap.kfull3);
                break;
            case "K_PROF_0":
                result = BitmapFactory.decodeResource(context.getResources(), R.mipmap.kprof0);
                break;
            case "K_PROF_1":
                result = BitmapFactory.decodeResource(context.getResources(), R.mipmap.kprof1);
                break;
            case "K_PROF_2":
                result = BitmapFactory.decodeResource(context.getResources(), R.mipmap.kprof2);
                break;
            case "K_PROF_3":
                result = BitmapFactory.decodeResource(context.getResources(), R.mipmap.kprof3);
        }
        bitmapCache.put(imageName, result);
        return result;
    }

    /*Resolves a string resource by name.  For resolving the dynamically constructed string IDs which define the tutorial text.*/
    private String resolveString(String stringID) {
        String packageName = context.getPackageName();
        int id = context.getResources().getIdentifier(stringID, "string", packageName);
        // getIdentifier gives 0 for an unknown name; the id text itself is then returned, so a
        // missing resource shows its id instead of failing.
        if (id == 0) return stringID;
        return context.getResources().getString(id);
    }

    public boolean isChapterComplete() {
        // True only at subchapter subchapterCount of the chapter whose number equals the total
        // chapter count.
        return (chapter == chapterCount && subchapter == subchapterCount);
    }

    public boolean isAtStart() {
        return (chapter == 1 && subchapter == 1);
    }

    public String getHeader() {
        // For example, prefix Basics at chapter 2 resolves basics_chapter_2_header.
        return resolveString(tutorialName.toLowerCase() + "_chapter_" + chapter + "_header");
    }

    public String getBody() {
        // For example, prefix Basics at chapter 2, subchapter 3 resolves basics_chapter_2_body_3.
        return resolveString(tutorialName.toLowerCase() + "_chapter_" + chapter + "_body_" + subchapter);
    }

    public Bitmap getBitmap() {
        // The scan enters the current chapter, then its SUBCHAPTER_<n> line, and stops at the
        // first later line containing SUBCHAPTER_BODY_TEXT; the second space-separated token names
        // the image. A body line with no second token, or no body line at all, gives null.
        if (imageDisabled) return null;
        Bitmap result = null;
        String[] tokens;
        boolean insideChapter = false;
        boolean insideSubchapter = false;
        for (String s : lines) {
            if (s.equals("CHAPTER_" + chapter) || insideChapter) {
                insideChapter = true;
                if (s.equals("SUBCHAPTER_" + subchapter) || insideSubchapter) {
                    insideSubchapter = true;
                    if (s.contains("SUBCHAPTER_BODY_TEXT")) {
                        tokens = s.split(" ");
                        if (tokens.length > 1) result = loadBitmap(tokens[1]);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void advanceSubchapter() {
        subchapter++;
        // For example, with subchapterCount 3, advancing from subchapter 3 gives 4, which wraps to
        // subchapter 1 of the next chapter. The count is then recomputed for that chapter.
        if (subchapter > subchapterCount) {
            subchapter = 1;
            chapter++;
            countSubchapters();
        }
    }

    /**
     * Finds the current chapter, then its subchapter, then its ACTIONS line, and dispatches each
     * following line until ACTIONS_COMPLETE. initGlowBitmap runs only when that closing line is
     * reached. For example, ACTIONS, ACTION_SHADE_ALL, ACTIONS_COMPLETE runs fillOverlay and then
     * initGlowBitmap.
     */
    public void runActions() {
        boolean insideChapter = false;
        boolean insideSubchapter = false;
        boolean insideActions = false;
        boolean hasStarted = false;
        for (String s : lines) {
            if (s.equals("CHAPTER_" + chapter) || insideChapter) {
                insideChapter = true;
                if (s.equals("SUBCHAPTER_" + subchapter) || insideSubchapter) {
                    insideSubchapter = true;
                    if (s.equals("ACTIONS") || insideActions) {
                        insideActions = true;
                        // The first line seen inside the block is the ACTIONS marker itself, so it
                        // is skipped rather than dispatched.
                        if (!hasStarted) {
                            hasStarted = true;
                            continue;
                        } else if (s.equals("ACTIONS_COMPLETE")) {
                            //End of this subchapter's actions.
                            presenter.getEngine().initGlowBitmap();
                            break;
                        }
                        dispatchAction(s);
                    }
                }
            }
        }

    }

    /*This is a repository of all the action commands available to the tutorials. to add more actions,
    add them to the switch below.*/
    private void dispatchAction(String lineWithAction) {
        // The line is split on single spaces: tokens[0] is the command and later tokens are its
        // arguments, passed on as strings. Commands not listed are ignored, and a listed command
        // with too few arguments throws ArrayIndexOutOfBoundsException.
        String[] tokens = lineWithAction.split(" ");
        switch (tokens[0]) {
            case "ACTION_SHADE_ALL":
                presenter.getEngine().fillOverlay();
                break;
            case "ACTION_SHADE_CLEAR":
                presenter.getEngine().clearOverlay();
                break;
            case "ACTION_HIGHLIGHT_ISLAND":
                presenter.getEngine().markRegions(tokens[1]);
                break;
            case "ACTION_HIGHLIGHT_COLUMN":
                presenter.getEngine().markColumns(tokens[1]);
                break;
            case "ACTION_HIGHLIGHT_ROW":
                presenter.getEngine().markRows(tokens[1]);
                break;
            case "ACTION_ANIMATE_HIGHLIGHT_EACH_STAR":
                presenter.getEngine().startStarHint();
                break;
            case "ACTION_ANIMATE_HIGHLIGHT_EACH_ISLAND":
                presenter.getEngine().startRegionHint();
                break;
            case "ACTION_ANIMATE_HIGHLIGHT_EACH_COLUMN":
                presenter.getEngine().startColumnHint();
                break;
            case "ACTION_ANIMATE_HIGHLIGHT_EACH_ROW":
                presenter.getEngine().startRowHint();
                break;
            case "ACTION_HIGHLIGHT_CELLS":
                presenter.getEngine().markCells(tokens[1]);
                break;
            case "ACTION_CLEAR_BOARD":
                presenter.getEngine().resetBoard();
                break;
            case "ACTION_END_ANIMATIONS":
                presenter.getEngine().clearMarks();
                break;
            case "ACTION_DISABLE_INPUT":
                presenter.getEngine().setInputEnabled(false);
                break;
            case "ACTION_ENABLE_INPUT":
                presenter.getEngine().setInputEnabled(true);
                break;
            case "ACTION_SHOW_SOLUTION":
                presenter.getEngine().loadPresetStates();
                break;
            case "ACTION_FADE_IN_CHARACTER":
                // The same name serves as the flash's key and, through loadBitmap, as its image.
                presenter.getEngine().showFlash(tokens[1], loadBitmap(tokens[1]));
                break;
            case "ACTION_SET_SBN":
                // Input is disabled after the load, so the new puzzle stays unresponsive until a
                // later ACTION_ENABLE_INPUT line.
                presenter.loadPuzzle(tokens[1], 100);
                presenter.getEngine().setInputEnabled(false);
                break;
            case "ACTION_HIGHLIGHT_ISLAND_AND_SURROUNDING":
                // This is the only argument parsed as a number; Integer.valueOf throws
                // NumberFormatException on non-numeric text.
                presenter.getEngine().markRegionArea(Integer.valueOf(tokens[1]));
                break;
            case "ACTION_HIGHLIGHT_STATES_ISLAND":
                presenter.getEngine().markRegionContents(tokens[1], tokens[2]);
                break;
            case "ACTION_HIGHLIGHT_STATES_COLUMN":
                presenter.getEngine().markColumnContents(tokens[1], tokens[2]);
                break;
            case "ACTION_HIGHLIGHT_STATES_ROW":
                presenter.getEngine().markRowContents(tokens[1], tokens[2]);
                break;
            case "ACTION_HIGHLIGHT_STATES_DIFF_SBN":
                presenter.getEngine().markDifferences(tokens[1], tokens[2], tokens[3]);
                break;
        }

    }

    public void retreatSubchapter() {
        subchapter--;
        // For example, from subchapter 1 of chapter 3, chapter becomes 2 and subchapter becomes
        // chapter 2's count. The chapter must change before countSubchapters runs, because the
        // count is taken for the current chapter.
        if (subchapter < 1) {
            chapter--;
            countSubchapters();
            subchapter = subchapterCount;
        }
    }


}

/*
 * Turns pasted puzzle text into a checked PuzzleInfo that holds a code, title and author.
 * parsePuzzleUrl undoes the escaping of encodeLink, keeps only what follows /play/, and splits off
 * an optional title and author separated by ~. It then decodes the board with SbnCodec, re-encodes
 * it and asks SolverFacade to validate its region grid. When decoding or checking throws, a match
 * from isSecretAuthor substitutes a fixed hidden puzzle and records passcodes in SettingsStore.
 * Any code that fails validation ends in IllegalArgumentException.
 */
package com.synerel;

import com.synerel.codec.SbnCodec;
import com.synerel.options.Bounds;
import com.synerel.board.Board;
import com.synerel.board.BoardRules;
import solver.facade.SolverFacade;

import java.util.Set;

public class StarBattleImporter {
    /**
     * Escapes a space as %02 and & as %26; e.g. "a b&c" becomes "a%02b%26c".
     */
    public static String encodeLink(String link) {
        return link.replace(" ", "%02").replace("&","%26");
    }

    public static String decodeLink(String encodedLink) {
        return encodedLink.replace("%02", " ").replace("%26", "&");
    }

    public static PuzzleInfo parsePuzzleUrl(String encodedLink, boolean hints, SettingsStore Prefs) {
        String link, title, author;
        link  = decodeLink(encodedLink);

        // Everything up to and including /play/ is dropped, so a full link and a bare code are
        // both accepted; e.g. "x/play/ABC~T~A" leaves "ABC~T~A".
        if (link.contains("/play/")) {
            link = link.substring(link.indexOf("/play/") + 6);
        }

        // Limit -1 keeps empty fields, so "ABC~~Me" gives an empty title and the author Me rather
        // than the defaults.
        String[] chunks = link.split("~", -1);
        link = chunks[0].trim();
        boolean isValidSolution = false;

        title = chunks.length > 1 ? chunks[1].trim() : "Imported Star Battle";
        author = chunks.length > 2 ? chunks[2].trim() : "Unknown";

        try {
            Board board = SbnCodec.decodeWithHints(link, hints);
            // The code returned is this re-encoding, built with the board width for both bounds,
            // not the pasted text.
            link = SbnCodec.encode(new Bounds(board.getWidth(), board.getWidth(), 2), board, hints);
            isValidSolution = SolverFacade.validate(BoardRules.toRegionGrid(board), false);
        } catch (Exception e) {
            // An unreadable code matching a secret name unlocks the hidden puzzle
            if (SettingsStore.isSecretAuthor(link)) {
                Set<String> passcodes = Prefs.getPasscodes();

                // Each passcode is added at most once, and hearts are switched on only when
                // EASTER_EGG_3 is first added.
                if (!passcodes.contains("EASTER_EGG_1")) {
                    passcodes.add("EASTER_EGG_1");
                    Prefs.setPasscodes(passcodes);
                }

                if (!passcodes.contains("EASTER_EGG_3")) {
                    passcodes.add("EASTER_EGG_3");
                    Prefs.setPasscodes(passcodes);
                    Prefs.setStarsAreHearts(true);
                }

                link = "BB2W8Wm0jCothUpzthUAs3Ga49jFIC2810b8D83Gb";
                title = "For K";
                author = "T";
                isValidSolution = true;
            }
        }

        // True only after a passing validation or the hidden-puzzle branch; every other path
        // throws with no message.
        if (isValidSolution) {
            return new PuzzleInfo(link, title, author);
        } else {
            throw new IllegalArgumentException();
        }
    }

    static class PuzzleInfo {
        String code;
        String title;
        String author;

        PuzzleInfo(String code, String title, String author) {
            this.code = code;
            this.title = title;
            this.author = author;
        }
    }

}

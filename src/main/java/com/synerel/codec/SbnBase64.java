/*
 * Converts between strings of '0' and '1' characters and a 64-character alphabet by mapping each
 * six-bit group to one character and back. A static initializer fills the forward table by hand,
 * builds the reverse table from it, and checks that both hold 64 entries before either conversion
 * runs. toBinary expands each character into exactly six bits, and fromBinary left-pads its input
 * with zeros to a multiple of six before mapping each group. Null or empty input gives an empty
 * string, and anything outside the table raises a RuntimeException.
 */
package com.synerel.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * SbnBase64 provides static functions for converting strings to and
 * from strings representing their base 64 SBNBase64 encoding.
 */
public class SbnBase64 {
    /**
     * Keyed by six-character strings of '0' and '1'; fromBinary relies on every such string being
     * present, so a missing key reads as invalid input.
     */
    public static final Map<String, String> BINARY_TO_BASE64 =
            new HashMap<>();
    /**
     * Inverse of BINARY_TO_BASE64, filled only by the loop in the static block, so it must never
     * be edited on its own.
     */
    public static final Map<String, String> BASE64_TO_BINARY =
            new HashMap<>();

    static {

        // Characters follow binary value: digits, then uppercase, then lowercase, then '-' and
        // '_', so the alphabet order matches the values 0 to 63.
        BINARY_TO_BASE64.put("000000", "0");
        BINARY_TO_BASE64.put("000001", "1");
        BINARY_TO_BASE64.put("000010", "2");
        BINARY_TO_BASE64.put("000011", "3");

        BINARY_TO_BASE64.put("000100", "4");
        BINARY_TO_BASE64.put("000101", "5");
        BINARY_TO_BASE64.put("000110", "6");
        BINARY_TO_BASE64.put("000111", "7");

        BINARY_TO_BASE64.put("001000", "8");
        BINARY_TO_BASE64.put("001001", "9");
        BINARY_TO_BASE64.put("001010", "A");
        BINARY_TO_BASE64.put("001011", "B");

        BINARY_TO_BASE64.put("001100", "C");
        BINARY_TO_BASE64.put("001101", "D");
        BINARY_TO_BASE64.put("001110", "E");
        BINARY_TO_BASE64.put("001111", "F");

        BINARY_TO_BASE64.put("010000", "G");
        BINARY_TO_BASE64.put("010001", "H");
        BINARY_TO_BASE64.put("010010", "I");
        BINARY_TO_BASE64.put("010011", "J");

        BINARY_TO_BASE64.put("010100", "K");
        BINARY_TO_BASE64.put("010101", "L");
        BINARY_TO_BASE64.put("010110", "M");
        BINARY_TO_BASE64.put("010111", "N");

        BINARY_TO_BASE64.put("011000", "O");
        BINARY_TO_BASE64.put("011001", "P");
        BINARY_TO_BASE64.put("011010", "Q");
        BINARY_TO_BASE64.put("011011", "R");

        BINARY_TO_BASE64.put("011100", "S");
        BINARY_TO_BASE64.put("011101", "T");
        BINARY_TO_BASE64.put("011110", "U");
        BINARY_TO_BASE64.put("011111", "V");

        BINARY_TO_BASE64.put("100000", "W");
        BINARY_TO_BASE64.put("100001", "X");
        BINARY_TO_BASE64.put("100010", "Y");
        BINARY_TO_BASE64.put("100011", "Z");

        BINARY_TO_BASE64.put("100100", "a");
        BINARY_TO_BASE64.put("100101", "b");
        BINARY_TO_BASE64.put("100110", "c");
        BINARY_TO_BASE64.put("100111", "d");

        BINARY_TO_BASE64.put("101000", "e");
        BINARY_TO_BASE64.put("101001", "f");
        BINARY_TO_BASE64.put("101010", "g");
        BINARY_TO_BASE64.put("101011", "h");

        BINARY_TO_BASE64.put("101100", "i");
        BINARY_TO_BASE64.put("101101", "j");
        BINARY_TO_BASE64.put("101110", "k");
        BINARY_TO_BASE64.put("101111", "l");

        BINARY_TO_BASE64.put("110000", "m");
        BINARY_TO_BASE64.put("110001", "n");
        BINARY_TO_BASE64.put("110010", "o");
        BINARY_TO_BASE64.put("110011", "p");

        BINARY_TO_BASE64.put("110100", "q");
        BINARY_TO_BASE64.put("110101", "r");
        BINARY_TO_BASE64.put("110110", "s");
        BINARY_TO_BASE64.put("110111", "t");

        BINARY_TO_BASE64.put("111000", "u");
        BINARY_TO_BASE64.put("111001", "v");
        BINARY_TO_BASE64.put("111010", "w");
        BINARY_TO_BASE64.put("111011", "x");

        BINARY_TO_BASE64.put("111100", "y");
        BINARY_TO_BASE64.put("111101", "z");
        BINARY_TO_BASE64.put("111110", "-");
        BINARY_TO_BASE64.put("111111", "_");

        // The reverse table is built from the forward one, so the two cannot disagree on any pair.
        for (Map.Entry<String, String> entry : BINARY_TO_BASE64.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            BASE64_TO_BINARY.put(value, key);
        }

        // If two bit patterns were given the same character, the later put overwrites the earlier,
        // the reverse map ends up smaller, and this check fails.
        if (BASE64_TO_BINARY.size() != BINARY_TO_BASE64.size()) {
            throw new RuntimeException(
                    "The specified Maps do not contain a 1 to 1 key value correspondence.");
        }

        // A throw here fails class initialization, so the class cannot be used at all until the
        // table is fixed.
        if (BASE64_TO_BINARY.size() != 64) {
            throw new RuntimeException("The specified maps do not contain exactly 64 entries.");
        }
    }

    /**
     * Gets the binary string equivalent to the specified base 64 string
     * according to the SBNBase64
     *
     * @param sbnBase64String
     *            A string that represents a number in base 64 (SBNBase64).
     *            Every character of the String must be a valid character from
     *            the SBNBase64 set, otherwise a runtime exception is thrown
     *
     * @return The binary equivalent string of the specified sbnBase64String.
     */
    public static String toBinary(String sbnBase64String) {

        if (sbnBase64String == null || sbnBase64String.equals("")) {
            return "";
        }

        String bits;
        StringBuilder binaryString = new StringBuilder();
        for (int i = 0; i < sbnBase64String.length(); i++) {
            char c = sbnBase64String.charAt(i);
            // Each character becomes exactly six bits, leading zeros kept, so "5A" gives
            // "000101001010" and output length is always six times the input length.
            bits = BASE64_TO_BINARY.get(String.valueOf(c));
            if (bits == null) {
                throw new RuntimeException(
                        "Invalid non SBNBase64 character found in"
                                + " arguement. Valid characters are [0-9], [A-Z], [a-z], -, _");
            }
            binaryString.append(bits);
        }
        return binaryString.toString();
    }

    /**
     * Gets the SBNBase64 equivalent string of the specified binary String.
     *
     * @param binaryString
     *            A string that represents a number in binary. Every character
     *            of the String must be 0 or 1, otherwise a runtime exception
     *            is thrown.
     * @return The SBNBase64 equivalent string of the specified binaryString
     */
    public static String fromBinary(String binaryString) {

        if (binaryString == null || binaryString.equals("")) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int checked;
        // The remainder is 0 to 5, so missingZeroCount becomes 1 to 6, and 6 means the length is
        // already a multiple of six.
        int missingZeroCount = binaryString.length() % 6;
        missingZeroCount = 6 - missingZeroCount;
        // Padding goes at the front, so the leading group is the short one and a binary number
        // keeps its value: "101" becomes "000101" and maps to "5".
        if (missingZeroCount > 0 && missingZeroCount != 6) {
            StringBuilder bits = new StringBuilder(binaryString);
            for (int i = 0; i < missingZeroCount; i++) {
                bits.insert(0, "0");
            }
            binaryString = bits.toString();
        }
        // After padding, the length is a multiple of six, so substring never runs past the end.
        for (int i = 0; i < binaryString.length(); i += checked) {
            checked = 6;
            String checking = binaryString.substring(i, i + checked);
            // A group holding any character other than '0' or '1' is not a key in the table, which
            // is how non-binary input is detected.
            if (BINARY_TO_BASE64.get(checking) == null) {
                throw new RuntimeException(
                        "Invalid non binary character sequence"
                                + " found in arguement. String must contain only 0 and 1");
            }
            sb.append(BINARY_TO_BASE64.get(checking));
        }
        return sb.toString();
    }
}

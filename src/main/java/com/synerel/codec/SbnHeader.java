package com.synerel.codec;

/**
 * <p>
 * SbnHeader is responsible for extracting and encoding relevant board data from
 * SBN encoded strings.
 * 
 */
public class SbnHeader {
    /**
     *
     * Extracts the cell state data (if present) from the provided SBN string
     * as a binary string.
     *
     * @param sbn
     *            The SBN string
     * @return null if no cell state data is present, otherwise a string of 1's
     *         and 0's where each pair of bits represents the state of a cell.
     */
    public static String readCellBlock(String sbn) {
        // Section 6 is the cell block. It starts after the four one-character header fields, the
        // wall block and the region block.
        int[] sections = computeSectionSizes(sbn);
        int size = sections[6];

        if (size == 0) {
            return null;
        }

        int offset = 0;
        for (int i = 0; i < 6; i++) {
            offset += sections[i];
        }

        // A string that is too short to hold the whole block yields null instead of an exception.
        if (offset + size <= sbn.length()) {
            String block = sbn.substring(offset, offset + size);
            block = SbnBase64.toBinary(block);
            size = countCellBits(Integer.valueOf(SbnHeader.readWidth(sbn)),
                    Integer.valueOf(SbnHeader.readHeight(sbn)));
            // The leading padding zeros added by fromBinary are dropped by keeping only the last
            // countCellBits bits. For a 3x2 board that is 12 bits.
            return block.substring(block.length() - size);
        }
        return null;
    }

    /**
     *
     * Extracts the second optional data block (if present) from the provided
     * SBN string as a binary string.
     *
     * @param sbn
     *            The SBN string
     * @return null if the block is not present, otherwise a string of 1's and
     *         0's.
     */
    public static String readRegionBlock(String sbn) {
        int[] sections = computeSectionSizes(sbn);
        int size = sections[5];

        if (size == 0) {
            return null;
        }

        int offset = 0;
        for (int i = 0; i < 5; i++) {
            offset += sections[i];
        }

        if (offset + size <= sbn.length()) {
            String block = sbn.substring(offset, offset + size);
            block = SbnBase64.toBinary(block);
            size = countBorderBits(Integer.valueOf(SbnHeader.readWidth(sbn)),
                    Integer.valueOf(SbnHeader.readHeight(sbn)));
            // Keeps only the last countBorderBits bits, discarding the leading pad.
            return block.substring(block.length() - size);
        }
        return null;
    }

    /**
     * The flags live in the fourth character and expand to six bits. Bit 0 marks walls, bit 1 the
     * region block, and bit 2 the cell block.
     */
    private static String readFlags(String sbn) {
        if (sbn == null || sbn.length() <= 3) {
            return null;
        }

        char flags = sbn.charAt(3);
        return SbnBase64.toBinary(String.valueOf(flags));
    }

    /**
     * Extracts the wall data from the provided SBN string as a binary String.
     *
     * @param sbn
     *            The SBN string
     * @return null if no wall data is present, otherwise a string of 1's and
     *         0's where each bit represents the presence or absence of a wall
     */
    public static String readWallBlock(String sbn) {
        int[] sections = computeSectionSizes(sbn);
        int size = sections[4];

        if (size == 0) {
            return null;
        }

        int offset = 0;
        for (int i = 0; i < 4; i++) {
            offset += sections[i];
        }

        if (offset + size <= sbn.length()) {
            String block = sbn.substring(offset, offset + size);
            block = SbnBase64.toBinary(block);
            // For a 3x2 board the block is ceil(7/6) = 2 characters, or 12 bits, of which the last
            // 7 are kept.
            size = countInnerEdges(Integer.valueOf(SbnHeader.readWidth(sbn)),
                    Integer.valueOf(SbnHeader.readHeight(sbn)));
            return block.substring(block.length() - size);
        }
        return null;

    }

    /**
     * Extracts the width from the provided SBN string as a base-10 String.
     *
     * @param sbn
     *            The SBN string
     * @return null if no width data is present, otherwise the width in base ten
     */
    public static String readWidth(String sbn) {
        if (sbn == null || sbn.length() <= 0) {
            return null;
        }

        // Width is a single character, so it is limited to 0 to 63. The same rule applies to
        // height and colour count.
        char width = sbn.charAt(0);
        return String.valueOf(Integer.parseInt(SbnBase64.toBinary(String.valueOf(width)), 2));
    }

    /**
     * Extracts the height from the provided SBN string as a base-10 String.
     *
     * @param sbn
     *            The SBN string
     * @return null if no height data is present, otherwise the height in base
     *         ten
     */
    public static String readHeight(String sbn) {
        if (sbn == null || sbn.length() <= 1) {
            return null;
        }

        char height = sbn.charAt(1);
        return String.valueOf(Integer.parseInt(SbnBase64.toBinary(String.valueOf(height)), 2));
    }

    /**
     * Extracts the region count from the provided SBN string as a base-10
     * String.
     *
     * @param sbn
     *            The SBN string
     * @return null if no region count data is present, otherwise the region
     *         count in base-ten
     */
    public static String readColorCount(String sbn) {
        if (sbn == null || sbn.length() <= 2) {
            return null;
        }
        char colorCount = sbn.charAt(2);
        return String.valueOf(Integer.parseInt(SbnBase64.toBinary(String.valueOf(colorCount)), 2));
    }

    /**
     * Splits the provided SBN string into its fields: width, height, color
     * count, flags and the three optional data blocks.
     *
     * @param sbn
     *            The SBN string
     * @return the seven fields in that order; absent fields are null
     */
    public static String[] parseHeader(String sbn) {
        // Field order is fixed. SbnCodec reads width, height and colour count by index and relies
        // on walls being at index 4 and cells at index 6.
        String[] header = new String[7];
        header[0] = SbnHeader.readWidth(sbn);
        header[1] = SbnHeader.readHeight(sbn);
        header[2] = SbnHeader.readColorCount(sbn);
        header[3] = SbnHeader.readFlags(sbn);
        header[4] = SbnHeader.readWallBlock(sbn);
        header[5] = SbnHeader.readRegionBlock(sbn);
        header[6] = SbnHeader.readCellBlock(sbn);
        return header;
    }

    public static String encodeHeader(int width, int height, int colorCount, String walls,
                                      String reserved, String cells) {
        StringBuilder sbn = new StringBuilder();
        // Each of width, height and colour count must stay within 0 to 63. A larger value produces
        // two characters and shifts every field that readers expect at fixed positions.
        String w = Integer.toBinaryString(width);
        w = SbnBase64.fromBinary(w);
        String h = Integer.toBinaryString(height);
        h = SbnBase64.fromBinary(h);
        String c = Integer.toBinaryString(colorCount);
        c = SbnBase64.fromBinary(c);
        char[] fs = { '0', '0', '0', '0', '0', '0' };
        // Only the first three flag bits are used. For example, walls and cells present without
        // the region block gives 101000.
        fs[0] = walls != null ? '1' : '0';
        fs[1] = reserved != null ? '1' : '0';
        fs[2] = cells != null ? '1' : '0';
        String f = new String(fs);
        f = SbnBase64.fromBinary(f);
        sbn.append(w);
        sbn.append(h);
        sbn.append(c);
        sbn.append(f);
        // fromBinary turns a null block into an empty string, so an absent block takes up no
        // characters. Its flag bit is 0, so readers skip it.
        sbn.append(SbnBase64.fromBinary(walls));
        sbn.append(SbnBase64.fromBinary(reserved));
        sbn.append(SbnBase64.fromBinary(cells));
        return sbn.toString();
    }

    /**
     * Two bits per cell. For example, 3x2 gives 12 bits.
     */
    public static int countCellBits(int width, int height) {
        return (width * 2) * height;
    }

    /**
     * One bit per outer edge segment. For example, 3x2 gives 6 + 4 = 10 bits.
     */
    public static int countBorderBits(int width, int height) {
        return (width * 2) + (height * 2);
    }

    /**
     * Counts shared edges between horizontal neighbours and between vertical neighbours. For
     * example, 3x2 gives 2*2 + 1*3 = 7.
     */
    public static int countInnerEdges(int width, int height) {
        return ((width - 1) * height) + ((height - 1) * width);
    }

    /**
     * Returns the character length of each of the seven fields. An optional block whose flag is
     * off has length 0, and a present one is rounded up to whole six-bit characters.
     */
    private static int[] computeSectionSizes(String sbn) {
        int w = Integer.parseInt(SbnHeader.readWidth(sbn));
        int h = Integer.parseInt(SbnHeader.readHeight(sbn));
        String flags = SbnHeader.readFlags(sbn);
        int[] sizes = new int[7];
        sizes[0] = 1;
        sizes[1] = 1;
        sizes[2] = 1;
        sizes[3] = 1;
        // A string shorter than four characters makes flags null, so this throws. Decoding turns
        // that into FAILED_TO_DECODE_SBN.
        if (flags.charAt(0) == '1') {
            sizes[4] = (int) Math.ceil((double) countInnerEdges(w, h) / 6);
        }
        if (flags.charAt(1) == '1') {
            sizes[5] = (int) Math.ceil((double) countBorderBits(w, h) / 6);
        }
        if (flags.charAt(2) == '1') {
            sizes[6] = (int) Math.ceil((double) countCellBits(w, h) / 6);
        }
        return sizes;
    }
}

/*
 * Draws text in bitmap fonts and manages localized strings for a game canvas. A string is an array
 * of glyph indices read per bank from a "PACK<n>" resource. A string holding variable markers is
 * kept as a template and expanded on demand with variable values, and that expansion is dropped
 * whenever a variable it references changes. Each font lives in parallel per-font arrays, and
 * selectFont copies them into the static current-font fields, so drawing and measuring always use
 * the font selected last. Wrapped drawing uses line-break tables held in five cache slots.
 * initText must run before any bank is loaded, because it allocates the string and template
 * arrays.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
    public static final int[] OFFSETS_32 = {0, 32};
    public static final int[] SLOT_PAIR_D = {0, 18};
    public static final int[] OFFSETS_2 = {0, 2};
    public static int busyCount;
    public static int cameraY;
    private static char[] charTable;
    /**
     * Horizontal advance that drawRange applies for a 65534 line-break code instead of drawing a
     * glyph.
     */
    public static byte lineBreakAdvance;
    public static byte fontStyle;
    public static int fontHeight;
    public static int capitalHeight;
    public static int capitalAscent;
    public static int letterHeight;
    public static int letterAscent;
    private static int fontDescent;
    private static int fontLeading;
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphAscents;
    private static byte[] glyphImageX;
    private static byte[] glyphImageY;
    private static short[] glyphComposites;
    private static short[] compositeParts;
    private static byte[] compositeOffsetX;
    private static byte[] compositeOffsetY;
    private static ImageSheet fontImage;
    private static int fontAscent;
    private static int charSpacing;
    private static int activeFont = -1;
    /**
     * Per-font storage indexed by font number: storeFont fills it from the current-font fields and
     * selectFont copies it back into them.
     */
    private static byte[][][] fontByteData;
    private static short[][][] fontShortData;
    private static byte[][][] fontImageOffsets;
    private static int[][] fontMetrics;
    private static short[][] fontComposites;
    private static ImageSheet[] fontImages;
    /**
     * templateStrings, expandedStrings and templateIds are parallel arrays indexed by template
     * slot, with templateCount slots in use.
     */
    public static short[][] templateStrings;
    public static short[][] expandedStrings;
    private static short[] templateIds;
    private static short[][] variables;
    private static int templateCount = 0;
    /**
     * Indexed by string id; an entry is null when its bank is not loaded or when the string was
     * moved to the template arrays.
     */
    private static short[][] strings;
    public static byte currentPack;
    // entries 0-6: pack loaded per bank, 7-13: first string id, 14-20: string count
    private static short[] bankInfo = new short[21];
    /**
     * Five line-break tables; element 0 of each table is the id that findCacheSlot matches
     * against.
     */
    private static short[][] lineCache = new short[5][];
    /**
     * Round-robin pointer to the slot that findCacheSlot evicts when every slot is full.
     */
    private static byte lineCacheNext;
    public static short[][] languageNames;
    public static int[] availableLanguages;
    public static int languageCount;
    public static int[] languageIds;
    public static boolean textLoaded;
    public static int gameState;
    private static long lastTickTime;
    public static int cursorX;
    public static crystaldef midlet;
    public static int fadeDuration;
    public static int fadeTimer;
    public static int fadeColor;

    // In encoded text 65535 marks a variable reference (followed by its index), 65534 a line break.
    private static void drawRange(Graphics graphics, short[] text, int x, int y, int from, int to, int anchor) {
        // A range that starts or ends past the array draws nothing.
        if (from >= text.length) {
            return;
        }
        if (to >= text.length) {
            return;
        }
        if ((anchor & 0x40) != 0) {
            y -= fontAscent;
        } else if ((anchor & 0x20) != 0) {
            y -= fontHeight;
        } else if ((anchor & 2) != 0) {
            y -= fontHeight >> 1;
        }
        if ((anchor & 1) != 0) {
            x -= getWidth(text, from, to) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= getWidth(text, from, to);
        }
        int baseline = y + fontAscent;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = from; i <= to; i++) {
            int glyph = text[i] & 0xffff;
            if (glyph != 65535) {
                if (glyph != 65534) {
                    drawGlyph(graphics, glyph, x, baseline);
                    x += glyphWidths[glyph] + charSpacing;
                } else {
                    // Everything is drawn on one row; a line-break code only moves x on by
                    // lineBreakAdvance.
                    x += lineBreakAdvance;
                }
            }
        }
        // Puts back the clip that was read before any glyph was drawn.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one glyph with its baseline at y, either from its cell in the font sheet or, for a
     * composite glyph, by drawing its two parts recursively.
     */
    private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        if (glyphComposites[glyph] != -1) {
            // composite glyph: two parts, each with its own offset
            int part = glyphComposites[glyph];
            int firstOffset;
            byte secondOffset;
            // When the second part's x offset is negative, the first part moves right by its size
            // and the second stays at x. Offsets {2, -3} put the first part at x + 3 and the
            // second at x; otherwise each part uses its own offset.
            if (compositeOffsetX[part + 1] < 0) {
                firstOffset = -compositeOffsetX[part + 1];
                secondOffset = 0;
            } else {
                firstOffset = compositeOffsetX[part];
                secondOffset = compositeOffsetX[part + 1];
            }
            drawGlyph(graphics, compositeParts[part], x + firstOffset, y + compositeOffsetY[part]);
            part++;
            drawGlyph(graphics, compositeParts[part], x + secondOffset, y + compositeOffsetY[part]);
            return;
        }
        // The glyph box spans from baseline minus ascent down to top + height.
        int top = y - glyphAscents[glyph];
        byte width = glyphWidths[glyph];
        byte height = glyphHeights[glyph];
        // Masking reads the sheet coordinates as 0..255 rather than signed bytes.
        int srcX = glyphImageX[glyph] & 0xff;
        int srcY = glyphImageY[glyph] & 0xff;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The glyph box is intersected with the current clip, and hidden marks a glyph that lies
        // wholly outside it.
        int clipLeft = x;
        int clipTop = top;
        boolean hidden = false;
        if (x <= clipX && clipX < x + width) {
            clipLeft = clipX;
        } else if (clipX >= x + width) {
            hidden = true;
        }
        if (top <= clipY && clipY < top + height) {
            clipTop = clipY;
        } else if (clipY >= top + height) {
            hidden = true;
        }
        if (clipX + clipWidth < x || clipY + clipHeight < top) {
            hidden = true;
        }
        int right;
        if (x + width <= clipWidth + clipX) {
            right = x + width;
        } else {
            right = clipX + clipWidth;
        }
        int visibleWidth = right - clipLeft;
        int bottom;
        if (top + height <= clipHeight + clipY) {
            bottom = top + height;
        } else {
            bottom = clipY + clipHeight;
        }
        int visibleHeight = bottom - clipTop;
        if (hidden) {
            return;
        }
        // The clip is narrowed to the glyph cell, and the whole sheet is drawn shifted so the
        // cell's source point lands on (x, top). With srcX 40 and x 100 the sheet is drawn at 60,
        // so sheet column 40 falls on 100.
        graphics.setClip(clipLeft, clipTop, visibleWidth, visibleHeight);
        fontImage.draw(graphics, x - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int getWidth(short[] text) {
        return getWidth(text, 0, text.length - 1);
    }

    // Width of the widest line in the range
    private static int getWidth(short[] text, int from, int to) {
        int maxWidth = 0;
        int lineWidth = 0;
        if (text != null) {
            for (int i = from; i <= to; i++) {
                int glyph = text[i] & 0xffff;
                if (glyph != 65535) {
                    if (glyph != 65534) {
                        lineWidth += glyphWidths[glyph] + charSpacing;
                    } else {
                        if (lineWidth > maxWidth) {
                            maxWidth = lineWidth;
                        }
                        lineWidth = 0;
                    }
                }
            }
        }
        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }
        return maxWidth - charSpacing;
    }

    private static void setFontPalette(int palette) {
        fontImage.setPalette(palette);
    }

    private static boolean isUpperCase(char c) {
        if (c >= 'A' && c <= 'Z') {
            return true;
        }
        return false;
    }

    private static boolean isLowerCase(char c) {
        if (c >= 'a' && c <= 'z') {
            return true;
        }
        return false;
    }

    private static boolean isLetter(char c) {
        if (!isLowerCase(c) && !isUpperCase(c)) {
            return false;
        }
        return true;
    }

    /**
     * Glyph i is the glyph for charTable[i]. Only ASCII A-Z and a-z count: it takes the largest
     * height and ascent over all letters and, separately, over capitals. The glyph arrays of the
     * wanted font must be selected first.
     */
    private static void computeLetterMetrics() {
        int length = charTable.length;
        capitalHeight = 0;
        capitalAscent = 0;
        letterHeight = 0;
        letterAscent = 0;
        for (int i = 0; i < length; i++) {
            if (isLetter(charTable[i])) {
                if (glyphHeights[i] > letterHeight) {
                    letterHeight = glyphHeights[i];
                }
                if (glyphAscents[i] > letterAscent) {
                    letterAscent = glyphAscents[i];
                }
                if (isUpperCase(charTable[i])) {
                    if (glyphHeights[i] > capitalHeight) {
                        capitalHeight = glyphHeights[i];
                    }
                    if (glyphAscents[i] > capitalAscent) {
                        capitalAscent = glyphAscents[i];
                    }
                }
            }
        }
    }

    /**
     * Slot layout: byte data 0-4 holds heights, widths, ascents and the composite x and y offsets,
     * and metrics 0-5 holds the advance, style, height, ascent, descent and leading. selectFont
     * reads the same layout back.
     */
    private static void storeFont(int font) {
        fontByteData[font][0] = glyphHeights;
        fontByteData[font][1] = glyphWidths;
        fontByteData[font][2] = glyphAscents;
        fontByteData[font][3] = compositeOffsetX;
        fontByteData[font][4] = compositeOffsetY;
        fontShortData[font][0] = compositeParts;
        fontImageOffsets[font][0] = glyphImageX;
        fontImageOffsets[font][1] = glyphImageY;
        fontComposites[font] = glyphComposites;
        fontMetrics[font][0] = lineBreakAdvance;
        fontMetrics[font][1] = fontStyle;
        fontMetrics[font][2] = fontHeight;
        fontMetrics[font][3] = fontAscent;
        fontMetrics[font][4] = fontDescent;
        fontMetrics[font][5] = fontLeading;
        fontImages[font] = fontImage;
    }

    /**
     * Neither charSpacing nor charTable changes here; they stay as they were before the switch.
     */
    private static void selectFont(int font) {
        glyphHeights = fontByteData[font][0];
        glyphWidths = fontByteData[font][1];
        glyphAscents = fontByteData[font][2];
        compositeOffsetX = fontByteData[font][3];
        compositeOffsetY = fontByteData[font][4];
        compositeParts = fontShortData[font][0];
        glyphImageX = fontImageOffsets[font][0];
        glyphImageY = fontImageOffsets[font][1];
        glyphComposites = fontComposites[font];
        lineBreakAdvance = (byte) fontMetrics[font][0];
        fontStyle = (byte) fontMetrics[font][1];
        fontHeight = fontMetrics[font][2];
        fontAscent = fontMetrics[font][3];
        fontDescent = fontMetrics[font][4];
        fontLeading = fontMetrics[font][5];
        fontImage = fontImages[font];
    }

    /**
     * Linear search over the slots in use; returns -1 when the id is not a template.
     */
    private static int findTemplate(int stringId) {
        for (int i = 0; i < templateCount; i++) {
            if (templateIds[i] == stringId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the encoded value, then drops every cached expansion that refers to this variable.
     */
    private static void setVariable(int index, String value) {
        variables[index] = encode(value);
        invalidateVariable(index);
    }

    private static void setVariableToString(int index, int stringId) {
        variables[index] = getString(stringId);
        invalidateVariable(index);
    }

    // Drops the expanded form of every template that references the variable
    private static void invalidateVariable(int index) {
        // The scan stops one entry early so a marker always has the index that follows it, and it
        // stops at the first match in each template.
        for (int i = 0; i < templateCount; i++) {
            if (templateStrings[i] != null) {
                for (int j = 0; j < templateStrings[i].length - 1; j++) {
                    if ((templateStrings[i][j] & 0xffff) == 65535 && templateStrings[i][j + 1] == index) {
                        expandedStrings[i] = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * First pass: each two-entry marker-plus-index pair is replaced in the length count by the
     * variable's length, and an unset variable is filled from defaultVariable first. A template of
     * 10 entries with one reference to a 4-entry variable gives 10 - 2 + 4 = 12. The second pass
     * then copies the literals and the variable contents in order.
     */
    private static short[] expandTemplate(int template) {
        short[] source = templateStrings[template];
        int length = source.length;
        for (int i = 0; i < source.length; i++) {
            if ((source[i] & 0xffff) == 65535) {
                length -= 2;
                i++;
                short variable = source[i];
                if (variables[variable] == null) {
                    variables[variable] = defaultVariable(variable);
                }
                length += variables[variable].length;
            }
        }
        int pos = 0;
        short[] result = new short[length];
        for (int i = 0; i < source.length; i++) {
            if ((source[i] & 0xffff) == 65535) {
                i++;
                for (int j = 0; j < variables[source[i]].length; j++) {
                    result[pos++] = variables[source[i]][j];
                }
            } else {
                result[pos++] = source[i];
            }
        }
        return result;
    }

    /**
     * The bounds 82 and 89 match the expandedStrings and variables arrays that initText allocates.
     */
    private static void clearCaches() {
        if (expandedStrings != null) {
            for (int i = 0; i < 82; i++) {
                expandedStrings[i] = null;
            }
        }
        if (variables != null) {
            for (int i = 0; i < 89; i++) {
                variables[i] = null;
            }
        }
    }

    /**
     * Acts only for ids with no plain entry, meaning templates. It clears each set variable the
     * template references so expandTemplate refills it from defaultVariable, and clearing also
     * drops the dependent expansions before getString rebuilds the text.
     */
    public static void refreshString(int stringId) {
        if (strings[stringId] == null) {
            int template = findTemplate(stringId);
            short[] source = templateStrings[template];
            for (int i = 0; i < source.length; i++) {
                if ((source[i] & 0xffff) == 65535) {
                    i++;
                    short variable = source[i];
                    if (variables[variable] != null) {
                        variables[variable] = null;
                        invalidateVariable(variable);
                    }
                }
            }
            getString(stringId);
        }
    }

    /**
     * A short count is followed by count big-endian 16-bit values built from two bytes. On a read
     * error the partly filled array is returned, or null if even the count could not be read.
     */
    private static short[] readShorts(DataInputStream stream) {
        short[] result = null;
        try {
            short count;
            result = new short[count = stream.readShort()];
            for (int i = 0; i < count; i++) {
                result[i] = (short) (((stream.readByte() & 0xff) << 8) + (short) (stream.readByte() & 0xff));
            }
        } catch (Exception e) {}
        return result;
    }

    private static String readString(DataInputStream stream) {
        String result = null;
        try {
            result = stream.readUTF();
        } catch (Exception e) {}
        return result;
    }

    private static short[] getLineBreaks(short[] text, int width) {
        int slot = findCacheSlot(-1, true);
        // A cached table is reused only if width, charSpacing and activeFont all match the key it
        // was built with; otherwise it is rebuilt.
        if (lineCache[slot] == null || lineCache[slot][1] != width || lineCache[slot][2] != charSpacing || lineCache[slot][3] != activeFont) {
            lineCache[slot] = computeLineBreaks(text, width);
            lineCache[slot][0] = 0;
        }
        return lineCache[slot];
    }

    /**
     * The table is cached under the string id, so repeated wrapped draws of the same string at the
     * same width reuse it.
     */
    private static short[] getLineBreaks(int stringId, int width) {
        int slot = findCacheSlot(stringId, true);
        if (lineCache[slot] == null || lineCache[slot][1] != width || lineCache[slot][2] != charSpacing || lineCache[slot][3] != activeFont) {
            lineCache[slot] = computeLineBreaks(getString(stringId), width);
            lineCache[slot][0] = (short) stringId;
        }
        return lineCache[slot];
    }

    // Result: id, width, spacing and font as cache key, then pairs of (last index, line width)
    private static short[] computeLineBreaks(short[] text, int width) {
        int[] breaks = new int[text.length * 2 + 4];
        breaks[0] = -1;
        breaks[1] = width;
        breaks[2] = charSpacing;
        breaks[3] = activeFont;
        int count = 4;
        int lineStart = 0;
        int lineWidth = 0;
        int breakAt = 0;
        int breakWidth = 0;
        // Example: glyphs A A space A A, with A 6 wide, space 3 wide, spacing 1 and width 15. The
        // space records a break at index 2 with width 14, which brings the line to 18 > 16 and
        // emits (2, 14). The last two glyphs end as (4, 13).
        for (short i = 0; i < text.length; i = (short) (i + 1)) {
            if ((text[i] & 0xffff) == 65534) {
                breaks[count++] = i;
                breaks[count++] = lineWidth;
                lineStart = i + 1;
                lineWidth = 0;
                breakAt = i;
                breakWidth = 0;
            } else {
                // the first and the last glyph are where a line may wrap
                if (text[i] == 0 || text[i] == charTable.length - 1) {
                    breakAt = i;
                    breakWidth = lineWidth;
                }
                lineWidth += glyphWidths[text[i] & 0xffff] + charSpacing;
                // The limit allows one extra charSpacing because the last glyph's trailing spacing
                // is not drawn.
                if (lineWidth > width + charSpacing) {
                    // When no break point exists on the current line, either none at all yet or
                    // only the one already emitted, the line is cut just before the current glyph.
                    if (breakAt == 0 || count > 4 && breakAt == breaks[count - 2]) {
                        breakAt = i - 1;
                        breakWidth = getWidth(text, lineStart, i - 1);
                    }
                    breaks[count++] = breakAt;
                    breaks[count++] = breakWidth;
                    lineStart = breakAt + 1;
                    // After the cut, the width already used on the new line is measured again from
                    // its start through the current glyph.
                    lineWidth = getWidth(text, lineStart, i);
                }
            }
        }
        // Text that ends right after a line break adds no empty final entry.
        if (text.length > 0 && lineStart != text.length) {
            breaks[count++] = text.length - 1;
            breaks[count++] = lineWidth;
        }
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            result[i] = (short) breaks[i];
        }
        return result;
    }

    /**
     * Returns the slot whose stored id matches. Otherwise, when allocating, it returns the first
     * empty slot or evicts the round-robin slot. It returns -1 only when it is not allocating and
     * nothing matches.
     */
    private static int findCacheSlot(int id, boolean allocate) {
        int freeSlot = -1;
        for (int i = 0; i < 5; i++) {
            if (lineCache[i] == null) {
                if (allocate && freeSlot < 0) {
                    freeSlot = i;
                }
            } else if (lineCache[i][0] == id) {
                return i;
            }
        }
        if (freeSlot >= 0) {
            return freeSlot;
        }
        if (allocate) {
            byte slot = lineCacheNext;
            evictCacheSlot(lineCacheNext);
            return slot;
        }
        return -1;
    }

    /**
     * The pointer moves on, wrapping modulo 5, only when the slot being evicted is the one it
     * points at.
     */
    private static void evictCacheSlot(int slot) {
        if (slot >= 0 && slot < 5 && lineCache[slot] != null) {
            if (lineCacheNext == slot) {
                lineCacheNext = (byte) ((lineCacheNext + 1) % 5);
            }
            lineCache[slot] = null;
        }
    }

    /**
     * Capacities are fixed here: 579 strings, 82 templates and 89 variables. Bank entries 0-6 set
     * to -1 mean no pack loaded, which setLanguage relies on to reload only banks in use.
     */
    public static void initText() {
        initFonts();
        strings = new short[579][];
        for (int i = 0; i < 7; i++) {
            bankInfo[i] = -1;
        }
        expandedStrings = new short[82][];
        templateStrings = new short[82][];
        templateIds = new short[82];
        templateCount = 0;
        for (int i = 0; i < 82; i++) {
            templateIds[i] = -1;
        }
        variables = new short[89][];
    }

    /**
     * Resource "I" holds a count byte, a highest-id byte, then an id byte and a UTF name for each
     * language. A first pass counts the languages that have a PACK resource and keeps their names;
     * a second pass stores the positions of those languages, not their ids, in availableLanguages.
     * Any exception ends loading silently.
     */
    public static void loadLanguages() {
        try {
            DataInputStream stream = openResource("I");
            byte count = stream.readByte();
            byte maxId = stream.readByte();
            languageNames = new short[maxId + 1][];
            languageIds = new int[count];
            int available = 0;
            for (int i = 0; i < count; i++) {
                languageIds[i] = stream.readByte();
                if (hasPack(languageIds[i])) {
                    languageNames[languageIds[i]] = encode(readString(stream));
                    available++;
                } else {
                    readString(stream);
                }
            }
            stream.close();
            languageCount = available;
            availableLanguages = new int[languageCount];
            DataInputStream again = openResource("I");
            byte againCount = again.readByte();
            again.readByte();
            int next = 0;
            for (int i = 0; i < againCount; i++) {
                languageIds[i] = again.readByte();
                readString(again);
                if (hasPack(languageIds[i])) {
                    availableLanguages[next] = i;
                    next++;
                }
            }
            again.close();
        } catch (Exception e) {}
    }

    /**
     * The template registry is reset before reloading, so each bank that was loaded under another
     * pack registers its templates anew. Line tables, expansions and variables are then cleared
     * because the glyph content has changed.
     */
    public static void setLanguage(int language) {
        currentPack = (byte) language;
        templateCount = 0;
        for (int i = 0; i < 82; i++) {
            templateIds[i] = -1;
        }
        for (int i = 0; i < 7; i++) {
            if (bankInfo[i] != -1) {
                loadBank(i);
            }
        }
        for (int i = 0; i < 5; i++) {
            lineCache[i] = null;
        }
        clearCaches();
    }

    /**
     * A language counts as available only if its PACK resource can be opened.
     */
    private static boolean hasPack(int pack) {
        boolean found = false;
        try {
            DataInputStream stream;
            if ((stream = openResource(new StringBuffer().append("PACK").append(pack).toString())) != null) {
                found = true;
                stream.close();
            }
        } catch (Exception e) {
            found = false;
        }
        return found;
    }

    /**
     * A PACK resource starts with a table of unsigned 16-bit offsets, one per bank. For bank 2 the
     * stream skips 4 bytes, reads the offset, and skips that many more bytes from there to reach
     * the bank's first id and string count.
     */
    public static void loadBank(int bank) {
        if (bankInfo[bank] == currentPack) {
            return;
        }
        try {
            DataInputStream stream = openResource(new StringBuffer().append("PACK").append(currentPack).toString());
            stream.skip(2 * bank);
            stream.skip(stream.readUnsignedShort());
            short count = 0;
            short first = 0;
            try {
                first = stream.readShort();
                count = stream.readShort();
            } catch (Exception e) {}
            bankInfo[bank + 7] = first;
            bankInfo[bank + 14] = count;
            for (int i = 0; i < count; i++) {
                int id = first + i;
                strings[id] = readShorts(stream);
                boolean hasVariables = false;
                for (int j = 0; j < strings[id].length; j++) {
                    if ((strings[id][j] & 0xffff) == 65535) {
                        hasVariables = true;
                        break;
                    }
                }
                if (hasVariables) {
                    // strings with variables are kept as templates
                    int slot = -1;
                    for (int j = 0; j < templateCount; j++) {
                        if (templateIds[j] == id) {
                            slot = j;
                        }
                    }
                    // An id already registered reuses its slot; otherwise it takes the next free
                    // one.
                    if (slot == -1) {
                        templateStrings[templateCount] = strings[id];
                        slot = templateCount;
                        templateCount++;
                    } else {
                        templateStrings[slot] = strings[id];
                    }
                    templateIds[slot] = (short) id;
                    strings[id] = null;
                }
            }
            stream.close();
            System.gc();
            // The bank is marked loaded only after all of its strings were read, so a load that
            // fails is tried again on the next call.
            bankInfo[bank] = (short) currentPack;
            if (!textLoaded) {
                textLoaded = true;
            }
        } catch (Exception e) {}
    }

    public static void drawText(Graphics graphics, short[] text, int x, int y, int anchor) {
        drawTextRange(graphics, text, 0, text.length - 1, x, y, anchor);
    }

    public static void drawText(Graphics graphics, int stringId, int x, int y, int anchor) {
        short[] text = getString(stringId);
        drawTextRange(graphics, text, 0, text.length - 1, x, y, anchor);
    }

    /**
     * Horizontal alignment is resolved here and its bit cleared. TOP (0x10) is then added, which
     * drawRange does not test, so drawRange applies only the vertical anchor bits.
     */
    private static void drawTextRange(Graphics graphics, short[] text, int from, int to, int x, int y, int anchor) {
        int left = x;
        int flags = anchor;
        if ((anchor & 1) != 0) {
            left -= getWidth(text, from, to) >> 1;
            flags &= ~1;
        } else if ((anchor & 8) != 0) {
            left -= getWidth(text, from, to);
            flags &= ~8;
        }
        drawRange(graphics, text, left, y, from, to, flags | 0x10);
    }

    public static boolean drawWrapped(Graphics graphics, int stringId, int x, int y, int width, int anchor, int firstLine, int maxLines) {
        return drawWrapped(graphics, getString(stringId), getLineBreaks(stringId, width), x, y, width, anchor, firstLine, maxLines);
    }

    /**
     * Line breaks for raw text are computed on every call and never cached.
     */
    public static boolean drawWrapped(Graphics graphics, short[] text, int x, int y, int width, int anchor, int firstLine, int maxLines) {
        return drawWrapped(graphics, text, computeLineBreaks(text, width), x, y, width, anchor, firstLine, maxLines);
    }
}

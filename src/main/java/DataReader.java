/*
 * Loads text packs and a bitmap font, stores each text as an array of character codes, and draws,
 * measures and word-wraps those texts on a MIDP Graphics. loadPack reads one section of the
 * current pack into texts, and any text holding variable markers becomes a template that getPage
 * expands on demand from the shared variables table. Code that changes a variable clears the
 * expanded copies that depend on it. Wrap tables sit in a five-slot cache keyed by text id and are
 * reused only while width, charSpacing and currentLevel match. initCaches allocates the tables and
 * must run first, and setPack reloads every loaded section under the new pack.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Text encoding used throughout: each short is an index into charTable, 65534 (-2 as a short) ends
 * a line, and 65535 (-1) marks a variable reference whose index is the next short; loadPack moves
 * any text containing such markers into the template tables.
 */
public final class DataReader extends Canvas implements Constants, Runnable {
    private static int[] indexTable = {0, 1, 2, 3, 6, 7, 8, 9, 15, 18};
    /**
     * Maps a character code to its character; encodeString searches it linearly and getPageText
     * indexes it directly.
     */
    private static char[] charTable;
    /**
     * Horizontal advance that drawRange uses for a newline code.
     */
    private static byte spaceWidth;
    private static byte currentFont;
    /**
     * Vertical step between wrapped lines in drawLines, and the offset used for bottom and
     * vertical-center anchors.
     */
    public static int lineHeight;
    /**
     * Per-glyph tables indexed by character code: cell width, height, ascent above the baseline
     * and the cell position on the font sheet (read as unsigned bytes).
     */
    private static byte[] charWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphAscents;
    private static byte[] glyphSheetX;
    private static byte[] glyphSheetY;
    /**
     * -1 for a simple glyph, otherwise the index of a pair of entries in partGlyphs, partOffsetX
     * and partOffsetY that describes a composite glyph.
     */
    private static short[] glyphParts;
    private static short[] partGlyphs;
    private static byte[] partOffsetX;
    private static byte[] partOffsetY;
    private static FrameSet fontImage;
    private static int fontAscent;
    /**
     * Extra pixels after every glyph; measured widths drop one trailing spacing.
     */
    private static int charSpacing;
    /**
     * Part of the wrap cache key, together with width and charSpacing.
     */
    private static int currentLevel = -1;
    private static byte[][][] glyphByteTables;
    private static short[][][] glyphShortTables;
    private static byte[][][] fontByteData;
    private static short[][] fontShortData;
    private static FrameSet[] fontImages;
    /**
     * Parallel arrays indexed by template slot: the raw text with markers, its expanded copy (null
     * until getPage builds it) and its text id; slots below templateCount are in use.
     */
    private static short[][] templates;
    private static short[][] resolvedTemplates;
    private static short[] templateIds;
    /**
     * Contents substituted for variable markers, indexed by variable number; a null entry is
     * filled through loadVariable when a template needs it.
     */
    private static short[][] variables;
    private static int templateCount = 0;
    /**
     * Plain texts by text id; null for templates and for ids whose section is not loaded.
     */
    private static short[][] texts;
    private static byte packId;
    // [0..6] pack loaded per section, [7..13] first text id, [14..20] text count
    private static short[] packOffsets = new short[21];
    /**
     * Wrap tables from wrapLines; entry 0 of each holds the key it was cached under, and a null
     * slot is free.
     */
    private static short[][] cachedBanks = new short[5][];
    /**
     * Slot evicted next when all five are full; it advances only when that slot is released, so
     * evictions go round the slots in order.
     */
    private static byte lruNext;
    /**
     * Encoded names from the index resource, indexed by key; keys without a PACK resource stay
     * null.
     */
    private static short[][] menuIds;
    /**
     * Positions within the index of the keys whose PACK resource exists, in index order.
     */
    private static int[] indexedKeys;
    private static int[] keyList;
    private static boolean loaded;
    private static Player player;
    private static SoundBank sound;
    private static int mediaState;
    private static GameTimer timer;
    private static long[] timestamps;
    private static crystaldef app;

    /**
     * Draws codes from..to inclusive on one row and applies the anchor itself, using the Graphics
     * constant values: 0x40 treats y as the baseline, 0x20 as the bottom and 2 as the vertical
     * center, while 1 and 8 center or right-align on the measured width. Out-of-range bounds draw
     * nothing.
     */
    private static void drawRange(Graphics graphics, short[] text, int x, int y, int from, int to, int anchor) {
        if (from >= text.length) {
            return;
        }
        if (to >= text.length) {
            return;
        }
        if ((anchor & 0x40) != 0) {
            y -= fontAscent;
        } else if ((anchor & 0x20) != 0) {
            y -= lineHeight;
        } else if ((anchor & 2) != 0) {
            y -= lineHeight >> 1;
        }
        if ((anchor & 1) != 0) {
            x -= measureRange(text, from, to) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureRange(text, from, to);
        }
        // Glyphs are placed from the baseline, so the row top is moved down by the ascent.
        int baseline = y + fontAscent;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (; from <= to; from++) {
            int code;
            // Variable markers advance nothing, and a newline only adds spaceWidth, so this method
            // never starts a new row.
            if ((code = text[from] & 0xffff) != 65535) {
                if (code != 65534) {
                    drawGlyph(graphics, code, x, baseline);
                    x += (code & 0xffff) == 65534 ? (int) spaceWidth : charWidths[code & 0xffff] + charSpacing;
                } else {
                    x += spaceWidth;
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one glyph with its baseline at y by blitting the font sheet through a clip equal to
     * the glyph cell intersected with the current clip.
     */
    private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        short next;
        // a composite glyph draws its extra part, then continues with its base glyph
        for (; glyphParts[glyph] != -1; glyph = next) {
            int part = glyphParts[glyph];
            int offsetX;
            byte advance;
            // A negative second x entry places the part at its negated value and leaves the base
            // glyph unshifted; otherwise the first entry places the part and the second shifts the
            // base glyph.
            if (partOffsetX[part + 1] < 0) {
                offsetX = -partOffsetX[part + 1];
                advance = 0;
            } else {
                offsetX = partOffsetX[part];
                advance = partOffsetX[part + 1];
            }
            drawGlyph(graphics, partGlyphs[part], x + offsetX, y + partOffsetY[part]);
            part++;
            // The second entry of the pair names the glyph to continue with and its vertical
            // shift; the loop repeats while that glyph is composite too.
            next = partGlyphs[part];
            y += partOffsetY[part];
            x += advance;
        }
        int top = y - glyphAscents[glyph];
        byte width = charWidths[glyph];
        byte height = glyphHeights[glyph];
        int sheetX = glyphSheetX[glyph] & 0xff;
        int sheetY = glyphSheetY[glyph] & 0xff;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int drawX = x;
        int drawY = top;
        boolean hidden = false;
        // Example: x=10, width=6, clipX=12, clipWidth=100 gives drawX 12 and drawWidth 16-12=4; a
        // cell wholly left, above, right or below the clip is hidden.
        if (x <= clipX && clipX < x + width) {
            drawX = clipX;
        } else if (clipX >= x + width) {
            hidden = true;
        }
        if (top <= clipY && clipY < top + height) {
            drawY = clipY;
        } else if (clipY >= top + height) {
            hidden = true;
        }
        if (clipX + clipWidth < x || clipY + clipHeight < top) {
            hidden = true;
        }
        int drawWidth;
        if (x + width <= clipWidth + clipX) {
            drawWidth = x + width - drawX;
        } else {
            drawWidth = clipX + clipWidth - drawX;
        }
        int drawHeight;
        if (top + height <= clipHeight + clipY) {
            drawHeight = top + height - drawY;
        } else {
            drawHeight = clipY + clipHeight - drawY;
        }
        if (hidden) {
            return;
        }
        graphics.setClip(drawX, drawY, drawWidth, drawHeight);
        FrameSet image = fontImage;
        // The whole sheet is drawn so that the cell at (sheetX, sheetY) lands at (x, top); anchor
        // 20 is TOP|LEFT, and only the cell shows through the clip.
        graphics.drawImage(image.frames[image.currentFrame], x - sheetX, top - sheetY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int measureWidth(short[] text) {
        return measureRange(text, 0, text == null ? -1 : text.length - 1);
    }

    /**
     * Returns the width of the widest newline-separated line in from..to, each glyph counting its
     * width plus charSpacing, minus one trailing spacing; widths 5 and 5 with spacing 1 give 12-1
     * = 11. A null text gives -charSpacing.
     */
    private static int measureRange(short[] text, int from, int to) {
        int maxWidth = 0;
        int width = 0;
        if (text != null) {
            for (; from <= to; from++) {
                int code;
                if ((code = text[from] & 0xffff) != 65535) {
                    if (code != 65534) {
                        width += (text[from] & 0xffff) == 65534 ? (int) spaceWidth : charWidths[text[from] & 0xffff] + charSpacing;
                    } else {
                        if (width > maxWidth) {
                            maxWidth = width;
                        }
                        width = 0;
                    }
                }
            }
        }
        if (width > maxWidth) {
            maxWidth = width;
        }
        return maxWidth - charSpacing;
    }

    private static boolean isUpperCase(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            return true;
        }
        return false;
    }

    /**
     * Linear lookup of a text id among template slots; -1 when the id has no template.
     */
    private static int findTemplate(int textId) {
        for (int i = 0; i < templateCount; i++) {
            if (templateIds[i] == textId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * encodeString gives null for an unmapped character, which leaves the variable to be loaded
     * through loadVariable on next use.
     */
    private static void setPageFromString(int variable, String text) {
        variables[variable] = encodeString(text);
        invalidateDependents(variable);
    }

    /**
     * The variable shares the very array getPage returns for textId.
     */
    private static void linkPage(int variable, int textId) {
        variables[variable] = getPage(textId);
        invalidateDependents(variable);
    }

    /**
     * Clears the expanded copy of every template that holds a marker followed by this variable
     * index, so getPage rebuilds it; the scan stops one short of the end because a marker needs an
     * index after it.
     */
    private static void invalidateDependents(int variable) {
        for (int i = 0; i < templateCount; i++) {
            if (templates[i] != null) {
                for (int j = 0; j < templates[i].length - 1; j++) {
                    if ((templates[i][j] & 0xffff) == 65535 && templates[i][j + 1] == variable) {
                        resolvedTemplates[i] = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * For a template text, empties every variable it refers to, invalidating other templates that
     * use them, then calls getPage at once so those variables are reloaded and the page is
     * rebuilt; plain texts are left untouched.
     */
    public static void releasePage(int textId) {
        if (texts[textId] == null) {
            int slot = findTemplate(textId);
            short[] template = templates[slot];
            for (int i = 0; i < template.length; i++) {
                if ((template[i] & 0xffff) == 65535) {
                    // Step onto the variable index stored right after the marker.
                    i++;
                    short variable = template[i];
                    if (variables[variable] != null) {
                        variables[variable] = null;
                        invalidateDependents(variable);
                    }
                }
            }
            getPage(textId);
        }
    }

    /**
     * Reads a signed 16-bit count followed by that many big-endian 16-bit values. A failed or
     * negative count read gives null; a failure midway gives an array whose unread tail is zero.
     */
    private static short[] readShortArray(DataInputStream stream) {
        short[] values = null;
        try {
            short length;
            values = new short[length = stream.readShort()];
            for (int i = 0; i < length; i++) {
                values[i] = (short) (((stream.readByte() & 0xff) << 8) + (short) (stream.readByte() & 0xff));
            }
        } catch (Exception e) {}
        return values;
    }

    /**
     * Returns null instead of throwing when the read fails.
     */
    private static String readUTFString(DataInputStream stream) {
        String result = null;
        try {
            result = stream.readUTF();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Returns the cached wrap table for a text, rebuilding it in the slot from acquireSlot when
     * that slot is empty or was built for another width, charSpacing or currentLevel. The text is
     * fetched first, as expanding a changed template frees the slot cached under its id.
     */
    private static short[] getWrappedLines(int textId, int width) {
        short[] text = getPage(textId);
        int slot = acquireSlot(textId, true);
        if (cachedBanks[slot] == null || cachedBanks[slot][1] != width || cachedBanks[slot][2] != charSpacing || cachedBanks[slot][3] != currentLevel) {
            cachedBanks[slot] = wrapLines(text, width);
            // wrapLines leaves -1 in the key entry; storing the text id lets acquireSlot find this
            // slot again.
            cachedBanks[slot][0] = (short) textId;
        }
        return cachedBanks[slot];
    }

    // Result: [id, width, spacing, level] followed by (last index, line width) pairs
    private static short[] wrapLines(short[] text, int maxWidth) {
        int[] lines;
        (lines = new int[(text.length << 1) + 4])[0] = -1;
        lines[1] = maxWidth;
        lines[2] = charSpacing;
        lines[3] = currentLevel;
        int count = 4;
        int lineStart = 0;
        int width = 0;
        int breakAt = 0;
        int breakWidth = 0;
        for (short i = 0; i < text.length; i++) {
            // A newline ends the line at its own index, so the newline is the last code of that
            // line, and it becomes the new break candidate.
            if ((text[i] & 0xffff) == 65534) {
                lines[count] = i;
                count++;
                lines[count] = width;
                count++;
                lineStart = i + 1;
                width = 0;
                breakAt = i;
                breakWidth = 0;
            } else {
                // Codes 0 and charTable.length-1 are break points; the break is recorded before
                // their width is added, so breakWidth covers only the codes before it.
                if (text[i] == 0 || text[i] == charTable.length - 1) {
                    breakAt = i;
                    breakWidth = width;
                }
                // The running width carries a trailing charSpacing, hence the test against
                // maxWidth + charSpacing. Example: maxWidth 20, spacing 1 and glyphs of width 5
                // add 6 each, so the fourth glyph makes 24 > 21.
                if ((width += (text[i] & 0xffff) == 65534 ? (int) spaceWidth : charWidths[text[i] & 0xffff] + charSpacing) > maxWidth + charSpacing) {
                    // With no usable break point (none seen, or the last one already ended the
                    // previous line) the line is cut before this code; in the example it ends at
                    // index 2 with width 18-1 = 17.
                    if (breakAt == 0 || count > 4 && breakAt == lines[count - 2]) {
                        breakAt = i - 1;
                        breakWidth = measureRange(text, lineStart, i - 1);
                    }
                    lines[count] = breakAt;
                    count++;
                    lines[count] = breakWidth;
                    count++;
                    lineStart = breakAt + 1;
                    // The new line is re-measured from its start through the current code.
                    width = measureRange(text, lineStart, i);
                }
            }
        }
        // Adds the unfinished last line; a text ending in a newline gets no empty line after it,
        // and an empty text yields only the header.
        if (text.length > 0 && lineStart != text.length) {
            lines[count] = text.length - 1;
            count++;
            lines[count] = width;
            count++;
        }
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            result[i] = (short) lines[i];
        }
        return result;
    }

    /**
     * Returns the slot already keyed by textId; otherwise, with canPurge, the first empty slot or
     * else the slot at lruNext after clearing it. Without canPurge it only reports an existing
     * slot and returns -1 when there is none.
     */
    private static int acquireSlot(int textId, boolean canPurge) {
        int free = -1;
        for (int i = 0; i < 5; i++) {
            if (cachedBanks[i] == null) {
                if (canPurge && free < 0) {
                    free = i;
                }
            } else if (cachedBanks[i][0] == textId) {
                return i;
            }
        }
        if (free >= 0) {
            return free;
        }
        if (canPurge) {
            byte purged = lruNext;
            releaseSlot(lruNext);
            return purged;
        }
        return -1;
    }

    /**
     * Indices outside 0..4, such as -1 from acquireSlot, are ignored. Releasing the slot lruNext
     * points at moves it on, so releasing 4 while lruNext is 4 makes it 0.
     */
    private static void releaseSlot(int index) {
        if (index >= 0 && index < 5 && cachedBanks[index] != null) {
            if (lruNext == index) {
                lruNext = (byte) ((lruNext + 1) % 5);
            }
            cachedBanks[index] = null;
        }
    }

    /**
     * Allocates the text, template and variable tables and marks all seven sections unloaded with
     * -1; loadPack, setPack and text lookups dereference these tables, so this must run before
     * them.
     */
    public static void initCaches() {
        loadCharTable();
        texts = new short[587][];
        for (int i = 0; i < 7; i++) {
            packOffsets[i] = -1;
        }
        resolvedTemplates = new short[85][];
        templates = new short[85][];
        templateIds = new short[85];
        templateCount = 0;
        for (int i = 0; i < 85; i++) {
            templateIds[i] = -1;
        }
        variables = new short[91][];
    }

    /**
     * Reads resource "I": a key count, the highest key (menuIds is sized one past it), then a key
     * byte and a UTF name per entry. Any exception is swallowed, leaving the tables partly filled.
     */
    public static void loadIndex() {
        try {
            DataInputStream stream;
            byte keyCount = (stream = openResource("I")).readByte();
            menuIds = new short[stream.readByte() + 1][];
            keyList = new int[keyCount];
            int available = 0;
            for (int i = 0; i < keyCount; i++) {
                keyList[i] = stream.readByte();
                if (packExists(keyList[i])) {
                    menuIds[keyList[i]] = encodeString(readUTFString(stream));
                    available++;
                } else {
                    // The name is still read so the stream stays positioned at the next entry.
                    readUTFString(stream);
                }
            }
            stream.close();
            // A second pass over the same resource records where the available keys sit, filling
            // exactly this many entries while packExists answers as in the first pass.
            indexedKeys = new int[available];
            DataInputStream stream1;
            byte keyCount1 = (stream1 = openResource("I")).readByte();
            stream1.readByte();
            int index = 0;
            for (int i = 0; i < keyCount1; i++) {
                keyList[i] = stream1.readByte();
                readUTFString(stream1);
                if (packExists(keyList[i])) {
                    indexedKeys[index] = i;
                    index++;
                }
            }
            stream1.close();
        } catch (Exception e) {
        }
    }

    /**
     * Template slots are emptied first so sections re-register their templates from slot 0, every
     * section loaded so far is marked unloaded and read again by loadPack under the new pack id,
     * even when it is the same pack, and cached wraps, expanded templates and variables are
     * dropped because they came from the old texts.
     */
    public static void setPack(int pack) {
        packId = (byte) pack;
        templateCount = 0;
        for (int i = 0; i < 85; i++) {
            templateIds[i] = -1;
        }
        for (int i = 0; i < 7; i++) {
            if (packOffsets[i] != -1) {
                packOffsets[i] = -1;
                loadPack(i);
            }
        }
        for (int i = 0; i < 5; i++) {
            cachedBanks[i] = null;
        }
        if (resolvedTemplates != null) {
            for (int i = 0; i < 85; i++) {
                resolvedTemplates[i] = null;
            }
        }
        if (variables != null) {
            for (int i = 0; i < 91; i++) {
                variables[i] = null;
            }
        }
    }

    /**
     * True when openResource returns a stream for PACK plus the number; null or any exception
     * counts as absent.
     */
    private static boolean packExists(int pack) {
        boolean exists = false;
        try {
            DataInputStream stream;
            if ((stream = openResource("PACK" + pack)) != null) {
                exists = true;
                stream.close();
            }
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Reads one section of the current pack into texts, doing nothing if the section already holds
     * this pack. The resource begins with one 2-byte offset per section, leading to the section's
     * first text id, its count and then count short arrays.
     */
    public static void loadPack(int section) {
        if (packOffsets[section] == packId) {
            return;
        }
        try {
            DataInputStream stream;
            (stream = openResource("PACK" + packId)).skip(section << 1);
            // The offset is relative to the position just after it: section 3 reads it at bytes
            // 6-7 and then skips that many more bytes.
            stream.skip(stream.readUnsignedShort());
            short count = 0;
            short offset = 0;
            try {
                offset = stream.readShort();
                count = stream.readShort();
            } catch (Exception e) {}
            packOffsets[section + 7] = offset;
            packOffsets[section + 14] = count;
            for (int i = 0; i < count; i++) {
                int id = offset + i;
                texts[id] = readShortArray(stream);
                boolean hasVariables = false;
                for (int j = 0; j < texts[id].length; j++) {
                    if ((texts[id][j] & 0xffff) == 65535) {
                        hasVariables = true;
                        break;
                    }
                }
                // texts with variable references are kept as templates
                if (hasVariables) {
                    // A text id already registered as a template reuses its slot; otherwise a new
                    // slot is appended.
                    int slot = -1;
                    for (int j = 0; j < templateCount; j++) {
                        if (templateIds[j] == id) {
                            slot = j;
                        }
                    }
                    if (slot == -1) {
                        templates[templateCount] = texts[id];
                        templateIds[templateCount++] = (short) id;
                    } else {
                        templates[slot] = texts[id];
                        templateIds[slot] = (short) id;
                    }
                    // The raw text is removed so getPage takes the template path for this id.
                    texts[id] = null;
                }
            }
            stream.close();
            System.gc();
            // Set only after every text is read; an exception earlier leaves the section marked as
            // before.
            packOffsets[section] = (short) packId;
            if (!loaded) {
                loaded = true;
            }
        } catch (Exception e) {
        }
    }

    public static void drawString(Graphics graphics, short[] text, int x, int y, int anchor) {
        drawStringTo(graphics, text, text.length - 1, x, y, anchor);
    }

    public static void drawPage(Graphics graphics, int textId, int x, int y, int anchor) {
        short[] text = getPage(textId);
        drawStringTo(graphics, text, text.length - 1, x, y, anchor);
    }

    /**
     * Draws codes 0..last on one row. Horizontal alignment is resolved here against the widest
     * newline-separated line and then cleared from the flags so drawRange does not align again;
     * vertical flags pass through with 0x10 (TOP) added.
     */
    private static void drawStringTo(Graphics graphics, short[] text, int last, int x, int y, int anchor) {
        int drawX = x;
        int flags = anchor;
        if ((anchor & 1) != 0) {
            drawX = x - (measureRange(text, 0, last) >> 1);
            flags = anchor & ~1;
        } else if ((anchor & 8) != 0) {
            drawX = x - measureRange(text, 0, last);
            flags = anchor & ~8;
        }
        drawRange(graphics, text, drawX, y, 0, last, flags | 0x10);
    }

    /**
     * Uses the cached wrap table for the text id, whereas drawLinesFrom wraps its text afresh on
     * every call.
     */
    public static boolean drawPageLines(Graphics graphics, int textId, int x, int y, int width, int height, int firstLine, int anchor) {
        return drawLines(graphics, getPage(textId), getWrappedLines(textId, width), x, y, width, height, firstLine, anchor);
    }

    public static boolean drawLinesFrom(Graphics graphics, short[] text, int x, int y, int width, int height, int firstLine, int anchor) {
        return drawLines(graphics, text, wrapLines(text, width), x, y, width, height, firstLine, anchor);
    }

    // Returns false when the text did not fit into the given height
    private static boolean drawLines(Graphics graphics, short[] text, short[] lines, int x, int y, int width, int height, int firstLine, int anchor) {
        // Each line owns one (last index, width) pair after the four header entries.
        int lineCount = (lines.length - 4) / 2;
        if (firstLine >= lineCount) {
            return true;
        }
        int lineX = x;
        int step = lineHeight;
        int from = 0;
        // Vertical centering splits the spare height evenly; when the lines overflow, y moves by
        // half the remainder of height divided by the line step.
        if ((anchor & 2) != 0) {
            int spare;
            if ((spare = (height - lineCount * step) / 2) > 0) {
                y += spare;
            } else {
                y += height % step / 2;
            }
        }
        // Bottom alignment pushes the block down by the spare height; on overflow firstLine
        // becomes lineCount minus height / step, at least 0, so height 50, step 12 and 6 lines
        // give 6 - 4 = 2.
        if ((anchor & 0x20) != 0) {
            int spare;
            if ((spare = height - lineCount * step) > 0) {
                y += spare;
            } else if ((firstLine = lineCount - height / step) < 0) {
                firstLine = 0;
            }
        }
        boolean center = false;
        boolean right = false;
        // Center and right alignment choose a reference x in the box; each line is then shifted
        // left by half of, or all of, its stored width.
        if ((anchor & 1) != 0) {
            lineX = x + (width >> 1);
            center = true;
        } else if ((anchor & 8) != 0) {
            lineX = x + width;
            right = true;
        }
        // Lowest y at which a whole line still fits: with y 0, height 36 and step 12 it is 24, so
        // lines go at 0, 12 and 24.
        int bottom = height + (y - step);
        if (firstLine != 0) {
            // A line starts one past the last index of the line before it.
            from = lines[2 * (firstLine - 1) + 4] + 1;
        }
        for (; firstLine < lineCount; firstLine++) {
            int shift = 0;
            int entry = (firstLine << 1) + 4;
            if (center) {
                shift = lines[entry + 1] / 2;
            }
            if (right) {
                shift = lines[entry + 1];
            }
            drawRange(graphics, text, lineX - shift, y, from, lines[entry], 20);
            // Returns false once the next line would start below bottom while lines remain; a
            // block whose last line ends exactly there still returns true.
            if ((y += step) > bottom && firstLine < lineCount - 1) {
                return false;
            }
            from = lines[entry] + 1;
        }
        return true;
    }

    /**
     * Plain texts are returned as stored; a template is expanded once and kept in
     * resolvedTemplates until a variable it uses changes, loading missing variables through
     * loadVariable.
     */
    public static short[] getPage(int textId) {
        if (texts[textId] == null) {
            int slot = findTemplate(textId);
            if (resolvedTemplates[slot] == null) {
                short[] template;
                // The first pass sizes the result: each marker and its index (2 shorts) give way
                // to the variable's codes, so a 5-short template with one marker and a 3-code
                // variable gives 5 - 2 + 3 = 6.
                int length = (template = templates[slot]).length;
                for (int i = 0; i < template.length; i++) {
                    if ((template[i] & 0xffff) == 65535) {
                        length -= 2;
                        i++;
                        short variable = template[i];
                        if (variables[variable] == null) {
                            variables[variable] = loadVariable(variable);
                        }
                        length += variables[variable].length;
                    }
                }
                int pos = 0;
                short[] result = new short[length];
                for (int i = 0; i < template.length; i++) {
                    if ((template[i] & 0xffff) == 65535) {
                        i++;
                        for (int j = 0; j < variables[template[i]].length; j++) {
                            result[pos++] = variables[template[i]][j];
                        }
                    } else {
                        result[pos++] = template[i];
                    }
                }
                resolvedTemplates[slot] = result;
                // Any wrap table cached under this text id was built from the old expansion and is
                // freed; canPurge false evicts nothing, and a -1 result is ignored by releaseSlot.
                releaseSlot(acquireSlot(templateIds[slot], false));
            }
            return resolvedTemplates[slot];
        }
        return texts[textId];
    }

    /**
     * Maps each character to its charTable index by linear search and newline to -2 (65534);
     * returns null as soon as a character is missing from the table.
     */
    public static short[] encodeString(String s) {
        int length = s.length();
        char[] chars = s.toCharArray();
        short[] codes = new short[length];
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = chars[i]) != '\n') {
                int j;
                for (j = 0; j < charTable.length; j++) {
                    if (ch == charTable[j]) {
                        codes[i] = (short) j;
                        break;
                    }
                }
                if (j == charTable.length) {
                    return null;
                }
            } else {
                codes[i] = -2;
            }
        }
        return codes;
    }

    /**
     * Wraps a text with no id in a slot requested under key -1, stores -2, which no text id
     * uses, as its key and returns the number of lines.
     */
    public static int countLines(short[] text, int width) {
        int slot = acquireSlot(-1, true);
        if (cachedBanks[slot] == null || cachedBanks[slot][1] != width || cachedBanks[slot][2] != charSpacing || cachedBanks[slot][3] != currentLevel) {
            cachedBanks[slot] = wrapLines(text, width);
            cachedBanks[slot][0] = -2;
        }
        return (cachedBanks[slot].length - 4) / 2;
    }

    public static int countLinesOf(int textId, int width) {
        return (getWrappedLines(textId, width).length - 4) / 2;
    }

    /**
     * Turns a page back into a String, newline codes becoming newline characters; a null page
     * gives an empty string.
     */
    public static String getPageText(int textId) {
        short[] codes;
        if ((codes = getPage(textId)) == null) {
            return "";
        }
        int length = codes.length;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int code;
            if ((code = codes[i] & 0xffff) == 65534) {
                buffer.append('\n');
            } else {
                buffer.append(charTable[code]);
            }
        }
        return buffer.toString();
    }

    /**
     * Width of the widest line of s after encoding.
     */
    public static int measureString(String s) {
        return measureWidth(encodeString(s));
    }

    public static int measurePage(int textId) {
        return measureWidth(getPage(textId));
    }
}

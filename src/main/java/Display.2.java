/*
 * Turns packed text resources into wrapped, drawn lines, and also runs the game's record storage
 * and background music. Text is held as arrays of glyph indices into charBuffer, where 0xFFFE is a
 * line break and 0xFFFF followed by a data slot index is a splice. loadPack reads a block of such
 * entries, keeps plain ones in cellMaps and moves those with splices to entryRefs. getEntry builds
 * and caches the spliced form on demand. Wrapping yields line tables that a five-slot round-robin
 * cache keeps per entry, width, cursorY and activeScreen, and the draw methods walk those tables
 * to place each line. Record access uses fixed numbered records of one store, and music calls spin
 * on the busy flag before they touch the player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every caller shares one set of text tables, one layout cache, one record
 * store and one player. initCaches must run before any entry lookup or pack load, since loadPack
 * and getEntry write into the arrays it allocates.
 */
public final class Display extends Canvas implements Callback, Runnable {
    private static int[] fontPixelWidthTable = new int[]{0, 18};
    private static char[] charBuffer;
    private static byte defaultAdvance;
    private static byte lineSpacing;
    public static int fontHeight;
    private static byte[] advances;
    private static byte[] dataBlockB;
    private static byte[] dataBlockC;
    private static byte[] audioData;
    private static short[] codeTable;
    /**
     * Extra spacing added after every glyph advance. Measurements subtract one copy of it for the
     * last glyph, and it is part of each cached layout's key.
     */
    private static int cursorY;
    /**
     * Also part of each layout's key, so a change forces the layouts to be rebuilt.
     */
    private static int activeScreen = -1;
    private static byte[][][] fontBytes;
    private static short[][][] fontLinks;
    private static byte[][][] fontAttrs;
    private static short[][] bankShorts;
    private static GameItem[] fonts;
    /**
     * entryRefs, entryIds and entryCache are parallel lists covering the first entryCount entries
     * that contain splices: their raw codes, their entry id, and their built text, which is null
     * until built or after invalidation.
     */
    private static short[][] entryRefs;
    private static short[][] entryCache;
    private static short[] entryIds;
    /**
     * Splice sources, indexed by the number that follows a 0xFFFF code. They are filled by
     * getMenuText on first use, or by setStringEntry and queueCommand.
     */
    private static short[][] entryData;
    private static int entryCount = 0;
    /**
     * Plain entries by id. The slot is null for an id whose text has splices, which sends getEntry
     * to entryRefs instead.
     */
    private static short[][] cellMaps;
    private static byte currentPack;
    /**
     * Three groups of seven: the pack each block was loaded from (-1 when not loaded), the block's
     * first entry id, and its entry count.
     */
    private static short[] packLoaded = new short[21];
    /**
     * Wrapped-line tables; element 0 holds the key of the entry each belongs to.
     */
    private static short[][] layoutCache = new short[5][];
    /**
     * The array whose layout measureArrayLines keeps under key -1.
     */
    private static short[] measuredArray;
    /**
     * Round-robin pointer to the next layout slot to evict when all five are in use.
     */
    private static byte lastMode;
    private static short[][] itemCells;
    private static int[] packIndices;
    private static int[] packIds;
    private static boolean gameActive;
    private static RecordStore recordStore;
    /**
     * Set after a failed record write; from then on reads return null and writes are skipped.
     */
    private static boolean soundEnabled = false;
    private static byte pendingInput = 0;
    /**
     * Time of the last accepted command, used by the 50 ms throttle in queueCommand2.
     */
    private static long lastKeyTime;
    private static boolean pauseHandled;
    private static boolean busy;
    private static boolean gameOver2;
    /**
     * Track held by the loaded player; -1 when there is none.
     */
    private static int currentTrack;
    private static Player bgmPlayer;
    private static DataInputStream soundStream;
    private static boolean inputLocked;
    private static int cursorX;
    private static int cursorY2;
    private static int bestScore;
    private static GameLoader currentSprite;
    private static boolean callbackDone;
    private static boolean jumpHeld;
    /**
     * Pending command code for queueCommand2; a value of zero or more means one is still waiting.
     */
    private static int bestTime;
    private static int queuedArg;
    private static int livesLeft;
    private static int comboCounter;
    private static GameTask currentEffect;
    private static int frameCount;
    private static long[] keyStamps;
    private static int idleTicks;
    private static Display instance;
    public static int dirtyFlags;
    public static String playerName;
    private static int lastError;
    private static int lineWidth;
    private static int activeSlot;
    private static int cursorPos;

    /**
     * Returns the width of the widest line from start_index to end_index inclusive, where 0xFFFE
     * ends a line and each glyph adds its advance plus cursorY. The trailing spacing of the last
     * glyph is taken off once at the end. With advances 5 and 6 and cursorY 1, the line measures 6
     * + 7 - 1 = 12. A null array gives -cursorY.
     */
    private static int measureMaxLine(short[] widthsl, int start_index, int end_index) {
        int line_width_max = 0;
        int line_width = 0;
        if (widthsl == null) {
            return -cursorY;
        } else {
            int i = start_index;

            while(true) {
                while(i <= end_index) {
                    // A 0xFFFF marker adds no width.
                    if ((widthsl[i] & '\uffff') == '\uffff') {
                        ++i;
                    } else if ((widthsl[i] & '\uffff') == '\ufffe') {
                        // A line break closes the current line, which is kept if it is the widest
                        // so far.
                        if (line_width > line_width_max) {
                            line_width_max = line_width;
                        }

                        line_width = 0;
                        ++i;
                    } else {
                        line_width += (widthsl[i] & '\uffff') == '\ufffe' ? defaultAdvance : advances[widthsl[i] & '\uffff'] + cursorY;
                        ++i;
                    }
                }

                // The last line has no break after it, so it is compared here.
                if (line_width > line_width_max) {
                    line_width_max = line_width;
                }

                return line_width_max - cursorY;
            }
        }
    }

    private static boolean isUpperCase(char c) {
        return c >= 'A' && c <= 'Z';
    }

    /**
     * Linear search of the spliced-entry list; returns -1 when the id is not registered.
     */
    private static int indexOfEntry(int id) {
        for(int i = 0; i < entryCount; ++i) {
            if (entryIds[i] == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Stores the encoded string as data slot id and drops every built text that splices it, so the
     * next getEntry shows the new text.
     */
    private static void setStringEntry(int id, String str) {
        entryData[id] = encodeString(str);
        invalidateCache(id);
    }

    /**
     * Makes data slot string3 share the array that getEntry returns for string2, then drops the
     * built texts that splice string3.
     */
    private static void queueCommand(int string3, int string2) {
        entryData[string3] = getEntry(string2);
        invalidateCache(string3);
    }

    // A 0xFFFF code followed by an index splices in that entry; drop every built text that uses it.
    private static void invalidateCache(int key3) {
        for(int i = 0; i < entryCount; ++i) {
            if (entryRefs[i] != null) {
                for(int j = 0; j < entryRefs[i].length - 1; ++j) {
                    // Each reference is a 0xFFFF code followed by the slot index, so j stops one
                    // short of the end to keep j + 1 in range.
                    if ((entryRefs[i][j] & '\uffff') == '\uffff' && entryRefs[i][j + 1] == key3) {
                        entryCache[i] = null;
                        // One matching reference is enough to drop the whole built text.
                        break;
                    }
                }
            }
        }

    }

    /**
     * For an entry with splices, empties every data slot it references and then rebuilds the
     * entry, so getEntry refetches each slot through getMenuText. Plain entries are left as they
     * are.
     */
    public static void setStatusCode(int string3) {
        if (cellMaps[string3] == null) {
            int idx = indexOfEntry(string3);
            short[] refs = entryRefs[idx];

            int i;
            for(i = 0; i < refs.length; ++i) {
                if ((refs[i] & '\uffff') == '\uffff') {
                    // Steps onto the slot index that follows the marker, so the loop's own
                    // increment then skips past it.
                    ++i;
                    short r = refs[i];
                    if (entryData[r] != null) {
                        entryData[r] = null;
                        invalidateCache(r);
                    }
                }
            }

            getEntry(string3);
        }

    }

    /**
     * Reads a short length, then that many big-endian two-byte values. On a read error it returns
     * what it has: a partly filled array, or null if even the length could not be read.
     */
    private static short[] readShortArray(DataInputStream input6) {
        short[] menu = null;

        try {
            short menuID = input6.readShort();
            menu = new short[menuID];

            for(int j = 0; j < menuID; ++j) {
                menu[j] = (short)(((input6.readByte() & 255) << 8) + (short)(input6.readByte() & 255));
            }
        } catch (Exception e) {
        }

        return menu;
    }

    /**
     * Returns null instead of throwing when the read fails.
     */
    private static String readUtfString(DataInputStream input6) {
        String name = null;

        try {
            name = input6.readUTF();
        } catch (Exception e) {
        }

        return name;
    }

    /**
     * Returns the cached line table for entry id. It rewraps when no table is cached, or when
     * width, cursorY or activeScreen differ from the values stored in the table's header.
     */
    private static short[] getWrappedLines(int id, int width) {
        short[] text = getEntry(id);
        int slot = findCacheSlot(id, true);
        if (layoutCache[slot] == null || layoutCache[slot][1] != width || layoutCache[slot][2] != cursorY || layoutCache[slot][3] != activeScreen) {
            layoutCache[slot] = wrapLines(text, width);
            // wrapLines leaves -1 as the key; the entry id is stored here so findCacheSlot can
            // find this layout again.
            layoutCache[slot][0] = (short)id;
        }

        return layoutCache[slot];
    }

    // Result: key, width, spacing and screen, then pairs of line end index and line width.
    private static short[] wrapLines(short[] string, int width) {
        int pos = 4;
        // Each code ends at most one line, so two ints per code plus the header are always enough.
        int[] info = new int[(string.length << 1) + pos];
        info[0] = -1;
        info[1] = width;
        info[2] = cursorY;
        info[3] = activeScreen;

        int i = 0;
        int startIndex = 0;
        int lineWidth = 0;

        int j = 0;
        int eolWidth = 0;
        for(; i < string.length; ++i) {
            // A 0xFFFE code ends the line at its own index, and no break point is carried into the
            // next line.
            if ((string[i] & '\uffff') == '\ufffe') {
                info[pos++] = i;
                info[pos++] = lineWidth;
                startIndex = i + 1;
                lineWidth = 0;
                j = i;
                eolWidth = 0;
            } else {
                if (string[i] == 0 || string[i] == charBuffer.length - 1) {
                    j = i;
                    eolWidth = lineWidth;
                }

                lineWidth += (string[i] & '\uffff') == '\ufffe' ? defaultAdvance : advances[string[i] & '\uffff'] + cursorY;
                // The allowance of one cursorY matches the trailing spacing that measureMaxLine
                // subtracts.
                if (lineWidth > width + cursorY) {
                    // When the line has no break point, or only the one that ended the previous
                    // line, it is cut just before the glyph that overflowed.
                    if (j == 0 || pos > 4 && j == info[pos - 2]) {
                        j = i - 1;
                        eolWidth = measureMaxLine(string, startIndex, i - 1);
                    }

                    info[pos++] = j;
                    info[pos++] = eolWidth;
                    startIndex = j + 1;
                    // The new line starts with the glyphs after the break, including the one that
                    // overflowed.
                    lineWidth = measureMaxLine(string, startIndex, i);
                }
            }
        }

        // Whatever follows the last recorded break becomes the final line; empty input yields just
        // the header.
        if (string.length > 0 && startIndex != string.length) {
            info[pos++] = string.length - 1;
            info[pos++] = lineWidth;
        }

        // Copies the table into shorts, trimmed to the used length.
        short[] eolIndices = new short[pos];

        for(i = 0; i < pos; ++i) {
            eolIndices[i] = (short)info[i];
        }

        return eolIndices;
    }

    // Finds the cached layout for a key; otherwise a free slot, or evicts the oldest one.
    private static int findCacheSlot(int key2, boolean key8) {
        byte key6 = -1;

        for(int i = 0; i < 5; ++i) {
            if (layoutCache[i] == null) {
                if (key8 && key6 < 0) {
                    key6 = (byte)i;
                }
            } else if (layoutCache[i][0] == key2) {
                return i;
            }
        }

        if (key6 >= 0) {
            return key6;
        } else if (key8) {
            int oldFree = lastMode;
            evictSlot(lastMode);
            return oldFree;
        } else {
            return -1;
        }
    }

    /**
     * Ignores out-of-range keys such as the -1 from a failed lookup. Moving lastMode on when its
     * own slot is cleared keeps eviction cycling through all five slots.
     */
    private static void evictSlot(int key2) {
        if (key2 >= 0 && key2 < 5 && layoutCache[key2] != null) {
            if (lastMode == key2) {
                lastMode = (byte)((lastMode + 1) % 5);
            }

            layoutCache[key2] = null;
        }
    }

    /**
     * Runs loadCharTable first, then allocates the tables that bound every id used later: 587
     * entry ids, 85 spliced entries and 91 data slots. Only the seven pack markers are reset here;
     * loadPack sets the start and count groups.
     */
    public static void initCaches() {
        loadCharTable();
        cellMaps = new short[587][];

        for(int i = 0; i < 7; ++i) {
            packLoaded[i] = -1;
        }

        entryCache = new short[85][];
        entryRefs = new short[85][];
        entryIds = new short[85];
        entryCount = 0;

        for(int i = 0; i < 85; ++i) {
            entryIds[i] = -1;
        }

        entryData = new short[91][];
    }

    public static void loadIndex() {
        try {
            DataInputStream input = openResource("I");
            byte count = input.readByte();
            itemCells = new short[input.readByte() + 1][];
            packIds = new int[count];
            int pIndexLen = 0;

            int c;
            for(int i = 0; i < count; ++i) {
                packIds[i] = input.readByte();
                if (packExists(packIds[i])) {
                    itemCells[packIds[i]] = encodeString(readUtfString(input));
                    ++pIndexLen;
                } else {
                    readUtfString(input);
                }
            }

            input.close();
            packIndices = new int[pIndexLen];
            DataInputStream input2 = openResource("I");
            // The header is read again to reach the same point, and the pack count byte is reread
            // into c.
            c = input2.readByte();
            input2.readByte();
            int j = 0;

            for(int i = 0; i < c; ++i) {
                packIds[i] = input2.readByte();
                readUtfString(input2);
                if (packExists(packIds[i])) {
                    packIndices[j] = i;
                    ++j;
                }
            }

            input2.close();
        } catch (Exception e) {
        }

    }

    /**
     * Switches every loaded block to pack id. The spliced-entry list is emptied first, so reloaded
     * blocks register their entries afresh, and every block already loaded is
     * read again, even when it came from the same pack. All layouts, built texts and data slots
     * are then cleared, because they came from
     * the old pack's text.
     */
    public static void setPack(int id) {
        currentPack = (byte)id;
        entryCount = 0;

        int i;
        for(i = 0; i < 85; ++i) {
            entryIds[i] = -1;
        }

        for(i = 0; i < 7; ++i) {
            if (packLoaded[i] != -1) {
                packLoaded[i] = -2;
                loadPack(i);
            }
        }

        for(i = 0; i < 5; ++i) {
            layoutCache[i] = null;
        }

        int j;
        if (entryCache != null) {
            for(j = 0; j < 85; ++j) {
                entryCache[j] = null;
            }
        }

        if (entryData != null) {
            for(j = 0; j < 91; ++j) {
                entryData[j] = null;
            }
        }

    }

    /**
     * Opens and closes PACK plus id only to test that it exists; any exception counts as missing.
     */
    private static boolean packExists(int id) {
        boolean exists = false;

        try {
            DataInputStream input = openResource("PACK" + id);
            if (input != null) {
                exists = true;
                input.close();
            }
        } catch (Exception e) {
            exists = false;
        }

        return exists;
    }

    /**
     * Reads block id of the current pack, and does nothing when that block is already loaded from
     * it. The pack begins with a table of two-byte offsets, one per block, and the offset read at
     * id * 2 counts from just after that table entry. At the target come the first entry id, the
     * entry count, and then each entry in readShortArray form.
     */
    public static void loadPack(int id) {
        if (packLoaded[id] != currentPack) {
            try {
                DataInputStream input = openResource("PACK" + currentPack);
                input.skip(id << 1);
                input.skip(input.readUnsignedShort());
                short count = 0;
                short data = 0;

                try {
                    data = input.readShort();
                    count = input.readShort();
                } catch (Exception e) {
                }

                // If the block header could not be read, start and count stay 0, so no entries are
                // read.
                packLoaded[id + 7] = data;
                packLoaded[id + 14] = count;

                for(int i = 0; i < count; ++i) {
                    int idx = data + i;
                    cellMaps[idx] = readShortArray(input);

                    boolean flag = false;

                    int j;
                    for(j = 0; j < cellMaps[idx].length; ++j) {
                        if ((cellMaps[idx][j] & '\uffff') == '\uffff') {
                            flag = true;
                            break;
                        }
                    }

                    // Entries with references are kept apart and built on demand.
                    if (flag) {
                        // Reloading a block replaces an existing registration rather than adding a
                        // duplicate.
                        j = -1;

                        for(int k = 0; k < entryCount; ++k) {
                            if (entryIds[k] == idx) {
                                j = k;
                            }
                        }

                        if (j == -1) {
                            entryRefs[entryCount] = cellMaps[idx];
                            entryIds[entryCount++] = (short)idx;
                        } else {
                            entryRefs[j] = cellMaps[idx];
                            entryIds[j] = (short)idx;
                        }

                        // Clearing the plain slot is what sends getEntry to the built form.
                        cellMaps[idx] = null;
                    }
                }

                input.close();
                // The block is marked loaded only after every entry was read; a failure leaves the
                // old marker, so a later call tries again.
                packLoaded[id] = (short)currentPack;
                if (!gameActive) {
                    gameActive = true;
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Draws the whole array on one line; the end index is inclusive, hence length - 1.
     */
    public static void drawTextArray(Graphics g, short[] str, int x, int y, int anchor) {
        drawAligned(g, str, str.length - 1, x, y, anchor);
    }

    public static void drawEntry(Graphics g, int entryId, int x, int y, int anchor) {
        short[] entry = getEntry(entryId);
        drawAligned(g, entry, entry.length - 1, x, y, anchor);
    }

    /**
     * Anchor bits follow Graphics. For HCENTER (1) or RIGHT (8), the left edge is found by
     * measuring the text, the bit is removed, and the run is drawn with TOP added. For a 40-pixel
     * text at x 100 with HCENTER, drawing starts at 80.
     */
    private static void drawAligned(Graphics g, short[] entry, int end, int x, int y, int anchor) {
        int drawX = x;
        int drawAnchor = anchor;
        if ((anchor & 1) != 0) {
            drawX = x - (measureMaxLine(entry, 0, end) >> 1);
            drawAnchor = anchor & -2;
        } else if ((anchor & 8) != 0) {
            drawX = x - measureMaxLine(entry, 0, end);
            drawAnchor = anchor & -9;
        }

        drawGlyphRun(g, entry, drawX, y, 0, end, drawAnchor | 16);
    }

    /**
     * Draws an entry wrapped to blockWidth, using the cached layout.
     */
    public static boolean drawEntryClipped(Graphics gr, int stringID, int bx, int by, int blockWidth, int blockHeight, int startLine, int anchor) {
        short[] string = getEntry(stringID);
        short[] eolIndices = getWrappedLines(stringID, blockWidth);
        return drawWrapped(gr, string, eolIndices, bx, by, blockWidth, blockHeight, startLine, anchor);
    }

    /**
     * Same as drawEntryClipped but for a bare array, so the layout is computed fresh and not
     * cached.
     */
    public static boolean drawArrayClipped(Graphics gr, short[] string, int bx, int by, int blockWidth, int blockHeight, int startLine, int anchor) {
        short[] eolIndices = wrapLines(string, blockWidth);
        return drawWrapped(gr, string, eolIndices, bx, by, blockWidth, blockHeight, startLine, anchor);
    }

    // Returns false when the block was filled before the last line.
    private static boolean drawWrapped(Graphics gr, short[] string, short[] eolIndices, int bx, int by, int blockWidth, int blockHeight, int startLine, int anchor) {
        int numLines = (eolIndices.length - 4) / 2;
        if (startLine >= numLines) {
            return true;
        } else {
            int drawX = bx;
            int lineH = fontHeight;
            int i = startLine;
            int startIndex = 0;
            // VCENTER (2): when the lines fit, the spare height is split above and below. With
            // blockHeight 50, fontHeight 12 and three lines, the text moves down (50 - 36) / 2 =
            // 7. When they overflow, only half of blockHeight modulo the line height is added.
            if ((anchor & 2) != 0) {
                startIndex = (blockHeight - numLines * lineH) / 2;
                if (startIndex > 0) {
                    by += startIndex;
                } else {
                    by += blockHeight % lineH / 2;
                }
            }

            // BOTTOM (32): text that fits is pushed down by all the spare height.
            if ((anchor & 32) != 0) {
                startIndex = blockHeight - numLines * lineH;
                if (startIndex > 0) {
                    by += startIndex;
                } else {
                    i = numLines - blockHeight / lineH;
                    if (i < 0) {
                        i = 0;
                    }
                }
            }

            boolean center = false;
            boolean right = false;
            // Horizontal alignment is applied per line: drawX becomes the center or right edge,
            // and each line's stored width (halved for center) is subtracted from it.
            if ((anchor & 1) != 0) {
                drawX = bx + (blockWidth >> 1);
                center = true;
            } else if ((anchor & 8) != 0) {
                drawX = bx + blockWidth;
                right = true;
            }

            // The last y at which a whole line still fits inside the block.
            int bottom = by + blockHeight - lineH;
            startIndex = 0;
            int drawY;
            if (i != 0) {
                startIndex = eolIndices[(i << 1) + -2 + 4] + 1;
            }

            for(drawY = by; i < numLines; ++i) {
                int lineWidth = 0;
                int endIndex = eolIndices[(i << 1) + 4];
                if (center) {
                    lineWidth = eolIndices[((i << 1) + 4) + 1] / 2;
                }

                if (right) {
                    lineWidth = eolIndices[((i << 1) + 4) + 1];
                }

                drawGlyphRun(gr, string, drawX - lineWidth, drawY, startIndex, endIndex, 16 | 4);
                drawY += lineH;
                // Stops once the next line would fall below the block, returning false while lines
                // remain, so the caller can continue from a later startLine.
                if (drawY > bottom && i < numLines - 1) {
                    return false;
                }

                startIndex = eolIndices[(i << 1) + 4] + 1;
            }

            return true;
        }
    }

    /**
     * Plain entries come straight from cellMaps. Spliced ones are built once into entryCache: each
     * 0xFFFF and index pair is replaced by that data slot's codes, and missing slots are fetched
     * through getMenuText. The length therefore grows by the slot length minus two per splice. For
     * codes [5, 0xFFFF, 3, 7] with slot 3 holding three codes, the result has 4 + 1 = 5 codes: 5,
     * the three slot codes, then 7.
     */
    public static short[] getEntry(int key3) {
        if (cellMaps[key3] == null) {
            int slot = indexOfEntry(key3);
            if (entryCache[slot] == null) {
                short[] refs = entryRefs[slot];
                short[][] cache = entryCache;
                int l = refs.length;

                int i;
                for(i = 0; i < refs.length; ++i) {
                    if ((refs[i] & '\uffff') == '\uffff') {
                        ++i;
                        int r = refs[i];
                        if (entryData[r] == null) {
                            entryData[r] = getMenuText(r);
                        }

                        l += entryData[r].length - 2;
                    }
                }

                int index = 0;
                short[] data = new short[l];

                for(int j = 0; j < refs.length; ++j) {
                    if ((refs[j] & '\uffff') == '\uffff') {
                        ++j;

                        for(int k = 0; k < entryData[refs[j]].length; ++k) {
                            data[index++] = entryData[refs[j]][k];
                        }
                    } else {
                        data[index++] = refs[j];
                    }
                }

                cache[slot] = data;
                // Evicts any layout cached for this id, since it was wrapped from older text. With
                // false, findCacheSlot returns -1 when nothing is cached, and evictSlot ignores
                // that.
                evictSlot(findCacheSlot(entryIds[slot], false));
            }

            return entryCache[slot];
        } else {
            return cellMaps[key3];
        }
    }

    /**
     * Maps each char to its index in charBuffer by linear search, and a newline to -2 (0xFFFE).
     * Returns null if any char is not in the table, and an empty array for an empty string.
     */
    public static short[] encodeString(String string) {
        int l = string.length();
        char[] c = string.toCharArray();
        short[] str = new short[l];

        for(int i = 0; i < l; ++i) {
            char k;
            if ((k = c[i]) == '\n') {
                str[i] = -2;
            } else {
                int j;
                for(j = 0; j < charBuffer.length; ++j) {
                    if (k == charBuffer[j]) {
                        str[i] = (short)j;
                        break;
                    }
                }

                if (j == charBuffer.length) {
                    return null;
                }
            }
        }

        return str;
    }

    /**
     * Counts the lines string wraps to at width. The table goes into the layout cache saved with
     * key -1, reused while the same array is measured, else taking a free slot or evicting the
     * round-robin one.
     */
    public static int measureArrayLines(short[] string, int width) {
        int slot = findCacheSlot(-1, true);
        if (layoutCache[slot] == null || string != measuredArray || layoutCache[slot][1] != width || layoutCache[slot][2] != cursorY || layoutCache[slot][3] != activeScreen) {
            layoutCache[slot] = wrapLines(string, width);
            measuredArray = string;
        }

        return (layoutCache[slot].length - 4) / 2;
    }

    /**
     * Line count of the cached layout for an entry, computed as (length - 4) / 2.
     */
    public static int countLines(int entryId, int wrap_width) {
        return (getWrappedLines(entryId, wrap_width).length - 4) / 2;
    }

    /**
     * Reverses encodeString: 0xFFFE becomes a newline and other codes index charBuffer. A null
     * entry gives an empty string.
     */
    public static String getEntryText(int entryId) {
        short[] txt = getEntry(entryId);
        if (txt == null) {
            return "";
        } else {
            int n = txt.length;
            StringBuffer chars = new StringBuffer();

            for(int i = 0; i < n; ++i) {
                int c;
                if ((c = txt[i] & '\uffff') == '\ufffe') {
                    chars.append('\n');
                } else {
                    chars.append(charBuffer[c]);
                }
            }

            return chars.toString();
        }
    }

    /**
     * Encodes the string, then measures it with measureGlyphRun.
     */
    public static int measureString(String string) {
        short[] str = encodeString(string);
        return measureGlyphRun(str);
    }

    public static int measureEntry(int entryId) {
        return measureGlyphRun(getEntry(entryId));
    }

    /**
     * Opens store name, creating it only when listRecordStores shows it is absent or cannot be
     * listed. A store whose next record id is still 1 has never had a record added. Eight empty
     * records are then added to give ids 1 to 8, which openRecord and writeRecord address.
     */
    private static RecordStore openStore(String name) {
        RecordStore store = null;
        String[] recordstores = null;

        try {
            recordstores = RecordStore.listRecordStores();
        } catch (Exception e) {
        }

        if (recordstores != null) {
            try {
                int i;
                for(i = 0; i < recordstores.length; ++i) {
                    if (recordstores[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }

                // The loop ran to the end without a match, so the store is created.
                if (i == recordstores.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {
            }
        }

        // Last attempt, for when listing or opening failed.
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {
            }
        }

        try {
            // A new store gets its fixed set of empty records.
            if (store.getNextRecordID() == 1) {
                RecordStore rs = store;

                try {
                    for(int i = 0; i < 8; ++i) {
                        rs.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        return store;
    }

    /**
     * The slot index counts from 0 while record ids start at 1. Returns null once a write has
     * failed (soundEnabled set), when getRecord yields no data, or on any store error.
     */
    private static ByteArrayInputStream openRecord(int index) {
        ++index;
        ByteArrayInputStream bInput = null;
        if (soundEnabled) {
            return null;
        } else {
            RecordStore rs = recordStore;

            try {
                byte[] b;
                if ((b = rs.getRecord(index)) != null) {
                    bInput = new ByteArrayInputStream(b);
                }
            } catch (Exception e) {
            }

            return bInput;
        }
    }

    /**
     * Overwrites record index + 1 with the buffer's bytes. A failure sets soundEnabled, so all
     * later reads and writes are skipped. pendingInput holds 1 after a failed write and 0 after a
     * good one.
     */
    private static boolean writeRecord(int index, ByteArrayOutputStream bOutput) {
        if (soundEnabled) {
            return false;
        } else {
            boolean success = false;
            RecordStore rs = null;
            ++index;

            try {
                byte[] b = bOutput.toByteArray();
                recordStore.setRecord(index, b, 0, b.length);
                success = true;
            } catch (Exception e) {
            }

            if (!success) {
                soundEnabled = true;
            }

            pendingInput = (byte)(success ? 0 : 1);
            return success;
        }
    }

    /**
     * Forgets the current track, so the next playTrack loads a new player.
     */
    private static void resetPlayer() {
        currentTrack = -1;
        cursorX = 0;
        closePlayer();
        inputLocked = false;
    }

    private static void closePlayer() {
        try {
            if (bgmPlayer != null) {
                // Bit 2 of dirtyFlags selects the full teardown: stop if running (400 is
                // Player.STARTED), release resources and close. Otherwise the player is closed and
                // the reference dropped.
                if ((dirtyFlags & 2) == 2) {
                    if (bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                    }

                    bgmPlayer.deallocate();
                    bgmPlayer.close();
                } else {
                    bgmPlayer.close();
                    bgmPlayer = null;
                }

            }
        } catch (Throwable e) {
        }
    }

    private static void startPlayer() {
        try {
            bgmPlayer.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Loads resource a plus the low nine bits of currentTrack as MIDI, and prefetches it so a
     * later start need not load first. The previous player's stream is closed first. A failure in
     * creation leaves bgmPlayer unchanged.
     */
    private static void createPlayer() {
        try {
            if (soundStream != null) {
                soundStream.close();
            }
        } catch (Throwable e) {
        }
        soundStream = null;
        try {
            soundStream = openResource("a" + (currentTrack & 511));
            bgmPlayer = Manager.createPlayer(soundStream, "audio/midi");
            bgmPlayer.prefetch();
        } catch (Throwable e) {
        }
    }

    /**
     * Stops playback but keeps the player loaded. Setting cursorY2 to -1 clears the command
     * remembered by queueCommand2 during a pause.
     */
    private static void stopPlayer() {
        try {
            bgmPlayer.stop();
        } catch (Throwable e) {
        }

        cursorX = 0;
        cursorY2 = -1;
    }

    /**
     * Sets jumpHeld, then sleeps in 1 ms steps until callbackDone is true. It returns at once when
     * callbackDone is already set.
     */
    private static void waitForCallback() {
        synchronized (Display.class) {
            jumpHeld = true;
        }

        while(!callbackDone) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Makes id the current track, loading but not starting its player; gameOver2 stays true for
     * the whole call. Returns -1 with no change when pauseHandled is set. Otherwise returns 0,
     * including when id is already current, in which case the existing player is kept.
     */
    private static int playTrack(int id) {
        gameOver2 = true;
        waitWhileBusy();
        if (pauseHandled) {
            gameOver2 = false;
            return -1;
        } else if (currentTrack == id) {
            gameOver2 = false;
            return 0;
        } else {
            if (currentTrack >= 0) {
                resetPlayer();
            }

            currentTrack = id;
            createPlayer();
            gameOver2 = false;
            return 0;
        }
    }

    /**
     * Records command and arg as the pending request. While pauseHandled is set, only commands
     * with bit 0x8000 are kept, in cursorY2 and bestScore. Otherwise, a command without that bit
     * that arrives within 50 ms of the last accepted one is dropped: after one at 1000 ms, another
     * at 1030 ms is ignored and one at 1060 ms is taken. A request that is still pending gets a
     * single 1 ms pause and is then overwritten.
     */
    private static void queueCommand2(int command, int arg) {
        waitWhileBusy();
        if (pauseHandled) {
            if ((command & 0x8000) != 0) {
                cursorY2 = command;
                bestScore = arg;
            }

        } else {
            long time = System.currentTimeMillis();
            if (time - lastKeyTime < 50L && (command & 0x8000) == 0) {
                return;
            } else {
                lastKeyTime = time;
                if (bestTime >= 0) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }

                queuedArg = arg;
                bestTime = command;
            }
        }
    }

    /**
     * Spins in 1 ms sleeps until busy is false, with no timeout.
     */
    private static void waitWhileBusy() {
        while(busy) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Clears the command saved during a pause. Then, unless pauseHandled, it waits for
     * callbackDone, releases any player and clears the input flags.
     */
    public static void stopAll() {
        cursorY2 = -1;
        waitWhileBusy();
        if (!pauseHandled) {
            waitForCallback();
            if (bgmPlayer != null) {
                resetPlayer();
            }

            inputLocked = false;
            jumpHeld = false;
        }
    }

    /**
     * Unless pauseHandled, waits for callbackDone and stops the current track if its player is
     * running (state 400). A track that is not running just has cursorX reset. The player stays
     * loaded in both cases.
     */
    private static void clearInputState() {
        if (!pauseHandled) {
            waitForCallback();
            if (currentTrack >= 0) {
                if (bgmPlayer != null && bgmPlayer.getState() == 400) {
                    stopPlayer();
                } else {
                    cursorX = 0;
                }
            }

            inputLocked = false;
            jumpHeld = false;
        }
    }

}

/*
 * Handles the game's text and resource bookkeeping. Strings are encoded as indices into charTable
 * and then measured, wrapped and drawn with per-character advance widths. Lines of text are loaded
 * per difficulty from "PACK" resources into packLines; a line that references other texts with a
 * 0xffff marker goes into frameTable instead, and getLines expands it on demand into pageCache.
 * Wrapped-line tables built by splitLines sit in a five-slot cache and feed drawPageLines. The
 * same static state also covers the save RecordStore and the media player. initCaches must run
 * before loadHeader, loadPack or any getLines call, because it allocates every table those methods
 * index into.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so the text, cache, save and player helpers share a single set of fields
 * no matter which instance calls them.
 */
public final class GameCanvas extends Canvas 
implements Runnable, PlayerListener 
{
	final static int [] cursorMarks = {0, 32};

	final static int [] cursorLimits = {0, 18};

	final static int [] borderWidths = {0, 66};

	final static int [] fontSizes = {0, 2};

	final static int [] frameStartsF = {0, 2};

	final static int [] buttonSizes = {0, 16};

	static int counter2;

	static String labelText;

	/** Characters that encoded text indexes into. */
	private static char[] charTable;

	/**
	 * Saved and restored with the glyph state by saveState2 and restoreState.
	 */
	public static byte spaceWidth;

	public static byte keyHigh;

	/**
	 * Used by drawPageLines as the row height before lineSpacing is added, and saved with the
	 * glyph state.
	 */
	public static int coins;

	/**
	 * Set by computeExtents to the largest glyphTop over upper case letters only.
	 */
	public static int cameraX;

	/**
	 * Set by computeExtents to the largest glyphBearing over upper case letters only.
	 */
	public static int cameraY;

	/**
	 * Largest glyphTop over all ASCII letters, set by computeExtents.
	 */
	public static int glyphWidthMax;

	/**
	 * Largest glyphBearing over all ASCII letters, set by computeExtents.
	 */
	public static int glyphHeightMax;

	private static int pairCount;

	private static int kerningCount;

	/** Advance width of each character in charTable. */
	private static byte[] advanceWidths;

	private static byte[] glyphTop;

	private static byte[] glyphBearing;

	private static byte[] glyphOffsetsX;

	private static byte[] glyphHeightData;

	private static short[] glyphMap;

	private static short[] glyphBoxes;

	private static byte[] extraA;

	private static byte[] extraB;

	private static SpriteSheet currentSprite;

	private static int cursorPos;

	/** Extra pixels added after each character. */
	private static int letterSpacing;

	/**
	 * Stored at index 3 of every wrapped-line table; when it differs from a cached table's value,
	 * that table is rebuilt.
	 */
	private static int cachedKey = -1;

	/**
	 * Slots written by saveState2 and read by restoreState. They hold array references, not
	 * copies, so later changes to those arrays also show through a slot.
	 */
	private static byte[][][] savedGlyphStates;

	private static short[][][] savedBoxes;

	private static byte[][][] savedOffsets;

	private static int[][] savedValues;

	private static short[][] savedMaps;

	private static SpriteSheet[] savedStages;

	/**
	 * Line records that reference other lines, indexed like {@link #packIds}.
	 */
	static short[][] frameTable;

	/**
	 * Expanded forms of the {@link #frameTable} records.
	 */
	static short[][] pageCache;

	/**
	 * Line numbers paired index-for-index with {@link #frameTable}.
	 */
	private static short[] packIds;

	/**
	 * Lazily loaded texts referenced from {@link #frameTable} records.
	 */
	private static short[][] lineTexts;

	/**
	 * Number of used entries in {@link #packIds}.
	 */
	private static int packCount = 0;

	/**
	 * Encoded text lines indexed by line number.
	 */
	private static short[][] packLines;

	/**
	 * Chooses the "PACK" resource that loadPack reads; packStatus records which difficulty each
	 * slot was loaded with.
	 */
	public static byte difficulty;

	/**
	 * Per pack slot: 0-6 the loaded difficulty, 7-13 the first line number, 14-20 the line count.
	 */
	private static short[] packStatus = new short[21];

	/** Cache of wrapped-line tables. */
	private static short[][] levelBuffers = new short[5][];

	/** Next cache slot to evict when all are in use. */
	private static byte cacheCursor;

	/** Extra distance between two consecutive lines of text. */
	private static int lineSpacing;

	/** Encoded text that the wrapped-line table tagged -1 was built from. */
	private static short[] cachedSrc;

	/**
	 * Encoded pack names read from resource "I", indexed by pack number; an entry stays null when
	 * its pack resource does not exist.
	 */
	public static short[][] dispatchKey;

	/**
	 * Positions in the resource "I" list of the packs that exist, in list order.
	 */
	public static int[] dataIndices;

	public static int dataCount;

	public static int[] blockIndex;

	/**
	 * Set true after the first successful loadPack and never cleared here.
	 */
	public static boolean busy;

	/**
	 * Saved data.
	 */
	private static RecordStore recordStore;

	/**
	 * Set once saving failed; record access is skipped afterwards.
	 */
	public static boolean ready = false;

	/**
	 * Save error state: 0 none, 1 save failed, 2 waiting for a key.
	 */
	public static byte menuMode = 0;

	/** Player volume level. */
	private static byte alphaLevel;

	/**
	 * Set to -1 by resetPlayer when no track is loaded.
	 */
	private static int currentTrack;

	private static Player player;

	private static InputStream playerStream;

	private static boolean musicLoaded;

	static int frameCounter;

	/**
	 * Bit 2 makes closePlayer stop and deallocate the player before closing it.
	 */
	public static int flags;

	public static Random rng;

	public static short frameLimit;

	public static long elapsedMillis;

	public static boolean fullscreen;

	public static int currentSong;

	public static boolean cheatEnabled;

	public static String cheatCodeA;

	public static String cheatCodeB;

	public static String errorText;

	public static int lastScore;

	/**
	 * Width in pixels of the widest line in text[start..end].
	 */
	private static int measureWidth(short[] text, int start, int end) {
		// Entries equal to 0xffff are skipped, and 0xfffe ends a line and starts a new width
		// count. Each character adds its advance plus letterSpacing, and the trailing gap is
		// removed once at the end. Example: advances 5 and 3 with letterSpacing 1 give 6 + 4 = 10,
		// minus 1 = 9. With null or empty input the result is -letterSpacing.
		int width = 0;
		int max = 0;
		if(text != null) {
			for(int i = start; i <= end; i++) {
				if((text[i] & 0xffff) != 0xffff) {
					if((text[i] & 0xffff) == 0xfffe) {
						if(width > max) max = width;
						width = 0;
					} else {
						width += (text[i] & 0xffff) == 0xfffe ? spaceWidth : advanceWidths[text[i] & 0xffff] + letterSpacing;
					}
				}
			}
		}
		if(width > max) max = width;
		return max - letterSpacing;
	}
	
	private static void advanceStage(int stage) 
	{
		// Assumes currentSprite has been set or restored.
		currentSprite.setFrame(stage);
	}

	private static boolean isUpperCase(char ch) {
		if('A' <= ch && ch <= 'Z') return true;
		return false;
	}

	private static boolean isLowerCase(char ch) {
		if('a' <= ch && ch <= 'z') return true;
		return false;
	}
	
	/**
	 * Returns whether the char is an ASCII letter.
	 */
	private static boolean isLetter(char ch) {
		if(!isLowerCase(ch) && !isUpperCase(ch)) return false;
		return true;
	}

	/** Compute the largest glyph metrics over all letters and over upper case letters. */
	private static void computeExtents() {
		// cameraX and cameraY cover upper case letters only, while glyphWidthMax and
		// glyphHeightMax cover all ASCII letters. Characters that are not letters never count.
		final int len = charTable.length;
		cameraX = 0;
		cameraY = 0;
		glyphWidthMax = 0;
		glyphHeightMax = 0;
		for(int i = 0; i < len; i++) {
			if(isLetter(charTable[i])) {
				if(glyphTop[i] > glyphWidthMax) glyphWidthMax = glyphTop[i];
				if(glyphBearing[i] > glyphHeightMax) glyphHeightMax = glyphBearing[i];			
				if(isUpperCase(charTable[i])) {
					if(glyphTop[i] > cameraX) cameraX = glyphTop[i]; 
					if(glyphBearing[i] > cameraY) cameraY = glyphBearing[i];
				} 
			}
		}
	}
	
	private static void saveState2(int index) {
		// Precondition: the inner arrays of every saved table at this index are already allocated,
		// with at least five glyph slots and six values.
		savedGlyphStates[index][0] = glyphTop;
		savedGlyphStates[index][1] = advanceWidths;
		savedGlyphStates[index][2] = glyphBearing;
		savedGlyphStates[index][3] = extraA;
		savedGlyphStates[index][4] = extraB;

		savedBoxes[index][0] = glyphBoxes;
		savedOffsets[index][0] = glyphOffsetsX;
		savedOffsets[index][1] = glyphHeightData;
		savedMaps[index] = glyphMap;
		savedValues[index][0] = spaceWidth;
		savedValues[index][1] = keyHigh;
		savedValues[index][2] = coins;
		savedValues[index][3] = cursorPos;
		savedValues[index][4] = pairCount;
		savedValues[index][5] = kerningCount;
		savedStages[index] = currentSprite;
	}

	private static void restoreState(int index) {
		glyphTop = savedGlyphStates[index][0];
		advanceWidths = savedGlyphStates[index][1];
		glyphBearing = savedGlyphStates[index][2];
		extraA = savedGlyphStates[index][3];
		extraB = savedGlyphStates[index][4];
		
		glyphBoxes = savedBoxes[index][0];
		glyphOffsetsX = savedOffsets[index][0];
		glyphHeightData = savedOffsets[index][1];
		glyphMap = savedMaps[index];
		// The byte fields are narrowed back from int, which is lossless because they were widened
		// from bytes in saveState2.
		spaceWidth = (byte)savedValues[index][0];
		keyHigh = (byte)savedValues[index][1];
		coins = savedValues[index][2];
		cursorPos = savedValues[index][3];
		pairCount = savedValues[index][4];
		kerningCount = savedValues[index][5];
		currentSprite = savedStages[index];
	}

	/**
	 * Returns the slot of the specified packNum in cache arrays,
	 * or -1 if it has none.
	 */
	private static int indexOfPack(int packNum) {
		// Linear scan over the registered records only; slots at packCount and beyond hold -1.
		for(int i = 0; i < packCount; i++) {
			if(packIds[i] == packNum) return i;
		}
		return -1;
	}

	/** Store an immediate string into a text slot and invalidate caches. */
	private static void setTextEntry(int id, String text) {
		// Invalidation is needed because expanded records copy the text in, so they would keep the
		// old content until rebuilt.
		lineTexts[id] = encodeText(text);
		invalidateLineCache(id);
	}

	/** Store the text of another line into a text slot and invalidate caches. */
	private static void setTextEntryById(int id, int srcId) {
		// Stores a reference to the source line's array, not a copy.
		lineTexts[id] = getLines(srcId);
		invalidateLineCache(id);
	}
	
	/** Evict the expanded records that reference the updated text. */
	private static void invalidateLineCache(int id) {
		for(int i = 0; i < packCount; i++) {
			if(frameTable[i] != null) {
				// Stops one before the end because a 0xffff marker must be followed by the
				// referenced id. Only pageCache is cleared; frameTable keeps the raw record so
				// getLines can expand it again.
				for(int j = 0; j < (frameTable[i].length - 1); j++) {
					if((frameTable[i][j] & 0xffff) == 0xffff && frameTable[i][j + 1] == id) {
						pageCache[i] = null;
						break;
					}
				}
			}
		}
	}

	/**
	 * Expand a record, replacing each 0xffff marker and the id after it
	 * with the referenced text.
	 *
	 * @param index record index.
	 * @return new line.
	 */
	private static short[] buildPageLines(int index) {
		// Makes two passes. The first pass sizes the result: each marker plus id pair (2 entries)
		// is replaced by the referenced text's length, and missing texts are loaded with
		// loadLabel. Example: {5, 0xffff, 3, 7} with lineTexts[3] of length 4 gives 4 - 2 + 4 = 6
		// entries. The second pass then copies {5, t0, t1, t2, t3, 7}.
		int dst = 0;
		short[] src = frameTable[index];
		int size = src.length;
		for(int i = 0; i < src.length; i++) {
			if((src[i] & 0xffff) == 0xffff) {
				size -= 2;
				i++;
				short srcID = src[i];
				if(lineTexts[srcID] == null) lineTexts[srcID] = loadLabel(srcID);
				size += lineTexts[srcID].length;
			}
		}
		short newline[] = new short[size];
		for(int i = 0; i < src.length; i++) {
			if((src[i] & 0xffff) == 0xffff) {
				i++;
				for(int j = 0; j < lineTexts[src[i]].length; j++) {
					newline[dst++] = lineTexts[src[i]][j];
				}
			} else {
				newline[dst++] = src[i];
			}
		}
		return newline;
	}
	
	/** Clear the expanded record and referenced text caches. */
	private static void clearCaches() {
		if(pageCache != null) {
			// The bounds 85 and 91 match the sizes allocated in initCaches.
			for(int i = 0; i < 85; i++) pageCache[i] = null;
		}
		if(lineTexts != null) {
			for(int i = 0; i < 91; i++) lineTexts[i] = null;
		}
	}

	/**
	 * Drop the texts referenced by a record so they are reloaded,
	 * then rebuild the record.
	 *
	 * @param packNum line number of the record.
	 */
	public static void unloadPage(int packNum) {
		short newline[] = null;
		// Acts only on lines stored as records, since plain lines have a non-null packLines entry.
		// Each dropped text invalidates the records using it, so getLines rebuilds this record and
		// loadLabel reloads the texts. The rebuilt array itself is discarded.
		if(packLines[packNum] == null) {
			int index = indexOfPack(packNum);
			short[] src = frameTable[index];
			for(int i = 0; i < src.length; i++) {
				if((src[i] & 0xffff) == 0xffff) {
					i++;
					int srcNum = src[i];
					if(lineTexts[srcNum] != null) {
						lineTexts[srcNum] = null;
						invalidateLineCache(srcNum);
					}
				}
			}
			newline = getLines(packNum);
			newline = null;
		}
	}

	/**
	 * Read short data array in stream and return it.
	 *
	 * @param dis stream.
	 *
	 * @return Return short data array if no errors, otherwise return null.
	 */
	private static short[] readShortArray(DataInputStream dis) {
		short[] dst = null;
		try {
			// Reads a short length first, then each value big-endian from two bytes. If reading
			// fails partway, the returned array keeps zeros in the unread slots. It is null only
			// if the length itself could not be read.
			dst = new short[dis.readShort()];
			for(int i = 0; i < dst.length; i++) {
				dst[i] = (short)(((dis.readByte()&0xff)<<8) + (short)(dis.readByte()&0xff));
			}
		} catch(Exception e) {
		}

		return dst;
	}

	/**
	 * Read string in stream and return it.
	 *
	 * @param dis stream.
	 *
	 * @return Return string if no errors, otherwise return null.
	 */
	private static String readString(DataInputStream dis) {
		String dst = null;
		try {
			// readUTF expects a two-byte length followed by modified UTF-8 bytes.
			dst = dis.readUTF();
		} catch(Exception e) {
		}
		return dst;
	}

	/**
	 * Returns a cache entry for the supplied encoded line buffer.
	 * When the cache missed, create a new buffer.
	 */
	private static short[] getCachedLines(short[] src, int maxWidth) {
		// Looks for a slot tagged -1, else takes a free slot or evicts one. The slot is reused
		// only when it was built from src and its stored width, letter spacing and cachedKey all
		// match; otherwise src is rewrapped and the table is tagged -1.
		int slot = findCacheSlot(-1, true);
		if(levelBuffers[slot] == null || src != cachedSrc || levelBuffers[slot][1] != maxWidth
				|| levelBuffers[slot][2] != letterSpacing || levelBuffers[slot][3] != cachedKey) {
			levelBuffers[slot] = splitLines(src, maxWidth);
			levelBuffers[slot][0] = -1;
			cachedSrc = src;
		}
		return levelBuffers[slot];
	}

	/** Returns the cached wrapped lines of a text id, building them on a miss. */
	private static short[] getCachedLinesById(int id, int maxWidth) {
		// The text is fetched first, as rebuilding a changed text evicts its slot. The slot is
		// found by text id. A stale table, built with a different width, spacing or cachedKey, is
		// rebuilt from that text and tagged with the id.
		short[] text = getLines(id);
		int slot = findCacheSlot(id, true);
		if(levelBuffers[slot] == null || levelBuffers[slot][1] != maxWidth
				|| levelBuffers[slot][2] != letterSpacing|| levelBuffers[slot][3] != cachedKey) {
			levelBuffers[slot] = splitLines(text, maxWidth);
			levelBuffers[slot][0] = (short)id;
		}
		return levelBuffers[slot];
	}

	/**
	 * Split encoded text into lines no wider than maxWidth,
	 * breaking after a character 0 or the last character of charTable where possible.
	 *
	 * @param src the line of text.
	 * @param maxWidth wrap text in this width.
	 * @return {-1, maxWidth, letterSpacing, cachedKey} followed by
	 *         the last index and the width of each line.
	 */
	private static short[] splitLines(short[] src, int maxWidth) {
		// Sized for the worst case of one line per character, giving two entries each plus the
		// four header values.
		int ld[] = new int[2 * src.length + 4];
		ld[0] = -1;
		ld[1] = maxWidth;
		ld[2] = letterSpacing;
		ld[3] = cachedKey;
		int len = 4;
		int start = 0;
		int width = 0;
		int pos = 0;
		int wpos = 0;
		// Lines are stored as shorts, so text indices and line widths must fit in 16 bits.
		for(short i = 0; i < src.length; i++) {
			// A newline (0xfffe) closes the line at its own index with the width counted so far.
			if((src[i] & 0xffff) == 0xfffe) {
				ld[len++] = i;
				ld[len++] = width;
				start = i + 1;
				width = 0;
				wpos = i;
				pos = 0;
				continue;
			} else {
				// Characters coded 0 or the last charTable index are break candidates. wpos
				// remembers the latest one and pos the width before it.
				if(src[i] == 0 || src[i] == charTable.length - 1) {
					wpos = i;
					pos = width;
				}
				width += (src[i] & 0xffff) == 0xfffe ? spaceWidth : advanceWidths[src[i] & 0xffff] + letterSpacing;
			}
			// width includes a trailing letterSpacing, hence the allowance. Example: maxWidth 10,
			// no spacing, every advance 4, text "a b code0 c d". At index 2 the width reaches 12,
			// so the line ends at 2 with width 8. The remaining two characters form a second line
			// (4, 8).
			if(width > maxWidth + letterSpacing) {
				// With no candidate, or only the candidate already used for the previous break,
				// the line is cut just before the current character.
				if(wpos == 0 || (len > 4 && wpos == ld[len - 2])) {
					wpos = i - 1;
					pos = measureWidth(src, start, i - 1);
				}
				ld[len++] = wpos;
				ld[len++] = pos;
				start = wpos + 1;
				// Recounts the width of the carried-over characters from the new line start up to
				// i.
				width = measureWidth(src, start, i);
			}
		}
		// Adds the final line unless the text ended exactly on a break.
		if(src.length > 0 && start != src.length) {
			ld[len++] = src.length - 1;
			ld[len++] = width;
		}
		short dst[] = new short[len];
		for(int i = 0; i < dst.length; i++) {
			dst[i] = (short)ld[i]; 
		}

		return dst;
	}
	
	/**
	 * Returns the cache slot holding targetId, else a free slot or an evicted one
	 * when searchFree is set; otherwise -1.
	 *
	 * @return index of buffer.
	 */
	private static int findCacheSlot(int targetId, boolean searchFree) {
		int firstFree = -1;
		// Slots with a matching id are returned first; otherwise the first empty slot is used.
		// When no slot is empty and searchFree is set, the slot at cacheCursor is evicted, giving
		// round-robin reuse.
		for(int i = 0; i < 5; i++) {
			if(levelBuffers[i] == null) {
				if(searchFree && firstFree < 0) {
					firstFree = i;
				}
				continue;
			}
			if(levelBuffers[i][0] == targetId) {
				return i;
			}
		}
		if(firstFree >= 0) {
			return firstFree;
		}
		if(searchFree) {
			int slot = cacheCursor;
			evictCacheSlot(cacheCursor);
			return slot;
		}
		// Returning -1 is harmless for evictCacheSlot, which ignores out-of-range slots.
		return -1;
	}

	/** Clear a cache slot and move the eviction cursor past it. */
	private static void evictCacheSlot(int slot) {
		// Out-of-range or empty slots are ignored, so getLines may pass -1.
		if(slot < 0 || slot >= 5 || levelBuffers[slot] == null){
			return;
		}
		// The cursor advances only when its own slot is evicted, which keeps eviction rotating
		// through the five slots.
		if(cacheCursor == slot) {
			cacheCursor = (byte)((cacheCursor + 1) % 5);
		}
		levelBuffers[slot] = null;
	}
	
	public static void initCaches() {
		// charTable must be loaded first, because encodeText and the width tables index into it.
		loadCharTable();
		packLines = new short[587][];
		// -1 marks a pack slot as not loaded, so loadPack never skips it.
		for(int i = 0; i < 7; i++) {
			packStatus[i] = -1;
		}

		pageCache = new short[85][];
		frameTable = new short[85][];
		packIds = new short[85]; 
		packCount = 0;
		for(int i = 0; i < 85; i++) packIds[i] = -1;
		lineTexts = new short[91][];
	}
	
	/** Read the pack list from resource "I", keeping the names of the packs that exist. */
	public static void loadHeader() {
		// Resource "I" is read twice. The first pass stores the names of existing packs and counts
		// them. The second pass, run after dataIndices is sized with that count, records their
		// list positions. The layout is a count byte and a highest-pack-number byte, then a pack
		// number byte and a UTF name per entry. Any exception leaves the tables partly filled.
		try {
			DataInputStream in = openResource("I");
			int dataCount2 = in.readByte();
			dispatchKey = new short[(in.readByte()) + 1][];
			blockIndex = new int[dataCount2];
			int found = 0;
			for(int i = 0; i < dataCount2; i++) {
				blockIndex[i] = in.readByte();
				if(packExists(blockIndex[i])) {
					dispatchKey[blockIndex[i]] = encodeText(readString(in));
					found++;
				} else {
					readString(in);
				}
			}
			in.close();
			dataCount = found;

			dataIndices = new int[dataCount];
			in = openResource("I");
			dataCount2 = in.readByte();
			in.readByte();
			int count = 0;
			for(int i = 0; i < dataCount2; i++) {
				blockIndex[i] = in.readByte();
				readString(in);
				if(packExists(blockIndex[i])) {
					dataIndices[count++] = i;
				}
			}
			in.close();
		} catch(Exception e) {
		}
	}

	/**
	 * Set game pack and reload the pack slots already loaded.
	 */
	public static void setPack(int num) {
		// The record registry is emptied because loadPack registers the records again; each loaded
		// slot is marked unloaded first, so it is read again even for the same difficulty.
		difficulty = (byte)num;
		packCount = 0;
		for(int i = 0; i < 85; i++) packIds[i] = -1;
		for(int i = 0; i < 7; i++) {
			if(packStatus[i] != -1) { packStatus[i] = -1; loadPack(i); } 
		}
		// Wrapped tables and expanded records both derive from the old texts, so they are dropped
		// as well.
		for(int i = 0; i < 5; i++) {
			levelBuffers[i] = null;
		}
		clearCaches();
	}

	/**
	 * Return true when the pack exists, otherwise false.
	 */
	private static boolean packExists(int num) {
		boolean ret = false;
		try {
			DataInputStream in;
			// A pack counts as existing when openResource returns a stream; any exception counts
			// as missing.
			if((in = openResource(("PACK" + num))) != null) {
				ret = true;
				in.close();
			}
		} catch(Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Load the lines of a pack slot for the current difficulty.
	 *
	 * @param packNum pack slot to load.
	 */
	public static void loadPack(int packNum) {
		// Returns early when this slot already holds the current difficulty.
		if(packStatus[packNum] == difficulty) return;
		try {
			DataInputStream in = openResource(("PACK" + difficulty));
			// The resource starts with a table of unsigned shorts, one per slot. After skipping to
			// this slot's entry, its value is read and skipped forward from there.
			in.skip(2 * packNum);
			in.skip(in.readUnsignedShort());
			short lineTexts_offset = 0;
			short lineTexts_size = 0;
			try {
				// The first line number and the line count; both stay 0 when they cannot be read,
				// and then no lines are loaded.
				lineTexts_offset = in.readShort();
				lineTexts_size = in.readShort();
			}catch(Exception e){}
			packStatus[packNum + 7] = lineTexts_offset;
			packStatus[packNum + 14] = lineTexts_size;
			for(int i = 0; i < lineTexts_size; i++) {
				int num = lineTexts_offset + i;
				packLines[num] = readShortArray(in);
				boolean pageFlag = false;
				// A 0xffff marker anywhere in the line makes it a record that references other
				// texts.
				for(int j = 0; j < packLines[num].length; j++) {
					if((packLines[num][j] & 0xffff) == 0xffff) {
						pageFlag = true; 
						break;
					}
				}
				if(pageFlag) {
					int index = -1;
					// Reuses the registry slot when this line number is already registered, so
					// reloading does not add duplicates.
					for(int j = 0; j < packCount; j++) {
						if(packIds[j] == num) index = j;
					}
					if(index == -1) {
						frameTable[packCount] = packLines[num]; 
						packIds[packCount++] = (short)num;
					} else {
						frameTable[index] = packLines[num]; 
						packIds[index] = (short)num;
					}
					// Clearing packLines sends getLines down the record path to pageCache.
					packLines[num] = null;
				}
			}
			in.close();
			System.gc();
			// Marked as loaded only after every line is read, so a failed load is retried on the
			// next call.
			packStatus[packNum] = (short)difficulty;
			if(!busy) busy = true;
		} catch(Exception e) {
		}
	}

	/**
	 * Draw the encoded string in one line.
	 */
	public static void drawText(Graphics g, short[] lm, int x, int y, int flags) {
		// For empty text, end is -1 and nothing is measured or drawn.
		drawAligned(g, lm, 0, lm.length - 1, x, y, flags);
	}

	/** Draw the text of a line id in one line. */
	public static void drawTextById(Graphics g, int id, int x, int y, int flags) {
		short[] lm = getLines(id);
		drawAligned(g, lm, 0, lm.length - 1, x, y, flags);
	}

	/**
	 * Draws lm[start..end], resolving the HCENTER and RIGHT anchors.
	 */
	private static void drawAligned(Graphics g, short[] lm, int start, int end, int x, int y, int flags) {
		int _x = x;
		int _flags = flags;
		// The anchor is applied here and removed from the flags because drawGlyphRun gets the
		// already adjusted x. Example: width 40 centered at x = 100 starts at 80.
		if((flags & Graphics.HCENTER) != 0) {
			_x -= measureWidth(lm, start, end) >>1;
			_flags = flags & (~Graphics.HCENTER);
		} else if((flags &Graphics.RIGHT) != 0) {
			_x -= measureWidth(lm, start, end);
			_flags = flags & (~Graphics.RIGHT);
		}
		// TOP is always added, so y is the top of the glyph row.
		_flags = _flags | Graphics.TOP;
		drawGlyphRun(g, lm, _x, y, start, end, _flags);
	}
	
	/**
	 * Draw the text of a line id wrapped into a box.
	 *
	 * @param packNum text number to draw.
	 * @param x draw x on screen.
	 * @param y draw y of the box.
	 * @param width width of box.
	 * @param height height of box.
	 * @param offset start row.
	 * @param flags option when drawing box.
	 *
	 * @return If draw end return true;otherwise,false.
	 */
	public static boolean drawPagedText(Graphics g, int packNum, int x, int y, int width, int height, int offset, int flags) {
		return drawPageLines(g, getLines(packNum), getCachedLinesById(packNum, width), x, y, width, height, offset, flags);
	}
	
	/**
	 * Draw encoded text wrapped into a box.
	 *
	 * @param lm text of encode.
	 * @param x x coordinate of the screen to draw.
	 * @param y y coordinate of the box.
	 * @param width width of the box.
	 * @param height Height of the box.
	 * @param offset start line.
	 * @param flags the option when drawing the box.
	 * @return If draw to end return true; otherwise false. 	 
	 */ 	
    public static boolean drawWrappedText(Graphics g, short[] lm, int x, int y, int width, int height, int offset, int flags) {
		// Rewraps the text on every call instead of using the wrap cache.
		return drawPageLines(g, lm, splitLines(lm, width), x, y, width, height, offset, flags);
    }

    /**
     * Draw wrapped lines into a box; returns true when the last line was drawn.
     *
	 * @param lm text of encode.
	 * @param lines wrapped line data.
	 * @param x x coordinate on the screen.
	 * @param y y coordinate of the box.
	 * @param width width of the box.
	 * @param height height of the box.
	 * @param offset start line.
	 * @param flags the drawing options of the box.
	 * @return If draw to end return true; otherwise false. 	 
     */
	private static boolean drawPageLines(Graphics g, short[] lm, short[] lines, int x, int y, int width, int height, int offset, int flags) {
		int _y = y;
		int _x = 0;
		int _offset = 0;
		// The wrap table has four header entries, then a (last index, width) pair per line.
		int max_line = (lines.length - 4) /2;
		// Nothing left to draw from this line on.
		if(offset >= max_line) return true;
		int _x_metor = x;
		// Row height is coins plus lineSpacing.
		int _y_metor = coins+ lineSpacing;
		int start = offset;
		boolean drawCenter = false, drawRight = false;
		// Vertical centering.
		if((flags & Graphics.VCENTER) != 0) {
			// With spare height the block is centered; otherwise it is shifted by half the
			// remainder of height modulo the row height.
			if((_offset = (height - max_line * _y_metor) / 2) > 0){
				_y = y + _offset;
			} else {
				_y = y + (height % _y_metor)/2;
			}
		} 
		// Bottom alignment: shift down, or change the start line when the text does not fit.
		if((flags & Graphics.BOTTOM) != 0) {
			if((_offset = height - max_line * _y_metor) > 0){
				_y += _offset;
			} else {
				start = max_line - (height / _y_metor);
				if(start < 0) start = 0;
			}
		}
		// Horizontal anchor of each line.
		if((flags & Graphics.HCENTER) != 0) {
			_x_metor += width >> 1;
			drawCenter = true;
		} else if((flags & Graphics.RIGHT) != 0) {
			_x_metor+=width;
			drawRight = true;
		}
		// end is the last y at which a full row still fits. Example: y = 0, height 40, row 12
		// gives end = 28. Rows are drawn at 0, 12 and 24; then y reaches 36 > 28, so the call
		// returns false if lines remain.
		int end = height + _y - _y_metor;
		int _start = 0;
		// A line starts one past the previous line's last index.
		if(start != 0) _start = lines[2 * (start - 1) + 4] + 1;
		for(int i = start; i < max_line; i++) {
			// Count up hcenter and right coordinates.
			_x = 0;
			int j = 2 * i + 4;
			if(drawCenter){
				_x = lines[j + 1] / 2;
			}
			if(drawRight){
				_x = lines[j + 1];
			}
			// The range is inclusive of the line's last index, so a trailing break character or
			// newline is passed along too.
			drawGlyphRun(g, lm, _x_metor - _x, _y, _start, lines[j], Graphics.LEFT | Graphics.TOP);
			_y+= _y_metor;
			// Returning false tells the caller more lines remain, to be drawn on a later call with
			// a larger offset.
			if(_y > end && i < max_line - 1) {
				return false;
			} 
			 _start = lines[j] + 1;
		}
		return true;
	}

	/**
	 * Return the encoded text of a line number,
	 * expanding its references when needed.
	 *
	 * @param packNum line number.
	 */
	public static short[] getLines(int packNum) {
		// Plain lines come straight from packLines; records go through pageCache. Precondition:
		// the line is either loaded or registered, because index -1 would fail on pageCache.
		if(packLines[packNum] == null){
			int index = indexOfPack(packNum);
			if(pageCache[index] == null) {
				pageCache[index] = buildPageLines(index);
				// The wrap cache slot tagged with this id was wrapped from the old text, so it is
				// evicted.
				evictCacheSlot(findCacheSlot(packIds[index], false));
			}
			return pageCache[index];
		}
		return packLines[packNum];
	}

	/**
	 * Convert a String to indices into charTable; a newline becomes 0xfffe.
	 *
	 * @return the encoded text, or null if a character is not in charTable.
	 */
	public static short[] encodeText(String str) {
		short[] ret = null;
		int len = str.length();
		char[] strBuf = str.toCharArray();
		ret = new short[len];
		char str_ch = 0; 

		// Each character is looked up by a linear scan of charTable. A newline (0x0a) becomes
		// 0xfffe. Example: "A\nB" becomes {index of A, 0xfffe, index of B}.
		for(int i = 0; i < len; i++) {
			str_ch = strBuf[i];
			if(str_ch != 0x0a) {
				int j = 0;
				for(j = 0; j < charTable.length; j++) {
					if(str_ch == charTable[j]) {
						ret[i] = (short)(j & 0xffff);
						break;
					}
				}
				// One character missing from charTable makes the whole result null.
				if(j == charTable.length) {
					return null;
				}
			} else {
				ret[i] = (short)0xfffe; 
			}
		}
		return ret;
	}

	/**
	 * Convert encoded text back to a String.
	 *
	 * @return The decoded string, or an empty string if arr is null.
	 */
	private static String decodeText(short[] arr) {
		if(arr == null) return "";
		int len = arr.length;
		StringBuffer strBuf = new StringBuffer();
		int dataNum = 0;
		for(int i = 0; i < len; i++){
			// Masking with 0xffff turns the stored shorts back into unsigned indices before the
			// newline check.
			dataNum = arr[i] & 0xffff;
			if(dataNum == 0xfffe) {
				strBuf.append('\n');
				continue;
			}
			strBuf.append(charTable[dataNum]);
		}

		return strBuf.toString();
	}

	public static int countLines(short[] text, int maxWidth) {
		short[] lines = getCachedLines(text, maxWidth);
		// Subtracting the four header entries and halving gives the number of wrapped lines.
		return (lines.length - 4) / 2;
	}

	/** Count wrapped lines for the id text and return the total count. */
	public static int countLinesById(int id, int maxWidth) {
		short[] lines = getCachedLinesById(id, maxWidth);
		return (lines.length - 4) / 2;
	}

	/**
	 * Returns the text of a line number as a String.
	 *
	 * @param packNum line number.
	 */
	public static String getTextById(int packNum) {
		String ret = null;
		ret = decodeText(getLines(packNum));
		return ret;
	}	
	
	/**
	 * Encodes the string and measures it with measureGlyphRun.
	 */
	public static int countEncodedLines(String text) {
		// Returns whatever measureGlyphRun gives for the encoded string.
		return measureGlyphRun(encodeText(text));
	}
	
	/**
	 * Measures the text of a line number with measureGlyphRun.
	 */
	public static int getLineCount(int packNum) {
		return measureGlyphRun(getLines(packNum));
	}
	
	// Opens the save data store or, if it does not exist, creates it.
	private static RecordStore openMainStore() 
	{
		return openStore("cdrms");
	}

	private static RecordStore openStore(String level) 
	{
		// An existing store is opened without creating; otherwise it is created. The create path
		// is tried again if listing failed. When every open fails, ret stays null, the
		// getNextRecordID call throws and is caught, and null is returned.
		RecordStore ret = null;
		String[] name = null;
		try {
			name = RecordStore.listRecordStores();
		} catch(Exception e) {
		}
		if(name != null) {
			try {
				int i = 0;
				for(; i < name.length; i++) {
					if(name[i].compareTo(level) == 0) {
						ret = RecordStore.openRecordStore(level, false);
						break;
					}
				}
				if(i == name.length) {
					ret = RecordStore.openRecordStore(level, true); // Create new one
				}
			} catch(Exception e) {
			} 
		}
		if(ret == null) {
			try {
				ret = RecordStore.openRecordStore(level, true); // Create new one
			} catch(Exception e) {
			} 
		}
		try {
			// A next id of 1 means the store has no records, so it gets its initial records.
			if(ret.getNextRecordID() == 1) initStore(ret);
		} catch(Exception e) {
		}
		return ret;
	}

	private static void updateSaveState() {
		// State 1 moves to 2 within the same call, so the key checks run at once. One key mask
		// calls handleSaveFailure and the other clears the error.
		if(menuMode == 1) menuMode = 2; 
		if(menuMode == 2) {
			if(isKeyHit(8192L, 8192L)) {
				handleSaveFailure();
			} else if(isKeyHit(4096L, 4096L)) {
				menuMode = 0;
			}
		}
	}

	private static void initStore(RecordStore rs) {
		try {
			// Eight empty records mean save indexes 0 to 7 map to ids 1 to 8, which setRecord
			// requires to exist.
			for(int i = 0; i < 8; i++) rs.addRecord(new byte[0], 0, 0);
		} catch(Exception e) {
		}
	}

	private static void openSaveStore() {
		recordStore = openMainStore();
	}

	private static ByteArrayInputStream readRecord(int index) {
		ByteArrayInputStream bais = null;
		index++; // RMS index starts from 1.
		// After any write failure, reads return null without touching the store.
		if(ready) return null;
		RecordStore rs = recordStore;
		try {
			byte[] tmp;
			tmp = rs.getRecord(index);
			if(tmp != null) {
			    bais= new ByteArrayInputStream(tmp);
			}
		} catch(Exception e) {
		}
		return bais;
	}

	private static boolean writeRecord(int index, ByteArrayOutputStream baos) {
		if(ready) return false;
		boolean ret = false;
		index++; // RMS index starts from 1.
		Object bos = null;
		Object dos = null;
		try {
			byte[] tmp = baos.toByteArray();
			RecordStore rs = recordStore;
			rs.setRecord (index, tmp, 0, tmp.length);
			ret = true;
		} catch(Exception e) {
		}
		// A failure sets ready for good, because it is combined with OR, so later reads and writes
		// skip the store. menuMode becomes 1 to report the failure, or 0 on success.
		ready = ready | !ret;
		menuMode = (byte)(ret ? 0 : 1);   
		return ret;
	}

	/** Close the player and reset the music state. */
	private static void resetPlayer() {
		// -1 marks that no track is loaded.
		currentTrack = -1;
		frameCounter = 0;
		closePlayer();
		musicLoaded = false;
	}

	/** Close the player and its stream; with flag bit 2 set, stop and deallocate it first. */
	private static void closePlayer() {
		try {
			if(player == null) return;
			// Without flag bit 2 the player is closed directly. With it, a started player is
			// stopped and then deallocated before closing.
			if((flags & 2) != 2) {
				player.close();
				player = null;
				playerStream.close();
				return;
			}
			if((player.getState()) == Player.STARTED) {
				player.stop();
			}
			player.deallocate();
			player.close();
			player = null;
			playerStream.close();
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Apply the volume level and start the player.
	 */
	private static void startPlayer() {
		try {
			VolumeControl vc = null;
			Controllable control = (Controllable)player;
			// The volume is set only when the player offers a VolumeControl; playback starts
			// either way.
			vc = (VolumeControl)control.getControl("VolumeControl");
			if(vc != null) vc.setLevel(alphaLevel);
			player.start();
		} catch (Throwable e) {
			return;
		}
	}
}

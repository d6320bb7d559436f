/*
 * Reads entries from packed resource archives and draws bitmap-font text on a Canvas; it also
 * holds a large set of static game, input and network state that the static block sets up.
 * setArchive chooses an archive family. seekEntry and readEntry find an entry by its global index
 * through each archive's size header. The read helpers then take bytes from the shared stream, and
 * frameTick follows the stream position. loadCharTable must run before loadFont, which parses
 * metrics into shared static tables and loads the glyph sheet. The drawing methods then render
 * with whatever tables loadFont filled last. All state is static, so only one archive stream and
 * one active font exist at a time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Display extends Canvas implements Callback, Runnable {
   /**
    * Archive bounds in the form setArchive takes: archive i holds global entries offsets[i] up to,
    * but not including, offsets[i+1]. Here one archive holds entries 0 to 4: the character table
    * at 0, then a metrics and sheet pair for each font.
    */
   private static int[] fnOffsets =
         new int[] {
            0, 5
         };

   /**
    * Holds two bounds in the same {start, end} form as fnOffsets, describing a single range of 12
    * entries.
    */
   static final int[] glyphSizeOffsets = new int[] {
         0, 12
   };
   private static int[] hudOffsets =
         new int[] {
            0, 32
         };
   private static int[] defaultWidths =
         new int[] {
            0, 18
         };
   private static int[] mapRows =
         new int[] {
            0, 12
         };
   static final int[] endRows = new int[] {
         0, 66
   };
   private static int[] crLabelRange =
         new int[] {
            0, 2
         };
   private static int[] itemOffsets =
         new int[] {
            0, 2
         };
   private static int[] layoutTable =
         new int[] {
            0, 16
         };
   /**
    * The archive file name is this prefix followed by the archive number. For example, prefix "fn"
    * and archive 0 give "fn0".
    */
   private static String archivePrefix;
   private static String archiveName;
   private static int[] archiveOffsets;
   /**
    * Number of the archive whose header is cached in entryOffsets and columnWidths and whose
    * stream is open; -1 means none, and that forces a reload on the next seek.
    */
   private static int currentArchive;
   private static int currentEntrySize;
   /**
    * Byte position of each entry inside the open archive file. It counts from the file start, so
    * the header size is already included.
    */
   private static int[] entryOffsets;
   /**
    * Byte size of each entry in the open archive, read from its header.
    */
   private static int[] columnWidths;
   private static InputStream archiveStream;
   /**
    * Byte position the shared archiveStream has reached. Every read must advance it, or the next
    * seek will skip the wrong distance.
    */
   private static int frameTick;
   private static boolean hasInfoUrl;
   private static String activeName;
   private static String infoUrl;
   /**
    * Character codes in glyph order. A glyph index is a position in this array, and its length
    * sizes every per-glyph table of a font.
    */
   private static char[] charBuffer;
   private static byte defaultAdvance;
   private static byte ascent;
   public static int fontHeight;
   private static int lastCommand;
   private static int maxGlyphHeight;
   private static int maxGlyphOffsetX;
   private static int maxGlyphOffsetY;
   private static int glyphCount;
   private static int animStep;
   private static int bandHeight;
   private static byte[] advances;
   private static byte[] dataBlockB;
   private static byte[] dataBlockC;
   private static byte[] dataBlockD;
   private static byte[] audioData;
   /**
    * Per glyph: -1 for a plain glyph, otherwise the index of the first of its two parts in
    * codeTable, animBytes and animIndices.
    */
   private static short[] frameOffsets;
   private static short[] codeTable;
   private static byte[] animBytes;
   private static byte[] animIndices;
   private static GameItem activeTileSet;
   private static int baseline;
   private static int cursorY;
   /**
    * Index of the font loadFont filled last; -1 until a font loads.
    */
   private static int activeScreen = -1;
   private static byte[][][] fontBytes;
   private static short[][][] fontLinks;
   private static byte[][][] fontAttrs;
   private static int[][] bankInfo;
   private static short[][] bankShorts;
   private static GameItem[] fonts;
   private static short[][] entryRefs;
   private static short[][] entryCache;
   private static short[] entryIds;
   private static short[][] entryData;
   private static int entryCount = 0;
   private static short[][] cellMaps;
   private static byte currentPack;
   private static short[] packLoaded = new short[21];
   private static short[][] layoutCache = new short[5][];
   private static byte lastMode;
   private static short[][] itemCells;
   private static int[] packIndices;
   private static int[] packIds;
   private static boolean gameActive;
   private static RecordStore recordStore;
   private static boolean soundEnabled = false;
   private static byte pendingInput = 0;
   private static int[] playerLimits;
   private static long lastKeyTime;
   private static boolean musicOn;
   private static boolean vibrationOn;
   private static boolean pauseHandled;
   private static boolean busy;
   private static boolean gameOver;
   private static int currentTrack;
   private static Player bgmPlayer;
   private static boolean inputLocked;
   private static int cursorX;
   private static int cursorY2;
   private static int bestScore;
   private static Sprite currentSprite;
   private static boolean callbackDone;
   private static boolean jumpHeld;
   private static boolean pickupHeld;
   private static int bestTime;
   private static int queuedArg;
   private static int livesLeft;
   private static int comboCounter;
   private static boolean bossActive;
   private static GameTask currentEffect;
   private static long keyPressed;
   private static long frameAccumulator;
   private static long elapsedTime;
   private static int pendingFlags;
   private static long[] keyStamps;
   private static long keyReleased;
   private static long keyHeld;
   private static long cameraTimer;
   private static long keyPending;
   private static long fadeTimer;
   private static int idleTicks;
   private static final int[][] flagTable;
   private static Display instance;
   private static boolean fastFrame;
   private static long frameTime;
   private static long idleTicks2;
   public static int dirtyFlags;
   public static Random random;
   public static int screenWidth;
   public static int screenHeight;
   private static short idleLimit;
   private static final short[] sineTableData;
   private static LeaderboardLoader cacheManager;
   public static long elapsedTicks;
   public static boolean debugMode;
   public static int difficulty;
   private static String playerName2;
   private static String leaderboardCdn;
   public static boolean bestScoreSet;
   public static String playerName;
   public static String inputText;
   public static String creditsText;
   public static String inputLabel;
   public static String accountId;
   public static String accountName;
   private static String accountEmail;
   public static int gameId;
   private static String deviceModel;
   public static boolean canSubmit;
   private static Hashtable cache;
   private static int lastError;
   private static int lineWidth;
   private static int[] allowedValues;
   private static int[][] commandTable;
   private static crystaldef midlet;
   private static int activeSlot;
   public static int bonusCount;
   public static int bonusTimer;
   public static int firstRun;
   public static long bestTime2;
   public static boolean isMenuOpen;
   public static int errorCode;
   public static int currentIndex;
   private static boolean dirty;
   public static boolean hasCheat;
   public static boolean hasCharacter;
   public static boolean extraFlag;
   private static int cursorPos;
   public static boolean downPressed;
   public static String[] leaderboardNames;
   public static int[] charCodes;
   public static int charIndex2;
   public static boolean capsLock;
   public static String currentString;
   public static int entriesPerChunk;
   public static int maxEntries;
   private static boolean recordsLoaded;
   private static long elapsedSeconds;
   private static long lastFrameTime;
   private static long deltaTime;
   public static int[] counters;
   private static int[] backupScores;
   public static Entity[] sprites;
   private static Entity currentMenu;
   private static int enemyCount;
   private static int menuDepth;
   public static long frameCounter;
   private static int comboTimer;
   private static int animFrame;
   private static int animSpeed;
   public static boolean animating2;
   public static Image backgroundImage;
   public static int imageWidth;
   public static int imageHeight;
   public static Graphics screenGraphics;
   private static TowerDefenseScreen currentScreen;
   public static int renderFlags;
   private static int cameraX;
   private static int[] cameraPos;
   private static int cameraY;
   private static boolean menuBusy;
   private static int blink;
   public static boolean inputLocked2;
   private static int colorA;
   private static int colorB;
   private static int colorC;
   private static int colorD;
   private static int animStep2;
   private static int animPhase;
   private static boolean animating;
   static boolean ended;
   public static byte[] rawBytes;
   private static int charIndex;
   public static int glyphWidth;
   private static boolean initialized;
   private static int itemCount;
   private static int scrollPos;
   private static int scrollY;
   private static int loadStep;
   private static int pageIndex;
   public static int[] layoutMetrics;
   static int[] scores;
   private static int[] medals;
   static byte[] achievements;
   static int[] savedInts;
   private static int frameIndex;
   private static byte[] frameBuffer;
   static byte frameIndex2;
   static byte frameCount2;
   static boolean achievementsDirty;
   static int frameCount;
   static int[] frameStarts;
   static int[] flags;
   static int[][] frameTable;
   static byte frameFlags;
   public static int introOffset;
   public static boolean debugMode2;
   static boolean flagO;
   static boolean flagP;
   static boolean exitAfterSave;
   static TextEditor activeForm;
   private static int eventCode;
   public static Vector eventQueue;
   private static String[][] boardRows;
   private static Thread workerThread;
   private static long[] savedLongs;
   static int currentCommand;
   static int networkRetries;
   static boolean networkReady;

   /**
    * Only records the family and marks no archive as current. The stream opens lazily on the first
    * seek or read, and an earlier stream stays open until then.
    */
   static void setArchive(String prefix, int[] offsets) {
      archivePrefix = prefix;
      archiveOffsets = offsets;
      currentArchive = -1;
   }

   /**
    * Drops the cached header and stream so the next access reopens from scratch. Close errors are
    * ignored, and a null stream also ends up in that empty catch.
    */
   static void closeArchive() {
      entryOffsets = null;
      columnWidths = null;
      try {
         archiveStream.close();
      } catch (Exception e) {
      }

      archiveStream = null;
      currentArchive = -1;
   }

   /**
    * Positions archiveStream at the start of the entry with this global index and returns true.
    * Any failure returns false, including an index outside every archive range, which ends in a
    * negative array index. Example: with sizes 10, 20 and 30 in a three-entry archive, the header
    * takes 12 bytes, so the entries start at 12, 22 and 42.
    */
   private static boolean seekEntry(int index) {
      try {
         int archive = -1;
         // Linear search for the archive whose half-open range contains the index; the last bound
         // is exclusive.
         for (int i = 0; i < archiveOffsets.length - 1; i++) {
            if (index >= archiveOffsets[i] && index < archiveOffsets[i + 1]) {
               archive = i;
               break;
            }
         }

         // The header is parsed only when the archive changes. Repeated seeks in one archive reuse
         // the offsets and the open stream.
         if (currentArchive != archive) {
            currentArchive = archive;
            entryOffsets = new int[currentEntrySize = archiveOffsets[archive + 1] - archiveOffsets[archive]];
            columnWidths = new int[currentEntrySize];
            archiveName = new StringBuffer().append(archivePrefix).append(currentArchive).toString();
            if (archiveStream != null) {
               archiveStream.close();
               archiveStream = null;
            }

            archiveStream = openResource(archiveName);
            // The header is one 4-byte size per entry, so after reading it the stream sits at 4 *
            // count, where entry 0 begins.
            frameTick = 4 * currentEntrySize;
            entryOffsets[0] = frameTick;

            int entry;
            for (entry = 0; entry < currentEntrySize; entry++) {
               columnWidths[entry] = readLittleEndianInt(archiveStream);
            }

            // Each entry starts where the previous one ends, so the starts are running sums of the
            // sizes.
            for (entry = 1; entry < currentEntrySize; entry++) {
               entryOffsets[entry] = entryOffsets[entry - 1] + columnWidths[entry - 1];
            }
         }

         int local = index - archiveOffsets[currentArchive];
         // A forward move skips only the gap from the current position. For example, at 22 and
         // seeking 42, it skips 20 bytes.
         if (entryOffsets[local] > frameTick) {
            archiveStream.skip(entryOffsets[local] - frameTick);
         } else if (entryOffsets[local] < frameTick) {
            // the stream cannot go back, so it is reopened and skipped forward
            archiveStream.close();
            archiveStream = openResource(archiveName);
            archiveStream.skip(entryOffsets[local]);
         }

         // Records the new position; the caller reads the entry from here.
         frameTick = entryOffsets[local];
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reads one signed byte at the current position. At end of stream read() gives -1, which comes
    * back as -1. An I/O error returns 0 without advancing frameTick.
    */
   static byte readByte2() {
      try {
         byte value = (byte)archiveStream.read();
         frameTick++;
         return value;
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Reads one byte as 0 to 255. At end of stream the -1 from read() masks to 255.
    */
   static short readUnsignedByte() {
      try {
         short value = (short)(archiveStream.read() & 255);
         frameTick++;
         return value;
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Little-endian: the first byte is the low half. For example, bytes 0x34 then 0x12 give 0x1234.
    * The cast to short makes values of 0x8000 and up negative.
    */
   static short readShort() {
      try {
         short value = (short)((archiveStream.read() & 255) + ((archiveStream.read() & 255) << 8));
         frameTick += 2;
         return value;
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Little-endian 32-bit read, the same byte order as the archive header sizes. For example,
    * bytes 1, 0, 0, 0 give 1.
    */
   static int readInt() {
      try {
         int value = (archiveStream.read() & 255)
               + ((archiveStream.read() & 255) << 8)
               + ((archiveStream.read() & 255) << 16)
               + ((archiveStream.read() & 255) << 24);
         frameTick += 4;
         return value;
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * frameTick advances by the count read() reports, which can be less than length. A new array of
    * the given size is allocated on every call.
    */
   static byte[] readBytes(int length) {
      try {
         byte[] data = new byte[length];
         frameTick += archiveStream.read(data);
         return data;
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Same lookup and positioning as seekEntry, but it then reads the whole entry and leaves
    * frameTick at its end, so reading the next entry needs no skip. Returns null on any failure,
    * including an index outside every archive.
    */
   static byte[] readEntry(int index) {
      try {
         int archive = -1;
         for (int i = 0; i < archiveOffsets.length - 1; i++) {
            if (index >= archiveOffsets[i] && index < archiveOffsets[i + 1]) {
               archive = i;
               break;
            }
         }

         if (currentArchive != archive) {
            currentArchive = archive;
            entryOffsets = new int[currentEntrySize = archiveOffsets[archive + 1] - archiveOffsets[archive]];
            columnWidths = new int[currentEntrySize];
            archiveName = new StringBuffer().append(archivePrefix).append(currentArchive).toString();
            if (archiveStream != null) {
               archiveStream.close();
               archiveStream = null;
            }

            archiveStream = openResource(archiveName);
            frameTick = 4 * currentEntrySize;
            entryOffsets[0] = frameTick;

            int entry;
            for (entry = 0; entry < currentEntrySize; entry++) {
               columnWidths[entry] = readLittleEndianInt(archiveStream);
            }

            for (entry = 1; entry < currentEntrySize; entry++) {
               entryOffsets[entry] = entryOffsets[entry - 1] + columnWidths[entry - 1];
            }
         }

         int local = index - archiveOffsets[currentArchive];
         if (entryOffsets[local] > frameTick) {
            archiveStream.skip(entryOffsets[local] - frameTick);
         } else if (entryOffsets[local] < frameTick) {
            archiveStream.close();
            archiveStream = openResource(archiveName);
            archiveStream.skip(entryOffsets[local]);
         }

         // The entry size comes from the header, so the returned array is exactly one entry long.
         int size = columnWidths[local];
         byte[] data = new byte[size];
         int done = 0;
         while (done < size) {
            int count = archiveStream.read(data, done, size - done);
            if (count < 0) {
               break;
            }
            done += count;
         }
         frameTick = entryOffsets[local] + size;
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Big-endian 16-bit read from a byte array, unlike the little-endian stream reads: bytes 0x01,
    * 0x02 give 258. Because + binds tighter than &, the mask covers the whole sum, so the result
    * is always 0 to 65535.
    */
   private static int readUnsignedShortAt(byte[] data, int offset) {
      return (data[offset + 1] & 0xFF) + ((data[offset] & 0xFF) << 8) & 0xFFFF;
   }

   /**
    * Reads a little-endian int from the given stream without touching frameTick. The caller
    * accounts for those bytes itself, as seekEntry does when it sets frameTick to the header size.
    */
   private static int readLittleEndianInt(InputStream stream) {
      try {
         return (stream.read() & 0xFF)
            + ((stream.read() & 0xFF) << 8)
            + ((stream.read() & 0xFF) << 16)
            + ((stream.read() & 0xFF) << 24);
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Returns hasInfoUrl, the same flag that gates commitPendingName.
    */
   public static boolean isReady() {
      return hasInfoUrl;
   }

   /**
    * Copies infoUrl into activeName only while hasInfoUrl is set; otherwise activeName keeps its
    * value.
    */
   public static void commitPendingName() {
      if (hasInfoUrl) {
         activeName = infoUrl;
      }
   }

   /**
    * Loads font fontIndex once and caches it. Later calls with the same index do nothing, and they
    * do not reactivate its tables for drawing. Needs charBuffer from loadCharTable and the fonts
    * and bank arrays already allocated. Metrics come from entry 1 + 2 * fontIndex and the glyph
    * sheet from the next entry: font 0 uses entries 1 and 2, font 1 uses 3 and 4.
    */
   private static void loadFont(int fontIndex) {
      if (fonts[fontIndex] == null) {
         setArchive("fn", fnOffsets);
         int entry = 1 + (fontIndex << 1);
         byte[] data = readEntry(entry);
         // A plain header is height, baseline and default advance (3 bytes); an extended one has 3
         // marker bytes before those three.
         int pos = 3;
         byte height = data[0];
         byte base = data[1];
         defaultAdvance = data[2];
         boolean extended = false;
         animStep = 0;
         // an extended header starts with "FAC" and carries a composite glyph count
         if (height == 70 && base == 65 && defaultAdvance == 67) {
            extended = true;
            height = data[3];
            base = data[4];
            defaultAdvance = data[5];
            pos = 6;
         }

         // The ascent byte also becomes the extra spacing added after every glyph, through cursorY
         // below.
         ascent = data[pos++];
         baseline = base;
         fontHeight = height;
         glyphCount = readUnsignedShortAt(data, pos);
         pos += 2;
         if (extended) {
            // This reads offset 9 directly, which equals pos at this point: 6 header bytes, 1
            // ascent byte and 2 count bytes.
            animStep = readUnsignedShortAt(data, 9);
            pos += 2;
         }

         bandHeight = readUnsignedShortAt(data, pos);
         pos += 2;
         // Every per-glyph table is indexed by glyph index, not by character value, so each stored
         // glyph code must be below charBuffer.length.
         int size = charBuffer.length;
         advances = new byte[size];
         dataBlockB = new byte[size];
         dataBlockD = new byte[size];
         audioData = new byte[size];
         dataBlockC = new byte[size];
         frameOffsets = new short[size];
         cursorY = ascent;
         // Each composite glyph has two parts, so the part tables hold twice the composite count.
         if (animStep > 0) {
            codeTable = new short[animStep << 1];
            animBytes = new byte[animStep << 1];
            animIndices = new byte[animStep << 1];
         }

         fontBytes[fontIndex] = new byte[5][];
         fontLinks[fontIndex] = new short[1][];
         bankInfo[fontIndex] = new int[6];
         fontAttrs[fontIndex] = new byte[2][];
         short partIndex = 0;

         int i;
         // Each plain glyph record is 7 bytes: a 2-byte glyph index, then width, height, sheet x,
         // sheet y and top offset.
         for (i = 0; i < glyphCount; i++) {
            int code = readUnsignedShortAt(data, pos);
            pos += 2;
            advances[code] = data[pos++];
            dataBlockB[code] = data[pos++];
            dataBlockD[code] = data[pos++];
            audioData[code] = data[pos++];
            dataBlockC[code] = data[pos++];
            frameOffsets[code] = -1;
         }

         // The sentinel slot that loadCharTable appends is always treated as a plain glyph.
         frameOffsets[charBuffer.length - 1] = -1;

         // composite glyphs are built from two parts each
         for (i = 0; i < animStep; i++) {
            // Each composite record is 13 bytes: a 2-byte index, 3 metric bytes, and two 4-byte
            // parts (part glyph, x byte, advance byte, y offset).
            int code = readUnsignedShortAt(data, pos);
            pos += 2;
            advances[code] = data[pos++];
            dataBlockB[code] = data[pos++];
            dataBlockC[code] = data[pos++];
            frameOffsets[code] = partIndex;

            for (int part = 0; part < 2; part++) {
               int partCode = readUnsignedShortAt(data, pos);
               pos += 2;
               codeTable[partIndex] = (short)partCode;
               animBytes[partIndex] = data[pos++];
               animIndices[partIndex] = data[pos++];
               partIndex++;
            }
         }

         // Glyphs 0 and 1 are always plain and use the default advance, whatever the file says.
         advances[0] = defaultAdvance;
         frameOffsets[0] = -1;
         advances[1] = defaultAdvance;
         frameOffsets[1] = -1;
         activeTileSet = new GameItem();
         // The stream must sit at the sheet entry before load() runs on the shared stream.
         // closeArchive must come only after createImage, at the end.
         seekEntry(entry + 1);
         activeTileSet.load();
         activeTileSet.createImage(0);
         // Stores references to the current tables in the per-font banks. The statics are
         // reallocated on the next load, so each bank keeps its own arrays.
         fontBytes[fontIndex][0] = dataBlockB;
         fontBytes[fontIndex][1] = advances;
         fontBytes[fontIndex][2] = dataBlockC;
         fontBytes[fontIndex][3] = animBytes;
         fontBytes[fontIndex][4] = animIndices;
         fontLinks[fontIndex][0] = codeTable;
         fontAttrs[fontIndex][0] = dataBlockD;
         fontAttrs[fontIndex][1] = audioData;
         bankShorts[fontIndex] = frameOffsets;
         bankInfo[fontIndex][0] = defaultAdvance;
         bankInfo[fontIndex][1] = ascent;
         bankInfo[fontIndex][2] = fontHeight;
         bankInfo[fontIndex][3] = baseline;
         bankInfo[fontIndex][4] = animStep;
         bankInfo[fontIndex][5] = bandHeight;
         fonts[fontIndex] = activeTileSet;
         activeScreen = fontIndex;
         int length = charBuffer.length;
         lastCommand = 0;
         maxGlyphHeight = 0;
         maxGlyphOffsetX = 0;
         maxGlyphOffsetY = 0;

         // Scans letters only. The uppercase maxima go to lastCommand and maxGlyphHeight, the
         // maxima over all letters to maxGlyphOffsetX and maxGlyphOffsetY. All start at 0, so
         // negative metrics never lower them.
         for (int index = 0; index < length; index++) {
            char ch = charBuffer[index];
            boolean isLetter = ch >= 'a' && ch <= 'z' || isUpperCase(ch);
            if (isLetter) {
               if (dataBlockB[index] > maxGlyphOffsetX) {
                  maxGlyphOffsetX = dataBlockB[index];
               }

               if (dataBlockC[index] > maxGlyphOffsetY) {
                  maxGlyphOffsetY = dataBlockC[index];
               }

               if (isUpperCase(charBuffer[index])) {
                  if (dataBlockB[index] > lastCommand) {
                     lastCommand = dataBlockB[index];
                  }

                  if (dataBlockC[index] > maxGlyphHeight) {
                     maxGlyphHeight = dataBlockC[index];
                  }
               }
            }
         }

         closeArchive();
      }
   }

   /**
    * Builds charBuffer once from archive entry 0: a big-endian count, then that many 2-byte codes.
    * Later calls return at once while charBuffer is set.
    */
   private static void loadCharTable() {
      if (charBuffer == null) {
         setArchive("fn", fnOffsets);
         byte[] data = readEntry(0);
         int pos = 0;
         int count = readUnsignedShortAt(data, 0);
         pos += 2;
         // One extra slot holds a fixed sentinel character after the loaded codes, so a font's
         // tables are always one longer than the count.
         charBuffer = new char[count + 1];
         charBuffer[count] = 182;

         for (int i = 0; i < count; i++) {
            charBuffer[i] = (char)readUnsignedShortAt(data, pos);
            pos += 2;
         }

         closeArchive();
      }
   }

   /**
    * Converts the text with encodeString and draws all of it as one run, from index 0 to the last
    * index inclusive.
    */
   private static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      short[] glyphs = encodeString(text);
      drawGlyphRun(graphics, glyphs, x, y, 0, glyphs.length - 1, anchor);
   }

   /**
    * Draws glyphs start through end inclusive at a point set by anchor, using the tables of the
    * font loaded last. An out-of-range start or end draws nothing. The clip is saved and restored
    * because drawGlyph narrows it for each glyph.
    */
   private static void drawGlyphRun(Graphics graphics, short[] glyphs, int x, int y, int start, int end, int anchor) {
      if (start >= glyphs.length) {
         return;
      }

      if (end >= glyphs.length) {
         return;
      }

      // Vertical anchor: bit 64 takes y as the baseline, 32 as the bottom and 2 as the middle;
      // otherwise y is the top. Example: bit 32, y = 100, fontHeight 12, baseline 9 gives a
      // baseline at 100 - 12 + 9 = 97.
      if ((anchor & 64) != 0) {
         y -= baseline;
      } else if ((anchor & 32) != 0) {
         y -= fontHeight;
      } else if ((anchor & 2) != 0) {
         y -= fontHeight >> 1;
      }

      // Horizontal anchor: bit 1 centres on x, bit 8 right-aligns on x, using the width
      // measureMaxLine reports for the run; otherwise x is the left edge.
      if ((anchor & 1) != 0) {
         x -= measureMaxLine(glyphs, start, end) >> 1;
      } else if ((anchor & 8) != 0) {
         x -= measureMaxLine(glyphs, start, end);
      }

      y += baseline;
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();

      for (; start <= end; start++) {
         int glyph;
         // 0xffff entries are skipped outright and add no advance.
         if ((glyph = glyphs[start] & '\uffff') == '\uffff') {
            continue;
         }

         // 0xfffe marks a space
         if (glyph == '\ufffe') {
            x += defaultAdvance;
         } else {
            // After a glyph, x moves by its width plus cursorY, the per-font spacing loadFont set
            // from the ascent. For example, width 6 and spacing 1 move x by 7.
            drawGlyph(graphics, glyph, x, y);
            x += (glyph & '\uffff') == '\ufffe' ? defaultAdvance : advances[glyph & '\uffff'] + cursorY;
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Draws one glyph with its baseline at y. Composite glyphs are handled recursively before the
    * plain case.
    */
   private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
      // composite glyphs draw their first part and continue with the second
      short next;
      // A composite part with a negative advance byte is placed that far to the right and does not
      // move the pen. Otherwise the x byte offsets it and the advance byte moves the pen for the
      // second part. Example: x = 10, y = 50, bytes 2 and 5, y offsets -3 and 1: the first part
      // goes at (12, 47), and the second continues at (15, 51).
      for (; frameOffsets[glyph] != -1; glyph = next) {
         int part = frameOffsets[glyph];
         int offsetX;
         byte advance;
         if (animBytes[part + 1] < 0) {
            offsetX = -animBytes[part + 1];
            advance = 0;
         } else {
            offsetX = animBytes[part];
            advance = animBytes[part + 1];
         }

         drawGlyph(graphics, codeTable[part], x + offsetX, y + animIndices[part]);
         part++;
         // The second part becomes the glyph for the next pass, so it may itself be composite.
         next = codeTable[part];
         y += animIndices[part];
         x += advance;
      }

      // Turns the baseline y into the glyph's top edge, using its top offset.
      y -= dataBlockC[glyph];
      byte width = advances[glyph];
      byte height = dataBlockB[glyph];
      // Sheet coordinates are stored as bytes and masked, so they range from 0 to 255.
      int sourceX = dataBlockD[glyph] & 255;
      int sourceY = audioData[glyph] & 255;
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int drawX = x;
      int drawY = y;
      boolean outside = false;
      // Works out the part of the glyph cell inside the current clip. outside is set when the cell
      // lies wholly past the clip on any side, and then nothing is drawn.
      if (x <= clipX && clipX < x + width) {
         drawX = clipX;
      } else if (clipX >= x + width) {
         outside = true;
      }

      if (y <= clipY && clipY < y + height) {
         drawY = clipY;
      } else if (clipY >= y + height) {
         outside = true;
      }

      if (clipX + clipWidth < x || clipY + clipHeight < y) {
         outside = true;
      }

      int drawWidth;
      if (x + width <= clipWidth + clipX) {
         drawWidth = x + width - drawX;
      } else {
         drawWidth = clipX + clipWidth - drawX;
      }

      int drawHeight;
      if (y + height <= clipHeight + clipY) {
         drawHeight = y + height - drawY;
      } else {
         drawHeight = clipY + clipHeight - drawY;
      }

      if (outside) {
         return;
      }

      // Clips to the glyph cell, then draws the whole sheet shifted so the source cell falls at
      // (x, y). Anchor 20 is TOP | LEFT. Example: cell at (30, 40) with source (64, 16) draws the
      // sheet at (-34, 24).
      graphics.setClip(drawX, drawY, drawWidth, drawHeight);
      GameItem sheet = activeTileSet;
      int imageY = y - sourceY;
      int imageX = x - sourceX;
      Graphics target = graphics;
      GameItem source = sheet;
      target.drawImage(source.images[source.currentImage], imageX, imageY, 20);
      // Restores the caller's clip so the next glyph starts from the full area.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Width of the whole array as measureMaxLine reports it, for indices 0 to length - 1; a null
    * array (a char missing from the font) measures empty.
    */
   public static int measureGlyphRun(short[] glyphs) {
      return measureMaxLine(glyphs, 0, glyphs == null ? -1 : glyphs.length - 1);
   }

   static {
      int[] keyCodes = new int[] {
            32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775
         };
   // Eight entries, each starting at 10.
   playerLimits = new int[] {
         10, 10, 10, 10, 10, 10, 10, 10
   };
   // Set when the class loads, so the first key-timing check compares against load time rather
   // than zero.
   lastKeyTime = System.currentTimeMillis();
   musicOn = true;
   vibrationOn = true;
   pauseHandled = false;
   busy = false;
   gameOver = false;
   currentTrack = -1;
   inputLocked = false;
   cursorY2 = -1;
   callbackDone = false;
   jumpHeld = false;
   bestTime = -1;
   queuedArg = 0;
   livesLeft = -1;
   comboCounter = -1;
   bossActive = false;
   keyPressed = 0L;
   frameAccumulator = 0L;
   elapsedTime = 0L;
   keyReleased = 0L;
   keyHeld = 0L;
   cameraTimer = 0L;
   keyPending = 0L;
   fadeTimer = 0L;
   idleTicks = 0;
   // Each row lists one or more key codes. Rows after the empty row hold only 0.
   flagTable = new int[][] {
         {
            48
         },
         {
            49, 101, 69
         },
         {
            50, 114, 82
         },
         {
            51, 116, 84
         },
         {
            52, 100, 68
         },
         {
            53, 102, 70
         },
         {
            54, 103, 71
         },
         {
            55, 120, 88
         },
         {
            56, 99, 67
         },
         {
            57, 118, 86
         },
         {
            35, 98, 66
         },
         {
            42, 122, 90
         },
         {
            -21
         },
         {
            -22
         },
         {
            -5
         },
         {
            -3
         },
         {
            -4
         },
         {
            -1
         },
         {
            -2
         },
         new int[0],
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         },
         {
            0
         }
   };
   fastFrame = true;
   idleTicks2 = 0L;
   dirtyFlags = 1;
   // Default screen size until other code changes it.
   screenWidth = 320;
   screenHeight = 240;
   // 46 values scaled by 1000, falling from 1000 at index 0 through 500 at index 30 to 0 at index
   // 45.
   sineTableData = new short[] {
         1000, 999, 997, 994, 990, 984, 978, 970, 961, 951,
         939, 927, 913, 898, 882, 866, 848, 829, 809, 788,
         766, 743, 719, 694, 669, 642, 615, 587, 559, 529,
         500, 469, 438, 406, 374, 342, 309, 275, 241, 207,
         173, 139, 104, 69, 34, 0
   };
   cacheManager = new LeaderboardLoader();
   playerName2 = null;
   leaderboardCdn = null;
   bestScoreSet = false;
   playerName = null;
   inputText = null;
   creditsText = null;
   inputLabel = null;
   accountId = null;
   accountName = null;
   accountEmail = null;
   gameId = 33;
   deviceModel = "08";
   canSubmit = false;
   cache = null;
   lastError = 0;
   lineWidth = 0;
   allowedValues = null;
   // Each row pairs a code with a second number. The second column runs upward from 456 to 518 in
   // row order, except the first row, which has 519.
   commandTable = new int[][] {
         new int[] {
            2000, 519
         },
         new int[] {
            2001, 456
         },
         new int[] {
            2002, 457
         },
         new int[] {
            2003, 458
         },
         new int[] {
            2004, 459
         },
         new int[] {
            3000, 460
         },
         new int[] {
            3001, 461
         },
         new int[] {
            3002, 462
         },
         new int[] {
            3003, 463
         },
         new int[] {
            3004, 464
         },
         new int[] {
            3005, 465
         },
         new int[] {
            3006, 466
         },
         new int[] {
            3007, 467
         },
         new int[] {
            3008, 468
         },
         new int[] {
            3009, 469
         },
         new int[] {
            3010, 470
         },
         new int[] {
            3100, 471
         },
         new int[] {
            3102, 472
         },
         new int[] {
            3200, 473
         },
         new int[] {
            3202, 474
         },
         new int[] {
            3203, 475
         },
         new int[] {
            3204, 476
         },
         new int[] {
            3205, 477
         },
         new int[] {
            3300, 478
         },
         new int[] {
            3302, 479
         },
         new int[] {
            3400, 480
         },
         new int[] {
            3402, 481
         },
         new int[] {
            3403, 482
         },
         new int[] {
            3500, 483
         },
         new int[] {
            3502, 484
         },
         new int[] {
            3503, 485
         },
         new int[] {
            3504, 486
         },
         new int[] {
            3505, 487
         },
         new int[] {
            3506, 488
         },
         new int[] {
            3507, 489
         },
         new int[] {
            3508, 490
         },
         new int[] {
            3509, 491
         },
         new int[] {
            3600, 492
         },
         new int[] {
            3602, 493
         },
         new int[] {
            3603, 494
         },
         new int[] {
            3604, 495
         },
         new int[] {
            3605, 496
         },
         new int[] {
            3606, 497
         },
         new int[] {
            3607, 498
         },
         new int[] {
            3608, 499
         },
         new int[] {
            3609, 500
         },
         new int[] {
            3610, 501
         },
         new int[] {
            4000, 502
         },
         new int[] {
            4001, 503
         },
         new int[] {
            4002, 504
         },
         new int[] {
            4003, 505
         },
         new int[] {
            4004, 506
         },
         new int[] {
            4005, 507
         },
         new int[] {
            6000, 508
         },
         new int[] {
            6001, 509
         },
         new int[] {
            6002, 510
         },
         new int[] {
            6003, 511
         },
         new int[] {
            6004, 512
         },
         new int[] {
            6005, 513
         },
         new int[] {
            6006, 514
         },
         new int[] {
            6007, 515
         },
         new int[] {
            6008, 516
         },
         new int[] {
            6009, 517
         },
         new int[] {
            6010, 518
         }
   };
   String[] statusTexts = new String[] {
         "Idle", "Resolving DNS...", "Connecting...", "Sending data...", "Recieving data...", "Connection error.", "Done."
   };
   activeForm = null;
   eventCode = -1;
   eventQueue = null;
   boardRows = (String[][])null;
   workerThread = null;
   // Seventeen long slots, all zero at start.
   savedLongs = new long[17];
   }
}

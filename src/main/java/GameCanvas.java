/*
 * Reads packed resource entries and draws bitmap-font text built from them. The resource reader
 * maps a global entry index to a numbered file through a table of start indices. It reads that
 * file's header of little-endian entry lengths, then skips forward or reopens the file to reach an
 * entry, tracking the stream position in lastResult. Callers set the table with setResourceTable
 * before reading and release the file with closeResource. The font code uses this reader:
 * loadCharTable builds the character list once, loadScene parses glyph metrics and a sprite sheet
 * for a slot, and drawGlyphRun and drawGlyph place each glyph by clipping the sprite to the
 * glyph's box. All of this works through shared static fields, so the glyph arrays always describe
 * the scene that was loaded or switched to last.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Each array is a start-index table for setResourceTable. With only two values, every index
     * from 0 up to the second value minus one falls in file 0; for example, {0, 5} puts entries 0
     * to 4 in a single file.
     */
    static final int[] pageBoundsA = {0, 5};
    static final int[] pageBoundsB = {0, 12};
    static final int[] pageBoundsC = {0, 32};
    static final int[] pageBoundsD = {0, 18};
    static final int[] pageBoundsE = {0, 12};
    static final int[] pageBoundsF = {0, 66};
    static final int[] pageBoundsG = {0, 2};
    static final int[] pageBoundsH = {0, 2};
    static final int[] pageBoundsI = {0, 16};
    static String  resourcePrefix;
    static String  currentLevelLabel;
    /**
     * Ascending start indices: file j holds the entries from resourceOffsets[j] up to, but not
     * including, resourceOffsets[j + 1].
     */
    static int[]   resourceOffsets;
    /**
     * Number of the file whose header is loaded, or -1 when none is. seekChunk and readChunk
     * compare against it to decide whether the file must be reopened.
     */
    static int     counter2;
    static int     chunkCount;
    /**
     * Byte offset of each entry inside the open file, counted from the file's start, header
     * included.
     */
    static int[]   rowOffsets2;
    static int[]   rowLengths2;
    static InputStream resourceStream;
    /**
     * Current byte position in resourceStream. Every read helper advances it, and the seek code
     * compares a target offset against it to choose between skipping forward and reopening.
     */
    static int     lastResult;
    private static boolean   hasPlatformUrl;
    private static boolean   infoUrlAvailable;
    static String  labelText;
    static String  infoUrl;
    /**
     * Characters in font order. A glyph code is an index into this array, and the extra last slot
     * is filled in by loadCharTable.
     */
    private static char[]    charTable;
    public  static byte      spaceWidth;
    public  static byte      keyHigh;
    public  static int       coins;
    public  static int       textX;
    public  static int       textY;
    public  static int       textWidth;
    public  static int       textHeight;
    private static int       glyphCount;
    private static int       pairCount;
    private static int       kerningCount;
    private static byte[]    advanceWidths;
    private static byte[]    glyphTop;
    private static byte[]    glyphBearing;
    private static byte[]    glyphOffsetsX;
    private static byte[]    glyphHeightData;
    /**
     * Per glyph code: -1 for a glyph drawn straight from the sprite; otherwise the index of the
     * first of its two part entries in glyphBoxes, extraA and extraB.
     */
    private static short[]   glyphMap;
    private static short[]   glyphBoxes;
    private static byte[]    extraA;
    private static byte[]    extraB;
    private static SpriteSheet currentSprite;
    private static int       cursorPos;
    private static int       letterSpacing;
    /**
     * Slot whose metrics currently fill the working glyph arrays, or -1. setScene restores saved
     * state only when this differs.
     */
    private static int       cachedKey = -1;
    private static byte[][][]  savedGlyphStates;
    private static short[][][] savedBoxes;
    private static byte[][][]  savedOffsets;
    private static int[][]   savedValues;
    private static short[][] savedMaps;
    private static SpriteSheet[] savedStages;
    static  short[][] frameTable;
    static  short[][] pageCache;
    private static short[]   packIds;
    private static short[][] lineTexts;
    private static int       cacheCursor = 0;
    private static short[][] packLines;
    public  static byte      gameMode;
    private static short[]   glyphBuffer = new short[21];
    private static short[][] glyphLines = new short[5][];
    private static byte      lineCount;
    private static int       lineIndex;
    public  static short[][] dispatchKey;
    public  static int[]     layoutValues;
    public  static int       layoutCount;
    public  static int[]     layoutOffsets;
    public  static boolean   ready;
    private static RecordStore recordStore;
    public  static boolean   soundEnabled = false;
    public  static byte      volumeLevel = 0;
    private static int[]     trackDurations;
    private static byte      alphaLevel;
    private static boolean   musicEnabled;
    private static boolean   effectsEnabled;
    private static boolean   musicPlaying;
    private static boolean   musicPaused;
    private static boolean   musicLooping;
    private static int       currentTrack;
    private static Player    player;
    private static InputStream musicStream;
    private static boolean   playerRealized;
    static  int              frameCounter;
    private static long      lastSoundTime;
    private static int       pendingTrack;
    private static int       trackRepeat;
    public  static boolean   interrupted;
    private static Task      task;
    public  static int       gameState;
    public  static long      startTime;
    public  static long      pauseTime;
    public  static long      resumeTime;
    public  static int       timerCount;
    public  static long[]    timers;
    public  static long      tickTime;
    public  static long      lastTick;
    public  static long      idleTime;
    public  static long      lastInputTime;
    private static long      lastKeyTime;
    private static int       keyRepeatCount;
    private static long      keyPressTime;
    // key codes bound to each game key
    private static final int[][] keyCodes;
    public  static GameCanvas instance;
    public  static boolean   firstFrame;
    private static long      frameStart;
    private static long      frameEnd;
    public  static int       frameSkip;
    private static Image     offscreen;
    private static Graphics  offscreenGraphics;
    public  static Random    random;
    public  static short     launchCount;
    private static byte      fadeStep;
    // cos(2 degrees * index), scaled by 1000
    private static final short[] cosineTable;
    private static ControlFlags controlFlags;
    public  static long      lastUpdateTime;
    public  static boolean   needsRepaint;
    public  static int       menuSelection;
    private static String    savedName;
    private static String    savedCode;
    public  static boolean   onlineEnabled;
    public  static String    requestUrl;
    public  static String    responseText;
    public  static String    playerName;
    public  static String    playerCode;
    public  static String    scoreText;
    public  static String    rankText;
    public  static String    statusText;
    public  static String    errorText;
    public  static int       gameId;
    public  static String    gameVersion;
    public  static boolean   requestPending;
    public  static Hashtable requestParams;
    public  static int       connectionState;
    private static int       bytesReceived;
    private static int[]     responseData;
    public  static int[][]   achievementTextIds;
    public  static crystaldef midlet;
    private static int       achievementIndex;
    public  static int       screenWidth;
    public  static int       screenHeight;
    public  static int       screenCenterX;
    public  static long      menuTimer;
    public  static boolean   menuVisible;
    public  static int       menuIndex;
    public  static int       menuScroll;
    public  static boolean   showHelp;
    public  static boolean   showCredits;
    public  static boolean   showOptions;
    public  static boolean   confirmExit;
    public  static int       dialogType;
    public  static boolean   dialogOpen;
    public  static String[]  dialogLines;
    public  static int[]     dialogLineWidths;
    public  static int       dialogLineCount;
    public  static boolean   messageVisible;
    public  static String    messageText;
    public  static int       messageX;
    public  static int       messageY;
    public  static boolean   timerRunning;
    public  static long      levelStartTime;
    public  static long      levelTime;
    public  static long      bestTime;
    public  static int[]     scores;
    public  static int[]     levelScores;
    public  static Item[]    items;
    public  static Item      selectedItem;
    public  static int       selectedItemIndex;
    public  static int       hoverItemIndex;
    public  static long      animationTime;
    private static int       animationFrame;
    public  static int       stageIndex;
    private static int       pendingStage;
    public  static boolean   stageLoaded;
    public  static Image     backBuffer;
    public  static int       backBufferWidth;
    public  static int       backBufferHeight;
    public  static Graphics  backGraphics;
    public  static Board     board;
    public  static int       boardX;
    public  static int       boardY;
    static  boolean          boardDirty;
    static  int              boardState;
    public  static boolean   cursorVisible;
    public  static int       cursorX;
    public  static int       cursorY;
    public  static int       targetX;
    public  static int       targetY;
    public  static boolean   dragging;
    public  static int       dragStartX;
    public  static int       dragStartY;
    public  static int       dragDistance;
    public  static boolean   pointerPressed;
    static  int              pointerX;
    static  int              pointerY;
    static  int              pointerHoldTicks;
    static  boolean          pointerDragged;
    static  boolean          pointerReleased;
    public  static byte[]    saveData;
    public  static int       saveVersion;
    public  static boolean   saveLoaded;
    public  static int       unlockedLevels;
    public  static int       currentLevel;
    public  static boolean   levelCompleted;
    static  int              movesMade;
    static  int              movesLeft;
    static  int              comboCount;
    static  int              bonusPoints;
    static  int              totalScore;
    public  static int[]     levelStars;
    static  int[]            queueX;
    static  int[]            queueY;
    static  byte[]           cellTypes;
    static  int[]            cellStates;
    static  int              cellCount;
    static  byte[]           matchFlags;
    static  byte             gridWidth;
    static  byte             gridHeight;
    static  boolean          gridChanged;
    static  int              fallingCount;
    static  int[]            effectX;
    static  int[]            effectY;
    static  int[][]          effectData;
    static  byte             effectCount;
    public  static int       hintTimer;
    public  static boolean   hintVisible;
    static  boolean          tutorialShown;
    static  boolean          tutorialActive;
    static  boolean          tutorialDone;
    static  TextInput        glyphFont;
    public  static int       selectedBoardPage;
    public  static Vector    boardPages;
    public  static String[][] boardRows;
    static  Thread           loaderThread;
    static  long[]           profileTimes;
    static  int              profileIndex;
    static  int              profileCount;
    static  boolean          profiling;

    static {
        int[] soundIds = {32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775};
        trackDurations = new int[]{10, 10, 10, 10, 10, 10, 10, 10};
        alphaLevel = 100;
        musicEnabled = true;
        effectsEnabled = true;
        musicPlaying = false;
        musicPaused = false;
        musicLooping = false;
        currentTrack = -1;
        playerRealized = false;
        pendingTrack = -1;
        interrupted = false;
        startTime = 0L;
        pauseTime = 0L;
        resumeTime = 0L;
        tickTime = 0L;
        lastTick = 0L;
        idleTime = 0L;
        lastInputTime = 0L;
        lastKeyTime = 0L;
        keyRepeatCount = 0;
        // The first twelve rows hold the MIDP Canvas codes for the keys 0 to 9, pound and star.
        // The rows after the first twenty hold 0.
        keyCodes = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
                {-3}, {-4}, {-1}, {-2}, {-8}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        firstFrame = true;
        frameEnd = 0L;
        frameSkip = 1;
        offscreen = null;
        offscreenGraphics = null;
        fadeStep = 0;
        // For example, index 30 holds 500, the value at 60 degrees, and index 45 holds 0, at 90
        // degrees, so the table spans a quarter turn in 46 entries.
        cosineTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809,
                788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207,
                173, 139, 104, 69, 34, 0};
        controlFlags = new ControlFlags();
        savedName = null;
        savedCode = null;
        onlineEnabled = false;
        requestUrl = null;
        responseText = null;
        playerName = null;
        playerCode = null;
        scoreText = null;
        rankText = null;
        statusText = null;
        errorText = null;
        gameId = 33;
        gameVersion = "08";
        requestPending = false;
        requestParams = null;
        connectionState = 0;
        bytesReceived = 0;
        responseData = null;
        achievementTextIds = new int[][]{{2000, 519}, {2001, 456}, {2002, 457}, {2003, 458}, {2004, 459}, {3000, 460}, {3001, 461},
                {3002, 462}, {3003, 463}, {3004, 464}, {3005, 465}, {3006, 466}, {3007, 467}, {3008, 468}, {3009, 469},
                {3010, 470}, {3100, 471}, {3102, 472}, {3200, 473}, {3202, 474}, {3203, 475}, {3204, 476}, {3205, 477},
                {3300, 478}, {3302, 479}, {3400, 480}, {3402, 481}, {3403, 482}, {3500, 483}, {3502, 484}, {3503, 485},
                {3504, 486}, {3505, 487}, {3506, 488}, {3507, 489}, {3508, 490}, {3509, 491}, {3600, 492}, {3602, 493},
                {3603, 494}, {3604, 495}, {3605, 496}, {3606, 497}, {3607, 498}, {3608, 499}, {3609, 500}, {3610, 501},
                {4000, 502}, {4001, 503}, {4002, 504}, {4003, 505}, {4004, 506}, {4005, 507}, {6000, 508}, {6001, 509},
                {6002, 510}, {6003, 511}, {6004, 512}, {6005, 513}, {6006, 514}, {6007, 515}, {6008, 516}, {6009, 517},
                {6010, 518}};
        String[] connectionStates = {"Idle", "Resolving DNS...", "Connecting...", "Sending data...", "Recieving data...",
                "Connection error.", "Done."};
        glyphFont = null;
        selectedBoardPage = -1;
        boardPages = null;
        boardRows = (String[][]) null;
        loaderThread = null;
        profileTimes = new long[17];
    }

    /**
     * Selects the file family for later reads. Resetting counter2 to -1 makes the next seekChunk
     * or readChunk reopen the file and re-read its header, even when the file number repeats under
     * the new prefix. Any open stream stays open until the next file is opened or closeResource
     * runs.
     */
    static void setResourceTable(String prefix, int index, int[] offsets) {
        resourcePrefix = prefix;
        resourceOffsets = offsets;
        counter2        = -1;
    }

    /**
     * Drops the per-file tables and the stream, so the next read starts from scratch. When
     * resourceStream is already null, the NullPointerException from close is caught and ignored.
     */
    static void closeResource() {
        rowOffsets2  = null;
        rowLengths2  = null;
        try { resourceStream.close(); } catch (Exception e) {}
        resourceStream = null;
        System.gc();
        counter2 = -1;
    }

    /**
     * Positions the stream at the start of an entry so the read helpers can walk it field by
     * field. Returns false on any exception. A position outside every range leaves found at -1,
     * and the array index -1 then throws, so such a position yields false.
     */
    private static boolean seekChunk(int position) {
        try {
            int found = -1;
            // Linear scan, so the table must ascend. With pageBoundsA, any position from 0 to 4
            // yields found = 0.
            for (int j = 0; j < resourceOffsets.length - 1; ++j) {
                if (position >= resourceOffsets[j] && position < resourceOffsets[j + 1]) {
                    found = j;
                    break;
                }
            }
            // The header is re-read only when the file changes, so consecutive reads in one file
            // reuse the offsets already built.
            if (counter2 != found) {
                counter2 = found;
                chunkCount = resourceOffsets[found + 1] - resourceOffsets[found];
                rowOffsets2 = new int[chunkCount];
                rowLengths2 = new int[chunkCount];
                // The file name is the prefix followed by the decimal file number; for example,
                // prefix "fn" and file 0 give "fn0".
                currentLevelLabel = new StringBuffer().append(resourcePrefix).append(counter2).toString();
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
                resourceStream = openStore(currentLevelLabel);
                // the file starts with a table of entry lengths
                lastResult = 4 * chunkCount;
                // The first entry starts right after the header. With 5 entries the header is 20
                // bytes, so rowOffsets2[0] is 20, which is also the stream position once the
                // header has been read.
                rowOffsets2[0] = lastResult;
                for (int j = 0; j < chunkCount; ++j) {
                    rowLengths2[j] = readIntLittleEndian(resourceStream);
                }
                // Running sums of the lengths: a 20-byte header and lengths 10 and 6 give offsets
                // 20, 30 and 36.
                for (int j = 1; j < chunkCount; ++j) {
                    rowOffsets2[j] = rowOffsets2[j - 1] + rowLengths2[j - 1];
                }
            }
            // Index of the entry within its own file.
            int rel = position - resourceOffsets[counter2];
            // The stream can only move forward. To reach a target behind the current position, the
            // file is reopened and skipped from byte 0; for example, going from 36 back to 30
            // reopens the file and skips 30 bytes.
            if (rowOffsets2[rel] > lastResult) {
                resourceStream.skip(rowOffsets2[rel] - lastResult);
            } else if (rowOffsets2[rel] < lastResult) {
                resourceStream.close();
                resourceStream = openStore(currentLevelLabel);
                resourceStream.skip(rowOffsets2[rel]);
            }
            // Records the new position; the read helpers advance it from here.
            lastResult = rowOffsets2[rel];
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each helper adds the bytes it consumed to lastResult, keeping later seeks accurate. On
     * IOException it returns 0 and leaves lastResult unchanged. At end of stream, read gives -1,
     * so this method returns -1 and readUnsignedByte returns 255.
     */
    static byte readByteValue() {
        try { byte value = (byte)resourceStream.read();  lastResult++;  return value; } catch (IOException e) {}
        return 0;
    }
    static short readUnsignedByte() {
        try { short value = (short)(resourceStream.read() & 0xFF);  lastResult++;  return value; } catch (IOException e) {}
        return 0;
    }
    /**
     * Low byte first: the bytes 0x34 then 0x12 give 0x1234. Values above 32767 come out negative
     * in the short.
     */
    static short readUnsignedShort() {
        try { short value = (short)((resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8));  lastResult += 2;  return value; } catch (IOException e) {}
        return 0;
    }
    /**
     * Four bytes, lowest first, matching the order of the header lengths.
     */
    static int readIntValue() {
        try {
            int value = (resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8) + ((resourceStream.read() & 0xFF) << 16) + ((resourceStream.read() & 0xFF) << 24);
            lastResult += 4;
            return value;
        } catch (IOException e) {}
        return 0;
    }
    /**
     * lastResult grows by whatever read returns, which can be fewer bytes than count. The array is
     * still count long, and its unfilled tail stays zero.
     */
    static byte[] readBytes(int count) {
        try {
            byte[] buf = new byte[count];
            lastResult += resourceStream.read(buf);
            return buf;
        } catch (IOException e) {}
        return null;
    }
    /**
     * Seeks exactly as seekChunk does, then copies the whole entry into a new array. It leaves
     * lastResult at the end of the entry, so reading the next entry in the same file needs no
     * skip. Returns null on any exception.
     */
    static byte[] readChunk(int index) {
        try {
            int found = -1;
            for (int j = 0; j < resourceOffsets.length - 1; ++j) {
                if (index >= resourceOffsets[j] && index < resourceOffsets[j + 1]) {
                    found = j;
                    break;
                }
            }
            if (counter2 != found) {
                counter2 = found;
                chunkCount = resourceOffsets[found + 1] - resourceOffsets[found];
                rowOffsets2 = new int[chunkCount];
                rowLengths2 = new int[chunkCount];
                currentLevelLabel = new StringBuffer().append(resourcePrefix).append(counter2).toString();
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
                resourceStream = openStore(currentLevelLabel);
                lastResult = 4 * chunkCount;
                rowOffsets2[0] = lastResult;
                for (int j = 0; j < chunkCount; ++j) {
                    rowLengths2[j] = readIntLittleEndian(resourceStream);
                }
                for (int j = 1; j < chunkCount; ++j) {
                    rowOffsets2[j] = rowOffsets2[j - 1] + rowLengths2[j - 1];
                }
            }
            int rel = index - resourceOffsets[counter2];
            if (rowOffsets2[rel] > lastResult) {
                resourceStream.skip(rowOffsets2[rel] - lastResult);
            } else if (rowOffsets2[rel] < lastResult) {
                resourceStream.close();
                resourceStream = openStore(currentLevelLabel);
                resourceStream.skip(rowOffsets2[rel]);
            }
            int len;
            // The entry's size comes from the file header, not from the caller.
            byte[] buf = new byte[len = rowLengths2[rel]];
            int got = 0;
            while (got < len) {
                int n = resourceStream.read(buf, got, len - got);
                if (n < 0) {
                    break;
                }
                got += n;
            }
            lastResult = rowOffsets2[rel] + got;
            return buf;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Big-endian, unlike the stream helpers: the bytes 0x01 then 0x02 give 258. The result always
     * lies between 0 and 65535.
     */
    private static int readUnsignedShortAt(byte[] buf, int pos) {
        return (buf[pos + 1] & 0xFF) + ((buf[pos] & 0xFF) << 8) & 0xFFFF;
    }
    /**
     * Reads the header lengths. Returns 0 on IOException, which would make that entry empty.
     */
    private static int readIntLittleEndian(InputStream stream) {
        try { return (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 24); } catch (IOException e) {}
        return 0;
    }
    /**
     * Reads a DataInputStream, which is big-endian. A zero first byte keeps alphaLevel at its
     * default of 100, and a zero or missing count leaves launchCount at -1. Because any Throwable
     * is swallowed, a read that fails partway keeps the values already set. The two bytes in
     * between are read and discarded.
     */
    private static void loadConfig() {
        launchCount = -1;
        try {
            DataInputStream stream = openStore("c.p");
            try {
                byte value;
                if ((value = stream.readByte()) != 0) {
                    alphaLevel = value;
                }
                stream.readByte();
                stream.readByte();
                short count;
                if ((count = stream.readShort()) != 0) {
                    launchCount = count;
                }
            } finally {
                stream.close();
            }
        } catch (Throwable e) {}
    }
    public static boolean isInfoUrlAvailable() {
        return infoUrlAvailable;
    }
    private static boolean hasPlatformUrlFlag() {
        return hasPlatformUrl;
    }
    /**
     * Consumes labelText once: clearing it before the request keeps a repeated call from issuing
     * the request again. Exceptions from platformRequest or the 500 ms sleep are ignored.
     */
    private static void openPlatformUrl() {
        if (labelText != null) {
            String url = labelText;
            labelText = null;
            try {
                ((MIDlet)midlet).platformRequest(url);
                Thread.sleep(500L);
            } catch (Exception e) {}
        }
    }
    /**
     * A missing property makes trim throw on null, which sets the flag false. A value that trims
     * to nothing leaves the flag as it was.
     */
    private static void readInfoUrl() {
        try {
            infoUrl  = ((MIDlet)midlet).getAppProperty("MIDlet-Info-URL").trim();
            if (infoUrl.length() > 0) {
                infoUrlAvailable = true;
            }
        } catch (Exception e) {
            infoUrlAvailable = false;
        }
    }
    /**
     * Queues the info URL for openPlatformUrl, and only when readInfoUrl found one.
     */
    public static void copyInfoUrl() {
        if (infoUrlAvailable) {
            labelText = infoUrl;
        }
    }
    /**
     * Must run before loadScene, which writes into these per-slot arrays and sizes its glyph
     * tables from charTable. Two slots are allocated.
     */
    private static void initSceneTables() {
        loadCharTable();
        savedGlyphStates = new byte[2][5][];
        savedBoxes       = new short[2][1][];
        savedOffsets     = new byte[2][2][];
        savedValues      = new int[2][6];
        savedMaps        = new short[2][];
        savedStages      = new SpriteSheet[2];
        cachedKey        = -1;
    }
    /**
     * Slot n uses entry 1 + 2n for its metrics and the entry after it for its sprite sheet, so
     * slot 0 reads entries 1 and 2, and slot 1 reads entries 3 and 4. Entry 0 holds the character
     * table. A slot that already has a sprite sheet is left untouched.
     */
    private static void loadScene(int slot) {
        if (savedStages[slot] != null) return;
        setResourceTable("fn", 5, pageBoundsA);
        int offset;
        byte[] buf = readChunk(offset = 1 + (slot << 1));
        int pos    = 3;
        byte b1    = buf[0];
        byte b2    = buf[1];
        spaceWidth = buf[2];
        int hasExt = 0;
        // a "FAC" header is followed by the real header and a composite glyph count
        if (b1 == 70 && b2 == 65 && spaceWidth == 67) {
            hasExt   = 1;
            b1       = buf[3];
            b2       = buf[4];
            spaceWidth = buf[5];
            pos      = 6;
        }
        // This byte also becomes the default letterSpacing below.
        keyHigh  = buf[pos];
        pos++;
        // drawGlyphRun uses cursorPos and coins as vertical offsets when it aligns text.
        cursorPos  = b2;
        coins      = b1;
        // Counts are big-endian shorts. With the extended header, pos is 7 here, so the composite
        // count read at byte 9 comes right after this one.
        glyphCount = readUnsignedShortAt(buf, pos);
        pos += 2;
        pairCount = 0;
        if (hasExt != 0) {
            pairCount = readUnsignedShortAt(buf, 9);
            pos += 2;
        }
        kerningCount = readUnsignedShortAt(buf, pos);
        pos += 2;
        int length;
        // The arrays are indexed by glyph code, so every code in the file must be below
        // charTable.length.
        advanceWidths  = new byte[  length = charTable.length];
        glyphTop       = new byte[length];
        glyphOffsetsX  = new byte[length];
        glyphHeightData = new byte[length];
        glyphBearing   = new byte[length];
        glyphMap       = new short[length];
        letterSpacing  = keyHigh;
        // Two part entries per composite glyph.
        if (pairCount > 0) {
            glyphBoxes = new short[pairCount * 2];
            extraA     = new byte[pairCount * 2];
            extraB     = new byte[pairCount * 2];
        }
        savedGlyphStates[slot] = new byte[5][];
        savedBoxes[slot]       = new short[1][];
        savedValues[slot]      = new int[6];
        savedOffsets[slot]     = new byte[2][];
        short run = 0;
        // Each simple-glyph record is 7 bytes: a 2-byte code, then width, height, sprite x offset,
        // sprite y offset and bearing. drawGlyph reads them under those roles.
        for (int i4 = 0; i4 < glyphCount; ++i4) {
            int code = readUnsignedShortAt(buf, pos);
            pos += 2;
            advanceWidths[code] = buf[pos++];
            glyphTop[code]      = buf[pos++];
            glyphOffsetsX[code] = buf[pos++];
            glyphHeightData[code] = buf[pos++];
            glyphBearing[code]  = buf[pos++];
            glyphMap[code]      = -1;
        }
        // The extra last character from loadCharTable is always treated as a simple glyph.
        glyphMap[charTable.length - 1] = -1;
        // Each composite record is 13 bytes: code, width, height, bearing, then two 4-byte parts,
        // each a part code plus one extraA byte and one extraB byte. Because run only counts up,
        // composite k owns the entries 2k and 2k + 1.
        for (int i4 = 0; i4 < pairCount; ++i4) {
            int code = readUnsignedShortAt(buf, pos);
            pos += 2;
            advanceWidths[code] = buf[pos++];
            glyphTop[code]      = buf[pos++];
            glyphBearing[code]  = buf[pos++];
            glyphMap[code]      = run;
            for (int i5 = 0; i5 < 2; ++i5) {
                int boxValue = readUnsignedShortAt(buf, pos);
                pos += 2;
                glyphBoxes[run] = (short)boxValue;
                extraA[run]     = buf[pos++];
                extraB[run]     = buf[pos++];
                run++;
            }
        }
        // Codes 0 and 1 are forced to be simple glyphs with the space width, whatever the file
        // says.
        advanceWidths[0] = spaceWidth;
        glyphMap[0]      = -1;
        advanceWidths[1] = spaceWidth;
        glyphMap[1]      = -1;
        currentSprite = new SpriteSheet();
        // Moves the stream to the sprite entry that follows the metrics before load is called.
        seekChunk(offset + 1);
        currentSprite.load();
        currentSprite.setFrame(0);
        // Stores the freshly parsed tables under this slot so that setScene can bring them back
        // after the other slot has been used. The file is then released.
        saveState2(slot);
        cachedKey = slot;
        computeExtents();
        closeResource();
        System.gc();
    }
    /**
     * The saved tables are restored only when a different slot is active, but the spacing is
     * overwritten on every call.
     */
    private static void setScene(int sceneId, int letterSpacing) {
        if (cachedKey != sceneId) {
            restoreState(sceneId);
        }
        cachedKey = sceneId;
        GameCanvas.letterSpacing = letterSpacing;
    }
    private static void switchScene(int sceneId) {
        // Takes the spacing from the slot's saved value at index 1.
        setScene(sceneId, savedValues[sceneId][1]);
    }
    /**
     * Entry 0 holds a big-endian count, then that many 2-byte characters. The array gets one extra
     * slot, so a count of 3 gives 4 slots, the last holding character 182. The table is built only
     * once.
     */
    private static void loadCharTable() {
        if (charTable == null) {
            setResourceTable("fn", 5, pageBoundsA);
            byte[] buf = readChunk(0);
            int pos    = 0;
            int count  = readUnsignedShortAt(buf, 0);
            pos       += 2;
            charTable  = new char[count + 1];
            charTable[count] = 182;
            for (int j = 0; j < count; ++j) {
                charTable[j]  = (char)readUnsignedShortAt(buf, pos);
                pos += 2;
            }
            closeResource();
        }
    }
    private static void drawText(Graphics graphics, String text, int x, int y, int align) {
        short[] glyphs = encodeText(text);
        drawGlyphRun(graphics, glyphs, x, y, 0, glyphs.length - 1, align);
    }
    /**
     * The alignment bits match the MIDP Graphics anchors. BASELINE (64) subtracts cursorPos,
     * BOTTOM (32) subtracts coins, and VCENTER (2) subtracts half of coins. cursorPos is then
     * added back, so a BASELINE y ends up unchanged. HCENTER (1) moves x left by half the run
     * width, so a 40-pixel run moves 20, and RIGHT (8) moves x left by the full width.
     */
    private static void drawGlyphRun(Graphics graphics, short[] glyphs, int x, int y, int startIndex, int endIndex, int align) {
        // Out-of-range indices draw nothing; an empty array returns here because index 0 is not
        // below length 0.
        if (startIndex >= glyphs.length || endIndex >= glyphs.length) {
            return;
        }
        if ((align & 0x40) != 0) {
            y -= cursorPos;
        } else if ((align & 0x20) != 0) {
            y -= coins;
        } else if ((align & 0x2) != 0) {
            y -= coins >> 1;
        }
        if ((align & 0x1) != 0) {
            x -= measureWidth(glyphs, startIndex, endIndex) >> 1;
        } else if ((align & 0x8) != 0) {
            x -= measureWidth(glyphs, startIndex, endIndex);
        }
        y += cursorPos;
        // drawGlyph narrows the clip for each glyph, so the caller's clip is saved here and
        // restored after the loop.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int index = startIndex; index <= endIndex; ++index) {
            int code;
            // Code 65535 is skipped without moving x. Code 65534 only advances by spaceWidth. Any
            // other code draws and then advances by its width plus letterSpacing; for example,
            // width 5 with spacing 1 moves x by 6.
            if ((code = (glyphs[index] & 0xFFFF)) != 65535) {
                if (code != 65534) {
                    drawGlyph(graphics, code, x, y);
                    x += ((code & 0xFFFF) == 65534) ? spaceWidth : (advanceWidths[code & 0xFFFF] + letterSpacing);
                } else {
                    x += spaceWidth;
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    /**
     * For a simple glyph, the clip is narrowed to the part of the glyph box that lies inside the
     * caller's clip. The sprite sheet is then drawn at LEFT|TOP (4 | 16), shifted back by the
     * glyph's sprite offsets so its cell lands on the box. The box top is y minus the bearing.
     */
    private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        if (glyphMap[glyph] == -1) {
            int drawX = x;
            int drawY = y - glyphBearing[glyph];
            byte glyphW = advanceWidths[glyph];
            byte glyphH = glyphTop[glyph];
            int offX = glyphOffsetsX[glyph] & 0xFF;
            int offY = glyphHeightData[glyph] & 0xFF;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int clipLeft = drawX;
            int clipTop = drawY;
            int spare1 = 0;
            int spare2 = 0;
            int skip = 0;
            // intersect the glyph box with the current clip
            if (drawX <= clipX && clipX < drawX + glyphW) {
                clipLeft = clipX;
            } else if (clipX >= drawX + glyphW) {
                skip = 1;
            }
            if (drawY <= clipY && clipY < drawY + glyphH) {
                clipTop = clipY;
            } else if (clipY >= drawY + glyphH) {
                skip = 1;
            }
            // A clip that ends before the glyph starts, or that starts past the glyph's far edge,
            // means nothing is drawn.
            if (clipX + clipWidth < drawX || clipY + clipHeight < drawY) {
                skip = 1;
            }
            // The right edge is the smaller of the glyph's right and the clip's right. For a glyph
            // at x 10 with width 8 and a clip at 12 with width 4, clipLeft is 12 and the visible
            // width is 12 + 4 - 12 = 4.
            int visibleWidth = ((drawX + glyphW <= clipWidth + clipX) ? drawX : clipX) + ((drawX + glyphW <= clipWidth + clipX) ? glyphW : clipWidth) - clipLeft;
            int visibleHeight = ((drawY + glyphH <= clipHeight + clipY) ? drawY : clipY) + ((drawY + glyphH <= clipHeight + clipY) ? glyphH : clipHeight) - clipTop;
            if (skip != 0) {
                return;
            }
            graphics.setClip(clipLeft, clipTop, visibleWidth, visibleHeight);
            currentSprite.drawFrame(graphics, drawX - offX, drawY - offY, 4 | 16);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        // composite glyph: draw its two parts
        int entry = glyphMap[glyph];
        int dx; byte shift;
        // If the second extraA byte is non-negative, the first part shifts right by the first byte
        // and the second part by this byte. If it is negative, the first part shifts right by its
        // magnitude and the second part stays at x; for example, the pair 2 and -3 puts the first
        // part at x + 3. extraB gives each part's vertical offset, and either part may itself be
        // composite, since drawGlyph recurses.
        if (extraA[entry + 1] >= 0) {
            dx    = extraA[entry];
            shift = extraA[entry + 1];
        } else {
            dx    = -extraA[entry + 1];
            shift = 0;
        }
        byte shift2 = shift;
        drawGlyph(graphics, glyphBoxes[entry], x + dx, y + extraB[entry]);
        entry++;
        drawGlyph(graphics, glyphBoxes[entry], x + shift2, y + extraB[entry]);
    }
    /**
     * Measures the whole run, from index 0 to the last index, with the same measureWidth that
     * drawGlyphRun uses for alignment. A null run (a char missing from the font) measures empty.
     */
    public static int measureGlyphRun(short[] glyphs) {
        return measureWidth(glyphs, 0, glyphs == null ? -1 : glyphs.length - 1);
    }
}

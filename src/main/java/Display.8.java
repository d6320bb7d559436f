/*
 * Keeps the game's saved data and drives its online requests. Saved data goes into numbered
 * records through openRecord and writeRecord as little-endian byte layouts: record 0 holds
 * progress flags, record 6 the account strings, record 7 elapsed time and 32 counters, and the
 * record passed to loadRecord holds a 648-slot table. Each start*Flow method puts a list of step
 * codes in allowedValues and starts a worker thread. advanceRequest sends the request for step
 * lineWidth, and handleResponse stores each reply and moves to the next step. Once the thread has
 * ended, runStateMachine turns lastError and the flow's steps into a status and message. Sound is
 * toggled on a timer and shown by a blinking icon.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static and shared by every caller; the instance is needed as the Callback
 * registered in refreshView, through which handleResponse is called.
 */
public final class Display extends Canvas implements Callback, Runnable {
    private static int[] offsetPairA = { 0, 18 };
    private static int[] offsetPairB = { 0, 12 };
    private static int[] offsetPairC = { 0, 16 };
    private static String archivePrefix;
    private static int[] archiveOffsets;
    private static int currentArchive;
    private static int currentEntrySize;
    private static int[] entryOffsets;
    private static int[] columnWidths;
    private static int frameTick;
    private static int lastCommand;
    private static int maxGlyphHeight;
    private static int maxGlyphOffsetX;
    private static int maxGlyphOffsetY;
    private static int glyphCount;
    private static int animStep;
    private static int bandHeight;
    private static byte[] dataBlockC;
    private static byte[] audioData;
    private static int baseline;
    private static int cursorY;
    private static int activeScreen = -1;
    private static byte[][][] fontBytes;
    private static short[][] bankShorts;
    private static int entryCount = 0;
    private static short[][] cellMaps;
    private static int[] packIndices;
    private static int[] packIds;
    private static int currentTrack;
    private static int cursorX;
    private static int cursorY2;
    private static int bestScore;
    private static int bestTime;
    private static final int[][] flagTable;
    private static Display instance;
    public static int dirtyFlags;
    private static LeaderboardLoader cacheManager;
    public static boolean debugMode;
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
    /**
     * Zero means the last network step succeeded. handleResponse stores any nonzero code here;
     * runStateMachine handles -1 separately and looks every other value up in commandTable.
     */
    private static int lastError;
    /**
     * Index into allowedValues of the step now running; each start*Flow method resets it to 0 and
     * handleResponse moves it on.
     */
    private static int lineWidth;
    /**
     * Ordered step codes of the current online flow, read by advanceRequest.
     */
    private static int[] allowedValues;
    /**
     * Rows of {error code, message entry}; runStateMachine searches the first 64 rows.
     */
    private static int[][] commandTable;
    private static crystaldef midlet;
    public static int firstRun;
    public static int errorCode;
    public static int currentIndex;
    private static int cursorPos;
    public static String[] leaderboardNames;
    /**
     * -1 requests top scores and sizes each table to the response; any other value requests that
     * many entries around the player.
     */
    public static int entriesPerChunk;
    public static int maxEntries;
    private static boolean recordsLoaded;
    /**
     * Accumulated whole seconds, which saveScores keeps between 0 and 863999940; the value -1
     * stops accumulation.
     */
    private static long elapsedSeconds;
    private static long lastFrameTime;
    private static long deltaTime;
    /**
     * The 32 values saved in record 7 after elapsedSeconds; entries 4, 17, 18 and 19 are the ones
     * submitted as scores.
     */
    public static int[] counters;
    /**
     * Copied back into counters by runStateMachine when a flow containing step 6 fails; deltaTime
     * is the matching copy of elapsedSeconds.
     */
    private static int[] backupScores;
    public static Sprite[] sprites;
    private static TowerDefenseScreen currentScreen;
    /**
     * Number of ticks the sound icon stays visible; set to 20 on each toggle.
     */
    public static int renderFlags;
    private static int cameraY;
    private static int blink;
    private static int colorB;
    private static int colorC;
    private static int colorD;
    private static int animStep2;
    private static int animPhase;
    private static int charIndex;
    public static int glyphWidth;
    private static int itemCount;
    private static int scrollPos;
    private static int scrollY;
    private static int loadStep;
    private static int pageIndex;
    public static int[] layoutMetrics;
    /**
     * 648 slots filled by loadRecord: 8 header values, then five 128-entry columns starting at 8,
     * 136, 264, 392 and 520.
     */
    static int[] frameStarts;
    static int[] flags;
    static int[][] frameTable;
    static byte frameFlags;
    public static int introOffset;
    public static boolean debugMode2;
    static boolean reloadPending;
    static boolean refreshPending;
    static boolean exitAfterSave;
    private static int eventCode;
    /**
     * Finished leaderboard tables, each a String[][] whose row 0 holds the eventCode tag.
     */
    public static Vector eventQueue;
    /**
     * Table that handleResponse is filling; set to null once it has been queued.
     */
    private static String[][] boardRows;
    /**
     * runStateMachine does nothing until this thread has stopped.
     */
    private static Thread workerThread;

    public static void loadRecord(final int n) {
        ByteArrayInputStream byteArrayInputStream;
        // A missing or empty record leaves frameStarts unchanged.
        if ((byteArrayInputStream = openRecord(n)) != null && byteArrayInputStream.available() != 0) {
            if (Display.frameStarts == null) {
                allocateRecordTable();
            }
            else if (Display.frameStarts != null) {
                // Zeroing the whole table stops columns past the terminator from keeping values
                // from an earlier load.
                for (int i = 0; i < 648; ++i) {
                    Display.frameStarts[i] = 0;
                }
            }
            // Header: three bytes, four little-endian ints, then one byte.
            Display.frameStarts[0] = readUnsignedByte(byteArrayInputStream);
            Display.frameStarts[1] = readUnsignedByte(byteArrayInputStream);
            Display.frameStarts[2] = readUnsignedByte(byteArrayInputStream);
            Display.frameStarts[3] = readInt(byteArrayInputStream);
            Display.frameStarts[4] = readInt(byteArrayInputStream);
            Display.frameStarts[5] = readInt(byteArrayInputStream);
            Display.frameStarts[6] = readInt(byteArrayInputStream);
            Display.frameStarts[7] = readUnsignedByte(byteArrayInputStream);
            // Entries are stored one after another as five fields each, and the fields are spread
            // across the five columns.
            for (int j = 0; j < 128; ++j) {
                Display.frameStarts[j + 8] = readUnsignedByte(byteArrayInputStream);
                Display.frameStarts[j + 136] = readUnsignedByte(byteArrayInputStream);
                Display.frameStarts[j + 264] = readUnsignedByte(byteArrayInputStream);
                Display.frameStarts[j + 392] = readInt(byteArrayInputStream);
                Display.frameStarts[j + 520] = readInt(byteArrayInputStream);
                // An entry whose first byte is 0 ends the list after its own five fields have been
                // read; a full list of 128 entries needs no terminator.
                if (Display.frameStarts[j + 8] == 0) {
                    break;
                }
            }
            try {
                byteArrayInputStream.close();
            }
            catch (final Exception ex) {}
        }
    }

    /**
     * Defaults: all five flags and frameFlags are zero, and both frameTable rows are {-1, -1, -1}.
     * The record table is allocated after the lookup is cleared and before the scratch state is
     * cleared.
     */
    private static void initTables() {
        Display.flags = new int[5];
        for (int i = 0; i < 5; ++i) {
            Display.flags[i] = 0;
        }
        Display.frameFlags = 0;
        Display.frameTable = new int[2][];
        for (int j = 0; j < 2; ++j) {
            Display.frameTable[j] = new int[3];
            if (Display.frameTable[j] != null) {
                for (int k = 0; k < 3; ++k) {
                    Display.frameTable[j][k] = -1;
                }
            }
        }
        clearLookup();
        allocateRecordTable();
        clearScratch();
    }

    /**
     * Little-endian, low byte first; ByteArrayOutputStream.write keeps only the low 8 bits of each
     * value. Example: 513 (0x201) writes 01 02 00 00.
     */
    private static void writeInt(final ByteArrayOutputStream byteArrayOutputStream, final int n) {
        byteArrayOutputStream.write((byte)n);
        byteArrayOutputStream.write((byte)(n >> 8));
        byteArrayOutputStream.write((byte)(n >> 16));
        byteArrayOutputStream.write((byte)(n >> 24));
    }

    /**
     * Same byte order as writeInt, over eight bytes; readLong reads them back.
     */
    private static void writeLong(final ByteArrayOutputStream byteArrayOutputStream, final long n) {
        byteArrayOutputStream.write((byte)(n & 0xFFL));
        byteArrayOutputStream.write((byte)(n >> 8 & 0xFFL));
        byteArrayOutputStream.write((byte)(n >> 16 & 0xFFL));
        byteArrayOutputStream.write((byte)(n >> 24 & 0xFFL));
        byteArrayOutputStream.write((byte)(n >> 32 & 0xFFL));
        byteArrayOutputStream.write((byte)(n >> 40 & 0xFFL));
        byteArrayOutputStream.write((byte)(n >> 48 & 0xFFL));
        byteArrayOutputStream.write((byte)(n >> 56 & 0xFFL));
    }

    /**
     * End of stream reads as 0, so a short record decodes its missing tail as zeros instead of
     * failing.
     */
    private static int readUnsignedByte(final ByteArrayInputStream byteArrayInputStream) {
        final int read;
        if ((read = byteArrayInputStream.read()) == -1) {
            return 0;
        }
        return read & 0xFF;
    }

    /**
     * Reverse of writeInt. If any of the four bytes is missing the result is 0, and the bytes
     * already read stay consumed. Example: 01 02 00 00 gives 1 | 2<<8 = 513.
     */
    private static int readInt(final ByteArrayInputStream byteArrayInputStream) {
        int read;
        if ((read = byteArrayInputStream.read()) == -1) {
            return 0;
        }
        int read2;
        if ((read2 = byteArrayInputStream.read()) == -1) {
            return 0;
        }
        int read3;
        if ((read3 = byteArrayInputStream.read()) == -1) {
            return 0;
        }
        int read4;
        if ((read4 = byteArrayInputStream.read()) == -1) {
            return 0;
        }
        return (read & 0xFF) | (read2 & 0xFF) << 8 | (read3 & 0xFF) << 16 | (read4 & 0xFF) << 24;
    }

    // The second to fourth bytes are shifted as int values before being combined into the long.
    private static long readLong(final ByteArrayInputStream byteArrayInputStream) {
        return (long)(byteArrayInputStream.read() & 0xFF) | (byteArrayInputStream.read() & 0xFF) << 8
                | (byteArrayInputStream.read() & 0xFF) << 16 | (byteArrayInputStream.read() & 0xFF) << 24
                | (long)(byteArrayInputStream.read() & 0xFF) << 32 | (long)(byteArrayInputStream.read() & 0xFF) << 40
                | (long)(byteArrayInputStream.read() & 0xFF) << 48 | (long)(byteArrayInputStream.read() & 0xFF) << 56;
    }

    /**
     * Writes record 0 first, then the records saved by saveRecords, then the settings through
     * flushSettings.
     */
    public static void saveAll() {
        saveState();
        saveRecords();
        flushSettings();
    }

    /**
     * Record 0 layout, which loadState must read in the same order: introOffset, five flag ints,
     * the frameFlags byte, then the six frameTable ints row by row, 49 bytes in all.
     */
    public static void saveState() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // A save made before any load writes the defaults instead of failing on null arrays.
        if (Display.flags == null) {
            initTables();
        }
        writeInt(byteArrayOutputStream, Display.introOffset);
        for (int i = 0; i < 5; ++i) {
            writeInt(byteArrayOutputStream, Display.flags[i]);
        }
        byteArrayOutputStream.write(Display.frameFlags);
        for (int j = 0; j < 2; ++j) {
            for (int k = 0; k < 3; ++k) {
                writeInt(byteArrayOutputStream, Display.frameTable[j][k]);
            }
        }
        // Any exception from storing the record is swallowed, so callers never learn that a save
        // failed.
        try {
            byteArrayOutputStream.flush();
            writeRecord(0, byteArrayOutputStream);
            byteArrayOutputStream.close();
        }
        catch (final Exception ex) {}
    }

    /**
     * flags and frameTable must already be allocated (see initTables), because the values are
     * written straight into them. When no record is stored, the current values are written out as
     * record 0 instead.
     */
    private static void loadState() {
        final ByteArrayInputStream byteArrayInputStream;
        if ((byteArrayInputStream = openRecord(0)) != null && byteArrayInputStream.available() != 0) {
            Display.introOffset = readInt(byteArrayInputStream);
            for (int i = 0; i < 5; ++i) {
                Display.flags[i] = readInt(byteArrayInputStream);
            }
            // The byte is read as 0..255 and cast back, which restores the same bits that
            // saveState wrote.
            Display.frameFlags = (byte)readUnsignedByte(byteArrayInputStream);
            for (int j = 0; j < 2; ++j) {
                for (int k = 0; k < 3; ++k) {
                    Display.frameTable[j][k] = readInt(byteArrayInputStream);
                }
            }
            try {
                byteArrayInputStream.close();
            }
            catch (final Exception ex) {}
        }
        else {
            saveState();
        }
    }

    /**
     * Saving is skipped while no screen is active.
     */
    public static void refreshRecords() {
        if (Display.currentScreen == null) {
            return;
        }
        saveRecords();
    }

    /**
     * Record 6 layout: accountId and accountName each as a one-byte length followed by one byte
     * per char, the e-mail as a four-byte length followed by its bytes, then one canSubmit byte. A
     * zero length reads back as null. When no record is stored, the current values, possibly null,
     * are written out.
     */
    private static void loadProfile() {
        final ByteArrayInputStream byteArrayInputStream;
        if ((byteArrayInputStream = openRecord(6)) != null && byteArrayInputStream.available() != 0) {
            Display.accountId = null;
            Display.accountName = null;
            Display.accountEmail = null;
            // Fields are read in the order saveProfile writes them; reordering either side shifts
            // every later field.
            Display.accountId = readString(byteArrayInputStream);
            Display.accountName = readString(byteArrayInputStream);
            final ByteArrayInputStream byteArrayInputStream2 = byteArrayInputStream;
            String string;
            // The e-mail is stored with a four-byte length prefix.
            if (byteArrayInputStream != null && byteArrayInputStream2.available() != 0) {
                final int int1;
                if ((int1 = readInt(byteArrayInputStream2)) == 0) {
                    string = null;
                }
                else {
                    final byte[] array = new byte[int1];
                    for (int i = 0; i < int1; ++i) {
                        array[i] = (byte)byteArrayInputStream2.read();
                    }
                    string = new String(array);
                }
            }
            else {
                string = null;
            }
            Display.accountEmail = string;
            // Any nonzero byte counts as true.
            Display.canSubmit = (byteArrayInputStream.read() != 0);
            try {
                byteArrayInputStream.close();
            }
            catch (final Exception ex) {}
        }
        else {
            saveProfile();
        }
    }

    /**
     * Settings are flushed first, then record 6 is rebuilt from the three account strings and
     * canSubmit.
     */
    public static void saveProfile() {
        flushSettings();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (Display.accountId != null) {
            // The length and each char are written as their low byte, so only lengths and char
            // values up to 255 survive the trip through readString.
            byteArrayOutputStream.write((byte)Display.accountId.length());
            for (int i = 0; i < Display.accountId.length(); ++i) {
                byteArrayOutputStream.write((byte)Display.accountId.charAt(i));
            }
        }
        else {
            byteArrayOutputStream.write(0);
        }
        if (Display.accountName != null) {
            byteArrayOutputStream.write((byte)Display.accountName.length());
            for (int j = 0; j < Display.accountName.length(); ++j) {
                byteArrayOutputStream.write((byte)Display.accountName.charAt(j));
            }
        }
        else {
            byteArrayOutputStream.write(0);
        }
        if (Display.accountEmail != null) {
            writeInt(byteArrayOutputStream, Display.accountEmail.length());
            for (int k = 0; k < Display.accountEmail.length(); ++k) {
                byteArrayOutputStream.write((byte)Display.accountEmail.charAt(k));
            }
        }
        else {
            // A null e-mail is written as length 0, which loadProfile reads back as null.
            writeInt(byteArrayOutputStream, 0);
        }
        byteArrayOutputStream.write(Display.canSubmit ? 1 : 0);
        try {
            byteArrayOutputStream.flush();
            writeRecord(6, byteArrayOutputStream);
            byteArrayOutputStream.close();
        }
        catch (final Exception ex) {}
    }

    /**
     * Returns null for a null or exhausted stream and for a zero length. Otherwise it reads that
     * many bytes and decodes them with the platform default charset.
     */
    private static String readString(final ByteArrayInputStream byteArrayInputStream) {
        if (byteArrayInputStream != null && byteArrayInputStream.available() != 0) {
            final int read;
            if ((read = byteArrayInputStream.read()) == 0) {
                return null;
            }
            final byte[] array = new byte[read];
            for (int i = 0; i < read; ++i) {
                array[i] = (byte)byteArrayInputStream.read();
            }
            return new String(array);
        }
        else {
            return null;
        }
    }

    /**
     * Record 7 layout, the same as saveScores writes: elapsedSeconds as an eight-byte long, then
     * the 32 counters as ints. counters must already be allocated.
     */
    private static void loadScores2() {
        final ByteArrayInputStream byteArrayInputStream;
        if ((byteArrayInputStream = openRecord(7)) != null && byteArrayInputStream.available() != 0) {
            Display.elapsedSeconds = readLong(byteArrayInputStream);
            for (int i = 0; i < 32; ++i) {
                Display.counters[i] = readInt(byteArrayInputStream);
            }
            try {
                byteArrayInputStream.close();
            }
            catch (final Exception ex) {}
        }
        else {
            saveScores();
        }
    }

    public static void saveScores() {
        final long currentTimeMillis = System.currentTimeMillis();
        // -1 means elapsed time is not being counted, so the value is stored unchanged.
        if (Display.elapsedSeconds != -1L) {
            // Only whole seconds are added. Example: lastFrameTime 10000 ms and now 12500 ms adds
            // 2, and lastFrameTime moves to now in either case.
            Display.elapsedSeconds += (currentTimeMillis - Display.lastFrameTime) / 1000L;
            // Clamped to 0..863999940, so a clock set backwards or far forwards cannot push the
            // total out of that range.
            Display.elapsedSeconds = ((Display.elapsedSeconds < 0L) ? 0L : ((Display.elapsedSeconds > 863999940L) ? 863999940L : Display.elapsedSeconds));
        }
        Display.lastFrameTime = currentTimeMillis;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        writeLong(byteArrayOutputStream, Display.elapsedSeconds);
        for (int i = 0; i < 32; ++i) {
            writeInt(byteArrayOutputStream, Display.counters[i]);
        }
        try {
            byteArrayOutputStream.flush();
            writeRecord(7, byteArrayOutputStream);
            byteArrayOutputStream.close();
        }
        catch (final Exception ex) {}
    }

    /**
     * The sendAction methods post the fixed command codes 32768 to 32775 through queueCommand2; G
     * and H pass 1 as the second argument, and the others pass -1.
     */
    public static void sendActionA() {
        queueCommand2(32771, -1);
    }

    public static void sendActionB() {
        queueCommand2(32768, -1);
    }

    public static void sendActionC() {
        queueCommand2(32769, -1);
    }

    public static void sendActionD() {
        queueCommand2(32770, -1);
    }

    public static void sendActionE() {
        queueCommand2(32775, -1);
    }

    public static void sendActionF() {
        queueCommand2(32774, -1);
    }

    public static void sendActionG() {
        queueCommand2(32772, 1);
    }

    public static void sendActionH() {
        queueCommand2(32773, 1);
    }

    public static void resetInput() {
        clearInputState();
    }

    /**
     * Stores the flag and applies it through applySoundSetting. When option list 4 exists, it also
     * selects the entry with code 117 when enabled or 118 when disabled, so that list matches the
     * new state.
     */
    public static void setSoundEnabled(final boolean debugMode2) {
        Display.debugMode2 = debugMode2;
        applySoundSetting(debugMode2, debugMode2);
        if (Player.itemOptions != null && Player.itemOptions[4] != null) {
            final int indexOfCode = Player.indexOfCode(4, Display.debugMode2 ? 117 : 118);
            Player.selectedIndex[4] = indexOfCode;
        }
    }

    /**
     * Each call counts the icon timer down. Once Player.introTicks has gone below zero and
     * isExpired(2048L) holds, it flips the setting, shows the icon for 20 ticks, and waits 15
     * ticks before another flip can happen.
     */
    public static void updateSoundTimer() {
        // Nothing happens until sprite 75, the icon that paintSoundIcon draws, is loaded.
        if (Display.sprites == null || Display.sprites[75] == null) {
            return;
        }
        if (Display.renderFlags > 0) {
            --Display.renderFlags;
        }
        --Player.introTicks;
        if (Player.introTicks < 0 && isExpired(2048L)) {
            Display.renderFlags = 20;
            setSoundEnabled(!Display.debugMode2);
            Player.introTicks = 15;
            // Switching on also refreshes the screen's key layout.
            if (Display.debugMode2) {
                TowerDefenseScreen.refreshKeyLayout();
            }
        }
    }

    /**
     * Draws frame 0 when enabled and frame 1 when disabled, at x layoutMetrics[43]; y is the
     * smaller of layoutMetrics[45] and layoutMetrics[9] + layoutMetrics[7].
     */
    public static void paintSoundIcon(final Graphics graphics) {
        if (Display.sprites == null || Display.sprites[75] == null) {
            return;
        }
        // The icon blinks during the last frames of its display time.
        if (Display.renderFlags > 0 && (Display.renderFlags > 6 || Display.renderFlags % 2 != 0)) {
            // Example: from 20 down to 7 the icon is always drawn; below that it is drawn only at
            // 5, 3 and 1, so it flashes three times before it goes away.
            Display.sprites[75].drawFrame(graphics, Display.debugMode2 ? 0 : 1, Display.layoutMetrics[43], (Display.layoutMetrics[45] < Display.layoutMetrics[9] + Display.layoutMetrics[7]) ? Display.layoutMetrics[45] : (Display.layoutMetrics[9] + Display.layoutMetrics[7]), 0);
        }
    }

    /**
     * Registers this instance with the loader so that its replies arrive in handleResponse.
     */
    public final void refreshView() {
        Display.cacheManager.setListener(this);
    }

    // Parses an integer that may be written in exponent form such as "1.5e+3".
    private static int parseScaledNumber(final String s) {
        // Without an 'e' (char 101) the text is parsed as it is. Otherwise the digits before and
        // after the '.' (char 46) are joined and padded with zeros for the exponent; the char
        // right after 'e', such as '+', is skipped.
        int n;
        int n2;
        if ((n = s.indexOf(101)) == -1) {
            n2 = Integer.parseInt(s);
        }
        else {
            String substring;
            String s2;
            int indexOf;
            String s3;
            if ((indexOf = s.indexOf(46)) == -1) {
                substring = s.substring(0, n);
                s2 = "";
            }
            else {
                substring = s.substring(0, indexOf);
                s2 = s.substring(indexOf + 1, n);
            }
            // Example: "1.5e+3" gives the integer part "1", the fraction "5" and the exponent 3,
            // so "15" gets 3 - 1 = 2 zeros and becomes 1500; "2e+2" gives 200.
            final int int1 = Integer.parseInt(s.substring(n + 2));
            String separateLine = substring + s2;
            for (int i = int1 - s2.length(); i > 0; --i) {
                separateLine += "0";
            }
            s3 = separateLine;
            n2 = Integer.parseInt(s3);
        }
        return n2;
    }

    /**
     * Called for each finished loader request, with n as the request type. On success it stores
     * the result and sends the flow's next step through advanceRequest. On error it records the
     * code and returns without advancing, so no further step is sent.
     */
    public final void handleResponse(final int n, final int lastError, final Hashtable hashtable) {
        if (lastError != 0) {
            Display.lastError = lastError;
            // Clearing sessionStarted makes the next start*Flow method include session step 100
            // again while firstRun is 0.
            LeaderboardLoader.sessionStarted = false;
            return;
        }
        Hashtable hashtable2;
        if ((hashtable2 = hashtable) != null) {
            final Enumeration<Object> keys = (Enumeration<Object>)hashtable2.keys();
            while (keys.hasMoreElements()) {
                keys.nextElement();
            }
        }
        switch (n) {
            case 1: {
                // playerName2 keeps the session id that later requests send, and leaderboardCdn
                // keeps the base used for board downloads. The e-mail is stored both as
                // creditsText and as accountEmail.
                Display.playerName2 = (String)hashtable2.get("session_id");
                hashtable2.get("user_id");
                Display.leaderboardCdn = (String)hashtable2.get("leaderboard_cdn");
                Display.cache = (Hashtable)hashtable2.get("profile_info");
                final String accountEmail = (String)hashtable2.get("user_email");
                Display.creditsText = accountEmail;
                Display.accountEmail = accountEmail;
                applyProfileInfo();
                loadSettings();
                break;
            }
            case 8: {
                // The download is capped at 100 records.
                cacheManager.downloadBoard(Display.leaderboardCdn, (String)hashtable2.get("current_cdn"), ((Integer)hashtable2.get("current_record_length")).intValue(), (((Integer)hashtable2.get("current_total_records")).intValue() < 100) ? ((Integer)hashtable2.get("current_total_records")).intValue() : 100);
                break;
            }
            case 9: {
                cacheManager.downloadPage((String)hashtable2.get("current_cdn"), ((Integer)hashtable2.get("current_record_length")).intValue(), (((Integer)hashtable2.get("current_total_records")).intValue() < 100) ? ((Integer)hashtable2.get("current_total_records")).intValue() : 100);
                break;
            }
            // Row 0 of each table holds eventCode as a tag. Rows from 1 up are filled, starting at
            // the loader's loaded count when that count is nonzero.
            case 10:
            case 14: {
                final Vector vector = (Vector)hashtable2.get("leaderboard");
                int row = cacheManager.getLoadedCount() == 0 ? 1 : cacheManager.getLoadedCount();
                int intValue = 0;
                // In top-score mode the table is sized to the number of rows in this response.
                if (Display.entriesPerChunk == -1) {
                    Display.boardRows = new String[vector.size() + 1][4];
                    cacheManager.setTotal(vector.size());
                    Display.boardRows[0][0] = Display.eventCode + "";
                }
                final Enumeration<Object> elements = (Enumeration<Object>)vector.elements();
                while (elements.hasMoreElements()) {
                    final String[] array;
                    // Rows with fewer than five columns are skipped.
                    if ((array = (String[])elements.nextElement()) == null || array.length < 5) {
                        continue;
                    }
                    // Column 10 gives the table size, clamped to 0..100 and to maxEntries when
                    // that is set. A row whose column 9 is "1" starts a new table of that size. If
                    // no row carries column 10, the size stays 0 and the loop ends after the first
                    // row written.
                    if (array.length > 10 && array[10] != null) {
                        try {
                            intValue = Integer.parseInt(array[10]);
                        }
                        catch (final Exception ex) {
                            intValue = 0;
                        }
                        if (intValue < 0) {
                            intValue = 0;
                        }
                        if (intValue > 100) {
                            intValue = 100;
                        }
                        if (Display.maxEntries != 0 && intValue > Display.maxEntries) {
                            intValue = Display.maxEntries;
                        }
                        if (array[9] != null && array[9].compareTo("1") == 0 && intValue != 0) {
                            Display.boardRows = new String[intValue + 1][4];
                            cacheManager.setTotal(intValue);
                            Display.boardRows[0][0] = Display.eventCode + "";
                        }
                    }
                    // Stops rather than writing past the table when it is missing or full.
                    if (Display.boardRows == null || row < 0 || row >= Display.boardRows.length) {
                        break;
                    }
                    cacheManager.addEntry(array[0]);
                    // Columns are the name, a "." separator, the score converted by
                    // parseScaledNumber, and column 4 of the row.
                    Display.boardRows[row][0] = array[0];
                    Display.boardRows[row][1] = ".";
                    Display.boardRows[row][2] = parseScaledNumber(array[1]) + "";
                    Display.boardRows[row++][3] = array[4];
                    if (row > intValue) {
                        break;
                    }
                }
                // Once more entries are loaded than the table size, the table is complete. It is
                // added to eventQueue and boardRows is cleared so the next board starts fresh.
                if (cacheManager.getLoadedCount() > intValue) {
                    if (Display.eventQueue == null) {
                        Display.eventQueue = new Vector();
                    }
                    // When maxEntries is zero or positive, an empty response still queues a table
                    // holding only the tag row.
                    if (vector.size() == 0) {
                        int n2 = 0;
                        if (Display.maxEntries != 0 && Display.maxEntries < 0) {
                            n2 = Display.maxEntries;
                        }
                        Display.boardRows = new String[n2 + 1][4];
                        Display.boardRows[0][0] = Display.eventCode + "";
                    }
                    Display.eventQueue.addElement(Display.boardRows);
                    Display.boardRows = null;
                    break;
                }
                break;
            }
            case 12: {
                final Vector vector2 = (Vector)hashtable2.get("relation_list");
                final Enumeration<Object> elements2 = (Enumeration<Object>)vector2.elements();
                while (elements2.hasMoreElements()) {
                    elements2.nextElement();
                }
                break;
            }
            case 13: {
                // A profile reply refreshes the cached profile the same way the session reply
                // does.
                Display.cache = (Hashtable)hashtable2.get("profile_info");
                applyProfileInfo();
                loadSettings();
                break;
            }
        }
        // Every successful reply moves the flow on one step; the argument is the new lineWidth.
        advanceRequest(++Display.lineWidth);
    }

    public static void clearError() {
        Display.lastError = 0;
    }

    /**
     * Queues command 57 with the given entry.
     */
    private static void queueStep(final int n) {
        queueCommand(57, n);
    }

    /**
     * Returns at once while the worker thread is running or when none was started. After that it
     * finishes the loader's requests and chooses the next message and status from lastError and
     * the flow's step codes.
     */
    static void runStateMachine() {
        if (Display.workerThread == null || Display.workerThread.isAlive()) {
            return;
        }
        Display.dirtyFlags |= 0x4;
        LeaderboardLoader.busy = false;
        Display.cacheManager.finishRequests();
        if (Display.lastError != 0) {
            // 6 is also the step code advanceRequest uses to submit scores. A failed flow
            // containing it restores counters and elapsedSeconds from their backups, and
            // recordsLoaded makes this happen only once.
            if (containsValue(6) && !Display.recordsLoaded) {
                Display.recordsLoaded = true;
                Display.elapsedSeconds = Display.deltaTime;
                for (int i = 0; i < 32; ++i) {
                    Display.counters[i] = Display.backupScores[i];
                }
            }
            if (Display.lastError != -1) {
                int n;
                // Linear search of the 64 commandTable rows. n == 64 means the code has no row, so
                // its number goes into string entry 60 and the general message 450 is shown.
                for (n = 0; n < 64 && Display.lastError != Display.commandTable[n][0]; ++n) {}
                if (n == 64) {
                    setStringEntry(60, Display.lastError + "");
                    queueStep(450);
                }
                else {
                    queueCommand(57, Display.commandTable[n][1]);
                }
                setStatusCode(537);
                Display.currentIndex = 537;
            }
            else if (Display.debugMode) {
                Display.debugMode = false;
                queueStep(456);
                Display.currentIndex = 439;
            }
            else {
                queueStep(455);
                Display.currentIndex = 439;
            }
            Display.errorCode = 440;
            return;
        }
        // On success, only the first matching branch runs, checked in the order 2, 3, 1, then 4
        // without 8.
        if (containsValue(2)) {
            Display.lastError = 0;
            Display.bestScoreSet = false;
            queueCommand(58, 448);
        }
        else if (containsValue(3)) {
            Display.reloadPending = true;
            Display.refreshPending = true;
        }
        else if (containsValue(1)) {
            Display.bestScoreSet = true;
            queueCommand(58, 449);
            // After a successful step 1, the entered details become the stored profile, and the
            // game is marked to reload, refresh and exit after saving.
            if (Display.playerName != null && Display.playerName.length() > 0) {
                Display.accountId = Display.playerName;
                Display.accountName = Display.inputText;
                Display.accountEmail = Display.creditsText;
                saveProfile();
            }
            Display.reloadPending = true;
            Display.refreshPending = true;
            Display.exitAfterSave = true;
        }
        else if (!containsValue(8) && containsValue(4)) {
            Display.errorCode = 530;
        }
        // After a successful score submission, the current counters become the committed ones and
        // are saved in record 7.
        if (containsValue(6)) {
            commitScores();
            saveScores();
        }
        // Status 434 gets the same profile save and reload marks, and also rebuilds all items.
        if (Display.currentIndex == 434) {
            if (Display.playerName != null && Display.playerName.length() > 0) {
                Display.accountId = Display.playerName;
                Display.accountName = Display.inputText;
                Display.accountEmail = Display.creditsText;
                saveProfile();
            }
            Display.reloadPending = true;
            Display.refreshPending = true;
            Display.exitAfterSave = true;
            Player.buildAllItems();
        }
        // Every successful pass ends with status 530.
        Display.errorCode = 530;
    }

    /**
     * Steps: open the connection (0), start a session (100, only the first time while firstRun is
     * 0), log in (1), send the row data (7), then submit scores (6). beginSnapshot runs before the
     * worker starts.
     */
    public static void startProfileFlow() {
        Display.lastError = 0;
        beginSnapshot();
        if (Display.firstRun == 0 && !LeaderboardLoader.sessionStarted) {
            Display.allowedValues = new int[] { 0, 100, 1, 7, 6 };
            LeaderboardLoader.sessionStarted = true;
        }
        else {
            Display.allowedValues = new int[] { 0, 1, 7, 6 };
        }
        Display.lineWidth = 0;
        startWorker(0);
    }

    /**
     * Opens the connection, adds the optional session step, then registers (3).
     */
    public static void startScoreFlow() {
        Display.lastError = 0;
        if (Display.firstRun == 0 && !LeaderboardLoader.sessionStarted) {
            Display.allowedValues = new int[] { 0, 100, 3 };
            LeaderboardLoader.sessionStarted = true;
        }
        else {
            Display.allowedValues = new int[] { 0, 3 };
        }
        Display.lineWidth = 0;
        startWorker(0);
    }

    /**
     * Opens the connection, adds the optional session step, then sends the recovery request (4).
     */
    public static void startRankFlow() {
        Display.lastError = 0;
        if (Display.firstRun == 0 && !LeaderboardLoader.sessionStarted) {
            Display.allowedValues = new int[] { 0, 100, 4 };
            LeaderboardLoader.sessionStarted = true;
        }
        else {
            Display.allowedValues = new int[] { 0, 4 };
        }
        Display.lineWidth = 0;
        startWorker(0);
    }

    public static void startBoardFlow() {
        // The queue and tag are cleared first, so only tables from this run end up in eventQueue.
        Display.eventQueue = null;
        Display.eventCode = -1;
        Display.lastError = 0;
        if (Display.firstRun == 0 && !LeaderboardLoader.sessionStarted) {
            Display.allowedValues = new int[] { 0, 100, 8 };
            LeaderboardLoader.sessionStarted = true;
        }
        else {
            Display.allowedValues = new int[] { 0, 8 };
        }
        Display.lineWidth = 0;
        startWorker(0);
    }

    /**
     * Opens the connection, adds the optional session step, then requests relations (2).
     */
    public static void startFriendFlow() {
        Display.lastError = 0;
        if (Display.firstRun == 0 && !LeaderboardLoader.sessionStarted) {
            Display.allowedValues = new int[] { 0, 100, 2 };
            LeaderboardLoader.sessionStarted = true;
        }
        else {
            Display.allowedValues = new int[] { 0, 2 };
        }
        Display.lineWidth = 0;
        startWorker(0);
    }

    /**
     * Each call starts a new worker thread, and runStateMachine watches the latest one.
     */
    private static void startWorker(final int n) {
        (Display.workerThread = new WorkerThread(0)).start();
    }

    // Sends the request for the current step of the running flow.
    private static void advanceRequest(final int n) {
        // Past the last step the loader is marked as not running, which ends the flow.
        if (n >= Display.allowedValues.length) {
            cacheManager.running = false;
            return;
        }
        // Every request uses game id 33.
        Display.gameId = 33;
        // The step after a submit changes status 454 to 436 and measures the text width again for
        // the new entry.
        if (Display.errorCode == 454) {
            Display.errorCode = 436;
            loadFrames(1);
            Display.glyphWidth = measureGlyphRun(getEntry(Display.errorCode));
        }
        // Each case sends its requests and returns; the next step is sent only when handleResponse
        // advances lineWidth.
        switch (Display.allowedValues[Display.lineWidth]) {
            case 0: {
                cacheManager.openConnection();
                return;
            }
            case 1: {
                cacheManager.login(Display.playerName, Display.inputText, Display.gameId, LeaderboardLoader.platformId, Display.deviceModel);
                return;
            }
            case 2: {
                cacheManager.requestRelations(Display.playerName2, Display.gameId);
                break;
            }
            case 3: {
                // Registration sends the entered name, input text and e-mail text, along with
                // fixed platform and role strings.
                cacheManager.register(Display.gameId, Display.playerName, Display.inputText, Display.creditsText, "mobile", "user");
                return;
            }
            case 4: {
                cacheManager.requestRecovery(Display.gameId, Display.inputLabel, "en");
                return;
            }
            case 5: {
                cacheManager.sendTimestamp(Display.playerName2, Display.gameId, new Long(System.currentTimeMillis()).toString());
                return;
            }
            case 6: {
                // Four boards are submitted, 7, 32, 33 and 34, taking their values from counters
                // 4, 17, 18 and 19.
                Display.errorCode = 454;
                loadFrames(1);
                Display.glyphWidth = measureGlyphRun(getEntry(Display.errorCode));
                cacheManager.submitScore(Display.playerName2, Display.gameId, 7, Display.counters[4], "");
                cacheManager.submitScore(Display.playerName2, Display.gameId, 32, Display.counters[17], "");
                cacheManager.submitScore(Display.playerName2, Display.gameId, 33, Display.counters[18], "");
                cacheManager.submitScore(Display.playerName2, Display.gameId, 34, Display.counters[19], "");
                return;
            }
            case 7: {
                Display.errorCode = 454;
                loadFrames(1);
                Display.glyphWidth = measureGlyphRun(getEntry(Display.errorCode));
                cacheManager.submitRows(Display.playerName2, Display.gameId, buildRowData());
                return;
            }
            case 100: {
                cacheManager.startSession();
                return;
            }
            case 12: {
                cacheManager.requestFriendList(Display.playerName2, Display.gameId, "");
                return;
            }
            case 8: {
                // entriesPerChunk -1 asks for each board's top scores; any other value asks for
                // that many entries around the player. eventCode is set to 532 through 535 before
                // each request, and handleResponse copies it into row 0 of the table it builds.
                if (Display.entriesPerChunk == -1) {
                    Display.eventCode = 532;
                    cacheManager.requestTopScores(Display.gameId, 7);
                    Display.eventCode = 533;
                    cacheManager.requestTopScores(Display.gameId, 32);
                    Display.eventCode = 534;
                    cacheManager.requestTopScores(Display.gameId, 33);
                    Display.eventCode = 535;
                    cacheManager.requestTopScores(Display.gameId, 34);
                    return;
                }
                Display.eventCode = 532;
                cacheManager.requestScoresAround(Display.playerName2, Display.gameId, 7, Display.entriesPerChunk);
                Display.eventCode = 533;
                cacheManager.requestScoresAround(Display.playerName2, Display.gameId, 32, Display.entriesPerChunk);
                Display.eventCode = 534;
                cacheManager.requestScoresAround(Display.playerName2, Display.gameId, 33, Display.entriesPerChunk);
                Display.eventCode = 535;
                cacheManager.requestScoresAround(Display.playerName2, Display.gameId, 34, Display.entriesPerChunk);
                return;
            }
            case 13: {
                cacheManager.requestProfile(Display.playerName2, Display.gameId);
                return;
            }
        }
    }
}

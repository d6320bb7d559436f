/*
 * Keeps the game's persistent state in static fields and moves it between memory and numbered
 * record entries, alongside a few drawing and input helpers for the canvas. Each save method turns
 * fields into bytes in a ByteArrayOutputStream using little-endian writeInt and writeLong, then
 * passes them to writeRecord under a fixed id: 0 for settings, 2 for achievements, 6 for the
 * profile, 7 for the timer, and slot numbers for game snapshots. Each load method reads the same
 * layout back through readRecord; if the entry is missing or empty, it writes the current values
 * instead. initState must allocate the arrays first, because the loaders fill them in place.
 * checkAchievements and checkProgressAchievements inspect BattleView and Board, unlock entries,
 * and write the achievements record only when achievementPending is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * All state and helpers are static; the only instance member, registerCanvas, stores this canvas
 * in gameHost.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    static final int[] FRAME_OPEN     = { 0, 32 };
    static final int[] FRAME_CLOSED   = { 0, 18 };
    static final int[] FRAME_WIDTH    = { 0, 66 };
    static final int[] FRAME_FPS      = { 0, 2 };

    
    static int[] clearBuf;

    static InputStream resourceStream;

    static int lastResult;
    static String labelText;
    static String infoUrl;
    
    public static byte stateByte;
    public static int coins;
    
    public static int cameraX;
    public static int cameraY;
    
    public static int glyphWidthMax;

    public static int glyphHeightMax;
    
    static short[][] frameTable;
    
    static short[][] pageCache;

    public static byte difficulty;

    public static short[][] dispatchKey;

    public static int[] dataIndices;
    public static int dataCount;

    public static int[] blockIndex;

    public static boolean busy;

    public static boolean ready = false;

    public static byte menuMode = 0;

    static int frameCounter;

    public static boolean paused;

    private static GameHost gameHost;

    public static String accountName;

    public static String accountPassword;
    
    public static String accountEmail;
    
    public static boolean hardMode;
    
    public static Hashtable resourceCache;

    /**
     * Accumulated whole seconds kept by saveTimer; the value -1 stops accumulation but the value
     * is still written.
     */
    public static long elapsedA;

    // last timer check timestamp
    public static long lastClockMillis;
    /**
     * 32 ints written to and read from the timer record, after elapsedA.
     */
    public static int[] achievementFlags;

    public static Angle[] sprites;
    public static BattleView background;
    public static int blinkTicks;

    public static int cursorY;

    public static int prevSlotA;
    public static int itemCount;

    public static boolean confirmOpen;
    public static int lastScore;

    public static int pageCount;
    
    public static boolean achievementsDirty;

    static int fadeX;
    static int fadeY;
    static int fadeWidth;
    static boolean fadeOn;
    static boolean fadeDone;
    public static byte[] saveBuffer;
    
    public static int retries;
    
    public static int[] layoutCoords;
    
    /**
     * One byte per achievement, 17 in all, as the save loop shows; the checks test for 0 before
     * calling unlockAchievement.
     */
    static byte[] achievementDone;
    
    /**
     * Two counters: index 0 holds the six mode/phase bits for achievement 13, and index 1 is
     * compared with 1000 for achievement 15.
     */
    static int[] achievementProgress;

    static int paletteSize;
    static byte[] fontData;
    static byte fontIndex;

    /**
     * Set when progress changes, so the check methods know to rewrite the achievements record;
     * they clear it after saving.
     */
    static boolean achievementPending;

    static int scrollOffset;

    /**
     * Work buffer of 648 ints: 8 header values followed by five 128-entry planes at offsets 8,
     * 136, 264, 392 and 520.
     */
    static int[] tileX;

    /**
     * Five ints persisted in the settings record; the first saveState raises index 4 to 1.
     */
    static int[] settingsValues;

    /**
     * Two rows of three ints (mode, slot, stage) that saveState fills for slots 4 and 5; every
     * entry starts at -1.
     */
    static int[][] cellCounts;

    static byte mapSeed;
    
    public static int cheatState;

    public static boolean flagDone;

    /**
     * 64-bit value stored next to each of the 17 achievement flags in record 2.
     */
    static long[] achievementValues;
    



    /**
     * Does nothing while paletteSize is 0 or negative, so the bar only appears once that value is
     * positive.
     */
    public static void paintScrollText(Graphics g) {
        if (paletteSize <= 0) return;

        setKeyCode(0);
        // The bar width is the measured glyph run of the selected line plus 14.
        int textWidth = measureGlyphRun(getLines(2 + fontData[fontIndex])) + 14;
        int baseX = scrollPosition(paletteSize, textWidth);

        // Three ranges: at or above 2667 the bar is shifted by the position it would have at 2667;
        // at or below 1333 it is shifted by the stored scrollOffset; in between it draws at x 0
        // and records baseX, so the low range later measures from that point.
        if (paletteSize >= 2667) {
            int centeredOffset = scrollPosition(2667, textWidth);
            paintBar(g, baseX - centeredOffset, 0, textWidth);
        } else if (paletteSize <= 1333) {
            paintBar(g, baseX - scrollOffset, 0, textWidth);
        } else {
            paintBar(g, 0, 0, textWidth);
            scrollOffset = baseX;
        }
    }

    /**
     * Stage milestones come first (stage 9, stage 19, the last screen), each needing positive
     * money; the last-screen branch adds the bonus and per-mode collection checks. The board and
     * progress checks further down run on every call, whatever the stage.
     */
    public static void checkAchievements() {
        if (BattleView.stage == 9) {
            if (achievementDone[1] == 0 && BattleView.money > 0) {
                unlockAchievement(1);
            }
        } else if (BattleView.stage == 19) {
            if (achievementDone[2] == 0 && BattleView.money > 0) {
                unlockAchievement(2);
            }
        } else if (BattleView.stage == ScreenConfig.screenCount - 1) {
            if (achievementDone[3] == 0 && BattleView.money > 0) {
                unlockAchievement(3);
            }
            if (BattleView.hasBonus) {
                if (achievementDone[7] == 0) {
                    unlockAchievement(7);
                }
                // unlocked only when no owned cell is of kind 5
                if (achievementDone[0] == 0) {
                    // perfect turns true at the first owned cell of kind 5; scanning all 128 cells
                    // without finding one is what unlocks achievement 0.
                    boolean perfect = false;
                    for (int i = 0; i < 128; i++) {
                        if (Board.cells[i][1] == 1 && Board.cells[i][2] == 5) {
                            perfect = true;
                            break;
                        }
                    }
                    if (!perfect) {
                        unlockAchievement(0);
                    }
                }
            }

            // Each mode requires every other slot from 0 to 3 to be collected in that mode; the
            // current slot is skipped, so with slot 2 only slots 0, 1 and 3 are tested.
            if (BattleView.mode == 0) {
                if (achievementDone[4] == 0 && BattleView.money > 0) {
                    boolean allHeroes = true;
                    for (int i = 0; i < 4; i++) {
                        if (i != BattleView.slot && !isCollected(0, i)) {
                            allHeroes = false;
                            break;
                        }
                    }
                    if (allHeroes) unlockAchievement(4);
                }
            } else if (BattleView.mode == 1) {
                if (achievementDone[5] == 0 && BattleView.money > 0) {
                    boolean allMonsters = true;
                    for (int i = 0; i < 4; i++) {
                        if (i != BattleView.slot && !isCollected(1, i)) {
                            allMonsters = false;
                            break;
                        }
                    }
                    if (allMonsters) unlockAchievement(5);
                }
            } else if (BattleView.mode == 2) {
                if (achievementDone[6] == 0 && BattleView.money > 0) {
                    boolean allBeasts = true;
                    for (int i = 0; i < 4; i++) {
                        if (i != BattleView.slot && !isCollected(2, i)) {
                            allBeasts = false;
                            break;
                        }
                    }
                    if (allBeasts) unlockAchievement(6);
                }
            }
        }

        // owned kinds and cells at their kind's highest rank
        if (achievementDone[12] == 0 || achievementDone[14] == 0) {
            // Example: with Layout.bitCount 3, allClubs is 7, so owned cells must cover kinds 0, 1
            // and 2. A cell adds to rankFiveCount when its cells[i][3] equals its kind limit minus
            // one, and five such cells unlock achievement 14.
            int clubBits = 0;
            int allClubs = (1 << Layout.bitCount) - 1;
            int rankFiveCount = 0;
            for (int i = 0; i < 128; i++) {
                if (Board.cells[i][1] == 1) {
                    int kind = Board.cells[i][2];
                    clubBits |= (1 << kind);
                    if (Board.cells[i][3] == Layout.kindLimits[kind] - 1) {
                        rankFiveCount++;
                    }
                }
            }
            if (achievementDone[12] == 0 && clubBits == allClubs) {
                unlockAchievement(12);
            }
            if (achievementDone[14] == 0 && rankFiveCount >= 5) {
                unlockAchievement(14);
            }
        }

        // one bit per mode/phase combination; all six set gives 63
        if (achievementDone[13] == 0 && !BattleView.isBusy()) {
            // Example: mode 2 with phase 1 gives bit 5 (32). A combination already recorded
            // changes nothing and leaves achievementPending alone.
            int worldBit = 1 << (BattleView.mode * 2 + BattleView.phase);
            if ((worldBit & achievementProgress[0]) == 0) {
                achievementProgress[0] |= worldBit;
                achievementPending = true;
                if (achievementProgress[0] == 63) {
                    unlockAchievement(13);
                }
            }
        }

        if (achievementDone[15] == 0 && achievementProgress[1] >= 1000) {
            unlockAchievement(15);
        }

        // Unlike checkProgressAchievements, this path also calls saveTimer, which stores the
        // seconds accumulated so far.
        if (achievementPending) {
            saveAchievements();
            achievementPending = false;
            saveTimer();
        }
    }

    /**
     * Checks score-based entries: the score of the current mode and slot, full collection across 3
     * modes by 4 slots, and the summed score of those 12 entries.
     */
    public static void checkProgressAchievements() {
        if (achievementDone[10] == 0 && BattleView.money > 0) {
            if (getScore(BattleView.mode, BattleView.slot) >= 10000) {
                unlockAchievement(10);
            }
        }

        if (achievementDone[8] == 0 && BattleView.money > 0) {
            boolean collectorDone = true;
            for (int mode = 0; mode < 3; mode++) {
                for (int ch = 0; ch < 4; ch++) {
                    if (!isCollected(mode, ch)) {
                        collectorDone = false;
                        break;
                    }
                }
                // The inner break leaves only the slot loop; this second test stops the mode loop
                // as well.
                if (!collectorDone) break;
            }
            if (collectorDone) unlockAchievement(8);
        }

        // total score over all modes and slots
        if (achievementDone[9] == 0 || achievementDone[11] == 0) {
            int totalGold = 0;
            for (int mode = 0; mode < 3; mode++) {
                for (int ch = 0; ch < 4; ch++) {
                    totalGold += getScore(mode, ch);
                }
            }
            if (achievementDone[9] == 0 && totalGold >= 50000) {
                unlockAchievement(9);
            }
            if (achievementDone[11] == 0 && totalGold >= 100000) {
                unlockAchievement(11);
            }
        }

        if (achievementPending) {
            saveAchievements();
            achievementPending = false;
        }
    }

    /**
     * Record 2 layout: for each of the 17 achievements, one flag byte and then an 8-byte value
     * (153 bytes), then the two progress ints, 161 bytes in all. Exceptions from flush,
     * writeRecord or close are caught and ignored.
     */
    private static void saveAchievements() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (achievementDone == null) initAchievements();
        for (int i = 0; i < 17; i++) {
            bos.write(achievementDone[i]);
            writeLong(bos, achievementValues[i]);
        }
        for (int i = 0; i < 2; i++) {
            writeInt(bos, achievementProgress[i]);
        }
        try {
            bos.flush();
            writeRecord(2, bos);
            bos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the layout that saveAchievements writes, in place, so the three achievement arrays
     * must already exist; a missing or empty record is replaced by the current in-memory values.
     */
    private static void loadAchievements() {
        ByteArrayInputStream bis;
        if ((bis = readRecord(2)) == null || bis.available() == 0) {
            saveAchievements();
            return;
        }
        for (int i = 0; i < 17; i++) {
            achievementDone[i] = (byte) readByte2(bis);
            achievementValues[i] = readLong(bis);
        }
        for (int i = 0; i < 2; i++) {
            achievementProgress[i] = readInt(bis);
        }
        try {
            bis.close();
        } catch (Exception e) {
        }
    }

    private static void allocWorkBuffer() {
        // Each call replaces the buffer with a fresh, all-zero array of 648 entries.
        tileX = new int[648];
        if (tileX != null) {
            for (int i = 0; i < 648; i++) tileX[i] = 0;
        }
    }

    /**
     * Takes a snapshot of the running game in tileX and writes it to the given record slot;
     * nothing is saved when money is 0 or less.
     */
    public static void saveState(int slot) {
        if (BattleView.money <= 0) return;
        if (tileX == null) {
            allocWorkBuffer();
        } else if (tileX != null) {
            for (int i = 0; i < 648; i++) tileX[i] = 0;
        }
        tileX[0] = BattleView.mode;
        tileX[1] = BattleView.slot;
        // Slot 3 stores stage + 1, so saving at stage 4 writes 5; every other slot stores the
        // current stage.
        tileX[2] = (slot == 3) ? (BattleView.stage + 1) : BattleView.stage;
        tileX[3] = BattleView.money;
        tileX[4] = BattleView.stepCount;
        tileX[5] = BattleView.hp;
        tileX[6] = BattleView.rank;
        tileX[7] = BattleView.hasBonus ? 1 : 0;
        int base = 0;
        // Only the first Board.cellCount cells are copied; the rest of each 128-entry plane stays
        // 0 from the clear above.
        for (int i = 0; i < Board.cellCount; i++) {
            tileX[base + 8 + i] = Board.cells[i][1];
            tileX[base + 128 + 8 + i] = Board.cells[i][2];
            tileX[base + 256 + 8 + i] = Board.cells[i][3];
            tileX[base + 384 + 8 + i] = Board.cells[i][18];
            tileX[base + 512 + 8 + i] = Board.cells[i][19];
        }
        writeWorkBuffer(slot);

        boolean needSave = false;
        // needSave gathers every reason to rewrite the settings record, so the record is written
        // at most once per call.
        if (settingsValues[4] == 0) {
            settingsValues[4] = 1;
            needSave = true;
        }

        if (slot == 3) {
            if (mapSeed == 0) {
                needSave = true;
                mapSeed = 1;
            }
        } else if (slot > 3) {
            // Slots 4 and 5 map to cellCounts rows 0 and 1 (for example 5 - 3 - 1 = 1); only those
            // two slots have a row.
            int modeIdx = slot - 3 - 1;
            cellCounts[modeIdx][0] = tileX[0];
            cellCounts[modeIdx][1] = tileX[1];
            cellCounts[modeIdx][2] = tileX[2];
            needSave = true;
        }
        if (needSave) saveSettings();
    }

    /**
     * Record layout: mode, slot and stage as single bytes; money, stepCount, hp and rank as 4-byte
     * ints; the bonus byte; then for each of 128 cells three bytes and two ints, 1428 bytes in
     * total. Byte fields keep only their low 8 bits, so values above 255 wrap.
     */
    private static void writeWorkBuffer(int slot) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (tileX == null) return;
        bos.write((byte) tileX[0]);
        bos.write((byte) tileX[1]);
        bos.write((byte) tileX[2]);
        writeInt(bos, tileX[3]);
        writeInt(bos, tileX[4]);
        writeInt(bos, tileX[5]);
        writeInt(bos, tileX[6]);
        bos.write((byte) tileX[7]);
        for (int i = 0; i < 128; i++) {
            bos.write((byte) tileX[8 + i]);
            bos.write((byte) tileX[136 + i]);
            bos.write((byte) tileX[264 + i]);
            writeInt(bos, tileX[392 + i]);
            writeInt(bos, tileX[520 + i]);
        }
        try {
            bos.flush();
            writeRecord(slot, bos);
            bos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads a slot record back into tileX; when the record is absent or empty, tileX is left
     * untouched.
     */
    public static void readWorkBuffer(int slot) {
        ByteArrayInputStream bis;
        if ((bis = readRecord(slot)) == null || bis.available() == 0) return;
        if (tileX == null) {
            allocWorkBuffer();
        } else if (tileX != null) {
            for (int i = 0; i < 648; i++) tileX[i] = 0;
        }
        tileX[0] = readByte2(bis);
        tileX[1] = readByte2(bis);
        tileX[2] = readByte2(bis);
        tileX[3] = readInt(bis);
        tileX[4] = readInt(bis);
        tileX[5] = readInt(bis);
        tileX[6] = readInt(bis);
        tileX[7] = readByte2(bis);
        for (int i = 0; i < 128; i++) {
            tileX[8 + i] = readByte2(bis);
            tileX[136 + i] = readByte2(bis);
            tileX[264 + i] = readByte2(bis);
            tileX[392 + i] = readInt(bis);
            tileX[520 + i] = readInt(bis);
            // Reading stops after the first cell whose plane-0 value is 0; that cell's five values
            // are still stored, and later cells stay 0 from the clear above.
            if (tileX[i + 8] == 0) break;
        }
        try {
            bis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Allocates all persisted arrays and sets their defaults. saveSettings calls it when
     * settingsValues is null, and the loaders need it first because they fill arrays in place.
     */
    private static void initState() {
        settingsValues = new int[5];
        if (settingsValues != null) { for (int i = 0; i < 5; i++) settingsValues[i] = 0; }
        mapSeed = 0;
        cellCounts = new int[2][];
        for (int i = 0; i < 2; i++) {
            cellCounts[i] = new int[3];
            if (cellCounts[i] != null) { for (int j = 0; j < 3; j++) cellCounts[i][j] = -1; }
        }
        initAchievements();
        allocWorkBuffer();
        initLayout();
    }
    
    
    //// save /////
    
    private static void writeInt(ByteArrayOutputStream bos, int v) {
        // Little-endian: 0x01020304 is written as the bytes 04 03 02 01, the order readInt
        // expects.
        bos.write((byte) (v & 0xFF));
        bos.write((byte) ((v >> 8) & 0xFF));
        bos.write((byte) ((v >> 16) & 0xFF));
        bos.write((byte) ((v >> 24) & 0xFF));
    }

    private static void writeLong(ByteArrayOutputStream bos, long v) {
        // Same least-significant-first order over eight bytes, matching readLong.
        bos.write((byte) (v & 0xFF));
        bos.write((byte) ((v >> 8) & 0xFF));
        bos.write((byte) ((v >> 16) & 0xFF));
        bos.write((byte) ((v >> 24) & 0xFF));
        bos.write((byte) ((v >> 32) & 0xFF));
        bos.write((byte) ((v >> 40) & 0xFF));
        bos.write((byte) ((v >> 48) & 0xFF));
        bos.write((byte) ((v >> 56) & 0xFF));
    }

    private static int readByte2(ByteArrayInputStream bis) {
        // Returns 0 at end of stream, so a short record reads as zeros instead of failing.
        int b; if ((b = bis.read()) == -1) return 0;;
        return b & 0xFF;
    }

    private static int readInt(ByteArrayInputStream bis) {
        // If any of the four bytes is missing, the whole value is 0, even when earlier bytes were
        // read.
        int b0; if ((b0=bis.read()) == -1) return 0;;
        int b1; if ((b1=bis.read()) == -1) return 0;;
        int b2; if ((b2=bis.read()) == -1) return 0;;
        int b3; if ((b3=bis.read()) == -1) return 0;;
        return (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
    }

    private static long readLong(ByteArrayInputStream bis) {
        // Reverses writeLong; the cast to long before each shift keeps shifts of 32 and more from
        // wrapping around an int.
        return ((long) bis.read() & 0xFF) | (((long) bis.read() & 0xFF) << 8)
             | (((long) bis.read() & 0xFF) << 16) | (((long) bis.read() & 0xFF) << 24)
             | (((long) bis.read() & 0xFF) << 32) | (((long) bis.read() & 0xFF) << 40)
             | (((long) bis.read() & 0xFF) << 48) | (((long) bis.read() & 0xFF) << 56);
    }

    public static void saveAll() {
        // Writes settings first, then the game slots through flushSlots, then achievements.
        saveSettings();
        flushSlots();
        saveAchievements();
    }

    public static void saveSettings() {
        // Record 0 layout: cheatState, five settings ints, the mapSeed byte, then the 2 by 3
        // cellCounts ints, 49 bytes in all.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Sets up defaults on demand, so saving works before any load has run.
        if (settingsValues == null) initState();
        writeInt(bos, cheatState);
        for (int i = 0; i < 5; i++) writeInt(bos, settingsValues[i]);
        bos.write(mapSeed);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) writeInt(bos, cellCounts[i][j]);
        }
        try {
            bos.flush();
            writeRecord(0, bos);
            bos.close();
        } catch (Exception e) {
        }
    }

    private static void loadSettings() {
        ByteArrayInputStream bis;
        if ((bis = readRecord(0)) == null || bis.available() == 0) {
            saveSettings();
            return;
        }
        // Fields are read in the order saveSettings writes them; short data leaves the trailing
        // values at 0, because the read helpers return 0 at end of stream.
        cheatState = readInt(bis);
        for (int i = 0; i < 5; i++) settingsValues[i] = readInt(bis);
        mapSeed = (byte) readByte2(bis);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) cellCounts[i][j] = readInt(bis);
        }
        try {
            bis.close();
        } catch (Exception e) {
        }
    }

    private static void loadAll() {
        // loadSettings and loadAchievements write into arrays that initState allocates, so
        // initState must run before this.
        loadSettings();
        loadAchievements();
        loadStats();
        loadProfile();
        loadTimer();
    }

    public static void saveIfGame() {
        // Slots are flushed only while a game background exists.
        if (background == null) return;
        flushSlots();
    }

    private static void loadProfile() {
        ByteArrayInputStream bis;
        // A missing or empty record is replaced by the current values through saveProfile.
        // Otherwise the three strings are cleared and re-read in the order saveProfile writes
        // them.
        if ((bis = readRecord(6)) == null || bis.available() == 0) {
            saveProfile();
            return;
        }
        GameCanvas.accountName = null;
        GameCanvas.accountPassword = null;
        GameCanvas.accountEmail = null;
        GameCanvas.accountName = readName(bis);
        GameCanvas.accountPassword = readEmail(bis);
        GameCanvas.accountEmail = readToken(bis);
        GameCanvas.hardMode = bis.read() != 0;
        try {
            bis.close();
        } catch (Exception e) {
        }
    }

    public static void saveProfile() {
        // Achievements are written first. Record 6 then holds the name and the password, each as
        // one length byte plus one byte per char, the email as a 4-byte length plus its bytes, and
        // finally the hardMode byte. Only the low 8 bits of each char are kept, and a null string
        // is written as length 0.
        saveAchievements();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (GameCanvas.accountName != null) {
            bos.write((byte) GameCanvas.accountName.length());
            for (int i = 0; i < GameCanvas.accountName.length(); i++) {
                bos.write((byte) (GameCanvas.accountName.charAt(i) & 0xFF));
            }
        } else {
            bos.write(0);
        }
        if (GameCanvas.accountPassword != null) {
            bos.write((byte) GameCanvas.accountPassword.length());
            for (int i = 0; i < GameCanvas.accountPassword.length(); i++) {
                bos.write((byte) (GameCanvas.accountPassword.charAt(i) & 0xFF));
            }
        } else {
            bos.write(0);
        }
        // the third string has a four-byte length
        if (GameCanvas.accountEmail != null) {
            writeInt(bos, GameCanvas.accountEmail.length());
            for (int i = 0; i < GameCanvas.accountEmail.length(); i++) {
                bos.write((byte) (GameCanvas.accountEmail.charAt(i) & 0xFF));
            }
        } else {
            writeInt(bos, 0);
        }
        bos.write(GameCanvas.hardMode ? 1 : 0);
        try {
            bos.flush();
            writeRecord(6, bos);
            bos.close();
        } catch (Exception e) {
        }
    }

    private static String readName(ByteArrayInputStream bis) {
        String name = null;
        // A length byte of 0 gives null, matching how saveProfile writes a null string; an empty
        // stream also gives null. The bytes are decoded with the platform default encoding of new
        // String(byte[]).
        if (bis != null && bis.available() != 0) {
            int SIZE = 0;
            if ((SIZE = bis.read()) == 0) {
                return null;
            }
            byte[] buf = new byte[SIZE];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) bis.read();
            }
            name = new String(buf);
        }
        return name;
    }

    private static String readEmail(ByteArrayInputStream bis) {
        return readName(bis);
    }

    private static String readToken(ByteArrayInputStream bis) {
        String token = null;
        // Same as readName, but the length is a 4-byte little-endian int, matching the email
        // field.
        if (bis != null && bis.available() != 0) {
            int len = 0;
            if ((len = readInt(bis)) == 0) {
                return null;
            }
            byte[] buf = new byte[len];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) bis.read();
            }
            token = new String(buf);
        }
        return token;
    }

    private static void loadTimer() {
        ByteArrayInputStream bis;
        // Record 7 holds elapsedA followed by the 32 achievementFlags ints.
        if ((bis = readRecord(7)) == null || bis.available() == 0) {
            saveTimer();
            return;
        }
        GameCanvas.elapsedA = readLong(bis);
        for (int i = 0; i < 32; i++) {
            GameCanvas.achievementFlags[i] = readInt(bis);
        }
        try {
            bis.close();
        } catch (Exception e) {
        }
    }

    public static void saveTimer() {
        // Adds whole seconds since lastClockMillis to elapsedA, then writes record 7. Example:
        // elapsedA 100 with 5500 ms passed gives 100 + 5 = 105; the leftover 500 ms are dropped,
        // because lastClockMillis is then reset to now.
        long now = System.currentTimeMillis();
        // adds the elapsed seconds, clamped to 0..863999940
        if (GameCanvas.elapsedA != -1) {
            GameCanvas.elapsedA = (GameCanvas.elapsedA + ((now - GameCanvas.lastClockMillis)
                / 1000) < 0 ? 0 : (GameCanvas.elapsedA + ((now - GameCanvas.lastClockMillis)
                    / 1000) > 863999940 ? 863999940 : (GameCanvas.elapsedA + ((now - GameCanvas.lastClockMillis)
                        / 1000))));
        }
        // Reset even when elapsedA is -1, so the next call measures only from this moment.
        GameCanvas.lastClockMillis = now;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeLong(bos,GameCanvas.elapsedA);
        for (int i = 0; i < 32; i++) {
            writeInt(bos,GameCanvas.achievementFlags[i]);
        }
        try {
            bos.flush();
            writeRecord(7, bos);
            bos.close();
        } catch (Exception e) {
        }
    }
    
    private static void resetSoundFlag() {
        GameCanvas.flagDone = false;
    }

    /**
     * Fixed-code wrappers around pressKey: 32772 and 32773 pass 1 as the second argument, and the
     * others pass -1.
     */
    public static void pressKey32771() {
        pressKey(32771, -1);
    }

    public static void pressKey32768() {
        pressKey(32768, -1);
    }

    public static void pressKey32769() {
        pressKey(32769, -1);
    }

    public static void pressKey32770() {
        pressKey(32770, -1);
    }

    public static void pressKey32775() {
        pressKey(32775, -1);
    }

    public static void pressKey32774() {
        pressKey(32774, -1);
    }

    public static void pressKey32772() {
        pressKey(32772, 1);
    }

    public static void pressKey32773() {
        pressKey(32773, 1);
    }

    public static void clearInput() {
        resetGame();
    }

    public static void setSoundEnabled(boolean enabled) {
        // The new flag is passed as both arguments of applySound. When the HUD has an item in slot
        // 4, that item is swapped for the one getItem returns for 117 or 118.
        GameCanvas.flagDone = enabled;
        GameCanvas.applySound(GameCanvas.flagDone, GameCanvas.flagDone);
        if (HudOverlay.items != null && HudOverlay.items[4] != null) {
            HudOverlay.setItem(4, HudOverlay.getItem(4, GameCanvas.flagDone ? 117 : 118));
        }
    }

    public static void updateBlink() {
        // Called per tick, and does nothing until sprite 75 is loaded.
        if (sprites == null || sprites[75] == null) return;

        if (blinkTicks > 0) blinkTicks--;

        // The timer is decremented on every call, but checkInput runs only once the timer is
        // negative; a press that reports the 2048 bit then toggles flagDone and starts a 20-tick
        // blink.
        if (--HudOverlay.blinkTimer < 0 && GameCanvas.checkInput(2048L, 2048L)) {
            blinkTicks = 20;
            GameCanvas.setSoundEnabled(!GameCanvas.flagDone);
            if (GameCanvas.flagDone) {
                BattleView.refresh();
            }
        }
    }

    public static void paintBlink(Graphics g) {
        if (sprites == null || sprites[75] == null) return;

        // Draws while more than 6 ticks remain, then only on odd ticks, so it flashes at 5, 3 and
        // 1 before vanishing. The y value is the smaller of layoutCoords[45] and layoutCoords[9] +
        // layoutCoords[7]; frame 0 is used when flagDone is set, otherwise frame 1.
        if (blinkTicks > 0 && (blinkTicks > 6 || (blinkTicks % 2) != 0)) {
            sprites[75].drawFrame(g, GameCanvas.flagDone ? 0 : 1, layoutCoords[43], layoutCoords[45]
                    < layoutCoords[9] + layoutCoords[7] ? layoutCoords[45]
                            : layoutCoords[9] + layoutCoords[7], 0);
        }
    }

    public final void registerCanvas() {
        // The static gameHost must already be set, or this throws NullPointerException.
        gameHost.canvas = this;
    }

    // parses e-notation such as "1.5e+3"; the character after 'e' is skipped
    private static int parseScaledInt(String s) {
        int ePos = s.indexOf('e');
        // Without an 'e', the string must be a plain integer for Integer.parseInt.
        if (ePos == -1) return Integer.parseInt(s);

        int dotPos = s.indexOf('.');
        String intPart, fracPart;

        if (dotPos == -1) {
            intPart = s.substring(0, ePos);
            fracPart = "";
        } else {
            intPart = s.substring(0, dotPos);
            fracPart = s.substring(dotPos + 1, ePos);
        }

        int scale = Integer.parseInt(s.substring(ePos + 2));

        String result = intPart + fracPart;
        // Example "1.5e+3": intPart "1", fracPart "5", scale 3, result "15". Zeros are then added
        // while scale exceeds the fraction length, giving "150" and then "1500", so the method
        // returns 1500.
        while (scale - fracPart.length() > 0) {
            result = result + "0";
            scale--;
        }
        return Integer.parseInt(result);
    }
    
}

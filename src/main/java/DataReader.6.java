/*
 * Keeps the game's shared state in static fields and drives its loading, unloading and menu
 * screens one small step per call. startSteps resets the step counter and sets the sequence
 * length. A step function such as runLoadStep or runLevelLoadStep then runs the case for the
 * current step, and advanceStep moves to the next step and reports when the last one is done.
 * Sprite sheets are read from archives in a fixed order: setArchive opens an archive, createSprite
 * builds a sheet in a slot of the shared sprites array, loadSprite fills it from the next record,
 * and closeArchive ends the archive. The file also draws tiled sprite frames and loading dots, and
 * handles the menu key and text scrolling.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method here is static, so the whole program shares one copy of this state
 * whatever instance of the canvas is shown.
 */
public final class DataReader extends Canvas implements GameConstants, Runnable {
    /**
     * Record table passed to setArchive when the "t" archive is opened in runLevelLoadStep.
     */
    private static int[] tagTableT = {0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
                                    23, 24, 25, 30, 32};
    /**
     * Record table for the "e" archive, whose sheets fill sprite slots 21 to 29.
     */
    private static int[] menuIds = {0, 1, 2, 3, 6, 7, 8, 9, 15, 18};
    /**
     * Record table for the "m" archive, which holds the per-level sheets for slots 32 to 37.
     */
    private static int[] allIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /**
     * Record table for the "s" archive, read once in step 3 of runLoadStep.
     */
    private static int[] tagTableS = {0, 1, 2};
    /**
     * Record table for the "r" archive, which is opened by every step sequence in this file.
     */
    private static int[] columnIds = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 16};
    private static String archivePrefix;
    private static String bundleKeyB;
    private static int[] archiveOffsets;
    private static int currentCount;
    private static InputStream archiveStream;
    private static boolean hasInfoUrl;
    private static String infoUrl;
    private static byte flags2;
    public static int rowHeight;
    private static int cursorX2;
    private static byte[] charWidths;
    private static byte[] buffer;
    private static byte[] buffer2;
    private static byte[] dataBytes;
    private static short[] attrTable;
    private static byte[] glyphPosX;
    private static byte[][][] mapLayers;
    private static short[][] animations;
    private static short[] cachedPageIds;
    private static short[][] bankB;
    private static short[][] bankC;
    private static byte menuState;
    /**
     * Five bank slots, allocated when the class is loaded.
     */
    private static short[][] cachedBanks = new short[5][];
    private static byte lruNext;
    private static short[][] cachedFrames;
    private static byte commandCount = 0;
    private static Player music;
    private static BackgroundTask indexTable;
    private static boolean loaderRunning;
    public static int flags;
    public static boolean hasSavedGame;
    public static String currentSong;
    public static String errorText;
    public static String email;
    public static String pendingSaveName;
    public static String authToken;
    private static String pendingSaveMeta;
    public static boolean hasNote;
    private static int coins;
    private static int resourceCount;
    private static int[] menuItems;
    private static crystaldef midlet;
    public static int difficulty;
    public static boolean gameOver;
    public static boolean exitRequested;
    public static int errorCode;
    public static int nextState;
    public static boolean canRetry;
    public static String[] labels;
    public static SpriteSheet[] sprites;
    private static SpriteSheet activeSprite;
    private static int animStep;
    private static int animPhase;
    public static Graphics backBuffer2;
    private static TowerGame gameState;
    private static int cursorTimer;
    private static boolean repeatPending;
    private static int cursorX;
    private static int cursorY;
    private static int pendingTaskId;
    public static boolean busy;
    /**
     * Index of the step that the running step function executes next; startSteps resets it to 0
     * and advanceStep increments it.
     */
    private static int fadeStep;
    /**
     * Number of steps in the current sequence; advanceStep reports completion when fadeStep
     * reaches it.
     */
    private static int fadeLevel;
    /**
     * True from startSteps until advanceStep finishes the sequence.
     */
    private static boolean dirty;
    static boolean gameOver2;
    public static byte[] saveData;
    /**
     * Holds a measured text width; startSteps stores the width of page 69 here, and
     * drawLoadingDots uses half of it to place the dots.
     */
    public static int responseCode;
    private static int inputState;
    private static int scrollOffset;
    private static int scrollDirX;
    private static int cursorRow;
    private static int cursorIndex;
    public static int[] layout;
    /**
     * Read by runLevelLoadStep as five parallel blocks of 38 entries, starting at indexes 8, 46,
     * 84, 122 and 160.
     */
    static int[] levelCells;
    public static boolean muted;
    static boolean audioReady;
    static boolean canSave;
    static boolean canLoad;

    /**
     * Tiles one cell along a straight line: vertically when x1 == x2, horizontally when y1 == y2,
     * and both ways when both hold. Whole tiles are laid from the start. If the length is not a
     * multiple of the cell size, one more cell is drawn so that it ends exactly at the far
     * coordinate and overlaps the last whole tile. For example, with y1 = 10, y2 = 45 and a height
     * of 16, tiles start at 10 and 26 (plus the cell's Y offset). The remainder tile then starts
     * at 45 - 16 + 1 = 30. The cell size is a divisor here, so it must not be zero.
     */
    static void drawEdge(Graphics g, SpriteSheet ss, int cellIdx, int x1, int x2, int y1, int y2) {
        if (x1 == x2) {
            int h = ss.cellHeight[cellIdx];
            int startY = y1 + ss.getCellY(cellIdx);
            int fullTiles = (y2 - y1) / h;
            for (int i = 0; i < fullTiles; i++) {
                ss.draw(g, cellIdx, x1, startY + i * h, 0);
            }
            int remainder = (y2 - y1) % h;
            if (remainder != 0) {
                // Aligning the last tile to y2 instead of placing it after the whole tiles keeps
                // the edge from running past the far corner.
                ss.draw(g, cellIdx, x1, (y2 + ss.getCellY(cellIdx)) - h + 1, 0);
            }
        }
        if (y1 == y2) {
            int w = ss.cellWidth[cellIdx];
            int startX = x1 + ss.getCellX(cellIdx);
            int fullTiles = (x2 - x1) / w;
            for (int i = 0; i < fullTiles; i++) {
                ss.draw(g, cellIdx, startX + i * w, y1, 0);
            }
            int remainder = (x2 - x1) % w;
            if (remainder != 0) {
                ss.draw(g, cellIdx, (x2 + ss.getCellX(cellIdx)) - w + 1, y1, 0);
            }
        }
    }

    /**
     * Draws a frame from sprite cells: four corners, four tiled edges and a centre filled
     * with the given colour.
     */
    static void drawFrameEdges(Graphics g, SpriteSheet ss, int x, int y, int w, int h,
                               int topLeft, int topEdge, int topRight, int rightEdge,
                               int bottomRight, int bottomEdge, int bottomLeft, int leftEdge,
                               int centerColor) {
        // hT is the smallest width of the top-left, left-edge and bottom-left cells, wL that of the
        // top-right, right-edge and bottom-right cells. hR is the smallest height of the top-left,
        // top-edge and top-right cells, hB that of the bottom-left, bottom-edge and bottom-right
        // cells. These four values inset the filled centre so that the fill sits under the
        // borders.
        int hT = Math.min(Math.min(ss.cellWidth[topLeft], ss.cellWidth[leftEdge]), ss.cellWidth[bottomLeft]);
        int wL = Math.min(Math.min(ss.cellWidth[topRight], ss.cellWidth[rightEdge]), ss.cellWidth[bottomRight]);
        int hR = Math.min(Math.min(ss.cellHeight[topLeft], ss.cellHeight[topEdge]), ss.cellHeight[topRight]);
        int hB = Math.min(Math.min(ss.cellHeight[bottomLeft], ss.cellHeight[bottomEdge]), ss.cellHeight[bottomRight]);
        // The centre is filled before the size test, so a box that is too small still gets its
        // background colour.
        g.setColor(centerColor);
        g.fillRect(x + hT, y + hR, (w - hT) - wL, (h - hR) - hB);
        // When the box is no larger than the summed heights of the corner cells named here, only
        // the fill is drawn and no border cells are.
        if (w <= ss.cellHeight[topLeft] + ss.cellHeight[topRight]
            || h <= ss.cellHeight[topLeft] + ss.cellHeight[bottomLeft]) {
            return;
        }
        // The right and bottom corners are drawn at x + w and y + h, so the frame's outer size
        // comes from those coordinates together with each cell's own offsets inside
        // SpriteSheet.draw.
        ss.draw(g, topLeft, x, y, 0);
        ss.draw(g, topRight, x + w, y, 0);
        ss.draw(g, bottomLeft, x, y + h, 0);
        ss.draw(g, bottomRight, x + w, y + h, 0);
        // Each edge runs between the inner sides of its two corner cells. drawEdge fits the edge
        // cell into that span and lets its last tile overlap.
        drawEdge(g, ss, topEdge, x + ss.cellWidth[topLeft], (x + w) - ss.cellWidth[topRight], y, y);
        drawEdge(g, ss, bottomEdge, x + ss.cellWidth[bottomLeft], (x + w) - ss.cellWidth[bottomRight],
                y + h, y + h);
        drawEdge(g, ss, leftEdge, x, x, y + ss.cellHeight[topLeft], (y + h) - ss.cellHeight[bottomLeft]);
        drawEdge(g, ss, rightEdge, x + w, x + w, y + ss.cellHeight[topRight], (y + h) - ss.cellHeight[bottomRight]);
    }

    // ========== Transition Management ==========

    /**
     * Starts a transition of the given type.
     */
    public static void beginTransition(int type, int param) {
        // Marks the program busy and flags a pending transition. isTransitionDone reports false
        // until repeatPending is cleared.
        busy = true;
        setIcons(67, 67);
        repeatPending = true;
        cursorX = type;
        // Type 2 starts with cursorY at 0; every other type starts at 4.
        pendingTaskId = 4;
        if (type == 2) {
            cursorY = 0;
        } else {
            cursorY = 4;
        }
    }

    /**
     * Checks if the current transition has completed.
     */
    public static boolean isTransitionDone() {
        // True once repeatPending is false. beginTransition sets it to true.
        return !repeatPending;
    }

    // ========== Loading Step Functions ==========

    /**
     * Loading step function. Each call performs one loading step. Returns true when
     * loading is complete.
     */
    private static boolean runLoadStep() {
        // Each call runs only the case matching fadeStep, then calls advanceStep. A caller repeats
        // the call, usually once per frame, until it returns true, which happens after as many
        // calls as the fadeLevel given to startSteps.
        switch (fadeStep) {
            case 0:
                // Each createSprite/loadSprite pair uses two consecutive records for one slot.
                // Here records 4 and 5 of the "r" archive go into slot 77. createSprite must come
                // first, because loadSprite uses the sheet it creates.
                setArchive("r", columnIds);
                createSprite(4, 77);
                loadSprite(5, 77);
                break;
            case 1:
                createSprite(6, 78);
                loadSprite(7, 78);
                closeArchive();
                break;
            case 2:
                // loaderRunning is set before the thread starts, so the BackgroundTask sees it as
                // true from its first run.
                loaderRunning = true;
                indexTable = new BackgroundTask();
                new Thread(indexTable).start();
                loadFontData(0);
                setTileSet(1);
                break;
            case 3:
            {
                // Unlike the other sheets, this one goes into activeSprite and not into the
                // sprites array. Record 0 builds its buffer and record 1 fills it.
                setArchive("s", tagTableS);
                seekRecord(0);
                SpriteSheet ss = new SpriteSheet();
                ss.initBuffer();
                seekRecord(1);
                ss.load();
                activeSprite = ss;
                closeArchive();
                animStep = 0;
            }
            break;
            case 4:
                drawTitleBanner();
                try {
                    // getAppProperty returns null when the JAD or manifest lacks the key. The trim
                    // call then throws, and the catch sets hasInfoUrl to false. An empty value
                    // leaves hasInfoUrl as it was.
                    infoUrl = ((MIDlet) midlet).getAppProperty("MIDlet-Info-URL").trim();
                    if (infoUrl.length() > 0) {
                        hasInfoUrl = true;
                    }
                } catch (Exception e) {
                    hasInfoUrl = false;
                }
                break;
            case 5:
                flags |= 4;
                System.gc();
                break;
        }
        return advanceStep();
    }

    /**
     * Step function for the title loading sequence. Returns true when the last step is done.
     */
    private static boolean runUnloadStep() {
        // Follows the same one-step-per-call pattern as runLoadStep. Steps 8 and any step above 14
        // have no case, so those calls only advance the counter.
        switch (fadeStep) {
            case 0:
                gameState = new TowerGame();
                // Level and stage start at -1, so no level is selected until one is set.
                TowerGame.level = -1;
                TowerGame.stage = -1;
                break;
            case 1:
                // Packs are loaded one per step, with pack 1 skipped. gameOver is raised once pack
                // 3 is in.
                loadPack(0);
                break;
            case 2:
                loadPack(2);
                break;
            case 3:
                loadPack(3);
                gameOver = true;
                break;
            case 4:
                loadPack(4);
                break;
            case 5:
                loadPack(5);
                break;
            case 6:
                loadPack(6);
                break;
            case 7:
                exitRequested = true;
                Menu.setActive(true);
                break;
            case 9:
                // Steps 9 to 13 open the "r" archive, fill slots 79 and 76, and close it again.
                // Those are the slots that step 0 of runLevelLoadStep frees.
                setArchive("r", columnIds);
                break;
            case 10:
                createSprite(8, 79);
                loadSprite(9, 79);
                break;
            case 11:
                createSprite(2, 76);
                break;
            case 12:
                loadSprite(3, 76);
                break;
            case 13:
                closeArchive();
                break;
            case 14:
                // Audio is enabled again using the muted flag for both arguments, then a track is
                // queued.
                setAudioEnabled(muted, muted);
                queueTrack(32771, -1);
                System.gc();
                break;
        }
        return advanceStep();
    }

    /**
     * Step function that frees the level resources and loads the title screen again.
     * Returns true when the last step is done.
     */
    private static boolean runFreeStep() {
        // Step 1 has no case and only advances. Step 0 frees the level, steps 2 to 8 reload the
        // title sheets, step 9 draws the background, and step 10 builds the saved-game menu.
        switch (fadeStep) {
            case 0:
                saveTimeData();
                // Clears the level sprite slots 3–18, 21–29, 32–37, 40–72, 75 and 80–82. Slots 74,
                // 76, 77, 78 and 79 are not cleared here, and prepareTextScroll reads slot 74.
                for (int i = 32; i < 38; i++) {
                    sprites[i] = null;
                }
                for (int i = 3; i < 19; i++) {
                    sprites[i] = null;
                }
                for (int i = 21; i < 30; i++) {
                    sprites[i] = null;
                }
                for (int i = 40; i < 73; i++) {
                    sprites[i] = null;
                }
                sprites[18] = null;
                sprites[80] = null;
                sprites[81] = null;
                sprites[82] = null;
                sprites[75] = null;
                // The level tables are dropped only if a TowerGame was created. Each row is nulled
                // before its outer array, so nothing keeps the rows reachable.
                if (gameState != null) {
                    TowerGame.unitWaves = null;
                    TowerGame.unitKills = null;
                    TowerGame.unitTypes = null;
                    for (int i = 0; i < 18; i++) {
                        TowerGame.unitTable[i] = null;
                    }
                    TowerGame.unitTable = null;
                    for (int i = 0; i < 4; i++) {
                        TowerGame.spawnOffsets[i] = null;
                    }
                    TowerGame.spawnOffsets = null;
                    if (UnitData.spawnSlots != null) {
                        // UnitData.rowCount and statCount must not exceed the array lengths,
                        // because every index below them is nulled.
                        for (int i = 0; i < UnitData.rowCount; i++) {
                            UnitData.spawnSlots[i] = null;
                        }
                        UnitData.spawnSlots = null;
                    }
                    UnitData.spawnCounts = null;
                    if (UnitData.unitStats != null) {
                        for (int i = 0; i < UnitData.statCount; i++) {
                            UnitData.unitStats[i] = null;
                        }
                        UnitData.unitStats = null;
                    }
                    if (TowerGame.waveRows != null) {
                        for (int i = 0; i < 2; i++) {
                            TowerGame.waveRows[i] = null;
                        }
                        TowerGame.waveRows = null;
                    }
                    if (TowerGame.waveLabels != null) {
                        for (int i = 0; i < 2; i++) {
                            TowerGame.waveLabels[i] = null;
                        }
                        TowerGame.waveLabels = null;
                    }
                    TowerGame.effectParams = null;
                    for (int i = 0; i < TowerGame.maxRows; i++) {
                        TowerGame.effectTable[i] = null;
                    }
                    TowerGame.effectTable = null;
                    for (int i = 0; i < TowerGame.maxSlots; i++) {
                        TowerGame.graphicTable[i] = null;
                    }
                    TowerGame.graphicTable = null;
                    TowerGame.graphicIds = null;
                    TowerGame.graphicFlags = null;
                    Board.freeEffects();
                    if (GameLevel.entryTable != null) {
                        for (int i = 0; i < GameLevel.slotCount; i++) {
                            if (GameLevel.entryTable[i] != null) {
                                // Rows that are already null are skipped. slotSizes[i] gives how
                                // many entries row i holds.
                                for (int j = 0; j < GameLevel.slotSizes[i]; j++) {
                                    GameLevel.entryTable[i][j] = null;
                                }
                                GameLevel.entryTable[i] = null;
                            }
                        }
                        GameLevel.entryTable = null;
                        GameLevel.slotSizes = null;
                    }
                    GameLevel.thresholds = null;
                    GameLevel.buffer = null;
                    if (GameLevel.typeFlags != null) {
                        for (int i = 0; i < GameLevel.slotTotal; i++) {
                            GameLevel.typeFlags[i] = null;
                            GameLevel.typeIndexes[i] = null;
                        }
                        GameLevel.typeFlags = null;
                        GameLevel.typeIndexes = null;
                    }
                    GameLevel.spriteIds = null;
                    GameLevel.altSpriteIds = null;
                    if (GameLevel.bonuses != null) {
                        GameLevel.bonuses = null;
                    }
                    if (GameLevel.caps != null) {
                        GameLevel.caps = null;
                    }
                    if (TowerGame.messageImages != null) {
                        for (int i = 0; i < 16; i++) {
                            TowerGame.messageImages[i] = null;
                        }
                        TowerGame.messageImages = null;
                    }
                    if (TowerGame.messageHeights != null) {
                        TowerGame.messageHeights = null;
                    }
                    if (TowerGame.towerTypes != null) {
                        TowerGame.towerTypes = null;
                    }
                    if (TowerGame.towerCosts != null) {
                        for (int i = 0; i < TowerGame.slotCount; i++) {
                            if (TowerGame.towerCosts[i] != null) {
                                TowerGame.towerCosts[i] = null;
                            }
                        }
                        TowerGame.towerCosts = null;
                    }
                    TowerGame.board = null;
                }
                // The collection runs after all references are dropped, and before the title
                // sheets are loaded in later steps.
                System.gc();
                setAudioEnabled(false, false);
                stopPlayback();
                break;
            case 2:
                // Reloads slots 76, 78 and 79 from the "r" archive. Each pair of records is split
                // across separate steps, except slot 79.
                setArchive("r", columnIds);
                break;
            case 3:
                createSprite(2, 76);
                break;
            case 4:
                loadSprite(3, 76);
                break;
            case 5:
                createSprite(6, 78);
                break;
            case 6:
                loadSprite(7, 78);
                break;
            case 7:
                createSprite(8, 79);
                loadSprite(9, 79);
                break;
            case 8:
                closeArchive();
                break;
            case 9:
                drawBackground(0);
                break;
            case 10:
                // With a saved game, the menu's error page is measured into responseCode and a
                // menu list is built and shown. Without one, the title music is enabled and queued
                // again.
                if (hasSavedGame) {
                    resetScreen();
                    errorCode = 454;
                    setTileSet(1);
                    responseCode = measureWidth(getPage(errorCode));
                    coins = 0;
                    measureMenu();
                    // The extra item 100 is offered once, on difficulty 0
                    if (difficulty == 0 && !GameFlags.extraItemShown) {
                        menuItems = new int[]{0, 100, 13, 7, 6};
                        GameFlags.extraItemShown = true;
                    } else {
                        menuItems = new int[]{0, 13, 7, 6};
                    }
                    resourceCount = 0;
                    showMenuItem(0);
                } else {
                    setAudioEnabled(muted, muted);
                    queueTrack(32771, -1);
                }
                System.gc();
                break;
        }
        return advanceStep();
    }

    /**
     * Step function that loads the resources of the current level. Returns true when the
     * last step is done.
     */
    private static boolean runLevelLoadStep() {
        // Step 0 frees the title sheets. Steps 2 to 9 load the level's own sheets. Steps 10 to 22
        // load shared sheets. Step 23 places the level's entities, and the steps from 24 load one
        // sheet per base type before the level screen is drawn.
        switch (fadeStep) {
            case 0:
                saveTimeData();
                // Slots 76, 78 and 79 are freed and audio is stopped before any level data is
                // read, so there is room for the level sheets.
                sprites[76] = null;
                sprites[78] = null;
                sprites[79] = null;
                System.gc();
                setAudioEnabled(false, false);
                stopPlayback();
                break;
            case 1:
                if ((TowerGame.level != 0 && TowerGame.level != 1 || TowerGame.stage != 0 && TowerGame.stage != 1)
                        && (TowerGame.level != 0 && TowerGame.level != 2 || TowerGame.stage != 2 && TowerGame.stage != 3)
                        && (TowerGame.level != 1 || TowerGame.stage != 2 && TowerGame.stage != 3)
                        && TowerGame.level == 2 && TowerGame.stage != 0 && TowerGame.stage == 1) {}
                break;
            case 2:
                setArchive("m", allIndices);
                // Stages 0–1 and 2–3 share one sheet. Level L takes records 4L and 4L+1 into slot
                // 32 + 2L for the low stages, and the next two records into the next slot for the
                // high stages. For example, level 1, stage 3 loads records 6 and 7 into slot 35.
                // Other level or stage values load nothing, and step 3 closes the archive all the
                // same.
                switch (TowerGame.level) {
                    case 0:
                        switch (TowerGame.stage) {
                            case 0:
                            case 1:
                                createSprite(0, 32);
                                loadSprite(1, 32);
                                break;
                            case 2:
                            case 3:
                                createSprite(2, 33);
                                loadSprite(3, 33);
                                break;
                        }
                        break;
                    case 1:
                        switch (TowerGame.stage) {
                            case 0:
                            case 1:
                                createSprite(4, 34);
                                loadSprite(5, 34);
                                break;
                            case 2:
                            case 3:
                                createSprite(6, 35);
                                loadSprite(7, 35);
                                break;
                        }
                        break;
                    case 2:
                        switch (TowerGame.stage) {
                            case 0:
                            case 1:
                                createSprite(8, 36);
                                loadSprite(9, 36);
                                break;
                            case 2:
                            case 3:
                                createSprite(10, 37);
                                loadSprite(11, 37);
                                break;
                        }
                        break;
                }
                break;
            case 3:
                closeArchive();
                // initState runs only after the level sheet is loaded and its archive closed. The
                // icon is then drawn into backBuffer2.
                TowerGame.initState(true);
                Board.drawIcon(backBuffer2);
                break;
            case 4:
                setArchive("r", columnIds);
                createSprite(0, 75);
                loadSprite(1, 75);
                break;
            case 5:
                createSprite(10, 80);
                loadSprite(11, 80);
                break;
            case 6:
                createSprite(12, 81);
                loadSprite(13, 81);
                createSprite(14, 82);
                loadSprite(15, 82);
                closeArchive();
                break;
            case 7:
                // Picks one sheet by level: level 0 uses slot 64, level 1 slot 63 and level 2 slot
                // 62. This archive stays open through step 9.
                setArchive("en", spriteIndexes);
                switch (TowerGame.level) {
                    case 0:
                        createSprite(48, 64);
                        loadSprite(49, 64);
                        break;
                    case 1:
                        createSprite(46, 63);
                        loadSprite(47, 63);
                        break;
                    case 2:
                        createSprite(44, 62);
                        loadSprite(45, 62);
                        break;
                }
                break;
            case 8:
                switch (TowerGame.level) {
                    case 0:
                        createSprite(58, 69);
                        loadSprite(59, 69);
                        break;
                    case 1:
                        createSprite(54, 67);
                        loadSprite(55, 67);
                        break;
                    case 2:
                        createSprite(62, 71);
                        loadSprite(63, 71);
                        break;
                }
                break;
            case 9:
                createSprite(64, 72);
                loadSprite(65, 72);
                closeArchive();
                break;
            case 10:
                // Steps 10 to 18 load records 2n and 2n+1 of the "e" archive into slot 21 + n, for
                // n from 0 to 8, and step 18 closes the archive.
                setArchive("e", menuIds);
                createSprite(0, 21);
                loadSprite(1, 21);
                break;
            case 11:
                createSprite(2, 22);
                loadSprite(3, 22);
                break;
            case 12:
                createSprite(4, 23);
                loadSprite(5, 23);
                break;
            case 13:
                createSprite(6, 24);
                loadSprite(7, 24);
                break;
            case 14:
                createSprite(8, 25);
                loadSprite(9, 25);
                break;
            case 15:
                createSprite(10, 26);
                loadSprite(11, 26);
                break;
            case 16:
                createSprite(12, 27);
                loadSprite(13, 27);
                break;
            case 17:
                createSprite(14, 28);
                loadSprite(15, 28);
                break;
            case 18:
                createSprite(16, 29);
                loadSprite(17, 29);
                closeArchive();
                break;
            case 19:
                TowerGame.loadLevel(TowerGame.stage);
                break;
            case 20:
                setArchive("t", tagTableT);
                // The "t" archive opened here stays open until the final default step closes it.
                // Slot 16 is filled only on levels other than 0.
                if (TowerGame.level != 0) {
                    createSprite(26, 16);
                    loadSprite(27, 16);
                }
                break;
            case 21:
                createSprite(28, 17);
                loadSprite(29, 17);
                break;
            case 22:
                createSprite(30, 18);
                loadSprite(31, 18);
                break;
            case 23: // Place entities
                // If the level is not ready, the step still advances, so entities are not placed
                // in this sequence.
                if (!TowerGame.ready) {
                    break;
                }

                {
                    int k = 0;
                    // Reads up to 38 entries and stops at the first whose kind at index k+8 is not
                    // 1, or on levels other than 0 not 8. Only a leading run of valid entries is
                    // placed, and entityCount is set to its length.
                    while (k < 38) {
                        if (!(levelCells[k + 8] == 1 || (TowerGame.level != 0 && levelCells[k + 8] == 8))) {
                            break;
                        }
                        int typeId = levelCells[k + 46];
                        int rowVal = levelCells[k + 84];
                        int xPos = levelCells[k + 122];
                        int yPos = levelCells[k + 160];

                        int x = xPos;
                        int y = rowVal;
                        int type = typeId;
                        int slot = k;
                        // Types at or above GameLevel.baseCount become kind 8; lower types become
                        // kind 1.
                        if (type >= GameLevel.baseCount) {
                            Board.setEntity(slot, 8, x, yPos);
                        } else {
                            Board.setEntity(slot, 1, x, yPos);
                        }
                        Board.entities[slot][2] = type;
                        Board.entities[slot][3] = y;
                        Board.entities[slot][13] = x;
                        Board.entities[slot][14] = yPos;
                        Board.entities[slot][20] = yPos;
                        // The grid uses 6-unit cells. For example, x = 30 and y = 45 mark the cell
                        // at column 5, row 7 as owned by this slot.
                        int col = x / 6;
                        int row = yPos / 6;
                        Board.gridOwner[row][col] = slot;
                        GameLevel.refreshRange(Board.entities[slot]);

                        Board.checkTile(levelCells[k + 122], levelCells[k + 160]);
                        k++;
                    }
                    Board.entityCount = k;
                    TowerGame.setupDone = 1;
                    if (TowerGame.level != 0) {
                        GameLevel.applyBonuses(true);
                    }
                }
                break;
            default: {
                // There is no case 24, so steps from 24 on land here with i = fadeStep - 24. Step
                // 24 loads type 0, step 25 loads type 1, and so on. Step 24 + baseCount closes the
                // "t" archive and draws the sidebar, markers and key hints.
                int i = fadeStep - 25 + 1;
                if (i < GameLevel.baseCount) {
                    // For a type whose slot number is t, records 2(t-3) and 2(t-3)+1 go into slot
                    // t. For example, t = 5 reads records 4 and 5.
                    createSprite(2 * (GameLevel.typeIndexes[i][0] - 2 - 1), GameLevel.typeIndexes[i][0]);
                    loadSprite(2 * (GameLevel.typeIndexes[i][0] - 2 - 1) + 1, GameLevel.typeIndexes[i][0]);
                } else {
                    closeArchive();
                    System.gc();
                    TowerGame.drawSidebar(backBuffer2);
                    Board.drawMarkers(backBuffer2);
                    TowerGame.setKeyHints();
                }
            }
            break;
        }
        return advanceStep();
    }

    /**
     * Precondition: an archive is open, and sprites[spriteSlot] was built by createSprite from the
     * record before index.
     */
    public static void loadSprite(int index, int spriteSlot) {
        seekRecord(index);
        sprites[spriteSlot].load();
    }

    /**
     * Seeks the record, then builds a new sheet's buffer in the slot and replaces whatever the
     * slot held. A sheet with only one frame shows frame 0 at once and releases its buffer.
     */
    public static void createSprite(int index, int spriteSlot) {
        seekRecord(index);
        sprites[spriteSlot] = new SpriteSheet();
        sprites[spriteSlot].initBuffer();
        System.gc();
        if (sprites[spriteSlot].buffer.frameCount == 1) {
            sprites[spriteSlot].buffer.showFrame(0);
            sprites[spriteSlot].buffer.release();
        }
    }

    /**
     * Starts a step sequence of the given length.
     */
    private static void startSteps(int i) {
        // Resets the step counter and stores the sequence length i. The width of page 69 goes into
        // responseCode for drawLoadingDots. saveData is dropped at the start of every sequence.
        dirty = true;
        saveData = null;
        fadeStep = 0;
        fadeLevel = i;
        setTileSet(1);
        responseCode = measureWidth(getPage(69));
        setIcons(67, 67);
    }

    /**
     * Advances one step in the current sequential operation.
     */
    private static boolean advanceStep() {
        // Uses == on the incremented counter, so it returns true exactly once. Later calls keep
        // raising fadeStep and never return true again, and with a length of 0 it never returns
        // true.
        System.gc();
        fadeStep++;
        if (fadeStep == fadeLevel) {
            dirty = false;
            return true;
        }
        return false;
    }

    // ========== Loading Dots Animation ==========

    /**
     * Draws animated loading dots at the specified position.
     */
    static void drawLoadingDots(Graphics g, int textId, int x, int y, int frame) {
        // The dots start half the stored width to the right of x. Frame 0, 1 or 2 modulo 3 gives
        // one, two or three dots; for example, frame 7 gives one dot. A negative frame leaves a
        // negative remainder, and no dots are drawn.
        setTileSet(1);
        drawPageText(g, textId, x, y, 33);
        switch (frame % 3) {
            case 0:
                drawString(g, ".", x + responseCode / 2, y, 36);
                return;
            case 1:
                drawString(g, "..", x + responseCode / 2, y, 36);
                return;
            case 2:
                drawString(g, "...", x + responseCode / 2, y, 36);
                return;
        }
    }

    /**
     * Counts down the blink timer and, once the menu delay has run out, rebuilds the menu
     * when key 32 is pressed.
     */
    private static void updateFrame() {
        // The timer counts down and jumps from -12 back to 12, so it repeats every 24 calls
        // whether or not the menu is handled below.
        cursorTimer--;
        if (cursorTimer <= -12) {
            cursorTimer = 12;
        }

        // While Menu.delay is zero or more, the key is not read and only the delay counts down.
        if (Menu.delay >= 0) {
            Menu.delay--;
            return;
        }

        if (isTapped(32L, 32L)) {
            gameOver2 = true;
            cursorTimer = -1;
            System.gc();
            beginTransition(2, 0);
            drawBackground(0);
            setNextScreen(80);
            if (canRetry) {
                // With a note and a stored save name, the saved name, token and metadata are
                // restored into the current fields and the version overlay is drawn. Without a
                // note, the same restore happens minus the overlay. Without a name, pages 422 and
                // 424 are released.
                if (hasNote && pendingSaveName != null && pendingSaveName.length() > 0) {
                    currentSong = pendingSaveName;
                    errorText = authToken;
                    email = pendingSaveMeta;
                    audioReady = true;
                    canSave = true;
                    canLoad = true;
                    setPageFromString(55, pendingSaveName);
                    linkPage(56, 438);
                    Menu.showOptions(true);
                    Menu.setOption(50, -1);
                    nextState = 434;
                    errorCode = 435;
                    Menu.drawVersionOverlay();
                    setIcons(67, 67);
                } else {
                    if (pendingSaveName != null && pendingSaveName.length() > 0) {
                        currentSong = pendingSaveName;
                        errorText = authToken;
                        email = pendingSaveMeta;
                        audioReady = true;
                        canSave = true;
                        canLoad = true;
                        setPageFromString(55, pendingSaveName);
                        linkPage(56, 438);
                        Menu.showOptions(true);
                    } else {
                        releasePage(422);
                        releasePage(424);
                        Menu.showOptions(true);
                    }
                    Menu.setOption(50, -1);
                }
                resetScreen();
            } else {
                Menu.setOption(0, -1);
            }

            // The key state is cleared after every handled press, on each branch.
            resetKeyState();
        }
    }

    /**
     * Lays out the given text for scrolling and resets the scroll when the text or item changes.
     */
    static void prepareTextScroll(int track, int width) {
        setTileSet(0);
        // The text width is layout[36] minus three times 8 percent of layout[0] minus the width of
        // cell 20 of slot 74. Integer division happens before the times three. For example,
        // layout[0] = 176 gives 1408 / 100 = 14, times 3 = 42. The number of wrapped lines is
        // stored in inputState.
        inputState = countLinesOf(track, layout[36] - 8 * layout[0] / 100 * 3 - sprites[74].cellWidth[20]);
        int selected = Menu.selected;
        boolean wideItem = selected == 34 || selected == 35;
        int lastRow = Menu.itemOffsets[Menu.selected] - 1;
        // The scroll is reset when either argument differs from the values last stored. For menu
        // items 34 and 35 it is also reset whenever track is not the item's last row, which is
        // itemOffsets[selected] - 1.
        if (cursorIndex != width || cursorRow != track || (wideItem && track != lastRow)) {
            scrollOffset = 0;
            scrollDirX = 0;
            cursorIndex = width;
            cursorRow = track;
        }
        setNextScreen(107);
    }

}

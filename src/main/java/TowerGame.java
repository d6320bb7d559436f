/*
 * Runs one tower-defence round as a static state machine. The constructor and initState allocate
 * per-world tables, and loadLevel reads a map chunk and resets per-level values. Each frame,
 * update advances whatever the int field state selects, and render draws the board, the scrolling
 * message bar, the HUD numbers and that state's panel. Overlay states 8, 9, 15 and 16 store the
 * state they were opened from in returnState; 8, 9 and 15 restore it when closed, and setState(10)
 * or setState(12) ends the round by scoring and saving statistics. Board.objects rows are shared:
 * slots below 38 hold towers, 38 to 67 enemies, 68 one kind-7 object, and 69 to 107 projectiles
 * and impacts. initState(false) must run before initState(true), which must run before loadLevel,
 * because each later call only clears arrays an earlier one allocated.
 */
import javax.microedition.lcdui.Graphics;

final class TowerGame
{
    public static Board board;
    /**
     * Selects the per-world tables, music and special animations for worlds 0, 1 and 2. Combined
     * with stage as (world << 2) + stage, it indexes stageColors and the per-stage stat slot.
     * Combined with a level index the same way, it picks the map chunk in loadLevel.
     */
    public static int world;
    public static int stage;
    /**
     * Amount added to bonus by each settleWave. It restarts at economyRates[4], and reduceGold
     * lowers it by 5 per qualifying purchase, never below 0.
     */
    private static int timeBonus;
    /**
     * Sum of the timeBonus values collected during the level. It seeds earnedMoney at round end
     * and appears as its own score line.
     */
    static int bonus;
    /**
     * Sub-state of state 2. 0 waits for the selector frame to reach its size, 1 waits for a key,
     * and 2 steps through the wave's groups each time the frame settles.
     */
    static int attackState;
    /**
     * Frame counter of state 11 that stops climbing at 17. settleWave runs on frame 2, and the
     * summary and the continue key appear from frame 16.
     */
    static int waveCount;
    /**
     * State resumed when an overlay state closes or a special animation ends. Only setState writes
     * it, and only when the previous state was not itself an overlay.
     */
    static int returnState;
    /**
     * Incremented once per update call; used to time blinking icons and looping animation frames.
     */
    static int frameCount;
    static int menuCursor;
    static int level;
    /**
     * Current state number, switched on by both update and render. Changing it through setState
     * also records returnState, runs entry actions and refreshes the soft keys.
     */
    static int state;
    /**
     * Final score of the round: bonus plus the clamped score computed in setState, capped at
     * 99999999.
     */
    private static int earnedMoney;
    /**
     * Money, kept between 0 and 99999 by addBudget. It starts at 40 on a fresh level, or at the
     * saved value on a replay.
     */
    static int budget;
    /**
     * Last money value the HUD used. -1000 forces the money icon to be redrawn, and render
     * repaints the digits whenever this differs from budget.
     */
    private static int cachedX;
    /**
     * Running total of money actually removed from budget by addBudget; added into stats[3] at
     * round end.
     */
    static int livesLeft;
    static int waveIndex;
    /**
     * Number substituted into messages 162 and 163 by settleWave.
     */
    static int messageValue;
    /**
     * Per enemy type, a value settleWave reports with message 162 when it is non-zero; cleared
     * after every wave.
     */
    static int[] unitWaves;
    /**
     * Per enemy type, an amount settleWave adds to inventory[1]; cleared after every wave.
     */
    static int[] unitKills;
    /**
     * 0 on a fresh level and 1 on a replay. It becomes 2 once key mask 4096 is used in state 7,
     * and 3 after settleWave. The special picker only lets a special be bought in mode 2.
     */
    static int mode;
    /**
     * In state 2, a value of 1 lets key mask 4096 skip the remaining groups. It also makes the
     * finished intro return to returnState instead of going through state 6.
     */
    static int pending;
    /**
     * Remaining health. checkRoundEnd loses the round at zero or below, specials are paid from it,
     * and it feeds both the score and the interest percentage in settleWave.
     */
    static int hitPoints;
    private static int cachedY;
    private static int lastStep;
    private static int lastDamage;
    /**
     * Index of the special being shown or used: 0 or 1, or -1 after clearSelection. It selects the
     * waveRows row, the specialTexts row and the animation branch in state 17.
     */
    static int selectedTower;
    /**
     * Per boss index, checked by settleWave after the last wave. A value of 1 grants an inventory
     * item; 0 shows message 163 with that boss's value.
     */
    static int[] hitCounts;
    /**
     * Checked by checkRoundEnd: at zero or below in state 7 the wave ends. reduceGold also applies
     * its penalty when it is exactly zero.
     */
    static int timer;
    static int unitCount;
    static int reservedValue;
    static int[] slotState;
    /**
     * Zeroed by initState(true), by loadLevel, and by any special whose effectParams[7] is set.
     */
    static int[] slotFlags;
    /**
     * When true, the next state 7 update applies the selected special's effects once and then
     * clears this flag.
     */
    static boolean actionPending;
    /**
     * True while a saved level is replayed. loadLevel then restores progress from
     * DataReader.savedState, and the end of the state 2 intro clears it.
     */
    static boolean replay;
    /**
     * Flipped by key mask 4096 in state 7; chooses between left soft key labels 181 and 182.
     */
    static boolean speedToggle;
    /**
     * Value speedToggle had before its latest flip. While true, state 7 does not call Board.step.
     */
    static boolean speedSaved;
    /**
     * Economy constants: [0] points per wave, [1] per hit point, [2] per unit of money, [3] bonus
     * when no special was used, [4] the starting timeBonus.
     */
    private static int[] economyRates;
    /**
     * Cleared once a special is used. It decides whether the economyRates[3] bonus is scored and
     * which result title is shown.
     */
    static boolean bonusAllowed;
    static boolean stageFlag;
    /**
     * Number of boss entries settleWave checks after the last wave: 3 in worlds 0 and 1, 4 in
     * world 2.
     */
    private static int bossCount;
    private static int panelWidth;
    static int hudY;
    /**
     * Animated height of the state 2 frame. update moves it toward selectorTarget by at most 15
     * per frame, and setSelectorSize keeps both between 15 and layout[15].
     */
    private static int selectorX;
    private static int selectorTarget;
    /**
     * Tower icons per picker page: 5 in world 1, 6 otherwise. Worlds 1 and 2 split the tower list
     * into two pages at this index.
     */
    private static int iconsPerPage;
    static int cursorPos;
    /**
     * 0 until the start message 105 has been queued this level, then 1.
     */
    public static int announced;
    /**
     * Scroll position of the head message, in hundredths of a line. update counts it down, and at
     * 0 the head message is dropped.
     */
    private static int pageOffset;
    /**
     * Y at which the message bar text was last drawn. -1000 forces the next render to repaint the
     * bar.
     */
    public static int scrollY;
    /**
     * Total wrapped line count of every queued message; compared with the visible line count to
     * pick the scroll speed.
     */
    public static int totalWidth;
    public static int messageCount;
    /**
     * Queue of up to 16 messages with their wrapped line counts in messageHeights. Index 0 is the
     * one currently scrolling.
     */
    public static short[][] messageImages;
    public static int[] messageHeights;
    /**
     * Icon labels for money (A) and hit points (B). render creates them on first use, and
     * drawSummary reuses them.
     */
    private static Label pricePanelA;
    private static Label pricePanelB;
    /**
     * Title text ids indexed by pendingTower. Index 0 holds -1 and is never drawn, because
     * drawInfoPanel skips pendingTower 0.
     */
    public static int[] resultTitles;
    private static int resultTitleCount;
    /**
     * Result title index, with pendingTimer as a countdown set to 5 by setPendingTimer. The result
     * panel and its key wait for the countdown to reach 0.
     */
    private static int pendingTower;
    private static int pendingTimer;
    /**
     * Two gradient colors per (world << 2) + stage, used for the sidebar, the wave preview strip
     * and the message area.
     */
    public static int[][] stageColors;
    public static int stageColorCount;
    private static int colorsPerStage;
    private static int bgColor;
    /**
     * barX, barW, barH, panelTop and bgColor describe the message bar rectangle. drawSidebar sets
     * them, and render and update read them.
     */
    private static int barX;
    private static int barW;
    public static int panelTop;
    private static int barH;
    public static boolean messageFlag;
    /**
     * Column counter passed to drawRangeRing in states 0 and 22. While above zero it is also shown
     * as a number in a box.
     */
    public static int fadeTime;
    /**
     * Sheet ids for impact animations, indexed by the source object kind that spawnImpact stores
     * in column 24.
     */
    public static int[] projectileSprites;
    private static int projectileSpriteCount;
    /**
     * 18 spark slots of 6 ints: [0] active flag, [1] and [2] position, [3] and [4] per-step
     * movement.
     */
    static int[][] sparks;
    /**
     * Per direction: x step, y step, then two axis selectors that addSpark uses to offset sparks
     * sideways.
     */
    static int[][] sparkDirections;
    /**
     * Per special: [0] sprite sheet, [1] hit point cost, and [2] to [8], which are copied into
     * effectParams[1] to [7].
     */
    public static int[][] waveRows;
    /**
     * Per special text ids: [0] title and [1] description, both read by drawSelectionPanel.
     */
    public static int[][] specialTexts;
    /**
     * Set when a used special has effectParams[6]; cleared by clearSelection.
     */
    public static boolean buffActive;
    /**
     * [0] is non-zero while a special is in force. [1] to [7] are the percentages and switches
     * copied from waveRows when it is applied.
     */
    public static int[] effectParams;
    /**
     * phase steps through the special 0 animation and subPhase through special 1; tickCount times
     * the waits in both.
     */
    private static int phase;
    private static int subPhase;
    private static int tickCount;
    /**
     * Row count of effectTable: 4 in worlds 0 and 1, 45 in world 2.
     */
    static int maxRows;
    /**
     * Moving bodies of the special animation. Columns: [0] active, [1] x, [2] y, [3] dx, [4] dy,
     * [5] x acceleration, [6] y acceleration, [7] orbit angle, [8] orbit radius, [9] and [11]
     * frame counters, [10] frame base.
     */
    public static int[][] effectTable;
    /**
     * Slot count of graphicTable: 50 in world 0, 70 in worlds 1 and 2.
     */
    static int maxSlots;
    /**
     * Particles of the special animation. Columns: [0] type (0 is free), [1] x, [2] y, [3] dx, [4]
     * dy, [5] and [6] acceleration, [7] remaining life in world 0 or frame count in world 2, [8]
     * frames drawn.
     */
    public static int[][] graphicTable;
    /**
     * Sheet id per particle type, with a palette per type in graphicFlags. Index 0 is -1 because
     * type 0 marks a free slot and is never drawn.
     */
    public static int[] graphicIds;
    public static int[] graphicFlags;
    private static int spriteCount;
    /**
     * True while a travelling body of the special is on screen. In world 2 it hides the shadow
     * under special 1.
     */
    private static boolean waveActive;
    /**
     * Bodies spawned so far by special 0 in world 2; spawning stops at maxRows.
     */
    private static int spawnCount;

    /**
     * Builds the board and runs the level-independent allocation. Per-world setup waits for
     * initState(true).
     */
    TowerGame() {
        board = new Board();
        initState(false);
    }

    /**
     * With resume false, this allocates the economy, slot and scratch arrays and drops
     * level-specific references, then returns. With resume true, it rebuilds every per-world
     * table, clears the shared arrays and resets the cursor fields. A world outside 0 to 2 leaves
     * the per-world tables as they were.
     */
    static void initState(boolean resume) {
        if (!resume) {
            replay = false;
            unitWaves = null;
            unitKills = null;
            hitCounts = new int[4];
            slotState = new int[256];
            slotFlags = new int[256];
            economyRates = new int[] { 100, 200, 1, 1000, 30 };
            Board.init(false);
            // Scratch list of 16 pairs. applyDamage keeps its three nearest splash targets here as
            // [0] object index and [1] squared distance.
            UnitData.tileRows = new int[16][];
            for (int i = 0; i < 16; ++i) {
                UnitData.tileRows[i] = new int[2];
            }
            bossCount = 0;
            Board.spawnPoints = null;
            Board.routeCache = null;
            Board.routeTable = null;
            pricePanelB = null;
            pricePanelA = null;
            return;
        }
        // A world other than 0 to 2 keeps the bossCount from before.
        switch (world) {
            case 0:
            case 1: {
                bossCount = 3;
                break;
            }
            case 2: {
                bossCount = 4;
                break;
            }
        }
        // The null checks let the clear loops run safely even if initState(false) never allocated
        // these arrays.
        if (hitCounts != null) {
            for (int i = 0; i < 4; ++i) {
                hitCounts[i] = 0;
            }
        }
        if (slotState != null) {
            for (int i = 0; i < 256; ++i) {
                slotState[i] = 0;
            }
        }
        if (slotFlags != null) {
            for (int i = 0; i < 256; ++i) {
                slotFlags[i] = 0;
            }
        }
        Board.init(true);
        switch (world) {
            case 0: {
                // The order matters: position i is the sheet drawn for impacts whose source had
                // kind i, through column 24.
                int[] ids = { 23, 21, 23, 26, 24, 22 };
                projectileSpriteCount = 6;
                projectileSprites = new int[6];
                System.arraycopy(ids, 0, projectileSprites, 0, projectileSpriteCount);
                break;
            }
            case 1: {
                int[] ids = { 23, 25, 23, 26, 24, 22, 23 };
                projectileSpriteCount = 7;
                projectileSprites = new int[7];
                System.arraycopy(ids, 0, projectileSprites, 0, projectileSpriteCount);
                break;
            }
            case 2: {
                int[] ids = { 23, 25, 23, 26, 24, 22, 23, 21, 24 };
                projectileSpriteCount = 9;
                projectileSprites = new int[9];
                System.arraycopy(ids, 0, projectileSprites, 0, projectileSpriteCount);
                break;
            }
        }
        // Sparks are reallocated on every resume, so any sparks live before the call are
        // discarded.
        sparks = new int[18][];
        for (int i = 0; i < 18; ++i) {
            sparks[i] = new int[6];
        }
        clearSparks();
        sparkDirections = new int[4][];
        // Rows are up, left, down and right steps of 4. The last two entries mark which axis is
        // perpendicular to the step.
        int[][] directions = { { 0, -4, 1, 0 }, { -4, 0, 0, 1 }, { 0, 4, 1, 0 }, { 4, 0, 0, 1 } };
        for (int i = 0; i < 4; ++i) {
            sparkDirections[i] = new int[4];
            System.arraycopy(directions[i], 0, sparkDirections[i], 0, 4);
        }
        UnitData.initTables();
        waveRows = new int[2][];
        for (int i = 0; i < 2; ++i) {
            waveRows[i] = new int[9];
        }
        switch (world) {
            case 0: {
                // The nine values per special follow the layout documented on waveRows; for
                // example, world 0 special 0 costs 5 hit points.
                int[][] rows = { { 69, 5, 0, 100, 0, 100, 0, 0, 0 }, { 64, 5, 50, 0, 0, 0, 50, 0, 0 } };
                for (int i = 0; i < 2; ++i) {
                    System.arraycopy(rows[i], 0, waveRows[i], 0, 9);
                }
                break;
            }
            case 1: {
                int[][] rows = { { 63, 5, 70, 0, 0, 0, 0, 0, 0 }, { 67, 5, 0, 0, 0, 0, 0, 0, 100 } };
                for (int i = 0; i < 2; ++i) {
                    System.arraycopy(rows[i], 0, waveRows[i], 0, 9);
                }
                break;
            }
            case 2: {
                int[][] rows = { { 71, 2, 25, 0, 0, 0, 0, 0, 0 }, { 62, 5, 0, 100, 100, 0, 0, 0, 0 } };
                for (int i = 0; i < 2; ++i) {
                    System.arraycopy(rows[i], 0, waveRows[i], 0, 9);
                }
                break;
            }
        }
        specialTexts = new int[2][];
        for (int i = 0; i < 2; ++i) {
            specialTexts[i] = new int[3];
        }
        switch (world) {
            case 0: {
                int[][] texts = { { 569, 581, 575 }, { 570, 582, 576 } };
                for (int i = 0; i < 2; ++i) {
                    System.arraycopy(texts[i], 0, specialTexts[i], 0, 3);
                }
                break;
            }
            case 1: {
                int[][] texts = { { 571, 583, 577 }, { 572, 584, 579 } };
                for (int i = 0; i < 2; ++i) {
                    System.arraycopy(texts[i], 0, specialTexts[i], 0, 3);
                }
                break;
            }
            case 2: {
                int[][] texts = { { 573, 585, 578 }, { 574, 586, 580 } };
                for (int i = 0; i < 2; ++i) {
                    System.arraycopy(texts[i], 0, specialTexts[i], 0, 3);
                }
                break;
            }
        }
        effectParams = new int[8];
        switch (world) {
            case 0: {
                // maxRows and maxSlots must be set before effectTable and graphicTable are sized
                // below. resetEffects and the animation loops iterate up to these counts.
                maxRows = 4;
                maxSlots = 50;
                // graphicIds and graphicFlags are indexed by particle type, so their length limits
                // the types addGraphic may be given: 1 to 3 in worlds 0 and 1, 1 to 2 in world 2.
                int[] ids = { -1, 27, 21, 25 };
                spriteCount = 4;
                graphicIds = new int[4];
                System.arraycopy(ids, 0, graphicIds, 0, spriteCount);
                int[] flags = { 0, 2, 0, 0 };
                graphicFlags = new int[spriteCount];
                System.arraycopy(flags, 0, graphicFlags, 0, spriteCount);
                break;
            }
            case 1: {
                maxRows = 4;
                maxSlots = 70;
                int[] ids = { -1, 27, 21, 27 };
                spriteCount = 4;
                graphicIds = new int[4];
                System.arraycopy(ids, 0, graphicIds, 0, spriteCount);
                int[] flags = { 0, 2, 0, 0 };
                graphicFlags = new int[spriteCount];
                System.arraycopy(flags, 0, graphicFlags, 0, spriteCount);
                break;
            }
            case 2: {
                maxRows = 45;
                maxSlots = 70;
                int[] ids = { -1, 23, 27 };
                spriteCount = 3;
                graphicIds = new int[3];
                System.arraycopy(ids, 0, graphicIds, 0, spriteCount);
                int[] flags = { 0, 0, 0 };
                graphicFlags = new int[spriteCount];
                System.arraycopy(flags, 0, graphicFlags, 0, spriteCount);
                break;
            }
        }
        effectTable = new int[maxRows][];
        for (int i = 0; i < maxRows; ++i) {
            effectTable[i] = new int[12];
        }
        graphicTable = new int[maxSlots][];
        for (int i = 0; i < maxSlots; ++i) {
            graphicTable[i] = new int[9];
        }
        Board.reset();
        GameLevel.init();
        initHud();
        // Blanks the whole back buffer so nothing from a previous world shows through before
        // drawSidebar repaints it.
        DataReader.backBuffer.setColor(0);
        DataReader.backBuffer.fillRect(0, 0, DataReader.bufferWidth, DataReader.bufferHeight);
        // Resets cursor and pointer coordinates, and sets buildType and inputMode to -1, meaning
        // nothing is being built and no input mode is active.
        Board.cursorX = 0;
        Board.cursorY = 0;
        Board.tileX = 0;
        Board.tileY = 0;
        Board.pointerX = 0;
        Board.pointerY = 0;
        Board.buildType = -1;
        Board.inputMode = -1;
    }

    /**
     * Loads map chunk (world << 2) + levelIndex and records spawn tiles. It then resets per-level
     * counters, either fresh or from the replay save, and rebuilds the occupancy grid and segment
     * lengths. It ends in state 0, the wave preview animation. It relies on initState(true) having
     * allocated effectTable, graphicTable and the Board arrays.
     */
    public static void loadLevel(int levelIndex) {
        level = levelIndex;
        Board.setLevel(levelIndex);
        Board.reset();
        DataReader.openResource("st", DataReader.resourceMode);
        // The chunk holds one width byte, one height byte, then one byte per tile in row-major
        // order; each level of a world has its own chunk.
        DataReader.data = DataReader.readChunk((world << 2) + levelIndex);
        int pos = 0;
        // Masking with 0xFF reads each byte as 0 to 255 rather than as a signed Java byte.
        Board.mapWidth = DataReader.data[0] & 0xFF;
        ++pos;
        Board.mapHeight = DataReader.data[1] & 0xFF;
        ++pos;
        Board.spawnCount = 0;
        for (int row = 0; row < Board.mapHeight; ++row) {
            for (int col = 0; col < Board.mapWidth; ++col) {
                Board.tiles[row][col] = DataReader.data[pos] & 0xFF;
                ++pos;
                // Tiles of value 2 or 3 are recorded as spawn points: column, row and tile value.
                // Board.spawnPoints must have room for every such tile in the map.
                if (Board.tiles[row][col] == 2 || Board.tiles[row][col] == 3) {
                    Board.spawnPoints[Board.spawnCount][0] = col;
                    Board.spawnPoints[Board.spawnCount][1] = row;
                    Board.spawnPoints[Board.spawnCount][2] = Board.tiles[row][col];
                    ++Board.spawnCount;
                }
            }
        }
        DataReader.closeResource();
        DataReader.data = null;
        // The chunk bytes are no longer needed once the tile grid is filled, so the reference is
        // dropped before asking for collection.
        System.gc();
        pendingTower = 0;
        pendingTimer = 0;
        speedToggle = false;
        cursorPos = 0;
        timer = 0;
        speedSaved = false;
        pending = 0;
        actionPending = false;
        timeBonus = economyRates[4];
        unitWaves = null;
        // Both per-type arrays are recreated at the size UnitData.initTables set, so counts from a
        // previous level never carry over.
        unitWaves = new int[UnitData.statCount];
        unitKills = null;
        unitKills = new int[UnitData.statCount];
        // -1000 differs from any real value, so the next render redraws both HUD icons and their
        // digits.
        cachedX = -1000;
        cachedY = -1000;
        // A fresh level starts with 40 money and 20 hit points. A replay restores wave, health,
        // money, spent total, bonus and the bonus flag from savedState[2] to [7] and sets mode 1.
        if (!replay) {
            earnedMoney = 0;
            budget = 40;
            livesLeft = 0;
            waveIndex = 0;
            hitPoints = 20;
            bonus = 0;
            bonusAllowed = true;
            mode = 0;
            // With a debug wave configured, money is set to 99999 and play jumps to that wave;
            // waveIndex is one less because the value is 1-based.
            if (DataReader.debugWave != -1) {
                budget = 99999;
                waveIndex = DataReader.debugWave - 1;
            }
        }
        else {
            waveIndex = DataReader.savedState[2];
            hitPoints = DataReader.savedState[3];
            budget = DataReader.savedState[4];
            livesLeft = DataReader.savedState[5];
            bonus = DataReader.savedState[6];
            bonusAllowed = (DataReader.savedState[7] == 1);
            mode = 1;
        }
        if (hitCounts != null) {
            for (int i = 0; i < 4; ++i) {
                hitCounts[i] = 0;
            }
        }
        unitCount = 0;
        Board.buildType = -1;
        lastStep = 10;
        cursorPos = 0;
        Board.clear();
        Board.inputMode = -1;
        // Places the pointer just right of the map area at the map's bottom edge.
        Board.cursorX = DataReader.layout[6] + DataReader.layout[8] + 5;
        Board.cursorY = DataReader.layout[7] + DataReader.layout[9];
        Board.tileX = 20;
        Board.tileY = 20;
        Board.buildType = -1;
        Board.elapsed = 0L;
        Board.setMode(1);
        Board.moveCursorTo(Board.tileX, Board.tileY);
        // Slot 68 receives a kind-7 object. Its column 20 is set from the tile y times 6, matching
        // the /6 tile mapping used for occupancy below.
        Board.spawnObject(68, 7, 0, 0);
        Board.objects[68][20] = Board.tileY * 6;
        resetEffects();
        Board.canBuild = false;
        Board.selectedObject = -1;
        Board.hoverObject = -1;
        // Each non-null row of the 40-by-40 occupancy grid is reset to -1, meaning no tower on
        // that tile.
        for (int row = 0; row < 40; ++row) {
            if (Board.occupancy[row] != null) {
                for (int col = 0; col < 40; ++col) {
                    Board.occupancy[row][col] = -1;
                }
            }
        }
        for (int i = 0; i < 6; ++i) {
            if (Board.pathFlags[i] != null) {
                for (int j = 0; j < 4; ++j) {
                    Board.pathFlags[i][j] = 0;
                }
            }
        }
        // Each path segment stores its length and its unit direction in 8.8 fixed point. For
        // example, dx 30 and dy 40 give length 50, x step 30*256/50 = 153 and y step 40*256/50 =
        // 204. A zero length is raised to 1 so the divisions cannot fail.
        for (int i = 0; i < Board.segmentCount; ++i) {
            int dx = Board.waypoints[Board.segments[i][1]][0] - Board.waypoints[Board.segments[i][0]][0];
            int dy = Board.waypoints[Board.segments[i][1]][1] - Board.waypoints[Board.segments[i][0]][1];
            Board.segmentLengths[i][0] = DataReader.sqrt(dx * dx + dy * dy);
            if (Board.segmentLengths[i][0] <= 0) {
                Board.segmentLengths[i][0] = 1;
            }
            Board.segmentLengths[i][1] = (dx << 8) / Board.segmentLengths[i][0];
            Board.segmentLengths[i][2] = (dy << 8) / Board.segmentLengths[i][0];
        }
        // Towers already present (type 1 in slots 0 to 37) are registered on the tile they stand
        // on. Dividing the position by 6 gives the tile column and row.
        for (int i = 0; i < 38; ++i) {
            if (Board.objects[i][1] == 1) {
                int col = Board.objects[i][18] / 6;
                int row = Board.objects[i][19] / 6;
                Board.occupancy[row][col] = i;
            }
        }
        Board.refreshMap();
        announced = 0;
        speedToggle = false;
        stageFlag = false;
        if (slotFlags != null) {
            for (int i = 0; i < 256; ++i) {
                slotFlags[i] = 0;
            }
        }
        clearSelection();
        // State 0 starts the wave preview. fadeTime is cleared after setState because render and
        // update use it as the preview column counter.
        setState(0);
        fadeTime = 0;
        DataReader.setFont(1);
        // Measures text 69 in font 1 once, so render can size the box it draws while fadeTime is
        // above zero.
        DataReader.textWidth = DataReader.measure(DataReader.getText(69));
    }

    /**
     * Draws one frame. Outside the menu state it first paints the background, repaints the message
     * bar when its scroll changed, refreshes the HUD numbers and draws the map area.
     * State-specific panels and the cursor follow. boardDrawn records whether the plain board view
     * is showing, which decides whether the cursor is drawn again at the end.
     */
    static void render(Graphics graphics) {
        boolean boardDrawn = false;
        graphics.setClip(0, 0, DataReader.layout[1], DataReader.layout[2]);
        // State 16 is the menu, which draws itself and skips the board entirely.
        if (state != 16) {
            graphics.drawImage(DataReader.background, 0, 0, 0);
            Graphics buffer = DataReader.backBuffer;
            DataReader.setFont(0);
            // Only whole lines are shown in the bar, and the leftover height is split evenly above
            // and below as a margin.
            int visibleLines = barH / DataReader.lineHeight;
            int margin = (barH - visibleLines * DataReader.lineHeight) / 2;
            int textY = panelTop + margin;
            if (messageCount > 0) {
                // hiddenLines is how many lines of the head message have already scrolled above
                // the bar. For a 3-line message at pageOffset 300 it is 3-1-3 = -1, so the text
                // starts one line lower than the bar top.
                int hiddenLines = messageHeights[0] - 1 - pageOffset / 100;
                // With a single message left that fits, pageOffset is pushed back up to the
                // smaller of the visible lines and its height, times 100. This keeps the last
                // message on screen instead of letting it scroll away.
                if (messageCount == 1 && visibleLines >= messageHeights[0] - hiddenLines) {
                    pageOffset = ((visibleLines * 100 <= 100 * messageHeights[0]) ? (visibleLines * 100) : (100 * messageHeights[0]));
                    hiddenLines = messageHeights[0] - 1 - pageOffset / 100;
                }
                textY -= hiddenLines * DataReader.lineHeight;
                // When the part of pageOffset below a whole line is less than half the line
                // height, the text is drawn one more line higher.
                if (pageOffset - pageOffset / 100 * 100 < DataReader.lineHeight >> 1) {
                    textY -= DataReader.lineHeight;
                }
            }
            // The bar text is only repainted when its y position changes; setting scrollY to -1000
            // elsewhere forces a repaint.
            if (scrollY != textY) {
                scrollY = textY;
                // The clip keeps the text inside the bar's margins, so lines partly scrolled out
                // are cut at the bar edges.
                buffer.setClip(0, panelTop + margin + 1, DataReader.layout[1], barH - 2 * (margin + 1) + 1);
                fillPanel(buffer, barX, panelTop, barW, barH, bgColor, bgColor);
                for (int i = 0; i < messageCount; ++i) {
                    // The text inset of 10% of layout[0] plus 2 on each side matches the wrap
                    // width addMessage uses. This keeps the line counts and the drawn lines in
                    // agreement.
                    DataReader.drawTextBlock(buffer, messageImages[i], 10 * DataReader.layout[0] / 100 + 2, textY, DataReader.layout[1] - 2 * (10 * DataReader.layout[0] / 100 + 2), messageHeights[i] * DataReader.lineHeight, 0, 20);
                    // Stops once the next message would start below the bar, since nothing further
                    // could be visible.
                    if ((textY += messageHeights[i] * DataReader.lineHeight) > panelTop + barH) {
                        break;
                    }
                }
                buffer.setClip(0, 0, DataReader.layout[1], DataReader.layout[2]);
            }
            // The HUD digits are drawn into the back buffer. This block is skipped when render is
            // itself drawing into the back buffer.
            if (graphics != DataReader.backBuffer) {
                Graphics hud = DataReader.backBuffer;
                short iconWidth = DataReader.sprites[80].widths[23];
                int moneyY = DataReader.layout[2] - DataReader.layout[5] * 3 / 4;
                short digitWidth = DataReader.sprites[80].widths[19];
                int digitHeight = DataReader.sprites[80].heights[19] + 2;
                if (pricePanelA == null) {
                    (pricePanelA = new Label()).setIcon((short)1);
                }
                // cachedX is -1000 after loadLevel or drawSidebar, which means the HUD strip was
                // just repainted and needs its icon again.
                if (cachedX == -1000) {
                    pricePanelA.setPosition(DataReader.layout[21] + iconWidth, moneyY);
                    pricePanelA.draw(hud);
                }
                // Only a narrow window five digits wide is cleared and redrawn, so the icon beside
                // it is left untouched.
                if (cachedX != budget) {
                    hud.setClip(DataReader.layout[21] + (iconWidth << 1), moneyY - digitHeight / 2 + 1, digitWidth * 5, digitHeight - 1);
                    drawHudBackground(hud);
                    drawNumber(hud, budget, DataReader.layout[21] + (iconWidth << 1), moneyY, 6, false);
                    hud.setClip(0, 0, DataReader.layout[1], DataReader.layout[2]);
                }
                int hpY = moneyY + DataReader.layout[5] / 2;
                if (pricePanelB == null) {
                    (pricePanelB = new Label()).setIcon((short)2);
                }
                if (cachedY == -1000) {
                    pricePanelB.setPosition(DataReader.layout[21] + iconWidth, hpY);
                    pricePanelB.draw(hud);
                }
                // Same narrow repaint as for money, for the hit point digits one half HUD row
                // lower.
                if (cachedY != hitPoints) {
                    hud.setClip(DataReader.layout[21] + (iconWidth << 1), hpY - digitHeight / 2, digitWidth * 5, digitHeight);
                    drawHudBackground(hud);
                    drawNumber(hud, hitPoints, DataReader.layout[21] + (iconWidth << 1), hpY, 6, false);
                    hud.setClip(0, 0, DataReader.layout[1], DataReader.layout[2]);
                }
            }
            // Map drawing is clipped to the map rectangle, from just below its top edge down to
            // the message area at layout[45].
            graphics.setClip(DataReader.layout[6], DataReader.layout[7] + 1, DataReader.layout[8], DataReader.layout[45] - DataReader.layout[7] - 1);
            // The two picker states draw the selection panel over the objects and return early,
            // skipping the map, units and range circles.
            if (state == 9 || state == 15) {
                Board.drawObjects(graphics);
                graphics.setClip(0, 0, DataReader.layout[1], DataReader.layout[2]);
                drawSelectionPanel(graphics, state == 9);
                DataReader.drawSoftKeys(graphics);
                Board.drawCursor(graphics);
                DataReader.drawOverlay(graphics);
                return;
            }
            // State 21 in worlds 1 and 2 keeps GameLevel animating and shows the range of the
            // selected object's kind and level.
            if (state == 21 && world != 0) {
                GameLevel.animate();
                Board.drawTowerRange(graphics, Board.objects[Board.selectedObject][2], Board.objects[Board.selectedObject][3]);
            }
            // A range circle is shown for a selected tower, or a type-8 object outside world 0,
            // but only while nothing is being built.
            if (Board.selectedObject >= 0 && Board.buildType < 0 && (Board.objects[Board.selectedObject][1] == 1 || (world != 0 && Board.objects[Board.selectedObject][1] == 8))) {
                int kind = Board.objects[Board.selectedObject][2];
                int towerLevel = Board.objects[Board.selectedObject][3];
                // Object positions live in a 240-unit space scaled to the map size with a 1000
                // fixed-point factor. For layout[8] 180 the factor is 750, so x 120 maps to 90
                // pixels right of layout[6].
                int x = DataReader.layout[6] + Board.objects[Board.selectedObject][18] * (DataReader.layout[8] * 1000 / 240) / 1000;
                int y = DataReader.layout[7] + Board.objects[Board.selectedObject][19] * (DataReader.layout[9] * 1000 / 240) / 1000 + DataReader.layout[12];
                int range;
                if (Board.objects[Board.selectedObject][1] == 1) {
                    // A tower's range grows by effectParams[4] percent and by its own column 30
                    // percent. Base 40 with 50 and 25 gives 40 + 20 + 10 = 70. Type-8 objects use
                    // the base range only.
                    range = GameLevel.towerStats[kind][towerLevel][4] + GameLevel.towerStats[kind][towerLevel][4] * effectParams[4] / 100 + GameLevel.towerStats[kind][towerLevel][4] * Board.objects[Board.selectedObject][30] / 100;
                }
                else {
                    range = GameLevel.towerStats[kind][towerLevel][4];
                }
                // The same 2432/4096 factor used for projectile and splash distances converts the
                // scaled range into map units before the circle is drawn.
                int radius = Board.scaleRange(range) * 2432 / 4096;
                Board.drawObjectAt(graphics, Board.selectedObject, x, y);
                graphics.setColor(16777215);
                // Width and height are scaled separately, so the circle becomes an ellipse when
                // the map is not square.
                Board.drawEllipse(graphics, x, y, (radius << 1) * (DataReader.layout[8] * 1000 / 240) / 1000, (radius << 1) * (DataReader.layout[9] * 1000 / 240) / 1000);
            }
            Board.drawMap(graphics);
            Board.drawObjects(graphics);
            // In state 17 the special animation is drawn over the map and objects but under the
            // units.
            if (state == 17) {
                drawEffects(graphics);
                drawGraphics(graphics);
            }
            else if (state == 8) {
                int kind = Board.objects[Board.selectedObject][2];
                int towerLevel = Board.objects[Board.selectedObject][3];
                // In the upgrade state, the range of the tower's kind and level is drawn when
                // column 7 of that level is non-zero and the first upgrade option is highlighted.
                if (GameLevel.towerStats[kind][towerLevel][7] != 0 && Board.upgradeCursor == 0) {
                    Board.drawTowerRange(graphics, kind, towerLevel);
                }
            }
            Board.drawUnits(graphics);
            boardDrawn = true;
            // In these states the cursor is drawn inside the map clip right after the units.
            if (state == 8 || state == 2 || state == 16 || state == 11 || state == 4) {
                Board.drawCursor(graphics);
            }
            graphics.setClip(0, 0, DataReader.layout[1], DataReader.layout[2]);
        }
        switch (state) {
            case 0:
            case 22: {
                // While the preview counter is above zero, a box shows text 69 with that counter.
                // boardDrawn is cleared so the board cursor is not drawn over it.
                if (fadeTime > 0) {
                    int charWidth = DataReader.charWidth("i");
                    DataReader.drawBox(graphics, 120 - DataReader.textWidth * 3 / 2, DataReader.layout[11] - 5 * DataReader.lineHeight / 2, 3 * DataReader.textWidth, 5 * DataReader.lineHeight);
                    DataReader.drawTextNumber(graphics, 69, 120 - charWidth * 3 / 2, DataReader.layout[11] + DataReader.lineHeight / 2, fadeTime);
                    boardDrawn = false;
                }
                break;
            }
            case 1: {
                boardDrawn = false;
                break;
            }
            case 2: {
                // The state 2 frame is centred on hudY with the animated height selectorX, and is
                // only drawn once taller than the minimum of 15.
                int left = DataReader.layout[3] - panelWidth / 2;
                if (selectorX > 15) {
                    DataReader.drawFrame(graphics, DataReader.sprites[77], left, hudY - (selectorX >> 1), panelWidth, selectorX, 27, 33, 28, 30, 32, 34, 31, 29, 1462144);
                }
                UnitData.drawSelectedPanel(graphics);
                break;
            }
            case 8: {
                Board.drawUpgradePanel(graphics);
                break;
            }
            case 10:
            case 12: {
                drawInfoPanel(graphics);
                break;
            }
            case 11: {
                // The summary appears from frame 16 of state 11. During frames 1 to 4, a box shows
                // text 37 with the frame number.
                if (16 <= waveCount) {
                    drawSummary(graphics);
                }
                if (waveCount > 0 && waveCount <= 4) {
                    int charWidth = DataReader.charWidth("i");
                    DataReader.drawBox(graphics, 120 - DataReader.textWidth * 3 / 2, DataReader.layout[11] - 5 * DataReader.lineHeight / 2, 3 * DataReader.textWidth, 5 * DataReader.lineHeight);
                    DataReader.drawTextNumber(graphics, 37, 120 - charWidth * 3 / 2, DataReader.layout[11] + DataReader.lineHeight / 2, waveCount);
                }
                break;
            }
            case 16: {
                Menu.draw(graphics);
                break;
            }
        }
        if (state != 16) {
            DataReader.drawSoftKeys(graphics);
            // The cursor is redrawn last only on the plain board view, and only when no special
            // body is active.
            if (boardDrawn && state != 8 && state != 2 && state != 11 && state != 10 && state != 12 && state != 4 && allEffectsDone()) {
                graphics.setClip(DataReader.layout[6], DataReader.layout[7], DataReader.layout[8], DataReader.layout[45] - DataReader.layout[7]);
                Board.drawCursor(graphics);
            }
        }
        DataReader.drawOverlay(graphics);
    }

    // Flag 4 draws the digits left to right from x, flag 8 draws them right to left ending at x.
    private static int drawNumber(Graphics graphics, int value, int x, int y, int flags, boolean alternate) {
        // alternate selects digit frames 10 to 19 of sheet 80 instead of 0 to 9.
        int base = alternate ? 10 : 0;
        // Negative values draw nothing and return a width of 0, as does a call with neither flag 4
        // nor flag 8.
        if (value >= 0) {
            SpriteSheet sheet = DataReader.sprites[80];
            int offsetX = 0;
            int offsetY = 0;
            // With flag 4, recursion draws the leading digits first, and each digit is placed
            // after the width they returned. For 305 the 3 is drawn at x, the 0 after it, then the
            // 5; the sum of the three widths is returned.
            if ((flags & 0x4) != 0x0) {
                int rest = value / 10;
                int frame = base + value % 10;
                if (rest > 0) {
                    offsetX = drawNumber(graphics, rest, x, y, flags, alternate);
                }
                // Flag 2 centres each digit on y, and flag 0x20 puts its bottom on y.
                // drawSidebar's flags 36 mean left to right, bottom-aligned; flags 6 mean left to
                // right, centred.
                if ((flags & 0x2) != 0x0) {
                    offsetY = 0 - (sheet.heights[frame] >> 1);
                }
                else if ((flags & 0x20) != 0x0) {
                    offsetY = 0 - sheet.heights[frame];
                }
                sheet.draw(graphics, frame, x + offsetX, y + offsetY, 0);
                return offsetX + sheet.widths[frame];
            }
            // With flag 8, digits are drawn from the least significant end, each one further left.
            // For 47 the 7 ends at x and the 4 ends where the 7 starts. The do-while still draws a
            // single 0 for value 0.
            if ((flags & 0x8) != 0x0) {
                int rest;
                do {
                    rest = value / 10;
                    int frame = base + value % 10;
                    offsetX += sheet.widths[frame];
                    sheet.draw(graphics, frame, x - offsetX, y, 0);
                    value = rest;
                } while (rest > 0);
                return offsetX;
            }
        }
        return 0;
    }

    /**
     * Reads input and refreshes soft keys. It then advances the message ticker and runs the
     * current state's per-frame logic, so states change here or in the methods it calls. Most
     * branches return straight after a state change so the new state starts on the next frame.
     */
    static void update() {
        DataReader.pollInput();
        updateSoftKeys();
        ++frameCount;
        if (messageCount > 0) {
            DataReader.setFont(0);
            int visibleLines = barH / DataReader.lineHeight;
            // Scroll speed is 1 once the head message is on its last line and 3 before that. When
            // more lines are queued than the bar shows, it rises to 8 if several messages wait.
            int speed = 1;
            if (pageOffset / 100 < messageHeights[0] - 1) {
                speed = 3;
            }
            if (visibleLines < totalWidth) {
                if (messageCount != 1) {
                    speed = 8;
                }
                else {
                    speed = 3;
                }
            }
            if (pageOffset > 0) {
                pageOffset -= speed;
            }
            else {
                // When the head message has fully scrolled, it is removed and the rest move up one
                // place. The new head starts at its full height times 100, and scrollY is
                // invalidated so render repaints.
                totalWidth -= messageHeights[0];
                messageImages[0] = null;
                for (int i = 1; i < messageCount; ++i) {
                    messageImages[i - 1] = messageImages[i];
                    messageHeights[i - 1] = messageHeights[i];
                }
                pageOffset = messageHeights[0] * 100;
                --messageCount;
                scrollY = -1000;
            }
        }
        switch (state) {
            case 0: {
                // State 0 draws one more wave preview column per frame into the back buffer. When
                // drawRangeRing reports no column is left, it moves to state 1.
                if (drawRangeRing(DataReader.backBuffer, fadeTime)) {
                    ++fadeTime;
                    return;
                }
                fadeTime = 0;
                setState(1);
                return;
            }
            case 1: {
                // State 1 starts the current wave with an intro timer of 149 and resets the menu
                // cursor.
                UnitData.introTimer = 149;
                UnitData.startWave(waveIndex, false);
                menuCursor = 0;
                return;
            }
            case 2: {
                // Moves the frame height toward its target by at most 15 per frame. From 100
                // toward 60 it goes 85, 70, then 60, and never overshoots.
                int current = selectorX;
                int target = selectorTarget;
                int stepped = current;
                int next;
                if (current - target > 0) {
                    stepped -= 15;
                    next = (target <= stepped) ? stepped : target;
                }
                else if (stepped - target < 0) {
                    stepped += 15;
                    next = (target >= stepped) ? stepped : target;
                }
                else {
                    next = target;
                }
                selectorX = next;
                switch (attackState) {
                    case 0: {
                        if (isSelectorAtTarget()) {
                            attackState = 1;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // Key mask 20512 ends the intro through UnitData.endWave. Key mask 4096
                        // does the same only when pending is 1, first setting groupIndex to the
                        // group count so no group remains.
                        if (DataReader.keyPressed(20512L, 20512L)) {
                            UnitData.endWave();
                            return;
                        }
                        if (DataReader.keyPressed(4096L, 4096L) && pending == 1) {
                            UnitData.groupIndex = UnitData.groupCounts[waveIndex];
                            UnitData.endWave();
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (isSelectorAtTarget()) {
                            // When the frame settles in sub-state 2, the next group is loaded. A
                            // group outside a bonus wave also shows tip and message 179 and
                            // returns.
                            if (++UnitData.groupIndex < UnitData.groupCounts[waveIndex]) {
                                UnitData.loadWave(UnitData.waveGroups[waveIndex][UnitData.groupIndex * UnitData.groupStride]);
                                if (!UnitData.bonusWave) {
                                    DataReader.showTip(179);
                                    addMessage(179);
                                    return;
                                }
                                break;
                            }
                            // With every group shown, a fresh start enters state 6, which
                            // continues straight into play state 7. A replay or pending intro
                            // clears those flags and returns to returnState instead.
                            attackState = 0;
                            if (pending == 0 && !replay) {
                                setState(6);
                            }
                            else {
                                replay = false;
                                pending = 0;
                                Board.setMode(0);
                                state = returnState;
                            }
                            updateSoftKeys();
                        }
                        break;
                    }
                }
                return;
            }
            case 4: {
                // State 4 only forwards to state 5, whose entry action starts the wave.
                setState(5);
                return;
            }
            case 7: {
                if (world != 0) {
                    GameLevel.animate();
                }
                if (actionPending) {
                    actionPending = false;
                    // Applies the chosen special once. Its hit point cost is paid, and its seven
                    // values become effectParams[1] to [7], with effectParams[0] set to mark a
                    // special as active.
                    int special = selectedTower;
                    hitPoints -= waveRows[special][1];
                    effectParams[0] = 1;
                    effectParams[1] = 1 * waveRows[special][2];
                    effectParams[2] = 1 * waveRows[special][3];
                    effectParams[3] = 1 * waveRows[special][4];
                    effectParams[4] = 1 * waveRows[special][5];
                    effectParams[5] = 1 * waveRows[special][6];
                    effectParams[6] = 1 * waveRows[special][7];
                    effectParams[7] = 1 * waveRows[special][8];
                    if (effectParams[1] != 0) {
                        for (int i = 38; i < 68; ++i) {
                            if (Board.objects[i][1] == 2) {
                                // Every living enemy takes a hit sized from its type's column 4,
                                // scaled by the level percentage and then by effectParams[1]
                                // percent. Stat 200, level scale 150 and effect 50 give
                                // 200*150/100*50/100 = 150.
                                UnitData.damage(i, Board.objects[i][18], Board.objects[i][19], 0, 0, 0, UnitData.enemyTypes[Board.objects[i][2]][4] * Board.levelScale[level] / 100 * effectParams[1] / 100, i);
                            }
                        }
                    }
                    if (effectParams[4] != 0) {
                        // effectParams[4] resets every tower slot up to towerCount through
                        // GameLevel.resetTower.
                        for (int i = 0; i < 0 + Board.towerCount; ++i) {
                            GameLevel.resetTower(Board.objects[i]);
                        }
                    }
                    if (effectParams[6] != 0) {
                        buffActive = true;
                    }
                    if (effectParams[7] != 0 && slotFlags != null) {
                        for (int i = 0; i < 256; ++i) {
                            slotFlags[i] = 0;
                        }
                    }
                    if (effectParams[5] != 0) {
                        for (int i = 38; i < 68; ++i) {
                            if (Board.objects[i][1] == 2) {
                                // effectParams[5] sets each living enemy's column 10 to that
                                // percentage of its type's column 5. spawnProjectile reads column
                                // 10 as the enemy's progress per step; type value 40 with effect
                                // 50 gives 20.
                                Board.objects[i][10] = UnitData.enemyTypes[Board.objects[i][2]][5] * effectParams[5] / 100;
                            }
                        }
                    }
                    // Using any special forfeits the no-special bonus for the rest of the round.
                    bonusAllowed = false;
                }
                // With inputMode 1, keys are not read here and control drops to enterPlacement
                // below.
                if (Board.inputMode != 1) {
                    // Key mask 8192 opens menu 7 when nothing is being built, and otherwise
                    // cancels the pending build.
                    if (DataReader.keyPressed(8192L, 8192L)) {
                        if (Board.buildType < 0) {
                            DataReader.menuIndex = 0;
                            DataReader.stopSound();
                            DataReader.setTitle(104);
                            Menu.open(7, 1);
                            return;
                        }
                        Board.buildType = -1;
                        updateSoftKeys();
                        Board.setMode(0);
                        return;
                    }
                    if (DataReader.keyPressed(4096L, 4096L) && Board.buildType < 0) {
                        // Before the first start, pressing start with no tower on the board queues
                        // messages 106 and 105 and opens the tower picker instead of starting.
                        if (mode == 0 || mode == 1) {
                            boolean hasTower = false;
                            for (int i = 0; i < 0 + Board.towerCount; ++i) {
                                if (Board.objects[i][1] == 1) {
                                    hasTower = true;
                                    break;
                                }
                            }
                            if (!hasTower) {
                                addMessage(106);
                                addMessage(105);
                                enterPlacement();
                                return;
                            }
                        }
                        mode = 2;
                        // speedSaved takes the old toggle value before the toggle flips, so
                        // Board.step is skipped on every frame after an odd number of presses.
                        speedSaved = speedToggle;
                        speedToggle = !speedToggle;
                        updateSoftKeys();
                    }
                    Board.updateCursor();
                    // Board.step runs once per frame, or four times while key mask 1 is held.
                    if (!speedSaved) {
                        Board.step();
                        if (DataReader.keyHeld(1L, 1L)) {
                            Board.step();
                            Board.step();
                            Board.step();
                        }
                    }
                    if (!DataReader.keyPressed(16416L, 16416L)) {
                        return;
                    }
                    // Building follows a fixed order: a dry-run placement check, then trySpend
                    // pays, then the placement is repeated with commit true. Only after that are
                    // reduceGold, the cursor move and placeTower run. A dry-run result of -2 or
                    // lower shows message 109, while -1 shows nothing.
                    if (Board.buildType >= 0) {
                        if (Board.canBuild) {
                            int placement;
                            if ((placement = GameLevel.checkPlacement(Board.tileX, Board.tileY, false)) >= 0) {
                                if (trySpend(Board.buildType, 0)) {
                                    if (GameLevel.checkPlacement(Board.tileX, Board.tileY, true) >= 0) {
                                        reduceGold();
                                        Board.moveCursorTo(Board.tileX, Board.tileY);
                                        Board.buildKind = Board.buildType;
                                        Board.buildLevel = 0;
                                        Board.placeTower();
                                        DataReader.showTip(108);
                                        addMessage(108);
                                    }
                                }
                                else {
                                    addMessage(107);
                                }
                            }
                            else if (placement <= -2) {
                                addMessage(109);
                            }
                            Board.buildType = -1;
                            updateSoftKeys();
                            return;
                        }
                        addMessage(107);
                        return;
                    }
                    // Confirming on a tower or type-8 object opens the upgrade panel in state 8.
                    // With a further level available (column 7 non-zero), its price and the
                    // layout[49] or [51] option count are used. Otherwise the count comes from
                    // layout[50] or [52]. Advanced kinds are those at or above basicTowerCount.
                    if (Board.selectedObject >= 0) {
                        if (Board.selectedObject >= 0) {
                            if (Board.objects[Board.selectedObject][1] == 1 || Board.objects[Board.selectedObject][1] == 8) {
                                Board.setMode(2);
                                Board.openUpgrade();
                                if (GameLevel.towerStats[Board.buildKind][Board.buildLevel][7] != 0) {
                                    Board.price = getPrice(Board.buildKind, Board.buildLevel + 1);
                                    DataReader.showTip((Board.buildKind >= GameLevel.basicTowerCount) ? 139 : 138);
                                    Board.upgradeCursor = (Board.upgradeCount = ((Board.buildKind >= GameLevel.basicTowerCount) ? DataReader.layout[51] : DataReader.layout[49])) - 1;
                                }
                                else {
                                    Board.upgradeCursor = (Board.upgradeCount = ((Board.buildKind >= GameLevel.basicTowerCount) ? DataReader.layout[52] : DataReader.layout[50])) - 1;
                                }
                                setState(8);
                            }
                            Menu.playSound(2, 0);
                        }
                        return;
                    }
                }
                // Reached when inputMode is 1, or when confirm is pressed with nothing selected
                // and nothing being built; both open the tower picker.
                enterPlacement();
                return;
            }
            case 8: {
                Board.updateCursor();
                // The upgrade panel reports when it closes. Play then resumes in the state it was
                // opened from.
                if (Board.handleUpgradeInput()) {
                    Board.setMode(0);
                    state = returnState;
                    updateSoftKeys();
                    return;
                }
                break;
            }
            case 9: {
                Board.updateCursor();
                // The tower picker returns true when it closes, either by cancel or after a tower
                // was chosen for placement. announced is set so the start message is not queued
                // again.
                if (handleCursorInput()) {
                    announced = 1;
                    state = returnState;
                    updateSoftKeys();
                    return;
                }
                break;
            }
            case 10:
            case 12: {
                // The result countdown only runs while a title is set. Once it expires, the
                // confirm keys clear the board and show result menu 170.
                if (pendingTower != 0 && pendingTimer >= 0) {
                    --pendingTimer;
                }
                if (DataReader.keyPressed(20512L, 20512L) && isTimerExpired()) {
                    Board.clear();
                    DataReader.menuIndex = 0;
                    DataReader.stopSound();
                    Menu.showResult(170);
                    return;
                }
                break;
            }
            case 11: {
                // The counter stops at 17, so frame 2 is reached once per visit and settleWave
                // runs exactly once per wave.
                if (waveCount <= 16) {
                    ++waveCount;
                }
                if (waveCount == 2) {
                    settleWave();
                }
                Board.step();
                if (waveCount > 16 && DataReader.keyPressed(20512L, 20512L)) {
                    fadeTime = 0;
                    waveCount = 0;
                    boolean handled;
                    // After the last wave the round is won: result title 3 if no special was used,
                    // 1 otherwise, then state 12.
                    if (waveIndex >= UnitData.totalWaves - 1) {
                        if (bonusAllowed) {
                            setPendingTimer(3);
                        }
                        else {
                            setPendingTimer(1);
                        }
                        DataReader.stopSound();
                        DataReader.resetInput();
                        setState(12);
                        handled = true;
                    }
                    else if (level == 0 && waveIndex + 1 == DataReader.unlocks[3] && ((world == 0 && waveIndex <= 1) || waveIndex <= 3)) {
                        ++DataReader.unlocks[3];
                        DataReader.saveUnlocks();
                        setState(4);
                        handled = true;
                    }
                    else {
                        handled = false;
                    }
                    if (!handled) {
                        // Otherwise the next wave's preview starts. waveIndex is raised before
                        // drawSidebar, so the HUD badge already shows the new wave number.
                        DataReader.setFont(1);
                        DataReader.textWidth = DataReader.measure(DataReader.getText(69));
                        setState(22);
                        ++waveIndex;
                        Board.refreshMap();
                        drawSidebar(DataReader.backBuffer);
                        DataReader.setSoftKeys(67, 67);
                        return;
                    }
                }
                break;
            }
            case 15: {
                Board.updateCursor();
                if (handleBuildInput()) {
                    announced = 1;
                    state = returnState;
                    updateSoftKeys();
                    return;
                }
                break;
            }
            case 16: {
                Menu.update();
                return;
            }
            case 17: {
                updateGraphics();
                updateEffects();
                return;
            }
            case 21: {
                // State 21 closes on the confirm or back key masks, but only outside world 0.
                if (world != 0 && (DataReader.keyPressed(16416L, 16416L) || DataReader.keyPressed(8192L, 8192L))) {
                    Board.setMode(0);
                    state = returnState;
                    updateSoftKeys();
                }
                break;
            }
            case 22: {
                // After the preview of the next wave, state 3 starts it.
                if (drawRangeRing(DataReader.backBuffer, fadeTime)) {
                    ++fadeTime;
                    return;
                }
                setState(3);
                return;
            }
        }
    }

    /**
     * Chooses the two soft key text ids for the current state. States that are not listed keep
     * whatever labels were set before. In state 7 the left label shows the speed toggle and the
     * right label shows 183, or 65 while building; while a special is pending both read 67.
     */
    public static void updateSoftKeys() {
        if (state == 8) {
            DataReader.setSoftKeys(67, 65);
            return;
        }
        if (state == 21 || (state == 2 && pending == 1)) {
            DataReader.setSoftKeys(67, 65);
            return;
        }
        if (state == 9 || state == 15) {
            DataReader.setSoftKeys(64, 65);
            return;
        }
        if (state == 7) {
            int left = 67;
            int right = 67;
            if (!actionPending) {
                if (!replay) {
                    right = 183;
                }
                if (Board.buildType >= 0) {
                    right = 65;
                }
                else if (!speedToggle) {
                    left = 181;
                }
                else {
                    left = 182;
                }
            }
            DataReader.setSoftKeys(left, right);
            return;
        }
        // State 11 before frame 16 and the result states before the countdown expires fall through
        // to 67 and 67.
        if (state == 11) {
            if (waveCount >= 16) {
                DataReader.setSoftKeys(64, 67);
                return;
            }
        }
        else if (state == 2) {
            DataReader.setSoftKeys(64, 67);
            return;
        }
        else if (state == 10 || state == 12) {
            if (isTimerExpired()) {
                DataReader.setSoftKeys(64, 67);
                return;
            }
        }
        else {
            return;
        }
        DataReader.setSoftKeys(67, 67);
    }

    /**
     * Called to test for the end of a wave in play state 7, and returns true when it changed
     * state. Health is checked first, so running out of health and time together counts as a loss:
     * result title 2 and state 10. Running out of time ends the wave in state 11 and raises
     * stats[2].
     */
    static boolean checkRoundEnd() {
        if (state != 7) {
            return false;
        }
        if (hitPoints <= 0) {
            hitPoints = 0;
            setPendingTimer(2);
            DataReader.stopSound();
            DataReader.resetInput();
            setState(10);
            return true;
        }
        if (timer <= 0) {
            timer = 0;
            // Every stat update here clamps to 0 to 999999999, so repeated additions cannot wrap
            // around.
            DataReader.stats[2] = ((DataReader.stats[2] + 1 < 0) ? 0 : ((DataReader.stats[2] + 1 > 999999999) ? 999999999 : (DataReader.stats[2] + 1)));
            setState(11);
            return true;
        }
        return false;
    }

    /**
     * Switches to a new state and runs its entry action; the soft keys are refreshed at the end in
     * every case. State 6 is transient and leaves state set to 7.
     */
    public static void setState(int newState) {
        int previous = state;
        state = newState;
        switch (newState) {
            case 3:
            // States 3 and 5 start the current wave, just as state 1 does in update.
            case 5: {
                UnitData.introTimer = 149;
                UnitData.startWave(waveIndex, false);
                menuCursor = 0;
                break;
            }
            case 6: {
                // Entering play queues message 105 the first time. Outside a bonus wave it also
                // cancels any special and resets every tower.
                if (announced == 0) {
                    addMessage(105);
                }
                announced = 1;
                state = 7;
                if (!UnitData.bonusWave) {
                    clearSelection();
                    for (int i = 0; i < 0 + Board.towerCount; ++i) {
                        GameLevel.resetTower(Board.objects[i]);
                    }
                }
                break;
            }
            case 8:
            case 9:
            case 15:
            case 16: {
                // Entering an overlay resets the description scroll. returnState is only written
                // when coming from a non-overlay state, so nested overlays still return to the
                // play state beneath.
                Menu.scroll = DataReader.layout[9] + DataReader.layout[7];
                if (previous != 8 && previous != 9 && previous != 15 && previous != 16) {
                    returnState = previous;
                }
                break;
            }
            case 10:
            case 12: {
                // The previous != state check stops a repeated call from scoring and saving the
                // round twice.
                if (previous != state) {
                    playMusic();
                    lastDamage = budget;
                    earnedMoney = bonus;
                    int score;
                    if (state == 10) {
                        // A loss scores completed waves (waveIndex), a win scores waveIndex + 1. A
                        // win on wave index 9 with 12 hit points and 350 money gives 1000 + 2400 +
                        // 350 = 3750, plus 1000 if no special was used.
                        score = waveIndex * economyRates[0] + hitPoints * economyRates[1] + lastDamage * economyRates[2];
                        addMessage(164);
                    }
                    else {
                        DataReader.completeStage(world, stage);
                        score = (waveIndex + 1) * economyRates[0] + hitPoints * economyRates[1] + lastDamage * economyRates[2];
                    }
                    if (bonusAllowed) {
                        score += economyRates[3];
                    }
                    // The score is clamped before and after adding bonus, keeping earnedMoney
                    // between 0 and 99999999.
                    int clamped = (score < 0) ? 0 : ((score > 99999999) ? 99999999 : score);
                    earnedMoney = ((earnedMoney + clamped < 0) ? 0 : ((earnedMoney + clamped > 99999999) ? 99999999 : (earnedMoney + clamped)));
                    DataReader.submitScore(world, stage, earnedMoney);
                    DataReader.saveSettings();
                    DataReader.saveScores();
                    DataReader.stats[0] = ((DataReader.stats[0] + 1 < 0) ? 0 : ((DataReader.stats[0] + 1 > 999999999) ? 999999999 : (DataReader.stats[0] + 1)));
                    DataReader.stats[1] = ((DataReader.stats[1] + earnedMoney < 0) ? 0 : ((DataReader.stats[1] + earnedMoney > 999999999) ? 999999999 : (DataReader.stats[1] + earnedMoney)));
                    DataReader.stats[3] = ((DataReader.stats[3] + livesLeft < 0) ? 0 : ((DataReader.stats[3] + livesLeft > 999999999) ? 999999999 : (DataReader.stats[3] + livesLeft)));
                    int best = 0;
                    // stats[5] to [16] keep the best value seen for each of the 12 kill counters,
                    // and stats[4] the best single counter of this round.
                    for (int i = 0; i < 12; ++i) {
                        if (DataReader.killCounts[i] > best) {
                            best = DataReader.killCounts[i];
                        }
                        DataReader.stats[i + 5] = ((DataReader.stats[i + 5] >= DataReader.killCounts[i]) ? DataReader.stats[i + 5] : DataReader.killCounts[i]);
                    }
                    DataReader.stats[4] = ((DataReader.stats[4] >= best) ? DataReader.stats[4] : best);
                    // stats[17], [18] and [19] each hold the largest of four consecutive stats: 5
                    // to 8, 9 to 12, and 13 to 16.
                    int firstPair = (DataReader.stats[5] >= DataReader.stats[6]) ? DataReader.stats[5] : DataReader.stats[6];
                    int secondPair = (DataReader.stats[7] >= DataReader.stats[8]) ? DataReader.stats[7] : DataReader.stats[8];
                    DataReader.stats[17] = ((firstPair >= secondPair) ? firstPair : secondPair);
                    firstPair = (DataReader.stats[9] >= DataReader.stats[10]) ? DataReader.stats[9] : DataReader.stats[10];
                    secondPair = (DataReader.stats[11] >= DataReader.stats[12]) ? DataReader.stats[11] : DataReader.stats[12];
                    DataReader.stats[18] = ((firstPair >= secondPair) ? firstPair : secondPair);
                    firstPair = (DataReader.stats[13] >= DataReader.stats[14]) ? DataReader.stats[13] : DataReader.stats[14];
                    secondPair = (DataReader.stats[15] >= DataReader.stats[16]) ? DataReader.stats[15] : DataReader.stats[16];
                    DataReader.stats[19] = ((firstPair >= secondPair) ? firstPair : secondPair);
                    int slot = (world << 2) + stage;
                    // The stage slot's own stat is merged with the spent total.
                    DataReader.stats[slot + 20] = DataReader.checksum(DataReader.stats[slot + 20], 100000 + livesLeft);
                    DataReader.saveStats();
                }
                break;
            }
            case 11: {
                // Entering the wave end state restarts its frame counter and measures text 37 for
                // the box render shows on frames 1 to 4.
                waveCount = 0;
                DataReader.setFont(1);
                DataReader.textWidth = DataReader.measure(DataReader.getText(37));
                break;
            }
        }
        updateSoftKeys();
    }

    /**
     * Runs on frame 2 of state 11. It stops any speed toggle and pays interest of hitPoints/2
     * percent of the money held. With 300 money and 20 hit points, lastStep is 10 and 30 is added;
     * drawSummary shows the same amount. It then reports boss or group results, banks timeBonus,
     * saves unless this was the last wave, and clears the per-type counters.
     */
    private static void settleWave() {
        Board.setMode(0);
        speedToggle = false;
        speedSaved = false;
        lastDamage = budget;
        mode = 3;
        lastStep = hitPoints / 2;
        addBudget(budget * lastStep / 100);
        if (waveIndex == UnitData.totalWaves - 1) {
            // After the last wave, each boss entry is checked. A hit count of 1 shows message 161
            // and, unless options[15] is set, adds one to inventory[1]. A count of 0 shows 163
            // with that boss type's column 10.
            for (int i = 0; i < bossCount; ++i) {
                UnitData.currentEnemy = UnitData.bossBase + i;
                if (hitCounts[i] == 1) {
                    DataReader.showTip(161);
                    addMessage(161);
                    if (DataReader.options[15] == 0) {
                        ++DataReader.inventory[1];
                        DataReader.inventoryDirty = true;
                    }
                }
                else if (hitCounts[i] == 0) {
                    messageValue = UnitData.enemyTypes[UnitData.bossBase + i][10];
                    DataReader.showTip(163);
                    addMessage(163);
                }
            }
        }
        else {
            // After any other wave, each group's enemy type shows message 160 and adds its
            // unitKills to inventory[1] unless options[15] is set. A non-zero unitWaves value is
            // reported with message 162.
            for (int i = 0; i < UnitData.groupCounts[waveIndex]; ++i) {
                int enemy;
                UnitData.currentEnemy = (enemy = UnitData.waveGroups[waveIndex][i * UnitData.groupStride]);
                DataReader.showTip(160);
                addMessage(160);
                if (DataReader.options[15] == 0) {
                    DataReader.inventory[1] += unitKills[enemy];
                    DataReader.inventoryDirty = true;
                }
                if (unitWaves[enemy] != 0) {
                    messageValue = unitWaves[enemy];
                    DataReader.showTip(162);
                    addMessage(162);
                }
            }
        }
        bonus += timeBonus;
        timeBonus = economyRates[4];
        if (waveIndex < UnitData.totalWaves - 1) {
            DataReader.saveGame(3);
        }
        DataReader.saveSettings();
        if (unitKills != null && unitKills.length > 0) {
            for (int i = 0; i < unitKills.length; ++i) {
                unitKills[i] = 0;
            }
        }
        if (unitWaves != null && unitWaves.length > 0) {
            for (int i = 0; i < unitWaves.length; ++i) {
                unitWaves[i] = 0;
            }
        }
    }

    /**
     * Adds n after clamping it to plus or minus 99999, then clamps money to 0 to 99999. Any real
     * decrease is added to livesLeft. With 50 money and n of -80, money becomes 0 and livesLeft
     * grows by 50, not 80.
     */
    public static void addBudget(int n) {
        int n2 = (n < -99999) ? -99999 : ((n > 99999) ? 99999 : n);
        int previousBudget = budget;
        budget += n2;
        budget = ((budget < 0) ? 0 : ((budget > 99999) ? 99999 : budget));
        if (previousBudget > budget) {
            livesLeft += previousBudget - budget;
            livesLeft = ((livesLeft < 0) ? 0 : ((livesLeft > 999999999) ? 999999999 : livesLeft));
        }
    }

    /**
     * Sets music volume, then picks a track: loss and win tracks for states 10 and 12. In state
     * 17, special track A plays for special 1 in world 0 and for special 0 elsewhere, and track B
     * otherwise. Other states choose by world and stage.
     */
    public static void playMusic() {
        DataReader.setVolume(DataReader.musicVolume, DataReader.musicVolume);
        if (state == 10) {
            DataReader.playLoseTrack();
            return;
        }
        if (state == 12) {
            DataReader.playWinTrack();
            return;
        }
        if (state == 17) {
            switch (world) {
                case 0: {
                    if (selectedTower != 0) {
                        DataReader.playSpecialTrackA();
                        return;
                    }
                    break;
                }
                case 1:
                case 2: {
                    if (selectedTower == 0) {
                        DataReader.playSpecialTrackA();
                        return;
                    }
                    break;
                }
                default: {
                    return;
                }
            }
            DataReader.playSpecialTrackB();
            return;
        }
        switch (world) {
            case 0: {
                // Stages 0 and 1 start the first track and then leave the switch through the
                // following check; stages 2 and 3 play the world's second track instead.
                if (stage == 0 || stage == 1) {
                    DataReader.playTrackA();
                }
                if (stage != 2 && stage != 3) {
                    break;
                }
                DataReader.playTrackC();
                return;
            }
            case 1: {
                if (stage == 0 || stage == 1) {
                    DataReader.playTrackA();
                }
                if (stage != 2 && stage != 3) {
                    break;
                }
                DataReader.playTrackB();
                return;
            }
            case 2: {
                if (stage == 0 || stage == 1) {
                    DataReader.playTrackB();
                }
                if (stage != 2 && stage != 3) {
                    break;
                }
                DataReader.playTrackC();
                break;
            }
        }
    }

    /**
     * Prepares the message queue, the result title table and the stage gradient colors. scrollY is
     * set to -1000 so the first render paints the message bar.
     */
    private static void initHud() {
        if (world == 1) {
            iconsPerPage = 5;
        }
        else {
            iconsPerPage = 6;
        }
        // The queue holds 16 entries, matching the limit addMessage enforces when it drops the
        // oldest message.
        messageImages = new short[16][];
        messageHeights = new int[16];
        totalWidth = 0;
        scrollY = -1000;
        int[] titles = { -1, 170, 169, 171 };
        resultTitleCount = 4;
        resultTitles = new int[4];
        System.arraycopy(titles, 0, resultTitles, 0, resultTitleCount);
        // Twelve color pairs, four stages for each of the three worlds, in (world << 2) + stage
        // order.
        int[][] colors = { { 410236, 25600 }, { 2709612, 9799946 }, { 3955827, 10911823 }, { 3165056, 7880576 }, { 1462144, 12823652 }, { 1462144, 12876345 }, { 1329260, 2648088 }, { 14418, 2918272 }, { 2050920, 12548155 }, { 4473975, 8934758 }, { 1396599, 9215082 }, { 1396599, 9215082 } };
        stageColorCount = 12;
        colorsPerStage = 2;
        stageColors = new int[stageColorCount][];
        for (int i = 0; i < stageColorCount; ++i) {
            stageColors[i] = new int[colorsPerStage];
            System.arraycopy(colors[i], 0, stageColors[i], 0, colorsPerStage);
        }
        fadeTime = 0;
        messageFlag = false;
    }

    public static void setSelectorSize(int size, int target) {
        // The frame is 85% of layout[69], rounded down to an even width so half of it centres
        // exactly.
        int width = DataReader.layout[69] * 85 / 100;
        panelWidth = width;
        panelWidth = width - width % 2;
        hudY = DataReader.layout[11];
        hudY = DataReader.layout[7] + (DataReader.layout[15] >> 1);
        selectorX = size;
        selectorTarget = target;
        // Both heights are clamped to 15 through layout[15]. With layout[15] 120, a requested size
        // of 200 becomes 120.
        selectorX = ((selectorX < 15) ? 15 : ((selectorX > DataReader.layout[15]) ? DataReader.layout[15] : selectorX));
        selectorTarget = ((selectorTarget < 15) ? 15 : ((selectorTarget > DataReader.layout[15]) ? DataReader.layout[15] : selectorTarget));
    }

    private static boolean isSelectorAtTarget() {
        return selectorX == selectorTarget;
    }

    /**
     * Opens the tower picker (state 9) on the current cursor position with its base price.
     */
    private static void enterPlacement() {
        Menu.playSound(2, 0);
        Board.setMode(1);
        Board.buildKind = cursorPos;
        Board.price = getPrice(cursorPos, 0);
        DataReader.showTip(112);
        setState(9);
    }

    static void openSpecial(int special) {
        // Shows the special picker (state 15). Board.price is set to the special's hit point cost
        // rather than money.
        selectedTower = special;
        Board.price = waveRows[special][1];
        DataReader.showTip(167);
        setState(15);
    }

    /**
     * Input for the special picker. The key mask on the far side of the shown special returns to
     * the tower picker, and back clears the selection and returns true. Confirm needs mode 2 and
     * more hit points than the cost, which opens confirm menu 26 in state 16; otherwise message
     * 165 or 166 is shown.
     */
    private static boolean handleBuildInput() {
        if (DataReader.keyPressed(131076L, 131136L) && selectedTower == 1) {
            enterPlacement();
        }
        else if (DataReader.keyPressed(262400L, 262160L) && selectedTower == 0) {
            enterPlacement();
        }
        else {
            if (DataReader.keyPressed(8192L, 8192L)) {
                cursorPos = 0;
                Board.buildType = -1;
                Board.setMode(0);
                return true;
            }
            if (DataReader.keyPressed(16416L, 16416L) || DataReader.keyPressed(20512L, 20512L)) {
                if (mode != 2) {
                    addMessage(165);
                }
                else if (hitPoints > waveRows[selectedTower][1]) {
                    setState(16);
                    Menu.showConfirm(26, 169);
                }
                else {
                    addMessage(166);
                }
            }
        }
        return false;
    }

    /**
     * Input for the tower picker. It returns true only on cancel or after choosing an affordable
     * tower. Up and down move by one icon. Left and right either switch pages or, at the outer
     * edge, open a special, but only while no special is active.
     */
    private static boolean handleCursorInput() {
        if (Menu.inputDelay > 0) {
            --Menu.inputDelay;
        }
        int step = 0;
        if ((DataReader.keyRepeated(32784L, 32772L) || DataReader.keyPressed(32784L, 32772L)) && Menu.inputDelay <= 0) {
            Menu.scroll = DataReader.layout[9] + DataReader.layout[7];
            Menu.playSound(2, 0);
            step = -1;
        }
        else if ((DataReader.keyRepeated(65600L, 65792L) || DataReader.keyPressed(65600L, 65792L)) && Menu.inputDelay <= 0) {
            Menu.scroll = DataReader.layout[9] + DataReader.layout[7];
            Menu.playSound(2, 0);
            step = 1;
        }
        else if ((DataReader.keyRepeated(131076L, 131136L) || DataReader.keyPressed(131076L, 131136L)) && Menu.inputDelay <= 0) {
            // In worlds 1 and 2, left on the first page opens special 0, and on the second page it
            // jumps back a page. World 0 has a single page, so left always opens special 0.
            if (world != 0) {
                if (cursorPos < iconsPerPage) {
                    if (noSpecialActive()) {
                        openSpecial(0);
                    }
                }
                else {
                    Menu.playSound(2, 0);
                    step = -iconsPerPage;
                }
            }
            else if (noSpecialActive()) {
                openSpecial(0);
            }
        }
        else if ((DataReader.keyRepeated(262400L, 262160L) || DataReader.keyPressed(262400L, 262160L)) && Menu.inputDelay <= 0) {
            if (world != 0) {
                if (cursorPos >= iconsPerPage) {
                    if (noSpecialActive()) {
                        openSpecial(1);
                    }
                }
                else {
                    Menu.playSound(2, 0);
                    step = iconsPerPage;
                }
            }
            else if (noSpecialActive()) {
                openSpecial(1);
            }
        }
        else {
            if (DataReader.keyPressed(8192L, 8192L)) {
                cursorPos = 0;
                Board.buildType = -1;
                Board.setMode(0);
                return true;
            }
            if (DataReader.keyPressed(16416L, 16416L) || DataReader.keyPressed(20512L, 20512L)) {
                // Mode 3 of trySpend only checks affordability. Money is taken later, when the
                // placement is committed in state 7.
                if (!trySpend(cursorPos, 3)) {
                    Board.buildType = -1;
                    addMessage(111);
                    return false;
                }
                Board.buildType = cursorPos;
                Board.setMode(0);
                GameLevel.startPlacement();
                return true;
            }
        }
        if (step != 0) {
            if (world != 0) {
                // Single steps wrap within the current page. With iconsPerPage 5, position 4 plus
                // 1 becomes 0, and position 7 minus 1 becomes 6. Page jumps wrap over all
                // towerTypeCount kinds; world 0 wraps over the basic kinds only.
                int page = (cursorPos >= iconsPerPage) ? 1 : 0;
                if (((step > 0) ? step : (-step)) == 1) {
                    cursorPos = page * iconsPerPage + (cursorPos - page * iconsPerPage + step + iconsPerPage) % iconsPerPage;
                }
                else {
                    cursorPos = (cursorPos + step + GameLevel.towerTypeCount) % GameLevel.towerTypeCount;
                }
            }
            else {
                cursorPos = (cursorPos + step + GameLevel.basicTowerCount) % GameLevel.basicTowerCount;
            }
            Board.buildKind = cursorPos;
            Board.price = getPrice(cursorPos, 0);
            DataReader.showTip(112);
        }
        return false;
    }

    // Spend mode 0 pays the price; other modes only check whether it is affordable.
    static boolean trySpend(int kind, int spendMode) {
        // Only the level-0 price is considered. Mode 0 pays it: 30 from 40 leaves 10 and returns
        // true. Other modes only test whether budget covers it. In modes 0 and 1 the result is
        // false whenever nothing was charged, which includes every mode 1 call and a zero price in
        // mode 0.
        int price = getPrice(kind, 0);
        int cost = 0;
        boolean affordable = false;
        if (price <= budget) {
            if (spendMode == 0) {
                cost = price;
            }
            affordable = true;
        }
        if ((spendMode == 0 || spendMode == 1) && cost == 0) {
            affordable = false;
        }
        addBudget(-cost);
        return affordable;
    }

    private static int getPrice(int kind, int towerLevel) {
        // Asking beyond a kind's last level returns 0, so callers see 0 as the price past the
        // maximum level.
        if (GameLevel.towerStats[kind].length <= towerLevel) {
            return 0;
        }
        return GameLevel.towerStats[kind][towerLevel][0];
    }

    /**
     * Queues a text for the bar and always returns true. When 16 are queued the oldest is dropped
     * first. The line count uses the same wrap width render draws with, and a message arriving in
     * an empty queue starts fully below the visible position.
     */
    public static boolean addMessage(int textId) {
        DataReader.setFont(0);
        if (16 <= messageCount) {
            totalWidth -= messageHeights[0];
            messageImages[0] = null;
            for (int i = 1; i < messageCount; ++i) {
                messageImages[i - 1] = messageImages[i];
                messageHeights[i - 1] = messageHeights[i];
            }
            --messageCount;
        }
        messageImages[messageCount] = null;
        messageImages[messageCount] = DataReader.getText(textId);
        messageHeights[messageCount] = DataReader.countTextLines(messageImages[messageCount], DataReader.layout[1] - 2 * (10 * DataReader.layout[0] / 100 + 2));
        totalWidth += messageHeights[messageCount];
        if (messageCount == 0) {
            pageOffset = messageHeights[0] * 100;
        }
        scrollY = -1000;
        ++messageCount;
        return true;
    }

    private static void setPendingTimer(int title) {
        // Sets the result title and a five-frame delay; states 10 and 12 count it down before
        // showing the panel and accepting keys.
        pendingTower = title;
        pendingTimer = 5;
    }

    private static boolean isTimerExpired() {
        return pendingTimer <= 0;
    }

    public static void reduceGold() {
        // After a purchase, the time bonus drops by 5 if the speed toggle is or was just on, or
        // the timer is 0. It stops at 0, so a starting value of 30 is used up after six such
        // purchases.
        if ((speedToggle || speedSaved || timer == 0) && (timeBonus -= 5) < 0) {
            timeBonus = 0;
        }
    }

    /**
     * Draws the upcoming waves as a strip of enemy icons, one column per call, numbered by step;
     * step 0 first paints the strip background. It returns false once step reaches the number of
     * columns. That number is the smaller of the waves left after the current one and the columns
     * that fit. With width 240 and layout[47] 20, (240 - 4) / 30 gives 7 columns.
     */
    static boolean drawRangeRing(Graphics graphics, int step) {
        int width = DataReader.layout[1];
        int height = DataReader.layout[7];
        if (step == 0) {
            fillPanel(graphics, 0, 0, width, height, stageColors[(world << 2) + stage][0], stageColors[(world << 2) + stage][1]);
            graphics.setColor(0);
            // A border one pixel wider is drawn when the screen leaves room for the sidebar, the
            // same test drawSidebar uses.
            if (DataReader.layout[1] - DataReader.layout[8] > 2 * (DataReader.layout[47] + DataReader.layout[47] * 12 / 100 + (DataReader.layout[47] * 24 / 100 << 1))) {
                graphics.drawRect(width - 1, 0, DataReader.layout[8] + 1, height);
            }
            else {
                graphics.drawRect(width - 1, 0, DataReader.layout[8], height);
            }
        }
        DataReader.setFont(0);
        int fitting = (width - DataReader.layout[47] * 24 / 100) / (DataReader.layout[47] * 3 / 2);
        int shown = (UnitData.totalWaves - 1 - waveIndex <= fitting) ? (UnitData.totalWaves - 1 - waveIndex) : fitting;
        if (step >= shown) {
            return false;
        }
        // Every column is walked so x and y advance the same way, but only the column equal to
        // step is drawn. The current wave sits slightly lower, and group icons are staggered
        // diagonally from the last group to the first.
        for (int wave = 0; wave < shown; ++wave) {
            int x = DataReader.layout[47] + DataReader.layout[47] * 3 / 2 * wave;
            int y = DataReader.layout[48] * 70 / 100;
            if (wave == 0) {
                y = DataReader.layout[48] * 75 / 100;
            }
            for (int group = UnitData.groupCounts[waveIndex + wave] - 1; group >= 0; --group) {
                int enemy = UnitData.waveGroups[waveIndex + wave][group * UnitData.groupStride];
                if (wave == step) {
                    int[] type = UnitData.enemyTypes[enemy];
                    if (wave > 0) {
                        // Sheets for later waves are loaded just for this draw and use frame
                        // offset 6. The current wave's sheets are left as they are.
                        UnitData.loadSprite(enemy);
                    }
                    SpriteSheet sheet = DataReader.sprites[type[1]];
                    int frame = type[3];
                    sheet.palette = type[2];
                    if (wave == 0) {
                        sheet.draw(graphics, frame, x, y, 0);
                    }
                    else {
                        sheet.draw(graphics, frame + 6, x, y, 0);
                    }
                    if (wave > 0) {
                        int shared = 0;
                        // Looks for a different enemy in the current wave that shares the same
                        // sheet index; one match is enough to keep the sheet loaded.
                        for (int other = UnitData.groupCounts[waveIndex] - 1; other >= 0; --other) {
                            int otherEnemy;
                            if ((otherEnemy = UnitData.waveGroups[waveIndex][other * UnitData.groupStride]) != enemy && UnitData.enemyTypes[otherEnemy][1] == UnitData.enemyTypes[enemy][1]) {
                                ++shared;
                                break;
                            }
                        }
                        // Only release the sprite when the current wave does not use it.
                        if (shared == 0) {
                            UnitData.unloadSprite(enemy);
                        }
                    }
                }
                x += DataReader.layout[47] * 24 / 100;
                y += DataReader.layout[47] * 24 / 100;
            }
        }
        return true;
    }

    /**
     * Fills a vertical gradient and outlines it with a one-pixel black rectangle.
     */
    private static void fillPanel(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
        DataReader.fillGradient(graphics, x, width, y, y + height, topColor, bottomColor);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, height);
    }

    /**
     * Paints the two side columns of the HUD strip, each layout[21] wide, inside its one-pixel
     * border.
     */
    public static void drawHudSides(Graphics graphics) {
        int top = DataReader.layout[2] - DataReader.layout[5];
        int height = DataReader.layout[22];
        graphics.setColor(1656180);
        graphics.fillRect(1, top + 1, DataReader.layout[21] - 1, height - 2);
        graphics.fillRect(DataReader.layout[1] - DataReader.layout[21], top + 1, DataReader.layout[21] - 1, height - 2);
    }

    /**
     * Paints the middle of the HUD strip between the side columns; render also calls this to clear
     * the area behind changing digits.
     */
    private static void drawHudBackground(Graphics graphics) {
        int top = DataReader.layout[2] - DataReader.layout[5];
        int height = DataReader.layout[22];
        graphics.setColor(1518658);
        graphics.fillRect(DataReader.layout[21] + 1, top + 1, DataReader.layout[1] - 2 * DataReader.layout[21] - 2, height - 2);
    }

    /**
     * Repaints the whole static frame into the given buffer: the optional sidebar, the wave
     * preview background, the message bar rectangle, the HUD strip and the wave badge. It resets
     * the HUD and bar caches so the next render fills in the digits and text.
     */
    public static void drawSidebar(Graphics graphics) {
        scrollY = -1000;
        // The sidebar is only drawn when the space right of the map is wider than two preview
        // columns.
        if (DataReader.layout[1] - DataReader.layout[8] > 2 * (DataReader.layout[47] + DataReader.layout[47] * 12 / 100 + (DataReader.layout[47] * 24 / 100 << 1))) {
            fillPanel(graphics, DataReader.layout[6] + DataReader.layout[8], 0, DataReader.layout[1] - (DataReader.layout[6] + DataReader.layout[8]), DataReader.layout[9], stageColors[(world << 2) + stage][0], stageColors[(world << 2) + stage][1]);
            // The previous wave's enemies are drawn in the sidebar, each 7 pixels further down and
            // right. Each sprite is loaded and released around its draw.
            if (waveIndex - 1 >= 0) {
                for (int i = 0; i < UnitData.groupCounts[waveIndex - 1]; ++i) {
                    int enemy = UnitData.waveGroups[waveIndex - 1][i * UnitData.groupStride];
                    int[] type = UnitData.enemyTypes[enemy];
                    UnitData.loadSprite(enemy);
                    SpriteSheet sheet = DataReader.sprites[type[1]];
                    int frame = type[3];
                    sheet.palette = type[2];
                    sheet.draw(graphics, frame, (DataReader.layout[6] + DataReader.layout[8] + DataReader.layout[1]) / 2 + i * 7, DataReader.layout[9] / 2 + i * 7, 0);
                    UnitData.unloadSprite(enemy);
                }
            }
            int titleY = DataReader.layout[7];
            DataReader.setFont(0);
            DataReader.drawText(graphics, 36, (DataReader.layout[6] + DataReader.layout[8] + DataReader.layout[1]) / 2, titleY, 33);
        }
        drawRangeRing(graphics, 0);
        DataReader.setFont(0);
        int lines;
        // If more than one whole line fits inside the margins, the bar is an inset box holding
        // exactly those lines. Otherwise the bar takes the whole message area.
        if ((lines = (DataReader.layout[46] - 2 * (5 * DataReader.layout[0] / 100)) / DataReader.lineHeight) > 1) {
            fillPanel(graphics, 0, DataReader.layout[45], DataReader.layout[1], DataReader.layout[46], stageColors[(world << 2) + stage][1], stageColors[(world << 2) + stage][0]);
            bgColor = 1518658;
            barX = 10 * DataReader.layout[0] / 100;
            barW = DataReader.layout[1] - 2 * (10 * DataReader.layout[0] / 100);
            barH = lines * DataReader.lineHeight;
            panelTop = DataReader.layout[45] + (DataReader.layout[46] - barH) / 2;
            fillPanel(graphics, barX, panelTop, barW, barH, bgColor, bgColor);
        }
        else {
            fillPanel(graphics, 0, DataReader.layout[45], DataReader.layout[1], DataReader.layout[46], 1518658, 1518658);
            bgColor = 1518658;
            barX = 0;
            barW = DataReader.layout[1];
            panelTop = DataReader.layout[45];
            barH = DataReader.layout[46];
        }
        cachedX = -1000;
        cachedY = -1000;
        scrollY = -1000;
        int hudTop = DataReader.layout[2] - DataReader.layout[5];
        int hudHeight = DataReader.layout[22];
        graphics.setColor(0);
        graphics.fillRect(0, hudTop, DataReader.layout[1], hudHeight);
        drawHudSides(graphics);
        drawHudBackground(graphics);
        DataReader.setFont(0);
        SpriteSheet badge;
        short badgeHeight = (badge = DataReader.sprites[81]).heights[0];
        short badgeWidth = badge.widths[0];
        short digitWidth = DataReader.sprites[80].widths[19];
        short digitHeight = DataReader.sprites[80].heights[19];
        int badgeSpan = badgeWidth + digitWidth * 3;
        // baseY centres the badge and the digits together on the middle of the HUD strip, with the
        // badge raised by its height.
        int baseY = DataReader.layout[2] - DataReader.layout[5] / 2 + digitHeight / 2 + (badgeHeight - digitHeight) / 2;
        badge.draw(graphics, 0, DataReader.layout[1] - badgeSpan - DataReader.layout[21], baseY - badgeHeight, 0);
        // The wave number is shown 1-based, with flags 36 meaning left to right and
        // bottom-aligned, using the alternate digit frames.
        drawNumber(graphics, waveIndex + 1, DataReader.layout[1] - digitWidth * 3 - DataReader.layout[21], baseY, 36, true);
    }

    /**
     * Draws the picker box for state 9 (towers true) or state 15 (specials). It also records
     * Board.pointerX and pointerY at the highlighted icon and draws the arrows that show where
     * left and right lead.
     */
    private static void drawSelectionPanel(Graphics graphics, boolean towers) {
        int arrowGap = DataReader.sprites[80].heights[36] / 4;
        DataReader.setFont(0);
        int frameIcon = towers ? 34 : 35;
        short slotHeight = DataReader.sprites[80].heights[frameIcon];
        short slotWidth = DataReader.sprites[80].widths[frameIcon];
        int panelW = DataReader.layout[69] * 95 / 100;
        int panelX = DataReader.layout[3] - panelW / 2;
        int gap = panelW / 50;
        short arrowHeight = DataReader.sprites[80].heights[36];
        int lineHeight = DataReader.lineHeight;
        int rowHeight = slotHeight + 8;
        int boxHeight = DataReader.layout[9] - 3;
        int top;
        int titleY;
        int rowY;
        // Rows are stacked from the top: title 4 pixels below the box top, icon row after one text
        // line and an arrow height, icons 4 pixels into the row, description text below the row
        // and another arrow height.
        int iconY = (rowY = (titleY = (top = DataReader.layout[7] + 2) + 4) + lineHeight + 4 + arrowHeight) + 4;
        int textTop = rowY + rowHeight + 4 + arrowHeight;
        int textHeight = top + boxHeight - textTop;
        DataReader.drawBox(graphics, panelX, top, panelW, boxHeight);
        if (gap < 4) {
            gap = 4;
        }
        UnitData.drawPanel(graphics, panelX + gap, rowY, panelW - (gap << 1), rowHeight);
        graphics.setColor(16777215);
        if (towers) {
            int column = 0;
            if (cursorPos >= GameLevel.basicTowerCount) {
                DataReader.drawText(graphics, 115, panelX + gap + panelW >> 3, titleY, 20);
            }
            else {
                DataReader.drawText(graphics, 112, panelX + gap + panelW >> 3, titleY, 20);
            }
            if (GameLevel.descriptions[cursorPos] != -1) {
                int lines = DataReader.countLines(GameLevel.descriptions[cursorPos], panelW - (gap << 1));
                // A description longer than the box scrolls by one pixel per frame and wraps back
                // to one line above the start once the last line has passed.
                ++Menu.scroll;
                int rowStep = DataReader.lineHeight;
                if (Menu.scroll > lines * DataReader.lineHeight - 1) {
                    Menu.scroll = -rowStep;
                }
                if (lines > textHeight / rowStep) {
                    graphics.setClip(panelX + gap, textTop + textHeight / rowStep + 1, panelW - (gap << 1), textHeight - (textHeight << 1) / rowStep - 2);
                    DataReader.drawTextBox(graphics, GameLevel.descriptions[cursorPos], panelX + gap, textTop - Menu.scroll, panelW - (gap << 1), rowStep * lines, 0, 3);
                    graphics.setClip(0, 0, DataReader.layout[1], DataReader.layout[2]);
                }
                else {
                    DataReader.drawTextBox(graphics, GameLevel.descriptions[cursorPos], panelX + gap, textTop, panelW - (gap << 1), textHeight, 0, 3);
                }
            }
            int first = 0;
            int last = iconsPerPage;
            // The first page shows icons 0 to iconsPerPage - 1, and the second page the rest up to
            // towerTypeCount.
            if (cursorPos >= iconsPerPage) {
                first = iconsPerPage;
                last = GameLevel.towerTypeCount;
            }
            for (; first < last; ++first) {
                // Icons are centred as a row of iconsPerPage slots with gap spacing. A short
                // second page therefore starts at the same left edge as a full one.
                int x = DataReader.layout[3] - (slotWidth * iconsPerPage + (iconsPerPage - 1) * gap) / 2 + column * (slotWidth + gap) + slotWidth / 2;
                int y = iconY;
                int frame;
                if (first == cursorPos) {
                    // The highlighted icon alternates between two frames every 7 frames.
                    frame = (frameCount / 7 & 1);
                    Board.pointerX = x;
                    Board.pointerY = y + slotHeight / 2;
                }
                else {
                    frame = 0;
                }
                if (first == cursorPos) {
                    drawHighlight(graphics, x, y, frameIcon);
                }
                int iconBase = y + (slotHeight - (slotHeight >> 2));
                if (first == 6) {
                    DataReader.sprites[72].draw(graphics, 1, x, iconBase, 0);
                }
                if (trySpend(first, 3)) {
                    GameLevel.drawIcon(graphics, first, frame, x, iconBase, false);
                }
                else {
                    // Unaffordable towers are drawn with a lock over them.
                    int lockOffset = slotHeight - (slotHeight >> 2);
                    // The unaffordable icon is drawn straight from its sheet with palette column
                    // 1, and the lock sprite is drawn over it. Advanced kinds wrap the frame into
                    // their sheet's frame count.
                    int sheetIndex = GameLevel.towerSprites[first][0];
                    int drawFrame = frame;
                    DataReader.sprites[sheetIndex].palette = GameLevel.towerPalettes[first][1];
                    if (first >= GameLevel.basicTowerCount) {
                        drawFrame = frame % DataReader.sprites[sheetIndex].frameCount();
                    }
                    DataReader.sprites[sheetIndex].draw(graphics, drawFrame, x, iconBase, 0);
                    DataReader.sprites[82].draw(graphics, 0, x, iconBase - (lockOffset >> 1), 0);
                }
                ++column;
            }
        }
        else {
            DataReader.drawText(graphics, specialTexts[selectedTower][0], DataReader.layout[3], titleY + lineHeight / 2, 3);
            int textWidth = DataReader.measure(DataReader.getText(specialTexts[selectedTower][1]));
            int lines = DataReader.countLines(specialTexts[selectedTower][1], panelW - (gap << 1));
            // A special description wider than the panel and longer than four lines scrolls
            // through a four-line window; otherwise it is drawn in place.
            if (textWidth > panelW && lines > 4) {
                ++Menu.scroll;
                int clipHeight = DataReader.lineHeight << 2;
                if (Menu.scroll > lines * DataReader.lineHeight - 1) {
                    Menu.scroll = -clipHeight;
                }
                graphics.setClip(panelX + gap, textTop, panelW - (gap << 1), clipHeight);
                DataReader.drawTextBox(graphics, specialTexts[selectedTower][1], panelX + gap, textTop - Menu.scroll, panelW - (gap << 1), lines * DataReader.lineHeight, 0, 18);
                graphics.setClip(0, 0, DataReader.layout[1], DataReader.layout[2]);
            }
            else {
                DataReader.drawTextBox(graphics, specialTexts[selectedTower][1], panelX + gap, textTop, panelW - (gap << 1), textHeight, 0, 3);
            }
            int x = DataReader.layout[3];
            int y = iconY;
            for (int i = 0; i < GameLevel.towerTypeCount; ++i) {
                if (i == cursorPos) {
                    Board.pointerX = x;
                    Board.pointerY = y + slotHeight / 2;
                }
                if (i == cursorPos) {
                    drawHighlight(graphics, x, y, frameIcon);
                }
                // The special's sprite alternates frames every 4 frames. Worlds 0 and 1 always
                // draw a shadow under it; world 2 draws one only for special 1.
                int frame = (frameCount & 0x7) >> 2;
                short height = slotHeight;
                int offset;
                if (world == 2) {
                    if (selectedTower == 1) {
                        short shadowHeight = DataReader.sprites[72].heights[0];
                        offset = height - (shadowHeight / 2 + shadowHeight / 4);
                        DataReader.sprites[72].draw(graphics, 0, x, y + offset, 0);
                    }
                    else {
                        offset = slotHeight / 2 + slotHeight / 4;
                    }
                }
                else {
                    offset = slotHeight - slotHeight / 6;
                    DataReader.sprites[72].draw(graphics, 0, x, y + offset, 0);
                }
                DataReader.sprites[waveRows[selectedTower][0]].palette = 0;
                DataReader.sprites[waveRows[selectedTower][0]].draw(graphics, frame, x, y + offset, 0);
                // The lock is drawn under the same conditions that make handleBuildInput refuse
                // the special: too few hit points or a mode other than 2.
                if (hitPoints <= waveRows[selectedTower][1] || mode != 2) {
                    DataReader.sprites[82].draw(graphics, 0, x, y + (slotHeight >> 1), 0);
                }
            }
        }
        // Both arrows bob by layout[55] every 3 frames. Frame 37 is drawn below the row and frame
        // 36 above it, each only when that direction leads somewhere in the current picker.
        int bounce = (frameCount / 3 & 1) * DataReader.layout[55];
        if ((towers && noSpecialActive()) || (!towers && selectedTower == 0) || (towers && !noSpecialActive() && cursorPos < iconsPerPage && world != 0)) {
            DataReader.sprites[80].draw(graphics, 37, DataReader.layout[3], rowY + rowHeight + arrowGap + bounce, 0);
        }
        if ((towers && noSpecialActive()) || (!towers && selectedTower == 1) || (towers && !noSpecialActive() && cursorPos >= iconsPerPage)) {
            DataReader.sprites[80].draw(graphics, 36, DataReader.layout[3], rowY - arrowHeight - arrowGap - bounce, 0);
        }
    }

    /**
     * Draws the highlight behind an icon as two filled rectangles: a full-size one and a second
     * inset by two thirds of the border width. The border width comes from frame 30 of sheet 80.
     */
    private static void drawHighlight(Graphics graphics, int x, int y, int frame) {
        SpriteSheet sheet;
        short border = (sheet = DataReader.sprites[80]).widths[30];
        int innerWidth = sheet.widths[frame] - (border << 1);
        int innerHeight = sheet.heights[frame] - (border << 1);
        int left = x - sheet.anchorX(frame);
        int top = y - sheet.anchorY(frame);
        int inset = (border << 1) / 3;
        graphics.setColor(13199171);
        graphics.fillRect(left, top, innerWidth + (border << 1), innerHeight + (border << 1));
        graphics.setColor(15032107);
        graphics.fillRect(left + inset, top + inset, innerWidth + border, innerHeight + border);
        sheet.draw(graphics, frame, x, y, 0);
    }

    /**
     * One result line: the label at the left and the points right-aligned with flag 8 next to icon
     * 22. An optional count is drawn six digit widths further left next to icon 20; passing -1
     * omits it.
     */
    private static void drawScoreLine(Graphics graphics, int x, int y, int textId, int count, int points) {
        int pointsX = x + DataReader.layout[67] - DataReader.layout[66] - DataReader.sprites[80].heights[22];
        DataReader.sprites[80].draw(graphics, 22, pointsX, y - (DataReader.sprites[80].heights[22] >> 1), 0);
        drawNumber(graphics, points, pointsX, y - (DataReader.sprites[80].heights[0] >> 1), 8, false);
        int countX = pointsX - (DataReader.sprites[80].widths[0] * 6 + DataReader.sprites[80].heights[20]);
        if (count != -1) {
            DataReader.sprites[80].draw(graphics, 20, countX, y - (DataReader.sprites[80].heights[20] >> 1), 0);
            drawNumber(graphics, count, countX, y - (DataReader.sprites[80].heights[0] >> 1), 8, false);
        }
        DataReader.drawText(graphics, textId, x + DataReader.layout[64], y, 6);
    }

    /**
     * Draws the round result. The title shows once pendingTower is set, and the score table once
     * the countdown has expired. The lines repeat setState's formula: waves, hit points, money,
     * bonus, the optional no-special bonus, and the total below the second box.
     */
    private static void drawInfoPanel(Graphics graphics) {
        int topHeight = 2 * DataReader.layout[64] + (bonusAllowed ? 5 : 4) * DataReader.layout[65];
        int bottomHeight = 2 * DataReader.layout[64] + DataReader.layout[65];
        int top = DataReader.layout[11] - (topHeight + bottomHeight >> 1) + DataReader.layout[63];
        if (pendingTower != 0) {
            DataReader.setFont(257);
            DataReader.drawText(graphics, resultTitles[pendingTower], DataReader.layout[3], DataReader.layout[7] + (top - DataReader.layout[7] >> 1), 3);
        }
        if (isTimerExpired()) {
            int left = DataReader.layout[3] - DataReader.layout[67] / 2;
            drawDoubleBox(graphics, left, top, DataReader.layout[67], topHeight, bottomHeight);
            DataReader.setFont(0);
            int y = top + (DataReader.layout[64] + (DataReader.layout[65] >> 1));
            if (state == 10) {
                drawScoreLine(graphics, left, y, 173, waveIndex, waveIndex * economyRates[0]);
            }
            else {
                drawScoreLine(graphics, left, y, 173, waveIndex + 1, (waveIndex + 1) * economyRates[0]);
            }
            y += DataReader.layout[65];
            drawScoreLine(graphics, left, y, 174, hitPoints, hitPoints * economyRates[1]);
            y += DataReader.layout[65];
            drawScoreLine(graphics, left, y, 176, lastDamage, lastDamage * economyRates[2]);
            y += DataReader.layout[65];
            drawScoreLine(graphics, left, y, 177, -1, bonus);
            if (bonusAllowed) {
                y += DataReader.layout[65];
                drawScoreLine(graphics, left, y, 175, -1, economyRates[3]);
            }
            drawScoreLine(graphics, left, y + (DataReader.layout[65] + 2 * DataReader.layout[64]), 178, -1, earnedMoney);
        }
    }

    /**
     * One summary line: the given icon label on the left, a divider sprite at the centre, and the
     * value right-aligned with flag 8.
     */
    private static void drawLabelLine(Graphics graphics, int x, int y, Label label, int iconFrame, int value) {
        int halfIcon = ((DataReader.sprites[80].heights[26] >> 1 >= DataReader.sprites[80].heights[23] >> 1) ? (DataReader.sprites[80].heights[26] >> 1) : (DataReader.sprites[80].heights[23] >> 1));
        label.setPosition(x + DataReader.layout[61] + halfIcon, y - 0 * (DataReader.sprites[80].heights[iconFrame] >> 1));
        label.draw(graphics);
        DataReader.sprites[80].drawFlipped(graphics, 21, DataReader.layout[3] - (DataReader.sprites[80].widths[21] >> 1), y - (DataReader.sprites[80].heights[21] >> 1), 0, false);
        drawNumber(graphics, value, x + DataReader.layout[62] - DataReader.layout[61], y - (DataReader.sprites[80].heights[0] >> 1), 8, false);
    }

    /**
     * Wave end summary: money and hit points held, then the interest settleWave paid, computed
     * again as lastDamage * lastStep / 100.
     */
    private static void drawSummary(Graphics graphics) {
        int topHeight = 2 * DataReader.layout[58] + DataReader.layout[59] + 2 * DataReader.layout[60];
        int bottomHeight = 2 * DataReader.layout[58] + DataReader.layout[59] + DataReader.layout[60];
        int left = DataReader.layout[3] - DataReader.layout[62] / 2;
        int top = DataReader.layout[11] - (topHeight + bottomHeight >> 1);
        drawDoubleBox(graphics, left, top, DataReader.layout[62], topHeight, bottomHeight);
        int y = top + (DataReader.layout[58] + (DataReader.layout[59] >> 1));
        DataReader.setFont(1);
        DataReader.drawText(graphics, 168, left + (DataReader.layout[62] >> 1), y, 3);
        y += (DataReader.layout[59] + DataReader.layout[60] >> 1);
        drawLabelLine(graphics, left, y, pricePanelA, 26, lastDamage);
        y += DataReader.layout[60];
        drawLabelLine(graphics, left, y, pricePanelB, 23, hitPoints);
        y += (DataReader.layout[59] + DataReader.layout[60] >> 1) + 2 * DataReader.layout[58];
        DataReader.drawText(graphics, 172, left + (DataReader.layout[62] >> 1), y, 3);
        drawLabelLine(graphics, left, y + DataReader.layout[59], pricePanelA, 26, lastDamage * lastStep / 100);
    }

    private static void drawDoubleBox(Graphics graphics, int x, int y, int width, int topHeight, int bottomHeight) {
        DataReader.drawBox(graphics, x, y, width, topHeight);
        DataReader.drawBox(graphics, x, y + topHeight, width, bottomHeight);
    }

    /**
     * Zeroes every spark slot, so all 18 become free for addSpark.
     */
    static void clearSparks() {
        for (int i = 0; i < 18; ++i) {
            if (sparks[i] != null) {
                for (int j = 0; j < 6; ++j) {
                    sparks[i][j] = 0;
                }
            }
        }
    }

    /**
     * Impact objects of kinds 0, 1, 2, 5 and 6 play their sheet once and draw nothing after the
     * last frame; kind 3 loops three frames of sheet 28.
     */
    public static void drawProjectile(Graphics graphics, int[] obj) {
        int frame = obj[4];
        int x = DataReader.layout[6] + obj[18] * (DataReader.layout[8] * 1000 / 240) / 1000;
        int y = DataReader.layout[7] + obj[19] * (DataReader.layout[9] * 1000 / 240) / 1000 + DataReader.layout[12];
        int kind = obj[2];
        int spriteIndex = obj[24];
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6: {
                if (frame < DataReader.sprites[projectileSprites[spriteIndex]].frameCount()) {
                    DataReader.sprites[projectileSprites[spriteIndex]].draw(graphics, frame, x, y, 0);
                }
                return;
            }
            case 3: {
                DataReader.sprites[28].draw(graphics, frame % 3, x, y, 0);
                break;
            }
        }
    }

    public static int spawnImpact(int x, int y, int kind, int source) {
        int slot;
        // Impacts take a free slot between 69 and 107 and return -1 when none is left. Column 20
        // is set 8 below the impact, and column 24 takes the source's kind for drawProjectile.
        if ((slot = Board.findFreeSlot(69, 107)) >= 0) {
            Board.spawnObject(slot, 6, x, y);
            Board.objects[slot][2] = kind;
            Board.objects[slot][20] = y + 8;
            Board.objects[slot][24] = Board.objects[source][2];
            return slot;
        }
        return -1;
    }

    /**
     * Fills the first free spark slot one step from the point in the given direction, then offsets
     * it sideways. With direction 0 (up) and offset 1, x gains 6 and y stays one step up, and both
     * lose two random amounts of 0 to 3. With offset 0 the 6 goes to the other axis.
     */
    static void addSpark(int x, int y, int direction, int offset) {
        for (int i = 0; i < 18; ++i) {
            if (sparks[i][0] == 0) {
                if (sparks[i] != null) {
                    for (int j = 0; j < 6; ++j) {
                        sparks[i][j] = 0;
                    }
                }
                sparks[i][0] = 1;
                sparks[i][1] = x + sparkDirections[direction][0];
                sparks[i][2] = y + sparkDirections[direction][1];
                sparks[i][3] = sparkDirections[direction][0];
                sparks[i][4] = sparkDirections[direction][1];
                sparks[i][1] += sparkDirections[direction][2] * 6 * (offset & 1) - ((DataReader.random.nextInt() & 0x7FFFFFFF) % 4);
                sparks[i][2] += sparkDirections[direction][3] * 6 * (offset & 1) - ((DataReader.random.nextInt() & 0x7FFFFFFF) % 4);
                sparks[i][1] += sparkDirections[direction][3] * 6 * (1 - offset) - ((DataReader.random.nextInt() & 0x7FFFFFFF) % 4);
                sparks[i][2] += sparkDirections[direction][2] * 6 * (1 - offset) - ((DataReader.random.nextInt() & 0x7FFFFFFF) % 4);
                return;
            }
        }
    }

    /**
     * Plays a three-frame flash from sheet 27 with the given palette, driven by frameCount.
     */
    private static void drawFlash(Graphics graphics, int x, int y, int palette) {
        DataReader.sprites[27].palette = palette;
        DataReader.sprites[27].draw(graphics, frameCount % 3, x, y, 0);
    }

    public static void drawShot(Graphics graphics, int[] obj) {
        int kind = obj[2];
        int x = DataReader.layout[6] + obj[18] * (DataReader.layout[8] * 1000 / 240) / 1000;
        int y = DataReader.layout[7] + obj[19] * (DataReader.layout[9] * 1000 / 240) / 1000 + DataReader.layout[12];
        // The shot's look comes from column 8 of the tower kind's first level. Types 1, 2, 6 and 7
        // flash at the current point; type 4 draws a directional sprite.
        switch (GameLevel.towerStats[kind][0][8]) {
            case 1: {
                if (world == 0) {
                    drawFlash(graphics, x, y, 2);
                    return;
                }
                drawFlash(graphics, x, y, 3);
                return;
            }
            case 2:
            case 7: {
                drawFlash(graphics, x, y, 0);
                return;
            }
            case 4: {
                int previousX = DataReader.layout[6] + obj[12] * (DataReader.layout[8] * 1000 / 240) / 1000;
                int previousY = DataReader.layout[7] + obj[13] * (DataReader.layout[9] * 1000 / 240) / 1000 + DataReader.layout[12];
                int dx = x - previousX;
                int dy = y - previousY;
                int midY = y + previousY >> 1;
                int midX = x + previousX >> 1;
                // Pick one of eight directions; 414/1000 is roughly tan(22.5 degrees).
                int direction = 0;
                // For dx 10 and dy -50, 10*1000 = 10000 is below 50*414 = 20700, so the beam
                // counts as vertical and dy < 0 picks direction 2.
                if (((dx > 0) ? dx : (-dx)) * 1000 < ((dy > 0) ? dy : (-dy)) * 414) {
                    direction = ((dy < 0) ? 2 : 3);
                }
                else if (((dy > 0) ? dy : (-dy)) * 1000 < ((dx > 0) ? dx : (-dx)) * 414) {
                    direction = ((dx < 0) ? 1 : 0);
                }
                else if (dx != 0 || dy != 0) {
                    if (dx > 0) {
                        direction = ((dy < 0) ? 4 : 7);
                    }
                    else {
                        direction = ((dy < 0) ? 5 : 6);
                    }
                }
                DataReader.sprites[29].draw(graphics, direction, midX, midY, 0);
                break;
            }
            case 6: {
                drawFlash(graphics, x, y, 2);
                return;
            }
        }
    }

    /**
     * Creates a projectile in a free slot between 69 and 107, or returns -1. Column 5 bit 1 of the
     * tower stats chooses kind 5, which re-aims while flying, over kind 4. Outside world 0 the
     * shooter's column 29 bonus is copied. The flight is stored as start [6] and [7], aim point
     * [8] and [9], target [10], step count [11] and previous position [12] and [13].
     */
    public static int spawnProjectile(int x, int y, int target, int kind, int towerLevel, int source) {
        int slot;
        if ((slot = Board.findFreeSlot(69, 107)) >= 0) {
            if ((GameLevel.towerStats[kind][towerLevel][5] & 1) == 0) {
                Board.spawnObject(slot, 4, x, y);
                Board.objects[slot][25] = source;
                if (world != 0) {
                    Board.objects[slot][29] = Board.objects[source][29];
                }
            }
            else {
                Board.spawnObject(slot, 5, x, y);
                Board.objects[slot][25] = source;
                if (world != 0) {
                    Board.objects[slot][29] = Board.objects[source][29];
                }
            }
            int targetX = Board.objects[target][18];
            int targetY = Board.objects[target][19];
            // Targets below slot 38 are towers; for kinds flagged in column 5, their aim point is
            // columns 13 and 14 instead of their position.
            if (target < 38) {
                int targetKind = Board.objects[target][2];
                if ((GameLevel.towerStats[targetKind][0][5] & 1) != 0) {
                    targetX = Board.objects[target][13];
                    targetY = Board.objects[target][14];
                }
            }
            int dx = targetX - x;
            int dy = targetY - y;
            int[] targetObject = Board.objects[target];
            int distance = ((dx > 0) ? dx : (-dx)) + ((dy > 0) ? dy : (-dy));
            int speed = GameLevel.towerStats[kind][towerLevel][9];
            // First estimate of flight time from the Manhattan distance. Distance 100 at speed 4
            // gives 100*2432 / 16384 = 14 steps; a speed of 0 or less counts as 1.
            int flightSteps = distance * 2432 / (((speed <= 0) ? 1 : speed) << 12);
            int segment = targetObject[6];
            if (target >= 38) {
                // Aim where a walking enemy will be when the shot arrives.
                int travelled = (targetObject[7] + flightSteps * targetObject[10] << 8) / 6144;
                // travelled is the enemy's column 7 progress plus 14 steps of column 10, shifted
                // left 8 and divided by 6144. With 240 and 12 that is (240 + 168) * 256 / 6144 =
                // 17. It is capped at the segment's length, so the lead point stays on the current
                // segment.
                if (Board.segmentLengths[segment][0] <= travelled) {
                    travelled = Board.segmentLengths[segment][0];
                }
                targetX = (Board.waypoints[Board.segments[segment][1]][0] - Board.waypoints[Board.segments[segment][0]][0]) * travelled / Board.segmentLengths[segment][0] + Board.waypoints[Board.segments[segment][0]][0];
                targetY = (Board.waypoints[Board.segments[segment][1]][1] - Board.waypoints[Board.segments[segment][0]][1]) * travelled / Board.segmentLengths[segment][0] + Board.waypoints[Board.segments[segment][0]][1];
                dx = targetX - x;
                dy = targetY - y;
            }
            Board.objects[slot][2] = kind;
            Board.objects[slot][3] = towerLevel;
            // The real step count uses the straight-line distance. Distance 80 at speed 4 gives
            // (80 << 12) / 2432 = 134, then 33 steps, and never fewer than 1.
            int scaled = (DataReader.sqrt(dx * dx + dy * dy) << 12) / 2432;
            int divisor = speed;
            if (speed <= 0) {
                divisor = 1;
            }
            int steps;
            if ((steps = scaled / divisor) <= 0) {
                steps = 1;
            }
            Board.objects[slot][6] = x;
            Board.objects[slot][7] = y;
            Board.objects[slot][8] = targetX;
            Board.objects[slot][9] = targetY;
            Board.objects[slot][10] = target;
            Board.objects[slot][11] = steps;
            Board.objects[slot][12] = x;
            Board.objects[slot][13] = y;
            return slot;
        }
        return -1;
    }

    /**
     * Damage, slow and the extra value each grow by effectParams[2] percent and by the source's
     * column 29 percent. 20 with 50 and 10 becomes 20 + 10 + 2 = 32. Other living enemies in
     * splash range take a share that falls linearly with squared distance. The target itself takes
     * the full amounts last.
     */
    public static void applyDamage(int kind, int towerLevel, int target, int x, int y, int source) {
        int damage = GameLevel.towerStats[kind][towerLevel][1];
        int slow = GameLevel.towerStats[kind][towerLevel][2];
        int extra = GameLevel.towerStats[kind][towerLevel][3];
        int totalDamage = damage + damage * effectParams[2] / 100 + damage * Board.objects[source][29] / 100;
        int totalSlow = slow + slow * effectParams[2] / 100 + slow * Board.objects[source][29] / 100;
        int totalExtra = extra + extra * effectParams[2] / 100 + extra * Board.objects[source][29] / 100;
        int splashFlags = GameLevel.towerStats[kind][towerLevel][12];
        int splashRange;
        // Column 10 range 40 becomes 23 map units, so rangeSq is (23 + 16) squared, 1521. An enemy
        // at squared distance 400 takes 32 * 1121 / 1521 = 23.
        if ((splashRange = GameLevel.towerStats[kind][towerLevel][10] * 2432 / 4096) > 0) {
            int nearCount = 0;
            int rangeSq;
            if ((rangeSq = (splashRange + 16) * (splashRange + 16)) <= 0) {
                rangeSq = 1;
            }
            for (int other = 38; other < 68; ++other) {
                if (other != target && Board.objects[other][1] == 2) {
                    int dx = Board.objects[other][18] - x;
                    int dy = Board.objects[other][19] - y;
                    int distSq;
                    if ((distSq = dx * dx + dy * dy) <= rangeSq) {
                        int splashDamage = totalDamage * (rangeSq - distSq) / rangeSq;
                        int splashSlow = totalSlow * (rangeSq - distSq) / rangeSq;
                        int splashExtra = totalExtra * (rangeSq - distSq) / rangeSq;
                        // With splash flag 2, enemies are collected instead of hit, and only the
                        // three nearest receive splash in the loop below.
                        if ((splashFlags & 2) != 0) {
                            // Keep the three nearest enemies, sorted by distance.
                            int insertAt = 0;
                            // The scan walks past entries that are at least as near. It then
                            // shifts the rest down one place, dropping the fourth, and the new
                            // enemy is written at the found place if that place is within the
                            // first three.
                            while (insertAt < nearCount) {
                                if (distSq >= UnitData.tileRows[insertAt][1]) {
                                    ++insertAt;
                                    continue;
                                }
                                int shift;
                                if ((shift = nearCount + 1) > 3) {
                                    shift = 3;
                                }
                                --shift;
                                for (; shift > insertAt; --shift) {
                                    UnitData.tileRows[shift][0] = UnitData.tileRows[shift - 1][0];
                                    UnitData.tileRows[shift][1] = UnitData.tileRows[shift - 1][1];
                                }
                                break;
                            }
                            if (insertAt < 3) {
                                UnitData.tileRows[insertAt][0] = other;
                                UnitData.tileRows[insertAt][1] = distSq;
                                if (nearCount < 3) {
                                    ++nearCount;
                                }
                            }
                            continue;
                        }
                        UnitData.damage(other, x, y, splashDamage, splashSlow, splashExtra, 0, source);
                    }
                }
            }
            for (int i = 0; i < nearCount; ++i) {
                int splashDamage = totalDamage * (rangeSq - UnitData.tileRows[i][1]) / rangeSq;
                int splashSlow = totalSlow * (rangeSq - UnitData.tileRows[i][1]) / rangeSq;
                int splashExtra = totalExtra * (rangeSq - UnitData.tileRows[i][1]) / rangeSq;
                UnitData.damage(UnitData.tileRows[i][0], x, y, splashDamage, splashSlow, splashExtra, 0, source);
            }
        }
        UnitData.damage(target, x, y, totalDamage, totalSlow, totalExtra, 0, source);
    }

    /**
     * Advances one projectile by one step along a straight line from its start to its aim point.
     * The aim point of a kind-5 projectile is halved toward the target's current position each
     * step while the shooter's column 34 is 0 and column 16 is not negative; otherwise the
     * projectile is removed. On the last step a kind-4 projectile resolves its hit and an impact,
     * then frees its slot. A kind-5 projectile holds at the final step and sets column 14.
     */
    public static void updateProjectile(int[] obj, int source) {
        ++obj[4];
        int step = obj[4];
        int steps = obj[11];
        int target = obj[10];
        int startX = obj[6];
        int startY = obj[7];
        int kind = obj[2];
        int towerLevel = obj[3];
        int effect = GameLevel.towerStats[kind][0][8];
        if (target >= 0 && obj[1] == 5) {
            int shooter = obj[25];
            if (0 <= obj[16] && Board.objects[shooter][34] == 0) {
                int targetX = Board.objects[target][18];
                int targetY = Board.objects[target][19];
                if (target < 38) {
                    int targetKind = Board.objects[target][2];
                    if ((GameLevel.towerStats[targetKind][0][5] & 1) != 0) {
                        targetX = Board.objects[target][13];
                        targetY = Board.objects[target][14];
                    }
                }
                obj[8] = obj[8] + targetX >> 1;
                obj[9] = obj[9] + targetY >> 1;
            }
            else {
                obj[1] = 0;
            }
        }
        else {
            obj[20] = obj[19] + 4;
        }
        int endX = obj[8];
        int endY = obj[9];
        // Columns 12 and 13 keep the previous position, which drawShot uses to orient type 4
        // beams.
        obj[12] = obj[18];
        obj[13] = obj[19];
        obj[18] = (endX - startX) * step / steps + startX;
        obj[19] = (endY - startY) * step / steps + startY;
        // Type 4 projectiles with at least 5 steps arc upward by step * (steps - step). With 10
        // steps the peak is 25 units at step 5, and the arc returns to the line at the end.
        if (effect == 4 && steps >= 5) {
            obj[19] -= step * (steps - step);
        }
        if (steps <= step) {
            if (obj[1] == 4) {
                // Effect type 7 deals no damage; it writes the tower level's column 3 into the
                // target's column 34 and sets its column 26 to 2.
                if (effect == 7) {
                    Board.objects[target][34] = GameLevel.towerStats[kind][towerLevel][3];
                    Board.objects[target][26] = 2;
                }
                else {
                    applyDamage(kind, towerLevel, target, obj[18], obj[19], source);
                }
                spawnImpact(obj[18], obj[19], GameLevel.towerStats[kind][towerLevel][11], source);
                obj[1] = 0;
                return;
            }
            obj[4] = steps;
            obj[14] = 1;
        }
    }

    public static boolean noSpecialActive() {
        // A special counts as active from the moment state 7 applies it until clearSelection runs.
        return effectParams[0] == 0;
    }

    private static void clearSelection() {
        // Clears every effect value, the buff flag and the special index, so nothing from a used
        // special outlasts a new wave or level.
        if (effectParams != null) {
            for (int i = 0; i < 8; ++i) {
                effectParams[i] = 0;
            }
        }
        buffActive = false;
        selectedTower = -1;
    }

    private static void resetEffects() {
        // Clears both animation tables and every phase and spawn counter, so the next state 17
        // animation starts from phase 0.
        clearEffectTable();
        for (int i = 0; i < maxSlots; ++i) {
            if (graphicTable[i] != null) {
                for (int j = 0; j < 9; ++j) {
                    graphicTable[i][j] = 0;
                }
            }
        }
        phase = 0;
        subPhase = 0;
        tickCount = 0;
        waveActive = false;
        spawnCount = 0;
    }

    private static void clearEffectTable() {
        // Zeroes each row of effectTable, making every row free for the add methods.
        for (int i = 0; i < maxRows; ++i) {
            if (effectTable[i] != null) {
                for (int j = 0; j < 12; ++j) {
                    effectTable[i][j] = 0;
                }
            }
        }
    }

    private static void addEffect(int x, int y, int dx, int dy, int accelY) {
        // Takes the first free row and gives it a position, speed and vertical acceleration. If
        // all maxRows rows are busy, the body is dropped.
        for (int i = 0; i < maxRows; ++i) {
            if (effectTable[i][0] == 0) {
                if (effectTable[i] != null) {
                    for (int j = 0; j < 12; ++j) {
                        effectTable[i][j] = 0;
                    }
                }
                effectTable[i][0] = 1;
                effectTable[i][1] = x;
                effectTable[i][2] = y;
                effectTable[i][3] = dx;
                effectTable[i][4] = dy;
                effectTable[i][5] = 0;
                effectTable[i][6] = accelY;
                effectTable[i][7] = 0;
                effectTable[i][8] = 0;
                effectTable[i][9] = 0;
                effectTable[i][11] = 0;
                return;
            }
        }
    }

    private static void addSortedEffect(int x, int y, int dx, int dy, int accelY, int frameBase) {
        // Like addEffect but also sets the frame base. For special 0 it re-sorts the table so the
        // new body is drawn in depth order.
        for (int i = 0; i < maxRows; ++i) {
            if (!isEffectActive(i)) {
                if (effectTable[i] != null) {
                    for (int j = 0; j < 12; ++j) {
                        effectTable[i][j] = 0;
                    }
                }
                effectTable[i][0] = 1;
                effectTable[i][1] = x;
                effectTable[i][2] = y;
                effectTable[i][3] = dx;
                effectTable[i][4] = dy;
                effectTable[i][5] = 0;
                effectTable[i][6] = accelY;
                effectTable[i][10] = frameBase;
                effectTable[i][9] = 0;
                if (selectedTower == 0) {
                    sortEffects();
                }
                return;
            }
        }
    }

    private static void addRandomEffect(int x, int y, int angle) {
        // Launches a body along an angle at a random speed from minSpeed to 2 * minSpeed - 1. For
        // layout[8] 240, minSpeed is 7 and the speed 7 to 13, split into x and y with
        // DataReader.cos and sin scaled by 1000.
        int minSpeed = 28 * DataReader.layout[8] / 1000 + 1;
        for (int i = 0; i < maxRows; ++i) {
            if (!isEffectActive(i)) {
                if (effectTable[i] != null) {
                    for (int j = 0; j < 12; ++j) {
                        effectTable[i][j] = 0;
                    }
                }
                effectTable[i][0] = 1;
                effectTable[i][1] = x;
                effectTable[i][2] = y;
                int speed = (DataReader.random.nextInt() & 0x7FFFFFFF) % (minSpeed - 1 + 1) + minSpeed;
                effectTable[i][3] = speed * DataReader.cos(angle) / 1000;
                effectTable[i][4] = speed * DataReader.sin(angle) / 1000;
                effectTable[i][5] = 0;
                effectTable[i][6] = 0;
                effectTable[i][10] = 1;
                effectTable[i][9] = 0;
                return;
            }
        }
    }

    // Orders active effects by descending y so that nearer ones are drawn last.
    private static void sortEffects() {
        // Each active row is compared with every later active row, and the two swap when the later
        // one is lower on screen. Inactive rows are left in place.
        int[] swap = new int[12];
        for (int i = 0; i < maxRows - 1; ++i) {
            if (isEffectActive(i)) {
                for (int j = i + 1; j < maxRows; ++j) {
                    if (isEffectActive(j) && effectTable[i][2] < effectTable[j][2]) {
                        for (int k = 0; k < 12; ++k) {
                            swap[k] = 0;
                        }
                        System.arraycopy(effectTable[i], 0, swap, 0, 12);
                        System.arraycopy(effectTable[j], 0, effectTable[i], 0, 12);
                        System.arraycopy(swap, 0, effectTable[j], 0, 12);
                    }
                }
            }
        }
    }

    private static boolean isEffectActive(int index) {
        // Rows are free when column 0 is 0; every add method sets it to exactly 1.
        return effectTable[index][0] == 1;
    }

    private static void addOrbitEffect(int angle, int radius) {
        // Places a body on a circle around the map centre. The angle and radius are kept in
        // columns 7 and 8 so the spiral phases can shrink them.
        for (int i = 0; i < maxRows; ++i) {
            if (effectTable[i][0] == 0) {
                if (effectTable[i] != null) {
                    for (int j = 0; j < 12; ++j) {
                        effectTable[i][j] = 0;
                    }
                }
                effectTable[i][0] = 1;
                effectTable[i][7] = angle;
                effectTable[i][8] = radius;
                effectTable[i][1] = DataReader.layout[8] / 2 + radius * DataReader.cos(angle) / 1000;
                effectTable[i][2] = DataReader.layout[9] / 2 + radius * DataReader.sin(angle) / 1000;
                return;
            }
        }
    }

    /**
     * Advances state 17 by one frame. It moves every active body, then runs the phase sequence of
     * special 0 or, for special 1, updateSecondSpecial. Each sequence ends with a white fade out
     * and back in, then resets the tables and returns to returnState with its music. In world 2
     * bodies that pass the right map edge are cleared, which is how special 0 there finishes.
     */
    private static void updateEffects() {
        for (int i = 0; i < maxRows; ++i) {
            if (effectTable[i][0] == 1) {
                effectTable[i][3] += effectTable[i][5];
                effectTable[i][4] += effectTable[i][6];
                effectTable[i][1] += effectTable[i][3];
                effectTable[i][2] += effectTable[i][4];
                if (world == 2 && effectTable[i][1] >= DataReader.layout[8] && effectTable[i] != null) {
                    for (int j = 0; j < 12; ++j) {
                        effectTable[i][j] = 0;
                    }
                }
            }
        }
        if (selectedTower == 0) {
            switch (world) {
                case 0: {
                    if (phase == 0) {
                        // Phase 0 waits until tickCount / 2 % 6 reaches 5, which first happens on
                        // the tenth call.
                        if (++tickCount / 2 % 6 >= 5) {
                            tickCount = 0;
                            ++phase;
                        }
                        return;
                    }
                    if (phase == 1) {
                        addEffect(DataReader.layout[8] / 2, DataReader.layout[9] / 2, 0, 0, 0);
                        ++phase;
                        return;
                    }
                    if (phase == 2) {
                        // stepEffects advances phase once per active body. With the single body
                        // added in phase 1, this moves on to phase 3.
                        stepEffects(phase);
                        return;
                    }
                    if (phase == 3) {
                        if (++tickCount >= 4) {
                            tickCount = 0;
                            ++phase;
                            return;
                        }
                        break;
                    }
                    if (phase == 4) {
                        ++tickCount;
                        // For 60 ticks the central body emits two particles per tick. It is then
                        // replaced by one that rises with acceleration -1 until stepEffects sees
                        // it above the top.
                        stepEffects(phase);
                        if (tickCount >= 60) {
                            tickCount = 0;
                            clearEffectTable();
                            addEffect(DataReader.layout[8] / 2, DataReader.layout[9] / 2, 0, 0, -1);
                            ++phase;
                            return;
                        }
                        break;
                    }
                    if (phase == 5) {
                        ++effectTable[0][11];
                        stepEffects(phase);
                        return;
                    }
                    if (phase == 6) {
                        DataReader.startFade(2, 16777215);
                        ++phase;
                        return;
                    }
                    if (phase == 7) {
                        if (DataReader.fadeDone()) {
                            DataReader.startFade(1, 16777215);
                            ++phase;
                            return;
                        }
                        break;
                    }
                    if (phase == 8) {
                        resetEffects();
                        setState(returnState);
                        DataReader.stopSound();
                        playMusic();
                        return;
                    }
                    break;
                }
                case 1: {
                    if (phase == 0) {
                        if (advanceTick(6)) {
                            ++phase;
                        }
                        return;
                    }
                    if (phase == 1) {
                        waveActive = true;
                        // The body starts on a circle with the smaller half-dimension of the map
                        // as radius. Phase 2 winds it inward.
                        addOrbitEffect(45, (DataReader.layout[8] / 2 <= DataReader.layout[9] / 2) ? (DataReader.layout[8] / 2) : (DataReader.layout[9] / 2));
                        ++phase;
                        return;
                    }
                    if (phase == 2) {
                        for (int i = 0; i < 4; ++i) {
                            if (effectTable[i][0] == 1) {
                                effectTable[i][7] -= 512;
                                // Each frame the angle drops by 512 and the radius by 66 per
                                // thousand of the smaller half-dimension plus 1. With 120 that is
                                // 8 per frame, so about 15 frames to reach the centre.
                                effectTable[i][8] -= 66 * ((DataReader.layout[8] / 2 <= DataReader.layout[9] / 2) ? (DataReader.layout[8] / 2) : (DataReader.layout[9] / 2)) / 1000 + 1;
                                effectTable[i][1] = DataReader.layout[8] / 2 + effectTable[i][8] * DataReader.cos(effectTable[i][7]) / 1000;
                                effectTable[i][2] = DataReader.layout[9] / 2 + effectTable[i][8] * DataReader.sin(effectTable[i][7]) / 1000;
                                if (effectTable[i][8] <= 0) {
                                    waveActive = false;
                                    clearEffectTable();
                                    addEffect(DataReader.layout[8] / 2, DataReader.layout[9] / 2, 0, 0, 0);
                                    ++phase;
                                }
                            }
                        }
                        return;
                    }
                    if (phase == 3) {
                        // A ring of 64 particles flying out from the centre.
                        for (int i = 0; i < 64; ++i) {
                            // Each of the 64 rays takes a free particle slot and moves outward at
                            // 133 per thousand of the smaller half-dimension plus 1, scaled by cos
                            // and sin. Rays that find no free slot are skipped.
                            int angle = i * 360 / 64;
                            for (int slot = 0; slot < maxSlots; ++slot) {
                                if (graphicTable[slot][0] != 0) {
                                    continue;
                                }
                                graphicTable[slot][0] = 1;
                                graphicTable[slot][1] = DataReader.layout[8] / 2;
                                graphicTable[slot][2] = DataReader.layout[9] / 2;
                                graphicTable[slot][3] = DataReader.cos(angle) * (133 * ((DataReader.layout[8] / 2 <= DataReader.layout[9] / 2) ? (DataReader.layout[8] / 2) : (DataReader.layout[9] / 2)) / 1000 + 1) / 1000;
                                graphicTable[slot][4] = DataReader.sin(angle) * (133 * ((DataReader.layout[8] / 2 <= DataReader.layout[9] / 2) ? (DataReader.layout[8] / 2) : (DataReader.layout[9] / 2)) / 1000 + 1) / 1000;
                                break;
                            }
                        }
                        ++phase;
                        return;
                    }
                    if (phase == 4) {
                        if (advanceTick(4)) {
                            ++phase;
                            return;
                        }
                        break;
                    }
                    if (phase == 5) {
                        // For 50 ticks, every other tick adds 3 or 4 type 2 particles at random
                        // points in random quarters of the map.
                        if (tickCount % 2 == 0) {
                            for (int i = 0; i < 3 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 2); ++i) {
                                spawnInQuadrant(2, (DataReader.random.nextInt() & 0x7FFFFFFF) % 4);
                            }
                        }
                        if (advanceTick(50)) {
                            ++phase;
                            return;
                        }
                        break;
                    }
                    if (phase == 6) {
                        DataReader.startFade(2, 16777215);
                        ++phase;
                        return;
                    }
                    if (phase == 7) {
                        if (DataReader.fadeDone()) {
                            DataReader.startFade(1, 16777215);
                            ++phase;
                            return;
                        }
                        break;
                    }
                    if (phase == 8) {
                        resetEffects();
                        setState(returnState);
                        DataReader.stopSound();
                        playMusic();
                        return;
                    }
                    break;
                }
                case 2: {
                    if (phase == 0) {
                        if (advanceTick(6)) {
                            ++phase;
                            return;
                        }
                        break;
                    }
                    if (phase == 1) {
                        if (tickCount % 6 == 0 && spawnCount < maxRows) {
                            // The count is (2 + 0 or 1) << 1, because + binds tighter than <<,
                            // giving 4 or 6 bodies per wave. A wave is added every sixth tick
                            // until spawnCount reaches maxRows.
                            for (int i = 0; i < 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 2) << 1; ++i) {
                                ++spawnCount;
                                int lane = (DataReader.random.nextInt() & 0x7FFFFFFF) % 6;
                                int startX = -(DataReader.sprites[waveRows[selectedTower][0]].widths[2] + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 5) * (12 * DataReader.layout[8] / 1000 + 1));
                                int speed = (DataReader.random.nextInt() & 0x7FFFFFFF) % (28 * DataReader.layout[8] / 1000 + 1 - 1 + 1) + (28 * DataReader.layout[8] / 1000 + 1);
                                int laneY = lane * (DataReader.layout[9] / 6) + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 7 + 1) * (DataReader.layout[9] / 6 / 7);
                                // Lanes 1 and 3 fly straight right. Lanes 0, 2, 4 and 5 fly at
                                // random angles between -20 and 20 through addRandomEffect, which
                                // gives them the frame base 1 as well.
                                switch (lane) {
                                    case 0: {
                                        addRandomEffect(startX, laneY, 10 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 10));
                                        break;
                                    }
                                    case 1: {
                                        addSortedEffect(startX, laneY, speed, 0, 0, 1);
                                        break;
                                    }
                                    case 2: {
                                        addRandomEffect(startX, laneY, -10 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 20));
                                        break;
                                    }
                                    case 3: {
                                        addSortedEffect(startX, laneY, speed, 0, 0, 1);
                                        break;
                                    }
                                    case 4: {
                                        addRandomEffect(startX, laneY, -10 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 20));
                                        break;
                                    }
                                    case 5: {
                                        addRandomEffect(startX, laneY, -(10 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 10)));
                                        break;
                                    }
                                }
                            }
                        }
                        // From tick 30, every other tick adds 2 to 4 type 1 particles in
                        // neighbouring quarters, starting from a random one.
                        if (tickCount >= 30 && tickCount % 2 == 0) {
                            int quadrant = (DataReader.random.nextInt() & 0x7FFFFFFF) % 4;
                            for (int i = 0; i < 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 3); ++i) {
                                spawnInQuadrant(1, (quadrant + i) % 4);
                            }
                        }
                        ++tickCount;
                        // Once every body has left the map on the right, the fade phases follow.
                        if (allEffectsDone()) {
                            tickCount = 0;
                            ++phase;
                        }
                        sortEffects();
                        return;
                    }
                    if (phase == 2) {
                        DataReader.startFade(2, 16777215);
                        ++phase;
                        return;
                    }
                    if (phase == 3) {
                        if (DataReader.fadeDone()) {
                            DataReader.startFade(1, 16777215);
                            ++phase;
                            return;
                        }
                        break;
                    }
                    if (phase == 4) {
                        resetEffects();
                        setState(returnState);
                        DataReader.stopSound();
                        playMusic();
                    }
                    break;
                }
            }
            return;
        }
        updateSecondSpecial();
    }

    private static boolean advanceTick(int limit) {
        // Counts calls and returns true on every limit-th call, resetting the count; for example,
        // limit 6 is true on calls 6, 12 and 18.
        if (++tickCount == limit) {
            tickCount = 0;
            return true;
        }
        return false;
    }

    /**
     * Acts on each active body for the given phase. Phase 2 advances phase once per body. Phase 4
     * emits two type 1 particles near each body, one drifting left and one right, both thrown
     * upward with downward pull and a 15-step life. Phase 5 frees a body once it is 416 per
     * thousand of the map height above the top, and advances phase.
     */
    private static void stepEffects(int currentPhase) {
        for (int i = 0; i < maxRows; ++i) {
            if (effectTable[i][0] == 1) {
                switch (currentPhase) {
                    case 2: {
                        ++phase;
                        break;
                    }
                    case 4: {
                        addGraphic(1, effectTable[i][1] + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (40 * DataReader.layout[8] / 1000 - 1 + 1)) - 40 * DataReader.layout[8] / 1000 / 2,
                                effectTable[i][2] + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (120 * DataReader.layout[9] / 1000 - 1 + 1)) - 120 * DataReader.layout[9] / 1000,
                                (DataReader.random.nextInt() & 0x7FFFFFFF) % (30 * DataReader.layout[8] / 1000 - 1 + 1) + 1,
                                -((DataReader.random.nextInt() & 0x7FFFFFFF) % (50 * DataReader.layout[9] / 1000 - 1 + 1) + 10 * DataReader.layout[9] / 1000 + 1),
                                (DataReader.random.nextInt() & 0x7FFFFFFF) % (12 * DataReader.layout[9] / 1000 - 1 + 1) + 1, 15);
                        addGraphic(1, effectTable[i][1] + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (40 * DataReader.layout[8] / 1000 - 1 + 1)) - 40 * DataReader.layout[8] / 1000 / 2,
                                effectTable[i][2] + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (120 * DataReader.layout[9] / 1000 - 1 + 1)) - 120 * DataReader.layout[9] / 1000,
                                -((DataReader.random.nextInt() & 0x7FFFFFFF) % (30 * DataReader.layout[8] / 1000 - 1 + 1) + 1),
                                -((DataReader.random.nextInt() & 0x7FFFFFFF) % (50 * DataReader.layout[9] / 1000 - 1 + 1) + 10 * DataReader.layout[9] / 1000 + 1),
                                (DataReader.random.nextInt() & 0x7FFFFFFF) % (12 * DataReader.layout[9] / 1000 - 1 + 1) + 1, 15);
                        break;
                    }
                    case 5: {
                        if (effectTable[i][2] <= -(416 * DataReader.layout[9] / 1000)) {
                            effectTable[i][0] = 0;
                            ++phase;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * True when no row is active; render uses it to hold back the board cursor while any body is
     * on screen.
     */
    private static boolean allEffectsDone() {
        for (int i = 0; i < maxRows; ++i) {
            if (isEffectActive(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Phase sequence of special 1. In world 0, four bodies spiral into the centre from the four
     * diagonals, then bursts of type 3 particles follow for 50 ticks. In worlds 1 and 2, a body
     * enters from the right edge and settles at the centre while 8 or 9 particles appear per tick
     * for 40 ticks, then leaves to the left. Both finish with the white fade and a return to
     * returnState.
     */
    private static void updateSecondSpecial() {
        switch (world) {
            case 0: {
                if (subPhase == 0) {
                    if (++tickCount / 2 % 6 >= 5) {
                        tickCount = 0;
                        ++subPhase;
                    }
                    return;
                }
                if (subPhase == 1) {
                    addOrbitEffect(45, (DataReader.layout[8] / 2 <= DataReader.layout[9] / 2) ? (DataReader.layout[8] / 2) : (DataReader.layout[9] / 2));
                    addOrbitEffect(135, (DataReader.layout[8] / 2 <= DataReader.layout[9] / 2) ? (DataReader.layout[8] / 2) : (DataReader.layout[9] / 2));
                    addOrbitEffect(225, (DataReader.layout[8] / 2 <= DataReader.layout[9] / 2) ? (DataReader.layout[8] / 2) : (DataReader.layout[9] / 2));
                    addOrbitEffect(315, (DataReader.layout[8] / 2 <= DataReader.layout[9] / 2) ? (DataReader.layout[8] / 2) : (DataReader.layout[9] / 2));
                    ++subPhase;
                    return;
                }
                if (subPhase == 2) {
                    for (int i = 0; i < 4; ++i) {
                        effectTable[i][7] -= 512;
                        // Each frame the angle drops by 512 and the radius by 41 per thousand of
                        // the smaller half-dimension plus 1. With 120 that is 5, so the four
                        // bodies meet at the centre after about 24 frames; only body 0's radius is
                        // checked.
                        effectTable[i][8] -= 41 * ((DataReader.layout[8] / 2 <= DataReader.layout[9] / 2) ? (DataReader.layout[8] / 2) : (DataReader.layout[9] / 2)) / 1000 + 1;
                        effectTable[i][1] = DataReader.layout[8] / 2 + effectTable[i][8] * DataReader.cos(effectTable[i][7]) / 1000;
                        effectTable[i][2] = DataReader.layout[9] / 2 + effectTable[i][8] * DataReader.sin(effectTable[i][7]) / 1000;
                    }
                    if (effectTable[0][8] <= 0) {
                        clearEffectTable();
                        addEffect(DataReader.layout[8] / 2, DataReader.layout[9] / 2, 0, 0, 0);
                        ++subPhase;
                        return;
                    }
                    break;
                }
                if (subPhase == 3) {
                    if (++tickCount >= 10) {
                        tickCount = 0;
                        ++subPhase;
                        return;
                    }
                    break;
                }
                if (subPhase == 4) {
                    // Every third tick, starting on tick 1, adds 2 or 3 type 3 particles in random
                    // quarters.
                    if (++tickCount % 3 == 1) {
                        for (int i = 0; i < 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 2); ++i) {
                            spawnBurstInQuadrant((DataReader.random.nextInt() & 0x7FFFFFFF) % 4);
                        }
                    }
                    if (tickCount >= 50) {
                        tickCount = 0;
                        ++subPhase;
                        return;
                    }
                    break;
                }
                if (subPhase == 5) {
                    DataReader.startFade(2, 16777215);
                    ++subPhase;
                    return;
                }
                if (subPhase == 6) {
                    if (!DataReader.fadeDone()) {
                        return;
                    }
                    DataReader.startFade(1, 16777215);
                    ++subPhase;
                    return;
                }
                if (subPhase == 7) {
                    resetEffects();
                    setState(returnState);
                    DataReader.stopSound();
                    playMusic();
                    return;
                }
                break;
            }
            case 1:
            case 2: {
                if (subPhase == 0) {
                    if (advanceTick(6)) {
                        ++subPhase;
                    }
                    return;
                }
                if (subPhase == 1) {
                    waveActive = true;
                    if (world == 1) {
                        // The body starts at the right edge, a quarter of the way down, moving
                        // left at 40 per thousand of the map width plus 1. Its vertical pull is 10
                        // per thousand of the height plus 1, upward. Its starting vertical speed
                        // comes from these values, the half width and the drop from a quarter to
                        // half height, so it curves toward the middle.
                        addEffect(DataReader.layout[8], DataReader.layout[9] / 4, -(40 * DataReader.layout[8] / 1000 + 1),
                                -(10 * DataReader.layout[9] / 1000 + 1) * (DataReader.layout[8] / 2) / (2 * -(40 * DataReader.layout[8] / 1000 + 1))
                                - (DataReader.layout[9] / 2 - DataReader.layout[9] / 4) * -(40 * DataReader.layout[8] / 1000 + 1) / (DataReader.layout[8] / 2),
                                -(10 * DataReader.layout[9] / 1000 + 1));
                    }
                    else {
                        addSortedEffect(DataReader.layout[8], DataReader.layout[9] / 4, -(40 * DataReader.layout[8] / 1000 + 1),
                                -(10 * DataReader.layout[9] / 1000 + 1) * (DataReader.layout[8] / 2) / (2 * -(40 * DataReader.layout[8] / 1000 + 1))
                                - (DataReader.layout[9] / 2 - DataReader.layout[9] / 4) * -(40 * DataReader.layout[8] / 1000 + 1) / (DataReader.layout[8] / 2),
                                -(10 * DataReader.layout[9] / 1000 + 1), 3);
                    }
                    ++subPhase;
                    return;
                }
                if (subPhase == 2) {
                    if (world == 2 && effectTable[0][0] == 1) {
                        ++effectTable[0][9];
                    }
                    // While moving up, the body is not allowed above half height. It is stopped at
                    // the horizontal centre, which ends this phase.
                    if (effectTable[0][4] <= 0 && effectTable[0][2] < DataReader.layout[9] / 2) {
                        effectTable[0][2] = DataReader.layout[9] / 2;
                    }
                    if (effectTable[0][1] <= DataReader.layout[8] / 2) {
                        effectTable[0][1] = DataReader.layout[8] / 2;
                        ++subPhase;
                        return;
                    }
                    break;
                }
                if (subPhase == 3) {
                    waveActive = false;
                    clearEffectTable();
                    if (world == 1) {
                        addEffect(DataReader.layout[8] / 2, DataReader.layout[9] / 2, 0, 0, 0);
                    }
                    else {
                        addSortedEffect(DataReader.layout[8] / 2, DataReader.layout[9] / 2, 0, 0, 0, 0);
                    }
                    ++subPhase;
                    return;
                }
                if (subPhase == 4) {
                    if (world == 2) {
                        ++effectTable[0][9];
                        // In world 2 the body bobs around the centre by a small sine offset driven
                        // by its frame counter.
                        effectTable[0][2] = effectTable[0][2] + (DataReader.sin(effectTable[0][9] * 45 / 2) << 1) / 1000;
                    }
                    for (int i = 0; i < 8 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % 2); ++i) {
                        if (world == 1) {
                            spawnInQuadrant(3, (DataReader.random.nextInt() & 0x7FFFFFFF) % 4);
                        }
                        else {
                            spawnInQuadrant(2, (DataReader.random.nextInt() & 0x7FFFFFFF) % 4);
                        }
                    }
                    if (advanceTick(40)) {
                        ++subPhase;
                        return;
                    }
                    break;
                }
                if (subPhase == 5) {
                    clearEffectTable();
                    waveActive = true;
                    if (world == 1) {
                        // The body leaves the centre to the left with the same speed and pull. Its
                        // starting vertical speed is derived from the entry expression so the exit
                        // curve mirrors the entry. Phase 6 waits until it crosses the left edge.
                        addEffect(DataReader.layout[8] / 2, DataReader.layout[9] / 2, -(40 * DataReader.layout[8] / 1000 + 1),
                                -(10 * DataReader.layout[9] / 1000 + 1) * (DataReader.layout[8] / 2) / -(40 * DataReader.layout[8] / 1000 + 1) - (-(10
                                * DataReader.layout[9] / 1000 + 1) * (DataReader.layout[8] / 2) / (2 * -(40 * DataReader.layout[8] / 1000 + 1))
                                - (DataReader.layout[9] / 2 - DataReader.layout[9] / 4) * -(40 * DataReader.layout[8] / 1000 + 1) / (DataReader.layout[8] / 2)),
                                -(10 * DataReader.layout[9] / 1000 + 1));
                    }
                    else {
                        addSortedEffect(DataReader.layout[8] / 2, DataReader.layout[9] / 2, -(40 * DataReader.layout[8] / 1000 + 1),
                                -(10 * DataReader.layout[9] / 1000 + 1) * (DataReader.layout[8] / 2) / -(40 * DataReader.layout[8] / 1000 + 1) - (-(10
                                * DataReader.layout[9] / 1000 + 1) * (DataReader.layout[8] / 2) / (2 * -(40 * DataReader.layout[8] / 1000 + 1))
                                - (DataReader.layout[9] / 2 - DataReader.layout[9] / 4) * -(40 * DataReader.layout[8] / 1000 + 1) / (DataReader.layout[8] / 2)),
                                -(10 * DataReader.layout[9] / 1000 + 1), 3);
                    }
                    ++subPhase;
                    return;
                }
                if (subPhase == 6) {
                    if (world == 2 && effectTable[0][0] == 1) {
                        ++effectTable[0][9];
                    }
                    if (effectTable[0][1] < 0) {
                        ++subPhase;
                        return;
                    }
                    break;
                }
                if (subPhase == 7) {
                    DataReader.startFade(2, 16777215);
                    ++subPhase;
                    return;
                }
                if (subPhase == 8) {
                    if (!DataReader.fadeDone()) {
                        return;
                    }
                    DataReader.startFade(1, 16777215);
                    ++subPhase;
                    return;
                }
                if (subPhase == 9) {
                    resetEffects();
                    setState(returnState);
                    DataReader.stopSound();
                    playMusic();
                }
                break;
            }
        }
    }

    /**
     * Adds a motionless particle of the given type at a random point in one quarter of the map: 0
     * top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Coordinates are relative to the map
     * origin, which drawGraphics adds.
     */
    private static void spawnInQuadrant(int type, int quadrant) {
        switch (quadrant) {
            case 0: {
                addGraphic(type, (DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[8] / 2 - 1 + 1),
                        (DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[9] / 2 - 1 + 1), 0, 0, 0, 0);
                return;
            }
            case 1: {
                addGraphic(type, DataReader.layout[8] / 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[8] / 2 - 1 + 1)),
                        (DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[9] / 2 - 1 + 1), 0, 0, 0, 0);
                return;
            }
            case 2: {
                addGraphic(type, (DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[8] / 2 - 1 + 1),
                        DataReader.layout[9] / 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[9] / 2 - 1 + 1)), 0, 0, 0, 0);
                return;
            }
            case 3: {
                addGraphic(type, DataReader.layout[8] / 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[8] / 2 - 1 + 1)),
                        DataReader.layout[9] / 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[9] / 2 - 1 + 1)), 0, 0, 0, 0);
                break;
            }
        }
    }

    /**
     * Same quarter placement as spawnInQuadrant, always with particle type 3.
     */
    private static void spawnBurstInQuadrant(int quadrant) {
        switch (quadrant) {
            case 0: {
                addGraphic(3, (DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[8] / 2 - 1 + 1),
                        (DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[9] / 2 - 1 + 1), 0, 0, 0, 0);
                return;
            }
            case 1: {
                addGraphic(3, DataReader.layout[8] / 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[8] / 2 - 1 + 1)),
                        (DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[9] / 2 - 1 + 1), 0, 0, 0, 0);
                return;
            }
            case 2: {
                addGraphic(3, (DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[8] / 2 - 1 + 1),
                        DataReader.layout[9] / 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[9] / 2 - 1 + 1)), 0, 0, 0, 0);
                return;
            }
            case 3: {
                addGraphic(3, DataReader.layout[8] / 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[8] / 2 - 1 + 1)),
                        DataReader.layout[9] / 2 + ((DataReader.random.nextInt() & 0x7FFFFFFF) % (DataReader.layout[9] / 2 - 1 + 1)), 0, 0, 0, 0);
                break;
            }
        }
    }

    private static void addGraphic(int type, int x, int y, int dx, int dy, int accelY, int life) {
        // Fills the first free particle slot. If all maxSlots are in use, the particle is dropped.
        // The life value is only kept in world 0; elsewhere column 7 starts at 0 and drawGraphics
        // uses it as a frame counter.
        for (int i = 0; i < maxSlots; ++i) {
            if (graphicTable[i][0] == 0) {
                graphicTable[i][0] = type;
                graphicTable[i][1] = x;
                graphicTable[i][2] = y;
                graphicTable[i][3] = dx;
                graphicTable[i][4] = dy;
                graphicTable[i][5] = 0;
                graphicTable[i][6] = accelY;
                graphicTable[i][7] = ((world == 0) ? life : 0);
                graphicTable[i][8] = 0;
                return;
            }
        }
    }

    /**
     * Moves every live particle by its speed and acceleration. In world 0, a type 1 particle whose
     * life runs out becomes a type 2 particle at the same point. In other worlds, a type 1
     * particle is freed once it leaves the map.
     */
    private static void updateGraphics() {
        for (int i = 0; i < maxSlots; ++i) {
            if (graphicTable[i][0] != 0) {
                graphicTable[i][3] += graphicTable[i][5];
                graphicTable[i][4] += graphicTable[i][6];
                graphicTable[i][1] += graphicTable[i][3];
                graphicTable[i][2] += graphicTable[i][4];
                if (graphicTable[i][0] == 1) {
                    if (world == 0) {
                        --graphicTable[i][7];
                        if (graphicTable[i][7] <= 0) {
                            graphicTable[i][0] = 0;
                            addGraphic(2, graphicTable[i][1], graphicTable[i][2], 0, 0, 0, 0);
                        }
                    }
                    else if ((graphicTable[i][1] < 0 || graphicTable[i][1] > DataReader.layout[8] || graphicTable[i][2] < 0 || graphicTable[i][2] > DataReader.layout[9]) && graphicTable[i] != null) {
                        for (int j = 0; j < 9; ++j) {
                            graphicTable[i][j] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws active bodies from the last row to the first. Together with sortEffects' lower-first
     * order, this puts bodies nearer the bottom in front. Worlds 0 and 1 draw a shadow under each
     * body; world 2 draws one only for special 1 while no body is travelling.
     */
    private static void drawEffects(Graphics graphics) {
        switch (world) {
            case 0: {
                for (int i = maxRows - 1; i >= 0; --i) {
                    if (effectTable[i][0] == 1) {
                        int sheet = waveRows[selectedTower][0];
                        int frame = effectTable[i][11] / 2 % 2;
                        int x = DataReader.layout[6] + effectTable[i][1];
                        int y = DataReader.layout[7] + effectTable[i][2];
                        DataReader.sprites[72].draw(graphics, 0, x, y, 0);
                        DataReader.sprites[sheet].draw(graphics, frame, x, y, 0);
                    }
                }
                return;
            }
            case 1: {
                for (int i = maxRows - 1; i >= 0; --i) {
                    if (effectTable[i][0] == 1) {
                        int sheet = waveRows[selectedTower][0];
                        int x = DataReader.layout[6] + effectTable[i][1];
                        int y = DataReader.layout[7] + effectTable[i][2];
                        DataReader.sprites[72].draw(graphics, 0, x, y, 0);
                        DataReader.sprites[sheet].draw(graphics, 0, x, y, 0);
                    }
                }
                return;
            }
            case 2: {
                for (int i = maxRows - 1; i >= 0; --i) {
                    if (effectTable[i][0] == 1) {
                        int frameBase = effectTable[i][10];
                        int x = DataReader.layout[6] + effectTable[i][1];
                        int y = DataReader.layout[7] + effectTable[i][2];
                        int sheet = waveRows[selectedTower][0];
                        if (selectedTower == 1 && !waveActive) {
                            DataReader.sprites[72].draw(graphics, 0, x, y, 0);
                        }
                        int frame;
                        if (selectedTower == 0) {
                            ++effectTable[i][9];
                            frame = effectTable[i][9] % 2;
                        }
                        else {
                            frame = effectTable[i][9] / 2 % 2;
                        }
                        // Each frame base selects a pair of frames. Special 0 alternates every
                        // frame, and special 1 every second count of column 9.
                        DataReader.sprites[sheet].draw(graphics, frame + (frameBase << 1), x, y, 0);
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws every live particle with its type's palette. In worlds 0 and 1, types 2 and 3 are
     * freed after one pass through their sheet's frames while type 1 keeps looping; in world 2
     * every particle is freed after one pass.
     */
    private static void drawGraphics(Graphics graphics) {
        for (int i = 0; i < maxSlots; ++i) {
            int type;
            if ((type = graphicTable[i][0]) != 0) {
                SpriteSheet sheet;
                (sheet = DataReader.sprites[graphicIds[type]]).palette = graphicFlags[type];
                int x = DataReader.layout[6] + graphicTable[i][1];
                int y = DataReader.layout[7] + graphicTable[i][2];
                switch (world) {
                    case 0:
                    case 1: {
                        if (type == 1) {
                            sheet.draw(graphics, frameCount % sheet.frames, x, y, 0);
                            break;
                        }
                        if (type != 2 && type != 3) {
                            break;
                        }
                        ++graphicTable[i][8];
                        sheet.draw(graphics, frameCount % sheet.frames, x, y, 0);
                        if (graphicTable[i][8] >= sheet.frames) {
                            graphicTable[i][0] = 0;
                        }
                        break;
                    }
                    case 2: {
                        ++graphicTable[i][7];
                        sheet.draw(graphics, frameCount % sheet.frames, x, y, 0);
                        if (graphicTable[i][7] >= sheet.frames) {
                            graphicTable[i][0] = 0;
                        }
                        break;
                    }
                }
            }
        }
    }
}

/*
 * Runs one level in which placed units fire projectiles at enemies that move along a path, and
 * keeps all level state in static fields. initState(false) allocates the session arrays and
 * initState(true) builds the per-difficulty tables. beginLevel then resets the level, either fresh
 * or from MainCanvas.saveBuffer, and releaseAll undoes both init steps. Each frame, tick advances
 * a numbered state machine and paint draws the matching screen, while changeState runs entry work
 * such as scoring in the ending states. A bought tower applies its effects and then plays a
 * scripted sequence in state 17, built from the projectile and debris pools.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    /**
     * Created by the constructor and set to null by releaseAll. The code here calls the managers'
     * members statically rather than through these references.
     */
    public static WaveManager waveManager;
    public static UnitManager unitManager;
    public static GameBoard gameBoard;
    /**
     * Selects the per-difficulty tables built by initState(true): slotLimit, hit sprites, tower
     * definitions and effect pools. Combined with selectedSlot it forms the index difficulty * 4 +
     * selectedSlot. Difficulties 0..2 and slots 0..3 therefore cover the 12 themes and the 12 stat
     * entries that finishLevel uses.
     */
    public static int difficulty;
    public static int selectedSlot;
    /**
     * Starts each wave at rewardRates[4]. tickCountdown lowers it by 5 per call, stopping at 0,
     * and settleWave adds what is left to bankedCoins before resetting it. With the default 30 it
     * empties after six calls.
     */
    public static int countdown;
    /**
     * Sum of the countdown leftovers over the level. finishLevel copies it into waveReward as the
     * starting score, and drawScorePanel shows it as a row of its own.
     */
    public static int bankedCoins;
    public static int wavePhase;
    /**
     * Timeline counter for state 11, which tick raises to at most 17. At 2 settleWave runs, from 1
     * to 4 the loading dots for message 37 show, from 16 the supply panel appears, and above 16
     * the confirm key is accepted.
     */
    public static int phaseTimer;
    /**
     * State that an overlay returns to. changeState records it only when state 8, 9, 15 or 16 is
     * entered from a state outside that group. tick and the tower sequences restore it.
     */
    public static int returnState;
    /**
     * Frame counter raised once per tick. Blinking, arrow bounce and looping sprite frames are
     * derived from it by division or modulo.
     */
    public static int animTick;
    public static int stateTimer;
    /**
     * Level index passed to beginLevel. checkWaveCleared unlocks new levels only when it is 0, and
     * boostAttack uses it to index GameBoard.healthScale.
     */
    public static int startLevel;
    /**
     * Current screen state. States 0 and 22 draw the wave preview, 1, 3 and 5 start the wave, 2
     * shows wave info, 6 passes straight into battle state 7, and 8, 9 and 15 are board menus.
     * State 10 follows running out of supply, 11 settles a cleared wave, 12 follows the last wave,
     * 16 hands control to MenuController and 17 plays a tower sequence. Set it through changeState
     * so that entry actions run.
     */
    public static int state;
    /**
     * Final score. finishLevel seeds it with bankedCoins and adds the level reward through
     * addWaveReward, which keeps the total within 0..99999999.
     */
    public static int waveReward;
    /**
     * Gold, kept within 0..99999 by addGold. lastGoldShown is its drawing cache; the value -1000
     * makes drawGauges repaint both the icon and the digits.
     */
    public static int gold;
    public static int lastGoldShown;
    /**
     * Total gold spent. addGold adds every decrease of gold to it, capped at 999999999, and
     * finishLevel folds it into playStats[3].
     */
    public static int spentTotal;
    /**
     * Zero-based index of the current wave; the HUD shows levelIndex + 1. It indexes
     * WaveManager.waveGroups and waveGroupCounts, so it has to stay below WaveManager.waveCount.
     */
    public static int levelIndex;
    /**
     * Amount formatted into messages 151 and 152. settleWave sets it just before the matching
     * refreshString call.
     */
    public static int pendingAmount;
    /**
     * One entry per unit template, sized to WaveManager.unitTemplateCount in beginLevel.
     * settleWave reads the entries by unit id for each wave group and then zeroes them for the
     * next wave.
     */
    public static int[] unitPenalties;
    public static int[] unitBounties;
    /**
     * Phase of the wave cycle: 0 on a fresh level, 1 after loading a save, 2 once the player
     * toggles the wave in battle, and 3 after settleWave. Buying a tower requires 2. While it is 0
     * or 1, the toggle refuses to start until a unit is deployed.
     */
    public static int battleMode;
    /**
     * Only read by updateSoftKeys, where state 2 with subState 1 shows the 65/63 key pair.
     */
    public static int subState;
    /**
     * Supply starts at 20 on a fresh level. checkRoundEnd ends the battle when it reaches 0,
     * settleWave derives interest from it, towers are paid in it, and finishLevel scores
     * rewardRates[1] per point.
     */
    public static int supply;
    public static int lastSupplyShown;
    /**
     * Interest in percent, set by settleWave to supply / 2. beginLevel presets it to 10.
     */
    public static int interestRate;
    /**
     * Snapshot of gold taken by settleWave before interest is added and again by finishLevel. The
     * supply and score panels read this copy rather than the live gold value.
     */
    public static int waveStartGold;
    /**
     * Tower index 0 or 1 into towerDefs and towerTextIds, or -1 after resetTowerState. It also
     * decides whether updateProjectiles runs stepStage (0) or stepStageAlt (1).
     */
    public static int selectedTower;
    /**
     * Holds four entries. settleWave reads the first slotLimit of them on the last level, where 1
     * earns an achievementCounters[1] credit and 0 queues message 152.
     */
    public static int[] slotStates;
    /**
     * When this drops to 0 or below in battle, checkRoundEnd moves to the settle state.
     * tickCountdown keeps counting down while it is 0.
     */
    public static int enemiesLeft;
    public static int sightedCount;
    public static int rewardUnitLevel;
    public static int[] sightedTypes;
    /**
     * 256 entries, zeroed at level start and by clearEffects. The tower effect in towerEffects[7]
     * triggers clearEffects.
     */
    public static int[] knownImmunities;
    /**
     * When set, the next handleBattle tick buys selectedTower, clears this flag and turns
     * bonusEnabled off.
     */
    public static boolean startRequested;
    /**
     * True when the level should resume from MainCanvas.saveBuffer. initState(false) clears it and
     * beginLevel reads it.
     */
    public static boolean hasSavedState;
    /**
     * waveRunning flips on each toggle-key press in battle. wasWaveRunning keeps the value from
     * before the flip, and handleBattle tests it to decide whether the board updates.
     */
    public static boolean waveRunning;
    public static boolean wasWaveRunning;
    /**
     * Five rates set by initState(false): [0] per reached level, [1] per supply point, [2] per
     * gold, [3] the bonus, and [4] the start value of countdown.
     */
    public static int[] rewardRates;
    /**
     * Score bonus flag. It adds rewardRates[3] in finishLevel and selects alert 3 instead of 1
     * after the last wave. Buying a tower clears it.
     */
    public static boolean bonusEnabled;
    public static boolean resetRequested;
    /**
     * Number of slotStates entries that settleWave reports after the last wave: 3 on difficulty 0
     * or 1, and 4 on difficulty 2.
     */
    public static int slotLimit;
    /**
     * Animated height of the wave-info bar in state 2. sliderPos moves 15 per tick toward
     * sliderTarget, and drawSelectionBar uses sliderPos as the bar height.
     */
    public static int sliderWidth;
    public static int sliderY;
    public static int sliderPos;
    public static int sliderTarget;
    /**
     * Number of units per page in the build menu: 5 on difficulty 1, otherwise 6. Indices at or
     * above it form the second page.
     */
    public static int unlockedCount;
    /**
     * Highlighted unit in the build menu. The second page starts at unlockedCount.
     */
    public static int selectedIndex;
    /**
     * Set to 1 once units exist or a menu has closed. changeState(6) pushes message 94 only while
     * it is 0.
     */
    public static int unitsLoaded;
    /**
     * Remaining time of the head message in hundredths of a line. A message of n lines starts at n
     * * 100, and updateMessages counts it down.
     */
    public static int messageProgress;
    /**
     * y position last used to paint the message strip. The value -1000 forces updateScroll to
     * repaint.
     */
    public static int lastMessageY;
    /**
     * Sum of messageLines over all queued messages.
     */
    public static int messageLineTotal;
    public static int messageCount;
    /**
     * Queue of up to 16 text pages, with their wrapped line counts in messageLines. Entry 0 is the
     * message currently scrolling.
     */
    public static short[][] messageRows;
    public static int[] messageLines;
    /**
     * Created on first use by drawGauges and reused by drawSupplyPanel for its icon rows.
     */
    public static AnimatedSprite goldIcon;
    public static AnimatedSprite supplyIcon;
    /**
     * Alert titles indexed by alertIcon. Entry 0 is -1 because alertIcon 0 means that no alert is
     * shown.
     */
    public static int[] alertTitleIds;
    public static int alertTitleCount;
    public static int alertIcon;
    /**
     * Countdown set to 5 by showAlert and lowered each tick in states 10 and 12. Those states show
     * the score table and accept the confirm key only once it is 0 or less.
     */
    public static int alertTicks;
    /**
     * 12 themes of two colors, indexed by difficulty * 4 + selectedSlot. The two colors are used
     * as gradient ends for the wave preview and the top bar.
     */
    public static int[][] themeColors;
    public static int themeCount;
    public static int colorsPerTheme;
    /**
     * Message strip rectangle, computed by drawTopBar and read by updateScroll and updateMessages.
     */
    public static int scrollColor;
    public static int scrollX;
    public static int scrollWidth;
    public static int scrollY;
    public static int scrollHeight;
    public static boolean layoutDirty;
    public static boolean freeBuild;
    /**
     * Row counter for the wave preview in states 0 and 22. The loading dots in those states show
     * while it is above 0.
     */
    public static int hintTimer;
    /**
     * Sprite sheet ids for hit effects, indexed by the unit type stored in column 24 of an effect
     * entity.
     */
    public static int[] hitSpriteIds;
    public static int hitSpriteCount;
    /**
     * 18 spark slots of six ints: [0] live flag, [1] and [2] position, [3] and [4] velocity, [5]
     * age.
     */
    public static int[][] sparks;
    public static int[][] sparkDirs;
    /**
     * Two tower rows of nine ints: [0] sprite sheet, [1] supply cost, and [2] to [8], which
     * buyTower copies into towerEffects[1] to [7].
     */
    public static int[][] towerDefs;
    /**
     * Per tower: [0] title text id and [1] description text id. Entry [2] is not read in this
     * class.
     */
    public static int[][] towerTextIds;
    /**
     * Set when the bought tower has a freeze time in towerEffects[6]; tickFreeze counts that time
     * down.
     */
    public static boolean frozen;
    /**
     * Effects of the bought tower: [0] purchase flag, [1] percent of enemy health dealt by
     * boostAttack, [2] damage bonus percent used in applyDamage, [4] range refresh, [5] enemy
     * speed percent, [6] freeze ticks, [7] immunity reset. Entry [3] is not read here.
     */
    public static int[] towerEffects;
    /**
     * phase drives stepStage and phaseAlt drives stepStageAlt. phaseCounter is the tick counter
     * they share, and each phase resets it before the next phase uses it.
     */
    public static int phase;
    public static int phaseAlt;
    public static int phaseCounter;
    /**
     * Size of the projectile pool: 4 on difficulty 0 and 1, and 45 on difficulty 2.
     */
    public static int projectileCount;
    /**
     * Tower sequence sprites, 12 ints each: [0] live, [1] and [2] position relative to the board,
     * [3] and [4] velocity, [5] and [6] acceleration, [7] angle, [8] radius, [9] and [11] frame
     * counters, [10] sprite row.
     */
    public static int[][] projectiles;
    public static int debrisCount;
    /**
     * Particles of the tower sequence, 9 ints each: [0] kind (0 means free), [1] and [2] position,
     * [3] and [4] velocity, [5] and [6] acceleration, [7] timer, [8] draw count.
     */
    public static int[][] debris;
    /**
     * Sprite sheet and palette per debris kind. Index 0 holds -1, but kind 0 marks a free slot and
     * is never drawn.
     */
    public static int[] effectSprites;
    public static int[] effectPalettes;
    public static int effectTypeCount;
    /**
     * True while a moving tower shot is in flight. On difficulty 2 with tower 1 it hides the
     * shadow under the projectile.
     */
    public static boolean isShooting;
    public static int spriteFrame;
    /**
     * Number of projectiles requested so far in the difficulty 2 burst phase. Bursts stop once it
     * reaches projectileCount.
     */
    public static int spawnedCount;

    /**
     * Creates the three managers and runs initState(false), which allocates the session arrays and
     * the rewardRates that beginLevel needs later.
     */
    public GameScreen()
    {
        waveManager = new WaveManager();
        unitManager = new UnitManager();
        gameBoard = new GameBoard();
        initState(false);
    }

    /**
     * With isSave false, allocates the session arrays and resets rewardRates. With isSave true,
     * builds the per-difficulty tables and clears the board input state. The true branch clears
     * slotStates, sightedTypes and knownImmunities only if the false branch has already allocated
     * them. difficulty must be set first, because slotLimit and the spark, tower, effect and
     * message tables are chosen from it.
     */
    public static void initState(boolean isSave)
    {
        if (isSave)
        {
            // Difficulty values outside 0..2 leave slotLimit unchanged.
            switch (difficulty)
            {
                case 0:
                case 1:
                    slotLimit = 3;
                    break;
                case 2:
                    slotLimit = 4;
                    break;
                default:
                    break;
            }
            if (slotStates != null)
            {
                for (int i = 0; i < 4; ++i)
                {
                    slotStates[i] = 0;
                }
            }
            if (sightedTypes != null)
            {
                for (int i = 0; i < 256; ++i)
                {
                    sightedTypes[i] = 0;
                }
            }
            if (knownImmunities != null)
            {
                for (int i = 0; i < 256; ++i)
                {
                    knownImmunities[i] = 0;
                }
            }
            // Board and table setup runs before GameBoard.allocRanges, UnitManager.init and
            // initMessages. initMessages reads difficulty to set unlockedCount.
            GameBoard.init(true);
            initSparks();
            WaveManager.initTables();
            initTowerTables();
            initEffectTables();
            GameBoard.allocRanges();
            UnitManager.init();
            initMessages();
            // Blanks the whole back buffer with color 0 so that the level screen starts from an
            // empty surface.
            MainCanvas.backBuffer.setColor(0);
            MainCanvas.backBuffer.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            GameBoard.pointerX = 0;
            GameBoard.pointerY = 0;
            GameBoard.cursorBoardX = 0;
            GameBoard.cursorBoardY = 0;
            GameBoard.targetX = 0;
            GameBoard.targetY = 0;
            // -1 means nothing hovered. Other code tests placingType < 0 and 0 <= placingType.
            GameBoard.placingType = -1;
            // Mode -1 is neither 0 nor 1, so handleBattle does not open the build menu until
            // setMode changes it.
            GameBoard.mode = -1;
        }
        else
        {
            // Starting from isSave false treats the session as fresh, so beginLevel ignores
            // saveBuffer until hasSavedState is set again.
            hasSavedState = false;
            // Per-level arrays stay null here. beginLevel allocates them once the unit template
            // count is known.
            unitPenalties = null;
            unitBounties = null;
            slotStates = new int[4];
            sightedTypes = new int[256];
            knownImmunities = new int[256];
            rewardRates = new int[5];
            // Default score rates. With them, a final state at levelIndex 9 with supply 10, 500
            // gold and the bonus earns 10 * 100 + 10 * 200 + 500 + 1000 = 4500, added to the
            // banked coins.
            rewardRates[0] = 100;
            rewardRates[1] = 200;
            rewardRates[2] = 1;
            rewardRates[3] = 1000;
            rewardRates[4] = 30;
            GameBoard.init(false);
            // 16 entries of two ints each, allocated here and freed by releaseAll(true).
            WaveManager.topTargets = new int[16][];
            for (int i = 0; i < 16; ++i)
            {
                WaveManager.topTargets[i] = new int[2];
            }
            // Board caches are dropped and the icons set to null, so drawGauges creates fresh
            // AnimatedSprite objects on the next paint.
            slotLimit = 0;
            GameBoard.obstacleCells = (int[][])null;
            GameBoard.rangeCache = (int[][])null;
            GameBoard.rangeBuffer = null;
            supplyIcon = null;
            goldIcon = null;
        }
    }

    /**
     * Frees the per-difficulty tables and, with isSave true, also the session arrays allocated by
     * initState(false). Afterwards initState must run again before any level code, because the
     * spark, effect and tower arrays are null.
     */
    public final void releaseAll(boolean isSave)
    {
        if (isSave)
        {
            slotStates = null;
            sightedTypes = null;
            knownImmunities = null;
            rewardRates = null;
            GameBoard.release();
            // topTargets must be non-null here. It exists from initState(false) until this call.
            for (int i = 0; i < 16; ++i)
            {
                WaveManager.topTargets[i] = null;
            }
            WaveManager.topTargets = (int[][])null;
            supplyIcon = null;
            goldIcon = null;
        }
        unitPenalties = null;
        unitBounties = null;
        releaseSparks();
        WaveManager.releaseTables();
        releaseTowerTables();
        releaseEffectTables();
        GameBoard.freeRanges();
        UnitManager.clearTables();
        releaseMessages();
        // The manager references are cleared last, after their tables.
        waveManager = null;
        unitManager = null;
        gameBoard = null;
    }

    /**
     * Sets up a level from scratch or from saveBuffer. rewardRates and
     * WaveManager.unitTemplateCount must already be valid, because countdown and the bounty and
     * penalty arrays are sized and filled from them.
     */
    public static void beginLevel(int levelIdx)
    {
        // Recorded for checkWaveCleared, which unlocks levels only for runs that started at 0, and
        // for boostAttack's health scaling.
        startLevel = levelIdx;
        GameBoard.loadMap(levelIdx);
        GameBoard.loadPath(levelIdx);
        alertIcon = 0;
        alertTicks = 0;
        waveRunning = false;
        selectedIndex = 0;
        enemiesLeft = 0;
        wasWaveRunning = false;
        subState = 0;
        startRequested = false;
        // The countdown restarts at rewardRates[4], which is 30 by default.
        countdown = rewardRates[4];
        unitPenalties = null;
        // Sized per unit template, because settleWave indexes these arrays by unit id.
        unitPenalties = new int[WaveManager.unitTemplateCount];
        unitBounties = null;
        unitBounties = new int[WaveManager.unitTemplateCount];
        // -1000 is the repaint sentinel that drawGauges checks.
        lastGoldShown = -1000;
        lastSupplyShown = -1000;
        if (!hasSavedState)
        {
            waveReward = 0;
            // A fresh level starts with 40 gold, 20 supply, the bonus on and battleMode 0.
            gold = 40;
            spentTotal = 0;
            levelIndex = 0;
            supply = 20;
            bankedCoins = 0;
            bonusEnabled = true;
            battleMode = 0;
            // A chosen start level gives the gold cap 99999, the same cap addGold enforces.
            // cheatWave is 1-based, hence the -1.
            if (MainCanvas.cheatWave != -1)
            {
                gold = 99999;
                levelIndex = MainCanvas.cheatWave - 1;
            }
        }
        else
        {
            // saveBuffer[2..7] hold level, supply, gold, spent, banked coins and the bonus flag (1
            // = on). The unit slots start at index 8.
            levelIndex = MainCanvas.saveBuffer[2];
            supply = MainCanvas.saveBuffer[3];
            gold = MainCanvas.saveBuffer[4];
            spentTotal = MainCanvas.saveBuffer[5];
            bankedCoins = MainCanvas.saveBuffer[6];
            bonusEnabled = MainCanvas.saveBuffer[7] == 1;
            // battleMode 1 marks a resumed level. The toggle in handleBattle still needs a
            // deployed unit before it starts the wave.
            battleMode = 1;
        }
        if (slotStates != null)
        {
            for (int i = 0; i < 4; ++i)
            {
                slotStates[i] = 0;
            }
        }
        // sightedCount is zeroed here, and knownImmunities is zeroed further down.
        sightedCount = 0;
        GameBoard.placingType = -1;
        // Preset interest used until settleWave computes it from supply.
        interestRate = 10;
        selectedIndex = 0;
        // Board contents, cursor, tower-sequence pools, grid and round state are reset in this
        // order before the preview state is entered.
        GameBoard.clearEntities();
        GameBoard.resetCursor();
        resetEffects();
        GameBoard.resetGrid();
        GameBoard.resetRound(true);
        unitsLoaded = 0;
        waveRunning = false;
        resetRequested = false;
        if (knownImmunities != null)
        {
            for (int i = 0; i < 256; ++i)
            {
                knownImmunities[i] = 0;
            }
        }
        // Drops any bought tower effect and sets selectedTower to -1, so canUpgrade is true again.
        resetTowerState();
        // State 0 runs the wave preview. hintTimer is zeroed after the state change so that the
        // preview starts at row 0.
        changeState(0);
        hintTimer = 0;
        // captionWidth must be measured in font 1 for message 67 because paintScreen sizes the
        // countdown panel as 3 * captionWidth.
        MainCanvas.setFontMode(1);
        MainCanvas.captionWidth = MainCanvas.getWidth(MainCanvas.getPage(67));
    }

    /**
     * Draws the level screen first and MainCanvas's message after it, so the message stays on top.
     */
    public static void paint(Graphics g)
    {
        paintScreen(g, false);
        MainCanvas.drawMessage(g);
    }

    /**
     * Paints one frame; isPaused hides the cursor and the pointer. Layout comes from
     * MainCanvas.layoutMetrics: [6] and [7] are the board origin, [8] is its width, [45] is the y
     * where the board area ends, and [1] and [2] span the full clip.
     */
    private static void paintScreen(Graphics g, boolean isPaused)
    {
        boolean drawOverlay = false;
        g.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
        if (state != 16)
        {
            // logoImage is copied at the origin on every frame. updateScroll and drawGauges
            // repaint only what has changed, into MainCanvas.backBuffer rather than into g.
            g.drawImage(MainCanvas.logoImage, 0, 0, 0);
            updateScroll();
            drawGauges(g);
            g.setClip(MainCanvas.layoutMetrics[6], MainCanvas.layoutMetrics[7] + 1, MainCanvas.layoutMetrics[8], MainCanvas.layoutMetrics[45] - MainCanvas.layoutMetrics[7] - 1);
            // The build and tower menus draw the board entities, then the menu, hint and pointer
            // over the full screen, and return before the state switch.
            if (state == 9 || state == 15)
            {
                GameBoard.drawEntities(g);
                g.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
                drawUnitMenu(g, state == 9);
                MainCanvas.paintHint(g);
                GameBoard.drawPointer(g);
                return;
            }
            // The UnitManager preview exists only on difficulty 1 and 2, matching the close check
            // in tick's state 21.
            if (state == 21 && difficulty != 0)
            {
                UnitManager.render(g);
            }
            GameBoard.drawSelectedRange(g);
            if (!isPaused)
            {
                GameBoard.drawCursor(g);
            }
            // Range, cursor and entities are drawn in that order, so entities cover the range ring
            // and the cursor.
            GameBoard.drawEntities(g);
            // The tower sequence paints its projectile and particle pools over the board.
            if (state == 17)
            {
                drawProjectiles(g);
                drawDebris(g);
            }
            else if (state == 8)
            {
                int unitType = GameBoard.entities[GameBoard.selectedEntity][2];
                int unitLevel = GameBoard.entities[GameBoard.selectedEntity][3];
                // The upgrade range preview appears only when the unit's stats column 7 is nonzero
                // and the first menu item is selected.
                if (UnitManager.unitStats[unitType][unitLevel][7] != 0 && GameBoard.menuIndex == 0)
                {
                    GameBoard.drawUpgradeRange(g, unitType, unitLevel);
                }
            }
            GameBoard.drawTooltip(g);
            // Marks that the board was drawn this frame; the pointer pass after the switch depends
            // on it.
            drawOverlay = true;
            if ((state == 8 || state == 2 || state == 16 || state == 11 || state == 4) && !isPaused)
            {
                GameBoard.drawPointer(g);
            }
            g.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
        }
        switch (state)
        {
            case 0:
            case 22:
                // The loading panel is 5 lines tall and centered on layoutMetrics[11]. Its dots
                // advance with hintTimer, and the final pointer pass is skipped while it shows.
                if (hintTimer > 0)
                {
                    int w = MainCanvas.measureText("i");
                    MainCanvas.drawPanel(g, (MainCanvas.screenWidth >> 1) - MainCanvas.captionWidth * 3 / 2, MainCanvas.layoutMetrics[11] - 5 * MainCanvas.lineHeight / 2, 3 * MainCanvas.captionWidth, 5 * MainCanvas.lineHeight);
                    MainCanvas.drawLoadingDots(g, 67, (MainCanvas.screenWidth >> 1) - w * 3 / 2, MainCanvas.layoutMetrics[11] + MainCanvas.lineHeight / 2, hintTimer);
                    drawOverlay = false;
                }
                break;
            case 1:
                drawOverlay = false;
                break;
            case 2:
                drawSelectionBar(g);
                WaveManager.drawWaveInfo(g);
                break;
            case 8:
                GameBoard.drawUpgradePanel(g);
                break;
            case 10:
            case 12:
                drawScorePanel(g);
                break;
            case 11:
                // Settle timeline: the supply panel appears from phaseTimer 16, and message 37's
                // dots show while phaseTimer is between 1 and 4.
                if (16 <= phaseTimer)
                {
                    drawSupplyPanel(g);
                }
                if (phaseTimer > 0 && phaseTimer <= 4)
                {
                    int w = MainCanvas.measureText("i");
                    MainCanvas.drawPanel(g, (MainCanvas.screenWidth >> 1) - MainCanvas.captionWidth * 3 / 2, MainCanvas.layoutMetrics[11] - 5 * MainCanvas.lineHeight / 2, 3 * MainCanvas.captionWidth, 5 * MainCanvas.lineHeight);
                    MainCanvas.drawLoadingDots(g, 37, (MainCanvas.screenWidth >> 1) - w * 3 / 2, MainCanvas.layoutMetrics[11] + MainCanvas.lineHeight / 2, phaseTimer);
                }
                break;
            case 16:
                MenuController.paint(g);
                break;
            default:
                break;
        }
        if (state != 16)
        {
            MainCanvas.paintHint(g);
            // The final pointer is drawn only over the plain battle view: not over the panel
            // states, not while paused, and not while any tower projectile is live.
            if (drawOverlay && state != 8 && state != 2 && state != 11 && state != 10 && state != 12 && state != 4 && !isPaused && allShotsDone())
            {
                g.setClip(MainCanvas.layoutMetrics[6], MainCanvas.layoutMetrics[7], MainCanvas.layoutMetrics[8], MainCanvas.layoutMetrics[45] - MainCanvas.layoutMetrics[7]);
                GameBoard.drawPointer(g);
            }
        }
    }

    /**
     * Draws value using digit frames 0..9 of sheet 80, or frames 10..19 when isLabelRow is set,
     * and returns the width drawn. The anchor bits follow Graphics. With LEFT (4) it recurses on
     * value / 10 first, so digits run left to right from x; VCENTER (2) or BOTTOM (0x20) shift
     * each digit upward. With RIGHT (8) it draws the lowest digit first and moves left from x.
     * Negative values, or an anchor with neither LEFT nor RIGHT, draw nothing and return 0. With
     * LEFT, 123 draws 1, 2, 3 and returns their summed widths; 0 still draws one digit.
     */
    private static int drawNumber(Graphics g, int value, int x, int y, int anchor, boolean isLabelRow)
    {
        int labelOffset = isLabelRow ? 10 : 0;
        if (value >= 0)
        {
            SpriteSheet font = MainCanvas.sprites[80];
            int width = 0;
            int offsetY = 0;
            if ((anchor & 4) != 0)
            {
                int quotient = value / 10;
                int digit = labelOffset + value % 10;
                if (quotient > 0)
                {
                    width = drawNumber(g, quotient, x, y, anchor, isLabelRow);
                }
                if ((anchor & 2) != 0)
                {
                    offsetY = 0 - (font.getHeight(digit) >> 1);
                }
                else if ((anchor & 0x20) != 0)
                {
                    offsetY = 0 - font.getHeight(digit);
                }
                font.drawFrame(g, digit, x + width, y + offsetY, 0);
                return width + font.getWidth(digit);
            }
            if ((anchor & 8) != 0)
            {
                int quotient;
                do
                {
                    quotient = value / 10;
                    int digit = labelOffset + value % 10;
                    width += font.getWidth(digit);
                    font.drawFrame(g, digit, x - width, y, 0);
                    value = quotient;
                }
                while (quotient > 0);
                return width;
            }
        }
        return 0;
    }

    /**
     * Advances one frame. The hint, soft keys, animation tick and message queue are updated first,
     * then the per-state step runs. Cases that break rather than return are menus that have just
     * closed; they fall through to the end, which restores returnState and refreshes the soft
     * keys.
     */
    public static void tick()
    {
        MainCanvas.updateHint();
        updateSoftKeys();
        animTick++;
        updateMessages();
        switch (state)
        {
            case 0:
                // One wave row is drawn into the back buffer per tick, with hintTimer as the row
                // index. When drawIntroStep reports that no row is left, state 1 starts the wave.
                if (drawIntroStep(MainCanvas.backBuffer, hintTimer))
                {
                    hintTimer++;
                    return;
                }
                hintTimer = 0;
                changeState(1);
                return;
            case 1:
                WaveManager.waveTitleId = 138;
                WaveManager.startLevel(-1, levelIndex, false);
                stateTimer = 0;
                return;
            case 2:
                // Animates the info bar height before stepping the wave state machine.
                settleSlider();
                WaveManager.stepWaveState();
                return;
            case 4:
                // State 4 lasts a single tick. Entering state 5 runs the same level start as
                // states 1 and 3.
                changeState(5);
                return;
            case 7:
                handleBattle();
                return;
            case 8:
                GameBoard.handleCursorKeys();
                if (GameBoard.handleUpgradeMenu())
                {
                    GameBoard.setMode(0);
                    break;
                }
                return;
            case 9:
                GameBoard.handleCursorKeys();
                if (handleBuildInput())
                {
                    unitsLoaded = 1;
                    break;
                }
                return;
            case 10:
            case 12:
                // The alert countdown runs only while an alert is set and has not yet gone below
                // zero. The score table and the confirm key wait for it to finish.
                if (alertIcon != 0 && alertTicks >= 0)
                {
                    alertTicks--;
                }
                // Clears the board and stops the music before command 170 leaves for the title
                // list.
                if (MainCanvas.wasPressed(20512L, 20512L) && isAlertDone())
                {
                    GameBoard.clearEntities();
                    MainCanvas.menuIndex = 0;
                    MainCanvas.stopSound();
                    MenuController.handleCommand(170);
                    return;
                }
                return;
            case 11:
                // phaseTimer stops at 17. It passes 2 exactly once per settle, so settleWave runs
                // once, while the board keeps updating on every tick.
                if (phaseTimer <= 16)
                {
                    phaseTimer++;
                }
                if (phaseTimer == 2)
                {
                    settleWave();
                }
                GameBoard.update();
                if (phaseTimer > 16)
                {
                    // After the timeline, the confirm key either ends the level through
                    // checkWaveCleared (final wave or unlock) or continues to the next wave's
                    // preview.
                    if (!MainCanvas.wasPressed(20512L, 20512L))
                    {
                        return;
                    }
                    hintTimer = 0;
                    if (!checkWaveCleared())
                    {
                        // captionWidth is measured for message 67 again because state 22's loading
                        // panel uses it. levelIndex is raised after the state change and before
                        // drawStatusBar, so the new status bar and the preview show the next wave.
                        MainCanvas.setFontMode(1);
                        MainCanvas.captionWidth = MainCanvas.getWidth(MainCanvas.getPage(67));
                        changeState(22);
                        levelIndex++;
                        GameBoard.resetRound(true);
                        drawStatusBar(MainCanvas.backBuffer);
                        MainCanvas.setMenuIcons(65, 65);
                        return;
                    }
                }
                return;
            case 15:
                GameBoard.handleCursorKeys();
                if (handleUpgradeInput())
                {
                    unitsLoaded = 1;
                    break;
                }
                return;
            case 16:
                MenuController.updateState();
                return;
            case 17:
                updateDebris();
                updateProjectiles();
                return;
            case 21:
                // On difficulty 1 and 2 this state closes once UnitManager reports the preview
                // closed; on difficulty 0 it stays here.
                if (difficulty != 0 && UnitManager.wasPreviewClosed())
                {
                    GameBoard.setMode(0);
                    break;
                }
                return;
            case 22:
                // Same preview as state 0, but the next wave starts through state 3.
                if (drawIntroStep(MainCanvas.backBuffer, hintTimer))
                {
                    hintTimer++;
                    return;
                }
                changeState(3);
                return;
            default:
                return;
        }
        // Reached only from the break cases: the closed menu hands control back to the state it
        // was opened from.
        state = returnState;
        updateSoftKeys();
    }

    /**
     * Picks the left and right soft-key icons from state. For states not handled here the method
     * returns early, so the current icons stay.
     */
    public static void updateSoftKeys()
    {
        int left;
        int right;
        if (state == 8)
        {
            left = 65;
            right = 63;
        }
        else if (state == 21 || (state == 2 && subState == 1))
        {
            left = 65;
            right = 63;
        }
        else if (state == 9 || state == 15)
        {
            left = 62;
            right = 63;
        }
        else if (state == 7)
        {
            // In battle the right key shows 172 only in a fresh game and 63 while something is
            // hovered. The left key alternates between 170 and 171 with waveRunning, but only when
            // nothing is hovered.
            left = 65;
            right = 65;
            if (!startRequested)
            {
                if (!hasSavedState)
                {
                    right = 172;
                }
                if (0 <= GameBoard.placingType)
                {
                    right = 63;
                }
                else
                {
                    left = !waveRunning ? 170 : 171;
                }
            }
        }
        else
        {
            // The left key shows 62 once phaseTimer reaches 16, the point at which tick starts
            // accepting the confirm key.
            if (state == 11)
            {
                if (phaseTimer >= 16)
                {
                    left = 62;
                }
                else
                {
                    left = 65;
                }
            }
            else if (state == 2)
            {
                left = 62;
            }
            else
            {
                if (state != 10 && state != 12)
                {
                    return;
                }
                // In states 10 and 12 the left key changes only after the alert countdown has
                // ended.
                if (isAlertDone())
                {
                    left = 62;
                }
                else
                {
                    left = 65;
                }
            }
            right = 65;
        }
        MainCanvas.setMenuIcons(left, right);
    }

    /**
     * Acts only in battle state 7 and returns true when it changed state. Supply is tested first,
     * so a wave that ends with both supply and enemies at 0 counts as running out of supply.
     */
    public static boolean checkRoundEnd()
    {
        if (state != 7)
        {
            return false;
        }
        if (supply <= 0)
        {
            supply = 0;
            showAlert(2);
            MainCanvas.stopSound();
            MainCanvas.stopAndRelease(true);
            changeState(10);
            return true;
        }
        if (enemiesLeft <= 0)
        {
            enemiesLeft = 0;
            // playStats values are clamped to 0..999999999 on every increment.
            MainCanvas.playStats[2] = MainCanvas.playStats[2] + 1 < 0 ? 0 : (MainCanvas.playStats[2] + 1 > 999999999 ? 999999999
                    : MainCanvas.playStats[2] + 1);
            changeState(11);
            return true;
        }
        return false;
    }

    /**
     * Restores placed units from saveBuffer. The status of slot i is at 8+i, and four parallel
     * fields follow at 46+i, 84+i, 122+i and 160+i. The last two are the tile passed to
     * GameBoard.selectAt.
     */
    public static void loadPlacedUnits()
    {
        // Stops at the first slot whose status is neither 1 nor, on difficulty 1 and 2, 8. Only a
        // leading run of saved units is restored: statuses 1, 1, 0, 1 restore two units. At most
        // 38 slots are read, and entityCount becomes the number restored.
        int i;
        for (i = 0; i < 38 && (MainCanvas.saveBuffer[8 + i] == 1 ||
                (difficulty != 0 && MainCanvas.saveBuffer[8 + i] == 8)); i++)
        {
            UnitManager.addUnit(i, MainCanvas.saveBuffer[46 + i], MainCanvas.saveBuffer[84 + i],
                    MainCanvas.saveBuffer[122 + i], MainCanvas.saveBuffer[160 + i]);
            GameBoard.selectAt(MainCanvas.saveBuffer[122 + i], MainCanvas.saveBuffer[160 + i]);
        }
        GameBoard.entityCount = i;
        unitsLoaded = 1;
        // On difficulty 1 and 2, tower state is refreshed once after all units have been added.
        if (difficulty != 0)
            UnitManager.updateTowers(true);
    }

    /**
     * Sets state first, so that the entry actions and updateSoftKeys see the new value, and keeps
     * prevState for the overlay bookkeeping.
     */
    public static void changeState(int s)
    {
        int prevState = state;
        state = s;
        switch (state)
        {
            case 3:
            case 5:
                WaveManager.waveTitleId = 138;
                WaveManager.startLevel(-1, levelIndex, false);
                stateTimer = 0;
                break;
            // State 6 ends in state 7 after its entry work. Unless WaveManager.autoAdvance is set,
            // the bought tower is dropped and every placed entity's range is shown again.
            case 6:
                if (unitsLoaded == 0)
                    pushMessage(94);
                unitsLoaded = 1;
                state = 7;
                if (!WaveManager.autoAdvance)
                {
                    resetTowerState();
                    for (int i = 0; i < 0 + GameBoard.entityCount; ++i)
                    {
                        UnitManager.showRange(GameBoard.entities[i]);
                    }
                }
                break;
            case 8:
            case 9:
            case 15:
            case 16:
                // Every menu state resets the description scroll to the same start offset that the
                // build menu uses.
                MenuController.scrollOffset = MainCanvas.layoutMetrics[9] + MainCanvas.layoutMetrics[7];
                // When overlays are nested, for example 9 to 15 and back, returnState keeps the
                // battle state.
                if (prevState != 8 && prevState != 9 && prevState != 15 && prevState != 16)
                {
                    returnState = prevState;
                }
                break;
            case 10:
            case 12:
                // Re-entering the same ending state does not pay the reward a second time.
                if (prevState != state)
                {
                    finishLevel();
                }
                break;
            case 11:
                // phaseTimer restarts the settle timeline run by tick. captionWidth is measured for
                // message 37, which that timeline shows.
                phaseTimer = 0;
                MainCanvas.setFontMode(1);
                MainCanvas.captionWidth = MainCanvas.getWidth(MainCanvas.getPage(37));
                break;
            default:
                break;
        }
        updateSoftKeys();
    }

    /**
     * Closes a cleared wave and runs once per settle, at phaseTimer 2. It pays interest, reports
     * units, banks the countdown, saves, and clears the per-wave bounty and penalty arrays.
     * setMode(0) and the cleared run flags leave the board idle for the rest of the timeline.
     */
    private static void settleWave()
    {
        GameBoard.setMode(0);
        waveRunning = false;
        wasWaveRunning = false;
        waveStartGold = gold;
        battleMode = 3;
        // Interest rate in percent is half the remaining supply. With supply 20 and gold 40,
        // interestRate is 10 and 40*10/100 = 4 gold is added. addGold caps the result at 99999.
        interestRate = supply / 2;
        addGold(gold * interestRate / 100);
        // On the last wave, each of the first slotLimit slots reports either 150 or 152. On every
        // other wave, each group of the wave reports its unit and any penalty.
        if (levelIndex == WaveManager.waveCount - 1)
        {
            for (int i = 0; i < slotLimit; ++i)
            {
                WaveManager.lastUnitIndex = WaveManager.baseTypeId + i;
                // lastUnitIndex, and pendingAmount where used, are set before each string refresh
                // and message pair so they match the unit being reported.
                if (slotStates[i] == 1)
                {
                    MainCanvas.refreshString(150);
                    pushMessage(150);
                    if (MainCanvas.achievementFlags[15] == 0)
                    {
                        MainCanvas.achievementCounters[1]++;
                        MainCanvas.achievementsDirty = true;
                    }
                }
                else if (slotStates[i] == 0)
                {
                    // For a slot with state 0, the reported amount comes from template column 10
                    // of that slot's unit.
                    pendingAmount = WaveManager.unitTemplates[WaveManager.baseTypeId + i][10];
                    MainCanvas.refreshString(152);
                    pushMessage(152);
                }
            }
        }
        else
        {
            // One entry per wave group: unit ids sit at j * spawnFieldStride in the level's group
            // list. achievementCounters[1] is credited with the unit's bounty unless
            // achievementFlags[15] is set.
            for (int j = 0; j < WaveManager.waveGroupCounts[levelIndex]; ++j)
            {
                int unitId;
                WaveManager.lastUnitIndex = unitId = WaveManager.waveGroups[levelIndex][j * WaveManager.spawnFieldStride + 0];
                MainCanvas.refreshString(149);
                pushMessage(149);
                if (MainCanvas.achievementFlags[15] == 0)
                {
                    MainCanvas.achievementCounters[1] += unitBounties[unitId];
                    MainCanvas.achievementsDirty = true;
                }
                if (unitPenalties[unitId] != 0)
                {
                    pendingAmount = unitPenalties[unitId];
                    MainCanvas.refreshString(151);
                    pushMessage(151);
                }
            }
        }
        // The leftover countdown becomes banked coins: 15 left adds 15, and countdown resets to 30
        // by default.
        bankedCoins += countdown;
        countdown = rewardRates[4];
        // The last wave is not saved here; the level end in state 12 follows it instead.
        if (levelIndex < WaveManager.waveCount - 1)
            MainCanvas.saveGame(3);
        MainCanvas.checkAchievements();
        // Bounties and penalties are zeroed after being reported, so the next wave starts from
        // zero.
        if (unitBounties != null && unitBounties.length > 0)
        {
            for (int jx = 0; jx < unitBounties.length; ++jx)
            {
                unitBounties[jx] = 0;
            }
        }
        if (unitPenalties != null && unitPenalties.length > 0)
        {
            for (int jx = 0; jx < unitPenalties.length; ++jx)
            {
                unitPenalties[jx] = 0;
            }
        }
    }

    /**
     * Computes the level score on entry to state 10 or 12 and records stats. The level term counts
     * reached waves: state 10 pays levelIndex and state 12 pays levelIndex + 1. With the default
     * rates, state 12 at levelIndex 4 with supply 8, 200 gold and the bonus off gives 5 * 100 + 8
     * * 200 + 200 = 2300, added to the banked coins already in waveReward.
     */
    private static void finishLevel()
    {
        // The music is chosen from state, so state must already be set; changeState has done this
        // before calling here.
        playStageMusic();
        waveStartGold = gold;
        waveReward = bankedCoins;
        int reward;
        if (state == 10)
        {
            reward = (levelIndex + 0) * rewardRates[0] + supply * rewardRates[1] + waveStartGold * rewardRates[2];
            pushMessage(153);
        }
        else
        {
            // Only the final state records the completion flag for this difficulty and slot.
            MainCanvas.setFlag(difficulty, selectedSlot);
            reward = (levelIndex + 1) * rewardRates[0] + supply * rewardRates[1] + waveStartGold * rewardRates[2];
        }
        if (bonusEnabled)
            reward += rewardRates[3];
        addWaveReward(reward);
        // The best score is updated with the full total, after the reward has been added.
        MainCanvas.updateBestScore(difficulty, selectedSlot, waveReward);
        MainCanvas.checkAchievements();
        MainCanvas.refreshGameData();
        MainCanvas.playStats[0] = MainCanvas.playStats[0] + 1 < 0 ? 0 : (MainCanvas.playStats[0] + 1 > 999999999 ? 999999999
                : MainCanvas.playStats[0] + 1);
        MainCanvas.playStats[1] = MainCanvas.playStats[1] + waveReward < 0 ? 0 : (MainCanvas.playStats[1] + waveReward > 999999999
                ? 999999999 : MainCanvas.playStats[1] + waveReward);
        MainCanvas.playStats[3] = MainCanvas.playStats[3] + spentTotal < 0 ? 0 : (MainCanvas.playStats[3] + spentTotal > 999999999
                ? 999999999 : MainCanvas.playStats[3] + spentTotal);
        // Raises stats[5..16] to at least the matching bestScores entry. bestSoFar collects the
        // highest of the 12 bestScores values for stats[4].
        int bestSoFar = 0;
        for (int i = 0; i < 12; ++i)
        {
            if (MainCanvas.bestScores[i] > bestSoFar)
            {
                bestSoFar = MainCanvas.bestScores[i];
            }
            MainCanvas.playStats[5 + i] = (MainCanvas.playStats[5 + i] >= MainCanvas.bestScores[i]) ? MainCanvas.playStats[5 + i]
                    : MainCanvas.bestScores[i];
        }
        MainCanvas.playStats[4] = MainCanvas.playStats[4] >= bestSoFar ? MainCanvas.playStats[4] : bestSoFar;
        // playStats[17], [18] and [19] become the maximum of the four entries 5..8, 9..12 and
        // 13..16 respectively.
        MainCanvas.playStats[17] = (MainCanvas.playStats[5] >= MainCanvas.playStats[6] ? MainCanvas.playStats[5] : MainCanvas.playStats[6])
                >= (MainCanvas.playStats[7] >= MainCanvas.playStats[8] ? MainCanvas.playStats[7] : MainCanvas.playStats[8])
                ? (MainCanvas.playStats[5] >= MainCanvas.playStats[6] ? MainCanvas.playStats[5] : MainCanvas.playStats[6])
                : (MainCanvas.playStats[7] >= MainCanvas.playStats[8] ? MainCanvas.playStats[7] : MainCanvas.playStats[8]);
        MainCanvas.playStats[18] = (MainCanvas.playStats[9] >= MainCanvas.playStats[10] ? MainCanvas.playStats[9] : MainCanvas.playStats[10])
                >= (MainCanvas.playStats[11] >= MainCanvas.playStats[12] ? MainCanvas.playStats[11] : MainCanvas.playStats[12])
                ? (MainCanvas.playStats[9] >= MainCanvas.playStats[10] ? MainCanvas.playStats[9] : MainCanvas.playStats[10])
                : (MainCanvas.playStats[11] >= MainCanvas.playStats[12] ? MainCanvas.playStats[11] : MainCanvas.playStats[12]);
        MainCanvas.playStats[19] = (MainCanvas.playStats[13] >= MainCanvas.playStats[14] ? MainCanvas.playStats[13] : MainCanvas.playStats[14])
                >= (MainCanvas.playStats[15] >= MainCanvas.playStats[16] ? MainCanvas.playStats[15] : MainCanvas.playStats[16])
                ? (MainCanvas.playStats[13] >= MainCanvas.playStats[14] ? MainCanvas.playStats[13] : MainCanvas.playStats[14])
                : (MainCanvas.playStats[15] >= MainCanvas.playStats[16] ? MainCanvas.playStats[15] : MainCanvas.playStats[16]);
        // statIndex is difficulty * 4 + selectedSlot, in 0..11. Its entry is merged with 100000 +
        // spentTotal.
        int statIndex = difficulty * 4 + selectedSlot;
        MainCanvas.playStats[20 + statIndex] = MainCanvas.mergeStats(MainCanvas.playStats[20 + statIndex], 100000 + spentTotal);
        MainCanvas.savePlayStats();
    }

    /**
     * Runs on the settle confirm key. Returns true after leaving the level, either to 12 after the
     * last wave or to 4 after unlocking a level. Returns false when play continues with the next
     * wave.
     */
    private static boolean checkWaveCleared()
    {
        phaseTimer = 0;
        if (levelIndex >= WaveManager.waveCount - 1)
        {
            // Alert 3 is shown while the bonus is still on, alert 1 without it.
            showAlert(bonusEnabled ? 3 : 1);
            MainCanvas.stopSound();
            MainCanvas.stopAndRelease(true);
            changeState(12);
            return true;
        }
        // Unlocking happens only when the run started at level 0 and the next level is exactly the
        // one settingValues[3] points at, so each new level unlocks once.
        if (startLevel == 0 && levelIndex + 1 == MainCanvas.settingValues[3]
                && ((difficulty == 0 && levelIndex <= 1) || levelIndex <= 3))
        {
            MainCanvas.settingValues[3]++;
            MainCanvas.saveSettings();
            changeState(4);
            return true;
        }
        return false;
    }

    /**
     * One battle tick, in this order: unit logic on difficulty 1 and 2, a pending tower purchase,
     * menu keys, the wave toggle, cursor keys, board updates and finally the board action. Opening
     * the build menu or leaving the level returns before the board updates.
     */
    private static void handleBattle()
    {
        if (difficulty != 0)
        {
            UnitManager.tick();
        }
        if (startRequested)
        {
            // The purchase happens inside the battle tick, and buying any tower forfeits the score
            // bonus.
            startRequested = false;
            buyTower(selectedTower);
            bonusEnabled = false;
        }
        if (GameBoard.mode == 1)
        {
            openBuildMenu();
            return;
        }
        // With nothing being placed, this key leaves the level for menu screen 7. While placing,
        // it only cancels the placement.
        if (MainCanvas.wasPressed(8192L, 8192L))
        {
            if (GameBoard.placingType < 0)
            {
                MainCanvas.menuIndex = 0;
                MainCanvas.stopSound();
                MainCanvas.setNextState(104);
                MenuController.setScreenWithValue(7, 1);
                return;
            }
            GameBoard.placingType = -1;
            updateSoftKeys();
            GameBoard.setMode(0);
            return;
        }
        if (MainCanvas.wasPressed(4096L, 4096L) && GameBoard.placingType < 0)
        {
            // In battleMode 0 or 1 the toggle needs at least one deployed unit (status 1).
            // Otherwise it explains with messages 95 and 94 and opens the build menu.
            if ((battleMode == 0 || battleMode == 1) && !hasDeployed())
            {
                pushMessage(95);
                pushMessage(94);
                openBuildMenu();
                return;
            }
            // The first accepted toggle switches to battleMode 2, which enables tower purchases.
            battleMode = 2;
            wasWaveRunning = waveRunning;
            waveRunning = !waveRunning;
            updateSoftKeys();
        }
        GameBoard.handleCursorKeys();
        // wasWaveRunning holds waveRunning as it was before the last toggle. The first press
        // therefore leaves updates running, and the next press stops them.
        if (!wasWaveRunning)
        {
            GameBoard.update();
            // Holding this key runs three board updates per tick instead of one.
            if (MainCanvas.isHeld(1L, 1L))
            {
                GameBoard.update();
                GameBoard.update();
            }
        }
        GameBoard.handleAction();
    }

    /**
     * True if any of the first entityCount entities has status 1.
     */
    private static boolean hasDeployed()
    {
        for (int i = 0; i < 0 + GameBoard.entityCount; ++i)
        {
            if (GameBoard.entities[i][1] == 1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps both the increment and the sum to 0..99999999, so negative amounts add nothing.
     */
    private static void addWaveReward(int amount)
    {
        int income = amount < 0 ? 0 : (amount > 99999999 ? 99999999 : amount);
        waveReward = waveReward + income < 0 ? 0 : (waveReward + income > 99999999 ? 99999999 : waveReward + income);
    }

    /**
     * Clamps delta to ±99999 and gold to 0..99999. Every actual decrease is added to spentTotal:
     * with 30 gold, a delta of -50 leaves 0 gold and adds 30, not 50.
     */
    public static void addGold(int delta)
    {
        delta = delta < -99999 ? -99999 : (delta > 99999 ? 99999 : delta);
        int oldGold = gold;
        gold = gold + delta < 0 ? 0 : (gold + delta > 99999 ? 99999 : gold + delta);
        if (oldGold > gold)
        {
            spentTotal = spentTotal + oldGold - gold < 0 ? 0 : (spentTotal + oldGold - gold > 999999999 ? 999999999 : spentTotal + oldGold - gold);
        }
    }

    /**
     * Applies the sound setting, then queues one music track based on state, then on difficulty
     * with selectedTower or selectedSlot. Called at level end and after each tower sequence.
     */
    public static void playStageMusic()
    {
        MainCanvas.configurePlayback(MainCanvas.soundOn, MainCanvas.soundOn);
        // The level-end tracks are checked first, then state 17 chooses by tower and difficulty,
        // and otherwise the stage track follows difficulty and slot.
        if (state == 10)
        {
            MainCanvas.playSoundOnce4();
            return;
        }
        if (state == 12)
        {
            MainCanvas.playSoundOnce5();
            return;
        }
        if (state == 17)
        {
            // Difficulty 0 plays track 7 for tower 1 and track 6 for tower 0. Difficulties 1 and 2
            // play track 7 for tower 0 and track 6 for tower 1. Other difficulties play nothing.
            switch (difficulty)
            {
                case 0:
                    if (selectedTower == 0)
                    {
                        break;
                    }
                    MainCanvas.playLoopedSound7();
                    return;
                case 1:
                case 2:
                    if (selectedTower == 0)
                    {
                        MainCanvas.playLoopedSound7();
                        return;
                    }
                    break;
                default:
                    return;
            }
            MainCanvas.playLoopedSound6();
            return;
        }
        // Slots 0 and 1 share a track, and so do slots 2 and 3: difficulty 0 uses tracks 0 and 2,
        // difficulty 1 uses 0 and 1, and difficulty 2 uses 1 and 2.
        switch (difficulty)
        {
            case 0:
                if (selectedSlot == 0 || selectedSlot == 1)
                {
                    MainCanvas.playLoopedSound0();
                }
                if (selectedSlot == 2 || selectedSlot == 3)
                {
                    MainCanvas.playLoopedSound2();
                    return;
                }
                break;
            case 1:
                if (selectedSlot == 0 || selectedSlot == 1)
                {
                    MainCanvas.playLoopedSound0();
                }
                if (selectedSlot == 2 || selectedSlot == 3)
                {
                    MainCanvas.playLoopedSound1();
                    return;
                }
                break;
            case 2:
                if (selectedSlot == 0 || selectedSlot == 1)
                {
                    MainCanvas.playLoopedSound1();
                }
                if (selectedSlot == 2 || selectedSlot == 3)
                {
                    MainCanvas.playLoopedSound2();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the message queue, alert titles and theme colors for the current difficulty.
     */
    private static void initMessages()
    {
        unlockedCount = difficulty == 1 ? 5 : 6;
        // The queue holds at most 16 messages; pushMessage drops the oldest beyond that.
        messageRows = new short[16][];
        messageLines = new int[16];
        messageLineTotal = 0;
        lastMessageY = -1000;
        // Index 0 is unused, and alertIcon values 1, 2 and 3 pick the other titles.
        int[] titles = { -1, 159, 158, 160 };
        alertTitleCount = 4;
        alertTitleIds = new int[alertTitleCount];
        System.arraycopy(titles, 0, alertTitleIds, 0, alertTitleCount);
        int[][] colors = { { 410236, 25600 }, { 2709612, 9799946 }, { 3955827, 10911823 }, { 3165056, 7880576 },
                { 1462144, 12823652 }, { 1462144, 12876345 }, { 1329260, 2648088 }, { 14418, 2918272 },
                { 2050920, 12548155 }, { 4473975, 8934758 }, { 1396599, 9215082 }, { 1396599, 9215082 } };
        // Twelve themes: three difficulties times four slots.
        themeCount = 12;
        colorsPerTheme = 2;
        themeColors = new int[themeCount][];
        for (int i = 0; i < themeCount; ++i)
        {
            themeColors[i] = new int[colorsPerTheme];
            System.arraycopy(colors[i], 0, themeColors[i], 0, colorsPerTheme);
        }
        hintTimer = 0;
        layoutDirty = false;
    }

    /**
     * Each array is set to null only if present, so a repeated call changes nothing further.
     */
    private static void releaseMessages()
    {
        if (messageRows != null)
        {
            for (int i = 0; i < 16; ++i)
            {
                messageRows[i] = null;
            }
            messageRows = (short[][])null;
        }
        if (messageLines != null)
        {
            messageLines = null;
        }
        if (alertTitleIds != null)
        {
            alertTitleIds = null;
        }
        if (themeColors != null)
        {
            for (int i = 0; i < themeCount; ++i)
            {
                if (themeColors[i] != null)
                {
                    themeColors[i] = null;
                }
            }
            themeColors = (int[][])null;
        }
    }

    /**
     * Prepares the info bar animation. The width is 95% of layoutMetrics[69], rounded down to even
     * (201 gives 190). The height runs from fromCol to toCol, both clamped to
     * 15..layoutMetrics[15], and the bar is centered at layoutMetrics[7] + layoutMetrics[15] / 2.
     */
    public static void setSelectionRange(int fromCol, int toCol)
    {
        sliderWidth = MainCanvas.layoutMetrics[69] * 95 / 100;
        sliderWidth -= sliderWidth % 2;
        sliderY = MainCanvas.layoutMetrics[11];
        sliderY = MainCanvas.layoutMetrics[7] + (MainCanvas.layoutMetrics[15] >> 1);
        sliderPos = fromCol;
        sliderTarget = toCol;
        sliderPos = sliderPos < 15 ? 15 : (sliderPos > MainCanvas.layoutMetrics[15] ? MainCanvas.layoutMetrics[15] : sliderPos);
        sliderTarget = sliderTarget < 15 ? 15 : (sliderTarget > MainCanvas.layoutMetrics[15] ? MainCanvas.layoutMetrics[15]
                : sliderTarget);
    }

    /**
     * One animation step per tick, called from state 2.
     */
    private static void settleSlider()
    {
        sliderPos = stepToward(sliderPos, sliderTarget);
    }

    public static boolean isDragSettled()
    {
        return sliderPos == sliderTarget;
    }

    /**
     * Moves x toward target by at most 15 without overshooting. From 15 toward 50 it gives 30,
     * then 45, then 50.
     */
    private static int stepToward(int x, int target)
    {
        if (x - target > 0)
        {
            x = x - 15;
            return target > x ? target : x;
        }
        if (x - target < 0)
        {
            x = x + 15;
            return target < x ? target : x;
        }
        return target;
    }

    /**
     * Opens the unit build menu with the current selection. upgradeCost starts at the slot-0 cost
     * of that unit.
     */
    public static void openBuildMenu()
    {
        // Resets the highlight, switches the board to menu mode and shows the highlighted unit's
        // price before entering state 9.
        MenuController.setHighlight(2, 0);
        GameBoard.setMode(1);
        GameBoard.selectedType = selectedIndex;
        GameBoard.upgradeCost = unitCost(selectedIndex, 0);
        MainCanvas.refreshString(101);
        changeState(9);
    }

    /**
     * upgradeCost is set to the tower's supply cost.
     */
    public static void openUpgrade(int tower)
    {
        selectedTower = tower;
        GameBoard.upgradeCost = towerCost(tower);
        MainCanvas.refreshString(156);
        changeState(15);
    }

    /**
     * Key handler for the tower panel in state 15. The key that opens tower 0 from the build menu
     * returns to that menu from tower 1, and the key that opens tower 1 returns from tower 0.
     * Cancel closes the panel and returns true. Confirm needs battleMode 2 and supply above the
     * cost (6 supply for a cost of 5) and then opens menu 16 with item 26 set to 169; otherwise
     * message 154 or 155 explains the refusal.
     */
    private static boolean handleUpgradeInput()
    {
        if (MainCanvas.wasPressed(131076L, 131136L) && selectedTower == 1)
        {
            openBuildMenu();
        }
        else if (MainCanvas.wasPressed(262400L, 262160L) && selectedTower == 0)
        {
            openBuildMenu();
        }
        else
        {
            if (MainCanvas.wasPressed(8192L, 8192L))
            {
                selectedIndex = 0;
                GameBoard.placingType = -1;
                GameBoard.setMode(0);
                return true;
            }
            if (MainCanvas.wasPressed(16416L, 16416L) || MainCanvas.wasPressed(20512L, 20512L))
            {
                if (battleMode != 2)
                {
                    pushMessage(154);
                }
                else if (supply > towerCost(selectedTower))
                {
                    changeState(16);
                    MenuController.setSelectedValue(26, 169);
                }
                else
                {
                    pushMessage(155);
                }
            }
        }
        return false;
    }

    /**
     * Handles the unit menu. Returns true when the menu closes, either cancelled or after a
     * placement. MenuController.skipCount throttles how often a direction repeats.
     */
    private static boolean handleBuildInput()
    {
        // skipCount is lowered once per tick, and a direction acts only when it is 0 or less.
        if (MenuController.skipCount > 0)
        {
            MenuController.skipCount--;
        }
        int delta = 0;
        // Each direction fires on a press or its auto-repeat once skipCount reaches 0, so a held
        // key can step repeatedly.
        if ((MainCanvas.wasSeen(32784L, 32772L) || MainCanvas.wasPressed(32784L, 32772L)) && MenuController.skipCount <= 0)
        {
            MenuController.scrollOffset = MainCanvas.layoutMetrics[9] + MainCanvas.layoutMetrics[7];
            MenuController.setHighlight(2, 0);
            delta = -1;
        }
        else if ((MainCanvas.wasSeen(65600L, 65792L) || MainCanvas.wasPressed(65600L, 65792L)) && MenuController.skipCount <= 0)
        {
            MenuController.scrollOffset = MainCanvas.layoutMetrics[9] + MainCanvas.layoutMetrics[7];
            MenuController.setHighlight(2, 0);
            delta = 1;
        }
        else if ((MainCanvas.wasSeen(131076L, 131136L) || MainCanvas.wasPressed(131076L, 131136L)) && MenuController.skipCount <= 0)
        {
            // On difficulty 1 and 2, this key opens tower 0 from the first page if no tower has
            // been bought yet. From the second page it jumps back one page.
            if (difficulty != 0)
            {
                if (selectedIndex < unlockedCount)
                {
                    if (canUpgrade())
                    {
                        openUpgrade(0);
                    }
                }
                else
                {
                    MenuController.setHighlight(2, 0);
                    delta = -unlockedCount;
                }
            }
            else if (canUpgrade())
            {
                openUpgrade(0);
            }
        }
        else if ((MainCanvas.wasSeen(262400L, 262160L) || MainCanvas.wasPressed(262400L, 262160L)) && MenuController.skipCount <= 0)
        {
            // The mirror key: it opens tower 1 from the second page, or jumps forward one page
            // from the first.
            if (difficulty != 0)
            {
                if (selectedIndex >= unlockedCount)
                {
                    if (canUpgrade())
                    {
                        openUpgrade(1);
                    }
                }
                else
                {
                    MenuController.setHighlight(2, 0);
                    delta = unlockedCount;
                }
            }
            else if (canUpgrade())
            {
                openUpgrade(1);
            }
        }
        else
        {
            // Cancel clears the selection and the placement and closes the menu.
            if (MainCanvas.wasPressed(8192L, 8192L))
            {
                selectedIndex = 0;
                GameBoard.placingType = -1;
                GameBoard.setMode(0);
                return true;
            }
            // Confirm returns tryPlaceTower's result; true closes the menu with the unit ready to
            // place.
            if (MainCanvas.wasPressed(16416L, 16416L) || MainCanvas.wasPressed(20512L, 20512L))
            {
                return tryPlaceTower();
            }
        }
        if (delta != 0)
        {
            if (difficulty != 0)
            {
                // 左右在当前页内循环，上下在两页之间切换
                int baseOffset = selectedIndex >= unlockedCount ? 1 : 0;
                int abs = delta > 0 ? delta : -delta;
                // With unlockedCount 5 and unitCount 10: -1 from 7 gives 5 + (7-5-1+5)%5 = 6, and
                // +1 from 9 wraps to 5. A jump of +5 from 2 gives (2+5+10)%10 = 7.
                selectedIndex = abs == 1
                        ? baseOffset * unlockedCount + (selectedIndex - baseOffset * unlockedCount + delta + unlockedCount) % unlockedCount
                        : (selectedIndex + delta + UnitManager.unitCount) % UnitManager.unitCount;
            }
            else
            {
                // Difficulty 0 has a single page that wraps over UnitManager.auraStartIndex
                // entries: with 6 entries, -1 from 0 gives 5.
                selectedIndex = (selectedIndex + delta + UnitManager.auraStartIndex) % UnitManager.auraStartIndex;
            }
            // The board's selected type and the price string follow the new selection.
            GameBoard.selectedType = selectedIndex;
            GameBoard.upgradeCost = unitCost(selectedIndex, 0);
            MainCanvas.refreshString(101);
        }
        return false;
    }

    /**
     * Uses a check-only purchase (purpose 3), so no gold is taken here. On success the unit
     * becomes the placement type and its range is shown. On failure message 100 appears and the
     * menu stays open.
     */
    private static boolean tryPlaceTower()
    {
        if (!tryPurchase(selectedIndex, 3))
        {
            GameBoard.placingType = -1;
            pushMessage(100);
            return false;
        }
        GameBoard.placingType = selectedIndex;
        GameBoard.setMode(0);
        UnitManager.showSelectedRange();
        return true;
    }

    /**
     * Tests whether gold covers the unit's slot-0 price. Purpose 0 also charges the price, and it
     * fails when the price is 0 because nothing was charged. Purpose 3, which the menu uses, only
     * tests. Example: price 25, gold 30 and purpose 0 leave 5 gold and return true.
     */
    public static boolean tryPurchase(int unitIdx, int purpose)
    {
        int price = unitCost(unitIdx, 0);
        int charge = 0;
        boolean canAfford = false;
        if (price <= gold)
        {
            if (purpose == 0)
            {
                charge = price;
            }
            canAfford = true;
        }
        if ((purpose == 0 || purpose == 1) && charge == 0)
        {
            canAfford = false;
        }
        addGold(-charge);
        return canAfford;
    }

    /**
     * Returns column 0 of the unit's stats for that slot, or 0 when the unit has fewer slots.
     */
    public static int unitCost(int unitIdx, int slotIdx)
    {
        if (UnitManager.unitStats[unitIdx].length <= slotIdx)
        {
            return 0;
        }
        return UnitManager.unitStats[unitIdx][slotIdx][0];
    }

    /**
     * Counts down the head message's time and drops the message once the time is 0 or less; the
     * next message then starts at its lines * 100. A lone two-line message counts from 200 down to
     * 100 at 1 per tick, then at 3 per tick. When the queued lines overflow the strip, the step
     * becomes 8 with several messages queued and 3 with one.
     */
    private static void updateMessages()
    {
        if (messageCount > 0)
        {
            MainCanvas.setFontMode(0);
            int rows = scrollHeight / MainCanvas.lineHeight;
            int amount = 1;
            if (messageProgress / 100 < messageLines[0] - 1)
            {
                amount = 3;
            }
            if (rows < messageLineTotal)
            {
                amount = messageCount != 1 ? 8 : 3;
            }
            if (messageProgress > 0)
            {
                messageProgress -= amount;
                return;
            }
            messageLineTotal -= messageLines[0];
            messageRows[0] = null;
            for (int i = 1; i < messageCount; ++i)
            {
                messageRows[i - 1] = messageRows[i];
                messageLines[i - 1] = messageLines[i];
            }
            messageProgress = messageLines[0] * 100;
            messageCount--;
            lastMessageY = -1000;
        }
    }

    /**
     * Appends text page id; when 16 messages are queued, the oldest is dropped first. The line
     * count wraps to the strip width, layoutMetrics[1] minus twice (10% of layoutMetrics[0] + 2).
     * Only a message that arrives at an empty queue sets messageProgress; later ones wait their
     * turn. Always returns true.
     */
    public static boolean pushMessage(int id)
    {
        MainCanvas.setFontMode(0);
        if (16 <= messageCount)
        {
            messageLineTotal -= messageLines[0];
            messageRows[0] = null;
            for (int i = 1; i < messageCount; ++i)
            {
                messageRows[i - 1] = messageRows[i];
                messageLines[i - 1] = messageLines[i];
            }
            messageCount--;
        }
        messageRows[messageCount] = null;
        messageRows[messageCount] = MainCanvas.getPage(id);
        messageLines[messageCount] = MainCanvas.countEntries(messageRows[messageCount], MainCanvas.layoutMetrics[1] - 2 * (10 * MainCanvas.layoutMetrics[0] / 100 + 2));
        messageLineTotal += messageLines[messageCount];
        if (messageCount == 0)
        {
            messageProgress = messageLines[0] * 100;
        }
        lastMessageY = -1000;
        messageCount++;
        return true;
    }

    /**
     * Starts an alert: alertIcon picks the title in alertTitleIds, and alertTicks sets the 5-tick
     * wait.
     */
    private static void showAlert(int icon)
    {
        alertIcon = icon;
        alertTicks = 5;
    }

    private static boolean isAlertDone()
    {
        return alertTicks <= 0;
    }

    /**
     * Lowers countdown by 5 per call, stopping at 0. From 30 it reaches 0 on the sixth call.
     */
    public static void tickCountdown()
    {
        // Runs while waveRunning or wasWaveRunning is set or no enemies are left.
        if (waveRunning || wasWaveRunning || enemiesLeft == 0)
        {
            countdown -= 5;
            if (countdown < 0)
            {
                countdown = 0;
            }
        }
    }

    /**
     * Draws one row of the wave preview and reports whether that row exists; row 0 also paints the
     * themed background and frame. Rows show waves from levelIndex on, and rowCount is
     * min(waveCount - 1 - levelIndex, rowCapacity). With 10 waves, levelIndex 7 and room for 4
     * rows, rows 0 and 1 show waves 7 and 8, and row 2 returns false. Positions for all rows are
     * computed on every call, but only the requested row is drawn.
     */
    private static boolean drawIntroStep(Graphics g, int row)
    {
        int panelW = MainCanvas.layoutMetrics[6];
        int panelH = MainCanvas.layoutMetrics[45];
        if (row == 0)
        {
            drawBand(g, 0, 0, panelW, panelH, themeColors[difficulty * 4 + selectedSlot][0], themeColors[difficulty * 4 + selectedSlot][1], 0);
            g.setColor(0);
            int frameW;
            // The frame is one pixel wider when the side panel fits, using the same test as
            // drawStatusBar.
            if (MainCanvas.layoutMetrics[1] - MainCanvas.layoutMetrics[8] > 2 *
                    (MainCanvas.layoutMetrics[47] + MainCanvas.layoutMetrics[47] * 12 / 100 + MainCanvas.layoutMetrics[47] * 24 / 100 * 2))
            {
                frameW = MainCanvas.layoutMetrics[8] + 1;
            }
            else
            {
                frameW = MainCanvas.layoutMetrics[8];
            }
            g.drawRect(panelW - 1, 0, frameW, panelH);
        }
        MainCanvas.setFontMode(0);
        // Number of rows that fit: the board height, less one text line and a margin, divided by
        // the row height layoutMetrics[48].
        int rowCapacity = (panelH - MainCanvas.lineHeight - MainCanvas.layoutMetrics[47] * 24 / 100) / MainCanvas.layoutMetrics[48];
        int rowCount = WaveManager.waveCount - 1 - levelIndex <= rowCapacity ? WaveManager.waveCount - 1 -
                levelIndex : rowCapacity;
        if (row >= rowCount)
        {
            return false;
        }
        for (int j = 0; j < rowCount; ++j)
        {
            // Each row's entries start so that the group is centered, then step diagonally by 24%
            // of layoutMetrics[47].
            int entryX = panelW / 2 - (WaveManager.waveGroupCounts[levelIndex + j] - 1) * (MainCanvas.layoutMetrics[47] *
                    12 / 100) / 2;
            int entryY = panelH * (j + 1) / (rowCapacity + 1) - (WaveManager.waveGroupCounts[levelIndex + j] - 1) *
                    (MainCanvas.layoutMetrics[47] * 12 / 100) / 2;
            for (int k = WaveManager.waveGroupCounts[levelIndex + j] - 1; k >= 0; --k)
            {
                int unitId = WaveManager.waveGroups[levelIndex + j][k * WaveManager.spawnFieldStride + 0];
                if (j == row)
                {
                    // drawQueueEntry receives j as its row, so row 0 is treated as the current
                    // wave.
                    drawQueueEntry(g, unitId, j, entryX, entryY);
                }
                entryX += MainCanvas.layoutMetrics[47] * 24 / 100;
                entryY += MainCanvas.layoutMetrics[47] * 24 / 100;
            }
        }
        MainCanvas.setFontMode(0);
        MainCanvas.drawText(g, 35, panelW / 2, panelH, 33);
        return true;
    }

    /**
     * Draws one unit of the preview. Row 0 uses frame + 2 and relies on its sheet already being
     * loaded. Other rows load the sheet, draw, and unload it afterwards, unless another unit of
     * the current wave uses the same sheet, which keeps the current wave's sprites resident.
     */
    private static void drawQueueEntry(Graphics g, int unitId, int row, int x, int y)
    {
        int[] unit = WaveManager.unitTemplates[unitId];
        if (row > 0)
        {
            WaveManager.loadUnitSprite(unitId);
        }
        SpriteSheet spr = MainCanvas.sprites[unit[1]];
        int frame = unit[3];
        spr.paletteIndex = unit[2];
        if (row == 0)
        {
            spr.drawFrame(g, frame + 2, x, y + MainCanvas.layoutMetrics[48] / 3, 0);
        }
        else
        {
            spr.drawFrame(g, frame, x, y + MainCanvas.layoutMetrics[48] / 3, 0);
        }
        if (row > 0)
        {
            // 当前波次中仍有单位共用同一图集时不释放
            int sharedCount = 0;
            for (int i = WaveManager.waveGroupCounts[levelIndex] - 1; i >= 0; i--)
            {
                int otherId;
                if ((otherId = WaveManager.waveGroups[levelIndex][i * WaveManager.spawnFieldStride + 0]) != unitId
                        && WaveManager.unitTemplates[otherId][1] == WaveManager.unitTemplates[unitId][1])
                {
                    sharedCount++;
                    break;
                }
            }
            if (sharedCount == 0)
            {
                WaveManager.unloadUnitSprite(unitId);
            }
        }
    }

    /**
     * Fills the area right of the board with the theme gradient and draws the previous wave's
     * units, each offset by 7 pixels, loading and unloading their sheets around each draw. Text 36
     * is drawn at layoutMetrics[45]. On the first wave no units are drawn.
     */
    private static void drawSidePanel(Graphics g)
    {
        drawBand(g, MainCanvas.layoutMetrics[6] + MainCanvas.layoutMetrics[8], 0, MainCanvas.layoutMetrics[1] - (MainCanvas.layoutMetrics[6] + MainCanvas.layoutMetrics[8]), MainCanvas.layoutMetrics[9], themeColors[difficulty * 4 + selectedSlot][0],
                themeColors[difficulty * 4 + selectedSlot][1], 0);
        if (levelIndex - 1 >= 0)
        {
            for (int i = 0; i < WaveManager.waveGroupCounts[levelIndex - 1]; ++i)
            {
                int unitId = WaveManager.waveGroups[levelIndex - 1][i * WaveManager.spawnFieldStride + 0];
                int[] unit = WaveManager.unitTemplates[unitId];
                WaveManager.loadUnitSprite(unitId);
                SpriteSheet spr = MainCanvas.sprites[unit[1]];
                int frame = unit[3];
                spr.paletteIndex = unit[2];
                spr.drawFrame(g, frame, (MainCanvas.layoutMetrics[6] + MainCanvas.layoutMetrics[8] + MainCanvas.layoutMetrics[1]) / 2 +
                        i * 7, MainCanvas.layoutMetrics[9] / 2 + i * 7, 0);
                WaveManager.unloadUnitSprite(unitId);
            }
        }
        int y = MainCanvas.layoutMetrics[45];
        MainCanvas.setFontMode(0);
        MainCanvas.drawText(g, 36, (MainCanvas.layoutMetrics[6] + MainCanvas.layoutMetrics[8] + MainCanvas.layoutMetrics[1]) / 2, y, 33);
    }

    /**
     * Fills the rectangle with a gradient between the top and bottom colors, then outlines it in
     * the border color.
     */
    private static void drawBand(Graphics g, int x, int y, int w, int h, int top, int bottom, int border)
    {
        MainCanvas.fillGradient(g, x, w, y, y + h, top, bottom);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 0);
    }

    /**
     * Lays out the message strip below the board. When more than one text line fits inside 5%
     * margins, it draws a themed band with an inset box 10% in from each side, whose height is a
     * whole number of lines and which is centered vertically. Otherwise the whole bar is the box.
     * In both cases the box rectangle is stored for updateScroll.
     */
    private static void drawTopBar(Graphics g)
    {
        MainCanvas.setFontMode(0);
        int rows;
        if ((rows = (MainCanvas.layoutMetrics[46] - 2 * (5 * MainCanvas.layoutMetrics[0] / 100)) / MainCanvas.lineHeight) > 1)
        {
            drawBand(g, 0, MainCanvas.layoutMetrics[45], MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[46], themeColors[difficulty * 4 + selectedSlot][1], themeColors[difficulty * 4 + selectedSlot][0], 0);
            scrollColor = 1518658;
            scrollX = 10 * MainCanvas.layoutMetrics[0] / 100;
            scrollWidth = MainCanvas.layoutMetrics[1] - 2 * (10 * MainCanvas.layoutMetrics[0] / 100);
            scrollHeight = rows * MainCanvas.lineHeight;
            scrollY = MainCanvas.layoutMetrics[45] + (MainCanvas.layoutMetrics[46] - scrollHeight) / 2;
            drawBand(g, scrollX, scrollY, scrollWidth, scrollHeight, scrollColor, scrollColor, 0);
            return;
        }
        drawBand(g, 0, MainCanvas.layoutMetrics[45], MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[46], 1518658, 1518658, 0);
        scrollColor = 1518658;
        scrollX = 0;
        scrollWidth = MainCanvas.layoutMetrics[1];
        scrollY = MainCanvas.layoutMetrics[45];
        scrollHeight = MainCanvas.layoutMetrics[46];
    }

    private static void drawScrollBg(Graphics g)
    {
        drawBand(g, scrollX, scrollY, scrollWidth, scrollHeight, scrollColor, scrollColor, 0);
    }

    /**
     * Fills the two end boxes of the bottom bar, each layoutMetrics[21] wide, one pixel inside the
     * bar that starts at y = layoutMetrics[2] - layoutMetrics[5].
     */
    public static void drawSidePanels(Graphics g)
    {
        int y = MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[5];
        int h = MainCanvas.layoutMetrics[22];
        g.setColor(1656180);
        g.fillRect(1, y + 1, MainCanvas.layoutMetrics[21] - 1, h - 2);
        g.fillRect(MainCanvas.layoutMetrics[1] - MainCanvas.layoutMetrics[21], y + 1, MainCanvas.layoutMetrics[21] - 1, h - 2);
    }

    /**
     * Fills the middle of the bottom bar between the end boxes; drawGauges uses it under a clip to
     * erase old digits.
     */
    private static void drawBandFill(Graphics g)
    {
        int y = MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[5];
        int h = MainCanvas.layoutMetrics[22];
        g.setColor(1518658);
        g.fillRect(MainCanvas.layoutMetrics[21] + 1, y + 1, MainCanvas.layoutMetrics[1] - 2 * MainCanvas.layoutMetrics[21] - 2, h - 2);
    }

    /**
     * Repaints the static parts of the screen into g, normally the back buffer: the side panel if
     * it fits, preview row 0, the message strip, the bottom bar and the level counter. The -1000
     * sentinels force the gauges and the messages to repaint on the next frame.
     */
    public static void drawStatusBar(Graphics g)
    {
        lastMessageY = -1000;
        if (MainCanvas.layoutMetrics[1] - MainCanvas.layoutMetrics[8] > 2 *
                (MainCanvas.layoutMetrics[47] + MainCanvas.layoutMetrics[47] * 12 / 100 + MainCanvas.layoutMetrics[47] * 24 / 100 * 2))
        {
            drawSidePanel(g);
        }
        drawIntroStep(g, 0);
        drawTopBar(g);
        lastGoldShown = -1000;
        lastSupplyShown = -1000;
        lastMessageY = -1000;
        int y = MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[5];
        int h = MainCanvas.layoutMetrics[22];
        g.setColor(0);
        g.fillRect(0, y, MainCanvas.layoutMetrics[1], h);
        drawSidePanels(g);
        drawBandFill(g);
        drawLevelCounter(g);
    }

    /**
     * Draws the info bar with height sliderPos, centered on sliderY: an outer rectangle, then a
     * 9-pixel header strip and a body below it in two nested colors. Nothing shows at the minimum
     * height of 15.
     */
    private static void drawSelectionBar(Graphics g)
    {
        int x = MainCanvas.layoutMetrics[3] - sliderWidth / 2;
        if (sliderPos > 15)
        {
            g.setColor(1780232);
            g.fillRect(x, sliderY - (sliderPos >> 1), sliderWidth, sliderPos);
            g.setColor(19491219);
            g.fillRect(x + 1, sliderY - (sliderPos >> 1) + 1, sliderWidth - 3, 9);
            g.fillRect(x + 1, sliderY - (sliderPos >> 1) + 11, sliderWidth - 3, sliderPos - 11 - 2);
            g.setColor(1462144);
            g.fillRect(x + 2, sliderY - (sliderPos >> 1) + 2, sliderWidth - 4, 8);
            g.fillRect(x + 2, sliderY - (sliderPos >> 1) + 11, sliderWidth - 4, sliderPos - 11 - 2);
        }
    }

    /**
     * Draws the level icon and levelIndex + 1 in label digits, anchored LEFT | BOTTOM (36),
     * leaving room for three digits before the end box.
     */
    private static void drawLevelCounter(Graphics g)
    {
        MainCanvas.setFontMode(0);
        SpriteSheet hud = MainCanvas.sprites[81];
        int iconH = hud.getHeight(0);
        int iconW = hud.getWidth(0);
        int digitW = MainCanvas.sprites[80].getWidth(19);
        int numH = MainCanvas.sprites[80].getHeight(19);
        int panelW = iconW + 3 * digitW;
        int y = MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[5] / 2 + numH / 2 + (iconH - numH) / 2;
        hud.drawFrame(g, 0, MainCanvas.layoutMetrics[1] - panelW - MainCanvas.layoutMetrics[21], y - iconH, 0);
        drawNumber(g, levelIndex + 1, MainCanvas.layoutMetrics[1] - 3 * digitW - MainCanvas.layoutMetrics[21], y, 36, true);
    }

    /**
     * Draws either the build menu (isPlacing) or the tower panel. The panel is 98% of
     * layoutMetrics[69] wide and centered at layoutMetrics[3]. Its layout stacks downward: title,
     * space for the upper arrow, a box of item height + 8, space for the lower arrow, then text
     * down to the panel bottom. It also sets GameBoard.targetX and targetY to the highlighted
     * slot.
     */
    private static void drawUnitMenu(Graphics g, boolean isPlacing)
    {
        int arrowGap = MainCanvas.sprites[80].getHeight(36) / 4;
        MainCanvas.setFontMode(0);
        int frameId = isPlacing ? 34 : 35;
        int itemH = MainCanvas.sprites[80].getHeight(frameId);
        int itemW = MainCanvas.sprites[80].getWidth(frameId);
        int panelW = MainCanvas.layoutMetrics[69] * 98 / 100;
        int panelX = MainCanvas.layoutMetrics[3] - panelW / 2;
        int padding = panelW / 50;
        int arrowH = MainCanvas.sprites[80].getHeight(36);
        int lineH = MainCanvas.lineHeight;
        int boxH = itemH + 8;
        int panelH = MainCanvas.layoutMetrics[9] - 4;
        int panelY = MainCanvas.layoutMetrics[11] - panelH / 2;
        int titleY = panelY + 4;
        int boxY = titleY + lineH + 4 + arrowH;
        int slotY = boxY + 4;
        int textY = boxY + boxH + 4 + arrowH;
        int textH = panelY + panelH - textY;
        MainCanvas.drawPanel(g, panelX, panelY, panelW, panelH);
        if (padding < 4)
        {
            padding = 4;
        }
        WaveManager.drawPanelBorder(g, panelX + padding, boxY, panelW - padding * 2, boxH);
        g.setColor(16777215);
        if (isPlacing)
        {
            int column = 0;
            // Title 104 is used for entries from UnitManager.auraStartIndex on, and title 101
            // before them.
            MainCanvas.drawText(g, selectedIndex >= UnitManager.auraStartIndex ? 104 : 101, panelX + padding + panelW >> 3, titleY, 20);
            if (UnitManager.descTextIds[selectedIndex] != -1)
            {
                int lines = MainCanvas.countEntriesAt(UnitManager.descTextIds[selectedIndex], panelW - padding * 2);
                // When the description has more lines than fit, it scrolls one pixel per frame and
                // wraps to -rowH after its last line. Drawing is then clipped one row in from each
                // edge of the text area.
                MenuController.scrollOffset++;
                int rowH = MainCanvas.lineHeight;
                if (MenuController.scrollOffset > lines * MainCanvas.lineHeight - 1)
                {
                    MenuController.scrollOffset = -rowH;
                }
                if (lines > textH / rowH)
                {
                    g.setClip(panelX + padding, textY + textH / rowH + 1, panelW - padding * 2, textH - 2 * textH / rowH - 2);
                    MainCanvas.drawWrapped(g, UnitManager.descTextIds[selectedIndex], panelX + padding, textY - MenuController.scrollOffset,
                            panelW - padding * 2, rowH * lines, 0, 3);
                    g.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
                }
                else
                {
                    MainCanvas.drawWrapped(g, UnitManager.descTextIds[selectedIndex], panelX + padding, textY,
                            panelW - padding * 2, textH, 0, 3);
                }
            }
            // Shows one page: indices below unlockedCount, or the rest up to unitCount when the
            // selection is on the second page.
            int slot = 0;
            int slotEnd = unlockedCount;
            if (selectedIndex >= unlockedCount)
            {
                slot = unlockedCount;
                slotEnd = UnitManager.unitCount;
            }
            for (; slot < slotEnd; slot++)
            {
                // Columns are centered as if the page held unlockedCount items, so a shorter
                // second page starts at the left of that layout.
                int slotX = MainCanvas.layoutMetrics[3] - (itemW * unlockedCount + (unlockedCount - 1) * padding) / 2 + column *
                        (itemW + padding) + itemW / 2;
                int cellY = slotY;
                int blink;
                if (slot == selectedIndex)
                {
                    // The highlighted unit blinks every 7 ticks.
                    blink = animTick / 7 & 1;
                    GameBoard.targetX = slotX;
                    GameBoard.targetY = cellY + itemH / 2;
                }
                else
                {
                    blink = 0;
                }
                if (slot == selectedIndex)
                {
                    drawSlotBox(g, slotX, cellY, frameId);
                }
                int baseY = cellY + (itemH - (itemH >> 2));
                // Slot 6 gets an extra frame of sheet 72 behind it.
                if (slot == 6)
                {
                    MainCanvas.sprites[72].drawFrame(g, 1, slotX, baseY, 0);
                }
                // Units the player cannot afford are drawn with a badge.
                if (tryPurchase(slot, 3))
                {
                    UnitManager.drawUnit(g, slot, blink, slotX, baseY, false);
                }
                else
                {
                    UnitManager.drawUnitWithBadge(g, slot, blink, slotX, baseY, itemH - (itemH >> 2));
                }
                column++;
            }
        }
        else
        {
            MainCanvas.drawText(g, towerTextIds[selectedTower][0], MainCanvas.layoutMetrics[3], titleY + lineH / 2, 3);
            short[] desc = MainCanvas.getPage(towerTextIds[selectedTower][1]);
            int descW = MainCanvas.getWidth(desc);
            int lines = MainCanvas.countEntriesAt(towerTextIds[selectedTower][1], panelW - 2 * padding);
            if (descW > panelW && textH < 2 * MainCanvas.lineHeight)
            {
                MenuController.scrollOffset++;
                int rowH = MainCanvas.lineHeight;
                if (MenuController.scrollOffset > lines * MainCanvas.lineHeight - 1)
                {
                    MenuController.scrollOffset = -rowH;
                }
                g.setClip(panelX + padding, textY, panelW - 2 * padding, rowH);
                MainCanvas.drawWrapped(g, towerTextIds[selectedTower][1], panelX + padding, textY - MenuController.scrollOffset,
                        panelW - 2 * padding, lines * MainCanvas.lineHeight, 0, 3);
                g.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
            }
            else
            {
                MainCanvas.drawWrapped(g, towerTextIds[selectedTower][1], panelX + padding, textY, panelW -
                        2 * padding, textH, 0, 3);
            }
            int slotX = MainCanvas.layoutMetrics[3];
            int cellY = slotY;
            for (int slot = 0; slot < UnitManager.unitCount; slot++)
            {
                if (slot == selectedIndex)
                {
                    GameBoard.targetX = slotX;
                    GameBoard.targetY = cellY + itemH / 2;
                }
                if (slot == selectedIndex)
                {
                    drawSlotBox(g, slotX, cellY, frameId);
                }
                // The tower sprite alternates frames 0 and 1 every 4 ticks.
                int frame = (animTick & 7) >> 2;
                int offsetY;
                // Vertical placement depends on difficulty and tower. The shadow frame 0 of sheet
                // 72 is drawn in every case except difficulty 2 with tower 0.
                if (difficulty == 2)
                {
                    if (selectedTower != 1)
                    {
                        offsetY = itemH / 2 + itemH / 4;
                    }
                    else
                    {
                        int shadowH = MainCanvas.sprites[72].getHeight(0);
                        offsetY = itemH - (shadowH / 2 + shadowH / 4);
                        MainCanvas.sprites[72].drawFrame(g, 0, slotX, cellY + offsetY, 0);
                    }
                }
                else
                {
                    offsetY = itemH - itemH / 6;
                    MainCanvas.sprites[72].drawFrame(g, 0, slotX, cellY + offsetY, 0);
                }
                MainCanvas.sprites[towerDefs[selectedTower][0]].paletteIndex = 0;
                MainCanvas.sprites[towerDefs[selectedTower][0]].drawFrame(g, frame, slotX, cellY + offsetY, 0);
                // This overlay marks a tower that handleUpgradeInput would refuse: supply not
                // above the cost, or battleMode other than 2.
                if (supply <= towerCost(selectedTower) || battleMode != 2)
                {
                    MainCanvas.sprites[82].drawFrame(g, 0, slotX, cellY + (itemH >> 1), 0);
                }
            }
        }
        // The arrows bounce by layoutMetrics[55] every 3 ticks.
        int bounce = (animTick / 3 & 1) * MainCanvas.layoutMetrics[55];
        // The arrow below the box shows when a tower can still be bought, for tower 0, or on the
        // first page of a two-page menu. The arrow above covers tower 1 and the second page.
        if ((isPlacing && canUpgrade()) || (!isPlacing && selectedTower == 0) || (isPlacing && !canUpgrade() &&
                selectedIndex < unlockedCount && difficulty != 0))
        {
            MainCanvas.sprites[80].drawFrame(g, 37, MainCanvas.layoutMetrics[3], boxY + boxH + arrowGap + bounce, 0);
        }
        if ((isPlacing && canUpgrade()) || (!isPlacing && selectedTower == 1) || (isPlacing && !canUpgrade() &&
                selectedIndex >= unlockedCount))
        {
            MainCanvas.sprites[80].drawFrame(g, 36, MainCanvas.layoutMetrics[3], boxY - arrowH - arrowGap - bounce, 0);
        }
    }

    /**
     * Highlights a slot: an outer fill the size of frameId, then an inner fill inset by two thirds
     * of the border width (the width of frame 30), then the frame itself.
     */
    private static void drawSlotBox(Graphics g, int x, int y, int frameId)
    {
        SpriteSheet font = MainCanvas.sprites[80];
        int border = font.getWidth(30);
        int innerW = font.getWidth(frameId) - border * 2;
        int innerH = font.getHeight(frameId) - border * 2;
        int left = x - font.getOffsetX(frameId);
        int top = y - font.getOffsetY(frameId);
        int inset = 2 * border / 3;
        g.setColor(13199171);
        g.fillRect(left, top, innerW + border * 2, innerH + border * 2);
        g.setColor(15032107);
        g.fillRect(left + inset, top + inset, innerW + border, innerH + border);
        font.drawFrame(g, frameId, x, y, 0);
    }

    /**
     * Updates the gold and supply readouts in the back buffer. It does nothing when called with
     * the back buffer itself, so it acts only from the on-screen paint. Icons are drawn when the
     * cached value is -1000. Digits are erased with drawBandFill under a clip five digits wide,
     * then redrawn with anchor LEFT | VCENTER (6) whenever the cache differs from the value.
     */
    private static void drawGauges(Graphics g)
    {
        if (g == MainCanvas.backBuffer)
        {
            return;
        }
        Graphics buffer = MainCanvas.backBuffer;
        int iconW = MainCanvas.sprites[80].getWidth(23);
        int goldY = MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[5] * 3 / 4;
        int digitW = MainCanvas.sprites[80].getWidth(19);
        int digitH = MainCanvas.sprites[80].getHeight(19) + 2;
        if (goldIcon == null)
        {
            goldIcon = new AnimatedSprite(80);
            goldIcon.setAnimation((short)1);
        }
        if (lastGoldShown == -1000)
        {
            goldIcon.setPosition(MainCanvas.layoutMetrics[21] + iconW, goldY);
            goldIcon.draw(buffer);
        }
        if (lastGoldShown != gold)
        {
            buffer.setClip(MainCanvas.layoutMetrics[21] + 2 * iconW, goldY - digitH / 2 + 1, digitW * 5, digitH - 1);
            drawBandFill(buffer);
            drawNumber(buffer, gold, MainCanvas.layoutMetrics[21] + 2 * iconW, goldY, 6, false);
            buffer.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
        }
        int supplyY = goldY + MainCanvas.layoutMetrics[5] / 2;
        if (supplyIcon == null)
        {
            supplyIcon = new AnimatedSprite(80);
            supplyIcon.setAnimation((short)2);
        }
        if (lastSupplyShown == -1000)
        {
            supplyIcon.setPosition(MainCanvas.layoutMetrics[21] + iconW, supplyY);
            supplyIcon.draw(buffer);
        }
        if (lastSupplyShown != supply)
        {
            buffer.setClip(MainCanvas.layoutMetrics[21] + 2 * iconW, supplyY - digitH / 2, digitW * 5, digitH);
            drawBandFill(buffer);
            drawNumber(buffer, supply, MainCanvas.layoutMetrics[21] + 2 * iconW, supplyY, 6, false);
            buffer.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
        }
    }

    /**
     * Works out where the message text sits and repaints the strip in the back buffer only when
     * that y has changed. The text starts at the top of the strip's whole-line area and moves up
     * by the rows already scrolled; 3 lines at progress 150 give 3 - 1 - 1 = 1 row. When
     * messageProgress % 100 is below half the line height, the text moves up one more line.
     */
    private static void updateScroll()
    {
        Graphics buffer = MainCanvas.backBuffer;
        MainCanvas.setFontMode(0);
        int maxRows = scrollHeight / MainCanvas.lineHeight;
        int margin = (scrollHeight - maxRows * MainCanvas.lineHeight) / 2;
        int y = scrollY + margin;
        if (messageCount > 0)
        {
            int scrolledRows = messageLines[0] - 1 - messageProgress / 100;
            // While a lone message fits, its progress is pinned to min(maxRows, lines) * 100 on
            // every paint.
            if (messageCount == 1 && maxRows >= messageLines[0] - scrolledRows)
            {
                messageProgress = 100 * maxRows <= 100 * messageLines[0] ? 100 * maxRows : 100 * messageLines[0];
                scrolledRows = messageLines[0] - 1 - messageProgress / 100;
            }
            y -= scrolledRows * MainCanvas.lineHeight;
            int fraction = messageProgress - messageProgress / 100 * 100;
            if (fraction < MainCanvas.lineHeight >> 1)
            {
                y -= MainCanvas.lineHeight;
            }
        }
        if (lastMessageY != y)
        {
            lastMessageY = y;
            buffer.setClip(0, scrollY + margin + 1, MainCanvas.layoutMetrics[1], scrollHeight - 2 * (margin + 1) + 1);
            drawScrollBg(buffer);
            for (int i = 0; i < messageCount; i++)
            {
                MainCanvas.drawWrapped(buffer, messageRows[i], 10 * MainCanvas.layoutMetrics[0] / 100 + 2, y,
                        MainCanvas.layoutMetrics[1] - 2 * (10 * MainCanvas.layoutMetrics[0] / 100 + 2), messageLines[i] * MainCanvas.lineHeight, 0, 20);
                // Drawing stops after the first message that reaches the bottom of the strip.
                if ((y += messageLines[i] * MainCanvas.lineHeight) > scrollY + scrollHeight)
                {
                    break;
                }
            }
            buffer.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
        }
    }

    /**
     * Draws one score line. The value is right-aligned (anchor 8) next to icon frame 22 at the
     * panel's right inset. Unless count is -1, the count is right-aligned next to icon 20, six
     * digit widths further left. The label sits at the left inset.
     */
    private static void drawScoreRow(Graphics g, int x, int y, int labelId, int count, int value)
    {
        int valueX = x + MainCanvas.layoutMetrics[67] - MainCanvas.layoutMetrics[66] - MainCanvas.sprites[80].getHeight(22);
        MainCanvas.sprites[80].drawFrame(g, 22, valueX, y - (MainCanvas.sprites[80].getHeight(22) >> 1), 0);
        drawNumber(g, value, valueX, y - (MainCanvas.sprites[80].getHeight(0) >> 1), 8, false);
        int countX = valueX - (MainCanvas.sprites[80].getWidth(0) * 6 + MainCanvas.sprites[80].getHeight(20));
        if (count != -1)
        {
            MainCanvas.sprites[80].drawFrame(g, 20, countX, y - (MainCanvas.sprites[80].getHeight(20) >> 1), 0);
            drawNumber(g, count, countX, y - (MainCanvas.sprites[80].getHeight(0) >> 1), 8, false);
        }
        MainCanvas.drawText(g, labelId, x + MainCanvas.layoutMetrics[64], y, 6);
    }

    /**
     * Score table for states 10 and 12. The alert title shows above it while alertIcon is set, and
     * the rows appear once the alert countdown ends. The rows repeat finishLevel's terms with the
     * same rates: levels, supply, gold, banked coins, the bonus row only when bonusEnabled, and
     * after a gap the total waveReward.
     */
    private static void drawScorePanel(Graphics g)
    {
        // The upper panel holds five rows with the bonus and four without; the lower panel holds
        // the total.
        int upperH = 2 * MainCanvas.layoutMetrics[64] + (bonusEnabled ? 5 : 4) * MainCanvas.layoutMetrics[65];
        int lowerH = 2 * MainCanvas.layoutMetrics[64] + MainCanvas.layoutMetrics[65];
        int top = MainCanvas.layoutMetrics[11] - (upperH + lowerH >> 1) + MainCanvas.layoutMetrics[63];
        if (alertIcon != 0)
        {
            MainCanvas.setFontMode(257);
            MainCanvas.drawText(g, alertTitleIds[alertIcon], MainCanvas.layoutMetrics[3], MainCanvas.layoutMetrics[7] + (top - MainCanvas.layoutMetrics[7] >> 1), 3);
        }
        if (isAlertDone())
        {
            int x = MainCanvas.layoutMetrics[3] - MainCanvas.layoutMetrics[67] / 2;
            drawPanelPair(g, x, top, MainCanvas.layoutMetrics[67], upperH, lowerH);
            MainCanvas.setFontMode(0);
            int y = top + (MainCanvas.layoutMetrics[64] + (MainCanvas.layoutMetrics[65] >> 1));
            if (state == 10)
            {
                drawScoreRow(g, x, y, 162, levelIndex, levelIndex * rewardRates[0]);
            }
            else
            {
                drawScoreRow(g, x, y, 162, levelIndex + 1, (levelIndex + 1) * rewardRates[0]);
            }
            y += MainCanvas.layoutMetrics[65];
            drawScoreRow(g, x, y, 163, supply, supply * rewardRates[1]);
            y += MainCanvas.layoutMetrics[65];
            drawScoreRow(g, x, y, 165, waveStartGold, waveStartGold * rewardRates[2]);
            y += MainCanvas.layoutMetrics[65];
            drawScoreRow(g, x, y, 166, -1, bankedCoins);
            if (bonusEnabled)
            {
                y += MainCanvas.layoutMetrics[65];
                drawScoreRow(g, x, y, 164, -1, rewardRates[3]);
            }
            drawScoreRow(g, x, y + (MainCanvas.layoutMetrics[65] + 2 * MainCanvas.layoutMetrics[64]), 167, -1, waveReward);
        }
    }

    /**
     * Draws an icon, a separator centered on the screen, and the value right-aligned. The icon is
     * offset by half the taller of frames 26 and 23, so that the gold and supply rows line up.
     */
    private static void drawIconRow(Graphics g, int x, int y, AnimatedSprite icon, int frameId, boolean showSeparator, int value)
    {
        int tallFrame;
        if (MainCanvas.sprites[80].getHeight(26) >> 1 >= MainCanvas.sprites[80].getHeight(23) >> 1)
        {
            tallFrame = 26;
        }
        else
        {
            tallFrame = 23;
        }
        int halfH = MainCanvas.sprites[80].getHeight(tallFrame) >> 1;
        icon.setPosition(x + MainCanvas.layoutMetrics[61] + halfH, y - 0 * (MainCanvas.sprites[80].getHeight(frameId) >> 1));
        icon.draw(g);
        if (showSeparator)
        {
            MainCanvas.sprites[80].drawFrameAt(g, 21, MainCanvas.layoutMetrics[3] - (MainCanvas.sprites[80].getWidth(21) >> 1),
                    y - (MainCanvas.sprites[80].getHeight(21) >> 1), 0, false);
        }
        drawNumber(g, value, x + MainCanvas.layoutMetrics[62] - MainCanvas.layoutMetrics[61], y - (MainCanvas.sprites[80].getHeight(0) >>
                1), 8, false);
    }

    /**
     * Settle summary for state 11: title 157, the gold at settle and the remaining supply, then
     * title 161 with the interest waveStartGold * interestRate / 100, which is the same amount
     * settleWave added. 250 gold at 7 percent shows 17.
     */
    private static void drawSupplyPanel(Graphics g)
    {
        int upperH = 2 * MainCanvas.layoutMetrics[58] + MainCanvas.layoutMetrics[59] + 2 * MainCanvas.layoutMetrics[60];
        int lowerH = 2 * MainCanvas.layoutMetrics[58] + MainCanvas.layoutMetrics[59] + MainCanvas.layoutMetrics[60];
        int x = MainCanvas.layoutMetrics[3] - MainCanvas.layoutMetrics[62] / 2;
        int y = MainCanvas.layoutMetrics[11] - (upperH + lowerH >> 1);
        drawPanelPair(g, x, y, MainCanvas.layoutMetrics[62], upperH, lowerH);
        y += MainCanvas.layoutMetrics[58] + (MainCanvas.layoutMetrics[59] >> 1);
        MainCanvas.setFontMode(1);
        MainCanvas.drawText(g, 157, x + (MainCanvas.layoutMetrics[62] >> 1), y, 3);
        y += MainCanvas.layoutMetrics[59] + MainCanvas.layoutMetrics[60] >> 1;
        drawIconRow(g, x, y, goldIcon, 26, true, waveStartGold);
        y += MainCanvas.layoutMetrics[60];
        drawIconRow(g, x, y, supplyIcon, 23, true, supply);
        y += (MainCanvas.layoutMetrics[59] + MainCanvas.layoutMetrics[60] >> 1) + 2 * MainCanvas.layoutMetrics[58];
        MainCanvas.drawText(g, 161, x + (MainCanvas.layoutMetrics[62] >> 1), y, 3);
        drawIconRow(g, x, y + MainCanvas.layoutMetrics[59], goldIcon, 26, true, waveStartGold * interestRate / 100);
    }

    /**
     * Two panels stacked with no gap between them.
     */
    private static void drawPanelPair(Graphics g, int x, int y, int w, int h0, int h1)
    {
        MainCanvas.drawPanel(g, x, y, w, h0);
        MainCanvas.drawPanel(g, x, y + h0, w, h1);
    }

    /**
     * Picks the hit-effect sprite sheets for the difficulty and allocates the spark pool. Entity
     * column 24 indexes hitSpriteIds, so unit types must stay below hitSpriteCount.
     */
    private static void initSparks()
    {
        int[] ids;
        switch (difficulty)
        {
            case 0:
                ids = new int[]{ 23, 21, 23, 26, 24, 22 };
                hitSpriteCount = 6;
                hitSpriteIds = new int[hitSpriteCount];
                System.arraycopy(ids, 0, hitSpriteIds, 0, hitSpriteCount);
                break;
            case 1:
                ids = new int[]{ 23, 25, 23, 26, 24, 22, 23 };
                hitSpriteCount = 7;
                hitSpriteIds = new int[hitSpriteCount];
                System.arraycopy(ids, 0, hitSpriteIds, 0, hitSpriteCount);
                break;
            case 2:
                ids = new int[]{ 23, 25, 23, 26, 24, 22, 23, 21, 24 };
                hitSpriteCount = 9;
                hitSpriteIds = new int[hitSpriteCount];
                System.arraycopy(ids, 0, hitSpriteIds, 0, hitSpriteCount);
                break;
            default:
                break;
        }
        sparks = new int[18][];
        for (int i = 0; i < 18; ++i)
        {
            sparks[i] = new int[6];
        }
        clearSparks();
        sparkDirs = new int[4][];
        // Each direction is a 4-pixel step along one axis, plus the perpendicular unit vector that
        // spawnSpark uses for its side offset.
        int[][] dirs = { { 0, -4, 1, 0 }, { -4, 0, 0, 1 }, { 0, 4, 1, 0 }, { 4, 0, 0, 1 } };
        for (int i = 0; i < 4; ++i)
        {
            sparkDirs[i] = new int[4];
            System.arraycopy(dirs[i], 0, sparkDirs[i], 0, 4);
        }
    }

    /**
     * Assumes initSparks has run, because the arrays are indexed without null checks.
     */
    private static void releaseSparks()
    {
        hitSpriteIds = null;
        for (int i = 0; i < 18; ++i)
        {
            sparks[i] = null;
        }
        sparks = (int[][])null;
        for (int i = 0; i < 4; ++i)
        {
            sparkDirs[i] = null;
        }
        sparkDirs = (int[][])null;
    }

    public static void clearSparks()
    {
        for (int i = 0; i < 18; ++i)
        {
            if (sparks[i] != null)
            {
                for (int j = 0; j < 6; ++j)
                {
                    sparks[i][j] = 0;
                }
            }
        }
    }

    /**
     * Board coordinates are scaled by layoutMetrics[8] / 240 horizontally and layoutMetrics[9] /
     * 240 vertically, in thousandths. With a width of 180 the factor is 750, so x 120 lands 90
     * pixels right of the board origin. Types 0, 1, 2, 5 and 6 play the sheet chosen by column 24,
     * and type 3 cycles three frames of sheet 28.
     */
    public static void drawHitEffect(Graphics g, int[] effect)
    {
        int frame = effect[4];
        int x = MainCanvas.layoutMetrics[6] + effect[18] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
        int y = MainCanvas.layoutMetrics[7] + effect[19] * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12];
        int type = effect[2];
        int spriteIndex = effect[24];
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                drawEffectFrame(g, spriteIndex, frame, x, y);
                return;
            case 3:
                MainCanvas.sprites[28].drawFrame(g, frame % 3, x, y, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Stops drawing once frame reaches the sheet's animation length; updateHitEffect frees the
     * entity at that point.
     */
    private static void drawEffectFrame(Graphics g, int spriteIndex, int frame, int x, int y)
    {
        if (frame < MainCanvas.sprites[hitSpriteIds[spriteIndex]].getAnimationLength(0))
        {
            MainCanvas.sprites[hitSpriteIds[spriteIndex]].drawFrame(g, frame, x, y, 0);
        }
    }

    /**
     * Live sparks cycle three frames of sheet 27 with palette 3, chosen by age.
     */
    public static void drawSparks(Graphics g)
    {
        for (int i = 0; i < 18; ++i)
        {
            if (sparks[i][0] == 1)
            {
                int frame = sparks[i][5] % 3;
                int x = MainCanvas.layoutMetrics[6] + sparks[i][1] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
                int y = MainCanvas.layoutMetrics[7] + sparks[i][2] * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12];
                MainCanvas.sprites[27].paletteIndex = 3;
                MainCanvas.sprites[27].drawFrame(g, frame, x, y, 0);
            }
        }
    }

    /**
     * Requests a slot from GameBoard.findFreeSlot(69, 107), sets it up as type 6 with the effect
     * type, and sets column 20 to y + 8. Returns the slot, or -1 when none is free.
     */
    public static int spawnHitEffect(int x, int y, int type, int source)
    {
        int slot;
        if ((slot = GameBoard.findFreeSlot(69, 107)) >= 0)
        {
            GameBoard.initEntity(slot, 6, x, y);
            GameBoard.entities[slot][2] = type;
            GameBoard.entities[slot][20] = y + 8;
            // Copies the source entity's type into column 24, the hitSpriteIds index used to draw
            // the effect.
            GameBoard.entities[slot][24] = GameBoard.entities[source][2];
            return slot;
        }
        return -1;
    }

    /**
     * Advances the frame and ends the effect, by setting status column 1 to 0, once the previous
     * frame reaches the animation length. Type 3 instead lasts 5 frames and drifts one unit per
     * frame in a random horizontal direction while rising on a parabola; its heights for frames 0
     * to 4 are 0, 4, 8, 10 and 12 units above the start. Other types return unchanged.
     */
    public static void updateHitEffect(int[] effect)
    {
        int frame = effect[4];
        effect[4]++;
        int frameCount;
        switch (effect[2])
        {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                frameCount = MainCanvas.sprites[hitSpriteIds[effect[24]]].getAnimationLength(0);
                break;
            case 3:
                if (frame == 0)
                {
                    effect[12] = 0 + (MainCanvas.random.nextInt() & 0x7fffffff) % 100 < 50 ? -1 : 1;
                    effect[13] = effect[18];
                    effect[14] = effect[19];
                }
                frameCount = 5;
                effect[18] = effect[13] + effect[12] * frame;
                effect[19] = effect[14] - frame * (10 - frame) / 2;
                break;
            default:
                return;
        }
        if (frameCount <= frame)
        {
            effect[1] = 0;
        }
    }

    /**
     * Fills the first free of the 18 slots; when all are busy the spark is dropped. The spark
     * starts one step along dir, offset 6 pixels along the perpendicular when axis is 1, or along
     * the swapped components when axis is 0. Each of the four offsets also moves it back 0 to 3
     * pixels at random.
     */
    public static void spawnSpark(int x, int y, int dir, int axis)
    {
        for (int i = 0; i < 18; ++i)
        {
            if (sparks[i][0] == 0)
            {
                if (sparks[i] != null)
                {
                    for (int j = 0; j < 6; ++j)
                    {
                        sparks[i][j] = 0;
                    }
                }
                sparks[i][0] = 1;
                sparks[i][1] = x + sparkDirs[dir][0];
                sparks[i][2] = y + sparkDirs[dir][1];
                sparks[i][3] = sparkDirs[dir][0];
                sparks[i][4] = sparkDirs[dir][1];
                sparks[i][1] += sparkDirs[dir][2] * 6 * (axis & 1) - (0 + (MainCanvas.random.nextInt() & 0x7fffffff) % 4);
                sparks[i][2] += sparkDirs[dir][3] * 6 * (axis & 1) - (0 + (MainCanvas.random.nextInt() & 0x7fffffff) % 4);
                sparks[i][1] += sparkDirs[dir][3] * 6 * (1 - axis) - (0 + (MainCanvas.random.nextInt() & 0x7fffffff) % 4);
                sparks[i][2] += sparkDirs[dir][2] * 6 * (1 - axis) - (0 + (MainCanvas.random.nextInt() & 0x7fffffff) % 4);
                return;
            }
        }
    }

    /**
     * Moves each live spark by its velocity and frees it after 6 ticks.
     */
    public static void updateSparks()
    {
        for (int i = 0; i < 18; ++i)
        {
            if (sparks[i][0] == 1)
            {
                sparks[i][1] += sparks[i][3];
                sparks[i][2] += sparks[i][4];
                sparks[i][5]++;
                if (sparks[i][5] >= 6)
                {
                    sparks[i][0] = 0;
                }
            }
        }
    }

    private static void drawBurst(Graphics g, int x, int y, int palette)
    {
        MainCanvas.sprites[27].paletteIndex = palette;
        MainCanvas.sprites[27].drawFrame(g, animTick % 3, x, y, 0);
    }

    /**
     * Picks the look from the attack kind in stats column 8 of the unit's first level. Kinds 1, 2,
     * 6 and 7 draw a three-frame burst of sheet 27: kind 1 with palette 2 or 3 by difficulty,
     * kinds 2 and 7 with palette 0, and kind 6 with palette 2. Kind 4 draws an arrow midway
     * between the previous and the current position, pointing along the motion.
     */
    public static void drawProjectileEffect(Graphics g, int[] shot)
    {
        int type = shot[2];
        int x = MainCanvas.layoutMetrics[6] + shot[18] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
        int y = MainCanvas.layoutMetrics[7] + shot[19] * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12];
        switch (UnitManager.unitStats[type][0][8])
        {
            case 1:
                if (difficulty == 0)
                {
                    drawBurst(g, x, y, 2);
                    return;
                }
                drawBurst(g, x, y, 3);
                return;
            case 2:
            case 7:
                drawBurst(g, x, y, 0);
                return;
            case 4:
            {
                int prevX = MainCanvas.layoutMetrics[6] + shot[12] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
                int prevY = MainCanvas.layoutMetrics[7] + shot[13] * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12];
                drawArrow(g, x + prevX >> 1, y + prevY >> 1, x - prevX, y - prevY);
                break;
            }
            case 6:
                drawBurst(g, x, y, 2);
                return;
            default:
                break;
        }
    }

    /**
     * Frames by direction of motion: 0 right, 1 left, 2 up, 3 down (y grows downward), 4 up-right,
     * 7 down-right, 5 up-left, 6 down-left. No motion keeps frame 0.
     */
    private static void drawArrow(Graphics g, int x, int y, int dx, int dy)
    {
        // 414/1000 约为 tan(22.5°)，按方向选取八方向帧
        int frame = 0;
        if ((dx > 0 ? dx : -dx) * 1000 < (dy > 0 ? dy : -dy) * 414)
        {
            frame = dy < 0 ? 2 : 3;
        }
        else if ((dy > 0 ? dy : -dy) * 1000 < (dx > 0 ? dx : -dx) * 414)
        {
            frame = dx < 0 ? 1 : 0;
        }
        else if (dx != 0 || dy != 0)
        {
            if (dx > 0)
            {
                frame = dy < 0 ? 4 : 7;
            }
            else
            {
                frame = dy < 0 ? 5 : 6;
            }
        }
        MainCanvas.sprites[29].drawFrame(g, frame, x, y, 0);
    }

    /**
     * Fires a shot from (x, y) at target and returns its slot, or -1 when
     * GameBoard.findFreeSlot(69, 107) finds none. Bit 0 of the firing unit's stats column 5
     * selects entity type 5, which keeps re-aiming, instead of type 4. On difficulty 1 and 2 the
     * shot inherits the source's column 29 bonus percent. The shot stores start (6, 7), aim (8,
     * 9), target (10), duration in ticks (11) and previous position (12, 13).
     */
    public static int launchProjectile(int x, int y, int target, int unitType, int unitLevel, int source)
    {
        int slot;
        if ((slot = GameBoard.findFreeSlot(69, 107)) >= 0)
        {
            if ((UnitManager.unitStats[unitType][unitLevel][5] & 1) == 0)
            {
                GameBoard.initEntity(slot, 4, x, y);
                GameBoard.entities[slot][25] = source;
                if (difficulty != 0)
                {
                    GameBoard.entities[slot][29] = GameBoard.entities[source][29];
                }
            }
            else
            {
                GameBoard.initEntity(slot, 5, x, y);
                GameBoard.entities[slot][25] = source;
                if (difficulty != 0)
                {
                    GameBoard.entities[slot][29] = GameBoard.entities[source][29];
                }
            }
            int targetX = GameBoard.entities[target][18];
            int targetY = GameBoard.entities[target][19];
            // Targets below 38 are in the unit slots that loadPlacedUnits fills. Those with flag
            // bit 0 set are aimed at columns 13 and 14 instead of 18 and 19.
            if (target < 38)
            {
                int targetType = GameBoard.entities[target][2];
                if ((UnitManager.unitStats[targetType][0][5] & 1) != 0)
                {
                    targetX = GameBoard.entities[target][13];
                    targetY = GameBoard.entities[target][14];
                }
            }
            int dx = targetX - x;
            int dy = targetY - y;
            int[] targetData = GameBoard.entities[target];
            int distance = (dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy);
            int speed = UnitManager.unitStats[unitType][unitLevel][9];
            // Estimated flight time: the Manhattan distance, converted with 2432/4096 and divided
            // by speed, where a speed of 0 or less counts as 1.
            int travelTicks = distance * 2432 / (4096 * (speed <= 0 ? 1 : speed));
            int segment = targetData[6];
            int aimX = targetX;
            int aimY = targetY;
            if (target >= 38)
            {
                // 预测目标沿路径前进后的位置
                int progress = (targetData[7] + travelTicks * targetData[10]) * 256 / 6144;
                // Progress along the current segment is clamped to the segment length in
                // edgeVectors[segment][0], so the lead never passes the segment's end node. The
                // aim point is then interpolated between the segment's two path nodes.
                if (GameBoard.edgeVectors[segment][0] <= progress)
                {
                    progress = GameBoard.edgeVectors[segment][0];
                }
                aimX = (GameBoard.pathNodes[GameBoard.pathEdges[segment][1]][0] - GameBoard.pathNodes[GameBoard.pathEdges[segment][0]][0]) * progress / GameBoard.edgeVectors[segment][0] + GameBoard.pathNodes[GameBoard.pathEdges[segment][0]][0];
                aimY = (GameBoard.pathNodes[GameBoard.pathEdges[segment][1]][1] - GameBoard.pathNodes[GameBoard.pathEdges[segment][0]][1]) * progress / GameBoard.edgeVectors[segment][0] + GameBoard.pathNodes[GameBoard.pathEdges[segment][0]][1];
                dx = aimX - x;
                dy = aimY - y;
            }
            GameBoard.entities[slot][2] = unitType;
            GameBoard.entities[slot][3] = unitLevel;
            // Duration is the Euclidean length in speed units divided by speed, and at least 1. A
            // 30 by 40 offset gives a square root of 50, which times 4096/2432 is 84, so speed 10
            // makes 8 ticks.
            int length = MainCanvas.integerSqrt(dx * dx + dy * dy) * 4096 / 2432;
            int step = speed;
            if (speed <= 0)
            {
                step = 1;
            }
            int duration;
            if ((duration = length / step) <= 0)
            {
                duration = 1;
            }
            GameBoard.entities[slot][6] = x;
            GameBoard.entities[slot][7] = y;
            GameBoard.entities[slot][8] = aimX;
            GameBoard.entities[slot][9] = aimY;
            GameBoard.entities[slot][10] = target;
            GameBoard.entities[slot][11] = duration;
            GameBoard.entities[slot][12] = x;
            GameBoard.entities[slot][13] = y;
            return slot;
        }
        return -1;
    }

    /**
     * Scales each of the three damage values by the tower bonus towerEffects[2] and the source's
     * column 29, both in percent and both taken from the base value: 100 with 50 and 10 gives 160.
     * Splash uses stats column 10 converted by 2432/4096 and applies only when the result is above
     * 0. The direct hit on target always follows.
     */
    public static void applyDamage(int unitType, int unitLevel, int target, int x, int y, int source)
    {
        int damage0 = UnitManager.unitStats[unitType][unitLevel][1];
        int damage1 = UnitManager.unitStats[unitType][unitLevel][2];
        int damage2 = UnitManager.unitStats[unitType][unitLevel][3];
        int scaled0 = damage0 + damage0 * towerEffects[2] / 100 + damage0 * GameBoard.entities[source][29] / 100;
        int scaled1 = damage1 + damage1 * towerEffects[2] / 100 + damage1 * GameBoard.entities[source][29] / 100;
        int scaled2 = damage2 + damage2 * towerEffects[2] / 100 + damage2 * GameBoard.entities[source][29] / 100;
        int effect = UnitManager.unitStats[unitType][unitLevel][12];
        int radius;
        if ((radius = UnitManager.unitStats[unitType][unitLevel][10] * 2432 / 4096) > 0)
        {
            WaveManager.applyAreaDamage(target, x, y, radius, scaled0, scaled1, scaled2, effect, source);
        }
        WaveManager.damageUnit(target, x, y, scaled0, scaled1, scaled2, 0, source);
    }

    /**
     * Advances a shot one tick along a straight line from start to aim. A type 5 shot moves its
     * aim halfway toward the target's current position each tick while column 16 is not negative
     * and the owner's column 34 is 0; otherwise it gets status 0. On arrival a type 4 shot hits,
     * spawns its hit effect and frees itself, while a type 5 shot holds at its end with column 14
     * set.
     */
    public static void updateProjectile(int[] shot, int source)
    {
        shot[4]++;
        int tick = shot[4];
        int duration = shot[11];
        int target = shot[10];
        int startX = shot[6];
        int startY = shot[7];
        int unitType = shot[2];
        int unitLevel = shot[3];
        int attackKind = UnitManager.unitStats[unitType][0][8];
        if (0 <= target && shot[1] == 5)
        {
            int owner = shot[25];
            if (0 <= shot[16] && GameBoard.entities[owner][34] == 0)
            {
                int targetX = GameBoard.entities[target][18];
                int targetY = GameBoard.entities[target][19];
                if (target < 38)
                {
                    int targetType = GameBoard.entities[target][2];
                    if ((UnitManager.unitStats[targetType][0][5] & 1) != 0)
                    {
                        targetX = GameBoard.entities[target][13];
                        targetY = GameBoard.entities[target][14];
                    }
                }
                // Halving each tick closes the gap: an aim of 100 with the target at 140 becomes
                // 120, then 130.
                shot[8] = shot[8] + targetX >> 1;
                shot[9] = shot[9] + targetY >> 1;
            }
            else
            {
                shot[1] = 0;
            }
        }
        else
        {
            shot[20] = shot[19] + 4;
        }
        // The previous position is saved before moving, because drawProjectileEffect draws arrows
        // between the two positions.
        int endX = shot[8];
        int endY = shot[9];
        shot[12] = shot[18];
        shot[13] = shot[19];
        shot[18] = (endX - startX) * tick / duration + startX;
        shot[19] = (endY - startY) * tick / duration + startY;
        // The arc height is tick * (duration - tick). A 10-tick flight peaks at 25 units at tick
        // 5, and shorter flights stay straight.
        if (attackKind == 4 && duration >= 5)
        {
            // 抛物线弹道
            shot[19] -= tick * (duration - tick);
        }
        if (duration <= tick)
        {
            if (shot[1] == 4)
            {
                // Kind 7 deals no damage. It writes stats column 3 into the target's column 34,
                // the same column that updateProjectile checks on a type 5 shot's owner, and sets
                // the target's column 26 to 2.
                if (attackKind == 7)
                {
                    GameBoard.entities[target][34] = UnitManager.unitStats[unitType][unitLevel][3];
                    GameBoard.entities[target][26] = 2;
                }
                else
                {
                    applyDamage(unitType, unitLevel, target, shot[18], shot[19], source);
                }
                spawnHitEffect(shot[18], shot[19], UnitManager.unitStats[unitType][unitLevel][11], source);
                shot[1] = 0;
            }
            else
            {
                shot[4] = duration;
                shot[14] = 1;
            }
        }
    }

    /**
     * Fills both towers' definitions and text ids for the current difficulty. For example,
     * difficulty 2 tower 0 costs 2 supply and deals 25 percent of enemy health through
     * boostAttack. Difficulty 0 tower 1 costs 5, gives a 50 percent burst and sets enemy speed to
     * 50 percent.
     */
    private static void initTowerTables()
    {
        towerDefs = new int[2][];
        for (int i = 0; i < 2; ++i)
        {
            towerDefs[i] = new int[9];
        }
        switch (difficulty)
        {
            case 0:
            {
                int[][] defs = { { 69, 5, 0, 100, 0, 100, 0, 0, 0 }, { 64, 5, 50, 0, 0, 0, 50, 0, 0 } };
                for (int i = 0; i < 2; ++i)
                {
                    System.arraycopy(defs[i], 0, towerDefs[i], 0, 9);
                }
                break;
            }
            case 1:
            {
                int[][] defs = { { 63, 5, 70, 0, 0, 0, 0, 0, 0 }, { 67, 5, 0, 0, 0, 0, 0, 0, 100 } };
                for (int i = 0; i < 2; ++i)
                {
                    System.arraycopy(defs[i], 0, towerDefs[i], 0, 9);
                }
                break;
            }
            case 2:
            {
                int[][] defs = { { 71, 2, 25, 0, 0, 0, 0, 0, 0 }, { 62, 5, 0, 100, 100, 0, 0, 0, 0 } };
                for (int i = 0; i < 2; ++i)
                {
                    System.arraycopy(defs[i], 0, towerDefs[i], 0, 9);
                }
                break;
            }
            default:
                break;
        }
        towerTextIds = new int[2][];
        for (int i = 0; i < 2; ++i)
        {
            towerTextIds[i] = new int[3];
        }
        switch (difficulty)
        {
            case 0:
            {
                int[][] names = { { 561, 573, 567 }, { 562, 574, 568 } };
                for (int i = 0; i < 2; ++i)
                {
                    System.arraycopy(names[i], 0, towerTextIds[i], 0, 3);
                }
                break;
            }
            case 1:
            {
                int[][] names = { { 563, 575, 569 }, { 564, 576, 571 } };
                for (int i = 0; i < 2; ++i)
                {
                    System.arraycopy(names[i], 0, towerTextIds[i], 0, 3);
                }
                break;
            }
            case 2:
            {
                int[][] names = { { 565, 577, 570 }, { 566, 578, 572 } };
                for (int i = 0; i < 2; ++i)
                {
                    System.arraycopy(names[i], 0, towerTextIds[i], 0, 3);
                }
                break;
            }
            default:
                break;
        }
        // towerEffects starts all zero, so canUpgrade is true until buyTower runs.
        towerEffects = new int[8];
    }

    private static void releaseTowerTables()
    {
        if (towerDefs != null)
        {
            for (int i = 0; i < 2; ++i)
            {
                towerDefs[i] = null;
            }
            towerDefs = (int[][])null;
        }
        if (towerTextIds != null)
        {
            for (int i = 0; i < 2; ++i)
            {
                towerTextIds[i] = null;
            }
            towerTextIds = (int[][])null;
        }
        towerEffects = null;
    }

    private static int towerCost(int tower)
    {
        return towerDefs[tower][1];
    }

    /**
     * True until a tower is bought. resetTowerState clears the purchase again; it runs at level
     * start and on entering state 6 unless WaveManager.autoAdvance is set.
     */
    public static boolean canUpgrade()
    {
        return towerEffects[0] == 0;
    }

    /**
     * Charges the supply cost of selectedTower and copies the seven effect values of tower. The
     * caller passes selectedTower, so both refer to the same tower.
     */
    private static void buyTower(int tower)
    {
        supply -= towerCost(selectedTower);
        towerEffects[0] = 1;
        towerEffects[1] = 1 * towerDefs[tower][2];
        towerEffects[2] = 1 * towerDefs[tower][3];
        towerEffects[3] = 1 * towerDefs[tower][4];
        towerEffects[4] = 1 * towerDefs[tower][5];
        towerEffects[5] = 1 * towerDefs[tower][6];
        towerEffects[6] = 1 * towerDefs[tower][7];
        towerEffects[7] = 1 * towerDefs[tower][8];
        // Each nonzero effect triggers its action once at purchase: attack burst, range refresh,
        // freeze, and clearing knownImmunities. The speed change follows in applyUpgradeEffects.
        if (towerEffects[1] != 0)
        {
            boostAttack();
        }
        if (towerEffects[4] != 0)
        {
            refreshUnits();
        }
        if (towerEffects[6] != 0)
        {
            frozen = true;
        }
        if (towerEffects[7] != 0)
        {
            clearEffects();
        }
        applyUpgradeEffects();
    }

    private static void refreshUnits()
    {
        for (int i = 0; i < 0 + GameBoard.entityCount; ++i)
        {
            UnitManager.showRange(GameBoard.entities[i]);
        }
    }

    private static void resetTowerState()
    {
        if (towerEffects != null)
        {
            for (int i = 0; i < 8; ++i)
            {
                towerEffects[i] = 0;
            }
        }
        frozen = false;
        selectedTower = -1;
    }

    /**
     * Sets speed column 10 of every active enemy (slots 38 to 67 with status 2) to its template
     * column 5 times the percent: 40 at 50 percent gives 20.
     */
    private static void applyUpgradeEffects()
    {
        if (towerEffects[5] != 0)
        {
            for (int i = 38; i < 68; ++i)
            {
                if (GameBoard.entities[i][1] == 2)
                {
                    GameBoard.entities[i][10] = WaveManager.unitTemplates[GameBoard.entities[i][2]][5] * towerEffects[5] / 100;
                }
            }
        }
    }

    /**
     * Counts the freeze time in towerEffects[6] down by one per call and ends the freeze when the
     * value would go below 0, so a value of n lasts n + 1 calls.
     */
    public static void tickFreeze()
    {
        if (frozen)
        {
            towerEffects[6]--;
            if (towerEffects[6] < 0)
            {
                towerEffects[6] = 0;
                frozen = false;
            }
        }
    }

    private static void clearEffects()
    {
        if (knownImmunities != null)
        {
            for (int i = 0; i < 256; ++i)
            {
                knownImmunities[i] = 0;
            }
        }
    }

    /**
     * Damages every enemy with status 2 by template column 4 scaled by healthScale[startLevel]
     * and then the tower percent: 200 at 50 and 50 percent gives 50.
     */
    private static void boostAttack()
    {
        for (int i = 38; i < 68; ++i)
        {
            if (GameBoard.entities[i][1] == 2)
            {
                WaveManager.damageUnit(i, GameBoard.entities[i][18], GameBoard.entities[i][19], 0, 0, 0, WaveManager.unitTemplates[GameBoard.entities[i][2]][4] * GameBoard.healthScale[startLevel] / 100 * towerEffects[1] / 100,
                        i);
            }
        }
    }

    /**
     * Sizes the tower-sequence pools and the per-kind debris sprites for the difficulty.
     * Difficulty 2 has 45 projectile slots for its bursts but only three debris kinds.
     */
    private static void initEffectTables()
    {
        int[] palettes;
        switch (difficulty)
        {
            case 0:
            {
                projectileCount = 4;
                debrisCount = 50;
                int[] sprites = { -1, 27, 21, 25 };
                effectTypeCount = 4;
                effectSprites = new int[effectTypeCount];
                System.arraycopy(sprites, 0, effectSprites, 0, effectTypeCount);
                palettes = new int[]{ 0, 2, 0, 0 };
                break;
            }
            case 1:
            {
                projectileCount = 4;
                debrisCount = 70;
                int[] sprites = { -1, 27, 21, 27 };
                effectTypeCount = 4;
                effectSprites = new int[effectTypeCount];
                System.arraycopy(sprites, 0, effectSprites, 0, effectTypeCount);
                palettes = new int[]{ 0, 2, 0, 0 };
                break;
            }
            case 2:
            {
                projectileCount = 45;
                debrisCount = 70;
                int[] sprites = { -1, 23, 27 };
                effectTypeCount = 3;
                effectSprites = new int[effectTypeCount];
                System.arraycopy(sprites, 0, effectSprites, 0, effectTypeCount);
                palettes = new int[]{ 0, 0, 0 };
                break;
            }
            default:
                palettes = null;
                break;
        }
        if (palettes != null)
        {
            effectPalettes = new int[effectTypeCount];
            System.arraycopy(palettes, 0, effectPalettes, 0, effectTypeCount);
        }
        projectiles = new int[projectileCount][];
        for (int i = 0; i < projectileCount; ++i)
        {
            projectiles[i] = new int[12];
        }
        debris = new int[debrisCount][];
        for (int i = 0; i < debrisCount; ++i)
        {
            debris[i] = new int[9];
        }
    }

    /**
     * Reads projectileCount and debrisCount from initEffectTables, and the arrays must still
     * exist.
     */
    private static void releaseEffectTables()
    {
        for (int i = 0; i < projectileCount; ++i)
        {
            projectiles[i] = null;
        }
        projectiles = (int[][])null;
        for (int i = 0; i < debrisCount; ++i)
        {
            debris[i] = null;
        }
        debris = (int[][])null;
        effectSprites = null;
        effectPalettes = null;
    }

    /**
     * Empties both pools and rewinds the sequence counters, so the next tower sequence starts at
     * phase 0.
     */
    private static void resetEffects()
    {
        clearProjectiles();
        for (int i = 0; i < debrisCount; ++i)
        {
            if (debris[i] != null)
            {
                for (int j = 0; j < 9; ++j)
                {
                    debris[i][j] = 0;
                }
            }
        }
        phase = 0;
        phaseAlt = 0;
        phaseCounter = 0;
        spriteFrame = 0;
        isShooting = false;
        spawnedCount = 0;
    }

    private static void clearProjectiles()
    {
        for (int i = 0; i < projectileCount; ++i)
        {
            if (projectiles[i] != null)
            {
                for (int j = 0; j < 12; ++j)
                {
                    projectiles[i][j] = 0;
                }
            }
        }
    }

    /**
     * Takes the first free projectile slot, zeroes it and sets position, velocity and
     * acceleration; the sprite row stays 0. When every slot is live, the shot is dropped.
     */
    private static void launchShot(int x, int y, int vx, int vy, int ax, int ay)
    {
        for (int i = 0; i < projectileCount; ++i)
        {
            if (projectiles[i][0] == 0)
            {
                if (projectiles[i] != null)
                {
                    for (int j = 0; j < 12; ++j)
                    {
                        projectiles[i][j] = 0;
                    }
                }
                projectiles[i][0] = 1;
                projectiles[i][1] = x;
                projectiles[i][2] = y;
                projectiles[i][3] = vx;
                projectiles[i][4] = vy;
                projectiles[i][5] = ax;
                projectiles[i][6] = ay;
                projectiles[i][7] = 0;
                projectiles[i][8] = 0;
                projectiles[i][9] = 0;
                projectiles[i][11] = 0;
                return;
            }
        }
    }

    /**
     * Works like launchShot but stores kind as the sprite row. For tower 0 the pool is re-sorted
     * by y after each insert.
     */
    private static void spawnProjectile(int x, int y, int vx, int vy, int ax, int ay, int kind)
    {
        for (int i = 0; i < projectileCount; ++i)
        {
            if (isProjectileLive(i))
            {
                continue;
            }
            if (projectiles[i] != null)
            {
                for (int n = 0; n < 12; ++n)
                {
                    projectiles[i][n] = 0;
                }
            }
            projectiles[i][0] = 1;
            projectiles[i][1] = x;
            projectiles[i][2] = y;
            projectiles[i][3] = vx;
            projectiles[i][4] = vy;
            projectiles[i][5] = ax;
            projectiles[i][6] = ay;
            projectiles[i][10] = kind;
            projectiles[i][9] = 0;
            if (selectedTower == 0)
            {
                sortProjectiles();
            }
            return;
        }
    }

    /**
     * Launches along angle with a random speed from minSpeed to 2 * minSpeed - 1, where minSpeed
     * is 2.8% of the board width + 1; a width of 176 gives 5 to 9. The cosDegrees and sinDegrees
     * results are divided by 1000 here.
     */
    private static void launchFalling(int x, int y, int angle, int kind)
    {
        int minSpeed = 28 * MainCanvas.layoutMetrics[8] / 1000 + 1;
        for (int i = 0; i < projectileCount; ++i)
        {
            if (!isProjectileLive(i))
            {
                if (projectiles[i] != null)
                {
                    for (int n = 0; n < 12; ++n)
                    {
                        projectiles[i][n] = 0;
                    }
                }
                projectiles[i][0] = 1;
                projectiles[i][1] = x;
                projectiles[i][2] = y;
                int speed = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (minSpeed - 1 - 0 + 1) + minSpeed;
                projectiles[i][3] = speed * MainCanvas.cosDegrees(angle) / 1000;
                projectiles[i][4] = speed * MainCanvas.sinDegrees(angle) / 1000;
                projectiles[i][5] = 0;
                projectiles[i][6] = 0;
                projectiles[i][10] = kind;
                projectiles[i][9] = 0;
                return;
            }
        }
    }

    /**
     * Moves live projectiles with larger y toward index 0 by swapping whole rows through swap.
     * drawProjectiles walks from the last index down, so lower projectiles are drawn later and
     * appear in front. Free slots stay where they are.
     */
    private static void sortProjectiles()
    {
        int[] swap = new int[12];
        for (int i = 0; i < projectileCount - 1; ++i)
        {
            if (isProjectileLive(i))
            {
                for (int j = i + 1; j < projectileCount; ++j)
                {
                    if (isProjectileLive(j) && projectiles[i][2] < projectiles[j][2])
                    {
                        for (int k = 0; k < 12; ++k)
                        {
                            swap[k] = 0;
                        }
                        System.arraycopy(projectiles[i], 0, swap, 0, 12);
                        System.arraycopy(projectiles[j], 0, projectiles[i], 0, 12);
                        System.arraycopy(swap, 0, projectiles[j], 0, 12);
                    }
                }
            }
        }
    }

    private static boolean isProjectileLive(int idx)
    {
        return projectiles[idx][0] == 1;
    }

    /**
     * Places a projectile on a circle around the board center. The angle in degrees and the radius
     * in pixels are kept in [7] and [8] for the spiral phases.
     */
    private static void spawnOrbit(int angleDeg, int radius)
    {
        for (int i = 0; i < projectileCount; ++i)
        {
            if (projectiles[i][0] == 0)
            {
                if (projectiles[i] != null)
                {
                    for (int n = 0; n < 12; ++n)
                    {
                        projectiles[i][n] = 0;
                    }
                }
                projectiles[i][0] = 1;
                projectiles[i][7] = angleDeg;
                projectiles[i][8] = radius;
                projectiles[i][1] = MainCanvas.layoutMetrics[8] / 2 + radius * MainCanvas.cosDegrees(angleDeg) / 1000;
                projectiles[i][2] = MainCanvas.layoutMetrics[9] / 2 + radius * MainCanvas.sinDegrees(angleDeg) / 1000;
                return;
            }
        }
    }

    /**
     * State 17 step. Every live projectile is integrated (velocity += acceleration, then position
     * += velocity), and on difficulty 2 it is freed once it passes the right edge. The sequence
     * for the selected tower then advances.
     */
    private static void updateProjectiles()
    {
        for (int i = 0; i < projectileCount; ++i)
        {
            if (projectiles[i][0] == 1)
            {
                projectiles[i][3] += projectiles[i][5];
                projectiles[i][4] += projectiles[i][6];
                projectiles[i][1] += projectiles[i][3];
                projectiles[i][2] += projectiles[i][4];
                if (difficulty == 2 && projectiles[i][1] >= MainCanvas.layoutMetrics[8] && projectiles[i] != null)
                {
                    for (int n = 0; n < 12; ++n)
                    {
                        projectiles[i][n] = 0;
                    }
                }
            }
        }
        if (selectedTower == 0)
        {
            stepStage();
            return;
        }
        stepStageAlt();
    }

    /**
     * Returns true on every ticks-th call and resets the shared counter then; countTicks(6) is
     * true on the sixth call.
     */
    private static boolean countTicks(int ticks)
    {
        phaseCounter++;
        if (phaseCounter == ticks)
        {
            phaseCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Tower 0 sequence, one step per tick, with a separate script per difficulty. Each script ends
     * with startScene(2, ...), then waits for isFadeDone and calls startScene(1, ...). After that
     * the effects are reset, the state returns to returnState and the stage music restarts.
     */
    private static void stepStage()
    {
        boolean done = false;
        switch (difficulty)
        {
            case 0:
                // spriteFrame = phaseCounter / 2 % 6 climbs to 5 at count 10, which ends the
                // opening.
                if (phase == 0)
                {
                    phaseCounter++;
                    spriteFrame = phaseCounter / 2 % 6;
                    if (spriteFrame >= 5)
                    {
                        spriteFrame = 5;
                        phaseCounter = 0;
                        phase++;
                    }
                    return;
                }
                if (phase == 1)
                {
                    // One stationary shot at the board center.
                    launchShot(MainCanvas.layoutMetrics[8] / 2, MainCanvas.layoutMetrics[9] / 2, 0, 0, 0, 0);
                    phase++;
                    return;
                }
                if (phase == 2)
                {
                    // emitPhase(2) only advances phase, once for each live shot.
                    emitPhase(phase);
                    return;
                }
                if (phase == 3)
                {
                    phaseCounter++;
                    if (phaseCounter >= 4)
                    {
                        phaseCounter = 0;
                        phase++;
                    }
                    return;
                }
                // 60 ticks of debris from the shot. Then the shot restarts at the center with a y
                // acceleration of -1 per tick.
                if (phase == 4)
                {
                    phaseCounter++;
                    emitPhase(phase);
                    if (phaseCounter >= 60)
                    {
                        phaseCounter = 0;
                        clearProjectiles();
                        launchShot(MainCanvas.layoutMetrics[8] / 2, MainCanvas.layoutMetrics[9] / 2, 0, 0, 0, -1);
                        phase++;
                    }
                    return;
                }
                if (phase == 5)
                {
                    // Frame counter for the drawn shot. emitPhase(5) moves on once the shot has
                    // left the top.
                    projectiles[0][11]++;
                    emitPhase(phase);
                    return;
                }
                if (phase == 6)
                {
                    MainCanvas.startScene(2, 16777215);
                    phase++;
                    return;
                }
                if (phase == 7)
                {
                    if (!MainCanvas.isFadeDone())
                    {
                        return;
                    }
                    MainCanvas.startScene(1, 16777215);
                    phase++;
                    return;
                }
                if (phase == 8)
                {
                    done = true;
                }
                break;
            case 1:
                // The opening lasts 6 ticks: spriteFrame reaches 2 before it is forced to 5.
                if (phase == 0)
                {
                    spriteFrame = phaseCounter / 2 % 6;
                    if (countTicks(6))
                    {
                        spriteFrame = 5;
                        phase++;
                    }
                    return;
                }
                if (phase == 1)
                {
                    isShooting = true;
                    // One orbiting shot at 45 degrees, with a radius of half the smaller board
                    // side.
                    spawnOrbit(45, (MainCanvas.layoutMetrics[8] / 2 > MainCanvas.layoutMetrics[9] / 2 ? MainCanvas.layoutMetrics[9] / 2 : MainCanvas.layoutMetrics[8] / 2));
                    phase++;
                    return;
                }
                if (phase == 2)
                {
                    // Spiral: each tick the angle drops by 512 degrees and the radius by 6.6% of
                    // that half side + 1. When the radius reaches 0, a center shot replaces the
                    // orbiting one.
                    for (int i = 0; i < 4; ++i)
                    {
                        if (projectiles[i][0] == 1)
                        {
                            projectiles[i][7] -= 512;
                            projectiles[i][8] += -(66 * (MainCanvas.layoutMetrics[8] / 2 > MainCanvas.layoutMetrics[9] / 2 ?
                                    MainCanvas.layoutMetrics[9] / 2 : MainCanvas.layoutMetrics[8] / 2) / 1000 + 1);
                            projectiles[i][1] = MainCanvas.layoutMetrics[8] / 2 + projectiles[i][8] * MainCanvas.cosDegrees(projectiles[i][7]) / 1000;
                            projectiles[i][2] = MainCanvas.layoutMetrics[9] / 2 + projectiles[i][8] * MainCanvas.sinDegrees(projectiles[i][7]) / 1000;
                            if (projectiles[i][8] <= 0)
                            {
                                isShooting = false;
                                clearProjectiles();
                                launchShot(MainCanvas.layoutMetrics[8] / 2, MainCanvas.layoutMetrics[9] / 2, 0, 0, 0, 0);
                                phase++;
                            }
                        }
                    }
                    return;
                }
                if (phase == 3)
                {
                    // A ring of 64 particles at angles i * 360 / 64, using integer division.
                    for (int i = 0; i < 64; ++i)
                    {
                        spawnRingUnit(i * 360 / 64);
                    }
                    phase++;
                    return;
                }
                if (phase == 4)
                {
                    if (countTicks(4))
                    {
                        phase++;
                    }
                    return;
                }
                if (phase == 5)
                {
                    // Every other tick for 50 ticks, 3 or 4 kind-2 particles appear in random
                    // quarters of the board.
                    if (phaseCounter % 2 == 0)
                    {
                        for (int i = 0; i < 3 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 2); ++i)
                        {
                            spawnSideRaid(2, 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 4);
                        }
                    }
                    if (countTicks(50))
                    {
                        phase++;
                    }
                    return;
                }
                if (phase == 6)
                {
                    MainCanvas.startScene(2, 16777215);
                    phase++;
                    return;
                }
                if (phase == 7)
                {
                    if (!MainCanvas.isFadeDone())
                    {
                        return;
                    }
                    MainCanvas.startScene(1, 16777215);
                    phase++;
                    return;
                }
                if (phase == 8)
                {
                    done = true;
                }
                break;
            case 2:
                // A 6-tick wait before the bursts.
                if (phase == 0)
                {
                    if (countTicks(6))
                    {
                        phase++;
                    }
                    return;
                }
                if (phase == 1)
                {
                    // Every 6th tick, 4 or 6 bursts start while fewer than projectileCount have
                    // been requested. From tick 30, every other tick adds 2 to 4 kind-1 particles
                    // on consecutive quarters, starting at a random one. The phase ends once no
                    // projectile is live.
                    if (phaseCounter % 6 == 0 && spawnedCount < projectileCount)
                    {
                        for (int i = 0; i < (2 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 2)) * 2; ++i)
                        {
                            spawnedCount++;
                            spawnBurst();
                        }
                    }
                    if (phaseCounter >= 30 && phaseCounter % 2 == 0)
                    {
                        int side = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 4;
                        for (int i = 0; i < 2 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 3); ++i)
                        {
                            spawnSideRaid(1, (side + i) % 4);
                        }
                    }
                    phaseCounter++;
                    if (allShotsDone())
                    {
                        phaseCounter = 0;
                        phase++;
                    }
                    // The pool is re-sorted by y every tick, because each band's shots move
                    // independently.
                    sortProjectiles();
                    return;
                }
                if (phase == 2)
                {
                    MainCanvas.startScene(2, 16777215);
                    phase++;
                    return;
                }
                if (phase == 3)
                {
                    if (!MainCanvas.isFadeDone())
                    {
                        return;
                    }
                    MainCanvas.startScene(1, 16777215);
                    phase++;
                    return;
                }
                if (phase == 4)
                {
                    done = true;
                }
                break;
            default:
                return;
        }
        if (done)
        {
            // The order matters: effects are cleared before the state returns, and the music
            // restarts after stopSound so that playStageMusic sees the restored state rather than
            // 17.
            resetEffects();
            changeState(returnState);
            MainCanvas.stopSound();
            playStageMusic();
        }
    }

    /**
     * Handles each live projectile. Step 2 advances phase once per live shot. Step 4 spawns two
     * kind-1 particles per shot with mirrored horizontal speed. Step 5 frees a shot once its y is
     * at most -416/1000 of the board height, and advances phase.
     */
    private static void emitPhase(int step)
    {
        for (int i = 0; i < projectileCount; ++i)
        {
            if (projectiles[i][0] != 1)
            {
                continue;
            }
            int current;
            switch (step)
            {
                case 2:
                    current = phase;
                    break;
                case 4:
                    // Particles start within 2% of the width on either side and up to 12% of the
                    // height above the shot. They rise at 4% to 11% of the height, drift 1% to 3%
                    // of the width sideways and fall back with up to 1.2% of the height per tick.
                    // On difficulty 0 they turn into kind 2 after 15 ticks.
                    spawnDebris(1, projectiles[i][1] + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (40 * MainCanvas.layoutMetrics[8] / 1000 - 1 - 0 + 1)) + -(40 * MainCanvas.layoutMetrics[8] / 1000 / 2),
                            projectiles[i][2] + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (120 * MainCanvas.layoutMetrics[9] / 1000 - 1 - 0 + 1)) + -(120 * MainCanvas.layoutMetrics[9] / 1000),
                            0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (30 * MainCanvas.layoutMetrics[8] / 1000 - 1 - 0 + 1) + 1,
                            -(0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (70 * MainCanvas.layoutMetrics[9] / 1000 - 1 - 0 + 1) + 40 * MainCanvas.layoutMetrics[9] / 1000 + 1), 0,
                            0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (12 * MainCanvas.layoutMetrics[9] / 1000 - 1 - 0 + 1) + 1, 15);
                    spawnDebris(1, projectiles[i][1] + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (40 * MainCanvas.layoutMetrics[8] / 1000 - 1 - 0 + 1)) + -(40 * MainCanvas.layoutMetrics[8] / 1000 / 2),
                            projectiles[i][2] + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (120 * MainCanvas.layoutMetrics[9] / 1000 - 1 - 0 + 1)) + -(120 * MainCanvas.layoutMetrics[9] / 1000),
                            -(0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (30 * MainCanvas.layoutMetrics[8] / 1000 - 1 - 0 + 1) + 1),
                            -(0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (70 * MainCanvas.layoutMetrics[9] / 1000 - 1 - 0 + 1) + 40 * MainCanvas.layoutMetrics[9] / 1000 + 1), 0,
                            0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (12 * MainCanvas.layoutMetrics[9] / 1000 - 1 - 0 + 1) + 1, 15);
                    continue;
                case 5:
                    if (projectiles[i][2] <= -(416 * MainCanvas.layoutMetrics[9] / 1000))
                    {
                        projectiles[i][0] = 0;
                        current = phase;
                        break;
                    }
                    continue;
                default:
                    continue;
            }
            phase = current + 1;
        }
    }

    private static boolean allShotsDone()
    {
        for (int i = 0; i < projectileCount; ++i)
        {
            if (isProjectileLive(i))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks a random lane kind 0..5: the board height is split into six bands, and the shot starts
     * inside band kind at one of seven offsets. It starts left of the board by the sprite width
     * plus up to four steps of 1.2% of the width. Kinds 1 and 3 fly level; kind 0 uses 10 to 19
     * degrees, kinds 2 and 4 use -10 to 9, and kind 5 uses -10 to -19.
     */
    private static void spawnBurst()
    {
        int kind = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 6;
        int startX = -(MainCanvas.sprites[towerDefs[selectedTower][0]].getWidth(2) + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 5) * (12 * MainCanvas.layoutMetrics[8] / 1000 + 1));
        int speed = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (28 * MainCanvas.layoutMetrics[8] / 1000 + 1 - 1 - 0 + 1)
                + (28 * MainCanvas.layoutMetrics[8] / 1000 + 1);
        int row = kind * (MainCanvas.layoutMetrics[9] / 6) + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 7 + 1) * (MainCanvas.layoutMetrics[9] / 6 / 7);
        int angle;
        switch (kind)
        {
            case 0:
                angle = 10 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 10);
                break;
            case 1:
                spawnProjectile(startX, row, speed, 0, 0, 0, 1);
                return;
            case 2:
                angle = -10 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 20);
                break;
            case 3:
                spawnProjectile(startX, row, speed, 0, 0, 0, 1);
                return;
            case 4:
                angle = -10 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 20);
                break;
            case 5:
                angle = -(10 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 10));
                break;
            default:
                return;
        }
        launchFalling(startX, row, angle, 1);
    }

    /**
     * Tower 1 sequence, stepped by phaseAlt. Difficulties 1 and 2 share one script that differs
     * only in how the shot is created and animated. The endings mirror stepStage.
     */
    private static void stepStageAlt()
    {
        boolean done = false;
        switch (difficulty)
        {
            case 0:
                if (phaseAlt == 0)
                {
                    phaseCounter++;
                    spriteFrame = phaseCounter / 2 % 6;
                    if (spriteFrame >= 5)
                    {
                        spriteFrame = 5;
                        phaseCounter = 0;
                        phaseAlt++;
                    }
                    return;
                }
                if (phaseAlt == 1)
                {
                    // Four orbiting shots at 45, 135, 225 and 315 degrees.
                    spawnOrbit(45, (MainCanvas.layoutMetrics[8] / 2 > MainCanvas.layoutMetrics[9] / 2 ? MainCanvas.layoutMetrics[9] / 2 : MainCanvas.layoutMetrics[8] / 2));
                    spawnOrbit(135, (MainCanvas.layoutMetrics[8] / 2 > MainCanvas.layoutMetrics[9] / 2 ? MainCanvas.layoutMetrics[9] / 2 : MainCanvas.layoutMetrics[8] / 2));
                    spawnOrbit(225, (MainCanvas.layoutMetrics[8] / 2 > MainCanvas.layoutMetrics[9] / 2 ? MainCanvas.layoutMetrics[9] / 2 : MainCanvas.layoutMetrics[8] / 2));
                    spawnOrbit(315, (MainCanvas.layoutMetrics[8] / 2 > MainCanvas.layoutMetrics[9] / 2 ? MainCanvas.layoutMetrics[9] / 2 : MainCanvas.layoutMetrics[8] / 2));
                    phaseAlt++;
                    return;
                }
                if (phaseAlt == 2)
                {
                    // All four spiral inward by 4.1% of the half side + 1 per tick. The first
                    // shot's radius decides when they merge into a center shot.
                    for (int i = 0; i < 4; ++i)
                    {
                        projectiles[i][7] -= 512;
                        projectiles[i][8] += -(41 * (MainCanvas.layoutMetrics[8] / 2 > MainCanvas.layoutMetrics[9] / 2 ? MainCanvas.layoutMetrics[9] / 2 : MainCanvas.layoutMetrics[8] / 2) / 1000 + 1);
                        projectiles[i][1] = MainCanvas.layoutMetrics[8] / 2 + projectiles[i][8] * MainCanvas.cosDegrees(projectiles[i][7]) / 1000;
                        projectiles[i][2] = MainCanvas.layoutMetrics[9] / 2 + projectiles[i][8] * MainCanvas.sinDegrees(projectiles[i][7]) / 1000;
                    }
                    if (projectiles[0][8] <= 0)
                    {
                        clearProjectiles();
                        launchShot(MainCanvas.layoutMetrics[8] / 2, MainCanvas.layoutMetrics[9] / 2, 0, 0, 0, 0);
                        phaseAlt++;
                    }
                    return;
                }
                if (phaseAlt == 3)
                {
                    phaseCounter++;
                    if (phaseCounter >= 10)
                    {
                        phaseCounter = 0;
                        phaseAlt++;
                    }
                    return;
                }
                if (phaseAlt == 4)
                {
                    // Every third tick (counters 1, 4, 7, and so on), 2 or 3 kind-3 particles
                    // appear in random quarters until the counter reaches 50.
                    if (++phaseCounter % 3 == 1)
                    {
                        for (int i = 0; i < 2 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 2); ++i)
                        {
                            spawnEdgeUnit(0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 4);
                        }
                    }
                    if (phaseCounter >= 50)
                    {
                        phaseCounter = 0;
                        phaseAlt++;
                    }
                    return;
                }
                if (phaseAlt == 5)
                {
                    MainCanvas.startScene(2, 16777215);
                    phaseAlt++;
                    return;
                }
                if (phaseAlt == 6)
                {
                    if (!MainCanvas.isFadeDone())
                    {
                        return;
                    }
                    MainCanvas.startScene(1, 16777215);
                    phaseAlt++;
                    return;
                }
                if (phaseAlt == 7)
                {
                    done = true;
                }
                break;
            case 1:
            case 2:
                if (phaseAlt == 0)
                {
                    spriteFrame = phaseCounter / 2 % 6;
                    if (countTicks(6))
                    {
                        spriteFrame = 5;
                        phaseAlt++;
                    }
                    return;
                }
                if (phaseAlt == 1)
                {
                    isShooting = true;
                    // The shot enters at the right edge, a quarter of the way down the board. It
                    // moves left at 4% of the width + 1 per tick, with a y acceleration of -(1% of
                    // the height + 1). Difficulty 1 uses launchShot and difficulty 2 uses
                    // spawnProjectile with sprite row 3.
                    int startX = MainCanvas.layoutMetrics[8];
                    int startY = MainCanvas.layoutMetrics[9] / 4;
                    int speedX = -(40 * MainCanvas.layoutMetrics[8] / 1000 + 1);
                    int speedY = -(10 * MainCanvas.layoutMetrics[9] / 1000 + 1) * (MainCanvas.layoutMetrics[8] / 2) / (2 * -(40 * MainCanvas.layoutMetrics[8] / 1000 + 1)) - (MainCanvas.layoutMetrics[9] / 2 - MainCanvas.layoutMetrics[9] / 4) * -(40 * MainCanvas.layoutMetrics[8] / 1000 + 1) / (MainCanvas.layoutMetrics[8] / 2);
                    if (difficulty == 1)
                    {
                        launchShot(startX, startY, speedX, speedY, 0, -(10 * MainCanvas.layoutMetrics[9] / 1000 + 1));
                    }
                    else
                    {
                        spawnProjectile(startX, startY, speedX, speedY, 0, -(10 * MainCanvas.layoutMetrics[9] / 1000 + 1), 3);
                    }
                    phaseAlt++;
                    return;
                }
                if (phaseAlt == 2)
                {
                    // On difficulty 2 the shot's animation counter [9] advances here;
                    // drawProjectiles shows [9] / 2 for tower 1.
                    if (difficulty == 2 && projectiles[0][0] == 1)
                    {
                        projectiles[0][9]++;
                    }
                    // Once the vertical speed is zero or negative, y is kept from going above half
                    // the board height. The flight ends when x reaches the center, where x is
                    // pinned.
                    if (projectiles[0][4] <= 0 && projectiles[0][2] < MainCanvas.layoutMetrics[9] / 2)
                    {
                        projectiles[0][2] = MainCanvas.layoutMetrics[9] / 2;
                    }
                    if (projectiles[0][1] <= MainCanvas.layoutMetrics[8] / 2)
                    {
                        projectiles[0][1] = MainCanvas.layoutMetrics[8] / 2;
                        phaseAlt++;
                    }
                    return;
                }
                if (phaseAlt == 3)
                {
                    // The moving shot is replaced by a stationary center shot, with row 0 on
                    // difficulty 2.
                    isShooting = false;
                    clearProjectiles();
                    if (difficulty == 1)
                    {
                        launchShot(MainCanvas.layoutMetrics[8] / 2, MainCanvas.layoutMetrics[9] / 2, 0, 0, 0, 0);
                    }
                    else
                    {
                        spawnProjectile(MainCanvas.layoutMetrics[8] / 2, MainCanvas.layoutMetrics[9] / 2, 0, 0, 0, 0, 0);
                    }
                    phaseAlt++;
                    return;
                }
                if (phaseAlt == 4)
                {
                    // On difficulty 2 the shot bobs by sinDegrees(counter * 45 / 2) * 2 / 1000, at
                    // most 2 pixels per tick.
                    if (difficulty == 2)
                    {
                        projectiles[0][9]++;
                        projectiles[0][2] = projectiles[0][2] + MainCanvas.sinDegrees(projectiles[0][9] * 45 / 2) * 2 / 1000;
                    }
                    // 8 or 9 particles per tick in random quarters for 40 ticks: kind 3 on
                    // difficulty 1 and kind 2 on difficulty 2.
                    for (int i = 0; i < 8 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 2); ++i)
                    {
                        spawnSideRaid(difficulty == 1 ? 3 : 2, 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % 4);
                    }
                    if (countTicks(40))
                    {
                        phaseAlt++;
                    }
                    return;
                }
                if (phaseAlt == 5)
                {
                    clearProjectiles();
                    isShooting = true;
                    // The shot leaves from the center with the same leftward speed, and phase 6
                    // waits until x is negative.
                    int startX = MainCanvas.layoutMetrics[8] / 2;
                    int startY = MainCanvas.layoutMetrics[9] / 2;
                    int speedX = -(40 * MainCanvas.layoutMetrics[8] / 1000 + 1);
                    int speedY = -(10 * MainCanvas.layoutMetrics[9] / 1000 + 1) * (MainCanvas.layoutMetrics[8] / 2) / -(40 * MainCanvas.layoutMetrics[8] / 1000 + 1) - (-(10 * MainCanvas.layoutMetrics[9] / 1000 + 1) * (MainCanvas.layoutMetrics[8] / 2) / (2 * -(40 * MainCanvas.layoutMetrics[8] / 1000 + 1)) - (MainCanvas.layoutMetrics[9] / 2 - MainCanvas.layoutMetrics[9] / 4) * -(40 * MainCanvas.layoutMetrics[8] / 1000 + 1) / (MainCanvas.layoutMetrics[8] / 2));
                    if (difficulty == 1)
                    {
                        launchShot(startX, startY, speedX, speedY, 0, -(10 * MainCanvas.layoutMetrics[9] / 1000 + 1));
                    }
                    else
                    {
                        spawnProjectile(startX, startY, speedX, speedY, 0, -(10 * MainCanvas.layoutMetrics[9] / 1000 + 1), 3);
                    }
                    phaseAlt++;
                    return;
                }
                if (phaseAlt == 6)
                {
                    if (difficulty == 2 && projectiles[0][0] == 1)
                    {
                        projectiles[0][9]++;
                    }
                    if (projectiles[0][1] < 0)
                    {
                        phaseAlt++;
                    }
                    return;
                }
                if (phaseAlt == 7)
                {
                    MainCanvas.startScene(2, 16777215);
                    phaseAlt++;
                    return;
                }
                if (phaseAlt == 8)
                {
                    if (!MainCanvas.isFadeDone())
                    {
                        return;
                    }
                    MainCanvas.startScene(1, 16777215);
                    phaseAlt++;
                    return;
                }
                if (phaseAlt == 9)
                {
                    done = true;
                }
                break;
            default:
                return;
        }
        if (done)
        {
            resetEffects();
            changeState(returnState);
            MainCanvas.stopSound();
            playStageMusic();
        }
    }

    /**
     * Places a stationary particle of the given kind at a random point in one quarter of the
     * board: side 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Any other side adds
     * nothing.
     */
    private static void spawnSideRaid(int kind, int side)
    {
        int x;
        int baseY;
        int offsetY;
        switch (side)
        {
            case 0:
                x = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[8] / 2 - 1 - 0 + 1);
                baseY = 0;
                offsetY = (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[9] / 2 - 1 - 0 + 1);
                break;
            case 1:
                x = MainCanvas.layoutMetrics[8] / 2 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[8] / 2 - 1 - 0 + 1));
                baseY = 0;
                offsetY = (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[9] / 2 - 1 - 0 + 1);
                break;
            case 2:
                x = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[8] / 2 - 1 - 0 + 1);
                baseY = MainCanvas.layoutMetrics[9] / 2;
                offsetY = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[9] / 2 - 1 - 0 + 1);
                break;
            case 3:
                x = MainCanvas.layoutMetrics[8] / 2 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[8] / 2 - 1 - 0 + 1));
                baseY = MainCanvas.layoutMetrics[9] / 2;
                offsetY = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[9] / 2 - 1 - 0 + 1);
                break;
            default:
                return;
        }
        spawnDebris(kind, x, baseY + offsetY, 0, 0, 0, 0, 0);
    }

    /**
     * Uses the same quarter placement as spawnSideRaid, always with kind 3.
     */
    private static void spawnEdgeUnit(int side)
    {
        int kind;
        int x;
        int baseY;
        int offsetY;
        switch (side)
        {
            case 0:
                kind = 3;
                x = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[8] / 2 - 1 - 0 + 1);
                baseY = 0;
                offsetY = (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[9] / 2 - 1 - 0 + 1);
                break;
            case 1:
                kind = 3;
                x = MainCanvas.layoutMetrics[8] / 2 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[8] / 2 - 1 - 0 + 1));
                baseY = 0;
                offsetY = (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[9] / 2 - 1 - 0 + 1);
                break;
            case 2:
                kind = 3;
                x = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[8] / 2 - 1 - 0 + 1);
                baseY = MainCanvas.layoutMetrics[9] / 2;
                offsetY = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[9] / 2 - 1 - 0 + 1);
                break;
            case 3:
                kind = 3;
                x = MainCanvas.layoutMetrics[8] / 2 + (0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[8] / 2 - 1 - 0 + 1));
                baseY = MainCanvas.layoutMetrics[9] / 2;
                offsetY = 0 + (MainCanvas.random.nextInt() & 0x7FFFFFFF) % (MainCanvas.layoutMetrics[9] / 2 - 1 - 0 + 1);
                break;
            default:
                return;
        }
        spawnDebris(kind, x, baseY + offsetY, 0, 0, 0, 0, 0);
    }

    /**
     * Fills the first free slot; when all slots are busy, the particle is dropped. The timer is
     * kept only on difficulty 0, where updateDebris uses it.
     */
    private static void spawnDebris(int kind, int x, int y, int vx, int vy, int ax, int ay, int timer)
    {
        for (int i = 0; i < debrisCount; ++i)
        {
            if (debris[i][0] == 0)
            {
                debris[i][0] = kind;
                debris[i][1] = x;
                debris[i][2] = y;
                debris[i][3] = vx;
                debris[i][4] = vy;
                debris[i][5] = ax;
                debris[i][6] = ay;
                debris[i][7] = difficulty == 0 ? timer : 0;
                debris[i][8] = 0;
                return;
            }
        }
    }

    /**
     * Adds a kind-1 particle at the board center, moving outward along angleDeg at 13.3% of the
     * smaller half side + 1 per tick.
     */
    private static void spawnRingUnit(int angleDeg)
    {
        for (int i = 0; i < debrisCount; ++i)
        {
            if (debris[i][0] == 0)
            {
                debris[i][0] = 1;
                debris[i][1] = MainCanvas.layoutMetrics[8] / 2;
                debris[i][2] = MainCanvas.layoutMetrics[9] / 2;
                debris[i][3] = MainCanvas.cosDegrees(angleDeg) * (133 * (MainCanvas.layoutMetrics[8] / 2 > MainCanvas.layoutMetrics[9] / 2 ? MainCanvas.layoutMetrics[9] / 2 : MainCanvas.layoutMetrics[8] / 2) / 1000 + 1) / 1000;
                debris[i][4] = MainCanvas.sinDegrees(angleDeg) * (133 * (MainCanvas.layoutMetrics[8] / 2 > MainCanvas.layoutMetrics[9] / 2 ? MainCanvas.layoutMetrics[9] / 2 : MainCanvas.layoutMetrics[8] / 2) / 1000 + 1) / 1000;
                return;
            }
        }
    }

    /**
     * Moves every particle (velocity first, then position). Only kind 1 then expires: on
     * difficulty 0 it becomes a kind-2 particle at the same spot when its timer runs out, and on
     * other difficulties it is cleared once it leaves the board rectangle.
     */
    private static void updateDebris()
    {
        for (int i = 0; i < debrisCount; ++i)
        {
            if (debris[i][0] == 0)
            {
                continue;
            }
            debris[i][3] += debris[i][5];
            debris[i][4] += debris[i][6];
            debris[i][1] += debris[i][3];
            debris[i][2] += debris[i][4];
            if (debris[i][0] != 1)
            {
                continue;
            }
            if (difficulty == 0)
            {
                debris[i][7]--;
                if (debris[i][7] <= 0)
                {
                    debris[i][0] = 0;
                    spawnDebris(2, debris[i][1], debris[i][2], 0, 0, 0, 0, 0);
                }
            }
            else if ((debris[i][1] < 0 || debris[i][1] > MainCanvas.layoutMetrics[8] || debris[i][2] < 0 || debris[i][2] > MainCanvas.layoutMetrics[9]) && debris[i] != null)
            {
                for (int n = 0; n < 9; ++n)
                {
                    debris[i][n] = 0;
                }
            }
        }
    }

    /**
     * Draws live projectiles from the last index to the first. Difficulties 0 and 1 draw a shadow
     * from sheet 72 under the tower sprite, and difficulty 0 alternates frames 0 and 1 every two
     * counts of [11]. Difficulty 2 uses frame counter % 2 + row * 2, with the row taken from [10].
     * For tower 0, [9] advances on every draw; tower 1 relies on stepStageAlt to advance it and
     * halves it.
     */
    private static void drawProjectiles(Graphics g)
    {
        switch (difficulty)
        {
            case 0:
                for (int i = projectileCount - 1; i >= 0; i--)
                {
                    if (projectiles[i][0] == 1)
                    {
                        int spriteId = towerDefs[selectedTower][0];
                        int frame = projectiles[i][11] / 2 % 2;
                        int x = MainCanvas.layoutMetrics[6] + projectiles[i][1];
                        int y = MainCanvas.layoutMetrics[7] + projectiles[i][2];
                        MainCanvas.sprites[72].drawFrame(g, 0, x, y, 0);
                        MainCanvas.sprites[spriteId].drawFrame(g, frame, x, y, 0);
                    }
                }
                return;
            case 1:
                for (int i = projectileCount - 1; i >= 0; i--)
                {
                    if (projectiles[i][0] == 1)
                    {
                        int spriteId = towerDefs[selectedTower][0];
                        int x = MainCanvas.layoutMetrics[6] + projectiles[i][1];
                        int y = MainCanvas.layoutMetrics[7] + projectiles[i][2];
                        MainCanvas.sprites[72].drawFrame(g, 0, x, y, 0);
                        MainCanvas.sprites[spriteId].drawFrame(g, 0, x, y, 0);
                    }
                }
                return;
            case 2:
                for (int i = projectileCount - 1; i >= 0; i--)
                {
                    if (projectiles[i][0] == 1)
                    {
                        int row = projectiles[i][10];
                        int x = MainCanvas.layoutMetrics[6] + projectiles[i][1];
                        int y = MainCanvas.layoutMetrics[7] + projectiles[i][2];
                        int spriteId = towerDefs[selectedTower][0];
                        if (selectedTower == 1 && !isShooting)
                        {
                            MainCanvas.sprites[72].drawFrame(g, 0, x, y, 0);
                        }
                        int counter;
                        if (selectedTower == 0)
                        {
                            projectiles[i][9]++;
                            counter = projectiles[i][9];
                        }
                        else
                        {
                            counter = projectiles[i][9] / 2;
                        }
                        int frame = counter % 2 + row * 2;
                        MainCanvas.sprites[spriteId].drawFrame(g, frame, x, y, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws each particle with its kind's sheet and palette, cycling frames by animTick. On
     * difficulty 2 every kind is freed after as many draws as its sheet has frames, counted in
     * [7].
     */
    private static void drawDebris(Graphics g)
    {
        for (int i = 0; i < debrisCount; ++i)
        {
            int type = debris[i][0];
            if (type == 0)
            {
                continue;
            }
            SpriteSheet sp = MainCanvas.sprites[effectSprites[type]];
            sp.paletteIndex = effectPalettes[type];
            int x = MainCanvas.layoutMetrics[6] + debris[i][1];
            int y = MainCanvas.layoutMetrics[7] + debris[i][2];
            switch (difficulty)
            {
                case 0:
                case 1:
                    if (type == 1)
                    {
                        sp.drawFrame(g, animTick % sp.frameCount, x, y, 0);
                        break;
                    }
                    // Kinds 2 and 3 free themselves after as many draws as their sheet has frames.
                    if (type == 2 || type == 3)
                    {
                        debris[i][8]++;
                        sp.drawFrame(g, animTick % sp.frameCount, x, y, 0);
                        if (debris[i][8] >= sp.frameCount)
                        {
                            debris[i][0] = 0;
                        }
                    }
                    break;
                case 2:
                    debris[i][7]++;
                    sp.drawFrame(g, animTick % sp.frameCount, x, y, 0);
                    if (debris[i][7] >= sp.frameCount)
                    {
                        debris[i][0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

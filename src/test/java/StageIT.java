/*
 * Plays stages of the game through key presses and then checks the rules behind them by calling
 * them directly. The stage flow covers choosing a world and stage, placing and upgrading towers,
 * fighting a wave, saving to a slot, continuing, and using the in-stage menu. Every test works on
 * the same static game state, so each starts wherever the test before it (in name order) left off.
 * The helpers at the bottom move between the main menu (state 80), the running stage (state 70)
 * and the in-stage menu (state 104) by waiting on those state codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A stage from the main menu to its result, its in-stage menu, a save slot and its continue, all
 * driven by keys through the program's start; then the rules these rest on, called directly. The
 * game keeps its state in statics, so the tests run in name order, each from where the last ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageIT {
    static final int HOLD_FAST = 48; // '0' held: entities update three times a frame

    /**
     * Covers 3 worlds × 4 stages, so 12 boards. Each pass leaves through toBoard and quitToTitle,
     * so the next chooseStage starts again on the main menu.
     */
    @Test
    public void a_everyWorldAndStageLoadsItsBoard() throws Exception {
        toTitle();
        for (int world = 0; world < 3; world++)
            for (int stage = 0; stage < 4; stage++) {
                chooseStage(world, stage);
                assertEquals(world, GameScreen.difficulty);
                assertEquals(stage, GameScreen.selectedSlot);
                assertTrue(GameBoard.mapWidth == 40 && GameBoard.mapHeight == 40);
                assertTrue(GameBoard.nodeCount > 1 && GameBoard.edgeCount > 0);
                assertEquals(30, WaveManager.waveCount);
                assertTrue(GameScreen.enemiesLeft > 0); // the first wave stands ready
                assertNotNull(UnitManager.unitStats);
                assertNotNull(GameScreen.towerDefs);
                // The board is drawn with the cursor on cell (20, 20).
                assertEquals(20, GameBoard.cursorBoardX);
                // Slot 68 sits just past the enemy slots 38–67 that the helpers scan. In these
                // tests, column 1 of an entity is 1 for a placed tower, 2 for an enemy and 0 once
                // it is killed.
                assertEquals(7, GameBoard.entities[68][1]);
                toBoard();
                quitToTitle();
            }
    }

    /**
     * The asserts fix the prices. A tower costs 8, and 40 − 8 − upgrade − 8 − 8 = 1 gives an
     * upgrade cost of 15 for the first tower type.
     */
    @Test
    public void b_playPlaceUpgradeAndFightAWave() throws Exception {
        toTitle();
        chooseStage(0, 0);
        assertEquals(40, GameScreen.gold);
        assertEquals(20, GameScreen.supply);
        toBoard();
        placeTower(24, 20);
        assertEquals(1, GameBoard.entityCount);
        assertEquals(40 - GameScreen.unitCost(0, 0), GameScreen.gold);
        // Upgrade: fire on the tower, up to the upgrade row, fire.
        GameHost.keys(GameHost.FIRE, GameHost.UP, GameHost.FIRE);
        assertEquals(1, GameBoard.entities[0][3]);
        assertEquals(40 - 8 - UnitManager.unitStats[0][1][0], GameScreen.gold);
        placeTower(24, 14);
        placeTower(24, 8);
        assertEquals(1, GameScreen.gold);
        // Too little money: the build menu refuses the tower and stays open.
        moveCursor(24, 26);
        // With gold at 1, the first FIRE opens the build menu (state 9) and the second tries to
        // buy the first tower. Nothing is left being placed, and SOFT_RIGHT then closes the menu.
        GameHost.keys(GameHost.FIRE, GameHost.FIRE);
        assertEquals(9, GameScreen.state);
        assertEquals(-1, GameBoard.placingType);
        GameHost.key(GameHost.SOFT_RIGHT);
        assertEquals(3, GameBoard.entityCount);
        assertEquals(1, GameScreen.gold);
        // Start the wave: enemies come along the path, towers shoot, kills pay.
        GameHost.key(GameHost.SOFT_LEFT);
        // The same SOFT_LEFT that starts a wave pauses it later, as the d test shows.
        assertEquals(2, GameScreen.battleMode);
        // Called without key(), so '0' stays held through every wait below until it is released
        // after the wave is cleared.
        crystaldef.game.keyPressed(HOLD_FAST);
        GameHost.waitUntil("an enemy on the board", () -> firstEnemyOnBoard() >= 0);
        int enemy = firstEnemyOnBoard();
        // Ten frames let the enemy move away from where it appeared before its position is checked
        // against the path.
        GameHost.frames(10);
        assertTrue(nearPath(GameBoard.entities[enemy][18], GameBoard.entities[enemy][19]));
        // Only slots 0–2 are checked because the three towers placed above occupy them. Slot 0 is
        // the one that was upgraded.
        GameHost.waitUntil("a tower shooting", () -> GameBoard.entities[0][11] > 0 || GameBoard.entities[1][11] > 0
                || GameBoard.entities[2][11] > 0);
        GameHost.waitUntil("a kill paying", () -> GameScreen.gold > 1);
        GameHost.waitUntil("the wave cleared", () -> GameScreen.state == 11 && GameScreen.phaseTimer > 16);
        crystaldef.game.keyReleased(HOLD_FAST);
        assertTrue(GameScreen.supply > 0);
        GameHost.key(GameHost.FIRE);
        // levelIndex counts waves from 0, so 1 means the second wave's panel is showing.
        GameHost.waitUntil("the next wave", () -> GameScreen.state == 2 && GameScreen.wavePhase == 1);
        assertEquals(1, GameScreen.levelIndex);
    }

    /**
     * Starts on the wave panel left by the b test. Entry 172 opens the slot list and 177 confirms
     * the save. The game is then quit and continued through play (100), saved games (122, screen
     * 36) and entry 191.
     */
    @Test
    public void c_saveIntoASlotAndContinueFromTheMainMenu() throws Exception {
        toBoard();
        int level = GameScreen.levelIndex, gold = GameScreen.gold, supply = GameScreen.supply;
        int towers = GameBoard.entityCount, upgraded = GameBoard.entities[0][3];
        openStageMenu();
        GameHost.select(172);
        GameHost.key(GameHost.FIRE); // the slot list
        GameHost.frames(10);
        GameHost.key(GameHost.FIRE); // slot 1
        GameHost.frames(10);
        GameHost.select(177);
        GameHost.key(GameHost.FIRE); // yes
        GameHost.frames(10);
        // Column 2 of the slot's row in dataRows holds the saved wave index.
        assertEquals(level, MainCanvas.dataRows[0][2]);
        GameHost.key(GameHost.SOFT_RIGHT); // back to the in-stage menu
        GameHost.waitForState(104);
        quitToTitle();

        GameHost.select(100);
        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the play menu", () -> MenuController.getScreen() == 25);
        GameHost.frames(20);
        GameHost.select(122);
        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the saved games", () -> MenuController.getScreen() == 36);
        GameHost.frames(20);
        GameHost.select(191);
        GameHost.key(GameHost.FIRE);
        GameHost.waitForState(70);
        GameHost.waitUntil("the wave panel", () -> GameScreen.state == 2 && GameScreen.wavePhase == 1);
        assertEquals(level, GameScreen.levelIndex);
        assertEquals(gold, GameScreen.gold);
        assertEquals(supply, GameScreen.supply);
        assertEquals(towers, GameBoard.entityCount);
        assertEquals(upgraded, GameBoard.entities[0][3]);
        // 144 equals 24 × 6: the first tower's cell column times the 240 board units spread over
        // 40 cells.
        assertEquals(144, GameBoard.entities[0][18]);
    }

    /**
     * Checks each way the stage can stand still: the wave's own pause, the in-stage menu, the
     * options screen opened from it, and the host pausing or hiding the canvas. It then restarts
     * the stage and quits.
     */
    @Test
    public void d_inStageMenuPauseResumeOptionsHostPauseRestartQuit() throws Exception {
        toBoard();
        GameHost.key(GameHost.SOFT_LEFT); // start the wave
        GameHost.waitUntil("an enemy on the board", () -> firstEnemyOnBoard() >= 0);
        GameHost.key(GameHost.SOFT_LEFT); // pause
        assertFrozen(true);
        GameHost.key(GameHost.SOFT_LEFT); // resume
        assertFrozen(false);

        openStageMenu();
        assertFrozen(true);
        GameHost.key(GameHost.SOFT_RIGHT); // resume
        GameHost.waitUntil("the stage", () -> MainCanvas.enemyCount == 70);
        assertFrozen(false);

        openStageMenu();
        GameHost.select(148);
        GameHost.key(GameHost.FIRE);
        GameHost.waitForState(90);
        assertEquals(6, MenuController.getScreen());
        GameHost.key(GameHost.SOFT_RIGHT); // back
        GameHost.waitForState(104);
        assertEquals(7, MenuController.getScreen());
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitUntil("the stage", () -> MainCanvas.enemyCount == 70);

        // The host pauses the MIDlet, then hides the canvas; '5' resumes.
        MIDletBridge.getMIDletAccess().pauseApp();
        // Bit 2 of flagBits is set by the host pause. KEY_5 clears it, and hideNotify sets it
        // again.
        assertEquals(2, MainCanvas.flagBits & 2);
        assertFrozen(true);
        GameHost.key(GameHost.KEY_5);
        assertEquals(0, MainCanvas.flagBits & 2);
        assertFrozen(false);
        crystaldef.game.hideNotify();
        assertEquals(2, MainCanvas.flagBits & 2);
        GameHost.key(GameHost.KEY_5);
        assertFrozen(false);

        openStageMenu();
        GameHost.select(173);
        GameHost.key(GameHost.FIRE);
        GameHost.frames(10);
        GameHost.select(175);
        GameHost.key(GameHost.FIRE);
        // Entry 173 followed by its confirmation 175 restarts the stage. The stage comes back at
        // wave 0 with the starting 40 gold, 20 supply and no towers.
        GameHost.waitUntil("the restarted stage", () -> GameScreen.state == 2 && GameScreen.wavePhase == 1);
        assertEquals(0, GameScreen.levelIndex);
        assertEquals(40, GameScreen.gold);
        assertEquals(20, GameScreen.supply);
        assertEquals(0, GameBoard.entityCount);

        toBoard();
        quitToTitle();
        assertEquals(0, MenuController.getScreen());
    }

    /**
     * Stops with the in-stage menu open, so the g test finds the same stage with an enemy on the
     * board.
     */
    @Test
    public void e_purchaseNeedsTheMoney() throws Exception {
        toTitle();
        chooseStage(0, 0);
        toBoard();
        placeTower(24, 20);
        GameHost.key(GameHost.SOFT_LEFT);
        GameHost.waitUntil("an enemy on the board", () -> firstEnemyOnBoard() >= 0);
        openStageMenu(); // the stage stands still while the rules are called
        int gold = GameScreen.gold;
        GameScreen.gold = 7;
        // Gold of 7 is one short of the price of 8, so both calls fail and neither changes the
        // gold.
        assertFalse(GameScreen.tryPurchase(0, 0)); // price 8
        assertFalse(GameScreen.tryPurchase(0, 3));
        assertEquals(7, GameScreen.gold);
        GameScreen.gold = 8;
        assertTrue(GameScreen.tryPurchase(0, 3)); // a check only
        assertEquals(8, GameScreen.gold);
        assertTrue(GameScreen.tryPurchase(0, 0));
        assertEquals(0, GameScreen.gold);
        // Puts the real gold back so the following tests see the stage as it was played.
        GameScreen.gold = gold;
    }

    /**
     * levelIndex 9 is the tenth wave. The unlock needs supply above 0, so it is refused at 0 and
     * granted at 5.
     */
    @Test
    public void f_anAchievementUnlocksAtWaveTenWithCrystalsLeft() throws Exception {
        GameScreen.levelIndex = 9;
        GameScreen.supply = 0;
        MainCanvas.checkAchievements();
        assertEquals(0, MainCanvas.achievementFlags[1]);
        GameScreen.supply = 5;
        MainCanvas.checkAchievements();
        assertEquals(1, MainCanvas.achievementFlags[1]);
        assertTrue(MainCanvas.messageTimer > 0); // its banner
        assertEquals(1, MainCanvas.noticeQueue[MainCanvas.noticeHead]);
        // The third record in the store already shows the unlock, so it is written to the store as
        // soon as it happens.
        assertEquals(1, record(2)[9]);
        GameScreen.levelIndex = 0;
    }

    @Test
    public void g_killPaysLeakCostsCrystalsNoneLeftLoses() throws Exception {
        // Relies on the e test having left an enemy inside the board. A result of −1 here would
        // fail on the array index.
        int slot = firstEnemyOnBoard();
        // An enemy of a type already sighted is marked too as it walks on the board: the mark
        // lets it give and take the aura of healers and hasteners.
        GameBoard.entities[slot][17] &= ~1;
        GameBoard.entities[slot][11] = 0;
        WaveManager.updateUnit(GameBoard.entities[slot]);
        assertEquals(1, GameBoard.entities[slot][17] & 1);
        int[] template = WaveManager.unitTemplates[GameBoard.entities[slot][2]];
        int gold = GameScreen.gold, left = GameScreen.enemiesLeft;
        // Passing the enemy's own column 9 as the amount kills it in one call. The kill pays
        // template column 9 in gold and lowers enemiesLeft by one.
        WaveManager.damageUnit(slot, 0, 0, 0, 0, 0, GameBoard.entities[slot][9], 0);
        assertEquals(gold + template[9], GameScreen.gold);
        assertEquals(left - 1, GameScreen.enemiesLeft);
        assertEquals(0, GameBoard.entities[slot][1]);

        // The killed slot now reads 0, so any remaining live enemy will do here, even one not yet
        // on the board.
        slot = firstEnemy();
        template = WaveManager.unitTemplates[GameBoard.entities[slot][2]];
        int supply = GameScreen.supply;
        toTheExit(GameBoard.entities[slot]);
        WaveManager.updateUnit(GameBoard.entities[slot]);
        // Reaching the exit costs template column 10 in supply and also lowers enemiesLeft, so two
        // enemies have now gone.
        assertEquals(supply - template[10], GameScreen.supply);
        assertEquals(left - 2, GameScreen.enemiesLeft);

        // The last crystal goes: the stage is lost and the result holds the score.
        GameScreen.supply = template[10];
        slot = firstEnemy();
        toTheExit(GameBoard.entities[slot]);
        WaveManager.updateUnit(GameBoard.entities[slot]);
        assertEquals(0, GameScreen.supply);
        assertEquals(10, GameScreen.state);
        assertEquals(GameScreen.gold * GameScreen.rewardRates[2] + GameScreen.bankedCoins
                + (GameScreen.bonusEnabled ? GameScreen.rewardRates[3] : 0), GameScreen.waveReward);
        // From the lost stage, SOFT_RIGHT shows the result in state 70, and FIRE then returns to
        // the main menu.
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitUntil("the result", () -> MainCanvas.enemyCount == 70);
        GameHost.frames(10);
        GameHost.key(GameHost.FIRE);
        GameHost.waitForState(80);
        assertEquals(0, MenuController.getScreen());
    }

    @Test
    public void h_bestScoreReplacedOnlyByAHigherOne() throws Exception {
        // Scores are indexed world × 4 + stage, so world 2, stage 3 is index 11.
        int best = MainCanvas.bestScores[2 * 4 + 3];
        MainCanvas.updateBestScore(2, 3, best + 500);
        // The lower score of +100 is ignored, and repeating +500 leaves the best at +500.
        MainCanvas.updateBestScore(2, 3, best + 100);
        MainCanvas.updateBestScore(2, 3, best + 500);
        assertEquals(best + 500, MainCanvas.bestScores[11]);
        byte[] record = record(1); // 12 x (int, flag byte)
        // Entry 11 starts at byte 11 × 5 = 55 and is read little-endian from bytes 55 to 58. The
        // top byte is not masked, so it keeps its sign.
        assertEquals(best + 500, (record[55] & 0xff) | (record[56] & 0xff) << 8 | (record[57] & 0xff) << 16 | record[58] << 24);
    }

    /**
     * Writes slot 5 and clears saveBuffer so the checks below can only pass if loadGame filled it
     * again.
     */
    @Test
    public void i_saveThenContinueRestoresTheStage() throws Exception {
        GameScreen.difficulty = 1;
        GameScreen.selectedSlot = 2;
        GameScreen.levelIndex = 17;
        GameScreen.supply = 9;
        GameScreen.gold = 4321;
        GameBoard.entityCount = 1;
        GameBoard.entities[0][1] = 1;
        GameBoard.entities[0][2] = 3;
        GameBoard.entities[0][3] = 2;
        GameBoard.entities[0][18] = 150;
        GameBoard.entities[0][19] = 66;
        MainCanvas.saveGame(5);
        java.util.Arrays.fill(MainCanvas.saveBuffer, 0);
        MainCanvas.loadGame(5);
        assertEquals(1, MainCanvas.saveBuffer[0]);
        assertEquals(2, MainCanvas.saveBuffer[1]);
        assertEquals(17, MainCanvas.saveBuffer[2]);
        assertEquals(9, MainCanvas.saveBuffer[3]);
        assertEquals(4321, MainCanvas.saveBuffer[4]);
        // Entity fields sit in blocks of 38, one entry for each of the 38 slots below the enemies.
        // Entity 0's columns 2, 3, 18 and 19 appear at 46, 84, 122 and 160, each 38 after the
        // last.
        assertEquals(1, MainCanvas.saveBuffer[8]);
        assertEquals(3, MainCanvas.saveBuffer[46]);
        assertEquals(2, MainCanvas.saveBuffer[84]);
        assertEquals(150, MainCanvas.saveBuffer[122]);
        assertEquals(66, MainCanvas.saveBuffer[160]);
        assertEquals(17, MainCanvas.dataRows[1][2]); // the slot's label
    }

    /**
     * Leaks the first enemy on a fresh stage 1 of world 0 while supply covers exactly one leak, so
     * the stage is lost at once.
     */
    @Test
    public void j_aLostStageMergesItsResultIntoItsOwnRecord() throws Exception {
        toTitle();
        chooseStage(0, 1);
        toBoard();
        placeTower(24, 20);
        GameHost.key(GameHost.SOFT_LEFT);
        GameHost.waitUntil("an enemy on the board", () -> firstEnemyOnBoard() >= 0);
        openStageMenu();
        MainCanvas.playStats[20] = 300050; // stage 0's record: 3 results averaging 50
        MainCanvas.playStats[21] = 0;
        int slot = firstEnemy();
        GameScreen.supply = WaveManager.unitTemplates[GameBoard.entities[slot][2]][10];
        toTheExit(GameBoard.entities[slot]);
        WaveManager.updateUnit(GameBoard.entities[slot]);
        assertEquals(10, GameScreen.state);
        // Stage 1's record goes from 0 to one result (1 × 100000) plus that result's value,
        // spentTotal. Stage 0's record at index 20 is left unchanged.
        assertEquals(100000 + GameScreen.spentTotal, MainCanvas.playStats[21]);
        assertEquals(300050, MainCanvas.playStats[20]);
    }

    // ---- driving the game ----

    /** First run: language and sound prompts, title, the main menu (screen 0). */
    static void toTitle() throws Exception {
        // start returns at once after its first call, so the MIDlet is launched only once for all
        // tests.
        GameHost.start();
        // A state code of 50 or below means the first-run prompts have not yet been passed.
        if (MainCanvas.enemyCount <= 50)
            GameHost.firstRun(GameHost.FIRE);
        // The online account screen can come up after the title. SOFT_RIGHT leaves it for the main
        // menu.
        if (MenuController.getScreen() == 50) { // the online account screen
            GameHost.key(GameHost.SOFT_RIGHT);
            GameHost.waitUntil("the main menu", () -> MenuController.getScreen() == 0);
            GameHost.frames(20);
        }
    }

    /** From the main menu: play, the world, the stage; waits for the first wave's panel. */
    static void chooseStage(int world, int stage) throws Exception {
        GameHost.select(100);
        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the worlds", () -> MenuController.getScreen() == 25);
        GameHost.frames(20);
        // The world entries start at selection 2, so world w is entry 2 + w. This loop has no
        // press limit.
        while (MenuController.getCurrentSelected() != 2 + world)
            GameHost.key(MenuController.getCurrentSelected() < 2 + world ? GameHost.DOWN : GameHost.UP);
        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the stages", () -> MenuController.getScreen() == 15);
        GameHost.frames(20);
        // On the stage screen (15), each RIGHT moves one stage along.
        for (int i = 0; i < stage; i++)
            GameHost.key(GameHost.RIGHT);
        GameHost.key(GameHost.FIRE);
        GameHost.waitForState(70);
        GameHost.waitUntil("the wave panel", () -> GameScreen.state == 2 && GameScreen.wavePhase == 1);
    }

    /** The in-stage menu's quit, confirmed; waits for the main menu. */
    static void quitToTitle() throws Exception {
        // Works from either the running stage or an already open in-stage menu (104). Entry 149
        // asks to quit and 150 confirms.
        if (MainCanvas.enemyCount == 70)
            openStageMenu();
        GameHost.select(149);
        GameHost.key(GameHost.FIRE);
        GameHost.frames(10);
        GameHost.select(150);
        GameHost.key(GameHost.FIRE);
        GameHost.waitForState(80);
    }

    /** Past the wave panel onto the board, the build menu the first wave opens closed. */
    static void toBoard() throws Exception {
        GameHost.key(GameHost.FIRE);
        // The first wave opens the build menu (state 9). Later waves go straight to the board
        // (state 7).
        GameHost.waitUntil("the board", () -> GameScreen.state == 7 || GameScreen.state == 9);
        if (GameScreen.state == 9)
            GameHost.key(GameHost.SOFT_RIGHT);
        assertEquals(7, GameScreen.state);
    }

    static void openStageMenu() throws Exception {
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitForState(104);
    }

    static void moveCursor(int x, int y) throws Exception {
        // Moves along x first, then y, for at most 80 presses. An unreachable cell simply ends the
        // loop, leaving the callers' asserts to fail.
        for (int i = 0; i < 80 && (GameBoard.cursorBoardX != x || GameBoard.cursorBoardY != y); i++)
            GameHost.key(GameBoard.cursorBoardX < x ? GameHost.RIGHT : GameBoard.cursorBoardX > x ? GameHost.LEFT
                    : GameBoard.cursorBoardY < y ? GameHost.DOWN : GameHost.UP);
    }

    /** Build menu on a free cell, the first tower, placed at the cursor. */
    static void placeTower(int x, int y) throws Exception {
        moveCursor(x, y);
        // The three FIREs open the build menu, pick its first tower and place it. occupancy maps
        // the cell to the new tower's slot.
        GameHost.keys(GameHost.FIRE, GameHost.FIRE, GameHost.FIRE);
        assertEquals(1, GameBoard.entities[GameBoard.occupancy[y][x]][1]);
    }

    static int firstEnemyOnBoard() {
        // Enemies live in slots 38–67. Of these, only live ones (column 1 is 2) at positions 0–239
        // on both axes count as being on the board.
        for (int i = 38; i < 68; i++)
            if (GameBoard.entities[i][1] == 2 && GameBoard.entities[i][18] >= 0 && GameBoard.entities[i][18] < 240
                    && GameBoard.entities[i][19] >= 0 && GameBoard.entities[i][19] < 240)
                return i;
        return -1;
    }

    static int firstEnemy() {
        // Unlike firstEnemyOnBoard, this ignores position, so it also finds enemies that have not
        // yet entered the board.
        for (int i = 38; i < 68; i++)
            if (GameBoard.entities[i][1] == 2)
                return i;
        return -1;
    }

    /** Within a few board units of a path edge. */
    static boolean nearPath(int x, int y) {
        for (int e = 0; e < GameBoard.edgeCount; e++) {
            int[] a = GameBoard.pathNodes[GameBoard.pathEdges[e][0]], b = GameBoard.pathNodes[GameBoard.pathEdges[e][1]];
            // Each edge's bounding box, taken from the pathNodes x and y of its two ends, is
            // widened by 12 units on each side. An enemy on a diagonal edge therefore always
            // passes.
            if (x >= Math.min(a[0], b[0]) - 12 && x <= Math.max(a[0], b[0]) + 12 && y >= Math.min(a[1], b[1]) - 12
                    && y <= Math.max(a[1], b[1]) + 12)
                return true;
        }
        return false;
    }

    /** Puts an enemy at the end of the edge before the path's exit. */
    static void toTheExit(int[] enemy) {
        int exit = 0;
        // The exit edge is the first one with bit 0 of column 4 set. The loop has no bound, so if
        // no edge has that bit it runs off the end of pathEdges and throws.
        while ((GameBoard.pathEdges[exit][4] & 1) == 0)
            exit++;
        enemy[11] = 0;
        enemy[13] = exit;
        // Works out to 6144 × 240 / 256 = 5760, set together with edge index 13 and column 11
        // cleared, before the next updateUnit.
        enemy[7] = 6144 * 240 / 256;
    }

    /** Whether the enemies stand still over some frames. */
    static void assertFrozen(boolean frozen) throws Exception {
        // Each enemy slot's column 7 plus x × 1000 becomes one number, so a change in either shows
        // up.
        int[] before = new int[30];
        for (int i = 0; i < 30; i++)
            before[i] = GameBoard.entities[38 + i][7] + GameBoard.entities[38 + i][18] * 1000;
        GameHost.frames(15);
        boolean moved = false;
        // Only live enemies (column 1 is 2) count, so slots that are empty or killed during the 15
        // frames never report movement.
        for (int i = 0; i < 30; i++)
            moved |= GameBoard.entities[38 + i][1] == 2 && before[i] != GameBoard.entities[38 + i][7] + GameBoard.entities[38 + i][18] * 1000;
        assertEquals(frozen, !moved);
    }

    static byte[] record(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("cdrms", false);
        try {
            // Record ids in the store start at 1, so index 0 reads the first record. The finally
            // block closes the store even if the read fails.
            return store.getRecord(index + 1);
        } finally {
            store.closeRecordStore();
        }
    }
}

/*
 * Drives every menu and modal dialog from sixty numbered slots held in parallel static arrays.
 * Each slot has text codes, action codes, a layout kind, layout numbers, a selection, a hidden-row
 * bit mask and a scroll window. layoutScreen and the build methods fill the slots, and setCurrent
 * makes one of them current. Each frame, update either runs the dialog named by Display.errorCode
 * or lets updateScreen move the selection and turn key presses into action codes for handleAction,
 * which rebuilds slots, switches screens and calls into Display and TowerDefenseScreen. paint
 * mirrors update, and a row whose code is 1000 or more embeds another slot that is updated and
 * painted inside that row.
 */
import javax.microedition.lcdui.Graphics;

public final class Player {
    /**
     * Marquee position shared by every label too wide to fit. Moving the selection resets it to 0.
     * The painters lower it by one per frame and set it back to 20 once the text's right end has
     * passed the screen width less 20.
     */
    static int scrollOffset;
    static int slotCounter;
    static int originX;
    static int originY;
    /**
     * Slot that update and paint work on. paintScreen swaps it briefly while it paints a selected
     * embedded row.
     */
    static int currentScreen;
    /**
     * Per slot, the text codes: entry 0 is the title, and a title of 67 draws none. Entries 1 to n
     * are the rows, and the last two are the left and right soft-key labels.
     */
    private static int[][] itemCodes;
    /**
     * Per slot, entry 0 holds the array length, and entries 1 to n+2 hold the action codes that
     * handleAction receives for each row and for the two soft keys, parallel to itemCodes.
     */
    static int[][] itemOptions;
    /**
     * Per slot layout kind: 1001 is a vertical scrolling list, 1003 a sideways text selector and
     * 1005 a sideways sprite picker. updateScreen also accepts 1002, and any other value is
     * neither updated nor painted.
     */
    private static int[] itemLayout;
    /**
     * Per slot geometry whose meaning depends on the layout. For 1001 the entries are center x,
     * area top, area height, row height, padding, row font, selected-row font, background flag,
     * title width and title margin.
     */
    static int[][] itemParams;
    /**
     * Selected row per slot, counted from 1. A value of -1 makes refreshSelection do nothing, and
     * 0 or less is replaced by the first shown row on the next update.
     */
    static int[] selectedIndex;
    // A set bit hides the item at that index.
    static int[] itemEnabledMask;
    /**
     * First row a 1001 list draws; refreshSelection and updateScreen keep it on a shown row.
     */
    static int[] firstVisible;
    /**
     * Most rows a list draws at once, usually set by fitItemCount right after the slot is built.
     */
    static int[] visibleRows;
    /**
     * Counts updateScreen calls and drives the bounce of the scroll arrows.
     */
    static int frameCounter;
    /**
     * cursorX/cursorY and touchX/touchY are set to 6 on one axis when a sideways or vertical move
     * is asked for, and they count down by one on each update of the current slot.
     */
    static int cursorX;
    static int cursorY;
    static int touchX;
    static int touchY;
    /**
     * Key-repeat gate: a move needs it below zero and sets it back to 4.
     */
    static int repeatDelay;
    /**
     * Number of updates that the sound selector in slot 4 skips after a sound choice.
     */
    static int introTicks;
    /**
     * Ring of the last ten screen changes, each stored as the slot in the low 16 bits and
     * Display.getCurrentState() above them.
     */
    private static int[] eventLog;
    private static int eventLogIndex;

    /**
     * Stores every per-slot value in one call, keeping the passed arrays by reference. initialize
     * must have run first so the arrays exist. Most callers pass -173 rows and then overwrite that
     * with fitItemCount.
     */
    static void configureItem(int slot, int[] codes, int[] options, int layout, int[] params, int currentState, int enabledMask, int firstVis, int maxVisibleRows) {
        itemCodes[slot] = codes;
        itemOptions[slot] = options;
        itemLayout[slot] = layout;
        itemParams[slot] = params;
        selectedIndex[slot] = currentState;
        itemEnabledMask[slot] = enabledMask;
        firstVisible[slot] = firstVis;
        visibleRows[slot] = maxVisibleRows;
    }

    /**
     * Must run before any build method, because every slot array is created here. Afterwards each
     * slot is empty: no codes, layout 0 and nothing hidden.
     */
    public static void initialize() {
        itemCodes = new int[60][];
        itemOptions = new int[60][];
        itemLayout = new int[60];
        itemParams = new int[60][];
        selectedIndex = new int[60];
        itemEnabledMask = new int[60];
        firstVisible = new int[60];
        visibleRows = new int[60];

        for (int i = 0; i < 60; i++) {
            itemCodes[i] = null;
            itemOptions[i] = null;
            itemLayout[i] = 0;
            itemParams[i] = null;
            selectedIndex[i] = 0;
            itemEnabledMask[i] = 0;
            firstVisible[i] = 0;
            visibleRows[i] = 0;
        }

        // The index starts at -1 so that the first logged change is written to entry 0.
        eventLog = new int[10];
        eventLogIndex = -1;
    }

    public static void layoutScreen() {
        // Picks the list area. Below layoutMetrics[26] the area starts at layoutMetrics[24];
        // otherwise it is inset by layoutMetrics[23] plus an eighth of the font height. originX
        // ends up as the area's top and originY as its height.
        if (Display.layoutMetrics[2] < Display.layoutMetrics[26]) {
            originX = Display.layoutMetrics[24];
            originY = Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24];
        } else {
            originX = Display.layoutMetrics[23] + Display.fontHeight / 8;
            originY = Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[23] + Display.fontHeight / 8;
        }
        // The origins are computed in every case, but the slots below are rebuilt only while a
        // menu is open.
        if (!Display.isMenuOpen) {
            return;
        }
        int top = originX;
        int height = originY;
        // Main menu in slot 0. itemCount is 10 - 3 = 7 rows, so index 8 is the left key with
        // action -2, which runs the selected row, and index 9 is the right key with action 105.
        // Its params stop at eight entries, which is enough only because its title code is 67 and
        // no title width is read.
        int[] mainCodes = {67, 234, 417, 237, 269, 235, 236, 73, 64, 67};
        configureItem(0, mainCodes, new int[]{mainCodes.length, 100, 101, 129, 502, 102, 103, 105, -2, 105}, 1001,
                new int[]{Display.layoutMetrics[31], top, height, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 0}, 1, 0, 1, -173);
        // Rows are hidden by their action code: 129 while Display is not ready, and exactly one of
        // 101 and 502 depending on hasCheat.
        if (!Display.isReady()) {
            setFlagByCode(0, 129, true);
        }
        setFlagByCode(0, 101, !Display.hasCheat);
        setFlagByCode(0, 502, Display.hasCheat);
        setFlagByCode(0, 128, true);
        // Rows must be hidden before fitting, because fitItemCount counts only shown rows.
        visibleRows[0] = fitItemCount(0, itemParams[0][2]);
        // Slot 4 is a sideways selector between actions 117 and 118, and its starting row mirrors
        // debugMode2. The 1004 row of the options menu embeds it.
        int[] soundCodes = {67, 254, 255, 67, 67};
        configureItem(4, soundCodes, new int[]{soundCodes.length, 117, 118, -2, -1}, 1003,
                new int[]{Display.layoutMetrics[1] / 2, 90, Display.layoutMetrics[36], 257}, 1, 0, 1, -173);
        selectedIndex[4] = indexOfCode(4, Display.debugMode2 ? 117 : 118);
        // This test uses layoutMetrics[28], not the [26] used for the origins, so slots 1 and 14
        // can get a different inset from the other lists.
        if (Display.layoutMetrics[2] < Display.layoutMetrics[28]) {
            buildPanelItem(true, Display.layoutMetrics[24], Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24]);
            buildItem14(true, Display.layoutMetrics[24], Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24]);
        } else {
            buildPanelItem(true, Display.layoutMetrics[23] + Display.fontHeight / 8, Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[23] + Display.fontHeight / 8);
            buildItem14(true, Display.layoutMetrics[23] + Display.fontHeight / 8, Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[23] + Display.fontHeight / 8);
        }
        int[] quitCodes = {233, 61, 62, 64, 67};
        int[] quitOptions = {quitCodes.length, 150, 151, -2, 151};
        // Centered dialog geometry: the top is (layoutMetrics[2] - layoutMetrics[41]) / 2 and the
        // height is layoutMetrics[41]. The last entry parses as ((layoutMetrics[2] -
        // layoutMetrics[22]) << 2) / 100, four percent of the usable height; with 300 and 20 it is
        // 280 * 4 / 100 = 11.
        int[] quitParams = {Display.layoutMetrics[31], (Display.layoutMetrics[2] - Display.layoutMetrics[41]) / 2, Display.layoutMetrics[41], Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 1,
                Display.layoutMetrics[40], (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(11, quitCodes, quitOptions, 1001, quitParams, 1, 0, 1, -173);
        visibleRows[11] = fitItemCount(11, quitParams[2]);
        // Refreshed after fitting so the scroll window is built with the final row count.
        refreshSelection(11);
        int playTop = originX;
        int playHeight = originY;
        int[] playCodes = {67, 238, 239, 240, 241, 64, 65};
        configureItem(25, playCodes, new int[]{playCodes.length, 122, 167, 167, 167, -2, -3}, 1001,
                new int[]{Display.layoutMetrics[31], playTop, playHeight, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 0}, 1, 0, 1, -173);
        // Row 122 stays hidden while unlockState[4] is 0. setCurrent repeats this test every time
        // slot 25 opens, so later changes are picked up.
        setFlagByCode(25, 122, Display.unlockState[4] == 0);
        visibleRows[25] = fitItemCount(25, itemParams[25][2]);
        // Slot 36 lists row 243 and the two save slots. Its fitted row count holds until action
        // 122 rebuilds it with 40 rows.
        buildBackItem(true, originX, originY);
        visibleRows[36] = fitItemCount(36, itemParams[36][2]);
        int pauseTop = (Display.layoutMetrics[2] - Display.layoutMetrics[41]) / 2;
        int pauseHeight = Display.layoutMetrics[41];
        // Pause menu in slot 7, starting on action 171. setCurrent re-evaluates rows 172 and 173
        // from TowerDefenseScreen state every time it opens.
        int[] pauseCodes = {183, 227, 228, 75, 235, 236, 232, 64, 65};
        configureItem(7, pauseCodes, new int[]{pauseCodes.length, 171, 172, 173, 148, 147, 149, -2, 146}, 1001,
                new int[]{Display.layoutMetrics[1] / 2, pauseTop, pauseHeight, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 1, Display.layoutMetrics[40],
                (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100}, 1, 0, 1, -173);
        selectedIndex[7] = indexOfCode(7, 171);
        setFlag(7, indexOfCode(7, 174), true);
        refreshSelection(7);
        visibleRows[7] = fitItemCount(7, itemParams[7][2]);
        int[] abandonCodes = {167, 61, 62, 64, 67};
        int[] abandonOptions = {abandonCodes.length, 168, 169, -2, 169};
        int[] abandonParams = {Display.layoutMetrics[31], (Display.layoutMetrics[2] - Display.layoutMetrics[41]) / 2, Display.layoutMetrics[41], Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 1,
                Display.layoutMetrics[40], (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(26, abandonCodes, abandonOptions, 1001, abandonParams, 1, 0, 1, -173);
        visibleRows[26] = fitItemCount(26, abandonParams[2]);
        refreshSelection(26);
        // Slot 34 is a 1003 pager over the seventeen actions 451 to 467. Each sideways move runs
        // the newly selected action at once.
        int[] cheatCodes = {67, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 67, 67};
        configureItem(34, cheatCodes,
                new int[]{cheatCodes.length, 451, 452, 453, 454, 455, 456, 457, 458, 459, 460, 461, 462, 463, 464, 465, 466,
                467, -1, -1}, 1003, new int[]{Display.layoutMetrics[1] / 2, 100, Display.layoutMetrics[1], 257}, 1, 0, 1, -173);
        setFlag(34, indexOfCode(34, 467), true);
        refreshSelection(34);
    }

    private static void buildChapterMenu() {
        // Shifting by two gives four frames per chapter: chapter 2 yields base 8 and frames 9 to
        // 12 of sprites[76], which the 1005 picker draws. Every row maps to action 142, which
        // turns the row number back into a stage.
        int base = TowerDefenseScreen.chapter << 2;
        int[] codes = {67, base + 1, base + 2, base + 3, base + 4, 64, 65};
        configureItem(15, codes, new int[]{codes.length, 142, 142, 142, 142, -2, -3}, 1005, new int[]{Display.layoutMetrics[1] / 2, Display.layoutMetrics[1] * 7 / 8}, 1,
                0, 1, -173);
        selectedIndex[15] = indexOfCode(15, 142);
    }

    /**
     * Confirmation in slot 1 placed in the given area. Row 106 calls Display.quit, and both row
     * 107 and the right key return to the main menu.
     */
    private static void buildPanelItem(boolean initial, int top, int height) {
        int[] codes = {253, 61, 62, 64, 67};
        int[] options = {codes.length, 106, 107, -2, 107};
        int[] params = {Display.layoutMetrics[31], top, height, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 0, Display.layoutMetrics[1],
                (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(1, codes, options, 1001, params, 1, 0, 1, -173);
        visibleRows[1] = fitItemCount(1, params[2]);
        refreshSelection(1);
    }

    /**
     * Same shape as buildPanelItem but for slot 14: row 140 resets the scores, row 141 returns to
     * options, and the right key action is -1.
     */
    private static void buildItem14(boolean initial, int top, int height) {
        int[] codes = {259, 61, 62, 64, 67};
        int[] options = {codes.length, 140, 141, -2, -1};
        int[] params = {Display.layoutMetrics[31], top, height, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 0, Display.layoutMetrics[1],
                (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(14, codes, options, 1001, params, 1, 0, 1, -173);
        visibleRows[14] = fitItemCount(14, params[2]);
        refreshSelection(14);
    }

    /**
     * Save rows depend on Display.frameTable. An entry whose first value is -1 becomes code 244
     * with action -1; otherwise slot s becomes code 245 + s with action 191 + s. With slot 0
     * filled and slot 1 at -1 the codes are 245, 244 and the actions 191, -1.
     */
    private static void buildBackItem(boolean initial, int top, int height) {
        int[] codes = {67, 243, 0, 0, 64, 65};
        for (int slot = 0; slot < 2; slot++) {
            codes[slot + 2] = Display.frameTable[slot][0] == -1 ? 244 : slot + 245;
        }
        int[] options = {codes.length, 190, 0, 0, -2, -3};
        for (int slot = 0; slot < 2; slot++) {
            options[slot + 2] = Display.frameTable[slot][0] == -1 ? -1 : slot + 191;
        }
        int[] params = {Display.layoutMetrics[31], top, height, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 0};
        // The first build resets the selection, mask and scroll. A rebuild keeps them and allows
        // up to 40 rows, which refreshSelection caps at the number of shown rows.
        if (initial) {
            configureItem(36, codes, options, 1001, params, 1, 0, 1, -173);
        } else {
            configureItem(36, codes, options, 1001, params, selectedIndex[36], itemEnabledMask[36], firstVisible[36], 40);
        }
    }

    /**
     * Help menu in slot 2. With Display.animating2 set it paints its own background (params[7] is
     * 1) and wraps its title to layoutMetrics[40]; otherwise the title may use the full width
     * layoutMetrics[1].
     */
    private static void buildHelpMenu(int top, int height) {
        int[] codes = {236, 199, 197, 76, 189, 186, 192, 64, 65};
        int[] options = {codes.length, 108, 109, 110, 112, 111, 113, -2, -3};
        int[] params = {Display.layoutMetrics[31], top, height, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, Display.animating2 ? 1 : 0,
                Display.animating2 ? Display.layoutMetrics[40] : Display.layoutMetrics[1], (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(2, codes, options, 1001, params, 1, 0, 1, -173);
        visibleRows[2] = fitItemCount(2, params[2]);
        refreshSelection(2);
    }

    /**
     * Options menu in slot 6, with row height layoutMetrics[30]; its 1004 row embeds the sound
     * selector in slot 4. Row 139 is hidden while animating2 is set, and row 1062 likewise unless
     * inputLocked2 is set. handleAction then overrides both flags.
     */
    private static void buildOptionsMenu(int top, int height) {
        int[] codes = {235, 1004, 68, 258, 64, 65};
        configureItem(6, codes, new int[]{codes.length, 119, 1062, 139, -2, -3}, 1001,
                new int[]{Display.layoutMetrics[1] / 2, top, height, Display.layoutMetrics[30], Display.layoutMetrics[29] * 3 / 4, 1, 257, Display.animating2 ? 1 : 0,
                Display.animating2 ? Display.layoutMetrics[40] : Display.layoutMetrics[1], (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100}, 1, 0, 1, -173);
        setFlag(6, indexOfCode(6, 139), Display.animating2);
        if (!Display.inputLocked2) {
            setFlag(6, indexOfCode(6, 1062), Display.animating2);
        }
        refreshSelection(6);
    }

    /**
     * Restart confirmation in slot 27. Both the second row and the right key map to 176, which
     * reopens the pause menu.
     */
    private static void buildRestartConfirm() {
        int[] codes = {231, 61, 62, 64, 67};
        int[] options = {codes.length, 175, 176, -2, 176};
        int[] params = {Display.layoutMetrics[31], (Display.layoutMetrics[2] - Display.layoutMetrics[41]) / 2, Display.layoutMetrics[41], Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 1,
                Display.layoutMetrics[40], (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(27, codes, options, 1001, params, 1, 0, 1, -173);
        visibleRows[27] = fitItemCount(27, params[2]);
        refreshSelection(27);
    }

    /**
     * Slot list 28 uses the same frameTable test as buildBackItem, but its rows keep the fixed
     * actions 179 and 180, so a slot labelled 244 can still be chosen here. configureItem resets
     * its selection to row 1.
     */
    private static void buildSlotMenu(int top, int height) {
        int[] codes = {228, 0, 0, 64, 65};
        for (int slot = 0; slot < 2; slot++) {
            if (Display.frameTable[slot][0] == -1) {
                codes[slot + 1] = 244;
            } else {
                codes[slot + 1] = slot + 245;
            }
        }
        int[] options = {codes.length, 179, 180, -2, -3};
        int[] params = {Display.layoutMetrics[31], top, height, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 1, Display.layoutMetrics[40],
                (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(28, codes, options, 1001, params, 1, 0, 1, -173);
        visibleRows[28] = fitItemCount(28, params[2]);
    }

    /**
     * Save confirmation in slot 29: row 177 saves, row 178 returns to the slot list, and the right
     * key goes to the pause menu through 176.
     */
    private static void buildSaveConfirm() {
        Display.setStatusCode(230);
        int[] codes = {230, 61, 62, 64, 67};
        int[] options = {codes.length, 177, 178, -2, 176};
        int[] params = {Display.layoutMetrics[31], (Display.layoutMetrics[2] - Display.layoutMetrics[41]) / 2, Display.layoutMetrics[41], Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 1,
                Display.layoutMetrics[40], (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(29, codes, options, 1001, params, 1, 0, 1, -173);
        visibleRows[29] = fitItemCount(29, params[2]);
        refreshSelection(29);
    }

    /**
     * Help pages in slot 37, a 1003 pager whose actions 600 to 605 each show one text page.
     */
    private static void buildPagesMenu() {
        int[] codes = {67, 200, 202, 204, 206, 208, 210, 67, 67};
        configureItem(37, codes, new int[]{codes.length, 600, 601, 602, 603, 604, 605, -1, -1}, 1003,
                new int[]{Display.layoutMetrics[1] / 2, 90, Display.layoutMetrics[36], 257}, 1, 0, 1, -173);
    }

    /**
     * Language list in slot 8. The right key code is 65 when showBack is set and 67 otherwise, and
     * updateScreen ignores a right key labelled 67. Row order differs from action order; for
     * example the third row maps to 1067.
     */
    static void buildLanguageMenu(boolean showBack, int top, int height) {
        int[] codes = {68, 94, 95, 97, 96, 98, 99, 100, 64, showBack ? 65 : 67};
        int[] options = {codes.length, 1063, 1064, 1067, 1066, 1065, 1068, 1069, -2, -3};
        int[] params = {Display.layoutMetrics[1] / 2, top, height, Display.layoutMetrics[30], Display.layoutMetrics[29] * 3 / 4, 1, 257, Display.animating2 ? 1 : 0,
                Display.animating2 ? Display.layoutMetrics[40] : Display.layoutMetrics[1], (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(8, codes, options, 1001, params, 1, 0, 1, -173);
        visibleRows[8] = fitItemCount(8, params[2]);
        refreshSelection(8);
    }

    /**
     * Builds the online slots 55, 50, 31, 30, 32, 35 and 33 in one pass. Rows coded 1031 embed
     * slot 31, the submit toggle, so slot 31 must be built before 50, 30 or 32 is painted.
     */
    static void buildOnlineMenus() {
        int nameTop = Display.layoutMetrics[24];
        int nameHeight = Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24];
        int[] nameCodes = {429, 423, 430, 64, 65};
        int[] nameOptions = {nameCodes.length, 550, 551, -2, -3};
        int[] nameParams = {Display.layoutMetrics[31], nameTop, nameHeight, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 0, Display.layoutMetrics[1],
                (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(55, nameCodes, nameOptions, 1001, nameParams, 1, 0, 1, -173);
        visibleRows[55] = fitItemCount(55, nameParams[2]);
        int accountTop = Display.layoutMetrics[24];
        int accountHeight = Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24];
        int[] accountCodes = {418, 422, 424, 427, 1031, 429, 430, 64, 183};
        int[] accountOptions = {accountCodes.length, 525, 526, 527, 528, 529, 530, -2, -3};
        int[] accountParams = {Display.layoutMetrics[31], accountTop, accountHeight, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 0, Display.layoutMetrics[1],
                (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(50, accountCodes, accountOptions, 1001, accountParams, 1, 0, 1, -173);
        // Rows 527 and 529 are hidden from flagO and flagP before refreshing, so the selection
        // moves off a hidden row.
        setFlag(50, indexOfCode(50, 527), Display.flagO);
        setFlag(50, indexOfCode(50, 529), Display.flagP);
        refreshSelection(50);
        visibleRows[50] = fitItemCount(50, accountParams[2]);
        int[] submitCodes = {67, 412, 413, 67, 67};
        configureItem(31, submitCodes, new int[]{submitCodes.length, 508, 509, -2, -1}, 1003, new int[]{Display.layoutMetrics[1] / 2, 90, Display.layoutMetrics[36], 257}, 1, 0, 1,
                -173);
        // The submit toggle starts on the row that matches Display.canSubmit; moving it runs 508
        // or 509, which write canSubmit back.
        selectedIndex[31] = indexOfCode(31, Display.canSubmit ? 508 : 509);
        int onlineTop = Display.layoutMetrics[24];
        int onlineHeight = Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24];
        int[] onlineCodes = {417, 418, 427, 269, 1031, 419, 64, 65};
        int[] onlineOptions = {onlineCodes.length, 500, 506, 502, 507, 501, -2, -3};
        int[] onlineParams = {Display.layoutMetrics[31], onlineTop, onlineHeight, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 0, Display.layoutMetrics[1],
                (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(30, onlineCodes, onlineOptions, 1001, onlineParams, 1, 0, 1, -173);
        setFlag(30, indexOfCode(30, 506), Display.flagO);
        // Row 501 is shown only when a best score is set and pendingScore is not -1.
        setFlag(30, indexOfCode(30, 501), !Display.bestScoreSet || Display.pendingScore == -1);
        refreshSelection(30);
        visibleRows[30] = fitItemCount(30, onlineParams[2]);
        int loginTop = Display.layoutMetrics[24];
        int loginHeight = Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24];
        int[] loginCodes = {418, 422, 424, 1031, 429, 430, 64, 65};
        int[] loginOptions = {loginCodes.length, 503, 504, 507, 505, 513, -2, -3};
        int[] loginParams = {Display.layoutMetrics[31], loginTop, loginHeight, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 0, Display.layoutMetrics[1],
                (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(32, loginCodes, loginOptions, 1001, loginParams, 1, 0, 1, -173);
        setFlag(32, indexOfCode(32, 505), Display.flagP);
        refreshSelection(32);
        visibleRows[32] = fitItemCount(32, loginParams[2]);
        int[] boardCodes = {67, 532, 533, 534, 535, 67, 67};
        configureItem(35, boardCodes, new int[]{boardCodes.length, 475, 476, 478, 479, -1, -1}, 1003,
                new int[]{Display.layoutMetrics[1] / 2, 100, Display.layoutMetrics[1], 257}, 1, 0, 1, -173);
        refreshSelection(35);
        int registerTop = Display.layoutMetrics[24];
        int registerHeight = Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24];
        int[] registerCodes = {427, 422, 424, 426, 430, 64, 65};
        int[] registerOptions = {registerCodes.length, 503, 504, 511, 512, -2, -3};
        int[] registerParams = {Display.layoutMetrics[31], registerTop, registerHeight, Display.layoutMetrics[29], Display.layoutMetrics[29] * 3 / 4, 1, 257, 0, Display.layoutMetrics[1],
                (Display.layoutMetrics[2] - Display.layoutMetrics[22] << 2) / 100};
        configureItem(33, registerCodes, registerOptions, 1001, registerParams, 1, 0, 1, -173);
        visibleRows[33] = fitItemCount(33, registerParams[2]);
    }

    /**
     * Sets or clears one bit of the slot's mask, where true hides the row. With index 3 and true,
     * a mask of 0 becomes 8.
     */
    private static void setFlag(int screen, int index, boolean hidden) {
        if (hidden) {
            itemEnabledMask[screen] = itemEnabledMask[screen] | (1 << index);
        } else {
            itemEnabledMask[screen] = itemEnabledMask[screen] & (~(1 << index));
        }
    }

    /**
     * Callers must pass an action code the slot holds, because the -1 from indexOfCode is passed
     * straight on.
     */
    private static void setFlagByCode(int screen, int code, boolean hidden) {
        setFlag(screen, indexOfCode(screen, code), hidden);
    }

    private static boolean isFlagSet(int screen, int index) {
        return (itemEnabledMask[screen] & (1 << index)) != 0;
    }

    /**
     * Scans rows 1 to itemCount upward and returns the first shown one, or -1 when every row is
     * hidden.
     */
    private static int firstEnabled(int screen) {
        int count = itemCount(screen);
        for (int index = 1; index <= count; index++) {
            if (!isFlagSet(screen, index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Mirror of firstEnabled, scanning down from the last row. The two bound the selection, and
     * paintScreen hides an arrow when the selection equals one of them.
     */
    private static int lastEnabled(int screen) {
        for (int index = itemCount(screen); index > 0; index--) {
            if (!isFlagSet(screen, index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the next shown row after index, or -1 past the end. A non-positive index also gives
     * -1, so a -1 from an earlier search stays -1.
     */
    private static int nextEnabled(int screen, int index) {
        if (index <= 0) {
            return -1;
        }
        int count = itemCount(screen);
        for (int next = index + 1; next <= count; next++) {
            if (!isFlagSet(screen, next)) {
                return next;
            }
        }
        return -1;
    }

    /**
     * Steps forward over shown rows. A step count of 0 or less returns index unchanged. With rows
     * 1 to 5 and row 3 hidden, advancing 2 from 1 goes to 2 and then 4.
     */
    private static int advanceEnabled(int screen, int index, int steps) {
        int current = index;
        for (int step = 0; step < steps; step++) {
            current = nextEnabled(screen, current);
        }
        return current;
    }

    /**
     * Returns the closest shown row above index, or -1. Row 0, the title, is never returned.
     */
    private static int previousEnabled(int screen, int index) {
        if (index <= 0) {
            return -1;
        }
        for (int previous = index - 1; previous > 0; previous--) {
            if (!isFlagSet(screen, previous)) {
                return previous;
            }
        }
        return -1;
    }

    /**
     * Counts shown rows. fitItemCount, refreshSelection and paintScreen size the list from this
     * count, not from itemCount.
     */
    private static int enabledCount(int screen) {
        int count = itemCount(screen);
        int enabled = 0;
        for (int index = 1; index <= count; index++) {
            if (!isFlagSet(screen, index)) {
                enabled++;
            }
        }
        return enabled;
    }

    // The option list holds its own length, the items and the two soft keys.
    static int itemCount(int screen) {
        // For the main menu the length is 10, giving 7 rows, the left key at 8 and the right key
        // at 9.
        return itemOptions[screen][0] - 3;
    }

    /**
     * Searches only rows 1 to itemCount, so soft-key actions are never found. Duplicates return
     * the first match, which is how slot 15 starts on its first picture through code 142.
     */
    static int indexOfCode(int screen, int code) {
        int count = itemCount(screen);
        for (int index = 1; index <= count; index++) {
            if (itemOptions[screen][index] == code) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Both openScreen and switchScreen pass -1, so the slot keeps its stored selection.
     */
    private static void openScreen(int screen) {
        setCurrent(screen, -1);
    }

    private static void switchScreen(int screen) {
        setCurrent(screen, -1);
    }

    /**
     * Logs the change when the slot differs, applies a positive selection, refreshes rows whose
     * visibility depends on game state, shows the slot's soft-key labels through Display.setCursor
     * and then refits the scroll window. A selection of 0 or -1, as from a failed indexOfCode,
     * keeps the stored one.
     */
    static void setCurrent(int screen, int selection) {
        if (screen != currentScreen) {
            eventLogIndex = (eventLogIndex + 1) % 10;
            eventLog[eventLogIndex] = screen | (Display.getCurrentState() << 16);
        }
        currentScreen = screen;
        if (selection > 0) {
            selectedIndex[screen] = selection;
        }
        // Pause rows: 172 is hidden when phaseMode is 2, and both 172 and 173 are hidden when
        // phaseMode is 0 with no pause requested. The row count is refitted because hiding rows
        // changes it.
        if (screen == 7) {
            if (TowerDefenseScreen.phaseMode == 2 || (TowerDefenseScreen.phaseMode == 0 && !TowerDefenseScreen.pauseRequested)) {
                setFlagByCode(7, 172, true);
            } else {
                setFlagByCode(7, 172, false);
            }
            if (TowerDefenseScreen.phaseMode == 0 && !TowerDefenseScreen.pauseRequested) {
                setFlagByCode(7, 173, true);
            } else {
                setFlagByCode(7, 173, false);
            }
            visibleRows[7] = fitItemCount(7, itemParams[7][2]);
        }
        if (screen == 25) {
            setFlagByCode(25, 122, Display.unlockState[4] == 0);
            visibleRows[25] = fitItemCount(25, itemParams[25][2]);
        } else if (screen == 36) {
            setFlagByCode(36, 190, Display.frameFlags == 0);
        }
        int leftKey = itemCount(screen) + 1;
        int rightKey = itemCount(screen) + 2;
        Display.setCursor(itemCodes[screen][leftKey], itemCodes[screen][rightKey]);
        refreshSelection(screen);
    }

    static void setCurrentByCode(int screen, int code) {
        setCurrent(screen, indexOfCode(screen, code));
    }

    private static void setSelected(int screen, int index) {
        selectedIndex[screen] = index;
    }

    static int getSelected() {
        return selectedIndex[currentScreen];
    }

    /**
     * Returns the row chosen in the slot list 28; action 177 turns it into the save slot number.
     */
    static int getSlotSelection(int screen) {
        return selectedIndex[28];
    }

    private static int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Keeps the selection on a shown row and moves the firstVisible window just enough to contain
     * it. The window height is visibleRows capped at the number of shown rows.
     */
    static void refreshSelection(int screen) {
        if (selectedIndex[screen] == -1) {
            return;
        }
        // A hidden selection moves forward only from row 1, where no earlier row exists, and
        // backward otherwise.
        if (isFlagSet(screen, selectedIndex[screen])) {
            if (selectedIndex[screen] == 1) {
                selectedIndex[screen] = nextEnabled(screen, selectedIndex[screen]);
            } else {
                selectedIndex[screen] = previousEnabled(screen, selectedIndex[screen]);
            }
        }
        int enabled = enabledCount(screen);
        int rows = visibleRows[screen] <= enabled ? visibleRows[screen] : enabled;
        int first = firstVisible[screen];
        if (first <= 0) {
            first = 1;
        }
        while (isFlagSet(screen, first)) {
            first = nextEnabled(screen, first);
        }
        // When the selection lies above the window, the window scrolls up so the selection becomes
        // its first row.
        if (first > selectedIndex[screen]) {
            firstVisible[screen] = selectedIndex[screen];
            return;
        }
        // last is the window's final row. -1 means fewer shown rows remain from first than the
        // window holds, so the window is pinned to the end instead: with rows 1 to 7 shown, 3
        // visible and first at 6, it starts at 7 and steps back twice to 5.
        int last = advanceEnabled(screen, first, rows - 1);
        if (last == -1) {
            int start = lastEnabled(screen);
            for (int step = 0; step < rows - 1; step++) {
                start = previousEnabled(screen, start);
            }
            firstVisible[screen] = start;
            return;
        }
        // Slides the window one shown row at a time until it covers the selection. With 3 visible
        // rows, first at 1 and selection 6, last goes from 3 to 6 while first goes from 1 to 4.
        while (selectedIndex[screen] > last) {
            last = nextEnabled(screen, last);
            first = nextEnabled(screen, first);
        }
        firstVisible[screen] = first;
    }

    /**
     * Returns how many rows a 1001 list can show in the given height, or -1 for other layouts. The
     * item font params[5] is loaded before Display.fontHeight is read, the same order paintScreen
     * uses.
     */
    public static int fitItemCount(int screen, int height) {
        if (itemLayout[screen] != 1001) {
            return -1;
        }
        int[] params = itemParams[screen];
        int[] codes = itemCodes[screen];
        int titleHeight = 0;
        // A title takes its wrapped line count times the font height, plus twice params[9],
        // wrapped to the title width params[8] less both margins.
        if (codes[0] != 67) {
            Display.loadFrames(params[5]);
            titleHeight = (Display.countLines(codes[0], params[8] - (params[9] << 1)) * Display.fontHeight) + (params[9] << 1);
        }
        int enabled = enabledCount(screen);
        Display.loadFrames(params[5]);
        // If every shown row fits, all are kept; otherwise padding params[4] comes off both ends,
        // with a minimum of 2. With height 200, title 40, row 30, font 20, padding 22 and 7 rows:
        // 6 * 30 + 20 = 200 > 160, so (160 - 44 + 10) / 30 = 4. Without the title, 200 > 200 fails
        // and all 7 are kept.
        if (((enabled - 1) * params[3]) + Display.fontHeight > height - titleHeight) {
            int rows = (((height - titleHeight) - (params[4] * 2)) + (params[3] - Display.fontHeight)) / params[3];
            if (rows < 2) {
                rows = 2;
            }
            return rows;
        }
        return enabled;
    }

    // Codes from 1000 up embed another screen as a row.
    private static boolean isSubmenu(int code) {
        // For example, 1004 embeds slot 4 and 1031 embeds slot 31.
        return code >= 1000;
    }

    /**
     * Returns -1 for ordinary codes, so callers test isSubmenu first.
     */
    private static int submenuIndex(int code) {
        if (isSubmenu(code)) {
            return code - 1000;
        }
        return -1;
    }

    private static void setCursorOffset(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    static void setTouchOffset(int x, int y) {
        touchX = x;
        touchY = y;
    }

    /**
     * Triangle wave for the arrow animation: ticks are halved, and the value rises from 0 to range
     * and falls back. With range 4, ticks 0 to 17 give 0,0,1,1,2,2,3,3,4,4,3,3,2,2,1,1,0,0.
     */
    public static int bounce(int ticks, int range) {
        int step = (ticks * 50) / 100;
        int offset = step % range;
        int value = (step / range) % 2 == 0 ? offset : range - offset;
        new StringBuffer().append("").append(value);
        return value;
    }

    /**
     * Replaces the label of row slot in the slot list 28 and shows the same code as the status.
     */
    private static void setSlotName(int slot, int code) {
        Display.setStatusCode(code);
        itemCodes[28][slot] = code;
    }

    /**
     * Dispatches one action code taken from itemOptions or passed directly. -3 is the back step
     * chosen by Display.getCurrentState(), and -2 runs the selected row's action recursively.
     * Codes without a case, including -1, reach the default branch and do nothing unless they lie
     * in 179-180 or 190-192.
     */
    public static void handleAction(int action) {
        int screen = getCurrentScreen();
        switch (action) {
            case -3: {
                int state = Display.getCurrentState();
                // State 90 covers options and language: language goes back to options; otherwise
                // the pause menu opens when animating2 is set, or the main menu when it is not.
                if (state == 90) {
                    if (screen == 8) {
                        switchScreen(6);
                        break;
                    }
                    if (Display.animating2) {
                        switchScreen(7);
                        Display.pendingState(104);
                        break;
                    }
                    switchScreen(0);
                    Display.inMenu = true;
                    Display.pendingState(80);
                    break;
                }
                // In state 105, back returns to the play menu 25 and draws backdrop 0.
                if (state == 105) {
                    Display.inMenu = true;
                    Display.pendingState(80);
                    switchScreen(25);
                    Display.drawBackdrop(0);
                    break;
                }
                // In state 80, slots 2 and 25 go straight to the main menu and slot 36 returns to
                // 25. The online slots walk back one level, with 33 and 55 going to the account
                // slot 50 when flags2 is set.
                if (state == 80) {
                    int current = getCurrentScreen();
                    if (current != 2 && current != 25) {
                        if (current == 36) {
                            switchScreen(25);
                            break;
                        }
                        // Leaving the account slot saves the profile and clears flags2 before
                        // showing the main menu on row 100. Music restarts only when no dialog is
                        // open and debugMode2 is set.
                        if (screen == 50) {
                            Display.saveProfile();
                            Display.flags2 = false;
                            Display.inMenu = true;
                            setCurrentByCode(0, 100);
                            if (Display.errorCode == -1 && Display.debugMode2) {
                                Display.startMusic(Display.debugMode2, Display.debugMode2);
                                Display.sendActionA();
                            }
                            break;
                        }
                        if (screen == 32) {
                            openScreen(30);
                            break;
                        }
                        if (screen == 30) {
                            Display.saveProfile();
                            Display.inMenu = true;
                            switchScreen(0);
                            if (Display.errorCode == -1 && Display.debugMode2) {
                                Display.startMusic(Display.debugMode2, Display.debugMode2);
                                Display.sendActionA();
                            }
                            break;
                        }
                        if (screen == 33) {
                            if (Display.flags2) {
                                switchScreen(50);
                                break;
                            }
                            switchScreen(30);
                            break;
                        }
                        if (screen == 55) {
                            if (Display.flags2) {
                                switchScreen(50);
                                break;
                            }
                            switchScreen(32);
                        }
                        break;
                    }
                    switchScreen(0);
                    break;
                }
                if (state == 104) {
                    if (getCurrentScreen() == 2) {
                        switchScreen(7);
                    }
                    break;
                }
                // State 115 belongs to the save screens: the confirmation returns to the slot
                // list, and the slot list returns to the pause menu.
                if (state == 115) {
                    if (screen == 29) {
                        openScreen(28);
                        break;
                    }
                    if (screen == 28) {
                        Display.pendingState(104);
                        openScreen(7);
                    }
                }
                break;
            }
            case -2:
                // -2 looks up the selected row's action on the current slot; it is the left-key
                // action of most lists.
                handleAction(itemOptions[screen][selectedIndex[screen]]);
                break;
            case 100:
                Display.refreshBoard();
                break;
            case 101:
                Display.resetInput();
                buildOnlineMenus();
                switchScreen(30);
                break;
            case 102:
            case 148:
                // 102 opens options from the main menu in the full list area, and 148 opens it
                // from the pause menu as a centered dialog. The flags from buildOptionsMenu are
                // then overridden: 1062 is hidden while inputLocked2 is set, and 139 exactly when
                // the action is 148.
                if (action == 102) {
                    buildOptionsMenu(Display.layoutMetrics[24], Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24]);
                } else {
                    buildOptionsMenu((Display.layoutMetrics[2] - Display.layoutMetrics[41]) / 2, Display.layoutMetrics[41]);
                }
                visibleRows[6] = fitItemCount(6, itemParams[6][2]);
                setSelected(6, indexOfCode(6, 119));
                if (Display.inputLocked2) {
                    setFlag(6, indexOfCode(6, 1062), true);
                }
                setFlag(6, indexOfCode(6, 139), action == 148);
                refreshSelection(6);
                Display.pendingState(90);
                switchScreen(6);
                break;
            case 103:
                buildHelpMenu(Display.layoutMetrics[24], Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24]);
                setCurrentByCode(2, 108);
                break;
            case 105:
                setCurrentByCode(1, 107);
                break;
            case 106:
                Display.quit();
                break;
            case 107:
                Display.inMenu = true;
                switchScreen(0);
                break;
            case 108:
                // Builds the page selector and runs 600 at once, so the first page appears without
                // a key press.
                buildPagesMenu();
                setCurrentByCode(37, 600);
                handleAction(600);
                break;
            case 109:
                Display.showText(198, 197);
                break;
            case 110:
                Display.showText(77, 76);
                break;
            case 111:
                if (Display.inputLocked2) {
                    Display.showText(188, 186);
                    break;
                }
                Display.showText(187, 186);
                break;
            case 112:
                Display.showText(190, 189);
                break;
            case 113:
                if (Display.inputLocked2) {
                    Display.showText(194, 192);
                    break;
                }
                Display.showText(193, 192);
                break;
            case 115:
                Display.setSoundEnabled(true);
                Display.pendingState(30);
                break;
            case 116:
                Display.setSoundEnabled(false);
                Display.pendingState(30);
                break;
            case 117:
                // 117 and 118 make slot 4 skip its next 15 updates. 117 also starts music when
                // animating2 is clear.
                introTicks = 15;
                Display.setSoundEnabled(true);
                if (!Display.animating2) {
                    Display.startMusic(Display.debugMode2, Display.debugMode2);
                    Display.sendActionA();
                }
                break;
            case 118:
                introTicks = 15;
                Display.setSoundEnabled(false);
                break;
            case 122:
                // Rebuilds the continue list while keeping its selection and mask, then opens it
                // on row 190. setCurrent hides row 190 when Display.frameFlags is 0.
                buildBackItem(false, originX, originY);
                setCurrentByCode(36, 190);
                break;
            case 129:
                Display.commitPendingName();
                break;
            case 135:
            case 164:
            case 165:
                break;
            case 136:
                Display.refreshBoard();
                break;
            case 139:
                setCurrentByCode(14, 141);
                break;
            case 140:
                Display.resetScores();
                Display.pendingState(102);
                break;
            case 141:
                Display.pendingState(90);
                switchScreen(6);
                break;
            case 142:
                // Rows count from 1, so picture row 1 starts stage 0.
                TowerDefenseScreen.stage = getSelected() - 1;
                Display.pendingState(70);
                Display.animating2 = true;
                break;
            case 146:
                Display.clearSession();
                Display.commitPendingState();
                TowerDefenseScreen.startPlaying();
                break;
            case 147:
                buildHelpMenu((Display.layoutMetrics[2] - Display.layoutMetrics[41]) / 2, Display.layoutMetrics[41]);
                setCurrentByCode(2, 108);
                break;
            case 149:
                setCurrentByCode(11, 151);
                break;
            case 150:
            case 170:
                // 150 saves progress before leaving and 170 leaves without saving. Both stop the
                // game, clear animating2 and inMenu, and return to the main menu in state 80.
                if (action == 150) {
                    Display.saveProgress();
                }
                Display.stopGame();
                Display.animating2 = false;
                Display.inMenu = false;
                Display.pendingState(80);
                switchScreen(0);
                break;
            case 151:
                switchScreen(7);
                break;
            case 167:
                // Slot 25 puts action 167 on rows 2 to 4, so chapter becomes 0, 1 or 2. The picker
                // then starts on its first picture, and backdrop chapter + 1 is drawn.
                TowerDefenseScreen.chapter = getSelected() - 2;
                buildChapterMenu();
                setSelected(15, indexOfCode(15, 142));
                Display.pendingState(105);
                switchScreen(15);
                Display.drawBackdrop(TowerDefenseScreen.chapter + 1);
                Display.setStatusCode(247);
                break;
            case 168:
                // Resets the board and restores TowerDefenseScreen.state from returnState before
                // changing to state 17. After play restarts, a board selection is cleared only
                // when Board.hold is 0.
                TowerDefenseScreen.buildPending = true;
                Board.reset(0);
                TowerDefenseScreen.state = TowerDefenseScreen.returnState;
                TowerDefenseScreen.updateLayout();
                TowerDefenseScreen.changeState(17);
                if (TowerDefenseScreen.speedUpPrev) {
                    TowerDefenseScreen.speedUp = false;
                }
                Display.setStatusCode(TowerDefenseScreen.hp[TowerDefenseScreen.selectedSlot][2]);
                TowerDefenseScreen.pushMessage(TowerDefenseScreen.hp[TowerDefenseScreen.selectedSlot][2]);
                Display.resetInput();
                TowerDefenseScreen.startPlaying();
                if (Board.hold == 0 && Board.selection >= 0) {
                    Board.selection = -1;
                    TowerDefenseScreen.updateLayout();
                }
                break;
            case 169:
                TowerDefenseScreen.selectSlot(TowerDefenseScreen.selectedSlot);
                break;
            case 171:
                // Commits the pending state and shows InfoScreen text 227 for the current level
                // before play restarts.
                Display.commitPendingState();
                InfoScreen.textId = 227;
                InfoScreen.show(TowerDefenseScreen.levelId, true);
                TowerDefenseScreen.startPlaying();
                break;
            case 172:
                // Save flow: 172 opens the slot list in state 115. Its rows run 179 or 180 into
                // the confirmation, which opens on row 178, and 177 saves into the chosen slot.
                buildSlotMenu((Display.layoutMetrics[2] - Display.layoutMetrics[41]) / 2, Display.layoutMetrics[41]);
                Display.pendingState(115);
                switchScreen(28);
                break;
            case 173:
                buildRestartConfirm();
                setCurrentByCode(27, 176);
                break;
            case 175:
                // The restart goes back to startLevel first; after play starts,
                // Display.currentLevel is applied and the layout is refreshed.
                TowerDefenseScreen.restartFrom(TowerDefenseScreen.startLevel);
                Display.commitPendingState();
                TowerDefenseScreen.startPlaying();
                TowerDefenseScreen.applyLevel(Display.currentLevel);
                TowerDefenseScreen.updateLayout();
                break;
            case 176:
                openScreen(7);
                break;
            case 177: {
                // getSlotSelection gives row 1 or 2 of the slot list, so the save goes to slot 4
                // or 5. The row label becomes 245 or 246, the same codes buildSlotMenu uses for
                // slots whose frameTable entry is not -1.
                int slot = getSlotSelection(28);
                Display.saveToSlot(slot + 3);
                setSlotName(slot, slot + 245 - 1);
                switchScreen(28);
                break;
            }
            case 178:
                switchScreen(28);
                break;
            case 451:
            case 452:
            case 453:
            case 454:
            case 455:
            case 456:
            case 457:
            case 458:
            case 459:
            case 460:
            case 461:
            case 462:
            case 463:
            case 464:
            case 465:
            case 466:
            case 467:
                Display.showText(67, 67);
                break;
            case 475:
            case 476:
            case 478:
            case 479:
                Display.showText(67, 67);
                break;
            case 500:
                // With a best score stored, waiting dialog 436 is shown, its width is measured
                // with frames 1 loaded, and the scores are sent.
                if (Display.bestScoreSet) {
                    Display.errorCode = 436;
                    Display.loadFrames(1);
                    Display.messageWidth = Display.textWidth(Display.getEntry(Display.errorCode));
                    Display.sendScores();
                    break;
                }
                // Otherwise a stored account with submission on logs in at once through 513;
                // failing both, the login slot opens on its name row.
                if (Display.canSubmit && Display.accountId != null && Display.accountId.length() > 0) {
                    handleAction(513);
                    break;
                }
                switchScreen(32);
                setCurrentByCode(32, 503);
                break;
            case 501:
                // downPressed marks this wait as a leaderboard fetch. While it is set, update
                // keeps the wait timer from expiring, and the 530 result builds the board texts.
                Display.errorCode = 436;
                Display.loadFrames(1);
                Display.messageWidth = Display.textWidth(Display.getEntry(Display.errorCode));
                Display.downPressed = true;
                Display.fetchLeaderboards();
                break;
            case 502:
                setCurrentByCode(34, 451);
                handleAction(451);
                Display.showText(67, 67);
                break;
            case 503:
            case 525:
                // Unless exitAfterSave is set, a TextEditor opens prefilled with playerName, its
                // cursor on the last character and its case taken from that character, and the
                // state moves to 114. With exitAfterSave set, the -10 view is shown instead, and
                // paint draws accountId there.
                if (!Display.exitAfterSave) {
                    Display.currentCommand = action;
                    Display.activeForm = new TextEditor(16, 1);
                    if (Display.playerName != null && Display.playerName.length() > 0) {
                        Display.activeForm.text = Display.playerName;
                        Display.activeForm.cursor = Display.activeForm.text.length() - 1;
                        Display.activeForm.caseMode = Display.activeForm.isUpperCase(Display.activeForm.text.charAt(Display.activeForm.cursor));
                        Display.activeForm.refresh();
                    }
                    Display.pendingState(114);
                    break;
                }
                scrollOffset = 0;
                Display.errorCode = -10;
                Display.currentIndex = 451;
                break;
            case 504:
            case 526:
                if (!Display.exitAfterSave) {
                    // Same as 503 for Display.inputText with TextEditor(30, 2). The fallback view
                    // here is -20, which draws accountName.
                    Display.currentCommand = action;
                    Display.activeForm = new TextEditor(30, 2);
                    if (Display.inputText != null && Display.inputText.length() > 0) {
                        Display.activeForm.text = Display.inputText;
                        Display.activeForm.cursor = Display.activeForm.text.length() - 1;
                        Display.activeForm.caseMode = Display.activeForm.isUpperCase(Display.activeForm.text.charAt(Display.activeForm.cursor));
                        Display.activeForm.refresh();
                    }
                    Display.pendingState(114);
                    break;
                }
                scrollOffset = 0;
                Display.errorCode = -20;
                Display.currentIndex = 452;
                break;
            case 505:
            case 529:
                // Copies playerName into inputLabel (null stays null) and opens the name-lookup
                // slot 55 on row 550.
                Display.inputLabel = null;
                if (Display.playerName != null) {
                    Display.inputLabel = Display.playerName;
                } else {
                    Display.inputLabel = null;
                }
                setCurrentByCode(55, 550);
                break;
            case 506:
            case 527:
                Display.bestScoreSet = false;
                Display.clearAccount();
                setCurrentByCode(33, 503);
                break;
            case 508:
                Display.canSubmit = true;
                break;
            case 509:
                Display.canSubmit = false;
                break;
            case 511:
                Display.currentCommand = 511;
                Display.activeForm = new TextEditor(256, 3);
                if (Display.creditsText != null && Display.creditsText.length() > 0) {
                    Display.activeForm.text = Display.creditsText;
                    Display.activeForm.cursor = Display.activeForm.text.length() - 1;
                    Display.activeForm.caseMode = Display.activeForm.isUpperCase(Display.activeForm.text.charAt(Display.activeForm.cursor));
                    Display.activeForm.refresh();
                }
                Display.pendingState(114);
                break;
            case 512:
                // Registration check: dialog 442 when the name or input text is empty, 447 when
                // only creditsText is empty, and otherwise confirmation 435 with text 434.
                if (Display.playerName != null && Display.playerName.compareTo("") != 0 && Display.inputText != null && Display.inputText.compareTo("") != 0) {
                    if (Display.creditsText != null && Display.creditsText.compareTo("") != 0) {
                        Display.currentIndex = 434;
                        Display.errorCode = 435;
                        break;
                    }
                    Display.errorCode = 447;
                    break;
                }
                Display.errorCode = 442;
                break;
            case 513:
            case 530:
                // With name and input present this raises 435, sets hasCharacter and calls update
                // at once. update sees hasCharacter, switches to waiting code 436 and sends a
                // registration from slot 33 or a login otherwise, with no key press needed.
                if (Display.playerName != null && Display.inputText != null && Display.playerName.length() != 0 && Display.inputText.length() != 0) {
                    Display.currentIndex = 434;
                    Display.errorCode = 435;
                    Display.hasCharacter = true;
                    update();
                    Display.setCursor(67, 67);
                    break;
                }
                Display.errorCode = 442;
                break;
            case 550:
                Display.currentCommand = action;
                Display.activeForm = new TextEditor(16, 1);
                if (Display.inputLabel != null && Display.inputLabel.length() > 0) {
                    Display.activeForm.text = Display.inputLabel;
                    Display.activeForm.cursor = Display.activeForm.text.length() - 1;
                    Display.activeForm.caseMode = Display.activeForm.isUpperCase(Display.activeForm.text.charAt(Display.activeForm.cursor));
                    Display.activeForm.refresh();
                }
                Display.pendingState(114);
                break;
            case 551:
                // A name lookup needs a non-empty inputLabel; otherwise dialog 443 is shown.
                if (Display.inputLabel != null && Display.inputLabel.length() != 0) {
                    Display.errorCode = 436;
                    Display.loadFrames(1);
                    Display.messageWidth = Display.textWidth(Display.getEntry(Display.errorCode));
                    Display.sendNameLookup();
                    break;
                }
                Display.errorCode = 443;
                break;
            case 600:
                Display.showText(201, 197);
                break;
            case 601:
                Display.showText(203, 197);
                break;
            case 602:
                Display.showText(205, 197);
                break;
            case 603:
                Display.showText(207, 197);
                break;
            case 604:
                Display.showText(209, 197);
                break;
            case 605:
                Display.showText(211, 197);
                break;
            case 1062:
                if (!Display.inputLocked2) {
                    buildLanguageMenu(true, Display.animating2 ? (Display.layoutMetrics[2] - Display.layoutMetrics[41]) / 2 : Display.layoutMetrics[24],
                            Display.animating2 ? Display.layoutMetrics[41] : Display.layoutMetrics[2] - Display.layoutMetrics[22] - Display.layoutMetrics[24]);
                    openScreen(8);
                }
                break;
            case 1063:
            case 1064:
            case 1065:
            case 1066:
            case 1067:
            case 1068:
            case 1069:
                // Language actions 1063 to 1069 pick packs 0 to 6 by their offset from 1063.
                // Settings are saved first with any exception ignored; then texts and fonts are
                // unloaded and all seven packs reloaded. In state 20 loading finishes; otherwise
                // options reopen.
                Display.introOffset = action;
                try {
                    Display.saveSettings();
                } catch (Exception e) {
                }
                Display.unloadTexts();
                Display.unloadFonts();
                Display.setPack(action - 1063);
                Display.loadPack(0);
                Display.loadPack(1);
                Display.loadPack(2);
                Display.loadPack(3);
                Display.loadPack(4);
                Display.loadPack(5);
                Display.loadPack(6);
                if (Display.getCurrentState() == 20) {
                    Display.finishLoading();
                    break;
                }
                switchScreen(6);
                break;
            default:
                // Either slot-list row opens the save confirmation on row 178.
                if (action >= 179 && action <= 180) {
                    buildSaveConfirm();
                    setCurrentByCode(29, 178);
                    break;
                }
                // Slot 36 rows 1 to 3 carry 190 to 192, so row r loads slot r + 2, matching the
                // save in 177: continue row 2 reads slot 4, which save row 1 wrote. The chapter
                // and stage come from Display.frameStarts, and state 70 is requested with
                // returnState 7.
                if (action >= 190 && action <= 192) {
                    Display.loadFromSlot(3 + getSelected() - 1);
                    TowerDefenseScreen.chapter = Display.frameStarts[0];
                    TowerDefenseScreen.stage = Display.frameStarts[1];
                    TowerDefenseScreen.restored = true;
                    TowerDefenseScreen.returnState = 7;
                    Display.pendingState(70);
                    Display.animating2 = true;
                }
                break;
        }
        if (Display.isKeyPressed(20512L) || Display.isKeyPressed(8192L)) {
            Display.clearSession();
        }
    }

    /**
     * Per-frame input step. A Display.errorCode other than -1 means a dialog owns input and the
     * slot beneath is not updated. Otherwise difficulty is cleared and the current slot is
     * updated.
     */
    static void update() {
        if (Display.errorCode != -1) {
            // difficulty records which waiting code is showing. Entering 436 or 454 from anything
            // else restarts the timer by copying bestTime2 into elapsedTicks and clears debugMode;
            // every other code sets difficulty to -1.
            if (Display.errorCode != 436 && Display.errorCode != 454) {
                Display.difficulty = -1;
            } else if (Display.difficulty != Display.errorCode) {
                Display.elapsedTicks = Display.bestTime2;
                Display.debugMode = false;
                Display.difficulty = Display.errorCode;
            }
            switch (Display.errorCode) {
                // Message dialogs -10, -20, 65, 442, 447, 455, 456 and 443 close on mask 8192L,
                // while 67 and 531 close on mask 32L.
                case -20:
                case -10:
                    Display.setCursor(67, 65);
                    if (Display.isKeyPressed(8192L)) {
                        Display.errorCode = -1;
                    }
                    break;
                case 65:
                case 442:
                case 447:
                case 455:
                case 456:
                    Display.setCursor(67, 65);
                    if (Display.isKeyPressed(8192L)) {
                        Display.errorCode = -1;
                        return;
                    }
                    break;
                case 67:
                case 531:
                    Display.setCursor(67, 67);
                    if (Display.isKeyPressed(32L)) {
                        Display.errorCode = -1;
                        return;
                    }
                    break;
                case 435:
                    Display.setCursor(431, 432);
                    if (Display.isKeyPressed(8192L)) {
                        Display.errorCode = -1;
                        Display.currentIndex = -1;
                        return;
                    }
                    // Without hasCharacter, the dialog waits for mask 4096L, unless a stored
                    // account with submission on lets it send at once. Sending switches to waiting
                    // code 436 and chooses a registration for slot 33 and a login otherwise.
                    if (!Display.hasCharacter && !Display.isKeyPressed(4096L) && (!Display.canSubmit || Display.accountId == null || Display.accountId.length() <= 0)) {
                        break;
                    }
                    Display.hasCharacter = false;
                    Display.errorCode = 436;
                    Display.loadFrames(1);
                    Display.messageWidth = Display.textWidth(Display.getEntry(Display.errorCode));
                    if (currentScreen == 33) {
                        Display.sendRegistration();
                        return;
                    }
                    Display.sendLogin();
                    return;
                case 436:
                case 454:
                    // downPressed keeps restarting the timer, so only other waits can let
                    // bestTime2 run more than 60000 past elapsedTicks. Passing that limit sets
                    // debugMode and restarts the timer. updateConnection runs on every frame of
                    // the wait.
                    if (Display.downPressed) {
                        Display.elapsedTicks = Display.bestTime2;
                    }
                    if (Display.bestTime2 - Display.elapsedTicks > 60000L) {
                        Display.debugMode = true;
                        Display.elapsedTicks = Display.bestTime2;
                    }
                    Display.setCursor(67, 67);
                    Display.updateConnection();
                    return;
                case 440:
                    Display.setCursor(67, 65);
                    if (Display.isKeyPressed(8192L)) {
                        Display.errorCode = -1;
                        Display.downPressed = false;
                        // With gameOver set, slot 33 moves on to 50 or 32 depending on flags2.
                        // Back on the main menu, music restarts when debugMode2 is set.
                        int screen = currentScreen;
                        if (Display.gameOver) {
                            Display.gameOver = false;
                            if (screen == 33) {
                                if (Display.flags2) {
                                    setCurrent(50, -1);
                                } else {
                                    setCurrent(32, -1);
                                }
                            }
                        }
                        if (screen == 0 && Display.debugMode2) {
                            Display.startMusic(Display.debugMode2, Display.debugMode2);
                            Display.sendActionA();
                        }
                        return;
                    }
                    break;
                case 443:
                    Display.setCursor(67, 65);
                    if (Display.isKeyPressed(8192L)) {
                        Display.errorCode = -1;
                        return;
                    }
                    break;
                case 526:
                    // 526 closes on mask 20512L and returns to slot 50 or 32 depending on flags2.
                    Display.setCursor(64, 67);
                    if (Display.isKeyPressed(20512L)) {
                        Display.currentIndex = -1;
                        Display.errorCode = -1;
                        if (Display.flags2) {
                            switchScreen(50);
                            return;
                        }
                        switchScreen(32);
                        return;
                    }
                    break;
                case 529:
                    Display.setCursor(64, 65);
                    // 529 offers two ways out: mask 8192L rebuilds the online slots and opens 50
                    // or 30 depending on flags2, while mask 20512L sets gameOver and sends the
                    // login again.
                    if (Display.isKeyPressed(8192L)) {
                        Display.gameOver = false;
                        Display.errorCode = -1;
                        Display.currentIndex = -1;
                        buildOnlineMenus();
                        if (Display.flags2) {
                            switchScreen(50);
                            return;
                        }
                        switchScreen(30);
                        return;
                    }
                    if (Display.isKeyPressed(20512L)) {
                        Display.gameOver = true;
                        Display.errorCode = 436;
                        Display.loadFrames(1);
                        Display.messageWidth = Display.textWidth(Display.getEntry(Display.errorCode));
                        Display.sendLogin();
                        return;
                    }
                    break;
                case 530:
                    Display.setCursor(64, 67);
                    if (Display.isKeyPressed(20512L)) {
                        Display.gameOver = false;
                        int screen = currentScreen;
                        if (screen == 33) {
                            // After registering from slot 33 with text 434, the next dialog is 529
                            // with text 427; otherwise the main menu opens.
                            if (Display.currentIndex == 434) {
                                Display.currentIndex = 427;
                                Display.errorCode = 529;
                                return;
                            }
                            Display.currentIndex = -1;
                            Display.errorCode = -1;
                            setCurrent(0, -1);
                            if (Display.errorCode == -1 && Display.debugMode2) {
                                Display.startMusic(Display.debugMode2, Display.debugMode2);
                                Display.sendActionA();
                                return;
                            }
                        } else {
                            // From slot 55 the next dialog is 526 with text 525.
                            if (screen == 55) {
                                Display.currentIndex = 525;
                                Display.errorCode = 526;
                                return;
                            }
                            Display.currentIndex = -1;
                            Display.errorCode = -1;
                            if (Display.downPressed) {
                                Display.downPressed = false;
                                scrollOffset = 0;
                                setCurrentByCode(35, 475);
                                handleAction(475);
                                Display.showText(67, 67);
                                // Fills up to four board texts from Display.eventQueue, one
                                // String[][] per board. The leaderboard slot 35 is opened on its
                                // first page beforehand.
                                for (int board = 0; board < 4; board++) {
                                    Display.leaderboardNames[board] = "";
                                }
                                if (Display.eventQueue != null) {
                                    String label = Display.getEntryText(178);
                                    for (int board = 0; board < Display.eventQueue.size() && board < 4; board++) {
                                        boolean first = true;
                                        Display.charCodes[board] = 0;
                                        String[][] rows = (String[][]) Display.eventQueue.elementAt(board);
                                        // Row 0 of each table is skipped. Each entry writes
                                        // columns 0 and 3 on one line and the label with column 2
                                        // on the next. charCodes counts entries and is doubled
                                        // because each entry takes two lines, so three entries
                                        // give 6.
                                        for (int row = 0; row < Display.maxEntries && row < rows.length - 1; row++) {
                                            if (!first) {
                                                Display.leaderboardNames[board] = new StringBuffer().append(Display.leaderboardNames[board]).append("\n").toString();
                                            } else {
                                                first = false;
                                            }
                                            Display.leaderboardNames[board] = new StringBuffer().append(Display.leaderboardNames[board]).append(rows[row + 1][0]).append(". ")
                                                    .append(rows[row + 1][3]).append("\n").append("   ").append(label)
                                                    .append(": ").append(rows[row + 1][2]).toString();
                                            Display.charCodes[board]++;
                                        }
                                        Display.charCodes[board] <<= 1;
                                    }
                                    return;
                                }
                            } else {
                                switchScreen(0);
                                if (Display.errorCode == -1 && Display.debugMode2) {
                                    Display.startMusic(Display.debugMode2, Display.debugMode2);
                                    Display.sendActionA();
                                }
                            }
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        Display.difficulty = -1;
        updateScreen(currentScreen);
    }

    /**
     * Moves the selection of one slot and maps key presses to actions. It recurses into an
     * embedded slot when that row is selected.
     */
    private static void updateScreen(int screen) {
        int[] codes = itemCodes[screen];
        int leftKey = itemCount(screen) + 1;
        int rightKey = itemCount(screen) + 2;
        frameCounter++;
        repeatDelay--;
        // A selection of 0 or less is reset to the first shown row.
        if (selectedIndex[screen] <= 0) {
            selectedIndex[screen] = firstEnabled(screen);
        }
        // Only the top slot counts down the nudge offsets, so a slot updated through recursion
        // does not count them twice.
        if (currentScreen == screen) {
            touchX--;
            touchY--;
            cursorX--;
            cursorY--;
        }
        // After a sound choice, slot 4 returns here until introTicks drops below zero; starting
        // from 15, that is 15 calls. The counters above still advance.
        if (screen == 4 && --introTicks >= 0) {
            return;
        }
        switch (itemLayout[screen]) {
            case 1001:
            case 1002:
            case 1003:
            case 1005: {
                boolean moved = false;
                boolean backPressed;
                boolean forwardPressed;
                boolean vertical;
                // Lists use one pair of key masks for back and forward, the sideways layouts 1002,
                // 1003 and 1005 use another, and the axis picks which nudge offset a move sets.
                if (itemLayout[screen] != 1002 && itemLayout[screen] != 1003 && itemLayout[screen] != 1005) {
                    backPressed = Display.isKeyDown(131076L) || Display.isKeyPressed(131076L);
                    forwardPressed = Display.isKeyDown(262400L) || Display.isKeyPressed(262400L);
                    vertical = true;
                } else {
                    backPressed = Display.isKeyDown(32784L) || Display.isKeyPressed(32784L);
                    forwardPressed = Display.isKeyDown(65600L) || Display.isKeyPressed(65600L);
                    vertical = false;
                }
                // A move happens only while repeatDelay is below zero. It is decremented before
                // this test and set to 4 after a move, so a held key moves on every fifth update.
                if (backPressed && repeatDelay < 0) {
                    if (vertical) {
                        setTouchOffset(6, 0);
                    } else {
                        setCursorOffset(6, 0);
                    }
                    int previous = previousEnabled(screen, selectedIndex[screen]);
                    if (previous != -1) {
                        scrollOffset = 0;
                        // Moving above the window makes the new row its first one.
                        if (previous < firstVisible[screen]) {
                            firstVisible[screen] = previous;
                        }
                        selectedIndex[screen] = previous;
                        moved = true;
                        repeatDelay = 4;
                    }
                    // The 1005 picker sets status 247 on every sideways press, whether or not the
                    // selection moved.
                    if (!vertical && itemLayout[screen] == 1005) {
                        Display.setStatusCode(247);
                    }
                }
                if (forwardPressed && repeatDelay < 0) {
                    if (vertical) {
                        setTouchOffset(0, 6);
                    } else {
                        setCursorOffset(0, 6);
                    }
                    int next = nextEnabled(screen, selectedIndex[screen]);
                    if (next != -1) {
                        scrollOffset = 0;
                        // Moving past the last shown row slides the window down by one shown row.
                        // A -1 from advanceEnabled means the window already reaches the end, so it
                        // stays put.
                        int lastShown = advanceEnabled(screen, firstVisible[screen], visibleRows[screen] - 1);
                        if (next > lastShown && lastShown != -1) {
                            firstVisible[screen] = nextEnabled(screen, firstVisible[screen]);
                        }
                        selectedIndex[screen] = next;
                        moved = true;
                        repeatDelay = 4;
                    }
                    if (!vertical && itemLayout[screen] == 1005) {
                        Display.setStatusCode(247);
                    }
                }
                // When the selected row embeds another slot, that slot is updated too. repeatDelay
                // is raised first so the nested decrement does not speed up key repeat.
                if (isSubmenu(codes[selectedIndex[screen]])) {
                    repeatDelay++;
                    updateScreen(submenuIndex(codes[selectedIndex[screen]]));
                }
                // Sideways selectors run the newly selected row's action on every move, so a
                // choice takes effect at once.
                if (moved && itemLayout[screen] == 1003) {
                    handleAction(itemOptions[screen][selectedIndex[screen]]);
                }
                // The pagers 37, 34 and 35 ignore the left-key mask. A right key labelled 67 does
                // nothing and also skips the soft-key refresh below.
                boolean pager = screen == 37 || screen == 34 || screen == 35;
                if (Display.isKeyPressed(20512L) && !pager) {
                    handleAction(itemOptions[screen][leftKey]);
                    return;
                }
                if (Display.isKeyPressed(8192L)) {
                    if (codes[rightKey] != 67) {
                        handleAction(itemOptions[screen][rightKey]);
                        return;
                    }
                    break;
                }
                // On an embedded row, or on row 244 outside slot 28, a left key labelled 64 is
                // shown as 67.
                boolean hideSelect = isSubmenu(codes[selectedIndex[screen]]) || (codes[selectedIndex[screen]] == 244 && screen != 28);
                if (hideSelect && codes[leftKey] == 64) {
                    Display.setCursor(67, codes[rightKey]);
                    return;
                }
                Display.setCursor(codes[leftKey], codes[rightKey]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Mirrors update: with a dialog code set, only that dialog is drawn; otherwise the current
     * slot is drawn at offset 0.
     */
    public static void paint(Graphics graphics) {
        if (Display.errorCode != -1) {
            switch (Display.errorCode) {
                case -20:
                case -10: {
                    Display.loadFrames(257);
                    if (Display.currentIndex != -1) {
                        Display.drawText(graphics, Display.currentIndex, Display.layoutMetrics[1] / 2, Display.layoutMetrics[2] >> 2, 3);
                    }
                    // -10 shows accountId and -20 shows accountName on a highlight bar at mid
                    // screen. Text wider than the screen runs as a marquee.
                    short[] glyphs = Display.toGlyphs(Display.errorCode == -10 ? Display.accountId : Display.accountName);
                    int width = Display.textWidth(glyphs);
                    drawHighlight(graphics, Display.sprites[77], Display.layoutMetrics[1] >> 1, Display.layoutMetrics[2] >> 1, Display.layoutMetrics[1], Display.fontHeight);
                    if (width > Display.layoutMetrics[1]) {
                        int offset = scrollOffset;
                        // Marquee step: with a screen 300 wide and text 400 wide, the reset to 20
                        // happens when scrollOffset reaches -121, since -121 + 400 = 279 < 280.
                        if (--scrollOffset + width < Display.layoutMetrics[1] - 20) {
                            scrollOffset = 20;
                        }
                        Display.drawGlyphs(graphics, glyphs, offset + Display.layoutMetrics[68], Display.layoutMetrics[2] >> 1, 6);
                        return;
                    }
                    Display.drawGlyphs(graphics, glyphs, Display.layoutMetrics[1] >> 1, Display.layoutMetrics[2] >> 1, 3);
                    break;
                }
                case 67:
                    Display.drawDialog(graphics, Display.errorCode, 67, 67, true);
                    return;
                case 435: {
                    // drawDialog returns the dialog height, and the extra text is centered at half
                    // of it.
                    int dialogHeight = Display.drawDialog(graphics, Display.errorCode, 431, 432, false);
                    if (Display.currentIndex != -1) {
                        Display.loadFrames(257);
                        int width = Display.textWidth(Display.getEntry(Display.currentIndex));
                        if (width > Display.layoutMetrics[1]) {
                            int offset = scrollOffset;
                            if (--scrollOffset + width < Display.layoutMetrics[1] - 20) {
                                scrollOffset = 20;
                            }
                            Display.drawText(graphics, Display.currentIndex, offset + Display.layoutMetrics[68], dialogHeight >> 1, 6);
                            return;
                        }
                        Display.drawText(graphics, Display.currentIndex, Display.layoutMetrics[1] / 2, dialogHeight >> 1, 3);
                        return;
                    }
                    break;
                }
                case 436:
                case 454:
                    // The waiting view resets the clip to the full screen and advances charIndex2
                    // on every frame.
                    graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                    Display.charIndex2++;
                    Display.drawWaiting(graphics, Display.errorCode, Display.screenWidth >> 1, Display.screenHeight >> 1, Display.charIndex2);
                    return;
                case 440: {
                    int dialogHeight = Display.drawDialog(graphics, Display.errorCode, 67, 65, false);
                    if (Display.currentIndex != -1) {
                        Display.loadFrames(1);
                        Display.drawText(graphics, Display.currentIndex, Display.layoutMetrics[1] / 2, dialogHeight >> 1, 3);
                    }
                    return;
                }
                case 442:
                case 447:
                case 455:
                case 456:
                    Display.drawMessage(graphics, Display.errorCode, 67, 65);
                    return;
                case 443:
                    Display.drawMessage(graphics, Display.errorCode, 67, 65);
                    return;
                case 526: {
                    int dialogHeight = Display.drawDialog(graphics, Display.errorCode, 64, 67, false);
                    if (Display.currentIndex != -1) {
                        Display.loadFrames(1);
                        Display.drawText(graphics, Display.currentIndex, Display.layoutMetrics[1] / 2, dialogHeight >> 1, 3);
                    }
                    return;
                }
                case 529: {
                    int dialogHeight = Display.drawDialog(graphics, Display.errorCode, 64, 65, false);
                    if (Display.currentIndex != -1) {
                        Display.loadFrames(1);
                        Display.drawText(graphics, Display.currentIndex, Display.layoutMetrics[1] / 2, dialogHeight >> 1, 3);
                    }
                    return;
                }
                case 530:
                    Display.drawDialog(graphics, Display.errorCode, 64, 67, false);
                    return;
                case 531:
                    Display.drawMessage(graphics, Display.errorCode, 67, 67);
                    return;
                default:
                    break;
            }
            return;
        }
        paintScreen(graphics, currentScreen, -1, 0);
    }

    /**
     * Draws one slot according to its layout. parent is -1 for the top slot and the embedding slot
     * otherwise. offsetY shifts a whole list or, for the sideways layouts, is the row's center
     * line. Nothing is drawn while Display.sprites is null.
     */
    public static void paintScreen(Graphics graphics, int screen, int parent, int offsetY) {
        if (Display.sprites == null) {
            return;
        }
        int[] codes = itemCodes[screen];
        int[] params = itemParams[screen];
        int enabled = enabledCount(screen);
        switch (itemLayout[screen]) {
            case 1001: {
                int maxRows = visibleRows[screen];
                int rows = maxRows <= enabled ? maxRows : enabled;
                int rowHeight = params[3];
                int centerX = params[0];
                Display.loadFrames(params[5]);
                // The list is centered in its area: with 4 rows of height 30 and font 20, halfList
                // is (3 * 30 + 20) / 2 = 55, so the first row starts 55 above the area's middle. A
                // title moves both the middle and the rows down by half its height.
                int halfList = ((rows - 1) * params[3] + Display.fontHeight) / 2;
                int rowTop = offsetY + (params[1] + params[2] / 2 - halfList);
                int listCenter = params[1] + params[2] / 2;
                int titleHeight = 0;
                int title = itemCodes[screen][0];
                if (title != 67) {
                    titleHeight = Display.countLines(title, params[8] - (params[9] << 1)) * Display.fontHeight + (params[9] << 1);
                    listCenter += titleHeight / 2;
                    rowTop += titleHeight / 2;
                }
                // Scroll arrows and title raising apply only when fewer rows fit than are shown.
                boolean scrollable = maxRows < enabled;
                if (params[7] == 1) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Display.layoutMetrics[1], Display.layoutMetrics[2]);
                    Display.fillGradient(graphics, 0, Display.layoutMetrics[1], Display.layoutMetrics[2] / 2, Display.layoutMetrics[2], 16777215, 14799281);
                }
                short arrowHeight = Display.sprites[74].frameSizes[19];
                // If the down arrow would come within its own height plus 8 of the bottom, the
                // list is lifted by a fifth of the arrow height.
                if (listCenter + halfList + params[4] + offsetY + arrowHeight > Display.layoutMetrics[2] - arrowHeight - 4 - 4) {
                    rowTop -= arrowHeight / 5;
                    listCenter -= arrowHeight / 5;
                }
                if (title != 67) {
                    int titleY = params[1] - Display.fontHeight / 2;
                    boolean titleRaised = false;
                    int listTop = listCenter - halfList - params[4] + offsetY;
                    // A scrolling list with room above raises the title by one line. With only two
                    // rows, the title is instead centered in the space above the list.
                    if (scrollable && listTop > titleY + Display.fontHeight) {
                        titleY -= Display.fontHeight;
                        titleRaised = true;
                    }
                    if (rows == 2 && scrollable) {
                        titleY = listTop / 2 - titleHeight / 2 - 4;
                    }
                    // A raised title gets a filled band while animating2 is clear. The band's
                    // height comes from header frame 0 or 1, chosen by the same layoutMetrics[26]
                    // test used for the origins.
                    if (titleRaised && !Display.animating2) {
                        boolean tall = Display.layoutMetrics[2] >= Display.layoutMetrics[26];
                        graphics.setColor(16777215);
                        int width = Display.layoutMetrics[1];
                        Sprite header = Display.sprites[78];
                        int frame = tall ? 0 : 1;
                        graphics.fillRect(0, 0, width, header.frameHeights[frame]);
                    }
                    Display.loadFrames(params[6]);
                    Display.drawWrappedText(graphics, title, centerX - params[8] / 2 + params[9], titleY, params[8] - (params[9] << 1), titleHeight, 0, 3);
                }
                if (scrollable) {
                    int bounce = bounce(frameCounter, 4);
                    int top = listCenter - halfList - params[4] + offsetY;
                    int bottom = listCenter + halfList + params[4] + offsetY;
                    // An arrow shows only when the selection can still move that way.
                    if (selectedIndex[screen] != firstEnabled(screen)) {
                        drawUpArrow(graphics, params[0], top, bounce);
                    }
                    if (selectedIndex[screen] != lastEnabled(screen)) {
                        drawDownArrow(graphics, params[0], bottom, bounce);
                    }
                }
                int highlightWidth = Display.layoutMetrics[1];
                int item = firstVisible[screen];
                int row = 0;
                while (row < rows) {
                    int y = rowTop + row * rowHeight;
                    int x = params[0];
                    // An embedded row is painted by recursion at the row's center. While it is
                    // selected, currentScreen is switched to the embedded slot so the nested 1003
                    // painter draws its arrows, then restored. Because parent is set, the nested
                    // call keeps the row font loaded here.
                    if (isSubmenu(codes[item])) {
                        int savedScreen = currentScreen;
                        int submenu = submenuIndex(codes[item]);
                        Display.loadFrames(params[5]);
                        int centerY = y + (Display.fontHeight >> 1);
                        if (item == selectedIndex[screen]) {
                            currentScreen = submenu;
                            drawHighlight(graphics, Display.sprites[77], x, centerY, highlightWidth, Display.fontHeight);
                            Display.loadFrames(params[6]);
                        }
                        paintScreen(graphics, submenu, screen, centerY);
                        currentScreen = savedScreen;
                    } else {
                        Display.loadFrames(params[5]);
                        int centerY = y + (Display.fontHeight >> 1);
                        int labelWidth = Display.textWidth(Display.getEntry(codes[item]));
                        // Each row is clipped to its own band. Wider labels are clipped further
                        // inside the layoutMetrics[68] margins and drawn from the marquee offset.
                        graphics.setClip(0, centerY - Display.fontHeight / 2 + Display.fontHeight % 2, Display.layoutMetrics[1], Display.fontHeight);
                        int scroll = 0;
                        if (item == selectedIndex[screen]) {
                            drawHighlight(graphics, Display.sprites[77], x, centerY + Display.fontHeight % 2, highlightWidth, Display.fontHeight);
                            Display.loadFrames(params[6]);
                            if (labelWidth > Display.layoutMetrics[1]) {
                                scroll = scrollOffset;
                                if (--scrollOffset + labelWidth < Display.layoutMetrics[1] - 20) {
                                    scrollOffset = 20;
                                }
                            }
                            // On slot 36 the soft keys follow the selected row: rows coded 244
                            // show left label 67, and other rows show 64.
                            if (screen == 36) {
                                if (codes[item] == 244) {
                                    Display.setCursor(67, 65);
                                } else {
                                    Display.setCursor(64, 65);
                                }
                            }
                        }
                        if (labelWidth > Display.layoutMetrics[1]) {
                            graphics.setClip(Display.layoutMetrics[68], centerY - Display.fontHeight / 2 + Display.fontHeight % 2, Display.layoutMetrics[1] - 2 * Display.layoutMetrics[68],
                                    Display.fontHeight);
                        }
                        if (codes[item] == 237) {
                            Display.loadFrames(513);
                        }
                        if (labelWidth > Display.layoutMetrics[1]) {
                            Display.drawText(graphics, codes[item], scroll + Display.layoutMetrics[68], centerY, 6);
                        } else {
                            Display.drawText(graphics, codes[item], x, centerY, 3);
                        }
                        graphics.setClip(0, 0, Display.layoutMetrics[1], Display.layoutMetrics[2]);
                    }
                    row++;
                    // Rows advance over shown rows only, so hidden rows leave no gap.
                    item = nextEnabled(screen, item);
                }
                break;
            }
            // Only the selected row is drawn, centered at params[0] on offsetY. Its font params[3]
            // is loaded only when the slot is drawn on its own.
            case 1003: {
                int item = selectedIndex[screen];
                short leftWidth = Display.sprites[74].frameSizes[16];
                short rightWidth = Display.sprites[74].frameSizes[16];
                if (parent == -1) {
                    Display.loadFrames(params[3]);
                }
                short[] glyphs = Display.getEntry(codes[item]);
                int labelWidth = Display.textWidth(glyphs);
                // Labels wider than the screen less 3/2 of both arrow widths scroll inside a clip
                // inset by 2/3 of those widths.
                if (labelWidth > Display.layoutMetrics[1] - 3 * (leftWidth + rightWidth) / 2) {
                    int scroll = scrollOffset;
                    if (--scrollOffset + labelWidth < Display.layoutMetrics[1] - 3 * (leftWidth + rightWidth) / 2 - 20) {
                        scrollOffset = 20;
                    }
                    graphics.setClip(2 * (leftWidth + rightWidth) / 3, offsetY - Display.fontHeight / 2 + Display.fontHeight % 2, Display.layoutMetrics[1] - 4 * (leftWidth + rightWidth) / 3,
                            Display.fontHeight);
                    Display.drawGlyphs(graphics, glyphs, scroll + (leftWidth + rightWidth) + Display.layoutMetrics[68], offsetY, 6);
                    graphics.setClip(0, 0, Display.layoutMetrics[1], Display.layoutMetrics[2]);
                } else {
                    Display.drawGlyphs(graphics, glyphs, params[0], offsetY, 3);
                }
                // Arrows are drawn only for the current slot, which is why paintScreen switches
                // currentScreen for a selected embedded row. They sit params[2]/2 to either side,
                // and the pagers 34 and 35 bounce by 2 instead of 4.
                if (currentScreen == screen) {
                    int left = params[0] - params[2] / 2;
                    int right = params[0] + params[2] / 2;
                    int range = 4;
                    if (screen == 34 || screen == 35) {
                        range = 2;
                    }
                    int bounce = bounce(frameCounter, range);
                    if (selectedIndex[screen] != firstEnabled(screen)) {
                        drawLeftArrow(graphics, left, offsetY, bounce);
                    }
                    if (selectedIndex[screen] != lastEnabled(screen)) {
                        drawRightArrow(graphics, right, offsetY, bounce);
                    }
                }
                break;
            }
            // The row code is used directly as a frame of sprites[76], with arrows params[1]/2 to
            // either side.
            case 1005: {
                Display.sprites[76].drawFrame(graphics, codes[selectedIndex[screen]], params[0], offsetY, 0);
                int left = params[0] - params[1] / 2;
                int right = params[0] + params[1] / 2;
                int bounce = bounce(frameCounter, 4);
                if (selectedIndex[screen] != firstEnabled(screen)) {
                    drawLeftArrow(graphics, left, offsetY, bounce);
                }
                if (selectedIndex[screen] != lastEnabled(screen)) {
                    drawRightArrow(graphics, right, offsetY, bounce);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Up-arrow frame 18 sits its own height above y and bounces downward. The down arrow mirrors
     * it below y, and the side arrows bounce inward toward the label.
     */
    public static void drawUpArrow(Graphics graphics, int x, int y, int bounce) {
        short height = Display.sprites[74].frameSizes[18];
        Display.sprites[74].drawFrame(graphics, 18, x, y + bounce - height, 0);
    }

    public static void drawDownArrow(Graphics graphics, int x, int y, int bounce) {
        short height = Display.sprites[74].frameSizes[19];
        Display.sprites[74].drawFrame(graphics, 19, x, y - bounce + height, 0);
    }

    public static void drawLeftArrow(Graphics graphics, int x, int y, int bounce) {
        Display.sprites[74].drawFrame(graphics, 16, x + bounce, y, 0);
    }

    public static void drawRightArrow(Graphics graphics, int x, int y, int bounce) {
        Display.sprites[74].drawFrame(graphics, 17, x - bounce, y, 0);
    }

    /**
     * Draws bar frame 9 of the sprite across width pixels centered on centerX, at centerY.
     */
    private static void drawHighlight(Graphics graphics, Sprite sprite, int centerX, int centerY, int width, int height) {
        int left = centerX - width / 2;
        int y = centerY;
        Display.drawSpriteBar(graphics, sprite, 9, left, left + width, y, y);
    }
}

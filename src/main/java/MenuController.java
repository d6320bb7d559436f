/*
 * Builds and drives numbered menu items. Each item's state sits in static arrays indexed by its
 * id: label codes, action codes, type, layout numbers, selection, a hidden-entry bitmask and a
 * scroll window. Layout methods fill an id, and setScreen makes one id current. Each update,
 * updateState either services a modal message chosen by MainCanvas.lastKey or calls activateItem
 * on the current id. activateItem moves the selection with throttling and turns key presses into
 * action codes for handleCommand, which switches screens, rebuilds items and calls into
 * MainCanvas, GameScreen, GameBoard and WaveManager. paint draws the same state, recursing into
 * items embedded by labels of 1000 and above, and init must run first because it allocates every
 * array.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared, so every method reads and writes the same per-id arrays and the
 * single current screen.
 */
public final class MenuController {

    /**
     * Marquee offset shared by every text too wide for its space. Paint code decrements it once
     * per drawn frame and wraps it back to 20. Selection moves and some commands set it to 0.
     */
    public static int scrollOffset;
    /**
     * Set once in init as the sum of layoutMetrics entries 9 and 7; paintScreen takes its row
     * spacing from each item's layout[3] instead.
     */
    public static int rowHeight;

    /**
     * List area top and height computed by layoutMainMenu from the height metric; layoutMainMenu
     * and handleCommand 122 reuse them when building items 25 and 36.
     */
    public static int listTop, listHeight;

    /**
     * Id of the item currently shown and driven by input. It is -1 after init until setScreen
     * runs, and paintScreen swaps it briefly while drawing a selected embedded row.
     */
    public static int screen;

    /**
     * Per id: index 0 is a title label, where 65 means no title. Indexes 1 to getItemCount are the
     * entries, and the last two indexes hold the labels of the two soft keys.
     */
    public static int[][] itemLabels;
    /**
     * Per id, parallel to itemLabels. Index 0 stores the array length, which getItemCount turns
     * into the entry count. Entries hold the codes passed to handleCommand, and the last two slots
     * hold soft-key actions, where -2 means run the selected entry's action.
     */
    public static int[][] itemActions;
    /**
     * Per id type: 1001 is drawn as a vertical list, 1003 as a single entry between left and right
     * arrows, and 1005 as a sprite frame over a filled box. activateItem also accepts 1002.
     */
    public static int[] itemTypes;
    /**
     * Per id layout numbers whose meaning depends on type. For 1001, index 0 is the centre x, 1
     * and 2 the top and height of the area the rows are centred in, 3 the row step and 4 the arrow
     * margin. Indexes 5 and 6 are font modes for plain rows and for the selected row or title, 7
     * switches the filled background, and 8 and 9 are the title width and padding.
     */
    public static int[][] itemLayouts;
    /**
     * Per id selected entry index, 1-based into the entry range. A value of 0 or below makes
     * activateItem pick the first shown entry, and -1 makes refreshItem do nothing.
     */
    public static int[] selectedIndex;
    /**
     * Per id bitmask: bit i set hides entry i from navigation, counting and drawing. Because it is
     * an int, entries need indexes up to 31 to get a bit of their own.
     */
    public static int[] itemFlags;
    /**
     * Per id index of the entry drawn in the first visible row; refreshItem and activateItem keep
     * it on a shown entry at or before the selection.
     */
    public static int[] firstVisible;
    /**
     * Per id number of rows drawn at once, normally set from clampVisible after a layout.
     * paintScreen draws the smaller of this and the shown entry count, and draws scroll arrows
     * when this is below that count.
     */
    public static int[] visibleCount;

    /**
     * Incremented on every activateItem call and fed to triangleWave, so the arrows bob in step
     * with input updates.
     */
    public static int updateCount;

    /**
     * Set to 2 or 0 by setSideHighlight on a horizontal move, and decremented on every
     * activateItem call for the current screen.
     */
    public static int highlightLeft, highlightRight;
    /**
     * Same pattern as highlightLeft and highlightRight, but set by setHighlight on the vertical
     * moves of 1001 lists.
     */
    public static int highlightUp, highlightDown;

    /**
     * Input throttle. activateItem decrements it on each call and moves the selection only while
     * it is negative, then sets it to 2, so a held key moves one entry every third call.
     */
    public static int skipCount;
    /**
     * Countdown for item 4, set to 15 by the sound commands 117 and 118; while it is still
     * non-negative after decrementing, activateItem(4) returns before reading input.
     */
    public static int delayCounter;

    /**
     * Fill colours for the 1005 item, indexed by group * 4 + (selected entry - 1). This stays
     * within the 12 values for groups 0 to 2 and entries 1 to 4, for example group 2 entry 4 gives
     * index 11.
     */
    public static int[] colors;
    public static int colorCount;

    /**
     * Ring buffer of the last ten screen changes. Each value packs the screen id in the low 16
     * bits and MainCanvas.getState() above them.
     */
    public static int[] eventHistory;
    /**
     * Slot written last; it starts at -1 so the first push lands in slot 0.
     */
    public static int eventHistoryIndex;

    /**
     * Resets position, selection and throttle state, copies the colour table and reallocates every
     * per-id array. Any earlier layouts are lost, so items must be laid out again before setScreen
     * or paint touch them.
     */
    public static void init() {
        // Clears MainCanvas's pending action before the menu state is rebuilt.
        MainCanvas.resetPendingAction();
        scrollOffset = 0;
        // Read from layoutMetrics, so that table must be filled before init runs.
        rowHeight = MainCanvas.layoutMetrics[9] + MainCanvas.layoutMetrics[7];
        listTop = 0;
        listHeight = 0;
        // No current screen until setScreen picks one; paint and activateItem index arrays with
        // this value, so they must not run before that.
        screen = -1;
        highlightLeft = 0;
        highlightRight = 0;
        highlightUp = 0;
        highlightDown = 0;
        skipCount = 0;
        // -1 means no pending delay for item 4, so its selector reacts at once after init.
        delayCounter = -1;

        int[] colorValues = {4626204, 7968773, 14408675, 13487602, 14338932, 14986315, 7182615, 2712157, 12941105,
                11038597, 6325608, 6325608};
        // colorCount must not exceed the literal's twelve values, or the copy loop below reads
        // past the end of colorValues.
        colorCount = 12;
        colors = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            colors[i] = colorValues[i];
        }

        // Runs last because it replaces every per-id array and the event history; calling layouts
        // before it would have their results discarded.
        allocateArrays();
    }

    /**
     * Stores all eight per-id values at once. Every layout method goes through here, so each
     * layout replaces the label, action and layout arrays with newly built ones and never edits
     * them in place.
     */
    private static void setItem(int id, int[] labels, int[] actions, int type,
            int[] layout, int selected, int flags, int firstVis, int visCount) {
        itemLabels[id] = labels;
        itemActions[id] = actions;
        itemTypes[id] = type;
        itemLayouts[id] = layout;
        selectedIndex[id] = selected;
        itemFlags[id] = flags;
        firstVisible[id] = firstVis;
        visibleCount[id] = visCount;
    }

    /**
     * Allocates storage for ids 0 to 59. Any id passed to a layout method, setScreen or paint must
     * be below 60, or the array access throws; the largest id used here is 55.
     */
    private static void allocateArrays() {
        int count = 60;

        itemLabels = new int[count][];
        itemActions = new int[count][];
        itemTypes = new int[count];
        itemLayouts = new int[count][];
        selectedIndex = new int[count];
        itemFlags = new int[count];
        firstVisible = new int[count];
        visibleCount = new int[count];

        // Every id starts with null arrays, so an id that was never laid out throws when
        // setScreen, activateItem or paint read its labels or actions.
        for (int i = 0; i < count; i++) {
            itemLabels[i] = null;
            itemActions[i] = null;
            itemTypes[i] = 0;
            itemLayouts[i] = null;
            selectedIndex[i] = 0;
            itemFlags[i] = 0;
            firstVisible[i] = 0;
            visibleCount[i] = 0;
        }

        // Ten slots match the modulus used by pushEvent.
        eventHistory = new int[10];
        eventHistoryIndex = -1;
    }

    /**
     * Computes the list area, then lays out the title list 0 and the items reached from it, but
     * only when MainCanvas.inputLocked2 is set. Hidden flags are applied after each layout because
     * a reset layout clears the mask to 0. force is passed down as the reset switch, except items
     * 4, 26 and 34, which are always reset.
     */
    public static void layoutMainMenu(boolean force) {
        // When the height metric layoutMetrics[2] is below layoutMetrics[26] the margin
        // layoutMetrics[24] is used; otherwise layoutMetrics[23] plus one eighth of lineHeight.
        listTop = (MainCanvas.layoutMetrics[2] < MainCanvas.layoutMetrics[26]) ? MainCanvas.layoutMetrics[24]
                : MainCanvas.layoutMetrics[23] + MainCanvas.lineHeight / 8;
        // Height less the bottom offset layoutMetrics[22] and the same margin. It ends up in
        // layout[2] of items 0, 25 and 36, the height their rows are centred in.
        listHeight = (MainCanvas.layoutMetrics[2] < MainCanvas.layoutMetrics[26])
                ? MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24]
                : MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[23] + MainCanvas.lineHeight / 8;

        // listTop and listHeight are updated even when this returns, so later rebuilds of 36
        // through handleCommand 122 still see current values.
        if (!MainCanvas.inputLocked2) {
            return;
        }

        // Item 0 is built first because the flag calls below look up entries in its newly built
        // action array. With force set, those flags start from an empty mask.
        layoutListItem(0, force, listTop, listHeight);

        // The 129 entry is hidden when MainCanvas.hasInfoUrl() is false. It is never cleared here,
        // so without force an earlier hidden state stays.
        if (!MainCanvas.hasInfoUrl()) {
            setFlagAt(0, 129, true);
        }
        // Exactly one of the 101 and 502 entries is shown, chosen by cheatUnlocked.
        setFlagAt(0, 101, !MainCanvas.cheatUnlocked);
        setFlagAt(0, 502, MainCanvas.cheatUnlocked);

        setFlagAt(0, 128, true);

        // The row count depends on which entries are shown, so it is computed only after the flags
        // are settled; with force false the layout had set it to 40.
        visibleCount[0] = clampVisible(0, itemLayouts[0][2]);

        // Item 4 is always rebuilt with a reset selection; layoutHintItem then reselects the entry
        // that matches soundOn.
        layoutHintItem(4, true);

        // Items 1 and 14 choose their margin against layoutMetrics[28], not the layoutMetrics[26]
        // threshold used for listTop.
        if (MainCanvas.layoutMetrics[2] < MainCanvas.layoutMetrics[28]) {
            layoutPairItem(1, force, MainCanvas.layoutMetrics[24], MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24]);
            layoutRowItem(14, force, MainCanvas.layoutMetrics[24], MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24]);
        } else {
            layoutPairItem(1, force, MainCanvas.layoutMetrics[23] + MainCanvas.lineHeight / 8, MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[23] + MainCanvas.lineHeight / 8);
            layoutRowItem(14, force, MainCanvas.layoutMetrics[23] + MainCanvas.lineHeight / 8, MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[23] + MainCanvas.lineHeight / 8);
        }

        // Item 11 sits in the centred band: top (height - layoutMetrics[41]) / 2 and height
        // layoutMetrics[41]. For a height of 320 and a band of 200 that is top 60.
        layoutDoubleItem(11, force);

        // Items 25 and 36 share item 0's origin, and their row counts are computed here because
        // these two layout methods do not call clampVisible.
        layoutFooterItem(25, force, listTop, listHeight);
        visibleCount[25] = clampVisible(25, itemLayouts[25][2]);

        layoutPrimaryItem(36, force, listTop, listHeight);
        visibleCount[36] = clampVisible(36, itemLayouts[36][2]);

        // Item 7 uses the same centred band as item 11.
        layoutOptionItem(7, force, (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[41]) / 2, MainCanvas.layoutMetrics[41]);
        visibleCount[7] = clampVisible(7, itemLayouts[7][2]);

        // Items 26 and 34 are always rebuilt with reset; item 34's hidden flag is set again inside
        // its layout.
        layoutPlainItem(26, true);
        layoutNumbersRow(34, true);
    }

    /**
     * Label code placed in the first soft-key slot of most items. activateItem and paintScreen
     * compare that slot with 62 when choosing the soft-key labels.
     */
    private static int getCancelCode() {
        return 62;
    }

    /**
     * Builds item 0 as a 1001 list of seven entries. With resetSelection false it keeps the
     * selection, flags and first row; otherwise it selects entry 1 with nothing hidden. It sets no
     * real row count, so the caller must run clampVisible.
     */
    private static void layoutListItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {65, 226, 410, 229, 262, 227, 228, 230, getCancelCode(), 65};
        // actions[0] is the length 10, so getItemCount gives 7 entries at indexes 1 to 7. Index 8
        // is the first soft key (-2, run the selection) and index 9 the second, which runs 105.
        int[] actions = {labels.length, 100, 101, 129, 502, 102, 103, 105, -2, 105};
        // Only eight values. The title branches of clampVisible and paintScreen read indexes 8 and
        // 9, so this layout works only while the title label stays 65 and those branches are
        // skipped.
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0
        };

        // Keeps the previous selection, flags and first row but sets the row count to 40, so
        // callers that need a fitted count recompute it with clampVisible.
        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            // Reset: entry 1 selected, all entries shown, and window starting at entry 1.
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }
    }

    /**
     * Builds item 7, a 1001 list drawn over the filled background because layout[7] is 1. On reset
     * the selection starts on the 171 entry and refreshItem realigns the window. That refreshItem
     * runs before the caller computes visibleCount, so it still sees the count setItem left.
     */
    private static void layoutOptionItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {172, 217, 218, 222, 227, 228, 224, getCancelCode(), 63};
        int[] actions = {labels.length, 171, 172, 173, 148, 147, 149, -2, 146};
        // Ten values: centre x at half the width, the title width layoutMetrics[40] in layout[8],
        // and a padding of 4 percent of the height above the bottom offset. For height 320 and
        // offset 20 the padding is 300 * 4 / 100 = 12.
        int[] layout = {
            MainCanvas.layoutMetrics[1] / 2,
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 1,
            MainCanvas.layoutMetrics[40],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
            setSelected(id, indexOfItem(id, 171));
        }

        setFlag(id, indexOfItem(id, 174), true);

        if (resetSelection) {
            refreshItem(id);
        }
    }

    /**
     * Builds item 15, a 1005 sprite selector with four entries. Their labels are frame numbers
     * offset by the selected group, so group 1 gives frames 5 to 8. Flags are cleared in both
     * branches, and the reset branch starts on the first 142 entry, which is entry 1.
     */
    private static void layoutSlotItem(int id, boolean force) {
        // Offset is four frames per group, matching the four entries and the group * 4 indexing of
        // the colour table in paintScreen.
        int offset = GameScreen.difficulty * 4;
        int[] labels = {65, 1 + offset, 2 + offset, 3 + offset, 4 + offset, getCancelCode(), 63};
        int[] actions = {labels.length, 142, 142, 142, 142, -2, -3};
        // Two values for type 1005: the centre x and the spread between the left and right arrows,
        // seven eighths of the width.
        int[] layout = {
            MainCanvas.layoutMetrics[1] / 2,
            MainCanvas.layoutMetrics[1] * 7 / 8
        };

        if (!force) {
            setItem(id, labels, actions, 1005, layout,
                    selectedIndex[id], 0,
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1005, layout, 1, 0, 1, -173);
            setSelected(id, indexOfItem(id, 142));
        }
    }

    /**
     * Builds item 1, a titled two-entry 1001 list running 106 or 107. It then fits the row count
     * to the height in layout[2] and realigns the window, so it needs no follow-up from the
     * caller.
     */
    private static void layoutPairItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {246, 59, 60, getCancelCode(), 65};
        int[] actions = {labels.length, 106, 107, -2, 107};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0,
            MainCanvas.layoutMetrics[1],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
        refreshItem(id);
    }

    /**
     * Builds item 14, a titled two-entry list running 140 or 141. The second soft key holds -1,
     * which no handleCommand case matches.
     */
    private static void layoutRowItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {252, 59, 60, getCancelCode(), 65};
        int[] actions = {labels.length, 140, 141, -2, -1};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0,
            MainCanvas.layoutMetrics[1],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
        refreshItem(id);
    }

    /**
     * Builds item 11, a titled two-entry list in the centred band with the filled background,
     * running 150 or 151. Its second soft key also runs 151.
     */
    private static void layoutDoubleItem(int id, boolean resetSelection) {
        int[] labels = {225, 59, 60, getCancelCode(), 65};
        int[] actions = {labels.length, 150, 151, -2, 151};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[41]) / 2, MainCanvas.layoutMetrics[41],
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 1,
            MainCanvas.layoutMetrics[40],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
        refreshItem(id);
    }

    /**
     * Builds item 25 with four entries. The first runs 122, and the other three share 167, which
     * reads the selected index to pick a group, so entry 2 gives group 0. The 122 entry is hidden
     * while settingValues[4] is 0.
     */
    private static void layoutFooterItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {65, 231, 232, 233, 234, getCancelCode(), 63};
        int[] actions = {labels.length, 122, 167, 167, 167, -2, -3};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        // Uses id 25 directly, and setScreenWithValue repeats this check each time item 25 is
        // shown.
        setFlagAt(25, 122, MainCanvas.settingValues[4] == 0);
    }

    /**
     * Builds item 36 with an entry running 190 and two entries backed by MainCanvas.dataRows rows
     * 0 and 1. A row whose first value is -1 gets label 237 and action -1, otherwise label 238 or
     * 239 with action 191 or 192.
     */
    private static void layoutPrimaryItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = new int[6];
        labels[0] = 65;
        labels[1] = 236;
        for (int i = 0; i < 2; i++) {
            // Row 0 gives label 238 and row 1 label 239; the same labels are written back by
            // handleCommand 177 when a row is filled.
            labels[2 + i] = (MainCanvas.dataRows[i][0] == -1) ? 237 : (238 + i);
        }
        labels[4] = getCancelCode();
        labels[5] = 63;

        int[] actions = new int[6];
        actions[0] = labels.length;
        actions[1] = 190;
        for (int i = 0; i < 2; i++) {
            actions[2 + i] = (MainCanvas.dataRows[i][0] == -1) ? -1 : (191 + i);
        }
        actions[4] = -2;
        actions[5] = -3;

        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }
    }

    /**
     * Builds item 2 with six entries. layout[7] and layout[8] follow introDone: in a game the list
     * gets the filled background and the layoutMetrics[40] title width, otherwise the full width
     * and no background.
     */
    private static void layoutKeyItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {228, 189, 187, 70, 179, 175, 182, getCancelCode(), 63};
        int[] actions = {labels.length, 108, 109, 110, 112, 111, 113, -2, -3};
        int[] layout = new int[10];

        layout[0] = MainCanvas.layoutMetrics[31];
        layout[1] = top;
        layout[2] = height;
        layout[3] = MainCanvas.layoutMetrics[29];
        layout[4] = MainCanvas.layoutMetrics[29] * 3 / 4;
        layout[5] = 1;
        layout[6] = 0x101;
        layout[7] = MainCanvas.introDone ? 1 : 0;
        layout[8] = MainCanvas.introDone ? MainCanvas.layoutMetrics[40] : MainCanvas.layoutMetrics[1];
        layout[9] = (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100;

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id], firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
        refreshItem(id);
    }

    /**
     * Builds a titled two-entry list anchored at mid height. layout[1] is half the usable height
     * less a quarter of layoutMetrics[27], and layout[2] is the rest of the usable height. With
     * height 320, offset 20 and layoutMetrics[27] 40, that gives top 140 and height 160.
     */
    public static void layoutCloseItem(int id, boolean resetSelection) {
        int[] labels = {64, 59, 60, getCancelCode(), 65};
        int[] actions = {labels.length, 115, 116, -2, 106};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) / 2 - MainCanvas.layoutMetrics[27] / 4,
            MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - ((MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) / 2 - MainCanvas.layoutMetrics[27] / 4),
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0,
            MainCanvas.layoutMetrics[1],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
        refreshItem(id);
    }

    /**
     * Builds item 4 as a 1003 selector with entries 117 and 118. Whatever resetSelection is, it
     * always selects the entry that matches soundOn. Because activateItem runs a 1003 item's
     * action whenever its selection moves, stepping between these entries calls handleCommand 117
     * or 118 directly.
     */
    private static void layoutHintItem(int id, boolean resetSelection) {
        int[] labels = {65, 247, 248, 65, 65};
        int[] actions = {labels.length, 117, 118, -2, -1};
        // Four values for type 1003: the centre x, a second value, the distance between the two
        // arrows, and the font mode used when the item is drawn on its own.
        int[] layout = {
            MainCanvas.layoutMetrics[1] / 2,
            90,
            MainCanvas.layoutMetrics[36],
            0x101
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1003, layout,
                    selectedIndex[id], 0, firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1003, layout, 1, 0, 1, -173);
        }

        setSelected(4, indexOfItem(4, MainCanvas.soundOn ? 117 : 118));
    }

    /**
     * Builds item 6 with four entries. The second label is toSpecialId(4), so that row embeds item
     * 4 and passes input to it inline. The 139 entry's hidden flag follows introDone here, and
     * handleCommand 102 and 148 override it afterwards. refreshItem runs only on reset.
     */
    private static void layoutWideItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {227, toSpecialId(4), 66, 251, getCancelCode(), 63};
        int[] actions = {labels.length, 119, 1062, 139, -2, -3};
        int[] layout = new int[10];

        // Layout values follow the same introDone rule as item 2, but use the wider row step
        // layoutMetrics[30].
        layout[0] = MainCanvas.layoutMetrics[1] / 2;
        layout[1] = top;
        layout[2] = height;
        layout[3] = MainCanvas.layoutMetrics[30];
        layout[4] = MainCanvas.layoutMetrics[29] * 3 / 4;
        layout[5] = 1;
        layout[6] = 0x101;
        layout[7] = MainCanvas.introDone ? 1 : 0;
        layout[8] = MainCanvas.introDone ? MainCanvas.layoutMetrics[40] : MainCanvas.layoutMetrics[1];
        layout[9] = (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100;

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], 0, firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        setFlag(id, indexOfItem(id, 139), MainCanvas.introDone);
        if (!MainCanvas.vendorMode) {
            setFlag(id, indexOfItem(id, 1062), MainCanvas.introDone);
        }
        if (resetSelection) {
            refreshItem(id);
        }
    }

    /**
     * Builds item 26, a titled two-entry list in the centred band running 168 or 169; its second
     * soft key also runs 169.
     */
    private static void layoutPlainItem(int id, boolean resetSelection) {
        int[] labels = {156, 59, 60, getCancelCode(), 65};
        int[] actions = {labels.length, 168, 169, -2, 169};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[41]) / 2, MainCanvas.layoutMetrics[41],
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 1,
            MainCanvas.layoutMetrics[40],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
        refreshItem(id);
    }

    /**
     * Builds item 27, a titled two-entry list in the centred band running 175 or 176, with 176
     * again on the second soft key.
     */
    private static void layoutMiddleItem(int id, boolean resetSelection) {
        int[] labels = {223, 59, 60, getCancelCode(), 65};
        int[] actions = {labels.length, 175, 176, -2, 176};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[41]) / 2, MainCanvas.layoutMetrics[41],
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 1,
            MainCanvas.layoutMetrics[40],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
        refreshItem(id);
    }

    /**
     * Builds item 28 with one entry per dataRows row, labelled 237 for a row whose first value is
     * -1 and 238 or 239 otherwise. Unlike item 36, both entries always run 179 and 180, so an
     * empty row can still be chosen. The window is not realigned here.
     */
    private static void layoutGroupItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = new int[5];
        labels[0] = 218;
        for (int i = 0; i < 2; i++) {
            labels[1 + i] = (MainCanvas.dataRows[i][0] == -1) ? 237 : (238 + i);
        }
        labels[3] = getCancelCode();
        labels[4] = 63;

        int[] actions = new int[5];
        actions[0] = labels.length;
        for (int i = 0; i < 2; i++) {
            actions[1 + i] = 179 + i;
        }
        actions[3] = -2;
        actions[4] = -3;

        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 1,
            MainCanvas.layoutMetrics[40],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
    }

    /**
     * Unloads string 220 before it is used as the title, then builds item 29, a two-entry list in
     * the centred band running 177 or 178; its second soft key runs 176.
     */
    private static void layoutAltItem(int id, boolean resetSelection) {
        MainCanvas.refreshString(220);
        int[] labels = {220, 59, 60, getCancelCode(), 65};
        int[] actions = {labels.length, 177, 178, -2, 176};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[41]) / 2, MainCanvas.layoutMetrics[41],
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 1,
            MainCanvas.layoutMetrics[40],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id],
                    firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
        refreshItem(id);
    }

    /**
     * Builds item 37 as a 1003 selector over six entries, 600 to 605. Each of them makes
     * handleCommand configure a list, and both soft-key actions are -1.
     */
    private static void layoutRangeItem(int id, boolean resetSelection) {
        int[] labels = {65, 190, 192, 194, 196, 198, 200, 65, 65};
        int[] actions = {labels.length, 600, 601, 602, 603, 604, 605, -1, -1};
        // layout[2] is the arrow distance, 25 less than item 4's layoutMetrics[36].
        int[] layout = {
            MainCanvas.layoutMetrics[1] / 2,
            90,
            MainCanvas.layoutMetrics[36] - 25,
            0x101
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1003, layout,
                    selectedIndex[id], 0, firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1003, layout, 1, 0, 1, -173);
        }
    }

    /**
     * Builds a seven-entry list with actions 1063 to 1069, placed like items 2 and 6 by introDone.
     * force only picks the second soft-key label, 63 or 65; its action stays -3 either way.
     */
    public static void layoutSoftItem(int id, boolean resetSelection, boolean force, int top, int height) {
        int[] labels = {66, 83, 84, 86, 85, 87, 88, 89, getCancelCode(), force ? 63 : 65};
        int[] actions = {labels.length, 1063, 1064, 1067, 1066, 1065, 1068, 1069, -2, -3};
        int[] layout = new int[10];

        layout[0] = MainCanvas.layoutMetrics[1] / 2;
        layout[1] = top;
        layout[2] = height;
        layout[3] = MainCanvas.layoutMetrics[30];
        layout[4] = MainCanvas.layoutMetrics[29] * 3 / 4;
        layout[5] = 1;
        layout[6] = 0x101;
        layout[7] = MainCanvas.introDone ? 1 : 0;
        layout[8] = MainCanvas.introDone ? MainCanvas.layoutMetrics[40] : MainCanvas.layoutMetrics[1];
        layout[9] = (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100;

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id], firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
        refreshItem(id);
    }

    /**
     * Lays out the online items 55, 50, 31, 30, 32, 35 and 33. Items 55, 50, 30, 32 and 33 share
     * the margin origin. handleCommand 101 calls this with true before showing 30, and
     * updateState's 522 branch does the same before showing 50 or 30.
     */
    public static void layoutAll(boolean resetSelection) {
        layoutNumberItem(55, resetSelection, MainCanvas.layoutMetrics[24],
                MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24]);
        layoutSpecialItem(50, resetSelection, MainCanvas.layoutMetrics[24],
                MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24]);
        // Item 31 is laid out before 30 and 32, whose rows embed it through toSpecialId(31).
        layoutCheckItem(31, resetSelection);
        layoutToggleItem(30, resetSelection, MainCanvas.layoutMetrics[24],
                MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24]);
        layoutPanelItem(32, resetSelection, MainCanvas.layoutMetrics[24],
                MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24]);
        layoutSimpleRow(35, resetSelection);
        layoutListEnd(33, resetSelection, MainCanvas.layoutMetrics[24],
                MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24]);
    }

    /**
     * Builds item 55, a titled two-entry list running 550 or 551, and fits its row count; the
     * window is not realigned here.
     */
    private static void layoutNumberItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {422, 416, 423, getCancelCode(), 63};
        int[] actions = {labels.length, 550, 551, -2, -3};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0,
            MainCanvas.layoutMetrics[1],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id], firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
    }

    /**
     * Builds item 50 with six entries, the fourth embedding item 31 inline. The 527 and 529
     * entries are hidden while dataLoaded and debugFlagC are set.
     */
    private static void layoutSpecialItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {411, 415, 417, 420, toSpecialId(31), 422, 423, getCancelCode(), 172};
        int[] actions = {labels.length, 525, 526, 527, 528, 529, 530, -2, -3};

        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0,
            MainCanvas.layoutMetrics[1],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id], firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        setFlag(id, indexOfItem(id, 527), MainCanvas.dataLoaded);
        setFlag(id, indexOfItem(id, 529), MainCanvas.debugFlagC);

        if (resetSelection) {
            refreshItem(id);
        }

        // The row count is computed after refreshItem, so on reset refreshItem still works with
        // the count setItem left; a negative count makes its nextFreeSlotN step zero times.
        visibleCount[id] = clampVisible(id, layout[2]);
    }

    /**
     * Builds item 30 with five entries, the fourth embedding item 31. The 506 entry is hidden
     * while dataLoaded is set, and the 501 entry while not connected or while entriesPerChunk is -1.
     */
    private static void layoutToggleItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {410, 411, 420, 262, toSpecialId(31), 412, getCancelCode(), 63};
        int[] actions = {labels.length, 500, 506, 502, 507, 501, -2, -3};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0,
            MainCanvas.layoutMetrics[1],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id], firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        setFlag(id, indexOfItem(id, 506), MainCanvas.dataLoaded);
        setFlag(id, indexOfItem(id, 501), !MainCanvas.connected || MainCanvas.entriesPerChunk == -1);

        if (resetSelection) {
            refreshItem(id);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
    }

    /**
     * Builds item 31 as a 1003 selector with entries 508 and 509, always selecting the one that
     * matches chatEnabled. Moving it toggles chatEnabled through activateItem.
     */
    private static void layoutCheckItem(int id, boolean resetSelection) {
        int[] labels = {65, 405, 406, 65, 65};
        int[] actions = {labels.length, 508, 509, -2, -1};
        int[] layout = {
            MainCanvas.layoutMetrics[1] / 2,
            90,
            MainCanvas.layoutMetrics[36],
            0x101
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1003, layout,
                    selectedIndex[id], 0, firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1003, layout, 1, 0, 1, -173);
        }

        setSelected(31, indexOfItem(31, MainCanvas.chatEnabled ? 508 : 509));
    }

    /**
     * Builds item 32 with five entries, the third embedding item 31. The 505 entry is hidden while
     * debugFlagC is set.
     */
    private static void layoutPanelItem(int id, boolean resetSelection, int top, int height) {
        int[] labels = {411, 415, 417, toSpecialId(31), 422, 423, getCancelCode(), 63};
        int[] actions = {labels.length, 503, 504, 507, 505, 513, -2, -3};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0,
            MainCanvas.layoutMetrics[1],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id], firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        setFlag(id, indexOfItem(id, 505), MainCanvas.debugFlagC);

        if (resetSelection) {
            refreshItem(id);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
    }

    /**
     * Builds item 33 with four entries running 503, 504, 511 and 512, and fits its row count
     * without realigning the window.
     */
    private static void layoutListEnd(int id, boolean resetSelection, int top, int height) {
        int[] labels = {420, 415, 417, 419, 423, getCancelCode(), 63};
        int[] actions = {labels.length, 503, 504, 511, 512, -2, -3};
        int[] layout = {
            MainCanvas.layoutMetrics[31],
            top, height,
            MainCanvas.layoutMetrics[29],
            MainCanvas.layoutMetrics[29] * 3 / 4,
            1, 0x101, 0,
            MainCanvas.layoutMetrics[1],
            (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22]) * 4 / 100
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1001, layout,
                    selectedIndex[id], itemFlags[id], firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1001, layout, 1, 0, 1, -173);
        }

        visibleCount[id] = clampVisible(id, layout[2]);
    }

    /**
     * Builds item 34 as a 1003 selector of 17 entries with actions 451 to 467, from a label array
     * of length 20. It always hides the last one, 467, so navigation stops at 466.
     */
    private static void layoutNumbersRow(int id, boolean resetSelection) {
        int[] labels = {65, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 65, 65};
        int[] actions = {labels.length, 451, 452, 453, 454, 455, 456, 457, 458, 459, 460, 461, 462, 463, 464, 465, 466, 467, -1, -1};
        int[] layout = {
            MainCanvas.layoutMetrics[1] / 2,
            100,
            MainCanvas.layoutMetrics[1],
            0x101
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1003, layout,
                    selectedIndex[id], 0, firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1003, layout, 1, 0, 1, -173);
        }

        setFlag(id, indexOfItem(id, 467), true);

        if (resetSelection) {
            refreshItem(id);
        }
    }

    /**
     * Builds item 35, a 1003 selector of four entries that reuse label codes 525 to 528 with
     * actions 475, 476, 478 and 479. It realigns the window on every call.
     */
    private static void layoutSimpleRow(int id, boolean resetSelection) {
        int[] labels = {65, 525, 526, 527, 528, 65, 65};
        int[] actions = {labels.length, 475, 476, 478, 479, -1, -1};
        int[] layout = {
            MainCanvas.layoutMetrics[1] / 2,
            100,
            MainCanvas.layoutMetrics[1] - 25,
            0x101
        };

        if (!resetSelection) {
            setItem(id, labels, actions, 1003, layout,
                    selectedIndex[id], 0, firstVisible[id], 40);
        } else {
            setItem(id, labels, actions, 1003, layout, 1, 0, 1, -173);
        }

        refreshItem(id);
    }

    // A set bit marks an entry as hidden; navigation skips hidden entries.
    private static void setFlag(int id, int bit, boolean value) {
        // The bit index is the entry index, so hiding entry 3 sets mask 8 and showing it clears
        // only that bit.
        if (value) {
            itemFlags[id] |= (1 << bit);
        } else {
            itemFlags[id] &= ~(1 << bit);
        }
    }

    /**
     * Looks the entry up by action code; with duplicate actions only the lowest matching entry is
     * changed.
     */
    private static void setFlagAt(int id, int action, boolean value) {
        setFlag(id, indexOfItem(id, action), value);
    }

    private static boolean hasFlag(int id, int slot) {
        return (itemFlags[id] & (1 << slot)) != 0;
    }

    private static int getTitleLabel(int id) {
        return itemLabels[id][0];
    }

    /**
     * Scans entries 1 to getItemCount for the first one that is not hidden, and gives -1 when
     * every entry is hidden.
     */
    private static int findFirstFreeSlot(int id) {
        int count = getItemCount(id);
        for (int i = 1; i <= count; i++) {
            if (!hasFlag(id, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan from the last entry downward; it and findFirstFreeSlot mark the ends at which
     * paintScreen stops drawing arrows.
     */
    private static int findLastFreeSlot(int id) {
        int i = getItemCount(id);
        while (i >= 1) {
            if (!hasFlag(id, i)) {
                return i;
            }
            i--;
        }
        return -1;
    }

    /**
     * Gives the next shown entry after slot, or -1 when there is none. A slot of 0 or below also
     * gives -1, which lets a failure from an earlier step carry through nextFreeSlotN.
     */
    private static int nextFreeSlot(int id, int slot) {
        if (slot <= 0) {
            return -1;
        }
        int count = getItemCount(id);
        int i = slot + 1;
        while (i <= count) {
            if (!hasFlag(id, i)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Applies nextFreeSlot steps times. With entries 1 to 5 and entry 3 hidden, starting at 1 with
     * 2 steps gives 2 and then 4. Zero or negative steps return slot unchanged.
     */
    private static int nextFreeSlotN(int id, int slot, int steps) {
        for (int i = 0; i < steps; i++) {
            slot = nextFreeSlot(id, slot);
        }
        return slot;
    }

    /**
     * Mirror of nextFreeSlot: gives the previous shown entry, or -1 at the top or for a
     * non-positive slot.
     */
    private static int prevFreeSlot(int id, int slot) {
        if (slot <= 0) {
            return -1;
        }
        int i = slot - 1;
        while (i >= 1) {
            if (!hasFlag(id, i)) {
                return i;
            }
            i--;
        }
        return -1;
    }

    /**
     * Steps back through shown entries steps times; refreshItem uses it to anchor a window so that
     * it ends on the last shown entry.
     */
    private static int prevFreeSlotN(int id, int slot, int steps) {
        for (int i = 0; i < steps; i++) {
            slot = prevFreeSlot(id, slot);
        }
        return slot;
    }

    /**
     * Counts only shown entries, which paintScreen, clampVisible and refreshItem use instead of
     * the raw entry count.
     */
    private static int countFreeSlots(int id) {
        int count = getItemCount(id);
        int free = 0;
        for (int i = 1; i <= count; i++) {
            if (!hasFlag(id, i)) {
                free++;
            }
        }
        return free;
    }

    /**
     * Subtracts index 0 and the two soft-key slots from the stored array length, so a length of 10
     * gives 7 entries.
     */
    public static int getItemCount(int id) {
        return itemActions[id][0] - 3;
    }

    /**
     * First soft-key slot, right after the last entry; activateItem runs its action on the confirm
     * mask.
     */
    private static int getEndIndex(int id) {
        return getItemCount(id) + 1;
    }

    /**
     * Second soft-key slot, the last index of the arrays; activateItem runs its action on the 8192
     * mask.
     */
    private static int getTailIndex(int id) {
        return getItemCount(id) + 2;
    }

    /**
     * Returns the first entry whose action equals target, so with duplicates such as item 25's
     * three 167 entries it returns the lowest index. Soft-key slots are not searched, and -1 means
     * not found.
     */
    public static int indexOfItem(int id, int target) {
        int count = getItemCount(id);
        for (int i = 1; i <= count; i++) {
            if (itemActions[id][i] == target) {
                return i;
            }
        }
        return -1;
    }

    private static void pushEvent(int screenId) {
        // Advances the index before writing, wrapping from slot 9 back to 0. For example screen 25
        // in state 80 stores 25 | (80 << 16) = 5242905.
        eventHistoryIndex = (1 + eventHistoryIndex) % 10;
        eventHistory[eventHistoryIndex] = screenId | (MainCanvas.getState() << 16);
    }

    /**
     * Same as setScreen; both leave the selected entry as it is.
     */
    private static void navigateTo(int target) {
        setScreenWithValue(target, -1);
    }

    public static void setScreen(int next) {
        setScreenWithValue(next, -1);
    }

    /**
     * Makes next current and records it in the history only when it differs from the current
     * screen. A positive value becomes the selection; 0 or the -1 of a failed indexOfItem keeps
     * the old one. Items 7, 25 and 36 get hidden flags refreshed from game state. Then it shows
     * next's soft-key labels unless MainCanvas.isScrolling is set, and realigns the window. next
     * must already be laid out.
     */
    public static void setScreenWithValue(int next, int value) {
        if (next != screen) {
            pushEvent(next);
        }

        screen = next;

        if (value > 0) {
            selectedIndex[next] = value;
        }

        if (next == 7) {
            // In battleMode 0 without resetRequested both the 172 and 173 entries are hidden. In
            // battleMode 2 only 172 is hidden, and in other cases neither.
            setFlagAt(7, 172, GameScreen.battleMode == 2 || (GameScreen.battleMode == 0 && !GameScreen.resetRequested));
            setFlagAt(7, 173, (GameScreen.battleMode == 0) && !GameScreen.resetRequested);
            visibleCount[7] = clampVisible(7, itemLayouts[7][2]);
        }

        if (next == 25) {
            setFlagAt(25, 122, MainCanvas.settingValues[4] == 0);
            visibleCount[25] = clampVisible(25, itemLayouts[25][2]);
        } else if (next == 36) {
            // Item 36 gets its flag refreshed but no new row count, unlike items 7 and 25.
            setFlagAt(36, 190, MainCanvas.resumeSaved == 0);
        }

        int endIndex = getEndIndex(next);
        int tailIndex = getTailIndex(next);

        if (!MainCanvas.isScrolling) {
            // Soft-key labels come from next's end and tail slots, so switching screens updates
            // them without waiting for activateItem.
            MainCanvas.setMenuIcons(itemLabels[next][endIndex], itemLabels[next][tailIndex]);
        }

        // Runs last so the window follows both the new selection and any flags changed above.
        refreshItem(next);
    }

    /**
     * Selects the entry holding action value and shows the item. If no entry holds it, the screen
     * still changes and keeps its old selection.
     */
    public static void setSelectedValue(int id, int value) {
        setScreenWithValue(id, indexOfItem(id, value));
    }

    /**
     * Writes the index without realigning firstVisible; callers follow with refreshItem or
     * setScreen when the window must follow.
     */
    public static void setSelected(int id, int value) {
        selectedIndex[id] = value;
    }

    public static int getCurrentSelected() {
        return getSelected(screen);
    }

    public static int getSelected(int id) {
        return selectedIndex[id];
    }

    public static int getScreen() {
        return screen;
    }

    // Moves the selection off hidden entries and scrolls the visible window so the selection stays in view.
    private static void refreshItem(int id) {
        // -1 is left alone, since with no selection there is nothing to keep in view.
        if (selectedIndex[id] == -1) {
            return;
        }

        // A hidden selection moves forward only when it is entry 1, which has nothing before it,
        // and backward otherwise. The result is -1 if no shown entry lies in that direction.
        if (hasFlag(id, selectedIndex[id])) {
            selectedIndex[id] = (selectedIndex[id] == 1) ? nextFreeSlot(id, selectedIndex[id]) : prevFreeSlot(id, selectedIndex[id]);
        }

        int free = countFreeSlots(id);
        // The window size is capped by the shown entries: 40 requested with 5 shown gives 5.
        int visible = (visibleCount[id] <= free) ? visibleCount[id] : free;

        int first = firstVisible[id];
        // A first row of 0 or below, as after allocation, starts the window at entry 1.
        if (first < 1) {
            first = 1;
        }

        // Moves the window start forward onto a shown entry.
        while (hasFlag(id, first)) {
            first = nextFreeSlot(id, first);
        }

        // A selection above the window pulls the window up so that the selection becomes its first
        // row.
        if (first > selectedIndex[id]) {
            firstVisible[id] = selectedIndex[id];
            return;
        }

        // Last row of the window, found by stepping visible - 1 shown entries from first. It is -1
        // when the list ends before the window fills.
        int last = nextFreeSlotN(id, first, visible - 1);

        if (last == -1) {
            // A short tail anchors the window so that it ends on the last shown entry. With
            // entries 1 to 6 shown, visible 4 and first 5, the forward step fails, so first
            // becomes 6 stepped back three times, entry 3.
            firstVisible[id] = prevFreeSlotN(id, findLastFreeSlot(id), visible - 1);
            return;
        }

        // A selection below the window slides both ends down one shown entry at a time until the
        // selection is the last row.
        while (selectedIndex[id] > last) {
            last = nextFreeSlot(id, last);
            first = nextFreeSlot(id, first);
        }

        firstVisible[id] = first;
    }

    /**
     * Works out how many rows of a 1001 item fit into height. It removes the wrapped title's lines
     * and padding when there is a title. If the rows of all shown entries do not fit, it keeps as
     * many row steps as fit after both arrow margins, never fewer than 2. Types other than 1001
     * give -1.
     */
    private static int clampVisible(int id, int height) {
        int type = itemTypes[id];
        int[] layout = itemLayouts[id];

        switch (type) {
            case 1001: {
                int text = getTitleLabel(id);
                int h = height;

                if (text != 65) {
                    MainCanvas.setFontMode(layout[5]);
                    // The number of wrapped title lines, measured at the title width less both
                    // paddings; those lines and the two paddings come off the available height.
                    int count = MainCanvas.countEntriesAt(text, layout[8] - layout[9] * 2);
                    h = h - (layout[9] * 2 + count * MainCanvas.lineHeight);
                }

                int free = countFreeSlots(id);
                // The font mode is set again because countEntriesAt may run under the row font
                // only on the title path, and lineHeight below must match the row font.
                MainCanvas.setFontMode(layout[5]);

                int total = (free - 1) * layout[3] + MainCanvas.lineHeight;

                if (total > h) {
                    int offset = h - 2 * layout[4];
                    int v = offset + (layout[3] - MainCanvas.lineHeight);

                    // Continuing with h 100 and margin 10: 100 - 20 = 80, plus 20 - 16 = 84, and
                    // 84 / 20 = 4 rows. Anything below 2 is raised to 2.
                    return (v / layout[3] < 2) ? 2 : v / layout[3];
                }

                return free;
            }
        }

        return -1;
    }

    // Labels of 1000 and above embed another item inline.
    private static int toSpecialId(int id) {
        // Item 31 becomes label 1031; isSpecialId and fromSpecialId reverse this when drawing and
        // routing input.
        return 1000 + id;
    }

    private static boolean isSpecialId(int id) {
        return id >= 1000;
    }

    private static int fromSpecialId(int id) {
        // Gives -1 for ordinary labels; callers test isSpecialId before using the result.
        return isSpecialId(id) ? (id - 1000) : -1;
    }

    private static void setSideHighlight(int left, int right) {
        highlightLeft = left;
        highlightRight = right;
    }

    /**
     * Public counterpart of setSideHighlight, used by activateItem on vertical moves in 1001 lists.
     */
    public static void setHighlight(int up, int down) {
        highlightUp = up;
        highlightDown = down;
    }

    /**
     * Scales value by scale percent and folds it into a ramp that rises from 0 to period and falls
     * back, so updateCount yields a bobbing offset. With scale 50 and period 4, value 10 scales to
     * 5, 5 % 4 = 1, and 5 / 4 = 1 is odd, so the result is 4 - 1 = 3.
     */
    public static int triangleWave(int value, int period, int scale) {
        int scaled = value * scale / 100;
        int r = scaled % period;
        r = ((scaled / period) % 2 == 0) ? r : (period - r);
        new StringBuffer().append("").append(r).toString();
        return r;
    }

    /**
     * Changes one label in place without rebuilding the item, so flags, selection and window stay
     * as they are.
     */
    private static void setItemAt(int id, int slot, int value) {
        MainCanvas.refreshString(value);
        itemLabels[id][slot] = value;
    }

    /**
     * Runs one action code, and ignores every code until MainCanvas.isFadeDone() is true. Negative
     * codes come from soft keys: -2 runs the current screen's selected entry and -3 goes back,
     * based on MainCanvas.getState() and the current screen. Codes with no case, such as -1, reach
     * default and do nothing there. Some cases call handleCommand again, either through -2 or to
     * prime a 1003 selector with its first option.
     */
    public static void handleCommand(int code) {
        if (!MainCanvas.isFadeDone()) {
            return;
        }

        // Captured before any case changes the screen; the -3 branch also reads getScreen() again,
        // which returns the same value until a setScreen call.
        int current = getScreen();

        switch (code) {
            case -3: {
                int state = MainCanvas.getState();
                // Back in state 90: item 8 returns to 6. Otherwise it returns to the in-game list
                // 7 with state 104 when introDone is set, or to the title list 0 with state 80.
                if (state == 90) {
                    if (current == 8) {
                        setScreen(6);
                        break;
                    }
                    if (MainCanvas.introDone) {
                        MainCanvas.startScene(2, 0);
                        setScreen(7);
                        MainCanvas.setNextState(104);
                        break;
                    }
                    MainCanvas.startScene(2, 0);
                    setScreen(0);
                    MainCanvas.isTitleActive = true;
                    MainCanvas.setNextState(80);
                    break;
                }
                // Back in state 105 returns from the slot picker to item 25 and resets the preview
                // group to 0.
                if (state == 105) {
                    MainCanvas.isTitleActive = true;
                    MainCanvas.startScene(2, 0);
                    MainCanvas.setNextState(80);
                    setScreen(25);
                    MainCanvas.drawBackdrop(0);
                    break;
                }
                // Back in state 80 walks up the menu chain. Items 2 and 25 go to 0 and 36 goes to
                // 25. Item 32 goes to 30, while 33 and 55 go to 50 when hasSave is set, else to 30
                // or 32. Items 50 and 30 leave the online menus for 0.
                if (state == 80) {
                    int shown = getScreen();
                    int target;
                    if (shown == 2 || shown == 25) {
                        MainCanvas.startScene(2, 0);
                        target = 0;
                    } else if (shown == 36) {
                        MainCanvas.startScene(2, 0);
                        target = 25;
                    } else if (current == 50) {
                        // Leaving item 50 also clears hasSave and reopens the title list on its
                        // 100 entry.
                        MainCanvas.saveProfile();
                        MainCanvas.hasSave = false;
                        MainCanvas.startScene(2, 0);
                        MainCanvas.isTitleActive = true;
                        setSelectedValue(0, 100);
                        // Playback restarts only when no modal message is showing and sound is on.
                        if (MainCanvas.lastKey == -1 && MainCanvas.soundOn) {
                            MainCanvas.configurePlayback(MainCanvas.soundOn, MainCanvas.soundOn);
                            MainCanvas.playLoopedSound3();
                        }
                        break;
                    } else if (current == 32) {
                        // Item 32 goes back to 30 without starting a scene.
                        navigateTo(30);
                        break;
                    } else if (current == 30) {
                        MainCanvas.saveProfile();
                        MainCanvas.startScene(2, 0);
                        MainCanvas.isTitleActive = true;
                        setScreen(0);
                        if (MainCanvas.lastKey == -1 && MainCanvas.soundOn) {
                            MainCanvas.configurePlayback(MainCanvas.soundOn, MainCanvas.soundOn);
                            MainCanvas.playLoopedSound3();
                        }
                        break;
                    } else if (current == 33) {
                        target = MainCanvas.hasSave ? 50 : 30;
                    } else if (current == 55) {
                        target = MainCanvas.hasSave ? 50 : 32;
                    } else {
                        // Any other screen in state 80 ignores back.
                        break;
                    }
                    setScreen(target);
                    break;
                }
                if (state == 104) {
                    if (getScreen() == 2) {
                        MainCanvas.startScene(2, 0);
                        setScreen(7);
                    }
                    break;
                }
                // Back in state 115: item 29 returns to 28, and 28 returns to 7 with state 104.
                if (state == 115) {
                    if (current == 29) {
                        navigateTo(28);
                        break;
                    }
                    if (current == 28) {
                        MainCanvas.setNextState(104);
                        navigateTo(7);
                    }
                }
                break;
            }
            case -2: {
                // Runs the selected entry's action. The entries built in this file never hold -2,
                // so this recursion goes only one level deep.
                handleCommand(itemActions[current][selectedIndex[current]]);
                break;
            }
            case 100: {
                MainCanvas.startGame3();
                break;
            }
            case 101: {
                MainCanvas.stopSound();
                MainCanvas.startScene(2, 0);
                // The online items are rebuilt before screen 30 is shown, because setScreen reads
                // their arrays.
                layoutAll(true);
                setScreen(30);
                break;
            }
            // Codes 102 and 148 both rebuild item 6 with reset. They differ in where the list sits
            // (margin origin or centred band) and in whether entry 139 is hidden, which happens
            // only for 148.
            case 148:
            case 102: {
                int top;
                int height;
                boolean flag;

                if (code == 102) {
                    flag = true;
                    top = MainCanvas.layoutMetrics[24];
                    height = MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24];
                } else {
                    flag = true;
                    top = (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[41]) / 2;
                    height = MainCanvas.layoutMetrics[41];
                }

                layoutWideItem(6, flag, top, height);
                // The row count is fitted, then entry 119 is selected and refreshItem runs again
                // so the window follows the new selection after the flag changes.
                visibleCount[6] = clampVisible(6, itemLayouts[6][2]);
                MainCanvas.startScene(2, 0);
                setSelected(6, indexOfItem(6, 119));

                if (MainCanvas.vendorMode) {
                    setFlag(6, indexOfItem(6, 1062), true);
                }

                // Overrides the introDone-based flag that layoutWideItem set.
                setFlag(6, indexOfItem(6, 139), code == 148);
                refreshItem(6);
                // State 90 makes a later back command (-3) return from item 6 through the state 90
                // branch.
                MainCanvas.setNextState(90);
                setScreen(6);
                break;
            }
            case 103: {
                // Key list 2 is rebuilt each time and opened on its first entry, 108; code 147
                // does the same with the centred band position.
                layoutKeyItem(2, true, MainCanvas.layoutMetrics[24],
                        MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24]);
                MainCanvas.startScene(2, 0);
                setSelectedValue(2, 108);
                break;
            }
            case 105: {
                MainCanvas.startScene(2, 0);
                setSelectedValue(1, 107);
                break;
            }
            case 106: {
                MainCanvas.exitMidlet();
                break;
            }
            case 107: {
                MainCanvas.startScene(2, 0);
                MainCanvas.isTitleActive = true;
                setScreen(0);
                break;
            }
            case 108: {
                // Opens item 37 on entry 600 and runs 600 once, so its list is configured before
                // the first selector move.
                layoutRangeItem(37, true);
                setSelectedValue(37, 600);
                handleCommand(600);
                MainCanvas.startScene(2, 0);
                break;
            }
            case 109: {
                MainCanvas.startScene(2, 0);
                // Each key-list entry configures MainCanvas's list with a pair of codes; 111 and
                // 113 choose their first code by a MainCanvas flag.
                MainCanvas.configureList(188, 187);
                break;
            }
            case 110: {
                MainCanvas.startScene(2, 0);
                MainCanvas.configureList(71, 70);
                break;
            }
            case 111: {
                MainCanvas.startScene(2, 0);
                if (MainCanvas.vendorMode) {
                    MainCanvas.configureList(177, 175);
                    break;
                }
                MainCanvas.configureList(176, 175);
                break;
            }
            case 112: {
                MainCanvas.startScene(2, 0);
                MainCanvas.configureList(180, 179);
                break;
            }
            case 113: {
                MainCanvas.startScene(2, 0);
                if (MainCanvas.vendorMode) {
                    MainCanvas.configureList(184, 182);
                    break;
                }
                MainCanvas.configureList(183, 182);
                break;
            }
            case 115: {
                // Codes 115 and 116 both set the sound flag and move to state 30; 117 and 118
                // below do the same from the in-menu selector.
                MainCanvas.setSoundEnabled(true);
                MainCanvas.setNextState(30);
                break;
            }
            case 116: {
                MainCanvas.setSoundEnabled(false);
                MainCanvas.setNextState(30);
                break;
            }
            case 117: {
                // Starts item 4's input delay of 15 calls so the selector does not react again at
                // once; outside a game playback restarts immediately.
                delayCounter = 15;
                MainCanvas.setSoundEnabled(true);
                if (!MainCanvas.introDone) {
                    MainCanvas.configurePlayback(MainCanvas.soundOn, MainCanvas.soundOn);
                    MainCanvas.playLoopedSound3();
                }
                break;
            }
            case 118: {
                delayCounter = 15;
                MainCanvas.setSoundEnabled(false);
                break;
            }
            case 122: {
                MainCanvas.startScene(2, 0);
                // Rebuilding item 36 refreshes its labels from dataRows; the 190 entry's flag is
                // then refreshed by setScreenWithValue.
                layoutPrimaryItem(36, false, listTop, listHeight);
                setSelectedValue(36, 190);
                break;
            }
            case 129: {
                MainCanvas.shutdownMusic();
                MainCanvas.flagBits |= 2;
                MainCanvas.requestInfoUrl();
                break;
            }
            // Recognised codes with no effect.
            case 135:
            case 164:
            case 165: {
                break;
            }
            case 136: {
                MainCanvas.startGame3();
                break;
            }
            case 139: {
                MainCanvas.startScene(2, 0);
                setSelectedValue(14, 141);
                break;
            }
            case 140: {
                MainCanvas.clearScores();
                MainCanvas.setNextState(102);
                break;
            }
            case 141: {
                MainCanvas.startScene(2, 0);
                MainCanvas.setNextState(90);
                setScreen(6);
                break;
            }
            case 142: {
                // Entries 1 to 4 of item 15 give levels 0 to 3.
                GameScreen.selectedSlot = getCurrentSelected() - 1;
                MainCanvas.setNextState(70);
                MainCanvas.introDone = true;
                break;
            }
            case 146: {
                MainCanvas.clearInputState();
                MainCanvas.forceState(70);
                GameScreen.playStageMusic();
                break;
            }
            case 147: {
                MainCanvas.startScene(2, 0);
                layoutKeyItem(2, true, (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[41]) / 2, MainCanvas.layoutMetrics[41]);
                setSelectedValue(2, 108);
                break;
            }
            case 149: {
                MainCanvas.startScene(2, 0);
                setSelectedValue(11, 151);
                break;
            }
            case 150:
            // Code 150 also refreshes game data first. Both codes leave the game for the title
            // list in state 80 with isTitleActive cleared.
            case 170: {
                if (code == 150) {
                    MainCanvas.refreshGameData();
                }

                MainCanvas.resetMessageQueue();
                MainCanvas.introDone = false;
                MainCanvas.isTitleActive = false;
                MainCanvas.setNextState(80);
                setScreen(0);
                break;
            }
            case 151: {
                MainCanvas.startScene(2, 0);
                setScreen(7);
                break;
            }
            case 167: {
                // Item 25's entries 2 to 4 give groups 0 to 2. Item 15 is rebuilt for that group
                // and opened on its first 142 entry, and the preview shows group + 1.
                GameScreen.difficulty = getCurrentSelected() - 2;
                MainCanvas.startScene(2, 0);
                layoutSlotItem(15, true);
                setSelected(15, indexOfItem(15, 142));
                MainCanvas.setNextState(105);
                setScreen(15);
                MainCanvas.drawBackdrop(GameScreen.difficulty + 1);
                MainCanvas.refreshString(240);
                break;
            }
            case 168: {
                // Confirms the tower purchase asked by item 26. It sets startRequested, resets the
                // board mode, returns to the state before the overlay and queues the tower's third
                // text. If the board is in mode 0 with a unit being placed, placing is cancelled.
                GameScreen.startRequested = true;
                GameBoard.setMode(0);
                GameScreen.state = GameScreen.returnState;
                GameScreen.updateSoftKeys();
                GameScreen.changeState(17);
                if (GameScreen.wasWaveRunning) {
                    GameScreen.waveRunning = false;
                }
                MainCanvas.refreshString(GameScreen.towerTextIds[GameScreen.selectedTower][2]);
                GameScreen.pushMessage(GameScreen.towerTextIds[GameScreen.selectedTower][2]);
                MainCanvas.stopSound();
                GameScreen.playStageMusic();
                if (GameBoard.mode == 0 && GameBoard.placingType > -1) {
                    GameBoard.placingType = -1;
                    GameScreen.updateSoftKeys();
                }
                break;
            }
            case 169: {
                GameScreen.openUpgrade(GameScreen.selectedTower);
                break;
            }
            case 171: {
                // Forces state 70 and starts levelIndex through WaveManager with wave title 217.
                MainCanvas.forceState(70);
                WaveManager.waveTitleId = 217;
                WaveManager.startLevel(-1, GameScreen.levelIndex, true);
                GameScreen.playStageMusic();
                break;
            }
            case 172: {
                // Item 28 is shown in state 115, so back returns through 29 and 28 to 7.
                layoutGroupItem(28, true, (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[41]) / 2, MainCanvas.layoutMetrics[41]);
                MainCanvas.setNextState(115);
                setScreen(28);
                break;
            }
            case 173: {
                MainCanvas.startScene(2, 0);
                layoutMiddleItem(27, true);
                setSelectedValue(27, 176);
                break;
            }
            case 175: {
                // Restarts the level from startLevel, then restarts its music and redraws the
                // status bar onto MainCanvas.backBuffer in state 70.
                GameScreen.beginLevel(GameScreen.startLevel);
                MainCanvas.forceState(70);
                GameScreen.playStageMusic();
                GameScreen.drawStatusBar(MainCanvas.backBuffer);
                GameScreen.updateSoftKeys();
                break;
            }
            case 176: {
                MainCanvas.startScene(2, 0);
                navigateTo(7);
                break;
            }
            case 177: {
                // Writes to the selected row of item 28. Selection 1 calls saveGame(4)
                // and sets the label to 238, which is what layoutGroupItem shows for a filled row
                // 0.
                int slot = getSelected(28);
                MainCanvas.saveGame(3 + slot);
                setItemAt(28, slot, 238 + slot - 1);
                setScreen(28);
                break;
            }
            case 178: {
                setScreen(28);
                break;
            }
            // Every entry of item 34 configures the same list, because activateItem runs these
            // actions on each move.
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
            case 467: {
                MainCanvas.configureList(65, 65);
                break;
            }
            case 475:
            case 476:
            case 478:
            case 479: {
                MainCanvas.configureList(65, 65);
                break;
            }
            case 500: {
                // When connected it shows message 429 and starts the stats upload. With chat enabled
                // and a chatName it runs 513 instead. Otherwise it opens item 32 on its 503 entry.
                if (MainCanvas.connected) {
                    MainCanvas.lastKey = 429;
                    MainCanvas.setFontMode(1);
                    // captionWidth is the measured width of message 429's page in font mode 1;
                    // updateState and paint then take over while lastKey is 429.
                    MainCanvas.captionWidth = MainCanvas.getWidth(MainCanvas.getPage(MainCanvas.lastKey));
                    MainCanvas.startTutorial();
                } else if (MainCanvas.chatEnabled && MainCanvas.chatName != null && MainCanvas.chatName.length() > 0) {
                    handleCommand(513);
                } else {
                    setScreen(32);
                    setSelectedValue(32, 503);
                }
                break;
            }
            case 501: {
                MainCanvas.lastKey = 429;
                MainCanvas.setFontMode(1);
                MainCanvas.captionWidth = MainCanvas.getWidth(MainCanvas.getPage(MainCanvas.lastKey));
                MainCanvas.dirtyFlag = true;
                MainCanvas.startLogin();
                break;
            }
            case 502: {
                MainCanvas.startScene(2, 0);
                setSelectedValue(34, 451);
                handleCommand(451);
                MainCanvas.configureList(65, 65);
                break;
            }
            // Opens TextInput(16, 1) in state 114, prefilled with playerName. With debugFlagD set
            // it shows chatName as the scrolling message -10 instead.
            case 503:
            case 525: {
                if (!MainCanvas.debugFlagD) {
                    MainCanvas.anchorZ2 = code;
                    MainCanvas.currentForm = new TextInput(16, 1);
                    if (MainCanvas.playerName != null && MainCanvas.playerName.length() > 0) {
                        MainCanvas.currentForm.text = MainCanvas.playerName;
                        // The cursor points at the last character rather than past it, so a
                        // five-character name gives cursor 4, and charIndex is indexOfChar of that
                        // character.
                        MainCanvas.currentForm.cursor = MainCanvas.currentForm.text.length() - 1;
                        MainCanvas.currentForm.charIndex = MainCanvas.currentForm.indexOfChar(MainCanvas.currentForm.text.charAt(MainCanvas.currentForm.cursor));
                        MainCanvas.currentForm.scrollToCursor();
                    }
                    MainCanvas.setNextState(114);
                } else {
                    scrollOffset = 0;
                    MainCanvas.lastKey = -10;
                    MainCanvas.hoverIndex = 444;
                }
                break;
            }
            case 550: {
                // Same text input setup as 503, prefilled from language instead of playerName.
                MainCanvas.anchorZ2 = code;
                MainCanvas.currentForm = new TextInput(16, 1);
                if (MainCanvas.language != null && MainCanvas.language.length() > 0) {
                    MainCanvas.currentForm.text = MainCanvas.language;
                    MainCanvas.currentForm.cursor = MainCanvas.currentForm.text.length() - 1;
                    MainCanvas.currentForm.charIndex = MainCanvas.currentForm.indexOfChar(MainCanvas.currentForm.text.charAt(MainCanvas.currentForm.cursor));
                    MainCanvas.currentForm.scrollToCursor();
                }
                MainCanvas.setNextState(114);
                break;
            }
            case 504:
            case 526: {
                if (!MainCanvas.debugFlagD) {
                    MainCanvas.anchorZ2 = code;
                    // Uses TextInput(30, 2) prefilled with password; with debugFlagD it shows
                    // chatTag as message -20.
                    MainCanvas.currentForm = new TextInput(30, 2);
                    if (MainCanvas.password != null && MainCanvas.password.length() > 0) {
                        MainCanvas.currentForm.text = MainCanvas.password;
                        MainCanvas.currentForm.cursor = MainCanvas.currentForm.text.length() - 1;
                        MainCanvas.currentForm.charIndex = MainCanvas.currentForm.indexOfChar(MainCanvas.currentForm.text.charAt(MainCanvas.currentForm.cursor));
                        MainCanvas.currentForm.scrollToCursor();
                    }
                    MainCanvas.setNextState(114);
                } else {
                    scrollOffset = 0;
                    MainCanvas.lastKey = -20;
                    MainCanvas.hoverIndex = 445;
                }
                break;
            }
            case 551: {
                // Without a language value it shows message 436; with one it shows 429 and starts
                // help.
                if (MainCanvas.language == null || MainCanvas.language.length() == 0) {
                    MainCanvas.lastKey = 436;
                } else {
                    MainCanvas.lastKey = 429;
                    MainCanvas.setFontMode(1);
                    MainCanvas.captionWidth = MainCanvas.getWidth(MainCanvas.getPage(MainCanvas.lastKey));
                    MainCanvas.startHelp();
                }
                break;
            }
            case 505:
            case 529: {
                // Clears urlAbout, copies playerName into language (null stays null), then opens
                // item 55 on its 550 entry.
                MainCanvas.urlAbout = null;
                MainCanvas.language = null;
                MainCanvas.language = (MainCanvas.playerName != null) ? MainCanvas.playerName : null;
                setSelectedValue(55, 550);
                break;
            }
            case 506:
            case 527: {
                // Disconnects, clears the form command and opens item 33 on its 503 entry.
                MainCanvas.connected = false;
                MainCanvas.clearCurrentCommand();
                setSelectedValue(33, 503);
                break;
            }
            case 508: {
                MainCanvas.chatEnabled = true;
                break;
            }
            case 509: {
                MainCanvas.chatEnabled = false;
                break;
            }
            case 511: {
                MainCanvas.anchorZ2 = 511;
                // Uses TextInput(256, 3), prefilled from contact, and enters state 114.
                MainCanvas.currentForm = new TextInput(256, 3);
                if (MainCanvas.contact != null && MainCanvas.contact.length() > 0) {
                    MainCanvas.currentForm.text = MainCanvas.contact;
                    MainCanvas.currentForm.cursor = MainCanvas.currentForm.text.length() - 1;
                    MainCanvas.currentForm.charIndex = MainCanvas.currentForm.indexOfChar(MainCanvas.currentForm.text.charAt(MainCanvas.currentForm.cursor));
                    MainCanvas.currentForm.scrollToCursor();
                }
                MainCanvas.setNextState(114);
                break;
            }
            case 512: {
                // Needs a non-empty playerName and password, or else message 435 is shown. With
                // both present but an empty contact it shows message 440. Otherwise it shows
                // message 428 with hover text 427, which updateState turns into startOptions on
                // screen 33.
                if (MainCanvas.playerName != null && MainCanvas.playerName.compareTo("") != 0 && MainCanvas.password != null && MainCanvas.password.compareTo("") != 0) {
                    if (MainCanvas.contact == null || MainCanvas.contact.compareTo("") == 0) {
                        MainCanvas.lastKey = 440;
                    } else {
                        MainCanvas.hoverIndex = 427;
                        MainCanvas.lastKey = 428;
                    }
                } else {
                    MainCanvas.lastKey = 435;
                }
                break;
            }
            case 530:
            case 513: {
                // Same credential check. On success it sets menuActive and calls updateState at
                // once, whose 428 branch sees menuActive and moves straight on to message 429 and
                // a start call.
                if (MainCanvas.playerName == null || MainCanvas.password == null || MainCanvas.playerName.length() == 0 || MainCanvas.password.length() == 0) {
                    MainCanvas.lastKey = 435;
                } else {
                    MainCanvas.hoverIndex = 427;
                    MainCanvas.lastKey = 428;
                    MainCanvas.menuActive = true;
                    updateState();
                    MainCanvas.setMenuIcons(65, 65);
                }
                break;
            }
            // Each of the six range entries configures the list with its own first code and 187 as
            // the second.
            case 600: {
                MainCanvas.configureList(191, 187);
                break;
            }
            case 601: {
                MainCanvas.configureList(193, 187);
                break;
            }
            case 602: {
                MainCanvas.configureList(195, 187);
                break;
            }
            case 603: {
                MainCanvas.configureList(197, 187);
                break;
            }
            case 604: {
                MainCanvas.configureList(199, 187);
                break;
            }
            case 605: {
                MainCanvas.configureList(201, 187);
                break;
            }
            case 1062: {
                if (!MainCanvas.vendorMode) {
                    // Opens item 8, placed in the centred band in a game or at the margin origin
                    // otherwise, with force so its second soft key shows label 63.
                    layoutSoftItem(8, true, true, MainCanvas.introDone ? (MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[41]) / 2 : MainCanvas.layoutMetrics[24],
                            MainCanvas.introDone ? MainCanvas.layoutMetrics[41] : MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[24]);
                    navigateTo(8);
                }
                break;
            }
            case 1063:
            case 1064:
            case 1065:
            case 1066:
            case 1067:
            case 1068:
            case 1069: {
                // Stores the code and saves, ignoring any exception. It then reloads the pack
                // index and packs 0 to 6 for pack code - 1063, so 1063 selects pack 0 and 1069
                // pack 6.
                MainCanvas.globalFlags = code;

                try {
                    MainCanvas.saveAll();
                } catch (Exception e) {
                }

                MainCanvas.initText();
                MainCanvas.loadLanguages();
                MainCanvas.setLanguage(code - 1063);
                MainCanvas.loadBank(0);
                MainCanvas.loadBank(1);
                MainCanvas.loadBank(2);
                MainCanvas.loadBank(3);
                MainCanvas.loadBank(4);
                MainCanvas.loadBank(5);
                MainCanvas.loadBank(6);

                // In state 20 the menu is shown through MainCanvas.showMenu; elsewhere control
                // returns to item 6.
                if (MainCanvas.getState() == 20) {
                    MainCanvas.showMenu(true);
                } else {
                    setScreen(6);
                }
                break;
            }
            default: {
                // Codes 179 and 180, the two entries of item 28, open confirm list 29 on its 178
                // entry; 177 there then writes the row.
                if (code >= 179 && code <= 180) {
                    layoutAltItem(29, true);
                    setSelectedValue(29, 178);
                    break;
                }

                if (code >= 190 && code <= 192) {
                    // Codes 190 to 192 come only from item 36, so this is 36's selection: entry 1
                    // loads slot 3, entry 2 slot 4 and entry 3 slot 5. The loaded group and level
                    // are then read back from saveBuffer[0] and saveBuffer[1].
                    int slot = 3 + getCurrentSelected() - 1;
                    MainCanvas.loadGame(slot);
                    GameScreen.difficulty = MainCanvas.saveBuffer[0];
                    GameScreen.selectedSlot = MainCanvas.saveBuffer[1];
                    GameScreen.hasSavedState = true;
                    GameScreen.returnState = 7;
                    MainCanvas.setNextState(70);
                    MainCanvas.introDone = true;
                }
                break;
            }
        }

        // After any command, including one that matched no case, a press on either mask pair
        // clears MainCanvas input state.
        if (MainCanvas.wasPressed(20512L, 20512L) || MainCanvas.wasPressed(8192L, 8192L)) {
            MainCanvas.clearInputState();
        }
    }

    /**
     * Runs once per update. While MainCanvas.lastKey holds a message code it services only that
     * modal message, setting soft-key labels and waiting for the matching press to clear it or
     * move on. With lastKey -1 it hands input to activateItem for the current screen.
     */
    public static void updateState() {
        if (MainCanvas.lastKey != -1) {
            // cursorX remembers which waiting message is active. Entering 429 or 447 from another
            // value restarts the timer base and clears isTouch, and other messages set cursorX to
            // -1.
            if (MainCanvas.lastKey == 429 || MainCanvas.lastKey == 447) {
                if (MainCanvas.cursorX != MainCanvas.lastKey) {
                    MainCanvas.nextTickTime = MainCanvas.frameStartMillis;
                    MainCanvas.isTouch = false;
                    MainCanvas.cursorX = MainCanvas.lastKey;
                }
            } else {
                MainCanvas.cursorX = -1;
            }

            switch (MainCanvas.lastKey) {
                case -20:
                case -10: {
                    MainCanvas.setMenuIcons(65, 63);
                    // A press on the 8192 mask dismisses the message by returning lastKey to -1,
                    // after which input goes to the current item again.
                    if (MainCanvas.wasPressed(8192L, 8192L)) {
                        MainCanvas.lastKey = -1;
                    }
                    return;
                }
                case 63:
                case 435:
                case 440:
                case 448:
                case 449: {
                    MainCanvas.setMenuIcons(65, 63);
                    if (MainCanvas.wasPressed(8192L, 8192L)) {
                        MainCanvas.lastKey = -1;
                    }
                    return;
                }
                case 65:
                case 524: {
                    // These messages wait for the 32 mask instead of 8192.
                    MainCanvas.setMenuIcons(65, 65);
                    if (MainCanvas.wasPressed(32L, 32L)) {
                        MainCanvas.lastKey = -1;
                    }
                    return;
                }
                case 428: {
                    // It can cancel on 8192, or proceed when menuActive was set by 513, when a
                    // 4096 press arrives, or when chat is enabled with a chatName. Proceeding
                    // clears menuActive, switches to message 429 and starts options from screen 33
                    // or the game otherwise.
                    MainCanvas.setMenuIcons(424, 425);
                    if (MainCanvas.wasPressed(8192L, 8192L)) {
                        MainCanvas.lastKey = -1;
                        MainCanvas.hoverIndex = -1;
                    } else if (MainCanvas.menuActive ||
                            MainCanvas.wasPressed(4096L, 4096L) ||
                            (MainCanvas.chatEnabled && MainCanvas.chatName != null && MainCanvas.chatName.length() > 0)) {
                        MainCanvas.menuActive = false;
                        MainCanvas.lastKey = 429;
                        MainCanvas.setFontMode(1);
                        MainCanvas.captionWidth = MainCanvas.getWidth(MainCanvas.getPage(MainCanvas.lastKey));
                        int shown = getScreen();
                        if (shown == 33) {
                            MainCanvas.startOptions();
                        } else {
                            MainCanvas.startGame();
                        }
                    }
                    return;
                }
                case 429:
                case 447: {
                    // While dirtyFlag is set the timer base follows the frame time, so the 60000
                    // ms check below cannot fire.
                    if (MainCanvas.dirtyFlag) {
                        MainCanvas.nextTickTime = MainCanvas.frameStartMillis;
                    }
                    // A full minute after the base, isTouch is set and the base restarts, so this
                    // repeats once a minute while the message stays.
                    if (MainCanvas.frameStartMillis - MainCanvas.nextTickTime > 60000L) {
                        MainCanvas.isTouch = true;
                        MainCanvas.nextTickTime = MainCanvas.frameStartMillis;
                    }
                    MainCanvas.setMenuIcons(65, 65);
                    MainCanvas.tick();
                    return;
                }
                case 433: {
                    MainCanvas.setMenuIcons(65, 63);
                    // Dismissing clears dirtyFlag. If wasPressed was set it also leaves
                    // screen 33 for 50 or 32, and on the title screen 0 with sound on playback
                    // restarts.
                    if (MainCanvas.wasPressed(8192L, 8192L)) {
                        MainCanvas.lastKey = -1;
                        MainCanvas.dirtyFlag = false;
                        int shown = getScreen();
                        if (MainCanvas.wasPressed) {
                            MainCanvas.wasPressed = false;
                            if (shown == 33) {
                                setScreen(MainCanvas.hasSave ? 50 : 32);
                            }
                        }
                        if (shown == 0 && MainCanvas.soundOn) {
                            MainCanvas.configurePlayback(MainCanvas.soundOn, MainCanvas.soundOn);
                            MainCanvas.playLoopedSound3();
                        }
                    }
                    return;
                }
                case 436: {
                    MainCanvas.setMenuIcons(65, 63);
                    if (MainCanvas.wasPressed(8192L, 8192L)) {
                        MainCanvas.lastKey = -1;
                    }
                    return;
                }
                case 519: {
                    MainCanvas.setMenuIcons(62, 65);
                    // Confirming returns to 50 when hasSave is set, else to 32.
                    if (MainCanvas.wasPressed(20512L, 20512L)) {
                        MainCanvas.hoverIndex = -1;
                        MainCanvas.lastKey = -1;
                        if (MainCanvas.hasSave) {
                            setScreen(50);
                        } else {
                            setScreen(32);
                        }
                    }
                    return;
                }
                case 522: {
                    MainCanvas.setMenuIcons(62, 63);
                    // 8192 rebuilds the online items and returns to 50 or 30. The confirm mask
                    // instead retries through message 429 and startGame and records the retry in
                    // wasPressed.
                    if (MainCanvas.wasPressed(8192L, 8192L)) {
                        MainCanvas.wasPressed = false;
                        MainCanvas.lastKey = -1;
                        MainCanvas.hoverIndex = -1;
                        layoutAll(true);
                        if (MainCanvas.hasSave) {
                            setScreen(50);
                        } else {
                            setScreen(30);
                        }
                    } else if (MainCanvas.wasPressed(20512L, 20512L)) {
                        MainCanvas.wasPressed = true;
                        MainCanvas.lastKey = 429;
                        MainCanvas.setFontMode(1);
                        MainCanvas.captionWidth = MainCanvas.getWidth(MainCanvas.getPage(MainCanvas.lastKey));
                        MainCanvas.startGame();
                    }
                    return;
                }
                case 523: {
                    MainCanvas.setMenuIcons(62, 65);
                    // What confirming does depends on the screen. On 33 a 427 hover becomes
                    // message 522 with hover 420, otherwise it returns to 0. On 55 it shows
                    // message 519. Elsewhere a dirtyFlag result opens selector 35 and fills the
                    // page texts, and no result returns to 0.
                    if (MainCanvas.wasPressed(20512L, 20512L)) {
                        MainCanvas.wasPressed = false;
                        int shown = getScreen();
                        if (shown == 33) {
                            if (MainCanvas.hoverIndex == 427) {
                                MainCanvas.hoverIndex = 420;
                                MainCanvas.lastKey = 522;
                            } else {
                                MainCanvas.hoverIndex = -1;
                                MainCanvas.lastKey = -1;
                                setScreen(0);
                                if (MainCanvas.lastKey == -1 && MainCanvas.soundOn) {
                                    MainCanvas.configurePlayback(MainCanvas.soundOn, MainCanvas.soundOn);
                                    MainCanvas.playLoopedSound3();
                                }
                            }
                        } else if (shown == 55) {
                            MainCanvas.hoverIndex = 518;
                            MainCanvas.lastKey = 519;
                        } else {
                            MainCanvas.hoverIndex = -1;
                            MainCanvas.lastKey = -1;
                            if (MainCanvas.dirtyFlag) {
                                MainCanvas.dirtyFlag = false;
                                MainCanvas.startScene(2, 0);
                                scrollOffset = 0;
                                setSelectedValue(35, 475);
                                handleCommand(475);
                                MainCanvas.configureList(65, 65);

                                // All four page texts are cleared first, so pages beyond the ones
                                // received show empty.
                                for (int i = 0; i < 4; i++) {
                                    MainCanvas.menuLabels[i] = "";
                                }

                                if (MainCanvas.leaderboardPages != null) {
                                    // Text of page 167, placed on the second line of every row.
                                    String header = MainCanvas.getPageText(167);

                                    for (int pageIdx = 0; pageIdx < MainCanvas.leaderboardPages.size() && pageIdx < 4; pageIdx++) {
                                        boolean firstLine = true;
                                        MainCanvas.menuIds[pageIdx] = 0;
                                        String[][] page = (String[][]) MainCanvas.leaderboardPages.elementAt(pageIdx);

                                        // Row 0 of each page is skipped and at most
                                        // fadeTarget rows follow it. Each row becomes two
                                        // lines: column 0, a dot and column 3, then an indented
                                        // header and column 2. Rows are separated by newlines.
                                        for (int row = 0; row < MainCanvas.fadeTarget && row < page.length - 1; row++) {
                                            if (!firstLine) {
                                                MainCanvas.menuLabels[pageIdx] = new StringBuffer().append(MainCanvas.menuLabels[pageIdx]).append("\n").toString();
                                            } else {
                                                firstLine = false;
                                            }

                                            MainCanvas.menuLabels[pageIdx] = new StringBuffer()
                                                    .append(MainCanvas.menuLabels[pageIdx])
                                                    .append(page[row + 1][0]).append(". ")
                                                    .append(page[row + 1][3]).append("\n")
                                                    .append("   ").append(header).append(": ")
                                                    .append(page[row + 1][2]).toString();

                                            MainCanvas.menuIds[pageIdx]++;
                                        }

                                        // menuIds ends as the row count doubled by the shift, so 3
                                        // rows give 6.
                                        MainCanvas.menuIds[pageIdx] <<= 1;
                                    }
                                }
                            } else {
                                setScreen(0);
                                if (MainCanvas.lastKey == -1 && MainCanvas.soundOn) {
                                    MainCanvas.configurePlayback(MainCanvas.soundOn, MainCanvas.soundOn);
                                    MainCanvas.playLoopedSound3();
                                }
                            }
                        }
                    }
                    return;
                }
                default:
                    return;
            }
        }

        // No message is active, so cursorX is cleared and input goes to the current item.
        MainCanvas.cursorX = -1;
        activateItem(screen);
    }

    /**
     * Per-update input for item id. It bumps the counters and picks a selection if none is set. It
     * moves the selection on direction presses with throttling, passes input on to an embedded
     * item, and runs a 1003 item's action on each move. The two soft-key masks run the end and
     * tail slot actions.
     */
    private static void activateItem(int id) {
        int[] labels = itemLabels[id];
        int slot = getEndIndex(id);
        int slot2 = getTailIndex(id);

        updateCount++;
        skipCount--;

        // A selection of 0 or -1 is replaced by the first shown entry, or by -1 if everything is
        // hidden.
        if (selectedIndex[id] <= 0) {
            selectedIndex[id] = findFirstFreeSlot(id);
        }

        // Embedded items recurse with an id other than screen, so only the outer call counts these
        // down.
        if (screen == id) {
            highlightUp--;
            highlightDown--;
            highlightLeft--;
            highlightRight--;
        }

        // Only item 4 honours the delay. The decrement comes before the test, so a value of 15
        // skips the next 15 calls.
        if (id == 4 && --delayCounter >= 0) {
            return;
        }

        switch (itemTypes[id]) {
            case 1001:
            case 1002:
            case 1003:
            case 1005: {
                boolean moved = false;
                boolean upHeld;
                boolean downHeld;
                boolean vertical;

                // 1001 lists use one set of direction masks and set the highlight pair; the other
                // types use another set and set highlightLeft and highlightRight. Each direction
                // accepts either wasSeen or wasPressed on its mask.
                if (itemTypes[id] == 1002 || itemTypes[id] == 1003 || itemTypes[id] == 1005) {
                    upHeld = MainCanvas.wasSeen(32784L, 32772L) || MainCanvas.wasPressed(32784L, 32772L);
                    downHeld = MainCanvas.wasSeen(65600L, 65792L) || MainCanvas.wasPressed(65600L, 65792L);
                    vertical = false;
                } else {
                    upHeld = MainCanvas.wasSeen(131076L, 131136L) || MainCanvas.wasPressed(131076L, 131136L);
                    downHeld = MainCanvas.wasSeen(262400L, 262160L) || MainCanvas.wasPressed(262400L, 262160L);
                    vertical = true;
                }

                // A skipCount below 0 means the throttle has run out; a successful move sets it to
                // 2 again.
                if (upHeld && skipCount < 0) {
                    if (vertical) {
                        setHighlight(2, 0);
                    } else {
                        setSideHighlight(2, 0);
                    }

                    int prev = prevFreeSlot(id, selectedIndex[id]);
                    if (prev != -1) {
                        scrollOffset = 0;
                        // Moving above the window pulls its first row up to the new selection.
                        if (prev < firstVisible[id]) {
                            firstVisible[id] = prev;
                        }
                        selectedIndex[id] = prev;
                        moved = true;
                        skipCount = 2;
                    }

                    // For the 1005 item a step in either direction refreshes string 240, even when
                    // the step fails at an end.
                    if (!vertical && itemTypes[id] == 1005) {
                        MainCanvas.refreshString(240);
                    }
                }

                if (downHeld && skipCount < 0) {
                    if (vertical) {
                        setHighlight(0, 2);
                    } else {
                        setSideHighlight(0, 2);
                    }

                    int next = nextFreeSlot(id, selectedIndex[id]);
                    if (next != -1) {
                        scrollOffset = 0;
                        // The window's current last row. If the new selection lies past it, the
                        // window slides down one shown entry; a -1 last row, when the window is
                        // not full, leaves it in place.
                        int last = nextFreeSlotN(id, firstVisible[id], visibleCount[id] - 1);
                        if (next > last && last != -1) {
                            firstVisible[id] = nextFreeSlot(id, firstVisible[id]);
                        }
                        selectedIndex[id] = next;
                        moved = true;
                        skipCount = 2;
                    }

                    if (!vertical && itemTypes[id] == 1005) {
                        MainCanvas.refreshString(240);
                    }
                }

                // An embedded row passes input on to the embedded item. skipCount is raised first
                // so that the nested call's own decrement leaves the throttle where it was.
                if (isSpecialId(labels[selectedIndex[id]])) {
                    skipCount++;
                    activateItem(fromSpecialId(labels[selectedIndex[id]]));
                }

                // 1003 selectors act on every move, which is how the sound, chat and range
                // selectors take effect without a confirm press.
                if (moved && itemTypes[id] == 1003) {
                    handleCommand(itemActions[id][selectedIndex[id]]);
                }

                // Items 37, 34 and 35 ignore the confirm mask, so only the 8192 soft key acts on
                // them.
                boolean menu = (id == 37 || id == 34 || id == 35);

                if (MainCanvas.wasPressed(20512L, 20512L) && !menu) {
                    // Confirm runs the end slot's action, usually -2, which handleCommand turns
                    // into the selected entry's action.
                    handleCommand(itemActions[id][slot]);
                    break;
                }

                if (MainCanvas.wasPressed(8192L, 8192L)) {
                    // The tail soft key acts only when its label is not 65.
                    if (labels[slot2] != 65) {
                        handleCommand(itemActions[id][slot2]);
                    }
                } else {
                    // On an embedded row, or on a 237 row outside item 28, with an end label of
                    // 62, the first soft key is shown as 65 instead.
                    boolean condition = isSpecialId(labels[selectedIndex[id]])
                            || (labels[selectedIndex[id]] == 237 && id != 28);

                    if (condition && labels[slot] == 62) {
                        MainCanvas.setMenuIcons(65, labels[slot2]);
                    } else {
                        // isScrolling suppresses one soft-key update and is cleared here.
                        if (!MainCanvas.isScrolling) {
                            MainCanvas.setMenuIcons(labels[slot], labels[slot2]);
                        }
                        MainCanvas.isScrolling = false;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws the active modal message when lastKey is set, otherwise the current item through
     * paintScreen with no parent and no offset.
     */
    public static void paint(Graphics g) {
        if (MainCanvas.lastKey != -1) {
            switch (MainCanvas.lastKey) {
                case -20:
                case -10: {
                    MainCanvas.setFontMode(0x101);
                    if (MainCanvas.hoverIndex != -1) {
                        MainCanvas.drawText(g, MainCanvas.hoverIndex, MainCanvas.layoutMetrics[1] / 2, MainCanvas.layoutMetrics[2] >> 2, 3);
                    }

                    // -10 shows chatName and -20 shows chatTag, on a highlight bar across the
                    // middle of the screen.
                    short[] data = MainCanvas.encodeText((MainCanvas.lastKey == -10) ? MainCanvas.chatName : MainCanvas.chatTag);
                    int width = MainCanvas.getWidth(data);

                    paintSprite(g, MainCanvas.sprites[77], 6, MainCanvas.layoutMetrics[1] >> 1, MainCanvas.layoutMetrics[2] >> 1,
                            MainCanvas.layoutMetrics[1], MainCanvas.lineHeight);

                    // Text wider than the screen scrolls left one pixel per frame from
                    // layoutMetrics[68], and restarts at 20 once its end passes 20 pixels before
                    // the right edge. Width 300 on a 240 screen restarts when the offset drops
                    // below -80.
                    if (width > MainCanvas.layoutMetrics[1]) {
                        int clip = scrollOffset;
                        scrollOffset--;
                        if (scrollOffset + width < MainCanvas.layoutMetrics[1] - 20) {
                            scrollOffset = 20;
                        }
                        MainCanvas.drawText(g, data, clip + MainCanvas.layoutMetrics[68], MainCanvas.layoutMetrics[2] >> 1, 6);
                    } else {
                        MainCanvas.drawText(g, data, MainCanvas.layoutMetrics[1] >> 1, MainCanvas.layoutMetrics[2] >> 1, 3);
                    }
                    return;
                }
                case 65: {
                    MainCanvas.drawFrameAtOpt(g, MainCanvas.lastKey, 65, 65, true);
                    return;
                }
                case 428: {
                    // The returned value, halved, is the y at which the hover text is drawn.
                    int y = MainCanvas.drawFrameAtOpt(g, MainCanvas.lastKey, 424, 425, false);

                    if (MainCanvas.hoverIndex != -1) {
                        MainCanvas.setFontMode(0x101);
                        int width = MainCanvas.getWidth(MainCanvas.getPage(MainCanvas.hoverIndex));

                        // Same marquee rule as the -10 and -20 messages, applied to the hover
                        // text.
                        if (width > MainCanvas.layoutMetrics[1]) {
                            int clip = scrollOffset;
                            scrollOffset--;
                            if (scrollOffset + width < MainCanvas.layoutMetrics[1] - 20) {
                                scrollOffset = 20;
                            }
                            MainCanvas.drawText(g, MainCanvas.hoverIndex, clip + MainCanvas.layoutMetrics[68], y >> 1, 6);
                        } else {
                            MainCanvas.drawText(g, MainCanvas.hoverIndex, MainCanvas.layoutMetrics[1] / 2, y >> 1, 3);
                        }
                        return;
                    }
                    // Message 428 without hover text breaks out and reaches the return below, so
                    // no list is drawn under it.
                    break;
                }
                case 429:
                case 447: {
                    // The clip is reset to the whole screen, and bonusB advances each frame as the
                    // banner's animation value.
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    MainCanvas.bonusB++;
                    MainCanvas.drawLoadingDots(g, MainCanvas.lastKey, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, MainCanvas.bonusB);
                    return;
                }
                case 433: {
                    int y = MainCanvas.drawFrameAtOpt(g, MainCanvas.lastKey, 65, 63, false);

                    if (MainCanvas.hoverIndex != -1) {
                        MainCanvas.setFontMode(1);
                        MainCanvas.drawText(g, MainCanvas.hoverIndex, MainCanvas.layoutMetrics[1] / 2, y >> 1, 3);
                    }
                    return;
                }
                case 435:
                case 440:
                case 448:
                case 449: {
                    MainCanvas.drawFrameAt(g, MainCanvas.lastKey, 65, 63);
                    return;
                }
                case 436: {
                    MainCanvas.drawFrameAt(g, MainCanvas.lastKey, 65, 63);
                    return;
                }
                case 519: {
                    int y = MainCanvas.drawFrameAtOpt(g, MainCanvas.lastKey, 62, 65, false);

                    if (MainCanvas.hoverIndex != -1) {
                        MainCanvas.setFontMode(1);
                        MainCanvas.drawText(g, MainCanvas.hoverIndex, MainCanvas.layoutMetrics[1] / 2, y >> 1, 3);
                    }
                    return;
                }
                case 522: {
                    int y = MainCanvas.drawFrameAtOpt(g, MainCanvas.lastKey, 62, 63, false);

                    if (MainCanvas.hoverIndex != -1) {
                        MainCanvas.setFontMode(1);
                        MainCanvas.drawText(g, MainCanvas.hoverIndex, MainCanvas.layoutMetrics[1] / 2, y >> 1, 3);
                    }
                    return;
                }
                case 523: {
                    MainCanvas.drawFrameAtOpt(g, MainCanvas.lastKey, 62, 65, false);
                    return;
                }
                case 524: {
                    MainCanvas.drawFrameAt(g, MainCanvas.lastKey, 65, 65);
                    return;
                }
            }
            return;
        }

        // Only reached with no message active, so modal messages always replace the list instead
        // of drawing over it.
        paintScreen(g, screen, -1, 0);
    }

    /**
     * Draws item id at vertical offset offsetY. parent is -1 for a top-level call and the
     * embedding item's id for a nested row. Nothing is drawn until MainCanvas.sprites is loaded.
     */
    public static void paintScreen(Graphics g, int id, int parent, int offsetY) {
        if (MainCanvas.sprites == null) {
            return;
        }

        int[] labels = itemLabels[id];
        int[] layout = itemLayouts[id];
        int count = countFreeSlots(id);
        int type = itemTypes[id];

        switch (type) {
            case 1001: {
                // Rows drawn are the smaller of the window size and the shown entry count.
                int rows = (visibleCount[id] <= count) ? visibleCount[id] : count;
                int rowH = layout[3];
                int colX = layout[0];
                int baseY = offsetY;

                MainCanvas.setFontMode(layout[5]);

                int halfHeight = ((rows - 1) * layout[3] + MainCanvas.lineHeight) / 2;
                int top = baseY + (layout[1] + layout[2] / 2 - halfHeight - 2);

                int centerY = layout[1] + layout[2] / 2;

                int textHeight = 0;

                int text = getTitleLabel(id);

                // A title pushes the rows and centre down by half its height, which is its lines
                // times lineHeight plus both paddings.
                if (text != 65) {
                    int lines = MainCanvas.countEntriesAt(text, layout[8] - layout[9] * 2);
                    textHeight = lines * MainCanvas.lineHeight + layout[9] * 2;
                    centerY += textHeight / 2;
                    top += textHeight / 2;
                }

                boolean hasMore = (visibleCount[id] < count);

                // When layout[7] is 1 the screen is filled white, with a gradient from half height
                // down.
                if (layout[7] == 1) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
                    MainCanvas.fillGradient(g, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2] / 2,
                            MainCanvas.layoutMetrics[2], 0xffffff, 0xE1D1B1);
                }

                int arrowH = MainCanvas.sprites[74].getWidth(3);

                // If the bottom arrow would run into the lower edge, less the arrow height and 8
                // pixels, everything moves up by a fifth of the arrow height.
                if (centerY + halfHeight + layout[4] + offsetY + arrowH > MainCanvas.layoutMetrics[2] - arrowH - 4 - 4) {
                    top -= arrowH / 5;
                    centerY -= arrowH / 5;
                }

                if (text != 65) {
                    int titleY = layout[1] - MainCanvas.lineHeight / 2;
                    boolean adjust = false;

                    int minY = centerY - halfHeight - layout[4] + offsetY;

                    // With more entries than rows and room above the rows, the title is lifted a
                    // fifth of a line and the header strip below may be drawn.
                    if (hasMore && minY > titleY + MainCanvas.lineHeight) {
                        titleY -= MainCanvas.lineHeight / 5;
                        adjust = true;
                    }

                    // With only two rows and more hidden, the title is centred in the space above
                    // the rows.
                    if (rows == 2 && hasMore) {
                        titleY = minY / 2 - textHeight / 2 - 4;
                    }

                    // Outside a game a lifted title gets a white strip across the top, as high as
                    // a frame of sprite 78 chosen by the same height threshold as listTop.
                    if (adjust && !MainCanvas.introDone) {
                        boolean tall = MainCanvas.layoutMetrics[2] >= MainCanvas.layoutMetrics[26];
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.sprites[78].getHeight(tall ? 0 : 1));
                    }

                    MainCanvas.setFontMode(layout[6]);
                    MainCanvas.drawWrapped(g, text, colX - layout[8] / 2 + layout[9], titleY, layout[8] - layout[9] * 2, textHeight, 0, 3);
                }

                // Arrows show only when entries are cut off, and each is left out at its end of
                // the shown entries.
                if (hasMore) {
                    int offset = triangleWave(updateCount, 4, 50);

                    int yTop = centerY - halfHeight - layout[4] + offsetY;
                    int yBottom = centerY + halfHeight + layout[4] + offsetY;

                    if (selectedIndex[id] != findFirstFreeSlot(id)) {
                        paintUpArrow(g, layout[0], yTop, offset);
                    }

                    if (selectedIndex[id] != findLastFreeSlot(id)) {
                        paintDownArrow(g, layout[0], yBottom, offset);
                    }
                }

                int clipW = MainCanvas.layoutMetrics[1];
                // Rows are drawn from firstVisible onward, stepping over hidden entries with
                // nextFreeSlot.
                int idx = firstVisible[id];

                for (int i = 0; i < rows; i++) {
                    int rowY = top + i * rowH;
                    int rowX = layout[0];

                    if (isSpecialId(labels[idx])) {
                        int tmp = screen;
                        int target = fromSpecialId(labels[idx]);

                        MainCanvas.setFontMode(layout[5]);

                        int yy = rowY + (MainCanvas.lineHeight >> 1);

                        // While an embedded row is selected, screen is set to the embedded id so
                        // that its paint draws its arrows, then restored. The nested call also
                        // keeps the font mode set here, because it skips setFontMode when parent
                        // is not -1.
                        if (idx == selectedIndex[id]) {
                            screen = target;
                            paintSprite(g, MainCanvas.sprites[77], 6, rowX, yy, clipW, MainCanvas.lineHeight);
                            MainCanvas.setFontMode(layout[6]);
                        }

                        paintScreen(g, target, id, yy);
                        screen = tmp;
                    } else {
                        MainCanvas.setFontMode(layout[5]);
                        int yy = rowY + (MainCanvas.lineHeight >> 1);

                        int wTxt = MainCanvas.getWidth(MainCanvas.getPage(labels[idx]));

                        // Clips to this row's band so scrolling text does not spill onto other
                        // rows; an odd lineHeight shifts the band down by one.
                        g.setClip(0, yy - MainCanvas.lineHeight / 2 + MainCanvas.lineHeight % 2, MainCanvas.layoutMetrics[1], MainCanvas.lineHeight);

                        int dx = 0;

                        if (idx == selectedIndex[id]) {
                            paintSprite(g, MainCanvas.sprites[77], 6, rowX, yy + MainCanvas.lineHeight % 2, clipW, MainCanvas.lineHeight);
                            MainCanvas.setFontMode(layout[6]);

                            if (wTxt > MainCanvas.layoutMetrics[1]) {
                                dx = scrollOffset;
                                scrollOffset--;
                                if (scrollOffset + wTxt < MainCanvas.layoutMetrics[1] - 20) {
                                    scrollOffset = 20;
                                }
                            }

                            // Item 36 updates its soft keys while painting: a 237 row shows 65 on
                            // the first key, other rows 62.
                            if (id == 36 && !MainCanvas.isScrolling) {
                                MainCanvas.setMenuIcons(labels[idx] == 237 ? 65 : 62, 63);
                            }
                        }

                        // Wide text is clipped to the screen less layoutMetrics[68] on each side,
                        // matching the marquee start position.
                        if (wTxt > MainCanvas.layoutMetrics[1]) {
                            g.setClip(MainCanvas.layoutMetrics[68], yy - MainCanvas.lineHeight / 2 + MainCanvas.lineHeight % 2,
                                    MainCanvas.layoutMetrics[1] - 2 * MainCanvas.layoutMetrics[68], MainCanvas.lineHeight);
                        }

                        if (labels[idx] == 229) {
                            MainCanvas.setFontMode(0x201);
                        }

                        if (wTxt > MainCanvas.layoutMetrics[1]) {
                            MainCanvas.drawText(g, labels[idx], dx + MainCanvas.layoutMetrics[68], yy, 6);
                        } else {
                            MainCanvas.drawText(g, labels[idx], rowX, yy, 3);
                        }

                        // The clip is restored to the full screen after each row so that later
                        // drawing is not cut off.
                        g.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
                    }

                    idx = nextFreeSlot(id, idx);
                }
                break;
            }
            // Draws only the selected entry, centred at layout[0] and offsetY, and scrolls it when
            // it is wider than the space between the arrows.
            case 1003: {
                int selected = selectedIndex[id];
                int gap = MainCanvas.sprites[74].getWidth(0);
                int h = MainCanvas.sprites[74].getWidth(0);

                if (parent == -1) {
                    MainCanvas.setFontMode(layout[3]);
                }

                short[] data = MainCanvas.getPage(labels[selected]);
                int width = MainCanvas.getWidth(data);

                // Space left for text is the screen width less one and a half times the gap plus
                // arrow width, both taken from frame 0 of sprite 74.
                if (width > MainCanvas.layoutMetrics[1] - 3 * (gap + h) / 2) {
                    int dx = scrollOffset;
                    scrollOffset--;
                    if (scrollOffset + width < MainCanvas.layoutMetrics[1] - 3 * (gap + h) / 2 - 20) {
                        scrollOffset = 20;
                    }

                    g.setClip(12 + 2 * (gap + h) / 3, offsetY - MainCanvas.lineHeight / 2 + MainCanvas.lineHeight % 2,
                            MainCanvas.layoutMetrics[1] - 25 - 4 * (gap + h) / 3, MainCanvas.lineHeight);
                    MainCanvas.drawText(g, data, dx + (gap + h) + MainCanvas.layoutMetrics[68], offsetY, 6);
                    g.setClip(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
                } else {
                    MainCanvas.drawText(g, data, layout[0], offsetY, 3);
                }

                // Arrows appear only when this item is the current screen, or when it is the
                // selected embedded row during the parent's paint. Items 34 and 35 bob with period
                // 2, the others with period 4.
                if (screen == id) {
                    int l = layout[0] - layout[2] / 2;
                    int r = layout[0] + layout[2] / 2;
                    int step = (id == 34 || id == 35) ? 2 : 4;

                    int dist = triangleWave(updateCount, step, 50);

                    if (selectedIndex[id] != findFirstFreeSlot(id)) {
                        paintLeftArrow(g, l, offsetY, dist);
                    }

                    if (selectedIndex[id] != findLastFreeSlot(id)) {
                        paintRightArrow(g, r, offsetY, dist);
                    }
                }
                break;
            }
            case 1005: {
                // Uses the current screen's selection, so with item 15 current, entry 1 in group 2
                // picks colour index 8.
                int idx = getCurrentSelected() - 1;
                int h = MainCanvas.sprites[76].getHeight(0);
                int w = MainCanvas.sprites[76].getWidth(0);
                int wh = MainCanvas.sprites[76].getWidth(13);

                g.setColor(colors[GameScreen.difficulty * 4 + idx]);
                // The filled rectangle is inset by frame 13's width inside frame 0's box centred
                // on layout[0] and offsetY, then frame labels[selected] is drawn over it.
                g.fillRect(layout[0] + wh - w / 2, offsetY + wh - h / 2, w - wh, h - wh);

                MainCanvas.sprites[76].drawFrame(g, labels[selectedIndex[id]], layout[0], offsetY, 0);

                // Arrows sit half of layout[1] to each side of the centre.
                int l = layout[0] - layout[1] / 2;
                int r = layout[0] + layout[1] / 2;

                int dist = triangleWave(updateCount, 4, 50);

                if (selectedIndex[id] != findFirstFreeSlot(id)) {
                    paintLeftArrow(g, l, offsetY, dist);
                }

                if (selectedIndex[id] != findLastFreeSlot(id)) {
                    paintRightArrow(g, r, offsetY, dist);
                }
                return;
            }
        }
    }

    /**
     * Frame 2 of sprite 74 is drawn one arrow height above y and moved down by dist, so it bobs
     * toward the rows.
     */
    public static void paintUpArrow(Graphics g, int x, int y, int dist) {
        int size = MainCanvas.sprites[74].getWidth(2);
        MainCanvas.sprites[74].drawFrame(g, 2, x, y + dist - size, 0);
    }

    /**
     * Frame 3 is drawn one arrow width below y and moved up by dist, mirroring the up arrow.
     */
    public static void paintDownArrow(Graphics g, int x, int y, int dist) {
        int size = MainCanvas.sprites[74].getWidth(3);
        MainCanvas.sprites[74].drawFrame(g, 3, x, y - dist + size, 0);
    }

    /**
     * Frame 0 moves right by dist, toward the centred text.
     */
    public static void paintLeftArrow(Graphics g, int x, int y, int dist) {
        MainCanvas.sprites[74].drawFrame(g, 0, x + dist, y, 0);
    }

    /**
     * Frame 1 moves left by dist, toward the centred text.
     */
    public static void paintRightArrow(Graphics g, int x, int y, int dist) {
        MainCanvas.sprites[74].drawFrame(g, 1, x - dist, y, 0);
    }

    /**
     * Draws a horizontal tiled bar of the given frame across width w, centred on cx. The height
     * term is multiplied by 0, so the bar's top and bottom are both passed as cy.
     */
    private static void paintSprite(Graphics g, SpriteSheet sheet, int frame, int cx, int cy, int w, int h) {
        int left = cx - w / 2;
        int top = cy - h / 2 * 0;
        MainCanvas.drawTiledLayer(g, sheet, frame, left, left + w, top, top);
    }
}

/*
 * Holds the shared static state of a canvas-based game and the routines that set it up and draw
 * with it. initGame runs once: it resets flags, reads persisted records 0, 2, 1 and 6 (writing
 * defaults when a record is empty), sizes the off-screen back buffer and reads application
 * properties for the leaderboard and cheat wave. setNextScreen stores a screen id in menuTimer,
 * and changeScreen later copies it into animPhase and starts the matching stage. setTileSet loads
 * a group of per-id tables into static fields, and the drawing helpers (HUD icons, title banner,
 * gradients, framed boxes) draw through sprites and backBuffer2, so initGame must run before any
 * of them.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DataReader extends Canvas implements GameConstants, Runnable {
    /**
     * Filled once by the static initializer below with ten fixed ids.
     */
    private static int[] menuIds = new int[10];

    private static String bundleKeyB;

    private static int currentIndex;
    private static int[] recordStarts;
    private static char[] charTable;
    /**
     * The fields from here through charSpacing hold the entries of the table group chosen by
     * setTileSet and are overwritten whenever that group changes.
     */
    private static byte shiftX;
    private static byte flags2;
    public static int rowHeight;
    private static int paletteOffset;
    private static int lastKey;
    private static byte[] charWidths;
    private static byte[] buffer;
    private static byte[] buffer2;
    private static byte[] glyphOffsetX;
    private static byte[] dataBytes;
    private static short[] colorTable;
    private static short[] attrTable;
    private static byte[] glyphPosX;
    private static byte[] glyphPosY;
    private static FrameSet currentLayer;
    private static int ascent;
    private static int charSpacing;
    /**
     * Id of the table group setTileSet has loaded; -1 matches no masked id (0 to 255), so the
     * first call always loads.
     */
    private static int currentLevel = -1;
    /**
     * Per-group tables indexed by the low byte of a setTileSet id: mapLayers gives five byte
     * arrays per group, pageLayouts one short array, byteTiles two byte arrays, pageInfo six ints.
     */
    private static byte[][][] mapLayers;
    private static short[][][] pageLayouts;
    private static byte[][][] byteTiles;
    private static int[][] pageInfo;
    private static short[][] animations;
    private static FrameSet[] entities;
    private static short[][] bankA;
    private static short[][] bankB;
    private static short[][] bankC;
    private static short[][] cachedBanks = new short[5][];
    /**
     * Created by initGame only when still null, so repeated setup keeps the same instance.
     */
    private static HttpLoader activeTask;

    static {
        menuIds[0] = 0;
        menuIds[1] = 1;
        menuIds[2] = 2;
        menuIds[3] = 3;
        menuIds[4] = 6;
        menuIds[5] = 7;
        menuIds[6] = 8;
        menuIds[7] = 9;
        menuIds[8] = 15;
        menuIds[9] = 18;
    }

    private static void initGame() {
        // The initialized flag makes every later call return at once.
        if (initialized) return;
        initialized = true;
        // AND with -5 clears only the bit of value 4 and keeps all other bits.
        flags = flags & -5;

        gameOver = false;
        exitRequested = false;
        canRetry = false;
        inMenu = false;

        elapsedTime = 0;

        cancelled = false;
        pendingScreen = -1;

        lastStatsMillis = System.currentTimeMillis();

        playTimeSeconds = 0L;
        pauseTime = 0L;
        bonusFlag = false;
        audioReady = false;

        canSave = false;
        canLoad = false;

        chunkIndex = 0;
        serverUrl = null;
        entriesPerChunk = -1;
        maxEntries = 100;
        soundMuted = false;

        // 17 slots, the same count the record 2 loop reads back as achievement and time pairs.
        achievedTimes = new long[(7 + 9 + 1)];
        for (int i = 0; i < 17; i++) {
            achievedTimes[i] = 0;
        }

        playTimeFlags = new int[32];
        backupFlags = new int[32];

        for (int i = 0; i < 32; i++) {
            playTimeFlags[i] = 0;
            backupFlags[i] = 0;
        }

        anim = 0;
        loadPending = false;
        layout = null;
        // Later steps read layout entries (Menu.listTop, the back-buffer size, setupOptionsMenu),
        // so this call must come before them.
        initLayout();
        popupLocked = true;
        muted = false;

        initSaveState();

        // Each record is read back if present, otherwise its defaults are written.
        ByteArrayInputStream file_0 = readRecord(0);
        // Record 0 is read in a fixed order: one int, five bonus ints, one byte, then a 2 by 3
        // grid of ints.
        if (file_0 == null || file_0.available() == 0) {
            saveGameState();
        }
        else {
            musicOffset = readInt(file_0);

            for (int i = 0; i < 5; i++) {
                bonusTable[i] = readInt(file_0);
            }

            mode2 = (byte) DataReader.readByte(file_0);

            for (int i2 = 0; i2 < 2; i2++) {
                for (int i3 = 0; i3 < 3; i3++) {
                    gridTable[i2][i3] = readInt(file_0);
                }
            }

            // Close failures are ignored because the data has already been read.
            try {
                file_0.close();
            }
            catch (Exception closeError) {}
        }

        ByteArrayInputStream file_2 = readRecord(2);
        if (file_2 == null || file_2.available() == 0) {
            saveStats();
        }
        else {
            // Record 2 holds 17 pairs of an achievement byte and its long time, followed by two
            // int counters.
            for (int i = 0; i < (7 + 9 + 1); i++) {
                achieved[i] = (byte) DataReader.readByte(file_2);
                achievedTimes[i] = readLong(file_2);
            }

            for (int i2 = 0; i2 < 2; i2++) {
                counters[i2] = readInt(file_2);
            }

            try {
                file_2.close();
            }
            catch (Exception closeError) {}
        }

        ByteArrayInputStream file_1 = readRecord(1);
        if (file_1 == null || file_1.available() == 0) {
            saveProgress();
        }
        else {
            // Record 1 interleaves twelve entries, each an int score followed by a byte stored
            // into spriteYs.
            for (int i = 0; i < 6 * 2; i++) {
                highScores[i] = readInt(file_1);
                spriteYs[i] = readByte(file_1);
            }

            try {
                file_1.close();
            }
            catch (Exception closeError) {}
        }

        ByteArrayInputStream file_6 = readRecord(6);
        if (file_6 == null || file_6.available() == 0) {
            saveUserInfo();
        }
        else {
            // The three fields are cleared before the record is read.
            pendingSaveName = null;
            authToken = null;
            pendingSaveMeta = null;
            pendingSaveName = readString(file_6);
            authToken = readString(file_6);
            // Length-prefixed string; a length of 0 means no value.
            String meta;
            // An exhausted stream also leaves the value null, so this trailing field is optional.
            if (file_6 != null && file_6.available() != 0) {
                int length = readInt(file_6);
                if (length == 0) {
                    meta = null;
                }
                else {
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        // Bytes are read one at a time; at end of stream read() gives -1, which is
                        // stored as byte -1 and does not stop the loop.
                        bytes[i] = (byte) file_6.read();
                    }
                    // Decoded with the platform default character encoding.
                    meta = new String(bytes);
                }
            }
            else {
                meta = null;
            }
            pendingSaveMeta = meta;
            // Any nonzero byte sets hasNote; at end of stream read() returns -1, which also yields
            // true.
            hasNote = file_6.read() != 0;
            try {
                file_6.close();
            }
            catch (Exception closeError) {}
        }

        loadTimeData();
        // 67 marks an empty icon: drawHud skips any side holding 67, and setting both current and
        // last-drawn values to 67 leaves no icon change pending.
        gridWidth = 67;
        gridHeight = 67;
        gridDepth = 67;
        prevRightIcon = 67;
        fadeStep = 0;
        fadeLevel = 0;
        dirty = false;
        gameOver2 = false;
        saveData = null;
        errorCode = -1;
        nextState = -1;
        activeSprite = null;
        backBuffer = null;
        bufferWidth = 0;
        bufferHeight = 0;
        idleTicks = 0;
        cursorTimer = 0;
        lastKey2 = -1;
        Menu.scrollOffset = 0;
        Menu.listTop = DataReader.layout[9] + DataReader.layout[7];

        Menu.cursorIndex = 0;
        Menu.scrollIndex = 0;
        Menu.currentMenu = -1;
        Menu.frame = 0;
        Menu.timer = 0;
        Menu.delay = 0;
        Menu.step = 0;
        Menu.transitionType = 0;
        Menu.pendingMenu = -1;
        // Twelve packed RGB ints copied into Menu.colors; colorCount must not exceed the length of
        // cfg or of Menu.colors, or the copy loop overruns.
        int[] cfg = new int[]{
            4626204,
            7968773,
            14408675,
            13487602,
            14338932,
            14986315,
            7182615,
            2712157,
            12941105,
            11038597,
            6325608,
            6325608
        };
        Menu.colorCount = 12;
        Menu.colors = new int[12];

        for (int i = 0; i < Menu.colorCount; i++) {
            Menu.colors[i] = cfg[i];
        }

        // Per-menu tables for 60 menu ids, each indexed by the menu id and reset to empty.
        Menu.itemIds = new int[60][];
        Menu.itemParams = new int[60][];
        Menu.itemCounts = new int[60];
        Menu.layouts = new int[60][];
        Menu.states = new int[60];
        Menu.selections = new int[60];
        Menu.scrolls = new int[60];
        Menu.extents = new int[60];

        for (int i = 0; i < 60; i++) {
            Menu.itemIds[i] = null;
            Menu.itemParams[i] = null;
            Menu.itemCounts[i] = 0;
            Menu.layouts[i] = null;
            Menu.states[i] = 0;
            Menu.selections[i] = 0;
            Menu.scrolls[i] = 0;
            Menu.extents[i] = 0;
        }

        Menu.history = new int[10];
        Menu.previousMenu = -1;
        // The back buffer is square, with a side equal to the larger of layout[1] and layout[2]
        // but at least 432; for example, 240 and 320 give 320, raised to 432.
        bufferHeight = bufferWidth = layout[1] >= layout[2] ? layout[1] : layout[2];

        if (bufferWidth < 432) {
            bufferWidth = 432;
        }

        if (bufferHeight < 432) {
            bufferHeight = 432;
        }

        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        backBuffer2 = backBuffer.getGraphics();
        sprites = new SpriteSheet[83];
        gameState = null;
        hintCooldown = 0;

        if (activeTask == null) {
            activeTask = new HttpLoader();
        }

        // Compared after trimming against a fixed vendor string.
        officialVendor = ((MIDlet) midlet).getAppProperty("MIDlet-Vendor").trim().equals("Example Vendor Co.");

        cheatWave = -1;
        // Parsed as a long and narrowed to int; a missing or malformed value gives -1, and the
        // range check below keeps only 1 to 30, so 5 stays 5 while 0 or 31 become -1.
        try {
            cheatWave = (int) Long.parseLong(((MIDlet) midlet).getAppProperty("CHEAT-WAVE").trim());
        } catch (Exception parseError) {
            cheatWave = -1;
        }

        if (cheatWave <= 0) {
            cheatWave = -1;
        }
        else if (cheatWave > 30) {
            cheatWave = -1;
        }

        vendorChecked = true;
        String addOgc = null;
        String httpsOgc = null;

        // All these properties share one try block; an exception leaves any remaining ones at the
        // defaults set above (null URL, -1 entries per chunk, 100 max entries).
        try {
            addOgc = ((MIDlet) midlet).getAppProperty("MIDlet-Add-OGC");
            if (addOgc == null) {
                addOgc = ((MIDlet) midlet).getAppProperty("OGC-Add-OGC");
            }

            if (addOgc != null) {
                // Values are trimmed and uppercased, so "true" in any case matches the checks
                // below.
                addOgc = addOgc.trim().toUpperCase();
            }

            httpsOgc = ((MIDlet) midlet).getAppProperty("OGC-HTTPS-OGC");
            if (httpsOgc != null) {
                httpsOgc = httpsOgc.trim().toUpperCase();
            }

            serverUrl = ((MIDlet) midlet).getAppProperty("OGC-Server-URL");
            try {
                entriesPerChunk = Integer.parseInt(((MIDlet) midlet).getAppProperty("OGC-Leaderboard-Entries-Per-Chunk").trim());
            } catch (Exception parseError) {
                entriesPerChunk = -1;
            }

            try {
                maxEntries = Integer.parseInt(((MIDlet) midlet).getAppProperty("OGC-Leaderboard-Max-Entries").trim());
            } catch (Exception parseError) {
                maxEntries = 100;
            }

            // Zero entries per chunk is treated like a missing value.
            if (entriesPerChunk == 0) {
                entriesPerChunk = -1;
            }
        } catch (Exception propertyError) {}

        // canRetry is set by this property only when no cheat wave is active.
        if (addOgc != null && addOgc.equals("TRUE")) {
            if (cheatWave == -1) {
                canRetry = true;
            }
        }

        // When the HTTPS property is "TRUE", ogcOn is 0 and difficulty is 1; any other value,
        // including a missing one, gives 1 and 0.
        if (httpsOgc != null && httpsOgc.equals("TRUE")) {
            ogcOn = 0;
            difficulty = 1;
        }
        else {
            ogcOn = 1;
            difficulty = 0;
        }

        labels = null;
        leaderScores = null;
        // The leaderboard arrays exist only when maxEntries is positive; otherwise they stay null.
        if (maxEntries > 0) {
            labels = new String[4];
            leaderScores = new int[4];

            for (int i = 0; i < 4; i++) {
                leaderScores[i] = 0;
                labels[i] = "";
            }
        }
    }

    /**
     * Requests for the screen that is already current are ignored, leaving any other pending
     * request in place.
     */
    public static void setNextScreen(int screen) {
        if (screen != animPhase) {
            menuTimer = screen;
        }
    }

    /**
     * Sets the pending screen to 70 unless 70 is already current, then copies it straight into
     * animPhase without the stage start that changeScreen runs; when 70 is current, whatever
     * setNextScreen stored is applied instead.
     */
    public static void applyNextScreen() {
        if (70 != animPhase) {
            menuTimer = 70;
        }
        if (menuTimer == animPhase) {
            return;
        }
        animPhase = menuTimer;
    }

    /**
     * Applies a pending screen once: it returns when nothing changed, otherwise copies menuTimer
     * into animPhase and starts the stage for that id; ids without a case only update animPhase.
     */
    private static void changeScreen() {
        if (menuTimer == animPhase) {
            return;
        }

        animPhase = menuTimer;
        switch (animPhase) {
            case 10:
                beginStage(6);
                break;
            case 30:
                setIcons(67, 67);
                break;
            case 50:
                setIcons(67, 67);
                beginStage(15);
                Menu.transitionType = 12;
                break;
            case 70:
                // An unknown level keeps the previous stage variant.
                switch (TowerGame.level) {
                    case 0:
                        charaType = 6;
                        break;
                    case 1:
                        charaType = 7;
                        break;
                    case 2:
                        charaType = 9;
                        break;
                    default:
                        break;
                }

                // Stage id is 25 plus the variant, for example level 1 gives 25 + 7 = 32.
                beginStage(25 + charaType);
                break;
            case 80:
                // Skipped while gameOver2 is set, so only animPhase changes.
                if (!gameOver2) {
                    beginStage(11);
                }
                break;
            default:
                break;
        }
    }

    public static int getCurrentScreen() {
        return animPhase;
    }

    /**
     * True when musicOffset is -1 or 0, false for any other value.
     */
    private static boolean isFirstStage() {
        if (musicOffset != -1) {
            if (musicOffset != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds menu 3 with five buttons, where the first param entry carries the button count. On
     * first setup, state, selection and scroll start at 1, 0, 1; on a rebuild they come from
     * Menu's saved tables so the cursor keeps its place. Extent, arrangement and focus on 116 are
     * then set in that order.
     */
    public static void setupOptionsMenu(boolean firstTime) {
        int[] buttonIds = {66, 61, 62, 64, 67};
        int[] buttonParams = {buttonIds.length, 115, 116, -2, 106};
        // extras[1] and extras[2] split the height left after layout[22], shifted by a quarter of
        // layout[27]: with layout[2]=320, layout[22]=40 and layout[27]=20 they are 140-5=135 and
        // 280-135=145. The last entry is 4 percent of that height, (280<<2)/100 = 11.
        int[] extras = {
            layout[31],
            (layout[2] - layout[22]) / 2 - layout[27] / 4,
            layout[2] - layout[22] - ((layout[2] - layout[22]) / 2 - layout[27] / 4),
            layout[29],
            layout[29] * 3 / 4,
            1,
            257,
            0,
            layout[1],
            (layout[2] - layout[22] << 2) / 100
        };
        if (firstTime) {
            Menu.setup(3, buttonIds, buttonParams, 1001, extras,
                    1, 0, 1, -173);
        }
        else {
            Menu.setup(3, buttonIds, buttonParams, 1001, extras,
                    Menu.states[3], Menu.selections[3], Menu.scrolls[3], 40);
        }
        Menu.extents[3] = Menu.computeExtent(3, extras[2]);
        Menu.arrange(3);
        Menu.setFocus(3, 116);
    }

    /**
     * Sets the state of the current menu to 2 only for menus 1, 14, 11, 29, 28, 27, 26 and 3; any
     * other current menu is left unchanged.
     */
    private static void resetMenuBlink() {
        if (Menu.currentMenu == 1) {
            Menu.states[1] = 2;
            return;
        }
        if (Menu.currentMenu == 14) {
            Menu.states[14] = 2;
            return;
        }
        if (Menu.currentMenu == 11) {
            Menu.states[11] = 2;
            return;
        }
        if (Menu.currentMenu == 29) {
            Menu.states[29] = 2;
            return;
        }
        if (Menu.currentMenu == 28) {
            Menu.states[28] = 2;
            return;
        }
        if (Menu.currentMenu == 27) {
            Menu.states[27] = 2;
            return;
        }
        if (Menu.currentMenu == 26) {
            Menu.states[26] = 2;
            return;
        }
        if (Menu.currentMenu == 3) {
            Menu.states[3] = 2;
        }
    }

    private static void drawHud(Graphics d) {
        // 257 selects table group 1 (257 & 255) and frame 1 (257 >> 8).
        setTileSet(257);
        // Redraw only when the soft-key icons changed, outside the main screen, or when the game asks for it.
        if ((gridWidth != gridDepth || gridHeight != prevRightIcon
            || (gameState != null && TowerGame.hudChanged))
            && animPhase == 70 || animPhase != 70
            || (gameState != null && TowerGame.state == 16)) {
            // Because && binds tighter than ||, the test above reads as (change and screen 70) or
            // not screen 70 or state 16, so on any other screen the HUD is redrawn on every call.
            // hudChanged is cleared here, so it causes only one redraw.
            if (gameState != null && TowerGame.hudChanged) {
                TowerGame.hudChanged = false;
            }
            // Both insets are half their layout value through the shifts (<<2 >>3 and <<3 >>4),
            // for example 30 gives 15; icons are placed that far in from the bottom corners.
            int fromLeft = layout[21] << 2 >> 3;
            int fromRight = layout[22] << 3 >> 4;
            if (animPhase == 70) {
                TowerGame.drawHud(backBuffer2);
            }

            // Left icon ids 64, 181 and 182 map to cells 0, 2 and 1 of sprite set 77; any other id
            // except 67 goes through drawIcon.
            if (gridWidth != 67) {
                if (gridWidth == 64) {
                    sprites[77].draw(d, 0, fromLeft, layout[2] - fromRight, 0);
                } else if (gridWidth == 181) {
                    sprites[77].draw(d, 2, fromLeft, layout[2] - fromRight, 0);
                } else if (gridWidth == 182) {
                    sprites[77].draw(d, 1, fromLeft, layout[2] - fromRight, 0);
                } else {
                    drawIcon(d, gridWidth, 5, 432, 36);
                }

            }

            // Right icon ids 65 and 183 map to cells 5 and 4, placed at the right inset.
            if (gridHeight != 67) {
                if (gridHeight == 65) {
                    sprites[77].draw(d, 5, layout[1] - fromLeft, layout[2] - fromRight, 0);
                } else {
                    if (gridHeight == 183) {
                        sprites[77].draw(d, 4, layout[1] - fromLeft, layout[2] - fromRight, 0);
                    } else {
                        drawIcon(d, gridHeight, 235, 432, 40);
                    }

                }
            }

            // Stores the drawn pair so the next call can tell whether setIcons changed it.
            gridDepth = gridWidth;
            prevRightIcon = gridHeight;
        }

    }

    /**
     * Only stores the ids; drawHud compares them with the last drawn pair to decide whether to
     * redraw.
     */
    static void setIcons(int leftIcon, int rightIcon) {
        if (gridWidth != leftIcon) {
            gridWidth = leftIcon;
        }

        if (gridHeight != rightIcon) {
            gridHeight = rightIcon;
        }

    }

    /**
     * Stores screen 80 as pending without applying it (changeScreen does that), then starts a
     * transition and opens menu 25.
     */
    static void goToTitle() {
        setNextScreen(80);
        beginTransition(2, 0);
        Menu.open(25, 1);
    }

    /**
     * The low 8 bits pick a table group and the higher bits pick the frame shown on that group's
     * layer, so 513 means group 2, frame 2 and 258 means group 2, frame 1. Tables are reloaded
     * only when the group changes, but charSpacing is read from pageInfo and the frame is set on
     * every call.
     */
    static void setTileSet(int screenId) {
        int id = screenId & 255;
        int oldCharSpacing = pageInfo[id][1];
        if (currentLevel != id) {
            char map = (char) id;
            buffer = mapLayers[map][0];
            charWidths = mapLayers[map][1];
            buffer2 = mapLayers[map][2];
            glyphPosX = mapLayers[map][3];
            glyphPosY = mapLayers[map][4];
            attrTable = pageLayouts[map][0];
            glyphOffsetX = byteTiles[map][0];
            dataBytes = byteTiles[map][1];
            colorTable = animations[map];
            shiftX = (byte) pageInfo[map][0];
            flags2 = (byte) pageInfo[map][1];
            rowHeight = pageInfo[map][2];
            ascent = pageInfo[map][3];
            paletteOffset = pageInfo[map][4];
            lastKey = pageInfo[map][5];
            currentLayer = entities[map];
        }

        // Recording the group here lets later calls with the same low byte skip the reload.
        currentLevel = id;
        charSpacing = oldCharSpacing;
        currentLayer.showFrame(screenId >> 8);
    }

    /**
     * Draws into the back buffer, not the screen: resets the clip to the whole buffer, paints
     * background style 0, then draws cell 0 of sprite set 78 at half the layout width. Returns
     * early when the sprite set or buffer is missing.
     */
    private static void drawTitleBanner() {
        if (sprites[78] == null) {
            return;
        } else {
            if (backBuffer == null) {
                return;
            } else {
                int windowId = 78;
                SpriteSheet window = sprites[windowId];
                backBuffer2.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                drawBackground(0);
                // Vertical place is a third of the height left after three row heights, one pixel
                // and layout[23], plus half the cell height: height 320, rowHeight 12 and
                // layout[23]=20 give (320-24-1-20-12)/3 = 87.
                int windowPaddingTop = (layout[2]
                    - 2 * rowHeight - 1
                    - layout[23]
                    - rowHeight);
                int windowOffsetTop = windowPaddingTop / 3;
                window.draw(backBuffer2,
                    0, layout[1] / 2, windowOffsetTop + sprites[78].cellHeight[0] / 2, 0);
                return;
            }
        }
    }

    /**
     * Fills the rectangle top to bottom with horizontal bands whose colors blend channel by
     * channel from fromColor to toColor; equal colors need only one fill.
     */
    static void fillGradient(Graphics d, int x, int width, int top, int bottom, int fromColor, int toColor) {
        if (fromColor == toColor) {
            d.setColor(toColor);
            d.fillRect(x, top, width, bottom - top);
        } else {
            int fromRed = fromColor >> 16 & 255;
            int fromGreen = fromColor >> 8 & 255;
            int fromBlue = fromColor & 255;
            int toRed = toColor >> 16 & 255;
            int toGreen = toColor >> 8 & 255;
            int toBlue = toColor & 255;
            // Uses 32 bands, or fewer when the height is smaller, so each band is at least one
            // pixel tall; a zero or negative height draws nothing.
            int bands = 32 <= bottom - top ? 32 : bottom - top;

            for (int band = 0; band < bands; ++band) {
                int lastBand = bands - 1;
                int red = interpolate(fromRed, toRed, lastBand, band) & 255;
                int green = interpolate(fromGreen, toGreen, lastBand, band) & 255;
                int blue = interpolate(fromBlue, toBlue, lastBand, band) & 255;
                d.setColor(red << 16 | green << 8 | blue);
                // The remainder of the integer division goes to the last band: a height of 70
                // gives 32 bands of 2 pixels, with the last one 2 + 6 = 8.
                int bandHeight = (bottom - top) / bands;
                if (band == bands - 1) {
                    bandHeight += (bottom - top) % bands;
                }

                d.fillRect(x, top + (bottom - top) / bands * band, width, bandHeight);
            }
        }

    }

    /**
     * Linear blend that returns from at step 0 and to at step == steps; for example from 0, to
     * 255, steps 31, step 16 gives 4080 / 31 = 131.
     */
    private static int interpolate(int from, int to, int steps, int step) {
        return (from * steps + (to - from) * step) / steps;
    }

    /**
     * Fills the whole layout area of the back buffer with one color, then for styles 0 to 3 blends
     * the lower half toward a style-specific color; other styles keep the flat fill.
     */
    public static void drawBackground(int style) {
        if (backBuffer == null) {
            return;
        } else {
            backBuffer2.setClip(0, 0, layout[1], layout[2]);
            backBuffer2.setColor(16777215);
            backBuffer2.fillRect(0, 0, layout[1], layout[2]);

            if (style == 0) {
                fillGradient(backBuffer2, 0, layout[1], layout[2] >> 1, layout[2], 16777215, 14799281);
            }
            else if (style == 1) {
                fillGradient(backBuffer2, 0, layout[1], layout[2] >> 1, layout[2], 16777215, 10344128);
            }
            else if (style == 2) {
                fillGradient(backBuffer2, 0, layout[1], layout[2] >> 1, layout[2], 16777215, 15915932);
            }
            else if (style == 3) {
                fillGradient(backBuffer2, 0, layout[1], layout[2] >> 1, layout[2], 16777215, 15834274);
            }
            return;
        }
    }

    /**
     * Copies the back buffer to d, then draws sprite set 78: with logo, cell 0 at half the width
     * and half its height from the top; otherwise cell 1 at the right edge and the top.
     */
    private static void drawSplash(Graphics d, boolean logo) {
        SpriteSheet frameset = sprites[78];
        d.drawImage(backBuffer, 0, 0, 0);
        if (logo) {
            frameset.draw(d, 0, layout[1] / 2, frameset.cellHeight[0] / 2, 0);
        } else {
            frameset.draw(d, 1, layout[1], 0, 0);
        }
    }

    /**
     * Width of a cell of sprite set 74, or 0 while sprites are not loaded.
     */
    private static int getFrameStat(int index) {
        if (sprites == null || sprites[74] == null) {
            return 0;
        } else {
            return sprites[74].cellWidth[index];
        }
    }

    /**
     * Height of a cell in any sprite set, or 0 when the set is missing.
     */
    static int getSpriteSize(int setIndex, int cellIndex) {
        if (sprites == null || sprites[setIndex] == null) {
            return 0;
        } else {
            return sprites[setIndex].cellHeight[cellIndex];
        }
    }

    /**
     * Draws a box from sprite set 74: four corners first, top and bottom edges tiled across the
     * inner width, side edges tiled down the inner height, then a solid interior fill. The fill
     * comes last, so edge tiles that run past the inner area are covered on the inside.
     */
    public static void drawFrame(Graphics d, int x, int y, int w, int h) {
        SpriteSheet frame = sprites[74];
        if (frame == null) {
            return;
        } else {
            int topLeft;
            int topRight;
            int bottomLeft;
            int bottomRight;
            int leftEdge;
            int rightEdge;
            int topEdge;
            int bottomEdge;
            // Frames that are too low use the compact cell set.
            if (h > getSpriteSize(74, 0)) {
                topLeft = 0;
                topRight = 1;
                bottomLeft = 2;
                bottomRight = 3;
                leftEdge = 4;
                rightEdge = 5;
                topEdge = 7;
                bottomEdge = 6;
            }
            else {
                topLeft = 8;
                topRight = 9;
                bottomLeft = 10;
                bottomRight = 11;
                leftEdge = 12;
                rightEdge = 13;
                topEdge = 15;
                bottomEdge = 14;
            }

            // Corner sizes come from the left cells only, so both right corners use the
            // bottom-left width; with w 100 and corner widths of 8, the inner width is 84 and the
            // right corners sit at x + 92.
            int leftWidth = getFrameStat(topLeft);
            int topHeight = getSpriteSize(74, topLeft);
            int rightWidth = getFrameStat(bottomLeft);
            int bottomHeight = getSpriteSize(74, bottomLeft);
            int innerWidth = w - leftWidth - rightWidth;
            int innerHeight = h - topHeight - bottomHeight;
            frame.draw(d, topLeft, x, y, 0);
            frame.draw(d, topRight, x + leftWidth + innerWidth, y, 0);
            frame.draw(d, bottomLeft, x, y + h - bottomHeight, 0);
            frame.draw(d, bottomRight, x + leftWidth + innerWidth, y + h - bottomHeight, 0);

            int edgeWidth = getFrameStat(topEdge);
            for (int edgeX = x + leftWidth; edgeX < x + leftWidth + innerWidth; edgeX += edgeWidth) {
                frame.draw(d, topEdge, edgeX, y, 0);
                frame.draw(d, bottomEdge, edgeX, y + h - bottomHeight, 0);
            }

            int edgeHeight = getSpriteSize(74, leftEdge);
            for (int edgeY = y + topHeight; edgeY < y + topHeight + innerHeight; edgeY += edgeHeight) {
                frame.draw(d, leftEdge, x, edgeY, 0);
                frame.draw(d, rightEdge, x + leftWidth + innerWidth, edgeY, 0);
            }

            d.setColor(3301759);
            d.fillRect(x + leftWidth, y + topHeight, innerWidth, innerHeight);
            return;
        }
    }

    public static int flags;
    public static Random random;
    public static long elapsedTime;
    public static boolean cancelled;
    public static int pendingScreen;
    public static boolean hasSavedGame;
    public static String pendingSaveName;
    public static String authToken;
    private static String pendingSaveMeta;
    public static boolean hasNote;
    private static crystaldef midlet;
    /**
     * From the CHEAT-WAVE property; 1 to 30 when set, -1 otherwise.
     */
    public static int cheatWave;
    public static int ogcOn;
    public static int difficulty;
    public static boolean gameOver;
    public static boolean exitRequested;
    public static int errorCode;
    public static int nextState;
    private static boolean initialized;
    public static boolean canRetry;
    public static boolean inMenu;
    public static boolean bonusFlag;
    private static int menuCursor;
    public static boolean soundMuted;
    public static String[] labels;
    public static int[] leaderScores;
    public static int chunkIndex;
    public static boolean vendorChecked;
    public static String serverUrl;
    /**
     * -1 when the property is missing, malformed or 0.
     */
    public static int entriesPerChunk;
    /**
     * Defaults to 100; a positive value creates the four-entry leaderboard arrays.
     */
    public static int maxEntries;
    private static long playTimeSeconds;
    private static long lastStatsMillis;
    private static long pauseTime;
    public static int[] playTimeFlags;
    private static int[] backupFlags;
    public static SpriteSheet[] sprites;
    private static SpriteSheet activeSprite;
    private static int frameTicks;
    private static int anim;
    private static int animStep;
    private static boolean loadPending;
    /**
     * Current screen id; it changes only by copying menuTimer.
     */
    private static int animPhase;
    /**
     * Pending screen id; a value that differs from animPhase means a screen change is waiting.
     */
    private static int menuTimer;
    /**
     * Square off-screen image at least 432 pixels a side; backBuffer2 is its Graphics.
     */
    public static Image backBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static Graphics backBuffer2;
    private static TowerGame gameState;
    public static int hintCooldown;
    private static int idleTicks;
    private static boolean popupLocked;
    private static int cursorTimer;
    public static boolean officialVendor;
    /**
     * Right icon id last drawn by drawHud.
     */
    private static int prevRightIcon;
    /**
     * Current left icon id set by setIcons; 67 draws nothing.
     */
    private static int gridWidth;
    /**
     * Current right icon id set by setIcons; 67 draws nothing.
     */
    private static int gridHeight;
    /**
     * Left icon id last drawn by drawHud.
     */
    private static int gridDepth;
    private static int cursorX;
    private static int cursorY;
    private static int fadeStep;
    private static int fadeLevel;
    private static boolean dirty;
    static boolean gameOver2;
    public static byte[] saveData;
    private static int charaType;
    /**
     * Screen metrics read throughout; index 1 serves as the width and index 2 as the height.
     */
    public static int[] layout;
    static int[] highScores;
    private static int[] spriteYs;
    static byte[] achieved;
    static int[] counters;
    static int[] bonusTable;
    static int[][] gridTable;
    static byte mode2;
    /**
     * First int of record 0; isFirstStage treats -1 and 0 alike.
     */
    public static int musicOffset;
    public static boolean muted;
    static boolean audioReady;
    static boolean canSave;
    static boolean canLoad;
    /**
     * 17 times paired by index with the achieved bytes of record 2.
     */
    private static long[] achievedTimes;
    static int lastKey2;
}

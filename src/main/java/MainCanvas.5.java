/*
 * Drives the game as a numbered state machine. Each tick advances shared timers and the fade, then
 * runs the handler for the state code held in enemyCount. After that, applyState commits any state
 * requested through setNextState and starts the load sequence that state needs. Painting switches
 * on the same codes, drawing to the screen or to the off-screen backBuffer built on logoImage,
 * then overlays soft-key icons. Almost everything is static and shared with MenuController and
 * GameScreen, so initGameState, run in state 0, must finish before layoutMetrics, sprites or the
 * back buffer are read.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Main game canvas: runs the state machine, the per-frame update and the painting of each state.
public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
    public static final int[] SLOT_PAIR_F = {0, 66};
    public static final int[] SLOT_PAIR_G = {0, 2};
    public static final int[] OFFSETS_2 = {0, 2};
    public static final int[] OFFSETS_16 = {0, 16};
    public static int[] entryPositions;
    public static String infoUrl;
    public static int lineHeight;
    public static int capitalMaxWidth;
    public static int cameraX;
    public static int cameraY2;
    public static int maxGlyphHeight;
    private static int animCount;
    private static int offsetLeft;
    private static byte[] glyphWidths;
    private static byte[] glyphAscents;
    private static byte[][][] tileData;
    public static short[][] decodedPages;
    public static int[] availableIds;
    public static boolean isPaused = false;
    private static InputStream dataStream;
    public static int gameState;
    public static long[] keyTimers;
    private static long lastTickTime;
    public static int flagBits;
    public static int screenWidth;
    public static int screenHeight;
    public static long nextTickTime;
    public static boolean isTouch;
    public static int cursorX;
    public static int menuIndex;
    public static crystaldef midlet;
    /**
     * -1 unless the CHEAT-WAVE property parses to a number from 1 to 30.
     */
    public static int cheatWave;
    public static int cursorY2;
    public static int ogcFlag;
    public static long frameStartMillis;
    public static boolean inputLocked2;
    public static int lastKey;
    public static int hoverIndex;
    /**
     * Guard for initGameState: once true, later calls return at once, so the one-time setup never
     * repeats.
     */
    public static boolean flipH;
    public static boolean cheatUnlocked;
    public static boolean menuActive;
    public static boolean wasPressed;
    public static boolean dirtyFlag;
    public static String[] menuLabels;
    public static int[] menuIds;
    public static int bonusB;
    public static boolean hasSave;
    public static String saveName;
    /**
     * -1 when the entries-per-chunk property is missing, unparseable or zero, so all three mean
     * unset.
     */
    public static int entriesPerChunk;
    /**
     * Leaderboard maximum from an app property, 100 when it is missing or bad; a positive value
     * makes initGameState allocate the four-slot menuLabels and menuIds.
     */
    public static int fadeTarget;

    public static long elapsedSeconds;
    public static long lastTickMillis;
    public static long endAt;
    public static int[] achievements;
    public static int[] pageCounts;
    public static SpriteSheet[] sprites;
    public static SpriteSheet currentMenu;
    public static int playerScore;
    public static long frameCounter;
    /**
     * Current state code that tick and paintCurrent switch on.
     */
    public static int enemyCount;
    /**
     * Pending state code; applyState copies it into enemyCount at the end of a tick.
     */
    private static int bonusCount;
    public static boolean introDone;
    public static Image logoImage;
    public static int bufferWidth;
    public static int bufferHeight;
    public static Graphics backBuffer;
    public static GameScreen gameData;
    public static int hintTimer;
    public static int menuX;
    public static boolean gameReady;
    public static int blinkTimer;
    public static boolean isOfficialBuild;
    /**
     * Icon code 65 means no icon on that side; prevLeftIcon and flashTime hold the codes last
     * drawn, so paintIcons can skip unchanged frames in state 70.
     */
    public static int leftIcon;
    public static int rightIcon;
    public static int prevLeftIcon;
    public static int flashTime;
    public static int gridRows;
    public static int gridCells;
    public static int cameraSpeed;
    /**
     * While true, paintCurrent draws only the loading bar, and states 50, 70 and 80 run their step
     * sequences instead of normal updates.
     */
    public static boolean isDirty;
    public static boolean isTitleActive;
    public static byte[] deviceId;
    public static boolean isLoadingMap;
    public static int stageVariant;
    public static int[] layoutMetrics;
    public static int globalFlags;
    public static boolean dataLoaded;
    public static boolean debugFlagC;
    public static boolean debugFlagD;

    public static long[] timestamps;

    /**
     * Called from tick in state 0; resets every shared flag, counter and table, then reads the JAD
     * properties that set cheat, leaderboard and HTTPS options.
     */
    private static void initGameState() {
        if (flipH) {
            return;
        }
        // One-time init
        flipH = true;
        // Clears only bit 2 of flagBits; the other bits keep their values.
        flagBits &= ~0x4;
        inputLocked2 = false;
        cheatUnlocked = false;
        menuActive = false;
        nextTickTime = 0;
        isTouch = false;
        cursorX = -1;

        lastTickMillis = System.currentTimeMillis();
        elapsedSeconds = 0;
        endAt = 0;

        wasPressed = false;
        dataLoaded = false;
        debugFlagC = false;
        debugFlagD = false;

        bonusB = 0;
        saveName = null;
        entriesPerChunk = -1;
        fadeTarget = 0x64;

        dirtyFlag = false;

        timestamps = new long[17];
        for (int i1 = 0; i1 < 17; i1++) {
            timestamps[i1] = 0;
        }
        achievements = new int[32];
        pageCounts = new int[32];
        for (int i1 = 0; i1 < 32; i1++) {
            achievements[i1] = 0;
            pageCounts[i1] = 0;
        }
        playerScore = 0;
        // layoutMetrics must be filled by this point, because bufferWidth and bufferHeight are
        // read from indexes 1 and 2 further down.
        resetLayout();
        gameReady = true;
        resetSoundFlag();
        setPath();

        gameInitOne();
        resetMenuIcons();
        resetCounters();
        // resetCurrentState nulls logoImage and zeroes the buffer sizes, so it must run before the
        // back buffer is created below; moved after, it would leave no image to paint on.
        resetCurrentState();
        MenuController.init();
        bufferWidth = layoutMetrics[1];
        bufferHeight = layoutMetrics[2];
        // The back buffer is a mutable image the size of the layout; drawBackdrop and the state-70
        // overlay draw into backBuffer, and later paints copy logoImage to the screen.
        logoImage = Image.createImage(bufferWidth, bufferHeight);
        backBuffer = logoImage.getGraphics();
        sprites = new SpriteSheet[83];
        currentMenu = null;
        gameData = null;
        hintTimer = 0;
        beginCapture();
        // True only when the trimmed vendor property equals one fixed name; state 10 checks it to
        // choose between the soft-item layout and showMenu.
        isOfficialBuild = ((MIDlet) midlet).getAppProperty("MIDlet-Vendor").trim().equals("Acme Studio Co.");
        cheatWave = -1;
        try {
            String wn;
            // Parsed as long, then cast to int; any exception, a missing property included, falls
            // back to -1 in the catch.
            cheatWave = (int) Long.parseLong(wn = ((MIDlet) midlet).getAppProperty("CHEAT-WAVE").trim());
        }
        catch (Exception e1) {
            cheatWave = -1;
        }
        // For example, a value of 0 or 31 is thrown away and becomes -1, just like no property at
        // all.
        if (cheatWave < 1 || cheatWave > 30) {
            cheatWave = -1;
        }
        hasSave = true;
        String addOgc = null;
        String httpsOgc = null;
        try {
            // The add flag can come from either of two property names; the first one takes
            // precedence.
            if ((addOgc = ((MIDlet) midlet).getAppProperty("MIDlet-Add-OGC")) == null) {
                addOgc = ((MIDlet) midlet).getAppProperty("OGC-Add-OGC");
            }
            if (addOgc != null) {
                addOgc = addOgc.trim().toUpperCase();
            }
            if ((httpsOgc = ((MIDlet) midlet).getAppProperty("OGC-HTTPS-OGC")) != null) {
                httpsOgc = httpsOgc.trim().toUpperCase();
            }
            saveName = ((MIDlet) midlet).getAppProperty("OGC-Server-URL");
            if (saveName != null) {
                saveName.trim().toLowerCase();
            }

            try {
                entriesPerChunk = Integer.parseInt(((MIDlet) midlet).getAppProperty("OGC-Leaderboard-Entries-Per-Chunk").trim());
            }
            catch (Exception e1) {
                entriesPerChunk = -1;
            }
            try {
                fadeTarget = Integer.parseInt(((MIDlet) midlet).getAppProperty("OGC-Leaderboard-Max-Entries").trim());
            }
            catch (Exception e1) {
                fadeTarget = 100;
            }
            // Zero is folded into -1, so callers only have to test for -1.
            if (entriesPerChunk == 0) {
                entriesPerChunk = -1;
            }
        }
        catch (Exception e1) {
        }
        // cheatUnlocked is set only when the add flag is TRUE and no valid cheat wave was given.
        if (addOgc != null && addOgc.equals("TRUE") && cheatWave == -1) {
            cheatUnlocked = true;
        }
        // cursorY2 and ogcFlag are always opposite: 0 and 1 when the HTTPS flag is TRUE, otherwise
        // 1 and 0.
        if (httpsOgc != null && httpsOgc.equals("TRUE")) {
            cursorY2 = 0;
            ogcFlag = 1;
        }
        else {
            cursorY2 = 1;
            ogcFlag = 0;
        }
        menuLabels = null;
        menuIds = null;
        // When the maximum is zero or negative, both arrays stay null, so readers must test for
        // null.
        if (fadeTarget > 0) {
            menuLabels = new String[4];
            menuIds = new int[4];
            for (int i1 = 0; i1 < 4; i1++) {
                menuIds[i1] = 0;
                menuLabels[i1] = "";
            }
        }
    }

    /**
     * Clears the key and hover markers and drops logoImage and its size; the caller rebuilds the
     * buffer afterwards.
     */
    private static void resetCurrentState() {
        lastKey = -1;
        hoverIndex = -1;
        currentMenu = null;
        logoImage = null;
        bufferWidth = 0;
        bufferHeight = 0;
        menuX = 0;
        blinkTimer = 0;
    }

    /**
     * Leaves isDirty false, so the first states run their normal update and paint paths.
     */
    private static void resetCounters() {
        gridRows = 0;
        gridCells = 0;
        cameraSpeed = 0;
        isDirty = false;
        isTitleActive = false;
        deviceId = null;
    }

    /**
     * One frame. The wait counter, message timer and fade run before the state handler, so the
     * handler sees this frame's values. applyState runs after the switch, so a state chosen during
     * the frame takes effect on the next tick. Any exception from a handler is swallowed, and
     * updateCount still increments.
     */
    private static void tick(long time) {
        frameCounter++;
        frameStartMillis = System.currentTimeMillis();
        try {
            if (isLoadingMap) {
                updateWaitCounter();
            }
            tickMessageTimer();
            updateFade();
            switch (enemyCount) {
                case 0:
                    // State 0 runs only once: setup, then a request for 10, which applyState turns
                    // into load sequence 6.
                    initGameState();
                    startGame2();
                    setNextState(10);
                    break;
                case 10:
                    // Stays in state 10 until runPrimarySteps returns true; then it paints
                    // gradient style 0 into the back buffer and moves to the main menu, state 20.
                    if (runPrimarySteps()) {
                        drawBackdrop( 0 );
                        MenuController.layoutMainMenu(true);
                        setNextState(20);
                        if (isPlayerReady() && !isOfficialBuild) {
                            // With H = layoutMetrics[2] - layoutMetrics[22], the first value is
                            // H/2 - layoutMetrics[27]/4 and the second is H minus that, so the two
                            // always sum to H; for example H=300 and metric 27 at 40 give 140 and
                            // 160.
                            MenuController.layoutSoftItem(8, true, false, (layoutMetrics[2] - layoutMetrics[22]) / 2 - layoutMetrics[27] / 4, layoutMetrics[2] - layoutMetrics[22] - ((layoutMetrics[2] - layoutMetrics[22]) / 2 - layoutMetrics[27] / 4));
                            MenuController.selectItemValue(8, 1063);
                        }
                        else {
                            showMenu(true);
                        }
                    }
                    break;
                case 20:
                    if (isDirty == false) {
                        MenuController.updateState();
                    }
                    break;
                case 30:
                    if (isDirty == false) {
                        tickCycle(time);
                    }
                    break;
                case 50:
                    if (isDirty == false) {
                        handleTitleInput();
                    }
                    else {
                        // While isDirty is set, states 50, 70 and 80 advance their step runner;
                        // its result is ignored here.
                        if (runSecondarySteps()) {
                        }
                    }
                    break;
                case 70:
                    if (isDirty == false) {
                        GameScreen.update();
                    }
                    else {
                        if (runStageSteps()) {
                        }
                    }
                    break;
                case 80:
                    // State 80 goes to the menu only when the fade is done; otherwise it keeps
                    // loading, unless isTitleActive marks a start without a load.
                    if (isDirty == false && isFadeDone()) {
                        MenuController.updateState();
                    }
                    else {
                        if (isTitleActive == false) {
                            if (runTertiarySteps()) {
                            }
                        }
                    }
                    break;
                case 90:
                    updateTitle();
                    break;
                case 102:
                    updateStart();
                    break;
                case 104:
                    updateRestart();
                    break;
                case 105:
                    updateLoading();
                    break;
                case 107:
                    updateListInput();
                    break;
                case 114:
                    updateForm();
                    break;
                case 115:
                    updateExit();
                    break;
                case 666:
                    // State 666 ends capture before exiting the MIDlet.
                    endCapture();
                    exitMidlet();
                    break;
            }
            // Commits any state requested during this frame and starts its load sequence.
            applyState();
        }
        catch (Exception e1) {
        }
        MenuController.updateCount++;
    }

    /**
     * Only records the request; nothing changes until applyState. A request for the current state
     * is ignored and does not cancel a different pending one: with state 20 and 80 pending,
     * setNextState(20) leaves 80 pending.
     */
    public static void setNextState(int nextState) {
        if (nextState != enemyCount) {
            MainCanvas.bonusCount = nextState;
        }
    }

    /**
     * Switches enemyCount at once. Because bonusCount then equals enemyCount, applyState does
     * nothing, so the new state's load sequence and icon setup are skipped.
     */
    public static void forceState(int nextState) {
        if (nextState != enemyCount) {
            MainCanvas.bonusCount = nextState;
        }
        if (MainCanvas.bonusCount == enemyCount) {
            return;
        }
        enemyCount = MainCanvas.bonusCount;
    }

    /**
     * Maps the newly entered state to a load-sequence id. States 30 and 50 set both icons to none
     * first, and state 50 also sets skipCount to 12. States not listed switch with no load.
     */
    private static void applyState() {
        if (bonusCount == enemyCount) {
            return;
        }
        enemyCount = bonusCount;
        int i1 = -1;
        switch (enemyCount) {
            case 10:
                i1 = 6;
                break;
            case 30:
                setMenuIcons(65, 65);
                return;
            case 50:
                setMenuIcons(65, 65);
                startLoadSequence(15);
                MenuController.skipCount = 12;
                return;
            case 70:
                // Example: stageIndex 2 sets stageVariant 9, which gives sequence 34. Any other
                // stageIndex keeps the previous stageVariant.
                switch (GameScreen.stageIndex) {
                    case 0:
                        i1 = 6;
                        stageVariant = i1;
                        break;
                    case 1:
                        i1 = 7;
                        stageVariant = i1;
                        break;
                    case 2:
                        i1 = 9;
                        stageVariant = i1;
                        break;
                }
                i1 = 25 + stageVariant;
                break;
            case 80:
                // Set by updateStart, so entering 80 from the start screen skips the load
                // sequence.
                if (isTitleActive) {
                    return;
                }
                i1 = 11;
                break;
            default:
                return;
        }
        startLoadSequence(i1);
    }

    public static int getState () {
        return enemyCount;
    }

    /**
     * Passes only the event string on; the player and its data are not used.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        onPlayerEvent(event);
    }

    /**
     * True when globalFlags is -1 or 0; any other value leads to showMenu in state 10.
     */
    private static boolean isPlayerReady() {
        if (globalFlags == -1 || globalFlags == 0) {
            return true;
        }
        return false;
    }

    /**
     * Lays out item 3 as a close item, visible or not, then sets its value to 116.
     */
    public static void showMenu(boolean show) {
        MenuController.layoutCloseItem(3, show);
        MenuController.selectItemValue(3, 116);
    }

    /**
     * Selects item 2 only on screens 1, 3, 11, 14 and 26 to 29; on any other screen nothing
     * happens.
     */
    private static void mapSoftKey() {
        int finalScreen = -1;
        if (MenuController.getScreen() == 1) {
            finalScreen = 1;
        }
        else if (MenuController.getScreen() == 14) {
            finalScreen = 14;
        }
        else if (MenuController.getScreen() == 11) {
            finalScreen = 11;
        }
        else if (MenuController.getScreen() == 29) {
            finalScreen = 29;
        }
        else if (MenuController.getScreen() == 28) {
            finalScreen = 28;
        }
        else if (MenuController.getScreen() == 27) {
            finalScreen = 27;
        }
        else if (MenuController.getScreen() == 26) {
            finalScreen = 26;
        }
        else if (MenuController.getScreen() == 3) {
            finalScreen = 3;
        }
        else {
            return;
        }
        MenuController.setSelected(finalScreen, 2);
    }

    /**
     * Paints the current state to the screen Graphics; exceptions are swallowed so one bad frame
     * does not stop the loop.
     */
    private static void paintCurrent(Graphics graphics) {
        try {
            if (isDirty) {
                drawLoadingBar(graphics);
                return;
            }
            switch (enemyCount) {
                case 0:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case 20:
                    graphics.drawImage(logoImage, 0, 0, 0);
                    MenuController.paint(graphics);
                    break;
                case 30:
                    drawIntro(graphics);
                    break;
                case 50:
                    drawStatusBar(graphics);
                    break;
                case 70:
                    GameScreen.paint(graphics);
                    break;
                case 80:
                    paintTitle(graphics);
                    break;
                case 90:
                    paintMenu(graphics);
                    break;
                case 102:
                    paintSplash(graphics);
                    break;
                case 104:
                    paintLoading(graphics);
                    break;
                case 105:
                    paintStage(graphics);
                    break;
                case 107:
                    paintPageDialog(graphics);
                    break;
                case 114:
                    drawForm(graphics);
                    break;
                case 115:
                    paintEnding(graphics);
                    break;
            }
            // States 0, 10 and 666 get no soft-key icons.
            if (enemyCount <= 10 || enemyCount >= 666) {
                return;
            }
            // In state 70 the icons go into the back buffer unless phase is 16; everywhere else
            // they go to the screen unless lastKey is 429 or 447.
            if (enemyCount == 70 && GameScreen.phase != 16) {
                paintIcons(backBuffer);
            }
            else if (lastKey != 429 && lastKey != 447) {
                paintIcons(graphics);
            }
        }
        catch (Exception e1) {
        }
    }

    private static void resetMenuIcons() {
        leftIcon = 65;                    // 0x41
        rightIcon = 65;                   // 0x41
        prevLeftIcon = 65;                // 0x41
        flashTime = 65;                   // 0x41
    }

    /**
     * Draws the left and right soft-key icons as sprite-77 frames or as text.
     */
    private static void paintIcons(Graphics graphics) {

        setFontMode(0x101);
        // Redraw the soft key icons only when they changed, except outside the game state
        if ((leftIcon != prevLeftIcon || rightIcon != flashTime || gameData != null && GameScreen.needsRedraw)
                && enemyCount == 70 || enemyCount != 70
                || gameData != null && GameScreen.phase == 16) {
            if (gameData != null && GameScreen.needsRedraw) {
                GameScreen.needsRedraw = false;
            }
            // Half of metric 21 and half of metric 22, as pixel insets; for example 20 gives 10
            // and 30 gives 15.
            int textHeight = (layoutMetrics[21] << 2) >> 3;
            int iconHeight = (layoutMetrics[22] << 3) >> 4;
            if (enemyCount == 70) {
                GameScreen.drawOverlay(backBuffer);
            }

            // Left codes 62, 170 and 171 pick frames 0, 2 and 1 of sprite 77; any other code is
            // drawn as text with that id at the bottom left.
            if (leftIcon != 65) {               // 0x41
                iconHeight++;
                if (enemyCount != 70) {
                    textHeight++;
                }
                if (leftIcon == 62) {               // 0x3e
                    sprites[77].drawFrame(graphics, 0, 0 + textHeight, layoutMetrics[2] - iconHeight, 0);
                }
                else if (leftIcon == 170) {         // 0xaa
                    sprites[77].drawFrame(graphics, 2, 0 + textHeight, layoutMetrics[2] - iconHeight, 0);
                }
                else if (leftIcon == 171) {         // 0xab
                    sprites[77].drawFrame(graphics, 1, 0 + textHeight, layoutMetrics[2] - iconHeight, 0);
                }
                else {
                    drawText(graphics, leftIcon, 4 + 1, screenHeight + 0, 20 | 16);
                }
                // The one-pixel nudges are undone so the right icon starts from the same insets.
                iconHeight--;
                if (enemyCount != 70) {
                    textHeight--;
                }
            }
            // Right codes 63 and 172 pick frames 4 and 3, measured in from the right edge; other
            // codes are drawn as text at the bottom right.
            if (rightIcon != 65) {               // 0x41
                if (enemyCount != 70) {
                    iconHeight += 2;
                }
                else {
                    iconHeight++;
                }
                if (enemyCount != 70) {
                    textHeight++;
                }
                if (rightIcon == 63) {              // 0x3f
                    sprites[77].drawFrame(graphics, 4, layoutMetrics[1] - textHeight + 0, layoutMetrics[2] - iconHeight, 0);
                }
                else if (rightIcon == 172) {        // 0xac
                    sprites[77].drawFrame(graphics, 3, layoutMetrics[1] - textHeight + 0, layoutMetrics[2] - iconHeight, 0);
                }
                else {
                    drawText(graphics, rightIcon, screenWidth - 4 - 1, screenHeight + 0, 40);
                }
            }
            // Storing the codes just drawn lets the change test skip unchanged frames in state 70.
            prevLeftIcon = leftIcon;
            flashTime = rightIcon;
        }
    }


    /**
     * 65 clears a side; paintIcons draws the change on the next paint.
     */
    public static void setMenuIcons(int left, int right) {
        if (leftIcon != left) {
            leftIcon = left;
        }
        if (rightIcon != right) {
            rightIcon = right;
        }
    }

    private static void updateLoading() {
        MenuController.updateState();
    }

    private static void updateTitle() {
        MenuController.updateState();

    }

    /**
     * Waits for the key bit masked by 32, then goes to state 80 with isTitleActive set, so no load
     * runs, and opens screen 0.
     */
    private static void updateStart() {
        setMenuIcons(65, 65);
        if (isKeyPressed(32L, 32L)) {
            isTitleActive = true;
            setNextState(80);
            MenuController.setScreen(0);
        }
    }

    private static void updateRestart() {
        MenuController.updateState();
    }

    private static void updateExit() {
        MenuController.updateState();
    }

    /**
     * Requests state 80, starts scene 2, and opens screen 25 with value 1.
     */
    public static void startGame3() {
        setNextState(80);
        startScene( 2, 0);
        MenuController.setScreenWithValue(25, 1);
    }

    /**
     * Sprite 78's full centered frame is used when the buffer height is at least metric 26. The
     * listed screens always take the compact frame, and screen 1 compares with metric 28 instead.
     */
    private static void paintTitle(Graphics graphics) {
        boolean fullBackdrop = ( layoutMetrics[2] >= layoutMetrics[26] );

        switch (MenuController.getScreen()) {
            case 2:
            case 50:
            case 55:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
                fullBackdrop = false;
                break;
            case 1:
                fullBackdrop = ( layoutMetrics[2] >= layoutMetrics[28] );
                break;
        }
        drawStageBackdrop(graphics, fullBackdrop);


        MenuController.paint(graphics);
    }

    /**
     * Shows the stage info screen: backdrop, menu items, a separator strip with the selected
     * item's text, and a fixed line of text below.
     */
    private static void paintStage(Graphics graphics) {
        int textIndex = MenuController.getCurrentSelected() - 1;
        int header = sprites[78].getHeight(0);

        // The large header is used only when the height exceeds three header-frame heights;
        // otherwise the smaller frame 1 height and three quarters of metric 22 are used.
        boolean head = ( layoutMetrics[2] > header*3 );

        drawStageBackdrop(graphics, head);
        setFontMode(0x101);
        int fh = ( head ? layoutMetrics[22] : layoutMetrics[22]/2 + layoutMetrics[22]/4 );

        int title = ( head ? header : sprites[78].getHeight(1) );

        // Middle of the space left under the title, shifted by one line height; the menu screen is
        // painted there.
        int nextScreen = ( layoutMetrics[2] + title - fh + lineHeight ) >> 1 ;
        MenuController.paintScreen(graphics, MenuController.screen, -1, nextScreen);

        int w = ( sprites[76].getHeight(0) );
        int h = (( layoutMetrics[2] - title - fh + lineHeight - w ) >> 2);

        // Clips to a band one line high around the text row, so the tiled frame 6 of sprite 77
        // fills only that strip across the width; the clip is then reset.
        graphics.setClip(0, h + title - ( lineHeight/2 + lineHeight%2 ), layoutMetrics[ 1 ], lineHeight);
        drawTiledLayer(graphics, sprites[77], 6, 0, layoutMetrics[1], h + title, h + title);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Stage-indexed text ids with four per stage; for example stage 1 with item 3 selected
        // gives 204+4+2 = 210.
        int textId = 204 + ( GameScreen.stageIndex * 4 ) + textIndex;
        short[] ss = getPage( textId );
        int textWidth = measureWidth( ss );
        int textX;
        int anchor;
        // Text wider than the screen scrolls to the left and restarts
        if ( textWidth > layoutMetrics[1] ) {
            int t = MenuController.scrollOffset;
            MenuController.scrollOffset--;
            if ( ( MenuController.scrollOffset + textWidth ) < ( layoutMetrics[1] - 20 ) ) {
                MenuController.scrollOffset = 20;
            }
            textX = t + layoutMetrics[68];
            anchor = 6;
        }
        else {
            textX = layoutMetrics[1] >> 1;
            anchor = 3;
        }
        drawText(graphics, textId, textX, h + title, anchor);

        // Text 240 is centered horizontally below the menu.
        drawText(graphics, 240, layoutMetrics[1] / 2, nextScreen + ( w >> 1 ) + h, 3);

        paintIcons(graphics);


    }

    /**
     * Draws the stage backdrop only until introDone is set; after that MenuController paints over
     * whatever is on screen.
     */
    private static void paintMenu(Graphics graphics) {


        if (introDone == false) {
            drawStageBackdrop(graphics, false);
        }

        MenuController.paint(graphics);

    }

    private static void paintSplash(Graphics graphics) {
        graphics.drawImage(logoImage, 0, 0, 0);

        setFontMode(1);

        // Draws item 253 with both icon codes set to 65.
        drawFrameAt(graphics, 253, 65, 65);

    }

    private static void paintLoading(Graphics graphics) {
        MenuController.paint(graphics);
    }

    private static void paintEnding(Graphics graphics) {
        MenuController.paint(graphics);
    }

    /**
     * Splits the mode: the low byte goes to enterLevel and the next byte to flushRenderer, so
     * 0x101 passes 1 and 1. Only a mode of exactly 1 sets lineHeight to 13; 0x101 leaves it as is.
     */
    public static void setFontMode(int mode) {
        enterLevel( mode & 0xff );
        flushRenderer( mode >> 8 );
        if ( mode == 1 ) {
            lineHeight = 13;
        }
    }

    /**
     * Needs both sprite 78 and the back buffer. It draws gradient style 0, then centers header
     * frame 0 about a third of the way down the height left after three lines and metric 23.
     */
    private static void drawMenuBackground() {
        if (sprites[78] == null) {
            return;
        }
        if (logoImage == null) {
            return;
        }
        SpriteSheet gp = sprites[78];
        Graphics graphics = backBuffer;
        graphics.setClip(0, 0, logoImage.getWidth(), logoImage.getHeight());
        drawBackdrop(0);
        gp.drawFrame(backBuffer, 0, layoutMetrics[1] / 2, ((layoutMetrics[2] - 2*lineHeight - 1 - layoutMetrics[23] - lineHeight)/3 + sprites[78].getHeight(0) / 2), 0);
    }

    // Fills the area with a vertical gradient of at most 32 bands.
    public static void fillGradient(Graphics graphics, int x, int width, int top, int bottom, int fromColor, int toColor) {
        // Equal colors need a single fill. Otherwise, for example, a height of 100 gives 32 bands
        // 3 px high, and the last band takes the remainder, becoming 7 px at y+93. A height of 0
        // draws nothing.
        if (fromColor == toColor) {
            graphics.setColor(toColor);
            graphics.fillRect(x, top, width, bottom - top);
            return;
        }
        // Channels are blended separately so the red, green and blue values never carry into each
        // other.
        int fromR = (fromColor >> 16) & 0xFF, fromG = (fromColor >> 8) & 0xFF, fromB = fromColor & 0xFF;
        int toR = (toColor >> 16) & 0xFF, toG = (toColor >> 8) & 0xFF, toB = toColor & 0xFF;
        int rows = Math.min(32, bottom - top);
        for (int i = 0; i < rows; i++) {
            int r = interpolate(fromR, toR, rows - 1, i) & 0xFF;
            int g = interpolate(fromG, toG, rows - 1, i) & 0xFF;
            int b = interpolate(fromB, toB, rows - 1, i) & 0xFF;
            graphics.setColor(b | (g << 8) | (r << 16));
            int h = (bottom - top)/rows;
            if (i == rows - 1) {
                h += ((bottom - top)%rows);
            }
            graphics.fillRect(x, top + (((bottom - top)/rows)*i), width, h);
        }
    }

    /**
     * Linear blend giving from at t=0 and to at t=span; for example 255 to 100 over span 31 at
     * t=31 gives (7905 - 4805)/31 = 100. Division truncates toward zero.
     */
    private static int interpolate(int from, int to, int span, int t) {
        return (from*span + (to - from)*t)/span;
    }

    /**
     * Clears the back buffer to white, then fills its lower half with a gradient from white to the
     * style's color. A style other than 0 to 3 leaves it plain white. Does nothing before the
     * buffer exists.
     */
    public static void drawBackdrop(int style) {
        if (logoImage == null) {
            return;
        }
        backBuffer.setClip(0, 0, layoutMetrics[1], layoutMetrics[2]);
        backBuffer.setColor(0xffffff);
        backBuffer.fillRect(0, 0, layoutMetrics[1], layoutMetrics[2]);
        if (style == 0) {
            fillGradient(backBuffer, 0, layoutMetrics[1], layoutMetrics[2] >> 1, layoutMetrics[2], 0xffffff, 14799281 );
            return;
        }
        if (style == 1) {
            fillGradient(backBuffer, 0, layoutMetrics[1], layoutMetrics[2] >> 1, layoutMetrics[2], 0xffffff, 10344128);
            return;
        }
        if (style == 2) {
            fillGradient(backBuffer, 0, layoutMetrics[1], layoutMetrics[2] >> 1, layoutMetrics[2], 0xffffff, 15915932);
            return;
        }
        if (style == 3) {
            fillGradient(backBuffer, 0, layoutMetrics[1], layoutMetrics[2] >> 1, layoutMetrics[2], 0xffffff, 15834274);
            return;
        }
    }

    /**
     * Copies the back buffer to the screen, then draws sprite 78 frame 0 centered at the top, or
     * frame 1 anchored at the right edge when check is false.
     */
    private static void drawStageBackdrop(Graphics graphics, boolean check) {
        SpriteSheet s0 = sprites[78];
        graphics.drawImage(logoImage, 0, 0, 0);
        if(check){
            s0.drawFrame(graphics, 0, layoutMetrics[1] / 2, s0.getHeight(0) / 2, 0);
        } else {
            s0.drawFrame(graphics, 1, layoutMetrics[1], 0, 0 );
        }
    }
}

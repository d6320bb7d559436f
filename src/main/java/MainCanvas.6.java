/*
 * Runs a game canvas through its intro frames, fades, title and list input, and a series of asset
 * loads done one step at a time. Each load routine is a switch on loadStep that does one step per
 * call and then calls advanceStep. advanceStep raises loadStep and clears loadingActive when it
 * reaches the count set by startLoadSequence, so startLoadSequence must come first and one routine
 * is then called repeatedly. Sprite sheets are read by opening an archive with setArchive, calling
 * loadLayer then stopLayer on the same slot, and calling closeArchive. All state is static and
 * shared, including the sprites slot array and the fade, blink and list counters.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas
        implements Runnable, PlayerListener {

    /**
     * Pairs passed as the third argument of setArchive. In every call shown, the second element
     * equals setArchive's second argument (0x20 with "t", 0x12 with "e", 0xC with "m", 0x42 with
     * "en", 2 with "s" and "cr", 0x10 with "r"). SLOT_PAIR_G and OFFSETS_2 hold the same values
     * but are separate arrays.
     */
    public static final int[] OFFSETS_32   = { 0, 0x20 };
    public static final int[] SLOT_PAIR_D  = { 0, 0x12 };
    public static final int[] offsetsC     = { 0, 0xC };
    public static final int[] SLOT_PAIR_F  = { 0, 0x42 };
    public static final int[] SLOT_PAIR_G  = { 0, 2 };
    public static final int[] OFFSETS_2    = { 0, 2 };
    public static final int[] OFFSETS_16   = { 0, 0x10 };

    public static int        currentId;
    public static String     infoUrl;
    private static char[]    charTable;
    public static byte       currentMode;
    public static int        lineHeight;
    public static int        fontMode;
    public static int        fontStyle;
    public static int        fontSize;
    private static byte[]    currentPatch;
    private static byte[]    patchBuffer;
    private static short[]   glyphWidths;
    private static byte[]    textBuffer;
    private static byte[][][] packData;
    public static short[][]  pages;
    public static boolean isPaused = false;
    private static InputStream dataStream;
    public static int        textOffset;
    public static int        flagBits;
    public static int        screenWidth, screenHeight;
    public static boolean    connected;
    public static String     profileName;
    public static String     profileTag;
    public static String     profileExtra;
    public static String     chatName;
    public static String     chatTag;
    public static String     chatExtra;
    public static boolean    chatEnabled;
    public static int        textPos;
    public static int        textMax;
    public static boolean    isReady;
    public static int        lastKey;
    public static int        cheatWave;
    public static boolean    cheatUnlocked;
    public static String[]   texts;
    public static int        textScale;
    public static SpriteSheet[] sprites;
    public static SpriteSheet currentMenu;
    /**
     * Frame index that drawIntro draws from currentMenu. advanceTimer moves it from 0 to 2, and
     * from 2 to 1 only when cheatUnlocked is set. Values above 2 suppress drawing.
     */
    private static int       introPhase;
    public static boolean    introDone;
    public static Image      logoImage;
    public static Graphics   backBuffer;
    public static GameScreen gameData;
    /**
     * Used by advanceTimer as the intro time accumulator, not as a coordinate. It is reset to 0
     * each time the 3000 ms threshold is passed.
     */
    public static int        menuX;
    public static boolean    gameReady;
    /**
     * Blink counter for the title prompt. drawStatusBar shows the prompt only while it is
     * positive. handleTitleInput sets it to -1 on a press, so the prompt stays hidden until the
     * counter wraps.
     */
    public static int        N_CLICK;
    public static boolean    fadeActive;
    public static int        fadeType;
    /**
     * Counts from 0 up toward fadeDuration or down toward 0, one unit per updateFade call,
     * depending on fadeType.
     */
    public static int        fadeProgress;
    public static int        fadeDuration;
    public static boolean    isScrolling;
    /**
     * Index of the step the active load routine runs next. advanceStep compares it with
     * loadStepCount.
     */
    public static int        loadStep;
    public static int        loadStepCount;
    public static int        loadBarStep;
    public static boolean    loadingActive;
    public static boolean    id;
    public static byte[]     pendingData;
    public static int        scrollHeight;
    public static boolean    isLoadingMap;
    /**
     * Pixel width returned by measureWidth for the loading caption. drawLoadingDots adds half of
     * it to the centre x so the dots start at the caption's right edge.
     */
    public static int        loadSteps;
    public static boolean    sessionStarted;
    /**
     * Number returned by countEntriesAt in configureList. updateListInput keeps blinkDuration +
     * hitPoints below it when moving forward.
     */
    public static int        blinkTimer2;
    /**
     * List position moved by updateListInput. configureList resets it to 0 whenever the list
     * identity changes.
     */
    public static int        blinkDuration;
    public static int        hitPoints;
    public static int        ammo;
    public static int        grenades;
    public static int[]      layoutMetrics;
    public static int        scrollOffset;
    public static int        shouldShowPrivacyPage;
    public static boolean    soundOn;
    public static boolean    profileNameSet;
    public static boolean    profileTagSet;
    public static boolean    profileExtraSet;

    /**
     * Draws a bevelled box in four fills, each later fill on top of the earlier ones. Two shadow
     * rectangles are offset 1 and 2 px down-right, then an outer rectangle is drawn, then two
     * fills each inset by one more pixel. Example: x=0, y=0, w=10, h=8 gives an outer rect 8x6 at
     * 0,0, a middle 6x4 at 1,1, an inner 5x3 at 2,2, and a shadow reaching x=9, y=7. With w or h
     * below 5 the inner widths reach zero or less, and that fill draws nothing.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x00030D0D);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.fillRect(x + 2, y + 2, w - 2, h - 2);

        g.setColor(0x001A334E);
        g.fillRect(x, y, w - 2, h - 2);

        g.setColor(0x004299A0);
        g.fillRect(x + 1, y + 1, w - 4, h - 4);

        g.setColor(0x0032617F);
        g.fillRect(x + 2, y + 2, w - 5, h - 5);
    }

    /**
     * Repeats one frame along a vertical strip when xOrigin equals xFinal, or a horizontal strip
     * when yOrigin equals yFinal. If both pairs are equal, both strips are drawn, and if neither
     * pair is equal nothing is drawn. Frame offsets from the sheet are added to each tile
     * position.
     */
    public static void drawTiledLayer(Graphics g, SpriteSheet ob, int layer, int xOrigin, int xFinal, int yOrigin, int yFinal) {

        if (xOrigin == xFinal) {
            int layerheight = ob.getHeight(layer);
            int layerOffsetY = ob.getOffsetY(layer);
            // Whole tiles that fit. Example: yOrigin 0, yFinal 50, height 16 gives 3 tiles at 0,
            // 16 and 32 plus offset. A height of 0 throws ArithmeticException here.
            int times = (yFinal - yOrigin) / layerheight;
            for (int i = 0; i < times; i++) {
                ob.drawFrame(g, layer, xOrigin, yOrigin + layerOffsetY + i * layerheight, 0);
            }

            // A leftover span gets one more tile placed so that it ends at yFinal inclusive,
            // overlapping the previous tile. In the example the remainder is 2, so the extra tile
            // starts at 50 - 16 + 1 = 35.
            if ((yFinal - yOrigin) % layerheight != 0) {
                ob.drawFrame(g, layer, xOrigin, yFinal + layerOffsetY - layerheight + 1,
                        0);
            }
        }

        if (yOrigin == yFinal) {
            int layerwidth = ob.getWidth(layer);
            int layerOffsetX = ob.getOffsetX(layer);
            int times = (xFinal - xOrigin) / layerwidth;
            for (int i = 0; i < times; i++) {
                ob.drawFrame(g, layer, xOrigin + layerOffsetX + i * layerwidth, yOrigin,
                        0);
            }

            if ((xFinal - xOrigin) % layerwidth != 0) {
                ob.drawFrame(g, layer, xFinal + layerOffsetX - layerwidth + 1, yOrigin,
                        0);
            }
        }
    }

    // ── интро ─────────────────────────────────────────────────────────────
    // Накапливает прошедшее время; раз в 3000 мс переключает кадр интро.
    private static boolean advanceTimer(long indx) {
        // A zero timer becomes 1 instead of adding indx, so the first call after a reset ignores
        // the elapsed time. Example: with indx 100 per call the values run 1, 101, 201 and so on,
        // and the threshold is passed on the 31st call.
        menuX = menuX == 0 ? 1 : (int) (menuX + indx);

        if (menuX > 0xBB8) {
            // Phase 1, and phase 2 without cheatUnlocked, clear gameReady instead of advancing.
            // tickCycle treats that as the end of the intro.
            switch (introPhase) {
                case 0:
                    introPhase = 2;
                    break;

                case 1:
                    gameReady = false;
                    break;

                case 2:
                    if (cheatUnlocked) {
                        introPhase = 1;
                        break;
                    }
                    gameReady = false;
                    break;
            }

            // Resetting here makes the method return true only once per threshold crossing.
            menuX = 0;
            return true;
        }
        return false;
    }

    private static void resetIntroPhase() {
        introPhase = 0;
    }

    /**
     * Ends the intro on any timer firing while gameReady is false, including when it was already
     * false before the timer fired. clearIntroLayer nulls currentMenu, and after that drawIntro
     * draws nothing.
     */
    private static void tickCycle(long indx) {
        if (advanceTimer(indx) && !gameReady) {
            clearIntroLayer();
            setNextState(50);
            drawMenuBackground();
        }
    }

    private static void drawIntro(Graphics g) {
        if (currentMenu == null || introPhase > 2)
            return;

        g.setColor(0x00FFFFFF);
        // Fills the whole screen white, then centres the phase frame by halving the screen size
        // with shifts.
        g.fillRect(0, 0, screenWidth, screenHeight);
        currentMenu.drawFrame(g, introPhase, screenWidth >> 1, screenHeight >> 1, 0);
    }

    private static void clearIntroLayer() {
        currentMenu = null;
    }

    // ── затемнение (fade) ─────────────────────────────────────────────────
    private static void beginFade(int fadeT, int fromScreen, int maxTime) {
        fadeActive = true;
        fadeType = fadeT;
        fadeDuration = maxTime;
        fadeProgress = fadeT == 2 ? 0 : maxTime;
    }

    /**
     * Sets isScrolling so updateListInput skips its own icon update on the next call, and starts a
     * fade of length 4 updateFade calls.
     */
    public static void startScene(int targetScreen, int fadeDirection) {
        isScrolling = true;
        setMenuIcons(65, 65);
        beginFade(targetScreen, fadeDirection, 4);
    }

    public static boolean isFadeDone() {
        if(!fadeActive){
            return true;
        }
        return false;
    }

    /**
     * Advances the fade by one unit per call. Input is cleared while progress is nonzero, so key
     * presses during a fade are dropped. Type 2 counts down to 0; type 1 counts up to fadeDuration
     * and then changes to type 0. Example: type 1, progress 2, duration 4 goes 3, then 4, and the
     * next call sets the type to 0 and clears fadeActive.
     */
    private static void updateFade() {
        if (fadeProgress != 0 && fadeActive) {
            clearInputState();
        }

        if (fadeType == 2) {
            if (fadeProgress != 0) {
                fadeProgress--;
                if (fadeProgress < 0)
                    fadeProgress = 0;
                return;
            }

        } else if (fadeType == 1) {
            if (fadeProgress != fadeDuration) {
                fadeProgress++;
                if (fadeProgress > fadeDuration)
                    fadeProgress = fadeDuration;
                return;
            }

            if (fadeProgress == fadeDuration)
                fadeType = 0;
        }

        // Reached on the first call with any other fadeType, and once the count has finished, so
        // fadeActive turns off here.
        if (fadeActive)
            fadeActive = false;
    }

    // ── пошаговая загрузка: каждый вызов выполняет шаг loadStep ───────────
    private static boolean runPrimarySteps() {
        switch (loadStep) {
            case 0:
                // Archive "r" stays open across steps 0 and 1 and is closed at the end of step 1.
                // Slots 77 and 78 are filled here, and drawStatusBar reads slot 78 later.
                setArchive("r", 0x10, OFFSETS_16);
                loadLayer(4, 0x4D);
                stopLayer(5, 0x4D);
                break;
            case 1:
                loadLayer(6, 0x4E);
                stopLayer(7, 0x4E);
                closeArchive();
                break;

            case 2:
                startMusicThread();
                loadLevel(0);
                // Done after loadLevel(0) and before saveGlyphState(0), so the saved state
                // includes the reduced line height.
                lineHeight -= 2;
                saveGlyphState(0);
                setFontMode(1);
                break;
            case 3:
                setArchive("s", 2, OFFSETS_2);
                // The intro sheet is built outside the sprites array and kept only in currentMenu,
                // so clearIntroLayer releases it.
                currentMenu = buildMenuLayer(0, 1);
                closeArchive();
                resetIntroPhase();
                break;
            case 4:
                drawMenuBackground();
                readInfoUrl();
                break;
            case 5:
                flagBits |= 4;

                collectGarbage();
                break;
            default:
                break;
        }
        return advanceStep();
    }

    private static boolean runSecondarySteps() {
        switch (loadStep) {
            case 0:
                gameData = new GameScreen();
                // -1 matches none of the world or stage cases in runStageSteps, so no
                // stage-specific sheet is chosen until these are set elsewhere.
                GameScreen.world = -1;
                GameScreen.stage = -1;
                break;

            case 1:
                loadPack(0);
                break;

            case 2:
                loadPack(2);
                break;

            case 3:
                loadPack(3);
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
                isReady = true;
                MenuController.layoutMainMenu(true);
                break;

            // Step 8 has no case and only advances the counter.
            case 9:
                setArchive("r", 0x10, OFFSETS_16);
                break;
            case 10:
                loadLayer(8, 0x4F);
                stopLayer(9, 0x4F);
                break;
            case 11: {
                // Slot 76's two archive entries are read on separate calls, 11 and 12, so each
                // call does one piece. Archive "r" stays open from step 9 until step 13.
                loadLayer(2, 0x4C);
                break;

            }
            case 12:
                stopLayer(3, 0x4C);
                break;
            case 13:
                closeArchive();
                break;
            case 14:
                configurePlayback(soundOn, soundOn);
                requestSlot1();

                collectGarbage();
                break;
            default:
                break;
        }
        return advanceStep();

    }

    /**
     * Tears down the stage and reloads the shared "r" sheets for slots 76, 78 and 79, then either
     * resumes a connected session or restarts music. Step 1 has no case and only advances.
     */
    private static boolean runTertiarySteps() {
        switch (loadStep) {
            case 0: {
                // Scores are saved before releaseAssets and stopAndRelease clear the sprite slots
                // and stop playback.
                saveScores2();
                releaseAssets();

                configurePlayback(false, false);
                stopAndRelease(true);
                break;

            }
            case 2: {
                setArchive("r", 0x10, OFFSETS_16);

                break;

            }
            case 3:
                loadLayer(2, 0x4C);
                break;

            case 4:
                stopLayer(3, 0x4C);
                break;

            case 5:
                loadLayer(6, 0x4E);
                break;

            case 6:
                stopLayer(7, 0x4E);
                break;

            case 7:
                loadLayer(8, 0x4F);
                stopLayer(9, 0x4F);
                break;

            case 8:
                closeArchive();
                break;
            case 9: {
                drawBackdrop(0);
                break;

            }
            case 10: {
                if (connected) {
                    resumeGame();
                    lastKey = 447;
                    setFontMode(1);
                    // Stores the width of page 447 in loadSteps before startTutorial.
                    // drawLoadingDots uses the same field for its dot position.
                    loadSteps = measureWidth(getPage(lastKey));
                    startTutorial();
                } else {
                    configurePlayback(soundOn, soundOn);
                    requestSlot1();
                }
                collectGarbage();
                break;
            }

            default:
                break;
        }
        return advanceStep();
    }

    /**
     * Frees slots 76, 78 and 79, which the other load routines fill from archive "r".
     * drawStatusBar reads slot 78, so it must not run until that slot is loaded again.
     */
    private static void releaseLevelImages() {
        sprites[76] = null;
        sprites[78] = null;
        sprites[79] = null;
        System.gc();

    }

    private static boolean runStageSteps() {
        switch (loadStep) {
            case 0: {
                saveScores2();
                releaseLevelImages();

                configurePlayback(false, false);
                stopAndRelease(true);
                break;

            }

            case 1: {
                if (((GameScreen.world == 0 || GameScreen.world == 1) && (GameScreen.stage == 0 || GameScreen.stage == 1))
                        || ((GameScreen.world == 0 || GameScreen.world == 2) && (GameScreen.stage == 2 || GameScreen.stage == 3))
                        || ((GameScreen.world == 1 && (GameScreen.stage == 2 || GameScreen.stage == 3)))) {
                } else if (GameScreen.world == 2 && (GameScreen.stage == 0 || GameScreen.stage == 1)) {
                }

                break;
            }

            case 2:
                // Each world has two map sheets: stages 0–1 use one and stages 2–3 the other. The
                // slot is 0x20 + 2*world + (stage >= 2 ? 1 : 0), and the archive entries are
                // 4*world + 2*(stage / 2) and the next one. Example: world 1, stage 3 reads
                // entries 6 and 7 into slot 0x23.
                setArchive("m", 0xC, offsetsC);
                switch (GameScreen.world) {
                    case 0:
                        switch (GameScreen.stage) {
                            case 0:
                            case 1:
                                loadLayer(0, 0x20);
                                stopLayer(1, 0x20);

                                break;
                            case 2:
                            case 3:
                                loadLayer(2, 0x21);
                                stopLayer(3, 0x21);

                                break;

                            default:
                                break;
                        }
                        break;

                    case 1:
                        switch (GameScreen.stage) {
                            case 0:
                            case 1:
                                loadLayer(4, 0x22);
                                stopLayer(5, 0x22);
                                break;
                            case 2:
                            case 3:
                                loadLayer(6, 0x23);
                                stopLayer(7, 0x23);
                                break;

                            default:
                                break;
                        }
                        break;

                    case 2:
                        switch (GameScreen.stage) {
                            case 0:
                            case 1:
                                loadLayer(8, 0x24);
                                stopLayer(9, 0x24);
                                break;
                            case 2:
                            case 3:
                                loadLayer(10, 0x25);
                                stopLayer(11, 0x25);
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                closeArchive();
                GameScreen.setActive(true);
                GameBoard.drawIcon(backBuffer);

                // Slots 32–37 include the map sheet loaded in step 2. They are cleared right after
                // drawIcon draws into backBuffer, so any work that needs those sheets has to
                // happen before this step.
                for (int i = 32; i < 38; i++) {
                    sprites[i] = null;
                }
                break;

            case 4:
                setArchive("r", 0x10, OFFSETS_16);
                loadLayer(0, 0x4B);
                stopLayer(1, 0x4B);
                break;

            case 5:
                loadLayer(10, 0x50);
                stopLayer(11, 0x50);
                break;

            case 6:
                loadLayer(12, 0x51);
                stopLayer(13, 0x51);
                loadLayer(14, 0x52);
                stopLayer(15, 0x52);
                closeArchive();
                break;

            case 7:
                // Slot choices go down as world goes up: world 0 uses 0x40, 1 uses 0x3f and 2 uses
                // 0x3e. Archive "en" stays open until step 9 closes it.
                setArchive("en", 0x42, SLOT_PAIR_F);
                switch (GameScreen.world) {
                    case 0:

                        loadLayer(48, 0x40);
                        stopLayer(49, 0x40);
                        break;

                    case 1:
                        loadLayer(46, 0x3f);
                        stopLayer(47, 0x3f);
                        break;

                    case 2:

                        loadLayer(44, 0x3e);
                        stopLayer(45, 0x3e);
                        break;

                    default:
                        break;
                }
                break;

            case 8:
                switch (GameScreen.world) {
                    case 0:

                        loadLayer(0x3a, 0x45);
                        stopLayer(0x3b, 0x45);
                        break;

                    case 1:
                        loadLayer(0x36, 0x43);
                        stopLayer(0x37, 0x43);
                        break;

                    case 2:

                        loadLayer(0x3e, 0x47);
                        stopLayer(0x3f, 0x47);
                        break;

                    default:
                        break;
                }
                break;

            case 9:
                loadLayer(0x40, 0x48);
                stopLayer(0x41, 0x48);
                closeArchive();
                break;

            case 0xA:
                // Steps 10–18 fill slots 0x15–0x1D from archive "e". Entry numbers are 2*(slot -
                // 0x15) and the next one, so slot 0x19 reads entries 8 and 9.
                setArchive("e", 0x12, SLOT_PAIR_D);
                loadLayer(0, 0x15);
                stopLayer(1, 0x15);
                break;

            case 0xB:
                loadLayer(2, 0x16);
                stopLayer(3, 0x16);
                break;

            case 0xC:
                loadLayer(4, 0x17);
                stopLayer(5, 0x17);
                break;

            case 0xD:
                loadLayer(6, 0x18);
                stopLayer(7, 0x18);
                break;

            case 0xE:
                loadLayer(8, 0x19);
                stopLayer(9, 0x19);
                break;
            case 0xF:
                loadLayer(10, 0x1A);
                stopLayer(11, 0x1A);
                break;
            case 0x10:
                loadLayer(12, 0x1b);
                stopLayer(13, 0x1b);
                break;
            case 0x11:
                loadLayer(14, 0x1c);
                stopLayer(15, 0x1c);
                break;
            case 0x12:
                loadLayer(16, 0x1D);
                stopLayer(17, 0x1D);
                closeArchive();
                break;

            case 0x13:

                GameScreen.select(GameScreen.stage);
                break;

            case 0x14:
                // Archive "t" is left open here and through every per-unit step that follows. It
                // is closed only in the final branch of the default case. World 0 skips slot 0x10.
                setArchive("t", 0x20, OFFSETS_32);
                if (GameScreen.world != 0) {
                    loadLayer(26, 0x10);
                    stopLayer(27, 0x10);
                }
                break;
            case 0x15:
                loadLayer(28, 0x11);
                stopLayer(29, 0x11);
                break;
            case 0x16:
                loadLayer(30, 0x12);
                stopLayer(31, 0x12);
                break;

            case 0x17:
                if(GameScreen.needsRefresh)
                GameScreen.refresh();

                break;

            default: {
                // остальные шаги подгружают по одному типу юнитов этапа
                int pos;
                // pos equals loadStep - 24, so step 24 reads row 0. The unit's value from
                // stageUnitInts is both the slot and the source of the entry number 2*(value - 3).
                // Example: value 5 reads entries 4 and 5 into slot 5.
                if ((pos = loadStep - 25 + 1) < StageData.enemyStartIndex) {

                    int layers;
                    loadLayer((layers = 2 * ((StageData.stageUnitInts[pos][0] - 2) - 1)),
                            StageData.stageUnitInts[pos][0]);

                    stopLayer(layers + 1, StageData.stageUnitInts[pos][0]);

                } else {
                    // Runs on step 24 + enemyStartIndex, so loadStepCount must be at least 25 +
                    // enemyStartIndex for the stage to be drawn and finished. Any later steps
                    // repeat this branch.
                    closeArchive();
                    collectGarbage();
                    GameScreen.draw(backBuffer);
                    GameBoard.drawPaths(backBuffer);
                    GameScreen.finish();
                }
                break;

            }
        }

        return advanceStep();
    }

    /**
     * Clears the slots that runStageSteps fills with fixed indices: 3–18, 21–29, 32–37, 40–72,
     * 0x4B and 0x50–0x52. Slots 74 and 76–79 are kept for the shared screens. The fourth loop
     * touches only slot 18.
     */
    private static void releaseAssets() {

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

        for (int i = 0x12; i < 0x12 + 1; i++) {
            sprites[i] = null;

        }

        sprites[0x50] = null;

        sprites[0x51] = null;

        sprites[0x52] = null;
        sprites[0x4B] = null;

        if (gameData != null)
            gameData.setLocked(false);
        System.gc();

    }

    // =========== вспомогательные методы ===============

    private static SpriteSheet buildMenuLayer(int offset, int resId) {
        // Reads two archive entries in the same order as loadLayer followed by stopLayer. The
        // sheet is returned to the caller rather than stored in sprites.
        seekEntry(offset);
        SpriteSheet menu;
        (menu = new SpriteSheet()).initRenderer();
        seekEntry(resId);
        menu.load();
        return menu;
    }

    /**
     * Reads the second entry into the sheet that loadLayer created for the same slot. Called
     * without that earlier loadLayer, a null slot throws NullPointerException.
     */
    public static void stopLayer(int offset, int index) {
        seekEntry(offset);
        sprites[index].load();
    }

    /**
     * Replaces any sheet already in the slot. The old sheet is unreferenced before System.gc runs,
     * and the renderer calls are made only for mode 1.
     */
    public static void loadLayer(int offset, int index) {
        seekEntry(offset);
        sprites[index] = new SpriteSheet();
        sprites[index].initRenderer();

        System.gc();

        if (sprites[index].renderer.mode == 1) {
            sprites[index].renderer.apply(0);
            sprites[index].renderer.apply(false);
        }

    }

    private static void startLoadSequence(int max) {
        loadingActive = true;
        pendingData = null;

        loadStep = 0;
        loadStepCount = max;

        // шаг полосы загрузки: при коротких загрузках — сразу на всю ширину
        int baseOverride = (max < 3) ? screenWidth : (screenWidth + layoutMetrics[18]) / loadStepCount;

        loadBarStep = baseOverride;
        setFontMode(1);
        // Page 67 is the caption that drawLoadingBar draws, so its width is what places the dots.
        loadSteps = measureWidth(getPage(67));
        setMenuIcons(65, 65);
    }

    /**
     * Runs a collection after every step. The end is detected with ==, so a call after loading has
     * finished keeps incrementing and never returns true again.
     */
    private static boolean advanceStep() {
        System.gc();
        loadStep++;
        if (loadStep == loadStepCount) {
            loadingActive = false;
            return true;
        } else {
            return false;
        }
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void drawLoadingBar(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Moves the marker across the screen as steps complete. Example: screenWidth 240, 8 steps
        // and step 3 give x = 90. The frame alternates between 8 and 9 on odd and even steps. Slot
        // 74 must already be loaded, which startGame2 does.
        int twoCar = loadStep * screenWidth / loadStepCount;
        int finalH = sprites[74].getHeight(8);

        sprites[74].drawFrame(g, 8 + (loadStep % 2), twoCar, screenHeight - 2 * finalH, 0);

        drawLoadingDots(g, 67, screenWidth >> 1, screenHeight - 2 * finalH, loadStep);
    }

    /**
     * Draws text j centred on twoCar, then one to three dots starting at twoCar + loadSteps/2. The
     * dots sit on the text's right edge only when loadSteps holds the width of j. N % 3 picks 1, 2
     * or 3 dots; a negative N gives a negative remainder and no dots.
     */
    public static void drawLoadingDots(Graphics g, int j, int twoCar, int finalH, int N) {
        setFontMode(1);
        drawText(g, j, twoCar, finalH, Graphics.BOTTOM | Graphics.HCENTER);

        switch (N % 3) {

            case 0:

                drawString(g, ".", twoCar + (loadSteps / 2), finalH, Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 1:

                drawString(g, "..", twoCar + (loadSteps / 2), finalH, Graphics.BOTTOM | Graphics.LEFT);

                break;

            case 2:

                drawString(g, "...", twoCar + (loadSteps / 2), finalH, Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
    }

    /**
     * The sessionStarted guard makes this run once. Slot 74, which the loading bar needs, is
     * loaded here before any pack is loaded.
     */
    private static void startGame2() {
        if (sessionStarted)
            return;
        sessionStarted = true;

        setArchive("cr", 2, SLOT_PAIR_G);
        loadLayer(0, 74);
        stopLayer(1, 74);
        closeArchive();

        prepareSession();
        loadLevel(1);
        resetCaches();

        loadPackIndex();

        int screen = (isPlayerReady()) ? 0 : shouldShowPrivacyPage - 1063;
        setCurrentPack(screen);
        loadPack(1);

    }

    // ── ввод на титульном экране ──────────────────────────────────────────
    private static void handleTitleInput() {
        // мигание N_CLICK: 12 кадров видно / 12 кадров скрыто
        N_CLICK--;
        if (N_CLICK <= -12)
            N_CLICK = 12;

        // While inputDelay is 0 or more, the call only counts it down, and key presses are ignored
        // until it goes negative.
        if (MenuController.inputDelay >= 0) {
            MenuController.inputDelay--;
            return;
        }

        if (wasPressed(32L, 32L)) {
            id = true;
            N_CLICK = -1;
            forceGc();
            startScene(2, 0);
            drawBackdrop(0);
            setNextState(80);

            if (cheatUnlocked) {
                // Chat details are copied into the profile in both cheatUnlocked branches. Only
                // this branch also goes through updateState and resets the menu icons.
                if (chatEnabled && chatName != null && chatName.length() > 0) {
                    profileName = chatName;
                    profileTag = chatTag;
                    profileExtra = chatExtra;
                    profileNameSet = true;
                    profileTagSet = true;
                    profileExtraSet = true;
                    setStringFromText(55, chatName);
                    setStringFromPack(56, 431);

                    MenuController.layoutAll(true);
                    MenuController.setScreen(50);
                    cheatWave = 427;
                    lastKey = 428;
                    MenuController.updateState();
                    setMenuIcons(65, 65);

                } else {
                    if (chatName != null && chatName.length() > 0) {
                        profileName = chatName;
                        profileTag = chatTag;
                        profileExtra = chatExtra;
                        profileNameSet = true;
                        profileTagSet = true;
                        profileExtraSet = true;
                        setStringFromText(55, chatName);
                        setStringFromPack(56, 431);
                    } else {
                        // With no chat name, these two strings are unloaded instead of being set.
                        unloadString(415);
                        unloadString(417);
                    }

                    MenuController.layoutAll(true);
                    MenuController.setScreen(50);

                }
                resumeGame();
            } else {
                // Without cheatUnlocked the game is not resumed and the menu goes to screen 0.
                MenuController.setScreen(0);
            }

            clearInputState();
        }
    }

    // ── нижняя панель с подсказкой ────────────────────────────────────────
    private static void drawStatusBar(Graphics g) {
        g.setClip(0,0,screenWidth , screenHeight);
        g.drawImage(logoImage,0,0,0);
        setFontMode(0);
        // The panel height is (lineCount + 1) * lineHeight, measured up from layoutMetrics[2].
        // Example: 2 lines at 14 px give a 42 px panel whose top is at layoutMetrics[2] - 42. The
        // inner fill is inset by 1 px on each side.
        int lineCount = countEntriesAt(92, layoutMetrics[1] - 2);

        g.setColor(0x00BDB092);

        g.fillRect(0, layoutMetrics[2] - ((lineCount + 1) * lineHeight), layoutMetrics[1], (lineCount + 1) * lineHeight);

        g.setColor(0x00A69978);
        g.fillRect(1, layoutMetrics[2] - ((lineCount + 1) * lineHeight) + 1, layoutMetrics[1] - 2,
                (lineCount + 1) * lineHeight - 2);

        drawLines(g, 92, 1, layoutMetrics[2] - (lineCount * lineHeight) - (lineHeight / 2) + 1,
                layoutMetrics[1] - 2, lineCount * lineHeight, 0, Graphics.TOP | Graphics.HCENTER);

        setFontMode(257);
        int row = countEntriesAt(39, ((10 * layoutMetrics[1]) / 12));
        // With the handleTitleInput cycle, the prompt shows for the 12 calls where N_CLICK is 12
        // down to 1, and it stays hidden from the moment a key is pressed.
        if (N_CLICK > 0) {

            drawLines(g, 39, (layoutMetrics[1] / 12),
                    ((layoutMetrics[2] - (2 * lineHeight) - 1 - layoutMetrics[23] - lineHeight) / 3)
                            + sprites[78].getHeight(0),
                    ((10 * layoutMetrics[1]) / 12), row * lineHeight, 0, Graphics.HCENTER | Graphics.VCENTER);

        }
    }

    private static void forceGc() {
        System.gc();
    }

    /**
     * Raises scrollHeight only from 0 to 1. Reaching 8 clears isLoadingMap, and every other value
     * is left for other code to change.
     */
    private static void updateWaitCounter() {
        switch (scrollHeight) {
            case 0:
                scrollHeight++;
                return;
            case 8:
                isLoadingMap = false;
                break;
        }
    }

    public static void configureList(int index, int reserve) {
        setFontMode(0);
        // Java evaluates this left to right as ((8*m)/100)*3 with integer division. Example:
        // layoutMetrics[0] = 240 gives 1920 / 100 = 19, then 57.
        blinkTimer2 = countEntriesAt(index,
                layoutMetrics[36] - 8 * layoutMetrics[0] / 100 * 3 - sprites[74].getWidth(4));

        int screen = MenuController.getScreen();
        int flag = (screen != 34 && screen != 35) ? 0 : 1;
        int bar = 0;
        int last = MenuController.getCurrentSelected() - 1;

        // Resets the list position when the list identity (index, reserve) changes, or on screens
        // 34 and 35 when index is not the current selection minus one. updateListInput sets both
        // stored values to -2 on leaving, so the next call always resets.
        if (grenades != reserve || ammo != index || flag != 0 && index != last) {
            blinkDuration = 0;
            hitPoints = 0;
            grenades = reserve;
            ammo = index;
        }

        setNextState(107);
    }

    private static void updateListInput() {
        int iz;
        if (((iz = MenuController.getScreen()) == 37) || iz == 34
                || iz == 35) {
            MenuController.updateState();
        }

        // Backward movement stops at 0. Forward movement needs hitPoints to be nonzero and keeps
        // blinkDuration + hitPoints below blinkTimer2.
        if ((wasSeen(131076L, 131136L) || wasPressed(131076L, 131136L)) && blinkDuration > 0) {
            blinkDuration--;
        }

        if ((wasSeen(262400L, 262160L) || wasPressed(262400L, 262160L))
                && (blinkDuration + hitPoints) < blinkTimer2
                && hitPoints != 0) {
            blinkDuration++;
        }

        // The back key leaves the list: screens 34 and 35 go to 30 or 0 depending on
        // cheatUnlocked, and others go to 2 with state 104 once introDone is set.
        if (wasPressed(8192L, 8192L)) {
            id = true;
            if (iz == 34 || iz == 35) {
                if (cheatUnlocked) {
                    startScene(2, 0);
                    setNextState(80);
                    MenuController.setScreen(30);

                } else {
                    startScene(2, 0);
                    setNextState(80);
                    MenuController.setScreen(0);

                }
            } else {
                startScene(2, 0);
                setNextState(introDone ? 104 : 80);
                MenuController.setScreen(2);
            }

            grenades = -2;
            ammo = -2;
        }
        // startScene sets isScrolling, so on a call that started a scene the icons keep the 65, 65
        // that startScene set. Clearing the flag afterwards makes the next call apply 65, 63.
        if (!isScrolling) {
            setMenuIcons(65, 63);
        }
        isScrolling = false;
    }

}

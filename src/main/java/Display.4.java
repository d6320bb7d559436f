/*
 * Runs the game's main loop on a Canvas: a thread executing run() reads key masks, steps a numeric
 * screen state machine through startup loading, splash, title, menu and game screens, and repaints
 * each pass. The pieces share static state. Bits of dirtyFlags control running, pausing and
 * waiting. Key accumulators are copied into per-frame snapshots. The loading flag and loadStep
 * spread resource loading over many frames. pause() and shutdown() can be called from outside the
 * loop and coordinate with it only through these flags and the busy field. Fixed-point
 * trigonometry scaled by 1000, an integer square root and a scrolling text box drawer are shared
 * helpers.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Display extends Canvas implements Callback, Runnable {
    /**
     * Pairs handed to loadPack together with a pack name: startup loading uses "cr", the intro
     * uses "s" and resource loading uses "r".
     */
    private static int[] defaultPackRange = {0, 18};
    private static int[] startupPackRange = {0, 2};
    private static int[] introPackRange = {0, 2};
    private static int[] resourcePackRange = {0, 16};
    private static String textPrimary;
    private static String textSecondary;
    private static int[] intValues;
    private static boolean hasInfoUrl;
    private static String pendingUrl;
    private static String infoUrl;
    private static char[] fontWidthTable;
    private static byte fontHeight;
    public static int lineHeight;
    private static int fontStyle;
    private static byte[] fontBytes;
    private static byte[] charWidths;
    private static byte[] charOffsets;
    private static byte[] kernData;
    private static byte[] charFlags;
    private static short[] charCodes;
    /**
     * -1 means no bank is selected; state 0 sets it to -1 again right before selectBank(1).
     */
    private static int currentBank = -1;
    /**
     * Per-bank storage indexed first by bank; state 0 allocates two banks of each kind before any
     * bank is selected.
     */
    private static byte[][][] bankBytes;
    private static short[][][] bankShorts;
    private static byte[][][] bankTables;
    private static int[][] bankInfo;
    private static short[][] bankText;
    private static Resource[] bankResources;
    private static short[][] textTables;
    private static short[] textIndex;
    private static short[][] paletteTables;
    private static short[][] frameTables;
    private static byte loadPhase;
    private static short[][] cachedTexts = new short[5][];
    private static byte loadSubPhase;
    private static boolean pauseAllowed;
    /**
     * 0 means no exit prompt. A value of 1 becomes 2 on the next loop pass, and in 2 key bit 8192
     * exits while 4096 returns to 0; while nonzero the state machine is not advanced.
     */
    private static byte exitPromptState = 0;
    /**
     * pause stores and persists state only while this is false, then sets it.
     */
    private static boolean stateSaved;
    /**
     * pause spins until this is false before stopping sound and storing state.
     */
    private static boolean busy;
    /**
     * Set to -1 by pause once resumeCount reaches 0; with keepResume each pause takes one off
     * resumeCount, otherwise it drops straight to 0.
     */
    private static int resumeTarget;
    private static boolean keepResume;
    private static int resumeCount;
    private static Worker worker;
    private static int pendingSelection;
    private static int scrollX;
    private static int scrollY;
    private static boolean workerStarted;
    private static PendingJob pendingJob;
    /**
     * Bit masks with one bit per key index; at the start of each frame pressedKeys is copied into
     * framePressedKeys and cleared, so each snapshot covers exactly one frame.
     */
    private static long heldKeys;
    private static long pressedKeys;
    private static long framePressedKeys;
    private static int keyCount;
    /**
     * Tick of each key's last press for double-tap detection, set back to 0 after a double tap.
     */
    private static long[] lastPressTick;
    private static long doubleTapKeys;
    /**
     * Copied into frameReleasedKeys and cleared each frame, like pressedKeys.
     */
    private static long releasedKeys;
    private static long frameReleasedKeys;
    /**
     * Collects held keys every 150 ms, or at once on any new press.
     */
    private static long repeatKeys;
    private static long lastRepeatTime;
    /**
     * Frames during which held, pressed and released keys are discarded; resetInput runs when it
     * reaches 0.
     */
    private static int inputBlockFrames;
    private static boolean frameLimit;
    private static long frameTime;
    private static long lastFrameTime;
    /**
     * Bit 1 keeps run looping and is cleared by shutdown. Bit 2 suspends updates. Bit 4 is set by
     * startup loading step 5 and is required by pause. Bit 8 makes the loop wait for bit 2 after a
     * frame.
     */
    public static int dirtyFlags;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Milliseconds; when positive, a longer gap between frames triggers pause.
     */
    private static short pauseTimeout;
    /**
     * One entry per 2 degrees from 0 to 90; sin reads indices 0 to 45.
     */
    private static final short[] sineTable;
    public static boolean extrasEnabled;
    public static String activeName;
    public static String activeValue;
    public static String activeExtra;
    public static String savedName;
    public static String savedValue;
    private static String savedExtra;
    public static boolean autoResume;
    private static Hashtable cache;
    private static int savedIndex;
    private static crystaldef midlet;
    private static int savedLevel;
    public static long lastTickTime;
    public static boolean loaded;
    public static int secondaryLabelId;
    public static int primaryLabelId;
    public static boolean saveExists;
    /**
     * -1 disables play-time counting; otherwise whole seconds, which updatePlayTime clamps to
     * 0..863999940.
     */
    private static long playTimeSeconds;
    /**
     * Time in ms up to which play time has already been added.
     */
    private static long playTimeMark;
    private static Intro intro;
    private static int tickCount;
    private static int scrollOffset;
    public static long frameCount;
    private static int splashStage;
    /**
     * Screen state dispatched in run; 0 initialises once, 10 loads startup resources, 30 runs the
     * splash, 50 is the title screen and game loading, 70 runs the game and 666 exits.
     */
    private static int state;
    private static int stateParam;
    private static GameLogic game;
    /**
     * Counts down by 10 per frame from 595, so each splash stage lasts 60 frames.
     */
    private static int splashTimer;
    private static int[] splashPixels;
    private static int splashFrame;
    private static boolean splashActive;
    /**
     * Cycles from 12 down to -11 and back to 12, a 24-frame period; set to -1 when the title key
     * is hit.
     */
    private static int blinkTimer;
    public static boolean skipPrompt;
    /**
     * Selects which step of a multi-frame loading sequence runs this frame.
     */
    private static int loadStep;
    private static boolean loading;
    static boolean started;
    private static boolean initialized;
    public static int[] layoutMetrics;
    private static int messageTimer;
    /**
     * Ring of 10 entries between messageHead and messageTail; a shown entry is overwritten with -1
     * when its time runs out.
     */
    private static byte[] messageQueue;
    private static byte messageHead;
    private static byte messageTail;
    public static int textOffset;
    public static boolean soundOn;
    static boolean nameDirty;
    static boolean valueDirty;
    static boolean extraDirty;

    /**
     * Loops until bit 1 of dirtyFlags is cleared. Each pass sleeps, measures the frame gap,
     * rotates key masks, advances the message queue, runs the current state's handler, then calls
     * endFrame, issues any pending platform request and repaints.
     */
    public final void run() {
        while ((dirtyFlags & 1) == 1) {
            // Counts every pass, including paused ones, so double-tap timing is in passes rather
            // than updates.
            tickCount++;
            try {
                // While paused only keep repainting
                if ((dirtyFlags & 2) == 2) {
                    Thread.sleep(100L);
                    repaint();
                    serviceRepaints();
                    // The continue skips input, state handling and endFrame until bit 2 clears.
                    continue;
                }
            } catch (Exception ignored) {}
            try {
                Thread.sleep(30L);
            } catch (Exception ignored) {}
            frameTime = System.currentTimeMillis();
            // On the first frame the gap is 0, so it cannot trigger pause or a full 65 ms wait.
            if (lastFrameTime == 0L) {
                lastFrameTime = frameTime;
            }
            long elapsed = frameTime - lastFrameTime;
            // A gap longer than pauseTimeout ms pauses the game, but only once bit 4 shows that
            // startup loading has finished.
            if (pauseTimeout > 0 && (dirtyFlags & 4) == 4 && elapsed > pauseTimeout) {
                pause();
            }
            // Pads the frame to 65 ms: a 40 ms gap sleeps 25 ms more.
            if (frameLimit && elapsed < 65L) {
                try {
                    Thread.sleep(65L - elapsed);
                } catch (Exception ignored) {}
                long now;
                // frameTime moves forward after the sleep, unless the sleep overran by 2 seconds
                // or more.
                if ((now = System.currentTimeMillis()) - frameTime < 2000L) {
                    frameTime = now;
                }
            }
            // Held keys are fed into repeatKeys immediately on a new press, then at most every 150
            // ms.
            if (pressedKeys != 0L || System.currentTimeMillis() - lastRepeatTime > 150L) {
                repeatKeys |= heldKeys;
                lastRepeatTime = System.currentTimeMillis();
            }
            // While input is blocked, all key state of this frame is dropped; resetInput runs on
            // the frame the count reaches 0.
            if (inputBlockFrames > 0) {
                inputBlockFrames--;
                heldKeys = 0L;
                pressedKeys = 0L;
                releasedKeys = 0L;
                if (inputBlockFrames == 0) {
                    resetInput();
                }
            }
            lastFrameTime = frameTime;
            framePressedKeys = pressedKeys;
            pressedKeys = 0L;
            // Detect keys pressed twice within 15 ticks
            for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                long keyBit = 1L << keyIndex;
                if ((framePressedKeys & keyBit) != 0L) {
                    // Example: a press at tick 100 and another at tick 110 differ by 10, so the
                    // key is marked as double-tapped.
                    if (tickCount - lastPressTick[keyIndex] < 15L) {
                        doubleTapKeys |= keyBit;
                        // Resetting to 0 makes a third quick press start a new pair instead of
                        // counting again.
                        lastPressTick[keyIndex] = 0L;
                    } else {
                        lastPressTick[keyIndex] = tickCount;
                    }
                }
            }
            frameReleasedKeys = releasedKeys;
            releasedKeys = 0L;
            if (exitPromptState != 0) {
                if (exitPromptState == 1) {
                    // State 1 falls through to 2 on the same pass, so the exit and dismiss keys
                    // are checked at once.
                    exitPromptState = 2;
                }
                if (exitPromptState == 2) {
                    if (wasKeyHit(8192L)) {
                        exitApp();
                    } else if (wasKeyHit(4096L)) {
                        exitPromptState = 0;
                    }
                }
            } else if ((dirtyFlags & 2) != 2) {
                // frameCount only advances on passes that run the state machine, not while paused
                // or prompting.
                frameCount += 1L;
                lastTickTime = System.currentTimeMillis();
                // Message queue: each entry is shown for a while, then dropped
                if (messageTimer > 0) {
                    // Assumes about 65 ms per frame: 4000 ms lasts 62 frames, ending at -30, which
                    // drops the head entry.
                    messageTimer -= 65;
                }
                if (messageTimer < 0) {
                    messageQueue[messageHead] = -1;
                    // If more entries follow, the next one gets 4000 ms; otherwise the timer stays
                    // at 0 until something sets it again.
                    if ((messageHead = (byte) ((messageHead + 1) % 10)) != messageTail) {
                        messageTimer = 4000;
                    } else {
                        messageTimer = 0;
                    }
                }
                switch (state) {
                    case 0:
                        // Runs on every entry to state 0, while the block below runs only once.
                        prepareScreen();
                        if (!initialized) {
                            initialized = true;
                            loadPack("cr", startupPackRange);
                            loadImage(0, 74);
                            loadData(1, 74);
                            closePack();
                            setupFonts();
                            // Banks are allocated before selectBank(1), which needs them, and
                            // currentBank is reset so the selection is applied.
                            bankBytes = new byte[2][5][];
                            bankShorts = new short[2][1][];
                            bankTables = new byte[2][2][];
                            bankInfo = new int[2][6];
                            bankText = new short[2][];
                            bankResources = new Resource[2];
                            currentBank = -1;
                            selectBank(1);
                            initTexts();
                            initSettings();
                            // Text set 0 when a selection is needed; otherwise textOffset minus
                            // 1063 chooses the set.
                            if (needsSelection()) {
                                setTextSet(0);
                            } else {
                                setTextSet(textOffset - 1063);
                            }
                            loadSection(1);
                        }
                        setState(10);
                        break;
                    case 10:
                        // One step runs per frame; advanceLoading returns true when the sequence
                        // is done.
                        switch (loadStep) {
                            case 0:
                                loadPack("r", resourcePackRange);
                                loadImage(4, 77);
                                loadData(5, 77);
                                break;
                            case 1:
                                loadImage(6, 78);
                                loadData(7, 78);
                                closePack();
                                break;
                            case 2:
                                // The worker thread starts only here; shutdown stops it only if
                                // workerStarted is set.
                                workerStarted = true;
                                worker = new Worker();
                                new Thread(worker).start();
                                selectBank(0);
                                setSoftKeyMode(1);
                                break;
                            case 3:
                                {
                                    loadPack("s", introPackRange);
                                    loadResource(0);
                                    Intro newIntro;
                                    (newIntro = new Intro()).prepare();
                                    loadResource(1);
                                    newIntro.load();
                                    intro = newIntro;
                                    closePack();
                                    splashStage = 0;
                                    splashTimer = 595;
                                    splashFrame = -1;
                                    break;
                                }
                            case 4:
                                resetStatus();
                                try {
                                    // A missing property makes getAppProperty return null and trim
                                    // throw, which clears hasInfoUrl; an empty value leaves it
                                    // unchanged.
                                    if ((infoUrl = ((MIDlet) midlet).getAppProperty("MIDlet-Info-URL").trim()).length() > 0) {
                                        hasInfoUrl = true;
                                    }
                                    break;
                                } catch (Exception ignored) {
                                    hasInfoUrl = false;
                                    break;
                                }
                            case 5:
                                // Pausing is enabled only from this step on.
                                dirtyFlags |= 4;
                                break;
                            default:
                                break;
                        }
                        if (advanceLoading()) {
                            resetView(0);
                            Menu.reset();
                            setState(20);
                            if (needsSelection() && !skipPrompt) {
                                // The two values split the height h = layoutMetrics[2] -
                                // layoutMetrics[22]: with h = 200 and layoutMetrics[27] = 40 they
                                // are 90 and 110.
                                Menu.setLayout(false, (layoutMetrics[2] - layoutMetrics[22]) / 2 - layoutMetrics[27] / 4,
                                        layoutMetrics[2] - layoutMetrics[22] - ((layoutMetrics[2] - layoutMetrics[22]) / 2 - layoutMetrics[27] / 4));
                                Menu.show(8, 1063);
                                break;
                            }
                            enterMainMenu();
                        }
                        break;
                    case 20:
                        if (!loading) {
                            Menu.update();
                        }
                        break;
                    case 30:
                        if (!loading) {
                            boolean finished;
                            // When a stage expires, stage 0 moves to 2, stage 2 moves to 1 only if
                            // saveExists, and stage 1 ends the splash; each change restarts the
                            // 595 timer.
                            if ((splashTimer -= 10) < 0) {
                                splashPixels = null;
                                switch (splashStage) {
                                    case 0:
                                        splashStage = 2;
                                        break;
                                    case 1:
                                        splashActive = false;
                                        break;
                                    case 2:
                                        if (saveExists) {
                                            splashStage = 1;
                                            break;
                                        }
                                        splashActive = false;
                                        break;
                                    default:
                                        break;
                                }
                                splashTimer = 595;
                                splashFrame = -1;
                                finished = true;
                            } else {
                                finished = false;
                            }
                            // The splash ends only on the frame a stage expires while splashActive
                            // is false; the intro is then released and the title screen begins.
                            if (finished && !splashActive) {
                                intro = null;
                                setState(50);
                                resetStatus();
                            }
                        }
                        break;
                    case 50:
                        if (!loading) {
                            if (--blinkTimer <= -12) {
                                blinkTimer = 12;
                            }
                            // While Menu.countdown is non-negative, key input is ignored and the
                            // countdown drops by one per frame.
                            if (Menu.countdown >= 0) {
                                Menu.countdown--;
                                break;
                            }
                            // Key bit 32 leaves the title screen for state 80, restoring a saved
                            // entry when a save exists, otherwise opening menu 0.
                            if (wasKeyHit(32L)) {
                                started = true;
                                blinkTimer = -1;
                                resetView(0);
                                setState(80);
                                if (saveExists) {
                                    // With autoResume the saved name, value and extra are restored
                                    // and marked dirty, the menu opens on entry 50 with its
                                    // labels, and it updates once in this frame.
                                    if (autoResume && savedName != null && savedName.length() > 0) {
                                        activeName = savedName;
                                        activeValue = savedValue;
                                        activeExtra = savedExtra;
                                        nameDirty = true;
                                        valueDirty = true;
                                        extraDirty = true;
                                        setEntryText(55, savedName);
                                        setEntryTextId(56, 438);
                                        Menu.build();
                                        Menu.open(50, -1);
                                        primaryLabelId = 434;
                                        secondaryLabelId = 435;
                                        Menu.update();
                                        setSoftKeyLabels(67, 67);
                                    } else {
                                        if (savedName != null && savedName.length() > 0) {
                                            activeName = savedName;
                                            activeValue = savedValue;
                                            activeExtra = savedExtra;
                                            nameDirty = true;
                                            valueDirty = true;
                                            extraDirty = true;
                                            setEntryText(55, savedName);
                                            setEntryTextId(56, 438);
                                            Menu.build();
                                        } else {
                                            addEntry(422);
                                            addEntry(424);
                                            Menu.build();
                                        }
                                        Menu.open(50, -1);
                                    }
                                    resumeGame();
                                } else {
                                    Menu.open(0, -1);
                                }
                                resetInput();
                            }
                            break;
                        }
                        // Game loading runs one step per frame; step 8 and steps past 14 do
                        // nothing.
                        switch (loadStep) {
                            case 0:
                                game = new GameLogic();
                                GameLogic.selection = -1;
                                GameLogic.subSelection = -1;
                                break;
                            case 1:
                                loadSection(0);
                                break;
                            case 2:
                                loadSection(2);
                                break;
                            case 3:
                                loadSection(3);
                                break;
                            case 4:
                                loadSection(4);
                                break;
                            case 5:
                                loadSection(5);
                                break;
                            case 6:
                                loadSection(6);
                                break;
                            case 7:
                                // Set after all sections are loaded, before the resource pack
                                // steps.
                                loaded = true;
                                Menu.reset();
                                break;
                            case 9:
                                loadPack("r", resourcePackRange);
                                break;
                            case 10:
                                loadImage(8, 79);
                                loadData(9, 79);
                                break;
                            case 11:
                                loadImage(2, 76);
                                break;
                            case 12:
                                loadData(3, 76);
                                break;
                            case 13:
                                closePack();
                                break;
                            case 14:
                                setAudio(soundOn, soundOn);
                                queueCommand(32771, -1);
                                break;
                            default:
                                break;
                        }
                        advanceLoading();
                        break;
                    case 70:
                        if (!loading) {
                            GameLogic.update();
                            break;
                        }
                        // While loading, state 70 only advances game loading and skips
                        // GameLogic.update.
                        advanceGameLoad();
                        break;
                    case 80:
                        if (!loading) {
                            Menu.update();
                            break;
                        }
                        // Resume loading advances only before the title key has been hit.
                        if (!started) {
                            advanceResume();
                        }
                        break;
                    case 90:
                        Menu.update();
                        break;
                    case 102:
                        setSoftKeyLabels(67, 67);
                        if (wasKeyHit(32L)) {
                            started = true;
                            setState(80);
                            Menu.open(0, -1);
                        }
                        break;
                    case 104:
                        Menu.update();
                        break;
                    case 105:
                        Menu.update();
                        break;
                    case 107:
                        updateAuxScreen();
                        break;
                    case 114:
                        updateSideScreen();
                        break;
                    case 115:
                        Menu.update();
                        break;
                    case 666:
                        // A pending job is marked with state 2 and released before the app exits.
                        if (pendingJob != null) {
                            pendingJob.state = 2;
                            pendingJob = null;
                        }
                        exitApp();
                        break;
                    default:
                        break;
                }
                // Runs on every unpaused pass without an exit prompt, after the state handler.
                updateCommon();
                Menu.ticks++;
            }
            // Runs on every pass that was not paused at its start, including exit-prompt passes.
            endFrame();
            // With bit 8 set, the loop blocks until another thread sets the paused bit, then
            // updates play time.
            if ((dirtyFlags & 8) == 8) {
                while ((dirtyFlags & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ignored) {}
                }
                updatePlayTime();
            }
            if (pendingUrl != null) {
                // The field is cleared before the request, so each URL is requested only once;
                // failures are ignored.
                String url = pendingUrl;
                pendingUrl = null;
                try {
                    ((MIDlet) midlet).platformRequest(url);
                    Thread.sleep(500L);
                } catch (Exception ignored) {}
            }
            // No repaint once shutdown has cleared bit 1; the loop then ends.
            if ((dirtyFlags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * The platform calls this when the canvas is hidden, so the game pauses then.
     */
    public final void hideNotify() {
        pause();
    }

    /**
     * Sets the paused bit only when pausing is enabled and allowed, the loop is running and not
     * already paused or waiting. It waits for busy to clear, stops sound, stores and persists
     * state once, and adds the play time so far.
     */
    public static void pause() {
        // Input is reset even when the pause itself is refused.
        resetInput();
        if ((dirtyFlags & 4) == 4 && pauseAllowed) {
            if ((dirtyFlags & 1) == 1 && (dirtyFlags & 2) != 2 && (dirtyFlags & 8) != 8) {
                dirtyFlags |= 2;
                while (busy) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ignored) {}
                }
                stopSound();
                if (!stateSaved) {
                    stateSaved = true;
                    storeState();
                    pendingSelection = -1;
                    // keepResume spends one resume per pause; without it the resume target is
                    // dropped at once.
                    if (keepResume) {
                        if (resumeCount > 0) {
                            resumeCount--;
                        }
                    } else {
                        resumeCount = 0;
                    }
                    if (resumeCount == 0) {
                        resumeTarget = -1;
                    }
                    persistState();
                }
                updatePlayTime();
            }
        }
    }

    /**
     * Clearing dirtyFlags ends the run loop and stops pause from acting. Play time is added here
     * without the clamping done in updatePlayTime.
     */
    public static void shutdown() {
        if ((dirtyFlags & 1) == 1) {
            if (workerStarted) {
                stopWorker();
            }
            long now = System.currentTimeMillis();
            if (playTimeSeconds != -1L) {
                playTimeSeconds += (long) (int) ((now - playTimeMark) / 1000L);
            }
            dirtyFlags = 0;
        }
    }

    public static final int cos(int degrees) {
        // Negative arguments such as 90 - 120 = -30 are normalised inside sin.
        return sin(90 - degrees);
    }

    // Sine scaled by 1000, from a table holding every second degree of the first quadrant
    public static int sin(int degrees) {
        int angle;
        // The table holds cosines, so the lookups below run on 90 - degrees. % keeps the sign, so
        // negatives are shifted into 0..359: -30 becomes 330.
        if ((angle = (90 - degrees) % 360) < 0) {
            angle += 360;
        }
        if (angle < 90) {
            // Example: 45 degrees reads index 22, since angle / 2 truncates odd angles.
            return sineTable[angle / 2];
        }
        if (angle < 180) {
            angle -= 90;
            // Mirrored offset: 120 gives offset 30 and index 30, returned negated; 90 gives index
            // 45.
            return -sineTable[(90 - angle) / 2];
        }
        if (angle < 270) {
            angle -= 180;
            // 200 gives offset 20 and index 10, returned negated.
            return -sineTable[angle / 2];
        }
        angle -= 270;
        // 330 gives offset 60 and index 15, returned without negation.
        return sineTable[(90 - angle) / 2];
    }

    // Angle in degrees (steps of 2) of the vector (x, y)
    public static int atan2Degrees(int x, int y) {
        // Also guards the division below, which would otherwise be by zero.
        if (x == 0 && y == 0) {
            return 0;
        }
        // Reflects into the first quadrant: negative y maps to 360 minus the angle and negative x
        // to 180 minus the angle.
        if (y < 0) {
            return 360 - atan2Degrees(x, -y);
        }
        if (x < 0) {
            return 180 - atan2Degrees(-x, y);
        }
        int result = 0;
        // Cosine squared in thousandths: (3, 4) gives 9000 / 25 = 360.
        long cosSquared = x * 1000 * x / (x * x + y * y);
        for (int index = 0; index < sineTable.length; index++) {
            // Takes the first index whose squared entry in thousandths is at most cosSquared; the
            // result is twice that index, or 0 if none matches.
            if (cosSquared >= sineTable[index] * sineTable[index] / 1000) {
                result = index << 1;
                break;
            }
        }
        return result;
    }

    // Integer square root; -1 for values above 2^30
    public static int isqrt(int value) {
        // Larger values would shift bit past 2^30 to 0 in the search loop below, which would then
        // never end.
        if (value > 1073741824) {
            return -1;
        }
        int bit = 4;
        int root = 0;
        // Finds the first power of four that is at least value, starting from 16.
        while (value > (bit <<= 2)) {}
        // Digit-by-digit root: for 10, trial 16 fails, trial 4 leaves 6 with root 4, then trial 5
        // leaves 1 with root 3. Zero and negative values return 0.
        do {
            int trial = bit + root;
            root >>= 1;
            if (trial <= value) {
                value -= trial;
                root |= bit;
            }
        } while ((bit >>= 2) > 0);
        return root;
    }

    // Adds the time since the last mark to the play time, clamped to its range
    private static void updatePlayTime() {
        long now = System.currentTimeMillis();
        // Example: a mark 10 s earlier adds 10 seconds. With -1 nothing is added, but the mark
        // still moves to now.
        if (playTimeSeconds != -1L) {
            playTimeSeconds = playTimeSeconds + (now - playTimeMark) / 1000L < 0L ? 0L
                    : playTimeSeconds + (now - playTimeMark) / 1000L > 863999940L ? 863999940L
                    : playTimeSeconds + (now - playTimeMark) / 1000L;
        }
        playTimeMark = now;
    }

    /**
     * Same as the five-argument form with the back soft key mode enabled.
     */
    public static void drawTextBox(Graphics graphics, int textId, int leftLabel, int rightLabel) {
        drawTextBox(graphics, textId, leftLabel, rightLabel, true);
    }

    /**
     * Clears the screen, draws a framed box sized to the wrapped text and draws the text inside
     * it. Text taller than the room above the soft key area scrolls up 1 pixel per call. Soft keys
     * are drawn last.
     */
    public static int drawTextBox(Graphics graphics, int textId, int leftLabel, int rightLabel, boolean withBack) {
        short[] text = getText(textId);
        setSoftKeyLabels(leftLabel, rightLabel);
        if (withBack) {
            setSoftKeyMode(1);
        } else {
            setSoftKeyMode(0);
        }
        // Full-screen white background with a gradient over the lower half.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        fillGradient(graphics, 0, screenWidth, screenHeight / 2, screenHeight, 16777215, 14799281);
        // Box spans most of the width: with screenWidth 240 and layoutMetrics[20] 4, x is 11 and
        // width is 218.
        int boxX = (screenWidth >> 4) - layoutMetrics[20];
        int boxY = screenHeight >> 2;
        int boxWidth = screenWidth - (screenWidth >> 3) + 2 * layoutMetrics[20];
        int minHeight = screenHeight - (screenHeight >> 1);
        // Lines are counted for the inner width, minus padding on both sides.
        int lines = countLines(text, boxWidth - 2 * layoutMetrics[20]);
        int boxHeight;
        // The box is at least half the screen high and grows with the text; scrolling starts once
        // it exceeds screenHeight - layoutMetrics[22] - 1.5 lines.
        if ((boxHeight = minHeight >= lines * lineHeight ? minHeight : lines * lineHeight) > screenHeight - layoutMetrics[22] - 3 * lineHeight / 2) {
            // Text too long: show it in a box of the largest height and scroll it
            int maxHeight = screenHeight - layoutMetrics[22] - 3 * lineHeight / 2;
            // Example: height 320, layoutMetrics[22] 30, lineHeight 20 give maxHeight 260; top 80
            // would reach 340, so the box moves up to 30.
            if (boxY + maxHeight > screenHeight - layoutMetrics[22]) {
                boxY = screenHeight - layoutMetrics[22] - maxHeight;
            }
            drawFrame(graphics, boxX, boxY, boxWidth, maxHeight);
            // Scrolls until maxHeight + scrollOffset reaches one line past the text; in the
            // example 15 lines stop at offset 60.
            if (maxHeight + scrollOffset < (lines + 1) * lineHeight) {
                scrollOffset++;
                // Clip keeps half a line of margin inside the frame at the top and bottom.
                graphics.setClip(0, boxY + lineHeight / 2, screenWidth, maxHeight - lineHeight);
                drawText(graphics, text, boxX + layoutMetrics[20], boxY + lineHeight - scrollOffset, boxWidth - 2 * layoutMetrics[20], maxHeight, 0, 3);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                // Back to 0 restarts the scroll; no text is drawn on this call.
                scrollOffset = 0;
            }
        } else {
            int textY = boxY;
            // A box that would run into the soft key area is moved up so its bottom touches it.
            if (boxY + boxHeight > screenHeight - layoutMetrics[22]) {
                textY = screenHeight - layoutMetrics[22] - boxHeight;
            }
            drawFrame(graphics, boxX, textY, boxWidth, boxHeight);
            drawText(graphics, text, boxX + layoutMetrics[20], textY, boxWidth - 2 * layoutMetrics[20], boxHeight, 0, 3);
        }
        // In states 114 and 80, soft keys are drawn only while an exit prompt is showing.
        if (state != 114 && state != 80 || exitPromptState != 0) {
            drawSoftKeys(graphics);
        }
        // boxY is the moved top in the scrolling branch, but stays at a quarter of the screen
        // height in the fitting branch.
        return boxY;
    }
}

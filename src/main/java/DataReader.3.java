/*
 * Runs the game's frame loop on its own thread and paints whatever screen is current, using a
 * full-screen Java ME Canvas. Each pass of run settles timing, folds key events into per-frame
 * bitmasks, and runs the step for the screen held in animPhase. It then repaints and waits for the
 * paint to finish, so drawing stays in step with updates. paint picks its drawing from the same
 * animPhase value, but a pending resize, a command prompt, flag bit 2 and the dirty state each
 * take over the whole screen first. All state lives in static fields, so sizeChanged only records
 * the new size and run applies it later. Integer sine, angle and square-root helpers come from a
 * table scaled by 1000.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class DataReader extends Canvas implements GameConstants, Runnable {
    /**
     * Screen ids kept as a table; levelIds is the list passed to setArchive when the first screen
     * loads.
     */
    private static int[] menuIds = {0, 1, 2, 3, 6, 7, 8, 9, 15, 18};
    private static int[] levelIds = {0, 1, 2};
    private static String archivePrefix;
    private static String bundleKeyB;
    private static String pendingRequest;
    /**
     * Bit fields in flags: bit 1 keeps run looping, bit 2 switches both loops to the screen 40
     * path, and bits 4 and 8 gate the hide and wait handling in run.
     */
    private static byte flags2;
    public static int rowHeight;
    private static byte[] charWidths;
    private static byte[] buffer;
    private static byte[] buffer2;
    private static byte[] dataBytes;
    private static short[] attrTable;
    private static int currentLevel = -1;
    private static byte[][][] mapLayers;
    private static short[][][] pageLayouts;
    private static byte[][][] byteTiles;
    private static int[][] pageInfo;
    private static short[][] animations;
    private static FrameSet[] entities;
    private static short[][] bankA;
    private static short[] cachedPageIds;
    private static short[][] bankB;
    private static short[][] bankC;
    private static byte menuState;
    /**
     * Five slots, with lruNext naming the slot to reuse next.
     */
    private static short[][] cachedBanks = new short[5][];
    private static byte lruNext;
    private static short[][] cachedFrames;
    private static boolean loaded;
    private static byte commandCount = 0;
    private static Player music;
    private static int frameCount;
    private static boolean loaderRunning;
    private static HttpLoader activeTask;
    /**
     * Set to 0 when the canvas is narrower than it is tall and to 1 otherwise.
     */
    private static int mode;
    /**
     * Key bitmasks, one bit per key code. keyState collects events during a frame, keysTapped is
     * that frame's snapshot, and heldKeys is the snapshot of keysReleased.
     */
    private static long keysDown;
    private static long keyState;
    private static long keysTapped;
    private static int groupCount;
    /**
     * Per-key frameTicks stamp of the last tap, used to find double taps. Bits found this way are
     * set in endTime.
     */
    private static long[] groupStates;
    private static long endTime;
    private static long keysReleased;
    private static long heldKeys;
    private static long keysMarked;
    private static long lastInputTime;
    private static int groupIndex;
    private static boolean slowFrame;
    private static long now;
    private static long lastMillis;
    public static int flags;
    private static int canvasWidth;
    private static int canvasHeight;
    private static boolean needsResize;
    /**
     * Size reported by sizeChanged and not yet applied by run; paint also uses it as the clip
     * while needsResize is set.
     */
    private static int pendingC;
    private static int pendingD;
    // sine values scaled by 1000, one entry per 2 degrees
    private static final short[] sinTable;
    public static String errorText;
    private static int resourceCount;
    private static crystaldef midlet;
    private static int counter;
    public static boolean gameOver;
    public static long elapsedMillis;
    public static int errorCode;
    public static boolean canRetry;
    private static int menuCursor;
    public static String[] labels;
    private static long playTimeSeconds;
    private static long lastStatsMillis;
    public static SpriteSheet[] sprites;
    private static SpriteSheet activeSprite;
    private static int frameTicks;
    private static int anim;
    private static long totalFrames;
    private static int animStep;
    private static boolean loadPending;
    /**
     * Id of the current screen. The switch in run and the switch in paint both branch on it.
     */
    private static int animPhase;
    private static int menuTimer;
    public static boolean isSmall;
    public static Image backBuffer;
    public static Graphics backBuffer2;
    private static TowerGame gameState;
    private static int idleTicks;
    private static boolean popupLocked;
    private static int cursorTimer;
    public static boolean skipStartMenu;
    private static boolean repeatPending;
    private static int cursorY;
    private static int cursorX;
    private static int pendingTaskId;
    private static int fadeStep;
    private static int fadeLevel;
    private static boolean dirty;
    static boolean gameOver2;
    private static boolean initialized2;
    private static int inputState;
    private static int cursorRow;
    private static int cursorIndex;
    public static int[] layout;
    private static int popupTimer;
    /**
     * Ring of 10 slots indexed by historyHead and historyTail. popupTimer decides when the head
     * slot is cleared.
     */
    private static byte[] inputHistory;
    private static byte historyHead;
    private static byte historyTail;
    public static int musicOffset;
    static TextEntry menu;

    /**
     * Draws one frame. Whole-screen override states are checked first, in priority order, and then
     * the current screen is drawn. Any exception ends the frame without drawing more.
     */
    public final void paint(Graphics g) {
        // The new size has been reported but run has not applied it yet. The screen is filled
        // white, and a gradient is laid over the lower half, from the middle row to the bottom.
        if (needsResize) {
            int clip_x = pendingC;
            int clip_y = pendingD;
            g.setColor(0x00FFFFFF);
            g.setClip(0, 0, clip_x, clip_y);
            g.fillRect(0, 0, clip_x, clip_y);
            fillGradient(g, 0, clip_x, clip_y / 2, clip_y, 0x00FFFFFF, 0x00E1D1B1);
            return;
        }

        // An open command prompt wins over every other state. While it is open, run handles only
        // its two keys.
        if (commandCount != 0) {
            drawScreen(g, 47, 61, 62);
            return;
        }
        if ((flags & 2) == 2) {
            drawScreen(g, 40, 67, 67);
            return;
        }

        try {
            // Drawn during loads. Sprite 74 alternates between frames 24 and 25 on the parity of
            // fadeStep and moves right by fadeStep*240/fadeLevel. For example, fadeStep 3 with
            // fadeLevel 12 draws frame 25 at x 60. It is placed two cell heights above the bottom
            // of the 240 by 432 area.
            if (dirty) {
                g.setClip(0, 0, 240, 432);
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, 240, 432);
                int w = fadeStep * 240 / fadeLevel;
                int py = (432 - sprites[74].cellHeight[24]) - sprites[74].cellHeight[24];
                sprites[74].draw(g, 24 + fadeStep % 2, w, py, 0);
                drawLoadingDots(g, 69, 120, (432 - sprites[74].cellHeight[24]) - sprites[74].cellHeight[24], fadeStep);
                return;
            }
            switch (animPhase) {
                case 0:
                    g.setClip(0, 0, 240, 432);
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, 240, 432);
                    break;
                case 30: {
                    // Only steps 0 to 2 of activeSprite are drawn. The step is advanced by the
                    // idle timer in run's case 30.
                    if (activeSprite != null && animStep <= 2) {
                        g.setColor(0x00FFFFFF);
                        g.fillRect(0, 0, 240, 432);
                        activeSprite.draw(g, animStep, 120, 216, 0);
                    }
                }
                break;
                case 20:
                    g.drawImage(backBuffer, 0, 0, 0);
                    Menu.paint(g);
                    break;
                case 50: {
                    g.setClip(0, 0, 240, 432);
                    g.drawImage(backBuffer, 0, 0, 0);
                    setTileSet(0);

                    // The box is one row taller than the text it wraps, for example 3 lines at
                    // rowHeight 12 give 48. It is filled twice so the second, inset fill leaves a
                    // 1-pixel border.
                    int k = layout[1] - 2;
                    int l = countLinesOf(103, k),
                            n = l * rowHeight + rowHeight;
                    g.setColor(0x00BDB092);

                    g.fillRect(0, layout[2] - n, layout[1], n);

                    g.setColor(0x00A69978);

                    g.fillRect(1, layout[2] - n + 1, layout[1] - 2, n - 2);

                    drawPageLines(g, 103, 1, layout[2] - l * rowHeight - rowHeight / 2 + 1, layout[1] - 2,
                            l * (rowHeight), 0, 17);
                    setTileSet(257);

                    // The second block is wrapped to ten twelfths of the width and starts one
                    // twelfth in. It appears only while cursorTimer is positive.
                    k = 10 * (layout[1]) / 12;

                    int i2 = countLinesOf(39, k);
                    if (cursorTimer > 0) {

                        drawPageLines(g, 39, layout[1] / 12,
                                2 * (layout[2] - 2 * rowHeight - 1 - layout[23] - rowHeight) / 3 + sprites[78].cellHeight[0],
                                k, i2 * (rowHeight), 0, 3);
                    }
                }
                break;
                case 70:
                    TowerGame.render(g);
                    break;
                case 80: {
                    boolean place_bottom;
                    // These menus always place the splash at the top. Menu 1 compares the height
                    // against layout[28], and every other menu compares it against layout[26].
                    switch (Menu.current) {
                        case 2:
                        case 50:
                        case 55:
                        case 30:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                            place_bottom = false;
                            break;

                        case 1:
                            place_bottom = layout[2] >= layout[28];
                            break;
                        default:
                            place_bottom = layout[2] >= layout[26];
                            break;
                    }

                    drawSplash(g, place_bottom);
                    Menu.paint(g);
                }
                break;
                case 90: {
                    if (!isSmall) {
                        drawSplash(g, false);
                    }
                    Menu.paint(g);
                }
                break;
                case 102: {
                    g.drawImage(backBuffer, 0, 0, 0);
                    setTileSet(1);
                    drawScreen(g, 260, 67, 67);
                }
                break;
                case 104: {
                    Menu.paint(g);
                }
                break;
                case 105: {
                    int f = Menu.current;
                    // Each level owns four consecutive pages starting at 214, and k picks one from
                    // the menu's selection. For example, level 2 with selection 3 gives page 214 +
                    // 8 + 2 = 224.
                    int k = Menu.selected[f] - 1;
                    int h = sprites[78].cellHeight[0];
                    // Bottom placement needs the height to exceed 2.5 sprite-78 cell heights and
                    // to exceed the width.
                    boolean place_bottom = layout[2] > h * 2 + h / 2 && layout[2] > layout[1];
                    drawSplash(g, place_bottom);
                    setTileSet(257);
                    int y = (
                            place_bottom ? layout[22] : (layout[22] / 2) + (layout[22] / 4)
                    );
                    h = (place_bottom ? h : sprites[78].cellHeight[1]);
                    int menuY = (layout[2] + h - y + rowHeight) >> 1;
                    Menu.paintMenu(g, Menu.current, -1, menuY);
                    int h2 = sprites[76].cellHeight[0];
                    int gap = (layout[2] - h - y + (rowHeight) - (h2)) >> 2;
                    g.setClip(0, (h + gap) - rowHeight / 2 - rowHeight % 2, layout[1], rowHeight);
                    drawEdge(g, sprites[77], 9, 0, layout[1], h + gap, h + gap);

                    g.setClip(0, 0, 240, 432);

                    int textWidth;
                    // Text wider than the area scrolls one pixel left per paint, drawn at the
                    // value before the decrement. scrollX returns to 20 once the text's right end
                    // passes 20 pixels short of the width. For example, with width 240 and text
                    // width 300 the reset happens when scrollX falls below -80.
                    if ((textWidth = measureWidth(getPage(214 + (TowerGame.level << 2) + k))) > layout[1]) {
                        int k1 = Menu.scrollX;
                        if (--Menu.scrollX + textWidth < (layout[1]) - 20) {
                            Menu.scrollX = 20;
                        }

                        drawPageText(g, 214 + (TowerGame.level << 2) + k, k1 + layout[68], h + gap, 6);
                    } else {
                        drawPageText(g, 214 + (TowerGame.level << 2) + k, layout[1] >> 1, h + gap, 3);
                    }
                    drawPageText(g, 247, (layout[1]) / 2, menuY + (h2 >> 1) + gap, 3);
                    drawHud(g);
                }
                break;
                case 107: {
                    drawStageScreen(g);
                }
                break;
                case 114: {
                    if (errorCode != -1) {
                        drawScreen(g, errorCode, 67, 65);
                    } else {
                        drawSplash(g, false);
                        menu.paint(g);
                    }
                }
                break;
                case 115: {
                    Menu.paint(g);
                }
                break;
            }
            // The HUD is drawn only for screen ids from 11 to 665. On screen 70 it goes into
            // backBuffer2 unless TowerGame.state is 16. Screens showing error codes 436 or 454
            // skip it.
            if (animPhase > 10 && animPhase < 666) {
                if (animPhase == 70 && TowerGame.state != 16) {
                    drawHud(backBuffer2);
                    return;
                }
                if (errorCode != 436 && errorCode != 454) {
                    drawHud(g);
                }
            }
            return;
        } catch (Exception ee) {
            return;
        }
    }

    /**
     * Each pass makes one frame: it applies a pending resize, settles timing, builds the key masks
     * and runs the current screen's step. It then clears keys, serves an external request and
     * repaints synchronously. The loop ends when exitGame clears flags.
     */
    public final void run() {
        while ((flags & 1) == 1) {
            frameTicks++;

            try {
                // The resize reported by sizeChanged is applied here, on the loop thread. Setting
                // loadPending makes the update below rebuild the layout at the new size.
                if (needsResize) {
                    int w = pendingC;
                    int h = pendingD;
                    canvasWidth = w;
                    canvasHeight = h;
                    if (canvasWidth - canvasHeight < 0) {
                        mode = 0;
                    } else {
                        mode = 1;
                    }
                    resetKeyState();

                    loadPending = true;
                    needsResize = false;
                }

                // While bit 2 is set, the loop only repaints every 100 ms and skips timing, input
                // and updates.
                if ((flags & 2) == 2) {
                    Thread.sleep(100L);
                    repaint();
                    serviceRepaints();

                    continue;
                }
            } catch (Exception ee) {
            }

            try {
                Thread.sleep(5L);
            } catch (Exception ee) {
            }
            now = System.currentTimeMillis();
            // On the first frame lastMillis is still zero, so diff comes out as 0 rather than the
            // full clock value.
            if (lastMillis == 0L) {
                lastMillis = now;
            }
            long diff = now - lastMillis;
            if (!isShown()) {
                resetKeyState();

                // Setting bit 2 here blocks the condition on later frames, so shutdown and
                // updatePlayTime run once per hide.
                if ((flags & 4) == 4 && loaded && (flags & 1) == 1 && (flags & 2) != 2 && (flags & 8) != 8) {
                    flags = (flags | 2);
                    shutdown();
                    updatePlayTime();
                }
            }
            // With slowFrame set, each frame is padded to 65 ms; for example, a 20 ms frame sleeps
            // 45 ms more. If the clock jumped by 3500 ms or more during the sleep, now is left as
            // it was.
            if (slowFrame && diff < 65L) {
                try {
                    Thread.sleep(65L - diff);
                } catch (Exception e) {
                }

                long newNow;
                if ((newNow = System.currentTimeMillis()) - now < 3500L) {
                    now = newNow;
                }
                diff = now - lastMillis;
            }
            // diff is capped so a long stall counts as at most 4 seconds of game time.
            if (diff > 4000L) {
                diff = 4000L;
            }
            // keysDown is folded into keysMarked when an event arrived this frame, and otherwise
            // at most once every 150 ms.
            if (keyState != 0L || System.currentTimeMillis() - lastInputTime > 150L) {
                keysMarked |= keysDown;
                lastInputTime = System.currentTimeMillis();
            }
            // While groupIndex is positive, all input is thrown away, one frame per count. The
            // last frame ends with a full key reset.
            if (groupIndex > 0) {
                groupIndex--;
                keysDown = 0L;
                keyState = 0L;
                keysReleased = 0L;
                if (groupIndex == 0) {
                    resetKeyState();
                }
            }
            lastMillis = now;
            keysTapped = keyState;
            keyState = 0L;
            // Double-tap detection for the first groupCount keys. A tap within 15 frames of the
            // previous tap sets that key's bit in endTime, and the stamp is zeroed so a third tap
            // starts over. For example, taps at frames 100 and 110 count as a double tap.
            for (int i = 0; i < groupCount; i++) {
                long flag = 1L << i;
                if ((keysTapped & flag) != 0L) {
                    if (frameTicks - groupStates[i] < 15L) {
                        endTime |= flag;

                        groupStates[i] = 0L;
                    } else {
                        groupStates[i] = frameTicks;
                    }
                }
            }

            heldKeys = keysReleased;
            keysReleased = 0L;
            // While the prompt is open, key 8192 exits and key 4096 closes it. The state 1 becomes
            // 2 before the check, so keys are read on the same frame.
            if (commandCount != 0) {
                if (commandCount == 1) {
                    commandCount = 2;
                }
                if (commandCount == 2) {
                    if (isTapped(8192L, 8192L)) {
                        exitMidlet();
                    } else if (isTapped(4096L, 4096L)) {
                        commandCount = 0;
                    }
                }
            } else if ((flags & 2) != 2) {
                // Copy of the clamped frame time; case 30 uses it to drive the idle timer.
                long l = diff;
                totalFrames++;
                elapsedMillis = System.currentTimeMillis();

                try {
                    if (loadPending) {
                        loadPending = false;
                        initLayout();
                        if (animPhase > 10) {
                            // After a resize, pages 38 and 39 are released, and page 260 too after
                            // game over, so they are rebuilt at the new size. The menus are then
                            // laid out again and the current one is reopened.
                            releasePage(38);
                            releasePage(39);
                            if (gameOver) {
                                releasePage(260);
                            }
                            if (menu != null) {
                                menu.keepCursorVisible();
                            }

                            if (animPhase == 50 && sprites != null && sprites[78] != null) {
                                drawTitleBanner();
                            }
                            if (animPhase == 20) {
                                if (DataReader.isFirstStage() && !DataReader.skipStartMenu) {
                                    Menu.layoutStartMenu(false, false, (layout[2] - layout[22]) / 2 - (layout[27] / 4),
                                            layout[2] - layout[22] - ((layout[2] - layout[22]) / 2 - (layout[27] / 4)));
                                    Menu.push(8, 1063);
                                } else {
                                    setupOptionsMenu(false);
                                }
                            }
                            if (Menu.panels != null && Menu.panels[0] != null) {
                                Menu.layoutTitle(false);
                                Menu.layoutOptions(false);
                                Menu.layoutPause(false);
                                Menu.layoutResults(false);
                                Menu.layoutDialog(false, ((layout[2] - (layout[41])) / 2), (layout[41]));
                                if (animPhase != 104 && animPhase != 70) {
                                    Menu.layoutList(false, layout[24], layout[2] - layout[22] - layout[24]);
                                    Menu.layoutPanel(false, layout[24], layout[2] - layout[22] - layout[24]);
                                } else {
                                    Menu.layoutPanel(false, ((layout[2] - (layout[41])) / 2), (layout[41]));
                                    Menu.layoutList(false, ((layout[2] - (layout[41])) / 2), (layout[41]));
                                }
                                if (Menu.current == 29) {
                                    Menu.layoutExtra(false);
                                }
                                Menu.layoutFooter(false);
                                Menu.reopen(Menu.current);
                                updateMenuLayout();
                            }
                            if (animPhase == 107) {
                                updateCursor(cursorRow, cursorIndex);
                            }

                            if (gameState != null && TowerGame.board != null && isSmall &&
                                    !dirty) {
                                Board.drawIcon(backBuffer2);
                                TowerGame.drawSidebar(backBuffer2);
                                // The empty-bodied loop calls drawRangeRing with fadeTime 1, 2, 3
                                // and so on until it returns false.
                                for (TowerGame.fadeTime = 1; TowerGame.drawRangeRing(backBuffer2, TowerGame.fadeTime); TowerGame.fadeTime++)
                                    ;
                                Board.setMode(Board.mode);
                            }
                        }
                    }


                    // The timer drops by a fixed 65 per frame, whatever the real frame time. When
                    // it goes negative, the head slot is cleared and the head moves on modulo 10.
                    // If more slots are queued the timer restarts at 4000, which lasts 62 frames;
                    // otherwise it stops at 0.
                    if (popupTimer > 0) {
                        popupTimer -= 65;
                    }
                    if (popupTimer < 0) {
                        inputHistory[historyHead] = -1;
                        if ((historyHead = (byte) ((historyHead + 1) % 10)) != historyTail) {
                            popupTimer = 4000;
                        } else {
                            popupTimer = 0;
                        }
                    }

                    // cursorY 2 moves cursorX down to 0, and cursorY 1 moves it up to
                    // pendingTaskId and then sets cursorY to 0. While it moves with repeatPending
                    // set, keys are reset every frame, and repeatPending clears when the movement
                    // ends.
                    if (cursorX != 0 && repeatPending) {
                        resetKeyState();
                    }

                    if (cursorY == 2) {
                        if (cursorX != 0) {
                            if (--cursorX < 0) cursorX = 0;
                        } else if (repeatPending) {
                            repeatPending = false;
                        }
                    } else if (cursorY == 1) {
                        if (cursorX != pendingTaskId) {
                            if (++cursorX > pendingTaskId) cursorX = pendingTaskId;
                        } else {
                            cursorY = 0;
                            if (repeatPending) {
                                repeatPending = false;
                            }
                        }
                    } else if (repeatPending) {
                        repeatPending = false;
                    }

                    switch (animPhase) {
                        case 666: {
                            // Any running task is given request 2 and dropped before the exit.
                            if (activeTask != null) {
                                activeTask.request = 2;
                                activeTask = null;
                            }

                            exitMidlet();
                        }
                        break;

                        case 0: {
                            initGame();
                            // Done once per run, guarded by initialized2: the archive sprite and
                            // fonts are loaded and the tables are sized. The first pack is 0 at
                            // the first stage; otherwise it is musicOffset minus 1063.
                            if (!initialized2) {
                                initialized2 = true;
                                setArchive("cr", levelIds);

                                loadSprite(0, 74);
                                activateSprite(1, 74);
                                closeArchive();
                                loadCharTable();
                                mapLayers = new byte[2][5][];
                                pageLayouts = new short[2][1][];
                                byteTiles = new byte[2][2][];
                                pageInfo = new int[2][6];
                                animations = new short[2][];
                                entities = new FrameSet[2];
                                currentLevel = -1;
                                loadFontData(1);
                                initCaches();

                                loadIndex();

                                if (isFirstStage()) {
                                    setPack(0);
                                } else {
                                    setPack(musicOffset - 1063);
                                }
                                loadPack(1);
                            }
                            setNextScreen(10);
                        }
                        break;

                        case 10: {
                            // Screen 10 repeats runLoadStep every frame and moves to screen 20
                            // once that returns true. Whether the start menu or the options menu
                            // is set up depends on isFirstStage and skipStartMenu.
                            if (runLoadStep()) {
                                prepareScreen(0);
                                Menu.layoutTitle(true);
                                setNextScreen(20);
                                if (isFirstStage() && !skipStartMenu) {
                                    Menu.layoutStartMenu(true, false, (layout[2] - layout[22]) / 2 - (layout[27] / 4),
                                            layout[2] - layout[22] - ((layout[2] - layout[22]) / 2 - (layout[27] / 4)));
                                    Menu.push(8, 1063);
                                    break;
                                }
                                setupOptionsMenu(true);
                            }
                            break;
                        }

                        case 20: {
                            if (dirty) {
                                break;
                            }
                            Menu.update();
                        }
                        break;

                        case 30: {
                            if (dirty) {
                                break;
                            }
                            boolean fire = false;

                            // idleTicks holds milliseconds, and 0 means the timer is not started,
                            // so the first frame sets it to 1. Every 3000 ms, animStep moves from
                            // 0 to 2, then from 2 to 1 when canRetry, and popupLocked is cleared
                            // at the last step. The screen moves to 50 on the first such tick
                            // where popupLocked is false.
                            if (idleTicks == 0) {
                                idleTicks = 1;
                            } else {
                                idleTicks = (int) ((long) idleTicks + l);
                            }
                            if (idleTicks > 3000) {
                                switch (animStep) {
                                    case 0:
                                        animStep = 2;
                                        break;

                                    case 1:
                                        popupLocked = false;
                                        break;
                                    case 2:
                                        if (canRetry) {
                                            animStep = 1;
                                        } else {
                                            popupLocked = false;
                                        }
                                        break;
                                }
                                idleTicks = 0;
                                fire = true;
                            }
                            if (fire && !popupLocked) {
                                activeSprite = null;
                                setNextScreen(50);

                                drawTitleBanner();
                            }
                        }
                        break;

                        case 50: {
                            if (!dirty) {
                                updateFrame();
                            } else if (runUnloadStep()) ;
                            break;
                        }

                        case 104: {
                            Menu.update();
                        }
                        break;

                        case 80: {
                            // Until the transition ends, runFreeStep is called each frame, except
                            // when gameOver2 is set. After that, only the menu updates.
                            if (dirty || !isTransitionDone()) {
                                if (!gameOver2 && runFreeStep()) ;
                            } else {
                                Menu.update();
                                break;
                            }
                        }
                        break;

                        case 90:
                            Menu.update();
                            break;

                        case 70: {
                            if (dirty) {
                                if (runBuildStep()) ;

                                break;
                            }
                            TowerGame.update();
                        }
                        break;

                        case 114: {
                            handleInput2();
                        }
                        break;

                        case 105: {
                            Menu.update();
                        }
                        break;

                        case 115: {
                            Menu.update();
                        }
                        break;

                        case 102: {
                            setIcons(67, 67);
                            // Key 32 marks game over, moves to screen 80 and opens menu 0.
                            if (isTapped(32L, 32L)) {
                                gameOver2 = true;
                                setNextScreen(80);
                                Menu.open(0, -1);
                            }
                        }
                        break;

                        case 107: {
                            handleInput();
                        }
                    }
                    // Called every frame after the screen step. An exception in any step skips the
                    // rest of the update, but the loop carries on.
                    changeScreen();
                } catch (Exception ex) {
                }

                Menu.frameCounter++;
            }
            clearKeys();
            // With bit 8 set, the loop busy-waits until another thread sets bit 2, then records
            // play time.
            if ((flags & 8) == 8) {
                while ((flags & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }
                updatePlayTime();
            }
            // The request is cleared before platformRequest is called, so a failing request is not
            // tried again.
            if (pendingRequest != null) {
                String url = pendingRequest;
                pendingRequest = null;
                try {
                    midlet.platformRequest(url);

                    Thread.sleep(500L);
                } catch (Exception e) {
                }
            }
            // serviceRepaints blocks until paint has run, so each frame's drawing finishes before
            // the next update begins.
            if ((flags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Left empty; hiding is detected by the isShown check in run instead.
     */
    public final void hideNotify() {
    }

    /**
     * Accumulates play time in whole seconds, so a 2999 ms span adds 2, unless playTimeSeconds is
     * -1. Clearing flags then ends the loop in run.
     */
    public static void exitGame() {
        if ((flags & 1) == 1) {

            if (loaderRunning) {
                stopPlayback();
            }
            long currentTimeMillis = System.currentTimeMillis();
            if (playTimeSeconds != -1L) {
                playTimeSeconds += (int) ((currentTimeMillis - lastStatsMillis) / 1000L);
            }

            flags = 0;
        }
    }

    /**
     * Only records the size. run applies it on its own thread, and paint shows a plain fill until
     * then.
     */
    protected final void sizeChanged(int width, int height) {
        needsResize = true;
        pendingC = width;
        pendingD = height;
    }

    /**
     * Shifts the angle so sine handles it; negative results are normalized there, so cosine(120)
     * reads sine(-30), which looks up 90 + 30 = 120.
     */
    public static final int cosine(int degrees) {
        return sine(90 - degrees);
    }

    public static int sine(int i) {
        // The table holds cosines, so the lookups run on 90 - degrees. That angle is brought into
        // 0 to 359 and the table is read in 2-degree steps, so odd angles round down; for example,
        // 7 reads entry 3. The quadrant branches read the table directly or mirrored around 90 and
        // set the sign. For example, 100 reads negated entry 40, 200 reads negated entry 10, and
        // 330 reads entry 15. The indexes reach entry 45, so the table needs 46 entries.
        if ((i = (90 - i) % 360) < 0) {
            i += 360;
        }
        if (i < 90) {
            return sinTable[i / 2];
        }
        if (i < 180) {
            i -= 90;
            return -sinTable[(90 - i) / 2];
        }
        if (i < 270) {
            i -= 180;
            return -sinTable[i / 2];
        }
        i -= 270;
        return sinTable[(90 - i) / 2];
    }

    // angle in degrees of the vector (x, y), in 2-degree steps
    public static int angle(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        // Negative x and y are mirrored back onto the first quadrant. For example, angle(-3, -4)
        // becomes 360 - (180 - angle(3, 4)).
        if (y < 0) {
            return 360 - angle(x, -y);
        }
        if (x < 0) {
            return 180 - angle(-x, y);
        }
        int ang = 0;
        // tan2 is x squared times 1000 over the squared length. The loop returns twice the first
        // table index whose squared entry, divided by 1000, is at most tan2, or 0 if none is.
        long tan2 = x * 1000 * x / (x * x + y * y);
        for (int i = 0; i < sinTable.length; i++) {
            if (tan2 >= sinTable[i] * sinTable[i] / 1000) {
                ang = i << 1;

                break;
            }
        }
        return ang;
    }

    // integer square root; -1 when the value is too large
    public static int squareRoot(int value) {
        // The limit is 2^30. Growing i by fours from 4 then stops at 2^30 at most, before the next
        // shift would overflow.
        if (value > 1073741824) {
            return -1;
        }
        // Bit-by-bit square root: i starts at the first power of four, 16 or above, that is at
        // least value, and walks down. Each digit that fits is taken off the remainder and added
        // to j. For example, 10 gives j 0, then 4, then 3, so the result is 3. Negative input
        // returns 0.
        int i = 4;
        int j = 0;
        while (value > (i <<= 2)) {
            ;
        }
        do {
            if ((i + j) <= value) {
                value -= j + i;
                j = (j >> 1) | i;
            } else {
                j >>= 1;
            }
        } while ((i >>= 2) > 0);
        return j;
    }
}

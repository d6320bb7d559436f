/*
 * A portrait 240×304 MIDP canvas keeps its game state in static fields and has these screens: a
 * loading screen with a progress sprite and animated dots, a title prompt that blinks and waits
 * for a confirm key, and a scrollable text box with arrows and a scroll thumb. The scrollable box
 * is shared by plain text pages and by the paged achievement and leaderboard views. initLayout
 * fills layoutCoords, which the paint methods read, so it must run before any of them. Twelve stat
 * values and twelve flags are saved to and read from record 1 in one fixed order. Unlocked
 * achievements go into a ten-slot ring queue; tickQueue drains it on a timer, and bannerY and
 * drawBanner turn that timer into a sliding banner.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static final int[] cursorMarks = {0, 32};
    static final int[] cursorLimits = {0, 18};
    static final int[] borderWidths = {0, 66};
    static final int[] fontSizes = {0, 2};
    static final int[] frameStartsF = {0, 2};
    static final int[] buttonSizes = {0, 16};
    static int modeIndex;
    static int[] bitmapRows;
    static int lastResult;
    static String labelText;
    static String infoUrl;
    public static byte spaceWidth;
    public static int coins;
    public static byte difficulty;
    public static boolean ready = false;
    public static byte menuMode = 0;
    public static int flags;
    public static String cheatCodeA;
    public static String cheatCodeB;
    public static String errorText;
    public static String accountName;
    public static String accountPassword;
    public static String accountEmail;
    public static boolean hardMode;
    public static int pendingCode;
    public static int lastScreen;
    public static boolean audioPaused;
    public static String[] leaderNames;
    public static int[] leaderScores;
    public static String lastMessage;
    public static Angle[] sprites;
    public static boolean canvasReady;
    public static Image backBuffer;
    public static int logoY;
    public static Graphics backGraphics;
    public static BattleView background;
    public static int backgroundX;
    public static int backgroundY;
    static boolean hudVisible;
    static int hudY;
    public static boolean gameMenuOpen;
    public static int cursorX;
    public static int cursorY;
    public static int prevSlotA;
    public static int itemCount;
    public static boolean confirmOpen;
    public static int confirmIndex;
    public static int lastScore;
    public static boolean achievementsDirty;
    /**
     * Loading progress: fadeX counts the steps done and fadeY holds the total steps set by
     * startFade.
     */
    static int fadeX;
    static int fadeY;
    static int fadeWidth;
    static boolean fadeOn;
    static boolean fadeDone;
    /**
     * Set to null whenever a loading fade starts.
     */
    public static byte[] saveBuffer;
    public static int retries;
    public static boolean loaded;
    public static int dataSize;
    public static boolean canContinue;
    /**
     * Scroll state for paintList: inputX is the total number of wrapped lines, inputY is the first
     * line shown, and inputAction is the number of lines that fit, with 0 meaning "not measured
     * yet". inputHold and inputCount identify the text currently shown.
     */
    static int inputX;
    static int inputY;
    static int inputAction;
    static int inputHold;
    static int inputCount;
    /**
     * Screen geometry table, built by initLayout; most entries are derived from the 240×304 screen
     * and from the percentage scale held in index 0.
     */
    public static int[] layoutCoords;
    /**
     * Three rows of four stats, indexed as row*4+column: paletteR keeps the best value of each
     * stat and paletteG a 0/1 flag for each.
     */
    static int[] paletteR;
    static int[] paletteG;
    static byte[] achievementDone;
    static int[] achievementProgress;
    static int paletteSize;
    /**
     * Ring queue of achievement ids waiting for a banner, with -1 in empty slots. fontIndex is the
     * head that is read, tileKind is the tail that is written, and paletteSize is the countdown
     * for the banner currently shown.
     */
    static byte[] fontData;
    static byte fontIndex;
    static byte tileKind;
    static boolean achievementPending;
    public static int cheatState;
    static boolean exitRequested;
    static boolean flagD;
    static boolean flagE;
    static long[] achievementValues;

    /**
     * Starts a loading sequence of steps frames. With fewer than 3 steps the bar width is the full
     * 240; otherwise it is (240 + 86) / steps, so 4 steps give 81. In that second case
     * layoutCoords must already be built. dataSize is measured here because drawLoadingDots uses
     * it to place the dots just after text 69.
     */
    private static void startFade(int steps) {
        fadeOn = true;
        saveBuffer = null;
        fadeX = 0;
        GameCanvas.fadeY = steps;
        fadeWidth = steps < 3 ? 240 : (240 + layoutCoords[18]) / GameCanvas.fadeY;
        setKeyCode(1);
        dataSize = measureGlyphRun(getLines(69));
        setSlots(67, 67);
    }

    /**
     * Call once per loading step; each call also forces a GC. It returns true exactly once, on the
     * call where fadeX reaches fadeY, and clears fadeOn at that point. With 4 steps the fourth
     * call returns true.
     */
    private static boolean advanceFade() {
        System.gc();
        ++fadeX;
        if (fadeX == GameCanvas.fadeY) {
            fadeOn = false;
            return true;
        }
        return false;
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void paintFade(Graphics graphics) {
        graphics.setClip(0, 0, 240, 304);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 304);
        // Horizontal progress scales fadeX/fadeY onto the 240 px width: step 2 of 4 gives x = 120.
        int i = GameCanvas.fadeX * 240 / GameCanvas.fadeY;
        int n = 304 - 2 * sprites[74].getHeight(24);
        // The sprite frame alternates between 24 and 25 on odd and even steps, which animates it
        // while the load runs.
        sprites[74].drawAt(graphics, 24 + GameCanvas.fadeX % 2, i, n, 0);
        drawLoadingDots(graphics, 69, 120, n, GameCanvas.fadeX);
    }

    /**
     * The text is anchored at its horizontal centre and bottom (HCENTER|BOTTOM). The dots are
     * anchored left-bottom at x + dataSize/2, which is just past the text's right edge. That only
     * lines up when dataSize was measured for this same text, as startFade does for text 69.
     */
    static void drawLoadingDots(Graphics graphics, int textId, int x, int y, int frame) {
        setKeyCode(1);
        GameCanvas.drawTextById(graphics, textId, x, y, 33);
        // Cycles through one, two and three dots on successive frames.
        switch (frame % 3) {
            case 0: {
                drawText(graphics, ".", x + dataSize / 2, y, 36);
                break;
            }
            case 1: {
                drawText(graphics, "..", x + dataSize / 2, y, 36);
                break;
            }
            case 2: {
                drawText(graphics, "...", x + dataSize / 2, y, 36);
            }
        }
    }

    /**
     * canContinue makes this run only once. Sprite 74 is read and initialised while resource table
     * "cr" is open, and the table is closed before the scene, cache, header and pack loads that
     * follow.
     */
    private static void beginSession() {
        if (canContinue) {
            return;
        }
        canContinue = true;
        setResourceTable("cr", 2, fontSizes);
        readSprite(0, 74);
        initSprite(1, 74);
        closeResource();
        initSceneTables();
        loadScene(1);
        initCaches();
        loadHeader();
        // The pack index is 0 when isCaIdle() is true, and otherwise cheatState - 1063, so
        // cheatState 1064 selects pack 1.
        setPack(isCaIdle() ? 0 : cheatState - 1063);
        loadPack(1);
    }

    /**
     * Called once per frame on the title prompt.
     */
    private static void handleSelect() {
        // hudY counts 12 down to -11 and then wraps back to 12. paintMenuBackground draws the
        // prompt only while hudY > 0, so it shows for 12 frames and hides for 12.
        --GameCanvas.hudY;
        if (GameCanvas.hudY <= -12) {
            GameCanvas.hudY = 12;
        }
        // While HudOverlay.countdown is still non-negative, input is ignored and only the
        // countdown moves.
        if (HudOverlay.countdown >= 0) {
            --HudOverlay.countdown;
            return;
        }
        if (wasPressed(32L, 32L)) {
            fadeDone = true;
            // -1 hides the prompt at once after the key press.
            GameCanvas.hudY = -1;
            gcNow();
            startTransition(2, 0);
            drawBackground(0);
            setNextState(80);
            if (audioPaused) {
                // With a stored account name, the stored account strings are copied into
                // cheatCodeA, cheatCodeB and errorText, and text entries 55 and 56 are filled. The
                // hardMode branch also sets screens 434 and 435 and advances the overlay.
                if (hardMode && accountName != null && accountName.length() > 0) {
                    GameCanvas.cheatCodeA = accountName;
                    cheatCodeB = accountPassword;
                    GameCanvas.errorText = accountEmail;
                    exitRequested = true;
                    flagD = true;
                    flagE = true;
                    setTextEntry(55, accountName);
                    setTextEntryById(56, 438);
                    HudOverlay.setActive(true);
                    HudOverlay.setCount(50);
                    lastScreen = 434;
                    pendingCode = 435;
                    HudOverlay.advance();
                    setSlots(67, 67);
                } else {
                    if (accountName != null && accountName.length() > 0) {
                        GameCanvas.cheatCodeA = accountName;
                        cheatCodeB = accountPassword;
                        GameCanvas.errorText = accountEmail;
                        exitRequested = true;
                        flagD = true;
                        flagE = true;
                        setTextEntry(55, accountName);
                        setTextEntryById(56, 438);
                    } else {
                        // Without an account name, pages 422 and 424 are dropped instead.
                        unloadPage(422);
                        unloadPage(424);
                    }
                    HudOverlay.setActive(true);
                    HudOverlay.setCount(50);
                }
                GameCanvas.clearInput();
            } else {
                HudOverlay.setCount(0);
            }
            resetInput();
        }
    }

    /**
     * The grey box at the bottom is sized in whole lines, using coins as the line height: text 103
     * wrapped into 238 px plus one extra line. Two wrapped lines give a box 3*coins tall. A second
     * rectangle 1 px inside the first leaves a one-pixel border.
     */
    private static void paintMenuBackground(Graphics graphics) {
        graphics.setClip(0, 0, 240, 304);
        graphics.drawImage(backBuffer, 0, 0, 0);
        setKeyCode(0);
        int n = countLinesById(103, layoutCoords[1] - 2) + 1;
        graphics.setColor(12431506);
        graphics.fillRect(0, layoutCoords[2] - n * GameCanvas.coins, layoutCoords[1], n * GameCanvas.coins);
        graphics.setColor(10918264);
        graphics.fillRect(1, layoutCoords[2] - n * GameCanvas.coins + 1, layoutCoords[1] - 2, n * GameCanvas.coins - 2);
        drawPagedText(graphics, 103, 1, layoutCoords[2] - (n - 1) * GameCanvas.coins - GameCanvas.coins / 2 + 1, layoutCoords[1] - 2, (n - 1) * GameCanvas.coins, 0, 17);
        setKeyCode(257);
        int n2 = countLinesById(39, 10 * layoutCoords[1] / 12);
        // blinking prompt
        if (GameCanvas.hudY > 0) {
            drawPagedText(graphics, 39, layoutCoords[1] / 12, 2 * (layoutCoords[2] - 2 * GameCanvas.coins - 1 - layoutCoords[23] - GameCanvas.coins) / 3 + sprites[78].getHeight(0), 10 * layoutCoords[1] / 12, n2 * GameCanvas.coins, 0, 3);
        }
    }

    private static void gcNow() {
        System.gc();
    }

    /**
     * Moves retries from 0 to 1, and clears loaded when retries is 8. Any other value leaves
     * everything unchanged.
     */
    private static void advanceRetries() {
        switch (retries) {
            case 0: {
                ++retries;
                break;
            }
            case 8: {
                loaded = false;
            }
        }
    }

    /**
     * Selects text hold for the scroll box. inputX is set to its wrapped line count at the box's
     * text width, which is the box width minus three margins minus the scroll-thumb sprite width.
     */
    static void setSelection(int hold, int count) {
        GameCanvas.setKeyCode(0);
        inputX = GameCanvas.countLinesById(hold, layoutCoords[36] - 8 * layoutCoords[0] / 100 * 3 - sprites[74].getWidth(20));
        int state;
        int n = ((state = HudOverlay.getState()) == 34 || state == 35) ? 1 : 0;
        state = HudOverlay.getCount() - 1;
        // Scroll position and the visible-line count are reset only when the text or count
        // changes, or, in the paged views 34 and 35, when hold is not the current page index.
        // Reopening the same text keeps its scroll offset.
        if (inputCount != count || inputHold != hold || n != 0 && hold != state) {
            inputY = 0;
            inputAction = 0;
            inputCount = count;
            inputHold = hold;
        }
        GameCanvas.setNextState(107);
    }

    private static void handleInput() {
        int state;
        if ((state = HudOverlay.getState()) == 37 || state == 34 || state == 35) {
            HudOverlay.advance();
        }
        // scroll up
        if ((isHeld(131076L, 131136L) || wasPressed(131076L, 131136L)) && inputY > 0) {
            --inputY;
        }
        // scroll down
        if ((isHeld(262400L, 262160L) || wasPressed(262400L, 262160L)) && inputY + inputAction < inputX && inputAction != 0) {
            ++inputY;
        }
        // Back key: moves to state 104 or 80 and sets the overlay count to 2, 30 or 0 depending on
        // which screen was open.
        if (wasPressed(8192L, 8192L)) {
            fadeDone = true;
            if (state != 34 && state != 35) {
                startTransition(2, 0);
                GameCanvas.setNextState(canvasReady ? 104 : 80);
                state = 2;
            } else if (audioPaused) {
                startTransition(2, 0);
                GameCanvas.setNextState(80);
                state = 30;
            } else {
                startTransition(2, 0);
                GameCanvas.setNextState(80);
                state = 0;
            }
            HudOverlay.setCount(state);
            // -2 makes the next setSelection see a different text and reset the scroll position.
            GameCanvas.inputCount = -2;
            GameCanvas.inputHold = -2;
        }
        // When achievementsDirty is set, setSlots is skipped for that one frame and the flag is
        // cleared.
        if (!achievementsDirty) {
            setSlots(67, 65);
        }
        achievementsDirty = false;
    }

    /**
     * Draws the scroll box screen. The box is laid out first, then shrunk if scroll arrows are
     * needed, then the text is drawn from line inputY. The paged views 34 and 35 add a page
     * counter and their own body text.
     */
    private static void paintList(Graphics graphics) {
        setKeyCode(257);
        // Threshold is 3/4 of layoutCoords[24] plus layoutCoords[69]: 25 + 12 + 240 = 277 with the
        // default layout. The 304 px height passes this, so n2 is 1.
        int n = (layoutCoords[24] >> 1) + (layoutCoords[24] >> 2) + layoutCoords[69];
        int n2 = layoutCoords[2] >= n ? 1 : 0;
        int state = HudOverlay.getState();
        if (!canvasReady) {
            GameCanvas.drawSplash(graphics, false);
            if (n2 == 0 && HudOverlay.getState() != 34) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, layoutCoords[1], layoutCoords[24]);
            }
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, layoutCoords[1], layoutCoords[2]);
            fillGradient(graphics, 0, layoutCoords[1], layoutCoords[2] / 2, layoutCoords[2], 16777215, 14799281);
        }
        // With the default layout the box is 230 px wide at x = 5 and starts at y = 50.
        int left = (layoutCoords[1] - layoutCoords[36]) / 2;
        int top = layoutCoords[24];
        int width = layoutCoords[36];
        int boxHeight = layoutCoords[2] - top - layoutCoords[22] - GameCanvas.coins / 2;
        int paged = state != 37 && state != 34 && state != 35 ? 0 : 1;
        int index = HudOverlay.getCount() - 1;
        int markY = 0;
        int centerX = layoutCoords[1] / 2;
        int height = sprites[74].getHeight(18);
        // On the splash background, the box drops by another layoutCoords[24] (except in view 34)
        // and loses that much height.
        if (n2 != 0 && !canvasReady && HudOverlay.getState() != 34) {
            top += layoutCoords[24];
            boxHeight -= layoutCoords[24];
        }
        int titleY = top - GameCanvas.coins / 2 - height / 2 - height / 4;
        if (paged != 0) {
            top += GameCanvas.coins / 2;
            // page counter below the box
            if (HudOverlay.getState() == 34) {
                // In view 34 the counter divides by one less than the slot count.
                drawText(graphics, HudOverlay.getCount() + " / " + (HudOverlay.getSlotCount(HudOverlay.getState()) - 1), layoutCoords[1] / 2, top + boxHeight + GameCanvas.coins / 2, 3);
            } else {
                drawText(graphics, HudOverlay.getCount() + " / " + HudOverlay.getSlotCount(HudOverlay.getState()), layoutCoords[1] / 2, top + boxHeight + GameCanvas.coins / 2 + 2, 3);
            }
            if (state == 34) {
                final int[] slot = HudOverlay.slotFlags[34];
                // Slot flag 3 for view 34 is 1 for a locked achievement and 257 for an unlocked
                // one.
                if (achievementDone[index] == 0) {
                    slot[3] = 1;
                } else {
                    slot[3] = 257;
                }
                setKeyCode(0);
                // The achievement view remeasures its text and zeroes inputAction on every frame,
                // so the number of visible lines is recalculated below on each paint.
                inputCount = index;
                inputX = GameCanvas.countLinesById(19 + index, layoutCoords[36] - 8 * layoutCoords[0] / 100 * 3 - sprites[74].getWidth(20));
                inputAction = 0;
                HudOverlay.drawItem(graphics, HudOverlay.getState(), -1, top);
                markY = top - height / 2;
                top += GameCanvas.coins / 2 + height / 4;
                boxHeight -= GameCanvas.coins / 2 + height / 4;
            } else if (state == 35) {
                GameCanvas.setKeyCode(0);
                inputCount = index;
                inputX = leaderScores[index] == 0
                        ? GameCanvas.countLinesById(536, layoutCoords[36] - 8 * layoutCoords[0] / 100 * 3 - sprites[74].getWidth(20))
                        : leaderScores[index];
                inputAction = 0;
                HudOverlay.drawItem(graphics, HudOverlay.getState(), -1, titleY);
                top += height / 4;
                boxHeight -= height / 4 + height;
            } else {
                HudOverlay.drawItem(graphics, HudOverlay.getState(), -1, titleY);
            }
        } else {
            drawTextById(graphics, inputCount, layoutCoords[1] / 2, titleY, 3);
        }
        setKeyCode(0);
        // number of visible lines; shrink the box to make room for scroll arrows
        if (inputAction == 0) {
            inputAction = (boxHeight - GameCanvas.coins / 2) / GameCanvas.coins;
            if (inputAction < inputX) {
                if (paged != 0) {
                    top += height / 4;
                    boxHeight -= height / 4 + height;
                } else {
                    top += height / 2;
                }
                inputAction = (boxHeight - GameCanvas.coins / 2) / GameCanvas.coins;
            }
        } else if (inputAction < inputX) {
            if (paged != 0) {
                top += height / 4;
                boxHeight -= height / 4 + height;
            } else {
                top += height / 2;
            }
        }
        drawNineSlice(graphics, sprites[77], left, top, width, boxHeight, 19, 21, 20, 23, 25, 26, 24, 22, 1593729);
        // Arrows are drawn only when there is more text in that direction. The thumb position
        // comes from encodeTextAt, given the track's top and bottom limits, the largest scroll
        // offset (inputX - inputAction) and the current offset inputY.
        if (inputX > inputAction) {
            int arrowGap = height + height / 4;
            if (inputY > 0) {
                sprites[74].drawAt(graphics, 18, centerX, top - arrowGap, 0);
            }
            if (inputY < inputX - inputAction) {
                sprites[74].drawAt(graphics, 19, centerX, top + boxHeight + arrowGap, 0);
            }
            int trackY = top + GameCanvas.coins / 4 + 1;
            int trackHeight = boxHeight - GameCanvas.coins / 2 - 1;
            int thumbHeight = sprites[74].getHeight(22);
            int thumbWidth = sprites[74].getWidth(22);
            int thumbY = GameCanvas.encodeTextAt(trackY, trackY + trackHeight - thumbHeight, inputX - inputAction, inputY);
            int barRight = left + width - 8 * layoutCoords[0] / 100 / 2;
            int barX = barRight - 8 * layoutCoords[0] / 100 / 2;
            graphics.setColor(16289547);
            graphics.drawRect(barX - thumbWidth - 2, trackY - 1, thumbWidth + 1, trackHeight + 1);
            sprites[74].drawAt(graphics, 22, barX, thumbY, 0);
        }
        setKeyCode(0);
        int hold = GameCanvas.inputHold;
        int textX = (layoutCoords[1] - layoutCoords[36]) / 2 + 8 * layoutCoords[0] / 100;
        int textY = top + GameCanvas.coins / 4;
        int textWidth;
        int margin;
        // Without a scroll bar the text gets the full box width minus two margins; with one, it
        // loses three margins and the thumb sprite width.
        if (inputX > inputAction) {
            textWidth = layoutCoords[36] - 8 * layoutCoords[0] / 100 * 3;
            margin = sprites[74].getWidth(20);
        } else {
            textWidth = layoutCoords[36];
            margin = 8 * layoutCoords[0] / 100 * 2;
        }
        drawPagedText(graphics, hold, textX, textY, textWidth - margin, boxHeight - GameCanvas.coins / 2, inputY, 6);
        if (state == 34) {
            GameCanvas.setKeyCode(0);
            drawPagedText(graphics, 19 + index, (layoutCoords[1] - layoutCoords[36]) / 2 + 8 * layoutCoords[0] / 100, top + GameCanvas.coins / 4, layoutCoords[36] - 8 * layoutCoords[0] / 100 * 2, boxHeight - GameCanvas.coins / 2, inputY, 3);
            int markHeight = sprites[79].getHeight(0);
            Angle angle;
            int n19;
            // Mark frame 0 is drawn for an unlocked achievement and frame 1 otherwise, centred
            // above the box at markY.
            if (achievementDone[index] == 1) {
                angle = sprites[79];
                n19 = 0;
            } else {
                angle = sprites[79];
                n19 = 1;
            }
            angle.drawAt(graphics, n19, layoutCoords[1] / 2, markY - markHeight / 2, 0);
        } else if (state == 35) {
            GameCanvas.setKeyCode(0);
            // A zero leaderboard score shows text 536; otherwise the stored name is shown.
            if (leaderScores[index] == 0) {
                drawPagedText(graphics, 536, (layoutCoords[1] - layoutCoords[36]) / 2 + 8 * layoutCoords[0] / 100, top + GameCanvas.coins / 4, layoutCoords[36] - 8 * layoutCoords[0] / 100 * 2, boxHeight - GameCanvas.coins / 2, inputY, 3);
            } else {
                drawPagedText(graphics, GameCanvas.encodeText(leaderNames[index]), (layoutCoords[1] - layoutCoords[36]) / 2 + 8 * layoutCoords[0] / 100, top + GameCanvas.coins / 4, layoutCoords[36] - 8 * layoutCoords[0] / 100 * 2, boxHeight - GameCanvas.coins / 2, inputY, 6);
            }
        }
        paintSlots(graphics);
    }

    /**
     * Throws away the old table, so entries that initLayout does not set (13, 14, 72) go back to
     * 0.
     */
    private static void resetLayout() {
        layoutCoords = null;
        initLayout();
    }

    /**
     * Each entry is computed only after the entries it reads are set, so keep the order when
     * editing. Indices not assigned here keep whatever value they had before when the array is
     * reused.
     */
    private static void initLayout() {
        if (layoutCoords == null) {
            layoutCoords = new int[73];
        }
        layoutCoords[0] = 100;
        layoutCoords[1] = 240;
        layoutCoords[2] = 304;
        layoutCoords[3] = GameCanvas.layoutCoords[1] >> 1;
        layoutCoords[4] = GameCanvas.layoutCoords[2] >> 1;
        layoutCoords[5] = 35 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[8] = 200 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[9] = 170 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[12] = (5 * GameCanvas.layoutCoords[9] + 40) / 80;
        layoutCoords[47] = 30 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[48] = GameCanvas.layoutCoords[9] / 4;
        // Centres the 200 px field only if the free width is more than twice the side panel (30 +
        // 3 + 2*7 = 47). With 40 px free against 94 needed, the field is offset by the whole 40 px
        // instead.
        if (GameCanvas.layoutCoords[1] - GameCanvas.layoutCoords[8] > 2 * (GameCanvas.layoutCoords[47] + GameCanvas.layoutCoords[47] * 12 / 100 + GameCanvas.layoutCoords[47] * 24 / 100 * 2)) {
            layoutCoords[6] = (GameCanvas.layoutCoords[1] - GameCanvas.layoutCoords[8]) / 2;
        }
        else {
            layoutCoords[6] = GameCanvas.layoutCoords[1] - GameCanvas.layoutCoords[8];
        }
        layoutCoords[7] = 0;
        layoutCoords[10] = GameCanvas.layoutCoords[6] + (GameCanvas.layoutCoords[8] >> 1);
        layoutCoords[11] = GameCanvas.layoutCoords[7] + (GameCanvas.layoutCoords[9] >> 1);
        layoutCoords[15] = 170 * GameCanvas.layoutCoords[0] / 100 + 8;
        layoutCoords[16] = 120 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[17] = GameCanvas.layoutCoords[1] / 22;
        layoutCoords[18] = 86;
        layoutCoords[19] = GameCanvas.layoutCoords[2] - 48;
        layoutCoords[20] = 4;
        layoutCoords[21] = 38 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[22] = 35 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[27] = 217 - GameCanvas.layoutCoords[22];
        layoutCoords[29] = 30 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[30] = 30 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[23] = 92 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[24] = 50 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[25] = 21;
        // With the defaults this is 92 + 35 + 2*22 + 30 + 21 = 222; entry 28 adds 3*21 more,
        // giving 285.
        layoutCoords[26] = GameCanvas.layoutCoords[23] + GameCanvas.layoutCoords[22] + 2 * (GameCanvas.layoutCoords[29] * 3 / 4) + GameCanvas.layoutCoords[29] + GameCanvas.layoutCoords[25];
        layoutCoords[28] = GameCanvas.layoutCoords[23] + GameCanvas.layoutCoords[22] + 2 * (GameCanvas.layoutCoords[29] * 3 / 4) + GameCanvas.layoutCoords[29] + 4 * GameCanvas.layoutCoords[25];
        layoutCoords[31] = GameCanvas.layoutCoords[1] / 2;
        layoutCoords[32] = 140;
        layoutCoords[33] = 105;
        layoutCoords[34] = GameCanvas.layoutCoords[2] >> 1;
        layoutCoords[35] = (GameCanvas.layoutCoords[2] >> 1) - 2 * GameCanvas.layoutCoords[22];
        layoutCoords[36] = GameCanvas.layoutCoords[1] * 96 / 100;
        layoutCoords[40] = GameCanvas.layoutCoords[1];
        layoutCoords[41] = GameCanvas.layoutCoords[2] - GameCanvas.layoutCoords[22] - GameCanvas.layoutCoords[22] / 2;
        layoutCoords[37] = GameCanvas.layoutCoords[2] * 6 / 8;
        // Shift binds looser than minus, so this is (304 - 228) >> 1 = 38.
        layoutCoords[38] = GameCanvas.layoutCoords[2] - GameCanvas.layoutCoords[37] >> 1;
        layoutCoords[39] = 30;
        layoutCoords[42] = 10;
        layoutCoords[43] = GameCanvas.layoutCoords[8] + GameCanvas.layoutCoords[6];
        layoutCoords[44] = 14;
        layoutCoords[45] = GameCanvas.layoutCoords[9] + GameCanvas.layoutCoords[7];
        // The space left below the field is 304 - 35 - 170 = 99. If it falls below entry 44 (14),
        // the field height gives up the difference.
        layoutCoords[46] = GameCanvas.layoutCoords[2] - GameCanvas.layoutCoords[22] - GameCanvas.layoutCoords[45];
        if (GameCanvas.layoutCoords[46] < GameCanvas.layoutCoords[44]) {
            layoutCoords[45] -= GameCanvas.layoutCoords[44] - GameCanvas.layoutCoords[46];
            layoutCoords[46] = GameCanvas.layoutCoords[44];
        }
        layoutCoords[49] = 2;
        layoutCoords[50] = 1;
        layoutCoords[51] = 4;
        layoutCoords[52] = 2;
        layoutCoords[53] = 2;
        layoutCoords[54] = 8 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[55] = GameCanvas.layoutCoords[53];
        layoutCoords[56] = 6 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[57] = 4 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[58] = 4 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[59] = 19 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[60] = 18 * GameCanvas.layoutCoords[0] / 100;
        layoutCoords[61] = GameCanvas.layoutCoords[8] / 20;
        layoutCoords[62] = GameCanvas.layoutCoords[1] * 4 / 5;
        layoutCoords[63] = 15;
        layoutCoords[64] = 4;
        layoutCoords[65] = GameCanvas.layoutCoords[60];
        layoutCoords[66] = GameCanvas.layoutCoords[1] / 40;
        layoutCoords[67] = GameCanvas.layoutCoords[1] - 2 * GameCanvas.layoutCoords[66];
        layoutCoords[68] = 6;
        layoutCoords[69] = 240;
        layoutCoords[70] = 63;
        layoutCoords[71] = GameCanvas.layoutCoords[69] * 97 / 100;
    }

    /**
     * Both arrays are always replaced with twelve zeros.
     */
    private static void initStats() {
        paletteR = new int[12];
        paletteG = new int[12];
        if (paletteR != null) {
            for (int i = 0; i < 12; ++i) {
                paletteR[i] = 0;
            }
        }
        if (paletteG != null) {
            for (int i = 0; i < 12; ++i) {
                paletteG[i] = 0;
            }
        }
    }

    private static int getStat(int n, int n2) {
        if (paletteR == null) {
            initStats();
        }
        return paletteR[n * 4 + n2];
    }

    /**
     * Keeps the maximum value seen and writes the record only when the value rises. For example,
     * n=2 and n2=3 updates slot 11.
     */
    public static void updateStat(int n, int n2, int n3) {
        if (paletteR == null) {
            initStats();
        }
        if (n3 > paletteR[n * 4 + n2]) {
            paletteR[n * 4 + n2] = n3;
            saveStats();
        }
    }

    private static boolean isStatSet(int n, int n2) {
        if (paletteR == null) {
            initStats();
        }
        return paletteG[n * 4 + n2] == 1;
    }

    /**
     * The flag can only change from 0 to 1, and the record is written only on that change.
     */
    public static void setStatFlag(int n, int n2) {
        if (paletteR == null) {
            initStats();
        }
        if (paletteG[n * 4 + n2] == 0) {
            paletteG[n * 4 + n2] = 1;
            saveStats();
        }
    }

    /**
     * Zeroes the best values but leaves the flags as they are.
     */
    public static void clearStats() {
        if (paletteR != null) {
            for (int i = 0; i < 12; ++i) {
                paletteR[i] = 0;
            }
        }
        saveStats();
    }

    /**
     * Each of the twelve slots is written as writeInt of the value followed by one byte of the
     * flag; loadStats must read them back in that same order. Write failures are ignored.
     */
    private static void saveStats() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (paletteR == null || paletteG == null) {
            initStats();
        }
        for (int i = 0; i < 12; ++i) {
            writeInt(byteArrayOutputStream, paletteR[i]);
            byteArrayOutputStream.write((byte)paletteG[i]);
        }
        try {
            byteArrayOutputStream.flush();
            writeRecord(1, byteArrayOutputStream);
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {}
    }

    private static void loadStats() {
        final ByteArrayInputStream record;
        // A missing or empty record is created from the current in-memory values instead of being
        // read.
        if ((record = readRecord(1)) == null || record.available() == 0) {
            saveStats();
            return;
        }
        for (int i = 0; i < 12; ++i) {
            paletteR[i] = readInt(record);
            paletteG[i] = readByte2(record);
        }
        try {
            record.close();
        }
        catch (Exception ex) {}
    }

    /**
     * There are 17 unlock flags and 2 progress counters; the banner queue is allocated empty.
     */
    private static void initAchievementState() {
        achievementDone = new byte[17];
        if (achievementDone != null) {
            for (int i = 0; i < 17; ++i) {
                achievementDone[i] = 0;
            }
        }
        achievementProgress = new int[2];
        if (achievementProgress != null) {
            for (int i = 0; i < 2; ++i) {
                achievementProgress[i] = 0;
            }
        }
        fontData = new byte[10];
        resetQueue();
        achievementPending = false;
    }

    /**
     * All ten slots become -1, head and tail both become 0 and the timer stops, so the queue reads
     * as empty.
     */
    public static void resetQueue() {
        if (fontData != null) {
            for (int i = 0; i < 10; ++i) {
                fontData[i] = -1;
            }
        }
        fontIndex = 0;
        tileKind = 0;
        paletteSize = 0;
    }

    // pushes an achievement onto the 10-slot ring buffer of banners to show
    private static void queueAchievement(int n) {
        // The unlock flag and the first-unlock time are recorded even when the banner queue is
        // full.
        achievementDone[n] = 1;
        if (achievementValues[n] == 0L) {
            achievementValues[n] = System.currentTimeMillis();
        }
        // The queue counts as full when the tail is one slot behind the head (head 0, tail 9),
        // because one slot is always kept free so that head == tail can mean empty. A full queue
        // drops the new banner.
        if ((10 + tileKind - fontIndex) % 10 == 9) {
            return;
        }
        fontData[tileKind] = (byte)n;
        // If the queue was empty, the new banner starts showing at once with a 4000 timer.
        if (fontIndex == tileKind) {
            paletteSize = 4000;
        }
        tileKind = (byte)((tileKind + 1) % 10);
        achievementPending = true;
    }

    private static byte dequeueAchievement() {
        final byte b = fontData[fontIndex];
        fontData[fontIndex] = -1;
        fontIndex = (byte)((fontIndex + 1) % 10);
        // The timer restarts at 4000 if another banner is waiting, and stops at 0 otherwise.
        paletteSize = ((fontIndex != tileKind) ? 4000 : 0);
        return b;
    }

    /**
     * Call once per frame. The timer loses 65 each frame, so 4000 goes negative on the 62nd tick
     * (4000 - 62*65 = -30) and the head banner is removed then.
     */
    private static void tickQueue() {
        if (paletteSize > 0) {
            paletteSize -= 65;
        }
        if (paletteSize < 0) {
            dequeueAchievement();
        }
    }

    private static void drawBanner(Graphics graphics, int n, int n2, final int n3) {
        // The frame is n3 wide, centred on x = 120 + n, and 90% of layoutCoords[5] tall (31 px
        // with the default 35). The banner text is id 2 plus the achievement at the head of the
        // queue.
        drawFrame(graphics, 120 - n3 / 2 + n, BattleView.viewY + n2, n3, 90 * layoutCoords[5] / 100);
        drawTextById(graphics, 2 + fontData[fontIndex], 120 + n, BattleView.viewY + 90 * layoutCoords[5] / 100 / 2 + n2, 3);
    }

    /**
     * Maps the 4000..0 timer linearly to a y position. With size 10, timer 4000 gives -2, timer
     * 2000 gives 148 and timer 0 gives 298, so the banner moves down as the timer runs out.
     */
    private static int bannerY(int timer, int size) {
        return 240 + 6 * size - (240 + 6 * size) * timer / 4000 + size / 2 - 7;
    }
}

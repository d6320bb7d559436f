/*
 * Runs the game's canvas-side services from shared static state: loading resources into sprite
 * slots, a stepped loading screen, a scrollable text popup with title, page counter, arrows and
 * scrollbar, high scores with cleared flags, achievements with a sliding unlock banner, and save
 * slots. Scores, achievements and games are serialized into byte streams and written to numbered
 * records through writeRecord, and scores are read back through readRecord. The popup relies on
 * call order: openTextPopup sets the text and counts its lines, paintTextPopup works out how many
 * lines fit and stores that in visibleLines, and updateTextPopup only scrolls down once that count
 * is known. Achievement checks queue banners that paintNotification shows one at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Display extends Canvas implements Callback, Runnable {
    private static int[] headerOffsets = {0, 18};
    private static int[] footerOffsets = {0, 16};
    private static String pendingText;
    private static int[] auxValues;
    private static int counter;
    private static int[] scratch;
    private static byte state;
    public static int lineHeight;
    private static byte[] resourceData;
    private static byte[] workBuffer;
    private static short[][] textTables;
    private static short[] activeGlyphs;
    private static short[][] lineTables;
    private static short[][] wrapTables;
    private static byte activeFont;
    private static short[][] fontMetrics;
    private static RecordStore recordStore;
    private static byte storeState = 0;
    private static long lastTime;
    private static Display instance;
    public static int canvasWidth;
    public static String statusText;
    private static Hashtable cache;
    public static long startTime;
    public static boolean inGame;
    public static String[] customTexts;
    public static int[] customTextLines;
    public static Sprite[] sprites;
    public static boolean menuMode;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int anchorX;
    private static int anchorY;
    private static int frameStep;
    /**
     * loadStep and loadSteps track progress through the stepped load started by beginLoading.
     */
    private static int loadStep;
    private static int loadSteps;
    private static boolean loading;
    static boolean popupClosed;
    public static byte[] loadBuffer;
    public static int loadingTextWidth;
    private static int textLineCount;
    private static int scrollLine;
    private static int visibleLines;
    private static int textId;
    private static int titleId;
    public static int[] layout;
    /**
     * Twelve entries indexed by (mode << 2) + character, three modes of four characters each; mode
     * 2, character 1 lands at index 9. clearedFlags uses the same index and holds 0 or 1.
     */
    static int[] highScores;
    private static int[] clearedFlags;
    /**
     * One byte per achievement, 17 in all, set to 1 once unlocked; achievementTimes holds the
     * first unlock time in milliseconds and stays 0 until then.
     */
    static byte[] achievements;
    /**
     * Entry 0 is a bitmask of mode and difficulty pairs played outside practice, entry 1 a counter
     * compared against 1000 for achievement 15.
     */
    static int[] achievementProgress;
    /**
     * Banner time left, set to 4000 when a banner starts; paintNotification splits it into three
     * phases.
     */
    private static int notifyTimer;
    /**
     * Ring buffer of achievement ids waiting for a banner; queueHead is the one shown, queueTail
     * the next free slot, and head equal to tail means empty.
     */
    private static byte[] notifyQueue;
    private static byte queueHead;
    private static byte queueTail;
    static boolean achievementsChanged;
    /**
     * Last banner x seen during the hold phase, used as the origin for the slide-out.
     */
    private static int holdX;
    /**
     * Flat save image of 648 ints: 8 header values, then five runs of 128 item fields starting at
     * 8, 136, 264, 392 and 520 (8 + 5 × 128 = 648).
     */
    static int[] saveData;
    static int[] saveFlags;
    /**
     * Mode, character and level per manual save slot, indexed by slot - 4.
     */
    static int[][] slotSummaries;
    static byte autoSaved;
    private static long[] achievementTimes;

    /**
     * Opens the resource and lets the sprite already in the slot re-read from it, so the slot must
     * already hold a Sprite.
     */
    public static void reloadSprite(int resource, int slot) {
        openResource(resource);
        sprites[slot].refresh();
    }

    /**
     * The resource is opened before the Sprite is built so that load reads from it; sprites whose
     * animation kind is 1 are rewound to frame 0 and reset so they start from the beginning.
     */
    public static void loadSprite(int resource, int slot) {
        openResource(resource);
        sprites[slot] = new Sprite();
        sprites[slot].load();
        if (sprites[slot].animation.kind == 1) {
            sprites[slot].animation.setFrame(0);
            sprites[slot].animation.reset();
        }
    }

    /**
     * Starts a load of the given number of steps, measures the loading caption once in font 1 so
     * drawLoadingText can place the dots after it, and sets both soft keys to text 67.
     */
    private static void beginLoading(int steps) {
        loading = true;
        loadBuffer = null;
        loadStep = 0;
        loadSteps = steps;
        setFont(1);
        loadingTextWidth = textWidth(getText(69));
        setSoftKeys(67, 67);
    }

    /**
     * Counts one step and returns true only on the call that reaches loadSteps, clearing loading;
     * the test is equality, so steps must be at least 1.
     */
    private static boolean stepLoading() {
        if (++loadStep == loadSteps) {
            loading = false;
            return true;
        }
        return false;
    }

    /**
     * Draws the caption in font 1, then one to three dots half the measured caption width to the
     * right of x, cycling with tick.
     */
    static void drawLoadingText(Graphics graphics, int messageId, int x, int y, int tick) {
        setFont(1);
        drawText(graphics, messageId, x, y, 33);
        // animated dots after the centred text
        switch (tick % 3) {
            case 0:
                drawString(graphics, ".", x + loadingTextWidth / 2, y, 36);
                return;
            case 1:
                drawString(graphics, "..", x + loadingTextWidth / 2, y, 36);
                return;
            case 2:
                drawString(graphics, "...", x + loadingTextWidth / 2, y, 36);
                break;
            // A negative tick gives a negative remainder, which matches no case, so no dots are
            // drawn.
            default:
                break;
        }
    }

    /**
     * Prepares the popup for text newTextId under title newTitleId and switches to state 107,
     * where updateTextPopup and paintTextPopup take over.
     */
    static void openTextPopup(int newTextId, int newTitleId) {
        setFont(0);
        // Wrap width is the panel width less three margins of 8% of layout[0] and the scrollbar
        // frame; with layout[0] = 240 a margin is 8 * 240 / 100 = 19, so 57 pixels plus the frame
        // width come off.
        textLineCount = countLines(newTextId, layout[36] - 8 * layout[0] / 100 * 3 - sprites[74].frameWidths[20]);
        int menuId;
        // Menus 34 and 35 are paged lists whose current entry is selection - 1.
        int isList = (menuId = Menu.current) != 34 && menuId != 35 ? 0 : 1;
        int current = Menu.current;
        int selected = Menu.selection[current] - 1;
        // The scroll position survives reopening the same text; a new title or text, or a list
        // entry other than the selected one, restarts at the top and makes paintTextPopup recount
        // visible lines.
        if (titleId != newTitleId || textId != newTextId || isList != 0 && newTextId != selected) {
            scrollLine = 0;
            visibleLines = 0;
            titleId = newTitleId;
            textId = newTextId;
        }
        changeState(107);
    }

    private static void updateTextPopup() {
        int menuId;
        // List menus 34, 35 and 37 run Menu.update first, so their selection can change while the
        // popup is open.
        if ((menuId = Menu.current) == 37 || menuId == 34 || menuId == 35) {
            Menu.update();
        }
        if ((isKeyRepeating(131076L) || wasKeyPressed(131076L)) && scrollLine > 0) {
            scrollLine--;
        }
        if ((isKeyRepeating(262400L) || wasKeyPressed(262400L)) && scrollLine + visibleLines < textLineCount && visibleLines != 0) {
            scrollLine++;
        }
        // Closing returns to the calling menu: text pages go back to menu 2 in state 104 or 80,
        // while lists 34 and 35 go to menu 30 in game or menu 0 otherwise.
        if (wasKeyPressed(8192L)) {
            popupClosed = true;
            if (menuId != 34 && menuId != 35) {
                changeState(menuMode ? 104 : 80);
                Menu.open(2, -1);
            } else if (inGame) {
                changeState(80);
                Menu.open(30, -1);
            } else {
                changeState(80);
                Menu.open(0, -1);
            }
            // Setting both ids to -2 makes the next openTextPopup see a change and reset the
            // scroll.
            titleId = -2;
            textId = -2;
        }
        setSoftKeys(67, 65);
    }

    /**
     * Paints the popup in order: background, title or list counter, framed panel, scroll arrows
     * and bar, then the text from scrollLine.
     */
    private static void paintTextPopup(Graphics graphics) {
        setFont(257);
        // The layout counts as tall when layout[2] reaches three quarters of layout[24] plus
        // layout[69]; with layout[24] = 40 that is 20 + 10 + layout[69]. A tall layout pushes the
        // panel down by another layout[24].
        int minHeight = (layout[24] >> 1) + (layout[24] >> 2) + layout[69];
        int tall = layout[2] >= minHeight ? 1 : 0;
        int menuId = Menu.current;
        if (!menuMode) {
            drawBackground(graphics, false);
            if (tall == 0 && Menu.current != 34) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, layout[1], layout[24]);
            }
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, layout[1], layout[2]);
            fillGradient(graphics, 0, layout[1], layout[2] / 2, layout[2], 16777215, 14799281);
        }
        int panelX = (layout[1] - layout[36]) / 2;
        int panelY = layout[24];
        int panelWidth = layout[36];
        // Panel height runs from panelY to the bottom, less layout[22] and half a line.
        int panelHeight = layout[2] - panelY - layout[22] - lineHeight / 2;
        int isList = menuId != 37 && menuId != 34 && menuId != 35 ? 0 : 1;
        int current = Menu.current;
        int selected = Menu.selection[current] - 1;
        int badgeY = 0;
        int centerX = layout[1] / 2;
        short arrowHeight = sprites[74].frameHeights[18];
        if (tall != 0 && !menuMode && Menu.current != 34) {
            panelY += layout[24];
            panelHeight -= layout[24];
        }
        // The title sits above the panel by half a line plus three quarters of the arrow height,
        // leaving room for the up arrow.
        int titleY = panelY - lineHeight / 2 - arrowHeight / 2 - arrowHeight / 4;
        if (isList != 0) {
            panelY += lineHeight / 2;
            // The page counter reads selection / count; for menu 34 one item is left out of the
            // count.
            if (Menu.current == 34) {
                StringBuffer buffer = new StringBuffer();
                int menuIndex = Menu.current;
                drawString(graphics, buffer.append(Menu.selection[menuIndex]).append(" / ").append(Menu.itemCount(Menu.current) - 1).toString(), layout[1] / 2,
                        panelY + panelHeight + lineHeight / 2, 3);
            } else {
                StringBuffer buffer = new StringBuffer();
                int menuIndex = Menu.current;
                drawString(graphics, buffer.append(Menu.selection[menuIndex]).append(" / ").append(Menu.itemCount(Menu.current)).toString(), layout[1] / 2,
                        panelY + panelHeight + lineHeight / 2 + 2, 3);
            }
            // Achievement page: item flag 3 becomes 1 or 257 depending on whether the selected
            // achievement is unlocked, text selected + 19 is counted, and the panel moves down to
            // leave room for the badge drawn at badgeY.
            if (menuId == 34) {
                if (achievements[selected] == 0) {
                    Menu.itemFlags[34][3] = 1;
                } else {
                    Menu.itemFlags[34][3] = 257;
                }
                setFont(0);
                titleId = selected;
                textLineCount = countLines(selected + 19, layout[36] - 8 * layout[0] / 100 * 3 - sprites[74].frameWidths[20]);
                visibleLines = 0;
                Menu.drawTitle(graphics, Menu.current, -1, panelY);
                badgeY = panelY - arrowHeight / 2;
                panelY += lineHeight / 2 + arrowHeight / 4;
                panelHeight -= lineHeight / 2 + arrowHeight / 4;
            } else if (menuId == 35) {
                setFont(0);
                titleId = selected;
                if (customTextLines[selected] == 0) {
                    textLineCount = countLines(536, layout[36] - 8 * layout[0] / 100 * 3 - sprites[74].frameWidths[20]);
                } else {
                    textLineCount = customTextLines[selected];
                }
                visibleLines = 0;
                Menu.drawTitle(graphics, Menu.current, -1, titleY);
                panelY += arrowHeight / 4;
                panelHeight -= arrowHeight / 4 + arrowHeight;
            } else {
                Menu.drawTitle(graphics, Menu.current, -1, titleY);
            }
        } else {
            drawText(graphics, titleId, layout[1] / 2, titleY, 3);
        }
        setFont(0);
        // visibleLines is computed only while it is 0, as the lines that fit in the panel less
        // half a line; with panelHeight 200 and lineHeight 20 that is (200 - 10) / 20 = 9. If the
        // text overflows, the panel shrinks for the arrows and the count is redone.
        if (visibleLines == 0) {
            if ((visibleLines = (panelHeight - lineHeight / 2) / lineHeight) < textLineCount) {
                if (isList != 0) {
                    panelY += arrowHeight / 4;
                    panelHeight -= arrowHeight / 4 + arrowHeight;
                } else {
                    panelY += arrowHeight / 2;
                }
                visibleLines = (panelHeight - lineHeight / 2) / lineHeight;
            }
        } else if (visibleLines < textLineCount) {
            if (isList != 0) {
                panelY += arrowHeight / 4;
                panelHeight -= arrowHeight / 4 + arrowHeight;
            } else {
                panelY += arrowHeight / 2;
            }
        }
        drawPanel(graphics, sprites[77], panelX, panelY, panelWidth, panelHeight, 19, 21, 20, 23, 25, 26, 24, 22, 1593729);
        if (textLineCount > visibleLines) {
            // scroll arrows and scrollbar when the text does not fit
            int arrowGap = arrowHeight + arrowHeight / 4;
            // Arrows appear only when there is more text above or below the current window.
            if (scrollLine > 0) {
                sprites[74].drawFrame(graphics, 18, centerX, panelY - arrowGap, 0);
            }
            if (scrollLine < textLineCount - visibleLines) {
                sprites[74].drawFrame(graphics, 19, centerX, panelY + panelHeight + arrowGap, 0);
            }
            int trackY = panelY + lineHeight / 4 + 1;
            int trackHeight = panelHeight - lineHeight / 2 - 1;
            short thumbHeight = sprites[74].frameHeights[22];
            short thumbWidth = sprites[74].frameWidths[22];
            // The thumb travels from trackY to the track bottom less its own height, placed by
            // scrollLine over textLineCount - visibleLines steps.
            int thumbY = scrollbarPosition(trackY, trackY + trackHeight - thumbHeight, textLineCount - visibleLines, scrollLine);
            int thumbX = panelX + panelWidth - 8 * layout[0] / 100 / 2 - 8 * layout[0] / 100 / 2;
            graphics.setColor(16289547);
            graphics.drawRect(thumbX - thumbWidth - 2, trackY - 1, thumbWidth + 1, trackHeight + 1);
            sprites[74].drawFrame(graphics, 22, thumbX, thumbY, 0);
        }
        setFont(0);
        // The narrower wrap width is used only when the scrollbar is shown, matching the width the
        // lines were counted with.
        drawTextBlock(graphics, textId, (layout[1] - layout[36]) / 2 + 8 * layout[0] / 100, panelY + lineHeight / 4,
                textLineCount > visibleLines ? layout[36] - 8 * layout[0] / 100 * 3 - sprites[74].frameWidths[20] : layout[36] - (8 * layout[0] / 100 << 1),
                panelHeight - lineHeight / 2, scrollLine, 6);
        // Achievement and custom pages draw their entry text over the panel; an unlocked
        // achievement shows badge frame 0 and a locked one frame 1.
        if (menuId == 34) {
            setFont(0);
            drawTextBlock(graphics, selected + 19, (layout[1] - layout[36]) / 2 + 8 * layout[0] / 100, panelY + lineHeight / 4,
                    layout[36] - (8 * layout[0] / 100 << 1), panelHeight - lineHeight / 2, scrollLine, 3);
            short badgeHeight = sprites[79].frameHeights[0];
            if (achievements[selected] == 1) {
                sprites[79].drawFrame(graphics, 0, layout[1] / 2, badgeY - badgeHeight / 2, 0);
            } else {
                sprites[79].drawFrame(graphics, 1, layout[1] / 2, badgeY - badgeHeight / 2, 0);
            }
        } else if (menuId == 35) {
            setFont(0);
            if (customTextLines[selected] == 0) {
                drawTextBlock(graphics, 536, (layout[1] - layout[36]) / 2 + 8 * layout[0] / 100, panelY + lineHeight / 4,
                        layout[36] - (8 * layout[0] / 100 << 1), panelHeight - lineHeight / 2, scrollLine, 3);
            } else {
                drawGlyphBlock(graphics, toGlyphs(customTexts[selected]), (layout[1] - layout[36]) / 2 + 8 * layout[0] / 100, panelY + lineHeight / 4,
                        layout[36] - (8 * layout[0] / 100 << 1), panelHeight - lineHeight / 2, scrollLine, 6);
            }
        }
        drawSoftKeys(graphics);
    }

    /**
     * Allocates both 12-entry tables and zeroes them; callers treat a null highScores as the sign
     * that this has not yet run.
     */
    private static void initScores() {
        highScores = new int[12];
        clearedFlags = new int[12];
        if (highScores != null) {
            for (int index = 0; index < 12; index++) {
                highScores[index] = 0;
            }
        }
        if (clearedFlags != null) {
            for (int index = 0; index < 12; index++) {
                clearedFlags[index] = 0;
            }
        }
    }

    /**
     * Creates the tables on first use, then reads entry (mode << 2) + character; mode 1, character
     * 3 reads index 7.
     */
    private static int getHighScore(int mode, int character) {
        if (highScores == null) {
            initScores();
        }
        return highScores[(mode << 2) + character];
    }

    /**
     * Only a better score is stored, and only then is record 1 rewritten.
     */
    public static void submitHighScore(int mode, int character, int score) {
        if (highScores == null) {
            initScores();
        }
        if (score > highScores[(mode << 2) + character]) {
            highScores[(mode << 2) + character] = score;
            saveScores();
        }
    }

    private static boolean isCleared(int mode, int character) {
        if (highScores == null) {
            initScores();
        }
        if (clearedFlags[(mode << 2) + character] == 1) {
            return true;
        }
        return false;
    }

    /**
     * The flag is set once: clearing the same pair again saves nothing.
     */
    public static void markCleared(int mode, int character) {
        if (highScores == null) {
            initScores();
        }
        if (clearedFlags[(mode << 2) + character] == 0) {
            clearedFlags[(mode << 2) + character] = 1;
            saveScores();
        }
    }

    /**
     * Zeroes the scores but keeps the cleared flags, then rewrites record 1.
     */
    public static void resetHighScores() {
        if (highScores != null) {
            for (int index = 0; index < 12; index++) {
                highScores[index] = 0;
            }
        }
        saveScores();
    }

    /**
     * Writes record 1 as twelve pairs of score int and cleared byte in index order, the order
     * loadScores reads back; failures while flushing or writing are ignored.
     */
    private static void saveScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (highScores == null || clearedFlags == null) {
            initScores();
        }
        for (int index = 0; index < 12; index++) {
            writeInt(stream, highScores[index]);
            stream.write((byte) clearedFlags[index]);
        }
        try {
            stream.flush();
            writeRecord(1, stream);
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reads record 1 into the existing tables; if the record is missing or empty, the current
     * tables are written instead so the record exists next time.
     */
    private static void loadScores() {
        ByteArrayInputStream stream;
        if ((stream = readRecord(1)) != null && stream.available() != 0) {
            for (int index = 0; index < 12; index++) {
                highScores[index] = readInt(stream);
                clearedFlags[index] = readByte(stream);
            }
            try {
                stream.close();
                return;
            } catch (Exception ex) {
                return;
            }
        }
        saveScores();
    }

    /**
     * Resets achievements, progress and the banner queue to their empty state.
     */
    private static void initAchievements() {
        achievements = new byte[17];
        for (int index = 0; index < 17; index++) {
            achievements[index] = 0;
        }
        achievementProgress = new int[2];
        for (int index = 0; index < 2; index++) {
            achievementProgress[index] = 0;
        }
        notifyQueue = new byte[10];
        clearNotifications();
        achievementsChanged = false;
    }

    /**
     * Fills the queue with -1 and resets head, tail and timer, dropping any pending or visible
     * banner.
     */
    public static void clearNotifications() {
        if (notifyQueue != null) {
            for (int index = 0; index < 10; index++) {
                notifyQueue[index] = -1;
            }
        }
        queueHead = 0;
        queueTail = 0;
        notifyTimer = 0;
    }

    /**
     * Marks the achievement, stamps its first unlock time, and queues a banner.
     */
    private static void unlockAchievement(int id) {
        achievements[id] = 1;
        if (achievementTimes[id] == 0L) {
            achievementTimes[id] = System.currentTimeMillis();
        }
        // notification ring buffer is full
        if ((10 + queueTail - queueHead) % 10 == 9) {
            // One slot always stays free so head == tail can mean empty; with head 2 and tail 1,
            // (10 + 1 - 2) % 10 = 9, so the id is not queued and the method returns here.
            return;
        }
        notifyQueue[queueTail] = (byte) id;
        // The 4000 timer starts only when the queue was empty; otherwise the new banner waits
        // behind the head.
        if (queueHead == queueTail) {
            notifyTimer = 4000;
        }
        queueTail = (byte) ((queueTail + 1) % 10);
        achievementsChanged = true;
    }

    /**
     * Draws the banner box, 90% of layout[5] tall, at Game.bannerY and shifted from centre by
     * offsetX, with text 2 + achievement id inside.
     */
    private static void drawNotification(Graphics graphics, int offsetX, int width) {
        drawBox(graphics, canvasWidth / 2 - width / 2 + offsetX, Game.bannerY, width, 90 * layout[5] / 100);
        drawText(graphics, 2 + notifyQueue[queueHead], canvasWidth / 2 + offsetX, Game.bannerY + 90 * layout[5] / 100 / 2, 3);
    }

    /**
     * Maps the timer linearly to x, which grows as the timer falls. With canvasWidth 240 and width
     * 100 the span is 840, so timer 4000 gives 43 and timer 2667 gives 840 - 560 + 43 = 323.
     */
    private static int notificationX(int timer, int width) {
        return canvasWidth + width * 6 - (canvasWidth + width * 6) * timer / 4000 + width / 2 - 7;
    }

    public static void paintNotification(Graphics graphics) {
        if (notifyTimer > 0) {
            setFont(0);
            // Banner width is the achievement text width plus 14 pixels.
            int width = textWidth(getText(2 + notifyQueue[queueHead])) + 14;
            int x = notificationX(notifyTimer, width);
            // slides in, holds in the centre, then slides out
            if (notifyTimer >= 2667) {
                drawNotification(graphics, x - notificationX(2667, width), width);
                return;
            }
            if (notifyTimer <= 1333) {
                drawNotification(graphics, x - holdX, width);
                return;
            }
            drawNotification(graphics, 0, width);
            holdX = x;
        }
    }

    public static void checkAchievements() {
        // Finishing level 9, level 19 or the final level with lives left unlocks 1, 2 or 3.
        if (Game.level == 9) {
            if (achievements[1] == 0 && Game.lives > 0) {
                unlockAchievement(1);
            }
        } else if (Game.level == 19) {
            if (achievements[2] == 0 && Game.lives > 0) {
                unlockAchievement(2);
            }
        } else if (Game.level == LevelData.levelCount - 1) {
            if (achievements[3] == 0 && Game.lives > 0) {
                unlockAchievement(3);
            }
            // On a finished game 7 unlocks, and 0 unlocks if no owned item of type 5 is found in
            // the 128 slots.
            if (Game.finished) {
                if (achievements[7] == 0) {
                    unlockAchievement(7);
                }
                if (achievements[0] == 0) {
                    int found = 0;
                    for (int slot = 0; slot < 128; slot++) {
                        if (Inventory.items[slot][1] == 1 && Inventory.items[slot][2] == 5) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0) {
                        unlockAchievement(0);
                    }
                }
            }
            // Achievements 4, 5 and 6 need every other character cleared in modes 0, 1 and 2; the
            // current character is skipped.
            if (Game.mode == 0) {
                if (achievements[4] == 0 && Game.lives > 0) {
                    int allCleared = 1;
                    for (int character = 0; character < 4; character++) {
                        if (character != Game.character && !isCleared(0, character)) {
                            allCleared = 0;
                            break;
                        }
                    }
                    if (allCleared != 0) {
                        unlockAchievement(4);
                    }
                }
            } else if (Game.mode == 1) {
                if (achievements[5] == 0 && Game.lives > 0) {
                    int allCleared = 1;
                    for (int character = 0; character < 4; character++) {
                        if (character != Game.character && !isCleared(1, character)) {
                            allCleared = 0;
                            break;
                        }
                    }
                    if (allCleared != 0) {
                        unlockAchievement(5);
                    }
                }
            } else if (Game.mode == 2 && achievements[6] == 0 && Game.lives > 0) {
                int allCleared = 1;
                for (int character = 0; character < 4; character++) {
                    if (character != Game.character && !isCleared(2, character)) {
                        allCleared = 0;
                        break;
                    }
                }
                if (allCleared != 0) {
                    unlockAchievement(6);
                }
            }
        }
        // One pass over the inventory builds a bitmask of owned item types and counts items at
        // their top level, maxLevels[type] - 1. With typeCount 4, all types gives mask 15; five
        // maxed items unlock 14.
        if (achievements[12] == 0 || achievements[14] == 0) {
            int ownedTypes = 0;
            int allTypes = (1 << ItemTypes.typeCount) - 1;
            int maxedCount = 0;
            for (int slot = 0; slot < 128; slot++) {
                if (Inventory.items[slot][1] == 1) {
                    int type = Inventory.items[slot][2];
                    ownedTypes |= 1 << type;
                    if (Inventory.items[slot][3] == ItemTypes.maxLevels[type] - 1) {
                        maxedCount++;
                    }
                }
            }
            if (achievements[12] == 0 && ownedTypes == allTypes) {
                unlockAchievement(12);
            }
            if (achievements[14] == 0 && maxedCount >= 5) {
                unlockAchievement(14);
            }
        }
        int modeBit;
        // Each non-practice run sets bit (mode << 1) + difficulty, so mode 2 at difficulty 1 sets
        // bit 5 (32); 13 unlocks when all six bits, 63, are set. A new bit marks the data as
        // changed even without an unlock.
        if (achievements[13] == 0 && !Game.isPractice() && ((modeBit = 1 << (Game.mode << 1) + Game.difficulty) & achievementProgress[0]) == 0) {
            achievementProgress[0] |= modeBit;
            achievementsChanged = true;
            if (achievementProgress[0] == 63) {
                unlockAchievement(13);
            }
        }
        if (achievements[15] == 0 && achievementProgress[1] >= 1000) {
            unlockAchievement(15);
        }
        // Pending changes are saved once per check, and the achievement list is refreshed so new
        // unlocks show.
        if (achievementsChanged) {
            saveAchievements();
            achievementsChanged = false;
            refreshAchievementList();
        }
    }

    /**
     * Score-driven unlocks: 10 for a best of at least 10000 for the current mode and character, 8
     * once all twelve pairs are cleared, and 9 and 11 when summed best scores reach 50000 and
     * 100000.
     */
    public static void checkScoreAchievements() {
        if (achievements[10] == 0 && Game.lives > 0 && getHighScore(Game.mode, Game.character) >= 10000) {
            unlockAchievement(10);
        }
        if (achievements[8] == 0 && Game.lives > 0) {
            int allCleared = 1;
            for (int mode = 0; mode < 3; mode++) {
                for (int character = 0; character < 4; character++) {
                    if (!isCleared(mode, character)) {
                        allCleared = 0;
                        break;
                    }
                }
                if (allCleared == 0) {
                    break;
                }
            }
            if (allCleared != 0) {
                unlockAchievement(8);
            }
        }
        if (achievements[9] == 0 || achievements[11] == 0) {
            int total = 0;
            for (int mode = 0; mode < 3; mode++) {
                for (int character = 0; character < 4; character++) {
                    total += getHighScore(mode, character);
                }
            }
            if (achievements[9] == 0 && total >= 50000) {
                unlockAchievement(9);
            }
            if (achievements[11] == 0 && total >= 100000) {
                unlockAchievement(11);
            }
        }
        if (achievementsChanged) {
            saveAchievements();
            achievementsChanged = false;
        }
    }

    /**
     * Writes record 2 as each achievement's state byte followed by its unlock time, then the two
     * progress ints.
     */
    private static void saveAchievements() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (achievements == null) {
            initAchievements();
        }
        for (int index = 0; index < 17; index++) {
            stream.write(achievements[index]);
            writeLong(stream, achievementTimes[index]);
        }
        for (int index = 0; index < 2; index++) {
            writeInt(stream, achievementProgress[index]);
        }
        try {
            stream.flush();
            writeRecord(2, stream);
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void initSaveData() {
        saveData = new int[648];
        for (int index = 0; index < 648; index++) {
            saveData[index] = 0;
        }
    }

    /**
     * Saves the running game into the given record slot; nothing is saved once lives are gone.
     */
    public static void saveGame(int slot) {
        if (Game.lives <= 0) {
            return;
        }
        // The image is zeroed first so item fields past Inventory.itemCount are written as 0.
        if (saveData == null) {
            initSaveData();
        } else if (saveData != null) {
            for (int index = 0; index < 648; index++) {
                saveData[index] = 0;
            }
        }
        saveData[0] = Game.mode;
        saveData[1] = Game.character;
        // Slot 3 stores the next level, so loading it resumes after the level just played.
        saveData[2] = slot == 3 ? Game.level + 1 : Game.level;
        saveData[3] = Game.lives;
        saveData[4] = Game.score;
        saveData[5] = Game.bonus;
        saveData[6] = Game.combo;
        saveData[7] = Game.finished ? 1 : 0;
        for (int item = 0; item < 0 + Inventory.itemCount; item++) {
            saveData[item + 8] = Inventory.items[item][1];
            saveData[item + 136] = Inventory.items[item][2];
            saveData[item + 264] = Inventory.items[item][3];
            saveData[item + 392] = Inventory.items[item][18];
            saveData[item + 520] = Inventory.items[item][19];
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Mode, character, level, the finished flag and the first three item fields are each
        // written as one byte, keeping only their low 8 bits; the rest go through writeInt. All
        // 128 item rows are written whatever itemCount is.
        if (saveData != null) {
            stream.write((byte) saveData[0]);
            stream.write((byte) saveData[1]);
            stream.write((byte) saveData[2]);
            writeInt(stream, saveData[3]);
            writeInt(stream, saveData[4]);
            writeInt(stream, saveData[5]);
            writeInt(stream, saveData[6]);
            stream.write((byte) saveData[7]);
            for (int item = 0; item < 128; item++) {
                stream.write((byte) saveData[item + 8]);
                stream.write((byte) saveData[item + 136]);
                stream.write((byte) saveData[item + 264]);
                writeInt(stream, saveData[item + 392]);
                writeInt(stream, saveData[item + 520]);
            }
            // A failed write is ignored, and the flags below are still updated.
            try {
                stream.flush();
                writeRecord(slot, stream);
                stream.close();
            } catch (Exception ex) {}
        }
        int changed = 0;
        // Settings are rewritten only when something changed: the first save ever sets
        // saveFlags[4], the first use of slot 3 sets autoSaved, and slots above 3 copy mode,
        // character and level into slotSummaries[slot - 4], so slot 4 fills entry 0.
        if (saveFlags[4] == 0) {
            saveFlags[4] = 1;
            changed = 1;
        }
        if (slot == 3) {
            if (autoSaved == 0) {
                changed = 1;
                autoSaved = 1;
            }
        } else if (slot > 3) {
            int summary = slot - 3 - 1;
            slotSummaries[summary][0] = saveData[0];
            slotSummaries[summary][1] = saveData[1];
            slotSummaries[summary][2] = saveData[2];
            changed = 1;
        }
        if (changed != 0) {
            saveSettings();
        }
    }
}

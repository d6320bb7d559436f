/*
 * A canvas that holds the game's shared static state and does four jobs. It handles input for a
 * scrolling text page and draws that page inside a framed panel with scroll arrows and a thumb. It
 * fills a fixed layout table for a 240×432 screen. It keeps best scores and unlock flags for 3
 * levels × 4 stages, which are saved to record 1. It awards achievements, which go into a 10-slot
 * circular queue and are shown one at a time as a timed sliding popup. The scrolling state
 * (scrollOffset, scrollDirX, inputState) is written by drawStageScreen and read by handleInput, so
 * the page must be drawn before its scroll limits are valid.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class DataReader extends Canvas implements GameConstants, Runnable {
  private static int[] menuIds = {
      0, 1, 2, 3, 6, 7, 8, 9, 15, 18
  };
  private static int[] allIndices = {
      0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
  };
  private static int[] columnIds = {
      0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 16
  };
  private static int currentCount;
  private static byte flags2;
  public static int rowHeight;
  private static byte[] buffer;
  private static byte[] buffer2;
  private static short[][] animations;
  private static short[][] bankB;
  private static short[][] bankC;
  private static Player music;
  private static long keysTapped;
  private static long endTime;
  public static boolean hasSavedGame;
  public static long elapsedMillis;
  public static boolean canRetry;
  public static String[] labels;
  public static int[] leaderScores;
  public static SpriteSheet[] sprites;
  private static int menuTimer;
  public static boolean isSmall;
  private static int idleTicks;
  private static int cursorTimer;
  private static int gridWidth;
  private static int gridHeight;
  private static int gridDepth;
  public static boolean busy;
  static boolean gameOver2;
  /**
   * inputState holds the number of text lines on the current page: a measured line count, or a
   * stored value on screen 35.
   */
  private static int inputState;
  /**
   * scrollOffset is the first text line shown; handleInput keeps it between 0 and inputState minus
   * scrollDirX.
   */
  private static int scrollOffset;
  /**
   * scrollDirX is how many lines fit in the panel; 0 means drawStageScreen must recompute it.
   */
  private static int scrollDirX;
  private static int cursorRow;
  private static int cursorIndex;
  public static int[] layout;
  static int[] highScores;
  private static int[] spriteYs;
  static byte[] achieved;
  static int[] counters;
  /**
   * popupTimer is set to 4000 when a notification starts; drawAchievements draws the popup only
   * while it is above zero and picks the slide phase from its value.
   */
  private static int popupTimer;
  /**
   * inputHistory is a circular queue of achievement ids. historyHead is the one being shown and
   * historyTail is the next free slot. One slot always stays empty, so head equal to tail means
   * the queue is empty.
   */
  private static byte[] inputHistory;
  private static byte historyHead;
  private static byte historyTail;
  static boolean isDirty;
  /**
   * popupX holds the last slide position from the popup's still middle phase; the exit phase
   * slides away from that point.
   */
  private static int popupX;
  /**
   * achievedTimes holds the first time each achievement was earned; achieve writes it only once.
   */
  private static long[] achievedTimes;

  /**
   * Scrolls the text page and handles leaving it. Afterwards busy is cleared, so setting busy
   * skips the icon update for one call only.
   */
  private static void handleInput()
  {
    int i;

    if (((i = MenuManager.screen) == 37) ||
        (i == 34) || (i == 35))
    {
      MenuManager.resetKeys();
    }
    // Scrolling up stops at 0.
    if ((isMarked(131076L, 131136L)) || (isTapped(131076L, 131136L))) {
      if (scrollOffset > 0)
        scrollOffset -= 1;
    }
    if (((isMarked(262400L, 262160L)) || (isTapped(262400L, 262160L))) && (scrollOffset + scrollDirX < inputState) && (scrollDirX != 0))
    {
      scrollOffset += 1;
    }if (isTapped(8192L, 8192L)) {
      gameOver2 = true;
      // On screens 34 and 35, canRetry only chooses soft key 30 or 0; the next screen is always
      // 80. Other screens go to 104 on small displays.
      if ((i == 34) || (i == 35)) {
        if (canRetry) {
          beginTransition(2, 0);
          setNextScreen(80);
          MenuManager.setSoftKey(30, -1);
        } else {
          beginTransition(2, 0);
          setNextScreen(80);
          MenuManager.setSoftKey(0, -1);
        }
      } else {
    	beginTransition(2, 0);
      	setNextScreen(isSmall?104:80);
    	MenuManager.setSoftKey(2, -1);
      }
      // cursorIndex and cursorRow are set to -2 as they leave this page.
      cursorIndex = -2;
      cursorRow = -2;
    }
    if (!busy)
      setIcons(67, 65);
    busy = false;
  }

  /**
   * Lays out a framed text panel. List screens 34, 35 and 37 also get a "n / total" indicator. The
   * page's line count and page size are worked out here and then used by handleInput.
   */
  private static void drawStageScreen(Graphics graphics)
  {
    setTileSet(257);

    // With initLayout's values, top = 25 + 12 + 240 = 277, which is at most 432, so hasHud is true
    // and the panel is pushed down by another layout[24].
    int top = layout[24] / 2 + layout[24] / 4 + layout[69];
    boolean hasHud = layout[2] >= top;

    int menu = MenuManager.screen;

    if (!isSmall) {
      drawSplash(graphics, false);
      if (!hasHud && (MenuManager.screen != 34)) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, layout[1], layout[24]);
      }
    } else {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, layout[1], layout[2]);
      fillGradient(graphics, 0, layout[1], layout[2] / 2, layout[2], 16777215, 14799281);
    }

    // The panel is layout[36] wide (96% of 240 = 230) and centred, so panelX is 5.
    int panelX = (layout[1] - layout[36]) / 2;
    int panelY = layout[24];
    int panelW = layout[36];
    int panelH = layout[2] - panelY - (layout[22] + rowHeight / 2);

    boolean isList = (menu == 37) || (menu == 34) || (menu == 35);
    int last = MenuManager.itemCounts[MenuManager.screen] - 1;
    int y1 = 0;

    int cx = layout[1] / 2;

    short headerHeight = sprites[74].cellHeight[18];

    if (hasHud && (!isSmall) && (MenuManager.screen != 34)) {
      panelY += layout[24];
      panelH -= layout[24];
    }

    // The title sits above the panel by half a row plus three quarters of the header sprite
    // height.
    int titleY = panelY - rowHeight / 2 - headerHeight / 2 - headerHeight / 4;

    StringBuffer sb;
    int tmp;
    if (isList) {
      panelY += rowHeight / 2;

      if (MenuManager.screen == 34) {
        sb = new StringBuffer();
        tmp = MenuManager.screen;
        // Screen 34 shows one fewer item in the total than screen 35 or 37, and draws it 2 pixels
        // higher.
        drawString(graphics, sb.append(MenuManager.itemCounts[tmp]).append(" / ").append(MenuManager.getItemCount(MenuManager.screen) - 1).toString(), layout[1] / 2, panelY + panelH + rowHeight / 2, 3);
      }
      else {
        sb = new StringBuffer();
        tmp = MenuManager.screen;
        drawString(graphics, sb.append(MenuManager.itemCounts[tmp]).append(" / ").append(MenuManager.getItemCount(MenuManager.screen)).toString(), layout[1] / 2, panelY + panelH + rowHeight / 2 + 2, 3);
      }

      if (menu == 34) {
        // Item state 3 of screen 34 becomes 1 or 257, depending on whether the shown achievement
        // is earned.
        if (achieved[last] == 0) {
          MenuManager.itemStates[34][3] = 1;
        } else {
          MenuManager.itemStates[34][3] = 257;
        }

        setTileSet(0);
        cursorIndex = last;
        // The wrap width is the panel width minus three 8-pixel margins and the scroll arrow cell
        // width, so the count matches the text drawn beside a scrollbar. Achievement text ids
        // start at 19.
        inputState = countLinesOf(last + 19, layout[36] - (8 * layout[0] / 100) * 3 - sprites[74].cellWidth[20]);
        scrollDirX = 0;

        MenuManager.drawMenu(graphics, MenuManager.screen, -1, panelY);

        y1 = panelY - headerHeight / 2;

        panelY += rowHeight / 2 + headerHeight / 4;
        panelH -= rowHeight / 2 + headerHeight / 4;
      }
      else if (menu == 35) {
        setTileSet(0);
        cursorIndex = last;
        // A zero leaderScores entry means there is no stored count, so fallback text 536 is
        // measured instead.
        if (leaderScores[last] == 0)
          inputState = countLinesOf(536, layout[36] - (8 * layout[0] / 100) * 3 - sprites[74].cellWidth[20]);
        else {
          inputState = leaderScores[last];
        }

        scrollDirX = 0;

        MenuManager.drawMenu(graphics, MenuManager.screen, -1, titleY);

        panelY += headerHeight / 4;

        panelH -= headerHeight / 4 + headerHeight;
      } else {
        MenuManager.drawMenu(graphics, MenuManager.screen, -1, titleY);
      }
    } else {
      drawTextById(graphics, cursorIndex, layout[1] / 2, titleY, 3);
    }

    setTileSet(0);

    // When scrollDirX is 0, the page size is worked out from the panel height. Example: panelH 300
    // and rowHeight 20 give (300 - 10) / 20 = 14 lines. If the text is longer, the panel shrinks
    // to make room for the arrows and the size is worked out again. Later frames apply the same
    // shrink, so the geometry stays stable.
    if (scrollDirX == 0) {
      scrollDirX = (panelH - rowHeight / 2) / rowHeight;
      if (scrollDirX < inputState) {
        if (isList) {
          panelY += headerHeight / 4;
          panelH -= headerHeight / 4 + headerHeight;
        } else {
          panelY += headerHeight / 2;
        }
        scrollDirX = (panelH - rowHeight / 2) / rowHeight;
      }
    } else if (scrollDirX < inputState) {
      if (isList) {
        panelY += headerHeight / 4;
        panelH -= headerHeight / 4 + headerHeight;
      } else {
        panelY += headerHeight / 2;
      }
    }

    fillPanel(graphics, sprites[77], panelX, panelY, panelW, panelH, 19, 21, 20, 23, 25, 26, 24, 22, 1593729);

    // Arrows appear only in a direction where hidden lines remain. The thumb moves between barTop
    // and the bar bottom minus the thumb height, over the range of possible offsets.
    if (inputState > scrollDirX) {
      int pad = headerHeight + headerHeight / 4;
      if (scrollOffset > 0) {
        sprites[74].draw(graphics, 18, cx, panelY - pad, 0);
      }
      if (scrollOffset < inputState - scrollDirX) {
        sprites[74].draw(graphics, 19, cx, panelY + panelH + pad, 0);
      }

      int barTop = panelY + rowHeight / 4 + 1;
      int barH = panelH - rowHeight / 2 - 1;
      short thumbH = sprites[74].cellHeight[22];
      short thumbW = sprites[74].cellWidth[22];

      int thumbY = interpolate(barTop, barTop + barH - thumbH, inputState - scrollDirX, scrollOffset);

      // With layout[0] at 100, the bar sits 8 pixels in from the panel's right edge.
      int barX = panelX + panelW - 8 * layout[0] / 100 / 2 - 8 * layout[0] / 100 / 2;
      graphics.setColor(16289547);
      graphics.drawRect(barX - thumbW - 2, barTop - 1, thumbW + 1, barH + 1);
      sprites[74].draw(graphics, 22, barX, thumbY, 0);
    }

    setTileSet(0);
    // The text is wrapped narrower while a scrollbar is shown, which matches the width used in
    // countLinesOf.
    drawPageText(graphics, cursorRow, (layout[1] - layout[36]) / 2 + 8 * layout[0] / 100, panelY + rowHeight / 4, inputState > scrollDirX ? layout[36] - (8 * layout[0] / 100) * 3 - sprites[74].cellWidth[20] : layout[36] - ((8 * layout[0] / 100) << 1), panelH - rowHeight / 2, scrollOffset, 6);

    // Screen 34 draws the achievement text (id last + 19) and, above the panel at y1, an earned or
    // unearned icon.
    if (menu == 34) {
      setTileSet(0);
      drawPageText(graphics, last + 19, (layout[1] - layout[36]) / 2 + 8 * layout[0] / 100, panelY + rowHeight / 4, layout[36] - ((8 * layout[0] / 100) << 1), panelH - rowHeight / 2, scrollOffset, 3);

      short iw = sprites[79].cellHeight[0];
      if (achieved[last] == 1)
        sprites[79].draw(graphics, 0, layout[1] / 2, y1 - iw / 2, 0);
      else
        sprites[79].draw(graphics, 1, layout[1] / 2, y1 - iw / 2, 0);
    }
    else if (menu == 35) {
      setTileSet(0);
      if (leaderScores[last] == 0)
        drawPageText(graphics, 536, (layout[1] - layout[36]) / 2 + 8 * layout[0] / 100, panelY + rowHeight / 4, layout[36] - ((8 * layout[0] / 100) << 1), panelH - rowHeight / 2, scrollOffset, 3);
      else {
        drawPageText(graphics, encodeString(labels[last]), (layout[1] - layout[36]) / 2 + 8 * layout[0] / 100, panelY + rowHeight / 4, layout[36] - ((8 * layout[0] / 100) << 1), panelH - rowHeight / 2, scrollOffset, 6);
      }
    }

    drawHud(graphics);
  }

  /**
   * Fills the layout table for a 240×432 reference screen. layout[0] = 100 acts as a percent
   * scale, so 35 * layout[0] / 100 gives 35. Entries are set in dependency order: layout[48] comes
   * before layout[7], which reads it, and layout[8] and layout[9] come before layout[10] through
   * layout[12].
   */
  private static void initLayout()
  {
    if (layout == null) {
      layout = new int[73];
    }
    layout[0] = 100;
    layout[1] = 240;
    layout[2] = 432;
    layout[3] = (layout[1] >> 1);
    layout[4] = (layout[2] >> 1);
    layout[5] = 35 * layout[0] / 100;
    layout[8] = 240 * layout[0] / 100;
    layout[9] = 204 * layout[0] / 100;
    layout[12] = (layout[9] * 5 + 40) / 80;
    layout[47] = 30 * layout[0] / 100;
    layout[48] = 60 * layout[0] / 100;
    layout[6] = 0;
    layout[7] = layout[48];
    layout[10] = (layout[6] + (layout[8] >> 1));
    layout[11] = (layout[7] + (layout[9] >> 1));
    layout[16] = 120 * layout[0] / 100;
    layout[17] = layout[1] / 20;
    layout[18] = 86;
    layout[19] = (layout[2] - 48);
    layout[20] = 4;
    layout[21] = 38 * layout[0] / 100;
    layout[22] = 35 * layout[0] / 100;
    layout[27] = 217 - layout[22];
    layout[29] = 30 * layout[0] / 100;
    layout[30] = 30 * layout[0] / 100;
    layout[23] = 90 * layout[0] / 100;
    layout[24] = 50 * layout[0] / 100;
    layout[25] = 21;
    layout[26] = (layout[23] + layout[22] +
      (layout[29] * 3 / 4) * 2 + layout[29] + layout[25]);
    layout[28] = (layout[23] + layout[22] +
      (layout[29] * 3 / 4) * 2 + layout[29] + layout[25] * 4);
    layout[31] = (layout[1] / 2);
    layout[32] = 140;
    layout[33] = 105;
    layout[34] = (layout[2] >> 1);
    layout[35] = ((layout[2] >> 1) - (layout[22] << 1));
    layout[36] = layout[1] * 96 / 100;
    layout[40] = layout[1];
    layout[41] = (layout[2] - layout[22] - (layout[22] / 2));
    layout[37] = layout[2] * 6 / 8;
    layout[38] = (layout[2] - layout[37] >> 1);
    layout[39] = 30;
    layout[42] = 10;
    layout[43] = (layout[8] + layout[6]);
    layout[44] = 14;
    layout[45] = (layout[9] + layout[7]);
    layout[46] = (layout[2] - layout[22] - layout[45]);
    // This keeps the area below the board at least layout[44] pixels high by shrinking layout[45].
    // With these values layout[46] = 432 - 35 - 264 = 133, so the clamp does not fire.
    if (layout[46] < layout[44]) {
      layout[45] -= (layout[44] - layout[46]);
      layout[46] = layout[44];
    }
    layout[15] = (layout[2] - layout[48] - layout[22]);
    layout[49] = 2;
    layout[50] = 1;
    layout[51] = 4;
    layout[52] = 2;
    layout[53] = 2;
    layout[54] = 8 * layout[0] / 100;

    layout[55] = layout[53];
    layout[56] = 6 * layout[0] / 100;
    layout[57] = 4 * layout[0] / 100;
    layout[58] = 4 * layout[0] / 100;
    layout[59] = 19 * layout[0] / 100;
    layout[60] = 18 * layout[0] / 100;
    layout[61] = layout[8] / 20;
    layout[62] = (layout[8] << 2) / 5;
    layout[63] = 15;
    layout[64] = 4;
    layout[65] = layout[60];
    layout[66] = layout[1] / 40;
    layout[67] = layout[1] - (layout[66] << 1);
    layout[68] = 6;
    layout[69] = 240;
    layout[70] = 63;
    layout[71] = layout[69] * 97 / 100;
  }

  /**
   * Creates 12 zeroed slots for scores and unlock flags, one per level and stage at index level *
   * 4 + stage. Example: level 2, stage 3 uses index 11.
   */
  private static void resetScores()
  {
    highScores = new int[12];
    spriteYs = new int[12];

    if (highScores != null) {
      for (int i = 0; i < 12; i++)
        highScores[i] = 0;
    }
    if (spriteYs != null)
      for (int i = 0; i < 12; i++)
        spriteYs[i] = 0;
  }

  /**
   * Allocates the arrays on first use, so it can be read before any save exists.
   */
  private static int getScore(int paramInt1, int paramInt2)
  {
    if (highScores == null) {
      resetScores();
    }
    return highScores[((paramInt1 << 2) + paramInt2)];
  }

  /**
   * Stores and saves only a strictly higher score; equal or lower scores change nothing.
   */
  public static void updateScore(int paramInt1, int paramInt2, int paramInt3)
  {
    if (highScores == null) {
      resetScores();
    }
    if (paramInt3 > highScores[((paramInt1 << 2) + paramInt2)]) {
      highScores[((paramInt1 << 2) + paramInt2)] = paramInt3;
      saveProgress();
    }
  }

  /**
   * A stage counts as unlocked when its spriteYs slot is 1. The null check on highScores also
   * creates spriteYs, because resetScores allocates both.
   */
  private static boolean isUnlocked(int paramInt1, int paramInt2) {
    if (highScores == null) {
      resetScores();
    }
    if (spriteYs[((paramInt1 << 2) + paramInt2)] == 1) {
      return true;
    }
    return false;
  }

  /**
   * Saves only on the first unlock; a repeated call does nothing.
   */
  public static void unlock(int paramInt1, int paramInt2)
  {
    if (highScores == null) {
      resetScores();
    }
    if (spriteYs[((paramInt1 << 2) + paramInt2)] == 0) {
      spriteYs[((paramInt1 << 2) + paramInt2)] = 1;
      saveProgress();
    }
  }

  /**
   * Zeroes the scores but keeps the unlock flags, and saves even when nothing changed.
   */
  public static void clearScores() {
    if (highScores != null) {
      for (int i = 0; i < 12; i++) {
        highScores[i] = 0;
      }
    }
    saveProgress();
  }

  /**
   * Writes 12 entries, each a writeInt score followed by one flag byte, then stores the stream as
   * record 1.
   */
  private static void saveProgress() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    if ((highScores == null) || (spriteYs == null)) {
      resetScores();
    }

    for (int i = 0; i < 12; i++) {
      writeInt(stream, highScores[i]);
      stream.write((byte)spriteYs[i]);
    }
    try
    {
      stream.flush();
      writeRecord(1, stream);
      stream.close();
    } catch (Exception localException) {
      return;
    }
  }

  /**
   * Starts 17 achievement flags, 2 counters and an empty notification queue.
   */
  private static void initAchievements() {
    achieved = new byte[17];
    for (int i = 0; i < 17; i++)
      achieved[i] = 0;
    counters = new int[2];
    for (int i = 0; i < 2; i++)
      counters[i] = 0;
    inputHistory = new byte[10];
    resetPending();
    isDirty = false;
  }

  /**
   * Empties the queue by marking every slot -1 and stops any popup that is showing.
   */
  public static void resetPending()
  {
    if (inputHistory != null) {
      for (int i = 0; i < 10; i++) {
        inputHistory[i] = -1;
      }
    }
    historyHead = 0;
    historyTail = 0;
    popupTimer = 0;
  }

  /**
   * The flag is always set, even when the queue is full and the popup is dropped.
   */
  private static void achieve(int id)
  {
    achieved[id] = 1;
    if (achievedTimes[id] == 0L) {
      achievedTimes[id] = System.currentTimeMillis();
    }
    // notification queue is full
    if ((10 + historyTail - historyHead) % 10 == 9) {
      return;
    }
    inputHistory[historyTail] = (byte)id;
    // The timer starts only when the queue was empty, so a popup already showing is not restarted.
    if (historyHead == historyTail) {
      popupTimer = 4000;
    }
    historyTail = (byte)((historyTail + 1) % 10);
    isDirty = true;
  }

  /**
   * Draws a frame centred at 120 + x. The text id is the achievement id plus 2.
   */
  private static void drawNotification(Graphics graphics, int x, int width)
  {
    drawFrame(graphics, 120 - width / 2 + x, TowerGame.panelTop, width, 90 * layout[5] / 100);
    drawTextById(graphics, inputHistory[historyHead] + 2, x + 120, TowerGame.panelTop + 90 * layout[5] / 100 / 2, 3);
  }

  /**
   * The position is linear in the remaining time. Example with width 100: 43 at 4000 ms, 323 at
   * 2667 ms and 604 at 1333 ms.
   */
  private static int notifyY(int time, int width)
  {
    return 240 + width * 6 - (240 + width * 6) * time / 4000 + width / 2 - 7;
  }

  /**
   * The popup has three phases. Above 2667 ms it slides in, with an offset running from negative
   * up to 0 (from -280 at width 100). Between the thresholds it stays still while popupX records
   * the position. At or below 1333 ms it slides out by the distance past popupX.
   */
  public static void drawAchievements(Graphics graphics)
  {
    if (popupTimer > 0) {
      setTileSet(0);
      // 14 pixels of padding are added to the text width.
      int width = measureWidth(getPage(inputHistory[historyHead] + 2)) + 14;
      int y = notifyY(popupTimer, width);
      if (popupTimer >= 2667)
      {
        drawNotification(graphics, y - notifyY(2667, width), width);
        return;
      }if (popupTimer <= 1333) {
        drawNotification(graphics, y - popupX, width);
        return;
      }
      drawNotification(graphics, 0, width);
      popupX = y;
    }
  }

  /**
   * Wave milestones 9, 19 and the last row award achievements 1, 2 and 3 while hit points remain.
   * Achievements 4 to 6 need every other stage of the current level unlocked; the current stage is
   * skipped because it is the one being finished.
   */
  public static void checkAchievements() {
    if (TowerGame.waveIndex == 9) {
      if ((achieved[1] == 0) && (TowerGame.hitPoints > 0)) {
        achieve(1);
      }
    } else if (TowerGame.waveIndex == 19) {
      if ((achieved[2] == 0) && (TowerGame.hitPoints > 0)) {
        achieve(2);
      }
    } else if (TowerGame.waveIndex == UnitData.rowCount - 1) {
      if ((achieved[3] == 0) && (TowerGame.hitPoints > 0)) {
        achieve(3);
      }

      if (TowerGame.finalWave) {
        if (achieved[7] == 0) {
          achieve(7);
        }

        if (achieved[0] == 0) {
          // The flag becomes true when any active entity (field 1 equal to 1) has type 5;
          // achievement 0 is given only when none does.
          boolean everyC5 = false;
          for (int i = 0; i < 38; i++) {
            if ((Board.entities[i][1] == 1) && 
              (Board.entities[i][2] == 5)) {
              everyC5 = true;
              break;
            }

          }

          if (!everyC5) {
            achieve(0);
          }
        }

      }

      if (TowerGame.level == 0) {
        if ((achieved[4] == 0) && (TowerGame.hitPoints > 0)) {
          boolean allStages = true;
          for (int i = 0; i < 4; i++) {
            if ((i != TowerGame.stage) && (!isUnlocked(0, i))) {
              allStages = false;
              break;
            }

          }

          if (allStages)
            achieve(4);
        }
      }
      else if (TowerGame.level == 1) {
        if ((achieved[5] == 0) && (TowerGame.hitPoints > 0)) {
          boolean allStages = true;
          for (int i = 0; i < 4; i++) {
            if ((i != TowerGame.stage) && (!isUnlocked(1, i))) {
              allStages = false;
              break;
            }

          }

          if (allStages)
            achieve(5);
        }
      }
      else if ((TowerGame.level == 2) && 
        (achieved[6] == 0) && (TowerGame.hitPoints > 0)) {
        boolean allStages = true;
        for (int i = 0; i < 4; i++) {
          if ((i != TowerGame.stage) && (!isUnlocked(2, i))) {
            allStages = false;
            break;
          }

        }

        if (allStages)
          achieve(6);
      }

    }

    // typesMask sets one bit per type among active entities, and full needs all
    // GameLevel.baseCount bits (baseCount 3 gives 7). An entity counts as strong when field 3
    // equals its type's slot size minus 1.
    if ((achieved[12] == 0) || (achieved[14] == 0)) {
      int typesMask = 0;
      int full = (1 << GameLevel.baseCount) - 1;
      int strong = 0;
      for (int i = 0; i < 38; i++) {
        if (Board.entities[i][1] == 1) {
          int type = Board.entities[i][2];
          typesMask |= 1 << type;
          if (Board.entities[i][3] == GameLevel.slotSizes[type] - 1) {
            strong++;
          }
        }
      }
      if ((achieved[12] == 0) && (typesMask == full)) {
        achieve(12);
      }
      if ((achieved[14] == 0) && (strong >= 5)) {
        achieve(14);
      }
    }

    int bit;
    // Bit (level * 2 + selectedTower) marks a level and tower pair played outside auto mode.
    // Example: level 2 with tower 1 sets bit 5, worth 32. The value 63 means all six pairs.
    if ((achieved[13] == 0) && (!TowerGame.isAutoMode()) && ((counters[0] & (bit = 1 << (TowerGame.level << 1) + TowerGame.selectedTower)) == 0))
    {
      counters[0] |= bit;
      isDirty = true;
      if (counters[0] == 63) {
        achieve(13);
      }
    }
    if ((achieved[15] == 0) && (counters[1] >= 1000)) {
      achieve(15);
    }
    // Saves at most once per call, and only when something changed.
    if (isDirty) {
      saveStats();
      isDirty = false;

      saveTimeData();
    }
  }

  /**
   * Checks score-based achievements. Achievement 10 needs 10000 on the current stage and 8 needs
   * all 12 stages unlocked. Achievements 9 and 11 need score totals of 50000 and 100000, and both
   * can be awarded in the same call. Unlike checkAchievements, this saves stats only.
   */
  public static void checkTotals()
  {
    if ((achieved[10] == 0) && (TowerGame.hitPoints > 0) && 
      (getScore(TowerGame.level, TowerGame.stage) >= 10000)) {
      achieve(10);
    }

    if ((achieved[8] == 0) && (TowerGame.hitPoints > 0)) {
      boolean all = true;
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 4; j++) {
          if (!isUnlocked(i, j)) {
            all = false;
            break;
          }

        }

        // The inner break leaves only the stage loop, so this test also stops the level loop.
        if (!all) {
          break;
        }
      }

      if (all) {
        achieve(8);
      }
    }

    if ((achieved[9] == 0) || (achieved[11] == 0)) {
      int total = 0;
      for (int i = 0; i < 3; i++)
        for (int j = 0; j < 4; j++)
          total += getScore(i, j);
      if ((achieved[9] == 0) && (total >= 50000)) {
        achieve(9);
      }
      if ((achieved[11] == 0) && (total >= 100000)) {
        achieve(11);
      }
    }
    if (isDirty) {
      saveStats();
      isDirty = false;
    }
  }
}

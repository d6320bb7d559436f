/*
 * DataReader is a full-screen Canvas. It paints one text page inside a framed box over a white and
 * gradient background, and scrolls the text when it is too tall. It also keeps a running play-time
 * total and builds the text for numbered placeholders from game state held in other classes.
 * drawScreen hands off to drawListWithScroll, which fetches the page, sets the soft-key icons and
 * tile set, measures the lines and then draws either a fixed box or a scrolling one. The scroll
 * position lives in the shared static anim, so each repaint advances it by one step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class DataReader extends Canvas implements GameConstants, Runnable {
   private static int[] menuIds = new int[]{0, 1, 2, 3, 6, 7, 8, 9, 15, 18};
   private static byte flags2;
   public static int rowHeight;
   private static byte[] buffer2;
   private static short[][] animations;
   private static FrameSet[] entities;
   private static short[][] compiledPages;
   private static short[][] bankC;
   private static byte commandCount = 0;
   private static BackgroundTask indexTable;
   private static long keysTapped;
   public static boolean hasSavedGame;
   public static String currentSong;
   public static String errorText;
   public static boolean hasNote;
   private static int coins;
   private static crystaldef midlet;
   private static int counter;
   public static boolean canRetry;
   public static String[] labels;
   /**
    * Holds -1 while play-time tracking is off; updatePlayTime then skips the total.
    */
   private static long playTimeSeconds;
   /**
    * Wall-clock reference for updatePlayTime, in milliseconds since the epoch.
    */
   private static long lastStatsMillis;
   /**
    * Scroll offset in pixels for the scrolling text box. It persists across repaints and goes back
    * to 0 only when the scroll ends.
    */
   private static int anim;
   /**
    * drawListWithScroll skips the HUD when this is 114 or 80 and commandCount is zero.
    */
   private static int animPhase;
   public static int[] layout;
   static int[][] gridTable;
   /**
    * getMenuText subtracts 1063 from this and uses the result to pick a letter prefix.
    */
   public static int musicOffset;


   // Adds the seconds elapsed since the last call, clamped to [0, 863999940].
   private static void updatePlayTime() {
      long currentTime = System.currentTimeMillis();
      // The timestamp below is refreshed even while tracking is off, so switching tracking on
      // later does not count the idle gap.
      if(playTimeSeconds != -1L) {
         // Integer division truncates. For example, 2500 ms since the last call adds 2 seconds,
         // and the 500 ms remainder is not carried over because lastStatsMillis is reset. A clock
         // that moved backwards would give a negative total, which is clamped to 0.
         playTimeSeconds = playTimeSeconds + (currentTime - lastStatsMillis) / 1000L < 0L?0L:(playTimeSeconds + (currentTime - lastStatsMillis) / 1000L > 863999940L?863999940L:playTimeSeconds + (currentTime - lastStatsMillis) / 1000L);
      }

      lastStatsMillis = currentTime;
   }

   /**
    * Always uses the alternate tile set and ignores the returned box top.
    */
   public static void drawScreen(Graphics g, int pageId, int leftKey, int rightKey) {
      drawListWithScroll(g, pageId, leftKey, rightKey, true);
   }

   /**
    * Returns the box top used in the scrolling branch, or 108 when the text fits, even if the
    * fixed box was moved up.
    */
   public static int drawListWithScroll(Graphics g, int pageId, int leftKey, int rightKey, boolean useAltTiles) {
      short[] page = getPage(pageId);
      int right = rightKey;
      int left = leftKey;
      boolean altTiles = useAltTiles;
      short[] text = page;
      Graphics gfx = g;
      setIcons(left, right);
      if(altTiles) {
         setTileSet(1);
      } else {
         setTileSet(0);
      }

      // The whole 240x432 screen is reset to white before the gradient and box go on top, so
      // nothing from the previous frame shows.
      gfx.setClip(0, 0, 240, 432);
      gfx.setColor(16777215);
      gfx.fillRect(0, 0, 240, 432);
      fillGradient(gfx, 0, 240, 216, 432, 16777215, 14799281);
      // The box is widened by layout[20] on each side so the inner text width stays 210. With
      // layout[20] = 5, boxX = 10, boxWidth = 220 and countLines gets 210.
      int boxX = 15 - layout[20];
      int boxY = 108;
      int boxWidth = 210 + 2 * layout[20];
      int lineCount = countLines(text, boxWidth - 2 * layout[20]);
      int boxHeight;
      // The box is at least 216 px tall. With rowHeight 20, 15 lines give 300 and 8 lines stay at
      // 216.
      if(216 >= lineCount * rowHeight) {
         boxHeight = 216;
      } else {
         boxHeight = lineCount * rowHeight;
      }

      // The tallest visible area is the screen minus layout[22] and one and a half rows. With
      // layout[22] = 30 and rowHeight 20, that is 432 - 30 - 30 = 372, so a 300 px box fits and a
      // 400 px box scrolls.
      if(boxHeight > 432 - layout[22] - 3 * rowHeight / 2) {
         int visibleHeight;
         // If a box starting at y 108 would run past 432 - layout[22], it is moved up to end
         // there. With the numbers above, 372 + 108 = 480 > 402, so boxY becomes 402 - 372 = 30.
         if((visibleHeight = 432 - layout[22] - 3 * rowHeight / 2) + 108 > 432 - layout[22]) {
            boxY = 432 - layout[22] - visibleHeight;
         }

         drawFrame(gfx, boxX, boxY, boxWidth, visibleHeight);
         // Text taller than the box scrolls up one pixel per frame, then restarts.
         if(visibleHeight + anim < (lineCount + 1) * rowHeight) {
            ++anim;
            // The clip trims half a row at the top and bottom, so lines slide in and out beneath
            // the frame edges rather than over them.
            gfx.setClip(0, boxY + rowHeight / 2, 240, visibleHeight - rowHeight);
            drawLinesFrom(gfx, text, boxX + layout[20], boxY + rowHeight - anim, boxWidth - 2 * layout[20], visibleHeight, 0, 3);
            gfx.setClip(0, 0, 240, 432);
         } else {
            anim = 0;
         }
      } else {
         int height = boxHeight;
         int width = boxWidth;
         int top = 108;
         int x = boxX;
         short[] lines = text;
         Graphics frameGfx = gfx;
         // This repeats the bottom alignment for a box that needs no scrolling.
         if(height + 108 > 432 - layout[22]) {
            top = 432 - layout[22] - height;
         }

         drawFrame(frameGfx, x, top, width, height);
         drawLinesFrom(frameGfx, lines, x + layout[20], top, width - 2 * layout[20], height, 0, 3);
      }

      if(animPhase != 114 && animPhase != 80 || commandCount != 0) {
         drawHud(gfx);
      }

      return boxY;
   }

   /**
    * Cases that return getPage hand back a stored page directly. All other cases build a plain
    * string that is encoded at the end, and unknown ids yield an encoded empty string.
    */
   private static short[] getMenuText(int id) {
      String text = "";
      switch(id) {
      case 0:
         return getPage(41);
      case 1:
         text = "5";
         break;
      case 2:
         text = "*";
         break;
      case 3:
         text = "";
         break;
      case 4:
         text = "";
         String version = "";

         try {
            // getAppProperty returns null for a missing property, so trim throws and the catch
            // leaves version empty.
            version = ((MIDlet)midlet).getAppProperty("MIDlet-Version").trim();
         } catch (Exception e) {
            ;
         }

         boolean hasInternal;
         try {
            text = ((MIDlet)midlet).getAppProperty("Internal-Version").trim();
            hasInternal = true;
         } catch (Exception e) {
            hasInternal = false;
         }

         // With version "1.0" and an internal version "42", the result is "1.0, 42". An empty or
         // missing internal version leaves only "1.0".
         if(hasInternal && text.length() > 0) {
            text = version + ", " + text;
         } else {
            text = version;
         }
         break;
      case 8:
         // The letter depends on musicOffset - 1063, which must be 0 to 6; any other value leaves
         // the text empty. The number shown is gridTable[0][0] + 1, so the display is one-based.
         if(musicOffset - 1063 == 0) {
            text = "W" + (gridTable[0][0] + 1);
         } else if(musicOffset - 1063 == 1) {
            text = "V" + (gridTable[0][0] + 1);
         } else if(musicOffset - 1063 == 3) {
            text = "A" + (gridTable[0][0] + 1);
         } else if(musicOffset - 1063 == 2 || musicOffset - 1063 == 4 || musicOffset - 1063 == 6) {
            text = "O" + (gridTable[0][0] + 1);
         } else if(musicOffset - 1063 == 5) {
            text = "B" + (gridTable[0][0] + 1);
         }
         break;
      case 9:
         // The page index is 214 + column + row * 4. With gridTable[0][0] = 2 and gridTable[0][1]
         // = 1, that is 214 + 1 + 8 = 223.
         return getPage(214 + gridTable[0][1] + (gridTable[0][0] << 2));
      case 10:
         text = gridTable[0][2] + 1 + "";
         break;
      case 11:
         if(musicOffset - 1063 == 0) {
            text = "W" + (gridTable[1][0] + 1);
         } else if(musicOffset - 1063 == 1) {
            text = "V" + (gridTable[1][0] + 1);
         } else if(musicOffset - 1063 == 3) {
            text = "A" + (gridTable[1][0] + 1);
         } else if(musicOffset - 1063 == 2 || musicOffset - 1063 == 4 || musicOffset - 1063 == 6) {
            text = "O" + (gridTable[1][0] + 1);
         } else if(musicOffset - 1063 == 5) {
            text = "B" + (gridTable[1][0] + 1);
         }
         break;
      case 12:
         return getPage(214 + gridTable[1][1] + (gridTable[1][0] << 2));
      case 13:
         text = gridTable[1][2] + 1 + "";
         break;
      case 14:
         text = lookupValue(TowerGame.scoreBase, GameState.count() - 1) + "";
         break;
      case 15:
         // The stat is scaled by a percentage using integer division. A stat of 50 with scale 120
         // shows 60, and 33 with scale 50 shows 16.
         text = UnitData.unitStats[UnitData.lastUnit][4] * Board.difficultyScale[TowerGame.levelIndex] / 100 + "";
         break;
      case 16:
         return getPage(SpriteData.spriteIds[Board.selectedType]);
      case 17:
         text = Board.selectedSlot + 1 + "";
         break;
      case 18:
         return getPage(UnitData.unitStats[UnitData.lastUnit][0]);
      case 19:
         return getPage(UnitData.unitStats[UnitData.lastUnit][0] + 1);
      case 20:
         text = TowerGame.lastDamage + "";
         break;
      case 21:
         text = TowerGame.unitCounts[UnitData.lastUnit] + "";
         break;
      case 22:
         text = Board.pendingCount + "";
         break;
      case 23:
         text = "[" + getPageText(59) + " " + getPageText(60) + " " + "5" + "]";
         break;
      case 24:
         text = "[" + getPageText(50) + " " + getPageText(60) + " " + "4" + "]";
         break;
      case 25:
         text = "[" + getPageText(51) + " " + getPageText(60) + " " + "6" + "]";
         break;
      case 26:
         text = "[" + getPageText(48) + " " + getPageText(60) + " " + "2" + "]";
         break;
      case 27:
         text = "[" + getPageText(49) + " " + getPageText(60) + " " + "8" + "]";
         break;
      case 28:
         text = "[" + getPageText(70) + "]";
         break;
      case 29:
         text = "[0]";
         break;
      case 30:
         text = getPageText(87) + " [" + "*" + "].";
         break;
      case 31:
         // GameState.valueAt(28) is used as a one-based row into gridTable. A row whose first
         // entry is -1 yields a bare newline.
         if(gridTable[GameState.valueAt(28) - 1][0] == -1) {
            text = "\n";
         } else {
            text = getPageText(229);
         }
         break;
      case 32:
         // Once waveIndex reaches the last row, page 151 replaces the unit page.
         if(TowerGame.waveIndex >= UnitData.rowCount - 1) {
            return getPage(151);
         }

         return getPage(UnitData.unitStats[UnitData.lastUnit][0]);
      case 33:
         if(TowerGame.waveIndex >= UnitData.rowCount - 1) {
            return getPage(151);
         }

         text = UnitData.spawnSlots[TowerGame.waveIndex][1 + UnitData.waveOffset * UnitData.rowStride] + "";
         break;
      case 35:
         return getPage(TowerGame.waveLabels[TowerGame.selectedTower][0]);
      case 36:
         text = getPageText(91);
         break;
      case 51:
         text = "";
         break;
      case 54:
         if(hasNote) {
            return getPage(61);
         }

         return getPage(62);
      case 55:
         if(currentSong != null) {
            return encodeString(currentSong);
         }

         return getPage(437);
      case 56:
         if(errorText != null) {
            return getPage(438);
         }

         return getPage(437);
      case 58:
         if(hasSavedGame) {
            return getPage(449);
         }

         return getPage(448);
      case 61:
         return getPage(437);
      case 62:
         text = "*";
         break;
      case 63:
         text = coins + "";
         break;
      case 64:
         text = Board.actionRows[0][0] + "";
         break;
      case 65:
         text = Board.actionRows[0][1] + "";
         break;
      case 66:
         text = Board.actionRows[0][2] + "";
         break;
      case 67:
         text = Board.actionRows[0][3] + "";
         break;
      case 68:
         text = Board.actionRows[1][0] + "";
         break;
      case 69:
         text = Board.actionRows[1][1] + "";
         break;
      case 70:
         text = Board.actionRows[1][2] + "";
         break;
      case 71:
         text = Board.actionRows[1][3] + "";
         break;
      case 72:
         text = Board.actionRows[2][0] + "";
         break;
      case 73:
         text = Board.actionRows[2][2] + "";
         break;
      case 74:
         text = Board.actionRows[3][0] + "";
         break;
      case 75:
         text = Board.actionRows[3][1] + "";
         break;
      case 76:
         text = Board.actionRows[3][2] + "";
         break;
      case 77:
         text = Board.actionRows[3][3] + "";
         break;
      case 78:
         text = Board.actionRows[4][0] + "";
         break;
      case 79:
         text = Board.actionRows[4][1] + "";
         break;
      case 80:
         text = Board.actionRows[4][2] + "";
         break;
      case 81:
         text = Board.actionRows[4][3] + "";
         break;
      case 82:
         // The stored value counts hundredths and is shown as a whole part and a remainder joined
         // by a dot, so 250 becomes "2.50".
         text = Board.actionRows[5][0] / 100 + "." + (Board.actionRows[5][0] % 100 < 10 ? "0" : "") + Board.actionRows[5][0] % 100;
         break;
      case 83:
         text = Board.actionRows[5][2] / 100 + "." + (Board.actionRows[5][2] % 100 < 10 ? "0" : "") + Board.actionRows[5][2] % 100;
         break;
      case 84:
         text = "\u00b6";
         break;
      case 85:
         text = getPageText(102);
         break;
      case 86:
         text = getPageText(85);
         break;
      case 87:
         text = getPageText(86);
         break;
      case 88:
         // Without canRetry the retry line is blank instead of showing page 195.
         if(canRetry) {
            text = getPageText(195);
         } else {
            text = "";
         }
         break;
      case 89:
         if(canRetry) {
            text = getPageText(196);
         } else {
            text = "";
         }
         break;
      default:
         text = "";
         break;
      }

      // Every case that builds a plain string ends here and is encoded into the same short[] form
      // that getPage returns.
      return encodeString(text);
   }

}

/*
 * Holds the game's shared state in static fields, and most of it is set up by initGame, which runs
 * once. initGame sizes the layout table from screenWidth and screenHeight, loads saved records,
 * reads application properties and resets Menu, so those screen fields and midlet must be set
 * before it runs. getMenuText turns a menu placeholder index into encoded text, either from a
 * catalogue entry through getEntry or by formatting live values from Board, Wave, Menu and
 * TowerDefenseScreen. The three pending-state methods keep a requested state in animSpeed and a
 * current state in animFrame, and run entry actions when the request is applied. drawTiledImage
 * fills a rectangle with one color from a reusable pixel block.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Display extends Canvas
  implements Callback, Runnable
{
  private static int[] rangeBounds = new int[] { 0, 18 };
  private static String archiveName;
  private static byte[] dataBlockC;
  private static short[] codeTable;
  private static short[] frameOffsets;
  private static short[][] bankShorts;
  private static short[][] entryRefs;
  private static short[][] entryData;
  private static Player player;
  private static GameTask currentEffect;
  private static Display instance;
  public static int dirtyFlags;
  public static int screenWidth;
  public static int screenHeight;
  public static long elapsedTicks;
  public static boolean debugMode;
  public static int difficulty;
  public static boolean bestScoreSet;
  public static String playerName;
  public static String inputText;
  public static boolean canSubmit;
  private static Hashtable cache;
  private static int lastError;
  private static crystaldef midlet;
  public static int bonusCount;
  public static int bonusTimer;
  public static int firstRun;
  public static boolean isMenuOpen;
  public static int errorCode;
  public static int currentIndex;
  /**
   * Guard for initGame: once it is set, later calls return at once and keep the loaded records and
   * allocated arrays.
   */
  private static boolean dirty;
  public static boolean hasCheat;
  public static boolean hasCharacter;
  public static boolean gameOver;
  public static boolean downPressed;
  public static String[] szLeaderBoardNames;
  public static int[] charCodes;
  public static int requestState;
  public static boolean capsLock;
  public static String currentString;
  public static int entriesPerChunk;
  public static int maxEntries;
  private static long elapsedSeconds;
  private static long lastFrameTime;
  private static long deltaTime;
  public static int[] counters;
  private static int[] backupScores;
  public static Sprite[] sprites;
  private static Sprite currentMenu;
  private static int menuDepth;
  private static int auxCounter;
  /**
   * Current state; it changes only when a pending value in animSpeed is committed or applied.
   */
  private static int animFrame;
  /**
   * Pending state requested by setPendingState; it equals animFrame when nothing is waiting.
   */
  private static int animSpeed;
  public static Image backgroundImage;
  public static int imageWidth;
  public static int imageHeight;
  public static Graphics screenGraphics;
  private static TowerDefenseScreen screen;
  public static int renderFlags;
  private static int cameraX;
  /**
   * Used by drawTiledImage as a 64x64 (4096-int) ARGB block that holds a single color; it stays
   * null until the first fill.
   */
  private static int[] cameraPos;
  /**
   * Color last written into cameraPos, so repeated fills with the same color skip the 4096-element
   * rewrite.
   */
  private static int cameraY;
  private static boolean menuBusy;
  private static int blink;
  public static boolean debugMode2;
  private static int colorA;
  private static int colorB;
  private static int colorC;
  private static int colorD;
  private static int animStep;
  private static int animStep2;
  private static boolean animating;
  static boolean ended;
  public static byte[] rawBytes;
  private static int charIndex;
  private static int charIndex2;
  /**
   * 73 layout values built in initGame; slot 0 is a percent scale of 100 that most sizes are
   * multiplied by.
   */
  public static int[] layoutMetrics;
  static byte[] achievements;
  static int[] savedInts;
  static int[][] frameTable;
  public static int introOffset;
  public static boolean inputLocked2;
  static boolean flagO;
  static boolean flagP;
  static boolean exitAfterSave;
  private static long[] savedLongs;
  static int currentCommand;

  /**
   * Maps a placeholder index to encoded text. Catalogue-backed cases return getEntry results
   * directly. The others build a String and pass it through encodeString at the end, so every
   * caller gets the same short[] form.
   */
  private static short[] getMenuText(int index)
  {
    short[] text = null;
    String str = "";
    switch (index)
    {
    case 0:
      return getEntry(41);
    case 1:
      str = Integer.toString(5);
      break;
    case 2:
      str = "*";
      break;
    case 3:
      str = "";
      break;
    // The version comes from the MIDlet-Version property; a missing property makes trim throw, and
    // the catch leaves an empty string.
    case 4:
      try
      {
        str = ((MIDlet)midlet).getAppProperty("MIDlet-Version").trim();
      }
      catch (Exception ex)
      {
        str = "";
      }
      // Stays 1 only if Internal-Version was read and trimmed without an exception. When it is
      // also non-empty it is appended after a comma, so "1.0" and "b3" give "1.0, b3".
      int internalFound = 1;
      String str2 = null;
      try
      {
        str2 = ((MIDlet)midlet).getAppProperty("Internal-Version").trim();
      }
      catch (Exception ex)
      {
        internalFound = 0;
      }
      if ((internalFound != 0) && (str2.length() > 0))
      {
        StringBuffer s1 = new StringBuffer();
        s1.append(str);
        s1.append(", ");
        s1.append(str2);
        str = s1.toString();
      }
      break;
    // The letter prefix is chosen by introOffset minus 1063: 0 gives W, 1 gives V, 3 gives A, 2, 4
    // and 6 give O, 5 gives B, and any other value leaves the text empty. The number is
    // frameTable[0][0] plus one, so 1064 with a stored 2 gives "V3".
    case 8:
      if (introOffset - 1063 == 0)
      {
        StringBuffer s2 = new StringBuffer();
        s2.append("W");
        s2.append(frameTable[0][0] + 1);
        str = s2.toString();
      }
      else if (introOffset - 1063 == 1)
      {
        StringBuffer s3 = new StringBuffer();
        s3.append("V");
        s3.append(frameTable[0][0] + 1);
        str = s3.toString();
      }
      else if (introOffset - 1063 == 3)
      {
        StringBuffer s4 = new StringBuffer();
        s4.append("A");
        s4.append(frameTable[0][0] + 1);
        str = s4.toString();
      }
      else if ((introOffset - 1063 != 2) && (introOffset - 1063 != 4) && (introOffset - 1063 != 6))
      {
        if (introOffset - 1063 == 5)
        {
          StringBuffer s5 = new StringBuffer();
          s5.append("B");
          s5.append(frameTable[0][0] + 1);
          str = s5.toString();
        }
      }
      else
      {
        StringBuffer s6 = new StringBuffer();
        s6.append("O");
        s6.append(frameTable[0][0] + 1);
        str = s6.toString();
      }
      break;
    case 9:
      // Each step in frameTable[0][0] moves four entries and column 1 picks within them; 2 and 1
      // give entry 214+8+1 = 223.
      return getEntry(214 + (frameTable[0][0] << 2) + frameTable[0][1]);
    case 10:
      StringBuffer s7 = new StringBuffer();
      s7.append("");
      s7.append(frameTable[0][2] + 1);
      str = s7.toString();
      break;
    // Same letter rules as index 8, applied to row 1 of frameTable.
    case 11:
      if (introOffset - 1063 == 0)
      {
        StringBuffer s8 = new StringBuffer();
        s8.append("W");
        s8.append(frameTable[1][0] + 1);
        str = s8.toString();
      }
      else if (introOffset - 1063 == 1)
      {
        StringBuffer s9 = new StringBuffer();
        s9.append("V");
        s9.append(frameTable[1][0] + 1);
        str = s9.toString();
      }
      else if (introOffset - 1063 == 3)
      {
        StringBuffer s10 = new StringBuffer();
        s10.append("A");
        s10.append(frameTable[1][0] + 1);
        str = s10.toString();
      }
      else if ((introOffset - 1063 != 2) && (introOffset - 1063 != 4) && (introOffset - 1063 != 6))
      {
        if (introOffset - 1063 == 5)
        {
          StringBuffer s11 = new StringBuffer();
          s11.append("B");
          s11.append(frameTable[1][0] + 1);
          str = s11.toString();
        }
      }
      else
      {
        StringBuffer s12 = new StringBuffer();
        s12.append("O");
        s12.append(frameTable[1][0] + 1);
        str = s12.toString();
      }
      break;
    case 12:
      // Same entry arithmetic as index 9, applied to row 1.
      return getEntry(214 + (frameTable[1][0] << 2) + frameTable[1][1]);
    case 13:
      StringBuffer s13 = new StringBuffer();
      s13.append("");
      s13.append(frameTable[1][2] + 1);
      str = s13.toString();
      break;
    case 14:
      StringBuffer s14 = new StringBuffer();
      s14.append("");
      s14.append(getScore(TowerDefenseScreen.level, Menu.currentSelection() - 1));
      str = s14.toString();
      break;
    case 15:
      StringBuffer s15 = new StringBuffer();
      s15.append("");
      // Integer percent scaling that truncates: a wave value of 250 at a level scale of 80 shows
      // 250*80/100 = 200.
      s15.append(Wave.waveTable[Wave.currentWave][4] * Board.levelScale[TowerDefenseScreen.levelIndex] / 100);
      str = s15.toString();
      break;
    case 16:
      return getEntry(Map.mapIds[Board.mapIndex]);
    case 17:
      StringBuffer s16 = new StringBuffer();
      s16.append("");
      s16.append(Board.boardIndex + 1);
      str = s16.toString();
      break;
    case 18:
      return getEntry(Wave.waveTable[Wave.currentWave][0]);
    case 19:
      // Uses the catalogue entry that directly follows the one index 18 shows.
      return getEntry(Wave.waveTable[Wave.currentWave][0] + 1);
    case 20:
      StringBuffer s17 = new StringBuffer();
      s17.append("");
      s17.append(TowerDefenseScreen.lastReward);
      str = s17.toString();
      break;
    case 21:
      StringBuffer s18 = new StringBuffer();
      s18.append("");
      s18.append(TowerDefenseScreen.waveReward[Wave.currentWave]);
      str = s18.toString();
      break;
    case 22:
      StringBuffer s19 = new StringBuffer();
      s19.append("");
      s19.append(Board.pickupCount);
      str = s19.toString();
      break;
    // Builds a bracketed hint from entries 59 and 60 plus a fixed digit, such as "[<59> <60> 5]".
    // Indices 24 to 27 follow the same pattern with other entries and digits.
    case 23:
      StringBuffer s20 = new StringBuffer();
      s20.append("[");
      s20.append(getEntryText(59));
      s20.append(" ");
      s20.append(getEntryText(60));
      s20.append(" ");
      s20.append(Integer.toString(5));
      s20.append("]");
      str = s20.toString();
      break;
    case 24:
      StringBuffer s21 = new StringBuffer();
      s21.append("[");
      s21.append(getEntryText(50));
      s21.append(" ");
      s21.append(getEntryText(60));
      s21.append(" ");
      s21.append(Integer.toString(4));
      s21.append("]");
      str = s21.toString();
      break;
    case 25:
      StringBuffer s22 = new StringBuffer();
      s22.append("[");
      s22.append(getEntryText(51));
      s22.append(" ");
      s22.append(getEntryText(60));
      s22.append(" ");
      s22.append(Integer.toString(6));
      s22.append("]");
      str = s22.toString();
      break;
    case 26:
      StringBuffer s23 = new StringBuffer();
      s23.append("[");
      s23.append(getEntryText(48));
      s23.append(" ");
      s23.append(getEntryText(60));
      s23.append(" ");
      s23.append(Integer.toString(2));
      s23.append("]");
      str = s23.toString();
      break;
    case 27:
      StringBuffer s24 = new StringBuffer();
      s24.append("[");
      s24.append(getEntryText(49));
      s24.append(" ");
      s24.append(getEntryText(60));
      s24.append(" ");
      s24.append(Integer.toString(8));
      s24.append("]");
      str = s24.toString();
      break;
    case 28:
      StringBuffer s25 = new StringBuffer();
      s25.append("[");
      s25.append(getEntryText(70));
      s25.append("]");
      str = s25.toString();
      break;
    case 29:
      str = "[0]";
      break;
    case 30:
      StringBuffer s26 = new StringBuffer();
      s26.append(getEntryText(87));
      s26.append(" [");
      s26.append("*");
      s26.append("].");
      str = s26.toString();
      break;
    case 31:
      // Menu.panelSelection(28) minus one picks the frameTable row; a -1 in its first column gives
      // a bare line break instead of entry 229.
      if (frameTable[Menu.panelSelection(28) - 1][0] == -1) {
        str = "\n";
      } else {
        str = getEntryText(229);
      }
      break;
    case 32:
      // Once waveIndex reaches the last wave (waveTotal - 1), entry 151 replaces the wave text.
      if (TowerDefenseScreen.waveIndex >= Wave.waveTotal - 1) {
        return getEntry(151);
      }
      return getEntry(Wave.waveTable[Wave.currentWave][0]);
    case 33:
      if (TowerDefenseScreen.waveIndex >= Wave.waveTotal - 1) {
        return getEntry(151);
      }
      StringBuffer s27 = new StringBuffer();
      s27.append("");
      // Reads the field after the start of the current column group in this wave's spawn row:
      // group columnIndex at stride columnCount, offset 1.
      s27.append(Wave.spawnTable[TowerDefenseScreen.waveIndex][Wave.columnIndex * Wave.columnCount + 1]);
      str = s27.toString();
      break;
    case 35:
      return getEntry(TowerDefenseScreen.unitIcons[TowerDefenseScreen.selectedSlot][0]);
    case 36:
      str = getEntryText(91);
      break;
    case 51:
      str = "";
      break;
    case 54:
      if (canSubmit) {
        return getEntry(61);
      }
      return getEntry(62);
    case 55:
      // The stored player name is encoded as it stands; without one, entry 437 is shown.
      if (playerName != null) {
        return encodeString(playerName);
      }
      return getEntry(437);
    case 56:
      if (inputText != null) {
        return getEntry(438);
      }
      return getEntry(437);
    case 58:
      if (bestScoreSet) {
        return getEntry(449);
      }
      return getEntry(448);
    case 61:
      return getEntry(437);
    case 62:
      str = "*";
      break;
    case 63:
      StringBuffer s28 = new StringBuffer();
      s28.append("");
      s28.append(lastError);
      str = s28.toString();
      break;
    case 64:
      StringBuffer s29 = new StringBuffer();
      s29.append("");
      s29.append(Board.statTable[0][0]);
      str = s29.toString();
      break;
    case 65:
      StringBuffer s30 = new StringBuffer();
      s30.append("");
      s30.append(Board.statTable[0][1]);
      str = s30.toString();
      break;
    case 66:
      StringBuffer s31 = new StringBuffer();
      s31.append("");
      s31.append(Board.statTable[0][2]);
      str = s31.toString();
      break;
    case 67:
      StringBuffer s32 = new StringBuffer();
      s32.append("");
      s32.append(Board.statTable[0][3]);
      str = s32.toString();
      break;
    case 68:
      StringBuffer s33 = new StringBuffer();
      s33.append("");
      s33.append(Board.statTable[1][0]);
      str = s33.toString();
      break;
    case 69:
      StringBuffer s34 = new StringBuffer();
      s34.append("");
      s34.append(Board.statTable[1][1]);
      str = s34.toString();
      break;
    case 70:
      StringBuffer s35 = new StringBuffer();
      s35.append("");
      s35.append(Board.statTable[1][2]);
      str = s35.toString();
      break;
    case 71:
      StringBuffer s36 = new StringBuffer();
      s36.append("");
      s36.append(Board.statTable[1][3]);
      str = s36.toString();
      break;
    case 72:
      StringBuffer s37 = new StringBuffer();
      s37.append("");
      s37.append(Board.statTable[2][0]);
      str = s37.toString();
      break;
    case 73:
      StringBuffer s38 = new StringBuffer();
      s38.append("");
      s38.append(Board.statTable[2][2]);
      str = s38.toString();
      break;
    case 74:
      StringBuffer s39 = new StringBuffer();
      s39.append("");
      s39.append(Board.statTable[3][0]);
      str = s39.toString();
      break;
    case 75:
      StringBuffer s40 = new StringBuffer();
      s40.append("");
      s40.append(Board.statTable[3][1]);
      str = s40.toString();
      break;
    case 76:
      StringBuffer s41 = new StringBuffer();
      s41.append("");
      s41.append(Board.statTable[3][2]);
      str = s41.toString();
      break;
    case 77:
      StringBuffer s42 = new StringBuffer();
      s42.append("");
      s42.append(Board.statTable[3][3]);
      str = s42.toString();
      break;
    case 78:
      StringBuffer s43 = new StringBuffer();
      s43.append("");
      s43.append(Board.statTable[4][0]);
      str = s43.toString();
      break;
    case 79:
      StringBuffer s44 = new StringBuffer();
      s44.append("");
      s44.append(Board.statTable[4][1]);
      str = s44.toString();
      break;
    case 80:
      StringBuffer s45 = new StringBuffer();
      s45.append("");
      s45.append(Board.statTable[4][2]);
      str = s45.toString();
      break;
    case 81:
      StringBuffer s46 = new StringBuffer();
      s46.append("");
      s46.append(Board.statTable[4][3]);
      str = s46.toString();
      break;
    case 82:
      StringBuffer s47 = new StringBuffer();
      s47.append("");
      // Shown as a fixed-point value in hundredths, so a stored 1234 shows as "12.34".
      s47.append(Board.statTable[5][0] / 100);
      s47.append(".");
      s47.append((Board.statTable[5][0] % 100 < 10 ? "0" : "") + Board.statTable[5][0] % 100);
      str = s47.toString();
      break;
    case 83:
      StringBuffer s48 = new StringBuffer();
      s48.append("");
      s48.append(Board.statTable[5][2] / 100);
      s48.append(".");
      s48.append((Board.statTable[5][2] % 100 < 10 ? "0" : "") + Board.statTable[5][2] % 100);
      str = s48.toString();
      break;
    case 84:
      str = "\u00b6";
      break;
    case 85:
      str = "";
      break;
    case 86:
      str = getEntryText(85);
      break;
    case 87:
      str = getEntryText(86);
      break;
    case 88:
      if (hasCheat) {
        str = getEntryText(195);
      } else {
        str = "";
      }
      break;
    case 89:
      if (hasCheat) {
        str = getEntryText(196);
      } else {
        str = "";
      }
      break;
    // Indices with no case, such as 34 or 37 to 50, give empty text.
    default:
      str = "";
    }
    text = encodeString(str);
    return text;
  }

  /**
   * Sets up the whole game once: resets flags and counters, derives layoutMetrics from the screen
   * size, loads the saved records, resets Menu, creates the offscreen buffer and reads the
   * optional application properties.
   */
  private static void initGame()
  {
    ByteArrayInputStream stream;
    if (dirty) {
      return;
    }
    dirty = true;
    // Clears only the bit with value 4, since -5 is the complement of 4.
    dirtyFlags &= -5;

    isMenuOpen = false;
    hasCheat = false;
    hasCharacter = false;
    elapsedTicks = 0L;
    debugMode = false;
    difficulty = -1;
    // Starting point for frame timing, so the first delta is measured from setup rather than from
    // zero.
    lastFrameTime = System.currentTimeMillis();

    elapsedSeconds = 0L;
    deltaTime = 0L;
    gameOver = false;
    flagO = false;
    flagP = false;
    exitAfterSave = false;
    requestState = 0;

    currentString = null;
    entriesPerChunk = -1;
    maxEntries = 100;
    downPressed = false;
    // 17 longs, paired one-to-one with the 17 achievement bytes read from record 2 below.
    savedLongs = new long[17];
    for (int k = 0; k < 17; k++) {
      savedLongs[k] = 0L;
    }
    counters = new int[32];
    backupScores = new int[32];
    for (int k = 0; k < 32; k++)
    {
      counters[k] = 0;
      backupScores[k] = 0;
    }
    menuDepth = 0;

    layoutMetrics = null;
    // With slot 0 at 100, every "N * scale / 100" size equals N, so slot 5 is 35 and slot 8 is
    // 200.
    layoutMetrics = new int[73];
    layoutMetrics[0] = 100;
    layoutMetrics[1] = screenWidth;
    layoutMetrics[2] = screenHeight;


    layoutMetrics[3] = (layoutMetrics[1] >> 1);
    layoutMetrics[4] = (layoutMetrics[2] >> 1);

    layoutMetrics[5] = (35 * layoutMetrics[0] / 100);
    layoutMetrics[8] = (200 * layoutMetrics[0] / 100);
    layoutMetrics[9] = (170 * layoutMetrics[0] / 100);
    // Scales 5/80 of the area height with rounding: (5*170+40)/80 = 890/80 = 11 in integer
    // division.
    layoutMetrics[12] = ((5 * layoutMetrics[9] + 40) / 80);


    layoutMetrics[47] = (30 * layoutMetrics[0] / 100);
    layoutMetrics[48] = (layoutMetrics[9] / 4);

    // The threshold works out to 2*(30+3+14) = 94. A screen 360 wide leaves 160 spare, so the
    // 200-wide area is centred at x = 80. A screen 240 wide leaves 40, so the area sits flush
    // right at x = 40.
    if (layoutMetrics[1] - layoutMetrics[8] > 2 * (layoutMetrics[47] + layoutMetrics[47] * 12 / 100 + (layoutMetrics[47] * 24 / 100 << 1))) {
      layoutMetrics[6] = ((layoutMetrics[1] - layoutMetrics[8]) / 2);
    } else {
      layoutMetrics[6] = (layoutMetrics[1] - layoutMetrics[8]);
    }
    layoutMetrics[7] = 0;
    // Slots 10 and 11 are the centre of that area; its top (slot 7) is always 0.
    layoutMetrics[10] = (layoutMetrics[6] + (layoutMetrics[8] >> 1));
    layoutMetrics[11] = (layoutMetrics[7] + (layoutMetrics[9] >> 1));

    layoutMetrics[16] = (120 * layoutMetrics[0] / 100);
    layoutMetrics[17] = (layoutMetrics[1] / 22);
    layoutMetrics[18] = 86;
    layoutMetrics[19] = (layoutMetrics[2] - 48);
    layoutMetrics[20] = 4;
    layoutMetrics[21] = (38 * layoutMetrics[0] / 100);

    layoutMetrics[22] = (35 * layoutMetrics[0] / 100);
    layoutMetrics[27] = (217 - layoutMetrics[22]);

    layoutMetrics[29] = (30 * layoutMetrics[0] / 100);
    layoutMetrics[30] = (30 * layoutMetrics[0] / 100);

    layoutMetrics[23] = (92 * layoutMetrics[0] / 100);
    layoutMetrics[24] = (50 * layoutMetrics[0] / 100);
    layoutMetrics[25] = 21;
    // At scale 100 this is 92+35+2*22+30+21 = 222; slot 28 adds three more 21s for 285.
    layoutMetrics[26] = (layoutMetrics[23] + layoutMetrics[22] + 2 * (layoutMetrics[29] * 3 / 4) + layoutMetrics[29] + layoutMetrics[25]);
    layoutMetrics[28] = (layoutMetrics[23] + layoutMetrics[22] + 2 * (layoutMetrics[29] * 3 / 4) + layoutMetrics[29] + 4 * layoutMetrics[25]);

    layoutMetrics[31] = (layoutMetrics[1] / 2);
    layoutMetrics[32] = 140;
    layoutMetrics[33] = 105;
    layoutMetrics[34] = (layoutMetrics[2] >> 1);
    layoutMetrics[35] = ((layoutMetrics[2] >> 1) - 2 * layoutMetrics[22]);
    layoutMetrics[36] = (layoutMetrics[1] * 96 / 100);
    layoutMetrics[40] = layoutMetrics[1];
    layoutMetrics[41] = layoutMetrics[2] - layoutMetrics[22] - layoutMetrics[22] / 2;
    layoutMetrics[37] = (layoutMetrics[2] * 6 / 8);
    // The subtraction binds before the shift, so this is half of the remaining height: 320 high
    // gives slot 37 = 240 and slot 38 = 40.
    layoutMetrics[38] = (layoutMetrics[2] - layoutMetrics[37] >> 1);
    layoutMetrics[39] = 30;

    layoutMetrics[42] = 10;

    layoutMetrics[43] = (layoutMetrics[8] + layoutMetrics[6]);
    layoutMetrics[44] = 14;
    layoutMetrics[45] = (layoutMetrics[9] + layoutMetrics[7]);
    // Slot 46 is the gap between the area bottom and the bar of height slot 22. If it is below 14,
    // the area shrinks to keep 14: at height 200 the gap is -5, so slot 45 drops by 19 to 151.
    layoutMetrics[46] = (layoutMetrics[2] - layoutMetrics[22] - layoutMetrics[45]);
    if (layoutMetrics[46] < layoutMetrics[44])
    {
      layoutMetrics[45] -= layoutMetrics[44] - layoutMetrics[46];
      layoutMetrics[46] = layoutMetrics[44];
    }
    layoutMetrics[15] = (layoutMetrics[2] - layoutMetrics[22]);

    layoutMetrics[49] = 2;
    layoutMetrics[50] = 1;
    layoutMetrics[51] = 4;
    layoutMetrics[52] = 2;

    layoutMetrics[53] = 2;
    layoutMetrics[54] = (8 * layoutMetrics[0] / 100);
    layoutMetrics[55] = (layoutMetrics[53]);
    layoutMetrics[56] = (6 * layoutMetrics[0] / 100);
    layoutMetrics[57] = (4 * layoutMetrics[0] / 100);
    layoutMetrics[58] = (4 * layoutMetrics[0] / 100);
    layoutMetrics[59] = (19 * layoutMetrics[0] / 100);
    layoutMetrics[60] = (18 * layoutMetrics[0] / 100);
    layoutMetrics[61] = (layoutMetrics[8] / 20);
    layoutMetrics[62] = (layoutMetrics[1] << 2) / 5;

    layoutMetrics[63] = 15;
    layoutMetrics[64] = 4;
    layoutMetrics[65] = (layoutMetrics[60]);
    layoutMetrics[66] = (layoutMetrics[1] / 40);
    layoutMetrics[67] = (layoutMetrics[1] - 2 * layoutMetrics[66]);
    layoutMetrics[68] = 6;
    layoutMetrics[69] = 240;
    // 60 on landscape screens, 63 on square or portrait ones.
    layoutMetrics[70] = (screenWidth > screenHeight ? 60 : 63);
    layoutMetrics[71] = (layoutMetrics[69] * 97 / 100);

    menuBusy = true;
    inputLocked2 = false;

    // Tables and saved state load before record 2 is read, and achievements and savedInts are not
    // allocated here, so they must already exist when the loop below writes them.
    initTables();

    loadState();

    // Record 2 holds 17 pairs of an int (narrowed to a byte) and a long, then 2 ints. A missing or
    // empty record is replaced by writing the defaults through flushSettings.
    stream = openRecord(2);
    if ((stream == null) || (stream.available() == 0))
    {
      flushSettings();
    }
    else
    {
      for (int k = 0; k < 17; k++)
      {
        achievements[k] = (byte)readLittleEndianInt(stream);
        savedLongs[k] = readLong(stream);
      }
      for (int k = 0; k < 2; k++) {
        savedInts[k] = readInt(stream);
      }
      // A failed close is ignored; the values have already been read.
      try
      {
        stream.close();
      }
      catch (Exception ex)
      {
      }
    }

    loadScores();

    loadProfile();

    loadScores2();

    colorA = 67;
    colorB = 67;
    colorC = 67;
    colorD = 67;

    animStep = 0;
    animStep2 = 0;

    animating = false;
    ended = false;
    rawBytes = null;
    errorCode = -1;
    currentIndex = -1;

    currentMenu = null;

    backgroundImage = null;
    imageWidth = 0;
    imageHeight = 0;

    cameraX = 0;

    cameraPos = null;
    cameraY = 0;
    blink = 0;

    currentCommand = -1;

    Menu.scrollOffset = 0;
    // Starts the menu slot counter at the bottom edge of the main area (slots 9 plus 7).
    Menu.slotCounter = (layoutMetrics[9] + layoutMetrics[7]);
    Menu.originX = 0;
    Menu.originY = 0;
    Menu.currentScreen = -1;
    Menu.cursorX = 0;
    Menu.cursorY = 0;
    Menu.touchX = 0;
    Menu.touchY = 0;
    Menu.repeatDelay = 0;
    Menu.introTicks = -1;

    // Runs after the Menu fields above are reset, so it starts from these values.
    Menu.initialize();

    imageWidth = layoutMetrics[1];
    imageHeight = layoutMetrics[2];
    // A full-screen offscreen image; screenGraphics draws into it rather than onto the canvas.
    backgroundImage = Image.createImage(imageWidth, imageHeight);
    screenGraphics = backgroundImage.getGraphics();

    sprites = new Sprite[83];

    screen = null;

    renderFlags = 0;

    // An existing GameTask is kept, so only the first setup creates one.
    if (currentEffect == null) {
      currentEffect = new GameTask();
    }
    // Set only when the vendor property exactly matches this string.
    debugMode2 = ((MIDlet)midlet).getAppProperty("MIDlet-Vendor").trim().equals("Example Vendor Co.");

    // A missing or unparsable property, or a value outside 1 to 30, leaves bonusCount at -1.
    bonusCount = -1;
    try
    {
      bonusCount = (int)Long.parseLong(((MIDlet)midlet).getAppProperty("CHEAT-WAVE").trim());
    }
    catch (Exception ex)
    {
      bonusCount = -1;
    }
    if ((bonusCount <= 0) || (bonusCount > 30)) {
      bonusCount = -1;
    }
    capsLock = true;
    String s1 = null;
    String s2 = null;
    // Each property here is optional. An exception from one stops the later reads in this block
    // and leaves their defaults from above.
    try
    {
      s1 = ((MIDlet)midlet).getAppProperty("MIDlet-Add-OGC");
      if (s1 == null) {
        s1 = ((MIDlet)midlet).getAppProperty("OGC-Add-OGC");
      }
      if (s1 != null) {
        s1 = s1.trim().toUpperCase();
      }
      s2 = ((MIDlet)midlet).getAppProperty("OGC-HTTPS-OGC");
      if (s2 != null) {
        s2 = s2.trim().toUpperCase();
      }
      currentString = ((MIDlet)midlet).getAppProperty("OGC-Server-URL");
      try
      {
        entriesPerChunk = Integer.parseInt(((MIDlet)midlet).getAppProperty("OGC-Leaderboard-Entries-Per-Chunk").trim());
      }
      catch (Exception ex)
      {
        entriesPerChunk = -1;
      }
      try
      {
        maxEntries = Integer.parseInt(((MIDlet)midlet).getAppProperty("OGC-Leaderboard-Max-Entries").trim());
      }
      catch (Exception ex)
      {
        maxEntries = 100;
      }
      // A chunk size of 0 is treated like an unset one.
      if (entriesPerChunk == 0) {
        entriesPerChunk = -1;
      }
    }
    catch (Exception ex)
    {
    }
    // hasCheat turns on only when the property is "TRUE" and no valid bonusCount was read.
    if ((s1 != null) && (s1.equals("TRUE"))) {
      if (bonusCount == -1) {
        hasCheat = true;
      }
    }
    // bonusTimer and firstRun are always set as opposite 0/1 values.
    if ((s2 != null) && (s2.equals("TRUE")))
    {
      bonusTimer = 0;
      firstRun = 1;
    }
    else
    {
      bonusTimer = 1;
      firstRun = 0;
    }
    szLeaderBoardNames = null;
    charCodes = null;
    // The four leaderboard name and code slots exist only when maxEntries is positive; otherwise
    // both stay null.
    if (maxEntries > 0)
    {
      szLeaderBoardNames = new String[4];
      charCodes = new int[4];
      for (int k = 0; k < 4; k++)
      {
        charCodes[k] = 0;
        szLeaderBoardNames[k] = "";
      }
    }
  }

  /**
   * Records a request without acting on it; asking for the current state leaves any earlier
   * pending request in place.
   */
  public static void setPendingState(int state)
  {
    if (state != animFrame)
      animSpeed = state;
  }

  /**
   * When the current state is not 70, it forces the pending value to 70 and makes it current at
   * once, so applyPendingState sees no change and skips the entry actions for 70. When the current
   * state is already 70, any other pending value is committed instead.
   */
  public static void commitPendingState()
  {
    if (70 != animFrame)
      animSpeed = 70;
    if (animSpeed == animFrame)
      return;
    animFrame = animSpeed;
  }

  /**
   * Does nothing unless a request is pending; otherwise it commits the request first and then runs
   * that state's entry action.
   */
  private static void applyPendingState()
  {
    if (animSpeed == animFrame) {
      return;
    }
    animFrame = animSpeed;
    switch (animFrame)
    {
    case 70:
      // Levels 0, 1 and 2 map to 6, 7 and 9; any other level keeps the previous charIndex. Level 1
      // therefore starts task 32.
      switch (TowerDefenseScreen.level)
      {
      case 0:
        charIndex = 6;
        break;
      case 1:
        charIndex = 7;
        break;
      case 2:
        charIndex = 9;
        break;
      }
      beginTask(25 + charIndex);
      break;
    case 10:
      beginTask(6);
      break;
    case 30:
      setCursor(67, 67);
      break;
    case 50:
      setCursor(67, 67);
      beginTask(15);
      Menu.repeatDelay = 12;
      break;
    case 80:
      // When ended is set, entering state 80 starts no task.
      if (ended) {
        break;
      }
      beginTask(11);
    }
  }

  public static int getCurrentState()
  {
    return animFrame;
  }

  /**
   * True when introOffset is -1 or 0.
   */
  private static boolean isModeFirstOrNone()
  {
    return (introOffset == -1) || (introOffset == 0);
  }

  public static void setupMenuItems()
  {
    int[] menuSizes = { 66, 61, 62, 64, 67 };
    // The first parameter is the number of item codes, here 5.
    int[] menuParams = { menuSizes.length, 115, 116, -2, 106 };
    // Entries 1 and 2 are offsets from top and bottom that add up to the height above the bar.
    // With height 320 this gives 285 in total, 142-45 = 97 at the top and 188 for the other.
    int[] menuYCoords = { layoutMetrics[31], (layoutMetrics[2] - layoutMetrics[22]) / 2 - layoutMetrics[27] / 4, layoutMetrics[2] - layoutMetrics[22] - ((layoutMetrics[2] - layoutMetrics[22]) / 2 - layoutMetrics[27] / 4), layoutMetrics[29], layoutMetrics[29] * 3 / 4, 1, 257, 0, layoutMetrics[1], (layoutMetrics[2] - layoutMetrics[22] << 2) / 100 };
    Menu.configureItem(3, menuSizes, menuParams, 1001, menuYCoords, 1, 0, 1, -173);
    // The visible row count must be computed after configureItem and before the refresh and the
    // selection of code 116 that use it.
    Menu.visibleRows[3] = Menu.fitItemCount(3, menuYCoords[2]);
    Menu.refreshSelection(3);
    Menu.selectCode(3, 116);
  }

  // Fills the area with one ARGB color, drawn in 64x64 blocks from a cached pixel buffer.
  static void drawTiledImage(Graphics graphics, int x, int y, int width, int height, int color)
  {
    // Allocated on first use and then reused for every later color.
    if (cameraPos == null)
    {
      cameraPos = new int[4096];
      cameraY = ~color;
    }
    // Rewrites the block only when the color differs from the one it holds.
    if (cameraY != color)
    {
      for (int k = 0; k < 4096; k++) {
        cameraPos[k] = color;
      }
      cameraY = color;
    }
    // One more column and row than full blocks, so a width of 150 gives 64, 64 and a clipped 22.
    int columns = width / 64 + 1;
    int rows = height / 64 + 1;
    int tileX = x;
    int tileWidth = 64;
    for (int col = 0; col < columns; col++)
    {
      // Only the last column can exceed the right edge; it is narrowed to what is left.
      if (x + width < tileX + tileWidth) {
        tileWidth = x + width - tileX;
      }
      int tileY = y;
      // Reset for each column, because the inner loop narrows it on the last row.
      int tileHeight = 64;
      for (int row = 0; row < rows; row++)
      {
        if (y + height < tileY + tileHeight) {
          tileHeight = y + height - tileY;
        }
        // A scan length of 64 matches the block's row width, and alpha processing keeps the
        // color's alpha.
        graphics.drawRGB(cameraPos, 0, 64, tileX, tileY, tileWidth, tileHeight, true);
        tileY += 64;
      }
      tileX += 64;
    }
  }
}

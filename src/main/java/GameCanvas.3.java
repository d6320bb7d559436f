/*
 * Runs the game's screen state machine, and builds and draws the text and softkey labels its
 * screens show. updateFrame is called each tick with the frame time. It steps the handler for the
 * current screen in nScreen, then applyPendingState commits any change that setNextState recorded
 * in nextScreen and opens the matching screen. paintScreen draws the current screen and then the
 * two softkey slots, comparing each slot with the copy kept from its last draw. initSession runs
 * once, on the first tick, and fills the shared statics from application properties. loadLabel
 * turns a label id into encoded text drawn from round, progress and menu state.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
  static final int[] RANGE_32 = {0, 32};
  static final int[] RANGE_18 = {0, 18};
  static final int[] RANGE_66 = {0, 66};
  static final int[] RANGE_2 = {0, 2};
  static final int[] RANGE_2_ALT = {0, 2};
  static final int[] RANGE_16 = {0, 16};
  /**
   * Fields are static and shared by the update, paint and label code, so every method here works
   * on one global game state.
   */
  static int auxMode;
  static int auxCount;
  static int[] auxTable;
  static InputStream resourceStream;
  static int resourcePos;
  static String resourceName;
  public static boolean optionFlag;
  public static boolean suspended = false;
  public static int flags;
  public static long sessionTime;
  public static boolean sessionActive;
  public static int sessionIndex;
  public static boolean cheatEnabled;
  public static String cheatCodeA;
  public static String cheatCodeB;
  public static boolean hardMode;
  public static int counter;
  public static int[][] layoutTable;
  /**
   * Cast to MIDlet wherever application properties are read, so the app-property code needs this
   * set before initSession runs.
   */
  public static crystaldef midlet;
  /**
   * Cycles through 0, 1, 2 by way of advanceAnimPhase.
   */
  private static int animPhase;
  /**
   * Stays -1 unless the CHEAT-WAVE property parses to a number from 1 to 30; any other value also
   * disables the online features.
   */
  public static int cheatWave;
  /**
   * initSession always sets exactly one of useHttp and useHttps to 1.
   */
  public static int useHttp;
  public static int useHttps;
  public static long frameTimeMs;
  public static boolean sessionBusy;
  public static int dialogID;
  public static int dialogParam;
  public static boolean ready;
  public static boolean ogcEnabled;
  public static boolean ogcBusy;
  public static boolean ogcPending;
  public static boolean leaderboardLoaded;
  public static String[] leaderboardNames;
  public static int[] leaderboardScores;
  public static int leaderboardCursor;
  public static boolean ogcAllowed;
  public static String serverUrl;
  /**
   * Is -1 when the property is missing, cannot be parsed or is zero.
   */
  public static int entriesPerChunk;
  /**
   * Defaults to 100; the leaderboard arrays exist only when this is above zero.
   */
  public static int maxEntries;
  public static boolean requestPending;
  public static long requestTime;
  public static long sessionStartTime;
  public static long lastRequestTime;
  public static int[] eventCodes;
  public static int[] eventValues;
  public static Sprite[] sprites;
  public static Sprite currentSprite;
  public static int spriteIndex;
  public static int loadStep;
  public static long frameCount;
  /**
   * Screen id read by updateFrame and paintScreen to choose the step and paint handler.
   */
  public static int nScreen;
  /**
   * Pending screen id; it equals nScreen when no change is waiting.
   */
  private static int nextScreen;
  /**
   * Off-screen image sized from screenMetrics[1] and [2]; _backgroundGraphics draws into it, and
   * stage-screen softkeys go there too.
   */
  public static Image _buffer;
  public static int bufferWidth;
  public static int bufferHeight;
  public static Graphics _backgroundGraphics;
  public static Stage m_background;
  public static int backgroundFrame;
  public static int bufferOffset;
  static boolean fullRedraw;
  static int redrawCount;
  public static boolean isVendorBuild;
  /**
   * Left and right softkey ids; 67 on a side means nothing is drawn there. The "2" fields keep the
   * ids last drawn, so the stage screen can skip redraws.
   */
  public static int itemHoverIdx;
  public static int itemHoverID;
  public static int itemHoverIdx2;
  public static int itemHoverID2;
  public static int bottomBarMode;
  static int fadeStep;
  static int fadeFrame;
  static int fadeMode;
  /**
   * While true, updateFrame skips the normal handlers and paintScreen draws only the fade.
   */
  static boolean _fadeActive;
  /**
   * Set by stepBonus so that entering screen 80 afterwards does not open screen 11 again.
   */
  static boolean bonusFinished;
  public static byte[] fadePixels;
  public static int bannerState;
  public static boolean scoresLoaded;
  public static int difficultyMode;
  static int introStep;
  public static int[] screenMetrics;
  /**
   * Rows read by loadLabel: column 0 is an index shown one-based, column 1 offsets a text id,
   * column 2 is another one-based count.
   */
  static int[][] cellCounts;
  public static int cheatState;
  static boolean alertShown;
  static boolean alertPending;
  static boolean alertDismissed;
  /**
   * 17 entries, allocated and zeroed in initSession.
   */
  static long[] timers;

  /**
   * Maps a label id to encoded text, either by fetching a stored text through getLines or by
   * building a string and running it through encodeText. Ids that are not listed reach the default
   * case and return encoded empty text.
   */
  private static short[] loadLabel(int i)
  {
    switch (i)
    {
      case 32: // '\u0020'
        // On or past the last round (round >= maxRounds - 1), ids 32 and 33 both show text 151 in
        // place of round data.
        if (Stage.round >= WaveTable.maxRounds - 1)
        {
          return getLines(151);
        }
        short aword0[] = getLines(WaveTable.rows[WaveTable.rowIndex][0]);
        return aword0;

      case 33: // '!'
        if (Stage.round >= WaveTable.maxRounds - 1)
        {
          return getLines(151);
        }
        // Picks column colIndex * colCount + 1 of the current round's row; with colIndex 2 and
        // colCount 3 that is column 7.
        String s16 = WaveTable.roundValues[Stage.round][WaveTable.colIndex * WaveTable.colCount + 1] + "";

        short aword1[] = encodeText(s16);
        return aword1;

      case 18: // '\022'
        short aword2[] = getLines(WaveTable.rows[WaveTable.rowIndex][0]);
        return aword2;

      case 19: // '\023'
        short aword3[] = getLines(WaveTable.rows[WaveTable.rowIndex][0] + 1);
        return aword3;

      case 25: // '\031'
        // The four bracket hints (ids 23 to 27) share this pattern and differ only in the first
        // text id and the trailing digit.
        String s2 = "[" + getTextById(51) + " " + getTextById(60) + " 6]";
        short aword4[] = encodeText(s2);
        return aword4;

      case 27: // '\033'
        String s4 = "[" + getTextById(49) + " " + getTextById(60) + " 8]";
        short aword5[] = encodeText(s4);
        return aword5;

      case 26: // '\032'
        String s3 = "[" + getTextById(48) + " " + getTextById(60) + " 2]";
        short aword6[] = encodeText(s3);
        return aword6;

      case 24: // '\030'
        String s1 = "[" + getTextById(50) + " " + getTextById(60) + " 4]";
        short aword7[] = encodeText(s1);
        return aword7;

      case 23: // '\027'
        String s = "[" + getTextById(59) + " " + getTextById(60) + " 5]";
        short aword8[] = encodeText(s);
        return aword8;

      case 31: // '\037'
        // The row is menu value 28 minus one, so a value of 1 reads row 0; a -1 in column 0 gives
        // a lone newline.
        String s6 = cellCounts[MenuManager.getValue(28) - 1][0] != -1 ? getTextById(229) : "\n";
        short aword9[] = encodeText(s6);
        return aword9;

      case 30: // '\036'
        String s5 = getTextById(87) + " [" + "*" + "].";
        short aword10[] = encodeText(s5);
        return aword10;

      case 28: // '\034'
        String s7 = "[" + getTextById(70) + "]";
        short aword11[] = encodeText(s7);
        return aword11;

      case 29: // '\035'
        String s8 = "[" + 0 + "]";
        short aword12[] = encodeText(s8);
        return aword12;

      case 34: // '"'
      case 50: // '2'
      case 52: // '4'
      case 53: // '5'
      case 57: // '9'
      default:
        short aword13[] = encodeText("");
        return aword13;

      case 14: // '\016'
        String s9 = "" + tableValue(Stage.difficulty, MenuManager.getCount() - 1);
        short aword14[] = encodeText(s9);
        return aword14;

      case 16: // '\020'
        short aword67[] = getLines(TextTable.ids[Progress.textIndex]);
        return aword67;

      case 17: // '\021'
        String s10 = "" + (Progress.levelNumber + 1);
        short aword15[] = encodeText(s10);
        return aword15;

      case 20: // '\024'
        String s11 = "" + Stage.turn;
        short aword16[] = encodeText(s11);
        return aword16;

      case 22: // '\026'
        String s13 = "" + Progress.score;
        short aword17[] = encodeText(s13);
        return aword17;

      case 21: // '\025'
        String s14 = "" + Stage.turnCounts[WaveTable.rowIndex];
        short aword18[] = encodeText(s14);
        return aword18;

      case 15: // '\017'
        // Integer percentage that truncates: a row value of 250 with weight 40 gives 250 * 40 /
        // 100 = 100.
        String s12 = "" + WaveTable.rows[WaveTable.rowIndex][4] * Progress.weights[Stage.slot] / 100;
        short aword19[] = encodeText(s12);
        return aword19;

      case 10: // '\n'
      case 13: // '\r'
        // Ids 10 and 13 share this code: (10 - 10) / 3 = 0 and (13 - 10) / 3 = 1 pick the
        // cellCounts row, and the stored value is shown plus one. Pairs 9/12 and 8/11 use the same
        // mapping.
        String s15 = (cellCounts[(i - 10) / 3][2] + 1) + "";
        short aword20[] = encodeText(s15);
        return aword20;

      case 9: // '\t'
      case 12: // '\f'
        // Text id is 214 + column0 * 4 + column1; column0 = 2 and column1 = 3 give 225.
        short aword21[] = getLines(214 + cellCounts[(i - 9) / 3][0] * 4 + cellCounts[(i - 9) / 3][1]);
        return aword21;

      case 8: // '\b'
      case 11: // '\013'
        String s17 = (cellCounts[(i - 8) / 3][0] + 1) + "";
        // One letter is prefixed for each listed cheatState. Any other state, idle included,
        // blanks the whole label, not just the prefix.
        if (cheatState == 1063)
        {
          s17 = "W" + s17;
        }
        else if (cheatState == 1064)
        {
          s17 = "V" + s17;
        }
        else if (cheatState == 1066)
        {
          s17 = "A" + s17;
        }
        else if (cheatState == 1065 || cheatState == 1067 || cheatState == 1069)
        {
          s17 = "O" + s17;
        }
        else if (cheatState == 1068)
        {
          s17 = "B" + s17;
        }
        else
        {
          s17 = "";
        }
        short aword22[] = encodeText(s17);
        return aword22;

      case 63: // '?'
        String s18 = "" + counter;
        short aword23[] = encodeText(s18);
        return aword23;

      case 4: // '\004'
        String s20 = "";
        try
        {
          // A missing property makes trim throw; the exception is caught, and the version stays
          // empty.
          s20 = ((MIDlet) midlet).getAppProperty("MIDlet-Version").trim();
        }
        catch (Exception e2)
        {
        }
        String s21 = null;
        boolean flag0 = false;
        try
        {
          // flag0 is set only if the property exists, and the internal version is appended after
          // ", " only when it is also non-empty.
          s21 = ((MIDlet) midlet).getAppProperty("Internal-Version").trim();
          flag0 = true;
        }
        catch (Exception e3)
        {
        }
        if (flag0 && s21.length() > 0)
        {
          s20 = s20 + ", " + s21;
        }
        short aword24[] = encodeText(s20);
        return aword24;

      case 66: // 'B'
        String s19 = "" + Progress.stats[0][2];
        short aword25[] = encodeText(s19);
        return aword25;

      case 65: // 'A'
        String s22 = "" + Progress.stats[0][1];
        short aword26[] = encodeText(s22);
        return aword26;

      case 64: // '@'
        String s23 = "" + Progress.stats[0][0];
        short aword27[] = encodeText(s23);
        return aword27;

      case 67: // 'C'
        String s24 = "" + Progress.stats[0][3];
        short aword28[] = encodeText(s24);
        return aword28;

      case 69: // 'E'
        String s25 = "" + Progress.stats[1][1];
        short aword29[] = encodeText(s25);
        return aword29;

      case 68: // 'D'
        String s26 = "" + Progress.stats[1][0];
        short aword30[] = encodeText(s26);
        return aword30;

      case 71: // 'G'
        String s27 = "" + Progress.stats[1][3];
        short aword31[] = encodeText(s27);
        return aword31;

      case 70: // 'F'
        String s28 = "" + Progress.stats[1][2];
        short aword32[] = encodeText(s28);
        return aword32;

      case 73: // 'I'
        String s29 = "" + Progress.stats[2][2];
        short aword33[] = encodeText(s29);
        return aword33;

      case 72: // 'H'
        String s30 = "" + Progress.stats[2][0];
        short aword34[] = encodeText(s30);
        return aword34;

      case 75: // 'K'
        String s31 = "" + Progress.stats[3][1];
        short aword35[] = encodeText(s31);
        return aword35;

      case 74: // 'J'
        String s32 = "" + Progress.stats[3][0];
        short aword36[] = encodeText(s32);
        return aword36;

      case 77: // 'M'
        String s33 = "" + Progress.stats[3][3];
        short aword37[] = encodeText(s33);
        return aword37;

      case 76: // 'L'
        String s34 = "" + Progress.stats[3][2];
        short aword38[] = encodeText(s34);
        return aword38;

      case 79: // 'O'
        String s35 = "" + Progress.stats[4][1];
        short aword39[] = encodeText(s35);
        return aword39;

      case 78: // 'N'
        String s36 = "" + Progress.stats[4][0];
        short aword40[] = encodeText(s36);
        return aword40;

      case 81: // 'Q'
        String s37 = "" + Progress.stats[4][3];
        short aword41[] = encodeText(s37);
        return aword41;

      case 80: // 'P'
        String s38 = "" + Progress.stats[4][2];
        short aword42[] = encodeText(s38);
        return aword42;

      case 84: // 'T'
        String s39 = "\266";
        short aword43[] = encodeText(s39);
        return aword43;

      case 82: // 'R'
        // Hundredths below ten need a leading zero
        String s40 = Progress.stats[5][0] / 100
            + (Progress.stats[5][0] % 100 >= 0 && Progress.stats[5][0] % 100 < 10 ? ".0" : ".")
            + Progress.stats[5][0] % 100;
        short aword44[] = encodeText(s40);
        return aword44;

      case 83: // 'S'
        // Same hundredths formatting as id 82, applied to stats[5][2].
        String s41 = Progress.stats[5][2] / 100
            + (Progress.stats[5][2] % 100 >= 0 && Progress.stats[5][2] % 100 < 10 ? ".0" : ".")
            + Progress.stats[5][2] % 100;
        short aword45[] = encodeText(s41);
        return aword45;

      case 3: // '\003'
        String s21b = "";
        short aword46[] = encodeText(s21b);
        return aword46;

      case 51: // '3'
        String s21c = "";
        short aword47[] = encodeText(s21c);
        return aword47;

      case 55: // '7'
        if (cheatCodeA != null)
        {
          short aword48[] = encodeText(cheatCodeA);
          return aword48;
        }

        short aword49[] = getLines(437);
        return aword49;

      case 56: // '8'
        if (cheatCodeB != null)
        {
          // Only the presence of cheatCodeB is shown, as text 438; its value is not shown, unlike
          // cheatCodeA above.
          short aword50[] = getLines(438);
          return aword50;
        }

        short aword51[] = getLines(437);
        return aword51;

      case 58: // ':'
        if (cheatEnabled)
        {
          short aword52[] = getLines(449);
          return aword52;
        }

        short aword53[] = getLines(448);
        return aword53;

      case 61: // '='
        short aword54[] = getLines(437);
        return aword54;

      case 62: // '>'
        String s23b = "*";
        short aword55[] = encodeText(s23b);
        return aword55;

      case 85: // 'U'
        String s23c = "";
        short aword56[] = encodeText(s23c);
        return aword56;

      case 86: // 'V'
        String s23d = getTextById(85);
        short aword57[] = encodeText(s23d);
        return aword57;

      case 87: // 'W'
        String s23e = getTextById(86);
        short aword58[] = encodeText(s23e);
        return aword58;

      case 89: // 'Y'
        String s23g = ogcEnabled ? getTextById(196) : "";
        short aword59[] = encodeText(s23g);
        return aword59;

      case 88: // 'X'
        String s23f = ogcEnabled ? getTextById(195) : "";
        short aword60[] = encodeText(s23f);
        return aword60;

      case 1: // '\001'
        String s23h = "5";
        short aword61[] = encodeText(s23h);
        return aword61;

      case 2: // '\002'
        String s23i = "*";
        short aword62[] = encodeText(s23i);
        return aword62;

      case 0: // '\0'
        short aword63[] = getLines(41);
        return aword63;

      case 54: // '6'
        short aword64[] = getLines(hardMode ? 61 : 62);
        return aword64;

      case 35: // '#'
        short aword65[] = getLines(Stage.entries[Stage.entryIndex][0]);
        return aword65;

      case 36: // '$'
        String s45 = getTextById(91);
        short aword66[] = encodeText(s45);
        return aword66;

    }
  }

  private static void drawFooter(Graphics g)
  {
    drawLabel(g, 47, 61, 62);
  }

  /**
   * Keeps animPhase in 0..2: 2 becomes 3, then 3 % 3 = 0.
   */
  private static void advanceAnimPhase()
  {
    animPhase++;
    animPhase %= 3;
  }

  /**
   * Builds the whole session once; ready is set first, so later calls return at once, and a throw
   * partway through is not retried on later ticks.
   */
  private static void initSession()
  {
    if (ready)
    {
      return;
    }
    ready = true;

    // -5 is ~4, so this clears only bit 4 and leaves the other flags as they are.
    flags &= -5;

    sessionBusy = false;
    ogcEnabled = false;
    ogcBusy = false;
    sessionTime = 0L;
    sessionActive = false;
    sessionIndex = -1;
    sessionStartTime = System.currentTimeMillis();
    requestTime = 0L;
    lastRequestTime = 0L;
    ogcPending = false;
    alertShown = false;
    alertPending = false;
    alertDismissed = false;
    leaderboardCursor = 0;
    serverUrl = null;
    entriesPerChunk = -1;
    maxEntries = 100;
    leaderboardLoaded = false;

    timers = new long[17];
    for (int i = 0; i < 17; i++)
    {
      timers[i] = 0L;
    }
    eventCodes = new int[32];
    eventValues = new int[32];
    for (int i = 0; i < 32; i++)
    {
      eventCodes[i] = 0;
      eventValues[i] = 0;
    }
    loadStep = 0;

    // resetScreenState nulls _buffer and zeroes its size, so it must run before the buffer is
    // created below; swapping the order would leave _buffer null.
    resetSettings();
    fullRedraw = true;
    loadSettings();
    initVars();
    initState();
    resetSlotIds();
    resetBattleState();
    resetScreenState();
    MenuManager.init();

    // screenMetrics must hold values by this point or the indexing throws out of initSession.
    bufferWidth = screenMetrics[1];
    bufferHeight = screenMetrics[2];
    _buffer = Image.createImage(bufferWidth, bufferHeight);
    _backgroundGraphics = _buffer.getGraphics();
    sprites = new Sprite[83];
    m_background = null;
    backgroundFrame = 0;
    initSprites();

    // True only when the trimmed vendor property matches exactly; a missing property makes trim
    // throw out of initSession.
    isVendorBuild = ((MIDlet) midlet).getAppProperty("MIDlet-Vendor").trim().equals("Example Vendor Ltd.");

    cheatWave = -1;
    try
    {
      // Parsed as a long and then cast; a missing or malformed value falls back to -1, and the
      // range check below also maps anything outside 1..30 to -1.
      cheatWave = (int) Long.parseLong(((MIDlet) midlet).getAppProperty("CHEAT-WAVE").trim());
    }
    catch (Exception e)
    {
      cheatWave = -1;
    }
    if (cheatWave < 1 || cheatWave > 30)
    {
      cheatWave = -1;
    }

    ogcAllowed = true;
    String addOgc = null;
    String httpsOgc = null;
    try
    {
      // MIDlet-Add-OGC takes precedence, and OGC-Add-OGC is read only when the first is absent;
      // upper-casing makes "true" and "TRUE" both match below.
      if ((addOgc = ((MIDlet) midlet).getAppProperty("MIDlet-Add-OGC")) == null)
      {
        addOgc = ((MIDlet) midlet).getAppProperty("OGC-Add-OGC");
      }
      if (addOgc != null)
      {
        addOgc = addOgc.trim().toUpperCase();
      }
      if ((httpsOgc = ((MIDlet) midlet).getAppProperty("OGC-HTTPS-OGC")) != null)
      {
        httpsOgc = httpsOgc.trim().toUpperCase();
      }
      serverUrl = ((MIDlet) midlet).getAppProperty("OGC-Server-URL");
      if (serverUrl != null)
      {
        serverUrl = serverUrl.trim();
      }
      try
      {
        entriesPerChunk = Integer.parseInt(((MIDlet) midlet).getAppProperty("OGC-Leaderboard-Entries-Per-Chunk").trim());
      }
      catch (Exception e)
      {
        entriesPerChunk = -1;
      }
      try
      {
        maxEntries = Integer.parseInt(((MIDlet) midlet).getAppProperty("OGC-Leaderboard-Max-Entries").trim());
      }
      catch (Exception e)
      {
        maxEntries = 100;
      }
      // A chunk size of zero is treated the same as unset.
      if (entriesPerChunk == 0)
      {
        entriesPerChunk = -1;
      }
    }
    catch (Exception e)
    {
    }

    // Online features stay off while a cheat wave is set
    if (addOgc != null && addOgc.equals("TRUE") && cheatWave == -1)
    {
      ogcEnabled = true;
    }

    // HTTPS is chosen only for an explicit TRUE, compared without regard to case; a missing or
    // other value selects HTTP.
    if (httpsOgc != null && httpsOgc.equals("TRUE"))
    {
      useHttp = 0;
      useHttps = 1;
    }
    else
    {
      useHttp = 1;
      useHttps = 0;
    }

    leaderboardNames = null;
    leaderboardScores = null;
    // With Max-Entries 0 or below, the name and score arrays stay null; otherwise four blank slots
    // are made.
    if (maxEntries > 0)
    {
      leaderboardNames = new String[4];
      leaderboardScores = new int[4];
      for (int i = 0; i < 4; i++)
      {
        leaderboardScores[i] = 0;
        leaderboardNames[i] = "";
      }
    }
  }

  /**
   * Also drops _buffer and its size, which is why initSession creates the buffer only after
   * calling this.
   */
  private static void resetScreenState()
  {
    dialogID = -1;
    dialogParam = -1;
    currentSprite = null;
    _buffer = null;
    bufferWidth = 0;
    bufferHeight = 0;
    bufferOffset = 0;
    redrawCount = 0;
  }

  private static void resetBattleState()
  {
    fadeStep = 0;
    fadeFrame = 0;
    fadeMode = 0;
    _fadeActive = false;
    bonusFinished = false;
    fadePixels = null;
  }

  /**
   * Per-tick driver: score transfer, timers and checks run before the screen handler, and
   * applyPendingState runs last, so a screen requested during this tick takes effect before the
   * next one. Any exception skips the rest of the tick, but fpsCounter is still incremented.
   */
  private static void updateFrame(long nFrameTime)
  {
    frameCount += 1L;
    frameTimeMs = System.currentTimeMillis();

    try
    {
      if (scoresLoaded)
      {
        tryTransferScores();
      }

      updateTimers();

      tickTurboChecks();

      switch (nScreen)
      {
        case 0: // '\0'
          // Screen 0 lasts a single tick: it sets up the session and splash, then requests screen
          // 10.
          initSession();
          loadSplash();
          setNextState(10);
          break;

        case 10: // '\n'
          // While fonts are not ready, the screen stays at 10 and the load is tried again on the
          // next tick.
          if (!loadFonts())
          {
            break;
          }
          drawBackground(0);
          MenuManager.setVisible(true);
          setNextState(20);

          if (isCheatStateIdle() && !isVendorBuild)
          {
            // Item 8 top = (h - bar) / 2 - m27 / 4, and its height is the rest of h - bar. With h
            // 304, bar 40 and m27 40: top = 132 - 10 = 122, height = 264 - 122 = 142.
            MenuManager.setPosition(8, true, false,
                (screenMetrics[2] - screenMetrics[22]) / 2 - screenMetrics[27] / 4,
                screenMetrics[2] - screenMetrics[22] - ((screenMetrics[2] - screenMetrics[22]) / 2 - screenMetrics[27] / 4));
            MenuManager.setTextId(8, 1063);
          }
          else
          {
            setGameMenu(true);
          }
          break;

        case 20: // '\024'
          // Menu input is ignored while a fade runs.
          if (!_fadeActive)
          {
            MenuManager.update();
          }
          break;

        case 30: // '\036'
          if (!_fadeActive)
          {
            resetFlash(nFrameTime);
          }
          break;

        case 50: // '2'
          if (!_fadeActive)
          {
            updateSoundState();
            break;
          }
          // While fading, the fade step runs, and its result does not change the flow.
          if (callFadeFunction())
          {
            ;
          }
          break;

        case 70: // 'F'
          if (!_fadeActive)
          {
            Stage.update();
            break;
          }
          if (mightySlapped())
          {
            ;
          }
          break;

        case 80: // 'P'
          // The menu updates only when there is no fade and the transition is idle; otherwise
          // poweredUp runs unless the bonus has already finished.
          if (!_fadeActive && isTransitionIdle())
          {
            MenuManager.update();
            break;
          }
          if (!bonusFinished && poweredUp())
          {
            ;
          }
          break;

        case 90: // 'Z'
          stepMenu();
          break;

        case 102:
          stepBonus();
          break;

        case 104:
          stepResult();
          break;

        case 105:
          stepPause();
          break;

        case 107:
          personaSelect();
          break;

        case 114:
          comboSelect();
          break;

        case 115:
          stepEnd();
          break;

        case 666:
          // Screen 666 runs updateRecGame and then shutdown.
          updateRecGame();
          shutdown();
          break;
      }

      applyPendingState();
    }
    catch (Exception e)
    {
    }

    MenuManager.fpsCounter++;
  }

  /**
   * Only records the request, which applyPendingState commits at the end of the tick. Asking for
   * the current screen keeps any earlier pending request.
   */
  public static void setNextState(int i)
  {
    if (i != nScreen)
    {
      nextScreen = i;
    }
  }

  /**
   * Commits at once without the per-screen setup that applyPendingState does. If i equals nScreen
   * but a different screen is pending, that pending screen is committed instead: with nScreen 20
   * and pending 70, setState(20) switches to 70.
   */
  public static void setState(int i)
  {
    if (i != nScreen)
    {
      nextScreen = i;
    }
    if (nextScreen == nScreen)
    {
      return;
    }

    nScreen = nextScreen;
  }

  /**
   * Commits nextScreen and opens the screen tied to it. Screens with no case here change without
   * opening anything.
   */
  private static void applyPendingState()
  {
    if (nextScreen == nScreen)
    {
      return;
    }

    nScreen = nextScreen;

    byte byte0 = -1;
    switch (nScreen)
    {
      case 10: // '\n'
        byte0 = 6;
        break;

      case 80: // 'P'
        // Returning from the bonus skips reopening screen 11.
        if (bonusFinished)
        {
          return;
        }

        byte0 = 11;
        break;

      case 30: // '\036'
        // 67 on both sides clears the softkeys for this screen.
        setSlots(67, 67);
        return;

      case 50: // '2'
        setSlots(67, 67);
        openScreen(15);
        MenuManager.pendingId = 12;
        return;

      case 70: // 'F'
        // Difficulty 0, 1 and 2 map to modes 6, 7 and 9, so screens 31, 32 or 34 are opened. Any
        // other difficulty reuses the previous difficultyMode.
        switch (Stage.difficulty)
        {
          case 0: // '\0'
            difficultyMode = 6;
            break;

          case 1: // '\001'
            difficultyMode = 7;
            break;

          case 2: // '\002'
            difficultyMode = 9;
            break;
        }
        byte0 = (byte) (25 + difficultyMode);
        break;

      default:
        return;
    }
    openScreen(byte0);
  }

  public static int getState()
  {
    return nScreen;
  }

  /**
   * Only the event name is forwarded; the player and its event data are dropped.
   */
  public final void playerUpdate(Player poPlayer, String sEvent, Object oEventData)
  {
    onPlayerEvent(sEvent);
  }

  /**
   * Idle means cheatState is -1 or 0.
   */
  private static boolean isCheatStateIdle()
  {
    if (cheatState != -1 && cheatState != 0)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public static void setGameMenu(boolean flag)
  {
    MenuManager.setEnabled(3, flag);
    MenuManager.setTextId(3, 116);
  }

  /**
   * For active ids 1, 14, 11, 29, 28, 27, 26 and 3, that same id is passed to setPanel with 2; for
   * any other id nothing is called.
   */
  private static void syncCursor()
  {
    int nId = -1;
    if (MenuManager.getActiveId() == 1)
    {
      nId = 1;
    }
    else if (MenuManager.getActiveId() == 14)
    {
      nId = 14;
    }
    else if (MenuManager.getActiveId() == 11)
    {
      nId = 11;
    }
    else if (MenuManager.getActiveId() == 29)
    {
      nId = 29;
    }
    else if (MenuManager.getActiveId() == 28)
    {
      nId = 28;
    }
    else if (MenuManager.getActiveId() == 27)
    {
      nId = 27;
    }
    else if (MenuManager.getActiveId() == 26)
    {
      nId = 26;
    }
    else if (MenuManager.getActiveId() != 3)
    {
      return;
    }
    else
    {
      nId = 3;
    }
    MenuManager.setPanel(nId, 2);
  }

  /**
   * An active fade replaces all other drawing. Exceptions are swallowed, so a failed paint leaves
   * the frame partly drawn.
   */
  private static void paintScreen(Graphics g)
  {
    try
    {
      if (_fadeActive)
      {
        paintFade(g);
        return;
      }
      switch (nScreen)
      {
        case 0: // '\0'
          // Screen 0 clears a fixed 240 x 304 area to white, whatever the screen metrics are.
          g.setClip(0, 0, 240, 304);
          g.setColor(0xffffff);
          g.fillRect(0, 0, 240, 304);
          break;

        case 20: // '\024'
          g.drawImage(_buffer, 0, 0, 0);
          MenuManager.paint(g);
          break;

        case 50: // '2'
          paintLoad(g);
          break;

        case 70: // 'F'
          Stage.paint(g);
          break;

        case 90: // 'Z'
          paintLoading(g);
          break;

        case 102:
          paintTitle(g);
          break;

        case 104:
          paintHelp(g);
          break;

        case 30: // '\036'
          paintOverlay(g);
          break;

        case 114:
          paintOverlay2(g);
          break;

        case 115:
          paintEnd(g);
          break;

        case 105:
          paintScore(g);
          break;

        case 107:
          paintCredits(g);
          break;

        case 80: // 'P'
          paintResults(g);
          break;
      }

      // Softkeys appear only on screens above 10 and below 666. On stage screen 70, unless
      // stageCode is 16, they are drawn into the background buffer instead of g, and dialogs 436
      // and 454 hide them.
      if (nScreen > 10 && nScreen < 666)
      {
        if (nScreen != 70 || Stage.stageCode == 16)
        {
          if (dialogID != 436 && dialogID != 454)
          {
            paintSlots(g);
          }
        }
        else
        {
          paintSlots(_backgroundGraphics);
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  private static void resetSlotIds()
  {
    itemHoverIdx = 67;
    itemHoverID = 67;
    itemHoverIdx2 = 67;
    itemHoverID2 = 67;
  }

  /**
   * Draws the left and right softkeys after prepareLayer(257). On stage screen 70 it redraws only
   * when a slot id changed or the stage asked for it; on other screens it always redraws.
   */
  private static void paintSlots(Graphics g)
  {
    prepareLayer(257);

    // During a stage the softkeys are only redrawn when they changed or the stage asks for it
    if ((itemHoverIdx != itemHoverIdx2 || itemHoverID != itemHoverID2 || m_background != null && Stage.needsRedraw) && nScreen == 70
        || nScreen != 70 || m_background != null && Stage.stageCode == 16)
    {
      if (m_background != null && Stage.needsRedraw)
      {
        Stage.needsRedraw = false;
      }
      // Both shifts halve the value for non-negative inputs: 50 << 2 >> 3 = 25, and 40 << 3 >> 4 =
      // 20.
      int i = screenMetrics[21] << 2 >> 3;
      int k = screenMetrics[22] << 3 >> 4;
      if (nScreen == 70)
      {
        Stage.drawStage(_backgroundGraphics);
      }
      if (itemHoverIdx != 67)
      {
        if (itemHoverIdx == 64)
        {
          // Left ids 64, 181 and 182 draw sprite 77 frames 0, 2 and 1, centred i in from the left
          // edge and k above the bottom.
          sprites[77].draw(g, 0, i - 0, screenMetrics[2] - k, 0);
        }
        else if (itemHoverIdx == 181)
        {
          sprites[77].draw(g, 2, i - 0, screenMetrics[2] - k, 0);
        }
        else if (itemHoverIdx == 182)
        {
          sprites[77].draw(g, 1, i - 0, screenMetrics[2] - k, 0);
        }
        else
        {
          // Other ids are drawn as text; 36 is the MIDP BOTTOM|LEFT anchor at x 5, and the right
          // side uses 40, BOTTOM|RIGHT, at x 235.
          drawTextById(g, itemHoverIdx, 5, 304, 36);
        }
      }
      if (itemHoverID != 67)
      {
        if (itemHoverID == 65)
        {
          sprites[77].draw(g, 5, screenMetrics[1] - i + 0, screenMetrics[2] - k, 0);
        }
        else if (itemHoverID == 183)
        {
          sprites[77].draw(g, 4, screenMetrics[1] - i + 0, screenMetrics[2] - k, 0);
        }
        else
        {
          drawTextById(g, itemHoverID, 235, 304, 40);
        }
      }
      // Recording the drawn ids lets the next stage frame skip the redraw while neither side
      // changes.
      itemHoverIdx2 = itemHoverIdx;
      itemHoverID2 = itemHoverID;
    }
  }

  static void setSlots(int i, int j)
  {
    // Either side set to 67 is left blank on the next paint.
    if (itemHoverIdx != i)
    {
      itemHoverIdx = i;
    }
    if (itemHoverID != j)
    {
      itemHoverID = j;
    }
  }

  private static void stepPause()
  {
    MenuManager.update();
  }

  private static void stepMenu()
  {
    MenuManager.update();
  }

  /**
   * Keeps the softkeys cleared every tick. bonusFinished is set before screen 80 is requested so
   * that applyPendingState skips opening screen 11.
   */
  private static void stepBonus()
  {
    setSlots(67, 67);
    if (drawSplashCheck(32L, 32L))
    {
      bonusFinished = true;
      setNextState(80);
      MenuManager.setPhase(0);
    }
  }

  private static void stepResult()
  {
    MenuManager.update();
  }

  private static void stepEnd()
  {
    MenuManager.update();
  }

  /**
   * The request takes effect at the end of the current tick, through applyPendingState.
   */
  static void startNewRound()
  {
    setNextState(80);
    setKeyCode(2, 0);
    MenuManager.setItemState(25, 1);
  }

  private static void paintResults(Graphics g)
  {
    // flag defaults to whether the height reaches screenMetrics[26]. The listed menu ids force it
    // off, and id 1 compares against screenMetrics[28] instead.
    boolean flag = screenMetrics[2] >= screenMetrics[26];
    int i = MenuManager.getActiveId();
    if (i == 2 || i == 50 || i == 55 || i == 30 || i == 32 || i == 33 ||
        i == 34 || i == 35)
    {
      flag = false;
    }
    else if (i == 1)
    {
      flag = screenMetrics[2] >= screenMetrics[28];
    }
    drawSplash(g, flag);
    MenuManager.paint(g);
  }
}

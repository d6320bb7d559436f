/*
 * Runs one tower-defense round with static fields and methods only. init builds the per-level
 * tables, loadLevel reads a map and resets the round, and then update and paintGame are called
 * repeatedly, each branching on the shared state value. setState does each state's entry work: it
 * records returnState when an overlay state (8, 9, 15, 16) opens from any other state, and it
 * works out the final score on entering 10 or 12. loadLevel needs rewardTable from init(false) and
 * the projectile and effect pools that init(true) allocates, so both calls must come first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, and the constructor only runs init(false), so every instance shares one
 * set of round data.
 */
final class TowerDefenseScreen {
  /**
   * Selects the per-level tables in init (cases 0 to 2 only) and, with variant, the palette row
   * (level << 2) + variant used by the HUD panels.
   */
  public static int level;
  public static int variant;
  /**
   * Current screen state, read by update, paintGame and updateSoftKeys. State 7 is the playing
   * state: only there does update take build, speed and placement input, and only there does
   * checkGameOver act.
   */
  static int state;
  /**
   * State to go back to after the tower menu (9), unit panel (15), prompt (16), upgrade menu (8)
   * or special sequence (17) finishes; setState writes it only when entering an overlay from a
   * non-overlay state.
   */
  static int returnState;
  /**
   * Set to -1000 by loadLevel and drawHudFrame; funds is clamped to 0..99999, so this sentinel
   * never equals it and paintGame redraws the funds digits.
   */
  private static int lastFunds;
  private static int lastLives;
  static int menuIndex;
  static int levelIndex;
  /**
   * Incremented once per update call; blinking icons and effect animations take their frame from
   * it.
   */
  static int frameCounter;
  /**
   * Which hint text (index into iconIds) drawResults shows above the result box; 0 means none.
   */
  private static int hintSlot;
  /**
   * Frames still to wait in states 10 and 12 before the result rows appear and the continue key is
   * accepted.
   */
  private static int hintTimer;
  /**
   * Money, kept in 0..99999 by addFunds; tower purchases charge it and settleWave adds interest to
   * it.
   */
  static int funds;
  /**
   * checkGameOver ends the wave (state 11) once this falls to 0; reduceRoundBonus also treats 0 as
   * a reason to cut the bonus.
   */
  static int hold;
  static int lives;
  /**
   * Running total of money spent: addFunds adds every decrease of funds here, and setState adds it
   * to the stats on game end.
   */
  static int scoreBonus;
  /**
   * Per-wave bonus added to gold in settleWave; it starts at rewardTable[4] and loses 5 for each
   * tower placed while reduceRoundBonus's condition holds, never going below 0.
   */
  private static int roundBonus;
  private static int roundScore;
  /**
   * Frame counter for the end-of-wave state 11: it stops at 17, settleWave runs when it reaches 2,
   * and the summary and continue key appear from 16 on.
   */
  static int wave;
  private static int snapshotFunds;
  static int waveIndex;
  static int lastReward;
  static boolean buildPending;
  static int gold;
  static boolean restored;
  /**
   * Per-enemy-type counters sized to Wave.typeCount by loadLevel; settleWave adds waveHits to the
   * item count, reports nonzero waveReward entries, and then zeroes both.
   */
  static int[] waveHits;
  static int[] waveReward;
  static int spare;
  static int subState;
  private static int messageTimer;
  /**
   * Toggled by the 4096 key in state 7; speedUpPrev keeps the value it had before the last toggle,
   * and Board.tick runs only while that earlier value is false.
   */
  static boolean speedUp;
  static boolean speedUpPrev;
  /**
   * Row of unitStats chosen in the unit panel (0 or 1); clearLevelUpgrades sets it to -1. It also
   * picks which special sequence runs and which music plays in state 17.
   */
  static int selectedSlot;
  static int pendingChoice;
  /**
   * Index of the highlighted tower in the tower menu; on levels other than 0 it spans two pages,
   * 0..towerLimit-1 and towerLimit..Map.count-1.
   */
  static int towerSlot;
  static boolean bonusAllowed;
  static boolean pauseRequested;
  static int labelY;
  /**
   * Current height of the intro panel in state 2; update moves it 15 units per frame toward
   * sliderTarget, and both stay within 15..layout[15] as initSlider sets them.
   */
  private static int sliderValue;
  private static int sliderTarget;
  private static int panelWidth;
  /**
   * Icons per page in the tower menu: 5 on level 1 and 6 otherwise, set in initHud.
   */
  private static int towerLimit;
  public static int exitFlag;
  /**
   * Round phase: 0 for a fresh start, 1 for a restored save, 2 once the 4096 key has been used
   * with a tower on the board, and 3 after settleWave. Confirming a unit in state 15 needs phase
   * 2.
   */
  static int phaseMode;
  /**
   * Interest percent; settleWave sets it to lives / 2, adds funds * sellRate / 100, and
   * drawWaveSummary shows the same amount.
   */
  private static int sellRate;
  /**
   * Scroll position of the first queued message, in hundredths of a line; update counts it down to
   * 0 and then drops that message.
   */
  private static int scrollOffset;
  /**
   * Pixel y at which the message bar was last drawn; -1000 can never match a computed position, so
   * writing it forces the next paintGame to redraw the bar.
   */
  public static int scrollY;
  public static int scrollLimit;
  public static int itemCount;
  /**
   * Queue of up to 16 message texts, with itemHeights giving each one's wrapped line count;
   * showMessage appends to it and update pops from the front.
   */
  public static short[][] itemSprites;
  public static int[] itemHeights;
  private static Bar damageBar;
  private static Bar rangeBar;
  public static int[] iconIds;
  private static int iconCount;
  public static int[][] paletteTable;
  public static int paletteSize;
  private static int paletteWidth;
  public static int barTop;
  private static int barLeft;
  private static int barWidth;
  private static int barHeight;
  private static int barColor;
  public static boolean redrawNeeded;
  /**
   * Filled per level by init(true); drawBlast uses an entry, picked by the source object's type,
   * as a sprite index.
   */
  public static int[] pathWaypoints;
  static int pathCount;
  private static int pathLength;
  /**
   * 18 slots of 6 ints: [0] in-use flag, [1] and [2] position, [3] and [4] step taken from
   * particleDirs.
   */
  static int[][] particles;
  /**
   * Four direction rows of {dx, dy, fx, fy}; the flags fx and fy decide which axis gets the 6-unit
   * parity shift in spawnParticle.
   */
  static int[][] particleDirs;
  private static int maxWaveSize;
  /**
   * Score weights: [0] per wave reached, [1] per life left, [2] per unit of money, [3] flat bonus
   * while bonusAllowed holds, [4] starting value of roundBonus.
   */
  private static int[] rewardTable;
  /**
   * Four counters that init and loadLevel reset; on the last wave settleWave reads entries
   * 0..maxWaveSize-1, where 1 and 0 trigger different messages.
   */
  static int[] spawnCounts;
  static int[] tileHits;
  static int[] tileFlags;
  /**
   * Two rows of 9 ints, one per special unit: [0] sprite index, [1] lives spent to use it, and
   * [2]..[8] copied into upgradeBonus[1]..[7] when it is used.
   */
  public static int[][] unitStats;
  /**
   * Two rows of text ids per unit; drawTowerPanel shows [0] as the title and [1] as the scrolling
   * description.
   */
  public static int[][] unitIcons;
  public static boolean towersChanged;
  /**
   * Effects of the unit used this wave: [0] is 1 once a unit has been used (see unitAvailable),
   * [2] is a damage percent used by applyDamage, [4] a range percent used by paintGame.
   */
  public static int[] upgradeBonus;
  /**
   * Step counter of the special sequence when selectedSlot is 0; bossPhaseAlt plays the same role
   * for the other slot. resetEffects sets both back to 0.
   */
  private static int bossPhase;
  private static int bossPhaseAlt;
  private static int tick;
  /**
   * Size of the projectiles pool (4 on levels 0 and 1, 45 on level 2); on level 2 it also caps how
   * many units the special sequence spawns.
   */
  static int enemyCap;
  /**
   * Pool of enemyCap rows of 12 ints: [0] active, [1] and [2] position, [3] and [4] velocity, [5]
   * and [6] acceleration, [7] angle, [8] radius, [9] and [11] animation counters, [10] sprite row.
   */
  public static int[][] projectiles;
  static int effectCap;
  /**
   * Pool of effectCap rows of 9 ints: [0] kind (0 means free), [1] and [2] position, [3] and [4]
   * velocity, [5] and [6] acceleration, [7] life or frame count, [8] frames shown.
   */
  public static int[][] effects;
  /**
   * Per-level sprite index for each effect kind, with effectFrames giving its palette; entry 0 is
   * never drawn because kind 0 marks a free slot.
   */
  public static int[] effectSprites;
  public static int[] effectFrames;
  private static int spriteCount;
  private static boolean bossActive;
  private static int animFrame;
  private static int spawned;

  TowerDefenseScreen() {
    init(false);
  }

  /**
   * With false, allocates tables that do not depend on level and drops board references. With
   * true, builds every per-level table from level, clears the pools and the drawing buffer, and
   * resets the board cursor fields. A level outside 0..2 leaves the per-level tables as they were.
   */
  static void init(boolean isRefresh) {
    if(!isRefresh) {
      restored = false;
      waveReward = null;
      waveHits = null;
      spawnCounts = new int[4];
      tileHits = new int[256];
      tileFlags = new int[256];
      rewardTable = new int[5];
      rewardTable[0] = 100;
      rewardTable[1] = 200;
      rewardTable[2] = 1;
      rewardTable[3] = 1000;
      rewardTable[4] = 30;
      Board.reset(false);
      // Sixteen rows of {enemy index, squared distance}; applyDamage keeps its three nearest
      // splash victims in rows 0..2.
      Wave.nearest = new int[16][];
      for(int i = 0; i < 16; ++i) {
        Wave.nearest[i] = new int[2];
      }
      maxWaveSize = 0;
      Board.spawnPoints = null;
      Board.routeNodes = null;
      Board.routeLinks = null;
      rangeBar = null;
      damageBar = null;
    } else {
      // Number of boss entries settleWave checks on the last wave: 3 on levels 0 and 1 and 4 on
      // level 2, which is also spawnCounts' length.
      switch(level) {
        case 0:
        case 1:
          maxWaveSize = 3;
          break;
        case 2:
          maxWaveSize = 4;
      }
      // Null checks guard against init(true) running before init(false) has allocated these
      // arrays.
      if(spawnCounts != null) {
        for(int i = 0; i < 4; ++i) {
          spawnCounts[i] = 0;
        }
      }
      if(tileHits != null) {
        for(int i = 0; i < 256; ++i) {
          tileHits[i] = 0;
        }
      }
      if(tileFlags != null) {
        for(int i = 0; i < 256; ++i) {
          tileFlags[i] = 0;
        }
      }
      Board.reset(true);
      int[] waypoints;
      // Each waypoint table is copied into a new array so that pathLength and pathWaypoints always
      // match the chosen level.
      switch(level) {
        case 0:
          waypoints = new int[]{23, 21, 23, 26, 24, 22};
          pathLength = waypoints.length;
          pathWaypoints = new int[pathLength];
          System.arraycopy(waypoints, 0, pathWaypoints, 0, pathLength);
          break;
        case 1:
          waypoints = new int[]{23, 25, 23, 26, 24, 22, 23};
          pathLength = waypoints.length;
          pathWaypoints = new int[pathLength];
          System.arraycopy(waypoints, 0, pathWaypoints, 0, pathLength);
          break;
        case 2:
          waypoints = new int[]{23, 25, 23, 26, 24, 22, 23, 21, 24};
          pathLength = waypoints.length;
          pathWaypoints = new int[pathLength];
          System.arraycopy(waypoints, 0, pathWaypoints, 0, pathLength);
      }
      particles = new int[18][];
      for(int i = 0; i < 18; ++i) {
        particles[i] = new int[6];
      }
      // resetBoard zeroes the particle slots allocated just above, so the all-zero in-use flag
      // marks every slot free.
      resetBoard();
      particleDirs = new int[4][];
      // Worked example for dir 0 = {0, -4, 1, 0}: a particle moves up 4 per step; with odd parity
      // its x gets the 6-unit shift (fx = 1), and with even parity its y does (the fx flag is
      // reused for y).
      int[][] dirs = new int[][]{{0, -4, 1, 0}, {-4, 0, 0, 1}, {0, 4, 1, 0}, {4, 0, 0, 1}};
      for(int i = 0; i < 4; ++i) {
        particleDirs[i] = new int[4];
        System.arraycopy(dirs[i], 0, particleDirs[i], 0, 4);
      }
      Wave.reset();
      unitStats = new int[2][];
      for(int i = 0; i < 2; ++i) {
        unitStats[i] = new int[9];
      }
      int[][] table;
      int row;
      // Only columns [1] and [2]..[8] vary between levels; a zero in [2]..[8] leaves the matching
      // upgradeBonus effect off when the unit is used.
      switch(level) {
        case 0:
          table = new int[][]{{69, 5, 0, 100, 0, 100, 0, 0, 0}, {64, 5, 50, 0, 0, 0, 50, 0, 0}};
          for(row = 0; row < 2; ++row) {
            System.arraycopy(table[row], 0, unitStats[row], 0, 9);
          }
          break;
        case 1:
          table = new int[][]{{63, 5, 70, 0, 0, 0, 0, 0, 0}, {67, 5, 0, 0, 0, 0, 0, 0, 100}};
          for(row = 0; row < 2; ++row) {
            System.arraycopy(table[row], 0, unitStats[row], 0, 9);
          }
          break;
        case 2:
          table = new int[][]{{71, 2, 25, 0, 0, 0, 0, 0, 0}, {62, 5, 0, 100, 100, 0, 0, 0, 0}};
          for(row = 0; row < 2; ++row) {
            System.arraycopy(table[row], 0, unitStats[row], 0, 9);
          }
      }
      unitIcons = new int[2][];
      for(int i = 0; i < 2; ++i) {
        unitIcons[i] = new int[3];
      }
      switch(level) {
        case 0:
          table = new int[][]{{569, 581, 575}, {570, 582, 576}};
          for(row = 0; row < 2; ++row) {
            System.arraycopy(table[row], 0, unitIcons[row], 0, 3);
          }
          break;
        case 1:
          table = new int[][]{{571, 583, 577}, {572, 584, 579}};
          for(row = 0; row < 2; ++row) {
            System.arraycopy(table[row], 0, unitIcons[row], 0, 3);
          }
          break;
        case 2:
          table = new int[][]{{573, 585, 578}, {574, 586, 580}};
          for(row = 0; row < 2; ++row) {
            System.arraycopy(table[row], 0, unitIcons[row], 0, 3);
          }
      }
      upgradeBonus = new int[8];
      // enemyCap must be set here before the projectiles loop below allocates that many rows;
      // effectCap likewise sizes effects.
      switch(level) {
        case 0:
          enemyCap = 4;
          effectCap = 50;
          int[] sprites0 = new int[]{-1, 27, 21, 25};
          spriteCount = sprites0.length;
          effectSprites = new int[spriteCount];
          System.arraycopy(sprites0, 0, effectSprites, 0, spriteCount);
          int[] frames0 = new int[]{0, 2, 0, 0};
          effectFrames = new int[spriteCount];
          System.arraycopy(frames0, 0, effectFrames, 0, spriteCount);
          break;
        case 1:
          enemyCap = 4;
          effectCap = 70;
          int[] sprites1 = new int[]{-1, 27, 21, 27};
          spriteCount = sprites1.length;
          effectSprites = new int[spriteCount];
          System.arraycopy(sprites1, 0, effectSprites, 0, spriteCount);
          int[] frames1 = new int[]{0, 2, 0, 0};
          effectFrames = new int[spriteCount];
          System.arraycopy(frames1, 0, effectFrames, 0, spriteCount);
          break;
        case 2:
          enemyCap = 45;
          effectCap = 70;
          int[] sprites2 = new int[]{-1, 23, 27};
          spriteCount = sprites2.length;
          effectSprites = new int[spriteCount];
          System.arraycopy(sprites2, 0, effectSprites, 0, spriteCount);
          int[] frames2 = new int[]{0, 0, 0};
          effectFrames = new int[spriteCount];
          System.arraycopy(frames2, 0, effectFrames, 0, spriteCount);
      }
      projectiles = new int[enemyCap][];
      for(int i = 0; i < enemyCap; ++i) {
        projectiles[i] = new int[12];
      }
      effects = new int[effectCap][];
      for(int i = 0; i < effectCap; ++i) {
        effects[i] = new int[9];
      }
      // The pools and tables above are ready, so the board objects, map, and HUD tables can now be
      // reset on top of them.
      Board.clearObjects();
      Map.reset();
      initHud();
      // Clears the whole off-screen buffer with colour 0 so nothing from the previous level
      // remains before drawHudFrame paints the HUD.
      Display.buffer.setColor(0);
      Display.buffer.fillRect(0, 0, Display.bufferWidth, Display.bufferHeight);
      Board.panelX = 0;
      Board.panelY = 0;
      Board.cursorX = 0;
      Board.cursorY = 0;
      Board.pointerX = 0;
      Board.pointerY = 0;
      // -1 in placingTower and mode means no tower is being placed and no board mode is active
      // yet.
      Board.placingTower = -1;
      Board.mode = -1;
    }
  }

  /**
   * Loads map index of the current level: entry (level << 2) + index of archive "st" holds width
   * and height bytes, then width * height tile bytes row by row. For example, level 1 and index 2
   * read entry 6. It then resets round state, either fresh (40 money, 20 lives) or from
   * Display.savedGame, places the cursor, builds path segment data, rebuilds tower occupancy, and
   * enters state 0.
   */
  public static void loadLevel(int index) {
    levelIndex = index;
    Board.loadMap(index);
    Board.clearObjects();
    Display.openArchive("st", Display.archiveIndex);
    Display.entry = Display.readEntry((level << 2) + index);
    int pos = 0;
    // Bytes are masked with 255 so sizes and tile values read as 0..255 rather than negative.
    Board.mapWidth = (Display.entry[pos++] & 255);
    Board.mapHeight = (Display.entry[pos++] & 255);
    Board.spawnCount = 0;
    for(int row = 0; row < Board.mapHeight; ++row) {
      for(int col = 0; col < Board.mapWidth; ++col) {
        Board.tiles[row][col] = (Display.entry[pos++] & 255);
        // Tiles 2 and 3 are stored as {column, row, tile} in spawnPoints; no bound check is made,
        // so spawnPoints must have a row for every such tile.
        if(Board.tiles[row][col] == 2 || Board.tiles[row][col] == 3) {
          Board.spawnPoints[Board.spawnCount][0] = col;
          Board.spawnPoints[Board.spawnCount][1] = row;
          Board.spawnPoints[Board.spawnCount][2] = Board.tiles[row][col];
          ++Board.spawnCount;
        }
      }
    }
    Display.closeArchive();
    Display.entry = null;
    hintSlot = 0;
    hintTimer = 0;
    speedUp = false;
    towerSlot = 0;
    hold = 0;
    speedUpPrev = false;
    pendingChoice = 0;
    buildPending = false;
    // A new map restarts the wave bonus at its full value and allocates fresh per-type counters
    // for Wave.typeCount types.
    roundBonus = rewardTable[4];
    waveReward = null;
    waveReward = new int[Wave.typeCount];
    waveHits = null;
    waveHits = new int[Wave.typeCount];
    lastFunds = -1000;
    lastLives = -1000;
    // restored chooses between a fresh start and values read back from Display.savedGame slots
    // 2..7; phaseMode then records which one applied.
    if(!restored) {
      roundScore = 0;
      funds = 40;
      scoreBonus = 0;
      waveIndex = 0;
      lives = 20;
      gold = 0;
      bonusAllowed = true;
      phaseMode = 0;
      // A start wave other than -1 gives the maximum money addFunds allows (99999) and converts
      // the one-based wave to an index; startWave 3 gives waveIndex 2.
      if(Display.startWave != -1) {
        funds = 99999;
        waveIndex = Display.startWave - 1;
      }
    } else {
      waveIndex = Display.savedGame[2];
      lives = Display.savedGame[3];
      funds = Display.savedGame[4];
      scoreBonus = Display.savedGame[5];
      gold = Display.savedGame[6];
      bonusAllowed = Display.savedGame[7] == 1;
      phaseMode = 1;
    }
    if(spawnCounts != null) {
      for(int i = 0; i < 4; ++i) {
        spawnCounts[i] = 0;
      }
    }
    pathCount = 0;
    Board.placingTower = -1;
    sellRate = 10;
    towerSlot = 0;
    Board.resetView();
    Board.mode = -1;
    // The side panel starts just right of the board area (layout[6] + layout[8] plus a 5-pixel
    // gap) and at the board's bottom edge.
    Board.panelX = Display.layout[6] + Display.layout[8] + 5;
    Board.panelY = Display.layout[7] + Display.layout[9];
    Board.cursorX = 20;
    Board.cursorY = 20;
    Board.placingTower = -1;
    Board.lastTick = 0L;
    // Mode 1 makes the first update in state 7 skip its input block and open the tower menu
    // through startSpecialSequence.
    Board.setMode(1);
    Board.moveCursor(Board.cursorX, Board.cursorY);
    // Slot 158 holds the cursor object; its field 20 gets cursorY * 6, the same 6 units per cell
    // that the occupancy code below divides by.
    Board.createObject(158, 7, 0, 0);
    Board.objects[158][20] = Board.cursorY * 6;
    resetEffects();
    Board.siteValid = false;
    Board.hovered = -1;
    Board.focused = -1;
    // -1 marks an empty cell; the loop from object 0 to 127 below then writes each tower's index
    // into the cell under it.
    for(int row = 0; row < 40; ++row) {
      if(Board.occupancy[row] != null) {
        for(int col = 0; col < 40; ++col) {
          Board.occupancy[row][col] = -1;
        }
      }
    }
    for(int lane = 0; lane < 6; ++lane) {
      if(Board.laneStats[lane] != null) {
        for(int k = 0; k < 4; ++k) {
          Board.laneStats[lane][k] = 0;
        }
      }
    }
    // edge length and unit direction (8.8 fixed point) of each path segment
    for(int e = 0; e < Board.edgeCount; ++e) {
      int dx = Board.nodes[Board.edges[e][1]][0] - Board.nodes[Board.edges[e][0]][0];
      int dy = Board.nodes[Board.edges[e][1]][1] - Board.nodes[Board.edges[e][0]][1];
      // For dx = 30 and dy = 40, a length of 50 from Display.sqrt gives direction components 30 *
      // 256 / 50 = 153 and 40 * 256 / 50 = 204.
      Board.edgeInfo[e][0] = Display.sqrt(dx * dx + dy * dy);
      // A zero length from two coincident nodes is raised to 1 so that the divisions below cannot
      // divide by zero.
      if(Board.edgeInfo[e][0] <= 0) {
        Board.edgeInfo[e][0] = 1;
      }
      Board.edgeInfo[e][1] = (dx << 8) / Board.edgeInfo[e][0];
      Board.edgeInfo[e][2] = (dy << 8) / Board.edgeInfo[e][0];
    }
    // Towers live in objects 0..127 with kind 1; their positions, divided by 6, give the occupancy
    // cell, so a tower at (120, 66) fills column 20, row 11.
    for(int obj = 0; obj < 128; ++obj) {
      if(Board.objects[obj][1] == 1) {
        int col = Board.objects[obj][18] / 6;
        int row = Board.objects[obj][19] / 6;
        Board.occupancy[row][col] = obj;
      }
    }
    Board.refresh();
    exitFlag = 0;
    speedUp = false;
    pauseRequested = false;
    if(tileFlags != null) {
      for(int i = 0; i < 256; ++i) {
        tileFlags[i] = 0;
      }
    }
    // Clears any unit effect left from the previous map before setState(0) starts the wave preview
    // animation.
    clearLevelUpgrades();
    setState(0);
    messageTimer = 0;
    Display.setFont(1);
    // The message box in states 0 and 22 is sized from the width of text 69 in font 1.
    Display.boxWidth = Display.textWidth(Display.text(69));
  }

  /**
   * Draws one frame. Outside state 16 it paints the background, the message bar when its position
   * changed, and the HUD counters when drawing to a Graphics other than the buffer, then the board
   * and the overlay for the current state. States 9 and 15 return early after drawing the tower
   * panel; state 16 only shows Player's screen. Display.present always ends the frame.
   */
  static void paintGame(Graphics graphics) {
    int cursorFlag = 1;
    graphics.setClip(0, 0, Display.layout[1], Display.layout[2]);
    if(state != 16) {
      graphics.drawImage(Display.background, 0, 0, 0);
      Graphics buffer = Display.buffer;
      Display.setFont(0);
      // Worked example: a 50-pixel bar with 12-pixel lines shows 4 lines, and the 2 leftover
      // pixels are split into a margin of 1 above.
      int visibleLines = barHeight / Display.lineHeight;
      int margin = (barHeight - visibleLines * Display.lineHeight) / 2;
      int textY = barTop + margin;
      if(itemCount > 0) {
        // hiddenLines counts how many lines of the first message sit above the bar. With a 3-line
        // message, scrollOffset 300 gives -1 (text starts a line lower) and 0 gives 2 (the first
        // two lines are scrolled off).
        int hiddenLines = itemHeights[0] - 1 - scrollOffset / 100;
        // When a single message fits in the bar, the offset is pinned to min(visible lines,
        // message lines) * 100, undoing update's countdown each frame so a lone short message
        // stays put.
        if(itemCount == 1 && visibleLines >= itemHeights[0] - hiddenLines) {
          scrollOffset = visibleLines * 100 <= 100 * itemHeights[0]?visibleLines * 100:100 * itemHeights[0];
          hiddenLines = itemHeights[0] - 1 - scrollOffset / 100;
        }
        textY -= hiddenLines * Display.lineHeight;
        // fraction is the offset below a whole line; with a 12-pixel line and scrollOffset 205,
        // fraction is 5 and the text moves up a further 7 pixels.
        int fraction = scrollOffset - scrollOffset / 100 * 100;
        int lineHeight = Display.lineHeight;
        int remainder = Display.lineHeight - fraction;
        if(fraction < lineHeight) {
          textY -= remainder;
        }
      }
      // The bar is repainted only when its text position changed; any code that sets scrollY to
      // -1000 forces a repaint here.
      if(scrollY != textY) {
        scrollY = textY;
        // The clip keeps text inside the bar's margins so lines scrolling past the edge do not
        // draw over the border.
        buffer.setClip(0, barTop + margin + 1, Display.layout[1], barHeight - 2 * (margin + 1) + 1);
        drawPanel(buffer, barLeft, barTop, barWidth, barHeight, barColor, barColor);
        for(int i = 0; i < itemCount; ++i) {
          Display.drawLines(buffer, itemSprites[i], 10 * Display.layout[0] / 100 + 2, textY, Display.layout[1] - 2 * (10 * Display.layout[0] / 100 + 2), itemHeights[i] * Display.lineHeight, 0, 20);
          textY += itemHeights[i] * Display.lineHeight;
          // Stops once a message begins below the bar, since later messages would be clipped away
          // anyway.
          if(textY > barTop + barHeight) {
            break;
          }
        }
        buffer.setClip(0, 0, Display.layout[1], Display.layout[2]);
      }
      // The funds and lives counters are drawn to the buffer but their bars are painted on the
      // target, so this block runs only when the target is not the buffer itself.
      if(graphics != Display.buffer) {
        Graphics hud = Display.buffer;
        short iconWidth = Display.sprites[80].widths[23];
        int rowY = Display.layout[2] - Display.layout[5] * 3 / 4;
        short digitWidth = Display.sprites[80].widths[19];
        int digitHeight = Display.sprites[80].heights[19] + 2;
        // The two Bar objects are created lazily on the first HUD paint and reused afterwards;
        // drawWaveSummary also draws them.
        if(damageBar == null) {
          damageBar = new Bar();
          damageBar.setKind((short)1);
        }
        damageBar.setPosition(Display.layout[21] + iconWidth, rowY);
        damageBar.animate();
        damageBar.paint(graphics);
        // The digits are cleared and redrawn inside a clip five digits wide, so a shorter new
        // number leaves no old digits behind.
        if(lastFunds != funds) {
          hud.setClip(Display.layout[21] + (iconWidth << 1), rowY - digitHeight / 2 + 1, digitWidth * 5, digitHeight - 1);
          clearHudCenter(hud);
          drawNumber(hud, funds, Display.layout[21] + (iconWidth << 1), rowY, 6, false);
          hud.setClip(0, 0, Display.layout[1], Display.layout[2]);
        }
        rowY += Display.layout[5] / 2;
        if(rangeBar == null) {
          rangeBar = new Bar();
          rangeBar.setKind((short)2);
        }
        rangeBar.setPosition(Display.layout[21] + iconWidth, rowY);
        rangeBar.animate();
        rangeBar.paint(graphics);
        if(lastLives != lives) {
          hud.setClip(Display.layout[21] + (iconWidth << 1), rowY - digitHeight / 2, digitWidth * 5, digitHeight);
          clearHudCenter(hud);
          drawNumber(hud, lives, Display.layout[21] + (iconWidth << 1), rowY, 6, false);
          hud.setClip(0, 0, Display.layout[1], Display.layout[2]);
        }
      }
      // Clips all board drawing to the map area between layout[7] and layout[45].
      graphics.setClip(Display.layout[6], Display.layout[7] + 1, Display.layout[8], Display.layout[45] - Display.layout[7] - 1);
      // In the tower menu and the unit panel the board is drawn without objects and the frame is
      // presented here, skipping the overlays below.
      if(state == 9 || state == 15) {
        Board.paintMap(graphics);
        graphics.setClip(0, 0, Display.layout[1], Display.layout[2]);
        drawTowerPanel(graphics, state == 9);
        Display.paintSoftKeys(graphics);
        Board.paintCursor(graphics);
        Display.present(graphics);
        return;
      }
      if(state == 21 && level != 0) {
        Map.animate();
        Board.paintUpgradeInfo(graphics, Board.objects[Board.hovered][2], Board.objects[Board.hovered][3]);
      }
      // A hovered tower (kind 1), or on levels other than 0 a kind-8 object, gets a marker and a
      // range ring while no tower is being placed.
      if(Board.hovered >= 0 && Board.placingTower < 0 && (Board.objects[Board.hovered][1] == 1 || level != 0 && Board.objects[Board.hovered][1] == 8)) {
        int type = Board.objects[Board.hovered][2];
        int upgrade = Board.objects[Board.hovered][3];
        // Board positions are in a 240-unit space, scaled by a factor in thousandths: with
        // layout[8] = 176 the factor is 733, so x = 120 maps to 87 pixels.
        int x = Display.layout[6] + Board.objects[Board.hovered][18] * (Display.layout[8] * 1000 / 240) / 1000;
        int y = Display.layout[7] + Board.objects[Board.hovered][19] * (Display.layout[9] * 1000 / 240) / 1000 + Display.layout[12];
        int range;
        if(Board.objects[Board.hovered][1] == 1) {
          // Example: base range 40, unit bonus 50 percent and tower field 30 at 10 percent give 40
          // + 20 + 4 = 64; kind-8 objects use the base range only.
          range = Map.stats[type][upgrade][4] + Map.stats[type][upgrade][4] * upgradeBonus[4] / 100 + Map.stats[type][upgrade][4] * Board.objects[Board.hovered][30] / 100;
        } else {
          range = Map.stats[type][upgrade][4];
        }
        // 2432 / 4096 is the same distance scale that launchShot and applyDamage apply to
        // positions.
        int radius = Board.toPixels(range) * 2432 / 4096;
        Board.paintMarker(graphics, Board.hovered, x, y);
        graphics.setColor(16777215);
        Board.drawEllipse(graphics, x, y, (radius << 1) * (Display.layout[8] * 1000 / 240) / 1000, (radius << 1) * (Display.layout[9] * 1000 / 240) / 1000);
      }
      Board.paintObjects(graphics);
      Board.paintMap(graphics);
      // State 17 paints the special sequence's projectiles and effects over the board instead of
      // the upgrade details.
      if(state == 17) {
        drawProjectiles(graphics);
        drawEffects(graphics);
      } else {
        if(state == 8) {
          int type = Board.objects[Board.hovered][2];
          int upgrade = Board.objects[Board.hovered][3];
          // Upgrade details appear only for a level whose field 7 is nonzero and after
          // Board.menuTimer has reached 0.
          boolean showInfo = Map.stats[type][upgrade][7] != 0 && Board.menuTimer == 0;
          if(showInfo) {
            Board.paintUpgradeInfo(graphics, type, upgrade);
          }
        }
      }
      Board.paintOverlay(graphics);
      cursorFlag = 1;
      if(state == 8 || state == 2 || state == 16 || state == 11 || state == 4) {
        Board.paintCursor(graphics);
      }
      graphics.setClip(0, 0, Display.layout[1], Display.layout[2]);
    } else {
      // cursorFlag 0 stops the cursor being drawn at the end of the frame.
      cursorFlag = 0;
    }
    switch(state) {
    case 0:
    case 22:
      // While messageTimer runs, a box three text widths wide holds text 69 drawn with the timer
      // as its count; the cursor is then suppressed.
      if(messageTimer > 0) {
        int charWidth = Display.stringWidth("i");
        Display.drawFrameBox(graphics, (Display.screenWidth >> 1) - Display.boxWidth * 3 / 2, Display.layout[11] - 5 * Display.lineHeight / 2, 3 * Display.boxWidth, 5 * Display.lineHeight);
        Display.drawCountedText(graphics, 69, (Display.screenWidth >> 1) - charWidth * 3 / 2, Display.layout[11] + Display.lineHeight / 2, messageTimer);
        cursorFlag = 0;
      }
      break;
    case 1:
      cursorFlag = 0;
      break;
    case 2:
      int left = Display.layout[3] - panelWidth / 2;
      // At the minimum height of 15 that initSlider allows, the intro panel is hidden and only
      // Wave's intro is painted.
      if(sliderValue > 15) {
        Display.drawNinePatch(graphics, Display.sprites[77], left, labelY - (sliderValue >> 1), panelWidth, sliderValue, 27, 33, 28, 30, 32, 34, 31, 29, 1462144);
      }
      Wave.paintIntro(graphics);
      break;
    case 8:
      Board.paintUpgradeMenu(graphics);
      break;
    case 10:
    case 12:
      drawResults(graphics);
      break;
    case 11:
      // From frame 16 of state 11 the interest summary is shown; during frames 1 to 4 a box shows
      // text 37 with the frame number.
      if(16 <= wave) {
        drawWaveSummary(graphics);
      }
      if(wave > 0 && wave <= 4) {
        int charWidth = Display.stringWidth("i");
        Display.drawFrameBox(graphics, (Display.screenWidth >> 1) - Display.boxWidth * 3 / 2, Display.layout[11] - 5 * Display.lineHeight / 2, 3 * Display.boxWidth, 5 * Display.lineHeight);
        Display.drawCountedText(graphics, 37, (Display.screenWidth >> 1) - charWidth * 3 / 2, Display.layout[11] + Display.lineHeight / 2, wave);
      }
      break;
    case 16:
      Player.paint(graphics);
      break;
    default:
      break;
    }
    if(state != 16) {
      Display.paintSoftKeys(graphics);
      // The final cursor pass happens only outside menus and result screens and while no
      // special-sequence projectile is active.
      if(cursorFlag != 0 && state != 8 && state != 2 && state != 11 && state != 10 && state != 12 && state != 4 && noProjectilesActive()) {
        graphics.setClip(Display.layout[6], Display.layout[7], Display.layout[8], Display.layout[45] - Display.layout[7]);
        Board.paintCursor(graphics);
      }
    }
    Display.present(graphics);
  }

  /**
   * Packs alpha into the top byte of the colour before filling; for example, alpha 128 and colour
   * 0x123456 give 0x80123456.
   */
  static void fillTranslucent(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
    Display.fillArgb(graphics, x, y, width, height, (alpha & 255) << 24 | color & 16777215);
  }

  /**
   * Draws value with digit frames 0..9 of sprite sheet 80, or 10..19 when altDigits is set, and
   * returns the drawn width. Anchor bit 4 draws left to right from x, with bits 2 and 32 moving it
   * up by half or all of a digit's height; bit 8 draws right-aligned, ending at x. Negative
   * values, or anchors with neither bit 4 nor bit 8, draw nothing and return 0.
   */
  private static int drawNumber(Graphics graphics, int value, int x, int y, int anchor, boolean altDigits) {
    int digitBase;
    if(altDigits) {
      digitBase = 10;
    } else {
      digitBase = 0;
    }
    if(value >= 0) {
      Sprite digits = Display.sprites[80];
      int offset = 0;
      int dy;
      if((anchor & 4) != 0) {
        int rest = value / 10;
        int digit = digitBase + value % 10;
        // Recursing on value / 10 first draws the higher digits, so for 305 the calls draw 3, then
        // 0, then 5, each placed at the width returned so far.
        if(rest > 0) {
          offset = drawNumber(graphics, rest, x, y, anchor, altDigits);
        }
        if((anchor & 2) != 0) {
          dy = 0 - (digits.heights[digit] >> 1);
        } else if((anchor & 32) != 0) {
          dy = 0 - digits.heights[digit];
        } else {
          dy = 0;
        }
        digits.draw(graphics, digit, x + offset, y + dy, 0);
        return offset + digits.widths[digit];
      }

      if((anchor & 8) != 0) {
        int rest;
        int digit;
        // Right alignment walks from the lowest digit leftward; do-while makes sure 0 still draws
        // one digit.
        do {
          rest = value / 10;
          digit = digitBase + value % 10;
          offset += digits.widths[digit];
          digits.draw(graphics, digit, x - offset, y, 0);
          value = rest;
        } while(rest > 0);

        return offset;
      }
    }
    return 0;
  }

  /**
   * Advances one frame: reads keys, updates the soft keys, scrolls the message queue, then runs
   * the current state's step. Several steps move to another state through setState, or write
   * returnState straight back into state, which skips setState's entry work.
   */
  static void update() {
    Display.pollKeys();
    updateSoftKeys();
    ++frameCounter;
    // Scroll speed in hundredths of a line per frame: 1 by default, 3 while the first message
    // still has more than one line to reveal, and 8 (or 3 for a single message) when the queued
    // lines outnumber the visible ones.
    if(itemCount > 0) {
      Display.setFont(0);
      int visibleLines = barHeight / Display.lineHeight;
      int speed = 1;
      if(scrollOffset / 100 < itemHeights[0] - 1) {
        speed = 3;
      }
      if(visibleLines < scrollLimit) {
        if(itemCount != 1) {
          speed = 8;
        } else {
          speed = 3;
        }
      }
      if(scrollOffset > 0) {
        scrollOffset -= speed;
      } else {
        // When the first message has fully scrolled, it is removed, the rest shift down one place,
        // and the next starts from its full height * 100; scrollY = -1000 makes paintGame redraw.
        scrollLimit -= itemHeights[0];
        itemSprites[0] = null;
        int i = 1;
        while(i < itemCount) {
          itemSprites[i - 1] = itemSprites[i];
          itemHeights[i - 1] = itemHeights[i];
          ++i;
        }
        scrollOffset = itemHeights[0] * 100;
        --itemCount;
        scrollY = -1000;
      }
    }
    switch(state) {
    // drawWavePreview draws one preview row per frame, using messageTimer as the row number, and
    // returns false after the last row, which moves the game on to state 1.
    case 0:
      if(drawWavePreview(Display.buffer, messageTimer)) {
        ++messageTimer;
      } else {
        messageTimer = 0;
        setState(1);
      }
      break;
    case 1:
      // Same entry work that setState performs for states 3 and 5: start the intro for the current
      // wave with text 149 and reset the menu index.
      Wave.introText = 149;
      Wave.begin(waveIndex, false);
      menuIndex = 0;
      break;
    case 2:
      // Moves the intro panel 15 units toward its target and then snaps; from 60 toward 20 it goes
      // 45, 30, 20 because 30 - 15 is already past the target.
      int current = sliderValue;
      int target = sliderTarget;
      int next = current;
      if(current - target > 0) {
        next = next - 15;
        if(target <= next) {
          current = next;
        } else {
          current = target;
        }
      } else if(next - target < 0) {
        next = next + 15;
        if(target >= next) {
          current = next;
        } else {
          current = target;
        }
      } else {
        current = target;
      }
      sliderValue = current;
      // Sub-state 0 waits for the panel to settle, 1 takes skip keys, and 2 steps through the
      // wave's enemies after each settle, then leaves for state 6 or for returnState.
      switch(subState) {
      case 0:
        if(sliderSettled()) {
          subState = 1;
        }
        break;
      case 1:
        // The 20512 key skips the current entry; with pendingChoice 1 the 4096 key first jumps
        // introStep to the enemy count so the skip ends the intro.
        if(Display.pressed(20512L)) {
          Wave.skip();
        } else if(Display.pressed(4096L) && pendingChoice == 1) {
          Wave.introStep = Wave.enemyCounts[waveIndex];
          Wave.skip();
        }
        break;
      case 2:
        if(sliderSettled()) {
          // Each enemy entry sits introStep * entryStride into the wave row; sound and message 179
          // play only for enemies Wave reports as not seen before.
          if(++Wave.introStep < Wave.enemyCounts[waveIndex]) {
            Wave.introduce(Wave.waveEnemies[waveIndex][Wave.introStep * Wave.entryStride]);
            if(!Wave.alreadySeen) {
              Display.playSound(179);
              showMessage(179);
            }
          } else {
            subState = 0;
            // A normal intro goes through state 6, which switches to play; after a restore or a
            // pending choice the saved returnState is written back directly.
            if(pendingChoice == 0 && !restored) {
              setState(6);
            } else {
              restored = false;
              pendingChoice = 0;
              Board.setMode(0);
              state = returnState;
            }
            updateSoftKeys();
          }
        }
        break;
      default:
        break;
      }
      break;
    // State 4 lasts one frame; setState(5) then begins the next wave's intro.
    case 4:
      setState(5);
      break;
    // Main play state: applies a pending unit, then handles the pause or cancel key, the speed
    // key, cursor movement, board ticks, and the select key for placing, upgrading or opening the
    // tower menu.
    case 7:
      if(level != 0) {
        Map.animate();
      }
      // Using a unit costs unitStats[slot][1] lives and copies its percentages into upgradeBonus;
      // setting upgradeBonus[0] to 1 makes unitAvailable false for the rest of the wave.
      if(buildPending) {
        buildPending = false;
        int slot = selectedSlot;
        lives -= unitStats[slot][1];
        upgradeBonus[0] = 1;
        upgradeBonus[1] = 1 * unitStats[slot][2];
        upgradeBonus[2] = 1 * unitStats[slot][3];
        upgradeBonus[3] = 1 * unitStats[slot][4];
        upgradeBonus[4] = 1 * unitStats[slot][5];
        upgradeBonus[5] = 1 * unitStats[slot][6];
        upgradeBonus[6] = 1 * unitStats[slot][7];
        upgradeBonus[7] = 1 * unitStats[slot][8];
        // Bonus [1] hits every live enemy (objects 128..157, kind 2) with a percent of its type's
        // field 4 after damageScale: value 200, scale 150 and bonus 50 give 200 * 150 / 100 * 50 /
        // 100 = 150.
        if(upgradeBonus[1] != 0) {
          for(int obj = 128; obj < 158; ++obj) {
            if(Board.objects[obj][1] == 2) {
              Wave.hit(obj, Board.objects[obj][18], Board.objects[obj][19], 0, 0, 0, Wave.enemyTypes[Board.objects[obj][2]][4] * Board.damageScale[levelIndex] / 100 * upgradeBonus[1] / 100, obj);
            }
          }
        }
        // Bonus [4] changes tower range, so every tower is refreshed through Map.refresh.
        if(upgradeBonus[4] != 0) {
          for(int obj = 0; obj < 0 + Board.towerCount; ++obj) {
            Map.refresh(Board.objects[obj]);
          }
        }
        if(upgradeBonus[6] != 0) {
          towersChanged = true;
        }
        if(upgradeBonus[7] != 0 && tileFlags != null) {
          for(int i = 0; i < 256; ++i) {
            tileFlags[i] = 0;
          }
        }
        // Bonus [5] resets each live enemy's field 10, the per-step advance that launchShot uses
        // when leading a target, to that percent of its type's field 5.
        if(upgradeBonus[5] != 0) {
          for(int obj = 128; obj < 158; ++obj) {
            if(Board.objects[obj][1] == 2) {
              Board.objects[obj][10] = Wave.enemyTypes[Board.objects[obj][2]][5] * upgradeBonus[5] / 100;
            }
          }
        }
        // Any unit use forfeits the flat rewardTable[3] bonus in the final score.
        bonusAllowed = false;
      }
      // With Board.mode at 1 the whole input block is skipped and the tower menu opens below
      // through startSpecialSequence.
      if(Board.mode != 1) {
        // The 8192 key opens menu 104 through Player when nothing is being placed, and otherwise
        // cancels placement; either way the frame ends here.
        if(Display.pressed(8192L)) {
          if(Board.placingTower < 0) {
            Display.menuCursor = 0;
            Display.stopMusic();
            Display.openMenu(104);
            Player.open(7, 1);
          } else {
            Board.placingTower = -1;
            updateSoftKeys();
            Board.setMode(0);
          }
          return;
        }
        // The first press of the 4096 key in phase 0 or 1 with no tower built shows two messages
        // and opens the tower menu instead of starting the wave.
        if(Display.pressed(4096L) && Board.placingTower < 0) {
          if(phaseMode == 0 || phaseMode == 1) {
            boolean hasTower = false;
            for(int obj = 0; obj < 0 + Board.towerCount; ++obj) {
              if(Board.objects[obj][1] == 1) {
                hasTower = true;
                break;
              }
            }
            if(!hasTower) {
              showMessage(106);
              showMessage(105);
              startSpecialSequence();
              return;
            }
          }
          // Each toggle first copies speedUp into speedUpPrev. From the start (false, false) the
          // presses give (true, false), then (false, true), then (true, false), so after the first
          // press the board's ticking switches off and on.
          phaseMode = 2;
          speedUpPrev = speedUp;
          speedUp = !speedUp;
          updateSoftKeys();
        }
        Board.updateCursor();
        if(!speedUpPrev) {
          Board.tick();
          // Holding the key in bit 1 runs four board ticks per frame instead of one.
          if(Display.held(1L)) {
            Board.tick();
            Board.tick();
            Board.tick();
          }
        }
        // Only the 16416 key reaches the placement and selection logic below.
        if(!Display.pressed(16416L)) {
          return;
        }
        if(Board.placingTower >= 0) {
          if(Board.siteValid) {
            int site;
            // checkSite with false only tests the site; money is charged by tryPurchase mode 0
            // before checkSite with true places the tower, and results of -2 or lower get message
            // 109.
            if((site = Map.checkSite(Board.cursorX, Board.cursorY, false)) >= 0) {
              if(tryPurchase(Board.placingTower, 0)) {
                if(Map.checkSite(Board.cursorX, Board.cursorY, true) >= 0) {
                  reduceRoundBonus();
                  Board.moveCursor(Board.cursorX, Board.cursorY);
                  Board.menuTower = Board.placingTower;
                  Board.menuLevel = 0;
                  Board.placeTower();
                  Display.playSound(108);
                  showMessage(108);
                }
              } else {
                showMessage(107);
              }
            } else if(site <= -2) {
              showMessage(109);
            }
            // Placement mode ends after any attempt, successful or not.
            Board.placingTower = -1;
            updateSoftKeys();
          } else {
            showMessage(107);
          }
          return;
        }
        // Selecting a tower (kind 1) or kind-8 object opens the upgrade menu; levels whose field 7
        // is zero get the shorter timer from layout[50] or layout[52] and no cost.
        if(Board.hovered >= 0) {
          if(Board.hovered >= 0) {
            if(Board.objects[Board.hovered][1] == 1 || Board.objects[Board.hovered][1] == 8) {
              Board.setMode(2);
              Board.openUpgrade();
              if(Map.stats[Board.menuTower][Board.menuLevel][7] != 0) {
                Board.menuCost = towerCost(Board.menuTower, Board.menuLevel + 1);
                Display.playSound(Board.menuTower >= Map.baseCount?139:138);
                // Towers at or above Map.baseCount use their own sound and layout timers; the menu
                // timer starts at one less than its duration.
                Board.menuTimer = (Board.menuDuration = Board.menuTower >= Map.baseCount?Display.layout[51]:Display.layout[49]) - 1;
              } else {
                Board.menuTimer = (Board.menuDuration = Board.menuTower >= Map.baseCount?Display.layout[52]:Display.layout[50]) - 1;
              }
              setState(8);
            }
            Player.playCue(6, 0);
          }
          return;
        }
      }
      // Reached when Board.mode is 1, or when select hits empty ground with nothing being placed;
      // both open the tower menu.
      startSpecialSequence();
      break;
    case 8:
      Board.updateCursor();
      // Leaving the upgrade menu writes returnState straight into state, so setState's entry work
      // does not run again.
      if(Board.updateUpgradeMenu()) {
        Board.setMode(0);
        state = returnState;
        updateSoftKeys();
      }
      break;
    case 9:
      Board.updateCursor();
      // Closing the tower menu sets exitFlag, so the next setState(6) does not repeat message 105.
      if(handleTowerMenu()) {
        exitFlag = 1;
        state = returnState;
        updateSoftKeys();
      }
      break;
    case 10:
    case 12:
      // The hint countdown runs only when a hint was set; the continue key waits for it to reach
      // 0, then resets the view and shows notice 170.
      if(hintSlot != 0 && hintTimer >= 0) {
        --hintTimer;
      }
      if(Display.pressed(20512L) && hintExpired()) {
        Board.resetView();
        Display.menuCursor = 0;
        Display.stopMusic();
        Player.showNotice(170);
      }
      break;
    case 11:
      // wave runs 1, 2, ... and stops at 17; settlement happens once, on the frame it equals 2,
      // while the board keeps ticking.
      if(wave <= 16) {
        ++wave;
      }
      if(wave == 2) {
        settleWave();
      }
      Board.tick();
      if(wave > 16 && Display.pressed(20512L)) {
        messageTimer = 0;
        // If the level is not over, the game enters state 22 (a new preview) for the next wave and
        // redraws the HUD frame so the wave number and side panel update.
        if(!checkLevelEnd()) {
          Display.setFont(1);
          Display.boxWidth = Display.textWidth(Display.text(69));
          setState(22);
          ++waveIndex;
          Board.refresh();
          drawHudFrame(Display.buffer);
          Display.setSoftKeys(67, 67);
        }
      }
      break;
    case 15:
      Board.updateCursor();
      boolean leave;
      // Left on the second unit or right on the first goes back to the tower menu, matching the
      // arrows drawTowerPanel shows.
      if(Display.pressed(131076L) && selectedSlot == 1) {
        startSpecialSequence();
        leave = false;
      } else if(Display.pressed(262400L) && selectedSlot == 0) {
        startSpecialSequence();
        leave = false;
      } else if(Display.pressed(8192L)) {
        towerSlot = 0;
        Board.placingTower = -1;
        Board.setMode(0);
        leave = true;
      } else {
        // Confirming needs phase 2 (message 165 otherwise) and more lives than the unit costs
        // (message 166 otherwise), so lives can never reach 0 this way.
        if(Display.pressed(16416L) || Display.pressed(20512L)) {
          if(phaseMode != 2) {
            showMessage(165);
          } else if(lives > unitStats[selectedSlot][1]) {
            setState(16);
            Player.showPrompt(26, 169);
          } else {
            showMessage(166);
          }
        }
        leave = false;
      }
      if(leave) {
        exitFlag = 1;
        state = returnState;
        updateSoftKeys();
      }
      break;
    case 16:
      Player.update();
      break;
    case 17:
      // Effects move before the sequence step so that effects spawned this frame start moving on
      // the next one.
      updateEffects();
      updateSpecial();
      break;
    case 21:
      if(level != 0 && (Display.pressed(16416L) || Display.pressed(8192L))) {
        Board.setMode(0);
        state = returnState;
        updateSoftKeys();
      }
      break;
    case 22:
      // State 22 repeats the wave preview animation and then enters state 3, which begins the wave
      // intro.
      if(drawWavePreview(Display.buffer, messageTimer)) {
        ++messageTimer;
      } else {
        setState(3);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Sets the two soft-key labels from the state. In state 7 both show 67 while a unit is pending;
   * otherwise the right label is 183 (67 after a restore) or 65 while placing, and the left label
   * reflects speedUp.
   */
  public static void updateSoftKeys() {
    if(state == 8) {
      Display.setSoftKeys(67, 65);
    } else if(state != 21 && (state != 2 || pendingChoice != 1)) {
      if(state != 9 && state != 15) {
        if(state == 7) {
          int left = 67;
          int right = 67;
          if(!buildPending) {
            if(!restored) {
              right = 183;
            }
            if(Board.placingTower >= 0) {
              right = 65;
            } else if(!speedUp) {
              left = 181;
            } else {
              left = 182;
            }
          }
          Display.setSoftKeys(left, right);
        } else if(state == 11) {
          if(wave >= 16) {
            Display.setSoftKeys(64, 67);
          } else {
            Display.setSoftKeys(67, 67);
          }
        } else if(state == 2) {
          Display.setSoftKeys(64, 67);
        } else if(state == 10 || state == 12) {
          if(hintExpired()) {
            Display.setSoftKeys(64, 67);
          } else {
            Display.setSoftKeys(67, 67);
          }
        }
      } else {
        Display.setSoftKeys(64, 65);
      }
    } else {
      Display.setSoftKeys(67, 65);
    }
  }

  /**
   * Only in play: no lives means defeat (state 10, hint 2); otherwise hold reaching 0 ends the
   * wave (state 11). Returns true when it changed state.
   */
  static boolean checkGameOver() {
    if(state != 7) {
      return false;
    } else if(lives <= 0) {
      lives = 0;
      showHint(2);
      Display.stopMusic();
      Display.finishGame();
      setState(10);
      return true;
    } else if(hold <= 0) {
      hold = 0;
      // Counters in Display.stats saturate between 0 and 999999999 instead of wrapping; the same
      // pattern is used throughout setState.
      Display.stats[2] = Display.stats[2] + 1 < 0?0:(Display.stats[2] + 1 > 999999999?999999999:Display.stats[2] + 1);
      setState(11);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Changes state and runs the entry work for the new one, ending with a soft-key refresh. Writing
   * state directly elsewhere skips this work.
   */
  public static void setState(int newState) {
    int previous = state;
    state = newState;
    switch(newState) {
    case 3:
    case 5:
      Wave.introText = 149;
      Wave.begin(waveIndex, false);
      menuIndex = 0;
      break;
    case 6:
      // State 6 never stays current: it shows message 105 on the first pass only (exitFlag still
      // 0), then switches to 7 and, for a wave Wave reports as unseen, clears unit effects and
      // refreshes every tower.
      if(exitFlag == 0) {
        showMessage(105);
      }
      exitFlag = 1;
      state = 7;
      if(!Wave.alreadySeen) {
        clearLevelUpgrades();
        for(int obj = 0; obj < 0 + Board.towerCount; ++obj) {
          Map.refresh(Board.objects[obj]);
        }
      }
      break;
    case 8:
    case 9:
    case 15:
    case 16:
      Player.scrollOffset = Display.layout[9] + Display.layout[7];
      // Moving between overlays keeps the first returnState; 7 to 9 to 15 still returns to 7.
      if(previous != 8 && previous != 9 && previous != 15 && previous != 16) {
        returnState = previous;
      }
      break;
    case 10:
    case 12:
      // The score is computed only when the state actually changes, so a repeated setState(10)
      // does not count the game twice.
      if(previous != state) {
        playStateMusic();
        snapshotFunds = funds;
        roundScore = gold;
        int reward;
        // Worked example for a win: waveIndex 4, 15 lives, 230 money and the bonus kept give 5 *
        // 100 + 15 * 200 + 230 + 1000 = 4730, added to gold. A loss counts waveIndex rather than
        // waveIndex + 1 waves.
        if(state == 10) {
          reward = waveIndex * rewardTable[0] + lives * rewardTable[1] + snapshotFunds * rewardTable[2];
          showMessage(164);
        } else {
          Display.unlockStage(level, variant);
          reward = (waveIndex + 1) * rewardTable[0] + lives * rewardTable[1] + snapshotFunds * rewardTable[2];
        }
        if(bonusAllowed) {
          reward += rewardTable[3];
        }
        // Both the reward and the running score are clamped to 0..99999999 before the score is
        // recorded and saved.
        int clamped = reward < 0?0:(reward > 99999999?99999999:reward);
        roundScore = roundScore + clamped < 0?0:(roundScore + clamped > 99999999?99999999:roundScore + clamped);
        Display.recordScore(level, variant, roundScore);
        Display.saveStats();
        Display.saveScores();
        Display.stats[0] = Display.stats[0] + 1 < 0?0:(Display.stats[0] + 1 > 999999999?999999999:Display.stats[0] + 1);
        Display.stats[1] = Display.stats[1] + roundScore < 0?0:(Display.stats[1] + roundScore > 999999999?999999999:Display.stats[1] + roundScore);
        Display.stats[3] = Display.stats[3] + scoreBonus < 0?0:(Display.stats[3] + scoreBonus > 999999999?999999999:Display.stats[3] + scoreBonus);
        // Stats 5..16 keep the highest count seen for each of the 12 entries in
        // Display.killCounts, and stats 4 keeps the highest single value.
        int best = 0;
        for(int i = 0; i < 12; ++i) {
          if(Display.killCounts[i] > best) {
            best = Display.killCounts[i];
          }
          Display.stats[i + 5] = Display.stats[i + 5]>=Display.killCounts[i]?Display.stats[i + 5]:Display.killCounts[i];
        }
        Display.stats[4] = Display.stats[4]>=best?Display.stats[4]:best;
        // Stats 17, 18 and 19 each hold the largest of one group of four: 5..8, 9..12 and 13..16.
        Display.stats[17] = (Display.stats[5]>=Display.stats[6]?Display.stats[5]:Display.stats[6])>= (Display.stats[7]>=Display.stats[8]?Display.stats[7]:Display.stats[8])?(Display.stats[5]>=Display.stats[6]?Display.stats[5]:Display.stats[6]):(Display.stats[7]>=Display.stats[8]?Display.stats[7]:Display.stats[8]);
        Display.stats[18] = (Display.stats[9]>=Display.stats[10]?Display.stats[9]:Display.stats[10])>= (Display.stats[11]>=Display.stats[12]?Display.stats[11]:Display.stats[12])?(Display.stats[9]>=Display.stats[10]?Display.stats[9]:Display.stats[10]):(Display.stats[11]>=Display.stats[12]?Display.stats[11]:Display.stats[12]);
        Display.stats[19] = (Display.stats[13]>=Display.stats[14]?Display.stats[13]:Display.stats[14])>= (Display.stats[15]>=Display.stats[16]?Display.stats[15]:Display.stats[16])?(Display.stats[13]>=Display.stats[14]?Display.stats[13]:Display.stats[14]):(Display.stats[15]>=Display.stats[16]?Display.stats[15]:Display.stats[16]);
        // Each level-variant pair has its own slot from 20 on; the level-2, variant-3 pair uses
        // slot 31.
        int stage = (level << 2) + variant;
        Display.stats[stage + 20] = Display.combine(Display.stats[stage + 20], 100000 + scoreBonus);
        Display.storeStats();
      }
      break;
    case 11:
      wave = 0;
      Display.setFont(1);
      Display.boxWidth = Display.textWidth(Display.text(37));
      break;
    default:
      break;
    }

    updateSoftKeys();
  }

  /**
   * Ends a wave: stops speed-up, pays interest, reports results, banks roundBonus into gold, saves
   * unless it was the last wave, and clears the per-type counters.
   */
  private static void settleWave() {
    Board.setMode(0);
    speedUp = false;
    speedUpPrev = false;
    snapshotFunds = funds;
    phaseMode = 3;
    // Interest is lives / 2 percent of money: 20 lives and 300 money give 10 percent, so 30 is
    // added.
    sellRate = lives / 2;
    addFunds(funds * sellRate / 100);
    int i;
    // The last wave reports each boss entry: a count of 1 gives message 161 and an item; a count
    // of 0 gives message 163 with that boss's field 10 as lastReward.
    if(waveIndex == Wave.waveCount - 1) {
      for(i = 0; i < maxWaveSize; ++i) {
        Wave.currentEnemy = Wave.bossBase + i;
        if(spawnCounts[i] == 1) {
          Display.playSound(161);
          showMessage(161);
          if(Display.options[15] == 0) {
            Display.items[1]++;
            Display.itemsChanged = true;
          }
        } else if(spawnCounts[i] == 0) {
          lastReward = Wave.enemyTypes[Wave.bossBase + i][10];
          Display.playSound(163);
          showMessage(163);
        }
      }
    } else {
      // Every other wave reports each enemy listed for it with message 160, adds its waveHits to
      // the item count, and shows message 162 with the reward when waveReward is nonzero.
      for(i = 0; i < Wave.enemyCounts[waveIndex]; ++i) {
        int enemy;
        Wave.currentEnemy = enemy = Wave.waveEnemies[waveIndex][i * Wave.entryStride];
        Display.playSound(160);
        showMessage(160);
        if(Display.options[15] == 0) {
          Display.items[1] += waveHits[enemy];
          Display.itemsChanged = true;
        }
        if(waveReward[enemy] != 0) {
          lastReward = waveReward[enemy];
          Display.playSound(162);
          showMessage(162);
        }
      }
    }
    gold += roundBonus;
    roundBonus = rewardTable[4];
    // The save after the last wave is skipped; checkLevelEnd then ends the level.
    if(waveIndex < Wave.waveCount - 1) {
      Display.save(3);
    }
    Display.saveStats();
    if(waveHits != null && waveHits.length > 0) {
      for(i = 0; i < waveHits.length; ++i) {
        waveHits[i] = 0;
      }
    }
    if(waveReward != null && waveReward.length > 0) {
      for(i = 0; i < waveReward.length; ++i) {
        waveReward[i] = 0;
      }
    }
  }

  /**
   * Resets the frame counter, then ends the level after its last wave (state 12, hint 3 if no unit
   * was used, hint 1 otherwise) or, on the first map of waves 0..3, raises the stored progress and
   * goes to state 4. Returns true when it changed state.
   */
  private static boolean checkLevelEnd() {
    wave = 0;
    if(waveIndex >= Wave.waveCount - 1) {
      if(bonusAllowed) {
        showHint(3);
      } else {
        showHint(1);
      }
      Display.stopMusic();
      Display.finishGame();
      setState(12);
      return true;
    } else if(levelIndex == 0 && waveIndex + 1 == Display.progress[3] && (level == 0 && waveIndex <= 1 || waveIndex <= 3)) {
      ++Display.progress[3];
      Display.saveProgress();
      setState(4);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Clamps the change to plus or minus 99999 and money to 0..99999. Any drop is added to
   * scoreBonus: with 50 money, adding -80 leaves 0 and adds 50.
   */
  public static void addFunds(int amount) {
    int delta = amount < -99999?-99999:(amount > 99999?99999:amount);
    int before = funds;
    funds = funds + delta < 0?0:(funds + delta > 99999?99999:funds + delta);
    if(before > funds) {
      scoreBonus = scoreBonus + (before - funds) < 0?0:(scoreBonus + (before - funds) > 999999999?999999999:scoreBonus + (before - funds));
    }

  }

  /**
   * Picks the track from state: defeat or victory music for 10 and 12, the unit music chosen by
   * level and selectedSlot during 17, and otherwise a theme chosen by level and variant.
   */
  public static void playStateMusic() {
    Display.setVolume(Display.volume, Display.volume);
    if(state == 10) {
      Display.playDefeatMusic();
    } else if(state == 12) {
      Display.playVictoryMusic();
    } else if(state == 17) {
      switch(level) {
      case 0:
        if(selectedSlot != 0) {
          Display.playUnitMusic();
        } else {
          Display.playUnitMusicAlt();
        }
        break;
      case 1:
      case 2:
        if(selectedSlot == 0) {
          Display.playUnitMusic();
        } else {
          Display.playUnitMusicAlt();
        }
      }
    } else {
      switch(level) {
      case 0:
        if(variant == 0 || variant == 1) {
          Display.playFirstTheme();
        }
        if(variant == 2 || variant == 3) {
          Display.playThirdTheme();
        }
        break;
      case 1:
        if(variant == 0 || variant == 1) {
          Display.playFirstTheme();
        }
        if(variant == 2 || variant == 3) {
          Display.playSecondTheme();
        }
        break;
      case 2:
        if(variant == 0 || variant == 1) {
          Display.playSecondTheme();
        }
        if(variant == 2 || variant == 3) {
          Display.playThirdTheme();
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Sets up the message queue, the hint text table and the 12 palette rows indexed by (level << 2)
   * + variant, so levels 0..2 with variants 0..3 are covered.
   */
  private static void initHud() {
    if(level == 1) {
      towerLimit = 5;
    } else {
      towerLimit = 6;
    }

    itemSprites = new short[16][];
    itemHeights = new int[16];
    scrollLimit = 0;
    scrollY = -1000;
    int[] icons = new int[]{-1, 170, 169, 171};
    iconCount = icons.length;
    iconIds = new int[iconCount];
    System.arraycopy(icons, 0, iconIds, 0, iconCount);
    // Each row holds the two gradient colours for the side panel and message bar; drawHudFrame
    // swaps their order for the bottom bar.
    int[][] palettes = new int[][]{{410236, 25600}, {2709612, 9799946}, {3955827, 10911823}, {3165056, 7880576}, {1462144, 12823652}, {1462144, 12876345}, {1329260, 2648088}, {14418, 2918272}, {2050920, 12548155}, {4473975, 8934758}, {1396599, 9215082}, {1396599, 9215082}};
    paletteSize = palettes.length;
    paletteWidth = 2;
    paletteTable = new int[paletteSize][];
    for(int i = 0; i < paletteSize; ++i) {
      paletteTable[i] = new int[paletteWidth];
      System.arraycopy(palettes[i], 0, paletteTable[i], 0, paletteWidth);
    }

    messageTimer = 0;
    redrawNeeded = false;
  }

  /**
   * Sets the intro panel width to 85 percent of layout[69], rounded down to an even number so it
   * centres cleanly, and clamps both heights into 15..layout[15].
   */
  public static void initSlider(int value, int target) {
    int width = Display.layout[69] * 85 / 100;
    panelWidth = width;
    panelWidth = width - width % 2;
    labelY = Display.layout[11];
    labelY = Display.layout[7] + (Display.layout[15] >> 1);
    sliderValue = value;
    sliderTarget = target;
    sliderValue = sliderValue < 15?15:(sliderValue > Display.layout[15]?Display.layout[15]:sliderValue);
    sliderTarget = sliderTarget < 15?15:(sliderTarget > Display.layout[15]?Display.layout[15]:sliderTarget);
  }

  private static boolean sliderSettled() {
    return sliderValue == sliderTarget;
  }

  /**
   * Opens the tower menu (state 9) in board mode 1, showing the cost of the tower under towerSlot.
   */
  private static void startSpecialSequence() {
    Player.playCue(6, 0);
    Board.setMode(1);
    Board.menuTower = towerSlot;
    Board.menuCost = towerCost(towerSlot, 0);
    Display.playSound(112);
    setState(9);
  }

  /**
   * Opens the unit panel for slot; Board.menuCost shows the unit's lives cost rather than money.
   */
  static void chooseUnit(int slot) {
    selectedSlot = slot;
    Board.menuCost = unitStats[slot][1];
    Display.playSound(167);
    setState(15);
  }

  /**
   * Runs one frame of the tower menu and returns true when the menu should close, either cancelled
   * or with a tower picked for placement. On levels other than 0 the icons form two pages of
   * towerLimit, and left or right either change page or open a unit panel.
   */
  private static boolean handleTowerMenu() {
    // Player.inputDelay blocks movement keys until it has counted down to 0.
    if(Player.inputDelay > 0) {
      --Player.inputDelay;
    }

    int move = 0;
    if((Display.repeated(32784L) || Display.pressed(32784L)) && Player.inputDelay <= 0) {
      Player.scrollOffset = Display.layout[9] + Display.layout[7];
      Player.playCue(6, 0);
      move = -1;
    } else if((Display.repeated(65600L) || Display.pressed(65600L)) && Player.inputDelay <= 0) {
      Player.scrollOffset = Display.layout[9] + Display.layout[7];
      Player.playCue(6, 0);
      move = 1;
    } else if((Display.repeated(131076L) || Display.pressed(131076L)) && Player.inputDelay <= 0) {
      if(level != 0) {
        if(towerSlot < towerLimit) {
          if(unitAvailable()) {
            chooseUnit(0);
          }
        } else {
          Player.playCue(6, 0);
          move = -towerLimit;
        }
      } else if(unitAvailable()) {
        chooseUnit(0);
      }
    } else if((Display.repeated(262400L) || Display.pressed(262400L)) && Player.inputDelay <= 0) {
      if(level != 0) {
        if(towerSlot >= towerLimit) {
          if(unitAvailable()) {
            chooseUnit(1);
          }
        } else {
          Player.playCue(6, 0);
          move = towerLimit;
        }
      } else if(unitAvailable()) {
        chooseUnit(1);
      }
    } else {
      if(Display.pressed(8192L)) {
        towerSlot = 0;
        Board.placingTower = -1;
        Board.setMode(0);
        return true;
      }
      // mode 3 only checks affordability; money is charged later, when the tower is placed in
      // state 7.
      if(Display.pressed(16416L) || Display.pressed(20512L)) {
        if(!tryPurchase(towerSlot, 3)) {
          Board.placingTower = -1;
          showMessage(111);
          return false;
        }

        Board.placingTower = towerSlot;
        Board.setMode(0);
        Map.startPlacing();
        return true;
      }
    }

    if(move != 0) {
      if(level != 0) {
        int page = towerSlot >= towerLimit?1:0;
        int step = move > 0?move:-move;
        if(step == 1) {
          // moves wrap within the current page of towerLimit icons
          towerSlot = page * towerLimit + ((towerSlot - page * towerLimit + move + towerLimit) % towerLimit);
        } else {
          // A page jump shifts by towerLimit and wraps over all Map.count towers: with 12 towers,
          // slot 2 plus 6 gives 8.
          towerSlot = (towerSlot + move + Map.count) % Map.count;
        }
      } else {
        // Level 0 has a single page of Map.baseCount towers, wrapping at both ends.
        towerSlot = (towerSlot + move + Map.baseCount) % Map.baseCount;
      }
      Board.menuTower = towerSlot;
      Board.menuCost = towerCost(towerSlot, 0);
      Display.playSound(112);
    }
    return false;
  }

  /**
   * Checks whether tower's first-level cost fits the money. mode 0 also charges the cost and
   * treats a zero cost as not purchasable; mode 3 only checks. With 100 money and cost 60, mode 0
   * leaves 40 and returns true, while mode 3 leaves 100.
   */
  static boolean tryPurchase(int tower, int mode) {
    int cost = towerCost(tower, 0);
    int charged = 0;
    boolean affordable = false;
    if(cost <= funds) {
      if(mode == 0) {
        charged = cost;
      }
      affordable = true;
    }
    if((mode == 0 || mode == 1) && charged == 0) {
      affordable = false;
    }
    addFunds(-charged);
    return affordable;
  }

  /**
   * Returns 0 when the tower has no level at upgrade, which is how the upgrade menu gets a zero
   * cost at the top level.
   */
  private static int towerCost(int tower, int upgrade) {
    if(Map.stats[tower].length <= upgrade) {
      return 0;
    } else {
      return Map.stats[tower][upgrade][0];
    }
  }

  /**
   * Appends a text to the message queue, dropping the oldest when 16 are queued, and measures its
   * height in lines at the bar's text width. Always returns true.
   */
  public static boolean showMessage(int textId) {
    Display.setFont(0);
    if(16 <= itemCount) {
      scrollLimit -= itemHeights[0];
      itemSprites[0] = null;
      for(int i = 1; i < itemCount; ++i) {
        itemSprites[i - 1] = itemSprites[i];
        itemHeights[i - 1] = itemHeights[i];
      }
      --itemCount;
    }
    itemSprites[itemCount] = null;
    itemSprites[itemCount] = Display.text(textId);
    itemHeights[itemCount] = Display.lineCount(itemSprites[itemCount], Display.layout[1] - 2 * (10 * Display.layout[0] / 100 + 2));
    scrollLimit += itemHeights[itemCount];
    // Only a message entering an empty queue sets the scroll start; later ones wait until update
    // moves them to the front.
    if(itemCount == 0) {
      scrollOffset = itemHeights[0] * 100;
    }
    scrollY = -1000;
    itemCount++;
    return true;
  }

  /**
   * Five frames of delay before drawResults shows the totals and the continue key works.
   */
  private static void showHint(int slot) {
    hintSlot = slot;
    hintTimer = 5;
  }

  private static boolean hintExpired() {
    return hintTimer <= 0;
  }

  /**
   * Called after each placement; it cuts the bonus by 5 while speed-up is on or was on before the
   * last toggle, or when hold is 0, so 30 reaches 0 after six such placements.
   */
  public static void reduceRoundBonus() {
    if(speedUp || speedUpPrev || hold == 0) {
      roundBonus = roundBonus + -5;
      if(roundBonus < 0) {
        roundBonus = 0;
      }
    }

  }

  /**
   * Draws preview row row of upcoming waves and returns false once row reaches the number of rows
   * shown. Row 0 also paints the panel background; row 0 shows the current wave with frame + 2,
   * and later rows load and unload their enemy sprites around drawing.
   */
  private static boolean drawWavePreview(Graphics graphics, int row) {
    int width = Display.layout[6];
    int height = Display.layout[45];
    if(row == 0) {
      drawPanel(graphics, 0, 0, width, height, paletteTable[(level << 2) + variant][0], paletteTable[(level << 2) + variant][1]);
      graphics.setColor(0);
      if(Display.layout[1] - Display.layout[8] > 2 * (Display.layout[47] + Display.layout[47] * 12 / 100 + (Display.layout[47] * 24 / 100 << 1))) {
        graphics.drawRect(width - 1, 0, Display.layout[8] + 1, height);
      } else {
        graphics.drawRect(width - 1, 0, Display.layout[8], height);
      }
    }

    Display.setFont(0);
    // Rows that fit: with height 200, line height 12, layout[47] 30 and layout[48] 40, (200 - 12 -
    // 7) / 40 gives 4. The rows shown are the smaller of that and the waves left after the current
    // one.
    int rows = (height - Display.lineHeight - Display.layout[47] * 24 / 100) / Display.layout[48];
    int shown = Wave.waveCount - 1 - waveIndex <= rows?Wave.waveCount - 1 - waveIndex:rows;
    if(row >= shown) {
      return false;
    } else {
      for(int line = 0; line < shown; ++line) {
        // Each wave's enemies are drawn on a diagonal, each one offset by 24 percent of layout[47]
        // on both axes.
        int x = width / 2 - (Wave.enemyCounts[waveIndex + line] - 1) * (Display.layout[47] * 12 / 100) / 2;
        int y = height * (line + 1) / (rows + 1) - (Wave.enemyCounts[waveIndex + line] - 1) * (Display.layout[47] * 12 / 100) / 2;
        for(int k = Wave.enemyCounts[waveIndex + line] - 1; k >= 0; --k) {
          int enemy = Wave.waveEnemies[waveIndex + line][k * Wave.entryStride];
          // Only the row matching the call is drawn, so the preview builds up one row per frame.
          if(line == row) {
            int[] type = Wave.enemyTypes[enemy];
            if(line > 0) {
              Wave.loadEnemy(enemy);
            }
            Sprite sprite = Display.sprites[type[1]];
            int frame = type[3];
            sprite.palette = type[2];
            if(line == 0) {
              sprite.draw(graphics, frame + 2, x, y, 0);
            } else {
              sprite.draw(graphics, frame, x, y, 0);
            }
            if(line > 0) {
              // keep the sprite loaded when the current wave still shows the same image
              int shared = 0;
              for(int m = Wave.enemyCounts[waveIndex] - 1; m >= 0; --m) {
                int other;
                if((other = Wave.waveEnemies[waveIndex][m * Wave.entryStride]) != enemy && Wave.enemyTypes[other][1] == Wave.enemyTypes[enemy][1]) {
                  ++shared;
                  break;
                }
              }
              if(shared == 0) {
                Wave.unloadEnemy(enemy);
              }
            }
          }

          x += Display.layout[47] * 24 / 100;
          y += Display.layout[47] * 24 / 100;
        }
      }

      Display.setFont(0);
      // Text 35 is drawn anchored at the bottom centre of the panel after each row.
      Display.drawText(graphics, 35, width / 2, height, 33);
      return true;
    }
  }

  /**
   * Fills a vertical gradient from topColor to bottomColor and outlines it with colour 0.
   */
  private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
    Display.fillGradient(graphics, x, width, y, y + height, topColor, bottomColor);
    graphics.setColor(0);
    graphics.drawRect(x, y, width - 1, height);
  }

  public static void drawHudSides(Graphics graphics) {
    int top = Display.layout[2] - Display.layout[5];
    int height = Display.layout[22];
    graphics.setColor(1656180);
    graphics.fillRect(1, top + 1, Display.layout[21] - 1, height - 2);
    graphics.fillRect(Display.layout[1] - Display.layout[21], top + 1, Display.layout[21] - 1, height - 2);
  }

  private static void clearHudCenter(Graphics graphics) {
    int top = Display.layout[2] - Display.layout[5];
    int height = Display.layout[22];
    graphics.setColor(1518658);
    graphics.fillRect(Display.layout[21] + 1, top + 1, Display.layout[1] - 2 * Display.layout[21] - 2, height - 2);
  }

  /**
   * Repaints the static HUD: the side panel with the previous wave's enemies when the screen is
   * wide enough, preview row 0, the message bar, the bottom counter strip and the wave number. It
   * resets the sentinels so paintGame redraws the bar, money and lives.
   */
  public static void drawHudFrame(Graphics graphics) {
    scrollY = -1000;
    // The side panel is drawn only when the space right of the board exceeds twice an
    // enemy-preview width; drawWavePreview uses the same test for its border.
    if(Display.layout[1] - Display.layout[8] > 2 * (Display.layout[47] + Display.layout[47] * 12 / 100 + (Display.layout[47] * 24 / 100 << 1))) {
      drawPanel(graphics, Display.layout[6] + Display.layout[8], 0, Display.layout[1] - (Display.layout[6] + Display.layout[8]), Display.layout[9], paletteTable[(level << 2) + variant][0], paletteTable[(level << 2) + variant][1]);
      if(waveIndex - 1 >= 0) {
        for(int i = 0; i < Wave.enemyCounts[waveIndex - 1]; ++i) {
          int enemy = Wave.waveEnemies[waveIndex - 1][i * Wave.entryStride];
          int[] type = Wave.enemyTypes[enemy];
          Wave.loadEnemy(enemy);
          Sprite sprite = Display.sprites[type[1]];
          int frame = type[3];
          sprite.palette = type[2];
          sprite.draw(graphics, frame, (Display.layout[6] + Display.layout[8] + Display.layout[1]) / 2 + i * 7, Display.layout[9] / 2 + i * 7, 0);
          Wave.unloadEnemy(enemy);
        }
      }
      int bottom = Display.layout[45];
      Display.setFont(0);
      Display.drawText(graphics, 36, (Display.layout[6] + Display.layout[8] + Display.layout[1]) / 2, bottom, 33);
    }
    drawWavePreview(graphics, 0);
    Display.setFont(0);
    // With at least two lines of room the bar becomes an inset framed box of whole lines;
    // otherwise it fills the whole strip.
    int lines = (Display.layout[46] - 2 * (5 * Display.layout[0] / 100)) / Display.lineHeight;
    if(lines > 1) {
      drawPanel(graphics, 0, Display.layout[45], Display.layout[1], Display.layout[46], paletteTable[(level << 2) + variant][1], paletteTable[(level << 2) + variant][0]);
      barColor = 1518658;
      barLeft = 10 * Display.layout[0] / 100;
      barWidth = Display.layout[1] - 2 * (10 * Display.layout[0] / 100);
      barHeight = lines * Display.lineHeight;
      barTop = Display.layout[45] + (Display.layout[46] - barHeight) / 2;
      drawPanel(graphics, barLeft, barTop, barWidth, barHeight, barColor, barColor);
    } else {
      drawPanel(graphics, 0, Display.layout[45], Display.layout[1], Display.layout[46], 1518658, 1518658);
      barColor = 1518658;
      barLeft = 0;
      barWidth = Display.layout[1];
      barTop = Display.layout[45];
      barHeight = Display.layout[46];
    }
    lastFunds = -1000;
    lastLives = -1000;
    scrollY = -1000;
    int hudTop = Display.layout[2] - Display.layout[5];
    int hudHeight = Display.layout[22];
    graphics.setColor(0);
    graphics.fillRect(0, hudTop, Display.layout[1], hudHeight);
    drawHudSides(graphics);
    clearHudCenter(graphics);
    Display.setFont(0);
    Sprite label = Display.sprites[81];
    short labelHeight = label.heights[0];
    short labelWidth = label.widths[0];
    short digitWidth = Display.sprites[80].widths[19];
    short digitHeight = Display.sprites[80].heights[19];
    int totalWidth = labelWidth + digitWidth * 3;
    int baseline = Display.layout[2] - Display.layout[5] / 2 + digitHeight / 2 + (labelHeight - digitHeight) / 2;
    label.draw(graphics, 0, Display.layout[1] - totalWidth - Display.layout[21], baseline - labelHeight, 0);
    // Wave numbers are shown one-based, using the alternate digit frames, anchored left and bottom
    // (36 = 4 | 32).
    drawNumber(graphics, waveIndex + 1, Display.layout[1] - digitWidth * 3 - Display.layout[21], baseline, 36, true);
  }

  /**
   * Draws the tower menu (towerMode true) or the unit panel, stacked as title, upper arrow, icon
   * row, lower arrow, then scrolling description text. It also records the highlighted icon in
   * Board.pointerX and pointerY for the cursor.
   */
  private static void drawTowerPanel(Graphics graphics, boolean towerMode) {
    int arrowGap = Display.sprites[80].heights[36] / 4;
    Display.setFont(0);
    int frameIcon = towerMode?34:35;
    short iconHeight = Display.sprites[80].heights[frameIcon];
    short iconWidth = Display.sprites[80].widths[frameIcon];
    // The panel is 95 percent of layout[69] wide, and the gap between icons is 2 percent of that,
    // but at least 4 pixels.
    int panelW = Display.layout[69] * 95 / 100;
    int panelX = Display.layout[3] - panelW / 2;
    int gap = panelW / 50;
    short arrowHeight = Display.sprites[80].heights[36];
    int lineHeight = Display.lineHeight;
    int rowHeight = iconHeight + 8;
    int panelH = Display.layout[9] - 3;
    int panelY = Display.layout[7] + 2;
    int titleY = panelY + 4;
    int rowTop = titleY + lineHeight + 4 + arrowHeight;
    int iconY = rowTop + 4;
    int textTop = rowTop + rowHeight + 4 + arrowHeight;
    int textHeight = panelY + panelH - textTop;
    Display.drawFrameBox(graphics, panelX, panelY, panelW, panelH);
    if(gap < 4) {
      gap = 4;
    }

    Wave.paintStrip(graphics, panelX + gap, rowTop, panelW - (gap << 1), rowHeight);
    graphics.setColor(16777215);
    if(towerMode) {
      int column = 0;
      if(towerSlot >= Map.baseCount) {
        Display.drawText(graphics, 115, panelX + gap, titleY, 20);
      } else {
        Display.drawText(graphics, 112, panelX + gap, titleY, 20);
      }
      if(Map.descriptions[towerSlot] != -1) {
        int lines = Display.textLineCount(Map.descriptions[towerSlot], panelW - (gap << 1));
        ++Player.scrollOffset;
        int textLine = Display.lineHeight;
        // The description scrolls one pixel per frame in Player.scrollOffset and restarts one line
        // above the top after passing its last line.
        if(Player.scrollOffset > lines * Display.lineHeight - 1) {
          Player.scrollOffset = -textLine;
        }
        if(lines > textHeight / textLine) {
          graphics.setClip(panelX + gap, textTop + textHeight / textLine + 1, panelW - (gap << 1), textHeight - (textHeight << 1) / textLine - 2);
          Display.drawTextBlock(graphics, Map.descriptions[towerSlot], panelX + gap, textTop - Player.scrollOffset, panelW - (gap << 1), textLine * lines, 0, 3);
          graphics.setClip(0, 0, Display.layout[1], Display.layout[2]);
        } else {
          Display.drawTextBlock(graphics, Map.descriptions[towerSlot], panelX + gap, textTop, panelW - (gap << 1), textHeight, 0, 3);
        }
      }
      // Only the icons on towerSlot's page are drawn: 0..towerLimit-1, or towerLimit..Map.count-1.
      int first = 0;
      int last = towerLimit;
      if(towerSlot >= towerLimit) {
        first = towerLimit;
        last = Map.count;
      }
      for(int tower = first; tower < last; ++tower) {
        // Icons are centred as a row of towerLimit: width 20, gap 4 and 6 icons span 140 pixels,
        // so around centre 120 the first icon centre is at 60 and the next at 84.
        int x = Display.layout[3] - (iconWidth * towerLimit + (towerLimit - 1) * gap) / 2 + column * (iconWidth + gap) + iconWidth / 2;
        int y = iconY;
        int frame;
        if(tower == towerSlot) {
          // The selected icon alternates between two frames every 7 frames.
          frame = frameCounter / 7 & 1;
          Board.pointerX = x;
          Board.pointerY = y + iconHeight / 2;
        } else {
          frame = 0;
        }
        if(tower == towerSlot) {
          drawSelection(graphics, x, y, frameIcon);
        }
        int baseY = y + (iconHeight - (iconHeight >> 2));
        if(tower == 6) {
          Display.sprites[72].draw(graphics, 1, x, baseY, 0);
        }
        // Affordable towers use Map.drawIcon; others are drawn straight from the sprite with the
        // palette in Map.icons[tower][1].
        if(tryPurchase(tower, 3)) {
          Map.drawIcon(graphics, tower, frame, x, baseY, false);
        } else {
          int icon = Map.icons[tower][0];
          Display.sprites[icon].palette = Map.icons[tower][1];
          Display.sprites[icon].draw(graphics, frame, x, baseY, 0);
        }
        ++column;
      }
    } else {
      Display.drawText(graphics, unitIcons[selectedSlot][0], Display.layout[3], titleY + lineHeight / 2, 3);
      int textWidth = Display.textWidth(Display.text(unitIcons[selectedSlot][1]));
      int lines = Display.textLineCount(unitIcons[selectedSlot][1], panelW - (gap << 1));
      // Unit descriptions wider than the panel and over four lines scroll at half speed (odd ticks
      // only) in a four-line window.
      if(textWidth > panelW && lines > 4) {
        if(Display.ticks % 2L == 1L) {
          ++Player.scrollOffset;
        }
        int visible = Display.lineHeight << 2;
        if(Player.scrollOffset > lines * Display.lineHeight - 1) {
          Player.scrollOffset = -visible;
        }
        graphics.setClip(panelX + gap, textTop, panelW - (gap << 1), visible);
        Display.drawTextBlock(graphics, unitIcons[selectedSlot][1], panelX + gap, textTop - Player.scrollOffset, panelW - (gap << 1), lines * Display.lineHeight, 0, 3);
        graphics.setClip(0, 0, Display.layout[1], Display.layout[2]);
      } else {
        Display.drawTextBlock(graphics, unitIcons[selectedSlot][1], panelX + gap, textTop, panelW - (gap << 1), textHeight, 0, 3);
      }
      int x = Display.layout[3];
      int y = iconY;
      for(int tower = 0; tower < Map.count; ++tower) {
        if(tower == towerSlot) {
          Board.pointerX = x;
          Board.pointerY = y + iconHeight / 2;
        }

        if(tower == towerSlot) {
          drawSelection(graphics, x, y, frameIcon);
        }

        int frame = (frameCounter & 7) >> 2;
        short height = iconHeight;
        int offsetY;
        if(level == 2) {
          if(selectedSlot == 1) {
            short shadowHeight = Display.sprites[72].heights[0];
            offsetY = height - (shadowHeight / 2 + shadowHeight / 4);
            Display.sprites[72].draw(graphics, 0, x, y + offsetY, 0);
          } else {
            offsetY = iconHeight / 2 + iconHeight / 4;
          }
        } else {
          offsetY = iconHeight - iconHeight / 6;
          Display.sprites[72].draw(graphics, 0, x, y + offsetY, 0);
        }

        // Palette 0 marks a usable unit (enough lives and phase 2), palette 1 an unusable one; the
        // same rule is checked when confirming in update.
        if(lives > unitStats[selectedSlot][1] && phaseMode == 2) {
          Display.sprites[unitStats[selectedSlot][0]].palette = 0;
        } else {
          Display.sprites[unitStats[selectedSlot][0]].palette = 1;
        }

        Display.sprites[unitStats[selectedSlot][0]].draw(graphics, frame, x, y + offsetY, 0);
      }
    }
    // Both arrows bob by layout[55] pixels, switching every 3 frames.
    int bounce = (frameCounter / 3 & 1) * Display.layout[55];
    // Frame 37 is drawn below the icon row and frame 36 above it, each only when that direction
    // leads somewhere: to a unit while one is available, or to the other page.
    if(towerMode && unitAvailable() || !towerMode && selectedSlot == 0 || towerMode && !unitAvailable() && towerSlot < towerLimit && level != 0) {
      Display.sprites[80].draw(graphics, 37, Display.layout[3], rowTop + rowHeight + arrowGap + bounce, 0);
    }
    if(towerMode && unitAvailable() || !towerMode && selectedSlot == 1 || towerMode && !unitAvailable() && towerSlot >= towerLimit) {
      Display.sprites[80].draw(graphics, 36, Display.layout[3], rowTop - arrowHeight - arrowGap - bounce, 0);
    }
  }

  /**
   * Paints two filled rectangles behind the icon frame, the outer one full size and the inner one
   * shifted by two thirds of the border width that sheet 80 frame 30 gives.
   */
  private static void drawSelection(Graphics graphics, int x, int y, int frame) {
    Sprite hud = Display.sprites[80];
    short border = hud.widths[30];
    int innerWidth = hud.widths[frame] - (border << 1);
    int innerHeight = hud.heights[frame] - (border << 1);
    int left = x - hud.anchorX(frame);
    int top = y - hud.anchorY[frame];
    int inset = (border << 1) / 3;
    graphics.setColor(13199171);
    graphics.fillRect(left, top, innerWidth + (border << 1), innerHeight + (border << 1));
    graphics.setColor(15032107);
    graphics.fillRect(left + inset, top + inset, innerWidth + border, innerHeight + border);
    hud.draw(graphics, frame, x, y, 0);
  }

  /**
   * Draws one result row: the value right-aligned against icon 22, the count right-aligned against
   * icon 20 six digit widths further left (skipped when count is -1), and the label at the left.
   */
  private static void drawScoreLine(Graphics graphics, int x, int y, int textId, int count, int value) {
    int valueX = x + Display.layout[67] - Display.layout[66] - Display.sprites[80].heights[22];
    Display.sprites[80].draw(graphics, 22, valueX, y - (Display.sprites[80].heights[22] >> 1), 0);
    drawNumber(graphics, value, valueX, y - (Display.sprites[80].heights[0] >> 1), 8, false);
    valueX -= Display.sprites[80].widths[0] * 6 + Display.sprites[80].heights[20];
    if(count != -1) {
      Display.sprites[80].draw(graphics, 20, valueX, y - (Display.sprites[80].heights[20] >> 1), 0);
      drawNumber(graphics, count, valueX, y - (Display.sprites[80].heights[0] >> 1), 8, false);
    }
    Display.drawText(graphics, textId, x + Display.layout[64], y, 6);
  }

  private static void drawResults(Graphics graphics) {
    fillTranslucent(graphics, 0, 0, Display.layout[1], Display.layout[2] - Display.layout[22], 8421504, 64);
    // The box has a fifth row only when the unit bonus was kept, matching the extra term in the
    // score.
    int boxHeight = 2 * Display.layout[64] + (bonusAllowed?5:4) * Display.layout[65];
    int footerHeight = 2 * Display.layout[64] + Display.layout[65];
    int y = Display.layout[11] - (boxHeight + footerHeight >> 1) + Display.layout[63];
    if(hintSlot != 0) {
      Display.setFont(257);
      Display.drawText(graphics, iconIds[hintSlot], Display.layout[3], Display.layout[7] + (y - Display.layout[7] >> 1), 3);
    }
    // Rows repeat the terms setState added up, so what is shown matches the recorded total
    // roundScore.
    if(hintExpired()) {
      int x = Display.layout[3] - Display.layout[67] / 2;
      drawBox(graphics, x, y, Display.layout[67], boxHeight, footerHeight);
      Display.setFont(0);
      y += Display.layout[64] + (Display.layout[65] >> 1);
      if(state == 10) {
        drawScoreLine(graphics, x, y, 173, waveIndex, waveIndex * rewardTable[0]);
      } else {
        drawScoreLine(graphics, x, y, 173, waveIndex + 1, (waveIndex + 1) * rewardTable[0]);
      }
      y += Display.layout[65];
      drawScoreLine(graphics, x, y, 174, lives, lives * rewardTable[1]);
      y += Display.layout[65];
      drawScoreLine(graphics, x, y, 176, snapshotFunds, snapshotFunds * rewardTable[2]);
      y += Display.layout[65];
      drawScoreLine(graphics, x, y, 177, -1, gold);
      if(bonusAllowed) {
        y += Display.layout[65];
        drawScoreLine(graphics, x, y, 175, -1, rewardTable[3]);
      }
      drawScoreLine(graphics, x, y + (Display.layout[65] + 2 * Display.layout[64]), 178, -1, roundScore);
    }
  }

  private static void drawBarLine(Graphics graphics, int x, int y, Bar bar, int frame, int value) {
    int half = Display.sprites[80].heights[26] >> 1 >= Display.sprites[80].heights[23] >> 1?Display.sprites[80].heights[26] >> 1:Display.sprites[80].heights[23] >> 1;
    bar.setPosition(x + Display.layout[61] + half, y - 0 * (Display.sprites[80].heights[frame] >> 1));
    bar.paint(graphics);
    Display.sprites[80].drawFrame(graphics, 21, Display.layout[3] - (Display.sprites[80].widths[21] >> 1), y - (Display.sprites[80].heights[21] >> 1), 0, false);
    drawNumber(graphics, value, x + Display.layout[62] - Display.layout[61], y - (Display.sprites[80].heights[0] >> 1), 8, false);
  }

  /**
   * Shows the end-of-wave box: the money and lives bars, then text 172 with the interest
   * snapshotFunds * sellRate / 100 that settleWave paid.
   */
  private static void drawWaveSummary(Graphics graphics) {
    int boxHeight = 2 * Display.layout[58] + Display.layout[59] + 2 * Display.layout[60];
    int footerHeight = 2 * Display.layout[58] + Display.layout[59] + Display.layout[60];
    int x = Display.layout[3] - Display.layout[62] / 2;
    int y = Display.layout[11] - (boxHeight + footerHeight >> 1);
    drawBox(graphics, x, y, Display.layout[62], boxHeight, footerHeight);
    y += Display.layout[58] + (Display.layout[59] >> 1);
    Display.setFont(1);
    Display.drawText(graphics, 168, x + (Display.layout[62] >> 1), y, 3);
    y += (Display.layout[59] + Display.layout[60] >> 1);
    drawBarLine(graphics, x, y, damageBar, 26, snapshotFunds);
    y += Display.layout[60];
    drawBarLine(graphics, x, y, rangeBar, 23, lives);
    y += (Display.layout[59] + Display.layout[60] >> 1) + 2 * Display.layout[58];
    Display.drawText(graphics, 172, x + (Display.layout[62] >> 1), y, 3);
    y += Display.layout[59];
    drawBarLine(graphics, x, y, damageBar, 26, snapshotFunds * sellRate / 100);
  }

  private static void drawBox(Graphics graphics, int x, int y, int width, int height, int footerHeight) {
    Display.drawFrameBox(graphics, x, y, width, height);
    Display.drawFrameBox(graphics, x, y + height, width, footerHeight);
  }

  static void resetBoard() {
    for(int i = 0; i < 18; ++i) {
      if(particles[i] != null) {
        for(int k = 0; k < 6; ++k) {
          particles[i][k] = 0;
        }
      }
    }

  }

  /**
   * Draws a blast at its board position scaled to pixels; kinds 0, 1, 2, 5 and 6 play the source
   * type's sprite until its frames run out, and kind 3 loops three frames of sprite 28.
   */
  public static void drawBlast(Graphics graphics, int[] blast) {
    int frame = blast[4];
    int x = Display.layout[6] + blast[18] * (Display.layout[8] * 1000 / 240) / 1000;
    int y = Display.layout[7] + blast[19] * (Display.layout[9] * 1000 / 240) / 1000 + Display.layout[12];
    int kind = blast[2];
    int source = blast[24];
    switch(kind) {
    case 0:
    case 1:
    case 2:
    case 5:
    case 6:
      if(frame < Display.sprites[pathWaypoints[source]].countFrames()) {
        Display.sprites[pathWaypoints[source]].draw(graphics, frame, x, y, 0);
      }
      break;
    case 3:
      Display.sprites[28].draw(graphics, frame % 3, x, y, 0);
      break;
    default:
      break;
    }

  }

  public static int spawnBlast(int x, int y, int kind, int source) {
    int blast;
    // Blasts share Board's object range 159..287 with shots; -1 is returned when Board.allocate
    // finds no room.
    if((blast = Board.allocate(159, 287)) >= 0) {
      Board.createObject(blast, 6, x, y);
      Board.objects[blast][2] = kind;
      // Field 20 is set 8 below the position, and field 24 keeps the source object's type, which
      // drawBlast uses to pick the sprite.
      Board.objects[blast][20] = y + 8;
      Board.objects[blast][24] = Board.objects[source][2];
      return blast;
    } else {
      return -1;
    }
  }

  /**
   * Takes the first free particle slot and starts it one step from (x, y) in direction dir. When
   * all 18 slots are busy, nothing is spawned.
   */
  static void spawnParticle(int x, int y, int dir, int parity) {
    for(int i = 0; i < 18; ++i) {
      if(particles[i][0] == 0) {
        if(particles[i] != null) {
          for(int k = 0; k < 6; ++k) {
            particles[i][k] = 0;
          }
        }

        particles[i][0] = 1;
        particles[i][1] = x + particleDirs[dir][0];
        particles[i][2] = y + particleDirs[dir][1];
        particles[i][3] = particleDirs[dir][0];
        particles[i][4] = particleDirs[dir][1];
        // Each coordinate gets its 6-unit parity shift on the axis chosen by the direction flags,
        // minus a random 0..3 jitter.
        particles[i][1] += particleDirs[dir][2] * 6 * (parity & 1) - (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 4);
        particles[i][2] += particleDirs[dir][3] * 6 * (parity & 1) - (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 4);
        particles[i][1] += particleDirs[dir][3] * 6 * (1 - parity) - (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 4);
        particles[i][2] += particleDirs[dir][2] * 6 * (1 - parity) - (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 4);
        break;
      }
    }

  }

  private static void drawFlash(Graphics graphics, int x, int y, int palette) {
    Display.sprites[27].palette = palette;
    Display.sprites[27].draw(graphics, frameCounter % 3, x, y, 0);
  }

  /**
   * Draws a shot according to its tower's field 8: flashes in several palettes, or for kind 4 one
   * of eight rotated frames at the midpoint between its previous and current positions.
   */
  public static void drawShot(Graphics graphics, int[] shot) {
    int type = shot[2];
    int x = Display.layout[6] + shot[18] * (Display.layout[8] * 1000 / 240) / 1000;
    int y = Display.layout[7] + shot[19] * (Display.layout[9] * 1000 / 240) / 1000 + Display.layout[12];
    switch(Map.stats[type][0][8]) {
    case 1:
      if(level == 0) {
        drawFlash(graphics, x, y, 2);
      } else {
        drawFlash(graphics, x, y, 3);
      }
      break;
    case 2:
    case 7:
      drawFlash(graphics, x, y, 0);
      break;
    case 4:
      int prevX = Display.layout[6] + shot[12] * (Display.layout[8] * 1000 / 240) / 1000;
      int prevY = Display.layout[7] + shot[13] * (Display.layout[9] * 1000 / 240) / 1000 + Display.layout[12];
      int dx = x - prevX;
      int dy = y - prevY;
      int midY = y + prevY >> 1;
      int midX = x + prevX >> 1;
      // pick one of eight directional frames (tan 22.5 deg ~ 0.414)
      int frame = 0;
      // Example: dx 10 and dy -30 give 10000 < 12420, so the shot is treated as vertical and
      // upward (frame 2); dx 10 and dy 10 fall to the diagonal case, frame 7.
      if((dx > 0?dx:-dx) * 1000 < (dy > 0?dy:-dy) * 414) {
        frame = dy < 0?2:3;
      } else if((dy > 0?dy:-dy) * 1000 < (dx > 0?dx:-dx) * 414) {
        frame = dx < 0?1:0;
      } else if(dx != 0 || dy != 0) {
        if(dx > 0) {
          frame = dy < 0?4:7;
        } else {
          frame = dy < 0?5:6;
        }
      }

      Display.sprites[29].draw(graphics, frame, midX, midY, 0);
      break;
    case 6:
      drawFlash(graphics, x, y, 2);
      break;
    default:
      break;
    }

  }

  /**
   * Creates a shot from (x, y) at target and returns its slot, or -1 if none is free. Kind 5
   * follows its target in updateShot, kind 4 flies straight. An enemy target (128 or above) is led
   * by guessing how far it will move along its path during the flight.
   */
  public static int launchShot(int x, int y, int target, int type, int upgrade, int owner) {
    int shot;
    if((shot = Board.allocate(159, 287)) >= 0) {
      if((Map.stats[type][upgrade][5] & 1) == 0) {
        Board.createObject(shot, 4, x, y);
        Board.objects[shot][25] = owner;
        if(level != 0) {
          Board.objects[shot][29] = Board.objects[owner][29];
        }
      } else {
        Board.createObject(shot, 5, x, y);
        Board.objects[shot][25] = owner;
        if(level != 0) {
          Board.objects[shot][29] = Board.objects[owner][29];
        }
      }
      int targetX = Board.objects[target][18];
      int targetY = Board.objects[target][19];
      // Tower targets whose type has bit 0 set in field 5 are aimed at their fields 13 and 14
      // instead of their position.
      if(target < 128) {
        int targetType = Board.objects[target][2];
        if((Map.stats[targetType][0][5] & 1) != 0) {
          targetX = Board.objects[target][13];
          targetY = Board.objects[target][14];
        }
      }

      int dx = targetX - x;
      int dy = targetY - y;
      int[] victim = Board.objects[target];
      int distance = (dx > 0?dx:-dx) + (dy > 0?dy:-dy);
      int speed = Map.stats[type][upgrade][9];
      // Rough flight time from Manhattan distance: 100 units at speed 4 gives 100 * 2432 / 16384 =
      // 14 steps.
      int steps = distance * 2432 / ((speed <= 0 ? 1 : speed) << 12);
      int edge = victim[6];
      if(target >= 128) {
        // lead the target along its path segment
        int along = ((victim[7] + steps * victim[10]) << 8) / 6144;
        // Lead example: enemy progress 1200 plus 14 steps at 60 gives (2040 << 8) / 6144 = 85
        // along the edge, clamped to the edge's length so the aim stays on the segment.
        if(Board.edgeInfo[edge][0] <= along) {
          along = Board.edgeInfo[edge][0];
        }

        targetX = (Board.nodes[Board.edges[edge][1]][0] - Board.nodes[Board.edges[edge][0]][0]) * along / Board.edgeInfo[edge][0] + Board.nodes[Board.edges[edge][0]][0];
        targetY = (Board.nodes[Board.edges[edge][1]][1] - Board.nodes[Board.edges[edge][0]][1]) * along / Board.edgeInfo[edge][0] + Board.nodes[Board.edges[edge][0]][1];
        dx = targetX - x;
        dy = targetY - y;
      }

      Board.objects[shot][2] = type;
      Board.objects[shot][3] = upgrade;
      // Frame count from the led distance: 50 units gives (50 << 12) / 2432 = 84, which over speed
      // 4 is 21 frames. Zero or negative speeds count as 1, and at least one frame is used.
      int length = (Display.sqrt(dx * dx + dy * dy) << 12) / 2432;
      int divisor = speed;
      if(speed <= 0) {
        divisor = 1;
      }
      int frames;
      if((frames = length / divisor) <= 0) {
        frames = 1;
      }
      // Fields 6 and 7 are the start, 8 and 9 the aim point, 10 the target, 11 the frame count,
      // and 12 and 13 the previous position drawShot uses.
      Board.objects[shot][6] = x;
      Board.objects[shot][7] = y;
      Board.objects[shot][8] = targetX;
      Board.objects[shot][9] = targetY;
      Board.objects[shot][10] = target;
      Board.objects[shot][11] = frames;
      Board.objects[shot][12] = x;
      Board.objects[shot][13] = y;
      return shot;
    } else {
      return -1;
    }
  }

  /**
   * Hits target with three damage values, each raised by the unit's percent and by the owner's
   * field 29 percent, and, when the level has a splash radius, hits nearby enemies with damage
   * that falls off linearly with squared distance.
   */
  public static void applyDamage(int type, int upgrade, int target, int x, int y, int owner) {
    int baseA = Map.stats[type][upgrade][1];
    int baseB = Map.stats[type][upgrade][2];
    int baseC = Map.stats[type][upgrade][3];
    int damageA = baseA + baseA * upgradeBonus[2] / 100 + baseA * Board.objects[owner][29] / 100;
    int damageB = baseB + baseB * upgradeBonus[2] / 100 + baseB * Board.objects[owner][29] / 100;
    int damageC = baseC + baseC * upgradeBonus[2] / 100 + baseC * Board.objects[owner][29] / 100;
    int flags = Map.stats[type][upgrade][12];
    int radius;
    // reach is the squared splash radius plus a 16-unit margin: radius 24 gives 1600, so an enemy
    // at squared distance 400 takes 1200 / 1600, or 75 percent.
    if((radius = Map.stats[type][upgrade][10] * 2432 / 4096) > 0) {
      int found = 0;
      int reach = (radius + 16) * (radius + 16);
      if(reach <= 0) {
        reach = 1;
      }

      for(int enemy = 128; enemy < 158; ++enemy) {
        if(enemy != target && Board.objects[enemy][1] == 2) {
          int dx = Board.objects[enemy][18] - x;
          int dy = Board.objects[enemy][19] - y;
          int dist2;
          if((dist2 = dx * dx + dy * dy) <= reach) {
            int splashA = damageA * (reach - dist2) / reach;
            int splashB = damageB * (reach - dist2) / reach;
            int splashC = damageC * (reach - dist2) / reach;
            // With flag bit 2 set, splash goes only to the three nearest enemies; the insertion
            // below keeps Wave.nearest[0..2] sorted by squared distance.
            if((flags & 2) != 0) {
              // keep the three closest enemies, nearest first
              int slot = 0;
              while(slot < found) {
                if(dist2 >= Wave.nearest[slot][1]) {
                  ++slot;
                  continue;
                }
                int last;
                if((last = found + 1) > 3) {
                  last = 3;
                }
                --last;
                for(; slot < last; --last) {
                  Wave.nearest[last][0] = Wave.nearest[last - 1][0];
                  Wave.nearest[last][1] = Wave.nearest[last - 1][1];
                }
                break;
              }

              // A candidate farther than the three kept ones ends with slot 3 and is dropped.
              if(slot < 3) {
                Wave.nearest[slot][0] = enemy;
                Wave.nearest[slot][1] = dist2;
                if(found < 3) {
                  ++found;
                }
              }
              continue;
            }
            Wave.hit(enemy, x, y, splashA, splashB, splashC, 0, owner);
          }
        }
      }

      for(int i = 0; i < found; ++i) {
        int splashA = damageA * (reach - Wave.nearest[i][1]) / reach;
        int splashB = damageB * (reach - Wave.nearest[i][1]) / reach;
        int splashC = damageC * (reach - Wave.nearest[i][1]) / reach;
        Wave.hit(Wave.nearest[i][0], x, y, splashA, splashB, splashC, 0, owner);
      }
    }

    // The main target always takes full damage, and its hit lands after the splash hits.
    Wave.hit(target, x, y, damageA, damageB, damageC, 0, owner);
  }

  /**
   * Advances a shot one frame. Kind-5 shots re-aim halfway toward the target's current point and
   * are dropped once the shooter's field 34 is set or field 16 goes negative; other shots set
   * field 20 4 units below themselves. Arriving kind-4 shots hit, leave a blast and free their
   * slot.
   */
  public static void updateShot(int[] shot, int owner) {
    ++shot[4];
    int step = shot[4];
    int total = shot[11];
    int target = shot[10];
    int startX = shot[6];
    int startY = shot[7];
    int type = shot[2];
    int upgrade = shot[3];
    int kind = Map.stats[type][0][8];
    if(target >= 0 && shot[1] == 5) {
      int shooter = shot[25];
      if(0 <= shot[16] && Board.objects[shooter][34] == 0) {
        int targetX = Board.objects[target][18];
        int targetY = Board.objects[target][19];
        if(target < 128) {
          int targetType = Board.objects[target][2];
          if((Map.stats[targetType][0][5] & 1) != 0) {
            targetX = Board.objects[target][13];
            targetY = Board.objects[target][14];
          }
        }

        // Averaging old and new aim points makes a following shot turn gradually rather than snap
        // onto a moving target.
        shot[8] = shot[8] + targetX >> 1;
        shot[9] = shot[9] + targetY >> 1;
      } else {
        shot[1] = 0;
      }
    } else {
      shot[20] = shot[19] + 4;
    }

    int endX = shot[8];
    int endY = shot[9];
    shot[12] = shot[18];
    shot[13] = shot[19];
    // Position is linear from start to aim, with step running from 1 to total.
    shot[18] = (endX - startX) * step / total + startX;
    shot[19] = (endY - startY) * step / total + startY;
    if(kind == 4 && total >= 5) {
      // arc for lobbed shots
      shot[19] -= step * (total - step);
    }

    // A kind-5 shot stays alive at its end point with field 14 set; only kind-4 shots deal damage
    // here.
    if(total <= step) {
      if(shot[1] == 4) {
        // Tower type 7 applies no damage; it writes its field 3 into the target's field 34 and
        // sets field 26 to 2.
        if(kind == 7) {
          Board.objects[target][34] = Map.stats[type][upgrade][3];
          Board.objects[target][26] = 2;
        } else {
          applyDamage(type, upgrade, target, shot[18], shot[19], owner);
        }

        spawnBlast(shot[18], shot[19], Map.stats[type][upgrade][11], owner);
        shot[1] = 0;
      } else {
        shot[4] = total;
        shot[14] = 1;
      }
    }

  }

  /**
   * True until a unit is used in the current wave (upgradeBonus[0] is set when a unit is applied).
   */
  public static boolean unitAvailable() {
    return upgradeBonus[0] == 0;
  }

  /**
   * Clears all unit effects, the towersChanged flag and the unit choice (-1).
   */
  private static void clearLevelUpgrades() {
    if(upgradeBonus != null) {
      for(int i = 0; i < 8; ++i) {
        upgradeBonus[i] = 0;
      }
    }

    towersChanged = false;
    selectedSlot = -1;
  }

  /**
   * Empties both pools and rewinds every special-sequence counter, so the next sequence starts at
   * phase 0.
   */
  private static void resetEffects() {
    clearProjectiles();
    for(int i = 0; i < effectCap; ++i) {
      if(effects[i] != null) {
        for(int k = 0; k < 9; ++k) {
          effects[i][k] = 0;
        }
      }
    }

    bossPhase = 0;
    bossPhaseAlt = 0;
    tick = 0;
    animFrame = 0;
    bossActive = false;
    spawned = 0;
  }

  private static void clearProjectiles() {
    for(int i = 0; i < enemyCap; ++i) {
      if(projectiles[i] != null) {
        for(int k = 0; k < 12; ++k) {
          projectiles[i][k] = 0;
        }
      }
    }

  }

  /**
   * Takes the first free projectile slot; when all enemyCap slots are busy, the call does nothing.
   */
  private static void addProjectile(int x, int y, int vx, int vy, int ay) {
    for(int i = 0; i < enemyCap; ++i) {
      if(projectiles[i][0] == 0) {
        if(projectiles[i] != null) {
          for(int k = 0; k < 12; ++k) {
            projectiles[i][k] = 0;
          }
        }

        projectiles[i][0] = 1;
        projectiles[i][1] = x;
        projectiles[i][2] = y;
        projectiles[i][3] = vx;
        projectiles[i][4] = vy;
        projectiles[i][5] = 0;
        projectiles[i][6] = ay;
        projectiles[i][7] = 0;
        projectiles[i][8] = 0;
        projectiles[i][9] = 0;
        projectiles[i][11] = 0;
        break;
      }
    }

  }

  private static void addProjectileFrame(int x, int y, int vx, int vy, int ay, int frame) {
    int i = 0;

    while(i < enemyCap) {
      if(isProjectileActive(i)) {
        ++i;
      } else {
        if(projectiles[i] != null) {
          for(int k = 0; k < 12; ++k) {
            projectiles[i][k] = 0;
          }
        }

        projectiles[i][0] = 1;
        projectiles[i][1] = x;
        projectiles[i][2] = y;
        projectiles[i][3] = vx;
        projectiles[i][4] = vy;
        projectiles[i][5] = 0;
        projectiles[i][6] = ay;
        projectiles[i][10] = frame;
        projectiles[i][9] = 0;
        // Slot 0's sequences keep active projectiles sorted so drawing order follows their y.
        if(selectedSlot == 0) {
          sortProjectiles();
        }
        break;
      }
    }

  }

  /**
   * Launches at a random speed between minSpeed and 2 * minSpeed - 1: layout[8] 176 gives minSpeed
   * 5, so speeds are 5..9.
   */
  private static void addRandomProjectile(int x, int y, int angle) {
    int minSpeed = 28 * Display.layout[8] / 1000 + 1;
    for(int i = 0; i < enemyCap; ++i) {
      if(!isProjectileActive(i)) {
        if(projectiles[i] != null) {
          for(int k = 0; k < 12; ++k) {
            projectiles[i][k] = 0;
          }
        }

        projectiles[i][0] = 1;
        projectiles[i][1] = x;
        projectiles[i][2] = y;
        int speed = 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (minSpeed - 1 + 1) + minSpeed;
        // Display.cos and sin results are divided by 1000 here, the same thousandths scale the
        // orbit code uses.
        projectiles[i][3] = speed * Display.cos(angle) / 1000;
        projectiles[i][4] = speed * Display.sin(angle) / 1000;
        projectiles[i][5] = 0;
        projectiles[i][6] = 0;
        projectiles[i][10] = 1;
        projectiles[i][9] = 0;
        break;
      }
    }

  }

  /**
   * Sorts active projectiles in place so larger y comes first; drawProjectiles walks from the last
   * slot, so the lowest projectiles are drawn last, on top.
   */
  private static void sortProjectiles() {
    int[] swap = new int[(12)];
    for(int i = 0; i < enemyCap - 1; ++i) {
      if(isProjectileActive(i)) {
        for(int k = i + 1; k < enemyCap; ++k) {
          if(isProjectileActive(k) && projectiles[i][2] < projectiles[k][2]) {
            for(int m = 0; m < 12; ++m) {
              swap[m] = 0;
            }

            System.arraycopy(projectiles[i], 0, swap, 0, 12);
            System.arraycopy(projectiles[k], 0, projectiles[i], 0, 12);
            System.arraycopy(swap, 0, projectiles[k], 0, 12);
          }
        }
      }
    }

  }

  private static boolean isProjectileActive(int index) {
    return projectiles[index][0] == 1;
  }

  /**
   * Places an orbiting projectile at radius from the centre of the board area; angle and radius go
   * into fields 7 and 8 for the spiral steps.
   */
  private static void addOrbitingProjectile(int angle, int radius) {
    for(int i = 0; i < enemyCap; ++i) {
      if(projectiles[i][0] == 0) {
        if(projectiles[i] != null) {
          for(int k = 0; k < 12; ++k) {
            projectiles[i][k] = 0;
          }
        }

        projectiles[i][0] = 1;
        projectiles[i][7] = angle;
        projectiles[i][8] = radius;
        projectiles[i][1] = Display.layout[8] / 2 + radius * Display.cos(angle) / 1000;
        projectiles[i][2] = Display.layout[9] / 2 + radius * Display.sin(angle) / 1000;
        break;
      }
    }

  }

  /**
   * Runs one frame of the special sequence (state 17): moves every active projectile, then steps
   * the phase machine for the current level. Slot 0 uses bossPhase here, other slots use
   * updateSpecialAlt. Each machine ends by clearing the pools, returning to returnState and
   * restarting the music.
   */
  private static void updateSpecial() {
    for(int i = 0; i < enemyCap; ++i) {
      if(projectiles[i][0] == 1) {
        // Acceleration feeds velocity before velocity feeds position, so an ay of -1 gives speeds
        // -1, -2, -3 and moves 1, 3, 6 units up.
        projectiles[i][3] += projectiles[i][5];
        projectiles[i][4] += projectiles[i][6];
        projectiles[i][1] += projectiles[i][3];
        projectiles[i][2] += projectiles[i][4];
        // On level 2, projectiles leaving past the right edge are cleared, which lets
        // noProjectilesActive end phase 1.
        if(level == 2 && projectiles[i][1] >= Display.layout[8] && projectiles[i] != null) {
          for(int k = 0; k < 12; ++k) {
            projectiles[i][k] = 0;
          }
        }
      }
    }

    if(selectedSlot == 0) {
      switch(level) {
      case 0:
        // Phase 0 fades the tint in: animFrame = tick / 2 % 6 reaches 5 at tick 10, when the next
        // phase starts.
        if(bossPhase == 0) {
          ++tick;
          animFrame = tick / 2 % 6;
          if(animFrame >= 5) {
            animFrame = 5;
            tick = 0;
            ++bossPhase;
          }
        } else if(bossPhase == 1) {
          addProjectile(Display.layout[8] / 2, Display.layout[9] / 2, 0, 0, 0);
          ++bossPhase;
        } else if(bossPhase == 2) {
          updateProjectilesForPhase(bossPhase);
        } else if(bossPhase == 3) {
          ++tick;
          if(tick >= 4) {
            tick = 0;
            ++bossPhase;
          }
        } else if(bossPhase == 4) {
          ++tick;
          updateProjectilesForPhase(bossPhase);
          if(tick >= 60) {
            tick = 0;
            clearProjectiles();
            addProjectile(Display.layout[8] / 2, Display.layout[9] / 2, 0, 0, -1);
            ++bossPhase;
          }
        } else if(bossPhase == 5) {
          // Field 11 drives the rising projectile's two-frame animation;
          // updateProjectilesForPhase(5) ends the phase when it passes above the board.
          projectiles[0][11]++;
          updateProjectilesForPhase(bossPhase);
        } else if(bossPhase == 6) {
          ++bossPhase;
        } else if(bossPhase == 7) {
          ++bossPhase;
        } else if(bossPhase == 8) {
          resetEffects();
          setState(returnState);
          Display.stopMusic();
          playStateMusic();
        }
        break;
      case 1:
        // Phase 0 counts 6 frames with advanceTick while the tint builds up.
        if(bossPhase == 0) {
          animFrame = tick / 2 % 6;
          if(advanceTick(6)) {
            animFrame = 5;
            ++bossPhase;
          }
        } else if(bossPhase == 1) {
          bossActive = true;
          addOrbitingProjectile(45, Display.layout[8] / 2 <= Display.layout[9] / 2?Display.layout[8] / 2:Display.layout[9] / 2);
          ++bossPhase;
        } else if(bossPhase == 2) {
          for(int i = 0; i < 4; ++i) {
            if(projectiles[i][0] == 1) {
              // The spiral turns by 512 each frame and shrinks by 66 per thousand of the starting
              // radius plus 1: radius 88 shrinks 6 per frame, ending after 15 frames.
              projectiles[i][7] -= 512;
              projectiles[i][8] -= 66 * (Display.layout[8] / 2 <= Display.layout[9] / 2?Display.layout[8] / 2:Display.layout[9] / 2) / 1000 + 1;
              projectiles[i][1] = Display.layout[8] / 2 + projectiles[i][8] * Display.cos(projectiles[i][7]) / 1000;
              projectiles[i][2] = Display.layout[9] / 2 + projectiles[i][8] * Display.sin(projectiles[i][7]) / 1000;
              if(projectiles[i][8] <= 0) {
                bossActive = false;
                clearProjectiles();
                addProjectile(Display.layout[8] / 2, Display.layout[9] / 2, 0, 0, 0);
                ++bossPhase;
              }
            }
          }
        } else if(bossPhase == 3) {
          // One burst of up to 64 kind-1 effects from the centre, spread evenly around the circle;
          // slots run out silently once effectCap are in use.
          for(int i = 0; i < 64; ++i) {
            int angle = i * 360 / 64;
            int slot = 0;
            while(slot < effectCap) {
              if(effects[slot][0] != 0) {
                ++slot;
                continue;
              }
              effects[slot][0] = 1;
              effects[slot][1] = Display.layout[8] / 2;
              effects[slot][2] = Display.layout[9] / 2;
              effects[slot][3] = Display.cos(angle) * (133 * (Display.layout[8] / 2 <= Display.layout[9] / 2?Display.layout[8] / 2:Display.layout[9] / 2) / 1000 + 1) / 1000;
              effects[slot][4] = Display.sin(angle) * (133 * (Display.layout[8] / 2 <= Display.layout[9] / 2?Display.layout[8] / 2:Display.layout[9] / 2) / 1000 + 1) / 1000;
              break;
            }
          }

          ++bossPhase;
        } else if(bossPhase == 4) {
          if(advanceTick(4)) {
            ++bossPhase;
          }
        } else if(bossPhase == 5) {
          // Random kind-2 effects appear on even ticks only, tested before advanceTick moves tick
          // on.
          if(tick % 2 == 0) {
            for(int i = 0; i < 3 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 2); ++i) {
              spawnEffectInQuadrant(2, 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 4);
            }
          }

          if(advanceTick(50)) {
            ++bossPhase;
          }
        } else if(bossPhase == 6) {
          ++bossPhase;
        } else if(bossPhase == 7) {
          ++bossPhase;
        } else if(bossPhase == 8) {
          resetEffects();
          setState(returnState);
          Display.stopMusic();
          playStateMusic();
        }
        break;
      case 2:
        if(bossPhase == 0) {
          if(advanceTick(6)) {
            ++bossPhase;
          }
        } else if(bossPhase == 1) {
          // New units arrive every 6 ticks until spawned reaches enemyCap; spawned grows even when
          // the pool is full.
          if(tick % 6 == 0 && spawned < enemyCap) {
            // Shift binds looser than plus here, so the batch is (2 + r) << 1, which is 4 or 6
            // units.
            for(int i = 0; i < 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 2) << 1; ++i) {
              ++spawned;
              int lane = 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 6;
              int startX = -(Display.sprites[unitStats[selectedSlot][0]].widths[2] + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 5) * (12 * Display.layout[8] / 1000 + 1));
              int speed = 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (28 * Display.layout[8] / 1000 + 1 - 1 + 1) + (28 * Display.layout[8] / 1000 + 1);
              // Six horizontal bands with seven positions each: layout[9] 180 gives bands 30 high
              // and steps of 4, so lane 2 at position 3 starts at y 72.
              int startY = lane * (Display.layout[9] / 6) + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 7 + 1) * (Display.layout[9] / 6 / 7);
              // Lanes 1 and 3 travel straight right; the other lanes launch at random angles, with
              // lane 0 and lane 5 tilted to opposite sides.
              switch(lane) {
              case 0:
                addRandomProjectile(startX, startY, 10 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 10));
                break;
              case 1:
                addProjectileFrame(startX, startY, speed, 0, 0, 1);
                break;
              case 2:
                addRandomProjectile(startX, startY, -10 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 20));
                break;
              case 3:
                addProjectileFrame(startX, startY, speed, 0, 0, 1);
                break;
              case 4:
                addRandomProjectile(startX, startY, -10 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 20));
                break;
              case 5:
                addRandomProjectile(startX, startY, -(10 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 10)));
                break;
              default:
                break;
              }
            }
          }

          if(tick >= 30 && tick % 2 == 0) {
            int quadrant = 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 4;
            for(int i = 0; i < 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 3); ++i) {
              spawnEffectInQuadrant(1, (quadrant + i) % 4);
            }
          }

          ++tick;
          // The phase ends when every unit has left the screen; sorting afterwards keeps the draw
          // order right for the next frame.
          if(noProjectilesActive()) {
            tick = 0;
            ++bossPhase;
          }

          sortProjectiles();
        } else if(bossPhase == 2) {
          ++bossPhase;
        } else if(bossPhase == 3) {
          ++bossPhase;
        } else if(bossPhase == 4) {
          resetEffects();
          setState(returnState);
          Display.stopMusic();
          playStateMusic();
        }
        break;
      default:
        break;
      }

    } else {
      updateSpecialAlt();
    }

  }

  /**
   * Counts tick up and returns true on reaching limit, resetting it; limit 6 is true on every
   * sixth call.
   */
  private static boolean advanceTick(int limit) {
    ++tick;
    if(tick == limit) {
      tick = 0;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Applies a phase's per-projectile work to each active projectile: phase 2 advances bossPhase,
   * phase 4 sprays two effects upward, phase 5 frees the projectile and advances bossPhase once it
   * is above the board.
   */
  private static void updateProjectilesForPhase(int phase) {
    for(int i = 0; i < enemyCap; ++i) {
      if(projectiles[i][0] == 1) {
        switch(phase) {
        case 2:
          ++bossPhase;
          break;
        case 4:
          // Each effect starts near the projectile with a random sideways speed (positive here,
          // negative in the twin below), an upward speed, a downward pull and a 15-frame life, all
          // in thousandths of the board size.
          spawnEffect(1, projectiles[i][1] + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (40 * Display.layout[8] / 1000 - 1 + 1)) - 40 * Display.layout[8] / 1000 / 2, projectiles[i][2] + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (120 * Display.layout[9] / 1000 - 1 + 1)) - 120 * Display.layout[9] / 1000, 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (30 * Display.layout[8] / 1000 - 1 + 1) + 1, -(0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (70 * Display.layout[9] / 1000 - 1 + 1) + 20 * Display.layout[9] / 1000 + 1), 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (12 * Display.layout[9] / 1000 - 1 + 1) + 1, 15);
          spawnEffect(1, projectiles[i][1] + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (40 * Display.layout[8] / 1000 - 1 + 1)) - 40 * Display.layout[8] / 1000 / 2, projectiles[i][2] + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (120 * Display.layout[9] / 1000 - 1 + 1)) - 120 * Display.layout[9] / 1000, -(0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (30 * Display.layout[8] / 1000 - 1 + 1) + 1), -(0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (70 * Display.layout[9] / 1000 - 1 + 1) + 20 * Display.layout[9] / 1000 + 1), 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (12 * Display.layout[9] / 1000 - 1 + 1) + 1, 15);
          break;
        case 5:
          if(projectiles[i][2] <= -(416 * Display.layout[9] / 1000)) {
            projectiles[i][0] = 0;
            ++bossPhase;
          }
          break;
        default:
          break;
        }
      }
    }

  }

  /**
   * True when every projectile slot is free; it gates the cursor in paintGame and ends level 2's
   * spawning phase.
   */
  private static boolean noProjectilesActive() {
    for(int i = 0; i < enemyCap; ++i) {
      if(isProjectileActive(i)) {
        return false;
      }
    }

    return true;
  }

  /**
   * The phase machine for the second unit slot. Level 0 spirals four projectiles into the centre
   * and then scatters sparks; levels 1 and 2 fly one projectile in from the right, hold it at the
   * centre while effects burst around it, then send it off the left edge.
   */
  private static void updateSpecialAlt() {
    int i;
    switch(level) {
    case 0:
      if(bossPhaseAlt == 0) {
        ++tick;
        animFrame = tick / 2 % 6;
        if(animFrame >= 5) {
          animFrame = 5;
          tick = 0;
          ++bossPhaseAlt;
        }
      } else if(bossPhaseAlt == 1) {
        // Four projectiles start at 45, 135, 225 and 315 degrees on a circle of the smaller
        // half-dimension.
        addOrbitingProjectile(45, Display.layout[8] / 2 <= Display.layout[9] / 2?Display.layout[8] / 2:Display.layout[9] / 2);
        addOrbitingProjectile(135, Display.layout[8] / 2 <= Display.layout[9] / 2?Display.layout[8] / 2:Display.layout[9] / 2);
        addOrbitingProjectile(225, Display.layout[8] / 2 <= Display.layout[9] / 2?Display.layout[8] / 2:Display.layout[9] / 2);
        addOrbitingProjectile(315, Display.layout[8] / 2 <= Display.layout[9] / 2?Display.layout[8] / 2:Display.layout[9] / 2);
        ++bossPhaseAlt;
      } else if(bossPhaseAlt == 2) {
        for(i = 0; i < 4; ++i) {
          projectiles[i][7] -= 512;
          // Shrinks by 41 per thousand of that radius plus 1 each frame; projectile 0's radius
          // decides when all four reach the centre.
          projectiles[i][8] -= 41 * (Display.layout[8] / 2 <= Display.layout[9] / 2?Display.layout[8] / 2:Display.layout[9] / 2) / 1000 + 1;
          projectiles[i][1] = Display.layout[8] / 2 + projectiles[i][8] * Display.cos(projectiles[i][7]) / 1000;
          projectiles[i][2] = Display.layout[9] / 2 + projectiles[i][8] * Display.sin(projectiles[i][7]) / 1000;
        }

        if(projectiles[0][8] <= 0) {
          clearProjectiles();
          addProjectile(Display.layout[8] / 2, Display.layout[9] / 2, 0, 0, 0);
          ++bossPhaseAlt;
        }
      } else if(bossPhaseAlt == 3) {
        ++tick;
        if(tick >= 10) {
          tick = 0;
          ++bossPhaseAlt;
        }
      } else if(bossPhaseAlt == 4) {
        ++tick;
        // For 50 ticks, every third tick adds two or three sparks in random quadrants.
        if(tick % 3 == 1) {
          for(i = 0; i < 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 2); ++i) {
            spawnSparkInQuadrant(0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 4);
          }
        }

        if(tick >= 50) {
          tick = 0;
          ++bossPhaseAlt;
        }
      } else if(bossPhaseAlt == 5) {
        ++bossPhaseAlt;
      } else if(bossPhaseAlt == 6) {
        ++bossPhaseAlt;
      } else if(bossPhaseAlt == 7) {
        resetEffects();
        setState(returnState);
        Display.stopMusic();
        playStateMusic();
      }
      break;
    case 1:
    case 2:
      if(bossPhaseAlt == 0) {
        animFrame = tick / 2 % 6;
        if(advanceTick(6)) {
          animFrame = 5;
          ++bossPhaseAlt;
        }
      } else if(bossPhaseAlt == 1) {
        bossActive = true;
        // Level 1 uses plain projectiles and level 2 frame-row 3 ones; both enter at the right
        // edge, a quarter of the way down, moving left and upward under a constant pull.
        if(level == 1) {
          addProjectile(Display.layout[8], Display.layout[9] / 4, -(40 * Display.layout[8] / 1000 + 1), -(10 * Display.layout[9] / 1000 + 1) * (Display.layout[8] / 2) / (2 * -(40 * Display.layout[8] / 1000 + 1)) - (Display.layout[9] / 2 - Display.layout[9] / 4) * -(40 * Display.layout[8] / 1000 + 1) / (Display.layout[8] / 2), -(10 * Display.layout[9] / 1000 + 1));
        } else {
          addProjectileFrame(Display.layout[8], Display.layout[9] / 4, -(40 * Display.layout[8] / 1000 + 1), -(10 * Display.layout[9] / 1000 + 1) * (Display.layout[8] / 2) / (2 * -(40 * Display.layout[8] / 1000 + 1)) - (Display.layout[9] / 2 - Display.layout[9] / 4) * -(40 * Display.layout[8] / 1000 + 1) / (Display.layout[8] / 2), -(10 * Display.layout[9] / 1000 + 1), 3);
        }

        ++bossPhaseAlt;
      } else if(bossPhaseAlt == 2) {
        if(level == 2 && projectiles[0][0] == 1) {
          projectiles[0][9]++;
        }

        // Once the projectile has turned and is above mid-height, its y is held at mid-height.
        if(projectiles[0][4] <= 0 && projectiles[0][2] < Display.layout[9] / 2) {
          projectiles[0][2] = Display.layout[9] / 2;
        }

        // Reaching the horizontal centre pins x there and ends the approach.
        if(projectiles[0][1] <= Display.layout[8] / 2) {
          projectiles[0][1] = Display.layout[8] / 2;
          ++bossPhaseAlt;
        }
      } else if(bossPhaseAlt == 3) {
        bossActive = false;
        clearProjectiles();
        if(level == 1) {
          addProjectile(Display.layout[8] / 2, Display.layout[9] / 2, 0, 0, 0);
        } else {
          addProjectileFrame(Display.layout[8] / 2, Display.layout[9] / 2, 0, 0, 0, 0);
        }

        ++bossPhaseAlt;
      } else if(bossPhaseAlt == 4) {
        // On level 2 the centred projectile bobs along a sine of its counter while 8 or 9 effects
        // spawn per frame for 40 frames.
        if(level == 2) {
          projectiles[0][9]++;
          projectiles[0][2] = projectiles[0][2] + (Display.sin(projectiles[0][9] * 45 / 2) << 1) / 1000;
        }

        for(i = 0; i < 8 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 2); ++i) {
          if(level == 1) {
            spawnEffectInQuadrant(3, 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 4);
          } else {
            spawnEffectInQuadrant(2, 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % 4);
          }
        }

        if(advanceTick(40)) {
          ++bossPhaseAlt;
        }
      } else if(bossPhaseAlt == 5) {
        // The exit reuses the entry motion from the centre, and phase 6 waits until x is off the
        // left edge.
        clearProjectiles();
        bossActive = true;
        if(level == 1) {
          addProjectile(Display.layout[8] / 2, Display.layout[9] / 2, -(40 * Display.layout[8] / 1000 + 1), -(10 * Display.layout[9] / 1000 + 1) * (Display.layout[8] / 2) / -(40 * Display.layout[8] / 1000 + 1) - (-(10 * Display.layout[9] / 1000 + 1) * (Display.layout[8] / 2) / (2 * -(40 * Display.layout[8] / 1000 + 1)) - (Display.layout[9] / 2 - Display.layout[9] / 4) * -(40 * Display.layout[8] / 1000 + 1) / (Display.layout[8] / 2)), -(10 * Display.layout[9] / 1000 + 1));
        } else {
          addProjectileFrame(Display.layout[8] / 2, Display.layout[9] / 2, -(40 * Display.layout[8] / 1000 + 1), -(10 * Display.layout[9] / 1000 + 1) * (Display.layout[8] / 2) / -(40 * Display.layout[8] / 1000 + 1) - (-(10 * Display.layout[9] / 1000 + 1) * (Display.layout[8] / 2) / (2 * -(40 * Display.layout[8] / 1000 + 1)) - (Display.layout[9] / 2 - Display.layout[9] / 4) * -(40 * Display.layout[8] / 1000 + 1) / (Display.layout[8] / 2)), -(10 * Display.layout[9] / 1000 + 1), 3);
        }

        ++bossPhaseAlt;
      } else if(bossPhaseAlt == 6) {
        if(level == 2 && projectiles[0][0] == 1) {
          projectiles[0][9]++;
        }

        if(projectiles[0][1] < 0) {
          ++bossPhaseAlt;
        }
      } else if(bossPhaseAlt == 7) {
        ++bossPhaseAlt;
      } else if(bossPhaseAlt == 8) {
        ++bossPhaseAlt;
      } else if(bossPhaseAlt == 9) {
        resetEffects();
        setState(returnState);
        Display.stopMusic();
        playStateMusic();
      }
      break;
    default:
      break;
    }

  }

  /**
   * Spawns an effect at a random point in one quarter of the board area: 0 is top left, 1 top
   * right, 2 bottom left, 3 bottom right. The effect does not move.
   */
  private static void spawnEffectInQuadrant(int kind, int quadrant) {
    switch(quadrant) {
    case 0:
      spawnEffect(kind, 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[8] / 2 - 1 + 1), 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[9] / 2 - 1 + 1), 0, 0, 0, 0);
      break;
    case 1:
      spawnEffect(kind, Display.layout[8] / 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[8] / 2 - 1 + 1)), 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[9] / 2 - 1 + 1), 0, 0, 0, 0);
      break;
    case 2:
      spawnEffect(kind, 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[8] / 2 - 1 + 1), Display.layout[9] / 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[9] / 2 - 1 + 1)), 0, 0, 0, 0);
      break;
    case 3:
      spawnEffect(kind, Display.layout[8] / 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[8] / 2 - 1 + 1)), Display.layout[9] / 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[9] / 2 - 1 + 1)), 0, 0, 0, 0);
      break;
    default:
      break;
    }

  }

  /**
   * Same quadrant placement as spawnEffectInQuadrant, but always with effect kind 3.
   */
  private static void spawnSparkInQuadrant(int quadrant) {
    switch(quadrant) {
    case 0:
      spawnEffect(3, 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[8] / 2 - 1 + 1), 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[9] / 2 - 1 + 1), 0, 0, 0, 0);
      break;
    case 1:
      spawnEffect(3, Display.layout[8] / 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[8] / 2 - 1 + 1)), 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[9] / 2 - 1 + 1), 0, 0, 0, 0);
      break;
    case 2:
      spawnEffect(3, 0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[8] / 2 - 1 + 1), Display.layout[9] / 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[9] / 2 - 1 + 1)), 0, 0, 0, 0);
      break;
    case 3:
      spawnEffect(3, Display.layout[8] / 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[8] / 2 - 1 + 1)), Display.layout[9] / 2 + (0 + (Display.random.nextInt() & Integer.MAX_VALUE) % (Display.layout[9] / 2 - 1 + 1)), 0, 0, 0, 0);
      break;
    default:
      break;
    }

  }

  /**
   * Takes the first free effect slot; life is kept only on level 0, where updateEffects counts it
   * down, and on other levels field 7 starts at 0 for drawEffects to count frames.
   */
  private static void spawnEffect(int kind, int x, int y, int vx, int vy, int ay, int life) {
    for(int i = 0; i < effectCap; ++i) {
      if(effects[i][0] == 0) {
        effects[i][0] = kind;
        effects[i][1] = x;
        effects[i][2] = y;
        effects[i][3] = vx;
        effects[i][4] = vy;
        effects[i][5] = 0;
        effects[i][6] = ay;
        effects[i][7] = level == 0?life:0;
        effects[i][8] = 0;
        break;
      }
    }

  }

  /**
   * Moves every live effect; on level 0 kind 1 counts down its life and then turns into a kind-2
   * effect at the same point, and on other levels kind 1 is cleared once it leaves the board area.
   */
  private static void updateEffects() {
    for(int i = 0; i < effectCap; ++i) {
      if(effects[i][0] != 0) {
        effects[i][3] += effects[i][5];
        effects[i][4] += effects[i][6];
        effects[i][1] += effects[i][3];
        effects[i][2] += effects[i][4];
        if(effects[i][0] == 1) {
          if(level == 0) {
            effects[i][7]--;
            // The slot is freed before spawnEffect runs, so the replacement may take this same
            // slot.
            if(effects[i][7] <= 0) {
              effects[i][0] = 0;
              spawnEffect(2, effects[i][1], effects[i][2], 0, 0, 0, 0);
            }
          } else if((effects[i][1] < 0 || effects[i][1] > Display.layout[8] || effects[i][2] < 0 || effects[i][2] > Display.layout[9]) && effects[i] != null) {
            for(int k = 0; k < 9; ++k) {
              effects[i][k] = 0;
            }
          }
        }
      }
    }

  }

  /**
   * Tints the board area, with strength rising with animFrame, then draws active projectiles from
   * the last slot to the first; levels 0 and 1 add sprite 72 under each, and level 2 picks the
   * frame from row field 10.
   */
  private static void drawProjectiles(Graphics graphics) {
    switch(level) {
    case 0:
      if(selectedSlot == 0) {
        fillTranslucent(graphics, Display.layout[6], Display.layout[7], Display.layout[8], Display.layout[9], (animFrame * 48 << 16) + (animFrame * 26 << 8) + (animFrame * 3 << 8), 128);
      } else {
        fillTranslucent(graphics, Display.layout[6], Display.layout[7], Display.layout[8], Display.layout[9], (animFrame * 51 << 16) + (animFrame * 42 << 8), 128);
      }

      for(int i = enemyCap - 1; i >= 0; --i) {
        if(projectiles[i][0] == 1) {
          int sprite = unitStats[selectedSlot][0];
          int frame = projectiles[i][11] / 2 % 2;
          int x = Display.layout[6] + projectiles[i][1];
          int y = Display.layout[7] + projectiles[i][2];
          Display.sprites[72].draw(graphics, 0, x, y, 0);
          Display.sprites[sprite].draw(graphics, frame, x, y, 0);
        }
      }
      break;
    case 1:
      if(selectedSlot == 0) {
        fillTranslucent(graphics, Display.layout[6], Display.layout[7], Display.layout[8], Display.layout[9], (animFrame * 48 << 16) + (animFrame * 26 << 8) + (animFrame * 3 << 8), 128);
      } else {
        fillTranslucent(graphics, Display.layout[6], Display.layout[7], Display.layout[8], Display.layout[9], (animFrame * 5 << 16) + (animFrame * 49 << 8) + (animFrame * 2 << 8), 128);
      }

      for(int i = enemyCap - 1; i >= 0; --i) {
        if(projectiles[i][0] == 1) {
          int sprite = unitStats[selectedSlot][0];
          int x = Display.layout[6] + projectiles[i][1];
          int y = Display.layout[7] + projectiles[i][2];
          Display.sprites[72].draw(graphics, 0, x, y, 0);
          Display.sprites[sprite].draw(graphics, 0, x, y, 0);
        }
      }
      break;
    case 2:
      if(selectedSlot != 0) {
        fillTranslucent(graphics, Display.layout[6], Display.layout[7], Display.layout[8], Display.layout[9], (animFrame * 37 << 16) + (animFrame * 45 << 8) + (animFrame * 47 << 0), 128);
      }

      for(int i = enemyCap - 1; i >= 0; --i) {
        if(projectiles[i][0] == 1) {
          int row = projectiles[i][10];
          int x = Display.layout[6] + projectiles[i][1];
          int y = Display.layout[7] + projectiles[i][2];
          int sprite = unitStats[selectedSlot][0];
          if(selectedSlot == 1 && !bossActive) {
            Display.sprites[72].draw(graphics, 0, x, y, 0);
          }

          int frame;
          // Slot 0's units advance their own counter every frame here, while the other slot's
          // counter is advanced by updateSpecialAlt and read at half rate.
          if(selectedSlot == 0) {
            projectiles[i][9]++;
            frame = projectiles[i][9] % 2;
          } else {
            frame = projectiles[i][9] / 2 % 2;
          }

          Display.sprites[sprite].draw(graphics, frame + (row << 1), x, y, 0);
        }
      }
      break;
    default:
      break;
    }

  }

  /**
   * Draws every live effect with its kind's sprite and palette; kinds 2 and 3 on levels 0 and 1,
   * and every kind on level 2, free their slot after as many draws as the sprite has frames.
   */
  private static void drawEffects(Graphics graphics) {
    for(int i = 0; i < effectCap; ++i) {
      int kind;
      if((kind = effects[i][0]) != 0) {
        Sprite sprite;
        (sprite = Display.sprites[effectSprites[kind]]).palette = effectFrames[kind];
        int x = Display.layout[6] + effects[i][1];
        int y = Display.layout[7] + effects[i][2];
        switch(level) {
        case 0:
        case 1:
          // Kind 1 on levels 0 and 1 loops without a limit here, since updateEffects decides when
          // it ends.
          if(kind == 1) {
            sprite.draw(graphics, frameCounter % sprite.frames, x, y, 0);
          } else if(kind == 2 || kind == 3) {
            effects[i][8]++;
            sprite.draw(graphics, frameCounter % sprite.frames, x, y, 0);
            if(effects[i][8] >= sprite.frames) {
              effects[i][0] = 0;
            }
          }
          break;
        case 2:
          effects[i][7]++;
          sprite.draw(graphics, frameCounter % sprite.frames, x, y, 0);
          if(effects[i][7] >= sprite.frames) {
            effects[i][0] = 0;
          }
          break;
        default:
          break;
        }

      }
    }

  }
}

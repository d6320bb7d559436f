/*
 * Keeps the shared static state of a tower-defence board and runs its per-tick update and drawing
 * from that state. A 40×40 tile grid, at 6 map units per tile, holds terrain types and owning
 * entity indices. 107 entity records of 36 ints each are split by index: towers 0–37, enemies
 * 38–67, record 68 (whose depth moveCursor keeps in step with the cursor), and short-lived records
 * 69–106. initTables(false) must run once to allocate; initTables(true), loadLevel and
 * spawnLevelUnits then prepare each level and wave. updateEntities advances one tick, and
 * drawWorld and the other draw methods render the same arrays, mapping map units to screen pixels
 * through metrics[6..9].
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static and the constructor does nothing, so the class acts as one global board
 * whose methods all read and write the same arrays.
 */
public final class Board {

    /** (dx, dy) offsets of the 8 neighbouring tiles. */
    private static int[][] dirOffsets;

    /** Path waypoints in map pixels. */
    static int[][] waypoints;

    /** Number of active waypoints. */
    private static int waypointCount;

    /** Number of values per waypoint. */
    private static int pointSize;

    /** Path segments, each starting with its from and to waypoint indices. */
    static int[][] segments;

    /** Number of active path segments. */
    static int segmentCount;

    /** Number of values per segment. */
    private static int segmentSize;

    /**
     * 256 counters, allocated by initTables and zeroed both on a level reset and at the start of
     * every wave in spawnLevelUnits.
     */
    static int[] slotUsed;

    /**
     * 256 values, allocated by initTables and zeroed only on a level reset.
     */
    static int[] slotValues;

    /**
     * 256 rows of three values, allocated once by initTables and zeroed in place on each level
     * reset.
     */
    static int[][] slotData;

    /** Per-tile entity index; negative where there is none. */
    static int[][] gridOwner;

    /** Per-tile terrain type. */
    static int[][] gridType;

    /** Toggled from the popup; when set, range previews use the next upgrade level. */
    private static boolean confirmMode;

    /** True when the cursor is on a buildable tile with no tower on or next to it. */
    static boolean blocked;

    /** Entity index of the tower under or next to the cursor, or -1. */
    static int hoverIndex;

    /** Type of the selected tower. */
    static int selectedType;

    /** Last tower whose details were loaded, or -1. */
    static int lastHoverIndex;

    /** Upgrade level of the selected tower. */
    static int selectedSlot;

    static int pendingCount;

    /** Popup stat rows: [current, current bonus, next, next bonus] per row. */
    static int[][] actionRows;

    /** Highlighted row in the popup. */
    static int cursor;

    /** Number of rows in the popup. */
    static int itemCount;

    /** All entity records (36 values each). */
    public static int[][] entities;

    /** Entity indices sorted by depth for drawing. */
    private static int[] drawOrder;

    /** Number of tower entities. */
    public static int entityCount;

    static int pendingKey;

    static int lastKey;

    /** Percentage applied to enemy stat 4, indexed by difficulty. */
    public static int[] difficultyScale;

    /** [sheet, frame, slot] of the background for each level and map. */
    private static int[][] iconLayout;

    /** Pointer sprite position, easing towards the target position. */
    public static int cameraX;
    /**
     * Like cameraX, this is moved halfway toward targetY on each moveCursor call. Starting at 0
     * with a target of 100, it reads 50, 75, 87 and then 93, so it settles after a few frames.
     */
    public static int cameraY;

    /** Cursor position in tiles. */
    public static int cursorCol;
    /**
     * moveCursor keeps cursorCol within 2..38 and cursorRow within 2..37. The map position of a
     * tile edge is the index times 6.
     */
    public static int cursorRow;

    /** Cursor position in screen pixels. */
    public static int targetX;
    /**
     * Screen pixel of the cursor's grid corner, recomputed by setMode(0). targetY already includes
     * the metrics[12] offset that every map-to-screen y conversion here adds.
     */
    public static int targetY;

    /** Tower type being placed, or negative when none. */
    public static int targetSlot;

    /** Cursor mode; 0 lets the cursor move. */
    public static int mode;

    /** Time a direction key started being held, or 0. */
    public static long lastInputTime;

    /** Number of entries in effects. */
    public static int activeCount;

    /** Obstacle tiles as [column, row, kind]. */
    public static int[][] effects;

    /** Per-tower shot range for each of 20 directions. */
    public static int[][] shotRanges;

    /** Work buffer for updateRings. */
    public static int[] sectorDistances;

    // ==================== constructor ====================

    Board() {
    }

    // ==================== terrain & hover ====================

    /**
     * Examines the cell under the cursor.  If no tower is on it,
     * checks the 8 neighbours so the cursor can pick a nearby tower.
     *
     * @param col grid column of the cursor
     * @param row grid row of the cursor
     */
    static void checkTile(int col, int row) {
        // Both outputs are reset first so a hover or free-spot result from the previous cell never
        // survives a move.
        hoverIndex = -1;
        blocked = false;
        // A cursor off the grid hovers nothing, and blocked is raised only by the global
        // TowerGame.blockedFlag.
        if (col < 0 || row < 0 || col >= 40 || row >= 40) {
            if (TowerGame.blockedFlag) {
                blocked = true;
            }
            return;
        }
        // Terrain types 0, 2, 3 and 16 never select a tower, even one standing next to them, so
        // such a cell leaves hoverIndex at -1.
        if (gridType[row][col] == 2 || gridType[row][col] == 0
                || gridType[row][col] == 3 || gridType[row][col] == 16) {
            if (TowerGame.blockedFlag) {
                blocked = true;
            }
        } else if (gridOwner[row][col] >= 0) {
            hoverIndex = gridOwner[row][col];
        } else {
            // n is declared outside the loop so that, once the loop finishes, n == 8 shows that no
            // neighbour held a tower.
            int n;
            // Neighbours are tried in dirOffsets order: east first, then clockwise with y growing
            // downwards. When several towers touch the cell, the first in that order wins; towers
            // to the south (index 2) and the west (index 4) give the south one.
            for (n = 0; n < 8; n++) {
                int col2 = col + dirOffsets[n][0];
                int row2 = row + dirOffsets[n][1];
                if (col2 >= 0 && row2 >= 0 && col2 < 40 && row2 < 40
                        && gridOwner[row2][col2] >= 0) {
                    hoverIndex = gridOwner[row2][col2];
                    break;
                }
            }
            // An empty cell of another terrain type with no tower around it is the only case that
            // sets blocked without the global flag. drawCursor draws its white placement preview
            // only when this is set.
            if (n >= 8) {
                blocked = true;
            }
        }
        // This runs after every branch, so the global flag forces blocked for any on-grid cell,
        // including cells holding a tower.
        if (TowerGame.blockedFlag) {
            blocked = true;
        }
    }

    // ==================== entity lifecycle ====================

    public static void clearEntities() {
        // Zeroing value 1 of every record makes findFreeSlot treat all 107 slots as free again.
        for (int i = 0; i < 107; i++) {
            if (entities[i] != null) {
                for (int k = 0; k < 36; k++) {
                    entities[i][k] = 0;
                }
            }
        }
        // Only clearEntities resets the tower count; initTables(true) zeroes the records but
        // leaves entityCount as it was.
        entityCount = 0;
        TowerGame.clearBuildFlags();
    }

    /**
     * Allocates the board tables on the first call; otherwise clears
     * them and applies the difficulty scale of the current level.
     */
    public static void initTables(boolean reset) {
        int i;
        int k;
        // The first call (reset false) only allocates and returns, so difficultyScale stays all
        // zero until a later call with reset true. Without that call, spawnLevelUnits would give
        // every enemy a value 9 of 0.
        if (!reset) {
            // Eight unit steps, starting east and turning clockwise with y downwards; checkTile
            // scans them in this order.
            dirOffsets = new int[8][2];
            dirOffsets[0][0] = 1;
            dirOffsets[0][1] = 0;
            dirOffsets[1][0] = 1;
            dirOffsets[1][1] = 1;
            dirOffsets[2][0] = 0;
            dirOffsets[2][1] = 1;
            dirOffsets[3][0] = -1;
            dirOffsets[3][1] = 1;
            dirOffsets[4][0] = -1;
            dirOffsets[4][1] = 0;
            dirOffsets[5][0] = -1;
            dirOffsets[5][1] = -1;
            dirOffsets[6][0] = 0;
            dirOffsets[6][1] = -1;
            dirOffsets[7][0] = 1;
            dirOffsets[7][1] = -1;
            // Both path tables stay null until loadLevel fills them.
            waypoints = null;
            segments = null;
            slotUsed = new int[256];
            slotValues = new int[256];
            slotData = new int[256][];
            for (i = 0; i < 256; i++) {
                slotData[i] = new int[3];
            }
            // 40 rows of 40 cells cover the 240-unit map at 6 units per tile. Both grids are
            // indexed [row][col].
            gridOwner = new int[40][];
            actionRows = new int[6][];
            gridType = new int[40][];
            for (i = 0; i < 40; i++) {
                gridOwner[i] = new int[40];
                gridType[i] = new int[40];
            }
            for (i = 0; i < 6; i++) {
                actionRows[i] = new int[4];
            }
            difficultyScale = new int[4];
            entities = new int[107][];
            drawOrder = new int[107];
            for (i = 0; i < 107; i++) {
                entities[i] = new int[36];
            }
            entityCount = 0;
            // Twelve rows, one per level and map (three levels × four maps). showSelectedMessage
            // reads them at index (level << 2) + mapIndex.
            int[][] spriteLayout = {
                {32, 4, 0}, {32, 5, 1}, {33, 4, 0}, {33, 5, 1}, {34, 5, 0},
                {34, 6, 1}, {35, 5, 0}, {35, 6, 1}, {36, 5, 0}, {36, 6, 1},
                {37, 5, 0}, {37, 6, 0}};
            iconLayout = new int[12][];
            for (i = 0; i < 12; i++) {
                iconLayout[i] = new int[3];
                System.arraycopy(spriteLayout[i], 0, iconLayout[i], 0, 3);
            }
            return;
        }
        if (slotUsed != null) {
            for (i = 0; i < 256; i++) {
                slotUsed[i] = 0;
            }
        }
        if (slotValues != null) {
            for (i = 0; i < 256; i++) {
                slotValues[i] = 0;
            }
        }
        for (i = 0; i < 256; i++) {
            if (slotData[i] != null) {
                for (k = 0; k < 3; k++) {
                    slotData[i][k] = 0;
                }
            }
        }
        // After this loop every gridOwner cell holds 0. Until the grid is refilled, checkTile
        // reads each buildable cell as owned by entity 0.
        for (i = 0; i < 40; i++) {
            if (gridOwner[i] != null) {
                for (k = 0; k < 40; k++) {
                    gridOwner[i][k] = 0;
                }
            }
            if (gridType[i] != null) {
                for (k = 0; k < 40; k++) {
                    gridType[i][k] = 0;
                }
            }
        }
        for (i = 0; i < 6; i++) {
            if (actionRows[i] != null) {
                for (k = 0; k < 4; k++) {
                    actionRows[i][k] = 0;
                }
            }
        }
        // Percentages for the four difficulties. In level 0 at difficulty 2, an enemy whose stat 4
        // is 200 spawns with 200 * 55 / 100 = 110. Any level other than 0–2 keeps the previous
        // values.
        switch (TowerGame.level) {
            default:
                break;
            case 0:
                difficultyScale[0] = 100;
                difficultyScale[1] = 75;
                difficultyScale[2] = 55;
                difficultyScale[3] = 45;
                break;
            case 1:
                difficultyScale[0] = 100;
                difficultyScale[1] = 100;
                difficultyScale[2] = 90;
                difficultyScale[3] = 90;
                break;
            case 2:
                difficultyScale[0] = 70;
                difficultyScale[1] = 90;
                difficultyScale[2] = 70;
                difficultyScale[3] = 90;
                break;
        }
        // Every entity record is cleared, but entityCount is left untouched; clearEntities is the
        // method that resets it.
        for (i = 0; i < 107; i++) {
            if (entities[i] != null) {
                for (k = 0; k < 36; k++) {
                    entities[i][k] = 0;
                }
            }
        }
        if (drawOrder != null) {
            for (i = 0; i < 107; i++) {
                drawOrder[i] = 0;
            }
        }
    }

    /**
     * Loads the waypoints and path segments for the current level and map index.
     *
     * @param map index of the map to use
     */
    public static void loadLevel(int map) {
        int[][] wp;
        int[][] sg;
        int i;
        int k;
        // The old rows are released first, using the previous counts, before the new tables
        // replace them.
        if (segments != null) {
            for (k = 0; k < segmentCount; k++) {
                segments[k] = null;
            }
            segments = null;
        }
        if (waypoints != null) {
            for (k = 0; k < waypointCount; k++) {
                waypoints[k] = null;
            }
            waypoints = null;
        }
        // Each waypoint is an (x, y) pair in map units. Each segment row has five values, the
        // first two being waypoint indices into the table built alongside it.
        pointSize = 2;
        segmentSize = 5;
        // For a level or map not listed here, both tables stay null while waypointCount and
        // segmentCount keep their old values. Callers must therefore pass a listed combination
        // before spawnLevelUnits reads segments.
        switch (TowerGame.level) {
            default:
                break;
            case 0:
                switch (map) {
                    default:
                        break;
                    case 0:
                        // A single unbranched route in which segment i joins waypoint i to i + 1.
                        // The first point has y -36 and the last has x 276, both outside the
                        // 0..239 map, so enemies enter and leave off-screen. Only the final
                        // segment has its fifth value set to 1.
                        wp = new int[][]{
                            {24, -36}, {24, 72}, {72, 72}, {72, 120}, {24, 120},
                            {24, 214}, {216, 214}, {216, 120}, {168, 120},
                            {168, 168}, {120, 168}, {120, 24}, {168, 24},
                            {168, 72}, {276, 72}, {276, 108}};
                        waypointCount = 16;
                        waypoints = new int[16][];
                        for (i = 0; i < waypointCount; i++) {
                            waypoints[i] = new int[pointSize];
                            System.arraycopy(wp[i], 0, waypoints[i], 0, pointSize);
                        }
                        sg = new int[][]{
                            {0, 1, 1, 1, 0}, {1, 2, 1, 1, 0}, {2, 3, 1, 1, 0},
                            {3, 4, 1, 1, 0}, {4, 5, 1, 1, 0}, {5, 6, 1, 1, 0},
                            {6, 7, 1, 1, 0}, {7, 8, 1, 1, 0}, {8, 9, 1, 1, 0},
                            {9, 10, 1, 1, 0}, {10, 11, 1, 1, 0}, {11, 12, 1, 1, 0},
                            {12, 13, 1, 1, 0}, {13, 14, 1, 1, 0}, {14, 15, 1, 1, 1}};
                        segmentCount = 15;
                        segments = new int[15][];
                        for (i = 0; i < segmentCount; i++) {
                            segments[i] = new int[segmentSize];
                            System.arraycopy(sg[i], 0, segments[i], 0, segmentSize);
                        }
                        break;
                    case 1:
                        // The same points plus one, but branched: waypoint 3 leads to both 4 and
                        // 10, and waypoint 11 leads to both 8 and 14. The routes rejoin at 12 and
                        // at 14, and segments 2→3 and 7→11 carry 2 as their fourth value.
                        wp = new int[][]{
                            {24, -36}, {24, 72}, {72, 72}, {72, 120}, {24, 120},
                            {24, 214}, {216, 214}, {216, 120}, {168, 168},
                            {120, 168}, {120, 120}, {168, 120}, {120, 24},
                            {168, 24}, {168, 72}, {276, 72}, {276, 108}};
                        waypointCount = 17;
                        waypoints = new int[17][];
                        for (i = 0; i < waypointCount; i++) {
                            waypoints[i] = new int[pointSize];
                            System.arraycopy(wp[i], 0, waypoints[i], 0, pointSize);
                        }
                        sg = new int[][]{
                            {0, 1, 1, 1, 0}, {1, 2, 1, 1, 0}, {2, 3, 1, 2, 0},
                            {3, 4, 1, 1, 0}, {4, 5, 1, 1, 0}, {5, 6, 1, 1, 0},
                            {6, 7, 1, 1, 0}, {11, 8, 1, 1, 0}, {8, 9, 1, 1, 0},
                            {3, 10, 1, 1, 0}, {7, 11, 1, 2, 0}, {9, 12, 1, 1, 0},
                            {10, 12, 1, 1, 0}, {12, 13, 1, 1, 0}, {13, 14, 1, 1, 0},
                            {11, 14, 1, 1, 0}, {14, 15, 1, 1, 0}, {15, 16, 1, 1, 1}};
                        segmentCount = 18;
                        segments = new int[18][];
                        for (i = 0; i < segmentCount; i++) {
                            segments[i] = new int[segmentSize];
                            System.arraycopy(sg[i], 0, segments[i], 0, segmentSize);
                        }
                        break;
                    case 2:
                        // Two entrances at x -36 (waypoints 0 and 5). Their routes,
                        // 0→1→2→3→4→7→9→11 and 5→6→8→10→12→13, run separately and meet at waypoint
                        // 14 before the single exit at 16.
                        wp = new int[][]{
                            {-36, 84}, {24, 84}, {24, 24}, {117, 24},
                            {117, 111}, {-36, 132}, {29, 132}, {72, 111},
                            {29, 211}, {72, 168}, {216, 211}, {168, 168},
                            {216, 108}, {168, 108}, {168, 48}, {276, 48},
                            {276, 0}};
                        waypointCount = 17;
                        waypoints = new int[17][];
                        for (i = 0; i < waypointCount; i++) {
                            waypoints[i] = new int[pointSize];
                            System.arraycopy(wp[i], 0, waypoints[i], 0, pointSize);
                        }
                        sg = new int[][]{
                            {0, 1, 1, 1, 0}, {1, 2, 1, 1, 0}, {2, 3, 1, 1, 0},
                            {3, 4, 1, 1, 0}, {5, 6, 1, 1, 0}, {4, 7, 1, 1, 0},
                            {6, 8, 1, 1, 0}, {7, 9, 1, 1, 0}, {8, 10, 1, 1, 0},
                            {9, 11, 1, 1, 0}, {10, 12, 1, 1, 0}, {12, 13, 1, 1, 0},
                            {11, 14, 1, 1, 0}, {13, 14, 1, 1, 0}, {14, 15, 1, 1, 0},
                            {15, 16, 1, 1, 1}};
                        segmentCount = 16;
                        segments = new int[16][];
                        for (i = 0; i < segmentCount; i++) {
                            segments[i] = new int[segmentSize];
                            System.arraycopy(sg[i], 0, segments[i], 0, segmentSize);
                        }
                        break;
                    case 3:
                        // Two entrances (waypoints 0 and 5) and two exits. Segments 16→18 and
                        // 17→19 both have fifth value 1, and segments 3→4, 7→10 and 11→14 carry 2
                        // as their fourth value.
                        wp = new int[][]{
                            {-36, 84}, {24, 84}, {24, 24}, {117, 24},
                            {117, 108}, {-36, 132}, {29, 132}, {72, 108},
                            {29, 211}, {72, 211}, {72, 168}, {216, 211},
                            {168, 168}, {168, 108}, {216, 108}, {168, 48},
                            {276, 48}, {276, 108}, {276, 0}, {276, 144}};
                        waypointCount = 20;
                        waypoints = new int[20][];
                        for (i = 0; i < waypointCount; i++) {
                            waypoints[i] = new int[pointSize];
                            System.arraycopy(wp[i], 0, waypoints[i], 0, pointSize);
                        }
                        sg = new int[][]{
                            {0, 1, 1, 1, 0}, {1, 2, 1, 1, 0}, {2, 3, 1, 1, 0},
                            {3, 4, 1, 2, 0}, {5, 6, 1, 1, 0}, {4, 7, 1, 1, 0},
                            {6, 8, 1, 1, 0}, {10, 9, 1, 1, 0}, {7, 10, 1, 2, 0},
                            {9, 11, 1, 1, 0}, {8, 11, 1, 1, 0}, {10, 12, 1, 1, 0},
                            {14, 13, 1, 1, 0}, {4, 13, 1, 1, 0}, {11, 14, 1, 2, 0},
                            {12, 15, 1, 1, 0}, {13, 15, 1, 1, 0}, {15, 16, 1, 1, 0},
                            {14, 17, 1, 1, 0}, {16, 18, 1, 1, 1}, {17, 19, 1, 1, 1}};
                        segmentCount = 21;
                        segments = new int[21][];
                        for (i = 0; i < segmentCount; i++) {
                            segments[i] = new int[segmentSize];
                            System.arraycopy(sg[i], 0, segments[i], 0, segmentSize);
                        }
                        break;
                }
                break;
            case 1:
                switch (map) {
                    default:
                        break;
                    case 0:
                    case 1:
                        // Maps 0 and 1 of level 1 share one unbranched 19-point route. It starts
                        // at x -36, winds around the map and leaves at x -36 again.
                        wp = new int[][]{
                            {-36, 24}, {60, 24}, {60, 72}, {24, 72}, {24, 132},
                            {120, 132}, {120, 36}, {216, 36}, {216, 96},
                            {180, 96}, {180, 156}, {216, 156}, {216, 216},
                            {120, 216}, {120, 180}, {60, 180}, {60, 216},
                            {-36, 216}, {-36, 252}};
                        waypointCount = 19;
                        waypoints = new int[19][];
                        for (i = 0; i < waypointCount; i++) {
                            waypoints[i] = new int[pointSize];
                            System.arraycopy(wp[i], 0, waypoints[i], 0, pointSize);
                        }
                        sg = new int[][]{
                            {0, 1, 1, 1, 0}, {1, 2, 1, 1, 0}, {2, 3, 1, 1, 0},
                            {3, 4, 1, 1, 0}, {4, 5, 1, 1, 0}, {5, 6, 1, 1, 0},
                            {6, 7, 1, 1, 0}, {7, 8, 1, 1, 0}, {8, 9, 1, 1, 0},
                            {9, 10, 1, 1, 0}, {10, 11, 1, 1, 0}, {11, 12, 1, 1, 0},
                            {12, 13, 1, 1, 0}, {13, 14, 1, 1, 0}, {14, 15, 1, 1, 0},
                            {15, 16, 1, 1, 0}, {16, 17, 1, 1, 0}, {17, 18, 1, 1, 1}};
                        segmentCount = 18;
                        segments = new int[18][];
                        for (i = 0; i < segmentCount; i++) {
                            segments[i] = new int[segmentSize];
                            System.arraycopy(sg[i], 0, segments[i], 0, segmentSize);
                        }
                        break;
                    case 2:
                    case 3:
                        // Maps 2 and 3 of level 1 share these points, and most steps appear twice,
                        // once with third value 1 and once with 2. The value-1 route starts at
                        // waypoint 0 and runs 0→1→2→4; the value-2 route starts at waypoint 3 (y
                        // 276, below the map) and joins it at 5. The routes split again at 10, as
                        // 10→11 against 10→15.
                        wp = new int[][]{
                            {-36, 180}, {24, 180}, {24, 216}, {96, 276},
                            {96, 216}, {96, 156}, {72, 156}, {72, 108},
                            {24, 108}, {24, 24}, {120, 24}, {120, 36},
                            {216, 36}, {216, 84}, {120, 84}, {120, 132},
                            {144, 132}, {144, 216}, {204, 216}, {204, 132},
                            {276, 132}, {276, 156}};
                        waypointCount = 22;
                        waypoints = new int[22][];
                        for (i = 0; i < waypointCount; i++) {
                            waypoints[i] = new int[pointSize];
                            System.arraycopy(wp[i], 0, waypoints[i], 0, pointSize);
                        }
                        sg = new int[][]{
                            {0, 1, 1, 1, 0}, {1, 2, 1, 1, 0}, {2, 4, 1, 1, 0},
                            {4, 5, 1, 1, 0}, {3, 5, 2, 1, 0}, {5, 6, 1, 1, 0},
                            {5, 6, 2, 1, 0}, {6, 7, 1, 1, 0}, {6, 7, 2, 1, 0},
                            {7, 8, 1, 1, 0}, {7, 8, 2, 1, 0}, {8, 9, 1, 1, 0},
                            {8, 9, 2, 1, 0}, {9, 10, 1, 1, 0}, {9, 10, 2, 1, 0},
                            {10, 11, 1, 1, 0}, {11, 12, 1, 1, 0}, {12, 13, 1, 1, 0},
                            {13, 14, 1, 1, 0}, {14, 15, 1, 1, 0}, {10, 15, 2, 1, 0},
                            {15, 16, 1, 1, 0}, {15, 16, 2, 1, 0}, {16, 17, 1, 1, 0},
                            {16, 17, 2, 1, 0}, {17, 18, 1, 1, 0}, {17, 18, 2, 1, 0},
                            {18, 19, 1, 1, 0}, {18, 19, 2, 1, 0}, {19, 20, 1, 1, 0},
                            {19, 20, 2, 1, 0}, {20, 21, 1, 1, 1}, {20, 21, 2, 1, 1}};
                        segmentCount = 33;
                        segments = new int[33][];
                        for (i = 0; i < segmentCount; i++) {
                            segments[i] = new int[segmentSize];
                            System.arraycopy(sg[i], 0, segments[i], 0, segmentSize);
                        }
                        break;
                }
                break;
            case 2:
                switch (map) {
                    default:
                        break;
                    case 0:
                    case 1:
                        // Maps 0 and 1 of level 2 share two entrances: waypoint 0 at x 276, right
                        // of the map, and waypoint 5 at y -36, above it. The routes 0→1→2→3→4→9→10
                        // and 5→6→7→8→11→12 both reach waypoint 13, then leave by one route to 18.
                        wp = new int[][]{
                            {276, 216}, {168, 216}, {168, 168}, {216, 168},
                            {216, 48}, {144, -36}, {144, 24}, {24, 24},
                            {24, 72}, {168, 48}, {168, 120}, {120, 72},
                            {120, 120}, {24, 120}, {24, 168}, {108, 168},
                            {108, 216}, {-36, 216}, {-36, 252}};
                        waypointCount = 19;
                        waypoints = new int[19][];
                        for (i = 0; i < waypointCount; i++) {
                            waypoints[i] = new int[pointSize];
                            System.arraycopy(wp[i], 0, waypoints[i], 0, pointSize);
                        }
                        sg = new int[][]{
                            {0, 1, 1, 1, 0}, {1, 2, 1, 1, 0}, {2, 3, 1, 1, 0},
                            {3, 4, 1, 1, 0}, {5, 6, 1, 1, 0}, {6, 7, 1, 1, 0},
                            {7, 8, 1, 1, 0}, {4, 9, 1, 1, 0}, {9, 10, 1, 1, 0},
                            {8, 11, 1, 1, 0}, {11, 12, 1, 1, 0}, {10, 13, 1, 1, 0},
                            {12, 13, 1, 1, 0}, {13, 14, 1, 1, 0}, {14, 15, 1, 1, 0},
                            {15, 16, 1, 1, 0}, {16, 17, 1, 1, 0}, {17, 18, 1, 1, 1}};
                        segmentCount = 18;
                        segments = new int[18][];
                        for (i = 0; i < segmentCount; i++) {
                            segments[i] = new int[segmentSize];
                            System.arraycopy(sg[i], 0, segments[i], 0, segmentSize);
                        }
                        break;
                    case 2:
                    case 3:
                        // Maps 2 and 3 of level 2 have one entrance at waypoint 0, with every step
                        // doubled by third value. The value-2 route skips waypoints 1–4 through
                        // 0→5 and detours 8→12→13→11, where the value-1 route goes 8→9→10→11.
                        wp = new int[][]{
                            {120, -36}, {120, 36}, {216, 36}, {216, 84},
                            {120, 84}, {120, 60}, {72, 60}, {72, 24},
                            {24, 24}, {24, 108}, {72, 108}, {72, 132},
                            {24, 216}, {72, 216}, {216, 132}, {216, 216},
                            {168, 216}, {168, 180}, {120, 180}, {120, 276},
                            {144, 276}};
                        waypointCount = 21;
                        waypoints = new int[21][];
                        for (i = 0; i < waypointCount; i++) {
                            waypoints[i] = new int[pointSize];
                            System.arraycopy(wp[i], 0, waypoints[i], 0, pointSize);
                        }
                        sg = new int[][]{
                            {0, 1, 1, 1, 0}, {1, 2, 1, 1, 0}, {2, 3, 1, 1, 0},
                            {3, 4, 1, 1, 0}, {4, 5, 1, 1, 0}, {0, 5, 2, 1, 0},
                            {5, 6, 1, 1, 0}, {5, 6, 2, 1, 0}, {6, 7, 1, 1, 0},
                            {6, 7, 2, 1, 0}, {7, 8, 2, 1, 0}, {7, 8, 1, 1, 0},
                            {8, 9, 1, 1, 0}, {9, 10, 1, 1, 0}, {10, 11, 1, 1, 0},
                            {8, 12, 2, 1, 0}, {12, 13, 2, 1, 0}, {13, 11, 2, 1, 0},
                            {11, 14, 2, 1, 0}, {11, 14, 1, 1, 0}, {14, 15, 2, 1, 0},
                            {14, 15, 1, 1, 0}, {15, 16, 2, 1, 0}, {15, 16, 1, 1, 0},
                            {16, 17, 2, 1, 0}, {16, 17, 1, 1, 0}, {17, 18, 2, 1, 0},
                            {17, 18, 1, 1, 0}, {18, 19, 2, 1, 0}, {18, 19, 1, 1, 0},
                            {19, 20, 2, 1, 1}, {19, 20, 1, 1, 1}};
                        segmentCount = 32;
                        segments = new int[32][];
                        for (i = 0; i < segmentCount; i++) {
                            segments[i] = new int[segmentSize];
                            System.arraycopy(sg[i], 0, segments[i], 0, segmentSize);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Draws the name label of the hovered tower above it, kept inside the map area.
     *
     * @param g the graphics context to draw on
     */
    static void drawHealthBar(Graphics g) {
        // Drawn only in state 7 while a tower is hovered and none is being placed. It labels the
        // tower that setMode stored in selectedType and selectedSlot.
        if (TowerGame.state == 7 && hoverIndex >= 0 && targetSlot < 0) {
            DataReader.selectFont(0);
            // sf is the panel height: one text line plus metrics[57] padding above and below. sg
            // adds the type's sprite cell height to it, giving how far above the tower's y the
            // panel starts.
            int sf = DataReader.iconSize + 2 * DataReader.metrics[57];
            int sg = DataReader.sprites[GameLevel.typeIndexes[selectedType][0]].cellHeight[0] + sf;
            // Map units become screen pixels by scaling with metrics[8]/240 in thousandths. With
            // metrics[8] = 480 the factor is 2000, so x 120 maps to metrics[6] + 240.
            int hp = DataReader.metrics[6]
                    + ((entities[hoverIndex][18] * (DataReader.metrics[8] * 1000 / 240)) / 1000);
            int pw = DataReader.metrics[7]
                    + ((entities[hoverIndex][19] * (DataReader.metrics[9] * 1000 / 240)) / 1000)
                    + DataReader.metrics[12] - sg;
            // The same four-way label choice as updateUnitPanel: by whether another level exists
            // (entry value 7) and whether the type is at or past GameLevel.baseCount.
            int dx = GameLevel.entryTable[selectedType][selectedSlot][7] == 0
                    ? (selectedType >= GameLevel.baseCount
                    ? 117
                    : 114)
                    : (selectedType >= GameLevel.baseCount
                    ? 116
                    : 113);
            // The panel width is the label width plus metrics[56] padding on each side, and hpx
            // centres the panel on the tower.
            int dy = DataReader.labelWidth(dx) + 2 * DataReader.metrics[56];
            int hpx = hp - (dy >> 1);
            // A panel that would start above the top of the map is flipped below the tower
            // instead.
            if (pw < DataReader.metrics[7]) {
                pw += sg + DataReader.metrics[57];
            }
            // i is how far the panel would stick out past the map's right edge. With a map
            // starting at 0 and 240 wide, a panel at 200 that is 60 wide gives 20 and is moved to
            // 180. The left clamp runs afterwards, so it wins when the panel is wider than the
            // map.
            int i = hpx + dy - DataReader.metrics[6] - DataReader.metrics[8];
            if (i > 0) {
                hpx -= i;
            }
            if (hpx < DataReader.metrics[6]) {
                hpx = DataReader.metrics[6];
            }
            DataReader.drawPanel(g, hpx, pw, dy, sf);
            // RGB 0xFFFF00 for a tower at its last level outside level 0, white otherwise.
            if (TowerGame.level != 0 && GameLevel.entryTable[selectedType][selectedSlot][7] == 0) {
                g.setColor(16776960);
            } else {
                g.setColor(16777215);
            }
            DataReader.drawSpriteAt(g, dx, hpx + DataReader.metrics[56],
                    pw + DataReader.metrics[57], 4);
        }
    }

    // ==================== drawing ====================

    /**
     * Draws the build-mode cursor and, when placing a tower, its range circle.
     *
     * @param g the graphics context to draw on
     */
    static void drawCursor(Graphics g) {
        // The cursor is drawn only in state 7 with mode 0. sx and pw locate the grid corner at
        // cursorCol*6, cursorRow*6, and each box spans 6 map units on either side of it, so two
        // tiles a side.
        if (TowerGame.state == 7 && mode == 0) {
            int sx = DataReader.metrics[6]
                    + ((cursorCol * 6 * (DataReader.metrics[8] * 1000 / 240)) / 1000);
            int pw = DataReader.metrics[7]
                    + ((cursorRow * 6 * (DataReader.metrics[9] * 1000 / 240)) / 1000)
                    + DataReader.metrics[12];
            // mh pulses a grey from 255 down and back over 8 frames. frame & 7 selects angles 0 to
            // 157 in steps of about 22; if sin gives 707 for 45, then 4*707/1000 = 2, shifted left
            // 5 gives 64, so mh is 191.
            int mh = 255 - (4 * DataReader.sin((TowerGame.frameCount & 7) * 45 / 2) / 1000 << 5);
            // When a tower is hovered and nothing is being placed, only a black frame and a
            // pulsing grey frame just inside it are drawn, and the method returns.
            if (hoverIndex >= 0 && targetSlot < 0) {
                g.setColor(0);
                g.drawRect(sx - 6 * (DataReader.metrics[8] * 1000 / 240) / 1000 - 1,
                        pw - 6 * (DataReader.metrics[9] * 1000 / 240) / 1000 - 1,
                        12 * (DataReader.metrics[8] * 1000 / 240) / 1000 + 1,
                        12 * (DataReader.metrics[9] * 1000 / 240) / 1000 + 1);
                g.setColor(mh, mh, mh);
                g.drawRect(sx - 6 * (DataReader.metrics[8] * 1000 / 240) / 1000,
                        pw - 6 * (DataReader.metrics[9] * 1000 / 240) / 1000,
                        12 * (DataReader.metrics[8] * 1000 / 240) / 1000 - 1,
                        12 * (DataReader.metrics[9] * 1000 / 240) / 1000 - 1);
                return;
            }
            // For an affordable tower being placed, the preview range is the level-0 range plus
            // the global percentage bonus, capped at 230 and scaled by 2432/4096. A range of 100
            // with a 20% bonus gives 120, then 71, and the circle uses twice that as its diameter.
            if (targetSlot >= 0 && TowerGame.canAfford(targetSlot, 2)) {
                int i = clampStat(
                        GameLevel.entryTable[TowerGame.selectedTower][0][4]
                                + GameLevel.entryTable[TowerGame.selectedTower][0][4]
                                * TowerGame.effectParams[4] / 100) * 2432 / 4096;
                int f0;
                // A free cell that GameLevel.checkRange accepts gets the shot-range ring of record
                // 38, a white circle and a blue fill. Any other cell gets a red circle and a red
                // fill.
                if (blocked && GameLevel.checkRange(cursorCol, cursorRow, false) >= 0) {
                    drawHealthBar(g, 38, sx, pw);
                    g.setColor(16777215);
                    f0 = 255;
                } else {
                    g.setColor(16711680);
                    f0 = 16711680;
                }
                drawCircle(g, sx, pw, (i << 1) * (DataReader.metrics[8] * 1000 / 240) / 1000,
                        (i << 1) * (DataReader.metrics[9] * 1000 / 240) / 1000);
                g.setColor(255);
                g.setColor(f0);
                g.fillRect(sx - 6 * (DataReader.metrics[8] * 1000 / 240) / 1000,
                        pw - 6 * (DataReader.metrics[9] * 1000 / 240) / 1000,
                        12 * (DataReader.metrics[8] * 1000 / 240) / 1000,
                        12 * (DataReader.metrics[9] * 1000 / 240) / 1000);
                g.setColor(mh, mh, mh);
                g.drawRect(sx - 6 * (DataReader.metrics[8] * 1000 / 240) / 1000 - 1,
                        pw - 6 * (DataReader.metrics[9] * 1000 / 240) / 1000 - 1,
                        12 * (DataReader.metrics[8] * 1000 / 240) / 1000 + 1,
                        12 * (DataReader.metrics[9] * 1000 / 240) / 1000 + 1);
                return;
            }
            // Every remaining case, such as nothing hovered or a tower that can't be afforded,
            // draws a blue fill with the pulsing frame.
            g.setColor(0);
            g.setColor(255);
            g.fillRect(sx - 6 * (DataReader.metrics[8] * 1000 / 240) / 1000,
                    pw - 6 * (DataReader.metrics[9] * 1000 / 240) / 1000,
                    12 * (DataReader.metrics[8] * 1000 / 240) / 1000,
                    12 * (DataReader.metrics[9] * 1000 / 240) / 1000);
            g.setColor(mh, mh, mh);
            g.drawRect(sx - 6 * (DataReader.metrics[8] * 1000 / 240) / 1000 - 1,
                    pw - 6 * (DataReader.metrics[9] * 1000 / 240) / 1000 - 1,
                    12 * (DataReader.metrics[8] * 1000 / 240) / 1000 + 1,
                    12 * (DataReader.metrics[9] * 1000 / 240) / 1000 + 1);
        }
    }

    /**
     * Draws the popup for the hovered tower: its stat rows and the menu.
     *
     * @param g the graphics context to draw on
     */
    static void drawUnitPanel(Graphics g) {
        // Only records whose value 1 is 1, or 8 outside level 0, get a popup. tt and st are the
        // tower's type and upgrade level.
        if (hoverIndex >= 0 && (entities[hoverIndex][1] == 1
                || (TowerGame.level != 0 && entities[hoverIndex][1] == 8))) {
            int tt = entities[hoverIndex][2];
            int st = entities[hoverIndex][3];
            int nw = DataReader.metrics[16];
            // The next-level column is drawn only for an upgradable tower while the menu cursor is
            // on the first row.
            boolean bl = GameLevel.entryTable[tt][st][7] != 0 && cursor == 0;
            int[] is = new int[4];
            // The panel is centred on (metrics[3], metrics[11]) with width metrics[71]. A tower at
            // its last level gets a quarter less height, so 80 becomes 60.
            is[0] = DataReader.metrics[3] - (DataReader.metrics[71] / 2);
            is[1] = DataReader.metrics[11] - (nw / 2);
            is[2] = DataReader.metrics[71];
            is[3] = GameLevel.entryTable[tt][st][7] != 0 ? nw
                    : nw - (nw >> 2);
            DataReader.drawPanel(g, is[0], is[1], is[2], is[3]);
            int row = 0;
            DataReader.selectFont(0);
            int lineH = DataReader.iconSize;
            int sf = lineH / 2;
            // The title label is chosen as in updateUnitPanel, but by comparing st with
            // GameLevel.slotSizes[tt] - 1 instead of reading entry value 7.
            int skf = tt >= GameLevel.baseCount
                    ? (st < GameLevel.slotSizes[tt] - 1 ? 116
                    : 117)
                    : (st < GameLevel.slotSizes[tt] - 1 ? 113 : 114);
            DataReader.drawSpriteAt(g, skf, is[0] + sf + (is[2] >> 3),
                    is[1] + sf, 20);
            // sh is the y of the first stat row. Current values end bw (6% of the width) left of a
            // column at metrics[70] percent of the width; next-level values start bw to its right,
            // after a separator sprite.
            int sh = is[1] + (sf << 1) + lineH;
            int px = is[0] + sf;
            int pw = is[0]
                    + ((DataReader.metrics[70] * is[2]) / 100);
            int bw = (6 * is[2]) / 100;
            // Each row appears only when its current value is positive, and row counts the rows
            // drawn so far, so later rows move up into any gap. A positive bonus column switches
            // the value label to its alternate id. loadActionRows fills these rows.
            if (actionRows[0][0] > 0) {
                DataReader.drawSpriteAt(g, 142, px, sh, 20);
                DataReader.drawSpriteAt(g, actionRows[0][1] > 0 ? 119 : 118,
                        pw - bw, sh, 24);
                if (bl) {
                    DataReader.sprites[80].draw(g, 39, pw, sh, 0);
                    DataReader.drawSpriteAt(g, actionRows[0][3] > 0 ? 121 : 120,
                            pw + bw, sh, 20);
                }
                ++row;
            }
            if (actionRows[1][0] > 0) {
                DataReader.drawSpriteAt(g, 142, px, sh + lineH * row, 20);
                DataReader.drawSpriteAt(g, actionRows[1][1] > 0 ? 123 : 122,
                        pw - bw, sh + lineH * row, 24);
                if (bl) {
                    DataReader.sprites[80].draw(g, 39, pw, sh + lineH * row, 0);
                    DataReader.drawSpriteAt(g, actionRows[1][3] > 0 ? 125 : 124,
                            pw + bw, sh + lineH * row, 20);
                }
                ++row;
            }
            if (actionRows[2][0] > 0) {
                DataReader.drawSpriteAt(g, TowerGame.level == 2 && tt == 8 ? 145 : 144,
                        px, sh + lineH * row, 20);
                DataReader.drawSpriteAt(g, 126, pw - bw, sh + lineH * row, 24);
                if (bl) {
                    DataReader.sprites[80].draw(g, 39, pw, sh + lineH * row, 0);
                    DataReader.drawSpriteAt(g, 127, pw + bw, sh + lineH * row, 20);
                }
                ++row;
            }
            // Row 3 is never shown for type 4, matching loadActionRows, which skips its bonus for
            // that type.
            if (actionRows[3][0] > 0 && tt != 4) {
                DataReader.drawSpriteAt(g, tt >= GameLevel.baseCount ? 148 : 143,
                        px, sh + lineH * row, 20);
                DataReader.drawSpriteAt(g, actionRows[3][1] > 0 ? 129 : 128,
                        pw - bw, sh + lineH * row, 24);
                if (bl) {
                    DataReader.sprites[80].draw(g, 39, pw, sh + lineH * row, 0);
                    DataReader.drawSpriteAt(g, actionRows[3][3] > 0 ? 131 : 130,
                            pw + bw, sh + lineH * row, 20);
                }
                ++row;
            }
            // Rows 4 and 5 exist only outside level 0, and row 4 is hidden for types at or past
            // baseCount.
            if (TowerGame.level != 0) {
                if (actionRows[4][0] > 0 && tt < GameLevel.baseCount) {
                    DataReader.drawSpriteAt(g, 146, px, sh + lineH * row, 20);
                    DataReader.drawSpriteAt(g, actionRows[4][1] > 0 ? 133 : 132,
                            pw - bw, sh + lineH * row, 24);
                    if (bl) {
                        DataReader.sprites[80].draw(g, 39, pw, sh + lineH * row, 0);
                        DataReader.drawSpriteAt(g, actionRows[4][3] > 0 ? 135 : 134,
                                pw + bw, sh + lineH * row, 20);
                    }
                    ++row;
                }
                if (actionRows[5][0] > 0) {
                    DataReader.drawSpriteAt(g, 147, px, sh + lineH * row, 20);
                    DataReader.drawSpriteAt(g, 136, pw - bw, sh + lineH * row, 24);
                    if (bl) {
                        DataReader.sprites[80].draw(g, 39, pw, sh + lineH * row, 0);
                        DataReader.drawSpriteAt(g, 137, pw + bw, sh + lineH * row, 20);
                    }
                }
            }
            // nw now holds the y of the menu's last line and k the x of the menu text. The
            // selector sprite sits cursor lines below the top of an itemCount-line menu.
            nw = is[1] + is[3] - DataReader.metrics[54];
            int k = is[0] + DataReader.sprites[18].cellWidth[0]
                    + DataReader.metrics[54];
            DataReader.selectFont(0);
            int fh = DataReader.iconSize;
            // An upgradable tower lists one extra item (base types) or three (other types) above
            // the final item 73, which handleInput treats as closing the popup.
            if (GameLevel.entryTable[tt][st][7] != 0) {
                if (GameLevel.entryTable[tt][st][7] != 0) {
                    int fy = nw - (itemCount * fh);
                    DataReader.sprites[18].draw(g, 0, k,
                            fy + (fh * cursor) + (fh / 2), 0);
                }
                if (tt >= GameLevel.baseCount) {
                    DataReader.drawSpriteAt(g, 139, k + (DataReader.metrics[54] >> 1),
                            nw - (fh * 3), 36);
                    DataReader.drawSpriteAt(g, 140, k + (DataReader.metrics[54] >> 1),
                            nw - (fh << 1), 36);
                    DataReader.drawSpriteAt(g, 141, k + (DataReader.metrics[54] >> 1),
                            nw - fh, 36);
                    DataReader.drawSpriteAt(g, 73, k + (DataReader.metrics[54] >> 1),
                            nw, 36);
                } else {
                    DataReader.drawSpriteAt(g, 138, k + (DataReader.metrics[54] >> 1),
                            nw - fh, 36);
                    DataReader.drawSpriteAt(g, 73, k + (DataReader.metrics[54] >> 1),
                            nw, 36);
                }
            } else if (tt >= GameLevel.baseCount) {
                // A tower at its last level shows a menu only for types at or past baseCount, with
                // a single item above 73.
                int fy = nw - (itemCount * fh);
                DataReader.sprites[18].draw(g, 0, k,
                        fy + (fh * cursor) + (fh / 2), 0);
                DataReader.drawSpriteAt(g, 141, k + (DataReader.metrics[54] >> 1),
                        nw - fh, 36);
                DataReader.drawSpriteAt(g, 73, k + (DataReader.metrics[54] >> 1),
                        nw, 36);
            }
        }
    }

    /**
     * Draws the next upgrade's range ring around the hovered tower.
     *
     * @param g    the graphics context to draw on
     * @param type tower type
     * @param slot upgrade level
     */
    static void drawPathTo(Graphics g, int type, int slot) {
        // Type 4 and towers without a range get no ring, and the ring is shown only when a next
        // level exists.
        if (type != 4 && GameLevel.entryTable[type][slot][4] > 0) {
            if (slot + 1 < GameLevel.entryTable[type].length) {
                // The radius uses the next level's range plus the global percentage and the
                // tower's own bonus (value 30). It is capped at 230 and scaled by 2432/4096 as in
                // drawCursor, and the ring is centred on the hovered tower's home position.
                int i = clampStat(
                        GameLevel.entryTable[type][slot + 1][4]
                                + ((GameLevel.entryTable[type][slot + 1][4] * TowerGame.effectParams[4]) / 100)
                                + ((GameLevel.entryTable[type][slot + 1][4] * entities[hoverIndex][30]) / 100))
                        * 2432 / 4096;
                // Outside level 0, types at or past baseCount show the ring only while confirmMode
                // is set from the popup.
                if (TowerGame.level == 0 || confirmMode || type < GameLevel.baseCount) {
                    g.setColor(65280);
                    drawCircle(g, DataReader.metrics[6]
                                    + ((entities[hoverIndex][18] * (DataReader.metrics[8] * 1000 / 240)) / 1000),
                            DataReader.metrics[7]
                                    + ((entities[hoverIndex][19] * (DataReader.metrics[9] * 1000 / 240)) / 1000)
                                    + DataReader.metrics[12],
                            (i << 1) * (DataReader.metrics[8] * 1000 / 240) / 1000,
                            (i << 1) * (DataReader.metrics[9] * 1000 / 240) / 1000);
                }
            }
        }
    }

    // ==================== world drawing ====================

    /**
     * Draws every live entity sorted by depth (entity value 20).
     *
     * @param g the graphics context
     */
    public static void drawWorld(Graphics g) {
        // hasFound is cleared at the start of each frame outside level 0.
        if (TowerGame.level != 0) {
            GameLevel.hasFound = false;
        }
        // drawOrder is built as a max-heap on depth (value 20) by inserting the first entityCount
        // towers, then live enemies 38–67, then live records 68–106. cnt is the heap size.
        int cnt = 0;
        for (int i = 0; i < 0 + entityCount; i++) {
            drawOrder[cnt] = i;
            siftUp(cnt++);
        }
        // For enemies whose type is at or past UnitData.baseSlot, a frame of sheet 72 is drawn
        // immediately, so it lies beneath everything drawn from the sorted list. States 9 and 15
        // hide it.
        for (int i = 38; i < 68; i++) {
            if (entities[i][1] != 0) {
                if (TowerGame.state != 9 && TowerGame.state != 15) {
                    int[] unit = entities[i];
                    if (unit[2] >= UnitData.baseSlot) {
                        int px = DataReader.metrics[6]
                                + ((unit[18] * (DataReader.metrics[8] * 1000 / 240)) / 1000);
                        int py = DataReader.metrics[7]
                                + ((unit[19] * (DataReader.metrics[9] * 1000 / 240)) / 1000) + DataReader.metrics[12];
                        DataReader.sprites[72].draw(g, 0, px, py, 0);
                    }
                }
                drawOrder[cnt] = i;
                siftUp(cnt++);
            }
        }
        for (int i = 68; i < 107; i++) {
            if (entities[i][1] != 0) {
                drawOrder[cnt] = i;
                siftUp(cnt++);
            }
        }
        // heap sort of the draw order by depth
        int q = cnt - 1;
        // Heap sort: the deepest entry is swapped to the end and the new root is sifted down over
        // the shrinking heap. This leaves drawOrder in rising depth, so records with larger y are
        // drawn later, over those above them; depths 9, 5, 2 end as 2, 5, 9.
        while (q > 0) {
            swapDrawOrder(q, 0);
            --q;
            int jj;
            // Sift-down follows the larger child and stops once the parent is at least as deep as
            // it.
            for (int p = 0; (p << 1) + 1 <= q; p = jj) {
                jj = (p << 1) + 1;
                if (jj < q && entities[drawOrder[jj]][20] < entities[drawOrder[jj + 1]][20]) {
                    ++jj;
                }
                if (entities[drawOrder[p]][20] >= entities[drawOrder[jj]][20]) break;
                swapDrawOrder(p, jj);
            }
        }
        // Up to 18 particles from TowerGame.unitTable (active when column 0 is 1) are drawn before
        // the sorted records, cycling through frame column 5 % 3.
        for (int l = 0; l < 18; ++l) {
            if (TowerGame.unitTable[l][0] != 1) continue;
            int spX = TowerGame.unitTable[l][5] % 3;
            int px = DataReader.metrics[6]
                    + ((TowerGame.unitTable[l][1] * (DataReader.metrics[8] * 1000 / 240)) / 1000);
            int py = DataReader.metrics[7]
                    + ((TowerGame.unitTable[l][2] * (DataReader.metrics[9] * 1000 / 240)) / 1000) + DataReader.metrics[12];
            DataReader.sprites[27].slot = 3;
            DataReader.sprites[27].draw(g, spX, px, py, 0);
        }
        // Home markers are drawn above the particles but beneath every sorted record.
        drawMarkers(g);
        for (int x = 0; x < cnt; ++x) {
            int n = drawOrder[x];
            // Records whose value 1 is 1, and those with 8 outside level 0, break out to the tower
            // drawing below. Values 2, 4, 6 and 7 are drawn here, and any other value is skipped.
            switch (entities[n][1]) {
                case 1:
                    break;
                case 2: {
                    if (TowerGame.state != 9 && TowerGame.state != 15) {
                        int[] unit = entities[n];
                        int[] stats = UnitData.unitStats[unit[2]];
                        int px = DataReader.metrics[6]
                                + ((unit[18] * (DataReader.metrics[8] * 1000 / 240)) / 1000);
                        int py = DataReader.metrics[7]
                                + ((unit[19] * (DataReader.metrics[9] * 1000 / 240)) / 1000) + DataReader.metrics[12];
                        int frame = UnitData.spriteFrame(unit);
                        // In level 0, enemy types with bit 0x20 in stat 13 bob vertically, except
                        // UnitData.slotC, using sin of value 5.
                        if ((stats[13] & 0x20) != 0 && TowerGame.level == 0 && unit[2] != UnitData.slotC) {
                            py += DataReader.sin(unit[5] * 45 / 2) * (20 * DataReader.metrics[9] / 1000) / 1000;
                        }
                        // Value 26 counts down once per drawn frame, and only in states other than
                        // 9 and 15.
                        if (unit[26] > 0) {
                            --unit[26];
                        }
                        DataReader.sprites[stats[1]].slot = stats[2];
                        DataReader.sprites[stats[1]].draw(g, frame + stats[3], px, py, 0);
                        // The health bar appears only while the enemy's y lies between 1 and 279.
                        if (0 < entities[n][19] && 280 > entities[n][19]) {
                            UnitData.drawHealthBar(g, entities[n]);
                        }
                    }
                    continue;
                }
                case 4:
                    TowerGame.drawTargetIcon(g, entities[n]);
                    continue;
                case 6:
                    TowerGame.drawUnit(g, entities[n]);
                    continue;
                case 7: {
                    if (mode == 0) {
                        int px = DataReader.metrics[6]
                                + ((cursorCol * 6 * (DataReader.metrics[8] * 1000 / 240)) / 1000);
                        int py = DataReader.metrics[7]
                                + ((cursorRow * 6 * (DataReader.metrics[9] * 1000 / 240)) / 1000) + DataReader.metrics[12];
                        // The placement preview is skipped while a tower is hovered, while nothing
                        // is being placed, while the tower can't be afforded, and in frames where
                        // frameCount & 7 is 4 to 7, so it blinks every four frames.
                        if (hoverIndex >= 0 && targetSlot < 0 || targetSlot < 0
                                || !TowerGame.canAfford(targetSlot, 2) || (TowerGame.frameCount & 7) >= 4) {
                            continue;
                        }
                        if (TowerGame.level != 0 && targetSlot == 6) {
                            DataReader.sprites[72].draw(g, 1, px, py, 0);
                        }
                        GameLevel.drawSprite(g, TowerGame.selectedTower, TowerGame.frameCount >> 1 & 1, px, py, false);
                    }
                    continue;
                }
                case 8:
                    if (TowerGame.level != 0) {
                        break;
                    }
                    continue;
                default:
                    continue;
            }
            // towers
            int[] unit = entities[n];
            int type = unit[2];
            int slot = unit[3];
            int px;
            int py;
            // Towers with entry flag bit 1 are drawn at their moving position (values 13, 14)
            // instead of their home position (18, 19).
            if ((GameLevel.entryTable[type][slot][5] & 1) == 0) {
                px = DataReader.metrics[6]
                        + ((unit[18] * (DataReader.metrics[8] * 1000 / 240)) / 1000);
                py = DataReader.metrics[7]
                        + ((unit[19] * (DataReader.metrics[9] * 1000 / 240)) / 1000) + DataReader.metrics[12];
            } else {
                px = DataReader.metrics[6]
                        + ((unit[13] * (DataReader.metrics[8] * 1000 / 240)) / 1000);
                py = DataReader.metrics[7]
                        + ((unit[14] * (DataReader.metrics[9] * 1000 / 240)) / 1000) + DataReader.metrics[12];
            }
            // Facing comes from value 12. step alternates 0 and 1 every two frames, offset by the
            // record index in value 0, because + binds before >> and & 1 applies last. With value
            // 5 = 6 and index 1, (7 >> 1) & 1 = 1.
            int dir = unit[12];
            int step = unit[5] + unit[0] >> 1 & 1;
            // In state 11, base towers spin through four facings, changing every two counts of
            // waveCount. Between counts 16 and 24 they hop: t is shifted to 0..8 and py rises by
            // t*(8 - t)/2, peaking at 8 units when t is 4.
            if (TowerGame.state == 11 && type < GameLevel.baseCount) {
                int t = TowerGame.waveCount;
                if (dir < TowerGame.waveCount && TowerGame.waveCount <= 24) {
                    dir = TowerGame.waveCount >> 1 & 3;
                }
                if (t >= 16 && TowerGame.waveCount <= 24) {
                    dir = 0;
                    t -= 16;
                    if (t <= 8) {
                        py -= t * (8 - t) >> 1;
                        unit[12] = 0;
                        step = 0;
                    }
                }
            }
            if (TowerGame.level != 0) {
                int found = -1;
                // Outside level 0, two cases trigger the same spin-and-hop, driven by
                // GameLevel.hitCount. One is a tower near the hovered value-8 record in state 21,
                // using that record's next level when confirmMode is set. The other is a tower
                // near a cursor placing a type at or past baseCount.
                if (TowerGame.state == 21) {
                    int hit;
                    if (entities[hoverIndex][1] == 8) {
                        int extra = confirmMode ? 1 : 0;
                        int hoverSlot = entities[hoverIndex][3] + extra;
                        int hoverType = entities[hoverIndex][2];
                        hit = GameLevel.findUnitInRange(entities[hoverIndex][18], entities[hoverIndex][19],
                                clampStat(GameLevel.entryTable[hoverType][hoverSlot][4]), n);
                    } else {
                        hit = -1;
                    }
                    found = hit;
                } else if (targetSlot >= GameLevel.baseCount) {
                    found = GameLevel.findUnitInRange(cursorCol * 6, cursorRow * 6,
                            clampStat(GameLevel.entryTable[targetSlot][0][4]), n);
                }
                if (found >= 0) {
                    int t = GameLevel.hitCount;
                    if (dir < GameLevel.hitCount && GameLevel.hitCount <= 24) {
                        dir = GameLevel.hitCount >> 1 & 3;
                    }
                    if (t >= 16 && GameLevel.hitCount <= 24) {
                        dir = 0;
                        t -= 16;
                        if (t <= 8) {
                            py -= t * (8 - t) >> 1;
                            unit[12] = 0;
                            step = 0;
                        }
                    }
                    // hitCount is reset once it reaches 30 so the animation can start over.
                    if (t >= 30) {
                        GameLevel.hitCount = 0;
                    }
                }
            }
            // The frame index is facing*2 + step. Types at or past baseCount animate by frameCount
            // instead, and while value 34 is counting down, step is forced to 0.
            int frame = (dir << 1) + step;
            if (type >= GameLevel.baseCount) {
                frame = TowerGame.frameCount;
            } else if (unit[34] > 0) {
                frame = frame >> 1 << 1;
            }
            // Towers with entry flag bit 4 get frame 1 of sheet 72 beneath them while idle (value
            // 27 = 0). Outside level 0 they also get frame 12 of their own sheet at the moving
            // position during phase 1.
            if ((GameLevel.entryTable[type][slot][5] & 4) == 4 && unit[27] == 0) {
                DataReader.sprites[72].draw(g, 1, px, py, 0);
            }
            if (TowerGame.level != 0) {
                int unitType = unit[2];
                int unitSlot = unit[3];
                if ((GameLevel.entryTable[unitType][unitSlot][5] & 4) == 4) {
                    int hx = DataReader.metrics[6]
                            + ((unit[13] * (DataReader.metrics[8] * 1000 / 240)) / 1000);
                    int hy = DataReader.metrics[7]
                            + ((unit[14] * (DataReader.metrics[9] * 1000 / 240)) / 1000) + DataReader.metrics[12];
                    if (unit[27] == 1) {
                        int sheet = GameLevel.typeIndexes[unitType][0];
                        DataReader.sprites[sheet].draw(g, 12, hx, hy, 0);
                    }
                }
            }
            if ((GameLevel.entryTable[type][slot][5] & 4) == 4 && unit[27] == 5) {
                GameLevel.drawSprite(g, unit[2], frame, px, py, unit[21] > 0);
            } else {
                GameLevel.drawSprite(g, unit[2], frame, px, py, unit[21] > 0);
            }
            // Value 21 is passed to drawSprite as true while positive. updateEntities sets it to
            // 2, so it lasts two drawn frames.
            if (unit[21] > 0) {
                --unit[21];
            }
        }
    }

    /**
     * Draws the map background for the current level and map, clipped to the map area.
     *
     * @param g the graphics context to draw on
     */
    public static void showSelectedMessage(Graphics g) {
        // Level 2, map 1 reads row 9, {36, 6, 1}: sheet 36, frame 6, slot 1.
        int spriteId = iconLayout[(TowerGame.level << 2) + TowerGame.mapIndex][0];
        int frame = iconLayout[(TowerGame.level << 2) + TowerGame.mapIndex][1];
        int slot = iconLayout[(TowerGame.level << 2) + TowerGame.mapIndex][2];
        SpriteSheet sprite = DataReader.sprites[spriteId];
        sprite.slot = slot;
        // Drawing is clipped to the map rectangle centred on (metrics[10], metrics[11]) and sized
        // metrics[8] × metrics[9]. The clip is restored to the full screen afterwards so later
        // drawing is not cut.
        g.setClip(DataReader.metrics[10] - (DataReader.metrics[8] >> 1),
                DataReader.metrics[11] - (DataReader.metrics[9] >> 1), DataReader.metrics[8],
                DataReader.metrics[9]);
        sprite.draw(g, frame, DataReader.metrics[10],
                DataReader.metrics[11] + DataReader.metrics[12], 0);
        g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
    }

    /**
     * Draws a marker at the home position of each base tower that is
     * currently away from it.
     *
     * @param g the graphics context to draw on
     */
    public static void drawMarkers(Graphics g) {
        // Checks the tower slots 0–37 that hold value 1 equal to 1.
        for (int i = 0; i < 38; ++i) {
            if (entities[i][1] != 1) continue;
            int t = entities[i][2];
            // && binds before ||, so a tower is skipped when its flag bit 1 is clear, or when both
            // its home and moving coordinates match after scaling. Both y terms use the x scale.
            if ((GameLevel.entryTable[t][0][5] & 1) == 0 || (DataReader.metrics[6]
                    + ((entities[i][18] * (DataReader.metrics[8] * 1000 / 240)) / 1000)) == (DataReader.metrics[6]
                    + ((entities[i][13] * (DataReader.metrics[8] * 1000 / 240)) / 1000))
                    && (DataReader.metrics[6]
                    + ((entities[i][19] * (DataReader.metrics[8] * 1000 / 240)) / 1000)) == (DataReader.metrics[6]
                    + ((entities[i][14] * (DataReader.metrics[8] * 1000 / 240)) / 1000)))
                continue;
            // Sprite 17 is drawn at the home position, and only for base types.
            if (t < GameLevel.baseCount) {
                DataReader.sprites[17].draw(g, 0,
                        DataReader.metrics[6]
                                + ((entities[i][18] * (DataReader.metrics[8] * 1000 / 240)) / 1000),
                        DataReader.metrics[7]
                                + ((entities[i][19] * (DataReader.metrics[9] * 1000 / 240)) / 1000)
                                + DataReader.metrics[12],
                        0);
            }
        }
    }

    // ==================== ellipse drawing ====================

    /**
     * Draws a 20-segment ellipse outline centred at (cx, cy).
     *
     * @param g  the graphics context
     * @param cx centre X
     * @param cy centre Y
     * @param rx horizontal diameter
     * @param ry vertical diameter
     */
    public static void drawCircle(Graphics g, int cx, int cy, int rx, int ry) {
        // The first point is vertex 19 (342 degrees), so the loop's first line closes the ellipse.
        // Dividing by 2000 turns the diameters into radii and drops the factor of 1000 used for
        // the trig values throughout.
        int i = cx
                + ((rx * DataReader.cos(342)) / 2000);
        int j = cy
                + ((ry * DataReader.sin(342)) / 2000);
        // Twenty vertices 18 degrees apart; rx of 100 puts vertex 0 at cx + 50.
        for (int l = 0; l < 20; ++l) {
            int i2 = cx + ((rx * DataReader.cos((l * 360) / 20)) / 2000);
            int j2 = cy + ((ry * DataReader.sin((l * 360) / 20)) / 2000);
            g.drawLine(i, j, i2, j2);
            i = i2;
            j = j2;
        }
    }

    // ==================== action popup initialisation ====================

    /**
     * Fills the popup's stat rows for the hovered tower (current and next
     * level values with their bonuses) and sets the matching hints.
     */
    static void loadActionRows() {
        int i;
        // bl records that a next level exists, which is the condition for reading the selectedSlot
        // + 1 entries below.
        boolean bl = GameLevel.entryTable[selectedType][selectedSlot][7] != 0;
        for (i = 0; i < 6; ++i) {
            if (actionRows[i] != null) {
                for (int j = 0; j < 4; ++j) {
                    actionRows[i][j] = 0;
                }
            }
        }
        // The four columns are the current value, its bonus, the next-level value and that value's
        // bonus. A value of 40 with a 25 percent bonus in value 29 gives 10.
        actionRows[0][0] = GameLevel.entryTable[selectedType][selectedSlot][1];
        if (actionRows[0][0] > 0) {
            // Each hint id set here matches the label drawUnitPanel picks for the same row; the
            // odd id is the form used when a bonus exists.
            if (entities[hoverIndex][29] != 0) {
                actionRows[0][1] = (actionRows[0][0] * entities[hoverIndex][29]) / 100;
                DataReader.setHint(119);
            } else {
                DataReader.setHint(118);
            }
            if (bl) {
                actionRows[0][2] = GameLevel.entryTable[selectedType][selectedSlot + 1][1];
                if (entities[hoverIndex][29] != 0) {
                    actionRows[0][3] = (actionRows[0][2] * entities[hoverIndex][29]) / 100;
                    DataReader.setHint(121);
                } else {
                    DataReader.setHint(120);
                }
            }
        }
        actionRows[1][0] = GameLevel.entryTable[selectedType][selectedSlot][2];
        if (actionRows[1][0] > 0) {
            if (entities[hoverIndex][29] != 0) {
                actionRows[1][1] = (actionRows[1][0] * entities[hoverIndex][29]) / 100;
                DataReader.setHint(123);
            } else {
                DataReader.setHint(122);
            }
            if (bl) {
                actionRows[1][2] = GameLevel.entryTable[selectedType][selectedSlot + 1][2];
                if (entities[hoverIndex][29] != 0) {
                    actionRows[1][3] = (actionRows[1][2] * entities[hoverIndex][29]) / 100;
                    DataReader.setHint(125);
                } else {
                    DataReader.setHint(124);
                }
            }
        }
        // Row 2 has no bonus column.
        actionRows[2][0] = GameLevel.entryTable[selectedType][selectedSlot][3];
        if (actionRows[2][0] > 0) {
            DataReader.setHint(126);
            if (bl) {
                actionRows[2][2] = GameLevel.entryTable[selectedType][selectedSlot + 1][3];
                DataReader.setHint(127);
            }
        }
        // The range row's bonus is capped so that range plus bonus stays within the 230 limit of
        // clampStat. A range of 200 with a 50 percent bonus gives 100, cut to 30, and a negative
        // bonus shows as 0.
        actionRows[3][0] = GameLevel.entryTable[selectedType][selectedSlot][4];
        if (actionRows[3][0] > 0 && selectedType != 4) {
            if (entities[hoverIndex][30] != 0) {
                int mv = 230 - actionRows[3][0];
                actionRows[3][1] = actionRows[3][0] * entities[hoverIndex][30] / 100 < 0
                        ? 0
                        : actionRows[3][0] * entities[hoverIndex][30] / 100 > mv
                        ? mv
                        : actionRows[3][0] * entities[hoverIndex][30] / 100;
                DataReader.setHint(129);
            } else {
                DataReader.setHint(128);
            }
            if (bl) {
                actionRows[3][2] = GameLevel.entryTable[selectedType][selectedSlot + 1][4];
                if (entities[hoverIndex][30] != 0) {
                    int mv = 230 - actionRows[3][2];
                    actionRows[3][3] = actionRows[3][2] * entities[hoverIndex][30] / 100 < 0
                            ? 0
                            : actionRows[3][2] * entities[hoverIndex][30] / 100 > mv
                            ? mv
                            : actionRows[3][2] * entities[hoverIndex][30] / 100;
                    DataReader.setHint(131);
                } else {
                    DataReader.setHint(130);
                }
            }
        }
        // Row 4 shows 1000 divided by entry value 6, the delay that updateEntities loads into
        // value 11 between shots. A delay of 25 shows as 40.
        if (TowerGame.level != 0) {
            actionRows[4][0] = 1000 / GameLevel.entryTable[selectedType][selectedSlot][6];
            if (actionRows[4][0] > 0 && selectedType < GameLevel.baseCount) {
                if (entities[hoverIndex][31] != 0) {
                    actionRows[4][1] = (actionRows[4][0] * entities[hoverIndex][31]) / 100;
                    DataReader.setHint(133);
                } else {
                    DataReader.setHint(132);
                }
                if (bl) {
                    actionRows[4][2] = 1000 / GameLevel.entryTable[selectedType][selectedSlot + 1][6];
                    if (entities[hoverIndex][31] != 0) {
                        actionRows[4][3] = (actionRows[4][2] * entities[hoverIndex][31]) / 100;
                        DataReader.setHint(135);
                    } else {
                        DataReader.setHint(134);
                    }
                }
            }
            // Row 5 exists only for type 5 and is read from GameLevel.thresholds by upgrade level.
            if (selectedType == 5) {
                actionRows[5][0] = GameLevel.thresholds[selectedSlot];
                DataReader.setHint(136);
                if (bl) {
                    actionRows[5][2] = GameLevel.thresholds[selectedSlot + 1];
                    DataReader.setHint(137);
                }
            }
        }
    }

    // ==================== input handling ====================

    /**
     * Processes key presses for the tower popup: moves the row cursor,
     * handles the toggle rows and buys the next upgrade.
     *
     * @return true when the popup should be closed
     */
    static boolean handleInput() {
        // The cooldown gates only cursor moves; the confirm and back keys act at once.
        if (Menu.cooldown > 0) {
            --Menu.cooldown;
        }
        if (DataReader.isHeld(131076L, 131136L) && Menu.cooldown <= 0) {
            if (itemCount > 1) {
                Menu.playFeedback(2, 0);
                // Cursor moves wrap: with three items, going up from 0 lands on 2 and going down
                // from 2 lands on 0. A one-item menu never moves.
                cursor = (itemCount + cursor - 1) % itemCount;
            }
        } else if (DataReader.isHeld(262400L, 262160L) && Menu.cooldown <= 0) {
            if (itemCount > 1) {
                Menu.playFeedback(2, 0);
                cursor = (itemCount + cursor + 1) % itemCount;
            }
        } else if (DataReader.isHeld(16416L, 16416L)) {
            int[] unit;
            // With itemCount equal to metrics[51], the tests reduce to cursor == 1 (sets
            // confirmMode) and cursor == 2 (clears it). With metrics[52] items, row 0 clears it
            // for a value-8 record. Each of these then calls GameLevel.reset and keeps the popup
            // open.
            if (TowerGame.level != 0 && itemCount == DataReader.metrics[51]
                    && cursor == itemCount - (DataReader.metrics[51] - 1)) {
                confirmMode = true;
                GameLevel.reset();
            } else if (TowerGame.level != 0 && itemCount == DataReader.metrics[51]
                    && cursor == itemCount - (DataReader.metrics[51] - 2)) {
                confirmMode = false;
                GameLevel.reset();
            } else if (TowerGame.level != 0 && itemCount == DataReader.metrics[52]
                    && cursor == itemCount - DataReader.metrics[52]
                    && entities[hoverIndex][1] == 8) {
                confirmMode = false;
                GameLevel.reset();
            } else {
                // The last row always closes the popup; any other row that is not special tries to
                // buy the next level.
                if (cursor == itemCount - 1) {
                    return true;
                }
                if (hoverIndex >= 0 && (entities[hoverIndex][1] == 1
                        || (TowerGame.level != 0 && entities[hoverIndex][1] == 8))) {
                    int type = entities[hoverIndex][2];
                    int slot = entities[hoverIndex][3];
                    // Entry value 7 marks that a next level exists, and that next entry's value 0
                    // is its price.
                    if (GameLevel.entryTable[type][slot][7] != 0) {
                        unit = GameLevel.entryTable[type][slot + 1];
                        // The level is raised before updateUnitPanel, applyBonuses and
                        // refreshRange so they all read the new entry. The price is taken last
                        // with addBudget(-price), and the popup then closes.
                        if (TowerGame.budget >= unit[0]) {
                            TowerGame.reduceGold();
                            TowerGame.addMessage(110);
                            ++entities[hoverIndex][3];
                            selectedSlot = entities[hoverIndex][3];
                            updateUnitPanel();
                            TowerGame.returnState = true;
                            if (TowerGame.level != 0) {
                                GameLevel.applyBonuses(entities[hoverIndex][1] == 8 && type == GameLevel.baseCount + 1);
                            }
                            GameLevel.refreshRange(entities[hoverIndex]);
                            TowerGame.addBudget(-unit[0]);
                            return true;
                        }
                        // A purchase that can't be paid posts message 111 and leaves the popup
                        // open.
                        TowerGame.addMessage(111);
                    }
                }
            }
        } else if (DataReader.isHeld(8192L, 8192L)) {
            return true;
        }
        return false;
    }


    // ==================== entity management ====================

    /**
     * Scans [from, to) for an empty entity slot.
     *
     * @param fromId range start (inclusive)
     * @param toId   range end (exclusive)
     * @return free index, or -2 if full
     */
    public static int findFreeSlot(int fromId, int toId) {
        // A slot is free when its value 1 is 0. findFreeSlot(38, 68) returns the first free enemy
        // slot, and an empty range (from >= to) returns -2 at once.
        while (fromId < toId) {
            if (entities[fromId][1] == 0) {
                return fromId;
            }
            ++fromId;
        }
        return -2;
    }

    /**
     * Wipes all 36 values, then stores the index in value 0, the kind in value 1 and the position
     * in values 18 and 19.
     */
    public static void setEntity(int id, int life, int sx, int sy) {
        if (entities[id] != null) {
            for (int i = 0; i < 36; ++i) {
                entities[id][i] = 0;
            }
        }
        entities[id][0] = id;
        entities[id][1] = life;
        entities[id][18] = sx;
        entities[id][19] = sy;
        // Depth starts equal to y, so drawWorld sorts a new record by its starting y.
        entities[id][20] = sy;
    }

    /**
     * Returns true when the auto-mode flag is set and no tower is being placed.
     */
    public static boolean isAutoMode() {
        // Enemies move and most towers act only while this holds, so placing a tower (targetSlot ≥
        // 0) pauses them.
        if (targetSlot < 0 && TowerGame.autoMode) {
            return true;
        }
        return false;
    }

    // ==================== entity update (game tick) ====================

    /**
     * Runs one game tick: tower targeting and firing, enemy movement,
     * effects and particles.
     */
    public static void updateEntities() {
        int j;
        // In TowerGame mode 2, with auto mode on and nothing being placed, menuCursor advances
        // once per tick.
        if (TowerGame.mode == 2 && TowerGame.autoMode && targetSlot < 0) {
            ++TowerGame.menuCursor;
        }
        // Only towers among the first entityCount records whose value 1 is 1 are updated here.
        for (int m = 0; m < 0 + entityCount; ++m) {
            if (entities[m][1] != 1) continue;
            int[] unit2 = entities[m];
            // Value 34 holds the tower: while it counts down the tower does nothing, and when it
            // reaches 0, value 35 is set to 10. Type 8 towers skip any record whose value 34 or 35
            // is positive, so a released tower is passed over for ten more ticks.
            if (unit2[35] > 0) {
                --unit2[35];
            }
            if (unit2[34] > 0) {
                --unit2[34];
                if (unit2[34] != 0) continue;
                unit2[35] = 10;
                continue;
            }
            int type = unit2[2];
            int slot = unit2[3];
            int tileX = unit2[18];
            int tileY = unit2[19];
            int[] eval = GameLevel.entryTable[type][slot];
            // The effective range is the base plus the global percentage and the tower's own
            // percentage (value 30), capped at 230. A base of 100 with 10% and 20% gives 130.
            int i3 = clampStat(eval[4] + eval[4] * TowerGame.effectParams[4] / 100 + eval[4] * unit2[30] / 100);
            // Towers without entry flag bit 1 fire from home. They act only in auto mode, wait
            // while value 11 counts down, then pick a target.
            if ((GameLevel.entryTable[type][slot][5] & 1) == 0) {
                if (!isAutoMode()) continue;
                unit2[5] = TowerGame.frameCount;
                if (0 < unit2[11]) {
                    --unit2[11];
                    continue;
                }
                // Type 8 gathers every candidate within (i3 + 8) * 2432 / 4096 units and inside
                // its obstacle ring, then picks one at random. Candidates are enemies whose stat
                // 13 shares a bit with the entry's value 13, and other towers at their moving
                // position.
                if (type == 8) {
                    int txx = unit2[0];
                    int range = (i3 + 8) * 2432 / 4096;
                    int r2 = range * range;
                    int[] entry = GameLevel.entryTable[type][slot];
                    int mask = entry[13];
                    int cnt = 0;
                    for (int k = 0; k < 68; ++k) {
                        int[] other;
                        // The tower skips itself and any record held by value 34 or 35.
                        if (txx == k || (other = entities[k])[34] > 0 || other[35] > 0) continue;
                        if (other[1] == 2) {
                            int ut = other[2];
                            if ((UnitData.unitStats[ut][13] & mask) == 0) continue;
                            int ux = other[18];
                            int uy = other[19];
                            // Enemies outside the 0..239 map square can't be picked.
                            if (ux < 0 || uy < 0 || ux >= 240 || uy >= 240) continue;
                            int dx = ux - tileX;
                            int dy = uy - tileY;
                            int dist = dx * dx + dy * dy;
                            // Distances stay squared throughout, so ringDistance also returns a
                            // squared length.
                            if (ringDistance(txx, dx, dy) < dist || dist > r2 || (entry[5] & 1) != 0)
                                continue;
                            GameLevel.buffer[cnt] = k;
                            ++cnt;
                            continue;
                        }
                        if (other[1] != 1) continue;
                        int ux = other[13];
                        int uy = other[14];
                        // Towers in flight (value 27 non-zero with flag bit 4) and towers off the
                        // map are not candidates.
                        if ((other[27] != 0 && (GameLevel.entryTable[other[2]][0][5] & 4) != 0) || ux < 0 || uy < 0 || ux >= 240 || uy >= 240)
                            continue;
                        int dx = ux - tileX;
                        int dy = uy - tileY;
                        int dist = dx * dx + dy * dy;
                        if (ringDistance(txx, dx, dy) < dist || dist > r2) continue;
                        GameLevel.buffer[cnt] = k;
                        ++cnt;
                    }
                    // & 0x7FFFFFFF makes the random value non-negative before % cnt, giving an
                    // index from 0 to cnt - 1.
                    j = cnt == 0 ? -1 : GameLevel.buffer[0 + (DataReader.random.nextInt() & 0x7FFFFFFF) % (cnt - 1 + 1)];
                } else {
                    j = GameLevel.pickTarget(unit2[0], tileX, tileY, i3, type, slot);
                }
                if (j < 0) continue;
                // The delay before the next shot is entry value 6, shortened by the tower's value
                // 31 and the global value 3, both percentages, with integer division at each step.
                // A delay of 30 with 50% and 0% gives 3000 / 150 = 20, then 2000 / 100 = 20.
                unit2[11] = eval[6] * 100 / (100 + unit2[31]) * 100 / (100 + TowerGame.effectParams[3]);
                // addTower creates a shot from this tower toward target j. A negative result means
                // no shot was made, and the tower keeps its old facing.
                int added = TowerGame.addTower(tileX, tileY, j, type, slot, m);
                if (added < 0) continue;
                int tid = entities[added][10];
                // The tower turns toward the shot's target, the record held in the shot's value
                // 10. Setting value 21 to 2 marks it for two drawn frames.
                int ang = UnitData.directionOf(tileX, tileY, entities[tid][18], entities[tid][19]);
                if (ang < 0) continue;
                unit2[12] = ang;
                unit2[21] = 2;
                continue;
            }
            // Towers with flag bit 4 leap through phases held in value 27. Phase 1 rises 40 units
            // a tick to y -50 and snaps x to the target; phase 2 falls over four ticks; phase 3
            // strikes and starts the delay; phase 5 returns home along a small arc while the delay
            // counts down. Phase 0 waits for a target.
            if ((GameLevel.entryTable[type][slot][5] & 4) == 4) {
                int wx = unit2[18];
                int wy = unit2[19];
                // In state 7 with a delay pending, the tower either resets (when auto mode is off
                // and targetSlot is -1) or advances the delay and the return phase. Either way it
                // skips targeting.
                if (TowerGame.state == 7 && 0 < unit2[11]) {
                    if (!isAutoMode()) {
                        if (targetSlot == -1) {
                            unit2[27] = 0;
                            unit2[11] = 0;
                        }
                    } else {
                        unit2[5] = TowerGame.frameCount;
                        if (0 < unit2[11]) {
                            --unit2[11];
                        }
                        // During the return, i4 = 6 - value 28 grows each tick. It places the
                        // tower i4 steps of about 6 units from the strike point (values 22, 23)
                        // toward home, lifted by i4*(6 - i4). When value 28 reaches 0, the tower
                        // is put back home and cleared.
                        if (unit2[27] == 5) {
                            --unit2[28];
                            if (unit2[28] == 4) {
                                unit2[28] = 2;
                            }
                            int i4 = 6 - unit2[28];
                            int vx = wx - unit2[22];
                            int vy = wy - unit2[23];
                            // length converts the distance by 4096/2432, the inverse of the range
                            // scale used above, and len = length / 6 gives the step count. When
                            // length is under 6, len is 0 and the position is left unchanged.
                            int length = (DataReader.sqrt(vx * vx + vy * vy) << 12) / 2432;
                            int len = length / 6;
                            if (len > 0) {
                                int stepLen = length / len;
                                if (stepLen <= 0) {
                                    stepLen = 1;
                                }
                                unit2[13] = vx / stepLen * i4 + unit2[22];
                                unit2[14] = vy / stepLen * i4 + unit2[23];
                                unit2[20] = unit2[14];
                                unit2[14] -= i4 * (6 - i4);
                            }
                            if (unit2[28] <= 0) {
                                unit2[22] = 0;
                                unit2[23] = 0;
                                unit2[27] = 0;
                                unit2[13] = unit2[18];
                                unit2[14] = unit2[19];
                                unit2[8] = 0;
                            }
                        }
                    }
                    continue;
                }
                // A locked target stays in value 8; otherwise a new one is picked. Indices from 38
                // up are enemies, and a smaller result keeps the last target position stored in
                // values 32 and 33.
                if (unit2[8] == 0) {
                    j = GameLevel.pickTarget(unit2[0], wx, wy, i3, type, slot);
                } else {
                    j = unit2[8];
                }
                if (unit2[27] > 0 && isAutoMode()) {
                    int startX = unit2[13];
                    int startY = unit2[14];
                    int i5;
                    int j2;
                    if (j >= 38) {
                        i5 = entities[j][18];
                        j2 = entities[j][19];
                        unit2[32] = i5;
                        unit2[33] = j2;
                    } else {
                        i5 = unit2[32];
                        j2 = unit2[33];
                    }
                    // In phase 1, a tower starting at y 60 goes to 20, then -20, then -60, which
                    // is clamped to -50 on the third tick.
                    if (unit2[27] == 1) {
                        unit2[14] -= 40;
                        if (unit2[14] <= -50) {
                            unit2[14] = -50;
                            unit2[13] = i5;
                            unit2[28] = 0;
                            ++unit2[27];
                        }
                    } else if (unit2[27] == 2) {
                        // Phase 2 adds a quarter of |-50 - targetY| each tick. A target at y 110
                        // gives 40 per tick, reaching 110 after four ticks.
                        int dy = -50 - j2 > 0 ? -50 - j2 : -(-50 - j2);
                        unit2[14] += dy / 4;
                        ++unit2[28];
                        if (unit2[28] >= 4) {
                            ++unit2[27];
                        }
                    } else if (unit2[27] == 3) {
                        // Phase 3 records the strike point for the return. When the entry's value
                        // 8 is set and a target exists, it applies attackTargets and places a hit
                        // effect at the target, 4 deeper than the target.
                        unit2[22] = unit2[13];
                        unit2[23] = unit2[14];
                        int ut = unit2[2];
                        int us = unit2[3];
                        if (GameLevel.entryTable[ut][us][8] != 0) {
                            unit2[21] = 2;
                            if (j >= 0) {
                                TowerGame.attackTargets(ut, us, j, startX, startY, m);
                                int added = TowerGame.addEffectAt(entities[j][18], entities[j][19], 0, m);
                                if (added >= 0) {
                                    entities[added][20] = entities[j][20] + 4;
                                }
                            }
                        }
                        unit2[11] = eval[6] * 100 / (100 + unit2[31]) * 100 / (100 + TowerGame.effectParams[3]);
                        unit2[27] = 5;
                    }
                } else if (j >= 38 && isAutoMode()) {
                    // A new enemy target locks on and starts phase 1.
                    unit2[8] = j;
                    unit2[32] = entities[j][18];
                    unit2[33] = entities[j][19];
                    ++unit2[27];
                } else {
                    // With no new enemy target, or with auto mode off, the tower defers to
                    // GameLevel.seekTarget.
                    GameLevel.seekTarget(unit2, type, slot);
                }
                if (isAutoMode()) {
                    unit2[5] = TowerGame.frameCount;
                }
                continue;
            }
            // Towers with flag bit 1 but not bit 4 are handled by GameLevel.updateUnit.
            GameLevel.updateUnit(unit2, m, type, slot, i3);
        }
        // Enemies move only in auto mode and while TowerGame.locked is off.
        for (j = 38; j < 68; ++j) {
            if (entities[j][1] == 0 || !isAutoMode() || TowerGame.locked) continue;
            UnitData.updateUnit(entities[j]);
        }
        // Records 69–106 advance only while nothing is being placed; record 68 is never updated
        // here.
        if (targetSlot < 0) {
            for (j = 69; j < 107; ++j) {
                if (entities[j][1] == 4 || entities[j][1] == 5) {
                    TowerGame.moveUnit(entities[j], j);
                    continue;
                }
                if (entities[j][1] != 6) continue;
                int[] eu = entities[j];
                // n is the record's age before this tick. A record is cleared once n reaches its
                // length, so a length-5 effect shows for ages 0 to 4.
                int n = eu[4];
                ++eu[4];
                int len;
                switch (eu[2]) {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                    case 6: {
                        // Sprite-based effects last as long as their sprite sequence.
                        len = DataReader.sprites[TowerGame.effectSprites[eu[24]]].getSequenceLength();
                        break;
                    }
                    case 3: {
                        // Kind 3 picks a random side, -1 or +1, on its first tick. It then moves
                        // one unit a tick that way and up along n*(10 - n)/2, giving heights 0, 4,
                        // 8, 10 and 12 for ages 0 to 4.
                        if (n == 0) {
                            eu[12] = 0 + (DataReader.random.nextInt() & 0x7FFFFFFF) % 100 < 50
                                    ? -1 : 1;
                            eu[13] = eu[18];
                            eu[14] = eu[19];
                        }
                        len = 5;
                        eu[18] = eu[13] + eu[12] * n;
                        eu[19] = eu[14] - (n * (10 - n)) / 2;
                        break;
                    }
                    // Other kinds are aged but never removed here.
                    default:
                        continue;
                }
                // The record is cleared once its age reaches the length found above.
                if (len > n) continue;
                eu[1] = 0;
            }
        }
        // While locked, effectParams[6] counts down, and the lock lifts when it goes below 0; a
        // value of 3 releases on the fourth tick.
        if (TowerGame.locked) {
            --TowerGame.effectParams[6];
            if (TowerGame.effectParams[6] < 0) {
                TowerGame.effectParams[6] = 0;
                TowerGame.locked = false;
            }
        }
        // Active particles drift by their velocity (columns 3 and 4), and each is retired after
        // six ticks.
        for (j = 0; j < 18; ++j) {
            if (TowerGame.unitTable[j][0] != 1) continue;
            TowerGame.unitTable[j][1] += TowerGame.unitTable[j][3];
            TowerGame.unitTable[j][2] += TowerGame.unitTable[j][4];
            ++TowerGame.unitTable[j][5];
            if (TowerGame.unitTable[j][5] < 6) continue;
            TowerGame.unitTable[j][0] = 0;
        }
    }

    // ==================== draw-order heap ====================

    /**
     * Swaps two entries in the draw-order indirection array.
     */
    private static void swapDrawOrder(int a, int b) {
        int tmp = drawOrder[a];
        drawOrder[a] = drawOrder[b];
        drawOrder[b] = tmp;
    }

    /**
     * Moves an entry up the depth heap (largest depth at the root).
     */
    private static void siftUp(int idx) {
        while (idx > 0) {
            // This is a max-heap: the parent of i is (i - 1) / 2, so 4 maps to 1. An entry rises
            // while it is deeper than its parent, and ties stay where they are.
            int parent = (idx - 1) / 2;
            if (entities[drawOrder[parent]][20] >= entities[drawOrder[idx]][20]) {
                break;
            }
            swapDrawOrder(parent, idx);
            idx = parent;
        }
    }

    // ==================== wave spawning ====================

    /**
     * Clears enemies and effects and spawns all enemies of the current wave.
     */
    public static void spawnLevelUnits() {
        // Wave counters are zeroed and scrollY is set to -1000 before the wave is rebuilt.
        TowerGame.unitSpawned = 0;
        TowerGame.killCount = 0;
        TowerGame.messageCount = 0;
        TowerGame.scrollY = -1000;
        // Clears the enemy slots 38–67 and records 69–106; record 68 and the towers keep their
        // state.
        for (int i = 38; i < 68; ++i) {
            if (entities[i] == null) continue;
            for (int j = 0; j < 36; ++j) {
                entities[i][j] = 0;
            }
        }
        for (int i = 69; i < 107; ++i) {
            if (entities[i] == null) continue;
            for (int j = 0; j < 36; ++j) {
                entities[i][j] = 0;
            }
        }
        int i = 0;
        int acc = 0;
        TowerGame.spawnCounter = 0;
        // Sprites of the previous wave's types are unloaded before this wave's are loaded. Wave 0
        // has no previous wave.
        if (TowerGame.waveIndex > 0) {
            for (int j = 0; j < UnitData.spawnCounts[TowerGame.waveIndex - 1]; ++j) {
                UnitData.unloadSprites(UnitData.spawnSlots[TowerGame.waveIndex - 1][j * UnitData.rowStride]);
            }
        }
        // slotUsed is cleared per wave, while slotValues and slotData keep their contents.
        if (slotUsed != null) {
            for (int j = 0; j < 256; ++j) {
                slotUsed[j] = 0;
            }
        }
        // Each spawn row holds rowStride values: the type, the count and, when rowStride exceeds
        // 2, an entrance choice. Without that third value, -1 is passed.
        while (i < UnitData.spawnCounts[TowerGame.waveIndex]) {
            int unitType = UnitData.spawnSlots[TowerGame.waveIndex][i * UnitData.rowStride];
            int unitCount = UnitData.spawnSlots[TowerGame.waveIndex][i * UnitData.rowStride + 1];
            int altEntrance = UnitData.rowStride > 2 ? UnitData.spawnSlots[TowerGame.waveIndex][i * UnitData.rowStride + 2] : -1;
            UnitData.loadSprites(unitType);
            for (int j = 0; j < unitCount; ++j) {
                // When all 30 enemy slots are full, the rest of the row is skipped without notice.
                int freeSlot = findFreeSlot(38, 68);
                if (freeSlot < 0) continue;
                // UnitData.pickTarget chooses the starting segment, and the enemy starts at that
                // segment's first waypoint.
                int segIdx = UnitData.pickTarget(-1, altEntrance);
                int sx = waypoints[segments[segIdx][0]][0];
                int sy = waypoints[segments[segIdx][0]][1];
                // A start below y 240 is moved to 300.
                if (sy > 240) {
                    sy = 300;
                }
                setEntity(freeSlot, 2, sx, sy);
                entities[freeSlot][2] = unitType;
                entities[freeSlot][6] = segIdx;
                // Value 8 cycles through 0, 3, 1, 4, 2 within a row.
                entities[freeSlot][8] = j * 3 % 5;
                // A stat 4 of 200 at scale 75 gives 150.
                entities[freeSlot][9] = (UnitData.unitStats[unitType][4] * difficultyScale[TowerGame.difficulty]) / 100;
                entities[freeSlot][10] = UnitData.unitStats[unitType][5];
                // Value 11 is a cumulative offset: the first enemy of the wave gets 0, and each
                // later one adds its type's stat 11. Three enemies with 10 get 0, 10 and 20, and
                // acc carries on across rows.
                if (TowerGame.spawnCounter > 0) {
                    acc += UnitData.unitStats[unitType][11];
                }
                entities[freeSlot][11] = acc;
                // sx is reused for the heading from the start waypoint toward the segment's end. A
                // negative result leaves value 12 at 0.
                sx = UnitData.directionOf(waypoints[segments[segIdx][0]][0],
                        waypoints[segments[segIdx][0]][1],
                        waypoints[segments[segIdx][1]][0],
                        waypoints[segments[segIdx][1]][1]);
                if (sx >= 0) {
                    entities[freeSlot][12] = sx;
                }
                // Value 13 holds the following segment, chosen from segIdx.
                entities[freeSlot][13] = UnitData.pickTarget(segIdx, -1);
                ++TowerGame.spawnCounter;
            }
            ++i;
        }
    }

    /**
     * Caps a range value at 230.
     */
    public static int clampStat(int val) {
        // Only the upper bound applies; negative values pass through unchanged.
        if (val > 230) {
            return 230;
        }
        return val;
    }

    /**
     * Sets the hint to the label of the selected tower.
     */
    public static void updateUnitPanel() {
        // An upgradable base type gives 113, an upgradable other type 116, a last-level base type
        // 114 and a last-level other type 117. drawHealthBar draws the same id.
        int i = GameLevel.entryTable[selectedType][selectedSlot][7] == 0
                ? (selectedType >= GameLevel.baseCount
                ? 117
                : 114)
                : (selectedType >= GameLevel.baseCount
                ? 116
                : 113);
        DataReader.setHint(i);
    }

    /**
     * Sets the cursor mode; in mode 0 updates the cursor position and the
     * hovered tower's details.
     */
    public static void setMode(int m) {
        mode = m;
        // Mode 0 recomputes the cursor's screen target and the hovered cell.
        if (m == 0) {
            targetX = DataReader.metrics[6]
                    + ((cursorCol * 6 * (DataReader.metrics[8] * 1000 / 240)) / 1000);
            targetY = DataReader.metrics[7]
                    + ((cursorRow * 6 * (DataReader.metrics[9] * 1000 / 240)) / 1000) + DataReader.metrics[12];
            checkTile(cursorCol, cursorRow);
            // The selected tower's details are reloaded only when the hovered tower changed and
            // nothing is being placed.
            if (hoverIndex >= 0 && targetSlot < 0 && lastHoverIndex != hoverIndex) {
                selectedType = entities[hoverIndex][2];
                selectedSlot = entities[hoverIndex][3];
                updateUnitPanel();
                lastHoverIndex = hoverIndex;
            }
        } else {
            // Clearing lastHoverIndex forces the details to reload when mode 0 returns.
            lastHoverIndex = -1;
        }
    }

    // ==================== cursor movement ====================

    /**
     * Moves the build-mode cursor in response to key input, clamping it
     * to the map and moving faster once a key has been held for over a second.
     */
    public static void moveCursor() {
        int i = 0;
        int j = 0;
        // Any direction that passes the isHeld check stamps lastInputTime with the current time.
        if (DataReader.isHeld(32784L, 32772L)
                || DataReader.isHeld(65600L, 65792L)
                || DataReader.isHeld(131076L, 131136L)
                || DataReader.isHeld(262400L, 262160L)) {
            lastInputTime = DataReader.currentTime;
        }
        // flag becomes true once more than 1000 ms have passed since lastInputTime.
        boolean flag = lastInputTime > 0L
                && DataReader.currentTime - lastInputTime > 1000L;
        // For the horizontal step, an isHeld match of one direction without the opposite gives ±1.
        // Failing that, a justPressed match gives ±3 when flag is set and ±1 when it is not.
        // Opposite directions together cancel.
        if (DataReader.isHeld(32784L, 32772L) && !DataReader.isHeld(65600L, 65792L)) {
            i = -1;
        } else if (DataReader.justPressed(32784L, 32772L) && !DataReader.justPressed(65600L, 65792L)) {
            if (flag) {
                i = -3;
            } else {
                i = -1;
            }
        } else if (DataReader.isHeld(65600L, 65792L) && !DataReader.isHeld(32784L, 32772L)) {
            i = 1;
        } else if (DataReader.justPressed(65600L, 65792L) && !DataReader.justPressed(32784L, 32772L)) {
            if (flag) {
                i = 3;
            } else {
                i = 1;
            }
        }
        // The vertical step follows the same rules as the horizontal one, using the third and
        // fourth key pairs.
        if (DataReader.isHeld(131076L, 131136L) && !DataReader.isHeld(262400L, 262160L)) {
            j = -1;
        } else if (DataReader.justPressed(131076L, 131136L) && !DataReader.justPressed(262400L, 262160L)) {
            if (flag) {
                j = -3;
            } else {
                j = -1;
            }
        } else if (DataReader.isHeld(262400L, 262160L) && !DataReader.isHeld(131076L, 131136L)) {
            j = 1;
        } else if (DataReader.justPressed(262400L, 262160L) && !DataReader.justPressed(131076L, 131136L)) {
            if (flag) {
                j = 3;
            } else {
                j = 1;
            }
        }
        // When any direction is released, the timer is cleared, then stamped again if
        // DataReader.wasReleased reports a release.
        if (DataReader.justReleased(32784L, 32772L)
                || DataReader.justReleased(65600L, 65792L)
                || DataReader.justReleased(131076L, 131136L)
                || DataReader.justReleased(262400L, 262160L)) {
            lastInputTime = 0L;
            if (DataReader.wasReleased(32784L, 32772L)
                    || DataReader.wasReleased(65600L, 65792L)
                    || DataReader.wasReleased(131076L, 131136L)
                    || DataReader.wasReleased(262400L, 262160L)) {
                lastInputTime = DataReader.currentTime;
            }
        }
        int prevCol = cursorCol;
        int prevRow = cursorRow;
        // The cursor moves only in mode 0, clamped to columns 2..38 and rows 2..37; a step of -3
        // from column 3 lands on 2. setMode refreshes the hover only when the cell actually
        // changed.
        if ((i != 0 || j != 0) && mode == 0) {
            cursorCol = cursorCol + i < 2 ? 2 : (cursorCol + i > 38 ? 38 : cursorCol + i);
            cursorRow = cursorRow + j < 2 ? 2 : (cursorRow + j > 37 ? 37 : cursorRow + j);
            if (prevCol != cursorCol || prevRow != cursorRow) {
                setMode(mode);
            }
        }
        // The pointer eases halfway to its target on each call. Because the arithmetic shift
        // rounds down, approaching from below it can stop one pixel short: at 99 with target 100,
        // (1 >> 1) is 0.
        cameraX = (targetX - cameraX >> 1) + cameraX;
        cameraY = (targetY - cameraY >> 1) + cameraY;
        // Record 68's depth follows the cursor row in map units in mode 0, and the pointer's
        // screen y otherwise, so it sorts among the board records in drawWorld.
        if (mode == 0) {
            entities[68][20] = cursorRow * 6;
        } else {
            entities[68][20] = cameraY;
        }
        // Any step request refreshes GameLevel.updateBaseRange, even when clamping kept the cursor
        // where it was.
        if (i != 0 || j != 0) {
            GameLevel.updateBaseRange();
        }
    }

    // ==================== cursor sprite ====================

    /**
     * Draws the pointer sprite at the current camera position.
     *
     * @param g the graphics context to draw on
     */
    public static void drawCursorSprite(Graphics g) {
        // Drawn at the eased camera position, not the exact cursor position, so it trails the
        // cursor for a few frames.
        DataReader.sprites[80].draw(g, 38, cameraX, cameraY, 0);
    }

    // ==================== effect initialisation ====================

    /**
     * Allocates the obstacle list, shot-range rings and sector workspace, all zeroed.
     */
    static void initEffects() {
        // Any previous arrays are dropped first, so each call starts empty.
        activeCount = 0;
        freeEffects();
        // Room for up to 200 obstacle tiles of [column, row, kind]; activeCount says how many are
        // in use.
        effects = new int[200][];
        for (int i = 0; i < 200; ++i) {
            effects[i] = new int[3];
            if (effects[i] != null) {
                for (int j = 0; j < 3; ++j) {
                    effects[i][j] = 0;
                }
            }
        }
        // 39 rings, one per tower index 0–37 plus index 38 for the tower being placed, each with
        // 20 sector radii.
        shotRanges = new int[39][];
        for (int i = 0; i < 39; ++i) {
            shotRanges[i] = new int[20];
            if (shotRanges[i] != null) {
                for (int j = 0; j < 20; ++j) {
                    shotRanges[i][j] = 0;
                }
            }
        }
        // Scratch space for updateRings, holding one distance per sector.
        sectorDistances = new int[20];
        for (int i = 0; i < 20; ++i) {
            sectorDistances[i] = 0;
        }
    }

    /**
     * Releases the obstacle list, shot-range rings and sector workspace.
     */
    static void freeEffects() {
        // Once this runs, the ring methods must not be called until initEffects allocates the
        // arrays again.
        sectorDistances = null;
        if (effects != null) {
            for (int i = 0; i < 200; ++i) {
                if (effects[i] != null) {
                    effects[i] = null;
                }
            }
            effects = null;
        }
        if (shotRanges != null) {
            for (int i = 0; i < 39; ++i) {
                if (shotRanges[i] != null) {
                    shotRanges[i] = null;
                }
            }
            shotRanges = null;
        }
    }

    /**
     * Draws the shot-range ring of a tower (or, from index 38, of the tower being placed).
     */
    static void drawHealthBar(Graphics g, int wp, int hp, int pw) {
        int i;
        // Index 38 stands for the tower being placed, so its type comes from
        // TowerGame.selectedTower.
        int tid = wp < 38 ? entities[wp][2] : TowerGame.selectedTower;
        int entryFlags = GameLevel.entryTable[tid][0][5];
        // Level 0 draws rings only for flag bit 1 types, while other levels skip flag bit 4 types
        // and types at or past baseCount. ringDistance and updateRings use the same test.
        if (TowerGame.level == 0) {
            if ((entryFlags & 1) == 0) {
                return;
            }
        } else if ((entryFlags & 4) != 0 || tid >= GameLevel.baseCount) {
            return;
        }
        g.setColor(16776960);
        // The outline starts at sector 19 (342 degrees) so that it closes. Each sector's radius is
        // scaled to pixels separately for x and for y.
        int px = hp
                + (DataReader.cos(342) * shotRanges[wp][19] / 1000 * (DataReader.metrics[8] * 1000 / 240) / 1000);
        int py = pw
                + (DataReader.sin(342) * shotRanges[wp][19] / 1000 * (DataReader.metrics[9] * 1000 / 240) / 1000);
        for (i = 0; i < 20; ++i) {
            int nx = hp
                    + (DataReader.cos((i * 360) / 20) * shotRanges[wp][i] / 1000 * (DataReader.metrics[8] * 1000 / 240) / 1000);
            int ny = pw
                    + (DataReader.sin((i * 360) / 20) * shotRanges[wp][i] / 1000 * (DataReader.metrics[9] * 1000 / 240) / 1000);
            g.drawLine(px, py, nx, ny);
            px = nx;
            py = ny;
        }
    }

    /**
     * Returns the squared shot range of a tower in the direction (dx, dy),
     * or Integer.MAX_VALUE when the tower has no ring.
     */
    static int ringDistance(int slotIdx, int dx, int dy) {
        int sector;
        // Towers without a ring return Integer.MAX_VALUE, which no squared distance exceeds, so
        // the ring never excludes a target.
        int tid = entities[slotIdx][2];
        int entryFlags = GameLevel.entryTable[tid][0][5];
        if (TowerGame.level == 0) {
            if ((entryFlags & 1) == 0) {
                return Integer.MAX_VALUE;
            }
        } else if ((entryFlags & 4) != 0 || tid >= GameLevel.baseCount) {
            return Integer.MAX_VALUE;
        }
        // The angle is rounded to the nearest of 20 sectors of 18 degrees: 10 gives sector 1, 350
        // gives 19, and 355 wraps to 0.
        int a = DataReader.angle(dx, dy);
        // The radius is squared to match the squared distances it is compared with in
        // updateEntities.
        return shotRanges[slotIdx][sector = (20 * a + 180) / 360 % 20]
                * shotRanges[slotIdx][sector];
    }

    /**
     * Recomputes the shot-range ring of a tower in 20 directions,
     * shortened by nearby obstacle tiles and then smoothed.
     */
    static void updateRings(int worker, int wx, int wy, int radius) {
        int i;
        // Index 38 again means the tower being placed.
        int tid = worker < 38 ? entities[worker][2] : TowerGame.selectedTower;
        int entryFlags = GameLevel.entryTable[tid][0][5];
        if (TowerGame.level == 0) {
            if ((entryFlags & 1) == 0) {
                return;
            }
        } else if ((entryFlags & 4) != 0 || tid >= GameLevel.baseCount) {
            return;
        }
        // Every sector starts at the full radius.
        if (sectorDistances != null) {
            for (i = 0; i < 20; ++i) {
                sectorDistances[i] = radius;
            }
        }
        // An obstacle affects a sector when its direction lies within 10 degrees of the sector's:
        // the dot product ex*cos + ey*sin must exceed dist*cos(10).
        int threshold = DataReader.cos(10);
        // Outside level 0, kind-2 obstacles are ignored for towers without flag bit 1.
        for (i = 0; i < activeCount; ++i) {
            if (TowerGame.level != 0 && effects[i][2] == 2
                    && (entryFlags & 1) == 0) continue;
            // Obstacles are measured from their tile centre at column*6 + 3, and those at or
            // beyond the radius are skipped.
            int ex = effects[i][0] * 6 + 3 - wx;
            int ey = effects[i][1] * 6 + 3 - wy;
            int dist = DataReader.sqrt(ex * ex + ey * ey);
            if (dist >= radius) continue;
            // A sector keeps the nearest obstacle distance found, so its ring stops at the first
            // blocking tile in that direction.
            for (int s = 0; s < 20; ++s) {
                if (ex * DataReader.cos((s * 360) / 20)
                        + ey * DataReader.sin((s * 360) / 20) <= dist * threshold
                        || sectorDistances[s] <= dist) continue;
                sectorDistances[s] = dist;
            }
        }
        // A single smoothing pass writes its result into shotRanges[worker].
        for (int pass = 0; pass <= 0; ++pass) {
            for (int s = 0; s < 20; ++s) {
                // Each sector is weighted 3 and averaged with any neighbour that is shorter, so
                // long sectors are pulled in next to blocked ones but never pushed out. A sector
                // of 60 between neighbours of 30 and 60 gives (180 + 30) / 4 = 52.
                int sum = 3 * sectorDistances[s];
                int n2 = 3;
                if (sectorDistances[s] > sectorDistances[(s + 1) % 20]) {
                    sum += sectorDistances[(s + 1) % 20];
                    ++n2;
                }
                if (sectorDistances[s] > sectorDistances[(s + 20 - 1) % 20]) {
                    sum += sectorDistances[(s + 20 - 1) % 20];
                    ++n2;
                }
                shotRanges[worker][s] = sum / n2;
            }
            if (pass >= 0) continue;
            for (int s = 0; s < 20; ++s) {
                sectorDistances[s] = shotRanges[worker][s];
            }
        }
    }

}

/*
 * Keeps the static state of a 40 by 40 cell tower-placement board and the routines that load,
 * update, draw and edit it. Positions are in board units, 6 per cell, and reach the screen through
 * the factor layoutMetrics[8] * 1000 / 240. init(false) allocates the buffers and init(true)
 * clears them. loadMap fills tiles and obstacles, loadPath picks a built-in path table, and
 * resetGrid derives edge vectors and tower occupancy from both. Input goes through
 * handleCursorKeys, handleAction and handleUpgradeMenu, update advances the 107 entity slots one
 * step, and drawEntities sorts those slots by depth before drawing each one by kind.
 */
import javax.microedition.lcdui.Graphics;

public final class GameBoard 
{
    /**
     * Eight neighbour offsets filled by init(false), starting at (+1, 0) and stepping round
     * through (+1, +1), (0, +1) and so on to (+1, -1). selectAt checks neighbours in this order,
     * so the first tower found in it wins.
     */
    public static int[][] directions;
    /**
     * Path node coordinates, nodeCount rows of nodeSize (2) values in board units, where one grid
     * cell is 6 units wide. loadPath fills it, and values such as -36 or 276 lie outside the
     * 0..240 span of the 40-cell grid.
     */
    public static int[][] pathNodes;
    public static int nodeCount;
    public static int nodeSize;
    /**
     * Path edges, edgeCount rows of fieldCount (5) values whose first two entries index pathNodes.
     * release and loadPath free the rows by edgeCount, so the count must match the array.
     */
    public static int[][] pathEdges;
    public static int edgeCount;
    public static int fieldCount;
    public static int[] edgeMarks;
    public static int[] edgeOrder;
    /**
     * One row per path edge, filled by resetGrid: [0] is the edge length, and [1] and [2] are the
     * x and y direction scaled by 256. Its 256 rows bound edgeCount.
     */
    public static int[][] edgeVectors;
    /**
     * Cell-to-tower map indexed [row][column], holding a tower slot number or a negative value for
     * an empty cell. selectAt treats only negative values as empty, and init(true) fills it with
     * 0, so resetGrid is what marks cells empty again.
     */
    public static int[][] occupancy;
    /**
     * Tile kind per cell, indexed [row][column] and filled from the map entry by loadMap. Kinds 0,
     * 2, 3 and 16 block placement in selectAt, and kinds 2 and 3 are also listed in obstacleCells.
     */
    public static int[][] tiles;
    /**
     * Set by the upgrade menu's preview rows. drawUpgradeRange draws the next-level ring for aura
     * types outside variant 0 only while this is true.
     */
    public static boolean previewNextLevel;
    /**
     * Whether the cursor cell accepts a new unit, as decided by selectAt. handleAction and
     * drawCursor read it before any placement check.
     */
    public static boolean canPlace;
    /**
     * Entity slot chosen by selectAt, or -1 for none. Most drawing and menu code indexes entities
     * with it once it is not negative.
     */
    public static int selectedEntity;
    /**
     * Type and level of the selected entity, copied in setMode and handleAction and advanced by
     * tryUpgrade. fillStats and prepareTitle read these rather than the entity itself.
     */
    public static int selectedType;
    /**
     * Last slot whose type and level were copied in setMode. A value of -1 forces the next mode-0
     * selection to copy again.
     */
    public static int lastSelected;
    public static int selectedLevel;
    public static int upgradeCost;
    /**
     * Six stat rows of four columns filled by fillStats: [0] current base value, [1] current
     * bonus, [2] next-level base, [3] next-level bonus. drawUpgradeOptions shows a row only when
     * column 0 is positive.
     */
    public static int[][] statRows;
    /**
     * Upgrade menu row under the pointer, 0..menuCount-1. openUpgradeMenu starts it at the last
     * row, which handleUpgradeMenu treats as closing the menu.
     */
    public static int menuIndex;
    /**
     * Number of upgrade menu rows, taken from layoutMetrics by openUpgradeMenu. Up and down only
     * move the pointer when it exceeds 1.
     */
    public static int menuCount;
    // Entity slots: 0..37 towers, 38..67 enemies, 68 cursor, 69..106 shots and effects
    public static int[][] entities;
    /**
     * Slot numbers in drawing order, rebuilt by collectVisible as a heap and then sorted by each
     * slot's field 20.
     */
    public static int[] drawOrder;
    /**
     * Number of tower slots, counted from slot 0, that update and collectVisible visit.
     */
    public static int entityCount;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Four percentages chosen by variant in init(true). init(false) leaves them at 0.
     */
    public static int[] healthScale;
    /**
     * Twelve rows of sprite index, frame and palette, four per variant. drawPreview reads the row
     * at variant * 4 + selected slot.
     */
    public static int[][] previewImages;
    /**
     * Screen position of the pointer sprite. moveCursor eases it towards targetX and targetY.
     */
    public static int pointerX;
    public static int pointerY;
    /**
     * Cursor cell, kept by moveCursor within columns 2..38 and rows 2..37.
     */
    public static int cursorBoardX;
    public static int cursorBoardY;
    /**
     * Screen position of the cursor's grid point, recomputed by setMode(0). The pointer eases
     * towards it.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Unit type being placed, or -1 when nothing is being placed. Many draw and update paths
     * change behaviour on its sign.
     */
    public static int placingType;
    /**
     * Cursor mode. Only mode 0 draws the cursor and lets moveCursor move it. resetCursor sets 1
     * and openUpgradeMenu sets 2.
     */
    public static int mode;
    /**
     * Frame time at which a direction key started being held, or 0 when none is. handleCursorKeys
     * compares it with the current frame time to speed up movement.
     */
    public static long holdStart;
    /**
     * Number of rows of obstacleCells in use, reset by allocRanges and loadMap and counted up by
     * loadMap.
     */
    public static int obstacleCount;
    /**
     * Obstacle list from loadMap, each row holding [column, row, tile kind] for a tile of kind 2
     * or 3.
     */
    public static int[][] obstacleCells;
    /**
     * Twenty range radii per row in board units, filled by computeRange and read by drawRangeRing
     * and rangeSquared.
     */
    public static int[][] rangeCache;
    /**
     * Scratch radii that computeRange shortens before smoothing them into rangeCache.
     */
    public static int[] rangeBuffer;

    /**
     * Rebuilds derived board state: it clears the selection and stat rows, empties the occupancy
     * grid, computes edge vectors from the loaded path and records each tower's cell. It reads
     * pathNodes and pathEdges, so loadPath must have run for the current level.
     */
    public static void resetGrid() 
    {
        canPlace = false;
        selectedEntity = -1;
        lastSelected = -1;
        for (int i = 0; i < 40; i++) 
        {
            if (occupancy[i] != null) 
            {
                for (int j = 0; j < 40; j++) 
                {
                    // -1 marks an empty cell, and both selectAt and the tower pass below rely on a
                    // negative value meaning no tower.
                    occupancy[i][j] = -1;
                }
            }
        }
        for (int i = 0; i < 6; i++) 
        {
            if (statRows[i] != null) 
            {
                for (int j = 0; j < 4; j++) 
                {
                    statRows[i][j] = 0;
                }
            }
        }
        // Length and unit direction (scaled by 256) of every path edge
        for (int i = 0; i < edgeCount; i++) 
        {
            int nx = pathNodes[pathEdges[i][1]][0] - pathNodes[pathEdges[i][0]][0];
            int ny = pathNodes[pathEdges[i][1]][1] - pathNodes[pathEdges[i][0]][1];
            // For an edge from (24, -36) to (24, 72), nx is 0 and ny is 108. If
            // MainCanvas.integerSqrt returns 108, the direction becomes (0, 256).
            edgeVectors[i][0] = MainCanvas.integerSqrt(nx * nx + ny * ny);  
            // A zero or negative length is raised to 1 so that the two divisions below never
            // divide by zero. For a zero-length edge nx and ny are 0, so the direction comes out
            // as (0, 0).
            if (edgeVectors[i][0] <= 0) 
            {
                edgeVectors[i][0] = 1;
            }
            edgeVectors[i][1] = nx * 256 / edgeVectors[i][0];
            edgeVectors[i][2] = ny * 256 / edgeVectors[i][0];
        }
        // Only kind 1 entities in tower slots 0..37 are marked, and a board position of 63 divides
        // to cell 10. A later slot overwrites an earlier one on the same cell, and positions must
        // stay within 0..239 to index the 40 by 40 grid.
        for (int i = 0; i < 38; i++) 
        {
            if (entities[i][1] == 1) 
            {
                int bx = entities[i][18] / 6;
                int by = entities[i][19] / 6;
                occupancy[by][bx] = i;
            }
        }
    }

    /**
     * Decides what the cell (x, y) selects and whether a unit may be placed there. Tiles 0, 2, 3
     * and 16 and out-of-grid cells select nothing and block placement. An empty cell next to a
     * tower selects that tower. An empty cell with no tower among its 8 neighbours allows
     * placement. GameScreen.freeBuild allows placement whatever the cell.
     */
    public static void selectAt(int x, int y) 
    {
        // Starts from GameScreen.freeBuild so that, when it is set, canPlace ends true even for
        // blocked, occupied or out-of-grid cells.
        boolean placeable = GameScreen.freeBuild; 
        selectedEntity = -1;
        canPlace = false;
        // The bounds check comes first so that tiles is only indexed for cells inside the 40 by 40
        // grid.
        if (x >= 0 && y >= 0 && x < 40 && y < 40 && tiles[y][x] != 2 && tiles[y][x] != 0 && tiles[y][x] != 3 && tiles[y][x] != 16) 
        {
            if (occupancy[y][x] < 0) 
            {
                int i;
                // Neighbours are tried in the order of directions, so a tower on the +x side is
                // chosen before one diagonal to it. The loop index doubles as the found flag.
                for (i = 0; i < 8; i++) 
                {
                    int bx = x + directions[i][0];
                    int by = y + directions[i][1];
                    if (0 <= bx && 0 <= by && bx < 40 && by < 40 && occupancy[by][bx] >= 0) 
                    {
                        selectedEntity = occupancy[by][bx];
                        break;
                    }
                }
                // i reaches 8 only when no neighbour held a tower, which is the one case where an
                // empty cell allows placement.
                if (i >= 8) 
                {
                    placeable = true;
                }
            } 
            else 
            {
                // An occupied cell selects its own tower and leaves placement off unless freeBuild
                // was set.
                selectedEntity = occupancy[y][x];
            }
        }
        if (placeable)
        {
            canPlace = true;       
        }
    }

    /**
     * Zeroes all 107 entity slots, which sets every kind field to 0 so findFreeSlot treats each
     * slot as free. It then resets entityCount and the spark effects.
     */
    public static void clearEntities() 
    {
        for (int i = 0; i < 107; i++) 
        {
            if (entities[i] != null) 
            {
                for (int j = 0; j < 36; j++) 
                {
                    entities[i][j] = 0;
                }
            }
        }
        entityCount = 0;
        GameScreen.clearSparks();
    }

    /**
     * Zeroes enemy slots 38..67 and shot and effect slots 69..106. Tower slots 0..37 and the
     * cursor slot 68 are left as they are, and resetRound uses it between rounds.
     */
    private static void clearEffects() 
    {
        for (int i = 38; i < 68; i++) 
        {
            if (entities[i] != null) 
            {
                for (int j = 0; j < 36; j++) 
                {
                    entities[i][j] = 0;
                }
            }
        }
        for (int i = 69; i < 107; i++) 
        {
            if (entities[i] != null) 
            {
                for (int j = 0; j < 36; j++) 
                {
                    entities[i][j] = 0;
                }
            }
        }
    }

    /**
     * With clearOnly false it allocates every board buffer and fills the fixed tables. With
     * clearOnly true it zeroes those buffers in place and sets healthScale for the current
     * variant. The clearing branch indexes edgeVectors, occupancy, tiles, statRows and entities
     * without checking the outer arrays, so init(false) must have run since the last release.
     */
    public static void init(boolean clearOnly) 
    {
        if (clearOnly) 
        {
            if (edgeMarks != null)
            {
                for (int i = 0; i < 256; i++)
                {
                    edgeMarks[i] = 0;
                }
            }
            if (edgeOrder != null)
            {
                for (int i = 0; i < 256; i++)
                {
                    edgeOrder[i] = 0;
                }
            }
            for (int i = 0; i < 256; i++) 
            {
                if (edgeVectors[i] != null)
                {
                    for (int j = 0; j < 3; j++) 
                    {
                        edgeVectors[i][j] = 0;
                    }
                }
            }
            for (int i = 0; i < 40; i++) 
            {
                if (occupancy[i] != null) 
                {
                    for (int j = 0; j < 40; j++) 
                    {
                        // Zero is not the empty marker, which is negative. resetGrid sets -1
                        // before cells are read as empty.
                        occupancy[i][j] = 0;
                    }
                }
                if (tiles[i] != null) 
                {
                    for (int j = 0; j < 40; j++) 
                    {
                        tiles[i][j] = 0;
                    }
                }
            }
            for (int i = 0; i < 6; i++) 
            {
                if (statRows[i] != null) 
                {
                    for (int j = 0; j < 4; j++) 
                    {
                        statRows[i][j] = 0;
                    }
                }
            }
            // A variant other than 0, 1 or 2 leaves healthScale with its previous values.
            switch (GameScreen.difficulty) 
            {
                case 0:
                    healthScale[0] = 100;
                    healthScale[1] = 75;
                    healthScale[2] = 55;
                    healthScale[3] = 45;
                    break;
                case 1:
                    healthScale[0] = 100;
                    healthScale[1] = 100;
                    healthScale[2] = 90;
                    healthScale[3] = 90;
                    break;		
                case 2:
                    healthScale[0] = 70;
                    healthScale[1] = 90;
                    healthScale[2] = 70;
                    healthScale[3] = 90;
                    break;		
            }
            for (int i = 0; i < 107; i++) 
            {
                if (entities[i] != null)
                {
                    for (int j = 0; j < 36; j++) 
                    {
                        entities[i][j] = 0;
                    }
                }
            }
            if (drawOrder != null) 
            {
                for (int i = 0; i < 107; i++)
                {
                    drawOrder[i] = 0;
                }
            }
        } 
        else
        {
            directions = new int[8][2]; 
            directions[0][0] = 1;
            directions[0][1] = 0;
            directions[1][0] = 1;
            directions[1][1] = 1;
            directions[2][0] = 0;
            directions[2][1] = 1;
            directions[3][0] = -1;
            directions[3][1] = 1;
            directions[4][0] = -1;
            directions[4][1] = 0;
            directions[5][0] = -1;
            directions[5][1] = -1;
            directions[6][0] = 0;
            directions[6][1] = -1;
            directions[7][0] = 1;
            directions[7][1] = -1;
            // The path arrays start null here. loadPath creates them per level, and their counts
            // are not touched by this branch.
            pathNodes = null; 
            pathEdges = null;
            edgeMarks = new int[256];
            edgeOrder = new int[256];
            edgeVectors = new int[256][]; 
            for (int i = 0; i < 256; i++) 
            {
                edgeVectors[i] = new int[3];
            }
            occupancy = new int[40][];
            statRows = new int[6][]; 
            tiles = new int[40][];
            for (int i = 0; i < 40; i++) 
            {
                occupancy[i] = new int[40];
                tiles[i] = new int[40];
            }
            for (int i = 0; i < 6; i++) 
            {
                statRows[i] = new int[4]; 
            }
            // healthScale is allocated but left at zero until an init(true) call fills it for a
            // variant.
            healthScale = new int[4];
            entities = new int[107][];
            drawOrder = new int[107]; 
            for (int i = 0; i < entities.length; i++) 
            {
                entities[i] = new int[36];
            }
            entityCount = 0; 
            // Rows are sprite index, frame and palette for the level previews, four per variant
            // for three variants. drawPreview's index variant * 4 + slot therefore ranges over
            // 0..11.
            int[][] previews = 
            {
                {32, 4, 0}, {32, 5, 1},
                {33, 4, 0}, {33, 5, 1},
                {34, 5, 0}, {34, 6, 1},
                {35, 5, 0}, {35, 6, 1},
                {36, 5, 0}, {36, 6, 1},
                {37, 5, 0}, {37, 6, 0}
            };
            previewImages = new int[previews.length][];
            for (int i = 0; i < previews.length; i++)
            {
                previewImages[i] = new int[3];
                System.arraycopy(previews[i], 0, previewImages[i], 0, 3);
            }
        }
    }

    /**
     * Drops every buffer made by init(false) and loadPath and sets the path counts to -1, so a
     * second call skips the row loops. The rows of pathNodes and pathEdges are freed by nodeCount
     * and edgeCount, which must still match those arrays. The map buffers from allocRanges are
     * freed by freeRanges instead.
     */
    public static void release() 
    {
        if (directions != null) 
        {
            for (int i = 0; i < 8; i++)
            {
                directions[i] = null;
            }
            directions = null;
        }
        if (pathNodes != null) 
        {
            for (int i = 0; i < nodeCount; i++) 
            {
                pathNodes[i] = null;
            }
            pathNodes = null;
        }
        nodeCount = -1;
        nodeSize = -1; 
        if (pathEdges != null) 
        {
            for (int i = 0; i < edgeCount; i++) 
            {
                pathEdges[i] = null;
            }
            pathEdges = null;
        }
        edgeCount = -1;
        fieldCount = -1; 
        edgeMarks = null;
        edgeOrder = null;
        if (edgeVectors != null) 
        {
            for (int i = 0; i < 256; i++)
            {
                edgeVectors[i] = null;
            }
            edgeVectors = null;
        }
        if (occupancy != null)
        {
            for (int i = 0; i < 40; i++) 
            {
                occupancy[i] = null;
            }
            occupancy = null;
        }
        if (statRows != null) 
        {
            for (int i = 0; i < 6; i++) 
            {
                statRows[i] = null;
            }
            statRows = null;
        }
        if (tiles != null)
        {
            for (int i = 0; i < 40; i++) 
            {
                tiles[i] = null;
            }
            tiles = null;
        }
        if (entities != null) 
        {
            for (int i = 0; i < 107; i++) 
            {
                entities[i] = null;
            }
            entities = null;
        }
        drawOrder = null;
        healthScale = null;
        if (previewImages != null) 
        {
            for (int i = 0; i < 12; i++) 
            {
                previewImages[i] = null;
            }
            previewImages = null;
        }
    }

    /**
     * Loads the tile grid for one level from pack entry variant * 4 + level, so each variant has 4
     * entries. allocRanges runs first because it empties obstacleCells and resets obstacleCount
     * before the scan refills them.
     */
    public static void loadMap(int level) 
    {
        allocRanges();
        MainCanvas.setArchive("st", 12, MainCanvas.statOffsets); 
        // Variant 1 level 2 reads entry 1 * 4 + 2 = 6.
        MainCanvas.deviceId = MainCanvas.loadEntry(GameScreen.difficulty * 4 + level);
        int pointer = 0;
        int nTile;
        // Values are signed, so a negative byte is shifted up by 256 to read 0..255; a stored -6
        // reads as 250. The first two values are the map width and height.
        mapWidth = MainCanvas.deviceId[pointer] < 0 ? (int) MainCanvas.deviceId[pointer] + 256 : MainCanvas.deviceId[pointer]; 
        pointer ++;
        mapHeight = MainCanvas.deviceId[pointer] < 0 ? (int) MainCanvas.deviceId[pointer] + 256 : MainCanvas.deviceId[pointer];
        pointer ++;
        obstacleCount = 0; 
        // Tiles follow row by row. Width and height must be at most 40 because they index the
        // fixed 40 by 40 tiles array.
        for (int i = 0; i < mapHeight; i++) 
        {
            for (int j = 0; j < mapWidth; j++) 
            {
                nTile = MainCanvas.deviceId[pointer] < 0 ? (int) MainCanvas.deviceId[pointer] + 256 : MainCanvas.deviceId[pointer];
                tiles[i][j] = nTile;
                pointer ++;
                // Tiles of kind 2 and 3 are listed as obstacles for computeRange, within the 200
                // rows allocRanges provides.
                if (tiles[i][j] == 2 || tiles[i][j] == 3) 
                {
                    obstacleCells[obstacleCount][0] = j;
                    obstacleCells[obstacleCount][1] = i;
                    obstacleCells[obstacleCount][2] = tiles[i][j];
                    obstacleCount ++;
                }
            }
        }
        // The entry buffer is dropped and a collection requested once parsing is done, since the
        // whole map now lives in tiles.
        MainCanvas.closeArchive();
        MainCanvas.deviceId = null;
        System.gc();
    }

    /**
     * Replaces the path graph with a built-in table chosen by variant and level. Variant 0 has
     * four layouts, while variants 1 and 2 each share one layout between levels 0 and 1 and
     * another between levels 2 and 3. For any other variant or level, pathNodes and pathEdges stay
     * null. resetGrid reads the result to build edgeVectors, whose 256 rows exceed the largest
     * table here, 33 edges.
     */
    public static void loadPath(int levelNo) 
    {
        // The old rows are released using the old edgeCount and nodeCount before the new tables
        // replace them.
        if (pathEdges != null) 
        {
            for (int i = 0; i < edgeCount; i++)
            {
                pathEdges[i] = null;
            }
            pathEdges = null;
        }
        if (pathNodes != null) 
        {
            for (int i = 0; i < nodeCount; i++)
            {
                pathNodes[i] = null;
            }
            pathNodes = null;
        }
        // nodeSize and fieldCount are set before the switch, so they hold 2 and 5 even when no
        // case matches.
        nodeSize = 2; 
        fieldCount = 5;
        // Edge record: start node, end node, lane, weight, exit flag
        switch (GameScreen.difficulty) 
        {
            case 0: 
                switch (levelNo) 
                {
                    case 0: 
                    { 
                        // Coordinates are board units at 6 per cell. The first node, at (24, -36),
                        // sits in column 4 and six cells above the grid, and the last, at (276,
                        // 108), lies past the right edge at 240.
                        int[][] nodes = 
                        {
                            {24, -36}, {24, 72}, {72, 72}, {72, 120}, {24, 120}, 
                            {24, 214}, {216, 214}, {216, 120}, {168, 120}, 
                            {168, 168}, {120, 168}, {120, 24},
                            {168, 24}, {168, 72}, {276, 72}, {276, 108}
                        }; 
                        nodeCount = nodes.length; 
                        pathNodes = new int[nodeCount][]; 
                        for (int i = 0; i < nodeCount; i++) 
                        {
                            pathNodes[i] = new int[nodeSize];
                            System.arraycopy(nodes[i], 0, pathNodes[i], 0, nodeSize);
                        }
                        // A single chain of 15 edges, each ending where the next begins. Only the
                        // last edge, into node 15, has the exit flag set.
                        int[][] fields = 
                        {
                            {0, 1, 1, 1, 0},
                            {1, 2, 1, 1, 0},
                            {2, 3, 1, 1, 0},
                            {3, 4, 1, 1, 0},
                            {4, 5, 1, 1, 0},
                            {5, 6, 1, 1, 0},
                            {6, 7, 1, 1, 0},
                            {7, 8, 1, 1, 0},
                            {8, 9, 1, 1, 0},
                            {9, 10, 1, 1, 0},
                            {10, 11, 1, 1, 0},
                            {11, 12, 1, 1, 0},
                            {12, 13, 1, 1, 0},
                            {13, 14, 1, 1, 0},
                            {14, 15, 1, 1, 1}
                        };
                        edgeCount = fields.length; 
                        pathEdges = new int[edgeCount][]; 
                        for (int i = 0; i < edgeCount; i++) 
                        {
                            pathEdges[i] = new int[fieldCount];
                            System.arraycopy(fields[i], 0, pathEdges[i], 0, fieldCount);
                        }
                        break;
                    } 
                    case 1: 
                    { 
                        int[][] nodes = 
                        {
                            {24, -36}, {24, 72}, {72, 72}, {72, 120}, {24, 120}, 
                            {24, 214}, {216, 214}, {216, 120}, {168, 168}, 
                            {120, 168}, {120, 120}, {168, 120}, {120, 24},
                            {168, 24}, {168, 72}, {276, 72}, {276, 108}
                        }; 
                        nodeCount = nodes.length; 
                        pathNodes = new int[nodeCount][];
                        for (int i = 0; i < nodeCount; i++) 
                        {
                            pathNodes[i] = new int[nodeSize];
                            System.arraycopy(nodes[i], 0, pathNodes[i], 0, nodeSize);
                        }
                        // The path splits at node 3, to nodes 4 and 10, and at node 11, to nodes 8
                        // and 14, and it rejoins at nodes 12 and 14. Edges 2 to 3 and 7 to 11
                        // carry weight 2.
                        int[][] fields = 
                        {
                            {0, 1, 1, 1, 0},
                            {1, 2, 1, 1, 0},
                            {2, 3, 1, 2, 0},
                            {3, 4, 1, 1, 0},
                            {4, 5, 1, 1, 0},
                            {5, 6, 1, 1, 0},
                            {6, 7, 1, 1, 0},
                            {11, 8, 1, 1, 0},
                            {8, 9, 1, 1, 0},
                            {3, 10, 1, 1, 0},
                            {7, 11, 1, 2, 0},
                            {9, 12, 1, 1, 0},
                            {10, 12, 1, 1, 0},
                            {12, 13, 1, 1, 0},
                            {13, 14, 1, 1, 0},
                            {11, 14, 1, 1, 0},
                            {14, 15, 1, 1, 0},
                            {15, 16, 1, 1, 1}
                        };
                        edgeCount = fields.length;
                        pathEdges = new int[edgeCount][];
                        for (int i = 0; i < edgeCount; i++) 
                        {
                            pathEdges[i] = new int[fieldCount];
                            System.arraycopy(fields[i], 0, pathEdges[i], 0, fieldCount);
                        }
                        break;
                    }
                    case 2: 
                    { 
                        // There are two start nodes, node 0 at (-36, 84) and node 5 at (-36, 132),
                        // both left of the grid. Their chains 0, 1, 2, 3, 4, 7, 9, 11 and 5, 6, 8,
                        // 10, 12, 13 meet at node 14 before the single exit edge.
                        int[][] nodes = 
                        {
                            {-36, 84}, {24, 84}, {24, 24}, {117, 24}, {117, 111},
                            {-36, 132}, {29, 132}, {72, 111}, {29, 211}, {72, 168}, {216, 211}, {168, 168},
                            {216, 108}, {168, 108}, {168, 48}, {276, 48}, {276, 0}
                        }; 
                        nodeCount = nodes.length; 
                        pathNodes = new int[nodeCount][];
                        for (int i = 0; i < nodeCount; i++) 
                        {
                            pathNodes[i] = new int[nodeSize];
                            System.arraycopy(nodes[i], 0, pathNodes[i], 0, nodeSize);
                        }
                        int[][] fields = 
                        {
                            {0, 1, 1, 1, 0},
                            {1, 2, 1, 1, 0},
                            {2, 3, 1, 1, 0},
                            {3, 4, 1, 1, 0},
                            {5, 6, 1, 1, 0},
                            {4, 7, 1, 1, 0},
                            {6, 8, 1, 1, 0},
                            {7, 9, 1, 1, 0},
                            {8, 10, 1, 1, 0},
                            {9, 11, 1, 1, 0},
                            {10, 12, 1, 1, 0},
                            {12, 13, 1, 1, 0},
                            {11, 14, 1, 1, 0},
                            {13, 14, 1, 1, 0},
                            {14, 15, 1, 1, 0},
                            {15, 16, 1, 1, 1}
                        };
                        edgeCount = fields.length;
                        pathEdges = new int[edgeCount][];
                        for (int i = 0; i < edgeCount; i++) 
                        {
                            pathEdges[i] = new int[fieldCount];
                            System.arraycopy(fields[i], 0, pathEdges[i], 0, fieldCount);
                        }
                        break;
                    }
                    case 3: 
                    { 
                        int[][] nodes = 
                        {
                            {-36, 84}, {24, 84}, {24, 24}, {117, 24},
                            {117, 108}, {-36, 132}, {29, 132}, {72, 108},
                            {29, 211}, {72, 211}, {72, 168}, {216, 211},
                            {168, 168}, {168, 108}, {216, 108}, {168, 48},
                            {276, 48}, {276, 108}, {276, 0}, {276, 144}
                        }; 
                        nodeCount = nodes.length; 
                        pathNodes = new int[nodeCount][]; 
                        for (int i = 0; i < nodeCount; i++) 
                        {
                            pathNodes[i] = new int[nodeSize];
                            System.arraycopy(nodes[i], 0, pathNodes[i], 0, nodeSize);
                        }
                        // This layout has two flagged exit edges, 16 to 18 and 17 to 19, so units
                        // can leave by either one. Edges 3 to 4, 7 to 10 and 11 to 14 carry weight
                        // 2.
                        int[][] fields = 
                        {
                            {0, 1, 1, 1, 0},
                            {1, 2, 1, 1, 0},
                            {2, 3, 1, 1, 0},
                            {3, 4, 1, 2, 0},
                            {5, 6, 1, 1, 0},
                            {4, 7, 1, 1, 0},
                            {6, 8, 1, 1, 0},
                            {10, 9, 1, 1, 0},
                            {7, 10, 1, 2, 0},
                            {9, 11, 1, 1, 0},
                            {8, 11, 1, 1, 0},
                            {10, 12, 1, 1, 0},
                            {14, 13, 1, 1, 0},
                            {4, 13, 1, 1, 0},
                            {11, 14, 1, 2, 0},
                            {12, 15, 1, 1, 0},
                            {13, 15, 1, 1, 0},
                            {15, 16, 1, 1, 0},
                            {14, 17, 1, 1, 0},
                            {16, 18, 1, 1, 1},
                            {17, 19, 1, 1, 1}
                        };
                        edgeCount = fields.length;
                        pathEdges = new int[edgeCount][];
                        for (int i = 0; i < edgeCount; i++) 
                        {
                            pathEdges[i] = new int[fieldCount];
                            System.arraycopy(fields[i], 0, pathEdges[i], 0, fieldCount);
                        }
                        break;
                    }
                }
                break;
                
            case 1: 
                switch (levelNo) 
                {
                    case 0: 
                    case 1: 
                    {
                        int[][] nodes = 
                        {
                            {-36, 24}, {60, 24}, {60, 72}, {24, 72}, {24, 132}, {120, 132},
                            {120, 36}, {216, 36}, {216, 96}, {180, 96},
                            {180, 156}, {216, 156}, {216, 216}, {120, 216},
                            {120, 180}, {60, 180}, {60, 216}, {-36, 216}, {-36, 252}
                        }; 
                        nodeCount = nodes.length; 
                        pathNodes = new int[nodeCount][]; 
                        for (int i = 0; i < nodeCount; i++) 
                        {
                            pathNodes[i] = new int[nodeSize];
                            System.arraycopy(nodes[i], 0, pathNodes[i], 0, nodeSize);
                        }
                        // One chain of 18 edges from node 0, left of the grid, to node 18, with
                        // only the last edge flagged as the exit.
                        int[][] fields = 
                        {
                            {0, 1, 1, 1, 0}, {1, 2, 1, 1, 0},
                            {2, 3, 1, 1, 0}, {3, 4, 1, 1, 0},
                            {4, 5, 1, 1, 0}, {5, 6, 1, 1, 0},
                            {6, 7, 1, 1, 0}, {7, 8, 1, 1, 0},
                            {8, 9, 1, 1, 0}, {9, 10, 1, 1, 0},
                            {10, 11, 1, 1, 0}, {11, 12, 1, 1, 0},
                            {12, 13, 1, 1, 0}, {13, 14, 1, 1, 0},
                            {14, 15, 1, 1, 0}, {15, 16, 1, 1, 0},
                            {16, 17, 1, 1, 0}, {17, 18, 1, 1, 1}
                        };
                        edgeCount = fields.length;
                        pathEdges = new int[edgeCount][];
                        for (int i = 0; i < edgeCount; i++) 
                        {
                            pathEdges[i] = new int[fieldCount];
                            System.arraycopy(fields[i], 0, pathEdges[i], 0, fieldCount);
                        }
                        break;
                    }
                    case 2: 
                    case 3: 
                    {
                        int[][] nodes = 
                        {
                            {-36, 180}, {24, 180}, {24, 216}, {96, 276}, {96, 216},
                            {96, 156}, {72, 156}, {72, 108}, {24, 108}, {24, 24},
                            {120, 24}, {120, 36}, {216, 36}, {216, 84},
                            {120, 84}, {120, 132}, {144, 132}, {144, 216},
                            {204, 216}, {204, 132}, {276, 132}, {276, 156}
                        }; 
                        nodeCount = nodes.length; 
                        pathNodes = new int[nodeCount][];
                        for (int i = 0; i < nodeCount; i++) 
                        {
                            pathNodes[i] = new int[nodeSize];
                            System.arraycopy(nodes[i], 0, pathNodes[i], 0, nodeSize);
                        }
                        // Most steps appear twice, once with lane 1 and once with lane 2, so the
                        // two lanes run side by side. Lane 2 starts at node 3, at (96, 276) below
                        // the grid, while lane 1 starts at node 0. Lane 2 also goes straight from
                        // node 10 to node 15, where lane 1 takes the loop through nodes 11 to 14.
                        int[][] fields = 
                        {
                            {0, 1, 1, 1, 0}, {1, 2, 1, 1, 0},
                            {2, 4, 1, 1, 0}, {4, 5, 1, 1, 0},
                            {3, 5, 2, 1, 0}, {5, 6, 1, 1, 0},
                            {5, 6, 2, 1, 0}, {6, 7, 1, 1, 0},
                            {6, 7, 2, 1, 0}, {7, 8, 1, 1, 0},
                            {7, 8, 2, 1, 0}, {8, 9, 1, 1, 0},
                            {8, 9, 2, 1, 0}, {9, 10, 1, 1, 0},
                            {9, 10, 2, 1, 0}, {10, 11, 1, 1, 0},
                            {11, 12, 1, 1, 0}, {12, 13, 1, 1, 0},
                            {13, 14, 1, 1, 0}, {14, 15, 1, 1, 0},
                            {10, 15, 2, 1, 0}, {15, 16, 1, 1, 0},
                            {15, 16, 2, 1, 0}, {16, 17, 1, 1, 0},
                            {16, 17, 2, 1, 0}, {17, 18, 1, 1, 0},
                            {17, 18, 2, 1, 0}, {18, 19, 1, 1, 0},
                            {18, 19, 2, 1, 0}, {19, 20, 1, 1, 0},
                            {19, 20, 2, 1, 0}, {20, 21, 1, 1, 1},
                            {20, 21, 2, 1, 1}
                        };
                        edgeCount = fields.length;
                        pathEdges = new int[edgeCount][];
                        for (int i = 0; i < edgeCount; i++) 
                        {
                            pathEdges[i] = new int[fieldCount];
                            System.arraycopy(fields[i], 0, pathEdges[i], 0, fieldCount);
                        }
                        break;
                    }
                } 
                break;
                
            case 2:
                switch (levelNo) 
                {
                    case 0: 
                    case 1: 
                    {
                        int[][] nodes = 
                        {
                            {276, 216}, {168, 216}, {168, 168}, {216, 168}, {216, 48},
                            {144, -36}, {144, 24}, {24, 24}, {24, 72}, {168, 48},
                            {168, 120}, {120, 72}, {120, 120}, {24, 120}, {24, 168}, {108, 168}, {108, 216}, {-36, 216}, {-36, 252}
                        }; 
                        nodeCount = nodes.length; 
                        pathNodes = new int[nodeCount][];
                        for (int i = 0; i < nodeCount; i++) 
                        {
                            pathNodes[i] = new int[nodeSize];
                            System.arraycopy(nodes[i], 0, pathNodes[i], 0, nodeSize);
                        }
                        // Two start nodes, 0 at (276, 216) and 5 at (144, -36), lead through
                        // separate chains that meet at node 13. The shared tail 13 to 18 ends in
                        // the single exit edge.
                        int[][] fields = 
                        {
                            {0, 1, 1, 1, 0},
                            {1, 2, 1, 1, 0},
                            {2, 3, 1, 1, 0},
                            {3, 4, 1, 1, 0},
                            {5, 6, 1, 1, 0},
                            {6, 7, 1, 1, 0},
                            {7, 8, 1, 1, 0},
                            {4, 9, 1, 1, 0},
                            {9, 10, 1, 1, 0},
                            {8, 11, 1, 1, 0},
                            {11, 12, 1, 1, 0},
                            {10, 13, 1, 1, 0},
                            {12, 13, 1, 1, 0},
                            {13, 14, 1, 1, 0},
                            {14, 15, 1, 1, 0},
                            {15, 16, 1, 1, 0},
                            {16, 17, 1, 1, 0},
                            {17, 18, 1, 1, 1}
                        };
                        edgeCount = fields.length;
                        pathEdges = new int[edgeCount][];
                        for (int i = 0; i < edgeCount; i++) 
                        {
                            pathEdges[i] = new int[fieldCount];
                            System.arraycopy(fields[i], 0, pathEdges[i], 0, fieldCount);
                        }
                        break;
                    }
                    case 2: 
                    case 3: 
                    {
                        int[][] nodes = 
                        {
                            {120, -36}, {120, 36}, {216, 36}, {216, 84}, {120, 84},
                            {120, 60}, {72, 60}, {72, 24}, {24, 24}, {24, 108},
                            {72, 108}, {72, 132}, {24, 216}, {72, 216}, {216, 132}, 
                            {216, 216}, {168, 216}, {168, 180}, {120, 180}, {120, 276}, {144, 276}
                        }; 
                        nodeCount = nodes.length; 
                        pathNodes = new int[nodeCount][];
                        for (int i = 0; i < nodeCount; i++) 
                        {
                            pathNodes[i] = new int[nodeSize];
                            System.arraycopy(nodes[i], 0, pathNodes[i], 0, nodeSize);
                        }
                        // Lane 2 enters at node 0 and jumps directly to node 5, skipping nodes 1
                        // to 4. Between nodes 8 and 11 it takes nodes 12 and 13, while lane 1
                        // takes nodes 9 and 10. Both lanes end with a flagged edge into node 20.
                        int[][] fields = 
                        {
                            {0, 1, 1, 1, 0},
                            {1, 2, 1, 1, 0},
                            {2, 3, 1, 1, 0},
                            {3, 4, 1, 1, 0},
                            {4, 5, 1, 1, 0},
                            {0, 5, 2, 1, 0},
                            {5, 6, 1, 1, 0},
                            {5, 6, 2, 1, 0},
                            {6, 7, 1, 1, 0},
                            {6, 7, 2, 1, 0},
                            {7, 8, 2, 1, 0},
                            {7, 8, 1, 1, 0},
                            {8, 9, 1, 1, 0},
                            {9, 10, 1, 1, 0},
                            {10, 11, 1, 1, 0},
                            {8, 12, 2, 1, 0},
                            {12, 13, 2, 1, 0},
                            {13, 11, 2, 1, 0},
                            {11, 14, 2, 1, 0},
                            {11, 14, 1, 1, 0},
                            {14, 15, 2, 1, 0},
                            {14, 15, 1, 1, 0},
                            {15, 16, 2, 1, 0},
                            {15, 16, 1, 1, 0},
                            {16, 17, 2, 1, 0},
                            {16, 17, 1, 1, 0},
                            {17, 18, 2, 1, 0},
                            {17, 18, 1, 1, 0},
                            {18, 19, 2, 1, 0},
                            {18, 19, 1, 1, 0},
                            {19, 20, 2, 1, 1},
                            {19, 20, 1, 1, 1}
                        };
                        edgeCount = fields.length;
                        pathEdges = new int[edgeCount][];
                        for (int i = 0; i < edgeCount; i++) 
                        {
                            pathEdges[i] = new int[fieldCount];
                            System.arraycopy(fields[i], 0, pathEdges[i], 0, fieldCount);
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Draws the selected unit's title box above it during GameScreen.state 7, but only while no
     * unit is being placed.
     */
    public static void drawTooltip(Graphics g) 
    {
        int y;
        if (GameScreen.state == 7) 
        {
            if (0 <= selectedEntity && placingType < 0) 
            {
                MainCanvas.setFontMode(0);
                // The box height is one text line plus top and bottom padding. y adds the unit
                // sprite's height so that the box clears the sprite.
                int z = MainCanvas.lineHeight + MainCanvas.layoutMetrics[57] * 2;
                y = MainCanvas.sprites[UnitManager.unitSprites[selectedType][0]].getHeight(0) + z;
                
                // Board to screen: layoutMetrics[6] plus the position times layoutMetrics[8] *
                // 1000 / 240, divided by 1000. With layoutMetrics[8] at 480 the factor is 2000, so
                // board x 120 maps to layoutMetrics[6] + 240.
                int i = MainCanvas.layoutMetrics[6] + entities[selectedEntity][18] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
                int j = MainCanvas.layoutMetrics[7] + entities[selectedEntity][19] * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12] - y;
                // Same title choice as prepareTitle, which refreshed that string when the
                // selection changed.
                int text = UnitManager.unitStats[selectedType][selectedLevel][7] == 0 ? (selectedType >= UnitManager.auraStartIndex ? 106 : 103) : (selectedType >= UnitManager.auraStartIndex ? 105 : 102);
                int w = MainCanvas.getPageLength(text) + MainCanvas.layoutMetrics[56] * 2;
                int x = i - (w >> 1);
                // A box that would start above the board's top edge is moved below the unit
                // instead.
                if (j < MainCanvas.layoutMetrics[7])
                {
                    j += y + MainCanvas.layoutMetrics[57];
                }
                // The right overhang past layoutMetrics[6] + layoutMetrics[8] is subtracted first
                // and the left edge is clamped after, so on a box wider than the board the left
                // clamp wins.
                if ((x + w - MainCanvas.layoutMetrics[6] - MainCanvas.layoutMetrics[8]) > 0) 
                {
                    x -= (x + w - MainCanvas.layoutMetrics[6] - MainCanvas.layoutMetrics[8]);
                }
                if (x < MainCanvas.layoutMetrics[6])
                {
                    x = MainCanvas.layoutMetrics[6];
                }
                MainCanvas.drawPanel(g, x, j, w, z); 
                // The text is white in variant 0 or for an upgradable unit, and yellow otherwise.
                if (GameScreen.difficulty == 0 || UnitManager.unitStats[selectedType][selectedLevel][7] != 0)
                {
                    g.setColor(0xFFFFFF);
                }
                else
                {
                    g.setColor(255, 255, 0);
                }
                if (w < 104) 
                {
                    MainCanvas.drawText(g, text, x + MainCanvas.layoutMetrics[56], j + MainCanvas.layoutMetrics[57], 4);
                } 
                else 
                { 
                    // Title too wide for the box: scroll it
                    MenuController.scrollOffset--;
                    // The offset drops by one per call and jumps back to 20 once it passes minus
                    // twice the text length. For a length of 120, that happens below -240.
                    if (MenuController.scrollOffset < 0 - MainCanvas.getPageLength(text) * 2)
                    {
                        MenuController.scrollOffset = 20;
                    }
                    MainCanvas.drawText(g, text, 108 + MenuController.scrollOffset, j + MainCanvas.layoutMetrics[57], 4);
                }
            }
        }
    }

    /**
     * Draws the cursor box in mode 0 during state 7. Around a selected tower it draws only an
     * outline; otherwise it draws a filled box and, when placing, the placement range. The box is
     * 12 board units, two cells, wide and centred on the cursor's grid point.
     */
    public static void drawCursor(Graphics g) 
    {
        int max;
        int y, shade;
        if (mode != 0) 
        {
            return;
        }
        if (GameScreen.state == 7) 
        {
            // cursorBoardX * 6 converts the cell to board units before the screen scaling.
            int x = MainCanvas.layoutMetrics[6] + (cursorBoardX * 6) * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000; 
            y = MainCanvas.layoutMetrics[7] + (cursorBoardY * 6) * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12]; 
            // Pulsing outline. (frame & 7) * 45 / 2 gives angles 0 to 157, and the shade drops in
            // steps of 32. If MainCanvas.sinDegrees returns 1000 at 90, frame 4 gives 255 - 4 * 32 = 127.
            shade = 255 - (4 * MainCanvas.sinDegrees((GameScreen.animTick & 7) * 45 / 2) / 1000) * 32; 
            if (0 <= selectedEntity && placingType < 0) 
            {
                g.setColor(0x000000); 
                // The black rectangle is one pixel larger on every side than the shaded one drawn
                // over it, which gives a dark border.
                g.drawRect((x) - (6 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000) - 1, (y) - (6 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000) - 1, (6 * 2 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000) + 1, (6 * 2 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000) + 1); 
                g.setColor(shade, shade, shade);
                g.drawRect((x) - (6 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000), (y) - (6 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000), (6 * 2 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000) - 1, (6 * 2 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000) - 1);
            }
            else
            {
                int fill;
                // The range display appears only when GameScreen.tryPurchase(placingType, 2)
                // returns true. Otherwise the box is filled with 0xFF and no range is drawn.
                if (placingType >= 0 && GameScreen.tryPurchase(placingType, 2)) 
                {
                    // Range of the unit being placed: base range plus the GameScreen.towerEffects[4] percent,
                    // capped at 230, then scaled by 2432/4096. For example, 200 gives 486400 /
                    // 4096 = 118.
                    int nRadius = (UnitManager.unitStats[GameScreen.selectedIndex][0][4] + ((UnitManager.unitStats[GameScreen.selectedIndex][0][4] * GameScreen.towerEffects[4]) / 100));
                    int nl = clampRange(nRadius);
                    nl = nl * 2432 / 4096; 
                    max = nl;  
                    // Placement counts as valid only when selectAt allowed the cell and
                    // UnitManager.placeUnit, called with false as in handleAction's first check,
                    // returns a non-negative result. In that case the obstacle-shaped ring in
                    // rangeCache row 38 is drawn and the fill is 0xFF; otherwise the circle and
                    // fill are red.
                    if (canPlace && UnitManager.placeUnit(cursorBoardX, cursorBoardY, false) >= 0) 
                    {
                        drawRangeRing(g, 38, x, y); 
                        g.setColor(0xFFFFFF);
                        fill = 0xFF;
                    } 
                    else
                    {
                        g.setColor(0xFF0000);
                        fill = 0xFF0000;
                    }
                    // max is a radius, so the circle gets a diameter of max * 2 in each axis.
                    drawCircle(g, x, y, max * 2 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000, max * 2 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000);
                    g.setColor(0xFF);
                    g.setColor(fill);
                }
                else
                {
                    g.setColor(0x000000);
                    g.setColor(0xFF);
                }
                g.fillRect((x) - (6 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000), (y) - (6 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000), 6 * 2 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000, 6 * 2 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000);
                g.setColor(shade, shade, shade);
                g.drawRect((x) - (6 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000) - 1, (y) - (6 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000) - 1, (6 * 2 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000) + 1, (6 * 2 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000) + 1);
            }
        }
    }

    /**
     * Draws the unit being placed at the cursor. drawEntities calls it for the kind 7 cursor slot,
     * so the preview is sorted by depth along with the other entities.
     */
    private static void drawPlacingUnit(Graphics g) 
    { 
        if (mode != 0)
        {
            return;
        }
        int i = MainCanvas.layoutMetrics[6] + cursorBoardX * 6 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
        int j = MainCanvas.layoutMetrics[7] + cursorBoardY * 6 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12];

        // With a selection and no placement there is nothing to preview.
        if (0 <= selectedEntity && placingType < 0)
        {
            return;
        }

        // Blink the unit being placed
        if (0 <= placingType && GameScreen.tryPurchase(placingType, 2) && (GameScreen.animTick & 7) < 4) 
        {
            // The preview shows for 4 ticks of every 8, and (animTick >> 1) & 1 changes frame
            // every 2 ticks, so ticks 0 to 3 give frames 0, 0, 1, 1. Outside variant 0, type 6
            // also gets frame 1 of sprite 72 drawn beneath it.
            if (GameScreen.difficulty == 0 || placingType != 6) 
            {
                UnitManager.drawUnit(g, GameScreen.selectedIndex, (GameScreen.animTick >> 1) & 1, i, j, false);
            } 
            else 
            {
                MainCanvas.sprites[72].drawFrame(g, 1, i, j, 0);
                UnitManager.drawUnit(g, GameScreen.selectedIndex, (GameScreen.animTick >> 1) & 1, i, j, false);
            }
        }
    }

    /**
     * Draws the selected entity's ring and white range circle. A kind 1 tower adds the global
     * GameScreen.towerEffects[4] percent and its own field 30 percent; kind 8 uses the base range. For example,
     * base 100 with bonuses 20 and 10 gives 130, which scales to 130 * 2432 / 4096 = 77.
     */
    public static void drawSelectedRange(Graphics g) 
    {
        int type, level, x, y, r;
        if ((0 <= selectedEntity && placingType < 0) && (entities[selectedEntity][1] == 1 || (GameScreen.difficulty != 0 && entities[selectedEntity][1] == 8))) 
        {
            type = entities[selectedEntity][2];
            level = entities[selectedEntity][3];
            x = MainCanvas.layoutMetrics[6] + entities[selectedEntity][18] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
            y = MainCanvas.layoutMetrics[7] + entities[selectedEntity][19] * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12];
            // A kind 8 entity takes its base range with no bonus before the cap.
            if (entities[selectedEntity][1] != 1) 
            {
                r = clampRange(UnitManager.unitStats[type][level][4]);
            } 
            else
            {
                r = UnitManager.unitStats[type][level][4] + ((UnitManager.unitStats[type][level][4] * GameScreen.towerEffects[4]) / 100) + ((UnitManager.unitStats[type][level][4] * entities[selectedEntity][30]) / 100);
                r = clampRange(r);
            }
            r = r * 2432 / 4096; 

            // The obstacle-shaped ring from rangeCache is drawn first, and the plain white circle
            // is drawn over it.
            drawRangeRing(g, selectedEntity, x, y);
            g.setColor(0xFFFFFF);
            drawCircle(g, x, y, r * 2 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000, r * 2 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000);
        }
    }

    /**
     * Draws the upgrade panel for a selected kind 1 tower, or a kind 8 entity outside variant 0.
     * The panel is centred on layoutMetrics[3] and layoutMetrics[11], and its stat rows and menu
     * labels are drawn over it.
     */
    public static void drawUpgradePanel(Graphics g) 
    {
        int type, level, y;
        
        if (0 <= selectedEntity && (entities[selectedEntity][1] == 1 || (GameScreen.difficulty != 0 && entities[selectedEntity][1] == 8))) 
        { 
            type = entities[selectedEntity][2];
            level = entities[selectedEntity][3];  
            y = MainCanvas.layoutMetrics[16]; 
            boolean showNext = false;  
            // Next-level values replace the current ones only for an upgradable unit with the
            // pointer on row 0.
            if (UnitManager.unitStats[type][level][7] != 0) 
            { 
                if (menuIndex == 0) 
                { 
                    showNext = true;
                } 
            } 
            // A non-upgradable unit gets three quarters of the height: with layoutMetrics[16] at
            // 80, the panel is 80 - 20 = 60 tall.
            int[] rect = {(MainCanvas.layoutMetrics[3] - MainCanvas.layoutMetrics[71] / 2), (MainCanvas.layoutMetrics[11] - y / 2), MainCanvas.layoutMetrics[71], (UnitManager.unitStats[type][level][7] != 0 ? y : y - (y >> 2))};
            MainCanvas.drawPanel(g, rect[0], rect[1], rect[2], rect[3]);
            drawUpgradeOptions(g, type, level, rect, showNext);
            drawUpgradeLabels(g, type, level, rect);
        } 
    }

    /**
     * Draws a green circle for the next level's range of the selected entity. It reads
     * entities[selectedEntity], so a selection must exist. Type 4, and units with no positive
     * range or no next level, draw nothing.
     */
    public static void drawUpgradeRange(Graphics g, int type, int level) 
    {
        if (type == 4)
        {
            return; 
        }
        if (0 < UnitManager.unitStats[type][level][4] && level + 1 < UnitManager.unitStats[type].length) 
        {
            // Same bonus sum as drawSelectedRange but with the next level's base. Base 120 with
            // bonuses 10 and 5 gives 120 + 12 + 6 = 138, and then 138 * 2432 / 4096 = 81.
            int i = UnitManager.unitStats[type][level + 1][4] + ((UnitManager.unitStats[type][level + 1][4] * GameScreen.towerEffects[4]) / 100);
            int r = i;
            r += (UnitManager.unitStats[type][level + 1][4] * entities[selectedEntity][30]) / 100;
            r = clampRange(r);
            r = r * 2432 / 4096; 
            // Aura types outside variant 0 show the circle only while previewNextLevel is set.
            if (GameScreen.difficulty == 0 || previewNextLevel || type < UnitManager.auraStartIndex) 
            {
                g.setColor(0xFF00);
                drawCircle(g, MainCanvas.layoutMetrics[6] + entities[selectedEntity][18] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000,
                MainCanvas.layoutMetrics[7] + entities[selectedEntity][19] * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12],
                r * 2 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000,
                r * 2 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000);
            }
        }
    }

    /**
     * Lists the stat rows from statRows. A row is drawn only when its base value is positive, and
     * yPos advances one font height per drawn row. showNext switches the right-hand column from
     * current values (columns 0 and 1) to next-level values (columns 2 and 3). Rows 4 and 5 exist
     * only outside variant 0.
     */
    private static void drawUpgradeOptions(Graphics g, int type, int level, int[] rect, boolean showNext) 
    { 
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        
        int yPos = 0;

        MainCanvas.setFontMode(0); 
        // The title is 102 or 105 while the level is below the type's last level in
        // UnitManager.levelCounts, and 103 or 106 at that level; the higher number of each pair is
        // for aura types.
        MainCanvas.drawText(g, type >= UnitManager.auraStartIndex ? (level < UnitManager.levelCounts[type] - 1 ? 105 : 106) : (level < UnitManager.levelCounts[type] - 1 ? 102 : 103), x + (MainCanvas.lineHeight / 2) + (w >> 3), y + (MainCanvas.lineHeight / 2), Graphics.TOP | Graphics.LEFT);
        // The title takes two half-line steps and then one line of gap. With lineHeight 15 that is
        // 7 * 2 + 15 = 29 pixels before the first row.
        yPos += (MainCanvas.lineHeight / 2) * 2;
        yPos += MainCanvas.lineHeight;
        if (statRows[0][0] > 0) 
        { 
            MainCanvas.drawText(g, 131, x + 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.LEFT);
            // Columns 1 and 3 only decide which string id is shown, because the text itself was
            // prepared by fillStats through MainCanvas.refreshString.
            if (!showNext) 
            {
                if (statRows[0][1] > 0) 
                {
                    MainCanvas.drawText(g, 108, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT);  
                } 
                else 
                {
                    MainCanvas.drawText(g, 107, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT);  
                }
            } 
            else 
            {
                if (statRows[0][3] > 0) 
                {
                    MainCanvas.drawText(g, 110, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT); 
                } 
                else 
                {
                    MainCanvas.drawText(g, 109, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT); 
                }
            }
            yPos += MainCanvas.lineHeight; 
        }
        if (statRows[1][0] > 0) 
        {
            MainCanvas.drawText(g, 131, x + 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.LEFT);
            if (!showNext) 
            {
                if (statRows[1][1] > 0) 
                {
                    MainCanvas.drawText(g, 112, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT);  
                } 
                else 
                {
                    MainCanvas.drawText(g, 111, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT);  
                }
            } 
            else 
            {
                if (statRows[1][3] > 0) 
                {
                    MainCanvas.drawText(g, 114, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT);
                } 
                else 
                {
                    MainCanvas.drawText(g, 113, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT);
                }
            }
            yPos += MainCanvas.lineHeight; 
        } 
        // Row 2 has no bonus column, so its right-hand text depends only on showNext. In variant
        // 2, type 8 uses label 134 instead of 133.
        if (statRows[2][0] > 0) 
        {
            MainCanvas.drawText(g, GameScreen.difficulty == 2 && type == 8 ? 134 : 133, x + 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.LEFT);
            if (!showNext) 
            {
                MainCanvas.drawText(g, 115, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT); 
            } 
            else 
            {
                MainCanvas.drawText(g, 116, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT); 
            }
            yPos += MainCanvas.lineHeight; 
        } 
        // Row 3 is skipped for type 4, matching fillStats, which gives that type no range bonus.
        if (statRows[3][0] > 0 && type != 4) 
        {
            MainCanvas.drawText(g, type >= UnitManager.auraStartIndex ? 137 : 132, x + 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.LEFT);
            if (!showNext) 
            { 
                if (statRows[3][1] > 0) 
                {
                    MainCanvas.drawText(g, 118, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT); 
                } 
                else 
                {
                    MainCanvas.drawText(g, 117, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT); 
                }
            } 
            else 
            {
                if (statRows[3][3] > 0) 
                {
                    MainCanvas.drawText(g, 120, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT);
                } 
                else 
                {
                    MainCanvas.drawText(g, 119, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT);
                }
            }
            yPos += MainCanvas.lineHeight; 
        } 
        if (GameScreen.difficulty != 0) 
        {
            // Row 4 is shown only for types below UnitManager.auraStartIndex.
            if (statRows[4][0] > 0 && type < UnitManager.auraStartIndex) 
            {
                MainCanvas.drawText(g, 135, x + 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.LEFT);
                if (!showNext) 
                {
                    if (statRows[4][1] > 0) 
                    {
                        MainCanvas.drawText(g, 122, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT); 
                    } 
                    else 
                    {
                        MainCanvas.drawText(g, 121, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT); 
                    }
                } 
                else
                {
                    if (statRows[4][3] > 0) 
                    {
                        MainCanvas.drawText(g, 124, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT);
                    } 
                    else 
                    {
                        MainCanvas.drawText(g, 123, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                yPos += MainCanvas.lineHeight; 
            } 
            // Row 5 is the last row, so it does not advance yPos.
            if (statRows[5][0] > 0) 
            {
                MainCanvas.drawText(g, 136, x + 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.LEFT);
                if (!showNext) 
                {
                    MainCanvas.drawText(g, 125, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT); 
                } 
                else 
                {
                    MainCanvas.drawText(g, 126, x + w - 2 * (MainCanvas.lineHeight / 2), y + yPos, Graphics.TOP | Graphics.RIGHT); 
                }
            } 
        }
    }

    /**
     * Draws the menu rows bottom-up from the panel's lower edge. The pointer sprite sits at row
     * menuIndex counted from menuCount rows above that edge. Upgradable towers get 2 rows and
     * upgradable aura types get 4. A non-upgradable aura type gets 2, and a
     * non-upgradable tower gets none.
     */
    private static void drawUpgradeLabels(Graphics g, int type, int level, int[] rect) 
    { 
        int x = rect[0];
        int y = rect[1];
        int h = rect[3];
        
        // y becomes the panel's bottom edge minus the layoutMetrics[54] margin, and rows are
        // placed upward from there.
        y += h - MainCanvas.layoutMetrics[54];
        x += MainCanvas.sprites[18].getWidth(0) + MainCanvas.layoutMetrics[54];
        MainCanvas.setFontMode(0); 
        int fh = MainCanvas.lineHeight; 
        if (UnitManager.unitStats[type][level][7] != 0) { 
            if (UnitManager.unitStats[type][level][7] != 0) { 
               // The pointer sits at y - menuCount * fh + menuIndex * fh + fh / 2. With menuCount
               // 4, menuIndex 3 and fh 10 that is y - 5, on the bottom row.
               MainCanvas.sprites[18].drawFrame(g, 0, x, y - menuCount * fh + fh * (0 + menuIndex) + fh / 2, 0);
            }
            if (type < UnitManager.auraStartIndex) 
            {
                MainCanvas.drawText(g, 127, x + (MainCanvas.layoutMetrics[54] >> 1), y - fh * 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            else
            {
                MainCanvas.drawText(g, 128, x + (MainCanvas.layoutMetrics[54] >> 1), y - fh * 3, Graphics.BOTTOM | Graphics.LEFT);
                MainCanvas.drawText(g, 129, x + (MainCanvas.layoutMetrics[54] >> 1), y - fh * 2, Graphics.BOTTOM | Graphics.LEFT);
                MainCanvas.drawText(g, 130, x + (MainCanvas.layoutMetrics[54] >> 1), y - fh * 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            // Label 230 always takes the bottom row, which is the one handleUpgradeMenu treats as
            // closing.
            MainCanvas.drawText(g, 230, x + (MainCanvas.layoutMetrics[54] >> 1), y - fh * 0, Graphics.BOTTOM | Graphics.LEFT);
        } else if (type >= UnitManager.auraStartIndex) {
             MainCanvas.sprites[18].drawFrame(g, 0, x, y - menuCount * fh + fh * (0 + menuIndex) + fh / 2, 0);
             MainCanvas.drawText(g, 130, x + (MainCanvas.layoutMetrics[54] >> 1), y - fh * 1, Graphics.BOTTOM | Graphics.LEFT);
             MainCanvas.drawText(g, 230, x + (MainCanvas.layoutMetrics[54] >> 1), y - fh * 0, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draws the entities for one frame. collectVisible sorts the slots by depth and draws spawn
     * markers, then sparks and tower markers follow. Each slot is then drawn by kind in ascending
     * depth, so entities further down overlap those above them. Kinds 0, 3 and 5 draw nothing
     * here.
     */
    public static void drawEntities(Graphics g) 
    {
        int slot;

        if (GameScreen.difficulty != 0)
        {
            // Outside variant 0 the flag is cleared before any unit is drawn.
            UnitManager.targetFound = false;
        }
        int n = collectVisible(g); 
        GameScreen.drawSparks(g); 
        drawMarkers(g);
        for (int i = 0; i < n; i++) 
        {
            slot = drawOrder[i];
            switch (entities[slot][1]) {
                case 8:
                // Kind 8 is skipped in variant 0. Otherwise it falls through and is drawn like a
                // kind 1 tower.
                if (GameScreen.difficulty == 0) 
                {
                    break;
                }
                case 1: 
                    UnitManager.drawUnitSprite(g, entities[slot], slot);
                    break;
                case 2: 
                    // Kind 2 units are hidden in states 9 and 15, the same states in which
                    // collectVisible skips their spawn markers.
                    if (GameScreen.state == 9 || GameScreen.state == 15)
                    {
                        break;
                    }
                    WaveManager.drawUnit(g, entities[slot]);
                    // The health bar is drawn only while y is within 1..279 board units.
                    if (0 < entities[slot][19] && 280 > entities[slot][19])
                    {
                        WaveManager.drawHealthBar(g, entities[slot]); 
                    }
                    break;
                case 4: 
                    GameScreen.drawProjectileEffect(g, entities[slot]);
                    break;
                case 6: 
                    GameScreen.drawHitEffect(g, entities[slot]);
                    break;
                case 7: 
                    drawPlacingUnit(g);
                    break;
            }
        }
    }

    /**
     * Draws the selected level's preview image in the board area, using the row at variant * 4 +
     * GameScreen.selectedSlot for sprite, frame and palette. selectedSlot must be 0..3 and the
     * variant 0..2 to stay within the 12 rows.
     */
    public static void drawPreview(Graphics g) 
    { 
        int i, j, k;
        i = previewImages[GameScreen.difficulty * 4 + GameScreen.selectedSlot][0];
        j = previewImages[GameScreen.difficulty * 4 + GameScreen.selectedSlot][1];
        k = previewImages[GameScreen.difficulty * 4 + GameScreen.selectedSlot][2];
        MainCanvas.sprites[i].paletteIndex = k;
        // Clips to the board rectangle, layoutMetrics[8] by layoutMetrics[9] and centred on
        // layoutMetrics[10] and layoutMetrics[11]. The clip is set back to the full screen after
        // drawing.
        g.setClip(MainCanvas.layoutMetrics[10] - (MainCanvas.layoutMetrics[8] >> 1), MainCanvas.layoutMetrics[11] - (MainCanvas.layoutMetrics[9] >> 1), MainCanvas.layoutMetrics[8], MainCanvas.layoutMetrics[9]);
        MainCanvas.sprites[i].drawFrame(g, j, MainCanvas.layoutMetrics[10], MainCanvas.layoutMetrics[11] + MainCanvas.layoutMetrics[12], 0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Picks each kind 1 tower whose type has flag bit 0x1 at level 0. UnitManager.drawMarker is
     * called for it only when its scaled fields 18 and 19 differ from its scaled fields 13 and 14.
     */
    public static void drawMarkers(Graphics g) 
    {
        int x, y;
        for (int i = 0; i < 38; i++) 
        { 
            if (entities[i][1] == 1) 
            { 
                int type = entities[i][2];
                if ((UnitManager.unitStats[type][0][5] & 0x0001) != 0) 
                {
                    x = entities[i][18]; 
                    y = entities[i][19];
                    if (MainCanvas.layoutMetrics[6] + x * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000 != MainCanvas.layoutMetrics[6] + entities[i][13] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000 || MainCanvas.layoutMetrics[6] + y * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000 != MainCanvas.layoutMetrics[6] + entities[i][14] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000) 
                    {
                        UnitManager.drawMarker(g, entities[i][18], entities[i][19], type);
                    }
                } 
            }
        } 
    }

    /**
     * diameterX and diameterY are the horizontal and vertical diameters. Dividing by 2000
     * combines the 1000 scale of cos/sin with halving to a radius; for example, diameterX = 100
     * at angle 0 gives x + 50. The outline is 20 lines of 18 degrees each.
     */
    private static void drawCircle(Graphics g, final int x, final int y, final int diameterX, final int diameterY) 
    {
        final int segments = 20;

        // Start at the last segment's angle so the outline closes
        int x1 = (x + (diameterX * MainCanvas.cosDegrees(342) / 2000));
        int y1 = (y + (diameterY * MainCanvas.sinDegrees(342) / 2000));

        for (int s = 0; s < segments; s++) 
        {
            // Segment s uses angle s * 18, so s = 5 gives 90 degrees.
            int x2 = (x + (diameterX * MainCanvas.cosDegrees(s * 360 / segments) / 2000));
            int y2 = (y + (diameterY * MainCanvas.sinDegrees(s * 360 / segments) / 2000));
            g.drawLine(x1, y1, x2, y2);

            x1 = x2;
            y1 = y2;
        }
    }

    /**
     * Opens the upgrade menu for a selected entity of kind 1 or 8: it leaves cursor mode, fills
     * statRows, picks the row count and moves to state 8. fillStats reads selectedType and
     * selectedLevel, so setMode(0) or handleAction must have set them for this selection.
     */
    private static void openUpgradeMenu() 
    {
        if (0 <= selectedEntity) 
        {
            if (entities[selectedEntity][1] == 1 || entities[selectedEntity][1] == 8) 
            { 
                // Mode 2 stops drawCursor and drawPlacingUnit from drawing and clears
                // lastSelected, so the next setMode(0) copies the selection again.
                setMode(2); 
                fillStats(); 
                if (UnitManager.unitStats[selectedType][selectedLevel][7] != 0) 
                { 
                    // The price of the next level comes from GameScreen.unitCost.
                    upgradeCost = GameScreen.unitCost(selectedType, selectedLevel + 1);
                    MainCanvas.refreshString(selectedType >= UnitManager.auraStartIndex ? 128 : 127);
					
                    // Row counts come from layoutMetrics: [49] and [51] for upgradable towers and
                    // aura types, and [50] and [52] for the others.
                    menuCount = (selectedType >= UnitManager.auraStartIndex ? MainCanvas.layoutMetrics[51] : MainCanvas.layoutMetrics[49]);
                } 
                else 
                { 
                    menuCount = (selectedType >= UnitManager.auraStartIndex ? MainCanvas.layoutMetrics[52] : MainCanvas.layoutMetrics[50]);
                }
                // The pointer starts on the last row, the closing row in handleUpgradeMenu.
                menuIndex = menuCount - 1;
                GameScreen.changeState(8);
            }
            MenuController.setHighlight(2, 0);
        } 
    }

    /**
     * Fills statRows for the selected entity from UnitManager.unitStats. Rows 0..3 come from
     * fields 1..4, row 4 from field 6 through inverseRate, and row 5 from
     * UnitManager.rewardPercents for type 5. Each refreshString call prepares one string id that
     * drawUpgradeOptions will show.
     */
    private static void fillStats() 
    {
        // A non-zero field 7 means a next level exists at selectedLevel + 1, which the next-level
        // columns read.
        boolean bUpgradable = (UnitManager.unitStats[selectedType][selectedLevel][7] != 0);

        // Every cell is zeroed first, because rows skipped below must read as 0 to stay hidden.
        for (int i = 0; i < 6; i++) 
        {
            if (statRows[i] != null) 
            {
                for (int j = 0; j < 4; j++) 
                {
                    statRows[i][j] = 0;
                }
            }
        }
        statRows[0][0] = UnitManager.unitStats[selectedType][selectedLevel][1];
        if (statRows[0][0] > 0) 
        {
            if (entities[selectedEntity][29] != 0) 
            {
                // The bonus is the base times the entity's percentage in field 29. A base of 40
                // with 25 percent gives 10.
                statRows[0][1] = (statRows[0][0] * entities[selectedEntity][29]) / 100;  
                MainCanvas.refreshString(108);
            } 
            else 
            {
                MainCanvas.refreshString(107);
            }
            if (bUpgradable) 
            {
                statRows[0][2] = UnitManager.unitStats[selectedType][selectedLevel + 1][1];
                if (entities[selectedEntity][29] != 0) 
                {
                    statRows[0][3] = (statRows[0][2] * entities[selectedEntity][29]) / 100;  
                    MainCanvas.refreshString(110);
                } 
                else 
                {
                    MainCanvas.refreshString(109);
                }
            }
        }
        statRows[1][0] = UnitManager.unitStats[selectedType][selectedLevel][2];
        if (statRows[1][0] > 0) 
        {
            if (entities[selectedEntity][29] != 0) 
            {
                statRows[1][1] = (statRows[1][0] * entities[selectedEntity][29]) / 100;  
                MainCanvas.refreshString(112);
            } 
            else 
            {
                MainCanvas.refreshString(111);
            }
            if (bUpgradable) 
            {
                statRows[1][2] = UnitManager.unitStats[selectedType][selectedLevel + 1][2];
                if (entities[selectedEntity][29] != 0) 
                {
                    statRows[1][3] = (statRows[1][2] * entities[selectedEntity][29]) / 100;  
                    MainCanvas.refreshString(114);
                } 
                else 
                {
                    MainCanvas.refreshString(113);
                }
            }
        }
        statRows[2][0] = UnitManager.unitStats[selectedType][selectedLevel][3];
        if (statRows[2][0] > 0) 
        {
            MainCanvas.refreshString(115);
            if (bUpgradable) 
            {
                statRows[2][2] = UnitManager.unitStats[selectedType][selectedLevel + 1][3];
                MainCanvas.refreshString(116);
            }
        }
        // The range row uses the entity's field 30 as its percentage, and row 4 uses field 31.
        statRows[3][0] = UnitManager.unitStats[selectedType][selectedLevel][4];
        if (statRows[3][0] > 0 && selectedType != 4) 
        {
            if (entities[selectedEntity][30] != 0) 
            {
                // Bonus range, kept within the 230 cap
                int max = 230 - statRows[3][0];
                // The bonus is clamped to 0..230 - base, so base plus bonus never exceeds the cap
                // used by clampRange. For example, base 200 with 30 percent gives 60, which is
                // cut to 30.
                statRows[3][1] = (statRows[3][0] * entities[selectedEntity][30]) / 100;
                statRows[3][1] = (statRows[3][0] * entities[selectedEntity][30]) / 100 < 0 ? 0 : statRows[3][1] > max ? max : statRows[3][1];
                MainCanvas.refreshString(118);
            } 
            else 
            {
                MainCanvas.refreshString(117);
            }
            if (bUpgradable) 
            { 
                statRows[3][2] = UnitManager.unitStats[selectedType][selectedLevel + 1][4];
                if (entities[selectedEntity][30] != 0) 
                {
                    int max = 230 - statRows[3][2];
                    statRows[3][3] = (statRows[3][2] * entities[selectedEntity][30]) / 100;
                    statRows[3][3] = (statRows[3][2] * entities[selectedEntity][30]) / 100 < 0 ? 0 : statRows[3][3] > max ? max : statRows[3][3];
                    MainCanvas.refreshString(120);
                } 
                else 
                {
                    MainCanvas.refreshString(119);
                }
            }
        }
        if (GameScreen.difficulty != 0) 
        {
            // Row 4 shows 1000 divided by field 6, so a value of 250 gives 4.
            statRows[4][0] = inverseRate(UnitManager.unitStats[selectedType][selectedLevel][6]);
            if (statRows[4][0] > 0 && selectedType < UnitManager.auraStartIndex) 
            {
                if (entities[selectedEntity][31] != 0) 
                {
                    statRows[4][1] = (statRows[4][0] * entities[selectedEntity][31]) / 100;
                    MainCanvas.refreshString(122);
                } 
                else 
                {
                    MainCanvas.refreshString(121);
                }
                if (bUpgradable) 
                { 
                    statRows[4][2] = inverseRate(UnitManager.unitStats[selectedType][selectedLevel + 1][6]);
                    if (entities[selectedEntity][31] != 0) 
                    {
                        statRows[4][3] = (statRows[4][2] * entities[selectedEntity][31]) / 100;
                        MainCanvas.refreshString(124);
                    } 
                    else 
                    {
                        MainCanvas.refreshString(123);
                    }
                }
            }
            // Row 5 applies only to type 5 and is read from UnitManager.rewardPercents by level.
            if (selectedType == 5) 
            {
                statRows[5][0] = UnitManager.rewardPercents[selectedLevel];
                MainCanvas.refreshString(125);
                if (bUpgradable) 
                { 
                    statRows[5][2] = UnitManager.rewardPercents[selectedLevel + 1];
                    MainCanvas.refreshString(126);
                }
            }
        }
    }

    /**
     * Integer division of 1000 by rate: 300 gives 3, and any rate above 1000 gives 0, which keeps
     * row 4 hidden. A rate of 0 throws ArithmeticException.
     */
    private static int inverseRate(int rate)
    {
        int inverseRate;
        inverseRate = 1000 / rate;
       
        return inverseRate; 
    }

    /**
     * Handles one frame of menu input. It returns true on the last row, the 8192 key, or a
     * completed upgrade. MenuController.skipCount counts down once per call, and up and down are
     * ignored until it reaches 0.
     */
    public static boolean handleUpgradeMenu() 
    {
        boolean ent = false;
        if (MenuController.skipCount > 0)
        {
            MenuController.skipCount--;
        }
        if (MainCanvas.wasPressed(131076L, 131136L) && MenuController.skipCount <= 0) 
        { 
            if (menuCount > 1) 
            { 
                MenuController.setHighlight(2, 0); 
                // Up moves one row with wrap-around. From row 0 of 4, (4 + 0 - 1) % 4 = 3.
                menuIndex = (menuCount + menuIndex - 1) % menuCount;
            }
        } 
        else if (MainCanvas.wasPressed(262400L, 262160L) && MenuController.skipCount <= 0) 
        { 
            if (menuCount > 1) 
            { 
                MenuController.setHighlight(2, 0); 
                // Down wraps the other way. From row 3 of 4, (4 + 3 + 1) % 4 = 0.
                menuIndex = (menuCount + menuIndex + 1) % menuCount;
            }
        }
        else if (MainCanvas.wasPressed(16416L, 16416L)) 
        { 
            // With the aura menu's layoutMetrics[51] rows, menuCount - (count - 1) is always row
            // 1, which previews the next level, and the branch below picks row 2, which previews
            // the current one.
            if (GameScreen.difficulty != 0 && menuCount == MainCanvas.layoutMetrics[51] && menuIndex == menuCount - (MainCanvas.layoutMetrics[51] - 1)) 
            { 
                previewNextLevel = true;
                UnitManager.startAuraPreview();
            }
            else if (GameScreen.difficulty != 0 && menuCount == MainCanvas.layoutMetrics[51] && menuIndex == menuCount - (MainCanvas.layoutMetrics[51] - 2)) 
            { 
                previewNextLevel = false;
                UnitManager.startAuraPreview();
            }
            else if (GameScreen.difficulty != 0 && menuCount == MainCanvas.layoutMetrics[52] && menuIndex == menuCount - (MainCanvas.layoutMetrics[52] - 0) && entities[selectedEntity][1] == 8) 
            { 
                previewNextLevel = false;
                UnitManager.startAuraPreview();
            }
            else if (menuIndex == menuCount - 1) 
            { 
                ent = true;
            }
            else
            {
                // Any remaining row attempts the upgrade, and its result becomes the return value.
                ent = tryUpgrade();
            }
        }
        else if (MainCanvas.wasPressed(8192L, 8192L)) 
        {
            ent = true;
        }
        return ent;
    }

    /**
     * Upgrades the selected entity when money covers the next level's field 0. GameScreen.tickCountdown runs
     * before any change, the level and title are updated next, and money is deducted last. Returns
     * false when nothing changed.
     */
    private static boolean tryUpgrade() 
    {
        int[] nextStats;
        int type, level;

        if (0 <= selectedEntity && (entities[selectedEntity][1] == 1 || (GameScreen.difficulty != 0 && entities[selectedEntity][1] == 8))) 
        { 
            type = entities[selectedEntity][2];
            level = entities[selectedEntity][3];
            if (UnitManager.unitStats[type][level][7] != 0) 
            { 
                // Field 0 of the next level's stats is its price. With 150 gold and a price of 120
                // the upgrade goes ahead and 30 gold remains.
                nextStats = UnitManager.unitStats[type][level + 1];
                if (GameScreen.gold >= nextStats[0]) 
                {    
                    GameScreen.tickCountdown();  
                    GameScreen.pushMessage(99);
                    
                    // The level rises before prepareTitle so that the title and
                    // UnitManager.showRange see the new level.
                    entities[selectedEntity][3]++;
                    selectedLevel = entities[selectedEntity][3];
                  
                    prepareTitle();  
                    GameScreen.resetRequested = true;
                    if (GameScreen.difficulty != 0) 
                    {
                        // The argument is true only for a kind 8 entity whose type is
                        // UnitManager.auraStartIndex + 1.
                        UnitManager.updateTowers(entities[selectedEntity][1] == 8 && type == UnitManager.auraStartIndex + 1);
                    }
                    UnitManager.showRange(entities[selectedEntity]);
                          
                    GameScreen.addGold(-1 * nextStats[0]);
                    return true;
                } 
                else 
                {
                    GameScreen.pushMessage(100);
                }
            } 
        }

        return false;
    }
    
    /**
     * Returns the first slot in [from, to) whose kind is 0, or -2 when all are taken. An empty
     * range (from >= to) also gives -2.
     */
    public static int findFreeSlot(int from, int to) 
    { 
        int k;
        for (k = from; k < to; k++) 
        {
            if (entities[k][1] == 0) 
            {
                return k;
            }
        }
        return -2;
    }

    /**
     * Resets one slot and gives it a kind and position. Field 0 holds the slot's own index, and
     * field 20, the depth sorted by collectVisible, starts out equal to y.
     */
    public static void initEntity(int index, int type, int x, int y) 
    {
        if (entities[index] != null) 
        {
            for (int i = 0; i < 36; i++) 
            {
                entities[index][i] = 0;
            }
        }
        entities[index][0] = index;
        entities[index][0 + 1] = type;  
        entities[index][18] = x;  
        entities[index][19] = y;
        entities[index][20] = y; 
    }

    /**
     * True only while nothing is being placed and GameScreen.waveRunning is set.
     */
    public static boolean isRunning() 
    {
        boolean ent = false;
        if (placingType < 0) 
        { 
            if (GameScreen.waveRunning)
            {
                ent = true;
            }
        }
        return ent;
    }

    /**
     * One game step. With battleMode 2, GameScreen.stateTimer gets an extra increment while running and not placing.
     * Towers run over slots 0..entityCount-1, so entityCount must stay within 38.
     */
    public static void update() 
    {
        if (GameScreen.battleMode == 2 && GameScreen.waveRunning && placingType < 0)  { GameScreen.stateTimer++;}

        for (int i = 0; i < 0 + entityCount; i++) 
        { 
            if (entities[i][1] == 1) 
            { 
                UnitManager.updateUnit(entities[i], i);
            }
        }
        // Enemy slots 38..67 move only while isRunning is true and GameScreen.frozen is false.
        for (int i = 38; i < 68; i++) 
            if (entities[i][1] != 0) 
                if (isRunning() && !GameScreen.frozen) 
                {
                    WaveManager.updateUnit(entities[i]);
                }
        
        // Shots and effects in slots 69..106 pause while a unit is being placed. Kinds 4 and 5 are
        // updated as projectiles with their slot index, and kind 6 as hit effects.
        if (placingType < 0) 
        {
            for (int i = 69; i < 107; i++) 
            {
                if (entities[i][1] == 4 || entities[i][1] == 5) 
                { 
                    GameScreen.updateProjectile(entities[i], i);
                } 
                else if (entities[i][1] == 6) 
                { 
                    GameScreen.updateHitEffect(entities[i]);
                }
            }
        }
         
        // Freeze and spark timers advance on every step, placing or not.
        GameScreen.tickFreeze(); 
        GameScreen.updateSparks();
    }

    // Orders the active entity slots by their depth value (field 20) for drawing
    private static int collectVisible(Graphics g) 
    { 
        int count = 0;
        // Tower slots below entityCount enter the heap whatever their kind, and drawEntities'
        // switch skips kind 0.
        for (int i = 0; i < 0 + entityCount; i++) 
        { 
            // Each slot is appended and sifted up, so drawOrder[0..count-1] stays a max-heap on
            // field 20.
            drawOrder[count] = i; 
            siftUp(0, count++);
        }
        for (int i = 38; i < 68; i++) 
        {
            if (entities[i][1] != 0) 
            {
                if (GameScreen.state != 9 && GameScreen.state != 15) 
                {
                    // Spawn markers are drawn here during collection, which drawEntities runs
                    // before GameScreen.drawSparks.
                    WaveManager.drawSpawnMarker(g, entities[i]);
                }
                    drawOrder[count] = i;
                    siftUp(0, count++);
            }
        }
        for (int i = 68; i < 107; i++) 
        {
            if (entities[i][1] != 0) 
            { 
                drawOrder[count] = i;
                siftUp(0, count++);
            }
        }

        // heapSort turns the heap into ascending order, so the entity with the largest depth is
        // drawn last.
        heapSort(count);

        return count; 
    }

    private static void swapSlots(int a, int b)
    {
        int v = drawOrder[a];
        drawOrder[a] = drawOrder[b];
        drawOrder[b] = v;
    }

    /**
     * Moves drawOrder[i] towards the root while its parent has a smaller field 20, never climbing
     * above index wallLen. For example, depth 50 inserted at index 3 under parent index 1 with
     * depth 30 swaps with it, then is compared with index 0.
     */
    private static void siftUp(int wallLen, int i) 
    {
        int parent;
        while (i > wallLen) 
        {
            parent = (i - 1) / 2;

            if (entities[drawOrder[parent]][20] >= entities[drawOrder[i]][20]) 
            { 
                return;
            }

            swapSlots(parent, i);

            i = parent; 
        }
    }

    /**
     * Restores the max-heap from root downward over indices 0..k inclusive. It swaps with the
     * larger child while that child's field 20 exceeds the root's.
     */
    private static void siftDown(int startIndex, final int k) 
    {
        int root = startIndex;
        int leftKid;
        int element2Swap;
        while ((leftKid = (2 * root + 1)) <= k) 
        {
            element2Swap = leftKid;

            // The right child at leftKid + 1 is considered only when it is within k.
            if (element2Swap < k && entities[drawOrder[element2Swap]][20] < entities[drawOrder[element2Swap + 1]][20]) 
            { 
                element2Swap++;
            }

            if (entities[drawOrder[root]][20] >= entities[drawOrder[element2Swap]][20]) 
            { 
                return;
            }

            swapSlots(root, element2Swap);

            root = element2Swap; 
        }
    }

    /**
     * In-place heap sort on the max-heap already built in drawOrder[0..n-1]. The largest entry is
     * swapped to the end and the heap shrinks by one, which leaves field 20 ascending. For n of 0
     * or 1 nothing moves.
     */
    private static void heapSort(int n) 
    {
        int i;

        i = n - 1;
        while (i > 0) 
        {
            swapSlots(i, 0);
            i--;
            siftDown(0, i);
        }
    }

    /**
     * Zeroes GameScreen.sightedCount every time. A full reset also zeroes rewardUnitLevel,
     * empties the message queue and clears enemies and effects, leaving towers and the cursor.
     * The wave is then placed by WaveManager.spawnWave.
     */
    public static void resetRound(boolean reset) 
    { 
        GameScreen.sightedCount = 0;
        if (reset) 
        { 
            GameScreen.rewardUnitLevel = 0;
            GameScreen.messageCount = 0;
            GameScreen.lastMessageY = -1000;
			
            clearEffects();
        }
        WaveManager.spawnWave();
    }
    
    /**
     * Caps a range at 230 and leaves smaller or negative values unchanged, so 250 gives 230 and
     * 180 stays 180.
     */
    public static int clampRange(int i)
    {
        int n = i;
        if (i > 230)
        {
            n = 230;  
        }
        return n;
    }
    
    /**
     * Puts the cursor back at cell (20, 20) with nothing being placed and no hold timer. It parks
     * the pointer 5 pixels right of the board's lower-right corner and rebuilds slot 68 as the
     * kind 7 cursor entity.
     */
    public static void resetCursor() 
    {
        mode = -1;
        pointerX = MainCanvas.layoutMetrics[6] + MainCanvas.layoutMetrics[8] + 5;  
        pointerY = MainCanvas.layoutMetrics[7] + MainCanvas.layoutMetrics[9]; 
        cursorBoardX = 20;
        cursorBoardY = 20;
        placingType = -1;
        holdStart = 0L;  
        // setMode(1) clears lastSelected. The mode stays non-zero, so the cursor is not drawn
        // until setMode(0) is called.
        setMode(1);
        // selectAt runs directly so that selectedEntity and canPlace match the new cell even
        // though the mode is not 0.
        selectAt(cursorBoardX, cursorBoardY);
        initEntity(68, 7, 0, 0);
        // The depth is the cursor row in board units, 20 * 6 = 120, the same value moveCursor
        // keeps in mode 0.
        entities[68][20] = cursorBoardY * 6;
    }

    /**
     * Refreshes the title string for selectedType and selectedLevel: 103 or 106 when field 7 is 0,
     * and 102 or 105 when it is not, the higher of each pair for aura types.
     */
    private static void prepareTitle() 
    {
        int text;
        text = UnitManager.unitStats[selectedType][selectedLevel][7] == 0 ? (selectedType >= UnitManager.auraStartIndex ? 106 : 103) : (selectedType >= UnitManager.auraStartIndex ? 105 : 102);
        MainCanvas.refreshString(text);
    }
    
    /**
     * Sets the cursor mode. Mode 0 recomputes the pointer target from the cursor cell and reruns
     * selectAt, then copies the type and level and refreshes the title only when the selection
     * changed. Any other mode clears lastSelected so that the next return to mode 0 copies again.
     */
    public static void setMode(int m) 
    {
        mode = m;
        if (mode == 0) 
        { 
            targetX = MainCanvas.layoutMetrics[6] + cursorBoardX * 6 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
            targetY = MainCanvas.layoutMetrics[7] + cursorBoardY * 6 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12];
            selectAt(cursorBoardX, cursorBoardY);
            // The lastSelected test avoids refreshing the title each time the cursor moves while
            // the same tower stays selected.
            if (0 <= selectedEntity && placingType < 0 && lastSelected != selectedEntity) 
            {  
                selectedType = entities[selectedEntity][2]; 
                selectedLevel = entities[selectedEntity][3];
                prepareTitle();
                lastSelected = selectedEntity;
            }
        }
        else
        {
            lastSelected = -1;
        }
    }

    /**
     * On the confirm key, while placing, it tries to check, buy and place the unit. Otherwise it
     * opens the upgrade menu for a selection or the build menu when nothing is selected.
     */
    public static void handleAction() 
    {
        if (MainCanvas.wasPressed(16416L, 16416L)) 
        { 
            if (placingType >= 0) 
            {
                if (canPlace) 
                { 
                    int type;
                    // The call with false checks the cell without placing, and the purchase and
                    // the call with true follow only after it passes. A result of -2 or lower
                    // shows message 98, while -1 shows nothing.
                    if ((type = UnitManager.placeUnit(cursorBoardX, cursorBoardY, false)) >= 0) 
                    {
                        if (GameScreen.tryPurchase(placingType, 0)) 
                        { 
                            if (UnitManager.placeUnit(cursorBoardX, cursorBoardY, true) >= 0) 
                            {  
                                // GameScreen.tickCountdown runs before the new unit is selected so the
                                // selection reflects the placed tower.
                                GameScreen.tickCountdown();  
                                selectAt(cursorBoardX, cursorBoardY);  
                                selectedType = placingType; 
                                selectedLevel = 0;
                                prepareTitle();
                                MainCanvas.refreshString(97);
                                GameScreen.pushMessage(97);
                            }
                        } 
                        else 
                        {
                            GameScreen.pushMessage(96);
                        } 
                    } 
                    else 
                    {
                        if (type <= -2)
                        {
                            GameScreen.pushMessage(98);
                        }
                    } 

                    // Placing ends after any attempt on a placeable cell, whether or not a unit
                    // was bought.
                    placingType = -1;
                    GameScreen.updateSoftKeys();
                } 
                else 
                {    
                    // On a cell that selectAt rejected, message 96 is shown and placing continues.
                    GameScreen.pushMessage(96);
                }
            } 
            else 
            { 
                if (0 <= selectedEntity)
                {
                    openUpgradeMenu(); 
                }
                else 
                {
                    GameScreen.openBuildMenu();
                }
            }
        } 
    }

    /**
     * Reads four direction key pairs and turns them into a cell step of -3..3 on each axis, which
     * it passes to moveCursor. A press reported by MainCanvas.wasPressed moves one cell. A key
     * reported by MainCanvas.wasSeen moves one cell per call, or three once the hold timer passes
     * one second.
     */
    public static void handleCursorKeys() 
    {
        int xChange = 0;
        int yChange = 0;
        if (MainCanvas.wasPressed(32784L, 32772L) || 
            MainCanvas.wasPressed(65600L, 65792L) || 
            MainCanvas.wasPressed(131076L, 131136L) || 
            MainCanvas.wasPressed(262400L, 262160L)) 
        {
            // Any new press restarts the hold timer.
            holdStart = MainCanvas.frameStartMillis;
        }
        // Holding a direction for over a second moves the cursor faster
        boolean bFaster = (holdStart > 0L && MainCanvas.frameStartMillis - holdStart > 1000L); 
        // Opposite keys cancel each other, because each branch requires the opposite direction not
        // to be pressed or seen.
        if (MainCanvas.wasPressed(32784L, 32772L) && !MainCanvas.wasPressed(65600L, 65792L)) 
        {
            // A new press always moves a single cell, even when bFaster is set.
            xChange = -1;
        }
        else if (MainCanvas.wasSeen(32784L, 32772L) && !MainCanvas.wasSeen(65600L, 65792L)) 
        {
            xChange = -1;
            if (bFaster)
            {
                xChange = -3;
            }
        }
        else if (MainCanvas.wasPressed(65600L, 65792L) && !MainCanvas.wasPressed(32784L, 32772L)) 
        {
            xChange = 1;
        }
        else if (MainCanvas.wasSeen(65600L, 65792L) && !MainCanvas.wasSeen(32784L, 32772L)) 
        {
            xChange = 1;
            if (bFaster)
            {
                xChange = 3;
            }
        }
        if (MainCanvas.wasPressed(131076L, 131136L) && !MainCanvas.wasPressed(262400L, 262160L)) 
        {
            yChange = -1;
        }
        else if (MainCanvas.wasSeen(131076L, 131136L) && !MainCanvas.wasSeen(262400L, 262160L)) 
        {
            yChange = -1;
            if (bFaster)
            {
                yChange = -3;
            }
        }
        else if (MainCanvas.wasPressed(262400L, 262160L) && !MainCanvas.wasPressed(131076L, 131136L)) 
        {
            yChange = 1;
        }
        else if (MainCanvas.wasSeen(262400L, 262160L) && !MainCanvas.wasSeen(131076L, 131136L)) 
        {
            yChange = 1;
            if (bFaster)
            {
                yChange = 3;
            }
        }
        // When a key is released the timer stops. It restarts from this frame if another direction
        // key is still held, so the faster speed needs another full second.
        if (MainCanvas.isReleased(32784L, 32772L) || 
            MainCanvas.isReleased(65600L, 65792L) || 
            MainCanvas.isReleased(131076L, 131136L) || 
            MainCanvas.isReleased(262400L, 262160L)) 
        {
            holdStart = 0L; 
            if (MainCanvas.isHeld(32784L, 32772L) ||
                MainCanvas.isHeld(65600L, 65792L) || 
                MainCanvas.isHeld(131076L, 131136L) || 
                MainCanvas.isHeld(262400L, 262160L)) 
            {
                holdStart = MainCanvas.frameStartMillis;
            }
        }
        moveCursor(xChange, yChange);
    }

    /**
     * Applies a step in mode 0, clamping the cell to columns 2..38 and rows 2..37, then eases the
     * pointer and updates the cursor entity's depth. In other modes the step is ignored but the
     * pointer still eases.
     */
    private static void moveCursor(int xm, int ym) 
    { 
        final int cursorOldX = cursorBoardX;
        final int cursorOldY = cursorBoardY;
        if (xm != 0 || ym != 0) 
        { 
            if (mode == 0) 
            { 
                // For example, column 37 plus 3 is clamped to 38.
                cursorBoardX = (cursorBoardX + xm) < 2 ? 2 : ((cursorBoardX + xm) > 38 ? 38 : cursorBoardX + xm);
                cursorBoardY = (cursorBoardY + ym) < 2 ? 2 : ((cursorBoardY + ym) > 37 ? 37 : cursorBoardY + ym);  
                if (cursorOldX != cursorBoardX || cursorOldY != cursorBoardY) 
                {
                    // setMode(mode) recomputes the target and the selection only when the cell
                    // really changed.
                    setMode(mode); 
                } 
            }
        } 
        // Ease the pointer halfway towards its target each step
        pointerX = (pointerX + ((targetX - pointerX) >> 1));
        // With the pointer at 100 and the target at 140, successive calls give 120, 130 and 135.
        pointerY = (pointerY + ((targetY - pointerY) >> 1));   
        // In mode 0 the cursor sorts by its cell row in board units, and otherwise by the
        // pointer's screen y.
        entities[68][20] = mode == 0 ? (cursorBoardY * 6) : pointerY;

        if (xm != 0 || ym != 0) 
        {
            // UnitManager.showSelectedRange runs whenever a step was requested, even if clamping
            // kept the cell.
            UnitManager.showSelectedRange();
        }
    }

    public static void drawPointer(Graphics g) 
    {
        MainCanvas.sprites[80].drawFrame(g, 38, pointerX, pointerY, 0);
    }
    
    /**
     * Allocates per-map buffers after freeRanges and resets obstacleCount. obstacleCells holds at
     * most 200 tiles of kind 2 or 3, and loadMap does not check that bound. rangeCache has 39
     * rows: tower slots 0..37 plus row 38 for the unit being placed. Each row has 20 segments.
     */
    public static void allocRanges() 
    {
        obstacleCount = 0;
        freeRanges();
        obstacleCells = new int[200][];
        for (int i = 0; i < 200; i++) 
        {
            obstacleCells[i] = new int[3];
            if (obstacleCells[i] != null) 
            {
                for (int j = 0; j < 3; j++) 
                {
                    obstacleCells[i][j] = 0;
                }
            }
        }
        
        rangeCache = new int[39][]; 
        for (int i = 0; i < 39; i++) 
        {
            rangeCache[i] = new int[20]; 
            if (rangeCache[i] != null) 
            {    
                for (int j = 0; j < 20; j++) 
                {
                    rangeCache[i][j] = 0;
                }
            }
        }

        rangeBuffer = new int[20];
        if (rangeBuffer != null) 
        {
            for (int i = 0; i < 20; i++) 
            {
                rangeBuffer[i] = 0;
            }
        }
    }
    
    /**
     * Drops rangeBuffer, obstacleCells and rangeCache, skipping buffers that are already null.
     * allocRanges calls it first, so each map load starts with new buffers.
     */
    public static void freeRanges() 
    {
        rangeBuffer = null;
        if (obstacleCells != null) 
        {
            for (int i = 0; i < 200; i++) 
            {
                if (obstacleCells[i] != null) 
                {
                    obstacleCells[i] = null;
                }
            }
            obstacleCells = null;
        }
        
        if (rangeCache != null)
        {
            for (int i = 0; i < 39; i++) 
            {
                if (rangeCache[i] != null) 
                {
                    rangeCache[i] = null;
                }
            }
            rangeCache = null;
        }
    }

    /**
     * Draws rangeCache[entity] as a yellow 20-sided outline around a screen point. Entity 38 takes
     * GameScreen.selectedIndex as its type. The type test matches computeRange, so only rows that
     * method fills are drawn.
     */
    private static void drawRangeRing(Graphics g, int entity, int boardXS, int boardYS) 
    {
        int i, type, flags;
        int px, py, cx, cy;
        type = entity < 38 ? entities[entity][2] : GameScreen.selectedIndex;
        flags = UnitManager.unitStats[type][0][5];
        
           if (GameScreen.difficulty == 0)
           {
               if ((flags & 0x00000001) == 0)
               {
                   return;
               }
           }
           else
           {
               if ((flags & 0x4) != 0 || (type >= UnitManager.auraStartIndex))
               {
                   return;
               }
           }
        
        g.setColor(0xFFFF00);
        // Each radius is turned into a point by cos * r / 1000 and then the board-to-screen
        // factor. Starting from segment 19, at 342 degrees, closes the outline.
        px = boardXS + MainCanvas.cosDegrees(342) * rangeCache[entity][20 - 1] / 1000 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
        py = boardYS + MainCanvas.sinDegrees(342) * rangeCache[entity][20 - 1] / 1000 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000;
        
        for (i = 0; i < 20; i++) 
        {
            cx = boardXS + MainCanvas.cosDegrees(i * 360 / 20) * rangeCache[entity][i] / 1000 * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
            cy = boardYS + MainCanvas.sinDegrees(i * 360 / 20) * rangeCache[entity][i] / 1000 * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000;
            g.drawLine(px, py, cx, cy);
            px = cx;
            py = cy;
        }
    }
    
    /**
     * Returns the squared radius of the entity's range segment facing (x, y), for comparison with
     * a squared distance. Types without a shaped ring return Integer.MAX_VALUE, which no squared
     * distance exceeds.
     */
    public static int rangeSquared(int entity, int x, int y)
    { 
        int i, type, flags, a;
        type = entities[entity][2];
        flags = UnitManager.unitStats[type][0][5];
        
           if (GameScreen.difficulty == 0)
           {
               if ((flags & 0x00000001) == 0)
               {
                   return Integer.MAX_VALUE;
               }
           }
           else
           {
               if ((flags & 0x4) != 0 || (type >= UnitManager.auraStartIndex))
               {
                   return Integer.MAX_VALUE;
               }
           }
        
        a = MainCanvas.angleOf(x, y); 
        // Nearest of the 20 range segments for this angle
        i = (a * 20 + 180) / 360 % 20;

        // For an angle of 100 degrees, (2000 + 180) / 360 = 6, which is segment 6 at 108 degrees.
        // An angle of 355 gives 20, which % 20 wraps to segment 0.
        return rangeCache[entity][i] * rangeCache[entity][i];
    }

    /**
     * Fills rangeCache[entity] with 20 radii at 18 degree steps, starting from range and
     * shortening each one towards listed obstacles. An entity of 38 or more reads its type from
     * GameScreen.selectedIndex, so row 38 holds the ring of the unit being placed. rangeBuffer and
     * rangeCache must already exist, which allocRanges arranges, and obstacleCount must match the
     * obstacleCells filled by loadMap.
     */
    public static void computeRange(int entity, int boardXS, int boardYS, int range) 
    { 
        final int segments = 20;
        int i, type, flags;
        int j, km, kk, sum, count, bx2, by2, d;
        type = entity < 38 ? entities[entity][2] : GameScreen.selectedIndex;
        flags = UnitManager.unitStats[type][0][5];
        
        if (GameScreen.difficulty == 0)
        {
            if ((flags & 0x00000001) == 0)
            {
                return;
            }
        }
        else
        {
            if ((flags & 0x4) != 0 || (type >= UnitManager.auraStartIndex))
            {
                return;
            }
        }
      
        if (rangeBuffer != null) 
        {
            for (i = 0; i < segments; i++) 
            {
                rangeBuffer[i] = range;
            }
        }
        
        // Obstacles in range cut the segments they lie in front of
        int thr = MainCanvas.cosDegrees(10);
        // thr is the cosine of 10 degrees in cosDegrees' scale, so the test below cuts a segment
        // only when its direction is within about 10 degrees of the obstacle's centre.
        for (i = 0; i < obstacleCount; i++) 
        {
            // In variant 0 every listed obstacle counts. Elsewhere, kind 2 tiles count only for
            // types with flag bit 0x1, while kind 3 tiles always count.
            if (GameScreen.difficulty == 0 || obstacleCells[i][2] != 2 || (flags & 0x00000001) != 0)
            {
                // Obstacle centres are at cell * 6 + 3 board units, taken relative to the unit, so
                // cell 10 gives 63.
                bx2 = obstacleCells[i][0] * 6 + 3 - (boardXS);
                by2 = obstacleCells[i][1] * 6 + 3 - (boardYS);
                d = MainCanvas.integerSqrt(bx2 * bx2 + by2 * by2);  
                if (d < range) 
                { 
                    for (km = 0; km < segments; km++)
                    {
                        // The dot product with a unit direction is d times the cosine of the angle
                        // between them. With cosines in a 1000 scale, an obstacle at d = 30
                        // straight along +x gives 30000, above 30 * 985, for segment 0, but only
                        // 30 * 951 for segment 1 at 18 degrees. Only segment 0 is cut to 30.
                        if (d * thr < ((bx2) * MainCanvas.cosDegrees(km * 360 / segments) + (by2) * MainCanvas.sinDegrees(km * 360 / segments)))
                        {
                            if (rangeBuffer[km] > d)
                            {
                                rangeBuffer[km] = d;
                            }
                        }
                    }
                }
            }
        }
          
        // Smooth each segment with shorter neighbours
        for (j = 0; j < 1; j++) 
        {
            for (i = 0; i < segments; i++) 
            {
                 // Indices wrap around, so segment 0's neighbours are segments 19 and 1.
                 kk = (segments + i - 1) % segments;
                 km = (i + 1) % segments;
                 // Each result weighs the segment three times and adds a neighbour only when that
                 // neighbour is shorter. A segment of 100 with neighbours 40 and 100 gives (300 +
                 // 40) / 4 = 85. Reads come from rangeBuffer and writes go to rangeCache, so each
                 // segment is smoothed from unsmoothed neighbours.
                 sum = 3 * rangeBuffer[i];
                 count = 3;
                 if (rangeBuffer[i] > rangeBuffer[km]) 
                 {
                     sum += rangeBuffer[km];   
                     count ++;
                 }
                 if (rangeBuffer[i] > rangeBuffer[kk]) 
                 {
                     sum += rangeBuffer[kk];
                     count ++;
                 }
                 rangeCache[entity][i] = (sum / count);  
            } 
        }
    }
}

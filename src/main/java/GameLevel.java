/*
 * Holds the per-mode tables for placeable unit types and runs their per-frame targeting, firing,
 * idle movement and aura bonuses. initLevels must run first: it reads TowerGame.gameMode to fill
 * the stats, level-count, sprite, icon, text-id and bonus tables, and every other method indexes
 * those by type and upgrade level. spawnUnit fills Board.units slots below 38 and a grid cell,
 * while findTarget scans slots 38 to 67 for enemies. applyBonuses writes aura percentages into
 * unit fields 29 to 31, and refreshRange turns field 30 into a stored range. updateUnit uses
 * findTarget to launch shots and seekTarget to move idle units back home.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All members are static, so only one game mode's tables are live at a time, and initLevels
 * replaces them as a whole.
 */
public final class GameLevel {

    /**
     * Number of entries in every per-type table: 6 in mode 0, 10 in mode 1 and 12 in mode 2,
     * always towerTypeCount plus supportTypeCount.
     */
    public static int typeCount;
    /**
     * Indexed [type][level][column], with 14 ints per row. Columns read here: 1 and 2 select which
     * immunity bits matter in findTarget, and 4 is the base range. Bit 1 of column 5 adds a 16
     * pixel edge margin and enables seekTarget. Column 6 is the base countdown, a nonzero column 8
     * triggers attackTargets, column 9 is the speed divisor, and column 13 is a mask ANDed with an
     * enemy's own column 13.
     */
    public static int[][][] towerStats;
    /**
     * Upgrade levels per type, equal to the length of towerStats[type], so the highest valid level
     * is levelCounts[type] - 1.
     */
    public static int[] levelCounts;
    /**
     * Four entries in every mode, copied by initLevels.
     */
    public static int[] tierValues;
    private static int tierValueCount;
    /**
     * Reallocated with 256 entries on every initLevels call, so earlier contents are dropped.
     */
    static int[] workBuffer;
    /**
     * Per type, a sprite index into DataReader.sprites and the palette that drawSprite sets on
     * that sprite before drawing.
     */
    public static int[][] spriteInfo;
    /**
     * Per type, a one-entry row holding a sprite index; iconCount equals typeCount after
     * initLevels.
     */
    static int[][] iconInfo;
    static int iconCount;
    /**
     * Text ids per type, in the same type order as towerStats.
     */
    public static int[] nameTextIds;
    public static int[] descTextIds;
    /**
     * Types below this value are towers. Types from it up to typeCount - 1 are support types: they
     * are drawn with wrapped frames, placed as Board kind 8 outside mode 0, and mapped to bonus
     * index type - towerTypeCount.
     */
    static int towerTypeCount;
    private static int supportTypeCount;
    /**
     * Percentage added to a tower's bonus slot for each support unit in range, indexed by type -
     * towerTypeCount; bonusCaps holds the matching ceiling.
     */
    static int[] bonusSteps;
    private static int bonusStepCount;
    static int[] bonusCaps;
    private static int bonusCapCount;
    /**
     * Incremented by countHit while hitFlag is set, and set back to 0 by reset.
     */
    static int hitCount;
    /**
     * Set by findUnitInRange when a unit lies in range; no method in this class clears it.
     */
    static boolean hitFlag;

    GameLevel() {
    }

    /**
     * Builds every per-type table for TowerGame.gameMode, so it must run after the mode is set and
     * before any other method here. Each section switches on the mode and copies literal arrays
     * into fresh static arrays. A mode outside 0 to 2 leaves the tables as they were and only
     * recomputes typeCount from the previous counts. Each literal array must have at least
     * typeCount entries, and each stats type at least levelCounts[type] rows of 14 ints, or the
     * copies throw ArrayIndexOutOfBoundsException.
     */
    static void initLevels() {
        workBuffer = new int[256];
        switch (TowerGame.gameMode) {
            default:
            break;
        case 0:
            towerTypeCount = 6;
            supportTypeCount = 0;
            break;
        case 1:
            towerTypeCount = 7;
            supportTypeCount = 3;
            break;
        case 2:
            towerTypeCount = 9;
            supportTypeCount = 3;
            break;
        }
        // Example: mode 2 gives 9 + 3 = 12 types, so types 9, 10 and 11 are the support types.
        typeCount = towerTypeCount + supportTypeCount;
        // one row of 14 values per type and upgrade level
        switch (TowerGame.gameMode) {
        default:
            break;
         case 0:
            // The block gives counts and stats a local scope, so each case can declare its own
            // arrays under the same names.
            if (true) {
                int counts[] = {
                    7, 7, 7, 7, 4, 4
                };
                // In every table, column 7 is 1 on each row except a type's last level, where it
                // is 0.
                int stats[][][] = {{
                    { 8, 9, 0, 0, 70, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 15, 25, 0, 0, 72, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 25, 45, 0, 0, 74, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 50, 90, 0, 0, 76, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 100, 150, 0, 0, 78, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 150, 300, 0, 0, 80, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 200, 570, 0, 0, 82, 1, 12, 0, 3, 5, 0, 0, 0, 1 }
                },
                {
                    { 8, 0, 6, 0, 100, 0, 24, 1, 1, 12, 30, 2, 0, 3 },
                    { 15, 0, 15, 0, 110, 0, 24, 1, 1, 12, 32, 2, 0, 3 },
                    { 30, 0, 30, 0, 125, 0, 24, 1, 1, 12, 34, 2, 0, 3 },
                    { 50, 0, 50, 0, 135, 0, 24, 1, 1, 12, 36, 2, 0, 3 },
                    { 100, 0, 90, 0, 150, 0, 24, 1, 1, 12, 38, 2, 0, 3 },
                    { 150, 0, 145, 0, 160, 0, 24, 1, 1, 12, 40, 2, 0, 3 },
                    { 200, 0, 200, 0, 170, 0, 24, 0, 1, 12, 42, 2, 0, 3 }
                },
                {
                    { 8, 5, 0, 0, 90, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 15, 15, 0, 0, 100, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 25, 30, 0, 0, 110, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 50, 70, 0, 0, 120, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 100, 100, 0, 0, 130, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 150, 160, 0, 0, 140, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 200, 300, 0, 0, 150, 0, 14, 0, 4, 12, 0, 0, 0, 3 }
                },
                {
                    { 8, 7, 0, 0, 80, 3, 17, 1, 3, 6, 22, 0, 0, 1 },
                    { 15, 19, 0, 0, 81, 3, 17, 1, 3, 6, 24, 0, 0, 1 },
                    { 25, 35, 0, 0, 82, 3, 17, 1, 3, 6, 26, 0, 0, 1 },
                    { 50, 75, 0, 0, 83, 3, 17, 1, 3, 6, 28, 0, 0, 1 },
                    { 100, 120, 0, 0, 84, 3, 17, 1, 3, 6, 30, 0, 0, 1 },
                    { 150, 230, 0, 0, 85, 3, 17, 1, 3, 6, 32, 0, 0, 1 },
                    { 200, 430, 0, 0, 86, 3, 17, 0, 3, 6, 34, 0, 0, 1 }
                },
                {
                    { 50, 0, 25, 12, 90, 0, 24, 1, 2, 10, 14, 1, 0, 3 },
                    { 30, 0, 30, 18, 90, 0, 22, 1, 2, 10, 16, 1, 0, 3 },
                    { 50, 0, 35, 24, 90, 0, 20, 1, 2, 10, 18, 1, 0, 3 },
                    { 70, 0, 40, 30, 90, 0, 18, 0, 2, 10, 20, 1, 0, 3 }
                },
                {
                    { 50, 0, 0, 0, 60, 1, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 30, 0, 0, 0, 70, 1, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 30, 0, 0, 0, 80, 1, 12, 1, 0, 9, 0, 0, 0, 3 },
                    { 30, 0, 0, 0, 90, 1, 11, 0, 0, 9, 0, 0, 0, 3 }
                }};
                // Copies into new arrays so the static tables do not share storage with the local
                // literals, which are discarded after the case.
                levelCounts = new int[typeCount];
                System.arraycopy(counts, 0, levelCounts, 0, typeCount);
                towerStats = new int[typeCount][][];
                // Each type gets its own row count, so towerStats is jagged; in mode 0, for
                // example, type 0 has 7 rows while type 4 has 4.
                for (int i = 0; i < typeCount; i++) {
                    towerStats[i] = new int[levelCounts[i]][];
                    for (int j = 0; j < levelCounts[i]; j++) {
                        towerStats[i][j] = new int[14];
                        System.arraycopy(stats[i][j], 0, towerStats[i][j], 0, 14);
                    }

                }

            }
            break;
         case 1:
            if (true) {
                int counts[] = {
                    7, 7, 7, 7, 4, 4, 4, 2, 2, 2
                };
                // Types 7 to 9 are the support types. Their rows are identical, so they differ
                // only in which bonus index, type - towerTypeCount, they feed.
                int stats[][][] = {{
                    { 8, 9, 0, 0, 70, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 15, 25, 0, 0, 72, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 25, 45, 0, 0, 74, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 50, 90, 0, 0, 76, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 100, 150, 0, 0, 78, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 150, 300, 0, 0, 80, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 200, 570, 0, 0, 82, 1, 12, 0, 3, 5, 0, 0, 0, 1 }
                },
                {
                    { 8, 0, 6, 0, 100, 0, 24, 1, 1, 12, 30, 2, 0, 3 },
                    { 15, 0, 15, 0, 110, 0, 24, 1, 1, 12, 32, 2, 0, 3 },
                    { 30, 0, 30, 0, 125, 0, 24, 1, 1, 12, 34, 2, 0, 3 },
                    { 50, 0, 50, 0, 135, 0, 24, 1, 1, 12, 36, 2, 0, 3 },
                    { 100, 0, 90, 0, 150, 0, 24, 1, 1, 12, 38, 2, 0, 3 },
                    { 150, 0, 145, 0, 160, 0, 24, 1, 1, 12, 40, 2, 0, 3 },
                    { 200, 0, 200, 0, 170, 0, 24, 0, 1, 12, 42, 2, 0, 3 }
                },
                {
                    { 8, 5, 0, 0, 90, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 15, 15, 0, 0, 100, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 25, 30, 0, 0, 110, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 50, 70, 0, 0, 120, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 100, 100, 0, 0, 130, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 150, 160, 0, 0, 140, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 200, 300, 0, 0, 150, 0, 14, 0, 4, 12, 0, 0, 0, 3 }
                },
                {
                    { 8, 7, 0, 0, 80, 3, 17, 1, 3, 6, 22, 0, 0, 1 },
                    { 15, 19, 0, 0, 81, 3, 17, 1, 3, 6, 24, 0, 0, 1 },
                    { 25, 35, 0, 0, 82, 3, 17, 1, 3, 6, 26, 0, 0, 1 },
                    { 50, 75, 0, 0, 83, 3, 17, 1, 3, 6, 28, 0, 0, 1 },
                    { 100, 120, 0, 0, 84, 3, 17, 1, 3, 6, 30, 0, 0, 1 },
                    { 150, 230, 0, 0, 85, 3, 17, 1, 3, 6, 32, 0, 0, 1 },
                    { 200, 430, 0, 0, 86, 3, 17, 0, 3, 6, 34, 0, 0, 1 }
                },
                {
                    { 50, 0, 25, 12, 90, 0, 24, 1, 2, 10, 14, 1, 0, 3 },
                    { 50, 0, 30, 18, 90, 0, 22, 1, 2, 10, 16, 1, 0, 3 },
                    { 70, 0, 35, 24, 90, 0, 20, 1, 2, 10, 18, 1, 0, 3 },
                    { 90, 0, 40, 30, 90, 0, 18, 0, 2, 10, 20, 1, 0, 3 }
                },
                {
                    { 50, 0, 0, 0, 60, 1, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 50, 0, 0, 0, 65, 1, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 100, 0, 0, 0, 70, 1, 12, 1, 0, 9, 0, 0, 0, 3 },
                    { 150, 0, 0, 0, 75, 1, 11, 0, 0, 9, 0, 0, 0, 3 }
                },
                {
                    { 50, 200, 0, 0, 150, 5, 100, 1, 5, 20, 0, 0, 0, 3 },
                    { 100, 500, 0, 0, 160, 5, 100, 1, 5, 20, 0, 0, 0, 3 },
                    { 150, 1000, 0, 0, 170, 5, 100, 1, 5, 20, 0, 0, 0, 3 },
                    { 200, 1500, 0, 0, 180, 5, 100, 0, 5, 20, 0, 0, 0, 3 }
                },
                {
                    { 30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3 }
                },
                {
                    { 30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3 }
                },
                {
                    { 30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3 }
                }};
                levelCounts = new int[typeCount];
                System.arraycopy(counts, 0, levelCounts, 0, typeCount);
                towerStats = new int[typeCount][][];
                for (int i = 0; i < typeCount; i++) {
                    towerStats[i] = new int[levelCounts[i]][];
                    for (int j = 0; j < levelCounts[i]; j++) {
                        towerStats[i][j] = new int[14];
                        System.arraycopy(stats[i][j], 0, towerStats[i][j], 0, 14);
                    }

                }

            }
            break;
        case 2:
            if (true) {
                int counts[] = {
                    7, 7, 7, 7, 4, 4, 4, 4, 4, 2,
                    2, 2
                };
                // Types 0 to 8 are towers and 9 to 11 are support types, whose rows match those in
                // mode 1.
                int stats[][][] = {{
                    { 8, 9, 0, 0, 70, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 15, 25, 0, 0, 72, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 25, 45, 0, 0, 74, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 50, 90, 0, 0, 76, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 100, 150, 0, 0, 78, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 150, 300, 0, 0, 80, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
                    { 200, 570, 0, 0, 82, 1, 12, 0, 3, 5, 0, 0, 0, 1 }
                },
                {
                    { 8, 0, 6, 0, 100, 0, 24, 1, 1, 12, 30, 2, 0, 3 },
                    { 15, 0, 15, 0, 110, 0, 24, 1, 1, 12, 32, 2, 0, 3 },
                    { 30, 0, 30, 0, 125, 0, 24, 1, 1, 12, 34, 2, 0, 3 },
                    { 50, 0, 50, 0, 135, 0, 24, 1, 1, 12, 36, 2, 0, 3 },
                    { 100, 0, 90, 0, 150, 0, 24, 1, 1, 12, 38, 2, 0, 3 },
                    { 150, 0, 145, 0, 160, 0, 24, 1, 1, 12, 40, 2, 0, 3 },
                    { 200, 0, 200, 0, 170, 0, 24, 0, 1, 12, 42, 2, 0, 3 }
                },
                {
                    { 8, 5, 0, 0, 90, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 15, 15, 0, 0, 100, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 25, 30, 0, 0, 110, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 50, 70, 0, 0, 120, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 100, 100, 0, 0, 130, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 150, 160, 0, 0, 140, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
                    { 200, 300, 0, 0, 150, 0, 14, 0, 4, 12, 0, 0, 0, 3 }
                },
                {
                    { 8, 7, 0, 0, 80, 3, 17, 1, 3, 6, 22, 0, 0, 1 },
                    { 15, 19, 0, 0, 81, 3, 17, 1, 3, 6, 24, 0, 0, 1 },
                    { 25, 35, 0, 0, 82, 3, 17, 1, 3, 6, 26, 0, 0, 1 },
                    { 50, 75, 0, 0, 83, 3, 17, 1, 3, 6, 28, 0, 0, 1 },
                    { 100, 120, 0, 0, 84, 3, 17, 1, 3, 6, 30, 0, 0, 1 },
                    { 150, 230, 0, 0, 85, 3, 17, 1, 3, 6, 32, 0, 0, 1 },
                    { 200, 430, 0, 0, 86, 3, 17, 0, 3, 6, 34, 0, 0, 1 }
                },
                {
                    { 50, 0, 25, 12, 90, 0, 24, 1, 2, 10, 14, 1, 0, 3 },
                    { 50, 0, 30, 18, 90, 0, 22, 1, 2, 10, 16, 1, 0, 3 },
                    { 70, 0, 35, 24, 90, 0, 20, 1, 2, 10, 18, 1, 0, 3 },
                    { 90, 0, 40, 30, 90, 0, 18, 0, 2, 10, 20, 1, 0, 3 }
                },
                {
                    { 50, 0, 0, 0, 60, 1, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 50, 0, 0, 0, 65, 1, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 100, 0, 0, 0, 70, 1, 12, 1, 0, 9, 0, 0, 0, 3 },
                    { 150, 0, 0, 0, 75, 1, 11, 0, 0, 9, 0, 0, 0, 3 }
                },
                {
                    { 50, 200, 0, 0, 150, 5, 100, 1, 5, 20, 0, 0, 0, 3 },
                    { 100, 500, 0, 0, 160, 5, 100, 1, 5, 20, 0, 0, 0, 3 },
                    { 150, 1000, 0, 0, 170, 5, 100, 1, 5, 20, 0, 0, 0, 3 },
                    { 200, 1500, 0, 0, 180, 5, 100, 0, 5, 20, 0, 0, 0, 3 }
                },
                {
                    { 50, 0, 100, 0, 160, 0, 50, 1, 6, 24, 0, 6, 0, 3 },
                    { 70, 0, 250, 0, 170, 0, 50, 1, 6, 24, 0, 6, 0, 3 },
                    { 110, 0, 500, 0, 180, 0, 50, 1, 6, 24, 0, 6, 0, 3 },
                    { 150, 0, 750, 0, 190, 0, 50, 0, 6, 24, 0, 6, 0, 3 }
                },
                {
                    { 50, 0, 0, 20, 50, 8, 26, 1, 7, 24, 0, 1, 0, 3 },
                    { 70, 0, 0, 25, 55, 8, 24, 1, 7, 24, 0, 1, 0, 3 },
                    { 110, 0, 0, 30, 60, 8, 22, 1, 7, 24, 0, 1, 0, 3 },
                    { 150, 0, 0, 35, 65, 8, 20, 0, 7, 24, 0, 1, 0, 3 }
                },
                {
                    { 30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3 }
                },
                {
                    { 30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3 }
                },
                {
                    { 30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3 },
                    { 100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3 }
                }};
                levelCounts = new int[typeCount];
                System.arraycopy(counts, 0, levelCounts, 0, typeCount);
                towerStats = new int[typeCount][][];
                for (int i = 0; i < typeCount; i++) {
                    towerStats[i] = new int[levelCounts[i]][];
                    for (int j = 0; j < levelCounts[i]; j++) {
                        towerStats[i][j] = new int[14];
                        System.arraycopy(stats[i][j], 0, towerStats[i][j], 0, 14);
                    }

                }

            }
            break;
        }
        // Exactly four entries are copied, whatever the mode.
        tierValueCount = 4;
        tierValues = new int[4];
        switch (TowerGame.gameMode) {
        default:
            break;
        case 0:
            if (true) {
                int values[] = {
                    200, 200, 200, 200
                };
                System.arraycopy(values, 0, tierValues, 0, tierValueCount);
            }
            break;
        case 1:
        case 2:
            if (true) {
                int values[] = {
                    150, 200, 250, 300
                };
                System.arraycopy(values, 0, tierValues, 0, tierValueCount);
            }
            break;
        }
        // sprite index and palette per type
        switch (TowerGame.gameMode) {
        default:
            break;
         case 0:
            if (true) {
                int sprites[][] = {
                    {
                        3, 0
                    },
                    {
                        4, 0
                    },
                    {
                        5, 0
                    },
                    {
                        6, 0
                    },
                    {
                        11, 0
                    },
                    {
                        12, 0
                    }
                };
                spriteInfo = new int[typeCount][];
                for (int i = 0; i < typeCount; i++) {
                    spriteInfo[i] = new int[2];
                    System.arraycopy(sprites[i], 0, spriteInfo[i], 0, 2);
                }

            }
            break;
         case 1:
            if (true) {
                // The three support types all use sprite 16 and differ only in palettes 2, 0 and
                // 1, which drawSprite applies before each draw.
                int sprites[][] = {
                    {
                        3, 0
                    },
                    {
                        4, 0
                    },
                    {
                        5, 0
                    },
                    {
                        10, 0
                    },
                    {
                        11, 0
                    },
                    {
                        12, 0
                    },
                    {
                        13, 0
                    },
                    {
                        16, 2
                    },
                    {
                        16, 0
                    },
                    {
                        16, 1
                    }
                };
                spriteInfo = new int[typeCount][];
                for (int i = 0; i < typeCount; i++) {
                    spriteInfo[i] = new int[2];
                    System.arraycopy(sprites[i], 0, spriteInfo[i], 0, 2);
                }

            }
            break;
        case 2:
            if (true) {
                int sprites[][] = {
                    {
                        7, 0
                    },
                    {
                        8, 0
                    },
                    {
                        9, 0
                    },
                    {
                        10, 0
                    },
                    {
                        11, 0
                    },
                    {
                        12, 0
                    },
                    {
                        13, 0
                    },
                    {
                        14, 0
                    },
                    {
                        15, 0
                    },
                    {
                        16, 2
                    },
                    {
                        16, 0
                    },
                    {
                        16, 1
                    }
                };
                spriteInfo = new int[typeCount][];
                for (int i = 0; i < typeCount; i++) {
                    spriteInfo[i] = new int[2];
                    System.arraycopy(sprites[i], 0, spriteInfo[i], 0, 2);
                }

            }
            break;
        }
        // Icons cover every type, towers and support types alike.
        iconCount = typeCount;
        // only the first value of each pair is copied
        switch (TowerGame.gameMode) {
        default:
            break;
         case 0:
            if (true) {
                int icons[][] = {
                    {
                        3, 1
                    },
                    {
                        4, 1
                    },
                    {
                        5, 1
                    },
                    {
                        6, 1
                    },
                    {
                        11, 1
                    },
                    {
                        12, 1
                    }
                };
                iconInfo = new int[typeCount][];
                for (int i = 0; i < typeCount; i++) {
                    iconInfo[i] = new int[1];
                    System.arraycopy(icons[i], 0, iconInfo[i], 0, 1);
                }

            }
            break;
         case 1:
            if (true) {
                // Only the sprite index survives the copy, so all three support types end up with
                // icon 16 and the second values 5, 3 and 4 are dropped.
                int icons[][] = {
                    {
                        3, 1
                    },
                    {
                        4, 1
                    },
                    {
                        5, 1
                    },
                    {
                        10, 1
                    },
                    {
                        11, 1
                    },
                    {
                        12, 1
                    },
                    {
                        13, 1
                    },
                    {
                        16, 5
                    },
                    {
                        16, 3
                    },
                    {
                        16, 4
                    }
                };
                iconInfo = new int[typeCount][];
                for (int i = 0; i < typeCount; i++) {
                    iconInfo[i] = new int[1];
                    System.arraycopy(icons[i], 0, iconInfo[i], 0, 1);
                }

            }
            break;
        case 2:
            if (true) {
                int icons[][] = {
                    {
                        7, 1
                    },
                    {
                        8, 1
                    },
                    {
                        9, 1
                    },
                    {
                        10, 1
                    },
                    {
                        11, 1
                    },
                    {
                        12, 1
                    },
                    {
                        13, 1
                    },
                    {
                        14, 1
                    },
                    {
                        15, 1
                    },
                    {
                        16, 5
                    },
                    {
                        16, 3
                    },
                    {
                        16, 4
                    }
                };
                iconInfo = new int[typeCount][];
                for (int i = 0; i < typeCount; i++) {
                    iconInfo[i] = new int[1];
                    System.arraycopy(icons[i], 0, iconInfo[i], 0, 1);
                }

            }
            break;
        }
        switch (TowerGame.gameMode) {
        default:
            break;
         case 0:
            if (true) {
                int nameIds[] = {
                    538, 539, 540, 541, 542, 543
                };
                nameTextIds = new int[typeCount];
                // nameIds and descIds must list at least typeCount ids, in type order.
                System.arraycopy(nameIds, 0, nameTextIds, 0, typeCount);
                int descIds[] = {
                    554, 555, 556, 557, 558, 559
                };
                descTextIds = new int[typeCount];
                System.arraycopy(descIds, 0, descTextIds, 0, typeCount);
            }
            break;
        case 1:
            if (true) {
                int nameIds[] = {
                    538, 539, 540, 544, 542, 543, 545, 550, 551, 552
                };
                nameTextIds = new int[typeCount];
                System.arraycopy(nameIds, 0, nameTextIds, 0, typeCount);
                int descIds[] = {
                    554, 555, 556, 560, 558, 559, 561, 562, 563, 564
                };
                descTextIds = new int[typeCount];
                System.arraycopy(descIds, 0, descTextIds, 0, typeCount);
            }
            break;
        case 2:
            if (true) {
                int nameIds[] = {
                    546, 539, 547, 544, 542, 543, 545, 548, 549, 550,
                    551, 552
                };
                nameTextIds = new int[typeCount];
                System.arraycopy(nameIds, 0, nameTextIds, 0, typeCount);
                int descIds[] = {
                    565, 555, 566, 560, 558, 559, 561, 567, 568, 562,
                    563, 564
                };
                descTextIds = new int[typeCount];
                System.arraycopy(descIds, 0, descTextIds, 0, typeCount);
            }
            break;
        }
        // The bonus tables are the same in every mode and are rebuilt last.
        initBonuses();
    }

    /**
     * Draws one type's sprite at (x, y). The palette is written onto the shared sprite object
     * rather than passed to draw, so each call sets it again before drawing; this is how the
     * support types can share sprite 16 with different colours.
     */
    public static void drawSprite(Graphics graphics, int type, int frame, int x, int y, boolean altFrames) {
        int drawFrame = frame;
        int sprite = spriteInfo[type][0];
        DataReader.sprites[sprite].palette = spriteInfo[type][1];
        if (type >= towerTypeCount) {
            // Support types treat frame as a running counter wrapped to the sprite's frame count;
            // for example, frame 13 on a 4-frame sprite draws frame 1.
            drawFrame = frame % DataReader.sprites[sprite].frameCount();
        } else if (altFrames) {
            // pairs of direction frames map to a single alternate frame
            switch (frame) {
                case 0:
                case 1:
                    drawFrame = 8;
                    break;

                case 2:
                case 3:
                    drawFrame = 9;
                    break;

                case 4:
                case 5:
                    drawFrame = 11;
                    break;

                case 6:
                case 7:
                    drawFrame = 10;
                    break;

                // With altFrames set, frames 8 and above are drawn unchanged.
                default: 
                    break;
            }
        }
        // The final draw argument is 0 on every path through this method.
        DataReader.sprites[sprite].draw(graphics, drawFrame, x, y, 0);
    }

    /**
     * Returns the Board.units index (38 to 67) of the enemy this tower should fire at, or -1 if
     * none qualifies. An enemy qualifies when its field 1 is 2 and the tower can hurt it. It must
     * also share a mask bit, lie on the 240 by 240 board and be within range now. Its predicted
     * position when the shot lands must also be in range and inside the edge margins. Among
     * qualifying enemies, the highest segment index in field 6 wins, and ties go to the largest
     * field 7.
     */
    public static int findTarget(int unitId, int x, int y, int range, int type, int level) {
        int bottomExtra = 0;
        // range to pixels, fixed point with 12 fraction bits
        int radius = (range + 8) * 2432 / 4096;
        // Example: range 70 gives (70 + 8) * 2432 / 4096 = 46 pixels, so radiusSq is 2116.
        int radiusSq = radius * radius;
        int bestPriority = -1;
        int bestProgress = 0;
        int bestTarget = -1;
        int stats[] = towerStats[type][level];
        int targetMask = stats[13];
        // In mode 2 from stage index 2 on, predicted positions up to 20 pixels below the usual
        // bottom edge still count.
        if (TowerGame.gameMode == 2 && TowerGame.stageIndex >= 2) {
            bottomExtra = 20;
        }
        for (int index = 38; index < 68; index++) {
            int enemy[] = Board.units[index];
            if (enemy[1] != 2) {
                continue;
            }
            int enemyType = enemy[2];
            int enemyStats[] = UnitData.enemyStats[enemyType];
            // Passes when the tower has neither column 1 nor column 2 set, or column 1 is positive
            // and the enemy lacks immunity bit 1, or column 2 is positive and the enemy lacks bit
            // 2. In each case, the enemy's column 13 must also share a bit with the tower's column
            // 13.
            if (!((stats[1] == 0 && stats[2] == 0
                    || ((TowerGame.enemyImmunity[enemyType] & 1) == 0 || stats[1] <= 0) && stats[1] > 0
                    || ((TowerGame.enemyImmunity[enemyType] & 2) == 0 || stats[2] <= 0) && stats[2] > 0)
                    && (enemyStats[13] & targetMask) != 0)) {
                continue;
            }
            int enemyX = enemy[18];
            int enemyY = enemy[19];
            if (enemyX < 0 || enemyY < 0 || enemyX >= 240 || enemyY >= 240) {
                continue;
            }
            int dx = enemyX - x;
            int dy = enemyY - y;
            int distSq;
            // Board.distanceLimit can veto an enemy that is otherwise close; pushing distSq past
            // radiusSq lets the single range test below reject both cases.
            if ((distSq = dx * dx + dy * dy) > Board.distanceLimit(unitId, dx, dy)) {
                distSq = radiusSq + 1;
            }
            if (distSq > radiusSq) {
                continue;
            }
            // Flight time in steps is the Manhattan distance converted to range units and divided
            // by the speed in column 9. Example: |dx| + |dy| = 40 at speed 5 gives 40 * 2432 /
            // 20480 = 4.
            int travel = ((dx <= 0 ? -dx : dx) + (dy <= 0 ? -dy : dy)) * 2432 / (stats[9] << 12);
            int segment = enemy[6];
            // predicted position along the path segment when the shot arrives
            int progress;
            // The shift applies after the addition, so this is (field 7 + travel * field 10) << 8
            // divided by 0x1800, a net division by 24. The result is clamped to the segment
            // length, so the prediction never runs past the end of the current segment.
            if ((progress = enemy[7] + travel * enemy[10] << 8) / 0x1800 < Board.segmentLengths[segment][0]) {
                progress /= 0x1800;
            } else {
                progress = Board.segmentLengths[segment][0];
            }
            // Linear interpolation between the segment's two path points: progress 0 gives the
            // start point, and progress equal to the length gives the end point.
            int predictedX = (Board.pathPoints[Board.pathSegments[segment][1]][0] - Board.pathPoints[Board.pathSegments[segment][0]][0]) * progress / Board.segmentLengths[segment][0] + Board.pathPoints[Board.pathSegments[segment][0]][0];
            int predictedY = (Board.pathPoints[Board.pathSegments[segment][1]][1] - Board.pathPoints[Board.pathSegments[segment][0]][1]) * progress / Board.segmentLengths[segment][0] + Board.pathPoints[Board.pathSegments[segment][0]][1];
            int marginX = 0;
            int marginY = 0;
            // Types with bit 1 of column 5 ignore predictions within 16 pixels of the board edges.
            if ((stats[5] & 1) != 0) {
                marginX = 16;
                marginY = 16;
            }
            if (marginX <= predictedX && marginY <= predictedY && predictedX < 240 - marginX && predictedY < (240 - marginY) + bottomExtra) {
                int px = predictedX - x;
                int py = predictedY - y;
                if (px * px + py * py <= radiusSq) {
                    // Field 6 is the segment index, so an enemy on a higher-numbered segment beats
                    // any enemy on a lower one, whatever their progress.
                    int priority = enemy[6];
                    if (bestPriority < priority) {
                        bestPriority = priority;
                        bestProgress = enemy[7];
                        bestTarget = index;
                    } else if (bestPriority == priority && bestProgress < enemy[7]) {
                        bestProgress = enemy[7];
                        bestTarget = index;
                    }
                }
            }
        }

        return bestTarget;
    }

    /**
     * Runs one tower per frame. In state 7 with a positive countdown in field 11, it steers the
     * unit's current point (fields 13 and 14) toward the shot unit stored in field 10, and
     * resolves the shot when the countdown reaches 1. Otherwise it asks findTarget for an enemy
     * and, on an update frame, launches a shot through TowerGame.addTower; failing that, it calls
     * seekTarget.
     */
    static void updateUnit(int unit[], int owner, int type, int level, int range) {
        int x = unit[18];
        int y = unit[19];
        int stats[] = towerStats[type][level];
        if (TowerGame.state == 7 && unit[11] > 0) {
            // Between update frames nothing moves, and the countdown is dropped only when
            // Board.selection is -1.
            if (!Board.isUpdateFrame()) {
                if (Board.selection == -1) {
                    unit[11] = 0;
                }
                return;
            }
            unit[5]++;
            // The countdown floors at 1, so a shot whose target has field 14 still at 0 keeps
            // waiting instead of ending.
            if (unit[11] > 1) {
                unit[11]--;
            }
            int target = unit[10];
            int source = unit[8];
            // If the shot unit's field 1 is no longer 5, the shot is abandoned and the countdown
            // cleared.
            if (Board.units[target][1] != 5) {
                unit[11] = 0;
                return;
            }
            int curX = unit[13];
            int curY = unit[14];
            int aimX = Board.units[target][18];
            int aimY = Board.units[target][19];
            // The aim point is pulled 17 pixels horizontally toward the tower's own x without
            // crossing it, then moved 8 pixels down.
            if (aimX < unit[18]) {
                aimX += 17;
                if (aimX > unit[18]) {
                    aimX = unit[18];
                }
            } else if (aimX > unit[18]) {
                aimX -= 17;
                if (aimX < unit[18]) {
                    aimX = unit[18];
                }
            }
            aimY += 8;
            // The current point moves halfway to the aim point, so it closes half the remaining
            // gap on each update frame.
            int midX = aimX + curX >> 1;
            int midY = aimY + curY >> 1;
            int offX = midX - x;
            int offY = midY - y;
            int distSq = offX * offX + offY * offY;
            // Clamps the halfway point onto the range circle around the tower. Example: offset
            // (30, 40) with range 25 gives dist 50 and a clamped offset of (15, 20).
            if (range * range < distSq) {
                int dist;
                // Keeps the divisor below at least 1.
                if ((dist = DataReader.sqrt(distSq)) <= 0) {
                    dist = 1;
                }
                midX = offX * range / dist + x;
                midY = offY * range / dist + y;
            }
            int direction;
            if ((direction = UnitData.direction(unit[13], unit[14], midX, midY)) >= 0) {
                unit[12] = direction;
            }
            unit[13] = midX;
            unit[14] = midY;
            unit[20] = midY;
            // Resolution waits until the countdown is exactly 1 and the shot unit's field 14 is
            // nonzero.
            if (Board.units[target][14] == 0 || unit[11] != 1) {
                return;
            }
            // Sets the shot unit's field 1 to 0 before the damage step runs.
            Board.units[target][1] = 0;
            int unitType = unit[2];
            int unitLevel = unit[3];
            // Only types with a nonzero column 8 call attackTargets. The extra sprite is added at
            // the source unit's position, with its field 20 set to 4 above the source's.
            if (towerStats[unitType][unitLevel][8] != 0) {
                unit[21] = 2;
                TowerGame.attackTargets(unitType, unitLevel, source, midX, midY, owner);
                int sprite;
                if ((sprite = TowerGame.addUnitSprite(Board.units[source][18], Board.units[source][19], 0, owner)) >= 0) {
                    Board.units[sprite][20] = Board.units[source][20] + 4;
                }
            }
            unit[11] = 0;
        } else {
            int enemy;
            // findTarget runs every frame, but a shot launches only on update frames; a target
            // found on any other frame falls through to seekTarget.
            if ((enemy = findTarget(unit[0], x, y, range, type, level)) >= 0 && Board.isUpdateFrame()) {
                // Zeroing field 15 restarts seekTarget's idle wait of 20 calls.
                unit[15] = 0;
                int curX = unit[13];
                int curY = unit[14];
                int shot = 0;
                if ((shot = TowerGame.addTower(curX, curY, enemy, type, level, owner)) >= 0) {
                    unit[6] = curX;
                    unit[7] = curY;
                    // Field 8 records the shot unit's field 10, which the countdown branch later
                    // passes to attackTargets as the source and uses to place the extra sprite.
                    unit[8] = Board.units[shot][10];
                    unit[10] = shot;
                    // The countdown is shortened by the unit's slot-31 bonus and
                    // TowerGame.effectParams[3], each applied as a percentage with its own
                    // truncation. Example: column 6 of 12 with a 50 bonus and no effect gives 1200
                    // / 150 = 8, then 800 / 100 = 8.
                    unit[11] = stats[6] * 100 / (100 + unit[31]) * 100 / (100 + TowerGame.effectParams[3]);
                    unit[16] = unit[0];
                    int direction;
                    if ((direction = UnitData.direction(curX, curY, Board.units[enemy][18], Board.units[enemy][19])) >= 0) {
                        unit[12] = direction;
                    }
                }
            } else {
                seekTarget(unit, type, level);
            }
            if (Board.isUpdateFrame()) {
                // Field 5 holds the frame number of the last update frame on which this branch
                // ran; the countdown branch increments it instead.
                unit[5] = TowerGame.frameCount;
            }
        }
    }

    /**
     * Moves an idle tower's current point (fields 13 and 14) back toward its home point (fields 18
     * and 19). It acts only for types with bit 1 of column 5, and only when Board.selection is
     * negative, the state is neither 8 nor 9, and waveCount is at most 0 or at least 24. Movement
     * starts only after 20 idle calls, counted in field 15.
     */
    static void seekTarget(int unit[], int type, int level) {
        if (TowerGame.paused) {
            return;
        }
        if (Board.selection < 0 && TowerGame.state != 9 && TowerGame.state != 8 && (TowerGame.waveCount <= 0 || TowerGame.waveCount >= 24) && (towerStats[type][level][5] & 1) != 0) {
            // Fields 22, 23, 27 and 28 are cleared once on entering this path, keyed on field 27
            // being positive.
            if (unit[27] > 0) {
                unit[27] = 0;
                unit[28] = 0;
                unit[22] = 0;
                unit[23] = 0;
            }
            // updateUnit resets field 15 on each shot, so the unit waits 20 idle calls before it
            // starts moving.
            if (unit[15] < 20) {
                unit[15]++;
                return;
            }
            int homeX = unit[18];
            int homeY = unit[19];
            int curX = unit[13];
            int curY = unit[14];
            int dx = homeX - curX;
            int dy = homeY - curY;
            int distSq = dx * dx + dy * dy;
            // Converts the pixel distance back to range units, the inverse of the 2432 / 4096
            // radius factor. Example: offset (30, 40) gives a root of 50, and 50 * 4096 / 2432 =
            // 84.
            int dist = (DataReader.sqrt(distSq) << 12) / 2432;
            int speed;
            // A speed of zero or less in column 9 leaves the unit where it is and avoids dividing
            // by zero.
            if ((speed = towerStats[type][level][9]) <= 0) {
                return;
            }
            int steps;
            // Steps is how many calls the return should take. It is at least 1, so the final call
            // covers the whole remaining gap. Example: distance 84 at speed 12 gives 7 steps,
            // moving (4, 5) from offset (30, 40).
            if ((steps = dist / speed) <= 0) {
                steps = 1;
            }
            unit[13] = dx / steps + curX;
            unit[14] = dy / steps + curY;
            unit[20] = unit[14];
            // dx and dy were taken before the move, so this branch runs only when the unit began
            // the call already at home. It then steps field 12 from 1 to 2 to 3 to 0 on even
            // frames, and stops once the field reaches 0.
            if (dx == 0 && dy == 0) {
                if (0 < unit[12] && (TowerGame.frameCount & 1) == 0) {
                    unit[12] = unit[12] + 1 & 3;
                }
                return;
            }
            // Field 5 advances here only on other frames, because updateUnit overwrites it on
            // update frames.
            if (!Board.isUpdateFrame()) {
                unit[5]++;
            }
            int direction;
            if ((direction = UnitData.direction(curX, curY, homeX, homeY)) >= 0) {
                unit[12] = direction;
            }
        }
    }

    /**
     * Finds the slot a new unit would use at grid cell (col, row) and, when place is true, creates
     * the unit there. Returns -1 for a cell outside the 40 by 40 grid, -2 when all 38 slots are
     * taken, and otherwise Board.unitCount as the slot index. With place false nothing changes, so
     * a caller can test a placement before making it.
     */
    public static int spawnUnit(int col, int row, boolean place) {
        int index = -2;
        if (col < 0 || row < 0 || col >= 40 || row >= 40) {
            return -1;
        }
        if (Board.unitCount < 38) {
            index = 0 + Board.unitCount;
        }
        if (place && index >= 0) {
            // Each cell is 6 pixels, so 40 cells span the 240-pixel board; for example, column 10,
            // row 3 gives (60, 18).
            int x = col * 6;
            int y = row * 6;
            int kind = 1;
            // Support types become Board kind 8 and towers kind 1, but mode 0 always creates kind
            // 1.
            if (TowerGame.selectedType >= towerTypeCount) {
                kind = 8;
            }
            if (TowerGame.gameMode != 0) {
                Board.createUnit(index, kind, x, y);
            } else {
                Board.createUnit(index, 1, x, y);
            }
            Board.units[index][2] = TowerGame.selectedType;
            Board.units[index][20] = y;
            Board.units[index][13] = x;
            Board.units[index][14] = y;
            // The grid cell stores the slot index, so a cell maps back to its unit.
            Board.grid[row][col] = index;
            TowerGame.boardChanged = true;
            Board.unitCount++;
            // Auras are recomputed on every placement outside mode 0. Ranges are refreshed only
            // when type towerTypeCount + 1 is placed, because its bonus goes into slot 30, the
            // slot refreshRange reads.
            if (TowerGame.gameMode != 0) {
                boolean refresh = false;
                if (kind == 8 && TowerGame.selectedType == towerTypeCount + 1) {
                    refresh = true;
                }
                applyBonuses(refresh);
            }
            // Runs for the new unit too, but refreshRange returns at once for kind 8 units.
            refreshRange(Board.units[index]);
        }
        return index;
    }

    /**
     * Stores a placed tower's current pixel range through Board.setRange; only kind 1 units are
     * handled.
     */
    static void refreshRange(int unit[]) {
        if (unit[1] != 1) {
            return;
        }
        int type = unit[2];
        int level = unit[3];
        int stats[] = towerStats[type][level];
        int y = unit[19];
        // The base range from column 4 gets two percentage bonuses, slot 30 and
        // TowerGame.effectParams[4], each truncated separately. Example: base 80 with a 25 bonus
        // and no effect gives 80 + 20 + 0 = 100.
        int range = stats[4] + stats[4] * unit[30] / 100 + stats[4] * TowerGame.effectParams[4] / 100;
        // Unlike the radii in findTarget and applyBonuses, no 8 is added before the 2432 / 4096
        // conversion here.
        Board.setRange(unit[0], unit[18], y, Board.scaledRange(range) * 2432 / 4096);
    }

    /**
     * Previews the range of a tower about to be placed at the cursor cell, using level 0 of the
     * selected type and only the effectParams[4] bonus, since no unit exists yet to carry aura
     * slots. It passes 38 as the slot to Board.setRange, and does nothing when no cell is selected
     * or range display is off.
     */
    static void updateBaseRange() {
        if (Board.selection < 0 || !Board.showRange) {
            return;
        }
        Board.setRange(38, Board.cursorX * 6, Board.cursorY * 6, Board.scaledRange(towerStats[TowerGame.selectedType][0][4] + (towerStats[TowerGame.selectedType][0][4] * TowerGame.effectParams[4]) / 100) * 2432 / 4096);
    }

    /**
     * Example: three overlapping sources of bonus index 1 raise a tower's slot to 25, 50 and then
     * 75; a fifth source would be held at the cap of 100.
     */
    private static void initBonuses() {
        int steps[] = {
            50, 25, 50
        };
        bonusStepCount = 3;
        bonusSteps = new int[3];
        System.arraycopy(steps, 0, bonusSteps, 0, bonusStepCount);
        int caps[] = {
            200, 100, 200
        };
        bonusCapCount = 3;
        bonusCaps = new int[3];
        System.arraycopy(caps, 0, bonusCaps, 0, bonusCapCount);
    }

    /**
     * Recomputes every aura from scratch. It first zeroes slots 29 to 31 on all kind 1 units, then
     * adds each kind 8 unit's step to the matching slot of every on-board kind 1 unit within its
     * radius, so overlapping sources stack up to the cap. When refresh is set, towers reached by a
     * type towerTypeCount + 1 source also get their stored range recomputed.
     */
    static void applyBonuses(boolean refresh) {
        // Scans only slots below Board.unitCount, the ones spawnUnit fills.
        for (int j = 0; j < 0 + Board.unitCount; j++) {
            if (Board.units[j][1] == 1) {
                Board.units[j][29] = 0;
                Board.units[j][30] = 0;
                Board.units[j][31] = 0;
            }
        }

        for (int k = 0; k < 0 + Board.unitCount; k++) {
            if (Board.units[k][1] == 8) {
                int type = Board.units[k][2];
                int sourceX = Board.units[k][18];
                int sourceY = Board.units[k][19];
                // The source's range comes from column 4 at its own level, converted below with
                // the same (range + 8) * 2432 / 4096 formula as findTarget.
                int range = Board.scaledRange(towerStats[type][Board.units[k][3]][4]);
                // A kind 8 unit must hold a support type so that this index falls within 0 to 2
                // for bonusSteps, bonusCaps and the slots.
                int bonus = type - towerTypeCount;
                boolean refreshTargets = false;
                if (refresh && type == towerTypeCount + 1) {
                    refreshTargets = true;
                }
                int radius = (range + 8) * 2432 / 4096;
                int radiusSq = radius * radius;
                for (int n = 0; n < 0 + Board.unitCount; n++) {
                    int unit[] = Board.units[n];
                    if (unit[1] == 1) {
                        int x = unit[18];
                        int y = unit[19];
                        if (x >= 0 && y >= 0 && x < 240 && y < 240) {
                            int dx = x - sourceX;
                            int dy = y - sourceY;
                            if (dx * dx + dy * dy <= radiusSq) {
                                // bonus slots are unit[29..31], each capped
                                int slot = bonus + 29;
                                int value = unit[bonus + 29] + bonusSteps[bonus];
                                if (value > bonusCaps[bonus]) {
                                    value = bonusCaps[bonus];
                                }
                                unit[slot] = value;
                                if (refreshTargets) {
                                    refreshRange(unit);
                                }
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Sets TowerGame.state to 21 and clears the hit counter; hitFlag is left unchanged.
     */
    static void reset() {
        TowerGame.state = 21;
        hitCount = 0;
    }

    /**
     * Returns index if that slot holds a kind 1 unit on the board within the converted range of
     * (x, y), and -1 otherwise; a match also sets hitFlag. Example: range 70 gives a radius of 46,
     * so a unit 40 pixels away matches.
     */
    static int findUnitInRange(int x, int y, int range, int index) {
        int unit[] = Board.units[index];
        if (unit[1] != 1) {
            return -1;
        }
        int unitX = unit[18];
        int unitY = unit[19];
        if (unitX < 0 || unitY < 0 || unitX >= 240 || unitY >= 240) {
            return -1;
        }
        int radius = (range + 8) * 2432 / 4096;
        int dx = unitX - x;
        int dy = unitY - y;
        if (dx * dx + dy * dy > radius * radius) {
            return -1;
        } else {
            hitFlag = true;
            return index;
        }
    }

    /**
     * Adds one to hitCount per call while hitFlag is set; neither this method nor findUnitInRange
     * clears the flag, so every call after the first hit counts.
     */
    static void countHit() {
        if (hitFlag) {
            hitCount++;
        }
    }

}

/*
 * Builds per-difficulty tables of unit stats, sprites and text ids, then updates and draws the
 * unit and aura rows of GameBoard.entities. init fills the tables from GameScreen.difficulty and
 * must run before any other method here, because every update and draw indexes unitStats and
 * unitSprites by an entity's type [2] and level [3]; clearTables releases them again. Each tick
 * updateUnit picks a behaviour from the flag stat at index 5: units without bit 1 fire from their
 * home cell, units with bit 1 chase their projectile and walk home, and units with bit 4 rise,
 * drop onto a target and return. updateTowers rebuilds the bonuses that kind-8 entities grant
 * nearby kind-1 entities in slots [29] to [31], and placeUnit calls it whenever it adds an entity.
 * placeUnit fills only slots below 38, while findBestTarget scans slots 38 to 67 for enemies.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Per-mode unit tables plus update and draw logic for rows of GameBoard.entities. Types from
 * auraStartIndex upward become kind-8 entities, and the rest become kind 1.
 */
public final class UnitManager {

    /**
     * Number of unit types for the current difficulty, auraStartIndex plus extraUnitCount: 6, 10
     * or 12 for difficulties 0, 1 and 2. Every per-type table built in init has exactly this many
     * rows.
     */
    public static int unitCount;

    /**
     * Indexed [type][level][stat], each level holding 14 values. In this file index 4 is the base
     * range, 5 holds behaviour flags (bit 1 moving, bit 4 jumping), 6 the fire cooldown, 8 a
     * switch that must be nonzero for a hit to deal damage, 9 a speed divisor, 13 a mask matched
     * against WaveManager.unitTemplates, and 1 and 2 values checked against
     * GameScreen.knownImmunities.
     */
    public static int[][][] unitStats;

    /**
     * Levels per type. Row i of unitStats has levelCounts[i] entries, and clearTables walks the
     * rows with it, so the two must change together.
     */
    public static int[] levelCounts;

    /**
     * Four percentages chosen per difficulty in init: all 200 for difficulty 0, and 150 rising to
     * 300 for the others.
     */
    public static int[] rewardPercents;

    /**
     * Length of rewardPercents, fixed at 4 by init.
     */
    public static int rewardPercentCount;

    /**
     * Scratch buffer for findTarget, which writes one entity slot per qualifying entity. It scans
     * at most 68 slots, so the 256 entries always suffice.
     */
    public static int[] candidates;

    /**
     * Per type a pair {index into MainCanvas.sprites, palette index}. Several types share sprite
     * 16 with different palettes, so every draw sets paletteIndex before drawing.
     */
    public static int[][] unitSprites;

    /**
     * Per type a one-element row holding the sprite index that drawUnitWithBadge draws. Only the
     * first value of each source pair is copied.
     */
    public static int[][] badgeSprites;

    /**
     * Copy of unitCount taken in init. clearTables uses it as the row count of badgeSprites and
     * unitSprites.
     */
    public static int unitTypeCount;

    /**
     * Per type text id of the unit name, in the same order as unitStats.
     */
    public static int[] nameTextIds;

    /**
     * Per type text id of the description, parallel to nameTextIds.
     */
    public static int[] descTextIds;

    /**
     * First aura type. Types from here upward become kind-8 entities, animate by cycling frames
     * rather than by facing, and add to bonus slot 29 + (type - auraStartIndex).
     */
    public static int auraStartIndex;

    /**
     * Number of types from auraStartIndex onward: 0 in difficulty 0 and 3 otherwise, matching the
     * three bonus slots [29] to [31] and the three auraSteps and maxLimits entries.
     */
    public static int extraUnitCount;

    /**
     * Per bonus slot, the amount one covering aura adds. Filled by loadDefaults.
     */
    public static int[] auraSteps;

    /**
     * Length of auraSteps, set to 3 by loadDefaults.
     */
    public static int auraStepCount;

    /**
     * Per bonus slot, the cap clampToMax applies after each aura adds its step.
     */
    public static int[] maxLimits;

    /**
     * Length of maxLimits, set to 3 by loadDefaults.
     */
    public static int maxLimitCount;

    /**
     * Drives the spin and hop animation in drawUnitSprite while a preview is showing. tick
     * increments it only once targetFound is set, and drawUnitSprite sets it back to 0 once it
     * reaches 30.
     */
    public static int tickCounter;

    /**
     * Set by pickTarget once an entity lies inside the previewed radius; while it is true, tick
     * advances tickCounter.
     */
    public static boolean targetFound;

    /**
     * Builds every per-type table for GameScreen.difficulty. auraStartIndex and extraUnitCount are
     * set first because unitCount, derived from them, sizes every table after them, and each
     * source array is copied only up to unitCount rows. Only difficulties 0, 1 and 2 assign
     * values. The method ends by loading the aura step and cap tables.
     */
    public static void init() {
        // Allocated again on each init and released by clearTables.
        candidates = new int[256];
        switch (GameScreen.difficulty) {
            case 0:
                auraStartIndex = 6;
                extraUnitCount = 0;
                break;

            case 1:
                auraStartIndex = 7;
                extraUnitCount = 3;
                break;

            case 2:
                auraStartIndex = 9;
                extraUnitCount = 3;
                break;
        }
        // For example difficulty 1 gives 7 + 3 = 10 types, so types 7, 8 and 9 are auras.
        unitCount = auraStartIndex + extraUnitCount;
        switch (GameScreen.difficulty) {
            case 0: {
                // levels must list one count per row of stats below, since the copy loops read
                // exactly levels[i] rows of type i. For each type, column 7 is 0 only on its last
                // level.
                int levels[] = {7, 7, 7, 7, 4, 4};
                int stats[][][] = {
                        {{8, 9, 0, 0, 70, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {15, 25, 0, 0, 72, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {25, 45, 0, 0, 74, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {50, 90, 0, 0, 76, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {100, 150, 0, 0, 78, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {150, 300, 0, 0, 80, 1,
                                12, 1, 3, 5, 0, 0, 0, 1}, {200, 570, 0, 0, 82, 1, 12, 0, 3, 5, 0, 0, 0, 1}},
                        {{8, 0, 6, 0, 100, 0, 24, 1, 1, 12, 30, 2, 0, 3}, {15, 0, 15, 0, 110, 0, 24, 1, 1, 12, 32, 2, 0, 3}, {30, 0, 30, 0, 125, 0, 24, 1, 1, 12, 34, 2, 0, 3}, {50, 0, 50, 0, 135, 0, 24, 1, 1, 12, 36, 2, 0, 3}, {100, 0, 90, 0, 150, 0, 24, 1, 1, 12, 38,
                                2, 0, 3}, {150, 0, 145, 0, 160, 0, 24, 1, 1, 12, 40, 2, 0, 3}, {200, 0, 200, 0, 170, 0, 24, 0, 1, 12, 42, 2, 0, 3}},
                        {{8, 5, 0, 0, 90, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {15, 15, 0, 0, 100, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {25, 30, 0, 0, 110, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {50, 70, 0, 0, 120, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {100, 100, 0, 0, 130, 0, 14, 1, 4, 12,
                                0, 0, 0, 3}, {150, 160, 0, 0, 140, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {200, 300, 0, 0, 150, 0, 14, 0, 4, 12, 0, 0, 0, 3}},
                        {{8, 7, 0, 0, 80, 3, 17, 1, 3, 6, 22, 0, 0, 1}, {15, 19, 0, 0, 81, 3, 17, 1, 3, 6, 24, 0, 0, 1}, {25, 35, 0, 0, 82, 3, 17, 1, 3, 6, 26, 0, 0, 1}, {50, 75, 0, 0, 83, 3, 17, 1, 3, 6, 28, 0, 0, 1}, {100, 120, 0, 0, 84, 3, 17, 1, 3, 6,
                                30, 0, 0, 1}, {150, 230, 0, 0, 85, 3, 17, 1, 3, 6, 32, 0, 0, 1}, {200, 430, 0, 0, 86, 3, 17, 0, 3, 6, 34, 0, 0, 1}},
                        {{50, 0, 25, 12, 90, 0, 24, 1, 2, 10, 14, 1, 0, 3}, {30, 0, 30, 18, 90, 0, 22, 1, 2, 10, 16, 1, 0, 3}, {50, 0, 35, 24, 90, 0, 20, 1, 2, 10, 18, 1, 0, 3}, {70, 0, 40, 30, 90, 0, 18, 0, 2, 10, 20, 1, 0, 3}},
                        {{50, 0, 0, 0, 60, 1, 12, 1, 0, 8, 0, 0, 0, 3}, {30, 0, 0, 0, 70, 1, 12, 1, 0, 8, 0, 0, 0, 3}, {30, 0, 0, 0, 80, 1, 12, 1, 0, 9, 0, 0, 0, 3}, {30, 0, 0, 0, 90, 1, 11, 0, 0, 9, 0, 0, 0, 3}}
                };
                levelCounts = new int[unitCount];
                System.arraycopy(levels, 0, levelCounts, 0, unitCount);
                unitStats = new int[unitCount][][];
                for (int i = 0; i < unitCount; i++) {
                    // Each level row goes into its own new 14-int array, so the literal tables
                    // below are not shared with unitStats.
                    unitStats[i] = new int[levelCounts[i]][];
                    for (int j = 0; j < levelCounts[i]; j++) {
                        unitStats[i][j] = new int[14];
                        System.arraycopy(stats[i][j], 0, unitStats[i][j], 0, 14);
                    }
                }

                break;
            }

            case 1: {
                // Difficulty 1 has ten types. The three two-level types at the end start at
                // auraStartIndex 7, and they all draw sprite 16 with palettes 2, 0 and 1.
                int levels[] = {7, 7, 7, 7, 4, 4, 4, 2, 2, 2};
                int stats[][][] = {
                        {{8, 9, 0, 0, 70, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {15, 25, 0, 0, 72, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {25, 45, 0, 0, 74, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {50, 90, 0, 0, 76, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {100, 150, 0, 0, 78, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {150, 300, 0, 0, 80, 1,
                                12, 1, 3, 5, 0, 0, 0, 1}, {200, 570, 0, 0, 82, 1, 12, 0, 3, 5, 0, 0, 0, 1}},
                        {{8, 0, 6, 0, 100, 0, 24, 1, 1, 12, 30, 2, 0, 3}, {15, 0, 15, 0, 110, 0, 24, 1, 1, 12, 32, 2, 0, 3}, {30, 0, 30, 0, 125, 0, 24, 1, 1, 12, 34, 2, 0, 3}, {50, 0, 50, 0, 135, 0, 24, 1, 1, 12, 36, 2, 0, 3}, {100, 0, 90, 0, 150, 0, 24, 1, 1, 12, 38,
                                2, 0, 3}, {150, 0, 145, 0, 160, 0, 24, 1, 1, 12, 40, 2, 0, 3}, {200, 0, 200, 0, 170, 0, 24, 0, 1, 12, 42, 2, 0, 3}},
                        {{8, 5, 0, 0, 90, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {15, 15, 0, 0, 100, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {25, 30, 0, 0, 110, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {50, 70, 0, 0, 120, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {100, 100, 0, 0, 130, 0, 14, 1, 4, 12,
                                0, 0, 0, 3}, {150, 160, 0, 0, 140, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {200, 300, 0, 0, 150, 0, 14, 0, 4, 12, 0, 0, 0, 3}},
                        {{8, 7, 0, 0, 80, 3, 17, 1, 3, 6, 22, 0, 0, 1}, {15, 19, 0, 0, 81, 3, 17, 1, 3, 6, 24, 0, 0, 1}, {25, 35, 0, 0, 82, 3, 17, 1, 3, 6, 26, 0, 0, 1}, {50, 75, 0, 0, 83, 3, 17, 1, 3, 6, 28, 0, 0, 1}, {100, 120, 0, 0, 84, 3, 17, 1, 3, 6,
                                30, 0, 0, 1}, {150, 230, 0, 0, 85, 3, 17, 1, 3, 6, 32, 0, 0, 1}, {200, 430, 0, 0, 86, 3, 17, 0, 3, 6, 34, 0, 0, 1}},
                        {{50, 0, 25, 12, 90, 0, 24, 1, 2, 10, 14, 1, 0, 3}, {50, 0, 30, 18, 90, 0, 22, 1, 2, 10, 16, 1, 0, 3}, {70, 0, 35, 24, 90, 0, 20, 1, 2, 10, 18, 1, 0, 3}, {90, 0, 40, 30, 90, 0, 18, 0, 2, 10, 20, 1, 0, 3}},
                        {{50, 0, 0, 0, 60, 1, 12, 1, 0, 8, 0, 0, 0, 3}, {50, 0, 0, 0, 65, 1, 12, 1, 0, 8, 0, 0, 0, 3}, {100, 0, 0, 0, 70, 1, 12, 1, 0, 9, 0, 0, 0, 3}, {150, 0, 0, 0, 75, 1, 11, 0, 0, 9, 0, 0, 0, 3}},
                        {{50, 200, 0, 0, 150, 5, 100, 1, 5, 20, 0, 0, 0, 3}, {100, 500, 0, 0, 160, 5, 100, 1, 5, 20, 0, 0, 0, 3}, {150, 1000, 0, 0, 170, 5, 100, 1, 5, 20, 0, 0, 0, 3}, {200, 1500, 0, 0, 180, 5, 100, 0, 5, 20, 0, 0, 0, 3}},
                        {{30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3}, {100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3}},
                        {{30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3}, {100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3}},
                        {{30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3}, {100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3}}
                };
                levelCounts = new int[unitCount];
                System.arraycopy(levels, 0, levelCounts, 0, unitCount);
                unitStats = new int[unitCount][][];
                for (int i = 0; i < unitCount; i++) {
                    unitStats[i] = new int[levelCounts[i]][];
                    for (int j = 0; j < levelCounts[i]; j++) {
                        unitStats[i][j] = new int[14];
                        System.arraycopy(stats[i][j], 0, unitStats[i][j], 0, 14);
                    }

                }

                break;
            }

            case 2: {
                // Difficulty 2 adds two four-level types before the auras, so the aura types move
                // up to 9, 10 and 11.
                int levels[] = {7, 7, 7, 7, 4, 4, 4, 4, 4, 2, 2, 2};
                int stats[][][] = {
                        {{8, 9, 0, 0, 70, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {15, 25, 0, 0, 72, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {25, 45, 0, 0, 74, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {50, 90, 0, 0, 76, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {100, 150, 0, 0, 78, 1, 12, 1, 3, 5, 0, 0, 0, 1}, {150, 300, 0, 0, 80, 1,
                                12, 1, 3, 5, 0, 0, 0, 1}, {200, 570, 0, 0, 82, 1, 12, 0, 3, 5, 0, 0, 0, 1}},
                        {{8, 0, 6, 0, 100, 0, 24, 1, 1, 12, 30, 2, 0, 3}, {15, 0, 15, 0, 110, 0, 24, 1, 1, 12, 32, 2, 0, 3}, {30, 0, 30, 0, 125, 0, 24, 1, 1, 12, 34, 2, 0, 3}, {50, 0, 50, 0, 135, 0, 24, 1, 1, 12, 36, 2, 0, 3}, {100, 0, 90, 0, 150, 0, 24, 1, 1, 12, 38,
                                2, 0, 3}, {150, 0, 145, 0, 160, 0, 24, 1, 1, 12, 40, 2, 0, 3}, {200, 0, 200, 0, 170, 0, 24, 0, 1, 12, 42, 2, 0, 3}},
                        {{8, 5, 0, 0, 90, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {15, 15, 0, 0, 100, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {25, 30, 0, 0, 110, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {50, 70, 0, 0, 120, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {100, 100, 0, 0, 130, 0, 14, 1, 4, 12,
                                0, 0, 0, 3}, {150, 160, 0, 0, 140, 0, 14, 1, 4, 12, 0, 0, 0, 3}, {200, 300, 0, 0, 150, 0, 14, 0, 4, 12, 0, 0, 0, 3}},
                        {{8, 7, 0, 0, 80, 3, 17, 1, 3, 6, 22, 0, 0, 1}, {15, 19, 0, 0, 81, 3, 17, 1, 3, 6, 24, 0, 0, 1}, {25, 35, 0, 0, 82, 3, 17, 1, 3, 6, 26, 0, 0, 1}, {50, 75, 0, 0, 83, 3, 17, 1, 3, 6, 28, 0, 0, 1}, {100, 120, 0, 0, 84, 3, 17, 1, 3, 6,
                                30, 0, 0, 1}, {150, 230, 0, 0, 85, 3, 17, 1, 3, 6, 32, 0, 0, 1}, {200, 430, 0, 0, 86, 3, 17, 0, 3, 6, 34, 0, 0, 1}},
                        {{50, 0, 25, 12, 90, 0, 24, 1, 2, 10, 14, 1, 0, 3}, {50, 0, 30, 18, 90, 0, 22, 1, 2, 10, 16, 1, 0, 3}, {70, 0, 35, 24, 90, 0, 20, 1, 2, 10, 18, 1, 0, 3}, {90, 0, 40, 30, 90, 0, 18, 0, 2, 10, 20, 1, 0, 3}},
                        {{50, 0, 0, 0, 60, 1, 12, 1, 0, 8, 0, 0, 0, 3}, {50, 0, 0, 0, 65, 1, 12, 1, 0, 8, 0, 0, 0, 3}, {100, 0, 0, 0, 70, 1, 12, 1, 0, 9, 0, 0, 0, 3}, {150, 0, 0, 0, 75, 1, 11, 0, 0, 9, 0, 0, 0, 3}},
                        {{50, 200, 0, 0, 150, 5, 100, 1, 5, 20, 0, 0, 0, 3}, {100, 500, 0, 0, 160, 5, 100, 1, 5, 20, 0, 0, 0, 3}, {150, 1000, 0, 0, 170, 5, 100, 1, 5, 20, 0, 0, 0, 3}, {200, 1500, 0, 0, 180, 5, 100, 0, 5, 20, 0, 0, 0, 3}},
                        {{50, 0, 100, 0, 160, 0, 50, 1, 6, 24, 0, 6, 0, 3}, {70, 0, 250, 0, 170, 0, 50, 1, 6, 24, 0, 6, 0, 3}, {110, 0, 500, 0, 180, 0, 50, 1, 6, 24, 0, 6, 0, 3}, {150, 0, 750, 0, 190, 0, 50, 0, 6, 24, 0, 6, 0, 3}},
                        {{50, 0, 0, 20, 50, 8, 26, 1, 7, 24, 0, 1, 0, 3}, {70, 0, 0, 25, 55, 8, 24, 1, 7, 24, 0, 1, 0, 3}, {110, 0, 0, 30, 60, 8, 22, 1, 7, 24, 0, 1, 0, 3}, {150, 0, 0, 35, 65, 8, 20, 0, 7, 24, 0, 1, 0, 3}},
                        {{30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3}, {100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3}},
                        {{30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3}, {100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3}},
                        {{30, 0, 0, 0, 24, 0, 12, 1, 0, 8, 0, 0, 0, 3}, {100, 0, 0, 0, 38, 0, 12, 0, 0, 8, 0, 0, 0, 3}}
                };
                levelCounts = new int[unitCount];
                System.arraycopy(levels, 0, levelCounts, 0, unitCount);
                unitStats = new int[unitCount][][];
                for (int i = 0; i < unitCount; i++) {
                    unitStats[i] = new int[levelCounts[i]][];
                    for (int j = 0; j < levelCounts[i]; j++) {
                        unitStats[i][j] = new int[14];
                        System.arraycopy(stats[i][j], 0, unitStats[i][j], 0, 14);
                    }

                }

                break;
            }
        }
        // Unlike the other tables, rewardPercents has a fixed length of 4, independent of
        // unitCount.
        rewardPercentCount = 4;
        rewardPercents = new int[rewardPercentCount];
        switch (GameScreen.difficulty) {
            case 0: {
                int percents[] = {200, 200, 200, 200};
                System.arraycopy(percents, 0, rewardPercents, 0, rewardPercentCount);
                break;
            }

            case 1:
            case 2: {
                int percents[] = {150, 200, 250, 300};
                System.arraycopy(percents, 0, rewardPercents, 0, rewardPercentCount);
                break;
            }
        }
        switch (GameScreen.difficulty) {
            case 0: {
                // Each pair is {sprite index, palette index}. drawUnit uses the first to choose
                // the sprite and sets the second as its palette.
                int sheets[][] = {
                        {3, 0}, {4, 0}, {5, 0}, {6, 0}, {11, 0}, {12, 0}
                };
                unitSprites = new int[unitCount][];
                for (int i = 0; i < unitCount; i++) {
                    unitSprites[i] = new int[2];
                    System.arraycopy(sheets[i], 0, unitSprites[i], 0, 2);
                }

                break;
            }

            case 1: {
                int sheets[][] = {
                        {3, 0}, {4, 0}, {5, 0}, {10, 0}, {11, 0}, {12, 0}, {13, 0}, {16, 2}, {16, 0}, {
                                16, 1
                        }
                };
                unitSprites = new int[unitCount][];
                for (int i = 0; i < unitCount; i++) {
                    unitSprites[i] = new int[2];
                    System.arraycopy(sheets[i], 0, unitSprites[i], 0, 2);
                }

                break;
            }

            case 2: {
                int sheets[][] = {
                        {7, 0}, {8, 0}, {9, 0}, {10, 0}, {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0}, {
                                16, 2
                        }, {16, 0}, {16, 1}
                };
                unitSprites = new int[unitCount][];
                for (int i = 0; i < unitCount; i++) {
                    unitSprites[i] = new int[2];
                    System.arraycopy(sheets[i], 0, unitSprites[i], 0, 2);
                }

                break;
            }
        }
        // Captured here so clearTables still knows how many sprite rows to null.
        unitTypeCount = unitCount;
        switch (GameScreen.difficulty) {
            case 0: {
                // Only the first element of each pair reaches badgeSprites. The palette used when
                // drawing a badge comes from unitSprites[type][1].
                int badges[][] = {
                        {3, 1}, {4, 1}, {5, 1}, {6, 1}, {11, 1}, {12, 1}
                };
                badgeSprites = new int[unitCount][];
                for (int i = 0; i < unitCount; i++) {
                    badgeSprites[i] = new int[1];
                    System.arraycopy(badges[i], 0, badgeSprites[i], 0, 1);
                }

                break;
            }

            case 1: {
                int badges[][] = {
                        {3, 1}, {4, 1}, {5, 1}, {10, 1}, {11, 1}, {12, 1}, {13, 1}, {16, 5}, {16, 3}, {
                                16, 4
                        }
                };
                badgeSprites = new int[unitCount][];
                for (int i = 0; i < unitCount; i++) {
                    badgeSprites[i] = new int[1];
                    System.arraycopy(badges[i], 0, badgeSprites[i], 0, 1);
                }

                break;
            }

            case 2: {
                int badges[][] = {
                        {7, 1}, {8, 1}, {9, 1}, {10, 1}, {11, 1}, {12, 1}, {13, 1}, {14, 1}, {15, 1}, {
                                16, 5
                        }, {16, 3}, {16, 4}
                };
                badgeSprites = new int[unitCount][];
                for (int i = 0; i < unitCount; i++) {
                    badgeSprites[i] = new int[1];
                    System.arraycopy(badges[i], 0, badgeSprites[i], 0, 1);
                }

                break;
            }
        }
        switch (GameScreen.difficulty) {
            case 0: {
                // Names and descriptions use the same type order as unitStats. Some ids are reused
                // across difficulties, and a few slots are swapped for the higher difficulties.
                int names[] = {531, 532, 533, 534, 535, 536};
                nameTextIds = new int[unitCount];
                System.arraycopy(names, 0, nameTextIds, 0, unitCount);
                int descs[] = {546, 547, 548, 549, 550, 551};
                descTextIds = new int[unitCount];
                System.arraycopy(descs, 0, descTextIds, 0, unitCount);
                break;
            }

            case 1: {
                int names[] = {531, 532, 533, 537, 535, 536, 538, 543, 544, 545};
                nameTextIds = new int[unitCount];
                System.arraycopy(names, 0, nameTextIds, 0, unitCount);
                int descs[] = {546, 547, 548, 552, 550, 551, 553, 554, 555, 556};
                descTextIds = new int[unitCount];
                System.arraycopy(descs, 0, descTextIds, 0, unitCount);
                break;
            }

            case 2: {
                int names[] = {539, 532, 540, 537, 535, 536, 538, 541, 542, 543, 544, 545};
                nameTextIds = new int[unitCount];
                System.arraycopy(names, 0, nameTextIds, 0, unitCount);
                int descs[] = {557, 547, 558, 552, 550, 551, 553, 559, 560, 554, 555, 556};
                descTextIds = new int[unitCount];
                System.arraycopy(descs, 0, descTextIds, 0, unitCount);
                break;
            }
        }
        // Loads auraSteps and maxLimits, which are the same for every difficulty.
        loadDefaults();
    }

    /**
     * unitCount and levelCounts must still match the allocated tables. unitSprites is cleared only
     * together with badgeSprites.
     */
    public static void clearTables() {
        // The null check makes a second call harmless. The loop still needs unitCount and
        // levelCounts from the init that built the tables.
        if (unitStats != null) {
            for (int i = 0; i < unitCount; i++) {
                if (unitStats[i] != null) {
                    for (int j = 0; j < levelCounts[i]; j++) {
                        unitStats[i][j] = null;
                    }

                    unitStats[i] = (int[][]) null;
                }
            }

            unitStats = (int[][][]) null;
            levelCounts = null;
        }
        rewardPercents = null;
        candidates = null;
        if (badgeSprites != null) {
            // Walks unitTypeCount rows of both sprite tables, relying on both having been built by
            // the same init.
            for (int i = 0; i < unitTypeCount; i++) {
                badgeSprites[i] = null;
                unitSprites[i] = null;
            }

            badgeSprites = (int[][]) null;
            unitSprites = (int[][]) null;
        }
        nameTextIds = null;
        descTextIds = null;
        // Also drops the aura step and cap tables built by loadDefaults.
        clearDefaults();
    }

    /**
     * Draws frame 0 of sprite 17 at a field position, and only for types below auraStartIndex.
     * Aura types draw nothing here.
     */
    public static void drawMarker(Graphics graphics, int x, int y, int type) {
        if (type < auraStartIndex) {
            // field coordinates (0..239) scaled into the viewport
            int screenX = MainCanvas.layoutMetrics[6] + (x * (MainCanvas.layoutMetrics[8] * 1000 / 240)) / 1000;
            // Per-mille scaling, for example: a viewport width of 176 in layoutMetrics[8] gives
            // 176000/240 = 733, so x = 120 lands 120*733/1000 = 87 pixels right of
            // layoutMetrics[6]. The height uses [9] the same way, and [12] adds a further vertical
            // offset.
            int screenY = MainCanvas.layoutMetrics[7] + (y * (MainCanvas.layoutMetrics[9] * 1000 / 240)) / 1000 + MainCanvas.layoutMetrics[12];
            MainCanvas.sprites[17].drawFrame(graphics, 0, screenX, screenY, 0);
        }
    }

    /**
     * Draws one frame of a type's sprite. Aura types wrap frame into animation 0's length. Other
     * types drawn with firing set replace frames 0 to 7 by the frames listed below, and leave any
     * other frame value as it was.
     */
    public static void drawUnit(Graphics graphics, int type, int frame, int x, int y, boolean firing) {
        int spriteFrame = frame;
        // The palette must be set on every draw, because several types share one sprite object and
        // the previous draw may have left another palette on it.
        MainCanvas.sprites[unitSprites[type][0]].paletteIndex = unitSprites[type][1];
        if (type >= auraStartIndex) {
            // For example, an animation of length 6 with frame 14 shows frame 2, so callers can
            // pass an ever-growing tick.
            spriteFrame = frame % MainCanvas.sprites[unitSprites[type][0]].getAnimationLength(0);
        } else if (firing) {
            // Consecutive frame pairs map to one firing frame: 0-1 to 8, 2-3 to 9, 4-5 to 11 and
            // 6-7 to 10. This matches the direction*2+step frame numbering built in
            // drawUnitSprite.
            switch (frame) {
                case 0:
                case 1:
                    spriteFrame = 8;
                    break;

                case 2:
                case 3:
                    spriteFrame = 9;
                    break;

                case 4:
                case 5:
                    spriteFrame = 11;
                    break;

                case 6:
                case 7:
                    spriteFrame = 10;
                    break;
            }
        }
        MainCanvas.sprites[unitSprites[type][0]].drawFrame(graphics, spriteFrame, x, y, 0);
    }

    /**
     * Draws one unit row at its on-screen position, facing and walking step. It adds the
     * spin-and-hop animation during state 11 and during an aura preview. It also counts down the
     * firing pose in unit[21], so the pose lasts as many draws as updateUnit set, which is 2.
     */
    public static void drawUnitSprite(Graphics graphics, int unit[], int index) {
        int type = unit[2];
        int level = unit[3];
        int screenX;
        int screenY;
        // Units without flag bit 1 are drawn at their home cell [18],[19]. Units with it are drawn
        // at their current position [13],[14], which the movement and jump updates change.
        if ((unitStats[type][level][5] & 1) == 0) {
            screenX = MainCanvas.layoutMetrics[6] + (unit[18] * (MainCanvas.layoutMetrics[8] * 1000 / 240)) / 1000;
            screenY = MainCanvas.layoutMetrics[7] + (unit[19] * (MainCanvas.layoutMetrics[9] * 1000 / 240)) / 1000 + MainCanvas.layoutMetrics[12];
        } else {
            screenX = MainCanvas.layoutMetrics[6] + (unit[13] * (MainCanvas.layoutMetrics[8] * 1000 / 240)) / 1000;
            screenY = MainCanvas.layoutMetrics[7] + (unit[14] * (MainCanvas.layoutMetrics[9] * 1000 / 240)) / 1000 + MainCanvas.layoutMetrics[12];
        }
        int direction = unit[12];
        // The + binds before >>, so this takes bit 1 of unit[5] + unit[0]. The step toggles every
        // two ticks, and adding the entity id keeps neighbouring units out of step.
        int step = (unit[5] + unit[0] >> 1) & 1;
        // During state 11, non-aura units first spin through the four facings and then hop, driven
        // by GameScreen.phaseTimer.
        if (GameScreen.state == 11 && type < auraStartIndex) {
            int timer = GameScreen.phaseTimer;
            if (direction < GameScreen.phaseTimer && GameScreen.phaseTimer <= 24) {
                // For example, phaseTimer 10 gives (10 >> 1) & 3 = 1. The facing advances every
                // two ticks while phaseTimer is above the unit's own facing and at most 24.
                direction = GameScreen.phaseTimer >> 1 & 3;
            }
            if (timer >= 16 && GameScreen.phaseTimer <= 24) {
                direction = 0;// animaciya
                timer -= 16;
                if (timer <= 8) {
                    // t*(8-t)/2 is a parabola over t = 0..8 that peaks at t = 4 with 16 >> 1 = 8
                    // pixels up. The stored facing is reset to 0 and the step forced to 0, so the
                    // unit hops facing front.
                    screenY -= (timer * (8 - timer)) >> 1;// animaciya
                    unit[12] = 0;// animaciya
                    step ^= step;// animaciya
                }
            }
        }
        // In difficulties other than 0, a unit inside the previewed range plays the same spin and
        // hop, driven by tickCounter instead of phaseTimer. State 21 previews the selected aura,
        // and otherwise a kind being placed at or above auraStartIndex is previewed from the
        // cursor.
        if (GameScreen.difficulty != 0) {
            int target = -1;
            if (GameScreen.state == 21) {
                target = findNearestEnemy(index);
            } else if (GameBoard.placingType >= auraStartIndex) {
                target = findTargetFromBase(index);
            }
            if (target >= 0) {
                int counter = tickCounter;
                if (direction < tickCounter && tickCounter <= 24) {
                    direction = tickCounter >> 1 & 3;
                }
                if (counter >= 16 && tickCounter <= 24) {
                    direction = 0;
                    counter -= 16;
                    if (counter <= 8) {
                        screenY -= (counter * (8 - counter)) >> 1;
                        unit[12] = 0;
                        step ^= step;
                    }
                }
                // counter is reduced by 16 only between 16 and 24, so this fires only once
                // tickCounter itself reaches 30. The animation then starts over on the next
                // frames.
                if (counter >= 30) {
                    tickCounter = 0;
                }
            }
        }
        // Frames are laid out as two per facing: facing 2 with step 1 gives frame 5.
        int frame = direction * 2 + step;
        if (type >= auraStartIndex) {
            // Aura types ignore facing and play their cycle from the global animTick, which
            // drawUnit wraps to the animation length.
            frame = GameScreen.animTick;
        } else if (unit[34] > 0) {
            // While unit[34] is positive, the low bit is cleared, so the unit holds the first
            // frame of its facing and does not walk.
            frame = (frame >> 1) << 1;
        }
        // A jumping unit resting at home (phase 0) first gets frame 1 of sprite 72 drawn beneath
        // it.
        if ((unitStats[type][level][5] & 4) == 4 && unit[27] == 0) {
            MainCanvas.sprites[72].drawFrame(graphics, 1, screenX, screenY, 0); // kartinki
        }
        // The phase-1 overlay is drawn before the unit sprite, so the unit appears on top of it.
        if (GameScreen.difficulty != 0) {
            drawUnitOverlay(graphics, unit);
        }
        if ((unitStats[type][level][5] & 4) == 4 && unit[27] == 5) {
            drawUnit(graphics, type, frame, screenX, screenY, unit[21] > 0); // animaciya
        } else {
            drawUnit(graphics, type, frame, screenX, screenY, unit[21] > 0); // animaciya
        }
        // The firing pose is counted down here, on draw, rather than in updateUnit.
        if (unit[21] > 0) {
            unit[21]--; // animaciya
        }
    }

    /**
     * For jumping units in phase 1 only, draws frame 12 of the unit's own sprite at its current
     * position, which the rise moves upward each tick.
     */
    private static void drawUnitOverlay(Graphics graphics, int unit[]) {
        int type = unit[2];
        int level = unit[3];
        if ((unitStats[type][level][5] & 4) == 4) {
            int screenX = MainCanvas.layoutMetrics[6] + (unit[13] * (MainCanvas.layoutMetrics[8] * 1000 / 240)) / 1000;
            int screenY = MainCanvas.layoutMetrics[7] + (unit[14] * (MainCanvas.layoutMetrics[9] * 1000 / 240)) / 1000 + MainCanvas.layoutMetrics[12];
            if (unit[27] == 1) {
                int spriteIndex = unitSprites[type][0];
                MainCanvas.sprites[spriteIndex].drawFrame(graphics, 12, screenX, screenY, 0); // kartinki
            }
        }
    }

    /**
     * Draws a type's badge sprite, wrapping the frame for aura types as drawUnit does, then frame
     * 0 of sprite 82 half of height above y. The palette comes from unitSprites, so a badge shares
     * its unit's palette.
     */
    public static void drawUnitWithBadge(Graphics graphics, int type, int frame, int x, int y, int height) {
        int spriteIndex = badgeSprites[type][0];
        int spriteFrame = frame;
        MainCanvas.sprites[spriteIndex].paletteIndex = unitSprites[type][1];
        if (type >= auraStartIndex) {
            spriteFrame = frame % MainCanvas.sprites[spriteIndex].getAnimationLength(0);
        }
        MainCanvas.sprites[spriteIndex].drawFrame(graphics, spriteFrame, x, y, 0);
        MainCanvas.sprites[82].drawFrame(graphics, 0, x, y - (height >> 1), 0);
    }

    /**
     * Collects enemies (kind 2) and units (kind 1) inside this unit's reach and returns one of
     * them at random, or -1 when none qualifies. Only updateUnit calls it, for type 8.
     */
    private static int findTarget(int self, int x, int y, int range, int type, int level) {
        // The +8 widens the range before scaling by 2432/4096. Range 70 gives 78*2432/4096 = 46,
        // so radiusSq = 2116.
        int radius = ((range + 8) * 2432) / 4096;
        int radiusSq = radius * radius;
        int mask = unitStats[type][level][13];
        int count = 0;
        for (int i = 0; i < 68; i++) {
            // Skips the unit itself and any entity whose [34] or [35] counter is still running;
            // updateUnit shows such entities skip their own update.
            if (self == i || GameBoard.entities[i][34] > 0 || GameBoard.entities[i][35] > 0) {
                continue;
            }
            if (GameBoard.entities[i][1] == 2) {
                int enemyType = GameBoard.entities[i][2];
                // An enemy is taken only if its template mask shares a bit with this level's mask
                // in stat 13.
                if ((WaveManager.unitTemplates[enemyType][13] & mask) == 0) {
                    continue;
                }
                int enemyX = GameBoard.entities[i][18];
                int enemyY = GameBoard.entities[i][19];
                // Enemies outside the 240 by 240 field are ignored, even when their distance would
                // qualify.
                if (0 <= enemyX && 0 <= enemyY && enemyX < 240 && enemyY < 240) {
                    int dx = enemyX - x;
                    int dy = enemyY - y;
                    int distSq = dx * dx + dy * dy;
                    // Both limits apply: the board's own rangeSquared for this unit and the scaled
                    // radius. Enemies are also collected only when this unit lacks flag bit 1.
                    if (GameBoard.rangeSquared(self, dx, dy) >= distSq && distSq <= radiusSq && (unitStats[type][level][5] & 1) == 0) {
                        candidates[count] = i;
                        count++;
                    }
                }
            } else if (GameBoard.entities[i][1] == 1) {
                int unitX = GameBoard.entities[i][13];
                int unitY = GameBoard.entities[i][14];
                // Skips jumping units that are mid-jump. The jump flag is read from level 0 of
                // their type. Units outside the field are skipped too.
                if ((GameBoard.entities[i][27] != 0 && (unitStats[GameBoard.entities[i][2]][0][5] & 4) != 0) || 0 > unitX || 0 > unitY || unitX >= 240 || unitY >= 240) {
                    continue;
                }
                int dx = unitX - x;
                int dy = unitY - y;
                int distSq = dx * dx + dy * dy;
                if (GameBoard.rangeSquared(self, dx, dy) >= distSq && distSq <= radiusSq) {
                    candidates[count] = i;
                    count++;
                }
            }
        }

        if (count == 0) {
            return -1;
        }
        // nextInt with the sign bit cleared modulo count gives an index from 0 to count - 1. With
        // three candidates, a draw of 7 picks candidates[1].
        int pick = 0 + (MainCanvas.random.nextInt() & 0x7fffffff) % (count - 1 - 0 + 1);
        return candidates[pick];
    }

    /**
     * Returns the enemy slot furthest along the path that is, and will still be, inside this
     * unit's reach, or -1. The lead position is estimated from the shot's travel time, and enemies
     * with the matching immunity are skipped.
     */
    private static int findBestTarget(int self, int x, int y, int range, int type, int level) {
        int extraHeight = 0;
        int radius = ((range + 8) * 2432) / 4096;
        int radiusSq = radius * radius;
        int bestEdge = -1;
        int bestProgress = 0;
        int best = -1;
        int mask = unitStats[type][level][13];
        // In difficulty 2 from start level 2 upward, the accepted aim area reaches 20 below the
        // bottom of the field.
        if (GameScreen.difficulty == 2 && GameScreen.startLevel >= 2) {
            extraHeight = 20;
        }
        // Only slots 38 to 67 are scanned, and only kind-2 entities in them count.
        for (int i = 38; i < 68; i++) {
            if (GameBoard.entities[i][1] != 2) {
                continue;
            }
            int enemyType = GameBoard.entities[i][2];
            if ((WaveManager.unitTemplates[enemyType][13] & mask) == 0) {
                continue;
            }
            // units with special damage only target enemies that are not immune to it
            if (!(unitStats[type][level][1] == 0 && unitStats[type][level][2] == 0
                    || ((GameScreen.knownImmunities[enemyType] & 1) == 0 || unitStats[type][level][1] <= 0) && unitStats[type][level][1] > 0
                    || ((GameScreen.knownImmunities[enemyType] & 2) == 0 || unitStats[type][level][2] <= 0) && unitStats[type][level][2] > 0)) {
                // Reached unless the unit deals no special damage at all, or has a positive stat 1
                // and the enemy lacks immunity bit 1, or has a positive stat 2 and the enemy lacks
                // immunity bit 2.
                continue;
            }
            int enemyX = GameBoard.entities[i][18];
            int enemyY = GameBoard.entities[i][19];
            if (enemyX < 0 || enemyY < 0 || enemyX >= 240 || enemyY >= 240) {
                continue;
            }
            int dx = enemyX - x;
            int dy = enemyY - y;
            int distSq;
            if ((distSq = dx * dx + dy * dy) > GameBoard.rangeSquared(self, dx, dy)) {
                // Anything beyond GameBoard.rangeSquared is pushed just past radiusSq, so the
                // following test rejects it.
                distSq = radiusSq + 1;
            }
            if (distSq <= radiusSq) {
                // predict where the enemy will be on its path when the shot arrives
                int travel = ((dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy)) * 2432 / (4096 * unitStats[type][level][9]);
                // Travel time uses the Manhattan distance over the speed in stat 9. For dx = 30,
                // dy = -40 and speed 12: 70*2432/(4096*12) = 3 ticks. The enemy's edge [6],
                // progress [7] and [10] give its predicted progress after that time.
                int edge = GameBoard.entities[i][6];
                int progress;
                // Capped at the edge length in edgeVectors[edge][0], so the prediction never runs
                // past the end of the current path edge onto the next one.
                if ((progress = (GameBoard.entities[i][7] + travel * GameBoard.entities[i][10]) * 256 / 6144) >= GameBoard.edgeVectors[edge][0]) {
                    progress = GameBoard.edgeVectors[edge][0];
                }
                // Linear interpolation between the edge's two path nodes: start + (end - start) *
                // progress / length, done separately for x and y.
                int aimX = (GameBoard.pathNodes[GameBoard.pathEdges[edge][1]][0] - GameBoard.pathNodes[GameBoard.pathEdges[edge][0]][0]) * progress / GameBoard.edgeVectors[edge][0] + GameBoard.pathNodes[GameBoard.pathEdges[edge][0]][0];
                int aimY = (GameBoard.pathNodes[GameBoard.pathEdges[edge][1]][1] - GameBoard.pathNodes[GameBoard.pathEdges[edge][0]][1]) * progress / GameBoard.edgeVectors[edge][0] + GameBoard.pathNodes[GameBoard.pathEdges[edge][0]][1];
                int marginX = 0;
                int marginY = 0;
                // Units with flag bit 1 also need the predicted point at least 16 inside each side
                // of the field.
                if ((unitStats[type][level][5] & 1) != 0) {
                    marginX = 16;
                    marginY = 16;
                }
                if (marginX > aimX || marginY > aimY || aimX >= 240 - marginX || aimY >= 240 - marginY + extraHeight) {
                    continue;
                }
                int aimDx = aimX - x;
                int aimDy = aimY - y;
                // The predicted point must also lie inside the radius. Of those that pass, a
                // higher edge index always wins, and on the same edge a larger progress [7] wins.
                // An enemy on edge 3 at 100 beats one on edge 3 at 80 and loses to any enemy on
                // edge 4.
                if (aimDx * aimDx + aimDy * aimDy <= radiusSq) {
                    int enemyEdge = GameBoard.entities[i][6];
                    if (bestEdge < enemyEdge) {
                        bestEdge = enemyEdge;
                    } else {
                        if (bestEdge != enemyEdge) {
                            continue;
                        }
                        if (bestProgress >= GameBoard.entities[i][7]) {
                            continue;
                        }
                    }
                    bestProgress = GameBoard.entities[i][7];
                    best = i;
                }
            }
        }

        return best;
    }

    /**
     * Advances one unit row by one tick. It runs down the [35] and [34] counters, then dispatches
     * on the flag stat: stationary firing inline, jumping via updateAttack, other moving units via
     * updateMovement.
     */
    public static void updateUnit(int unit[], int index) {
        if (unit[35] > 0) {
            unit[35]--;
        }
        // While [34] runs, nothing else happens. When it reaches 0, [35] starts at 10, and during
        // that time findTarget skips this unit.
        if (unit[34] > 0) {
            unit[34]--;
            if (unit[34] == 0) {
                unit[35] = 10;
            }
            return;
        }
        int type = unit[2];
        int level = unit[3];
        int x = unit[18];
        int y = unit[19];
        // Base range plus two percentage bonuses, GameScreen.towerEffects[4] and the aura bonus in
        // [30]. Base 70 with 10 and 50 gives 70 + 7 + 35 = 112 before clampRange.
        int range = unitStats[type][level][4] + (unitStats[type][level][4] * GameScreen.towerEffects[4]) / 100 + (unitStats[type][level][4] * unit[30]) / 100;
        range = GameBoard.clampRange(range);
        if ((unitStats[type][level][5] & 1) == 0) {
            // Stationary units do nothing while the board is not running, not even cooling down.
            if (!GameBoard.isRunning()) {
                return;
            }
            unit[5] = GameScreen.animTick;
            // [11] is the cooldown. Only a tick that finds it at 0 searches for a target.
            if (0 < unit[11]) {
                unit[11]--;
                return;
            }
            int target;
            // Type 8 picks a random target in reach, while every other type aims at the enemy
            // furthest along the path.
            if (type == 8) {
                target = findTarget(unit[0], x, y, range, type, level);
            } else {
                target = findBestTarget(unit[0], x, y, range, type, level);
            }
            if (target >= 0) {
                // The cooldown shrinks with the speed bonus in [31] and with towerEffects[3],
                // divided in turn: 24 with [31] = 50 gives 2400/150 = 16, then 1600/(100 + 20) =
                // 13. The cooldown is set even if the launch below fails.
                unit[11] = unitStats[type][level][6] * 100 / (100 + unit[31]) * 100 / (100 + GameScreen.towerEffects[3]);
                int shot;
                if ((shot = GameScreen.launchProjectile(x, y, target, type, level, index)) >= 0) {
                    // The shot's [10] holds the slot it was aimed at. The unit faces that slot's
                    // position and holds the firing pose for two draws.
                    int aimed = GameBoard.entities[shot][10];
                    int direction;
                    if (0 <= (direction = WaveManager.getDirection(x, y, GameBoard.entities[aimed][18], GameBoard.entities[aimed][19]))) {
                        unit[12] = direction;// animaciya
                        unit[21] = 2;// animaciya
                    }
                }
                return;
            }
        } else {
            if ((unitStats[type][level][5] & 4) == 4) {
                updateAttack(unit, index, type, level, range);
                return;
            }
            updateMovement(unit, index, type, level, range);
        }
    }

    /**
     * Handles a moving unit that is not a jumper. When ready it launches a shot from its current
     * position. During the cooldown in state 7 it follows the shot toward the target, staying
     * within range of home, and applies the hit once the cooldown reaches 1. When idle it hands
     * over to updateIdle.
     */
    private static void updateMovement(int unit[], int index, int type, int level, int range) {
        int x = unit[18];
        int y = unit[19];
        // The follow phase runs only in state 7 while a cooldown is pending. Otherwise the else
        // branch searches for a new target.
        if (GameScreen.state == 7 && unit[11] > 0) {
            if (!GameBoard.isRunning()) {
                // When the board stops and nothing is being placed, the pending shot is dropped,
                // so the unit searches afresh once play resumes.
                if (GameBoard.placingType == -1) {
                    unit[11] = 0;
                }
                return;
            }
            unit[5]++;
            // The cooldown stops at 1 instead of 0. A value of 1 is what triggers the hit below.
            if (unit[11] > 1) {
                unit[11]--;
            }
            int shot = unit[10];
            int target = unit[8];
            // The follow applies only while the stored shot slot is still kind 5. Any other kind
            // ends the cooldown at once.
            if (GameBoard.entities[shot][1] == 5) {
                int startX = unit[13];
                int startY = unit[14];
                int shotX = GameBoard.entities[shot][18];
                int shotY = GameBoard.entities[shot][19];
                // The shot's x is pulled toward the unit's home x by up to 17, and its y moved
                // down by 8. The unit then moves to the midpoint of that point and its current
                // position.
                if (shotX < unit[18]) {
                    shotX += 17;
                    if (shotX > unit[18]) {
                        shotX = unit[18];
                    }
                } else if (shotX > unit[18]) {
                    shotX -= 17;
                    if (shotX < unit[18]) {
                        shotX = unit[18];
                    }
                }
                shotY += 8;
                int newX = shotX + startX >> 1;
                int newY = shotY + startY >> 1;
                int dx = newX - x;
                int dy = newY - y;
                int distSq = dx * dx + dy * dy;
                // stay within range of the unit's home position
                if (range * range < distSq) {
                    // For example, home (100,100) with range 40 and a new point (160,100): dx =
                    // 60, so newX = 60*40/60 + 100 = 140. A zero square root is replaced by 1 to
                    // avoid dividing by zero.
                    int dist;
                    if ((dist = MainCanvas.integerSqrt(distSq)) <= 0) {
                        dist = 1;
                    }
                    // dx*range/dist scales the offset to the range. An out-of-range point therefore
                    // lands on the edge of the range around home.
                    newX = dx * range / dist + x;
                    newY = dy * range / dist + y;
                }
                int direction;
                if (0 <= (direction = WaveManager.getDirection(unit[13], unit[14], newX, newY))) {
                    unit[12] = direction;// animaciya
                }
                unit[13] = newX;// animaciya
                unit[14] = newY;// animaciya
                // [20] follows the new y, as it does wherever a unit moves. For entities,
                // GameBoard.entities[effect][20] is set relative to the target's [20].
                unit[20] = newY;// animaciya
                // While the shot's [14] is 0, the unit only moves; neither the hit nor the
                // cooldown end is handled this tick.
                if (GameBoard.entities[shot][14] == 0) {
                    return;
                }
                // Removes the shot by setting its kind to 0. Damage is dealt only if stat 8 is
                // nonzero, from the unit's new position, and the hit effect is drawn 4 layers
                // above the target.
                if (unit[11] == 1) {
                    GameBoard.entities[shot][1] = 0;
                    int ownType = unit[2];
                    int ownLevel = unit[3];
                    if (unitStats[ownType][ownLevel][8] != 0) {
                        unit[21] = 2;// animaciya
                        GameScreen.applyDamage(ownType, ownLevel, target, newX, newY, index);
                        int effect = GameScreen.spawnHitEffect(GameBoard.entities[target][18], GameBoard.entities[target][19], 0, index);
                        if (0 <= effect) {
                            int layer = GameBoard.entities[target][20];
                            GameBoard.entities[effect][20] = layer + 4;
                        }
                    }
                    unit[11] = 0;
                }
            } else {
                unit[11] = 0;
            }
        } else {
            // A unit that finds an enemy in reach while the board runs launches a shot from its
            // current position. It stores that position in [6],[7], the aimed slot in [8], the
            // shot in [10] and the cooldown in [11], all of which the follow phase reads.
            int target = findBestTarget(unit[0], x, y, range, type, level);
            if (0 <= target && GameBoard.isRunning()) {
                // Resets the idle count, so updateIdle waits a full 20 ticks again before walking
                // home.
                unit[15] = 0;
                int fromX = unit[13];
                int fromY = unit[14];
                int shot;
                if (0 <= (shot = GameScreen.launchProjectile(fromX, fromY, target, type, level, index))) {
                    unit[6] = fromX;
                    unit[7] = fromY;
                    unit[8] = GameBoard.entities[shot][10];
                    unit[10] = shot;
                    unit[11] = unitStats[type][level][6] * 100 / (100 + unit[31]) * 100 / (100 + GameScreen.towerEffects[3]);
                    unit[16] = unit[0];
                    int direction;
                    if (0 <= (direction = WaveManager.getDirection(fromX, fromY, GameBoard.entities[target][18], GameBoard.entities[target][19]))) {
                        unit[12] = direction;// animaciya
                    }
                }
            } else {
                // With no target, or with the board stopped, the unit may walk back toward home.
                updateIdle(unit, type, level);
            }
            // unit[5] follows animTick only while running; updateIdle bumps it by itself when
            // stopped.
            if (!GameBoard.isRunning()) {
                return;
            }
            unit[5] = GameScreen.animTick;
        }
    }

    /**
     * Walks a moving unit back toward its home cell after 20 idle ticks and clears any jump state.
     * It does nothing during a wave-running flag, while placing, in states 8 and 9, in the middle
     * of a phase timer, or for units without flag bit 1.
     */
    private static void updateIdle(int unit[], int type, int level) {
        if (GameScreen.wasWaveRunning) {
            return;
        }
        if (GameBoard.placingType >= 0) {
            return;
        }
        if (GameScreen.state == 9 || GameScreen.state == 8) {
            return;
        }
        if (GameScreen.phaseTimer > 0 && GameScreen.phaseTimer < 24) {
            return;
        }
        if ((unitStats[type][level][5] & 1) == 0) {
            return;
        }
        // Drops any unfinished jump, clearing the phase, its counter and the stored landing point.
        if (unit[27] > 0) {// animaciya
            unit[27] = 0;// animaciya
            unit[28] = 0;// animaciya
            unit[22] = 0;// animaciya
            unit[23] = 0;// animaciya
        }
        if (unit[15] < 20) {
            unit[15]++;
            return;
        }
        // walk back towards the home position
        int homeX = unit[18];
        int homeY = unit[19];
        int posX = unit[13];
        int posY = unit[14];
        int dx = homeX - posX;
        int dy = homeY - posY;
        // The square-root distance is scaled by 4096/2432, the inverse of the radius scaling. For
        // dx = 30, dy = 40: 50*4096/2432 = 84, and speed 12 gives 7 steps.
        int dist = MainCanvas.integerSqrt(dx * dx + dy * dy) * 4096 / 2432;
        int speed;
        if ((speed = unitStats[type][level][9]) <= 0) {
            return;
        }
        int steps;
        // Each tick covers 1/steps of the remaining offset, so with 7 steps the move is 30/7 = 4
        // and 40/7 = 5. A single step reaches home exactly.
        if ((steps = dist / speed) <= 0) {
            steps = 1;
        }
        unit[13] = (homeX - posX) / steps + posX;// animaciya
        unit[14] = (homeY - posY) / steps + posY;// animaciya
        unit[20] = unit[14];// animaciya
        // At home the facing turns one notch every other animTick until it wraps to 0 and stops
        // there: 1, 2, 3, 0.
        if (dx == 0 && dy == 0) {
            if (0 < unit[12] && (GameScreen.animTick & 1) == 0) {
                unit[12] = unit[12] + 1 & 3;// animaciya
            }
        } else {
            if (!GameBoard.isRunning()) {
                unit[5]++;// animaciya
            }
            int direction;
            if (0 <= (direction = WaveManager.getDirection(posX, posY, homeX, homeY))) {
                unit[12] = direction;// animaciya
            }
        }
    }

    /**
     * Drives the jump attack of units with flag bit 4. Phases 1 to 3 run outside the cooldown:
     * rise, jump to the target's x, fall for four ticks, then strike. Phase 5 runs during the
     * cooldown in state 7 and hops back home in four arcs.
     */
    private static void updateAttack(int unit[], int index, int type, int level, int range) {
        int x = unit[18];
        int y = unit[19];
        // unit[27] is the jump phase: 1 rise, 2 drop onto the target, 3 strike, 5 return home
        if (GameScreen.state == 7 && 0 < unit[11]) {
            // When the board stops with nothing being placed, the jump is cancelled and the
            // cooldown cleared.
            if (!GameBoard.isRunning()) {
                if (GameBoard.placingType == -1) {
                    unit[27] = 0;// animaciya
                    unit[11] = 0;
                }
                return;
            }
            unit[5] = GameScreen.animTick;
            if (0 < unit[11]) {
                unit[11]--;
            }
            // Phase 5 counts [28] down from 4 to 0, so phase goes 3, 4, 5, 6. A count of 5 would
            // jump straight to 2.
            if (unit[27] == 5) {// animaciya
                unit[28]--;// animaciya
                if (unit[28] == 4) {// animaciya
                    unit[28] = 2;// animaciya
                }
                int phase = 6 - unit[28];// animaciya
                int dx = x - unit[22];
                int dy = y - unit[23];
                int dist;
                int stepLength;
                // The path from the landing point [22],[23] to home is cut into about 6 equal
                // steps. A distance of 84 gives stepLength 14 and steps 6, so phase 6 lands close
                // to home.
                if (0 < (stepLength = (dist = MainCanvas.integerSqrt(dx * dx + dy * dy) * 4096 / 2432) / 6)) {// animaciya
                    int steps;
                    if ((steps = dist / stepLength) <= 0) {// animaciya
                        steps = 1;
                    }
                    unit[13] = dx / steps * phase + unit[22];// animaciya
                    unit[14] = dy / steps * phase + unit[23];// animaciya
                    unit[20] = unit[14];// animaciya
                    // The lift phase*(6 - phase) gives 9, 8, 5 and 0 pixels for phases 3 to 6, so
                    // the last arc touches down.
                    unit[14] -= phase * (6 - phase);// animaciya
                }
                // Once the count is spent, the unit snaps exactly to home and forgets its target,
                // so the next search calls findBestTarget.
                if (unit[28] <= 0) {// animaciya
                    unit[22] = 0;// animaciya
                    unit[23] = 0;// animaciya
                    unit[27] = 0;// animaciya
                    unit[13] = unit[18];// animaciya
                    unit[14] = unit[19];// animaciya
                    unit[8] = 0;
                }
            }
        } else {
            // A stored target in [8] is kept for the whole jump; 0 means none.
            int target = (unit[8] == 0 ? findBestTarget(unit[0], x, y, range, type, level) : unit[8]);
            if (unit[27] > 0 && GameBoard.isRunning()) {
                int fromX = unit[13];
                int fromY = unit[14];
                int targetX;
                int targetY;
                // Only slots 38 and up are enemy slots. Otherwise the last position stored in
                // [32],[33] is used, so the jump still finishes where the enemy was.
                if (target >= 38) {
                    targetX = GameBoard.entities[target][18];
                    targetY = GameBoard.entities[target][19];
                    unit[32] = targetX;
                    unit[33] = targetY;
                } else {
                    targetX = unit[32];
                    targetY = unit[33];
                }
                // Rises 40 per tick. Once at or above -50 it clamps there, moves straight to the
                // target's x and starts the fall.
                if (unit[27] == 1) {
                    unit[14] -= 40;
                    if (unit[14] <= -50) {// animaciya
                        unit[14] = -50;// animaciya
                        unit[13] = targetX;
                        unit[28] = 0;// animaciya
                        unit[27]++;// animaciya
                    }
                } else if (unit[27] == 2) {
                    int drop;
                    // Falls a quarter of the gap between -50 and the target's y on each of four
                    // ticks. For y = 110, steps of 40 go -10, 30, 70, 110.
                    unit[14] += ((drop = -50 - targetY) > 0 ? drop : -drop) / 4;
                    unit[28]++;// animaciya
                    if (unit[28] >= 4) {// animaciya
                        unit[27]++;// animaciya
                    }
                } else if (unit[27] == 3) {
                    unit[22] = unit[13];// animaciya
                    unit[23] = unit[14];// animaciya
                    int ownType = unit[2];
                    int ownLevel = unit[3];
                    if (unitStats[ownType][ownLevel][8] != 0) {
                        unit[21] = 2;// animaciya
                        if (target >= 0) {
                            GameScreen.applyDamage(ownType, ownLevel, target, fromX, fromY, index);
                            int effect;
                            if (0 <= (effect = GameScreen.spawnHitEffect(GameBoard.entities[target][18], GameBoard.entities[target][19], 0, index))) {
                                int layer = GameBoard.entities[target][20];
                                GameBoard.entities[effect][20] = layer + 4;
                            }
                        }
                    }
                    unit[11] = unitStats[type][level][6] * 100 / (100 + unit[31]) * 100 / (100 + GameScreen.towerEffects[3]);
                    unit[27] = 5;// animaciya
                }
            } else if (target >= 38 && GameBoard.isRunning()) {
                unit[8] = target;
                unit[32] = GameBoard.entities[target][18];
                unit[33] = GameBoard.entities[target][19];
                unit[27]++;// animaciya
            } else {
                updateIdle(unit, type, level);
            }
            if (!GameBoard.isRunning()) {
                return;
            }
            unit[5] = GameScreen.animTick;
        }
    }

    /**
     * Returns the slot the next unit would take: -1 for a cell off the 40 by 40 grid, -2 when all
     * 38 unit slots are used. With place true and a free slot, it also creates the entity there.
     */
    public static int placeUnit(int col, int row, boolean place) {
        if (col < 0 || row < 0 || col >= 40 || row >= 40) {
            return -1;
        }
        int slot;
        if (GameBoard.entityCount < 38) {
            slot = 0 + GameBoard.entityCount;
        } else {
            slot = -2;
        }
        if (place && slot >= 0) {
            // Each grid cell is 6 field units, so col 10 and row 20 give (60, 120) inside the 240
            // field.
            int x = col * 6;
            int y = row * 6;
            int kind;
            if (GameScreen.selectedIndex >= auraStartIndex) {
                kind = 8;
            } else {
                kind = 1;
            }
            // Difficulty 0 has no aura types, so it always places kind 1.
            if (GameScreen.difficulty == 0) {
                kind = 1;
            }
            GameBoard.initEntity(slot, kind, x, y);
            GameBoard.entities[slot][2] = GameScreen.selectedIndex;
            GameBoard.entities[slot][20] = y;
            GameBoard.entities[slot][13] = x;
            GameBoard.entities[slot][14] = y;
            // The cell is claimed in occupancy with the new slot. entityCount then rises, so the
            // next call returns the following slot.
            GameBoard.occupancy[row][col] = slot;
            GameScreen.resetRequested = true;
            GameBoard.entityCount++;
            if (GameScreen.difficulty != 0) {
                // Range displays are recomputed only when the placed entity is type
                // auraStartIndex+1, whose bonus goes to [30], the range bonus.
                updateTowers(kind == 8 && GameScreen.selectedIndex == auraStartIndex + 1);
            }
            showRange(GameBoard.entities[slot]);
        }
        return slot;
    }

    /**
     * Only kind-1 entities get a range display. The range uses the same bonuses as updateUnit,
     * scaled by 2432/4096 without the +8 used for targeting. Range 70 gives 41.
     */
    public static void showRange(int unit[]) {
        if (unit[1] == 1) {
            int type = unit[2];
            int level = unit[3];
            int range = unitStats[type][level][4] + (unitStats[type][level][4] * unit[30]) / 100 + (unitStats[type][level][4] * GameScreen.towerEffects[4]) / 100;
            range = GameBoard.clampRange(range);
            range = (range * 2432) / 4096;
            GameBoard.computeRange(unit[0], unit[18], unit[19], range);
        }
    }

    /**
     * Previews the range of the type being placed at the cursor cell. It uses level 0 and
     * towerEffects[4] only, since the entity does not exist yet, and passes 38 as its id.
     */
    public static void showSelectedRange() {
        if (GameBoard.placingType >= 0 && GameBoard.canPlace) {
            int range = unitStats[GameScreen.selectedIndex][0][4] + (unitStats[GameScreen.selectedIndex][0][4] * GameScreen.towerEffects[4]) / 100;
            range = GameBoard.clampRange(range);
            range = (range * 2432) / 4096;
            GameBoard.computeRange(38, GameBoard.cursorBoardX * 6, GameBoard.cursorBoardY * 6, range);
        }
    }

    /**
     * Creates a unit of a given type and level in a given slot and claims its cell in occupancy.
     * Unlike placeUnit it does not change entityCount or call updateTowers, so the caller must
     * handle both. The kind follows auraStartIndex whatever the difficulty.
     */
    public static void addUnit(int slot, int type, int level, int x, int y) {
        int kind;
        if (type >= auraStartIndex) {
            kind = 8;
        } else {
            kind = 1;
        }
        GameBoard.initEntity(slot, kind, x, y);
        GameBoard.entities[slot][2] = type;
        GameBoard.entities[slot][3] = level;
        GameBoard.entities[slot][13] = x;
        GameBoard.entities[slot][14] = y;
        GameBoard.entities[slot][20] = y;
        // x and y are field units, so 6 per cell maps them back to grid cells. They must lie
        // inside 0..239 for occupancy to be indexed in range.
        int col = x / 6;
        int row = y / 6;
        GameBoard.occupancy[row][col] = slot;
        showRange(GameBoard.entities[slot]);
    }

    private static void loadDefaults() {
        // auraSteps[i] is the step one aura adds to bonus slot 29+i, and maxLimits[i] is that
        // slot's cap.
        int steps[] = {50, 25, 50};
        auraStepCount = 3;
        auraSteps = new int[auraStepCount];
        System.arraycopy(steps, 0, auraSteps, 0, auraStepCount);
        int maxima[] = {200, 100, 200};
        maxLimitCount = 3;
        maxLimits = new int[maxLimitCount];
        System.arraycopy(maxima, 0, maxLimits, 0, maxLimitCount);
    }

    private static void clearDefaults() {
        if (auraSteps != null) {
            auraSteps = null;
        }
        if (maxLimits != null) {
            maxLimits = null;
        }
    }

    /**
     * Advances the preview counter, then draws the upgrade range for the type and level of
     * GameBoard.selectedEntity.
     */
    public static void render(Graphics g) {
        tick();
        GameBoard.drawUpgradeRange(g, GameBoard.entities[GameBoard.selectedEntity][2], GameBoard.entities[GameBoard.selectedEntity][3]);
    }

    /**
     * Recomputes all aura bonuses from scratch. Clearing [29] to [31] on every kind-1 entity first
     * stops repeated calls from stacking bonuses. refresh redraws range displays for units covered
     * by a type auraStartIndex+1 aura.
     */
    public static void updateTowers(boolean refresh) {
        // Only slots below entityCount are scanned, which placeUnit keeps below 38.
        for (int i = 0; i < 0 + GameBoard.entityCount; i++) {
            if (GameBoard.entities[i][1] == 1) {
                GameBoard.entities[i][29] = 0;
                GameBoard.entities[i][30] = 0;
                GameBoard.entities[i][31] = 0;
            }
        }

        for (int j = 0; j < 0 + GameBoard.entityCount; j++) {
            if (GameBoard.entities[j][1] == 8) {
                int type = GameBoard.entities[j][2];
                // bonusIndex is type - auraStartIndex and must be 0..2, matching the three bonus
                // slots [29]..[31] and the three limit entries. Only the aura's own level stat [4]
                // is used, with no upgrade bonus.
                applyAura(GameBoard.entities[j][18], GameBoard.entities[j][19], GameBoard.clampRange(unitStats[type][GameBoard.entities[j][3]][4]), type - auraStartIndex, refresh && type == auraStartIndex + 1);
            }
        }

    }

    /**
     * Adds the step for bonusIndex to every kind-1 entity inside the field whose home lies within
     * the aura's radius, capped by clampToMax. For bonus 1 (step 25, cap 100), five covering auras
     * give 125, stored as 100.
     */
    private static void applyAura(int x, int y, int range, int bonusIndex, boolean refresh) {
        int radius = ((range + 8) * 2432) / 4096;
        int radiusSq = radius * radius;
        for (int i = 0; i < 0 + GameBoard.entityCount; i++) {
            if (GameBoard.entities[i][1] != 1) {
                continue;
            }
            int unitX = GameBoard.entities[i][18];
            int unitY = GameBoard.entities[i][19];
            if (0 <= unitX && 0 <= unitY && unitX < 240 && unitY < 240) {
                int dx = unitX - x;
                int dy = unitY - y;
                if (dx * dx + dy * dy <= radiusSq) {
                    GameBoard.entities[i][29 + bonusIndex] = clampToMax(bonusIndex, GameBoard.entities[i][29 + bonusIndex] + auraSteps[bonusIndex]);
                    if (refresh) {
                        // Redrawn after the bonus is updated, so showRange reads the new [30].
                        showRange(GameBoard.entities[i]);
                    }
                }
            }
        }

    }

    /**
     * Caps a bonus at maxLimits[index]. Values at or below the cap are returned unchanged.
     */
    private static int clampToMax(int index, int value) {
        if (value > maxLimits[index]) {
            value = maxLimits[index];
        }
        return value;
    }

    /**
     * Enters state 21 and restarts tickCounter, so the preview's hop starts from the beginning.
     */
    public static void startAuraPreview() {
        GameScreen.state = 21;
        tickCounter = 0;
    }

    /**
     * Returns true when MainCanvas.wasPressed reports either key mask.
     */
    public static boolean wasPreviewClosed() {
        // Either key combination closes the preview.
        if (!MainCanvas.wasPressed(16416L, 16416L) && !MainCanvas.wasPressed(8192L, 8192L)) {
            return false;
        }
        return true;
    }

    /**
     * When the selected entity is an aura, returns index if that entity lies inside the aura's
     * radius at its current or previewed level, and -1 otherwise. Only the level's base range is
     * used, clamped.
     */
    private static int findNearestEnemy(int index) {
        if (GameBoard.entities[GameBoard.selectedEntity][1] == 8) {
            int offset = (GameBoard.previewNextLevel ? 1 : 0);
            int type;
            // With previewNextLevel the next level is previewed. level+1 must stay below the type's
            // level count.
            int level = GameBoard.entities[GameBoard.selectedEntity][3] + offset;
            type = GameBoard.entities[GameBoard.selectedEntity][2];
            return pickTarget(GameBoard.entities[GameBoard.selectedEntity][18], GameBoard.entities[GameBoard.selectedEntity][19], GameBoard.clampRange(unitStats[type][level][4]), index);
        } else {
            return -1;
        }
    }

    /**
     * Same test as findNearestEnemy, but centred on the cursor cell and using level 0 of the type
     * being placed.
     */
    private static int findTargetFromBase(int index) {
        // placingType is used as a unit type here. The caller only reaches this when it is at
        // least auraStartIndex.
        return pickTarget(GameBoard.cursorBoardX * 6, GameBoard.cursorBoardY * 6, GameBoard.clampRange(unitStats[GameBoard.placingType][0][4]), index);
    }

    /**
     * Tests only the entity at index, which must be kind 1 and inside the field. It returns that
     * index when the entity lies within the radius around (x, y), widened by 8 and scaled like the
     * targeting radius.
     */
    private static int pickTarget(int x, int y, int range, int index) {
        if (GameBoard.entities[index][1] == 1) {
            int unitX = GameBoard.entities[index][18];
            int unitY = GameBoard.entities[index][19];
            if (0 <= unitX && 0 <= unitY && unitX < 240 && unitY < 240) {
                int radius = ((range + 8) * 2432) / 4096;
                int dx = unitX - x;
                int dy = unitY - y;
                if (dx * dx + dy * dy <= radius * radius) {
                    // Turns on tickCounter advancement in tick, which starts the hop animation in
                    // drawUnitSprite.
                    targetFound = true;
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Called once per render. tickCounter grows only after pickTarget has found a covered unit.
     */
    public static void tick() {
        if (targetFound) {
            tickCounter++;
        }
    }
}

/*
 * Builds the wave and unit-type tables for the current TowerGame.level, then runs per-unit game
 * logic against them. initTables fills spawnSlots, spawnCounts and unitStats, so it must run
 * before any other method here reads those arrays. startWave and loadWave pick a unit type from a
 * wave row and load its sprite sheets. Each tick, updateUnit moves a unit along PathMap entries,
 * calling pickTarget for the next entry and directionOf for its facing, and it handles units that
 * reach an exit. attackTarget applies resistances, slowing, kills and gold. drawHealthBar and
 * drawSelectedPanel render that state, using lastUnit, which attackTarget, updateUnit and loadWave
 * all set.
 */
import javax.microedition.lcdui.Graphics;

public final class UnitData {

    /**
     * First unitStats index of the extra unit types that only the last wave row uses. initTables
     * sets it to 29, so those types sit just after the 29 ordinary ones.
     */
    static int baseSlot;
    /**
     * slotA through slotJ hold unitStats indexes counted up from baseSlot. Each level assigns only
     * the ones its tables use. In level 0, slotA, slotB and slotC are 29, 30 and 31.
     */
    private static int slotA;
    private static int slotB;
    static int slotC;
    private static int slotD;
    private static int slotE;
    private static int slotF;
    private static int slotG;
    private static int slotH;
    private static int slotI;
    private static int slotJ;
    public static int[][] tileRows;
    /**
     * initTables sets this to 149, and drawSelectedPanel passes it to drawSprite as the sprite
     * index drawn at the top of the panel.
     */
    public static int startGold;
    /**
     * One row per wave, holding spawnCounts[row] groups of rowStride ints. The first int of each
     * group is a unitStats index, which startWave hands to loadWave.
     */
    public static int[][] spawnSlots;
    /**
     * Number of groups in each spawnSlots row. initTables copies exactly spawnCounts[i] *
     * rowStride values from each config row.
     */
    public static byte[] spawnCounts;
    public static int rowCount;
    public static int rowStride;
    /**
     * One row of 14 ints per unit type, read by column. In the code here, [1] is the sprite sheet,
     * [2] the sheet's slot, [3] the frame base, [4] the HP before level scaling, [5] the speed
     * cap, [6] the slow resistance %, [7] and [8] the resistance % to the base and modifier
     * damage, [9] the gold reward, [10] the damage dealt on reaching an exit, [12] the type to
     * become on death (or -1), and [13] the flag bits.
     */
    public static int[][] unitStats;
    public static int statCount;
    /**
     * The unit type the info panel shows. It is updated when a wave loads, when a new type enters
     * the field, and when a type is first found immune to a damage kind.
     */
    static int lastUnit;
    /**
     * Index of the group within the wave row that startWave loads. It is 0 for ordinary waves and
     * the last group for the final row.
     */
    static int waveOffset;
    static boolean bonusWave;

    UnitData() {
    }

    /**
     * Rebuilds every table from scratch for TowerGame.level, in three steps that must stay in
     * order. The slot variables have to be assigned first, because the config literals embed them
     * as values. Any level other than 0, 1 or 2 leaves the slots unset and the table rows null.
     */
    static void initTables() {
        startGold = 149;
        baseSlot = 29;
        // Assigns slot numbers from baseSlot. Level 0 ends up using types 29 to 31, and level 2
        // uses 29 to 34, which matches its 35-row unitStats.
        switch (TowerGame.level) {
            case 0 -> {
                slotA = baseSlot;
                slotB = baseSlot + 1;
                slotC = baseSlot + 2;
            }
            case 1 -> {
                slotD = baseSlot;
                slotE = baseSlot + 1;
                slotF = baseSlot + 2;
            }
            case 2 -> {
                slotG = baseSlot;
                slotB = baseSlot + 1;
                slotE = baseSlot + 2;
                slotH = baseSlot + 3;
                slotI = baseSlot + 4;
                slotJ = baseSlot + 5;
            }
        }
        // Thirty wave rows. Index rowCount - 1 (29) is the final row, which several methods treat
        // specially by comparing TowerGame.waveIndex against it.
        rowCount = 30;
        spawnSlots = new int[rowCount][];
        spawnCounts = new byte[rowCount];

        switch (TowerGame.level) {
            case 0 -> {
                // Groups are pairs here. Every row except the last holds one group, and the last
                // row holds three groups built from slotA to slotC.
                int[][] cfgMed = {
                        {0, 20},
                        {1, 20},
                        {2, 20},
                        {3, 20},
                        {4, 20},
                        {5, 20},
                        {6, 20},
                        {7, 20},
                        {8, 20},
                        {9, 4},
                        {10, 20},
                        {11, 20},
                        {12, 20},
                        {13, 20},
                        {14, 20},
                        {15, 20},
                        {16, 20},
                        {17, 20},
                        {18, 20},
                        {19, 4},
                        {20, 20},
                        {21, 20},
                        {22, 20},
                        {23, 20},
                        {24, 30},
                        {25, 30},
                        {26, 30},
                        {27, 30},
                        {28, 30},
                        {slotA, 1, slotB, 1, slotC, 1}
                };

                rowStride = 2;
                // Group counts per row. The trailing 3 makes the copy loop take 3 * 2 = 6 ints
                // from the last cfgMed row.
                System.arraycopy(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                        1, 1, 1, 1, 1, 1, 1, 1, 1, 3}, 0, spawnCounts, 0, rowCount);

                // Allocates each row at exactly the counted size. Any config values past
                // spawnCounts[i] * rowStride are dropped.
                for (int i = 0; i < rowCount; ++i) {
                    spawnSlots[i] = new int[spawnCounts[i] * rowStride];
                    System.arraycopy(cfgMed[i], 0, spawnSlots[i], 0, spawnCounts[i] * rowStride);
                }
            }
            case 1 -> {
                int[][] cfgEasy = {
                        {0, 20},
                        {1, 20},
                        {2, 20},
                        {3, 20},
                        {4, 20},
                        {5, 20},
                        {6, 20},
                        {7, 20},
                        {8, 20},
                        {9, 4},
                        {10, 20},
                        {11, 20},
                        {12, 20},
                        {13, 10},
                        {14, 20},
                        {15, 20},
                        {16, 10},
                        {17, 20},
                        {18, 20},
                        {19, 4},
                        {20, 20},
                        {21, 20},
                        {22, 10},
                        {23, 20},
                        {24, 30},
                        {25, 30},
                        {26, 30},
                        {27, 30},
                        {28, 10},
                        {slotD, 1, slotE, 1, slotF, 1}
                };

                rowStride = 2;
                System.arraycopy(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                        1, 1, 1, 1, 1, 1, 1, 1, 1, 3}, 0, spawnCounts, 0, rowCount);

                for (int i = 0; i < rowCount; ++i) {
                    spawnSlots[i] = new int[spawnCounts[i] * rowStride];
                    System.arraycopy(cfgEasy[i], 0, spawnSlots[i], 0, spawnCounts[i] * rowStride);
                }
            }
            case 2 -> {
                // Groups are triples here. Rows 12, 14, 18 and 22 hold two groups each. For
                // example, row 12 copies all six values {20, 2, -1, 12, 16, -1}, so its first
                // group loads type 20.
                int[][] cfgHard = {
                        {0, 20, -1},
                        {1, 20, -1},
                        {2, 20, -1},
                        {3, 20, -1},
                        {4, 20, -1},
                        {5, 20, -1},
                        {6, 20, -1},
                        {7, 20, -1},
                        {8, 20, -1},
                        {9, 4, -1},
                        {10, 20, -1},
                        {11, 20, -1},
                        {20, 2, -1, 12, 16, -1},
                        {13, 20, -1},
                        {14, 8, 1, slotI, 2, 0},
                        {15, 20, -1},
                        {16, 20, -1},
                        {17, 20, -1},
                        {18, 20, 1, slotJ, 2, 0},
                        {19, 4, -1},
                        {20, 20, -1},
                        {21, 20, -1},
                        {28, 2, -1, 22, 8, -1},
                        {23, 20, -1},
                        {24, 20, -1},
                        {25, 30, -1},
                        {26, 30, -1},
                        {27, 30, -1},
                        {28, 10, -1},
                        {slotE, 1, -1, slotG, 1, -1, slotB, 1, -1, slotH, 1, -1}
                };

                rowStride = 3;
                // These counts must match the group counts in cfgHard. For example, the final 4
                // copies 4 * 3 = 12 ints of the last row.
                System.arraycopy(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                        1, 1, 2, 1, 2, 1, 1, 1, 2, 1,
                        1, 1, 2, 1, 1, 1, 1, 1, 1, 4}, 0, spawnCounts, 0, rowCount);

                for (int i = 0; i < rowCount; ++i) {
                    spawnSlots[i] = new int[spawnCounts[i] * rowStride];
                    System.arraycopy(cfgHard[i], 0, spawnSlots[i], 0, spawnCounts[i] * rowStride);
                }
            }
        }

        switch (TowerGame.level) {
            case 0 -> {
                // Exactly 32 rows, matching statCount. The last three rows are the baseSlot types
                // 29 to 31 used by the final wave. Column 12 is -1 in every row of all three
                // templates, so attackTarget's transform branch never runs with these tables.
                int[][] templateMed = {
                        {279, 43, 0, 0, 10, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                        {271, 40, 0, 0, 35, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                        {275, 41, 0, 0, 75, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                        {301, 51, 0, 0, 90, 40, 0, 35, 0, 1, 1, 15, -1, 1},
                        {313, 56, 0, 0, 50, 100, 0, 0, 0, 1, 1, 10, -1, 1},
                        {277, 42, 0, 0, 97, 40, 0, 0, 0, 2, 1, 15, -1, 1},
                        {289, 46, 0, 0, 149, 40, 0, 0, 0, 2, 1, 15, -1, 1},
                        {285, 44, 0, 0, 170, 40, 0, 0, 35, 2, 1, 15, -1, 1},
                        {299, 48, 0, 0, 154, 40, 0, 0, 0, 2, 1, 15, -1, 2},
                        {325, 59, 0, 0, 1500, 40, 0, 0, 0, 35, 2, 40, -1, 1},
                        {317, 57, 0, 0, 222, 100, 0, 0, 35, 3, 1, 10, -1, 1},
                        {303, 51, 1, 0, 266, 40, 0, 35, 0, 3, 1, 15, -1, 1},
                        {291, 46, 1, 8, 300, 40, 0, 0, 0, 3, 1, 15, -1, 1},
                        {281, 43, 1, 0, 361, 40, 0, 0, 0, 3, 1, 15, -1, 1},
                        {309, 54, 0, 0, 414, 40, 0, 0, 35, 3, 1, 15, -1, 2},
                        {273, 40, 1, 0, 550, 40, 0, 0, 0, 4, 1, 15, -1, 1},
                        {321, 58, 0, 0, 630, 40, 35, 0, 70, 4, 1, 15, -1, 1},
                        {305, 51, 2, 0, 850, 40, 0, 70, 0, 4, 1, 15, -1, 1},
                        {295, 47, 0, 0, 1000, 40, 0, 0, 0, 4, 1, 15, -1, 1},
                        {327, 59, 1, 0, 5000, 40, 0, 0, 0, 80, 2, 40, -1, 1},
                        {315, 56, 1, 0, 1225, 100, 0, 0, 0, 5, 1, 10, -1, 1},
                        {323, 58, 1, 0, 1365, 40, 35, 0, 70, 5, 1, 15, -1, 1},
                        {283, 43, 2, 0, 2000, 40, 0, 0, 0, 5, 1, 15, -1, 1},
                        {311, 54, 1, 0, 1100, 40, 35, 0, 70, 6, 1, 15, -1, 2},
                        {293, 46, 2, 0, 3000, 40, 0, 0, 0, 6, 1, 15, -1, 1},
                        {307, 51, 3, 8, 1700, 40, 0, 100, 0, 6, 1, 15, -1, 1},
                        {319, 57, 1, 0, 1715, 100, 0, 0, 70, 7, 1, 10, -1, 1},
                        {287, 44, 1, 8, 3500, 40, 70, 0, 100, 7, 1, 15, -1, 1},
                        {297, 47, 1, 0, 6000, 40, 0, 0, 0, 7, 1, 15, -1, 1},
                        {331, 63, 0, 0, 50000, 40, 0, 0, 0, 150, 5, 40, -1, 33},
                        {333, 67, 0, 0, 20000, 40, 0, 0, 100, 150, 5, 40, -1, 33},
                        {329, 62, 0, 0, 20000, 100, 0, 0, 0, 150, 5, 40, -1, 33}
                };
                // If statCount grows beyond the number of template rows, the copy loop below
                // throws on the missing rows.
                statCount = 32;
                unitStats = new int[statCount][];
                for (int i = 0; i < statCount; ++i) {
                    unitStats[i] = new int[14];
                    System.arraycopy(templateMed[i], 0, unitStats[i], 0, 14);
                }
                return;
            }
            case 1 -> {
                int[][] templateEasy = {
                        {275, 41, 0, 0, 10, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                        {279, 43, 0, 0, 35, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                        {339, 42, 1, 8, 75, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                        {349, 52, 0, 0, 90, 40, 0, 35, 0, 2, 1, 15, -1, 1},
                        {361, 55, 0, 0, 50, 100, 0, 0, 0, 2, 1, 10, -1, 1},
                        {285, 44, 0, 0, 105, 40, 0, 0, 0, 2, 1, 15, -1, 1},
                        {345, 49, 0, 0, 95, 40, 0, 0, 0, 2, 1, 15, -1, 2},
                        {335, 41, 1, 0, 170, 40, 0, 0, 0, 3, 1, 15, -1, 1},
                        {351, 52, 1, 0, 190, 40, 0, 70, 0, 3, 1, 15, -1, 1},
                        {369, 60, 0, 0, 1400, 40, 0, 0, 0, 30, 2, 40, -1, 1},
                        {363, 55, 1, 0, 330, 100, 0, 0, 0, 3, 1, 10, -1, 1},
                        {357, 53, 0, 0, 350, 40, 0, 0, 35, 3, 1, 15, -1, 2},
                        {281, 43, 1, 0, 480, 40, 0, 0, 0, 3, 1, 15, -1, 1},
                        {295, 47, 0, 0, 1140, 40, 35, 0, 0, 6, 2, 20, -1, 1},
                        {317, 57, 0, 0, 1000, 100, 35, 0, 35, 4, 1, 10, -1, 1},
                        {347, 49, 1, 0, 810, 40, 0, 0, 0, 4, 1, 15, -1, 2},
                        {297, 47, 1, 0, 2700, 40, 70, 0, 0, 8, 2, 20, -1, 1},
                        {353, 52, 2, 8, 1550, 40, 0, 70, 0, 4, 1, 15, -1, 1},
                        {365, 55, 2, 0, 1500, 100, 0, 0, 0, 5, 1, 10, -1, 1},
                        {371, 60, 1, 0, 9000, 40, 0, 0, 0, 70, 2, 40, -1, 1},
                        {337, 41, 2, 0, 3200, 40, 0, 0, 0, 5, 1, 15, -1, 1},
                        {319, 57, 1, 0, 5000, 100, 70, 0, 70, 6, 1, 10, -1, 1},
                        {341, 47, 2, 8, 13700, 40, 70, 0, 0, 12, 2, 20, -1, 1},
                        {359, 53, 1, 0, 2300, 40, 0, 0, 70, 6, 1, 15, -1, 2},
                        {283, 43, 2, 0, 6300, 40, 0, 0, 0, 6, 1, 15, -1, 1},
                        {355, 52, 3, 8, 4100, 40, 0, 100, 0, 6, 1, 15, -1, 1},
                        {287, 44, 1, 8, 7700, 40, 0, 0, 100, 7, 1, 15, -1, 1},
                        {367, 57, 2, 0, 7500, 100, 100, 0, 100, 7, 1, 10, -1, 1},
                        {343, 47, 3, 16, 36000, 40, 70, 0, 0, 20, 2, 20, -1, 1},
                        {375, 65, 0, 0, 84000, 40, 70, 0, 100, 150, 5, 40, -1, 33},
                        {373, 66, 0, 0, 72000, 100, 70, 0, 70, 150, 5, 40, -1, 33},
                        {377, 68, 0, 0, 60000, 40, 70, 70, 0, 150, 5, 40, -1, 33}
                };
                statCount = 32;
                unitStats = new int[statCount][];
                for (int i = 0; i < statCount; ++i) {
                    unitStats[i] = new int[14];
                    System.arraycopy(templateEasy[i], 0, unitStats[i], 0, 14);
                }
                return;
            }
            case 2 -> {
                int[][] templateHard = {
                        {275, 41, 0, 0, 10, 40, 0, 0, 0, 1, 1, 7, -1, 1},
                        {271, 40, 0, 0, 35, 40, 0, 0, 0, 1, 1, 7, -1, 1},
                        {301, 51, 0, 0, 50, 40, 0, 35, 0, 2, 1, 7, -1, 1},
                        {381, 45, 0, 0, 90, 40, 0, 0, 0, 2, 1, 7, -1, 5},
                        {313, 56, 0, 0, 75, 100, 0, 0, 0, 2, 1, 5, -1, 1},
                        {299, 48, 0, 0, 130, 40, 0, 0, 0, 2, 1, 7, -1, 2},
                        {351, 52, 1, 0, 160, 40, 0, 70, 0, 3, 1, 7, -1, 1},
                        {383, 45, 1, 0, 270, 40, 0, 0, 0, 3, 1, 7, -1, 5},
                        {289, 46, 0, 0, 380, 40, 0, 0, 0, 3, 1, 7, -1, 1},
                        {325, 59, 0, 0, 1400, 40, 0, 35, 0, 30, 2, 20, -1, 1},
                        {273, 40, 1, 0, 450, 40, 0, 0, 0, 3, 1, 7, -1, 1},
                        {385, 50, 0, 0, 400, 40, 0, 0, 0, 4, 1, 7, -1, 6},
                        {335, 41, 1, 0, 600, 40, 0, 0, 0, 4, 1, 7, -1, 1},
                        {317, 57, 0, 0, 700, 100, 35, 0, 35, 4, 1, 5, -1, 1},
                        {295, 47, 0, 0, 2700, 40, 35, 0, 0, 8, 2, 40, -1, 1},
                        {395, 70, 0, 0, 750, 40, 0, 0, 35, 4, 1, 7, -1, 6},
                        {305, 51, 2, 0, 1100, 40, 0, 70, 0, 5, 1, 7, -1, 1},
                        {315, 56, 1, 0, 1500, 100, 0, 0, 0, 5, 1, 5, -1, 1},
                        {293, 46, 2, 0, 2700, 40, 0, 0, 0, 5, 1, 15, -1, 1},
                        {389, 61, 0, 0, 9000, 40, 0, 100, 0, 70, 2, 20, -1, 1},
                        {379, 41, 3, 0, 3200, 40, 0, 0, 0, 6, 1, 7, -1, 1},
                        {319, 57, 1, 0, 4000, 100, 70, 0, 70, 6, 1, 5, -1, 1},
                        {297, 47, 1, 0, 13700, 40, 70, 0, 0, 12, 2, 20, -1, 1},
                        {387, 50, 1, 0, 3000, 40, 0, 0, 70, 6, 1, 7, -1, 6},
                        {323, 58, 1, 0, 6000, 40, 35, 0, 70, 6, 1, 7, -1, 1},
                        {355, 52, 3, 8, 6500, 40, 0, 100, 0, 6, 1, 7, -1, 1},
                        {367, 57, 2, 0, 6400, 100, 100, 0, 100, 7, 1, 5, -1, 1},
                        {397, 70, 1, 0, 6700, 40, 70, 0, 70, 7, 1, 7, -1, 6},
                        {343, 47, 3, 16, 36000, 40, 70, 0, 0, 20, 2, 20, -1, 1},
                        {373, 64, 0, 0, 84000, 40, 35, 0, 35, 150, 5, 20, -1, 33},
                        {391, 67, 0, 0, 72000, 40, 35, 0, 100, 150, 5, 20, -1, 33},
                        {333, 66, 0, 0, 60000, 100, 35, 0, 0, 150, 5, 20, -1, 33},
                        {393, 69, 0, 0, 50000, 40, 35, 0, 0, 150, 5, 20, -1, 34},
                        {399, 71, 0, 0, 2000, 100, 0, 0, 0, 3, 1, 20, -1, 9},
                        {363, 55, 1, 0, 2000, 100, 0, 0, 0, 3, 1, 20, -1, 17}
                };
                // Level 2 has 35 types, 29 + 6, covering slotG through slotJ up to index 34.
                statCount = 35;
                unitStats = new int[statCount][];
                for (int i = 0; i < statCount; ++i) {
                    unitStats[i] = new int[14];
                    System.arraycopy(templateHard[i], 0, unitStats[i], 0, 14);
                }
            }
        }
    }

    /**
     * Draws a bar above the unit, mapping its 0-240 field coordinates onto the play area described
     * by DataReader.layout[6] to [9].
     */
    public static void drawHealthBar(Graphics g, int[] unit) {
        SpriteSheet sprite = DataReader.sprites[unitStats[unit[2]][1]];
        int direction = unitStats[unit[2]][3];
        int height = sprite.cellHeight[direction];
        // Scales by layout[8] / 240, using a x1000 fixed-point factor. For example, layout[8] =
        // 480 gives a factor of 2000, so unit[18] = 120 lands 240 pixels right of layout[6].
        int x = DataReader.layout[6] + unit[18] * (DataReader.layout[8] * 1000 / 240) / 1000;
        int y = DataReader.layout[7] + unit[19] * (DataReader.layout[9] * 1000 / 240) / 1000 + DataReader.layout[12] - height;
        // Keeps the bar 4 pixels inside the top edge, but only when the start point of the unit's
        // current entry has y >= 2.
        if (y < DataReader.layout[7] + 4 && PathMap.positions[PathMap.entries[unit[6]][0]][1] >= 2) {
            y = DataReader.layout[7] + 4;
        }

        g.setColor(0);
        // The black background is 8.4% of the play width (about 40 px when layout[8] = 480),
        // centred on x.
        g.fillRect(x - DataReader.layout[8] * 84 / 1000 / 2, y, DataReader.layout[8] * 84 / 1000, 4);
        g.setColor(65280);
        // The green fill is proportional to HP over the level-scaled maximum. A maximum of zero or
        // less yields 1 instead of dividing by zero. For example, with a 40 px bar, HP 50 and
        // maximum 100, the fill is 38 * 50 / 100 = 19 px.
        int width = (unitStats[unit[2]][4] * PathMap.levelScale[TowerGame.levelIndex] / 100) <= 0 ? 1 : (DataReader.layout[8] * 84 / 1000 - 2) * unit[9] / (unitStats[unit[2]][4] * PathMap.levelScale[TowerGame.levelIndex] / 100);
        if (width <= 0) {
            width = 1;
        }

        g.fillRect(x - DataReader.layout[8] * 84 / 1000 / 2 + 1, y + 1, width, 2);
    }

    /**
     * Draws only while attackState is 1. Rows stack downward from half of layout[15] above hudY,
     * each line offset computed from the one before it.
     */
    public static void drawSelectedPanel(Graphics g) {
        if (TowerGame.attackState == 1) {
            int spriteHeight = DataReader.sprites[77].cellHeight[33];
            int y = TowerGame.hudY - (DataReader.layout[15] >> 1);
            int centerX = DataReader.layout[3];
            // Frame size is derived from sheet 80, cell 35, stretched by 12/9 and 12/10. Note that
            // portraitW comes from a cell height and portraitH from a cell width.
            int portraitW = DataReader.sprites[80].cellHeight[35] * 12 / 9;
            int portraitH = DataReader.sprites[80].cellWidth[35] * 12 / 10;
            int rowStep = DataReader.rowHeight + 1;
            int goldY = y + spriteHeight + 1;
            int line1 = goldY + DataReader.rowHeight + 1;
            int line2 = line1 + portraitW + 1;
            int line3 = line2 + rowStep;
            drawFrame(g, centerX - (portraitH >> 1), line1, portraitH, portraitW);
            DataReader.setAltPalette(1);
            DataReader.drawSprite(g, startGold, centerX, y + spriteHeight / 2, 3);
            DataReader.setAltPalette(0);
            // The final wave row shows a fixed set of sprites instead of the lastUnit details.
            if (TowerGame.waveIndex >= rowCount - 1) {
                DataReader.drawSprite(g, 151, centerX, goldY, 17);
                DataReader.drawSprite(g, 152, centerX, line1 + (portraitW >> 1), 17);
                DataReader.drawSprite(g, 153, centerX, line2, 17);
                DataReader.drawSprite(g, 405, centerX, line3, 17);
            } else {
                // This path reads unitStats[lastUnit], so lastUnit must be a valid type index
                // before the panel is drawn.
                int[] unitDef = unitStats[lastUnit];
                DataReader.drawSprite(g, 180, centerX, goldY, 17);
                SpriteSheet portrait = DataReader.sprites[unitDef[1]];
                int face = unitDef[3];
                int faceH = portrait.cellHeight[face];
                portrait.slot = unitDef[2];
                // Alternates between two frames every 7 ticks, using bit 0 of lastTick / 7, and
                // centres the portrait vertically inside the frame.
                portrait.draw(g, face + (TowerGame.lastTick / 7 & 1), centerX + (portraitH % 2), line1 + faceH + ((portraitW - faceH) / 2), 0);
                DataReader.drawSprite(g, 150, centerX, line2, 17);
                int cursorY = line3;
                // Each line below is drawn only when its stat applies and advances cursorY by one
                // rowHeight. A resistance of 100 or more picks the second sprite of each pair
                // (406, 407).
                if (unitDef[5] > 40) {
                    DataReader.drawSprite(g, 402, centerX, cursorY, 17);
                    cursorY += DataReader.rowHeight;
                }
                if (unitDef[7] > 0) {
                    if (unitDef[7] < 100) {
                        DataReader.drawSprite(g, 401, centerX, cursorY, 17);
                    } else {
                        DataReader.drawSprite(g, 406, centerX, cursorY, 17);
                    }
                    cursorY += DataReader.rowHeight;
                }
                if (unitDef[8] > 0) {
                    if (unitDef[8] < 100) {
                        DataReader.drawSprite(g, 403, centerX, cursorY, 17);
                    } else {
                        DataReader.drawSprite(g, 407, centerX, cursorY, 17);
                    }
                    cursorY += DataReader.rowHeight;
                }
                int line4Y = cursorY;
                // Flag bits 2, 4, 8 and 16 of column 13 each add one more line, in that fixed
                // order.
                if (unitDef[10] > 1) {
                    DataReader.drawSprite(g, 405, centerX, line4Y, 17);
                    line4Y += DataReader.rowHeight;
                }
                if ((unitDef[13] & 2) != 0) {
                    DataReader.drawSprite(g, 404, centerX, line4Y, 17);
                    line4Y += DataReader.rowHeight;
                }
                if ((unitDef[13] & 4) != 0) {
                    DataReader.drawSprite(g, 408, centerX, line4Y, 17);
                    line4Y += DataReader.rowHeight;
                }
                if ((unitDef[13] & 8) != 0) {
                    DataReader.drawSprite(g, 409, centerX, line4Y, 17);
                    line4Y += DataReader.rowHeight;
                }
                if ((unitDef[13] & 16) != 0) {
                    DataReader.drawSprite(g, 410, centerX, line4Y, 17);
                }
            }
        }
    }

    /**
     * Draws a 2-pixel outline of w by h. The side and bottom strips start 2 pixels in, so no pixel
     * is painted twice.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(2772323);
        g.fillRect(x, y, w, 2);
        g.fillRect(x, y + 2, 2, h - 2);
        g.fillRect(x + w - 2, y + 2, 2, h - 2);
        g.fillRect(x + 2, y + h - 2, w - 4, 2);
    }

    /**
     * Classifies the dominant axis of the move from start to end. It returns 0 for positive y, 2
     * for negative y, 1 for positive x and 3 for negative x.
     */
    public static int directionOf(int startX, int startY, int endX, int endY) {
        int cardinal;
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        int absX = (deltaX > 0 ? deltaX : -deltaX);
        int absY = (deltaY > 0 ? deltaY : -deltaY);
        // Ties, including a zero-length move, return -1. For example, (0,0) to (5,2) has absX 5 >
        // absY 2 with deltaX > 0, so the result is 1, while (0,0) to (3,3) gives -1.
        cardinal = (absX < absY) ? (deltaY > 0) ? 0 : 2 : (absX > absY) ? (deltaX > 0) ? 1 : 3 : -1;
        return cardinal;
    }

    /**
     * Chooses the next path entry by weight. It gathers candidates into PathMap.foundIndexes, then
     * walks their cumulative weights in entries[i][3].
     */
    public static int pickTarget(int pathSlot, int forcedExit) {
        int candidateCount = 0;
        int totalWeight = 0;
        if (pathSlot == -1) {
            // entries that lead from outside the 240x240 field into it
            for (int i = 0; i < PathMap.entryCount; ++i) {
                if (PathMap.positions[PathMap.entries[i][1]][0] >= 0
                        && PathMap.positions[PathMap.entries[i][1]][1] >= 0
                        && PathMap.positions[PathMap.entries[i][1]][0] < 240
                        && PathMap.positions[PathMap.entries[i][1]][1] < 240
                        && (PathMap.positions[PathMap.entries[i][0]][0] < 0
                        || PathMap.positions[PathMap.entries[i][0]][1] < 0
                        || PathMap.positions[PathMap.entries[i][0]][0] >= 240
                        || PathMap.positions[PathMap.entries[i][0]][1] >= 240)) {
                    totalWeight += PathMap.entries[i][3];
                    PathMap.foundIndexes[candidateCount++] = i;
                }
            }
        } else {
            // Candidates are the entries starting where pathSlot ends, provided the two entries
            // share at least one bit of their entries[..][2] masks.
            for (int i = 0; i < PathMap.entryCount; ++i) {
                if (PathMap.positions[PathMap.entries[pathSlot][1]][0] == PathMap.positions[PathMap.entries[i][0]][0]
                        && PathMap.positions[PathMap.entries[pathSlot][1]][1] == PathMap.positions[PathMap.entries[i][0]][1]
                        && (PathMap.entries[pathSlot][2]
                        & PathMap.entries[i][2]) != 0) {
                    totalWeight += PathMap.entries[i][3];
                    PathMap.foundIndexes[candidateCount++] = i;
                }
            }
        }
        // Stops the modulo below from dividing by zero when no candidates are found or all weights
        // are zero.
        if (totalWeight <= 0) {
            totalWeight = 1;
        }
        // counters is indexed at pathSlot + 1, so the spawn case (-1) uses counters[0]. Stepping
        // this counter gives a repeating, deterministic spread: with weights 1 and 3, draws 0, 1,
        // 2, 3 return the first, second, second and second candidate.
        int firstCandidate = PathMap.counters[pathSlot + 1] % totalWeight;
        PathMap.counters[pathSlot + 1]++;
        totalWeight = 0;
        // In level 2, forcedExit replaces the draw value and is compared against the cumulative
        // weights, not the candidate positions. The counter still advances.
        if (TowerGame.level == 2 && forcedExit != -1) {
            firstCandidate = forcedExit;
        }

        for (int i = 0; i < candidateCount; ++i) {
            int index = PathMap.foundIndexes[i];
            totalWeight += PathMap.entries[index][3];
            if (firstCandidate < totalWeight) {
                return index;
            }
        }

        // Reached when the draw is not below any cumulative weight, such as a forcedExit at or
        // beyond the total.
        return PathMap.foundIndexes[0];
    }

    /**
     * Applies one hit to units[unitSlot]. base and modifier are reduced by the resistances in
     * columns 7 and 8. thirdDamage drives the slowdown. trapDmg is subtracted without any
     * resistance.
     */
    public static void attackTarget(int unitSlot, int x, int y, int base, int modifier,
                                    int thirdDamage, int trapDmg, int itemMask) {
        int unitType;
        unitType = PathMap.units[unitSlot][2];
        // Hits count only on state-2 units. Types with flag 0x20 also ignore non-trap hits while
        // slotUsed, the number of distinct types recorded so far, is below the current row's group
        // count.
        if (PathMap.units[unitSlot][1] != 2
                || TowerGame.slotUsed < spawnCounts[TowerGame.waveIndex]
                && trapDmg == 0
                && (unitStats[unitType][13] & 0x20) != 0) {
            return;
        }
        int[] stats = unitStats[unitType];
        int bossDamage = TowerGame.effectParams[7];
        int dmg = 0;

        // A nonzero effectParams[7] lowers the resistance, floored at 0. For example, resistance
        // 35 with effectParams[7] = 10 becomes 25, so base 100 deals 75. This branch skips the
        // immunity notice.
        if (bossDamage != 0) {
            int resist = stats[7] - bossDamage;
            if (resist < 0) {
                resist = 0;
            }
            dmg = base * (100 - resist) / 100;
        } else if (base > 0) {
            dmg = base * (100 - stats[7]) / 100;
            // The first time a fully resistant type is hit, bit 0x01 of slotFlags records it, so
            // sound and message 156 play only once per type. It also makes the type the panel's
            // lastUnit.
            if (stats[7] >= 100 && (TowerGame.slotFlags[unitType] & 0x01) == 0) {
                TowerGame.slotFlags[unitType] |= 0x01;
                lastUnit = unitType;
                DataReader.playSound(156);
                TowerGame.addMessage(156);
            }
        }

        // Mirrors the base-damage rules for the modifier, using column 8, flag bit 0x02 and
        // message 157.
        int burnDmg = 0;
        if (bossDamage != 0) {
            int resist = stats[8] - bossDamage;
            if (resist < 0) {
                resist = 0;
            }
            burnDmg = modifier * (100 - resist) / 100;
        } else if (modifier > 0) {
            burnDmg = modifier * (100 - stats[8]) / 100;
            if (stats[8] >= 100 && (TowerGame.slotFlags[unitType] & 0x02) == 0) {
                TowerGame.slotFlags[unitType] |= 0x02;
                lastUnit = unitType;
                DataReader.playSound(157);
                TowerGame.addMessage(157);
            }
        }
        // Marks the unit with [26] = 2 only when the total damage is positive.
        PathMap.units[unitSlot][9] -= dmg + burnDmg + trapDmg;
        if (dmg + burnDmg + trapDmg > 0) {
            PathMap.units[unitSlot][26] = 2;
        }
        // The slow resistance is column 6 minus effectParams[7], clamped to 0..100. For example,
        // resistance 35 with no effect turns thirdDamage 20 into a slowdown of 13.
        int slowAmount = thirdDamage * (100 - (stats[6] - TowerGame.effectParams[7] < 0 ? 0
                : stats[6] - TowerGame.effectParams[7] > 100 ? 100 : stats[6] - TowerGame.effectParams[7])) / 100;
        if (slowAmount > 0) {
            PathMap.units[unitSlot][10] -= slowAmount;
            // Speed never drops below 12, however many slows stack.
            if (PathMap.units[unitSlot][10] <= 12) {
                PathMap.units[unitSlot][10] = 12;
            }
        }
        if (PathMap.units[unitSlot][9] <= 0) {
            // Final-row kills are stored relative to baseSlot, because that row spawns types
            // baseSlot and above. Other kills are tallied per type.
            if (TowerGame.waveIndex == rowCount - 1) {
                TowerGame.hitCounts[unitType - baseSlot] = 1;
            } else
                TowerGame.unitKills[unitType]++;
            int bonusMultiplier = 100;
            // Only rewarding types look for a bonus unit: a state-1 unit of type 5 within 32 px
            // (squared distance < 1024), whose [13] and [14] hold its position. The first match in
            // index order wins.
            if (stats[9] * 100 > 0) {
                SpriteSheet bossAtlas;
                int bossMidX = (bossAtlas = DataReader.sprites[stats[1]]).cellWidth[0] / 2;
                int bossBottomH = bossAtlas.cellHeight[0];
                boolean bossNearby = false;

                for (int i = 0; i < 0 + PathMap.unitCount; ++i) {
                    if (PathMap.units[i][1] == 1 && PathMap.units[i][2] == 5) {
                        int dx = PathMap.units[i][13] - x;
                        int dy = PathMap.units[i][14] - y;
                        int distSq = dx * dx + dy * dy;
                        if (distSq >= 0 && distSq < 1024) {
                            PathMap.units[i][21] = 2;
                            TowerGame.addUnitSprite(x, y, 5, i);
                            TowerGame.bonusIndex = PathMap.units[i][3];
                            bossNearby = true;
                            break;
                        }
                    }
                }

                // A bonus spawns three reward sprites spread half a sprite width apart. Otherwise
                // one sprite appears above the kill point.
                if (bossNearby) {
                    bonusMultiplier = Bonuses.bonusTable[TowerGame.bonusIndex];
                    TowerGame.bonusIndex = 0;
                    TowerGame.addUnitSprite(x - bossMidX, y - bossBottomH, 3, itemMask);
                    TowerGame.addUnitSprite(x, y - bossBottomH, 3, itemMask);
                    TowerGame.addUnitSprite(x + bossMidX, y - bossBottomH, 3, itemMask);
                } else {
                    TowerGame.addUnitSprite(x, y - bossBottomH, 3, itemMask);
                }
            }

            // Applies the multiplier, rounding half up. For example, a reward of 35 at 150% gives
            // 5250, which is 52 with a remainder of 50; 100 / 100 adds 1, for 53.
            int goldEarned = stats[9] * bonusMultiplier / 100 + (stats[9] * bonusMultiplier % 100 << 1) / 100;

            TowerGame.addBudget(goldEarned);

            // A type with a successor enters state 3, pauses 16 ticks, and takes the successor's
            // unscaled base HP. Otherwise the unit is removed, and the timer drops before
            // checkRoundEnd is called.
            if (stats[12] >= 0) {
                PathMap.units[unitSlot][11] = 16;
                PathMap.units[unitSlot][1] = 3;
                PathMap.units[unitSlot][9] = unitStats[stats[12]][4];
            } else {
                TowerGame.timer--;
                TowerGame.checkRoundEnd();
                PathMap.units[unitSlot][1] = 0;
            }
        }
    }

    /**
     * Advances one unit by a tick. A stunned or paused unit returns early, and so does a unit that
     * reaches an exit; otherwise it moves along its entry, eases its position, emits particles,
     * and records its type on first entry.
     */
    public static void updateUnit(int[] unit) {
        int[] stats = unitStats[unit[2]];

        int pathSlot = unit[6];
        // [35] counts down every tick. It is set to 10 on the tick the stun in [34] runs out, and
        // a stunned unit does nothing else.
        if (unit[35] > 0) {
            unit[35]--;
        }
        if (unit[34] > 0) {
            unit[34]--;
            if (unit[34] == 0) {
                unit[35] = 10;
            }
            return;
        }
        // Speed ramps up only on even menuCursor ticks. Haste (bit 16 of unit[4]) doubles both the
        // cap and the step.
        if ((TowerGame.menuCursor & 1) == 0) {
            int acceleration = stats[5];
            int velIncrement = 2;
            if ((unit[4] & 16) != 0) {
                acceleration *= 2;
                velIncrement = 4;
            }
            // effectParams[5] cuts the cap by a percentage. For example, a cap of 40 at 25% gives
            // 30.
            int maxSpeed = acceleration - (acceleration * TowerGame.effectParams[5]) / 100;
            if (unit[10] < maxSpeed) {
                // Below half the cap, speed grows by the full step; from there to the cap, by half
                // a step. With step 2 and cap 30, speed gains 2 while under 15 and 1 after that.
                int delta = (unit[10] < (maxSpeed >> 1) && unit[10] < maxSpeed + 2) ? velIncrement : (velIncrement >> 1);
                unit[10] += delta;
            }
        }

        unit[5]++;

        // A positive [11] holds the unit in place, for example for 4 ticks after each entry
        // change. [5] still advances meanwhile.
        if (0 < unit[11]) {
            unit[11]--;
            return;
        }

        // self regeneration every 8th tick
        if ((stats[13] & 4) != 0 && (TowerGame.menuCursor & 7) == 0) {
            // Heals 5% of the level-scaled maximum, at least 1 and at most 999999, then clamps to
            // the maximum. A maximum of 1000 heals 50.
            int maxHP = stats[4] * PathMap.levelScale[TowerGame.levelIndex] / 100;
            int healAmount = (maxHP * 5 / 100 <= 0) ? 1 : (maxHP * 5 / 100 > 999999) ? 999999 : (maxHP * 5 / 100);

            int newHP = unit[9] + healAmount;
            if (newHP < 0) {
                newHP = 0;
            } else if (newHP > maxHP) {
                newHP = maxHP;
            }
            unit[9] = newHP;
        }

        // aura: heal or haste nearby visible units
        if ((stats[13] & 0x18) != 0 && (unit[17] & 0x1) != 0) {
            // Checks only unit slots 38 through 67, and only other state-2 units already marked as
            // on the field. A range of 10 px means a squared distance of 100 or less.
            for (int otherIdx = 38; otherIdx < 68; otherIdx++) {
                if (otherIdx != unit[0]
                        && PathMap.units[otherIdx][1] == 2
                        && (PathMap.units[otherIdx][17] & 0x1) != 0) {

                    int distance = ((PathMap.units[otherIdx][18] - unit[18]) *
                            (PathMap.units[otherIdx][18] - unit[18]))
                            + ((PathMap.units[otherIdx][19] - unit[19]) *
                            (PathMap.units[otherIdx][19] - unit[19]));

                    if (distance <= 100) {
                        int[] otherStats = unitStats[PathMap.units[otherIdx][2]];

                        if ((stats[13] & 8) != 0) {
                            int maxHP = otherStats[4] * PathMap.levelScale[TowerGame.levelIndex] / 100;
                            int healAmount = (maxHP * 5 / 100 <= 0) ? 1 : (maxHP * 5 / 100 > 999999) ? 999999 : (maxHP * 5 / 100);

                            int newHP = PathMap.units[otherIdx][9] + healAmount;
                            if (newHP < 0) {
                                newHP = 0;
                            } else if (newHP > maxHP) {
                                newHP = maxHP;
                            }
                            PathMap.units[otherIdx][9] = newHP;
                        }

                        if ((stats[13] & 16) != 0) {
                            PathMap.units[otherIdx][4] |= 16;
                        }
                    }
                }
            }
        }

        // Progress is in 1/24 steps of the entry length, because (p << 8) / 6144 equals p / 24. An
        // entry of length 10 therefore completes when progress reaches 240.
        unit[7] += unit[10];

        // On completion, the unit moves to the entry stored in [13] and picks the entry after it
        // right away, so [13] always holds one entry of lookahead.
        if (((unit[7] << 8) / 6144) >= PathMap.pathData[pathSlot][0]) {
            unit[7] = 0;
            unit[11] = 4;
            unit[6] = unit[13];

            pathSlot = unit[6];
            int direction = pickTarget(pathSlot, -1);
            boolean shouldHandleTrap = false;

            // the unit has reached an exit
            if ((PathMap.entries[pathSlot][4] & 1) != 0) {
                shouldHandleTrap = true;
                int unitType = unit[2];
                TowerGame.paused = false;
                TowerGame.lastDamage = stats[10];

                // Exit damage is capped at the remaining hit points, but only when both values
                // exceed 1. Damage of 1 or less just posts message 158.
                if (TowerGame.lastDamage > 1 && TowerGame.hitPoints > 1) {
                    if (TowerGame.lastDamage > TowerGame.hitPoints) {
                        TowerGame.lastDamage = TowerGame.hitPoints;
                    }
                    DataReader.playSound(159);
                    TowerGame.addMessage(159);
                } else {
                    TowerGame.addMessage(158);
                }

                // The damage dealt is added per type to unitWaves, and hitPoints is clamped to
                // 0..9999.
                int[] unitWaves = TowerGame.unitWaves;
                unitWaves[unitType] += TowerGame.lastDamage;

                int newHitPoints = TowerGame.hitPoints - TowerGame.lastDamage;
                if (newHitPoints < 0) {
                    newHitPoints = 0;
                }
                if (newHitPoints > 9999) {
                    newHitPoints = 9999;
                }
                TowerGame.hitPoints = newHitPoints;

                unit[1] = 0;
                TowerGame.timer--;
                TowerGame.checkRoundEnd();
            }

            if (shouldHandleTrap) {
                return;
            }

            // Facing changes only when the new entry has a dominant axis. Diagonal entries keep
            // the previous direction.
            unit[13] = direction;
            if ((direction = directionOf(
                    PathMap.positions[PathMap.entries[pathSlot][0]][0],
                    PathMap.positions[PathMap.entries[pathSlot][0]][1],
                    PathMap.positions[PathMap.entries[pathSlot][1]][0],
                    PathMap.positions[PathMap.entries[pathSlot][1]][1])) >= 0) {
                unit[12] = direction;
            }

            pathSlot = unit[6];
        }

        int direction2 = PathMap.pathData[pathSlot][1];
        int direction1 = PathMap.pathData[pathSlot][2];

        int deltaX = PathMap.positions[PathMap.entries[pathSlot][1]][0] - PathMap.positions[PathMap.entries[pathSlot][0]][0];
        int deltaY = PathMap.positions[PathMap.entries[pathSlot][1]][1] - PathMap.positions[PathMap.entries[pathSlot][0]][1];

        int progress = unit[7];
        // Interpolates start to end as delta * progress / (24 * length), using x16 fixed-point
        // steps. For example, delta 40, length 10 and progress 120 give 7680 << 4 = 122880, and
        // 122880 / 6144 = 20, exactly halfway.
        int progressX = ((deltaX * progress << 4) / PathMap.pathData[pathSlot][0]) << 4;
        int progressY = ((deltaY * progress << 4) / PathMap.pathData[pathSlot][0]) << 4;

        progressX = progressX / 6144;
        progressY = progressY / 6144;

        int baseX = PathMap.positions[PathMap.entries[pathSlot][0]][0] + progressX;
        int baseY = PathMap.positions[PathMap.entries[pathSlot][0]][1] + progressY;

        // Shifts the unit sideways from the path centreline by pathData[pathSlot][1..2] scaled by
        // unit[8] / 256.
        int offsetX = (direction1 * unit[8]) >> 8;
        int offsetY = (direction2 * unit[8]) >> 8;

        // Averages the target with the old position, so each tick closes half the remaining gap.
        // The >> 1 applies to the whole sum.
        unit[18] = baseX - offsetX + unit[18] >> 1;
        unit[19] = baseY + offsetY + unit[19] >> 1;
        unit[20] = unit[19];

        // Flag-32 types emit three particles every sixth tick and, on other ticks, one particle
        // with a 1-in-3 chance, placed at the sprite's top edge.
        if ((stats[13] & 32) != 0) {
            int spriteFrame = spriteFrame(unit);
            SpriteSheet sprite = DataReader.sprites[stats[1]];
            int spriteHeight = sprite.cellHeight[spriteFrame + stats[3]];

            int x2 = unit[18];
            int y = unit[19] - spriteHeight;
            int direction = unit[12];

            if (unit[5] % 6 == 0) {
                TowerGame.spawnParticle(x2, y, direction, 0);
                TowerGame.spawnParticle(x2, y, direction, 1);
                TowerGame.spawnParticle(x2, y, direction, 2);
            } else if ((DataReader.random.nextInt() & 0x7fffffff) % 3 == 2) {
                TowerGame.spawnParticle(x2, y, direction, 0);
            }
        }

        // The first time a type enters the field it is recorded in slotState and announced once;
        // the sound depends on flag 32. Every unit on the field is marked, for the auras.
        if ((unit[17] & 1) == 0
                && unit[18] >= 0
                && unit[19] >= 0
                && unit[18] <= 240
                && unit[19] <= 240) {
            int i = 0;
            while (i < TowerGame.slotUsed && TowerGame.slotState[i] != unit[2]) {
                ++i;
            }

            if (i >= TowerGame.slotUsed) {
                int[] unitStats2 = unitStats[unit[2]];
                TowerGame.slotState[TowerGame.slotUsed] = unit[2];
                TowerGame.slotUsed++;
                lastUnit = unit[2];

                if ((unitStats2[13] & 32) != 0) {
                    DataReader.playSound(155);
                    TowerGame.addMessage(155);
                } else {
                    DataReader.playSound(154);
                    TowerGame.addMessage(154);
                }
            }
            unit[17] |= 1;
        }
    }

    /**
     * Picks a walk frame as direction * 2 plus a toggling bit. unit[0] shifts the phase, so units
     * do not animate in step.
     */
    static int spriteFrame(int[] unit) {
        int direction = unit[12];
        int counter;

        // In level 0, slotA and slotB toggle every 8 menuCursor ticks; all other types toggle
        // every 2. For example, direction 3 yields frame 6 or 7.
        if (TowerGame.level == 0 && (unit[2] == slotA || unit[2] == slotB)) {
            int animSpeed = 3;
            counter = (TowerGame.menuCursor + unit[0]) >> animSpeed;
            counter &= 1;
            counter += (direction << 1);

        } else {
            int animSpeed = 1;
            counter = (TowerGame.menuCursor + unit[0]) >> animSpeed;
            counter &= 1;
            counter += (direction << 1);

        }

        int m = 1;
        // While stunned, clearing the low bit holds the first frame of the pair.
        if (unit[34] > 0) {
            counter = (counter >> m) << m;
        }

        return counter;
    }

    /**
     * The group comes from the row given by wave, while waveOffset is chosen by
     * TowerGame.waveIndex. The final row loads its last group, and other rows load their first.
     */
    static void startWave(int wave, boolean bonus) {
        TowerGame.pendingRedraw = true;
        bonusWave = bonus;

        if (TowerGame.waveIndex >= rowCount - 1) {
            waveOffset = spawnCounts[TowerGame.waveIndex] - 1;
        } else {
            waveOffset = 0;
        }

        TowerGame.setState(2);
        loadWave(spawnSlots[wave][waveOffset * rowStride]);
        // Bonus waves skip sound and message 179.
        if (!bonus) {
            DataReader.playSound(179);
            TowerGame.addMessage(179);
        }
        TowerGame.updateSoftKeys();
    }

    /**
     * rowIndex is a unitStats type index, not a wave row. It becomes lastUnit and has its sheets
     * loaded before the panel opens with attackState 0.
     */
    static void loadWave(int rowIndex) {
        lastUnit = rowIndex;
        loadSprites(rowIndex);
        // The final row skips sounds 150 and 180.
        if (TowerGame.waveIndex < rowCount - 1) {
            DataReader.playSound(150);
            DataReader.playSound(180);
        }
        TowerGame.setPanelBounds(DataReader.layout[15], DataReader.layout[15]);
        TowerGame.attackState = 0;
    }

    /**
     * Moves the pending flag from 1 to 2 and sets attackState to 2, which drawSelectedPanel does
     * not draw.
     */
    static void endWave() {
        if (TowerGame.pending == 1) {
            TowerGame.pending = 2;
        }

        TowerGame.setPanelBounds(DataReader.layout[15], DataReader.layout[15]);
        TowerGame.attackState = 2;
    }

    /**
     * Loads only when the sheet slot is empty. Each sheet index has two files, numbered from
     * stats[1] - 40. For example, stats[1] = 43 loads files 6 and 7 into slot 43.
     */
    static void loadSprites(int unitType) {
        int[] stats = unitStats[unitType];
        if (DataReader.sprites[unitStats[unitType][1]] == null) {
            int sheetIndex = stats[1] - 40;
            DataReader.loadStrings("en", DataReader.stringTable);
            DataReader.loadSprite(sheetIndex << 1, stats[1]);
            DataReader.loadSpriteAlt((sheetIndex << 1) + 1, stats[1]);
            DataReader.releaseAll();
        }
    }

    /**
     * Drops the sheet unless one of the two waveRows still names it in column 0. Two types that
     * share a sheet are not told apart.
     */
    static void unloadSprites(int unitType) {
        int notInUse = 1;
        for (int i = 0; i < 2; ++i) {
            if (TowerGame.waveRows[i][0] == unitStats[unitType][1]) {
                notInUse = 0;
                break;
            }
        }
        if (notInUse != 0) {
            DataReader.sprites[unitStats[unitType][1]] = null;
        }
    }

}

/*
 * Holds the per-difficulty wave and enemy tables, spawns each wave's enemies onto board path
 * edges, moves them each tick, applies damage with resistances and rewards, and draws units,
 * health bars and the wave preview panel. initTables must run before any other method, because
 * every method indexes waveGroups or unitTemplates, and releaseTables drops them again. spawnWave
 * fills GameBoard entity slots 38 to 67; updateUnit then advances each unit along its edge and
 * uses pickEdge, leaveAtExit and registerSighting, while damageUnit lowers hit points and frees or
 * converts slots. startLevel and stepWaveState walk a preview of the wave's groups through
 * GameScreen.wavePhase 0, 1 and 2 using groupCursor. State is shared through the static fields
 * here and the statics of GameScreen, GameBoard and MainCanvas.
 */
import javax.microedition.lcdui.Graphics;

public final class WaveManager {
    /**
     * Template index of the first boss type; initTables sets it to 29 and the bossType fields are
     * offsets from it.
     */
    public static int baseTypeId;
    /**
     * Each bossType field is assigned only for the difficulty whose table uses it; on other
     * difficulties it keeps its earlier value, 0 before any assignment.
     */
    public static int bossTypeOne;
    public static int bossTypeTwo;
    public static int bossTypeThree;
    public static int bossTypeFour;
    public static int bossTypeFive;
    public static int bossTypeSix;
    public static int bossTypeSeven;
    public static int bossTypeEight;
    public static int bossTypeNine;
    public static int bossTypeTen;
    /**
     * Scratch list of [slot, squared distance] rows filled by applyAreaDamage when flag 2 is set,
     * so it must hold at least three rows of two ints before that runs.
     */
    public static int[][] topTargets;
    /**
     * String id drawn as the title line of the wave panel.
     */
    public static int waveTitleId;
    /**
     * Row w holds waveGroupCounts[w] groups of spawnFieldStride ints each: type index, count and,
     * when the stride is 3, a fork bias passed to pickEdge (-1 for none).
     */
    public static int[][] waveGroups;
    /**
     * Number of groups in each wave, read together with spawnFieldStride to size and walk each
     * waveGroups row.
     */
    public static byte[] waveGroupCounts;
    /**
     * Set to 30 by initTables; index waveCount - 1 is the boss wave, which several methods treat
     * specially.
     */
    public static int waveCount;
    /**
     * Ints per group in waveGroups: 2 on difficulties 0 and 1, 3 on difficulty 2, where the third
     * value is a fork bias.
     */
    public static int spawnFieldStride;
    /**
     * One 14-int row per enemy type, indexed by the type id stored in an entity's [2].
     */
    public static int[][] unitTemplates;
    public static int unitTemplateCount;
    /**
     * Type shown by the wave panel and named by refreshed strings; set by previews, first
     * sightings and immunity announcements.
     */
    public static int lastUnitIndex;
    /**
     * Group of the current wave being previewed; stepWaveState moves it forward and ends the
     * preview once it reaches the group count.
     */
    public static int groupCursor;
    /**
     * When true, previews skip pushing message 168 for each group.
     */
    public static boolean autoAdvance;
    /**
     * The first switch must run before the wave literals are built, because the boss rows copy the
     * bossType values at construction. A difficulty outside 0 to 2 leaves every waveGroups row
     * null and unitTemplates as it was.
     */
    public static void initTables(){
        int index = 0;
        waveTitleId = 138;
        baseTypeId = 29;
        switch (GameScreen.difficulty) {
            case (0):
                bossTypeOne = baseTypeId;
                bossTypeTwo = baseTypeId+1;
                bossTypeThree = baseTypeId+2;
                break;
            case (1):
                bossTypeFour = baseTypeId;
                bossTypeFive = baseTypeId+1;
                bossTypeSix = baseTypeId+2;
                break;
            case (2):
                bossTypeSeven = baseTypeId;
                bossTypeTwo = baseTypeId+1;
                bossTypeFive = baseTypeId+2;
                bossTypeEight = baseTypeId+3;
                bossTypeNine = baseTypeId+4;
                bossTypeTen = baseTypeId+5;
                break;
            default:
                break;
        }
        // Allocated for every difficulty; the rows are filled by the switch below.
        waveCount = 30;
        waveGroups = new int[waveCount][];
        waveGroupCounts = new byte[waveCount];
        switch (GameScreen.difficulty) {
            case (0):
                int[][] temp = new int[][] {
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
                    {bossTypeOne, 1, bossTypeTwo, 1, bossTypeThree, 1},
                };
                // Two ints per group here: type index and unit count.
                spawnFieldStride = 2;
                // Waves 0 to 28 have one group each; the last wave has three, one per boss row.
                System.arraycopy(new byte[] {
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)3,
                }, 0, waveGroupCounts, 0, waveCount);
                // Each row is cut to count times stride ints, so only the groups that
                // waveGroupCounts declares are kept.
                for(index = 0; index < waveCount; index++){
                    waveGroups[index] = new int[((int)waveGroupCounts[index]) * spawnFieldStride];
                    System.arraycopy(temp[index], 0, waveGroups[index], 0, ((int)waveGroupCounts[index]) * spawnFieldStride);
                }
                break;
            case (1):
                temp = new int[][] {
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
                    {bossTypeFour, 1, bossTypeFive, 1, bossTypeSix, 1},
                };
                spawnFieldStride = 2;
                System.arraycopy(new byte[] {
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)3,
                }, 0, waveGroupCounts, 0, waveCount);
                for(index = 0; index < waveCount; index++){
                    waveGroups[index] = new int[((int)waveGroupCounts[index]) * spawnFieldStride];
                    System.arraycopy(temp[index], 0, waveGroups[index], 0, ((int)waveGroupCounts[index]) * spawnFieldStride);
                }
                break;
            case (2):
                // Two-group rows split a wave between types and forks; for example {14, 8, 1,
                // bossTypeNine, 2, 0} sends 8 units of type 14 with bias 1 and 2 of bossTypeNine
                // with bias 0.
                temp = new int[][] {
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
                    {14, 8, 1, bossTypeNine, 2, 0},
                    {15, 20, -1},
                    {16, 20, -1},
                    {17, 20, -1},
                    {18, 20, 1, bossTypeTen, 2, 0},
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
                    {bossTypeFive, 1, -1, bossTypeSeven, 1, -1, bossTypeTwo, 1, -1, bossTypeEight, 1, -1},
                };
                // Three ints per group on this difficulty, so spawnWave reads a fork bias for each
                // group.
                spawnFieldStride = 3;
                // Waves 12, 14, 18 and 22 have two groups here and the last wave has four; these
                // counts must match the row lengths above or arraycopy throws.
                System.arraycopy(new byte[] {
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)2,
                    (byte)1,
                    (byte)2,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)2,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)2,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)1,
                    (byte)4,
                }, 0, waveGroupCounts, 0, waveCount);
                for(index = 0; index < waveCount; index++){
                    waveGroups[index] = new int[((int)waveGroupCounts[index]) * spawnFieldStride];
                    System.arraycopy(temp[index], 0, waveGroups[index], 0, ((int)waveGroupCounts[index]) * spawnFieldStride);
                }
                break;
            default:
                break;
        }
        switch (GameScreen.difficulty) {
            case (0):
                // Each template has 14 ints: [1] sprite, [2] palette, [3] first frame, [4] hit
                // points before the healthScale percent, [5] speed, [6] resistance to the third
                // damage kind, [7] and [8] percent resistance to the first two, [9] credits on
                // kill, [10] supply taken on exit, [11] spawn spacing, [12] successor template or
                // -1, [13] flag bits.
                int[][] temp = new int[][] {
                    {272, 43, 0, 0, 10, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                    {264, 40, 0, 0, 35, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                    {268, 41, 0, 0, 75, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                    {294, 51, 0, 0, 90, 40, 0, 35, 0, 1, 1, 15, -1, 1},
                    {306, 56, 0, 0, 50, 100, 0, 0, 0, 1, 1, 10, -1, 1},
                    {270, 42, 0, 0, 97, 40, 0, 0, 0, 2, 1, 15, -1, 1},
                    {282, 46, 0, 0, 149, 40, 0, 0, 0, 2, 1, 15, -1, 1},
                    {278, 44, 0, 0, 170, 40, 0, 0, 35, 2, 1, 15, -1, 1},
                    {292, 48, 0, 0, 154, 40, 0, 0, 0, 2, 1, 15, -1, 2},
                    {318, 59, 0, 0, 1500, 40, 0, 0, 0, 35, 2, 40, -1, 1},
                    {310, 57, 0, 0, 222, 100, 0, 0, 35, 3, 1, 10, -1, 1},
                    {296, 51, 1, 0, 266, 40, 0, 35, 0, 3, 1, 15, -1, 1},
                    {284, 46, 1, 8, 300, 40, 0, 0, 0, 3, 1, 15, -1, 1},
                    {274, 43, 1, 0, 361, 40, 0, 0, 0, 3, 1, 15, -1, 1},
                    {302, 54, 0, 0, 414, 40, 0, 0, 35, 3, 1, 15, -1, 2},
                    {266, 40, 1, 0, 550, 40, 0, 0, 0, 4, 1, 15, -1, 1},
                    {314, 58, 0, 0, 630, 40, 35, 0, 70, 4, 1, 15, -1, 1},
                    {298, 51, 2, 0, 850, 40, 0, 70, 0, 4, 1, 15, -1, 1},
                    {288, 47, 0, 0, 1000, 40, 0, 0, 0, 4, 1, 15, -1, 1},
                    {320, 59, 1, 0, 5000, 40, 0, 0, 0, 80, 2, 40, -1, 1},
                    {308, 56, 1, 0, 1225, 100, 0, 0, 0, 5, 1, 10, -1, 1},
                    {316, 58, 1, 0, 1365, 40, 35, 0, 70, 5, 1, 15, -1, 1},
                    {276, 43, 2, 0, 2000, 40, 0, 0, 0, 5, 1, 15, -1, 1},
                    {304, 54, 1, 0, 1100, 40, 35, 0, 70, 6, 1, 15, -1, 2},
                    {286, 46, 2, 0, 3000, 40, 0, 0, 0, 6, 1, 15, -1, 1},
                    {300, 51, 3, 8, 1700, 40, 0, 100, 0, 6, 1, 15, -1, 1},
                    {312, 57, 1, 0, 1715, 100, 0, 0, 70, 7, 1, 10, -1, 1},
                    {280, 44, 1, 8, 3500, 40, 70, 0, 100, 7, 1, 15, -1, 1},
                    {290, 47, 1, 0, 6000, 40, 0, 0, 0, 7, 1, 15, -1, 1},
                    {324, 63, 0, 0, 50000, 40, 0, 0, 0, 150, 5, 40, -1, 33},
                    {326, 67, 0, 0, 20000, 40, 0, 0, 100, 150, 5, 40, -1, 33},
                    {322, 62, 0, 0, 20000, 100, 0, 0, 0, 150, 5, 40, -1, 33},
                };
                // 29 wave types at indices 0 to 28 plus three boss rows at baseTypeId to
                // baseTypeId + 2.
                unitTemplateCount = 32;
                unitTemplates = new int[unitTemplateCount][];
                for(index = 0; index < unitTemplateCount; index++){
                    unitTemplates[index] = new int[14];
                    System.arraycopy(temp[index], 0, unitTemplates[index], 0, 14);
                }
                break;
            case (1):
                temp = new int[][] {
                    {268, 41, 0, 0, 10, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                    {272, 43, 0, 0, 35, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                    {332, 42, 1, 8, 75, 40, 0, 0, 0, 1, 1, 15, -1, 1},
                    {342, 52, 0, 0, 90, 40, 0, 35, 0, 2, 1, 15, -1, 1},
                    {354, 55, 0, 0, 50, 100, 0, 0, 0, 2, 1, 10, -1, 1},
                    {278, 44, 0, 0, 105, 40, 0, 0, 0, 2, 1, 15, -1, 1},
                    {338, 49, 0, 0, 95, 40, 0, 0, 0, 2, 1, 15, -1, 2},
                    {328, 41, 1, 0, 170, 40, 0, 0, 0, 3, 1, 15, -1, 1},
                    {344, 52, 1, 0, 190, 40, 0, 70, 0, 3, 1, 15, -1, 1},
                    {362, 60, 0, 0, 1400, 40, 0, 0, 0, 30, 2, 40, -1, 1},
                    {356, 55, 1, 0, 330, 100, 0, 0, 0, 3, 1, 10, -1, 1},
                    {350, 53, 0, 0, 350, 40, 0, 0, 35, 3, 1, 15, -1, 2},
                    {274, 43, 1, 0, 480, 40, 0, 0, 0, 3, 1, 15, -1, 1},
                    {288, 47, 0, 0, 1140, 40, 35, 0, 0, 6, 2, 20, -1, 1},
                    {310, 57, 0, 0, 1000, 100, 35, 0, 35, 4, 1, 10, -1, 1},
                    {340, 49, 1, 0, 810, 40, 0, 0, 0, 4, 1, 15, -1, 2},
                    {290, 47, 1, 0, 2700, 40, 70, 0, 0, 8, 2, 20, -1, 1},
                    {346, 52, 2, 8, 1550, 40, 0, 70, 0, 4, 1, 15, -1, 1},
                    {358, 55, 2, 0, 1500, 100, 0, 0, 0, 5, 1, 10, -1, 1},
                    {364, 60, 1, 0, 9000, 40, 0, 0, 0, 70, 2, 40, -1, 1},
                    {330, 41, 2, 0, 3200, 40, 0, 0, 0, 5, 1, 15, -1, 1},
                    {312, 57, 1, 0, 5000, 100, 70, 0, 70, 6, 1, 10, -1, 1},
                    {334, 47, 2, 8, 13700, 40, 70, 0, 0, 12, 2, 20, -1, 1},
                    {352, 53, 1, 0, 2300, 40, 0, 0, 70, 6, 1, 15, -1, 2},
                    {276, 43, 2, 0, 6300, 40, 0, 0, 0, 6, 1, 15, -1, 1},
                    {348, 52, 3, 8, 4100, 40, 0, 100, 0, 6, 1, 15, -1, 1},
                    {280, 44, 1, 8, 7700, 40, 0, 0, 100, 7, 1, 15, -1, 1},
                    {360, 57, 2, 0, 7500, 100, 100, 0, 100, 7, 1, 10, -1, 1},
                    {336, 47, 3, 16, 36000, 40, 70, 0, 0, 20, 2, 20, -1, 1},
                    {368, 65, 0, 0, 84000, 40, 70, 0, 100, 150, 5, 40, -1, 33},
                    {366, 66, 0, 0, 72000, 100, 70, 0, 70, 150, 5, 40, -1, 33},
                    {370, 68, 0, 0, 60000, 40, 70, 70, 0, 150, 5, 40, -1, 33},
                };
                unitTemplateCount = 32;
                unitTemplates = new int[unitTemplateCount][];
                for(index = 0; index < unitTemplateCount; index++){
                    unitTemplates[index] = new int[14];
                    System.arraycopy(temp[index], 0, unitTemplates[index], 0, 14);
                }
                break;
            case (2):
                temp = new int[][] {
                    {268, 41, 0, 0, 10, 40, 0, 0, 0, 1, 1, 7, -1, 1},
                    {264, 40, 0, 0, 35, 40, 0, 0, 0, 1, 1, 7, -1, 1},
                    {294, 51, 0, 0, 50, 40, 0, 35, 0, 2, 1, 7, -1, 1},
                    {374, 45, 0, 0, 90, 40, 0, 0, 0, 2, 1, 7, -1, 5},
                    {306, 56, 0, 0, 75, 100, 0, 0, 0, 2, 1, 5, -1, 1},
                    {292, 48, 0, 0, 130, 40, 0, 0, 0, 2, 1, 7, -1, 2},
                    {344, 52, 1, 0, 160, 40, 0, 70, 0, 3, 1, 7, -1, 1},
                    {376, 45, 1, 0, 270, 40, 0, 0, 0, 3, 1, 7, -1, 5},
                    {282, 46, 0, 0, 380, 40, 0, 0, 0, 3, 1, 7, -1, 1},
                    {318, 59, 0, 0, 1400, 40, 0, 35, 0, 30, 2, 20, -1, 1},
                    {266, 40, 1, 0, 450, 40, 0, 0, 0, 3, 1, 7, -1, 1},
                    {378, 50, 0, 0, 400, 40, 0, 0, 0, 4, 1, 7, -1, 6},
                    {328, 41, 1, 0, 600, 40, 0, 0, 0, 4, 1, 7, -1, 1},
                    {310, 57, 0, 0, 700, 100, 35, 0, 35, 4, 1, 5, -1, 1},
                    {288, 47, 0, 0, 2700, 40, 35, 0, 0, 8, 2, 40, -1, 1},
                    {388, 70, 0, 0, 750, 40, 0, 0, 35, 4, 1, 7, -1, 6},
                    {298, 51, 2, 0, 1100, 40, 0, 70, 0, 5, 1, 7, -1, 1},
                    {308, 56, 1, 0, 1500, 100, 0, 0, 0, 5, 1, 5, -1, 1},
                    {286, 46, 2, 0, 2700, 40, 0, 0, 0, 5, 1, 15, -1, 1},
                    {382, 61, 0, 0, 9000, 40, 0, 100, 0, 70, 2, 20, -1, 1},
                    {372, 41, 3, 0, 3200, 40, 0, 0, 0, 6, 1, 7, -1, 1},
                    {312, 57, 1, 0, 4000, 100, 70, 0, 70, 6, 1, 5, -1, 1},
                    {290, 47, 1, 0, 13700, 40, 70, 0, 0, 12, 2, 20, -1, 1},
                    {380, 50, 1, 0, 3000, 40, 0, 0, 70, 6, 1, 7, -1, 6},
                    {316, 58, 1, 0, 6000, 40, 35, 0, 70, 6, 1, 7, -1, 1},
                    {348, 52, 3, 8, 6500, 40, 0, 100, 0, 6, 1, 7, -1, 1},
                    {360, 57, 2, 0, 6400, 100, 100, 0, 100, 7, 1, 5, -1, 1},
                    {390, 70, 1, 0, 6700, 40, 70, 0, 70, 7, 1, 7, -1, 6},
                    {336, 47, 3, 16, 36000, 40, 70, 0, 0, 20, 2, 20, -1, 1},
                    {366, 64, 0, 0, 84000, 40, 35, 0, 35, 150, 5, 20, -1, 33},
                    {384, 67, 0, 0, 72000, 40, 35, 0, 100, 150, 5, 20, -1, 33},
                    {326, 66, 0, 0, 60000, 100, 35, 0, 0, 150, 5, 20, -1, 33},
                    {386, 69, 0, 0, 50000, 40, 35, 0, 0, 150, 5, 20, -1, 34},
                    {392, 71, 0, 0, 2000, 100, 0, 0, 0, 3, 1, 20, -1, 9},
                    {356, 55, 1, 0, 2000, 100, 0, 0, 0, 3, 1, 20, -1, 17},
                };
                // 35 templates, so index baseTypeId + 5 (34) exists for bossTypeTen.
                unitTemplateCount = 35;
                unitTemplates = new int[unitTemplateCount][];
                for(index = 0; index < unitTemplateCount; index++){
                    unitTemplates[index] = new int[14];
                    System.arraycopy(temp[index], 0, unitTemplates[index], 0, 14);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Null checks let this run when tables were never built or were already released. waveCount
     * and unitTemplateCount keep their values, so initTables must run again before any other use.
     */
    public static void releaseTables(){
        int index = 0;
        if(waveGroups != null){
            for(index = 0; index < waveCount; index++){
                waveGroups[index] = null;
            }
            waveGroups = null;
        }
        waveGroupCounts = null;
        if(unitTemplates != null){
            for(index = 0; index < unitTemplateCount; index++){
                unitTemplates[index] = null;
            }
            unitTemplates = null;
        }
    }
    /**
     * Entity fields read here: [2] type, [5] tick count, [18] and [19] board position, [26]
     * hit-flash countdown.
     */
    public static void drawUnit(Graphics graphics, int[] unit){
        int[] template = unitTemplates[unit[2]];
        // Board coordinates run 0..240 and are scaled to layoutMetrics[8] in per-mille steps.
        // With layoutMetrics[8] 480 the factor is 2000, so board x 120 lands 240 pixels right of
        // layoutMetrics[6].
        int x = MainCanvas.layoutMetrics[6] + unit[18] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
        // layoutMetrics[12] adds a fixed vertical offset to every unit; drawSpawnMarker and
        // drawHealthBar repeat the same mapping, so all three must change together.
        int y = MainCanvas.layoutMetrics[7] + unit[19] * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12];
        int frameIndex = computeSpriteFrame(unit);
        // The bob is applied only on difficulty 0 and never to bossTypeThree. unit[5] * 45 / 2
        // moves the angle 22 or 23 degrees per tick, so the motion repeats every 16 ticks.
        if(((template[13] & 0x20) != 0) && (GameScreen.difficulty == 0) && (unit[2] != bossTypeThree)){
            // flying units bob up and down
            y = y + MainCanvas.cosDegrees(unit[5] * 45 / 2) * (20 * MainCanvas.layoutMetrics[9] / 1000) / 1000;
        }
        // damageUnit sets [26] to 2 when a hit lands; each draw counts it down to 0.
        if(unit[26] > 0){
            unit[26]--;
        }
        // Several templates share one sprite sheet with different palettes, so the palette is set
        // right before every draw.
        MainCanvas.sprites[template[1]].paletteIndex = template[2];
        MainCanvas.sprites[template[1]].drawFrame(graphics, frameIndex + template[3], x, y, 0);
    }
    /**
     * Marks only units whose type index is baseTypeId or above, the boss rows, with frame 0 of
     * sprite 72 at the unit's screen point.
     */
    public static void drawSpawnMarker(Graphics graphics, int[] unit){
        boolean special = false;
        if(unit[2] >= baseTypeId){
            special = true;
        }
        if(special){
            int x = MainCanvas.layoutMetrics[6] + unit[18] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
            int y = MainCanvas.layoutMetrics[7] + unit[19] * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12];
            MainCanvas.sprites[72].drawFrame(graphics, 0, x, y, 0);
        }
    }
    public static void drawHealthBar(Graphics graphics, int[] unit){
        // Height of the template's first frame lifts the bar above the sprite.
        int height = MainCanvas.sprites[unitTemplates[unit[2]][1]].getHeight(unitTemplates[unit[2]][3]);
        int x = MainCanvas.layoutMetrics[6] + unit[18] * (MainCanvas.layoutMetrics[8] * 1000 / 240) / 1000;
        int y = MainCanvas.layoutMetrics[7] + unit[19] * (MainCanvas.layoutMetrics[9] * 1000 / 240) / 1000 + MainCanvas.layoutMetrics[12];
        // Near the top edge the bar is pinned 4 pixels below layoutMetrics[7], but only when the
        // unit's current edge starts at y 2 or more.
        if(((y - height) < (MainCanvas.layoutMetrics[7] + 4)) && (GameBoard.pathNodes[GameBoard.pathEdges[unit[6]][0]][1] >= 2)){
            y = MainCanvas.layoutMetrics[7] + 4;
        } else {
            y = y - height;
        }
        graphics.setColor(0);
        // The bar is 84 per mille of layoutMetrics[8] wide. With layoutMetrics[8] 240 that is 20
        // pixels outside and 18 inside, so a unit at half health fills 9.
        graphics.fillRect(x - 84 * MainCanvas.layoutMetrics[8] / 1000 / 2, y, 84 * MainCanvas.layoutMetrics[8] / 1000, 4);
        graphics.setColor(0x00FF00);
        // Fill width is inner width times current hit points [9] over the scaled maximum; a scaled
        // maximum of 0 or less gives 1 instead of dividing. Example: template 1500 at healthScale
        // 100, 750 left and inner width 18 fill 9 pixels.
        int value = ((unitTemplates[unit[2]][4] * GameBoard.healthScale[GameScreen.startLevel] / 100) <= 0)?1:(84 * MainCanvas.layoutMetrics[8] / 1000 - 2) * unit[9] / (unitTemplates[unit[2]][4] * GameBoard.healthScale[GameScreen.startLevel] / 100);
        // A unit with very low health still shows one green pixel.
        if(value <= 0){
            value = 1;
        }
        graphics.fillRect(x - 84 * MainCanvas.layoutMetrics[8] / 1000 / 2 + 1, y + 1, value, 2);
    }
    /**
     * Rows run top to bottom: title, rowA heading, rowB portrait box, rowC caption, then rowD
     * trait lines that each push rowD down by one line.
     */
    public static void drawWaveInfo(Graphics graphics){
        // Drawn only while GameScreen.wavePhase is 1, which is when stepWaveState waits for a key.
        if(GameScreen.wavePhase == 1){
            int top = GameScreen.sliderY - (MainCanvas.layoutMetrics[15] >> 1);
            int centerX = MainCanvas.layoutMetrics[3];
            int lineH = MainCanvas.lineHeight;
            // Box is 12/11 of frame 35's height of sprite 80 and the column 12/10 of its width,
            // leaving a margin around the portrait.
            int boxHeight = MainCanvas.sprites[80].getHeight(35) * 12 / 11;
            int colWidth = MainCanvas.sprites[80].getWidth(35) * 12 / 10;
            int padding = MainCanvas.lineHeight;

            int rowA = top + 11;
            int rowB = rowA + lineH;
            int rowC = rowB + boxHeight;
            int rowD = rowC + padding;
            // Caption and trait rows are pulled up 2 pixels after rowD has been derived from the
            // unshifted rowC.
            rowC = rowC - 2;
            rowD = rowD - 2;

            drawPanelBorder(graphics, (centerX - (colWidth >> 1)), rowB, colWidth, boxHeight);

            MainCanvas.setFontMode(1);
            MainCanvas.drawText(graphics, waveTitleId, centerX, top + 5, 3);
            MainCanvas.setFontMode(0);
            // From the last wave on, the panel shows four fixed strings instead of a unit, and
            // returns before reading lastUnitIndex.
            if(GameScreen.levelIndex >= waveCount - 1){
                MainCanvas.drawText(graphics, 140, centerX, rowA, 17);
                MainCanvas.drawText(graphics, 141, centerX, rowB + (boxHeight >> 1), 17);
                MainCanvas.drawText(graphics, 142, centerX, rowC, 17);
                MainCanvas.drawText(graphics, 398, centerX, rowD, 17);
                return;
            }
            // Despite the name this is the template row of lastUnitIndex, not an entity.
            int[] unit = unitTemplates[lastUnitIndex];
            MainCanvas.drawText(graphics, 169, centerX, rowA, 17);

            SpriteSheet sprite = MainCanvas.sprites[unit[1]];
            int frameIndex = unit[3];
            int height = sprite.getHeight(frameIndex);

            sprite.paletteIndex = unit[2];
            // (animTick / 7) & 1 alternates the template's first two frames every 7 ticks;
            // colWidth % 2 nudges odd-width columns right by one pixel, and (boxHeight - height) /
            // 2 adds half the spare box height.
            sprite.drawFrame(graphics, ((GameScreen.animTick / 7) & 1) + frameIndex, centerX + (colWidth % 2), rowB + height + ((boxHeight - height) / 2), 0);
            MainCanvas.drawText(graphics, 139, centerX, rowC, 17);

            // Template speeds are 40 or 100, so only the faster types get the speed line.
            if(unit[5] > 40){
                MainCanvas.drawText(graphics, 395, centerX, rowD, 17);
                rowD = rowD + MainCanvas.lineHeight;
            }
            // Partial resistance uses one string and 100 or more another; the same pattern follows
            // for the second damage kind.
            if(unit[7] > 0){
                if(unit[7] < 100){
                    MainCanvas.drawText(graphics, 394, centerX, rowD, 17);
                } else {
                    MainCanvas.drawText(graphics, 399, centerX, rowD, 17);
                }
                rowD = rowD + MainCanvas.lineHeight;
            }
            if(unit[8] > 0){
                if(unit[8] < 100){
                    MainCanvas.drawText(graphics, 396, centerX, rowD, 17);
                } else {
                    MainCanvas.drawText(graphics, 400, centerX, rowD, 17);
                }
                rowD = rowD + MainCanvas.lineHeight;
            }
            if(unit[10] > 1){
                MainCanvas.drawText(graphics, 398, centerX, rowD, 17);
                rowD = rowD + MainCanvas.lineHeight;
            }
            if((unit[13] & 2) != 0){
                MainCanvas.drawText(graphics, 397, centerX, rowD, 17);
                rowD = rowD + MainCanvas.lineHeight;
            }
            if((unit[13] & 4) != 0){
                MainCanvas.drawText(graphics, 401, centerX, rowD, 17);
                rowD = rowD + MainCanvas.lineHeight;
            }
            if((unit[13] & 8) != 0){
                MainCanvas.drawText(graphics, 402, centerX, rowD, 17);
                rowD = rowD + MainCanvas.lineHeight;
            }
            if((unit[13] & 0x10) != 0){
                MainCanvas.drawText(graphics, 403, centerX, rowD, 17);
            }
        }
    }
    /**
     * Draws a 2-pixel frame from four filled strips; w and h below 4 give zero or negative strip
     * sizes.
     */
    public static void drawPanelBorder(Graphics graphics, int x, int y, int w, int h){
        graphics.setColor(0x2A4D63);
        graphics.fillRect(x, y, w, 2);
        // Side strips start 2 pixels down and run h - 2 tall, so they overlap the bottom strip.
        graphics.fillRect(x, y + 2, 2, h - 2);
        graphics.fillRect(x + w - 2, y + 2, 2, h - 2);
        graphics.fillRect(x + 2, y + h - 2, w - 4, 2);
    }
    /**
     * Returns 0 when y grows most, 2 when y shrinks most, 1 when x grows most and 3 when x shrinks
     * most. Example: (0,0) to (3,5) gives 0.
     */
    public static int getDirection(int x1, int y1, int x2, int y2){
        int direction = -1;
        int rdx = x2 - x1;
        int rdy = y2 - y1;
        int dx = (rdx > 0)?rdx:-rdx;
        int dy = (rdy > 0)?rdy:-rdy;
        // Equal absolute deltas, including a zero-length edge, leave -1, and callers then keep the
        // unit's previous direction.
        if(dx < dy){
            direction = (0 < rdy)?0:2;
        } else if(dx > dy){
            direction = (0 < rdx)?1:3;
        }
        return direction;
    }
    /**
     * Picks an outgoing edge by weight (pathEdges[i][3]) in a fixed rotation, not at random. The
     * counter edgeMarks[edgeIdx + 1] walks through 0..weightSum-1, so with weights 3 and 1 the
     * first three picks take the first edge and the fourth takes the second. edgeIdx -1 uses
     * counter 0, so edgeMarks needs edgeCount + 1 entries. Candidates are written into
     * edgeOrder, which every call overwrites.
     */
    private static int pickEdge(int edgeIdx, int forkBias){
        int weightSum = 0;
        int outCount = 0;
        int pick = 0;
        if(edgeIdx == -1){
            // entry edges: end on the board, start outside it
            for(int i = 0; i < GameBoard.edgeCount; i++){
                // An end node within 0 to 239 on both axes and a start node outside that range on
                // either axis makes an entry edge.
                if(!(GameBoard.pathNodes[GameBoard.pathEdges[i][1]][0] < 0 || GameBoard.pathNodes[GameBoard.pathEdges[i][1]][1] < 0 || GameBoard.pathNodes[GameBoard.pathEdges[i][1]][0] >= 240 || GameBoard.pathNodes[GameBoard.pathEdges[i][1]][1] >= 240) && (GameBoard.pathNodes[GameBoard.pathEdges[i][0]][0] < 0 || GameBoard.pathNodes[GameBoard.pathEdges[i][0]][1] < 0 || GameBoard.pathNodes[GameBoard.pathEdges[i][0]][0] >= 240 || GameBoard.pathNodes[GameBoard.pathEdges[i][0]][1] >= 240)){
                    weightSum = weightSum + GameBoard.pathEdges[i][3];
                    GameBoard.edgeOrder[outCount++] = i;
                }
            }
        } else {
            for(int i = 0; i < GameBoard.edgeCount; i++){
                // Successors start where edgeIdx ends and share at least one bit of pathEdges[][2]
                // with it.
                if((GameBoard.pathNodes[GameBoard.pathEdges[edgeIdx][1]][0] == GameBoard.pathNodes[GameBoard.pathEdges[i][0]][0]) && (GameBoard.pathNodes[GameBoard.pathEdges[edgeIdx][1]][1] == GameBoard.pathNodes[GameBoard.pathEdges[i][0]][1]) && ((GameBoard.pathEdges[edgeIdx][2] & GameBoard.pathEdges[i][2]) != 0)){
                    weightSum = weightSum + GameBoard.pathEdges[i][3];
                    GameBoard.edgeOrder[outCount++] = i;
                }
            }
        }
        // With no candidates or all-zero weights the modulo below uses 1, so pick is 0.
        if(weightSum <= 0){
            weightSum = 1;
        }
        int walk = 0;
        // One counter per source edge, shared by every unit leaving it; spawnWave resets them each
        // wave so the rotation restarts.
        pick = (GameBoard.edgeMarks[edgeIdx + 1] % weightSum);
        GameBoard.edgeMarks[edgeIdx + 1]++;
        // On difficulty 2 a group's bias replaces the rotation value, though the counter still
        // advances. With two weight-1 candidates, bias 0 takes the first and bias 1 the second.
        if((GameScreen.difficulty == 2) && (forkBias != -1)){
            pick = forkBias;
        }
        for(int i = 0; i < outCount; i++){
            int idx = GameBoard.edgeOrder[i];
            walk = walk + GameBoard.pathEdges[idx][3];
            if(pick < walk){
                return idx;
            }
        }
        // Reached when pick is at or past the total weight, such as a bias larger than the weights
        // allow; the first candidate is used.
        return GameBoard.edgeOrder[0];
    }
    /**
     * Builds the whole wave at once; units enter in order because each gets a growing wait in [11]
     * instead of spawning later.
     */
    public static void spawnWave(){
        int group = 0;
        int staggerCost = 0;
        int pick = 0;
        GameScreen.enemiesLeft = 0;
        // The previous wave's sprites are dropped before this wave loads its own, so a sheet used
        // by both is reloaded by loadUnitSprite below.
        if(GameScreen.levelIndex > 0){
            for(int i = 0; i < waveGroupCounts[GameScreen.levelIndex - 1]; i++){
                unloadUnitSprite(waveGroups[GameScreen.levelIndex - 1][(i * spawnFieldStride) + 0]);
            }
        }
        // Clears the first 256 rotation counters, so edgeMarks needs at least 256 entries and only
        // edges below 255 get their counters reset.
        if(GameBoard.edgeMarks != null){
            for(int i = 0; i < 256; i++){
                GameBoard.edgeMarks[i] = 0;
            }
        }
        for(; group < waveGroupCounts[GameScreen.levelIndex]; group++){
            int typeId = waveGroups[GameScreen.levelIndex][(group * spawnFieldStride) + 0];
            int spawnQty = waveGroups[GameScreen.levelIndex][(group * spawnFieldStride) + 1];
            int forkBias = (spawnFieldStride > 2)?waveGroups[GameScreen.levelIndex][(group * spawnFieldStride) + 2]:-1;
            loadUnitSprite(typeId);
            for(int i = 0; i < spawnQty; i++){
                // When all enemy slots 38 to 67 are taken the unit is skipped and not counted in
                // enemiesLeft.
                int slot = GameBoard.findFreeSlot(38, 68);
                if(0 <= slot){
                    pick = pickEdge(-1, forkBias);
                    int spawnX = GameBoard.pathNodes[GameBoard.pathEdges[pick][0]][0];
                    int spawnY = GameBoard.pathNodes[GameBoard.pathEdges[pick][0]][1];

                    // Start points below the board are pulled to y 300, giving every such unit the
                    // same start height.
                    if(spawnY > 240){
                        spawnY = 300;
                    }
                    GameBoard.initEntity(slot, 2, spawnX, spawnY);
                    GameBoard.entities[slot][2] = typeId;
                    GameBoard.entities[slot][6] = pick;
                    // Lateral offset [8] cycles 0, 3, 1, 4, 2 for units 0 to 4, so neighbours walk
                    // on different lanes.
                    GameBoard.entities[slot][8] = ((i * 3) % 5);
                    // Starting hit points are the template value scaled by the healthScale percent
                    // of the start level; drawHealthBar and regeneration use the same maximum.
                    GameBoard.entities[slot][9] = unitTemplates[typeId][4] * GameBoard.healthScale[GameScreen.startLevel] / 100;
                    GameBoard.entities[slot][10] = unitTemplates[typeId][5];
                    // The first unit of the wave waits 0 ticks and each later one adds its own
                    // type's spacing, across groups too. Example: 20 units with spacing 15 wait 0,
                    // 15, 30 and so on up to 285.
                    if(GameScreen.enemiesLeft > 0){
                        staggerCost = staggerCost + unitTemplates[typeId][11];
                    }
                    GameBoard.entities[slot][11] = staggerCost;
                    int direction = getDirection(GameBoard.pathNodes[GameBoard.pathEdges[pick][0]][0], GameBoard.pathNodes[GameBoard.pathEdges[pick][0]][1], GameBoard.pathNodes[GameBoard.pathEdges[pick][1]][0], GameBoard.pathNodes[GameBoard.pathEdges[pick][1]][1]);
                    if(0 <= direction){
                        GameBoard.entities[slot][12] = direction;
                    }
                    // [13] holds the next edge in advance; updateUnit moves onto it when the
                    // current edge ends.
                    GameBoard.entities[slot][13] = pickEdge(pick, -1);

                    GameScreen.enemiesLeft++;
                }
            }
        }
    }
    /**
     * Damage falls off with squared distance: each kind is scaled by (radiusSq - d²) / radiusSq.
     * Example: radius 24 gives radiusSq 1600, so a unit at distance 20 (d² 400) takes 75 percent.
     */
    public static void applyAreaDamage(int slotId, int centerX, int centerY, int radius, int dmgA, int dmgB, int dmgC, int flags, int sourceUnit){
        int radiusSq = 0;
        int cand = 0;
        int candDmgSq = 0;
        int applied = 0;
        // The 16 added to the radius lets units just outside the nominal radius still take a small
        // share.
        radiusSq = ((radius + 16) * (radius + 16));
        if(radiusSq <= 0){
            radiusSq = 1;
        }
        // Scans only the enemy slot range, alive units (state 2), and skips slotId.
        for(cand = 38; cand < 68; cand++){
            if((cand != slotId) && (GameBoard.entities[cand][1] == 2)){
                int deltaX = GameBoard.entities[cand][18] - centerX;
                int deltaY = GameBoard.entities[cand][19] - centerY;
                candDmgSq = ((deltaX * deltaX) + (deltaY * deltaY));
                if(candDmgSq <= radiusSq){
                    int scaledA = ((dmgA * (radiusSq - candDmgSq)) / radiusSq);
                    int scaledB = ((dmgB * (radiusSq - candDmgSq)) / radiusSq);
                    int scaledC = ((dmgC * (radiusSq - candDmgSq)) / radiusSq);
                    // With flag 2 hits are held back and applied after the scan to the three
                    // closest units only.
                    if((flags & 2) != 0){
                        // keep the three closest targets, sorted by distance
                        int j = 0;
                        for(j = 0; j < applied; j++){
                            if(candDmgSq < topTargets[j][1]){
                                break;
                            }
                        }
                        // Insertion point below 3 means the unit is closer than a kept one or
                        // there is still room.
                        if(j < 3){
                            // At most three rows are kept; shifting down from the end drops the
                            // farthest when the list is full.
                            int last = (applied + 1 > 3)?3:applied + 1;
                            for(int k = last - 1; j < k; k--){
                                topTargets[k][0] = topTargets[k - 1][0];
                                topTargets[k][1] = topTargets[k - 1][1];
                            }
                            topTargets[j][0] = cand;
                            topTargets[j][1] = candDmgSq;
                            if(applied < 3){
                                applied = applied + 1;
                            }
                        }
                    } else {
                        damageUnit(cand, centerX, centerY, scaledA, scaledB, scaledC, 0, sourceUnit);
                    }
                }
            }
        }
        // Damage for the kept units is recomputed from their stored squared distances, the same
        // falloff as the immediate branch.
        for(int i = 0; i < applied; i++){
            int scaledA = ((dmgA * (radiusSq - topTargets[i][1])) / radiusSq);
            int scaledB = ((dmgB * (radiusSq - topTargets[i][1])) / radiusSq);
            int scaledC = ((dmgC * (radiusSq - topTargets[i][1])) / radiusSq);
            damageUnit(topTargets[i][0], centerX, centerY, scaledA, scaledB, scaledC, 0, sourceUnit);
        }
    }
    /**
     * Looks for the first entity in state 1 with [2] equal 5 whose point at [13], [14] lies within
     * 32 board units of (x, y).
     */
    private static boolean tryShootFlyer(int x, int y){
        for(int i = 0; i < GameBoard.entityCount; i++){
            if((GameBoard.entities[i][1] == 1) && (GameBoard.entities[i][2] == 5)){
                int dx = GameBoard.entities[i][13] - x;
                int dy = GameBoard.entities[i][14] - y;
                int dist = ((dx * dx) + (dy * dy));
                // 1024 is 32 squared; a negative sum, which happens only if the squares overflow
                // int, is rejected.
                if((dist >= 0) && (dist < 1024)){
                    // Marks the matched entity with [21] = 2 and stops at the first match.
                    GameBoard.entities[i][21] = 2;
                    GameScreen.spawnHitEffect(x, y, 5, i);
                    // damageUnit uses this as an index into UnitManager.rewardPercents and then
                    // resets it to 0.
                    GameScreen.rewardUnitLevel = GameBoard.entities[i][3];
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * forced is added straight to the hit-point loss with no resistance applied. It also lifts the
     * guard on types with flag 0x20, which otherwise take no damage until GameScreen.sightedCount
     * reaches the current wave's group count.
     */
    public static void damageUnit(int slot, int sourceX, int sourceY, int dmgA, int dmgB, int dmgC, int forced, int sourceUnit){
        int[] template = null;
        int applyA = 0;
        int applyB = 0;
        int applyC = 0;
        int cap = 0;
        int scratch = 0;
        int x = 0;
        int y = 0;
        int idx = GameBoard.entities[slot][2];
        // A unit takes damage only while alive; flag 0x20 types stay unhurt until every group of
        // the current wave has been sighted, unless forced is nonzero.
        if((GameBoard.entities[slot][1] == 2) && ((GameScreen.sightedCount >= waveGroupCounts[GameScreen.levelIndex]) || (forced != 0) || ((unitTemplates[idx][13] & 0x20) == 0))){
            template = unitTemplates[idx];
            cap = GameScreen.towerEffects[7];
            applyA = 0;
            applyB = 0;
            // A nonzero towerEffects[7] lowers the resistance by its value, not below 0, and
            // skips the first-immunity announcement.
            if(cap != 0){
                scratch = template[7] - cap;
                if(scratch < 0){
                    scratch = 0;
                }
                // Example: resistance 70, towerEffects[7] 35 and dmgA 100 leave 35 resistance, so
                // 65 gets through.
                applyA = (dmgA * (100 - scratch)) / 100;
            } else if(dmgA > 0){
                applyA = (dmgA * (100 - template[7])) / 100;
                // The first time a fully resistant unit is hit, this announces once per template.
                // It is tracked in knownImmunities bit 0x1, or 0x2 for the second damage kind.
                if((template[7] >= 100) && ((GameScreen.knownImmunities[idx] & 0x1) == 0)){
                    GameScreen.knownImmunities[idx] |= 0x1;
                    lastUnitIndex = idx;
                    MainCanvas.refreshString(145);
                    GameScreen.pushMessage(145);
                }
            }
            if(cap != 0){
                scratch = template[8] - cap;
                if(scratch < 0){
                    scratch = 0;
                }
                applyB = (dmgB * (100 - scratch)) / 100;
            } else if(dmgB > 0){
                applyB = (dmgB * (100 - template[8])) / 100;
                if((template[8] >= 100) && ((GameScreen.knownImmunities[idx] & 0x2) == 0)){
                    GameScreen.knownImmunities[idx] |= 0x2;
                    lastUnitIndex = idx;
                    MainCanvas.refreshString(146);
                    GameScreen.pushMessage(146);
                }
            }
            // Hit points can go below zero here; the death check below treats any value of 0 or
            // less as a kill.
            GameBoard.entities[slot][9] = GameBoard.entities[slot][9] - (applyA + applyB + forced);
            if((applyA + applyB + forced) > 0){
                // Starts the two-draw flash that drawUnit counts down.
                GameBoard.entities[slot][26] = 2;
            }
            // The third kind lowers speed [10] instead of hit points; its resistance is also
            // lowered by towerEffects[7] and then clamped to 0..100.
            scratch = template[6] - GameScreen.towerEffects[7];
            scratch = scratch < 0?0:scratch;
            scratch = scratch > 100?100:scratch;
            applyC = (dmgC * (100 - scratch)) / 100;
            if(0 < applyC){
                GameBoard.entities[slot][10] = GameBoard.entities[slot][10] - applyC;
                // Speed never drops below 12, and updateUnit restores it over time.
                if(GameBoard.entities[slot][10] <= 12){
                    GameBoard.entities[slot][10] = 12;
                }
            }
            // On the last wave the kill is recorded per boss as idx - baseTypeId; on other waves
            // it counts toward that type's bounty.
            if(GameBoard.entities[slot][9] <= 0){
                if(GameScreen.levelIndex == waveCount - 1){
                    GameScreen.slotStates[(idx - baseTypeId)] = 1;
                } else {
                    GameScreen.unitBounties[idx]++;
                }
                // Reward percent defaults to 100 and changes only when a nearby flyer is found.
                scratch = 100;
                if((template[9] * 100) > 0){
                    SpriteSheet sprite = MainCanvas.sprites[template[1]];
                    x = sprite.getWidth(0) / 2;
                    y = sprite.getHeight(0);
                    // A flyer near the hit point sets the reward percent from its level and
                    // spreads three hit effects across the sprite width; otherwise one effect
                    // appears above the unit.
                    if(tryShootFlyer(sourceX, sourceY)){
                        scratch = UnitManager.rewardPercents[GameScreen.rewardUnitLevel];
                        GameScreen.rewardUnitLevel = 0;
                        GameScreen.spawnHitEffect(sourceX - x, sourceY - y, 3, sourceUnit);
                        GameScreen.spawnHitEffect(sourceX, sourceY - y, 3, sourceUnit);
                        GameScreen.spawnHitEffect(sourceX + x, sourceY - y, 3, sourceUnit);
                    } else {
                        GameScreen.spawnHitEffect(sourceX, sourceY - y, 3, sourceUnit);
                    }
                }
                // The percent-scaled reward rounds half up: credits 3 at 150 percent give 450 /
                // 100 = 4 plus (50 * 2) / 100 = 1, so 5.
                GameScreen.addGold(((template[9] * scratch) / 100) + ((((template[9] * scratch) % 100) * 2) / 100));
                // A type with a successor is not freed: the slot enters state 3 with a 16-tick
                // wait and the successor's unscaled hit points, and enemiesLeft is unchanged.
                if(template[12] >= 0){
                    GameBoard.entities[slot][11] = 16;
                    GameBoard.entities[slot][1] = 3;
                    GameBoard.entities[slot][9] = unitTemplates[template[12]][4];
                } else {
                    GameScreen.enemiesLeft--;
                    GameScreen.checkRoundEnd();
                    GameBoard.entities[slot][1] = 0;
                }
            }
        }
    }
    /**
     * Order per tick: pause counters, speed recovery, then either the spawn or edge wait, or
     * movement with regeneration, buffs, edge change, position update, effects and sighting.
     */
    public static void updateUnit(int[] unit){
        int[] template = unitTemplates[unit[2]];
        int edge = 0;
        int newEdge = 0;
        int step = 0;
        int nextEdge = 0;
        edge = unit[6];
        // [35] only counts down here; it is set to 10 when a pause ends.
        if(unit[35] > 0){
            unit[35]--;
        }
        // While [34] is positive the unit does nothing else this tick; computeSpriteFrame also
        // holds its frame.
        if(unit[34] > 0){
            unit[34]--;
            if(unit[34] == 0){
                unit[35] = 10;
            }
            return;
        }
        // Every second tick, speed recovers toward the template speed reduced by towerEffects[5]
        // percent. Bit 0x10 in [4], set by buffNearbyUnits, doubles both the cap and the step.
        // Below half the cap the step is 2, otherwise 1 (4 and 2 when boosted).
        if((GameScreen.stateTimer & 1) == 0){
            int max = template[5];
            step = 2;
            if((unit[4] & 0x10) != 0){
                max = max << 1;
                step = 4;
            }
            // Example: template speed 40 and towerEffects[5] 25 give limit 30; a unit at speed 10,
            // below 15, gains 2, and one at 20 gains 1.
            int limit = max - ((max * GameScreen.towerEffects[5]) / 100);
            if(unit[10] < limit){
                if(unit[10] < (limit >> 1) && (unit[10] < limit + 2)){
                    unit[10] = unit[10] + step;
                } else {
                    unit[10] = unit[10] + (step >> 1);
                }
            }
        }
        // Tick count [5] drives the bob in drawUnit and the spark timing in emitUnitEffect.
        unit[5]++;
        // [11] is a wait in ticks: the spawn stagger, 4 after each edge change, or 16 after a
        // successor swap.
        if(0 < unit[11]){
            unit[11]--;
            return;
        } else {
            regenerateUnit(unit, template);
            buffNearbyUnits(unit, template);
            unit[7] = unit[7] + unit[10];
            // Progress [7] counts in 1/24 of an edge length unit: the edge ends when progress *
            // 256 / 6144 reaches edgeVectors[edge][0], so an edge of length 10 ends at progress
            // 240.
            if(((unit[7] * 256) / 6144) >= GameBoard.edgeVectors[edge][0]){
                // Progress restarts at 0 and the unit takes the edge stored in [13], then a new
                // following edge is chosen, which advances that edge's rotation counter.
                unit[7] = 0;
                unit[11] = 4;
                unit[6] = unit[13];
                newEdge = unit[6];
                nextEdge = pickEdge(newEdge, -1);
                // The exit check runs before [13] is updated, so a leaving unit returns with its
                // slot already freed.
                if(leaveAtExit(unit, template, newEdge)){
                    return;
                }
                unit[13] = nextEdge;
                int direction = getDirection(GameBoard.pathNodes[GameBoard.pathEdges[newEdge][0]][0], GameBoard.pathNodes[GameBoard.pathEdges[newEdge][0]][1], GameBoard.pathNodes[GameBoard.pathEdges[newEdge][1]][0], GameBoard.pathNodes[GameBoard.pathEdges[newEdge][1]][1]);
                if(0 <= direction){
                    unit[12] = direction;
                }
                edge = unit[6];
            }
            // Progress maps to a point by start + delta * progress * 256 / (length * 6144), done
            // in two integer steps. Example: delta 10, length 10 and progress 120 give start + 5,
            // halfway.
            int distX = GameBoard.pathNodes[GameBoard.pathEdges[edge][1]][0] - GameBoard.pathNodes[GameBoard.pathEdges[edge][0]][0];
            int distY = GameBoard.pathNodes[GameBoard.pathEdges[edge][1]][1] - GameBoard.pathNodes[GameBoard.pathEdges[edge][0]][1];
            int centerX = (distX * unit[7] * 16) / (GameBoard.edgeVectors[edge][0]) * 16 / 6144 + GameBoard.pathNodes[GameBoard.pathEdges[edge][0]][0];
            int centerY = (distY * unit[7] * 16) / (GameBoard.edgeVectors[edge][0]) * 16 / 6144 + GameBoard.pathNodes[GameBoard.pathEdges[edge][0]][1];
            // The lateral offset [8] shifts the point sideways along edgeVectors[edge][1..2],
            // scaled by [8]/256.
            int wobbleX = GameBoard.edgeVectors[edge][2] * unit[8] >> 8;
            int wobbleY = GameBoard.edgeVectors[edge][1] * unit[8] >> 8;
            // The new position is the mean of the target point and the previous one, so units
            // glide rather than jump, including after an edge change.
            unit[18] = (centerX - wobbleX + unit[18]) >> 1;
            unit[19] = (centerY + wobbleY + unit[19]) >> 1;
            unit[20] = unit[19];
            emitUnitEffect(unit, template);
            registerSighting(unit);
        }
    }
    /**
     * Only types with flag 4 heal themselves, once every 8 state ticks.
     */
    private static void regenerateUnit(int[] unit, int[] template){
        int gain = 5;
        int max = 0;
        if((template[13] & 4) == 0){
            return;
        }
        if(((GameScreen.stateTimer & 7)) != 0){
            return;
        }
        max = template[4] * GameBoard.healthScale[GameScreen.startLevel] / 100;
        // Gain is 5 percent of the scaled maximum, at least 1; a maximum of 2000 heals 100 per 8
        // ticks, never past the maximum.
        gain = (((max * 5) / 100) < 1)?1:(((max * 5) / 100) > 999999)?999999:((max * 5) / 100);
        unit[9] = ((unit[9] + gain) < 0)?0:((unit[9] + gain) > max)?max:(unit[9] + gain);
    }
    /**
     * Flag 8 heals nearby allies and flag 0x10 boosts their speed; a type can carry both.
     */
    private static void buffNearbyUnits(int[] unit, int[] template){
        int max = 0;
        int i = 0;
        int gain = 5;
        int distX = 0;
        int distY = 0;
        int rangeSq = 0;
        if((template[13] & 0x18) == 0){
            return;
        }
        // Both this unit and each target need bit 0x1 from registerSighting, so units not yet on
        // the board give and receive nothing.
        if(((unit[17] & 0x1)) != 0){
            for(i = 38; i < 68; i++){
                if((i != unit[0]) && (GameBoard.entities[i][1] == 2) && ((GameBoard.entities[i][17] & 0x1) != 0)){
                    distX = GameBoard.entities[i][18] - unit[18];
                    distY = GameBoard.entities[i][19] - unit[19];
                    rangeSq = ((distX * distX) + (distY * distY));
                    // Range is 10 board units, compared as squared distance 100.
                    if(100 >= rangeSq){
                        int[] other = unitTemplates[GameBoard.entities[i][2]];
                        // The heal uses the receiving unit's own scaled maximum, 5 percent per
                        // call with a floor of 1.
                        if((template[13] & 8) != 0){
                            max = other[4] * GameBoard.healthScale[GameScreen.startLevel] / 100;
                            gain = (((max * 5) / 100) < 1)?1:(((max * 5) / 100) > 999999)?999999:((max * 5) / 100);
                            GameBoard.entities[i][9] = ((GameBoard.entities[i][9] + gain) < 0)?0:((GameBoard.entities[i][9] + gain) > max)?max:(GameBoard.entities[i][9] + gain);
                        }
                        // Sets the boost bit that updateUnit reads to double the speed cap and
                        // recovery step.
                        if((template[13] & 0x10) != 0){
                            GameBoard.entities[i][4] |= 0x10;
                        }
                    }
                }
            }
        }
    }
    /**
     * Bit 0x1 of pathEdges[][4] marks an exit edge. The unit takes template[10] from supply, capped
     * at supply only when both exceed 1. Supply is then clamped to 0..9999 and the slot is freed.
     */
    private static boolean leaveAtExit(int[] unit, int[] template, int edge){
        // The edge passed in is the one the unit has just moved onto, so it leaves as soon as it
        // enters an exit edge.
        if((GameBoard.pathEdges[edge][4] & 0x1) != 0){
            int kind = unit[2];
            GameScreen.wasWaveRunning = false;
            GameScreen.pendingAmount = template[10];
            // Example: a type taking 5 with supply 3 takes 3 and shows message 148; with either
            // value 1 or less the full amount is taken and 147 shows.
            if((GameScreen.pendingAmount > 1) && (GameScreen.supply > 1)){
                GameScreen.pendingAmount = GameScreen.pendingAmount > GameScreen.supply?GameScreen.supply:GameScreen.pendingAmount;
                MainCanvas.refreshString(148);
                GameScreen.pushMessage(148);
            } else {
                GameScreen.pushMessage(147);
            }
            // Losses are recorded per type before supply is reduced.
            GameScreen.unitPenalties[kind] += GameScreen.pendingAmount;
            // Subtraction clamps to 0..9999, so supply never goes negative.
            GameScreen.supply = ((GameScreen.supply - GameScreen.pendingAmount) < 0)?0:((GameScreen.supply - GameScreen.pendingAmount) > 9999)?9999:(GameScreen.supply - GameScreen.pendingAmount);
            unit[1] = 0;
            GameScreen.enemiesLeft--;
            GameScreen.checkRoundEnd();
            return true;
        }
        return false;
    }
    /**
     * The first sighting of a type inside the board (0..240 inclusive) announces it and adds it to
     * sightedTypes, whose count also unlocks damage to 0x20 types. Every unit inside gets bit 0x1,
     * which buffNearbyUnits needs on both sides, and is searched no more.
     */
    private static void registerSighting(int[] unit){
        int i = 0;
        int[] template = null;
        // Units already marked skip the search on every later tick.
        if(((unit[17] & 0x1)) == 0){
            if((unit[18] >= 0) && (unit[19] >= 0) && (unit[18] <= 240) && (unit[19] <= 240)){
                for(i = 0; i < GameScreen.sightedCount; i++){
                    if(GameScreen.sightedTypes[i] == unit[2]){
                        break;
                    }
                }
                // Only a type not yet in sightedTypes is appended, so the list holds each type
                // once.
                if(i >= GameScreen.sightedCount){
                    template = unitTemplates[unit[2]];
                    GameScreen.sightedTypes[GameScreen.sightedCount++] = unit[2];
                    lastUnitIndex = unit[2];
                    // Flag 0x20 types get message 144 and other types 143.
                    if((template[13] & 0x20) != 0){
                        MainCanvas.refreshString(144);
                        GameScreen.pushMessage(144);
                    } else {
                        MainCanvas.refreshString(143);
                        GameScreen.pushMessage(143);
                    }
                }
                unit[17] |= 0x1;
            }
        }
    }
    /**
     * Two frames per direction, and the slot index staggers the flip between units. On difficulty
     * 0, bossTypeOne and bossTypeTwo flip every 8 ticks and all others every 2.
     */
    private static int computeSpriteFrame(int[] unit){
        // Direction d selects frames 2d and 2d + 1 of the template's frame block, which drawUnit
        // offsets by template[3].
        int direction = unit[12];
        int frame = 0;
        // Shifting by 3 flips every 8 ticks for these two bosses; shifting by 1 flips every 2 for
        // the rest. Adding the slot index desynchronises units.
        if((GameScreen.difficulty == 0) && ((unit[2] == bossTypeOne) || (unit[2] == bossTypeTwo))){
            frame = (direction * 2) + (((GameScreen.stateTimer + unit[0]) >> 3) & 0x1);
        } else {
            frame = (direction * 2) + (((GameScreen.stateTimer + unit[0]) >> 1) & 0x1);
        }
        if(unit[34] > 0){
            // While paused the low bit is cleared, so the unit holds the first frame of its pair.
            frame = (frame >> 1) << 1;
        }
        return frame;
    }
    /**
     * Only flag 0x20 types emit sparks, placed at the top of their current frame.
     */
    private static void emitUnitEffect(int[] unit, int[] template){
        int spr = 0;
        int heightUsed = 0;
        if((template[13] & 0x20) != 0){
            spr = computeSpriteFrame(unit);
            heightUsed = MainCanvas.sprites[template[1]].getHeight(spr + template[3]);
            // Every sixth tick gives a burst of three spark kinds and skips the random spark.
            if(unit[5] % 6 == 0){
                GameScreen.spawnSpark(unit[18], unit[19] - heightUsed, unit[12], 0);
                GameScreen.spawnSpark(unit[18], unit[19] - heightUsed, unit[12], 1);
                GameScreen.spawnSpark(unit[18], unit[19] - heightUsed, unit[12], 2);
                return;
            }
            // The masked random value is never negative, so the remainder is 0, 1 or 2 and a
            // single spark comes on about one tick in three.
            if(((0 + (MainCanvas.random.nextInt() & 0x7fffffff)) % 3) == 2){
                GameScreen.spawnSpark(unit[18], unit[19] - heightUsed, unit[12], 0);
            }
        }
    }
    /**
     * preview indexes waveGroups separately from GameScreen.levelIndex. On the final wave the
     * cursor starts at the last group. A mode of -1 keeps the current GameScreen.subState.
     */
    public static void startLevel(int mode, int preview, boolean skipPreview){
        GameScreen.layoutDirty = true;
        autoAdvance = skipPreview;
        // On the last wave the preview starts at the final group, so stepWaveState's first advance
        // ends it.
        groupCursor = (GameScreen.levelIndex >= waveCount - 1)?waveGroupCounts[GameScreen.levelIndex] - 1:0;
        // State 2 is entered before emitSpawnStart sets the phase to 0.
        GameScreen.changeState(2);
        emitSpawnStart(waveGroups[preview][(groupCursor * spawnFieldStride) + 0]);
        if(skipPreview == false){
            MainCanvas.refreshString(168);
            GameScreen.pushMessage(168);
        }
        if(mode != -1){
            GameScreen.subState = mode;
        }
        GameScreen.updateSoftKeys();
    }
    /**
     * Phase 0 waits for GameScreen.isDragSettled, phase 1 waits for a key, and phase 2 steps to the
     * next group or ends the sequence.
     */
    public static void stepWaveState(){
        switch (GameScreen.wavePhase) {
            case (0):
                if(GameScreen.isDragSettled()){
                    GameScreen.wavePhase = 1;
                }
                break;
            case (1):
                // The first key mask resumes; the second, only in subState 1, also jumps the
                // cursor to the end so the preview stops at the next step.
                if(MainCanvas.wasPressed(20512L, 20512L)){
                    resumeSpawn();
                } else if((MainCanvas.wasPressed(4096L, 4096L) == true) && (GameScreen.subState == 1)){
                    // Setting the cursor to the group count makes phase 2's increment exceed it,
                    // ending the sequence.
                    groupCursor = waveGroupCounts[GameScreen.levelIndex];
                    resumeSpawn();
                }
                break;
            case (2):
                if(GameScreen.isDragSettled()){
                    // Advances only once the drag has settled; every further group goes back to
                    // phase 0 through emitSpawnStart.
                    groupCursor++;
                    if(groupCursor < waveGroupCounts[GameScreen.levelIndex]){
                        emitSpawnStart(waveGroups[GameScreen.levelIndex][(groupCursor * spawnFieldStride) + 0]);
                        if(autoAdvance == false){
                            MainCanvas.refreshString(168);
                            GameScreen.pushMessage(168);
                        }
                    } else {
                        GameScreen.wavePhase = 0;
                        // State 6 is entered when subState is 0 and no saved state is flagged;
                        // otherwise the saved flag and subState are cleared and returnState is
                        // restored.
                        if(GameScreen.subState == 0 && (GameScreen.hasSavedState == false)){
                            GameScreen.changeState(6);
                        } else {
                            GameScreen.hasSavedState = false;
                            GameScreen.subState = 0;
                            GameBoard.setMode(0);
                            GameScreen.state = GameScreen.returnState;
                        }
                        GameScreen.updateSoftKeys();
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Loads the group's sprite before the panel can draw it and resets the phase so the panel
     * stays hidden until the drag settles.
     */
    private static void emitSpawnStart(int unitIndex){
        lastUnitIndex = unitIndex;
        loadUnitSprite(unitIndex);
        // Strings 139 and 169 are the caption and heading the panel draws for non-final waves.
        if(GameScreen.levelIndex < waveCount - 1){
            MainCanvas.refreshString(139);
            MainCanvas.refreshString(169);
        }
        GameScreen.setSelectionRange(MainCanvas.layoutMetrics[15], MainCanvas.layoutMetrics[15]);
        // Phase 0 makes stepWaveState wait for the drag before showing the panel.
        GameScreen.wavePhase = 0;
    }
    /**
     * Phase 2 makes the next settled step move the cursor; subState 1 becomes 2 once the player
     * continues.
     */
    private static void resumeSpawn(){
        if(GameScreen.subState == 1){
            GameScreen.subState = 2;
        }
        GameScreen.setSelectionRange(MainCanvas.layoutMetrics[15], MainCanvas.layoutMetrics[15]);
        GameScreen.wavePhase = 2;
    }
    /**
     * Sheets already present are kept, so types sharing one sprite id load it once.
     */
    public static void loadUnitSprite(int typeIndex){
        if(MainCanvas.sprites[unitTemplates[typeIndex][1]] != null){
            return;
        }
        int spriteId = unitTemplates[typeIndex][1];
        // Sprite id s maps to the layer pair 2 * (s - 40) and 2 * (s - 40) + 1; id 43 uses 6 and
        // 7.
        MainCanvas.setArchive("en", 66, MainCanvas.SLOT_PAIR_F);
        MainCanvas.loadLayer(2 * (spriteId - 40), spriteId);
        MainCanvas.stopLayer((2 * (spriteId - 40)) + 1, spriteId);
        MainCanvas.closeArchive();
    }
    /**
     * The flag starts true and turns false when either of the first two towerDefs rows uses the
     * same sprite id.
     */
    public static void unloadUnitSprite(int typeIndex){
        boolean inUse = true;
        for(int i = 0; i < 2; i++){
            if(GameScreen.towerDefs[i][0] == unitTemplates[typeIndex][1]){
                inUse = false;
                break;
            }
        }
        // The sheet is dropped only when no checked tower definition shares it; loadUnitSprite
        // then reloads it when needed.
        if(inUse){
            MainCanvas.sprites[unitTemplates[typeIndex][1]] = null;
        }
    }
}

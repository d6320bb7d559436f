/*
 * Draws a scrollable, paged text dialog and works out a table of screen-relative layout sizes that
 * the rest of the drawing code reads. It also keeps the best-score and completion tables in record
 * 1, and keeps the achievement state. Everything lives in static fields, so computeLayout must
 * fill layoutMetrics before any painting, and the score tables are created on first use. Unlocking
 * an achievement queues its id in a 10-slot ring. tickMessageTimer drains that ring on a 4000 ms
 * countdown while drawMessage slides the current notice across the top. checkAchievements tests
 * the unlock rules after play and saves when anything changed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener
{
    public static final int[] OFFSETS_32 = { 0, 32 };

    public static final int[] SLOT_PAIR_D = { 0, 18 };

    public static final int[] SLOT_PAIR_F = { 0, 66 };

    public static final int[] SLOT_PAIR_G = { 0, 2 };

    public static final int[] OFFSETS_16 = { 0, 16 };

    public static int cameraY;
    private static char[] charBuffer;
    public static int lineHeight;
    public static int cameraX;
    private static byte[] byteBuffer;
    private static byte[][][] tileData;

    public static short spriteFrames[][];
    private static short cachedSprites[][];

    public static int[] availableIds;

    public static long startTime;
    public static long elapsedTime;
    public static int frameCounter;
    private static long lastTickTime;
    private static Graphics bufferGraphics2;
    public static int screenWidth;
    public static int screenHeight;

    public static int appState;

    public static int menuIndex;
    public static int cheatWave;
    public static String[] menuLabels;
    public static int[] menuIds;
    public static SpriteSheet[] sprites;
    public static boolean introDone;
    /**
     * In the page dialog, blinkTimer2 holds the total number of wrapped text lines, hitPoints how
     * many fit in the box and blinkDuration the first line shown; hitPoints of zero makes
     * paintPageDialog recompute the fit.
     */
    public static int blinkTimer2, blinkDuration, hitPoints;

    /**
     * ammo is the text id drawn in the dialog body; grenades is the title id, overwritten with the
     * selected index on screens 34 and 35.
     */
    public static int ammo, grenades;
    /**
     * Stays null until computeLayout runs; every paint path indexes it directly.
     */
    public static int[] layoutMetrics = null;
    /**
     * Twelve best scores indexed mode * 4 + difficulty; frameTimes holds a 0/1 completion flag at
     * the same index.
     */
    public static int[] bestScores;
    public static int[] frameTimes;
    /**
     * One byte per achievement, 1 meaning unlocked; achCounter[0] is a bitmask of played mode/slot
     * pairs and achCounter[1] a count tested against 1000.
     */
    public static byte[] achievementFlags;
    public static int[] achCounter;
    /**
     * Milliseconds left for the notice on screen; it starts at 4000 and loses 65 per tick.
     */
    public static int messageTimer;
    /**
     * Ring of 10 queued achievement ids, with -1 marking an empty slot; mapVersion is the read
     * index and mapFlags the write index.
     */
    public static byte[] mapBytes;
    public static byte mapVersion;
    public static byte mapFlags;
    public static boolean achievementsDirty;
    /**
     * Banner position captured during the middle third of a notice, used as the origin for its
     * exit slide.
     */
    public static int bannerX;
    /**
     * Time of the first unlock for each achievement id; a zero entry means none is recorded yet.
     */
    public static long[] timestamps;

    private static void paintPageDialog(final Graphics g)
    {
        MainCanvas.setFontMode(257);
        final int currentScreenMode = MenuController.getScreen();
        // Before the intro is done, only a white band as tall as layoutMetrics[24] covers the
        // stage backdrop; afterwards the whole screen is white and its lower half fades toward
        // beige.
        if (!MainCanvas.introDone)
        {
            drawStageBackdrop(g, false);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[24]);
        }
        else
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2]);
            fillGradient(g, 0, MainCanvas.layoutMetrics[1], MainCanvas.layoutMetrics[2] / 2, MainCanvas.layoutMetrics[2], 0xFFFFFF, 0xE1D1B1);
        }
        // The box is 96% of the screen width, centred. On a 240-wide screen the width is 230 and
        // posX is (240 - 230) / 2 = 5.
        final int posX = (MainCanvas.layoutMetrics[1] - MainCanvas.layoutMetrics[36]) / 2;
        int posY = MainCanvas.layoutMetrics[24];
        final int dialogWidth = MainCanvas.layoutMetrics[36];
        // Height is what remains below the top offset (25 when the base unit is 50) after the
        // bottom bar (19) and half a line.
        int dialogHeight = MainCanvas.layoutMetrics[2] - posY - MainCanvas.layoutMetrics[22] - MainCanvas.lineHeight / 2;
        // Screens 37, 34 and 35 are paged lists that show a page counter and a menu title; any
        // other screen shows only the title text in grenades.
        final int nMenu = (currentScreenMode == 37 || currentScreenMode == 34 || currentScreenMode == 35) ? 1 : 0;
        // getCurrentSelected counts from 1, so arrowB is the zero-based entry index used for the
        // per-entry arrays.
        final int arrowB = MenuController.getCurrentSelected() - 1;
        int centerY = 0;
        int globalCenterY = MainCanvas.layoutMetrics[1] / 2;
        int gap = MainCanvas.sprites[74].getHeight(2);
        // The title sits above the box by half a line plus three quarters of the arrow sprite
        // height, leaving room for the up arrow.
        final int titleY = posY - MainCanvas.lineHeight / 2 - gap / 2 - gap / 4;

        if (nMenu != 0)
        {
            posY += MainCanvas.lineHeight / 2;

            // Pág. X / Y
            if (MenuController.getScreen() == 34)
            {
                // The page counter "current / total" is drawn just below the box; on screen 34 the
                // total is the item count minus one and the +2 nudge is omitted.
                MainCanvas.drawString(g, MenuController.getCurrentSelected() + " / " + (MenuController.getItemCount(MenuController.getScreen()) - 1), MainCanvas.layoutMetrics[1] / 2, posY + dialogHeight + MainCanvas.lineHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                MainCanvas.drawString(g, MenuController.getCurrentSelected() + " / " + MenuController.getItemCount(MenuController.getScreen()), MainCanvas.layoutMetrics[1] / 2, posY + dialogHeight + MainCanvas.lineHeight / 2 + 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Cuerpo de Menú de Opciones (Ítems)
            if (currentScreenMode == 34)
            {
                MainCanvas.setFontMode(0);
                MainCanvas.grenades = arrowB;

                // The item layout value for screen 34 is chosen by whether the selected
                // achievement is already unlocked.
                if (MainCanvas.achievementFlags[arrowB] == 0)
                {
                    MenuController.itemLayouts[34][3] = 1;
                }
                else
                {
                    MenuController.itemLayouts[34][3] = 257;
                }

                // Counts wrapped lines of text 19 + arrowB at the width left once margins and the
                // scrollbar are taken out. With base unit 50 the margin term is 4 * 3 = 12, so the
                // width is 230 - 12 - the thumb sprite width.
                MainCanvas.blinkTimer2 = MainCanvas.countEntriesAt(19 + arrowB, MainCanvas.layoutMetrics[36] - MainCanvas.layoutMetrics[0] * 8 / 100 * 3 - MainCanvas.sprites[74].getWidth(4));
                // Zeroing hitPoints forces the visible-line count to be recomputed below for this
                // entry.
                MainCanvas.hitPoints = 0;
                MenuController.paintScreen(g, MenuController.getScreen(), -1, posY);

                // Remembered so the checkmark sprite can be centred on this row after the box is
                // drawn.
                centerY = posY - gap / 2;

                posY += MainCanvas.lineHeight / 2;
                dialogHeight -= MainCanvas.lineHeight / 2;
            }
            else if (currentScreenMode == 35)
            {
                MainCanvas.setFontMode(0);
                MainCanvas.grenades = arrowB;
                // With no id for this entry, the line count comes from wrapping text 529;
                // otherwise the menuIds value itself is used as the line count.
                MainCanvas.blinkTimer2 = MainCanvas.menuIds[arrowB] == 0
                                         ? MainCanvas.countEntriesAt(529, MainCanvas.layoutMetrics[36] - MainCanvas.layoutMetrics[0] * 8 / 100 * 3 - MainCanvas.sprites[74].getWidth(4))
                                         : MainCanvas.menuIds[arrowB];
                MainCanvas.hitPoints = 0;
                MenuController.paintScreen(g, MenuController.getScreen(), -1, titleY);
                posY = posY + gap / 4;
                dialogHeight = dialogHeight - (gap / 4 + gap);
            }
            else
            {
                MenuController.paintScreen(g, MenuController.getScreen(), -1, titleY);
            }
        }
        else
        {
            drawText(g, MainCanvas.grenades, MainCanvas.layoutMetrics[1] / 2, titleY, 3);
        }

        // Líneas por caja de texto
        MainCanvas.setFontMode(0);
        // Lines that fit = (height - half a line) / lineHeight; for example a height of 200 with
        // 16-pixel lines gives (200 - 8) / 16 = 12. If the text is longer, the box is moved and
        // resized to make room for the arrows and the count is taken again.
        if (MainCanvas.hitPoints == 0)
        {
            MainCanvas.hitPoints = (dialogHeight - MainCanvas.lineHeight / 2) / MainCanvas.lineHeight;

            if (MainCanvas.hitPoints < MainCanvas.blinkTimer2)
            {
                if (nMenu != 0)
                {
                    posY += gap / 4;
                    dialogHeight -= gap / 4 + gap;
                }
                else
                {
                    posY += gap / 2;

                    // layoutMetrics[69] is 128, so only screens taller than 128 pixels get the
                    // extra quarter gap of height.
                    if (MainCanvas.screenHeight > MainCanvas.layoutMetrics[69])
                    {
                        dialogHeight += gap / 4;
                    }
                }

                MainCanvas.hitPoints = (dialogHeight - MainCanvas.lineHeight / 2) / MainCanvas.lineHeight;
            }
        }
        else if (MainCanvas.hitPoints < MainCanvas.blinkTimer2)
        {
            if (nMenu != 0)
            {
                posY += gap / 4;
                dialogHeight -= gap / 4 + gap;
            }
            else
            {
                posY += gap / 2;

                if (MainCanvas.screenHeight > MainCanvas.layoutMetrics[69])
                {
                    dialogHeight += gap / 4;
                }
            }
        }

        // Screen 34 moves the box down by another half line to make room for the checkmark row
        // above it.
        if (currentScreenMode == 34)
        {
            posY += MainCanvas.lineHeight / 2;
            dialogHeight -= MainCanvas.lineHeight / 2;
        }

        // Three nested fills give a 1-pixel dark outline, a 1-pixel lighter rim and the inner
        // panel colour.
        g.setColor(0x01141B);
        g.fillRect(posX, posY, dialogWidth, dialogHeight);
        g.setColor(0x2E7CA6);
        g.fillRect(posX + 1, posY + 1, dialogWidth - 2, dialogHeight - 2);
        g.setColor(0x185181);
        g.fillRect(posX + 2, posY + 2, dialogWidth - 4, dialogHeight - 4);

        // Scroll Indication Spr Arrows (Cuadro de Texto, Achiev. Notif. Info)
        if (MainCanvas.blinkTimer2 > MainCanvas.hitPoints)
        {
            final int arrowOffset = gap + gap / 4;

            // The up arrow shows once scrolled past the first line; the down arrow shows while the
            // offset is below the largest offset, total minus visible.
            if (MainCanvas.blinkDuration > 0)
            {
                MainCanvas.sprites[74].drawFrame(g, 2, globalCenterY, posY - arrowOffset, 0);
            }

            if (MainCanvas.blinkDuration < MainCanvas.blinkTimer2 - MainCanvas.hitPoints)
            {
                MainCanvas.sprites[74].drawFrame(g, 3, globalCenterY, posY + dialogHeight + arrowOffset, 0);
            }

            // Indicación de Barra de Scroll (Cuadro de Texto, Achiev. Notif. Info)
            final int scrollIndOffsetY = posY + MainCanvas.lineHeight / 4 + 1;
            final int scrollIndSize = dialogHeight - MainCanvas.lineHeight / 2 - 1;
            final int scrollNPage = MainCanvas.blinkTimer2 - MainCanvas.hitPoints;
            final int scrollNPageVis = MainCanvas.blinkDuration;

            final int scrollIndicatorH = MainCanvas.sprites[74].getHeight(6);
            final int scrollIndicatorW = MainCanvas.sprites[74].getWidth(6);
            // The thumb track runs from just inside the top of the box to the lowest point where
            // the whole thumb still fits; interpolate gets these two ends, the scroll range and
            // the current offset.
            final int scrollIndY = interpolate(scrollIndOffsetY, scrollIndOffsetY + scrollIndSize - scrollIndicatorH, scrollNPage, scrollNPageVis);
            // The track is inset from the box's right edge by half the 4-pixel margin, which is 8
            // * 50 / 100 / 2 = 2.
            final int scrollIndX = (posX + dialogWidth) - 8 * MainCanvas.layoutMetrics[0] / 100 / 2;

            g.setColor(0xF88F0B);
            g.drawRect(scrollIndX - scrollIndicatorW - 2, scrollIndOffsetY - 1, scrollIndicatorW + 1, scrollIndSize + 1);
            MainCanvas.sprites[74].drawFrame(g, 6, scrollIndX, scrollIndY, 0);
        }

        MainCanvas.setFontMode(0);
        // The body text starts at the 4-pixel margin and is scrolled by blinkDuration; it is
        // narrower only when the scrollbar is shown.
        drawLines(g, MainCanvas.ammo, posX + 8 * MainCanvas.layoutMetrics[0] / 100, posY + MainCanvas.lineHeight / 4, (MainCanvas.blinkTimer2 > MainCanvas.hitPoints) ? MainCanvas.layoutMetrics[36] - 8 * MainCanvas.layoutMetrics[0] / 100 * 3 - MainCanvas.sprites[74].getWidth(4) : MainCanvas.layoutMetrics[36] - 8 * MainCanvas.layoutMetrics[0] / 100 * 2, dialogHeight - MainCanvas.lineHeight / 2, MainCanvas.blinkDuration, 6);
        if (currentScreenMode == 34)
        {
            MainCanvas.setFontMode(0);

            // On screen 34 the selected achievement's description, text 19 + arrowB, is drawn over
            // the body area at full width.
            drawLines(g, 19 + arrowB, posX + 8 * MainCanvas.layoutMetrics[0] / 100, posY + MainCanvas.lineHeight / 4, MainCanvas.layoutMetrics[36] - 8 * MainCanvas.layoutMetrics[0] / 100 * 2, dialogHeight - MainCanvas.lineHeight / 2, MainCanvas.blinkDuration, 3);

            final int checkImgH = MainCanvas.sprites[79].getHeight(0);
            // Frame 0 of the check sprite marks an unlocked achievement and frame 1 a locked one.
            if (MainCanvas.achievementFlags[arrowB] == 1)
            {
                MainCanvas.sprites[79].drawFrame(g, 0, MainCanvas.layoutMetrics[1] / 2, centerY - checkImgH / 2, 0);
            }
            else
            {
                MainCanvas.sprites[79].drawFrame(g, 1, MainCanvas.layoutMetrics[1] / 2, centerY - checkImgH / 2, 0);
            }
        }
        else if (currentScreenMode == 35)
        {
            MainCanvas.setFontMode(0);

            // Entries with no id show text 529; the others show their own label, converted with
            // encodeText before drawing.
            if (MainCanvas.menuIds[arrowB] == 0)
            {
                drawLines(g, 529, posX + 8 * MainCanvas.layoutMetrics[0] / 100, posY + MainCanvas.lineHeight / 4, MainCanvas.layoutMetrics[36] - 8 * MainCanvas.layoutMetrics[0] / 100 * 2, dialogHeight - MainCanvas.lineHeight / 2, MainCanvas.blinkDuration, 3);
            }
            else
            {
                drawLines(g, encodeText(MainCanvas.menuLabels[arrowB]), posX + 8 * MainCanvas.layoutMetrics[0] / 100, posY + MainCanvas.lineHeight / 4, MainCanvas.layoutMetrics[36] - 8 * MainCanvas.layoutMetrics[0] / 100 * 2, dialogHeight - MainCanvas.lineHeight / 2, MainCanvas.blinkDuration, 6);
            }
        }

        // Icons are painted last so they sit above the dialog.
        paintIcons(g);
    }

    /**
     * Discards the table so computeLayout sizes it again; computeLayout alone reuses the existing
     * array.
     */
    private static void resetLayout()
    {
        layoutMetrics = null;
        computeLayout();
    }

    /**
     * Most entries are percentages of the base unit in layoutMetrics[0] (50), so they do not
     * change with the screen. With 50, entries 5, 8, 9, 12, 47 and 48 come out as 19, 100, 85,
     * (510 + 40) / 80 = 6, 15 and 21. The rest follow screenWidth and screenHeight, which must be
     * set first.
     */
    private static void computeLayout()
    {
        if (MainCanvas.layoutMetrics == null)
        {
            MainCanvas.layoutMetrics = new int[73];
        }

        MainCanvas.layoutMetrics[0] = 50;
        MainCanvas.layoutMetrics[1] = MainCanvas.screenWidth;
        MainCanvas.layoutMetrics[2] = MainCanvas.screenHeight;
        MainCanvas.layoutMetrics[3] = MainCanvas.layoutMetrics[1] >> 1;
        MainCanvas.layoutMetrics[4] = MainCanvas.layoutMetrics[2] >> 1;

        MainCanvas.layoutMetrics[5] = MainCanvas.layoutMetrics[0] * 38 / 100;

        MainCanvas.layoutMetrics[8] = MainCanvas.layoutMetrics[0] * 200 / 100;
        MainCanvas.layoutMetrics[9] = MainCanvas.layoutMetrics[0] * 170 / 100;
        MainCanvas.layoutMetrics[12] = (6 * MainCanvas.layoutMetrics[9] + 40) / 80;

        MainCanvas.layoutMetrics[47] = MainCanvas.layoutMetrics[0] * 30 / 100;

        MainCanvas.layoutMetrics[48] = MainCanvas.layoutMetrics[9] / 4;

        // The threshold is 2 * (15 + 1 + 3 * 2) = 44. A screen wider than 144 centres the 100-wide
        // area, so a 240-wide screen gets x = 70; a narrower screen pushes the area against the
        // right edge.
        if (MainCanvas.layoutMetrics[1] - MainCanvas.layoutMetrics[8] > 2 * (MainCanvas.layoutMetrics[47] + MainCanvas.layoutMetrics[47] * 12 / 100 + MainCanvas.layoutMetrics[47] * 24 / 100 * 2))
        {
            MainCanvas.layoutMetrics[6] = (MainCanvas.layoutMetrics[1] - MainCanvas.layoutMetrics[8]) / 2;
        }
        else
        {
            MainCanvas.layoutMetrics[6] = (MainCanvas.layoutMetrics[1] - MainCanvas.layoutMetrics[8]);
        }

        MainCanvas.layoutMetrics[7] = 0;

        MainCanvas.layoutMetrics[10] = MainCanvas.layoutMetrics[6] + (MainCanvas.layoutMetrics[8] >> 1);
        MainCanvas.layoutMetrics[11] = MainCanvas.layoutMetrics[7] + (MainCanvas.layoutMetrics[9] >> 1);

        MainCanvas.layoutMetrics[16] = 84;
        MainCanvas.layoutMetrics[17] = MainCanvas.layoutMetrics[1] / 20;
        MainCanvas.layoutMetrics[18] = 86;
        MainCanvas.layoutMetrics[19] = MainCanvas.layoutMetrics[2] - 48;
        MainCanvas.layoutMetrics[20] = 2;

        MainCanvas.layoutMetrics[21] = MainCanvas.layoutMetrics[0] * 38 / 100;
        MainCanvas.layoutMetrics[22] = MainCanvas.layoutMetrics[0] * 38 / 100;
        // Top y of the bottom bar: screen height minus 19.
        MainCanvas.layoutMetrics[15] = MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22];

        MainCanvas.layoutMetrics[27] = 159 - MainCanvas.layoutMetrics[22];

        MainCanvas.layoutMetrics[29] = MainCanvas.layoutMetrics[0] * 30 / 100;
        MainCanvas.layoutMetrics[30] = MainCanvas.layoutMetrics[0] * 30 / 100;

        MainCanvas.layoutMetrics[23] = MainCanvas.layoutMetrics[0] * 90 / 100;
        MainCanvas.layoutMetrics[24] = MainCanvas.layoutMetrics[0] * 51 / 100;

        MainCanvas.layoutMetrics[25] = 15;
        // With base unit 50 these give 45 + 19 + 2 * 11 + 15 + 15 = 116 and 45 + 19 + 22 + 15 + 60
        // = 161.
        MainCanvas.layoutMetrics[26] = MainCanvas.layoutMetrics[23] + MainCanvas.layoutMetrics[22] + 2 * (MainCanvas.layoutMetrics[29] * 3 / 4) + MainCanvas.layoutMetrics[29] + MainCanvas.layoutMetrics[25];
        MainCanvas.layoutMetrics[28] = MainCanvas.layoutMetrics[23] + MainCanvas.layoutMetrics[22] + 2 * (MainCanvas.layoutMetrics[29] * 3 / 4) + MainCanvas.layoutMetrics[29] + 4 * MainCanvas.layoutMetrics[25];

        MainCanvas.layoutMetrics[31] = MainCanvas.layoutMetrics[1] / 2;
        MainCanvas.layoutMetrics[32] = 140;
        MainCanvas.layoutMetrics[33] = 105;
        MainCanvas.layoutMetrics[34] = MainCanvas.layoutMetrics[2] >> 1;
        MainCanvas.layoutMetrics[35] = (MainCanvas.layoutMetrics[2] >> 1) - 2 * MainCanvas.layoutMetrics[22];
        // Width used by the page dialog.
        MainCanvas.layoutMetrics[36] = MainCanvas.layoutMetrics[1] * 96 / 100;
        MainCanvas.layoutMetrics[40] = MainCanvas.layoutMetrics[1];

        MainCanvas.layoutMetrics[41] = MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[22] / 2;

        // An area three quarters of the screen height, with [38] as the top offset that centres it
        // vertically.
        MainCanvas.layoutMetrics[37] = MainCanvas.layoutMetrics[2] * 6 / 8;
        MainCanvas.layoutMetrics[38] = ((MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[37]) >> 1);
        MainCanvas.layoutMetrics[39] = 30;
        MainCanvas.layoutMetrics[42] = 10;
        // [43] and [45] are the right and bottom edges of the area placed at [6], [7]; [46] is the
        // gap left between it and the bottom bar.
        MainCanvas.layoutMetrics[43] = MainCanvas.layoutMetrics[8] + MainCanvas.layoutMetrics[6] - 0;
        MainCanvas.layoutMetrics[44] = 10;
        MainCanvas.layoutMetrics[45] = MainCanvas.layoutMetrics[9] + MainCanvas.layoutMetrics[7] - 0;
        MainCanvas.layoutMetrics[46] = MainCanvas.layoutMetrics[2] - MainCanvas.layoutMetrics[22] - MainCanvas.layoutMetrics[45];

        // The gap never drops below [44]; the area's bottom is raised instead. On a 100-high
        // screen [45] is 85 and [46] is 100 - 19 - 85 = -4, so [45] becomes 71 and [46] becomes
        // 10.
        if (MainCanvas.layoutMetrics[46] < MainCanvas.layoutMetrics[44])
        {
            MainCanvas.layoutMetrics[45] -= MainCanvas.layoutMetrics[44] - MainCanvas.layoutMetrics[46];
            MainCanvas.layoutMetrics[46] = MainCanvas.layoutMetrics[44];
        }

        MainCanvas.layoutMetrics[49] = 2;
        MainCanvas.layoutMetrics[50] = 1;
        MainCanvas.layoutMetrics[51] = 4;
        MainCanvas.layoutMetrics[52] = 2;
        MainCanvas.layoutMetrics[53] = 2;

        MainCanvas.layoutMetrics[54] = MainCanvas.layoutMetrics[0] * 8 / 100;
        MainCanvas.layoutMetrics[55] = MainCanvas.layoutMetrics[53];

        MainCanvas.layoutMetrics[56] = MainCanvas.layoutMetrics[0] * 6 / 100;
        MainCanvas.layoutMetrics[57] = MainCanvas.layoutMetrics[0] * 4 / 100;
        MainCanvas.layoutMetrics[58] = MainCanvas.layoutMetrics[0] * 4 / 100;
        MainCanvas.layoutMetrics[59] = MainCanvas.layoutMetrics[0] * 19 / 100;
        MainCanvas.layoutMetrics[60] = MainCanvas.layoutMetrics[0] * 18 / 100;
        MainCanvas.layoutMetrics[61] = MainCanvas.layoutMetrics[8] / 20;

        MainCanvas.layoutMetrics[62] = MainCanvas.layoutMetrics[1] * 4 / 5;

        MainCanvas.layoutMetrics[63] = 15;
        MainCanvas.layoutMetrics[64] = 4;

        MainCanvas.layoutMetrics[65] = MainCanvas.layoutMetrics[60];
        MainCanvas.layoutMetrics[66] = MainCanvas.layoutMetrics[1] / 40;
        MainCanvas.layoutMetrics[67] = MainCanvas.layoutMetrics[1];
        MainCanvas.layoutMetrics[68] = 2;
        MainCanvas.layoutMetrics[69] = 128;
        // Landscape screens get 60 here and portrait or square screens 63.
        MainCanvas.layoutMetrics[70] = (MainCanvas.screenWidth > MainCanvas.screenHeight) ? 60 : 63;
        MainCanvas.layoutMetrics[71] = MainCanvas.layoutMetrics[69] * 97 / 100;
    }

    /**
     * Replaces both 12-entry tables with zero-filled arrays, so any scores held in memory are
     * lost.
     */
    private static void resetScoreTables()
    {
        bestScores = new int[12];
        frameTimes = new int[12];

        if (bestScores != null)
        {
            for (int i = 0; i < 12; i++)
            {
                bestScores[i] = 0;
            }
        }

        if (frameTimes != null)
        {
            for (int i = 0; i < 12; i++)
            {
                frameTimes[i] = 0;
            }
        }
    }

    /**
     * Entries are indexed mode * 4 + difficulty; mode 2 with difficulty 3 reads slot 11, the last
     * one. The tables are created on first use.
     */
    private static int getBestScore(final int mode, final int difficulty)
    {
        if (bestScores == null)
        {
            resetScoreTables();
        }

        return bestScores[mode * 4 + difficulty];
    }

    /**
     * Only a strictly higher score is stored, and only then is record 1 rewritten; a tie writes
     * nothing.
     */
    public static void updateBestScore(final int mode, final int difficulty, final int score)
    {
        if (bestScores == null)
        {
            resetScoreTables();
        }

        if (score > bestScores[mode * 4 + difficulty])
        {
            bestScores[mode * 4 + difficulty] = score;
            saveScores();
        }
    }

    /**
     * The null test on bestScores also covers frameTimes, because resetScoreTables always creates
     * both together.
     */
    private static boolean isFlagSet(final int mode, final int difficulty)
    {
        if (bestScores == null)
        {
            resetScoreTables();
        }

        return frameTimes[mode * 4 + difficulty] == 1;
    }

    /**
     * The flag goes from 0 to 1 once; later calls neither change it nor save.
     */
    public static void setFlag(final int mode, final int difficulty)
    {
        if (bestScores == null)
        {
            resetScoreTables();
        }

        if (frameTimes[mode * 4 + difficulty] == 0)
        {
            frameTimes[mode * 4 + difficulty] = 1;
            saveScores();
        }
    }

    /**
     * Only the scores are zeroed; the completion flags in frameTimes are kept and written back.
     */
    public static void clearScores()
    {
        if (bestScores != null)
        {
            for (int i = 0; i < 12; i++)
            {
                bestScores[i] = 0;
            }
        }

        saveScores();
    }

    /**
     * Record 1 holds 12 entries in index order, each written with writeInt and followed by one
     * flag byte. Any exception while flushing or writing is swallowed, so a failed save leaves the
     * previous record as it was.
     */
    private static void saveScores()
    {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (bestScores == null || frameTimes == null)
        {
            resetScoreTables();
        }

        for (int i = 0; i < 12; i++)
        {
            writeInt(stream, bestScores[i]);
            stream.write((byte) frameTimes[i]);
        }

        try
        {
            stream.flush();
            writeRecord(1, stream);
            stream.close();
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * A missing or empty record is replaced by the current tables, zeroed when newly created.
     * Otherwise values are read straight into bestScores and frameTimes, which must already be
     * allocated, in the same order saveScores writes them.
     */
    private static void loadScores()
    {
        final ByteArrayInputStream stream;

        if ((stream = readRecord(1)) == null || stream.available() == 0)
        {
            saveScores();
            return;
        }

        for (int i = 0; i < 12; i++)
        {
            bestScores[i] = readInt(stream);
            frameTimes[i] = readByte3(stream);
        }

        try
        {
            stream.close();
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Sets all 17 achievements locked, both counters to zero and the notice queue to empty.
     * timestamps is not allocated here.
     */
    private static void initAchievements()
    {
        achievementFlags = new byte[17];
        if (achievementFlags != null)
        {
            for (int i = 0; i < 17; i++)
            {
                achievementFlags[i] = 0;
            }
        }

        achCounter = new int[2];
        if (achCounter != null)
        {
            for (int i = 0; i < 2; i++)
            {
                achCounter[i] = 0;
            }
        }

        mapBytes = new byte[10];
        resetMessageQueue();

        achievementsDirty = false;
    }

    /**
     * Every slot is set to -1, and head and tail are both 0, which marks the ring as empty; the
     * zero timer hides the banner.
     */
    public static void resetMessageQueue()
    {
        if (mapBytes != null)
        {
            for (int i = 0; i < 10; i++)
            {
                mapBytes[i] = -1;
            }
        }

        MainCanvas.mapVersion = 0;
        MainCanvas.mapFlags = 0;

        MainCanvas.messageTimer = 0;
    }

    /**
     * The first unlock time is kept, so unlocking again does not move it.
     */
    private static void unlockAchievement(final int id)
    {
        achievementFlags[id] = 1;

        if (timestamps[id] == 0)
        {
            timestamps[id] = System.currentTimeMillis();
        }

        // ring buffer of 10 slots; when full the message is dropped
        if ((10 + mapFlags - mapVersion) % 10 == 9)
        {
            return;
        }

        mapBytes[mapFlags] = (byte) id;

        // If the ring was empty, nothing is on screen, so the countdown starts now; otherwise this
        // notice waits for the ones ahead of it.
        if (mapVersion == mapFlags)
        {
            MainCanvas.messageTimer = 4000;
        }

        mapFlags = (byte) ((mapFlags + 1) % 10);

        achievementsDirty = true;
    }

    /**
     * Clears the head slot and advances head; the timer restarts at 4000 while notices remain and
     * stops at 0 once the ring is empty.
     */
    private static byte dequeueMessage()
    {
        final byte dequeuedMessage = mapBytes[mapVersion];

        mapBytes[mapVersion] = -1;
        mapVersion = (byte) ((mapVersion + 1) % 10);

        MainCanvas.messageTimer = (mapVersion != mapFlags) ? 4000 : 0;

        return dequeuedMessage;
    }

    /**
     * A notice is dequeued only once the timer goes below zero. Starting from 4000, the 62nd tick
     * gives 4000 - 62 * 65 = -30. A timer already at exactly 0 never dequeues.
     */
    private static void tickMessageTimer()
    {
        if (MainCanvas.messageTimer > 0)
        {
            MainCanvas.messageTimer -= 65;
        }

        if (MainCanvas.messageTimer < 0)
        {
            dequeueMessage();
        }
    }

    /**
     * The panel is 90% of layoutMetrics[5] tall (17 pixels when it is 19), centred on the screen
     * plus dispX; the text id is 2 plus the queued achievement id.
     */
    private static void drawMessageBanner(final Graphics g, final int dispX, final int dispY, final int msgWidth)
    {
        drawPanel(g, MainCanvas.screenWidth / 2 - msgWidth / 2 + dispX, GameSession.topY + dispY, msgWidth, 90 * MainCanvas.layoutMetrics[5] / 100);
        MainCanvas.drawText(g, 2 + mapBytes[mapVersion], MainCanvas.screenWidth / 2 + dispX, GameSession.topY + (90 * MainCanvas.layoutMetrics[5] / 100) / 2 + dispY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * X falls off linearly as the timer runs down. At 4000 it is msgWidth / 2 - 7; with a 240-wide
     * screen and msgWidth 100, at 2667 it is 840 - 560 + 43 = 323.
     */
    private static int computeBannerX(final int timer, final int msgWidth)
    {
        return MainCanvas.screenWidth + 6 * msgWidth - (MainCanvas.screenWidth + 6 * msgWidth) * timer / 4000 + msgWidth / 2 - 7;
    }

    /**
     * A notice has three timed phases of about 1333 ms each: it slides in, rests centred, then
     * slides out. The first phase offsets by X(timer) - X(2667), which is -280 at 4000 in the
     * example above and shrinks to 0. The middle phase draws at offset 0 and records X. The last
     * phase offsets by X(timer) minus that recorded value, so the exit starts where the rest
     * ended.
     */
    public static void drawMessage(final Graphics g)
    {
        if (MainCanvas.messageTimer > 0)
        {
            MainCanvas.setFontMode(0);

            // The width is the measured text plus 14 pixels, using the same text id that
            // drawMessageBanner draws.
            final int msgWidth = MainCanvas.measureWidth(MainCanvas.getPage(2 + mapBytes[mapVersion])) + 14;
            final int timedX = computeBannerX(MainCanvas.messageTimer, msgWidth);

            if (MainCanvas.messageTimer >= 2667)
            {
                drawMessageBanner(g, timedX - computeBannerX(2667, msgWidth), 0, msgWidth);
            }
            else if (MainCanvas.messageTimer <= 1333)
            {
                drawMessageBanner(g, timedX - MainCanvas.bannerX, 0, msgWidth);
            }
            else
            {
                drawMessageBanner(g, 0, 0, msgWidth);
                MainCanvas.bannerX = timedX;
            }
        }
    }

    public static void checkAchievements()
    {
        // Reaching level 9, level 19 or the last wave with time left each unlock one achievement;
        // the last-wave branch also checks the mode and extra conditions.
        if (GameSession.levelIndex == 9)
        {
            if (achievementFlags[1] == 0 && GameSession.timeLeft > 0)
            {
                unlockAchievement(1);
            }
        }
        else if (GameSession.levelIndex == 19)
        {
            if (achievementFlags[2] == 0 && GameSession.timeLeft > 0)
            {
                unlockAchievement(2);
            }
        }
        else if (GameSession.levelIndex == LevelInfo.waveCount - 1)
        {
            if (achievementFlags[3] == 0 && GameSession.timeLeft > 0)
            {
                unlockAchievement(3);
            }

            if (GameSession.extraUnlocked)
            {
                if (achievementFlags[7] == 0)
                {
                    unlockAchievement(7);
                }

                if (achievementFlags[0] == 0)
                {
                    // Achievement 0 needs no roster entry with column 1 equal to 1 and column 2
                    // equal to 5.
                    boolean anyFound = false;

                    for (int i = 0; i < 38; i++)
                    {
                        if (UnitRoster.unitTable[i][1] == 1 && UnitRoster.unitTable[i][2] == 5)
                        {
                            anyFound = true;
                            break;
                        }
                    }

                    if (!anyFound)
                    {
                        unlockAchievement(0);
                    }
                }
            }

            if (GameSession.selectedMode == 0)
            {
                if (achievementFlags[4] == 0 && GameSession.timeLeft > 0)
                {
                    // Achievements 4 to 6 need a completion flag for every other index 0 to 3 of
                    // the current mode; the current selection is skipped because finishing it now
                    // is what counts.
                    boolean anyMissing = false;

                    for (int i = 0; i < 4; i++)
                    {
                        if (i != GameSession.selectedIndex && !isFlagSet(0, i))
                        {
                            anyMissing = true;
                            break;
                        }
                    }

                    if (!anyMissing)
                    {
                        unlockAchievement(4);
                    }
                }
            }
            else if (GameSession.selectedMode == 1)
            {
                if (achievementFlags[5] == 0 && GameSession.timeLeft > 0)
                {
                    boolean anyMissing = false;

                    for (int i = 0; i < 4; i++)
                    {
                        if (i != GameSession.selectedIndex && !isFlagSet(1, i))
                        {
                            anyMissing = true;
                            break;
                        }
                    }

                    if (!anyMissing)
                    {
                        unlockAchievement(5);
                    }
                }
            }
            else if (GameSession.selectedMode == 2)
            {
                if (achievementFlags[6] == 0 && GameSession.timeLeft > 0)
                {
                    boolean anyMissing = false;
                    for (int i = 0; i < 4; i++)
                    {
                        if (i != GameSession.selectedIndex && !isFlagSet(2, i))
                        {
                            anyMissing = true;
                            break;
                        }
                    }
                    if (!anyMissing)
                    {
                        unlockAchievement(6);
                    }
                }
            }
        }

        // Builds a bitmask of the column 2 values of roster entries with column 1 set. Achievement
        // 12 needs all NUM_ENEMIES_BASE bits present. Achievement 14 needs at least five such
        // entries at their last level, which is levelCounts - 1.
        if (achievementFlags[12] == 0 || achievementFlags[14] == 0)
        {
            int value = 0x00;
            final int maxVal = (1 << UnitManager.NUM_ENEMIES_BASE) - 1;
            int lvlCount = 0;

            for (int i = 0; i < 38; i++)
            {
                if (UnitRoster.unitTable[i][1] == 1)
                {
                    final int sprIndex = UnitRoster.unitTable[i][2];
                    value |= 1 << sprIndex;
                    if (UnitRoster.unitTable[i][3] == UnitManager.levelCounts[sprIndex] - 1)
                    {
                        lvlCount++;
                    }
                }
            }

            if (achievementFlags[12] == 0 && value == maxVal)
            {
                unlockAchievement(12);
            }

            if (achievementFlags[14] == 0 && lvlCount >= 5)
            {
                unlockAchievement(14);
            }
        }

        if (achievementFlags[13] == 0 && !GameSession.isOver())
        {
            // Each mode/slot pair sets its own bit; mode 2 with slot 1 sets bit 5 (32). 63 means
            // bits 0 to 5 are all set.
            final int bitId = 1 << (GameSession.selectedMode * 2 + GameSession.selectedSlot);
            if (((achCounter[0]) & bitId) == 0)
            {
                achCounter[0] |= bitId;
                achievementsDirty = true;

                if (achCounter[0] == 63)
                {
                    unlockAchievement(13);
                }
            }
        }

        // achCounter[1] is only read here; this method never increments it.
        if (achievementFlags[15] == 0)
        {
            if (achCounter[1] >= 1000)
            {
                unlockAchievement(15);
            }
        }

        // Saving happens once, after all checks, however many achievements unlocked in this pass;
        // the dirty flag is cleared before saveScores2 runs.
        if (achievementsDirty)
        {
            saveState();
            achievementsDirty = false;
            saveScores2();
        }
    }

}

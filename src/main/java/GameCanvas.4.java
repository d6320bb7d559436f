/*
 * Draws the game's screens and loads their graphics in small steps. All state is kept in static
 * fields that every method shares, and sprites are kept in the indexed array sprites. The loaders
 * stepLoad, stepInit, stepMenu2 and stepStage each run only the step numbered by fadeX and then
 * return isStepComplete(). This spreads the loading over many calls. In each step,
 * setResourceTable opens a table, then readSprite and initSprite pairs fill sprite slots from
 * entries, then closeResource ends the table. releaseSprites and unloadStage set slots to null and
 * call System.gc. Painting copies the back buffer built by drawBackground and drawTitleBanner,
 * then draws sprite frames and text over it. updateTimer, tick and updateTransition change the
 * dialog and confirmation flags a little on each call.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Each of these pairs goes to setResourceTable with a count equal to its second element, for
     * example "t" with 32 and cursorMarks, or "r" with 16 and buttonSizes.
     */
    static final int cursorMarks[] = {0, 32};
    static final int cursorLimits[] = {0, 18};
    static final int frameStartsC[] = {0, 12};
    static final int borderWidths[] = {0, 66};
    static final int fontSizes[] = {0, 2};
    static final int frameStartsF[] = {0, 2};
    static final int buttonSizes[] = {0, 16};
    static int mode;
    static int bitmapRows[];
    static InputStream resourceStream;
    static String labelText;
    static String infoUrl;
    public static byte keyHigh;
    public static byte spaceWidth;
    public static int coins;
    public static int glyphWidthMax;
    static short pageCache[][];
    static short frameTable[][];
    public static byte menuMode = 0;
    public static boolean running;
    public static int flags;
    public static boolean cheatEnabled;
    public static String accountName;
    public static boolean introDone;
    public static int pendingCode;
    public static boolean audioPaused;
    public static int[] pressInfo;
    /**
     * Sprite slots are filled by readSprite followed by initSprite and emptied by setting them to
     * null; the drawing helpers read fixed slots such as 74, 76, 77 and 78.
     */
    public static Angle sprites[];
    public static Angle currentOverlay;
    public static int logoX;
    public static int logoY;
    public static long frameCount;
    /**
     * Frame index used by paintOverlay; updateTimer moves it among 0, 1 and 2 and resetState
     * returns it to 0.
     */
    private static int dialogState;
    public static int frameCount2;
    public static boolean canvasReady;
    public static Image backBuffer;
    public static int backBufferWidth;
    public static int backBufferHeight;
    public static Graphics backGraphics;
    public static BattleView background;
    /**
     * Time added up by updateTimer; 0 means the count restarts, and the next call sets it to 1
     * instead of adding.
     */
    public static int backgroundY;
    static boolean hudVisible;
    /**
     * The four transition fields are set by setTransition and stepped by updateTransition:
     * confirmIndex picks the direction, lastScore is the counter and pageCount is the upper
     * target.
     */
    public static boolean confirmOpen;
    public static int confirmIndex;
    public static int lastScore;
    public static int pageCount;
    public static boolean achievementsDirty;
    /**
     * Step number read by every step loader's switch; values with no case do nothing but still
     * return isStepComplete().
     */
    static int fadeX;
    public static boolean statsFlowActive;
    public static int dataSize;
    /**
     * Index 1 is the drawing width and index 2 the drawing height wherever the back buffer is
     * cleared, filled or centered.
     */
    public static int[] layoutCoords;
    public static boolean flagDone;

    /**
     * Paints the score screen: the splash over the back buffer, a row from HudOverlay, a band of
     * tiled sprite 77 frames, a text line that scrolls when it is too wide, and the score text,
     * with the slots on top.
     */
    private static void paintScore(Graphics graphics) {
        int lineOffset = HudOverlay.intanceClockState() - 1;
        drawSplash(graphics, false);
        // 257 splits in setKeyCode into switchScene(1) and advanceStage(1).
        setKeyCode(257);
        // Three quarters of layoutCoords[22], halved in integer steps: 10 gives 5 + 2 = 7.
        int titleOffset = layoutCoords[22] / 2 + layoutCoords[22] / 4;
        int frameHeight = sprites[78].height(1);
        // The + operators bind tighter than >>, so the whole sum is halved, not only coins.
        int scoreValueY = (
            (
            (
            layoutCoords[2] + frameHeight - titleOffset) + 
            GameCanvas.coins >> 1));
       HudOverlay.drawRow(graphics, HudOverlay.rowIds, -0x00000001, scoreValueY);
       int scoreBoxHeight = sprites[76].height(0);
       int scoreBoxX = 0;
       int scoreBoxY = (
            (
            (
            (
            (layoutCoords[2] - frameHeight - titleOffset) + 
            GameCanvas.coins) - 
            scoreBoxHeight) >> 2));
        // Limits drawing to a band coins pixels tall, centered on scoreBoxY + frameHeight; the odd
        // pixel goes above, so coins 5 starts the band 3 pixels higher.
        graphics.setClip(scoreBoxX, scoreBoxY + frameHeight -  (GameCanvas.coins / 2 + GameCanvas.coins % 2), layoutCoords[1], GameCanvas.coins);
        // Equal Y values make drawSpriteEdges tile frame 9 across the full width.
        drawSpriteEdges(graphics, sprites[77], 9, 0, layoutCoords[1], scoreBoxY + frameHeight, scoreBoxY + frameHeight);
        
        // Sets the clip back to the fixed 240 by 304 area so the text below is not cut off by the
        // band.
        graphics.setClip(0, 0, 240, 304);
        // The text id depends on the row and the clock state: row 1 with intanceClockState() 2
        // gives 214 + 4 + 1 = 219.
        int textWidth = measureGlyphRun(getLines(214 + (BattleView.row * 4) + lineOffset));
        if (textWidth > layoutCoords[1]) {
          // Scroll text that is wider than the screen
          int scrollX = HudOverlay.scrollX;
          HudOverlay.scrollX--;
          if (HudOverlay.scrollX + textWidth < layoutCoords[1] - 20){
          HudOverlay.scrollX = 20;}
          drawTextById(graphics, 214 + (BattleView.row * 4) + lineOffset, scrollX + layoutCoords[68], scoreBoxY + frameHeight, 6);
          }else drawTextById(graphics, 214 + (BattleView.row * 4) + lineOffset, layoutCoords[1]>>1, scoreBoxY + frameHeight, 3);
          
       // The score text is centered on half the width, lower than the band by half the box height
       // and by scoreValueY.
       drawTextById(graphics, 247, layoutCoords[1]/2,
       scoreValueY + (scoreBoxHeight >> 1) + scoreBoxY , 3);
        paintSlots(graphics);
    }

    /**
     * Paint the loading screen.<br>
     * 
     * @param g
     *            Graphics context.
     */
    private static void paintLoading(Graphics g) {
        // The splash is drawn only until canvasReady is set; after that, HudOverlay paints on its
        // own.
        if (!canvasReady) {
            drawSplash(g, false);
        } // end if
        HudOverlay.paint(g);
    }

    /**
     * Paint the title screen.<br>
     * 
     * @param g
     *            Graphics context.
     */
    private static void paintTitle(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 0);

        // Code 1 splits into switchScene(1) and advanceStage(0) before the text is drawn.
        setKeyCode(1);
        drawText(g, 260, 67, 67);
    }

    /**
     * Paint the help screen.<br>
     * 
     * @param g
     *            Graphics context.
     */
    private static void paintHelp(Graphics g) {
        HudOverlay.paint(g);
    }

    /**
     * Paint the end game screen.<br>
     * 
     * @param g
     *            Graphics context.
     */
    private static void paintEnd(Graphics g) {
        HudOverlay.paint(g);
    }

    /**
     * Pass the low byte and the upper bits of the code on separately.<br>
     * 
     * @param eventNumber
     *            Number of the event.
     */
    static void setKeyCode(int eventNumber) {
        // Example: 257 (0x101) gives event 1 here and 1 after the shift; the low byte always
        // reaches switchScene before the higher bits reach advanceStage.
        int event = eventNumber & 0xFF;

        switchScene(event);

        // The shift is signed, so a negative code passes a negative value to advanceStage.
        event = eventNumber >> 8;

        advanceStage(event);
    }

    /**
     * Draw title banner into the back buffer.<br>
     */
    private static void drawTitleBanner() {
        // Check parameter.
        if (sprites[78] == null) {
            // Sprite 78 must already be loaded, as in stepLoad step 1, or nothing is drawn.
            return;
        } // end if

        if (backBuffer == null) {
            return;
        }

        Angle spr = sprites[78];

        // The clip is widened to the whole buffer first, so an earlier clip on backGraphics cannot
        // hide the background or the banner.
        backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        drawBackground(0);

        // Frame 0 is centered horizontally; its y comes from a third of the height left after the
        // coins and layoutCoords[23] gaps, plus half of the frame's height.
        spr.draw(backGraphics, 0, layoutCoords[1] /2, (layoutCoords[2] - 2 * coins - 1 - layoutCoords[23] - coins) / 3 + (sprites[78].height(0)) / 2, 0);
    }

    /**
     * Fill the area with a vertical gradient of colors.
     * 
     * @param graphics
     *            Graphics to paint.
     * @param x
     *            X-Coordinate.
     * @param width
     *            Width of the rectangle.
     * @param yTop
     *            Starting Y-Coordinate.
     * @param yBottom
     *            Ending Y-Coordinate.
     * @param startColor
     *            Color starting the gradient.
     * @param endColor
     *            Color ending the gradient.
     */
    static void fillGradient(Graphics graphics, int x, int width, int yTop, int yBottom,
            int startColor, int endColor) {
        // One solid fill when both ends match; this also keeps the division by steps - 1 from
        // being reached.
        if (startColor == endColor) {
            graphics.setColor(endColor);
            graphics.fillRect(x, yTop, width, yBottom - yTop);
            return;
        } // end if

        int sr = (startColor >> 16) & 0xFF;
        int sg = (startColor >> 8) & 0xFF;
        int sb = startColor & 0xFF;

        int er = (endColor >> 16) & 0xFF;
        int eg = (endColor >> 8) & 0xFF;
        int eb = endColor & 0xFF;

        // At most 32 bands
        int steps = (32 <= yBottom - yTop) ? (32) : (yBottom - yTop);

        // A span of zero or less makes steps zero or negative, so no band is drawn.
        for (int i = 0; i < steps; i++) {
            // Each channel is blended on its own, with range steps - 1, so band 0 has the start
            // color exactly and the last band has the end color exactly.
            int red = interpolate(sr, er, steps - 1, i) & 0xFF;
            int green = interpolate(sg, eg, steps - 1, i) & 0xFF;
            int blue = interpolate(sb, eb, steps - 1, i) & 0xFF;

            graphics.setColor(blue | green << 8 | red << 16);
            int height = (yBottom - yTop) / steps;
            if (i == steps - 1) {
                height += (yBottom - yTop) % steps;
            } // end if

            graphics.fillRect(x, yTop + ((yBottom - yTop) / steps) * i, width, height);
        } // end for
    }

    /**
     * Interpolate between 2 values.<br>
     * 
     * @param startValue
     *            First value.
     * @param endValue
     *            Second value.
     * @param range
     *            Range of the interpolation.
     * @param current
     *            Current position.
     * @return Interpolated value.
     */
    private static int interpolate(int startValue, int endValue, int range, int current) {
        // Integer blend that truncates: from 255 to 225 over range 31 at position 15 gives (7905 -
        // 450) / 31 = 240.
        return (startValue * range + (endValue - startValue) * current) / range;
    }

    /**
     * Draw the background.<br>
     * 
     * @param direction
     *            Index of the gradient color.
     */
    public static void drawBackground(int direction) {
        if (backBuffer == null) {
            return;
        } // end if

        GameCanvas.backGraphics.setClip(0, 0, layoutCoords[1], layoutCoords[2]);
        // The top is filled with the same color the gradient starts from, so the lower half blends
        // smoothly out of it.
        GameCanvas.backGraphics.setColor(16777215);
        GameCanvas.backGraphics.fillRect(0, 0, layoutCoords[1], layoutCoords[2]);

        // Direction 0 to 3 picks the end color for the lower half; any other value leaves only the
        // flat fill.
        if (direction == 0) {
          fillGradient(GameCanvas.backGraphics,0, layoutCoords[1], layoutCoords[2] >> 1, layoutCoords[2], 0xFFFFFF, 0xE1D1B1);
        } else if (direction == 1) {
          fillGradient(GameCanvas.backGraphics,0, layoutCoords[1], layoutCoords[2] >> 1, layoutCoords[2], 0xFFFFFF, 0x9DD6C0);
        } else if (direction == 2) {
          fillGradient(GameCanvas.backGraphics,0, layoutCoords[1], layoutCoords[2] >> 1, layoutCoords[2], 0xFFFFFF, 0xF2DB9C);
        } else if (direction == 3) {
          fillGradient(GameCanvas.backGraphics,0, layoutCoords[1], layoutCoords[2] >> 1, layoutCoords[2], 0xFFFFFF, 0xF19CA2);
        } // end if
    }

    /**
     * Draw the splash sprite over the back buffer.<br>
     * 
     * @param g
     *            Graphics context.
     * @param anim
     *            Centered frame 0 or frame 1 at the right edge.
     */
    private static void drawSplash(Graphics g, boolean anim) {
        Angle splash = sprites[78];

        // The back buffer is copied first, so the splash frame always lies over the current
        // background.
        g.drawImage(backBuffer, 0, 0, 0);

        if (anim) {
            splash.draw(g, 0, layoutCoords[1] / 2, splash.height(0) / 2, 0);
        } else {
            splash.draw(g, 1, layoutCoords[1] , 0, 0);
        }
    }

    /**
     * Return the width of a sprite frame.<br>
     * 
     * 
     * @param sprId
     *            Id of the sprite.
     * @param frameId
     *            Id of the sprite's frame.
     * @return Width of the frame, 0 if the sprite is not loaded.
     */
    static int spriteWidth(int sprId, int frameId) {
        // Only the array and the slot are checked; an index outside the array still fails.
        if ((sprites != null) && (sprites[sprId] != null)) {
            return sprites[sprId].width(frameId);
        } // end if

        return 0;
    }

    /**
     * Return the height of a sprite frame.<br>
     * 
     * 
     * @param sprId
     *            Id of the sprite.
     * @param frameId
     *            Id of the sprite's frame.
     * @return Height of the frame, 0 if the sprite is not loaded.
     */
    static int spriteHeight(int sprId, int frameId) {
        if ((sprites != null) && (sprites[sprId] != null)) {
            return sprites[sprId].height(frameId);
        } // end if

        return 0;
    }

    /**
     * Draw a bordered box from the frames of sprite 74.<br>
     * 
     * @param graphics
     *            Graphics to draw.
     * @param xLeft
     *            X-coordinate.
     * @param yTop
     *            Y-coordinate.
     * @param width
     *            Width of the box.
     * @param height
     *            Height of the box.
     */
    public static void drawFrame(Graphics graphics, int xLeft, int yTop, int width, int height) {
        Angle sprite;
        // Every border piece comes from sprite 74, so nothing is drawn until that slot is loaded.
        if ((sprite = sprites[74]) == null) {
            return;
        } // end if

        int topLeft, topRight, bottomLeft, bottomRight, horizontalTile, verticalTile,
                horizontalTop, horizontalBottom;

        // Boxes taller than frame 0 use frames 0 to 7; shorter ones use the small set 8 to 15,
        // laid out the same way.
        if (height > spriteHeight(74, 0)) {
            topLeft = 0;
            topRight = 1;
            bottomLeft = 2;
            bottomRight = 3;
            verticalTile = 4;
            horizontalTile = 5;
            horizontalTop = 7;
            horizontalBottom = 6;
        } else {
            topLeft = 8;
            topRight = 9;
            bottomLeft = 10;
            bottomRight = 11;
            verticalTile = 12;
            horizontalTile = 13;
            horizontalTop = 15;
            horizontalBottom = 14;
        } // end if

        int topLeftWidth = spriteWidth(74, topLeft);
        int topLeftHeight = spriteHeight(74, topLeft);
        int bottomLeftWidth = spriteWidth(74, bottomLeft);
        int bottomLeftHeight = spriteHeight(74, bottomLeft);
        // Interior sizes are found by taking away the left corners' sizes. The right corners are
        // placed at xLeft + width - bottomLeftWidth and the bottom ones at yTop + height -
        // bottomLeftHeight.
        int hl = width - topLeftWidth - bottomLeftWidth;
        int vl = height - topLeftHeight - bottomLeftHeight;

        // Draw the corners
        sprite.draw(graphics, topLeft, xLeft, yTop, 0);
        sprite.draw(graphics, topRight, xLeft + topLeftWidth + hl, yTop, 0);
        sprite.draw(graphics, bottomLeft, xLeft, yTop + height - bottomLeftHeight, 0);
        sprite.draw(graphics, bottomRight, xLeft + topLeftWidth + hl, yTop + height
                - bottomLeftHeight, 0);

        // Draw the width borders
        int width2 = spriteWidth(74, horizontalTop);
        int width3 = topLeftWidth;
        // The first tile lands right after the top-left corner, and later tiles step by the edge
        // width. With corner 8, tile 6 and hl 20, tiles start at offsets 8, 14, 20 and 26, and the
        // loop stops before 32.
        for (int i = xLeft; i + width3 < xLeft + topLeftWidth + hl; i += width3, width3 = width2) {
            sprite.draw(graphics, horizontalTop, i + width3, yTop, 0);
            sprite.draw(graphics, horizontalBottom, i + width3, yTop + height - bottomLeftHeight,
                    0);
        } // end for

        // Draw the height borders
        int height2 = spriteHeight(74, verticalTile);
        int height3 = topLeftHeight;
        // Works like the horizontal loop: frame verticalTile goes down the left side and frame
        // horizontalTile down the right side.
        for (int i = yTop; i + height3 < yTop + topLeftHeight + vl; i += height3, height3 = height2) {
            sprite.draw(graphics, verticalTile, xLeft, i + height3, 0);
            sprite.draw(graphics, horizontalTile, xLeft + topLeftWidth + hl, i + height3, 0);
        } // end for

        // Draw the middle part
        graphics.setColor(3301759);
        graphics.fillRect(xLeft + topLeftWidth, yTop + topLeftHeight, hl, vl);
    }

    /**
     * Tile a sprite frame along a vertical or horizontal line.<br>
     * 
     * @param graphics
     *            Graphics to draw.
     * @param sprite
     *            Sprite to draw.
     * @param spriteId
     *            Id of the frame.
     * @param XStart
     *            Start of X-coordinate.
     * @param XEnd
     *            End of X-coordinate.
     * @param YStart
     *            Start of Y-coordinate.
     * @param YEnd
     *            End of Y-coordinate.
     */
    static void drawSpriteEdges(Graphics graphics, Angle sprite, int spriteId, int XStart,
            int XEnd, int YStart, int YEnd) {
        int loop, xOffset, yOffset, numberAnswers, hPixels, wPixels;

        // Equal X values mean a vertical run: whole tiles first, then one tile whose bottom edge
        // meets YEnd. From 0 to 50 with 16-pixel tiles, it draws at 0, 16 and 32, then at 35.
        if (XStart == XEnd) {
            hPixels = sprite.height(spriteId);
            yOffset = sprite.offsetY(spriteId);
            numberAnswers = (YEnd - YStart) / hPixels;
            for (loop = 0; loop < numberAnswers; loop++) {
                sprite.draw(graphics, spriteId, XStart, YStart + yOffset + loop * hPixels, 0);
            } // end for

            if ((YEnd - YStart) % hPixels != 0) {
                sprite.draw(graphics, spriteId, XStart, YEnd + yOffset - hPixels + 1, 0);
            } // end if
        } // end if

        // Equal Y values mean a horizontal run, worked the same way with widths and offsetX; when
        // both pairs match, both runs have zero length and nothing is drawn.
        if (YStart == YEnd) {
            wPixels = sprite.width(spriteId);
            xOffset = sprite.offsetX(spriteId);
            numberAnswers = (XEnd - XStart) / wPixels;
            for (loop = 0; loop < numberAnswers; loop++) {
                sprite.draw(graphics, spriteId, XStart + xOffset + loop * wPixels, YStart, 0);
            } // end for

            if ((XEnd - XStart) % wPixels != 0) {
                sprite.draw(graphics, spriteId, XEnd + xOffset - wPixels + 1, YStart, 0);
            } // end if
        } // end if
    }

    /**
     * Draw a filled rectangle bordered with frames of a sprite.<br>
     * 
     * @param graphic
     *            Graphics to draw.
     * @param sprite
     *            Sprite to draw.
     * @param XLeft
     *            X-coordinate.
     * @param YTop
     *            Y-coordinate.
     * @param RWidth
     *            Width of the rectangle.
     * @param RHeight
     *            Height of the rectangle.
     * @param topLeft
     *            Border top left.
     * @param horizontalTop
     *            Frame tiled along the top edge.
     * @param topRight
     *            Border top right.
     * @param horizontalBottom
     *            Frame tiled along the right edge.
     * @param bottomRight
     *            Border bottom right.
     * @param horizontalTile
     *            Frame tiled along the bottom edge.
     * @param bottomLeft
     *            Border bottom left.
     * @param verticalTile
     *            Frame tiled along the left edge.
     * @param middle
     *            Color of the fill part.
     */
    static void drawNineSlice(Graphics graphic, Angle sprite, int XLeft, int YTop, int RWidth,
            int RHeight, int topLeft, int horizontalTop, int topRight, int horizontalBottom,
            int bottomRight, int horizontalTile, int bottomLeft, int verticalTile, int middle) {
        // Only sliceLeft, sliceRight, sliceTop and sliceBottom feed the fill; the interior is
        // inset by them and filled before the border, so the border frames draw over its edges.
        int sliceLeft = Math.min(Math.min(sprite.width(topLeft), sprite.width(verticalTile)),
                sprite.width(bottomLeft));
        int sliceRight = Math.min(Math.min(sprite.width(topRight), sprite.width(horizontalBottom)),
                sprite.width(bottomRight));
        int sliceTop = Math.min(Math.min(sprite.height(topLeft), sprite.height(horizontalTop)),
                sprite.height(topRight));
        int sliceBottom = Math.min(Math.min(sprite.height(bottomLeft), sprite.height(horizontalTile)),
                sprite.height(bottomRight));
        graphic.setColor(middle);
        graphic.fillRect(XLeft + sliceLeft, YTop + sliceTop, RWidth - sliceLeft
                - sliceRight, RHeight - sliceTop - sliceBottom);
        // Corners and edges are drawn only when the rectangle is larger than the corner heights
        // added together, in both directions; otherwise only the colored middle is drawn.
        if ((RWidth > sprite.height(topLeft) + sprite.height(topRight))
                && (RHeight > sprite.height(topLeft) + sprite.height(bottomLeft))) {
            // Corners are placed at the rectangle's raw corner points with anchor 0.
            sprite.draw(graphic, topLeft, XLeft, YTop, 0);
            sprite.draw(graphic, topRight, XLeft + RWidth, YTop, 0);
            sprite.draw(graphic, bottomLeft, XLeft, YTop + RHeight, 0);
            sprite.draw(graphic, bottomRight, XLeft + RWidth, YTop + RHeight, 0);
            // The four edges are tiled between the inner sides of the corner frames;
            // drawSpriteEdges picks the direction from which pair of coordinates is equal.
            drawSpriteEdges(graphic, sprite, horizontalTop, XLeft + sprite.width(topLeft), XLeft
                    + RWidth - sprite.width(topRight), YTop, YTop);
            drawSpriteEdges(graphic, sprite, horizontalTile, XLeft + sprite.width(bottomLeft),
                    XLeft + RWidth - sprite.width(bottomRight), YTop + RHeight, YTop + RHeight);
            drawSpriteEdges(graphic, sprite, verticalTile, XLeft, XLeft, YTop
                    + sprite.height(topLeft), YTop + RHeight - sprite.height(bottomLeft));
            drawSpriteEdges(graphic, sprite, horizontalBottom, XLeft + RWidth, XLeft + RWidth, YTop
                    + sprite.height(topRight), YTop + RHeight - sprite.height(bottomRight));
        } // end if
    }

    /**
     * Adds new_y to the running total. Once the total passes 3000, it moves dialogState one step,
     * clears the total and returns true. Adding 1000 per call fires on the fourth call, because
     * the first call only sets the total to 1.
     */
    private static boolean updateTimer( long new_y ) {

        backgroundY = (backgroundY == 0) ? 1 : (int) (backgroundY + new_y);
        if (backgroundY > 3000) { // More than 3000 ms accumulated
            switch (dialogState) {
                // From 0 the sequence goes to 2. State 2 goes to 1 while audioPaused is set and
                // otherwise hides the HUD. State 1 always hides the HUD.
                case 0:
                    dialogState = 2;
                    break;
                case 1:
                    hudVisible = false;
                    break;
                case 2:
                    if (audioPaused) {
                        dialogState = 1;
                        break;
                    }
                    hudVisible = false;
                    break;
            } // end switch

            backgroundY = 0;
            return true;
        } // end if

        return false;
    }

    private static void resetState() {

        // Starts the overlay timer sequence again from frame 0; stepLoad calls this right after it
        // builds the overlay sprite.
        dialogState = 0;
    }

    private static void tick( long new_z ) {

        // Leaves the overlay only on a call where the timer fires while hudVisible is false: the
        // overlay is dropped, state 50 is chosen and the banner is redrawn into the back buffer.
        if (updateTimer(new_z))
            if (!hudVisible) {
                clearOverlay();
                setNextState(50);
                drawTitleBanner();
            } // end if
    }

    private static void paintOverlay(Graphics g) {

        // While an overlay sprite exists, it hides everything beneath it: the full 240 by 304 area
        // is filled and the frame for dialogState is drawn at (120, 152), the center of that area.
        if (currentOverlay != null && dialogState <= 2) {

            g.setColor(0xFFffFF);
            g.fillRect(0, 0, 240, 304);
            currentOverlay.draw(g, dialogState, 120, 152, 0);
        }
    }

    private static void clearOverlay() {
        // Once this is null, paintOverlay stops drawing, so the screens below show again.
        currentOverlay = null;
    }

    private static void setTransition(int oldScreen, int newScreen, int transitionType) {
        // Opens the confirmation. confirmIndex takes the old screen, which updateTransition reads
        // as a direction: 2 counts lastScore down to 0 and 1 counts it up to pageCount.
        confirmOpen = true;
        confirmIndex = oldScreen;
        pageCount = transitionType;
        // With old screen 2 the counter starts at the transition type, which is also its upper
        // target; in every other case it starts at 0.
        lastScore = (oldScreen == 2)?transitionType:0;
    }

    public static void startTransition(int oldScreen, int transitionType) {
        // Marks achievements as changed, sets both slots to 67 and opens a transition whose target
        // count is 4.
        achievementsDirty = true;
        setSlots(67, 67);
        setTransition(oldScreen, transitionType, 4);
    }

    public static boolean isTransitionIdle() {
        // Stays false from setTransition until updateTransition closes the confirmation.
        return !confirmOpen;
    }

    private static void updateTransition() {

        // Input is reset on every call while the confirmation is open and the counter is not zero.
        if ((lastScore != 0) && confirmOpen) {
            resetInput();
        } // end if

        // Each call moves the counter one step and returns early; the confirmation closes only on
        // a call that finds the counter already at its target.
        if (confirmIndex == 2) {
            if (lastScore != 0) {
                lastScore--;
                if (lastScore < 0) {
                    lastScore = 0;
                } // end if

                return;
            } // end if
        } else if (confirmIndex == 1) {
            if (lastScore != pageCount) {
                lastScore++;
                if (lastScore > pageCount) {
                    lastScore = pageCount;
                } // end if

                return;
            } // end if
            if (lastScore == pageCount) {
                // Reaching the upper target clears the direction, so later calls go straight to
                // closing.
                confirmIndex = 0;
            } // end if
        } // end if

        if (confirmOpen) {
            confirmOpen = false;
        } // end if
    }

    /**
     * Menu startup sequence: steps 0 and 1 load sprites 77 and 78 from entries 4/5 and 6/7, step 2
     * resets the account and scene, step 3 builds the overlay, step 4 draws the banner and step 5
     * sets flag bit 4 and flushes.
     */
    private static boolean stepLoad() {
        switch (fadeX) {
            case 0:
                setResourceTable("r", 16, buttonSizes);
                readSprite(4, 77);
                initSprite(5, 77);
            break;
            case 1:
                readSprite(6, 78);
                initSprite(7, 78);
                // The table opened in step 0 stays open across two calls and is closed only after
                // sprite 78 is read.
                closeResource();
            break;
            case 2:
                resetAccount();
                loadScene(0);
                setKeyCode(1);
            break;
            case 3:
            {
                setResourceTable("s", 2, frameStartsF);
                
                // The overlay lives outside the sprites array, so unloadStage and releaseSprites
                // never free it; only clearOverlay drops it.
                currentOverlay = createSprite(0, 1);
                
                closeResource();
                
                resetState();
            }
            break;
            case 4:
            {
                // Must run after step 1, because drawTitleBanner returns early without sprite 78.
                drawTitleBanner();
                
                readInfoUrl();
            }
            break;
            case 5:
            {
                flags |= 4;
                
                flushBackGraphics();
            }
            break;
        } // end switch

        return isStepComplete();
    }

    private static boolean stepInit() {
        switch (fadeX) {
            case 0:
                background = new BattleView();
                // Both are set to -1, which matches none of the row and column cases in stepStage,
                // until something else sets them.
                BattleView.row = -1;
                BattleView.col = -1;
            break;
            case 1:
                loadPack(0);
            break;
            case 2:
                loadPack(2);
            break;
            case 3:
                loadPack(3);
            break;
            case 4:
                loadPack(4);
            break;
            case 5:
                loadPack(5);
            break;
            case 6:
                loadPack(6);
            break;
            case 7:
                // Steps 1 to 6 load the packs before this step marks the intro done and turns
                // HudOverlay on.
                introDone = true;
                HudOverlay.setActive(true);
            break;
            case 9:
                setResourceTable("r", 16, buttonSizes);
            break;
            case 10:
                readSprite(8, 79);
                initSprite(9, 79);
            break;
            case 11:
                // Reading and resetting sprite 76 are split across steps 11 and 12, inside the
                // table opened at step 9.
                readSprite(2, 76);
            break;
            case 12:
                initSprite(3, 76);
            break;
            case 13:
                closeResource();
            break;
            case 14:
                // The display flags come from flagDone, the same way as the menu path in stepMenu2
                // step 10.
                setDisplayFlags(flagDone, flagDone);
                pressKey32771();
                flushBackGraphics();
            break;
        } // end switch

        return isStepComplete();
    }

    private static boolean stepMenu2() {
        switch (fadeX) {
            case 0:
                // Going back to the menu: the timer is saved and all stage sprites are freed
                // before the menu sprites 76, 78 and 79 are read again in steps 2 to 8.
                saveTimer();
                unloadStage();
                setDisplayFlags(false, false);
                setAudioState(true);
            break;
            case 2:
                setResourceTable( "r", 16, buttonSizes );
                break;                
            case 3:
                readSprite(2, 76);
                break;
            case 4:
                initSprite(3, 76);
                break;
            case 5:
                readSprite( 6, 78 );
                break;
            case 6:
                initSprite( 7, 78 );
                break;
            case 7:
                readSprite( 8, 79 );
                initSprite( 9, 79 );
                break;
            case 8:
                closeResource();
                break;
            case 9:
                drawBackground(0);
                break;
            case 10:
            {
                // With cheatEnabled set, the menu is skipped: text 454 is chosen, its width is
                // measured into dataSize for the stats flow, and the flow starts.
                if (cheatEnabled) {
                    clearInput();
                    pendingCode = 454;
                    setKeyCode(1);
                    dataSize = measureGlyphRun(getLines(pendingCode));
                    startStatsFlow();
                } else {
                    setDisplayFlags(flagDone, flagDone);
                    pressKey32771();
                } // end if

                // Runs on both paths, so the back buffer is flushed whichever branch was taken.
                flushBackGraphics();
            }
            break;
        } // end switch

        return isStepComplete();
    }

    /**
     * Free the menu sprites.<br>
     */
    private static void releaseSprites() {
        // Frees only the menu slots; stage slots are freed by unloadStage.
        sprites[76] = null;
        sprites[78] = null;
        sprites[79] = null;

        // Asks for a collection right after the slots are cleared so their memory can be used by
        // the stage loading that follows.
        System.gc();
    }

    private static boolean stepStage() {
        int id2 = 0;
        switch (fadeX) {
            case 0:
                // Entering a stage: the timer is saved and the menu sprites are freed before the
                // stage sprites are loaded.
                saveTimer();
                releaseSprites();
                setDisplayFlags(false, false);
                setAudioState(true);
            break;
            case 1:
            {
                if (!(((BattleView.row == 0) || (BattleView.row == 1)) && ((BattleView.col == 0) || (BattleView.col == 1)))
                        && !(((BattleView.row == 0) || (BattleView.row == 2)) && ((BattleView.col == 2) || (BattleView.col == 3)))
                        && !((BattleView.row == 1) && ((BattleView.col == 2) || (BattleView.col == 3)))
                        && (BattleView.row == 2) && (BattleView.col != 0) && (BattleView.col == 1)) {
                    // Nothing to do for this combination
                } // end if
            }
            break;
            case 2:
                // The row and the column pair pick one slot from 32 to 37, slot = 32 + 2 * row +
                // (col >= 2 ? 1 : 0), read from entries 2 * (slot - 32) and the next one; row 1
                // with col 2 gives slot 35 from entries 6 and 7.
                setResourceTable( "m", 12, frameStartsC );

                switch (BattleView.row) {
                    case 0:
                        switch (BattleView.col) {
                            case 0:
                            case 1:
                                readSprite(0, 32);
                                initSprite(1, 32);
                            break;
                            case 2:
                            case 3:
                                readSprite(2, 33);
                                initSprite(3, 33);
                            break;
                        } // end switch
                    break;
                    case 1:
                        switch (BattleView.col) {
                            case 0:
                            case 1:
                                readSprite(4, 34);
                                initSprite(5, 34);
                            break;
                            case 2:
                            case 3:
                                readSprite(6, 35);
                                initSprite(7, 35);
                            break;
                        } // end switch
                    break;
                    case 2:
                        switch (BattleView.col) {
                            case 0:
                            case 1:
                                readSprite(8, 36);
                                initSprite(9, 36);
                            break;
                            case 2:
                            case 3:
                                readSprite(10, 37);
                                initSprite(11, 37);
                            break;
                        } // end switch
                    break;
                } // end switch
            break;
            case 3:
                // Closes the table from step 2. A row or column outside the cases loads nothing,
                // but the table is still closed here.
                closeResource();
                BattleView.setVisible(true);
                Board.drawBoard(backGraphics);

                // Slots 32 to 37 are freed right after the board is drawn into the back buffer, so
                // they are kept for this one step only.
                for (id2 = 32; id2 < 38; id2++) {
                    sprites[id2] = null;

                } // end for
            break;
            case 4:
                setResourceTable( "r", 16, buttonSizes );
                // Slot 75 comes from entries 0/1 and slots 80, 81 and 82 from entries 10/11, 12/13
                // and 14/15; the table stays open until step 6.
                readSprite(0, 75);
                initSprite(1, 75);
            break;
            case 5:
                readSprite(10, 80);
                initSprite(11, 80);
            break;
            case 6:
                readSprite(12, 81);
                initSprite(13, 81);
                
                readSprite(14, 82);
                initSprite(15, 82);
                closeResource();
            break;
            case 7:
                // This table stays open through steps 7 to 9. The row picks one of slots 64, 63 or
                // 62 here and one of 69, 67 or 71 in step 8, and slot 72 is always loaded in step
                // 9.
                setResourceTable( "en", 66, borderWidths );
                switch (BattleView.row) {
                    case 0:
                        readSprite(48, 64);
                        initSprite(49, 64);
                    break;
                    case 1:
                        readSprite(46, 63);
                        initSprite(47, 63);
                    break;
                    case 2:
                        readSprite(44, 62);
                        initSprite(45, 62);
                    break;
                } // end switch
            break;
            case 8:
                switch (BattleView.row) {
                    case 0:
                        readSprite(58, 69);
                        initSprite(59, 69);
                    break;
                    case 1:
                        readSprite(54, 67);
                        initSprite(55, 67);
                    break;
                    case 2:
                        readSprite(62, 71);
                        initSprite(63, 71);
                    break;
                } // end switch
            break;
            case 9:
                readSprite(64, 72);
                initSprite(65, 72);
                closeResource();
            break;
            case 10:
                setResourceTable( "e", 18, cursorLimits );
                // Steps 10 to 18 load slots 21 to 29 one per step, from entries 2 * (slot - 21)
                // and the next one, then close the table.
                readSprite(0, 21);
                initSprite(1, 21);
            break;
            case 11:
                readSprite(2, 22);
                initSprite(3, 22);
            break;
            case 12:
                readSprite(4, 23);
                initSprite(5, 23);
            break;
            case 13:
                readSprite(6, 24);
                initSprite(7, 24);
            break;
            case 14:
                readSprite(8, 25);
                initSprite(9, 25);
            break;
            case 15:
                readSprite(10, 26);
                initSprite(11, 26);
            break;    
            case 16:
                readSprite(12, 27);
                initSprite(13, 27);
            break;    
            case 17:
                readSprite(14, 28);
                initSprite(15, 28);
            break;    
            case 18:
                readSprite(16, 29);
                initSprite(17, 29);
                closeResource();
            break;    
            case 19:
                BattleView.select(BattleView.col);
            break;    
            case 20:
                setResourceTable( "t", 32, cursorMarks );
                // Slot 16 is loaded for every row except 0; slots 17 and 18 always load. This
                // table stays open through the layout steps below.
                if (BattleView.row != 0) {
                    readSprite(26, 16);
                    initSprite(27, 16);
                } // end if
            break;
            case 21:
                readSprite(28, 17);
                initSprite(29, 17);
            break;
            case 22:
                readSprite(30, 18);
                initSprite(31, 18);
            break;
            case 23:
                if (BattleView.active) {
                    BattleView.update();
                } // end if
            break;
            default:
            {
                // Load the layout sprites one step at a time, then finish
                if ((id2 = fadeX - 25 + 1) < Layout.count) {
                    int frameIndex;
                    readSprite(frameIndex = 2 * (Layout.table[id2][ 0 ] - 2 - 1), Layout.table[id2][0]);
                    initSprite(frameIndex + 1, Layout.table[id2][ 0 ]);
                } else {
                    // Every fadeX from 24 + Layout.count upward takes this branch: it closes the
                    // table opened at step 20, then draws the battle view and the board overlay
                    // into the back buffer.
                    closeResource();
                    flushBackGraphics();
                    BattleView.draw(backGraphics);
                    Board.drawOverlay(backGraphics);
                    BattleView.reset();
                } // end if
            }
            break;
        } // end switch

        return isStepComplete();
    }

    /**
     * Free the stage sprites.<br>
     */
    private static void unloadStage() {
        // Frees slots 3–18, 21–29, 32–37, 40–72, 75 and 80–82. Slots such as 74, used by
        // drawFrame, and 76–79, used by the menu screens, stay loaded.
        int loop;
        for (loop = 32; loop < 38; loop++) {
            sprites[loop] = null;
        } // end for

        for (loop = 3; loop < 19; loop++) {
            sprites[loop] = null;
        } // end for

        loop = 21;
        while (loop < 30) {
            sprites[loop] = null;
            loop++;
        } // end while

        for (loop = 40; loop < 73; loop++) {
            sprites[loop] = null;
        } // end for

        sprites[18] = null;
        sprites[80] = null;
        sprites[81] = null;
        sprites[82] = null;

        sprites[75] = null;

        if (background != null) {
            // Marks the background as not loaded, so whatever reads that flag knows its graphics
            // must be loaded again.
            background.setLoaded(false);
        } // end if

        System.gc();
    }

    // Create a sprite from two resource entries
    private static Angle createSprite(int index, int selection) {
        // Builds a sprite in the same way as readSprite followed by initSprite, but returns it
        // without storing it in sprites and without the sheet handling that readSprite does.
        Angle returnedSprite;

        seekResource(index);
        Angle readSprite;
        (readSprite = new Angle()).init();
        seekResource(selection);
        readSprite.reset();

        returnedSprite = readSprite;

        return returnedSprite;
    }

    // Initialize the sprite
    public static void initSprite(int index, int selection) {
        // sprites[selection] must already hold the object made by readSprite; callers pass the
        // entry that follows the one readSprite used.
        seekResource(index);
        sprites[selection].reset();
    }

    // Read the current sprite
    public static void readSprite(int index, int selection) {
            // The slot is replaced by a new object initialised from the entry at index; the old
            // object becomes unreachable before System.gc runs.
            seekResource(index);
            sprites[selection] = new Angle();
            sprites[selection].init();
            System.gc();
            // When the sheet type is 1, the sheet is set to frame 0 and unload(false) is called on
            // it straight after loading.
            if (sprites[selection].sheet.type == 1) {
              sprites[selection].sheet.setFrame(0);
              sprites[selection].sheet.unload(false);
            }
    }
}

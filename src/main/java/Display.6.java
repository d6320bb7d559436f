/*
 * Paints the game's chrome onto a MIDP Canvas and runs the step-by-step resource swaps between the
 * menu and a level. Nearly all state is static and shared: font-bank tables that loadFrames copies
 * into the active glyph fields, a sprites array indexed by fixed slots, and layoutMetrics sizes
 * used as drawing bounds. Drawing helpers build on each other: drawBackdrop calls fillGradient,
 * drawFrame calls drawRepeatedEdge, and drawPanel tiles pieces of sprite slot 74. runEntryPhase
 * and runRenderPhase each do one numbered step per call, keyed by animStep2, and hand the counter
 * to advanceStep. Within those steps, sprites load only between a setArchive and its closeArchive.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The members shown here are all static, so every instance of this Canvas shares the same bank,
 * sprite and layout state.
 */
public final class Display extends Canvas implements Callback, Runnable {

      /**
       * Row table passed to setArchive when the "t" archive is opened for the level's HUD and type
       * sprites.
       */
      private static int[] hudOffsets = new int[] {0, 32};
      /**
       * Row table passed with the "e" archive, which supplies sprites 21 to 29.
       */
      private static int[] defaultWidths = new int[] {0, 18};
      /**
       * Row table passed with the "m" archive, from which one of sprites 32 to 37 is loaded for
       * the level preview.
       */
      private static int[] mapRows = new int[] {0, 12};
      /**
       * Row table passed with the "en" archive, which supplies the level-dependent sprites 62 to
       * 72.
       */
      static final int[] endRows = new int[] {0, 66};
      /**
       * Row table passed with the "r" archive, used by both phases for the shared sprites.
       */
      private static int[] layoutTable = new int[] {0, 16};
      private static String archiveName;
      private static int[] archiveOffsets;
      private static int currentArchive;
      private static int frameTick;
      private static byte defaultAdvance;
      private static byte ascent;
      public static int fontHeight;
      private static int animStep;
      private static int bandHeight;
      /**
       * This field and the ones down to animIndices are rebound by loadFrames to the arrays of the
       * current font bank and are only valid after it has run.
       */
      private static byte[] advances;
      private static byte[] dataBlockB;
      private static byte[] dataBlockC;
      private static byte[] dataBlockD;
      private static byte[] audioData;
      private static short[] frameOffsets;
      private static short[] codeTable;
      private static byte[] animBytes;
      private static byte[] animIndices;
      private static Font activeTileSet;
      private static int baseline;
      private static int cursorY;
      /**
       * Starts at -1, which matches no bank, so the first loadFrames call always copies a bank in.
       */
      private static int activeScreen = -1;
      private static byte[][][] fontBytes;
      private static short[][][] fontLinks;
      private static byte[][][] fontAttrs;
      private static int[][] bankInfo;
      private static short[][] bankShorts;
      private static Font[] fonts;
      private static short[][] entryCache;
      private static short[] entryIds;
      private static short[][] entryData;
      private static short[][] cellMaps;
      private static byte currentPack;
      private static short[][] layoutCache = new short[5][];
      private static byte lastMode;
      private static short[][] itemCells;
      public static int screenWidth;
      public static int screenHeight;
      public static boolean bestScoreSet;
      public static String inputText;
      private static Hashtable cache;
      private static int lastError;
      private static int lineWidth;
      private static int[] allowedValues;
      public static int firstRun;
      public static int errorCode;
      private static int cursorPos;
      public static Sprite[] sprites;
      private static int animFrame;
      private static int animSpeed;
      public static Image backgroundImage;
      public static int imageWidth;
      public static int imageHeight;
      public static Graphics screenGraphics;
      private static TowerDefenseScreen currentScreen;
      /**
       * colorA and colorB hold the left and right HUD entries requested through setCursor; 67
       * means draw nothing on that side.
       */
      private static int colorA;
      private static int colorB;
      /**
       * colorC and colorD remember the entries last painted, so paintHud can skip redrawing when
       * nothing changed.
       */
      private static int colorC;
      private static int colorD;
      /**
       * Step counter for runEntryPhase and runRenderPhase; each call runs the case matching its
       * current value.
       */
      private static int animStep2;
      public static int glyphWidth;
      private static int loadStep;
      /**
       * Shared layout sizes; indices 1 and 2 serve as the full drawing width and height, and other
       * indices give margins and preview placement.
       */
      public static int[] layoutMetrics;
      /**
       * Saved-unit table read back in runRenderPhase step 23 as five blocks of 128 values starting
       * at offset 8.
       */
      static int[] frameStarts;
      public static boolean debugMode2;

    private static void paintHud(Graphics graphics) {
        // Bank 1 with style 1 is selected first, so any text drawEntry writes uses that font.
        loadFrames(257);
        // When animFrame is not 70 the HUD repaints on every call, and it also does whenever the
        // game screen is in state 16. At animFrame 70 it repaints only when an entry differs from
        // what was last painted or the game screen asked for a redraw.
        if ((colorA != colorC || colorB != colorD || currentScreen != null && TowerDefenseScreen.redrawNeeded) && animFrame == 70
                || animFrame != 70
                || currentScreen != null && TowerDefenseScreen.state == 16) {
            // The redraw request is consumed here, so one request yields one repaint.
            if (currentScreen != null && TowerDefenseScreen.redrawNeeded) {
                TowerDefenseScreen.redrawNeeded = false;
            }

            // Both shifts give half the metric, rounded down, as long as the value is small enough
            // not to overflow; for example, 40 becomes 160 and then 20.
            int marginX = layoutMetrics[21] << 2 >> 3;
            int marginY = layoutMetrics[22] << 3 >> 4;
            // At animFrame 70 the background strip is redrawn first, because otherwise an entry
            // that changed would be drawn over the old one.
            if (animFrame == 70) {
                TowerDefenseScreen.drawHudBackground(screenGraphics);
            }

            if (colorA != 67) {
                // The ids 64, 181 and 182 map to frames 0, 2 and 1 of sprite 77 at the bottom-left
                // corner; any other id is drawn as a text entry 5 pixels from the left.
                if (colorA == 64) {
                    sprites[77].draw(graphics, 0, marginX, layoutMetrics[2] - marginY, 0);
                } else if (colorA == 181) {
                    sprites[77].draw(graphics, 2, marginX, layoutMetrics[2] - marginY, 0);
                } else if (colorA == 182) {
                    sprites[77].draw(graphics, 1, marginX, layoutMetrics[2] - marginY, 0);
                } else {
                    drawEntry(graphics, colorA, 5, screenHeight, 36);
                }
            }

            if (colorB != 67) {
                // On the right, the ids 65 and 183 map to frames 5 and 4 of sprite 77; any other
                // id is drawn as a text entry 5 pixels from the right edge.
                if (colorB == 65) {
                    sprites[77].draw(graphics, 5, layoutMetrics[1] - marginX, layoutMetrics[2] - marginY, 0);
                } else if (colorB == 183) {
                    sprites[77].draw(graphics, 4, layoutMetrics[1] - marginX, layoutMetrics[2] - marginY, 0);
                } else {
                    drawEntry(graphics, colorB, screenWidth - 5, screenHeight, 40);
                }
            }

            // Recording what was just painted lets the next call at animFrame 70 detect a change.
            colorC = colorA;
            colorD = colorB;
        }
    }

      /**
       * Only stores the requested entries; nothing appears until paintHud runs and sees they
       * differ from the painted ones.
       */
      static void setCursor(int left, int right) {
            if (colorA != left) {
                  colorA = left;
            }

            if (colorB != right) {
                  colorB = right;
            }

      }

      static void refreshBoard() {
            setPendingState(80);
            Player.setCurrent(25, 1);
      }

      // The low byte selects the font bank, the remaining bits are passed on as style.
      static void loadFrames(int id) {
            // For example, id 257 selects bank 1 and passes style 1 to the bank's Font.
            int bank = id & 255;
            // Read before the switch because cursorY is reset to the bank's ascent on every call,
            // even when the bank is already active.
            int bankAscent = bankInfo[bank][1];
            // The per-bank arrays are swapped in only when the bank changes; repeated calls with
            // the same bank just reapply the style.
            if (activeScreen != bank) {
                  dataBlockB = fontBytes[bank][0];
                  advances = fontBytes[bank][1];
                  dataBlockC = fontBytes[bank][2];
                  animBytes = fontBytes[bank][3];
                  animIndices = fontBytes[bank][4];
                  codeTable = fontLinks[bank][0];
                  dataBlockD = fontAttrs[bank][0];
                  audioData = fontAttrs[bank][1];
                  frameOffsets = bankShorts[bank];
                  defaultAdvance = (byte)bankInfo[bank][0];
                  ascent = (byte)bankInfo[bank][1];
                  fontHeight = bankInfo[bank][2];
                  baseline = bankInfo[bank][3];
                  animStep = bankInfo[bank][4];
                  bandHeight = bankInfo[bank][5];
                  activeTileSet = fonts[bank];
            }

            activeScreen = bank;
            cursorY = bankAscent;
            // The style is applied every time, so two ids with the same bank but different upper
            // bits still switch style.
            activeTileSet.applyStyle(id >> 8);
      }

      private static void drawLogo() {
            // Does nothing until both the logo sprite and the off-screen background image exist.
            if (sprites[78] != null) {
                  if (backgroundImage != null) {
                        Sprite logo = sprites[78];
                        // The clip is widened to the whole background image before the backdrop
                        // repaint, so an earlier narrower clip cannot cut it off.
                        screenGraphics.setClip(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
                        drawBackdrop(0);
                        // The logo is centred horizontally. Its y is one third of the height left
                        // after three font heights, one pixel and layoutMetrics[23], plus half the
                        // frame height; for height 320, font 16 and metric 20 that is
                        // (320-32-1-20-16)/3 = 83 plus half the frame.
                        logo.draw(screenGraphics, 0, layoutMetrics[1] / 2,
                              (layoutMetrics[2] - 2 * fontHeight - 1 - layoutMetrics[23] - fontHeight) / 3
                                    + sprites[78].frameHeights[0] / 2,
                              0);
                  }
            }
      }

      // Fills the area between top and bottom with a vertical gradient of at most 32 bands.
      static void fillGradient(Graphics graphics, int x, int width, int top, int bottom, int fromColor, int toColor) {
            // With equal colours a single flat fill is enough and no band arithmetic is needed.
            if (fromColor == toColor) {
                  graphics.setColor(toColor);
                  graphics.fillRect(x, top, width, bottom - top);
            } else {
                  int fromRed = fromColor >> 16 & 255;
                  int fromGreen = fromColor >> 8 & 255;
                  // The colour parameters are reused to hold just their blue channels from here
                  // on.
                  fromColor &= 255;
                  int toRed = toColor >> 16 & 255;
                  int toGreen = toColor >> 8 & 255;
                  toColor &= 255;
                  // Band count is capped at 32, and at the pixel height for shorter areas; a
                  // 10-pixel area gets 10 one-pixel bands. If bottom is not below top, no band is
                  // drawn.
                  int bands = 32 <= bottom - top ? 32 : bottom - top;

                  for (int band = 0; band < bands; ++band) {
                        // Each channel is interpolated separately and masked to 8 bits before
                        // being packed back into 0xRRGGBB.
                        int red = interpolate(fromRed, toRed, bands - 1, band) & 255;
                        int green = interpolate(fromGreen, toGreen, bands - 1, band) & 255;
                        graphics.setColor(interpolate(fromColor, toColor, bands - 1, band) & 255 | green << 8 | red << 16);
                        // Every band has the truncated height except the last, which also takes
                        // the remainder. For 100 pixels in 32 bands, bands are 3 high, and the
                        // last starts at 93 and is 3+4=7 high, reaching pixel 99.
                        int bandSize = (bottom - top) / bands;
                        if (band == bands - 1) {
                              bandSize += (bottom - top) % bands;
                        }

                        graphics.fillRect(x, top + (bottom - top) / bands * band, width, bandSize);
                  }

            }
      }

      private static int interpolate(int from, int to, int steps, int step) {
            // Linear blend with integer truncation; step 0 yields from and step equal to steps
            // yields to. For example, from 0 to 255 with steps 31 gives 255*16/31 = 131 at step
            // 16.
            return (from * steps + (to - from) * step) / steps;
      }

      public static void drawBackdrop(int style) {
        // Without the off-screen image there is nothing to paint into, so the call is a no-op.
        if (backgroundImage == null) {
            return;
        }

        // The whole area is first filled with one flat colour, and then only the lower half gets a
        // gradient from that colour towards a style-specific end colour.
        screenGraphics.setClip(0, 0, layoutMetrics[1], layoutMetrics[2]);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, layoutMetrics[1], layoutMetrics[2]);
        // Styles 0 to 3 differ only in the gradient's end colour; any other style leaves just the
        // flat fill.
        if (style == 0) {
            fillGradient(
                    screenGraphics,
                    0,
                    layoutMetrics[1],
                    layoutMetrics[2] >> 1,
                    layoutMetrics[2],
                    16777215,
                    14799281
            );
        } else if (style == 1) {
            fillGradient(
                    screenGraphics,
                    0,
                    layoutMetrics[1],
                    layoutMetrics[2] >> 1,
                    layoutMetrics[2],
                    16777215,
                    10344128
            );
        } else if (style == 2) {
            fillGradient(
                    screenGraphics,
                    0,
                    layoutMetrics[1],
                    layoutMetrics[2] >> 1,
                    layoutMetrics[2],
                    16777215,
                    15915932
            );
        } else if (style == 3) {
            fillGradient(
                    screenGraphics,
                    0,
                    layoutMetrics[1],
                    layoutMetrics[2] >> 1,
                    layoutMetrics[2],
                    16777215,
                    15834274
            );
        }
      }

      private static void drawSplash(Graphics graphics, boolean centered) {
            Sprite logo = sprites[78];
            // The background image is copied in first so the logo lands on top of it.
            graphics.drawImage(backgroundImage, 0, 0, 0);
            // Centred mode puts frame 0 horizontally centred with its top half-frame below y 0;
            // otherwise frame 1 is drawn at the right edge, x = layoutMetrics[1], at y 0.
            if (centered) {
                  logo.draw(graphics, 0, layoutMetrics[1] / 2, logo.frameHeights[0] / 2, 0);
            } else {
                  logo.draw(graphics, 1, layoutMetrics[1], 0, 0);
            }

      }

      private static int getBorderGap(int frame) {
            // Frame width of the border sprite in slot 74, or 0 when sprites are not loaded yet,
            // so layout code can run before loading.
            return sprites != null && sprites[74] != null ? sprites[74].frameWidths[frame] : 0;
      }

      static int getSpriteSize(int index, int frame) {
            // Frame height of any sprite slot, with the same fallback of 0 for a missing array or
            // slot.
            return sprites != null && sprites[index] != null ? sprites[index].frameHeights[frame] : 0;
      }

      public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
            Sprite frameSprite = sprites[74];
            if (frameSprite == null) {
                  return;
            }

            int topLeft;
            int topRight;
            int bottomLeft;
            int bottomRight;
            int leftEdge;
            int rightEdge;
            int bottomEdge;
            int topEdge;
            // Panels taller than frame 0 use the large piece set, frames 0 to 7; shorter ones use
            // the small set, frames 8 to 15, with the same layout.
            if (height > getSpriteSize(74, 0)) {
                  topLeft = 0;
                  topRight = 1;
                  bottomLeft = 2;
                  bottomRight = 3;
                  leftEdge = 4;
                  rightEdge = 5;
                  topEdge = 7;
                  bottomEdge = 6;
            } else {
                  topLeft = 8;
                  topRight = 9;
                  bottomLeft = 10;
                  bottomRight = 11;
                  leftEdge = 12;
                  rightEdge = 13;
                  topEdge = 15;
                  bottomEdge = 14;
            }

            // The inner area is the panel minus the widths of the top-left and bottom-left pieces
            // and minus the heights of those same two pieces.
            int leftWidth = getBorderGap(topLeft);
            int topHeight = getSpriteSize(74, topLeft);
            int rightWidth = getBorderGap(bottomLeft);
            int bottomHeight = getSpriteSize(74, bottomLeft);
            int innerWidth = width - leftWidth - rightWidth;
            int innerHeight = height - topHeight - bottomHeight;
            frameSprite.draw(graphics, topLeft, x, y, 0);
            // Right-hand pieces start where the inner area ends.
            frameSprite.draw(graphics, topRight, x + leftWidth + innerWidth, y, 0);
            frameSprite.draw(graphics, bottomLeft, x, y + height - bottomHeight, 0);
            frameSprite.draw(graphics, bottomRight, x + leftWidth + innerWidth, y + height - bottomHeight, 0);
            int stepX = getBorderGap(topEdge);

            // Edge pieces are tiled in whole frame widths, so the last one can extend past the
            // inner area when the width is not a multiple of the step.
            for (int edgeX = x + leftWidth; edgeX < x + leftWidth + innerWidth; edgeX += stepX) {
                  frameSprite.draw(graphics, topEdge, edgeX, y, 0);
                  frameSprite.draw(graphics, bottomEdge, edgeX, y + height - bottomHeight, 0);
            }

            int stepY = getSpriteSize(74, leftEdge);

            for (int edgeY = y + topHeight; edgeY < y + topHeight + innerHeight; edgeY += stepY) {
                  frameSprite.draw(graphics, leftEdge, x, edgeY, 0);
                  frameSprite.draw(graphics, rightEdge, x + leftWidth + innerWidth, edgeY, 0);
            }

            // The inner area is filled last, with a fixed colour, inside the border.
            graphics.setColor(3301759);
            graphics.fillRect(x + leftWidth, y + topHeight, innerWidth, innerHeight);
      }

      // Tiles one frame along a vertical (x1 == x2) or horizontal (y1 == y2) line.
      static void drawRepeatedEdge(Graphics graphics, Sprite sprite, int frame, int x1, int x2, int y1, int y2) {
            int step;
            int offset;
            int count;
            // A vertical run tiles by frame height and applies the frame's y offset; a horizontal
            // run tiles by frame width and applies its x offset.
            if (x1 == x2) {
                  step = sprite.frameHeights[frame];
                  offset = sprite.offsetsY[frame];
                  // Only whole tiles are counted here; any leftover length is covered by one extra
                  // tile below.
                  count = (y2 - y1) / step;

                  for (int tile = 0; tile < count; ++tile) {
                        sprite.draw(graphics, frame, x1, y1 + offset + tile * step, 0);
                  }

                  // The extra tile is pulled back so it ends at the far endpoint and overlaps the
                  // previous tile. For y1 0, y2 25 and step 10, tiles start at 0 and 10 and the
                  // extra one at 16, each plus the offset.
                  if ((y2 - y1) % step != 0) {
                        sprite.draw(graphics, frame, x1, y2 + offset - step + 1, 0);
                  }
            }

            // This is a separate if, not an else, so a zero-length call with both pairs equal
            // reaches both branches, and each draws no tile.
            if (y1 == y2) {
                  step = sprite.frameWidths[frame];
                  offset = sprite.getOffsetX(frame);
                  count = (x2 - x1) / step;

                  for (int tile = 0; tile < count; ++tile) {
                        sprite.draw(graphics, frame, x1 + offset + tile * step, y1, 0);
                  }

                  if ((x2 - x1) % step != 0) {
                        sprite.draw(graphics, frame, x2 + offset - step + 1, y1, 0);
                  }
            }

      }

      static void drawFrame(Graphics graphics, Sprite sprite, int x, int y, int width, int height, int topLeft, int topEdge,
                  int topRight, int rightEdge, int bottomRight, int bottomEdge, int bottomLeft, int leftEdge, int fillColor) {
            // The fill is inset on each side by the narrowest piece there: the left and right
            // column widths and the top and bottom row heights, so it never extends past a border
            // piece.
            int inset = Math.min(Math.min(sprite.frameWidths[topLeft], sprite.frameWidths[leftEdge]),
                  sprite.frameWidths[bottomLeft]);
            int insetRight = Math.min(Math.min(sprite.frameWidths[topRight], sprite.frameWidths[rightEdge]),
                  sprite.frameWidths[bottomRight]);
            int insetTop = Math.min(Math.min(sprite.frameHeights[topLeft], sprite.frameHeights[topEdge]),
                  sprite.frameHeights[topRight]);
            int insetBottom = Math.min(Math.min(sprite.frameHeights[bottomLeft], sprite.frameHeights[bottomEdge]),
                  sprite.frameHeights[bottomRight]);
            // The fill is drawn before the border pieces, so the pieces are painted over its
            // edges.
            graphics.setColor(fillColor);
            graphics.fillRect(x + inset, y + insetTop, width - inset - insetRight, height - insetTop - insetBottom);
            // The border is only drawn when width exceeds the summed heights of the top corners
            // and height exceeds those of the left corners; smaller boxes get just the fill.
            if (width > sprite.frameHeights[topLeft] + sprite.frameHeights[topRight]
                        && height > sprite.frameHeights[topLeft] + sprite.frameHeights[bottomLeft]) {
                  // Corners are anchored at the four corner points, and the edges are tiled
                  // between the inner sides of those corners.
                  sprite.draw(graphics, topLeft, x, y, 0);
                  sprite.draw(graphics, topRight, x + width, y, 0);
                  sprite.draw(graphics, bottomLeft, x, y + height, 0);
                  sprite.draw(graphics, bottomRight, x + width, y + height, 0);
                  drawRepeatedEdge(graphics, sprite, topEdge, x + sprite.frameWidths[topLeft],
                        x + width - sprite.frameWidths[topRight], y, y);
                  drawRepeatedEdge(graphics, sprite, bottomEdge, x + sprite.frameWidths[bottomLeft],
                        x + width - sprite.frameWidths[bottomRight], y + height, y + height);
                  drawRepeatedEdge(graphics, sprite, leftEdge, x, x, y + sprite.frameHeights[topLeft],
                        y + height - sprite.frameHeights[bottomLeft]);
                  drawRepeatedEdge(graphics, sprite, rightEdge, x + width, x + width,
                        y + sprite.frameHeights[topRight], y + height - sprite.frameHeights[bottomRight]);
            }

      }

      // Runs one step of leaving the game: frees game data, then loads the menu resources.
      private static boolean runEntryPhase() {
            int index;
            // One case runs per call, so the loading work is spread over frames; advanceStep takes
            // the counter from here.
            switch (animStep2) {
            case 0:
                  // Step 0 drops everything level-specific. Sprite slots 3-18, 21-29, 32-37,
                  // 40-72, 75, 80 and 81 are cleared, and the game-screen, wave, board and map
                  // tables follow only when a game screen exists.
                  releaseResources();

                  for (index = 32; index < 38; ++index) {
                        sprites[index] = null;
                  }

                  for (index = 3; index < 19; ++index) {
                        sprites[index] = null;
                  }

                  for (index = 21; index < 30; ++index) {
                        sprites[index] = null;
                  }

                  for (index = 40; index < 73; ++index) {
                        sprites[index] = null;
                  }

                  sprites[18] = null;
                  sprites[80] = null;
                  sprites[81] = null;
                  sprites[75] = null;
                  if (currentScreen != null) {
                        TowerDefenseScreen.waveHits = null;
                        TowerDefenseScreen.waveReward = null;
                        TowerDefenseScreen.pathWaypoints = null;

                        int slot;
                        // Array elements are nulled before the array reference itself, which is
                        // the pattern kept for every table below.
                        for (slot = 0; slot < 18; ++slot) {
                              TowerDefenseScreen.particles[slot] = null;
                        }

                        TowerDefenseScreen.particles = null;

                        for (slot = 0; slot < 4; ++slot) {
                              TowerDefenseScreen.particleDirs[slot] = null;
                        }

                        TowerDefenseScreen.particleDirs = null;
                        if (Wave.spawns != null) {
                              // Only spawnCount and groupCount entries are cleared, so these
                              // counts must still match the arrays at this point.
                              for (slot = 0; slot < Wave.spawnCount; ++slot) {
                                    Wave.spawns[slot] = null;
                              }

                              Wave.spawns = null;
                        }

                        Wave.schedule = null;
                        if (Wave.groups != null) {
                              for (slot = 0; slot < Wave.groupCount; ++slot) {
                                    Wave.groups[slot] = null;
                              }

                              Wave.groups = null;
                        }

                        if (TowerDefenseScreen.unitStats != null) {
                              for (slot = 0; slot < 2; ++slot) {
                                    TowerDefenseScreen.unitStats[slot] = null;
                              }

                              TowerDefenseScreen.unitStats = null;
                        }

                        if (TowerDefenseScreen.unitIcons != null) {
                              for (slot = 0; slot < 2; ++slot) {
                                    TowerDefenseScreen.unitIcons[slot] = null;
                              }

                              TowerDefenseScreen.unitIcons = null;
                        }

                        TowerDefenseScreen.upgradeBonus = null;

                        // The projectile array is cleared up to enemyCap and the effect array up
                        // to effectCap, so those caps must still describe the arrays' sizes.
                        for (slot = 0; slot < TowerDefenseScreen.enemyCap; ++slot) {
                              TowerDefenseScreen.projectiles[slot] = null;
                        }

                        TowerDefenseScreen.projectiles = null;

                        for (slot = 0; slot < TowerDefenseScreen.effectCap; ++slot) {
                              TowerDefenseScreen.effects[slot] = null;
                        }

                        TowerDefenseScreen.effects = null;
                        TowerDefenseScreen.effectSprites = null;
                        TowerDefenseScreen.effectFrames = null;
                        Board.clear();
                        if (Map.layers != null) {
                              for (int layer = 0; layer < Map.layerCount; ++layer) {
                                    if (Map.layers[layer] != null) {
                                          for (int entry = 0; entry < Map.layerSizes[layer]; ++entry) {
                                                Map.layers[layer][entry] = null;
                                          }

                                          Map.layers[layer] = null;
                                    }
                              }

                              Map.layers = null;
                              Map.layerSizes = null;
                        }

                        Map.tileData = null;
                        Map.tileFlags = null;
                        if (Map.typeData != null) {
                              for (int type = 0; type < Map.typeCapacity; ++type) {
                                    Map.typeData[type] = null;
                                    Map.typeInfo[type] = null;
                              }

                              Map.typeData = null;
                              Map.typeInfo = null;
                        }

                        Map.spawnData = null;
                        Map.exitData = null;
                        if (Map.markers != null) {
                              Map.markers = null;
                        }

                        if (Map.overlays != null) {
                              Map.overlays = null;
                        }

                        if (TowerDefenseScreen.itemSprites != null) {
                              for (int item = 0; item < 16; ++item) {
                                    TowerDefenseScreen.itemSprites[item] = null;
                              }

                              TowerDefenseScreen.itemSprites = null;
                        }

                        if (TowerDefenseScreen.itemHeights != null) {
                              TowerDefenseScreen.itemHeights = null;
                        }

                        if (TowerDefenseScreen.iconIds != null) {
                              TowerDefenseScreen.iconIds = null;
                        }

                        if (TowerDefenseScreen.paletteTable != null) {
                              for (int entry = 0; entry < TowerDefenseScreen.paletteSize; ++entry) {
                                    if (TowerDefenseScreen.paletteTable[entry] != null) {
                                          TowerDefenseScreen.paletteTable[entry] = null;
                                    }
                              }

                              TowerDefenseScreen.paletteTable = null;
                        }
                  }

                  // After the release, the screen is reset and stopAll runs before any menu data
                  // is loaded.
                  resetScreen(false, false);
                  stopAll();
                  break;
            case 1:
            // Step 1 and any step past 10 do nothing in this method.
            default:
                  break;
            case 2:
                  // Steps 2 to 8 load sprites 76, 78 and 79 from the "r" archive. Each slot takes
                  // two calls, startSprite with an even index and resetSprite with the next odd
                  // one, and the archive is closed in step 8.
                  setArchive("r", layoutTable);
                  break;
            case 3:
                  startSprite(2, 76);
                  break;
            case 4:
                  resetSprite(3, 76);
                  break;
            case 5:
                  startSprite(6, 78);
                  break;
            case 6:
                  resetSprite(7, 78);
                  break;
            case 7:
                  startSprite(8, 79);
                  resetSprite(9, 79);
                  break;
            case 8:
                  closeArchive();
                  break;
            case 9:
                  // The backdrop is painted only after sprite 78 is back, so later screens can
                  // draw the logo over it.
                  drawBackdrop(0);
                  break;
            case 10:
                  // When bestScoreSet is true, step 10 prepares entry 454 in font bank 1, measures
                  // its width and starts worker 0 instead of going straight back to the menu.
                  if (bestScoreSet) {
                        clearInputState();
                        errorCode = 454;
                        loadFrames(1);
                        glyphWidth = measureGlyphRun(getEntry(errorCode));
                        lastError = 0;
                        beginSnapshot();
                        // The list including 100 is offered only once, when firstRun is 0 and the
                        // leaderboard flag is still false; setting the flag makes later passes get
                        // the shorter list.
                        if (firstRun == 0 && !LeaderboardLoader.shown) {
                              allowedValues = new int[] {0, 100, 13, 7, 6};
                              LeaderboardLoader.shown = true;
                        } else {
                              allowedValues = new int[] {0, 13, 7, 6};
                        }

                        lineWidth = 0;
                        startWorker(0);
                  } else {
                        // Without a best score, the screen is reset with the debug flag and
                        // command 32771 is queued.
                        resetScreen(debugMode2, debugMode2);
                        queueCommand2(32771, -1);
                  }
            }

            return advanceStep();
      }

      // Runs one step of entering the game: frees menu sprites, then loads the level resources.
      private static boolean runRenderPhase() {
            int index;
            switch (animStep2) {
            case 0:
                  // Step 0 frees only the menu's sprite slots 76, 78 and 79 before the level data
                  // comes in.
                  releaseResources();
                  sprites[76] = null;
                  sprites[78] = null;
                  sprites[79] = null;
                  resetScreen(false, false);
                  stopAll();
                  break;
            case 1:
                  if ((TowerDefenseScreen.level != 0 && TowerDefenseScreen.level != 1
                              || TowerDefenseScreen.variant != 0 && TowerDefenseScreen.variant != 1)
                        && (TowerDefenseScreen.level != 0 && TowerDefenseScreen.level != 2
                              || TowerDefenseScreen.variant != 2 && TowerDefenseScreen.variant != 3)
                        && (TowerDefenseScreen.level != 1
                              || TowerDefenseScreen.variant != 2 && TowerDefenseScreen.variant != 3)
                        && TowerDefenseScreen.level == 2 && TowerDefenseScreen.variant != 0
                        && TowerDefenseScreen.variant == 1) {
                        ;
                  }
                  break;
            case 2:
                  setArchive("m", mapRows);
                  // One preview sprite is chosen by level and variant, slot 32 + 2*level +
                  // (variant >= 2 ? 1 : 0), with frame indices twice that offset. Level 1 with
                  // variant 3 loads slot 35 with indices 6 and 7, while levels or variants outside
                  // 0-2 and 0-3 load nothing.
                  switch (TowerDefenseScreen.level) {
                  case 0:
                        switch (TowerDefenseScreen.variant) {
                        case 0:
                        case 1:
                              startSprite(0, 32);
                              resetSprite(1, 32);
                              break;
                        case 2:
                        case 3:
                              startSprite(2, 33);
                              resetSprite(3, 33);
                        }
                        break;
                  case 1:
                        switch (TowerDefenseScreen.variant) {
                        case 0:
                        case 1:
                              startSprite(4, 34);
                              resetSprite(5, 34);
                              break;
                        case 2:
                        case 3:
                              startSprite(6, 35);
                              resetSprite(7, 35);
                        }
                        break;
                  case 2:
                        switch (TowerDefenseScreen.variant) {
                        case 0:
                        case 1:
                              startSprite(8, 36);
                              resetSprite(9, 36);
                              break;
                        case 2:
                        case 3:
                              startSprite(10, 37);
                              resetSprite(11, 37);
                        }
                  }
                  break;
            case 3: {
                  closeArchive();
                  // The game is reset before the preview is drawn, and the preview sprite's
                  // archive is already closed at this point.
                  TowerDefenseScreen.resetGame(true);
                  Graphics target = screenGraphics;
                  // previewFrames is indexed by level*4 + variant, so level 2 variant 1 reads row
                  // 9; the row gives the sprite slot, frame and palette.
                  int spriteIndex = Board.previewFrames[(TowerDefenseScreen.level << 2) + TowerDefenseScreen.variant][0];
                  int frame = Board.previewFrames[(TowerDefenseScreen.level << 2) + TowerDefenseScreen.variant][1];
                  int palette = Board.previewFrames[(TowerDefenseScreen.level << 2) + TowerDefenseScreen.variant][2];
                  Sprite preview;
                  (preview = sprites[spriteIndex]).palette = palette;
                  // The clip is a layoutMetrics[8] by layoutMetrics[9] box centred on
                  // (layoutMetrics[10], layoutMetrics[11]), so the preview cannot spill outside
                  // it; afterwards the clip is restored to the full image.
                  target.setClip(layoutMetrics[10] - (layoutMetrics[8] >> 1),
                        layoutMetrics[11] - (layoutMetrics[9] >> 1), layoutMetrics[8], layoutMetrics[9]);
                  preview.draw(target, frame, layoutMetrics[10], layoutMetrics[11] + layoutMetrics[12], 0);
                  target.setClip(0, 0, imageWidth, imageHeight);

                  // Once the preview is painted into the off-screen image, the preview sprites 32
                  // to 37 are no longer needed and are dropped.
                  for (index = 32; index < 38; ++index) {
                        sprites[index] = null;
                  }
                  break;
            }
            case 4:
                  // Steps 4 to 6 load the shared sprites 75, 80 and 81 from the "r" archive,
                  // opening it in step 4 and closing it in step 6.
                  setArchive("r", layoutTable);
                  startSprite(0, 75);
                  resetSprite(1, 75);
                  break;
            case 5:
                  startSprite(10, 80);
                  resetSprite(11, 80);
                  break;
            case 6:
                  startSprite(12, 81);
                  resetSprite(13, 81);
                  closeArchive();
                  break;
            case 7:
                  // Steps 7 to 9 use the "en" archive. Levels 0, 1 and 2 get slots 64, 63 and 62
                  // in step 7 and 69, 67 and 71 in step 8, every level gets slot 72 in step 9, and
                  // the archive is closed there.
                  setArchive("en", endRows);
                  switch (TowerDefenseScreen.level) {
                  case 0:
                        startSprite(48, 64);
                        resetSprite(49, 64);
                        break;
                  case 1:
                        startSprite(46, 63);
                        resetSprite(47, 63);
                        break;
                  case 2:
                        startSprite(44, 62);
                        resetSprite(45, 62);
                  }
                  break;
            case 8:
                  switch (TowerDefenseScreen.level) {
                  case 0:
                        startSprite(58, 69);
                        resetSprite(59, 69);
                        break;
                  case 1:
                        startSprite(54, 67);
                        resetSprite(55, 67);
                        break;
                  case 2:
                        startSprite(62, 71);
                        resetSprite(63, 71);
                  }
                  break;
            case 9:
                  startSprite(64, 72);
                  resetSprite(65, 72);
                  closeArchive();
                  break;
            case 10:
                  // Steps 10 to 18 load sprite slots 21 to 29 from the "e" archive. Slot 21+k uses
                  // indices 2k and 2k+1, and the archive is closed after slot 29.
                  setArchive("e", defaultWidths);
                  startSprite(0, 21);
                  resetSprite(1, 21);
                  break;
            case 11:
                  startSprite(2, 22);
                  resetSprite(3, 22);
                  break;
            case 12:
                  startSprite(4, 23);
                  resetSprite(5, 23);
                  break;
            case 13:
                  startSprite(6, 24);
                  resetSprite(7, 24);
                  break;
            case 14:
                  startSprite(8, 25);
                  resetSprite(9, 25);
                  break;
            case 15:
                  startSprite(10, 26);
                  resetSprite(11, 26);
                  break;
            case 16:
                  startSprite(12, 27);
                  resetSprite(13, 27);
                  break;
            case 17:
                  startSprite(14, 28);
                  resetSprite(15, 28);
                  break;
            case 18:
                  startSprite(16, 29);
                  resetSprite(17, 29);
                  closeArchive();
                  break;
            case 19:
                  // The level is loaded only after all fixed sprite sets are in place.
                  TowerDefenseScreen.loadLevel(TowerDefenseScreen.variant);
                  break;
            case 20:
                  // The "t" archive opened here stays open through the default steps, which load
                  // the per-type sprites from it and then close it.
                  setArchive("t", hudOffsets);
                  // Slot 16 is skipped on level 0; slots 17 and 18 load on every level.
                  if (TowerDefenseScreen.level != 0) {
                        startSprite(26, 16);
                        resetSprite(27, 16);
                  }
                  break;
            case 21:
                  startSprite(28, 17);
                  resetSprite(29, 17);
                  break;
            case 22:
                  startSprite(30, 18);
                  resetSprite(31, 18);
                  break;
            case 23:
                  // Places the saved units back on the board.
                  if (TowerDefenseScreen.restored) {
                        // Saved units are read slot by slot until the first slot whose kind is not
                        // 1, or not 8 on levels other than 0, so saved units must be stored
                        // without gaps.
                        for (index = 0; index < 128 && (frameStarts[index + 8] == 1
                                    || TowerDefenseScreen.level != 0 && frameStarts[index + 8] == 8); ++index) {
                              // The blocks of 128 start at offsets 136, 264, 392 and 520 and hold
                              // type, stage, x and y for each saved slot.
                              int type = frameStarts[index + 136];
                              int stage = frameStarts[index + 264];
                              int x = frameStarts[index + 392];
                              int y = frameStarts[index + 520];
                              // A type number at or beyond Map.typeCount is placed with kind 8;
                              // the others are placed with kind 1.
                              if (type >= Map.typeCount) {
                                    Board.placeUnit(index, 8, x, y);
                              } else {
                                    Board.placeUnit(index, 1, x, y);
                              }

                              Board.units[index][2] = type;
                              Board.units[index][3] = stage;
                              Board.units[index][13] = x;
                              Board.units[index][14] = y;
                              // Field 20 receives y as well as field 14.
                              Board.units[index][20] = y;
                              // Board cells are 6 pixels square, so a unit at x 40 and y 25 goes
                              // into column 6, row 4.
                              int column = x / 6;
                              int row = y / 6;
                              Board.cells[row][column] = index;
                              Map.addUnit(Board.units[index]);
                              Board.markCell(frameStarts[index + 392], frameStarts[index + 520]);
                        }

                        // The unit count becomes the first slot that failed the loop test.
                        Board.unitCount = index;
                        TowerDefenseScreen.exitFlag = 1;
                        if (TowerDefenseScreen.level != 0) {
                              // The map is refreshed after restoring only on levels other than 0.
                              Map.refresh(true);
                        }
                  }
                  break;
            default:
                  // From step 24 on, step 24+k loads the sprites for map type k. Sprite slot s
                  // uses indices 2*(s-3) and 2*(s-3)+1, so slot 16 gets 26 and 27, the same pair
                  // step 20 uses.
                  if ((index = animStep2 - 25 + 1) < Map.typeCount) {
                        int frame = 2 * (Map.typeInfo[index][0] - 2 - 1);
                        startSprite(frame, Map.typeInfo[index][0]);
                        resetSprite(frame + 1, Map.typeInfo[index][0]);
                  } else {
                        // Once every type is loaded, the "t" archive is closed and the screen and
                        // board are drawn before the key layout is refreshed.
                        closeArchive();
                        TowerDefenseScreen.drawScreen(screenGraphics);
                        Board.draw(screenGraphics);
                        TowerDefenseScreen.refreshKeyLayout();
                  }
            }

            // The result of advanceStep is what the caller gets back for this step.
            return advanceStep();
      }

}

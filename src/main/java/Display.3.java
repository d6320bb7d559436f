/*
 * Acts as the game's full-screen canvas and the hub for input, timing, background audio and
 * blocking tasks, with nearly all state held in static fields. Key codes are turned into bit masks
 * by looking them up in the rows of flagTable, and the query methods test those bits. tickAll runs
 * as a loop on its own thread and works through stop, pause and play requests left in static
 * fields by other code. runTask drives the shared GameTask until it finishes or times out,
 * repainting every 50 ms. paint chooses what to draw from pendingInput, the pause bit of
 * dirtyFlags, animating and animFrame. The constructor must run first, because it sets instance,
 * keyStamps and the clock that the static methods use.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores its single instance in the static field instance, which runTask uses to
 * repaint.
 */
public final class Display extends Canvas implements Callback, Runnable {
   private static int[] defaultWidths = {0, 18};
   private static int[] mapRows = {0, 12};
   private static String archivePrefix;
   private static String archiveName;
   private static byte statusByte;
   public static int fontHeight;
   private static byte[] dataBlockB;
   private static byte[] dataBlockC;
   private static byte[] audioData;
   private static short[][] bankShorts;
   private static short[][] cellMaps;
   private static RecordStore recordStore;
   private static byte pendingInput = 0;
   /**
    * Indexed by the low 9 bits of a track id; isNewer compares these entries to rank the playing
    * track against a request.
    */
   private static int[] playerLimits;
   private static boolean musicOn;
   private static boolean vibrationOn;
   private static boolean pauseHandled;
   private static boolean busy;
   private static int currentTrack;
   private static Player bgmPlayer;
   private static boolean inputLocked;
   /**
    * Number of plays left for the current track: set from queuedArg when playback starts and
    * decremented each time the player stops.
    */
   private static int cursorX;
   private static int cursorY2;
   private static int bestScore;
   private static boolean callbackDone;
   private static boolean jumpHeld;
   private static boolean pickupHeld;
   /**
    * Id of a queued play request, or -1 if none; livesLeft and comboCounter hold stop and
    * pause-style requests in the same way.
    */
   private static int bestTime;
   private static int queuedArg;
   private static int livesLeft;
   private static int comboCounter;
   private static GameTask currentEffect;
   private static long keyPressed;
   private static long frameAccumulator;
   private static long elapsedTime;
   private static int keyCount;
   private static long[] keyStamps;
   private static long keyReleased;
   private static long keyHeld;
   private static long cameraTimer;
   private static long keyPending;
   private static long fadeTimer;
   private static int keyIndex;
   /**
    * The row index is the bit position in every key mask, and each row lists the key codes that
    * set that bit.
    */
   private static final int[][] flagTable;
   private static Display instance;
   private static long frameTime;
   private static long idleTicks2;
   /**
    * Bit value 2 marks the paused state, in which key presses are not recorded and only a key with
    * mask bit 32 resumes.
    */
   public static int dirtyFlags;
   public static Random random;
   public static int screenWidth;
   public static int screenHeight;
   private static short idleLimit;
   private static LeaderboardLoader cacheManager;
   public static long elapsedTicks;
   public static boolean debugMode;
   public static String playerName;
   private static int enemyCount;
   private static crystaldef midlet;
   private static int activeSlot;
   public static int errorCode;
   private static boolean dirty;
   private static int waitTicks;
   private static long lastFrameTime;
   public static Sprite[] sprites;
   private static Sprite currentMenu;
   private static int cursorPos;
   private static int comboTimer;
   private static int animFrame;
   public static boolean animating2;
   public static Image backgroundImage;
   public static Graphics screenGraphics;
   private static int cameraX;
   private static int blink;
   private static int animStep2;
   private static int animPhase;
   private static boolean animating;
   private static boolean initialized;
   public static int[] layoutMetrics;
   static SplashScreen activeForm;

   // Sound loop: handles queued stop and play requests until pickupHeld is cleared.
   public static void tickAll() {
      // Another thread ends the loop by clearing pickupHeld; the current pass, including its
      // sleep, still finishes first.
      pickupHeld = true;

      do {
         if (livesLeft >= 0) {
            int stopTrack = livesLeft;
            if (currentTrack == stopTrack) {
               if (bgmPlayer != null && bgmPlayer.getState() == Player.STARTED) {
                  stopPlayer();
               } else {
                  cursorX = 0;
               }
            }

            // Drops a queued play of the same id, so a stop and a play of one track in the same
            // pass do not restart it.
            if (livesLeft == bestTime) {
               bestTime = -1;
            }

            livesLeft = -1;
         }

         if (comboCounter >= 0) {
            int pauseTrack = comboCounter;
            // Applies only when the request names the current track: one play is kept if the
            // player is running, otherwise none.
            if (currentTrack == pauseTrack) {
               if (bgmPlayer != null && bgmPlayer.getState() == Player.STARTED) {
                  cursorX = 1;
               } else {
                  cursorX = 0;
               }
            }

            if (comboCounter == bestTime) {
               bestTime = -1;
            }

            comboCounter = -1;
         }

         queued: {
            if (bestTime >= 0) {
               int track = bestTime;
               int loops = queuedArg;
               bestTime = -1;
               if (pauseHandled) {
                  // while paused only music requests are remembered for later
                  if ((track & 0x8000) != 0) {
                     cursorY2 = track;
                     bestScore = loops;
                  }
               } else if ((track >> 13 & 3) <= 0) {
                  // A stopped player with no plays left is released before a new request is
                  // handled.
                  if (bgmPlayer != null && bgmPlayer.getState() != Player.STARTED && cursorX == 0) {
                     resetPlayer();
                  }

                  boolean isMusic = (track & 0x8000) != 0;
                  // Music (bit 0x8000) needs musicOn and everything else needs vibrationOn; for
                  // example, 0x8005 is dropped while musicOn is false.
                  if ((!isMusic || musicOn) && (isMusic || vibrationOn)) {
                     if (bgmPlayer != null) {
                        if (isMusic) {
                           // Running music is kept when its playerLimits entry is at least as
                           // large as the request's, so equal or lower priority cannot interrupt
                           // it.
                           if (bgmPlayer.getState() == Player.STARTED && isNewer(currentTrack, track)) {
                              break queued;
                           }

                           if (currentTrack != track) {
                              resetPlayer();
                           }
                        } else {
                           if (currentTrack == track || isNewer(currentTrack, track)) {
                              break queued;
                           }

                           resetPlayer();
                        }
                     }

                     inputLocked = isMusic;
                     if (currentTrack != track) {
                        playTrack(track);
                     }

                     // Example: loops = 3 gives three plays in total, because the restart below
                     // runs on the 3→2 and 2→1 stops but not on 1→0.
                     cursorX = loops;
                     startPlayback();
                  }
               }
            }
         }

         if (bgmPlayer != null) {
            // --cursorX runs only after the first two tests pass, so the count drops only once the
            // player has actually stopped.
            if (cursorX != 0 && bgmPlayer.getState() != Player.STARTED && --cursorX != 0) {
               try {
                  bgmPlayer.setMediaTime(0L);
               } catch (Throwable ignored) {
               }

               startPlayback();
            }

            if (inputLocked) {
               bgmPlayer.getState();
            }
         }

         // Signals that this pass is done; while jumpHeld is true the thread stays parked in 20 ms
         // sleeps until keyPressed clears it on resume, and leaves only through leaveIdle.
         callbackDone = true;

         do {
            try {
               Thread.sleep(20L);
            } catch (Exception ignored) {
            }
         } while (jumpHeld || !leaveIdle());

         callbackDone = false;
      } while (pickupHeld);
   }

   /**
    * Clears callbackDone only while jumpHeld is unset; the class lock keeps waitForCallback from
    * setting jumpHeld in between, so it never returns while this thread runs on.
    */
   private static synchronized boolean leaveIdle() {
      if (jumpHeld) {
         return false;
      }

      callbackDone = false;
      return true;
   }

   public static void setAudioFlags(boolean music, boolean vibration) {
      clearInputState();
      musicOn = music;
      vibrationOn = vibration;
   }

   private static boolean isNewer(int playing, int requested) {
      // True when the playing track's limit is greater than or equal to the requested one's; ids
      // are masked to 0–511 before indexing.
      return playerLimits[playing & 511] >= playerLimits[requested & 511];
   }

   public static boolean runNamed(String key) {
      return runTask(key, (byte[])null);
   }

   public static boolean runTask(String key, byte[] payload) {
      GameTask task = currentEffect;
      task.message = null;
      // remainingMillis takes the timeout set by the previous call; the 30000 assigned below
      // applies from the next call onward.
      GameTask.remainingMillis = GameTask.timeoutMillis;
      GameTask.stepCount = 0;
      GameTask.progress = 0;
      task.phase = 1;
      task.init();
      task.mode = 1;
      GameTask.key = key;
      GameTask.payload = payload;
      GameTask.timeoutMillis = 30000L;
      tickClock();

      // Phase 6 means success and phase 5 means failure or cancel; a remainingMillis of 0 turns
      // the countdown off, because the && stops before the subtraction.
      while (currentEffect.phase != 6 && currentEffect.phase != 5) {
         long elapsed = tickClock();
         GameTask running = currentEffect;
         // Elapsed wall time is subtracted on each pass; with 50 ms sleeps, a budget of 30000 runs
         // out after about 600 passes.
         if (GameTask.remainingMillis != 0L && (GameTask.remainingMillis -= elapsed) <= 0L) {
            GameTask.remainingMillis = 0L;
            running.cancel();
            running.cancelled = true;
            running.phase = 5;
            running.mode = 2;
            (new Thread(running)).start();
         }

         if (debugMode) {
            currentEffect.cancel();
            return false;
         }

         // Input is cleared on every pass, so keys pressed while the task runs have no effect once
         // it returns.
         clearSession();
         // activeSlot cycles 0, 1, 2, 0 on each 50 ms pass, just before the repaint.
         activeSlot = ++activeSlot % 3;
         instance.repaint();
         instance.serviceRepaints();

         try {
            Thread.sleep(50L);
         } catch (Exception ignored) {
         }
      }

      if (currentEffect.phase == 6) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Hands the result over once and clears it, so a second call returns null until a task produces
    * new output.
    */
   public static byte[] takeOutput() {
      byte[] output = GameTask.output;
      GameTask.output = null;
      return output;
   }

   /**
    * Collects bits from every row that contains keyCode; a code listed in rows 0 and 3 yields
    * 0b1001 = 9, and an unknown code yields 0.
    */
   private static long keyMask(int keyCode) {
      long mask = 0L;

      for(int row = 0; row < flagTable.length; ++row) {
         for(int column = 0; column < flagTable[row].length; ++column) {
            if (flagTable[row][column] == keyCode) {
               mask |= 1L << row;
            }
         }
      }

      return mask;
   }

   /**
    * Releasing clears the bits from keyPressed and adds them to keyHeld; codes not in flagTable
    * change nothing.
    */
   private static void releaseKey(int keyCode) {
      long mask;
      if ((mask = keyMask(keyCode)) == 0L) {
         return;
      }

      keyPressed &= ~mask;
      keyHeld |= mask;
   }

   /**
    * A key code of 0 and codes that map to no row are ignored completely.
    */
   public final void keyPressed(int keyCode) {
      if (keyCode != 0) {
         long mask;
         if ((mask = keyMask(keyCode)) != 0L) {
            if ((dirtyFlags & 2) != 2) {
               keyPressed |= mask;
               frameAccumulator |= mask;
            } else if ((mask & 32L) != 0L && (dirtyFlags & 2) == 2) {
               clearSession();
               // Resuming audio: one play is used up as the player is recreated and started, the
               // sound thread is let go by clearing jumpHeld, and any music request remembered
               // during the pause is queued again.
               if (pauseHandled) {
                  busy = true;
                  pauseHandled = false;
                  if (cursorX != 0) {
                     --cursorX;
                     createPlayer();
                     startPlayback();
                  }

                  jumpHeld = false;
                  busy = false;
                  if (cursorY2 >= 0) {
                     queueCommand2(cursorY2, bestScore);
                     cursorY2 = -1;
                  }
               }

               // lastFrameTime and the tickClock call below restart timing, so the time spent
               // paused is not counted as one long frame.
               lastFrameTime = System.currentTimeMillis();
               // Each screen listed here has its selectedIndex entry set to 2 on resume.
               if (MenuScreen.currentScreen == 1) {
                  MenuScreen.selectedIndex[1] = 2;
               } else if (MenuScreen.currentScreen == 14) {
                  MenuScreen.selectedIndex[14] = 2;
               } else if (MenuScreen.currentScreen == 11) {
                  MenuScreen.selectedIndex[11] = 2;
               } else if (MenuScreen.currentScreen == 29) {
                  MenuScreen.selectedIndex[29] = 2;
               } else if (MenuScreen.currentScreen == 28) {
                  MenuScreen.selectedIndex[28] = 2;
               } else if (MenuScreen.currentScreen == 27) {
                  MenuScreen.selectedIndex[27] = 2;
               } else if (MenuScreen.currentScreen == 26) {
                  MenuScreen.selectedIndex[26] = 2;
               } else if (MenuScreen.currentScreen == 3) {
                  MenuScreen.selectedIndex[3] = 2;
               }

               // dirtyFlags ends as 5 (bits 1 and 4), which clears the pause bit 2.
               dirtyFlags = 1;
               dirtyFlags = 5;
               tickClock();
            }

         }
      }
   }

   public final void keyReleased(int keyCode) {
      releaseKey(keyCode);
   }

   private static void resetHeldKeys() {
      // Clears the tapped, held, pending and released bitsets, but not keyPressed or
      // frameAccumulator.
      elapsedTime = 0L;
      cameraTimer = 0L;
      keyPending = 0L;
      keyReleased = 0L;

      for(int row = 0; row < 32; ++row) {
         if (0L != 0L) {
            for(int column = 0; column < flagTable[row].length; ++column) {
               releaseKey(flagTable[row][column]);
            }
         }
      }

   }

   /**
    * Clears every key bitset so no press carries over, and stamps fadeTimer with the current time.
    */
   public static void clearSession() {
      frameAccumulator = 0L;
      elapsedTime = 0L;
      keyHeld = 0L;
      cameraTimer = 0L;
      keyPressed = 0L;
      keyPending = 0L;
      fadeTimer = System.currentTimeMillis();
   }

   /**
    * Each query tests one bitset against a mask built from flagTable row bits; for example,
    * isTapped(1L << 5) tests row 5.
    */
   public static boolean isTapped(long mask) {
      return (elapsedTime & mask) != 0L;
   }

   public static boolean isHeldDown(long mask) {
      return (cameraTimer & mask) != 0L;
   }

   public static boolean isPressed(long mask) {
      return (keyPressed & mask) != 0L;
   }

   public static boolean isPending(long mask) {
      return (keyPending & mask) != 0L;
   }

   protected Display() {
   }

   /**
    * Reads c.p: three bytes are skipped and a short is read, and a nonzero value replaces the
    * default idleLimit of 2000; any failure keeps 2000.
    */
   public Display(crystaldef owner) {
      midlet = owner;
      instance = this;
      idleLimit = 2000;

      try {
         DataInputStream stream = openResource("c.p");
         try {
            stream.readByte();
            stream.readByte();
            stream.readByte();
            short limit;
            if ((limit = stream.readShort()) != 0) {
               idleLimit = limit;
            }
         } finally {
            stream.close();
         }
      } catch (Throwable ignored) {
      }

      random = new Random();
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // keyStamps gets one slot per flagTable row, and keyCount keeps that row count.
      keyStamps = new long[keyCount = flagTable.length];
      recordStore = openStore("cdrms");
      // Primes idleTicks2 so that the first tickClock call in runTask or on resume measures a real
      // interval.
      tickClock();
      dirtyFlags |= 4;
      initialized = false;
      dirty = false;
      dirtyFlags &= ~4;
   }

   // Returns the milliseconds passed since the previous call.
   private static long tickClock() {
      // Example: with a previous stamp of 1000 and a current time of 1050 it returns 50; before
      // any call idleTicks2 is 0, so the result is the full current time.
      long elapsed = (frameTime = System.currentTimeMillis()) - idleTicks2;
      idleTicks2 = frameTime;
      return elapsed;
   }

   public static void quit() {
      try {
         stopGame();
         midlet.notifyDestroyed();
      } catch (Exception ignored) {
      }

   }

   /**
    * The leading slash resolves the name from the root of the crystaldef class's resources; a
    * missing resource becomes an IOException.
    */
   private static DataInputStream openResource(String name) throws IOException, ClassNotFoundException {
      String path = "/" + name;
      InputStream resource;
      if ((resource = Class.forName("crystaldef").getResourceAsStream(path)) == null) {
         throw new IOException("File not found: " + path);
      } else {
         return new DataInputStream(resource);
      }
   }

   public final void paint(Graphics graphics) {
      // Checks run in priority order: pendingInput, then the pause bit, then the loading
      // animation, then the animFrame states.
      synchronized (graphics) {
         if (pendingInput != 0) {
            drawFrame(graphics, 47, 61, 62);
         } else if ((dirtyFlags & 2) == 2) {
            drawFrame(graphics, 40, 67, 67);
         } else {
            if (animating) {
               graphics.setClip(0, 0, screenWidth, screenHeight);
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               // Example: animStep2 3, animPhase 10 and width 240 give x = 72; the sprite frame
               // alternates between 24 and 25 on even and odd steps.
               int progressX = animStep2 * screenWidth / animPhase;
               short spriteHeight = sprites[74].heights[24];
               sprites[74].draw(graphics, 24 + animStep2 % 2, progressX, screenHeight - (spriteHeight << 1), 0);
               drawLoading(graphics, 69, screenWidth >> 1, screenHeight - (spriteHeight << 1), animStep2);
            } else {
               switch(animFrame) {
               case 0:
                  graphics.setClip(0, 0, screenWidth, screenHeight);
                  graphics.setColor(16777215);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
                  break;
               case 20:
                  graphics.drawImage(backgroundImage, 0, 0, 0);
                  MenuScreen.paint(graphics);
                  break;
               case 30:
                  if (currentMenu != null && comboTimer <= 2) {
                     graphics.setColor(16777215);
                     graphics.fillRect(0, 0, screenWidth, screenHeight);
                     currentMenu.draw(graphics, comboTimer, screenWidth >> 1, screenHeight >> 1, 0);
                     short frameWidth = currentMenu.widths[comboTimer];
                     short frameHeight = currentMenu.heights[comboTimer];
                     // fade alternates direction every 300 ticks
                     int fadingOut = (cameraX / 300 & 1) == 0 ? 1 : 0;
                     int alpha = cameraX % 300;
                     if (fadingOut != 0) {
                        alpha = 300 - alpha;
                     }

                     // Clamped so that alpha << 24 stays within the 8-bit alpha byte; an alpha of
                     // 300 would spill out of it.
                     if (alpha > 254) {
                        alpha = 254;
                     }

                     // Adds a 2-pixel margin around the centred frame and puts alpha in the top
                     // byte of a white ARGB colour.
                     drawTiledImage(graphics, (screenWidth >> 1) - (frameWidth >> 1) - 2, (screenHeight >> 1) - (frameHeight >> 1) - 2, frameWidth + 4, frameHeight + 4, alpha << 24 | 16777215);
                  }
                  break;
               case 50:
                  graphics.setClip(0, 0, screenWidth, screenHeight);
                  graphics.drawImage(backgroundImage, 0, 0, 0);
                  loadFrames(0);
                  // The box is lines + 1 font rows tall and sits on layoutMetrics[2], with a
                  // second fill inset by 1 pixel that leaves a border.
                  int lines = countLines(103, layoutMetrics[1] - 2);
                  graphics.setColor(12431506);
                  graphics.fillRect(0, layoutMetrics[2] - (lines + 1) * fontHeight, layoutMetrics[1], (lines + 1) * fontHeight);
                  graphics.setColor(10918264);
                  graphics.fillRect(1, layoutMetrics[2] - (lines + 1) * fontHeight + 1, layoutMetrics[1] - 2, (lines + 1) * fontHeight - 2);
                  drawEntryClipped(graphics, 103, 1, layoutMetrics[2] - lines * fontHeight - fontHeight / 2 + 1, layoutMetrics[1] - 2, lines * fontHeight, 0, 17);
                  loadFrames(257);
                  int hintLines = countLines(39, 10 * layoutMetrics[1] / 12);
                  // The hint entry 39 is drawn only while blink is positive.
                  if (blink > 0) {
                     drawEntryClipped(graphics, 39, layoutMetrics[1] / 12, 2 * (layoutMetrics[2] - 2 * fontHeight - 1 - layoutMetrics[23] - fontHeight) / 3 + sprites[78].heights[0], 10 * layoutMetrics[1] / 12, hintLines * fontHeight, 0, 3);
                  }
                  break;
               case 70:
                  TowerDefenseScreen.paintGame(graphics);
                  break;
               case 80:
                  // tall compares layoutMetrics[2] against [26], screen 1 uses [28] instead, and
                  // the listed screens always force false.
                  boolean tall = layoutMetrics[2] >= layoutMetrics[26];
                  int screen;
                  if ((screen = MenuScreen.currentScreen) != 2 && screen != 50 && screen != 55 && screen != 30 && screen != 32 && screen != 33 && screen != 34 && screen != 35) {
                     if (screen == 1) {
                        tall = layoutMetrics[2] >= layoutMetrics[28];
                     }
                  } else {
                     tall = false;
                  }

                  drawSplash(graphics, tall);
                  MenuScreen.paint(graphics);
                  break;
               case 90:
                  if (!animating2) {
                     drawSplash(graphics, false);
                  }

                  MenuScreen.paint(graphics);
                  break;
               case 102:
                  graphics.drawImage(backgroundImage, 0, 0, 0);
                  loadFrames(1);
                  drawFrame(graphics, 260, 67, 67);
                  break;
               case 104:
                  MenuScreen.paint(graphics);
                  break;
               case 105:
                  int currentScreen = MenuScreen.currentScreen;
                  int selection = MenuScreen.selectedIndex[currentScreen] - 1;
                  drawSplash(graphics, false);
                  loadFrames(257);
                  int margin = layoutMetrics[22] / 2 + layoutMetrics[22] / 4;
                  short headerHeight = sprites[78].heights[1];
                  // The shift binds after the additions, so the whole sum is halved: for example,
                  // (200 + 20 − 15 + 13) >> 1 = 109.
                  int panelY = layoutMetrics[2] + headerHeight - margin + fontHeight >> 1;
                  MenuScreen.paint(graphics, MenuScreen.currentScreen, -1, panelY);
                  short buttonHeight = sprites[76].heights[0];
                  // The whole difference is divided by 4 here, again because >> has lower
                  // precedence than + and −.
                  int gap = layoutMetrics[2] - headerHeight - margin + fontHeight - buttonHeight >> 2;
                  // The clip is one font row high, starting ceil(fontHeight / 2) above the text
                  // line; a fontHeight of 13 starts it 7 pixels above.
                  graphics.setClip(0, headerHeight + gap - (fontHeight / 2 + fontHeight % 2), layoutMetrics[1], fontHeight);
                  drawRepeatedEdge(graphics, sprites[77], 9, 0, layoutMetrics[1], headerHeight + gap, headerHeight + gap);
                  graphics.setClip(0, 0, screenWidth, screenHeight);
                  int textWidth;
                  // The entry index is 214 + level × 4 + selection; for example, level 2 with
                  // selection 1 gives entry 223.
                  if ((textWidth = measureGlyphRun(getEntry(214 + (TowerDefenseScreen.level << 2) + selection))) > layoutMetrics[1]) {
                     // text wider than the screen scrolls to the left and wraps around
                     int scrollX = MenuScreen.scrollOffset;
                     // The text is drawn at the old offset, which then drops by 1 each paint; it
                     // resets to 20 once the text's right end is more than 20 pixels inside the
                     // right edge. With a width of 240 and text 300 wide, that happens once the
                     // offset falls below −79.
                     if (--MenuScreen.scrollOffset + textWidth < layoutMetrics[1] - 20) {
                        MenuScreen.scrollOffset = 20;
                     }

                     drawEntry(graphics, 214 + (TowerDefenseScreen.level << 2) + selection, scrollX + layoutMetrics[68], headerHeight + gap, 6);
                  } else {
                     drawEntry(graphics, 214 + (TowerDefenseScreen.level << 2) + selection, layoutMetrics[1] >> 1, headerHeight + gap, 3);
                  }

                  drawEntry(graphics, 247, layoutMetrics[1] / 2, panelY + (buttonHeight >> 1) + gap, 3);
                  paintHud(graphics);
                  break;
               case 107:
                  drawMenu(graphics);
                  break;
               case 114:
                  if (errorCode != -1) {
                     drawFrame(graphics, errorCode, 67, 65);
                  } else {
                     drawSplash(graphics, false);
                     activeForm.draw(graphics);
                  }
                  break;
               case 115:
                  MenuScreen.paint(graphics);
                  break;
               default:
                  break;
               }

               // The HUD is drawn for states 11–665; state 70 draws it to screenGraphics unless
               // TowerDefenseScreen.state is 16, and error codes 436 and 454 skip it.
               if (animFrame > 10 && animFrame < 666) {
                  if (animFrame == 70 && TowerDefenseScreen.state != 16) {
                     paintHud(screenGraphics);
                  } else if (errorCode != 436 && errorCode != 454) {
                     paintHud(graphics);
                  }
               }
            }
         }
      }
   }
}

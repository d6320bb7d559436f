/*
 * Runs the game's main loop and screen on a MIDP canvas. run() repeats while bit 1 of stateFlags
 * is set: it measures elapsed milliseconds, gathers input, ticks the game or its overlay, then
 * draws and flushes one frame. All state lives in static fields, so pauseGame, restartGame,
 * shutdown and platform callbacks such as hideNotify steer the loop only by editing stateFlags.
 * Drawing goes through drawFrame; text panels go through drawPanel, whose label ids getLabelGlyphs
 * turns into encoded glyph arrays, and the file ends with table-based sine, angle and integer
 * square-root helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {

	public static final int[] RANGE_32 = { 0, 32 };
	public static final int[] RANGE_18 = { 0, 18 };
	public static final int[] RANGE_66 = { 0, 66 };
	public static final int[] TOGGLE_RANGE = { 0, 2 };
	public static final int[] SWITCH_RANGE = { 0, 2 };
	public static final int[] RANGE_16 = { 0, 16 };
	public static String statusText;
	public static int lineHeight;
	public static int fontMode;
	private static byte[] dataBuffer;
	private static int cursorIndex;
	/**
	 * Starts at -1, which no zero-based index can equal.
	 */
	private static int selectedItem = -1;
	private static byte[][][] imageData;
	private static byte[][][] frameData;
	private static int[][] frameOffsets;
	public static short[][] pageTable;
	/**
	 * Shared by the draw and tick paths with the other static fields below; none of them is
	 * synchronized.
	 */
	private static int scrollOffset = 0;
	public static boolean pauseEnabled;
	/**
	 * Any non-zero value makes drawFrame show the HUD page and makes run() call updateSaveState
	 * instead of tick.
	 */
	public static byte overlayMode = 0;
	private static int pendingValue;
	private static int pointerX;
	private static int pointerY;
	private static boolean redrawPending;
	public static boolean musicPlaying;
	/**
	 * keysPressed collects input for the frame in progress; run() copies it into lastKeysPressed
	 * and clears it once per frame, and the released pair follows the same rule.
	 */
	public static long keysPressed;
	public static long lastKeysPressed;
	public static long keysReleased;
	public static long lastKeysReleased;
	private static int idleTicks;
	public static MainCanvas instance;
	public static boolean limitFrameRate;
	private static long frameTime;
	private static long lastFrameTime;
	// bit 1: running, bit 2: paused, bit 4: in game, bit 8: waiting for pause
	public static int stateFlags;
	private static Graphics screenGraphics;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Milliseconds between two frames that count as a stall; zero or less turns the check off, and
	 * then hideNotify pauses at once instead.
	 */
	public static short pauseTimeout;
	/**
	 * The value 1 makes drawFrame draw nothing.
	 */
	private static byte loadingState;
	// sine values for every second degree from 0 to 90, scaled by 1000
	private static final short[] SINE_TABLE;
	public static boolean optionToggled;
	public static String customText;
	public static String pendingMessage;
	public static boolean confirmChoice;
	public static int displayNumber;
	private static int waitCounter;
	public static int[][] gridData;
	public static crystaldef midlet;
	/**
	 * Cycles through 0, 1 and 2 via advancePhase.
	 */
	private static int phase;
	public static boolean actionPending;
	public static boolean showHints;
	public static String[] textLines;
	/**
	 * -1 turns play-time tracking off in updatePlayTime and accumulatePlayTime.
	 */
	public static long playTimeSeconds;
	public static long playTimeStamp;
	public static int frameCount;
	/**
	 * Pixel offset of the scrolling text in drawPanel; reset to zero once all lines have scrolled
	 * past.
	 */
	public static int textScroll;
	private static int tickCounter;
	public static int selection;
	public static boolean keyHeld;
	public static int[] layout;
	public static int[][] slots;
	public static int variantCode;
	public static int offsetX;
	public static int offsetY;

	/**
	 * Checks run in a fixed priority, and the first match wins: platform launched or loading state
	 * 1 draws nothing, an overlay beats the pause screen, and the pause screen beats normal
	 * painting.
	 */
	private static void drawFrame(Graphics graphics) {
		Graphics gfx = graphics;
		if (isPlatformLaunched())
			return;
		if (loadingState == 1)
			return;
		if (overlayMode != 0) {
			drawHud(gfx);
			return;
		}
		if ((stateFlags & 2) == 2) {
			drawTitleBar(gfx);
			return;
		}
		paintCurrent(gfx);
	}

	public final void run() {
		while ((stateFlags & 1) == 1) {
			frameCount++;
			try {
				if (isPlatformLaunched()) {
					exitMidlet();
					return;
				}
				// While paused, the loop only redraws every 100 ms. It skips timing and input, so
				// frameTime and lastFrameTime stay frozen.
				if ((stateFlags & 2) == 2) {
					Thread.sleep(100L);
					drawFrame(screenGraphics);
					instance.flushGraphics();
					continue;
				}
			} catch (Exception exception) {
			}
			frameTime = System.currentTimeMillis();
			// On the first frame lastFrameTime is still zero; copying frameTime makes the first
			// delta 0 instead of the whole epoch.
			if (lastFrameTime == 0L)
				lastFrameTime = frameTime;
			long l = frameTime - lastFrameTime;
			// A delta longer than pauseTimeout means the app stalled or was suspended while in
			// game, so it pauses rather than running a huge tick.
			if (pauseTimeout > 0 && (stateFlags & 4) == 4 && l > pauseTimeout)
				pauseGame();
			// Caps the frame rate at about one frame per 65 ms, for example sleeping 45 ms after a
			// 20 ms frame. The clock is read again afterwards, but a wake-up 3.5 s or more after
			// frameTime is ignored, so an oversleep does not widen the delta.
			if (limitFrameRate && l < 65L) {
				try {
					Thread.sleep(65L - l);
				} catch (Exception _ex) {
				}
				long now;
				if ((now = System.currentTimeMillis()) - frameTime < 3500L)
					frameTime = now;
				l = frameTime - lastFrameTime;
			}
			// Limits one tick to at most four seconds of game time, whatever gap the clock
			// reports.
			if (l > 4000L)
				l = 4000L;
			// Input must be gathered before the snapshots below, because lastKeysPressed and
			// lastKeysReleased are what this frame's logic reads.
			updateInput();
			lastFrameTime = frameTime;
			lastKeysPressed = keysPressed;
			keysPressed = 0L;
			updateKeyTimers();
			lastKeysReleased = keysReleased;
			keysReleased = 0L;
			if (overlayMode != 0) {
				updateSaveState();
			} else if ((stateFlags & 2) != 2) {
				// The local _count is never read.
				int _count = 0;
				tick(l);
			}
			applyKeyMask();
			// Bit 8 asks the loop to stop at this point until another caller sets the paused bit;
			// it polls every millisecond, then restarts play-time measurement from the moment of
			// pausing.
			if ((stateFlags & 8) == 8) {
				while ((stateFlags & 2) != 2)
					try {
						Thread.sleep(1L);
					} catch (Exception exception) {
					}
				updatePlayTime();
			}
			openPlatformUrl();
			// Checked again because tick or shutdown may have cleared the running bit during this
			// frame.
			if ((stateFlags & 1) == 1) {
				drawFrame(screenGraphics);
				instance.flushGraphics();
			}
		}
	}

	public final void hideNotify() {
		// With a positive timeout, pausing is left to the stall check in run() instead.
		if (pauseTimeout <= 0)
			pauseGame();
	}

	public static void pauseGame() {
		// Input is cleared even when none of the pause conditions hold.
		clearInputState();
		if ((stateFlags & 4) == 4 && pauseEnabled) {
			// Pauses only while running, not already paused and not waiting for a pause; music
			// stops, and the time played so far is folded into playTimeSeconds.
			if ((stateFlags & 1) == 1 && (stateFlags & 2) != 2 && (stateFlags & 8) != 8) {
				stateFlags |= 2;
				shutdownMusic();
				updatePlayTime();
			}
		}
	}

	private static void restartGame() {
		// Does nothing unless paused; afterwards stateFlags is exactly running plus in game (5),
		// so the pause and wait bits are dropped.
		if ((stateFlags & 2) == 2) {
			clearInputState();
			System.gc();
			recoverDevice();
			System.gc();
			// Restarting the play-time stamp here keeps time spent paused out of playTimeSeconds.
			resetTimer();
			stateFlags = 1;
			stateFlags |= 4;
			elapsedMillis();
		}
	}

	public static void shutdown() {
		if ((stateFlags & 1) == 1) {
			if (musicPlaying)
				stopMusic();
			accumulatePlayTime();
			// Clearing every bit makes run() leave its loop at the next check.
			stateFlags = 0;
		}
	}

	private static void openMenu() {
		new GameLoop(instance);
	}

	/**
	 * Draws and flushes at once on the calling thread, outside the frame timing of run().
	 */
	public static void redrawScreen() {
		drawFrame(screenGraphics);
		instance.flushGraphics();
	}

	public static final int cosDegrees(int degrees) {
		// Shifts by 90 degrees; negative results are left to sinDegrees, so cosDegrees(120) asks
		// for sinDegrees(-30).
		return sinDegrees(90 - degrees);
	}

	// sine scaled by 1000, looked up per quadrant
	public static int sinDegrees(int degrees) {
		int angle;
		// Java's % keeps the dividend's sign, so -30 % 360 is -30 and needs the added 360 to
		// become 330.
		if ((angle = degrees % 360) < 0)
			angle += 360;
		if (angle < 90)
			return SINE_TABLE[angle / 2];
		if (angle < 180) {
			angle -= 90;
			return -SINE_TABLE[(90 - angle) / 2];
		}
		if (angle < 270) {
			angle -= 180;
			return -SINE_TABLE[angle / 2];
		}
		angle -= 270;
		return SINE_TABLE[(90 - angle) / 2];
	}

	// direction of the vector (x, y) in degrees, with two degree steps
	public static int angleOf(int x, int y) {
		// The zero vector has no direction and returns 0.
		if (x == 0 && y == 0)
			return 0;
		// Negative y is mirrored to 360 minus the angle and negative x to 180 minus it, so the
		// search below only sees x >= 0 and y >= 0.
		if (y < 0)
			return 360 - angleOf(x, -y);
		if (x < 0)
			return 180 - angleOf(-x, y);
		int angle = 0;
		// The share of the squared length that lies along x, scaled by 1000; for (3, 4) that is
		// 1000 * 9 / 25 = 360.
		long ratio = 1000 * x * x / (x * x + y * y);
		for (int index = 0; index < SINE_TABLE.length; index++) {
			// Stops at the first index whose squared table value, scaled back to 1000, is at most
			// the ratio; the answer is twice that index.
			if (ratio >= SINE_TABLE[index] * SINE_TABLE[index] / 1000) {
				angle = index * 2;
				break;
			}
		}
		return angle;
	}

	// bitwise integer square root, -1 for values above 2^30
	public static int integerSqrt(int value) {
		if (value > 1073741824)
			return -1;
		int bit = 4;
		int result = 0;
		// Shifts bit up by powers of four until it is at least value; it is already 16 before the
		// first comparison.
		while (value > (bit <<= 2)) {
		}
		// Builds the root one bit at a time from the top. For 10: bit 16 is too big, bit 4 takes 4
		// (leaving 6, result 4), bit 1 takes 5 (leaving 1, result 3), giving 3.
		do {
			int candidate = bit + result;
			result >>= 1;
			if (candidate <= value) {
				value -= candidate;
				result |= bit;
			}
		} while ((bit >>= 2) > 0);
		return result;
	}

	private static void drawTitleBar(Graphics graphics) {
		drawFrameAt(graphics, 40, 65, 65);
	}

	private static void resetFlags() {
		keyHeld = false;
		actionPending = false;
		// -5 is ~4 and clears only the in-game bit.
		stateFlags &= -5;
	}

	private static void updatePlayTime() {
		// The stamp moves on even when tracking is off, so turning it on later does not count the
		// time before.
		long now = System.currentTimeMillis();
		if (playTimeSeconds != -1L)
			// clamped between zero and 239999:59 hours
			playTimeSeconds = playTimeSeconds + (now - playTimeStamp) / 1000L < 0L ? 0L
					: playTimeSeconds + (now - playTimeStamp) / 1000L > 863999940L ? 863999940L
							: playTimeSeconds + (now - playTimeStamp) / 1000L;
		playTimeStamp = now;
	}

	private static void resetTimer() {
		playTimeStamp = System.currentTimeMillis();
		mapSoftKey();
	}

	private static void accumulatePlayTime() {
		long now = System.currentTimeMillis();
		// Unlike updatePlayTime, it does not clamp the total and does not move playTimeStamp.
		if (playTimeSeconds != -1L)
			playTimeSeconds += (long) (int) ((now - playTimeStamp) / 1000L);
	}

	public static void drawFrameAt(Graphics graphics, int pageIndex, int x, int y) {
		drawFrameAtOpt(graphics, pageIndex, x, y, true);
	}

	public static int drawFrameAtOpt(Graphics graphics, int pageIndex, int x, int y, boolean flag) {
		return drawPanel(graphics, getPage(pageIndex), x, y, flag);
	}

	private static int drawPanel(Graphics graphics, short[] entries, int x, int y, boolean flag) {
		setMenuIcons(x, y);
		// flag chooses font mode 1 when true and 0 when false.
		setFontMode(flag ? 1 : 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// White backdrop, with a gradient toward 0xe1d1b1 over the bottom half.
		fillGradient(graphics, 0, screenWidth, screenHeight / 2, screenHeight, 0xffffff, 0xe1d1b1);
		// The panel spans the middle seven eighths of the width plus a layout[20] margin on each
		// side; at width 240 with layout[20] 4 it starts at x 11 and is 218 wide.
		int left = (screenWidth >> 4) - layout[20];
		int top = screenHeight >> 2;
		int width = screenWidth - (screenWidth >> 3) + 2 * layout[20];
		int maxHeight = screenHeight - (screenHeight >> 1);
		// One line more than the wrapped entries need.
		int count = countEntries(entries, width - 2 * layout[20]) + 1;
		int panelHeight;
		// The panel is at least half the screen tall. When it would not fit above the layout[22]
		// reserve plus one and a half lines, a fixed-height scrolling panel is used instead.
		if ((panelHeight = maxHeight >= count * lineHeight ? maxHeight : count * lineHeight) > (screenHeight
				- layout[22] - 3 * lineHeight / 2)) {
			int listHeight = screenHeight - layout[22] - 3 * lineHeight / 2;
			// Moves the panel up so its bottom stays above the layout[22] reserve.
			if (top + listHeight > screenHeight - layout[22])
				top = screenHeight - layout[22] - listHeight;
			drawPanelFrame(graphics, left, top, width, listHeight);
			// text taller than the panel scrolls up one pixel per frame
			if (listHeight + textScroll < (count + 1) * lineHeight) {
				textScroll++;
				// Clips half a line inside the frame so scrolled text does not draw over its
				// edges.
				graphics.setClip(0, top + lineHeight / 2, screenWidth, listHeight - lineHeight);
				drawLinesFromSource(graphics, entries, left + layout[20], (top + lineHeight) - textScroll,
						width - 2 * layout[20], listHeight, 0, 3);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else
				textScroll = 0;
		} else
			drawListPanel(graphics, entries, left, top, width, panelHeight);
		// Icons are skipped in states 114 and 80 unless an overlay is showing.
		if ((getState() != 114) && (getState() != 80) || overlayMode != 0) {
			paintIcons(graphics);
		}
		// Returns the panel's top, which may have been moved up to fit.
		return top;
	}

	private static void drawListPanel(Graphics graphics, short[] entries, int x, int y, int width, int height) {
		// Same bottom clamp as the scrolling path in drawPanel.
		if (y + height > screenHeight - layout[22])
			y = screenHeight - layout[22] - height;
		drawPanelFrame(graphics, x, y, width, height);
		drawLinesFromSource(graphics, entries, x + layout[20], y, width - 2 * layout[20], height, 0, 3);
	}

	/**
	 * Turns a label id into glyphs. Some cases return a page at once; cases that set text reach
	 * label = text after the switch; cases that set label and break done skip that step. Unknown
	 * ids give empty text.
	 */
	private static short[] getLabelGlyphs(int labelId) {
		String label = "";
		done: {
			String text = "";
			switch (labelId) {
			case 0:
				return getPage(41);

			case 1:
				text = "5";
				break;

			case 2:
				text = "*";
				break;

			case 3:
				text = "";
				break;

			case 4: {
				String version = "";
				try {
					// getAppProperty returns null for an absent key, so trim throws and the catch
					// keeps the default.
					version = ((MIDlet) midlet).getAppProperty("MIDlet-Version").trim();
				} catch (Exception _ex) {
				}
				boolean hasInternal = true;
				String internalVersion = null;
				try {
					internalVersion = ((MIDlet) midlet).getAppProperty("Internal-Version").trim();
				} catch (Exception _ex) {
					hasInternal = false;
				}
				// A non-empty Internal-Version is appended after a comma, so versions A and B give
				// "A, B"; otherwise only the MIDlet version is shown.
				text = hasInternal && internalVersion.length() > 0 ? new StringBuffer()
						.append(version).append(", ").append(internalVersion)
						.toString()
						: version;
				break;
			}

			case 8:
				// variantCode minus 1063 picks a one-letter prefix for the first slot's number
				// plus one; an unlisted variant leaves the label empty through break done.
				if (variantCode - 1063 == 0)
					text = new StringBuffer().append("W").append(
							slots[0][0] + 1)
							.toString();
				else if (variantCode - 1063 == 1)
					text = new StringBuffer().append("V").append(
							slots[0][0] + 1)
							.toString();
				else if (variantCode - 1063 == 3)
					text = new StringBuffer().append("A").append(
							slots[0][0] + 1)
							.toString();
				else if ((variantCode - 1063 == 2)
						|| (variantCode - 1063 == 4)
						|| (variantCode - 1063 == 6))
					text = new StringBuffer().append("O").append(
							slots[0][0] + 1)
							.toString();
				else if (variantCode - 1063 == 5)
					text = new StringBuffer().append("B").append(
							slots[0][0] + 1)
							.toString();
				else
					break done;
				break;

			case 9:
				// Four pages per slot value; for slot 2 and sub-value 1 the page is 204 + 8 + 1 =
				// 213.
				return getPage(204
						+ slots[0][0] * 4 + slots[0][1]);

			case 10:
				text = new StringBuffer().append("").append(
						slots[0][2] + 1)
						.toString();
				break;

			case 11:
				// Same prefix rule as case 8, applied to the second slot.
				if (variantCode - 1063 == 0)
					text = new StringBuffer().append("W").append(
							slots[1][0] + 1)
							.toString();
				else if (variantCode - 1063 == 1)
					text = new StringBuffer().append("V").append(
							slots[1][0] + 1)
							.toString();
				else if (variantCode - 1063 == 3)
					text = new StringBuffer().append("A").append(
							slots[1][0] + 1)
							.toString();
				else if ((variantCode - 1063 == 2)
						|| (variantCode - 1063 == 4)
						|| (variantCode - 1063 == 6))
					text = new StringBuffer().append("O").append(
							slots[1][0] + 1)
							.toString();
				else if (variantCode - 1063 == 5)
					text = new StringBuffer().append("B").append(
							slots[1][0] + 1)
							.toString();
				else
					break done;
				break;

			case 12:
				return getPage(204
						+ slots[1][0] * 4 + slots[1][1]);

			case 13:
				text = new StringBuffer().append("").append(
						slots[1][2] + 1)
						.toString();
				break;

			case 14:
				text = new StringBuffer().append("").append(
						valueAt(Session.slotId, Records.slotCount() - 1))
						.toString();
				break;

			case 15: {
				Object placeholder = null;
				label = new StringBuffer().append(
						"").append(
						Catalog.entries[Catalog.selected][4] * Progress.percentages[Session.rateIndex]
								/ 100).toString();
				break done;
			}

			case 16:
				return getPage(TextTable.rankPageIds[Progress.rankIndex]);

			case 17:
				label = new StringBuffer().append("")
						.append(Progress.level + 1)
						.toString();
				break done;

			case 18:
				return getPage(Catalog.entries[Catalog.selected][0]);

			case 19:
				return getPage(Catalog.entries[Catalog.selected][0] + 1);

			case 20:
				label = new StringBuffer().append("")
						.append(Session.coins).toString();
				break done;

			case 21:
				label = new StringBuffer().append("")
						.append(Session.ownedCounts[Catalog.selected]).toString();
				break done;

			case 22:
				label = new StringBuffer().append("")
						.append(Progress.points).toString();
				break done;

			case 23:
				text = new StringBuffer().append("[").append(
						getPageText(57)).append(
						" ").append(getPageText(58)).append(" ")
						.append("5").append("]")
						.toString();
				break;

			case 24:
				text = new StringBuffer().append("[").append(
						getPageText(50)).append(
						" ").append(getPageText(58)).append(" ")
						.append("4").append("]")
						.toString();
				break;

			case 25:
				text = new StringBuffer().append("[").append(
						getPageText(51)).append(
						" ").append(getPageText(58)).append(" ")
						.append("6").append("]")
						.toString();
				break;

			case 26:
				text = new StringBuffer().append("[").append(
						getPageText(48)).append(
						" ").append(getPageText(58)).append(" ")
						.append("2").append("]")
						.toString();
				break;

			case 27:
				text = new StringBuffer().append("[").append(
						getPageText(49)).append(
						" ").append(getPageText(58)).append(" ")
						.append("8").append("]")
						.toString();
				break;

			case 28:
				text = new StringBuffer().append("[").append(
						getPageText(68)).append("]").toString();
				break;

			case 29:
				text = "[0]";
				break;

			case 30:
				text = new StringBuffer().append(getPageText(77))
						.append(" [").append("*").append("].").toString();
				break;

			case 31:
				// Records.getValue(28) is one-based here; a slot whose first cell is -1 shows only
				// a line break.
				text = slots[Records.getValue(28) - 1][0] == -1 ? "\n"
						: getPageText(219);
				break;

			case 32:
				// At or past the last stage both cases return page 140 instead of stage data.
				if (Session.stage >= Catalog.stageCount - 1)
					return getPage(140);
				return getPage(Catalog.entries[Catalog.selected][0]);

			case 33:
				if (Session.stage >= Catalog.stageCount - 1)
					return getPage(140);
				label = new StringBuffer().append("").append(
						Catalog.stageValues[Session.stage][Catalog.column * Catalog.columns + 1])
						.toString();
				break done;

			case 35:
				return getPage(Session.itemInfo[Session.itemIndex][0]);

			case 36:
				text = getPageText(80);
				break;

			case 51:
				text = "";
				break;

			case 54:
				return getPage(confirmChoice ? 59 : 60);

			case 55:
				// Shows customText when set, or page 430 when it is null.
				if (customText != null)
					return encodeText(customText);
				return getPage(430);

			case 56:
				if (pendingMessage != null)
					return getPage(431);
				return getPage(430);

			case 58:
				if (optionToggled)
					return getPage(442);
				return getPage(441);

			case 61:
				return getPage(430);

			case 62:
				text = "*";
				break;

			case 63:
				text = new StringBuffer().append("")
						.append(displayNumber).toString();
				break;

			case 64:
				label = new StringBuffer().append("").append(Progress.stats[0][0])
						.toString();
				break done;

			case 65:
				label = new StringBuffer().append("").append(Progress.stats[0][1])
						.toString();
				break done;

			case 66:
				label = new StringBuffer().append("").append(Progress.stats[0][2])
						.toString();
				break done;

			case 67:
				label = new StringBuffer().append("").append(Progress.stats[0][3])
						.toString();
				break done;

			case 68:
				label = new StringBuffer().append("").append(Progress.stats[1][0])
						.toString();
				break done;

			case 69:
				label = new StringBuffer().append("").append(Progress.stats[1][1])
						.toString();
				break done;

			case 70:
				label = new StringBuffer().append("").append(Progress.stats[1][2])
						.toString();
				break done;

			case 71:
				label = new StringBuffer().append("").append(Progress.stats[1][3])
						.toString();
				break done;

			case 72:
				label = new StringBuffer().append("").append(Progress.stats[2][0])
						.toString();
				break done;

			case 73:
				label = new StringBuffer().append("").append(Progress.stats[2][2])
						.toString();
				break done;

			case 74:
				label = new StringBuffer().append("").append(Progress.stats[3][0])
						.toString();
				break done;

			case 75:
				label = new StringBuffer().append("").append(Progress.stats[3][1])
						.toString();
				break done;

			case 76:
				label = new StringBuffer().append("").append(Progress.stats[3][2])
						.toString();
				break done;

			case 77:
				label = new StringBuffer().append("").append(Progress.stats[3][3])
						.toString();
				break done;

			case 78:
				label = new StringBuffer().append("").append(Progress.stats[4][0])
						.toString();
				break done;

			case 79:
				label = new StringBuffer().append("").append(Progress.stats[4][1])
						.toString();
				break done;

			case 80:
				label = new StringBuffer().append("").append(Progress.stats[4][2])
						.toString();
				break done;

			case 81:
				label = new StringBuffer().append("").append(Progress.stats[4][3])
						.toString();
				break done;

			case 82:
				// The stored value is in hundredths, so 1234 shows as "12.34".
				label = new StringBuffer().append(Progress.stats[5][0] / 100).append(".")
						.append(Progress.stats[5][0] % 100).toString();
				break done;

			case 83:
				label = new StringBuffer().append(Progress.stats[5][2] / 100).append(".")
						.append(Progress.stats[5][2] % 100).toString();
				break done;

			case 84:
				label = "\u00b6";
				break done;

			case 85:
				text = getPageText(91);
				break;

			case 86:
				text = getPageText(76);
				break;

			case 87:
				text = showHints ? getPageText(185) : "";
				break;

			case 88:
				text = showHints ? getPageText(186) : "";
				break;

			default:
				text = "";
				break;
			}
			// Only cases that leave the switch by a plain break reach this assignment.
			label = text;
		}
		return encodeText(label);
	}

	private static void drawHud(Graphics graphics) {
		drawFrameAt(graphics, 47, 59, 60);
	}

	private static void advancePhase() {
		phase++;
		// Keeps phase in 0 to 2, wrapping 2 back to 0.
		phase %= 3;
	}
}

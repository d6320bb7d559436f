/*
 * Holds the canvas's shared static state and supplies the low-level resource reading that the rest
 * of the game builds on. Resources live in archive segment files named by a prefix plus a segment
 * number, and each file opens with a table of little-endian int entry sizes. seekEntry and
 * loadEntry place one shared stream at an entry and track its byte position in archivePosition,
 * and the read helpers advance that position as they consume bytes. The font path calls
 * loadCharTable first to read entry 0 of "fn", then loadFont reads a slot's glyph metrics and
 * passes the following entry to a FrameSet, and closeArchive releases the stream after each load.
 * It also reads defaults from "c.p" and can hand the MIDlet-Info-URL to platformRequest.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
	/**
	 * Segment boundaries for the "fn" archive: one segment, file "fn0", holding entries 0 through
	 * 4, which are the character table and two header/data pairs read by loadFont.
	 */
	public static final int[] fnRange = {
		0, 5,
	};
	public static final int[] statOffsets = {
		0, 12,
	};
	/**
     * Pairs passed as the third argument of setArchive. In every call shown, the second element
     * equals setArchive's second argument (0x20 with "t", 0x12 with "e", 0xC with "m", 0x42 with
     * "en", 2 with "s" and "cr", 0x10 with "r"). SLOT_PAIR_G and OFFSETS_2 hold the same values
     * but are separate arrays.
     */
	public static final int[] OFFSETS_32 = {
		0, 32,
	};
	public static final int[] SLOT_PAIR_D = {
		0, 18,
	};
	public static final int[] offsetsC = {
		0, 12,
	};
	public static final int[] SLOT_PAIR_F = {
		0, 66,
	};
	public static final int[] SLOT_PAIR_G = {
		0, 2,
	};
	public static final int[] OFFSETS_2 = {
		0, 2,
	};
	public static final int[] OFFSETS_16 = {
		0, 16,
	};
	public static String archivePrefix;
	public static String entryName;
	/**
	 * Ascending boundaries: segment i holds global entries from entryOffsets[i] up to but not
	 * including entryOffsets[i + 1].
	 */
	public static int[] entryOffsets;
	/**
	 * Index of the segment whose file and size table are loaded, or -1 so the next seek reopens
	 * the file and rereads its header.
	 */
	public static int currentEntry;
	/**
	 * Number of entries in the open segment, which is also the number of ints in its header.
	 */
	public static int entryCount;
	/**
	 * Byte offset of each entry within the segment file, counted from the start of the file,
	 * header included.
	 */
	public static int[] entryPositions;
	public static int[] entrySizes;
	public static InputStream archiveStream;
	/**
	 * Current byte offset of archiveStream within the segment file; every read helper adds what it
	 * consumed so seeks can work out how far to skip.
	 */
	public static int archivePosition;
	private static boolean platformLaunched;
	private static boolean infoUrlFound;
	public static String leaderboardTitle;
	public static String infoUrl;
	/**
	 * Code points in glyph order, so a glyph index is a position here; the last slot holds the '¶'
	 * added by loadCharTable.
	 */
	private static char[] charTable;
	/**
     * Horizontal advance that drawRange applies for a 65534 line-break code instead of drawing a
     * glyph.
     */
	public static byte levelTag;
	public static byte fontSpacing;
	public static int lineHeight;
	public static int capitalMaxWidth;
	public static int cameraX;
	public static int cameraY2;
	public static int maxGlyphHeight;
	private static int bufferX;
	private static int animCount;
	private static int offsetLeft;
	private static byte[] glyphAdvances;
	private static byte[] glyphWidths;
	private static byte[] dataBuffer;
	private static byte[] glyphOffsetY;
	private static byte[] glyphAscents;
	private static short[] glyphSubstitutes;
	private static short[] animFrames;
	private static byte[] animDelay;
	private static byte[] animStep;
	private static FrameSet activeRenderer;
	private static int animTick;
	private static int charSpacing;
	/**
	 * Slot whose glyph state is active, or -1 before any slot has been loaded.
	 */
	private static int currentFont = -1;
	/**
     * Per-font storage indexed by font number: storeFont fills it from the current-font fields and
     * selectFont copies it back into them.
     */
	private static byte[][][] fontByteTables;
	private static short[][][] fontAnimFrames;
	private static byte[][][] fontGlyphOffsets;
	private static int[][] fontParams;
	private static short[][] fontSubstitutes;
	private static FrameSet[] fontRenderers;
	/**
     * templateStrings, expandedStrings and templateIds are parallel arrays indexed by template
     * slot, with templateCount slots in use.
     */
	public static short[][] templateStrings;
	public static short[][] expandedStrings;
	private static short[] templateIds;
	private static short[][] variableTexts;
	/**
	 * Shared by the draw and tick paths with the other static fields below; none of them is
	 * synchronized.
	 */
	private static int templateCount = 0;
	/**
     * Indexed by string id; an entry is null when its bank is not loaded or when the string was
     * moved to the template arrays.
     */
	private static short[][] loadedStrings;
	public static byte currentMode;
	// entries 0-6: pack loaded per bank, 7-13: first string id, 14-20: string count
	private static short[] packOffsets = new short[21];
	/**
     * Five line-break tables; element 0 of each table is the id that findCacheSlot matches
     * against.
     */
	private static short[][] lineBreakTables = new short[5][];
	/**
     * Round-robin pointer to the slot that findCacheSlot evicts when every slot is full.
     */
	private static byte lineCacheCursor;
	/**
	 * The text whose table getLineBreaks keeps under key -1.
	 */
	private static short[] lineBreakText;
	private static int lineGap;
	public static short[][] actorData;
	public static int[] availableIds;
	public static int availableCount;
	public static int[] packIndexes;
	public static boolean needsRedraw;
	
	public static boolean isPaused = false;
	
	/**
	 * Any non-zero value makes drawFrame show the HUD page and makes run() call updateSaveState
	 * instead of tick.
	 */
	public static byte difficulty = 0;
	/**
     * Per-track priority, indexed by the low nine bits of a track id; hasHigherPriority compares
     * two entries.
     */
	private static int[] flags;
	private static byte maxVolume;
	private static boolean isFirstRun;
	private static boolean isReady;
	private static boolean deviceLost;
	private static boolean deviceBusy;
	private static boolean switchingTrack;
	/**
     * Id of the loaded track, or -1 for none; its low nine bits name the resource "a"+n, and bit
     * 15 (0x8000) marks a looping request.
     */
	private static int currentTrack;
	private static Player player;
	private static InputStream soundStream;
	private static boolean isLooping;
	/**
     * Remaining play count for the current track: playTrack sets it, and each end of media takes
     * one off until it reaches zero.
     */
	public static int playsLeft;
	/**
     * A looping request that arrived while the device was lost, kept with playCount so recoverDevice
     * can replay it; -1 means none.
     */
	private static int queuedTrack;
	private static int playCount;
	public static Thread gameThread;
	private static CallbackTask backgroundTask;
	/**
     * Set from the player callback and consumed by musicLoop, so the restart runs on the music
     * thread.
     */
	private static boolean mediaEnded;
	/**
     * True only while musicLoop sits in its idle sleep, which is the point requestPause waits for.
     */
	private static boolean musicIdle;
	private static boolean pauseRequested;
	private static boolean musicRunning;
	/**
     * requestedTrack and requestedPlays form a one-slot play request (track, repeat count) for
     * musicLoop; -1 means the slot is empty. requestedStop is a stop request with the same
     * convention.
     */
	public static int requestedTrack;
	public static int requestedPlays;
	public static int requestedStop;
	public static boolean musicEnabled;
	static HttpFetcher httpFetcher;
	public static int keyMode;
	/**
	 * keysPressed collects input for the frame in progress; run() copies it into lastKeysPressed
	 * and clears it once per frame, and the released pair follows the same rule.
	 */
	public static long elapsedMs;
	public static long lastInputTicks;
	public static long elapsed;
	public static int gameState;
	public static long[] keyTimers;
	public static long pendingTimeB;
	public static long bestTime;
	public static long seenKeys;
	public static long lastInputTime;
	/**
     * Key bitmasks: bit i stands for row i of keyCodes.
     */
	private static long heldKeys;
	private static int animTick2;
	private static long keyMaskBits;
	/**
     * One row per logical key, each row listing the raw key codes that map to it.
     */
	private static final int[][] keyCodes = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
			{-3}, {-4}, {-1}, {-2}, {-32766}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
	public static MainCanvas instance;
	public static boolean running;
	private static long deltaTime;
	private static long lastTickTime;
	/**
     * Bit value 2 switches key presses to restart-only handling and blocks device recovery; the
     * constructor sets bit value 4.
     */
	public static int flagBits;
	private static Graphics backBuffer2;
	public static Random random;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Milliseconds between two frames that count as a stall; zero or less turns the check off, and
	 * then hideNotify pauses at once instead.
	 */
	public static short idleTimeout;
	/**
	 * The value 1 makes drawFrame draw nothing.
	 */
	private static byte keyState;
	// sine values for every second degree from 0 to 90, scaled by 1000
	private static final short[] sinTable;
	private static ApiClient client;
	public static long nextTickTime;
	public static boolean isTouch;
	public static int cursorX;
	private static String baseUrl;
	private static String leaderboardCdn;
	public static boolean connected;
	public static String playerName;
	public static String password;
	public static String contact;
	public static String language;
	public static String urlAbout;
	public static String chatName;
	public static String chatTag;
	public static String chatExtra;
	public static int gameId;
	public static String clientId;
	public static boolean chatEnabled;
	public static Hashtable resourceCache;
	public static int menuIndex;
	/**
     * Index into actionQueue that executeStep reads; every start method sets it to 0 before
     * starting the worker.
     */
	private static int eventCounter;
	/**
     * Request codes for one worker run; hasAction scans it in tick to decide what the finished run
     * meant.
     */
	private static int[] actionQueue;
	/**
     * Rows of code and message id; tick searches the first 64 rows for pendingCommand and
     * dispatches the message id of the first match.
     */
	public static int[][] achievementMap;
	public static crystaldef midlet;
	/**
	 * Cycles through 0, 1 and 2 via advancePhase.
	 */
	private static int animPhase;
	/**
     * -1 unless the CHEAT-WAVE property parses to a number from 1 to 30.
     */
	public static int cheatWave;
	public static int cursorY2;
	public static int ogcFlag;
	public static long frameStartMillis;
	public static boolean inputLocked2;
	/**
     * Used as a message id: -1 means no message is showing, and any other value is drawn by
     * drawForm and dismissed by the 8192 key mask in updateForm.
     */
	public static int lastKey;
	public static int hoverIndex;
	/**
     * Guard for initGameState: once true, later calls return at once, so the one-time setup never
     * repeats.
     */
	public static boolean flipH;
	public static boolean cheatUnlocked;
	public static boolean menuActive;
	public static boolean wasPressed;
	/**
     * Set by splitString to the number of parts it found, 0 when the separator never occurs;
     * parseTimeOffset reads it right after splitting.
     */
	public static int splitCount;
	public static boolean dirtyFlag;
	public static String[] menuLabels;
	public static int[] menuIds;
	public static int bonusB;
	public static boolean hasSave;
	public static String serverUrl;
	/**
     * -1 when the entries-per-chunk property is missing, unparseable or zero, so all three mean
     * unset.
     */
	public static int entriesPerChunk;
	/**
     * Leaderboard maximum from an app property, 100 when it is missing or bad; a positive value
     * makes initGameState allocate the four-slot menuLabels and menuIds.
     */
	public static int fadeTarget;
	/**
     * True when there is no snapshot to restore: beginSession and restoreStats set it, and only
     * saveStats clears it.
     */
	public static boolean statsRestored;
	/**
     * Total play time in seconds; collectStats skips adding the time since lastTickMillis while it
     * holds -1.
     */
	public static long elapsedSeconds;
	/**
	 * -1 turns play-time tracking off in updatePlayTime and accumulatePlayTime.
	 */
	public static long lastTickMillis;
	/**
     * Snapshot of elapsedSeconds taken by saveStats and copied back by restoreStats.
     */
	public static long savedElapsedSeconds;
	/**
     * 32 counters; indices 0–3 are summed, 4–19 keep a maximum and 20–31 hold packed
     * count-and-average values (see mergeStats).
     */
	public static int[] playStats;
	/**
     * Snapshot of the 32 play stats, paired with savedElapsedSeconds.
     */
	public static int[] savedPlayStats;
	public static SpriteSheet[] sprites;
	public static SpriteSheet currentMenu;
	public static int elapsedTicks;
	public static int runLoopFrames;
	public static long frameCounter;
	/**
     * Frame index that drawIntro draws from currentMenu. advanceTimer moves it from 0 to 2, and
     * from 2 to 1 only when cheatUnlocked is set. Values above 2 suppress drawing.
     */
	private static int introPhase;
	/**
	 * Pixel offset of the scrolling text in drawPanel; reset to zero once all lines have scrolled
	 * past.
	 */
	public static int enemyCount;
	/**
     * Pending state code; applyState copies it into enemyCount at the end of a tick.
     */
	private static int bonusCount;
	public static boolean introDone;
	public static Image logoImage;
	public static int bufferWidth;
	public static int bufferHeight;
	public static Graphics backBuffer;
	public static GameScreen gameData;
	public static int startLevel;
	/**
     * Used by advanceTimer as the intro time accumulator, not as a coordinate. It is reset to 0
     * each time the 3000 ms threshold is passed.
     */
	public static int menuX;
	public static boolean gameReady;
	public static int blinkTimer;
	public static boolean vendorMode;
	/**
     * Icon code 65 means no icon on that side; prevLeftIcon and flashTime hold the codes last
     * drawn, so paintIcons can skip unchanged frames in state 70.
     */
	public static int leftIcon;
	public static int rightIcon;
	public static int prevLeftIcon;
	/**
     * Blink counter for the title prompt. drawStatusBar shows the prompt only while it is
     * positive. handleTitleInput sets it to -1 on a press, so the prompt stays hidden until the
     * counter wraps.
     */
	public static int flashTime;
	public static boolean fadeActive;
	public static int fadeType;
	/**
     * Counts from 0 up toward fadeDuration or down toward 0, one unit per updateFade call,
     * depending on fadeType.
     */
	public static int fadeRate;
	public static int fadeDuration;
	public static boolean isScrolling;
	/**
     * Index of the step the active load routine runs next. advanceStep compares it with
     * loadStepCount.
     */
	public static int loadStep;
	public static int loadStepCount;
	public static int cameraSpeed;
	/**
     * While true, paintCurrent draws only the loading bar, and states 50, 70 and 80 run their step
     * sequences instead of normal updates.
     */
	public static boolean isDirty;
	public static boolean isTitleActive;
	public static byte[] deviceId;
	public static int scrollHeight;
	public static boolean isLoadingMap;
	public static int hintTimer;
	/**
     * Pixel width returned by measureWidth for the loading caption. drawLoadingDots adds half of
     * it to the centre x so the dots start at the caption's right edge.
     */
	public static int captionWidth;
	public static boolean gameOver;
	/**
     * Number returned by countEntriesAt in configureList. updateListInput keeps listPosition +
     * listVisibleCount below it when moving forward.
     */
	public static int listEntryCount;
	/**
     * List position moved by updateListInput. configureList resets it to 0 whenever the list
     * identity changes.
     */
	public static int listPosition;
	public static int listVisibleCount;
	/**
     * dialogTextId is the text id drawn in the dialog body; dialogTitleId is the title id,
     * overwritten with the selected index on screens 34 and 35.
     */
	public static int dialogTextId;
	public static int dialogTitleId;
	public static int stageVariant;
	public static int soundToggleTimer;
	/**
     * Stays null until computeLayout runs; every paint path indexes it directly.
     */
	public static int[] layoutMetrics;
	/**
     * Twelve best scores indexed mode * 4 + difficulty; stageCompleted holds a 0/1 completion flag
     * at the same index.
     */
	public static int[] bestScores;
	public static int[] stageCompleted;
	/**
     * One byte per achievement, 1 meaning unlocked; achCounter[0] is a bitmask of played mode/slot
     * pairs and achCounter[1] a count tested against 1000.
     */
	public static byte[] achievementFlags;
	public static int[] achievementCounters;
	/**
     * Milliseconds left for the notice on screen; it starts at 4000 and loses 65 per tick.
     */
	public static int messageTimer;
	/**
     * Ring of 10 queued achievement ids, with -1 marking an empty slot; noticeHead is the read
     * index and noticeTail the write index.
     */
	public static byte[] noticeQueue;
	public static byte noticeHead;
	public static byte noticeTail;
	public static boolean achievementsDirty;
	/**
     * Banner position captured during the middle third of a notice, used as the origin for its
     * exit slide.
     */
	public static int bannerX;
	/**
	 * Flat 198-int buffer for one game save: eight header values, then five columns of 38 entities
	 * each, with the last column ending at 160 + 38 = 198.
	 */
	public static int[] saveBuffer;
	/**
	 * Five ints kept in record 0; saveGame sets index 4 to 1 on the first successful save.
	 */
	public static int[] settingValues;
	/**
	 * Two save slots, each holding world, level and turn, with -1 marking an empty slot; saveGame
	 * fills them when it writes records 4 and 5.
	 */
	public static int[][] dataRows;
	/**
	 * Becomes 1 once the resume record 3 has been written, and is stored as a single byte in
	 * record 0.
	 */
	public static byte resumeSaved;
	public static int globalFlags;
	public static boolean soundOn;
	public static boolean dataLoaded;
	public static boolean debugFlagC;
	public static boolean debugFlagD;
	public static TextInput currentForm;
	/**
     * Holds 525 to 528 while the matching leaderboard is fetched; startLogin sets it to -1 before
     * a run.
     */
	public static int anchorX2;
	public static Vector leaderboardPages;
	/**
	 * Row 0 is a header whose first column holds leaderboardTitleId; the other rows hold name,
	 * ".", score and entry column 4.
	 */
	public static String[][] dialogLines;
	public static Thread audioThread;
	/**
     * Time of the first unlock for each achievement id; a zero entry means none is recorded yet.
     */
	public static long[] timestamps;
	public static int anchorY2;
	public static int anchorZ2;
	public static boolean isSoundReady;

	static {
		int[] extraKeyCodes = {32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775};
		flags = new int[]{10, 10, 10, 10, 10, 10, 10, 10};
		// Default volume, which loadConfig replaces only when the config's first byte is nonzero.
		maxVolume = 100;
		isFirstRun = true;
		isReady = true;
		deviceLost = false;
		deviceBusy = false;
		switchingTrack = false;
		currentTrack = -1;
		isLooping = false;
		queuedTrack = -1;
		mediaEnded = false;
		musicIdle = false;
		pauseRequested = false;
		requestedTrack = -1;
		requestedPlays = 0;
		requestedStop = -1;
		musicEnabled = false;
		elapsedMs = 0L;
		lastInputTicks = 0L;
		elapsed = 0L;
		pendingTimeB = 0L;
		bestTime = 0L;
		seenKeys = 0L;
		lastInputTime = 0L;
		heldKeys = 0L;
		animTick2 = 0;
		running = true;
		lastTickTime = 0L;
		flagBits = 1;
		backBuffer2 = null;
		screenWidth = 128;
		screenHeight = 160;
		keyState = 0;
		sinTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
				809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
				207, 173, 139, 104, 69, 34, 0};
		client = new ApiClient();
		baseUrl = null;
		leaderboardCdn = null;
		connected = false;
		playerName = null;
		password = null;
		contact = null;
		language = null;
		urlAbout = null;
		chatName = null;
		chatTag = null;
		chatExtra = null;
		gameId = 33;
		clientId = "08";
		chatEnabled = false;
		resourceCache = null;
		menuIndex = 0;
		eventCounter = 0;
		actionQueue = null;
		achievementMap = new int[][]{{2000, 512}, {2001, 449}, {2002, 450}, {2003, 451}, {2004, 452}, {3000, 453}, {3001, 454},
				{3002, 455}, {3003, 456}, {3004, 457}, {3005, 458}, {3006, 459}, {3007, 460}, {3008, 461}, {3009, 462},
				{3010, 463}, {3100, 464}, {3102, 465}, {3200, 466}, {3202, 467}, {3203, 468}, {3204, 469}, {3205, 470},
				{3300, 471}, {3302, 472}, {3400, 473}, {3402, 474}, {3403, 475}, {3500, 476}, {3502, 477}, {3503, 478},
				{3504, 479}, {3505, 480}, {3506, 481}, {3507, 482}, {3508, 483}, {3509, 484}, {3600, 485}, {3602, 486},
				{3603, 487}, {3604, 488}, {3605, 489}, {3606, 490}, {3607, 491}, {3608, 492}, {3609, 493}, {3610, 494},
				{4000, 495}, {4001, 496}, {4002, 497}, {4003, 498}, {4004, 499}, {4005, 500}, {6000, 501}, {6001, 502},
				{6002, 503}, {6003, 504}, {6004, 505}, {6005, 506}, {6006, 507}, {6007, 508}, {6008, 509}, {6009, 510},
				{6010, 511}};
		String[] statusTexts = {"Idle", "Resolving DNS...", "Connecting...", "Sending data...", "Recieving data...",
				"Connection error.", "Done."};
		currentForm = null;
		anchorX2 = -1;
		leaderboardPages = null;
		dialogLines = (String[][]) null;
		audioThread = null;
		timestamps = new long[17];
	}

	/**
	 * Resets currentEntry to -1 so the next seek rereads the size table even if the segment index
	 * matches one opened under another prefix.
	 */
	public static void setArchive(String prefix, int totalFiles, int[] splitRanges) {
		MainCanvas.archivePrefix = prefix;
		MainCanvas.entryOffsets = splitRanges;
		currentEntry = -1;
	}
	/**
	 * Close errors are swallowed, so this also runs when no stream is open; clearing currentEntry
	 * makes the next access reopen the file and reread its header.
	 */
	public static void closeArchive() {
		entryPositions = null;
		entrySizes = null;
		try {
			archiveStream.close();
		} catch (Exception e) {
		}

		archiveStream = null;
		System.gc();
		currentEntry = -1;
	}
	/**
	 * Finds the segment holding entryIndex and leaves the stream at that entry's first byte
	 * without reading it. With fnRange {0, 5} and index 3: segment 0, entryCount 5, header 20
	 * bytes, target offset 20 + s0 + s1 + s2 for sizes s0..s2.
	 */
	private static boolean seekEntry(int entryIndex) {
		try {
			int segment = -1;

			for (int i = 0; i < entryOffsets.length - 1; ++i) {
				if (entryIndex >= entryOffsets[i] && entryIndex < entryOffsets[i + 1]) {
					segment = i;
					break;
				}
			}

			// The size table is reread only when the segment changes; within one segment the
			// cached positions are reused.
			if (currentEntry != segment) {
				currentEntry = segment;
				entryCount = entryOffsets[segment + 1] - entryOffsets[segment];
				entryPositions = new int[entryCount];
				entrySizes = new int[entryCount];
				entryName = new StringBuffer().append(archivePrefix).append(currentEntry).toString();
				if (archiveStream != null) {
					archiveStream.close();
					archiveStream = null;
				}

				archiveStream = openResource(entryName);
				// the file starts with a table of entry sizes, one int per entry
				archivePosition = 4 * entryCount;
				// The first entry starts right after the header, so its offset is the header
				// length.
				entryPositions[0] = archivePosition;

				for (int i = 0; i < entryCount; ++i) {
					entrySizes[i] = readIntFrom(archiveStream);
				}

				// Running sum of sizes: each entry begins where the previous one ends.
				for (int i = 1; i < entryCount; ++i) {
					entryPositions[i] = entryPositions[i - 1] + entrySizes[i - 1];
				}
			}

			int local = entryIndex - entryOffsets[currentEntry];
			// A forward target is reached by skipping the gap from the tracked position.
			if (entryPositions[local] > archivePosition) {
				archiveStream.skip((long)(entryPositions[local] - archivePosition));
			} else if (entryPositions[local] < archivePosition) {
				// The stream cannot move backward, so a target behind the current position reopens
				// the file and skips from its start.
				archiveStream.close();
				archiveStream = openResource(entryName);
				archiveStream.skip((long)entryPositions[local]);
			}

			archivePosition = entryPositions[local];
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * On an IOException this returns 0 and does not advance archivePosition.
	 */
	public static byte readByte2() {
		try {
			byte value = (byte)archiveStream.read();
			++archivePosition;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}
	public static short readUnsignedByte() {
		try {
			short value = (short)(archiveStream.read() & 255);
			++archivePosition;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}
	/**
	 * Little-endian, low byte first: bytes 0x34 then 0x12 give 0x1234. Values above 0x7FFF wrap
	 * negative in the short.
	 */
	public static short readShort() {
		try {
			short value = (short)((archiveStream.read() & 255) + ((archiveStream.read() & 255) << 8));
			archivePosition += 2;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}
	/**
	 * Little-endian 32-bit read that adds 4 to archivePosition; returns 0 on an IOException.
	 */
	public static int readInt() {
		try {
			int value = (archiveStream.read() & 255) + ((archiveStream.read() & 255) << 8) + ((archiveStream.read() & 255) << 16) + ((archiveStream.read() & 255) << 24);
			archivePosition += 4;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}

	public static byte[] readBytes(int size) {
		try {
			byte[] buffer = new byte[size];
			// archivePosition grows by the count actually read, smaller than size only at the
			// stream's end.
			archivePosition += readFully(buffer);
			return buffer;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads from archiveStream until buffer is full or the stream ends; returns the count read.
	 */
	private static int readFully(byte[] buffer) throws IOException {
		int done = 0;
		while (done < buffer.length) {
			int n = archiveStream.read(buffer, done, buffer.length - done);
			if (n < 0)
				break;
			done += n;
		}
		return done;
	}

	/**
	 * Uses the same segment lookup and seek as seekEntry, then reads the whole entry.
	 * archivePosition is left at the entry's end, so loading the next entry needs a skip of zero.
	 */
	public static byte[] loadEntry(int index) {
		try {
			int segment = -1;
			for (int i = 0; i < entryOffsets.length - 1; ++i) {
				if (index >= entryOffsets[i] && index < entryOffsets[i + 1]) {
					segment = i;
					break;
				}
			}

			if (currentEntry != segment) {
				currentEntry = segment;
				entryCount = entryOffsets[segment + 1] - entryOffsets[segment];
				entryPositions = new int[entryCount];
				entrySizes = new int[entryCount];
				entryName = new StringBuffer().append(archivePrefix).append(currentEntry).toString();

				if (archiveStream != null) {
					archiveStream.close();
					archiveStream = null;
				}

				archiveStream = openResource(entryName);
				archivePosition = 4 * entryCount;
				entryPositions[0] = archivePosition;

				for (int i = 0; i < entryCount; ++i) {
					entrySizes[i] = readIntFrom(archiveStream);
				}

				for (int i = 1; i < entryCount; ++i) {
					entryPositions[i] = entryPositions[i - 1] + entrySizes[i - 1];
				}
			}

			int local = index - entryOffsets[currentEntry];
			if (entryPositions[local] > archivePosition) {
				archiveStream.skip((long)(entryPositions[local] - archivePosition));
			} else if (entryPositions[local] < archivePosition) {
				archiveStream.close();
				archiveStream = openResource(entryName);
				archiveStream.skip((long)entryPositions[local]);
			}

			byte[] data = new byte[entrySizes[local]];
			readFully(data);
			// Set from the table, not from the read count, so the tracked position assumes the
			// full entry was read.
			archivePosition = entryPositions[local] + entrySizes[local];
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// big-endian unsigned 16-bit value
	private static int readU16At(byte[] buffer, int offset) {
		// Bytes 0x01, 0x02 give 258; the mask keeps the result in 0..65535.
		return ((buffer[offset] & 255) << 8) + (buffer[offset + 1] & 255) & '\uffff';
	}

	// little-endian 32-bit value
	private static int readIntFrom(InputStream stream) {
		try {
			return (stream.read() & 255) + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
		} catch (IOException e) {
			return 0;
		}
	}
	/**
	 * Reads optional overrides from "c.p"; any failure is swallowed and leaves the defaults in
	 * place.
	 */
	private static void loadConfig() {
		byte volume;
		// Reset before the read so a missing or short file leaves the timeout at -1.
		idleTimeout = -1;

		try {
			DataInputStream stream = openResource("c.p");
			try {
				if ((volume = stream.readByte()) != 0) {
					maxVolume = volume;
				}


				// These two bytes are read only to move past them.
				stream.readByte();
				stream.readByte();

				short timeout;
				// DataInputStream.readShort is big-endian, unlike the little-endian archive helpers;
				// zero keeps -1.
				if ((timeout = stream.readShort()) != 0) {
					idleTimeout = timeout;
				}
			
			} finally {
				stream.close();
			}
		} catch (Throwable e) {
		}

	}

	/**
	 * True only after readInfoUrl found a non-blank MIDlet-Info-URL.
	 */
	public static boolean hasInfoUrl() {
		return infoUrlFound;
	}

	private static boolean isPlatformLaunched() {
		return platformLaunched;
	}

	/**
	 * Sends a pending URL once. Clearing it before the request means a failed request is not
	 * retried, and platformLaunched is set even if the call throws.
	 */
	private static void openPlatformUrl() {
		if (leaderboardTitle != null) {
			String url = leaderboardTitle;
			leaderboardTitle = null;

			try {
				platformLaunched = true;
				midlet.platformRequest(url);
				// Pauses briefly after the request; any exception here ends the method quietly.
				Thread.sleep(500L);
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * getAppProperty returns null for an absent property, so trim throws and the catch records
	 * that no URL exists; a blank value leaves the flag unchanged.
	 */
	private static void readInfoUrl() {
		try {
			infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim();

			if (infoUrl.length() > 0) {
				infoUrlFound = true;
			}
		} catch (Exception e) {
			infoUrlFound = false;
		}
	}

	/**
	 * Queues the info URL for openPlatformUrl; does nothing if none was found.
	 */
	public static void requestInfoUrl() {
		if (infoUrlFound) {
			leaderboardTitle = infoUrl;
		}
	}

	/**
	 * The character table must load first because loadFont sizes its glyph arrays by
	 * charTable.length.
	 */
	private static void initTables() {
		loadCharTable();
		fontByteTables = new byte[2][5][];
		fontGlyphOffsets = new byte[2][2][];
		fontAnimFrames = new short[2][1][];
		fontParams = new int[2][6];
		fontSubstitutes = new short[2][];
		fontRenderers = new FrameSet[2];
		currentFont = -1;
	}

	/**
	 * Reads the glyph header for a slot from entry 1 + 2 * slot, so slot 0 uses entries 1 and 2
	 * and slot 1 uses entries 3 and 4. Runs only while fontRenderers[slot] is null.
	 */
	private static void loadFont(int slot) {
		if (fontRenderers[slot] == null) {
			setArchive("fn", 5, fnRange);
			int entry = 1 + slot * 2;
			byte[] payload = loadEntry(entry);
			int pos = 3;
			byte first = payload[0];
			byte second = payload[1];
			levelTag = payload[2];

			// an "FAC" header marks the extended format with animated glyphs
			boolean hasDual = false;
			if (first == 70 && second == 65 && levelTag == 67) {
				hasDual = true;
				first = payload[3];
				second = payload[4];
				levelTag = payload[5];
				// In the extended format the real header bytes follow the three marker bytes, so
				// parsing resumes at offset 6 instead of 3.
				pos = 6;
			}

			// Header layout after the first three bytes: one byte, a u16 static glyph count, a u16
			// animated count only in the extended format, then a u16.
			fontSpacing = payload[pos++];
			animTick = second;
			lineHeight = first;
			bufferX = readU16At(payload, pos);
			pos += 2;

			animCount = 0;
			if (hasDual) {
				animCount = readU16At(payload, pos);
				pos += 2;
			}

			offsetLeft = readU16At(payload, pos);
			pos += 2;

			// Glyph indices read from the payload index these arrays, so each must be below
			// charTable.length.
			int count = charTable.length;
			glyphAdvances = new byte[count];
			glyphWidths = new byte[count];
			glyphOffsetY = new byte[count];
			glyphAscents = new byte[count];
			dataBuffer = new byte[count];
			glyphSubstitutes = new short[count];

			charSpacing = fontSpacing;

			if (animCount > 0) {
				animFrames = new short[animCount * 2];
				animDelay = new byte[animCount * 2];
				animStep = new byte[animCount * 2];
			}
		
			fontByteTables[slot] = new byte[5][];
			fontAnimFrames[slot] = new short[1][];
			fontParams[slot] = new int[6];
			fontGlyphOffsets[slot] = new byte[2][];

			int animIndex = 0;
			// Each static record is 7 bytes: a big-endian u16 glyph index, then five metric bytes.
			// -1 in glyphSubstitutes marks the glyph as not animated.
			for (int i = 0; i < bufferX; i++) {
				int idx = readU16At(payload, pos);
				pos += 2;
				glyphAdvances[idx] = payload[pos++];
				glyphWidths[idx] = payload[pos++];
				glyphOffsetY[idx] = payload[pos++];
				glyphAscents[idx] = payload[pos++];
				dataBuffer[idx] = payload[pos++];
				glyphSubstitutes[idx] = -1;
			}

			// The '¶' sentinel added by loadCharTable is also marked not animated.
			glyphSubstitutes[charTable.length - 1] = -1;

			// Each animated record is 13 bytes: index, three metric bytes, then two 4-byte frames.
			// glyphSubstitutes stores the first frame's position, which grows by 2 per glyph: 0,
			// 2, 4, and so on.
			for (int i = 0; i < animCount; i++) {
				int idx = readU16At(payload, pos);
				pos += 2;
				glyphAdvances[idx] = payload[pos++];
				glyphWidths[idx] = payload[pos++];
				dataBuffer[idx] = payload[pos++];
				glyphSubstitutes[idx] = (short)animIndex;

				for (int f = 0; f < 2; f++) {
					int frame = readU16At(payload, pos);
					pos += 2;
					animFrames[animIndex] = (short)frame;
					animDelay[animIndex] = payload[pos++];
					animStep[animIndex] = payload[pos++];
					animIndex++;
				}
			}

			// Glyphs 0 and 1 take their advance from levelTag and are forced to static, overriding
			// any record for them.
			glyphAdvances[0] = levelTag;
			glyphSubstitutes[0] = -1;
			glyphAdvances[1] = levelTag;
			glyphSubstitutes[1] = -1;

			activeRenderer = new FrameSet();
			// Positions the archive at the entry after the header before FrameSet loads, which is
			// why the archive stays open until after storeFont.
			seekEntry(entry + 1);
			activeRenderer.load();
			activeRenderer.showFrame(0);
			storeFont(slot);
			currentFont = slot;
			computeLetterMetrics();
			// The archive is released only after the renderer has loaded, so the next resource
			// access reopens a file.
			closeArchive();
			System.gc();
		}
	}

	/**
	 * Glyph state is restored only when the slot changes; the spacing is set on every call.
	 */
	private static void setFont(int font, int spacing) {
		if (currentFont != font) {
			selectFont(font);
		}

		currentFont = font;
		charSpacing = spacing;
	}

	private static void useFont(int font) {
		// Spacing for the slot comes from the second element of its fontParams row.
		setFont(font, fontParams[font][1]);
	}

	/**
	 * Entry 0 holds a big-endian u16 count followed by that many u16 code points. The extra final
	 * '¶' makes the table one longer than the count, and the table loads only once.
	 */
	private static void loadCharTable() {
		if (charTable == null) {
			setArchive("fn", 5, fnRange);
			byte[] data = loadEntry(0);
			int pos = 0;
			int count = readU16At(data, pos);
			pos += 2;
			charTable = new char[count + 1];
			charTable[count] = '\u00b6';

			for (int i = 0; i < count; i++) {
				charTable[i] = (char)readU16At(data, pos);
				pos += 2;
			}

			// Closing here means loadFont's later setArchive and loadEntry reopen "fn0" from its
			// header.
			closeArchive();
		}
	}

	/**
	 * Converts the text to glyph codes and draws the whole run, from index 0 through the last
	 * code, limited by maxWidth.
	 */
	private static void drawString(Graphics graphics, String text, int offsetX, int y, int maxWidth) {
		short[] codes = encodeText(text);
		drawRange(graphics, codes, offsetX, y, 0, codes.length - 1, maxWidth);
	}

	/*
	 * Draws text in bitmap fonts and manages localized strings for a game canvas. A string is an array
	 * of glyph indices read per bank from a "PACK<n>" resource. A string holding variable markers is
	 * kept as a template and expanded on demand with variable values, and that expansion is dropped
	 * whenever a variable it references changes. Each font lives in parallel per-font arrays, and
	 * selectFont copies them into the static current-font fields, so drawing and measuring always use
	 * the font selected last. Wrapped drawing uses line-break tables held in five cache slots.
	 * initText must run before any bank is loaded, because it allocates the string and template
	 * arrays.
	 */


    // In encoded text 65535 marks a variable reference (followed by its index), 65534 a line break.
    private static void drawRange(Graphics graphics, short[] text, int x, int y, int from, int to, int anchor) {
        // A range that starts or ends past the array draws nothing.
        if (from >= text.length) {
            return;
        }
        if (to >= text.length) {
            return;
        }
        if ((anchor & 0x40) != 0) {
            y -= animTick;
        } else if ((anchor & 0x20) != 0) {
            y -= lineHeight;
        } else if ((anchor & 2) != 0) {
            y -= lineHeight >> 1;
        }
        if ((anchor & 1) != 0) {
            x -= getWidth(text, from, to) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= getWidth(text, from, to);
        }
        int baseline = y + animTick;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = from; i <= to; i++) {
            int glyph = text[i] & 0xffff;
            if (glyph != 65535) {
                if (glyph != 65534) {
                    drawGlyph(graphics, glyph, x, baseline);
                    x += glyphAdvances[glyph] + charSpacing;
                } else {
                    // Everything is drawn on one row; a line-break code only moves x on by
                    // lineBreakAdvance.
                    x += levelTag;
                }
            }
        }
        // Puts back the clip that was read before any glyph was drawn.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one glyph with its baseline at y, either from its cell in the font sheet or, for a
     * composite glyph, by drawing its two parts recursively.
     */
    private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        if (glyphSubstitutes[glyph] != -1) {
            // composite glyph: two parts, each with its own offset
            int part = glyphSubstitutes[glyph];
            int firstOffset;
            byte secondOffset;
            // When the second part's x offset is negative, the first part moves right by its size
            // and the second stays at x. Offsets {2, -3} put the first part at x + 3 and the
            // second at x; otherwise each part uses its own offset.
            if (animDelay[part + 1] < 0) {
                firstOffset = -animDelay[part + 1];
                secondOffset = 0;
            } else {
                firstOffset = animDelay[part];
                secondOffset = animDelay[part + 1];
            }
            drawGlyph(graphics, animFrames[part], x + firstOffset, y + animStep[part]);
            part++;
            drawGlyph(graphics, animFrames[part], x + secondOffset, y + animStep[part]);
            return;
        }
        // The glyph box spans from baseline minus ascent down to top + height.
        int top = y - dataBuffer[glyph];
        byte width = glyphAdvances[glyph];
        byte height = glyphWidths[glyph];
        // Masking reads the sheet coordinates as 0..255 rather than signed bytes.
        int srcX = glyphOffsetY[glyph] & 0xff;
        int srcY = glyphAscents[glyph] & 0xff;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The glyph box is intersected with the current clip, and hidden marks a glyph that lies
        // wholly outside it.
        int clipLeft = x;
        int clipTop = top;
        boolean hidden = false;
        if (x <= clipX && clipX < x + width) {
            clipLeft = clipX;
        } else if (clipX >= x + width) {
            hidden = true;
        }
        if (top <= clipY && clipY < top + height) {
            clipTop = clipY;
        } else if (clipY >= top + height) {
            hidden = true;
        }
        if (clipX + clipWidth < x || clipY + clipHeight < top) {
            hidden = true;
        }
        int right;
        if (x + width <= clipWidth + clipX) {
            right = x + width;
        } else {
            right = clipX + clipWidth;
        }
        int visibleWidth = right - clipLeft;
        int bottom;
        if (top + height <= clipHeight + clipY) {
            bottom = top + height;
        } else {
            bottom = clipY + clipHeight;
        }
        int visibleHeight = bottom - clipTop;
        if (hidden) {
            return;
        }
        // The clip is narrowed to the glyph cell, and the whole sheet is drawn shifted so the
        // cell's source point lands on (x, top). With srcX 40 and x 100 the sheet is drawn at 60,
        // so sheet column 40 falls on 100.
        graphics.setClip(clipLeft, clipTop, visibleWidth, visibleHeight);
        activeRenderer.draw(graphics, x - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int getWidth(short[] text) {
        return getWidth(text, 0, text == null ? -1 : text.length - 1);
    }

    // Width of the widest line in the range
    private static int getWidth(short[] text, int from, int to) {
        int maxWidth = 0;
        int lineWidth = 0;
        if (text != null) {
            for (int i = from; i <= to; i++) {
                int glyph = text[i] & 0xffff;
                if (glyph != 65535) {
                    if (glyph != 65534) {
                        lineWidth += glyphAdvances[glyph] + charSpacing;
                    } else {
                        if (lineWidth > maxWidth) {
                            maxWidth = lineWidth;
                        }
                        lineWidth = 0;
                    }
                }
            }
        }
        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }
        return maxWidth - charSpacing;
    }

    private static void setFontPalette(int palette) {
        activeRenderer.showFrame(palette);
    }

    private static boolean isUpperCase(char c) {
        if (c >= 'A' && c <= 'Z') {
            return true;
        }
        return false;
    }

    private static boolean isLowerCase(char c) {
        if (c >= 'a' && c <= 'z') {
            return true;
        }
        return false;
    }

    private static boolean isLetter(char c) {
        if (!isLowerCase(c) && !isUpperCase(c)) {
            return false;
        }
        return true;
    }

    /**
     * Glyph i is the glyph for charTable[i]. Only ASCII A-Z and a-z count: it takes the largest
     * height and ascent over all letters and, separately, over capitals. The glyph arrays of the
     * wanted font must be selected first.
     */
    private static void computeLetterMetrics() {
        int length = charTable.length;
        capitalMaxWidth = 0;
        cameraX = 0;
        cameraY2 = 0;
        maxGlyphHeight = 0;
        for (int i = 0; i < length; i++) {
            if (isLetter(charTable[i])) {
                if (glyphWidths[i] > cameraY2) {
                    cameraY2 = glyphWidths[i];
                }
                if (dataBuffer[i] > maxGlyphHeight) {
                    maxGlyphHeight = dataBuffer[i];
                }
                if (isUpperCase(charTable[i])) {
                    if (glyphWidths[i] > capitalMaxWidth) {
                        capitalMaxWidth = glyphWidths[i];
                    }
                    if (dataBuffer[i] > cameraX) {
                        cameraX = dataBuffer[i];
                    }
                }
            }
        }
    }

    /**
     * Slot layout: byte data 0-4 holds heights, widths, ascents and the composite x and y offsets,
     * and metrics 0-5 holds the advance, style, height, ascent, descent and leading. selectFont
     * reads the same layout back.
     */
    private static void storeFont(int font) {
        fontByteTables[font][0] = glyphWidths;
        fontByteTables[font][1] = glyphAdvances;
        fontByteTables[font][2] = dataBuffer;
        fontByteTables[font][3] = animDelay;
        fontByteTables[font][4] = animStep;
        fontAnimFrames[font][0] = animFrames;
        fontGlyphOffsets[font][0] = glyphOffsetY;
        fontGlyphOffsets[font][1] = glyphAscents;
        fontSubstitutes[font] = glyphSubstitutes;
        fontParams[font][0] = levelTag;
        fontParams[font][1] = fontSpacing;
        fontParams[font][2] = lineHeight;
        fontParams[font][3] = animTick;
        fontParams[font][4] = animCount;
        fontParams[font][5] = offsetLeft;
        fontRenderers[font] = activeRenderer;
    }

    /**
     * Neither charSpacing nor charTable changes here; they stay as they were before the switch.
     */
    private static void selectFont(int font) {
        glyphWidths = fontByteTables[font][0];
        glyphAdvances = fontByteTables[font][1];
        dataBuffer = fontByteTables[font][2];
        animDelay = fontByteTables[font][3];
        animStep = fontByteTables[font][4];
        animFrames = fontAnimFrames[font][0];
        glyphOffsetY = fontGlyphOffsets[font][0];
        glyphAscents = fontGlyphOffsets[font][1];
        glyphSubstitutes = fontSubstitutes[font];
        levelTag = (byte) fontParams[font][0];
        fontSpacing = (byte) fontParams[font][1];
        lineHeight = fontParams[font][2];
        animTick = fontParams[font][3];
        animCount = fontParams[font][4];
        offsetLeft = fontParams[font][5];
        activeRenderer = fontRenderers[font];
    }

    /**
     * Linear search over the slots in use; returns -1 when the id is not a template.
     */
    private static int findTemplate(int stringId) {
        for (int i = 0; i < templateCount; i++) {
            if (templateIds[i] == stringId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the encoded value, then drops every cached expansion that refers to this variable.
     */
    private static void setVariable(int index, String value) {
        variableTexts[index] = encodeText(value);
        invalidateVariable(index);
    }

    private static void setVariableToString(int index, int stringId) {
        variableTexts[index] = getPage(stringId);
        invalidateVariable(index);
    }

    // Drops the expanded form of every template that references the variable
    private static void invalidateVariable(int index) {
        // The scan stops one entry early so a marker always has the index that follows it, and it
        // stops at the first match in each template.
        for (int i = 0; i < templateCount; i++) {
            if (templateStrings[i] != null) {
                for (int j = 0; j < templateStrings[i].length - 1; j++) {
                    if ((templateStrings[i][j] & 0xffff) == 65535 && templateStrings[i][j + 1] == index) {
                        expandedStrings[i] = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * First pass: each two-entry marker-plus-index pair is replaced in the length count by the
     * variable's length, and an unset variable is filled from defaultVariable first. A template of
     * 10 entries with one reference to a 4-entry variable gives 10 - 2 + 4 = 12. The second pass
     * then copies the literals and the variable contents in order.
     */
    private static short[] expandTemplate(int template) {
        short[] source = templateStrings[template];
        int length = source.length;
        for (int i = 0; i < source.length; i++) {
            if ((source[i] & 0xffff) == 65535) {
                length -= 2;
                i++;
                short variable = source[i];
                if (variableTexts[variable] == null) {
                    variableTexts[variable] = getLabelGlyphs(variable);
                }
                length += variableTexts[variable].length;
            }
        }
        int pos = 0;
        short[] result = new short[length];
        for (int i = 0; i < source.length; i++) {
            if ((source[i] & 0xffff) == 65535) {
                i++;
                for (int j = 0; j < variableTexts[source[i]].length; j++) {
                    result[pos++] = variableTexts[source[i]][j];
                }
            } else {
                result[pos++] = source[i];
            }
        }
        return result;
    }

    /**
     * The bounds 82 and 89 match the expandedStrings and variables arrays that initText allocates.
     */
    private static void clearCaches() {
        if (expandedStrings != null) {
            for (int i = 0; i < 82; i++) {
                expandedStrings[i] = null;
            }
        }
        if (variableTexts != null) {
            for (int i = 0; i < 89; i++) {
                variableTexts[i] = null;
            }
        }
    }

    /**
     * Acts only for ids with no plain entry, meaning templates. It clears each set variable the
     * template references so expandTemplate refills it from defaultVariable, and clearing also
     * drops the dependent expansions before getString rebuilds the text.
     */
    public static void refreshString(int stringId) {
        if (loadedStrings[stringId] == null) {
            int template = findTemplate(stringId);
            short[] source = templateStrings[template];
            for (int i = 0; i < source.length; i++) {
                if ((source[i] & 0xffff) == 65535) {
                    i++;
                    short variable = source[i];
                    if (variableTexts[variable] != null) {
                        variableTexts[variable] = null;
                        invalidateVariable(variable);
                    }
                }
            }
            getPage(stringId);
        }
    }

    /**
     * A short count is followed by count big-endian 16-bit values built from two bytes. On a read
     * error the partly filled array is returned, or null if even the count could not be read.
     */
    private static short[] readShorts(DataInputStream stream) {
        short[] result = null;
        try {
            short count;
            result = new short[count = stream.readShort()];
            for (int i = 0; i < count; i++) {
                result[i] = (short) (((stream.readByte() & 0xff) << 8) + (short) (stream.readByte() & 0xff));
            }
        } catch (Exception e) {}
        return result;
    }

    private static String readString(DataInputStream stream) {
        String result = null;
        try {
            result = stream.readUTF();
        } catch (Exception e) {}
        return result;
    }

    private static short[] getLineBreaks(short[] text, int width) {
        int slot = findCacheSlot(-1, true);
        // A cached table is reused only if it was built from this text and width, charSpacing and
        // activeFont all match the key it was built with; otherwise it is rebuilt.
        if (lineBreakTables[slot] == null || text != lineBreakText || lineBreakTables[slot][1] != width || lineBreakTables[slot][2] != charSpacing || lineBreakTables[slot][3] != currentFont) {
            lineBreakTables[slot] = computeLineBreaks(text, width);
            lineBreakText = text;
        }
        return lineBreakTables[slot];
    }

    /**
     * The table is cached under the string id, so repeated wrapped draws of the same string at the
     * same width reuse it.
     */
    private static short[] getLineBreaks(int stringId, int width) {
        short[] text = getPage(stringId);
        int slot = findCacheSlot(stringId, true);
        if (lineBreakTables[slot] == null || lineBreakTables[slot][1] != width || lineBreakTables[slot][2] != charSpacing || lineBreakTables[slot][3] != currentFont) {
            lineBreakTables[slot] = computeLineBreaks(text, width);
            lineBreakTables[slot][0] = (short) stringId;
        }
        return lineBreakTables[slot];
    }

    // Result: id, width, spacing and font as cache key, then pairs of (last index, line width)
    private static short[] computeLineBreaks(short[] text, int width) {
        int[] breaks = new int[text.length * 2 + 4];
        breaks[0] = -1;
        breaks[1] = width;
        breaks[2] = charSpacing;
        breaks[3] = currentFont;
        int count = 4;
        int lineStart = 0;
        int lineWidth = 0;
        int breakAt = 0;
        int breakWidth = 0;
        // Example: glyphs A A space A A, with A 6 wide, space 3 wide, spacing 1 and width 15. The
        // space records a break at index 2 with width 14, which brings the line to 18 > 16 and
        // emits (2, 14). The last two glyphs end as (4, 13).
        for (short i = 0; i < text.length; i = (short) (i + 1)) {
            if ((text[i] & 0xffff) == 65534) {
                breaks[count++] = i;
                breaks[count++] = lineWidth;
                lineStart = i + 1;
                lineWidth = 0;
                breakAt = i;
                breakWidth = 0;
            } else {
                // the first and the last glyph are where a line may wrap
                if (text[i] == 0 || text[i] == charTable.length - 1) {
                    breakAt = i;
                    breakWidth = lineWidth;
                }
                lineWidth += glyphAdvances[text[i] & 0xffff] + charSpacing;
                // The limit allows one extra charSpacing because the last glyph's trailing spacing
                // is not drawn.
                if (lineWidth > width + charSpacing) {
                    // When no break point exists on the current line, either none at all yet or
                    // only the one already emitted, the line is cut just before the current glyph.
                    if (breakAt == 0 || count > 4 && breakAt == breaks[count - 2]) {
                        breakAt = i - 1;
                        breakWidth = getWidth(text, lineStart, i - 1);
                    }
                    breaks[count++] = breakAt;
                    breaks[count++] = breakWidth;
                    lineStart = breakAt + 1;
                    // After the cut, the width already used on the new line is measured again from
                    // its start through the current glyph.
                    lineWidth = getWidth(text, lineStart, i);
                }
            }
        }
        // Text that ends right after a line break adds no empty final entry.
        if (text.length > 0 && lineStart != text.length) {
            breaks[count++] = text.length - 1;
            breaks[count++] = lineWidth;
        }
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            result[i] = (short) breaks[i];
        }
        return result;
    }

    /**
     * Returns the slot whose stored id matches. Otherwise, when allocating, it returns the first
     * empty slot or evicts the round-robin slot. It returns -1 only when it is not allocating and
     * nothing matches.
     */
    private static int findCacheSlot(int id, boolean allocate) {
        int freeSlot = -1;
        for (int i = 0; i < 5; i++) {
            if (lineBreakTables[i] == null) {
                if (allocate && freeSlot < 0) {
                    freeSlot = i;
                }
            } else if (lineBreakTables[i][0] == id) {
                return i;
            }
        }
        if (freeSlot >= 0) {
            return freeSlot;
        }
        if (allocate) {
            byte slot = lineCacheCursor;
            evictCacheSlot(lineCacheCursor);
            return slot;
        }
        return -1;
    }

    /**
     * The pointer moves on, wrapping modulo 5, only when the slot being evicted is the one it
     * points at.
     */
    private static void evictCacheSlot(int slot) {
        if (slot >= 0 && slot < 5 && lineBreakTables[slot] != null) {
            if (lineCacheCursor == slot) {
                lineCacheCursor = (byte) ((lineCacheCursor + 1) % 5);
            }
            lineBreakTables[slot] = null;
        }
    }

    /**
     * Capacities are fixed here: 579 strings, 82 templates and 89 variables. Bank entries 0-6 set
     * to -1 mean no pack loaded, which setLanguage relies on to reload only banks in use.
     */
    public static void initText() {
        loadCharTable();
        loadedStrings = new short[579][];
        for (int i = 0; i < 7; i++) {
            packOffsets[i] = -1;
        }
        expandedStrings = new short[82][];
        templateStrings = new short[82][];
        templateIds = new short[82];
        templateCount = 0;
        for (int i = 0; i < 82; i++) {
            templateIds[i] = -1;
        }
        variableTexts = new short[89][];
    }

    /**
     * Resource "I" holds a count byte, a highest-id byte, then an id byte and a UTF name for each
     * language. A first pass counts the languages that have a PACK resource and keeps their names;
     * a second pass stores the positions of those languages, not their ids, in availableLanguages.
     * Any exception ends loading silently.
     */
    public static void loadLanguages() {
        try {
            DataInputStream stream = openResource("I");
            byte count = stream.readByte();
            byte maxId = stream.readByte();
            actorData = new short[maxId + 1][];
            packIndexes = new int[count];
            int available = 0;
            for (int i = 0; i < count; i++) {
                packIndexes[i] = stream.readByte();
                if (hasPack(packIndexes[i])) {
                    actorData[packIndexes[i]] = encodeText(readString(stream));
                    available++;
                } else {
                    readString(stream);
                }
            }
            stream.close();
            availableCount = available;
            availableIds = new int[availableCount];
            DataInputStream again = openResource("I");
            byte againCount = again.readByte();
            again.readByte();
            int next = 0;
            for (int i = 0; i < againCount; i++) {
                packIndexes[i] = again.readByte();
                readString(again);
                if (hasPack(packIndexes[i])) {
                    availableIds[next] = i;
                    next++;
                }
            }
            again.close();
        } catch (Exception e) {}
    }

    /**
     * The template registry is reset before reloading, so each bank already loaded, from this pack
     * or another, is read again and registers its templates anew. Line tables, expansions and
     * variables are then cleared because the glyph content has changed.
     */
    public static void setLanguage(int language) {
        currentMode = (byte) language;
        templateCount = 0;
        for (int i = 0; i < 82; i++) {
            templateIds[i] = -1;
        }
        for (int i = 0; i < 7; i++) {
            if (packOffsets[i] != -1) {
                packOffsets[i] = -1;
                loadBank(i);
            }
        }
        for (int i = 0; i < 5; i++) {
            lineBreakTables[i] = null;
        }
        clearCaches();
    }

    /**
     * A language counts as available only if its PACK resource can be opened.
     */
    private static boolean hasPack(int pack) {
        boolean found = false;
        try {
            DataInputStream stream;
            if ((stream = openResource(new StringBuffer().append("PACK").append(pack).toString())) != null) {
                found = true;
                stream.close();
            }
        } catch (Exception e) {
            found = false;
        }
        return found;
    }

    /**
     * A PACK resource starts with a table of unsigned 16-bit offsets, one per bank. For bank 2 the
     * stream skips 4 bytes, reads the offset, and skips that many more bytes from there to reach
     * the bank's first id and string count.
     */
    public static void loadBank(int bank) {
        if (packOffsets[bank] == currentMode) {
            return;
        }
        try {
            DataInputStream stream = openResource(new StringBuffer().append("PACK").append(currentMode).toString());
            stream.skip(2 * bank);
            stream.skip(stream.readUnsignedShort());
            short count = 0;
            short first = 0;
            try {
                first = stream.readShort();
                count = stream.readShort();
            } catch (Exception e) {}
            packOffsets[bank + 7] = first;
            packOffsets[bank + 14] = count;
            for (int i = 0; i < count; i++) {
                int id = first + i;
                loadedStrings[id] = readShorts(stream);
                boolean hasVariables = false;
                for (int j = 0; j < loadedStrings[id].length; j++) {
                    if ((loadedStrings[id][j] & 0xffff) == 65535) {
                        hasVariables = true;
                        break;
                    }
                }
                if (hasVariables) {
                    // strings with variables are kept as templates
                    int slot = -1;
                    for (int j = 0; j < templateCount; j++) {
                        if (templateIds[j] == id) {
                            slot = j;
                        }
                    }
                    // An id already registered reuses its slot; otherwise it takes the next free
                    // one.
                    if (slot == -1) {
                        templateStrings[templateCount] = loadedStrings[id];
                        slot = templateCount;
                        templateCount++;
                    } else {
                        templateStrings[slot] = loadedStrings[id];
                    }
                    templateIds[slot] = (short) id;
                    loadedStrings[id] = null;
                }
            }
            stream.close();
            System.gc();
            // The bank is marked loaded only after all of its strings were read, so a load that
            // fails is tried again on the next call.
            packOffsets[bank] = (short) currentMode;
            if (!needsRedraw) {
                needsRedraw = true;
            }
        } catch (Exception e) {}
    }

    public static void drawText(Graphics graphics, short[] text, int x, int y, int anchor) {
        drawTextRange(graphics, text, 0, text.length - 1, x, y, anchor);
    }

    public static void drawText(Graphics graphics, int stringId, int x, int y, int anchor) {
        short[] text = getPage(stringId);
        drawTextRange(graphics, text, 0, text.length - 1, x, y, anchor);
    }

    /**
     * Horizontal alignment is resolved here and its bit cleared. TOP (0x10) is then added, which
     * drawRange does not test, so drawRange applies only the vertical anchor bits.
     */
    private static void drawTextRange(Graphics graphics, short[] text, int from, int to, int x, int y, int anchor) {
        int left = x;
        int flags = anchor;
        if ((anchor & 1) != 0) {
            left -= getWidth(text, from, to) >> 1;
            flags &= ~1;
        } else if ((anchor & 8) != 0) {
            left -= getWidth(text, from, to);
            flags &= ~8;
        }
        drawRange(graphics, text, left, y, from, to, flags | 0x10);
    }

    public static boolean drawWrapped(Graphics graphics, int stringId, int x, int y, int width, int height, int firstLine, int anchor) {
        return drawTextPage(graphics, getPage(stringId), getLineBreaks(stringId, width), x, y, width, height, firstLine, anchor);
    }

    /**
     * Line breaks for raw text are computed on every call and never cached.
     */
    public static boolean drawWrapped(Graphics graphics, short[] text, int x, int y, int width, int height, int firstLine, int anchor) {
        return drawTextPage(graphics, text, computeLineBreaks(text, width), x, y, width, height, firstLine, anchor);
    }

	/*
	 * Draws wrapped pages of text from glyph-index arrays, saves and loads fixed record slots, plays
	 * MIDI tracks on a background loop, and tracks keys as bitmasks for the game canvas. Text is
	 * stored as shorts that index charTable, and each layout is a break array with four header entries
	 * followed by one pair per line: the line's end index and its pixel width. Music calls post a
	 * request into requestedTrack/requestedPlays (or requestedStop for a stop); musicLoop consumes it
	 * on its own thread, and requestPause/resumeThread hold that loop still while other threads
	 * touch the player.
	 * Key events set bits in heldKeys, pendingTimeB and elapsedMs, one bit per row of keyCodes, and
	 * the wasPressed/isHeld style queries test those masks.
	 */


    // Draws lines of text from startLine on; returns false when the box is full before the last line.
    private static boolean drawTextPage(Graphics g, short[] text, short[] lineBreaks,
                                         int x, int y, int w, int h, int startLine, int anchor) {
        // Skips the four header entries, so a break array of length 10 holds three lines.
        int numLines = (lineBreaks.length - 4) / 2;
        if (startLine >= numLines) return true;
        int drawX = x;
        int lineStep = lineHeight + lineGap;
        int startLineX = 0;
        int textLenDiff;
        // The anchor bits follow the Graphics constants: 2 centres vertically, 32 aligns to the
        // bottom, 1 centres horizontally and 8 aligns right.
        if ((anchor & 2) != 0) {
            // For example, h=100 with three lines of step 14 gives (100-42)/2=29 pixels of top
            // margin; if the text is taller than the box, only half of h%lineStep is added
            // instead.
            textLenDiff = (h - numLines * lineStep) / 2;
            y += (textLenDiff > 0 ? textLenDiff : (h % lineStep) / 2);
        }
        if ((anchor & 32) != 0) {
            textLenDiff = h - numLines * lineStep;
            if (textLenDiff > 0) {
                y += textLenDiff;
            } else if ((startLine = numLines - h / lineStep) < 0) {
                startLine = 0;
            }
        }
        boolean center = false;
        boolean right = false;
        if ((anchor & 1) != 0) {
            drawX += w >> 1;
            center = true;
        } else if ((anchor & 8) != 0) {
            drawX += w;
            right = true;
        }
        // Last y at which a whole line still fits; with y=10, h=100 and step 14 this is 96.
        int checkY = h + (y - lineStep);
        if (startLine != 0) {
            // A line starts one past the previous line's end index, so the break character itself
            // is never drawn.
            startLineX = lineBreaks[4 + 2 * (startLine - 1)] + 1;
        }
        for (int line = startLine; line < numLines; line++) {
            int shift = 0;
            if (center) {
                // The second entry of each pair is the line width, so centring moves the line left
                // by half its width.
                shift = lineBreaks[4 + line * 2 + 1] / 2;
            }
            if (right) {
                shift = lineBreaks[4 + line * 2 + 1];
            }
            // Anchor 20 is TOP|LEFT, because the horizontal alignment is already applied through
            // shift.
            drawRange(g, text, drawX - shift, y, startLineX, lineBreaks[4 + 2 * line], 20);
            y += lineStep;
            // Returns false only when more lines remain, so the caller can page on from the line
            // that did not fit.
            if (y > checkY && line < numLines - 1) {
                return false;
            }
            startLineX = lineBreaks[4 + 2 * line] + 1;
        }
        return true;
    }

    /**
     * Returns a page from loadedStrings if present; otherwise the decoded slot from
     * findStringSlot, expanded on first use and reused on later calls.
     */
    public static short[] getPage(int n) {
        if (loadedStrings[n] != null) return loadedStrings[n];
        int idx = findTemplate(n);
        if (expandedStrings[idx] == null) {
            expandedStrings[idx] = expandTemplate(idx);
            evictCacheSlot(findCacheSlot(templateIds[idx], false));
        }
        return expandedStrings[idx];
    }

    /**
     * Newlines become -2 and every other char becomes its charTable index, so "A\nB" yields {index
     * of A, -2, index of B}; a char missing from the table makes the whole result null.
     */
    public static short[] encodeText(String s) {
        int len = s.length();
        char[] ch = s.toCharArray();
        short[] result = new short[len];
        for (int i = 0; i < len; i++) {
            if (ch[i] == '\n') { result[i] = -2; continue; }
            int j;
            // Linear search, so each char costs up to charTable.length comparisons.
            for (j = 0; j < charTable.length && ch[i] != charTable[j]; j++);
            if (j == charTable.length) return null;
            result[i] = (short) j;
        }
        return result;
    }

    private static String decodeText(short[] text) {
        if (text == null) return "";
        int length = text.length;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Masking to 16 bits turns the -2 newline marker into 65534, the value tested next.
            int ch = text[i] & 0xffff;
            if (ch == 65534) sb.append('\n');
            else sb.append(charTable[ch]);
        }
        return sb.toString();
    }

    /**
     * Lays out text at the given width through the line-break cache and returns the line count
     * from the same header-plus-pairs formula used when drawing.
     */
    public static int countEntries(short[] text, int width) {
        short[] lineBreaks = getLineBreaks(text, width);
        return (lineBreaks.length - 4) / 2;
    }

    public static int countEntriesAt(int index, int width) {
        short[] lineBreaks = getLineBreaks(index, width);
        return (lineBreaks.length - 4) / 2;
    }

    public static String getPageText(int n) { return decodeText(getPage(n)); }

    /**
     * An unencodable string reaches measureWidth as null.
     */
    public static int measureText(String s) { return getWidth(encodeText(s)); }

    public static int getPageLength(int n) { return getWidth(getPage(n)); }

    private static RecordStore openSaveStore() {
        return openStore("cdrms");
    }

    /**
     * Opens the named store, creating it if it is not listed or if listing fails, and returns null
     * if every attempt throws.
     */
    private static RecordStore openStore(String name) {
        RecordStore recordStore = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {}
        if (names != null) {
            try {
                int index;
                for (index = 0; index < names.length; index++) {
                    if (names[index].compareTo(name) == 0) {
                        recordStore = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (index == names.length)
                    recordStore = RecordStore.openRecordStore(name, true);
            }
            catch (Exception e) {}
        }
        if (recordStore == null)
            try {
                recordStore = RecordStore.openRecordStore(name, true);
            }
            catch (Exception e) {}
        try {
            // A new store (next record ID 1) gets eight empty records, so the IDs 1 to 8 that
            // writeRecord updates with setRecord already exist.
            if (recordStore.getNextRecordID() == 1)
                fillStore(recordStore);
        }
        catch (Exception e) {}
        return recordStore;
    }

    /**
     * Uses difficulty as the save-failure state set by writeRecord: 1 is moved on to 2, and in
     * state 2 key mask 8192 quits the MIDlet while 4096 returns to 0.
     */
    private static void updateSaveState() {
        if (difficulty == 1) difficulty = 2;
        if (difficulty == 2) {
            if (wasPressed(8192L, 8192L)) {
                exitMidlet();
                return;
            }
            if (wasPressed(4096L, 4096L)) difficulty = 0;
        }
    }

    private static void fillStore(RecordStore recordStore) {
        try {
            for (int i = 0; i < 8; i++)
                recordStore.addRecord(new byte[0], 0, 0);
        } catch (Exception e) {}
        return;
    }

    /**
     * Slot index is zero-based and maps to record ID index+1; the result is null when storage is
     * disabled, on any error, or when the record holds no data.
     */
    private static ByteArrayInputStream readRecord(int index) {
        ByteArrayInputStream result = null;
        if (isPaused)
            return null;
        RecordStore recordStore = openSaveStore();
        try {
            byte buf[];
            if ((buf = recordStore.getRecord(index + 1)) != null)
                result = new ByteArrayInputStream(buf);
            recordStore.closeRecordStore();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Replaces the whole record with the buffer's bytes and closes the store; any exception leaves
     * success false.
     */
    private static boolean writeRecord(int index, ByteArrayOutputStream outbuf) {
        if (isPaused)
            return false;
        boolean success = false;
        index++;
        RecordStore recordStore = null;
        byte buf[] = null;
        try {
            buf = outbuf.toByteArray();
            recordStore = openSaveStore();
            recordStore.setRecord(index, buf, 0, buf.length);
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception _ex) {}
            success = true;
        } catch (Exception e) {}
        // A failed write sets isPaused, which makes later reads and writes here return at once,
        // and sets difficulty to 1 so updateSaveState can react.
        isPaused |= !success;
        difficulty = (byte) (success ? 0 : 1);
        return success;
    }

    /**
     * Forgets the track and its play count before closing, so the next playTrack rebuilds a player
     * from scratch.
     */
    private static void resetPlayback() {
        currentTrack = -1;
        playsLeft = 0;
        closePlayer();
        isLooping = false;
    }

    private static void closePlayer() {
        try {
            if (player != null) {
                player.close();
                player = null;
            }
        } catch (Throwable _ex) {}
    }

    /**
     * The volume is applied before start so playback opens at maxVolume; a player without
     * VolumeControl still starts.
     */
    private static void startPlayer() {
        try {
            VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null)
                volumeControl.setLevel(maxVolume);
            player.start();
        } catch (Throwable _ex) {}
        return;
    }

    /**
     * Builds a prefetched MIDI player for currentTrack; any error is swallowed and may leave
     * musicPlayer null.
     */
    private static void createPlayer() {
        try {
            if (soundStream != null)
                soundStream.close();
        }
        catch (Throwable _ex) {}
        soundStream = null;
        try {
            soundStream = openResource("a" + (currentTrack & 0x1ff));
            player = Manager.createPlayer(soundStream, "audio/midi");
            player.prefetch();
        }
        catch (Throwable _ex) {}
        return;
    }

    private static void rewindPlayer() {
        try {
            player.setMediaTime(0L);
        }
        catch (Throwable _ex) {}
        return;
    }

    /**
     * Also drops any deferred request in playsLeft.
     */
    private static void stopPlayer() {
        try {
            player.stop();
        }
        catch (Throwable _ex) {}
        playsLeft = 0;
        queuedTrack = -1;
    }

    /**
     * A loaded player that is not running and has no plays left is released here.
     */
    private static void checkPlayerState() {
        if (player != null && player.getState() != Player.STARTED && playsLeft == 0)
            resetPlayback();
    }

    // Asks the music loop to hold and waits until it is idle.
    private static void requestPause() {
        // Returns once musicLoop has reached its idle sleep, and that loop keeps sleeping until
        // resumeThread clears the flag.
        synchronized (MainCanvas.class) {
            pauseRequested = true;
        }
        while (!musicIdle)
            try {
                Thread.sleep(1L);
            }
            catch (Exception _ex) {}
    }

    private static void resumeThread() {
        pauseRequested = false;
    }

    private static synchronized boolean leaveIdle() {
        if (pauseRequested)
            return false;
        musicIdle = false;
        return true;
    }

    private static void startMusicThread() {
        musicEnabled = true;
        backgroundTask = new CallbackTask(instance);
        gameThread = new Thread(backgroundTask);
        gameThread.start();
    }

    /**
     * switchingTrack stays true for the whole switch so shutdownMusic waits for it. Returns -1 when the
     * device is lost and 0 otherwise, including when the track is already loaded.
     */
    private static int switchTrack(int track) {
        switchingTrack = true;
        waitWhileBusy();
        if (deviceLost) {
            switchingTrack = false;
            return -1;
        }
        if (currentTrack == track) {
            switchingTrack = false;
            return 0;
        }
        if (currentTrack > 0)
            resetPlayback();
        currentTrack = track;
        createPlayer();
        switchingTrack = false;
        return 0;
    }

    /**
     * While the device is lost only looping requests (bit 15) are kept, for recoverDevice to
     * replay.
     */
    private static void queueTrack(int track, int plays) {
        waitWhileBusy();
        if (deviceLost) {
            if ((track & 0x8000) != 0) {
                queuedTrack = track;
                playCount = plays;
            }
            return;
        }
        // Blocks until musicLoop has taken the previous request, so one request never overwrites
        // another.
        while (requestedTrack >= 0)
            try {
                Thread.sleep(1L);
            }
            catch (Exception _ex) {}
        requestedPlays = plays;
        requestedTrack = track;
        return;
    }

    /**
     * Runs on the music thread with a track id and play count.
     */
    private static void playTrack(int track, int plays) {
        if (deviceLost) {
            if ((track & 0x8000) != 0) {
                queuedTrack = track;
                playCount = plays;
            }
            return;
        }
        // Requests with either of bits 13 or 14 set are ignored.
        if (((track >> 13) & 3) >= 1)
            return;
        checkPlayerState();
        boolean looping;
        // Looping requests need isFirstRun and one-shot requests need isReady; otherwise the call
        // does nothing.
        if ((looping = (track & 0x8000) != 0) && !isFirstRun || !looping && !isReady)
            return;
        // With a player present, a one-shot request only rewinds when it matches the current
        // track; a looping request loses to a running track of equal or higher priority and
        // otherwise replaces a different track.
        if (player != null)
            if (!looping) {
                if (currentTrack == track)
                    rewindPlayer();
                return;
            } else if (player.getState() == Player.STARTED && hasHigherPriority(currentTrack, track))
                return;
            else if (currentTrack != track)
                resetPlayback();
        isLooping = looping;
        if (currentTrack != track) {
            switchTrack(track);
        }
        if (player == null) {
            resetPlayback();
            return;
        }
        // With a count of 3, playback restarts after the first and second ends and stops after the
        // third; a count of 0 plays once.
        playsLeft = plays;
        player.addPlayerListener(instance);
        try {
            player.setMediaTime(0L);
        }
        catch (Throwable _ex) {}
        startPlayer();
    }

    private static void waitWhileBusy() {
        while (deviceBusy)
            try {
                Thread.sleep(1L);
            }
            catch (Exception _ex) {}
        return;
    }

    /**
     * A nonzero count is taken down at each end of media, and mediaEnded is raised only while
     * plays remain, so musicLoop restarts the track.
     */
    private static void onPlayerEvent(String eventType) {
        try {
            if (eventType == PlayerListener.END_OF_MEDIA && playsLeft != 0) {
                playsLeft--;
                if (playsLeft != 0)
                    mediaEnded = true;
            }
        } catch (Throwable _ex) {}
        if (eventType == PlayerListener.DEVICE_UNAVAILABLE)
            deviceLost = true;
        // Device recovery is skipped while flag bit value 2 is set.
        if (eventType == PlayerListener.DEVICE_AVAILABLE && (flagBits & 2) != 2)
            recoverDevice();
        return;
    }

    /**
     * deviceBusy holds every waitWhileBusy caller while the player is rebuilt. An interrupted
     * track is recreated and started with one play fewer, and then any deferred request is
     * replayed through queueTrack.
     */
    private static void recoverDevice() {
        if (deviceLost) {
            deviceBusy = true;
            deviceLost = false;
            if (playsLeft != 0) {
                playsLeft--;
                createPlayer();
                startPlayer();
                if (player != null)
                    player.addPlayerListener(instance);
            }
            deviceBusy = false;
            if (queuedTrack >= 0) {
                queueTrack(queuedTrack, playCount);
                queuedTrack = -1;
            }
        }
    }

    private static void stopMusic() {
        stopAndRelease(true);
    }

    /**
     * Holds the music loop while releasing. Without force, a looping track is kept and only a
     * one-shot player is closed; force closes either and clears isLooping.
     */
    public static void stopAndRelease(boolean force) {
        queuedTrack = -1;
        waitWhileBusy();
        if (deviceLost)
            return;
        requestPause();
        if ((!isLooping || force) && player != null)
            resetPlayback();
        if (force)
            isLooping = false;
        resumeThread();
        System.gc();
    }

    /**
     * Waits for any track switch to finish and holds the music loop while releasing, then marks the
     * device lost so later requests are deferred. A looping track keeps its count less one so recoverDevice can resume it; a count
     * that ends at zero forgets the track.
     */
    public static void shutdownMusic() {
        while (switchingTrack)
            try {
                Thread.sleep(1L);
            }
            catch (Exception _ex) {}
        waitWhileBusy();
        if (!deviceLost) {
            requestPause();
            deviceLost = true;
            if (isLooping) {
                if (playsLeft > 0)
                    playsLeft--;
            } else
                playsLeft = 0;
            if (playsLeft == 0)
                currentTrack = -1;
            closePlayer();
            resumeThread();
        }
    }

    /**
     * Stops the player only if it is running; otherwise clearing the count is enough to stop
     * further restarts.
     */
    private static void stopIfCurrent(int track) {
        if (currentTrack == track) {
            if (player != null && player.getState() == Player.STARTED)
                stopPlayer();
            else
                playsLeft = 0;
        }
    }

    /**
     * Runs with the music loop held, so the player cannot be restarted between the state check and
     * the stop.
     */
    private static void haltPlayback() {
        if (!deviceLost) {
            requestPause();
            if (currentTrack >= 0)
                if (player != null && player.getState() == Player.STARTED)
                    stopPlayer();
                else
                    playsLeft = 0;
            isLooping = false;
            resumeThread();
        }
    }

    /**
     * Handles work in a fixed order on each pass: a stop request first, which also cancels a
     * matching queued play, then an end-of-media restart, then a new play request. The loop then
     * idles in 10 ms sleeps.
     */
    public static void musicLoop() {
        musicRunning = true;
        do {
            if (requestedStop >= 0) {
                stopIfCurrent(requestedStop);
                if (requestedStop == requestedTrack)
                    requestedTrack = -1;
                requestedStop = -1;
            }
            if (mediaEnded) {
                restartTrack();
                mediaEnded = false;
            }
            if (requestedTrack >= 0) {
                int track = requestedTrack;
                int plays = requestedPlays;
                requestedTrack = -1;
                playTrack(track, plays);
            }
            // Set only around the idle sleep, so requestPause returns when no request is being
            // handled.
            musicIdle = true;
            do try {
                Thread.sleep(10L);
            }
            catch (Exception _ex) {} while (pauseRequested || !leaveIdle());
            musicIdle = false;
        } while (musicRunning);
    }

    private static void restartTrack() {
        try { player.setMediaTime(0L); } catch (Throwable _ex) {}
        startPlayer();
    }

    /**
     * Stops any playing music before the new flags take effect.
     */
    private static void setPlaybackFlags(boolean isFirstRun, boolean isReady, boolean mustStop) {
        if (mustStop)
            haltPlayback();
        MainCanvas.isFirstRun = isFirstRun;
        MainCanvas.isReady = isReady;
    }

    public static void configurePlayback(boolean isFirstRun, boolean isReady) {
        setPlaybackFlags(isFirstRun, isReady, true);
    }

    /**
     * Ties go to the current track, so an equal-priority looping request does not interrupt it.
     */
    private static boolean hasHigherPriority(int currentTrack, int newTrack) {
        if (flags[currentTrack & 0x1ff] >= flags[newTrack & 0x1ff])
            return true;
        return false;
    }

    public static boolean httpGet(String name) {
        return httpRequest(name, (byte[]) null);
    }

    /**
     * Blocks while the request runs, driving its tick and redrawing the screen every 50 ms. It
     * returns true only when the state reaches 6, false on state 5, and aborts with false as soon
     * as isTouch is set.
     */
    public static boolean httpRequest(String name, byte[] data) {
        httpFetcher.submit(name, data);
        HttpFetcher.setTimeout(30000L);
        while (httpFetcher.state != 6 && httpFetcher.state != 5) {
            long dt = elapsedMillis();
            httpFetcher.tick(dt);
            if (isTouch) { httpFetcher.abort(); return false; }
            clearInputState();
            advancePhase();
            renderFrame();
            try { Thread.sleep(50L); } catch (Exception _ex) {}
        }
        if (httpFetcher.state == 6) return true;
        return false;
    }

    public static byte[] httpResult() {
        return HttpFetcher.takeResult();
    }

    private static void ensureHttpFetcher() {
        if (httpFetcher == null)
            httpFetcher = new HttpFetcher();
    }

    private static void releaseHttpFetcher() {
        if (httpFetcher != null) {
            httpFetcher.cancel();
            httpFetcher = null;
        }
    }

    /**
     * A key code listed in several rows sets several bits, and an unknown code gives 0.
     */
    private static long keyMask(int keyCode) {
        long mask = 0L;
        for (int row = 0; row < keyCodes.length; row++)
            for (int col = 0; col < keyCodes[row].length; col++)
                if (keyCodes[row][col] == keyCode)
                    mask |= (1L << row);
        return mask;
    }

    /**
     * Clears the held bit and records the release in pendingTimeB.
     */
    private static void releaseKey(int keyCode) {
        long m;
        if ((m = keyMask(keyCode)) == 0L)
            return;
        heldKeys &= ~m;
        pendingTimeB |= m;
    }

    public final void keyPressed(int keyCode) { pressKey(keyCode); }

    /**
     * Clears heldKeys first, so only the latest pressed key counts as held. With flag bit value 2
     * set, a press only restarts the game when it matches the key selected by selectKeyMask.
     */
    private static void pressKey(int keyCode) {
        heldKeys = 0L;
        lastInputTicks = 0L;
        if (keyCode == 0)
            return;
        long m;
        if ((m = keyMask(keyCode)) == 0L)
            return;
        if ((flagBits & 2) == 2) {
            if ((m & selectKeyMask(32L, 32L)) != 0L)
                restartGame();
            return;
        }
        heldKeys |= m;
        elapsedMs |= m;
    }

    /**
     * Clears every held bit, not only the released key's, along with lastInputTicks.
     */
    public final void keyReleased(int keyCode) {
        releaseKey(keyCode);
        heldKeys = 0L;
        lastInputTicks = 0L;
    }

    /**
     * Double-press detection: two presses of a row within 15 ticks set its bit in elapsed. A press
     * at tick 100 and another at 110 differ by 10, so the bit is set and the timer resets, and a
     * third press starts a new pair.
     */
    private static void updateKeyTimers() {
        for (int i = 0; i < gameState; i++) {
            long mask;
            if ((lastInputTicks & (mask = 1L << i)) != 0L) {
                if (elapsedTicks - keyTimers[i] < 15L) {
                    elapsed |= mask;
                    keyTimers[i] = 0L;
                } else {
                    keyTimers[i] = elapsedTicks;
                }
            }
        }
    }

    /**
     * gameState ends up holding the number of key rows, which updateKeyTimers uses as its loop
     * bound.
     */
    private static void initKeyTimers() {
        keyTimers = new long[gameState = keyCodes.length];
    }

    private static void updateInput() {
        // Held keys join seenKeys on a fresh press or every 150 ms while held, which gives an
        // auto-repeat.
        if (elapsedMs != 0L || System.currentTimeMillis() - lastInputTime > 150L) {
            seenKeys |= heldKeys;
            lastInputTime = System.currentTimeMillis();
        }
        // While animTick2 counts down, all key input is discarded; the input state is cleared
        // fully when it reaches zero.
        if (animTick2 > 0) {
            animTick2--;
            heldKeys = 0L;
            elapsedMs = 0L;
            pendingTimeB = 0L;
            if (animTick2 == 0)
                clearInputState();
        }
    }

    /**
     * Releases every key whose row bit is set in keyMaskBits; only the first 32 rows are scanned.
     */
    private static void applyKeyMask() {
        lastInputTicks = 0L;
        bestTime = 0L;
        seenKeys = 0L;
        elapsed = 0L;
        long mask = keyMaskBits;
        for (int i = 0; i < 32; i++) {
            if ((mask & 1L) != 0L)
                for (int j = 0; j < keyCodes[i].length; j++)
                    releaseKey(keyCodes[i][j]);
            mask >>= 1;
        }
    }

    public static void clearInputState() {
        elapsedMs = 0L;
        lastInputTicks = 0L;
        pendingTimeB = 0L;
        bestTime = 0L;
        heldKeys = 0L;
        seenKeys = 0L;
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * keyMode 1 tests the second mask and any other mode tests the first; isReleased, isHeld and
     * wasSeen follow the same rule.
     */
    public static boolean wasPressed(long keyflags, long gamepad) {
        return keyMode == 1 ? (lastInputTicks & gamepad) != 0L : (lastInputTicks & keyflags) != 0L;
    }

    public static boolean isReleased(long keyflags, long gamepad) {
        return keyMode == 1 ? (bestTime & gamepad) != 0L : (bestTime & keyflags) != 0L;
    }

    public static boolean isHeld(long keyflags, long gamepad) {
        return keyMode == 1 ? (heldKeys & gamepad) != 0L : (heldKeys & keyflags) != 0L;
    }

    public static boolean wasSeen(long keyflags, long gamepad) {
        return keyMode == 1 ? (seenKeys & gamepad) != 0L : (seenKeys & keyflags) != 0L;
    }

    private static long selectKeyMask(long phone, long emulator) {
        return keyMode == 1 ? emulator : phone;
    }

    public MainCanvas() { super(false); }

    public MainCanvas(crystaldef m, Display d) {
        super(false);
        midlet = m;
        instance = this;
        loadConfig();
        random = new Random();
        ((Canvas) this).setFullScreenMode(true);
        screenWidth = ((Displayable) this).getWidth();
        screenHeight = ((Displayable) this).getHeight();
        backBuffer2 = getGraphics();
        initKeyTimers();
        openMenu();
        // Primes lastTickTime so that the first frame delta is small.
        elapsedMillis();
        flagBits |= 4;
        resetFlags();
    }

    /**
     * Returns milliseconds since the previous call and updates the tick reference.
     */
    private static long elapsedMillis() {
        deltaTime = System.currentTimeMillis();
        long elapsed = deltaTime - lastTickTime;
        lastTickTime = deltaTime;
        return elapsed;
    }

    private static void renderFrame() {
        // Draws into the GameCanvas off-screen buffer, and flushGraphics then copies it to the
        // display.
        drawFrame(backBuffer2);
        ((GameCanvas) instance).flushGraphics();
    }

    public static void exitMidlet() { try { shutdown(); midlet.notifyDestroyed(); } catch (Exception e) {} }

    private static DataInputStream openResource(String path) throws Exception {
        Object src = null;
        // The leading slash makes the path absolute from the root of the application's resources.
        String url = "/" + path;
        if ((src = Class.forName("crystaldef").getResourceAsStream(url)) == null)
            throw new IOException("File not found: " + url);
        return new DataInputStream((InputStream) src);
    }

	/*
	 * Runs the game's main loop and screen on a MIDP canvas. run() repeats while bit 1 of stateFlags
	 * is set: it measures elapsed milliseconds, gathers input, ticks the game or its overlay, then
	 * draws and flushes one frame. All state lives in static fields, so pauseGame, restartGame,
	 * shutdown and platform callbacks such as hideNotify steer the loop only by editing stateFlags.
	 * Drawing goes through drawFrame; text panels go through drawPanel, whose label ids getLabelGlyphs
	 * turns into encoded glyph arrays, and the file ends with table-based sine, angle and integer
	 * square-root helpers.
	 */


	/**
	 * Checks run in a fixed priority, and the first match wins: platform launched or loading state
	 * 1 draws nothing, an overlay beats the pause screen, and the pause screen beats normal
	 * painting.
	 */
	private static void drawFrame(Graphics graphics) {
		Graphics gfx = graphics;
		if (isPlatformLaunched())
			return;
		if (keyState == 1)
			return;
		if (difficulty != 0) {
			drawHud(gfx);
			return;
		}
		if ((flagBits & 2) == 2) {
			drawTitleBar(gfx);
			return;
		}
		paintCurrent(gfx);
	}

	public final void run() {
		while ((flagBits & 1) == 1) {
			runLoopFrames++;
			try {
				if (isPlatformLaunched()) {
					exitMidlet();
					return;
				}
				// While paused, the loop only redraws every 100 ms. It skips timing and input, so
				// frameTime and lastFrameTime stay frozen.
				if ((flagBits & 2) == 2) {
					Thread.sleep(100L);
					drawFrame(backBuffer2);
					instance.flushGraphics();
					continue;
				}
			} catch (Exception exception) {
			}
			deltaTime = System.currentTimeMillis();
			// On the first frame lastFrameTime is still zero; copying frameTime makes the first
			// delta 0 instead of the whole epoch.
			if (lastTickTime == 0L)
				lastTickTime = deltaTime;
			long l = deltaTime - lastTickTime;
			// A delta longer than pauseTimeout means the app stalled or was suspended while in
			// game, so it pauses rather than running a huge tick.
			if (idleTimeout > 0 && (flagBits & 4) == 4 && l > idleTimeout)
				pauseGame();
			// Caps the frame rate at about one frame per 65 ms, for example sleeping 45 ms after a
			// 20 ms frame. The clock is read again afterwards, but a wake-up 3.5 s or more after
			// frameTime is ignored, so an oversleep does not widen the delta.
			if (running && l < 65L) {
				try {
					Thread.sleep(65L - l);
				} catch (Exception _ex) {
				}
				long now;
				if ((now = System.currentTimeMillis()) - deltaTime < 3500L)
					deltaTime = now;
				l = deltaTime - lastTickTime;
			}
			// Limits one tick to at most four seconds of game time, whatever gap the clock
			// reports.
			if (l > 4000L)
				l = 4000L;
			// Input must be gathered before the snapshots below, because lastKeysPressed and
			// lastKeysReleased are what this frame's logic reads.
			updateInput();
			lastTickTime = deltaTime;
			lastInputTicks = elapsedMs;
			elapsedMs = 0L;
			updateKeyTimers();
			bestTime = pendingTimeB;
			pendingTimeB = 0L;
			if (difficulty != 0) {
				updateSaveState();
			} else if ((flagBits & 2) != 2) {
				// The local _count is never read.
				int _count = 0;
				tick(l);
			}
			applyKeyMask();
			// Bit 8 asks the loop to stop at this point until another caller sets the paused bit;
			// it polls every millisecond, then restarts play-time measurement from the moment of
			// pausing.
			if ((flagBits & 8) == 8) {
				while ((flagBits & 2) != 2)
					try {
						Thread.sleep(1L);
					} catch (Exception exception) {
					}
				updatePlayTime();
			}
			openPlatformUrl();
			// Checked again because tick or shutdown may have cleared the running bit during this
			// frame.
			if ((flagBits & 1) == 1) {
				drawFrame(backBuffer2);
				instance.flushGraphics();
			}
		}
	}

	public final void hideNotify() {
		// With a positive timeout, pausing is left to the stall check in run() instead.
		if (idleTimeout <= 0)
			pauseGame();
	}

	public static void pauseGame() {
		// Input is cleared even when none of the pause conditions hold.
		clearInputState();
		if ((flagBits & 4) == 4 && needsRedraw) {
			// Pauses only while running, not already paused and not waiting for a pause; music
			// stops, and the time played so far is folded into playTimeSeconds.
			if ((flagBits & 1) == 1 && (flagBits & 2) != 2 && (flagBits & 8) != 8) {
				flagBits |= 2;
				shutdownMusic();
				updatePlayTime();
			}
		}
	}

	private static void restartGame() {
		// Does nothing unless paused; afterwards stateFlags is exactly running plus in game (5),
		// so the pause and wait bits are dropped.
		if ((flagBits & 2) == 2) {
			clearInputState();
			System.gc();
			recoverDevice();
			System.gc();
			// Restarting the play-time stamp here keeps time spent paused out of playTimeSeconds.
			resetTimer();
			flagBits = 1;
			flagBits |= 4;
			elapsedMillis();
		}
	}

	public static void shutdown() {
		if ((flagBits & 1) == 1) {
			if (musicEnabled)
				stopMusic();
			accumulatePlayTime();
			// Clearing every bit makes run() leave its loop at the next check.
			flagBits = 0;
		}
	}

	private static void openMenu() {
		new GameLoop(instance);
	}

	/**
	 * Draws and flushes at once on the calling thread, outside the frame timing of run().
	 */
	public static void redrawScreen() {
		drawFrame(backBuffer2);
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
		// The table holds cosines, so the lookups below run on 90 - degrees. Java's % keeps the
		// dividend's sign, so -30 % 360 is -30 and needs the added 360 to become 330.
		if ((angle = (90 - degrees) % 360) < 0)
			angle += 360;
		if (angle < 90)
			return sinTable[angle / 2];
		if (angle < 180) {
			angle -= 90;
			return -sinTable[(90 - angle) / 2];
		}
		if (angle < 270) {
			angle -= 180;
			return -sinTable[angle / 2];
		}
		angle -= 270;
		return sinTable[(90 - angle) / 2];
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
		for (int index = 0; index < sinTable.length; index++) {
			// Stops at the first index whose squared table value, scaled back to 1000, is at most
			// the ratio; the answer is twice that index.
			if (ratio >= sinTable[index] * sinTable[index] / 1000) {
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
		achievementsDirty = false;
		wasPressed = false;
		// -5 is ~4 and clears only the in-game bit.
		flagBits &= -5;
	}

	private static void updatePlayTime() {
		// The stamp moves on even when tracking is off, so turning it on later does not count the
		// time before.
		long now = System.currentTimeMillis();
		if (elapsedSeconds != -1L)
			// clamped between zero and 239999:59 hours
			elapsedSeconds = elapsedSeconds + (now - lastTickMillis) / 1000L < 0L ? 0L
					: elapsedSeconds + (now - lastTickMillis) / 1000L > 863999940L ? 863999940L
							: elapsedSeconds + (now - lastTickMillis) / 1000L;
		lastTickMillis = now;
	}

	private static void resetTimer() {
		lastTickMillis = System.currentTimeMillis();
		mapSoftKey();
	}

	private static void accumulatePlayTime() {
		long now = System.currentTimeMillis();
		// Unlike updatePlayTime, it does not clamp the total and does not move playTimeStamp.
		if (elapsedSeconds != -1L)
			elapsedSeconds += (long) (int) ((now - lastTickMillis) / 1000L);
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
		int left = (screenWidth >> 4) - layoutMetrics[20];
		int top = screenHeight >> 2;
		int width = screenWidth - (screenWidth >> 3) + 2 * layoutMetrics[20];
		int maxHeight = screenHeight - (screenHeight >> 1);
		// One line more than the wrapped entries need.
		int count = countEntries(entries, width - 2 * layoutMetrics[20]) + 1;
		int panelHeight;
		// The panel is at least half the screen tall. When it would not fit above the layout[22]
		// reserve plus one and a half lines, a fixed-height scrolling panel is used instead.
		if ((panelHeight = maxHeight >= count * lineHeight ? maxHeight : count * lineHeight) > (screenHeight
				- layoutMetrics[22] - 3 * lineHeight / 2)) {
			int listHeight = screenHeight - layoutMetrics[22] - 3 * lineHeight / 2;
			// Moves the panel up so its bottom stays above the layout[22] reserve.
			if (top + listHeight > screenHeight - layoutMetrics[22])
				top = screenHeight - layoutMetrics[22] - listHeight;
			drawPanel(graphics, left, top, width, listHeight);
			// text taller than the panel scrolls up one pixel per frame
			if (listHeight + enemyCount < (count + 1) * lineHeight) {
				enemyCount++;
				// Clips half a line inside the frame so scrolled text does not draw over its
				// edges.
				graphics.setClip(0, top + lineHeight / 2, screenWidth, listHeight - lineHeight);
				drawWrapped(graphics, entries, left + layoutMetrics[20], (top + lineHeight) - enemyCount,
						width - 2 * layoutMetrics[20], listHeight, 0, 3);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else
				enemyCount = 0;
		} else
			drawListPanel(graphics, entries, left, top, width, panelHeight);
		// Icons are skipped in states 114 and 80 unless an overlay is showing.
		if ((getState() != 114) && (getState() != 80) || difficulty != 0) {
			paintIcons(graphics);
		}
		// Returns the panel's top, which may have been moved up to fit.
		return top;
	}

	private static void drawListPanel(Graphics graphics, short[] entries, int x, int y, int width, int height) {
		// Same bottom clamp as the scrolling path in drawPanel.
		if (y + height > screenHeight - layoutMetrics[22])
			y = screenHeight - layoutMetrics[22] - height;
		drawPanel(graphics, x, y, width, height);
		drawWrapped(graphics, entries, x + layoutMetrics[20], y, width - 2 * layoutMetrics[20], height, 0, 3);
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
				if (anchorX2 - 1063 == 0)
					text = new StringBuffer().append("W").append(
							dataRows[0][0] + 1)
							.toString();
				else if (anchorX2 - 1063 == 1)
					text = new StringBuffer().append("V").append(
							dataRows[0][0] + 1)
							.toString();
				else if (anchorX2 - 1063 == 3)
					text = new StringBuffer().append("A").append(
							dataRows[0][0] + 1)
							.toString();
				else if ((anchorX2 - 1063 == 2)
						|| (anchorX2 - 1063 == 4)
						|| (anchorX2 - 1063 == 6))
					text = new StringBuffer().append("O").append(
							dataRows[0][0] + 1)
							.toString();
				else if (anchorX2 - 1063 == 5)
					text = new StringBuffer().append("B").append(
							dataRows[0][0] + 1)
							.toString();
				else
					break done;
				break;

			case 9:
				// Four pages per slot value; for slot 2 and sub-value 1 the page is 204 + 8 + 1 =
				// 213.
				return getPage(204
						+ dataRows[0][0] * 4 + dataRows[0][1]);

			case 10:
				text = new StringBuffer().append("").append(
						dataRows[0][2] + 1)
						.toString();
				break;

			case 11:
				// Same prefix rule as case 8, applied to the second slot.
				if (anchorX2 - 1063 == 0)
					text = new StringBuffer().append("W").append(
							dataRows[1][0] + 1)
							.toString();
				else if (anchorX2 - 1063 == 1)
					text = new StringBuffer().append("V").append(
							dataRows[1][0] + 1)
							.toString();
				else if (anchorX2 - 1063 == 3)
					text = new StringBuffer().append("A").append(
							dataRows[1][0] + 1)
							.toString();
				else if ((anchorX2 - 1063 == 2)
						|| (anchorX2 - 1063 == 4)
						|| (anchorX2 - 1063 == 6))
					text = new StringBuffer().append("O").append(
							dataRows[1][0] + 1)
							.toString();
				else if (anchorX2 - 1063 == 5)
					text = new StringBuffer().append("B").append(
							dataRows[1][0] + 1)
							.toString();
				else
					break done;
				break;

			case 12:
				return getPage(204
						+ dataRows[1][0] * 4 + dataRows[1][1]);

			case 13:
				text = new StringBuffer().append("").append(
						dataRows[1][2] + 1)
						.toString();
				break;

			case 14:
				text = new StringBuffer().append("").append(
						getBestScore(GameScreen.difficulty, MenuController.getCurrentSelected() - 1))
						.toString();
				break;

			case 15: {
				Object placeholder = null;
				label = new StringBuffer().append(
						"").append(
						WaveManager.unitTemplates[WaveManager.lastUnitIndex][4] * GameBoard.healthScale[GameScreen.startLevel]
								/ 100).toString();
				break done;
			}

			case 16:
				return getPage(UnitManager.nameTextIds[GameBoard.selectedType]);

			case 17:
				label = new StringBuffer().append("")
						.append(GameBoard.selectedLevel + 1)
						.toString();
				break done;

			case 18:
				return getPage(WaveManager.unitTemplates[WaveManager.lastUnitIndex][0]);

			case 19:
				return getPage(WaveManager.unitTemplates[WaveManager.lastUnitIndex][0] + 1);

			case 20:
				label = new StringBuffer().append("")
						.append(GameScreen.pendingAmount).toString();
				break done;

			case 21:
				label = new StringBuffer().append("")
						.append(GameScreen.unitPenalties[WaveManager.lastUnitIndex]).toString();
				break done;

			case 22:
				label = new StringBuffer().append("")
						.append(GameBoard.upgradeCost).toString();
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
				// MenuController.getSelected(28) is one-based here; a slot whose first cell is -1
				// shows only a line break.
				text = dataRows[MenuController.getSelected(28) - 1][0] == -1 ? "\n"
						: getPageText(219);
				break;

			case 32:
				// At or past the last wave both cases return page 140 instead of wave data.
				if (GameScreen.levelIndex >= WaveManager.waveCount - 1)
					return getPage(140);
				return getPage(WaveManager.unitTemplates[WaveManager.lastUnitIndex][0]);

			case 33:
				if (GameScreen.levelIndex >= WaveManager.waveCount - 1)
					return getPage(140);
				label = new StringBuffer().append("").append(
						WaveManager.waveGroups[GameScreen.levelIndex][WaveManager.groupCursor * WaveManager.spawnFieldStride + 1])
						.toString();
				break done;

			case 35:
				return getPage(GameScreen.towerTextIds[GameScreen.selectedTower][0]);

			case 36:
				text = getPageText(80);
				break;

			case 51:
				text = "";
				break;

			case 54:
				return getPage(chatEnabled ? 59 : 60);

			case 55:
				// Shows customText when set, or page 430 when it is null.
				if (chatExtra != null)
					return encodeText(chatExtra);
				return getPage(430);

			case 56:
				if (clientId != null)
					return getPage(431);
				return getPage(430);

			case 58:
				if (connected)
					return getPage(442);
				return getPage(441);

			case 61:
				return getPage(430);

			case 62:
				text = "*";
				break;

			case 63:
				text = new StringBuffer().append("")
						.append(menuIndex).toString();
				break;

			case 64:
				label = new StringBuffer().append("").append(GameBoard.statRows[0][0])
						.toString();
				break done;

			case 65:
				label = new StringBuffer().append("").append(GameBoard.statRows[0][1])
						.toString();
				break done;

			case 66:
				label = new StringBuffer().append("").append(GameBoard.statRows[0][2])
						.toString();
				break done;

			case 67:
				label = new StringBuffer().append("").append(GameBoard.statRows[0][3])
						.toString();
				break done;

			case 68:
				label = new StringBuffer().append("").append(GameBoard.statRows[1][0])
						.toString();
				break done;

			case 69:
				label = new StringBuffer().append("").append(GameBoard.statRows[1][1])
						.toString();
				break done;

			case 70:
				label = new StringBuffer().append("").append(GameBoard.statRows[1][2])
						.toString();
				break done;

			case 71:
				label = new StringBuffer().append("").append(GameBoard.statRows[1][3])
						.toString();
				break done;

			case 72:
				label = new StringBuffer().append("").append(GameBoard.statRows[2][0])
						.toString();
				break done;

			case 73:
				label = new StringBuffer().append("").append(GameBoard.statRows[2][2])
						.toString();
				break done;

			case 74:
				label = new StringBuffer().append("").append(GameBoard.statRows[3][0])
						.toString();
				break done;

			case 75:
				label = new StringBuffer().append("").append(GameBoard.statRows[3][1])
						.toString();
				break done;

			case 76:
				label = new StringBuffer().append("").append(GameBoard.statRows[3][2])
						.toString();
				break done;

			case 77:
				label = new StringBuffer().append("").append(GameBoard.statRows[3][3])
						.toString();
				break done;

			case 78:
				label = new StringBuffer().append("").append(GameBoard.statRows[4][0])
						.toString();
				break done;

			case 79:
				label = new StringBuffer().append("").append(GameBoard.statRows[4][1])
						.toString();
				break done;

			case 80:
				label = new StringBuffer().append("").append(GameBoard.statRows[4][2])
						.toString();
				break done;

			case 81:
				label = new StringBuffer().append("").append(GameBoard.statRows[4][3])
						.toString();
				break done;

			case 82:
				// The stored value is in hundredths, so 1234 shows as "12.34" and 205 as "2.05".
				label = new StringBuffer().append(GameBoard.statRows[5][0] / 100).append(GameBoard.statRows[5][0] % 100 < 10 ? ".0" : ".")
						.append(GameBoard.statRows[5][0] % 100).toString();
				break done;

			case 83:
				label = new StringBuffer().append(GameBoard.statRows[5][2] / 100).append(GameBoard.statRows[5][2] % 100 < 10 ? ".0" : ".")
						.append(GameBoard.statRows[5][2] % 100).toString();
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
				text = dirtyFlag ? getPageText(185) : "";
				break;

			case 88:
				text = dirtyFlag ? getPageText(186) : "";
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
		animPhase++;
		// Keeps phase in 0 to 2, wrapping 2 back to 0.
		animPhase %= 3;
	}

	/*
	 * Drives the game as a numbered state machine. Each tick advances shared timers and the fade, then
	 * runs the handler for the state code held in enemyCount. After that, applyState commits any state
	 * requested through setNextState and starts the load sequence that state needs. Painting switches
	 * on the same codes, drawing to the screen or to the off-screen backBuffer built on logoImage,
	 * then overlays soft-key icons. Almost everything is static and shared with MenuController and
	 * GameScreen, so initGameState, run in state 0, must finish before layoutMetrics, sprites or the
	 * back buffer are read.
	 */


    /**
     * Called from tick in state 0; resets every shared flag, counter and table, then reads the JAD
     * properties that set cheat, leaderboard and HTTPS options.
     */
    private static void initGameState() {
        if (flipH) {
            return;
        }
        // One-time init
        flipH = true;
        // Clears only bit 2 of flagBits; the other bits keep their values.
        flagBits &= ~0x4;
        inputLocked2 = false;
        cheatUnlocked = false;
        menuActive = false;
        nextTickTime = 0;
        isTouch = false;
        cursorX = -1;

        lastTickMillis = System.currentTimeMillis();
        elapsedSeconds = 0;
        savedElapsedSeconds = 0;

        wasPressed = false;
        dataLoaded = false;
        debugFlagC = false;
        debugFlagD = false;

        bonusB = 0;
        serverUrl = null;
        entriesPerChunk = -1;
        fadeTarget = 0x64;

        dirtyFlag = false;

        timestamps = new long[17];
        for (int i1 = 0; i1 < 17; i1++) {
            timestamps[i1] = 0;
        }
        playStats = new int[32];
        savedPlayStats = new int[32];
        for (int i1 = 0; i1 < 32; i1++) {
            playStats[i1] = 0;
            savedPlayStats[i1] = 0;
        }
        runLoopFrames = 0;
        // layoutMetrics must be filled by this point, because bufferWidth and bufferHeight are
        // read from indexes 1 and 2 further down.
        resetLayout();
        gameReady = true;
        resetSoundFlag();
        initSaveData();

        loadAll();
        resetMenuIcons();
        resetCounters();
        // resetCurrentState nulls logoImage and zeroes the buffer sizes, so it must run before the
        // back buffer is created below; moved after, it would leave no image to paint on.
        resetCurrentState();
        MenuController.init();
        bufferWidth = layoutMetrics[1];
        bufferHeight = layoutMetrics[2];
        // The back buffer is a mutable image the size of the layout; drawBackdrop and the state-70
        // overlay draw into backBuffer, and later paints copy logoImage to the screen.
        logoImage = Image.createImage(bufferWidth, bufferHeight);
        backBuffer = logoImage.getGraphics();
        sprites = new SpriteSheet[83];
        currentMenu = null;
        gameData = null;
        startLevel = 0;
        ensureHttpFetcher();
        // True only when the trimmed vendor property equals one fixed name; state 10 checks it to
        // choose between the soft-item layout and showMenu.
        vendorMode = ((MIDlet) midlet).getAppProperty("MIDlet-Vendor").trim().equals("Acme Studio Co.");
        cheatWave = -1;
        try {
            String wn;
            // Parsed as long, then cast to int; any exception, a missing property included, falls
            // back to -1 in the catch.
            cheatWave = (int) Long.parseLong(wn = ((MIDlet) midlet).getAppProperty("CHEAT-WAVE").trim());
        }
        catch (Exception e1) {
            cheatWave = -1;
        }
        // For example, a value of 0 or 31 is thrown away and becomes -1, just like no property at
        // all.
        if (cheatWave < 1 || cheatWave > 30) {
            cheatWave = -1;
        }
        hasSave = true;
        String addOgc = null;
        String httpsOgc = null;
        try {
            // The add flag can come from either of two property names; the first one takes
            // precedence.
            if ((addOgc = ((MIDlet) midlet).getAppProperty("MIDlet-Add-OGC")) == null) {
                addOgc = ((MIDlet) midlet).getAppProperty("OGC-Add-OGC");
            }
            if (addOgc != null) {
                addOgc = addOgc.trim().toUpperCase();
            }
            if ((httpsOgc = ((MIDlet) midlet).getAppProperty("OGC-HTTPS-OGC")) != null) {
                httpsOgc = httpsOgc.trim().toUpperCase();
            }
            serverUrl = ((MIDlet) midlet).getAppProperty("OGC-Server-URL");
            if (serverUrl != null) {
                serverUrl = serverUrl.trim();
            }

            try {
                entriesPerChunk = Integer.parseInt(((MIDlet) midlet).getAppProperty("OGC-Leaderboard-Entries-Per-Chunk").trim());
            }
            catch (Exception e1) {
                entriesPerChunk = -1;
            }
            try {
                fadeTarget = Integer.parseInt(((MIDlet) midlet).getAppProperty("OGC-Leaderboard-Max-Entries").trim());
            }
            catch (Exception e1) {
                fadeTarget = 100;
            }
            // Zero is folded into -1, so callers only have to test for -1.
            if (entriesPerChunk == 0) {
                entriesPerChunk = -1;
            }
        }
        catch (Exception e1) {
        }
        // cheatUnlocked is set only when the add flag is TRUE and no valid cheat wave was given.
        if (addOgc != null && addOgc.equals("TRUE") && cheatWave == -1) {
            cheatUnlocked = true;
        }
        // cursorY2 and ogcFlag are always opposite: 0 and 1 when the HTTPS flag is TRUE, otherwise
        // 1 and 0.
        if (httpsOgc != null && httpsOgc.equals("TRUE")) {
            cursorY2 = 0;
            ogcFlag = 1;
        }
        else {
            cursorY2 = 1;
            ogcFlag = 0;
        }
        menuLabels = null;
        menuIds = null;
        // When the maximum is zero or negative, both arrays stay null, so readers must test for
        // null.
        if (fadeTarget > 0) {
            menuLabels = new String[4];
            menuIds = new int[4];
            for (int i1 = 0; i1 < 4; i1++) {
                menuIds[i1] = 0;
                menuLabels[i1] = "";
            }
        }
    }

    /**
     * Clears the key and hover markers and drops logoImage and its size; the caller rebuilds the
     * buffer afterwards.
     */
    private static void resetCurrentState() {
        lastKey = -1;
        hoverIndex = -1;
        currentMenu = null;
        logoImage = null;
        bufferWidth = 0;
        bufferHeight = 0;
        menuX = 0;
        blinkTimer = 0;
    }

    /**
     * Leaves isDirty false, so the first states run their normal update and paint paths.
     */
    private static void resetCounters() {
        loadStep = 0;
        loadStepCount = 0;
        cameraSpeed = 0;
        isDirty = false;
        isTitleActive = false;
        deviceId = null;
    }

    /**
     * One frame. The wait counter, message timer and fade run before the state handler, so the
     * handler sees this frame's values. applyState runs after the switch, so a state chosen during
     * the frame takes effect on the next tick. Any exception from a handler is swallowed, and
     * updateCount still increments.
     */
    private static void tick(long time) {
        frameCounter++;
        frameStartMillis = System.currentTimeMillis();
        try {
            if (isLoadingMap) {
                updateWaitCounter();
            }
            tickMessageTimer();
            updateFade();
            switch (enemyCount) {
                case 0:
                    // State 0 runs only once: setup, then a request for 10, which applyState turns
                    // into load sequence 6.
                    initGameState();
                    startGame2();
                    setNextState(10);
                    break;
                case 10:
                    // Stays in state 10 until runPrimarySteps returns true; then it paints
                    // gradient style 0 into the back buffer and moves to the main menu, state 20.
                    if (runPrimarySteps()) {
                        drawBackdrop( 0 );
                        MenuController.layoutMainMenu(true);
                        setNextState(20);
                        if (isPlayerReady() && !vendorMode) {
                            // With H = layoutMetrics[2] - layoutMetrics[22], the first value is
                            // H/2 - layoutMetrics[27]/4 and the second is H minus that, so the two
                            // always sum to H; for example H=300 and metric 27 at 40 give 140 and
                            // 160.
                            MenuController.layoutSoftItem(8, true, false, (layoutMetrics[2] - layoutMetrics[22]) / 2 - layoutMetrics[27] / 4, layoutMetrics[2] - layoutMetrics[22] - ((layoutMetrics[2] - layoutMetrics[22]) / 2 - layoutMetrics[27] / 4));
                            MenuController.setSelectedValue(8, 1063);
                        }
                        else {
                            showMenu(true);
                        }
                    }
                    break;
                case 20:
                    if (isDirty == false) {
                        MenuController.updateState();
                    }
                    break;
                case 30:
                    if (isDirty == false) {
                        tickCycle(time);
                    }
                    break;
                case 50:
                    if (isDirty == false) {
                        handleTitleInput();
                    }
                    else {
                        // While isDirty is set, states 50, 70 and 80 advance their step runner;
                        // its result is ignored here.
                        if (runSecondarySteps()) {
                        }
                    }
                    break;
                case 70:
                    if (isDirty == false) {
                        GameScreen.tick();
                    }
                    else {
                        if (runStageSteps()) {
                        }
                    }
                    break;
                case 80:
                    // State 80 goes to the menu only when the fade is done; otherwise it keeps
                    // loading, unless isTitleActive marks a start without a load.
                    if (isDirty == false && isFadeDone()) {
                        MenuController.updateState();
                    }
                    else {
                        if (isTitleActive == false) {
                            if (runTertiarySteps()) {
                            }
                        }
                    }
                    break;
                case 90:
                    updateTitle();
                    break;
                case 102:
                    updateStart();
                    break;
                case 104:
                    updateRestart();
                    break;
                case 105:
                    updateLoading();
                    break;
                case 107:
                    updateListInput();
                    break;
                case 114:
                    updateForm();
                    break;
                case 115:
                    updateExit();
                    break;
                case 666:
                    // State 666 ends capture before exiting the MIDlet.
                    releaseHttpFetcher();
                    exitMidlet();
                    break;
            }
            // Commits any state requested during this frame and starts its load sequence.
            applyState();
        }
        catch (Exception e1) {
        }
        MenuController.updateCount++;
    }

    /**
     * Only records the request; nothing changes until applyState. A request for the current state
     * is ignored and does not cancel a different pending one: with state 20 and 80 pending,
     * setNextState(20) leaves 80 pending.
     */
    public static void setNextState(int nextState) {
        if (nextState != enemyCount) {
            MainCanvas.bonusCount = nextState;
        }
    }

    /**
     * Switches enemyCount at once. Because bonusCount then equals enemyCount, applyState does
     * nothing, so the new state's load sequence and icon setup are skipped.
     */
    public static void forceState(int nextState) {
        if (nextState != enemyCount) {
            MainCanvas.bonusCount = nextState;
        }
        if (MainCanvas.bonusCount == enemyCount) {
            return;
        }
        enemyCount = MainCanvas.bonusCount;
    }

    /**
     * Maps the newly entered state to a load-sequence id. States 30 and 50 set both icons to none
     * first, and state 50 also sets skipCount to 12. States not listed switch with no load.
     */
    private static void applyState() {
        if (bonusCount == enemyCount) {
            return;
        }
        enemyCount = bonusCount;
        int i1 = -1;
        switch (enemyCount) {
            case 10:
                i1 = 6;
                break;
            case 30:
                setMenuIcons(65, 65);
                return;
            case 50:
                setMenuIcons(65, 65);
                startLoadSequence(15);
                MenuController.skipCount = 12;
                return;
            case 70:
                // Example: difficulty 2 sets stageVariant 9, which gives sequence 34. Any other
                // difficulty keeps the previous stageVariant.
                switch (GameScreen.difficulty) {
                    case 0:
                        i1 = 6;
                        stageVariant = i1;
                        break;
                    case 1:
                        i1 = 7;
                        stageVariant = i1;
                        break;
                    case 2:
                        i1 = 9;
                        stageVariant = i1;
                        break;
                }
                i1 = 25 + stageVariant;
                break;
            case 80:
                // Set by updateStart, so entering 80 from the start screen skips the load
                // sequence.
                if (isTitleActive) {
                    return;
                }
                i1 = 11;
                break;
            default:
                return;
        }
        startLoadSequence(i1);
    }

    public static int getState () {
        return enemyCount;
    }

    /**
     * Passes only the event string on; the player and its data are not used.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        onPlayerEvent(event);
    }

    /**
     * True when globalFlags is -1 or 0; any other value leads to showMenu in state 10.
     */
    private static boolean isPlayerReady() {
        if (globalFlags == -1 || globalFlags == 0) {
            return true;
        }
        return false;
    }

    /**
     * Lays out item 3 as a close item, visible or not, then sets its value to 116.
     */
    public static void showMenu(boolean show) {
        MenuController.layoutCloseItem(3, show);
        MenuController.setSelectedValue(3, 116);
    }

    /**
     * Selects item 2 only on screens 1, 3, 11, 14 and 26 to 29; on any other screen nothing
     * happens.
     */
    private static void mapSoftKey() {
        int finalScreen = -1;
        if (MenuController.getScreen() == 1) {
            finalScreen = 1;
        }
        else if (MenuController.getScreen() == 14) {
            finalScreen = 14;
        }
        else if (MenuController.getScreen() == 11) {
            finalScreen = 11;
        }
        else if (MenuController.getScreen() == 29) {
            finalScreen = 29;
        }
        else if (MenuController.getScreen() == 28) {
            finalScreen = 28;
        }
        else if (MenuController.getScreen() == 27) {
            finalScreen = 27;
        }
        else if (MenuController.getScreen() == 26) {
            finalScreen = 26;
        }
        else if (MenuController.getScreen() == 3) {
            finalScreen = 3;
        }
        else {
            return;
        }
        MenuController.setSelected(finalScreen, 2);
    }

    /**
     * Paints the current state to the screen Graphics; exceptions are swallowed so one bad frame
     * does not stop the loop.
     */
    private static void paintCurrent(Graphics graphics) {
        try {
            if (isDirty) {
                drawLoadingBar(graphics);
                return;
            }
            switch (enemyCount) {
                case 0:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                case 20:
                    graphics.drawImage(logoImage, 0, 0, 0);
                    MenuController.paint(graphics);
                    break;
                case 30:
                    drawIntro(graphics);
                    break;
                case 50:
                    drawStatusBar(graphics);
                    break;
                case 70:
                    GameScreen.paint(graphics);
                    break;
                case 80:
                    paintTitle(graphics);
                    break;
                case 90:
                    paintMenu(graphics);
                    break;
                case 102:
                    paintSplash(graphics);
                    break;
                case 104:
                    paintLoading(graphics);
                    break;
                case 105:
                    paintStage(graphics);
                    break;
                case 107:
                    paintPageDialog(graphics);
                    break;
                case 114:
                    drawForm(graphics);
                    break;
                case 115:
                    paintEnding(graphics);
                    break;
            }
            // States 0, 10 and 666 get no soft-key icons.
            if (enemyCount <= 10 || enemyCount >= 666) {
                return;
            }
            // In state 70 the icons go into the back buffer unless GameScreen.state is 16; everywhere
            // else they go to the screen unless lastKey is 429 or 447.
            if (enemyCount == 70 && GameScreen.state != 16) {
                paintIcons(backBuffer);
            }
            else if (lastKey != 429 && lastKey != 447) {
                paintIcons(graphics);
            }
        }
        catch (Exception e1) {
        }
    }

    private static void resetMenuIcons() {
        leftIcon = 65;                    // 0x41
        rightIcon = 65;                   // 0x41
        prevLeftIcon = 65;                // 0x41
        flashTime = 65;                   // 0x41
    }

    /**
     * Draws the left and right soft-key icons as sprite-77 frames or as text.
     */
    private static void paintIcons(Graphics graphics) {

        setFontMode(0x101);
        // Redraw the soft key icons only when they changed, except outside the game state
        if ((leftIcon != prevLeftIcon || rightIcon != flashTime || gameData != null && GameScreen.layoutDirty)
                && enemyCount == 70 || enemyCount != 70
                || gameData != null && GameScreen.state == 16) {
            if (gameData != null && GameScreen.layoutDirty) {
                GameScreen.layoutDirty = false;
            }
            // Half of metric 21 and half of metric 22, as pixel insets; for example 20 gives 10
            // and 30 gives 15.
            int textHeight = (layoutMetrics[21] << 2) >> 3;
            int iconHeight = (layoutMetrics[22] << 3) >> 4;
            if (enemyCount == 70) {
                GameScreen.drawSidePanels(backBuffer);
            }

            // Left codes 62, 170 and 171 pick frames 0, 2 and 1 of sprite 77; any other code is
            // drawn as text with that id at the bottom left.
            if (leftIcon != 65) {               // 0x41
                iconHeight++;
                if (enemyCount != 70) {
                    textHeight++;
                }
                if (leftIcon == 62) {               // 0x3e
                    sprites[77].drawFrame(graphics, 0, 0 + textHeight, layoutMetrics[2] - iconHeight, 0);
                }
                else if (leftIcon == 170) {         // 0xaa
                    sprites[77].drawFrame(graphics, 2, 0 + textHeight, layoutMetrics[2] - iconHeight, 0);
                }
                else if (leftIcon == 171) {         // 0xab
                    sprites[77].drawFrame(graphics, 1, 0 + textHeight, layoutMetrics[2] - iconHeight, 0);
                }
                else {
                    drawText(graphics, leftIcon, 4 + 1, screenHeight + 0, Graphics.BOTTOM | Graphics.LEFT);
                }
                // The one-pixel nudges are undone so the right icon starts from the same insets.
                iconHeight--;
                if (enemyCount != 70) {
                    textHeight--;
                }
            }
            // Right codes 63 and 172 pick frames 4 and 3, measured in from the right edge; other
            // codes are drawn as text at the bottom right.
            if (rightIcon != 65) {               // 0x41
                if (enemyCount != 70) {
                    iconHeight += 2;
                }
                else {
                    iconHeight++;
                }
                if (enemyCount != 70) {
                    textHeight++;
                }
                if (rightIcon == 63) {              // 0x3f
                    sprites[77].drawFrame(graphics, 4, layoutMetrics[1] - textHeight + 0, layoutMetrics[2] - iconHeight, 0);
                }
                else if (rightIcon == 172) {        // 0xac
                    sprites[77].drawFrame(graphics, 3, layoutMetrics[1] - textHeight + 0, layoutMetrics[2] - iconHeight, 0);
                }
                else {
                    drawText(graphics, rightIcon, screenWidth - 4 - 1, screenHeight + 0, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            // Storing the codes just drawn lets the change test skip unchanged frames in state 70.
            prevLeftIcon = leftIcon;
            flashTime = rightIcon;
        }
    }


    /**
     * 65 clears a side; paintIcons draws the change on the next paint.
     */
    public static void setMenuIcons(int left, int right) {
        if (leftIcon != left) {
            leftIcon = left;
        }
        if (rightIcon != right) {
            rightIcon = right;
        }
    }

    private static void updateLoading() {
        MenuController.updateState();
    }

    private static void updateTitle() {
        MenuController.updateState();

    }

    /**
     * Waits for the key bit masked by 32, then goes to state 80 with isTitleActive set, so no load
     * runs, and opens screen 0.
     */
    private static void updateStart() {
        setMenuIcons(65, 65);
        if (wasPressed(32L, 32L)) {
            isTitleActive = true;
            setNextState(80);
            MenuController.setScreen(0);
        }
    }

    private static void updateRestart() {
        MenuController.updateState();
    }

    private static void updateExit() {
        MenuController.updateState();
    }

    /**
     * Requests state 80, starts scene 2, and opens screen 25 with value 1.
     */
    public static void startGame3() {
        setNextState(80);
        startScene( 2, 0);
        MenuController.setScreenWithValue(25, 1);
    }

    /**
     * Sprite 78's full centered frame is used when the buffer height is at least metric 26. The
     * listed screens always take the compact frame, and screen 1 compares with metric 28 instead.
     */
    private static void paintTitle(Graphics graphics) {
        boolean fullBackdrop = ( layoutMetrics[2] >= layoutMetrics[26] );

        switch (MenuController.getScreen()) {
            case 2:
            case 50:
            case 55:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
                fullBackdrop = false;
                break;
            case 1:
                fullBackdrop = ( layoutMetrics[2] >= layoutMetrics[28] );
                break;
        }
        drawStageBackdrop(graphics, fullBackdrop);


        MenuController.paint(graphics);
    }

    /**
     * Shows the stage info screen: backdrop, menu items, a separator strip with the selected
     * item's text, and a fixed line of text below.
     */
    private static void paintStage(Graphics graphics) {
        int textIndex = MenuController.getCurrentSelected() - 1;
        int header = sprites[78].getHeight(0);

        // The large header is used only when the height exceeds three header-frame heights;
        // otherwise the smaller frame 1 height and three quarters of metric 22 are used.
        boolean head = ( layoutMetrics[2] > header*3 );

        drawStageBackdrop(graphics, head);
        setFontMode(0x101);
        int fh = ( head ? layoutMetrics[22] : layoutMetrics[22]/2 + layoutMetrics[22]/4 );

        int title = ( head ? header : sprites[78].getHeight(1) );

        // Middle of the space left under the title, shifted by one line height; the menu screen is
        // painted there.
        int nextScreen = ( layoutMetrics[2] + title - fh + lineHeight ) >> 1 ;
        MenuController.paintScreen(graphics, MenuController.screen, -1, nextScreen);

        int w = ( sprites[76].getHeight(0) );
        int h = (( layoutMetrics[2] - title - fh + lineHeight - w ) >> 2);

        // Clips to a band one line high around the text row, so the tiled frame 6 of sprite 77
        // fills only that strip across the width; the clip is then reset.
        graphics.setClip(0, h + title - ( lineHeight/2 + lineHeight%2 ), layoutMetrics[ 1 ], lineHeight);
        drawTiledLayer(graphics, sprites[77], 6, 0, layoutMetrics[1], h + title, h + title);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Difficulty-indexed text ids with four per difficulty; for example difficulty 1 with item
        // 3 selected gives 204+4+2 = 210.
        int textId = 204 + ( GameScreen.difficulty * 4 ) + textIndex;
        short[] ss = getPage( textId );
        int textWidth = getWidth( ss );
        int textX;
        int anchor;
        // Text wider than the screen scrolls to the left and restarts
        if ( textWidth > layoutMetrics[1] ) {
            int t = MenuController.scrollOffset;
            MenuController.scrollOffset--;
            if ( ( MenuController.scrollOffset + textWidth ) < ( layoutMetrics[1] - 20 ) ) {
                MenuController.scrollOffset = 20;
            }
            textX = t + layoutMetrics[68];
            anchor = 6;
        }
        else {
            textX = layoutMetrics[1] >> 1;
            anchor = 3;
        }
        drawText(graphics, textId, textX, h + title, anchor);

        // Text 240 is centered horizontally below the menu.
        drawText(graphics, 240, layoutMetrics[1] / 2, nextScreen + ( w >> 1 ) + h, 3);

        paintIcons(graphics);


    }

    /**
     * Draws the stage backdrop only until introDone is set; after that MenuController paints over
     * whatever is on screen.
     */
    private static void paintMenu(Graphics graphics) {


        if (introDone == false) {
            drawStageBackdrop(graphics, false);
        }

        MenuController.paint(graphics);

    }

    private static void paintSplash(Graphics graphics) {
        graphics.drawImage(logoImage, 0, 0, 0);

        setFontMode(1);

        // Draws item 253 with both icon codes set to 65.
        drawFrameAt(graphics, 253, 65, 65);

    }

    private static void paintLoading(Graphics graphics) {
        MenuController.paint(graphics);
    }

    private static void paintEnding(Graphics graphics) {
        MenuController.paint(graphics);
    }

    /**
     * Splits the mode: the low byte goes to useFont and the next byte to setFontPalette, so
     * 0x101 passes 1 and 1. Only a mode of exactly 1 sets lineHeight to 13; 0x101 leaves it as is.
     */
    public static void setFontMode(int mode) {
        useFont( mode & 0xff );
        setFontPalette( mode >> 8 );
        if ( mode == 1 ) {
            lineHeight = 13;
        }
    }

    /**
     * Needs both sprite 78 and the back buffer. It draws gradient style 0, then centers header
     * frame 0 about a third of the way down the height left after three lines and metric 23.
     */
    private static void drawMenuBackground() {
        if (sprites[78] == null) {
            return;
        }
        if (logoImage == null) {
            return;
        }
        SpriteSheet gp = sprites[78];
        Graphics graphics = backBuffer;
        graphics.setClip(0, 0, logoImage.getWidth(), logoImage.getHeight());
        drawBackdrop(0);
        gp.drawFrame(backBuffer, 0, layoutMetrics[1] / 2, ((layoutMetrics[2] - 2*lineHeight - 1 - layoutMetrics[23] - lineHeight)/3 + sprites[78].getHeight(0) / 2), 0);
    }

    // Fills the area with a vertical gradient of at most 32 bands.
    public static void fillGradient(Graphics graphics, int x, int width, int top, int bottom, int fromColor, int toColor) {
        // Equal colors need a single fill. Otherwise, for example, a height of 100 gives 32 bands
        // 3 px high, and the last band takes the remainder, becoming 7 px at y+93. A height of 0
        // draws nothing.
        if (fromColor == toColor) {
            graphics.setColor(toColor);
            graphics.fillRect(x, top, width, bottom - top);
            return;
        }
        // Channels are blended separately so the red, green and blue values never carry into each
        // other.
        int fromR = (fromColor >> 16) & 0xFF, fromG = (fromColor >> 8) & 0xFF, fromB = fromColor & 0xFF;
        int toR = (toColor >> 16) & 0xFF, toG = (toColor >> 8) & 0xFF, toB = toColor & 0xFF;
        int rows = Math.min(32, bottom - top);
        for (int i = 0; i < rows; i++) {
            int r = interpolate(fromR, toR, rows - 1, i) & 0xFF;
            int g = interpolate(fromG, toG, rows - 1, i) & 0xFF;
            int b = interpolate(fromB, toB, rows - 1, i) & 0xFF;
            graphics.setColor(b | (g << 8) | (r << 16));
            int h = (bottom - top)/rows;
            if (i == rows - 1) {
                h += ((bottom - top)%rows);
            }
            graphics.fillRect(x, top + (((bottom - top)/rows)*i), width, h);
        }
    }

    /**
     * Linear blend giving from at t=0 and to at t=span; for example 255 to 100 over span 31 at
     * t=31 gives (7905 - 4805)/31 = 100. Division truncates toward zero.
     */
    private static int interpolate(int from, int to, int span, int t) {
        return (from*span + (to - from)*t)/span;
    }

    /**
     * Clears the back buffer to white, then fills its lower half with a gradient from white to the
     * style's color. A style other than 0 to 3 leaves it plain white. Does nothing before the
     * buffer exists.
     */
    public static void drawBackdrop(int style) {
        if (logoImage == null) {
            return;
        }
        backBuffer.setClip(0, 0, layoutMetrics[1], layoutMetrics[2]);
        backBuffer.setColor(0xffffff);
        backBuffer.fillRect(0, 0, layoutMetrics[1], layoutMetrics[2]);
        if (style == 0) {
            fillGradient(backBuffer, 0, layoutMetrics[1], layoutMetrics[2] >> 1, layoutMetrics[2], 0xffffff, 14799281 );
            return;
        }
        if (style == 1) {
            fillGradient(backBuffer, 0, layoutMetrics[1], layoutMetrics[2] >> 1, layoutMetrics[2], 0xffffff, 10344128);
            return;
        }
        if (style == 2) {
            fillGradient(backBuffer, 0, layoutMetrics[1], layoutMetrics[2] >> 1, layoutMetrics[2], 0xffffff, 15915932);
            return;
        }
        if (style == 3) {
            fillGradient(backBuffer, 0, layoutMetrics[1], layoutMetrics[2] >> 1, layoutMetrics[2], 0xffffff, 15834274);
            return;
        }
    }

    /**
     * Copies the back buffer to the screen, then draws sprite 78 frame 0 centered at the top, or
     * frame 1 anchored at the right edge when check is false.
     */
    private static void drawStageBackdrop(Graphics graphics, boolean check) {
        SpriteSheet s0 = sprites[78];
        graphics.drawImage(logoImage, 0, 0, 0);
        if(check){
            s0.drawFrame(graphics, 0, layoutMetrics[1] / 2, s0.getHeight(0) / 2, 0);
        } else {
            s0.drawFrame(graphics, 1, layoutMetrics[1], 0, 0 );
        }
    }

	/*
	 * Runs a game canvas through its intro frames, fades, title and list input, and a series of asset
	 * loads done one step at a time. Each load routine is a switch on loadStep that does one step per
	 * call and then calls advanceStep. advanceStep raises loadStep and clears loadingActive when it
	 * reaches the count set by startLoadSequence, so startLoadSequence must come first and one routine
	 * is then called repeatedly. Sprite sheets are read by opening an archive with setArchive, calling
	 * loadLayer then stopLayer on the same slot, and calling closeArchive. All state is static and
	 * shared, including the sprites slot array and the fade, blink and list counters.
	 */


    /**
     * Draws a bevelled box in four fills, each later fill on top of the earlier ones. Two shadow
     * rectangles are offset 1 and 2 px down-right, then an outer rectangle is drawn, then two
     * fills each inset by one more pixel. Example: x=0, y=0, w=10, h=8 gives an outer rect 8x6 at
     * 0,0, a middle 6x4 at 1,1, an inner 5x3 at 2,2, and a shadow reaching x=9, y=7. With w or h
     * below 5 the inner widths reach zero or less, and that fill draws nothing.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x00030D0D);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.fillRect(x + 2, y + 2, w - 2, h - 2);

        g.setColor(0x001A334E);
        g.fillRect(x, y, w - 2, h - 2);

        g.setColor(0x004299A0);
        g.fillRect(x + 1, y + 1, w - 4, h - 4);

        g.setColor(0x0032617F);
        g.fillRect(x + 2, y + 2, w - 5, h - 5);
    }

    /**
     * Repeats one frame along a vertical strip when xOrigin equals xFinal, or a horizontal strip
     * when yOrigin equals yFinal. If both pairs are equal, both strips are drawn, and if neither
     * pair is equal nothing is drawn. Frame offsets from the sheet are added to each tile
     * position.
     */
    public static void drawTiledLayer(Graphics g, SpriteSheet ob, int layer, int xOrigin, int xFinal, int yOrigin, int yFinal) {

        if (xOrigin == xFinal) {
            int layerheight = ob.getHeight(layer);
            int layerOffsetY = ob.getOffsetY(layer);
            // Whole tiles that fit. Example: yOrigin 0, yFinal 50, height 16 gives 3 tiles at 0,
            // 16 and 32 plus offset. A height of 0 throws ArithmeticException here.
            int times = (yFinal - yOrigin) / layerheight;
            for (int i = 0; i < times; i++) {
                ob.drawFrame(g, layer, xOrigin, yOrigin + layerOffsetY + i * layerheight, 0);
            }

            // A leftover span gets one more tile placed so that it ends at yFinal inclusive,
            // overlapping the previous tile. In the example the remainder is 2, so the extra tile
            // starts at 50 - 16 + 1 = 35.
            if ((yFinal - yOrigin) % layerheight != 0) {
                ob.drawFrame(g, layer, xOrigin, yFinal + layerOffsetY - layerheight + 1,
                        0);
            }
        }

        if (yOrigin == yFinal) {
            int layerwidth = ob.getWidth(layer);
            int layerOffsetX = ob.getOffsetX(layer);
            int times = (xFinal - xOrigin) / layerwidth;
            for (int i = 0; i < times; i++) {
                ob.drawFrame(g, layer, xOrigin + layerOffsetX + i * layerwidth, yOrigin,
                        0);
            }

            if ((xFinal - xOrigin) % layerwidth != 0) {
                ob.drawFrame(g, layer, xFinal + layerOffsetX - layerwidth + 1, yOrigin,
                        0);
            }
        }
    }

    // ── интро ─────────────────────────────────────────────────────────────
    // Накапливает прошедшее время; раз в 3000 мс переключает кадр интро.
    private static boolean advanceTimer(long indx) {
        // A zero timer becomes 1 instead of adding indx, so the first call after a reset ignores
        // the elapsed time. Example: with indx 100 per call the values run 1, 101, 201 and so on,
        // and the threshold is passed on the 31st call.
        menuX = menuX == 0 ? 1 : (int) (menuX + indx);

        if (menuX > 0xBB8) {
            // Phase 1, and phase 2 without cheatUnlocked, clear gameReady instead of advancing.
            // tickCycle treats that as the end of the intro.
            switch (introPhase) {
                case 0:
                    introPhase = 2;
                    break;

                case 1:
                    gameReady = false;
                    break;

                case 2:
                    if (cheatUnlocked) {
                        introPhase = 1;
                        break;
                    }
                    gameReady = false;
                    break;
            }

            // Resetting here makes the method return true only once per threshold crossing.
            menuX = 0;
            return true;
        }
        return false;
    }

    private static void resetIntroPhase() {
        introPhase = 0;
    }

    /**
     * Ends the intro on any timer firing while gameReady is false, including when it was already
     * false before the timer fired. clearIntroLayer nulls currentMenu, and after that drawIntro
     * draws nothing.
     */
    private static void tickCycle(long indx) {
        if (advanceTimer(indx) && !gameReady) {
            clearIntroLayer();
            setNextState(50);
            drawMenuBackground();
        }
    }

    private static void drawIntro(Graphics g) {
        if (currentMenu == null || introPhase > 2)
            return;

        g.setColor(0x00FFFFFF);
        // Fills the whole screen white, then centres the phase frame by halving the screen size
        // with shifts.
        g.fillRect(0, 0, screenWidth, screenHeight);
        currentMenu.drawFrame(g, introPhase, screenWidth >> 1, screenHeight >> 1, 0);
    }

    private static void clearIntroLayer() {
        currentMenu = null;
    }

    // ── затемнение (fade) ─────────────────────────────────────────────────
    private static void beginFade(int direction, int color, int duration) {
        fadeActive = true;
        fadeType = direction;
        fadeDuration = duration;
        fadeRate = direction == 2 ? 0 : duration;
    }

    /**
     * Sets isScrolling so updateListInput skips its own icon update on the next call, and starts a
     * fade of length 4 updateFade calls.
     */
    public static void startScene(int direction, int color) {
        isScrolling = true;
        setMenuIcons(65, 65);
        beginFade(direction, color, 4);
    }

    public static boolean isFadeDone() {
        if(!fadeActive){
            return true;
        }
        return false;
    }

    /**
     * Advances the fade by one unit per call. Input is cleared while progress is nonzero, so key
     * presses during a fade are dropped. Type 2 counts down to 0; type 1 counts up to fadeDuration
     * and then changes to type 0. Example: type 1, progress 2, duration 4 goes 3, then 4, and the
     * next call sets the type to 0 and clears fadeActive.
     */
    private static void updateFade() {
        if (fadeRate != 0 && fadeActive) {
            clearInputState();
        }

        if (fadeType == 2) {
            if (fadeRate != 0) {
                fadeRate--;
                if (fadeRate < 0)
                    fadeRate = 0;
                return;
            }

        } else if (fadeType == 1) {
            if (fadeRate != fadeDuration) {
                fadeRate++;
                if (fadeRate > fadeDuration)
                    fadeRate = fadeDuration;
                return;
            }

            if (fadeRate == fadeDuration)
                fadeType = 0;
        }

        // Reached on the first call with any other fadeType, and once the count has finished, so
        // fadeActive turns off here.
        if (fadeActive)
            fadeActive = false;
    }

    // ── пошаговая загрузка: каждый вызов выполняет шаг loadStep ───────────
    private static boolean runPrimarySteps() {
        switch (loadStep) {
            case 0:
                // Archive "r" stays open across steps 0 and 1 and is closed at the end of step 1.
                // Slots 77 and 78 are filled here, and drawStatusBar reads slot 78 later.
                setArchive("r", 0x10, OFFSETS_16);
                loadLayer(4, 0x4D);
                stopLayer(5, 0x4D);
                break;
            case 1:
                loadLayer(6, 0x4E);
                stopLayer(7, 0x4E);
                closeArchive();
                break;

            case 2:
                startMusicThread();
                loadFont(0);
                // Done after loadFont(0) and before storeFont(0), so the saved state
                // includes the reduced line height.
                lineHeight -= 2;
                storeFont(0);
                setFontMode(1);
                break;
            case 3:
                setArchive("s", 2, OFFSETS_2);
                // The intro sheet is built outside the sprites array and kept only in currentMenu,
                // so clearIntroLayer releases it.
                currentMenu = buildMenuLayer(0, 1);
                closeArchive();
                resetIntroPhase();
                break;
            case 4:
                drawMenuBackground();
                readInfoUrl();
                break;
            case 5:
                flagBits |= 4;

                collectGarbage();
                break;
            default:
                break;
        }
        return advanceStep();
    }

    private static boolean runSecondarySteps() {
        switch (loadStep) {
            case 0:
                gameData = new GameScreen();
                // -1 matches none of the difficulty or slot cases in runStageSteps, so no
                // stage-specific sheet is chosen until these are set elsewhere.
                GameScreen.difficulty = -1;
                GameScreen.selectedSlot = -1;
                break;

            case 1:
                loadBank(0);
                break;

            case 2:
                loadBank(2);
                break;

            case 3:
                loadBank(3);
                break;

            case 4:
                loadBank(4);
                break;

            case 5:
                loadBank(5);
                break;

            case 6:
                loadBank(6);
                break;

            case 7:
                inputLocked2 = true;
                MenuController.layoutMainMenu(true);
                break;

            // Step 8 has no case and only advances the counter.
            case 9:
                setArchive("r", 0x10, OFFSETS_16);
                break;
            case 10:
                loadLayer(8, 0x4F);
                stopLayer(9, 0x4F);
                break;
            case 11: {
                // Slot 76's two archive entries are read on separate calls, 11 and 12, so each
                // call does one piece. Archive "r" stays open from step 9 until step 13.
                loadLayer(2, 0x4C);
                break;

            }
            case 12:
                stopLayer(3, 0x4C);
                break;
            case 13:
                closeArchive();
                break;
            case 14:
                configurePlayback(soundOn, soundOn);
                playLoopedSound3();

                collectGarbage();
                break;
            default:
                break;
        }
        return advanceStep();

    }

    /**
     * Tears down the stage and reloads the shared "r" sheets for slots 76, 78 and 79, then either
     * resumes a connected session or restarts music. Step 1 has no case and only advances.
     */
    private static boolean runTertiarySteps() {
        switch (loadStep) {
            case 0: {
                // Scores are saved before releaseAssets and stopAndRelease clear the sprite slots
                // and stop playback.
                savePlayStats();
                releaseAssets();

                configurePlayback(false, false);
                stopAndRelease(true);
                break;

            }
            case 2: {
                setArchive("r", 0x10, OFFSETS_16);

                break;

            }
            case 3:
                loadLayer(2, 0x4C);
                break;

            case 4:
                stopLayer(3, 0x4C);
                break;

            case 5:
                loadLayer(6, 0x4E);
                break;

            case 6:
                stopLayer(7, 0x4E);
                break;

            case 7:
                loadLayer(8, 0x4F);
                stopLayer(9, 0x4F);
                break;

            case 8:
                closeArchive();
                break;
            case 9: {
                drawBackdrop(0);
                break;

            }
            case 10: {
                if (connected) {
                    stopSound();
                    lastKey = 447;
                    setFontMode(1);
                    // Stores the width of page 447 in captionWidth before startTutorial.
                    // drawLoadingDots uses the same field for its dot position.
                    captionWidth = getWidth(getPage(lastKey));
                    startTutorial();
                } else {
                    configurePlayback(soundOn, soundOn);
                    playLoopedSound3();
                }
                collectGarbage();
                break;
            }

            default:
                break;
        }
        return advanceStep();
    }

    /**
     * Frees slots 76, 78 and 79, which the other load routines fill from archive "r".
     * drawStatusBar reads slot 78, so it must not run until that slot is loaded again.
     */
    private static void releaseLevelImages() {
        sprites[76] = null;
        sprites[78] = null;
        sprites[79] = null;
        System.gc();

    }

    private static boolean runStageSteps() {
        switch (loadStep) {
            case 0: {
                savePlayStats();
                releaseLevelImages();

                configurePlayback(false, false);
                stopAndRelease(true);
                break;

            }

            case 1: {
                if (((GameScreen.difficulty == 0 || GameScreen.difficulty == 1) && (GameScreen.selectedSlot == 0 || GameScreen.selectedSlot == 1))
                        || ((GameScreen.difficulty == 0 || GameScreen.difficulty == 2) && (GameScreen.selectedSlot == 2 || GameScreen.selectedSlot == 3))
                        || ((GameScreen.difficulty == 1 && (GameScreen.selectedSlot == 2 || GameScreen.selectedSlot == 3)))) {
                } else if (GameScreen.difficulty == 2 && (GameScreen.selectedSlot == 0 || GameScreen.selectedSlot == 1)) {
                }

                break;
            }

            case 2:
                // Each world has two map sheets: stages 0–1 use one and stages 2–3 the other. The
                // slot is 0x20 + 2*world + (stage >= 2 ? 1 : 0), and the archive entries are
                // 4*world + 2*(stage / 2) and the next one. Example: world 1, stage 3 reads
                // entries 6 and 7 into slot 0x23.
                setArchive("m", 0xC, offsetsC);
                switch (GameScreen.difficulty) {
                    case 0:
                        switch (GameScreen.selectedSlot) {
                            case 0:
                            case 1:
                                loadLayer(0, 0x20);
                                stopLayer(1, 0x20);

                                break;
                            case 2:
                            case 3:
                                loadLayer(2, 0x21);
                                stopLayer(3, 0x21);

                                break;

                            default:
                                break;
                        }
                        break;

                    case 1:
                        switch (GameScreen.selectedSlot) {
                            case 0:
                            case 1:
                                loadLayer(4, 0x22);
                                stopLayer(5, 0x22);
                                break;
                            case 2:
                            case 3:
                                loadLayer(6, 0x23);
                                stopLayer(7, 0x23);
                                break;

                            default:
                                break;
                        }
                        break;

                    case 2:
                        switch (GameScreen.selectedSlot) {
                            case 0:
                            case 1:
                                loadLayer(8, 0x24);
                                stopLayer(9, 0x24);
                                break;
                            case 2:
                            case 3:
                                loadLayer(10, 0x25);
                                stopLayer(11, 0x25);
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                closeArchive();
                GameScreen.initState(true);
                GameBoard.drawPreview(backBuffer);

                // Slots 32–37 include the map sheet loaded in step 2. They are cleared right after
                // drawPreview draws into backBuffer, so any work that needs those sheets has to
                // happen before this step.
                for (int i = 32; i < 38; i++) {
                    sprites[i] = null;
                }
                break;

            case 4:
                setArchive("r", 0x10, OFFSETS_16);
                loadLayer(0, 0x4B);
                stopLayer(1, 0x4B);
                break;

            case 5:
                loadLayer(10, 0x50);
                stopLayer(11, 0x50);
                break;

            case 6:
                loadLayer(12, 0x51);
                stopLayer(13, 0x51);
                loadLayer(14, 0x52);
                stopLayer(15, 0x52);
                closeArchive();
                break;

            case 7:
                // Slot choices go down as world goes up: world 0 uses 0x40, 1 uses 0x3f and 2 uses
                // 0x3e. Archive "en" stays open until step 9 closes it.
                setArchive("en", 0x42, SLOT_PAIR_F);
                switch (GameScreen.difficulty) {
                    case 0:

                        loadLayer(48, 0x40);
                        stopLayer(49, 0x40);
                        break;

                    case 1:
                        loadLayer(46, 0x3f);
                        stopLayer(47, 0x3f);
                        break;

                    case 2:

                        loadLayer(44, 0x3e);
                        stopLayer(45, 0x3e);
                        break;

                    default:
                        break;
                }
                break;

            case 8:
                switch (GameScreen.difficulty) {
                    case 0:

                        loadLayer(0x3a, 0x45);
                        stopLayer(0x3b, 0x45);
                        break;

                    case 1:
                        loadLayer(0x36, 0x43);
                        stopLayer(0x37, 0x43);
                        break;

                    case 2:

                        loadLayer(0x3e, 0x47);
                        stopLayer(0x3f, 0x47);
                        break;

                    default:
                        break;
                }
                break;

            case 9:
                loadLayer(0x40, 0x48);
                stopLayer(0x41, 0x48);
                closeArchive();
                break;

            case 0xA:
                // Steps 10–18 fill slots 0x15–0x1D from archive "e". Entry numbers are 2*(slot -
                // 0x15) and the next one, so slot 0x19 reads entries 8 and 9.
                setArchive("e", 0x12, SLOT_PAIR_D);
                loadLayer(0, 0x15);
                stopLayer(1, 0x15);
                break;

            case 0xB:
                loadLayer(2, 0x16);
                stopLayer(3, 0x16);
                break;

            case 0xC:
                loadLayer(4, 0x17);
                stopLayer(5, 0x17);
                break;

            case 0xD:
                loadLayer(6, 0x18);
                stopLayer(7, 0x18);
                break;

            case 0xE:
                loadLayer(8, 0x19);
                stopLayer(9, 0x19);
                break;
            case 0xF:
                loadLayer(10, 0x1A);
                stopLayer(11, 0x1A);
                break;
            case 0x10:
                loadLayer(12, 0x1b);
                stopLayer(13, 0x1b);
                break;
            case 0x11:
                loadLayer(14, 0x1c);
                stopLayer(15, 0x1c);
                break;
            case 0x12:
                loadLayer(16, 0x1D);
                stopLayer(17, 0x1D);
                closeArchive();
                break;

            case 0x13:

                GameScreen.beginLevel(GameScreen.selectedSlot);
                break;

            case 0x14:
                // Archive "t" is left open here and through every per-unit step that follows. It
                // is closed only in the final branch of the default case. World 0 skips slot 0x10.
                setArchive("t", 0x20, OFFSETS_32);
                if (GameScreen.difficulty != 0) {
                    loadLayer(26, 0x10);
                    stopLayer(27, 0x10);
                }
                break;
            case 0x15:
                loadLayer(28, 0x11);
                stopLayer(29, 0x11);
                break;
            case 0x16:
                loadLayer(30, 0x12);
                stopLayer(31, 0x12);
                break;

            case 0x17:
                if(GameScreen.hasSavedState)
                GameScreen.loadPlacedUnits();

                break;

            default: {
                // остальные шаги подгружают по одному типу юнитов этапа
                int pos;
                // pos equals loadStep - 24, so step 24 reads row 0. The unit's value from
                // unitSprites is both the slot and the source of the entry number 2*(value - 3).
                // Example: value 5 reads entries 4 and 5 into slot 5.
                if ((pos = loadStep - 25 + 1) < UnitManager.auraStartIndex) {

                    int layers;
                    loadLayer((layers = 2 * ((UnitManager.unitSprites[pos][0] - 2) - 1)),
                            UnitManager.unitSprites[pos][0]);

                    stopLayer(layers + 1, UnitManager.unitSprites[pos][0]);

                } else {
                    // Runs on step 24 + auraStartIndex, so loadStepCount must be at least 25 +
                    // auraStartIndex for the stage to be drawn and finished. Any later steps
                    // repeat this branch.
                    closeArchive();
                    collectGarbage();
                    GameScreen.drawStatusBar(backBuffer);
                    GameBoard.drawMarkers(backBuffer);
                    GameScreen.updateSoftKeys();
                }
                break;

            }
        }

        return advanceStep();
    }

    /**
     * Clears the slots that runStageSteps fills with fixed indices: 3–18, 21–29, 32–37, 40–72,
     * 0x4B and 0x50–0x52. Slots 74 and 76–79 are kept for the shared screens. The fourth loop
     * touches only slot 18.
     */
    private static void releaseAssets() {

        for (int i = 32; i < 38; i++) {
            sprites[i] = null;

        }
        for (int i = 3; i < 19; i++) {
            sprites[i] = null;

        }

        for (int i = 21; i < 30; i++) {

            sprites[i] = null;
        }

        for (int i = 40; i < 73; i++) {

            sprites[i] = null;
        }

        for (int i = 0x12; i < 0x12 + 1; i++) {
            sprites[i] = null;

        }

        sprites[0x50] = null;

        sprites[0x51] = null;

        sprites[0x52] = null;
        sprites[0x4B] = null;

        if (gameData != null)
            gameData.releaseAll(false);
        System.gc();

    }

    // =========== вспомогательные методы ===============

    private static SpriteSheet buildMenuLayer(int offset, int resId) {
        // Reads two archive entries in the same order as loadLayer followed by stopLayer. The
        // sheet is returned to the caller rather than stored in sprites.
        seekEntry(offset);
        SpriteSheet menu;
        (menu = new SpriteSheet()).initRenderer();
        seekEntry(resId);
        menu.load();
        return menu;
    }

    /**
     * Reads the second entry into the sheet that loadLayer created for the same slot. Called
     * without that earlier loadLayer, a null slot throws NullPointerException.
     */
    public static void stopLayer(int offset, int index) {
        seekEntry(offset);
        sprites[index].load();
    }

    /**
     * Replaces any sheet already in the slot. The old sheet is unreferenced before System.gc runs,
     * and the renderer calls are made only for mode 1.
     */
    public static void loadLayer(int offset, int index) {
        seekEntry(offset);
        sprites[index] = new SpriteSheet();
        sprites[index].initRenderer();

        System.gc();

        if (sprites[index].renderer.frameCount == 1) {
            sprites[index].renderer.showFrame(0);
            sprites[index].renderer.release();
        }

    }

    private static void startLoadSequence(int max) {
        isDirty = true;
        deviceId = null;

        loadStep = 0;
        loadStepCount = max;

        // шаг полосы загрузки: при коротких загрузках — сразу на всю ширину
        int baseOverride = (max < 3) ? screenWidth : (screenWidth + layoutMetrics[18]) / loadStepCount;

        cameraSpeed = baseOverride;
        setFontMode(1);
        // Page 67 is the caption that drawLoadingBar draws, so its width is what places the dots.
        captionWidth = getWidth(getPage(67));
        setMenuIcons(65, 65);
    }

    /**
     * Runs a collection after every step. The end is detected with ==, so a call after loading has
     * finished keeps incrementing and never returns true again.
     */
    private static boolean advanceStep() {
        System.gc();
        loadStep++;
        if (loadStep == loadStepCount) {
            isDirty = false;
            return true;
        } else {
            return false;
        }
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void drawLoadingBar(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Moves the marker across the screen as steps complete. Example: screenWidth 240, 8 steps
        // and step 3 give x = 90. The frame alternates between 8 and 9 on odd and even steps. Slot
        // 74 must already be loaded, which startGame2 does.
        int twoCar = loadStep * screenWidth / loadStepCount;
        int finalH = sprites[74].getHeight(8);

        sprites[74].drawFrame(g, 8 + (loadStep % 2), twoCar, screenHeight - 2 * finalH, 0);

        drawLoadingDots(g, 67, screenWidth >> 1, screenHeight - 2 * finalH, loadStep);
    }

    /**
     * Draws text j centred on twoCar, then one to three dots starting at twoCar + captionWidth/2.
     * The dots sit on the text's right edge only when captionWidth holds the width of j. N % 3
     * picks 1, 2 or 3 dots; a negative N gives a negative remainder and no dots.
     */
    public static void drawLoadingDots(Graphics g, int j, int twoCar, int finalH, int N) {
        setFontMode(1);
        drawText(g, j, twoCar, finalH, Graphics.BOTTOM | Graphics.HCENTER);

        switch (N % 3) {

            case 0:

                drawString(g, ".", twoCar + (captionWidth / 2), finalH, Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 1:

                drawString(g, "..", twoCar + (captionWidth / 2), finalH, Graphics.BOTTOM | Graphics.LEFT);

                break;

            case 2:

                drawString(g, "...", twoCar + (captionWidth / 2), finalH, Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
    }

    /**
     * The sessionStarted guard makes this run once. Slot 74, which the loading bar needs, is
     * loaded here before any pack is loaded.
     */
    private static void startGame2() {
        if (gameOver)
            return;
        gameOver = true;

        setArchive("cr", 2, SLOT_PAIR_G);
        loadLayer(0, 74);
        stopLayer(1, 74);
        closeArchive();

        initTables();
        loadFont(1);
        initText();

        loadLanguages();

        int screen = (isPlayerReady()) ? 0 : globalFlags - 1063;
        setLanguage(screen);
        loadBank(1);

    }

    // ── ввод на титульном экране ──────────────────────────────────────────
    private static void handleTitleInput() {
        // мигание N_CLICK: 12 кадров видно / 12 кадров скрыто
        flashTime--;
        if (flashTime <= -12)
            flashTime = 12;

        // While skipCount is 0 or more, the call only counts it down, and key presses are ignored
        // until it goes negative.
        if (MenuController.skipCount >= 0) {
            MenuController.skipCount--;
            return;
        }

        if (wasPressed(32L, 32L)) {
            isTitleActive = true;
            flashTime = -1;
            forceGc();
            startScene(2, 0);
            drawBackdrop(0);
            setNextState(80);

            if (cheatUnlocked) {
                // Chat details are copied into the profile in both cheatUnlocked branches. Only
                // this branch also goes through updateState and resets the menu icons.
                if (chatEnabled && chatName != null && chatName.length() > 0) {
                    playerName = chatName;
                    password = chatTag;
                    contact = chatExtra;
                    dataLoaded = true;
                    debugFlagC = true;
                    debugFlagD = true;
                    setVariable(55, chatName);
                    setVariableToString(56, 431);

                    MenuController.layoutAll(true);
                    MenuController.setScreen(50);
                    hoverIndex = 427;
                    lastKey = 428;
                    MenuController.updateState();
                    setMenuIcons(65, 65);

                } else {
                    if (chatName != null && chatName.length() > 0) {
                        playerName = chatName;
                        password = chatTag;
                        contact = chatExtra;
                        dataLoaded = true;
                        debugFlagC = true;
                        debugFlagD = true;
                        setVariable(55, chatName);
                        setVariableToString(56, 431);
                    } else {
                        // With no chat name, these two strings are unloaded instead of being set.
                        refreshString(415);
                        refreshString(417);
                    }

                    MenuController.layoutAll(true);
                    MenuController.setScreen(50);

                }
                stopSound();
            } else {
                // Without cheatUnlocked the game is not resumed and the menu goes to screen 0.
                MenuController.setScreen(0);
            }

            clearInputState();
        }
    }

    // ── нижняя панель с подсказкой ────────────────────────────────────────
    private static void drawStatusBar(Graphics g) {
        g.setClip(0,0,screenWidth , screenHeight);
        g.drawImage(logoImage,0,0,0);
        setFontMode(0);
        // The panel height is (lineCount + 1) * lineHeight, measured up from layoutMetrics[2].
        // Example: 2 lines at 14 px give a 42 px panel whose top is at layoutMetrics[2] - 42. The
        // inner fill is inset by 1 px on each side.
        int lineCount = countEntriesAt(92, layoutMetrics[1] - 2);

        g.setColor(0x00BDB092);

        g.fillRect(0, layoutMetrics[2] - ((lineCount + 1) * lineHeight), layoutMetrics[1], (lineCount + 1) * lineHeight);

        g.setColor(0x00A69978);
        g.fillRect(1, layoutMetrics[2] - ((lineCount + 1) * lineHeight) + 1, layoutMetrics[1] - 2,
                (lineCount + 1) * lineHeight - 2);

        drawWrapped(g, 92, 1, layoutMetrics[2] - (lineCount * lineHeight) - (lineHeight / 2) + 1,
                layoutMetrics[1] - 2, lineCount * lineHeight, 0, Graphics.TOP | Graphics.HCENTER);

        setFontMode(257);
        int row = countEntriesAt(39, ((10 * layoutMetrics[1]) / 12));
        // With the handleTitleInput cycle, the prompt shows for the 12 calls where N_CLICK is 12
        // down to 1, and it stays hidden from the moment a key is pressed.
        if (flashTime > 0) {

            drawWrapped(g, 39, (layoutMetrics[1] / 12),
                    ((layoutMetrics[2] - (2 * lineHeight) - 1 - layoutMetrics[23] - lineHeight) / 3)
                            + sprites[78].getHeight(0),
                    ((10 * layoutMetrics[1]) / 12), row * lineHeight, 0, Graphics.HCENTER | Graphics.VCENTER);

        }
    }

    private static void forceGc() {
        System.gc();
    }

    /**
     * Raises scrollHeight only from 0 to 1. Reaching 8 clears isLoadingMap, and every other value
     * is left for other code to change.
     */
    private static void updateWaitCounter() {
        switch (scrollHeight) {
            case 0:
                scrollHeight++;
                return;
            case 8:
                isLoadingMap = false;
                break;
        }
    }

    public static void configureList(int index, int reserve) {
        setFontMode(0);
        // Java evaluates this left to right as ((8*m)/100)*3 with integer division. Example:
        // layoutMetrics[0] = 240 gives 1920 / 100 = 19, then 57.
        listEntryCount = countEntriesAt(index,
                layoutMetrics[36] - 8 * layoutMetrics[0] / 100 * 3 - sprites[74].getWidth(4));

        int screen = MenuController.getScreen();
        int flag = (screen != 34 && screen != 35) ? 0 : 1;
        int bar = 0;
        int last = MenuController.getCurrentSelected() - 1;

        // Resets the list position when the list identity (index, reserve) changes, or on screens
        // 34 and 35 when index is not the current selection minus one. updateListInput sets both
        // stored values to -2 on leaving, so the next call always resets.
        if (dialogTitleId != reserve || dialogTextId != index || flag != 0 && index != last) {
            listPosition = 0;
            listVisibleCount = 0;
            dialogTitleId = reserve;
            dialogTextId = index;
        }

        setNextState(107);
    }

    private static void updateListInput() {
        int iz;
        if (((iz = MenuController.getScreen()) == 37) || iz == 34
                || iz == 35) {
            MenuController.updateState();
        }

        // Backward movement stops at 0. Forward movement needs listVisibleCount to be nonzero and
        // keeps listPosition + listVisibleCount below listEntryCount.
        if ((wasSeen(131076L, 131136L) || wasPressed(131076L, 131136L)) && listPosition > 0) {
            listPosition--;
        }

        if ((wasSeen(262400L, 262160L) || wasPressed(262400L, 262160L))
                && (listPosition + listVisibleCount) < listEntryCount
                && listVisibleCount != 0) {
            listPosition++;
        }

        // The back key leaves the list: screens 34 and 35 go to 30 or 0 depending on
        // cheatUnlocked, and others go to 2 with state 104 once introDone is set.
        if (wasPressed(8192L, 8192L)) {
            isTitleActive = true;
            if (iz == 34 || iz == 35) {
                if (cheatUnlocked) {
                    startScene(2, 0);
                    setNextState(80);
                    MenuController.setScreen(30);

                } else {
                    startScene(2, 0);
                    setNextState(80);
                    MenuController.setScreen(0);

                }
            } else {
                startScene(2, 0);
                setNextState(introDone ? 104 : 80);
                MenuController.setScreen(2);
            }

            dialogTitleId = -2;
            dialogTextId = -2;
        }
        // startScene sets isScrolling, so on a call that started a scene the icons keep the 65, 65
        // that startScene set. Clearing the flag afterwards makes the next call apply 65, 63.
        if (!isScrolling) {
            setMenuIcons(65, 63);
        }
        isScrolling = false;
    }

	/*
	 * Draws a scrollable, paged text dialog and works out a table of screen-relative layout sizes that
	 * the rest of the drawing code reads. It also keeps the best-score and completion tables in record
	 * 1, and keeps the achievement state. Everything lives in static fields, so computeLayout must
	 * fill layoutMetrics before any painting, and the score tables are created on first use. Unlocking
	 * an achievement queues its id in a 10-slot ring. tickMessageTimer drains that ring on a 4000 ms
	 * countdown while drawMessage slides the current notice across the top. checkAchievements tests
	 * the unlock rules after play and saves when anything changed.
	 */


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
        // other screen shows only the title text in dialogTitleId.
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
                MainCanvas.dialogTitleId = arrowB;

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
                MainCanvas.listEntryCount = MainCanvas.countEntriesAt(19 + arrowB, MainCanvas.layoutMetrics[36] - MainCanvas.layoutMetrics[0] * 8 / 100 * 3 - MainCanvas.sprites[74].getWidth(4));
                // Zeroing listVisibleCount forces the visible-line count to be recomputed below for
                // this entry.
                MainCanvas.listVisibleCount = 0;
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
                MainCanvas.dialogTitleId = arrowB;
                // With no id for this entry, the line count comes from wrapping text 529;
                // otherwise the menuIds value itself is used as the line count.
                MainCanvas.listEntryCount = MainCanvas.menuIds[arrowB] == 0
                                         ? MainCanvas.countEntriesAt(529, MainCanvas.layoutMetrics[36] - MainCanvas.layoutMetrics[0] * 8 / 100 * 3 - MainCanvas.sprites[74].getWidth(4))
                                         : MainCanvas.menuIds[arrowB];
                MainCanvas.listVisibleCount = 0;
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
            drawText(g, MainCanvas.dialogTitleId, MainCanvas.layoutMetrics[1] / 2, titleY, 3);
        }

        // Líneas por caja de texto
        MainCanvas.setFontMode(0);
        // Lines that fit = (height - half a line) / lineHeight; for example a height of 200 with
        // 16-pixel lines gives (200 - 8) / 16 = 12. If the text is longer, the box is moved and
        // resized to make room for the arrows and the count is taken again.
        if (MainCanvas.listVisibleCount == 0)
        {
            MainCanvas.listVisibleCount = (dialogHeight - MainCanvas.lineHeight / 2) / MainCanvas.lineHeight;

            if (MainCanvas.listVisibleCount < MainCanvas.listEntryCount)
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

                MainCanvas.listVisibleCount = (dialogHeight - MainCanvas.lineHeight / 2) / MainCanvas.lineHeight;
            }
        }
        else if (MainCanvas.listVisibleCount < MainCanvas.listEntryCount)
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
        if (MainCanvas.listEntryCount > MainCanvas.listVisibleCount)
        {
            final int arrowOffset = gap + gap / 4;

            // The up arrow shows once scrolled past the first line; the down arrow shows while the
            // offset is below the largest offset, total minus visible.
            if (MainCanvas.listPosition > 0)
            {
                MainCanvas.sprites[74].drawFrame(g, 2, globalCenterY, posY - arrowOffset, 0);
            }

            if (MainCanvas.listPosition < MainCanvas.listEntryCount - MainCanvas.listVisibleCount)
            {
                MainCanvas.sprites[74].drawFrame(g, 3, globalCenterY, posY + dialogHeight + arrowOffset, 0);
            }

            // Indicación de Barra de Scroll (Cuadro de Texto, Achiev. Notif. Info)
            final int scrollIndOffsetY = posY + MainCanvas.lineHeight / 4 + 1;
            final int scrollIndSize = dialogHeight - MainCanvas.lineHeight / 2 - 1;
            final int scrollNPage = MainCanvas.listEntryCount - MainCanvas.listVisibleCount;
            final int scrollNPageVis = MainCanvas.listPosition;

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
        // The body text starts at the 4-pixel margin and is scrolled by listPosition; it is
        // narrower only when the scrollbar is shown.
        drawWrapped(g, MainCanvas.dialogTextId, posX + 8 * MainCanvas.layoutMetrics[0] / 100, posY + MainCanvas.lineHeight / 4, (MainCanvas.listEntryCount > MainCanvas.listVisibleCount) ? MainCanvas.layoutMetrics[36] - 8 * MainCanvas.layoutMetrics[0] / 100 * 3 - MainCanvas.sprites[74].getWidth(4) : MainCanvas.layoutMetrics[36] - 8 * MainCanvas.layoutMetrics[0] / 100 * 2, dialogHeight - MainCanvas.lineHeight / 2, MainCanvas.listPosition, 6);
        if (currentScreenMode == 34)
        {
            MainCanvas.setFontMode(0);

            // On screen 34 the selected achievement's description, text 19 + arrowB, is drawn over
            // the body area at full width.
            drawWrapped(g, 19 + arrowB, posX + 8 * MainCanvas.layoutMetrics[0] / 100, posY + MainCanvas.lineHeight / 4, MainCanvas.layoutMetrics[36] - 8 * MainCanvas.layoutMetrics[0] / 100 * 2, dialogHeight - MainCanvas.lineHeight / 2, MainCanvas.listPosition, 3);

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
                drawWrapped(g, 529, posX + 8 * MainCanvas.layoutMetrics[0] / 100, posY + MainCanvas.lineHeight / 4, MainCanvas.layoutMetrics[36] - 8 * MainCanvas.layoutMetrics[0] / 100 * 2, dialogHeight - MainCanvas.lineHeight / 2, MainCanvas.listPosition, 3);
            }
            else
            {
                drawWrapped(g, encodeText(MainCanvas.menuLabels[arrowB]), posX + 8 * MainCanvas.layoutMetrics[0] / 100, posY + MainCanvas.lineHeight / 4, MainCanvas.layoutMetrics[36] - 8 * MainCanvas.layoutMetrics[0] / 100 * 2, dialogHeight - MainCanvas.lineHeight / 2, MainCanvas.listPosition, 6);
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
        stageCompleted = new int[12];

        if (bestScores != null)
        {
            for (int i = 0; i < 12; i++)
            {
                bestScores[i] = 0;
            }
        }

        if (stageCompleted != null)
        {
            for (int i = 0; i < 12; i++)
            {
                stageCompleted[i] = 0;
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
     * The null test on bestScores also covers stageCompleted, because resetScoreTables always
     * creates both together.
     */
    private static boolean isFlagSet(final int mode, final int difficulty)
    {
        if (bestScores == null)
        {
            resetScoreTables();
        }

        return stageCompleted[mode * 4 + difficulty] == 1;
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

        if (stageCompleted[mode * 4 + difficulty] == 0)
        {
            stageCompleted[mode * 4 + difficulty] = 1;
            saveScores();
        }
    }

    /**
     * Only the scores are zeroed; the completion flags in stageCompleted are kept and written back.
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

        if (bestScores == null || stageCompleted == null)
        {
            resetScoreTables();
        }

        for (int i = 0; i < 12; i++)
        {
            writeInt(stream, bestScores[i]);
            stream.write((byte) stageCompleted[i]);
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
     * Otherwise values are read straight into bestScores and stageCompleted, which must already be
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
            stageCompleted[i] = readByte(stream);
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

        achievementCounters = new int[2];
        if (achievementCounters != null)
        {
            for (int i = 0; i < 2; i++)
            {
                achievementCounters[i] = 0;
            }
        }

        noticeQueue = new byte[10];
        resetMessageQueue();

        achievementsDirty = false;
    }

    /**
     * Every slot is set to -1, and head and tail are both 0, which marks the ring as empty; the
     * zero timer hides the banner.
     */
    public static void resetMessageQueue()
    {
        if (noticeQueue != null)
        {
            for (int i = 0; i < 10; i++)
            {
                noticeQueue[i] = -1;
            }
        }

        MainCanvas.noticeHead = 0;
        MainCanvas.noticeTail = 0;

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
        if ((10 + noticeTail - noticeHead) % 10 == 9)
        {
            return;
        }

        noticeQueue[noticeTail] = (byte) id;

        // If the ring was empty, nothing is on screen, so the countdown starts now; otherwise this
        // notice waits for the ones ahead of it.
        if (noticeHead == noticeTail)
        {
            MainCanvas.messageTimer = 4000;
        }

        noticeTail = (byte) ((noticeTail + 1) % 10);

        achievementsDirty = true;
    }

    /**
     * Clears the head slot and advances head; the timer restarts at 4000 while notices remain and
     * stops at 0 once the ring is empty.
     */
    private static byte dequeueMessage()
    {
        final byte dequeuedMessage = noticeQueue[noticeHead];

        noticeQueue[noticeHead] = -1;
        noticeHead = (byte) ((noticeHead + 1) % 10);

        MainCanvas.messageTimer = (noticeHead != noticeTail) ? 4000 : 0;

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
        drawPanel(g, MainCanvas.screenWidth / 2 - msgWidth / 2 + dispX, GameScreen.scrollY + dispY, msgWidth, 90 * MainCanvas.layoutMetrics[5] / 100);
        MainCanvas.drawText(g, 2 + noticeQueue[noticeHead], MainCanvas.screenWidth / 2 + dispX, GameScreen.scrollY + (90 * MainCanvas.layoutMetrics[5] / 100) / 2 + dispY, Graphics.HCENTER | Graphics.VCENTER);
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
            final int msgWidth = MainCanvas.getWidth(MainCanvas.getPage(2 + noticeQueue[noticeHead])) + 14;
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
        checkScoreAchievements();
        // Reaching level 9, level 19 or the last wave with time left each unlock one achievement;
        // the last-wave branch also checks the mode and extra conditions.
        if (GameScreen.levelIndex == 9)
        {
            if (achievementFlags[1] == 0 && GameScreen.supply > 0)
            {
                unlockAchievement(1);
            }
        }
        else if (GameScreen.levelIndex == 19)
        {
            if (achievementFlags[2] == 0 && GameScreen.supply > 0)
            {
                unlockAchievement(2);
            }
        }
        else if (GameScreen.levelIndex == WaveManager.waveCount - 1)
        {
            if (achievementFlags[3] == 0 && GameScreen.supply > 0)
            {
                unlockAchievement(3);
            }

            if (GameScreen.bonusEnabled)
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
                        if (GameBoard.entities[i][1] == 1 && GameBoard.entities[i][2] == 5)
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

            if (GameScreen.difficulty == 0)
            {
                if (achievementFlags[4] == 0 && GameScreen.supply > 0)
                {
                    // Achievements 4 to 6 need a completion flag for every other index 0 to 3 of
                    // the current mode; the current selection is skipped because finishing it now
                    // is what counts.
                    boolean anyMissing = false;

                    for (int i = 0; i < 4; i++)
                    {
                        if (i != GameScreen.selectedSlot && !isFlagSet(0, i))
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
            else if (GameScreen.difficulty == 1)
            {
                if (achievementFlags[5] == 0 && GameScreen.supply > 0)
                {
                    boolean anyMissing = false;

                    for (int i = 0; i < 4; i++)
                    {
                        if (i != GameScreen.selectedSlot && !isFlagSet(1, i))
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
            else if (GameScreen.difficulty == 2)
            {
                if (achievementFlags[6] == 0 && GameScreen.supply > 0)
                {
                    boolean anyMissing = false;
                    for (int i = 0; i < 4; i++)
                    {
                        if (i != GameScreen.selectedSlot && !isFlagSet(2, i))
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
        // 12 needs all auraStartIndex bits present. Achievement 14 needs at least five such
        // entries at their last level, which is levelCounts - 1.
        if (achievementFlags[12] == 0 || achievementFlags[14] == 0)
        {
            int value = 0x00;
            final int maxVal = (1 << UnitManager.auraStartIndex) - 1;
            int lvlCount = 0;

            for (int i = 0; i < 38; i++)
            {
                if (GameBoard.entities[i][1] == 1)
                {
                    final int sprIndex = GameBoard.entities[i][2];
                    value |= 1 << sprIndex;
                    if (GameBoard.entities[i][3] == UnitManager.levelCounts[sprIndex] - 1)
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

        if (achievementFlags[13] == 0 && !GameScreen.canUpgrade())
        {
            // Each difficulty/tower pair sets its own bit; difficulty 2 with tower 1 sets bit 5
            // (32). 63 means bits 0 to 5 are all set.
            final int bitId = 1 << (GameScreen.difficulty * 2 + GameScreen.selectedTower);
            if (((achievementCounters[0]) & bitId) == 0)
            {
                achievementCounters[0] |= bitId;
                achievementsDirty = true;

                if (achievementCounters[0] == 63)
                {
                    unlockAchievement(13);
                }
            }
        }

        // achCounter[1] is only read here; this method never increments it.
        if (achievementFlags[15] == 0)
        {
            if (achievementCounters[1] >= 1000)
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
            savePlayStats();
        }
    }

	/*
	 * Saves and restores game progress, settings, achievements, profile and play time as little-endian
	 * byte records, and builds leaderboard tables from server responses. Each save method fills a
	 * ByteArrayOutputStream through writeInt and writeLong and passes it to writeRecord under a fixed
	 * id: 0 settings, 2 achievements, 3 and up game saves, 6 profile, 7 play stats. Each loader reads
	 * the same id back in the same field order, and most of them write the current values when the
	 * record is missing or empty. All state is static and shared with GameScreen, GameBoard and
	 * MenuController. handleResponse receives ApiClient callbacks and either stores session data
	 * or fills leaderboardRows, appending each finished table to leaderboardPages.
	 */


	/**
	 * Achievement 10 requires a best score of at least 10000 on the current world and level, and
	 * only counts while supply is left. Called from checkAchievements, which adds these checks
	 * to its own.
	 */
	private static void checkScoreAchievements() {
		if (achievementFlags[10] == 0 && GameScreen.supply > 0) {
			if (getBestScore(GameScreen.difficulty, GameScreen.selectedSlot) >= 10000)
				unlockAchievement(10);
		}

		// Achievement 8 requires isFlagSet to be true for all 12 world and level pairs (3 worlds
		// by 4 levels); the first false pair ends both loops.
		if (achievementFlags[8] == 0 && GameScreen.supply > 0) {
			boolean flag = true;
			for (int l = 0; l < 3; l++) {
				for (int j = 0; j < 4; j++) {
					if (!isFlagSet(l, j)) {
						flag = false;
						break;
					}
				}

				if (!flag)
					break;
			}

			if (flag)
				unlockAchievement(8);
		}
		// The best scores of all 12 levels are summed once and used for both thresholds. For
		// example, twelve scores of 5000 give 60000, which unlocks 9 but not 11.
		if (achievementFlags[9] == 0 || achievementFlags[11] == 0) {
			int total = 0;
			for (int i = 0; i < 3; i++) {
				for (int k = 0; k < 4; k++)
					total += getBestScore(i, k);

			}

			if (achievementFlags[9] == 0 && total >= 50000)
				unlockAchievement(9);
			if (achievementFlags[11] == 0 && total >= 100000)
				unlockAchievement(11);
		}
		// The achievement record is rewritten only when something is marked dirty, and the flag is
		// then cleared so repeated calls do no I/O.
		if (achievementsDirty) {
			saveState();
			achievementsDirty = false;
		}
	}

	/**
	 * Writes 17 entries of one flag byte plus an eight-byte time, then two four-byte counters: 17
	 * × 9 + 8 = 161 bytes in record 2.
	 */
	private static void saveState() {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		if (achievementFlags == null)
			initAchievements();
		for (int i = 0; i < 17; i++) {
			bytearrayoutputstream.write(achievementFlags[i]);
			writeLong(bytearrayoutputstream, timestamps[i]);
		}

		for (int j = 0; j < 2; j++)
			writeInt(bytearrayoutputstream, achievementCounters[j]);

		try {
			bytearrayoutputstream.flush();
			writeRecord(2, bytearrayoutputstream);
			bytearrayoutputstream.close();
		} catch (Exception exception) {
		}
	}

	private static void loadState() {
		ByteArrayInputStream bytearrayinputstream;
		// When the record is missing or empty, the in-memory values are written out so that later
		// loads find a record.
		if ((bytearrayinputstream = readRecord(2)) == null || bytearrayinputstream.available() == 0) {
			saveState();
			return;
		}
		// readByte and readInt return 0 once the stream runs out, so a short record leaves the
		// remaining fields at 0.
		for (int i = 0; i < 17; i++) {
			achievementFlags[i] = (byte) readByte(bytearrayinputstream);
			timestamps[i] = readLong(bytearrayinputstream);
		}

		for (int j = 0; j < 2; j++)
			achievementCounters[j] = readInt(bytearrayinputstream);

		try {
			bytearrayinputstream.close();
		} catch (Exception exception) {
		}
	}

	private static void resetSaveBuffer() {
		saveBuffer = new int[198];
		if (saveBuffer != null) {
			for (int i = 0; i < 198; i++)
				saveBuffer[i] = 0;

		}
	}

	/**
	 * Fills the save buffer and writes it to the given record.
	 * Buffer layout: 0 difficulty, 1 slot, 2 level, 3 supply, 4 gold, 5 spent,
	 * 6 banked coins, 7 bonus flag, then per-entity values starting at
	 * offsets 8, 46, 84, 122 and 160.
	 */
	public static void saveGame(int i) {
		// Nothing is saved once supply is gone, so neither the record nor the slot and
		// settings bookkeeping changes.
		if (GameScreen.supply <= 0)
			return;

		// The buffer is cleared before filling, so entity columns past entityCount are written as
		// 0.
		if (saveBuffer == null)
			resetSaveBuffer();
		else if (saveBuffer != null) {
			for (int i1 = 0; i1 < 198; i1++)
				saveBuffer[i1] = 0;
		}
		saveBuffer[0] = GameScreen.difficulty;
		saveBuffer[1] = GameScreen.selectedSlot;
		// The resume record 3 stores the next level rather than the current one.
		saveBuffer[2] = i != 3 ? GameScreen.levelIndex : GameScreen.levelIndex + 1;
		saveBuffer[3] = GameScreen.supply;
		saveBuffer[4] = GameScreen.gold;
		saveBuffer[5] = GameScreen.spentTotal;
		saveBuffer[6] = GameScreen.bankedCoins;
		saveBuffer[7] = GameScreen.bonusEnabled ? 1 : 0;
		// Entity values come from GameBoard.entities columns 1, 2, 3, 18 and 19. Each column
		// block has 38 places, so entityCount must not exceed 38.
		for (int entity = 0; entity < 0 + GameBoard.entityCount; entity++) {
			saveBuffer[8 + entity] = GameBoard.entities[entity][1];
			saveBuffer[46 + entity] = GameBoard.entities[entity][2];
			saveBuffer[84 + entity] = GameBoard.entities[entity][3];
			saveBuffer[122 + entity] = GameBoard.entities[entity][18];
			saveBuffer[160 + entity] = GameBoard.entities[entity][19];
		}

		writeSaveBlock(i);

		// Settings are rewritten only when something in record 0 changed: the first save ever, the
		// first resume save, or any slot save.
		boolean flag = false;
		if (settingValues[4] == 0) {
			settingValues[4] = 1;
			flag = true;
		}
		if (i == 3) {
			if (resumeSaved == 0) {
				flag = true;
				resumeSaved = 1;
			}
		} else if (i > 3) {
			// Records 4 and 5 map to slot indexes 0 and 1; for example, record 5 gives 5 - 3 - 1 =
			// 1.
			int slotIndex = (i - 3) - 1;
			dataRows[slotIndex][0] = saveBuffer[0];
			dataRows[slotIndex][1] = saveBuffer[1];
			dataRows[slotIndex][2] = saveBuffer[2];
			flag = true;
		}
		if (flag)
			saveSettings();
	}

	/**
	 * The record is 20 header bytes plus 38 entities × 11 bytes, 438 bytes in all. Values written
	 * as single bytes keep only their low 8 bits, so only 0..255 survives a round trip.
	 */
	private static void writeSaveBlock(int i) {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		if (saveBuffer == null)
			return;
		bytearrayoutputstream.write((byte) saveBuffer[0]);
		bytearrayoutputstream.write((byte) saveBuffer[1]);
		bytearrayoutputstream.write((byte) saveBuffer[2]);
		writeInt(bytearrayoutputstream, saveBuffer[3]);
		writeInt(bytearrayoutputstream, saveBuffer[4]);
		writeInt(bytearrayoutputstream, saveBuffer[5]);
		writeInt(bytearrayoutputstream, saveBuffer[6]);
		bytearrayoutputstream.write((byte) saveBuffer[7]);
		for (int j = 0; j < 38; j++) {
			bytearrayoutputstream.write((byte) saveBuffer[8 + j]);
			bytearrayoutputstream.write((byte) saveBuffer[46 + j]);
			bytearrayoutputstream.write((byte) saveBuffer[84 + j]);
			writeInt(bytearrayoutputstream, saveBuffer[122 + j]);
			writeInt(bytearrayoutputstream, saveBuffer[160 + j]);
		}

		try {
			bytearrayoutputstream.flush();
			writeRecord(i, bytearrayoutputstream);
			bytearrayoutputstream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Loads the save buffer from the given record.
	 *
	 * @see #saveGame for the layout
	 */
	public static void loadGame(int i) {
		ByteArrayInputStream bytearrayinputstream;
		// A missing or empty record leaves ioMap exactly as it was.
		if ((bytearrayinputstream = readRecord(i)) != null && bytearrayinputstream.available() != 0) {
			if (saveBuffer == null)
				resetSaveBuffer();
			else if (saveBuffer != null) {
				for (int j = 0; j < 198; j++)
					saveBuffer[j] = 0;

			}
			saveBuffer[0] = readByte(bytearrayinputstream);
			saveBuffer[1] = readByte(bytearrayinputstream);
			saveBuffer[2] = readByte(bytearrayinputstream);
			saveBuffer[3] = readInt(bytearrayinputstream);
			saveBuffer[4] = readInt(bytearrayinputstream);
			saveBuffer[5] = readInt(bytearrayinputstream);
			saveBuffer[6] = readInt(bytearrayinputstream);
			saveBuffer[7] = readByte(bytearrayinputstream);
			for (int k = 0; k < 38; k++) {
				saveBuffer[8 + k] = readByte(bytearrayinputstream);
				saveBuffer[46 + k] = readByte(bytearrayinputstream);
				saveBuffer[84 + k] = readByte(bytearrayinputstream);
				saveBuffer[122 + k] = readInt(bytearrayinputstream);
				saveBuffer[160 + k] = readInt(bytearrayinputstream);
				// Reading stops at the first entity whose first column is 0; the slots after it
				// stay 0 from the clearing above.
				if (saveBuffer[8 + k] == 0)
					break;
			}

			try {
				bytearrayinputstream.close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Initialize global saving variables and structures
	 */
	private static void initSaveData() {
		// Five settings, two empty slots of -1, fresh achievement tables, an empty save buffer and
		// reset score tables; every loader that fills these arrays assumes they already exist.
		settingValues = new int[5];
		if (settingValues != null) {
			for (int i = 0; i < 5; i++)
				settingValues[i] = 0;

		}
		resumeSaved = 0;
		dataRows = new int[2][];
		for (int j = 0; j < 2; j++) {
			dataRows[j] = new int[3];
			if (dataRows[j] != null) {
				for (int k = 0; k < 3; k++)
					dataRows[j][k] = -1;

			}
		}

		initAchievements();

		resetSaveBuffer();

		resetScoreTables();
	}

	/**
	 * Little-endian order: 0x01020304 is written as the bytes 04, 03, 02, 01.
	 */
	private static void writeInt(ByteArrayOutputStream bytearrayoutputstream, int i) {
		bytearrayoutputstream.write((byte) (i & 0xff));
		bytearrayoutputstream.write((byte) (i >> 8 & 0xff));
		bytearrayoutputstream.write((byte) (i >> 16 & 0xff));
		bytearrayoutputstream.write((byte) (i >> 24 & 0xff));
	}

	private static void writeLong(ByteArrayOutputStream bytearrayoutputstream, long l) {
		bytearrayoutputstream.write((byte) (int) (l & 255L));
		bytearrayoutputstream.write((byte) (int) (l >> 8 & 255L));
		bytearrayoutputstream.write((byte) (int) (l >> 16 & 255L));
		bytearrayoutputstream.write((byte) (int) (l >> 24 & 255L));
		bytearrayoutputstream.write((byte) (int) (l >> 32 & 255L));
		bytearrayoutputstream.write((byte) (int) (l >> 40 & 255L));
		bytearrayoutputstream.write((byte) (int) (l >> 48 & 255L));
		bytearrayoutputstream.write((byte) (int) (l >> 56 & 255L));
	}

	private static int readByte(ByteArrayInputStream bytearrayinputstream) {
		int i;
		// At end of stream this gives 0 instead of -1, so truncated records load as zeros.
		if ((i = bytearrayinputstream.read()) == -1)
			return 0;
		return i & 0xff;
	}

	/**
	 * If any of the four bytes is missing the result is 0, even though the bytes before it have
	 * already been consumed.
	 */
	private static int readInt(ByteArrayInputStream bytearrayinputstream) {
		int i;
		if ((i = bytearrayinputstream.read()) == -1)
			return 0;
		int j;
		if ((j = bytearrayinputstream.read()) == -1)
			return 0;
		int k;
		if ((k = bytearrayinputstream.read()) == -1)
			return 0;
		int l;
		if ((l = bytearrayinputstream.read()) == -1)
			return 0;
		else
			return i & 0xff | (j & 0xff) << 8 | (k & 0xff) << 16 | (l & 0xff) << 24;
	}

	/**
	 * Reverses writeLong: byte n of the stream becomes bits 8n to 8n+7 of the result.
	 */
	private static long readLong(ByteArrayInputStream bytearrayinputstream) {
		return ((long) bytearrayinputstream.read() & 255L) | (long) ((bytearrayinputstream.read() & 255) << 8)
				| (long) ((bytearrayinputstream.read() & 255) << 16)
				| ((long) (bytearrayinputstream.read() & 255) << 24)
				| (long) (((long) (bytearrayinputstream.read() & 255) << 32) & 0xff00000000L)
				| (long) (((long) (bytearrayinputstream.read() & 255) << 40) & 0xff0000000000L)
				| (long) (((long) (bytearrayinputstream.read() & 255) << 48) & 0xff000000000000L)
				| (long) (((long) (bytearrayinputstream.read() & 255) << 56) & 0xff00000000000000L);
	}

	/**
	 * Order among the three writers does not matter, because each one uses its own record id.
	 */
	public static void saveAll() {
		saveSettings();
		saveScores();
		saveState();
	}

	public static void saveSettings() {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		if (settingValues == null)
			initSaveData();
		// Record 0 holds audioValue, five settings, the resume flag byte and six slot ints: 4 + 20
		// + 1 + 24 = 49 bytes.
		writeInt(bytearrayoutputstream, globalFlags);
		for (int i = 0; i < 5; i++)
			writeInt(bytearrayoutputstream, settingValues[i]);

		bytearrayoutputstream.write(resumeSaved);
		for (int j = 0; j < 2; j++) {
			for (int k = 0; k < 3; k++)
				writeInt(bytearrayoutputstream, dataRows[j][k]);

		}

		try {
			bytearrayoutputstream.flush();
			writeRecord(0, bytearrayoutputstream);
			bytearrayoutputstream.close();
		} catch (Exception exception) {
		}
	}

	private static void loadSettings() {
		ByteArrayInputStream bytearrayinputstream;
		// loadSettings writes into settingsValues and savedSlots directly, so initSaveData must
		// have run before it.
		if ((bytearrayinputstream = readRecord(0)) == null || bytearrayinputstream.available() == 0) {
			saveSettings();
			return;
		} else {
			globalFlags = readInt(bytearrayinputstream);
			for (int i = 0; i < 5; i++)
				settingValues[i] = readInt(bytearrayinputstream);

			resumeSaved = (byte) readByte(bytearrayinputstream);
			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < 3; k++)
					dataRows[j][k] = readInt(bytearrayinputstream);

			}

			try {
				bytearrayinputstream.close();
			} catch (Exception exception) {
			}
			return;
		}
	}

	private static void loadAll() {
		loadSettings();
		loadState();
		loadScores();
		loadProfile();
		loadPlayStats();
	}

	/**
	 * Scores are saved only after a GameScreen has been attached.
	 */
	public static void refreshGameData() {
		if (gameData == null)
			return;
		saveScores();
	}

	private static void loadProfile() {
		ByteArrayInputStream bytearrayinputstream;
		if ((bytearrayinputstream = readRecord(6)) == null || bytearrayinputstream.available() == 0) {
			saveProfile();
			return;
		}
		// All three fields are cleared first so that any field the record lacks ends up null
		// rather than keeping an older value.
		chatName = chatTag = chatExtra = null;
		chatName = readString(bytearrayinputstream);
		chatTag = readNickname(bytearrayinputstream);
		chatExtra = readLongString(bytearrayinputstream);
		chatEnabled = bytearrayinputstream.read() != 0;
		try {
			bytearrayinputstream.close();
		} catch (Exception _ex) {
		}
	}

	public static void saveProfile() {
		saveState();
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		// Name and nickname use a one-byte length followed by the low byte of each char; null and
		// empty strings are both written as length 0.
		if (chatName != null) {
			bytearrayoutputstream.write((byte) chatName.length());
			for (int i = 0; i < chatName.length(); i++)
				bytearrayoutputstream.write((byte) (chatName.charAt(i) & 0xff));

		} else {
			bytearrayoutputstream.write(0);
		}
		if (chatTag != null) {
			bytearrayoutputstream.write((byte) chatTag.length());
			for (int j = 0; j < chatTag.length(); j++)
				bytearrayoutputstream.write((byte) (chatTag.charAt(j) & 0xff));

		} else {
			bytearrayoutputstream.write(0);
		}
		if (chatExtra != null) {
			// The email length is written with writeInt so that it matches the four-byte length
			// that readLongString expects.
			writeInt(bytearrayoutputstream, chatExtra.length());
			for (int k = 0; k < chatExtra.length(); k++)
				bytearrayoutputstream.write((byte) (chatExtra.charAt(k) & 0xff));

		} else {
			writeInt(bytearrayoutputstream, 0);
		}
		bytearrayoutputstream.write(chatEnabled ? 1 : 0);
		try {
			bytearrayoutputstream.flush();
			writeRecord(6, bytearrayoutputstream);
			bytearrayoutputstream.close();
		} catch (Exception exception) {
		}
	}

	// Reads a string prefixed by a one-byte length
	private static String readString(ByteArrayInputStream bytearrayinputstream) {
		int j = 0;
		Object obj = null;
		if (bytearrayinputstream == null || bytearrayinputstream.available() == 0)
			return null;
		int length;
		// A length of 0 gives null rather than an empty string. The bytes are turned into a String
		// with the platform default encoding.
		if ((length = bytearrayinputstream.read()) == 0) {
			return null;
		} else {
			byte bytes[] = new byte[length];
			for (int i = 0; i < length; i++)
				bytes[i] = (byte) bytearrayinputstream.read();

			return new String(bytes);
		}
	}

	private static String readNickname(ByteArrayInputStream bytearrayinputstream) {
		return readString(bytearrayinputstream);
	}

	// Reads a string prefixed by a four-byte length
	private static String readLongString(ByteArrayInputStream bytearrayinputstream) {
		int i = 0;
		Object obj = null;
		if (bytearrayinputstream == null || bytearrayinputstream.available() == 0)
			return null;
		int length;
		// Same as readString, except that the length is read as a four-byte little-endian int.
		if ((length = readInt(bytearrayinputstream)) == 0) {
			return null;
		} else {
			byte bytes[] = new byte[length];
			for (int k = 0; k < length; k++)
				bytes[k] = (byte) bytearrayinputstream.read();

			return new String(bytes);
		}
	}

	private static void loadPlayStats() {
		ByteArrayInputStream bytearrayinputstream;
		if ((bytearrayinputstream = readRecord(7)) == null || bytearrayinputstream.available() == 0) {
			savePlayStats();
			return;
		}
		// Record 7 holds an eight-byte play time followed by 32 four-byte stats, 136 bytes in all.
		elapsedSeconds = readLong(bytearrayinputstream);
		for (int i = 0; i < 32; i++)
			playStats[i] = readInt(bytearrayinputstream);

		try {
			bytearrayinputstream.close();
		} catch (Exception exception) {
		}
	}

	public static void savePlayStats() {
		long l = System.currentTimeMillis();
		// -1 means the play time is not tracked; otherwise it is kept within 0..863999940 seconds
		if (elapsedSeconds != -1L) {
			// Adds the whole seconds since the last update; for example, 100 s plus 10500 ms
			// elapsed gives 110 s. The timestamp moves forward even when tracking is off.
			long total = elapsedSeconds + (l - lastTickMillis) / 1000L;
			elapsedSeconds = total < 0L ? 0L : total > 863999940L ? 863999940L : total;
		}
		lastTickMillis = l;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		writeLong(bytearrayoutputstream, elapsedSeconds);
		for (int i = 0; i < 32; i++)
			writeInt(bytearrayoutputstream, playStats[i]);

		try {
			bytearrayoutputstream.flush();
			writeRecord(7, bytearrayoutputstream);
			bytearrayoutputstream.close();
		} catch (Exception exception) {
		}
	}

	private static void resetSoundFlag() {
		soundOn = false;
	}

	public static void playLoopedSound3() {
		queueTrack(32771, -1);
	}

	public static void playLoopedSound0() {
		queueTrack(32768, -1);
	}

	public static void playLoopedSound1() {
		queueTrack(32769, -1);
	}

	public static void playLoopedSound2() {
		queueTrack(32770, -1);
	}

	public static void playLoopedSound7() {
		queueTrack(32775, -1);
	}

	public static void playLoopedSound6() {
		queueTrack(32774, -1);
	}

	public static void playSoundOnce4() {
		queueTrack(32772, 1);
	}

	public static void playSoundOnce5() {
		queueTrack(32773, 1);
	}

	public static void stopSound() {
		stopPlayer();
	}

	public static void setSoundEnabled(boolean flag) {
		soundOn = flag;
		// Both arguments of configurePlayback follow the new sound flag.
		configurePlayback(soundOn, soundOn);
		// Updates the selected item of menu 4 to match the new state, once the menu has been
		// built.
		if (MenuController.itemActions != null && MenuController.itemActions[4] != null)
			MenuController.setSelected(4, MenuController.indexOfItem(4, soundOn ? 0x75 : 0x76));
	}

	/**
	 * Toggles sound when key 2048 is pressed and starts the timer that shows
	 * the sound icon.
	 */
	public static void updateHint() {
		// Does nothing until sprite sheet 75 has been loaded.
		if (sprites == null || sprites[75] == null)
			return;

		if (soundToggleTimer > 0)
			soundToggleTimer--;
		// delayCounter drops on every call, so after a toggle it is reset to 15 and the next
		// toggle cannot happen for at least 15 more calls.
		if (--MenuController.delayCounter < 0 && wasPressed(2048L, 2048L)) {
			soundToggleTimer = 20;
			setSoundEnabled(!soundOn);
			MenuController.delayCounter = 15;
			if (soundOn)
				GameScreen.playStageMusic();
		}
	}

	/**
	 * Frame 0 shows sound on and frame 1 sound off. The y position is the smaller of
	 * layoutCoords[45] and layoutCoords[9] + layoutCoords[7].
	 */
	public static void paintHint(Graphics g) {
		if (sprites == null || sprites[75] == null)
			return;

		if (soundToggleTimer > 0) {
			// Blink during the last ticks
			if (soundToggleTimer > 6 || soundToggleTimer % 2 != 0)
				sprites[75].drawFrame(g, (soundOn ? 0 : 1), layoutMetrics[43], layoutMetrics[45] < layoutMetrics[9] + layoutMetrics[7] ? layoutMetrics[45] : layoutMetrics[9] + layoutMetrics[7], 0);
		}
	}

	/**
	 * Makes this canvas the viewport's listener, the object whose handleResponse receives
	 * ApiClient results.
	 */
	public final void bindCanvas() {
		client.listener = this;
		return;
	}

	// Parses a number that may be written with an exponent, such as "1.5e+3"
	private static int parseScientific(String s) {
		String digits;
		int exponentIndex;
		// Without an 'e' the whole string must be a plain integer for Integer.parseInt.
		if ((exponentIndex = s.indexOf('e')) == -1) {
			digits = s;
		} else {
			String fraction = "";
			int dotIndex;
			String whole;
			if ((dotIndex = s.indexOf('.')) == -1) {
				whole = s.substring(0, exponentIndex);
			} else {
				whole = s.substring(0, dotIndex);
				fraction = s.substring(dotIndex + 1, exponentIndex);
			}
			// The character right after 'e', the sign, is skipped. For "1.5e+3": whole "1",
			// fraction "5", exponent 3, digits "15", then 3 - 1 = 2 zeros give 1500.
			int exponent = Integer.parseInt(s.substring(exponentIndex + 2));
			digits = (new StringBuffer()).append(whole).append(fraction).toString();
			for (int zeros = exponent - fraction.length(); zeros > 0; zeros--) {
				digits = (new StringBuffer()).append(digits).append("0").toString();
			}

		}
		return Integer.parseInt(digits);
	}

	/**
	 * Takes the callback responses from the viewport and stores the relevant
	 * data and acts on it.
	 *
	 * @param requestType The request that was sent to the server.
	 * @param errorCode   Non-zero if the request failed.
	 * @param message     The response message.
	 * @param hashTable   The response data.
	 */
	public final void handleResponse(int requestType, int errorCode, String message, Hashtable hashTable) {
		// On failure only the error code is kept and DownloadClient.ready is cleared.
		// responseCount is not increased and onResponseHandled is not called.
		if (errorCode != 0) {
			menuIndex = errorCode;
			ApiClient.ready = false;
			return;
		}
		if (hashTable != null) {
			Enumeration enumeration = hashTable.keys();
			while (enumeration.hasMoreElements()) {
				enumeration.nextElement();
				Object obj = null;
			}
		}
		switch (requestType) {
			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
			case 6: // '\006'
			case 7: // '\007'
			case 11: // '\013'
			default:
				break;

			case 1: // '\001'
				// Login response: the session id, leaderboard CDN, profile and email are stored,
				// and the email is also kept as savedEmail.
				baseUrl = (String) hashTable.get("session_id");
				hashTable.get("user_id");
				leaderboardCdn = (String) hashTable.get("leaderboard_cdn");
				setParameters((Hashtable) hashTable.get("profile_info"));
				chatExtra = urlAbout = (String) hashTable.get("user_email");
				saveStats();
				loadStats();
				break;

			case 13: // '\r'
				setParameters((Hashtable) hashTable.get("profile_info"));
				saveStats();
				loadStats();
				break;

			case 12: // '\f'
				Vector vector;
				for (Enumeration relations = (vector = (Vector) hashTable.get("relation_list")).elements(); relations.hasMoreElements(); ) {
					relations.nextElement();
					Object obj1 = null;
				}

				break;

			case 8: // '\b'
				// Requests records from offset 0, capped at 100; a total of 250 asks for 100
				// records, a total of 40 for 40.
				client.downloadFileRange(leaderboardCdn, (String) hashTable.get("current_cdn"), ((Integer) hashTable.get("current_record_length")).intValue(), 0, ((Integer) hashTable.get("current_total_records")).intValue() < 100 ? ((Integer) hashTable.get("current_total_records")).intValue() : 100);
				break;

			case 9: // '\t'
				client.downloadRange((String) hashTable.get("current_cdn"), ((Integer) hashTable.get("current_record_length")).intValue(), 0, ((Integer) hashTable.get("current_total_records")).intValue() < 100 ? ((Integer) hashTable.get("current_total_records")).intValue() : 100);
				break;

			case 10: // '\n'
			case 14: // '\016'
				Vector entries = (Vector) hashTable.get("leaderboard");
				// Row 0 is the header, so filling starts at row 1 when the viewport page is 0.
				int row = client.currentPage == 0 ? 1 : client.currentPage;
				int rowLimit = 0;
				// In mode -1 the table is sized to the number of entries in this response.
				if (entriesPerChunk == -1) {
					dialogLines = new String[entries.size() + 1][4];
					client.maxPage = entries.size();
					dialogLines[0][0] = anchorX2 + "";
				}
				for (Enumeration entryEnum = entries.elements(); entryEnum.hasMoreElements(); ) {
					String entry[];
					// Column 10 of an entry, when present, gives the row limit. It is clamped to
					// at least 0, to leaderboardLimit when that is non-zero, and to 100.
					if ((entry = (String[]) (String[]) entryEnum.nextElement())[10] != null) {
						try {
							rowLimit = Integer.parseInt(entry[10]);
						} catch (Exception exception) {
							rowLimit = 0;
						}
						if (rowLimit < 0)
							rowLimit = 0;
						if (fadeTarget != 0 && rowLimit > fadeTarget)
							rowLimit = fadeTarget;
						// No more than 100 records are ever requested for a table
						if (rowLimit > 100)
							rowLimit = 100;
						// An entry flagged "1" in column 9 starts a new table sized to the limit,
						// replacing any table already allocated.
						if (entry[9] != null && entry[9].compareTo("1") == 0 && rowLimit != 0) {
							dialogLines = new String[rowLimit + 1][4];
							client.maxPage = rowLimit;
							dialogLines[0][0] = anchorX2 + "";
						}
					}
					client.setPage(entry[0]);
					// Filling stops when no table exists or the row would fall outside it.
					if (dialogLines == null || row < 0 || row >= dialogLines.length)
						break;
					dialogLines[row][0] = entry[0];
					dialogLines[row][1] = ".";
					dialogLines[row][2] = parseScientific(entry[1]) + "";
					dialogLines[row++][3] = entry[4];
					// With rowLimit 3 starting at row 1, rows 1 to 3 are filled and the loop stops
					// when row reaches 4. When no entry sets a limit, rowLimit stays 0 and only
					// one row is filled.
					if (row > rowLimit)
						break;
				}

				// Once all rows have arrived, add the table to the page list
				if (client.currentPage > rowLimit) {
					if (leaderboardPages == null)
						leaderboardPages = new Vector();
					if (entries.size() == 0) {
						int emptyRows = 0;
						if (fadeTarget != 0 && 0 > fadeTarget)
							emptyRows = fadeTarget;
						dialogLines = new String[emptyRows + 1][4];
						dialogLines[0][0] = anchorX2 + "";
					}
					leaderboardPages.addElement(dialogLines);
					// Clearing the reference makes the next response allocate a fresh table
					// instead of writing into the one just stored.
					dialogLines = (String[][]) (String[][]) null;
				}
				break;
		}
		// responseCount counts successful responses only, and its new value is passed on.
		executeStep(++eventCounter);
		return;
	}

	/*
	 * Runs the game's online account and stats requests and the text-entry form that feeds them. Each
	 * start method fills actionQueue with request codes, starting with connect and, on the first run
	 * only, initialize, then starts a worker thread whose executeStep calls into ApiClient. tick is
	 * polled to notice when that thread has died; it then disconnects and turns pendingCommand into a
	 * message, restoring or resetting the 32 achievement counters as needed. Stats go out through
	 * collectStats as parallel key and value string arrays, and loadStats merges values read back
	 * under the same keys from resourceCache. All state is static and shared between the worker and
	 * the thread that calls tick.
	 */



    /**
     * A pendingCommand of 0 is what tick treats as a successful run, so clearing it here marks the
     * next run as successful unless something else sets it.
     */
    public static void resetPendingAction() {
        menuIndex = 0;
    }

    /**
     * Message ids go into slot 57; tick uses this for every result of a failed run.
     */
    private static void dispatchAction(int id) {
        setVariableToString(57, id);
    }

    /**
     * Polled by the menu while message 429 or 447 shows; does nothing until a worker thread exists
     * and has finished.
     */
    public static void tick() {

        if (audioThread != null && !audioThread.isAlive()) {
            // Handled once: a later poll does not repeat it.
            audioThread = null;

            // Bit 4 is set whatever the result, before the connection is closed.
            flagBits |= 4;
            ApiClient.cancelled = false;
            client.disconnect();

            // Success: which message or state change follows depends on the request codes in the
            // queue that just ran.
            if (menuIndex == 0) {

                // Checked in this order, so a queue holding both 2 and 1 takes the 2 branch only;
                // a 4 sets a message only when there is no 8 in the queue.
                if (hasAction(2)) {
                    resetPendingAction();
                    connected = false;
                    setVariableToString(58, 441);
                } else if (hasAction(3)) {
                    dataLoaded = true;
                    debugFlagC = true;
                } else if (hasAction(1)) {
                    connected = true;
                    setVariableToString(58, 442);
                    // A non-empty name copies name, password and contact into the chat fields
                    // before saveProfile, so an empty name leaves the saved profile alone.
                    if (playerName != null && playerName.length() > 0) {
                        chatName = playerName;
                        chatTag = password;
                        chatExtra = contact;
                        saveProfile();
                    }
                    dataLoaded = true;
                    debugFlagC = true;
                    debugFlagD = true;
                } else if (!hasAction(8) && hasAction(4)) {
                    lastKey = 523;
                }

                // A successful score upload (code 6) clears the local counters, since they are now
                // on the server.
                if (hasAction(6)) {
                    resetStats();
                    savePlayStats();
                }

                // Repeats the login-success state change when anchorY is 427, then lays out all
                // menus with the changed state.
                if (hoverIndex == 427) {
                    if (playerName != null && playerName.length() > 0) {
                        chatName = playerName;
                        chatTag = password;
                        chatExtra = contact;
                        saveProfile();
                    }
                    dataLoaded = true;
                    debugFlagC = true;
                    debugFlagD = true;
                    MenuController.layoutAll(true);
                }
                // Every success path ends on message 523, overwriting the 523 or other value set
                // above.
                lastKey = 523;
            } else {

                // Failure with an upload in the queue puts back the counters saved by saveStats,
                // if a snapshot is still waiting.
                if (hasAction(6)) {
                    restoreStats();
                }

                int idx;
                // A code other than -1 is looked up in achievementMap. For example, if
                // pendingCommand is 17 and row 5 is {17, 460}, message 460 is sent; if no row
                // matches, idx ends at 64 and the raw number is put in slot 60 with the generic
                // message 443.
                if (menuIndex != -1) {
                    for (idx = 0; idx < 64; ++idx) {
                        if (menuIndex != achievementMap[idx][0]) {
                            continue;
                        }

                        dispatchAction(achievementMap[idx][1]);
                        break;
                    }

                    if (idx == 64) {
                        setVariable(60, "" + menuIndex);
                        dispatchAction(443);
                    }
                    refreshString(530);
                    hoverIndex = 530;
                } else {
                    if (isTouch) {
                        isTouch = false;
                        idx = 449;
                    } else {
                        idx = 448;
                    }
                    dispatchAction(idx);
                    hoverIndex = 432;
                }

                lastKey = 433;
            }
        }
    }

    /**
     * Code 1 is the login request and codes 7 and 6 upload stats and scores; beginSession is
     * called first so no old snapshot is restored.
     */
    public static void startGame() {
        menuIndex = 0;
        beginSession();
        // Request 100 (initialize) is added only while ogcFlag is 0 and ApiClient.ready is false;
        // setting ready here drops it from every later queue.
        if (ogcFlag == 0 && !ApiClient.ready) {
            actionQueue = new int[]{0, 100, 1, 7, 6};
            ApiClient.ready = true;
        } else {
            actionQueue = new int[]{0, 1, 7, 6};
        }
        eventCounter = 0;
        startWorker(eventCounter);
    }

    /**
     * Same flow as startGame but with code 13, the profile-data request, in place of login.
     */
    public static void startTutorial() {
        menuIndex = 0;
        beginSession();
        if (ogcFlag == 0 && !ApiClient.ready) {
            actionQueue = new int[]{0, 100, 13, 7, 6};
            ApiClient.ready = true;
        } else {
            actionQueue = new int[]{0, 13, 7, 6};
        }
        eventCounter = 0;
        startWorker(eventCounter);
    }

    /**
     * Queue with code 3 (registerUser) after the connect step.
     */
    public static void startOptions() {
        menuIndex = 0;
        if (ogcFlag == 0 && !ApiClient.ready) {
            actionQueue = new int[]{0, 100, 3};
            ApiClient.ready = true;
        } else {
            actionQueue = new int[]{0, 3};
        }
        eventCounter = 0;
        startWorker(eventCounter);
    }

    /**
     * Queue with code 4 (forgotPassword) after the connect step.
     */
    public static void startHelp() {
        menuIndex = 0;
        if (ogcFlag == 0 && !ApiClient.ready) {
            actionQueue = new int[]{0, 100, 4};
            ApiClient.ready = true;
        } else {
            actionQueue = new int[]{0, 4};
        }
        eventCounter = 0;
        startWorker(eventCounter);
    }

    /**
     * Clears old leaderboard pages and the current board before queueing code 8, the four
     * leaderboard fetches.
     */
    public static void startLogin() {
        leaderboardPages = null;
        anchorX2 = -1;
        menuIndex = 0;
        if (ogcFlag == 0 && !ApiClient.ready) {
            actionQueue = new int[]{0, 100, 8};
            ApiClient.ready = true;
        } else {
            actionQueue = new int[]{0, 8};
        }
        eventCounter = 0;
        startWorker(eventCounter);
    }

    /**
     * Queue with code 2 (logout) after the connect step.
     */
    public static void startSettings() {
        menuIndex = 0;
        if (ogcFlag == 0 && !ApiClient.ready) {
            actionQueue = new int[]{0, 100, 2};
            ApiClient.ready = true;
        } else {
            actionQueue = new int[]{0, 2};
        }
        eventCounter = 0;
        startWorker(eventCounter);
    }

    /**
     * The anonymous subclass copies step into a final field in its initializer, so the thread runs
     * with the value given at creation. tick later polls this thread with isAlive.
     */
    private static void startWorker(int step) {
        audioThread = new Thread() {
            private final int action;
            {
                action = step;
            }
            public final void run() {
                runAction(action);
            }
        };

        audioThread.start();
    }

    private static void executeStep(int step) {
        // Past the end of the queue the delegate is marked not busy and no request is sent.
        if (step >= actionQueue.length) {
            client.busy = false;
            return;
        }

        // Every ApiClient call below gets this value 33 as its second or first argument.
        gameId = 33;

        // When message 447 is showing it becomes 429, and the font is set and captionWidth measured
        // from the page for that id.
        if (lastKey == 447) {
            lastKey = 429;
            if (lastKey == 429 || lastKey == 447) {
                setFontMode(1);
                short[] fmt = getPage(lastKey);
                captionWidth = getWidth(fmt);
            }
        }

        // Picks the request by the code at eventCounter in actionQueue.
        switch (actionQueue[eventCounter]) {
            case 0:
                client.connect();
                break;
            case 1:
                client.login(playerName, password, gameId, ApiClient.deviceId, clientId, true);
                break;
            case 2:
                client.logout(baseUrl, gameId);
                break;
            case 3:
                client.registerUser(gameId, playerName, password, contact, "mobile", "user");
                break;
            case 4:
                client.forgotPassword(gameId, language, "en");
                break;
            case 5:
                client.modifyAccount(baseUrl, gameId, null, null, null, (new Long(System.currentTimeMillis())).toString());
                break;
            case 6:
                // Shows message 447 and measures its page while the scores upload. Board ids 7,
                // 32, 33 and 34 get playStats 4, 17, 18 and 19, the same counters loadStats
                // reads back from stat keys 7, 32, 33 and 34.
                lastKey = 447;
                if (lastKey == 429 || lastKey == 447) {
                    setFontMode(1);
                    short[] fmt = getPage(lastKey);
                    captionWidth = getWidth(fmt);
                }
                client.postScore(baseUrl, gameId, 7, playStats[4], "");
                client.postScore(baseUrl, gameId, 32, playStats[17], "");
                client.postScore(baseUrl, gameId, 33, playStats[18], "");
                client.postScore(baseUrl, gameId, 34, playStats[19], "");
                break;
            case 7:
                // Shows message 447 while the full stat arrays from collectStats are sent.
                lastKey = 447;
                if (lastKey == 429 || lastKey == 447) {
                    setFontMode(1);
                    short[] fmt = getPage(lastKey);
                    captionWidth = getWidth(fmt);
                }
                client.submitStats(baseUrl, gameId, collectStats(), false);
                break;
            case 8:
                // An entriesPerChunk of -1 fetches each board without the session id; any other value is
                // passed along with the session id to the lite variant.
                if (entriesPerChunk == -1) {
                    setCurrentRequest(525);
                    client.getLeaderboardNoAuth(gameId, 7, null);
                    setCurrentRequest(526);
                    client.getLeaderboardNoAuth(gameId, 32, null);
                    setCurrentRequest(527);
                    client.getLeaderboardNoAuth(gameId, 33, null);
                    setCurrentRequest(528);
                    client.getLeaderboardNoAuth(gameId, 34, null);
                } else {
                    setCurrentRequest(525);
                    client.getLeaderboardLite(baseUrl, gameId, 7, entriesPerChunk);
                    setCurrentRequest(526);
                    client.getLeaderboardLite(baseUrl, gameId, 32, entriesPerChunk);
                    setCurrentRequest(527);
                    client.getLeaderboardLite(baseUrl, gameId, 33, entriesPerChunk);
                    setCurrentRequest(528);
                    client.getLeaderboardLite(baseUrl, gameId, 34, entriesPerChunk);
                }
                break;
            case 12:
                client.getRelations(baseUrl, gameId, "");
                break;
            case 13:
                client.getUserProfileData(baseUrl, gameId);
                break;
            case 100:
                client.initialize();
                break;
            default:
                break;
        }
    }

    private static void setCurrentRequest(int request) {
        MainCanvas.anchorX2 = request;
    }

    /**
     * Adds the whole seconds since lastTickMillis to elapsedSeconds, clamps them, and returns the
     * key and value arrays in matching order. The cap 863999940 is 9999 days plus 23 h 59 min, the
     * most the DDDD:HH:MM form can hold.
     */
    private static String[][] collectStats() {
        long now = System.currentTimeMillis();
        if (elapsedSeconds != -1L) {
            elapsedSeconds = elapsedSeconds + (now - lastTickMillis) / 1000L;
            if (elapsedSeconds < 0L) {
                elapsedSeconds = 0L;
            } else if (elapsedSeconds > 863999940L) {
                elapsedSeconds = 863999940L;
            }
        }

        // Moved forward even when elapsedSeconds is -1, so time is never counted twice.
        lastTickMillis = now;

        // Keys match values by position: "35" is the timestamps, "4" the play time, and "2"
        // through "59" are playStats[0] to playStats[31], the same order loadStats reads.
        String[] statKeys = {"35", "4", "2", "3", "5", "6", "7", "8", "10", "12",
                "14", "16", "18", "20", "22", "24", "26", "28", "30", "32", "33",
                "34", "48", "49", "50", "51", "52", "53", "54", "55", "56", "57",
                "58", "59"};

        // Example: 90061 seconds gives totalMinutes 1501, hours (1501/60)%24 = 1, days 1, minutes
        // 1501%60 = 1, which becomes "0001:01:01".
        int totalMinutes = (int) (elapsedSeconds / 60L);
        int hours = (int) ((totalMinutes / 60) % 24);
        int days = (int) (elapsedSeconds / 86400L);

        // play time is sent as DDDD:HH:MM
        String[] allValues = {
                "" + joinTimestamps(),
                "" + days / 1000 + "" + (days % 1000) / 100 + "" + (days % 100) / 10
                        + "" + (days % 10) + ":" + hours / 10 + "" + hours % 10 + ":"
                        + (totalMinutes % 60) / 10 + "" + (totalMinutes % 60) % 10,
                playStats[0] + "", playStats[1] + "", playStats[2] + "",
                playStats[3] + "", playStats[4] + "", playStats[5] + "",
                playStats[6] + "", playStats[7] + "", playStats[8] + "",
                playStats[9] + "", playStats[10] + "", playStats[11] + "",
                playStats[12] + "", playStats[13] + "", playStats[14] + "",
                playStats[15] + "", playStats[16] + "", playStats[17] + "",
                playStats[18] + "", playStats[19] + "", playStats[20] + "",
                playStats[21] + "", playStats[22] + "", playStats[23] + "",
                playStats[24] + "", playStats[25] + "", playStats[26] + "",
                playStats[27] + "", playStats[28] + "", playStats[29] + "",
                playStats[30] + "", playStats[31] + ""
        };

        return new String[][]{statKeys, allValues};
    }

    /**
     * Stores the table that getStatInt and getStatString read stat values from by Integer key.
     */
    private static void setParameters(Hashtable h) {
        MainCanvas.resourceCache = h;
    }

    /**
     * Joins all 17 timestamps with commas and no trailing comma; timestamps must hold at least 17
     * entries.
     */
    private static String joinTimestamps() {
        String result = "";
        for (int i = 0; i < 17; ++i) {
            if (i == 16) {
                result = result + "" + timestamps[i];
            } else {
                result = result + "" + timestamps[i] + ",";
            }
        }
        return result;
    }

    /**
     * A part that fails to parse counts as 0, and a 0 never overwrites the stored value. Only a
     * changed, non-zero value is stored and marks its achievementFlags entry.
     */
    private static void parseTimestamps(String s) {
        long value = -1L;
        String[] parts = splitString(s, ",");
        for (int i = 0; parts != null && i < parts.length; ++i) {
            try {
                value = Long.parseLong(parts[i]);
            } catch (Exception e) {
                value = 0L;
            } finally {
                if (value != 0L && value != timestamps[i]) {
                    timestamps[i] = value;
                    achievementFlags[i] = 1;
                }
            }
        }
    }

    /**
     * Reverses the DDDD:HH:MM form from collectStats and adds to elapsedSeconds instead of
     * replacing it. Digits are read as char minus 48 ('0'). Example: "0001:01:01" has 3 parts, so
     * it adds (1*24+1)*60+1 = 1501 minutes, 90060 seconds.
     */
    private static void parseTimeOffset(String s) {
        String[] parts = splitString(s, ":");

        int days = 0;
        int hours = 0;
        int minutes = 0;

        // Any input that does not split into exactly 3 parts, including one without a colon, adds
        // nothing.
        if (splitCount == 3) {
            days = (parts[0].charAt(0) - 48) * 1000 + (parts[0].charAt(1) - 48) * 100
                    + (parts[0].charAt(2) - 48) * 10 + (parts[0].charAt(3) - 48);
            hours = (parts[1].charAt(0) - 48) * 10 + (parts[1].charAt(1) - 48);
            minutes = (parts[2].charAt(0) - 48) * 10 + (parts[2].charAt(1) - 48);
        }

        elapsedSeconds += (long) (((((days * 24 + hours) * 60) + minutes) + 0) * 60);
    }

    /**
     * Splits on the first character of p and returns a 17-slot array with unused slots null;
     * splitCount gets the part count. Text without the separator returns null.
     */
    private static String[] splitString(String s, String p) {
        Object result = null;
        String[] parts = new String[17];
        int start = 0;
        int numParts = 0;
        splitCount = 0;
        while (start < s.length()) {

            int end;
            if ((end = s.indexOf(p, start)) == -1) {
                if (start == 0) {
                    splitCount = 0;
                    return null;
                }
                end = s.length();
            }

            String part = s.substring(start, end);
            // Skips one character past the match, so the separator is taken as one character long.
            start = end + 1;
            parts[numParts++] = part;
        }
        splitCount = numParts;
        return parts;
    }

    /**
     * Merges server stats into the local ones using the keys from collectStats: counters 0–3 are
     * added, 4–19 keep the larger value, and 20–31 merge their packed counts and averages.
     */
    private static void loadStats() {
        parseTimestamps(getStatString(35));
        parseTimeOffset(getStatString(4));
        playStats[0] += getStatInt(2);
        playStats[1] += getStatInt(3);
        playStats[2] += getStatInt(5);
        playStats[3] += getStatInt(6);
        playStats[4] = playStats[4] >= getStatInt(7) ? playStats[4] : getStatInt(7);
        playStats[5] = playStats[5] >= getStatInt(8) ? playStats[5] : getStatInt(8);
        playStats[6] = playStats[6] >= getStatInt(10) ? playStats[6] : getStatInt(10);
        playStats[7] = playStats[7] >= getStatInt(12) ? playStats[7] : getStatInt(12);
        playStats[8] = playStats[8] >= getStatInt(14) ? playStats[8] : getStatInt(14);
        playStats[9] = playStats[9] >= getStatInt(16) ? playStats[9] : getStatInt(16);
        playStats[10] = playStats[10] >= getStatInt(18) ? playStats[10] : getStatInt(18);
        playStats[11] = playStats[11] >= getStatInt(20) ? playStats[11] : getStatInt(20);
        playStats[12] = playStats[12] >= getStatInt(22) ? playStats[12] : getStatInt(22);
        playStats[13] = playStats[13] >= getStatInt(24) ? playStats[13] : getStatInt(24);
        playStats[14] = playStats[14] >= getStatInt(26) ? playStats[14] : getStatInt(26);
        playStats[15] = playStats[15] >= getStatInt(28) ? playStats[15] : getStatInt(28);
        playStats[16] = playStats[16] >= getStatInt(30) ? playStats[16] : getStatInt(30);
        playStats[17] = playStats[17] >= getStatInt(32) ? playStats[17] : getStatInt(32);
        playStats[18] = playStats[18] >= getStatInt(33) ? playStats[18] : getStatInt(33);
        playStats[19] = playStats[19] >= getStatInt(34) ? playStats[19] : getStatInt(34);
        playStats[20] = mergeStats(playStats[20], getStatInt(48));
        playStats[21] = mergeStats(playStats[21], getStatInt(49));
        playStats[22] = mergeStats(playStats[22], getStatInt(50));
        playStats[23] = mergeStats(playStats[23], getStatInt(51));
        playStats[24] = mergeStats(playStats[24], getStatInt(52));
        playStats[25] = mergeStats(playStats[25], getStatInt(53));
        playStats[26] = mergeStats(playStats[26], getStatInt(54));
        playStats[27] = mergeStats(playStats[27], getStatInt(55));
        playStats[28] = mergeStats(playStats[28], getStatInt(56));
        playStats[29] = mergeStats(playStats[29], getStatInt(57));
        playStats[30] = mergeStats(playStats[30], getStatInt(58));
        playStats[31] = mergeStats(playStats[31], getStatInt(59));
    }

    // Each value packs a sample count (count * 100000) and an average (below 100000).
    public static int mergeStats(int a, int b) {
        int count1, total1, count2, total2;

        // A count of 0 discards the average part, so stray low digits alone never weigh in.
        if ((count1 = a / 100000) == 0) {
            total1 = 0;
        } else {
            total1 = a % 100000;
        }

        if ((count2 = b / 100000) == 0) {
            total2 = 0;
        } else {
            total2 = b % 100000;
        }

        // Example: a = 300050 (3 samples, average 50) and b = 200080 (2 samples, average 80) give
        // count 5 and (150+160)/5 = 62, so 500062.
        int resultCount = count1 + count2;
        int resultTotal = 0;

        if (resultCount > 0) {
            resultTotal = (count1 * total1 + count2 * total2) / resultCount;
        }

        // Counts are capped at 9999 and averages kept in 0–99999, so the packed result keeps its
        // two fields apart.
        if (resultCount < 0) {
            resultCount = 0;
        } else if (resultCount > 9999) {
            resultCount = 9999;
        }

        if (resultTotal < 0) {
            resultTotal = 0;
        } else if (resultTotal > 99999) {
            resultTotal = 99999;
        }

        return resultCount * 100000 + resultTotal;
    }

    /**
     * Clears play time and all 32 counters, but not the snapshot.
     */
    private static void resetStats() {
        elapsedSeconds = 0L;
        for (int i = 0; i < 32; ++i) {
            playStats[i] = 0;
        }
    }

    /**
     * Sets statsRestored so restoreStats does nothing until saveStats takes a new snapshot, and
     * clears the snapshot counters.
     */
    private static void beginSession() {
        statsRestored = true;
        savedElapsedSeconds = 0L;
        for (int i = 0; i < 32; ++i) {
            savedPlayStats[i] = 0;
        }
    }

    /**
     * Restores at most once per snapshot: statsRestored is set again before copying back
     * savedElapsedSeconds and the 32 counters.
     */
    private static void restoreStats() {
        if (statsRestored) {
            return;
        }
        statsRestored = true;
        elapsedSeconds = savedElapsedSeconds;
        for (int i = 0; i < 32; ++i) {
            playStats[i] = savedPlayStats[i];
        }
    }

    /**
     * Takes the snapshot restoreStats uses and clears statsRestored so that one restore is allowed.
     */
    private static void saveStats() {
        statsRestored = false;
        savedElapsedSeconds = elapsedSeconds;
        for (int i = 0; i < 32; ++i) {
            savedPlayStats[i] = playStats[i];
        }
    }

    private static int getStatInt(int i) {
        try {
            // A missing key makes the text "null", which fails to parse, so missing or non-numeric
            // stats read as 0.
            String s = resourceCache.get(new Integer(i)) + "";
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String getStatString(int i) {
        try {
            // A missing key returns the text "null", not null.
            return resourceCache.get(new Integer(i)) + "";
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean hasAction(int a) {
        for (int i = 0; i < actionQueue.length; ++i) {
            if (actionQueue[i] != a) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * -1 matches no command in updateForm, so a confirmed form then saves nothing.
     */
    public static void clearCurrentCommand() {
        anchorZ2 = -1;
    }

    /**
     * While a message is showing (lastKey not -1) only the 8192 key mask works, and it dismisses
     * the message. Otherwise keys go to currentForm; 8192 closes it and 20512 checks the text by
     * form mode and command before saving it to the matching field.
     */
    private static void updateForm() {

        if (lastKey != -1) {
            setMenuIcons(65, 63);
            if (wasPressed(8192L, 8192L)) {
                lastKey = -1;
            }
        } else {
            setMenuIcons(62, 63);
            if (currentForm == null) {
                return;
            }
            currentForm.handleKey();
            if (wasPressed(8192L, 8192L)) {
                currentForm = null;
                isTitleActive = true;
                setNextState(80);
            }
            if (wasPressed(20512L, 20512L)) {
                switch (currentForm.mode) {
                    case 1: {
                        switch (anchorZ2) {
                            case 503:
                            case 525:
                                // Names must be at least 3 characters; shorter ones show message
                                // 438 and keep the form open.
                                if (currentForm.text.length() < 3) {
                                    lastKey = 438;
                                    return;
                                }
                                playerName = currentForm.text;
                                if (playerName.length() != 0) {
                                    setVariable(55, playerName);
                                } else {
                                    setVariableToString(55, 430);
                                }
                                break;
                            case 550:
                                if (currentForm.text.length() < 3) {
                                    lastKey = 438;
                                    return;
                                }
                                language = currentForm.text;
                                break;
                            // A command not listed leaves the form open with nothing saved.
                            default:
                                return;
                        }
                        currentForm = null;
                        isTitleActive = true;
                        setNextState(80);
                        break;
                    }
                    case 2: {
                        switch (anchorZ2) {
                            case 504:
                            case 526:
                                // Passwords need 4 characters or message 439 shows. Slot 56 gets
                                // message 431 for a set password, 430 when empty. Commands other
                                // than 504 and 526 leave the form open.
                                if (currentForm.text.length() < 4) {
                                    lastKey = 439;
                                    return;
                                }
                                password = currentForm.text;
                                setVariableToString(56, (password.length() != 0) ? 431 : 430);
                                currentForm = null;
                                isTitleActive = true;
                                setNextState(80);
                                break;
                        }
                        break;
                    }
                    case 3: {
                        // Contact text needs 4 characters or message 437 shows; this mode saves
                        // whatever the current command is.
                        if (currentForm.text.length() < 4) {
                            lastKey = 437;
                            return;
                        }
                        contact = currentForm.text;
                        currentForm = null;
                        isTitleActive = true;
                        setNextState(80);
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Matches the two states in updateForm: the message for lastKey with icons 65 and 63, or the
     * backdrop with the form on top.
     */
    private static void drawForm(Graphics graphics) {

        if (lastKey != -1) {
            drawFrameAt(graphics, lastKey, 65, 63);
        } else {
            drawStageBackdrop(graphics, false);
            currentForm.paint(graphics);
        }
    }

    /**
     * Entry point for the worker thread made by startWorker; it hands the step to executeStep.
     */
    public static void runAction(int action) {
        executeStep(action);
    }

}

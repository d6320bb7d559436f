/*
 * Holds the canvas's shared static state and supplies the low-level resource reading that the rest
 * of the game builds on. Resources live in archive segment files named by a prefix plus a segment
 * number, and each file opens with a table of little-endian int entry sizes. seekEntry and
 * loadEntry place one shared stream at an entry and track its byte position in cameraY, and the
 * read helpers advance that position as they consume bytes. The font path calls loadCharTable
 * first to read entry 0 of "fn", then loadLevel reads a slot's glyph metrics and passes the
 * following entry to a LevelData, and closeArchive releases the stream after each load. It also
 * reads defaults from "c.p" and can hand the MIDlet-Info-URL to platformRequest.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
	/**
	 * Segment boundaries for the "fn" archive: one segment, file "fn0", holding entries 0 through
	 * 4, which are the character table and two header/data pairs read by loadLevel.
	 */
	public static final int[] fnRange = {
		0, 5,
	};
	public static final int[] statOffsets = {
		0, 12,
	};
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
	public static int busyCount;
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
	public static int cameraY;
	private static boolean platformLaunched;
	private static boolean infoUrlFound;
	public static String leaderboardTitle;
	public static String infoUrl;
	/**
	 * Code points in glyph order, so a glyph index is a position here; the last slot holds the '¶'
	 * added by loadCharTable.
	 */
	private static char[] charTable;
	public static byte levelTag;
	public static byte inputMode;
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
	private static LevelData activeRenderer;
	private static int animTick;
	private static int layerCount;
	/**
	 * Slot whose glyph state is active, or -1 before any slot has been loaded.
	 */
	private static int currentLevel = -1;
	private static byte[][][] tileData;
	private static short[][][] levelCells;
	private static byte[][][] levelLayers;
	private static int[][] levelParams;
	private static short[][] levelEvents;
	private static LevelData[] levelObjects;
	public static short[][] spriteFrames;
	public static short[][] decodedPages;
	private static short[] frameTable;
	private static short[][] cachedSprites;
	private static int cacheCount = 0;
	private static short[][] loadedStrings;
	public static byte currentMode;
	private static short[] packOffsets = new short[21];
	private static short[][] bankTiles = new short[5][];
	private static byte lineCacheCursor;
	private static int lineGap;
	public static short[][] actorData;
	public static int[] availableIds;
	public static int availableCount;
	public static int[] packIndexes;
	public static boolean needsRedraw;
	
	public static boolean isPaused = false;
	
	public static byte difficulty = 0;
	private static int[] flags;
	private static byte maxVolume;
	private static boolean isFirstRun;
	private static boolean isReady;
	private static boolean deviceLost;
	private static boolean deviceBusy;
	private static boolean isMuted;
	private static int currentTrack;
	private static Player player;
	private static InputStream soundStream;
	private static boolean isLoading;
	public static int lastMenu;
	private static int queuedTrack;
	private static int playCount;
	public static Thread gameThread;
	private static BackgroundTask backgroundTask;
	private static boolean mediaEnded;
	private static boolean inputLocked;
	private static boolean pauseRequested;
	private static boolean stopRequested;
	public static int lastLevel;
	public static int pendingLevel;
	public static int nextLevel;
	public static boolean musicEnabled;
	private static HttpFetcher hudScreen;
	public static int keyMode;
	public static long elapsedMs;
	public static long lastInputTicks;
	public static long elapsed;
	public static int gameState;
	public static long[] keyTimers;
	public static long pendingTimeB;
	public static long bestTime;
	public static long seenKeys;
	public static long lastInputTime;
	private static long heldKeys;
	private static int animTick2;
	private static long keyMaskBits;
	private static final int[][] keyCodes = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
			{-3}, {-4}, {-1}, {-2}, {-32766}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
	public static MainCanvas instance;
	public static boolean running;
	private static long deltaTime;
	private static long lastTickTime;
	public static int flagBits;
	private static Graphics backBuffer2;
	public static Random random;
	public static int screenWidth;
	public static int screenHeight;
	public static short idleTimeout;
	private static byte keyState;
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
	public static int frameCounter2;
	public static String clientId;
	public static boolean chatEnabled;
	public static Hashtable resourceCache;
	public static int menuIndex;
	private static int eventCounter;
	private static int[] actionQueue;
	public static int[][] achievementMap;
	public static crystaldef midlet;
	private static int animPhase;
	public static int cheatWave;
	public static int cursorY2;
	public static int ogcFlag;
	public static long frameStartMillis;
	public static boolean inputLocked2;
	public static int lastKey;
	public static int hoverIndex;
	public static boolean flipH;
	public static boolean cheatUnlocked;
	public static boolean menuActive;
	public static boolean wasPressed;
	public static int bonusA;
	public static boolean dirtyFlag;
	public static String[] menuLabels;
	public static int[] menuIds;
	public static int bonusB;
	public static boolean hasSave;
	public static String saveName;
	public static int entriesPerChunk;
	public static int fadeTarget;
	public static boolean fadeDone;
	public static long elapsedSeconds;
	public static long lastTickMillis;
	public static long endAt;
	public static int[] achievements;
	public static int[] pageCounts;
	public static SpriteSheet[] sprites;
	public static SpriteSheet currentMenu;
	public static int elapsedTicks;
	public static int playerScore;
	public static long frameCounter;
	private static int introPhase;
	public static int enemyCount;
	private static int bonusCount;
	public static boolean introDone;
	public static Image logoImage;
	public static int bufferWidth;
	public static int bufferHeight;
	public static Graphics backBuffer;
	public static GameScreen gameData;
	public static int startLevel;
	public static int menuX;
	public static boolean gameReady;
	public static int blinkTimer;
	public static boolean vendorMode;
	public static int leftIcon;
	public static int rightIcon;
	public static int prevLeftIcon;
	public static int flashTime;
	public static boolean fadeActive;
	public static int fadeType;
	public static int fadeRate;
	public static int fadeDuration;
	public static boolean isScrolling;
	public static int gridRows;
	public static int gridCells;
	public static int cameraSpeed;
	public static boolean isDirty;
	public static boolean isTitleActive;
	public static byte[] deviceId;
	public static int scrollHeight;
	public static boolean isLoadingMap;
	public static int hintTimer;
	public static int loadSteps;
	public static boolean gameOver;
	public static int blinkTimer2;
	public static int blinkDuration;
	public static int hitPoints;
	public static int ammo;
	public static int grenades;
	public static int[] layoutMetrics;
	public static int[] bestScores;
	public static int[] frameTimes;
	public static byte[] achievementFlags;
	public static int[] achievementCounters;
	public static int messageTimer;
	public static byte[] mapBytes;
	public static byte mapVersion;
	public static byte mapFlags;
	public static boolean achievementsDirty;
	public static int bannerX;
	public static int[] enemyX;
	public static int[] enemyY;
	public static int[][] dataRows;
	public static byte tutorialSeen;
	public static int globalFlags;
	public static boolean debugFlagA;
	public static boolean dataLoaded;
	public static boolean debugFlagC;
	public static boolean debugFlagD;
	public static TextInput currentForm;
	public static int anchorX2;
	public static Vector leaderboardPages;
	public static String[][] dialogLines;
	public static Thread audioThread;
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
		isMuted = false;
		currentTrack = -1;
		isLoading = false;
		queuedTrack = -1;
		mediaEnded = false;
		inputLocked = false;
		pauseRequested = false;
		lastLevel = -1;
		pendingLevel = 0;
		nextLevel = -1;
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
		frameCounter2 = 33;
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
	 * without reading it. With fnRange {0, 5} and index 3: segment 0, busyCount 5, header 20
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
				busyCount = entryOffsets[segment + 1] - entryOffsets[segment];
				entryPositions = new int[busyCount];
				entrySizes = new int[busyCount];
				entryName = new StringBuffer().append(archivePrefix).append(currentEntry).toString();
				if (archiveStream != null) {
					archiveStream.close();
					archiveStream = null;
				}

				archiveStream = openResource(entryName);
				// the file starts with a table of entry sizes, one int per entry
				cameraY = 4 * busyCount;
				// The first entry starts right after the header, so its offset is the header
				// length.
				entryPositions[0] = cameraY;

				for (int i = 0; i < busyCount; ++i) {
					entrySizes[i] = readIntFrom(archiveStream);
				}

				// Running sum of sizes: each entry begins where the previous one ends.
				for (int i = 1; i < busyCount; ++i) {
					entryPositions[i] = entryPositions[i - 1] + entrySizes[i - 1];
				}
			}

			int local = entryIndex - entryOffsets[currentEntry];
			// A forward target is reached by skipping the gap from the tracked position.
			if (entryPositions[local] > cameraY) {
				archiveStream.skip((long)(entryPositions[local] - cameraY));
			} else if (entryPositions[local] < cameraY) {
				// The stream cannot move backward, so a target behind the current position reopens
				// the file and skips from its start.
				archiveStream.close();
				archiveStream = openResource(entryName);
				archiveStream.skip((long)entryPositions[local]);
			}

			cameraY = entryPositions[local];
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * On an IOException this returns 0 and does not advance cameraY.
	 */
	public static byte readByte2() {
		try {
			byte value = (byte)archiveStream.read();
			++cameraY;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}
	public static short readUnsignedByte() {
		try {
			short value = (short)(archiveStream.read() & 255);
			++cameraY;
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
			cameraY += 2;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}
	/**
	 * Little-endian 32-bit read that adds 4 to cameraY; returns 0 on an IOException.
	 */
	public static int readInt() {
		try {
			int value = (archiveStream.read() & 255) + ((archiveStream.read() & 255) << 8) + ((archiveStream.read() & 255) << 16) + ((archiveStream.read() & 255) << 24);
			cameraY += 4;
			return value;
		} catch (IOException e) {
			return 0;
		}
	}

	public static byte[] readBytes(int size) {
		try {
			byte[] buffer = new byte[size];
			// cameraY grows by the count actually read, which may be smaller than size.
			cameraY += archiveStream.read(buffer);
			return buffer;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Uses the same segment lookup and seek as seekEntry, then reads the whole entry. cameraY is
	 * left at the entry's end, so loading the next entry needs a skip of zero.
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
				busyCount = entryOffsets[segment + 1] - entryOffsets[segment];
				entryPositions = new int[busyCount];
				entrySizes = new int[busyCount];
				entryName = new StringBuffer().append(archivePrefix).append(currentEntry).toString();

				if (archiveStream != null) {
					archiveStream.close();
					archiveStream = null;
				}

				archiveStream = openResource(entryName);
				cameraY = 4 * busyCount;
				entryPositions[0] = cameraY;

				for (int i = 0; i < busyCount; ++i) {
					entrySizes[i] = readIntFrom(archiveStream);
				}

				for (int i = 1; i < busyCount; ++i) {
					entryPositions[i] = entryPositions[i - 1] + entrySizes[i - 1];
				}
			}

			int local = index - entryOffsets[currentEntry];
			if (entryPositions[local] > cameraY) {
				archiveStream.skip((long)(entryPositions[local] - cameraY));
			} else if (entryPositions[local] < cameraY) {
				archiveStream.close();
				archiveStream = openResource(entryName);
				archiveStream.skip((long)entryPositions[local]);
			}

			byte[] data = new byte[entrySizes[local]];
			archiveStream.read(data, 0, entrySizes[local]);
			// Set from the table, not from the read count, so the tracked position assumes the
			// full entry was read.
			cameraY = entryPositions[local] + entrySizes[local];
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
			
			stream.close();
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
	 * The character table must load first because loadLevel sizes its glyph arrays by
	 * charTable.length.
	 */
	private static void initTables() {
		loadCharTable();
		tileData = new byte[2][5][];
		levelLayers = new byte[2][2][];
		levelCells = new short[2][1][];
		levelParams = new int[2][6];
		levelEvents = new short[2][];
		levelObjects = new LevelData[2];
		currentLevel = -1;
	}

	/**
	 * Reads the glyph header for a slot from entry 1 + 2 * slot, so slot 0 uses entries 1 and 2
	 * and slot 1 uses entries 3 and 4. Runs only while levelObjects[slot] is null.
	 */
	private static void loadLevel(int slot) {
		if (levelObjects[slot] == null) {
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
			inputMode = payload[pos++];
			animTick = second;
			lineHeight = first;
			bufferX = readU16At(payload, pos);
			pos += 2;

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

			layerCount = inputMode;

			if (animCount > 0) {
				animFrames = new short[animCount * 2];
				animDelay = new byte[animCount * 2];
				animStep = new byte[animCount * 2];
			}
		
			tileData[slot] = new byte[5][];
			levelCells[slot] = new short[1][];
			levelParams[slot] = new int[6];
			levelLayers[slot] = new byte[2][];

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

			activeRenderer = new LevelData();
			// Positions the archive at the entry after the header before LevelData loads, which is
			// why the archive stays open until after saveGlyphState.
			seekEntry(entry + 1);
			activeRenderer.load();
			activeRenderer.select(0);
			saveGlyphState(slot);
			currentLevel = slot;
			computeGlyphMetrics();
			// The archive is released only after the renderer has loaded, so the next resource
			// access reopens a file.
			closeArchive();
			System.gc();
		}
	}

	/**
	 * Glyph state is restored only when the slot changes; the layer is set on every call.
	 */
	private static void setLevel(int level, int layer) {
		if (currentLevel != level) {
			restoreGlyphState(level);
		}

		currentLevel = level;
		layerCount = layer;
	}

	private static void enterLevel(int mode) {
		// Layer for the slot comes from the second element of its levelParams row.
		setLevel(mode, levelParams[mode][1]);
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

			// Closing here means loadLevel's later setArchive and loadEntry reopen "fn0" from its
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
		drawGlyphRun(graphics, codes, offsetX, y, 0, codes.length - 1, maxWidth);
	}

}

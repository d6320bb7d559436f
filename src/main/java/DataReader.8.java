/*
 * Persists game progress as small little-endian byte records and drives the online session from
 * server responses. Save methods pack static fields into a ByteArrayOutputStream and hand it to
 * writeRecord under a record id: 0 for settings and slot summaries, 2 for achievements, 6 for
 * credentials, 7 for play time, and slot numbers for level snapshots. Load methods read them back
 * in the same order from readRecord. On the network side, startGame plans a list of steps and
 * starts a worker, handleResponse consumes each ApiClient result and requests the next step, and
 * runNetworkTick turns the finished outcome into pages and a next state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DataReader extends Canvas implements ResponseListener, Runnable
{

    private static int[] menuIds = { 0, 1, 2, 3, 6, 7, 8, 9, 15, 18 };
    private static int[] columnIds = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 16 };
    private static String archivePrefix;
    private static int[] archiveOffsets;
    private static int currentIndex;
    private static int currentCount;
    private static int[] recordStarts;
    private static int[] colCache;
    private static int filePosition;
    private static int scrollY;
    private static int cursorX2;
    private static int cursorY2;
    private static int selectedIndex;
    private static int hoverIndex;
    private static int paletteOffset;
    private static int lastKey;
    private static byte[] buffer2;
    private static byte[] dataBytes;
    private static int ascent;
    private static int charSpacing;
    private static int currentLevel = -1;
    private static byte[][][] mapLayers;
    private static int cachedCount = 0;
    private static byte saveVersion;
    private static int currentTrack;
    private static int hintTimer;
    private static long keysDown;
    public static int flags;
    public static Random random;
    private static ApiClient config;
    public static boolean cancelled;
    private static String sessionId;
    private static String leaderboardCdn;
    public static boolean hasSavedGame;
    public static String currentSong;
    public static String errorText;
    public static String email;
    public static String pendingSaveName;
    public static String authToken;
    private static String pendingSaveMeta;
    public static boolean hasNote;
    private static Hashtable cache;
    /**
     * Last nonzero response status. Zero means success; -1 sends runNetworkTick down the cancel or
     * generic-failure path instead of the table lookup.
     */
    private static int coins;
    /**
     * Index of the next planned step, incremented by handleResponse after each successful result.
     */
    private static int resourceCount;
    private static int[] menuItems;
    /**
     * Sixty-four rows of {status, message id} searched by runNetworkTick.
     */
    private static int[][] responseTable;
    public static int difficulty;
    public static int errorCode;
    public static int nextState;
    public static int entriesPerChunk;
    public static int maxEntries;
    private static boolean snapshotActive;
    /**
     * Accumulated seconds. The value -1 stops saveTimeData from adding elapsed time.
     */
    private static long playTimeSeconds;
    private static long lastStatsMillis;
    /**
     * pauseTime and backupFlags hold the values that runNetworkTick copies back into play time
     * when a planned step 6 fails.
     */
    private static long pauseTime;
    public static int[] playTimeFlags;
    private static int[] backupFlags;
    public static SpriteSheet[] sprites;
    private static SpriteSheet activeSprite;
    private static TowerGame gameState;
    public static int hintCooldown;
    private static int cursorTimer;
    private static int gridWidth;
    private static int gridHeight;
    private static int gridDepth;
    private static int prevRightIcon;
    private static int cursorX;
    private static int cursorY;
    private static int pendingTaskId;
    private static int fadeStep;
    private static int fadeLevel;
    private static int charaType;
    public static int[] layout;
    static byte[] achieved;
    static int[] counters;
    /**
     * 198 cells: eight header values, then five columns of 38 entries at offsets 8, 46, 84, 122
     * and 160.
     */
    static int[] levelCells;
    /**
     * Five ints. Index 4 flips to 1 the first time any slot is saved.
     */
    static int[] bonusTable;
    /**
     * Two rows of {level, stage, wave} for slots 4 and 5. All cells are -1 until those slots are
     * saved.
     */
    static int[][] gridTable;
    static byte mode2;
    public static int musicOffset;
    public static boolean muted;
    static boolean audioReady;
    static boolean canSave;
    static boolean canLoad;
    private static int baseCode;
    public static Vector boardPages;
    private static String[][] boardRows;
    private static Thread workerThread;
    private static long[] achievedTimes;


	/**
	 * Record 2 holds 17 entries of one flag byte plus an 8-byte time, then two 4-byte counters, so
	 * 161 bytes. Write failures are ignored.
	 */
	private static void saveStats() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (achieved == null)
			initAchievements();
		for (int i = 0; i < 17; i++) {
			buffer.write(achieved[i]);
			writeLong(buffer, achievedTimes[i]);
		}
		for (int i = 0; i < 2; i++)
			writeInt(buffer, counters[i]);
		try {
			buffer.flush();
			writeRecord(2, buffer);
			buffer.close();
		} catch (Exception e) {
		}

	}

	private static void resetRecordBuffer() {
		levelCells = new int[198];
		for (int i = 0; i < 198; i++)
			levelCells[i] = 0;

	}

	/**
	 * Does nothing once hit points are gone. The cells are zeroed first, so entities beyond
	 * entityCount stay 0, and that 0 is the end marker loadSlot looks for. Level, stage, wave, the
	 * auto flag and the first three entity columns are stored as single bytes, so only 0..255
	 * round-trip. The record is 20 header bytes plus 38 × 11 = 438 bytes.
	 */
	public static void saveSlot(int slot) {
		if (TowerGame.hitPoints <= 0)
			return;
		if (levelCells == null)
			resetRecordBuffer();
		else if (levelCells != null)
			for (int i = 0; i < 198; i++)
				levelCells[i] = 0;

		levelCells[0] = TowerGame.level;
		levelCells[1] = TowerGame.stage;
		// Slot 3 stores the following wave, so loading it resumes one wave later.
		levelCells[2] = slot != 3 ? TowerGame.waveIndex : TowerGame.waveIndex + 1;
		levelCells[3] = TowerGame.hitPoints;
		levelCells[4] = TowerGame.budget;
		levelCells[5] = TowerGame.livesLeft;
		levelCells[6] = TowerGame.bonus;
		levelCells[7] = TowerGame.autoFlag ? 1 : 0;
		// Five columns of 38 entries each follow the eight header cells.
		for (int i = 0; i < EntityList.entityCount; i++) {
			levelCells[i + 8] = EntityList.entities[i][1];
			levelCells[i + 46] = EntityList.entities[i][2];
			levelCells[i + 84] = EntityList.entities[i][3];
			levelCells[i + 122] = EntityList.entities[i][18];
			levelCells[i + 160] = EntityList.entities[i][19];
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (levelCells != null) {
			buffer.write((byte) levelCells[0]);
			buffer.write((byte) levelCells[1]);
			buffer.write((byte) levelCells[2]);
			writeInt(buffer, levelCells[3]);
			writeInt(buffer, levelCells[4]);
			writeInt(buffer, levelCells[5]);
			writeInt(buffer, levelCells[6]);
			buffer.write((byte) levelCells[7]);
			for (int i = 0; i < 38; i++) {
				buffer.write((byte) levelCells[i + 8]);
				buffer.write((byte) levelCells[i + 46]);
				buffer.write((byte) levelCells[i + 84]);
				writeInt(buffer, levelCells[i + 122]);
				writeInt(buffer, levelCells[i + 160]);
			}

			try {
				buffer.flush();
				writeRecord(slot, buffer);
				buffer.close();
			} catch (Exception e) {
			}
		}
		// Record 0 is rewritten only when the summary data changed: the first save ever, the first
		// slot-3 save, or any save to slot 4 or above.
		boolean shouldSave = false;
		if (bonusTable[4] == 0) {
			bonusTable[4] = 1;
			shouldSave = true;
		}
		if (slot == 3) {
			if (mode2 == 0) {
				shouldSave = true;
				mode2 = 1;
			}
		} else if (slot > 3) {
			// Slot 4 maps to row 0 and slot 5 to row 1, since gridTable has two rows.
			int row = slot - 3 - 1;
			gridTable[row][0] = levelCells[0];
			gridTable[row][1] = levelCells[1];
			gridTable[row][2] = levelCells[2];
			shouldSave = true;
		}
		if (shouldSave)
			saveGameState();

	}

	/**
	 * A missing or empty record leaves levelCells untouched. Otherwise it is cleared and refilled
	 * field by field in saveSlot's order.
	 */
	public static void loadSlot(int slot) {
		ByteArrayInputStream buffer;
		if ((buffer = readRecord(slot)) == null || buffer.available() == 0)
			return;
		if (levelCells == null)
			resetRecordBuffer();
		else if (levelCells != null)
			for (int i = 0; i < 198; i++)
				levelCells[i] = 0;

		levelCells[0] = readByte3(buffer);
		levelCells[1] = readByte3(buffer);
		levelCells[2] = readByte3(buffer);
		levelCells[3] = readInt(buffer);
		levelCells[4] = readInt(buffer);
		levelCells[5] = readInt(buffer);
		levelCells[6] = readInt(buffer);
		levelCells[7] = readByte3(buffer);
		for (int i = 0; i < 38; i++) {
			levelCells[i + 8] = readByte3(buffer);
			levelCells[i + 46] = readByte3(buffer);
			levelCells[i + 84] = readByte3(buffer);
			levelCells[i + 122] = readInt(buffer);
			levelCells[i + 160] = readInt(buffer);
			// Reading stops at the first entity whose first column is 0, leaving the remaining
			// cells at the zero set above.
			if (levelCells[i + 8] == 0)
				break;
		}

		try {
			buffer.close();
		} catch (Exception e) {
		}
	}

	private static void initSaveState() {
		bonusTable = new int[5];
		for (int i = 0; i < 5; i++)
			bonusTable[i] = 0;
		mode2 = 0;

		// -1 marks a row with no saved slot.
		gridTable = new int[2][];
        for (int row = 0; row < 2; row++)
		{
			gridTable[row] = new int[3];
			if (gridTable[row] != null)
            for (int col = 0; col < 3; col++)
				gridTable[row][col] = -1;
		}

		// These calls also reset achievements, the level buffer and scores, so a lazy call from
		// saveGameState resets more than record 0's fields.
		initAchievements();
		resetRecordBuffer();
		resetScores();
	}

	// Little-endian 32-bit value.
	private static void writeInt(ByteArrayOutputStream buffer, int value) {
		buffer.write((byte) value);
		buffer.write((byte)(value >> 8));
		buffer.write((byte)(value >> 16));
		buffer.write(value >> 24);
	}

	// Little-endian 64-bit value.
	private static void writeLong(ByteArrayOutputStream buffer, long value) {
		buffer.write((byte) (value & 0xffL));
		buffer.write((byte) (value >> 8 & 0xffL));
		buffer.write((byte) (value >> 16 & 0xffL));
		buffer.write((byte) (value >> 24 & 0xffL));
		buffer.write((byte) (value >> 32 & 0xffL));
		buffer.write((byte) (value >> 40 & 0xffL));
		buffer.write((byte) (value >> 48 & 0xffL));
		buffer.write((byte) (value >> 56 & 0xffL));
	}

	/**
	 * Returns 0..255, or 0 at end of stream, so a short record reads as zeros.
	 */
	private static int readByte3(ByteArrayInputStream buffer) {
		int value;
		if ((value = buffer.read()) == -1)
			return 0;
		return value & 0xff;
	}

	/**
	 * If any of the four bytes is missing the whole value becomes 0, not a partial result.
	 */
	private static int readInt(ByteArrayInputStream buffer) {
		int value1;
		if ((value1 = buffer.read()) == -1)
			return 0;
		int value2;
		if ((value2 = buffer.read()) == -1)
			return 0;
		int value3;
		if ((value3 = buffer.read()) == -1)
			return 0;
		int value4;
		if ((value4 = buffer.read()) == -1)
			return 0;
		return value1 & 0xff | (value2 & 0xff) << 8 | (value3 & 0xff) << 16
				| (value4 & 0xff) << 24;
	}

	/**
	 * Reads eight bytes, lowest first, matching writeLong.
	 */
	private static long readLong(ByteArrayInputStream buffer) {
		return (long) (buffer.read() & 0xff) | (buffer.read() & 0xff)
				<< 8 | (buffer.read() & 0xff) << 16
				| (buffer.read() & 0xff) << 24
				| (long) (buffer.read() & 0xff) << 32
				| (long) (buffer.read() & 0xff) << 40
				| (long) (buffer.read() & 0xff) << 48
				| (long) (buffer.read() & 0xff) << 56;
	}

	/**
	 * Writes record 0, then progress, then record 2 (achievements).
	 */
	public static void saveAll() {
		saveGameState();
		saveProgress();
		saveStats();
	}

	/**
	 * Record 0 is 49 bytes: musicOffset, five bonusTable ints, one mode2 byte, then six gridTable
	 * ints row by row.
	 */
	public static void saveGameState() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (bonusTable == null)
			initSaveState();
		writeInt(buffer, musicOffset);
		for (int i = 0; i < 5; i++)
			writeInt(buffer, bonusTable[i]);

		buffer.write(mode2);
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 3; j++)
				writeInt(buffer, gridTable[i][j]);

		}

		try {
			buffer.flush();
			writeRecord(0, buffer);
			buffer.close();
		} catch (Exception e) {
		}
	}

	public static void saveIfLoaded() {
		if (gameState == null)
			return;
		else {
			saveProgress();
			return;
		}
	}

	/**
	 * Record 2 is rewritten first. Record 6 then holds the name and token, each as a length byte
	 * plus one byte per char, and the meta string with a 4-byte length. Each char keeps only its
	 * low 8 bits.
	 */
	public static void saveUserInfo() {
		saveStats();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (pendingSaveName != null) {
			buffer.write((byte) pendingSaveName.length());
			for (int i = 0; i < pendingSaveName.length(); i++)
				buffer.write((byte) pendingSaveName.charAt(i));

		} else {
			buffer.write(0);
		}
		if (authToken != null) {
			buffer.write((byte) authToken.length());
			for (int i = 0; i < authToken.length(); i++)
				buffer.write((byte) authToken.charAt(i));

		} else {
			buffer.write(0);
		}
		if (pendingSaveMeta != null) {
			writeInt(buffer, pendingSaveMeta.length());
			for (int i = 0; i < pendingSaveMeta.length(); i++)
				buffer.write((byte) pendingSaveMeta.charAt(i));

		} else {
			writeInt(buffer, 0);
		}
		buffer.write(hasNote ? 1 : 0);
		try {
			buffer.flush();
			writeRecord(6, buffer);
			buffer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null for an absent or exhausted stream or a zero length. Otherwise it reads that
	 * many bytes and decodes them with the platform default charset.
	 */
	private static String readString(ByteArrayInputStream buffer) {
		if (buffer == null || buffer.available() == 0)
			return null;
		int length;
		if ((length = buffer.read()) == 0)
			return null;
		byte bytes[] = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = (byte) buffer.read();

		return new String(bytes);
	}

	/**
	 * Record 7 is an 8-byte seconds count followed by 32 ints. If it is missing, saveTimeData
	 * creates it from the in-memory values, which stay as they are.
	 */
	private static void loadTimeData() {
		ByteArrayInputStream buffer;
		if ((buffer = readRecord(7)) == null || buffer.available() == 0) {
			saveTimeData();
			return;
		}
		playTimeSeconds = readLong(buffer);
		for (int i = 0; i < 32; i++)
			playTimeFlags[i] = readInt(buffer);

		try {
			buffer.close();
		} catch (Exception e) {
		}
	}

	public static void saveTimeData() {
		// Example: 100 stored seconds and 2,500 ms since lastStatsMillis give 100 + 2 = 102.
		// Integer division drops the half second.
		long now = System.currentTimeMillis();
		// Add the elapsed seconds, clamped to the allowed range.
		if (playTimeSeconds != -1L)
			playTimeSeconds = playTimeSeconds + (now - lastStatsMillis) / 1000L < 0L ? 0L
					: playTimeSeconds + (now - lastStatsMillis) / 1000L > 863999940L ? 863999940L
							: playTimeSeconds + (now - lastStatsMillis) / 1000L;
		// Resetting the reference time means the next call adds only the time since now, so no
		// interval is counted twice.
		lastStatsMillis = now;
		ByteArrayOutputStream buffer;
		buffer = new ByteArrayOutputStream();
		writeLong(buffer, playTimeSeconds);
		for (int i = 0; i < 32; i++)
			writeInt(buffer, playTimeFlags[i]);

		try {
			buffer.flush();
			writeRecord(7, buffer);
			buffer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Each request queues a fixed code. The page moves pass 1 and the others pass -1.
	 */
	public static void requestLeaderboardTop() {
		queueTrack(32771, -1);
	}

	public static void requestLeaderboardDown() {
		queueTrack(32768, -1);
	}

	public static void requestLeaderboardUp() {
		queueTrack(32769, -1);
	}

	public static void requestLeaderboardBottom() {
		queueTrack(32770, -1);
	}

	public static void requestProfile() {
		queueTrack(32775, -1);
	}

	public static void requestFriends() {
		queueTrack(32774, -1);
	}

	public static void requestNextPage() {
		queueTrack(32772, 1);
	}

	public static void requestPrevPage() {
		queueTrack(32773, 1);
	}

	public static void resetState() {
		suspendPlayback();
	}

	/**
	 * The same flag goes to both setAudioEnabled arguments. Option 4's display value is recomputed
	 * only when the options list and that entry exist.
	 */
	public static void setMuted(boolean mute) {
		muted = mute;
		setAudioEnabled(mute, mute);
		if (Menu.optionsList != null) {
			if (Menu.optionsList[4] != null) {
				int value = Menu.computeOption(4, mute ? 117 : 118);
				Menu.optionValues[4] = value;
			}
		}
	}

	/**
	 * Inactive until sprite 75 is loaded. Menu.countdown drops on every call, so a tap counts only
	 * after it goes negative. A tap toggles mute and shows the icon for 20 calls.
	 */
	public static void updateCountdown() {
		if (sprites != null) {
			if (sprites[75] == null) {
				return;
			}
		} else {
			return;
		}
		if (hintCooldown > 0)
			hintCooldown--;
		if (--Menu.countdown < 0 && isTapped(2048L, 2048L)) {
			hintCooldown = 20;
			setMuted(!muted);
			if (muted)
				TowerGame.setKeyHints();
		}
	}

	public static void paintOverlay(Graphics g) {
		if (sprites != null) {
			if (sprites[75] == null) {
				return;
			}
		} else {
			return;
		}
		// Blinks during the last frames of the countdown.
		if (hintCooldown > 0
				&& (hintCooldown > 6 || hintCooldown % 2 != 0)) {
			// Frame 0 when muted, otherwise frame 1. The y position is the smaller of layout[45]
			// and layout[9] + layout[7].
			sprites[75].draw(g, muted ? 0 : 1, layout[43],
					layout[45] < layout[9] + layout[7] ? layout[45]
							: layout[9] + layout[7], 0);
		}
	}

	/**
	 * Registers this canvas so ApiClient results reach handleResponse.
	 */
	public final void connect() {
		config.setListener(this);
	}

	// Parses an integer that may be written in exponent form, e.g. "1.5e+3".
	private static int parseScore(String score) {
		int eIndex;
		int value;
		if ((eIndex = score.indexOf('e')) == -1)
		{
			value = Integer.parseInt(score);
		}
		else
		{
			String intPart;
			String fracPart;
			int dot;
			if ((dot = score.indexOf('.')) == -1) {
				intPart = score.substring(0, eIndex);
				fracPart = "";
			}
			else
			{
				intPart = score.substring(0, dot);
				fracPart = score.substring(dot + 1, eIndex);
			}
			String digits = (new StringBuffer()).append(intPart).append(fracPart).toString();
			int exp = Integer.parseInt(score.substring(eIndex + 2));
			for (int j = exp - fracPart.length(); j > 0; j--) {
				digits = (new StringBuffer()).append(digits).append("0").toString();
			}
			value = Integer.parseInt(digits);
		}
		return value;
	}

	public final void handleResponse(int resultType, int status,
			Hashtable result) {
		// A failure keeps the status in coins, clears ApiClient.initialized and returns before
		// requestStep, so the step sequence stops there.
		if (status != 0) {
			coins = status;
			ApiClient.initialized = false;
			return;
		}
		if (result != null) {
			Enumeration keys = result.keys();
			while (keys.hasMoreElements()) {
				keys.nextElement();
			}
		}
		switch (resultType) {
		case 1:
			sessionId = (String) result.get("session_id");
			result.get("user_id");
			leaderboardCdn = (String) result.get("leaderboard_cdn");
			cache = (Hashtable) result.get("profile_info");
			String user_email = (String) result.get("user_email");
			// The login email becomes both the current email and the meta string that saveUserInfo
			// later writes.
			pendingSaveMeta = email = user_email;
			endSnapshot();
			loadServerTimes();
			break;

		case 13:
			cache = (Hashtable) result.get("profile_info");
			endSnapshot();
			loadServerTimes();
			break;

		case 8:
			// At most 100 records are fetched, whatever total the server reports.
			config.fetchFromPath(leaderboardCdn, (String) result.get("current_cdn"), ((Integer) result.get("current_record_length")).intValue(), ((Integer) result.get("current_total_records")).intValue() >= 100 ? 100 : ((Integer) result.get("current_total_records")).intValue());
			break;

		case 9:
			config.fetchFromUrl((String) result.get("current_cdn"), ((Integer) result.get("current_record_length")).intValue(), ((Integer) result.get("current_total_records")).intValue() >= 100 ? 100 : ((Integer) result.get("current_total_records")).intValue());
			break;

		case 10:
		case 14: {
			Vector leaderboard = (Vector) result.get("leaderboard");
			// Rows are filled from the client's current page, or from row 1 when that is 0. Row 0
			// always holds baseCode as text.
			int i = config.getCurrentPage() == 0 ? 1 : config.getCurrentPage();
			int k = 0;
			if (entriesPerChunk == -1) {
				boardRows = new String[leaderboard.size() + 1][4];
				config.setMaxPage(leaderboard.size());
				boardRows[0][0] = (new StringBuffer())
						.append(baseCode).append("").toString();
			}
			Enumeration e = leaderboard.elements();
			while (e.hasMoreElements()) {
				String as[] = (String[]) e.nextElement();
				// Field 10 carries the total row count k, capped by maxEntries when that is
				// nonzero. When field 9 is "1" the table is reallocated with k + 1 rows. Example:
				// total 250 with maxEntries 100 gives 101 rows.
				if (as[10] != null) {
					try {
						k = Integer.parseInt(as[10]);
					} catch (Exception exc) {
						k = 0;
					}
					if (maxEntries != 0 && k > maxEntries)
						k = maxEntries;
					if (as[9] != null
							&& as[9].compareTo("1") == 0
							&& k != 0) {
						boardRows = new String[k + 1][4];
						config.setMaxPage(k);
						boardRows[0][0] = (new StringBuffer())
								.append(baseCode).append("").toString();
					}
				}
				config.setCurrentPage(as[0]);
				// A row holds field 0, a "." separator, the parsed score from field 1, and field
				// 4.
				boardRows[i][0] = as[0];
				boardRows[i][1] = ".";
				boardRows[i][2] = (new StringBuffer())
						.append(
								parseScore(
										as[1]))
						.append("").toString();
				boardRows[i++][3] = as[4];
				if (i > k) {
					break;
				}
			}

			// Once the current page passes k the table is complete. It is appended to boardPages
			// and cleared so the next response starts a fresh one.
			if (config.getCurrentPage() > k) {
				if (boardPages == null) {
					boardPages = new Vector();
				}
				if (leaderboard.size() == 0) {
					int maxRows = 0;
					if (maxEntries != 0 && maxEntries < 0) {
						maxRows = maxEntries;
					}

					boardRows = new String[1 + maxRows][4];
					boardRows[0][0] = (new StringBuffer()).append(baseCode)
							.append("").toString();
				}
				boardPages.addElement(boardRows);
				boardRows = null;
			}
			break;
		}

		case 12:
			Vector rel_list = (Vector) result.get("relation_list");
			Enumeration elements2 = rel_list.elements();
			while (elements2.hasMoreElements()) {
				elements2.nextElement();
			}
			break;

		default:
			break;
		}
		requestStep(++resourceCount);
	}

	public static void clearResponse() {
		coins = 0;
	}

	private static void sendCode(int code) {
		linkPage(57, code);
	}

	/**
	 * Runs only after the worker thread exists and has finished. It sets bit 4 of flags, clears
	 * the failure flag and resets the client before reading the outcome in coins.
	 */
	static void runNetworkTick() {
		if (workerThread != null && !workerThread.isAlive()) {
			flags |= 4;
			ApiClient.failed = false;
			config.reset();
			if (coins != 0) {
				// The play-time rollback happens at most once, guarded by snapshotActive.
				if (containsStep(6) && !snapshotActive) {
					snapshotActive = true;
					playTimeSeconds = pauseTime;
					for (int i = 0; i < 32; i++)
						playTimeFlags[i] = backupFlags[i];

				}
				if (coins != -1) {
					int k;
					for (k = 0; k < 64; k++) {
						if (coins == responseTable[k][0]) {
							linkPage(57, responseTable[k][1]);
							break;
						}
					}

					// An unknown status shows its number on page 60 with message 450.
					if (k == 64) {
						setPageFromString(60, (new StringBuffer())
								.append("").append(coins).toString());
						sendCode(450);
					}
					releasePage(537);
					nextState = 537;
				} else if (cancelled) {
					cancelled = false;
					sendCode(456);
					nextState = 439;
				} else {
					sendCode(455);
					nextState = 439;
				}
				errorCode = 440;
			} else {
				// On success the first matching planned step wins, checked in the order 2, 3, 1,
				// then 4 (when step 8 is absent).
				if (containsStep(2)) {
					coins = 0;
					hasSavedGame = false;
					linkPage(58, 448);
				} else if (containsStep(3)) {
					audioReady = true;
					canSave = true;
				} else if (containsStep(1)) {
					hasSavedGame = true;
					linkPage(58, 449);
					if (currentSong != null && currentSong.length() > 0) {
						pendingSaveName = currentSong;
						authToken = errorText;
						pendingSaveMeta = email;
						saveUserInfo();
					}
					canLoad = true;
					canSave = true;
					audioReady = true;
				} else if (!containsStep(8) && containsStep(4)) {
					errorCode = 530;
				}
				if (containsStep(6)) {
					resetStats();
					saveTimeData();
				}
				// State 434 also stores the current name, token and email, unlocks load, save and
				// audio, and activates the menu.
				if (nextState == 434) {
					if (currentSong != null && currentSong.length() > 0) {
						pendingSaveName = currentSong;
						authToken = errorText;
						pendingSaveMeta = email;
						saveUserInfo();
					}
					canLoad = true;
					canSave = true;
					audioReady = true;

					Menu.setActive(true);
				}
				errorCode = 530;
			}
		}
	}

	/**
	 * The first online start at difficulty 0 adds step 100 to the plan and marks the client
	 * initialized. Later starts use the shorter list. The counter is reset before worker 0 starts.
	 */
	public static void startGame() {
		coins = 0;
		beginSnapshot();
		if (difficulty == 0 && !ApiClient.initialized) {
			menuItems = new int[] { 0, 100, 1, 7, 6 };
			ApiClient.initialized = true;
		} else {
			menuItems = new int[] { 0, 1, 7, 6 };
		}
		resourceCount = 0;
		startWorker(0);
	}
}

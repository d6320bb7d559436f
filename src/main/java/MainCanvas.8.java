/*
 * Saves and restores game progress, settings, achievements, profile and play time as little-endian
 * byte records, and builds leaderboard tables from server responses. Each save method fills a
 * ByteArrayOutputStream through writeInt and writeLong and passes it to writeRecord under a fixed
 * id: 0 settings, 2 achievements, 3 and up game saves, 6 profile, 7 play stats. Each loader reads
 * the same id back in the same field order, and most of them write the current values when the
 * record is missing or empty. All state is static and shared with GameScreen, NodeGrid and
 * MenuController. handleResponse receives DownloadClient callbacks and either stores session data
 * or fills leaderboardRows, appending each finished table to leaderboardPages.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
	/**
	 * The second element of each anchor pair is the MIDP Graphics constant BOTTOM, VCENTER or TOP.
	 */
	public static final int[] ANCHORS_BOTTOM = {0, 32};
	public static final int[] ANCHORS_VCENTER = {0, 2};
	public static final int[] ANCHORS_TOP = {0, 16};

	public static String LEADERBOARD_API_URL_BASE;
	public static String ZONE_LEADERBOARD_API_URL_SUFFIX;

	private static boolean linkBlocked;
	private static boolean canOpenNoteOnCall;

	public static String tabRegistryKey;

	private static byte[] dataBuffer;
	private static short[] shortValues;
	private static short[] shortIndices;
	private static int[][] intTable;
	private static int[] intValues;

	public static long heldKeys;
	public static long lastHeldKeys;
	private static long lastSendTime;

	public static int screenX;

	private static DownloadClient viewport;
	public static int networkStatus;

	private static String sessionId;
	private static String leaderboardCdn;
	public static String userEmail;
	public static String profileName;
	public static String profileNickname;
	public static String savedEmail;

	public static int pendingAction;
	public static boolean profileOptIn;
	public static int lastErrorCode;
	private static int responseCount;
	private static int[] auxValues;

	public static int currentScreen;
	public static int nextScreen;
	public static int previousScreen;
	public static int screenTimer;
	public static int screenParam;
	public static int leaderboardMode;
	public static int leaderboardLimit;

	// Play time in seconds and the time it was last updated
	public static long playTimeSeconds;
	public static long lastPlayTimeUpdate;
	public static int[] playStats;

	public static SpriteSheet[] interactionFrame;
	public static Image baseImage;
	public static Graphics bufferGraphics;
	public static GameScreen gameData;

	public static int soundToggleTimer;
	public static int[] layoutCoords;

	/**
	 * One flag per achievement, 0 while locked, kept in step with achievementTimes; saveState and
	 * loadState walk 17 entries of both.
	 */
	public static byte[] achieveTrackF;
	public static int[] achieveTrackC;
	public static boolean achievementsDirty;

	/**
	 * Flat 198-int buffer for one game save: eight header values, then five columns of 38 entities
	 * each, with the last column ending at 160 + 38 = 198.
	 */
	public static int[] ioMap;
	/**
	 * Five ints kept in record 0; saveGame sets index 4 to 1 on the first successful save.
	 */
	public static int[] settingsValues;
	/**
	 * Two save slots, each holding world, level and turn, with -1 marking an empty slot; saveGame
	 * fills them when it writes records 4 and 5.
	 */
	public static int[][] savedSlots;
	/**
	 * Becomes 1 once the resume record 3 has been written, and is stored as a single byte in
	 * record 0.
	 */
	public static byte resumeSaved;
	public static int audioValue;
	public static boolean soundEnabled;

	public static int leaderboardTitleId;
	public static Vector leaderboardPages;
	/**
	 * Row 0 is a header whose first column holds leaderboardTitleId; the other rows hold name,
	 * ".", score and entry column 4.
	 */
	public static String[][] leaderboardRows;
	public static long[] achievementTimes;
	public static int currentSoundId;

	/**
	 * Achievement 10 requires a best score of at least 10000 on the current world and level, and
	 * only counts while a stage is active.
	 */
	public static void checkAchievements() {
		if (achieveTrackF[10] == 0 && GameScreen.stage > 0) {
			if (getBestScore(GameScreen.worldId, GameScreen.levelId) >= 10000)
				unlockAchievement(10);
		}

		// Achievement 8 requires isFlagSet to be true for all 12 world and level pairs (3 worlds
		// by 4 levels); the first false pair ends both loops.
		if (achieveTrackF[8] == 0 && GameScreen.stage > 0) {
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
		if (achieveTrackF[9] == 0 || achieveTrackF[11] == 0) {
			int total = 0;
			for (int i = 0; i < 3; i++) {
				for (int k = 0; k < 4; k++)
					total += getBestScore(i, k);

			}

			if (achieveTrackF[9] == 0 && total >= 50000)
				unlockAchievement(9);
			if (achieveTrackF[11] == 0 && total >= 100000)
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
		if (achieveTrackF == null)
			initAchievements();
		for (int i = 0; i < 17; i++) {
			bytearrayoutputstream.write(achieveTrackF[i]);
			writeLong(bytearrayoutputstream, achievementTimes[i]);
		}

		for (int j = 0; j < 2; j++)
			writeInt(bytearrayoutputstream, achieveTrackC[j]);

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
			achieveTrackF[i] = (byte) readByte(bytearrayinputstream);
			achievementTimes[i] = readLong(bytearrayinputstream);
		}

		for (int j = 0; j < 2; j++)
			achieveTrackC[j] = readInt(bytearrayinputstream);

		try {
			bytearrayinputstream.close();
		} catch (Exception exception) {
		}
	}

	private static void resetSaveBuffer() {
		ioMap = new int[198];
		if (ioMap != null) {
			for (int i = 0; i < 198; i++)
				ioMap[i] = 0;

		}
	}

	/**
	 * Fills the save buffer and writes it to the given record.
	 * Buffer layout: 0 world, 1 level, 2 turn, 3 stage, 4 coins, 5 gems,
	 * 6 difficulty, 7 practice mode, then per-entity values starting at
	 * offsets 8, 46, 84, 122 and 160.
	 */
	public static void saveGame(int i) {
		// Nothing is saved unless a stage is active, so neither the record nor the slot and
		// settings bookkeeping changes.
		if (GameScreen.stage <= 0)
			return;

		// The buffer is cleared before filling, so entity columns past entityCount are written as
		// 0.
		if (ioMap == null)
			resetSaveBuffer();
		else if (ioMap != null) {
			for (int i1 = 0; i1 < 198; i1++)
				ioMap[i1] = 0;
		}
		ioMap[0] = GameScreen.worldId;
		ioMap[1] = GameScreen.levelId;
		// The resume record 3 stores the next turn rather than the current one.
		ioMap[2] = i != 3 ? GameScreen.turn : GameScreen.turn + 1;
		ioMap[3] = GameScreen.stage;
		ioMap[4] = GameScreen.coins;
		ioMap[5] = GameScreen.gems;
		ioMap[6] = GameScreen.difficulty;
		ioMap[7] = GameScreen.practiceMode ? 1 : 0;
		// Entity values come from NodeGrid.entityTable columns 1, 2, 3, 18 and 19. Each column
		// block has 38 places, so entityCount must not exceed 38.
		for (int entity = 0; entity < 0 + NodeGrid.entityCount; entity++) {
			ioMap[8 + entity] = NodeGrid.entityTable[entity][1];
			ioMap[46 + entity] = NodeGrid.entityTable[entity][2];
			ioMap[84 + entity] = NodeGrid.entityTable[entity][3];
			ioMap[122 + entity] = NodeGrid.entityTable[entity][18];
			ioMap[160 + entity] = NodeGrid.entityTable[entity][19];
		}

		writeSaveBlock(i);

		// Settings are rewritten only when something in record 0 changed: the first save ever, the
		// first resume save, or any slot save.
		boolean flag = false;
		if (settingsValues[4] == 0) {
			settingsValues[4] = 1;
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
			savedSlots[slotIndex][0] = ioMap[0];
			savedSlots[slotIndex][1] = ioMap[1];
			savedSlots[slotIndex][2] = ioMap[2];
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
		if (ioMap == null)
			return;
		bytearrayoutputstream.write((byte) ioMap[0]);
		bytearrayoutputstream.write((byte) ioMap[1]);
		bytearrayoutputstream.write((byte) ioMap[2]);
		writeInt(bytearrayoutputstream, ioMap[3]);
		writeInt(bytearrayoutputstream, ioMap[4]);
		writeInt(bytearrayoutputstream, ioMap[5]);
		writeInt(bytearrayoutputstream, ioMap[6]);
		bytearrayoutputstream.write((byte) ioMap[7]);
		for (int j = 0; j < 38; j++) {
			bytearrayoutputstream.write((byte) ioMap[8 + j]);
			bytearrayoutputstream.write((byte) ioMap[46 + j]);
			bytearrayoutputstream.write((byte) ioMap[84 + j]);
			writeInt(bytearrayoutputstream, ioMap[122 + j]);
			writeInt(bytearrayoutputstream, ioMap[160 + j]);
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
			if (ioMap == null)
				resetSaveBuffer();
			else if (ioMap != null) {
				for (int j = 0; j < 198; j++)
					ioMap[j] = 0;

			}
			ioMap[0] = readByte(bytearrayinputstream);
			ioMap[1] = readByte(bytearrayinputstream);
			ioMap[2] = readByte(bytearrayinputstream);
			ioMap[3] = readInt(bytearrayinputstream);
			ioMap[4] = readInt(bytearrayinputstream);
			ioMap[5] = readInt(bytearrayinputstream);
			ioMap[6] = readInt(bytearrayinputstream);
			ioMap[7] = readByte(bytearrayinputstream);
			for (int k = 0; k < 38; k++) {
				ioMap[8 + k] = readByte(bytearrayinputstream);
				ioMap[46 + k] = readByte(bytearrayinputstream);
				ioMap[84 + k] = readByte(bytearrayinputstream);
				ioMap[122 + k] = readInt(bytearrayinputstream);
				ioMap[160 + k] = readInt(bytearrayinputstream);
				// Reading stops at the first entity whose first column is 0; the slots after it
				// stay 0 from the clearing above.
				if (ioMap[8 + k] == 0)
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
		settingsValues = new int[5];
		if (settingsValues != null) {
			for (int i = 0; i < 5; i++)
				settingsValues[i] = 0;

		}
		resumeSaved = 0;
		savedSlots = new int[2][];
		for (int j = 0; j < 2; j++) {
			savedSlots[j] = new int[3];
			if (savedSlots[j] != null) {
				for (int k = 0; k < 3; k++)
					savedSlots[j][k] = -1;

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
		if (settingsValues == null)
			initSaveData();
		// Record 0 holds audioValue, five settings, the resume flag byte and six slot ints: 4 + 20
		// + 1 + 24 = 49 bytes.
		writeInt(bytearrayoutputstream, audioValue);
		for (int i = 0; i < 5; i++)
			writeInt(bytearrayoutputstream, settingsValues[i]);

		bytearrayoutputstream.write(resumeSaved);
		for (int j = 0; j < 2; j++) {
			for (int k = 0; k < 3; k++)
				writeInt(bytearrayoutputstream, savedSlots[j][k]);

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
			audioValue = readInt(bytearrayinputstream);
			for (int i = 0; i < 5; i++)
				settingsValues[i] = readInt(bytearrayinputstream);

			resumeSaved = (byte) readByte(bytearrayinputstream);
			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < 3; k++)
					savedSlots[j][k] = readInt(bytearrayinputstream);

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
		profileName = profileNickname = savedEmail = null;
		profileName = readString(bytearrayinputstream);
		profileNickname = readNickname(bytearrayinputstream);
		savedEmail = readLongString(bytearrayinputstream);
		profileOptIn = bytearrayinputstream.read() != 0;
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
		if (profileName != null) {
			bytearrayoutputstream.write((byte) profileName.length());
			for (int i = 0; i < profileName.length(); i++)
				bytearrayoutputstream.write((byte) (profileName.charAt(i) & 0xff));

		} else {
			bytearrayoutputstream.write(0);
		}
		if (profileNickname != null) {
			bytearrayoutputstream.write((byte) profileNickname.length());
			for (int j = 0; j < profileNickname.length(); j++)
				bytearrayoutputstream.write((byte) (profileNickname.charAt(j) & 0xff));

		} else {
			bytearrayoutputstream.write(0);
		}
		if (savedEmail != null) {
			// The email length is written with writeInt so that it matches the four-byte length
			// that readLongString expects.
			writeInt(bytearrayoutputstream, (byte) savedEmail.length());
			for (int k = 0; k < savedEmail.length(); k++)
				bytearrayoutputstream.write((byte) (savedEmail.charAt(k) & 0xff));

		} else {
			writeInt(bytearrayoutputstream, 0);
		}
		bytearrayoutputstream.write(profileOptIn ? 1 : 0);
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
			saveProfile();
			return;
		}
		// Record 7 holds an eight-byte play time followed by 32 four-byte stats, 136 bytes in all.
		playTimeSeconds = readLong(bytearrayinputstream);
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
		if (playTimeSeconds != -1L) {
			// Adds the whole seconds since the last update; for example, 100 s plus 10500 ms
			// elapsed gives 110 s. The timestamp moves forward even when tracking is off.
			long total = playTimeSeconds + (l - lastPlayTimeUpdate) / 1000L;
			playTimeSeconds = total < 0L ? 0L : total > 863999940L ? 863999940L : total;
		}
		lastPlayTimeUpdate = l;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		writeLong(bytearrayoutputstream, playTimeSeconds);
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
		soundEnabled = false;
	}

	public static void playLoopedSound3() {
		playSound(32771, -1);
	}

	public static void playLoopedSound0() {
		playSound(32768, -1);
	}

	public static void playLoopedSound1() {
		playSound(32769, -1);
	}

	public static void playLoopedSound2() {
		playSound(32770, -1);
	}

	public static void playLoopedSound7() {
		playSound(32775, -1);
	}

	public static void playLoopedSound6() {
		playSound(32774, -1);
	}

	public static void playSoundOnce4() {
		playSound(32772, 1);
	}

	public static void playSoundOnce5() {
		playSound(32773, 1);
	}

	public static void stopSound() {
		stopPlayer();
	}

	public static void setSoundEnabled(boolean flag) {
		soundEnabled = flag;
		// Both arguments of configurePlayback follow the new sound flag.
		configurePlayback(soundEnabled, soundEnabled);
		// Updates the selected item of menu 4 to match the new state, once the menu has been
		// built.
		if (MenuController.itemIds != null && MenuController.itemIds[4] != null)
			MenuController.setSelected(4, MenuController.indexOfItem(4, soundEnabled ? 0x75 : 0x76));
	}

	/**
	 * Toggles sound when key 2048 is pressed and starts the timer that shows
	 * the sound icon.
	 */
	public static void updateHint() {
		// Does nothing until sprite sheet 75 has been loaded.
		if (interactionFrame == null || interactionFrame[75] == null)
			return;

		if (soundToggleTimer > 0)
			soundToggleTimer--;
		// delayCounter drops on every call, so after a toggle it is reset to 15 and the next
		// toggle cannot happen for at least 15 more calls.
		if (--MenuController.delayCounter < 0 && wasPressed(2048L, 2048L)) {
			soundToggleTimer = 20;
			setSoundEnabled(!soundEnabled);
			MenuController.delayCounter = 15;
			if (soundEnabled)
				GameScreen.refresh();
		}
	}

	/**
	 * Frame 0 shows sound on and frame 1 sound off. The y position is the smaller of
	 * layoutCoords[45] and layoutCoords[9] + layoutCoords[7].
	 */
	public static void paintHint(Graphics g) {
		if (interactionFrame == null || interactionFrame[75] == null)
			return;

		if (soundToggleTimer > 0) {
			// Blink during the last ticks
			if (soundToggleTimer > 6 || soundToggleTimer % 2 != 0)
				interactionFrame[75].drawFrame(g, (soundEnabled ? 0 : 1), layoutCoords[43], layoutCoords[45] < layoutCoords[9] + layoutCoords[7] ? layoutCoords[45] : layoutCoords[9] + layoutCoords[7], 0);
		}
	}

	/**
	 * Makes this canvas the viewport's listener, the object whose handleResponse receives
	 * DownloadClient results.
	 */
	public final void bindCanvas() {
		viewport.listener = this;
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
			lastErrorCode = errorCode;
			DownloadClient.ready = false;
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
				sessionId = (String) hashTable.get("session_id");
				hashTable.get("user_id");
				leaderboardCdn = (String) hashTable.get("leaderboard_cdn");
				setParameters((Hashtable) hashTable.get("profile_info"));
				savedEmail = userEmail = (String) hashTable.get("user_email");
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
				viewport.downloadFileRange(leaderboardCdn, (String) hashTable.get("current_cdn"), ((Integer) hashTable.get("current_record_length")).intValue(), 0, ((Integer) hashTable.get("current_total_records")).intValue() < 100 ? ((Integer) hashTable.get("current_total_records")).intValue() : 100);
				break;

			case 9: // '\t'
				viewport.downloadRange((String) hashTable.get("current_cdn"), ((Integer) hashTable.get("current_record_length")).intValue(), 0, ((Integer) hashTable.get("current_total_records")).intValue() < 100 ? ((Integer) hashTable.get("current_total_records")).intValue() : 100);
				break;

			case 10: // '\n'
			case 14: // '\016'
				Vector entries = (Vector) hashTable.get("leaderboard");
				// Row 0 is the header, so filling starts at row 1 when the viewport page is 0.
				int row = viewport.currentPage == 0 ? 1 : viewport.currentPage;
				int rowLimit = 0;
				// In mode -1 the table is sized to the number of entries in this response.
				if (leaderboardMode == -1) {
					leaderboardRows = new String[entries.size() + 1][4];
					viewport.maxPage = entries.size();
					leaderboardRows[0][0] = leaderboardTitleId + "";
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
						if (leaderboardLimit != 0 && rowLimit > leaderboardLimit)
							rowLimit = leaderboardLimit;
						// No more than 100 records are ever requested for a table
						if (rowLimit > 100)
							rowLimit = 100;
						// An entry flagged "1" in column 9 starts a new table sized to the limit,
						// replacing any table already allocated.
						if (entry[9] != null && entry[9].compareTo("1") == 0 && rowLimit != 0) {
							leaderboardRows = new String[rowLimit + 1][4];
							viewport.maxPage = rowLimit;
							leaderboardRows[0][0] = leaderboardTitleId + "";
						}
					}
					viewport.setPage(entry[0]);
					// Filling stops when no table exists or the row would fall outside it.
					if (leaderboardRows == null || row < 0 || row >= leaderboardRows.length)
						break;
					leaderboardRows[row][0] = entry[0];
					leaderboardRows[row][1] = ".";
					leaderboardRows[row][2] = parseScientific(entry[1]) + "";
					leaderboardRows[row++][3] = entry[4];
					// With rowLimit 3 starting at row 1, rows 1 to 3 are filled and the loop stops
					// when row reaches 4. When no entry sets a limit, rowLimit stays 0 and only
					// one row is filled.
					if (row > rowLimit)
						break;
				}

				// Once all rows have arrived, add the table to the page list
				if (viewport.currentPage > rowLimit) {
					if (leaderboardPages == null)
						leaderboardPages = new Vector();
					if (entries.size() == 0) {
						int emptyRows = 0;
						if (leaderboardLimit != 0 && 0 > leaderboardLimit)
							emptyRows = leaderboardLimit;
						leaderboardRows = new String[emptyRows + 1][4];
						leaderboardRows[0][0] = leaderboardTitleId + "";
					}
					leaderboardPages.addElement(leaderboardRows);
					// Clearing the reference makes the next response allocate a fresh table
					// instead of writing into the one just stored.
					leaderboardRows = (String[][]) (String[][]) null;
				}
				break;
		}
		// responseCount counts successful responses only, and its new value is passed on.
		onResponseHandled(++responseCount);
		return;
	}
}

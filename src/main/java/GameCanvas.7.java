/*
 * Runs a chain of server requests on a background thread and merges the replies into shared static
 * game state. A start method fills cursorPath with step codes and resets cursorRow, and
 * startThread calls runStep for the first step. Each successful reply reaching handleResponse
 * stores its data, advances cursorRow and calls runStep again, until the path runs out. Stats from
 * the server are merged into achievementFlags, with a copy kept in highScoreDates so a failed run
 * can be rolled back. Once loaderThread has ended, updateScreen turns counter and the steps on the
 * path into a message code, and updateInput commits the text typed into glyphFont.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	static final int[] cursorMarks = new int[]{
		0, 32
	};

	static final int[] borderWidths = new int[]{
		0, 66
	};

	static final int[] fontSizes = new int[]{
		0, 2
	};

	static final int[] frameStartsF = new int[]{
		0, 2
	};

	static final int[] buttonSizes = new int[]{
		0, 16
	};

	static String currentLevelLabel;

	static int counter2;

	static InputStream resourceStream;

	static int lastResult;

	static short[][] frameTable;

	public static int borderAccent;

	public static boolean paused;

	public static int keyMode;

	public static long keysDown;

	public static long keysPressed;

	public static long elapsedTime;

	public static int bonusLevel;

	public static long[] keyPressTimes;

	public static long doubleTapMask;

	public static long frameTime;

	public static int flags;

	private static GameHost gameHost;

	public static boolean fullscreen;

	private static String sessionId;

	private static String leaderboardCdn;

	public static boolean cheatEnabled;

	public static String cheatCodeA;

	public static String cheatCodeB;

	public static String errorText;

	public static String helpText;

	public static String accountName;

	public static String accountPassword;

	public static String accountEmail;

	public static int gameId;

	public static String applyPendingPlayback;

	public static Hashtable profileInfo;

	/**
	 * Zero while no error has occurred. handleResponse stores any nonzero return code here, and
	 * updateScreen gives -1 a meaning of its own.
	 */
	public static int counter;

	/**
	 * Index into cursorPath of the step in progress; handleResponse pre-increments it before
	 * calling runStep.
	 */
	private static int cursorRow;

	/**
	 * Step codes read by runStep's switch and searched by isStepActive; each start method replaces
	 * the whole array.
	 */
	private static int[] cursorPath;

	/**
	 * updateScreen scans rows 0 to 63, matching column 0 against counter and passing column 1 to
	 * queueMessage, so it needs at least 64 rows.
	 */
	public static int[][] gridCells;

	public static int launchCount;

	/**
	 * -1 means no message; while it holds another value, updateInput and paintOverlay2 show that
	 * message instead of text entry.
	 */
	public static int pendingCode;

	public static int lastScreen;

	public static int comboCount;

	/**
	 * -1 makes step 8 query the four global boards and makes handleResponse size boardRows from
	 * the reply; any other value is sent as the user board id.
	 */
	public static int boardId;

	/**
	 * When nonzero, caps the entry count read from field 10 of a leaderboard row.
	 */
	public static int maxEntries;

	/**
	 * True when there is no snapshot to roll back. saveSnapshot clears it and restoreSnapshot sets
	 * it again, so a snapshot is restored at most once.
	 */
	public static boolean onlineFlag;

	/**
	 * Play time in seconds; -1 stops buildStatsTable from adding clock time to it.
	 */
	public static long elapsedA;

	public static long lastClockMillis;

	public static long elapsedB;

	public static int[] achievementFlags;

	/**
	 * Holds the copy of achievementFlags taken by saveSnapshot and written back by
	 * restoreSnapshot.
	 */
	public static int[] highScoreDates;

	static boolean fadeDone;

	public static boolean loaded;

	public static int bonusCount;

	public static int dataSize;

	public static boolean canContinue;

	static int inputX;

	static int inputY;

	static int inputAction;

	static int inputHold;

	static int inputCount;

	static byte[] achievementDone;

	static boolean exitRequested;

	static boolean flagD;

	static boolean flagE;

	static TextInput glyphFont;

	/**
	 * Board page id set by setPageId before each query; handleResponse copies it into row 0 of
	 * each board table.
	 */
	public static int fontIndex2;

	public static Vector boardPages;

	/**
	 * Row 0 column 0 holds the page id; each later row holds name, ".", combined value and field 4
	 * of a reply row.
	 */
	public static String[][] boardRows;

	/**
	 * updateScreen does nothing until this thread exists and has ended.
	 */
	static Thread loaderThread;

	/**
	 * 17 values, sent as one comma-separated field by formatScores and overwritten by parseScores.
	 */
	static long[] achievementValues;

	/**
	 * Chooses which field a committed text entry is stored into; clearPendingAction sets it to -1.
	 */
	static int pendingAction;

	public final void handleResponse(int requestId, int returnCode, String errorCode, Hashtable responseData)
	{
		// On a failed reply the code is kept for updateScreen and the chain stops here, because
		// cursorRow is not advanced.
		if(returnCode != 0)
		{
			counter = returnCode;
			GameHost.ready = false;
			return;
		}

		if(responseData != null)
		{
			Enumeration temp = responseData.keys();

			while(temp.hasMoreElements())
			{
				temp.nextElement();
				String value = null;
			}

		}

		switch (requestId)
		{
			case 1:
				// The session id is reused by most later steps. saveSnapshot runs before
				// applyServerStats so the merged stats can be rolled back if a later step fails.
				sessionId = (String)responseData.get("session_id");
				responseData.get("user_id"); //id
				leaderboardCdn = (String)responseData.get("leaderboard_cdn");
				setProfileInfo((Hashtable)responseData.get("profile_info"));
				errorText = (String)responseData.get("user_email");
				accountEmail = errorText;
				saveSnapshot();
				applyServerStats();
				break;


			case 8:
				// At most 100 records are loaded: a total of 250 loads 100, a total of 40 loads
				// 40.
				gameHost.loadRecords(leaderboardCdn, (String)responseData.get("current_cdn"), ((Integer)responseData.get("current_record_length")).intValue(), 0, ((Integer)responseData.get("current_total_records")).intValue() < 100 ? ((Integer)responseData.get("current_total_records")).intValue() : 100);
				break;

			case 9:
				gameHost.loadRecordsAlt((String)responseData.get("current_cdn"), ((Integer)responseData.get("current_record_length")).intValue(), 0, ((Integer)responseData.get("current_total_records")).intValue() < 100 ? ((Integer)responseData.get("current_total_records")).intValue() : 100);
				break;

			case 13:
				setProfileInfo((Hashtable)responseData.get("profile_info"));
				saveSnapshot();
				applyServerStats();
				break;

			case 10:
			case 14:
				Vector scanner1 = (Vector)responseData.get("leaderboard");
				// Rows start at 1 because row 0 holds the page id; a nonzero startIndex overrides
				// that start.
				int boardOffset = 1;
				if(gameHost.startIndex != 0)
				{
					boardOffset = gameHost.startIndex;
				}
				int currentEntry = 0;
				if(boardId == -1)
				{
					// One extra row for the page id: a reply with 5 rows gives a 6-row table.
					boardRows = new String[scanner1.size()+1][4];
					gameHost.entryCount = scanner1.size();
					boardRows[0][0] = "" + fontIndex2;
				}
				Enumeration x = scanner1.elements();

				while(x.hasMoreElements())
				{
					String[] changeLevel = (String[])x.nextElement();
					if(changeLevel == null || changeLevel.length < 11)
					{
						continue;
					}
					// Field 10 is the entry count, clamped to 0..maxEntries, and unparsable text
					// gives 0; for example "25" with maxEntries 10 gives 10.
					if(changeLevel[10] != null)
					{
						try
						{
							currentEntry = Integer.parseInt(changeLevel[10]);
						}
						catch(Exception e)
						{
							currentEntry = 0;
						}
						if(currentEntry < 0)
						{
							currentEntry = 0;
						}

						if(maxEntries !=0 && currentEntry > maxEntries)
						{
							currentEntry = maxEntries;
						}
						// When field 9 is "1" and the count is nonzero, the table is allocated
						// again at that size, dropping rows already written.
						if(changeLevel[9] != null && changeLevel[9].compareTo("1") == 0)
						{
							if(currentEntry != 0)
							{
								boardRows = new String[currentEntry+1][4];    // store board data
								gameHost.entryCount = currentEntry;
								boardRows[0][0] = "" + fontIndex2;
							}
						}
					}
					if(boardRows == null || boardOffset < 0 || boardOffset >= boardRows.length)
					{
						break;
					}
					gameHost.addEntry(changeLevel[0]);
					boardRows[boardOffset][0] = changeLevel[0];
					boardRows[boardOffset][1] = ".";
					boardRows[boardOffset][2] = ""+ combineStatValue(changeLevel[1]);
					boardRows[boardOffset++][3] = changeLevel[4];
					// With currentEntry 0 the loop stops after the first row, because boardOffset
					// goes from 1 to 2.
					if(boardOffset > currentEntry)
					{
						break;
					}
				}
				// A finished page is appended to boardPages and boardRows is cleared, so the next
				// board query starts a new table.
				if(gameHost.startIndex > currentEntry)
				{
					if(boardPages == null)
					{
						boardPages = new Vector();
					}
					if(scanner1.size() == 0)
					{
						int rowCount = 0;
						// rowCount stays 0 unless maxEntries is negative, so an empty reply still
						// gives a page holding only its id row.
						if(maxEntries != 0 && 0 > maxEntries)
						{
							rowCount = maxEntries;
						}
						boardRows = new String[rowCount+1][4];
						boardRows[0][0] = "" + fontIndex2;
					}
					boardPages.addElement(boardRows);
					boardRows = null;
				}
				break;

			case 12:
				Enumeration z = ((Vector)responseData.get("relation_list")).elements();

				while(z.hasMoreElements())
				{
					z.nextElement();
					String relate = null;
				}
				break;
		}
		// Every successful reply advances the path, including request ids that match no case.
		runStep(++cursorRow);
	}

	public static void clearError()
	{
		counter = 0;
	}

	private static void queueMessage(int i)
	{
		setTextEntryById(57, i);
	}

	static void updateScreen()
	{
		// Returns while a step is still running or before any flow has started.
		if(loaderThread == null || loaderThread.isAlive())
		{
			return;
		}
		flags |= 4;
		GameHost.running = false;
		gameHost.tick();
		int nextCode;
		if(counter != 0)
		{
			// When the failed path contained stat submission (step 6), merged stats return to the
			// values saved in the snapshot.
			if(isStepActive(6))
			{
				restoreSnapshot();
			}
			int nextScreen;
			if(counter != -1)
			{
				int i2;
				for(i2 = 0; i2 < 64 && counter != gridCells[i2][0]; i2++)
				{
					;
				}
				// i2 equal to 64 means no match; the raw code then goes into text entry 60 and
				// generic message 450 is queued.
				if(i2 != 64)
				{
					queueMessage(gridCells[i2][1]);
				}
				else
				{
					setTextEntry(60, "" + counter);
					queueMessage(450);
				}
				unloadPage(537);
				nextScreen = 537;
			}
			else
			{
				int messageId;
				// Code -1 picks message 456 or 455 depending on fullscreen, and fullscreen is
				// cleared.
				if(fullscreen)
				{
					fullscreen = false;
					messageId = 456;
				}
				else
				{
					messageId = 455;
				}
				queueMessage(messageId);
				nextScreen = 439;
			}
			lastScreen = nextScreen;
			nextCode = 440;
		}
		else
		{
			// Only the first of steps 2, 3 and 1 found on the path decides the success effect.
			if(isStepActive(2))
			{
				clearError();
				cheatEnabled = false;
				setTextEntryById(58, 448);
			}
			else if(isStepActive(3))
			{
				exitRequested = true;
				flagD = true;
			}
			else if(isStepActive(1))
			{
				cheatEnabled = true;
				setTextEntryById(58, 449);
				if(cheatCodeA != null && cheatCodeA.length() > 0)
				{
					accountName = cheatCodeA;
					accountPassword = cheatCodeB;
					accountEmail = errorText;
					saveProfile();
				}
				exitRequested = true;
				flagD = true;
				flagE = true;
			}
			else if(!isStepActive(8) && isStepActive(4))
			{
				pendingCode = 530;
			}
			// This runs only on success, so after a failure the stats restored from the snapshot
			// are kept instead of being zeroed.
			if(isStepActive(6))
			{
				resetStats();
				saveTimer();
			}
			if(lastScreen == 434)
			{
				if(cheatCodeA != null && cheatCodeA.length() > 0)
				{
					accountName = cheatCodeA;
					accountPassword = cheatCodeB;
					accountEmail = errorText;
					saveProfile();
				}
				exitRequested = true;
				flagD = true;
				flagE = true;

				HudOverlay.setShown(true);
			}
			nextCode = 530;
		}
		// Both branches end with a message code: 530 on success, 440 after an error.
		pendingCode = nextCode;
	}

	public static void startProfileFlow()
	{
		counter = 0;
		// restoreSnapshot does nothing from here until handleResponse saves a new snapshot.
		resetSnapshot();
		// The first call, made while launchCount is 0 and ready is clear, inserts step 100 after
		// step 0 and sets ready, so later calls skip it.
		if(launchCount == 0 && !GameHost.ready)
		{
			cursorPath = new int[]{0, 100, 1, 7, 6};
			GameHost.ready = true;
		}
		else
		{
			cursorPath = new int[]{0, 1, 7, 6};
		}
		cursorRow = 0;
		startThread(cursorRow);
	}

	private static void startStatsFlow()
	{
		// Follows startProfileFlow, but step 13 takes the place of login step 1.
		counter = 0;
		resetSnapshot();
		if(launchCount == 0 && !GameHost.ready)
		{
			cursorPath = new int[]{0, 100, 13, 7, 6};
			GameHost.ready = true;
		}
		else
		{
			cursorPath = new int[]{0, 13, 7, 6};
		}
		cursorRow = 0;
		startThread(cursorRow);
	}

	public static void startHistoryFlow()
	{
		counter = 0;
		if(launchCount == 0 && !GameHost.ready)
		{
			cursorPath = new int[]{0, 100, 3};
			GameHost.ready = true;
		}
		else
		{
			cursorPath = new int[]{0, 3};
		}
		cursorRow = 0;
		startThread(cursorRow);
	}

	public static void startHelpFlow()
	{
		counter = 0;
		if(launchCount == 0 && !GameHost.ready)
		{
			cursorPath = new int[]{0, 100, 4};
			GameHost.ready = true;
		}
		else
		{
			cursorPath = new int[]{0, 4};
		}
		cursorRow = 0;
		startThread(cursorRow);
	}

	public static void startBoardFlow()
	{
		// Earlier pages and the page id are cleared so results from a previous query are not mixed
		// in.
		boardPages = null;
		fontIndex2 = -1;
		counter = 0;
		if(launchCount == 0 && !GameHost.ready)
		{
			cursorPath = new int[]{0, 100, 8};
			GameHost.ready = true;
		}
		else
		{
			cursorPath = new int[]{0, 8};
		}
		cursorRow = 0;
		startThread(cursorRow);
	}

	public static void startSubmitFlow()
	{
		counter = 0;
		if(launchCount == 0 && !GameHost.ready)
		{
			cursorPath = new int[]{0, 100, 2};
			GameHost.ready = true;
		}
		else
		{
			cursorPath = new int[]{0, 2};
		}
		cursorRow = 0;
		startThread(cursorRow);
	}

	private static void startThread(final int i)
	{
		// Only the first step runs on this thread; each later step is started by handleResponse on
		// whichever thread calls it.
		loaderThread = new Thread()
		{
			public final void run()
			{
				GameCanvas.runWorker(i);
			}
		};
		loaderThread.start();
	}

	private static void runStep(int i)
	{
		// i only marks the end of the path; the switch below reads cursorPath[cursorRow].
		if(i >= cursorPath.length)
		{
			gameHost.active = false;
			return;
		}
		gameId = 33;
		// If the previous step left message 454 showing, it becomes 436 and its glyph run is
		// measured again.
		if(pendingCode == 454)
		{
			pendingCode = 436;
			if(pendingCode == 436 || pendingCode == 454)
			{
				setKeyCode(1);
				short[] wtf;
				dataSize = measureGlyphRun(wtf = getLines(pendingCode));
			}
		}

		switch (cursorPath[cursorRow])
		{
			// step controller
			case 0:
				gameHost.startMain();
				break;

			case 100:
				gameHost.stop();
				break;

			case 1:
				gameHost.login(cheatCodeA, cheatCodeB, gameId, GameHost.mode, applyPendingPlayback, true);
				break;

			case 2:
				gameHost.fetchStats(sessionId, gameId);
				break;

			case 3:
				gameHost.register(gameId, cheatCodeA, cheatCodeB, errorText, "mobile", "user");
				break;


			case 4:
				gameHost.fetchHelp(gameId, helpText, "en");
				break;

			case 5:
				// The timestamp is sent as the current time in milliseconds, written as a decimal
				// string.
				gameHost.sendPing(sessionId, gameId, null, null, null, new Long(System.currentTimeMillis()).toString());
				break;

			case 6:
				// Message 454 is shown while the four stats go out: board ids 7, 32, 33 and 34
				// take slots 4, 17, 18 and 19.
				pendingCode = 454;
				if(pendingCode == 436 || pendingCode == 454)
				{
					setKeyCode(1);
					short[] wtf;
					dataSize = measureGlyphRun(wtf = getLines(pendingCode));
				}
				gameHost.submitStat(sessionId, gameId, 7, achievementFlags[4], "");
				gameHost.submitStat(sessionId, gameId, 32, achievementFlags[17], "");
				gameHost.submitStat(sessionId, gameId, 33, achievementFlags[18], "");
				gameHost.submitStat(sessionId, gameId, 34, achievementFlags[19], "");
				break;

			case 7:
				pendingCode = 454;
				if(pendingCode == 436 || pendingCode == 454)
				{
					setKeyCode(1);
					short[] wtf;
					dataSize = measureGlyphRun(wtf = getLines(pendingCode));
				}
				gameHost.submitStats(sessionId, gameId, buildStatsTable(), false);
				break;

			case 8:
				if(boardId == -1)
				{
					setPageId(532);
					gameHost.queryBoard(gameId, 7, null);
					setPageId(533);
					gameHost.queryBoard(gameId, 32, null);
					setPageId(534);
					gameHost.queryBoard(gameId, 33, null);
					setPageId(535);
					gameHost.queryBoard(gameId, 34, null);
				}
				else
				{
					setPageId(532);
					gameHost.queryUserBoard(sessionId, gameId, 7, boardId);
					setPageId(533);
					gameHost.queryUserBoard(sessionId, gameId, 32, boardId);
					setPageId(534);
					gameHost.queryUserBoard(sessionId, gameId, 33, boardId);
					setPageId(535);
					gameHost.queryUserBoard(sessionId, gameId, 34, boardId);
				}
				break;

			case 12:
				gameHost.fetchLinks(sessionId, gameId, "");
				break;

			case 13:
				gameHost.fetchBoard(sessionId, gameId);
		}
	}

	private static void setPageId(int i)
	{
		fontIndex2 = i;
	}

	private static String[][] buildStatsTable()
	{
		long curTime = System.currentTimeMillis();

		// Adds whole seconds since lastClockMillis. The cap 863999940 is 9999 days, 23 hours and
		// 59 minutes, the largest value the dddd:hh:mm field can hold.
		if(elapsedA != -1)
		{
			elapsedA += (curTime - lastClockMillis) / 1000;
			if(elapsedA < 0)
			{
				elapsedA = 0;
			}
			else
			{
				if(elapsedA > 863999940)
				{
					elapsedA = 863999940;
				}
			}
		}
		lastClockMillis = curTime;

		String[] names;

		String[] vals;

		String[][] result;

		// Profile keys matching those read in applyServerStats; vals lines up with them by index.
		names = new String[]{
			"35", "4", "2", "3", "5", "6", "7", "8", "10", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "32", "33", "34", "48", "49", "50", "51", "52", "53", "54", "55", "56", "57", "58", "59"
		};

		// For example, 93784 seconds gives days 1, hours 2 and mins 3, sent as "0001:02:03".
		int mins = (int)(elapsedA / 60 % 60);
		int hours = (int)(elapsedA / 3600 % 24);
		int days = (int)(elapsedA / 86400);

		// play time is sent as dddd:hh:mm
		vals = new String[]{
			"" + formatScores(), "" + (days / 1000) + "" + (days % 1000 / 100) + "" + (days % 100 / 10) + "" + (days % 10) + ":" + (hours / 10) + "" + (hours % 10) + ":" + (mins / 10) + "" + (mins % 10), "" + achievementFlags[0], "" + achievementFlags[1], "" + achievementFlags[2], "" + achievementFlags[3], "" + achievementFlags[4], "" + achievementFlags[5], "" + achievementFlags[6], "" + achievementFlags[7], "" + achievementFlags[8], "" + achievementFlags[9], "" + achievementFlags[10], "" + achievementFlags[11], "" + achievementFlags[12], "" + achievementFlags[13], "" + achievementFlags[14], "" + achievementFlags[15], "" + achievementFlags[16], "" + achievementFlags[17], "" + achievementFlags[18], "" + achievementFlags[19], "" + achievementFlags[20], "" + achievementFlags[21], "" + achievementFlags[22], "" + achievementFlags[23], "" + achievementFlags[24], "" + achievementFlags[25], "" + achievementFlags[26], "" + achievementFlags[27], "" + achievementFlags[28], "" + achievementFlags[29], "" + achievementFlags[30], "" + achievementFlags[31],

		};
		return result = new String[][]{
			names, vals
		};
	}

	private static void setProfileInfo(Hashtable hashtable)
	{
		profileInfo = hashtable;
	}

	private static String formatScores()
	{
		String stats = "";

		// Joins the 17 values with commas and no trailing comma.
		for(int temp = 0; temp < 17; temp++)
		{
			if(temp == 16)
			{
				stats = stats + "" + achievementValues[temp];
			}
			else
			{
				stats = stats + "" + achievementValues[temp] + ",";
			}
		}

		return stats;
	}

	private static void parseScores(String scores)
	{
		// splitString returns 17 slots, or null for text with no separator; unused slots are null,
		// fail to parse and give 0.
		long temp = -1;

		if(scores == null)
		{
			return;
		}
		String[] tempArray = splitString(scores, ",");
		if(tempArray == null)
		{
			return;
		}
		int i = 0;
		for(; i < tempArray.length; i++)
		{
			try
			{
				temp = Long.parseLong(tempArray[i]);
			}
			catch(Exception e)
			{
				temp = 0;
			}
			finally
			{
				// Zero or unparsable entries leave the value as it was; a changed value is stored
				// and flagged in achievementDone.
				if(temp != 0 && temp != achievementValues[i])
				{
					achievementValues[i] = temp;
					achievementDone[i] = 1;
				}
			}
		}
	}

	private static void addPlayTime(String time)
	{
		if(time == null)
		{
			return;
		}
		String[] tempArray = splitString(time, ":");

		int day = 0;
		int hr = 0;
		int min = 0;

		// Parsing happens only when splitString found exactly three parts. "0001:02:03" adds
		// 60*(3+60*(2+24*1)) = 93780 seconds, and a missing field, read as "null", adds nothing.
		switch (comboCount)
		{
			case 3:
				day = (tempArray[0].charAt(0) - '0') * 1000 + (tempArray[0].charAt(1) - '0') * 100 + (tempArray[0].charAt(2) - '0') * 10 + (tempArray[0].charAt(3) - '0');
				hr = (tempArray[1].charAt(0) - '0') * 10 + (tempArray[1].charAt(1) - '0');
				min = (tempArray[2].charAt(0) - '0') * 10 + (tempArray[2].charAt(1) - '0');
				break;

			default:
				break;
		}
		elapsedA += (60 * (min + 60 * (hr + 24 * day)));
	}

	private static String[] splitString(String time, String token)
	{
		Object strings = null;
		String[] tempArray = new String[17];
		int offset = 0;
		int index = 0;
		int i = 0;
		// The loop ends when offset reaches the end, so a trailing separator yields no empty last
		// part. "1:2" gives "1" and "2" with comboCount 2; text with no separator returns null and
		// sets comboCount to 0.
		for(comboCount = 0; offset < time.length(); offset = index + 1)
		{
			index = time.indexOf(token, offset);
			if(index == -1)
			{
				if(offset != 0)
				{
					index = time.length();
				}
				else
				{
					comboCount = 0;
					return null;
				}
			}
			String part = time.substring(offset, index);
			tempArray[i++] = part;
		}

		comboCount = i;
		return tempArray;
	}

	private static void applyServerStats()
	{
		// Slots 0 to 3 add the server count, 4 to 19 keep the larger value, and 20 to 31 merge
		// packed count/average pairs.
		parseScores(getStringField(35));
		addPlayTime(getStringField(4));
		achievementFlags[0] += getIntField(2);
		achievementFlags[1] += getIntField(3);
		achievementFlags[2] += getIntField(5);
		achievementFlags[3] += getIntField(6);
		achievementFlags[4] = achievementFlags[4] >= getIntField(7) ? achievementFlags[4] : getIntField(7);
		achievementFlags[5] = achievementFlags[5] >= getIntField(8) ? achievementFlags[5] : getIntField(8);
		achievementFlags[6] = achievementFlags[6] >= getIntField(10) ? achievementFlags[6] : getIntField(10);
		achievementFlags[7] = achievementFlags[7] >= getIntField(12) ? achievementFlags[7] : getIntField(12);
		achievementFlags[8] = achievementFlags[8] >= getIntField(14) ? achievementFlags[8] : getIntField(14);
		achievementFlags[9] = achievementFlags[9] >= getIntField(16) ? achievementFlags[9] : getIntField(16);
		achievementFlags[10] = achievementFlags[10] >= getIntField(18) ? achievementFlags[10] : getIntField(18);
		achievementFlags[11] = achievementFlags[11] >= getIntField(20) ? achievementFlags[11] : getIntField(20);
		achievementFlags[12] = achievementFlags[12] >= getIntField(22) ? achievementFlags[12] : getIntField(22);
		achievementFlags[13] = achievementFlags[13] >= getIntField(24) ? achievementFlags[13] : getIntField(24);
		achievementFlags[14] = achievementFlags[14] >= getIntField(26) ? achievementFlags[14] : getIntField(26);
		achievementFlags[15] = achievementFlags[15] >= getIntField(28) ? achievementFlags[15] : getIntField(28);
		achievementFlags[16] = achievementFlags[16] >= getIntField(30) ? achievementFlags[16] : getIntField(30);
		achievementFlags[17] = achievementFlags[17] >= getIntField(32) ? achievementFlags[17] : getIntField(32);
		achievementFlags[18] = achievementFlags[18] >= getIntField(33) ? achievementFlags[18] : getIntField(33);
		achievementFlags[19] = achievementFlags[19] >= getIntField(34) ? achievementFlags[19] : getIntField(34);
		achievementFlags[20] = combineStat(achievementFlags[20], getIntField(48));
		achievementFlags[21] = combineStat(achievementFlags[21], getIntField(49));
		achievementFlags[22] = combineStat(achievementFlags[22], getIntField(50));
		achievementFlags[23] = combineStat(achievementFlags[23], getIntField(51));
		achievementFlags[24] = combineStat(achievementFlags[24], getIntField(52));
		achievementFlags[25] = combineStat(achievementFlags[25], getIntField(53));
		achievementFlags[26] = combineStat(achievementFlags[26], getIntField(54));
		achievementFlags[27] = combineStat(achievementFlags[27], getIntField(55));
		achievementFlags[28] = combineStat(achievementFlags[28], getIntField(56));
		achievementFlags[29] = combineStat(achievementFlags[29], getIntField(57));
		achievementFlags[30] = combineStat(achievementFlags[30], getIntField(58));
		achievementFlags[31] = combineStat(achievementFlags[31], getIntField(59));
	}

	// each stat packs a count above the lowest five decimal digits and an average in them
	public static int combineStat(int stat1, int stat2)
	{
		int count1 = 0;
		int average1 = 0;
		int count2 = 0;
		int average2 = 0;
		int combinedCount = 0;
		int combinedAverage = 0;

		// Example: 200050 (count 2, average 50) and 300100 (count 3, average 100) give count 5 and
		// average (100+300)/5 = 80, so 500080. A zero count makes its average ignored.
		count1 = stat1 / 100000;
		average1 = (count1 == 0 ? 0 : stat1 % 100000);
		count2 = stat2 / 100000;
		average2 = (count2 == 0 ? 0 : stat2 % 100000);

		combinedCount = (count1 + count2);
		if(combinedCount > 0)
		{
			combinedAverage = ((average1 * count1) + (average2 * count2)) / combinedCount;
		}
		if(combinedCount < 0)
		{
			combinedCount = 0;
		}
		else
		{
			// The count is capped at 9999 and the average at 0..99999, so the packed result always
			// fits in an int.
			if(combinedCount > 9999)
			{
				combinedCount = 9999;
			}
		}
		if(combinedAverage < 0)
		{
			combinedAverage = 0;
		}
		else
		{
			if(combinedAverage > 99999)
			{
				combinedAverage = 99999;
			}
		}
		return combinedAverage + (combinedCount * 100000);
	}

	private static void resetStats()
	{
		elapsedA = 0;
		for(int index = 0; index < 32; index++)
		{
			achievementFlags[index] = 0;
		}
	}

	private static void resetSnapshot()
	{
		// Marks that no snapshot exists and zeroes the old copy.
		onlineFlag = true;
		elapsedB = 0;
		for(int temp3 = 0; temp3 < 32; temp3++)
		{
			highScoreDates[temp3] = 0;
		}
	}

	private static void restoreSnapshot()
	{
		if(onlineFlag)
		{
			return;
		}
		onlineFlag = true;
		elapsedA = elapsedB;
		for(int index = 0; index < 32; index++)
		{
			achievementFlags[index] = highScoreDates[index];
		}
	}

	private static void saveSnapshot()
	{
		onlineFlag = false;
		elapsedB = elapsedA;
		for(int index = 0; index < 32; index++)
		{
			highScoreDates[index] = achievementFlags[index];
		}
	}

	private static int getIntField(int key)
	{
		try
		{
			// A missing key becomes the text "null", which fails to parse, so absent fields read
			// as 0.
			return Integer.parseInt("" + profileInfo.get(new Integer(key)));
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	private static String getStringField(int key)
	{
		try
		{
			// A missing key returns the text "null", not null; null comes back only when the
			// lookup throws.
			return "" + profileInfo.get(new Integer(key));
		}
		catch(Exception e)
		{
			return null;
		}
	}

	private static boolean isStepActive(int step)
	{

		// Searches the whole path, not just the steps already run.
		for(int x = 0; x < cursorPath.length; x++)
		{
			if(cursorPath[x] == step)
			{
				return true;
			}
		}

		return false;
	}

	public static void clearPendingAction()
	{
		pendingAction = -1;
	}

	private static void updateInput()
	{
		// While a message shows, key mask 8192 dismisses it and no text input is handled.
		if(pendingCode != -1)
		{
			setSlots(67, 65);
			if(isKeyHeld(8192L, 8192L))
			{
				pendingCode = -1;
			}
			return;
		}
		setSlots(64, 65);
		if(glyphFont != null)
		{
			glyphFont.handleKeys();
			if(isKeyHeld(8192L, 8192L))
			{
				glyphFont = null;
				fadeDone = true;
				setNextState(80);
			}
			// Mask 20512 commits the entry; text that is too short sets a message and keeps the
			// entry open.
			if(isKeyHeld(20512L, 20512L))
			{
				switch (glyphFont.mode)
				{
					case 1:
						switch (pendingAction)
						{
							case 525:
								// Mode 1 needs at least 3 characters; otherwise message 445 is
								// shown.
								if(glyphFont.text.length() < 3)
								{
									pendingCode = 445;
									return;
								}
								cheatCodeA = glyphFont.text;
								if(cheatCodeA.length() != 0)
								{
									setTextEntry(55, cheatCodeA);
								}
								else
								{
									setTextEntryById(55, 437);
								}
								break;

							case 503:
								if(glyphFont.text.length() < 3)
								{
									pendingCode = 445;
									return;
								}
								cheatCodeA = glyphFont.text;
								if(cheatCodeA.length() != 0)
								{
									setTextEntry(55, cheatCodeA);
								}
								else
								{
									setTextEntryById(55, 437);
								}
								break;

							case 550:
								if(glyphFont.text.length() < 3)
								{
									pendingCode = 445;
									return;
								}
								helpText = glyphFont.text;
								break;

							default:
								return;
						}
						glyphFont = null;
						fadeDone = true;
						setNextState(80);
						return;

					case 2:
						switch (pendingAction)
						{
							case 504:
							case 526:
								// Mode 2 needs at least 4 characters; otherwise message 446 is
								// shown.
								if(glyphFont.text.length() < 4)
								{
									pendingCode = 446;
									return;
								}
								cheatCodeB = glyphFont.text;
								setTextEntryById(56, cheatCodeB.length() != 0 ? 438 : 437);
								glyphFont = null;
								fadeDone = true;
								setNextState(80);

							default:
								return;
						}

					case 3:
						if(glyphFont.text.length() < 4)
						{
							pendingCode = 444;
							return;
						}
						// errorText holds the typed email; updateScreen copies it into
						// accountEmail.
						errorText = glyphFont.text;
						glyphFont = null;
						fadeDone = true;
						setNextState(80);
						break;

					case 0:
						return;
				}
			}
			return;
		}
	}

	private static void paintOverlay2(Graphics g)
	{
		if(pendingCode != -1)
		{
			drawMessage(g, pendingCode, 67, 65);
			return;
		}
		// Precondition: glyphFont is non-null whenever no message is pending.
		drawSplash(g, false);
		glyphFont.paint(g);
	}

	static void runWorker(int step)
	{
		runStep(step);
	}
}

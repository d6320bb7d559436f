/*
 * Builds a queue of server request steps for the registration, password, logout and leaderboard
 * flows, and starts a worker thread that runs them through runStep, which hands each step to the
 * shared ApiClient. The flows share static state: menuItems holds the queue, resourceCount is the
 * position in it, and errorCode, baseCode and responseCode are set around the requests.
 * buildStatsTable turns play time, achievement times and 32 statistics into parallel key and value
 * arrays for upload. loadServerTimes reads the same keys back from cache and merges them into the
 * local values by adding, taking the maximum or combining averages. handleInput2 checks typed
 * account fields and stores them before the next screen.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas; also drives the online account, score and statistics flows.
public final class DataReader extends Canvas implements GameConstants, Runnable
{
	private static int[] menuIds = { 0, 1, 2, 3, 6, 7, 8, 9, 15, 18 };
	private static int[] allIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	private static String bundleKeyB;
	private static int[] archiveOffsets;
	private static int[] recordStarts;
	private static byte[] buffer2;
	private static byte[] dataBytes;
	private static short[][] animations;
	private static short[][] bankB;
	private static short[][] bankC;
	private static short[] packOffsets = new short[21];
	private static int pendingCommand;
	private static int pendingArg;
	private static int queuedTrack;
	private static int queuedLoops;
	private static long keysDown;
	private static long heldKeys;
	private static ApiClient config;
	private static String sessionId;
	public static String currentSong;
	public static String errorText;
	public static String email;
	public static String alias;
	public static int protocolVersion;
	private static String defaultCode;
	/**
	 * Server values keyed by Integer; the keys are the same numeric strings that buildStatsTable
	 * uploads, such as 35 for the achievement times and 4 for play time.
	 */
	private static Hashtable cache;
	private static int coins;
	/**
	 * Index of the next step in menuItems; every startFlow method resets it to 0 before starting
	 * the worker.
	 */
	private static int resourceCount;
	/**
	 * Queue of step ids for runStep. It always starts with 0 (findServer), and the init step 100
	 * comes second only on the first flow run while difficulty is 0.
	 */
	private static int[] menuItems;
	public static int difficulty;
	/**
	 * -1 means no error message is shown; handleInput2 puts a nonzero code here when a typed field
	 * is too short, and runStep uses 454 and 436.
	 */
	public static int errorCode;
	/**
	 * Holds the number of parts found by the last split call; loadServerTimes checks it is exactly
	 * 3 before decoding the play time.
	 */
	private static int menuCursor;
	public static String[] labels;
	/**
	 * -1 makes the leaderboard step use the request without a session; any other value is sent as
	 * the entry count of the lite request.
	 */
	public static int entriesPerChunk;
	private static boolean snapshotActive;
	/**
	 * Total play time in seconds. The value -1 stops buildStatsTable from adding the elapsed time,
	 * and other values are clamped to 0..863999940, which is 9999 days, 23 hours and 59 minutes.
	 */
	private static long playTimeSeconds;
	/**
	 * Time of the last buildStatsTable call; the time elapsed since then is what gets added to
	 * playTimeSeconds.
	 */
	private static long lastStatsMillis;
	private static long pauseTime;
	/**
	 * 32 statistics. Indices 0-3 are counters, 4-19 are best values, and 20-31 hold a count and an
	 * average packed together as mergeTimeValues reads them.
	 */
	public static int[] playTimeFlags;
	/**
	 * Copy of playTimeFlags made by endSnapshot and zeroed by beginSnapshot.
	 */
	private static int[] backupFlags;
	public static Image backBuffer;
	public static Graphics backBuffer2;
	private static int pendingTaskId;
	private static int fadeStep;
	private static int fadeLevel;
	static boolean gameOver2;
	private static int charaType;
	public static int responseCode;
	private static int inputState;
	/**
	 * Per-achievement marks; loadServerTimes sets an entry to 1 when the server gives a different
	 * nonzero time for it.
	 */
	static byte[] achieved;
	static TextEntry menu;
	/**
	 * Set to -1 by startFlow8, then to 532 through 535 just before each of the four leaderboard
	 * requests, so it ends at 535.
	 */
	private static int baseCode;
	public static Vector boardPages;
	private static Thread workerThread;
	/**
	 * Achievement times; joinCacheTimes reads indices 0-16, so at least 17 entries are needed.
	 */
	private static long[] achievedTimes;
	static int lastKey2;

	// Queues the registration flow and starts the worker.
	public static void startFlow3()
	{
		coins=0;
		
		// The init step 100 is added at most once. ApiClient.initialized is set here, when the
		// queue is built, not after init has run, so a later flow skips step 100 even if this one
		// fails.
		if((DataReader.difficulty != 0)||(ApiClient.initialized))
			(menuItems)=new int[]{ 0,3 };
		else
		{
			(menuItems)=new int[]{ 0,100,3 };
			(ApiClient.initialized)=true;
		}
		
		(resourceCount)=0;
		// The worker reads menuItems and resourceCount, so both must be set before it starts; the
		// argument is not used by startWorker.
		startWorker( 0 );
		
	}

	// Queues the forgotten-password flow and starts the worker.
	public static void startFlow4()
	{
		coins=0;
		
		if((DataReader.difficulty != 0)||(ApiClient.initialized))
			(menuItems)=new int[]{ 0,4 };
		else
		{
			(menuItems)=new int[]{ 0,100,4 };
			(ApiClient.initialized)=true;
		}
		
		(resourceCount)=0;
		startWorker( 0 );
		
	}

	// Queues the leaderboard fetch and starts the worker.
	public static void startFlow8()
	{
		// Clears the earlier board pages and baseCode before the worker begins requesting new
		// ones.
		boardPages=null;
		(baseCode)= -1;
		coins=0;
		
		if((DataReader.difficulty != 0)||(ApiClient.initialized))
			(menuItems)=new int[]{ 0,8 };
		else
		{
			(menuItems)=new int[]{ 0,100,8 };
			(ApiClient.initialized)=true;
		}
		
		(resourceCount)=0;
		startWorker( 0 );
		
	}

	// Queues the logout flow and starts the worker.
	public static void startFlow2()
	{
		coins=0;
		
		if((DataReader.difficulty != 0)||(ApiClient.initialized))
			(menuItems)=new int[]{ 0,2 };
		else
		{
			(menuItems)=new int[]{ 0,100,2 };
			(ApiClient.initialized)=true;
		}
		
		(resourceCount)=0;
		startWorker( 0 );
		
	}

	// Starts the worker thread that runs the queued steps.
	private static void startWorker( int arg )
	{
		(DataReader.workerThread)= new WorkerThread(0);
		(DataReader.workerThread).start();
		
	}

	// Runs the current queued step, or clears the client's busy flag once the queue is done.
	private static void runStep( int step )
	{
		// The step number is checked against the queue length, so reaching the end clears
		// config.busy and sends no request.
		if( step >= menuItems.length )
		{
			(config.busy)=false;
			return;
		}
		
		(protocolVersion)= 33;
		
		// A 454 left by an earlier scores or statistics step is changed to 436 before the next
		// request is sent.
		if( DataReader.errorCode == 454 )
		{
			(errorCode)=436;
			setTileSet( 1 );
			(responseCode)=measureWidth(getPage( errorCode ));
		}
		
		// The request chosen comes from menuItems[resourceCount], not from the step argument; ids
		// that have no case here send nothing.
		switch( menuItems[ resourceCount ] )
		{
			case 0:
			{
				config.findServer();
				break;
			}
			
			// Step 100 is queued only by the startFlow methods, right after step 0.
			case 100:
			{
				config.init();
				break;
			}
			
			case 1:
			{
				DataReader.config.login(currentSong,errorText,protocolVersion,ApiClient.apiKey,defaultCode);
				break;
			}
			
			case 2:
			{
				DataReader.config.logout(sessionId,protocolVersion);
				break;
			}
			
			case 3:
			{
				DataReader.config.registerUser((protocolVersion = 33),currentSong,errorText,email,"mobile","user");
				break;
			}
			
			case 4:
			{
				DataReader.config.forgotPassword((protocolVersion = 33),alias,"en");
				break;
			}
			
			case 5:
			{
				DataReader.config.modifyAccount(sessionId,protocolVersion,(new Long(System.currentTimeMillis())).toString());
				break;
			}
			
			case 6:
			{
				(errorCode)=454;
				
				// errorCode was just set to 454, so this branch always runs.
				if( DataReader.errorCode == 454 )
				{
					setTileSet( 1 );
					(responseCode)=measureWidth(getPage( errorCode ));
				}
				
				// Board ids 7, 32, 33 and 34 here match the four boards fetched in step 8; each
				// score comes from statistics 4, 17, 18 and 19.
				DataReader.config.postScore(sessionId,DataReader.protocolVersion,7,DataReader.playTimeFlags[ 4 ],"");
				DataReader.config.postScore(sessionId,DataReader.protocolVersion,32,DataReader.playTimeFlags[ 17 ],"");
				DataReader.config.postScore(sessionId,DataReader.protocolVersion,33,DataReader.playTimeFlags[ 18 ],"");
				DataReader.config.postScore(sessionId,DataReader.protocolVersion,34,DataReader.playTimeFlags[ 19 ],"");
				break;
			}
			
			case 7:
			{
				(errorCode)=454;
				
				if( DataReader.errorCode == 454 )
				{
					setTileSet( 1 );
					(responseCode)=measureWidth(getPage( errorCode ));
				}
				
				// buildStatsTable also adds the elapsed time to playTimeSeconds, so each upload
				// moves the stored play time forward.
				DataReader.config.updatePreferences(sessionId,DataReader.protocolVersion,buildStatsTable());
				break;
			}
			
			case 8:
			{
				
				// With entriesPerChunk at -1, the four boards are requested without sessionId or
				// an entry count.
				if( entriesPerChunk == -1 )
				{
					(baseCode)= 532;
					DataReader.config.getLeaderboardNoAuth(DataReader.protocolVersion,7);
					(baseCode)= 533;
					DataReader.config.getLeaderboardNoAuth(DataReader.protocolVersion,32);
					(baseCode)= 534;
					DataReader.config.getLeaderboardNoAuth(DataReader.protocolVersion,33);
					(baseCode)= 535;
					DataReader.config.getLeaderboardNoAuth(DataReader.protocolVersion,34);
				}
				else
				{
					(baseCode)= 532;
					DataReader.config.getLeaderboardLite(DataReader.sessionId,DataReader.protocolVersion,7,DataReader.entriesPerChunk);
					(baseCode)= 533;
					DataReader.config.getLeaderboardLite(DataReader.sessionId,DataReader.protocolVersion,32,DataReader.entriesPerChunk);
					(baseCode)= 534;
					DataReader.config.getLeaderboardLite(DataReader.sessionId,DataReader.protocolVersion,33,DataReader.entriesPerChunk);
					(baseCode)= 535;
					DataReader.config.getLeaderboardLite(DataReader.sessionId,DataReader.protocolVersion,34,DataReader.entriesPerChunk);
				}
				
				break;
			}
			
			case 12:
			{
				DataReader.config.getRelations((sessionId),(protocolVersion),"");
				break;
			}
			
			case 13:
			{
				DataReader.config.getUserProfileData((sessionId),(protocolVersion));
				break;
			}
			
		}
		
	}

	// Updates the play time and builds the key/value table of statistics sent to the server.
	private static String[][] buildStatsTable()
	{
		// Both clamps keep the total inside what the four-digit day field can show. A negative
		// elapsed time, for example after the clock is set back, gives 0.
		long now = System.currentTimeMillis();
		
		if( DataReader.playTimeSeconds != -1 )
		{
			long total = DataReader.playTimeSeconds + ( now - DataReader.lastStatsMillis ) / 1000;
			DataReader.playTimeSeconds = ( total < 0 ) ? 0 : ( total > 863999940 ) ? 863999940 : total;
		}
		DataReader.lastStatsMillis=now;
		
		
		// keys[i] names values[i], so the two arrays must keep the same order and length;
		// loadServerTimes reads these same keys.
		String[] keys=
				{
						
						"35", 
						
						"4",
						
						"2",
						
						"3",
						
						"5",
						
						"6", 
						
						"7",
						
						"8",
						
						"10", 
						
						"12",
						
						"14", 
						
						"16",
						
						"18", 
						
						"20",
						
						"22", 
						
						"24",
						
						"26", 
						
						"28",
						
						"30", 
						
						"32",
						
						"33",
						
						"34",
						
						"48",
						
						"49",
						
						"50",  
						
						"51",
						
						"52", 
						
						"53",
						
						"54", 
						
						"55",
						
						"56", 
						
						"57",
						
						"58", 
						
						"59",
				};
		
		// Play time is sent as dddd:hh:mm
		int minutes = (int) ( DataReader.playTimeSeconds / 60 % 60 );
		int hours = (int) ( DataReader.playTimeSeconds / 3600 % 24 );
		// With 93780 seconds this gives days 1, hours 2 and minutes 3, which is sent as
		// "0001:02:03"; the digits are added one by one so each field keeps its leading zeros.
		int days = (int) ( DataReader.playTimeSeconds / 86400 );
		
		
		String[] values=
				{
						"" + joinCacheTimes(),"" + days / 1000 + "" + days % 1000 / 100 + "" + days % 100 / 10 + "" + days % 10 + ":" + hours / 10 + "" + hours % 10 + ":" + minutes / 10 + "" + minutes % 10,
						
						""+DataReader.playTimeFlags[0],
						
						""+DataReader.playTimeFlags[1],
						
						""+DataReader.playTimeFlags[2],
						
						""+DataReader.playTimeFlags[3],
						
						""+DataReader.playTimeFlags[4],
						
						""+DataReader.playTimeFlags[5],
						
						""+DataReader.playTimeFlags[6],
						
						""+DataReader.playTimeFlags[7],
						
						""+DataReader.playTimeFlags[8],
						
						""+DataReader.playTimeFlags[9],
						
						""+DataReader.playTimeFlags[10],
						
						""+DataReader.playTimeFlags[11],
						
						""+DataReader.playTimeFlags[12],
						
						""+DataReader.playTimeFlags[13],
						
						""+DataReader.playTimeFlags[14],
						
						""+DataReader.playTimeFlags[15],
						
						""+DataReader.playTimeFlags[16],
						
						""+DataReader.playTimeFlags[17],
						
						""+DataReader.playTimeFlags[18],
						
						""+DataReader.playTimeFlags[19],
						
						""+DataReader.playTimeFlags[20],
						
						""+DataReader.playTimeFlags[21],
						
						""+DataReader.playTimeFlags[22],
						
						""+DataReader.playTimeFlags[23],
						
						""+DataReader.playTimeFlags[24],
						
						""+DataReader.playTimeFlags[25],
						
						""+DataReader.playTimeFlags[26],
						
						""+DataReader.playTimeFlags[27],
						
						""+DataReader.playTimeFlags[28],
						
						""+DataReader.playTimeFlags[29],
						
						""+DataReader.playTimeFlags[30],
						
						""+DataReader.playTimeFlags[31],
				};
		
		// Index 0 holds the keys and index 1 the matching values.
		return new String[][] {keys,values};
		
	}

	// Joins the first 17 achievement times into a comma-separated string.
	private static String joinCacheTimes()
	{
		String joined="";
		
		for( int i = 0 ; i < 17 ; i++ )
		{
			
			// The comma goes after every time except index 16, so 17 values produce 16 commas.
			if( i == 16 )
				(joined)= joined + ( ""+achievedTimes[ i ] ) ;
			else
				(joined)= joined + ( ""+achievedTimes[ i ] ) + ( "," ) ;
		}
		
		return joined;
	}

	// Splits a string at the delimiter into at most 17 parts and leaves the number of parts in menuCursor.
	// Returns null when a non-empty string holds no delimiter at all.
	private static String[] split( String string, String delimiter )
	{
		String[] parts = new String[ 17 ];
		int count = 0;
		int from = 0;
		int to;
		
		(menuCursor)=0;
		// Empty input skips the loop and returns an array of 17 nulls with menuCursor 0. Parts
		// after the 17th are dropped.
		while( ( from < string.length() ) && ( count < parts.length ) )
		{
			
			// Two delimiters in a row produce an empty part. A trailing delimiter adds no part,
			// because from then equals the length and the loop stops.
			if( ( to = string.indexOf(delimiter,from) ) == -1 )
			{
				
				// Only a string that has no delimiter from its start is rejected, so "5" gives
				// null while "5," gives one part. A missing cache key becomes the text "null" and
				// is rejected the same way.
				if( from == 0 )
				{
					(menuCursor)=0;
					
					return null;
				}
				
				(to)=string.length();
			}
			
			String part;
			(part)= string.substring(from,to);
			(from)=( to + 1 );
			(parts[count++])=part;
		}
		
		(menuCursor)=count;
		
		return parts;
	}

	// Merges the achievement times, play time and statistics received from the server into the local ones.
	private static void loadServerTimes()
	{
		
		long value=-1;
		String text=getStringValue(35);
		String[] parts = ( text == null ) ? null : split(text,",");
		
		// The loop covers all 17 slots. Unfilled slots are null, so Long.parseLong throws, value
		// becomes 0, and that slot is skipped.
		for( int i = 0 ; ( parts != null ) && ( i < parts.length ) && ( i < DataReader.achievedTimes.length ) ; i++ )
		{
			try
			{
				(value)= Long.parseLong(parts[i]);
			}
			catch(Exception ex)
			{
				(value)=0;
			}
			finally
			{
				// A zero or unreadable time never replaces the local one; any other differing
				// value is taken and marked in achieved.
				if( ( value != 0 ) && ( value != DataReader.achievedTimes[ i ] ) )
				{
					(achievedTimes[i])=value;
					(achieved[i])=1;
				}
			}
			
		}
		
		String timeText=getStringValue(4);
		// The play time is used only when there are exactly three parts with at least 4, 2 and 2
		// characters. Each digit is its character minus 48, the code of '0'; otherwise zero is
		// added.
		String[] timeParts=( timeText == null ) ? null : split(timeText,":");
		
		int days = 0;
		int hours = 0;
		
		int minutes = 0;
		
		if( ( timeParts != null ) && ( menuCursor == 3 ) && ( timeParts[ 0 ].length() >= 4 ) && ( timeParts[ 1 ].length() >= 2 ) && ( timeParts[ 2 ].length() >= 2 ) )
		{
			(days)=( ( ( ( ( ( ( timeParts[ 0 ] ).charAt( 0 ) ) - 48 ) * 1000 ) + ( ( ( ( timeParts[ 0 ] ).charAt( 1 ) ) - 48 ) * 100 ) + ( ( ( ( timeParts[ 0 ] ).charAt( 2 ) ) - 48 ) * 10 ) + ( ( ( timeParts[ 0 ] ).charAt( 3 ) ) - 48 ) ) ) );
			
			(hours)=( ( ( ( ( ( timeParts[ 1 ] ).charAt( 0 ) ) - 48 ) * 10 ) + ( ( ( timeParts[ 1 ] ).charAt( 1 ) ) - 48 ) ) );
			
			(minutes)=( ( ( ( ( ( timeParts[ 2 ] ).charAt( 0 ) ) - 48 ) * 10 ) + ( ( ( timeParts[ 2 ] ).charAt( 1 ) ) - 48 ) ) );
		}
		// The server play time is added to the local total, for example "0001:02:03" adds 93780.
		// After that, statistics 0-3 are summed with the server values, 4-19 keep the larger
		// value, and 20-31 are combined by mergeTimeValues. Missing keys read as 0, so they leave
		// sums and maxima unchanged.
		DataReader.playTimeSeconds += ( 60 * ( minutes + 60 * ( hours + days * 24 ) ) );
		
		(DataReader.playTimeFlags[0])+=parseIntValue(2);
		(DataReader.playTimeFlags[1])+=parseIntValue(3);
		(DataReader.playTimeFlags[2])+=parseIntValue(5);
		(DataReader.playTimeFlags[3])+=parseIntValue(6);
		
		(DataReader.playTimeFlags[4]) = ( ( DataReader.playTimeFlags[4] >= parseIntValue(7) ) ? DataReader.playTimeFlags[4] : parseIntValue(7) );
		(DataReader.playTimeFlags[5]) = ( ( DataReader.playTimeFlags[5] >= parseIntValue(8) ) ? DataReader.playTimeFlags[5] : parseIntValue(8) );
		(DataReader.playTimeFlags[6]) = ( ( DataReader.playTimeFlags[6] >= parseIntValue(10) ) ? DataReader.playTimeFlags[6] : parseIntValue(10) );
		(DataReader.playTimeFlags[7]) = ( ( DataReader.playTimeFlags[7] >= parseIntValue(12) ) ? DataReader.playTimeFlags[7] : parseIntValue(12) );
		(DataReader.playTimeFlags[8]) = ( ( DataReader.playTimeFlags[8] >= parseIntValue(14) ) ? DataReader.playTimeFlags[8] : parseIntValue(14) );
		(DataReader.playTimeFlags[9]) = ( ( DataReader.playTimeFlags[9] >= parseIntValue(16) ) ? DataReader.playTimeFlags[9] : parseIntValue(16) );
		(DataReader.playTimeFlags[10]) = ( ( DataReader.playTimeFlags[10] >= parseIntValue(18) ) ? DataReader.playTimeFlags[10] : parseIntValue(18) );
		(DataReader.playTimeFlags[11]) = ( ( DataReader.playTimeFlags[11] >= parseIntValue(20) ) ? DataReader.playTimeFlags[11] : parseIntValue(20) );
		(DataReader.playTimeFlags[12]) = ( ( DataReader.playTimeFlags[12] >= parseIntValue(22) ) ? DataReader.playTimeFlags[12] : parseIntValue(22) );
		(DataReader.playTimeFlags[13]) = ( ( DataReader.playTimeFlags[13] >= parseIntValue(24) ) ? DataReader.playTimeFlags[13] : parseIntValue(24) );
		(DataReader.playTimeFlags[14]) = ( ( DataReader.playTimeFlags[14]  >= parseIntValue(26) ) ? DataReader.playTimeFlags[14] : parseIntValue(26) );
		(DataReader.playTimeFlags[15]) = ( ( DataReader.playTimeFlags[15] >= parseIntValue(28) ) ? DataReader.playTimeFlags[15] : parseIntValue(28) );
		(DataReader.playTimeFlags[16]) = ( ( DataReader.playTimeFlags[16] >= parseIntValue(30) ) ? DataReader.playTimeFlags[16] : parseIntValue(30) );
		
		(DataReader.playTimeFlags[17]) = ( ( DataReader.playTimeFlags[17] >= parseIntValue(32) ) ? DataReader.playTimeFlags[17] : parseIntValue(32) );
		(DataReader.playTimeFlags[18]) = ( ( DataReader.playTimeFlags[18] >= parseIntValue(33) ) ? DataReader.playTimeFlags[18] : parseIntValue(33) );
		(DataReader.playTimeFlags[19]) = ( ( DataReader.playTimeFlags[19] >= parseIntValue(34) ) ? DataReader.playTimeFlags[19] : parseIntValue(34) );
		
		(DataReader.playTimeFlags[20])=mergeTimeValues(playTimeFlags[20],parseIntValue(48));
		(DataReader.playTimeFlags[21])=mergeTimeValues(playTimeFlags[21],parseIntValue(49));
		(DataReader.playTimeFlags[22])=mergeTimeValues(playTimeFlags[22],parseIntValue(50));
		(DataReader.playTimeFlags[23])=mergeTimeValues(playTimeFlags[23],parseIntValue(51));
		
		(DataReader.playTimeFlags[24])=mergeTimeValues(playTimeFlags[24],parseIntValue(52));
		(DataReader.playTimeFlags[25])=mergeTimeValues(playTimeFlags[25],parseIntValue(53));
		(DataReader.playTimeFlags[26])=mergeTimeValues(playTimeFlags[26],parseIntValue(54));
		(DataReader.playTimeFlags[27])=mergeTimeValues(playTimeFlags[27],parseIntValue(55));
		
		(DataReader.playTimeFlags[28])=mergeTimeValues(playTimeFlags[28],parseIntValue(56));
		(DataReader.playTimeFlags[29])=mergeTimeValues(playTimeFlags[29],parseIntValue(57));
		(DataReader.playTimeFlags[30])=mergeTimeValues(playTimeFlags[30],parseIntValue(58));
		(DataReader.playTimeFlags[31])=mergeTimeValues(playTimeFlags[31],parseIntValue(59));
		
	}

	// Each value packs a count (above 100000) and an average (below 100000);
	// the result holds the summed count and the count-weighted average, both clamped.
	public static int mergeTimeValues( int first, int second )
	{
		// A value below 100000 has count 0, and its average is then treated as 0, so it has no
		// effect on the result.
		int firstCount = first / 100000;
		int firstValue = ( firstCount == 0 ) ? 0 : first % 100000;
		
		int secondCount = second / 100000;
		int secondValue = ( secondCount == 0 ) ? 0 : second % 100000;
		
		int total = firstCount + secondCount;
		int average = 0;
		
		// When both counts are 0 there is no division, and the result is 0.
		if( total > 0 )
			(average)= ( firstCount * firstValue + secondCount * secondValue ) / total;
		// Example: 300050 (count 3, average 50) and 100080 (count 1, average 80) give total 4 and
		// average (150+80)/4 = 57, so the result is 400057. The count is capped at 9999 so that
		// the packed value stays within int range.
		return ( ( total < 0 ) ? 0 : ( total > 9999 ) ? 9999 : total ) * 100000 + ( ( average < 0 ) ? 0 : ( average > 99999 ) ? 99999 : average );
	}

	// Clears the play time and statistics.
	private static void resetStats()
	{
		(playTimeSeconds)=0;
		// playTimeSeconds goes back to 0, not -1, so buildStatsTable keeps adding elapsed time
		// afterwards.
		for( int i = 0 ; i < 32 ; i++ )
			(playTimeFlags[i])=0;
	}

	// Marks a snapshot as active and clears the saved copy of the statistics.
	private static void beginSnapshot()
	{
		
		(snapshotActive)=true;
		(pauseTime)=0;
		
		// pauseTime is zeroed along with the copy, so no old values stay after a new snapshot
		// begins.
		for( int i = 0 ; i < 32 ; i++ )
			(backupFlags[i])=0;
	}

	// Saves a copy of the current play time and statistics.
	private static void endSnapshot()
	{
		(snapshotActive)=false;
		(pauseTime)=playTimeSeconds;
		// The backup copy is separate from playTimeFlags, so later changes to the live statistics
		// leave it as it was.
		for( int i = 0 ; i < 32 ; i++ )
			(backupFlags[i])=playTimeFlags[i];
	}

	// Safely parses an integer field from the cache, returning zero on failure.
	private static int parseIntValue( int key )
	{
		try
		{
			// A missing key is read as the text "null", which Integer.parseInt rejects, so the
			// method returns 0.
			return Integer.parseInt(""+cache.get(new Integer(key))+"");
		}
		catch( Exception e )
		{
		}
		return 0;
	}

	// Reads a field from the cache as a string; returns null only when the lookup fails.
	private static String getStringValue( int key )
	{
		try
		{
			// A missing key gives the text "null", not null; a null result comes only from an
			// exception, for example when cache itself is null.
			return cache.get(new Integer(key))+"";
		}
		catch( Exception e )
		{
		}
		return null;
	}

	// Checks whether a specific worker step is present in the queue.
	private static boolean containsStep( int id )
	{
		// Searches the whole queue, including steps that have already run.
		for( int i = 0 ; i < menuItems.length ; i++ )
		{
			
			if( menuItems[ i ] == id )
				return true;
		}
		
		return false;
	}

	// Handles input for the error message and for the text entry screens.
	private static void handleInput2()
	{
		
		// While an error is shown, key input only dismisses it; text entry is not handled until
		// errorCode is -1 again.
		if( errorCode != -1 )
		{
			setIcons((67),(65));
			
			if( isTapped(8192L,8192L) )
				(errorCode)=-1;
			
		}
		else
		{
			
			setIcons((1<<6),(1<<6)+1);
			if( menu != null )
			{
				// The entry receives each key first, so the checks below see the text including
				// that key press.
				menu.handleKey();
				if( isTapped(8192L,8192L) )
				{
					(menu)=null;
					(gameOver2)=true;
					setNextScreen( 80 );
				}
				
				// menu.mode chooses which field is checked, and lastKey2 chooses where text from
				// modes 1 and 2 is stored; any other lastKey2 returns and leaves the entry open.
				if( isTapped(20512L,20512L) )
				{
					switch( menu.mode )
					{
						case 0:
						{
							break;
						}
						
						case 1:
						{
							switch( lastKey2 )
							{
								case 503:
								case 525:
								{
									// Text that is too short sets an error code and returns with
									// menu kept, so the user can fix the entry after closing the
									// message.
									if( menu.getText().length() < 3 )
									{
										(errorCode)=445;
										return;
									}
									
									(currentSong)=menu.getText();
									
									if( DataReader.currentSong.length() != 0 )
										setPageFromString( 55, DataReader.currentSong );
									else
										linkPage( 55, 437 );
									break;
								}
								
								case 550:
								{
									if( menu.getText().length() < 3 )
									{
										(errorCode)=445;
										return;
									}
									
									(alias)=menu.getText();
									break;
								}
								
								default:
								{
									return;
								}
								
							}
							
							(menu)=null;
							(gameOver2)=true;
							setNextScreen( 80 );
							break;
						}
						
						case 2:
						{
							switch( lastKey2 )
							{
								case 504:
								case 526:
								{
									break;
								}
								
								default:
								{
									return;
								}
								
							}
							
							if( menu.getText().length() < 4 )
							{
								(errorCode)=446;
								return;
							}
							
							(errorText)=menu.getText();
							
							// Page 56 is linked to 438 when errorText is non-empty, else to 437;
							// the length check above makes it non-empty here.
							linkPage( 56, ( DataReader.errorText.length() != 0 ) ? 438 : 437 );
							
							(menu)=null;
							(gameOver2)=true;
							setNextScreen( 80 );
							break;
						}
						
						case 3:
						{
							// Mode 3 accepts the text whatever lastKey2 is, and only requires a
							// length of at least 4.
							if( menu.getText().length() < 4 )
							{
								(errorCode)=444;
								return;
							}
							
							(email)=menu.getText();
							
							(menu)=null;
							(gameOver2)=true;
							setNextScreen( 80 );
							break;
						}
						
					}
					
				}
				
			}
			
		}
		
	}

	// Runs one step of the queued online flow.
	static void stepForward( int step )
	{
		// Each call runs whichever step resourceCount points to; moving on to the next step is
		// left to the caller.
		runStep( step );
	}
}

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
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {

    public static final int[] OFFSETS_32 = {0, 32};
    public static final int[] OFFSETS_2 = {0, 2};

    public static String statusText;
    public static int statusCode;

    private static byte[] dataBuffer;
    private static short[] offsetCache;
    private static byte[][][] tileData;
    private static short[] frameTable;

    public static byte requestType;

    private static int[] flags;

    private static boolean dithered;
    private static boolean isMuted;
    private static boolean mediaEnded;
    private static boolean inputLocked;
    private static boolean isLoading;
    private static boolean deviceBusy;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;

    public static int flagBits;
    public static int frameCounter;

    private static ApiClient asyncDelegate;

    public static boolean fullscreenMode;
    private static String infoUrl;
    public static boolean hasInternet;

    public static String playerName;
    public static String password;
    public static String contact;
    public static String language;

    public static String chatName;
    public static String chatTag;
    public static String chatExtra;

    public static int frameCounter2;
    public static String clientId;
    public static Hashtable resourceCache;
    public static int pendingCommand;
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
    public static int ogcFlag;
    /**
     * Used as a message id: -1 means no message is showing, and any other value is drawn by
     * drawForm and dismissed by the 8192 key mask in updateForm.
     */
    public static int lastKey;
    public static int anchorY;
    /**
     * Set by splitString to the number of parts it found, 0 when the separator never occurs;
     * parseTimeOffset reads it right after splitting.
     */
    public static int bonusA;
    public static String[] menuLabels;
    public static int textContainer;

    /**
     * True when there is no snapshot to restore: beginSession and restoreStats set it, and only
     * saveStats clears it.
     */
    public static boolean fadeDone;
    /**
     * Total play time in seconds; collectStats skips adding the time since lastTickMillis while it
     * holds -1.
     */
    public static long elapsedSeconds;
    public static long lastTickMillis;
    /**
     * Snapshot of elapsedSeconds taken by saveStats and copied back by restoreStats.
     */
    public static long endAt;
    /**
     * 32 counters; indices 0–3 are summed, 4–19 keep a maximum and 20–31 hold packed
     * count-and-average values (see mergeStats).
     */
    public static int[] achievements;
    /**
     * Snapshot of the 32 achievement counters, paired with endAt.
     */
    public static int[] pageCounts;

    public static GameScreen gameData;
    public static boolean formDone;
    public static byte[] achievementFlags;
    public static int loadSteps;
    public static byte[] dataRows;
    public static int[][] achievementData;

    public static boolean isReady;
    public static boolean deviceLost;
    public static boolean isTitleActive;

    public static TextInput currentForm;
    /**
     * Holds 525 to 528 while the matching leaderboard is fetched; startLogin sets it to -1 before
     * a run.
     */
    public static int currentRequest;
    public static Vector leaderboardPages;
    public static Thread loaderThread;
    /**
     * 17 values, sent comma-joined under stat key "35"; dataRows[i] is set to 1 when
     * parseTimestamps changes entry i.
     */
    public static long[] timestamps;
    public static int currentCommand;


    /**
     * A pendingCommand of 0 is what tick treats as a successful run, so clearing it here marks the
     * next run as successful unless something else sets it.
     */
    public static void resetPendingAction() {
        pendingCommand = 0;
    }

    /**
     * Message ids go into slot 57; tick uses this for every result of a failed run.
     */
    private static void dispatchAction(int id) {
        setStringFromPack(57, id);
    }

    /**
     * Polled; does nothing until a worker thread exists and has finished. Once it has, every call
     * after that repeats the handling, because loaderThread is never cleared here.
     */
    public static void tick() {

        if (loaderThread != null && !loaderThread.isAlive()) {

            // Bit 4 is set whatever the result, before the connection is closed.
            flagBits |= 4;
            ApiClient.cancelled = false;
            asyncDelegate.disconnect();

            // Success: which message or state change follows depends on the request codes in the
            // queue that just ran.
            if (pendingCommand == 0) {

                // Checked in this order, so a queue holding both 2 and 1 takes the 2 branch only;
                // a 4 sets a message only when there is no 8 in the queue.
                if (hasAction(2)) {
                    resetPendingAction();
                    hasInternet = false;
                    setStringFromPack(58, 441);
                } else if (hasAction(3)) {
                    isReady = true;
                    deviceLost = true;
                } else if (hasAction(1)) {
                    hasInternet = true;
                    setStringFromPack(58, 442);
                    // A non-empty name copies name, password and contact into the chat fields
                    // before saveProfile, so an empty name leaves the saved profile alone.
                    if (playerName != null && playerName.length() > 0) {
                        chatName = playerName;
                        chatTag = password;
                        chatExtra = contact;
                        saveProfile();
                    }
                    isReady = true;
                    deviceLost = true;
                    isTitleActive = true;
                } else if (!hasAction(8) && hasAction(4)) {
                    lastKey = 523;
                }

                // A successful score upload (code 6) clears the local counters, since they are now
                // on the server.
                if (hasAction(6)) {
                    resetStats();
                    saveScores2();
                }

                // Repeats the login-success state change when anchorY is 427, then lays out all
                // menus with the changed state.
                if (anchorY == 427) {
                    if (playerName != null && playerName.length() > 0) {
                        chatName = playerName;
                        chatTag = password;
                        chatExtra = contact;
                        saveProfile();
                    }
                    isReady = true;
                    deviceLost = true;
                    isTitleActive = true;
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
                if (pendingCommand != -1) {
                    for (idx = 0; idx < 64; ++idx) {
                        if (pendingCommand != achievementMap[idx][0]) {
                            continue;
                        }

                        dispatchAction(achievementMap[idx][1]);
                        break;
                    }

                    if (idx == 64) {
                        setStringFromText(60, "" + pendingCommand);
                        dispatchAction(443);
                    }
                    unloadString(530);
                    anchorY = 530;
                } else {
                    if (fullscreenMode) {
                        fullscreenMode = false;
                        idx = 449;
                    } else {
                        idx = 448;
                    }
                    dispatchAction(idx);
                    anchorY = 432;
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
        pendingCommand = 0;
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
    private static void startTutorial() {
        pendingCommand = 0;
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
        pendingCommand = 0;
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
        pendingCommand = 0;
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
        currentRequest = -1;
        pendingCommand = 0;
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
        pendingCommand = 0;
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
        loaderThread = new Thread() {
            private final int action;
            {
                action = step;
            }
            public final void run() {
                runAction(action);
            }
        };

        loaderThread.start();
    }

    private static void executeStep(int step) {
        // Past the end of the queue the delegate is marked not busy and no request is sent.
        if (step >= actionQueue.length) {
            asyncDelegate.busy = false;
            return;
        }

        // Every ApiClient call below gets this value 33 as its second or first argument.
        frameCounter2 = 33;

        // When message 447 is showing it becomes 429, and the font is set and loadSteps measured
        // from the page for that id.
        if (lastKey == 447) {
            lastKey = 429;
            if (lastKey == 429 || lastKey == 447) {
                setFontMode(1);
                short[] fmt = getPage(lastKey);
                loadSteps = measureWidth(fmt);
            }
        }

        // Picks the request by the code at eventCounter in actionQueue.
        switch (actionQueue[eventCounter]) {
            case 0:
                asyncDelegate.connect();
                break;
            case 1:
                asyncDelegate.login(playerName, password, frameCounter2, ApiClient.deviceId, clientId, true);
                break;
            case 2:
                asyncDelegate.logout(infoUrl, frameCounter2);
                break;
            case 3:
                asyncDelegate.registerUser(frameCounter2, playerName, password, contact, "mobile", "user");
                break;
            case 4:
                asyncDelegate.forgotPassword(frameCounter2, language, "en");
                break;
            case 5:
                asyncDelegate.modifyAccount(infoUrl, frameCounter2, null, null, null, (new Long(System.currentTimeMillis())).toString());
                break;
            case 6:
                // Shows message 447 and measures its page while the scores upload. Board ids 7,
                // 32, 33 and 34 get achievements 4, 17, 18 and 19, the same counters loadStats
                // reads back from stat keys 7, 32, 33 and 34.
                lastKey = 447;
                if (lastKey == 429 || lastKey == 447) {
                    setFontMode(1);
                    short[] fmt = getPage(lastKey);
                    loadSteps = measureWidth(fmt);
                }
                asyncDelegate.postScore(infoUrl, frameCounter2, 7, achievements[4], "");
                asyncDelegate.postScore(infoUrl, frameCounter2, 32, achievements[17], "");
                asyncDelegate.postScore(infoUrl, frameCounter2, 33, achievements[18], "");
                asyncDelegate.postScore(infoUrl, frameCounter2, 34, achievements[19], "");
                break;
            case 7:
                // Shows message 447 while the full stat arrays from collectStats are sent.
                lastKey = 447;
                if (lastKey == 429 || lastKey == 447) {
                    setFontMode(1);
                    short[] fmt = getPage(lastKey);
                    loadSteps = measureWidth(fmt);
                }
                asyncDelegate.submitStats(infoUrl, frameCounter2, collectStats(), false);
                break;
            case 8:
                // A textContainer of -1 fetches each board without infoUrl; any other value is
                // passed along with infoUrl to the lite variant.
                if (textContainer == -1) {
                    setCurrentRequest(525);
                    asyncDelegate.getLeaderboardNoAuth(frameCounter2, 7, null);
                    setCurrentRequest(526);
                    asyncDelegate.getLeaderboardNoAuth(frameCounter2, 32, null);
                    setCurrentRequest(527);
                    asyncDelegate.getLeaderboardNoAuth(frameCounter2, 33, null);
                    setCurrentRequest(528);
                    asyncDelegate.getLeaderboardNoAuth(frameCounter2, 34, null);
                } else {
                    setCurrentRequest(525);
                    asyncDelegate.getLeaderboardLite(infoUrl, frameCounter2, 7, textContainer);
                    setCurrentRequest(526);
                    asyncDelegate.getLeaderboardLite(infoUrl, frameCounter2, 32, textContainer);
                    setCurrentRequest(527);
                    asyncDelegate.getLeaderboardLite(infoUrl, frameCounter2, 33, textContainer);
                    setCurrentRequest(528);
                    asyncDelegate.getLeaderboardLite(infoUrl, frameCounter2, 34, textContainer);
                }
                break;
            case 12:
                asyncDelegate.getRelations(infoUrl, frameCounter2, "");
                break;
            case 13:
                asyncDelegate.getUserProfileData(infoUrl, frameCounter2);
                break;
            case 100:
                asyncDelegate.initialize();
                break;
            default:
                break;
        }
    }

    private static void setCurrentRequest(int request) {
        MainCanvas.currentRequest = request;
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
        // through "59" are achievements[0] to achievements[31], the same order loadStats reads.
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
                achievements[0] + "", achievements[1] + "", achievements[2] + "",
                achievements[3] + "", achievements[4] + "", achievements[5] + "",
                achievements[6] + "", achievements[7] + "", achievements[8] + "",
                achievements[9] + "", achievements[10] + "", achievements[11] + "",
                achievements[12] + "", achievements[13] + "", achievements[14] + "",
                achievements[15] + "", achievements[16] + "", achievements[17] + "",
                achievements[18] + "", achievements[19] + "", achievements[20] + "",
                achievements[21] + "", achievements[22] + "", achievements[23] + "",
                achievements[24] + "", achievements[25] + "", achievements[26] + "",
                achievements[27] + "", achievements[28] + "", achievements[29] + "",
                achievements[30] + "", achievements[31] + ""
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
     * changed, non-zero value is stored and marks its dataRows entry.
     */
    private static void parseTimestamps(String s) {
        long value = -1L;
        String[] parts = splitString(s, ",");
        for (int i = 0; i < parts.length; ++i) {
            try {
                value = Long.parseLong(parts[i]);
            } catch (Exception e) {
                value = 0L;
            } finally {
                if (value != 0L && value != timestamps[i]) {
                    timestamps[i] = value;
                    dataRows[i] = 1;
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
        if (bonusA == 3) {
            days = (parts[0].charAt(0) - 48) * 1000 + (parts[0].charAt(1) - 48) * 100
                    + (parts[0].charAt(2) - 48) * 10 + (parts[0].charAt(3) - 48);
            hours = (parts[1].charAt(0) - 48) * 10 + (parts[1].charAt(1) - 48);
            minutes = (parts[2].charAt(0) - 48) * 10 + (parts[2].charAt(1) - 48);
        }

        elapsedSeconds += (long) (((((days * 24 + hours) * 60) + minutes) + 0) * 60);
    }

    /**
     * Splits on the first character of p and returns a 17-slot array with unused slots null;
     * bonusA gets the part count. Text without the separator returns null.
     */
    private static String[] splitString(String s, String p) {
        Object result = null;
        String[] parts = new String[17];
        int start = 0;
        int numParts = 0;
        bonusA = 0;
        while (start < s.length()) {

            int end;
            if ((end = s.indexOf(p, start)) == -1) {
                if (start == 0) {
                    bonusA = 0;
                    return null;
                }
                end = s.length();
            }

            String part = s.substring(start, end);
            // Skips one character past the match, so the separator is taken as one character long.
            start = end + 1;
            parts[numParts++] = part;
        }
        bonusA = numParts;
        return parts;
    }

    /**
     * Merges server stats into the local ones using the keys from collectStats: counters 0–3 are
     * added, 4–19 keep the larger value, and 20–31 merge their packed counts and averages.
     */
    private static void loadStats() {
        parseTimestamps(getStatString(35));
        parseTimeOffset(getStatString(4));
        achievements[0] += getStatInt(2);
        achievements[1] += getStatInt(3);
        achievements[2] += getStatInt(5);
        achievements[3] += getStatInt(6);
        achievements[4] = achievements[4] >= getStatInt(7) ? achievements[4] : getStatInt(7);
        achievements[5] = achievements[5] >= getStatInt(8) ? achievements[5] : getStatInt(8);
        achievements[6] = achievements[6] >= getStatInt(10) ? achievements[6] : getStatInt(10);
        achievements[7] = achievements[7] >= getStatInt(12) ? achievements[7] : getStatInt(12);
        achievements[8] = achievements[8] >= getStatInt(14) ? achievements[8] : getStatInt(14);
        achievements[9] = achievements[9] >= getStatInt(16) ? achievements[9] : getStatInt(16);
        achievements[10] = achievements[10] >= getStatInt(18) ? achievements[10] : getStatInt(18);
        achievements[11] = achievements[11] >= getStatInt(20) ? achievements[11] : getStatInt(20);
        achievements[12] = achievements[12] >= getStatInt(22) ? achievements[12] : getStatInt(22);
        achievements[13] = achievements[13] >= getStatInt(24) ? achievements[13] : getStatInt(24);
        achievements[14] = achievements[14] >= getStatInt(26) ? achievements[14] : getStatInt(26);
        achievements[15] = achievements[15] >= getStatInt(28) ? achievements[15] : getStatInt(28);
        achievements[16] = achievements[16] >= getStatInt(30) ? achievements[16] : getStatInt(30);
        achievements[17] = achievements[17] >= getStatInt(32) ? achievements[17] : getStatInt(32);
        achievements[18] = achievements[18] >= getStatInt(33) ? achievements[18] : getStatInt(33);
        achievements[19] = achievements[19] >= getStatInt(34) ? achievements[19] : getStatInt(34);
        achievements[20] = mergeStats(achievements[20], getStatInt(48));
        achievements[21] = mergeStats(achievements[21], getStatInt(49));
        achievements[22] = mergeStats(achievements[22], getStatInt(50));
        achievements[23] = mergeStats(achievements[23], getStatInt(51));
        achievements[24] = mergeStats(achievements[24], getStatInt(52));
        achievements[25] = mergeStats(achievements[25], getStatInt(53));
        achievements[26] = mergeStats(achievements[26], getStatInt(54));
        achievements[27] = mergeStats(achievements[27], getStatInt(55));
        achievements[28] = mergeStats(achievements[28], getStatInt(56));
        achievements[29] = mergeStats(achievements[29], getStatInt(57));
        achievements[30] = mergeStats(achievements[30], getStatInt(58));
        achievements[31] = mergeStats(achievements[31], getStatInt(59));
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
            achievements[i] = 0;
        }
    }

    /**
     * Sets fadeDone so restoreStats does nothing until saveStats takes a new snapshot, and clears
     * the snapshot counters.
     */
    private static void beginSession() {
        fadeDone = true;
        endAt = 0L;
        for (int i = 0; i < 32; ++i) {
            pageCounts[i] = 0;
        }
    }

    /**
     * Restores at most once per snapshot: fadeDone is set again before copying back endAt and the
     * 32 counters.
     */
    private static void restoreStats() {
        if (fadeDone) {
            return;
        }
        fadeDone = true;
        elapsedSeconds = endAt;
        for (int i = 0; i < 32; ++i) {
            achievements[i] = pageCounts[i];
        }
    }

    /**
     * Takes the snapshot restoreStats uses and clears fadeDone so that one restore is allowed.
     */
    private static void saveStats() {
        fadeDone = false;
        endAt = elapsedSeconds;
        for (int i = 0; i < 32; ++i) {
            pageCounts[i] = achievements[i];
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
        currentCommand = -1;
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
                formDone = true;
                setNextState(80);
            }
            if (wasPressed(20512L, 20512L)) {
                switch (currentForm.mode) {
                    case 1: {
                        switch (currentCommand) {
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
                                    setStringFromText(55, playerName);
                                } else {
                                    setStringFromPack(55, 430);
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
                        formDone = true;
                        setNextState(80);
                        break;
                    }
                    case 2: {
                        switch (currentCommand) {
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
                                setStringFromPack(56, (password.length() != 0) ? 431 : 430);
                                currentForm = null;
                                formDone = true;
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
                        formDone = true;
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

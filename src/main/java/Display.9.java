/*
 * Accumulates play statistics and drives text-entry forms on a Canvas, with all state held in
 * static fields. loadSettings reads numbered entries from cache and merges them into counters,
 * savedLongs and elapsedSeconds. buildRowData turns the same state back into parallel id and value
 * rows under the same keys, so the two round-trip. handleInput2 runs once per call over
 * activeForm, validates the entered text by form mode and currentCommand, and records the result
 * or an errorCode.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public final class Display extends Canvas implements Callback, Runnable {

    private static int defaultWidths[] = {
        0, 18
    };
    private static String archiveName;
    private static int entryOffsets[];
    private static byte dataBlockC[];
    private static byte animBytes[];
    private static short entryData[][];
    private static short packLoaded[] = new short[21];
    private static final int flagTable[][];
    public static String playerName;
    public static String inputText;
    public static String creditsText;
    public static String inputLabel;
    /**
     * Keyed by boxed Integer; a missing key reads back as the text "null" through the getters
     * below.
     */
    private static Hashtable cache;
    private static int allowedValues[];
    /**
     * -1 means no error is pending; handleInput2 sets 444, 445 or 446 for text that is too short.
     */
    public static int errorCode;
    /**
     * Number of pieces produced by the last splitString call; loadSettings checks it for the time
     * field.
     */
    private static int cursorPos;
    private static boolean recordsLoaded;
    /**
     * Total play time in seconds; the value -1 stops buildRowData from adding wall-clock time to
     * it.
     */
    private static long elapsedSeconds;
    private static long lastFrameTime;
    private static long deltaTime;
    /**
     * 32 slots: 0 to 3 are summed on load, 4 to 19 keep the larger value, and 20 to 31 hold packed
     * count and average pairs.
     */
    public static int counters[];
    private static int backupScores[];
    public static Sprite sprites[];
    private static Sprite currentMenu;
    static boolean ended;
    private static int scrollPos;
    private static int scrollY;
    private static int loadStep;
    private static int pageIndex;
    /**
     * A slot is set to 1 when loadSettings stores a new nonzero value into the matching savedLongs
     * slot.
     */
    static byte achievements[];
    private static int frameIndex;
    static TextEditor activeForm;
    /**
     * 17 slots, written as one comma-separated value under id "35" and split back from it.
     */
    private static long savedLongs[];
    static int currentCommand;

    /**
     * Returns two parallel 34-entry arrays: ids[i] is the cache key that loadSettings reads back
     * for values[i].
     */
    private static String[][] buildRowData() {
        long currentTime = System.currentTimeMillis();
        // When elapsedSeconds is -1 nothing is added, but lastFrameTime is still updated below, so
        // time spent frozen is not counted later.
        if (elapsedSeconds != -1L) {
            // clamp the running total to 9999 days 23:59
            elapsedSeconds = elapsedSeconds + (currentTime - lastFrameTime) / 1000L < 0L ? 0L : elapsedSeconds + (currentTime - lastFrameTime) / 1000L > 863999940L ? 863999940L : elapsedSeconds + (currentTime - lastFrameTime) / 1000L;
        }
        // Resetting the reference time means the next call adds only the time since this one, so
        // no interval is counted twice.
        lastFrameTime = currentTime;
        String ids[] = {
            "35", "4", "2", "3", "5", "6", "7", "8", "10", "12",
            "14", "16", "18", "20", "22", "24", "26", "28", "30", "32",
            "33", "34", "48", "49", "50", "51", "52", "53", "54", "55",
            "56", "57", "58", "59"
        };
        // The names do not match the contents: tempHour holds minutes within the hour, tempMin
        // hours within the day, and tempSec whole days. For 93780 seconds they are 3, 2 and 1,
        // giving "0001:02:03".
        int tempHour = (int) (elapsedSeconds / 60L % 60L);
        int tempMin = (int) (elapsedSeconds / 3600L % 24L);
        int tempSec = (int) (elapsedSeconds / 86400L);
        // Order must match ids: the joined savedLongs go under "35", the time under "4", then
        // counters[0] to counters[31] under the keys loadSettings reads for each slot.
        String values[] = {
            (new StringBuffer()).append("").append(joinTimerValues()).toString(), (new StringBuffer()).append("").append(tempSec / 1000).append("").append((tempSec % 1000) / 100).append("").append((tempSec % 100) / 10).append("").append(tempSec % 10).append(":").append(tempMin / 10).append("").append(tempMin % 10).append(":").append(tempHour / 10).append("").append(tempHour % 10).toString(), (new StringBuffer()).append("").append(counters[0]).toString(), (new StringBuffer()).append("").append(counters[1]).toString(), (new StringBuffer()).append("").append(counters[2]).toString(), (new StringBuffer()).append("").append(counters[3]).toString(), (new StringBuffer()).append("").append(counters[4]).toString(), (new StringBuffer()).append("").append(counters[5]).toString(), (new StringBuffer()).append("").append(counters[6]).toString(), (new StringBuffer()).append("").append(counters[7]).toString(),
            (new StringBuffer()).append("").append(counters[8]).toString(), (new StringBuffer()).append("").append(counters[9]).toString(), (new StringBuffer()).append("").append(counters[10]).toString(), (new StringBuffer()).append("").append(counters[11]).toString(), (new StringBuffer()).append("").append(counters[12]).toString(), (new StringBuffer()).append("").append(counters[13]).toString(), (new StringBuffer()).append("").append(counters[14]).toString(), (new StringBuffer()).append("").append(counters[15]).toString(), (new StringBuffer()).append("").append(counters[16]).toString(), (new StringBuffer()).append("").append(counters[17]).toString(),
            (new StringBuffer()).append("").append(counters[18]).toString(), (new StringBuffer()).append("").append(counters[19]).toString(), (new StringBuffer()).append("").append(counters[20]).toString(), (new StringBuffer()).append("").append(counters[21]).toString(), (new StringBuffer()).append("").append(counters[22]).toString(), (new StringBuffer()).append("").append(counters[23]).toString(), (new StringBuffer()).append("").append(counters[24]).toString(), (new StringBuffer()).append("").append(counters[25]).toString(), (new StringBuffer()).append("").append(counters[26]).toString(), (new StringBuffer()).append("").append(counters[27]).toString(),
            (new StringBuffer()).append("").append(counters[28]).toString(), (new StringBuffer()).append("").append(counters[29]).toString(), (new StringBuffer()).append("").append(counters[30]).toString(), (new StringBuffer()).append("").append(counters[31]).toString()
        };
        return (new String[][] {
            ids, values
        });
    }

    /**
     * Joins savedLongs[0] to savedLongs[16] with a comma between values and none after the last.
     * The output therefore has exactly 17 fields, matching the 17-slot array in splitString.
     */
    private static String joinTimerValues() {
        String str = "";
        for (int temp = 0; temp < 17; temp++) {
            if (temp == 16) {
                str = (new StringBuffer()).append(str).append("").append(savedLongs[temp]).toString();
            } else {
                str = (new StringBuffer()).append(str).append("").append(savedLongs[temp]).append(",").toString();
            }
        }

        return str;
    }

    /**
     * Cuts toSplit at each occurrence of splitter into at most 17 pieces and leaves unused slots
     * null. For "12,5,7" it yields "12", "5", "7" with cursorPos 3. A leading splitter gives an
     * empty first piece, a trailing one adds no empty piece, and an empty or null input returns
     * 17 nulls with cursorPos 0. The scan resumes one character past each match, so splitter is
     * assumed to be one character.
     */
    private static String[] splitString(String toSplit, String splitter) {
        String result[] = new String[17];
        int temp = 0;
        int temp3 = 0;
        cursorPos = 0;
        while (toSplit != null && temp < toSplit.length()) {
            int temp2;
            if ((temp2 = toSplit.indexOf(splitter, temp)) == -1) {
                // A non-empty string with no splitter at all returns null instead of a one-piece
                // result.
                if (temp == 0) {
                    cursorPos = 0;
                    return null;
                }
                temp2 = toSplit.length();
            }
            String s = toSplit.substring(temp, temp2);
            temp = temp2 + 1;
            result[temp3++] = s;
        }

        cursorPos = temp3;
        return result;
    }

    /**
     * Loaded values are merged into the in-memory totals rather than replacing them.
     */
    private static void loadSettings() {
        String s = getStringSetting(35);
        long l1 = -1L;
        String disciplineStats[] = splitString(s, ",");
        // When splitString returns an array, all 17 slots are visited; unfilled null slots fail
        // to parse and are treated as 0.
        for (int temp = 0; disciplineStats != null && temp < disciplineStats.length; temp++) {
            try {
                l1 = Long.parseLong(disciplineStats[temp]);
            } catch (Exception e) {
                l1 = 0L;
            } finally {
                // A zero or unchanged value leaves both the slot and its achievements flag alone.
                if (l1 != 0L && l1 != savedLongs[temp]) {
                    savedLongs[temp] = l1;
                    achievements[temp] = 1;
                }

            }

        }

        String str = getStringSetting(4);
        disciplineStats = splitString(str, ":");
        int day = 0;
        int hour = 0;
        int minute = 0;
        // Only an exact three-part value is decoded, as 4, 2 and 2 digit characters (48 is '0');
        // otherwise nothing is added.
        if (cursorPos == 3) {
            day = (disciplineStats[0].charAt(0) - 48) * 1000 + (disciplineStats[0].charAt(1) - 48) * 100 + (disciplineStats[0].charAt(2) - 48) * 10 + (disciplineStats[0].charAt(3) - 48);
            hour = (disciplineStats[1].charAt(0) - 48) * 10 + (disciplineStats[1].charAt(1) - 48);
            minute = (disciplineStats[2].charAt(0) - 48) * 10 + (disciplineStats[2].charAt(1) - 48);
        }
        // For "0001:02:03" this adds 3*60 + 2*3600 + 1*86400 = 93780 seconds.
        elapsedSeconds += minute * 60 + hour * 60 * 60 + day * 60 * 60 * 24;
        // Slots 0 to 3 are running totals, so stored amounts are added.
        counters[0] += getIntSetting(2);
        counters[1] += getIntSetting(3);
        counters[2] += getIntSetting(5);
        counters[3] += getIntSetting(6);
        // Slots 4 to 19 keep whichever of the current and stored values is larger.
        counters[4] = counters[4] >= getIntSetting(7) ? counters[4] : getIntSetting(7);
        counters[5] = counters[5] >= getIntSetting(8) ? counters[5] : getIntSetting(8);
        counters[6] = counters[6] >= getIntSetting(10) ? counters[6] : getIntSetting(10);
        counters[7] = counters[7] >= getIntSetting(12) ? counters[7] : getIntSetting(12);
        counters[8] = counters[8] >= getIntSetting(14) ? counters[8] : getIntSetting(14);
        counters[9] = counters[9] >= getIntSetting(16) ? counters[9] : getIntSetting(16);
        counters[10] = counters[10] >= getIntSetting(18) ? counters[10] : getIntSetting(18);
        counters[11] = counters[11] >= getIntSetting(20) ? counters[11] : getIntSetting(20);
        counters[12] = counters[12] >= getIntSetting(22) ? counters[12] : getIntSetting(22);
        counters[13] = counters[13] >= getIntSetting(24) ? counters[13] : getIntSetting(24);
        counters[14] = counters[14] >= getIntSetting(26) ? counters[14] : getIntSetting(26);
        counters[15] = counters[15] >= getIntSetting(28) ? counters[15] : getIntSetting(28);
        counters[16] = counters[16] >= getIntSetting(30) ? counters[16] : getIntSetting(30);
        counters[17] = counters[17] >= getIntSetting(32) ? counters[17] : getIntSetting(32);
        counters[18] = counters[18] >= getIntSetting(33) ? counters[18] : getIntSetting(33);
        counters[19] = counters[19] >= getIntSetting(34) ? counters[19] : getIntSetting(34);
        // Slots 20 to 31 combine as count-weighted averages.
        counters[20] = mergeValues(counters[20], getIntSetting(48));
        counters[21] = mergeValues(counters[21], getIntSetting(49));
        counters[22] = mergeValues(counters[22], getIntSetting(50));
        counters[23] = mergeValues(counters[23], getIntSetting(51));
        counters[24] = mergeValues(counters[24], getIntSetting(52));
        counters[25] = mergeValues(counters[25], getIntSetting(53));
        counters[26] = mergeValues(counters[26], getIntSetting(54));
        counters[27] = mergeValues(counters[27], getIntSetting(55));
        counters[28] = mergeValues(counters[28], getIntSetting(56));
        counters[29] = mergeValues(counters[29], getIntSetting(57));
        counters[30] = mergeValues(counters[30], getIntSetting(58));
        counters[31] = mergeValues(counters[31], getIntSetting(59));
    }

    // Values are packed as count * 100000 + average; merges two packed values.
    public static int mergeValues(int value1, int value2) {
        int result1 = 0;
        int result2 = 0;
        int count1 = 0;
        int count2 = 0;
        // A zero count makes the average 0, so that side adds no weight to the merge.
        if ((count1 = value1 / 100000) == 0) {
            result1 = 0;
        } else {
            result1 = value1 % 100000;
        }
        if ((count2 = value2 / 100000) == 0) {
            result2 = 0;
        } else {
            result2 = value2 % 100000;
        }
        int newCount = count1 + count2;
        int newResult = 0;
        if (newCount > 0) {
            // Example: 200050 (count 2, average 50) and 100080 (count 1, average 80) give (100 +
            // 80) / 3 = 60, so the result is 300060.
            newResult = (count1 * result1 + count2 * result2) / newCount;
        }
        // Clamping keeps each part inside its field, so the largest result is 999999999 and still
        // fits an int.
        newCount = newCount < 0 ? 0 : newCount > 9999 ? 9999 : newCount;
        newResult = newResult < 0 ? 0 : newResult > 99999 ? 99999 : newResult;
        return newCount * 100000 + newResult;
    }

    /**
     * Zeroes the elapsed time and all 32 counters; backupScores is left as it was.
     */
    private static void commitScores() {
        elapsedSeconds = 0L;
        for (int i = 0; i < 32; i++) {
            counters[i] = 0;
        }
    }

    /**
     * Marks records as loaded and zeroes deltaTime and all 32 backupScores.
     */
    private static void beginSnapshot() {
        recordsLoaded = true;
        deltaTime = 0L;
        for (int i = 0; i < 32; i++) {
            backupScores[i] = 0;
        }
    }

    /**
     * Copies the current elapsed time and counters into deltaTime and backupScores, and clears
     * recordsLoaded.
     */
    private static void applyProfileInfo() {
        recordsLoaded = false;
        deltaTime = elapsedSeconds;
        for (int i = 0; i < 32; i++) {
            backupScores[i] = counters[i];
        }
    }

    /**
     * A missing key appends as "null", which parseInt rejects, so missing and non-numeric entries
     * both read as 0.
     */
    private static int getIntSetting(int key) {
        try {
            return Integer.parseInt((new StringBuffer()).append(cache.get(new Integer(key))).append("").toString());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * A missing key yields the text "null", not null; null is returned only if the lookup throws.
     */
    private static String getStringSetting(int key) {
        try {
            return (new StringBuffer()).append(cache.get(new Integer(key))).append("").toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Linear scan of allowedValues; an empty array gives false.
     */
    private static boolean containsValue(int value) {
        for (int temp = 0; temp < allowedValues.length; temp++) {
            if (allowedValues[temp] == value) {
                return true;
            }
        }

        return false;
    }

    private static void handleInput2() {
        // While an error is pending, only the error branch runs, until isExpired(8192L) clears it.
        if (errorCode != -1) {
            setCursor(67, 65);
            if (isExpired(8192L)) {
                errorCode = -1;
            }
            return;
        }
        setCursor(64, 65);
        if (activeForm != null) {
            activeForm.update();
            // When isExpired(8192L) is true the form is dropped without storing its text.
            if (isExpired(8192L)) {
                activeForm = null;
                ended = true;
                setPendingState(80);
            }
            // On isExpired(20512L) the text is checked against a minimum length chosen by form
            // mode and currentCommand.
            if (isExpired(20512L)) {
                switch (activeForm.mode) {
                    case 0:
                        break;

                    case 1:
                        switch (currentCommand) {
                            case 503: 
                            case 525: 
                                // Text that is too short sets errorCode and keeps the form open.
                                // The next call shows the error branch first and then returns to
                                // editing.
                                if (activeForm.getText().length() < 3) {
                                    errorCode = 445;
                                    break;
                                }
                                playerName = activeForm.getText();
                                if (playerName.length() == 0) {
                                    queueCommand(55, 437);
                                } else {
                                    // The accepted name is stored as entry 55.
                                    setStringEntry(55, playerName);
                                }
                                activeForm = null;
                                ended = true;
                                setPendingState(80);
                                break;

                            // Command 550 in mode 1 stores the text as inputLabel under the same
                            // three-character minimum.
                            case 550: 
                                if (activeForm.getText().length() < 3) {
                                    errorCode = 445;
                                    break;
                                }
                                inputLabel = activeForm.getText();
                                activeForm = null;
                                ended = true;
                                setPendingState(80);
                                break;
                        }
                        break;

                    case 2:
                        switch (currentCommand) {
                            case 504: 
                            case 526: 
                                // Mode 2 requires at least four characters and queues command 56
                                // with 438 on success.
                                if (activeForm.getText().length() < 4) {
                                    errorCode = 446;
                                    break;
                                }
                                inputText = activeForm.getText();
                                if (inputText.length() == 0) {
                                    queueCommand(56, 437);
                                } else {
                                    queueCommand(56, 438);
                                }
                                activeForm = null;
                                ended = true;
                                setPendingState(80);
                                break;
                        }
                        break;

                    // Mode 3 accepts text of four or more characters as creditsText whatever
                    // currentCommand is. In modes 1 and 2, a command not listed leaves the form
                    // open.
                    case 3:
                        if (activeForm.getText().length() < 4) {
                            errorCode = 444;
                            break;
                        }
                        creditsText = activeForm.getText();
                        activeForm = null;
                        ended = true;
                        setPendingState(80);
                        break;
                }
            }
            return;
        }
    }

    /**
     * Forwards the request unchanged to advanceRequest.
     */
    static void redraw(int request) {
        advanceRequest(request);
    }
}

/*
 * Draws wrapped pages of text from glyph-index arrays, saves and loads fixed record slots, plays
 * MIDI tracks on a background loop, and tracks keys as bitmasks for the game canvas. Text is
 * stored as shorts that index charTable, and each layout is a break array with four header entries
 * followed by one pair per line: the line's end index and its pixel width. Music calls post a
 * request into lastLevel/pendingLevel (or nextLevel for a stop); musicLoop consumes it on its own
 * thread, and requestPause/resumeThread hold that loop still while other threads touch the player.
 * Key events set bits in heldKeys, pendingTimeB and elapsedMs, one bit per row of keyCodes, and
 * the wasPressed/isHeld style queries test those masks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Main game canvas: text page layout, record store access, music player control,
// key state tracking, and the canvas constructor with its render step.
public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
    public static final int[] OFFSETS_32 = { 0, 32 };
    public static final int[] SLOT_PAIR_D = { 0, 18 };
    public static final int[] SLOT_PAIR_F = { 0, 66 };
    public static final int[] SLOT_PAIR_G = { 0, 2 };
    public static final int[] SLOT_PAIR_H = { 0, 2 };
    public static final int[] OFFSETS_16 = { 0, 16 };
    public static int busyCount;
    /**
     * Glyph table: encodeText maps each char to its index here and decodeText maps indexes back.
     */
    private static char[] charTable;
    public static int lineHeight;
    private static int bufferX;
    private static int animCount;
    private static int offsetLeft;
    private static int animTick;
    private static int layerCount;
    private static int currentLevel = -1;
    private static byte[][][] tileData;
    private static short[][][] levelCells;
    private static LevelData[] levelObjects;
    public static short[][] spriteFrames;
    public static short[][] decodedPages;
    private static short[] frameTable;
    private static int pageLoads = 0;
    /**
     * Checked by getPage before any decoding; a non-null entry is returned as it is.
     */
    private static short[][] loadedStrings;
    private static int lineGap;
    public static boolean needsRedraw;
    public static boolean isPaused = false;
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
    private static boolean isMuted;
    /**
     * Id of the loaded track, or -1 for none; its low nine bits name the resource "a"+n, and bit
     * 15 (0x8000) marks a looping request.
     */
    private static int currentTrack;
    private static Player musicPlayer;
    private static InputStream dataStream;
    private static boolean isLoading;
    /**
     * Remaining play count for the current track: playTrack sets it, and each end of media takes
     * one off until it reaches zero.
     */
    public static int  frameCount;
    /**
     * A looping request that arrived while the device was lost, kept with cursorY so recoverDevice
     * can replay it; -1 means none.
     */
    private static int lastMenu;
    private static int cursorY;
    public static Thread gameThread;
    private static CallbackTask musicRunner;
    /**
     * Set from the player callback and consumed by musicLoop, so the restart runs on the music
     * thread.
     */
    private static boolean mediaEnded;
    /**
     * True only while musicLoop sits in its idle sleep, which is the point requestPause waits for.
     */
    private static boolean inputLocked;
    private static boolean pauseRequested;
    private static boolean isActive;
    /**
     * lastLevel and pendingLevel form a one-slot play request (track, repeat count) for musicLoop;
     * -1 means the slot is empty. nextLevel is a stop request with the same convention.
     */
    public static int lastLevel;
    public static int pendingLevel;
    public static int nextLevel;
    public static boolean musicEnabled;
    private static HttpFetcher hudScreen;
    public static int  keyMode;
    /**
     * Key bitmasks: bit i stands for row i of keyCodes.
     */
    public static long heldKeys;
    public static long elapsedMs;
    public static long lastInputTicks;
    public static int gameState;
    public static long[] keyTimers;
    public static long elapsed;
    public static long pendingTimeB;
    public static long bestTime;
    public static long seenKeys;
    private static long lastInputTime;
    private static int animTick2;
    private static long keyMaskBits;
    /**
     * One row per logical key, each row listing the raw key codes that map to it.
     */
    private static final int[][] keyCodes;
    public static MainCanvas instance;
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
    public static short idleTimeout;
    private static ApiClient client;
    public static boolean isTouch;
    public static int cursorX;
    public static int frameCounter2;
    public static Hashtable resourceCache;
    public static int[][] achievementMap;
    public static crystaldef midlet;
    public static int elapsedTicks;
    private static int introPhase;
    public static int cameraSpeed;
    public static int scrollHeight;
    public static int muzzleFlashTimer;
    public static int muzzleFlashIdx;
    public static int firingDir;
    public static int gibTriggerTimer;
    public static int resultsAnimY;
    public static int blinkTimer2;
    public static int blinkDuration;
    public static int moveSpeed;
    public static int animTimer;
    public static int animFrame;
    public static int hitPoints;
    public static int leftSpeed;
    public static int rightSpeed;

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
            } else if ((startLine = numLines - h % lineStep) < 0) {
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
            drawGlyphRun(g, text, drawX - shift, y, startLineX, lineBreaks[4 + 2 * line], 20);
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
        int idx = findStringSlot(n);
        if (decodedPages[idx] == null) {
            decodedPages[idx] = expandString(idx);
            evictLineCache(findLineCacheSlot(frameTable[idx], false));
        }
        return decodedPages[idx];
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
        short[] lineBreaks = cachedLineBreaks(text, width);
        return (lineBreaks.length - 4) / 2;
    }

    public static int countEntriesAt(int index, int width) {
        short[] lineBreaks = cachedLineBreaksFor(index, width);
        return (lineBreaks.length - 4) / 2;
    }

    public static String getPageText(int n) { return decodeText(getPage(n)); }

    /**
     * An unencodable string reaches measureWidth as null.
     */
    public static int measureText(String s) { return measureWidth(encodeText(s)); }

    public static int getPageLength(int n) { return measureWidth(getPage(n)); }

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
        frameCount = 0;
        closePlayer();
        isLoading = false;
    }

    private static void closePlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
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
            if ((volumeControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")) != null)
                volumeControl.setLevel(maxVolume);
            musicPlayer.start();
        } catch (Throwable _ex) {}
        return;
    }

    /**
     * Builds a prefetched MIDI player for currentTrack; any error is swallowed and may leave
     * musicPlayer null.
     */
    private static void createPlayer() {
        try {
            dataStream = openResource("a" + (currentTrack & 0x1ff));
            musicPlayer = Manager.createPlayer(dataStream, "audio/midi");
            musicPlayer.prefetch();
        }
        catch (Throwable _ex) {}
        return;
    }

    private static void rewindPlayer() {
        try {
            musicPlayer.setMediaTime(0L);
        }
        catch (Throwable _ex) {}
        return;
    }

    /**
     * Also drops any deferred request in lastMenu.
     */
    private static void stopPlayer() {
        try {
            musicPlayer.stop();
        }
        catch (Throwable _ex) {}
        frameCount = 0;
        lastMenu = -1;
    }

    /**
     * State 400 is Player.STARTED, so a loaded player that is not running and has no plays left is
     * released here.
     */
    private static void checkPlayerState() {
        if (musicPlayer != null && musicPlayer.getState() != 400 && frameCount == 0)
            resetPlayback();
    }

    // Asks the music loop to hold and waits until it is idle.
    private static void requestPause() {
        // Returns once musicLoop has reached its idle sleep, and that loop keeps sleeping until
        // resumeThread clears the flag.
        pauseRequested = true;
        while (!inputLocked)
            try {
                Thread.sleep(1L);
            }
            catch (Exception _ex) {}
    }

    private static void resumeThread() {
        pauseRequested = false;
    }

    private static void startMusicThread() {
        musicEnabled = true;
        musicRunner = new CallbackTask(instance);
        gameThread = new Thread(musicRunner);
        gameThread.start();
    }

    /**
     * isMuted stays true for the whole switch so shutdownMusic waits for it. Returns -1 when the
     * device is lost and 0 otherwise, including when the track is already loaded.
     */
    private static int switchTrack(int track) {
        isMuted = true;
        waitWhileBusy();
        if (deviceLost) {
            isMuted = false;
            return -1;
        }
        if (currentTrack == track) {
            isMuted = false;
            return 0;
        }
        if (currentTrack > 0)
            resetPlayback();
        currentTrack = track;
        createPlayer();
        isMuted = false;
        return 0;
    }

    /**
     * While the device is lost only looping requests (bit 15) are kept, for recoverDevice to
     * replay.
     */
    private static void queueTrack(int menu, int cursor) {
        waitWhileBusy();
        if (deviceLost) {
            if ((menu & 0x8000) != 0) {
                lastMenu = menu;
                cursorY = cursor;
            }
            return;
        }
        // Blocks until musicLoop has taken the previous request, so one request never overwrites
        // another.
        while (lastLevel >= 0)
            try {
                Thread.sleep(1L);
            }
            catch (Exception _ex) {}
        lastLevel = menu;
        pendingLevel = cursor;
        return;
    }

    /**
     * Runs on the music thread with a track id and play count.
     */
    private static void playTrack(int menu, int cursor) {
        if (deviceLost) {
            if ((menu & 0x8000) != 0) {
                lastMenu = menu;
                cursorY = cursor;
            }
            return;
        }
        // Requests with either of bits 13 or 14 set are ignored.
        if (((menu >> 13) & 3) >= 1)
            return;
        checkPlayerState();
        boolean looping;
        // Looping requests need isFirstRun and one-shot requests need isReady; otherwise the call
        // does nothing.
        if ((looping = (menu & 0x8000) != 0) && !isFirstRun || !looping && !isReady)
            return;
        // With a player present, a one-shot request only rewinds when it matches the current
        // track; a looping request loses to a running track of equal or higher priority and
        // otherwise replaces a different track.
        if (musicPlayer != null)
            if (!looping) {
                if (currentTrack == menu)
                    rewindPlayer();
                return;
            } else if (musicPlayer.getState() == 400 && hasHigherPriority(currentTrack, menu))
                return;
            else if (currentTrack != menu)
                resetPlayback();
        isLoading = looping;
        if (currentTrack != menu) {
            switchTrack(menu);
        }
        // With a count of 3, playback restarts after the first and second ends and stops after the
        // third; a count of 0 plays once.
        frameCount = cursor;
        musicPlayer.addPlayerListener(instance);
        try {
            musicPlayer.setMediaTime(0L);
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
            if (eventType == "endOfMedia" && frameCount != 0) {
                frameCount--;
                if (frameCount != 0)
                    mediaEnded = true;
            }
        } catch (Throwable _ex) {}
        if (eventType == "deviceUnavailable")
            deviceLost = true;
        // Device recovery is skipped while flag bit value 2 is set.
        if (eventType == "deviceAvailable" && (flagBits & 2) != 2)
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
            if (frameCount != 0) {
                frameCount--;
                createPlayer();
                startPlayer();
                musicPlayer.addPlayerListener(instance);
            }
            deviceBusy = false;
            if (lastMenu >= 0) {
                queueTrack(lastMenu, cursorY);
                lastMenu = -1;
            }
        }
    }

    private static void stopMusic() {
        stopAndRelease(true);
    }

    /**
     * Holds the music loop while releasing. Without force, a looping track is kept and only a
     * one-shot player is closed; force closes either and clears isLoading.
     */
    public static void stopAndRelease(boolean force) {
        lastMenu = -1;
        waitWhileBusy();
        if (deviceLost)
            return;
        requestPause();
        if ((!isLoading || force) && musicPlayer != null)
            resetPlayback();
        if (force)
            isLoading = false;
        resumeThread();
        System.gc();
    }

    /**
     * Waits for any track switch to finish, then marks the device lost so later requests are
     * deferred. A looping track keeps its count less one so recoverDevice can resume it; a count
     * that ends at zero forgets the track.
     */
    public static void shutdownMusic() {
        while (isMuted)
            try {
                Thread.sleep(1L);
            }
            catch (Exception _ex) {}
        waitWhileBusy();
        if (!deviceLost) {
            deviceLost = true;
            if (isLoading) {
                if (frameCount > 0)
                    frameCount--;
            } else
                frameCount = 0;
            if (frameCount == 0)
                currentTrack = -1;
            closePlayer();
        }
    }

    /**
     * Stops the player only if it is running; otherwise clearing the count is enough to stop
     * further restarts.
     */
    private static void stopIfCurrent(int track) {
        if (currentTrack == track) {
            if (musicPlayer != null && musicPlayer.getState() == 400)
                stopPlayer();
            else
                frameCount = 0;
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
                if (musicPlayer != null && musicPlayer.getState() == 400)
                    stopPlayer();
                else
                    frameCount = 0;
            isLoading = false;
            resumeThread();
        }
    }

    /**
     * Handles work in a fixed order on each pass: a stop request first, which also cancels a
     * matching queued play, then an end-of-media restart, then a new play request. The loop then
     * idles in 10 ms sleeps.
     */
    public static void musicLoop() {
        isActive = true;
        do {
            if (nextLevel >= 0) {
                stopIfCurrent(nextLevel);
                if (nextLevel == lastLevel)
                    lastLevel = -1;
                nextLevel = -1;
            }
            if (mediaEnded) {
                restartTrack();
                mediaEnded = false;
            }
            if (lastLevel >= 0) {
                int l = lastLevel;
                lastLevel = -1;
                playTrack(l, pendingLevel);
            }
            // Set only around the idle sleep, so requestPause returns when no request is being
            // handled.
            inputLocked = true;
            do try {
                Thread.sleep(10L);
            }
            catch (Exception _ex) {} while (pauseRequested);
            inputLocked = false;
        } while (isActive);
    }

    private static void restartTrack() {
        try { musicPlayer.setMediaTime(0L); } catch (Throwable _ex) {}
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

    public static boolean saveDefault(String name) {
        return saveData(name, (byte[]) null);
    }

    /**
     * Blocks while the request runs, driving its tick and redrawing the screen every 50 ms. It
     * returns true only when the state reaches 6, false on state 5, and aborts with false as soon
     * as isTouch is set.
     */
    public static boolean saveData(String name, byte[] data) {
        hudScreen.submit(name, data);
        HttpFetcher.setTimeout(30000L);
        while (hudScreen.state != 6 && hudScreen.state != 5) {
            long dt = elapsedMillis();
            hudScreen.tick(dt);
            if (isTouch) { hudScreen.abort(); return false; }
            clearInputState();
            advancePhase();
            renderFrame();
            try { Thread.sleep(50L); } catch (Exception _ex) {}
        }
        if (hudScreen.state == 6) return true;
        return false;
    }

    public static byte[] loadData() {
        return HttpFetcher.takeResult();
    }

    private static void ensureRecordSession() {
        if (hudScreen == null)
            hudScreen = new HttpFetcher();
    }

    private static void releaseRecordSession() {
        if (hudScreen != null) {
            hudScreen.cancel();
            hudScreen = null;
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
        backBuffer2 = ((GameCanvas) this).getGraphics();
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
}

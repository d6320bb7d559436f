/*
 * Full-screen game canvas that holds shared static state for three jobs. It saves and loads byte
 * records in a record store, drives a single MIDI player from a playback thread, and turns key
 * events into action bitmasks that game code polls. Audio callers either put one track into a
 * single-slot queue or hold the playback loop through a flag handshake before touching the player.
 * Network loads are started on an HttpLoader and polled here, repainting until the task finishes,
 * fails, times out or is cancelled. Pausing is signalled through bit 2 of flags and is ended by a
 * key mapped to action 5, which also restores the suspended track.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so the one canvas stored in the constructor shares all input, audio and
 * load state with static callers.
 */
public final class DataReader extends Canvas implements GameConstants, Runnable {
    private static int[] shownIndices = {0, 1, 2, 3, 6, 7, 8, 9, 15, 18};
    private static int[] allIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static String storedName;
    private static String pendingName;
    private static byte gameState;
    private static byte[] buffer;
    private static byte[] saveData;
    private static byte[] levelData;
    /**
     * Becomes true after the first failed write and then stays true, making later reads return
     * null and writes return false.
     */
    private static boolean storeFailed = false;
    private static byte commandCount = 0;
    /**
     * Indexed by the low nine bits of a track number; a larger value lets a track win over the one
     * being queued.
     */
    private static int[] priorities;
    private static byte saveVersion;           // volume level handed to the player
    private static boolean effectsEnabled;
    private static boolean musicEnabled;
    /**
     * Set by pauseAudio and cleared when a resuming key press restores audio; while set, queue
     * requests are parked or dropped.
     */
    private static boolean closing;
    /**
     * True while a resuming key press rebuilds the player; waitWhileBusy spins on it.
     */
    private static boolean updating;
    /**
     * True while switchTrack replaces the player, so pauseAudio waits before releasing it.
     */
    private static boolean switching;

    // state of the activity
    private static int currentTrack;
    /**
     * The only player; it is created, started and released both by the playback thread and by
     * callers holding that thread.
     */
    private static Player music;
    private static InputStream soundStream;
    private static boolean looping;            // the current track repeats until stopped
    /**
     * Remaining play count of the current track when it was started with a negative loop count;
     * zero means nothing is restored after a pause.
     */
    private static int hintTimer;
    /**
     * Repeat-flagged track parked while audio is paused, replayed with pendingArg on resume; -1
     * means none.
     */
    private static int pendingCommand;
    private static int pendingArg;

    // shared with the playback thread
    private static boolean waitingForFrame;
    /**
     * While true the playback loop keeps sleeping; a caller sets it, works on the player, then
     * clears it.
     */
    private static boolean stopAcknowledged;
    private static boolean running;
    /**
     * Single-slot mailbox of the next track to play, -1 when empty; queueTrack waits for it to
     * drain before writing.
     */
    private static int queuedTrack;
    private static int queuedLoops;
    /**
     * Track to stop on the next loop pass, or negative for none; it also cancels an identical
     * queued track.
     */
    private static int frameCount;

    /**
     * Loader that loadSong reuses for every request, resetting its fields and polling its state.
     */
    private static HttpLoader activeTask;
    /**
     * When 1, every input test checks its secondary mask instead of its primary one.
     */
    private static int mode;
    private static long keysDown;              // held keys this frame
    /**
     * Accumulates every mapped key pressed since the last resetKeyState, unlike keysDown, which
     * keyPressed clears.
     */
    private static long keysLatched;
    private static long keysTapped;            // freshly pressed keys this frame
    private static int keyGroupCount;
    private static long[] keyTimes;
    private static long keyHistory;
    /**
     * Actions whose keys were released since the last reset.
     */
    private static long keysReleased;
    private static long keyState;
    private static long keysMarked;
    private static long lastInputTime;
    private static int coins;
    /**
     * Row i lists the key codes that trigger action i; the row index becomes the bit position in
     * every key mask.
     */
    private static final int[][] keyGroups;
    private static DataReader instance;
    private static long nowMillis;
    private static long lastMillis;            // time stamp of the previous frame
    public static int flags;
    public static Random random;
    private static int cursorX;
    private static int cursorY;
    private static int scrollOffset;
    private static int selection;
    private static Scene scene;
    public static long elapsedTime;
    public static boolean cancelled;           // cancels a pending load
    public static String currentSong;
    private static Hashtable cache;
    private static int menuIndex;
    private static int menuCount;
    private static crystaldef midlet;
    private static int anim;
    private static boolean initialized;
    private static long lastStatsMillis;
    private static int tickCount;
    private static boolean paused;

    // --- Persistence --------------------------------------------------------

    private static RecordStore openStore(String name) {
        // Opens the named store, creating it if missing, and seeds a fresh store with eight empty
        // records so that setRecord on IDs 1 to 8 finds an existing record.
        RecordStore rs = null;
        String[] names = null;
        try {
            // Listing can fail; names then stays null and the fallback below creates or opens the
            // store directly.
            names = RecordStore.listRecordStores();
        } catch (Exception ignored) {
        }
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) {
                        rs = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                // The loop ran to the end without a match, so the store is created.
                if (i == names.length) {
                    rs = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception ignored) {
            }
        }
        if (rs == null) {
            try {
                rs = RecordStore.openRecordStore(name, true);
            } catch (Exception ignored) {
            }
        }
        try {
            // A next ID of 1 means no record was ever added. If no store could be opened, rs is
            // null here, the exception is swallowed and null is returned, which the readers below
            // treat as a failed access.
            if (rs.getNextRecordID() == 1) {
                try {
                    for (int i = 0; i < 8; i++) {
                        rs.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return rs;
    }

    private static ByteArrayInputStream readRecord(int slot) {
        // Slots are zero-based while record IDs start at 1, so slot 0 reads record 1.
        slot++;
        ByteArrayInputStream in = null;
        if (storeFailed) {
            return null;
        }
        RecordStore rs = openStore("cdrms");
        try {
            // A failure before the stream is built leaves in as null, which callers see as a
            // missing record.
            byte[] data = rs.getRecord(slot);
            if (data != null) {
                in = new ByteArrayInputStream(data);
            }
            // The store is closed after each read; every access reopens it through openStore.
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
        return in;
    }

    private static boolean writeRecord(int slot, ByteArrayOutputStream out) {
        if (storeFailed) {
            return false;
        }
        boolean ok = false;
        slot++;
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Slot 3 is written to record 4; the record must already exist, which the seeding in
            // openStore provides for the first eight slots.
            data = out.toByteArray();
            rs = openStore("cdrms");
            rs.setRecord(slot, data, 0, data.length);
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
            ok = true;
        } catch (Exception ignored) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // One failure disables storage for the rest of the run; commandCount records the last
        // outcome, 0 after success and 1 after failure.
        storeFailed |= !ok;
        commandCount = ok ? 0 : (byte) 1;
        return ok;
    }

    // --- MIDI player control ------------------------------------------------

    /**
     * Releases the player for the current track and forgets the loop marker.
     */
    private static void resetPlayer() {
        // Setting currentTrack to -1 makes the next request for any track load a new player.
        currentTrack = -1;
        releasePlayer();
        looping = false;
    }

    private static void releasePlayer() {
        try {
            if (music != null) {
                // Deallocate runs before close; errors are ignored, and music is nulled only when
                // both calls succeed.
                music.deallocate();
                music.close();
                music = null;
            }
        } catch (Throwable t) {
        }
    }

    private static void startPlayer() {
        try {
            // The volume comes from the level read in the constructor; a player without a volume
            // control starts at its own level.
            VolumeControl vol = (VolumeControl) ((Controllable) music).getControl("VolumeControl");
            if (vol != null && saveVersion != 0) {
                vol.setLevel(saveVersion);
            }
            music.start();
        } catch (Throwable t) {
        }
    }

    /**
     * Creates and prefetches a MIDI player for the current track's resource, closing the stream
     * of the previous one first.
     */
    private static void createPlayer() {
        try {
            if (soundStream != null) {
                soundStream.close();
            }
        } catch (Throwable t) {
        }
        soundStream = null;
        try {
            // Track bits above 0x1ff are flags, so track 0x8005 loads resource /a5; a failed
            // creation leaves music as it was.
            soundStream = openResource(
                    new StringBuffer().append("a").append(currentTrack & 0x1ff).toString());
            music = Manager.createPlayer(soundStream, "audio/midi");
            music.prefetch();
        } catch (Throwable t) {
        }
    }

    /**
     * Stops the player and forgets the repeat count and the pending command.
     */
    private static void stopPlayer() {
        try {
            music.stop();
        } catch (Throwable t) {
        }
        // Clearing hintTimer means a later pause will not restore this track.
        hintTimer = 0;
        pendingCommand = -1;
    }

    /**
     * Blocks the playback thread so the caller may safely touch the player.
     */
    private static void pauseAndWait() {
        // The loop sees this flag only after finishing its current pass, then sets waitingForFrame
        // and keeps sleeping; the caller must clear stopAcknowledged afterwards or the loop never
        // resumes.
        synchronized (DataReader.class) {
            stopAcknowledged = true;
        }
        while (!waitingForFrame) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Lets the playback loop leave its idle sleep, clearing waitingForFrame, only while no caller
     * holds it; the class lock keeps pauseAndWait from setting stopAcknowledged in between.
     */
    private static synchronized boolean leaveIdle() {
        if (stopAcknowledged) {
            return false;
        }
        waitingForFrame = false;
        return true;
    }

    /**
     * Releases the current player and loads the given resource.
     */
    private static int switchTrack(int track) {
        // Raised first so pauseAudio cannot release the player midway through the swap.
        switching = true;
        waitWhileBusy();
        // Paused audio never loads a player; -1 reports that.
        if (closing) {
            switching = false;
            return -1;
        }
        // Requesting the loaded track keeps the existing player.
        if (currentTrack == track) {
            switching = false;
            return 0;
        }
        if (currentTrack > 0) {
            resetPlayer();
        }
        currentTrack = track;
        createPlayer();
        switching = false;
        return 0;
    }

    private static void queueTrack(int track, int loops) {
        // While paused, only repeat-flagged tracks (bit 0x8000) are kept for replay; others are
        // dropped.
        waitWhileBusy();
        if (closing) {
            if ((track & 0x8000) != 0) {
                pendingCommand = track;
                pendingArg = loops;
            }
            return;
        }
        // Waits for the playback loop to take the previous request, so requests are handed over
        // one at a time.
        while (queuedTrack >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
        queuedLoops = loops;
        queuedTrack = track;
    }

    /**
     * Waits while playback is being resumed.
     */
    private static void waitWhileBusy() {
        while (updating) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
    }

    // --- Audio interface ----------------------------------------------------

    /**
     * Stops playback entirely.
     */
    public static void stopAudio() {
        // Cleared first so a resume replays nothing.
        pendingCommand = -1;
        waitWhileBusy();
        if (closing) {
            return;
        }
        // Holds the playback loop so resetPlayer does not run alongside it.
        pauseAndWait();
        if (music != null) {
            resetPlayer();
        }
        looping = false;
        // Lets the playback loop continue.
        stopAcknowledged = false;
        System.gc();
    }

    /**
     * Suspends audio and releases the player, remembering how often a looping track still has to play.
     */
    public static void pauseAudio() {
        // Waits out a track swap before releasing anything.
        while (switching) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
        waitWhileBusy();
        if (closing) {
            return;
        }
        // Holds the playback loop so releasePlayer does not run alongside it.
        pauseAndWait();
        // From here on, queue requests are parked or dropped until a resuming key press.
        closing = true;
        // With hintTimer -1 from an endless loop, it stays -1 and currentTrack is kept, so resume
        // recreates the track; a non-looping track gets 0 and currentTrack becomes -1.
        if (looping) {
            if (hintTimer > 0) {
                hintTimer--;
            }
        } else {
            hintTimer = 0;
        }
        if (hintTimer == 0) {
            currentTrack = -1;
        }
        releasePlayer();
        stopAcknowledged = false;
    }

    /**
     * Stops the current track while holding the playback thread.
     */
    private static void suspendPlayback() {
        if (closing) {
            return;
        }
        pauseAndWait();
        if (currentTrack >= 0) {
            // 400 is Player.STARTED; a player that is not running only needs its restore count
            // cleared.
            if (music == null || music.getState() != 400) {
                hintTimer = 0;
            } else {
                stopPlayer();
            }
        }
        looping = false;
        stopAcknowledged = false;
    }

    /**
     * Keeps the queue moving.
     */
    public static void runAudioLoop() {
        // Body of the playback thread: each pass first handles a stop request in frameCount, then
        // at most one queued track, then sleeps in 20 ms steps.
        running = true;
        do {
            if (frameCount >= 0) {
                int track = frameCount;
                // The player is stopped only if the track to stop is the one loaded.
                if (currentTrack == track) {
                    if (music == null || music.getState() != 400) {
                        hintTimer = 0;
                    } else {
                        stopPlayer();
                    }
                }
                // A stop also cancels the same track if it is still waiting in the queue.
                if (frameCount == queuedTrack) {
                    queuedTrack = -1;
                }
                frameCount = -1;
            }
            handle: {
                if (queuedTrack >= 0) {
                    int track = queuedTrack;
                    int loops = queuedLoops;
                    // Emptying the slot lets a blocked queueTrack continue.
                    queuedTrack = -1;
                    // A track that arrives while paused is parked only when it carries the repeat
                    // bit.
                    if (closing) {
                        if ((track & 0x8000) != 0) {
                            pendingCommand = track;
                            pendingArg = loops;
                        }
                    } else {
                        // Bits 13 and 14 select a channel and only channel 0 is played; 0x2003 has
                        // channel 1 and is ignored, 0x8003 has channel 0.
                        int channel = track >> 13 & 3;
                        if (channel <= 0) {
                            boolean repeat;
                            // A loaded player that is no longer running and has no restore count
                            // is released first.
                            if (music != null && music.getState() != 400 && hintTimer == 0) {
                                resetPlayer();
                            }
                            // Bit 0x8000 marks a repeating track, gated by effectsEnabled; tracks
                            // without it are gated by musicEnabled.
                            if (((repeat = (track & 0x8000) != 0))
                                    ? effectsEnabled
                                    : musicEnabled) {
                                if (music != null) {
                                    if (repeat) {
                                        // A running track with equal or higher priority blocks a
                                        // repeating one.
                                        if (music.getState() == 400
                                                && hasHigherPriority(currentTrack, track)) {
                                            break handle;
                                        }
                                        if (currentTrack != track) {
                                            resetPlayer();
                                        }
                                    } else {
                                        // Re-queuing the loaded plain track restarts it from the
                                        // beginning instead of reloading the resource.
                                        if (currentTrack == track) {
                                            try {
                                                music.stop();
                                                music.deallocate();
                                                music.setMediaTime(0L);
                                                music.prefetch();
                                                startPlayer();
                                            } catch (Throwable t) {
                                            }
                                            break handle;
                                        }
                                        // Otherwise the new track must outrank the loaded one;
                                        // ties keep what is loaded.
                                        if (hasHigherPriority(currentTrack, track)) {
                                            break handle;
                                        }
                                        resetPlayer();
                                    }
                                }
                                looping = repeat;
                                if (currentTrack != track) {
                                    switchTrack(track);
                                }
                                try {
                                    // MMAPI treats -1 as endless looping; a negative count is kept
                                    // in hintTimer so pause and resume can restore it.
                                    music.setLoopCount(loops);
                                    if (loops < 0) {
                                        hintTimer = loops;
                                    }
                                } catch (Throwable t) {
                                }
                                try {
                                    // Rewinds in case an existing player is being reused.
                                    music.setMediaTime(0L);
                                } catch (Throwable t) {
                                }
                                startPlayer();
                            }
                        }
                    }
                }
            }
            // Marks this thread as idle before the wait so pauseAndWait can proceed.
            waitingForFrame = true;
            // Sleeps at least once per pass, and keeps sleeping for as long as a caller holds the
            // loop.
            do {
                try {
                    Thread.sleep(20L);
                } catch (Exception ignored) {
                }
            } while (stopAcknowledged || !leaveIdle());
            waitingForFrame = false;
        } while (running);
    }

    /**
     * Changes the play state.
     */
    public static void setAudioEnabled(boolean sfx, boolean music) {
        // Stopping first means a track started under the old settings does not keep playing after
        // its kind is disabled.
        suspendPlayback();
        effectsEnabled = sfx;
        musicEnabled = music;
    }

    /**
     * Decides whether one track overrides one other.
     */
    private static boolean hasHigherPriority(int current, int next) {
        // With priorities[3] = 4 and priorities[7] = 4 this returns true, so track 3 keeps playing
        // when 7 is queued.
        return priorities[current & 0x1ff] >= priorities[next & 0x1ff];
    }

    // --- Data loading -------------------------------------------------------

    /**
     * Loads a file with no request body.
     */
    public static boolean loadSongByName(String url) {
        // The null body is passed on to HttpLoader.postData.
        return loadSong(url, (byte[]) null);
    }

    /**
     * Starts a new request on the loader and waits until it succeeds, fails or is cancelled.
     */
    public static boolean loadSong(String url, byte[] body) {
        HttpLoader task;
        (task = activeTask).connection = null;
        // The previous value of currentTime becomes this request's countdown, and currentTime is
        // then set to 30000 for the next call.
        HttpLoader.lastTime = HttpLoader.currentTime;
        HttpLoader.totalLength = 0;
        HttpLoader.progress = 0;
        task.state = 1;
        task.reset();
        task.request = 1;
        HttpLoader.url = url;
        HttpLoader.postData = body;
        HttpLoader.currentTime = 30000L;
        // State 6 ends with success and state 5 with failure; the return value tests for 6.
        while (activeTask.state != 6 && activeTask.state != 5) {
            long elapsed = elapsedSinceLast();
            // lastTime counts down by the real time between passes; with 50 ms sleeps, 30000
            // expires after about 600 passes, and zero disables the countdown.
            if (HttpLoader.lastTime != 0L && (HttpLoader.lastTime -= elapsed) <= 0L) {
                HttpLoader.lastTime = 0L;
                (task = activeTask).abort();
                task.aborted = true;
                task.state = 5;
                task.request = 2;
                System.gc();
                new Thread(task).start();
            }
            // cancelled is not reset by this method, so while it stays set a later call also
            // returns false after its first pass.
            if (cancelled) {
                activeTask.abort();
                return false;
            }
            // Key presses made while waiting are discarded.
            resetKeyState();
            // anim cycles 0, 1, 2 for each repaint.
            anim = ++anim % 3;
            instance.repaint();
            instance.serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }
        }
        return activeTask.state == 6;
    }

    /**
     * Collects the downloaded bytes and releases the loader's copy.
     */
    public static byte[] takeLoadedData() {
        // After this call the loader holds no reference, so a second call returns null until
        // another load fills it.
        byte[] result = HttpLoader.responseData;
        HttpLoader.responseData = null;
        return result;
    }

    // --- Keyboard -----------------------------------------------------------

    /**
     * Returns a bitmask of the control actions mapped to a key code.
     */
    private static long keyMask(int keyCode) {
        // A key listed in rows 0 and 5 returns binary 100001, that is 33.
        long mask = 0L;
        for (int i = 0; i < keyGroups.length; i++) {
            for (int j = 0; j < keyGroups[i].length; j++) {
                if (keyGroups[i][j] == keyCode) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    private static void releaseKey(int keyCode) {
        long mask;
        // Unmapped keys change nothing.
        if ((mask = keyMask(keyCode)) == 0L) {
            return;
        }
        keysDown &= ~mask;
        keysReleased |= mask;
    }

    public final void keyPressed(int keyCode) {
        // Only the newest pressed key counts as held, because earlier held bits are dropped before
        // the new mask is applied.
        keysDown = 0L;
        keysTapped = 0L;
        // Key code 0 and keys mapped to no action are ignored.
        if (keyCode == 0) {
            return;
        }
        long mask;
        if ((mask = keyMask(keyCode)) == 0L) {
            return;
        }
        // Bit 2 of flags marks the paused state; then only a key mapped to action 5 is acted on.
        if ((flags & 2) == 2) {
            if ((mask & (1L << 5)) == 0L) {
                return;
            }
            if ((flags & 2) == 2) {
                resetKeyState();
                System.gc();
                // Rebuilds the audio that pauseAudio suspended, with updating raised so other
                // audio calls wait.
                if (closing) {
                    updating = true;
                    closing = false;
                    // Endless tracks stay endless: -1 decrements to -2, which is reset to -1 and
                    // passed to setLoopCount; hintTimer 0 leaves audio silent.
                    if (hintTimer != 0) {
                        hintTimer--;
                        createPlayer();
                        if (hintTimer < 0) {
                            hintTimer = -1;
                            try {
                                music.setLoopCount(hintTimer);
                            } catch (Throwable t) {
                            }
                        }
                        startPlayer();
                    }
                    updating = false;
                    // A repeating track parked during the pause is now queued, then forgotten.
                    if (pendingCommand >= 0) {
                        queueTrack(pendingCommand, pendingArg);
                        pendingCommand = -1;
                    }
                }
                System.gc();
                lastStatsMillis = System.currentTimeMillis();
                resetMenuBlink();
                // flags ends as 5, so bit 2 is clear and the paused branch is left.
                flags = 1;
                flags = 5;
                // Restarts the frame clock so the paused time is not reported as one long frame.
                elapsedSinceLast();
            }
        } else {
            // Held bits go to keysDown and are also kept in keysLatched.
            keysDown |= mask;
            keysLatched |= mask;
        }
    }

    public final void keyReleased(int keyCode) {
        // The released action is recorded before all held bits are cleared, so releasing any key
        // clears every held action.
        releaseKey(keyCode);
        keysDown = 0L;
        keysTapped = 0L;
    }

    // --- Input --------------------------------------------------------------

    /**
     * Drops every key the canvas has seen.
     */
    private static void clearKeys() {
        // Clears the per-frame and recorded masks; keysDown and keysLatched are left as they are.
        keysTapped = 0L;
        keyState = 0L;
        keysMarked = 0L;
        keyHistory = 0L;
        for (int i = 0; i < 32; i++) {
            if ((0L & (1L << i)) != 0L) {
                for (int j = 0; j < keyGroups[i].length; j++) {
                    releaseKey(keyGroups[i][j]);
                }
            }
        }
    }

    /**
     * Drops every preserved key and resets the input line.
     */
    public static void resetKeyState() {
        keysLatched = 0L;
        keysTapped = 0L;
        keysReleased = 0L;
        keyState = 0L;
        keysDown = 0L;
        keysMarked = 0L;
        // Stamps when input was last reset.
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * Tests a pressed action, using the secondary mask in mode 1.
     */
    public static boolean isTapped(long action, long secondary) {
        // In mode 1 the primary mask is ignored entirely; isTapped(1L << 5, 1L << 2) then tests
        // only bit 2.
        if (mode == 1) {
            if ((keysTapped & secondary) != 0L) {
                return true;
            }
            return false;
        }
        if ((keysTapped & action) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Tests an action in the key state mask.
     */
    public static boolean isHeldLast(long action, long secondary) {
        if (mode == 1) {
            if ((keyState & secondary) != 0L) {
                return true;
            }
            return false;
        }
        if ((keyState & action) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Tests a held action this frame.
     */
    public static boolean isDown(long action, long secondary) {
        if (mode == 1) {
            if ((keysDown & secondary) != 0L) {
                return true;
            }
            return false;
        }
        if ((keysDown & action) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Tests a marked action.
     */
    public static boolean isMarked(long action, long secondary) {
        if (mode == 1) {
            if ((keysMarked & secondary) != 0L) {
                return true;
            }
            return false;
        }
        if ((keysMarked & action) != 0L) {
            return true;
        }
        return false;
    }

    // --- Construction -------------------------------------------------------

    protected DataReader() {
    }

    public DataReader(crystaldef owner) {
        midlet = owner;
        instance = this;
        try {
            // c.p starts with a volume byte, where 0 keeps the default level; two bytes and a
            // short follow and are skipped.
            DataInputStream in = openResource("c.p");
            try {
                byte level = in.readByte();
                if (level != 0) {
                    saveVersion = level;
                }
                in.readByte();
                in.readByte();
                in.readShort();
            } finally {
                in.close();
            }
        } catch (Throwable t) {
        }
        random = new Random();
        setFullScreenMode(true);
        // One timestamp slot per action row.
        keyTimes = new long[keyGroupCount = keyGroups.length];
        // Primes lastMillis so the first frame delta is small instead of the whole clock value.
        elapsedSinceLast();
        flags |= 4;
        paused = false;
        initialized = false;
        flags &= ~4;
    }

    // --- Timing -------------------------------------------------------------

    /**
     * Returns the milliseconds passed since the previous call.
     */
    private static long elapsedSinceLast() {
        // Shared clock: loadSong, the resume path and the constructor all advance lastMillis, so
        // each call resets the base for the next.
        nowMillis = System.currentTimeMillis();
        long elapsed = nowMillis - lastMillis;
        lastMillis = nowMillis;
        return elapsed;
    }

    public static void quit() {
        try {
            // Any exception from cleanup or destruction is swallowed.
            exitGame();
            midlet.notifyDestroyed();
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a resource bundled with the application.
     */
    private static DataInputStream openResource(String name) throws IOException, ClassNotFoundException {
        // Names are taken from the jar root, so "a5" becomes "/a5".
        String path = new StringBuffer().append("/").append(name).toString();
        // Lookup goes through the crystaldef class and its resources.
        InputStream in = Class.forName("crystaldef").getResourceAsStream(path);
        // A missing resource throws an IOException naming the path, which callers such as
        // createPlayer and the constructor catch.
        if (in == null) {
            throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
        }
        return new DataInputStream(in);
    }
}

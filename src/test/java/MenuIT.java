import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The menus reached from the title, driven by key presses: each test starts on the main menu (item 0,
 * state 80) and goes back to it. The info-URL entry ends the MIDlet, so its test runs last (names in
 * order). Sound is turned on at the first-run prompt here (StartIT turns it off).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuIT {
    private static final int MENU_TRACK = 0x8003; // a3, the title and menu music

    @BeforeClass
    public static void firstRunWithSoundOn() throws Exception {
        GameHost.firstRun(GameHost.UP, GameHost.FIRE);
        // MIDlet-Add-OGC TRUE: the title opens the online account screen; back leads to the menu.
        back(0);
    }

    private static void open(int code, int screen, int state) throws InterruptedException {
        GameHost.choose(code);
        waitFor(screen, state);
    }

    private static void back(int screen) throws InterruptedException {
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitUntil("screen " + screen, () -> MenuController.getScreen() == screen);
        GameHost.frames(20);
    }

    private static void waitFor(int screen, int state) throws InterruptedException {
        GameHost.waitUntil("screen " + screen + " in state " + state,
                () -> MenuController.getScreen() == screen && MainCanvas.enemyCount == state);
    }

    private static Object field(String name) {
        try {
            Field f = MainCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method m : MainCanvas.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    private static boolean menuTrackPlaying() {
        Player player = (Player) field("player");
        return (Integer) field("currentTrack") == MENU_TRACK && player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void aboutPageShowsTheVersion() throws Exception {
        open(103, 2, 80);
        open(113, 2, 107);
        assertEquals(182, MainCanvas.dialogTitleId);
        assertEquals(183, MainCanvas.dialogTextId);
        // The about text's version field (label 4) reads MIDlet-Version and Internal-Version.
        assertEquals("1.0.0, 1.0.0", call("decodeText", call("getLabelGlyphs", 4)));
        back(2);
        back(0);
    }

    @Test
    public void helpPagesOpenTurnAndScroll() throws Exception {
        open(103, 2, 80);
        open(108, 37, 107);
        assertEquals(191, MainCanvas.dialogTextId);
        GameHost.key(GameHost.RIGHT);
        GameHost.waitUntil("the second topic", () -> MainCanvas.dialogTextId == 193);
        back(2);
        assertEquals(80, MainCanvas.enemyCount);
        open(109, 2, 107);
        assertEquals(188, MainCanvas.dialogTextId);
        GameHost.waitUntil("the page laid out", () -> MainCanvas.listVisibleCount > 0);
        // A page two lines longer than the box scrolls by two lines and no further.
        MainCanvas.listEntryCount = MainCanvas.listVisibleCount + 2;
        GameHost.keys(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.DOWN);
        assertEquals(2, MainCanvas.listPosition);
        GameHost.keys(GameHost.UP, GameHost.UP, GameHost.UP, GameHost.UP);
        assertEquals(0, MainCanvas.listPosition);
        back(2);
        back(0);
    }

    @Test
    public void languageChosenInOptionsSwitchesThePackAndIsRecorded() throws Exception {
        open(102, 6, 90);
        open(1062, 8, 90);
        open(1066, 6, 90);
        assertEquals(1066, MainCanvas.globalFlags);
        // Pack 3: every bank in use is read again from PACK3, and the texts read.
        assertEquals(3, MainCanvas.currentMode);
        short[] packOffsets = (short[]) field("packOffsets");
        for (int bank = 0; bank < 7; bank++)
            assertTrue("bank " + bank, packOffsets[bank] == -1 || packOffsets[bank] == 3);
        assertEquals(3, packOffsets[1]);
        assertEquals("T227", MainCanvas.getPageText(227));
        // Record 0 (id 1) of the record store starts with the language code, little-endian.
        RecordStore store = RecordStore.openRecordStore("cdrms", false);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        assertArrayEquals(new byte[] {0x2a, 0x04, 0, 0}, new byte[] {settings[0], settings[1], settings[2], settings[3]});
        back(0);
    }

    @Test
    public void musicPlaysTheMenuTrackAndStopsWhenSoundIsTurnedOff() throws Exception {
        GameHost.waitUntil("the menu track", MenuIT::menuTrackPlaying);
        assertEquals("audio/midi", ((Player) field("player")).getContentType());
        open(102, 6, 90);
        // Options' first row embeds the sound selector: right turns sound off, left on.
        GameHost.key(GameHost.RIGHT);
        GameHost.waitUntil("sound off", () -> !MainCanvas.soundOn);
        Player stopped = (Player) field("player");
        assertTrue(stopped == null || stopped.getState() != Player.STARTED);
        // The selector ignores keys for 15 updates after a change.
        GameHost.frames(20);
        GameHost.key(GameHost.LEFT);
        GameHost.waitUntil("sound on and the menu track again", () -> MainCanvas.soundOn && menuTrackPlaying());
        back(0);
    }

    @Test
    public void onlineMenuOpensItsAchievementsListAndBackReturns() throws Exception {
        open(101, 30, 80);
        MainCanvas.achievementFlags[1] = 1;
        open(502, 34, 107);
        assertEquals(1, MenuController.getSelected(34));
        GameHost.key(GameHost.RIGHT);
        GameHost.waitUntil("page 2", () -> MenuController.getSelected(34) == 2);
        GameHost.frames(5);
        // An unlocked achievement is drawn in the highlight font.
        assertEquals(257, MenuController.itemLayouts[34][3]);
        back(30);
        back(0);
        assertEquals(80, MainCanvas.enemyCount);
        // The online menu stops the music; back on the menu it plays again.
        GameHost.waitUntil("the menu track again", MenuIT::menuTrackPlaying);
    }

    @Test
    public void optionsClearScoresAsksFirst() throws Exception {
        MainCanvas.updateBestScore(0, 0, 500);
        open(102, 6, 90);
        open(139, 14, 90);
        open(141, 6, 90);
        assertEquals(500, MainCanvas.bestScores[0]);
        open(139, 14, 90);
        GameHost.choose(140);
        GameHost.waitUntil("the cleared screen", () -> MainCanvas.enemyCount == 102);
        assertEquals(0, MainCanvas.bestScores[0]);
        GameHost.key(GameHost.KEY_5);
        waitFor(0, 80);
        GameHost.frames(20);
    }

    @Test
    public void settingsRecordIsWrittenAndReadBack() throws Exception {
        int language = MainCanvas.globalFlags;
        MainCanvas.globalFlags = 1068;
        MainCanvas.settingValues[3] = 2;
        MainCanvas.resumeSaved = 1;
        MainCanvas.dataRows[1] = new int[] {2, 1, 7};
        MainCanvas.saveSettings();
        MainCanvas.globalFlags = 0;
        MainCanvas.settingValues[3] = 0;
        MainCanvas.resumeSaved = 0;
        MainCanvas.dataRows[1] = new int[] {-1, -1, -1};
        call("loadSettings");
        assertEquals(1068, MainCanvas.globalFlags);
        assertEquals(2, MainCanvas.settingValues[3]);
        assertEquals(1, MainCanvas.resumeSaved);
        assertArrayEquals(new int[] {2, 1, 7}, MainCanvas.dataRows[1]);
        // A start with a language on record skips the first-run language list.
        assertFalse((Boolean) call("isPlayerReady"));
        MainCanvas.globalFlags = language;
        MainCanvas.saveSettings();
    }

    @Test
    public void stageSelectShowsEachStagesBestScore() throws Exception {
        MainCanvas.updateBestScore(0, 1, 1234);
        open(100, 25, 80);
        open(167, 15, 105);
        assertEquals(0, GameScreen.difficulty);
        assertEquals("T240 0", MainCanvas.getPageText(240));
        GameHost.key(GameHost.RIGHT);
        GameHost.waitUntil("stage 2", () -> MenuController.getSelected(15) == 2);
        assertEquals("T240 1234", MainCanvas.getPageText(240));
        back(25);
        assertEquals(80, MainCanvas.enemyCount);
        back(0);
    }

    @Test
    public void urlEntryAsksThePlatformForTheInfoUrlAndEnds() throws Exception {
        final String[] shown = new String[1];
        Message.addListener((level, title, text, throwable) -> shown[0] = text);
        GameHost.select(129);
        // The loop ends right after the request, so the key is pressed without waiting for frames.
        crystaldef.game.keyPressed(GameHost.FIRE);
        GameHost.waitUntil("the platform request", () -> shown[0] != null && shown[0].endsWith("http://127.0.0.1:8765/info"));
        GameHost.waitUntil("the game loop to end", () -> MainCanvas.flagBits == 0);
    }
}

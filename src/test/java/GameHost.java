import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/**
 * Starts crystaldef in this JVM under MicroEmulator's headless host, as the phone would, and drives
 * its canvas with key presses. The game keeps its state in statics, so it starts once a JVM: every
 * test class runs in a JVM of its own (pom.xml, surefire reuseForks false). The record store is
 * MicroEmulator's in-memory one, so each start is a first run.
 */
public final class GameHost {
    public static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    private GameHost() {
    }

    /** Starts the MIDlet with crystaldef.jad's properties, each "Key: value" given replacing its own. */
    public static synchronized void start(String... properties) throws Exception {
        if (started)
            return;
        started = true;
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("crystaldef.jad"))) {
            String key = line.substring(0, line.indexOf(':'));
            for (String p : properties)
                if (p.startsWith(key + ":"))
                    line = p;
            jad.append(line).append('\n');
        }
        for (String p : properties)
            if (jad.indexOf(p.substring(0, p.indexOf(':') + 1)) < 0)
                jad.append(p).append('\n');
        File file = File.createTempFile("crystaldef", ".jad");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write(jad.toString());
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", file.getPath(),
                "--appclassloader", "system", "crystaldef"});
        waitUntil("the canvas", () -> crystaldef.game != null);
    }

    /** First run: the language list, the sound prompt answered with the keys given, the title, then state 80. */
    public static void firstRun(int... soundPromptKeys) throws Exception {
        start();
        waitForState(20);
        key(FIRE);
        waitUntil("the sound prompt", () -> MenuController.getScreen() == 3);
        frames(20);
        keys(soundPromptKeys);
        waitForState(50);
        key(KEY_5);
        waitForState(80);
    }

    /** Presses and releases a key, each held for two frames of the game loop. */
    public static void key(int code) throws InterruptedException {
        crystaldef.game.keyPressed(code);
        frames(2);
        crystaldef.game.keyReleased(code);
        frames(2);
    }

    public static void keys(int... codes) throws InterruptedException {
        for (int code : codes)
            key(code);
    }

    /** Waits until the game loop has run n more frames. */
    public static void frames(int n) throws InterruptedException {
        final int until = MainCanvas.runLoopFrames + n;
        waitUntil(n + " frames", () -> MainCanvas.runLoopFrames - until >= 0);
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + MainCanvas.enemyCount
                        + ", screen " + MenuController.getScreen() + ", step " + MainCanvas.loadStep + "/" + MainCanvas.loadStepCount
                        + ", frame " + MainCanvas.runLoopFrames + ", flags " + MainCanvas.flagBits + ")");
            Thread.sleep(20L);
        }
    }

    /** Moves the selection of the menu item shown onto its entry that runs action code (MenuController). */
    public static void select(int code) throws InterruptedException {
        int id = MenuController.getScreen();
        int index = MenuController.indexOfItem(id, code);
        for (int n = 0; n < 20 && index > 0 && MenuController.getSelected(id) != index; n++)
            key(MenuController.getSelected(id) < index ? DOWN : UP);
        if (index < 1 || MenuController.getSelected(id) != index)
            throw new AssertionError("no entry " + code + " to select on screen " + id);
    }

    /** Selects the entry that runs action code and confirms it. */
    public static void choose(int code) throws InterruptedException {
        select(code);
        key(FIRE);
        frames(20);
    }

    /** The game state code the canvas runs (MainCanvas.enemyCount), once its loading steps are done. */
    public static void waitForState(final int state) throws InterruptedException {
        waitUntil("state " + state, () -> MainCanvas.enemyCount == state && !MainCanvas.isDirty);
        // Screens ignore keys for their first frames (MenuController.skipCount).
        frames(20);
    }
}

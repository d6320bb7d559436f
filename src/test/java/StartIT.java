import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The program's own start and end: MIDlet, canvas, first-run prompts, intro, title, menu, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartIT {
    @Test
    public void firstRunReachesTheTitleAndTheMenu() throws Exception {
        GameHost.start();
        // First run: the language list, then the sound prompt.
        GameHost.waitForState(20);
        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the sound prompt", () -> MenuController.getScreen() == 3);
        GameHost.frames(20);
        GameHost.key(GameHost.FIRE);
        // The intro runs by itself, then the title.
        GameHost.waitForState(30);
        GameHost.waitForState(50);
        GameHost.key(GameHost.KEY_5);
        GameHost.waitForState(80);
        assertEquals(80, MainCanvas.enemyCount);
    }

    @Test
    public void menuExitAsksFirstThenEndsTheMidlet() throws Exception {
        // The first test leaves the online account screen (MIDlet-Add-OGC TRUE); back leads to the menu.
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitUntil("the menu", () -> MenuController.getScreen() == 0);
        GameHost.frames(20);
        GameHost.choose(105);
        GameHost.waitUntil("the exit prompt", () -> MenuController.getScreen() == 1);
        GameHost.frames(20);
        GameHost.choose(107);
        GameHost.waitUntil("the menu again", () -> MenuController.getScreen() == 0);
        GameHost.frames(20);
        GameHost.choose(105);
        GameHost.waitUntil("the exit prompt again", () -> MenuController.getScreen() == 1);
        GameHost.frames(20);
        GameHost.select(106);
        // The loop ends at once, so the key is pressed without waiting for frames.
        crystaldef.game.keyPressed(GameHost.FIRE);
        GameHost.waitUntil("the game loop to end", () -> MainCanvas.flagBits == 0);
        // shutdown (exitMidlet's, then destroyApp's) folds the time played into elapsedSeconds.
        assertTrue(MainCanvas.elapsedSeconds > 0);
    }
}

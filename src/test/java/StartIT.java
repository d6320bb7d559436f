import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The program's own start: MIDlet, canvas, first-run prompts, title, menu. */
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
        GameHost.waitForState(50);
        GameHost.key(GameHost.KEY_5);
        GameHost.waitForState(80);
        assertEquals(80, MainCanvas.enemyCount);
    }
}

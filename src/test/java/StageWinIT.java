import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last wave played to the win, started there the way the code allows (JAD CHEAT-WAVE: the
 * stage opens at wave 30 with full gold); a JVM of its own, since the property is read at start.
 */
public class StageWinIT {
    @Test
    public void theLastWaveWinsAndTheResultIsSaved() throws Exception {
        GameHost.start("CHEAT-WAVE: 30");
        StageIT.toTitle();
        StageIT.chooseStage(0, 0);
        assertEquals(29, GameScreen.levelIndex);
        StageIT.toBoard();
        StageIT.placeTower(24, 20);
        GameHost.key(GameHost.SOFT_LEFT);
        crystaldef.game.keyPressed(StageIT.HOLD_FAST);
        GameHost.waitUntil("the last wave cleared", () -> GameScreen.state == 11 && GameScreen.phaseTimer > 16);
        crystaldef.game.keyReleased(StageIT.HOLD_FAST);
        // Finishing the last wave with crystals left unlocks achievement 3; its banner slides in.
        assertEquals(1, MainCanvas.achievementFlags[3]);
        assertTrue(MainCanvas.messageTimer > 0);
        assertEquals(70, MainCanvas.enemyCount);

        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the result", () -> GameScreen.state == 12);
        int score = GameScreen.bankedCoins + 30 * 100 + GameScreen.supply * 200 + GameScreen.gold
                + (GameScreen.bonusEnabled ? 1000 : 0);
        assertEquals(score, GameScreen.waveReward);
        // The best score and the stage's completion flag are saved in record 1.
        assertEquals(score, MainCanvas.bestScores[0]);
        assertEquals(1, MainCanvas.stageCompleted[0]);
        byte[] record = StageIT.record(1);
        assertEquals(score, (record[0] & 0xff) | (record[1] & 0xff) << 8 | (record[2] & 0xff) << 16 | record[3] << 24);
        assertEquals(1, record[4]);

        GameHost.frames(10);
        GameHost.key(GameHost.FIRE);
        GameHost.waitForState(80);
        assertEquals(0, MenuController.getScreen());
    }
}

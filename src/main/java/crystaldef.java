import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class crystaldef extends MIDlet {

    public static GameCanvas game;
    public static Display display;

    public final void startApp()
    {
        // Only the first start builds the canvas and launches its thread; later resumes just show
        // the same canvas again.
        if (game == null) 
        {
        	crystaldef.display = Display.getDisplay(this);
            crystaldef.game = new GameCanvas(this, crystaldef.display);
            crystaldef.display.setCurrent(crystaldef.game);
            crystaldef.game.startGame();
            new Thread(crystaldef.game).start();
            return;
        }
        display = Display.getDisplay(this);
        display.setCurrent(game);
    }
    
    public final void pauseApp()
    {
        // No pause hook while pauseDepth is above zero or before the game exists.
        if(GameCanvas.pauseDepth <= 0 && (crystaldef.game != null) ){
        	GameCanvas.onPause();
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        if(crystaldef.game != null)
        	GameCanvas.onDestroy();
    }

}

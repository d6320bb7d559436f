/*
 * Starts the game as a MIDlet. The first startApp builds the MainCanvas, shows it, binds it and
 * runs it on a new thread; later starts only show the same canvas again. pauseApp and destroyApp
 * forward to the static pause and shutdown hooks of MainCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class crystaldef extends MIDlet {

    public static MainCanvas game;
    public static Display display;

    public final void startApp()
    {
        if (game == null) 
        {
        	crystaldef.display = Display.getDisplay(this);
            crystaldef.game = new MainCanvas(this, crystaldef.display);
            crystaldef.display.setCurrent(crystaldef.game);
            crystaldef.game.bindCanvas();
            new Thread(crystaldef.game).start();
            return;
        }
        display = Display.getDisplay(this);
        display.setCurrent(game);
    }
    
    public final void pauseApp()
    {
        // No pause hook while idleTimeout is above zero or before the game exists.
        if(MainCanvas.idleTimeout <= 0 && (crystaldef.game != null) ){
        	MainCanvas.pauseGame();
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        if(crystaldef.game != null)
        	MainCanvas.shutdown();
    }

}

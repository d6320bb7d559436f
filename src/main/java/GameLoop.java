/**
 * Calls MainCanvas.tick over and over on the thread that executes run, sleeping 250 ms between
 * ticks and ignoring interrupts. It stops once another thread sets the volatile running flag to
 * false. run sets that flag to true on entry.
 */
public final class GameLoop implements Runnable {
    private MainCanvas canvas;
    public volatile boolean running;
    
    private GameLoop() { }
    
    public GameLoop( MainCanvas canvas )
    {
        this.canvas = canvas;
    }
    
    public final void run() 
    {
        running = true;
        while (running) {
            // Process one game tick
        	MainCanvas.tick();
            
            // Wait 250 ms between ticks
            try {
                Thread.sleep((long) 250);
            } catch (InterruptedException e) {
            }
        }
    }
}

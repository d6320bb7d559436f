/**
 * Calls GameCanvas.tick about every 250 ms on its own thread until another thread sets running to
 * false.
 */
final class TickThread implements Runnable {
  private GameCanvas midlet;
  public volatile boolean running = false;

  private TickThread() {}

  public TickThread(GameCanvas midlet) { this.midlet = midlet; }

  public final void run () {
    running = true;
    while(running) {
      GameCanvas.tick();
      try { Thread.sleep(250); } catch (InterruptedException ie) {};
    }
  }
  
}

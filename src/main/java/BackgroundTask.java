/**
 * Runnable that hands each run to Engine's background processing.
 */
final class BackgroundTask implements Runnable {

    public BackgroundTask() {
    }

    public final void run() {
        Engine.processBackground();
    }

}

/*
 * Runs HTTP and HTTPS fetches on one worker thread that the constructor starts and that polls the
 * request field every 100 ms. To start a fetch, a caller sets the static url (and postData for a
 * POST), then sets request to REQUEST_GET. The worker opens the connection, streams any post body
 * in 1024-byte chunks, and reads the response into responseData through readResponse. Callers poll
 * state, progress and totalLength. abort() sets a flag that every chunk loop checks, and it closes
 * the shared connection so a transfer in progress stops.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

public final class HttpLoader
        implements Runnable {

    public HttpLoader() {
        state = STATE_IDLE;
        // The worker thread starts here, so it begins polling request as soon as the loader
        // exists.
        new Thread(this).start();
    }

    public final void reset() {
        responseData = null;
        aborted = false;
        progress = 0;
        // Asks the VM to reclaim the previous response buffer now that nothing refers to it.
        System.gc();
    }

    public final void abort() {
        aborted = true;
        try {
            if (connection != null) {
                // Closing from the caller's thread makes a blocked open, read or write fail, so
                // the worker reaches its catch and sets STATE_FAILED.
                connection.close();
            }
        }
        catch (final Exception e) {
        }
        // While a transfer is running, the worker still uses these fields, so they are cleared
        // here only when it is idle.
        if (!running) {
            reset();
        }
    }

    public final void run() {
        while (true) {
            if (request == REQUEST_NONE) {
                try {
                    Thread.sleep(100L);
                }
                catch (final Exception e) {
                }
                continue;
            }
            switch (this.request) {
                case REQUEST_QUIT:
                    // The request is cleared before returning, which ends the worker thread for
                    // good.
                    this.request = REQUEST_NONE;
                    return;
                case REQUEST_GET:
                    aborted = false;
                    state = STATE_CONNECTING;
                    lastTime = currentTime;
                    // The request is cleared at the start, so after this fetch the loop goes back
                    // to waiting until another request arrives.
                    this.request = REQUEST_NONE;
                    final HttpLoader loader = this;
                    final String url = HttpLoader.url;
                    InputStream input = null;
                    OutputStream os = null;
                    loader.running = true;
                    String s = "http://" + url;
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        s = url;
                    }
                    loader.state = STATE_CONNECTING;
                    Connection connection = null;
                    try {
                        // Clears the bit with value 4 in Engine.stateFlags, because -5 is the
                        // complement of 4.
                        Engine.stateFlags &= -5;
                        // Any URL that contains "https:" anywhere is opened as an HTTPS
                        // connection.
                        if (s.indexOf("https:") != -1) {
                            connection = (HttpsConnection) Connector.open(s);
                        } else {
                            connection = (HttpConnection) Connector.open(s);
                        }

                        // Stored in the field so abort() on another thread can close it.
                        this.connection = connection;

                        // Catches an abort that arrived while the connection was opening.
                        if (aborted) {
                            state = STATE_FAILED;
                            throw new Exception("Aborted reading");
                        }

                        // A non-null postData makes this a POST. Otherwise the connection keeps
                        // its default method.
                        if (postData != null) {
                            try {
                                ((HttpConnection) connection).setRequestMethod("POST");

                                String key = "Content-length";
                                String value = "" + postData.length;
                                ((HttpConnection) connection).setRequestProperty(key, value);

                                key = "Content-Type";
                                value = "application/x-www-form-urlencoded";
                                ((HttpConnection) connection).setRequestProperty(key, value);

                                state = STATE_SENDING;

                                final OutputStream stream = ((HttpConnection) connection).openOutputStream();
                                os = stream;
                                final DataOutputStream dos = new DataOutputStream(stream);
                                final int poolLocal = postData.length;
                                totalLength = poolLocal;
                                progress = 0;
                                if (poolLocal > 0) {
                                    while (progress < poolLocal) {
                                        lastTime = currentTime;
                                        // For a 2500-byte body the writes are 1024, 1024 and then
                                        // 452 bytes, with a 50 ms pause after each.
                                        int n = poolLocal - progress;
                                        if (n >= 1024) {
                                            n = 1024;
                                        }
                                        dos.write(postData, progress, n);
                                        progress += n;
                                        if (aborted) {
                                            throw new Exception("Aborted reading");
                                        }
                                        try {
                                            Thread.sleep(50L);
                                        }
                                        catch (final Exception e3) {
                                        }
                                    }
                                    // The body is dropped after it is sent, so the next request
                                    // does not post it again.
                                    postData = null;
                                }
                                stream.flush();
                            }
                            catch (final Exception e2) {
                                // A failed POST also drops the body before the error goes to the
                                // outer catch.
                                postData = null;
                                throw e2;
                            }
                        }

                        input = ((HttpConnection) connection).openInputStream();
                        // getLength() gives -1 when the server sends no length, which steers
                        // readResponse into its growing-buffer mode.
                        totalLength = (int) ((HttpConnection) connection).getLength();
                        progress = 0;
                        readResponse(input);
                        // The response code is checked only after the body has been read. A
                        // non-200 reply still leaves its body in responseData.
                        final int resp = ((HttpConnection) connection).getResponseCode();
                        if (resp != 200) {
                            state = STATE_FAILED;
                        } else {
                            state = STATE_DONE;
                        }
                    }
                    catch (final Exception e2) {
                        // Every failure ends here, including aborts and incomplete bodies.
                        state = STATE_FAILED;
                    }
                    finally {
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (connection != null) {
                                connection.close();
                                this.connection = null;
                            }
                            if (os != null) {
                                os.close();
                            }
                        }
                        catch (final Exception e8) {
                        }
                        // Once this is false, abort() can call reset() itself.
                        loader.running = false;
                    }
            }
        }
    }

    /**
     * Reads the whole body into responseData. With a known totalLength it fills a buffer of
     * exactly that size. Otherwise it gathers 512-byte reads until the stream ends. Both modes
     * check the abort flag and pause 50 ms after each chunk.
     */
    private final void readResponse(final InputStream is) throws Exception {
        int n;
        int num = 0;
        state = STATE_READING;
        // responseData stays null until a read completes, so after a failed read it stays null.
        responseData = null;
        progress = 0;
        if (totalLength > 0) {
            num = totalLength;
            final byte[] buffer = new byte[num];
            while (progress < num) {
                lastTime = currentTime;
                n = num - progress;
                if (n >= 1024) {
                    n = 1024;
                }
                n = is.read(buffer, progress, n);
                if (n == -1) {
                    // The stream ended before the declared length arrived, so this throws and the
                    // caller sets STATE_FAILED.
                    throw new Exception("Incomplete response");
                }
                progress += n;
                if (aborted) {
                    throw new Exception("Aborted reading");
                }
                try {
                    Thread.sleep(50L);
                }
                catch (final Exception e2) {
                }
            }
            responseData = buffer;
            return;
        }
        else {
            final byte[] tmpBuffer = new byte[512];
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (true) {
                lastTime = currentTime;
                n = is.read(tmpBuffer);
                if (n == -1) {
                    break;
                }
                baos.write(tmpBuffer, 0, n);
                progress += n;
                if (aborted) {
                    throw new Exception("Aborted reading");
                }

                try {
                    Thread.sleep(50L);
                }
                catch (final Exception e3) {
                }
            }
            final byte[] buffer = baos.toByteArray();
            num = buffer.length;
            // In this mode totalLength is not positive, so progress ends as the final byte count.
            progress = num;
            responseData = buffer;
            return;
        }
    }

    /**
     * Bytes sent (SENDING) or received (READING) in the current phase. It resets to zero when each
     * phase begins.
     */
    public static int progress;
    public static int totalLength;
    /**
     * Holds one of the STATE_ constants and is written only by the worker thread and readResponse.
     */
    public int state;
    static byte[] responseData;
    static String url;
    static byte[] postData;
    private boolean running;
    /**
     * Set by the caller to REQUEST_GET or REQUEST_QUIT. The worker resets it to REQUEST_NONE once
     * it picks the request up.
     */
    int request;
    Connection connection;

    static final int REQUEST_NONE = 0;
    static final int REQUEST_GET = 1;
    static final int REQUEST_QUIT = 2;

    static final int STATE_IDLE = 0;
    static final int STATE_CONNECTING = 2;
    static final int STATE_SENDING = 3;
    static final int STATE_READING = 4;
    static final int STATE_FAILED = 5;
    static final int STATE_DONE = 6;

    boolean aborted;

    /**
     * Copied from currentTime at each chunk, giving the time of the latest transfer activity.
     */
    static long lastTime;
    /**
     * Read here but never written in this class.
     */
    static long currentTime;

}

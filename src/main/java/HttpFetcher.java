/*
 * Runs HTTP or HTTPS requests on a background worker thread and keeps the response body for the
 * caller to collect. A caller calls submit, which stores the URL and optional form body in static
 * fields and sets command to 1. The worker polls every 100 ms, runs fetch, which posts the body if
 * there is one, then reads the reply in blocks. Progress shows in state (2 connecting, 3 sending,
 * 4 reading, 6 on a 200 reply, 5 on any other code, failure or abort) and in nbBytes and
 * totalBytes. The caller calls tick to drive the watchdog and takeResult once state reaches 5 or
 * 6.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

public final class HttpFetcher
implements Runnable {
    /**
     * Shared by every instance; tick replaces it with a fresh thread when the watchdog fires.
     */
    private static Thread worker;
    /**
     * The thread that is meant to keep looping; run compares against it so that a replaced worker
     * exits once its fetch returns.
     */
    private Thread current;
    private static long timeout = 0;;
    private static String url;
    private static byte[] postData = null;
    public int command = 0;
    public int state;
    public Connection connection = null;
    public boolean aborted;
    /**
     * True from the start of fetch until its finally block; abort checks it to decide whether
     * reset may clear the shared fields.
     */
    public boolean busy;
    /**
     * Milliseconds left before tick aborts; 0 means the watchdog is idle.
     */
    private static long watchdogLeft = 0;
    private static byte data[] = null;
    /**
     * Bytes sent or received so far, against an expected total that is -1 when the server gives no
     * length.
     */
    public static int nbBytes;
    public static int totalBytes;

    public HttpFetcher() {
        this.state = 0;
        worker = new Thread(this);
        current = worker;
        worker.start();
    }
    
    /**
     * Arms the watchdog, clears the previous result and sets state 1; command is written last so
     * that the polling worker finds url and postData already in place.
     */
    public final void submit(String url,byte postData[]) {
        this.connection=null;
        watchdogLeft = timeout;
        totalBytes = nbBytes = 0;
        state = 1;
        reset();
        HttpFetcher.url = url;
        HttpFetcher.postData = postData;
        command = 1;
    }

    public final void cancel() {
        command = 2;
    }

    /**
     * 0 leaves the watchdog off, because tick returns while watchdogLeft is 0.
     */
    public static void setTimeout(long ms) {
        timeout = ms;
    }

    /**
     * Drops the previous body and clears the abort flag and the byte count; System.gc asks the VM
     * to reclaim the old buffer.
     */
    private void reset() {
        data = null;
        aborted = false;
        nbBytes = 0;
        System.gc();
    }

    /**
     * The watchdog. With timeout 5000 and tick(1000) each frame, the fifth call reaches 0 and
     * aborts. Every block read or written resets watchdogLeft, so the limit applies between blocks,
     * not to the whole transfer.
     */
    public final void tick(long elapsed) {
        if (watchdogLeft == 0)
            return;
        watchdogLeft -= elapsed;
        if (watchdogLeft > 0)
            return;
        watchdogLeft = 0;
        abort();
        worker = null;
        // abort calls reset when no fetch is running, and reset clears aborted, so the flag is set
        // again here to mark the request as failed.
        aborted = true;
        state = 5;
        // The stuck worker's loop returns once fetch unwinds, as a fresh thread
        // replaces it.
        System.gc();
        worker = new Thread(this);
        current = worker;
        worker.start();
        return;
    }

    public final void abort() {
        aborted = true;
        try {
            if (connection != null)
                connection.close();
        } catch (Exception e) {
        }
        // During a fetch, reset is skipped so the worker's fields stay intact; the worker sees
        // aborted at its next block, throws, and ends with state 5.
        if (!busy) {
            reset();
        }
    }

    public final void run() {
        while (true) {
            switch (command) {
                case 0: {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    continue;
                }
                // command goes back to 0 before fetch so the loop does not rerun the same request;
                // a submit made during the fetch is picked up afterwards.
                case 1: {
                    aborted = false;
                    state = 2;
                    watchdogLeft = timeout;
                    command = 0;
                    this.fetch();
                    if (Thread.currentThread() != current) {
                        return;
                    }
                    continue;
                }
                // Ends this worker's loop, so its thread stops.
                case 2: {
                    command = 0;
                    return;
                }
                default: {
                    continue;
                }
            }
        }
    }

    /**
     * Hands over the body and clears the field, so a second call returns null until another read
     * completes.
     */
    public static byte[] takeResult() {
        byte result[] = data;
        data = null;
        return result;
    }

    private void fetch() {
        String url = HttpFetcher.url;
        this.busy = true;
        String fullUrl = "http://" + url;
        if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
            fullUrl = url;
        }
        state = 2;
        Connection conn = null;
        InputStream iStrm = null;
        OutputStream oStrm = null;
        try {
            // 64 >> 4 is 4, so this clears only the bit with value 4 in MainCanvas.flagBits.
            MainCanvas.flagBits &= ~(64  >> 4);
            // HttpsConnection extends HttpConnection, so the later casts to HttpConnection hold
            // for both schemes.
            conn = fullUrl.startsWith("https:") ? (HttpsConnection) Connector.open(fullUrl) : (HttpConnection) Connector.open(fullUrl);
            this.connection = conn;
            // abort may have run while Connector.open was blocking, before connection was set, so
            // the flag is checked once the connection exists.
            if (aborted) {
                state = 5;
                throw new Exception("Aborted reading");
            }
            if (postData != null) {
                try {
                    ((HttpConnection) conn).setRequestMethod("POST");
                    ((HttpConnection) conn).setRequestProperty("Content-length", "" + postData.length);
                    ((HttpConnection) conn).setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    state = 3;
                    oStrm = ((HttpConnection) conn).openOutputStream();
                    DataOutputStream dStrm = new DataOutputStream(oStrm);
                    totalBytes=postData.length;
                    nbBytes = 0;
                    // The body goes out in blocks of at most 1024 bytes with a 50 ms pause after
                    // each; 2500 bytes go as 1024, 1024 and 452, and the watchdog is rearmed
                    // before every block.
                    if (totalBytes > 0) {
                        while (nbBytes < totalBytes) {
                            watchdogLeft = timeout;
                            int toWrite = totalBytes - nbBytes;
                            int blockSize = 1024;
                            if (toWrite < 1024) {
                                blockSize = toWrite;
                            }
                            dStrm.write(postData, nbBytes, blockSize);
                            nbBytes += blockSize;
                            if (aborted) {
                                throw new Exception("Aborted reading");
                            }
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        postData = null;
                    }
                    oStrm.flush();
                } catch (Exception e) {
                    // postData is dropped on failure too, and the exception is rethrown so that
                    // the outer catch sets state 5.
                    postData = null;
                    throw e;
                }
            }

            iStrm = ((HttpConnection) conn).openInputStream();
            // getLength returns -1 when the reply carries no length, which sends readBody down its
            // read-to-end path.
            totalBytes=(int)((HttpConnection) conn).getLength();            
            nbBytes = 0;
            
            this.readBody(iStrm);
            // The status code is checked only after the body has been read, so a non-200 reply
            // still leaves its body in data while state becomes 5.
            if (((HttpConnection) conn).getResponseCode() != 200  ) {
                state = 5;
            } else {
                state = 6;
            }
        } catch (Exception e) {
            state = 5;
        } finally {
            try {
                if (iStrm != null)
                    iStrm.close();
                if (conn != null) {
                    conn.close();
                    this.connection = null;
                }
                if (oStrm != null) {
                    oStrm.close();
                }
            } catch (Exception e) {
            }
            // Cleared in finally so that, after any outcome, abort may call reset again.
            busy = false;
        }
    }

    private final void readBody(InputStream strm)
    throws Exception {
        state = 4;
        data = null;
        int i;
        byte bytes[] = null;
        nbBytes = 0;
        // A positive length reads exactly that many bytes; a length of 0 or -1 takes the else
        // branch, which reads until end of stream.
        if ((i=totalBytes) > 0) {
           
                byte buffer[] = new byte[1024];
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                while (nbBytes < i) {
                    watchdogLeft = timeout;
                    int toRead = i - nbBytes;
                    int blockSize = 1024;
                    if (toRead < 1024) {
                        blockSize = toRead;
                    }
                    // read may return fewer bytes than asked, so nbBytes advances by the real
                    // count and the loop asks again for the rest; end of stream before the
                    // declared length fails the fetch.
                    int got = strm.read(buffer, 0, blockSize);
                    if (got == -1) {
                        throw new Exception("Incomplete response");
                    }
                    os.write(buffer, 0, got);
                    nbBytes += got;
                    if (aborted) {
                        throw new Exception("Aborted reading");
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        continue;
                    }
                }
                bytes = os.toByteArray();
            

        } else {
            byte buffer[] = new byte[512];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int got = 0;
            while (true) {
                watchdogLeft = timeout;
                // With no known length, nbBytes counts up while totalBytes keeps its value, and
                // the final count is taken from the collected array at end of stream.
                got = strm.read(buffer);
                if (got == -1) {
                    bytes = os.toByteArray();
                    nbBytes = bytes.length;
                    break;
                }
                os.write(buffer, 0, got);
                nbBytes += got;
                if (aborted) {
                    throw new Exception("Aborted reading");
                }
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    continue;
                }
            }            
        }
        // data is set only when the whole body has arrived; any exception above leaves it null
        // from its clearing at the start.
        data = bytes;        
    }
}

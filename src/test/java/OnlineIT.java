import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online account, stats and leaderboards against the stand-in service (stubs/server), started
 * in this JVM on a free loopback port that the JAD's OGC-Server-URL names. Each job is driven by keys
 * from the online menus, then the error paths. The game keeps its state in statics, so the tests run
 * in name order, as one player would use the menus; the service is read back through its requests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineIT {
    @BeforeClass
    public static void startAtTheOnlineAccountScreen() throws Exception {
        int port = StandInServer.start(0);
        GameHost.start("OGC-Server-URL: http://127.0.0.1:" + port + "/");
        GameHost.firstRun(GameHost.FIRE);
        assertEquals(50, MenuController.getScreen());
    }

    @AfterClass
    public static void stopTheService() {
        StandInServer.stop();
    }

    @Test
    public void a_forgotPasswordSendsTheTypedName() throws Exception {
        service("op=register&name=AAA&pw=AAAA&contact=a@b.c");
        GameHost.choose(529);
        assertEquals(55, MenuController.getScreen());
        GameHost.choose(550);
        type("AAA");
        confirm();
        GameHost.choose(551);
        awaitMessage(523); // the stand-in knows the name
        assertEquals(0, MainCanvas.menuIndex);
        GameHost.key(GameHost.FIRE);
        awaitMessage(519);
        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the online account screen", () -> MainCanvas.lastKey == -1 && MenuController.getScreen() == 50);
    }

    @Test
    public void b_wrongPasswordShowsTheServiceErrorCode() throws Exception {
        GameHost.choose(530);
        dismiss(435); // no name and password
        GameHost.choose(525);
        type("AAA");
        confirm();
        GameHost.choose(526);
        type("AAAB");
        confirm();
        GameHost.choose(530);
        awaitMessage(433);
        assertEquals(3001, MainCanvas.menuIndex);
        assertEquals(530, MainCanvas.hoverIndex);
        assertShows(454); // the text the error table gives 3001
        assertFalse(MainCanvas.connected);
        dismiss(433);
    }

    @Test
    public void c_malformedReplyIsATransportFailure() throws Exception {
        // A service that answers every request with a bare success: no session id, no profile.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", ex -> {
            byte[] body = "<r c=\"0\"></r>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bare.start();
        String url = MainCanvas.serverUrl;
        MainCanvas.serverUrl = "http://127.0.0.1:" + bare.getAddress().getPort() + "/";
        try {
            GameHost.choose(530);
            awaitMessage(433);
        } finally {
            MainCanvas.serverUrl = url;
            bare.stop(0);
        }
        assertEquals(-1, MainCanvas.menuIndex);
        assertEquals(432, MainCanvas.hoverIndex);
        assertFalse(MainCanvas.connected);
        dismiss(433);
    }

    @Test
    public void d_registerChecksEachFieldThenCreatesTheAccount() throws Exception {
        GameHost.choose(527);
        assertEquals(33, MenuController.getScreen());
        GameHost.choose(512);
        dismiss(440); // no e-mail
        GameHost.choose(503);
        type("AB");
        GameHost.key(GameHost.FIRE);
        dismiss(438); // a name needs 3 characters; the field stays open
        type("ABC");
        confirm();
        GameHost.choose(504);
        type("ABC");
        GameHost.key(GameHost.FIRE);
        dismiss(439); // a password needs 4
        type("ABCD");
        confirm();
        GameHost.choose(511);
        type("A@B");
        GameHost.key(GameHost.FIRE);
        dismiss(437); // an e-mail needs 4
        type("A@B.C");
        confirm();
        GameHost.choose(512);
        awaitMessage(428);
        GameHost.key(GameHost.SOFT_LEFT);
        awaitMessage(523);
        assertEquals(0, MainCanvas.menuIndex);
        assertTrue(service("op=login&name=ABC&pw=ABCD").contains("<s k=\"user_email\" v=\"A%40B.C\"/>"));
        // Registered: the offer to log in is declined, back to the online account screen.
        GameHost.key(GameHost.FIRE);
        awaitMessage(522);
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitUntil("the online account screen", () -> MainCanvas.lastKey == -1 && MenuController.getScreen() == 50);
    }

    @Test
    public void e_loginMergesServerStatsAndUploadsStatsAndScores() throws Exception {
        String sid = session("ABC", "ABCD");
        // Stat 35 holds when each achievement was earned: the 13th was earned on another device.
        service("op=stats&sid=" + sid + "&s2=5&s7=900&s35=0,0,0,0,0,0,0,0,0,0,0,0,1700000000,0,0,0,0");
        MainCanvas.playStats[0] = 2; // a counter (stat 2): added to the server's
        MainCanvas.playStats[4] = 1200; // a best (stat 7, board 7): the larger one kept
        GameHost.choose(530);
        awaitMessage(523);
        assertEquals(0, MainCanvas.menuIndex);
        assertTrue(MainCanvas.connected);
        assertShows(442); // logged in
        assertEquals(1, MainCanvas.achievementFlags[12]);
        String profile = service("op=profile&sid=" + session("ABC", "ABCD"));
        assertTrue(profile, profile.contains("<p k=\"2\" v=\"7\"/>") && profile.contains("<p k=\"7\" v=\"1200\"/>"));
        assertTrue(service("op=rows&file=33_7&start=0&count=10").contains("f1=\"1200\" f4=\"ABC\""));
        // Uploaded, the local counters start again from 0.
        assertEquals(0, MainCanvas.playStats[0]);
        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the title menu", () -> MainCanvas.lastKey == -1 && MenuController.getScreen() == 0);
    }

    @Test
    public void f_profileMergesAndUploadsAgain() throws Exception {
        GameHost.choose(101);
        assertEquals(30, MenuController.getScreen());
        MainCanvas.playStats[0] = 3;
        GameHost.choose(500);
        awaitMessage(523);
        assertEquals(0, MainCanvas.menuIndex);
        String profile = service("op=profile&sid=" + session("ABC", "ABCD"));
        assertTrue(profile, profile.contains("<p k=\"2\" v=\"10\"/>"));
        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the title menu", () -> MainCanvas.lastKey == -1 && MenuController.getScreen() == 0);
    }

    @Test
    public void g_leaderboardsAreDownloadedAndShownInPages() throws Exception {
        String other = session("ZZZ", "ZZZZ");
        service("op=score&sid=" + other + "&board=7&score=1500");
        service("op=score&sid=" + other + "&board=34&score=80");
        GameHost.choose(101);
        GameHost.choose(501);
        awaitMessage(523);
        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the leaderboards", () -> MainCanvas.lastKey == -1 && MenuController.getScreen() == 35);
        String board7 = MainCanvas.menuLabels[0];
        assertTrue(board7, board7.startsWith("1. ZZZ\n") && board7.contains("1500\n2. ABC\n") && board7.endsWith("1200"));
        assertTrue(MainCanvas.menuLabels[3], MainCanvas.menuLabels[3].startsWith("1. ZZZ\n") && MainCanvas.menuLabels[3].contains("80"));
        int page = MenuController.selectedIndex[35];
        GameHost.key(GameHost.RIGHT);
        assertEquals(page + 1, MenuController.selectedIndex[35]);
    }

    @Test
    public void h_logoutEndsTheSession() throws Exception {
        // No menu entry queues the logout flow {0, 2} (startSettings has no caller): started directly,
        // then message 429 as every menu start shows it, so that the menu polls for the worker's end.
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitForState(80);
        MainCanvas.startSettings();
        MainCanvas.lastKey = 429;
        awaitMessage(523);
        assertEquals(0, MainCanvas.menuIndex);
        assertFalse(MainCanvas.connected);
        GameHost.key(GameHost.FIRE);
        GameHost.waitUntil("the title menu", () -> MainCanvas.lastKey == -1 && MenuController.getScreen() == 0);
    }

    @Test
    public void i_serverDownShowsTheTransportErrorAndTheGameGoesOn() throws Exception {
        StandInServer.stop();
        GameHost.choose(101);
        GameHost.choose(500); // not connected: the login screen
        assertEquals(32, MenuController.getScreen());
        GameHost.choose(513);
        awaitMessage(433);
        assertEquals(-1, MainCanvas.menuIndex);
        assertEquals(432, MainCanvas.hoverIndex);
        assertShows(448); // the transport error
        dismiss(433);
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitUntil("the title menu", () -> MenuController.getScreen() == 0);
        GameHost.choose(100); // on to the stage choice
        assertEquals(25, MenuController.getScreen());
    }

    /** Registers (if new) and logs in through the service's own requests; returns the session id. */
    private static String session(String name, String pw) throws Exception {
        service("op=register&name=" + name + "&pw=" + pw);
        String reply = service("op=login&name=" + name + "&pw=" + pw);
        int at = reply.indexOf("<s k=\"session_id\" v=\"") + 21;
        return reply.substring(at, reply.indexOf('"', at));
    }

    /** Sends one request (game 33) to the stand-in and returns its reply. */
    private static String service(String form) throws Exception {
        Map<String, String> q = new HashMap<String, String>();
        q.put("game", "33");
        for (String pair : form.split("&"))
            q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        synchronized (StandInServer.class) {
            return StandInServer.answer(q);
        }
    }

    /**
     * Makes the open TextInput field hold text (upper case and signs): left back to the first cell,
     * then each character stepped to down or up through the field's table, whichever is shorter
     * (from a blank cell down starts at the first entry, up at the last); right moves on.
     */
    private static void type(String text) throws InterruptedException {
        GameHost.waitUntil("the text field", () -> MainCanvas.enemyCount == 114 && MainCanvas.currentForm != null);
        TextInput field = MainCanvas.currentForm;
        while (field.cursor > 0)
            GameHost.key(GameHost.LEFT);
        for (int i = 0; i < text.length(); i++) {
            if (i > 0)
                GameHost.key(GameHost.RIGHT);
            int n = field.charset.length;
            int to = new String(field.charset).indexOf(text.charAt(i));
            assertTrue("'" + text.charAt(i) + "' in the field's table", to >= 0);
            int down = field.charIndex == -1 ? to + 1 : (to - field.charIndex + n) % n;
            int up = field.charIndex == -1 ? n - to : (field.charIndex - to + n) % n;
            for (int k = Math.min(down, up); k > 0; k--)
                GameHost.key(down <= up ? GameHost.DOWN : GameHost.UP);
        }
        assertEquals(text, field.text);
    }

    /** Confirms the field and waits for the menu it was opened from. */
    private static void confirm() throws InterruptedException {
        GameHost.key(GameHost.FIRE);
        GameHost.waitForState(80);
    }

    private static void awaitMessage(final int id) throws InterruptedException {
        GameHost.waitUntil("message " + id, () -> MainCanvas.lastKey == id);
        GameHost.frames(5);
    }

    /** The message showing holds the text of message detail, the variable the code filled for it. */
    private static void assertShows(int detail) {
        StringBuilder shown = new StringBuilder(), part = new StringBuilder();
        for (short c : MainCanvas.getPage(MainCanvas.lastKey))
            shown.append((char) c);
        for (short c : MainCanvas.getPage(detail))
            part.append((char) c);
        assertTrue("message " + MainCanvas.lastKey + " shows " + detail, shown.indexOf(part.toString()) >= 0);
    }

    private static void dismiss(int id) throws InterruptedException {
        awaitMessage(id);
        GameHost.key(GameHost.SOFT_RIGHT);
        assertEquals(-1, MainCanvas.lastKey);
    }
}

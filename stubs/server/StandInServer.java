/*
 * Stand-in for the online sign-in, stats and leaderboard service that stubs/ApiClient.java talks
 * to. Not part of the game: a small HTTP server on 127.0.0.1 that keeps users, sessions, stats and
 * best scores in memory (lost when it stops) and answers each op from them.
 * Request: form-encoded POST op=NAME&game=33&... (any path). Reply (always HTTP 200):
 *   <r c="code" m="message"> <s k=".." v=".."/> <i k=".." v=".."/> <p k="statKey" v=".."/> <e f0=".." .../> </r>
 * with every attribute value form-encoded (UTF-8). Codes other than 0 are entries of the game's
 * error table; which text each shows is not known, so the choice below is this stand-in's own.
 * Run: java StandInServer PORT (then OGC-Server-URL: http://127.0.0.1:PORT/); tests: start/stop.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {
	static final int BAD_REQUEST = 2000;   // unknown op, missing or malformed parameter
	static final int NO_SUCH_USER = 3000;  // login / forgot password: name (or email) not registered
	static final int WRONG_PASSWORD = 3001;
	static final int NAME_TAKEN = 3002;    // register: the name exists
	static final int NO_SESSION = 3003;    // session id missing, unknown or logged out

	static final class User {
		String id, name, password, email;
		final Map<String, String> stats = new LinkedHashMap<String, String>();
	}

	private static HttpServer server;
	private static Map<String, User> users;                   // by name
	private static Map<String, String> sessions;              // session id -> name
	private static Map<String, Map<String, Integer>> boards;  // "game_board" -> name -> best score
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		int port = start(Integer.parseInt(args[0]));
		System.out.println("StandInServer listening on http://127.0.0.1:" + port + "/");
	}

	/** Starts with empty data on 127.0.0.1:port (0 picks a free port); returns the port. */
	public static synchronized int start(int port) throws IOException {
		stop();
		users = new HashMap<String, User>();
		sessions = new HashMap<String, String>();
		boards = new HashMap<String, Map<String, Integer>>();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StandInServer::exchange);
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void exchange(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) != -1; )
			body.write(buf, 0, n);
		String form = body.size() > 0 ? body.toString("UTF-8") : ex.getRequestURI().getRawQuery();
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : (form == null ? "" : form).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String reply;
		synchronized (StandInServer.class) {
			try {
				reply = answer(q);
			} catch (RuntimeException e) { // a missing or malformed parameter
				reply = reply(BAD_REQUEST, "bad request", "");
			}
		}
		byte[] out = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	static String answer(Map<String, String> q) throws UnsupportedEncodingException {
		String op = String.valueOf(q.get("op"));
		User user;
		switch (op) {
			case "connect":
			case "init":
				return reply(0, "", "");
			case "register": {
				String name = need(q, "name");
				if (users.containsKey(name))
					return reply(NAME_TAKEN, "name taken", "");
				user = new User();
				user.id = String.valueOf(users.size() + 1);
				user.name = name;
				user.password = need(q, "pw");
				user.email = q.containsKey("contact") ? q.get("contact") : "";
				user.stats.put("35", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
				user.stats.put("4", "0000:00:00");
				users.put(name, user);
				return reply(0, "", s("user_id", user.id));
			}
			case "login": {
				if ((user = users.get(need(q, "name"))) == null)
					return reply(NO_SUCH_USER, "no such user", "");
				if (!user.password.equals(need(q, "pw")))
					return reply(WRONG_PASSWORD, "wrong password", "");
				String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				sessions.put(sid, user.name);
				return reply(0, "", s("session_id", sid) + s("user_id", user.id) + s("leaderboard_cdn", "boards/")
						+ s("user_email", user.email) + profile(user));
			}
			case "logout":
				sessions.remove(String.valueOf(q.get("sid")));
				return reply(0, "", "");
			case "forgot": {
				String name = need(q, "name");
				for (User u : users.values())
					if (u.name.equals(name) || u.email.equalsIgnoreCase(name))
						return reply(0, "", ""); // the stand-in sends no mail
				return reply(NO_SUCH_USER, "no such user", "");
			}
			case "profile":
				if ((user = session(q)) == null)
					return reply(NO_SESSION, "not signed in", "");
				return reply(0, "", profile(user));
			case "stats": // overwrites each stat sent as s<key>=value
				if ((user = session(q)) == null)
					return reply(NO_SESSION, "not signed in", "");
				for (Map.Entry<String, String> e : q.entrySet())
					if (e.getKey().matches("s[0-9]+"))
						user.stats.put(String.valueOf(Integer.parseInt(e.getKey().substring(1))), e.getValue());
				return reply(0, "", "");
			case "score": { // keeps the best score per user and board
				if ((user = session(q)) == null)
					return reply(NO_SESSION, "not signed in", "");
				int score = Integer.parseInt(need(q, "score"));
				Map<String, Integer> board = boards.computeIfAbsent(boardFile(q), k -> new HashMap<String, Integer>());
				board.merge(user.name, score, Math::max);
				return reply(0, "", "");
			}
			case "board": { // with a sid (the lite call) the session must be valid
				if (q.containsKey("sid") && session(q) == null)
					return reply(NO_SESSION, "not signed in", "");
				String file = boardFile(q);
				int total = boards.containsKey(file) ? boards.get(file).size() : 0;
				return reply(0, "", s("current_cdn", file) + i("current_record_length", 11) + i("current_total_records", total));
			}
			case "rows": { // ranked best first, ties by name; ranks are 1, 2, 3 ...
				List<Map.Entry<String, Integer>> ranked = new ArrayList<Map.Entry<String, Integer>>();
				if (boards.containsKey(need(q, "file")))
					ranked.addAll(boards.get(q.get("file")).entrySet());
				ranked.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey()) : Integer.compare(b.getValue(), a.getValue()));
				int start = Math.max(0, Integer.parseInt(need(q, "start")));
				int end = Math.min(ranked.size(), start + Math.max(0, Integer.parseInt(need(q, "count"))));
				StringBuilder rows = new StringBuilder();
				for (int r = start; r < end; r++) {
					rows.append("<e f0=\"").append(r + 1).append("\" f1=\"").append(ranked.get(r).getValue())
							.append("\" f4=\"").append(enc(ranked.get(r).getKey())).append('"');
					if (r == 0) // the first row starts a new table and gives its row count
						rows.append(" f9=\"1\" f10=\"").append(end - start).append('"');
					rows.append("/>");
				}
				return reply(0, "", rows.toString());
			}
			default:
				return reply(BAD_REQUEST, "unknown op " + op, "");
		}
	}

	private static User session(Map<String, String> q) {
		String name = sessions.get(String.valueOf(q.get("sid")));
		return name == null ? null : users.get(name);
	}

	private static String boardFile(Map<String, String> q) {
		return Integer.parseInt(need(q, "game")) + "_" + Integer.parseInt(need(q, "board"));
	}

	private static String need(Map<String, String> q, String key) {
		String v = q.get(key);
		if (v == null || v.length() == 0)
			throw new IllegalArgumentException(key);
		return v;
	}

	private static String profile(User user) throws UnsupportedEncodingException {
		StringBuilder p = new StringBuilder();
		for (Map.Entry<String, String> e : user.stats.entrySet())
			p.append("<p k=\"").append(e.getKey()).append("\" v=\"").append(enc(e.getValue())).append("\"/>");
		return p.toString();
	}

	private static String s(String key, String value) throws UnsupportedEncodingException {
		return "<s k=\"" + key + "\" v=\"" + enc(value) + "\"/>";
	}

	private static String i(String key, int value) {
		return "<i k=\"" + key + "\" v=\"" + value + "\"/>";
	}

	private static String reply(int code, String message, String body) throws UnsupportedEncodingException {
		return "<r c=\"" + code + "\" m=\"" + enc(message) + "\">" + body + "</r>";
	}

	private static String enc(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}
}

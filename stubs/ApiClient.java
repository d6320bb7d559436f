/*
 * Stand-in for the online service's client library (sign-in, stats and leaderboards), which no
 * file of the game holds. Only the members MainCanvas calls. Each request is a form-encoded POST
 * (op=NAME&game=33&...) sent through the canvas's HTTP worker (MainCanvas.httpFetcher) to the JAD
 * property OGC-Server-URL (MainCanvas.serverUrl); the reply is read with XmlTokenizer:
 *   <r c="code" m="message"> <s k="key" v="string"/> <i k="key" v="int"/>
 *   <p k="statKey" v="value"/> (into profile_info) <e f0=".." ... f10=".."/> (a leaderboard row) </r>
 * Attribute values are form-encoded (UTF-8, %XX, '+' for space) like the request.
 * The listener's handleResponse gets (requestId, returnCode, message, data) on the calling thread
 * before the method returns: 0 success, -1 transport failure or a reply of the wrong shape, any
 * other code as the service sent it. Stand-in server: stubs/server/StandInServer.java.
 */
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ApiClient {
	/** Set by the canvas once initialize is queued; cleared by the canvas on a failed reply. */
	public static boolean ready;
	/** Set after a transport failure so the rest of the run fails at once; tick clears it. */
	public static boolean cancelled;
	/** Sent with login; the platform name the device reports. */
	public static String deviceId = System.getProperty("microedition.platform");

	public boolean busy;
	public MainCanvas listener;
	/** 1-based position of the next leaderboard row: start + 1 before a download, rank + 1 after each row. */
	public int currentPage;
	public int maxPage;

	public final void connect() {
		call(11, "op=connect");
	}

	public final void initialize() {
		call(100, "op=init");
	}

	public final void disconnect() {
		busy = false;
	}

	public final void login(String name, String pw, int game, String device, String client, boolean withProfile) {
		call(1, "op=login&game=" + game + "&name=" + enc(name) + "&pw=" + enc(pw) + "&device=" + enc(device) + "&client=" + enc(client));
	}

	public final void logout(String sid, int game) {
		call(2, "op=logout&game=" + game + "&sid=" + enc(sid));
	}

	public final void registerUser(int game, String name, String pw, String contact, String device, String role) {
		call(3, "op=register&game=" + game + "&name=" + enc(name) + "&pw=" + enc(pw) + "&contact=" + enc(contact) + "&device=" + enc(device) + "&role=" + enc(role));
	}

	public final void forgotPassword(int game, String name, String lang) {
		call(4, "op=forgot&game=" + game + "&name=" + enc(name) + "&lang=" + enc(lang));
	}

	public final void modifyAccount(String sid, int game, String name, String pw, String contact, String stamp) {
		call(5, "op=modify&game=" + game + "&sid=" + enc(sid) + "&name=" + enc(name) + "&pw=" + enc(pw) + "&contact=" + enc(contact) + "&stamp=" + enc(stamp));
	}

	public final void postScore(String sid, int game, int board, int score, String extra) {
		call(6, "op=score&game=" + game + "&sid=" + enc(sid) + "&board=" + board + "&score=" + score + "&extra=" + enc(extra));
	}

	/** stats[0] holds the keys, stats[1] the values; each goes out as s<key>=value. */
	public final void submitStats(String sid, int game, String[][] stats, boolean merge) {
		StringBuffer body = new StringBuffer("op=stats&game=" + game + "&sid=" + enc(sid));
		for (int i = 0; i < stats[0].length; i++)
			body.append("&s").append(enc(stats[0][i])).append('=').append(enc(stats[1][i]));
		call(7, body.toString());
	}

	public final void getLeaderboardLite(String sid, int game, int board, int perChunk) {
		call(8, "op=board&game=" + game + "&sid=" + enc(sid) + "&board=" + board);
	}

	public final void getLeaderboardNoAuth(int game, int board, String filter) {
		call(9, "op=board&game=" + game + "&board=" + board);
	}

	/** cdn and recordLength say where the real service keeps its board files; the stand-in serves rows itself. */
	public final void downloadFileRange(String cdn, String file, int recordLength, int start, int count) {
		currentPage = start + 1;
		call(10, "op=rows&file=" + enc(file) + "&start=" + start + "&count=" + count);
	}

	public final void downloadRange(String file, int recordLength, int start, int count) {
		currentPage = start + 1;
		call(14, "op=rows&file=" + enc(file) + "&start=" + start + "&count=" + count);
	}

	public final void getRelations(String sid, int game, String filter) {
		call(12, "op=relations&game=" + game + "&sid=" + enc(sid) + "&filter=" + enc(filter));
	}

	public final void getUserProfileData(String sid, int game) {
		call(13, "op=profile&game=" + game + "&sid=" + enc(sid));
	}

	public final void setPage(String rank) {
		currentPage = Integer.parseInt(rank) + 1;
	}

	/** Sends one request and hands the reply to the listener; handleResponse runs outside the try. */
	private void call(int id, String body) {
		busy = true;
		int code = -1;
		String message = null;
		Hashtable data = new Hashtable();
		try {
			String url = MainCanvas.serverUrl;
			byte[] got;
			if (!cancelled && url != null && (got = fetch(url.trim(), body.getBytes("UTF-8"))) != null) {
				String reply = new String(got, "UTF-8");
				Vector rows = new Vector();
				Hashtable profile = null;
				XmlTokenizer xml = new XmlTokenizer(reply, reply.length());
				int rc = -1;
				while (xml.nextToken()) {
					if (xml.tokenType != 1)
						continue;
					String k = dec(xml.getAttribute("k"));
					String v = dec(xml.getAttribute("v"));
					if (xml.tagName.equals("r")) {
						rc = Integer.parseInt(xml.getAttribute("c"));
						message = dec(xml.getAttribute("m"));
					} else if (xml.tagName.equals("s")) {
						data.put(k, v);
					} else if (xml.tagName.equals("i")) {
						data.put(k, new Integer(Integer.parseInt(v)));
					} else if (xml.tagName.equals("p")) {
						if (profile == null)
							data.put("profile_info", profile = new Hashtable());
						profile.put(new Integer(Integer.parseInt(k)), v);
					} else if (xml.tagName.equals("e")) {
						String[] row = new String[11];
						for (int f = 0; f < 11; f++) {
							String s = dec(xml.getAttribute("f" + f));
							row[f] = s.length() == 0 ? null : s;
						}
						rows.addElement(row);
					}
				}
				if (id == 10 || id == 14)
					data.put("leaderboard", rows);
				if (rc > 0 || (rc == 0 && shapeOk(id, data)))
					code = rc;
			}
		} catch (Exception e) {
			code = -1;
		}
		if (code == -1)
			cancelled = true;
		listener.handleResponse(id, code, message, code == 0 ? data : null);
	}

	/**
	 * Waits for one request as MainCanvas.httpRequest does (30 s watchdog, isTouch aborts), but on
	 * the calling thread alone: only the run loop advances and draws the game. The body of an HTTP
	 * 200 reply, else null.
	 */
	private static byte[] fetch(String url, byte[] body) throws InterruptedException {
		HttpFetcher http = MainCanvas.httpFetcher;
		http.submit(url, body);
		HttpFetcher.setTimeout(30000L);
		for (long last = System.currentTimeMillis(), now; http.state != 6 && http.state != 5; last = now) {
			if (MainCanvas.isTouch) {
				http.abort();
				return null;
			}
			Thread.sleep(50L);
			http.tick((now = System.currentTimeMillis()) - last);
		}
		return http.state == 6 ? HttpFetcher.takeResult() : null;
	}

	/** The keys the canvas reads from each reply, in the form it reads them. */
	private static boolean shapeOk(int id, Hashtable d) {
		switch (id) {
			case 1:
				if (!(d.get("session_id") instanceof String && d.get("user_id") instanceof String
						&& d.get("leaderboard_cdn") instanceof String && d.get("user_email") instanceof String))
					return false;
				// fall through: login also carries profile_info
			case 13: {
				Hashtable p = (Hashtable) d.get("profile_info");
				if (p == null)
					return false;
				// 35 is 2 to 17 comma-separated longs; 4, when present, is DDDD:HH:MM.
				String t = (String) p.get(new Integer(35));
				int commas = 0;
				for (int i = 0; t != null && i < t.length(); i++)
					if (t.charAt(i) == ',')
						commas++;
				String time = (String) p.get(new Integer(4));
				return commas > 0 && commas < 17 && (time == null || (time.length() == 10 && time.charAt(4) == ':' && time.charAt(7) == ':'));
			}
			case 8:
			case 9:
				return d.get("current_cdn") instanceof String && d.get("current_record_length") instanceof Integer
						&& d.get("current_total_records") instanceof Integer;
			case 10:
			case 14: {
				Vector rows = (Vector) d.get("leaderboard");
				for (int i = 0; i < rows.size(); i++) {
					String[] row = (String[]) rows.elementAt(i);
					if (row[0] == null || row[1] == null || row[4] == null)
						return false;
					Integer.parseInt(row[0]);
					Integer.parseInt(row[1]);
				}
				return true;
			}
		}
		return true;
	}

	/** Form-encodes s as UTF-8; null becomes "". */
	private static String enc(String s) {
		if (s == null)
			return "";
		StringBuffer out = new StringBuffer();
		try {
			byte[] b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				int c = b[i] & 0xff;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*')
					out.append((char) c);
				else if (c == ' ')
					out.append('+');
				else
					out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		} catch (Exception e) {
		}
		return out.toString();
	}

	/** Reverses enc. */
	private static String dec(String s) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				out.write(' ');
			else if (c == '%') {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				out.write(c);
		}
		return new String(out.toByteArray(), "UTF-8");
	}
}

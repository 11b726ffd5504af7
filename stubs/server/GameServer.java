/*
 * A stand-in for the game's real server, which can't be had. It listens on 127.0.0.1, reads a
 * world file (format at the top of stubs/world.txt), answers every request the client sends from
 * that world and the request's arguments, logs one line per request and per push, and turns
 * lines typed on standard input into pushes.
 *   java -cp target/classes server.GameServer stubs/world.txt [port]   (port: -Dport, else 5555)
 *
 * Wire format (the client's Protocol follows it). Numbers big-endian, u8/u16 unsigned;
 * string = u16 byte length + UTF-8 bytes (null is sent as length 0).
 *  request:       int length-of-rest, u16 id, u8 slot, args
 *  reply or push: int length-of-rest, u16 id, u8 status (0 ok, 1 unknown), u8 slot (echoed; 0 in pushes), data
 *  On connect the server pushes id 0 with int sessionId. A reply goes to the oldest open request of its id.
 *  args: the send call's arguments after (target, id): int 4 bytes, byte/boolean 1, String string,
 *   null nothing, Vector of Cell u16 n + n ints, ListEntry int count, u16 key (0xffff none), u16 nA + nA {u16 id, u8 count},
 *   u16 nC + nC {u16 id, u8 count, u8 checked}. The slot form send(target, slot, id, 6 ints) puts slot in the header.
 *  1 TEXTS(int id) -> int id, u16 n, n strings ("<id>.<i>")   2 IMAGE(int id) -> int id, PNG bytes
 *  3 MENU(int type) -> string header, string footer, u16 n, n {string title, u16 len, screen description}
 *  4 CONTENT(int type, int arg) -> string
 * Item list: u16 n, n {u16 id, string text, u8 count (signed), u16 max}; checked list adds u8 checked.
 * ListEntry (readEntry flags f1..f7, each part present when its flag is set, in this order):
 *  f1 int id, string name, string description, u16 imageId (65535 none), u16 fallback  f2 int count, u8 kind
 *  f3 string title, string summary  f4 u16 key  f5 u16 freePoints, item list A
 *  f6 u16 pendingPoints, checked list C, item list B  f7 u8 n, n {u8 statId, int value}
 * Message list: u16 n, n {[f1] int id, [f2] string name, [f3] string text, [f4] u16 key};
 *  readRecords: u16 n, n {[f1] int count, [f2] u16 key, [f3] string text}
 * Cell list: u16 n, n {[f1] int id, [f2] int code + u16 key, [f3] u16 key, [f4] int count, [f5] string name, [f6] string text}
 * List of lines: u16 n, n {[f1] int id, [f2] u16 key, [f3] string name, [f4] string text}
 * Actor record, 30 bytes: int id, u16 x, u16 y, u8 w, u8 h, u16 spriteKey, u16 overlayKey, int messageId,
 *  u8 solid, u8 status, u8 kind, int statusCode, u8 direction, int data.
 * 0xf21c -> int session, u16 x, u16 y, u16 sprite, u16 overlay, u8 flag, u16 messageId, int recordId, u16 speed,
 *  u16 spare, string mapName.  0xf211/0xf212 args: int session, x, y, w, h, mode. 0xf211 -> h rows of w tiles
 *  {u16 base, u16 overlay, u16 speed (0 blocked)}; 0xf212 -> records of the actors in the rect.
 * Pushes: 0xf214 record, 0xf215 int id, 0xf219 records, 0x1000 int id + u16 sprite, 0xf21a int id, u16 sprite,
 *  u16 overlay, u8 status, int code, 0xf21b int id + int data, 62313/62308 empty.
 * Screen description: u8 form, u16 type, then 1 int owner, 2 int code, 3 int code + string + u8 autoSend,
 *  4 int code + int owner + u8 fromTemplate, 5 int owner + string address, 6 actor record, 7 four strings,
 *  8 int code + int width + int height, 9 nothing, 10 int recordId + u8 n + n layout bytes,
 *  11 ListEntry (f1..f6) + u8 n + n layout bytes, 12 int other side's id.
 * Other replies are written in answer() below, one case per request id.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
	static final Map<Integer, String> SIGS = new HashMap<>();
	static {
		for (String g : ("z:15 62336 62596;nissei:25;in:60;iiiiii:61969 61970;iiz:4 61994 62337 62386 62387"
			+ " 62418 62434 62678 62682 62685 62773 62774;iib:62075 62076 62680 62722;e:62145;iiiz:62147 62354;vv:62306;"
			+ "iz:1 2 3 61980 62016 62032 62049 62149 62150 62189 62209 62309 62310 62341 62353 62420 62433 62449 62465 62673 62675"
			+ " 62676 62681 62686 62752 62771").split(";"))
			for (String id : g.substring(g.indexOf(':') + 1).split(" ")) SIGS.put(Integer.valueOf(id), g.substring(0, g.indexOf(':')));
	}

	/** Reply data: i an int, s a u16, b a u8, str a string, as the wire format above. */
	static class Out extends ByteArrayOutputStream {
		Out i(int v) { s(v >> 16); return s(v); }
		Out s(int v) { b(v >> 8); return b(v); }
		Out b(int v) { write(v); return this; }
		Out raw(byte[] x) { write(x, 0, x.length); return this; }
		Out str(String t) { byte[] x = (t == null ? "" : t).getBytes(UTF_8); return s(x.length).raw(x); }
	}

	/** A world line: the words before the first '|', and the texts after each '|'. */
	static class Line {
		String[] words, texts;
		Line(String line) {
			int p = line.indexOf('|');
			words = (p < 0 ? line : line.substring(0, p)).trim().split("\\s+");
			texts = p < 0 ? new String[0] : line.substring(p + 1).split("\\|", -1);
			for (int i = 0; i < texts.length; i++) texts[i] = texts[i].trim();
		}
		int n(int i) { return Integer.decode(words[i]); }
		String t(int i) { return i < texts.length ? texts[i] : ""; }
		int[] ints(int from) {
			int[] a = new int[words.length - from];
			for (int i = 0; i < a.length; i++) a[i] = n(from + i);
			return a;
		}
	}

	static class Item {
		int id, count, max, checked;
		String text;
		Item copy() { Item c = new Item(); c.id = id; c.count = count; c.max = max; c.checked = checked; c.text = text; return c; }
	}

	static class Entry {
		int count, id, kind, key, image = 0xffff, fallback = 0xffff, free, pending;
		String name, desc, title, summary, text;
		List<Item> a = new ArrayList<>(), b = new ArrayList<>(), c = new ArrayList<>();
		List<int[]> stats = new ArrayList<>();
		Map<Integer, String> notes = new HashMap<>();
		List<Line> rows = new ArrayList<>(), items = new ArrayList<>();
	}

	final List<String> log = new ArrayList<>();
	final List<Socket> sockets = new CopyOnWriteArrayList<>();
	final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();
	final ServerSocket server;

	int session, mapW, mapH, detail, budget, extra, panel;
	int[] hero = new int[8];
	String mapName;
	final List<String> rows = new ArrayList<>();
	final Map<Character, int[]> legend = new HashMap<>();
	final Map<Integer, int[]> actors = new LinkedHashMap<>();
	final Map<Integer, Entry> entries = new LinkedHashMap<>();
	final List<int[]> records = new ArrayList<>(), offers = new ArrayList<>();
	final Map<Integer, List<Line>> messages = new HashMap<>(), recipients = new HashMap<>(), menus = new HashMap<>();
	final Map<Integer, Line> screens = new HashMap<>();
	final Map<String, String> texts = new HashMap<>();
	final Map<Integer, int[]> images = new HashMap<>();

	public GameServer(String worldFile, int port) throws IOException {
		Entry e = null;
		List<Line> menu = null;
		for (String line : Files.readAllLines(Paths.get(worldFile), UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			Line l = new Line(line);
			switch (l.words[0]) {
				case "session": session = l.n(1); break;
				case "map": mapW = l.n(1); mapH = l.n(2); mapName = l.t(0); break;
				case "tile": legend.put(l.words[1].charAt(0), l.ints(2)); break;
				case "tiles": rows.add(l.words[1]); break;
				case "hero": hero = l.ints(1); break;
				case "actor": actors.put(l.n(1), l.ints(1)); break;
				case "entry":
					e = new Entry();
					e.count = l.n(1); e.id = l.n(2); e.kind = l.n(3); e.key = l.n(4); e.image = l.n(5); e.fallback = l.n(6);
					e.free = l.n(7); e.pending = l.n(8);
					e.name = l.t(0); e.desc = l.t(1); e.title = l.t(2); e.summary = l.t(3); e.text = l.t(4);
					entries.put(e.count, e);
					break;
				case "a": case "b": case "c":
					Item i = new Item();
					i.id = l.n(1); i.count = l.n(2); i.max = l.n(3); i.checked = l.words.length > 4 ? l.n(4) : 0; i.text = l.t(0);
					(l.words[0].equals("a") ? e.a : l.words[0].equals("b") ? e.b : e.c).add(i);
					break;
				case "stat": for (int k = 1; k + 1 < l.words.length; k += 2) e.stats.add(new int[] {l.n(k), l.n(k + 1)}); break;
				case "note": e.notes.put(l.n(1), l.t(0)); break;
				case "row": e.rows.add(l); break;
				case "item": e.items.add(l); break;
				case "detail": detail = l.n(1); break;
				case "budget": budget = l.n(1); break;
				case "extra": extra = l.n(1); break;
				case "panel": panel = l.n(1); break;
				case "record": records.add(l.ints(1)); break;
				case "offer": offers.add(l.ints(1)); break;
				case "message":
					messages.computeIfAbsent(l.n(1), k -> new ArrayList<>()).add(l);
					texts.put("62310 " + l.n(2), l.t(1));
					break;
				case "recipient": recipients.computeIfAbsent(l.n(1), k -> new ArrayList<>()).add(l); break;
				case "text": texts.put(l.n(1) + " " + l.n(2), l.t(0)); break;
				case "content": texts.put("4 " + l.n(1), l.t(0)); break;
				case "image":
					String[] d = l.words[2].split("x");
					images.put(l.n(1), new int[] {Integer.parseInt(d[0]), Integer.parseInt(d[1])});
					break;
				case "menu": menus.put(l.n(1), menu = new ArrayList<>()); menu.add(l); break;
				case "open": menu.add(l); break;
				case "screen": screens.put(l.n(1), l); break;
				default: throw new IOException("world file: unknown line: " + line);
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port() { return server.getLocalPort(); }

	public void start() {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					sockets.add(s);
					Thread c = new Thread(() -> serve(s));
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		try {
			server.close();
			for (Socket s : sockets) s.close();
		} catch (IOException e) {
		}
	}

	public List<String> log() {
		synchronized (log) { return new ArrayList<>(log); }
	}

	void log(String line) {
		synchronized (log) { log.add(line); }
		System.out.println(line);
	}

	void serve(Socket s) {
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			log("push 0 [" + session + "]");
			send(out, 0, 0, 0, new Out().i(session).toByteArray());
			clients.add(out);
			while (true) {
				byte[] f = new byte[in.readInt()];
				in.readFully(f);
				ByteBuffer r = ByteBuffer.wrap(f);
				int id = r.getShort() & 0xffff, slot = r.get();
				List<Object> x = decode(id, r.slice());
				log(id + " slot=" + slot + " " + (x == null ? "[" + r.remaining() + " bytes]" : x));
				byte[] d = null;
				try {
					if (x != null) d = answer(id, x);
				} catch (RuntimeException | IOException e) {
					log(id + " failed: " + e);
				}
				send(out, id, d == null ? 1 : 0, slot, d == null ? new byte[0] : d);
			}
		} catch (IOException e) {
		} finally {
			clients.remove(out);
			sockets.remove(s);
			try { s.close(); } catch (IOException e) { }
		}
	}

	static void send(DataOutputStream out, int id, int status, int slot, byte[] d) throws IOException {
		synchronized (out) {
			out.writeInt(4 + d.length);
			out.writeShort(id);
			out.writeByte(status);
			out.writeByte(slot);
			out.write(d);
			out.flush();
		}
	}

	/** Decodes a request's arguments by its signature; 'n' is a byte or an int, whichever fits. */
	static List<Object> decode(int id, ByteBuffer r) {
		String sig = SIGS.get(id);
		if (sig == null) return null;
		for (String s : new String[] {sig.replace('n', 'i'), sig.replace('n', 'b')}) {
			try {
				return args(s, r.duplicate());
			} catch (RuntimeException e) {
			}
		}
		return null;
	}

	static List<Object> args(String sig, ByteBuffer r) {
		List<Object> out = new ArrayList<>();
		for (char c : sig.toCharArray()) {
			if (c == 'i') out.add(r.getInt());
			else if (c == 'b') out.add((int) r.get());
			else if (c == 'z') out.add(r.get() != 0);
			else if (c == 's') {
				byte[] x = new byte[r.getShort() & 0xffff];
				r.get(x);
				out.add(new String(x, UTF_8));
			} else if (c == 'v') {
				List<Integer> v = new ArrayList<>();
				for (int n = r.getShort() & 0xffff; n > 0; n--) v.add(r.getInt());
				out.add(v);
			} else out.add(Arrays.asList(r.getInt(), r.getShort() & 0xffff, counts(r, false), counts(r, true)));
		}
		if (r.hasRemaining()) throw new IllegalArgumentException();
		return out;
	}

	static List<List<Integer>> counts(ByteBuffer r, boolean checked) {
		List<List<Integer>> l = new ArrayList<>();
		for (int n = r.getShort() & 0xffff; n > 0; n--)
			l.add(checked ? Arrays.asList(r.getShort() & 0xffff, (int) r.get(), r.get() & 0xff) : Arrays.asList(r.getShort() & 0xffff, (int) r.get()));
		return l;
	}

	static int arg(List<Object> x, int i) {
		return i < x.size() && x.get(i) instanceof Integer ? (Integer) x.get(i) : 0;
	}

	String text(int id, int arg) {
		return texts.getOrDefault(id + " " + arg, id + "." + arg);
	}

	synchronized byte[] answer(int id, List<Object> x) throws IOException {
		int a0 = arg(x, 0), a1 = arg(x, 1), a2 = arg(x, 2);
		Entry e;
		Out o = new Out();
		switch (id) {
			case 1:
				o.i(a0).s(16);
				for (int i = 0; i < 16; i++) o.str(a0 + "." + i);
				break;
			case 2:
				int[] d = images.getOrDefault(a0, new int[] {a0 == 0xa116 ? 64 : 16, 16});
				BufferedImage im = new BufferedImage(d[0], d[1], BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < d[1]; y++)
					for (int xx = 0; xx < d[0]; xx++) im.setRGB(xx, y, a0 * 0x9e3779b1 >>> 8);
				ImageIO.write(im, "png", o.i(a0));
				break;
			case 3:
				List<Line> m = menus.get(a0);
				if (m == null) return null;
				o.str(m.get(0).t(0)).str(m.get(0).t(1)).s(m.size() - 1);
				for (Line l : m.subList(1, m.size())) {
					byte[] s = screen(new Out(), l, 1, 1).toByteArray();
					o.str(l.t(0)).s(s.length).raw(s);
				}
				break;
			case 4: o.str(texts.getOrDefault("4 " + a0, a0 + "." + a1)); break;
			case 15:
				if ((e = entries.get(budget)) == null) return null;
				items(o.s(e.free), e.a, false);
				items(o.s(e.pending), e.c, false);
				break;
			case 25:
				int rid = 1, cnt = 1;
				for (int[] r : records) rid = Math.max(rid, r[0] + 1);
				for (int c : entries.keySet()) cnt = Math.max(cnt, c + 1);
				Entry src = entries.getOrDefault(budget, new Entry());
				e = new Entry();
				e.count = cnt; e.id = rid; e.kind = a0; e.key = (Integer) ((List<?>) x.get(4)).get(1);
				e.name = e.title = (String) x.get(2); e.summary = (String) x.get(3);
				for (Item i : src.a) e.a.add(i.copy());
				for (Item i : src.c) e.c.add(i.copy());
				e.stats = src.stats;
				apply(e, x.get(4));
				entries.put(cnt, e);
				records.add(new int[] {rid, session, cnt, e.key});
				o.i(session).i(0).i(0).s(extra).i(rid);
				break;
			case 60: o.i(a0).s(0).str(text(id, a0)); break;
			case 0xf211:
				for (int y = a2; y < a2 + arg(x, 4); y++)
					for (int c = a1; c < a1 + arg(x, 3); c++) {
						int[] t = y >= 0 && y < Math.min(mapH, rows.size()) && c >= 0 && c < Math.min(mapW, rows.get(y).length())
							? legend.get(rows.get(y).charAt(c)) : null;
						if (t == null) o.s(0xffff).s(0xffff).s(0);
						else o.s(t[0]).s(t[1]).s(t[2]);
					}
				break;
			case 0xf212:
				for (int[] a : actors.values())
					if (a[1] >= a1 && a[1] < a1 + arg(x, 3) && a[2] >= a2 && a[2] < a2 + arg(x, 4)) actor(o, a);
				break;
			case 0xf21c:
				o.i(session).s(hero[0]).s(hero[1]).s(hero[2]).s(hero[3]).b(hero[5]).s(hero[6]).i(hero[7]).s(hero[4]).s(0).str(mapName);
				break;
			case 61994: o.str(text(id, a0)); break;
			case 62016:
				List<Line> r = recipients.getOrDefault(a0, new ArrayList<>());
				o.i(a0).s(r.size());
				for (Line l : r) o.str(l.t(0)).str(l.t(1));
				break;
			case 62032:
				List<int[]> f = new ArrayList<>();
				for (int[] of : offers) if (of[0] == a0) f.add(of);
				o.s(f.size());
				for (int[] of : f) o.i(of[1]).s(of[2]);
				break;
			case 62145: if ((e = entries.get(((List<?>) x.get(0)).get(0))) != null) apply(e, x.get(0)); break;
			case 62147:
				e = entries.get(a1);
				String note = e == null ? null : e.notes.get(a2);
				o.i(0).i(a1).s(a2).str(note != null ? note : text(id, a2));
				break;
			case 62149:
				if ((e = entries.get(a0)) == null) return null;
				entry(o, e, "0111111");
				break;
			case 62150: case 62209:
				List<int[]> rs = new ArrayList<>();
				for (int[] rec : records) if (rec[id == 62150 ? 1 : 0] == a0) rs.add(rec);
				o.s(rs.size());
				for (int[] rec : rs) o.i(rec[2]).s(rec[3]);
				break;
			case 62189: case 62336: case 62337: case 62341: case 62596: case 62752: case 62771:
				o.str(text(id, a0));
				break;
			case 62309:
				List<Line> ms = messages.getOrDefault(a0, new ArrayList<>());
				o.i(a0).s(ms.size());
				for (Line l : ms) o.i(l.n(2)).s(l.n(3)).str(l.t(0));
				break;
			case 62386: case 62418:
				o.i(a1).str(text(id, a1));
				break;
			case 62310: case 62353: case 62420: case 62433: case 62449: case 62465:
				o.i(a0).str(text(id, a0));
				break;
			case 62354:
				Line l = screens.get(a0);
				if (l == null) return null;
				screen(o, l, 2, 0);
				break;
			case 62673:
				if ((e = entries.get(detail)) == null) return null;
				entry(o, e, "1100101").str(e.text);
				break;
			case 62675: case 62676:
				if ((e = entries.get(detail)) == null) return null;
				List<Line> ls = id == 62675 ? e.rows : e.items;
				o.s(ls.size());
				for (Line li : ls) o.i(li.n(1)).str(li.t(0));
				break;
			case 62682:
				if ((e = entries.get(detail)) != null) e.items.removeIf(li -> li.n(1) == a1);
				break;
			case 62722: o.b(panel); break;
			case 62049: case 62075: case 62076: case 62306: case 62387: case 62434: case 62678: case 62680: case 62681:
			case 62685: case 62686: case 62773: case 62774:
				break;
			default: return null;
		}
		return o.toByteArray();
	}

	/** Puts a sent ListEntry's A counts and C counts and checks into a world entry. */
	@SuppressWarnings("unchecked")
	static void apply(Entry e, Object sent) {
		List<Object> s = (List<Object>) sent;
		for (List<Integer> q : (List<List<Integer>>) s.get(2))
			for (Item i : e.a) if (i.id == q.get(0)) i.count = q.get(1);
		for (List<Integer> q : (List<List<Integer>>) s.get(3))
			for (Item i : e.c) if (i.id == q.get(0)) { i.count = q.get(1); i.checked = q.get(2); }
	}

	static void items(Out o, List<Item> l, boolean checked) {
		o.s(l.size());
		for (Item i : l) {
			o.s(i.id).str(i.text).b(i.count).s(i.max);
			if (checked) o.b(i.checked);
		}
	}

	static Out entry(Out o, Entry e, String f) {
		if (f.charAt(0) == '1') o.i(e.id).str(e.name).str(e.desc).s(e.image).s(e.fallback);
		if (f.charAt(1) == '1') o.i(e.count).b(e.kind);
		if (f.charAt(2) == '1') o.str(e.title).str(e.summary);
		if (f.charAt(3) == '1') o.s(e.key);
		if (f.charAt(4) == '1') items(o.s(e.free), e.a, false);
		if (f.charAt(5) == '1') {
			items(o.s(e.pending), e.c, true);
			items(o, e.b, false);
		}
		if (f.length() > 6 && f.charAt(6) == '1') {
			o.b(e.stats.size());
			for (int[] s : e.stats) o.b(s[0]).i(s[1]);
		}
		return o;
	}

	static Out actor(Out o, int[] a) {
		return o.i(a[0]).s(a[1]).s(a[2]).b(a[3]).b(a[4]).s(a[5]).s(a[6]).i(a[7]).b(a[8]).b(a[9]).b(a[10]).i(a[11]).b(a[12]).i(a[13]);
	}

	/** A screen description from a world line: form and type at word w, their numbers after, texts from t. */
	Out screen(Out o, Line l, int w, int t) {
		int f = l.n(w), k = w + 2;
		o.b(f).s(l.n(w + 1));
		switch (f) {
			case 1: case 2: case 12: o.i(l.n(k)); break;
			case 3: o.i(l.n(k)).str(l.t(t)).b(l.n(k + 1)); break;
			case 4: o.i(l.n(k)).i(l.n(k + 1)).b(l.n(k + 2)); break;
			case 5: o.i(l.n(k)).str(l.t(t)); break;
			case 6: actor(o, actors.get(l.n(k))); break;
			case 7: for (int i = 0; i < 4; i++) o.str(l.t(t + i)); break;
			case 8: o.i(l.n(k)).i(l.n(k + 1)).i(l.n(k + 2)); break;
			case 10: layout(o.i(l.n(k)), l, k + 1); break;
			case 11: layout(entry(o, entries.get(l.n(k)), "111111"), l, k + 1); break;
		}
		return o;
	}

	static Out layout(Out o, Line l, int k) {
		o.b(l.words.length - k);
		for (; k < l.words.length; k++) o.b(l.n(k));
		return o;
	}

	/** A console line: move, add, remove, update, change, data, actors, push or detail (see README). */
	public synchronized void command(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			int id = w.length > 1 ? Integer.decode(w[1]) : 0;
			int[] a = actors.get(id);
			Out o = new Out();
			switch (w[0]) {
				case "move": a[1] = Integer.decode(w[2]); a[2] = Integer.decode(w[3]); push(0xf214, actor(o, a)); break;
				case "add":
					int kind = Integer.decode(w[2]);
					a = new int[] {id, 0, 0, 1, 1, 0xffff, 0xffff, 0, kind == 4 ? 1 : 0, 0, kind, 0, 0, 0};
					for (int[] b : actors.values()) if (b[10] == kind) { a = b.clone(); break; }
					a[0] = id; a[1] = Integer.decode(w[3]); a[2] = Integer.decode(w[4]);
					actors.put(id, a);
					push(0xf214, actor(o, a));
					break;
				case "remove": actors.remove(id); push(0xf215, o.i(id)); break;
				case "update": a[5] = Integer.decode(w[2]); push(0x1000, o.i(id).s(a[5])); break;
				case "change":
					a[5] = Integer.decode(w[2]); a[6] = Integer.decode(w[3]); a[9] = Integer.decode(w[4]); a[11] = Integer.decode(w[5]);
					push(0xf21a, o.i(id).s(a[5]).s(a[6]).b(a[9]).i(a[11]));
					break;
				case "data": a[13] = Integer.decode(w[2]); push(0xf21b, o.i(id).i(a[13])); break;
				case "actors": for (int[] b : actors.values()) actor(o, b); push(0xf219, o); break;
				case "push": push(id, o); break;
				case "detail": detail = id; break;
				default: log("unknown command: " + line);
			}
		} catch (RuntimeException e) {
			log("bad command: " + line + " (" + e + ")");
		}
	}

	void push(int id, Out o) {
		byte[] d = o.toByteArray();
		log("push " + id + " [" + d.length + " bytes]");
		for (DataOutputStream out : clients) {
			try {
				send(out, id, 0, 0, d);
			} catch (IOException e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		GameServer s = new GameServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("port", 5555));
		s.start();
		System.out.println("stand-in server on 127.0.0.1:" + s.port());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null; ) if (!l.trim().isEmpty()) s.command(l);
		Thread.sleep(Long.MAX_VALUE);
	}
}

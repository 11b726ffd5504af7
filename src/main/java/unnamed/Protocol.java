/*
 * Opens a stream connection, starts a reader thread and exchanges length-prefixed frames. Each
 * request is written as a u16 id, a slot byte and typed arguments, and recorded in pending with
 * its target screen. Each incoming frame is matched by id to the oldest pending request and handed
 * to App.receive with that screen, or null for a push; frame id 0 instead gives the session id and
 * calls App.connected. The static readers decode big-endian numbers, u16-prefixed UTF-8 strings
 * and lists, advancing a ByteReader.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// The connection to the game server: frames out, a reader thread that hands replies and pushes to
// App, and the readers of reply data. The wire format is written down in stubs/server/GameServer.java.
public final class Protocol implements Runnable
{
	public static Protocol protocol;
	
	// The player's own id, given by the server on connect
	public int sessionId, ownerId;
	public boolean refreshPending;
	
	private final StreamConnection connection;
	private final DataInputStream in;
	private final DataOutputStream out;
	
	// Requests waiting for their reply: {Integer id, Screen target}, oldest first
	private final Vector pending = new Vector();
	
	public Protocol(String url) throws IOException
	{
		// If opening fails, the exception reaches the caller, protocol stays unset and no reader
		// starts.
		connection = (StreamConnection)Connector.open(url);
		in = connection.openDataInputStream();
		out = connection.openDataOutputStream();
		protocol = this;
		new Thread(this).start();
	}
	
	public void run()
	{
		try
		{
			while(true)
			{
				// A frame is an int length and that many bytes: u16 id, status byte, slot byte,
				// then the data handed on.
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				int id = readUnsignedShort(frame, 0);
				byte[] data = new byte[frame.length - 4];
				System.arraycopy(frame, 4, data, 0, data.length);
				// The connect frame's first int becomes both sessionId and ownerId; it matches no
				// request.
				if(id == 0)
				{
					sessionId = ownerId = readInt(data, 0);
					App.app.connected();
					continue;
				}
				Object[] request = null;
				synchronized(this)
				{
					// The scan runs oldest first, so two requests with the same id are answered in
					// send order.
					for(int i = 0; i < pending.size() && request == null; i++)
					{
						Object[] p = (Object[])pending.elementAt(i);
						if(((Integer)p[0]).intValue() == id)
						{
							request = p;
						}
					}
				}
				// With no match the target is null and App routes the frame as a push.
				App.app.receive(request == null ? null : (Screen)request[1], frame[2], frame[3], id, data);
				// The entry goes only after the screen has handled its reply, so waits stays true
				// during handling; with no match, pending holds no null and is left as it was.
				pending.removeElement(request);
			}
		}
		catch(IOException e)
		{
			// Any read failure, end of stream included, ends the thread and is reported to App.
			App.app.closed(e);
		}
	}
	
	// True while a request sent for the screen awaits its reply
	synchronized boolean waits(Screen s)
	{
		for(int i = 0; i < pending.size(); i++) if(((Object[])pending.elementAt(i))[1] == s) return true;
		return false;
	}
	
	public void flush()
	{
		try
		{
			out.flush();
		}
		catch(IOException e)
		{
			App.app.closed(e);
		}
	}
	
	// Writes one request frame; args are Integer, Byte, Boolean, String, Vector of Cell, ListEntry or null
	private synchronized void write(Screen target, byte slot, int id, Object[] args)
	{
		// Recorded under the same lock the reader takes to match replies.
		pending.addElement(new Object[] {new Integer(id), target});
		try
		{
			// The body is built in a buffer first, so its length can go out ahead of it.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(buffer);
			d.writeShort(id);
			d.writeByte(slot);
			for(int i = 0; i < args.length; i++)
			{
				Object a = args[i];
				// Integer takes 4 bytes, Byte and Boolean 1, String a u16 length and its bytes; a
				// null argument writes nothing.
				if(a instanceof Integer) d.writeInt(((Integer)a).intValue());
				else if(a instanceof Byte) d.writeByte(((Byte)a).byteValue());
				else if(a instanceof Boolean) d.writeBoolean(((Boolean)a).booleanValue());
				else if(a instanceof String) writeString(d, (String)a);
				else if(a instanceof Vector)
				{
					Vector v = (Vector)a;
					// A u16 count, then the int id of each element, which must be a Message.
					d.writeShort(v.size());
					for(int j = 0; j < v.size(); j++) d.writeInt(((Message)v.elementAt(j)).id);
				}
				else if(a instanceof ListEntry)
				{
					ListEntry e = (ListEntry)a;
					d.writeInt(e.count);
					// No key goes out as 0xffff, which readKey turns back into null.
					d.writeShort(e.key == null ? 0xffff : e.key.intValue());
					// Point items go without marks and shop items with them; detail items are not
					// written.
					writeItems(d, e.pointItems, false);
					writeItems(d, e.shopItems, true);
				}
			}
			out.writeInt(buffer.size());
			out.write(buffer.toByteArray());
		}
		catch(IOException e)
		{
			App.app.closed(e);
		}
		// Flushed even after a failed write; a failing flush is reported again.
		flush();
	}
	
	private static void writeString(DataOutputStream d, String s) throws IOException
	{
		// A null string goes out as length 0; the length counts UTF-8 bytes, so "é" gives 2.
		byte[] b = s == null ? new byte[0] : s.getBytes("UTF-8");
		d.writeShort(b.length);
		d.write(b);
	}
	
	private static void writeItems(DataOutputStream d, Item[] items, boolean checked) throws IOException
	{
		d.writeShort(items == null ? 0 : items.length);
		for(int i = 0; items != null && i < items.length; i++)
		{
			d.writeShort(items[i].id);
			// Only the low byte of count is written: 300 goes out as 44.
			d.writeByte(items[i].count);
			if(checked) d.writeBoolean(items[i].checked);
		}
	}
	
	private static Integer i(int v) { return new Integer(v); }
	private static Boolean b(boolean v) { return new Boolean(v); }
	
	/**
	 * Each overload writes slot 0 and its values in parameter order: send(t, 3, type, true) gives
	 * a body of 2 + 1 + 4 + 1 = 8 bytes.
	 */
	public void send(Screen t, int id, int a, boolean f) { write(t, (byte)0, id, new Object[] {i(a), b(f)}); }
	public void send(Screen t, int id, int a, int c, boolean f) { write(t, (byte)0, id, new Object[] {i(a), i(c), b(f)}); }
	public void send(Screen t, int id, int a, int c, int d, boolean f) { write(t, (byte)0, id, new Object[] {i(a), i(c), i(d), b(f)}); }
	public void send(Screen t, int id, int a, int c, byte v) { write(t, (byte)0, id, new Object[] {i(a), i(c), new Byte(v)}); }
	public void send(Screen t, int id, int a, byte v) { write(t, (byte)0, id, new Object[] {i(a), new Byte(v)}); }
	public void send(Screen t, int id, Object a, boolean f) { write(t, (byte)0, id, new Object[] {a, b(f)}); }
	public void send(Screen t, int id, Vector a, Vector c) { write(t, (byte)0, id, new Object[] {a, c}); }
	public void send(Screen t, int id, ListEntry e) { write(t, (byte)0, id, new Object[] {e}); }
	
	public void send(Screen t, int id, int kind, int code, String title, String summary, ListEntry e, int count)
	{
		write(t, (byte)0, id, new Object[] {i(kind), i(code), title, summary, e, i(count)});
	}
	
	public void send(Screen t, byte slot, int id, int session, int x, int y, int w, int h, int mode)
	{
		// The only overload that names a slot; six ints follow it.
		write(t, slot, id, new Object[] {i(session), i(x), i(y), i(w), i(h), i(mode)});
	}
	
	// Readers of reply data
	
	public static int readInt(byte[] d, int off)
	{
		// Big-endian and signed: bytes ff ff ff fe read as -2.
		return (d[off] << 24) | ((d[off + 1] & 0xff) << 16) | ((d[off + 2] & 0xff) << 8) | (d[off + 3] & 0xff);
	}
	
	public static int readShort(byte[] d, int off)
	{
		// Narrowing sign-extends: ff fe gives -2, where readUnsignedShort gives 65534.
		return (short)readUnsignedShort(d, off);
	}
	
	public static int readUnsignedShort(byte[] d, int off)
	{
		return ((d[off] & 0xff) << 8) | (d[off + 1] & 0xff);
	}
	
	public static String readString(byte[] d, ByteReader r)
	{
		int n = readUnsignedShort(d, r.pos);
		// pos passes the length and the n bytes before decoding, so it ends just after the string;
		// if UTF-8 is unsupported, the platform encoding decodes it.
		r.pos += 2 + n;
		try
		{
			return new String(d, r.pos - n, n, "UTF-8");
		}
		catch(IOException e)
		{
			return new String(d, r.pos - n, n);
		}
	}
	
	private static int next(byte[] d, ByteReader r, int bytes)
	{
		r.pos += bytes;
		// One byte comes back signed, so 200 reads as -56; two bytes unsigned; four as a signed
		// int.
		return bytes == 1 ? d[r.pos - 1] : bytes == 2 ? readUnsignedShort(d, r.pos - 2) : readInt(d, r.pos - 4);
	}
	
	// A u16 image key, null for 0xffff (none)
	static Integer readKey(byte[] d, int off)
	{
		int k = readUnsignedShort(d, off);
		return k == 0xffff ? null : new Integer(k);
	}
	
	private static Integer key(byte[] d, ByteReader r)
	{
		r.pos += 2;
		return readKey(d, r.pos - 2);
	}
	
	private static Item[] readItems(byte[] d, ByteReader r, boolean checked)
	{
		// Per item: u16 id, text, a signed count byte, u16 max and, for the checked list, a mark
		// byte; refresh then builds the "text count/max" line.
		Item[] items = new Item[next(d, r, 2)];
		for(int i = 0; i < items.length; i++)
		{
			Item item = items[i] = new Item();
			item.id = next(d, r, 2);
			item.text = readString(d, r);
			item.count = next(d, r, 1);
			item.max = next(d, r, 2);
			item.checked = checked && next(d, r, 1) != 0;
			item.refresh();
		}
		return items;
	}
	
	public static ListEntry readEntry(byte[] d, ByteReader r, boolean head, boolean counted, 
		boolean titled, boolean keyed, boolean points, boolean checks, boolean stats)
	{
		ListEntry e = new ListEntry();
		// Groups are read in this fixed order, so the flags must match the reply's layout; one
		// wrong flag shifts every later field.
		if(head)
		{
			e.id = next(d, r, 4);
			e.name = readString(d, r);
			e.description = readString(d, r);
			// Always wrapped, so 0xffff stays 65535 here, unlike a key.
			e.imageId = new Integer(next(d, r, 2));
			e.fallback = next(d, r, 2);
		}
		if(counted)
		{
			e.count = next(d, r, 4);
			e.kind = next(d, r, 1);
		}
		if(titled)
		{
			e.title = readString(d, r);
			e.summary = readString(d, r);
		}
		if(keyed) e.key = key(d, r);
		if(points)
		{
			e.freePoints = next(d, r, 2);
			e.pointItems = readItems(d, r, false);
		}
		if(checks)
		{
			e.pendingPoints = next(d, r, 2);
			e.shopItems = readItems(d, r, true);
			e.detailItems = readItems(d, r, false);
		}
		if(stats)
		{
			// The count byte is signed, so 128 or more reads no stats; each stat id is masked to
			// 0..255.
			for(int n = next(d, r, 1); n > 0; n--)
			{
				e.stats.put(new Integer(next(d, r, 1) & 0xff), new Integer(next(d, r, 4)));
			}
		}
		// Builds each item's line and the detail lines from the amounts just read.
		e.reloadLines();
		return e;
	}
	
	// Message list: [id] int, [named] string, [texted] string, [keyed] u16 image key; max -1 reads all
	public static Vector readVector(byte[] d, ByteReader r, int max, boolean id, boolean named, 
		boolean texted, boolean keyed)
	{
		Vector v = new Vector();
		// max counts down, and -1 never reaches 0, so all are read; with max 2 and n 5, pos stops
		// after the second element.
		for(int n = next(d, r, 2); n > 0 && max != 0; n--, max--)
		{
			Message m = new Message();
			// The id fills both id and count.
			if(id) m.id = m.count = next(d, r, 4);
			if(named) m.name = readString(d, r);
			if(texted) m.text = readString(d, r);
			if(keyed) m.key = key(d, r);
			v.addElement(m);
		}
		return v;
	}
	
	public static Vector readVector(byte[] d, int off, boolean id, boolean named, boolean texted)
	{
		return readVector(d, new ByteReader(off), -1, id, named, texted, false);
	}
	
	// Cell list: [id] int, [coded] int code and u16 key, [keyed] u16 key, [counted] int, [named] string, [texted] string
	public static Vector readVector(byte[] d, int off, boolean id, boolean coded, boolean keyed, 
		boolean counted, boolean named, boolean texted)
	{
		ByteReader r = new ByteReader(off);
		Vector v = new Vector();
		for(int n = next(d, r, 2); n > 0; n--)
		{
			Cell c = new Cell();
			if(id) c.id = next(d, r, 4);
			if(coded) c.code = next(d, r, 4);
			// A coded cell reads its u16 key even when keyed is false.
			if(coded || keyed) c.key = key(d, r);
			if(counted) c.count = next(d, r, 4);
			if(named) c.name = readString(d, r);
			if(texted) c.text = readString(d, r);
			v.addElement(c);
		}
		return v;
	}
	
	// Records: [counted] int count, [keyed] u16 key, [texted] string
	public static Vector readRecords(byte[] d, int off, boolean counted, boolean keyed, boolean texted)
	{
		ByteReader r = new ByteReader(off);
		Vector v = new Vector();
		for(int n = next(d, r, 2); n > 0; n--)
		{
			Message m = new Message();
			if(counted) m.count = next(d, r, 4);
			if(keyed) m.key = key(d, r);
			if(texted) m.text = readString(d, r);
			v.addElement(m);
		}
		return v;
	}
	
	// Lines: [id] int, [keyed] u16, [named] string, [texted] string; each element gives one line
	public static String[] readList(byte[] d, ByteReader r, boolean id, boolean keyed, boolean named, 
		boolean texted)
	{
		String[] lines = new String[next(d, r, 2)];
		for(int i = 0; i < lines.length; i++)
		{
			// The id starts the line in decimal and a key is skipped: id 7, name "Bow" and text
			// "x2" give "7Bow x2".
			String line = id ? String.valueOf(next(d, r, 4)) : "";
			if(keyed) next(d, r, 2);
			if(named) line += readString(d, r);
			if(texted) line += (line.length() > 0 ? " " : "") + readString(d, r);
			lines[i] = line;
		}
		return lines;
	}
}

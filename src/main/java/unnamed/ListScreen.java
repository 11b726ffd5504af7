/*
 * Lists the server's entries of this screen's type: until a header has arrived, preparing sends
 * request 3 for the type. The reply gives header, footer and a u16 count of titles, each followed
 * by a length-prefixed byte block. The titles become the content lines, and picking line i passes
 * block i to Screen.load with this screen.
 */
package unnamed;

import java.util.Vector;

// A list of entries from the server (header, footer, titles); the one picked opens through Screen.load
public class ListScreen extends ItemScreen
{
	public String header, footer;
	private final Vector descriptions = new Vector();
	
	public ListScreen(int type, Screen next)
	{
		super(type, next);
	}
	
	public void prepare()
	{
		super.prepare();
		if(header == null)
		{
			// With content null and the request pending, ItemScreen.isReady stays false until the
			// reply fills content.
			content = null;
			Protocol.protocol.send(this, 3, type, true);
		}
	}
	
	public void handleResponse(byte status, byte slot, int id, byte[] data)
	{
		super.handleResponse(status, slot, id, data);
		// Only a successful reply to request 3 carries the list; anything else is left to the base
		// class alone.
		if(status != 0 || id != 3) return;
		ByteReader r = new ByteReader(0);
		header = Protocol.readString(data, r);
		footer = Protocol.readString(data, r);
		// The count is read in place, so pos is moved past its two bytes by hand.
		String[] titles = new String[Protocol.readUnsignedShort(data, r.pos)];
		r.pos += 2;
		descriptions.removeAllElements();
		for(int i = 0; i < titles.length; i++)
		{
			titles[i] = Protocol.readString(data, r);
			// Each block is a u16 length and that many bytes, copied out so it outlives the reply
			// array.
			byte[] d = new byte[Protocol.readUnsignedShort(data, r.pos)];
			System.arraycopy(data, r.pos + 2, d, 0, d.length);
			r.pos += 2 + d.length;
			descriptions.addElement(d);
		}
		content = titles;
	}
	
	public void render()
	{
		super.render();
		App.app.fontBold.drawString(header, App.app.textX, App.app.textY - App.app.lineHeight - 2, 20);
		App.app.fontPlain.drawString(footer, App.app.textX, App.app.screenHeight - 2 * App.app.lineHeight - 2, 20);
		configure(0, -1, null, null);
	}
	
	public boolean isDirect()
	{
		return true;
	}
	
	public void handleAction(int index)
	{
		// An index past the stored blocks does nothing.
		if(index < descriptions.size()) Screen.load((byte[])descriptions.elementAt(index), this);
	}
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The base of every screen: its numbered texts and images, fetched by prepare and awaited by
// isReady, the keys it leaves to showMenu, and the drawing helpers the screens share
public class Screen
{
	public static Integer checkedImageId = new Integer(41258), uncheckedImageId = new Integer(41259);
	
	public int type;
	public Screen next;
	public int selected, selectedIndex, offset, topIndex, innerIndex, scrollOffset;
	// Set by App.register while a reply is awaited; the screen clears it when the reply has come
	public boolean busy;
	public Vector items;
	public Hashtable imageCache = App.app.images;
	
	// Rows a page of the selection holds
	private final int pageRows;
	// Image keys not loaded yet, image keys asked for, text ids needed
	private final Vector imageKeys = new Vector(), textIds = new Vector();
	private final Hashtable asked = new Hashtable();
	
	public Screen(int type, int n, Screen parent)
	{
		this.type = type;
		pageRows = n > 0 ? n : App.app.rowCount;
		next = parent;
		addText(type);
	}
	
	void addText(int id)
	{
		Integer i = new Integer(id);
		if(!textIds.contains(i)) textIds.addElement(i);
	}
	
	// Builds the screen a server description names and shows it; the layout is in the stand-in's header
	public static void load(byte[] data, Screen next)
	{
		ByteReader r = new ByteReader(3);
		int form = data[0], type = Protocol.readUnsignedShort(data, 1);
		Message owner = new Message();
		Screen s;
		switch(form)
		{
			case 1: owner.id = int4(data, r); s = new ServiceRequest(type, next, owner); break;
			case 2: s = new ServiceRequest(type, next, int4(data, r)); break;
			case 3: s = new ServiceRequest(type, next, int4(data, r), Protocol.readString(data, r), data[r.pos] != 0); break;
			case 4: s = new ServiceRequest(type, int4(data, r), next, owner, data[r.pos + 4] != 0); owner.id = int4(data, r); break;
			case 5: owner.id = int4(data, r); s = new ServiceRequest(owner, Protocol.readString(data, r), next); break;
			case 6: s = new ServiceRequest(next, new Actor(data, 3)); break;
			case 7: s = new ServiceRequest(next, Protocol.readString(data, r), Protocol.readString(data, r), 
				Protocol.readString(data, r), Protocol.readString(data, r)); break;
			case 8: s = new ServiceRequest(type, int4(data, r), next, int4(data, r), int4(data, r)); break;
			case 9: s = new DetailScreen(type, next); break;
			case 10: s = new InventoryPage(next, int4(data, r), bytes(data, r)); break;
			case 11: s = new InventoryPage(next, Protocol.readEntry(data, r, true, true, true, true, true, true, false), 
				null, bytes(data, r)); break;
			case 12: owner.id = int4(data, r); s = new ThreadListScreen(next, owner); break;
			default: return;
		}
		App.app.show(s);
	}
	
	private static int int4(byte[] d, ByteReader r)
	{
		r.pos += 4;
		return Protocol.readInt(d, r.pos - 4);
	}
	
	private static byte[] bytes(byte[] d, ByteReader r)
	{
		byte[] b = new byte[d[r.pos]];
		System.arraycopy(d, r.pos + 1, b, 0, b.length);
		r.pos += 1 + b.length;
		return b;
	}
	
	// Hooks the screens override
	
	// Asks for the texts and images still missing
	public void prepare()
	{
		for(int i = 0; i < textIds.size(); i++)
		{
			Object id = textIds.elementAt(i);
			if(App.app.texts.get(id) == null && App.app.askedTexts.put(id, id) == null)
			{
				Protocol.protocol.send(this, 1, ((Integer)id).intValue(), false);
			}
		}
		for(int i = imageKeys.size() - 1; i >= 0; i--)
		{
			if(loadImage((Integer)imageKeys.elementAt(i)) != null) imageKeys.removeElementAt(i);
		}
	}
	
	public boolean isReady()
	{
		for(int i = 0; i < textIds.size(); i++)
		{
			if(App.app.texts.get(textIds.elementAt(i)) == null) return false;
		}
		return imageKeys.size() == 0 && !busy;
	}
	
	// Stores texts and images; a failed request sends the user to getPanel
	public void handleResponse(byte status, byte slot, int id, byte[] data)
	{
		if(status != 0)
		{
			if(getPanel(id) != this) App.app.show(getPanel(id));
			return;
		}
		if(id == 1)
		{
			String[] t = new String[Protocol.readUnsignedShort(data, 4)];
			ByteReader r = new ByteReader(6);
			for(int i = 0; i < t.length; i++) t[i] = Protocol.readString(data, r);
			App.app.texts.put(new Integer(Protocol.readInt(data, 0)), t);
		}
		else if(id == 2)
		{
			Integer key = new Integer(Protocol.readInt(data, 0));
			imageCache.put(key, Image.createImage(data, 4, data.length - 4));
			imageKeys.removeElement(key);
			asked.remove(key);
		}
	}
	
	// The screen that receives the reply to a request
	public Screen targetFor(int id) { return this; }
	
	// The screen shown when a request fails
	public Screen getPanel(int id) { return next != null ? next : this; }
	
	public void render() { }
	
	// Keys arrive here from App as action numbers
	void key(int action) { handleAction(action); }
	
	public void handleAction(int action) { showMenu(action, 0, 0, false, false, false, false); }
	
	// The keys a screen leaves: 0 goes back to next, 2 and 3 move the selection over selCount rows,
	// 4 and 5 move the cursor (with touch) or scroll over scrollCount lines
	public void showMenu(int action, int selCount, int scrollCount, boolean touch, boolean b1, boolean b2, boolean b3)
	{
		switch(action)
		{
			case 0:
				if(next != null) App.app.show(next);
				return;
			case 2:
				if(selected > 0 && --selected < offset) offset = selected;
				innerIndex = scrollOffset = 0;
				return;
			case 3:
				if(selected < selCount - 1 && ++selected >= offset + pageRows) offset++;
				innerIndex = scrollOffset = 0;
				return;
			case 4:
				if(touch && innerIndex > 0 && --innerIndex < scrollOffset || !touch && scrollOffset > 0) scrollOffset--;
				return;
			case 5:
				if(scrollOffset < scrollCount - App.app.visibleRows) scrollOffset++;
				return;
		}
	}
	
	// Moves the cursor one row down, scrolling when it passes the rows left after reserved ones
	public void scrollBy(int reserved)
	{
		int rows = App.app.visibleRows - reserved;
		if(++innerIndex >= scrollOffset + rows) scrollOffset++;
	}
	
	// Texts
	
	public String label(int i) { return text(type, i); }
	
	// Text i of a screen type or text id, empty while not loaded
	String text(int id, int i)
	{
		String[] t = (String[])App.app.texts.get(new Integer(id));
		return t != null && i >= 0 && i < t.length ? t[i] : "";
	}
	
	// Soft keys: the texts of the two indices, -1 for none
	public void configure(int menu, int command, Object a, Object b)
	{
		App.app.leftKey = menu < 0 ? null : label(menu);
		App.app.rightKey = command < 0 ? null : label(command);
	}
	
	// Images
	
	public void addKey(Integer key)
	{
		if(key != null && !imageKeys.contains(key)) imageKeys.addElement(key);
	}
	
	// The cached image, asked for once while missing
	public Image loadImage(Integer key)
	{
		if(key == null) return null;
		Image image = (Image)imageCache.get(key);
		if(image == null && asked.put(key, key) == null) Protocol.protocol.send(this, 2, key.intValue(), false);
		return image;
	}
	
	// Lists
	
	public Message elementAt(Vector v, int i)
	{
		return v != null && i >= 0 && i < v.size() ? (Message)v.elementAt(i) : null;
	}
	
	public Message itemAt(int i) { return elementAt(items, i); }
	
	// Marks an element with a count, e.g. -1 for the one a screen was opened from
	public void replaceItem(int i, int v) { itemAt(i).count = v; }
	
	// Clears the screen before a frame is drawn
	public void reset()
	{
		App.app.graphics.setColor(0x102030);
		App.app.graphics.fillRect(0, 0, App.app.screenWidth, App.app.screenHeight);
	}
	
	// Keeps the selection inside a list of count rows
	public void setRows(int count, int pos, boolean first)
	{
		if(selected >= count) selected = count > 0 ? count - 1 : 0;
		if(offset > selected) offset = selected;
	}
	
	public void drawSelection(int x, int y)
	{
		int h = App.app.cellHeight + 2;
		App.app.graphics.setColor(0xffcc00);
		App.app.graphics.drawRect(x - h / 2, y - h / 2, h, h);
	}
	
	public static void ensureVisible(int y)
	{
		App.app.graphics.setColor(0x405070);
		App.app.graphics.fillRect(0, y, App.app.screenWidth, App.app.lineHeight);
	}
	
	// The list strip at the bottom: each element's image (its count when missing or marked), the selected one framed
	public void layoutList(Vector v, boolean images, boolean b1, boolean b2, boolean b3)
	{
		int y = App.app.screenHeight - 2 * App.app.lineHeight - 4, x = App.app.contentX;
		for(int i = topIndex; v != null && i < v.size() && i < topIndex + App.app.pageSize; i++, x += 20)
		{
			Message m = (Message)v.elementAt(i);
			Image image = images && m.count >= 0 ? loadImage(m.key) : null;
			if(image != null) App.app.drawImage(image, x, y, 20);
			else App.app.fontPlain.drawString(String.valueOf(m.count), x, y, 20);
			if(i == selectedIndex) drawSelection(x + 8, y + 8);
		}
	}
	
	// Draws head, then lines (from scrollOffset when scrolled) from the given row; returns the y after
	public int drawRows(int row, String[] head, String[] lines, boolean scrolled)
	{
		int y = App.app.contentY + row * App.app.lineHeight;
		for(int i = 0; head != null && i < head.length; i++, y += App.app.lineHeight)
		{
			App.app.fontBold.drawString(head[i], App.app.contentX, y, 20);
		}
		for(int i = scrolled ? scrollOffset : 0; lines != null && i < lines.length && y < App.app.screenHeight - 2 * App.app.lineHeight; i++, y += App.app.lineHeight)
		{
			App.app.fontPlain.drawString(lines[i], App.app.contentX, y, 20);
		}
		return y;
	}
	
	// An icon, a bar as long as the stat's value and the value; returns the x after
	public int drawRow(Integer icon, Integer bar, int stat, ListEntry entry, int x, int y)
	{
		Image image = loadImage(icon), barImage = loadImage(bar);
		App.app.drawImage(image, x, y, 20);
		x += image == null ? 0 : image.getWidth() + 2;
		int value = entry.stat(stat);
		if(barImage != null)
		{
			int w = Math.min(Math.max(value, 0), barImage.getWidth());
			App.app.graphics.drawRegion(barImage, 0, 0, w, barImage.getHeight(), 0, x, y, 20);
			x += barImage.getWidth();
		}
		return App.app.fontPlain.drawString(String.valueOf(value), x + 2, y, 20) + 6;
	}
	
	// A bar for stat value against max (plus extra when not -1) over its back image
	public void drawStat(ListEntry entry, int value, int max, int extra, int x, int y, Integer bar, Integer back, boolean showText)
	{
		Image backImage = loadImage(back), barImage = loadImage(bar);
		int v = entry.stat(value), m = entry.stat(max) + (extra < 0 ? 0 : entry.stat(extra));
		App.app.drawImage(backImage, x, y, 6);
		if(barImage != null && m > 0)
		{
			int w = barImage.getWidth() * Math.min(Math.max(v, 0), m) / m;
			App.app.graphics.drawRegion(barImage, 0, 0, w, barImage.getHeight(), 0, x, y, 6);
		}
		if(showText) App.app.fontPlain.drawString(v + "/" + m, x + (backImage == null ? 0 : backImage.getWidth()) + 2, y, 6);
	}
	
	// A scroll bar at the right edge for count rows of which visible show
	public void drawScrollBar(int count, int visible, int y, int h, boolean b)
	{
		if(count <= visible || count <= 0) return;
		Graphics g = App.app.graphics;
		int x = App.app.screenWidth - 4;
		g.setColor(0x404040);
		g.fillRect(x, y, 3, h);
		g.setColor(0xc0c0c0);
		g.fillRect(x, y + h * scrollOffset / count, 3, Math.max(2, h * visible / count));
	}
}

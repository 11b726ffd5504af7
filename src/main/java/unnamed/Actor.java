package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A thing on the map, read from the 30-byte actor record; right and bottom are exclusive tiles
public class Actor
{
	public int id, x, y, right, bottom, prevX, prevY, messageId, statusCode, direction, data;
	public Integer spriteKey, overlayKey;
	public boolean solid;
	public byte status, kind;
	private int px, py;

	public Actor(byte[] r, int off)
	{
		if (off < 0) return;
		id = Protocol.readInt(r, off);
		prevX = x = Protocol.readUnsignedShort(r, off + 4);
		prevY = y = Protocol.readUnsignedShort(r, off + 6);
		right = x + (r[off + 8] & 255);
		bottom = y + (r[off + 9] & 255);
		spriteKey = Protocol.readKey(r, off + 10);
		overlayKey = Protocol.readKey(r, off + 12);
		messageId = Protocol.readInt(r, off + 14);
		solid = r[off + 18] != 0;
		status = r[off + 19];
		kind = r[off + 20];
		statusCode = Protocol.readInt(r, off + 21);
		direction = r[off + 25] & 255;
		data = Protocol.readInt(r, off + 26);
	}

	// keeps the actors in drawing order, by ascending y
	public void placeIn(Vector actors, boolean resort)
	{
		if (!resort && actors.contains(this)) return;
		actors.removeElement(this);
		int i = 0;
		while (i < actors.size() && ((Actor)actors.elementAt(i)).y <= y) ++i;
		actors.insertElementAt(this, i);
	}

	public byte tick(long now, boolean animate)
	{
		return 0;
	}

	public boolean isStill()
	{
		return true;
	}

	// pixels still to go, along one axis, of a step d tiles long
	int lag(int d, long now)
	{
		return 0;
	}

	private boolean place(int viewX, int viewY, int originX, int originY, int endX, int endY, long now)
	{
		px = viewX + ((x - originX) << 4) - lag(x - prevX, now);
		py = viewY + ((y - originY) << 4) - lag(y - prevY, now);
		return x >= originX && x < endX && y >= originY && y < endY;
	}

	public void draw(Image img, Image overlay, int viewX, int viewY, int originX, int originY, int endX, int endY, long now)
	{
		if (!place(viewX, viewY, originX, originY, endX, endY, now)) return;
		// a still image covers the actor's own tiles: the first frame of a sprite strip
		if (img != null) App.app.graphics.drawRegion(img, 0, 0, Math.min(img.getWidth(), (right - x) << 4), Math.min(img.getHeight(), (bottom - y) << 4), 0, px, py, 20);
		App.app.drawImage(overlay, px, py, 20);
	}

	// frames in rows of five, a row per direction; the row is played while a step is under way
	public void draw(Sprite s, Image overlay, int viewX, int viewY, int originX, int originY, int endX, int endY, long now)
	{
		if (s != null && place(viewX, viewY, originX, originY, endX, endY, now))
		{
			s.setFrame((direction * 5 + (x != prevX || y != prevY ? (int)(now / 150 % 5) : 0)) % s.getFrameSequenceLength());
			s.setPosition(px, py);
			s.paint(App.app.graphics);
		}
		draw((Image)null, overlay, viewX, viewY, originX, originY, endX, endY, now);
	}

	public Integer readUpdate(byte[] r, boolean full)
	{
		spriteKey = Protocol.readKey(r, 4);
		if (full)
		{
			overlayKey = Protocol.readKey(r, 6);
			status = r[8];
			statusCode = Protocol.readInt(r, 9);
		}
		return spriteKey;
	}
}

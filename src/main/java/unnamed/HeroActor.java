package unnamed;

import java.util.Vector;

// An actor that walks: a timed step from prevX/prevY to x/y, and for the hero a queued route
public class HeroActor extends Actor
{
	public static long cacheDelay;
	private Vector path = new Vector();
	private long start;
	private short span, speed;

	// off -1: the 0xf21c reply of the player's own hero
	public HeroActor(byte[] r, int off)
	{
		super(r, off);
		if (off >= 0) return;
		id = Protocol.readInt(r, 0);
		right = 1 + (prevX = x = Protocol.readUnsignedShort(r, 4));
		bottom = 1 + (prevY = y = Protocol.readUnsignedShort(r, 6));
		spriteKey = Protocol.readKey(r, 8);
		overlayKey = Protocol.readKey(r, 10);
		kind = 1;
		speed = (short)Protocol.readUnsignedShort(r, 19);
	}

	// element 0 is the goal, the last element the next step
	public void setPath(Vector steps)
	{
		path = steps;
	}

	public PathNode takeStep()
	{
		int n = path.size() - 1;
		if (n < 0) return null;
		PathNode node = (PathNode)path.elementAt(n);
		path.removeElementAt(n);
		return node;
	}

	public PathNode firstStep()
	{
		return path.size() > 0 ? (PathNode)path.elementAt(0) : null;
	}

	public int queuedSteps()
	{
		return path.size();
	}

	public void clearPath(boolean full)
	{
		path.removeAllElements();
		if (!full) return;
		prevX = x;
		prevY = y;
	}

	// a queued step starts now; a following one starts where the last one ended
	public void stepTo(int x, int y, short speed, long now, boolean queued)
	{
		moveTo(x, y, speed > 0 ? speed : this.speed, queued ? now : start + span);
	}

	public void moveTo(int x, int y, short speed, long now)
	{
		direction = y > this.y ? 0 : y < this.y ? 3 : x < this.x ? 1 : 2;
		prevX = this.x;
		prevY = this.y;
		right += x - this.x;
		bottom += y - this.y;
		this.x = x;
		this.y = y;
		start = now;
		span = speed;
	}

	public void stop()
	{
		clearPath(true);
	}

	public boolean isMoving()
	{
		return x != prevX || y != prevY || path.size() > 0;
	}

	public boolean isNear(int x, int y)
	{
		return Math.abs(x - this.x) <= 1 && Math.abs(y - this.y) <= 1;
	}

	public byte tick(long now, boolean animate)
	{
		if (now < start + span && (x != prevX || y != prevY)) return 1;
		if (path.size() > 0) return 3;
		prevX = x;
		prevY = y;
		return 0;
	}

	public boolean isStill()
	{
		return !isMoving() && System.currentTimeMillis() - start - span > cacheDelay;
	}

	int lag(int d, long now)
	{
		long left = start + span - now;
		return left > 0 ? (int)((d << 4) * left / span) : 0;
	}
}

package unnamed;

// A route step or a requested map block (layer = its block slot)
public final class PathNode
{
	public int x, y, targetId = -1;
	public short speed;
	public PathNode parent;
	public byte layer;

	public PathNode(int x, int y, short speed, PathNode parent)
	{
		this.x = x;
		this.y = y;
		this.speed = speed;
		this.parent = parent;
	}
}

/*
 * Holds a view grid of tiles starting at originX/originY over a 3x3 area of blocks, each cols by
 * rows tiles, whose corner tile is loadedX/loadedY. shift moves the view and slides whole blocks
 * when the origin leaves range. rebuild refills the view and lists one PathNode, layer baseIndex
 * plus slot, per empty slot.
 */
package unnamed;

import java.util.Vector;

// The map tiles in view, composed from a 3x3 area of loaded blocks (slots 1..9, column by column)
public final class MapLayer
{
	public int originX, originY, loadedX, loadedY, baseIndex;
	public Vector tileLayers = new Vector();
	public Tile[][] tiles;
	private int cols, rows;

	public MapLayer(int bufCols, int bufRows, int tilesX, int tilesY, int baseIndex)
	{
		cols = bufCols;
		rows = bufRows;
		this.baseIndex = baseIndex;
		tiles = new Tile[tilesX][tilesY];
		// Index 0 stays unused; slots 1..9 all start empty.
		tileLayers.setSize(10);
	}

	public void rebuild(Vector nodes, Vector actors)
	{
		for(int c = 0; c < tiles.length; ++c)
			for(int r = 0; r < tiles[c].length; ++r)
			{
				// With cols 10 and rows 8, mx 25 and my 3 give slot 1 + 2*3 + 0 = 7 and tile
				// b[3][5].
				int mx = originX + c - loadedX, my = originY + r - loadedY;
				Tile[][] b;
				Tile t = null;
				if (mx >= 0 && my >= 0 && mx < 3 * cols && my < 3 * rows && (b = (Tile[][])tileLayers.elementAt(1 + mx / cols * 3 + my / rows)) != null)
					(t = b[my % rows][mx % cols]).state = (byte)(t.speed > 0 ? 1 : 0);
				tiles[c][r] = t;
			}

		for(int i = 0; i < actors.size(); ++i)
		{
			Actor a;
			// Tiles covered by each kind 2 actor get state 0, the same as a tile with speed 0.
			if ((a = (Actor)actors.elementAt(i)).kind == 2) markActor(a, (byte)0);
		}

		nodes.removeAllElements();
		for(int s = 1; s < 10; ++s)
			if (tileLayers.elementAt(s) == null)
			{
				PathNode n = new PathNode(0, 0, (short)0, null);
				n.layer = (byte)(baseIndex + s);
				nodes.addElement(n);
			}
	}

	public void shift(int dx, int dy)
	{
		originX += dx;
		originY += dy;
		// Each pass moves one whole block; after the origin passes right, move(1, 0) shifts
		// columns left and column 2 comes up empty.
		while (originX < loadedX) { loadedX -= cols; move(-1, 0); }
		while (originX > loadedX + cols) { loadedX += cols; move(1, 0); }
		while (originY < loadedY) { loadedY -= rows; move(0, -1); }
		while (originY > loadedY + rows) { loadedY += rows; move(0, 1); }
	}

	// slot (c, r) takes the block of slot (c + dc, r + dr), or none
	private void move(int dc, int dr)
	{
		Vector v = new Vector();
		v.setSize(10);
		for(int s = 0; s < 9; ++s)
		{
			int c = s / 3 + dc, r = s % 3 + dr;
			// Slot index 1 + c * 3 + r is column-major, matching the lookup in rebuild.
			if (c >= 0 && c < 3 && r >= 0 && r < 3) v.setElementAt(tileLayers.elementAt(1 + c * 3 + r), s + 1);
		}
		tileLayers = v;
	}

	public void markActor(Actor a, byte state)
	{
		for(int x = a.x; x < a.right; ++x)
			for(int y = a.y; y < a.bottom; ++y)
			{
				int c = x - originX, r = y - originY;
				// Tiles outside the view or over no loaded block are skipped.
				if (c >= 0 && r >= 0 && c < tiles.length && r < tiles[c].length && tiles[c][r] != null) tiles[c][r].state = state;
			}
	}

	public static PathNode findNode(Vector nodes, byte layer)
	{
		for(int i = 0; i < nodes.size(); ++i)
			if (((PathNode)nodes.elementAt(i)).layer == layer) return (PathNode)nodes.elementAt(i);
		return null;
	}
}

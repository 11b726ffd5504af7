/*
 * Shows a tile map centred on the hero, loads tiles and actors from the server in blocks, and
 * walks the hero along routes picked with an on-screen cursor. requestBlocks sends one tile
 * request per pending path node. Each tile reply (context 0xf211) fills a block slot and asks for
 * that block's actors (0xf212), and each actor reply removes its node. update ticks every actor
 * and, once a move ends, shifts the layer and requests fresh blocks. render draws tiles, actors
 * and cursor while holding the same monitor that guards actors and pathNodes. isReady turns true
 * only when no block is outstanding and the layer-25 area reply has arrived.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapScreen2 extends GameScreen
{
	/**
	 * The three image keys are registered in the constructor so their images are loaded, and
	 * pruneCache copies them into each new cache. defaultCommand runs when command 6 finds no
	 * route.
	 */
	private final Integer heroImageKey = new Integer(0xa108), pathImageKey = new Integer(0xa113), cursorImageKey = new Integer(0xa116), defaultCommand = new Integer(0x24);
	/**
	 * Fixed from the screen size at construction. One requested block is bufferCols by bufferRows
	 * tiles, and nine blocks at offsets of 0, 1 and 2 block widths cover 3*centerX+3 columns, more
	 * than the 2*centerX+1 shown.
	 */
	private final int bufferCols, bufferRows, tilesX, centerX, tilesY, centerY;
	private int viewX, viewY, viewWidth, viewHeight;
	/**
	 * layer has base index 0 and pendingLayer base 9, so replies for layer indexes 10 and up go to
	 * pendingLayer.
	 */
	private MapLayer layer, pendingLayer;
	/**
	 * Cleared when the hero reply is handled; set when the reply for layer 25 arrives.
	 */
	private boolean arrived;

	private HeroActor hero;
	/**
	 * pathNodes lists the block requests still outstanding; each node is removed when that block's
	 * actor reply arrives.
	 */
	private Vector actors = new Vector(), pathNodes = new Vector();
	/**
	 * targetX/targetY hold the hero's map position when a route was planned, and the layer is
	 * shifted by the hero's offset from it. The cursor is in view-tile coordinates.
	 */
	private int targetX, targetY, cursorX, cursorY;
	/**
	 * Set by cancelMove so the next update recentres the view once the hero has stopped.
	 */
	private boolean moving;
	private int frame;

	private String mapName;
	private long frameTime;
	/**
	 * Computed in update and read by render to decide whether to dismiss the screen.
	 */
	private boolean allIdle;
	private boolean waiting;

	public MapScreen2()
	{
		super(0x9008, -1, null);

		addKey(heroImageKey);
		addKey(pathImageKey);
		addKey(cursorImageKey);

		registerCommand(defaultCommand);

		// an odd tile count keeps the hero on a center tile
		int tx = App.app.screenWidth >> 4;
		// Example: a 128-pixel width gives 8 tiles, which is even, so 7. centerX is 3, viewWidth
		// 112 and viewX (128-112)>>1 = 4.
		if (tx - (tx >> 1 << 1) == 0) --tx;
		tilesX = tx;
		centerX = tilesX >> 1;
		viewWidth = tilesX << 4;

		// The top 11 pixels are kept for the title bar that render fills. For a height of 208,
		// (208-11)>>4 = 12, reduced to 11.
		int ty = (App.app.screenHeight - 11) >> 4;
		if (ty - (ty >> 1 << 1) == 0) --ty;
		tilesY = ty;
		centerY = tilesY >> 1;
		viewHeight = tilesY << 4;

		viewX = (App.app.screenWidth  - viewWidth)  >> 1;
		viewY = (App.app.screenHeight - viewHeight) >> 1;

		// Keeps the map view from overlapping the title bar.
		viewY = 11 > viewY ? 11 : viewY;

		bufferCols = centerX + 1;
		bufferRows = centerY + 1;
		layer = new MapLayer(bufferCols, bufferRows, tilesX, tilesY, 0);

		App.app.mapScreen = this;
	}

	// map state

	private Actor actorAt(int i) { return i >= 0 && i < actors.size() ? (Actor)actors.elementAt(i) : null; }

	/**
	 * Converts the cursor to map coordinates and returns the last listed actor whose half-open box
	 * [x,right) by [y,bottom) contains it, ignoring kinds 6 and 7.
	 */
	private Actor actorUnderCursor()
	{
		synchronized(this)
		{
			int mx = layer.originX + cursorX, my = layer.originY + cursorY;
			for(int i = actors.size() - 1; i >= 0; --i)
			{
				Actor actor;
				if ((actor = actorAt(i)).x <= mx && actor.right > mx && actor.y <= my && actor.bottom > my && actor.kind != 6 && actor.kind != 7)
					return actor;
			}
			return null;
		}
	}

	/**
	 * Tile-layer entries are copied as references, so both layers share the same block grids. The
	 * view grid is indexed [column][row].
	 */
	private void copyLayer(MapLayer dst, MapLayer src)
	{
		if (dst == null || src == null) return;

		dst.tileLayers.removeAllElements();
		for(int i = 0; i < src.tileLayers.size(); ++i)
			dst.tileLayers.addElement(src.tileLayers.elementAt(i));

		for(int c = 0; c < tilesX; ++c)
			for(int r = 0; r < tilesY; ++r)
				dst.tiles[c][r] = src.tiles[c][r];

		dst.loadedX = src.loadedX;
		dst.loadedY = src.loadedY;
		dst.originX = src.originX;
		dst.originY = src.originY;

		// Copying into the live layer also recentres the cursor, discards the pending layer and
		// rebuilds from the current nodes and actors.
		if (layer == dst)
		{
			cursorX = centerX;
			cursorY = centerY;
			pendingLayer = null;
			layer.rebuild(pathNodes, actors);
		}
	}

	// drops far actors and every cached image no longer in use
	private void pruneCache()
	{
		synchronized(this)
		{
			if (spriteCache != null) spriteCache.clear();

			// Because && binds tighter than ||, only kind-4 actors are dropped for lying left of
			// the loaded area. Actors of any kind are dropped past the right edge, above the top
			// or below the bottom.
			int engaged = 0, maxX = layer.loadedX + 3 * bufferCols, maxY = layer.loadedY + 3 * bufferRows;
			for(int i = actors.size() - 1; i >= 0; --i)
			{
				Actor actor;
				if ((actor = actorAt(i)).kind == 4 && actor.right < layer.loadedX && actor.x < layer.loadedX
				 || (actor.right > maxX && actor.x > maxX) || (actor.bottom < layer.loadedY && actor.y < layer.loadedY) || (actor.bottom > maxY && actor.y > maxY))
					actors.removeElementAt(i);
				else if (actor.kind == 2) ++engaged;
			}

			// 2000 ms per kind-2 actor, never less than 2000. For example, three such actors give
			// 6000.
			HeroActor.cacheDelay = engaged * 2000L;
			if (HeroActor.cacheDelay < 2000L) HeroActor.cacheDelay = 2000L;

			synchronized(cacheLock)
			{
				// A new table is swapped in and only images still referenced are copied over.
				// Everything else is dropped when old is cleared.
				Hashtable old = imageCache;
				imageCache = new Hashtable();

				// Slots 1 to 9 of tileLayers hold the nine blocks. Slot 0 is not examined, and
				// empty slots are skipped.
				for(int l = 0; l < 9; ++l)
				{
					Tile[][] tiles;
					if ((tiles = (Tile[][])layer.tileLayers.elementAt(l + 1)) == null) continue;

					for(int r = 0; r < bufferRows; ++r)
						for(int c = 0; c < bufferCols; ++c)
						{
							Object image;
							if (tiles[r][c].baseKey != null && imageCache.get(tiles[r][c].baseKey) == null)
								if ((image = old.get(tiles[r][c].baseKey)) != null)
									imageCache.put(tiles[r][c].baseKey, image);

							if (tiles[r][c].overlayKey != null && imageCache.get(tiles[r][c].overlayKey) == null)
								if ((image = old.get(tiles[r][c].overlayKey)) != null)
									imageCache.put(tiles[r][c].overlayKey, image);
						}
				}

				for(int i = 0; i < actors.size(); ++i)
				{
					Actor actor = actorAt(i);
					Object image;
					if (actor.spriteKey != null && imageCache.get(actor.spriteKey) == null && (image = old.get(actor.spriteKey)) != null)
						imageCache.put(actor.spriteKey, image);

					if (actor.overlayKey != null && (image = old.get(actor.overlayKey)) != null)
						imageCache.put(actor.overlayKey, image);
				}

				imageCache.put(heroImageKey,   old.get(heroImageKey));
				imageCache.put(pathImageKey,   old.get(pathImageKey));
				imageCache.put(cursorImageKey, old.get(cursorImageKey));

				old.clear();
			}
		}

		// Runs after the monitors are released, once the old table has been emptied.
		Runtime.getRuntime().gc();
	}

	// rebuilds the pending node list and requests the tiles of each node's block
	private void requestBlocks(MapLayer l)
	{
		synchronized(this)
		{
			// After the rebuild, an empty node list means nothing is requested.
			l.rebuild(pathNodes, actors);
			if (pathNodes.size() <= 0) return;

			for(int i = pathNodes.size() - 1; i >= 0; --i)
			{
				int x = l.loadedX, y = l.loadedY;
				PathNode node;
				// The slot number minus the base index picks a block in a 3x3 grid. Slots 1-3 are
				// column 0, rows 0-2; 4-6 column 1; 7-9 column 2. With base 0, slot 5 starts at
				// (loadedX+bufferCols, loadedY+bufferRows). Any other offset is skipped without a
				// request.
				switch((node = (PathNode)pathNodes.elementAt(i)).layer - l.baseIndex)
				{
					case 1: break;
					case 2: y += bufferRows; break;
					case 3: y += bufferRows << 1; break;
					case 4: x += bufferCols; break;
					case 5: x += bufferCols; y += bufferRows; break;
					case 6: x += bufferCols; y += bufferRows << 1; break;
					case 7: x += bufferCols << 1; break;
					case 8: x += bufferCols << 1; y += bufferRows; break;
					case 9: x += bufferCols << 1; y += bufferRows << 1; break;
					default: continue;
				}

				node.x = x;
				node.y = y;
				// The block's origin and size go with the request, and the reply comes back under
				// context 0xf211 with the node's layer index.
				Protocol.protocol.send(null, node.layer, 0xf211, Protocol.protocol.sessionId, x, y, bufferCols, bufferRows, 0);
			}
		}
	}

	private Actor findActorById(int id)
	{
		synchronized(this)
		{
			Actor actor = null;
			for(int i = 0; i < actors.size(); ++i)
				if ((actor = actorAt(i)).id == id) return actor;
			return null;
		}
	}

	/**
	 * An actor already known by id keeps its existing object; the incoming one only supplies the
	 * new position. Kind 1 and 2 actors glide there at the speed of the destination view tile, or
	 * at 50 if that tile lies outside the view.
	 */
	private void updateActor(Actor a, long now, boolean move)
	{
		synchronized(this)
		{
			Actor b;
			if ((b = findActorById(a.id)) != null)
			{
				if (move && (b.x != a.x || b.y != a.y))
				{
					b.placeIn(actors, true);
					if (b.kind == 1 || b.kind == 2)
					{
						int lx = a.x - layer.originX, ly = a.y - layer.originY;
						if (lx >= 0 && ly >= 0 && lx < tilesX && ly < tilesY && layer.tiles[lx][ly] != null)
							((HeroActor)b).moveTo(a.x, a.y, layer.tiles[lx][ly].speed, now);
						else ((HeroActor)b).moveTo(a.x, a.y, (short)50, now);
					}
				}
				return;
			}

			// A new actor starts with its previous position equal to its current one.
			a.prevX = a.x;
			a.prevY = a.y;
			a.placeIn(actors, false);
			if (a.kind == 7) return;

			if (a.kind == 2)
			{
				// A kind-2 actor appearing near the hero cancels the hero's route, and its tile
				// gets state 0, which isBlocked treats as impassable.
				if (hero != null && hero.isNear(a.x, a.y)) cancelMove(true, false);
				int lx = a.x - layer.originX, ly = a.y - layer.originY;
				Tile tile;
				if (lx >= 0 && ly >= 0 && lx < tilesX && ly < tilesY && (tile = layer.tiles[lx][ly]) != null) tile.state = 0;
			}

			addKey(a.spriteKey);
			addKey(a.overlayKey);
		}
	}

	/**
	 * Returns 3 when the next step targets a known actor and a message opens, 2 when the hero
	 * steps, and 1 when it stops because its path is empty or the tile is full. Only the screen's
	 * own hero is checked for room.
	 */
	private byte stepHero(HeroActor hero, long now, boolean queued)
	{
		PathNode node;
		if ((node = hero.takeStep()) != null)
		{
			Actor target;
			if ((target = node.targetId != -1 ? findActorById(node.targetId) : null) != null)
			{
				cancelMove(true, false);
				App.app.show(new Message2(target.id, target.messageId, null, false));
				return 3;
			}

			if (hero != this.hero || hasRoom(node.x, node.y))
			{
				hero.stepTo(node.x, node.y, node.speed, now, queued);
				hero.placeIn(actors, true);
				return 2;
			}

			cancelMove(true, true);
			hero.stop();
			return 1;
		}

		hero.stop();
		return 1;
	}

	/**
	 * Counts kind-1 actors on the tile. With maxSameTileCount 2, finding a third returns false.
	 */
	private boolean hasRoom(int x, int y)
	{
		synchronized(this)
		{
			short count = 0;
			for(int i = 0; i < actors.size(); ++i)
			{
				Actor actor;
				if ((actor = actorAt(i)).kind == 1 && actor.x == x && actor.y == y && ++count > App.app.maxSameTileCount)
					return false;
			}
			return true;
		}
	}

	// breadth-first route search from the hero toward the cursor
	private PathNode newPathNode(int x, int y, PathNode parent)
	{
		// Tiles in state 1 become 0 once queued, so an open tile enters the frontier once. The
		// goal keeps state 2.
		Tile tile = layer.tiles[x][y];
		PathNode node = new PathNode(x, y, tile.speed, parent);
		if (tile.state == 1) tile.state = 0;
		return node;
	}

	private boolean isBlocked(int x, int y)
	{
		return x < 0 || y < 0 || x >= tilesX || y >= tilesY || layer.tiles[x][y].state == 0;
	}

	/**
	 * The cursor on the centre tile is the hero's own tile, so no route is planned. A free or
	 * solid kind-4 target marks its tile as goal (state 2); other actors are marked through
	 * markActor.
	 */
	private boolean tryPlanRoute()
	{
		if (cursorX == centerX && cursorY == centerY) return false;

		targetX = hero.x;
		targetY = hero.y;

		Actor actor;
		if ((actor = actorUnderCursor()) == null || (actor.kind == 4 && actor.solid))
		{
			Tile tile;
			if ((tile = layer.tiles[cursorX][cursorY]).state == 0) return false;
			tile.state = 2;
		}
		else layer.markActor(actor, (byte)2);

		Vector frontier = new Vector();
		// The search works in view-tile coordinates, so the hero's map position is shifted by the
		// layer origin.
		frontier.addElement(new PathNode(targetX - layer.originX, targetY - layer.originY, (short)0, null));

		for(int fi = 0; fi < frontier.size(); ++fi)
		{
			PathNode node = (PathNode)frontier.elementAt(fi);
			Tile tile = layer.tiles[node.x][node.y];

			if (tile.state == 2)
			{
				Vector path = new Vector();
				if (node != null && actor != null && actor.kind == 4) node.targetId = actor.id;
				// The chain is walked from the goal back to the hero and converted to map
				// coordinates. The path starts at the goal and leaves out the hero's own tile,
				// whose parent is null. Only the goal node gets the kind-4 target's id.
				for(; node != null && node.parent != null; node = node.parent)
				{
					node.x += layer.originX;
					node.y += layer.originY;
					path.addElement(node);
				}
				hero.setPath(path);
				return true;
			}

			// The single step straight toward the cursor is queued before the eight neighbours, so
			// it is explored first.
			int nx = node.x < cursorX ? node.x + 1 : node.x == cursorX ? node.x : node.x - 1;
			int ny = node.y < cursorY ? node.y + 1 : node.y == cursorY ? node.y : node.y - 1;
			if (!isBlocked(nx, ny)) frontier.addElement(newPathNode(nx, ny, node));

			if (!isBlocked(node.x, node.y - 1)) frontier.addElement(newPathNode(node.x, node.y - 1, node));
			if (!isBlocked(node.x - 1, node.y)) frontier.addElement(newPathNode(node.x - 1, node.y, node));
			if (!isBlocked(node.x + 1, node.y)) frontier.addElement(newPathNode(node.x + 1, node.y, node));
			if (!isBlocked(node.x, node.y + 1)) frontier.addElement(newPathNode(node.x, node.y + 1, node));
			if (!isBlocked(node.x - 1, node.y - 1)) frontier.addElement(newPathNode(node.x - 1, node.y - 1, node));
			if (!isBlocked(node.x + 1, node.y - 1)) frontier.addElement(newPathNode(node.x + 1, node.y - 1, node));
			if (!isBlocked(node.x - 1, node.y + 1)) frontier.addElement(newPathNode(node.x - 1, node.y + 1, node));
			if (!isBlocked(node.x + 1, node.y + 1)) frontier.addElement(newPathNode(node.x + 1, node.y + 1, node));
		}

		// If no goal is reached, the layer is rebuilt from pending nodes and actors after the
		// search changed tile states.
		layer.rebuild(pathNodes, actors);
		return false;
	}

	private static Actor readActor(byte[] r, int i)
	{
		byte kind;
		// Byte 20 of a 30-byte record holds the kind; kinds 1 and 2 are decoded as HeroActor.
		return (kind = r[i + 20]) != 1 && kind != 2 ? new Actor(r, i) : new HeroActor(r, i);
	}

	/**
	 * Inside the 13 by 13 square around the hero's previous position, the same size as the
	 * layer-25 request. With no hero, every actor counts as in view.
	 */
	private boolean isInView(Actor a)
	{
		if (hero == null) return true;

		int minX = hero.prevX - 6, minY = hero.prevY - 6;
		int maxX = hero.prevX + 6, maxY = hero.prevY + 6;

		return minX <= a.x && a.x <= maxX && minY <= a.y && a.y <= maxY;
	}

	// map actions

	public final void cancelMove(boolean force, boolean full)
	{
		synchronized(this)
		{
			// Without force it acts only when the hero still has queued steps. Setting moving
			// makes the next update recentre.
			if (force || hero.queuedSteps() > 0)
			{
				moving = true;
				pendingLayer = null;
				hero.clearPath(full);
				pathNodes.removeAllElements();
			}
		}
	}

	// frame update

	public final void update()
	{
		frameTime = System.currentTimeMillis();
		allIdle = true;
		waiting = hero != null && hero.isMoving();

		synchronized(this)
		{
			for(int i = 0; i < actors.size(); ++i)
			{
				Actor actor;
				// A tick result of 3 takes the hero's next step; if that step opened a message,
				// allIdle goes false for this frame.
				byte result = (actor = actorAt(i)).tick(frameTime, true);
				if (result == 3)
					allIdle = stepHero((HeroActor)actor, frameTime, false) != 3 ? allIdle : false;
			}

			if (!moving || waiting) return;

			cursorX = centerX;
			cursorY = centerY;
			// Example: a hero that moved from (10,10) to (12,9) shifts the layer by (2,-1) before
			// the new blocks are requested.
			layer.shift(hero.x - targetX, hero.y - targetY);
			requestBlocks(layer);
			moving = false;
			waiting = true;
		}
	}

	// rendering

	public final void render()
	{
		App.app.graphics.setColor(0x443626);
		App.app.graphics.fillRect(0, 0, App.app.screenWidth, 11);
		App.app.fontPlain.drawString(mapName, App.app.centerX, 0, 0x11);

		// Tiles, actors and cursor are clipped to the view rectangle; the clip is reset after the
		// cursor.
		App.app.graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		synchronized(this)
		{
			int px = viewX;
			for(int c = 0; c < tilesX; ++c, px += 16)
			{
				int py = viewY;
				for(int r = 0; r < tilesY; ++r, py += 16)
				{
					Tile tile;
					if ((tile = layer.tiles[c][r]) == null) continue;
					if (tile.baseKey != null) App.app.drawImage(imageFor(tile.baseKey), px, py, 20);
					if (tile.overlayKey != null) App.app.drawImage(imageFor(tile.overlayKey), px, py, 20);
				}
			}

			int endX = layer.originX + tilesX, endY = layer.originY + tilesY;
			for(int i = 0; i < actors.size(); ++i)
			{
				Actor actor;
				if ((actor = (Actor)actors.elementAt(i)).kind != 4 && !isInView(actor))
				{
					// Out-of-view actors other than kind 4 are removed while drawing, and i--
					// keeps the loop on the element that moved into this index.
					actors.removeElementAt(i--);
					continue;
				}

				Image overlay = actor.overlayKey == null ? null : imageFor(actor.overlayKey);
				// Kind 7 draws with the hero image. Moving kind 1 or 2 actors draw as 5x5-frame
				// sprites, falling back to the hero's sprite when their own is missing.
				if (actor.kind == 7)
					actor.draw(imageFor(heroImageKey), overlay, viewX, viewY, layer.originX, layer.originY, endX, endY, frameTime);
				else if ((actor.kind == 1 || actor.kind == 2) && !actor.isStill())
				{
					Sprite sprite;
					if ((sprite = spriteFor(actor.spriteKey, 5, 5)) == null)
						sprite = spriteFor(hero.spriteKey, 5, 5);
					actor.draw(sprite, overlay, viewX, viewY, layer.originX, layer.originY, endX, endY, frameTime);
				}
				else actor.draw(imageFor(actor.spriteKey), overlay, viewX, viewY, layer.originX, layer.originY, endX, endY, frameTime);
			}
		}

		try
		{
			// The cursor strip holds four 16-pixel frames, advancing one frame per render.
			++frame;
			if (frame >= 4) frame = 0;

			App.app.graphics.drawRegion(imageFor(cursorImageKey), frame << 4, 0, 16, 16,
				0,
				viewX + (cursorX << 4),
				viewY + (cursorY << 4),
				20);
		}
		catch(Throwable t) {}

		App.app.graphics.setClip(0, 0, App.app.screenWidth, App.app.screenHeight);

		// Once every actor is idle, a move has finished and the hero has stopped, a false isReady
		// dismisses the screen. A true isReady has already applied pendingLayer and pruned the
		// cache.
		if (allIdle && waiting && !hero.isMoving() && !isReady())
		{
			App.app.dismiss(this);
			active = false;
		}
	}

	public final boolean isReady()
	{
		synchronized(this)
		{
			// Each call that returns true applies any pending layer and prunes the cache again.
			if (super.isReady() && mapName != null && pathNodes.size() == 0 && arrived)
			{
				if (pendingLayer != null) copyLayer(layer, pendingLayer);
				pruneCache();
				return true;
			}
		}
		return false;
	}

	// network

	public final void prepare()
	{
		super.prepare();
		// The hero request is sent only until a map name is known.
		if (mapName == null) Protocol.protocol.send(this, 0xf21c, Protocol.protocol.sessionId, true);
	}

	public final void handleResponse(byte status, byte layerIndex, int context, byte[] r)
	{
		super.handleResponse(status, layerIndex, context, r);
		if (status != 0) return;

		if (context == 0xf21c)
		{
			int sessionId = Protocol.readInt(r, 0);
			// Ignored for another session or once the hero exists. A flag of 1 in byte 12 shows a
			// message and leaves mapName null.
			if (Protocol.protocol.sessionId == sessionId && hero == null)
			{
				hero = new HeroActor(r, -1);
				if (r[12] == 1)
				{
					App.app.show(new Message2(Protocol.readInt(r, 15), Protocol.readUnsignedShort(r, 13), null, true));
					return;
				}

				mapName = Protocol.readString(r, new ByteReader(23));
				updateActor(hero, System.currentTimeMillis(), false);
				cursorX = centerX;
				cursorY = centerY;
				// The origin puts the hero on the centre tile: a hero at (40,30) with centre (5,5)
				// gives origin (35,25).
				layer.originX = hero.x - cursorX;
				layer.originY = hero.y - cursorY;
				layer.loadedX = layer.originX;
				layer.loadedY = layer.originY;
				requestBlocks(layer);
				arrived = false;
			}
		}
		else if (context == 0xf211)
		{
			// Each tile takes 6 bytes: base key, overlay key and speed, with 0xffff meaning no
			// image. Rows come first, so a 6x6 block uses 216 bytes.
			Tile[][] tiles = new Tile[bufferRows][bufferCols];

			for(int ri = 0, row = 0; row < bufferRows; ++row)
				for(int col = 0; col < bufferCols; ++col)
				{
					Tile tile = new Tile();
					int tmp;

					if ((tmp = Protocol.readUnsignedShort(r, ri)) != 0xffff)
					{
						tile.baseKey = new Integer(tmp);
						addKey(tile.baseKey);
					}
					ri += 2;

					if ((tmp = Protocol.readUnsignedShort(r, ri)) != 0xffff)
					{
						tile.overlayKey = new Integer(tmp);
						addKey(tile.overlayKey);
					}
					ri += 2;

					tile.speed = (short)Protocol.readUnsignedShort(r, ri);
					ri += 2;

					tiles[row][col] = tile;
				}

			super.prepare();
			synchronized(this)
			{
				MapLayer ml;
				// Indexes under 10 fill the live layer and the rest the pending layer, in slot
				// layerIndex minus its base.
				if ((ml = layerIndex < 10 ? layer : pendingLayer) != null) ml.tileLayers.setElementAt(tiles, layerIndex - ml.baseIndex);

				PathNode node;
				// Asks for the actors of the block that was just filled.
				if ((node = MapLayer.findNode(pathNodes, layerIndex)) != null)
					Protocol.protocol.send(null, layerIndex, 0xf212, Protocol.protocol.sessionId, node.x, node.y, bufferCols, bufferRows, 1);
			}
		}
		else if (context == 0xf212 || context == 0xf219)
		{
			long now = System.currentTimeMillis();

			// Records are 30 bytes long; a trailing partial record is ignored, and the hero's own
			// record is skipped.
			for(int ai = 0; ai < r.length && ai + 30 <= r.length; ai += 30)
			{
				Actor actor;
				if ((actor = readActor(r, ai)).id != hero.id)
					updateActor(actor, now, false);
			}

			super.prepare();
			// Context 0xf219 only refreshes actors and never touches pathNodes.
			if (context == 0xf219) return;

			synchronized(this)
			{
				MapLayer ml;
				if ((ml = layerIndex < 10 || layerIndex == 25 ? layer : pendingLayer) != null)
				{
					// When the last block or layer 0 arrives, the layer is rebuilt. Until arrival,
					// the 13 by 13 area around the hero is requested as layer 25.
					if (pathNodes.size() == 1 || layerIndex == 0)
					{
						ml.rebuild(pathNodes, actors);
						if (!arrived && layerIndex != 25)
							Protocol.protocol.send(null, (byte)25, 0xf212, Protocol.protocol.sessionId, hero.x - 6, hero.y - 6, 13, 13, 5);
					}
				}

				// Removes only the first node found, scanning from the end, whose layer matches.
				for(int idx = pathNodes.size() - 1; idx >= 0; --idx)
				{
					PathNode node;
					if ((node = (PathNode)pathNodes.elementAt(idx)).layer == layerIndex)
					{
						pathNodes.removeElementAt(idx);
						break;
					}
				}
			}

			if (layerIndex == 25) arrived = true;
		}
		else if (context == 0xf214)
		{
			Actor actor = readActor(r, 0);
			if (hero != null && actor.id != hero.id)
			{
				updateActor(actor, System.currentTimeMillis(), true);
				super.prepare();
			}
		}
		else if (context == 0xf215)
		{
			Actor actor;
			if ((actor = findActorById(Protocol.readInt(r, 0))) == null) return;
			// The hero itself is never removed.
			if (hero != null && actor.id == hero.id) return;

			synchronized(this) { actors.removeElement(actor); }
		}
		else if (context == 0x1000 || context == 0xf21a)
		{
			Actor actor;
			if ((actor = findActorById(Protocol.readInt(r, 0))) != null)
			{
				// The key returned by readUpdate is registered so its image is loaded.
				addKey(actor.readUpdate(r, context == 0xf21a));
				super.prepare();
			}
		}
		else if (context == 0xf21b)
		{
			Actor actor;
			if ((actor = findActorById(Protocol.readInt(r, 0))) != null) actor.data = Protocol.readInt(r, 4);
		}
	}

	// input handling
	public final void handleAction(int command)
	{
		// While recentring or while the hero moves, only command 6 is accepted.
		if (moving || (hero != null && hero.isMoving() && command != 6)) return;

		switch(command)
		{
			case 0x00: App.app.show(new MenuScreen(0x9060, this)); break;
			case 0x08: App.app.show(new ServiceRequest(0x9004, 0xf380, this, -1, -1)); break;
			case 0x07: App.app.show(new ActionScreen(this, -1, -1, false)); break;
			case 0x09: App.app.show(new DialogScreen(this, true)); break;
			case 0x0A: App.app.show(new MenuScreen2(this)); break;
			case 0x0B: App.app.show(new FormScreen(this, 1)); break;
			case 0x06:
				Actor actor;
				// Command 6 stops a moving hero. Otherwise it plans a route; when there is none,
				// defaultCommand runs instead.
				if (hero != null && hero.isMoving()) cancelMove(true, false);
				else synchronized(this)
				{
					if (tryPlanRoute())
					{
						byte result = stepHero(hero, System.currentTimeMillis(), true);
						if (result == 1)
						{
							pendingLayer = null;
							layer.rebuild(pathNodes, actors);
						}
						else
						{
							PathNode node = hero.firstStep();
							if (node == null) cancelMove(true, false);
							else if (node.targetId == -1)
							{
								// When the first step targets no actor, a pending copy with base 9
								// is shifted by that step and its blocks are requested ahead. A
								// step from (10,10) to (11,10) shifts it by (1,0).
								pendingLayer = new MapLayer(bufferCols, bufferRows, tilesX, tilesY, 9);
								copyLayer(pendingLayer, layer);
								pendingLayer.shift(node.x - targetX, node.y - targetY);
								requestBlocks(pendingLayer);
							}
						}
					}
					else runCommand(defaultCommand, false, false);
				}
				break;
			case 0x01:
				if ((actor = actorUnderCursor()) != null) App.app.show(new ServiceRequest(this, actor));
				break;
			// Cursor moves stay inside the view grid.
			case 0x02: if (cursorX > 0) --cursorX; break;
			case 0x03: if (cursorX < tilesX - 1) ++cursorX; break;
			case 0x04: if (cursorY > 0) --cursorY; break;
			case 0x05: if (cursorY < tilesY - 1) ++cursorY; break;
		}
	}
}

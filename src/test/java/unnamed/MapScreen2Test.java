/*
 * Drives the map screen with key presses and with pushes from the game server, reading its private
 * fields by name to check the hero, the cursor, the actors and the image cache. cursorTo turns a
 * map tile into cursor key presses, actor finds a pushed actor by id, and changed polls frames
 * until a sprite change has been drawn and the cache pruned. Each test begins from the started app
 * with the hero on the middle tile.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;

public class MapScreen2Test extends AppRun
{
	private Actor hero() throws Exception { return (Actor)get(app.mapScreen, "hero"); }

	/**
	 * Unboxes an Integer field, so a field of any other type fails with ClassCastException.
	 */
	private int field(String name) throws Exception { return ((Integer)get(app.mapScreen, name)).intValue(); }

	// Moves the cursor to map tile x, y
	private void cursorTo(int x, int y) throws Exception
	{
		MapLayer layer = (MapLayer)get(app.mapScreen, "layer");
		// dx is the gap between the target column and the column under the cursor (layer origin
		// plus cursor offset), and each pass presses one key and moves dx one step toward zero;
		// key 3 raises cursorX and key 2 lowers it. With originX 4 and cursorX 8, x = 16 gives dx
		// 4, so four presses of key 3. cursorX is not read again, so the target must lie inside
		// the view.
		for(int dx = x - layer.originX - field("cursorX"); dx != 0; dx -= dx > 0 ? 1 : -1) key(dx > 0 ? 3 : 2);
		for(int dy = y - layer.originY - field("cursorY"); dy != 0; dy -= dy > 0 ? 1 : -1) key(dy > 0 ? 5 : 4);
	}

	private Actor actor(int id) throws Exception
	{
		Vector actors = (Vector)get(app.mapScreen, "actors");
		// Linear search by id that returns null when the actor is absent; callers poll on that
		// null to wait for a pushed actor.
		for(int i = 0; i < actors.size(); i++) if(((Actor)actors.elementAt(i)).id == id) return (Actor)actors.elementAt(i);
		return null;
	}

	@Test
	public void startShowsTheMapWithTheHeroOnTheCentreTile() throws Exception
	{
		MapLayer layer = (MapLayer)get(app.mapScreen, "layer");
		assertEquals("map 1", get(app.mapScreen, "mapName"));
		assertEquals(12, hero().x);
		// The hero stands at layer origin plus the centre offset, so it is drawn on the middle
		// tile.
		assertEquals(hero().x, layer.originX + field("centerX"));
		assertEquals(hero().y, layer.originY + field("centerY"));
		assertEquals(40961, layer.tiles[field("centerX")][field("centerY")].baseKey.intValue());
		// A 61970 request with slot 25 and six ints, matching the server's iiiiii signature.
		logged("61970 slot=25 [1001, 6, 6, 13, 13, 5]");
	}

	@Test
	public void aHeroWithTheFlagSetOpensItsMessageInstead() throws Exception
	{
		stop();
		File file = File.createTempFile("world", ".txt");
		file.deleteOnExit();
		String text = new String(Files.readAllBytes(Paths.get(world)), "UTF-8");
		// Only the last three hero numbers change, from 0 0 0 to 1 5 9. The server answers 0xf21c
		// with these as flag 1 and message id 5, which then shows up as the 5 in the content
		// request below.
		Files.write(file.toPath(), text.replace("hero 12 12 41224 65535 200 0 0 0", "hero 12 12 41224 65535 200 1 5 9").getBytes("UTF-8"));
		world = file.getPath();
		start();
		assertTrue(waitFor(Screen.class) instanceof Message2);
		logged("4 slot=0 [37139, 5, true]");
		assertFalse(app.mapScreen.isReady());
	}

	@Test
	public void theCursorStaysInsideTheViewAndItsStripAnimates() throws Exception
	{
		// Eight presses of key 2 leave cursorX at 0, so the cursor is held at the left edge of the
		// view.
		for(int i = 0; i < 8; i++) key(2);
		assertEquals(0, field("cursorX"));
		key(5);
		assertEquals(field("centerY") + 1, field("cursorY"));
		int seen = 0;
		// Each frame sets bit number frame, so 15 (binary 1111) means frames 0 to 3 each appeared
		// within eight draws.
		for(int i = 0; i < 8; i++, draw()) seen |= 1 << field("frame");
		assertEquals(15, seen);
	}

	@Test
	public void aWalkGoesAroundWallsAndAKindTwoActor() throws Exception
	{
		// add pushes 0xf214, which is 61972, with a kind-2 actor on tile 14,14.
		server.command("add 2100 2 14 14");
		logged("push 61972");
		while(actor(2100) == null) Thread.sleep(20);
		cursorTo(16, 16);
		key(6);
		for(int i = 0; i < 400 && (hero().x != 16 || hero().y != 16 || !app.mapScreen.isReady()); i++)
		{
			draw();
			// the walls of the sample world near the route, and the kind-2 actor
			int x = hero().x, y = hero().y;
			// The message gives the hero's x,y, and a step onto a wall tile or the actor's tile
			// fails the test.
			assertFalse(x + "," + y, y == 15 && x >= 15 || x == 15 && y > 15 && y < 18 || x == 14 && y == 14);
			Thread.sleep(10);
		}
		assertEquals(16, hero().x);
		assertEquals(16, hero().y);
		// Once the walk has ended, the cursor is back on the centre tile.
		assertEquals(field("centerX"), field("cursorX"));
		logged("61969 slot=1");
	}

	@Test
	public void aFullTileStopsTheHero() throws Exception
	{
		// Three kind-1 actors go on tile 13,12, next to the hero at 12,12. Each one sends its own
		// 0xf214 push.
		for(int i = 0; i < 3; i++) server.command("add " + (2101 + i) + " 1 13 12");
		for(int i = 0; i < 3; i++) logged("push 61972");
		while(actor(2103) == null) draw();
		cursorTo(13, 12);
		key(6);
		// Gives a walk time to start before the check that it did not.
		Thread.sleep(300);
		draw();
		assertEquals(12, hero().x);
		assertFalse(((HeroActor)hero()).isMoving());
	}

	@Test
	public void walkingToATargetActorOpensItsMessage() throws Exception
	{
		cursorTo(16, 13);
		key(6);
		waitFor(Message2.class);
		logged("4 slot=0 [37139, 0, true]");
		key(0);
		waitFor(MapScreen2.class);
		// Three tiles left and one up from the hero is an empty tile, so key 6 starts a walk and
		// the screen stays the same.
		cursorTo(hero().x - 3, hero().y - 1);
		assertSame(app.mapScreen, key(6));
		assertTrue(((HeroActor)hero()).isMoving());
	}

	@Test
	public void keyOneShowsTheActorUnderTheCursorOnly() throws Exception
	{
		cursorTo(13, 13);
		// Tile 13,13 has no actor, so key 1 does nothing there.
		assertSame(app.mapScreen, key(1));
		cursorTo(16, 13);
		assertTrue(key(1) instanceof ServiceRequest);
		logged("61994 slot=0 [2004, 7, false]");
	}

	@Test
	public void theOtherKeysOpenTheirScreensButNotWhileWalking() throws Exception
	{
		key(6);
		waitFor(ActionScreen.class);
		logged("4 slot=0 [37136, 36, true]");
		key(0);
		waitFor(MapScreen2.class);
		// keys[i] is expected to open a screen of type screens[i].
		int[] keys = {0, 7, 8, 9, 10, 11};
		Class[] screens = {MenuScreen.class, ActionScreen.class, ServiceRequest.class, DialogScreen.class, MenuScreen2.class, FormScreen.class};
		for(int i = 0; i < keys.length; i++)
		{
			assertTrue(screens[i].isInstance(key(keys[i])));
			// Brings the map back before the next key.
			app.show(app.mapScreen);
			waitFor(MapScreen2.class);
		}
		logged("62336 slot=0 [false]");
		cursorTo(12, 16);
		key(6);
		// While the hero walks, key 0 leaves the map in place.
		assertSame(app.mapScreen, key(0));
	}

	@Test
	public void pushesMoveChangeAndRemoveActors() throws Exception
	{
		// These send four pushes: 0xf214 move, 0xf21a change (sprite 41401, overlay 41402, status
		// 3, code 9), 0xf21b data (61979) and 0xf215 remove.
		server.command("move 2001 11 10");
		server.command("change 2001 41401 41402 3 9");
		server.command("data 2001 77");
		server.command("remove 2003");
		logged("push 61979");
		// Polls for at most 100 × 20 ms, about 2 s.
		for(int i = 0; i < 100 && actor(2003) != null; i++) Thread.sleep(20);
		assertEquals(11, actor(2001).x);
		assertEquals(41402, actor(2001).overlayKey.intValue());
		assertEquals(77, actor(2001).data);
		assertNull(actor(2003));
	}

	// Waits until actor 2001 shows the keys, its overlay is loaded and the map is ready, which prunes the cache
	private void changed(int sprite, Integer overlay) throws Exception
	{
		for(int i = 0; i < 100; i++, draw())
		{
			Actor a = actor(2001);
			// An overlay only counts once its image is in imageCache. When overlay is null, the
			// actor must have no overlay at all.
			if(a.spriteKey.intValue() == sprite && (overlay == null ? a.overlayKey == null : overlay.equals(a.overlayKey)
				&& app.mapScreen.imageCache.get(overlay) != null) && app.mapScreen.isReady()) return;
			Thread.sleep(20);
		}
	}

	@Test
	public void theCacheKeepsOnlyImagesInUseAndAsksAgainForOnePruned() throws Exception
	{
		server.command("update 2001 41999");
		changed(41999, null);
		// Once 2001 has switched to sprite 41999, the cache no longer holds 41400, while 41238 is
		// still cached.
		assertNull(app.mapScreen.imageCache.get(new Integer(41400)));
		assertNotNull(app.mapScreen.imageCache.get(new Integer(41999)));
		assertNotNull(app.mapScreen.imageCache.get(new Integer(41238)));
		server.command("update 2001 41400");
		changed(41400, null);
		assertNotNull(app.mapScreen.imageCache.get(new Integer(41400)));
		// 2001 now shares the sprite of 2002, which is carried over first; its own overlay stays
		server.command("change 2001 41401 41999 0 0");
		changed(41401, new Integer(41999));
		assertNotNull(app.mapScreen.imageCache.get(new Integer(41999)));
	}
}

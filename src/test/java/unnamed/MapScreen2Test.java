package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapScreen2Test extends AppRun
{
	@Test
	public void startShowsTheMapWithTheHeroOnTheCentreTile() throws Exception
	{
		MapScreen2 map = app.mapScreen;
		Actor hero = (Actor)get(map, "hero");
		MapLayer layer = (MapLayer)get(map, "layer");
		assertEquals("map 1", get(map, "mapName"));
		assertEquals(12, hero.x);
		assertEquals(hero.x, layer.originX + ((Integer)get(map, "centerX")).intValue());
		assertEquals(hero.y, layer.originY + ((Integer)get(map, "centerY")).intValue());
		assertNotNull(layer.tiles[0][0]);
		logged("61970 slot=25 [1001, 6, 6, 13, 13, 5]");
	}
}

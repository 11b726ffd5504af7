package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// The menus and Screen.load: every entry of the sample world's two menus opens its screen
public class ScreenTest extends AppRun
{
	// Opens entry i of the menu on map key menuKey and returns the screen it shows
	private Screen open(int menuKey, int i) throws Exception
	{
		app.show(app.mapScreen);
		waitFor(MapScreen2.class);
		key(menuKey);
		waitFor(ListScreen.class);
		for(int j = 0; j < i; j++) key(5);
		key(6);
		return waitFor(Screen.class);
	}

	@Test
	public void aMenuListsTheServersEntriesAndGoesBack() throws Exception
	{
		key(0);
		ListScreen menu = (ListScreen)waitFor(MenuScreen.class);
		assertEquals("menu 36960", menu.header);
		assertEquals("1 36883", menu.content[0]);
		assertSame(app.mapScreen, key(0));
	}

	@Test
	public void eachKindOfDescriptionOpensItsScreen() throws Exception
	{
		ServiceRequest s = (ServiceRequest)open(0, 0);
		assertEquals(1002, ((Message)get(s, "owner")).id);
		assertEquals(0, get(open(0, 1), "requestCode"));
		assertEquals("message 36978", ((ServiceRequest)open(0, 2)).content[0]);
		s = (ServiceRequest)open(0, 3);
		assertEquals(Boolean.TRUE, get(s, "fromTemplate"));
		assertEquals("address 1002", get(open(0, 4), "address"));
		assertEquals(2003, ((Actor)get(open(0, 5), "session")).id);
		assertEquals("5550100", get(open(10, 0), "number"));
		assertEquals(120, get(open(10, 1), "width"));
		assertEquals(36987, open(10, 2).type);
		assertTrue(open(10, 3) instanceof DetailScreen);
		assertEquals(-1, get(open(10, 4), "recordId"));
		assertEquals(41500, ((ListEntry)get(open(10, 6), "sourceEntry")).key.intValue());
		assertEquals(1002, ((Message)get(open(10, 7), "owner")).id);
	}
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// The menus and Screen.load: an entry of the sample world's menu opens its screen, 0 goes back
public class ScreenTest extends AppRun
{
	@Test
	public void aMenuEntryOpensItsScreenAndZeroGoesBack() throws Exception
	{
		key(0);
		ListScreen menu = (ListScreen)waitFor(MenuScreen.class);
		assertEquals("menu 36960", menu.header);
		key(6);
		ServiceRequest s = (ServiceRequest)waitFor(ServiceRequest.class);
		assertEquals(1002, ((Message)get(s, "owner")).id);
		assertSame(menu, key(0));
		assertSame(app.mapScreen, key(0));
	}
}

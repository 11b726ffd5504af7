/*
 * Opens ThreadListScreen through entries of menu 10 and checks its two columns, inboxItems and
 * sentItems, together with the body fetch, selection paging, sending both lists, and the reload
 * and end pushes. open stores the screen in s, and the list and cell helpers read its private
 * Vectors by name.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// ThreadListScreen opened from MenuScreen2 (map key 10) through the world's 36937 entries
public class ThreadListScreenTest extends AppRun
{
	/**
	 * Set by open and read by every helper, so open must run first in each test.
	 */
	private Screen s;

	// Opens menu entry 7 (other side 1002) or 8 (1003, no items)
	private void open(int entry) throws Exception
	{
		waitFor(MapScreen2.class);
		s = open(10, entry, ThreadListScreen.class);
	}

	// A key, then frames until the screen is ready again (a body fetch makes it wait)
	private void press(int action, int times) throws Exception
	{
		// Waits after every key, so the next key is not sent while a body fetch is still pending.
		for(int i = 0; i < times; i++)
		{
			key(action);
			waitFor(ThreadListScreen.class);
		}
	}

	private Vector list(String name) throws Exception
	{
		return (Vector)get(s, name);
	}

	private Cell cell(String list, int i) throws Exception
	{
		return (Cell)list(list).elementAt(i);
	}

	@Test
	public void loadsBothColumnsTheTitleAndEveryImage() throws Exception
	{
		open(7);
		logged("62309 slot=0 [1001, true]");
		logged("62309 slot=0 [1002, true]");
		assertEquals(9, list("inboxItems").size());
		assertEquals(803, cell("sentItems", 0).id);
		assertEquals("36937.3title 1001", s.label(3) + get(s, "title"));
		// Each inbox cell's image key is already cached.
		for(int i = 0; i < 9; i++) assertNotNull(s.imageCache.get(cell("inboxItems", i).key));
	}

	@Test
	public void fetchesABodyOnceAndScrollsToItsLastFullPage() throws Exception
	{
		open(7);
		press(3, 2);
		press(5, 9);
		Cell c = cell("inboxItems", 2);
		int rows = ((Integer)get(s, "visibleRows")).intValue();
		assertTrue(c.body.length > rows);
		// Scrolling down stops at the last full page, body length minus visible rows.
		assertEquals(c.body.length - rows, s.scrollOffset);
		press(2, 1);
		press(3, 1);
		assertEquals(0, s.scrollOffset);
		// Leaving and coming back to the cell does not fetch its body again, so 62310 for 804 is
		// logged only once.
		assertEquals(1, count("62310 slot=0 [804, true]"));
	}

	@Test
	public void anEmptyColumnDrawsNoBody() throws Exception
	{
		open(8);
		press(6, 1);
		draw();
		assertEquals(0, list("sentItems").size());
		assertTrue(s.isReady());
		assertEquals(1, count("62310"));
	}

	@Test
	public void selectionPagesByOffsetOverTheColumn() throws Exception
	{
		open(7);
		press(3, 9);
		assertEquals(8, s.selected);
		assertEquals(1, s.offset);
		press(2, 8);
		assertEquals(0, s.selected);
		assertEquals(0, s.offset);
	}

	@Test
	public void switchingRestartsAndFillsASecondColumnBody() throws Exception
	{
		open(7);
		press(3, 2);
		press(5, 1);
		press(6, 1);
		assertEquals(0, s.selected + s.offset + s.scrollOffset);
		assertEquals("body 803", cell("sentItems", 0).body[0]);
	}

	@Test
	public void sendsBothListsAndTakesTheReloadAndEndPushes() throws Exception
	{
		open(7);
		Vector sent = list("sentItems");
		key(1);
		logged("62306 slot=0 [[801, 802, 804, 805, 806, 807, 808, 809, 810], [803]]");
		server.command("push 62313");
		Vector v;
		// Waits up to 250 × 20 ms, about 5 s, for a new Vector object in sentItems; the check
		// compares by identity, not contents.
		for(int i = 0; i < 250 && ((v = list("sentItems")) == sent || v == null); i++) Thread.sleep(20);
		assertEquals(2, count("62309 slot=0 [1002, true]"));
		assertEquals(1, list("sentItems").size());
		assertFalse(s.isReady());
		// Push 62308 makes the screen ready again.
		server.command("push 62308");
		waitFor(ThreadListScreen.class);
	}
}

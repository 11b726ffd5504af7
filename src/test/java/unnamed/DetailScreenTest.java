package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// DetailScreen opened from the second menu (entry 2: type 36987, entry 3: type 36988) on the sample world
public class DetailScreenTest extends AppRun
{
	private DetailScreen open(int entry) throws Exception
	{
		// Only the map needs key 10 to open the second menu; after key 0 leaves a detail screen
		// the menu is already showing.
		if(get(app, "screen") == app.mapScreen) key(10);
		Screen m = waitFor(MenuScreen2.class);
		while(m.innerIndex != entry) key(m.innerIndex < entry ? 5 : 4);
		// Fire opens the entry under the menu's cursor.
		key(6);
		return (DetailScreen)waitFor(DetailScreen.class);
	}

	/**
	 * The page must be below the entry's page count, since the loop only ends once selected
	 * reaches it.
	 */
	private void page(DetailScreen d, int page) throws Exception
	{
		while(d.selected < page) key(3);
	}

	// The frame's colour where page 0 draws the first field's icon
	private int fieldPixel() throws Exception
	{
		int[] p = new int[1];
		((Image)get(this, "frame")).getRGB(p, 0, 1, 8, app.textY + 3 * app.lineHeight + 29, 1, 1);
		// Masking drops the alpha byte, so 0 means a black pixel.
		return p[0] & 0xffffff;
	}

	@Test
	public void pageZeroShowsTheEntryOrOnANarrowScreenItsText() throws Exception
	{
		DetailScreen d = open(2);
		ListEntry e = (ListEntry)get(d, "entry");
		assertEquals("name 7001 7001 description 7001 41501", e.name + " " + e.id + " " + e.description + " " + e.imageId);
		assertEquals("10 2 3 1", e.stat(5) + " " + e.stat(61) + " " + e.stat(62) + " " + e.stat(59));
		// The entry's image is asked for with request 2.
		logged("2 slot=0 [41501");
		assertTrue(fieldPixel() != 0);
		key(0);
		// On a 120-pixel-wide screen, page 0 shows the entry's text lines, and the icon's pixel
		// stays black.
		app.screenWidth = 120;
		d = open(2);
		assertEquals("text 7001", ((String[])get(d, "lines"))[0]);
		assertEquals(0, fieldPixel());
		// the text starts at its first line again after the item list was scrolled down and up
		app.visibleRows = 2;
		page(d, 2);
		key(5);
		key(5);
		key(4);
		key(4);
		key(2);
		key(2);
		// Both values are non-negative, so a sum of 0 means both are back at 0.
		assertEquals(0, d.selected + d.scrollOffset);
	}

	@Test
	public void pageOneSendsTheRowUnderTheCursor() throws Exception
	{
		DetailScreen d = open(2);
		page(d, 1);
		key(5);
		// Key 5 moved the cursor to the second of the two rows, whose values go out in request
		// 62678.
		assertEquals(2, d.rows.size());
		key(1);
		logged("62678 slot=0 [1001, 602, true]");
		assertSame(d, waitFor(DetailScreen.class));
	}

	@Test
	public void pageTwoRemovesTheConfirmedItem() throws Exception
	{
		DetailScreen d = open(2);
		page(d, 2);
		for(int i = 0; i < 4; i++) key(5);
		// Four presses of key 5 leave the cursor on the third row.
		assertEquals(2, d.innerIndex);
		key(1);
		assertEquals(36994, waitFor(ConfirmScreen.class).type);
		key(1);
		logged("62682 slot=0 [1001, 703, true]");
		waitFor(DetailScreen.class);
		assertEquals(2, ((Vector)get(d, "items")).size());
		assertEquals(0, d.innerIndex);
	}

	@Test
	public void confirmedRequestsShowTheMenu() throws Exception
	{
		// Groups of four: menu entry, page, expected confirmation type, expected request id.
		int[] c = {3, 1, 36993, 62681, 2, 8, 36995, 62686};
		for(int i = 0; i < c.length; i += 4)
		{
			page(open(c[i]), c[i + 1]);
			key(1);
			assertEquals(c[i + 2], waitFor(ConfirmScreen.class).type);
			key(1);
			logged(c[i + 3] + " slot=0 [1001, true]");
			waitFor(MenuScreen2.class);
		}
	}

	@Test
	public void pagesOpenTextScreensAndThreeAndFourFetchTheTextAgain() throws Exception
	{
		DetailScreen d = open(2);
		// Pairs of page and the ViewScreen type it opens.
		int[] p = {0, 36989, 3, 36991, 4, 36992, 6, 36997, 7, 36996};
		for(int i = 0; i < p.length; i += 2)
		{
			page(d, p[i]);
			key(1);
			ItemScreen s = (ItemScreen)waitFor(ViewScreen.class);
			assertEquals(p[i + 1], s.type);
			if(p[i] == 3) assertEquals("name 7001", s.content[0]);
			key(0);
			assertSame(d, waitFor(DetailScreen.class));
		}
		logged("4 slot=0 [36992, 7001, true]");
		// Only the returns from pages three and four add a 62673 request, so three are logged in
		// all.
		assertEquals(3, count("62673"));
	}

	@Test
	public void pageFiveSendsRecordTwentyFivesValueAndFireOpensActions() throws Exception
	{
		DetailScreen d = open(2);
		page(d, 5);
		// The position read from record twenty-five is 2, and it is sent as the second argument of
		// 62685.
		assertEquals(2, ((ByteReader)get(d, "action")).position);
		key(1);
		logged("62685 slot=0 [1001, 2, true]");
		waitFor(DetailScreen.class);
		assertEquals(2, count("62673"));
		key(6);
		waitFor(ActionScreen.class);
		logged("4 slot=0 [37136, 2, true]");
	}

	@Test
	public void pagesStepWithinTheirCountAndZeroGoesBack() throws Exception
	{
		DetailScreen d = open(3);
		key(2);
		assertEquals(0, d.selected);
		for(int i = 0; i < 4; i++) key(3);
		assertEquals(2, d.selected);
		key(0);
		waitFor(MenuScreen2.class);
	}

	@Test
	public void anEntryWithoutImageDrawsNone() throws Exception
	{
		server.command("detail 8");
		assertNull(((ListEntry)get(open(2), "entry")).imageId);
		assertEquals(0, count("2 slot=0 [65535"));
	}

	@Test
	public void withoutRecordTwentyFiveThePositionIsZero() throws Exception
	{
		server.command("detail 10");
		page(open(2), 5);
		key(1);
		logged("62685 slot=0 [1001, 0, true]");
	}

	@Test
	public void removingAnItemNoLongerThereSendsNothing() throws Exception
	{
		DetailScreen d = open(2);
		page(d, 2);
		key(1);
		waitFor(ConfirmScreen.class);
		((Vector)get(d, "items")).removeAllElements();
		key(1);
		assertSame(d, waitFor(DetailScreen.class));
		assertEquals(0, count("62682"));
	}
}

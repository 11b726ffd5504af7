/*
 * Drives InventoryPage in its edit and build modes through the running app. open picks an entry of
 * the map's second menu, keys feeds a string of hex digits as actions, and reply hands a made-up
 * reply straight to the page. mark compares one drawn pixel with an image's corner pixel. Tests
 * check logged requests, the page's items, and the counts and budgets kept in private fields read
 * by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InventoryPageTest extends AppRun
{
	// Opens the entry of the map's second menu the given rows down: 4 edit -1, 5 edit 501, 6 build,
	// 9 build with the stat section
	private InventoryPage open(int row) throws Exception
	{
		// Key 10 opens the second menu; AppRun.open then presses key 5 row times and fires.
		return (InventoryPage)open(10, row, InventoryPage.class);
	}
	
	private void keys(String keys) throws Exception
	{
		// Each character is one key; base 16 lets "a" stand for action 10.
		for(int i = 0; i < keys.length(); i++) key(Character.digit(keys.charAt(i), 16));
	}
	
	private Object mode(InventoryPage p) throws Exception
	{
		// mode is held as a Byte, so the tests compare it with Byte objects.
		return get(p, "mode");
	}
	
	private void reply(InventoryPage p, int id, byte[] data)
	{
		// Status 0 and slot 0 make this a successful reply to request id.
		app.receive(p, (byte)0, (byte)0, id, data);
	}
	
	// 0 when the first row of section 13 shows the image's colour as its mark
	private int mark(InventoryPage p, Integer image) throws Exception
	{
		int[] c = new int[2];
		// A fresh frame is drawn so the pixel reflects the page's current state.
		Image f = Image.createImage(app.screenWidth, app.screenHeight);
		app.draw(f.getGraphics());
		f.getRGB(c, 0, 1, app.contentX + app.priceOffset - 8, app.contentY + app.lineHeight + 4, 1, 1);
		p.loadImage(image).getRGB(c, 1, 1, 0, 0, 1, 1);
		// XOR of the two RGB values is 0 only when the colours match, and alpha is masked off.
		return (c[0] ^ c[1]) & 0xffffff;
	}
	
	@Test
	public void editModeLoadsRecordsEntriesAndNotes() throws Exception
	{
		InventoryPage p = open(4);
		logged("62150 slot=0 [1001, true]");
		logged("62147 slot=0 [1001, 7, 40, false]");
		assertEquals(2, p.items.size());
		assertEquals("note 7.40", ((ListEntry)p.itemAt(0)).itemC(0).note);
		key(0);
		key(5);
		key(6);
		p = (InventoryPage)waitFor(InventoryPage.class);
		logged("62209 slot=0 [501, true]");
		assertEquals(1, p.items.size());
	}
	
	@Test
	public void keysMoveOverTheListAndTheSections() throws Exception
	{
		InventoryPage p = open(4);
		// With one element per page, moving right scrolls topIndex along with selectedIndex.
		app.pageSize = 1;
		key(3);
		assertEquals(1, p.topIndex);
		assertEquals(1, p.selectedIndex);
		keys("252");
		assertEquals(new Byte((byte)14), mode(p));
		keys("335");
		assertEquals(new Byte((byte)12), mode(p));
		assertEquals(1, p.innerIndex);
		keys("44");
		assertEquals(new Byte((byte)10), mode(p));
	}
	
	@Test
	public void fireSpendsPointsAndChecksItems() throws Exception
	{
		InventoryPage p = open(4);
		ListEntry e = (ListEntry)p.itemAt(0);
		// After the key moves, four fires spend every free point and raise the item's count to 5.
		keys("536666");
		assertEquals(0, e.freePoints);
		assertEquals(5, e.itemA(0).count);
		key(3);
		// Key 3 brings the first row of section 13 up, marked with the checked image.
		assertEquals(0, mark(p, Screen.checkedImageId));
		key(6);
		assertFalse(e.itemC(0).checked);
		// Unchecking that item leaves 3 pending points.
		assertEquals(3, e.pendingPoints);
		assertEquals(0, mark(p, Screen.uncheckedImageId));
		keys("56");
		assertTrue(e.itemC(1).checked);
	}
	
	@Test
	public void rightKeySendsTheEntryAndAsksTheNotesAgain() throws Exception
	{
		InventoryPage p = open(4);
		keys("533656");
		key(1);
		logged("62145 slot=0 [[7, 41500, [[25, 2], [26, 1]], [[40, 1, 0], [41, 0, 1]]]]");
		// Sending the entry makes the page ask for the note of item 41 again.
		logged("62147 slot=0 [1001, 7, 41, false]");
		waitFor(InventoryPage.class);
		assertEquals("62147.41", ((ListEntry)p.itemAt(0)).itemC(1).note);
	}
	
	// The page counts a note reply only when an entry's count and a checked item match it
	@Test
	public void unmatchedNoteKeepsThePageWaiting() throws Exception
	{
		InventoryPage p = open(4);
		// Both replies and the check run while holding app's monitor, so app code synchronized on
		// it cannot run in between.
		synchronized(app)
		{
			reply(p, 62145, new byte[0]);
			reply(p, 62147, new byte[] {0, 0, 0, 0, 0, 0, 0, 9, 0, 40, 0, 0});
			assertFalse(p.isReady());
		}
		waitFor(InventoryPage.class);
	}
	
	@Test
	public void keyTenShowsTheItemsInfo() throws Exception
	{
		open(4);
		keys("533a");
		ItemScreen s = (ItemScreen)waitFor(ServiceRequest.class);
		logged("62420 slot=0 [40, true]");
		assertEquals("62420.40", s.content[0]);
	}
	
	@Test
	public void buildModeLoadsOffersAndFoldsTheSourceIntoTheBudgets() throws Exception
	{
		InventoryPage p = open(6);
		logged("62032 slot=0 [41500, false]");
		logged("15 slot=0 [false]");
		assertEquals(3, p.items.size());
		// The offer list's third element carries the count -1.
		assertEquals(-1, p.itemAt(2).count);
		ListEntry e = (ListEntry)get(p, "workingEntry");
		assertEquals(2, e.itemA(0).count);
		assertEquals(1, e.itemC(0).count);
		// Both budgets are left at 2 after the source is folded in.
		assertEquals(2, get(p, "spendLeftA"));
		assertEquals(2, get(p, "spendLeftB"));
	}
	
	// The stat icons are drawn on the first frame, so the page waits for them
	@Test
	public void buildModeWithTheStatSectionWaitsForItsIcons() throws Exception
	{
		InventoryPage p = open(9);
		assertNotNull(p.loadImage(new Integer(41336)));
	}
	
	@Test
	public void sourceOverBudgetClampsToZero() throws Exception
	{
		InventoryPage p = open(6);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// budget A 1 and one item, 25, whose source amount is 2; budget C 0 and no items
		d.writeInt(0x10001);
		d.writeShort(25);
		d.writeUTF("a");
		d.writeByte(0);
		d.writeShort(9);
		d.writeInt(0);
		// Request 15's reply here asks the item to take 2 from a budget of 1.
		reply(p, 15, b.toByteArray());
		// 1 - 2 would be -1, so the budget clamps to 0 while the item keeps its count of 2.
		assertEquals(0, get(p, "spendLeftA"));
		assertEquals(2, ((ListEntry)get(p, "workingEntry")).itemA(0).count);
	}
	
	@Test
	public void fireAllocatesTheBudgetAndEmptyBudgetTakesTheCountBack() throws Exception
	{
		InventoryPage p = open(6);
		ListEntry e = (ListEntry)get(p, "workingEntry");
		keys("536");
		// The first fire raises item C(0) from 1 to 2, taking budget B from 2 to 1.
		assertEquals(2, e.itemC(0).count);
		keys("56");
		assertEquals(1, e.itemC(1).count);
		// Raising C(1) to 1 takes budget B from 1 to 0.
		assertEquals(0, get(p, "spendLeftB"));
		key(6);
		// Firing with budget B empty takes C(1)'s 1 back, so B is 1 again.
		assertEquals(0, e.itemC(1).count);
		assertEquals(1, get(p, "spendLeftB"));
	}
	
	@Test
	public void fireAtMaxGivesTheCountBack() throws Exception
	{
		InventoryPage p = open(6);
		keys("566");
		assertEquals(0, ((ListEntry)get(p, "workingEntry")).itemA(0).count);
		// Firing at the maximum gives A(0)'s 2 back, so budget A goes from 2 to 4.
		assertEquals(4, get(p, "spendLeftA"));
	}
	
	@Test
	public void rightKeyCreatesFromTheOfferAndShowsTheMessage() throws Exception
	{
		InventoryPage p = open(6);
		key(1);
		// Key 1 creates from the offer with request 25 and then sends 62049.
		logged("25 slot=0 [1, 31, title 7, summary 7, [0, 41510, [[25, 2], [26, 1]], [[40, 1, 0], [41, 0, 0]]], 7]");
		logged("62049 slot=0 [1001, true]");
		ItemScreen s = (ItemScreen)waitFor(Message2.class);
		assertEquals("503", s.content[0]);
	}
}

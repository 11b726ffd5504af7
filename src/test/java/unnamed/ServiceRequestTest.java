/*
 * Opens ServiceRequest screens from the map's menus and from map actors, one test per screen form,
 * and checks their first content line, soft key labels, logged requests and the screen each key
 * leads to. open walks a menu to an entry by its title, keys reads both soft key labels, and sms
 * catches what a text message send prints. Some tests feed replies straight into app.receive, and
 * one loads the class again without the messaging classes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.Test;

// ServiceRequest as the menus and the map open it, one test per kind of request
public class ServiceRequestTest extends AppRun
{
	// From the map: the menu on key menu, down to the entry titled title, fire
	private ServiceRequest open(int menu, String title) throws Exception
	{
		// Every open starts from the map so that the menu key means the same thing each time.
		app.show(app.mapScreen);
		waitFor(MapScreen2.class);
		key(menu);
		ListScreen m = (ListScreen)waitFor(ListScreen.class);
		// Presses key 5 until the highlighted row's text equals title. The 40-press limit keeps a
		// missing title from looping forever.
		for(int i = 0; i < 40 && !title.equals(m.content[m.innerIndex]); i++) key(5);
		key(6);
		return (ServiceRequest)waitFor(ServiceRequest.class);
	}

	private String keys()
	{
		// A key without a label appears as "null" through string concatenation.
		return app.leftKey + " " + app.rightKey;
	}

	// Hands in key 1 and returns what the messaging stand-in printed meanwhile
	private String sms(Class next) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The connection class prints "sms to <number>: <text>" on System.out. The stream is
		// swapped for a buffer and put back in finally, even if waitFor throws.
		System.setOut(new PrintStream(b, true));
		try
		{
			key(1);
			waitFor(next);
		}
		finally
		{
			System.setOut(out);
		}
		return b.toString();
	}

	@Test
	public void textScreensShowTheOwnersTextWrappedAndScroll() throws Exception
	{
		// Pairs of menu title and expected first content line. Each line is the server's default
		// "<id>.<arg>" text, e.g. 62449 with 1002 gives "62449.1002".
		String[] t = {"1 36903", "62449.1002", "1 36906", "62465.1002", "1 36966", "body 801", "1 36969", "62418.1002", 
			"1 36913", "62386.1002", "4 36893", "62353.1002"};
		for(int i = 0; i < t.length; i += 2) assertEquals(t[i + 1], open(0, t[i]).content[0]);
		logged("62418 slot=0 [-1, 1002, true]");
		ServiceRequest s = open(0, "1 36883");
		assertEquals("36883.2 36883.1", keys());
		// Highest scroll offset. With 20 lines and 8 visible rows, max is 12, and the max + 1
		// presses below show that it stops there.
		int max = s.content.length - app.visibleRows;
		assertTrue(max > 0);
		for(int i = 0; i <= max; i++) key(5);
		assertEquals(max, s.scrollOffset);
		key(4);
		assertEquals(max - 1, s.scrollOffset);
		assertSame(s.next, key(0));
	}

	@Test
	public void confirmShowsNextAndAListComesBackReset() throws Exception
	{
		ServiceRequest s = open(0, "1 36883");
		key(1);
		logged("62434 slot=0 [1001, 1002, true]");
		assertSame(s.next, waitFor(MenuScreen.class));
		// the reply to 62387, then 62386 failing (the stand-in never fails it)
		for(int i = 0; i < 2; i++)
		{
			s = open(0, "1 36913");
			ListScreen m = (ListScreen)s.next;
			// The loop checks that the list comes back at row 0 and that exactly one more "3 "
			// line is logged.
			int n = count("3 ");
			if(i == 0) key(1);
			else app.receive(s, (byte)1, (byte)0, 62386, new byte[0]);
			assertSame(m, waitFor(MenuScreen.class));
			assertEquals(0, m.innerIndex + m.scrollOffset);
			assertEquals(n + 1, count("3 "));
		}
		logged("62387 slot=0 [1001, 1002, true]");
	}

	@Test
	public void codedScreensShowTheReplyToTheirCode() throws Exception
	{
		assertEquals("62420.40", open(0, "2 36970").content[0]);
		assertEquals("62771.10", open(0, "2 37010").content[0]);
		ServiceRequest s = open(0, "2 36971");
		assertEquals("62596.0", s.content[0]);
		key(1);
		// Key 1 opens a ProgressScreen whose next is this request.
		assertSame(s, waitFor(ProgressScreen.class).next);
		logged("4 slot=0 [36972, -1, true]");
		s = open(0, "2 37013");
		assertEquals("62771.13", s.content[0]);
		key(1);
		logged("62774 slot=0 [1001, 13, true]");
		assertSame(s.next, waitFor(MenuScreen.class));
	}

	@Test
	public void yesOrNoSendsByteZeroOrOne() throws Exception
	{
		ServiceRequest s = open(0, "2 36945");
		assertEquals("36945.2 36945.1", keys());
		key(0);
		// Key 0 sends byte 0 on 62075 and key 1 sends byte 1 on 62722, following the iib
		// signature.
		logged("62075 slot=0 [1001, 3, 0]");
		assertSame(s.next, waitFor(MenuScreen.class));
		open(0, "2 36998");
		key(1);
		logged("62722 slot=0 [1001, 6, 1]");
		waitFor(PanelScreen.class);
	}

	@Test
	public void aPickedChoiceIsStoredAsTheValue() throws Exception
	{
		ServiceRequest s = open(0, "2 37008");
		logged("62752 slot=0 [0, true]");
		assertEquals("null null", keys());
		assertTrue(s.content.length > 2 && !s.isEnabled());
		// Two moves down from row 0 and then fire store index 2 in values[0].
		key(5);
		key(5);
		key(6);
		assertEquals(2, app.values[0]);
		assertSame(s.next, waitFor(MenuScreen.class));
	}

	@Test
	public void aConfirmationTextOpensChoicesOrJustGoesOn() throws Exception
	{
		ServiceRequest s = open(0, "3 36978");
		draw();
		assertEquals("[message 36978, 36978.3]", Arrays.asList(s.content).toString());
		key(1);
		assertSame(s.next, waitFor(ChoiceScreen.class).next);
		s = open(0, "3 36978 1");
		assertEquals("null 36978.4", keys());
		assertEquals(1, s.content.length);
		// Without a left label, key 0 stays here.
		assertSame(s, key(0));
		assertSame(s.next, key(1));
	}

	@Test
	public void aTemplateOpensTheScreenTheServerDescribes() throws Exception
	{
		open(0, "4 36913 1");
		key(6);
		waitFor(ViewScreen.class);
		logged("4 slot=0 [37006, 1002, true]");
		open(0, "4 36893");
		key(1);
		// The 62354 reply is a screen description, and it opens a DetailScreen of type 36987.
		logged("62354 slot=0 [5, 1001, 1002, true]");
		assertEquals(36987, waitFor(DetailScreen.class).type);
	}

	@Test
	public void withoutFromTemplateTheKeyDoesNothing() throws Exception
	{
		ServiceRequest s = open(0, "4 36893 0");
		assertEquals("36893.2 null", keys());
		assertSame(s, key(1));
		// With fromTemplate off, key 1 sends no 62354.
		assertEquals(0, count("62354"));
	}

	@Test
	public void recipientsListAndTheAddressButton() throws Exception
	{
		ServiceRequest s = open(0, "5 36951");
		draw();
		assertEquals("[name 1 text 1, name 2 text 2][address 1002, 36951.0]", 
			Arrays.asList(s.content) + "" + Arrays.asList(s.buttons));
		assertEquals("null 36951.1", keys());
		assertSame(s.next, key(1));
	}

	@Test
	public void anActorsDetailsFromTheMap() throws Exception
	{
		// Starting from the hero's tile, four right and one down reach actor 2004, and key 1 at i
		// = 5 shows its 61994 text. Six left and three up reach the tile for the second key 1 at i
		// = 16, which asks 60 about 2001.
		int[] k = {3, 3, 3, 3, 5, 1, 0, 2, 2, 2, 2, 2, 2, 4, 4, 4, 1};
		for(int i = 0; i < k.length; i++)
		{
			key(k[i]);
			if(k[i] == 1) assertEquals(i < 6 ? "61994.2004" : "60.2001", ((ServiceRequest)waitFor(ServiceRequest.class)).content[0]);
		}
		logged("61994 slot=0 [2004, 7, false]");
		logged("60 slot=0 [2001, 0]");
	}

	@Test
	public void aReplyForAnotherActorChangesNothing() throws Exception
	{
		ServiceRequest s = open(0, "6 36950 2003");
		String[] c = s.content;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(2004);
		d.writeShort(0);
		d.writeUTF("x");
		// A 60 reply naming actor 2004 reaches a screen for 2003. writeUTF adds the u16 length.
		app.receive(s, (byte)0, (byte)0, 60, b.toByteArray());
		assertSame(c, s.content);
	}

	@Test
	public void aForwardIsSentAsATextMessage() throws Exception
	{
		assertEquals("wireless 36968", open(10, "7 36968").content[0]);
		assertTrue(sms(Placeholder.class).contains("sms to 5550100: body 36968"));
	}

	@Test
	public void withoutTheMessagingApiTheTextLabelShowsAndNothingIsSent() throws Exception
	{
		URL[] here = {ServiceRequest.class.getProtectionDomain().getCodeSource().getLocation()};
		// This loader defines ServiceRequest itself and refuses every javax.wireless class. All
		// other classes come from the parent, so the result still casts to ItemScreen and accepts
		// app.mapScreen.
		ClassLoader hiding = new URLClassLoader(here, getClass().getClassLoader())
		{
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				if(name.startsWith("javax.wireless.")) throw new ClassNotFoundException(name);
				return name.equals("unnamed.ServiceRequest") ? findClass(name) : super.loadClass(name, resolve);
			}
		};
		ItemScreen s = (ItemScreen)hiding.loadClass("unnamed.ServiceRequest").getConstructor(Screen.class, String.class, 
			String.class, String.class, String.class).newInstance(app.mapScreen, "wireless", "text", "body", "1");
		assertEquals("text", s.content[0]);
		app.show(s);
		waitFor(ItemScreen.class);
		assertFalse(sms(Placeholder.class).contains("sms to"));
	}

	@Test
	public void aProfileSendsWhatItsCodeCarries() throws Exception
	{
		key(8);
		ServiceRequest s = (ServiceRequest)waitFor(ServiceRequest.class);
		logged("62336 slot=0 [false]");
		assertEquals("62336.0", s.content[0]);
		// On its own profile screen, key 8 changes nothing.
		assertSame(s, key(8));
		assertEquals("62341.36960", open(0, "2 36946").content[0]);
		assertEquals("62337.120", open(10, "8 36868").content[0]);
		logged("62337 slot=0 [120, 160, false]");
	}
}

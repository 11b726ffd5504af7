package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;

import server.GameServer;

// Starts the game server stand-in on a free loopback port and App under MicroEmulator for each test;
// frames are drawn on an offscreen image and keys handed in as action numbers
public abstract class AppRun
{
	protected String world = "stubs/world.txt";
	protected GameServer server;
	protected App app;
	private Image frame;

	@Before
	public void start() throws Exception
	{
		server = new GameServer(world, 0);
		server.start();
		File jad = File.createTempFile("app", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: unnamed\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\nMIDlet-1: unnamed, , unnamed.App\n"
			+ "Game-Server: socket://localhost:" + server.port() + "\n");
		w.close();
		App.app = null;
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.App"});
		for(int i = 0; i < 200 && (App.app == null || App.app.mapScreen == null); i++) Thread.sleep(20);
		app = App.app;
		frame = Image.createImage(app.screenWidth, app.screenHeight);
		waitFor(Screen.class);
	}

	@After
	public void stop()
	{
		app.destroyApp(true);
		server.close();
	}

	// Draws frames until a screen of the class shows, at most 5 s
	protected Screen waitFor(Class c) throws Exception
	{
		for(int i = 0; i < 250; i++)
		{
			draw();
			Screen s = (Screen)get(app, "screen");
			if(c.isInstance(s) && s.isReady()) return s;
			Thread.sleep(20);
		}
		throw new AssertionError("no ready " + c.getName() + " but " + get(app, "screen"));
	}

	protected void draw()
	{
		app.draw(frame.getGraphics());
	}

	protected Screen key(int action) throws Exception
	{
		app.key(action);
		draw();
		return (Screen)get(app, "screen");
	}

	// Waits until the stand-in's log has a line starting with the text, at most 5 s
	protected String logged(String start) throws Exception
	{
		for(int i = 0; i < 250; i++)
		{
			List<String> log = server.log();
			for(int j = log.size() - 1; j >= 0; j--) if(log.get(j).startsWith(start)) return log.get(j);
			Thread.sleep(20);
			draw();
		}
		throw new AssertionError("not logged: " + start + " in " + server.log());
	}

	// The stand-in's log lines starting with the text
	protected int count(String start)
	{
		int n = 0;
		for(String l : server.log()) if(l.startsWith(start)) n++;
		return n;
	}

	// From the map: the menu on menuKey, down row entries, fire; the screen of the class once ready
	protected Screen open(int menuKey, int row, Class c) throws Exception
	{
		key(menuKey);
		waitFor(ListScreen.class);
		for(int i = 0; i < row; i++) key(5);
		key(6);
		return waitFor(c);
	}

	protected static Object get(Object o, String name) throws Exception
	{
		for(Class c = o.getClass(); ; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch(NoSuchFieldException e)
			{
				if(c.getSuperclass() == null) throw e;
			}
		}
	}
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet: connects to the server named by the Game-Server property and shows one screen at a time
public final class App extends MIDlet implements Runnable
{
	public static App app;
	
	// Layout numbers the screens read
	public int screenWidth, screenHeight, lineHeight, charWidth, centerX;
	public int textX, textY, contentX, contentY, top, statusTop;
	public int listY, listHeight, visibleRows, pageSize, priceOffset;
	public int rowHeight, firstRowY, rowCount, rowPad, cellHeight;
	public int maxSameTileCount = 2;
	public Image cellImage;
	public Graphics graphics;
	public TextFont fontBold, fontPlain;
	public MapScreen2 mapScreen;
	public int[] values = new int[16];
	// Texts by screen type or text id (and those asked for), and the images every screen but the map shares
	final Hashtable texts = new Hashtable(), askedTexts = new Hashtable(), images = new Hashtable();
	
	// The soft key texts set by Screen.configure while a frame is drawn
	public String leftKey, rightKey;
	
	private View view;
	private Screen screen;
	// The screen that receives replies to requests sent with no screen named, and pushes
	private Screen receiver;
	private boolean running;
	private String error;
	
	// The Canvas: paints the shown screen and turns keys into action numbers
	private final class View extends Canvas
	{
		View()
		{
			setFullScreenMode(true);
		}
		
		protected void paint(Graphics g)
		{
			draw(g);
		}
		
		protected void keyPressed(int code)
		{
			int action = code == -6 ? 0 : code == -7 ? 1 : code == KEY_NUM7 ? 7 : code == KEY_NUM8 ? 8 : 
				code == KEY_NUM9 ? 9 : code == KEY_NUM0 ? 10 : code == KEY_POUND ? 11 : -1;
			if(action < 0)
			{
				switch(getGameAction(code))
				{
					case LEFT: action = 2; break;
					case RIGHT: action = 3; break;
					case UP: action = 4; break;
					case DOWN: action = 5; break;
					case FIRE: action = 6; break;
					default: return;
				}
			}
			key(action);
		}
	}
	
	protected void startApp()
	{
		if(app != null) return;
		app = this;
		view = new View();
		Display.getDisplay(this).setCurrent(view);
		screenWidth = view.getWidth();
		screenHeight = view.getHeight();
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontPlain = new TextFont(f, 0xffffff);
		fontBold = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff);
		lineHeight = f.getHeight();
		charWidth = f.charWidth('0');
		centerX = screenWidth >> 1;
		textX = contentX = contentY = 4;
		textY = lineHeight + 4;
		// InventoryPage's points line (statusTop + screenHeight - 23) ends just above the list strip
		statusTop = 18 - 3 * lineHeight;
		// Cells of the first message column lie above the heading at textY
		cellHeight = 16;
		listY = cellHeight / 2 + 1;
		listHeight = screenHeight - contentY - 3 * lineHeight;
		visibleRows = listHeight / lineHeight;
		priceOffset = screenWidth - 12;
		pageSize = (screenWidth - 8) / 20;
		rowPad = 4;
		rowHeight = cellHeight + rowPad;
		firstRowY = 4 + cellHeight / 2;
		rowCount = (screenWidth - 4) / rowHeight;
		cellImage = Image.createImage(cellHeight, cellHeight);
		Graphics g = cellImage.getGraphics();
		g.setColor(0x334455);
		g.fillRect(0, 0, cellHeight, cellHeight);
		try
		{
			String url = getAppProperty("Game-Server");
			if(url == null) throw new IllegalStateException("Game-Server is not set");
			new Protocol(url);
		}
		catch(Exception e)
		{
			closed(e);
		}
		running = true;
		new Thread(this).start();
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional)
	{
		running = false;
	}
	
	// The frame loop
	public void run()
	{
		while(running)
		{
			view.repaint();
			view.serviceRepaints();
			try
			{
				Thread.sleep(80);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}
	
	// Called by Protocol once the server has given the session id
	void connected()
	{
		show(new MapScreen2());
	}
	
	void closed(Exception e)
	{
		error = e.toString();
	}
	
	synchronized void draw(Graphics g)
	{
		graphics = g;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Screen s = screen;
		if(!isShowing(s))
		{
			// The wait state: a bar of dots that runs while the screen waits for its data
			g.setColor(0x808080);
			for(int i = 0; i < 5; i++)
			{
				g.fillRect(centerX - 24 + i * 10, screenHeight >> 1, i == (System.currentTimeMillis() / 200) % 5 ? 8 : 4, 4);
			}
			if(error != null) fontPlain.drawString(error, 2, 2, 20);
			return;
		}
		leftKey = rightKey = null;
		if(s instanceof GameScreen) ((GameScreen)s).update();
		s.render();
		g.setClip(0, 0, screenWidth, screenHeight);
		fontPlain.drawString(leftKey, 2, screenHeight - 2, 36);
		fontPlain.drawString(rightKey, screenWidth - 2, screenHeight - 2, 40);
	}
	
	// A game screen shows while active and becomes active once ready; any other screen while ready
	private boolean isShowing(Screen s)
	{
		if(s instanceof GameScreen)
		{
			GameScreen game = (GameScreen)s;
			return game.active || (game.active = game.isReady());
		}
		return s != null && s.isReady();
	}
	
	synchronized void key(int action)
	{
		if(isShowing(screen)) screen.key(action);
	}
	
	// Hands a reply to the screen that sent its request, or one sent with no screen and each push
	// to the map (map requests) or to the screen marked by register
	synchronized void receive(Screen target, byte status, byte slot, int id, byte[] data)
	{
		if(target == null)
		{
			boolean map = id == 0x1000 || (id & 0xfff0) == 0xf210;
			target = map ? mapScreen : receiver != null ? receiver : screen;
		}
		if(target != null) target.targetFor(id).handleResponse(status, slot, id, data);
	}
	
	public synchronized void show(Screen s)
	{
		screen = s;
		if(s != receiver) receiver = null;
		if(s instanceof GameScreen) ((GameScreen)s).active = false;
		s.prepare();
	}
	
	// Marks the screen as waiting for a reply; replies and pushes with no screen named go to it
	public synchronized void register(Screen s)
	{
		receiver = s;
		s.busy = true;
	}
	
	// The map stops drawing frames until it is ready again; it keeps receiving what has no screen named
	public synchronized void dismiss(Screen s)
	{
		receiver = s;
	}
	
	public void drawImage(Image image, int x, int y, int anchor)
	{
		if(image != null) graphics.drawImage(image, x, y, anchor);
	}
	
	// Wraps text into lines of the screen's width (width -1), after the lines of prepend; each of
	// lines is wrapped in turn when text is null
	public String[] makeText(String text, String[] lines, int width, String[] prepend)
	{
		int w = width < 0 ? screenWidth - 2 * textX : width;
		Vector out = new Vector();
		for(int i = 0; prepend != null && i < prepend.length; i++) out.addElement(prepend[i]);
		String[] parts = text != null ? new String[] {text} : lines == null ? new String[0] : lines;
		for(int p = 0; p < parts.length; p++)
		{
			String rest = parts[p];
			while(rest != null && rest.length() > 0)
			{
				int n = rest.length();
				while(n > 1 && fontPlain.width(rest.substring(0, n)) > w)
				{
					int space = rest.lastIndexOf(' ', n - 1);
					n = space > 0 ? space : n - 1;
				}
				out.addElement(rest.substring(0, n));
				rest = rest.substring(n).trim();
			}
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}
}

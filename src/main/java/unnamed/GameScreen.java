package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A screen drawn every frame (update, then render) with its own image cache and sprites
public class GameScreen extends Screen
{
	// Sprites made from the cached images; cleared whenever the image cache is pruned
	public Hashtable spriteCache = new Hashtable();
	public final Object cacheLock = new Object();
	// False until the screen is ready; App then calls update and render every frame
	public boolean active;
	private final Vector commands = new Vector();
	
	public GameScreen(int type, int n, Screen parent)
	{
		super(type, n, parent);
		imageCache = new Hashtable();
	}
	
	public void update()
	{
	}
	
	public Image imageFor(Integer key)
	{
		synchronized(cacheLock)
		{
			return loadImage(key);
		}
	}
	
	// The image as a sprite of cols x rows frames, or null while it is not loaded
	public Sprite spriteFor(Integer key, int cols, int rows)
	{
		Image image;
		if(key == null || (image = imageFor(key)) == null) return null;
		Sprite sprite = (Sprite)spriteCache.get(key);
		if(sprite == null)
		{
			spriteCache.put(key, sprite = new Sprite(image, image.getWidth() / cols, image.getHeight() / rows));
		}
		return sprite;
	}
	
	public void registerCommand(Integer command)
	{
		commands.addElement(command);
	}
	
	// Opens the actions of a registered command
	public void runCommand(Integer command, boolean confirm, boolean b)
	{
		if(commands.contains(command)) App.app.show(new ActionScreen(this, command.intValue(), -1, confirm));
	}
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// A screen of pages: keys holds the text id of each page's title; rows and lists under a cursor
public class FormRequest extends Screen
{
	// The back and help icons drawn beside the page title
	public static Integer keyBack = new Integer(41250), keyHelp = new Integer(41251);
	
	public Vector rows;
	public Integer[] keys;
	
	public FormRequest(int type, Screen parent)
	{
		super(type, -1, parent);
	}
	
	public void prepare()
	{
		for(int i = 0; keys != null && i < keys.length; i++) addText(keys[i].intValue());
		super.prepare();
	}
	
	// The title bar: the page's title between the back and help icons
	public void render()
	{
		App.app.graphics.setColor(0x443626);
		App.app.graphics.fillRect(0, 0, App.app.screenWidth, App.app.textY - 2);
		App.app.drawImage(loadImage(keyBack), 1, 1, 20);
		App.app.drawImage((Image)imageCache.get(keyHelp), App.app.screenWidth - 1, 1, 24);
		App.app.fontPlain.drawString((selected + 1) + "/" + keys.length + " " + text(keys[selected].intValue(), 0), 
			App.app.centerX, 1, 17);
	}
	
	// n lines of the info kept at the reader's position
	public void drawInfo(int x, int y, int n, ByteReader r)
	{
		for(int i = 0; i < n; i++, y += App.app.lineHeight)
		{
			App.app.fontPlain.drawString(label(i) + (r.position + i), x, y, 20);
		}
	}
	
	// Rows counted from under the title bar
	public int drawLines(int row, String[] head, String[] lines, boolean scrolled) { return drawRows(row + 1, head, lines, scrolled); }
	
	// head, then the list from scrollOffset with the row at innerIndex marked; numbered shows each id on the right
	public void drawList(String head, Object a, Vector list, boolean numbered)
	{
		int y = App.app.textY;
		App.app.fontPlain.drawString(head, App.app.textX, y, 20);
		y += App.app.lineHeight + 1;
		for(int i = scrollOffset; i < list.size() && i < scrollOffset + App.app.visibleRows - 1; i++, y += App.app.lineHeight)
		{
			Message m = elementAt(list, i);
			if(i == innerIndex) ensureVisible(y);
			App.app.fontPlain.drawString(m.name != null ? m.name : m.text, App.app.textX, y, 20);
			if(numbered) App.app.fontPlain.drawString(String.valueOf(m.id), App.app.priceOffset, y, 24);
		}
	}
	
	// Called, once shown again, with the request id a ConfirmScreen was given when the user confirms
	public void handleError(int requestId)
	{
	}
}

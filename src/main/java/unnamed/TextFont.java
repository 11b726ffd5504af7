package unnamed;

import javax.microedition.lcdui.Font;

// A font and colour that draw on the frame being painted; drawString returns the x after the text
public final class TextFont
{
	private final Font font;
	private final int color;
	
	public TextFont(Font font, int color)
	{
		this.font = font;
		this.color = color;
	}
	
	public int drawString(String text, int x, int y, int anchor)
	{
		if(text == null) return x;
		// Text has no vertical centre anchor, so VCENTER becomes TOP half a line higher
		if((anchor & 2) != 0)
		{
			y -= font.getHeight() >> 1;
			anchor = anchor - 2 + 16;
		}
		App.app.graphics.setColor(color);
		App.app.graphics.setFont(font);
		App.app.graphics.drawString(text, x, y, anchor);
		return x + font.stringWidth(text);
	}
	
	public int width(String text)
	{
		return font.stringWidth(text);
	}
}

package unnamed;

// A screen of text lines (content) and a row of buttons; a direct one lets the user pick a line
public class ItemScreen extends Screen
{
	public String[] content;
	public String[] buttons = new String[0];
	
	public ItemScreen(int type, Screen next)
	{
		super(type, -1, next);
	}
	
	// A screen that asked for no lines shows none
	public boolean isReady()
	{
		boolean ready = super.isReady();
		if(ready && content == null && !Protocol.protocol.waits(this)) content = new String[0];
		return ready && content != null;
	}
	
	public void render()
	{
		reset();
		int y = App.app.textY, rows = App.app.visibleRows;
		for(int i = scrollOffset; i < content.length && i < scrollOffset + rows; i++, y += App.app.lineHeight)
		{
			if(isDirect() && i == innerIndex) ensureVisible(y);
			App.app.fontPlain.drawString(content[i], App.app.textX, y, 20);
		}
		int x = App.app.textX;
		for(int i = 0; isEnabled() && i < buttons.length; i++)
		{
			x = App.app.fontBold.drawString(buttons[i], x, App.app.screenHeight - 2 * App.app.lineHeight - 2, 20) + 8;
		}
	}
	
	public boolean isEnabled()
	{
		return buttons.length > 0;
	}
	
	public boolean isDirect()
	{
		return false;
	}
	
	// A direct screen moves its cursor with 4 and 5 and hands the line picked with 6 on as the action
	void key(int action)
	{
		if(!isDirect()) handleAction(action);
		else if(action == 4 && innerIndex > 0 && --innerIndex < scrollOffset) scrollOffset--;
		else if(action == 5 && innerIndex < content.length - 1 && ++innerIndex >= scrollOffset + App.app.visibleRows) scrollOffset++;
		else if(action == 6) handleAction(innerIndex);
		else if(action != 4 && action != 5) showMenu(action, 0, 0, false, false, false, false);
	}
}

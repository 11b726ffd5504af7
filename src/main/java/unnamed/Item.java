package unnamed;

// One item of an entry's lists: a text, an amount up to max, and for the checked list a mark and a note
public class Item extends Message
{
	public int max;
	public boolean checked;
	public String note;
	private String line;
	
	// Rebuilds the shown line after the amount changed
	public void refresh()
	{
		line = text + " " + count + "/" + max;
	}
	
	public String label(boolean withCount)
	{
		return withCount ? line : text;
	}
}

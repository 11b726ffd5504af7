package unnamed;

import java.util.Hashtable;

// An entry read by Protocol.readEntry: its texts, its three item lists and its stats
public class ListEntry extends Message
{
	public String description, title, summary;
	public Integer imageId;
	public int current, fallback;
	public int kind;
	public int freePoints, pendingPoints;
	// List A (points), list C (checked) and list B (details)
	public Item[] pointItems, shopItems, detailItems;
	public String[] headerLines, bodyLines, details;
	public Hashtable stats = new Hashtable();
	
	public int stat(int id)
	{
		Integer value = (Integer)stats.get(new Integer(id));
		return value == null ? 0 : value.intValue();
	}
	
	private static Item find(Item[] items, int id)
	{
		for(int i = 0; items != null && i < items.length; i++)
		{
			if(items[i].id == id) return items[i];
		}
		return null;
	}
	
	private static Item at(Item[] items, int i)
	{
		return items != null && i >= 0 && i < items.length ? items[i] : null;
	}
	
	public Message findRecord(int id) { return find(pointItems, id); }
	public Item findC(int id) { return find(shopItems, id); }
	public Item itemA(int i) { return at(pointItems, i); }
	public Item itemB(int i) { return at(detailItems, i); }
	public Item itemC(int i) { return at(shopItems, i); }
	public int countA() { return pointItems == null ? 0 : pointItems.length; }
	public int countB() { return detailItems == null ? 0 : detailItems.length; }
	public int countC() { return shopItems == null ? 0 : shopItems.length; }
	
	// Rebuilds every item's line and the detail lines from the current amounts
	public void reloadLines()
	{
		Item[][] lists = {pointItems, shopItems, detailItems};
		for(int l = 0; l < 3; l++)
		{
			for(int i = 0; lists[l] != null && i < lists[l].length; i++) lists[l][i].refresh();
		}
		details = new String[countB()];
		for(int i = 0; i < details.length; i++) details[i] = detailItems[i].label(true);
	}
}

/*
 * Shows one entry across several pages chosen by selected: a details page, a rows list for type
 * 36987, an items list on page 2, and an action page on page 5. prepare sends a request for each
 * of rows, items and lines that is still null, and handleResponse fills them. isReady holds off
 * until they are set, with rows needed only for type 36987. handleAction turns keys into new
 * screens or requests. handleError sends the 62681, 62682 and 62686 requests, and their success
 * replies in handleResponse show next, remove the chosen item and clear busy.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// Shows the details of one entry and the lists that belong to it
public final class DetailScreen extends FormRequest
{
	// The entry shown on this screen
	private ListEntry entry;
	
	// The list shown on the third page
	private Vector items;
	
	// The entry's text, used on small screens
	private String[] lines;
	
	// Position read from the entry's record 25
	private ByteReader action;
	
	// Icons of the entry's values
	private Integer titleId		= new Integer(41354);
	private Integer labelId		= new Integer(41352);
	private Integer dateId		= new Integer(41353);
	private Integer bodyId		= new Integer(41355);
	private Integer fieldId		= new Integer(41360);
	
	// Constructor
	public DetailScreen(int name, Screen parent)
	{
		super(name, parent);
		// Type 36987 gets nine menu keys and any other type three; showMenu is passed keys.length,
		// so changing this array changes the menu size.
		keys = (type == 36987 ? 
			(new Integer[] {new Integer(32825), new Integer(32837), 
				new Integer(32838), new Integer(32839), new Integer(32840), 
				new Integer(32841), new Integer(32842), new Integer(32843), 
				new Integer(32844)}) :
			(new Integer[] {new Integer(32825), new Integer(32836), 
				new Integer(32837)}));
		
		// The icon ids are added only where render takes the width-160-or-more branch that calls
		// loadImage on them.
		if(App.app.screenWidth >= 160)
		{
			addKey(titleId);
			addKey(labelId);
			addKey(dateId);
			addKey(bodyId);
			addKey(fieldId);
			addKey(keyHelp);
		}
		addKey(keyBack);
	}
	
	public final void render()
	{
		super.render();
		Vector vector = null;
		// rows is shown on page 1 only for type 36987, and page 2 shows items; any other page
		// leaves vector null and draws the details.
		if(type == 36987 && selected == 1)
		{
			vector = rows;
		}
		else if(selected == 2)
		{
			vector = items;
		}
		
		// The second value grows with the page, e.g. page 2 passes 7.
		configure(4, 5 + selected, null, null);
			
		int x = App.app.textX;
		int y = App.app.textY;
		switch(selected)
		{
			// Page 5 draws only the action position and skips the details and lists below.
			case 5:
				drawInfo(x, y, 3, action);
				return;
		}
		
		if(vector == null)
		{
			// Narrow screens draw the text lines from the 62673 reply instead of the separate
			// fields.
			if(App.app.screenWidth < 160)
			{
				drawLines(0, null, lines, true);
			}
			else
			{
				App.app.fontPlain.drawString(entry.name, x, y, 20);
				y += (App.app.lineHeight + 1);
				App.app.fontPlain.drawString(label(2) + String.valueOf(entry.id), 
					x, y, 20);
				y += (App.app.lineHeight + 1);
				App.app.fontPlain.drawString(entry.description, x, y, 20);
				y += (App.app.lineHeight + 1);
				
				if(entry.imageId != null)
				{
					Image image = loadImage(entry.imageId);
					// Half the image height is added before drawing and the rest after, so label
					// and image, anchored at their vertical centre, share one row; a 20-pixel
					// image moves y by 10, then 12.
					y += (image.getHeight() >> 1);
					// The value drawString returns is used as the image's x.
					int imageX = App.app.fontPlain.drawString(label(1), x, y, 6);
					App.app.drawImage(image, imageX, y, 6);
					y += ((image.getHeight() >> 1) + 2);
				}
				
				// Two values per row, each drawn after the previous one
				int right = drawRow(titleId, fieldId, 5, entry, App.app.textX, 
					y);
				// right, returned by the first drawRow, is where the second value of the row
				// starts.
				drawRow(labelId, fieldId, 61, entry, right, y);
				// The row height is the titleId icon's height plus 2 pixels.
				y += (loadImage(titleId).getHeight() + 2);
				
				right = drawRow(dateId, fieldId, 62, entry, App.app.textX, y);
				drawRow(bodyId, fieldId, 59, entry, right, y);
			}
		}
		else
		{
			// The last argument is true only for the items page.
			drawList(entry.description, null, vector, selected == 2);
		}
	}
	
	public final boolean isReady()
	{
		// lines and items are needed for every type, and rows only for type 36987, matching the
		// requests prepare sends.
		boolean result = super.isReady() && lines != null && items != null;
		return type == 36987 ? result && rows != null : result;
	}
	
	public final void prepare() 
	{
		super.prepare();
		// Each request goes out only while its field is null, so once handleAction clears lines,
		// the next prepare fetches only the text again.
		if(type == 36987 && rows == null)
		{
			Protocol.protocol.send(this, 62675, Protocol.protocol.sessionId, true);
		}
		if(items == null)
		{
			Protocol.protocol.send
			(
				this, 62676, Protocol.protocol.sessionId, true
			);
		}
		if(lines == null)
		{
			Protocol.protocol.send
			(
				this, 62673, Protocol.protocol.sessionId, true
			);
		}
	}
	
	public final void handleResponse
	(
		byte status, byte slot, int requestId, byte[] data
	)
	{
		super.handleResponse(status, slot, requestId, data);
		if(status == 0)
		{
			if(requestId == 62673)
			{
				ByteReader pos = new ByteReader(0);
				// The entry and then its text come from one buffer, pos carrying the read position
				// forward, so the entry must be read first.
				entry = Protocol.readEntry(data, pos, true, 
					true, false, false, true, false, true);
					
				// 65535 means the entry has no image
				if(entry.imageId.intValue() == 65535)
				{
					entry.imageId = null;
				}
				// The image key is added before super.prepare runs again, so that call sees it.
				addKey(entry.imageId);
				entry.current = entry.fallback;
				super.prepare();
				
				Message record = entry.findRecord(25);
				// The position is record 25's value, or 0 with no record 25.
				action = new ByteReader(record == null ? 0 : record.count);
				
				lines = App.app.makeText
				(
					Protocol.readString(data, pos), null, -1, null
				);
				return;
			}
			if(requestId == 62675)
			{
				rows = Protocol.readVector
					(data, 0, true, false, true);
				return;
			}
			if(requestId == 62676)
			{
				items = Protocol.readVector
					(data, new ByteReader(0), -1, true, true, false, false);
				return;
			}
			
			// 62685 reruns prepare, which refetches lines that handleAction cleared when it sent
			// the request.
			if(requestId == 62685)
			{
				prepare();
			}
			else if(requestId == 62681 || requestId == 62686)
			{
				App.app.show(next);
			}
			
			// The selected item was removed
			else if(requestId == 62682)
			{
				// innerIndex still points at the item handleError sent for removal; both positions
				// are then reset to the top.
				items.removeElementAt(innerIndex);
				innerIndex = 0;
				scrollOffset = 0;
			}
			else if(requestId != 62678)
			{
				// Only 62678, 62681, 62682, 62685 and 62686 reach the line that clears busy.
				return;
			}
			busy = false;
		}
	}
	
	public final void handleAction(int index)
	{
		boolean touch = false;
		// Index 1 acts on the current page, while 4, 5 and 6 depend on the page; anything not
		// returning falls to showMenu.
		switch(index)
		{
			case 1:
				switch(selected)
				{
					case 0:
						App.app.show(new ViewScreen(36989, this, null, null));
						return;
						
					case 1:
						if(type == 36987)
						{
							Message item;
							// Nothing is sent when innerIndex has no row.
							if((item = elementAt(rows, innerIndex)) != null)
							{
								App.app.register(this);
								Protocol.protocol.send
								(
									this, 62678, Protocol.protocol.sessionId, 
									item.id, true
								);
							}
							return;
						}
						if(type == 36988)
						{
							App.app.show(new ConfirmScreen(36993, this, 62681, 
								entry.name));
						}
						return;
						
					case 2:
						if(type == 36987)
						{
							Message item;
							if((item = elementAt(items, innerIndex)) != null)
							{
								App.app.show(new ConfirmScreen(36994, this, 
									62682, item.name));
							}
						}
						return;
						
					case 3:
						App.app.show(new ProgressScreen(36991, entry.name, this));
						// Clearing lines makes the next prepare call fetch the entry again.
						lines = null;
						return;
						
					case 4:
						App.app.show(new ViewScreen(36992, this, entry, this));
						lines = null;
						return;
						
					case 5:
						App.app.register(this);
						Protocol.protocol.send
						(
							this, 62685, Protocol.protocol.sessionId, 
							action.position, true
						);
						lines = null;
						return;
						
					case 6:
						App.app.show(new ProgressScreen(36997, -1, this));
						return;
						
					case 7:
						App.app.show(new ProgressScreen(36996, -1, this));
						return;
						
					case 8:
						App.app.show(new ConfirmScreen(36995, this, 62686, 
							entry.name));
						return;
						
					default:
						return;
				}
				
			case 4:
				// && binds tighter than ||, so this is true on page 1 of type 36987 or on page 2
				// of any type.
				if(type == 36987 && selected == 1 || selected == 2)
				{
					touch = true;
				}
				break;
				
			// Move to the next item of the shown list
			case 5:
				// Scrolls only while innerIndex is before the last element; with 3 items it stops
				// at index 2.
				if(type == 36987 && selected == 1 && 
					innerIndex < rows.size() - 1 || selected == 2 && 
						innerIndex < items.size() - 1)
				{
					scrollBy(1);
				}
				return;
				
			case 6:
				if(selected == 5)
				{
					App.app.show(new ActionScreen(this, action));
					return;
				}
				break;
		}
		showMenu(index, keys.length, 0, touch, true, true, false);
	}
	
	// Sends the request that the user has confirmed
	public final void handleError(int requestId)
	{
		// 62681 and 62686 send only the session id, while 62682 also sends the id of the item at
		// innerIndex.
		if(requestId == 62681 || requestId == 62686)
		{
			App.app.register(this);
			Protocol.protocol.send
			(
				this, requestId, Protocol.protocol.sessionId, true
			);
			return;
		}
		if(requestId == 62682)
		{
			Message item;
			if((item = elementAt(items, innerIndex)) != null)
			{
				App.app.register(this);
				Protocol.protocol.send
				(
					this, 62682, Protocol.protocol.sessionId, item.id, true
				);
			}
			return;
		}
		super.handleError(requestId);
	}
}

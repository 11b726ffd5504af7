package unnamed;

import java.util.Vector;

// Shows two columns of messages and the body of the selected one
public final class ThreadListScreen extends Screen
{
	// The message whose other side is listed in the second column
	private Message owner;
	private Vector inboxItems;
	private Vector sentItems;
	
	// Text shown after the heading label
	private String title;
	
	// True while the first column is selected
	private boolean showingInbox;
	
	// Positions of the two columns
	private final int leftX;
	private final int rightX;
	private final int rightColumn;
	private int visibleRows;
	
	// Constructor
	public ThreadListScreen(Screen parent, Message message)
	{
		super(36937, 8, parent);
		showingInbox = true;
		owner = message;
		
		leftX 			= App.app.listY;
		rightX 			= App.app.top + App.app.screenWidth - 35;
		rightColumn 	= rightX + 11;
		// This leaves one body line fewer than fit in the remaining space. For example, width 240
		// and line height 15 give 135 / 15 - 1 = 8 rows.
		visibleRows 	= (App.app.screenWidth - 105) / App.app.lineHeight - 1;
		
		// Always show at least one body line
		if(visibleRows <= 0) visibleRows = 1;
	}
	
	// Returns the item at the given index of the selected column
	private Cell getItem(int index)
	{
		return (Cell)(showingInbox ? elementAt(inboxItems, index) :
			elementAt(sentItems, index));
	}
	
	public final void render()
	{
		reset();
		if(showingInbox)
		{
			setRows
			(
				inboxItems == null ? 0 : inboxItems.size(), App.app.rowHeight, 
				true
			);
		}
		else
		{
			setRows
			(
				sentItems == null ? 0 : sentItems.size(), rightColumn, false
			);
		}
		
		int x = App.app.firstRowY;
		for(int i = 0; i < App.app.rowCount; i++)
		{
			// Only the selected column is scrolled
			int index = (showingInbox ? i + offset : i);
			App.app.drawImage(App.app.cellImage, x, leftX, 3);
			
			Message box;
			if((box = elementAt(inboxItems, index)) != null)
			{
				App.app.drawImage(loadImage(box.key), x, leftX, 3);
			}
			if(index == selected && showingInbox) 
			{
				drawSelection(x, leftX);
			}
			
			// This mirrors the index above: the second column uses the offset only when it is the
			// selected one.
			int j = showingInbox ? i : i + offset;
			App.app.drawImage(App.app.cellImage, x, rightX, 3);
			if((box = elementAt(sentItems, j)) != null)
			{
				App.app.drawImage(loadImage(box.key), x, rightX, 3);
			}
			if(j == selected && !showingInbox)
			{
				drawSelection(x, rightX);
			}
			
			x += (App.app.rowPad + App.app.cellHeight);
		}
		
		configure(2, 1, null, null);
		
		int textX = App.app.textX;
		int y = App.app.top + 51;
		App.app.fontPlain.drawString(label(3) + title, textX, App.app.textY, 20);
		y += App.app.lineHeight;
		
		Cell item;
		if((item = getItem(selected)) == null)
		{
			return;
		}
		
		// Fetch the message body
		if(item.body == null)
		{
			// The body is fetched once. Drawing stops here and shows the body after the reply
			// fills item.body.
			App.app.register(this);
			Protocol.protocol.send(this, 62310, item.id, true);
			return;
		}
		// Rows outside the body are skipped, so a short body or a scroll past its end draws
		// nothing extra.
		for(int j = scrollOffset; j < scrollOffset + visibleRows; j++)
		{
			if(j >= 0 && j < item.body.length)
			{
				App.app.fontPlain.drawString(item.body[j], textX, y, 20);
				y += App.app.lineHeight;
			}
		}
	}
	
	public final boolean isReady()
	{
		return super.isReady() && inboxItems != null && sentItems != null && 
			title != null;
	}
	
	public final void prepare()
	{
		super.prepare();
		// Both lists use request 62309; the reply is told apart by the id in its first four bytes.
		if(inboxItems == null)
		{
			Protocol.protocol.send
			(
				this, 62309, Protocol.protocol.sessionId, true
			);
		}
		if(sentItems == null)
		{
			Protocol.protocol.send(this, 62309, owner.id, true);
		}
		if(title == null)
		{
			Protocol.protocol.send
			(
				this, 62189, Protocol.protocol.sessionId, true
			);
		}
	}
	
	public final void handleResponse
	(
		byte status, byte slot, int requestId, byte[] buf
	)
	{
		super.handleResponse(status, slot, requestId, buf);
		if(status == 0)
		{
			if(requestId == 62309)
			{
				// The list of another actor goes to the second column
				int sender = Protocol.readInt(buf, 0);
				if(sender != Protocol.protocol.sessionId)
				{
					Vector v = Protocol.readVector
					(
						buf, 4, true, false, true, false, true, false
					);
					for(int i = 0; i < v.size(); i++)
					{
						// The image keys are added before super.prepare runs, so that call
						// sees them.
						addKey(elementAt(v, i).key);
					}
					super.prepare();
					sentItems = v;
					return;
				}
				
				Vector v = Protocol.readVector
				(
					buf, 4, true, false, true, false, true, false
				);
				for(int i = 0; i < v.size(); i++)
				{
					addKey(elementAt(v, i).key);
				}
				super.prepare();
				inboxItems = v;
			}
			
			// The body of one message
			else if(requestId == 62310)
			{
				// The first four bytes hold the item id. The first list holding that id, inbox
				// before sent, receives the body.
				int itemId = Protocol.readInt(buf, 0);
				if(inboxItems != null)
				{
					for(int i = 0; i < inboxItems.size(); i++)
					{
						Cell item;
						item = (Cell)elementAt(inboxItems, i);
						if(item.id != itemId) continue;
						item.body = App.app.makeText
						(
							Protocol.readString(buf, new ByteReader(4)), null, 
							-1, null
						);
						busy = false;
						return;
					}
				}
				if(sentItems != null)
				{
					for(int i = 0; i < sentItems.size(); i++)
					{
						Cell item;
						item = (Cell)elementAt(sentItems, i);
						if(item.id != itemId) continue;
						item.body = App.app.makeText
						(
							Protocol.readString(buf, new ByteReader(4)), null, 
							-1, null
						);
						busy = false;
						return;
					}
				}
			}
			
			// Reload the second column
			else if(requestId == 62313)
			{
				// Clearing the list makes prepare request it again when the screen is shown.
				sentItems = null;
				App.app.show(this);
			}
			else if(requestId == 62308)
			{
				busy = false;
			}
			else if(requestId == 62189)
			{
				title = Protocol.readString(buf, new ByteReader(0));
			}
		}
	}
	
	public final void handleAction(int index)
	{
		switch(index)
		{
			// Both lists are sent with no screen set to receive the reply.
			case 1:
				App.app.register(this);
				Protocol.protocol.send
				(
					null, 62306, inboxItems, sentItems
				);
				return;
				
			// Scroll down the body of the selected message
			case 5:
				Cell cell;
				if
				(
					(cell = getItem(selected)) != null && cell.body != null && 
					scrollOffset < cell.body.length - visibleRows
				)
				{
					scrollOffset++;
				}
				return;
				
			// Switch to the other column
			case 6:
				showingInbox = !showingInbox;
				// Selection, offset and body scroll belong to one column, so all restart at 0.
				selected = 0;
				offset = 0;
				scrollOffset = 0;
				return;
		}
		showMenu(index, (showingInbox ? inboxItems : sentItems).size(), 0, false, true, true, true);
	}
}

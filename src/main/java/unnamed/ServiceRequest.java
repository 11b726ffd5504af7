/*
 * Serves many screen types with one class: type decides which constructor fields matter, which
 * request prepare sends, which pair render passes to configure, and what each key does. prepare
 * sends a request only while content is null, and handleResponse turns the reply into content
 * text. For action replies it instead shows next or another screen and clears busy. handleAction
 * sends follow-up requests for the chosen option or shows a screen, falling back to showMenu. Type
 * 37008 has no menu: isDirect reports it, isEnabled excludes it, and the chosen index is written
 * straight into App.app.values.
 */
package unnamed;

// Screen that sends a single request to the server and shows its response
public final class ServiceRequest extends ItemScreen
{
	// The message this request is made for
	private Message owner;
	
	// The actor this request is made for
	private Actor actor;
	
	// Either the code of the request to send, or the index of the value to set
	private int requestCode;
	
	// The confirmation text; cleared once the labels have been loaded
	private String text;
	
	// Label shown as the first button of the recipients request
	private String address;
	
	// True when text messages can be sent from this phone
	private boolean wirelessAvailable;
	
	// The number a text message is sent to
	private String number;
	
	// Extra values sent with the profile request
	private int width;
	private int height;
	
	// If true, the confirmation is sent without showing any further screen
	private boolean autoSend;
	
	// If true, the request can be sent or viewed from this screen
	private boolean fromTemplate;
	
	public ServiceRequest(int type, Screen next, Message owner)
	{
		super(type, next);
		this.owner = owner;
	}
	
	public ServiceRequest(int type, Screen next, int requestCode)
	{
		super(type, next);
		this.requestCode = requestCode;
	}
	
	public ServiceRequest(int type, Screen next, int requestCode, 
		String message, boolean autoSend)
	{
		super(type, next);
		this.requestCode = requestCode;
		// Setting content here means prepare sends nothing; text keeps the raw message until
		// isReady clears it for type 36978.
		content = App.app.makeText(message, null, -1, null);
		text = message;
		this.autoSend = autoSend;
	}
	
	public ServiceRequest(int type, int requestCode, Screen next, 
		Message owner, boolean fromTemplate)
	{
		super(type, next);
		this.requestCode = requestCode;
		this.owner = owner;
		this.fromTemplate = fromTemplate;
	}
	
	// Constructor for the recipients of a message
	public ServiceRequest(Message owner, String address, Screen next)
	{
		super(36951, next);
		this.owner = owner;
		this.address = address;
	}
	
	// Constructor for an actor's details
	public ServiceRequest(Screen next, Actor actor)
	{
		super(36950, next);
		this.actor = actor;
	}
	
	// Constructor for text-message forward
	public ServiceRequest(Screen next, String wirelessLabel, String textLabel, 
		String text, String number)
	{
		super(36968, next);
		wirelessAvailable = true;
		
		// Text messages can only be sent if the wireless messaging API exists
		try
		{
			// Class.forName throws when the class is absent, which the catch treats as no
			// messaging support.
			if(Class.forName("javax.wireless.messaging.MessageConnection")
				== null)
			{
				wirelessAvailable = false;
			}
		}
		catch(Throwable t)
		{
			wirelessAvailable = false;
		}
		this.text = text;
		this.number = number;
		// The label depends on whether a text can be sent, and content being set keeps prepare
		// from sending anything.
		content = App.app.makeText
		(
			wirelessAvailable ? wirelessLabel : textLabel, null, -1, null
		);
	}
	
	// Constructor for profile requests
	public ServiceRequest(int type, int requestCode, Screen next, int width, 
		int height)
	{
		// width and height are sent only with request 62337 from prepare.
		super(type, next);
		this.requestCode = requestCode;
		this.width = width;
		this.height = height;
	}
	
	public final void render()
	{
		super.render();
		int menu;
		int command;
		// The type picks the pair passed to configure; type 36893 without a template gets 2 and
		// -1, but with a template falls to the last branch and gets 2 and 1.
		if(type == 36951)
		{
			menu = -1;
			command = 1;
		}
		else if(type == 36966 || type == 36969 || type == 36970 || 
			type == 36868 || type == 36946 || type == 37009 || type == 37010)
		{
			menu = 1;
			command = -1;
		}
		else if(type == 36893 && !fromTemplate)
		{
			menu = 2;
			command = -1;
		}
		else if(autoSend && type == 36978)
		{
			menu = -1;
			command = 4;
		}
		else
		{
			// Values are set directly, without any menu
			if(type == 37008) return;
			menu = 2;
			command = 1;
		}
		configure(menu, command, null, null);
	}
	
	public final boolean isReady()
	{
		boolean result = super.isReady();
		// Once the base is ready, the recipients screen gets two buttons, the address and label 0;
		// the length check stops them being rebuilt on every call.
		if(result && type == 36951 && buttons.length != 2)
		{
			buttons = new String[] {address, label(0)};
		}
		else if(result && type == 36978 && text != null)
		{
			// text is cleared so this runs once; unless autoSend, label 3 is passed to makeText
			// along with the existing content.
			text = null;
			if(!autoSend)
			{
				content = App.app.makeText(label(3), null, -1, content);
			}
		}
		return result;
	}
	
	// Sends the request whose response fills the content
	public final void prepare()
	{
		super.prepare();
		// Screens built with a message or label already have content, so nothing is sent for them.
		if(content != null) return;
		if(type == 36883)
		{
			Protocol.protocol.send(this, 62433, owner.id, true);
		}
		else if(type == 36913)
		{
			Protocol.protocol.send
			(
				this, 62386, Protocol.protocol.sessionId, owner.id, true
			);
		}
		else if(type == 36903)
		{
			Protocol.protocol.send(this, 62449, owner.id, true);
		}
		else if(type == 36906)
		{
			Protocol.protocol.send(this, 62465, owner.id, true);
		}
		else if(type == 36950)
		{
			// Actors with status 4 use request 61994 with statusCode; others send 60 with the
			// status.
			if(actor.status == 4)
			{
				Protocol.protocol.send
				(
					this, 61994, actor.id, actor.statusCode, false
				);
				return;
			}
			Protocol.protocol.send(this, 60, actor.id, actor.status);
		}
		else if(type == 36951)
		{
			Protocol.protocol.send(this, 62016, owner.id, true);
		}
		else if(type == 36893)
		{
			Protocol.protocol.send(this, 62353, owner.id, true);
		}
		else if(type == 36966)
		{
			Protocol.protocol.send(this, 62310, owner.id, true);
		}
		else if(type == 36969)
		{
			Protocol.protocol.send(this, 62418, -1, owner.id, true);
		}
		else if(type == 36970)
		{
			Protocol.protocol.send(this, 62420, requestCode, true);
		}
		else if(type == 36971)
		{
			Protocol.protocol.send(this, 62596, null, false);
		}
		else if(type == 36868 || type == 36946)
		{
			// For these types requestCode is the request itself: 62341 sends next's type, 62337
			// sends width and height, and any other code sends null.
			if(requestCode == 62341)
			{
				Protocol.protocol.send(this, requestCode, next.type, false);
			}
			else if(requestCode == 62337)
			{
				Protocol.protocol.send(this, requestCode, width, height, false);
			}
			else
			{
				Protocol.protocol.send(this, requestCode, null, false);
			}
		}
		else if(type == 37008)
		{
			// For these types requestCode is the argument of a fixed request.
			Protocol.protocol.send(this, 62752, requestCode, true);
		}
		else if(type == 37009 || type == 37010 || type == 37012 || 
			type == 37013)
		{
			Protocol.protocol.send(this, 62771, requestCode, true);
		}
	}
	
	public final void handleResponse
	(
		byte status, byte slot, int requestId, byte[] data
	)
	{
		super.handleResponse(status, slot, requestId, data);
		// Only responses of status 0 are handled here; for any other status only the base handler
		// runs.
		if(status != 0) return;
		
		// Responses that carry the text to display
		if(requestId == 62433 || requestId == 62386 || requestId == 62449 || 
			requestId == 62465 || requestId == 62310 || requestId == 62418 || 
			requestId == 62420 || requestId == 62353)
		{
			// These replies have four bytes before the string, so reading starts at offset 4.
			content = App.app.makeText
			(
				Protocol.readString(data, new ByteReader(4)), null, -1, null
			);
			return;
		}
		if(requestId == 62596 || requestId == 62752 || requestId == 62771 || 
			requestId == requestCode)
		{
			// The requestCode match covers replies to requests sent directly with requestCode for
			// types 36868 and 36946; their strings start at offset 0.
			content = App.app.makeText
			(
				Protocol.readString(data, new ByteReader(0)), null, -1, null
			);
			return;
		}
		if(requestId == 62434 || requestId == 62075 || requestId == 62076 || 
			requestId == 62680 || requestId == 62773 || requestId == 62774)
		{
			App.app.show(next);
		}
		else if(requestId == 62722)
		{
			// A first byte of 1 opens a new panel; any other value returns to next.
			if(data[0] == 1)
			{
				App.app.show(new PanelScreen(new Panel()));
			}
			else
			{
				App.app.show(next);
			}
		}
		else if(requestId == 62387)
		{
			// Reset the list before showing it again
			next.innerIndex = 0;
			next.scrollOffset = 0;
			((ListScreen)next).header = null;
			((ListScreen)next).footer = null;
			App.app.show(next);
		}
		else if(requestId == 60)
		{
			// The reply is used only when its first int is this actor's id; its text starts at
			// offset 6.
			if(Protocol.readInt(data, 0) == actor.id)
			{
				content = App.app.makeText
				(
					Protocol.readString(data, new ByteReader(6)), null, -1, 
					null
				);
			}
			return;
		}
		else if(requestId == 61994)
		{
			content = App.app.makeText
			(
				Protocol.readString(data, new ByteReader(0)), null, -1, null
			);
			return;
		}
		else if(requestId == 62016)
		{
			// The recipient list is read from offset 4 and passed to makeText in place of a
			// string.
			content = App.app.makeText(null, Protocol.readList
				(data, new ByteReader(4), false, false, true, true), -1, 
				null);
			return;
		}
		else if(requestId == 62354)
		{
			Screen.load(data, next);
		}
		else
		{
			return;
		}
		// Only branches that fall through here clear busy; the content replies return earlier.
		busy = false;
	}
	
	public final Screen getPanel(int requestId)
	{
		// As with the 62387 reply, next's list position, header and footer are reset; next is cast
		// to ListScreen, so this id needs a ListScreen next.
		if(requestId == 62386)
		{
			next.innerIndex = 0;
			next.scrollOffset = 0;
			((ListScreen)next).header = null;
			((ListScreen)next).footer = null;
		}
		return next;
	}
	
	public final void handleAction(int index)
	{
		// The chosen index is stored as the value
		if(type == 37008)
		{
			// For this type requestCode is the slot in values; flush is called before returning to
			// next.
			App.app.values[requestCode] = index;
			Protocol.protocol.flush();
			App.app.show(next);
			return;
		}
		switch(index)
		{
			case 0:
				// For types 36945, 36944, 36990 and 36998, option 0 sends byte 0 and option 1
				// sends byte 1 with the same request.
				if(type == 36945)
				{
					App.app.register(this);
					Protocol.protocol.send
					(
						this, 62075, Protocol.protocol.sessionId, requestCode, 
						(byte)0
					);
					return;
				}
				if(type == 36944)
				{
					App.app.register(this);
					Protocol.protocol.send
					(
						this, 62076, Protocol.protocol.sessionId, requestCode, 
						(byte)0
					);
					return;
				}
				if(type == 36990)
				{
					App.app.register(this);
					Protocol.protocol.send
					(
						this, 62680, Protocol.protocol.sessionId, requestCode, 
						(byte)0
					);
					return;
				}
				if(type == 36998)
				{
					App.app.register(this);
					Protocol.protocol.send
					(
						this, 62722, Protocol.protocol.sessionId, requestCode, 
						(byte)0
					);
					return;
				}
				// These types do nothing on option 0.
				if(type == 36951 || autoSend && type == 36978) return;
				break;
				
			case 1:
				if(type == 36883 || type == 36913)
				{
					App.app.register(this);
					// The owner's id goes with 62434 for type 36883 and with 62387 for type 36913.
					int requestId = type == 36883 ? 62434 : 62387;
					Protocol.protocol.send
					(
						this, requestId, Protocol.protocol.sessionId, owner.id, 
						true
					);
					return;
				}
				if(type == 37012)
				{
					App.app.register(this);
					Protocol.protocol.send
					(
						this, 62773, Protocol.protocol.sessionId, requestCode, 
						true
					);
					return;
				}
				if(type == 37013)
				{
					App.app.register(this);
					Protocol.protocol.send
					(
						this, 62774, Protocol.protocol.sessionId, requestCode, 
						true
					);
					return;
				}
				Screen screen;
				if(type == 36951)
				{
					screen = next;
				}
				else if(type == 36968)
				{
					// Helper.send runs only when the messaging API was found; either way a
					// Placeholder screen is shown.
					if(wirelessAvailable)
					{
						Helper.send(text, number);
					}
					screen = new Placeholder(null);
				}
				else if(type == 36893)
				{
					// Without a template, option 1 does nothing.
					if(fromTemplate)
					{
						App.app.register(this);
						// Here requestCode is sent before the session id, unlike the other
						// requests.
						Protocol.protocol.send
						(
							this, 62354, requestCode, 
							Protocol.protocol.sessionId, owner.id, true
						);
					}
					return;
				}
				else if(type == 36945)
				{
					App.app.register(this);
					Protocol.protocol.send
					(
						this, 62075, Protocol.protocol.sessionId, requestCode, 
						(byte)1
					);
					return;
				}
				else if(type == 36944)
				{
					App.app.register(this);
					Protocol.protocol.send
					(
						this, 62076, Protocol.protocol.sessionId, requestCode, 
						(byte)1
					);
					return;
				}
				else if(type == 36990)
				{
					App.app.register(this);
					Protocol.protocol.send
					(
						this, 62680, Protocol.protocol.sessionId, requestCode, 
						(byte)1
					);
					return;
				}
				else if(type == 36998)
				{
					App.app.register(this);
					Protocol.protocol.send
					(
						this, 62722, Protocol.protocol.sessionId, requestCode, 
						(byte)1
					);
					return;
				}
				else if(type == 36971)
				{
					screen = new ProgressScreen(36972, -1, this);
				}
				else if(type == 36978)
				{
					if(autoSend)
					{
						screen = next;
					}
					else
					{
						// Without autoSend, the user chooses next on a ChoiceScreen that gets
						// requestCode.
						screen = new ChoiceScreen(next, requestCode);
					}
				}
				else
				{
					return;
				}
				App.app.show(screen);
				return;
				
			case 6:
				if(type == 36913 && fromTemplate)
				{
					App.app.show(new ViewScreen(37006, this, owner, this));
					return;
				}
				break;
				
			case 8:
				if(type == 36868 || type == 36946) return;
				break;
		}
		// content.length is read here, so content must be set before any key reaches showMenu; the
		// sixth argument is true only for type 36893.
		showMenu(index, 0, content.length, false, false, type == 36893, false);
	}
	
	public final boolean isEnabled()
	{
		return super.isEnabled() && type != 37008;
	}
	
	public final boolean isDirect()
	{
		return type == 37008;
	}
}

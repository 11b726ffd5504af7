package unnamed;

// Shows the server's text for its type and argument (after an optional heading); 0 goes back to next
public class ViewScreen extends ItemScreen
{
	private final int arg;
	private final String heading;
	
	public ViewScreen(int type, Screen next, Message subject, Screen owner)
	{
		this(type, next, subject == null ? -1 : subject.id, null);
	}
	
	// A screen with no next goes back to the map
	ViewScreen(int type, Screen next, int arg, String heading)
	{
		super(type, next == null ? App.app.mapScreen : next);
		this.arg = arg;
		this.heading = heading;
	}
	
	public void prepare()
	{
		super.prepare();
		if(content == null) Protocol.protocol.send(this, 4, type, arg, true);
	}
	
	public void handleResponse(byte status, byte slot, int id, byte[] data)
	{
		super.handleResponse(status, slot, id, data);
		if(status == 0 && id == 4)
		{
			content = App.app.makeText(Protocol.readString(data, new ByteReader(0)), null, -1, 
				heading == null ? null : new String[] {heading});
		}
	}
	
	public void render()
	{
		super.render();
		configure(0, -1, null, null);
	}
	
	public void handleAction(int action)
	{
		showMenu(action, 0, content.length, false, false, false, false);
	}
}

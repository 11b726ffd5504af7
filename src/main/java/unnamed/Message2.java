package unnamed;

// Shows message messageId of an actor or record; goes back to the map
public final class Message2 extends ViewScreen
{
	public Message2(int id, int messageId, Object data, boolean entering)
	{
		super(0x9113, null, messageId, String.valueOf(id));
	}
}

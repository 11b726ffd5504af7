package unnamed;

// The actions offered at a position or for a command, as the server's text
public final class ActionScreen extends ViewScreen
{
	public ActionScreen(Screen next, ByteReader position)
	{
		super(0x9110, next, position.position, null);
	}
	
	public ActionScreen(Screen next, int action, int target, boolean confirm)
	{
		super(0x9110, next, action, null);
	}
}

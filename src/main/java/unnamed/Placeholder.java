package unnamed;

// Shown after a text message was handed to the phone; goes back to the map
public final class Placeholder extends ViewScreen
{
	public Placeholder(Object data)
	{
		super(0x9116, null, -1, null);
	}
}

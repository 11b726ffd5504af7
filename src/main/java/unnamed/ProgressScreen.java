package unnamed;

// The server's text for a type, after the given text or for the given number
public final class ProgressScreen extends ViewScreen
{
	public ProgressScreen(int type, String text, Screen next)
	{
		super(type, next, -1, text);
	}
	
	public ProgressScreen(int type, int n, Screen next)
	{
		super(type, next, n, null);
	}
}

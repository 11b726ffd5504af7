package unnamed;

// Shows a new panel opened by the server; goes back to the map
public final class PanelScreen extends ViewScreen
{
	public PanelScreen(Panel panel)
	{
		super(0x9114, null, -1, null);
	}
}

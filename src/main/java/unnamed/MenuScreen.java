package unnamed;

// The map's menu (key 0)
public final class MenuScreen extends ListScreen
{
	public MenuScreen(int type, Screen next)
	{
		super(type, next);
	}
}

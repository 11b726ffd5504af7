package unnamed;

// The map's second menu (key 10)
public final class MenuScreen2 extends ListScreen
{
	public MenuScreen2(Screen next)
	{
		super(0x9061, next);
	}
}

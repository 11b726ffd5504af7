package unnamed;

public final class FormScreen extends ViewScreen
{
	public FormScreen(Screen next, int page)
	{
		super(0x9012, next, page, null);
	}
}

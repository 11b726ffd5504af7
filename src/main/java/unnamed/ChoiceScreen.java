package unnamed;

// The choices for a confirmed request code
public final class ChoiceScreen extends ViewScreen
{
	public ChoiceScreen(Screen next, int requestCode)
	{
		super(0x9115, next, requestCode, null);
	}
}

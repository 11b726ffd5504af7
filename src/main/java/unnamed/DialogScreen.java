/*
 * A view screen of type 0x9111 whose number is 1 when open, else 0.
 */
package unnamed;

public final class DialogScreen extends ViewScreen
{
	public DialogScreen(Screen next, boolean open)
	{
		super(0x9111, next, open ? 1 : 0, null);
	}
}

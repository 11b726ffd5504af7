/*
 * A view screen of type 0x9112, numbered by page, leading to next.
 */
package unnamed;

public final class FormScreen extends ViewScreen
{
	public FormScreen(Screen next, int page)
	{
		super(0x9112, next, page, null);
	}
}

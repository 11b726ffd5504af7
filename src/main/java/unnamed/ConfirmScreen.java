package unnamed;

// Asks to confirm a request: 1 shows next and hands it requestId (handleError), 0 goes back
public final class ConfirmScreen extends ViewScreen
{
	private final int requestId;
	
	public ConfirmScreen(int type, Screen next, int requestId, String text)
	{
		super(type, next, requestId, text);
		this.requestId = requestId;
	}
	
	public void render()
	{
		super.render();
		configure(0, 1, null, null);
	}
	
	public void handleAction(int action)
	{
		if(action != 1) super.handleAction(action);
		else
		{
			App.app.show(next);
			((FormRequest)next).handleError(requestId);
		}
	}
}

package unnamed;

// An element of a message column or of the offer list
public class Cell extends Message
{
	public int code;
	public String[] body;
}

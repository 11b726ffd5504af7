package unnamed;

// One element of a list the server sends
public class Message
{
	public int id;
	public int count;
	public String name;
	public String text;
	public Integer key;
}

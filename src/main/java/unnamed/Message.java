package unnamed;

// One element of a list the server sends; key and label name the same image key
public class Message
{
	public int id;
	public int count;
	public String name;
	public String text;
	public Integer key;
	public Integer label;
}

package unnamed;

// A read position in a reply: the readers advance pos; position keeps the value it was made with
public final class ByteReader
{
	public int pos;
	public int position;
	
	public ByteReader(int pos)
	{
		this.pos = position = pos;
	}
}

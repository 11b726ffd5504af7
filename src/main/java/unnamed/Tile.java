package unnamed;

// One map tile: its images, the time of a step onto it in ms (0 = blocked) and its route search state
public final class Tile
{
	public Integer baseKey, overlayKey;
	public short speed;
	public byte state;
}

/**
 * A mutable integer point; the no-argument constructor leaves it at (0,0).
 */
public class XYPair
{
	int x, y;

	public XYPair(){}

	public XYPair(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}

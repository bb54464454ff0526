/**
 * A pixel queued in a Heap, with the cost of the path that reaches it.
 */
public class HeapNode
{
	/**row of the pixel*/
	private int y;
	/**column of the pixel*/
	private int x;
	/**cost of the path to the pixel*/
	private double cost;
	
	public HeapNode(int y, int x, double cost)
	{
		this.y = y;
		this.x = x;
		this.cost = cost;
	}
	
	public int getY()
	{
		return y;
	}
	
	public int getX()
	{
		return x;
	}
	
	public double getCost()
	{
		return cost;
	}
}

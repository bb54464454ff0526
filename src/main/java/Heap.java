/**
 * Binary min-heap of HeapNodes ordered on cost. An index over the image keeps each queued node's
 * place in the heap, so a node is found or removed by its row and column without a search.
 */
public class Heap
{
	/**the heap; the children of i are 2i+1 and 2i+2*/
	private HeapNode[] nodes;
	/**number of queued nodes*/
	private int size = 0;
	/**heap place plus one of the node at [row][column]; 0 when it is not queued*/
	private int[][] index;
	
	/**
	 * constructs an empty heap for an image of the given size
	 * @param height the number of rows
	 * @param width the number of columns
	 */
	public Heap(int height, int width)
	{
		nodes = new HeapNode[height*width];
		index = new int[height][width];
	}
	
	public boolean isNotEmpty()
	{
		return size > 0;
	}
	
	public void enqueue(HeapNode n)
	{
		place(n, size++);
		up(size-1);
	}
	
	/**
	 * removes the cheapest node
	 * @return the cheapest node, or null when the heap is empty
	 */
	public HeapNode dequeue()
	{
		if(size == 0)
			return null;
		HeapNode n = nodes[0];
		remove(0);
		return n;
	}
	
	/**
	 * @return the queued node at row r and column c, or null
	 */
	public HeapNode findNode(int r, int c)
	{
		if(index[r][c] == 0)
			return null;
		return nodes[index[r][c]-1];
	}
	
	/**
	 * removes the queued node at row r and column c, if any
	 */
	public void delNode(int r, int c)
	{
		if(index[r][c] != 0)
			remove(index[r][c]-1);
	}
	
	private void remove(int i)
	{
		index[nodes[i].getY()][nodes[i].getX()] = 0;
		size--;
		HeapNode last = nodes[size];
		nodes[size] = null;
		if(i == size)
			return;
		// The last node fills the gap and moves up or down to its place.
		place(last, i);
		up(i);
		if(nodes[i] == last)
			down(i);
	}
	
	private void place(HeapNode n, int i)
	{
		nodes[i] = n;
		index[n.getY()][n.getX()] = i+1;
	}
	
	private void up(int i)
	{
		HeapNode n = nodes[i];
		while(i > 0 && nodes[(i-1)/2].getCost() > n.getCost())
		{
			place(nodes[(i-1)/2], i);
			i = (i-1)/2;
		}
		place(n, i);
	}
	
	private void down(int i)
	{
		HeapNode n = nodes[i];
		while(2*i+1 < size)
		{
			int child = 2*i+1;
			if(child+1 < size && nodes[child+1].getCost() < nodes[child].getCost())
				child++;
			if(nodes[child].getCost() >= n.getCost())
				break;
			place(nodes[child], i);
			i = child;
		}
		place(n, i);
	}
}

/*
 * Treats its point list as a closed outline, with bounding-box getters, a dashed paint and a flood
 * fill that decides which pixels the outline encloses. hitTest and getSelection share the same
 * fill, seeded from outside the outline on a grid padded by one cell. They differ only in whether
 * they test one pixel or copy every enclosed pixel out of an image.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class SelectionShape extends Shape
{
	public SelectionShape()
	{
		super();
	}
	public SelectionShape(Color c)
	{
		super(c);
	}
	public SelectionShape(Vector v)
	{
		super(v);
	}
	public SelectionShape(Vector v, Color c)
	{
		super(v, c);
	}
	
	/**
	 * Smallest x, or -1 for an empty list.
	 */
	public int getX()
	{
		int minX = -1;
		
		for(int i=0;i<pos.size();i++)
		{
			XYPair xy = (XYPair)pos.elementAt(i);
			
			if(xy.x < minX || minX == -1)
				minX = xy.x;
		}
		
		return minX;
	}
	public int getY()
	{
		int minY = -1;
		
		for(int i=0;i<pos.size();i++)
		{
			XYPair xy = (XYPair)pos.elementAt(i);
			
			if(xy.y < minY || minY == -1)
				minY = xy.y;
		}
		
		return minY;
	}
	
	/**
	 * Inclusive span: x values from 3 to 7 give a width of 5.
	 */
	public int getWidth()
	{
		int minX = -1;
		int maxX = 0;
		
		for(int i=0;i<pos.size();i++)
		{
			XYPair xy = (XYPair)pos.elementAt(i);
			
			if(xy.x > maxX)
				maxX = xy.x;
			
			if(xy.x < minX || minX == -1)
				minX = xy.x;
		}
		
		return maxX-minX+1;
	}
	public int getHeight()
	{
		int minY = -1;
		int maxY = 0;
		
		for(int i=0;i<pos.size();i++)
		{
			XYPair xy = (XYPair)pos.elementAt(i);
			
			if(xy.y > maxY)
				maxY = xy.y;
			
			if(xy.y < minY || minY == -1)
				minY = xy.y;
		}
		
		return maxY-minY+1;
	}
	
	/**
	 * tests whether a point is within the shape
	 * @param x the x coordinate of the point
	 * @param y the y coordinate of the point
	 * @return true if point is in shape
	 * */
	public boolean hitTest(int x, int y)
	{
		int minX = -1;
		int maxX = 0;
		
		int minY = -1;
		int maxY = 0;
		
		for(int i=0;i<pos.size();i++)
		{
			XYPair xy = (XYPair)pos.elementAt(i);
			
			// A point on the outline is a hit before any fill is done.
			if(xy.y == y && xy.x == x)
				return true;
			
			if(xy.y > maxY)
				maxY = xy.y;
			if(xy.y < minY || minY == -1)
				minY = xy.y;
			
			if(xy.x > maxX)
				maxX = xy.x;
			if(xy.x < minX || minX == -1)
				minX = xy.x;
		}
		if(!(x >= minX && x <= maxX && y >= minY && y <= maxY))
			return false;
		
		// One padding cell on each side makes the outside region a connected ring, so seeding its
		// corner reaches all of it; cells hold 2 for outline, 1 for reached from outside and 0 for
		// not yet reached.
		byte[][] visited = new byte[maxY-minY+3][maxX-minX+3];
		
		for(int i=0;i<pos.size();i++)
			visited[((XYPair)pos.get(i)).y-minY+1][((XYPair)pos.get(i)).x-minX+1] = 2;
		
		visited[0][0] = 1;
		x=x-minX+1;
		y=y-minY+1;
		
		Vector unvisited = new Vector();
		// A raster pass marks cells next to an outside cell, then the rest are rechecked until a
		// pass removes none; cells still at 0 are enclosed.
		for(int i=0;i<visited.length;i++)
			for(int j=0;j<visited[0].length;j++)
			{
				if(visited[i][j] <= 0)
				{
					visited[i][j] = checkHeighbors(visited, j, i);
					if(visited[i][j] == 0)
						unvisited.add(new XYPair(j, i));
				}
			}
		
		int prevSize = unvisited.size()+1;
		
		while(prevSize != unvisited.size())
		{
			prevSize = unvisited.size();
			
			for(int i=0;i<unvisited.size();i++)
			{
				XYPair xy = (XYPair)unvisited.elementAt(i);
				if(visited[xy.y][xy.x] != 2)
				{
					visited[xy.y][xy.x] = checkHeighbors(visited, xy.x, xy.y);
					if(visited[xy.y][xy.x] == 1)
					{
						unvisited.remove(i);
						i--;
					}
				}
			}
		}
		
		// Outline and enclosed cells both count as inside.
		if(visited[y][x] == 1)
			return false;
		else return true;
	}
	
	/**
	 * Checks only the four edge neighbours, so the fill cannot pass between diagonally touching
	 * outline pixels.
	 */
	private byte checkHeighbors(byte[][] visited, int x, int y)
	{
		if(y > 0)
			if(visited[y-1][x] == 1)
				return 1;
		if(y < visited.length-1)
			if(visited[y+1][x] == 1)
				return 1;
		if(x > 0)
			if(visited[y][x-1] == 1)
				return 1;
		if(x < visited[0].length-1)
			if(visited[y][x+1] == 1)
				return 1;
		return 0;
	}
	
	/**
	 * paints an image to the graphics context
	 * @param g the Graphics context to be painted
	 */
	public void paint(Graphics g)
	{
		Color c = g.getColor();
		
		g.setColor(color);
		
		// Draws two points and skips two, giving a dashed outline.
		for(int i=0;i<pos.size();i+=4)
		{			
			g.fillRect(((XYPair)pos.get(i)).x, ((XYPair)pos.get(i)).y, 1, 1);
			if(i+1<pos.size())
				g.fillRect(((XYPair)pos.get(i+1)).x, ((XYPair)pos.get(i+1)).y, 1, 1);
		}

		g.setColor(c);
	}
	
	/**
	 * get a selection from an image
	 * @param im the source BufferedImage 
	 * @return a selected region of the supplied source image
	 */
	public BufferedImage getSelection(BufferedImage im)
	{
		int minX = -1;
		int maxX = 0;
		
		int minY = -1;
		int maxY = 0;
		
		// With no source image there is nothing to cut, so null is returned before any fill.
		if(im == null)
			return null;
			
		for(int i=0;i<pos.size();i++)
		{
			XYPair xy = (XYPair)pos.elementAt(i);
			
			if(xy.y > maxY)
				maxY = xy.y;
			if(xy.y < minY || minY == -1)
				minY = xy.y;
			
			if(xy.x > maxX)
				maxX = xy.x;
			if(xy.x < minX || minX == -1)
				minX = xy.x;
		}
		
		byte[][] visited = new byte[maxY-minY+3][maxX-minX+3];
		
		for(int i=0;i<pos.size();i++)
			visited[((XYPair)pos.get(i)).y-minY+1][((XYPair)pos.get(i)).x-minX+1] = 2;
		
		visited[0][0] = 1;
		
		Vector unvisited = new Vector();
		for(int i=0;i<visited.length;i++)
			for(int j=0;j<visited[0].length;j++)
			{
				if(visited[i][j] <= 0)
				{
					visited[i][j] = checkHeighbors(visited, j, i);
					if(visited[i][j] == 0)
						unvisited.add(new XYPair(j, i));
				}
			}
		
		int prevSize = unvisited.size()+1;
		
		while(prevSize != unvisited.size())
		{
			prevSize = unvisited.size();
			
			for(int i=0;i<unvisited.size();i++)
			{
				XYPair xy = (XYPair)unvisited.elementAt(i);
				if(visited[xy.y][xy.x] != 2)
				{
					visited[xy.y][xy.x] = checkHeighbors(visited, xy.x, xy.y);
					if(visited[xy.y][xy.x] == 1)
					{
						unvisited.remove(i);
						i--;
					}
				}
			}
		}
		
		// Bounding-box sized ARGB image: outline and enclosed pixels are copied from their offset
		// in the source, and outside pixels become 0, fully transparent.
		BufferedImage matte = new BufferedImage(maxX-minX+1, maxY-minY+1,
				BufferedImage.TYPE_INT_ARGB);

		for(int i=0;i<matte.getHeight();i++)
			for(int j=0;j<matte.getWidth();j++)
				if(visited[i+1][j+1] != 1)
					matte.setRGB(j, i, im.getRGB(j+minX, i+minY));
				else
					matte.setRGB(j, i, 0);
		
		return matte;
	}


}

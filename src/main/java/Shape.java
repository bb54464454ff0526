import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

/**
 * This class is a generic class that implements drawable image objects.
 *
 */
public class Shape 
{
	/**position of the shape*/
	Vector pos;
	/**color of the shape*/
	Color color;
	
	/**
	 * constructs an empty shape with red color
	 */
	public Shape(){pos = new Vector(); color = new Color(255,0,0);}
	
	/**
	 * constructs shape with position vector specified
	 * @param xv the position vector of the new shape
	 */
	public Shape(Vector xv){pos=xv; color = new Color(255,0,0);}
	
	/**
	 * constructs an empty shape with specified color
	 * @param c the color of the new shape
	 */
	public Shape(Color c){pos = new Vector(); color=c;}
	
	/**
	 * constructs a shape
	 * @param xv position of the new shape
	 * @param c the color of the new shape
	 */
	public Shape(Vector xv, Color c){pos=xv; color=c;}
	
	/**
	 * paints an image to the graphics context
	 * @param g the Graphics context to be painted
	 */
	public void paint(Graphics g)
	{
		// Each point is drawn as one pixel; the caller's colour is restored afterwards.
		Color c = g.getColor();
		
		g.setColor(color);
		
		for(int i=0;i<pos.size();i++)
		{
			XYPair xy = (XYPair)pos.elementAt(i);
			
			g.fillRect(xy.x, xy.y, 1, 1);
		}

		g.setColor(c);
	}
	
	/**
	 * tests whether a point is within the shape
	 * @param x the x coordinate of the point
	 * @param y the y coordinate of the point
	 * @return true if point is in shape
	 * */
	public boolean hitTest(int x, int y)
	{
		// Only an exact point match counts; the area between points never does.
		for(int i=0;i<pos.size();i++)
			if(((XYPair)pos.get(i)).x == x && ((XYPair)pos.get(i)).y == y)
				return true;
		return false;
	}
}

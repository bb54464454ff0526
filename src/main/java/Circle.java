import java.awt.Color;
import java.awt.Graphics;

/**
 * This class implements a circle, drawn as its outline, used to mark points on an image
 */
public class Circle extends Shape
{
	/**the center of the circle*/
	XYPair center;
	/**the radius of the circle*/
	int radius;
	
	/**
	 * constructs a circle in the default shape color
	 * @param r the radius
	 * @param x the x coordinate of the center
	 * @param y the y coordinate of the center
	 */
	public Circle(int r, int x, int y)
	{
		super();
		center = new XYPair(x, y);
		radius = r;
	}
	
	/**
	 * constructs a circle with specified color
	 * @param r the radius
	 * @param x the x coordinate of the center
	 * @param y the y coordinate of the center
	 * @param c the color of the circle
	 */
	public Circle(int r, int x, int y, Color c)
	{
		super(c);
		center = new XYPair(x, y);
		radius = r;
	}
	
	/**
	 * paints the outline of the circle to the graphics context
	 * @param g the Graphics context to be painted
	 */
	public void paint(Graphics g)
	{
		Color c = g.getColor();
		
		g.setColor(color);
		g.drawOval(center.x-radius, center.y-radius, radius*2, radius*2);
		
		g.setColor(c);
	}
	
	/**
	 * tests whether a point is inside or on the circle
	 * @param x the x coordinate of the point
	 * @param y the y coordinate of the point
	 * @return true if point is in the circle
	 */
	public boolean hitTest(int x, int y)
	{
		return (x-center.x)*(x-center.x)+(y-center.y)*(y-center.y) <= radius*radius;
	}
}

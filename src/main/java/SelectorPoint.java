import java.awt.Color;
import java.awt.Graphics;

/**
 * This class implements ellipsoid to be used as drag control points
 */
public class SelectorPoint extends Circle
{
	/**is this point selected?*/
	boolean selected = false;
	
	public SelectorPoint(int r, int x, int y, Color c)
	{
		super(r, x, y, c);
	}
	/**
	 * paints an image to the graphics context
	 * @param g the Graphics context to be painted
	 */
	public void paint(Graphics g)
	{
		Color c = g.getColor();
		
		g.setColor(new Color(0,0,0,128));
		g.drawOval(center.x-radius+1, center.y-radius+1, radius*2, radius*2);
		g.setColor(color);
		g.drawOval(center.x-radius, center.y-radius, radius*2, radius*2);

		if(selected)
		{
			int size = 2;
			g.fillRect(center.x-radius-size,center.y-radius-size,size,size);
			g.fillRect(center.x+radius+1,center.y-radius-size,size,size);
			g.fillRect(center.x-radius-size,center.y+radius+1,size,size);
			g.fillRect(center.x+radius+1,center.y+radius+1,size,size);
		}
		
		g.setColor(c);
	}
}

/*
 * Draws a four-sided outline in the shape's colour, pulling each side in by rad pixels at both
 * ends so it stops short of its corners. The constructor stores the corners both in the inherited
 * pos list and in the xys array, which paint reads to draw p1-p2, p2-p3, p3-p4 and p4-p1.
 */
import java.awt.Color;
import java.awt.Graphics;

public class WarpRect extends Shape
{
	double rad;
	XYPair xys[];

	public WarpRect(XYPair p1, XYPair p2, XYPair p3, XYPair p4, Color c, int rad)
	{
		super(c);
		pos.add(p1);
		pos.add(p2);
		pos.add(p3);
		pos.add(p4);
		this.rad = rad;
		xys = new XYPair[4];
		xys[0] = p1;
		xys[1] = p2;
		xys[2] = p3;
		xys[3] = p4;
	}

	public void paint(Graphics g)
	{
		Color c = g.getColor();
		int dx, dy;
		double dist;

		g.setColor(color);

		// p1p2
		dist = Math.sqrt(Math.pow(xys[0].x - xys[1].x, 2) + Math.pow(xys[0].y - xys[1].y, 2));
		// The unit direction is scaled to length rad: with rad 3, p1 (0,0) and p2 (10,0), dx is 3
		// and dy is 0, so the line runs from (3,0) to (7,0).
		dx = (int) Math.round(rad/dist * (xys[1].x - xys[0].x));
		dy = (int) Math.round(rad/dist * (xys[1].y - xys[0].y));
		g.drawLine(xys[0].x + dx, xys[0].y + dy, xys[1].x - dx, xys[1].y - dy);

		// p2p3
		dist = Math.sqrt(Math.pow(xys[1].x - xys[2].x, 2) + Math.pow(xys[1].y - xys[2].y, 2));
		dx = (int) Math.round(rad/dist * (xys[2].x - xys[1].x));
		dy = (int) Math.round(rad/dist * (xys[2].y - xys[1].y));
		g.drawLine(xys[1].x + dx, xys[1].y + dy, xys[2].x - dx, xys[2].y - dy);

		// p3p4
		dist = Math.sqrt(Math.pow(xys[2].x - xys[3].x, 2) + Math.pow(xys[2].y - xys[3].y, 2));
		dx = (int) Math.round(rad/dist * (xys[3].x - xys[2].x));
		dy = (int) Math.round(rad/dist * (xys[3].y - xys[2].y));
		g.drawLine(xys[2].x + dx, xys[2].y + dy, xys[3].x - dx, xys[3].y - dy);

		// p4p1
		dist = Math.sqrt(Math.pow(xys[0].x - xys[3].x, 2) + Math.pow(xys[0].y - xys[3].y, 2));
		dx = (int) Math.round(rad/dist * (xys[0].x - xys[3].x));
		dy = (int) Math.round(rad/dist * (xys[0].y - xys[3].y));
		g.drawLine(xys[3].x + dx, xys[3].y + dy, xys[0].x - dx, xys[0].y - dy);

		// Restores the caller's colour.
		g.setColor(c);	
	}

}

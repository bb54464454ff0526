/*
 * Axis-aligned rectangular selection stored in pos as two XYPairs: element 0 is the top-left
 * corner and element 1 is the width and height. It draws a dashed outline, tests points against
 * the half-open rectangle, and copies the covered area of an image into a new ARGB image.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class RectSelection extends SelectionShape {
    public RectSelection() {}

    public RectSelection(int x, int y, int wid, int het) {
        pos.add(new XYPair(x,y));
        pos.add(new XYPair(wid,het));
    }

    /**
     * This constructor adds no points, so the two XYPairs must be added to pos before any accessor
     * is used.
     */
    public RectSelection(Color c) {
        super(c);
    }

    public RectSelection(int x, int y, int wid, int het, Color c) {
        super(c);
        pos.add(new XYPair(x,y));
        pos.add(new XYPair(wid,het));

    }

    public void paint(Graphics g) {
        Color c = g.getColor();
        g.setColor(color);

        //top and bottom outline
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        // Draws dashes of two pixels every four: for x=10 and w=10, pixels 10, 11, 14, 15, 18 and
        // 19 are drawn, and the check keeps the second pixel from passing x+w.
        for( int i=x;i<x+w;i+=4 ) {
            g.fillRect(i,y,1,1);
            // The bottom and right edges are drawn at y+h and x+w, one pixel past the last row and
            // column that hitTest counts as inside.
            g.fillRect(i,y+h,1,1);
            if (i+1 < x+w) {
                g.fillRect(i+1,y,1,1);
                g.fillRect(i+1,y+h,1,1);
            }
        }

        // left and right outline
        for( int i=y;i<y+h;i+=4 ) {
            g.fillRect(x,i,1,1);
            g.fillRect(x+w,i,1,1);
            if (i+1 < y+h) {
                g.fillRect(x,i+1,1,1);
                g.fillRect(x+w,i+1,1,1);
            }
        }

        g.setColor(c);

    }

    public void setX( int x ) {
        ((XYPair)pos.elementAt(0)).x = x;
    }

    public void setY( int y ) {
        ((XYPair)pos.elementAt(0)).y = y;
    }

    public void setWidth( int w) {
        ((XYPair)pos.elementAt(1)).x = w;
    }

    public void setHeight( int h ) {
        ((XYPair)pos.elementAt(1)).y = h;
    }

    public int getX() {
        return ((XYPair)pos.elementAt(0)).x;
    }

    public int getY() {
        return ((XYPair)pos.elementAt(0)).y;
    }

    public int getWidth() {
        return ((XYPair)pos.elementAt(1)).x;
    }

    public int getHeight() {
        return ((XYPair)pos.elementAt(1)).y;
    }

    public boolean hitTest( int x, int y ) {
        int tlx = getX();
        int tly = getY();
        int w = getWidth();
        int h = getHeight();

        if ( tlx <= x && x < tlx+w && tly <= y && y < tly+h )
            return true;

        return false;
    }

    public BufferedImage getSelection(BufferedImage im)
    {
        int w = getWidth();
        int h = getHeight();
        int x = getX();
        int y = getY();
        // A width or height of 0 makes the BufferedImage constructor throw; any part of the area
        // lying outside im stays transparent.
        BufferedImage selection = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        selection.createGraphics().drawImage(im, 0, 0, w, h, x, y, x+w, y+h, null);
        return selection;
    }
}

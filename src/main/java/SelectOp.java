/*
 * Drags out a rectangular selection held as the single entry of a shared vector. A press replaces
 * the vector's contents with a 1x1 rectangle anchored at the press point, each drag resizes it,
 * and a release copies its top-left corner to the panel when an image is loaded.
 */
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * This class implements selection function
 */

public class SelectOp implements ICOperation
{
	/**the vector containing the selection object*/
	Vector objs; 
	/**the image panel*/
	ImagePanel imgPanel;
	/**x coordinate where drag started*/
	int regX;
	/**y coordinate where drag started*/
	int regY;
	
	public SelectOp(Vector path, ImagePanel imgPanel)
	{
		objs = path;
		objs.clear();
		
		this.imgPanel = imgPanel;
	}
	
	public boolean mousePressed(MouseEvent e) 
	{
		objs.clear();
		objs.add(new RectSelection(e.getX(), e.getY(), 1, 1));
		
		regX = e.getX();
		regY = e.getY();
		
		return true;
	}

	public boolean mouseReleased(MouseEvent e) 
	{
		if(objs.size() == 1)
		{
			RectSelection r = (RectSelection)objs.elementAt(0);
		
			if(imgPanel.getImage() == null)
				return false;
			
			imgPanel.setSelectionX(r.getX());
			imgPanel.setSelectionY(r.getY());
		}
			
		return false;
	}

	public boolean mouseEntered(MouseEvent e) 
	{
		imgPanel.setCursor(Laf.getCursor("crosshair"));
		return false;
	}

	public boolean mouseExited(MouseEvent e) 
	{
		imgPanel.setCursor(Laf.getCursor("default"));
		return false;
	}

	public boolean mouseClicked(MouseEvent e) 
	{
		return false;
	}

	public boolean mouseMoved(MouseEvent e) 
	{
		return false;
	}

	public boolean mouseDragged(MouseEvent e) 
	{
		if(objs.size() == 1)
		{
			RectSelection r = (RectSelection)objs.elementAt(0);
		
			// Taking the smaller corner and absolute sizes keeps width and height non-negative
			// whichever way the drag goes; dragging from x 50 to x 20 gives x 20, width 30.
			int x = Math.min(e.getX(), regX);
			int y = Math.min(e.getY(), regY);
			
			int w = Math.abs(e.getX()-regX);
			int h = Math.abs(e.getY()-regY);
			
			
			r.setX(x);
			r.setY(y);
			
			r.setWidth(w);
			r.setHeight(h);
		}
		
		return true;
	}

	public void beforeDrawing() 
	{

	}

}

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

//////////////////////////////////////////////////////////////////////////////
// This class displays the user selected source region of the warp.
//////////////////////////////////////////////////////////////////////////////
class WarpSourcePanel extends ImagePanel
	implements MouseListener, MouseMotionListener
{
	// The parent application.
	private Laf icApp;
	// The source path.
	private SelectorPoint path[];
	// The mouse drag circle for this panel.
	SelectorPoint drag;


	///////////////////////////////////////////////////////////////////
	// Creates a new WarpSourcePanel with the specified parameters.
	//   filename - the initial image to be draw into the panel.
	//   icApp    - The container/App object for the panel.
	///////////////////////////////////////////////////////////////////
	public WarpSourcePanel(String filename, Laf icApp)
	{
		// call super class
		super(filename);

		this.icApp = icApp;
		InputMap im = getInputMap();  
		ActionMap am = getActionMap();

		// Arrow and keypad arrow keys nudge the selected point one pixel. This input map only
		// fires while the panel has focus.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), "down");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), "up");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0), "left");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0), "right");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");


		// Move the selected point down.
		am.put("down", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (drag == null) return;
				drag.center.y++;
				repaint();
			}
		});  

		// Move the selected point up.
		am.put("up", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (drag == null) return;
				drag.center.y--;
				repaint();
			}
		});  

		// Move the selected point left.
		am.put("left", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (drag == null) return;
				drag.center.x--;
				repaint();
			}
		});  

		// Move the selected point right.
		am.put("right", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (drag == null) return;
				drag.center.x++;
				repaint();
			}
		});  
		
		// Set the source path for this image.
		// Corners sit 3 pixels in from each image edge, and width - 4 is the last column (width -
		// 1) less 3. The order is top-left, bottom-left, top-right, bottom-right, which is not the
		// clockwise order used by WarpTargetPanel.
		path = new SelectorPoint[] {
			new SelectorPoint(3, 3, 3, Color.BLUE),
			new SelectorPoint(3, 3, getImageHeight() - 4, Color.RED),
			new SelectorPoint(3, getImageWidth() - 4, 3, Color.GREEN),
			new SelectorPoint(3, getImageWidth() - 4, getImageHeight() -4, Color.YELLOW)};
	}


	/////////////////////////////////////////
	// These functions Accept event handlers
	/////////////////////////////////////////

	// Returns the source image selector points.
	public SelectorPoint[] getPath()
	{
		// Returns the live array, so callers see the points as the user moves them.
		return path;
	}

	// Processes a mouse pressed event.
	public void mousePressed(MouseEvent e)
	{
		super.mousePressed(e);
		// Points can be picked only in the POINTER state.
		if (getState() != POINTER) return;
		int x = e.getX(), y = e.getY();
		// Get rid of last point dragged.
		if (drag != null)
		{
			drag.selected = false;
			drag = null;
		}

		// See if there is a point that is being grabed.
		for (int i = 0; i < path.length; i++)
		{
			 // Where points overlap, the first hit in array order wins.
			 if (path[i].hitTest(x, y))
			 {
				drag = path[i];
				drag.selected = true;
				break;
			 }
		 }
		 repaint();
	 }

	// Changes the cursor if it is over a point.
	public void mouseMoved(MouseEvent e)
	{
		super.mouseMoved(e);
		// The cursor only changes in the POINTER state.
		if (getState() != POINTER) return;
		int x = e.getX(), y = e.getY();

		// Figure out if the mouse is ontop of a poly node.
		for (int i = 0; i < path.length; i++)
		{
			if (path[i].hitTest(x,y))
			{
				// If it is then change the cursor and return.
				setCursor(new Cursor(Cursor.HAND_CURSOR));
				return;
			}
		}

		// If not it then changed back to the default.
		setCursor(Cursor.getDefaultCursor());
	}

	// Drags a point if we are currently grabing one.
	public void mouseDragged(MouseEvent e)
	{
		super.mouseDragged(e);

		if ((drag == null) || (getState() != POINTER)) return;

		// Change the spot center.
		drag.center.x = e.getX();
		drag.center.y = e.getY();
		repaint();
	}


	/////////////////////////////////////////
	// This function draws the source image.
	/////////////////////////////////////////
	public void paintComponent(Graphics g)
	{
		// Call super class.
		super.paintComponent(g);

		// Draw source area.
		for (int i = 0; path != null && i < path.length; i++)
			path[i].paint(g);
	}
}

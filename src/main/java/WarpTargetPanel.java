import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

///////////////////////////////////////////////////////////////
// This class displays the user selected output warp.
///////////////////////////////////////////////////////////////
class WarpTargetPanel extends ImagePanel
{
	// The parent Ap
	private Laf icApp;
	// The parent frame this panel is displayed in.
	ICInternalFrame iFrame;
	/**
	 * Kept so finilizeOperation can detach the close handler once the warp is applied or
	 * cancelled.
	 */
	private InternalFrameAdapter ifad;
	
	// The source image that is being warped.
	private BufferedImage source;
	// The untransformed original image to draw source.
	private BufferedImage orig;
	// The x and y orgin of the source on the image.
	private int origX, origY;

	// The current image.
	private ImageShape warp;
	// The target paths.
	private Shape path[];
	// The source path.
	private XYPair sPath[] = {new XYPair(0,0),new XYPair(),new XYPair(),new XYPair()};
	// The mouse drag circle for this panel.
	private Circle drag;

	// The features that are used for the warp.
	private boolean features[] = {true, true, true};

	///////////////////////////////////////////////////////////
	// Creates a new WarpPanel from the specified parameters
	//    bi          - the image to be warped and displayed.
	//    orig        - the original image from the look detail.
	//    x and y     - the starting point to draw the bi image.
	//    icApp       - The Ap creating the warp.
	//    iFrame      - The internal frame for the image panel.
	///////////////////////////////////////////////////////////
	public WarpTargetPanel(BufferedImage bi, BufferedImage orig, int x, int y,
		Laf icApp, ICInternalFrame iFrame)
	{
		// There is no explicit super call, so ImagePanel's no-argument constructor runs first.
		this.icApp = icApp;
		this.iFrame = iFrame;
		// Set the orignal image.
		this.orig = orig;
		// Set the panels image.
		setImage(orig);
		// Set the state.
		setState(MISC);

		//////////////////////////
		// Setup the event handler.
		//////////////////////////
		InputMap im = iFrame.getInputMap();  
		// Keys are bound on the frame, not the panel. The frame takes focus at the end of the
		// constructor so Enter reaches it.
		ActionMap am = iFrame.getActionMap();

		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "finish");
		// Finish the warp operation.
		am.put("finish", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				finilizeOperation();
			}
		});

		// An event handle for a internal frame close.
		iFrame.addInternalFrameListener(ifad = new InternalFrameAdapter()
		{
			// Cancelling or dismissing the dialog returns false, which leaves the frame open.
			public void internalFrameClosing(InternalFrameEvent e)
			{
				// If it can be closed then close.
				if (finilizeOperation())
					iFrame.dispose();
			}
		});


		source = bi;
		// Get the source size.
		sPath[1].y = sPath[3].x = 0;
		sPath[1].x = sPath[2].x = bi.getWidth() - 1;
		sPath[2].y = sPath[3].y = bi.getHeight() - 1;

		Color c = new Color(128, 128, 128);
		// Default location for the source.
		path = new Shape[] {
			new Circle(3, x, y,c),
			new Circle(3, x + bi.getWidth() - 1, y, c),
			new Circle(3, x + bi.getWidth() - 1, y + bi.getHeight() - 1, c),
			new Circle(3, x, y + bi.getHeight() - 1, c),
			null,
		};
		// Outline connecting the corner points.
		// The WarpRect at index 4 shares the circles' centre objects, so dragging a circle moves
		// the outline too. It must stay last, because the mouse loops stop at length - 1 and cast
		// the rest to Circle.
		path[4] = new WarpRect(((Circle)path[0]).center, ((Circle)path[1]).center,
					((Circle)path[2]).center, ((Circle)path[3]).center, c, 3);

		// Warp that holds the current image.
		warp = new ImageShape(bi, x, y);
		// Kept so a No answer paints the unwarped source back where it started.
		origX = x;
		origY = y;

		// Give the frame the focus.
		iFrame.grabFocus();
	}



	/////////////////////////////////////////////////////////////////////////
	// This fuction updated the warp image when the parameters have changed.
	// If fills in rc1-4 with new edge coordinates.
	/////////////////////////////////////////////////////////////////////////
	public void actionPerformed()
	{
		// Target corners are taken in the same order as sPath, so source corner i maps to target
		// corner i.
		XYPair rc1 = new XYPair(((Circle)path[0]).center.x, ((Circle)path[0]).center.y);
		XYPair rc2 = new XYPair(((Circle)path[1]).center.x, ((Circle)path[1]).center.y);
		XYPair rc3 = new XYPair(((Circle)path[2]).center.x, ((Circle)path[2]).center.y);
		XYPair rc4 = new XYPair(((Circle)path[3]).center.x, ((Circle)path[3]).center.y);

		warp = new ImageShape(Paint.getWarp(source, sPath[0], sPath[1], sPath[2], sPath[3],
				rc1, rc2, rc3, rc4,features), ((Circle)path[0]).center.x - rc1.x,
				((Circle)path[0]).center.y - rc1.y);
	}


	// Finilize the warp operation.
	public boolean finilizeOperation()
	{
		// Check to make sure what the user want do do.
		int ret = JOptionPane.showConfirmDialog(icApp, "Apply the warp?");

		// The base image is the panel image, which the constructor set to orig.
		ImagePanel ip = new ImagePanel(getImage());

		// Aplly the warp.
		if (ret == JOptionPane.YES_OPTION)
			ip.paintImage(warp.getImage(), warp.getTopLeft().x,
						warp.getTopLeft().y);
		// Cancel the warp and show the original.
		else if (ret == JOptionPane.NO_OPTION)
			ip.paintImage(source, origX, origY);
		// Don't close the window.
		else
		{
			// Give the window focus back.
			iFrame.grabFocus();
			return false;
		}

		// Configure the frame to close and set the content pane.
		iFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		// Replacing the content pane drops this panel. With the listener removed and
		// DISPOSE_ON_CLOSE set, a later close disposes without asking again.
		iFrame.setContentPane(ip);
		ip.setState(icApp.getImageState());
		// Remove the listener and the Enter action. We will not need them any more.
		iFrame.removeInternalFrameListener(ifad);
		iFrame.getActionMap().remove("finish");
		icApp.setActive(true);

		return true;
	}


	/////////////////////////////////////////
	// These functions Accept event handlers
	/////////////////////////////////////////

	// Event handler for mouse down.
	// Sets the point to be draged.
	public void mousePressed(MouseEvent e)
	{
		super.mousePressed(e);
		// drag is reset on every press, so a release after a press off the corners does not
		// recompute the warp.
		int x = e.getX(), y = e.getY();

		// No item is drag unless we find one.
		drag = null;

		// See if there is a point that is being grabed.
		for (int i = 0; i < path.length - 1; i++)
		{
			if (path[i].hitTest(x, y))
			{
				drag = (Circle)path[i];
				break;
			}
		}
	}

	// This forces a update to be done on the warp so that this image
	// always shows the correct warp.
	public void mouseReleased(MouseEvent e)
	{
		// The warp is recomputed on any release that began on a corner, even without movement.
		super.mouseReleased(e);

		// Don't do an action if nothing was moved.
		if (drag != null)
		{
			actionPerformed();
			repaint();
		}
	} 

	// Finalize the warp if it is double clicked
	public void mouseClicked (MouseEvent e)
	{
		super.mouseClicked(e);
		// A double-click asks to finish, the same as Enter or closing the frame.
		if (e.getClickCount() > 1)
			finilizeOperation();
	}

	// Changes the cursor if it is over a point.
	public void mouseMoved(MouseEvent e)
	{
		super.mouseMoved(e);
		int x = e.getX(), y = e.getY();

		// Figure out if the mouse is ontop of a poly node.
		for (int i = 0; i < path.length - 1; i++)
		{
			if (path[i].hitTest(x,y))
			{
				setCursor(Laf.getCursor("hand"));
				return;
			}
		}

		// If not it then changed back to the default.
		setCursor(Laf.getCursor("default"));
	}

	// Changes the position of the point that is being drag.
	public void mouseDragged(MouseEvent e)
	{
		super.mouseDragged(e);

		// Don't do an action if nothing is being moved.
		if (drag == null) return;

		// Change the spot center.
		drag.center.x = e.getX();
		drag.center.y = e.getY();
		// Only the circle and outline move here. The warp image catches up on release.
		repaint();
	}


	/////////////////////////////////////////
	// This function draws the source image.
	/////////////////////////////////////////
	public void paintComponent(Graphics g)
	{
		// Call super class.
		super.paintComponent(g);

		// Draw the warp.
		warp.paint(g);

		// Draws the edges of the warping area.
		for (int i = 0; path != null && i < path.length; i++)
			path[i].paint(g);
	}
}

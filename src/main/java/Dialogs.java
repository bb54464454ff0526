import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Static helpers that open the program's dialogs over the main window. Each returns when its
 * dialog is closed.
 */
public class Dialogs
{
	/**
	 * The main window, owner of every dialog. Laf's constructor sets it.
	 */
	static Laf icApp;
	
	/**
	 * Shows the modal progress dialog, which closes itself once p reads 0.
	 */
	public static void showProgressBar(Progressable p, int total)
	{
		new ProgressFrame(icApp, p, total);
	}
	
	/**
	 * @return the size chosen, or null unless OK was hit
	 */
	public static Dimension showSizeInputDialog(int w, int h)
	{
		SizeInputDialog d = new SizeInputDialog(icApp, w, h);
		if(!d.hitOK)
			return null;
		return new Dimension(d.width, d.height);
	}
	
	/**
	 * @return the mosaic built on im, or null unless OK was hit
	 */
	public static BufferedImage showMosaicDialog(BufferedImage im)
	{
		JDialog dialog = new JDialog(icApp, "Mosaic", true);
		MosaicTargetPanel mtp = new MosaicTargetPanel(im, icApp, dialog);
		dialog.setContentPane(mtp);
		dialog.pack();
		dialog.setLocationRelativeTo(icApp);
		dialog.setVisible(true);
		if(!mtp.hitOK)
			return null;
		return mtp.getImage();
	}
	
	/**
	 * Asks which features the mosaic uses, in Paint's order: [0] optimise the control points,
	 * [1] blend the overlap, [2] bilinear interpolation.
	 * @param b the starting state of the three check boxes
	 * @return the three choices, or null on Cancel or closing
	 */
	public static boolean[] showFeaturesDialog(boolean b)
	{
		JCheckBox[] boxes = {
			new JCheckBox("Optimise the control points", b),
			new JCheckBox("Blend the overlap", b),
			new JCheckBox("Bilinear interpolation", b)};
		JPanel jp = new JPanel(new GridLayout(boxes.length, 1));
		for(int i=0;i<boxes.length;i++)
			jp.add(boxes[i]);
		if(JOptionPane.showConfirmDialog(icApp, jp, "Mosaic features",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return null;
		return new boolean[] {boxes[0].isSelected(), boxes[1].isSelected(), boxes[2].isSelected()};
	}
	
	/**
	 * @return im with the background the user picked made transparent, or null unless OK was hit
	 */
	public static BufferedImage showForegroundExtr(BufferedImage im)
	{
		ForegroundExtrDialog d = new ForegroundExtrDialog(icApp, im);
		if(!d.hitOK)
			return null;
		return d.result;
	}
	
	public static void showHelp()
	{
		JOptionPane.showMessageDialog(icApp,
			"File: New Image, Open Image (jpg, gif, png, bmp), Save as (png), Quit.\n" +
			"Edit: Undo/Redo, Copy, Paste, Copy foreground, Transform > Warp Image.\n" +
			"Tools: Mosaic Image, Greyscale, channels, Gaussian smoothing, Laplacian of Gaussian,\n" +
			"    edges and gradients. They work on the selection if there is one, else on the image.\n" +
			"Help: these contents and About Laf.\n\n" +
			"The tool bar:\n" +
			"  Pointer tool: a click outside the selection clears it.\n" +
			"  Selection tool: drag a rectangle to select it.\n" +
			"  Scissoring tool: the first click asks for sigma and finds the edges. Each click adds a\n" +
			"    seed on the nearest edge, the wire follows the mouse along the edges, and a\n" +
			"    double-click closes the contour into a selection.\n\n" +
			"Warp Image: drag the four corners; Enter, a double-click or closing the frame asks\n" +
			"    whether to apply the warp.\n" +
			"Mosaic Image: Add Image To Mosaic opens a second image. Put each pair of points of one\n" +
			"    colour on the same spot of the scene (drag them, or select one and use the arrow\n" +
			"    keys), then Do Mosaic. OK opens the result.",
			"Laf Help", JOptionPane.INFORMATION_MESSAGE);
	}
	
	public static void showAboutDialog()
	{
		JOptionPane.showMessageDialog(icApp,
			"Laf\nan image editor: filters, edge detection, intelligent scissors,\n" +
			"perspective warp and mosaics.",
			"About Laf", JOptionPane.INFORMATION_MESSAGE);
	}
}

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal segmentation dialog: each click on the picture picks the colour there as a background
 * colour. A pixel whose red, green and blue each lie within the tolerance of a picked colour is
 * background and becomes transparent. Callers check hitOK before using result.
 */
public class ForegroundExtrDialog extends JDialog
{
	BufferedImage image;
	BufferedImage result;
	
	/**the picked background colours, as Integer rgb values*/
	Vector background = new Vector();
	
	JSlider tolerance;
	JLabel view;
	
	boolean hitOK = false;
	
	public ForegroundExtrDialog(Frame f, BufferedImage im)
	{
		super(f, "Copy foreground", true);
		
		image = im;
		result = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_ARGB);
		result.createGraphics().drawImage(im, 0, 0, null);
		
		view = new JLabel(new ImageIcon(result));
		// The picture sits at the top left, so click coordinates are image coordinates.
		view.setHorizontalAlignment(SwingConstants.LEFT);
		view.setVerticalAlignment(SwingConstants.TOP);
		view.setCursor(Laf.getCursor("dropper"));
		view.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getX() >= image.getWidth() || e.getY() >= image.getHeight())
					return;
				background.add(Integer.valueOf(image.getRGB(e.getX(), e.getY())));
				extract();
			}
		});
		getContentPane().add(view, BorderLayout.CENTER);
		
		JPanel jp = new JPanel();
		
		jp.add(new JLabel("Tolerance:"));
		jp.add(tolerance = new JSlider(0, 255, 10));
		tolerance.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				extract();
			}
		});
		
		getContentPane().add(jp, BorderLayout.NORTH);
		
		jp = new JPanel();
		
		JButton b = new JButton("OK");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				hitOK = true;
				dispose();
			}
		});
		jp.add(b);
		
		b = new JButton("Cancel");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		jp.add(b);
		
		getContentPane().add(jp, BorderLayout.SOUTH);
		
		setLocation(f.getWidth()/2-100, f.getHeight()/2-50);
		
		pack();
		setVisible(true);
	}
	
	/**
	 * Makes every background pixel of result transparent and gives the others back their colour.
	 */
	void extract()
	{
		int tol = tolerance.getValue();
		
		for(int y=0;y<image.getHeight();y++)
			for(int x=0;x<image.getWidth();x++)
			{
				int p = image.getRGB(x, y);
				boolean isBackground = false;
				
				for(int i=0;i<background.size() && !isBackground;i++)
				{
					int c = ((Integer)background.elementAt(i)).intValue();
					isBackground = Math.abs(((p>>16) & 0xff) - ((c>>16) & 0xff)) <= tol &&
						Math.abs(((p>>8) & 0xff) - ((c>>8) & 0xff)) <= tol &&
						Math.abs((p & 0xff) - (c & 0xff)) <= tol;
				}
				result.setRGB(x, y, isBackground ? 0 : p);
			}
		view.repaint();
	}
}

/*
 * Modal dialog asking for a positive width and height, prefilled with w and h. Because it is
 * modal, the constructor returns only once the dialog is disposed, after which hitOK, width and
 * height hold the outcome.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SizeInputDialog extends JDialog
{
	JTextField wid;
	JTextField het;
	
	int width = 0;
	int height = 0;
	
	boolean hitOK = false;
	
	public SizeInputDialog(Frame f, int w, int h)
	{
		super(f, "Choose image size", true);
		
		JPanel jp = new JPanel();
		
		jp.add(new JLabel("Width:"));
		jp.add(wid = new JTextField("" + w, 3));
		jp.add(new JLabel("Height:"));
		jp.add(het = new JTextField("" + h, 3));
		
		getContentPane().add(jp, BorderLayout.CENTER);
		
		jp = new JPanel();
		
		JButton b = new JButton("OK");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					width = Integer.parseInt(wid.getText());
					height = Integer.parseInt(het.getText());
					
					// Non-positive or unparsable values keep the dialog open with hitOK still
					// false.
					if(!(width > 0 && height > 0))
						return;
					
					hitOK = true;
					dispose();
				} catch(Exception e2)
				{
					;
				}
			}
		});
		jp.add(b);
		
		b = new JButton("Cancel");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Cancel closes without setting hitOK.
				dispose();
			}
		});
		jp.add(b);
		
		getContentPane().add(jp, BorderLayout.SOUTH);
		
		// Positioned from the frame's size, not its screen position.
		setLocation(f.getWidth()/2-100, f.getHeight()/2-50);
		
		pack();
		setVisible(true);
	}
}

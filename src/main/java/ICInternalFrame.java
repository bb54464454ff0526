/*
 * Hosts an ImagePanel in a fixed, unclosable internal frame packed to the panel's size.
 */
import javax.swing.JInternalFrame;

public class ICInternalFrame extends JInternalFrame {
	public ICInternalFrame(String title, ImagePanel ip) {
		super(title, false, false, false, false);
		setContentPane(ip);
		pack();
		setLocation(0,0);

	}
}

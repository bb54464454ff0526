/*
 * Tool callbacks from ImagePanel: each mouse method returns true to request a repaint, and
 * beforeDrawing runs after the image and before the shapes are painted.
 */
import java.awt.event.MouseEvent;

public interface ICOperation{
	public boolean mousePressed(MouseEvent e);
	public boolean mouseReleased(MouseEvent e);
	public boolean mouseEntered(MouseEvent e);
	public boolean mouseExited(MouseEvent e);
	public boolean mouseClicked(MouseEvent e);
	public boolean mouseMoved(MouseEvent e);
	public boolean mouseDragged(MouseEvent e);
	public void beforeDrawing();
}

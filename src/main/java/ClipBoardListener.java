import java.awt.image.BufferedImage;

/**
 * Hears of each image that Laf puts on the clipboard.
 */
public interface ClipBoardListener {
	void clipBoardChanged(BufferedImage img);
}

/*
 * Loads an image file through ImageIcon and copies it into a new ARGB BufferedImage. One shared
 * hidden panel serves as the image observer for every static loadImage call.
 */
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ImageLoader extends JPanel{
	private static ImageLoader il= new ImageLoader();
	
	public static BufferedImage loadImage(String fileName){
		return il.load(fileName);
	}
	private BufferedImage load(String fileName){
		Image img;
		BufferedImage bimage;
		ImageIcon imgi= new ImageIcon(fileName);
		img=imgi.getImage();
		int width= img.getWidth(this);
		int height= img.getHeight(this);
		// A -1 width or height means the image is not available, for example an unreadable file,
		// so callers get null.
		if((width==-1)||(height==-1)){
			return null;
		}
		bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D bimageContext = bimage.createGraphics();
		bimageContext.drawImage(img, 0, 0, null);
		return bimage;
	}
}

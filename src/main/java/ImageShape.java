/*
 * Paints a BufferedImage at a top-left point, or stretched to a box when a bottom-right point is
 * also given; both points go into the pos list from Shape.
 */
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class ImageShape extends Shape{
	XYPair topLeft,botRight;
	BufferedImage img;
	
	public ImageShape(){}
	public ImageShape(BufferedImage img, int x, int y){
		this.img=img;
		topLeft=new XYPair(x,y);
		pos.add(topLeft);
	}
	public ImageShape(BufferedImage img, int x1, int y1, int x2, int y2){
		this.img=img;
		topLeft=new XYPair(x1,y1);
		botRight=new XYPair(x2,y2);
		pos.add(topLeft);
		pos.add(botRight);
	}
	public void paint(Graphics g){
		// The whole source is scaled between the corners: a 50x50 image with corners (0,0) and
		// (100,20) draws 100 wide and 20 high.
		if(botRight!=null)
			g.drawImage(img,topLeft.x,topLeft.y,botRight.x,botRight.y,0,0,img.getWidth(),img.getHeight(),null);
		else
			g.drawImage(img,topLeft.x,topLeft.y,null);
	}
	public BufferedImage getImage(){
		return img;
	}
	public XYPair getTopLeft(){
		return topLeft;
	}
	public XYPair getBottomRight(){
		return botRight;
	}
}

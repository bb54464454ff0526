/*
 * Shows an image and routes mouse input by tool state. In POINTER the panel itself drops a lone
 * selection, while SELECT and SCISSOR forward events to an ICOperation built in setState that
 * shares the objs shape list painted over the image. prevImg gives one step of undo through
 * setPrevState, and selectionX/Y place pasted images within the selection.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;

class ImagePanel extends JPanel implements MouseListener , MouseMotionListener{
	private BufferedImage bimg;	// the image
	/**
	 * One-step undo buffer: the replaced image object in setImage, or a pixel copy taken before
	 * paintImage draws.
	 */
	private BufferedImage prevImg;
	private int state=POINTER;	// the current tool state
	/**
	 * Shared with the active operation; exactly one SelectionShape here counts as the current
	 * selection.
	 */
	private Vector objs=new Vector();	// a vector which contains all of the shapes drawn over the image
	/**
	 * Image offset of the current selection, set from outside and reset to 0 when the selection is
	 * dropped.
	 */
	private int selectionX=0;
	private int selectionY=0;
	private ICOperation operation;
	public final static int POINTER=0,SELECT=1,MISC=2,SCISSOR=3;
	public ImagePanel(){
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(KeyBoardManager.getKeyBoardManager());
	}
	public ImagePanel(BufferedImage bimg){
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(KeyBoardManager.getKeyBoardManager());
		setImage(bimg);
	}
	public ImagePanel(String filename){
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(KeyBoardManager.getKeyBoardManager());
		setImage(filename);
	}
	/**
	 * On a failed load the current image is dropped, so the panel draws no image, and false is
	 * returned.
	 */
	public boolean setImage(String fileName){
		BufferedImage b=ImageLoader.loadImage(fileName);
		if(b==null){
			bimg=null;
			return false;
		}
		setImage(b);
		return true;
	}
	public void setImage(BufferedImage bimg){
		if(bimg==null) return;
		// Keeps the old object, not a copy; setPrevState calls back here, so repeated undo swaps
		// between the last two images.
		prevImg=this.bimg;
		this.bimg=bimg;
		Dimension size=new Dimension(bimg.getWidth(this),bimg.getHeight(this));
		setMinimumSize(size);
		setPreferredSize(size);
		repaint();
	}
	public void paintImage(BufferedImage b, int x, int y){
		if(bimg==null) return ;
		// Copied because the drawing below changes bimg in place, so the old reference would show
		// the new pixels.
		prevImg=copyImage();
		Graphics2D g=bimg.createGraphics();
		g.drawImage(b,null,x,y);
		repaint();
	}
	public BufferedImage getImage(){
		return bimg;
	}
	public BufferedImage copyImage(){
		if(bimg==null) return null;
		BufferedImage b=new BufferedImage(bimg.getWidth(),bimg.getHeight(),BufferedImage.TYPE_INT_ARGB);
		Graphics2D g=b.createGraphics();
		g.drawImage(bimg,null,0,0);
		return b;
	}
	public int getImageWidth(){
		if(bimg==null) return -1;
		return bimg.getWidth(this);
	}
	public int getImageHeight(){
		if(bimg==null) return -1;
		return bimg.getHeight(this);
	}
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		if(bimg!=null)
			g.drawImage(bimg,0,0,this);
		// Called between the image and the shapes, so the operation acts just before its shapes
		// are painted over the image.
		if(operation!=null) operation.beforeDrawing();
		for(int i=0;i<objs.size();i++){
			((Shape)objs.elementAt(i)).paint(g);
		}
	}
	
	public void mousePressed(MouseEvent e) {
		SelectionShape s;
		switch(state){
			case SELECT :
				if(operation.mousePressed(e)) repaint();
				break;
			case POINTER:
				if(objs.size()==1 && objs.elementAt(0) instanceof SelectionShape){
					s=(SelectionShape)objs.elementAt(0);
					// A press outside the lone selection drops it; a press inside keeps it.
					if(!s.hitTest(e.getX(),e.getY())){
						objs.clear();
						selectionY=0;
						selectionX=0;
					}
				}
				repaint();
				break;
		}
	}
	public void mouseReleased(MouseEvent e) {
		switch(state){
			case SELECT :
				if(operation.mouseReleased(e)) repaint();
				break;
		}
	}
	public void mouseEntered(MouseEvent e) {
		switch(state){
			case SELECT :
				if(operation.mouseEntered(e)) repaint();
				break;
			case SCISSOR:
				if(operation.mouseEntered(e)) repaint();
				break;
		}
	}
	public void mouseExited(MouseEvent e) {
		switch(state){
			case SELECT :
				if(operation.mouseExited(e)) repaint();
				break;
			case POINTER:
				setCursor(Laf.getCursor("default"));
				break;
			case SCISSOR:
				if(operation.mouseExited(e)) repaint();
				break;
		}
	}
	public void mouseClicked(MouseEvent e) {
		SelectionShape s;
		switch(state){
			case POINTER:
				if(objs.size()==1 && objs.elementAt(0) instanceof RectSelection){
					s=(SelectionShape)objs.elementAt(0);
					if(!s.hitTest(e.getX(),e.getY())){
						objs.clear();
						selectionY=0;
						selectionX=0;
					}
				}
				repaint();
				break;
			case SCISSOR:
				if(operation.mouseClicked(e)) repaint();
				break;
		}
	}
	public void mouseMoved(MouseEvent e) {
		switch(state){
			case SCISSOR:
				if(operation.mouseMoved(e)) repaint();
				break;
		}
	}
	public void mouseDragged(MouseEvent e) {
		switch(state){
			case SELECT:
				if(operation.mouseDragged(e)) repaint();
				break;
			case SCISSOR:
				if(operation.mouseDragged(e)) repaint();
				break;
		}
		repaint();
	}
	public void setState(int state){
		// Each switch discards the old operation; SELECT and SCISSOR start a new one on an emptied
		// shape list.
		operation=null;
		switch(state){
			case POINTER:
				// keep a single selection, otherwise reset the shapes
				if(objs.size()==1 && objs.elementAt(0) instanceof SelectionShape)
					break;
				objs.clear();
				break;
			case SELECT:
				objs.clear();
				operation=new SelectOp(objs,this);
				break;
			case SCISSOR:
				objs.clear();
				operation=new Scissor(getImage(),objs,this);
				break;
		}
		// Stored after the switch, so MISC or any other value keeps the shapes and has no
		// operation.
		this.state=state;
		repaint();
	}
	public int getState(){
		return state;
	}
	public void pasteImage(BufferedImage pimg){
		if(getImage()==null) return ;
		BufferedImage im=pimg;
		// Without a selection the paste is centred: a 100x50 image on a 400x300 one lands at
		// (150,125).
		int xPos=(getImageWidth()-pimg.getWidth())/2;
		int yPos=(getImageHeight()-pimg.getHeight())/2;
		SelectionShape s;
		// With a selection, the paste is centred on it over a transparent full-size canvas, cut by
		// the selection shape, then painted at the selection offset. A 60x40 selection at (20,10)
		// with a 100x50 paste gives the centred point (0,5).
		if(objs.size()==1 && objs.elementAt(0) instanceof SelectionShape){
			s=(SelectionShape)objs.elementAt(0);
			xPos=(s.getWidth()-pimg.getWidth())/2+getSelectionX();
			yPos=(s.getHeight()-pimg.getHeight())/2+getSelectionY();
			im=new BufferedImage(getImageWidth(),getImageHeight(),BufferedImage.TYPE_INT_ARGB);
			im.createGraphics().drawImage(pimg,xPos,yPos,null);
			im= s.getSelection(im);
			xPos=getSelectionX();
			yPos=getSelectionY();
		}
		paintImage(im,xPos,yPos);
		
	}
	public BufferedImage getSelection(){
		SelectionShape s;
		if(objs.size()==1 && objs.elementAt(0) instanceof SelectionShape){
			s=(SelectionShape)objs.elementAt(0);
			return s.getSelection(getImage());
		}
		return null;
	}
	public int getSelectionX(){
		return selectionX;
	}
	public int getSelectionY(){
		return selectionY;
	}
	public void setSelectionX(int x){
		selectionX=x;
	}
	public void setSelectionY(int y){
		selectionY=y;
	}
	public void setPrevState(){
		setImage(prevImg);
	}
	protected BufferedImage getPrevImage(){
		return prevImg;
	}
	public void cleanUp(){
		
	}
	public boolean finilizeOperation(){
		return true;
	}
}

/*
 * Traces an outline along image edges as chains of minimum-cost paths. Each seed click snaps to
 * the nearest edge pixel and runs a shortest-path search that fills a predecessor grid.
 * beforeDrawing reads that grid to preview the route from the last seed to the last mouse
 * position, and the next click fixes that route and reseeds. A double-click closes the outline
 * back to the first seed and merges every segment into one selection outline. The edge and
 * gradient grids are built on the first click, after a sigma prompt.
 */
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * This class implements intelligent scissors
 *
 */

public class Scissor implements ICOperation
{
	/**the image panel*/
	private ImagePanel imgPanel;
	/**the image*/
	private BufferedImage image;
	/**the location of zero crossing*/
	private int[][] logzx;
	/**the gradient*/
	private GradVector[][] grad;
	/**flag that indicates whether a closed path has been created*/
	private boolean closedPath = true;
	/**the vector of seeds*/
	private Vector seeds;
	/**the vector containing the path*/
	private Vector path;
	/**the index of the last path segment*/
	private int lastPathSeg;
	/**the current destination*/
	private XYPair dest;
	/**maximum gradient*/
	double gradMax;
	/**currently retrieved path*/
	HeapNode[][] pnts;
	/**the seed*/
	XYPair seed;
	
	/**
	 * The path vector is kept as given and is cleared and refilled in place by mouseClicked and
	 * beforeDrawing; logzx and grad stay null until the first click calls initialize.
	 */
	public Scissor(BufferedImage img, Vector path, ImagePanel imgPanel)
	{
		this.imgPanel = imgPanel;
		this.path = path;
		seeds = new Vector();
	
		image = img;
	}
	
	/**
	 * Initializes scissors
	 */
	
	public boolean initialize()
	{
		// A null from runOperations counts as failure; otherwise exec has already filled logzx and
		// grad, which the maximum scan below needs.
		RunInit init = new RunInit();
		
		if(init.runOperations() == null)
			return false;
		
		//get maximum gradient
		gradMax = 0;
		for(int i=0;i<grad.length;i++)
			for(int j=0;j<grad[0].length;j++)
				if(grad[i][j].mag > gradMax)
					gradMax = grad[i][j].mag;

		return true;
	}
	
	/**
	 * Walks predecessors from dest back to the seed, so the list starts at the pixel before dest,
	 * leaves dest out and ends at the seed; the seed's self-entry is what stops the loop.
	 * computePaths must already have run for this seed.
	 */
	public Vector getPath(XYPair dest)
	{
		int r1 = seed.y;
		int c1 = seed.x;
		
		int cR = dest.y;
		int cC = dest.x;
		
		Vector path = new Vector();
		do
		{
			HeapNode q = pnts[cR][cC];
			
			cR = q.getY();
			cC = q.getX();
		
			path.add(new XYPair(cC, cR));
		}
		while(!(cR == r1 && cC == c1));
		
		return path;
	}
	
	/**
	 * Dijkstra search over 8-connected pixels with l_C as the step cost; expd marks settled pixels
	 * and pnts[i][j] holds the pixel that last gave (i, j) a cheaper cost, so every reached pixel
	 * points one step toward the seed.
	 */
	public void computePaths(XYPair seed)
	{
		int r1 = seed.y;
		int c1 = seed.x;
		
		int im_height = logzx.length;
		int im_width = logzx[0].length;
		
		this.seed = seed;
		
		boolean[][] expd = new boolean[im_height][im_width];
		pnts = new HeapNode[im_height][im_width];
		
		for(int i=0;i<im_height;i++)
			for(int j=0;j<im_width;j++)
			{
				expd[i][j] = false;
				pnts[i][j] = null;
			}
		
		pnts[r1][c1] = new HeapNode(r1, c1, 0);
		Heap pList = new Heap(im_height, im_width);
		pList.enqueue(new HeapNode(r1, c1, 0));
		while(pList.isNotEmpty())
		{
			HeapNode q = pList.dequeue();
			expd[q.getY()][q.getX()] = true;
			
			// The centre pixel falls inside this window but is skipped, having just been marked
			// expanded.
			for(int i=Math.max(0, q.getY()-1);i<Math.min(im_height, q.getY()+2);i++)
				for(int j=Math.max(0, q.getX()-1);j<Math.min(im_width, q.getX()+2);j++)
					if(!expd[i][j])
					{
						double tmp = q.getCost() + l_C(q.getY(), q.getX(), i, j);
						HeapNode r = pList.findNode(i, j);
					
						// The heap has no decrease-key, so a cheaper route removes the queued node
						// and it is re-enqueued below; an equal or higher cost changes nothing.
						if(r != null && tmp < r.getCost())
						{
							pList.delNode(i, j);
							r = null;
						}
					
						if(r == null)
						{
							pList.enqueue(new HeapNode(i, j, tmp));
							if(pnts[i][j] != null)
								pnts[i][j] = null;
							pnts[i][j] = new HeapNode(q.getY(), q.getX(), 0);
						}
					}
			q = null;
		}
		pList = null;
		
	}
	
	/**
	 * Weights the target pixel's zero crossing and gradient at 0.43 each and the direction term at
	 * 0.14; f_Z 0, f_G 0.25 and f_D 0.6 give 0.1075 + 0.084 = 0.1915.
	 */
	private double l_C(int r1, int c1, int r2, int c2)
	{
		double scaler = 1;
		if((r1-r2)*(c1-c2) == 0)
			scaler = 1/Math.sqrt(2);
			
		return 0.43*f_Z(r2, c2)+0.14*f_D(r1, c1, r2, c2)+0.43*f_G(r2, c2);
	}
	
	/**
	 * Pixels marked 255 in logzx cost nothing; every other value costs 1.
	 */
	private double f_Z(int r, int c)
	{
		if(logzx[r][c] == 255)
			return 0;
		return 1;
	}
	
	/**
	 * Costs 0 at the strongest gradient and 1 where there is none, as everywhere on a flat image;
	 * mag 30 with gradMax 120 gives 0.75.
	 */
	private double f_G(int r, int c)
	{
		return gradMax == 0 ? 1 : 1-grad[r][c].mag/gradMax;
	}
	
	/**
	 * The link is flipped so its dot product with the first pixel's vector is not negative, then
	 * each end adds the arc cosine of half its dot product with the link; with both dot products 0
	 * the result is PI/2 + 2/3, about 2.24.
	 */
	private double f_D(int r1, int c1, int r2, int c2)
	{
		double Ix_p = -grad[r1][c1].hor;
		double Iy_p = grad[r1][c1].vert;
		
		double Ix_q = -grad[r2][c2].hor;
		double Iy_q = grad[r2][c2].vert;
		
		int dy;
		int dx;
		
		if((r2-r1)*Iy_p+(c2-c1)*Ix_p >= 0)
		{
			dy = r2-r1;
			dx = c2-c1;
		}
		else
		{
			dy = r1-r2;
			dx = c1-c2;
		}
		return Math.PI/2 + 2/(3*Math.PI)*(Math.acos((Iy_p*dy+Ix_p*dx)/2)+Math.acos((Iy_q*dy+Ix_q*dx)/2));
	}
	
	/**
	 * Grows a square around xy (side 1, 3, 5, …) until its border touches a positive logzx pixel.
	 * It then returns the nearest positive pixel inside that square. Once the square covers the
	 * image without finding one, xy is returned, kept inside the image.
	 */
	public XYPair snapToEdge(XYPair xy)
	{
		int size = 1;
		int w = logzx[0].length;
		int h = logzx.length;
		
		XYPair ret = new XYPair(Math.min(xy.x, w-1), Math.min(xy.y, h-1));
		
		boolean foundEdge = false;
		
		// Runs until the half-side exceeds both image dimensions and the point's coordinates, by
		// which time the square covers the whole image.
		while(size/2 <= Math.max(Math.max(w, h), Math.max(xy.x, xy.y)))
		{
			foundEdge = isThereEdgeH(Math.max(0, xy.x-size/2), Math.min(xy.x+size/2+1, w), Math.max(0, xy.y-size/2));
			if(foundEdge)
				break;
			foundEdge = isThereEdgeH(Math.max(0, xy.x-size/2), Math.min(xy.x+size/2+1, w), Math.min(xy.y+size/2, h-1));
			if(foundEdge)
				break;
			foundEdge = isThereEdgeV(Math.max(0, xy.x-size/2), Math.max(0, xy.y-size/2), Math.min(h, xy.y+size/2+1));
			if(foundEdge)
				break;
			foundEdge = isThereEdgeV(Math.min(w-1, xy.x+size/2), Math.max(0, xy.y-size/2), Math.min(h, xy.y+size/2+1));
			if(foundEdge)
				break;
			size += 2;
		}
		
		// Exceeds every squared distance inside the square, so the first positive pixel met
		// replaces the fallback.
		int min = 2*size*size;
		for(int i=Math.max(0, xy.y-size/2);i<Math.min(h, xy.y+size/2+1);i++)
			for(int j=Math.max(0, xy.x-size/2);j<Math.min(w, xy.x+size/2+1);j++)
				if(logzx[i][j] > 0)
					if((i-xy.y)*(i-xy.y)+(j-xy.x)*(j-xy.x) < min)
					{
						min = (i-xy.y)*(i-xy.y)+(j-xy.x)*(j-xy.x);
						ret.x = j;
						ret.y = i;
					}

		return ret;
	}
	
	private boolean isThereEdgeH(int x, int bound, int y)
	{
		for(;x<bound;x++)
			if(logzx[y][x] > 0)
				return true;
		return false;
	}
	
	private boolean isThereEdgeV(int x, int y, int bound)
	{
		for(;y<bound;y++)
			if(logzx[y][x] > 0)
				return true;
		return false;
	}
	
	public boolean mousePressed(MouseEvent e) 
	{
		return false;
	}

	public boolean mouseReleased(MouseEvent e) 
	{
		return false;
	}
	
	public boolean mouseEntered(MouseEvent e) 
	{
		imgPanel.setCursor(Laf.getCursor("scissors"));
		return false;
	}

	public boolean mouseExited(MouseEvent e) 
	{
		imgPanel.setCursor(Laf.getCursor("default"));
		return false;
	}

	public boolean mouseClicked(MouseEvent e) 
	{
		// If initialization fails the click is ignored, and the next click prompts again.
		if(logzx == null)
		{
			if(!initialize())
				return false;
		}
		
		XYPair xy;
		
		if(closedPath)
		{
			seeds.clear();
			path.clear();
			
			xy = snapToEdge(new XYPair(e.getX(), e.getY()));
			
			computePaths(xy);
			
			closedPath = false;
			seeds.add(xy);
		}
		else
		{
			// Searches from this point and adds the segment back to the first seed, closing the
			// outline.
			if(e.getClickCount() > 1)
			{
				closedPath = true;
	
				xy = snapToEdge(new XYPair(e.getX(), e.getY()));
				
				computePaths(xy);
				
				path.add(new Shape(getPath((XYPair)seeds.firstElement())));
			}
			else
			{
				xy = snapToEdge(new XYPair(e.getX(), e.getY()));
				
				// pnts still belongs to the previous seed, so this fixes the segment from that
				// seed to the click, overwriting the preview if one is shown, before reseeding
				// below.
				Shape s = new Shape(getPath(xy));
				
				if (lastPathSeg < 0)
					path.add(s);
				else
					path.set(lastPathSeg, s);
					
				seeds.add(xy);
				computePaths(xy);
			}
		}
		
		path.add(new Circle(2, xy.x, xy.y));
		
		// The next preview is appended rather than overwriting the segment just fixed.
		lastPathSeg = -1;
	
		dest = null;
		
		// Reading each segment backwards lists it from seed to endpoint; minX and minY start at
		// the image size and end at the outline's top-left corner.
		if(closedPath)
		{
			Vector sPath = new Vector();
			int minX = image.getWidth();
			int minY = image.getHeight();
			
			for(int i=0;i<path.size();i++)
				if(!(path.elementAt(i) instanceof Circle))
				{
					Vector tmp = ((Shape)path.elementAt(i)).pos;
					
					for(int j=tmp.size()-1;j>=0;j--)
					{
						xy = (XYPair)tmp.elementAt(j);
						
						if(xy.y < minY)
							minY = xy.y;
						if(xy.x < minX)
							minX = xy.x;

						sPath.add(xy);
					}
				}
			
			path.clear();
			path.add(new SelectionShape(sPath));
			
			imgPanel.setSelectionX(minX);
			imgPanel.setSelectionY(minY);
			
			return true;
		}
		
		return true;
	}

	public boolean mouseMoved(MouseEvent e) 
	{
		dest = new XYPair(e.getX(),e.getY());
		
		return true;
	}

	public boolean mouseDragged(MouseEvent e) 
	{
		return false;
	}

	/**
	 * The first preview is appended and its index kept, so later previews replace it in place.
	 */
	public void beforeDrawing() 
	{
		if(!closedPath)
			if(dest != null)
			{
				Shape p = new Shape(getPath(
						snapToEdge(dest)));

				if (lastPathSeg < 0)
				{
					path.add(p);
					lastPathSeg = path.size() - 1;
				}
				else
					path.set(lastPathSeg, p);				
			}
	}
	
	private class RunInit extends ProcessesLump
	{
		RunInit(){}
		
		double sigma = -1;
		
		/**
		 * Cancel returns false and unparsable text asks again; any parsed number, negative
		 * included, ends the loop through the break.
		 */
		protected boolean precompute() 
		{
			while(sigma < 0)
			{
				String s;
				if ( (s = (String)JOptionPane.showInputDialog(
		                    imgPanel,
		                    "Enter the sigma value to be\n used in the Gaussian mask:",
		                    "Sigma",
		                    JOptionPane.PLAIN_MESSAGE,
		                    null,
		                    null,
		                    "1")) == null )
				return false;
				
				try
				{
					sigma = Double.parseDouble(s);
					break;
				} catch(Exception e) { }
			}
			
			return true;
		}

		protected int estimateProgress() 
		{
			return Paint.estimateGetZeroXingsProgress(image, sigma)
					+Paint.estimateGetGradientProgress(image);
		}

		protected Object exec() 
		{
			logzx = Paint.getZeroXings(imgPanel, image, sigma);
			grad = Paint.getGradient(image);
			
			return logzx;
		}
	}
}

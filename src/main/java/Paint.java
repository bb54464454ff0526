/*
 * Image operations, each run against a shared progress counter: warping one image through four
 * pairs of control points, joining two images into a mosaic (with an optional control-point search
 * and distance-weighted blending), keeping one colour channel, greyscale, Gaussian blur,
 * Laplacian-of-Gaussian, zero crossings and a 3×3 gradient. Each operation's public entry point
 * clears the static args table and stores its arguments there. If the counter is already positive,
 * the entry point runs the matching private worker inline on the calling thread. Otherwise it sets
 * the counter to 1, computes an expected step total, starts a thread that runs the worker and then
 * resets the counter to 0, and passes the total to the progress dialog. Workers add one to the
 * counter per unit of work, and nested calls made from inside a worker take the inline path, so
 * their steps land on the same counter.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * All state is static, so every caller shares one counter, one argument table and one result slot.
 */
public class Paint 
{    
    /**
     * Used by every operation both as step counter and as busy flag: the code reads it by passing
     * -1, treats a positive value as an operation already under way, and sets it to 0 once a
     * worker thread finishes.
     */
    private static Progress prog = new Progress();
    /**
     * Holds the arguments of the latest entry-point call under string keys; since each entry point
     * clears it first, a worker must copy everything it needs into locals before making any nested
     * call that refills it.
     */
    private static Hashtable args = new Hashtable();
    /**
     * Written by the worker thread and read by the entry point once showProgressBar returns, then
     * cast to that entry point's return type.
     */
    private static Object result;
    
    public static Progress getProgress() { return prog; }
    
    /**
     * Resamples s through the quad mapping given by uv1..uv4 on the source side and rc1..rc4 on
     * the output side, returning a new ARGB image sized to the mapped bounds; features[2] selects
     * bilinear sampling. The rc objects themselves go into args, so the worker shifts them in
     * place, and afterwards they hold the control points in the result image's coordinates, which
     * createMosaic relies on.
     */
    public static BufferedImage getWarp (
        BufferedImage s, XYPair uv1, XYPair uv2, XYPair uv3, XYPair uv4, 
        XYPair rc1, XYPair rc2, XYPair rc3, XYPair rc4, boolean[] features) 
    {
        args.clear ();
        args.put ("s", s);
        args.put ("uv1", uv1);
        args.put ("uv2", uv2);
        args.put ("uv3", uv3);
        args.put ("uv4", uv4);
        args.put ("rc1", rc1);
        args.put ("rc2", rc2);
        args.put ("rc3", rc3);
        args.put ("rc4", rc4);
        args.put ("features", features);

        // A positive counter means this call is nested inside a running worker, so the warp runs
        // inline and its steps keep adding to the caller's count.
        if (prog.getSetCurrentProgress (-1) > 0) return getWarp ();
        
        // Marking the operation busy before the thread starts makes any nested call from the
        // worker see a positive counter.
        prog.getSetCurrentProgress (1);    
        // The estimate gets copies of the rc points because it shifts its arguments in place just
        // as the worker does; handing it rc1..rc4 would leave the worker an already shifted set.
        Dimension d = estimateGetWarpProgress (s, uv1, uv2, uv3, uv4,
            new XYPair (rc1.x, rc1.y), new XYPair (rc2.x, rc2.y),
            new XYPair (rc3.x, rc3.y), new XYPair (rc4.x, rc4.y));
            
        Thread t = new Thread (new Runnable ()
        {
            public void run () 
            { 
                result = getWarp (); 
                prog.getSetCurrentProgress (0);
            }
        });
        t.start ();
        // The dialog total is the estimated output area, one step per output pixel.
        Dialogs.showProgressBar (prog, d.width * d.height);
        
        return (BufferedImage) result;
    }
    
    /**
     * Takes every input from args, so it relies on the entry point having filled them.
     */
    private static BufferedImage getWarp ()
    {
        BufferedImage s = (BufferedImage) args.get ("s");
        XYPair uv1 = (XYPair) args.get ("uv1");
        XYPair uv2 = (XYPair) args.get ("uv2");
        XYPair uv3 = (XYPair) args.get ("uv3");
        XYPair uv4 = (XYPair) args.get ("uv4");
        XYPair rc1 = (XYPair) args.get ("rc1");
        XYPair rc2 = (XYPair) args.get ("rc2");
        XYPair rc3 = (XYPair) args.get ("rc3");
        XYPair rc4 = (XYPair) args.get ("rc4");
        boolean[] features = (boolean[]) args.get ("features");

        // Built with the rc points first and evaluated at the four source corners; the smallest
        // and largest results give the output's bounding box.
        TextureMap tm = new TextureMap (rc1.x, rc1.y, rc2.x, rc2.y, rc3.x, rc3.y, rc4.x, rc4.y, uv1.x, uv1.y, uv2.x, uv2.y, uv3.x, uv3.y, uv4.x, uv4.y);

        int sw = s.getWidth (null);
        int sh = s.getHeight (null);
        
        int maxX = 0, minX = 0, maxY = 0, minY = 0, tmpX, tmpY;
        
        // Each corner raises the max if larger, otherwise lowers the min if smaller; a value above
        // the max can never also be below the min, so the else loses nothing.
        minX = maxX = (int) tm.texU (0, 0);
        minY = maxY = (int) tm.texV (0, 0);
        if ((tmpX = (int) tm.texU (sw-1, 0)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (sw-1, 0)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        if ((tmpX = (int) tm.texU (0, sh-1)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (0, sh-1)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        if ((tmpX = (int) tm.texU (sw-1, sh-1)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (sw-1, sh-1)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        
        // Shifting the rc points by the box origin puts the output's top-left bound at (0, 0);
        // with minX = -12 and rc1.x = 40, rc1.x becomes 52. These are the caller's objects, so the
        // change is visible after return.
        rc1.x -= minX; rc1.y -= minY; 
        rc2.x -= minX; rc2.y -= minY; 
        rc3.x -= minX; rc3.y -= minY; 
        rc4.x -= minX; rc4.y -= minY; 

        // Both bounds are inclusive, hence the +1: minX = -12 and maxX = 87 give a width of 100.
        BufferedImage res = new BufferedImage (
            maxX-minX+1, maxY-minY+1, BufferedImage.TYPE_INT_ARGB);

        // Rebuilt with the point sets swapped and the shifted rc points, so evaluating it at an
        // output pixel (j, i) gives the source position to sample.
        tm = new TextureMap (uv1.x, uv1.y, uv2.x, uv2.y, uv3.x, uv3.y, uv4.x, uv4.y, rc1.x, rc1.y, rc2.x, rc2.y, rc3.x, rc3.y, rc4.x, rc4.y);

        int x1, x2, y1, y2;
        int pixel;
        for (int i = 0; i < maxY-minY+1; i++) {
            for (int j = 0; j < maxX-minX+1; j++) {
                // The cast truncates toward zero; x2 and y2 are the next column and row, used only
                // by the bilinear case.
                x1 = (int) tm.texU (j, i); 
                x2 = x1+1;
                y1 = (int) tm.texV (j, i); 
                y2 = y1+1;
                pixel = 0;
                // Bilinear sampling takes the fractional position and yields 0 when any of its
                // four neighbours is off the image; nearest sampling uses the truncated pixel when
                // it lies inside s. Output pixels that map outside s stay 0, fully transparent.
                if (features [2]) { // biInt
                    pixel = biInt (s, x1, x2, y1, y2, tm.texU(j,i), tm.texV(j,i));
                } else if (x1>=0 && x1<sw && y1>=0 && y1<sh) {
                    pixel = s.getRGB (x1, y1);
                } 
                res.setRGB (j, i, pixel);
                // One progress step per output pixel.
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);
            }
        }

        return res;
    }
    
    /**
     * Repeats the worker's bounding-box computation and returns the span maxX-minX by maxY-minY,
     * which is one less in each direction than the image getWarp builds. It also shifts the passed
     * rc points in place, and estimateCreateMosaicProgress uses that to place the warp.
     */
    public static Dimension estimateGetWarpProgress (
        BufferedImage s, XYPair uv1, XYPair uv2, XYPair uv3, XYPair uv4, 
        XYPair rc1, XYPair rc2, XYPair rc3, XYPair rc4)
    {
        TextureMap tm = new TextureMap (rc1.x, rc1.y, rc2.x, rc2.y, rc3.x, rc3.y, rc4.x, rc4.y, uv1.x, uv1.y, uv2.x, uv2.y, uv3.x, uv3.y, uv4.x, uv4.y);

        int sw = s.getWidth (null);
        int sh = s.getHeight (null);
        
        int maxX = 0, minX = 0, maxY = 0, minY = 0, tmpX, tmpY;
        
        minX = maxX = (int) tm.texU (0, 0);
        minY = maxY = (int) tm.texV (0, 0);
        if ((tmpX = (int) tm.texU (sw-1, 0)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (sw-1, 0)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        if ((tmpX = (int) tm.texU (0, sh-1)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (0, sh-1)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        if ((tmpX = (int) tm.texU (sw-1, sh-1)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (sw-1, sh-1)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        
        rc1.x -= minX; rc1.y -= minY; 
        rc2.x -= minX; rc2.y -= minY; 
        rc3.x -= minX; rc3.y -= minY; 
        rc4.x -= minX; rc4.y -= minY; 
        
        return new Dimension (maxX-minX, maxY-minY);
    }
    
    /**
     * Searches for source control points that lower getError by coordinate descent. For five
     * rounds, each of uv1..uv4 in turn tries nine one-pixel offsets (including no move) while the
     * other three stay put, and keeps the lowest score. The uv objects are changed in place and
     * end at the best positions found. minErr is shared by all four points, so a move is kept only
     * if it beats every score seen so far.
     */
    private static void getGoodWarp (
        BufferedImage s, BufferedImage t, 
        XYPair uv1, XYPair uv2, XYPair uv3, XYPair uv4, 
        XYPair rc1, XYPair rc2, XYPair rc3, XYPair rc4,  
        boolean[] features)
    {
        // Best-so-far copies; each point is reset to its copy after its sweep, so a point with no
        // improving offset returns to where it started.
        XYPair uv21 = new XYPair (uv1.x, uv1.y);
        XYPair uv22 = new XYPair (uv2.x, uv2.y);
        XYPair uv23 = new XYPair (uv3.x, uv3.y);
        XYPair uv24 = new XYPair (uv4.x, uv4.y);
        
        // steps[0] is the zero offset, followed by the four diagonals and the four axis moves.
        int steps[][] = new int[9][];
        steps[0] = new int[2];
        steps[1] = new int[] { -1, -1 };
        steps[2] = new int[] { -1, 1 };
        steps[3] = new int[] { 1, -1 };
        steps[4] = new int[] { 1, 1 };
        steps[5] = new int[2]; steps[5][1] = -1;
        steps[6] = new int[2]; steps[6][1] = 1;
        steps[7] = new int[2]; steps[7][0] = 1;
        steps[8] = new int[2]; steps[8][0] = -1;
        
        double error, minErr;
        // Score of the starting configuration; a candidate must be strictly lower to replace it.
        error = minErr = getError (
            s, t, uv1, uv2, uv3, uv4, rc1, rc2, rc3, rc4, features);
            
        int iter = 0;
        while (iter++ < 5) {
            for (int i = 0; i < steps.length; i++) {
                // Each candidate is applied, scored and then undone, so every offset in a sweep is
                // measured from the same base position.
                uv1.x += steps[i][0];
                uv1.y += steps[i][1];
                // One step per candidate, on top of the steps getError counts for each overlapping
                // pixel.
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);
                try {
                    error = getError (
                        s, t, uv1, uv2, uv3, uv4, rc1, rc2, rc3, rc4, features);
                    if (error < minErr) {
                        uv21.x = uv1.x;
                        uv21.y = uv1.y;
                        minErr = error;
                    }
                } catch (IllegalArgumentException e) {}
                // The undo follows the try, so it runs even when scoring throws
                // IllegalArgumentException; such a candidate is simply skipped.
                uv1.x -= steps[i][0];
                uv1.y -= steps[i][1];
            }
            // The best uv1 is committed before uv2 is swept, so the later sweeps are scored
            // against it.
            uv1.x = uv21.x;
            uv1.y = uv21.y;
            
            // Same sweep for uv2, scored with the committed uv1.
            for (int i = 0; i < steps.length; i++) {
                uv2.x += steps[i][0];
                uv2.y += steps[i][1];
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);
                try {
                    error = getError (
                        s, t, uv1, uv2, uv3, uv4, rc1, rc2, rc3, rc4, features);
                    if (error < minErr) {
                        uv22.x = uv2.x;
                        uv22.y = uv2.y;
                        minErr = error;
                    }
                } catch (IllegalArgumentException e) {}
                uv2.x -= steps[i][0];
                uv2.y -= steps[i][1];
            }
            uv2.x = uv22.x;
            uv2.y = uv22.y;
            
            for (int i = 0; i < steps.length; i++) {
                uv3.x += steps[i][0];
                uv3.y += steps[i][1];
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);
                try {
                    error = getError (
                        s, t, uv1, uv2, uv3, uv4, rc1, rc2, rc3, rc4, features);
                    if (error < minErr) {
                        uv23.x = uv3.x;
                        uv23.y = uv3.y;
                        minErr = error;
                    }
                } catch (IllegalArgumentException e) {}
                uv3.x -= steps[i][0];
                uv3.y -= steps[i][1];
            }
            uv3.x = uv23.x;
            uv3.y = uv23.y;
            
            for (int i = 0; i < steps.length; i++) {
                uv4.x += steps[i][0];
                uv4.y += steps[i][1];
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);
                try {
                    error = getError (
                        s, t, uv1, uv2, uv3, uv4, rc1, rc2, rc3, rc4, features);
                    if (error < minErr) {
                        uv24.x = uv4.x;
                        uv24.y = uv4.y;
                        minErr = error;
                    }
                } catch (IllegalArgumentException e) {}
                uv4.x -= steps[i][0];
                uv4.y -= steps[i][1];
            }
            uv4.x = uv24.x;
            uv4.y = uv24.y;
        }
    }
    
    /**
     * Counts 9 offsets × 4 points × 5 rounds of candidate scoring, each charged at the overlap
     * area of the starting configuration; an overlap of 50 by 40 gives 9 × 4 × 5 × 2000 = 360000.
     */
    private static int estimateGetGoodWarpProgress (
        BufferedImage s, BufferedImage t, 
        XYPair uv1, XYPair uv2, XYPair uv3, XYPair uv4, 
        XYPair rc1, XYPair rc2, XYPair rc3, XYPair rc4)
    {
        int steps[][] = new int[9][];
        steps[0] = new int[2];
        steps[1] = new int[] { -1, -1 };
        steps[2] = new int[] { -1, 1 };
        steps[3] = new int[] { 1, -1 };
        steps[4] = new int[] { 1, 1 };
        steps[5] = new int[2]; steps[5][1] = -1;
        steps[6] = new int[2]; steps[6][1] = 1;
        steps[7] = new int[2]; steps[7][0] = 1;
        steps[8] = new int[2]; steps[8][0] = -1;
        
        return steps.length * 4 * 5 * estimateGetErrorProgress (
            s, t, uv1, uv2, uv3, uv4, rc1, rc2, rc3, rc4);
    }
    
    /**
     * Scores how well s, mapped through the current control points, matches t: the mean over
     * overlapping pixels of the squared differences of alpha-premultiplied red, green and blue,
     * averaged over the three channels. A pixel counts only if it is inside t and the mapped
     * bounding box, its source position is inside s, and both target and source values are
     * non-zero. With no such pixel the result is 0/0, which is NaN, and NaN never passes
     * getGoodWarp's strict less-than test.
     */
    private static double getError (
        BufferedImage s, BufferedImage t, 
        XYPair uv1, XYPair uv2, XYPair uv3, XYPair uv4, 
        XYPair rc1, XYPair rc2, XYPair rc3, XYPair rc4,
        boolean[] features)
    {
        TextureMap tm = new TextureMap (rc1.x, rc1.y, rc2.x, rc2.y, rc3.x, rc3.y, rc4.x, rc4.y, uv1.x, uv1.y, uv2.x, uv2.y, uv3.x, uv3.y, uv4.x, uv4.y);

        int minX = 0, minY = 0, maxX = t.getWidth(), maxY = t.getHeight();
        int sw = s.getWidth (), sh = s.getHeight (), tmpX, tmpY;
        
        minX = maxX = (int) tm.texU (0, 0);
        minY = maxY = (int) tm.texV (0, 0);
        if ((tmpX = (int) tm.texU (sw-1, 0)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (sw-1, 0)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        if ((tmpX = (int) tm.texU (0, sh-1)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (0, sh-1)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        if ((tmpX = (int) tm.texU (sw-1, sh-1)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (sw-1, sh-1)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        
        // Swapped map: for a target pixel (j, i) it gives the source position to sample.
        tm = new TextureMap (uv1.x, uv1.y, uv2.x, uv2.y, uv3.x, uv3.y, uv4.x, uv4.y, rc1.x, rc1.y, rc2.x, rc2.y, rc3.x, rc3.y, rc4.x, rc4.y);

        double err = 0;
        int intersectNum = 0;
        int p, tr, tg, tb, sr, sg, sb, x1, x2, y1, y2, x, y;
        double sa, ta;
        // The bounding box is clipped to t; maxY+1 and maxX+1 include the box's inclusive upper
        // edges in the loop.
        for (int i = Math.max (minY, 0); i < Math.min (maxY+1, t.getHeight ()); i++) {
            for (int j = Math.max (minX, 0); j < Math.min (maxX+1, t.getWidth ()); j++) {
                x = (int) tm.texU (j, i); 
                y = (int) tm.texV (j, i); 
                x1 = x; x2 = x1+1;
                y1 = y; y2 = y1+1;
                
                // target r, g, b values and alpha
                p = t.getRGB (j, i);
                ta = (p >> 24) & 0xff;
                tr = (p >> 16) & 0xff;
                tg = (p >> 8) & 0xff;
                tb = p & 0xff;
                
                // A target pixel equal to 0 (transparent black) is left out of the score, as is
                // any position that falls outside s.
                if (x>=0 && x<s.getWidth () && y>=0 && y<s.getHeight () && p!=0) {
                    p = 0;
                    // source r, g, b values and alpha
                    if (features [2]) { // biInt
                        p = biInt (s, x1, x2, y1, y2, tm.texU(j,i), tm.texV(j,i));
                    } else if (x>=0 && x<sw && y>=0 && y<sh) {
                        p = s.getRGB (x, y);
                    } 
                    // A source sample of 0 is also left out, including biInt's result for
                    // positions at the edge of s.
                    if (p != 0) {
                        sa = (p >> 24) & 0xff;
                        sr = (p >> 16) & 0xff;
                        sg = (p >> 8) & 0xff;
                        sb = p & 0xff;
                    
                        // With source and target opaque (alpha 255), red 255 against 155 and the
                        // other channels equal, this pixel adds 100² / 3 ≈ 3333.3.
                        err += (
                            Math.pow ((sa * sr) / 255. - (ta * tr) / 255., 2) +
                            Math.pow ((sa * sg) / 255. - (ta * tg) / 255., 2) +
                            Math.pow ((sa * sb) / 255. - (ta * tb) / 255., 2)
                        ) / 3;
                        intersectNum++;
                        // Progress moves only for counted pixels, so it can fall short of the area
                        // that estimateGetErrorProgress returns.
                        prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);
                    }
                }
            }
        }

        return err / intersectNum;
    }
    
    /**
     * Returns the area of the mapped bounding box clipped to t, which is what getError's loops
     * visit. Bounds x −5..60 and y 10..30 against a 50 by 25 target give (25 − 10) × (50 − 0) =
     * 750.
     */
    private static int estimateGetErrorProgress (
        BufferedImage s, BufferedImage t, 
        XYPair uv1, XYPair uv2, XYPair uv3, XYPair uv4, 
        XYPair rc1, XYPair rc2, XYPair rc3, XYPair rc4)
    {
        TextureMap tm = new TextureMap (rc1.x, rc1.y, rc2.x, rc2.y, rc3.x, rc3.y, rc4.x, rc4.y, uv1.x, uv1.y, uv2.x, uv2.y, uv3.x, uv3.y, uv4.x, uv4.y);

        int minX = 0, minY = 0, maxX = t.getWidth(), maxY = t.getHeight();
        int sw = s.getWidth (), sh = s.getHeight (), tmpX, tmpY;
        
        minX = maxX = (int) tm.texU (0, 0);
        minY = maxY = (int) tm.texV (0, 0);
        if ((tmpX = (int) tm.texU (sw-1, 0)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (sw-1, 0)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        if ((tmpX = (int) tm.texU (0, sh-1)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (0, sh-1)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        if ((tmpX = (int) tm.texU (sw-1, sh-1)) > maxX) maxX = tmpX;
        else if (tmpX < minX) minX = tmpX;
        if ((tmpY = (int) tm.texV (sw-1, sh-1)) > maxY) maxY = tmpY;
        else if (tmpY < minY) minY = tmpY;
        
        return (
            Math.min (maxY+1, t.getHeight ()) - Math.max (minY, 0)
        ) * (
            Math.min (maxX+1, t.getWidth ()) - Math.max (minX, 0)
        );
    }
    
    /**
     * Builds one image holding t and the warped s, aligned so that rc1 in t and the warped
     * position of the first control point coincide. features[0] enables the control-point search,
     * features[1] distance-weighted blending over the overlap, and features[2] bilinear sampling
     * in the warp. The uv points are stored as copies, so the search never changes the caller's
     * objects, and rc1..rc4 are only read by the worker.
     */
    public static BufferedImage createMosaic (
        BufferedImage s, BufferedImage t,
        XYPair uv1, XYPair uv2, XYPair uv3, XYPair uv4, 
        XYPair rc1, XYPair rc2, XYPair rc3, XYPair rc4,
        boolean[] features)
    {
        args.clear ();
        args.put ("s", s);
        args.put ("t", t);
        args.put ("uv1", new XYPair (uv1.x, uv1.y));
        args.put ("uv2", new XYPair (uv2.x, uv2.y));
        args.put ("uv3", new XYPair (uv3.x, uv3.y));
        args.put ("uv4", new XYPair (uv4.x, uv4.y));
        args.put ("rc1", rc1);
        args.put ("rc2", rc2);
        args.put ("rc3", rc3);
        args.put ("rc4", rc4);
        args.put ("features", features);

        if (prog.getSetCurrentProgress (-1) > 0) return createMosaic ();

        prog.getSetCurrentProgress (1);
        
        // The estimate works from copies of the rc points, so the originals reach the worker
        // unshifted.
        int total = estimateCreateMosaicProgress (
            s, t, uv1, uv2, uv3, uv4, 
            new XYPair (rc1.x, rc1.y), new XYPair (rc2.x, rc2.y), 
            new XYPair (rc3.x, rc3.y), new XYPair (rc4.x, rc4.y),
            features);
        
        Thread mThread = new Thread (new Runnable ()
        { 
            public void run () 
            {
                result = createMosaic ();
                prog.getSetCurrentProgress (0);
            }
        }); mThread.start (); 
        Dialogs.showProgressBar (prog, total);
        
        return (BufferedImage) result;
    }
    
    private static BufferedImage createMosaic ()
    {
        BufferedImage s = (BufferedImage) args.get ("s");
        BufferedImage t = (BufferedImage) args.get ("t");
        XYPair uv1 = (XYPair) args.get ("uv1");
        XYPair uv2 = (XYPair) args.get ("uv2");
        XYPair uv3 = (XYPair) args.get ("uv3");
        XYPair uv4 = (XYPair) args.get ("uv4");
        XYPair rc1 = (XYPair) args.get ("rc1");
        XYPair rc2 = (XYPair) args.get ("rc2");
        XYPair rc3 = (XYPair) args.get ("rc3");
        XYPair rc4 = (XYPair) args.get ("rc4");
        boolean[] features = (boolean[]) args.get ("features");
        
        // Warp-side working copies of the control points: the search uses them as the fixed
        // positions in t, and getWarp then shifts them in place, after which rc21 holds the first
        // control point's position inside the warped image.
        XYPair rc21 = new XYPair (rc1.x, rc1.y);
        XYPair rc22 = new XYPair (rc2.x, rc2.y);
        XYPair rc23 = new XYPair (rc3.x, rc3.y);
        XYPair rc24 = new XYPair (rc4.x, rc4.y);
        
        // optimize the control point locations if the feature option is checked
        if (features [0]) { // get good warp
            // The search moves uv1..uv4, which are args' own copies, and the warp below then uses
            // the improved positions.
            getGoodWarp (s, t, uv1, uv2, uv3, uv4, rc21, rc22, rc23, rc24, features);
        } 
        // The nested getWarp runs inline because the counter is positive, and it clears and
        // refills args; every input was already read into locals above.
        BufferedImage warp = getWarp (s, uv1, uv2, uv3, uv4, rc21, rc22, rc23, rc24, features);

        // intersection of the images
        int th = t.getHeight (), tw = t.getWidth ();
        int wh = warp.getHeight (), ww = warp.getWidth ();
        // Overlap size when both images are aligned on the reference point: the smaller extent
        // past it plus the smaller extent before it. For t 100 wide with rc1.x = 30 and a warp 80
        // wide with rc21.x = 50, this gives min(30, 70) + min(50, 30) = 60, so the mosaic is 100 +
        // 80 − 60 = 120 wide.
        int intersectWid = 
            Math.min (ww-rc21.x, tw-rc1.x) + 
            Math.min (rc21.x, rc1.x);
        int intersectHet = 
            Math.min (wh-rc21.y, th-rc1.y) + 
            Math.min (rc21.y, rc1.y);
        
        int wid = tw + ww - intersectWid;
        int het = th + wh - intersectHet;
            
            
        BufferedImage res = new BufferedImage (
            wid, het, BufferedImage.TYPE_INT_ARGB);
        
        // Offsets that line up the reference points; the image whose reference lies nearer its
        // left or top edge is pushed along. In the example above t goes at x = 20 and the warp at
        // 0, which puts both reference points at x = 50, and the overlap runs from 20 to 80.
        int tx = Math.max (rc21.x - rc1.x, 0);
        int ty = Math.max (rc21.y - rc1.y, 0);
        int wx = Math.max (rc1.x - rc21.x, 0);
        int wy = Math.max (rc1.y - rc21.y, 0);
        int xMin = Math.max (tx, wx);
        int yMin = Math.max (ty, wy);
        int xMax = Math.max (tx, wx) + intersectWid;
        int yMax = Math.max (ty, wy) + intersectHet;

        // draw both images (focused around rc1/rc21)
        res.createGraphics ().drawImage (t, tx, ty, null);
        // The warp is drawn after t, so inside the overlap it covers t wherever it is opaque;
        // blending then mixes t back in.
        res.createGraphics ().drawImage (warp, wx, wy, null);
        
        if (features [1]) { // blend
            // Distance maps over the overlap only, each taken in its own image's coordinates; both
            // arrays are indexed relative to (xMin, yMin).
            double distt[][] = getSmallestDist (t, xMin-tx, xMax-tx, yMin-ty, yMax-ty);
            double distw[][] = getSmallestDist (warp, xMin-wx, xMax-wx, yMin-wy, yMax-wy);

            double weight;
            int pt, pr;
            int ta, tr, tg, tb; // target alpha, red, green blue
            int ra, rr, rg, rb; // result (combination of warp and target)
            
            double dt, dw;

            // linear combination of image t and the drawn result based on
            // distance from edge
            for (int x = xMin; x < xMax; x++) {
                for (int y = yMin; y < yMax; y++) {
                    pt = t.getRGB (x-tx, y-ty);
                    ta = (pt >> 24) & 0xff;
                    tr = (pt >> 16) & 0xff;
                    tg = (pt >> 8) & 0xff;
                    tb = pt & 0xff;
                    
                    pr = res.getRGB (x, y);
                    ra = (pr >> 24) & 0xff;
                    rr = (pr >> 16) & 0xff;
                    rg = (pr >> 8) & 0xff;
                    rb = pr & 0xff;
                    
                    // Only pixels where both images are non-zero are mixed, and elsewhere the
                    // drawn result stands. Neither distance is then −1, because getSmallestDist
                    // gives −1 only to zero pixels, so dt + dw is positive.
                    if (pt != 0 && warp.getRGB (x-wx, y-wy) != 0) {
                    
                        // use the cubes
                        dt = Math.pow (distt [y-yMin][x-xMin], 3);
                        dw = Math.pow (distw [y-yMin][x-xMin], 3);
                        // The values are squared distance plus one, and cubing them sharpens the
                        // hand-over: values of 5 for t and 1 for the warp give t a weight of 125 /
                        // 126 ≈ 0.99, while equal values give 0.5.
                        weight = dt / (dt+dw);
                        
                        // weight goes to t and 1 − weight to the pixel already drawn; each channel
                        // stays within 0..255 as a convex mix of two bytes.
                        ra = (int) (weight * ta + (1-weight) * ra);
                        rr = (int) (weight * tr + (1-weight) * rr);
                        rg = (int) (weight * tg + (1-weight) * rg);
                        rb = (int) (weight * tb + (1-weight) * rb);
                        
                        res.setRGB (x, y, (ra << 24) + (rr << 16) + (rg << 8) + rb);
                    }
                    // One step per overlap pixel, blended or not, which matches the (xMax − xMin)
                    // × (yMax − yMin) term in the estimate.
                    prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);    
                }
            }
        } 
        return res;
    }
    
    /**
     * Adds up the steps of each stage that will run: the warp area, the search when features[0] is
     * set, and, when features[1] is set, the two distance-map passes plus the blend loop. The
     * overlap bounds are recomputed as in createMosaic, using the span from
     * estimateGetWarpProgress as the warp's size and rc21 as shifted by that call.
     */
    public static int estimateCreateMosaicProgress (
        BufferedImage s, BufferedImage t, 
        XYPair uv1, XYPair uv2, XYPair uv3, XYPair uv4, 
        XYPair rc1, XYPair rc2, XYPair rc3, XYPair rc4,
        boolean[] features) 
    {
        XYPair rc21 = new XYPair (rc1.x, rc1.y);
        XYPair rc22 = new XYPair (rc2.x, rc2.y);
        XYPair rc23 = new XYPair (rc3.x, rc3.y);
        XYPair rc24 = new XYPair (rc4.x, rc4.y);

        int est = 0;
        
        // Shifts rc21..rc24 in place as getWarp would, so rc21 below is the reference point's
        // position in the warp.
        Dimension d = estimateGetWarpProgress (
            s, uv1, uv2, uv3, uv4, rc21, rc22, rc23, rc24);
        est += d.height * d.width;
    
        if (features [0]) { // getGoodWarp
            est += estimateGetGoodWarpProgress (
                s, t, uv1, uv2, uv3, uv4, rc1, rc2, rc3, rc4);
        }
        if (features [1]) { // do blending

            int tx = Math.max (rc21.x - rc1.x, 0);
            int ty = Math.max (rc21.y - rc1.y, 0);
            int wx = Math.max (rc1.x - rc21.x, 0);
            int wy = Math.max (rc1.y - rc21.y, 0);
            int xMin = Math.max (tx, wx);
            int yMin = Math.max (ty, wy);
            int xMax = Math.max (tx, wx) + Math.min (d.width-rc21.x, t.getWidth ()-rc1.x) + Math.min (rc21.x, rc1.x);
            int yMax = Math.max (ty, wy) + Math.min (d.height-rc21.y, t.getHeight ()-rc1.y) + Math.min (rc21.y, rc1.y);
        
            est += estimateGetSmallestDistProgress (t, xMin-tx, xMax-tx, yMin-ty, yMax-ty);
            est += estimateGetSmallestDistProgress (d, xMin-wx, xMax-wx, yMin-wy, yMax-wy);
            
            est += (xMax - xMin) * (yMax - yMin);
        }
        return est;
    }
    
    /**
     * Builds a map over the window [xMin, xMax) × [yMin, yMax) of im. Pixels equal to 0 get −1 and
     * boundary pixels get 1; every other non-zero pixel gets the smallest squared distance to any
     * boundary pixel of the whole image, plus one. The +1 keeps each filled value at least 1,
     * leaving 0 to mean not yet computed. The cost is the window area times the number of boundary
     * pixels.
     */
    private static double[][] getSmallestDist (BufferedImage im, int xMin, int xMax, int yMin, int yMax)
    {
        double res[][] = new double[yMax-yMin][xMax-xMin];
        Vector e = new Vector ();
        int w = im.getWidth ();
        int h = im.getHeight ();
            
        boolean setProg = false;
        
        // do a pass to find the boundary points
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // A non-zero pixel is a boundary pixel when it lies on the image's edge or has a
                // 4-neighbour equal to 0; the edge tests come first, so the neighbour reads never
                // leave the image.
                if (im.getRGB (x, y) != 0 && (x==0 || y==0 || x==w-1 || y==h-1 || 
                                              im.getRGB (x-1, y)==0 || im.getRGB (x+1, y)==0 || im.getRGB (x, y-1)==0 || im.getRGB (x, y+1)==0)) 
                {
                    if (xMin <= x && x < xMax && yMin <= y && y < yMax) {
                        res [y-yMin][x-xMin] = 1;
                    }
                    // Boundary points are stored relative to the window so their distance to a
                    // window cell can be taken directly, even when they lie outside the window.
                    e.add (new XYPair (x-xMin, y-yMin));
                } else if (im.getRGB (x, y)!=0 && xMin <= x && x < xMax && yMin <= y && y < yMax) {
                    res [y-yMin][x-xMin] = 0;
                } else if (xMin <= x && x < xMax && yMin <= y && y < yMax) {
                    res [y-yMin][x-xMin] = -1;
                }
                // One step per image pixel, the first term of estimateGetSmallestDistProgress.
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);    
            }
        }
        
        // do a cone to each point and find the min distance        
        double tmp;
            
        // Every non-zero image has at least one boundary pixel, so any cell still 0 here gets a
        // value of at least 1.
        for (int i = 0; i < yMax-yMin; i++) {
            for (int j = 0; j < xMax-xMin; j++) {
                if (res [i][j] == 0) {
                    for (int k = 0; k < e.size (); k++) {
                        XYPair xy = (XYPair) e.elementAt (k);
                        // A boundary point 3 columns and 4 rows away gives 9 + 16 + 1 = 26.
                        tmp = (xy.x-j)*(xy.x-j) + (xy.y-i)*(xy.y-i) + 1;
                        // The res == 0 test lets the first boundary point set the value; after
                        // that only smaller values replace it.
                        if (res [i][j] == 0 || res [i][j] > tmp) res [i][j] = tmp;
                    } 
                    // One step per interior cell; boundary and zero cells are not counted, so
                    // progress can end below the estimate's window-area term.
                    prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);    
                }
            }
        }            
        
        return res;
    }
    
    /**
     * A first pass over the whole image plus one step per window cell.
     */
    private static int estimateGetSmallestDistProgress (BufferedImage im, int xMin, int xMax, int yMin, int yMax)
    {
        return im.getWidth () * im.getHeight () + (yMax - yMin) * (xMax - xMin);
    }
    
    /**
     * Same count with the size given as a Dimension, so it can be used before the warp exists.
     */
    private static int estimateGetSmallestDistProgress (Dimension d, int xMin, int xMax, int yMin, int yMax)
    {
        return (d.width * d.height) + (yMax - yMin) * (xMax - xMin);
    }
    
    /**
     * Bilinear interpolation of img at (x, y) from the pixels at columns x1, x2 and rows y1, y2,
     * mixing alpha, red, green and blue separately; it returns 0 when any of the four lies outside
     * img. Callers pass x2 = x1 + 1 and y2 = y1 + 1, so the weights reduce to fractional parts: x
     * = 3.25 with x1 = 3 gives weightx = 1 − 0.75 = 0.25, a quarter of the weight going to column
     * x2.
     */
    public static int biInt (BufferedImage img, int x1, int x2, int y1, int y2, double x, double y)
    {
        int w = img.getWidth ();
        int h = img.getHeight ();
        if (x1<0 || y1<0 || x2>=w || y2>=h) return 0;

        double weightx = 1 - (x2 - x) / (x2 - x1);
        double weighty = 1 - (y2 - y) / (y2 - y1);

        // a and b lie on row y2, c and d on row y1; b and d lie in column x2.
        int pixela = img.getRGB (x1, y2);
        int pixelb = img.getRGB (x2, y2);
        int pixelc = img.getRGB (x1, y1);
        int pixeld = img.getRGB (x2, y1);

        int alphaa = (pixela>>24) & 0xFF;
        int reda = (pixela>>16) & 0xFF;
        int greena = (pixela>>8) & 0xFF;
        int bluea = pixela & 0xFF;

        int alphab = (pixelb>>24) & 0xFF;
        int redb = (pixelb>>16) & 0xFF;
        int greenb = (pixelb>>8) & 0xFF;
        int blueb = pixelb & 0xFF;

        int alphac = (pixelc>>24) & 0xFF;
        int redc = (pixelc>>16) & 0xFF;
        int greenc = (pixelc>>8) & 0xFF;
        int bluec = pixelc & 0xFF;

        int alphad = (pixeld>>24) & 0xFF;
        int redd = (pixeld>>16) & 0xFF;
        int greend = (pixeld>>8) & 0xFF;
        int blued = pixeld & 0xFF;

        // Each corner gets the product of its two axis weights, and the four products sum to 1, so
        // each channel stays within 0..255 when both weights lie in 0..1.
        int alphaxy = (int) (
                weighty * weightx * alphab 
            +   weighty * (1-weightx) * alphaa
            +   (1-weighty) * weightx * alphad
            +   (1-weighty) * (1-weightx) * alphac);
        int redxy = (int) (
                weighty * weightx * redb 
            +   weighty * (1-weightx) * reda
            +   (1-weighty) * weightx * redd
            +   (1-weighty) * (1-weightx) * redc);
        int greenxy = (int) (
                weighty * weightx * greenb 
            +   weighty * (1-weightx) * greena
            +   (1-weighty) * weightx * greend
            +   (1-weighty) * (1-weightx) * greenc);
        int bluexy = (int) (
                weighty * weightx * blueb
            +   weighty * (1-weightx) * bluea
            +   (1-weighty) * weightx * blued
            +   (1-weighty) * (1-weightx) * bluec);

        return (alphaxy << 24) + (redxy << 16) + (greenxy << 8) + bluexy;
    }
    
    /**
     * Returns a new ARGB image that keeps only the named channel for "red", "green" or "blue" and
     * zeroes the other two, with alpha kept; any other non-null string copies the pixels
     * unchanged. colour must not be null, since equals is called on it.
     */
    public static BufferedImage imageSeperation (BufferedImage bimg, String colour)
    {
        args.clear ();
        args.put ("bimg", bimg);
        args.put ("colour", colour);

        if (prog.getSetCurrentProgress (-1) > 0) return imageSeperation ();
        
        prog.getSetCurrentProgress (1);
        
        int total = estimateImageSeparationProgress (bimg);
        
        Thread t = new Thread (new Runnable ()
        { 
            public void run ()
            { 
                result = imageSeperation (); 
                prog.getSetCurrentProgress (0);
            }
        }); t.start ();
        Dialogs.showProgressBar (prog, total);
        
        return (BufferedImage) result;
    }
    
    private static BufferedImage imageSeperation ()
    {
        BufferedImage img = (BufferedImage) args.get ("bimg");
        String colour = (String) args.get ("colour");
        
        BufferedImage bimg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int w = bimg.getWidth(null);
        int h = bimg.getHeight(null);
        
        int pixel;
        
        for (int x = 0; x < w; x++)
        {
            for (int y = 0; y < h; y++)
            {
                pixel = img.getRGB(x,y); 
                
                int alpha = (pixel>>24) & 0xff;
                int red = (pixel>>16) & 0xff;
                int green = (pixel>>8) & 0xff;
                int blue = (pixel) & 0xff;
                
                if (colour.equals("red"))
                {
                    green = 0;
                    blue = 0;
                }
                else if (colour.equals("green"))
                {
                    red = 0;
                    blue = 0;
                }
                else if (colour.equals("blue"))
                {
                    red = 0;
                    green = 0;
                }
                
                pixel = (alpha << 24) + (red << 16) + (green << 8) + (blue);
                
                bimg.setRGB(x,y,pixel);
                
                // One step per pixel, matching estimateImageSeparationProgress.
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);
            }
        }  
        
        return bimg;
    }
    
    public static int estimateImageSeparationProgress (BufferedImage bimg)
    {
        return bimg.getHeight () * bimg.getWidth ();
    }
    
    /**
     * Returns a new ARGB image in which each pixel's red, green and blue become one weighted grey
     * value, with alpha kept; getLoG and getGradient call it from their workers and so take the
     * inline path.
     */
    public static BufferedImage convertGreyscale (BufferedImage bimg)
    {
        args.clear ();
        args.put ("bimg", bimg);

        if (prog.getSetCurrentProgress (-1) > 0) return convertGreyscale ();
        
        prog.getSetCurrentProgress (1);
        
        int total = estimateConvertGreyscaleProgress (bimg);
        
        Thread t = new Thread (new Runnable ()
        { 
            public void run () 
            { 
                result = convertGreyscale (); 
                prog.getSetCurrentProgress (0);
            }
        }); t.start ();
        
        Dialogs.showProgressBar (prog, total);
        return (BufferedImage) result;
    }
    
    /**
     * Public, but it takes its input from args, so it converts whatever image the latest call
     * stored under "bimg".
     */
    public static BufferedImage convertGreyscale ()
    {
        BufferedImage img = (BufferedImage) args.get ("bimg");
        
        BufferedImage bimg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int w = bimg.getWidth(null);
        int h = bimg.getHeight(null);
        
        int pixel;
        
        for (int x = 0; x < w; x++)
        {
            for (int y = 0; y < h; y++)
            {
                pixel = img.getRGB(x,y); 
                
                int alpha = (pixel>>24) & 0xff;
                int red = (pixel>>16) & 0xff;
                int green = (pixel>>8) & 0xff;
                int blue = (pixel) & 0xff;
                
                // The weights sum to 1, so grey stays within 0..255: red 200, green 100, blue 50
                // give 100 + 30 + 10 = 140.
                double greyscale = (red * 0.5) + (green * 0.3) + (blue * 0.2);
                
                red = (int) greyscale;
                green = (int) greyscale;
                blue = (int) greyscale;
                
                pixel = (alpha << 24) + (red << 16) + (green << 8) + (blue);
                
                bimg.setRGB(x,y,pixel);
                
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);
            }
        }  
        
        return bimg;
    }
    
    public static int estimateConvertGreyscaleProgress (BufferedImage bimg)
    {
        return bimg.getWidth () * bimg.getHeight ();
    }
    
    /**
     * Blurs img with a normalised Gaussian mask about six sigma wide and asks for sigma in a
     * dialog when a negative value is passed; cancelling the dialog returns null.
     */
    public static BufferedImage getGaussian (Component frame, BufferedImage img, double sigma) 
    {
        args.clear ();
        
        String s;
        // Input that fails to parse asks again; any value that parses ends the loop, including a
        // negative one, which the worker then treats as too small to blur.
        while (sigma < 0) {
            s = (String) JOptionPane.showInputDialog (
                frame, 
                "Enter the sigma value to be\n used in the Gaussian mask:", 
                "Sigma", 
                JOptionPane.PLAIN_MESSAGE, 
                null, 
                null, 
                "1");
            if(s == null) return null;
            try {
                sigma = Double.parseDouble (s);
            } catch (Exception e) {
                continue;
            }
            break;
        }
        
        args.put ("img", img);
        args.put ("sigma", new Double (sigma));

        if (prog.getSetCurrentProgress (-1) > 0) return getGaussian ();
        
        prog.getSetCurrentProgress (1);
        
        int total = estimateGetGaussianProgress (img, sigma);
        
        Thread t = new Thread (new Runnable ()
        { 
            public void run () 
            { 
                result = getGaussian (); 
                prog.getSetCurrentProgress (0);
            }
        }); t.start ();
        Dialogs.showProgressBar (prog, total);
        
        return (BufferedImage) result;
    }
    
    private static BufferedImage getGaussian ()
    {
        BufferedImage img = (BufferedImage) args.get ("img");
        double sigma = ((Double) args.get ("sigma")).doubleValue ();
        
        BufferedImage gaus = new BufferedImage (
            img.getWidth (null), img.getHeight (null), 
            BufferedImage.TYPE_INT_ARGB);

        // The mask spans about three sigma on each side: sigma 1 gives 6, raised to 7 so the mask
        // has a centre cell. A size of 1 or less means no blur, and the image is copied as is.
        int size = (int) Math.ceil (sigma * 6);
        if (size <= 1) {
            gaus.createGraphics ().drawImage (img, 0, 0, null);
            return gaus;
        }
        if (size % 2 == 0) ++size;
        
        double mask[][] = new double[size][size];
        // The samples of a narrow Gaussian sum to more than 1, so the mask is divided by their
        // total to keep every channel within 0..255.
        double total = 0;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                // Column j and row i become offsets from the centre, with y growing upward; the
                // Gaussian is symmetric, so this sign choice does not change the mask.
                mask [i][j] = findGaussian (j - size/2, size/2 - i, sigma);
                total += mask [i][j];
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);    
            }
        }
        for (int i = 0; i < size; i++)
            for (int j = 0; j < size; j++)
                mask [i][j] /= total;
        
        double a,r,g,b;
        int pixel;
        
        for (int x = 0; x < img.getWidth(null); x++) {
            for (int y = 0; y < img.getHeight(null); y++) {

                a = r = g = b = 0;
                
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        // Neighbours beyond the edges are clamped to the nearest edge pixel, so
                        // border pixels are blurred with repeated edge values.
                        int ax = Math.max (0, Math.min (img.getWidth(null)-1, x + j - size/2));
                        int ay = Math.max (0, Math.min (img.getHeight(null)-1, y + i - size/2));
                        
                        pixel = img.getRGB (ax, ay);
                        
                        a += ((pixel>>24) & 0xff) * mask[i][j];
                        r += ((pixel>>16) & 0xff) * mask[i][j];
                        g += ((pixel>>8)  & 0xff) * mask[i][j];
                        b += ((pixel)     & 0xff) * mask[i][j];
                        
                        prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);    
                    }
                }
                
                // Each channel is truncated to an int, and with the normalised mask every sum
                // stays within 0..255.
                gaus.setRGB (x, y, ((int)a << 24) + ((int)r << 16) + ((int)g << 8) + ((int)b));
            }
        }
        return gaus;
    }
    
    /**
     * Mask cells plus one step per mask cell per pixel. For a size of 1 or less the worker copies
     * the image without counting steps, and this returns 2.
     */
    public static int estimateGetGaussianProgress (BufferedImage img, double sigma)
    {
        int size = (int) Math.ceil (sigma * 6);
        if (size <= 1) return 2;
        if (size % 2 == 0) ++size;
        return (size * size) + (img.getHeight () * img.getWidth () * size * size);
    }
    
    /**
     * Two-dimensional Gaussian density at integer offset (x, y); the leading factor cancels once
     * the mask is normalised.
     */
    private static double findGaussian (int x, int y, double sigma)
    {
        double t1 = 1 / (2 * Math.PI * sigma * sigma);
        double t2 = Math.exp (
            -(y*y + x*x) / (2 * sigma * sigma));
        return t1 * t2;
    }
    
    /**
     * Returns a height-by-width array of signed, unscaled Laplacian-of-Gaussian responses of img's
     * greyscale version, asking for sigma as getGaussian does; getZeroXings reads these signs.
     */
    public static double[][] getLoG (Component frame, BufferedImage img, double sigma)
    {
        String s;
        while (sigma < 0) {
            s = (String) JOptionPane.showInputDialog (
                frame, 
                "Enter the sigma value to be\n used in the Gaussian mask:", 
                "Sigma", 
                JOptionPane.PLAIN_MESSAGE, 
                null, 
                null, 
                "1");
            if(s == null) return null;
            try {
                sigma = Double.parseDouble (s);
            } catch (Exception e) {
                continue;
            }
            break;
        }

        args.clear ();
        args.put ("img", img);
        args.put ("sigma", new Double (sigma));

        if (prog.getSetCurrentProgress (-1) > 0) return getLoG ();

        prog.getSetCurrentProgress (1);

        int total = estimateGetLoGProgress (img, sigma);

        Thread t = new Thread (new Runnable ()
        { 
            public void run () 
            { 
                result = getLoG (); 
                prog.getSetCurrentProgress (0);
            }
        }); t.start ();
        Dialogs.showProgressBar (prog, total);

        return (double[][]) result;
    }

    private static double[][] getLoG ()
    {
        BufferedImage img = (BufferedImage) args.get ("img");
        double sigma = ((Double) args.get ("sigma")).doubleValue ();
        
        // The nested greyscale conversion runs inline and clears args, which is harmless because
        // img and sigma were read above.
        img = convertGreyscale (img);

        // 3 x 3 is the minimum size
        int size = (int) Math.ceil (sigma * 6);
        // Sigma 0.3 gives ceil(1.8) = 2, so size becomes 3 and sigma is reset to 0.5 to match it;
        // sigma 1.2 gives 8, raised to 9.
        if (size < 3) {
            size = 3; sigma = size / 6.0;
        } else if (size%2 == 0) {
            ++size;
        }

        double[][] mask = new double[size][size];
        
        // Unlike the Gaussian mask this one is not normalised; Laplacian-of-Gaussian cells sum to
        // about zero, so flat regions give responses near 0.
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                mask [i][j] = findLoG (j - size/2, size/2 - i, sigma);
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);    
            }
        }

        int pixel;
        double alpha;

        double[][] log = new double [img.getHeight (null)][img.getWidth (null)];
        for (int x = 0; x < img.getWidth (null); x++) {
            for (int y = 0; y < img.getHeight (null); y++) {
                log [y][x] = 0;
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        int ax = Math.max (0, Math.min (img.getWidth(null)-1, x + j - size/2));
                        int ay = Math.max (0, Math.min (img.getHeight(null)-1, y + i - size/2));

                        pixel = img.getRGB (ax, ay);

                        // After greyscale conversion the low byte holds the grey value; scaling it
                        // by alpha makes transparent pixels count as dark.
                        alpha = ((pixel>>24) & 0xff);

                        log [y][x] += mask[i][j] * (alpha / 255.) * (pixel & 0xff);
                                        
                        prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);    
                    }
                }
            }
        }
        
        return log;
    }
    
    /**
     * Counts the greyscale pass, the mask cells and the convolution, using the worker's size rule.
     */
    public static int estimateGetLoGProgress (BufferedImage img, double sigma)
    {
        int size = (int) Math.ceil (sigma * 6);
        if (size < 3) {
            size = 3; sigma = size / 6.0;
        } else if (size%2 == 0) {
            ++size;
        }
        return 
            estimateConvertGreyscaleProgress (img) + 
            (size * size) + 
            (img.getHeight () * img.getWidth () * size * size);
    }
    
    /**
     * Negative at the centre, where findLoG(0, 0, 1) = −1/π ≈ −0.318; t2 changes sign where x² +
     * y² = 2 sigma².
     */
    private static double findLoG (int x, int y, double sigma)
    {
        double t3 = Math.exp (-(x*x  + y*y) / (2 * sigma*sigma));
        double t2 = 1 - (x*x + y*y) / (2 * sigma*sigma);
        double t1 = -1 / (Math.PI * Math.pow (sigma, 4));
        return t1 * t2 * t3;
    }
    
    /**
     * Returns a height-by-width int array that is 255 at zero crossings of the
     * Laplacian-of-Gaussian response and 0 elsewhere, asking for sigma as getLoG does.
     */
    public static int[][] getZeroXings (Component frame, BufferedImage img, double sigma)
    {
        String s;
        while (sigma < 0) {
            s = (String) JOptionPane.showInputDialog (
                frame, 
                "Enter the sigma value to be\n used in the Gaussian mask:", 
                "Sigma", 
                JOptionPane.PLAIN_MESSAGE, 
                null, 
                null, 
                "1");
            if(s == null) return null;
            try {
                sigma = Double.parseDouble (s);
            } catch (Exception e) {
                continue;
            }
            break;
        }

        args.clear ();
        args.put ("img", img);
        args.put ("sigma", new Double (sigma));

        if (prog.getSetCurrentProgress (-1) > 0) return getZeroXings ();

        prog.getSetCurrentProgress (1);

        int total = estimateGetZeroXingsProgress (img, sigma);

        Thread t = new Thread (new Runnable ()
        { 
            public void run () 
            { 
                result = getZeroXings (); 
                prog.getSetCurrentProgress (0);
            }
        }); t.start ();
        Dialogs.showProgressBar (prog, total);

        return (int[][]) result;
    }
    
    private static int[][] getZeroXings ()
    {
        BufferedImage img = (BufferedImage) args.get ("img");
        double sigma = ((Double) args.get ("sigma")).doubleValue ();
        
        // With a non-negative sigma the nested getLoG skips its dialog and runs inline; img needs
        // at least one row, since the width is read from log[0].
        double[][] log = getLoG (null, img, sigma);
                 
        int[][] zx = new int [log.length][log [0].length];
        
        // Counts one step per cell, the first of the two width × height terms in
        // estimateGetZeroXingsProgress.
        for (int i = 0; i < log.length; i++) {
            for (int j = 0; j < log [0].length; j++) {
                zx [i][j] = 0;
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);           
            }
        }
        
        // Each cell is compared with the cell below it and the cell to its right, where there is
        // one. A sign change marks whichever of the pair lies closer to zero. Exact zeros never
        // count, because the tests are strict.
        for (int i = 0; i < log.length; i++) {
            // The second pass supplies the other width × height term, one step per cell.
            for (int j = 0; j < log [0].length; j++) {
                if (i + 1 < log.length &&
                    ((log [i][j] > 0 && log [i+1][j] < 0) ||
                     (log [i][j] < 0 && log [i+1][j] > 0))) 
                {
                    // A value of 3 above −1 marks the lower cell, the one nearer zero; when the
                    // magnitudes are equal the current cell is marked.
                    if (Math.abs (log [i][j]) > Math.abs (log [i+1][j])) {
                        zx [i+1][j] = 255;
                    } else {
                        zx [i][j] = 255;
                    }
                }
                if (j + 1 < log [0].length &&
                    ((log [i][j] > 0 && log [i][j+1] < 0) ||
                     (log [i][j] < 0 && log [i][j+1] > 0))) 
                {
                    if (Math.abs (log [i][j]) > Math.abs (log [i][j+1])) {
                        zx [i][j+1] = 255;
                    } else {
                        zx [i][j] = 255;
                    }
                }
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);              
            }
        }
        return zx;
    }
    
    /**
     * The LoG steps plus the two passes over its result.
     */
    public static int estimateGetZeroXingsProgress (BufferedImage img, double sigma)
    {
        return 
            estimateGetLoGProgress (img, sigma) + 
            (2 * img.getWidth () * img.getHeight ());
    }
    
    
    /**
     * Returns, for each pixel of bi's greyscale version, a GradVector built from 3×3
     * Sobel-weighted differences, with neighbours clamped at the edges.
     */
    public static GradVector[][] getGradient (BufferedImage bi)
    {
        args.clear ();
        args.put ("bi", bi);

        if (prog.getSetCurrentProgress (-1) > 0) return getGradient ();
        
        prog.getSetCurrentProgress (1);

        int total = estimateGetGradientProgress (bi);

        Thread t = new Thread (new Runnable ()
        { 
            public void run () 
            { 
                result = getGradient (); 
                prog.getSetCurrentProgress (0);
            }
        }); t.start ();
        Dialogs.showProgressBar (prog, total);
        
        return (GradVector[][]) result;
    }
    
    private static GradVector[][] getGradient ()
    {
        BufferedImage bi = (BufferedImage) args.get ("bi");
    
        int w = bi.getWidth (null);
        int h = bi.getHeight (null);
        // Sized from the original image, whose dimensions the greyscale copy keeps.
        GradVector grad [][] = new GradVector [h][w];
        
        // The inline nested call clears args, which does no harm because bi was read first.
        bi = convertGreyscale (bi);
        
        int pr, pc;
        
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
            
                // Right column minus left column, weighted 1, 2, 1, reading only the low byte,
                // which after conversion is the grey value; a left column of 0 and a right column
                // of 255 give pr = 255 + 2·255 + 255 = 1020.
                pr = (
                    - (bi.getRGB (Math.max (j-1, 0), Math.max (0, i-1)) & 0xff) - 
                    2 * (bi.getRGB (Math.max (j-1, 0), i) & 0xff) - 
                    (bi.getRGB (Math.max (j-1, 0), Math.min (i+1, h-1)) & 0xff) + 
                      (bi.getRGB (Math.min (j+1, w-1), Math.max (0, i-1)) & 0xff) + 
                    2 * (bi.getRGB (Math.min (j+1, w-1), i) & 0xff) + 
                      (bi.getRGB (Math.min (j+1, w-1), Math.min (i+1, h-1)) & 0xff)
                );
                
                // The row above counts positive and the row below negative, so pc grows where the
                // image gets brighter upward.
                pc = (
                    - (bi.getRGB (Math.max (0, j-1), Math.min (i+1, h-1)) & 0xff) - 
                    2 * (bi.getRGB (j, Math.min (i+1, h-1)) & 0xff) - 
                      (bi.getRGB (Math.min (j+1, w-1), Math.min (i+1, h-1)) & 0xff) + 
                      (bi.getRGB (Math.max (0, j-1), Math.max (0, i-1)) & 0xff) + 
                    2 * (bi.getRGB (j, Math.max (0, i-1)) & 0xff) + 
                      (bi.getRGB (Math.min (j+1, w-1), Math.max (0, i-1)) & 0xff)
                );

                grad [i][j] = new GradVector (pr, pc, true);
                
                prog.getSetCurrentProgress (prog.getSetCurrentProgress(-1)+1);              
            }
        }
        return grad;
    }
    
    /**
     * The greyscale pass plus one step per pixel.
     */
    public static int estimateGetGradientProgress (BufferedImage img)
    {
        return estimateConvertGreyscaleProgress (img) + (img.getHeight () * img.getWidth ());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

import javax.swing.JCheckBox;

import org.junit.Test;

public class MosaicTest extends LafTestCase {

    /** 60x40, red growing to the right and green downwards. */
    static BufferedImage scene() {
        BufferedImage im = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 60; x++)
                im.setRGB(x, y, 0xff000064 | 4 * x << 16 | 6 * y << 8);
        return im;
    }

    static BufferedImage crop(int x) {
        BufferedImage im = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        im.createGraphics().drawImage(scene().getSubimage(x, 0, 40, 40), 0, 0, null);
        return im;
    }

    /**
     * Opens the left crop, starts the Mosaic dialog on it, adds the right crop and puts each pair
     * of points on the same spot of the scene.
     */
    static MosaicTargetPanel prepare(CountDownLatch[] done) throws Exception {
        open(crop(0));
        done[0] = menuLater("Tools", "Mosaic Image");
        MosaicTargetPanel mtp = (MosaicTargetPanel) ((javax.swing.JDialog) window("Mosaic")).getContentPane();
        CountDownLatch added = press(mtp, "Add Image To Mosaic");
        approveFile(png(crop(20)));
        await(added);
        WarpSourcePanel source = onEdt(() -> mtp.mosaicSource);
        // the right crop's right points move onto its column 16, the scene's column 36
        drag(source, 36, 3, 16, 3);
        drag(source, 36, 36, 16, 36);
        // the left crop's left points move onto its column 23, the right crop's column 3
        ImagePanel target = onEdt(() -> find(mtp, ImagePanel.class, null));
        drag(target, 3, 3, 23, 3);
        drag(target, 3, 36, 23, 36);
        return mtp;
    }

    /** Presses Do Mosaic and answers the features dialog with the three boxes set to on. */
    static void doMosaic(MosaicTargetPanel mtp, boolean on, String button) throws Exception {
        CountDownLatch stitched = press(mtp, "Do Mosaic");
        Window w = window("Mosaic features");
        edt(() -> {
            for (String box : new String[] {"Optimise the control points", "Blend the overlap", "Bilinear interpolation"})
                find(w, JCheckBox.class, box).setSelected(on);
        });
        await(press(w, button));
        await(stitched);
    }

    static BufferedImage result(MosaicTargetPanel mtp, CountDownLatch done) throws Exception {
        await(press(mtp, "OK"));
        await(done);
        return ((ImagePanel) frame("Mosaic result").getContentPane()).getImage();
    }

    @Test
    public void mosaicStitchesTwoCropsBackIntoTheScene() throws Exception {
        CountDownLatch[] done = new CountDownLatch[1];
        MosaicTargetPanel mtp = prepare(done);
        doMosaic(mtp, false, "OK");
        assertPixels(scene(), result(mtp, done[0]));
    }

    @Test
    public void mosaicWithAllFeaturesMatchesTheScene() throws Exception {
        CountDownLatch[] done = new CountDownLatch[1];
        MosaicTargetPanel mtp = prepare(done);
        doMosaic(mtp, true, "OK");
        BufferedImage im = result(mtp, done[0]);
        BufferedImage scene = scene();
        assertEquals(60, im.getWidth());
        assertEquals(40, im.getHeight());
        // bilinear sampling leaves the last row and column of the added image out
        for (int y = 0; y < 39; y++)
            for (int x = 0; x < 59; x++)
                for (int shift = 0; shift < 32; shift += 8)
                    assertEquals("pixel " + x + "," + y, scene.getRGB(x, y) >> shift & 0xff,
                            im.getRGB(x, y) >> shift & 0xff, 2);
    }

    @Test
    public void cancelInTheFeaturesDialogLeavesTheImageAndCancelOpensNothing() throws Exception {
        CountDownLatch[] done = new CountDownLatch[1];
        MosaicTargetPanel mtp = prepare(done);
        doMosaic(mtp, false, "Cancel");
        assertPixels(crop(0), mtp.getImage());
        await(press(mtp, "Cancel"));
        await(done[0]);
        assertEquals(1, frames());
        assertTrue(frame("Mosaic result") == null);
    }
}

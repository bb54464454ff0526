/*
 * Exercises the warp tool end to end on an image that is half red and half blue. Each test drags a
 * corner of the warp panel, answers the "Apply the warp?" prompt, and then checks the pixels and
 * the panel state. A separate test checks TextureMap on four point pairs and on a set with
 * coincident points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

import javax.swing.JInternalFrame;

import org.junit.Test;

public class WarpTest extends LafTestCase {
    static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /** 20x20, left half red, right half blue. */
    static BufferedImage twoColours() {
        BufferedImage im = image(20, 20, RED);
        fill(im, 10, 0, 20, 20, BLUE);
        return im;
    }

    /** Opens im, starts the warp and drags its top left corner to (8,8). */
    static WarpTargetPanel warpCorner(BufferedImage im) throws Exception {
        open(im);
        menu("Edit", "Transform", "Warp Image");
        WarpTargetPanel p = (WarpTargetPanel) panel();
        // The drag starts at the panel's origin, so it moves the image's top-left corner.
        drag(p, 0, 0, 4, 4);
        return p;
    }

    static void answer(CountDownLatch asked, String button) throws Exception {
        Window w = window("Select an Option");
        // The prompt's title and message are checked before pressing, and then the action that
        // raised it is awaited.
        assertEquals("Apply the warp?", message(w));
        await(press(w, button));
        await(asked);
    }

    @Test
    public void warpShowsTheDraggedCornerAtOnceAndYesPaintsIt() throws Exception {
        WarpTargetPanel p = warpCorner(twoColours());
        Robot robot = new Robot();
        robot.waitForIdle();
        Rectangle r = onEdt(() -> new Rectangle(p.getLocationOnScreen(), p.getSize()));
        // This capture is taken before any prompt appears, so the dragged corner must already be
        // drawn on screen.
        assertNotEquals(RED, robot.createScreenCapture(r).getRGB(1, 1));

        // A double click inside the panel raises the prompt.
        answer(mouseLater(p, MouseEvent.MOUSE_CLICKED, 15, 15, 2), "Yes");
        BufferedImage im = panel().getImage();
        // Zero, meaning fully transparent, is left where the moved corner no longer covers the
        // image. Everywhere else the two halves keep their colours.
        assertEquals(0, im.getRGB(1, 1));
        assertEquals(RED, im.getRGB(6, 6));
        assertEquals(RED, im.getRGB(6, 10));
        assertEquals(RED, im.getRGB(2, 17));
        assertEquals(BLUE, im.getRGB(17, 3));
        assertEquals(BLUE, im.getRGB(16, 16));
        assertTrue(onEdt(() -> laf.active));

        // Enter in the frame afterwards no longer asks, so the warp is not done over again
        JInternalFrame f = onEdt(() -> laf.desktop.getSelectedFrame());
        later(() -> f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                KeyEvent.VK_ENTER, '\n')));
        assertFalse(showing("Select an Option"));
        assertSame(im, panel().getImage());
    }

    @Test
    public void cancelKeepsTheWarpAndNoPutsTheOriginalBack() throws Exception {
        WarpTargetPanel p = warpCorner(twoColours());
        answer(mouseLater(p, MouseEvent.MOUSE_CLICKED, 15, 15, 2), "Cancel");
        // Cancel leaves the warp panel in place with the warp still pending.
        assertEquals(p, panel());
        // the tool bar asks a pending warp to finish first
        answer(toolLater(1), "No");
        // No puts the original pixels back and returns the panel to the select state.
        assertPixels(twoColours(), panel().getImage());
        assertEquals(ImagePanel.SELECT, panel().getState());
    }

    @Test
    public void textureMapTakesEachPointOntoItsPartner() {
        // Four texture points are paired with the corners of a 50x40 rectangle. Each corner must
        // map back to its own point within 1e-9.
        double[] uv = {10, 5, 90, 12, 80, 70, 3, 60};
        double[] xy = {0, 0, 49, 0, 49, 39, 0, 39};
        TextureMap tm = new TextureMap(uv[0], uv[1], uv[2], uv[3], uv[4], uv[5], uv[6], uv[7],
                xy[0], xy[1], xy[2], xy[3], xy[4], xy[5], xy[6], xy[7]);
        for (int i = 0; i < 8; i += 2) {
            assertEquals(uv[i], tm.texU(xy[i], xy[i + 1]), 1e-9);
            assertEquals(uv[i + 1], tm.texV(xy[i], xy[i + 1]), 1e-9);
        }
        try {
            // Here the first two target points are both (0,0), and the constructor must refuse
            // them with IllegalArgumentException.
            new TextureMap(0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 0, 0, 10, 10, 0, 10);
            assertTrue("coincident points gave a map", false);
        } catch (IllegalArgumentException e) {
        }
    }
}

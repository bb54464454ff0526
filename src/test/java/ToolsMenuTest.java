/*
 * Runs the Tools menu filters on small synthetic images and checks the exact pixels they leave,
 * either in the open panel or in the new frames some filters open. A filter that takes a sigma is
 * started with menuLater, given its value through the sigma prompt, and then awaited. The impulse
 * image shows a filter's kernel directly. The step image gives two edges of known height for the
 * gradient tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ToolsMenuTest extends LafTestCase {

    /** A 9x9 black image with one white pixel in the middle. */
    static BufferedImage impulse() {
        BufferedImage im = image(9, 9, 0xff000000);
        im.setRGB(4, 4, 0xffffffff);
        return im;
    }

    /** Columns 0-2 black, 3-5 grey 120, 6-8 white: two vertical steps of different height. */
    static BufferedImage steps() {
        BufferedImage im = image(9, 4, 0xff000000);
        fill(im, 3, 0, 6, 4, 0xff787878);
        fill(im, 6, 0, 9, 4, 0xffffffff);
        return im;
    }

    /**
     * Each column x must be the opaque grey greys[x] in every row, with that grey repeated in all
     * three colour bytes.
     */
    static void assertColumns(BufferedImage im, int... greys) {
        for (int y = 0; y < im.getHeight(); y++)
            for (int x = 0; x < im.getWidth(); x++)
                assertEquals("pixel " + x + "," + y, 0xff000000 | greys[x] * 0x010101, im.getRGB(x, y));
    }

    static void applyWithSigma(String item) throws Exception {
        CountDownLatch done = menuLater("Tools", item);
        // The menu action is awaited only after the sigma has been entered, because the prompt has
        // to be answered first.
        sigma("1");
        await(done);
    }

    @Test
    public void greyscaleImage() throws Exception {
        ImagePanel p = open(image(3, 2, 0xff0ac864));
        menu("Tools", "Greyscale Image");
        assertPixels(image(3, 2, 0xff555555), p.getImage());
    }

    @Test
    public void filtersWorkOnTheSelection() throws Exception {
        ImagePanel p = open(image(8, 8, 0xffc86432));
        tool(1);
        // This selects the rectangle from (2,3) to (6,6). Both filters may change only that part,
        // and since the selected patch is flat its gradient is zero, so it turns black.
        drag(p, 2, 3, 6, 6);
        menu("Tools", "Greyscale Image");
        BufferedImage expected = image(8, 8, 0xffc86432);
        fill(expected, 2, 3, 6, 6, 0xff8c8c8c);
        assertPixels(expected, p.getImage());
        menu("Tools", "Image Gradient Magnitude");
        fill(expected, 2, 3, 6, 6, 0xff000000);
        assertPixels(expected, p.getImage());
    }

    @Test
    public void imageChannelSeperationOpensThreeFrames() throws Exception {
        open(image(2, 2, 0xff112233));
        menu("Tools", "Image Channel Seperation");
        String[] names = {"Red", "Green", "Blue"};
        // 0x112233 splits into one frame per channel, and each frame keeps only its own byte.
        int[] colours = {0xff110000, 0xff002200, 0xff000033};
        for (int i = 0; i < 3; i++) {
            ImagePanel p = (ImagePanel) frame("Image Channel Seperation: " + names[i]).getContentPane();
            assertPixels(image(2, 2, colours[i]), p.getImage());
        }
    }

    @Test
    public void gaussianSmoothingBlursWithTheSigmaGiven() throws Exception {
        ImagePanel p = open(impulse());
        applyWithSigma("Gaussian Smoothing");
        // 255 / (2 pi) at the centre, 255 exp(-1/2) / (2 pi) beside it
        assertEquals(0x282828, p.getImage().getRGB(4, 4) & 0xffffff);
        // Both values are truncated rather than rounded: 40.6 becomes 40 (0x28) and 24.6 becomes
        // 24 (0x18).
        assertEquals(0x181818, p.getImage().getRGB(5, 4) & 0xffffff);
        assertEquals(0, p.getImage().getRGB(0, 0) & 0xffffff);
    }

    @Test
    public void gaussianWithASmallSigmaKeepsABrightImageInRange() throws Exception {
        ImagePanel p = open(image(3, 3, 0xffc8e6ff));
        CountDownLatch done = menuLater("Tools", "Gaussian Smoothing");
        sigma("0.3");
        await(done);
        // the mask's weights add up to one, so a flat image stays flat, give or take the truncation
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 3; x++)
                for (int shift = 0; shift < 32; shift += 8)
                    assertEquals("pixel " + x + "," + y, 0xffc8e6ff >>> shift & 0xff,
                            p.getImage().getRGB(x, y) >>> shift & 0xff, 1);
    }

    @Test
    public void sigmaPromptAsksAgainOnTextAndCancelChangesNothing() throws Exception {
        BufferedImage im = impulse();
        ImagePanel p = open(im);
        BufferedImage before = p.getImage();
        CountDownLatch done = menuLater("Tools", "Gaussian Smoothing");
        // Text that is not a number brings the Sigma prompt back. Cancelling it must leave the
        // very same image object in place and keep the menu bar's first menu enabled.
        sigma("abc");
        Window w = window("Sigma");
        await(press(w, "Cancel"));
        await(done);
        assertSame(before, p.getImage());
        assertPixels(im, p.getImage());
        assertTrue(onEdt(() -> laf.getJMenuBar().getComponent(0).isEnabled()));
    }

    @Test
    public void laplacianOfGaussianScalesTheResponseAround128() throws Exception {
        ImagePanel p = open(impulse());
        applyWithSigma("Laplacian of Gaussian");
        BufferedImage log = p.getImage();
        // The impulse centre maps to 1 and a direct neighbour to 0x59. A diagonal neighbour and
        // the flat far corner both map to 128, the value for a zero response.
        assertEquals(0xff010101, log.getRGB(4, 4));
        assertEquals(0xff595959, log.getRGB(5, 4));
        assertEquals(0xff808080, log.getRGB(5, 5));
        assertEquals(0xff808080, log.getRGB(0, 0));
    }

    @Test
    public void edgesMarkTheZeroCrossings() throws Exception {
        ImagePanel p = open(impulse());
        applyWithSigma("Edges");
        BufferedImage expected = image(9, 9, 0xff000000);
        // Only the four pixels two steps left, right, up and down from the impulse are marked
        // white. The diagonals stay black.
        expected.setRGB(2, 4, 0xffffffff);
        expected.setRGB(6, 4, 0xffffffff);
        expected.setRGB(4, 2, 0xffffffff);
        expected.setRGB(4, 6, 0xffffffff);
        assertPixels(expected, p.getImage());
    }

    @Test
    public void imageGradientOpensHorizontalAndVerticalComponents() throws Exception {
        open(steps());
        menu("Tools", "Image Gradient");
        BufferedImage hor = ((ImagePanel) frame("Horizontal Gradient Components").getContentPane()).getImage();
        BufferedImage vert = ((ImagePanel) frame("Vertical Gradient Components").getContentPane()).getImage();
        // Sobel gives 480 at the first step and 540 at the second: 480 / 540 * 127 + 128 = 240
        assertColumns(hor, 128, 128, 240, 240, 128, 255, 255, 128, 128);
        // Every column is constant down its height, so the vertical component is the zero value,
        // 128, everywhere.
        assertColumns(vert, 128, 128, 128, 128, 128, 128, 128, 128, 128);
    }

    @Test
    public void imageGradientMagnitude() throws Exception {
        ImagePanel p = open(steps());
        menu("Tools", "Image Gradient Magnitude");
        // The larger step, 540, maps to 255, so the first step gives 480 / 540 * 255 = 226.7,
        // which is truncated to 226. The flat columns stay 0.
        assertColumns(p.getImage(), 0, 0, 226, 226, 0, 255, 255, 0, 0);
    }
}

/*
 * Drives the scissors tool on a white image with a dark square, then checks the resulting
 * selection, the clipboard copy and the wire, which is painted into an off-screen image. The first
 * click opens the Sigma prompt. Each later seed is a pointer move followed by a click, and a
 * double click on the last seed closes the outline. A separate test uses Heap on its own and
 * checks that removals and re-enqueues still leave dequeues in ascending cost order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ScissorTest extends LafTestCase {
    static final int DARK = 0xff202020;

    /** 60x60 white with a dark square over columns and rows 20 to 39. */
    static BufferedImage square() {
        BufferedImage im = image(60, 60, 0xffffffff);
        fill(im, 20, 20, 40, 40, DARK);
        return im;
    }

    static void click(ImagePanel p, int x, int y, int clicks) throws Exception {
        // The move comes before the click. In the flat-image test, a move alone is enough to draw
        // the wire to the pointer.
        mouse(p, MouseEvent.MOUSE_MOVED, x, y, 0);
        mouse(p, MouseEvent.MOUSE_CLICKED, x, y, clicks);
    }

    /** Opens the square, takes the scissors and clicks the first seed with sigma 1. */
    static ImagePanel start(int x, int y) throws Exception {
        ImagePanel p = open(square());
        tool(2);
        // This first click brings up the Sigma prompt, so its latch is awaited only after OK has
        // been pressed there.
        CountDownLatch done = mouseLater(p, MouseEvent.MOUSE_CLICKED, x, y, 1);
        await(press(window("Sigma"), "OK"));
        await(done);
        return p;
    }

    static BufferedImage shown(ImagePanel p) throws Exception {
        return onEdt(() -> {
            // Painting the panel into an ARGB image of its own size lets the tests read the red
            // wire pixels directly.
            BufferedImage im = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_ARGB);
            p.paint(im.getGraphics());
            return im;
        });
    }

    @Test
    public void scissorsCutTheSquareOutAlongItsEdges() throws Exception {
        ImagePanel p = start(22, 22);
        click(p, 37, 22, 1);
        click(p, 37, 37, 1);
        click(p, 22, 37, 1);
        // A double click on the last corner closes the outline. The selection may be one or two
        // pixels larger than the square.
        click(p, 22, 37, 2);
        BufferedImage sel = p.getSelection();
        int x = p.getSelectionX(), y = p.getSelectionY();
        assertTrue("origin " + x + "," + y, x >= 19 && x <= 20 && y >= 19 && y <= 20);
        assertTrue("size " + sel.getWidth() + "x" + sel.getHeight(), sel.getWidth() >= 20 && sel.getWidth() <= 22
                && sel.getHeight() >= 20 && sel.getHeight() <= 22);
        menu("Edit", "Copy");
        // the zero crossings round the corners off; the rest of the square is copied, nothing else
        BufferedImage copied = laf.getClipboard();
        int dark = 0;
        for (int i = 0; i < copied.getHeight(); i++)
            for (int j = 0; j < copied.getWidth(); j++) {
                int c = copied.getRGB(j, i);
                assertTrue("pixel " + j + "," + i, c == 0 || c == DARK);
                if (c == DARK) dark++;
                // Row 30 and column 30 in image coordinates run through the middle of the square,
                // away from the rounded corners, so every pixel on them must be dark.
                if (i + y == 30 || j + x == 30) assertEquals(DARK, c);
            }
        assertTrue(dark + " dark pixels", dark >= 300);
    }

    @Test
    public void pathBetweenTwoSeedsRunsAlongTheSide() throws Exception {
        ImagePanel p = start(27, 21);
        click(p, 33, 21, 1);
        BufferedImage shown = shown(p);
        // The seeds lie just inside the square's top edge at row 20. The wire must stay within two
        // rows of that edge and cover row 20 between the seeds.
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 60; x++)
                if (shown.getRGB(x, y) == 0xffff0000)
                    assertTrue("wire at " + x + "," + y, y >= 18 && y <= 22);
        for (int x = 28; x <= 32; x++)
            assertEquals(0xffff0000, shown.getRGB(x, 20));
    }

    @Test
    public void onAFlatImageTheSeedStaysAtTheClickAndTheWireTakesAShortestPath() throws Exception {
        ImagePanel p = open(image(40, 30, 0xff787878));
        tool(2);
        CountDownLatch done = mouseLater(p, MouseEvent.MOUSE_CLICKED, 10, 10, 1);
        await(press(window("Sigma"), "OK"));
        await(done);
        mouse(p, MouseEvent.MOUSE_MOVED, 30, 10, 0);
        BufferedImage shown = shown(p);
        // Examples of the bound: at x = 20 the wire may stray 10 rows from row 10, and at x = 28
        // only 2.
        assertEquals(0xffff0000, shown.getRGB(12, 10));
        // every step costs the same, so no pixel of the wire lies farther from both ends than a
        // shortest path can; the circle around the seed is left out
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                if (shown.getRGB(x, y) == 0xffff0000 && (Math.abs(x - 10) > 2 || Math.abs(y - 10) > 2))
                    assertTrue("wire at " + x + "," + y, Math.abs(y - 10) <= Math.min(x - 10, 30 - x));
    }

    @Test
    public void cancelledSigmaLeavesTheToolIdle() throws Exception {
        ImagePanel p = open(square());
        tool(2);
        CountDownLatch done = mouseLater(p, MouseEvent.MOUSE_CLICKED, 22, 22, 1);
        await(press(window("Sigma"), "Cancel"));
        await(done);
        assertNull(p.getSelection());
        // Only the top-left 60x60 of the painted panel is compared, and it must match the square
        // exactly.
        assertPixels(square(), shown(p).getSubimage(0, 0, 60, 60));
    }

    @Test
    public void heapDequeuesInCostOrderAfterDelNodeAndReEnqueue() {
        // Node i goes to (i / 4, i % 4), so (1, 0) holds cost 9. Removing it, adding it back at
        // 0.5 and removing (0, 2), which holds 7, leaves seven nodes costing 0.5, 1, 2, 3, 4, 5
        // and 8.
        Heap h = new Heap(3, 4);
        double[] costs = {5, 1, 7, 3, 9, 2, 8, 4};
        for (int i = 0; i < costs.length; i++)
            h.enqueue(new HeapNode(i / 4, i % 4, costs[i]));
        assertEquals(9, h.findNode(1, 0).getCost(), 0);
        h.delNode(1, 0);
        assertNull(h.findNode(1, 0));
        h.enqueue(new HeapNode(1, 0, 0.5));
        h.delNode(0, 2);
        double last = -1;
        int n = 0;
        while (h.isNotEmpty()) {
            HeapNode node = h.dequeue();
            assertTrue(node.getCost() >= last);
            assertNull(h.findNode(node.getY(), node.getX()));
            last = node.getCost();
            n++;
        }
        assertEquals(7, n);
        assertEquals(8, last, 0);
    }
}

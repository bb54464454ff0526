/*
 * Checks the Edit menu and the pointer and selection tools end to end. Each test opens a PNG
 * through File > Open Image, drives menus and synthetic mouse events through the LafTestCase
 * helpers, and then compares the pixels of the panel image, its selection or Laf's clipboard. Copy
 * foreground opens a modal dialog, so those tests start the item with menuLater, click the
 * dialog's picture, press OK or Cancel, and await the item's latch before reading the clipboard.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

import javax.swing.JLabel;

import org.junit.Test;

public class EditMenuTest extends LafTestCase {

    /**
     * Red holds x*20 and green holds y*20, with blue fixed at 7, so every pixel differs and a
     * sub-image taken from the wrong place fails assertPixels; pixel (3,2) is 0xff3c2807.
     */
    static BufferedImage numbered(int w, int h) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                im.setRGB(x, y, 0xff000000 | x * 20 << 16 | y * 20 << 8 | 7);
        return im;
    }

    /**
     * Puts text on the system clipboard so that no image is there to paste.
     */
    static void clearClipboard() throws Exception {
        edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null));
    }

    /**
     * Finds the dialog titled Message, checks that its text begins with start, and closes it with
     * OK.
     */
    static void expectMessage(String menuItem, String start) throws Exception {
        menu("Edit", menuItem);
        Window w = window("Message");
        assertTrue(message(w), message(w).startsWith(start));
        await(press(w, "OK"));
    }

    /**
     * One item both undoes and redoes: the first use restores the opened pixels and the second
     * brings back the greyscale result.
     */
    @Test
    public void undoRedoSwapsTheImageWithTheOneBeforeTheLastChange() throws Exception {
        BufferedImage im = image(4, 4, 0xffc86432);
        ImagePanel p = open(im);
        menu("Tools", "Greyscale Image");
        assertEquals(0xff8c8c8c, p.getImage().getRGB(1, 1));
        menu("Edit", "Undo/Redo");
        assertPixels(im, p.getImage());
        menu("Edit", "Undo/Redo");
        assertEquals(0xff8c8c8c, p.getImage().getRGB(1, 1));
    }

    /**
     * Dragging from (8,7) up to (3,2) still puts the origin at the smaller corner and selects the
     * 5 by 5 block that starts there.
     */
    @Test
    public void selectionToolDragSetsTheSelectionAndItsOrigin() throws Exception {
        BufferedImage im = numbered(10, 10);
        ImagePanel p = open(im);
        tool(1);
        drag(p, 8, 7, 3, 2);
        assertEquals(3, p.getSelectionX());
        assertEquals(2, p.getSelectionY());
        assertPixels(im.getSubimage(3, 2, 5, 5), p.getSelection());
    }

    /**
     * The drag selects 4 by 4 from (2,2). A pointer press at (3,3) lies inside and keeps the
     * selection, while one at (8,8) lies outside, clears it and resets the origin to 0.
     */
    @Test
    public void pointerToolClickOutsideClearsTheSelection() throws Exception {
        ImagePanel p = open(numbered(10, 10));
        tool(1);
        drag(p, 2, 2, 6, 6);
        tool(0);
        mouse(p, MouseEvent.MOUSE_PRESSED, 3, 3, 1);
        assertEquals(4, p.getSelection().getWidth());
        mouse(p, MouseEvent.MOUSE_PRESSED, 8, 8, 1);
        assertNull(p.getSelection());
        assertEquals(0, p.getSelectionX());
    }

    @Test
    public void copyPutsTheSelectionOnTheClipboard() throws Exception {
        BufferedImage im = numbered(10, 8);
        ImagePanel p = open(im);
        tool(1);
        drag(p, 2, 3, 7, 7);
        menu("Edit", "Copy");
        assertPixels(im.getSubimage(2, 3, 5, 4), laf.getClipboard());
    }

    @Test
    public void copyWithoutSelectionSaysNothingIsSelected() throws Exception {
        open(numbered(4, 4));
        expectMessage("Copy", "Nothing is selected!");
    }

    /**
     * With no selection the 2 by 2 clipboard lands at (6-2)/2 = 2 on both axes; with the 4 by 4
     * selection from (0,0) it is centred inside the selection at (4-2)/2 = 1.
     */
    @Test
    public void pastePaintsTheClipboardCentredOnTheImageOrIntoTheSelection() throws Exception {
        ImagePanel p = open(image(6, 6, 0xff000000));
        edt(() -> laf.setClipboard(image(2, 2, 0xffff0000)));
        menu("Edit", "Paste");
        BufferedImage expected = image(6, 6, 0xff000000);
        fill(expected, 2, 2, 4, 4, 0xffff0000);
        assertPixels(expected, p.getImage());

        p = open(image(10, 10, 0xff000000));
        tool(1);
        drag(p, 0, 0, 4, 4);
        menu("Edit", "Paste");
        expected = image(10, 10, 0xff000000);
        fill(expected, 1, 1, 3, 3, 0xffff0000);
        assertPixels(expected, p.getImage());
    }

    @Test
    public void pasteWithEmptyClipboardSaysNothingToPaste() throws Exception {
        open(image(4, 4, 0xff000000));
        clearClipboard();
        expectMessage("Paste", "Nothing to paste!");
    }

    /** Opens the picture, starts Copy foreground and clicks each given point of it. */
    static Window foreground(BufferedImage im, CountDownLatch[] done, int... points) throws Exception {
        open(im);
        // The item is started without waiting because the dialog is modal; its latch goes back
        // through done so the caller can await it after closing the dialog.
        done[0] = menuLater("Edit", "Copy foreground");
        Window w = window("Copy foreground");
        // Clicks go straight to the dialog's picture label, whose top-left alignment makes them
        // image coordinates.
        JLabel view = ((ForegroundExtrDialog) w).view;
        for (int i = 0; i < points.length; i += 2)
            mouse(view, MouseEvent.MOUSE_CLICKED, points[i], points[i + 1], 1);
        return w;
    }

    /**
     * Builds a 40 by 30 picture whose left half is background and whose right half, from x = 20,
     * is otherBackground, then paints a red disc of radius 10 at (20,15) over both halves.
     */
    static BufferedImage disc(int background, int otherBackground) {
        BufferedImage im = image(40, 30, background);
        fill(im, 20, 0, 40, 30, otherBackground);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                if ((x - 20) * (x - 20) + (y - 15) * (y - 15) <= 100) im.setRGB(x, y, 0xffff0000);
        return im;
    }

    /**
     * Red pixels must survive and every other pixel must come out as 0, fully transparent.
     */
    static void assertForeground(BufferedImage im, BufferedImage fg) {
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                assertEquals(im.getRGB(x, y) == 0xffff0000 ? 0xffff0000 : 0, fg.getRGB(x, y));
    }

    @Test
    public void copyForegroundPutsThePictureWithoutThePickedBackgroundOnTheClipboard() throws Exception {
        // Both halves share one green, so a single click at (2,2) removes everything but the disc.
        BufferedImage im = disc(0xff00c800, 0xff00c800);
        CountDownLatch[] done = new CountDownLatch[1];
        Window w = foreground(im, done, 2, 2);
        // the dropper cursor that LafTestCase leaves in the start folder
        assertEquals("dropper", onEdt(() -> ((ForegroundExtrDialog) w).view.getCursor().getName()));
        await(press(w, "OK"));
        await(done[0]);
        assertForeground(im, laf.getClipboard());
    }

    @Test
    public void copyForegroundRemovesEveryPickedColourWithinTheTolerance() throws Exception {
        BufferedImage im = disc(0xff00c800, 0xff0000c8);
        // This pixel differs from the picked green by 5 in red, green and blue, which is within
        // the slider's starting tolerance of 10, so it must turn transparent too.
        im.setRGB(0, 29, 0xff05c305);
        CountDownLatch[] done = new CountDownLatch[1];
        // The second click, at (38,2), picks the blue half as well.
        Window w = foreground(im, done, 2, 2, 38, 2);
        await(press(w, "OK"));
        await(done[0]);
        im.setRGB(0, 29, 0xff00c800);
        assertForeground(im, laf.getClipboard());
    }

    @Test
    public void copyForegroundCancelLeavesTheClipboard() throws Exception {
        // Cancel must leave the earlier 3 by 3 image on the clipboard unchanged.
        BufferedImage before = image(3, 3, 0xff123456);
        edt(() -> laf.setClipboard(before));
        CountDownLatch[] done = new CountDownLatch[1];
        Window w = foreground(disc(0xff00c800, 0xff00c800), done, 2, 2);
        await(press(w, "Cancel"));
        await(done[0]);
        assertPixels(before, laf.getClipboard());
    }
}

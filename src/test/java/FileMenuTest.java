/*
 * Checks the File menu items against the running Laf: New Image with its size dialog, Open Image,
 * Save as with its refusals and its overwrite question, and Quit. Items that open a dialog or a
 * file chooser start through menuLater or chooseFile. The test answers the dialog from its own
 * thread and then awaits the item's latch before it checks frames, pixels or files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.swing.JTextField;

import org.junit.Test;

public class FileMenuTest extends LafTestCase {

    /**
     * Fills the size dialog's two text fields on the event thread; because they take strings, a
     * test can type something that is not a number.
     */
    static void size(Window w, String width, String height) throws Exception {
        edt(() -> {
            SizeInputDialog d = (SizeInputDialog) w;
            d.wid.setText(width);
            d.het.setText(height);
        });
    }

    @Test
    public void newImageProposesTheClipboardSizeAndOpensATransparentFrame() throws Exception {
        edt(() -> laf.setClipboard(image(30, 20, 0xff00ff00)));
        CountDownLatch done = menuLater("File", "New Image");
        Window w = window("Choose image size");
        // The dialog proposes the clipboard's 30 by 20 size. The new 40 by 25 frame is titled
        // Untitled, and all its pixels are 0, fully transparent.
        assertEquals("30", onEdt(() -> find(w, JTextField.class, null).getText()));
        size(w, "40", "25");
        await(press(w, "OK"));
        await(done);
        assertEquals("Untitled", onEdt(() -> laf.desktop.getSelectedFrame().getTitle()));
        assertPixels(image(40, 25, 0), panel().getImage());
    }

    @Test
    public void newImageKeepsTheDialogOpenOnABadSizeAndCancelMakesNothing() throws Exception {
        CountDownLatch done = menuLater("File", "New Image");
        Window w = window("Choose image size");
        // A zero width and the word ten each leave the dialog open after OK, and Cancel then ends
        // the item with no frame.
        size(w, "0", "10");
        await(press(w, "OK"));
        assertTrue(showing("Choose image size"));
        size(w, "ten", "10");
        await(press(w, "OK"));
        assertTrue(showing("Choose image size"));
        await(press(w, "Cancel"));
        await(done);
        assertEquals(0, frames());
    }

    @Test
    public void openImageShowsTheFileAndAnUnreadableFileOpensNoFrame() throws Exception {
        BufferedImage im = image(5, 4, 0xff102030);
        im.setRGB(1, 2, 0xffff0000);
        ImagePanel p = open(im);
        assertPixels(im, p.getImage());

        // Text bytes under a .png name cannot be read as an image, so the frame count stays at the
        // one frame opened before.
        File bad = File.createTempFile("laf", ".png");
        bad.deleteOnExit();
        Files.write(bad.toPath(), "not an image".getBytes());
        await(chooseFile("Open Image", bad));
        assertEquals(1, frames());
    }

    @Test
    public void saveAsWritesAPngThatReadsBackTheSame() throws Exception {
        BufferedImage im = image(6, 5, 0xff336699);
        // A half-transparent pixel checks that alpha survives the PNG round trip.
        im.setRGB(2, 3, 0x80ff0000);
        open(im);
        File f = new File(Files.createTempDirectory("laf").toFile(), "saved.png");
        f.deleteOnExit();
        await(chooseFile("Save as", f));
        assertPixels(im, ImageIO.read(f));
    }

    @Test
    public void saveAsRefusesBadNamesAndAsksBeforeOverwriting() throws Exception {
        open(image(3, 3, 0xff000000));
        File dir = Files.createTempDirectory("laf").toFile();
        // A jpg name and a bare .png name each get their own message, and neither writes a file.
        String[][] refused = {
            {"picture.jpg", "Only the png file type is supported."},
            {".png", "You have to specify a file name as in blah.png."}};
        for (String[] r : refused) {
            CountDownLatch done = chooseFile("Save as", new File(dir, r[0]));
            Window w = window("Message");
            assertEquals(r[1], message(w));
            await(press(w, "OK"));
            await(done);
            assertFalse(new File(dir, r[0]).exists());
        }
        File old = new File(dir, "old.png");
        Files.write(old.toPath(), "keep".getBytes());
        CountDownLatch done = chooseFile("Save as", old);
        // Answering No to the overwrite question must leave the old bytes in place.
        Window w = window("Select an Option");
        assertTrue(message(w).startsWith("A file exists"));
        await(press(w, "No"));
        await(done);
        assertEquals("keep", new String(Files.readAllBytes(old.toPath())));
    }

    @Test
    public void quitEndsTheProgram() throws Exception {
        int[] status = {-1};
        // This manager allows every permission but stops System.exit by recording the status and
        // throwing. The throw reaches the test wrapped in the InvocationTargetException from
        // invokeAndWait, and the finally block removes the manager so later tests can run.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {}

            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit " + s);
            }
        });
        try {
            menu("File", "Quit");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof SecurityException);
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
    }
}

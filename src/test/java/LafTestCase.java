import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.Before;

/**
 * Starts one Laf for the whole run, as its main method does, and drives it through its menus,
 * tool bar, dialogs and mouse events.
 */
public abstract class LafTestCase {
    static Laf laf;

    interface Probe<T> {
        T get() throws Exception;
    }

    @Before
    public void resetLaf() throws Exception {
        if (laf == null) {
            // a dropper cursor image in the folder the program starts in, as a user may put there
            File cursor = new File("dropper-cursor.gif");
            if (!cursor.exists()) {
                ImageIO.write(image(16, 16, 0xff000000), "gif", cursor);
                cursor.deleteOnExit();
            }
            Laf.main(new String[0]);
            laf = waitFor(() -> {
                for (Frame f : Frame.getFrames())
                    if (f instanceof Laf && f.isShowing()) return (Laf) f;
                return null;
            });
        }
        edt(() -> {
            for (Window w : Window.getWindows())
                if (w != laf) w.dispose();
            for (JInternalFrame f : laf.desktop.getAllFrames()) f.dispose();
            laf.setActive(true);
        });
        tool(0);
    }

    static <T> T onEdt(Probe<T> p) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = p.get();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) throw error[0];
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Runs r on the event thread without waiting, for work that opens a modal dialog. */
    static CountDownLatch later(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        return done;
    }

    static void await(CountDownLatch done) throws Exception {
        assertTrue("timed out", done.await(60, TimeUnit.SECONDS));
    }

    /** Polls p on the event thread until it gives something other than null or false. */
    static <T> T waitFor(Probe<T> p) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            T t = onEdt(p);
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static JMenuItem item(String... path) {
        MenuElement e = laf.getJMenuBar();
        for (String name : path) {
            MenuElement next = null;
            for (MenuElement c : e.getSubElements()) {
                for (MenuElement m : c instanceof JMenuItem ? new MenuElement[] {c} : c.getSubElements())
                    if (m instanceof JMenuItem && name.equals(((JMenuItem) m).getText())) next = m;
            }
            assertTrue("no menu item " + name, next != null);
            e = next;
        }
        return (JMenuItem) e;
    }

    /** Chooses a menu item and waits until its work is done. */
    static void menu(String... path) throws Exception {
        JMenuItem i = item(path);
        edt(i::doClick);
    }

    /** Chooses a menu item whose work waits on a dialog. */
    static CountDownLatch menuLater(String... path) {
        JMenuItem i = item(path);
        return later(i::doClick);
    }

    /** Presses tool bar button i: 0 pointer, 1 selection, 2 scissoring. */
    static void tool(int i) throws Exception {
        await(toolLater(i));
    }

    /** Presses tool bar button i without waiting, since a pending warp asks to finish first. */
    static CountDownLatch toolLater(int i) {
        return later(() -> ((AbstractButton) find(laf.getContentPane(), JToolBar.class, null)
                .getComponentAtIndex(i)).doClick());
    }

    /** The showing dialog with the title, or null; for the event thread. */
    static java.awt.Dialog dialog(String title) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) w).getTitle()))
                return (java.awt.Dialog) w;
        return null;
    }

    static Window window(String title) throws Exception {
        return waitFor(() -> dialog(title));
    }

    static boolean showing(String title) throws Exception {
        return onEdt(() -> dialog(title) != null);
    }

    /** The first component of the type inside c whose text, if given, is text. */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null
                    || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Presses a dialog's button without waiting, since it may open another dialog. */
    static CountDownLatch press(Container c, String button) throws Exception {
        AbstractButton b = onEdt(() -> find(c, AbstractButton.class, button));
        assertTrue("no button " + button, b != null);
        return later(b::doClick);
    }

    static String message(Window w) throws Exception {
        return onEdt(() -> String.valueOf(find(w, JOptionPane.class, null).getMessage()));
    }

    /** Answers the sigma prompt with text. */
    static void sigma(String text) throws Exception {
        Window w = window("Sigma");
        edt(() -> find(w, javax.swing.JTextField.class, null).setText(text));
        await(press(w, "OK"));
    }

    /** Chooses File > item and gives f to its file chooser; the latch opens when the item is done. */
    static CountDownLatch chooseFile(String item, File f) throws Exception {
        CountDownLatch done = menuLater("File", item);
        approveFile(f);
        return done;
    }

    static void approveFile(File f) throws Exception {
        waitFor(() -> laf.fileChooser.isShowing());
        edt(() -> {
            laf.fileChooser.setSelectedFile(f);
            laf.fileChooser.approveSelection();
        });
    }

    static File png(BufferedImage im) throws Exception {
        File f = File.createTempFile("laf", ".png");
        f.deleteOnExit();
        ImageIO.write(im, "png", f);
        return f;
    }

    /** Opens im through File > Open Image and gives the panel of its new frame. */
    static ImagePanel open(BufferedImage im) throws Exception {
        await(chooseFile("Open Image", png(im)));
        return panel();
    }

    static ImagePanel panel() throws Exception {
        return onEdt(() -> (ImagePanel) laf.desktop.getSelectedFrame().getContentPane());
    }

    static int frames() throws Exception {
        return onEdt(() -> laf.desktop.getAllFrames().length);
    }

    static JInternalFrame frame(String title) throws Exception {
        return onEdt(() -> {
            for (JInternalFrame f : laf.desktop.getAllFrames())
                if (title.equals(f.getTitle())) return f;
            return null;
        });
    }

    static BufferedImage image(int w, int h, int argb) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                im.setRGB(x, y, argb);
        return im;
    }

    static void fill(BufferedImage im, int x1, int y1, int x2, int y2, int argb) {
        for (int y = y1; y < y2; y++)
            for (int x = x1; x < x2; x++)
                im.setRGB(x, y, argb);
    }

    static void assertPixels(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++)
            for (int x = 0; x < expected.getWidth(); x++)
                assertEquals("pixel " + x + "," + y, Integer.toHexString(expected.getRGB(x, y)),
                        Integer.toHexString(actual.getRGB(x, y)));
    }

    static void mouse(Component c, int id, int x, int y, int clicks) throws Exception {
        edt(() -> c.dispatchEvent(event(c, id, x, y, clicks)));
    }

    static CountDownLatch mouseLater(Component c, int id, int x, int y, int clicks) {
        return later(() -> c.dispatchEvent(event(c, id, x, y, clicks)));
    }

    private static MouseEvent event(Component c, int id, int x, int y, int clicks) {
        boolean moving = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED;
        return new MouseEvent(c, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, clicks, false,
                moving ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1);
    }

    static void drag(Component c, int x1, int y1, int x2, int y2) throws Exception {
        mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1, 1);
        mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2, 0);
        mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2, 1);
    }
}

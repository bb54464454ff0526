/*
 * Checks KeyBoardManager through key events dispatched to Laf's desktop on the event thread. Each
 * test registers press and release listeners under one key name and three group names, and these
 * append "press" or "release" plus the action command to heard. heard is read once the dispatching
 * invokeAndWait returns. The listeners are removed after each test because the manager is held
 * across all of them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

/** Keys typed on the desktop, where Laf hands them to its KeyBoardManager. */
public class KeyBoardTest extends LafTestCase {
    static final KeyBoardManager keys = KeyBoardManager.getKeyBoardManager();
    final Vector<String> heard = new Vector<>();
    final ActionListener press = e -> heard.add("press " + e.getActionCommand());
    final ActionListener release = e -> heard.add("release " + e.getActionCommand());
    final String[] names = {"a", "AllChars", "AllNum", "AllAlpha"};

    @After
    public void removeListeners() {
        for (String name : names) {
            keys.removePressListener(name, press);
            keys.removeReleaseListener(name, release);
        }
    }

    void listen() {
        for (String name : names) {
            keys.addPressListener(name, press);
            keys.addReleaseListener(name, release);
        }
    }

    /**
     * Builds an event with no modifiers and the key code for c; callers run it on the event
     * thread.
     */
    static void key(int id, char c) {
        laf.desktop.dispatchEvent(new KeyEvent(laf.desktop, id, System.currentTimeMillis(), 0,
                KeyEvent.getExtendedKeyCodeForChar(c), c));
    }

    @Test
    public void releaseNotifiesTheReleaseListenersOnly() throws Exception {
        listen();
        edt(() -> key(KeyEvent.KEY_PRESSED, 'a'));
        // heard is cleared after the press, so only releases remain: the groups first, then the
        // key itself.
        heard.clear();
        edt(() -> key(KeyEvent.KEY_RELEASED, 'a'));
        assertEquals(Arrays.asList("release AllChars", "release AllAlpha", "release a"), heard);
    }

    @Test
    public void aPressFiresTheGroupsOfEveryHeldKey() throws Exception {
        listen();
        // While a is held, pressing 1 fires AllNum and also AllAlpha for the held a, yet it fires
        // AllChars only once.
        edt(() -> {
            key(KeyEvent.KEY_PRESSED, 'a');
            heard.clear();
            key(KeyEvent.KEY_PRESSED, '1');
            key(KeyEvent.KEY_RELEASED, '1');
            key(KeyEvent.KEY_RELEASED, 'a');
        });
        assertTrue(heard.toString(), heard.contains("press AllNum"));
        assertTrue(heard.toString(), heard.contains("press AllAlpha"));
        assertEquals(1, heard.stream().filter("press AllChars"::equals).count());
    }

    @Test
    public void aKeyReleasedAfterTheFocusMovedIsNoLongerHeld() throws Exception {
        listen();
        edt(() -> key(KeyEvent.KEY_PRESSED, 'a'));
        CountDownLatch done = menuLater("Help", "About Laf");
        Window w = window("About Laf");
        // Waiting until the About dialog has focus makes sure the focus really moved. After that,
        // a is no longer held, so pressing b gives no press a.
        waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == w);
        await(press(w, "OK"));
        await(done);
        heard.clear();
        edt(() -> {
            key(KeyEvent.KEY_PRESSED, 'b');
            key(KeyEvent.KEY_RELEASED, 'b');
        });
        assertFalse(heard.toString(), heard.contains("press a"));
        assertTrue(heard.toString(), heard.contains("press AllChars"));
    }
}

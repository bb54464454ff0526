/*
 * Checks both Help items: each opens an information dialog whose message text is read before OK
 * closes it. Contents must name every menu and tool, and About must begin with the program's name.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class HelpMenuTest extends LafTestCase {

    static String show(String item, String title) throws Exception {
        CountDownLatch done = menuLater("Help", item);
        Window w = window(title);
        String text = message(w);
        await(press(w, "OK"));
        // Awaiting the latch makes sure the item has finished before the next test resets Laf.
        await(done);
        return text;
    }

    @Test
    public void contentsNameTheMenusAndTools() throws Exception {
        String text = show("Contents", "Laf Help");
        for (String s : new String[] {"File", "Edit", "Tools", "Help", "Pointer", "Selection", "Scissoring",
                "Warp", "Mosaic"})
            assertTrue(s, text.contains(s));
    }

    @Test
    public void aboutNamesTheProgram() throws Exception {
        assertTrue(show("About Laf", "About Laf").startsWith("Laf"));
    }
}

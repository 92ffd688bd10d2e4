/*
 * Checks that the "more games" item, enabled by the descriptor the game ships with, makes the
 * platform open an address and then closes the game. A MicroEmulator message listener collects
 * every message text, and the test waits for Engine.resources to become null and for the texts to
 * include the expected address.
 */
package monkey;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import Coral.Engine;

public class MoreGamesTest {
    /**
     * "More games" asks the phone to open the descriptor's address, then the game shuts down.
     */
    @Test
    public void moreGamesRequestsTheAddressAndShutsDown() throws Exception {
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
        Phone.toMainMenu(false);
        assertTrue(Engine.extraItemEnabled);
        assertEquals(-11, Phone.open(6));
        // RIGHT selects the confirming choice on the item's screen and FIRE accepts it.
        Phone.menuKey(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Engine.resources == null, 2000));
        assertTrue(Phone.waitFor(() -> messages.toString().indexOf("http://127.0.0.1:8080/games") != -1, 2000));
    }
}

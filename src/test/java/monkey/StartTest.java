/*
 * Starts the program on a 240×320 screen and follows the start states in order: 3, then soft key 1
 * leads to 6, menu phase 1, 14, and 7 once loading reaches 100. FIRE then leads to 8, where the
 * text table has been read and row -16 shows.
 */
package monkey;

import static org.junit.Assert.*;

import org.junit.Test;

import Coral.Engine;
import Coral.Util.TextTable;

public class StartTest {
    @Test
    public void startShowsPromptSplashLoadingTitleAndMenu() throws Exception {
        Phone.start();
        assertEquals(240, Phone.screen.getWidth());
        assertEquals(320, Phone.screen.getHeight());
        assertTrue(Phone.waitState(3, 3000));
        Phone.soft(1);
        assertTrue(Phone.waitState(6, 2000));
        assertTrue(Phone.waitFor(() -> Phone.screen.menu.phase == 1, 5000));
        assertTrue(Phone.waitState(14, 5000));
        assertTrue(Phone.waitState(7, 15000));
        assertEquals(100, Engine.resources.getProgress());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(8, 2000));
        // The text table is read in the same frame that shows the title, after the state changes.
        assertNotNull(TextTable.strings[96]);
        assertEquals(-16, Phone.row());
    }
}

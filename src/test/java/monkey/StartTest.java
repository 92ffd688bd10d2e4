package monkey;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Phone.start("monkey.jad");
        assertEquals(240, Phone.screen.getWidth());
        assertEquals(320, Phone.screen.getHeight());
        assertTrue(Phone.waitState(3, 3000));
        Phone.soft(1);
        assertTrue(Phone.waitState(6, 2000));
        assertTrue(Phone.waitState(7, 15000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(8, 2000));
        assertEquals(-16, Phone.row());
    }
}

package monkey;

import static org.junit.Assert.*;

import org.junit.Test;

import Coral.Engine;

public class LevelsTest {
    /**
     * Each level can be played from its start to its goal.
     */
    @Test
    public void everyLevelPlaysToTheGoal() throws Exception {
        Engine.demoMode = false;
        Phone.toMainMenu(false);
        // Every level opens, as after the unlock-all sequence.
        Phone.screen.finished = true;
        for (int n = 0; n < 45; n++) {
            Phone.startLevel(0, n / 15, cellOf(n % 15));
            assertTrue("start " + n, Phone.waitLevel(1, 10000));
            // A player who loses the level tries it again.
            int end = 0;
            for (int attempt = 0; attempt < 3 && end != 4; attempt++) {
                Phone.press(Phone.FIRE);
                assertTrue(Phone.waitLevel(3, 3000));
                end = Phone.playToGoal(60000);
                if (end == 14) {
                    Thread.sleep(300);
                    Phone.press(Phone.FIRE);
                    assertTrue(Phone.waitLevel(1, 10000));
                }
            }
            assertEquals("level " + n, 4, end);
            assertTrue(Phone.waitLevel(6, 5000));
            Thread.sleep(600);
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitLevel(11, 3000));
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitLevel(-1, 15000));
            if (Phone.row() == -26) {
                Phone.menuKey(Phone.LEFT);
                Phone.menuKey(Phone.FIRE);
            }
            Phone.toMain();
            assertEquals(-16, Phone.row());
        }
    }

    private static int cellOf(int offset) {
        for (int i = 0; i < OptionsScreen.tableOrder.length; i++) {
            if (OptionsScreen.tableOrder[i] == offset) {
                return i;
            }
        }
        return -1;
    }
}

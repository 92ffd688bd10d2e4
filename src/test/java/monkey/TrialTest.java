package monkey;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import Coral.Engine;
import Coral.Util.ByteStrings;
import Coral.Util.TextTable;

public class TrialTest {
    /**
     * The program as it ships is the trial: what its menus grey stays shut, only the first three
     * levels of a world start, and a won level ends with the trial text and its menu.
     */
    @Test
    public void trialKeepsItsLimitsAndEndsALevelWithItsOffer() throws Exception {
        Phone.toMainMenu(false);
        assertTrue(Engine.demoMode);
        Phone.unlockAll();
        assertFalse(Phone.screen.finished);
        Phone.toMain();

        // Multi-player, race and tournament, a second character and a second world stay shut.
        assertEquals(-28, Phone.open(0));
        for (int item = 1; item <= 3; item++) {
            Phone.menuKey(Phone.RIGHT);
            assertFalse(Phone.menuKey(Phone.FIRE));
        }
        while (MenuScreen.subIndex > 0) {
            Phone.menuKey(Phone.LEFT);
        }
        assertEquals(-25, Phone.open(0));
        Phone.menuKey(Phone.RIGHT);
        assertFalse(Phone.menuKey(Phone.FIRE));
        Phone.menuKey(Phone.LEFT);
        assertEquals(-29, Phone.open(0));
        Phone.menuKey(Phone.RIGHT);
        assertFalse(Phone.menuKey(Phone.FIRE));
        Phone.menuKey(Phone.LEFT);

        assertEquals(-33, Phone.open(0));
        for (int i = 0; i < 3; i++) {
            Phone.menuKey(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertFalse(Phone.waitState(5, 1000));
        Phone.menuKey(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(1, 10000));
        LevelData level = Phone.level();
        assertEquals(2, level.levelIndex);

        final Vector shown = new Vector();
        for (int id = 173; id <= 175; id += 2) {
            final Integer text = Integer.valueOf(id);
            TextTable.strings[id] = new ByteStrings(TextTable.strings[id].getBytes()) {
                public byte[] getBytes() {
                    shown.addElement(text);
                    return super.getBytes();
                }
            };
        }
        Phone.playRun();
        assertTrue(Phone.waitLevel(11, 3000));
        assertTrue(Phone.waitFor(() -> java.util.Arrays.equals(new int[] {3, 2}, level.menuItems), 2000));
        assertTrue(shown.contains(Integer.valueOf(175)));
        assertTrue(shown.contains(Integer.valueOf(173)));
    }
}

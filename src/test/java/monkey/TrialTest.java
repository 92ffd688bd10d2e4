package monkey;

import static org.junit.Assert.*;

import org.junit.Test;

import Coral.Engine;

public class TrialTest {
    /**
     * The descriptor sets the trial: only the first three levels of a world start.
     */
    @Test
    public void trialStartsOnlyTheFirstThreeLevels() throws Exception {
        Phone.toMainMenu("src/test/resources/trial.jad", false);
        assertTrue(Engine.demoMode);
        Phone.open(0);
        Phone.open(0);
        Phone.open(0);
        assertEquals(-33, Phone.open(0));
        for (int i = 0; i < 3; i++) {
            Phone.menuKey(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertFalse(Phone.waitState(5, 1000));
        Phone.menuKey(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(1, 10000));
        assertEquals(2, Phone.level().levelIndex);
    }
}

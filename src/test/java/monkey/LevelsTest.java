package monkey;

import static org.junit.Assert.*;

import org.junit.Test;

import Coral.Engine;

public class LevelsTest {
    /**
     * A bonus level with the path kinds that PlayTest's levels lack (ice 1, bouncy 2 and slow 16
     * in the flags of its paths, besides crumbling 64) plays to its goal, and its results count
     * no time bonus, which the results screen leaves out on bonus levels.
     */
    @Test
    public void aBonusLevelWithEveryPathKindPlaysToTheGoal() throws Exception {
        Engine.demoMode = false;
        Phone.toMainMenu(false);
        // The bonus levels open after the unlock-all sequence.
        Phone.unlockAll();
        Phone.toMain();
        assertEquals(3, GameData.levelInfo[13][0]);
        Phone.startLevel(0, 0, 13);
        assertTrue(Phone.waitLevel(1, 10000));
        LevelData level = Phone.level();
        assertEquals(13, level.levelIndex);
        int kinds = 0;
        for (int i = 0; i < level.entities.types.length; i++) {
            if (level.entities.types[i] == 2) {
                kinds |= level.entities.data[i][2];
            }
        }
        assertEquals(1 | 2 | 16 | 64, kinds & (1 | 2 | 16 | 64));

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
        assertEquals(4, end);
        assertTrue(Phone.waitLevel(6, 5000));
        Thread.sleep(600);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(11, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(-1, 15000));
        assertEquals(level.itemScore + level.comboScore, level.totalScore);
    }
}

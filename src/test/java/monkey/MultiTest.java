/*
 * Plays sessions of several players through Phone: a world taken in turns, the bonus set, a
 * one-player race with and without a ghost, and a two-player tournament. start() unlocks
 * everything once, and the tests run in name order in the same game, each starting and ending on
 * the main menu. Progress is followed with Phone.waitLevel: the tests expect state 1 before a run
 * starts, 3 while it runs, 14 after a loss, 15 for the standings, 12 for the race statistics and
 * -1 once the menu is back.
 */
package monkey;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Coral.Engine;

/**
 * The sessions of several players: a world in turns, the bonus set, the race and the tournament.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiTest {
    @BeforeClass
    public static void start() throws Exception {
        Engine.demoMode = false;
        Phone.toMainMenu(false);
        // The tournament and the bonus set open once every world is done, or by the unlock-all
        // sequence.
        Phone.unlockAll();
        assertTrue(Phone.screen.finished);
        Phone.toMain();
    }

    /**
     * From the game-mode row: the mode's item, then the number of players and their characters.
     */
    private static void choosePlayers(int modeItem, int players) throws Exception {
        Phone.open(0);
        Phone.open(modeItem);
        Phone.open(players - 1);
        for (int i = 0; i < players; i++) {
            if (i == 0) {
                Phone.menuKey(Phone.RIGHT);
            }
            Phone.hold(Phone.screen.getKeyCode(Phone.FIRE), 120);
            Thread.sleep(250);
        }
    }

    /**
     * From the level intro: the time runs out (shortened), and the lost level's menu passes the
     * turn on.
     */
    private static void runOutOfTimeAndPassTheTurn() throws Exception {
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(3, 3000));
        // Shortens the clock so the level is lost within the one-second wait for state 14.
        Phone.level().timeLeft = 100;
        assertTrue(Phone.waitLevel(14, 1000));
        // DOWN then FIRE picks the second entry of the lost level's menu, the one that hands the
        // turn to the next player.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    private static void quit() throws Exception {
        // The right soft key brings the level to state 9; the UP, FIRE, DOWN, FIRE steps after it
        // leave the session, which may take up to 20 s to return to the menu.
        Phone.soft(2);
        assertTrue(Phone.waitLevel(9, 1000));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(-1, 20000));
        Phone.toMain();
    }

    @Test
    public void a_worldInTurnsEndsWithTheStandings() throws Exception {
        // Mode item 1 with two players reaches row -5, where FIRE starts the world.
        choosePlayers(1, 2);
        assertEquals(-5, Phone.row());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(1, 10000));
        LevelData level = Phone.level();
        assertEquals(2, level.gameMode);
        assertArrayEquals(new int[] {1, 0}, OptionsScreen.pathStack);
        int[] sequence = (int[]) Phone.get(level, "monkey.LevelData", "sequence");
        // Eleven levels in order. Only level 0 is won, by both players in turn, and the loop then
        // runs the other ten twice.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, sequence);
        // Both players win the first level in turn...
        Phone.playRun();
        assertTrue(Phone.waitLevel(1, 10000));
        assertEquals(1, level.playerIndex);
        assertEquals(0, level.getHeroType());
        Phone.playRun();
        // ...and run out of time on the other ten; the lost level's menu passes the turn on.
        for (int turn = 0; turn < 20; turn++) {
            assertTrue(Phone.waitLevel(1, 10000));
            // Turns alternate players and each level is played by both before the next: turn 5
            // gives player 1 on sequence[3], which is 3.
            assertEquals(turn % 2, level.playerIndex);
            assertEquals(sequence[1 + turn / 2], level.levelIndex);
            runOutOfTimeAndPassTheTurn();
        }
        assertTrue(Phone.waitLevel(15, 3000));
        // Each player's stats entry 1 must be positive after the win both had on level 0.
        assertTrue(level.playerStats[0][1] > 0 && level.playerStats[1][1] > 0);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(-1, 20000));
        Phone.toMain();
    }

    @Test
    public void b_theBonusSetHasItsOwnItem() throws Exception {
        choosePlayers(1, 2);
        // Three RIGHT steps from the first world reach the bonus set's item, which starts at level
        // 11.
        for (int i = 0; i < 3; i++) {
            Phone.menuKey(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(1, 10000));
        assertEquals(11, Phone.level().levelIndex);
        // The bonus session uses OptionsScreen.stepOffsets itself as its level sequence.
        assertSame(OptionsScreen.stepOffsets, Phone.get(Phone.level(), "monkey.LevelData", "sequence"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(3, 3000));
        quit();
    }

    @Test
    public void c_raceEndsOnItsStatisticsAndRacesAgainWithTheGhost() throws Exception {
        // Mode item 2 with one player reaches row -36.
        choosePlayers(2, 1);
        assertEquals(-36, Phone.row());
        Phone.menuKey(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(1, 10000));
        LevelData level = Phone.level();
        assertEquals(3, level.gameMode);
        // The first race has no ghost; the rerun does.
        assertNull(level.ghostX);
        Phone.playRun();
        assertTrue(Phone.waitLevel(12, 3000));
        int first = level.raceTime, target = GameData.targetTimes[level.levelIndex];
        // The first time becomes the level's best, its split is measured against
        // GameData.targetTimes, and its lap difference is 0.
        assertEquals(first, Phone.screen.levelBestTimes[level.levelIndex]);
        assertEquals(first - target, level.splitTime);
        assertEquals(0, level.lapTime);
        // The distance rolled, at the speed the HUD shows: about the way from the start to the goal.
        assertEquals(level.progress, level.distance / 500, level.progress / 20);
        int flags = 0, raised = 0;
        for (int i = 0; i < level.entities.types.length; i++) {
            flags += level.entities.types[i] == 19 ? 1 : 0;
            raised += level.entities.activationTimes[i] != 0 ? 1 : 0;
        }
        assertTrue(flags > 0);
        // At least one entity is of type 19, and exactly as many entities have a nonzero
        // activation time.
        assertEquals(flags, raised);
        assertArrayEquals(new int[] {165, 4}, level.menuItems);

        // Race again: the same level with the ghost; a slower run keeps the best time.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(1, 10000));
        assertNotNull(level.ghostX);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(3, 3000));
        // Waits 1.5 s before moving so this run is slower than the first, which therefore stays
        // the best time.
        Thread.sleep(1500);
        assertEquals(4, Phone.playToGoal(60000));
        assertTrue(Phone.waitLevel(6, 5000));
        Thread.sleep(600);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(12, 3000));
        assertTrue(level.raceTime > first);
        // lapTime holds how much slower this run was than the first.
        assertEquals(level.raceTime - first, level.lapTime);
        assertEquals(first, Phone.screen.levelBestTimes[level.levelIndex]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(-1, 20000));
        Phone.toMain();
    }

    @Test
    public void d_tournamentPlaysFifteenLevelsInTurn() throws Exception {
        // Mode item 3 with two players goes straight to a level, without a confirming row.
        choosePlayers(3, 2);
        assertTrue(Phone.waitLevel(1, 10000));
        LevelData level = Phone.level();
        assertEquals(4, level.gameMode);
        int[] sequence = (int[]) Phone.get(level, "monkey.LevelData", "sequence");
        assertEquals(15, sequence.length);
        for (int i = 0; i < 15; i++) {
            // Fifteen distinct levels, five from each block of fifteen: i = 7 needs sequence[7] in
            // 15..29.
            assertEquals(i / 5, sequence[i] / 15);
            for (int j = 0; j < i; j++) {
                assertTrue(sequence[i] != sequence[j]);
            }
        }
        assertEquals(sequence[0], level.levelIndex);
        runOutOfTimeAndPassTheTurn();
        assertTrue(Phone.waitLevel(1, 10000));
        assertEquals(1, level.playerIndex);
        // After player 0 loses, player 1 gets the same level, so the level changes only once both
        // have played it.
        assertEquals(sequence[0], level.levelIndex);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(3, 3000));
        quit();
    }
}

package monkey;

import static org.junit.Assert.*;

import org.junit.Test;

import Coral.Audio.SoundPlayer;

/**
 * The audio goes through SoundPlayer: its channels and the level and loop count each track is
 * given. (Where the machine has no sound device the players themselves cannot start; what the
 * game hands to SoundPlayer is the same.)
 */
public class SoundTest {
    private static int[] ints(String name) {
        return (int[]) Phone.get(Phone.screen.audio, "Coral.Audio.SoundPlayer", name);
    }

    @Test
    public void menuMusicPlaysAndTheEffectsOnlyWithTheMusicOff() throws Exception {
        Phone.toMainMenu(true);

        // Menu music: the bank of the menu on channel 0 (MIDI), five menu effects (WAV), at the
        // volume of fresh progress (2), looped.
        assertArrayEquals(new int[] {1, 3, 3, 3, 3, 3}, ints("mediaTypes"));
        assertTrue(Phone.waitFor(() -> ints("volumes")[0] == SoundPlayer.VOLUME_LEVELS[2], 2000));
        assertEquals(-1, ints("loopCounts")[0]);
        // A channel is kept in the play or the wait queue exactly when it has a player.
        Object[] players = (Object[]) Phone.get(Phone.screen.audio, "Coral.Audio.SoundPlayer", "players");
        int[] play = ints("playQueue"), wait = ints("waitQueue");
        for (int channel = 0; channel < players.length; channel++) {
            boolean queued = false;
            for (int queuedChannel : play) {
                queued |= queuedChannel == channel;
            }
            for (int queuedChannel : wait) {
                queued |= queuedChannel == channel;
            }
            assertEquals("channel " + channel, players[channel] != null, queued);
        }

        // The moves through the menus play no effect while the music is on...
        assertEquals(-3, Phone.open(4));
        assertEquals(-7, Phone.open(0));
        for (int channel = 1; channel < 6; channel++) {
            assertEquals(0, ints("volumes")[channel]);
        }
        // ...and once it is off, each plays its effect once.
        Phone.menuKey(Phone.RIGHT);
        assertFalse(GameScreen.musicEnabled);
        assertEquals(SoundPlayer.VOLUME_LEVELS[2], ints("volumes")[5]);
        assertEquals(1, ints("loopCounts")[5]);
    }
}

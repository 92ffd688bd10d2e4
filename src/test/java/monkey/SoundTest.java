package monkey;

import static org.junit.Assert.*;

import org.junit.Test;

import Coral.Audio.SoundPlayer;

/**
 * The audio goes through SoundPlayer: its channels, the level and loop count each track is given
 * and the vibrations queued. (Where the machine has no sound device the players themselves
 * cannot start; what the game hands to SoundPlayer is the same.)
 */
public class SoundTest {
    private static Object field(String name) {
        return Phone.get(Phone.screen.audio, "Coral.Audio.SoundPlayer", name);
    }

    private static int[] ints(String name) {
        return (int[]) field(name);
    }

    @Test
    public void soundFollowsThePromptTheOptionsAndThePause() throws Exception {
        Phone.toMainMenu(true);
        SoundPlayer audio = Phone.screen.audio;

        // Menu music: the bank of the menu on channel 0 (MIDI), five menu effects (WAV).
        assertArrayEquals(new int[] {1, 3, 3, 3, 3, 3}, ints("mediaTypes"));
        assertEquals(SoundPlayer.VOLUME_LEVELS[GameScreen.difficulty], ints("volumes")[0]);
        assertEquals(-1, ints("loopCounts")[0]);

        // Effects play through their channels only while the music is off.
        Phone.screen.playSfx(3);
        assertEquals(0, ints("volumes")[3]);
        Phone.screen.setMusicEnabled(false);
        Phone.screen.playSfx(3);
        assertEquals(SoundPlayer.VOLUME_LEVELS[GameScreen.difficulty], ints("volumes")[3]);
        assertEquals(1, ints("loopCounts")[3]);
        Phone.screen.setMusicEnabled(true);

        // Options: volume 0..3 is the level the players get; vibration on queues one.
        assertEquals(-3, Phone.open(4));
        assertEquals(-2, Phone.open(1));
        while (MenuScreen.subIndex < 3) {
            Phone.menuKey(Phone.RIGHT);
        }
        assertEquals(3, GameScreen.difficulty);
        assertTrue(Phone.waitFor(() -> ints("volumes")[0] == 100, 2000));
        assertEquals(-3, Phone.open(3));

        assertEquals(-14, Phone.open(3));
        Phone.menuKey(Phone.RIGHT);
        // The vibration stays queued here instead of being handed to the display.
        Phone.set(audio, "vibrateRemaining", Integer.valueOf(0));
        Phone.set(audio, "vibrateMode", Integer.valueOf(2));
        Phone.menuKey(Phone.LEFT);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(500, ((Integer) field("vibrateRemaining")).intValue());
        Phone.menuKey(Phone.RIGHT);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(500, ((Integer) field("vibrateRemaining")).intValue());
        Phone.menuKey(Phone.FIRE);

        // Music off stops channel 0 at once; the menu effect of the move then plays.
        assertEquals(-7, Phone.open(0));
        Phone.menuKey(Phone.RIGHT);
        assertFalse(GameScreen.musicEnabled);
        assertNotEquals(0, ((Integer) field("currentIndex")).intValue());
        assertEquals(SoundPlayer.VOLUME_LEVELS[3], ints("volumes")[5]);
        assertEquals(1, ints("loopCounts")[5]);

        // Pause stops the audio and the key on the resume screen starts it again.
        Phone.menuKey(Phone.LEFT);
        assertTrue(GameScreen.musicEnabled);
        Phone.screen.onPause();
        assertEquals(4, audio.getState());
        Phone.screen.onResume();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> audio.getState() == 2, 2000));
    }
}

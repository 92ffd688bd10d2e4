/*
 * Plays the single-player game through simulated keys and menu items, with the tests run in name
 * order so that each one starts from the menu and the saved record that the previous one left.
 * Play is followed by waiting for numbered level states, and results are read from the screen's
 * score arrays and from the bytes of the saved record, which savedInt decodes. Progress builds up
 * from test to test: a high score on level 10, exiting and restarting, then a deleted record, a
 * corrupt record and an edited record each change what the next start reads.
 */
package monkey;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import Coral.Engine;
import Coral.Util.ByteStrings;
import Coral.Util.TextTable;

/**
 * A single player's levels, played through the menus and the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Runs once before all tests; with demoMode false the trial limits that TrialTest checks are
     * not in force.
     */
    @BeforeClass
    public static void start() throws Exception {
        Engine.demoMode = false;
        Phone.toMainMenu(true);
    }

    /**
     * The int at offset of the saved record: nine totals (36 bytes), six scores and 7-byte codes
     * for each of four tables (264 bytes), then a best time and a best score for each level, and
     * at the end the volume and the two sound flags.
     */
    private static int savedInt(byte[] saved, int offset) {
        // Big-endian, and masking each byte keeps a negative byte from sign-extending: bytes 0, 0,
        // 1, -1 give 256 + 255 = 511, not -1.
        return (saved[offset] & 0xff) << 24 | (saved[offset + 1] & 0xff) << 16 | (saved[offset + 2] & 0xff) << 8 | (saved[offset + 3] & 0xff);
    }

    /**
     * Finishes the current level: state 11 is reached after the run, and FIRE leaves it until the
     * level state is -1.
     */
    private static void playToResultsAndLeave() throws Exception {
        Phone.playRun();
        assertTrue(Phone.waitLevel(11, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(-1, 20000));
    }

    /**
     * The main menu's exit item, confirmed: the game saves and closes.
     */
    private static void exitGame() throws Exception {
        // Item 5 must open the row numbered -8; RIGHT moves the answer before FIRE confirms, and
        // the exit counts as done once Engine.resources is null.
        assertEquals(-8, Phone.open(5));
        assertTrue(Phone.menuKey(Phone.RIGHT));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Engine.resources == null, 2000));
    }

    /**
     * Picks an in-game menu entry by its item id rather than its position, so the order of the
     * entries may vary.
     */
    private static void selectInGameMenu(final int item) throws Exception {
        final LevelData level = Phone.level();
        // The \b boundaries keep id 15 from matching inside 151 in the "[11, 151, ...]" text of
        // the items.
        assertTrue(Phone.waitFor(() -> java.util.Arrays.toString(level.menuItems).matches(".*\\b" + item + "\\b.*"), 2000));
        // At most eight DOWN presses; for items [11, 151, 155] with selection 0, looking for 155
        // takes two presses.
        for (int i = 0; i < 8 && level.menuItems[level.menuSelection] != item; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(item, level.menuItems[level.menuSelection]);
        Phone.press(Phone.FIRE);
    }

    /**
     * Turns the music off in the options, plays level 0 once and checks the score that is tallied
     * and saved, and checks that level 5 stays shut.
     */
    @Test
    public void a_singleLevelIsPlayedTalliedAndSaved() throws Exception {
        // With the music off the game's effects play.
        Phone.open(4);
        Phone.open(0);
        Phone.open(1);
        assertFalse(GameScreen.musicEnabled);
        Phone.toMain();
        Phone.startLevel(0, 0, 0);
        assertTrue(Phone.waitLevel(1, 10000));
        LevelData level = Phone.level();
        assertEquals(0, level.gameMode);
        assertEquals(1, GameScreen.currentTrack);
        // With the music off, these are the media types the level hands to the sound channels.
        assertArrayEquals(new int[] {1, 1, 1, 3, 3, -1},
                (int[]) Phone.get(Phone.screen.audio, "Coral.Audio.SoundPlayer", "mediaTypes"));
        Phone.playRun();
        int[] loops = (int[]) Phone.get(Phone.screen.audio, "Coral.Audio.SoundPlayer", "loopCounts");
        // Channels 1 and 4 are each given a loop count of 1, so those effects play once rather
        // than looping.
        assertEquals(1, loops[1]);
        assertEquals(1, loops[4]);
        assertTrue(Phone.waitLevel(11, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(-1, 20000));
        assertTrue(level.totalScore > 0);
        assertEquals(level.totalScore, Phone.screen.levelBestScores[0]);
        assertEquals(1, Phone.screen.totals[1]);
        byte[] saved = Phone.record();
        // The level table starts at 36 + 264 = 300 with 8 bytes per level, time first, so level
        // 0's best score is at 304.
        assertEquals(level.totalScore, savedInt(saved, 300 + 4));
        // The second of the nine 4-byte totals is totals[1], the count raised by this one played
        // level.
        assertEquals(1, savedInt(saved, 4));
        assertEquals(-33, Phone.row());
        // The level at offset 5 opens only once played: it refuses to start.
        while (MenuScreen.subIndex < 10) {
            Phone.menuKey(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertFalse(Phone.waitState(5, 1000));
        // Returns to cell 0 so the next test starts on the level that was just played.
        while (MenuScreen.subIndex > 0) {
            Phone.menuKey(Phone.LEFT);
        }
    }

    /**
     * Replays level 0, which now starts in game mode 1, and works each in-game menu item that
     * toggles or leaves.
     */
    @Test
    public void b_replayAndTheInGameMenu() throws Exception {
        assertTrue(Phone.menuKey(Phone.FIRE));
        assertEquals(-13, Phone.row());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(1, 10000));
        LevelData level = Phone.level();
        assertEquals(1, level.gameMode);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(3, 3000));

        Phone.soft(2);
        assertTrue(Phone.waitLevel(9, 1000));
        boolean music = GameScreen.musicEnabled, vibration = GameScreen.vibrationEnabled;
        int volume = GameScreen.volume;
        selectInGameMenu(music ? 151 : 152);
        assertEquals(!music, GameScreen.musicEnabled);
        // Item 155 + volume cycles the volume, so volume 3 selects 158 and wraps round to 0.
        selectInGameMenu(155 + volume);
        assertEquals((volume + 1) % 4, GameScreen.volume);
        selectInGameMenu(vibration ? 154 : 153);
        assertEquals(!vibration, GameScreen.vibrationEnabled);
        selectInGameMenu(11);
        assertTrue(Phone.waitLevel(3, 1000));

        // A pause while looking around: Continue looks around again, leaving that plays on.
        Phone.soft(1);
        assertTrue(Phone.waitLevel(10, 1000));
        // Pausing the app while in state 10 brings up the menu (state 9); Continue must return to
        // state 10 and not to state 3.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertTrue(Phone.waitLevel(9, 1000));
        selectInGameMenu(11);
        assertTrue(Phone.waitLevel(10, 1000));
        Phone.soft(1);
        assertTrue(Phone.waitLevel(3, 1000));

        Phone.soft(2);
        assertTrue(Phone.waitLevel(9, 1000));
        // Item 40 takes the level back to state 1, where FIRE is needed again before play.
        selectInGameMenu(40);
        assertTrue(Phone.waitLevel(1, 5000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(3, 3000));
        Phone.soft(2);
        // Item 16 only raises confirmQuit; item 2 then confirms and leaves the level.
        selectInGameMenu(16);
        assertEquals(1, level.confirmQuit);
        selectInGameMenu(2);
        assertTrue(Phone.waitLevel(-1, 20000));
    }

    /**
     * Holding LEFT without a release loses one life per fall until none are left and the level
     * reaches state 14.
     */
    @Test
    public void c_aLevelIsLostByFallingAndByTime() throws Exception {
        assertEquals(-13, Phone.row());
        Phone.menuKey(-7);
        assertTrue(Phone.menuKey(Phone.FIRE));
        assertTrue(Phone.tapUntil(Phone.FIRE, () -> Phone.state() != 8));
        assertTrue(Phone.waitLevel(1, 10000));
        LevelData level = Phone.level();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(3, 3000));
        Phone.display().keyPressed(Phone.screen.getKeyCode(Phone.LEFT));
        assertTrue(Phone.waitLevel(7, 5000));
        assertEquals(2, level.lives);
        Phone.display().keyReleased(Phone.screen.getKeyCode(Phone.LEFT));
        assertTrue(Phone.waitLevel(3, 3000));
        Phone.display().keyPressed(Phone.screen.getKeyCode(Phone.LEFT));
        assertTrue(Phone.waitLevel(14, 15000));
        Phone.display().keyReleased(Phone.screen.getKeyCode(Phone.LEFT));
        assertEquals(0, level.lives);

        // Yes plays the level again; there time runs out.
        selectInGameMenu(2);
        assertTrue(Phone.waitLevel(1, 5000));
        assertEquals(3, level.lives);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(3, 3000));
        // Setting the remaining time low makes it run out within the one-second wait.
        level.timeLeft = 100;
        assertTrue(Phone.waitLevel(14, 1000));
        // Item 3 declines to play again and leaves the level.
        selectInGameMenu(3);
        assertTrue(Phone.waitLevel(-1, 20000));
    }

    /**
     * Cell 9 of the level grid starts level index 10, whose score is high enough to reach the name
     * entry.
     */
    @Test
    public void d_aHighScoreOpensTheNameEntry() throws Exception {
        Phone.menuKey(-7);
        assertEquals(-33, Phone.row());
        while (MenuScreen.subIndex < 9) {
            Phone.menuKey(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitLevel(1, 10000));
        LevelData level = Phone.level();
        assertEquals(10, level.levelIndex);
        playToResultsAndLeave();
        int score = level.totalScore;
        assertTrue(score > 10000);
        assertEquals(-26, Phone.row());
        assertEquals(score, GameData.lastScore);
        // FIRE is tapped until one letter has been entered; LEFT then reaches cell 37, whose FIRE
        // ends the entry and shows row -23.
        assertTrue(Phone.tapUntil(Phone.FIRE, () -> Phone.getInt(Phone.screen.menu, "nameLength") == 1));
        assertTrue(Phone.menuKey(Phone.LEFT));
        assertEquals(37, MenuScreen.subIndex);
        assertTrue(Phone.menuKey(Phone.FIRE));
        assertEquals(-23, Phone.row());
        int rank = 0;
        // The rank is found by searching for the score, since the table's earlier entries decide
        // where it lands.
        while (Phone.screen.highScores[0][rank] != score) {
            rank++;
        }
        assertEquals('A', Phone.screen.highScoreNames[0][rank][0]);
        // The 0 after 'A' ends the one-letter name.
        assertEquals(0, Phone.screen.highScoreNames[0][rank][1]);
        byte[] saved = Phone.record();
        // Table 0 starts at 36 with 11 bytes per entry, the score first; rank 2 is read from bytes
        // 58 to 61.
        assertEquals(score, (saved[36 + 11 * rank] & 0xff) << 24 | (saved[37 + 11 * rank] & 0xff) << 16
                | (saved[38 + 11 * rank] & 0xff) << 8 | (saved[39 + 11 * rank] & 0xff));
    }

    /**
     * Changes the volume, checks that only exiting writes it, then restarts and checks that the
     * best scores are read back.
     */
    @Test
    public void e_exitSavesAndANewStartReadsItBack() throws Exception {
        Phone.toMain();
        // A volume changed in the options is saved on exit only; a volume of 0 or 2 would be
        // changed by the sound prompt or by fresh progress.
        assertEquals(-3, Phone.open(4));
        assertEquals(-2, Phone.open(1));
        // Picks 3 or 1, so the chosen value differs from the current one and is neither 0 nor 2.
        int volume = GameScreen.volume == 1 ? 3 : 1;
        while (MenuScreen.subIndex != volume) {
            Phone.menuKey(MenuScreen.subIndex < volume ? Phone.RIGHT : Phone.LEFT);
        }
        assertEquals(-3, Phone.open(volume));
        byte[] saved = Phone.record();
        // The volume is the int six bytes from the end, before the two one-byte sound flags.
        assertNotEquals(volume, savedInt(saved, saved.length - 6));
        int[] best = Phone.screen.levelBestScores.clone();
        assertTrue(best[10] > 0);
        Phone.toMain();

        exitGame();
        saved = Phone.record();
        assertEquals(volume, savedInt(saved, saved.length - 6));

        Phone.toMainMenu(true);
        assertArrayEquals(best, Phone.screen.levelBestScores);
    }

    @Test
    public void f_deletedProgressAndAnUnreadableRecordGiveFreshProgress() throws Exception {
        assertEquals(-3, Phone.open(4));
        assertEquals(-38, Phone.open(2));
        assertEquals(-3, Phone.open(1));
        assertEquals(0, Phone.screen.levelBestScores[10]);
        assertEquals(0, savedInt(Phone.record(), 300 + 8 * 10 + 4));
        Phone.toMain();
        exitGame();

        // The next start replaces a record it cannot read with fresh progress, at volume 2.
        Phone.setRecord(new byte[] {1, 2, 3});
        Phone.toMainMenu(true);
        assertEquals(2, GameScreen.volume);
        // A start that cannot read the record writes a new, full-length record in its place.
        assertTrue(Phone.record().length > 3);
    }

    /**
     * Edits the record so eight first-world levels count as won, then checks that the locked text
     * appears only when the second world's sixth cell is shown.
     */
    @Test
    public void g_aLaterWorldShowsItsSpecialLevelLockedUntilPlayed() throws Exception {
        // Progress of a player who has won eight levels of the first world: the second is open.
        exitGame();
        byte[] saved = Phone.record();
        for (int level : new int[] {0, 1, 2, 3, 4, 6, 7, 8}) {
            // Byte +6 is the third byte of each level's score int, so on fresh progress each score
            // becomes 16 × 256 = 4096; level 5 stays unplayed.
            saved[300 + 8 * level + 6] = 16;
        }
        Phone.setRecord(saved);
        Phone.toMainMenu(true);

        final boolean[] locked = new boolean[1];
        // Text 172 is wrapped so that reading its bytes sets the flag, which shows whether the
        // locked text is drawn.
        TextTable.strings[172] = new ByteStrings(TextTable.strings[172].getBytes()) {
            public byte[] getBytes() {
                locked[0] = true;
                return super.getBytes();
            }
        };
        assertEquals(-28, Phone.open(0));
        assertEquals(-25, Phone.open(0));
        assertEquals(-29, Phone.open(0));
        assertEquals(-33, Phone.open(1));
        while (MenuScreen.subIndex < 9) {
            Phone.menuKey(Phone.RIGHT);
        }
        // Gives cell 9 time to be drawn, so an absent flag means its text was not used.
        Thread.sleep(300);
        assertFalse(locked[0]);
        // The cell at subIndex 10 is the world's sixth level, shut until it is played.
        Phone.menuKey(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> locked[0], 2000));
    }
}

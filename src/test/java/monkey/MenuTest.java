/*
 * Drives the menus of one game, started once in start() with the trial off and sound refused,
 * through the Phone helper in headless MicroEmulator. The tests run in name order, a_ to f_, and
 * share the static menu state in MenuScreen.menuIndex and subIndex and the option fields of
 * GameScreen, so each test must leave the main menu showing (row code -16) with its carousel at
 * the first item for the next one to open items by index. f_, the unlock-all sequence, runs last.
 */
package monkey;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import Coral.Engine;

/**
 * The menus, each started from the main menu as a player reaches it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The row code, from menuTable[..][0], that each main-menu item opens, indexed by the item's
     * position; its length of seven is also the carousel's item count, checked at both ends in a_.
     */
    private static final int[] MAIN_ITEM_ROWS = {-28, -23, -21, -4, -3, -8, -11};

    @BeforeClass
    public static void start() throws Exception {
        Engine.demoMode = false;
        Phone.toMainMenu(false);
        assertEquals(-16, Phone.row());
        // Sound refused at the prompt: volume 0, where fresh progress has 2.
        assertEquals(0, GameScreen.volume);
    }

    /**
     * High-score paging (pageStart) and help paging (cursorIndex, scrollOffset) are read from this
     * object.
     */
    private static OptionsScreen menu() {
        return Phone.screen.menu;
    }

    @Test
    public void a_carouselMovesAndOpensEveryItem() throws Exception {
        assertTrue(Phone.menuKey(Phone.RIGHT));
        assertEquals(1, MenuScreen.subIndex);
        assertTrue(Phone.menuKey(Phone.LEFT));
        // menuKey gives false after ten taps that move neither row nor item, so this proves the
        // carousel stops at item 0 instead of wrapping.
        assertFalse(Phone.menuKey(Phone.LEFT));
        for (int i = 0; i < MAIN_ITEM_ROWS.length; i++) {
            assertEquals(MAIN_ITEM_ROWS[i], Phone.open(i));
            // -7 is the right soft key, which steps back from each item's row straight to the main
            // menu.
            assertTrue(Phone.menuKey(-7));
            assertEquals(-16, Phone.row());
        }
        // Walks to the last item to prove it does not wrap at the right end either, then back to
        // item 0, where the following tests expect to start.
        while (MenuScreen.subIndex < MAIN_ITEM_ROWS.length - 1) {
            Phone.menuKey(Phone.RIGHT);
        }
        assertFalse(Phone.menuKey(Phone.RIGHT));
        while (MenuScreen.subIndex > 0) {
            Phone.menuKey(Phone.LEFT);
        }
    }

    @Test
    public void b_highScoresShowFourTablesAndPagedStatistics() throws Exception {
        assertEquals(-23, Phone.open(1));
        // Four RIGHT steps succeed and a fifth does not, so the row has five positions; the one
        // reached last pages with DOWN.
        for (int table = 1; table <= 4; table++) {
            assertTrue(Phone.menuKey(Phone.RIGHT));
        }
        assertFalse(Phone.menuKey(Phone.RIGHT));
        for (int page = 1; page <= 3; page++) {
            // Copies the loop counter into a final local so the lambda can read it.
            final int want = page;
            assertTrue(Phone.tapUntil(Phone.DOWN, () -> menu().pageStart == want));
        }
        // Paging stops at pageStart 3; UP then steps back one page.
        assertFalse(Phone.tapUntil(Phone.DOWN, () -> menu().pageStart == 4));
        assertTrue(Phone.tapUntil(Phone.UP, () -> menu().pageStart == 2));
        Phone.toMain();
    }

    @Test
    public void c_helpPagesForwardAndBack() throws Exception {
        assertEquals(-21, Phone.open(2));
        int first = Phone.getInt(menu(), "cursorIndex");
        assertEquals(224, first);
        // One help page lies ahead when either the cursor moves past 224 or the text scrolls.
        assertTrue(Phone.tapUntil(Phone.RIGHT, () -> Phone.getInt(menu(), "cursorIndex") > first || Phone.getInt(menu(), "scrollOffset") > 0));
        // Back steps return through the pages kept on the way.
        assertTrue(Phone.tapUntil(Phone.LEFT, () -> Phone.getInt(menu(), "cursorIndex") == first && Phone.getInt(menu(), "scrollOffset") == 0));
        assertTrue(Phone.menuKey(-7));
        assertEquals(-16, Phone.row());
    }

    @Test
    public void d_optionsApplyAtOnceAndBackUndoes() throws Exception {
        assertEquals(-3, Phone.open(4));
        // From the options row (-3), item 0 opens the music row (-7); RIGHT turns music off at
        // once, and backing out turns it on again.
        assertEquals(-7, Phone.open(0));
        assertEquals(0, MenuScreen.subIndex);
        assertTrue(Phone.menuKey(Phone.RIGHT));
        assertFalse(GameScreen.musicEnabled);
        assertTrue(Phone.menuKey(-7));
        assertTrue(GameScreen.musicEnabled);

        assertEquals(-2, Phone.open(1));
        int volume = GameScreen.volume;
        assertEquals(volume, MenuScreen.subIndex);
        // The selected item mirrors the volume, and 3 takes LEFT as its only move. With the volume
        // of 0 left by the refused prompt: RIGHT makes both 1, and backing out returns the volume
        // to 0.
        assertTrue(Phone.menuKey(volume == 3 ? Phone.LEFT : Phone.RIGHT));
        assertEquals(MenuScreen.subIndex, GameScreen.volume);
        assertTrue(Phone.menuKey(-7));
        assertEquals(volume, GameScreen.volume);

        assertEquals(-14, Phone.open(3));
        assertEquals(0, MenuScreen.subIndex);
        assertTrue(Phone.menuKey(Phone.RIGHT));
        assertFalse(GameScreen.vibrationEnabled);
        assertTrue(Phone.menuKey(-7));
        assertTrue(GameScreen.vibrationEnabled);
        Phone.toMain();
    }

    @Test
    public void e_pauseAndResumeShowTheResumeScreen() throws Exception {
        // Calls the MIDlet's pause and start hooks as the phone would; resuming sets musicPending
        // on the game screen.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertTrue(Phone.screen.paused);
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        assertTrue(Phone.waitFor(() -> Phone.screen.musicPending, 2000));
        // The resume panel is drawn over the menu.
        final Image frame = (Image) Phone.get(Phone.screen, "Coral.GameCanvas", "buffer");
        final int[] pixel = new int[1];
        assertTrue(Phone.waitFor(() -> {
            frame.getRGB(pixel, 0, 1, 12, 175, 1, 1);
            return (pixel[0] & 0xffffff) == 6834208;
        }, 2000));
        // FIRE dismisses the panel; the main menu is still the row underneath.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> !Phone.screen.paused, 2000));
        assertEquals(-16, Phone.row());
    }

    @Test
    public void f_unlockAllSequenceOpensEverything() throws Exception {
        assertFalse(Phone.screen.finished);
        Phone.unlockAll();
        assertTrue(Phone.screen.finished);
        // canAfford must return false for worlds 1 and 2 once everything is unlocked.
        for (int world = 1; world < 3; world++) {
            assertFalse(Phone.screen.canAfford(world));
        }
        Phone.toMain();
    }
}

package monkey;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;


/**
 * Starts the MIDlet in MicroEmulator's headless mode and works it as a player would: keys held
 * for a moment, then released, while the game thread runs.
 */
public class Phone {
    public static Monkey midlet;
    public static GameScreen screen;

    /**
     * Each test class runs in its own process; its saved records go to a folder of its own. The
     * program starts with the descriptor monkey.jad, as it ships: a test of a job past the trial
     * clears Engine.demoMode before.
     */
    public static void start() throws Exception {
        if (System.getProperty("phone.home") == null) {
            String home = java.nio.file.Files.createTempDirectory("phone").toString();
            System.setProperty("phone.home", home);
            System.setProperty("user.home", home);
        }
        GameScreen before = screen;
        screen = null;
        // A phone starts the game in a new VM; here the keys of the last run, such as the exit's
        // fire, whose release the closed game never saw, stay in the static key state.
        if (before != null) {
            before.clearKeys();
        }
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--rms", "file", "monkey.Monkey", "--propertiesjad", "monkey.jad"});
        for (int i = 0; i < 200 && screen == null; i++) {
            Thread.sleep(50);
            midlet = (Monkey) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen
                    && Display.getDisplay(midlet).getCurrent() != before) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            }
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static int state() {
        return ((Integer) get(screen, "Coral.GameCanvas", "state")).intValue();
    }

    public static Object get(Object o, String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object o, String field) {
        return ((Integer) get(o, o.getClass().getName(), field)).intValue();
    }

    /**
     * Starts the game, answers the sound prompt (left soft key yes, right soft key no) and
     * leaves the title for the main menu.
     */
    public static void toMainMenu(boolean sound) throws Exception {
        start();
        waitState(3, 5000);
        soft(sound ? 1 : 2);
        waitState(7, 20000);
        Thread.sleep(300);
        press(FIRE);
        waitState(8, 3000);
    }

    public static void press(int gameAction) throws InterruptedException {
        hold(screen.getKeyCode(gameAction), 120);
    }

    public static void soft(int which) throws InterruptedException {
        hold(which == 1 ? -6 : -7, 120);
    }

    public static void hold(int keyCode, int ms) throws InterruptedException {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(80);
    }

    /**
     * Taps a key, again while the menu does not react (a press right after another one is not
     * taken), until the menu row or selection moves.
     */
    public static boolean menuKey(int gameAction) throws InterruptedException {
        final int row = MenuScreen.menuIndex, sub = MenuScreen.subIndex;
        return tapUntil(gameAction, new Condition() {
            public boolean holds() {
                return row != MenuScreen.menuIndex || sub != MenuScreen.subIndex;
            }
        });
    }

    /**
     * Opens the item at index of the current row; rows open at their first item.
     */
    public static int open(int index) throws InterruptedException {
        while (MenuScreen.subIndex < index) {
            if (!menuKey(RIGHT)) {
                throw new AssertionError("item " + index + " not reached; state " + state() + ", row " + row() + ", item " + MenuScreen.subIndex);
            }
        }
        menuKey(FIRE);
        return row();
    }

    /**
     * Steps back with the right soft key until the main menu shows.
     */
    public static void toMain() throws InterruptedException {
        for (int i = 0; i < 8 && row() != -16; i++) {
            menuKey(-7);
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static boolean waitFor(Condition done, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20 && !done.holds(); i++) {
            Thread.sleep(20);
        }
        return done.holds();
    }

    public static boolean tapUntil(int gameAction, Condition done) throws InterruptedException {
        int code = gameAction < 0 ? gameAction : screen.getKeyCode(gameAction);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(150);
            hold(code, 120);
            // A frame can be slow while resources load: the tap may show only a little later.
            if (waitFor(done, 300)) {
                return true;
            }
        }
        return false;
    }

    public static LevelData level() {
        return (LevelData) get(screen, "monkey.GameScreen", "level");
    }

    /**
     * Waits for the level to reach state, -1 for the end of the session (the menu again).
     */
    public static boolean waitLevel(int state, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            if (state == -1 ? state() == 8 : state() == 9 && level() != null && level().getState() == state) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Plays the running level as a player would: rolls right and jumps at the end of the ground
     * it rolls on and before mines, until the run leaves play. Returns the level state.
     */
    public static int playToGoal(int ms) throws InterruptedException {
        int right = screen.getKeyCode(RIGHT), fire = screen.getKeyCode(FIRE);
        display().keyPressed(right);
        long end = System.currentTimeMillis() + ms;
        LevelData level = level();
        while (System.currentTimeMillis() < end && (level.getState() == 3 || level.getState() == 7)) {
            if (level.getState() == 3 && level.entities.activeCount > 0 && shouldJump(level)) {
                display().keyPressed(fire);
                Thread.sleep(60);
                display().keyReleased(fire);
            }
            Thread.sleep(20);
        }
        display().keyReleased(right);
        return level.getState();
    }

    private static boolean shouldJump(LevelData level) {
        EntityList e = level.entities;
        int ground = level.groundObject;
        if (ground < 0) {
            return false;
        }
        int slot = e.getPointIndex(ground);
        int endX = e.points[slot + e.pointCounts[ground] - 1].x >> 12;
        if (e.types[ground] == 16) {
            int[] d = e.data[ground];
            endX = (e.points[slot].x >> 12) + d[0] + d[1] + d[2] + d[3] + d[4];
        }
        if (endX - level.heroX < 16) {
            return true;
        }
        for (int i = 0; i < e.types.length; i++) {
            int dx = (e.positions[i].x >> 12) - level.heroX;
            if (e.types[i] == 11 && e.visible[i] && dx > 0 && dx < 40) {
                return true;
            }
        }
        return false;
    }

    /**
     * From the level intro: starts the run, plays it to the goal and leaves the results.
     */
    public static void playRun() throws InterruptedException {
        press(FIRE);
        assertTrue(waitLevel(3, 3000));
        assertEquals(4, playToGoal(60000));
        assertTrue(waitLevel(6, 5000));
        Thread.sleep(600);
        press(FIRE);
    }

    /**
     * The unlock-all sequence on the main menu.
     */
    public static void unlockAll() throws InterruptedException {
        int[] keys = {UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            Thread.sleep(150);
        }
        soft(1);
    }

    /**
     * From the main menu: play, the given character, world and level cell.
     */
    public static void startLevel(int character, int world, int levelCell) throws InterruptedException {
        open(0);
        open(0);
        open(character);
        open(world);
        while (MenuScreen.subIndex < levelCell) {
            menuKey(RIGHT);
        }
        hold(screen.getKeyCode(FIRE), 120);
    }

    public static boolean waitState(int state, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            if (state() == state) {
                return true;
            }
            Thread.sleep(20);
        }
        return state() == state;
    }

    public static int row() {
        return MenuScreen.menuTable[MenuScreen.menuIndex][0];
    }

    /**
     * Record 1 of the record store "a", where the progress is saved.
     */
    public static byte[] record() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("a", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /**
     * Replaces record 1 of the record store "a" while the game is closed.
     */
    public static void setRecord(byte[] data) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("a", false);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    public static final int FIRE = Canvas.FIRE, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN;
}

package monkey;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Coral.Engine;

/**
 * Starts the MIDlet in MicroEmulator's headless mode and works it as a player would: keys held
 * for a moment, then released, while the game thread runs.
 */
public class Phone {
    public static Monkey midlet;
    public static GameScreen screen;

    public static void start(String jad) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "monkey.Monkey", "--propertiesjad", jad});
        for (int i = 0; i < 200 && screen == null; i++) {
            Thread.sleep(50);
            midlet = (Monkey) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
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

    public static void press(int gameAction) throws InterruptedException {
        hold(screen.getKeyCode(gameAction), 120);
    }

    public static void soft(int which) throws InterruptedException {
        hold(which == 1 ? -6 : -7, 120);
    }

    public static void hold(int keyCode, int ms) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(ms);
        display().keyReleased(keyCode);
        Thread.sleep(80);
    }

    /**
     * Holds a key until the menu selection or row moves, as a player does on the carousel.
     */
    public static boolean menuKey(int gameAction) throws InterruptedException {
        int row = MenuScreen.menuIndex, sub = MenuScreen.subIndex;
        int code = gameAction < 0 ? gameAction : screen.getKeyCode(gameAction);
        display().keyPressed(code);
        boolean moved = false;
        for (int i = 0; i < 100 && !moved; i++) {
            Thread.sleep(10);
            moved = row != MenuScreen.menuIndex || sub != MenuScreen.subIndex;
        }
        display().keyReleased(code);
        Thread.sleep(80);
        return moved;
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

    public static boolean resourcesOpen() {
        return Engine.resources != null;
    }

    public static final int FIRE = Canvas.FIRE, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN;
}

package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import J2ME.Screen;

/**
 * Starts J2ME.MyMIDlet in MicroEmulator, once for each test JVM, and drives it the way the phone
 * does: key codes go through the emulator's display to the canvas, and the game runs its own
 * frames.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void start() {
        if (Game.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "J2ME.MyMIDlet"});
            waitFor("the title menu", () -> screen() instanceof MenuScreen, 10000);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** Presses and releases a key, then lets the game run a frame. */
    static void tap(int key) {
        press(key);
        release(key);
        sleep(80);
    }

    static Screen screen() {
        return Game.instance == null ? null : (Screen) get(Game.instance.canvas, "screen");
    }

    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Back at the title menu with the player reset, starts a mission as the menu's start item
     * does, and skips its story; returns once loading has reached 100.
     */
    static GameScreen newGameLoaded() {
        Game.instance.player.reset();
        Game.instance.switchScene(3);
        Game.instance.switchScene(9);
        GameScreen game = Game.instance.map;
        tap(RIGHT_SOFT);
        waitFor("loading", () -> game.phase == 2 && getInt(game, "loadProgress") == 100, 5000);
        return game;
    }

    /** As newGameLoaded, then any key starts play and the opening wipe runs out. */
    static GameScreen play() {
        GameScreen game = newGameLoaded();
        tap(48 + 1);
        waitFor("play", () -> game.phase == 3 && !(Boolean) get(game, "transitioning"), 3000);
        return game;
    }
}

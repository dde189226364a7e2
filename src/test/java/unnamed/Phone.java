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

    /** Starts J2ME.MyMIDlet in a headless MicroEmulator. */
    static void boot() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "J2ME.MyMIDlet"});
    }

    static void start() {
        if (Game.instance == null) {
            boot();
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

    static PlayerStats player() {
        return Game.instance.player;
    }

    static boolean acting(GameScreen game) {
        return (Boolean) get(game, "acting");
    }

    /** The hero's x on the map: the camera's scroll plus its x on the screen. */
    static int mapX(GameScreen game) {
        return getInt(game, "cameraX") + player().x;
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
     * Back at the title menu with the player reset, starts a mission at the given stage as the
     * menu's start item does, skips its story, waits for loading, and starts play with a key.
     */
    static GameScreen play(int stage) {
        Game.instance.player.reset();
        Game.instance.switchScene(3);
        Game.instance.switchScene(9);
        GameScreen game = Game.instance.map;
        game.stage = (byte) stage;
        game.storyIndex = (byte) stage;
        tap(RIGHT_SOFT);
        waitFor("loading", () -> game.phase == 2 && getInt(game, "loadProgress") == 100, 5000);
        tap(49);
        waitFor("play", () -> game.phase == 3 && !(Boolean) get(game, "transitioning"), 3000);
        return game;
    }

    static GameScreen play() {
        return play(0);
    }
}

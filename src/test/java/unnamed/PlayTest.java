/*
 * Plays map 1 through the emulated phone: starting a new game from the title, walking, climbing
 * and falling, the melee combo, the mp skill and the gun. The first test reaches play from the
 * title menu, and the rest use Phone.play, which resets the player at stage 0. The helpers read
 * the feet's map y, wait for the hero to stand idle, and check that a message shows and then
 * closes. Map positions are compared in 32-pixel tiles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

/** A new game, moving, melee, the skill and the gun, on map 1. */
public class PlayTest {

    @Before
    public void phone() {
        start();
    }

    /**
     * The hero's feet on the map: camera y plus the hero's y on the screen, compared with row *
     * 32.
     */
    private static int feet(GameScreen game) {
        return getInt(game, "cameraY") + player().y;
    }

    private static void waitIdle(GameScreen game) {
        // Standing needs animation 0, acting false and playerAction 0, all at the same time.
        waitFor("the hero to stand", () -> player().hero.getAnimId() == 0 && !acting(game)
                && getInt(game, "playerAction") == 0, 5000);
    }

    private static Monster firstMonster(GameScreen game) {
        return ((Monster[]) get(game, "monsters"))[0];
    }

    private static void showsMessageThenCloses(GameScreen game, int message) {
        // The message must be up with this index within a second, and one SELECT must close it.
        waitFor("message " + message, () -> (Boolean) get(game, "showMessage")
                && getInt(game, "messageIndex") == message, 1000);
        tap(SELECT);
        assertFalse((Boolean) get(game, "showMessage"));
    }

    @Test
    public void newGameTellsTheStoryLoadsAndStartsBehindTheWipe() {
        // Passing through scene 9 and back to scene 3 brings up a fresh title menu, where SELECT
        // starts a new game with its story.
        Game.instance.switchScene(9);
        Game.instance.switchScene(3);
        tap(SELECT);
        waitFor("the story", () -> screen() instanceof GameScreen, 2000);
        GameScreen game = (GameScreen) screen();
        waitFor("the first line to fade in", () -> get(game, "introLineColors") != null
                && ((int[][]) get(game, "introLineColors"))[0][0] > 0, 3000);
        assertEquals(0, game.phase);

        // Right soft skips the story; loading then counts to 100 in phase 2 and leaves map 1's
        // tiles, images and 10 monsters in place.
        tap(RIGHT_SOFT);
        waitFor("loading to count to 100", () -> game.phase == 2 && getInt(game, "loadProgress") == 100, 5000);
        assertNotNull(((Object[]) get(game, "tileImages"))[14]);
        assertNotNull(get(game, "statusBarImage"));
        assertNotNull(get(game, "shortcutImage"));
        assertEquals(10, ((Monster[]) get(game, "monsters")).length);

        // Key 1 (code 49) starts play, so phase 3 begins at once behind a wipe that clears within
        // 2 s.
        tap(49);
        assertEquals(3, game.phase);
        assertTrue((Boolean) get(game, "transitioning"));
        waitFor("the opening wipe", () -> !(Boolean) get(game, "transitioning"), 2000);
    }

    @Test
    public void walkScrollsClimbsALedgeFallsOffItAndStopsAtAWall() {
        GameScreen game = play();
        // Holding 6 walks right, and the camera starts to scroll before the hero reaches the
        // ledge.
        press(54);
        waitFor("the camera to scroll", () -> getInt(game, "cameraX") > 0, 2000);
        // Map 1's ledge (tile 5) spans columns 6 to 12, three rows above the floor row 6.
        waitFor("the ledge", () -> mapX(game) >= 6 * 32, 3000);
        // Pressing 2 (code 50) while 6 is still held climbs with animation 7, and the feet land on
        // row 3, 96 px.
        press(50);
        waitFor("the climb", () -> player().hero.getAnimId() == 7, 3000);
        waitFor("the landing on the ledge", () -> feet(game) == 3 * 32 && player().hero.getAnimId() != 7, 3000);
        // Walking on past column 12 drops the feet back to row 6, 192 px.
        waitFor("the fall off the ledge's end to the floor", () -> feet(game) == 6 * 32, 5000);
        // The wall (tile 25) stands in column 16.
        waitFor("the wall", () -> mapX(game) + 8 == 16 * 32, 5000);
        sleep(400);
        // The hero stops 8 px short of the wall, at 16 * 32 - 8 = 504, and still reads
        // playerAction 4 after 400 ms.
        assertEquals(16 * 32 - 8, mapX(game));
        assertEquals(4, getInt(game, "playerAction"));
        release(54);
    }

    @Test
    public void heldAttackRunsTheComboAndHurtsAMonster() {
        GameScreen game = play();
        Monster monster = firstMonster(game);
        // The monster walks in until its sprite x is under 80, which is close enough for the combo
        // to land.
        waitFor("a monster in reach", () -> monster.sprite.getX() < 80, 3000);
        boolean[] shook = new boolean[1];
        press(53);
        // The combo's steps start at animation 17, so 20 or more means the fourth step; shakeTime
        // is sampled on every poll because the shake is brief.
        waitFor("the combo's fourth step", () -> {
            shook[0] |= getInt(game, "shakeTime") > 0;
            return player().hero.getAnimId() >= 20;
        }, 3000);
        waitFor("the combo's end", () -> !acting(game), 3000);
        release(53);
        assertTrue(shook[0]);
        assertTrue(monster.health < monster.maxHealth);
        assertTrue(getInt(game, "damageIndex") > 0);

        // A press within 400 ms of a step's end goes on to the next step; a later one starts over.
        waitIdle(game);
        // A 400 ms wait after standing lets the step window lapse, so the next tap starts again at
        // animation 17.
        sleep(400);
        tap(53);
        waitFor("the first step", () -> player().hero.getAnimId() == 17, 1000);
        waitFor("its end", () -> !acting(game), 2000);
        // This tap comes just after a step ends, inside the window, so it goes on to animation 18.
        tap(53);
        waitFor("the second step", () -> player().hero.getAnimId() == 18, 1000);
    }

    @Test
    public void skillSpendsMpOnFlashDashAndStrike() {
        GameScreen game = play();
        waitIdle(game);
        // Key * (code 42) must leave mp at 75; the hero then dashes (animation 25) and strikes
        // (24) the monster in the way.
        tap(42);
        assertEquals(75, player().mp);
        waitFor("the dash", () -> player().hero.getAnimId() == 25, 2000);
        waitFor("the strike on the monster in the way", () -> player().hero.getAnimId() == 24, 2000);

        waitIdle(game);
        player().mp = 24;
        // With mp at 24, # (code 35) casts nothing: message 8 shows and mp stays 24.
        tap(35);
        showsMessageThenCloses(game, 8);
        assertEquals(24, player().mp);
    }

    @Test
    public void gunSpendsAmmoAndHitsWhatStandsInFront() {
        GameScreen game = play();
        Monster monster = firstMonster(game);
        waitIdle(game);
        // Holding 0 (code 48) fires with animation 15, and the wait needs both ammo below 95 and
        // the monster hurt.
        press(48);
        waitFor("shots into the monster", () -> player().ammo < 95 && monster.health < monster.maxHealth, 3000);
        assertEquals(15, player().hero.getAnimId());
        release(48);
        waitIdle(game);

        // Guns 6 and 7 stop firing at the last round, though the key is still held.
        player().weapon = 6;
        player().ammo = 2;
        // Weapon 6 with 2 rounds fires down to 0 and then stops acting by itself.
        press(48);
        waitFor("the last rounds", () -> player().ammo <= 0, 2000);
        waitFor("the gun to stop though the key is held", () -> !acting(game), 2000);
        release(48);
        assertEquals(0, player().ammo);
        waitIdle(game);

        player().ammo = 0;
        // With no ammo, a tap shows message 6 instead of firing; with weapon -1, it shows message
        // 19.
        tap(48);
        showsMessageThenCloses(game, 6);
        player().weapon = -1;
        tap(48);
        showsMessageThenCloses(game, 19);
    }
}

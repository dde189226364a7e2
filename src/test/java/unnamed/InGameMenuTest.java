/*
 * Drives the in-game menu, which right soft opens during play. Its items 0 to 3 close the menu,
 * open help, save with a message, and go back to the title with the player reset. Saving writes
 * record 2 of the save file, and continue on the title menu reads it back into a new GameScreen.
 * Pausing the MIDlet opens the same menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu, saving and continuing, pausing and resuming. */
public class InGameMenuTest {
    @Before
    public void phone() {
        start();
        // Record 2 is overwritten with one byte, so a 46-byte save left by an earlier test is
        // gone.
        Game.instance.saveFile.writeRecord(2, "0".getBytes(), 0, 1);
    }

    private static int cursor(GameScreen game) {
        return getInt(game, "menuCursor");
    }

    /** Opens the in-game menu, moves its cursor down to the item, and selects it. */
    private static void choose(GameScreen game, int item) {
        // Right soft also closes the menu, so it is tapped only while the menu is shut.
        if (!game.menuOpen) {
            tap(RIGHT_SOFT);
        }
        // The cursor only moves down, so reaching an item above it relies on the wrap from 3 back
        // to 0.
        while (cursor(game) != item) {
            tap(DOWN);
        }
        tap(SELECT);
    }

    @Test
    public void menuWrapsOpensHelpSavesAndGoesBackToTheTitle() {
        GameScreen game = play();
        tap(RIGHT_SOFT);
        assertTrue(game.menuOpen);
        // Up from item 0 wraps to 3, and 8 (code 56) moves down, wrapping 3 back to 0.
        tap(UP);
        assertEquals(3, cursor(game));
        tap(56);
        assertEquals(0, cursor(game));
        tap(SELECT);
        assertFalse(game.menuOpen);

        choose(game, 1);
        waitFor("help", () -> screen() instanceof HelpScreen, 1000);
        tap(RIGHT_SOFT);
        waitFor("the game again", () -> screen() == game, 1000);

        choose(game, 2);
        byte[] save = Game.instance.saveFile.readRecord(2);
        // A save writes 46 bytes to record 2 and shows a message, which SELECT then closes.
        assertEquals(46, save.length);
        assertTrue((Boolean) get(game, "showMessage"));
        tap(SELECT);

        player().level = 3;
        choose(game, 3);
        waitFor("the title menu", () -> screen() instanceof MenuScreen, 1000);
        assertEquals(1, player().level);
    }

    @Test
    public void continueRestoresWhatTheSaveHolds() {
        // Stage 2 and level 2 give values a fresh game does not have, so each one read back proves
        // the save held it.
        GameScreen game = play(2);
        player().exp = player().expToNext;
        // The stats are set only after the level-up effect has run out.
        waitFor("level 2", () -> player().level == 2 && player().levelUpTimer < 0, 3000);
        player().hp = 77;
        player().mp = 66;
        player().exp = 123;
        player().ammo = 55;
        player().gold = 44;
        choose(game, 2);
        // Closes the message that the save shows.
        tap(SELECT);
        choose(game, 3);
        waitFor("the title menu", () -> screen() instanceof MenuScreen, 1000);
        assertEquals(1, player().level);

        // With a 46-byte save present, continue is the first title item, so SELECT restores the
        // game.
        tap(SELECT);
        waitFor("a new game screen", () -> screen() instanceof GameScreen && screen() != game, 1000);
        GameScreen restored = (GameScreen) screen();
        assertEquals(2, restored.stage);
        assertEquals(2, restored.storyIndex);
        // A restored game resumes at phase 2, where the stage's map loads.
        assertEquals(2, restored.phase);
        assertEquals(77, player().hp);
        assertEquals(66, player().mp);
        assertEquals(150, player().maxHp);
        assertEquals(150, player().maxMp);
        assertEquals(123, player().exp);
        assertEquals(2, player().level);
        assertEquals(600, player().expToNext);
        assertEquals(25, player().attack);
        assertEquals(22, player().critChance);
        assertEquals(55, player().ammo);
        assertEquals(44, player().gold);
        waitFor("the stage's map", () -> get(restored, "monsters") != null, 5000);
    }

    @Test
    public void pauseOpensTheMenuAndResumeShowsTheSameGame() throws Exception {
        GameScreen game = play();
        // Pausing the MIDlet opens the in-game menu without any key press.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(game.menuOpen);
        // Paused long enough for the game loop's spin to be compiled, as during a call.
        sleep(1500);
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(Game.instance.canvas, display().getCurrent());
        assertSame(game, screen());
        tap(RIGHT_SOFT);
        assertFalse(game.menuOpen);
        // A held 6 must still move the hero after the resume, shown by a growing map x.
        int x = mapX(game);
        press(54);
        waitFor("a held 6 to walk on", () -> mapX(game) > x, 1500);
        release(54);
    }
}

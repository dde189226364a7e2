/*
 * Drives the title menu and the two text screens it opens, help and about. Before each test,
 * record 2 is set to one byte and scene 9 then scene 3 bring up a fresh menu with four items.
 * Left, right, 4 and 6 move the selection with wrap-around, and a 46-byte record adds continue as
 * the first of five items. Help pages through its texts and opens a wrapped detail panel, and
 * about scrolls wrapped lines at a speed that held keys raise.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The title menu, the battle manual and the about screen. */
public class TitleMenuTest {
    @Before
    public void atTheTitleMenu() {
        start();
        Game.instance.saveFile.writeRecord(2, "0".getBytes(), 0, 1);
        Game.instance.switchScene(9);
        Game.instance.switchScene(3);
    }

    private static int selected() {
        return getInt(screen(), "selected");
    }

    /**
     * Taps the key and waits up to 2 s for a screen of the given class to become current.
     */
    private static void open(Class<?> screen, int key) {
        tap(key);
        waitFor(screen.getSimpleName(), () -> screen.isInstance(screen()), 2000);
    }

    @Test
    public void itemsCycleBothWaysAndOpenTheirScreens() {
        assertEquals(4, ((String[]) get(screen(), "menuItems")).length);
        // From item 0, left wraps to 3 and 6 (code 54) wraps forward to 0; 4 (code 52) and then
        // right cancel each other out.
        tap(LEFT);
        assertEquals(3, selected());
        tap(54);
        assertEquals(0, selected());
        tap(52);
        tap(RIGHT);
        assertEquals(0, selected());

        // Item 1 opens help on SELECT and item 2 opens about on 5 (code 53); at item 3, left soft
        // opens the quit screen. The selection survives each right soft back, so one more right
        // reaches the next item.
        tap(RIGHT);
        open(HelpScreen.class, SELECT);
        open(MenuScreen.class, RIGHT_SOFT);
        tap(RIGHT);
        open(CreditsScreen.class, 53);
        open(MenuScreen.class, RIGHT_SOFT);
        tap(RIGHT);
        open(QuitScreen.class, LEFT_SOFT);
        open(MenuScreen.class, RIGHT_SOFT);
        tap(RIGHT);
        open(GameScreen.class, SELECT);

        // With a save, continue comes first and the other items shift by one.
        Game.instance.saveFile.writeRecord(2, new byte[46], 0, 46);
        Game.instance.switchScene(3);
        String[] items = (String[]) get(screen(), "menuItems");
        assertEquals("\u7ee7\u7eed\u4efb\u52a1", items[0]);
        assertEquals(5, items.length);
        tap(RIGHT);
        tap(RIGHT);
        open(HelpScreen.class, SELECT);
    }

    @Test
    public void helpPagesWrapAndThePanelClosesBeforeLeaving() {
        tap(RIGHT);
        open(HelpScreen.class, SELECT);
        HelpScreen help = (HelpScreen) screen();
        // 6 and 8 leave the page at 0, and up moves it to page 1.
        tap(54);
        tap(56);
        assertEquals(0, getInt(help, "pageIndex"));
        tap(UP);
        assertEquals(1, getInt(help, "pageIndex"));

        // SELECT opens the panel, which wraps page 1's text into lines of at most 118 px that join
        // back to the whole text.
        tap(SELECT);
        waitFor("the wrapped page", () -> get(help, "lines") != null, 1000);
        Vector<?> lines = (Vector<?>) get(help, "lines");
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(FontInfo.font.stringWidth((String) lines.elementAt(i)) <= 118);
            joined.append(lines.elementAt(i));
        }
        assertEquals(((String[]) get(help, "helpTexts"))[1], joined.toString());
        assertTrue(lines.size() > 1);
        // While the panel is open, 4 leaves the page unchanged.
        tap(52);
        assertEquals("paging is locked while the panel is open", 1, getInt(help, "pageIndex"));

        // The first right soft only closes the panel; a second one leaves help.
        tap(RIGHT_SOFT);
        assertFalse((Boolean) get(help, "showDetail"));
        assertTrue(screen() == help);
        open(MenuScreen.class, RIGHT_SOFT);
    }

    @Test
    public void aboutWrapsAtTildeScrollsAndSpeedsUp() {
        tap(RIGHT);
        tap(RIGHT);
        open(CreditsScreen.class, SELECT);
        CreditsScreen credits = (CreditsScreen) screen();
        // The about text is wrapped at '~' into at least 10 lines, each at most 108 px wide with
        // the '~' removed.
        Vector<?> lines = (Vector<?>) get(credits, "lines");
        assertTrue(lines.size() >= 10);
        assertTrue(lines.contains("400-555-0100"));
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(FontInfo.font.stringWidth((String) lines.elementAt(i)) <= 108);
            assertEquals(-1, ((String) lines.elementAt(i)).indexOf('~'));
        }

        // Twelve presses alternating down and 8, none released, raise scrollSpeed to 10; the text
        // then runs past its end and restarts below, so scrollY grows.
        for (int i = 0; i < 12; i++) {
            press(i % 2 == 0 ? DOWN : 56);
        }
        waitFor("speed 10", () -> getInt(credits, "scrollSpeed") == 10, 1000);
        int y = getInt(credits, "scrollY");
        waitFor("the text to restart below the screen", () -> getInt(credits, "scrollY") > y, 5000);
        // Releasing down alone brings the speed back to 1, even though 8 was never released.
        release(DOWN);
        waitFor("speed 1", () -> getInt(credits, "scrollSpeed") == 1, 1000);
        open(MenuScreen.class, RIGHT_SOFT);
    }
}

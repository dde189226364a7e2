/*
 * Checks the rules play rests on by calling the classes directly, with no keys: Sprite stepping,
 * TextWrapper.wrap, PlayerStats.decayHp and Monster.updateAi. The phone is started once for the
 * whole class because a monster kill pays its exp to Game.instance.player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on: sprite animation, text wrapping, damage to the hero and monsters. */
public class RulesTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void spriteRestartsOnlyAnotherAnimationAndLoopsOrHolds() {
        Sprite monster = new Sprite("/sprite/fuzhiren.sprite", "/sprite/fuzhiren.png");
        // This sprite has 6 animations, and animation 2 has 4 positions, the last showing frame 9.
        assertEquals(6, monster.getSlotCount());
        monster.setAnim(2);
        monster.update();
        // Setting the same id again keeps position 1; five more updates would reach 6, but update
        // holds at 4 - 1 = 3.
        monster.setAnim(2);
        assertEquals("the current animation runs on", 1, monster.getFrame());
        for (int i = 0; i < 5; i++) {
            monster.update();
        }
        assertTrue(monster.finished);
        assertEquals("a non-looping animation holds its last frame", 3, monster.getFrame());
        assertEquals(9, monster.getFrameIndex());

        // The copy shares the frame data but has slots of its own, so the transform set on its
        // animation 1 leaves the original's slot 1 at 0.
        Sprite copy = new Sprite(monster);
        copy.setAnim(1);
        copy.setSlot(2);
        copy.setLooping(true);
        // Animation 1 has 4 positions: the updates go 1, 2, 3, then past the end back to 0.
        for (int i = 0; i < 4; i++) {
            copy.update();
        }
        assertTrue(copy.finished);
        assertEquals("a looping animation starts over", 0, copy.getFrame());
        monster.setAnim(1);
        assertFalse("another animation clears finished", monster.finished);
        assertEquals(0, monster.getFrame());
        assertEquals(0, ((int[]) Phone.get(monster, "slots"))[1]);
    }

    @Test
    public void wrapBreaksAtTheSplitCharAndAtTheWidth() {
        // The '~' split gives two lines, since a 100 px width is wide enough for each part.
        Vector<?> lines = TextWrapper.wrap("ab~cd", FontInfo.font, 100, "~");
        assertEquals("[ab, cd]", lines.toString());
        String text = "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm";
        // With no split text, the too-wide run is cut into lines of at most 40 px that join back
        // to the text with no character lost.
        lines = TextWrapper.wrap(text, FontInfo.font, 40, "");
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(FontInfo.font.stringWidth((String) lines.elementAt(i)) <= 40);
            joined.append(lines.elementAt(i));
        }
        assertTrue(lines.size() > 1);
        assertEquals(text, joined.toString());
    }

    @Test
    public void shieldAbsorbsFirstThenHpTakesTheShortfall() {
        PlayerStats stats = new PlayerStats();
        // A shield of 14 takes the first 10 whole, then 4 of the next 10, so hp drops by 6 to 94
        // and then by 10 to 84; from 5, a blow of 10 stops hp at 0.
        stats.shield = 14;
        stats.decayHp(10);
        assertEquals(100, stats.hp);
        stats.decayHp(10);
        assertEquals(94, stats.hp);
        stats.decayHp(10);
        assertEquals(84, stats.hp);
        stats.hp = 5;
        stats.decayHp(10);
        assertEquals(0, stats.hp);
    }

    @Test
    public void monsterDamageDrainsInStepsAndAKillPaysOnce() {
        Monster monster = new Monster();
        monster.timer = 0;
        // A pending 45 drains as 20, 20 and 5, which takes a health of 300 to 280, 260 and 255.
        monster.pendingDamage = 45;
        int[] health = new int[3];
        for (int i = 0; i < 3; i++) {
            monster.updateAi(0, false);
            health[i] = monster.health;
        }
        assertEquals("[280, 260, 255]", java.util.Arrays.toString(health));

        int exp = Game.instance.player.exp;
        // A pending 300 empties the 255 left in one call and sets state 5; a further 50 on the
        // dead monster does not pay the 200 exp a second time.
        monster.pendingDamage = 300;
        monster.updateAi(0, false);
        assertEquals(0, monster.health);
        assertEquals(5, monster.state);
        monster.pendingDamage = 50;
        monster.updateAi(0, false);
        assertEquals(exp + 200, Game.instance.player.exp);
    }
}

/*
 * Plays whole fights through the emulated phone and checks their results: monster behaviour and
 * kills, the boss on the last stage, levelling up, death, and the move from a finished stage to
 * the next story. Each test enters play through Phone.play, which resets the player first, so
 * leftovers from the shared MIDlet do not carry over. Progress is read from GameScreen,
 * PlayerStats, Monster and Enemy fields, some by reflection through Phone.get, and every wait has
 * a time limit. A very large shield keeps the hero alive through the long loops of combos.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** Monsters, the boss, level up, death and the progress through the stages. */
public class FightTest {
    /**
     * Boots the emulator only for the first test in the JVM; later tests reuse the running MIDlet.
     */
    @Before
    public void phone() {
        start();
    }

    /** Holds attack for one combo, or lets go at once when no attack can start. */
    private static void combo(GameScreen game) {
        // Code 53 is the 5 key, which attacks; holding it lets the combo run on from step to step.
        press(53);
        sleep(120);
        // If no attack could start, acting is already false, so the key is let go at once.
        waitFor("the combo's end", () -> !acting(game), 5000);
        release(53);
        sleep(120);
    }

    /**
     * Monster states seen while polling are collected: 1 and 2 must show before the hero's first
     * loss of hp, and 4 and 5 before the kill is counted.
     */
    @Test
    public void monsterPatrolsAttacksIsKnockedDownDiesAndCounts() {
        GameScreen game = play();
        Monster monster = ((Monster[]) get(game, "monsters"))[0];
        Set<Integer> states = new HashSet<Integer>();
        // The hero starts at 100 hp, so the first blow ends this wait, and it must take exactly
        // 10.
        waitFor("the monster's attack", () -> {
            states.add(monster.state);
            return player().hp < 100;
        }, 5000);
        assertTrue(states.contains(1));
        assertTrue(states.contains(2));
        assertEquals(90, player().hp);

        // The shield keeps the hero alive through the fight.
        player().shield = 100000;
        // A combo is thrown only while removed is 0; once the monster is gone, the loop just waits
        // for killCount to reach 1.
        waitFor("the kill", () -> {
            states.add(monster.state);
            if (monster.removed == 0) {
                combo(game);
            }
            return GameScreen.killCount == 1;
        }, 60000);
        assertTrue(states.contains(4));
        assertTrue(states.contains(5));
        // The kill pays 200 exp, and the popup shows the same 200.
        assertEquals(200, player().exp);
        assertTrue(game.showExpPopup);
        assertEquals(200, game.expGain);
        assertTrue((Boolean) get(game, "showKillCount"));
    }

    /**
     * Stage 5 opens straight on the boss map; after the boss falls, stage 6's story plays and then
     * the title menu comes back.
     */
    @Test
    public void bossDefeatOnTheLastStageEndsAtTheTitleMenu() {
        GameScreen game = play(5);
        Enemy boss = ((Enemy[]) get(game, "enemies"))[0];
        assertTrue(game.showBossHint);
        // The shield keeps the boss's blows off, so the hero is not stunned.
        player().shield = 100000;
        // Health is cut to 30, so a few combos finish the boss inside the 20 s limit.
        boss.health = 30;
        // Holding 6 (code 54) walks the hero on until the boss hint gives way to the boss's hp
        // bar.
        press(54);
        waitFor("the boss's hp bar", () -> !game.showBossHint, 5000);
        release(54);
        waitFor("the boss's defeat", () -> {
            // Boss animation 3 marks the defeat, and combos stop as soon as it shows.
            if (boss.animIndex != 3) {
                combo(game);
            }
            return boss.animIndex == 3;
        }, 20000);
        waitFor("the task done", () -> (Boolean) get(game, "taskComplete"), 1000);
        waitFor("the last story", () -> game.phase == 0 && game.stage == 6, 5000);
        // Level 3 is set here so that the final check of level 1 proves the trip to the title
        // resets the player.
        player().level = 3;
        // Right soft skips a story elsewhere, but on this last story the phase must stay 0.
        tap(RIGHT_SOFT);
        assertEquals("the last story cannot be skipped", 0, game.phase);
        waitFor("the title menu", () -> screen() instanceof MenuScreen, 30000);
        assertEquals(1, player().level);
    }

    @Test
    public void expReachingExpToNextRaisesTheLevel() {
        GameScreen game = play();
        // Exp equal to expToNext is enough to level up within a second; the values checked
        // afterwards are level 2's.
        player().exp = player().expToNext;
        waitFor("level 2", () -> player().level == 2, 1000);
        assertEquals(0, player().exp);
        assertEquals(600, player().expToNext);
        assertEquals(150, player().maxHp);
        assertEquals(150, player().hp);
        assertEquals(150, player().mp);
        assertEquals(25, player().attack);
        assertEquals(22, player().critChance);
        waitFor("the level-up animation", () -> get(game, "upgradeSprite") != null, 1000);
        // levelUpTimer reads -1 once the level-up animation has ended.
        waitFor("its end", () -> player().levelUpTimer == -1, 2000);
    }

    @Test
    public void deathShowsMessage18ThenResetsAtTheTitleMenu() {
        GameScreen game = play();
        // At 10 hp, one monster blow of 10 is fatal, and level 3 will show whether the player gets
        // reset.
        player().hp = 10;
        player().level = 3;
        waitFor("the death animation", () -> player().hero.getAnimId() == 8, 10000);
        waitFor("message 18", () -> (Boolean) get(game, "showMessage") && getInt(game, "messageIndex") == 18, 5000);
        // SELECT closes message 18 and starts the transition back to the title.
        tap(SELECT);
        assertTrue((Boolean) get(game, "transitioning"));
        waitFor("the title menu", () -> screen() instanceof MenuScreen, 3000);
        assertEquals(100, player().hp);
        assertEquals(1, player().level);
    }

    @Test
    public void killStageDoneLeadsToTheNextStoryAndTheBossMap() {
        GameScreen game = play();
        // Ammo 3 shows that the stage change refills it to 100.
        player().ammo = 3;
        // Raising killCount to killTarget finishes stage 0's task at once.
        GameScreen.killCount = GameScreen.killTarget;
        waitFor("the task done", () -> (Boolean) get(game, "taskComplete"), 1000);
        waitFor("the next story", () -> game.phase == 0 && game.stage == 1 && game.storyIndex == 1, 5000);
        assertEquals(100, player().ammo);
        tap(RIGHT_SOFT);
        waitFor("loading", () -> game.phase == 2 && getInt(game, "loadProgress") == 100, 5000);
        assertNotNull(get(game, "enemies"));
        // monsterCount -1 together with a non-null enemies array marks the boss map.
        assertEquals(-1, getInt(game, "monsterCount"));
        assertTrue(game.showBossHint);
    }
}

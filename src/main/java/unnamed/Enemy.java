/*
 * Runs one enemy's per-tick behaviour as a state machine keyed on animIndex, with timer counting
 * ticks inside the current state. Most states end by returning to idle state 0 with timer reset.
 * State 0 settles the enemy onto ground and waits. Patrol state 1 walks until the player is close
 * ahead, states 5 to 7 are timed melee hits, 8 to 10 a charge that becomes a grab, and state 2
 * drains queued damage while the enemy drops. Terrain comes from Game.instance.map.sampleTiles,
 * hits go to Game.instance.player, and the static GameScreen.attacking flag is raised while a hit
 * phase runs.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

import J2ME.Actor;

public final class Enemy extends Actor
{
    /**
     * Only used to pick one of the three melee states when the player comes within reach.
     */
    private Random random;
    /**
     * Set by moveBy when the enemy rises and cleared when a dead enemy lands, so an enemy killed
     * in mid-air keeps updating until it reaches the ground.
     */
    private boolean jumping;
    /**
     * True only on ticks where state 2 actually dropped the enemy at least one pixel; reset at the
     * start of each unfrozen state 2 tick.
     */
    public boolean falling;
    private boolean frozen;
    private Image[] effectFrames;
    /**
     * When false, updateBehavior does nothing at all; starts true.
     */
    public boolean engaged;

    public Enemy() {
        this.random = new Random();
        this.engaged = true;
        this.health = 1500;
        this.maxHealth = 1500;
        this.effectFrames = new Image[4];
        for (int i = 0; i < 4; ++i) {
            try {
                // Loads frames numbered 1 to 4; a frame that fails to load stays null in its slot.
                this.effectFrames[i] = Image.createImage("/sprite/yidonghuanying" + (i + 1) + ".png");
            }
            catch (IOException ex) {}
        }
    }

    /**
     * cameraX and cameraY gate moveBy. cameraX also serves as the view offset in state 1. frozen
     * only pauses state 2.
     */
    public final void updateBehavior(final int cameraX, final int cameraY, boolean frozen) {
        if (!this.engaged) {
            return;
        }
        // A dead enemy stops updating unless it is still airborne, which lets state 2 carry it
        // down to ground and into state 3.
        if (this.health <= 0 && !this.jumping) {
            return;
        }
        this.frozen = frozen;
        switch (this.animIndex) {
            case 2: {
                if (frozen) {
                    break;
                }
                this.falling = false;
                // Queued damage is applied in chunks per tick: under 20 all at once, over 40 by
                // 40, otherwise by 20. Example: 100 pending becomes 60, then 20, then 0 over three
                // ticks, taking 100 health in total.
                if (this.pendingDamage > 0) {
                    // When the remaining queue would finish the enemy, health is pinned to 0, the
                    // queue cleared and 800 exp granted; clearing the queue keeps later ticks from
                    // granting it again.
                    if (this.health > 0 && this.health - this.pendingDamage <= 0) {
                        this.pendingDamage = 0;
                        this.health = 0;
                        Game.instance.player.exp += 800;
                    }
                    if (this.pendingDamage < 20) {
                        this.health -= this.pendingDamage;
                        this.pendingDamage = 0;
                    }
                    else if (this.pendingDamage > 40) {
                        this.pendingDamage -= 40;
                        this.health -= 40;
                    }
                    else {
                        this.pendingDamage -= 20;
                        this.health -= 20;
                    }
                }
                // Once support is found under the enemy, a dead enemy moves to state 3 with
                // jumping cleared so the check at the top of the method stops further updates; a
                // living one returns to idle.
                if (Game.instance.map.sampleTiles(this.posX, this.posY)[2] != 0) {
                    if (this.health <= 0) {
                        this.animIndex = 3;
                        this.timer = 0;
                        this.jumping = false;
                    }
                    else {
                        this.animIndex = 0;
                    }
                    break;
                }
                // Drops at most 8 px per tick, rechecking support before each pixel so the enemy
                // stops on the first supported row.
                for (int i = 0; i < 8; ++i) {
                    if (Game.instance.map.sampleTiles(this.posX, this.posY)[2] == 0) {
                        ++this.posY;
                        this.falling = true;
                    }
                }
                // While neither side sample is set, drifts 2 px, inside the 20 px margins. Here
                // direction 2 increases posX, the opposite of state 1 and moveBy, where direction
                // 3 does.
                if (Game.instance.map.sampleTiles(this.posX, this.posY)[0] == 0 && Game.instance.map.sampleTiles(this.posX, this.posY)[1] == 0) {
                    if (this.direction == 2) {
                        if (this.posX < GameScreen.mapWidth - 20) {
                            this.posX += 2;
                            break;
                        }
                        break;
                    }
                    else if (this.posX > 20) {
                        this.posX -= 2;
                        break;
                    }
                    break;
                }
                break;
            }
            case 0: {
                GameScreen.attacking = false;
                // Gravity for the idle state: each pixel fallen restarts the wait timer and calls
                // finishAction, so the wait below only counts ticks spent on the ground.
                for (int j = 0; j < 8; ++j) {
                    if (Game.instance.map.sampleTiles(this.posX, this.posY)[2] == 0) {
                        ++this.posY;
                        this.timer = 0;
                        Game.instance.map.finishAction();
                    }
                    else {
                        this.animIndex = 0;
                    }
                }
                // Waits 15 grounded ticks, then starts a patrol only if the player still has hp;
                // otherwise it keeps idling.
                if (this.timer < 15) {
                    ++this.timer;
                    break;
                }
                this.timer = 0;
                if (Game.instance.player.hp > 0) {
                    this.animIndex = 1;
                    break;
                }
                break;
            }
            case 1: {
                // A patrol lasts 60 ticks before falling back to idle, unless a turn or an attack
                // ends it sooner.
                if (this.timer < 60) {
                    ++this.timer;
                    // Skips moving and attacking when more than 40 px outside the 128 px view,
                    // measured relative to cameraX (range -40..168).
                    if (this.posX - cameraX < -40 || this.posX - cameraX > 168) {
                        break;
                    }
                    if (Game.instance.player.hp <= 0) {
                        this.animIndex = 0;
                        this.timer = 0;
                        break;
                    }
                    final int x = Game.instance.player.hero.getX();
                    // Attacks only when the hero is on exactly the same Y, within 30 px
                    // horizontally, and lies on the side the enemy is walking toward (direction 3
                    // walks toward larger X, direction 2 toward smaller).
                    if (Game.instance.player.hero.getY() == this.sprite.getY() && this.sprite.getX() > x - 30 && this.sprite.getX() < x + 30 && ((this.sprite.getX() < x && this.direction == 3) || (this.sprite.getX() > x && this.direction == 2))) {
                        // nextInt() % 3 ranges over -2..2, so its absolute value is 0..2 and the
                        // chosen state is 5, 6 or 7.
                        this.animIndex = Math.abs(this.random.nextInt() % 3) + 5;
                        this.timer = 0;
                        break;
                    }
                    this.sprite.setAnim(this.animIndex);
                    // Walks 6 px per tick. setDirection flips the facing and also resets animIndex
                    // and timer, so any turn here ends the patrol and returns to idle.
                    switch (this.direction) {
                        case 3: {
                            if (this.posX < GameScreen.mapWidth - 20) {
                                this.posX += 6;
                                // Sample index 1 ahead set means turn back; otherwise the walk
                                // goes on only while index 2 ahead shows support, so the enemy
                                // also turns at ledges.
                                if (Game.instance.map.sampleTiles(this.posX + 16, this.posY)[1] != 0) {
                                    this.setDirection(this.direction);
                                    break;
                                }
                                if (Game.instance.map.sampleTiles(this.posX + 16, this.posY)[2] != 0) {
                                    break;
                                }
                                this.setDirection(this.direction);
                                break;
                            }
                            this.setDirection(this.direction);
                            break;
                        }
                        case 2: {
                            if (this.posX > 20) {
                                this.posX -= 6;
                                if (Game.instance.map.sampleTiles(this.posX - 16, this.posY)[0] != 0) {
                                    this.setDirection(this.direction);
                                    break;
                                }
                                if (Game.instance.map.sampleTiles(this.posX - 16, this.posY)[2] != 0) {
                                    break;
                                }
                                this.setDirection(this.direction);
                                break;
                            }
                            this.setDirection(this.direction);
                            break;
                        }
                    }
                    break;
                }
                this.animIndex = 0;
                this.timer = 0;
                break;
            }
            case 5: {
                GameScreen.attacking = true;
                // Hits land on ticks 2 and 8 for 10 hp each, skipped while the hero's frame is 17
                // or above, so one swing costs at most 20 hp.
                if ((this.timer == 8 || this.timer == 2) && Game.instance.player.hero.getFrame() < 17) {
                    Game.instance.player.decayHp(10);
                }
                // Pre-increment makes the state last 12 ticks: the tick that moves timer to 12
                // returns to idle.
                if (++this.timer > 11) {
                    this.animIndex = 0;
                    GameScreen.attacking = false;
                    this.timer = 0;
                    break;
                }
                break;
            }
            case 6: {
                // Same timing as state 5, but also steps the enemy 2 px and drags the player with
                // turnTowardPlayer each tick.
                this.moveBy(cameraX, cameraY, this.direction, 2, 4);
                this.turnTowardPlayer(2, 4);
                GameScreen.attacking = true;
                if ((this.timer == 8 || this.timer == 2) && Game.instance.player.hero.getFrame() < 17) {
                    Game.instance.player.decayHp(10);
                }
                if (++this.timer > 11) {
                    this.animIndex = 0;
                    GameScreen.attacking = false;
                    this.timer = 0;
                    break;
                }
                break;
            }
            case 7: {
                this.moveBy(cameraX, cameraY, this.direction, 2, 5);
                this.turnTowardPlayer(2, 5);
                GameScreen.attacking = true;
                // Longest melee: 24 ticks with four possible hits at ticks 3, 9, 15 and 21, up to
                // 40 hp.
                if ((this.timer == 3 || this.timer == 9 || this.timer == 15 || this.timer == 21) && Game.instance.player.hero.getFrame() < 17) {
                    Game.instance.player.decayHp(10);
                }
                if (++this.timer > 23) {
                    this.animIndex = 0;
                    GameScreen.attacking = false;
                    this.timer = 0;
                    break;
                }
                break;
            }
            case 8:
            case 9:
            case 10: {
                // Fires startFlash on the first tick, 50 px above the sprite.
                if (this.timer == 0) {
                    Game.instance.map.startFlash(this.sprite.getX(), this.sprite.getY() - 50);
                }
                // Ticks 0 to 27 are the charge; ticks 28 and later are the grab, entered only by
                // jumping timer to 28 on contact.
                if (this.timer < 28) {
                    if (this.timer > 8) {
                        // From tick 9 the enemy dashes 8 px per tick, subject to moveBy's own
                        // checks.
                        this.moveBy(cameraX, cameraY, this.direction, 8, 0);
                        // Contact compares a 60 by 30 box above the sprite with a 40 by 40 box
                        // above the hero; on contact the timer skips to the grab phase and the
                        // state advances by one.
                        if (this.overlaps(this.sprite.getX() - 30, this.sprite.getY() - 30, 60, 30, Game.instance.player.hero.getX() - 20, Game.instance.player.hero.getY() - 40, 40, 40)) {
                            this.timer = 28;
                            GameScreen.attacking = true;
                            ++this.animIndex;
                        }
                    }
                    // A charge that reaches tick 27 without contact returns to idle; attacking is
                    // already true after a hit, so a hit at tick 27 is not cancelled.
                    if (this.timer >= 27 && !GameScreen.attacking) {
                        this.animIndex = 0;
                        this.timer = 0;
                    }
                }
                else {
                    if (this.timer > 40) {
                        this.moveBy(cameraX, cameraY, this.direction, 2, 2);
                        this.turnTowardPlayer(2, 2);
                    }
                    GameScreen.attacking = true;
                    // During the grab, hits land when timer minus 5 is a multiple of 3, so ticks
                    // 29, 32, ... 74: up to 16 hits of 10 hp, skipped while the hero's frame is
                    // 10.
                    if ((this.timer - 5) % 3 == 0 && Game.instance.player.hero.getFrame() != 10) {
                        Game.instance.player.decayHp(10);
                    }
                }
                ++this.timer;
                // The state also advances once when the timer reaches 8, so a run begun in state 8
                // shows 9 during the dash and 10 after contact.
                if (this.timer == 8) {
                    ++this.animIndex;
                }
                // Both phases end here: the grab runs until timer passes 75, then the enemy
                // returns to idle and the shared attack flag drops.
                if (this.timer > 75) {
                    this.animIndex = 0;
                    GameScreen.attacking = false;
                    this.timer = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * When the player is behind the enemy's facing, moves the player through movePlayer and writes
     * facing 3 for direction 2 and 2 otherwise.
     */
    private void turnTowardPlayer(final int step, final int rise) {
        if (this.direction == 2) {
            if (this.sprite.getX() > Game.instance.player.hero.getX()) {
                Game.instance.map.movePlayer(this.direction, 2, rise);
                Game.instance.player.facing = 3;
            }
        }
        else if (this.sprite.getX() < Game.instance.player.hero.getX()) {
            Game.instance.map.movePlayer(this.direction, 2, rise);
            Game.instance.player.facing = 2;
        }
    }

    /**
     * Steps horizontally only when pushX>0, no tile blocks 16 px ahead, and the enemy is inside the
     * 20 px margins. A rise when pushY>0 sets jumping.
     */
    public final void moveBy(final int pushX, final int pushY, final int direction, final int step, final int rise) {
        if (pushX > 0) {
            if (direction == 3) {
                if (Game.instance.map.sampleTiles(this.posX + 16, this.posY)[1] == 0 && Game.instance.map.sampleTiles(this.posX + 16, this.posY)[2] == 0 && this.posX < GameScreen.mapWidth - 20) {
                    this.posX += step;
                }
            }
            else if (Game.instance.map.sampleTiles(this.posX - 16, this.posY)[0] == 0 && Game.instance.map.sampleTiles(this.posX - 16, this.posY)[2] == 0 && this.posX > 20) {
                this.posX -= step;
            }
        }
        if (pushY > 0) {
            this.jumping = true;
            this.posY -= rise;
        }
    }

    /**
     * Flips the facing (2 becomes 3, any other value becomes 2) and for every slot index selects
     * slot 2 or slot 0. Resetting animIndex and timer means any caller also ends the current state
     * and returns to idle.
     */
    public final void setDirection(final int direction) {
        if (direction == 2) {
            this.direction = 3;
            for (int i = 0; i < this.sprite.getSlotCount(); ++i) {
                this.sprite.setAnim(i);
                this.sprite.setSlot(2);
            }
        }
        else {
            this.direction = 2;
            for (int j = 0; j < this.sprite.getSlotCount(); ++j) {
                this.sprite.setAnim(j);
                this.sprite.setSlot(0);
            }
        }
        this.animIndex = 0;
        this.timer = 0;
    }

    public final void onAnimEnd() {
    }
}

/*
 * Patrolling enemy driven by a state machine in updateAi, which takes the camera x and a pressed
 * flag on each call. State 0 idles, 1 walks and turns at walls, ledges and map edges, 2 attacks
 * the hero, 4 falls and drifts until it lands, and 5 is death. Damage is queued in pendingDamage
 * and drained a few points per call, with exp granted once when the queue would empty health.
 * Animation ends reach onAnimEnd through Actor.updateSprite; it plays the death animations, then
 * marks the monster removed and counts the kill.
 */
package unnamed;

import J2ME.Actor;

public final class Monster extends Actor {
    public int state;
    private boolean pressed;
    private boolean enabled;
    public boolean stunned;
    public boolean falling;

    public Monster() {
        enabled = true;
        health = 300;
        maxHealth = 300;
        // Starting at 30 makes the first updateAi push timer to 31, so a new monster starts
        // walking at once.
        timer = 30;
    }

    public final void updateAi(int cameraX, boolean pressed) {
        if (!enabled) {
            return;
        }

        // Kept for state 4, which does nothing while this is true.
        this.pressed = pressed;

        switch (state) {
            case 0:
                animIndex=0;
                timer++;

                // After a walk, an idle spell lasts 31 updates, since timer counts from 0 to 31.
                if (timer > 30) {
                    timer = 0;
                    state = 1;
                    animIndex=1;
                }
                break;
            case 1:
                // A walk lasts up to 60 updates; reverseDirection resets timer, so each turn
                // starts a fresh 60-update walk.
                if (timer < 60) {
                    timer++;
                    // Moves or attacks only from 100 px left of the camera x to 228 px right of
                    // it; outside that range, timer still runs out.
                    if (posX - cameraX >= -100 && posX - cameraX <= 228) {
                        int playerX = Game.instance.player.hero.getX();

                        // Attacks only when on exactly the hero's sprite y, within 30 px
                        // horizontally, and facing the hero, where direction 3 moves right and 2
                        // moves left.
                        if (sprite.getY() == Game.instance.player.hero.getY() && sprite.getX() > playerX - 30 && sprite.getX() < (playerX + 30)) {
                            if (sprite.getX() < playerX && direction == 3 || sprite.getX() > playerX && direction == 2) {
                                state = 2;
                                animIndex=2;
                                timer = 0;
                                break;
                            }
                        }

                        switch (direction) {
                            case 2://左移动
                                if (posX > 20) {
                                    posX -= 2;

                                    // Element 0 of the sample ahead turns a leftward walk back,
                                    // and so does a zero element 2. State 4 drops the monster
                                    // while element 2 is zero, so that element marks support
                                    // underfoot.
                                    if ((Game.instance.map.sampleTiles(posX - 16, posY)[0]) != 0) {
                                        reverseDirection();
                                    } else if (!((Game.instance.map.sampleTiles(posX - 16, posY)[2]) != 0)) {
                                        reverseDirection();
                                    }
                                } else {
                                    reverseDirection();
                                }
                                break;
                            case 3://右移动
                                if (posX < GameScreen.mapWidth - 20) {
                                    posX += 2;
                                    // A rightward walk checks element 1 for exactly 1 instead of
                                    // element 0.
                                    if ((Game.instance.map.sampleTiles(posX + 16, posY)[1]) == 1) {
                                        reverseDirection();
                                    } else if (!((Game.instance.map.sampleTiles(posX + 16, posY)[2]) != 0)) {
                                        reverseDirection();
                                    }
                                } else {
                                    reverseDirection();
                                }
                                break;
                        }
                    }
                } else {
                    state = 0;
                    timer = 0;
                }
                break;
            case 2:
                timer++;
                // The shared attacking flag is cleared on every attack update and set only on a
                // hit, so it reflects the current update.
                GameScreen.attacking = false;
                // Damage is checked only while the sprite shows frame 3; the hero takes none while
                // on animation 10.
                if (sprite.getFrame() == 3) {
                    if (overlaps(sprite.getX() - 30, sprite.getY() - 30, 60, 30, Game.instance.player.hero.getX() - 20, Game.instance.player.hero.getY() - 40, 40, 40)) {
                        GameScreen.attacking = true;

                        if (Game.instance.player.hero.getAnimId() != 10) {
                            Game.instance.player.decayHp(10);
                        }
                    }
                }

                // The attack ends after four updates, when timer passes 3.
                if (timer > 3) {
                    state = 0;
                    GameScreen.attacking = false;
                    timer = 0;
                    animIndex=0;
                }
                break;

            case 4:
                 if (!this.pressed) {
						falling = false;
                    // Lands once element 2 is non-zero. A stunned or dead monster then enters
                    // death (animation 4); the others go back to idle.
                    if (Game.instance.map.sampleTiles(posX, posY)[2] != 0) {

                        if (stunned || health <= 0) {
                            state = 5;
                            animIndex = 4;
                            timer = 0;
                            stunned = false;
                        } else {
                            timer = 0;
                            state = 0;
                            animIndex = 0;
                        }
                    } else {
                        // Falls up to 8 px per update, stopping at the first position where
                        // element 2 is non-zero.
                        for (int i = 0; i < 8; i++) {
                            if (Game.instance.map.sampleTiles(posX, posY)[2] == 0) {
                                posY++;
										  falling = true;
                            }
                        }

                        // While airborne with elements 0 and 1 clear, it drifts 2 px against its
                        // facing: right when direction is 2, left otherwise.
                        if (Game.instance.map.sampleTiles(posX, posY)[0] == 0 && Game.instance.map.sampleTiles(posX, posY)[1] == 0) {
                            if (direction == 2) {
                                if (posX < GameScreen.mapWidth - 20) {
                                    posX += 2;
                                }
                            } else {
                                if (posX > 20) {
                                    posX -= 2;
                                }
                            }
                        }
                    }
                }
                break;
        }


        // Example: 35 pending damage drains 20, then 10, then 5 over three updates. Exactly 20 or
        // exactly 10 drains 10 per update.
        if (pendingDamage > 0) {
            // If the queue would empty health, the whole queue is cancelled, health is set to 0
            // and 200 exp is granted. The health > 0 test limits this to one grant.
            if (health > 0 && health - pendingDamage <= 0) {
                pendingDamage = 0;
                health = 0;
                Game.instance.player.exp += 200;

            }

            if (pendingDamage < 10) {
                health -= pendingDamage;
                pendingDamage = 0;
            } else if (pendingDamage > 20) {
                pendingDamage -= 20;
                health -= 20;
            } else {
                pendingDamage -= 10;
                health -= 10;
            }

            // Death starts from whatever state the monster is in once health is gone, without
            // waiting for a landing.
            if (health <= 0 && state != 5) {
                state = 5;
                timer = 0;
                animIndex = 4;
            }
        }
    }

    /**
     * For each index below getSlotCount, selects that animation and sets its slot to 2 when
     * turning to direction 3, or to 0 when turning to direction 2. updateSprite reselects
     * animIndex on the next frame, and the timer reset restarts the walk window.
     */
    public final void reverseDirection() {
        int i;
        if (direction == 2) {
            direction = 3;
            for (i = 0; i < sprite.getSlotCount(); i++) {
                sprite.setAnim(i);
                sprite.setSlot(2);
            }
        } else {
            direction = 2;
            for (i = 0; i < sprite.getSlotCount(); i++) {
                sprite.setAnim(i);
                sprite.setSlot(0);
            }
        }
        timer = 0;
    }

    public final void onAnimEnd()
    {

        switch(animIndex)
        {
            // Animation 4 chains into 5, and timer is cleared so case 5 counts from zero.
            case 4:
                animIndex=5;
                timer=0;
                break;

            case 5:
                if (health <= 0) {
                    timer++;

                    // A dead monster waits six end-of-animation calls. Setting removed stops
                    // updateSprite, so the kill and the exp popup happen only once.
                    if (timer > 5) {
                        removed = 1;

                        // killCount never goes above killTarget.
                        if (GameScreen.killCount < GameScreen.killTarget) {
                            GameScreen.killCount++;
                        }

						      // Sets the popup fields with the same 200 exp that was granted when
						      // health ran out.
						      Game.instance.map.showExpPopup = true;
						      Game.instance.map.expGain = 200;

                    }
                } else {
                    // A monster still alive returns to idle after four calls on the last frame of
                    // animation 5.
                    timer++;

                    if (timer >= 4) {
                       timer = 0;
                        animIndex=0;
                        state=0;
                    }
                }
                break;
        }
    }

}

/*
 * Holds the player's mutable numbers (health, mana, experience, level, gear, money and position),
 * shared through public fields with the rest of the game. The constructor writes starting values
 * and then calls reset, which overrides part of them, and decayHp applies incoming hits through
 * the shield first.
 */
package unnamed;

public final class PlayerStats
{
    public int facing;
    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    public int exp;
    public int level;
    public int maxLevel;
    public int expToNext;
    public int attack;
    public int critChance;
    public int buffTimer;
    public int deaths;
    public int shield;
    public Sprite hero;
    public int x;
    public int y;
    public int weapon;
    public int ammo;
    public int gold;
    public int[][] weaponStats;
    /**
     * Starts at -1 and is not changed anywhere in this class.
     */
    public int levelUpTimer;

    public PlayerStats() {
        this.facing = 5;
        this.hp = 100;
        this.mp = 100;
        this.maxHp = 100;
        this.maxMp = 100;
        this.exp = 0;
        this.level = 1;
        this.maxLevel = 52;
        this.expToNext = 500;
        this.attack = 2;
        this.critChance = 20;
        this.buffTimer = 0;
        this.deaths = 0;
        this.shield = 0;
        this.x = 20;
        this.y = 281;
        this.weapon = 8;
        this.ammo = 300;
        this.gold = 300;
        this.weaponStats = new int[][] { { 2, 15 }, { 4, 20 }, { 6, 25 }, { 3, 7 }, { 6, 15 }, { 9, 20 }, { 5, 100 }, { 10, 200 }, { 15, 300 } };
        this.levelUpTimer = -1;
        // reset runs last, so ammo and gold end at 100 and attack at 20. facing, expToNext,
        // maxLevel and x keep the values set here.
        this.reset();
    }

    public final void reset() {
        this.weapon = 8;
        this.ammo = 100;
        this.gold = 100;
        this.attack = 20;
        this.buffTimer = 0;
        this.deaths = 0;
        this.shield = 0;
        this.maxHp = 100;
        this.maxMp = 100;
        this.level = 1;
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.exp = 0;
    }

    /**
     * Each call costs a fixed 10 points. A positive shield absorbs them first, and any amount the
     * shield goes below zero is taken from hp instead; hp is then clamped at 0.
     */
    public final void decayHp(final int amount) {
        if (this.shield > 0) {
            this.shield -= 10;
            if (this.shield < 0) {
                // Example: shield 4 drops to -6, so hp loses 6. The shield stays negative, so the
                // next call skips it and takes 10 from hp.
                this.hp += this.shield;
            }
        }
        else {
            this.hp -= 10;
        }
        if (this.hp < 0) {
            this.hp = 0;
        }
    }
}

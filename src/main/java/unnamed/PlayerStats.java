package unnamed;

public final class PlayerStats
{
    public int lives;
    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    public int exp;
    public int level;
    public int damage;
    public int gold;
    public int ammo;
    public int ammoCap;
    public int kills;
    public int deaths;
    private int shield;
    public Sprite hero;
    public int jumpPower;
    public int mapWidth;
    public int frameCount;
    public int cameraX;
    public int cameraY;
    public int[][] weaponTable;
    public int selectedSlot;

    public PlayerStats() {
        this.lives = 5;
        this.hp = 100;
        this.mp = 100;
        this.maxHp = 100;
        this.maxMp = 100;
        this.exp = 0;
        this.level = 1;
        this.damage = 52;
        this.gold = 500;
        this.ammo = 2;
        this.ammoCap = 20;
        this.kills = 0;
        this.deaths = 0;
        this.shield = 0;
        this.jumpPower = 20;
        this.mapWidth = 281;
        this.frameCount = 8;
        this.cameraX = 300;
        this.cameraY = 300;
        this.weaponTable = new int[][] { { 2, 15 }, { 4, 20 }, { 6, 25 }, { 3, 7 }, { 6, 15 }, { 9, 20 }, { 5, 100 }, { 10, 200 }, { 15, 300 } };
        final int[] array = { 0, 0, 0, 0, 0, 0 };
        this.selectedSlot = -1;
        // reset runs last, so cameraX/Y end at 100 and ammo at 20. lives, gold, damage and
        // jumpPower keep the values set here.
        this.reset();
    }

    public final void reset() {
        this.frameCount = 8;
        this.cameraX = 100;
        this.cameraY = 100;
        this.ammo = 20;
        this.kills = 0;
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
     * The argument is unused; each call costs 10. The shield absorbs first, and any shortfall
     * comes off hp: shield 4 becomes -6, so hp loses 6 and later hits go straight to hp.
     */
    public final void decayHp(final int n) {
        if (this.shield > 0) {
            this.shield -= 10;
            if (this.shield < 0) {
                this.hp += this.shield;
            }
        }
        else {
            this.hp -= 10;
        }
        // Keeps hp from going below 0.
        if (this.hp < 0) {
            this.hp = 0;
        }
    }
}

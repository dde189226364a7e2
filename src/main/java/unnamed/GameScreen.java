/*
 * Runs one mission screen in four phases held in phase: 0 scrolls a wrapped story with per-line
 * fading, 1 lasts a single paint, 2 advances loadProgress and loads images and the level at fixed
 * checkpoints, and 3 is play. In play, onKey and handleAction turn key codes into a movement state
 * (playerAction, pendingAction) and attack starts (acting, attackType). update then runs
 * levelling, death, stun, combo, gun and skill logic and pixel-by-pixel movement. paint is not
 * draw-only: drawWorld also moves monsters and enemies, tests the attack box and gun line against
 * them, and adds pendingDamage. Position is split between the camera (cameraX, cameraY) and the
 * player's screen position (player.x, player.y), and collision is read at their sum from
 * collisionLayer. A finished goal goes back to phase 0 with the next story through
 * drawTaskComplete, and death leaves through the message box and a closing bar transition into
 * scene 3.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import J2ME.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both update and paint have to run for play to work, because paint applies hits, advances sprite
 * animations and counts the flash and level-up frames that update then reads.
 */
public final class GameScreen implements Screen
{
    /**
     * While true, update stuns the player unless a shield or a combo animation is running.
     * drawWorld clears it when the boss reaches animIndex 2.
     */
    public static boolean attacking;
    /**
     * Map width in world pixels (tile columns × 32), set by loadLevel; drawWorld stops pushing a
     * monster to the right once its posX reaches mapWidth - 20.
     */
    public static int mapWidth;
    /**
     * Counts toward killTarget on even stages; the code here only resets it to 0, in loadLevel and
     * drawTaskComplete, and update ends the stage when killTarget - killCount reaches 0.
     */
    public static int killCount;
    public static int killTarget;
    private Graphics graphics;
    /**
     * Bound once at construction, so Game.instance and its player must exist before this screen is
     * built; drawWorld and drawTransition also reach the same object as Game.instance.player.
     */
    private PlayerStats player = Game.instance.player;
    /**
     * Screen flow: 0 story, 1 one-frame step, 2 loading, 3 play; onKey ignores most keys until
     * phase 3.
     */
    byte phase = 0;
    /**
     * While true, isRunning returns false, so monster and enemy AI and the hero animation stop,
     * and onKey sends keys to the menu instead of handleAction.
     */
    public boolean menuOpen;
    private Vector introLines;
    /**
     * Index into stories, advanced together with stage in drawTaskComplete; paint reads
     * stories[storyIndex], so it must stay within the seven entries.
     */
    byte storyIndex;
    /**
     * Seven story texts for phase 0; after the one shown once stage has reached 6, paint resets
     * the player and switches to scene 3 instead of loading a level.
     */
    private String[] stories = {
        "\u636e\u603b\u90e8\u4e86\u89e3\uff0c\u5728\u5357\u8fb9\u7684\u4e00\u4e2a\u5c71\u533a\u5de5\u5382\u5185\u6709\u6076\u52bf\u529b\u5728\u8fdb\u884c\u519b\u706b\u4ea4\u6613\uff0c\u8d70\u79c1\u7684\u519b\u706b\u6570\u91cf\u76f8\u5f53\u5e9e\u5927\u3002\u4e00\u65e6\u8fd9\u6279\u519b\u706b\u4ea4\u6613\u6210\u529f\uff0c\u5bf9\u57ce\u5e02\u6cbb\u5b89\u5c06\u53d7\u5230\u4e25\u91cd\u7684\u5a01\u80c1\u3002\u4f60\u9700\u8981\u53bb\u963b\u6b62\u4ed6\u4eec\u7684\u4ea4\u6613\uff0c\u5c06\u8d70\u79c1\u7684\u519b\u706b\u5168\u90e8\u9500\u6bc1\u3002",
        "\u73b0\u5728\u5df2\u7ecf\u638c\u63e1\u4e86\u5927\u91cf\u7684\u8bc1\u636e\uff0c\u7ecf\u8fc7\u5206\u6790\uff0c\u786e\u8ba4\u8d1d\u5c14\u683c\u96f7\u592b\u79c1\u81ea\u643a\u5e26\u57fa\u56e0\u590d\u5236\u8ba1\u5212\u9003\u8d70\u3002\u73b0\u5728\u9700\u8981\u628a\u4ed6\u627e\u51fa\u6765\uff0c\u62ff\u56de\u57fa\u56e0\u590d\u5236\u8ba1\u5212\u7684\u673a\u5bc6\u6587\u4ef6\u3002\u76ee\u524d\u6211\u4eec\u6240\u638c\u63e1\u7684\u60c5\u51b5\uff0c\u53d1\u73b0\u5728\u5317\u9762\u7684\u79d8\u5bc6\u57fa\u5730\u91cc\uff0c\u53ef\u80fd\u5c31\u662f\u8d1d\u5c14\u683c\u96f7\u592b\u7684\u85cf\u8eab\u4e4b\u5730\uff0c\u73b0\u5728\u9700\u8981\u4f60\u524d\u53bb\u8c03\u67e5\u4e00\u4e0b\u3002",
        "\u5df2\u53d1\u73b0\u5357\u5317\u9762\u533a\u57df\u6709\u590d\u5236\u4eba\u7684\u51fa\u73b0\uff0c\u76ee\u524d\u662f\u4e00\u7247\u6050\u614c\u3002\u5317\u9762\u5df2\u6709\u4eba\u963b\u6b62\u590d\u5236\u4eba\u8fdb\u653b\uff0c\u4f46\u662f\u5357\u9762\u8fd8\u9700\u8981\u4f60\u7684\u5e2e\u52a9\uff0c\u5feb\u53bb\u963b\u6b62\u590d\u5236\u4eba\u7684\u8fdb\u653b\uff0c\u51cf\u5c11\u4eba\u5458\u4f24\u4ea1\uff0c\u5c06\u4e8b\u6001\u63a7\u5236\u4f4f\u3002",
        "\u6839\u636e\u60c5\u51b5\u6765\u770b\uff0c\u76ee\u524d\u5927\u6279\u7684\u590d\u5236\u4eba\u90fd\u805a\u96c6\u5728\u897f\u8fb9\u7684\u4ed3\u5e93\u4e2d\uff0c\u4e0d\u77e5\u9053\u8fd9\u4e48\u4e00\u5927\u6279\u590d\u5236\u4eba\u805a\u96c6\u5728\u90a3\u91cc\u60f3\u8981\u505a\u4ec0\u4e48\uff1f\u4f60\u6700\u597d\u524d\u53bb\u770b\u770b\u5427\u3002",
        "\u57fa\u56e0\u590d\u5236\u8ba1\u5212\u5df2\u7ecf\u88ab\u8d1d\u5c14\u683c\u96f7\u592b\u8fdb\u884c\u4e86\u5347\u7ea7\uff0c\u4e5f\u5c31\u662f\u57fa\u56e0\u7a81\u53d8\u8ba1\u5212\u3002\u4ed6\u5c06\u590d\u5236\u4eba\u5168\u90e8\u8f6c\u5316\u4e3a\u57fa\u56e0\u7a81\u53d8\u8005\uff0c\u88ab\u8f6c\u5316\u7684\u6218\u58eb\u5c06\u4f1a\u6709\u5f88\u5f3a\u7684\u6218\u6597\u529b\uff0c\u5341\u5206\u53ef\u6015\uff01\u8fd9\u5c06\u5bf9\u603b\u90e8\u662f\u4e00\u79cd\u5a01\u80c1\u3002\u73b0\u5728\u6b63\u662f\u9700\u8981\u4f60\u7684\u65f6\u5019\uff01",
        "\u6700\u7ec8\u4e4b\u6218\u7ec8\u4e8e\u6765\u4e34\uff0c\u8d1d\u5c14\u683c\u96f7\u592b\u5df2\u7ecf\u50cf\u6761\u4e27\u5bb6\u4e4b\u72ac\u3002\u518d\u6b21\u7ed9\u4ed6\u6700\u540e\u7684\u6253\u51fb\u5427\uff01\u4e8b\u60c5\u4e5f\u8be5\u7ed3\u675f\u4e86\uff0c\u53bb\u634d\u536b\u4f60\u7684\u8363\u8a89\u4e0e\u6b63\u4e49\u5427\uff01",
        "\u8d1d\u5c14\u683c\u96f7\u592b\u4e8b\u4ef6\u7ec8\u4e8e\u5e73\u606f\uff0c\u4e00\u5207\u4e0d\u5b89\u56e0\u7d20\u7684\u5b9e\u9a8c\u4e5f\u90fd\u88ab\u74e6\u89e3\u3002\u57ce\u5e02\u53c8\u6062\u590d\u4e86\u5e73\u9759\u7684\u6c14\u606f\uff0c\u597d\u8c61\u4ec0\u4e48\u4e8b\u60c5\u90fd\u6ca1\u6709\u53d1\u751f\u8fc7\u4e00\u6837\u3002\u4f46\u4e8b\u60c5\u7ec8\u7a76\u662f\u53d1\u751f\u4e86\uff0c\u5728\u8fd9\u4e2a\u4e8b\u4ef6\u4e2d\uff0c\u6211\u4eec\u7684\u4e3b\u4eba\u516c\u514b\u91cc\u65af\u65e0\u7591\u662f\u6700\u5927\u7684\u82f1\u96c4\u3002\u4ed6\u4e5f\u662f\u6267\u653f\u515a\u7684\u82f1\u96c4\uff01\u4ed6\u5c06\u7ee7\u7eed\u634d\u536b\u8fd9\u5ea7\u57ce\u5e02\uff0c\u7ee7\u7eed\u5c06\u6b63\u4e49\u4e3b\u6301\u5230\u5e95\uff01\uff01\uff01"
    };
    /**
     * Message box texts picked by index; handleAction uses 8 when mp is below 25 for a skill, 19
     * with no weapon and 6 with no ammo, the menu uses 3 after saving and update uses 18 on death.
     */
    private String[] messages = {
        "\u8bf7\u6309\u53f3\u8f6f\u4ef6\u6253\u5f00\u7ba1\u7406\u83dc\u5355",
        "\u8bf7\u9009\u62e9\u6280\u80fd\u88c5\u5907\u83dc\u5355", "\u8bf7\u9009\u62e9\u80cc\u5305\u83dc\u5355",
        "\u641c\u72d7\u6e38\u5206\u4eab",
        "\u8bf7\u6309\u4e0b\u5df2\u88c5\u5907\u7684\u6280\u80fd\u5feb\u6377\u952e\uff0c\u201c7\u201d\u201c*\u201d\u201c9\u201d",
        "\u8bf7\u6309\u4e0b\u201c0\u201d\u952e\u4f7f\u7528\u673a\u67aa", "\u5b50\u5f39\u5df2\u7528\u5b8c",
        "\u672a\u88c5\u5907\u6280\u80fd\uff01", "\u6280\u529b\u503c\u4e0d\u8db3\uff01",
        "\u8bf7\u88c5\u5907\u9053\u5177\u5230\u5feb\u6377\u680f",
        "\u8bf7\u88c5\u5907\u6280\u80fd\u5230\u5feb\u6377\u680f", "\u8be5\u6b66\u5668\u5df2\u88c5\u5907\uff01",
        "\u8be5\u6b66\u5668\u88c5\u5907\u6210\u529f",
        "\u8bf7\u9009\u62e9\u5927\u578b\u4f53\u529b\u836f\u5242\u6216\u5927\u578b\u6280\u529b\u836f\u5242\u88c5\u5907\u5230\u5feb\u6377\u680f\uff01",
        "\u62c6\u9664\u70b8\u5f39\u5c0f\u6e38\u620f:\u65b9\u5411\u952e\u63a7\u5236\u65b9\u5757\u79fb\u52a8\uff0c\u8fdb\u5165\u6307\u5b9a\u4f4d\u7f6e\u540e\u70b8\u5f39\u62c6\u9664\u5b8c\u6210\u3002",
        "\u8bf7\u6309\u6307\u793a\u8fd4\u56de\u603b\u90e8\uff01",
        "\u5fc5\u987b\u89e3\u9664\u70b8\u5f39\u624d\u80fd\u5b8c\u6210\u4efb\u52a1",
        "\u4efb\u52a1\u5b8c\u6210\uff01", "\u4e3b\u89d2\u6b7b\u4ea1\uff01",
        "\u672a\u88c5\u5907\u4efb\u4f55\u6b66\u5668\uff01"
    };
    /**
     * -1 means no text chosen; paint sets it back to -1 on every frame where showMessage is false.
     */
    private byte messageIndex = -1;
    /**
     * Top-left of the view in world pixels; collision and spawn positions are world pixels,
     * reached as cameraX + player.x and cameraY + player.y, and loadLevel replaces the starting
     * 160.
     */
    private int cameraX = 0;
    private int cameraY = 160;
    /**
     * Three offsets that loadLevel starts at 0, 77 and 154, evenly spaced over 231; horizontal
     * scrolling moves them one pixel per two camera pixels and wraps them by 231 to keep them
     * within -77..128.
     */
    private int scroll1;
    private int scroll2;
    private int scroll3;
    /**
     * While nonzero, update moves the camera and the player 10 px per tick in opposite directions,
     * so the world position is unchanged, until the offset is used up.
     */
    private int slideOffset;
    /**
     * Collision codes sampled by updateSensors around the player; 1 and 5 act as floor, 1, 5 and
     * 25 block sideways movement, 1 overhead ends a jump, and 5 at head height is a ledge.
     */
    private byte tileBelow;
    private byte tileAbove;
    private byte tileLeft;
    private byte tileRight;
    private byte tileUpperLeft;
    private byte tileUpperRight;
    /**
     * Screen shake: shakeTime counts down once per update while shakeOffset flips sign at
     * shakeAmount; drawWorld adds it to the tile y only.
     */
    private int shakeTime;
    private int shakeOffset;
    private int shakeAmount = 2;
    /**
     * Mission number 0 to 6; even values load the first map set with a 10-kill goal, odd values
     * the second set with a boss, and 6 only shows the closing story.
     */
    byte stage = 0;
    /**
     * Movement state read by update: 0 idle, 1 rising (jump or ledge climb), 2 falling, 3 walking
     * left, 4 walking right.
     */
    private byte playerAction;
    /**
     * Direction still held, 3 or 4, remembered while another action runs so the walk resumes once
     * the player is idle again; a key release (1000) clears it.
     */
    private byte pendingAction;
    /**
     * When set, a jump or a fall also drifts 4 px per tick in the facing direction.
     */
    private boolean airMove;
    /**
     * Blocks all key input while a bar transition plays; transitionType 0 closes the bars to black
     * and 1 opens them.
     */
    private boolean transitioning;
    private byte transitionType;
    private byte menuCursor;
    private int menuTop;
    private String[] menuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u4fdd\u5b58",
        "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    /**
     * Rise per tick, read backwards through jumpStep: steps 10 down to 1 give 15, 13, 11, 9, 7, 5,
     * 3, 1, 0, 0, a total of 64 px, two tiles.
     */
    private int[] jumpSpeeds = {0, 0, 0, 1, 3, 5, 7, 9, 11, 13, 15};
    private int jumpStep;
    private int moveX;
    private int moveY;
    /**
     * Pixels walked per update tick; the skill dash sets it back to 8 when the run-up ends.
     */
    private int walkSpeed = 8;
    private boolean taskComplete;
    private int taskCompleteTimer;
    private boolean touchedEnemy;
    /**
     * The 128-px screen is split into 128 / 16 = 8 bars, so a transition takes 16 frames while
     * transitionStep counts up to 16.
     */
    private int transitionWidth = 16;
    private int transitionStep;
    /**
     * Story text starts below the 20..140 band in which lines fade in, and paint scrolls it up one
     * pixel per frame.
     */
    private int introScrollY = 150;
    /**
     * Per-line RGB, raised by 5 per frame to 250 inside the band and lowered by 5 above it; all
     * three channels move together, so lines stay grey.
     */
    private int[][] introLineColors;
    private boolean showKillCount;
    public boolean showBossHint;
    /**
     * Counts 0 to 100 in steps of 2 during phase 2; the loading work in paint is tied to exact
     * even values.
     */
    private int loadProgress;
    /**
     * tileLayer is only drawn and gives the map size, collisionLayer drives movement, and
     * spawnLayer holds spawn codes; all three come from loadMap.
     */
    private byte[][] tileLayer;
    private byte[][] collisionLayer;
    private byte[][] spawnLayer;
    private Image[] tileImages;
    private Image shortcutImage;
    private Image statusBarImage;
    /**
     * After loadLevel each count holds the number placed, or -1 when the map has none; drawWorld
     * treats any value below 1 as empty.
     */
    private Monster[] monsters;
    private Enemy[] enemies;
    private int monsterCount = 0;
    private int enemyCount = 0;
    private Image[] digitImages;
    /**
     * Bullet reach in 10-px steps, 0 to 12 and back to 0, so the gun's hitX sweeps up to 120 px
     * ahead over 13 ticks.
     */
    private int bulletStep;
    /**
     * Pixels covered by the skill run-up, 8 per tick up to 120 (15 ticks); it stays at 120 during
     * the strike, and notAttacking clears it.
     */
    private int dashDistance;
    /**
     * -1 when idle; startFlash sets 0 and drawWorld blacks the screen while it counts 0 to 6,
     * leaving it at 7, the value the skill in update waits for.
     */
    private int flashTimer = -1;
    /**
     * Cleared while the skill flash runs and during a level-up; while false, drawWorld hides the
     * exp popup and the stage-complete text.
     */
    private boolean showOverlay = true;
    private Random random = new Random();
    /**
     * A skill hit sets 2; updateSkillEffects draws one white frame and lowers it to 1.
     */
    private int whiteFlash;
    private int skillStage = -1;
    /**
     * Position in the seven-hit combo, 0 to 6; the hero plays animation comboIndex + 17 and deals
     * damage on comboHitFrames[comboIndex].
     */
    private int comboIndex;
    /**
     * Time of the press and time the last chain ended, in ms; a press within 400 ms of a chain
     * ending continues it.
     */
    private long attackPressTime;
    private long lastAttackTime;
    private boolean acting;
    private boolean attackHeld;
    private boolean canMove;
    private boolean attackQueued;
    /**
     * 0 melee combo, 1 gun, 2 skill dash; notAttacking resets it to 0.
     */
    private int attackType;
    /**
     * Animation frame on which each combo hit lands, one entry per comboIndex.
     */
    private int[] comboHitFrames;
    /**
     * Frames of strike animation 24 on which the skill deals damage, 13 hits in all.
     */
    private int[] skillHitFrames;
    private boolean hitActive;
    /**
     * 1 for normal hits, 2 for crits and the skill; each combo tick sets it back to 1.
     */
    private int damageMultiplier;
    /**
     * Centre of the attack box in screen pixels, set 20 px ahead of the hero by setHitbox or
     * pushed outward by the gun.
     */
    private int hitX;
    private int hitY;
    private int critFlag;
    /**
     * Displacement from the last movePlayer call, which drawWorld uses to push struck monsters and
     * enemies; zeroed outside lunge frames.
     */
    private int lastDx;
    private int lastDy;
    public boolean showExpPopup;
    /**
     * The popup slides open 10 px per frame, then its text stays for 40 frames.
     */
    private int expPopupTimer;
    private int expPopupWidth;
    public int expGain;
    private boolean showMessage;
    private Vector messageLines;
    private int rowHeight;
    private int messageHeight;
    private String conversationText;
    /**
     * Ten floating damage entries, each {world x, world y, value, active flag, crit flag that
     * drawEffects also uses as a timer}, filled in turn by addDamageNumber.
     */
    private int[][] damageNumbers;
    private int damageIndex;
    private Sprite upgradeSprite;

    public GameScreen() {
        comboIndex = 0;
        canMove = true;
        comboHitFrames = new int[]{2, 7, 7, 5, 3, 5, 1};
        skillHitFrames = new int[]{1, 3, 7, 10, 14, 18, 22, 26, 30, 35, 40, 45, 48};
        damageMultiplier = 1;
        rowHeight = FontInfo.lineHeight;
        damageNumbers = new int[10][5];
        attacking = false;
        // When the player is alive and not levelling up, a right-press sets up the hero's slots
        // and facing as for a walk to the right; the two lines after it clear the walk state that
        // press leaves behind.
        player.facing = 3;
        handleAction(-4);
        playerAction = 0;
        pendingAction = 0;
        // Digit images 0 to 9 back drawNumber; if one fails to load, the entries from that one
        // onward stay null.
        try {
            digitImages = new Image[10];
            for(int i = 0; i < digitImages.length; i++) {
                digitImages[i] = Image.createImage("/xScore/shuzi" + i + ".png");
            }

        }
        catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    /**
     * Order of checks: transitions swallow every key, an open message box accepts only 53 or -5, a
     * finished load turns any key into the start of play, and -7 skips the story. Only in phase 3
     * do keys reach the menu, handleAction and the release code 1000.
     */
    public final void onKey(int keyCode) {
        if(transitioning) {
            return;
        }
        if(showMessage) {
            if(keyCode == -5 || keyCode == 53) {
                showMessage = false;
                // Closing the box after death starts the closing transition; drawTransition then
                // resets the player and switches to scene 3.
                if(player.hp <= 0) {
                    transitioning = true;
                    transitionType = 0;
                }
            }
            return;
        }
        // Any key, once loading hits 100, starts play behind the opening bar transition.
        if(phase == 2 && loadProgress == 100) {
            phase = 3;
            transitioning = true;
            transitionType = 1;
            loadProgress = 0;
            return;
        }
        // Skipping excludes stage 6, so the closing story always runs to its end; paint draws the
        // skip label only below stage 6 to match.
        if(keyCode == -7 && phase == 0 && stage < 6) {
            phase = 1;
            introScrollY = 150;
            introLines = null;
            introLineColors = null;
        }
        if(phase <= 2) {
            return;
        }
        // The cursor wraps over the four menuItems: up from 0 goes to 3 and down from 3 goes to 0.
        if(menuOpen) {
            switch(keyCode) {
            case 50: // '2'
            case -1:
                if(menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = 3;
                }
                break;

            case 56: // '8'
            case -2:
                if(menuCursor < 3) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
                break;

            // 0 closes the menu, 1 sets sceneIndex 1 and switches to scene 4, 2 saves and shows
            // messages[3], 3 resets the player and switches to scene 3.
            case 53: // '5'
            case -5:
            case -6:
                switch(menuCursor) {
                case 0:
                    menuOpen = false;
                    break;

                case 3:
                    player.reset();
                    Game.instance.switchScene(3);
                    break;

                case 2:
                    saveGame();
                    showMessage = true;
                    messageIndex = 3;
                    break;

                case 1:
                    Game.instance.sceneIndex = 1;
                    Game.instance.switchScene(4);
                    break;
                }
                break;

            case -7:
                menuOpen = false;
                break;
            }
        } else {
            handleAction(keyCode);
        }
        // A release stops a walk in progress and forgets the held direction, whether or not the
        // menu is open.
        switch(keyCode) {
        case 1000: 
            if(playerAction == 3 || playerAction == 4) {
                playerAction = 0;
            }
            pendingAction = 0;
            break;
        }
    }

    private void drawMenu() {
        if(menuOpen) {
            // The box is four rows plus 7 px tall, centred on the 160-px screen; with a 12-px line
            // height it is 55 px tall and starts at y 52, and rows sit lineHeight + 1 apart.
            menuTop = (160 - ((FontInfo.lineHeight << 2) + 7)) / 2;
            graphics.setColor(0xffffff);
            graphics.fillRect(0, menuTop, 128, (FontInfo.lineHeight << 2) + 7);
            graphics.setColor(0);
            graphics.fillRect(1, menuTop + 1, 126, (FontInfo.lineHeight << 2) + 5);
            for(int i = 0; i < menuItems.length; i++) {
                if(menuCursor == i) {
                    graphics.setColor(0xffff00);
                    graphics.drawString(menuItems[i], 64, menuTop + 1 + i * FontInfo.lineHeight + i, 17);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.drawString(menuItems[i], 64, menuTop + 1 + i * FontInfo.lineHeight + i, 17);
                }
            }

            // Held at 1 on every frame the menu is drawn, the same value the help entry sets
            // before switching scene.
            Game.instance.sceneIndex = 1;
        } else
        {
            // With the menu closed, the shortcut bar is drawn against the bottom-right corner
            // (anchor 40).
            graphics.drawImage(shortcutImage, 128, 160, 40);
        }
    }

    /**
     * Every hero animation request goes through here: none is applied during a level-up, and once
     * hp is 0 or less every request becomes animation 8, so later calls cannot replace the death
     * pose.
     */
    private void setPlayerAction(int action) {
        if(player.levelUpTimer >= 0) {
            return;
        }
        if(player.hp <= 0) {
            if(player.hero.getAnimId() != 8) {
                player.hero.setAnim(8);
            }
        } else {
            player.hero.setAnim(action);
        }
    }

    /**
     * Handles a key code in play; 1000 is a release.
     */
    private void handleAction(int actionCode) {
        switch(actionCode) {
        case 52: // '4'
        case -3:
            // Walking needs movement allowed, no level-up, the player alive and no gun fire. The
            // direction is always stored in pendingAction, but a walk only starts from idle;
            // otherwise update starts it once the player is idle again.
            if(canMove && player.levelUpTimer < 0 && player.hp > 0 && attackType != 1) {
                pendingAction = 3;
                if(playerAction == 0) {
                    playerAction = 3;
                    if(!acting) {
                        player.facing = 2;
                        // For each slot index j, animation j is selected and its slot set to 2 for
                        // facing left (0 in the right-hand case), and then animation 1 is set for
                        // the walk.
                        for(int j = 0; j < player.hero.getSlotCount(); j++) {
                            setPlayerAction(j);
                            player.hero.setSlot(2);
                        }

                        setPlayerAction(1);
                        return;
                    }
                }
            }
            break;

        case 54: // '6'
        case -4:
            if(canMove && player.levelUpTimer < 0 && player.hp > 0 && attackType != 1) {
                pendingAction = 4;
                if(playerAction == 0) {
                    playerAction = 4;
                    if(!acting) {
                        player.facing = 3;
                        for(int k = 0; k < player.hero.getSlotCount(); k++) {
                            setPlayerAction(k);
                            player.hero.setSlot(0);
                        }

                        setPlayerAction(1);
                        return;
                    }
                }
            }
            break;

        case 50: // '2'
        case -1:
            // Jumps start only from idle or walking (0, 3, 4) and not during an attack; moveX is
            // cleared because update decides the drift through airMove.
            if(!acting && player.levelUpTimer < 0 && player.hp > 0 && attackType != 1 && (playerAction > 2 || playerAction == 0)) {
                playerAction = 1;
                moveX = 0;
                return;
            }
            break;

        case -2:
        case 56: // '8'
            return;

        case -5:
        case 53: // '5'
            // Blocked during gun fire and the skill (attackType above 0). A press during an attack
            // queues the next combo hit, and a new combo needs idle and neither animation 6 (set
            // on landing) nor 10 (stun).
            if(!transitioning && attackType <= 0) {
                if(acting) {
                    attackQueued = true;
                }
                if(playerAction == 0 && player.hero.getAnimId() != 6 && player.hero.getAnimId() != 10) {
                    attackHeld = true;
                    acting = true;
                    attackType = 0;
                    attackPressTime = System.currentTimeMillis();
                    return;
                }
            }
            break;

        case -6:
            return;

        case -7:
            if(!acting && attackType != 1) {
                menuOpen = true;
                return;
            }
            break;

        case 35: // '#'
        case 42: // '*'
            // The skill costs 25 mp, needs the idle animation and nothing else running, and first
            // starts the 7-frame black flash, which update waits out before the dash.
            if(player.levelUpTimer < 0 && attackType != 1 && playerAction == 0 && !acting && player.hero.getAnimId() == 0) {
                if(player.mp >= 25) {
                    attackHeld = true;
                    acting = true;
                    attackType = 2;
                    skillStage = 0;
                    startFlash(player.x, player.y - 30);
                    player.mp -= 25;
                    return;
                }
                showMessage = true;
                messageIndex = 8;
                return;
            }
            break;

        case 48: // '0'
            // Gun fire needs an equipped weapon (0 or more), ammo and the idle animation;
            // otherwise messages[19] or messages[6] names what is missing.
            if(player.levelUpTimer < 0 && playerAction == 0) {
                if(player.weapon >= 0 && player.ammo > 0 && player.hero.getAnimId() == 0) {
                    attackHeld = true;
                    acting = true;
                    attackType = 1;
                    return;
                }
                if(player.weapon < 0) {
                    messageIndex = 19;
                    showMessage = true;
                    return;
                }
                if(player.ammo <= 0) {
                    messageIndex = 6;
                    showMessage = true;
                    return;
                }
            }
            break;

        // Releasing any key ends attackHeld, which stops gun fire and combo chaining in update.
        case 1000: 
            attackHeld = false;
            break;
        }
    }

    public final void update() {
        // At most one level per call: exp restarts at 0, the threshold grows by 100, max HP and MP
        // by 50, attack by 5 and crit chance by 2, both pools refill, and levelUpTimer 0 starts
        // the animation that drawLevelUp runs.
        if(player.level < player.maxLevel && player.exp >= player.expToNext) {
            player.exp = 0;
            player.levelUpTimer = 0;
            player.level++;
            player.expToNext += 100;
            player.maxHp += 50;
            player.maxMp += 50;
            player.attack += 5;
            player.critChance += 2;
            player.hp = player.maxHp;
            player.mp = player.maxMp;
        }
        // Play logic runs only in phase 3 and never while the level-up animation plays.
        if(phase == 3 && player.levelUpTimer < 0) {
            if(player.hp <= 0) {
                // A dead player in the air keeps falling; on the ground the hero is locked, plays
                // animation 8, then 9 once 8 finishes, and messages[18] opens, which onKey turns
                // into the exit transition.
                if(tileBelow == 0) {
                    playerAction = 2;
                } else {
                    player.hp = 0;
                    canMove = false;
                    notAttacking();
                    acting = false;
                    if(!showMessage) {
                        if(player.hero.getAnimId() != 8 && player.hero.getAnimId() != 9) {
                            onKey(1000);
                            setPlayerAction(8);
                        } else
                        if(player.hero.finished) {
                            player.hero.setAnim(9);
                            if(!transitioning) {
                                showMessage = true;
                            }
                            messageIndex = 18;
                        }
                    }
                }
            } else {
                if(player.shield > 0) {
                    player.shield--;
                }
                // When the buff runs out, attack drops to 80 percent with integer division; for
                // example, 55 becomes 44.
                if(player.buffTimer > 0) {
                    player.buffTimer--;
                    if(player.buffTimer == 0) {
                        player.attack = (player.attack * 80) / 100;
                    }
                }
                if(attacking) {
                    if(player.hero.getAnimId() < 17 && player.shield == 0) {
                        onKey(1000);
                        setPlayerAction(10);
                        canMove = false;
                    }
                } else {
                    // Once the stun ends, the hero goes from animation 10 back to idle and
                    // movement is unlocked.
                    if(player.hero.getAnimId() == 10) {
                        setPlayerAction(0);
                    }
                    canMove = true;
                }
            }
            // Nothing below runs while the player is stunned, so attacks, jumps and walking all
            // pause until attacking is cleared.
            if(!attacking) {
                if(acting) {
                    // Gun fire stops once the key is released and the current fire animation has
                    // finished.
                    if(!attackHeld && player.hero.finished && attackType == 1) {
                        notAttacking();
                        acting = false;
                    }
                    switch(attackType) {
                    default:
                        break;

                    case 0:
                        damageMultiplier = 1;
                        canMove = false;
                        // Combo timing is checked once per press, since lastAttackTime is only set
                        // when a chain ends. If a chain ended at 1000 ms, a press at 1300 ms moves
                        // to the next hit and a press at 1500 ms restarts at 0; past index 6 it
                        // wraps to 0.
                        if(lastAttackTime > 0L) {
                            if(attackPressTime - lastAttackTime < 400L) {
                                comboIndex++;
                                if(comboIndex > 6) {
                                    comboIndex = 0;
                                }
                            } else {
                                comboIndex = 0;
                            }
                            lastAttackTime = 0L;
                        }
                        // Only one frame of each hit animation deals damage; for example, frame 2
                        // for the first hit.
                        if(comboHitFrames[comboIndex] == player.hero.getFrame()) {
                            hitActive = true;
                        } else {
                            hitActive = false;
                        }
                        setPlayerAction(comboIndex + 17);
                        int frame = player.hero.getFrameIndex();
                        // Frame indexes 63 to 75 are lunge frames, each moving the hero 3 px
                        // forward and 2 px up; other frames zero lastDx and lastDy, so drawWorld
                        // stops pushing targets.
                        if(frame > 62 && frame < 76) {
                            movePlayer(player.facing, 3, 2);
                        } else {
                            lastDx = 0;
                            lastDy = 0;
                        }
                        if(player.facing == 2) {
                            setHitbox(player.hero.getX() - 20, player.hero.getY() - 20);
                        } else {
                            setHitbox(player.hero.getX() + 20, player.hero.getY() - 20);
                        }
                        // When a hit animation ends, holding or queuing the button moves to the
                        // next hit. Otherwise, or past the seventh hit, the chain ends and records
                        // its end time, and a chain that got past the third hit ends with
                        // comboIndex 0 and the hero falling with drift.
                        if(player.hero.finished) {
                            if(attackHeld || attackQueued) {
                                comboIndex++;
                            }
                            if(!attackQueued && !attackHeld || comboIndex > 6) {
                                lastAttackTime = System.currentTimeMillis();
                                acting = false;
                                notAttacking();
                                if(comboIndex > 2) {
                                    comboIndex = 0;
                                    playerAction = 2;
                                    airMove = true;
                                }
                                if(comboIndex > 6) {
                                    attackHeld = false;
                                }
                            }
                            attackQueued = false;
                        }
                        break;

                    case 1:
                        // Weapons 6 and 7 use animation 14, weapon 8 uses animation 15, and any
                        // other value does nothing. On even frames a round is spent, and each tick
                        // the shot point moves 10 px further out while shakeTime is refreshed.
                        switch(player.weapon) {
                        case 6:
                        case 7:
                            shakeAmount = 2;
                            shakeTime = 6;
                            if(player.ammo <= 0) {
                                notAttacking();
                                break;
                            }
                            setPlayerAction(14);
                            if(player.hero.getFrame() % 2 == 0) {
                                player.ammo--;
                                hitActive = true;
                            }
                            if(player.facing == 2) {
                                hitX = player.hero.getX() - 10 * bulletStep;
                            } else {
                                hitX = player.hero.getX() + 10 * bulletStep;
                            }
                            if(bulletStep < 12) {
                                bulletStep++;
                            } else {
                                bulletStep = 0;
                            }
                            hitY = player.hero.getY();
                            break;

                        case 8:
                            shakeAmount = 2;
                            shakeTime = 6;
                            if(player.ammo <= 0) {
                                notAttacking();
                                acting = false;
                                break;
                            }
                            setPlayerAction(15);
                            if(player.hero.getFrame() % 2 == 0) {
                                player.ammo--;
                            }
                            if(player.facing == 2) {
                                hitX = player.hero.getX() - 10 * bulletStep;
                            } else {
                                hitX = player.hero.getX() + 10 * bulletStep;
                            }
                            if(bulletStep < 12) {
                                bulletStep++;
                            } else {
                                bulletStep = 0;
                            }
                            hitY = player.hero.getY();
                            break;
                        }
                        break;

                    case 2:
                        // The skill waits out the black flash (flashTimer below 7) with overlays
                        // hidden and no dash distance.
                        if(flashTimer < 7) {
                            showOverlay = false;
                            dashDistance = 0;
                            break;
                        }
                        damageMultiplier = 2;
                        showOverlay = true;
                        switch(skillStage) {
                        case 0:
                            if(player.facing == 2) {
                                setHitbox(player.hero.getX() - 20, player.hero.getY() - 20);
                            } else {
                                setHitbox(player.hero.getX() + 20, player.hero.getY() - 20);
                            }
                            // Touching an enemy cuts the run-up short by jumping dashDistance to
                            // 120.
                            if(dashDistance < 120 && touchedEnemy) {
                                dashDistance = 120;
                            }
                            // The run-up replays a walk key press each tick, so the dash goes
                            // through normal walk movement and wall collision: 8 px per tick, 15
                            // ticks for 120 px.
                            if(dashDistance < 120) {
                                dashDistance += 8;
                                canMove = true;
                                if(player.facing == 2) {
                                    onKey(-3);
                                } else {
                                    onKey(-4);
                                }
                                setPlayerAction(25);
                                break;
                            }
                            walkSpeed = 8;
                            // At 120 the dash either ends with nothing touched, or stops walking
                            // and plays strike animation 24, whose damage frames
                            // updateSkillEffects takes from skillHitFrames.
                            if(dashDistance < 128) {
                                if(!touchedEnemy) {
                                    acting = false;
                                    notAttacking();
                                    onKey(1000);
                                    break;
                                }
                                onKey(1000);
                                setPlayerAction(24);
                            }
                            int dashFrame = player.hero.getFrameIndex();
                            if(dashFrame > 62 && dashFrame < 76) {
                                movePlayer(player.facing, 3, 2);
                            } else {
                                lastDx = 0;
                                lastDy = 0;
                            }
                            // The skill ends when animation 24 finishes, leaving the hero falling.
                            if(player.hero.getAnimId() == 24 && player.hero.finished) {
                                acting = false;
                                notAttacking();
                                playerAction = 2;
                            }
                            break;
                        }
                        break;
                    }
                }
                // Idle clears motion, shows the idle animation, and resumes a direction that was
                // still held during the attack or jump.
                if(playerAction == 0 && !acting) {
                    moveY = 0;
                    moveX = 0;
                    airMove = false;
                    if(player.hero.getAnimId() != 0 && player.hp > 0) {
                        setPlayerAction(0);
                    }
                    if(pendingAction == 3) {
                        playerAction = pendingAction;
                        player.facing = 2;
                        for(int j = 0; j < player.hero.getSlotCount(); j++) {
                            setPlayerAction(j);
                            player.hero.setSlot(2);
                        }

                        setPlayerAction(1);
                    } else
                    if(pendingAction == 4) {
                        playerAction = pendingAction;
                        player.facing = 3;
                        for(int k = 0; k < player.hero.getSlotCount(); k++) {
                            setPlayerAction(k);
                            player.hero.setSlot(0);
                        }

                        setPlayerAction(1);
                    }
                } else
                if(playerAction == 1) {
                    // On the first jump tick the animation is still 0 or 1, so the rise table
                    // restarts at its last entry.
                    if(player.hero.getAnimId() < 2 || player.hero.getAnimId() == 0) {
                        jumpStep = jumpSpeeds.length - 1;
                        airMove = true;
                    }
                    if(airMove) {
                        int speed = 0;
                        jump: {
                            // Animation 7 is the ledge climb: at frame 15 the rise restarts one
                            // step down the table, and four frames before its end the player
                            // switches to falling.
                            if(player.hero.getAnimId() == 7) {
                                if(player.hero.getFrame() == 15) {
                                    jumpStep = jumpSpeeds.length - 2;
                                }
                                if(player.hero.getFrame() == player.hero.getFrameCount() - 4) {
                                    playerAction = 2;
                                    break jump;
                                }
                            }
                            if(jumpStep > 0 || player.hero.getAnimId() == 7) {
                                if(jumpStep > 0) {
                                    if(jumpStep == jumpSpeeds.length - 1) {
                                        setPlayerAction(2);
                                    } else
                                    if(player.hero.getAnimId() != 7 && jumpStep > 0) {
                                        setPlayerAction(3);
                                    } else
                                    if(player.hero.getAnimId() != 7) {
                                        setPlayerAction(4);
                                    }
                                    // jumpStep counts down, so speeds are read as 15, 13, 11 and
                                    // so on; after step 1 the next tick finds jumpStep 0 and the
                                    // hero starts falling.
                                    speed = jumpSpeeds[jumpStep--];
                                }
                                // The rise goes one pixel at a time so ceilings and ledges are
                                // checked at each pixel. The player's screen y moves up to 64 and
                                // the camera scrolls above that; during the climb each pass moves
                                // 2 px up and 1 px sideways through the camera.
                                for(int step = 0; step < speed; step++) {
                                    if(player.y > 64) {
                                        if(player.hero.getAnimId() == 7) {
                                            player.y -= 2;
                                            if(player.facing == 3) {
                                                cameraX++;
                                            } else {
                                                cameraX--;
                                            }
                                        } else {
                                            player.y--;
                                        }
                                    } else
                                    if(player.hero.getAnimId() == 7) {
                                        cameraY -= 2;
                                        if(player.facing == 3) {
                                            cameraX++;
                                        } else {
                                            cameraX--;
                                        }
                                    } else {
                                        cameraY--;
                                    }
                                    updateSensors();
                                    // A solid tile 64 px above the feet ends the rise at once.
                                    if(tileAbove == 1) {
                                        playerAction = 2;
                                        setPlayerAction(4);
                                        break;
                                    }
                                    // a ledge (tile 5) at head height lets the player climb up
                                    if((player.y + cameraY) % 32 == 0 && player.hero.getAnimId() != 7) {
                                        if(player.facing == 2) {
                                            if(tileUpperLeft == 5) {
                                                setPlayerAction(7);
                                                airMove = true;
                                                jumpStep = 0;
                                                notAttacking();
                                                break;
                                            }
                                        } else
                                        if(player.facing == 3 && tileUpperRight == 5) {
                                            setPlayerAction(7);
                                            airMove = true;
                                            notAttacking();
                                            jumpStep = 0;
                                            break;
                                        }
                                    }
                                }

                            } else {
                                playerAction = 2;
                                setPlayerAction(4);
                            }
                        }
                        if(player.facing == 2) {
                            moveX = -4;
                        } else
                        if(player.facing == 3) {
                            moveX = 4;
                        }
                    }
                } else
                if(playerAction == 2) {
                    if(player.hero.getAnimId() != 7 && player.hp > 0) {
                        setPlayerAction(5);
                    } else
                    if(player.hero.getFrameIndex() == 28) {
                        if(player.facing == 3) {
                            cameraX += 16;
                        } else {
                            cameraX -= 16;
                        }
                    }
                    moveY = 10;
                    if(airMove) {
                        if(player.facing == 2) {
                            moveX = -4;
                        } else
                        if(player.facing == 3) {
                            moveX = 4;
                        }
                    }
                } else
                if(playerAction == 3) {
                    moveX = -walkSpeed;
                } else
                if(playerAction == 4) {
                    moveX = walkSpeed;
                } else {
                    moveX = 0;
                }
                if(slideOffset > 0) {
                    slideOffset -= 10;
                    cameraX += 10;
                    player.x -= 10;
                } else
                if(slideOffset < 0) {
                    slideOffset += 10;
                    cameraX -= 10;
                    player.x += 10;
                }
                // Movement goes one pixel per loop pass with fresh sensors each time, so even the
                // 10-px fall cannot pass through a floor or a wall.
                int stepsX = Math.abs(moveX);
                int stepsY = Math.abs(moveY);
                int scrollTick = 0;
                while(stepsX > 0 || stepsY > 0)  {
                    updateSensors();
                    if(moveY > 0) {
                        // Landing needs the player exactly on a 32-px row boundary above floor
                        // code 1 or 5; it ends any attack and plays animation 6.
                        if((cameraY + player.y) % 32 == 0 && (tileBelow == 1 || tileBelow == 5)) {
                            setPlayerAction(6);
                            playerAction = 0;
                            acting = false;
                            notAttacking();
                            break;
                        }
                        // Falling past a ledge at head height grabs it and turns the fall into a
                        // climb, unless an attack is running.
                        if((player.y + cameraY) % 32 == 0 && player.hero.getAnimId() != 7 && !acting) {
                            if(player.facing == 2) {
                                if(tileUpperLeft == 5) {
                                    setPlayerAction(7);
                                    airMove = true;
                                    notAttacking();
                                    playerAction = 1;
                                    moveY = 0;
                                    break;
                                }
                            } else
                            if(player.facing == 3 && tileUpperRight == 5) {
                                setPlayerAction(7);
                                airMove = true;
                                notAttacking();
                                playerAction = 1;
                                moveY = 0;
                                break;
                            }
                        }
                        // The player's screen y goes down to 112, then the camera scrolls until
                        // the map bottom meets the screen bottom (rows × 32 - 160), and then y
                        // continues down to 160.
                        if(player.y < 112) {
                            player.y++;
                        } else
                        if(cameraY < (tileLayer.length << 5) - 160) {
                            cameraY++;
                        } else
                        if(player.y < 160) {
                            player.y++;
                        }
                    }
                    if(stepsY > 0) {
                        stepsY--;
                    }
                    if(moveX < 0 && stepsX > 0) {
                        // Walking onto empty ground (code 0 below) turns the walk into a fall and
                        // cancels any attack together with the held direction.
                        if(tileBelow == 0 && playerAction > 2) {
                            playerAction = 2;
                            if(acting) {
                                acting = false;
                                pendingAction = 0;
                            }
                            moveX = 0;
                            stepsX = 0;
                        }
                        if(tileLeft == 1 || tileLeft == 5 || tileLeft == 25) {
                            moveX = 0;
                            stepsX = 0;
                        }
                        if(stepsX != 0) {
                            // The player's screen x stays at 64 while the camera can scroll; at
                            // the map edges the player walks between x 7 and 121 instead, so with
                            // cameraX 0 a walk left moves x from 64 toward 7.
                            if(player.x > 64) {
                                player.x--;
                            } else
                            if(cameraX > 0) {
                                // Parallax offsets move one pixel per two camera pixels, opposite
                                // to the camera, and wrap by 231 once they leave the -77..128
                                // range.
                                if(scroll1 >= 128) {
                                    scroll1 -= 231;
                                }
                                if(scroll2 >= 128) {
                                    scroll2 -= 231;
                                }
                                if(scroll3 >= 128) {
                                    scroll3 -= 231;
                                }
                                scrollTick++;
                                if(scrollTick % 2 == 0) {
                                    scroll1++;
                                    scroll2++;
                                    scroll3++;
                                }
                                cameraX--;
                            } else
                            if(player.x > 7) {
                                player.x--;
                            }
                        }
                    } else
                    if(moveX > 0 && stepsX > 0) {
                        if(tileBelow == 0 && playerAction > 2) {
                            playerAction = 2;
                            if(acting) {
                                acting = false;
                                pendingAction = 0;
                            }
                            moveX = 0;
                            stepsX = 0;
                        }
                        if(tileRight == 1 || tileRight == 5 || tileRight == 25) {
                            moveX = 0;
                            stepsX = 0;
                        }
                        if(stepsX != 0) {
                            if(player.x < 64) {
                                player.x++;
                            } else
                            if(cameraX < (tileLayer[0].length << 5) - 128) {
                                if(scroll1 <= -77) {
                                    scroll1 += 231;
                                }
                                if(scroll2 <= -77) {
                                    scroll2 += 231;
                                }
                                if(scroll3 <= -77) {
                                    scroll3 += 231;
                                }
                                scrollTick++;
                                if(scrollTick % 2 == 0) {
                                    scroll1--;
                                    scroll2--;
                                    scroll3--;
                                }
                                cameraX++;
                            } else
                            if(player.x < 121) {
                                player.x++;
                            }
                        }
                    }
                    if(stepsX > 0) {
                        stepsX--;
                    }
                }
            }
        }
        // The shake alternates sign each tick: with shakeAmount 2 the offset runs -2, 2, -2 and so
        // on, and it is set to 0 on the last tick.
        if(shakeTime > 0) {
            shakeTime--;
            if(shakeOffset >= 0) {
                shakeOffset = -shakeAmount;
            } else {
                shakeOffset = shakeAmount;
            }
            if(shakeTime == 0) {
                shakeOffset = 0;
            }
        }
        if(phase == 3) {
            // Even stages are kill stages and end when killCount reaches killTarget. Odd stages
            // end when the first enemy reaches animIndex 3.
            if(stage % 2 == 0) {
                if(killTarget - killCount == 0) {
                    taskComplete = true;
                    showKillCount = false;
                    showBossHint = false;
                    return;
                }
            } else
            if(enemies != null && enemies[0].animIndex == 3) {
                taskComplete = true;
                showBossHint = false;
            }
        }
    }

    /**
     * Called from drawWorld on each play frame while overlays are shown. The completion text stays
     * for 51 frames; then the next story starts in phase 0 with stage and storyIndex advanced, HP,
     * MP and ammo refilled, kills cleared and all attack state reset. Finishing stage 5 gives
     * stage 6, whose story ends the game in paint.
     */
    private void drawTaskComplete() {
        if(taskComplete) {
            graphics.setColor(0xffffff);
            graphics.drawString("\u4efb\u52a1\u8fbe\u6210", 64, 80, 17);
            taskCompleteTimer++;
            if(taskCompleteTimer > 50) {
                taskCompleteTimer = 0;
                taskComplete = false;
                phase = 0;
                // stage stops at 6, and storyIndex stops with it.
                if(stage < 6) {
                    stage++;
                    storyIndex++;
                }
                setPlayerAction(0);
                enemies = null;
                notAttacking();
                playerAction = 0;
                pendingAction = 0;
                expPopupTimer = 0;
                expPopupWidth = 0;
                killCount = 0;
                player.hp = player.maxHp;
                player.mp = player.maxMp;
                menuOpen = false;
                player.ammo = 100;
                showExpPopup = false;
                for(int i = 0; i < player.hero.getSlotCount(); i++) {
                    setPlayerAction(i);
                    player.hero.setSlot(0);
                }

                setPlayerAction(0);
            }
        }
    }

    /**
     * Draws the play frame and also runs combat: each live monster and enemy is moved, given AI
     * unless the menu is open, drawn, and pushed, turned and damaged if the attack box or the gun
     * line reaches it. The hero, flashes, popups, status bar and goal text follow, and skill hit
     * timing is set last for the next frame.
     */
    private void drawWorld() {
        graphics.setColor(0x31105a);
        graphics.fillRect(0, 0, 128, 160);
        // Covers the 5 visible rows and 4 columns plus a one-tile margin; for example, cameraX 70
        // gives columns 1 to 7 while the screen spans columns 2 to 6. Code 0 is empty, and
        // tileImages holds no entry 0.
        for(int row = cameraY / 32 - 1; row < cameraY / 32 + 5 + 1; row++) {
            for(int col = cameraX / 32 - 1; col < cameraX / 32 + 4 + 2; col++) {
                if(row > -1 && col > -1 && row < tileLayer.length && col < tileLayer[row].length && tileLayer[row][col] > 0) {
                    graphics.drawImage(tileImages[tileLayer[row][col]], (col << 5) - cameraX, (row << 5) - cameraY + shakeOffset, 20);
                }
            }
        }

        if(monsterCount > 0) {
            for(int idx = 0; idx < monsterCount; idx++) {
                if(monsters[idx].removed == 0) {
                    monsters[idx].updateSprite(cameraX, cameraY - 20);
                    if(isRunning()) {
                        monsters[idx].updateAi(cameraX, acting);
                    }
                    Monster monster = monsters[idx];
                    if(monster.removed == 0) {
                        if(monster.health > 0) {
                            graphics.setColor(0x2c2334);
                            // Bar above the monster: a 57-px frame and a fill of health × 49 /
                            // maxHealth, so 250 of 500 gives 24 px.
                            graphics.fillRect(monster.sprite.getX() - 28, monster.sprite.getY() - 70 - 11, 57, 11);
                            graphics.setColor(0xe8e5ee);
                            graphics.fillRect(monster.sprite.getX() - 27, monster.sprite.getY() - 70 - 10, 55, 9);
                            graphics.setColor(0x2c2334);
                            graphics.fillRect(monster.sprite.getX() - 25, monster.sprite.getY() - 70 - 8, 51, 5);
                            graphics.setColor(255, 240, 0);
                            graphics.fillRect(monster.sprite.getX() - 24, monster.sprite.getY() - 70 - 7, (monster.health * 49) / monster.maxHealth, 3);
                        }
                        monster.sprite.paint(graphics);
                        if(!Game.instance.map.menuOpen) {
                            monster.sprite.update();
                        }
                    }
                    if(overlaps(hitX - 20, hitY - 30, 40, 60, monsters[idx].sprite.getX() - 10, monsters[idx].sprite.getY() - 40, 20, 40)
                            || inLineOfFire(monsters[idx].sprite.getX(), monsters[idx].sprite.getY())) {
                        Monster target = monsters[idx];
                        // State 5 is skipped. A monster with no health left is turned and stunned
                        // only if it is not falling yet and its animIndex is at most 3.
                        if(target.state != 5 && (target.health > 0 || !target.falling && target.animIndex <= 3)) {
                            if(Game.instance.player.facing == 3) {
                                if(target.direction != 2) {
                                    target.reverseDirection();
                                }
                            } else
                            if(target.direction != 3) {
                                target.reverseDirection();
                            }
                            // Pushing happens only while the hero moved on this tick; the monster
                            // moves 3 px away if sampleTiles finds open tiles on that side, at its
                            // feet and above, and it stays 20 px inside the map edges.
                            if(lastDx > 0) {
                                if(Game.instance.player.facing == 3) {
                                    if(Game.instance.map.sampleTiles(target.posX + 16, target.posY - 20)[1] == 0
                                            && Game.instance.map.sampleTiles(target.posX + 16, target.posY)[2] == 0
                                            && Game.instance.map.sampleTiles(target.posX + 16, target.posY - 20)[3] == 0 && target.posX < mapWidth - 20) {
                                        target.posX += 3;
                                    }
                                } else
                                if(Game.instance.map.sampleTiles(target.posX - 16, target.posY - 20)[0] == 0
                                        && Game.instance.map.sampleTiles(target.posX - 16, target.posY)[2] == 0
                                        && Game.instance.map.sampleTiles(target.posX - 16, target.posY)[3] == 0 && target.posX > 20) {
                                    target.posX -= 3;
                                }
                            }
                            // Upward lunge movement lifts the monster 3 px and marks it stunned.
                            if(lastDy > 0) {
                                target.stunned = true;
                                target.posY -= 3;
                            }
                            // State 2 is kept. Any other state becomes 4, with animIndex 3.
                            if(target.state != 2) {
                                target.state = 4;
                                target.animIndex = 3;
                            }
                        }
                        // Gun hits deal the weapon's first stat and never crit. Melee hits crit on
                        // the seventh hit (index 6) or when a roll of 0..99 falls below
                        // critChance, so critChance 10 gives 10 in 100; crits double damage and
                        // shake harder.
                        if(hitActive) {
                            if(attackType == 1) {
                                monsters[idx].pendingDamage += player.weaponStats[player.weapon][0];
                                // Damage numbers are kept in world coordinates (screen position
                                // plus camera), so they stay with the scene while it scrolls.
                                addDamageNumber(monsters[idx].sprite.getX() + 10 + cameraX, monsters[idx].sprite.getY() - 60 + cameraY,
                                        player.weaponStats[player.weapon][0], 0);
                            } else {
                                if(comboIndex < 6 && Math.abs(random.nextInt()) % 100 >= player.critChance) {
                                    critFlag = 0;
                                    shakeAmount = 2;
                                    shakeTime = 6;
                                } else {
                                    damageMultiplier = 2;
                                    critFlag = 1;
                                    shakeAmount = 4;
                                    shakeTime = 6;
                                }
                                if(attackType == 2) {
                                    whiteFlash = 2;
                                }
                                // Damage is added to pendingDamage; health is not changed here.
                                monsters[idx].pendingDamage += player.attack * damageMultiplier;
                                addDamageNumber(monsters[idx].sprite.getX() + 10 + cameraX, monsters[idx].sprite.getY() - 60 + cameraY,
                                        player.attack * damageMultiplier, critFlag);
                            }
                        } else {
                            // Contact during an attack outside a damage frame sets touchedEnemy,
                            // which cuts the skill run-up short.
                            touchedEnemy = true;
                        }
                    }
                }
            }

        }
        if(enemies != null && enemyCount > 0) {
            for(int idx = 0; idx < enemyCount; idx++) {
                if(enemies[idx].removed == 0) {
                    enemies[idx].updateSprite(cameraX, cameraY - 20);
                    if(isRunning()) {
                        enemies[idx].updateBehavior(cameraX, cameraY, acting);
                    }
                    Enemy enemy = enemies[idx];
                    if(enemy.removed == 0) {
                        // The boss bar sits at the bottom of the screen with a 90-px fill scaled
                        // by health. It shows only while the boss is engaged and near the screen
                        // (x -40..168), and showing it clears showBossHint on Game.instance.map.
                        if(enemy.health > 0 && enemy.sprite.getX() > -40 && enemy.sprite.getX() < 168 && enemy.engaged) {
                            Game.instance.map.showBossHint = false;
                            graphics.setColor(0x2c2334);
                            graphics.fillRect(15, 145, 98, 15);
                            graphics.setColor(0xe8e5ee);
                            graphics.fillRect(16, 146, 96, 13);
                            graphics.setColor(0x2c2334);
                            graphics.fillRect(18, 148, 92, 9);
                            graphics.setColor(255, 240, 0);
                            graphics.fillRect(19, 149, (enemy.health * 90) / enemy.maxHealth, 7);
                        }
                        // Boss animIndex 2 clears attacking, which ends the player's stun in update.
                        if(enemy.animIndex == 2) {
                            attacking = false;
                        }
                        // a defeated boss blinks before it disappears
                        if(enemy.animIndex != 3 || (enemy.timer % 2 == 0 && enemy.health <= 0 || enemy.health > 0) && enemy.animIndex == 3) {
                            enemy.sprite.paint(graphics);
                            if(!Game.instance.map.menuOpen) {
                                enemy.sprite.update();
                            }
                        }
                    }
                    if(overlaps(hitX - 20, hitY - 30, 40, 60, enemies[idx].sprite.getX() - 10, enemies[idx].sprite.getY() - 40, 20, 40)
                            || inLineOfFire(enemies[idx].sprite.getX(), enemies[idx].sprite.getY())) {
                        Enemy target = enemies[idx];
                        hurt: {
                            // A boss with no health left is not pushed or turned again once it is
                            // falling or in animIndex 3.
                            if(target.health <= 0) {
                                if(target.falling) {
                                    break hurt;
                                }
                                if(target.animIndex == 3) {
                                    break hurt;
                                }
                            }
                            // Enemies are moved by their own moveBy using the lunge displacement,
                            // and every contact sets animIndex 2, which clears attacking on the
                            // next drawWorld pass.
                            target.moveBy(lastDx, lastDy, Game.instance.player.facing, 3, 3);
                            if(Game.instance.player.facing == 3) {
                                if(target.direction != 2) {
                                    target.setDirection(target.direction);
                                }
                            } else
                            if(target.direction != 3) {
                                target.setDirection(target.direction);
                            }
                            target.animIndex = 2;
                        }
                        // Damage follows the same rules as for monsters.
                        if(hitActive) {
                            if(attackType == 1) {
                                enemies[idx].pendingDamage += player.weaponStats[player.weapon][0];
                                addDamageNumber(enemies[idx].sprite.getX() + 10 + cameraX, enemies[idx].sprite.getY() - 60 + cameraY,
                                        player.weaponStats[player.weapon][0], 0);
                            } else {
                                if(comboIndex < 6 && Math.abs(random.nextInt()) % 100 >= player.critChance) {
                                    critFlag = 0;
                                    shakeAmount = 2;
                                    shakeTime = 6;
                                } else {
                                    damageMultiplier = 2;
                                    critFlag = 1;
                                    shakeAmount = 4;
                                    shakeTime = 6;
                                }
                                if(attackType == 2) {
                                    whiteFlash = 2;
                                }
                                enemies[idx].pendingDamage += player.attack * damageMultiplier;
                                addDamageNumber(enemies[idx].sprite.getX() + 10 + cameraX, enemies[idx].sprite.getY() - 60 + cameraY,
                                        player.attack * damageMultiplier, critFlag);
                            }
                        } else {
                            touchedEnemy = true;
                        }
                    }
                }
            }

        }
        // The hero sprite is anchored 20 px below player.y, the same offset loadLevel uses with
        // setPosition.
        player.hero.setX(player.x);
        player.hero.setY(player.y + 20);
        // During a level-up the screen is blacked out over the tiles and monsters already drawn,
        // and the hero is painted on top; showOverlay stays false until the last level-up frame.
        if(player.levelUpTimer >= 0) {
            showOverlay = drawLevelUp(graphics);
        }
        player.hero.paint(graphics);
        // The skill flash covers even the hero for frames 0 to 6; flashTimer then stays at 7.
        if(flashTimer >= 0 && flashTimer < 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            flashTimer++;
        }
        // The hero animation advances only when there is no level-up and the menu is closed.
        if(player.levelUpTimer < 0 && isRunning()) {
            player.hero.update();
        }
        if(phase == 3 && showOverlay) {
            if(showExpPopup) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 25, expPopupWidth, FontInfo.lineHeight + 2);
                graphics.setColor(0);
                graphics.fillRect(1, 26, expPopupWidth - 2, FontInfo.lineHeight);
                // The box widens 10 px per frame until it fits the text plus 2 px, capped at the
                // text plus 4, and only then shows the text for 40 frames.
                if(expPopupWidth < FontInfo.font.stringWidth("\u83b7\u5f97\u7ecf\u9a8c\u503c" + expGain) + 2) {
                    expPopupWidth += 10;
                    if(expPopupWidth > FontInfo.font.stringWidth("\u83b7\u5f97\u7ecf\u9a8c\u503c" + expGain) + 4) {
                        expPopupWidth = FontInfo.font.stringWidth("\u83b7\u5f97\u7ecf\u9a8c\u503c" + expGain) + 4;
                    }
                } else {
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c\u503c" + expGain, 1, 26, 20);
                    expPopupTimer++;
                    if(expPopupTimer >= 40) {
                        expPopupTimer = 0;
                        expPopupWidth = 0;
                        showExpPopup = false;
                    }
                }
            }
            drawTaskComplete();
        }
        graphics.drawImage(statusBarImage, 64, 0, 17);
        graphics.setColor(0x00ff42);
        // Each bar is 29 px when full, so hp 75 of 150 fills 14 px; maxHp, maxMp and expToNext
        // must be nonzero.
        graphics.fillRect(31, 3, (player.hp * 29) / player.maxHp, 3);
        graphics.setColor(0x00ccff);
        graphics.fillRect(31, 11, (player.mp * 29) / player.maxMp, 3);
        graphics.setColor(0xfff000);
        graphics.fillRect(31, 19, (player.exp * 29) / player.expToNext, 3);
        drawNumber(graphics, 13, 15, player.level);
        drawNumber(graphics, 110, 12, player.ammo);
        // Bottom-left goal line: remaining kills on kill stages, the boss prompt on boss stages.
        if(showKillCount) {
            graphics.setColor(0xffffff);
            graphics.drawString("\u5269\u4f59\u654c\u4eba:", 0, 160, 36);
            graphics.drawString((killTarget - killCount) + "", FontInfo.font.stringWidth("\u5269\u4f59\u654c\u4eba:"), 160, 36);
        } else
        if(showBossHint) {
            graphics.setColor(0xffffff);
            graphics.drawString("\u51fb\u6740\u9996\u9886", 0, 160, 36);
        }
        updateSkillEffects();
    }

    /**
     * Hit test for the gun only: a target counts if its screen x is between -40 and 168, it is in
     * front of the hero and its y equals the hero sprite's y exactly. A match also turns on
     * hitActive, so drawWorld applies damage in the same pass, and bulletStep plays no part here.
     */
    private boolean inLineOfFire(int x, int y) {
        if(attackType == 1) {
            if(x >= -40 && x <= 168) {
                if(player.facing == 2) {
                    if(player.hero.getX() > x && player.hero.getY() == y) {
                        hitActive = true;
                        return true;
                    }
                    return false;
                }
                if(player.hero.getX() < x && player.hero.getY() == y) {
                    hitActive = true;
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // the box sizes are fixed; the width and height arguments are not used
    private boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // No contact is reported while no attack runs. The attack box is 40 × 60 from (ax, ay) and
        // the target box 20 × 40 from (bx, by), and touching edges count.
        if(!acting) {
            return false;
        }
        if(by + 40 >= ay && by <= ay + 60 && bx + 20 >= ax && bx <= ax + 40) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        graphics = g;
        graphics.setFont(FontInfo.font);
        if(phase == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            // The first story frame only wraps the text at 118 px and allocates the colours;
            // drawing starts on the next frame.
            if(introLines == null) {
                introLines = TextWrapper.wrap(stories[storyIndex], FontInfo.font, 118, "~");
                introLineColors = new int[introLines.size()][3];
            } else {
                for(int i = 0; i < introLines.size(); i++) {
                    // Lines fade in by 5 per frame while inside 20 < y ≤ 140 and fade out once
                    // they are above 20.
                    if(introScrollY + i * rowHeight <= 140 && introScrollY + i * rowHeight > 20) {
                        if(introLineColors[i][0] < 250) {
                            introLineColors[i][0] += 5;
                            introLineColors[i][1] += 5;
                            introLineColors[i][2] += 5;
                        }
                    } else
                    if(introScrollY + i * rowHeight <= 20 && introLineColors[i][0] > 0) {
                        introLineColors[i][0] -= 5;
                        introLineColors[i][1] -= 5;
                        introLineColors[i][2] -= 5;
                    }
                    graphics.setColor(introLineColors[i][0], introLineColors[i][1], introLineColors[i][2]);
                    graphics.drawString((String)introLines.elementAt(i), 5, introScrollY + i * rowHeight, 20);
                }

                // The text scrolls until its last line has passed the top: 10 lines of 14 px stop
                // at -140, 290 frames after starting at 150. The closing story (stage above 5)
                // then resets the player and goes to scene 3, and any other story moves on to
                // loading.
                if(introScrollY > -introLines.size() * rowHeight) {
                    introScrollY--;
                } else
                if(stage > 5) {
                    player.reset();
                    Game.instance.switchScene(3);
                } else {
                    phase = 1;
                    introScrollY = 150;
                    introLines = null;
                    introLineColors = null;
                }
                if(stage < 6) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u8df3\u8fc7", 128, 160, 40);
                }
            }
        } else
        if(phase == 1) {
            // Phase 1 lasts one frame and leads into loading.
            phase = 2;
        } else
        if(phase == 2) {
            try {
                // Each paint adds 2, so loading takes 50 frames and each even checkpoint is
                // reached exactly once; tile images are loaded for indexes 1 to 14.
                if(loadProgress < 100) {
                    loadProgress += 2;
                }
                if(loadProgress == 30) {
                    tileImages = new Image[15];
                    for(int j = 1; j < tileImages.length; j++) {
                        tileImages[j] = Image.createImage((new StringBuffer()).append("/guanka1/guanka_").append(j).append(".png").toString());
                    }

                }
                if(loadProgress == 40) {
                    statusBarImage = Image.createImage("/game3/zhuangtaitiao.png");
                }
                if(loadProgress == 50) {
                    shortcutImage = Image.createImage("/app/kuaijie.png");
                }
                // The level is loaded last, at 70, after its images.
                if(loadProgress == 70) {
                    loadLevel();
                }
            }
            catch(Exception e1) {
                // A failure is printed and loadProgress still counts on to 100.
                e1.printStackTrace();
                System.out.println("game3 lodaImage Err!");
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            if(loadProgress < 100) {
                drawNumber(graphics, 116, 149, loadProgress);
            } else {
                graphics.setColor(0xffffff);
                graphics.drawString("\u8bf7\u6309\u4efb\u610f\u952e\u8fdb\u5165", 64, 160, 33);
            }
        } else
        if(phase == 3) {
            // Play draws the world (which also runs combat), then the menu or shortcut bar, then
            // the floating damage numbers.
            drawWorld();
            drawMenu();
            drawEffects(g, cameraX, cameraY);
        }
        drawTransition();
        // conversationText keeps the last chosen text, and messageIndex is cleared only once the
        // box is closed.
        if(messageIndex >= 0) {
            conversationText = messages[messageIndex];
        }
        if(!showMessage) {
            messageIndex = -1;
        }
        drawConversation();
    }

    /**
     * Opens the pause menu, which also stops AI and hero animation through isRunning.
     */
    public final void hide() {
        menuOpen = true;
    }

    /**
     * Converts a world pixel to a collisionLayer cell, checking columns against row 0; anything
     * outside the map reads as 0, empty. Java division truncates toward zero, so -31..-1 still
     * read row or column 0.
     */
    private byte getTile(int x, int y) {
        byte tile = 0;
        int row = y / 32;
        int col = x / 32;
        if(row >= 0 && row < collisionLayer.length && col >= 0 && col < collisionLayer[0].length) {
            tile = collisionLayer[row][col];
        }
        return tile;
    }

    /**
     * Samples six points around the player's world position: the feet, 64 px above them, 8 px left
     * and right at 24 px up, and 8 px left and right at 64 px up. Movement code calls it again
     * before each pixel it moves.
     */
    private void updateSensors() {
        tileBelow = getTile(cameraX + player.x, cameraY + player.y);
        tileAbove = getTile(cameraX + player.x, cameraY + player.y - 64);
        tileLeft = getTile(cameraX + player.x - 8, cameraY + player.y - 24);
        tileRight = getTile(cameraX + player.x + 8, cameraY + player.y - 24);
        tileUpperLeft = getTile(cameraX + player.x - 8, cameraY + player.y - 64);
        tileUpperRight = getTile(cameraX + player.x + 8, cameraY + player.y - 64);
    }

    /**
     * Type 0 widens 8 black bars by 1 px per frame until the screen is black after 16 frames. Type
     * 1 starts fully black and shrinks each bar from its left edge, so at step 4 each bar covers x
     * i × 16 + 4 with width 12.
     */
    private void drawTransition() {
        if(transitioning) {
            graphics.setColor(0);
            if(transitionType == 0) {
                for(int i = 0; i < 128 / transitionWidth; i++) {
                    graphics.fillRect(i * transitionWidth, 0, transitionStep, 160);
                }

                if(transitionStep < transitionWidth) {
                    transitionStep++;
                    return;
                }
                transitioning = false;
                transitionStep = 0;
                transitionType = 0;
                // A closing transition after death returns the hero to facing right with reset
                // slots and the idle animation, switches to scene 3 and resets the player stats.
                if(player.hp <= 0) {
                    player.facing = 3;
                    for(int i = 0; i < player.hero.getSlotCount(); i++) {
                        setPlayerAction(i);
                        player.hero.setSlot(0);
                    }

                    setPlayerAction(0);
                    Game.instance.switchScene(3);
                    Game.instance.player.reset();
                    Game.instance.player.hero.setPosition(player.x, player.y);
                    return;
                }
            } else
            if(transitionType == 1) {
                for(int i = 0; i < 128 / transitionWidth; i++) {
                    graphics.fillRect(i * transitionWidth + transitionStep, 0, transitionWidth - transitionStep, 160);
                }

                if(transitionStep < transitionWidth) {
                    transitionStep++;
                    return;
                }
                transitioning = false;
                transitionStep = 0;
                transitionType = 0;
                player.facing = 3;
            }
        }
    }

    /**
     * Reached from paint at loadProgress 70. Even stages read the first map set and odd stages the
     * second, spawn codes 41 and 43 become monsters and 50 and 52 enemies, and the spawn layer is
     * scanned twice: once to size the arrays, once to place each object at its cell's world
     * position in row-major order.
     */
    private void loadLevel() {
        try {
            enemies = null;
            monsterCount = 0;
            enemyCount = 0;
            if(stage % 2 == 0) {
                tileLayer = loadMap("/map/map1_1_1.map");
                collisionLayer = loadMap("/map/map1_1_5.map");
                spawnLayer = loadMap("/map/map1_1_6.map");
            } else {
                tileLayer = loadMap("/map/map2_1_1.map");
                collisionLayer = loadMap("/map/map2_1_5.map");
                spawnLayer = loadMap("/map/map2_1_6.map");
            }
            // The width comes from the first tile row.
            mapWidth = tileLayer[0].length << 5;
            for(int row = 0; row < spawnLayer.length; row++) {
                for(int col = 0; col < spawnLayer[0].length; col++) {
                    if(spawnLayer[row][col] == 41) {
                        monsterCount++;
                    }
                    if(spawnLayer[row][col] == 43) {
                        monsterCount++;
                    }
                    if(spawnLayer[row][col] == 50) {
                        enemyCount++;
                    }
                    if(spawnLayer[row][col] == 52) {
                        enemyCount++;
                    }
                }
            }

            // The player starts at screen (32, 112), with the camera 16 px above the map bottom; a
            // 10-row map gives cameraY 320 - 176 = 144.
            player.x = 32;
            player.y = 112;
            cameraX = 0;
            cameraY = (tileLayer.length << 5) - 160 - 16;
            scroll1 = 0;
            scroll2 = 77;
            scroll3 = 154;
            // loadLevel runs during phase 2, so no transition starts here; onKey starts the
            // opening one when play begins.
            if(phase == 3) {
                transitioning = true;
                transitionType = 1;
            }
            player.hero.setPosition(player.x, player.y + 20);
            // The first monster has 500 base health and the others 800, each plus 40 per level
            // above 1, so level 3 gives 580 and 880. Later sprites are built from the first one's
            // sprite, and the count returns to 0 to serve as the fill index below.
            if(monsterCount > 0) {
                monsters = new Monster[monsterCount];
                monsters[0] = new Monster();
                monsters[0].sprite = new Sprite("/sprite/fuzhiren.sprite", "/sprite/fuzhiren.png");
                monsters[0].health = 500 + (player.level - 1) * 40;
                monsters[0].maxHealth = 500 + (player.level - 1) * 40;
                monsters[0].direction = 2;
                for(int i = 1; i < monsterCount; i++) {
                    monsters[i] = new Monster();
                    monsters[i].sprite = new Sprite(monsters[0].sprite);
                    monsters[i].direction = 2;
                    monsters[i].health = 800 + (player.level - 1) * 40;
                    monsters[i].maxHealth = 800 + (player.level - 1) * 40;
                }

                monsterCount = 0;
            } else {
                // -1 marks none, so the placement pass skips this kind.
                monsterCount = -1;
            }
            if(enemyCount > 0) {
                enemies = new Enemy[enemyCount];
                enemies[0] = new Enemy();
                enemies[0].sprite = new Sprite("/sprite/boss1.sprite", "/sprite/boss1.png");
                enemies[0].direction = 2;
                for(int i = 1; i < enemyCount; i++) {
                    enemies[i] = new Enemy();
                    enemies[i].sprite = new Sprite(enemies[0].sprite);
                    enemies[i].direction = 2;
                }

                enemyCount = 0;
            } else {
                enemyCount = -1;
            }
            for(int row = 0; row < spawnLayer.length; row++) {
                for(int col = 0; col < spawnLayer[0].length; col++) {
                    if(monsterCount >= 0 && spawnLayer[row][col] == 41) {
                        monsters[monsterCount].posX = col << 5;
                        monsters[monsterCount].posY = row << 5;
                        monsterCount++;
                    }
                    if(monsterCount >= 0 && spawnLayer[row][col] == 43) {
                        monsters[monsterCount].posX = col << 5;
                        monsters[monsterCount].posY = row << 5;
                        monsterCount++;
                    }
                    if(enemyCount >= 0 && spawnLayer[row][col] == 50) {
                        enemies[enemyCount].posX = col << 5;
                        enemies[enemyCount].posY = row << 5;
                        enemyCount++;
                    }
                    if(enemyCount >= 0 && spawnLayer[row][col] == 52) {
                        enemies[enemyCount].posX = col << 5;
                        enemies[enemyCount].posY = row << 5;
                        enemyCount++;
                    }
                }
            }

            // Kill stages need 10 kills and show the counter; boss stages show the boss hint
            // instead.
            if(stage % 2 == 0) {
                killTarget = 10;
                killCount = 0;
                showKillCount = true;
                showBossHint = false;
                return;
            }
            showKillCount = false;
            showBossHint = true;
        }
        catch(Exception e1) {
            e1.printStackTrace();
            System.out.println("game3 lodaMap Err!");
        }
    }

    /**
     * Map file layout: a byte row count, then each row as a byte length and its tile bytes.
     */
    private byte[][] loadMap(String path) {
        // Counts are signed bytes, so a row count or a row length must be 0..127, and rows may
        // differ in length. Any read error stops parsing and returns what was built so far, which
        // is null if even the row count failed.
        byte[][] map = null;
        InputStream in = getClass().getResourceAsStream(path);
        DataInputStream data = new DataInputStream(in);
        try {
            map = new byte[data.readByte()][];
            for(int row = 0; row < map.length; row++) {
                map[row] = new byte[data.readByte()];
                for(int col = 0; col < map[row].length; col++) {
                    map[row][col] = data.readByte();
                }
            }
        }
        catch(Exception ex) { }
        try {
            in.close();
            data.close();
        }
        catch(Exception ex) { }
        return map;
    }

    /**
     * Draws each decimal digit as an image, 5 px apart going right from x; 125 uses images 1, 2
     * and 5 at x, x + 5 and x + 10. Negative values show as 0.
     */
    private void drawNumber(Graphics g, int x, int y, int value) {
        if(value < 0) {
            value = 0;
        }
        String digits = value + "";
        for(int i = 0; i < digits.length(); i++) {
            g.drawImage(digitImages[Integer.parseInt(digits.substring(i, i + 1))], x, y, 20);
            x += 5;
        }

    }

    /**
     * Resets all per-attack state and frees movement. comboIndex, attackHeld and attackQueued are
     * left alone, so the combo timing in update survives the reset.
     */
    private void notAttacking() {
        dashDistance = 0;
        acting = false;
        canMove = true;
        showOverlay = true;
        hitActive = false;
        touchedEnemy = false;
        lastDx = 0;
        lastDy = 0;
        attackType = 0;
        skillStage = -1;
    }

    /**
     * Starts the 7-frame black skill flash that drawWorld counts.
     */
    public final void startFlash(int x, int y) {
        flashTimer = 0;
    }

    /**
     * Runs at the end of each drawWorld. During the flash it holds dashDistance at 0, and
     * otherwise a pending white flash (2) fills the screen once. While strike animation 24 plays,
     * hitActive is true only on frames listed in skillHitFrames, which drawWorld reads on its next
     * pass.
     */
    private void updateSkillEffects() {
        if(flashTimer >= 0 && flashTimer < 7) {
            dashDistance = 0;
        } else
        if(whiteFlash == 2) {
            whiteFlash--;
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 128, 160);
        }
        if(skillStage >= 0 && player.hero.getAnimId() == 24) {
            hitActive = false;
            for(int i = 0; i < skillHitFrames.length; i++) {
                if(player.hero.getFrame() == skillHitFrames[i]) {
                    hitActive = true;
                    return;
                }
            }

        }
    }

    private void setHitbox(int x, int y) {
        hitX = x;
        hitY = y;
    }

    /**
     * Public entry that ends any attack and puts the hero into a drifting fall.
     */
    public final void finishAction() {
        playerAction = 2;
        airMove = true;
        acting = false;
        notAttacking();
    }

    /**
     * Lunge step: moves dx px in direction dir (3 right, otherwise left) through the camera, or
     * through player.x at the right map edge, and dy px up the same way. A wall ahead or a solid
     * tile above undoes the horizontal move and ends the attack, and after the third combo hit or
     * during the skill the hero falls; the vertical move is kept.
     */
    public final void movePlayer(int dir, int dx, int dy) {
        int startCameraX = cameraX;
        int startPlayerX = player.x;
        canMove = true;
        if(dir == 3) {
            if(cameraX < (tileLayer[0].length << 5) - 128 - 3) {
                cameraX += dx;
            } else
            if(player.x < 118) {
                player.x += dx;
            }
            lastDx = dx;
        } else {
            if(cameraX > 2) {
                cameraX -= dx;
            }
            lastDx = dx;
        }
        if(cameraY > 1) {
            cameraY -= dy;
            lastDy = dy;
        } else {
            player.y -= dy;
            lastDy = dy;
        }
        updateSensors();
        if(dir == 3 && tileRight != 0 || dir == 2 && tileLeft != 0 || tileAbove != 0) {
            acting = false;
            notAttacking();
            if(comboIndex > 2 || attackType == 2) {
                comboIndex = 0;
                airMove = true;
                playerAction = 2;
            }
            cameraX = startCameraX;
            player.x = startPlayerX;
        }
    }

    /**
     * Collision probe at world point (x, y): [0] 32 px left and [1] 32 px right, both 24 px up,
     * [2] at the point and [3] 64 px up; drawWorld uses it before pushing a monster.
     */
    public final byte[] sampleTiles(int x, int y) {
        byte buffer[] = new byte[4];
        buffer[0] = getTile(x - 32, y - 24);
        buffer[1] = getTile(x + 32, y - 24);
        buffer[2] = getTile(x, y);
        buffer[3] = getTile(x, y - 64);
        return buffer;
    }

    /**
     * False while the pause menu is open; gates AI and hero animation updates.
     */
    private boolean isRunning() {
        if(menuOpen) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * On the first frame of a message this only wraps the text at 98 px and sizes the box (lines ×
     * rowHeight + 10); drawing starts on the next frame. The box is centred on y 80, so 3 lines of
     * 14 px give 52 px from y 54, and closing the box drops the lines so the next message is
     * wrapped again.
     */
    private void drawConversation() {
        if(showMessage) {
            if(messageLines == null) {
                messageLines = TextWrapper.wrap(conversationText, FontInfo.font, 98, "~");
                messageHeight = messageLines.size() * rowHeight + 10;
                return;
            }
            graphics.setColor(0x2c2334);
            graphics.fillRect(5, 80 - messageHeight / 2, 118, messageHeight);
            graphics.setColor(0xe8e5ee);
            graphics.fillRect(6, 80 - messageHeight / 2 + 1, 116, messageHeight - 2);
            graphics.setColor(0x2c2334);
            graphics.fillRect(8, 80 - messageHeight / 2 + 3, 112, messageHeight - 6);
            graphics.fillRect(11, 80 - messageHeight / 2 + 1, 2, messageHeight - 2);
            graphics.fillRect(116, 80 - messageHeight / 2 + 1, 2, messageHeight - 2);
            graphics.setColor(0xffffff);
            for(int i = 0; i < messageLines.size(); i++) {
                graphics.drawString((String)messageLines.elementAt(i), 15, 80 - messageHeight / 2 + i * rowHeight + 5, 20);
            }

            return;
        }
        messageLines = null;
    }

    /**
     * Writes record 2 as two bytes (stage, storyIndex) followed by 11 ints in the order shown, and
     * a reader must use the same order. DataOutputStream writes straight into the byte array, so
     * toByteArray already holds every field before close; errors are only printed.
     */
    private void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(stage);
            out.writeByte(storyIndex);
            out.writeInt(player.hp);
            out.writeInt(player.mp);
            out.writeInt(player.maxHp);
            out.writeInt(player.maxMp);
            out.writeInt(player.exp);
            out.writeInt(player.level);
            out.writeInt(player.expToNext);
            out.writeInt(player.attack);
            out.writeInt(player.critChance);
            out.writeInt(player.ammo);
            out.writeInt(player.gold);
            byte[] data = bytes.toByteArray();
            Game.instance.saveFile.writeRecord(2, data, 0, data.length);
            out.close();
            bytes.close();
        }
        catch(Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Fills the ten slots as a ring, overwriting the oldest entry. Entries are spread by slot,
     * with index mod 3 giving x - 30, x - 40 or x - 20, so slot 4 uses x - 40, and crit numbers
     * start 20 px higher than normal ones.
     */
    private void addDamageNumber(int x, int y, int value, int crit) {
        if(damageIndex % 3 == 0) {
            damageNumbers[damageIndex][0] = x - 30;
        } else
        if(damageIndex % 3 == 1) {
            damageNumbers[damageIndex][0] = x - 10 - 30;
        } else
        if(damageIndex % 3 == 2) {
            damageNumbers[damageIndex][0] = x + 10 - 30;
        }
        if(crit == 1) {
            damageNumbers[damageIndex][1] = y;
        } else {
            damageNumbers[damageIndex][1] = y + 20;
        }
        damageNumbers[damageIndex][2] = value;
        damageNumbers[damageIndex][3] = 1;
        damageNumbers[damageIndex][4] = crit;
        damageIndex++;
        if(damageIndex > damageNumbers.length - 1) {
            damageIndex = 0;
        }
    }

    /**
     * Draws active damage numbers relative to the camera. A normal number rises 1 px per frame
     * until its screen y is 25 or less; a crit number counts its crit field up from 1 and is
     * cleared when it reaches 30, after 29 frames.
     */
    private void drawEffects(Graphics g, int camX, int camY) {
        for(int i = 0; i < damageNumbers.length; i++) {
            if(damageNumbers[i][3] == 1) {
                drawNumber(g, damageNumbers[i][0] - camX, damageNumbers[i][1] - camY, damageNumbers[i][2]);
                // normal hits float upward, critical hits stay in place for a while
                if(damageNumbers[i][1] - camY > 25) {
                    if(damageNumbers[i][4] == 0) {
                        damageNumbers[i][1]--;
                        continue;
                    }
                    damageNumbers[i][4]++;
                    if(damageNumbers[i][4] < 30) {
                        continue;
                    }
                }
                damageNumbers[i][3] = 0;
            }
        }

    }

    /**
     * Runs for 14 frames per level: blacks out what drawWorld has drawn so far, shows the upgrade
     * sprite at the hero and a label that rises 3 px per frame. On the 14th frame it sets
     * levelUpTimer to -1, which lets setPlayerAction and the play logic run again, and returns
     * true so showOverlay comes back.
     */
    private boolean drawLevelUp(Graphics g) {
        boolean ended = false;
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        if(upgradeSprite == null) {
            try {
                upgradeSprite = new Sprite("/sprite/shengji.sprite", "/sprite/shengji.png");
            }
            catch(Exception ex) { }
        }
        upgradeSprite.paint(g, player.hero.getX(), player.hero.getY());
        upgradeSprite.update();
        player.levelUpTimer++;
        g.drawString("\u5347\u7ea7", player.x, player.y - 20 - 50 - player.levelUpTimer * 3, 17);
        if(player.levelUpTimer >= 14) {
            player.levelUpTimer = -1;
            ended = true;
        }
        return ended;
    }
}

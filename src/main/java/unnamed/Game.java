/*
 * Central game object, reached through the static instance. It builds the player and hero sprite,
 * creates the canvas, starts its loop thread and opens or creates the record store used for saves.
 * Screens move between splash, menu, help, credits, game and quit by calling switchScene with a
 * scene number. switchScene decides which screens are kept for reuse and which are dropped so they
 * get rebuilt.
 */
package unnamed;

import J2ME.GameCanvas;
import J2ME.MyMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Game {
    public static Game instance = null;
    private SplashScreen splash;
    private MenuScreen menu;
    private HelpScreen help;
    private CreditsScreen credits;
    public GameScreen map;
    private QuitScreen quit;
    public GameCanvas canvas;
    private Display display;
    MyMIDlet midlet;
    public PlayerStats player;
    public int sceneIndex;
    public SaveStore saveFile;
    private Image[] levelIcons;
    
    public Game(MyMIDlet m) {
        midlet = m;
        if (display == null) {
            display = m.m_display;
            
            player = new PlayerStats();
            player.hero = new Sprite("/sprite/zhujiao.sprite", "/sprite/zhujiao.png");
            player.hero.setLooping(true);  
            player.hero.setPosition(player.x, player.y);
        }

        if (canvas == null) {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            Thread thread = new Thread(canvas);
            thread.start();
        }

        // The splash is installed before instance is set; it reaches Game.instance only after a
        // second of updates.
        switchScene(0);

        Game.instance = this;

        // A missing store is created with two records holding "0"; hasSaveData reads record 2 and
        // treats "0" as no save.
        if (hasRecordStore("WJSF")) {
            saveFile = new SaveStore("WJSF");
        } else {
            try {
                // Clears any leftover store before recreating it; a failed delete is ignored.
                RecordStore.deleteRecordStore("WJSF");
            } catch (RecordStoreException ignored) {
            }
            saveFile = new SaveStore("WJSF");
            saveFile.addRecord("0".getBytes(), 0, "0".getBytes().length); //存档数据
            saveFile.addRecord("0".getBytes(), 0, "0".getBytes().length); //存档数据
        }



        levelIcons = new Image[3];
        // An icon that fails to load leaves a null entry.
        for (int i = 0; i < 3; i++) {
            try {
                levelIcons[i] = Image.createImage("/app/lei" + i + ".png");
            } catch (IOException ignored) {

            }
        }

    }

   

    /**
     * Scene numbers: 0 splash, 3 menu, 4 help, 5 credits, 9 game, 11 quit. 1 only drops the splash
     * reference, and any other number does nothing.
     */
    public final void switchScene(final int newScene) {
        switch (newScene) {
            case 0:
                splash = new SplashScreen();
                canvas.setScreen(splash);
                break;
            case 4:
                if (help == null) {
                    help = new HelpScreen();
                }
                canvas.setScreen(help);
                break;
            case 5:
                if (credits == null) {
                    credits = new CreditsScreen();
                }
                canvas.setScreen(credits);
                break;
            // Entering the game drops the menu, help and credits screens, so the next menu is
            // rebuilt and rereads the save. An existing GameScreen is reused.
            case 9:
                help = null;
                credits = null;
						menu = null;
						if (map == null) {
							map = new GameScreen();
						}
                 canvas.setScreen(map);
                break;
            case 11:
                quit = new QuitScreen();
                canvas.setScreen(quit);
                break;
            case 1:
                splash = null;
                break;

            case 3:
                // Returning to the menu discards the GameScreen, so the next game builds a new
                // one.
                map = null;
                if (menu == null) {
                    menu = new MenuScreen();
                }
                canvas.setScreen(menu);
                break;
        }
    }

   

    /**
     * Opens the store without creating it. Only a not-found error reports absence; any other
     * failure reports the store as present, so the constructor opens it rather than deleting it.
     */
    private static boolean hasRecordStore(String storeName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            return true;
        } catch (RecordStoreNotFoundException ignored) {
            return false;
        } catch (Exception ignored) {
            return true;
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ignored) {

            }
        }
    }

   /**
    * Record text of exactly "0" means no save; any other content, such as the stage and stats
    * bytes MenuScreen reads back, counts as a save.
    */
   public final boolean hasSaveData() {
			boolean hasData = false;
			byte[] data = saveFile.readRecord(2);
						if(!new String(data, 0, data.length).equals("0")) {
							hasData = true;
						
						}
        return hasData;
    }

}

/*
 * Title menu that shows one item at a time between two arrows. Left and right keys cycle the
 * selection with wraparound, and select dispatches through Game.switchScene. Whether a save exists
 * is read once, at construction. With a save, the list gains an extra first item that loads it and
 * every other item shifts down by one, which is why onKey has two switch tables. The title and
 * arrows bob with a counter that advances on each paint.
 */
package unnamed;

import J2ME.Screen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen {
    private int selected;
    private PlayerStats player;
    private int arrowPhase, arrowOffset;
    private Image titleImage, arrowLeft, arrowRight;

    private String[] menuItems;
    private boolean hasSave;
    
    public MenuScreen() {
        // Keeps the shared PlayerStats, so loaded values land on Game.instance.player.
        player = Game.instance.player;

        try {
            buildMenuItems();

            titleImage = Image.createImage("/menu/biaoti.png");
            arrowLeft = Image.createImage("/app/xiaojiantou.png");
            arrowRight = Image.createImage("/app/xiaojiantou2.png");
        } catch (Exception ignored) {

        }
    }
    
    public final void onKey(int keyCode) {
        switch (keyCode) {
            case -3:
            // 52, 54 and 53 are the character codes of '4', '6' and '5'.
            case 52:
                // Example: with 4 items, moving back from 0 selects 3, and moving forward from 3
                // selects 0.
                selected = selected > 0 ? selected - 1 : menuItems.length - 1;
                break;
            case -4:
            case 54:
                selected = selected < menuItems.length - 1 ? selected + 1 : 0;
                break;
            case -6:
            case -5:
            case 53:
                
                if (hasSave) {
                    switch (selected) {
                        case 0: //继续任务
                            // Switching first guarantees Game.instance.map exists before save
                            // values are written into it.
                            Game.instance.switchScene(9);

                            try {
										  byte[] data = Game.instance.saveFile.readRecord(2);
										  if(!new String(data, 0, data.length).equals("0")) {
                                // Record layout: two bytes (stage, story index) followed by eleven
                                // ints in the order read below, 46 bytes in all. Changing this
                                // order changes the save format.
                                ByteArrayInputStream bais = new ByteArrayInputStream (data);
                                DataInputStream dis = new DataInputStream(bais);
                                
                                Game.instance.map.stage = dis.readByte();
                                Game.instance.map.storyIndex = dis.readByte();
                                player.hp = dis.readInt();
                                player.mp = dis.readInt();
                                player.maxHp = dis.readInt();
                                player.maxMp = dis.readInt();
                                player.exp = dis.readInt();
                                player.level = dis.readInt();
                                player.expToNext = dis.readInt();
                                player.attack = dis.readInt();
                                player.critChance = dis.readInt();
                                player.ammo = dis.readInt();
                                player.gold = dis.readInt();

											// phase is set to 2 only when every field was read; a
											// read failure leaves the earlier fields loaded and
											// phase unchanged.
											Game.instance.map.phase = 2;
									}

                            } catch (Exception ignored) {

                            }
                            break;
                        case 1: //执行任务
                            Game.instance.switchScene(9);
                            break;
                        case 2: 
                            Game.instance.sceneIndex = 0;
                            Game.instance.switchScene(4);
                            break;
                        case 3: 
                            Game.instance.sceneIndex = 0;
                            Game.instance.switchScene(5);

                            break;
                        case 4: 
                            Game.instance.switchScene(11);
                            break;
                        default:
                            return;
                    }
                } else {
                    // Without a save, the same actions sit one index lower.
                    switch (selected) {
                        case 0: 
                            Game.instance.switchScene(9);
                            break;
                        case 1: 
                            Game.instance.sceneIndex = 0;
                            Game.instance.switchScene(4);
                            break;
                        case 2: 
                            Game.instance.sceneIndex = 0;
                            Game.instance.switchScene(5);
                            break;
                        case 3: 
                            Game.instance.switchScene(11);
                            break;
                        default:
                            return;
                    }
                }
                break;
        }
    }
    
    public final void update() {
        
    }
    
    public final void paint(Graphics g) {
        g.setColor(43, 30, 49);
        g.fillRect(0, 0, 128, 160);

        // The title's y uses the arrow offset, so it bobs along with the arrows.
        g.drawImage(titleImage, 64, arrowOffset, Graphics.TOP | Graphics.HCENTER);
        
        g.setColor(0xFFFFFF);
        g.drawString(menuItems[selected], 64, 155, Graphics.BOTTOM | Graphics.HCENTER);

        // Both arrows move inward as the offset grows: the left one is anchored by its right edge
        // at 15 plus the offset, the right one by its left edge at 113 minus it.
        g.drawImage(arrowLeft, 15 +arrowOffset, 153, Graphics.BOTTOM|Graphics.RIGHT);
				g.drawImage(arrowRight,113 - arrowOffset , 153, Graphics.BOTTOM|Graphics.LEFT);


        // Drawn offsets over ten paints are 0,1,2,3,4,4,3,2,1,0, then they repeat; the value holds
        // for one paint at each end while the phase flips.
        if (arrowPhase == 0) {
            if (arrowOffset < 4) {
                arrowOffset++;
            } else {
                arrowPhase = 1;
            }
        } else if (arrowPhase == 1) {
            if (arrowOffset > 0) {
                arrowOffset--;
            } else {
                arrowPhase = 0;
            }
        }
    }
    
    public final void hide() {
        
    }
    
    private void buildMenuItems() {
        try {
            hasSave = Game.instance.hasSaveData();

            // hasSave and menuItems are set together, so the indices in onKey match the drawn
            // list.
            if (hasSave) {
                menuItems = new String[] { "继续任务", "执行任务", "战斗手册","游戏关于", "退出任务" };
            } else {
                menuItems = new String[] { "执行任务", "战斗手册", "游戏关于", "退出任务" };
            }
        } catch (Exception ignored) {

        }
    }
}

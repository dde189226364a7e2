package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animations read from a .sprite data file and a PNG. The data file holds the frame width
 * and height as shorts, the animation count as a byte, then each animation as a byte count and
 * its frame ids. The PNG is a strip of equal frames, frame id n starting at x n * width. The
 * position is 20 px below the feet: frames are drawn centred on x, standing on y less 20.
 */
public final class Sprite {
    /** Set once the animation has passed its last position. */
    public boolean finished;
    private Image image;
    private int frameWidth, frameHeight;
    private byte[][] anims;
    // The drawRegion transform of each animation: 0 none, 2 mirror.
    private int[] slots;
    private int animId, frame;
    private boolean looping;
    private int x, y;

    public Sprite(String dataPath, String imagePath) {
        try {
            image = Image.createImage(imagePath);
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream(dataPath));
            frameWidth = data.readShort();
            frameHeight = data.readShort();
            anims = new byte[data.readByte()][];
            for (int i = 0; i < anims.length; i++) {
                anims[i] = new byte[data.readByte()];
                data.readFully(anims[i]);
            }
            data.close();
            slots = new int[anims.length];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Shares the other sprite's data and image, with state of its own. */
    public Sprite(Sprite other) {
        image = other.image;
        frameWidth = other.frameWidth;
        frameHeight = other.frameHeight;
        anims = other.anims;
        slots = new int[anims.length];
    }

    /** Another animation restarts at position 0; the current one is left running. */
    public final void setAnim(int id) {
        if (id != animId) {
            animId = id;
            frame = 0;
            finished = false;
        }
    }

    public final int getAnimId() {
        return animId;
    }

    public final int getSlotCount() {
        return anims.length;
    }

    public final void setSlot(int transform) {
        slots[animId] = transform;
    }

    public final int getFrame() {
        return frame;
    }

    public final int getFrameCount() {
        return anims[animId].length;
    }

    public final int getFrameIndex() {
        return anims[animId][frame];
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /** One step. Past the last position a looping animation starts over, another holds. */
    public final void update() {
        if (++frame >= anims[animId].length) {
            finished = true;
            frame = looping ? 0 : anims[animId].length - 1;
        }
    }

    public final void paint(Graphics g) {
        paint(g, x, y);
    }

    public final void paint(Graphics g, int x, int y) {
        g.drawRegion(image, getFrameIndex() * frameWidth, 0, frameWidth, frameHeight, slots[animId], x, y - 20,
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}

/*
 * Abstract base for map actors: it holds position, facing, health, queued damage and a timer
 * together with a sprite. Each frame, updateSprite copies the animation and the camera-relative
 * position into the sprite, then calls the subclass hook onAnimEnd once that animation has ended.
 */
package J2ME;

import unnamed.Sprite;

public abstract class Actor {

    public int animIndex;
    public Sprite sprite;
    public int posX, posY;
    public int direction = 2;
    public int health, maxHealth;
    public int removed, pendingDamage, timer;

    public abstract void onAnimEnd();

    /**
     * Uses fixed extents. Box b counts as 40 by 40 and the first box as 60 wide by 30 tall, the
     * sizes Monster passes. Touching edges still count as overlapping.
     */
    public static boolean overlaps(int x, int y, int w, int h, int bx, int by, int bw, int bh) {
       
        if ((bx + 40) < x || bx > (x + 60) || (by + 40) < y || by > (y + 30)) {
                return false;
        }

        return true;
   }


    public final void updateSprite(int x, int y) {
		// Only actors not removed (0) are positioned and advanced. Monster sets removed to 1 when
		// its death ends.
		if (removed ==0) {
			sprite.setAnim(animIndex);
			sprite.setPosition(posX - x, posY - y);

			// While the sprite rests on its last frame this fires on every call, so counters kept
			// in onAnimEnd advance once per frame spent there.
			if ((sprite.finished) || (sprite.getFrame() == sprite.getFrameCount() - 1)) {
				onAnimEnd();
			}

		}
    }




}

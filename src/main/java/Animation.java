import javax.microedition.lcdui.Graphics;

/**
 * One playing animation of a sprite: its id, the step it is on, and how many loops are left.
 */
public final class Animation {
    int flags;
    private final Sprite sprite;
    private int x;
    private int y;
    private int anim = -1;
    private int loops;
    private int step;
    private int elapsed;
    private boolean done;

    Animation(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /** Starts animation a for the given loops (-1 for ever); asking again for the running one keeps it. */
    void setAnimation(int a, int loopCount) {
        if (a == anim && loopCount == loops && !done) {
            return;
        }
        anim = a;
        loops = loopCount;
        step = 0;
        elapsed = 0;
        done = false;
    }

    void update(int ms) {
        if (done || sprite == null) {
            return;
        }
        elapsed += ms;
        // A long frame can advance several steps; the leftover time carries into the next call.
        // With stepMs 100 and 250 ms gathered, two steps pass and 50 ms remain.
        while (elapsed >= sprite.stepMs && !done) {
            elapsed -= sprite.stepMs;
            if (++step >= sprite.steps) {
                step = 0;
                // A loop count of 0 or -1 never finishes; with 2, the animation wraps once and
                // then ends.
                if (loops > 0 && --loops == 0) {
                    // A finished animation holds its last step, not step 0.
                    step = sprite.steps - 1;
                    done = true;
                }
            }
        }
    }

    boolean isDone() {
        return done;
    }

    int getAnimId() {
        return anim;
    }

    int getFrame() {
        return step;
    }

    void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    void draw() {
        if (sprite != null && anim >= 0) {
            sprite.draw(Game.graphics, anim, x, y, flags);
        }
    }

    Sprite getSprite() {
        return sprite;
    }

    Sprite getBoxData() {
        return sprite;
    }

    /** Draws the tile layer behind the objects, from screen row y down. */
    static void drawBackground(Graphics g, int x, int y, int layer) {
        TileMap.draw(g, x, y, layer);
    }
}

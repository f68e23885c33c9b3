/**
 * Tuning values shared by the objects. Speeds are in 8.8 fixed point per 1024 ms.
 */
public interface GameConstants {
    /** Credits scroll speed, scaled by stepDelay / 1024 each frame. */
    int SCROLL_SPEED = 12800;
    /** Reach of a knock-back effect around its sprite, in 8.8. */
    int ATTACK_RANGE = 40 << 8;
    int KNOCKBACK_SPEED = 3 << 8;
    /**
     * 90 pixels per 1024 ms in 8.8; at a 60 ms frame the walk step is 23040 * 60 >> 10 = 1350,
     * about 5.3 pixels.
     */
    int WALK_SPEED = 90 << 8;
    int GRAVITY = 600;
    /** Palette of each world (0..6). */
    int[] WORLD_PALETTES = {0, 1, 2, 3, 4, 5, 6};
    /** How far a battlezone's left edge widens each time it activates, in 8.8. */
    int scrollStep = 0;
}

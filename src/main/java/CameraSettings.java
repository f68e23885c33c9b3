/**
 * Camera offsets in 8.8 fixed point.
 */
public final class CameraSettings {
    /** The player stands this far above the middle of the view. */
    static int cameraOffsetY = 150 << 8;
    /** Extra lift while the player is high in a rising jump. */
    static int jumpBoost = -40 << 8;
    /** How far the view looks ahead of the player's facing. */
    static int lookAhead = 30 << 8;
    /** Camera easing, as a shift: the camera closes 1/2^n of the gap each frame. */
    static int defaultCamera = 3;
    /**
     * A shift of 2 closes a quarter of the gap each frame, faster than the default eighth.
     */
    static int closeCamera = 2;
}

/**
 * What the save says of the whole game.
 */
public final class Progress {
    /** True when the save has reached the last level. */
    static boolean check() {
        // Byte 7 of the save is compared with the seventh level id.
        return GameCanvas.saveBuffer[7] == GameCanvas.levelIds[6];
    }
}

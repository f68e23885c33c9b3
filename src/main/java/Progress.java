/**
 * What the save says of the whole game.
 */
public final class Progress {
    /** True when the save holds the last level as finished. */
    static boolean check() {
        return GameCanvas.saveBuffer[8] != 0;
    }
}

/**
 * Runs startPlayer for one clip on its own thread, then clears playPending so that playSound
 * accepts the next request.
 */
final class SoundTask implements Runnable {
    private final int soundIndex;
    private final boolean looping;

    SoundTask(int index, boolean repeat) {
        this.soundIndex = index;
        this.looping = repeat;
    }
    public final void run() {
        SoundPlayer.startPlayer(soundIndex, looping);
        SoundPlayer.playPending = false;
    }
}

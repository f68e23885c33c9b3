/*
 * Holds up to 26 sound clips as raw bytes, each with a format code, read from a pack. It plays at
 * most one clip at a time through one shared MMAPI Player. playSound asks canPlay first, then
 * starts clip 22 on the calling thread and every other clip on a SoundTask thread, guarded by the
 * playPending flag that the task clears. startPlayer and stopPlayer are synchronized, so the
 * caller and task threads replace the player one at a time. initialize must run before any load or
 * play, because it allocates the tables.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements GameConstants {
    /**
     * Stays -1 until a clip starts, because it is set only after a successful start. stopPlayer
     * never resets it, so it keeps naming the last clip started.
     */
    public static int currentSoundIndex = -1;
    private static Player player;
    private static byte[][] soundData;
    private static int[] soundTypes;
    /**
     * playSound sets this just before starting a SoundTask thread, and that task clears it after
     * startPlayer returns.
     */
    static boolean playPending = false;

    public static void initialize(int initialSound) {
        currentSoundIndex = -1;
        // Calling this again drops every clip already loaded.
        soundData = new byte[26][];
        soundTypes = new int[26];
    }

    public static void releaseUnused() {
        int i = 0;
        while (i < 26) {
            // Each slot that Game.isSoundUsed rejects loses its bytes; System.gc then asks the VM
            // to reclaim them.
            if (!Game.isSoundUsed(i)) {
                clearSound(i);
            }
            i++;
        }
        System.gc();
    }

    private static void clearSound(int index) {
        soundData[index] = null;
        // A type of -1 matches no case in startPlayer's format switch.
        soundTypes[index] = -1;
    }

    public static void loadAll() {
        Game.openPack("/3");
        // The pack is opened once for the whole pass. Excluded slots are emptied and slots already
        // holding bytes are kept. A failed read empties only that slot, and the loop goes on.
        for (int i = 0; i < 26; i++) {
            if (Game.isSoundExcluded(i)) {
                clearSound(i);
            } else {
                try {
                    if (soundData[i] == null) {
                        soundData[i] = Game.readPackEntry(i);
                        // The format code comes from Game.lastEntryType, so it is read straight
                        // after the entry it belongs to.
                        soundTypes[i] = Game.lastEntryType;
                    }
                } catch (Exception ex) {
                    soundData[i] = null;
                    soundTypes[i] = -1;
                }
            }
        }
        Game.closePack();
    }

    public static void loadSound(String type, int index) {
        new StringBuffer().append("Load Sound index: ").append(index);
        Game.debugLog();
        try {
            Game.openPack(type);
            // A slot that already holds bytes is not read again, whatever pack is named.
            if (soundData[index] == null) {
                soundData[index] = Game.readPackEntry(index);
                soundTypes[index] = Game.lastEntryType;
            }
        } catch (Exception ex) {
            new StringBuffer().append("ERROR WHEN LOADING SOUND: ").append(ex.toString());
            Game.debugLog();
            soundData[index] = null;
            soundTypes[index] = -1;
        }
    }

    /**
     * Returns false to refuse a new player. A clip from 0 to 13 that is still playing blocks every
     * request, a request for the current clip restarts the existing player, and clip 23 blocks the
     * rest while it plays. For example, with clip 5 started, a request for 20 is refused; with
     * clip 20 stopped, a request for 20 calls start on the old player.
     */
    private static boolean canPlay(int index) {
        new StringBuffer().append("Play sound: ").append(index);
        Game.debugLog();
        if (player != null && currentSoundIndex >= 0 && currentSoundIndex <= 13 && isPlayerStarted()) {
            return false;
        }
        if (player != null && currentSoundIndex >= 0 && currentSoundIndex == index) {
            try {
                player.start();
                return false;
            } catch (Exception ex) {
                // A fresh player is built only when restarting the old one throws.
                return true;
            }
        }
        if (player != null && currentSoundIndex >= 0 && currentSoundIndex == 23 && isPlayerStarted()) {
            return false;
        }
        return true;
    }

    public static void playSound(int index, boolean loop) {
        if (!canPlay(index)) {
            return;
        }
        if (index == 22) {
            // this sound is started on the calling thread
            startPlayer(index, loop);
            return;
        }
        try {
            // If an earlier task has not yet cleared the flag, the call yields once. If the flag
            // is still set, the request is dropped rather than queued.
            if (playPending) {
                Thread.yield();
                if (playPending) {
                    return;
                }
            }
            playPending = true;
            // Each accepted request gets its own thread, and any exception from creating or
            // starting it is swallowed.
            Thread t = new Thread(new SoundTask(index, loop));
            t.start();
        } catch (Exception ex) {
        }
    }

    public static synchronized void startPlayer(int index, boolean loop) {
        // The previous player is stopped first, even when the requested slot turns out to be
        // empty, so asking for an empty slot still silences the current sound.
        stopPlayer();
        try {
            if (soundData[index] == null) {
                Game.debugLog();
                return;
            }
            if (soundData[index] != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(soundData[index]);
                String type = "";
                // A format code other than 0, 1, 2 or 4 leaves the content type as the empty
                // string.
                switch (soundTypes[index]) {
                    case 0:
                        type = "audio/x-wav";
                        break;
                    case 1:
                        type = "audio/midi";
                        break;
                    case 2:
                        type = "audio/amr";
                        break;
                    case 4:
                        type = "audio/mp3";
                        break;
                }
                player = Manager.createPlayer(bis, type);
                if (loop) {
                    // With a loop count of -1, the MMAPI player repeats without end.
                    player.setLoopCount(-1);
                }
                player.start();
                currentSoundIndex = index;
            }
        } catch (Exception ex) {
            // A player made but not started is released too.
            stopPlayer();
        }
    }

    /**
     * Stop and deallocate can throw; close is still called then. Whatever happens, the reference
     * is dropped so that a new player can be made.
     */
    public static synchronized void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
            player.close();
            player = null;
        }
    }

    public static boolean isPlayerStarted() {
        if (player == null) {
            return false;
        }
        if (player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public static boolean isCurrentPlaying() {
        // Only a clip that Game.isLoopingSound accepts, played by a started player, gives true.
        // Clips that do not loop report false even while they play.
        if (Game.isLoopingSound(currentSoundIndex) && isPlayerStarted()) {
            return true;
        }
        return false;
    }
}

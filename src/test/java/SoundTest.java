/*
 * Checks music and sound through the headless phone by reading SoundPlayer's static fields, and
 * its private player field through reflection. toggleSound turns sound on from the main menu;
 * tests without it run with sound off. Some starts happen on another thread, so tests poll with
 * short sleeps instead of asserting at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Where the machine has no audio device, MicroEmulator still creates and starts MIDI players. */
public class SoundTest {
    @Before
    public void start() {
        Phone.start();
        Phone.frame();
        // playPending is static and may be left set by an earlier test.
        SoundPlayer.playPending = false;
    }

    /**
     * Moves down two items, selects, then moves back up two, so a following key 5 picks the first
     * item again.
     */
    static void toggleSound() {
        Phone.tap(2);
        Phone.tap(2);
        Phone.tap(5);
        Phone.tap(1);
        Phone.tap(1);
    }

    static Player player() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    @Test
    public void withSoundOnALevelPlaysItsMusicAndCommand116TheEntryItNames() throws Exception {
        toggleSound();
        Phone.tap(5);
        Phone.frame();
        assertEquals(22, SoundPlayer.currentSoundIndex);
        assertTrue(SoundPlayer.isPlayerStarted());
        CinematicTest.walkInto(150);
        Phone.frame();
        // Polls up to 100 times at 20 ms for the scene's sound 21 to replace the level music 22.
        for (int i = 0; i < 100 && SoundPlayer.currentSoundIndex != 21; i++) {
            Thread.sleep(20);
        }
        assertEquals(21, SoundPlayer.currentSoundIndex);
    }

    @Test
    public void withSoundOffNoPlayerIsMadeAndTheSettingSurvivesARestart() throws Exception {
        Phone.tap(5);
        Phone.frame();
        assertEquals(-1, SoundPlayer.currentSoundIndex);
        assertFalse(SoundPlayer.isPlayerStarted());

        Phone.restart();
        Phone.frame();
        toggleSound();
        Phone.restart();
        Phone.frame();
        assertEquals(1, Game.saveBuffer[37]);
    }

    @Test
    public void aPlayingShortSoundBlocksANewOneAndTheSameIndexRestarts() throws Exception {
        toggleSound();
        SoundPlayer.startPlayer(12, false);
        // While 12 plays, a request for 5 is ignored.
        SoundPlayer.playSound(5, false);
        assertEquals(12, SoundPlayer.currentSoundIndex);
        Player p = player();
        // After the player for 20 is stopped, asking for 20 again restarts the same Player object.
        SoundPlayer.startPlayer(20, false);
        p = player();
        p.stop();
        SoundPlayer.playSound(20, false);
        assertSame(p, player());
        assertTrue(SoundPlayer.isPlayerStarted());
    }

    @Test
    public void anEmptyEntryStopsTheCurrentPlayer() {
        SoundPlayer.initialize(0);
        // Only entry 22 is loaded, so entry 5 is empty: it stops the player but leaves the index
        // at 22.
        SoundPlayer.loadSound("/3", 22);
        Game.closePack();
        SoundPlayer.startPlayer(22, false);
        assertTrue(SoundPlayer.isPlayerStarted());
        SoundPlayer.startPlayer(5, false);
        assertFalse(SoundPlayer.isPlayerStarted());
        assertEquals(22, SoundPlayer.currentSoundIndex);
    }

    @Test
    public void aPendingThreadedStartDropsTheNextRequest() throws Exception {
        toggleSound();
        SoundPlayer.stopPlayer();
        // A pending threaded start drops this request, and nothing plays 100 ms later. Once the
        // flag is cleared, the same request starts within two seconds.
        SoundPlayer.playPending = true;
        SoundPlayer.playSound(12, false);
        Thread.sleep(100);
        assertFalse(SoundPlayer.isPlayerStarted());
        SoundPlayer.playPending = false;
        SoundPlayer.playSound(12, false);
        for (int i = 0; i < 100 && !SoundPlayer.isPlayerStarted(); i++) {
            Thread.sleep(20);
        }
        assertEquals(12, SoundPlayer.currentSoundIndex);
    }
}

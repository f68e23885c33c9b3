/*
 * Starts the game on a fresh headless phone and checks the main menu, exit and the 46-byte save
 * record named SMP4, including reading it back on the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheMainMenuAndArrowsMoveTheHighlight() {
        Phone.start();
        Phone.frame();
        assertEquals(2, Game.state);
        assertTrue(Game.recordsReady);
        assertEquals(4, Game.itemCount);
        for (int i = 0; i < Game.itemCount; i++) {
            assertFalse(Game.getText(Game.items[i]).length() == 0);
        }
        assertEquals(0, Game.selectedIndex);
        // With four items, key 1 wraps the highlight from 0 to 3, and two presses of key 2 wrap it
        // on to 1.
        Phone.tap(1);
        assertEquals(3, Game.selectedIndex);
        Phone.tap(2);
        Phone.tap(2);
        assertEquals(1, Game.selectedIndex);
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone phone = Phone.start();
        // Set so the exit item has a midlet to end; the phone records the notifyDestroyed call.
        Game.midlet = new GameMIDlet();
        Phone.frame();
        Phone.tap(1);
        Phone.tap(5);
        assertTrue(phone.destroyed);
    }

    @Test
    public void firstStartWritesTheSaveAndTheNextReadsItBack() {
        Phone.start();
        Phone.frame();
        assertTrue(Game.newSave);
        assertNotNull(Game.readRecord("SMP4"));
        assertEquals(46, Game.readRecord("SMP4").length);
        Game.saveBuffer[7] = 3;
        Game.saveBuffer[35] = 1;
        SaveManager.saveData();

        // Clearing the buffer and setting state 0 makes the next frame load the save again, and
        // byte 7 becomes the pending level.
        Game.saveBuffer = null;
        Game.newSave = false;
        Game.state = 0;
        Phone.frame();
        assertFalse(Game.newSave);
        assertEquals(3, Game.saveBuffer[7]);
        assertEquals(3, Game.pendingLevel);
    }

    @Test
    public void safeResetKeepsTheFirstSixBytes() {
        Phone.start();
        Phone.frame();
        for (int i = 0; i < 46; i++) {
            Game.saveBuffer[i] = 9;
        }
        Game.saveBuffer[0] = 1;
        // safeReset keeps bytes 0 to 5 and zeroes later bytes such as 7 and 37. It also writes the
        // record, since byte 5 in storage now reads 9.
        SaveManager.safeReset();
        assertEquals(1, Game.saveBuffer[0]);
        assertEquals(9, Game.saveBuffer[1]);
        assertEquals(9, Game.saveBuffer[2]);
        assertEquals(9, Game.saveBuffer[5]);
        assertEquals(0, Game.saveBuffer[7]);
        assertEquals(0, Game.saveBuffer[37]);
        assertEquals(9, Game.readRecord("SMP4")[5]);
    }
}

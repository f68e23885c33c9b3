/*
 * Checks level changes, saving and the pause menu through the headless phone. startLevel jumps
 * straight to a level by setting pendingLevel and re-initialising the cinematic engine.
 * CinematicTest.walkInto is used to reach exit triggers. bonusUnlocked is static and outlives each
 * test, so @Before clears it and theLevelAdvanceBranches resets it after use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ProgressTest {
    @Before
    public void newGame() {
        Game.bonusUnlocked = false;
        Phone.newGame();
    }

    /**
     * Two frames let the pending level load; the assertion stops the test at once if it did not.
     */
    static void startLevel(int n) {
        Game.pendingLevel = n;
        CinematicEngine.initCinematic();
        Phone.frames(2);
        assertEquals(n, Game.currentLevel);
    }

    @Test
    public void theExitOfLevelOneShowsTheTransitionAndStartsLevelTwo() {
        // The exit at 930 moves to state 20 with argument 15, and the saved record holds 1 at byte
        // 7 before the transition ends. After 35 frames, level 1 runs in state 11 with a 32-wide
        // layer 1.
        CinematicTest.walkInto(930);
        Phone.frame();
        assertEquals(20, Game.state);
        assertEquals(15, Game.nextStateArg);
        assertEquals(1, Game.readRecord("SMP4")[7]);
        Phone.frames(35);
        assertEquals(11, Game.state);
        assertEquals(1, Game.currentLevel);
        assertEquals(32, TileMap.getLayerWidth(1));
    }

    @Test
    public void afterARestartContinueStartsAtTheSavedLevel() {
        startLevel(3);
        // restart keeps the records, so the second menu item, chosen with key 2 then key 5,
        // resumes at level 3.
        Phone.restart();
        Phone.frame();
        Phone.tap(2);
        Phone.tap(5);
        Phone.frame();
        assertEquals(11, Game.state);
        assertEquals(3, Game.currentLevel);
    }

    @Test
    public void theLastLevelLeadsToTheEndTheCreditsAndTheMenu() {
        startLevel(6);
        CinematicTest.walkInto(450);
        Phone.frame();
        assertEquals(20, Game.state);
        assertEquals(2, Game.nextState);
        assertEquals(28, Game.nextStateArg);
        Phone.frames(32);
        assertEquals(6, Game.playState);
        Phone.frames(400);
        assertEquals(2, Game.state);
    }

    @Test
    public void thePauseSoftkeyOpensTheMenuThatResumesOrQuits() {
        // Key 6 opens the pause menu and the arrows no longer move the player. Key 5 resumes, and
        // key 6, key 2, key 5 leads to state 2.
        Phone.tap(6);
        assertTrue(Game.menuActive);
        int x = Game.player.posX;
        PlayTest.hold(4, 5);
        assertEquals(x, Game.player.posX);
        Phone.tap(5);
        assertFalse(Game.menuActive);
        assertEquals(11, Game.state);
        Phone.tap(6);
        Phone.tap(2);
        Phone.tap(5);
        Phone.frame();
        assertEquals(2, Game.state);
    }

    @Test
    public void theFourthKeySequenceSkipsToTheNextLevelAndAWrongKeyStartsItAgain() {
        // In 16, 15, 7, 16, 15 the wrong key 7 restarts the match, so the index is 2, not 4. Two
        // more taps complete it, and state 20 leads to level 1.
        Phone.tap(16);
        Phone.tap(15);
        Phone.tap(7);
        Phone.tap(16);
        Phone.tap(15);
        assertEquals(11, Game.state);
        assertEquals(2, Game.seqDIndex);
        Phone.tap(16);
        Phone.tap(15);
        assertEquals(20, Game.state);
        Phone.frames(35);
        assertEquals(1, Game.currentLevel);
    }

    @Test
    public void theLevelAdvanceBranches() {
        startLevel(6);
        // On level 6, command 114 with 6 keeps nextStateArg at 15 and marks the level complete. On
        // level 2 with the bonus unlocked, 114 with 3 sets it to 8.
        Game.saveBuffer[7] = 2;
        Game.nextStateArg = 15;
        CinematicEngine.executeCinematicCommand(114, 6, -1, -1, -1);
        assertEquals(2, Game.nextState);
        assertEquals(15, Game.nextStateArg);
        assertTrue(Game.levelComplete);

        startLevel(2);
        Game.bonusUnlocked = true;
        CinematicEngine.executeCinematicCommand(114, 3, -1, -1, -1);
        assertEquals(2, Game.nextState);
        assertEquals(8, Game.nextStateArg);
        Game.bonusUnlocked = false;
    }

    @Test
    public void aLevelIdAndItsSavedIndexRoundTrip() {
        for (int i = 0; i < 7; i++) {
            // Each of the seven level ids maps back to its index; an unknown id such as 99 gives
            // 0.
            assertEquals(i, SaveManager.findIndex(Game.levelIds[i]));
        }
        assertEquals(0, SaveManager.findIndex(99));
    }
}

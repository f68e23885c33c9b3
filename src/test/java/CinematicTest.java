/*
 * Drives the cinematic engine through a headless phone. Each test starts a fresh game, then either
 * walks the player into a trigger or calls CinematicEngine directly. It then checks play state,
 * camera, actor positions, dialog text and track state. walkInto is the shared entry point and is
 * reused by other test classes. Positions are fixed point with eight fraction bits, so pixel
 * values are written as x << 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CinematicTest {
    @Before
    public void newGame() {
        Phone.newGame();
    }

    /**
     * Puts the player at pixel x and the camera 120 pixels to its left, then runs one frame so the
     * trigger there is checked. The subtraction binds before the shift, so walkInto(150) gives
     * player 38400 and camera 30 << 8 = 7680.
     */
    static void walkInto(int x) {
        Game.player.posX = x << 8;
        Game.camera.posX = x - 120 << 8;
        Phone.frame();
    }

    @Test
    public void aTriggerStartsTheSceneThatPansMovesTheActorAndHandsBack() {
        GameObject stranger = SpriteManager.findSprite(12);
        // Entering this trigger moves play to state 2 and disables the camera on that same frame.
        walkInto(150);
        assertEquals(2, Game.playState);
        assertTrue(Game.camera.disabled);
        int cameraX = Game.camera.posX;
        // After 20 frames the camera has panned right and sprite 12 has started moving left from
        // 330 with animation 5. Thirty frames later it stands exactly at 250 with animation 1.
        Phone.frames(20);
        assertTrue(Game.camera.posX > cameraX);
        assertTrue(stranger.posX < 330 << 8);
        assertEquals(5, stranger.animation.getAnimId());
        Phone.frames(30);
        assertEquals(1, stranger.animation.getAnimId());
        assertEquals(250 << 8, stranger.posX);
        // Key 5 dismisses the scene's display. Within 40 frames play is back in state 0, the
        // camera is enabled again and the right arrow walks the player.
        Phone.tap(5);
        Phone.frames(40);
        assertEquals(0, Game.playState);
        assertFalse(Game.camera.disabled);
        int x = Game.player.posX;
        PlayTest.hold(4, 5);
        assertTrue(Game.player.posX > x);
    }

    @Test
    public void aDialogHoldsTheGameUntilAKey() {
        walkInto(150);
        Phone.frames(50);
        assertEquals(1, Game.playState);
        assertEquals(Game.getText(101), Game.dialogText);
        // The first track's timer is sampled so the next check can show that 20 frames with the
        // dialog open leave it unchanged.
        int timer = Game.trackTimer[Game.cinematicTrackStart];
        Phone.frames(20);
        assertEquals(1, Game.playState);
        assertEquals(timer, Game.trackTimer[Game.cinematicTrackStart]);
        Phone.tap(5);
        assertEquals(2, Game.playState);
        assertEquals(-1, Game.activeDialog);
    }

    @Test
    public void aSkippableSceneShowsTheLabelAndEndsOnTheSoftkeyAfterItsSkipFrames() {
        // This trigger sets bottomBubble to 6. The first tap of key 17 does not end the scene;
        // after 30 frames the same tap ends it and sets bottomBubble to -3.
        walkInto(365);
        assertEquals(2, Game.playState);
        assertEquals(6, Game.bottomBubble);
        Phone.tap(17);
        assertEquals(2, Game.playState);
        Phone.frames(30);
        Phone.tap(17);
        assertEquals(0, Game.playState);
        assertEquals(-3, Game.bottomBubble);
    }

    @Test
    public void theBackgroundSceneLoopsDuringPlay() {
        GameObject bird = SpriteManager.findSprite(13);
        // No trigger is touched here: sprite 13 moves on its own while play stays in state 0.
        // After 160 frames track 5 is still active and the sprite keeps changing position.
        Phone.frames(30);
        assertEquals(0, Game.playState);
        assertTrue(bird.posX > 100 << 8);
        Phone.frames(130);
        assertTrue(Game.trackActive[5]);
        int x = bird.posX;
        Phone.frames(10);
        assertTrue(bird.posX != x);
    }

    @Test
    public void aConditionPicksOneSceneOrTheOtherFromAGameValue() {
        // Save value 37 is set before the trigger so the scene's condition reads it; 1 leads to
        // text 102.
        Game.saveBuffer[37] = 1;
        walkInto(210);
        Phone.frames(3);
        assertEquals(Game.getText(102), Game.dialogText);
        Phone.tap(5);
        Phone.frames(5);

        // Calling the @Before method again gives a fresh phone and game, so the second branch
        // starts from the same state with value 37 at 0, which leads to text 103.
        newGame();
        Game.saveBuffer[37] = 0;
        walkInto(210);
        Phone.frames(3);
        assertEquals(Game.getText(103), Game.dialogText);
    }

    @Test
    public void theGatesChoiceRunsTheYesOrTheNoScene() {
        walkInto(870);
        // Key 5 opens the choice menu; after four frames key 2 moves the highlight and key 5
        // confirms it.
        Phone.tap(5);
        assertTrue(Game.menuActive);
        Phone.frames(4);
        Phone.tap(2);
        Phone.tap(5);
        assertFalse(Game.menuActive);
        Phone.frames(2);
        assertEquals(Game.getText(104), Game.dialogText);
    }

    @Test
    public void conditionsCombineWithAndOrOr() {
        // Commands run without a scene. The result depends on earlier calls: the same 106 call
        // with 0 gives true at first and false after a false result.
        CinematicEngine.executeCinematicCommand(103, 0, -1, -1, -1);
        CinematicEngine.executeCinematicCommand(119, 2, 7, 3, -1);
        CinematicEngine.executeCinematicCommand(104, 5, 3, -1, -1);
        CinematicEngine.executeCinematicCommand(105, 2, 7, -1, -1);
        CinematicEngine.executeCinematicCommand(106, 0, -1, -1, -1);
        assertTrue(Game.conditionResult);
        CinematicEngine.executeCinematicCommand(106, 2, -1, -1, -1);
        assertFalse(Game.conditionResult);
        CinematicEngine.executeCinematicCommand(106, 0, -1, -1, -1);
        assertFalse(Game.conditionResult);

        CinematicEngine.executeCinematicCommand(103, 1, -1, -1, -1);
        assertFalse(Game.conditionResult);
        CinematicEngine.executeCinematicCommand(106, 2, -1, -1, -1);
        assertFalse(Game.conditionResult);
        CinematicEngine.executeCinematicCommand(106, 5, -1, -1, -1);
        assertTrue(Game.conditionResult);
        CinematicEngine.executeCinematicCommand(106, 1, -1, -1, -1);
        assertTrue(Game.conditionResult);
    }

    @Test
    public void keyframesFireOnTheirExactFrameAndMovesAreSpreadOverTheFramesBetween() {
        GameObject stranger = SpriteManager.findSprite(12);
        // Starts cinematic 10 without a frame, so each runTrack call below advances the actor
        // track by exactly one frame.
        CinematicEngine.startCinematic(10, false);
        int actorTrack = Game.cinematicTrackStart + 1;
        CinematicEngine.runTrack(actorTrack);
        assertEquals(330 << 8, stranger.posX);
        // 39 frames to the next key at 250: 80 pixels, about 2 pixels a frame
        int step = Game.trackDeltaX[actorTrack];
        // -5242880 / 9984 truncates toward zero to -525, a little over 2 pixels a frame.
        assertEquals(-80 * 256 * 256 / (39 * 256), step);
        CinematicEngine.runTrack(actorTrack);
        assertEquals((330 << 8) + step, stranger.posX);
        for (int i = 2; i < 40; i++) {
            CinematicEngine.runTrack(actorTrack);
        }
        // Steps of -525 never sum to exactly -80 << 8 (39 of them give -20475). The exact 250 << 8
        // therefore shows that the key on that frame sets the position outright.
        assertEquals(250 << 8, stranger.posX);
        assertTrue(CinematicEngine.runTrack(actorTrack));
    }

    /** Loads one cinematic of one object track (kind 2 or 3, its object's id) with one key, starts it and runs that key. */
    static void runKey(int kind, int actor, int... key) {
        // Twelve header bytes, with the object id written low byte then high byte; the key bytes
        // follow, and every value is narrowed to a byte.
        int[] head = {1, 90, 0, 1, kind, 0, actor, actor >> 8, 1, 0, 1, 0};
        byte[] data = new byte[head.length + key.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < head.length ? head[i] : key[i - head.length]);
        }
        CinematicPlayer.loadCinematics(data);
        CinematicPlayer.startTrack(0, false);
        CinematicEngine.runTrack(0);
    }

    @Test
    public void keyCommandsReadTheirTrackHeaderAndOperandsAndAddFlags() {
        GameObject stranger = SpriteManager.findSprite(12);
        // Operand pairs are little endian: 0x2c, 1 is 0x012c = 300 and 4, 1 is 0x0104 = 260, the
        // position the actor ends at.
        runKey(3, 12, 1, 41, 0x2c, 1, 4, 1);
        assertEquals(300 << 8, stranger.posX);
        assertEquals(260 << 8, stranger.posY);

        CinematicEngine.executeCinematicCommand(103, 0, -1, -1, -1);
        // A kind 2 track for object id 99 runs a key that leaves the condition result false.
        runKey(2, 99, 2, 22, 5, 53, 1, 0);
        assertFalse(Game.conditionResult);

        // Bit 4 is set beforehand, so the check shows the key ORs 0x10 into the flags: 4 | 0x10 =
        // 0x14.
        stranger.flags |= 4;
        runKey(2, 12, 1, 23, 0x10, 0, 0, 0);
        assertEquals(0x14, stranger.flags & 0x14);
    }

    @Test
    public void stopModesStopPauseAndResumeTheTracks() {
        GameObject stranger = SpriteManager.findSprite(12);
        CinematicEngine.startCinematic(10, false);
        int first = Game.cinematicTrackStart;
        assertTrue(stranger.disabled);
        // With mode 1 the first track goes inactive but the actor stays disabled. Mode 2 leaves
        // the actor track active, and mode 0 deactivates it and enables the actor again.
        CinematicEngine.executeCinematicCommand(101, 10, 1, -1, -1);
        assertFalse(Game.trackActive[first]);
        assertTrue(stranger.disabled);
        CinematicEngine.executeCinematicCommand(101, 10, 2, -1, -1);
        assertTrue(Game.trackActive[first + 1]);
        CinematicEngine.executeCinematicCommand(101, 10, 0, -1, -1);
        assertFalse(Game.trackActive[first + 1]);
        assertFalse(stranger.disabled);
    }
}

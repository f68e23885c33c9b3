/*
 * Plays the first level through the headless phone. @Before starts a new game and checks it
 * reaches state 11. Each test moves the player with held keys or places it directly, steps frames,
 * and checks position, state, health, battlezone and respawn fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    @Before
    public void newGame() {
        Phone.newGame();
        assertEquals(11, Game.state);
    }

    /**
     * Presses the key, runs the given frames, then releases it and runs one more frame so the
     * release is latched before the caller reads positions.
     */
    static void hold(int key, int frames) {
        Game.keyEvent(key, true);
        Phone.frames(frames);
        Game.keyEvent(key, false);
        Phone.frame();
    }

    /**
     * Sets the player at pixel x, y and the camera 120 pixels to its left without running a frame;
     * the caller's next frame applies the triggers there.
     */
    static void placePlayer(int x, int y) {
        Game.player.posX = x << 8;
        Game.player.posY = y << 8;
        Game.camera.posX = x - 120 << 8;
    }

    @Test
    public void newGameShowsTheLevelAndTheArrowsWalk() {
        GameObject p = Game.player;
        assertNotNull(p);
        assertEquals(0, Game.playState);
        int x = p.posX;
        // Keys 3 and 4 change posX and facing; keys 1 and 2 change posY.
        hold(4, 10);
        assertTrue(p.posX > x);
        assertEquals(1, p.facing);
        x = p.posX;
        hold(3, 5);
        assertTrue(p.posX < x);
        assertEquals(0, p.facing);
        int y = p.posY;
        hold(2, 5);
        assertTrue(p.posY > y);
        y = p.posY;
        hold(1, 5);
        assertTrue(p.posY < y);
    }

    @Test
    public void fireAttacksAndRepeatedPressesChainTheCombo() {
        Phone.tap(5);
        assertEquals(63, Game.player.state);
        Phone.tap(5);
        // Waits up to 12 frames for state 63 to give way instead of a fixed count. It then expects
        // the chained state 64 and a return to 0 within 20 more frames.
        for (int i = 0; i < 12 && Game.player.state == 63; i++) {
            Phone.frame();
        }
        assertEquals(64, Game.player.state);
        Phone.frames(20);
        assertEquals(0, Game.player.state);
    }

    @Test
    public void aBattlezoneLocksTheCameraWakesItsEnemiesAndEndsWhenTheyAreBeaten() {
        GameObject a = SpriteManager.findSprite(4);
        GameObject b = SpriteManager.findSprite(5);
        assertTrue(a.inactive);
        // Entering at 420, 250 activates zone 3 and wakes both enemies. After 160 frames enemy 4
        // has moved left, the camera is at 400 or more and the player has lost health.
        placePlayer(420, 250);
        Phone.frame();
        assertEquals(3, Game.activeZoneId);
        assertFalse(a.inactive);
        assertFalse(b.inactive);
        int ax = a.posX;
        Phone.frames(160);
        assertTrue(a.posX < ax);
        assertTrue(Game.camera.posX >= 400 << 8);
        assertTrue(Game.player.health < 140);

        // Up to 400 taps. Health is reset to 140 each time so the player survives, and the player
        // is put 25 pixels left of a living enemy, facing right, before fire is tapped.
        for (int i = 0; i < 400 && (a.health > 0 || b.health > 0); i++) {
            Game.player.health = 140;
            GameObject e = a.health > 0 ? a : b;
            Game.player.posX = e.posX - (25 << 8);
            Game.player.posY = e.posY;
            Game.player.facing = 1;
            Phone.tap(5);
        }
        Phone.frames(30);
        assertEquals(-1, Game.activeZoneId);
        assertNull(Game.battlezone);
        assertNull(SpriteManager.findSprite(4));
        // With the zone cleared the camera follows again; 680 - 240 binds before the shift, so the
        // check is camera past 440 << 8.
        hold(4, 80);
        assertTrue(Game.camera.posX > 680 - 240 << 8);
    }

    @Test
    public void anArrowReleasedWhileAFrameRunsStopsThePlayer() throws InterruptedException {
        // The release comes from another thread while a frame runs, and join makes sure it
        // happened before the next frame latches keys. From then on the player must not move; 200
        // rounds give the timing many chances.
        for (int i = 0; i < 200; i++) {
            Game.keyEvent(4, true);
            Phone.frame();
            Thread release = new Thread(() -> Game.keyEvent(4, false));
            release.start();
            Phone.frame();
            release.join();
            Phone.frame();
            int x = Game.player.posX;
            Phone.frame();
            assertEquals(x, Game.player.posX);
        }
    }

    @Test
    public void aDamageTriggerHurtsOncePerEntry() {
        // One entry takes health from 140 to 125; 30 more frames inside the trigger leave it
        // there.
        placePlayer(310, 250);
        Phone.frame();
        assertEquals(125, Game.player.health);
        Phone.frames(30);
        assertEquals(125, Game.player.health);
    }

    @Test
    public void thePromptFlagHoldsOnlyWhileThePlayerStandsIdleAtTheGate() {
        placePlayer(875, 250);
        Phone.frame();
        assertTrue(GameObject.playerAtGate);
        placePlayer(855, 250);
        Phone.frame();
        assertFalse(GameObject.playerAtGate);
    }

    @Test
    public void aFallDropsThePlayerAndTheLandingSetsTheRespawnPoint() {
        placePlayer(790, 290);
        Phone.frame();
        assertEquals(101, Game.player.state);
        assertTrue(Game.playerDying);
        // Waits at most 40 frames for state 101 to end.
        for (int i = 0; i < 40 && Game.player.state == 101; i++) {
            Phone.frame();
        }
        assertFalse(Game.playerDying);
        assertEquals(GameObject.respawnY, Game.player.posY);
        Phone.frames(20);
        assertEquals(0, Game.player.state);
        assertEquals(0, Game.player.height);
    }

    @Test
    public void losingAllHealthRespawnsWithFullHealth() {
        placePlayer(200, 250);
        // 500 damage forces state 9. The player is then moved away, and within 40 frames it is
        // back at respawnX with 140 health.
        Game.player.applyDamage(500, 0, 0, false);
        assertEquals(9, Game.player.state);
        placePlayer(220, 260);
        Phone.frames(40);
        assertEquals(0, Game.player.state);
        assertEquals(140, Game.player.health);
        assertEquals(GameObject.respawnX, Game.player.posX);
    }
}

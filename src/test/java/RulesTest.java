/*
 * Calls the rule functions of GameRules, LevelObjects and GameObject directly on a fresh game. It
 * uses sprites looked up by id and objects built from raw level records with spawn. Each test sets
 * positions or fields by hand and checks one rule: ground hand-over, battlezone wake-up and
 * clamping, trigger kinds, knock-back range, a state redirect or hit boxes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    @Before
    public void newGame() {
        Phone.newGame();
    }

    /**
     * Passes the values as one level record; the ground test shows field 1 becoming the object's
     * id (40).
     */
    static GameObject spawn(int... record) {
        return LevelObjects.spawnFromData(record);
    }

    @Test
    public void walkingOffAGroundMovesOntoTheNextAndReportsIt() {
        GameObject floor = SpriteManager.findSprite(2);
        GameObject next = spawn(19, 40, 960, 195, 5, 200, 105, 1, 0, 1);
        Game.player.posX = 900 << 8;
        assertTrue(GameRules.checkGround(Game.player));
        assertSame(floor, GameObject.currentGround);
        Game.player.posX = 1100 << 8;
        // Cleared first so the check proves that this call set it.
        GameObject.groundChanged = false;
        assertTrue(GameRules.checkGround(Game.player));
        assertSame(next, GameObject.currentGround);
        assertTrue(GameObject.groundChanged);
        assertEquals(40, Game.player.groundId);
    }

    @Test
    public void aBattlezoneWakesOnlyItsLivingMembers() {
        GameObject dead = SpriteManager.findSprite(5);
        // Health 0 makes this member dead; the zone must leave it, and the non-member 12,
        // inactive.
        dead.health = 0;
        GameObject stranger = SpriteManager.findSprite(12);
        Game.player.posX = 420 << 8;
        Game.player.posY = 250 << 8;
        GameRules.activateBattlezone(Game.player);
        assertEquals(3, Game.activeZoneId);
        assertFalse(SpriteManager.findSprite(4).inactive);
        assertTrue(dead.inactive);
        assertTrue(stranger.inactive);
        assertEquals(200 << 8, GameObject.zoneBottom);
        Game.player.posY = 320 << 8;
        // clampY pulls 320 down to 295 while this zone is active.
        GameRules.clampY(Game.player);
        assertEquals(295 << 8, Game.player.posY);
    }

    @Test
    public void triggerKindsFireAsTheirKindSays() {
        // The two trigger records differ in id, field 5 and field 8 (1 against 3). The first
        // changes sprite 12 to type 6; the second changes it to -1 and leaves flag 0x1000 clear.
        GameObject off = spawn(4, 41, 100, 200, 13, 0, 20, 20, 1, 0, 0, 142, 12, 0, 0, 0, 0, 0);
        GameRules.runTrigger(off);
        assertEquals(6, SpriteManager.findSprite(12).type);
        GameObject once = spawn(4, 42, 100, 200, 13, 1, 20, 20, 3, 0, 0, 142, 12, 0, 0, 0, 0, 0);
        GameRules.runTrigger(once);
        assertEquals(-1, SpriteManager.findSprite(12).type);
        assertEquals(0, once.flags & 0x1000);
        int health = Game.player.health;
        GameObject hurt = SpriteManager.findSprite(6);
        // Running the damage trigger twice costs 15 health only once.
        GameRules.runTrigger(hurt);
        GameRules.runTrigger(hurt);
        assertEquals(health - 15, Game.player.health);
    }

    @Test
    public void aKnockBackReachesOnlyAPlayerWithinItsRange() {
        GameObject p = Game.player;
        GameObject blast = new GameObject();
        blast.type = -8;
        // At 42, 39 pixels from the player the blast stays in state 0; at 30, 20 it goes to state
        // 40.
        blast.posX = p.posX + (42 << 8);
        blast.posY = p.posY + (39 << 8);
        blast.animation = new Animation(Game.animations[4], 0, 0);
        blast.animation.setAnimation(45, -1);
        SpriteManager.insertSprite(blast, 1);
        SpriteManager.updateSprites();
        assertEquals(0, blast.state);
        blast.posX = p.posX + (30 << 8);
        blast.posY = p.posY + (20 << 8);
        SpriteManager.updateSprites();
        assertEquals(40, blast.state);
    }

    @Test
    public void stateThreeOfAnEnemyOfKind26To28MovesOnToState108() {
        GameObject enemy = SpriteManager.findSprite(4);
        enemy.setState(3);
        assertEquals(3, enemy.state);
        // Setting data[23] to 26 turns the same setState(3) into state 108.
        enemy.data[23] = 26;
        enemy.setState(3);
        assertEquals(108, enemy.state);
    }

    @Test
    public void hitBoxesComeFromTheTypeOrTheFrame() {
        GameObject p = Game.player;
        p.posX = 100 << 8;
        p.posY = 250 << 8;
        // With the player at 100, 250 the hit box spans x-15 to x+15 and y-7 to y+15, and the body
        // box x-12 to x+12 and y-50 to y. State 70 gives no hit box: all -1.
        assertArrayEquals(new int[] {85, 243, 115, 265}, GameRules.getHitBox(p));
        p.setState(0);
        assertArrayEquals(new int[] {88, 200, 112, 250}, GameRules.getBodyBox(p));
        p.state = 70;
        assertArrayEquals(new int[] {-1, -1, -1, -1}, GameRules.getHitBox(p));
        // Edges that meet at 10 count as overlapping; a one-pixel gap does not.
        assertTrue(GameRules.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {10, 10, 20, 20}));
        assertFalse(GameRules.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {11, 0, 20, 10}));
    }
}

/**
 * Every object of a level, linked into the lists 0..6 (1 is sorted by depth, 3 the battlezones,
 * 4 the enemy templates, 6 the camera blockers), with the per-type updates the frame runs.
 * Positions are 8.8 fixed point; posY is the depth on the floor and height the lift above it.
 */
public final class GameObject implements GameConstants {
    /**
     * Heads of the seven doubly linked lists; each object's list field names the one it is in.
     */
    static GameObject[] spriteLists = new GameObject[7];
    static Sprite[] characterSprites = new Sprite[4];
    static boolean[] characterRequested = new boolean[4];
    static boolean[] characterLoaded = new boolean[4];
    static int[] characterUsage = new int[4];
    static Sprite[] spriteImages = new Sprite[46];
    static boolean[] spriteRequested = new boolean[46];
    static boolean[] spriteLoaded = new boolean[46];
    static boolean[] spriteIsMenu = new boolean[46];
    static int[] frameCounts = new int[46];
    static int[] spriteUsage = new int[46];
    static int cachedId = -1;
    static GameObject cachedSprite;

    static GameObject currentGround;
    static GameObject lastGround;
    static GameObject activeTrigger;
    static GameObject activePlayer;
    static GameObject cameraAnchor;
    static GameObject target;
    static GameObject pendingSprite;
    static int respawnX;
    static int respawnY;
    static int zoneTop;
    static int zoneBottom;
    static int zoneLimit;
    static int wallTop;
    static int groundLevel;
    static boolean groundChanged;
    static boolean playerAtGate;
    static boolean playerFallen;
    static boolean damageFlash;
    static boolean inCinematic;
    static boolean triggered;
    static boolean cutsceneActive;
    static boolean debugMode;
    static boolean jumping;
    static boolean effectPending;
    static boolean cinematicLocked;
    static boolean forceMode;
    static int forceValue;
    static int actionCount;
    static int actionType = -1;
    static int velocityX;
    static int velocityY;
    static int targetTimer;
    static int hitPause;
    static int shakeTimer;
    static int battlezoneTimer;
    static int animFlag;
    static int pendingObject;
    static int levelNumber;
    static int stepDelay = 60;
    static int cinematicTimer;
    static int cinematicEnd;
    static int cinematicTick;
    static int cinematicIndex;
    static int spinAngle;
    static int spinSpeed;
    static int spinRadius;
    static int spinTarget;
    static int spinPhase;
    static boolean spinFlag;
    static boolean spinToggle;

    int type;
    int id;
    int posX;
    int posY;
    int lastX;
    int lastY;
    int screenX;
    int screenY;
    int height;
    int velocityZ;
    int deltaX;
    int deltaY;
    int facing;
    int state;
    int stateTime;
    int flags;
    int[] data;
    int[] bounds;
    int[] tileBounds;
    int[] pathPoints;
    Animation animation;
    int animRef;
    int startFrame;
    int extra;
    int holdTimer;
    /** Draw depth; the sort key of list 1. */
    int layer;
    /** The list the object is linked into, -1 when in none. */
    int list = -1;
    GameObject next;
    GameObject prev;
    boolean inView;
    boolean inactive;
    boolean noAnimate;
    boolean frozen;
    boolean disabled;
    boolean fixed;
    boolean dormant;
    boolean visible = true;
    boolean needsInit;
    boolean isPlatform;
    boolean oneWay;
    boolean groundDisabled;
    boolean alternate;
    boolean blink;
    boolean forceVisible;
    boolean shadowHidden;
    boolean ignoreCollision;
    boolean hitDone;
    int groundId;
    int health;
    int maxHealth;
    int power;
    int maxPower;
    int sequence;
    int sequenceIndex;
    int moveTimer;
    int waitTimer;
    int freezeTimer;
    int bounceTimer;
    int lockedTarget;
    int colorIndex;
    int cinematicId = -1;
    int cinematicArg;
    int offsetX;
    int offsetY;
    int offsetZ;
    int pathStep;
    int pathCount;
    GameObject carried;
    GameObject owner;
    GameObject attachedTo;

    static GameObject findInList(int id, int list) {
        // The first object with the id wins; null when the list holds none.
        for (GameObject o = spriteLists[list]; o != null; o = o.next) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    /** Builds the animations and links of every object in a list, once its resources are loaded. */
    static void initLayer(int list) {
        for (GameObject o = spriteLists[list]; o != null; o = o.next) {
            GameRules.initAnimation(o);
            o.needsInit = false;
            o.commit();
        }
    }

    /** Types besides 1, 2, 3, 5 and 6 that a cinematic track can drive. */
    static boolean isActorType(int type) {
        return type == 13 || type == 24 || type == 27 || type == 31 || type == 33 || type == 35 || type == 36;
    }

    static void clearPending() {
        actionCount = 0;
        actionType = -1;
    }

    static void dropCarried() {
        // Only call while the player carries something: c is used without a null check.
        GameObject c = Game.player.carried;
        Game.player.carried = null;
        c.owner = null;
        c.height = 0;
        c.setAnimState(0);
    }

    /** Unlinks the object from its list. */
    void onMoved() {
        // An object in no list is left as it is, so unlinking twice is harmless.
        if (list < 0) {
            return;
        }
        if (prev != null) {
            prev.next = next;
        } else {
            // The head has no prev, so the list's head moves on to the next object.
            spriteLists[list] = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        // Clearing the links and list lets the object be linked into a list again.
        next = null;
        prev = null;
        list = -1;
    }

    void remove() {
        onMoved();
    }

    void release() {
        remove();
    }

    /** Fixes the screen position from the camera; the facing mirrors the sprite. */
    void commit() {
        updateScreenPosition();
        // Facing 0 sets bit 0, which Sprite.draw and getBox read as mirrored.
        flags = facing == 0 ? flags | 1 : flags & ~1;
    }

    void updateScreenPosition() {
        if (Game.camera != null) {
            // The shift comes after the subtraction, so this is the 8.8 gap to the camera in whole
            // pixels, rounded down.
            screenX = posX - Game.camera.posX >> 8;
            screenY = posY - Game.camera.posY >> 8;
        }
    }

    /** List 1 is drawn by depth: layer first, then the position on the floor. */
    int getSortKey() {
        // Layer outranks depth only while posY >> 8 stays within 0..65535; layer 2 at 100 pixels
        // gives 131172.
        return (layer << 16) + (posY >> 8);
    }

    boolean isOnScreen() {
        // Keeps 60 pixels of slack beyond a 240 by 320 area, so objects just off the edge still
        // count.
        return screenX > -60 && screenX < 300 && screenY > -60 && screenY < 380;
    }

    /** Within range of a point; both in 8.8, compared in pixels so that approxDistance cannot overflow. */
    boolean isInRange(int x, int y, int range) {
        return GameRules.approxDistance(posX >> 8, posY >> 8, x >> 8, y >> 8) <= range >> 8;
    }

    /** Within radius pixels of a screen point. */
    boolean isWithin(int x, int y, int radius) {
        return GameRules.approxDistance(screenX, screenY, x, y) <= radius;
    }

    /** The box of the current frame, [left, top, right, bottom] in pixels around the position. */
    int[] computeBounds() {
        int[] r = new int[4];
        if (animation != null && animation.getAnimId() >= 0) {
            // getBox fills x, y, w, h; the two sums turn w and h into right and bottom. With no
            // animation the box is all zeros.
            animation.getBoxData().getBox(animation.getAnimId(), animation.getFrame(), 0, r, flags);
            r[2] += r[0];
            r[3] += r[1];
        }
        return r;
    }

    /** Idle (1) loops; every other named animation plays once. */
    void playAnimation(int anim) {
        if (animation != null) {
            animation.setAnimation(anim, anim == 1 ? -1 : 1);
        }
    }

    void playCommand(int anim, int loops) {
        if (animation != null) {
            animation.setAnimation(anim, loops);
        }
    }

    void setState(int s) {
        GameRules.setState(this, s);
        stateTime = 0;
        hitDone = false;
        // player states GameRules gives no animation of their own play the animation of that number
        if (type == 5 && (s >= 63 && s <= 70 || s == 101 || s == 104)) {
            playAnimation(s);
        }
    }

    /** Sets the phase without starting an animation. */
    void setAnimState(int s) {
        // Unlike setState, GameRules is not asked and hitDone is kept.
        state = s;
        stateTime = 0;
    }

    void setSpriteFrame(int anim) {
        playCommand(anim, 1);
    }

    void stepAnim(boolean loop) {
        if (animation != null) {
            animation.update(animation.getSprite().stepMs);
        }
    }

    /** The variant picks the enemy's template in list 4 and its colour. */
    void setVariant(int variant) {
        // data needs at least 25 entries here.
        data[24] = variant;
        colorIndex = variant;
    }

    void setPhase(int phase) {
        // data[8] also sets an enemy's wait after a strike or a stun: data[8] * 100 ms.
        data[8] = phase;
        stateTime = 0;
    }

    void stopMovement() {
        deltaX = 0;
        deltaY = 0;
        velocityZ = 0;
    }

    /** Events from triggers and cinematics: 22 hands the object to a track, 23 gives it back. */
    void sendEvent(int event, int arg) {
        switch (event) {
            case 10:
                inactive = false;
                break;
            case 11:
                inactive = true;
                break;
            case 12:
                // Type -1 is what the updates here set on an object that is gone.
                type = -1;
                break;
            case 20:
                frozen = false;
                break;
            case 21:
                frozen = true;
                break;
            case 22:
                disabled = true;
                break;
            case 23:
                disabled = false;
                break;
        }
    }

    void activate() {
        inactive = false;
        fixed = false;
    }

    void launch(int newState, int speedX, int speedZ, boolean knock, boolean hurt) {
        deltaX = speedX;
        velocityZ = speedZ;
        setState(newState);
    }

    /** Eases the camera toward x, y, closing 1/2^shift of the gap; a gap too small for that closes. */
    void moveCamera(int x, int y, int shift) {
        // Gap 1000 with shift 3 moves 125; gap 5 gives 5 >> 3 = 0, so all 5 close at once. The
        // shift rounds down, so a negative gap always moves at least one unit.
        posX += (x - posX >> shift) == 0 ? x - posX : x - posX >> shift;
        posY += (y - posY >> shift) == 0 ? y - posY : y - posY >> shift;
    }

    void loseHealth(int amount) {
        health -= amount;
    }

    /** A hit: health drops, the object is stunned or dies. An invincible player takes nothing. */
    void applyDamage(int amount, int fromFacing, int kind, boolean flash) {
        // The dead take no more hits; the player also ignores them while invincible or falling in
        // state 101.
        if (health <= 0 || type == 5 && (Game.invincibilityTimer > 0 || state == 101)) {
            return;
        }
        health -= amount;
        if (type == 5) {
            // Each hit the player takes restarts the invincibility.
            Game.invincibilityTimer = 20;
            setState(health <= 0 ? 9 : 10);
            return;
        }
        // Enemies go to 9 on death and 4 when stunned; the player uses 9 and 10.
        if (health <= 0) {
            setState(9);
        } else {
            setState(4);
        }
    }

    private boolean walkTo(int x, int y) {
        // Both tests are in pixels; on failure the position does not change.
        if (!CinematicPlayer.isWalkable(x >> 8, y >> 8) || !CinematicPlayer.isFree(x >> 8, y >> 8)) {
            return false;
        }
        posX = x;
        posY = y;
        return true;
    }

    /** While a battlezone is active, x stays 15 pixels inside its camera limits. */
    int inZone(int x) {
        if (Game.activeZoneId == -1) {
            return x;
        }
        // 3840 is 15 << 8. In a zone narrower than 30 pixels, max wins and x is cameraMinX + 3840.
        return Math.max(Game.cameraMinX + 3840, Math.min(x, Game.cameraMaxX - 3840));
    }

    /** The player: walk, attack and combo, damage, death and respawn. */
    void update() {
        // The timed states below count stateTime in the ms of frameDelta.
        int dt = Game.frameDelta;
        stateTime += dt;
        switch (state) {
            case 9:
                // dead: after the fall, back at the respawn point with full health
                if (stateTime > 1500) {
                    posX = respawnX;
                    posY = respawnY;
                    height = 0;
                    health = maxHealth;
                    // The player comes back on the ground stood on last, not where the fall began.
                    currentGround = lastGround;
                    setState(0);
                }
                return;
            case 101:
                // dropped by a fall trigger: down until a landing trigger catches the player
                posY += 200 * dt;
                // Below the bottom of layer 1, rows times 15 pixels, the fall kills.
                if (posY >> 8 > TileMap.getLayerHeight(1) * TileMap.TILE) {
                    Game.playerDying = false;
                    health = 0;
                    setState(9);
                }
                return;
            case 5:
                // At 60 ms the lift falls by 2400, about 9.4 pixels a frame.
                height -= 40 * dt;
                if (height <= 0) {
                    height = 0;
                    setState(0);
                }
                return;
            case 10:
                if (stateTime > 400) {
                    setState(0);
                }
                return;
            case 63:
            case 64:
            case 65:
            case 104:
            case 67:
            case 68:
            case 70:
                GameRules.setState(this, false);
                // The blow lands once per attack state, 120 ms in.
                if (!hitDone && stateTime > 120) {
                    hitDone = true;
                    hitEnemies();
                }
                // 600 ms caps an attack whose animation never ends.
                if (animation.isDone() || stateTime > 600) {
                    int was = state;
                    GameRules.setState(this, true);
                    // a new combo state came through setState, which starts its timing afresh
                    if (state == was) {
                        setState(0);
                    }
                }
                return;
        }
        // Attack keys first; a state below 63 means no combo state was chosen, so the first attack
        // starts.
        if (Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
            GameRules.setState(this, true);
            if (state < 63) {
                setState(63);
            }
            return;
        }
        int step = GameConstants.WALK_SPEED * dt >> 10;
        int dx = 0;
        int dy = 0;
        if (SaveManager.isKeyHeld(4112)) {
            dx = -step;
            facing = 0;
        } else if (SaveManager.isKeyHeld(8256)) {
            dx = step;
            facing = 1;
        }
        if (SaveManager.isKeyHeld(1028)) {
            // Depth moves at half the walk step.
            dy = -step >> 1;
        } else if (SaveManager.isKeyHeld(2304)) {
            dy = step >> 1;
        }
        if (dx != 0 || dy != 0) {
            int x = inZone(posX + dx);
            int y = posY + dy;
            if (currentGround != null) {
                // Depth stays within the ground's top and bottom, bounds[1] and bounds[3].
                y = Math.max(currentGround.bounds[1], Math.min(y, currentGround.bounds[3]));
            }
            // If the diagonal is blocked, try the horizontal step alone; if that fails too, the
            // player stays put.
            if (!walkTo(x, y)) {
                walkTo(x, posY);
            }
            state = 1;
            playCommand(5 + facing, -1);
        } else if (state == 1) {
            setState(0);
        }
        GameRules.checkGround(this);
        // A new battlezone is looked for only while none is active.
        if (Game.activeZoneId == -1) {
            GameRules.activateBattlezone(this);
        }
        GameRules.clampY(this);
    }

    /** The hit box, moved forward along the facing. */
    private int[] forwardHitBox(int reach) {
        int[] hit = GameRules.getHitBox(this);
        hit[0] += facing == 1 ? reach : -reach;
        hit[2] += facing == 1 ? reach : -reach;
        return hit;
    }

    /** The player's blow lands on the awake enemies in front whose bodies it touches. */
    private void hitEnemies() {
        int[] hit = forwardHitBox(20);
        // State 104 uses damage entry 1, other attacks entry 0; 10 without a table.
        int damage = Game.paramTable != null ? Game.paramTable[0][state == 104 ? 1 : 0] : 10;
        for (GameObject o = spriteLists[1]; o != null; o = o.next) {
            // Only awake, living enemies of type 6 can be struck.
            if (o.type == 6 && !o.inactive && o.health > 0 && GameRules.rectsOverlap(hit, GameRules.getBodyBox(o))) {
                // The struck enemy turns to face the player.
                o.facing = facing == 1 ? 0 : 1;
                // Pushed back by its own data[26], but kept inside the zone.
                o.posX = o.inZone(o.posX + (facing == 1 ? o.data[26] : -o.data[26]));
                o.applyDamage(damage, facing, 0, false);
                LevelObjects.spawnObject(0, o.posX, o.posY - (30 << 8));
                // Power grows for each enemy struck, so one blow on three enemies gains three
                // times, up to maxPower.
                power = Math.min(maxPower, power + (Game.paramTable != null ? Game.paramTable[0][2] : 10));
            }
        }
    }

    /** An enemy: approach the player, strike when in reach, reel from hits, die. */
    void stepMovement() {
        int dt = Game.frameDelta;
        stateTime += dt;
        GameObject p = Game.player;
        // While frozen, enemies' timers stop too.
        if (Game.freezeEnemies) {
            return;
        }
        switch (state) {
            case 9:
                if (stateTime > 800) {
                    // The enemy is marked gone before the count, which then skips it for its
                    // health.
                    type = -1;
                    endZoneWhenBeaten();
                }
                return;
            case 4:
                freezeTimer -= dt;
                if (freezeTimer <= 0 || stateTime > 500) {
                    setState(0);
                    // The pause before the next strike is data[8] * 100 ms.
                    moveTimer = data[8] * 100;
                }
                return;
            case 20:
                if (!hitDone && stateTime > 250) {
                    hitDone = true;
                    // The strike lands once, 250 ms in, and only if the player is in front and
                    // near its height.
                    if (p.health > 0 && GameRules.rectsOverlap(forwardHitBox(15), GameRules.getBodyBox(p))
                            && GameRules.isNearPlayerHeight(this)) {
                        p.applyDamage(data[4], facing, 0, false);
                    }
                }
                if (stateTime > 500) {
                    setState(0);
                    moveTimer = data[8] * 100;
                }
                return;
        }
        moveTimer -= dt;
        int dx = p.posX - posX;
        int dy = p.posY - posY;
        facing = dx > 0 ? 1 : 0;
        int reach = data[7] << 8;
        // data[7] is the reach in pixels; 1536 allows 6 pixels of depth.
        if (Game.abs(dx) <= reach && Game.abs(dy) <= 1536) {
            if (moveTimer <= 0 && p.health > 0) {
                setState(20);
            } else if (state != 0) {
                setState(0);
            }
            return;
        }
        // stand off at the reach in front of the player
        int goalX = p.posX + (dx > 0 ? -reach * 3 / 4 : reach * 3 / 4);
        int stepX = data[10] * dt >> 10;
        int stepY = data[11] * dt >> 10;
        // A step never overshoots: a gap smaller than the step closes exactly.
        int mx = Game.abs(goalX - posX) < stepX ? goalX - posX : (goalX > posX ? stepX : -stepX);
        int my = Game.abs(dy) < stepY ? dy : (dy > 0 ? stepY : -stepY);
        if (!walkTo(inZone(posX + mx), posY + my)) {
            walkTo(inZone(posX + mx), posY);
        }
        state = 1;
        playCommand(5 + facing, -1);
    }

    /** When no enemy of the active battlezone is left standing, the zone ends (command 120). */
    private static void endZoneWhenBeaten() {
        if (Game.activeZoneId == -1) {
            return;
        }
        for (GameObject o = spriteLists[1]; o != null; o = o.next) {
            // data[21] ties an enemy to its zone; one living enemy keeps the zone going.
            if (o.type == 6 && o.health > 0 && o.data[21] == Game.activeZoneId) {
                return;
            }
        }
        CinematicEngine.executeCinematicCommand(120, -1, -1, -1, -1);
    }

    /** A spawner woken by its battlezone: its enemy, data[1], drops in and wakes. */
    void landCheck() {
        GameObject enemy = SpriteManager.findSprite(data[1]);
        if (enemy != null && enemy.type == 6 && enemy.inactive) {
            enemy.inactive = false;
            enemy.setAnimState(0);
        }
        // The spawner turns itself off even when the enemy is missing, so it acts only once.
        inactive = true;
    }

    /** A pickup: it follows whoever carries it, and vanishes when its hold time runs out. */
    void tick() {
        // A carried pickup follows its carrier and does not run down its hold time.
        if (owner != null) {
            posX = owner.posX;
            posY = owner.posY;
            return;
        }
        holdTimer -= Game.frameDelta;
        if (holdTimer <= 0) {
            type = -1;
        }
    }

    /** A timed object disappears when its timer, if any, runs out. */
    void fade() {
        // A holdTimer of zero or less means no timer, and it is never counted down.
        if (holdTimer > 0 && (holdTimer -= Game.frameDelta) <= 0) {
            type = -1;
        }
    }

    /** A swinging hazard hurts the player it touches. */
    void updateSwing() {
        hurtPlayerOnTouch(data[0]);
    }

    void updateSpecial() {
        if (GameRules.rectsOverlap(GameRules.getHitBox(this), GameRules.getBodyBox(Game.player))) {
            effectPending = true;
        }
    }

    /** A projectile flies along its facing and hurts the player it hits. */
    void updateProjectile() {
        // Speed times ms, divided by 4: data[1] of 64 at 60 ms moves 960, 3.75 pixels.
        posX += (facing == 1 ? data[1] : -data[1]) * Game.frameDelta >> 2;
        hurtPlayerOnTouch(data[0]);
        if (!isOnScreen()) {
            type = -1;
        }
    }

    private void hurtPlayerOnTouch(int damage) {
        if (GameRules.rectsOverlap(GameRules.getHitBox(this), GameRules.getBodyBox(Game.player))) {
            Game.player.applyDamage(damage, facing, 0, false);
        }
    }
}

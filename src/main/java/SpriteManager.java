/**
 * Keeps seven doubly linked sprite lists in GameObject.spriteLists, updates the objects on lists 1
 * and 2 each frame, and draws any one list on request. insertSprite links an object in and keeps
 * list 1 ordered by sort key. updateSprites marks objects outside a margin around the camera as
 * not in view, and for visible ones runs a step chosen by type, usually followed by commit.
 * drawSprites draws only objects flagged inView, at screenX and screenY, so it depends on
 * updateSprites having run earlier in the frame. findSprite finds an object by id in lists 1 to 6
 * through a one-entry cache on GameObject.
 */
public final class SpriteManager {

    static void insertSprite(GameObject sprite, int layer) {
        // The object records its list number, so later code can tell which list holds it.
        sprite.list = layer;

        GameObject prev = null;
        GameObject cur = GameObject.spriteLists[layer];

        // Layer 1 is kept sorted by the sprites' sort key
        if (layer == 1) {
            // The key is computed once. The walk stops at the first node whose key is not smaller,
            // so a new sprite goes before equal keys: inserting key 5 into keys 3, 5, 8 places it
            // between 3 and the old 5. On other lists cur stays at the head and prev stays null,
            // so the sprite is prepended.
            int key = sprite.getSortKey();
            while (cur != null && key > cur.getSortKey()) {
                prev = cur;
                cur = cur.next;
            }
        }

        // Patch doubly linked list
        sprite.prev = prev;
        sprite.next = cur;

        if (prev == null) {
            // Insert at head of layer
            GameObject.spriteLists[layer] = sprite;
        } else {
            prev.next = sprite;
        }

        // The old occupant of this spot points back to the new sprite, which keeps backward links
        // right for later removal.
        if (cur != null) {
            cur.prev = sprite;
        }
    }

    // Removes every sprite from all layers except layer 4
    static void clearLists() {
        int layer = 0;
        while (layer < 7) {
            if (layer != 4) {
                // The loop relies on remove() unlinking the head from spriteLists[layer];
                // otherwise it would never end.
                while (GameObject.spriteLists[layer] != null) {
                    GameObject.spriteLists[layer].remove();
                }
            }
            layer++;
        }
    }

    static void updateSprites() {
        // The current zone is cleared at the start of every update pass.
        Game.currentZone = null;
        // Only lists 1 and 2 get per-frame updates. Objects on the other lists are neither culled
        // nor committed here.
        for (int layer = 1; layer < 3; layer++) {
            GameObject s = GameObject.spriteLists[layer];
            // Positions are 8.8 fixed point, so shifting right by 8 gives whole pixels.
            int cameraX = Game.camera.posX >> 8;
            int cameraY = Game.camera.posY >> 8;
            // Visible area around the camera with a margin, in 8.8 fixed point
            int left = cameraX - 10 << 8;
            // Addition binds tighter than the shift, so each bound is (pixels plus margin) << 8.
            // For example, a camera posX of 25600 is 100 px, which gives left = 90 << 8 = 23040.
            // The margin is 10 px across and 40 px up and down.
            int right = cameraX + Game.screenWidth + 10 << 8;
            int top = cameraY - 40 << 8;
            int bottom = cameraY + Game.screenHeight + 40 << 8;

            GameObject next;
            for (; s != null; s = next) {
                // The next link is read before the step runs, because the step can remove s and
                // unlink it.
                next = s.next;
                // Types 5 and 27 are never culled. A type-4 zone stays active while any part of
                // its width, data[1], overlaps the horizontal band.
                if (s.type != 5 && s.type != 27 && (s.posX <= left || s.posX >= right || s.posY <= top || s.posY >= bottom)
                        && (s.type != 4 || s.posX > right || s.posX + (s.data[1] << 8) < left)) {
                    // An object marked out of view runs no step and no commit, and drawSprites
                    // skips it.
                    s.inView = false;
                } else {
                    s.inView = true;
                    // In debug mode, visible objects other than types 5, -6 and -4 skip their type
                    // step. Only the listed types advance their animation, then each is committed.
                    if (GameObject.debugMode && s.type != 5 && s.type != -6 && s.type != -4) {
                        if (s.type == 6 || s.type == 18 || s.type == 25 || s.type == 27 || s.type == 30 || s.type == 28
                                || s.type == 31) {
                            s.animation.update(Game.frameDelta);
                        }
                        s.commit();
                    } else {
                        // Inside this block, break leaves the switch and continue skips commit for
                        // this object. break updateBody jumps straight to commit and skips the
                        // type 24 check.
                        updateBody: {
                            switch (s.type) {
                                case -11:
                                    if (!s.inactive) {
                                        if (Game.refSizesDirty) {
                                            // Text sizes are recomputed only when marked dirty,
                                            // not every frame.
                                            Game.refSizes = Game.animations[3].computeSizes(Game.refText, 210);
                                            Game.refSizesDirty = false;
                                        }
                                        // SCROLL_SPEED*stepDelay is scaled by 1/1024 to give a
                                        // per-frame distance.
                                        s.posY -= GameConstants.SCROLL_SPEED * GameObject.stepDelay >> 10;
                                        // The limit is the full text height in 8.8 units plus a
                                        // further 120000. For example, stringHeight 20 and
                                        // refSizes[0] 10 give 200 << 8 = 51200, so the object is
                                        // removed once posY drops below -171200. Then the game
                                        // mode switches to Game.returnMode.
                                        long limit = -(Game.stringHeight * Game.refSizes[0] << 8) - 120000;
                                        if (s.posY < limit) {
                                            new StringBuffer().append("Y ").append(s.posY);
                                            Game.debugLog();
                                            new StringBuffer()
                                                    .append("-I2F(cGame.m_genericStringHeight * cGame.gameRefSizes[0]) ")
                                                    .append(-(Game.stringHeight * Game.refSizes[0] << 8));
                                            Game.debugLog();
                                            s.remove();
                                            CinematicEngine.setGameMode(Game.returnMode);
                                        }
                                    }
                                    // A type -11 object is never committed, so its screen position
                                    // is not refreshed here.
                                    continue;
                                case -8:
                                    s.animation.update(Game.frameDelta);
                                    if (s.animation.isDone()) {
                                        // Once its animation ends, the object becomes type -1 and
                                        // is removed on a later pass.
                                        s.type = -1;
                                        break;
                                    }
                                    // While animation 45 plays, if the player is on the ground and
                                    // within ATTACK_RANGE, this object is launched with
                                    // KNOCKBACK_SPEED: positive when facing is 1, negative
                                    // otherwise. GameObject.triggered is also set.
                                    if (s.animation.getAnimId() == 45
                                            && s.isInRange(Game.player.posX, Game.player.posY, GameConstants.ATTACK_RANGE)
                                            && Game.player.height == 0) {
                                        s.launch(40, GameConstants.KNOCKBACK_SPEED * (s.facing == 1 ? 1 : -1), 0, true, true);
                                        GameObject.triggered = true;
                                    }
                                    break;
                                case -4:
                                    if (!s.noAnimate) {
                                        s.animation.update(Game.frameDelta);
                                    }
                                    if (s.animation.isDone()) {
                                        s.type = -1;
                                    }
                                    break;
                                case -1:
                                    s.remove();
                                    break;
                                case 1:
                                    if (s.animRef == 42) {
                                        // A type 1 object with animRef 42 is only recorded as
                                        // GameObject.pendingSprite and is not committed.
                                        GameObject.pendingSprite = s;
                                        continue;
                                    }
                                    // Both paths of this case reach commit.
                                    if (!s.isOnScreen()) {
                                        break updateBody;
                                    }
                                    break;
                                case 2:
                                    if (!s.noAnimate) {
                                        s.animation.update(Game.frameDelta);
                                    }
                                    if (s.isOnScreen()) {
                                        // An active type 2 object is marked for removal when its
                                        // animation ends, but only while it is on screen.
                                        if (!s.inactive && s.animation.isDone()) {
                                            s.type = -1;
                                        }
                                        break;
                                    }
                                    break updateBody;
                                // A zone fires only with flag 0x1000 set and data[0] not 6, 7 or
                                // 8. Flag 0x4000 is cleared whenever the checked point is outside
                                // the zone.
                                case 4:
                                    // trigger zones
                                    if (!s.inactive) {
                                        // Zones with data[0] of 6, 7 or 8 never fire here, and
                                        // neither do zones without flag 0x1000.
                                        if (s.data[0] != 6 && s.data[0] != 7 && s.data[0] != 8 && (s.flags & 0x1000) != 0) {
                                            int xCheck = 0;
                                            int yCheck = 0;
                                            // A positive data[4] tracks that sprite instead of
                                            // the player. If the sprite is not found, the point
                                            // stays at 0,0.
                                            if (s.data[4] > 0) {
                                                GameObject target;
                                                if ((target = findSprite(s.data[4])) != null) {
                                                    xCheck = target.posX;
                                                    yCheck = target.posY;
                                                    // If data[12] is 1 and the tracked sprite is above
                                                    // the ground, the zone is skipped and flag 0x4000 is
                                                    // left as it was.
                                                    if (s.data[12] == 1 && target.height > 0) {
                                                        break;
                                                    }
                                                }
                                            } else {
                                                xCheck = Game.player.posX;
                                                // In player states 101 and 99, the checked point is
                                                // lifted by the player's height; in other states it
                                                // is the ground position.
                                                if (Game.player.state != 101 && Game.player.state != 99) {
                                                    yCheck = Game.player.posY;
                                                } else {
                                                    yCheck = Game.player.posY - Game.player.height;
                                                }
                                                // If data[12] is 1, an airborne player skips the
                                                // zone unless in state 0, 1 or 11.
                                                if (s.data[12] == 1 && Game.player.height > 0 && Game.player.state != 0
                                                        && Game.player.state != 1 && Game.player.state != 11) {
                                                    break;
                                                }
                                            }
                                            if (s.data[11] > 0) {
                                                // data[11] names a sprite whose polygon defines
                                                // the zone. This throws if that sprite is absent.
                                                if (!GameRules.pointInPolygon(xCheck, yCheck, findSprite(s.data[11]).pathPoints)) {
                                                    s.flags &= ~0x4000;
                                                    break;
                                                }
                                                // In the polygon test, data[12] = 1 with an airborne
                                                // player clears the flag, even when the zone tracks
                                                // another sprite.
                                                if (s.data[12] == 1 && Game.player.height > 0) {
                                                    Game.debugLog();
                                                    s.flags &= ~0x4000;
                                                    break;
                                                }
                                            } else {
                                                // The bounds are inclusive, in the order left, top,
                                                // right, bottom. With bounds 100, 50, 300, 80, the
                                                // point (100, 80) lies inside and (301, 60) clears
                                                // the flag.
                                                if (xCheck < s.bounds[0]) {
                                                    s.flags &= ~0x4000;
                                                    break;
                                                }
                                                if (xCheck > s.bounds[2]) {
                                                    s.flags &= ~0x4000;
                                                    break;
                                                }
                                                if (yCheck < s.bounds[1]) {
                                                    s.flags &= ~0x4000;
                                                    break;
                                                }
                                                if (yCheck > s.bounds[3]) {
                                                    s.flags &= ~0x4000;
                                                    break;
                                                }
                                            }
                                            // A zone fires only when playState is neither 1 nor 2.
                                            // A zone that tracks a dead player fires only if
                                            // data[0] is 17.
                                            if (Game.playState != 2 && Game.playState != 1) {
                                                if (s.data[4] <= 0 && Game.player.health <= 0 && s.data[0] != 17) {
                                                    Game.debugLog();
                                                    break;
                                                }
                                                new StringBuffer().append("activate a trigger: ").append(s.id);
                                                Game.debugLog();
                                                GameRules.runTrigger(s);
                                            }
                                        }
                                    }
                                    break;
                                case 5:
                                    // During a cutscene the player gets no update and is not
                                    // clamped, but is still committed.
                                    if (GameObject.cutsceneActive) {
                                        Game.debugLog();
                                        break;
                                    }
                                    // The animation is frozen while a dialog is open.
                                    if (!s.noAnimate && Game.activeDialog == -1) {
                                        s.animation.update(Game.frameDelta);
                                    }
                                    // The normal update runs only when the player is active and
                                    // enabled, playState is not 1, 2, 3 or 5, and no dialog is
                                    // open. The invincibility, checkpoint and shake timers tick
                                    // only then.
                                    if (!s.inactive && !s.disabled && Game.playState != 1 && Game.playState != 5
                                            && Game.playState != 2 && Game.playState != 3 && Game.activeDialog == -1) {
                                        GameRules.findActiveZone();
                                        s.update();
                                        if (Game.invincibilityTimer > 0) {
                                            Game.invincibilityTimer--;
                                        }
                                        // The pending checkpoint is cleared the first time the
                                        // player's x passes checkpointX.
                                        if (Game.checkpointPending && s.posX > Game.checkpointX) {
                                            Game.checkpointPending = false;
                                        }
                                        if (GameObject.shakeTimer > 0) {
                                            GameObject.shakeTimer -= Game.frameDelta;
                                        }
                                    } else if (Game.playState == 5) {
                                        Game.cursorLocked = true;
                                        // In playState 5, an airborne player falls: height and
                                        // velocityZ advance by (value << 4) * frameDelta >> 10. On
                                        // landing the player snaps to groundLevel, takes animation
                                        // 1 + facing and goes to state 0.
                                        if (s.height > GameObject.groundLevel) { // mid-air
                                            Game.debugLog();
                                            s.height += (s.velocityZ << 4) * Game.frameDelta >> 10;
                                            s.animation.setAnimation(82 + s.facing, -1);
                                            if (s.height > GameObject.groundLevel) {
                                                s.velocityZ -= (GameConstants.GRAVITY << 4) * Game.frameDelta >> 10;
                                            } else { // on the ground
                                                s.velocityZ = 0;
                                                s.height = GameObject.groundLevel;
                                                s.animation.setAnimation(1 + s.facing, -1);
                                                s.setState(0);
                                            }
                                        } else { // on the ground, walk to the target
                                            int dx = 0;
                                            int dy = 0;
                                            int distX = Game.walkTarget.posX - s.posX;
                                            int distY = Game.walkTarget.posY - s.posY;
                                            // Each axis moves one step of WALK_SPEED * frameDelta
                                            // >> 10 only while more than a step remains. For
                                            // example, with a step of 6, a distX of 14 moves 6 and
                                            // a distX of 4 moves nothing. When both axes stop, the
                                            // player snaps onto the target and the mode returns to
                                            // Game.returnMode.
                                            if (Game.abs(distX) > GameConstants.WALK_SPEED * Game.frameDelta >> 10) {
                                                dx = (distX < 0 ? -1 : 1) * (GameConstants.WALK_SPEED * Game.frameDelta >> 10);
                                            }
                                            if (Game.abs(distY) > GameConstants.WALK_SPEED * Game.frameDelta >> 10) {
                                                dy = (distY < 0 ? -1 : 1) * (GameConstants.WALK_SPEED * Game.frameDelta >> 10);
                                            }
                                            // Facing is 1 when the target lies to the right, and
                                            // the walk animation is 5 + facing.
                                            s.facing = s.posX < Game.walkTarget.posX ? 1 : 0;
                                            s.animation.setAnimation(5 + s.facing, -1);
                                            s.posX += dx;
                                            s.posY += dy;
                                            if (dx == 0 && dy == 0) {
                                                s.posX = Game.walkTarget.posX;
                                                s.posY = Game.walkTarget.posY;
                                                s.animation.setAnimation(1 + s.facing, -1);
                                                s.setState(0);
                                                new StringBuffer().append("!!!!!!!!!!!! Set state back to ")
                                                        .append(Game.returnMode);
                                                Game.debugLog();
                                                CinematicEngine.setGameMode(Game.returnMode);
                                            }
                                        }
                                    }
                                    // Reached by both the normal and the scripted path, so the
                                    // player's y is clamped after either one.
                                    GameRules.clampY(s);
                                    break;
                                case 6:
                                    if (!s.noAnimate) {
                                        s.animation.update(Game.frameDelta);
                                    }
                                    // Movement waits while the object is inactive, frozen or a
                                    // dialog is open, but the animation still advances.
                                    if (!s.inactive && Game.activeDialog == -1 && !s.frozen) {
                                        s.stepMovement();
                                        GameRules.clampY(s);
                                    }
                                    break;
                                case 8:
                                    if (!s.inactive) {
                                        s.landCheck();
                                    }
                                    break;
                                case 13:
                                    if (!s.noAnimate) {
                                        s.animation.update(Game.frameDelta);
                                    }
                                    if (!s.inactive && !s.frozen) {
                                        s.tick();
                                    }
                                    break;
                                case 24:
                                    if (!s.noAnimate) {
                                        s.animation.update(Game.frameDelta);
                                    }
                                    s.fade();
                                    break;
                                case 27:
                                    if (!s.noAnimate) {
                                        s.animation.update(Game.frameDelta);
                                    }
                                    if (!s.inactive && !s.frozen) {
                                        s.updateSwing();
                                    }
                                    break;
                                case 35:
                                    s.updateSpecial();
                                    break;
                                case 36:
                                    s.updateProjectile();
                                    break;
                                default:
                                    break;
                            }
                            // A type 24 object in state 3 is not committed and keeps its last
                            // screen position.
                            if (s.type == 24 && s.state == 3) {
                                continue;
                            }
                        }
                        s.commit();
                    }
                }
            }
        }
    }

    static GameObject findSprite(int id) {
        GameObject sprite;
        // Misses are cached too, so asking again for an absent id returns null without a scan. Any
        // other id resets the cache.
        if (GameObject.cachedId == id) {
            return GameObject.cachedSprite;
        }
        // List 0 is never searched.
        for (int layer = 1; layer < 7; layer++) {
            if ((sprite = GameObject.findInList(id, layer)) != null) {
                GameObject.cachedSprite = sprite;
                GameObject.cachedId = id;
                return sprite;
            }
        }
        GameObject.cachedId = id;
        GameObject.cachedSprite = null;
        return null;
    }

    static void drawSprites(int layer) {
        for (GameObject spr = GameObject.spriteLists[layer]; spr != null; spr = spr.next) {
            // Objects that updateSprites marked out of view, and frozen objects, are not drawn at
            // all.
            if (spr.inView && !spr.frozen) {
                switch (spr.type) {
                    case -8:
                    case 2:
                        // Type 2 with data[0] > 0 draws only within that radius of the player.
                        if (spr.animation != null && (spr.type != 2 || spr.data[0] <= 0
                                || spr.isWithin(Game.player.screenX, Game.player.screenY + (Game.player.height >> 8), spr.data[0]))) {
                            spr.animation.setPosition(spr.screenX, spr.screenY);
                            spr.animation.draw();
                        }
                        continue;
                    case -4:
                        spr.animation.setPosition(spr.screenX, spr.screenY);
                        break;
                    case 1:
                        // Type 1 draws frame startFrame of its loaded sprite image, and only if
                        // that image exists.
                        if (GameObject.spriteImages[spr.animRef] != null) {
                            GameObject.spriteImages[spr.animRef].draw(Game.graphics, spr.startFrame, spr.screenX, spr.screenY, 0, 0, 0);
                        }
                        continue;
                    case 3:
                        // While the player is in state 115 outside playState 1 and 2, a black
                        // rectangle replaces the background.
                        if (Game.player.state == 115 && Game.playState != 2 && Game.playState != 1) {
                            Game.graphics.setColor(0);
                            Game.graphics.fillRect(0, 46, 240, 274);
                            continue;
                        }
                        Animation.drawBackground(Game.graphics, 0, 46, 1);
                        continue;
                    case 4:
                        // A zone is drawn only when data[0] is 16: a filled rectangle data[1] by
                        // data[2] pixels, coloured from data[7] to data[9].
                        if (spr.data[0] == 16) {
                            Game.setColorRgb(spr.data[7], spr.data[8], spr.data[9]);
                            Game.fillRect(spr.screenX, spr.screenY, spr.data[1], spr.data[2]);
                        }
                        continue;
                    case 5:
                        // The animation is created on the first draw from the character sprite in
                        // slot animRef.
                        if (spr.animation == null) {
                            spr.animation = new Animation(GameObject.characterSprites[spr.animRef], spr.screenX, spr.screenY);
                            spr.animation.setAnimation(spr.startFrame, -1);
                        }
                        if (GameObject.cutsceneActive) {
                            // During a cutscene the animation is forced to GameObject.animFlag
                            // every frame.
                            spr.animation.setAnimation(GameObject.animFlag, -1);
                        }
                        if (spr.state == 84 || Game.webDraw) {
                            if (Game.webDraw && Game.webDrawTarget != null) {
                                // The target is committed first, so that its screen coordinates
                                // are current before the line is drawn from it to the player.
                                Game.webDrawTarget.commit();
                                Game.setColor(0xffffff);
                                Game.drawLine(Game.webDrawTarget.screenX + 27, Game.webDrawTarget.screenY - 235,
                                        Game.player.screenX, Game.player.screenY - 75);
                            } else if (GameObject.cameraAnchor != null && GameObject.spinPhase == 2) {
                                Game.setColor(0xffffff);
                                Game.drawLine(GameObject.cameraAnchor.screenX + 27, GameObject.cameraAnchor.screenY,
                                        Game.player.screenX, Game.player.screenY - (spr.height >> 8) - 75);
                            }
                        }
                        spr.animation.flags = spr.flags;
                        // Height is 8.8 fixed point, so the sprite is raised by height >> 8
                        // pixels.
                        spr.animation.setPosition(spr.screenX, spr.screenY - (spr.height >> 8));
                        if (GameObject.hitPause <= 0 && spr.holdTimer <= 0 || (System.currentTimeMillis() & 0x40L) != 0L
                                || (System.currentTimeMillis() & 0x40L) == 0L || Game.playState != 0 || Game.flashMode != 15) {
                            spr.animation.draw();
                        }
                        continue;
                    case 6:
                    case 27:
                    case 30:
                        if (spr.animation == null) {
                            spr.animation = new Animation(GameObject.characterSprites[spr.animRef], spr.screenX, spr.screenY);
                            spr.animation.setAnimation(spr.startFrame, -1);
                        }
                        spr.animation.flags = spr.flags;
                        // Type 6 is recoloured on every draw with its colorIndex and the current
                        // world's palette.
                        if (spr.type == 6) {
                            spr.animation.getSprite().setColor(spr.colorIndex);
                            spr.animation.getSprite().setPalette(GameConstants.WORLD_PALETTES[Game.world]);
                        }
                        spr.animation.setPosition(spr.screenX, spr.screenY - (spr.height >> 8));
                        // blinking sprites are skipped on every other 64 ms slice
                        if (spr.blink && (System.currentTimeMillis() & 0x40L) == 0L && Game.playState == 0 && Game.flashMode == 15) {
                            continue;
                        }
                        spr.animation.draw();
                        continue;
                    case 13:
                        // Type 13 is drawn 15 px lower than the other lifted types.
                        spr.animation.setPosition(spr.screenX, spr.screenY - (spr.height >> 8) + 15);
                        // States other than 0 and 9 always draw. In states 0 and 9, a holdTimer
                        // under 2000 makes the sprite blink with the same 64 ms slices when
                        // flashMode is 15.
                        if (spr.state != 0 && spr.state != 9) {
                            spr.animation.draw();
                            continue;
                        }
                        if (spr.holdTimer < 2000) {
                            if ((System.currentTimeMillis() & 0x40L) == 0L && Game.flashMode == 15 && Game.flashMode == 15) {
                                continue;
                            }
                            spr.animation.draw();
                            continue;
                        }
                        spr.animation.draw();
                        continue;
                    case 24:
                        // Type 24 blinks while holdTimer is between 1 and 1500, but only in
                        // playState 0 with flashMode 15.
                        if (spr.holdTimer != 0 && spr.holdTimer <= 1500 && (System.currentTimeMillis() & 0x40L) == 0L && Game.playState == 0
                                && Game.flashMode == 15) {
                            continue;
                        }
                        spr.animation.setPosition(spr.screenX, spr.screenY - (spr.height >> 8));
                        break;
                    case 35:
                        // Type 35 is drawn only while the player is not in state 115 and playState
                        // is not 1 or 2. Its data[0] must also be other than 0 and 3, unless
                        // forceVisible is set. Its animation advances here during drawing, not in
                        // updateSprites.
                        if (Game.player.state != 115 && Game.playState != 2 && Game.playState != 1
                                && (spr.data[0] != 0 && spr.data[0] != 3 || spr.forceVisible)) {
                            if (spr.animation == null) {
                                spr.animation = new Animation(GameObject.spriteImages[spr.animRef], spr.screenX, spr.screenY);
                                spr.animation.setAnimation(spr.startFrame, -1);
                            }
                            if (spr.attachedTo != null) {
                                // An attached object is drawn at the screen position of the object
                                // it is attached to, not at its own.
                                spr.animation.setPosition(spr.attachedTo.screenX, spr.attachedTo.screenY);
                            } else {
                                spr.animation.setPosition(spr.screenX, spr.screenY);
                            }
                            if (!spr.noAnimate) {
                                spr.animation.update(Game.frameDelta);
                            }
                            spr.animation.draw();
                            GameObject.effectPending = false;
                        }
                        continue;
                    case 36:
                        // Type 36 is hidden while the player is in state 115; otherwise its
                        // animation advances here and it reaches the shared draw.
                        if (Game.player.state != 115) {
                            if (spr.animation == null) {
                                spr.animation = new Animation(GameObject.spriteImages[spr.animRef], spr.screenX, spr.screenY);
                                spr.animation.setAnimation(spr.startFrame, -1);
                            }
                            spr.animation.setPosition(spr.screenX, spr.screenY);
                            if (!spr.noAnimate) {
                                spr.animation.update(Game.frameDelta);
                            }
                            break;
                        }
                        continue;
                    default:
                        // Types with no case here are never drawn.
                        continue;
                }
                // Types -4, 24 and 36 reach this shared draw, each after setting its position in
                // its own case.
                spr.animation.draw();
            }
        }
    }

}

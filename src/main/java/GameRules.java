/**
 * Provides static rules for the game's objects: fixed-point geometry tests, zone activation and
 * clamping, ground tracking for walls and drops, collision box lookup, input-driven and numbered
 * state changes, trigger handling, and building objects from level records. Positions are 8.8
 * fixed point, and most methods read or write shared statics on GameObject and GameCanvas, such as
 * activeZoneId, currentGround, zoneTop, zoneBottom, zoneLimit, actionCount and the player
 * reference. initFromData fills an object from its int record and marks its resources as used;
 * initAnimation later creates its Animation and resolves links to other sprites, so those sprites
 * must already exist. activateBattlezone sets the limits that clampY enforces, and findActiveZone
 * sets zoneLimit.
 */
public final class GameRules {

    
    /**
     * Rectangles are {left, top, right, bottom}; the result is true only when both width and
     * height are positive, so {0, 0, 10, 0} fails on its zero height.
     */
    static boolean isValidRect(int[] iRect) {
        if ((iRect[2] - iRect[0]) <= 0) {
            return false;
        }
        if ((iRect[3] - iRect[1]) <= 0) {
            return false;
        }
        return true;
    }


    // Coordinates are 8.8 fixed point; the point must lie on the inner side of every edge.
    static boolean pointInPolygon(int iX, int iY, int[] iPolygon) {
        // Dropping the fractional byte makes every cross product below use whole units, which
        // keeps the products far smaller than they would be with raw 8.8 values.
        iX >>= 8;
        iY >>= 8;
        // Coordinates are stored as x, y pairs; the modulo wraps the last vertex back to the first
        // so the closing edge is also tested. An empty array skips the loop and returns true.
        for (int i = 0; i < iPolygon.length; i += 2) {
            int VertexX = iPolygon[i] >> 8;
            int VertexY = iPolygon[i + 1] >> 8;
            int NextX = iPolygon[(i + 2) % iPolygon.length] >> 8;
            int NextY = iPolygon[(i + 3) % iPolygon.length] >> 8;
            // This is the cross product of the edge vector with the vertex-to-point vector; zero,
            // meaning the point lies on the edge line, counts as inside. For the square
            // (0,0),(10,0),(10,10),(0,10) in whole units, the point (5,5) gives 5*10 - 0*5 = 50 on
            // the first edge and passes every edge, while (5,-1) gives -1*10 - 0 = -10 and is
            // rejected.
            if ((iY - VertexY) * (NextX - VertexX) - (NextY - VertexY) * (iX - VertexX) < 0) {
                return false;
            }
        }
        return true;
    }


    /**
     * Edges are inclusive, so rectangles that only touch still overlap: {0,0,10,10} and
     * {10,5,20,15} return true because none of the four separating tests holds.
     */
    static boolean rectsOverlap(int[] iRectA, int[] iRectB) {
        if (iRectA[0] > iRectB[2]) {
            return false;
        }
        if (iRectA[2] < iRectB[0]) {
            return false;
        }
        if (iRectA[1] > iRectB[3]) {
            return false;
        }
        if (iRectA[3] < iRectB[1]) {
            return false;
        }
        return true;
    }


    /**
     * Approximates the Euclidean distance as the larger axis difference plus the smaller one
     * squared over the larger, times 110/256. For differences 768 and 1024, 768*768*110/1024 =
     * 63360, shifted right by 8 gives 247, so the result is 1271 against a true 1280. When both
     * differences are 0 the divisor becomes 1 and the result is 0. The product smaller*smaller*110
     * fits in an int only while the smaller difference is below 4419.
     */
    public static int approxDistance(int iX1, int iY1, int iX2, int iY2) {
        int iDX = iX1 - iX2;
        int iDY = iY1 - iY2;
        int iAbsDX = (iDX < 0) ? -iDX : iDX;
        int iAbsDY = (iDY < 0) ? -iDY : iDY;
        if (iAbsDY >= iAbsDX) {
            return iAbsDY + (((iAbsDX * iAbsDX) * 110 / (iAbsDY != 0 ? iAbsDY : 1)) >> 8);
        }
        return iAbsDX + (((iAbsDY * iAbsDY) * 110 / (iAbsDX != 0 ? iAbsDX : 1)) >> 8);
    }


    /**
     * Inclusive on all four edges, unlike the strict comparisons activateBattlezone uses against
     * zone bounds.
     */
    static boolean pointInRect(int iX, int iY, int[] iRect) {
        if (iX < iRect[0]) {
            return false;
        }
        if (iX > iRect[2]) {
            return false;
        }
        if (iY < iRect[1]) {
            return false;
        }
        if (iY > iRect[3]) {
            return false;
        }
        return true;
    }


    /**
     * Finds the first zone in list 3 whose bounds strictly contain the object's position, makes it
     * the active and last zone, copies its vertical limits for clampY, widens its left edge by
     * scrollStep and bounds the camera to its horizontal span. It then wakes the members of the
     * active zone in list 1. If no zone contains the object, activeZoneId keeps whatever value it
     * had, so a zone that was already active still has its members woken.
     */
    public static void activateBattlezone(GameObject iObj) {
        // While ground handling is skipped, no zone is activated and nothing is woken.
        if (GameCanvas.skipGround) {
            return;
        }
        GameObject Obj = GameObject.spriteLists[3];
        while (Obj != null) {
            if ((iObj.posX > Obj.bounds[0]) &&
                    (iObj.posX < Obj.bounds[2]) &&
                    (iObj.posY > Obj.bounds[1]) &&
                    (iObj.posY < Obj.bounds[3])) {
                // Both ids take the zone's id; battlezone is then looked up again by that id in
                // the same list 3.
                GameCanvas.lastZoneId = GameCanvas.activeZoneId = Obj.id;
                GameCanvas.battlezone = GameObject.findInList(GameCanvas.activeZoneId, 3);
                (new StringBuffer()).append("Activating battlezone: ").append(Obj.id);
                GameCanvas.flushLog();
                // A zero in data[3] or data[2] leaves the matching limit at 0, which clampY treats
                // as no limit.
                if (Obj.data[3] != 0) {
                    GameObject.zoneTop = Obj.data[3];
                } else {
                    GameObject.zoneTop = 0;
                }
                if (Obj.data[2] != 0) {
                    GameObject.zoneBottom = Obj.data[2];
                } else {
                    GameObject.zoneBottom = 0;
                }
                // The left edge is changed in place on the zone object, so each activation of the
                // same zone moves it further left by another scrollStep before it is copied to
                // cameraMinX.
                Obj.bounds[0] -= GameConstants.scrollStep;
                GameCanvas.cameraMinX = Obj.bounds[0];
                GameCanvas.cameraMaxX = Obj.bounds[2];
                // The player may stand at most 3840 left of the new right camera limit; for
                // cameraMaxX 51200 a player at 49000 is moved back to 47360.
                if (GameCanvas.player.posX > GameCanvas.cameraMaxX - 3840) {
                    GameCanvas.player.posX = GameCanvas.cameraMaxX - 3840;
                }
                // Only the first matching zone in list order is activated.
                break;
            }
            Obj = Obj.next;
        }
        // -1 means no zone is active, so there is nothing to wake.
        if (GameCanvas.activeZoneId == -1) {
            return;
        }
        // Wake the enemies and objects that belong to the activated zone.
        Obj = GameObject.spriteLists[1];
        while (Obj != null) {
            // Only object types 6, 8 and 31 take part in waking; all other types are passed over.
            if ((Obj.type != 6) && (Obj.type != 8) && (Obj.type != 31)) {
                Obj = Obj.next;
                continue;
            }
            if (Obj.type == 6) {
                // Type 6 objects with no health stay asleep; their zone id is data[21], copied
                // from record field 11 in initFromData.
                if (Obj.health <= 0) {
                    Obj = Obj.next;
                    continue;
                }
                if (Obj.data[21] == GameCanvas.activeZoneId) {
                    Obj.inactive = false;
                    Obj.setAnimState(0);
                    Obj.moveTimer = 5;
                }
            } else if (Obj.type == 8) {
                // Types 8 and 31 keep their zone id in data[0], from record field 5 for type 8 and
                // field 9 for type 31; waking also clears fixed so they can move.
                if (Obj.data[0] == GameCanvas.activeZoneId) {
                    Obj.fixed = false;
                    Obj.inactive = false;
                }
            } else if (Obj.data[0] == GameCanvas.activeZoneId) {
                Obj.fixed = false;
                Obj.inactive = false;
            }
            Obj = Obj.next;
        }
    }


    /**
     * velocityX and velocityY are statics on GameObject, shared by every object, so this stops
     * shared motion as well as the object's own deltas. Vertical speed velocityZ is kept while the
     * object is in state 2.
     */
    public static void resetMovement(GameObject iObj) {
        GameObject.velocityX = 0;
        GameObject.velocityY = 0;
        iObj.deltaX = 0;
        iObj.deltaY = 0;
        if (iObj.state != 2) {
            iObj.velocityZ = 0;
        }
    }


    /**
     * A type 6 attacker whose target has no health does not retarget: pending actions are cleared,
     * the player returns to state 0, and the previous target and timer stay as they were.
     * Otherwise the single shared target is replaced and its timer restarted.
     */
    public static void setTarget(GameObject iAttacker, GameObject iTarget) {
        if ((iTarget.health <= 0) && (iAttacker.type == 6)) {
            GameObject.clearPending();
            GameCanvas.player.setState(0);
            return;
        }
        GameObject.target = iTarget;
        // The target is kept for 5000 time units, counted in the same units that frameDelta
        // subtracts elsewhere.
        GameObject.targetTimer = 5000;
    }


    /**
     * Runs one frame of a timed sequence. Each call subtracts frameDelta from cinematicTimer and
     * marks the sequence as running; whenever the current animation finishes, the next sprite
     * frame and animation are chosen from cinematicIndex. Once the timer reaches cinematicEnd the
     * sequence ends: the player position is zeroed, the object is moved back on screen if it sits
     * at an edge, and the object returns to state 0.
     */
    public static void advanceAnimation(GameObject iObj) {
        GameCanvas.flushLog();
        (new StringBuffer()).append("Anim = ").append(iObj.animation.getAnimId());
        GameCanvas.flushLog();
        GameObject.cinematicTimer -= GameCanvas.frameDelta;
        GameObject.cinematicTick = 0;
        GameObject.inCinematic = true;
        if (iObj.animation.isDone()) {
            int Offset = 0;
            // Tracks cycle by index modulo the track count, independently of the seven-step
            // animation cycle below, so the two cycles drift apart when the track count is not 7.
            iObj.setSpriteFrame(GameCanvas.cinematicTracks[GameObject.cinematicIndex % GameCanvas.cinematicTracks.length]);
            // For cinematicIndex 8, 8 % 7 = 1 selects base 44, and the animation id is that base
            // plus facing.
            switch (GameObject.cinematicIndex % 7) {
                case 0:
                    Offset = 13 + iObj.facing;
                    break;
                case 1:
                    Offset = 44 + iObj.facing;
                    break;
                case 2:
                    Offset = 11 + iObj.facing;
                    break;
                case 3:
                    Offset = 40 + iObj.facing;
                    break;
                case 4:
                    Offset = 135 + iObj.facing;
                    break;
                case 5:
                    Offset = 42 + iObj.facing;
                    break;
                case 6:
                    Offset = 48 + iObj.facing;
                    break;
            }
            // The index advances before the new animation starts, so the next finished animation
            // picks the following step.
            GameObject.cinematicIndex++;
            iObj.animation.setAnimation(Offset, 1);
        }
        // Using <= means a frame that overshoots still ends the sequence, and the timer is pinned
        // to cinematicEnd instead of going below it.
        if (GameObject.cinematicTimer <= GameObject.cinematicEnd) {
            GameObject.cinematicTimer = GameObject.cinematicEnd;
            GameCanvas.player.posX = 0;
            GameCanvas.player.posY = 0;
            // Screen coordinates are refreshed first so the edge test uses the object's current
            // world position. Objects with screenX of 15 or less, or above 225, are placed at
            // fixed offsets from cameraTarget; positions in between stay.
            iObj.updateScreenPosition();
            if (iObj.screenX <= 15) {
                iObj.posX = GameCanvas.cameraTarget.posX + 3840;
            } else if (iObj.screenX > 225) {
                iObj.posX = GameCanvas.cameraTarget.posX + 57600;
            }
            GameObject.inCinematic = false;
            iObj.setState(0);
        }
    }


    /**
     * Turns the current key into a pending action. Keys 5 and 11, held or just released, count
     * presses in actionCount; direction keys set actionType, with keys 3/10 and 4/12 mapped to 2
     * or 4 depending on facing. With iFlag false the count and type only accumulate. With iFlag
     * true a single press starts state 67, 68 or 70 for types 1, 2 or 4 (type 3 starts nothing),
     * more presses advance the combo cycle, and no press returns to state 0; the count and type
     * are then reset.
     */
    public static void setState(GameObject iObj, boolean iFlag) {
        int Key;
        // currentKeyCode yields one code, so at most one direction branch below matches per call,
        // though a release of 5 or 11 still counts alongside a held direction key.
        if ((Key = GameCanvas.currentKeyCode()) == 5 || Key == 11 || GameCanvas.wasKeyReleased(11) || GameCanvas.wasKeyReleased(5)) {
            GameObject.actionCount++;
        }
        if ((Key == 1) || (Key == 8)) {
            GameObject.actionType = 1;
        }
        if ((Key == 3) || (Key == 10)) {
            if (iObj.facing == 1) {
                GameObject.actionType = 2;
            } else {
                GameObject.actionType = 4;
            }
        }
        if ((Key == 4) || (Key == 12)) {
            if (iObj.facing == 1) {
                GameObject.actionType = 4;
            } else {
                GameObject.actionType = 2;
            }
        }
        if ((Key == 2) || (Key == 14)) {
            GameObject.actionType = 3;
        }
        if (!iFlag) {
            return;
        }
        // Example: actionCount 1 with actionType 2 clears pending actions and enters state 68.
        // With actionType -1, left by the reset at the end of an earlier call, the != 0 test
        // passes but no branch matches and the state is unchanged.
        if (GameObject.actionCount == 1) {
            if (GameObject.actionType != 0) {
                if (GameObject.actionType == 1) {
                    GameObject.clearPending();
                    iObj.setState(67);

                } else if (GameObject.actionType == 2) {
                    GameObject.clearPending();
                    iObj.setState(68);

                } else if (GameObject.actionType == 3) {
                } else if (GameObject.actionType == 4) {
                    GameObject.clearPending();
                    iObj.setState(70);

                }
            }
            GameObject.actionCount = 1 + GameObject.actionCount;
            if (GameObject.actionType > 0) {
                GameObject.actionCount = 0;
            }
        } else if (GameObject.actionCount > 1) {
            // Two or more presses step the combo 63 → 64 → 65 → 104 → back to 63; in any other
            // state pending actions are cleared but the state stays.
            GameObject.clearPending();
            switch (iObj.state) {
                case 63:
                    iObj.setState(64);
                    break;
                case 64:
                    iObj.setState(65);
                    break;
                case 65:
                    iObj.setState(104);
                    break;
                case 104:
                    iObj.setState(63);
                    break;
            }

        } else {
            // Zero presses, or a negative count, end the action and return to idle state 0.
            GameObject.clearPending();
            iObj.setState(0);
        }
        // Both are reset on every path past the iFlag check, so presses never carry over to the
        // next decision; actionType goes to -1, not 0.
        GameObject.actionType = -1;
        GameObject.actionCount = 0;
    }


    /**
     * Advances the animation iFrames steps in one call; zero or a negative count leaves it
     * unchanged.
     */
    public static void repeatAnimStep(GameObject iObj, int iFrames, boolean iFlag) {
        for (int i = 0; i < iFrames; i++) {
            iObj.stepAnim(iFlag);
        }
    }


    /**
     * Keeps the shared GameObject.currentGround in step with the object. Its x is projected onto
     * the ground line by adding twice the difference between the ground's posY and its own; a
     * projection inside the current ground returns true at once. Otherwise list 1 is searched for
     * a type-19 ground that is not one-way and covers the projection. For type 5, a ground higher
     * than the current one by more than the object's height acts as a wall and returns false,
     * while a lower one can start a drop. A covering ground becomes current and true is returned.
     */
    public static boolean checkGround(GameObject iObj) {
        // While the player is dying every caller is told it is on ground, and nothing is changed.
        if (GameCanvas.playerDying) {
            return true;
        }
        boolean SpawnFlag = false;
        int GroundX;
        // With no current ground the object is spawning: its raw x is used as the projection and
        // grounds are adopted as they are scanned below.
        if (GameObject.currentGround == null) {
            SpawnFlag = true;
            GroundX = iObj.posX;
        } else {
            int GroundY = GameObject.currentGround.posY;
            // Subtracting -2 times the difference adds twice it: ground posY 25600 and object posY
            // 24320 give a difference of 1280, so GroundX = posX + 2560.
            GroundX = iObj.posX - (-2 * (GroundY - iObj.posY));
        }
        if (GameObject.currentGround != null && !(GroundX < GameObject.currentGround.bounds[0] || GroundX > GameObject.currentGround.bounds[2])) {
            return true;
        }
        // When ground handling is skipped, leaving the current ground reports false without
        // searching.
        if (GameCanvas.skipGround) {
            return false;
        }
        if (GameObject.currentGround != null) {
            (new StringBuffer()).append("getting new ground. Old ground ID: ").append(GameObject.currentGround.id);
            GameCanvas.flushLog();
        }
        GameObject Ground = GameObject.spriteLists[1];
        while (Ground != null) {
            int GroundY;
            if (Ground.type != 19 || Ground.oneWay) {
                Ground = Ground.next;
                continue;
            }
            // The first ground scanned is always adopted, and while spawning so is every later
            // fixed one, each becoming current before its range is tested. Comparing a ground
            // against itself gives a height difference of 0, so an adopted ground triggers no wall
            // or drop.
            if ((SpawnFlag && Ground.fixed) || GameObject.currentGround == null) {
                iObj.groundId = Ground.id;
                GameObject.currentGround = Ground;
                GroundY = Ground.posY;
                GroundX = iObj.posX - (-2 * (GroundY - iObj.posY));
                (new StringBuffer()).append("================================: ").append(iObj.posX >> 8).append("    ").append(GroundX >> 8).append("    ").append(Ground.bounds[0]);
                GameCanvas.flushLog();
            }
            if ((GroundX >= Ground.bounds[0]) && (GroundX <= Ground.bounds[2])) {
                if (iObj.type == 5) {
                    int YDiff;
                    // YDiff compares the tops of the new and current grounds. A negative
                    // difference larger in size than the object's height, outside state 100,
                    // blocks the move: for height 12800, YDiff -25600 gives -12800 < 0, so the
                    // object is stopped beside the wall.
                    if ((YDiff = Ground.bounds[1] - GameObject.currentGround.bounds[1]) < 0 && (YDiff + iObj.height < 0) && (iObj.state != 100)) {
                        GameCanvas.flushLog();
                        resetMovement(iObj);
                        GroundY = GameObject.currentGround.posY;
                        if (Ground.bounds[0] < GameObject.currentGround.bounds[0]) {
                            (new StringBuffer()).append("X = ").append(iObj.posX >> 8).
                                    append("  m_currentGround.m_rect[0]:").append(GameObject.currentGround.bounds[0] >> 8).
                                    append("   (groundLevel - Y) : ").append((GroundY - iObj.posY) >> 8);
                            GameCanvas.flushLog();
                            // Because GroundX = posX + 2*(GroundY - posY), this puts the
                            // projection 256 inside the current ground's left edge; the else
                            // branch puts it 256 left of the new ground's left edge.
                            iObj.posX = GameObject.currentGround.bounds[0] + (256 + -2 * (GroundY - iObj.posY));
                            (new StringBuffer()).append("NEW X = ").append(iObj.posX >> 8);
                            GameCanvas.flushLog();
                        } else {
                            (new StringBuffer()).append("X = ").append(iObj.posX >> 8).
                                    append("  ovl.m_rect[0]:").append(Ground.bounds[0] >> 8).
                                    append("   (groundLevel - Y) : ").append((GroundY - iObj.posY) >> 8);
                            GameCanvas.flushLog();
                            iObj.posX = Ground.bounds[0] - 256 + -2 * (GroundY - iObj.posY);
                            (new StringBuffer()).append("NEW X = ").append(iObj.posX >> 8);
                            GameCanvas.flushLog();
                        }
                        if (GameCanvas.player.carried != null) {
                            GameObject.dropCarried();
                        }
                        // For YDiff -25600 the wall top is 25600 - 19200 = 6400.
                        GameObject.wallTop = (YDiff < 0 ? -YDiff : YDiff) - 19200;
                        (new StringBuffer()).append("topOfWall = ").append(GameObject.wallTop);
                        GameCanvas.flushLog();
                        // The object faces 1 when the new ground starts to the right of the
                        // current one, otherwise 0.
                        if (Ground.bounds[0] > GameObject.currentGround.bounds[0]) {
                            iObj.facing = 1;
                        } else {
                            iObj.facing = 0;
                        }
                        // Returning false here leaves currentGround on the lower ground, so the
                        // next call starts from the same place.
                        iObj.setState(99);
                        return false;
                    }
                    // A lower ground outside any active zone starts state 107 only from states 1,
                    // 11, 19, 59 and 14; in other states, or inside a zone, a lower ground only
                    // makes the player drop what it carries.
                    if (YDiff > 0 && GameCanvas.activeZoneId == -1 && ((iObj.state == 1) || (iObj.state == 11) || (iObj.state == 19) || (iObj.state == 59) || (iObj.state == 14))) {
                        GameCanvas.flushLog();
                        resetMovement(iObj);
                        iObj.setState(107);
                    } else if (YDiff > 0) {
                        if (GameCanvas.player.carried != null) {
                            GameObject.dropCarried();
                        }
                    }
                }
                // Every ground switch, for any object type, flags groundChanged and runs cinematic
                // command 125 with the object and ground ids before the ground becomes current.
                GameObject.groundChanged = true;
                CinematicEngine.executeCinematicCommand(125, iObj.id, Ground.id, -1, -1);
                GameObject.currentGround = Ground;
                return true;
            }
            Ground = Ground.next;
        }
        // No ground covers the projection: true is returned and currentGround keeps its value,
        // which during a spawn is the last ground adopted.
        return true;
    }


    /**
     * Keeps a movable object's posY within the active zone's limits set by activateBattlezone: a
     * posY above zoneTop is set to zoneTop and one below zoneBottom is set to zoneBottom, and a
     * zero limit is not applied. Type 6 objects in state 62 are exempt from the top limit. The
     * bottom check runs last, so it wins if the two limits cross. Example: zoneTop 51200 and
     * zoneBottom 25600 turn posY 60000 into 51200 and posY 10000 into 25600.
     */
    public static void clampY(GameObject iObj) {
        if (GameCanvas.activeZoneId == -1) {
            return;
        }
        // Inactive, fixed or frozen objects are never moved by the clamp.
        if (iObj.inactive || iObj.fixed || iObj.frozen) {
            return;
        }
        if (GameObject.zoneTop != 0) {
            if (iObj.posY > GameObject.zoneTop) {
                if ((iObj.type == 6) && (iObj.state == 62)) {
                    GameCanvas.flushLog();
                } else {
                    (new StringBuffer()).append("Adjusting ").append(iObj.id).
                            append("'s Y to ").append(GameObject.zoneTop >> 8);
                    GameCanvas.flushLog();
                    iObj.posY = GameObject.zoneTop;
                }
            }
        }
        if (GameObject.zoneBottom != 0 && iObj.posY < GameObject.zoneBottom) {
            (new StringBuffer()).append("Adjusting ").append(iObj.id).
                    append("'s Y to ").append(GameObject.zoneBottom >> 8);
            GameCanvas.flushLog();
            iObj.posY = GameObject.zoneBottom;
        }
    }


    /**
     * The three box getters differ only in the kind they pass: 1 here, 0 for the body box and 2
     * for the sense box. The center drops the fraction of the position, so every box is in whole
     * units.
     */
    public static final int[] getHitBox(GameObject iObj) {
        return computeBox(iObj, iObj.posX >> 8, iObj.posY >> 8, 1);
    }


    public static final int[] getBodyBox(GameObject iObj) {
        return computeBox(iObj, iObj.posX >> 8, iObj.posY >> 8, 0);
    }


    public static final int[] getSenseBox(GameObject iObj) {
        return computeBox(iObj, iObj.posX >> 8, iObj.posY >> 8, 2);
    }


    /**
     * Builds a box in whole units as {left, top, right, bottom}. Hit boxes for types 5, 6, 27, 35
     * and 13 come from the table below, other hit boxes except types 33 and 36 stay at zero size
     * on the center, and all remaining boxes are read from the animation's box data for its
     * current frame when an animation exists. The result is offset to the center, whose y is
     * reduced by the object's height. Example: a type 6 object at posX 25600, posY 12800 with
     * height 2560 has center (100, 40) and hit box {85, 25, 115, 55}.
     */
    private static int[] computeBox(GameObject iObj, int iCenterX, int iCenterY, int iType) {
        int[] iRect = new int[4];
        // A type 5 object in state 70 gets a hit box with all four edges at -id, returned without
        // the center offset.
        if (iType == 1 && iObj.type == 5 && iObj.state == 70) {
            iRect[0] = iRect[1] = iRect[2] = iRect[3] = -iObj.id;
            return iRect;
        }
        iCenterY -= iObj.height >> 8;
        // Type 5 in state 84 has its center moved up a further 65.
        if (iObj.type == 5 && iObj.state == 84) {
            iCenterY -= 65;
        }
        if ((iType == 1) && (iObj.type != 33) && (iObj.type != 36)) {
            switch (iObj.type) {
                case 5:
                    iRect[0] = -15;
                    iRect[1] = -7;
                    iRect[2] = 15;
                    iRect[3] = 15;
                    break;
                case 6:
                    iRect[0] = -15;
                    iRect[1] = -15;
                    iRect[2] = 15;
                    iRect[3] = 15;
                    break;
                case 35:
                    // Type 35 stores its hit box as x, y, width, height in bounds, filled from
                    // short-cast record fields in initFromData, so width and height are added to
                    // get the far edges.
                    iRect[0] = iObj.bounds[0];
                    iRect[1] = iObj.bounds[1];
                    iRect[2] = iObj.bounds[0] + iObj.bounds[2];
                    iRect[3] = iObj.bounds[1] + iObj.bounds[3];
                    break;
                case 27:
                    iRect[0] = -20;
                    iRect[1] = -20;
                    iRect[2] = 20;
                    iRect[3] = 20;
                    break;
                case 13:
                    iRect = iObj.computeBounds();
                    break;
            }
        } else if (iObj.animation != null) {
            // Any exception from the lookup is ignored, and the box keeps what was written before
            // it, zeros if nothing.
            try {
                iObj.animation.getBoxData().getBox(iObj.animation.getAnimId(), iObj.animation.getFrame(), iType, iRect, iObj.flags);
            } catch (Exception e) {
            }
            // An empty box, width plus height at most 0, gets left -id and width -id, so after
            // conversion it spans -id to -2*id horizontally; for id 7 that is -7 to -14, which
            // isValidRect rejects.
            if ((iRect[2] + iRect[3]) <= 0) {
                iRect[0] = -iObj.id;
                iRect[2] = -iObj.id;
            }
            // Box data holds width and height; convert them to right and bottom edges.
            iRect[2] = iRect[0] + iRect[2];
            iRect[3] = iRect[1] + iRect[3];
        }
        iRect[0] = iRect[0] + iCenterX;
        iRect[1] = iRect[1] + iCenterY;
        iRect[2] = iRect[2] + iCenterX;
        iRect[3] = iRect[3] + iCenterY;
        return iRect;
    }


    /**
     * Applies the side effects of entering a numbered state and then stores it. Most cases set
     * triggered and start one animation; 0 and 46 use setIdleAnim; 73 and 99 both play 119 without
     * setting triggered; 6 only sets moveTimer and 5 issues play command 7. States not listed are
     * stored with no other change.
     */
    public static void setState(GameObject iObj, int iState) {
        switch (iState) {
            case 0:
                setIdleAnim(iObj);
                break;
            case 4:
                // In state 4, an object already playing 137, 138, 145 or 146 keeps that animation
                // and only sets alternate; otherwise data[23] picks 151 for 14, 16 and 17 and 73
                // for other values. Either way freezeTimer is set to 1500.
                iObj.triggered = true;
                if ((iObj.animation.getAnimId() != 137) && (iObj.animation.getAnimId() != 138) && (iObj.animation.getAnimId() != 145) && (iObj.animation.getAnimId() != 146)) {
                    if ((iObj.data[23] == 17) || (iObj.data[23] == 14) || (iObj.data[23] == 16)) {
                        iObj.playAnimation(151);
                    } else {
                        iObj.playAnimation(73);
                    }
                } else {
                    iObj.alternate = true;
                }
                iObj.freezeTimer = 1500;
                break;
            case 9:
                iObj.triggered = true;
                iObj.playAnimation(105);
                break;
            case 10:
                iObj.triggered = true;
                iObj.playAnimation(65);
                break;
            case 20:
                iObj.triggered = true;
                iObj.playAnimation(32);
                break;
            case 21:
                iObj.triggered = true;
                iObj.playAnimation(30);
                break;
            case 38:
                iObj.triggered = true;
                iObj.playAnimation(103);
                break;
            case 35:
                iObj.triggered = true;
                iObj.playAnimation(76);
                break;
            case 36:
                iObj.triggered = true;
                iObj.playAnimation(88);
                break;
            case 46:
                setIdleAnim(iObj);
                break;
            case 73:
                iObj.playAnimation(119);
                break;
            case 74:
                iObj.triggered = true;
                iObj.playAnimation(121);
                break;
            case 100:
                iObj.triggered = true;
                iObj.playAnimation(17);
                break;
            case 99:
                iObj.playAnimation(119);
                break;
            case 6:
                iObj.moveTimer = 4000;
                break;
            case 5:
                iObj.playCommand(7, -1);
                break;
            case 3:
                // Entering state 3 always clears inactive. For data[23] of 26, 27 or 28 the
                // counters and waitTimer are cleared, moveTimer becomes 3000 and the object goes
                // straight on to state 108, so the stored state is 108, not 3.
                iObj.inactive = false;
                if ((iObj.data[23] == 26) || (iObj.data[23] == 28) || (iObj.data[23] == 27)) {
                    resetCounters(iObj);
                    iObj.waitTimer = 0;
                    iObj.moveTimer = 3000;
                    setState(iObj, 108);
                    return;
                }
                break;
        }

        // A nested setState call made inside the switch above returns first, so its state stands.
        iObj.state = iState;
    }


    /**
     * Objects other than type 6 play animation 1. Type 6 objects choose by data[2], their variant
     * from record field 10; every listed value 0 to 11 plays animation 1, and any other value
     * starts no animation.
     */
    public static void setIdleAnim(GameObject iObj) {
        if (iObj.type != 6) {
            iObj.playAnimation(1);
            return;
        }
        switch (iObj.data[2]) {
            case 0:
            case 3:
            case 6:
            case 9:
            case 10:
            case 11:
                iObj.playAnimation(1);
                break;
            case 1:
            case 4:
            case 7:
                iObj.playAnimation(1);
                break;
            case 2:
            case 5:
            case 8:
                iObj.playAnimation(1);
                break;
        }

    }


    /**
     * True only while the current animation id is 1, 2 or 123 to 126.
     */
    public static boolean isSpecialAnim(GameObject iObj) {
        if ((iObj.animation.getAnimId() != 1) && (iObj.animation.getAnimId() != 2) && (iObj.animation.getAnimId() != 123) && (iObj.animation.getAnimId() != 124) && (iObj.animation.getAnimId() != 125) && (iObj.animation.getAnimId() != 126)) {
            return false;
        }
        return true;
    }


    /**
     * Clears the offsets and the path progress; setState uses it when state 3 restarts objects
     * with data[23] of 26, 27 or 28.
     */
    public static void resetCounters(GameObject iObj) {
        iObj.offsetX = 0;
        iObj.offsetY = 0;
        iObj.offsetZ = 0;
        iObj.pathStep = 0;
        iObj.pathCount = 0;
    }


    /**
     * Compares the vertical distance to the player against 10240 in 8.8 units, strictly: posY
     * 51200 against a player at 43520 differs by 7680 and returns true, while a difference of
     * exactly 10240 returns false.
     */
    public static boolean isNearPlayerHeight(GameObject iObj) {
        int YDif;
        if ((YDif = iObj.posY - GameCanvas.player.posY) < 0) {
            YDif = -YDif;
        }
        if (YDif < 10240) return true;
        return false;
    }


    /**
     * Runs a trigger object under a guard. Bit 0x4000 of flags blocks re-entry: it is set before
     * anything else and cleared only for kind 0 and for a gate that did not fire, so other kinds
     * run once until something clears it. The kind in data[0] decides: 1, 5, 6 and 7 fire at once,
     * 2 is a gate waiting for the action key, 9 damages the player, 14 and 15 start and finish a
     * fall, and 17 records its id. A fired trigger runs a command, then returns the player to
     * state 0.
     */
    static void runTrigger(GameObject iObj) {
        if ((iObj.flags & 0x4000) != 0) {
            return;
        }
        iObj.flags |= 0x4000;
        // For type 4 objects, initFromData puts data[3] << 12 into flags, so 0x1000 and 0x2000 are
        // bits 0 and 1 of data[3]; with bit 1 set, bit 0 is cleared on the first run.
        if ((iObj.flags & 0x2000) != 0) {
            iObj.flags &= ~0x1000;
        }
        boolean ShouldFire = false;
        switch (iObj.data[0]) {
            case 1:
            case 6:
                ShouldFire = true;
                break;
            case 2:
                // playerAtGate is refreshed on every gate call from whether the player is in state
                // 0.
                if (GameCanvas.player.state == 0) {
                    GameObject.playerAtGate = true;
                } else {
                    GameObject.playerAtGate = false;
                }
                // Only the first gate reached becomes activeTrigger; the prompt animation is
                // created once, reused afterwards, and set to animation 3 at that point.
                if (GameObject.activeTrigger == null) {
                    GameObject.activeTrigger = iObj;
                    if (GameCanvas.promptAnim == null) {
                        GameCanvas.promptAnim = new Animation(GameObject.spriteImages[43], 120, 60);
                    }
                    iObj.updateScreenPosition();
                    GameCanvas.promptAnim.setAnimation(3, -1);
                }
                // Fires only when the action key is pressed while the player stands idle.
                if ((GameCanvas.isKeyPressed(11)) || GameCanvas.isKeyPressed(5)) {
                    if (GameCanvas.player.state == 0) {
                        ShouldFire = true;
                        break;
                    }
                }
                // A gate that did not fire clears its guard so it is checked again on the next
                // call; the break above skips this, leaving a fired gate guarded.
                iObj.flags &= ~0x4000;
                break;
            case 0:
                iObj.flags &= ~0x4000;
                return;
            case 5:
                ShouldFire = true;
                break;
            case 7:
                ShouldFire = true;
                break;
            case 17:
                GameCanvas.flushLog();
                GameCanvas.lastTriggerId = iObj.id;
                break;
            case 9:
                (new StringBuffer()).append("DAMAGE TRIGGER! (").append(iObj.data[7]).append(")");
                GameCanvas.flushLog();
                // Kind 9 takes data[7] damage from the player and returns without firing; its
                // guard stays set, so it hits once until the flag is cleared.
                GameObject.damageFlash = true;
                GameCanvas.player.applyDamage(iObj.data[7], 0, 0, true);
                return;
            case 14:
                // A fall starts only when the player is not already dying, is not in state 101 and
                // has height 0 or less. The player's posY drops by 2560 and its height becomes
                // 1280; a carried object not in state 3 or 6 has its posY raised by 2560.
                if (!GameCanvas.playerDying && GameCanvas.player.state != 101 && GameCanvas.player.height <= 0) {
                    GameCanvas.flushLog();
                    GameCanvas.playerDying = true;
                    GameObject.playerFallen = true;
                    GameCanvas.player.setState(101);
                    GameCanvas.player.height = 1280;
                    if (GameCanvas.player.carried != null && GameCanvas.player.carried.state != 3 && GameCanvas.player.carried.state != 6) {
                        GameCanvas.player.carried.posY += 2560;
                    }
                    GameCanvas.player.posY -= 2560;
                    return;
                }
                break;
            case 15:
                // Kind 15 finishes such a fall: the player's posY drops by its height plus 12800,
                // it enters state 5, that position becomes the respawn point, cinematic 129 runs
                // with data[7], the current ground is saved as lastGround and height goes back to
                // 256.
                if (GameCanvas.playerDying && GameCanvas.player.state == 101) {
                    GameCanvas.flushLog();
                    resetMovement(GameCanvas.player);
                    GameCanvas.player.posY -= (GameCanvas.player.height + 12800);
                    GameCanvas.player.setState(5);
                    GameObject.respawnX = GameCanvas.player.posX;
                    GameObject.respawnY = GameCanvas.player.posY;
                    CinematicEngine.executeCinematicCommand(129, iObj.data[7], -1, -1, -1);
                    GameObject.lastGround = GameObject.currentGround;
                    GameCanvas.player.height = 256;
                    GameCanvas.playerDying = false;
                    return;
                }
                break;
        }

        if (!ShouldFire) {
            return;
        }



        // A data[5] of 0 or less runs cinematic command data[6] with arguments data[7] to data[9];
        // a positive data[5] names the object that receives command data[6] with data[7] and
        // data[8].
        if (iObj.data[5] <= 0) {
            (new StringBuffer()).append("Execute Action Trigger Event ").append(iObj.id);
            GameCanvas.flushLog();
            CinematicEngine.executeCinematicCommand(iObj.data[6], iObj.data[7], iObj.data[8], iObj.data[9], -1);
        } else {
            (new StringBuffer()).append("Execute Action Trigger Event for ID = ").append(iObj.data[5]);
            GameCanvas.flushLog();
            CinematicEngine.sendObjectCommand(iObj.data[5], iObj.data[6], iObj.data[7], iObj.data[8]);
        }
        GameCanvas.player.setState(0);
    }


    /**
     * Chooses the highest zone containing the player among active type-4 objects of kind 13 and
     * stores its data[7] << 8 in zoneLimit. A zone following another sprite is first moved onto
     * it, together with its path polygon or its rectangle. The player must lie inside the polygon
     * when data[11] names a path, else inside the inclusive rectangle. Returns false, with
     * zoneLimit 0, only when the player's height in whole units plus 25 is below the chosen zone's
     * data[7]; no zone gives zoneLimit 0 and true.
     */
    static boolean findActiveZone() {
        GameObject HighestZone = null;
        int Priority = 0;
        GameObject ZoneObj = GameObject.spriteLists[1];
        while (ZoneObj != null) {
            if ((ZoneObj.type == 4) && (!ZoneObj.inactive) && (ZoneObj.data[0] == 13)) {
                GameObject Spawner;
                // data[13] holds the id of the sprite to follow; initFromData sets it to -20.
                // Example: data[1] 64 and a sprite at posX 25600 give half width 32, so the zone
                // starts at 25600 - 8192 = 17408 and its rectangle ends at 33792. An odd size
                // loses its half unit.
                if ((Spawner = SpriteManager.findSprite(ZoneObj.data[13])) != null) {
                    ZoneObj.posX = Spawner.posX - ((ZoneObj.data[1] >> 1) << 8);
                    ZoneObj.posY = Spawner.posY - ((ZoneObj.data[2] >> 1) << 8);
                    if (ZoneObj.data[11] > 0) {
                        GameObject Path = SpriteManager.findSprite(ZoneObj.data[11]);
                        // The path is shifted by the gap between the zone position and its first
                        // point, so the first point lands on the zone position and the others keep
                        // their shape; if nothing moved, the shift is 0.
                        int SX = ZoneObj.posX - Path.pathPoints[0];
                        int SY = ZoneObj.posY - Path.pathPoints[1];
                        int Px = Path.pathPoints.length;
                        for (int i = 0; i < Px; i += 2) {
                            Path.pathPoints[i] += SX;
                            Path.pathPoints[i + 1] += SY;
                        }
                    } else {
                        ZoneObj.bounds[0] = Spawner.posX - ((ZoneObj.data[1] >> 1) << 8);
                        ZoneObj.bounds[1] = Spawner.posY - ((ZoneObj.data[2] >> 1) << 8);
                        ZoneObj.bounds[2] = Spawner.posX + ((ZoneObj.data[1] >> 1) << 8);
                        ZoneObj.bounds[3] = Spawner.posY + ((ZoneObj.data[2] >> 1) << 8);
                    }
                }
                int iX = GameCanvas.player.posX;
                int iY = GameCanvas.player.posY;
                if (ZoneObj.data[11] > 0) {
                    if (!pointInPolygon(iX, iY, SpriteManager.findSprite(ZoneObj.data[11]).pathPoints)) {
                        ZoneObj = ZoneObj.next;
                        continue;
                    }
                } else {
                    if ((iX < ZoneObj.bounds[0]) || (iX > ZoneObj.bounds[2])) {
                        ZoneObj = ZoneObj.next;
                        continue;
                    }
                    if ((iY < ZoneObj.bounds[1]) || (iY > ZoneObj.bounds[3])) {
                        ZoneObj = ZoneObj.next;
                        continue;
                    }
                }
                // Strictly greater, with Priority starting at 0: ties keep the earlier zone, and
                // zones with data[7] of 0 or less are never chosen.
                if ((ZoneObj.data[7] << 8) > Priority) {
                    HighestZone = ZoneObj;
                    Priority = ZoneObj.data[7] << 8;
                }
            }
            ZoneObj = ZoneObj.next;
        }
        if (HighestZone != null) {
            // Example: player height 2560 gives 10 + 25 = 35; a zone with data[7] 40 then returns
            // false with zoneLimit 0, while data[7] 30 stores 7680 and returns true.
            int CeilingY = (GameCanvas.player.height >> 8) + 25;
            if (CeilingY < HighestZone.data[7]) {
                GameObject.zoneLimit = 0;
                return false;
            }

            GameObject.zoneLimit = HighestZone.data[7] << 8;
            return true;
        }
        GameObject.zoneLimit = 0;
        return true;
    }


    /**
     * Re-files list-1 objects that moved since the last call. Each moved object other than type 3
     * records its new position, gets onMoved, and is chained into a separate run; once the scan is
     * done every chained object is inserted back into list 1 by insertSprite.
     */
    static void updateMovedObjects(int iTick) {
        GameObject Obj = GameObject.spriteLists[1];
        GameObject Moved = null;
        GameObject Next;
        while (Obj != null) {
            // next is read before the object is touched, since onMoved and the chaining below both
            // change it.
            Next = Obj.next;
            if (Obj.lastX != Obj.posX || Obj.lastY != Obj.posY) {
                // Type 3 objects are never re-filed and their last position is not updated, so
                // they pass the movement test on every call.
                if (Obj.type != 3) {
                    Obj.lastX = Obj.posX;
                    Obj.lastY = Obj.posY;
                    Obj.onMoved();
                    // Chain moved objects together through their next links.
                    if (Moved == null) {
                        Moved = Obj;
                    } else {
                        // The moved objects are chained in reverse order through next. onMoved
                        // has already unlinked each one, so the first one's next is null.
                        Obj.next = Moved;
                        Moved = Obj;
                    }
                }
            }
            Obj = Next;
        }
        Obj = Moved;
        while (Obj != null) {
            // insertSprite relinks next, so the following chained object is read first.
            Next = Obj.next;
            SpriteManager.insertSprite(Obj, 1);
            Obj = Next;
        }
    }


    /**
     * Fills an object from a level record: field 0 is the type, 1 the id, 2 and 3 the position in
     * whole units, converted with toFixed, and later fields depend on the type. Many types share
     * one pattern: layer 10 plus a field, fixed when one flag field is 0, inactive when another is
     * 0. Unknown types become -1. Finally a non-negative animRef marks its resource as requested
     * and used: types 5 and 6 in the character tables, others below 46 in the sprite tables.
     */
    static void initFromData(GameObject iObj, int[] iData) {
        iObj.type = iData[0];
        iObj.posX = GameCanvas.toFixed(iData[2]);
        iObj.posY = GameCanvas.toFixed(iData[3]);
        // -1 is the default meaning no resource, so the marking at the end skips types that never
        // set animRef.
        iObj.animRef = -1;
        iObj.id = iData[1];
        switch (iObj.type) {
            case -11:
                // the credits: Game draws refText from posY while playState is 6
                break;
            case -6:
                iObj.layer = 11;
                iObj.data = new int[1];
                iObj.data[0] = -1;
                break;
            case 1:
                iObj.animRef = iData[5];
                iObj.extra = iData[6];
                iObj.layer = 10 + iData[8];
                if (iData[7] == 0) {
                    iObj.fixed = true;
                }
                iObj.data = new int[0];
                iObj.needsInit = true;
                initAnimation(iObj);
                break;
            case 2:
                // Values 7 and 20 become the negative markers -1000 and -1001, which initAnimation
                // turns into character sprites 1 and 2; being negative, they are not marked at the
                // end.
                if (iData[5] == 7) {
                    iObj.animRef = -1000;
                } else if (iData[5] == 20) {
                    iObj.animRef = -1001;
                } else {
                    iObj.animRef = iData[5];
                }
                iObj.layer = 10 + iData[8];
                if (iData[7] == 0) {
                    iObj.fixed = true;
                }
                iObj.startFrame = iData[6];
                iObj.data = new int[1];
                iObj.data[0] = iData[9];
                iObj.needsInit = true;
                break;
            case 3:
                iObj.layer = -1;
                break;
            case 4:
                int DataCount;
                // Count values from field 5 on are copied into a 15-entry array; with a count of 0
                // no array is made here.
                if ((DataCount = iData[4]) > 0) {
                    iObj.data = new int[15];
                    for (int i = 0; i < DataCount; i++) {
                        iObj.data[i] = iData[i + 5];
                    }
                }
                if (iObj.data[0] == 16) {
                    iObj.layer = 100;
                } else {
                    iObj.layer = 0;
                }
                // Bits of data[3] from bit 12 upward join flags; runTrigger reads 0x1000 and
                // 0x2000 from them.
                iObj.flags |= iObj.data[3] << 12;

                if (iObj.bounds == null) {
                    iObj.bounds = new int[4];
                }
                // Kinds 10 and 11 keep pixel bounds snapped outward to 16: x 37 with width 20
                // gives left 32 and right ((57 >> 4) + 1) << 4 = 64. Right and bottom always gain
                // one cell, so x 32 with width 32 gives 80, not 64. Other kinds get 8.8 bounds.
                if (iObj.data[0] == 10 || iObj.data[0] == 11) {
                    // Tile-aligned bounds in pixels, snapped to 16-pixel cells.
                    iObj.tileBounds = new int[4];
                    iObj.tileBounds[0] = iData[2];
                    iObj.tileBounds[1] = iData[3];
                    iObj.tileBounds[2] = iData[2] + iObj.data[1];
                    iObj.tileBounds[3] = iData[3] + iObj.data[2];
                    iObj.tileBounds[0] = (iObj.tileBounds[0] >> 4) << 4;
                    iObj.tileBounds[1] = (iObj.tileBounds[1] >> 4) << 4;
                    iObj.tileBounds[2] = ((iObj.tileBounds[2] >> 4) + 1) << 4;
                    iObj.tileBounds[3] = ((iObj.tileBounds[3] >> 4) + 1) << 4;
                } else {
                    iObj.bounds[0] = iData[2] << 8;
                    iObj.bounds[1] = iData[3] << 8;
                    iObj.bounds[2] = (iData[2] + iObj.data[1]) << 8;
                    iObj.bounds[3] = (iData[3] + iObj.data[2]) << 8;
                }
                // findActiveZone reads data[13] as the id of a sprite to follow.
                iObj.data[13] = -20;
                break;
            case 5:
                iObj.animRef = 0;
                iObj.layer = 10 + iData[8];
                if (iData[7] == 0) {
                    iObj.fixed = true;
                }
                iObj.startFrame = iData[6];
                iObj.sequence = iData[5];
                // A type 5 record with field 9 set becomes the player, with health 140 and power 0
                // of 100, and its id is stored as bossId; otherwise it starts dormant and
                // inactive.
                if (iData[9] == 0) {
                    iObj.dormant = true;
                    iObj.inactive = true;
                } else {
                    GameCanvas.flushLog();
                    iObj.health = 140;
                    iObj.maxHealth = 140;
                    iObj.power = 0;
                    iObj.maxPower = 100;
                    GameCanvas.bossId = iObj.id;
                    GameCanvas.player = iObj;
                }
                iObj.data = new int[0];
                break;
            case 6:
                // Type 6 uses character resource 1 plus field 13, caps its sequence at 7 and keeps
                // its zone id in data[21], its variant in data[2] and the id of a carried object
                // in data[28], which initAnimation resolves.
                iObj.animRef = 1 + iData[13];
                iObj.layer = 10 + iData[8];
                if (iData[7] == 0) {
                    iObj.fixed = true;
                }
                iObj.startFrame = iData[6];
                iObj.sequence = iData[5];
                if (iObj.sequence >= 8) {
                    iObj.sequence = 7;
                }
                iObj.data = new int[31];
                iObj.inactive = iData[9] == 0;
                iObj.data[21] = iData[11];
                iObj.data[22] = iData[12];
                iObj.data[14] = -1;
                iObj.data[2] = iData[10];
                iObj.data[27] = iData[14];
                iObj.setVariant(iObj.data[2]);
                iObj.data[16] = 100;
                iObj.data[28] = iData[15];
                iObj.data[29] = iData[16];
                iObj.setAnimState(0);
                break;
            case 7:
                iObj.bounds = new int[4];
                iObj.bounds[0] = iObj.posX;
                iObj.bounds[1] = iObj.posY;
                iObj.bounds[2] = iObj.posX + (iData[5] << 8);
                iObj.bounds[3] = iObj.posY + (iData[6] << 8);
                iObj.data = new int[5];
                iObj.data[0] = iData[7];
                iObj.data[1] = iData[8];
                iObj.data[2] = iData[9] << 8;
                iObj.data[3] = iData[10] << 8;
                iObj.data[4] = iData[11];
                break;
            case 8:
                iObj.inactive = true;
                iObj.data = new int[16];
                iObj.data[0] = iData[5];
                iObj.data[1] = iData[6];
                iObj.data[2] = iData[7];
                iObj.data[3] = iData[8];
                iObj.data[4] = iData[9];
                iObj.data[5] = iData[10];
                iObj.data[6] = iData[11];
                iObj.data[7] = iData[12];
                iObj.data[8] = iData[13];
                iObj.data[9] = iData[14];
                iObj.data[10] = iData[15];
                iObj.data[12] = iData[17];
                iObj.data[11] = iData[16];
                iObj.data[13] = iObj.data[2];
                iObj.data[15] = iData[18];
                // The larger of fields 16 and 17 ends up in data[11] and the smaller in data[12];
                // for 5 and 9 the result is 9 and 5.
                if (iObj.data[12] > iObj.data[11]) {
                    int Temp = iObj.data[11];
                    iObj.data[11] = iObj.data[12];
                    iObj.data[12] = Temp;
                }
                iObj.data[14] = Game.random(1, 1 + iObj.data[8]);
                iObj.setAnimState(1);
                break;
            case 13:
                iObj.visible = false;
                iObj.animRef = iData[5];
                iObj.layer = 10 + iData[8];
                if (iData[7] == 0) {
                    iObj.fixed = true;
                }
                iObj.height = iData[10];
                iObj.startFrame = iData[6];
                iObj.data = new int[2];
                iObj.data[0] = iObj.startFrame;
                iObj.data[1] = iData[11];
                if (iData[9] == 0) {
                    iObj.inactive = true;
                }
                if (iObj.height > 0) {
                    iObj.setAnimState(5);
                } else {
                    iObj.setAnimState(0);
                }
                break;
            case 14:
                iObj.data = new int[16];
                iObj.data[0] = iData[5];
                iObj.data[1] = iData[6];
                iObj.data[2] = iData[7];
                iObj.data[3] = iData[8];
                iObj.data[4] = iData[9];
                iObj.data[5] = iData[10];
                iObj.data[6] = iData[11];
                iObj.data[7] = iData[12];
                iObj.data[8] = iData[13];
                iObj.data[9] = iData[14];
                iObj.data[10] = iData[15];
                iObj.data[11] = iData[16];
                iObj.data[12] = iData[17];
                iObj.data[13] = iData[18];
                iObj.data[14] = iData[19];
                iObj.data[15] = iData[20];
                break;
            case 15:
                iObj.data = new int[14];
                iObj.data[0] = iData[5];
                iObj.data[1] = iData[6];
                iObj.data[2] = iData[7];
                iObj.data[3] = iData[8];
                iObj.data[4] = iData[9];
                iObj.data[5] = iData[10];
                iObj.data[6] = iData[11];
                iObj.data[7] = iData[12];
                iObj.data[8] = iData[13];
                iObj.data[9] = iData[14];
                iObj.data[10] = iData[15];
                iObj.data[11] = iData[16];
                iObj.data[12] = iData[17];
                iObj.data[13] = iData[18];
                break;
            case 19:
                iObj.bounds = new int[4];
                iObj.bounds[0] = iObj.posX;
                iObj.bounds[1] = iObj.posY;
                iObj.bounds[2] = iObj.posX + (iData[5] << 8);
                iObj.bounds[3] = iObj.posY + (iData[6] << 8);
                // Type 19 records are the grounds checkGround walks. Field 8 gives 1 for an
                // inactive platform, 2 for a platform and 3 for data[0] set without a platform;
                // field 9 of 0 makes it one-way, which checkGround skips.
                iObj.fixed = iData[7] == 1;
                iObj.inactive = iData[8] == 1;
                iObj.isPlatform = iData[8] == 1 || iData[8] == 2;
                iObj.data = new int[3];
                iObj.data[0] = iObj.isPlatform || iData[8] == 3 ? 1 : 0;
                iObj.oneWay = iData[9] == 0;
                // data[1] and data[2] are filled only when the record reaches field 11; a record
                // of exactly 11 fields leaves both at 0.
                if (iData.length > 10) {
                    if (iData.length > 11) {
                        iObj.data[1] = iData[10] << 8;
                        iObj.data[2] = iData[11] << 8;
                    }
                }
                break;
            case 20:
                // A path of field-5 points is allocated but only the first point is set here;
                // initAnimation fills the rest by following data[0] from sprite to sprite.
                iObj.pathPoints = new int[iData[5] << 1];
                iObj.data = new int[1];
                iObj.data[0] = iData[6];
                iObj.pathPoints[0] = iObj.posX;
                iObj.pathPoints[1] = iObj.posY;
                break;
            case 21:
                iObj.data = new int[1];
                iObj.data[0] = iData[5];
                break;
            case 24:
                iObj.animRef = iData[5];
                iObj.layer = 10 + iData[8];
                if (iData[7] == 0) {
                    iObj.fixed = true;
                }
                iObj.startFrame = GameCanvas.getValue(5, iData[6]);
                iObj.data = new int[6];
                iObj.data[0] = iObj.startFrame;
                if (iData[9] == 0) {
                    iObj.inactive = true;
                }
                // Start values 0 to 5 are copied into data[1] and any other value, negative
                // included, becomes 6; a data[1] of 3 also counts toward spawnCount.
                switch (iObj.startFrame) {
                    case 0:
                        iObj.data[1] = 0;
                        break;
                    case 1:
                        iObj.data[1] = 1;
                        break;
                    case 2:
                        iObj.data[1] = 2;
                        break;
                    case 3:
                        iObj.data[1] = 3;
                        break;
                    case 4:
                        iObj.data[1] = 4;
                        break;
                    case 5:
                        iObj.data[1] = 5;
                        break;
                    default:
                        iObj.data[1] = 6;
                        break;
                }
                iObj.data[2] = iData[10];
                iObj.data[3] = iData[11];
                iObj.data[4] = 0xFFFF;
                iObj.data[5] = iData[13];
                // A data[2] of 99 gives height 0; any other value is taken in whole units and
                // shifted to 8.8.
                if (iObj.data[2] == 99) {
                    iObj.height = 0;
                } else {
                    iObj.height = iObj.data[2] << 8;
                }
                iObj.needsInit = true;
                if (iObj.data[1] == 3) {
                    GameCanvas.spawnCount++;
                }
                break;
            case 26:
                // Four corner points are stored as offsets from the object's position, read in
                // whole units from fields 5 to 12.
                iObj.pathPoints = new int[8];
                for (int i = 0; i < 4; i++) {
                    iObj.pathPoints[i << 1] = iObj.posX + (iData[5 + (i << 1)] << 8);
                    iObj.pathPoints[(i << 1) + 1] = iObj.posY + (iData[5 + (i << 1) + 1] << 8);
                }
                break;
            case 27:
                // Types 27 and 33 read layer, fixed and inactive from fields 7, 6 and 8, one
                // position earlier than most types, and start with 100 health.
                iObj.animRef = 16;
                iObj.layer = 10 + iData[7];
                if (iData[6] == 0) {
                    iObj.fixed = true;
                }
                if (iData[8] == 0) {
                    iObj.inactive = true;
                }
                iObj.startFrame = iData[5];
                iObj.data = new int[9];
                iObj.data[0] = iData[9];
                iObj.data[1] = iData[10];
                iObj.data[2] = iData[11];
                iObj.data[3] = iData[12];
                iObj.data[4] = iData[13];
                iObj.data[5] = iData[14];
                iObj.data[6] = iData[15];
                iObj.data[7] = iData[16];
                iObj.data[8] = 0;
                iObj.maxHealth = 100;
                iObj.health = 100;
                iObj.facing = 0;
                break;
            case 29:
                iObj.bounds = new int[4];
                iObj.bounds[0] = iObj.posX;
                iObj.bounds[1] = iObj.posY;
                iObj.bounds[2] = iObj.posX + (iData[5] << 8);
                iObj.bounds[3] = iObj.posY + (iData[6] << 8);
                break;
            case 31:
                iObj.animRef = 27;
                iObj.layer = 10 + iData[7];
                if (iData[6] == 0) {
                    iObj.fixed = true;
                }
                if (iData[8] == 0) {
                    iObj.inactive = true;
                }
                iObj.startFrame = iData[5];
                iObj.data = new int[4];
                iObj.data[0] = iData[9];
                iObj.data[1] = iData[10];
                iObj.data[3] = iData[12];
                iObj.health = iData[11];
                iObj.maxHealth = iObj.health;
                break;
            case 33:
                iObj.animRef = 30;
                iObj.layer = 10 + iData[7];
                if (iData[6] == 0) {
                    iObj.fixed = true;
                }
                if (iData[8] == 0) {
                    iObj.inactive = true;
                }
                iObj.startFrame = iData[5];
                iObj.data = new int[9];
                iObj.data[0] = iData[9];
                iObj.data[1] = iData[10];
                iObj.data[2] = iData[11];
                iObj.data[3] = iData[12];
                iObj.data[4] = iData[13];
                iObj.data[5] = iData[14];
                iObj.data[6] = iData[15];
                iObj.data[7] = iData[16];
                iObj.data[8] = 0;
                iObj.maxHealth = 100;
                iObj.health = 100;
                iObj.facing = 0;
                break;
            case 34:
                iObj.sequenceIndex = 0;
                iObj.animRef = 37;
                iObj.extra = iData[5];
                iObj.needsInit = true;
                break;
            case 35:
                GameCanvas.flushLog();
                iObj.animRef = 43;
                iObj.startFrame = iData[5];
                iObj.fixed = iData[6] == 0;
                iObj.bounds = new int[4];
                // The short casts keep the low 16 bits of each field, sign-extended, so 65535
                // becomes -1.
                iObj.bounds[0] = (short) iData[9];
                iObj.bounds[1] = (short) iData[10];
                iObj.bounds[2] = (short) iData[11];
                iObj.bounds[3] = (short) iData[12];
                iObj.data = new int[2];
                iObj.data[0] = iData[7];
                iObj.data[1] = (short) iData[8];
                break;
            case 36:
                GameCanvas.flushLog();
                iObj.animRef = 29;
                iObj.startFrame = iData[5];
                iObj.fixed = iData[6] == 0;
                iObj.layer = 10;
                iObj.data = new int[2];
                iObj.data[0] = iData[7];
                iObj.data[1] = (short) iData[8];
                break;
            default:
                iObj.type = -1;
                break;
        }
        // The low 28 bits of animRef index the resource; mark it as in use.
        if (iObj.animRef >= 0) {
            // Types 5 and 6 index the character tables with no upper check and return; other types
            // are marked only when the index is below 46.
            if ((iObj.type == 5) || (iObj.type == 6)) {
                GameObject.characterRequested[iObj.animRef & 0xFFFFFFF] = true;
                GameObject.characterUsage[iObj.animRef & 0xFFFFFFF] = 1;
                return;
            } else if ((iObj.animRef & 0xFFFFFFF) < 46) {
                GameObject.spriteRequested[iObj.animRef & 0xFFFFFFF] = true;
                GameObject.spriteUsage[iObj.animRef & 0xFFFFFFF] = 1;
            }
        }
    }


    /**
     * Creates an object's Animation when it has none and resolves data that depends on other
     * objects, so it has to run after those objects exist. Types 2, 13 and 24 build the animation
     * from the resource pack in the top four bits of animRef; type 5 also builds a shared overlay
     * animation; type 6 copies its stats from a template in list 4; type 20 fills its path from a
     * chain of sprites; type 3 clears the active zone.
     */
    static void initAnimation(GameObject iObj) {
        switch (iObj.type) {

            // Type 13 sets holdTimer and then falls through into the type 2 code.
            case 13:
                iObj.holdTimer = 999999;
            case 2:
                if (iObj.animation == null) {
                    if (iObj.animRef == -1001) {
                        iObj.animation = new Animation(GameObject.characterSprites[2], iObj.screenX, iObj.screenY);
                        iObj.animRef = 2;
                    } else if (iObj.animRef == -1000) {
                        iObj.animation = new Animation(GameObject.characterSprites[1], iObj.screenX, iObj.screenY);
                        iObj.animRef = 1;
                    } else {
                        // The top 4 bits select the resource pack.
                        int ResPack = (iObj.animRef & 0xF0000000) >>> 28;
                        int AnimRef = iObj.animRef & 0xFFFFFFF;
                        if (ResPack == 0) {
                            (new StringBuffer()).append(AnimRef).append(" Object: ").append(iObj.id);
                            GameCanvas.flushLog();
                            iObj.animation = new Animation(GameObject.spriteImages[AnimRef], iObj.screenX, iObj.screenY);
                        } else if (ResPack == 1) {
                            iObj.animation = new Animation(GameCanvas.animations[AnimRef], iObj.screenX, iObj.screenY);
                        }
                    }
                    iObj.animation.setAnimation(iObj.startFrame, -1);
                    iObj.computeBounds();
                }
                break;
            case 3:
                // Initialising a type 3 object clears the battlezone and marks no zone active.
                GameCanvas.battlezone = null;
                GameCanvas.activeZoneId = -1;
                break;
            case 4:
                break;
            case 5:
                iObj.facing = 1;
                if (iObj.animation == null) {
                    // overlayAnim is one shared field, so each type 5 object that builds its
                    // animation replaces it with a new one at 170, 140.
                    GameCanvas.overlayAnim = null;
                    GameCanvas.overlayAnim = new Animation(GameObject.characterSprites[iObj.animRef], 170, 140);
                    iObj.animation = new Animation(GameObject.characterSprites[iObj.animRef], iObj.screenX, iObj.screenY);
                    iObj.animation.setAnimation(iObj.startFrame, -1);
                    GameCanvas.overlayAnim.setAnimation(0, -1);
                }
                // computeBounds runs even when the animation already existed.
                iObj.computeBounds();
                break;
            case 6:
                if (iObj.animation == null) {
                    iObj.animation = new Animation(GameObject.characterSprites[iObj.animRef], iObj.screenX, iObj.screenY);
                }
                // Copy the enemy's settings from its template in list 4.
                GameObject Template = GameObject.findInList(iObj.data[24], 4);
                // data[3] becomes 0 when the object's world x is at or past the player's screen x,
                // otherwise its facing.
                iObj.data[3] = iObj.posX >= GameCanvas.player.screenX ? 0 : iObj.facing;
                iObj.data[4] = Template.data[0];
                iObj.data[6] = Template.data[1];
                iObj.data[7] = Template.data[2];
                iObj.data[8] = Template.data[3];
                iObj.data[9] = Template.data[4];
                // Template fields 0 to 6 and 8 fill data[4] and data[6] to data[11] and data[26];
                // fields 5, 6 and 8 are shifted to 8.8, with 6 added to field 5 first, and health
                // and maxHealth come from template field 1.
                iObj.data[10] = (Template.data[5] + 6) << 8;
                iObj.data[11] = Template.data[6] << 8;
                iObj.data[12] = 0;
                iObj.data[26] = Template.data[8] << 8;
                iObj.playCommand(iObj.startFrame, -1);
                iObj.health = iObj.data[6];
                iObj.maxHealth = iObj.data[6];
                iObj.computeBounds();
                // The state is written directly, so none of setState's side effects run for this
                // reset.
                iObj.state = 0;
                iObj.moveTimer = 500;
                iObj.lockedTarget = -1;
                if (iObj.data[28] != 0) {
                    // A carried object must be type 13; the enemy then enters state 75, and the
                    // carried object plays its start animation plus 1, takes the enemy as owner
                    // and enters animation state 2. Any other object, or none found, gets no
                    // setup.
                    iObj.carried = SpriteManager.findSprite(iObj.data[28]);
                    if (iObj.carried != null && iObj.carried.type == 13) {
                        setState(iObj, 75);
                        iObj.carried.animation.setAnimation(iObj.carried.data[0] + 1, 1);
                        iObj.carried.owner = iObj;
                        iObj.carried.setAnimState(2);
                    } else {
                        (new StringBuffer()).append("Enemy: ").append(iObj.id).append(" has an invalid object ID: ").append(iObj.data[28]);
                        GameCanvas.flushLog();
                    }
                }
                break;
            case 8:
                break;
            case 20:
                // Point i, from 1 upward, takes the position of the i-th sprite along the data[0]
                // chain: with three points, point 1 is the sprite named by this object's data[0]
                // and point 2 the sprite named by that sprite's data[0].
                int PathLen = iObj.pathPoints.length >> 1;
                GameObject ObjNav = SpriteManager.findSprite(iObj.data[0]);
                for (int i = 1; i < PathLen; i++) {
                    iObj.pathPoints[i << 1] = ObjNav.posX;
                    iObj.pathPoints[(i << 1) + 1] = ObjNav.posY;
                    ObjNav = SpriteManager.findSprite(ObjNav.data[0]);
                }
                break;
            case 24:
                // Type 24 builds its animation the same way as types 2 and 13, then resets its
                // animation state to 0.
                if (iObj.animation == null) {
                    int ResPack = (iObj.animRef & 0xF0000000) >>> 28;
                    int AnimRef = iObj.animRef & 0xFFFFFFF;
                    if (ResPack == 0) {
                        iObj.animation = new Animation(GameObject.spriteImages[AnimRef], iObj.screenX, iObj.screenY);
                    } else if (ResPack == 1) {
                        iObj.animation = new Animation(GameCanvas.animations[AnimRef], iObj.screenX, iObj.screenY);
                    }
                    iObj.animation.setAnimation(iObj.startFrame, -1);
                    iObj.setAnimState(0);
                    iObj.computeBounds();
                }
                break;
            case 27:
                iObj.stopMovement();
                iObj.setPhase(0);
                break;
        }

    }
}

/**
 * Runs scripted cutscenes whose tracks are byte streams in Game.script, and holds a command
 * interpreter and a per-frame camera follower that share the Game state. startCinematic and
 * startBackgroundCinematic look up a cinematic id in cinematicIds and start its tracks. A
 * cinematic's first track is the sum of cinematicTrackCounts before it. runTrack is then called
 * for each track every frame: on a keyframe it decodes the command records and forwards most of
 * them to executeCinematicCommand or sendObjectCommand, and between keyframes it steps the camera
 * or an object toward the next keyframe's position. Commands 103 to 110 form a small condition
 * machine over conditionValue1, conditionValue2, conditionResult and conditionMode, so the set,
 * compare and branch commands must run in that order.
 */
public final class CinematicEngine {
	/**
	 * Ends the foreground cinematic: clears the current index, stops only the tracks belonging to
	 * it, and switches to mode 3. Mode 3 does not overwrite returnMode.
	 */
	static void resetCinematicState() {
		Game.flushLog();
		Game.currentCinematic = -1;
		Game.player.sendEvent(23, -1);
		// Only the tracks from cinematicTrackStart to cinematicTrackStart + cinematicTrackCount -
		// 1 are stopped; beginCinematic records that range. Background tracks outside it keep
		// playing.
		for (int k = 0; k < Game.cinematicTrackCount; k++) {
			CinematicPlayer.stopTrack(Game.cinematicTrackStart + k);
		}
		setGameMode(3);
		// Only bit 0x10 is added to stateFlags; the other bits keep their values.
		Game.stateFlags |= 0x10;
	}

	/**
	 * Tracks are stored back to back, each cinematic owning cinematicTrackCounts[i] of them. With counts
	 * {3,2,4}, cinematic 2 starts at track 5 and uses tracks 5..8.
	 */
	private static void playCinematicTracks(int cinematicIndex, boolean loop) {
		int firstTrack = 0;
		for (int k = 0; k < cinematicIndex; k++) {
			firstTrack += Game.cinematicTrackCounts[k];
		}
		new StringBuffer().append("Num of tracks in : ").append(cinematicIndex).append(" = ").append(Game.cinematicTrackCounts[cinematicIndex]);
		Game.flushLog();
		// Unlike beginCinematic, this does not write cinematicTrackStart or cinematicTrackCount.
		// updateBackgroundCinematics therefore treats these tracks as background tracks, and
		// resetCinematicState will not stop them.
		for (int k = 0; k < Game.cinematicTrackCounts[cinematicIndex]; k++) {
			CinematicPlayer.startTrack(firstTrack + k, loop);
		}
	}

	/**
	 * Prepares a fresh load. It resolves the level to continue from, rebuilds the level tables,
	 * and queues state 1 with argument 15 on script index 4. currentLevel is set to levelIds[0]
	 * whatever pendingLevel holds, so pendingLevel only feeds later level logic, such as the
	 * currentLevel >= pendingLevel test in checkCheatSequence.
	 */
	public static void initCinematic() {
		// pendingLevel of -1 means nothing was chosen, so the last level saved in saveBuffer[7] is
		// used.
		if (Game.pendingLevel == -1) {
			Game.pendingLevel = Game.saveBuffer[7];
		}

		Game.resetLevelData();

		// Clearing saveBuffer[36] means the exception in startCinematic, which skips the menu
		// states for cinematic 121 while this byte is 1, does not apply after a new load.
		Game.saveBuffer[36] = 0;

		Game.initLevelTables();

		Game.currentLevel = Game.levelIds[0];

		Game.initAfterLoad();

		Game.nextStateArg = 15;

		Game.nextState = 1;
		ScriptLoader.setCurrentIndex(4);
	}

	// Each completed key sequence toggles a flag; the fourth one skips to the next level.
	public static boolean checkCheatSequence() {
		int key;
		// Each sequence keeps its own index. A matching key advances it. Any other real key resets
		// it to 0, and -1 (no key this frame) leaves it alone. The reset does not recheck the key
		// against element 0: with seqA {5,5,7}, the keys 5,5,5 leave seqAIndex at 0, not 1.
		if ((key = Game.currentKeyCode()) == Game.seqA[Game.seqAIndex]) {
			if (++Game.seqAIndex == Game.seqA.length) {
				Game.seqAIndex = 0;
				Game.seqAToggle = !Game.seqAToggle;
				// Returning here skips the checks for the later sequences on this key, so their
				// indices neither advance nor reset this frame.
				return true;
			}
		} else if (key != -1) {
			Game.seqAIndex = 0;
		}

		if (key == Game.seqB[Game.seqBIndex]) {
			if (++Game.seqBIndex == Game.seqB.length) {
				Game.seqBIndex = 0;
				Game.seqBToggle = !Game.seqBToggle;
				return true;
			}
		} else if (key != -1) {
			Game.seqBIndex = 0;
		}

		if (key == Game.seqC[Game.seqCIndex]) {
			if (++Game.seqCIndex == Game.seqC.length) {
				Game.seqCIndex = 0;
				Game.seqCToggle = !Game.seqCToggle;
				return true;
			}
		} else if (key != -1) {
			Game.seqCIndex = 0;
		}

		// seqD is matched only in state 11. In any other state the else branch resets seqDIndex on
		// every real key, so the whole sequence must be typed while in state 11.
		if (Game.state == 11 && key == Game.seqD[Game.seqDIndex]) {
			if (++Game.seqDIndex == Game.seqD.length) {
				Game.seqDIndex = 0;

				// levelIds[6] is treated as the final level: it queues state 2 and marks the level
				// complete. nextStateArg becomes 28 only when Progress.check() passes; otherwise
				// it keeps its earlier value.
				if (Game.currentLevel == Game.levelIds[6]) {
					Game.nextState = 2;
					if (Progress.check()) {
						Game.nextStateArg = 28;
					}
					Game.levelComplete = true;
					Game.completionType = 1;
				} else {
					if (Game.bonusUnlocked) {
						Game.nextState = 2;
						Game.nextStateArg = 8;

					} else {
						Game.nextState = 3;
						// The level advances only once it has reached pendingLevel. With
						// currentLevel 3 and pendingLevel 2, level 4 is stored in saveBuffer[7];
						// with currentLevel 1 and pendingLevel 2, level 1 is stored again.
						if (Game.currentLevel >= Game.pendingLevel) {
							Game.currentLevel++;
						}
						// saveBuffer is a byte array, so the level number is truncated to 8 bits
						// when it is saved.
						Game.saveBuffer[7] = (byte) Game.currentLevel;
						Game.nextStateArg = 15;
					}
				}
				// All three branches end here with the same script index and input flags as
				// command 114 in executeCinematicCommand, which makes the same branch choice.
				ScriptLoader.setCurrentIndex(20);
				Game.inputLocked = false;
				Game.exitFlag = false;
				return true;
			}
		} else if (key != -1) {
			Game.seqDIndex = 0;
		}

		return false;
	}

	/**
	 * Advances every active track that lies outside the foreground range. runTrack returns true
	 * only on the call after a track has finished. At that point a track whose trackFlags has bit
	 * 2 set is restarted as a loop, and any other track is stopped.
	 */
	static void updateBackgroundCinematics() {
		for (int i = 0; i < Game.trackCount; i++) {
			if (Game.trackActive[i] && (i < Game.cinematicTrackStart || i >= Game.cinematicTrackStart + Game.cinematicTrackCount) && runTrack(i)) {

				if ((Game.trackFlags[i] & 2) != 0) {
					CinematicPlayer.startTrack(i, true);
				} else {
					CinematicPlayer.stopTrack(i);
					new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped");
					Game.flushLog();
				}
			}
		}
	}

	/**
	 * Draws the scrolling menu list over a black screen. Each visible row draws a frame from
	 * animations[15] and a text label from animations[2]. The palette chosen for the row controls
	 * how the label looks.
	 */
	public static void drawMenu() {
		Game.graphics.setColor(0);
		Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		Game.animations[14].draw(Game.graphics, 0, 120, 160, 0);

		// Rows start at y 93 and are 40 pixels apart, all centred on x 120.
		int y = 93;
		// selected and index both wrap modulo itemCount, so a list that scrolls past its end
		// wraps round to the first entry. An itemCount of zero would divide by zero.
		int selected = Game.selectedIndex % Game.itemCount;

		// The row count is the smaller of itemCount and visibleRows. With itemCount 5, visibleRows
		// 3 and scrollOffset 4, the rows show items 4, 0 and 1.
		for (int row = 0; row < (Game.itemCount < Game.visibleRows ? Game.itemCount : Game.visibleRows); row++) {
			int entry;

			int index = (Game.scrollOffset + row) % Game.itemCount;

			// The top four bits of items are masked off before comparing label ids. While
			// saveBuffer[37] is zero, entry 58 is displayed with label 30 instead.
			if ((entry = Game.items[index] & 0xfffffff) == 58) {
				if (Game.saveBuffer[37] == 0) {
					entry = 30;
				}
			}

			// Palette 5 is the default. Entries 37 and 98 always get palette 4. Entry 38 gets
			// palette 1 only while saveBuffer[35] is 0 or no level is pending.
			Game.animations[2].setPalette(5);

			if (entry == 37 || entry == 98) {
				Game.animations[2].setPalette(4);
			} else if (Game.saveBuffer[35] == 0 || Game.pendingLevel < 0) {
				if (entry == 38) {
					Game.animations[2].setPalette(1);
				} else {
					Game.animations[2].setPalette(5);
				}
			} else {
				Game.animations[2].setPalette(5);
			}

			// The selected row overrides the palette with 3 and uses frame 5 of animations[15]
			// instead of frame 4, so the highlight wins over every earlier palette choice.
			if (selected == index) {
				Game.animations[2].setPalette(3);
				Game.animations[15].draw(Game.graphics, 5, 120, y, 0);
			} else {
				Game.animations[15].draw(Game.graphics, 4, 120, y, 0);
			}

			Game.animations[2].drawText(Game.graphics, Game.getText(entry), 120, y, 3);

			y += 40;
		}

		// Frames 33 and 34 are drawn at the same point, so each one shows only while its tab flag
		// is false.
		if (!Game.hasLeftTab) {
			Game.animations[5].draw(Game.graphics, 33, 120, 165, 0);
		}

		if (!Game.hasRightTab) {
			Game.animations[5].draw(Game.graphics, 34, 120, 165, 0);
		}
	}

	/**
	 * Loads the saved data, then the resource "/1", then the text tables. recordsReady becomes
	 * true only if every step completes. An exception from any step skips the steps after it and
	 * leaves recordsReady as it was.
	 */
	static void loadRecordStore() {
		try {
			SaveManager.loadData();
			Game.resetLevelData();

			Game.loadResource("/1", 0, 1);

			// The encoding is set before initTextResources, so the text tables are read as UTF-8.
			Game.setEncoding("UTF-8");

			Game.initTextResources();
			Game.recordsReady = true;

		} catch (Exception ex) {
			new StringBuffer().append("RMS EXCEPTION: ").append(ex.toString());
			Game.flushLog();
		}
	}

	/**
	 * Ends a cinematic from the player's side. It sends event 23 to the camera, resets the menu
	 * states, returns the player to state 0 and mode 0, and clears both player cinematic flags.
	 * setGameMode(0) records the previous playState in returnMode if it differs.
	 */
	static void stopCinematics() {
		Game.camera.sendEvent(23, -1);
		ScriptLoader.setMenuStates(-2, -3, false);
		Game.player.setState(0);
		setGameMode(0);
		Game.player.inCinematic = false;
		Game.player.noAnimate = false;
		Game.flushLog();
	}

	/**
	 * Searches cinematicIds in order and plays only the first match. An id that is not found does
	 * nothing and reports nothing, unlike startCinematic, which returns false.
	 */
	private static void startBackgroundCinematic(int cinematicId, boolean loop) {
		new StringBuffer().append("_nCinematicsCount = ").append(Game.cinematicCount);
		Game.flushLog();
		for (int index = 0; index < Game.cinematicCount; index++) {
			if (Game.cinematicIds[index] == cinematicId) {
				new StringBuffer().append("StartBackGroundCinematicID ").append(cinematicId);
				Game.flushLog();
				playCinematicTracks(index, loop);
				return;
			}
		}
	}

	/**
	 * Returns true when the id is found and its tracks are started. isSkippable is stored, and the
	 * menu states may be set, before the search, so both still happen when the id is missing and
	 * false is returned.
	 */
	static boolean startCinematic(int cinematicId, boolean skippable) {
		Game.isSkippable = skippable;

		// Skippable cinematics set the menu states, except cinematic 121 while saveBuffer[36] is 1.
		if (skippable && (Game.saveBuffer[36] != 1 || cinematicId != 121)) {
			ScriptLoader.setMenuStates(-2, 6, false);
		}

		for (int index = 0; index < Game.cinematicCount; index++) {
			if (Game.cinematicIds[index] == cinematicId) {
				new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(cinematicId);
				Game.flushLog();
				beginCinematic(index);
				return true;
			}
		}

		new StringBuffer().append("Fail to Start Cinematic  : ").append(cinematicId);
		Game.flushLog();
		return false;
	}

	/**
	 * Makes cinematicIndex the foreground cinematic and starts its tracks once each, without
	 * looping.
	 */
	private static void beginCinematic(int cinematicIndex) {
		// Clears the cinematic id and argument that command 118 attaches to objects, for every
		// object in spriteLists[1].
		for (GameObject obj = GameObject.spriteLists[1]; obj != null; obj = obj.next) {
			obj.cinematicId = -1;
			obj.cinematicArg = 0;
		}

		// setGameMode(2) saves the old playState in returnMode and sends event 22 to the camera.
		setGameMode(2);
		Game.cinematicCounter++;
		new StringBuffer().append("Set Game State to Cinematic ").append(Game.cinematicCounter);
		Game.flushLog();
		// The current camera target is kept in savedCameraTarget before the tracks take over the
		// camera.
		Game.savedCameraTarget = Game.cameraTarget;
		Game.selectedObject = null;
		if (Game.player != null) {
			Game.player.inCinematic = true;

			// setState(0) is called only when the player has an animation; inCinematic is set
			// whenever a player exists.
			if (Game.player.animation != null) {
				Game.player.setState(0);
			}
		}

		Game.currentCinematic = cinematicIndex;

		// This is the same prefix sum as in playCinematicTracks: with counts {3,2,4}, index 2
		// gives start 5 and count 4.
		int start = 0;

		for (int index = 0; index < cinematicIndex; index++) {
			start += Game.cinematicTrackCounts[index];
		}

		// Storing the range is what lets resetCinematicState and updateBackgroundCinematics tell
		// this cinematic's tracks apart from background tracks.
		Game.cinematicTrackStart = start;
		Game.cinematicTrackCount = Game.cinematicTrackCounts[cinematicIndex];

		for (int index = 0; index < Game.cinematicTrackCount; index++) {
			CinematicPlayer.startTrack(Game.cinematicTrackStart + index, false);
		}
	}

	// A keyframe holds a 16-bit little-endian frame delay, a command count and the command records.
	static boolean runTrack(int track) {
		// trackPos -1 marks a finished track. Only this early exit returns true, so a track that
		// ends during a call reports it on the next call.
		if (Game.trackPos[track] == -1) {
			return true;
		}

		// The timer is incremented and compared, never reset here. Each keyframe's delay is
		// therefore an absolute timer value, and the interpolation below divides by first -
		// elapsed, the frames left until the next keyframe.
		Game.trackTimer[track]++;

		// The low byte comes first. The bytes 0x2C, 0x01 give 0x012C, which is 300.
		short delay = (short) ((Game.script[Game.trackPos[track] + 1] & 0xFF) << 8 | Game.script[Game.trackPos[track]] & 0xFF);

		// Only an exact match fires the keyframe. A delay the timer has already passed is never
		// reached again.
		if (Game.trackTimer[track] == delay) {

			int pos = Game.trackPos[track] + 2;
			// The command count is an unsigned byte, 0 to 255.
			int count = Game.script[pos++] & 0xFF;

			for (int op = 0; op < count; op++) {

				int opcode;
				// Each record is an opcode byte followed by little-endian operands. Every case
				// advances pos by exactly its operand size so that the next opcode is read from
				// the right place. An opcode with no case consumes only its own byte.
				switch (opcode = Game.script[pos++] & 0xFF) {

					case 11: {
						// Opcode 11 sets the layer's top-left corner directly. Its y operand gets
						// 33 added.
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;

						int second = ((short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF)) + 33;

						pos += 2;

						TileMap.setLayerPosition(1, first, second);

						// The camera is read back from the layer rather than from the operands, so
						// it matches wherever setLayerPosition actually placed the layer.
						Game.camera.posX = Game.toFixed(TileMap.getLayerX(1));
						Game.camera.posY = Game.toFixed(TileMap.getLayerY(1));

						SpriteManager.updateSprites();
						Game.spriteDirty = true;

						Game.selectedObject = null;
						break;
					}
					case 12: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;

						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;

						// Opcode 12 treats its operands as the screen centre, so half the screen
						// width and height is subtracted to get the layer's top-left corner.
						TileMap.setLayerPosition(1, first - Game.screenWidth / 2, second - Game.screenHeight / 2);

						Game.camera.posX = Game.toFixed(TileMap.getLayerX(1));
						Game.camera.posY = Game.toFixed(TileMap.getLayerY(1));

						Game.selectedObject = null;
						break;
					}
					case 13: {
						// Opcode 13 skips one byte before its two offsets, so it takes 5 operand
						// bytes in all.
						pos++;
						Game.cinematicOffsetX = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;

						Game.cinematicOffsetY = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						break;
					}
					case 21: {
						new StringBuffer().append("Object Track Index ").append(track);
						Game.flushLog();

						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;

						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;

						new StringBuffer().append("Object SetPos ").append(track).append(", ").append(first).append(", ").append(second);
						Game.flushLog();

						// objectTracks is indexed by track number, so each object track drives the
						// object in the slot with the same index. toFixed converts the pixel
						// operands to the fixed-point positions that objects store.
						Game.objectTracks[track].posX = Game.toFixed(first);
						Game.objectTracks[track].posY = Game.toFixed(second);

						Game.flushLog();
						break;
					}

					case 22:
						// The animation byte is consumed even when the object or its animator is
						// null, so the operands that follow are read from their own offsets.
						if (Game.objectTracks[track] != null && Game.objectTracks[track].animation != null) {
							int value = Game.script[pos] & 0xFF;

							new StringBuffer().append("Object ").append(Game.objectTracks[track].id).append(" SetAnim ").append(value);

							Game.flushLog();
							Game.objectTracks[track].animation.setAnimation(value, -1);

						}
						pos++;

						break;

					case 23: {

						// The flag word is 32 bits, low byte first.
						int value = (Game.script[pos + 3] & 0xFF) << 24 | (Game.script[pos + 2] & 0xFF) << 16 | (Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF;

						pos += 4;

						new StringBuffer().append("Sprite ").append(Game.objectTracks[track].animRef).append(" mmap ").append(Game.objectTracks[track].id).append(" Object AddFlags ")
								.append(value);

						Game.flushLog();

						// Bit 0x800000 also sets ignoreCollision, and bit 0x20000000 also sets
						// noAnimate. All bits of value, these two included, are then ORed into
						// flags.
						if ((value & 0x800000) != 0) {
							Game.objectTracks[track].ignoreCollision = true;

						}

						if ((value & 0x20000000) != 0) {
							new StringBuffer().append("Stop the Object Anim at Index = ").append(track);
							Game.flushLog();
							Game.objectTracks[track].noAnimate = true;
						}

						Game.objectTracks[track].flags |= value;
						break;
					}

					case 24: {

						int value = (Game.script[pos + 3] & 0xFF) << 24 | (Game.script[pos + 2] & 0xFF) << 16 | (Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF;

						pos += 4;

						// This is the inverse of opcode 23. The same two bits clear their boolean
						// fields, and every bit in value is removed from flags.
						new StringBuffer().append("Sprite ").append(Game.objectTracks[track].animRef).append(" mmap ").append(Game.objectTracks[track].id).append(" Object RemoveFlags ")
								.append(value);

						Game.flushLog();

						if ((value & 0x800000) != 0) {
							Game.objectTracks[track].ignoreCollision = false;

						}

						if ((value & 0x20000000) != 0) {
							new StringBuffer().append("Resume the Object Anim  at Index = ").append(track);
							Game.flushLog();
							Game.objectTracks[track].noAnimate = false;
						}

						Game.objectTracks[track].flags &= ~value;
						break;
					}
					case 31: {
						pos += 2;
						pos += 2;
						break;
					}

					case 32: {
						pos += 2;
						break;
					}

					case 34: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						// first is the object id and second the event sent to it. In opcode 35 the
						// third operand is passed as the event argument.
						sendObjectCommand(first, second, -1, -1);
						break;
					}

					case 35: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						sendObjectCommand(first, second, third, -1);
						break;
					}

					case 36: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short fourth = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						sendObjectCommand(first, second, third, fourth);
						break;
					}

					case 37: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						// Opcodes 37 to 39 take the command number itself as their first operand,
						// followed by up to two arguments.
						executeCinematicCommand(first, -1, -1, -1, -1);
						break;
					}

					case 38: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(first, second, -1, -1, -1);
						break;
					}

					case 39: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(first, second, third, -1, -1);
						break;
					}

					case 41: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						// Opcodes 41 to 44 act on secondaryObjects, in the same slot per track as
						// objectTracks uses.
						Game.secondaryObjects[track].posX = Game.toFixed(first);
						Game.secondaryObjects[track].posY = Game.toFixed(second);
						break;
					}

					case 42: {
						int value = Game.script[pos++] & 0xFF;

						Game.secondaryObjects[track].animation.setAnimation(value, -1);
						break;
					}

					case 43: {

						int value = (Game.script[pos + 3] & 0xFF) << 24 | (Game.script[pos + 2] & 0xFF) << 16 | (Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF;

						pos += 4;

						// Unlike opcode 23, a value with bit 0x800000 only sets ignoreCollision
						// and leaves flags untouched, because break skips the OR.
						if ((value & 0x800000) != 0) {
							Game.secondaryObjects[track].ignoreCollision = true;
							break;
						}

						Game.secondaryObjects[track].flags |= value;
						break;
					}

					case 44: {

						int value = (Game.script[pos + 3] & 0xFF) << 24 | (Game.script[pos + 2] & 0xFF) << 16 | (Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF;

						pos += 4;

						// In the same way, bit 0x800000 here only clears ignoreCollision and
						// removes no flag bits.
						if ((value & 0x800000) != 0) {
							Game.secondaryObjects[track].ignoreCollision = false;
							break;
						}

						Game.secondaryObjects[track].flags &= ~value;
						break;
					}
					case 50: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(first).append("   ").append(second).append("    ").append(third);

						Game.flushLog();
						new StringBuffer().append("Starting ").append(second);
						Game.flushLog();
						// The operands map onto command 100 as start mode, cinematic id and skip
						// argument.
						executeCinematicCommand(100, first, second, third, -1);
						break;
					}

					case 51: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						// Opcodes 51 and 52 load condition value 1 and condition value 2 through
						// commands 104 and 105, as source mode then value. Opcode 53 starts a
						// chain through 103, and opcode 54 compares through 106.
						executeCinematicCommand(104, first, second, -1, -1);
						break;
					}

					case 52: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(105, first, second, -1, -1);
						break;
					}

					case 53: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(103, first, -1, -1, -1);
						break;
					}

					case 54: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(106, first, -1, -1, -1);
						break;
					}

					case 55: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short fourth = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short fifth = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						// Opcode 55 packs a whole test. The data order is value-1 mode, value 1,
						// operator, value-2 mode, value 2. Both values are loaded before the
						// comparison runs, so the compare always sees fresh operands.
						executeCinematicCommand(104, first, second, -1, -1);
						executeCinematicCommand(105, fourth, fifth, -1, -1);
						executeCinematicCommand(106, third, -1, -1, -1);
						break;
					}

					case 56: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						// Command 107 starts a cinematic only when conditionResult is true. Opcode
						// 58 uses 109 for the false case.
						executeCinematicCommand(107, first, second, -1, -1);
						break;
					}

					case 57: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short fourth = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						// This performs the check of command 108 inline: the first operand is the
						// command number, and it runs only while conditionResult is true.
						if (Game.conditionResult) {
							executeCinematicCommand(first, second, third, fourth, -1);
						}
						break;
					}

					case 58: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(109, first, second, -1, -1);
						break;
					}

					case 59: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short fourth = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						// This checks !conditionResult, and command 110 then checks it again
						// before running first as a command with the remaining operands.
						if (!Game.conditionResult) {
							executeCinematicCommand(110, first, second, third, fourth);
						}
						break;
					}

					case 60: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						// Opcodes 60 to 74, except 63, each forward their operands in read order
						// to one fixed command number. Opcode 63 runs its first operand as the
						// command number, with no condition.
						executeCinematicCommand(111, first, second, third, -1);
						break;
					}

					case 61: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(112, first, second, third, -1);
						break;
					}

					case 62: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(113, first, -1, -1, -1);
						break;
					}

					case 63: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short fourth = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(first, second, third, fourth, -1);
						break;
					}

					case 64: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(116, first, second, -1, -1);
						break;
					}

					case 65: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(118, first, second, third, -1);
						break;
					}

					case 66: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(119, first, second, third, -1);
						break;
					}

					case 67: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(121, first, second, -1, -1);
						break;
					}

					case 68: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(122, first, second, third, -1);
						break;
					}

					case 69: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(123, first, -1, -1, -1);
						break;
					}

					case 70: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(124, first, -1, -1, -1);
						break;
					}

					case 71: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(129, first, -1, -1, -1);
						break;
					}

					case 72: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short third = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(134, first, second, third, -1);
						break;
					}

					case 73: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(135, first, -1, -1, -1);
						break;
					}

					case 74: {
						short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						short second = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

						pos += 2;
						executeCinematicCommand(136, first, second, -1, -1);
						break;
					}
				}
			}

			// The deltas are cleared first, so if the next keyframe does not begin with a move
			// opcode that matches the track type, nothing moves until it fires.
			Game.trackDeltaX[track] = 0;
			Game.trackDeltaY[track] = 0;

			Game.prevTrackPos[track] = Game.trackPos[track];

			// Once pos reaches trackEndOffset the track is marked finished with -1; the next call
			// returns true.
			if (pos >= Game.trackEndOffset[track]) {
				Game.trackPos[track] = -1;
			} else {
				// Per-frame step toward the position set by the next keyframe.
				Game.trackPos[track] = pos;
				int elapsed = Game.trackTimer[track];
				// pos now points at the next keyframe: its delay is at pos and pos+1, its count at
				// pos+2 and its first opcode at pos+3. Only that first command is checked for a
				// move target.
				short first = (short) ((Game.script[pos + 1] & 0xFF) << 8 | Game.script[pos] & 0xFF);

				switch (Game.trackTypes[track]) {

					case 1:
						// The targets repeat the arithmetic of opcodes 11 and 12 (adding 33 to y,
						// or moving from centre to corner), so the steps end exactly where the
						// keyframe will place the layer. With elapsed 10 and next delay 30, the
						// distance is divided over 20 frames.
						if (Game.script[pos + 3] == 11) {
							short second = (short) ((Game.script[pos + 4 + 1] & 0xFF) << 8 | Game.script[pos + 4] & 0xFF);

							// x here holds the y operand plus 33, the same y that opcode 11 will
							// set.
							int x = (short) ((Game.script[pos + 6 + 1] & 0xFF) << 8 | Game.script[pos + 6] & 0xFF) + 33;

							Game.trackDeltaX[track] = Game.divide(Game.toFixed(second - TileMap.getLayerX(1)), Game.toFixed(first - elapsed));
							Game.trackDeltaY[track] = Game.divide(Game.toFixed(x - TileMap.getLayerY(1)), Game.toFixed(first - elapsed));
							break;
						}

						if (Game.script[pos + 3] == 12) {
							int x = (short) ((Game.script[pos + 4 + 1] & 0xFF) << 8 | Game.script[pos + 4] & 0xFF) - Game.screenWidth / 2;

							int y = (short) ((Game.script[pos + 6 + 1] & 0xFF) << 8 | Game.script[pos + 6] & 0xFF) - Game.screenHeight / 2;

							Game.trackDeltaX[track] = Game.divide(Game.toFixed(x - TileMap.getLayerX(1)), Game.toFixed(first - elapsed));
							Game.trackDeltaY[track] = Game.divide(Game.toFixed(y - TileMap.getLayerY(1)), Game.toFixed(first - elapsed));
						}

						break;

					case 2:
						if (Game.script[pos + 3] == 21) {
							short second = (short) ((Game.script[pos + 4 + 1] & 0xFF) << 8 | Game.script[pos + 4] & 0xFF);

							short third = (short) ((Game.script[pos + 6 + 1] & 0xFF) << 8 | Game.script[pos + 6] & 0xFF);

							// Object tracks aim at the coordinates of the next opcode 21, measured
							// from the object's current fixed-point position.
							Game.trackDeltaX[track] = Game.divide(Game.subtract(Game.toFixed(second), Game.objectTracks[track].posX), Game.toFixed(first - elapsed));

							Game.trackDeltaY[track] = Game.divide(Game.subtract(Game.toFixed(third), Game.objectTracks[track].posY), Game.toFixed(first - elapsed));
						}

						break;

					case 3:
						if (Game.script[pos + 3] == 41) {
							short second = (short) ((Game.script[pos + 4 + 1] & 0xFF) << 8 | Game.script[pos + 4] & 0xFF);

							short third = (short) ((Game.script[pos + 6 + 1] & 0xFF) << 8 | Game.script[pos + 6] & 0xFF);

							// Secondary tracks do the same with the next opcode 41.
							Game.trackDeltaX[track] = Game.divide(Game.subtract(Game.toFixed(second), Game.secondaryObjects[track].posX), Game.toFixed(first - elapsed));

							Game.trackDeltaY[track] = Game.divide(Game.subtract(Game.toFixed(third), Game.secondaryObjects[track].posY), Game.toFixed(first - elapsed));
						}

						break;
				}
			}
		} else if ((Game.trackFlags[track] & 1) != 0) {
			switch (Game.trackTypes[track]) {
				case 1:
					// The camera is rebuilt from the layer's whole-pixel position every frame, so
					// any part of the step that toPixels drops is not carried over to the next
					// frame.
					Game.camera.posX = Game.toFixed(TileMap.getLayerX(1)) + Game.trackDeltaX[track];

					Game.camera.posY = Game.toFixed(TileMap.getLayerY(1)) + Game.trackDeltaY[track];

					TileMap.setLayerPosition(1, Game.toPixels(Game.camera.posX), Game.toPixels(Game.camera.posY));

					Game.camera.posX = Game.toFixed(TileMap.getLayerX(1));
					Game.camera.posY = Game.toFixed(TileMap.getLayerY(1));
					SpriteManager.updateSprites();
					Game.spriteDirty = true;
					break;

				case 2:
					if (Game.objectTracks[track] != null) {
						Game.objectTracks[track].posX += Game.trackDeltaX[track];
						Game.objectTracks[track].posY += Game.trackDeltaY[track];
						Game.objectTracks[track].updateScreenPosition();
					}
					break;

				case 3:
					Game.secondaryObjects[track].posX += Game.trackDeltaX[track];
					Game.secondaryObjects[track].posY += Game.trackDeltaY[track];
					break;
			}
		}

		// A track that finishes during this call still returns false here.
		return false;
	}

	static void setGameMode(int mode) {
		// returnMode records the previous mode only when the mode changes and the new mode is not
		// 3. Going from 2 to 0 sets returnMode to 2, and a second call with 0 leaves it unchanged.
		if (mode != 3 && Game.playState != mode) {
			Game.returnMode = Game.playState;
		}

		switch (mode) {

			case 0:
				Game.flushLog();
				break;

			case 2:
				Game.camera.sendEvent(22, -1);
				break;
		}

		Game.playState = mode;
	}

	static void sendObjectCommand(int objectId, int value1, int value2, int value3) {
		GameObject obj;

		// An id with no matching sprite is ignored.
		if ((obj = SpriteManager.findSprite(objectId)) != null) {
			obj.sendEvent(value1, value2);
		}
	}

	/**
	 * Runs once per frame to follow cameraTarget. It computes a fixed-point target in which << 8
	 * turns pixels into positions and 0x2100 is 33 pixels. It then adds the player's height, jump
	 * and facing look-ahead, clamps to the active zone or the level limits, moves the camera,
	 * pushes it out of blocking objects and writes the result to layer 1.
	 */
	static void updateCamera() {
		boolean moveAgain = false;

		if (Game.cameraTarget == null) {
			return;
		}

		if (!Game.cameraEnabled) {
			return;
		}

		int cameraX = Game.subtract(Game.cameraTarget.posX, Game.targetOffsetX);
		int cameraY = Game.subtract(Game.cameraTarget.posY, Game.targetOffsetY) + 0x2100;

		if (Game.cameraTarget == Game.player) {
			cameraY = Game.subtract(cameraY - Game.cameraTarget.height, CameraSettings.cameraOffsetY) + 0x2100;

			// While the player is high up in a rising jump (outside states 99 and 101), the camera
			// gets a vertical boost, and moveAgain requests a second move after the collision pass.
			if (Game.player.height > 0xB400 && Game.player.state != 99 && Game.player.state != 101 && !GameObject.jumping && Game.player.velocityY < 0) {
				cameraY += CameraSettings.jumpBoost;

				moveAgain = true;
				Game.flushLog();
			}

			if (Game.player.state != 101 && !Game.player.inCinematic) {

				if (Game.player.facing != Game.lastFacing) {
					// A change of facing only turns the camera after facingTimer, starting at 300,
					// has counted down by frameDelta. This stops quick turns from swinging the
					// view.
					if (Game.facingTimer > 0) {
						Game.facingTimer -= Game.frameDelta;
						Game.facingChanged = true;
					} else {
						Game.lastFacing = Game.player.facing;
						Game.facingChanged = false;
					}
				} else {
					Game.facingTimer = 300;
					Game.facingChanged = false;
				}

				// While the facing timer is still running, lookAheadX keeps its old value, so the
				// camera holds its side until the turn is confirmed.
				if (!Game.facingChanged) {
					if (Game.lastFacing == 1) {
						Game.lookAheadX = Game.add(cameraX, CameraSettings.lookAhead);
					} else {
						Game.lookAheadX = Game.subtract(cameraX, CameraSettings.lookAhead);
					}
				}

				// In every state other than 101, and outside cinematics, the player's x is
				// replaced by the look-ahead position.
				cameraX = Game.lookAheadX;
			}
		}

		// Only one branch of this chain applies, and an active zone takes priority. bounds holds
		// left, top, right and bottom in fixed point. With a screen 240 wide, cameraX can reach at
		// most bounds[2] - 0xF000.
		if (Game.activeZoneId != -1) {
			GameObject zone;

			if ((zone = SpriteManager.findSprite(Game.activeZoneId)) != null) {

				if (cameraX < zone.bounds[0]) {
					cameraX = zone.bounds[0];
				}

				if (cameraX + (Game.screenWidth << 8) > zone.bounds[2]) {
					cameraX = zone.bounds[2] - (Game.screenWidth << 8);
				}

				// The top edge is enforced only when the zone's top is above 2560.
				if (cameraY < zone.bounds[1] + 0x2100 && zone.bounds[1] > 2560) {
					cameraY = zone.bounds[1] + 0x2100;
				}

				if (cameraY + (Game.screenHeight << 8) > zone.bounds[3] + 0x2100) {
					cameraY = zone.bounds[3] - (Game.screenHeight << 8) + 0x2100;
				}
			}

		} else if (GameObject.activePlayer != null && Game.player.state != 2) {
			cameraX = GameObject.activePlayer.posX;

		} else if (Game.limitRight && cameraX < Game.leftLimit) {
			cameraX = Game.leftLimit;

		} else if (!Game.limitRight && cameraX > Game.rightLimit - (15 << 12)) {
			cameraX = Game.rightLimit - (15 << 12);
		}

		// Player state 84 uses the default camera setting; every other case uses the close one.
		if (Game.player != null && Game.player.state == 84) {
			Game.camera.moveCamera(cameraX, cameraY, CameraSettings.defaultCamera);
		} else {
			Game.camera.moveCamera(cameraX, cameraY, CameraSettings.closeCamera);
		}

		// Blockers in spriteLists[6] that overlap the 240 by 320 pixel view push the camera out. A
		// wide blocker pushes vertically: below it if its top lies in the upper 160 pixels of the
		// view, otherwise above it. A tall blocker pushes horizontally against the view's centre
		// line in the same way. Later blockers can override earlier pushes.
		for (GameObject bounds = GameObject.spriteLists[6]; bounds != null; bounds = bounds.next) {
			if (!bounds.inCinematic && !bounds.ignoreCollision && bounds.bounds[0] < Game.camera.posX + (15 << 12) && bounds.bounds[2] > Game.camera.posX && bounds.bounds[1] < Game.camera.posY + (20 << 12) && bounds.bounds[3] > Game.camera.posY) {

				if (bounds.bounds[2] - bounds.bounds[0] > bounds.bounds[3] - bounds.bounds[1]) {
					if (bounds.bounds[1] < Game.camera.posY + (10 << 12)) {
						Game.camera.posY = bounds.bounds[3];
						continue;
					}

					Game.camera.posY = bounds.bounds[1] - (20 << 12);
					continue;
				}

				if (bounds.bounds[0] < Game.camera.posX + (15 << 12) / 2) {
					Game.camera.posX = bounds.bounds[2];
					continue;
				}

				Game.camera.posX = bounds.bounds[0] - (15 << 12);
			}
		}

		// The second move runs after the blocker pass, so during a boosted jump the camera is
		// pulled toward the target twice this frame.
		if (moveAgain) {
			Game.camera.moveCamera(cameraX, cameraY, CameraSettings.closeCamera);
		}

		// savedCameraX keeps the layer x from before this frame's update; >> 8 then turns the
		// fixed-point camera position back into pixels.
		Game.savedCameraX = TileMap.getLayerX(1);
		TileMap.setLayerPosition(1, Game.camera.posX >> 8, Game.camera.posY >> 8);
	}

	/**
	 * Central command interpreter for keyframe opcodes, conditions and scripted events. Unused
	 * parameters are passed as -1. A command number with no case, and a case that ends in break,
	 * does nothing more. Commands 108 and 110 call back into this method with their arguments
	 * shifted down one place.
	 */
	static void executeCinematicCommand(int cmd, int p1, int p2, int p3, int p4) {
		switch (cmd) {

			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 10:
			case 11:
			case 12:
				// For these commands the command number itself is the event sent to object p1.
				sendObjectCommand(p1, cmd, -1, -1);
				break;

			// p1 selects how p2 starts. 0 is a regular cinematic, skippable when p3 > 0, which
			// also sets skipFrames. 1 and 2 are background cinematics, played once or looped. 1000
			// and above is skippable with skipFrames = p1 % 1000, so 1045 gives 45. Any other p1
			// only clears skipMode.
			case 100:
				Game.flushLog();
				Game.skipMode = false;

				if (p1 == 0) {
					new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(p2);

					Game.flushLog();
					if (p3 > 0) {
						Game.skipFrames = p3;
					}

					// The menu is opened even when startCinematic fails to find the id.
					startCinematic(p2, (p3 > 0));
					Game.openMenu();
					return;
				}

				if (p1 == 1) {
					new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ").append(p2);

					Game.flushLog();
					startBackgroundCinematic(p2, false);
					return;
				}

				if (p1 == 2) {
					new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ").append(p2);

					Game.flushLog();
					startBackgroundCinematic(p2, true);
					return;
				}

				if (p1 >= 1000) {
					new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ").append(p2);

					Game.flushLog();
					Game.skipFrames = p1 % 1000;
					startCinematic(p2, true);
					Game.openMenu();
					return;
				}

				break;

			case 101:
				new StringBuffer().append("Hey Stop Cinematic ID ").append(p1).append(" cmd ").append(p2);
				Game.flushLog();
				CinematicPlayer.stopCinematic(p1, p2);
				return;

			case 102:
				new StringBuffer().append("Stop Cinematic when its finished running ID ").append(p1);
				Game.flushLog();
				Game.stopWhenFinished(p1);
				return;

			case 103:
				new StringBuffer().append("INIT CONDITION MODE ").append(p1);
				Game.flushLog();
				// Mode 0 starts an AND chain, so the result begins true and any failed test makes
				// it false. Mode 1 starts an OR chain, so the result begins false and any passing
				// test makes it true. Any other p1 leaves both fields unchanged.
				switch (p1) {

					case 0:
						Game.conditionResult = true;
						Game.conditionMode = false;
						return;

					case 1:
						Game.conditionResult = false;
						Game.conditionMode = true;
						return;
				}
				break;

			case 104:
				// p1 chooses the source of condition value 1. Values below 2, negatives included,
				// are stored as literals; 2 stores p2; 3 stores the current result as 1 or 0; 4
				// reads saveBuffer[p2]; 5 reads pendingValues[p2]; values above 5 change nothing.
				if (p1 < 2) {
					new StringBuffer().append("Set false/true Condition Value 1 = ").append(p1);
					Game.flushLog();

					Game.conditionValue1 = p1;
					return;
				}
				if (p1 == 2) {
					new StringBuffer().append("Set variable Condition Value 1 = ").append(p2);
					Game.flushLog();

					Game.conditionValue1 = p2;
					return;
				}
				if (p1 == 3) {
					if (Game.conditionResult) {
						Game.flushLog();

						Game.conditionValue1 = 1;
						return;
					}
					Game.flushLog();

					Game.conditionValue1 = 0;
					return;
				}
				if (p1 == 4) {
					new StringBuffer().append(p2).append(" Set data Condition Value 1 = ").append(Game.saveBuffer[p2]);
					Game.flushLog();

					Game.conditionValue1 = Game.saveBuffer[p2];
					return;
				}
				if (p1 == 5) {
					new StringBuffer().append("Set temp Condition Value 1 = ").append(Game.pendingValues[p2]);
					Game.flushLog();

					Game.conditionValue1 = Game.pendingValues[p2];
					return;
				}
				if (p1 > 5) {
					Game.flushLog();
					return;
				}

				break;

			case 105:
				// Same sources as command 104, written to condition value 2.
				if (p1 < 2) {
					new StringBuffer().append("Set false/true Condition Value 2 = ").append(p1);
					Game.flushLog();

					Game.conditionValue2 = p1;
					return;
				}
				if (p1 == 2) {
					new StringBuffer().append("Set variable Condition Value 2 = ").append(p2);
					Game.flushLog();

					Game.conditionValue2 = p2;
					return;
				}
				if (p1 == 3) {
					if (Game.conditionResult) {
						Game.flushLog();

						Game.conditionValue2 = 1;
						return;
					}
					Game.flushLog();

					Game.conditionValue2 = 0;
					return;
				}
				if (p1 == 4) {
					new StringBuffer().append("Set data Condition Value 2 = ").append(Game.saveBuffer[p2]);
					Game.flushLog();

					Game.conditionValue2 = Game.saveBuffer[p2];
					return;
				}
				if (p1 == 5) {
					new StringBuffer().append("Set temp Condition Value 2 = ").append(Game.pendingValues[p2]);
					Game.flushLog();

					Game.conditionValue2 = Game.pendingValues[p2];
					return;
				}
				if (p1 > 5) {
					Game.flushLog();
					return;
				}

				break;

			case 106:
				// With conditionMode set, comparisons combine with OR; otherwise with AND.
				switch (p1) {

					// Operators 0 to 5 are ==, !=, <, >, >= and <=. In OR mode with result false,
					// values 3 and 5 under operator 2 set it true, and a later failing test leaves
					// it true. In AND mode a false result stays false until command 103 starts a
					// new chain.
					case 0:
						if (Game.conditionMode) {
							if (Game.conditionValue1 == Game.conditionValue2) {
								Game.conditionResult = true;
							}
							break;
						}
						if (Game.conditionValue1 == Game.conditionValue2 && Game.conditionResult) {
							Game.conditionResult = true;
						} else {
							Game.conditionResult = false;
						}
						break;

					case 1:
						if (Game.conditionMode) {
							if (Game.conditionValue1 != Game.conditionValue2) {
								Game.conditionResult = true;
							}
							break;
						}
						if (Game.conditionValue1 != Game.conditionValue2 && Game.conditionResult) {
							Game.conditionResult = true;
						} else {
							Game.conditionResult = false;
						}
						break;

					case 2:
						if (Game.conditionMode) {
							if (Game.conditionValue1 < Game.conditionValue2) {
								Game.conditionResult = true;
							}
							break;
						}
						if (Game.conditionValue1 < Game.conditionValue2 && Game.conditionResult) {
							Game.conditionResult = true;
						} else {
							Game.conditionResult = false;
						}
						break;

					case 3:
						if (Game.conditionMode) {
							if (Game.conditionValue1 > Game.conditionValue2) {
								Game.conditionResult = true;
							}
							break;
						}
						if (Game.conditionValue1 > Game.conditionValue2 && Game.conditionResult) {
							Game.conditionResult = true;
						} else {
							Game.conditionResult = false;
						}
						break;

					case 4:
						if (Game.conditionMode) {
							if (Game.conditionValue1 >= Game.conditionValue2) {
								Game.conditionResult = true;
							}
							break;
						}
						if (Game.conditionValue1 >= Game.conditionValue2 && Game.conditionResult) {
							Game.conditionResult = true;
						} else {
							Game.conditionResult = false;
						}
						break;

					case 5:
						if (Game.conditionMode) {
							if (Game.conditionValue1 <= Game.conditionValue2) {
								Game.conditionResult = true;
							}
							break;
						}
						if (Game.conditionValue1 <= Game.conditionValue2 && Game.conditionResult) {
							Game.conditionResult = true;
						} else {
							Game.conditionResult = false;
						}
						break;
				}

				new StringBuffer().append("New Condition Result = ").append(Game.conditionResult);
				Game.flushLog();
				return;

			// Same start modes as command 100, but only while conditionResult is true. Mode 0 here
			// is never skippable, and no menu is opened.
			case 107:
				if (Game.conditionResult) {
					Game.flushLog();

					if (p1 == 0) {

						new StringBuffer().append("Conditions Regular Cinematic Id = ").append(p2);
						Game.flushLog();
						startCinematic(p2, false);
						return;
					}
					if (p1 == 1) {

						new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(p2);
						Game.flushLog();
						startBackgroundCinematic(p2, false);
						return;
					}
					if (p1 == 2) {

						new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(p2);
						Game.flushLog();
						startBackgroundCinematic(p2, true);
						return;
					}
					if (p1 >= 1000) {

						new StringBuffer().append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(p2);
						Game.flushLog();
						Game.skipFrames = p1 % 1000;
						startCinematic(p2, true);
						return;
					}
				}
				break;

			case 108:
				if (Game.conditionResult) {
					// p1 becomes the command number: the arguments (20, 7, -1, -1) send event 20
					// to object 7 when the result is true.
					executeCinematicCommand(p1, p2, p3, p4, -1);
					return;
				}
				break;
			// Mirror of command 107, taken when conditionResult is false.
			case 109:
				if (!Game.conditionResult) {
					Game.flushLog();

					if (p1 == 0) {

						new StringBuffer().append("Conditions Regular Cinematic Id = ").append(p2);
						Game.flushLog();
						startCinematic(p2, false);
						return;
					}
					if (p1 == 1) {

						new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(p2);
						Game.flushLog();
						startBackgroundCinematic(p2, false);
						return;
					}
					if (p1 == 2) {

						new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(p2);
						Game.flushLog();
						startBackgroundCinematic(p2, true);
						return;
					}
					if (p1 >= 1000) {

						new StringBuffer().append("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(p2);
						Game.flushLog();
						Game.skipFrames = p1 % 1000;
						startCinematic(p2, true);
						return;
					}
				}
				break;

			case 110:
				if (!Game.conditionResult) {
					executeCinematicCommand(p1, p2, p3, p4, -1);
					return;
				}
				break;

			// The text index is 101 + p1 % 1000, so p1 1003 shows text 104. The dialog flags and
			// timer are reset before showDialog, and mode 1 is entered afterwards, so returnMode
			// records the mode the dialog interrupted.
			case 111: {
				new StringBuffer().append("================EVENT_DIALOG=====================: ").append(p1);
				Game.flushLog();

				Game.getText(101 + p1 % 1000);
				Game.flushLog();

				Game.dialogActive = false;
				Game.dialogPending = false;
				Game.dialogTimer = 0;

				Game.showDialog(Game.getText(101 + p1 % 1000), p2);
				setGameMode(1);
				return;
			}

			case 112:
				return;

			// Centres layer 1 on object p1 using the same corner arithmetic as opcode 12, then
			// syncs the camera to the layer. A missing object leaves the view unchanged.
			case 113: {
				Game.flushLog();

				if (SpriteManager.findSprite(p1) == null) {

					Game.flushLog();
					return;
				}

				GameObject obj;

				if ((obj = SpriteManager.findSprite(p1)) != null) {
					int sx = Game.toPixels(obj.posX);
					int sy = Game.toPixels(obj.posY);

					TileMap.setLayerPosition(1, sx - Game.screenWidth / 2, sy - Game.screenHeight / 2);

					Game.camera.posX = Game.toFixed(TileMap.getLayerX(1));
					Game.camera.posY = Game.toFixed(TileMap.getLayerY(1));

					Game.selectedObject = null;
					return;
				}
				break;
			}

			// Queues the level change. It uses the same branch choice as the key sequence in
			// checkCheatSequence, except that the next level is found by SaveManager.findIndex(p1)
			// rather than by incrementing. It also saves the timer and clears pendingValues[0].
			case 114:
				new StringBuffer().append("Load next level called ").append(p1);
				Game.flushLog();
				new StringBuffer().append(" GetLevelIndex(param2) : ").append(SaveManager.findIndex(p1)).append(" gameRMSData[RMS.LAST_LEVEL] ").append(Game.saveBuffer[7]);
				Game.flushLog();
				Game.savedTimer = Game.timerSource;
				Game.pendingValues[0] = 0;
				Game.menus.setAnimation(10, 1);

				if (Game.currentLevel == Game.levelIds[6]) {
					Game.nextState = 2;
					if (Progress.check()) {
						Game.nextStateArg = 28;
					}

					Game.levelComplete = true;
					Game.completionType = 1;
				} else {
					if (Game.bonusUnlocked) {
						Game.nextState = 2;
						Game.nextStateArg = 8;
					} else {
						Game.nextState = 3;
						Game.saveBuffer[7] = (byte) SaveManager.findIndex(p1);
						Game.currentLevel = Game.saveBuffer[7];
						Game.nextStateArg = 15;
					}
				}
				ScriptLoader.setCurrentIndex(20);
				return;
			case 116:
				CinematicPlayer.playSound(p1, p2, false);
				return;
			// Attaches text index 101 + p1 % 1000 and argument p3 to object p2. beginCinematic
			// clears these for objects in spriteLists[1].
			case 118: {
				Game.flushLog();

				if (SpriteManager.findSprite(p2) == null) {
					Game.flushLog();
					return;
				}

				GameObject obj;
				(obj = SpriteManager.findSprite(p2)).cinematicId = 101 + p1 % 1000;
				obj.cinematicArg = p3;
				return;
			}
			// Writes temp slot pendingValues[p3]. Every value is cast to a byte, so 300 is stored
			// as 44. Modes 4 and 5 both copy another temp slot, p2, unlike command 104, where mode
			// 4 reads saveBuffer.
			case 119:
				if (p1 < 2) {
					new StringBuffer().append("Set false/true TEMP Value  = ").append(p1);
					Game.flushLog();

					Game.pendingValues[p3] = (byte) p1;
					return;
				}
				if (p1 == 2) {
					new StringBuffer().append("Set variable TEMP").append(p3).append("Value  = ").append(p2);
					Game.flushLog();

					Game.pendingValues[p3] = (byte) p2;
					return;
				}
				if (p1 == 3) {
					if (Game.conditionResult) {
						Game.flushLog();

						Game.pendingValues[p3] = 1;
						return;
					}
					Game.flushLog();

					Game.pendingValues[p3] = 0;
					return;
				}
				if (p1 == 4) {
					new StringBuffer().append("Set TEMP data TEMP Value = ").append(Game.pendingValues[p2]);
					Game.flushLog();

					Game.pendingValues[p3] = (byte) Game.pendingValues[p2];
					return;
				}
				if (p1 == 5) {
					new StringBuffer().append("Set TEMP data temp value = ").append(Game.pendingValues[p2]);
					Game.flushLog();

					Game.pendingValues[p3] = (byte) Game.pendingValues[p2];
					return;
				}
				break;

			// Ends the active battlezone. It may chain its cinematic, releases it, and clears
			// activeZoneId so updateCamera stops clamping to the zone.
			case 120: {
				new StringBuffer().append("Remove battlezone ").append(Game.activeZoneId);
				Game.flushLog();

				GameObject battlezone;

				if ((battlezone = Game.battlezone) != null) {

					// data[0] of -1 or 65535 means the battlezone has no follow-up cinematic;
					// otherwise its cinematic is started with data[1] as the start mode.
					if (battlezone.data[0] != -1 && battlezone.data[0] != 65535) {
						executeCinematicCommand(100, battlezone.data[1], battlezone.data[0], -1, -1);
					}

					battlezone.release();
				}
				Game.battlezone = null;
				Game.activeZoneId = -1;
				GameObject.battlezoneTimer = 0;
				return;
			}

			case 121:
				new StringBuffer().append("CALLING TRANSITION: ").append(p1);
				Game.flushLog();
				new StringBuffer().append("CALLING TRANSITION TIMER: ").append(p2);
				Game.flushLog();
				// A negative p2 keeps the previous transitionTimer; either way transitionCurrent
				// restarts from the timer.
				Game.transitionId = p1;

				if (p2 >= 0) {
					Game.transitionTimer = p2;
				}

				Game.transitionCurrent = Game.transitionTimer;
				return;
			case 122:
				// The spawn coordinates are pixels; << 8 converts them to fixed point.
				LevelObjects.spawnObject(p1, p2 << 8, p3 << 8);
				return;
			case 123: {
				GameObject.pendingObject = p1;
				return;
			}
			case 124:
				if (SpriteManager.findSprite(p1) == null) {
					Game.flushLog();
					return;
				}
				SpriteManager.findSprite(p1).setAnimState(1);
				return;
			// Moves object p1 onto ground p2 while keeping its offset from the top of its previous
			// ground. With an old top of 1000, a new top of 1600 and posY 1200, deltaY and
			// heightDelta are both 600. groundId 0 means there is no previous ground, so the new
			// ground is used as the base and deltaY is 0.
			case 125: {
				new StringBuffer().append("Setting ground, ").append(p1).append(" ").append(p2);
				Game.flushLog();

				if (SpriteManager.findSprite(p1) == null || SpriteManager.findSprite(p2) == null) {

					Game.flushLog();
					return;
				}

				GameObject obj = SpriteManager.findSprite(p1), groundObj = SpriteManager.findSprite(p2), baseGround;

				if (obj.groundId == 0) {

					baseGround = groundObj;

				} else {

					baseGround = SpriteManager.findSprite(obj.groundId);
				}

				int deltaY = groundObj.bounds[1] - baseGround.bounds[1];

				int offsetY = obj.posY - baseGround.bounds[1];

				int newY = groundObj.bounds[1] + offsetY;

				int heightDelta = newY - obj.posY;

				// groundId is updated only after both grounds have been read, because baseGround
				// depends on the old value.
				obj.groundId = groundObj.id;

				if (obj.type == 5 && obj.state == 84) {

					new StringBuffer().append(groundObj.id).append(" Set Y = ").append(newY >> 8).append(" Height = ").append(heightDelta >> 8);
					Game.flushLog();

					// For a type 5 object in state 84, a rise (negative heightDelta) is added to
					// height, while a drop replaces height, and cameraAnchor's height follows the
					// same delta.
					obj.posY += deltaY;

					if (heightDelta < 0) {

						obj.height += heightDelta;

					} else {

						obj.height = heightDelta;
					}

				} else {

					obj.posY += deltaY;
					obj.height += deltaY;
				}

				if (obj.type == 5 && obj.state == 84) {
					GameObject.cameraAnchor.height += heightDelta;
				}

				new StringBuffer().append("Y = ").append(obj.posY >> 8).append("  Min : ").append(groundObj.data[1] >> 8).append("  max: ").append(groundObj.data[2] >> 8);

				Game.flushLog();

				// data[1] and data[2] act as min and max Y for the ground only when they
				// are non-zero.
				if (groundObj.data[1] != 0 && obj.posY < groundObj.data[1]) {

					new StringBuffer().append("Spidermans Y is too low! (Y = ").append(obj.posY).append("   Min : ").append(groundObj.data[1]);

					Game.flushLog();
					obj.posY = groundObj.data[1];
				}

				if (groundObj.data[2] != 0 && obj.posY > groundObj.data[2]) {

					new StringBuffer().append("Spidermans Y is too high! (Y = ").append(obj.posY).append("   Max : ").append(groundObj.data[2]);

					Game.flushLog();
					obj.posY = groundObj.data[2];
				}

				GameObject.currentGround = groundObj;
				return;
			}
			case 126: {
				GameObject obj;
				if ((obj = SpriteManager.findSprite(p1)) != null && obj.type == 4) {
					obj.data[13] = p2;
					return;
				}
				break;
			}
			// Opens the choice prompt for p1 from 0 to 9, keeping p1 and p2 in menuParams. The
			// prompt animation is created on first use and reused after that. The player is held
			// in cinematic mode until command 128 closes the prompt.
			case 127:
				if (p1 >= 0 && p1 <= 9) {
					Game.menuActive = true;

					Game.flushLog();
					Game.respawn = false;
					Game.menuParams[0] = p1;

					Game.menuParams[1] = p2;
					Game.menuSelection = -1;

					if (Game.promptAnim == null) {
						Game.promptAnim = new Animation(GameObject.spriteImages[43], 120, 60);
					}

					Game.promptAnim.setAnimation(10, -1);
					Game.player.inCinematic = true;
					Game.menuTimer = 3;
					return;
				}
				Game.flushLog();
				return;
			// Closes the prompt and first ends any foreground cinematic, so the answer cinematic
			// p1 (respawn chosen) or p2 starts from a clean state. A pause of 1500 follows.
			case 128:
				Game.player.inCinematic = false;
				Game.menuActive = false;

				Game.flushLog();

				if (Game.playState == 2) {
					resetCinematicState();

					stopCinematics();
				}

				if (Game.respawn) {
					executeCinematicCommand(100, 0, p1, -1, -1);
					Game.respawn = false;
					GameRules.repeatAnimStep(Game.player, 1, true);

				} else {
					executeCinematicCommand(100, 0, p2, -1, -1);

					// This path needs activeTrigger to be set; it is cleared afterwards either way.
					GameObject.activeTrigger.flags &= 0xFFFFBFFF;
				}

				Game.pauseTimer = 1500;
				GameObject.activeTrigger = null;
				return;

			case 129: {
				new StringBuffer().append("Setting ground, ").append(p1);

				Game.flushLog();

				if (SpriteManager.findSprite(p1) == null) {
					Game.flushLog();
					return;
				}

				// Unlike command 125, the player is placed on this ground with height 0 and no
				// position adjustment.
				GameObject ground = SpriteManager.findSprite(p1);

				Game.player.height = 0;

				GameObject.currentGround = ground;

				Game.player.groundId = ground.id;
				return;
			}
			// Sets up the spin. The player drops back by its height, cameraAnchor is placed 140
			// pixels ahead in the facing direction and 40 pixels up, and spinTarget is the anchor
			// distance in pixels.
			case 130: {
				Game.flagH = !Game.flagH;
				Game.player.posY -= Game.player.height;

				GameObject player = Game.player;

				int dir = 1;

				if (player.facing == 0) {
					dir = -1;
				}

				// The shift applies after the multiply, so facing 0 gives -140 << 8, which is
				// -35840.
				GameObject.cameraAnchor.posX = player.posX + (dir * 140 << 8);

				GameObject.spinSpeed *= dir;

				GameObject.cameraAnchor.posY = -(40 << 8);

				GameObject.spinTarget = GameRules.approxDistance(player.posX, player.posY, GameObject.cameraAnchor.posX, GameObject.cameraAnchor.posY) >> 8;

				// The multiply runs before >> 8: if computeAngle returned 128, the result would be
				// -46080 >> 8, which is -180.
				GameObject.spinAngle = -360 * Game.computeAngle(player.posX - GameObject.cameraAnchor.posX, GameObject.cameraAnchor.posY - player.posY) >> 8;

				GameObject.spinSpeed = (GameObject.spinRadius << 8) * dir;

				GameObject.spinFlag = true;

				GameObject.spinToggle = !GameObject.spinToggle;

				GameObject.spinPhase = 2;
				return;
			}

			case 131:
				// Each call flips ghostMode. Turning it on puts the player in state 101, the state
				// updateCamera treats specially. Turning it off resets height and animation state.
				if (Game.ghostMode = !Game.ghostMode) {
					Game.player.setState(101);
					return;
				}
				Game.player.height = 0;
				Game.player.setAnimState(0);
				return;
			case 132:
				// p2 1 forces the drawing off whatever the toggle gave. The target is looked up
				// only when the drawing ends up on. The sound plays either way.
				Game.webDraw = !Game.webDraw;

				if (p2 == 1) {
					Game.webDraw = false;
				}
				if (Game.webDraw) {
					Game.webDrawTarget = SpriteManager.findSprite(p1);

				} else {
					Game.webDrawTarget = null;
				}

				CinematicPlayer.playSound(1, 25, false);

				new StringBuffer().append("EVENT EVENT.TOGGLE_WEBDRAW: webDrawBoolean = ").append(Game.webDraw);
				Game.flushLog();
				return;

			case 133:
				// Toggles pauseInput and resets timeoutFrames to 3000.
				Game.timeoutFrames = 3000;

				if (!(Game.pauseInput = !Game.pauseInput)) {
					return;
				}
				break;

			case 134:
				// Only fadeLevel is capped, at 255; color and speed are stored as given.
				Game.fadeLevel = p1;
				Game.fadeColor = p2;
				Game.fadeSpeed = p3;
				if (Game.fadeLevel > 255) {
					Game.fadeLevel = 255;
					return;
				}
				break;
			case 135:
				// walkTarget is assigned even when the lookup fails, and mode 5 is entered only
				// when it succeeds.
				if ((Game.walkTarget = SpriteManager.findSprite(p1)) != null) {
					setGameMode(5);
					return;
				}
				Game.flushLog();
				return;

			case 137: {
				// Damage is capped at health - 1: with health 5 and p1 9, 4 is dealt and
				// cinematicLocked is set. The respawn point and last ground are saved unless p2 is
				// 1.
				if (p1 >= Game.player.health) {
					p1 = Game.player.health - 1;
					GameObject.cinematicLocked = true;

					if (p2 != 1) {

						GameObject.respawnX = Game.player.posX;
						GameObject.respawnY = Game.player.posY;

						GameObject.lastGround = GameObject.currentGround;
					}
				}

				// p2 4 routes through applyDamage; any other value uses loseHealth. p2 1 also adds
				// a bounce, and moveTimer is set in every case.
				if (p2 == 4) {
					Game.player.applyDamage(p1, 0, 0, true);
				} else {
					Game.flushLog();
					Game.player.loseHealth(p1);
				}

				if (p2 == 1) {
					Game.player.bounceTimer = 200;
				}

				Game.player.moveTimer = 500;
				return;
			}

			case 139:
				// A request that matches the current limitRight state returns early and does not
				// recompute the limits.
				if (p1 == 0 && Game.limitRight || !Game.limitRight && p1 == 1) {

					Game.flushLog();
					return;
				}
				if (p1 == 0) {

					Game.limitRight = true;

				} else if (p1 == 1) {

					Game.limitRight = false;

					new StringBuffer().append("Setting rightX : ").append(Game.rightLimit >> 8).append("  spideyX = ").append(Game.player.posX >> 8);
					Game.flushLog();
				}
				// A layer 50 tiles wide with a TILE of 16 gives rightLimit 800 << 8, which is
				// 204800.
				Game.leftLimit = 0;

				// The right limit is the layer width times the tile size, in 8-bit fixed point.
				Game.rightLimit = TileMap.getLayerWidth(1) * TileMap.TILE << 8;
				return;

			case 140:
				Game.timeoutFrames = 3000;

				Game.timeoutLimit = 3000;

				// lockInput follows p1 == 1, and both timeout counters reset to 3000.
				if (!(Game.lockInput = (p1 == 1))) {
					return;
				}
				break;

			case 141:
				if (p1 == 1) {
					Game.freezeEnemies = true;
					return;
				}
				Game.freezeEnemies = false;
				return;
			case 142: {
				GameObject obj;
				if ((obj = SpriteManager.findSprite(p1)) != null) {
					new StringBuffer().append("removing ").append(obj);
					Game.flushLog();

					// A type of -1 marks the object; the sprite itself is not removed here.
					obj.type = -1;
					return;
				}
				new StringBuffer().append("Enemy : ").append(p1).append(" does not exist. But..at least the game didnt crash, right?");
				Game.flushLog();
				return;
			}

			case 143:
				Game.player.height = 0;
				return;
			case 145:
				// p1 0 releases both input flags; any other value becomes the timeout frame count.
				if (p1 == 0) {
					Game.lockInput = false;
					Game.pauseInput = false;
					return;
				}
				Game.timeoutFrames = p1;
				return;
			case 146:
				return;

			case 147:
				return;

			case 148: {
				new StringBuffer().append("Disable/enable ground: param2: ").append(p1).append(" pram3:").append(p2);
				Game.flushLog();

				GameObject obj;
				if ((obj = SpriteManager.findSprite(p1)) == null || obj.type != 19) {

					new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(p1).append(" is null or not a ground marker object");

					Game.flushLog();
					return;
				}

				new StringBuffer().append("ground : ").append(obj.id).append(" disabled? ").append((p2 == 0));
				Game.flushLog();
				// Only objects of type 19 are accepted; p2 0 disables the ground and any other
				// value enables it.
				obj.groundDisabled = (p2 == 0);
				return;
			}
			case 149:
				// stepDelay is taken from the current frame time.
				GameObject.stepDelay = Game.frameDelta;

				// stepDelay outside 40..80 falls back to 60.
				if (GameObject.stepDelay < 40 || GameObject.stepDelay > 80) {
					GameObject.stepDelay = 60;
				}

				Game.flushLog();
				LevelObjects.spawnFromData(new int[] { -11, 0, 0, 0 });

				setGameMode(6);
				return;

			case 150:
				// Command 150 is an alias of 114 that passes the level id through p1.
				executeCinematicCommand(114, p1, p2, -1, -1);
				return;
			case 151: {
				GameObject obj;
				// Only objects of type 8 are activated.
				if ((obj = SpriteManager.findSprite(p1)) != null && obj.type == 8) {
					obj.activate();
					return;
				}
				Game.flushLog();
				return;
			}
			case 152:
				GameObject.levelNumber++;

				new StringBuffer().append("Level = ").append(GameObject.levelNumber);
				Game.flushLog();
				return;
			case 153:
				Game.gameLevel = p1;
				return;
			case 154:
				Game.player.facing = p1;
				return;
			case 155: {
				GameObject obj;
				if ((obj = SpriteManager.findSprite(p1)) != null) {
					// p2 0 hides the shadow and any other value shows it.
					obj.shadowHidden = (p2 == 0);

					new StringBuffer().append("Hide Shadow = ").append(obj.shadowHidden);
					Game.flushLog();
					return;
				}
				break;
			}
			case 156: {
				GameObject obj;
				// Only a type 31 object with health left is switched to anim state 125.
				if ((obj = SpriteManager.findSprite(p1)) != null && obj.type == 31 && obj.health > 0) {
					new StringBuffer().append("Setting ").append(p1).append(" to leave");
					Game.flushLog();
					obj.setAnimState(125);
					return;
				}
				new StringBuffer().append("Object ").append(p1).append(" is null or not a drone!");
				Game.flushLog();
				return;
			}

			case 157:
				if (p1 == 1) {

					// forceValue is stored only when p1 is 1; any other p1 clears forceMode and
					// keeps the old value.
					GameObject.forceMode = true;
					GameObject.forceValue = p2;
					return;
				}
				GameObject.forceMode = false;
				return;

			case 158:
				// Releases the object p1 found in list 3. Unlike command 120, this leaves
				// activeZoneId and Game.battlezone unchanged.
				if (GameObject.findInList(p1, 3) != null) {
					GameObject.findInList(p1, 3).release();
					return;
				}
				new StringBuffer().append(p1).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
				Game.flushLog();
				return;
		}
	}
}

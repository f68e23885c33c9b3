import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: the main loop, the states, painting and key events.
 * States: 0 start, 2 main menu, 4 level load, 11 play, 20 between levels and at the end.
 */
public final class Game extends GameCanvas implements Runnable {
    static final int FRAME_MS = 50;
    static boolean running;
    static int stateTime;
    static GameMIDlet midlet;

    Game(GameMIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Clamped to 1..100 ms, so a long stall advances timers by at most two frames and a
            // frame never counts as zero time.
            frameDelta = (int) Math.min(100, Math.max(1, now - last));
            last = now;
            timerSource = now;
            latchKeys();
            step();
            repaint();
            serviceRepaints();
            // Sleeps out the rest of the 50 ms frame, but always at least 5 ms, so the key thread
            // gets to run even when a frame overruns.
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame of the current state. */
    static void step() {
        frameCounter++;
        stateTime += frameDelta;
        // A state change lands at the start of a frame, and that state's time restarts from zero.
        if (stateChangePending) {
            stateChangePending = false;
            state = pendingState;
            stateTime = 0;
            // Entering the menu drops the last level and rebuilds the menu entries from the save.
            if (state == 2) {
                resetLevelData();
                menuActive = false;
                loadMenuLayout();
            } else if (state == 20) {
                SaveManager.saveData();
            }
        }
        // The cheat sequences advance only in frames where a key went down.
        if (keyThisFrame != -1) {
            CinematicEngine.checkCheatSequence();
        }
        switch (state) {
            case 0:
                CinematicEngine.loadRecordStore();
                ScriptLoader.initMenus();
                SoundPlayer.initialize(0);
                SoundPlayer.loadAll();
                // Set directly, not through pendingState, so the menu entry work at the top of
                // step is not run here.
                state = 2;
                break;
            case 2:
                updateMainMenu();
                break;
            case 4:
                loadLevel(currentLevel);
                break;
            case 11:
                // && binds tighter than ||: the pause menu runs while it is open, or when the left
                // softkey is pressed in free play (playState 0).
                if (menuActive && menuSelection >= 0 || isKeyPressed(6) && playState == 0) {
                    updatePauseMenu();
                } else {
                    updatePlay();
                }
                break;
            case 20:
                updateBetweenLevels();
                break;
        }
    }

    /**
     * Between levels the text nextStateArg names shows; then the next level loads (nextState 3)
     * or, at the end (nextState 2), the credits roll over the last level and the menu follows.
     */
    static void updateBetweenLevels() {
        // The between-levels text stays up for at least 1.5 s.
        if (stateTime < 1500) {
            return;
        }
        if (nextState == 3) {
            ScriptLoader.setCurrentIndex(4);
            return;
        }
        refText = getText(90);
        refSizesDirty = true;
        CinematicEngine.executeCinematicCommand(149, -1, -1, -1, -1);
        // Set directly: the credits roll in play state over the level that was just finished.
        state = 11;
    }

    /**
     * The pause menu: the left softkey opens it; up and down pick resume or main menu; fire
     * closes it, and main menu goes on to the main menu.
     */
    static void updatePauseMenu() {
        // First call opens the menu: sound stops and the cursor starts on resume.
        if (!menuActive) {
            SoundPlayer.stopPlayer();
            menuSelection = 0;
            menuAction = 2;
        } else if (isKeyPressed(1) || isKeyPressed(2) || isKeyPressed(8) || isKeyPressed(14)) {
            // Only two entries, so up or down flips between 0 and 1.
            menuSelection = 1 - menuSelection;
            menuAction = 2;
        } else if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(6)) {
            if (menuSelection == 1) {
                pendingAction = 2;
                hasPendingAction = true;
            }
            menuAction = 3;
        }
        ScriptLoader.updateMenuState(false);
        // Once the menu has closed, a waiting action takes over; otherwise play resumes with its
        // music.
        if (!menuActive && ScriptLoader.flushPendingAction()) {
            hasPendingAction = false;
        } else if (!menuActive) {
            CinematicPlayer.restartMusic();
        }
    }

    static void updateMainMenu() {
        if (isKeyPressed(1) || isKeyPressed(8)) {
            // Adding itemCount - 1 instead of subtracting 1 keeps the index non-negative: with 4
            // items, up from 0 gives 3.
            selectedIndex = (selectedIndex + itemCount - 1) % itemCount;
        } else if (isKeyPressed(2) || isKeyPressed(14)) {
            selectedIndex = (selectedIndex + 1) % itemCount;
        } else if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(6)) {
            // The mask keeps the low 28 bits, the label; the top four bits of an entry are not
            // part of it.
            selectMenuItem(items[selectedIndex] & 0xfffffff);
        }
        // Keeps the selection inside the visible window: with 3 rows, selecting 4 scrolls to
        // offset 2.
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex > scrollOffset + visibleRows - 1) {
            scrollOffset = selectedIndex - (visibleRows - 1);
        }
    }

    static void selectMenuItem(int label) {
        switch (label) {
            case 36:
                pendingLevel = 0;
                CinematicEngine.initCinematic();
                break;
            case 38:
                // Continue needs a save that has recorded a level.
                if (saveBuffer[35] != 0 && pendingLevel >= 0) {
                    CinematicEngine.initCinematic();
                }
                break;
            case 58:
                // Flips the sound flag and saves it; the sounds are then released and reloaded so
                // that only what isSoundUsed allows stays loaded.
                saveBuffer[37] = (byte) (saveBuffer[37] == 0 ? 1 : 0);
                SaveManager.saveData();
                SoundPlayer.stopPlayer();
                SoundPlayer.releaseUnused();
                SoundPlayer.loadAll();
                break;
            case 39:
                midlet.exit();
                break;
        }
    }

    static void initTextResources() {
        stringHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();
    }

    /** Drops every object, table and play flag of the last level. */
    static void resetLevelData() {
        for (int i = 0; i < 7; i++) {
            GameObject.spriteLists[i] = null;
        }
        LevelObjects.clearSpriteData();
        GameObject.cachedId = -1;
        GameObject.cachedSprite = null;
        GameObject.currentGround = null;
        GameObject.lastGround = null;
        GameObject.activeTrigger = null;
        GameObject.playerAtGate = false;
        promptAnim = null;
        player = null;
        battlezone = null;
        activeZoneId = -1;
        playerDying = false;
        playState = 0;
        returnMode = 0;
        activeDialog = -1;
        currentCinematic = -1;
        cinematicCount = 0;
        trackCount = 0;
        invincibilityTimer = 0;
        freezeEnemies = false;
    }

    static void initLevelTables() {
        GameObject.characterRequested = new boolean[4];
        GameObject.characterLoaded = new boolean[4];
        GameObject.characterUsage = new int[4];
        GameObject.spriteRequested = new boolean[46];
        GameObject.spriteLoaded = new boolean[46];
        GameObject.spriteIsMenu = new boolean[46];
        GameObject.frameCounts = new int[46];
        GameObject.spriteUsage = new int[46];
    }

    /** The chosen level is the one to load. */
    static void initAfterLoad() {
        currentLevel = pendingLevel;
    }

    /**
     * Loads level n from pack "/l" + n: objects, enemy templates, tile flags, tiles and
     * cinematics; then the character sprites (/2) and object images (/5) it asks for.
     */
    static void loadLevel(int n) {
        // The old level is dropped before the new tables are built.
        resetLevelData();
        initLevelTables();
        world = n;
        openPack("/l" + n);
        ScriptLoader.initTable(readPackEntry(0));
        ScriptLoader.loadScript(readPackEntry(1));
        ScriptLoader.expandNibbles(readPackEntry(2));
        TileMap.load(1, readPackEntry(3));
        CinematicPlayer.loadCinematics(readPackEntry(4));
        closePack();
        // Sized here, after the cinematics are read; resetLevelData left trackCount at 0.
        trackDeltaX = new int[trackCount];
        trackDeltaY = new int[trackCount];
        prevTrackPos = new int[trackCount];
        openPack("/2");
        for (int i = 0; i < 4; i++) {
            LevelObjects.loadCharacterSprite(i);
        }
        closePack();
        openPack("/5");
        // image 43 is the prompt of gates and of the choice
        GameObject.spriteRequested[43] = true;
        for (int i = 0; i < 46; i++) {
            LevelObjects.loadSpriteImage(i);
        }
        closePack();
        LevelObjects.loadAllEntries();
        // The level must place a player: the lines below read its position.
        cameraTarget = player;
        GameObject.respawnX = player.posX;
        GameObject.respawnY = player.posY;
        leftLimit = 0;
        // Multiplication binds tighter than the shift: the width in tiles times TILE pixels, then
        // turned into 8.8.
        rightLimit = TileMap.getLayerWidth(1) * TileMap.TILE << 8;
        camera.posX = player.posX - targetOffsetX;
        camera.posY = player.posY - CameraSettings.cameraOffsetY;
        lookAheadX = camera.posX;
        // The camera is read back from the layer so that both agree even where the layer cannot go
        // as far as asked.
        TileMap.setLayerPosition(1, camera.posX >> 8, camera.posY >> 8);
        camera.posX = toFixed(TileMap.getLayerX(1));
        camera.posY = toFixed(TileMap.getLayerY(1));
        // Records the level (byte 7) and that a save exists (byte 35), which continue relies on.
        saveBuffer[7] = (byte) n;
        saveBuffer[35] = 1;
        SaveManager.saveData();
        ScriptLoader.setMenuStates(-2, -3, false);
        CinematicEngine.setGameMode(0);
        SoundPlayer.releaseUnused();
        CinematicPlayer.playMusic();
        state = 11;
        stateTime = 0;
    }

    /**
     * One frame of play: input (unless locked), objects, moved objects, cinematic tracks,
     * camera; a dialog or the choice holds everything until answered.
     */
    static void updatePlay() {
        if (promptAnim != null) {
            promptAnim.update(frameDelta);
        }
        // A dialog holds all play; fire or the left softkey closes it and returns to returnMode.
        if (playState == 1) {
            if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(6)) {
                activeDialog = -1;
                dialogText = null;
                CinematicEngine.setGameMode(returnMode);
            }
            return;
        }
        if (menuActive && menuSelection == -1) {
            updateChoice();
            return;
        }
        // Counts milliseconds; when it runs out, both input locks lift together.
        if (timeoutFrames > 0 && (timeoutFrames -= frameDelta) <= 0) {
            lockInput = false;
            pauseInput = false;
        }
        if (pauseTimer > 0) {
            pauseTimer -= frameDelta;
        }
        // Locked input empties only this frame's copies; latchKeys fills them again next frame.
        if (lockInput || pauseInput || pauseTimer > 0) {
            keysHeld = 0;
            keysPressed = 0;
            keyThisFrame = -1;
        }
        // Checked before the objects move, and only once, since the player then holds state 101.
        if (groundGivesWay()) {
            playerDying = true;
            player.setState(101);
        }
        // the gate's trigger sets it again in each frame that it sees the player idle in its zone
        GameObject.playerAtGate = false;
        SpriteManager.updateSprites();
        // The finished level is handled only after the credits and with no state change waiting.
        if (levelComplete && playState != 6 && !stateChangePending) {
            // the credits of the last level are over
            levelComplete = false;
            ScriptLoader.setCurrentIndex(2);
            return;
        }
        GameRules.updateMovedObjects(frameDelta);
        if (playState == 2) {
            runCinematic();
        }
        CinematicEngine.updateBackgroundCinematics();
        GameObject credits = findCredits();
        if (credits != null) {
            // the view rides with the credits, so that they stay among the objects updated
            camera.posX = credits.posX;
            // 160 px is half the 320 px screen, so the credits object sits in the middle of the
            // view.
            camera.posY = credits.posY - (160 << 8);
        } else {
            if (!camera.disabled) {
                CinematicEngine.updateCamera();
            }
            // where the layer stopped at the map's edge, the camera stops with it
            if (TileMap.getLayerX(1) != camera.posX >> 8) {
                camera.posX = toFixed(TileMap.getLayerX(1));
            }
            if (TileMap.getLayerY(1) != camera.posY >> 8) {
                camera.posY = toFixed(TileMap.getLayerY(1));
            }
        }
        // Kept within 0..255, the alpha paintPlay uses: a positive fadeSpeed clears the veil, a
        // negative one thickens it.
        fadeLevel = Math.max(0, Math.min(255, fadeLevel - fadeSpeed));
        if (transitionCurrent > 0) {
            transitionCurrent -= frameDelta;
        }
    }

    /** A ground that command 148 disabled drops the player standing on it. */
    static boolean groundGivesWay() {
        return GameObject.currentGround != null && GameObject.currentGround.groundDisabled && player.state != 101
                && player.health > 0;
    }

    /**
     * The tracks of the foreground cinematic; when all are done, play resumes. A skippable one
     * ends on the right softkey once it has run its skip frames.
     */
    static void runCinematic() {
        boolean done = true;
        // A cinematic's tracks are contiguous, from cinematicTrackStart on.
        for (int t = cinematicTrackStart; t < cinematicTrackStart + cinematicTrackCount; t++) {
            if (trackActive[t] && !CinematicEngine.runTrack(t)) {
                done = false;
            }
        }
        // The skip wait is measured on the cinematic's first track.
        if (isSkippable && isKeyPressed(17) && trackTimer[cinematicTrackStart] >= skipFrames) {
            done = true;
        }
        if (done && playState == 2) {
            CinematicEngine.resetCinematicState();
            CinematicEngine.stopCinematics();
        }
    }

    /** The yes/no choice of command 127: up and down change it, fire answers (command 128). */
    static void updateChoice() {
        // Counts calls, not milliseconds; keys are ignored until it reaches 0.
        if (menuTimer > 0) {
            menuTimer--;
            return;
        }
        if (isKeyPressed(1) || isKeyPressed(2) || isKeyPressed(3) || isKeyPressed(4)) {
            // Any direction flips the cursor; true marks the first answer, as paintPlay draws it.
            respawn = !respawn;
        } else if (isKeyPressed(5) || isKeyPressed(11)) {
            // the yes cinematic is menuParams[1], the no cinematic the one after it
            CinematicEngine.executeCinematicCommand(128, menuParams[1], menuParams[1] + 1, -1, -1);
        }
    }

    /** Command 102: the named background cinematic stops looping and ends when it finishes. */
    static void stopWhenFinished(int cinematicId) {
        // The tracks of cinematic i start after those of all before it: with counts 3 and 2, the
        // second owns tracks 3 and 4.
        int first = 0;
        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == cinematicId) {
                for (int t = first; t < first + cinematicTrackCounts[i]; t++) {
                    trackFlags[t] &= ~2;
                }
            }
            first += cinematicTrackCounts[i];
        }
    }

    static void showDialog(String text, int style) {
        dialogText = text;
        activeDialog = style;
    }

    /** A regular cinematic has no menu of its own: the skip label is startCinematic's. */
    static void openMenu() {
    }

    /** With sound off no sound is kept or loaded; 22, the music, is the one that loops. */
    static boolean isSoundUsed(int i) {
        return saveBuffer[37] != 0;
    }

    static boolean isSoundExcluded(int i) {
        return saveBuffer[37] == 0;
    }

    static boolean isLoopingSound(int i) {
        return i == 22;
    }

    protected void paint(Graphics g) {
        graphics = g;
        // The clip is reset on every paint, since the drawing code can narrow it.
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (state) {
            case 2:
                CinematicEngine.drawMenu();
                ScriptLoader.paintMenus(g);
                break;
            case 11:
                paintPlay(g);
                break;
            case 20:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                animations[3].setPalette(0);
                // 120, 160 is the middle of the 240 by 320 screen.
                animations[3].drawText(g, getText(nextStateArg), 120, 160, 3);
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    static void paintPlay(Graphics g) {
        SpriteManager.drawSprites(1);
        SpriteManager.drawSprites(2);
        // The sprites may leave a narrower clip; the status bar needs the whole screen again.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, 46);
        ScriptLoader.refreshOverlay();
        ScriptLoader.paintMenus(g);
        g.setColor(0xc02020);
        // A full bar is 100 px: health 30 of 60 draws 50 px. A negative health draws nothing.
        g.fillRect(4, 6, 100 * Math.max(0, player.health) / player.maxHealth, 8);
        // The power bar shows only while power is below its maximum.
        if (player.power < player.maxPower) {
            g.setColor(0x2080ff);
            g.fillRect(4, 20, 100 * player.power / player.maxPower, 8);
        }
        if (transitionCurrent > 0 && transitionTimer > 0) {
            // The bars start at 160 px each, covering the 320 px screen, and shrink to nothing:
            // with half the time left, 80 px top and bottom.
            int h = 160 * transitionCurrent / transitionTimer;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, h);
            g.fillRect(0, screenHeight - h, screenWidth, h);
        }
        if (fadeLevel > 0) {
            int[] row = new int[screenWidth];
            for (int i = 0; i < screenWidth; i++) {
                // fadeLevel goes in the alpha byte; drawRGB with processAlpha true blends the row
                // over the scene.
                row[i] = fadeLevel << 24 | fadeColor & 0xffffff;
            }
            for (int y = 0; y < screenHeight; y++) {
                g.drawRGB(row, 0, screenWidth, 0, y, screenWidth, 1, true);
            }
        }
        if (playState == 6) {
            paintCredits(g);
        }
        if (menuActive && menuSelection >= 0) {
            menus.setPosition(120, 160);
            menus.draw();
            for (int i = 0; i < 3; i++) {
                // Row 0 is the title (text 42); rows 1 and 2 are texts 40 and 41, and row
                // menuSelection + 1 is highlighted.
                animations[3].setPalette(i == menuSelection + 1 ? 3 : 0);
                animations[3].drawText(g, getText(i == 0 ? 42 : 39 + i), 120, 130 + i * 30, 3);
            }
        }
        if (playState == 1 && dialogText != null) {
            paintBox(g, dialogText, null);
        } else if (menuActive && menuSelection == -1) {
            paintBox(g, getText(106 + menuParams[0]), respawn ? "> " + getText(60) + "    " + getText(61)
                    : "  " + getText(60) + "  > " + getText(61));
        }
        // The prompt shows at a gate with a live trigger, or during the choice.
        if (promptAnim != null && (GameObject.playerAtGate && GameObject.activeTrigger != null || menuActive && menuSelection == -1)) {
            promptAnim.draw();
        }
    }

    /** The credits object of command 149, while playState is 6. */
    static GameObject findCredits() {
        GameObject credits = playState == 6 ? GameObject.spriteLists[1] : null;
        // Type -11 marks the credits object in list 1.
        while (credits != null && credits.type != -11) {
            credits = credits.next;
        }
        return credits;
    }

    /** The credits text, from the credits object's height up. */
    static void paintCredits(Graphics g) {
        GameObject credits = findCredits();
        if (credits == null || refSizes == null) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 46, screenWidth, 274);
        animations[3].setPalette(0);
        int start = 0;
        // refSizes[0] is the line count; refSizes[i] is where line i ends in refText.
        for (int i = 1; i <= refSizes[0]; i++) {
            animations[3].drawText(g, refText.substring(start, refSizes[i]).trim(), 120, screenHeight + (credits.posY >> 8) + (i - 1) * stringHeight,
                    Graphics.HCENTER | Graphics.TOP);
            start = refSizes[i];
        }
    }

    /** A text box at the foot of the screen, with an optional last line. */
    static void paintBox(Graphics g, String text, String last) {
        g.setColor(0x101830);
        g.fillRect(6, 196, 228, 100);
        g.setColor(0xffffff);
        // drawRect spans w + 1 by h + 1 pixels, so 227 by 99 outlines the 228 by 100 box.
        g.drawRect(6, 196, 227, 99);
        // Text wraps at 210 px, inside the box's margins.
        int[] lines = animations[3].computeSizes(text, 210);
        animations[3].setPalette(0);
        int start = 0;
        for (int i = 1; i <= lines[0]; i++) {
            animations[3].drawText(g, text.substring(start, lines[i]).trim(), 14, 202 + (i - 1) * stringHeight, Graphics.LEFT | Graphics.TOP);
            start = lines[i];
        }
        if (last != null) {
            animations[3].drawText(g, last, 120, 290, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    protected void keyPressed(int keyCode) {
        keyEvent(keyIndex(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        keyEvent(keyIndex(keyCode), false);
    }

    /** The key indices of GameCanvas: number keys by number, else the game action. */
    int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // Maps keys 1..9 to indices 7..15; MIDP's KEY_NUM1..KEY_NUM9 are consecutive codes.
            return 7 + keyCode - KEY_NUM1;
        }
        switch (keyCode) {
            case KEY_NUM0:
                return 16;
            // -6 and -7 are the softkey codes on devices that use them; MIDP has no standard
            // constant for softkeys.
            case -6:
                return 6;
            case -7:
                return 17;
        }
        // getGameAction throws on a code that is not a key; such a key, like any unmapped one,
        // gives -1.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 5;
            }
        } catch (Exception e) {
        }
        return -1;
    }
}

/*
 * Holds the static state and helpers that every part of the game shares: per-frame key masks, 8.8
 * fixed-point math, resource packs, label text, menu layout and the record-store save. Key events
 * from the UI thread collect in pending masks. Once per frame, latchKeys copies them into the
 * masks that the isKey/wasKey tests read. A pack is read whole into packData along with a table of
 * entry offsets. readPackEntry only works between openPack and closePack, and loadText,
 * loadResource and buildSprite follow that bracket themselves. Saves live in record 1 of a named
 * record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The shared game state and the helpers every part uses: save buffer, packs, text, keys, menus
 * and cinematic tracks. Positions are 8.8 fixed point unless a name says pixels.
 */
public abstract class GameCanvas extends Canvas {

    // Key indices: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 left softkey, 7..15 keys 1..9,
    // 16 key 0, 17 right softkey. The key thread keeps the pending bits; latchKeys hands them
    // to the frame once a frame, so a frame may clear its own copies freely.
    static int keysHeld;
    static int keysPressed;
    static int keysReleased;
    /**
     * The UI thread writes these in keyEvent and the frame reads them in latchKeys. Both methods
     * are static synchronized, so they lock the same class monitor and a frame never sees a
     * half-applied event.
     */
    static int pendingHeld;
    static int pendingPressed;
    static int pendingReleased;
    /**
     * The latest key index pressed since the previous latch, or -1 if none. When several presses
     * arrive within one frame, only the last one survives here, although every one keeps its bit
     * in keysPressed.
     */
    static int keyThisFrame = -1;
    static int pendingKey = -1;

    static int state;
    static int pendingState;
    static boolean stateChangePending;
    static int nextState;
    static int nextStateArg;
    static int stateFlags;
    static int frameCounter;
    static final Random randomSource = new Random();
    /**
     * Starts at 50 so the first frame has a sensible step before any real time has been measured.
     */
    static int frameDelta = 50;
    static long timerSource;
    static long savedTimer;
    static Graphics graphics;
    static boolean recordsReady;
    static boolean exitFlag;

    // The save: the "SMP4" record, 46 bytes
    static byte[] saveBuffer;
    static final int[] saveKeys = {1};
    static byte lastSaveSlot;
    static int saveSlot;
    static int saveRevision;
    static boolean newSave;

    // Packs: count:u16, then per entry type:u8 length:u32, then the entries (little-endian)
    static byte[] packData;
    /**
     * Has count + 1 entries. The last one is the end of the final entry, so entry i always spans
     * packOffsets[i] up to packOffsets[i + 1].
     */
    static int[] packOffsets;
    static int[] packTypes;
    static int lastEntryType;
    static String encoding = "UTF-8";
    static String[] texts;

    static Sprite[] animations = new Sprite[16];
    static Animation menus;
    static Animation promptAnim;
    static Animation overlayAnim;
    static int[] items = new int[8];
    static int itemCount;
    static int[] itemIndexes = new int[4];
    static int selectedIndex;
    static int scrollOffset;
    static int visibleRows;
    static boolean hasLeftTab;
    static boolean hasRightTab;
    static int topBubble = -1;
    static int bottomBubble = -1;
    static boolean skipNextDraw;
    static boolean dirtyFlag;
    static int combatPhase;
    static boolean menuActive;
    static int menuAction;
    static int menuSelection;
    static int menuDirty;
    static int menuTimer;
    static int[] menuParams = new int[2];
    static boolean hasPendingAction;
    static int pendingAction = -1;
    static boolean respawn;
    static int pauseTimer;
    static int stringHeight = 18;
    static String refText;
    static int[] refSizes;
    static boolean refSizesDirty;

    static int[] levelIds = {0, 1, 2, 3, 4, 5, 6};
    static int currentLevel;
    static int pendingLevel = -1;
    static int world;
    static int gameLevel;
    static boolean levelComplete;
    static int completionType;
    static boolean bonusUnlocked;
    static short[][] paramTable;
    static byte[] tileFlags;
    static int spawnCount;
    static GameObject camera;
    static GameObject player;
    static GameObject cameraTarget;
    static GameObject savedCameraTarget;
    static GameObject selectedObject;
    static GameObject currentZone;
    static GameObject walkTarget;
    static GameObject webDrawTarget;
    static boolean webDraw;
    static GameObject battlezone;
    static int activeZoneId = -1;
    static int lastZoneId = -1;
    static int lastTriggerId;
    static int bossId;
    static boolean playerDying;
    static boolean skipGround;
    static int cameraMinX;
    static int cameraMaxX;
    // Where the camera target stands in the view, from its top-left corner
    static int targetOffsetX = 120 << 8;
    static int targetOffsetY = 0;
    static boolean cameraEnabled = true;
    static int lookAheadX;
    static int lastFacing = 1;
    static int facingTimer = 300;
    static boolean facingChanged;
    static int savedCameraX;
    static boolean limitRight;
    static int leftLimit;
    static int rightLimit;
    static final int screenWidth = 240;
    static final int screenHeight = 320;
    static boolean spriteDirty;
    static int invincibilityTimer;
    static boolean checkpointPending;
    static int checkpointX;
    static int flashMode = 15;
    static boolean flagH;
    static boolean ghostMode;
    static boolean freezeEnemies;
    static int[] cinematicTracks = new int[1];

    // Play modes: 0 play, 1 dialog, 2 cinematic, 3 after a cinematic, 5 walk, 6 credits
    static int playState;
    static int returnMode;
    static int activeDialog = -1;
    static String dialogText;
    static boolean dialogActive;
    static boolean dialogPending;
    static int dialogTimer;
    static boolean cursorLocked;
    static boolean inputLocked;
    static boolean lockInput;
    static boolean pauseInput;
    static int timeoutFrames;
    static int timeoutLimit;
    static int fadeLevel;
    static int fadeColor;
    static int fadeSpeed;
    static int transitionId = -1;
    static int transitionTimer;
    static int transitionCurrent;

    // Cheat sequences of key indices
    static final int[] seqA = {7, 9, 7, 9};
    static final int[] seqB = {13, 15, 13, 15};
    static final int[] seqC = {7, 13, 9, 15};
    static final int[] seqD = {16, 15, 16, 15};
    static int seqAIndex;
    static int seqBIndex;
    static int seqCIndex;
    static int seqDIndex;
    static boolean seqAToggle;
    static boolean seqBToggle;
    static boolean seqCToggle;

    // Cinematics, as CinematicPlayer.loadCinematics lays them out
    static byte[] script;
    static int cinematicCount;
    static short[] cinematicIds;
    static byte[] cinematicTrackCounts;
    static int trackCount;
    static short[] trackOffsets;
    static boolean[] trackActive;
    static int[] trackParamA;
    static int[] trackParamB;
    static byte[] trackTypes;
    static byte[] trackFlags;
    static int[] trackPos;
    static int[] trackEndOffset;
    static int[] trackTimer;
    static int[] trackDelay;
    static int[] trackDeltaX;
    static int[] trackDeltaY;
    static int[] prevTrackPos;
    static GameObject[] objectTracks;
    static GameObject[] secondaryObjects;
    static int currentCinematic = -1;
    static int cinematicTrackStart;
    static int cinematicTrackCount;
    static int cinematicCounter;
    static int cinematicOffsetX;
    static int cinematicOffsetY;
    static boolean isSkippable;
    static boolean skipMode;
    static int skipFrames;
    static boolean conditionMode;
    static boolean conditionResult;
    static int conditionValue1;
    static int conditionValue2;
    static int[] pendingValues = new int[16];

    // No-op log hooks: callers build a message and drop it
    static void flushLog() {
    }

    static void debugLog() {
    }

    static void traceEvent() {
    }

    static int currentKeyCode() {
        return keyThisFrame;
    }

    static boolean isKeyHeld(int key) {
        // Each key index from 1 to 17 is one bit of an int. For example, fire (5) is bit 0x20.
        return (keysHeld & 1 << key) != 0;
    }

    static boolean isKeyPressed(int key) {
        return (keysPressed & 1 << key) != 0;
    }

    static boolean wasKeyReleased(int key) {
        return (keysReleased & 1 << key) != 0;
    }

    /** Takes the key events gathered since the last frame. */
    static synchronized void latchKeys() {
        // The held mask is copied but not cleared, because a key stays held until its release
        // event clears its bit.
        keysHeld = pendingHeld;
        keysPressed = pendingPressed;
        keysReleased = pendingReleased;
        keyThisFrame = pendingKey;
        // Clearing the pressed and released masks means each press or release is reported in
        // exactly one frame.
        pendingPressed = 0;
        pendingReleased = 0;
        pendingKey = -1;
    }

    static synchronized void keyEvent(int key, boolean down) {
        // keyIndex returns -1 for keys with no mapping, and those keys are dropped here.
        if (key < 0) {
            return;
        }
        if (down) {
            pendingHeld |= 1 << key;
            pendingPressed |= 1 << key;
            // If a key goes down and back up before the next latch, its pressed bit is still set
            // while its held bit is clear. isKeyPressed therefore still sees a quick tap.
            pendingKey = key;
        } else {
            pendingHeld &= ~(1 << key);
            pendingReleased |= 1 << key;
        }
    }

    static int toFixed(int pixels) {
        // The shift multiplies by 256, so 120 pixels becomes 30720. toPixels is an arithmetic
        // shift that rounds toward negative infinity, so a fixed value of -1 gives -1 pixel, not
        // 0.
        return pixels << 8;
    }

    static int toPixels(int fixed) {
        return fixed >> 8;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** Inclusive bounds. */
    static int random(int min, int max) {
        // max must be at least min. Otherwise the bound passed to Random.nextInt is zero or
        // negative, and nextInt throws IllegalArgumentException. random(2, 2) always returns 2.
        return min + randomSource.nextInt(max - min + 1);
    }

    static int subtract(int a, int b) {
        return a - b;
    }

    static int add(int a, int b) {
        return a + b;
    }

    /** a / b in 8.8 fixed point; a zero b gives 0. */
    static int divide(int a, int b) {
        // Widening to long keeps the shift from overflowing for large a. For example, divide(256,
        // 512), that is 1.0 / 2.0, gives 65536 / 512 = 128, which is 0.5. The division truncates
        // toward zero.
        return b == 0 ? 0 : (int) (((long) a << 8) / b);
    }

    /** The direction of dx, dy as a fraction of a full turn in 8 bits (0..255). */
    static int computeAngle(int dx, int dy) {
        // A zero vector is given angle 0 before atan2 is called. Because of that, the max in atan2
        // is never zero.
        double a = Math.toDegrees(dy == 0 && dx == 0 ? 0 : atan2(dy, dx));
        // Negative angles are moved up by a full turn. For example, dx 0 and dy -1 gives -90
        // degrees, which becomes 270, and 270 * 256 / 360 = 192.
        return (int) ((a < 0 ? a + 360 : a) * 256 / 360);
    }

    private static double atan2(double y, double x) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        // t is the smaller ratio, in the range 0..1. The polynomial estimates atan(t) and is exact
        // at t = 0 and t = 1, where it gives pi/4.
        double t = Math.min(ax, ay) / Math.max(ax, ay);
        double r = t * (Math.PI / 4) + 0.273 * t * (1 - t);
        // The next three steps mirror the first-octant angle into the right quadrant. Take dx 0,
        // dy 1: t is 0, so r is 0, and ay > ax turns it into pi/2. That is 90 degrees, or 64 in
        // 8-bit units. With dx -1, dy 0, the x < 0 step gives pi, which is 128.
        if (ay > ax) {
            r = Math.PI / 2 - r;
        }
        if (x < 0) {
            r = Math.PI - r;
        }
        return y < 0 ? -r : r;
    }

    /**
     * These drawing helpers use the Graphics that Game.paint last stored in graphics, so they only
     * make sense during a paint.
     */
    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void setColorRgb(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void openPack(String name) {
        try {
            // The whole resource is buffered in memory. Any failure, including a missing resource,
            // ends in the catch below and sets packData to null.
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            in.close();
            byte[] buf = out.toByteArray();
            int count = u16(buf, 0);
            packData = buf;
            packOffsets = new int[count + 1];
            packTypes = new int[count];
            // The header is the 2-byte count plus 5 bytes per entry: 1 type byte and 4 length
            // bytes. With 3 entries, the data therefore starts at offset 17.
            int offset = 2 + count * 5;
            for (int i = 0; i < count; i++) {
                packTypes[i] = buf[2 + i * 5] & 0xFF;
                packOffsets[i] = offset;
                // The 32-bit length is built from two little-endian halves. For example, the bytes
                // 10 00 01 00 give 0x10 | 1 << 16 = 65552.
                offset += u16(buf, 3 + i * 5) | u16(buf, 5 + i * 5) << 16;
            }
            packOffsets[count] = offset;
        } catch (Exception e) {
            packData = null;
        }
    }

    static int u16(byte[] b, int at) {
        // Reads an unsigned little-endian short, so the bytes 0x34 0x12 give 0x1234.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    /** The bytes of entry i of the open pack; lastEntryType is its type. */
    static byte[] readPackEntry(int i) {
        // The entry is copied into its own array, so it stays usable after closePack drops
        // packData. i must be below the entry count.
        byte[] entry = new byte[packOffsets[i + 1] - packOffsets[i]];
        System.arraycopy(packData, packOffsets[i], entry, 0, entry.length);
        lastEntryType = packTypes[i];
        return entry;
    }

    static void closePack() {
        packData = null;
        packOffsets = null;
        packTypes = null;
    }

    /** Loads every sprite of a pack into animations, from slot first on, in the given mode. */
    static void loadResource(String name, int first, int mode) {
        openPack(name);
        // The loop stops at whichever runs out first, the 16 animation slots or the pack's
        // entries. For example, first 14 with a 5-entry pack fills only slots 14 and 15.
        for (int i = 0; i + first < animations.length && i < packTypes.length; i++) {
            animations[first + i] = new Sprite();
            animations[first + i].load(readPackEntry(i), 0);
            animations[first + i].setMode(mode);
        }
        closePack();
    }

    /** A sprite from entry id of the open pack, or of the common pack "/1" when none is open. */
    static Sprite buildSprite(int id, int frames, int palette, int mode, boolean sound, boolean overlay, boolean cache) {
        // If the caller already has a pack open, the sprite comes from that pack and the pack is
        // left open. Otherwise "/1" is opened and closed just around this one read, so the
        // caller's pack state is the same afterwards.
        boolean open = packData != null;
        if (!open) {
            openPack("/1");
        }
        Sprite sprite = new Sprite();
        sprite.load(readPackEntry(id), 0);
        if (!open) {
            closePack();
        }
        return sprite;
    }

    static void setEncoding(String name) {
        encoding = name;
    }

    /** Each entry of the text pack is the text of the label with its index. */
    static void loadText(String name) throws Exception {
        openPack(name);
        // There is one string per pack entry, decoded with the current encoding, so setEncoding
        // has to be called before loadText for it to take effect.
        texts = new String[packTypes.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = new String(readPackEntry(i), encoding);
        }
        closePack();
    }

    static String getText(int id) {
        // Before any text is loaded, or for an out-of-range id, this returns an empty string
        // rather than null.
        return texts != null && id >= 0 && id < texts.length ? texts[id] : "";
    }

    static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The store is created if it does not exist. Only record 1 is read, and an empty store
            // gives null, as does any record-store failure caught below.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // The save stays a single record: once any record exists, record 1 is overwritten in place
        // instead of adding more.
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** Writes a little-endian int at offset. */
    static void setSaveValue(byte[] buf, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Writes the least significant byte first, so 0x01020304 is stored as 04 03 02 01.
            buf[offset + i] = (byte) (value >> (i << 3));
        }
    }

    /** A game value: 5 a temp value; any other source gives the index itself. */
    static int getValue(int source, int index) {
        // With source 5, index selects one of the 16 pendingValues, so it must be in the range
        // 0..15.
        return source == 5 ? pendingValues[index] : index;
    }

    /** The main menu's entries: new game, continue, sound, exit. */
    static void loadMenuLayout() {
        items[0] = 36;
        items[1] = 38;
        items[2] = 58;
        items[3] = 39;
        itemCount = 4;
        hasLeftTab = true;
        hasRightTab = true;
        // Game.loadLevel sets save byte 35 and stores the level in byte 7. Continue is therefore
        // offered with that level, and a save with no progress gives -1.
        pendingLevel = saveBuffer[35] != 0 ? saveBuffer[7] : -1;
        // The menu backdrop uses sprite slot 6 and is drawn at 120, 160, the centre of the 240 by
        // 320 screen.
        menus = new Animation(animations[6], 120, 160);
        ScriptLoader.setScroll(0, 4);
        ScriptLoader.setMenuStates(0, 1, false);
    }

    static void openDialogInternal(int caller, int mode, boolean read, Object data) {
        // caller is used as a text label id, and mode becomes the dialog style that
        // Game.showDialog stores in activeDialog.
        Game.showDialog(getText(caller), mode);
    }

    static void resetGame() {
        Game.resetLevelData();
    }

    static boolean isChannelOneReady() {
        // Both channels follow the same sound flag, save byte 37, which the main menu's sound item
        // switches between 0 and 1.
        return saveBuffer[37] != 0;
    }

    static boolean isChannelTwoReady() {
        return saveBuffer[37] != 0;
    }

}

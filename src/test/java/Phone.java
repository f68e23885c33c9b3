import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

/** A phone without a window for the tests: records in memory, resources from the class path. */
public class Phone implements MicroEmulator {
    /**
     * Records live in memory for the whole life of this phone, so restart() keeps them.
     */
    final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
    boolean destroyed;

    static Phone current;

    /** A new phone: no records yet. */
    static Phone start() {
        current = new Phone();
        current.records.init(current);
        final J2SEFontManager fonts = new J2SEFontManager();
        // Every Device call except getFontManager gets null. A method with a primitive return type
        // would then throw NullPointerException.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> method.getName().equals("getFontManager") ? fonts : null));
        return restart();
    }

    /** The game started again on the same phone: the records stay. */
    static Phone restart() {
        // Statics survive from one test to the next in the same JVM, so the game state is reset
        // here by hand.
        MIDletBridge.setMicroEmulator(current);
        SoundPlayer.stopPlayer();
        GameCanvas.state = 0;
        GameCanvas.stateChangePending = false;
        GameCanvas.levelComplete = false;
        GameCanvas.menuActive = false;
        GameCanvas.playState = 0;
        GameCanvas.saveBuffer = null;
        GameCanvas.pendingHeld = 0;
        return current;
    }

    /** A new phone, and New game chosen in the main menu. */
    static void newGame() {
        start();
        frame();
        tap(5);
        frame();
    }

    /** Presses and releases key index k over two frames. */
    static void tap(int k) {
        // The press and the release are latched in separate frames, so the game sees the key down
        // for one frame.
        GameCanvas.keyEvent(k, true);
        frame();
        GameCanvas.keyEvent(k, false);
        frame();
    }

    static void frame() {
        // A fixed 50 ms per frame keeps the timing the same on every run.
        GameCanvas.frameDelta = 50;
        // Key events since the last frame are latched before the step, so the step sees them.
        GameCanvas.latchKeys();
        Game.step();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    public RecordStoreManager getRecordStoreManager() {
        return records;
    }

    public Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        return null;
    }

    public InputStream getResourceAsStream(String name) {
        // Resources resolve through this class, which lives in the default package.
        return Phone.class.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    /**
     * 1 grants every permission.
     */
    public int checkPermission(String permission) {
        return 1;
    }

    public boolean platformRequest(String url) {
        return false;
    }
}

/*
 * Boots MicroEmulator inside the test JVM with no window and drives the launcher MIDlet from test
 * code. init reads the JAD into props, builds an emulator context and a Common with in-memory RMS
 * and the default device, and installs a MicroEmulator bridge that answers app properties from
 * props, records platform requests and flags notifyDestroyed. startLauncher then creates the
 * Launcher and starts it through MIDletAccess, and startGame feeds its chooser key codes until
 * another screen replaces it. access, display, current and key all go through midlet, so
 * startLauncher must have run before them.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs MIDlets in the test JVM as MicroEmulator does: the default 176x220 device, in-memory RMS,
 * and the app properties of the JAD the build ships, which a test may override in props.
 * Surefire gives each test class its own JVM, since the launcher and the games keep static state.
 */
public final class MidpTestSupport {

    /**
     * Filled from the JAD by init; getAppProperty reads this map on each call, so an entry a test
     * puts after init overrides the JAD value.
     */
    public static final Map<String, String> props = new HashMap<String, String>();
    /**
     * Each URL the MIDlet passes to platformRequest, in call order; the bridge answers false to
     * every one.
     */
    public static final java.util.List<String> platformRequests = new ArrayList<String>();
    /**
     * Volatile so a test thread polling it sees the write made when the MIDlet calls
     * notifyDestroyed.
     */
    public static volatile boolean destroyed;
    private static Common common;
    private static MIDlet midlet;

    public static synchronized void init() throws Exception {
        // Runs once per JVM: common doubles as the done flag, and synchronized stops two callers
        // from both building it.
        if (common != null) return;
        System.setProperty("java.awt.headless", "true");
        BufferedReader jad = new BufferedReader(new FileReader("src/main/jad/app.jad"));
        for (String line; (line = jad.readLine()) != null; ) {
            int colon = line.indexOf(':');
            // Splits at the first colon only, so "Key: a:b" gives key Key and value a:b; lines
            // with no colon, or one at the start, are skipped.
            if (colon > 0) props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        jad.close();
        final NoUiDisplayComponent dc = new NoUiDisplayComponent();
        final J2SEInputMethod im = new J2SEInputMethod();
        EmulatorContext ctx = new EmulatorContext() {
            private final J2SEDeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final J2SEFontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return MidpTestSupport.class.getResourceAsStream(n); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx);
        // "--rms memory" keeps record stores in memory, so each JVM starts with none.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return common.getRecordStoreManager(); }
            public org.microemu.app.launcher.Launcher getLauncher() { return common.getLauncher(); }
            public String getAppProperty(String k) { return props.get(k); }
            public InputStream getResourceAsStream(String n) { return MidpTestSupport.class.getResourceAsStream(n); }
            public void notifyDestroyed(MIDletContext c) { destroyed = true; }
            public void destroyMIDletContext(MIDletContext c) { }
            // 1 is MIDP's "allowed" answer, so every permission check passes.
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String u) { platformRequests.add(u); return false; }
        });
    }

    /** Creates the launcher MIDlet and starts it, as the emulator does. */
    public static Launcher startLauncher() throws Exception {
        init();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        Launcher launcher = new Launcher();
        midlet = launcher;
        access().startApp();
        // Returns once the launcher shows a screen, or after 3 s; waitFor's false is dropped, so a
        // test should check current() itself.
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return current() != null; } }, 3000);
        return launcher;
    }

    /** Starts the launcher and picks language index lang (0 en .. 4 es) and game (0 = A, 1 = B). */
    public static Launcher startGame(int lang, int game) throws Exception {
        Launcher launcher = startLauncher();
        final Displayable chooser = current();
        Thread.sleep(300);
        // Language and game are picked by counting key presses: startGame(1, 1) sends -2 once, -6,
        // -4 once, then -6.
        for (int i = 0; i < lang; i++) chooserKey(-2);
        chooserKey(-6);
        for (int i = 0; i < game; i++) chooserKey(-4);
        chooserKey(-6);
        // Ends when any screen other than the chooser is current, or after 5 s, again without
        // failing.
        waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return current() != chooser; } }, 5000);
        return launcher;
    }

    /** A key on the chooser, which drops a key pressed within 500 ms of the one it took before. */
    private static void chooserKey(int code) throws InterruptedException {
        key(code);
        // key takes 60 + 140 ms, so with this 400 ms sleep, keys reach the chooser 600 ms apart,
        // outside its 500 ms window.
        Thread.sleep(400);
    }

    public static MIDletAccess access() {
        // Needs midlet set by startLauncher.
        return MIDletBridge.getMIDletAccess(midlet);
    }

    public static DisplayAccess display() {
        return access().getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess d = display();
        // Gives null while the MIDlet has no display, so waitFor conditions can poll before the
        // first screen.
        return d == null ? null : d.getCurrent();
    }

    /** Presses and releases a key on the current screen, then gives the game loop time to see it. */
    public static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        // The gaps let the game loop see the key held before release, then act on it before the
        // next key.
        Thread.sleep(60);
        display().keyReleased(code);
        Thread.sleep(140);
    }

    /**
     * Polls every 20 ms and returns true on the first check that holds; false once millis have
     * passed, so a condition met during the last sleep can still be missed.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }
}

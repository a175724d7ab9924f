import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: MicroEmulator's headless 240x320 device, as the README's start command runs it. */
public class Midp {
    /**
     * A device description inside MicroEmulator; the large device has a 240x320 screen.
     */
    static final String DEVICE = "org/microemu/device/large/device.xml";
    static Common common;
    /** The JSR-75 file system's folder (a temporary one): its sub-folder c/ is the root file:///c/. */
    static File files;

    /**
     * Each call builds its own display, input and fonts. The display component has no window.
     */
    static EmulatorContext context() {
        return new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources load through the running MIDlet's class, so this works only once a MIDlet
            // is current.
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
    }

    /** Starts the MIDlet as the README's start command does (headless, settings in memory, files under {@link #files}). */
    static synchronized Main start() throws Exception {
        // Only the first call boots the emulator. Later calls reuse it, so static state carries
        // from test to test.
        if (common == null) {
            common = new Common(context());
            List params = new ArrayList();
            // With the system class loader, the MIDlet's classes are the ones the tests see, so
            // Main.main is visible here.
            params.add("--usesystemclassloader");
            // Record stores live in memory and vanish with the JVM.
            params.add("--rms");
            params.add("memory");
            params.add("Main");
            common.initParams(params, new DeviceEntry("Large", null, DEVICE, true, false), J2SEDevice.class);
            files = Files.createTempDirectory("s3deditor-fs").toFile();
            new File(files, "c").mkdir();
            // The temporary folder is removed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() { delete(files); }
            });
            Map fs = new HashMap();
            fs.put("fsRoot", files.getPath());
            // Registers the JSR-75 file system with its root in the temporary folder.
            common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, true);
            common.initMIDlet(true);
        }
        // Waits at most 100 x 50 ms = 5 s for Main.main and a shown screen. It returns even on
        // timeout, possibly null.
        for (int i = 0; i < 100 && (Main.main == null || Main.main.display.getCurrent() == null); i++) {
            Thread.sleep(50);
        }
        return Main.main;
    }

    /**
     * Removes the contents first, because a folder is deleted only once it is empty.
     */
    static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    /** A new scene's editor, with another screen shown so that only the test paints the editor. */
    static EditorCanvas newEditor() throws Exception {
        Main main = start();
        main.newEditor();
        main.display.setCurrent(new javax.microedition.lcdui.Form(""));
        return main.editor;
    }

    /** The screen shown, once it is of the given class (the display switches screens on its own thread). */
    static Object shown(Class type) throws InterruptedException {
        // Also capped at 5 s. After that it returns whatever is shown, so a caller's cast can
        // fail.
        for (int i = 0; i < 100 && !type.isInstance(Main.main.display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        return Main.main.display.getCurrent();
    }

    /** The device alone, for Image and Graphics work without the MIDlet. */
    static synchronized void device() {
        // The device is set once; later calls do nothing.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        J2SEDevice device = new J2SEDevice();
        device.init(context(), DEVICE);
        DeviceFactory.setDevice(device);
    }
}

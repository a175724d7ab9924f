import java.util.ArrayList;
import java.util.List;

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
    static final String DEVICE = "org/microemu/device/large/device.xml";
    static Common common;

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
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
    }

    /** Starts the MIDlet as the README's start command does (headless, settings in memory). */
    static synchronized Main start() throws Exception {
        if (common == null) {
            common = new Common(context());
            List params = new ArrayList();
            params.add("--usesystemclassloader");
            params.add("--rms");
            params.add("memory");
            params.add("--impl");
            params.add("org.microemu.cldc.file.FileSystem");
            params.add("Main");
            common.initParams(params, new DeviceEntry("Large", null, DEVICE, true, false), J2SEDevice.class);
            common.initMIDlet(true);
        }
        for (int i = 0; i < 100 && (Main.main == null || Main.main.display.getCurrent() == null); i++) {
            Thread.sleep(50);
        }
        return Main.main;
    }

    /** The screen shown, once it is of the given class (the display switches screens on its own thread). */
    static Object shown(Class type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(Main.main.display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        return Main.main.display.getCurrent();
    }

    /** The device alone, for Image and Graphics work without the MIDlet. */
    static synchronized void device() {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        J2SEDevice device = new J2SEDevice();
        device.init(context(), DEVICE);
        DeviceFactory.setDevice(device);
    }
}

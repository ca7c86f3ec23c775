/*
 * initDevice builds a windowless EmulatorContext and installs a J2SE device through
 * MicroEmulator's Common. Once a device exists, later calls return at once, so any number of tests
 * can call it first.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator without a window (as its Headless does), so tests can use lcdui Images and MIDletBridge. */
public final class MidpTestSupport {
    /**
     * synchronized together with the null check means concurrent callers create the device at most
     * once.
     */
    public static synchronized void initDevice() throws Exception {
        if (DeviceFactory.getDevice() != null) return;
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources, such as the device description, are looked up on the test class path.
            public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // The Common instance is not kept; only its setDevice call matters. The device is built
        // from DEFAULT_LOCATION with the J2SE device class.
        new Common(context).setDevice(DeviceImpl.create(context, MidpTestSupport.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }
}

/*
 * Gives tests a Graphics to paint on under MicroEmulator. The first call builds an EmulatorContext
 * with a display component that shows nothing, J2SE input, display and fonts, and resource loading
 * from the class path. It then installs a J2SE device made from that context through
 * DeviceFactory. Every call returns the Graphics of a new 176 by 220 image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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

/** Installs the emulator's device once, so that a test can paint. */
public class Screen {
    /**
     * Static, so the device is installed once for all tests running in the same JVM.
     */
    static boolean installed;

    public static Graphics graphics() throws Exception {
        if (!installed) {
            installed = true;
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent display = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                // Resources are looked up on the test class path through Screen's class.
                public java.io.InputStream getResourceAsStream(String name) {
                    return Screen.class.getResourceAsStream(name);
                }

                // Platform requests are refused by returning false.
                public boolean platformRequest(String url) {
                    return false;
                }
            };
            // The device has to be set before Image.createImage below is called.
            DeviceFactory.setDevice(DeviceImpl.create(context, Screen.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        return Image.createImage(176, 220).getGraphics();
    }
}

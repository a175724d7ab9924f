/*
 * Holds display and editing settings as static fields shared by the whole program, with defaults
 * set at class load. Light.project uses width and screenHeight as the screen centre, and
 * SettingsApplyListener overwrites the font, language, distance, scale, mode and five display
 * flags.
 */
import javax.microedition.lcdui.Font;

public final class Settings2 {
    static int width = 240;
    static int screenHeight = 320;
    /**
     * Multiplier in Light.project: the screen offset is the view coordinate times scale, divided
     * by depth plus the focal length.
     */
    static int scale = 300;
    static int viewDistance = 20000;
    static int mode = 1;
    /**
     * Starts as a bold medium monospace font from the static block below.
     */
    static Font font;
    static int gridColor = 10328732;
    static int colorAxis = 12434108;
    static int selectionColor = 16711680;
    static int lightColor = 0xFFFFFF;
    static int background = 15657708;
    static int textColor = 0;
    static int menuBackground = 14540253;
    static int toolColor = 0;
    static int alpha = 153;
    static int offset = 0;
    static boolean useSmoothing = false;
    static boolean invertAxis = false;
    static boolean russian = true;
    static boolean largeIcons = false;
    static boolean touchLayout = false;
    static boolean keyboardInput = false;
    static boolean soundOn = false;
    static boolean showHints = false;
    static boolean keepBuffers = false;
    static boolean randomColors = false;
    static boolean showGrid = false;
    static boolean showNormals = false;
    static boolean showAxes = true;
    // render settings kept with a .s3d scene
    static int shadowLevel = 0;
    static int colorDepth = 0;
    static int detail = 0;

    static {
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
}

import javax.microedition.lcdui.Font;

public final class Settings2 {
    static int width = 240;
    static int height = 320;
    static int depth = 300;
    static int limit = 20000;
    static int mode = 1;
    static Font font;
    static int colorGrid = 10328732;
    static int colorAxis = 12434108;
    static int colorAlert = 16711680;
    static int colorBackground = 15657708;
    static int colorPanel = 14540253;
    static int alpha = 153;
    static int offset = 0;
    static boolean useSmoothing = false;
    static boolean invertAxis = false;
    static boolean useRussian = true;
    static boolean showGrid = false;
    static boolean showNormals = false;
    static boolean showAxes = true;

    static {
        font = Font.getFont(32, 1, 0);
    }
}

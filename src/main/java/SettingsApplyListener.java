/*
 * Copies the settings form's controls into the static Settings2 fields whenever any command
 * arrives, then shows the menu screen. The font choice maps index 0 to small, 1 to medium and any
 * other index to large. The two numeric fields go through Integer.parseInt, and the flags of the
 * last choice group are copied in a fixed order.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

final class SettingsApplyListener implements CommandListener {
    private final ChoiceGroup fontChoice;
    private final ChoiceGroup languageChoice;
    private final TextField distanceField;
    private final TextField scaleField;
    private final ChoiceGroup modeChoice;
    private final ChoiceGroup flagsChoice;

    SettingsApplyListener( MenuScreen screen, ChoiceGroup font, ChoiceGroup lang, TextField distance, TextField scale, ChoiceGroup mode, ChoiceGroup flags) {
        this.fontChoice = font;
        this.languageChoice = lang;
        this.distanceField = distance;
        this.scaleField = scale;
        this.modeChoice = mode;
        this.flagsChoice = flags;
    }

    public final void commandAction(Command c, Displayable d) {
        int font = 0;
        if(fontChoice.getSelectedIndex() == 0)
            font = Font.SIZE_SMALL;
        else if(fontChoice.getSelectedIndex() == 1)
            font = Font.SIZE_MEDIUM;
        else
            font = Font.SIZE_LARGE;
        Settings2.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, font);
        
       
        // Index 0 selects Russian text; any other selection turns it off.
        Settings2.russian = languageChoice.getSelectedIndex() == 0;
        
        
        // an empty or non-numeric field keeps its old value
        try {
            Settings2.viewDistance = Integer.parseInt(distanceField.getString());
        } catch (NumberFormatException e) {
        }
        try {
            Settings2.scale = Integer.parseInt(scaleField.getString());
        } catch (NumberFormatException e) {
        }
        // Stored as the raw selected index, so the mode choice's item order must match the values
        // the mode setting expects.
        Settings2.mode = modeChoice.getSelectedIndex();
        
        // getSelectedFlags throws IllegalArgumentException if this array is shorter than the
        // group's item count; the group must list axes, grid, smoothing, invert axis and normals
        // in that order.
        boolean[] settings = new boolean[5];
        flagsChoice.getSelectedFlags(settings);
        Settings2.showAxes = settings[0];
        Settings2.showGrid = settings[1];
        Settings2.useSmoothing = settings[2];
        Settings2.invertAxis = settings[3];
        Settings2.showNormals = settings[4];
        Main.main.display.setCurrent(Main.main.menuScreen);
    }
}

/*
 * Copies the name field and the first flag of the properties Form onto the first selected
 * MeshGroup for any command, then shows the owning MeshEditor again.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** Applies the properties Form to the selected object and goes back to the mesh editor. */
final class PropertiesListener implements CommandListener {
    private final MeshEditor owner;
    private final TextField nameField;
    private final ChoiceGroup flags;

    PropertiesListener(MeshEditor owner, TextField nameField, ChoiceGroup flags) {
        this.owner = owner;
        this.nameField = nameField;
        this.flags = flags;
    }

    public final void commandAction(Command c, Displayable d) {
        // Needs a selection whose first element is a MeshGroup; any other element makes the cast
        // throw.
        MeshGroup group = (MeshGroup) EditorCanvas.selection.elementAt(0);
        group.name = nameField.getString();
        group.visible = flags.isSelected(0);
        Main.main.display.setCurrent(owner);
    }
}

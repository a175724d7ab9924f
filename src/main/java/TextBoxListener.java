/*
 * For any command on the material-name text box, stores the box's text as the owner's selected
 * material name and returns to the material editor screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextBoxListener implements CommandListener {

    private final TextBox textBox;
    private final MaterialEditorCanvas owner;

TextBoxListener(MaterialEditorCanvas owner, TextBox textBox) {
   this.owner = owner;
   this.textBox = textBox;
}

    public final void commandAction(Command cmd, Displayable dis) {
        owner.selectedMaterial.name = textBox.getString();
        Main.main.display.setCurrent(Main.main.materialScreen);
    }
}

/*
 * Handles commands for a form of three text fields. A command of priority 1 stores the fields as
 * the editor's modelName, vendorName and extraText and returns to the menu; any other command runs
 * garbage collection and rewrites a free-heap line on the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class HeapInfoListener implements CommandListener {
    private final TextField titleField;
    private final TextField authorField;
    private final TextField extraField;
    private final Form infoForm;

    HeapInfoListener( MenuScreen menu, TextField title, TextField author, TextField extra, Form form) {
        this.titleField = title;
        this.authorField = author;
        this.extraField = extra;
        this.infoForm = form;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.getPriority() == 1) {
            Main.main.editor.modelName = this.titleField.getString();
            Main.main.editor.vendorName = this.authorField.getString();
            Main.main.editor.extraText = this.extraField.getString();
            Main.main.toMenu();
        } else {
            System.gc();
            // Form.delete throws if index 6 is out of range, so the form must already hold at
            // least seven items; the fresh line is appended at the end.
            infoForm.delete(6);
            String text = new StringBuffer().append(Settings2.russian ? "Свободно памяти":"Free heap:").append(Runtime.getRuntime().freeMemory()).toString();
            infoForm.append(text);
        }
    }
}

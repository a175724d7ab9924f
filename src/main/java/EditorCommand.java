/*
 * On any command from its screen, tells the owning save command's main object to switch back to
 * the editor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class EditorCommand implements CommandListener {
	private final SaveImageCommand owner;

	EditorCommand(SaveImageCommand owner) {
		this.owner = owner;
	}

	public final void commandAction(Command c,Displayable d) {
		owner.getMain().toEditor();
	}
}

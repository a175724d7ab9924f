import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/** Command to save an image. */
final class SaveImageCommand implements CommandListener {
	/** Prompt for file name. */
	private final TextBox nameField;
	/**	Image to be written to file system. */
	private final Image image;
	/**	Main frame/panel. */
	private final Main main;

	/** Create a save image command.
	 */
	SaveImageCommand(Main main, TextBox nameField, Image image) {
		this.main = main;
		this.nameField = nameField;
		this.image = image;
	}

	/** Take action, first save image to file,
	 * next change display to the editor viewport.
	 */
	public final void commandAction(Command c,Displayable d) {
		FileConnection connection = null;
		OutputStream output = null;
		try {
			// Connector.open needs a full file URL from the text box. An existing file is kept,
			// and the suffixed name is used without a second check, so create() throws if that
			// file exists too.
			connection = (FileConnection)Connector.open(nameField.getString(), Connector.READ_WRITE);
			if (connection.exists()) {
				connection.close();
				connection = (FileConnection)Connector.open(nameField.getString() + ".gif", Connector.READ_WRITE);
			}
			connection.create();
			output = connection.openOutputStream();
			JpegWriter.start(100);
			JpegWriter.addFrame(image);
			// A negative result from finish counts as a failed write and goes to the error form.
			if (JpegWriter.finish(output) < 0) throw new IOException("write failed");
			if (output != null) output.close();
			if (connection != null) connection.close();
			main.toEditor();
		} catch (Exception e) {
			// Close failures here are dropped so that the original error is the one reported.
			try {
				if (output != null) output.close();
				if (connection != null) connection.close();
			} catch (Exception e2) {
			}
			Form alert = new Form("error!");
			alert.append(e.getMessage() + "; " + e.toString());
			alert.addCommand(new Command("okay", Command.OK, 1));
			main.display.setCurrent(alert);
			alert.setCommandListener(new EditorCommand(this));
		}
	}

	/** Getter method for accessing the main frame/panel object. */
	final Main getMain() {
		return main;
	}
}

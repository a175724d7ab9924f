/*
 * Handles the commands of the file name box that FileBrowser opens when saving. Priorities 1 to 3
 * choose the extension, and a free name is found by adding [1], [2] and so on until no entry of
 * the current folder matches. The file is then saved as a model or an image under currentPath,
 * while Cancel (priority 4) shows the file screen again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class SaveNameListener
    implements CommandListener
{
    private final TextBox textBox;
    private final FileBrowser browser;
 
    SaveNameListener(FileBrowser browser, TextBox textBox)
    {
        this.browser = browser;
        this.textBox = textBox;
    }
    
    public final void commandAction(Command command, Displayable displayable)
    {
        // priorities 1..3 pick the file format, 4 is cancel
        if(command.getPriority() < 4)
        {
            String fileName = textBox.getString();
            String[] items = browser.list.items;
            String extension ="";
            // Priority 1 is the single Ok of model saving (.s3d), or the first image format
            // (.jpg).
            if(command.getPriority()==1)extension = browser.purpose == 1 ? ".s3d" : ".jpg";
            else if(command.getPriority()==2)extension = ".png"; else if(command.getPriority()==3)extension=".gif";
            // find the first free "name[n]" that is not already in the directory
            int index = -1;
            do
            {
                index++;
                boolean exists = false;
                // For example, with name "model", ".png" and a folder holding "model.png" and
                // "model[1].png", indices 0 and 1 match and index 2 gives "model[2].png".
                for (int i = 0; i < items.length; i++)if(items[i].equals(fileName + (index == 0 ? "" : "[" + Integer.toString(index) + "]") + extension) && !exists)exists = true;
                if(!exists)break;
            } while(true);
            if(browser.purpose != 1)
            {
                // The command priority is passed on as saveImage's format code.
                FileBrowser.saveImage(browser, command.getPriority(), browser.currentPath + textBox.getString()+(index == 0 ? "" : "[" + Integer.toString(index) + "]")+extension);
            } else
			{
			MenuScreen.saveModel(browser.currentPath + textBox.getString()+(index == 0 ? "" : "[" + Integer.toString(index) + "]")+extension);
			}
        } else
        {
           	Main.main.display.setCurrent(Main.main.fileScreen);
        }
    }
}

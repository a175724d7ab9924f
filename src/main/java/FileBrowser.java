/*
 * A full-screen file picker for opening or saving a model or an image, chosen by the purpose
 * passed to the constructor. loadDirectory fills list with the file system roots when currentPath
 * is "/", and otherwise with the entries of the folder at currentPath. Keys, soft keys and taps
 * all drive one small state machine held in state: browsing, the options popup drawn from
 * actionMenu, and the overwrite prompt. Picking a folder appends its name to currentPath and
 * reloads the list. Picking a file loads a model or opens an image as a texture; for saving, it
 * asks to overwrite or opens a name box whose SaveNameListener calls back into saveImage.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FileBrowser extends Canvas
{
    /**
     * Entries of currentPath. Whenever currentPath is not the root, the code treats index 0 as the
     * way up, matching the flag that loadDirectory passes to setItems.
     */
    Menu list;
    /**
     * Options popup. Save purposes (1, 3) get Select, New file and Cancel; open purposes get only
     * Select and Cancel. Index 1 therefore means New file in one case and Cancel in the other, and
     * rightSoftKeyAction tells them apart by checking purpose.
     */
    private Menu actionMenu;
    /**
     * Starts as "/", which stands for the list of roots. Entries ending in '/' are appended to it
     * as they are, so inside a folder it both begins and ends with '/', for example
     * "/root1/photos/".
     */
    String currentPath;
    // 0 browsing, 1 options menu open, 2 overwrite confirmation
    private int state;
    // 0 open model, 1 save model, 2 open image, 3 save image
    int purpose;
    /**
     * Point of the last press outside the popup, also updated on each drag; pointerReleased counts
     * a release at exactly this point as a tap.
     */
    private int pressX,pressY;
    /**
     * Image that saveImage writes. Nothing here assigns it, and saveImage does nothing while it is
     * null.
     */
    Image image;
	
    public FileBrowser(int purpose)
    {
        setFullScreenMode(true);
        currentPath = "/";
        state = 0;
        this.purpose = purpose;
        // Created with no items; the loadDirectory call at the end of the constructor fills it
        // before the first paint.
        list = new Menu(null, Settings2.font);
        if(purpose == 1 || purpose == 3)
		{
            actionMenu = new Menu(new String[] {
			Settings2.russian?"Выбрать":"Select", (Settings2.russian?"Новый файл":"New file"), (Settings2.russian?"Отмена":"Cancel")
			}
			, Settings2.font);
		}else
        {
            actionMenu = new Menu(new String[] {
			Settings2.russian?"Выбрать":"Select", (Settings2.russian?"Отмена":"Cancel")
			}
			, Settings2.font);
        }
        loadDirectory(currentPath);
    }
		
    public final void paint(Graphics g)
    {
        g.setColor(Settings2.background);
        g.fillRect(0, 0, Settings2.width, Settings2.screenHeight);
        // The list stops 40 px above the bottom, the height of the touch soft-key bar.
        list.paint(g, 0, 0, Settings2.width, Settings2.screenHeight - 40, 0);
       
        if(state == 0)
        {
            drawLeftSoftKey(g, Settings2.russian?"Назад":"Back");
            drawRightSoftKey(g, Settings2.russian?"Опции":"Options");
        }
        if(state == 1)
        {
            g.setColor(Settings2.background);
            // The popup is as wide as the Russian "New file" label in whatever language is active,
            // and three rows high, anchored to the bottom-right corner. pointerPressed uses a
            // similar width test to decide whether a tap lands inside it.
            g.fillRect(Settings2.width - Settings2.font.stringWidth("Новый файл"), Settings2.screenHeight - Settings2.font.getHeight() * 3, Settings2.font.stringWidth("Новый файл"), Settings2.font.getHeight() * 3);
            g.setColor(4473924);
            g.drawRect(Settings2.width - Settings2.font.stringWidth("Новый файл"), Settings2.screenHeight - Settings2.font.getHeight() * 3, Settings2.font.stringWidth("Новый файл"), Settings2.font.getHeight() * 3);
            actionMenu.paint(g, Settings2.width - Settings2.font.stringWidth("Новый файл"), Settings2.screenHeight - Settings2.font.getHeight() * 3, Settings2.font.stringWidth("Новый файл"), Settings2.font.getHeight() * 3, 2);
        }
        
        if(state == 2)
        {
            g.setColor(Settings2.background);
            // The prompt is centred on the screen, 60 px tall and as wide as the Russian prompt
            // text.
            g.fillRect(Settings2.width / 2 - Settings2.font.stringWidth("Перезаписать?") / 2, Settings2.screenHeight / 2 - 30, Settings2.font.stringWidth(("Перезаписать?")), 60);
            g.setColor(4473924);
            g.fillRect(Settings2.width / 2 - Settings2.font.stringWidth("Перезаписать?") / 2, Settings2.screenHeight / 2 - 30, Settings2.font.stringWidth("Перезаписать?"), 60);
            g.setColor(Settings2.textColor);
            g.drawString((Settings2.russian?"Перезаписать?":"Rewrite"), Settings2.width / 2, Settings2.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            drawLeftSoftKey(g, Settings2.russian?"Да":"Yes");
            drawRightSoftKey(g, Settings2.russian?"Нет":"No");
        }
    }
	
    /**
     * Draws a label in a rounded box at the bottom-left corner. The box is one font line high on a
     * keypad layout and 40 px high on a touch layout, matching the tap zone pointerPressed checks.
     * The label is drawn twice, one pixel apart with the darker copy first, which gives it a
     * shadow.
     */
    static void drawLeftSoftKey(Graphics g, String label)
    {
		int hh = g.getFont().getHeight();
       if(!Settings2.touchLayout)
					{
						
						g.setColor(0x8888FF);
						g.fillRoundRect(0, Settings2.screenHeight - hh + 1, g.getFont().stringWidth(label) + 5, hh - 1, 10, 10);
						g.setColor(0);
						g.drawRoundRect(0, Settings2.screenHeight - hh + 1, g.getFont().stringWidth(label) + 5, hh -2, 10, 10);
						g.setColor(5592405);
						g.drawString(label, 2, Settings2.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);		
						g.setColor(Settings2.textColor);
						g.drawString(label, 3, Settings2.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
					}else 
					{
						
						g.setColor(0x8888FF);
						g.fillRoundRect(0, Settings2.screenHeight - 40, g.getFont().stringWidth(label) + 5, 39, 15, 15);
						g.setColor(0);
						g.drawRoundRect(0, Settings2.screenHeight - 40, g.getFont().stringWidth(label) + 5, 38, 15, 15);
						g.setColor(5592405);
						g.drawString(label, 2, Settings2.screenHeight + hh / 2 - 20, Graphics.BOTTOM | Graphics.LEFT);		
						g.setColor(Settings2.textColor);
						g.drawString(label, 3, Settings2.screenHeight + hh / 2 - 19, Graphics.BOTTOM | Graphics.LEFT);
					}     
    }

    /**
     * Mirror of drawLeftSoftKey: the box is right-aligned to the screen width and the text is
     * anchored at its right edge.
     */
    static void drawRightSoftKey(Graphics g, String label)
    {
		 int hh =g.getFont().getHeight();
		 if(!Settings2.touchLayout)
					{
						
						
						g.setColor(0x8888FF);
						g.fillRoundRect(Settings2.width - g.getFont().stringWidth(label) - 5, Settings2.screenHeight - hh + 1, g.getFont().stringWidth(label) + 5, hh - 1, 10,  10);
						g.setColor(0);
						g.drawRoundRect(Settings2.width - g.getFont().stringWidth(label) - 5, Settings2.screenHeight - hh + 1, g.getFont().stringWidth(label) + 4, hh - 2, 10,  10);
						g.setColor(5592405);
						g.drawString(label, Settings2.width- 4, Settings2.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
						g.setColor(Settings2.textColor);
						g.drawString(label, Settings2.width - 3, Settings2.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);	
					}else 
					{
						
						g.setColor(0x8888FF);
						g.fillRoundRect(Settings2.width - g.getFont().stringWidth(label) - 5, Settings2.screenHeight - 40, g.getFont().stringWidth(label) + 5, 39, 15,  15);
						g.setColor(0);
						g.drawRoundRect(Settings2.width - g.getFont().stringWidth(label) - 5, Settings2.screenHeight - 40, g.getFont().stringWidth(label) + 4, 38, 15,  15);
						g.setColor(5592405);
						g.drawString(label, Settings2.width- 4, Settings2.screenHeight + hh / 2 - 20, Graphics.BOTTOM | Graphics.RIGHT);
						g.setColor(Settings2.textColor);
						g.drawString(label, Settings2.width - 3, Settings2.screenHeight + hh / 2 - 19, Graphics.BOTTOM | Graphics.RIGHT);	
					}
    }

    private void loadDirectory(String path)
    {
        Enumeration e = null;
        FileConnection fc = null;
        try
        {
            if(path.equals("/"))
			{
                e = FileSystemRegistry.listRoots();
            }
			else
                {
					if ((fc = (FileConnection)Connector.open("file://"+path)).exists())
                 {
                    e = fc.list();
                 }
			   fc.close();	
			}
        }
        catch(Exception ex)
        {
            e = null;
            try { if(fc != null) fc.close(); } catch(Exception ex2) { }
        }
        // a folder that can't be listed shows as empty, so that the items match currentPath
        list.setItems(e != null ? e : new Vector().elements(), !path.equals("/"));
        // Index 0 is then either the up entry or the first root.
        list.selectedIndex = 0;
    }
	
    protected final void keyReleased(int i)
    {
    }

    protected final void keyRepeated(int i)
    {
    }

    /**
     * Soft keys are matched first by key name, then by raw key code. A name match returns at once.
     * After a code match the game-action switch still runs, and repaint follows at the end.
     */
    protected final void keyPressed(int i)
    {
        String keyName = null;
        try
        {
            // getKeyName throws IllegalArgumentException for an invalid code. keyName then stays
            // null and only the raw codes are checked. Lowercasing makes the name matching
            // case-insensitive.
            keyName = getKeyName(i).toLowerCase();
        }
        catch(IllegalArgumentException ex)
        {
        }
        if(keyName != null)
        {
            if("soft1".equals(keyName) || "soft 1".equals(keyName) || "soft_1".equals(keyName) || "softkey 1".equals(keyName) || "sk2(left)".equals(keyName) || keyName.startsWith("left soft"))
            {
                leftSoftKeyAction();
                return;
            }
            if("soft2".equals(keyName) || "soft 2".equals(keyName) || "soft_2".equals(keyName) || "softkey 4".equals(keyName) || "sk1(right)".equals(keyName) || keyName.startsWith("right soft"))
            {
                rightSoftKeyAction();
                return;
            }
        }
        // soft key codes of various phone vendors
        switch(i)
        {
        default:
            break;

        case -202: 
        case -21: 
        case -6:
        case 21:
        case 57345: 
        case 105: 
        case 113: 
            leftSoftKeyAction();
            break;

        case -203: 
        case -22: 
        case -7:
        case 22: 
        case 57346: 
        case 106: 
        case 112: 
            rightSoftKeyAction();
            break;
        }
        // This switch is not skipped after a raw soft-key code matched above.
        switch(getGameAction(i))
        {
        case Canvas.UP:
            if(state == 0)
                list.moveUp();
            else
            if(state == 1)
                actionMenu.moveUp();
            break;

        case Canvas.DOWN:
            if(state == 0)
                list.moveDown();
            else
            if(state == 1)
                actionMenu.moveDown();
            break;

        case Canvas.FIRE:
            // By operator precedence this is state 0, or state 1 with Select highlighted; FIRE
            // then acts as Select. Any other popup item, and the overwrite prompt, go to
            // rightSoftKeyAction, so in state 2 FIRE answers No.
            if(state == 0 || state == 1 && actionMenu.selectedIndex == 0)
            {
                state = 0;
                // Outside the root, index 0 is the up entry.
                if(list.selectedIndex == 0 && !currentPath.equals("/"))
                {
                    goUp();
		 
                    break;
                }
                // Folder entries end with '/', so the ending of the joined path decides between
                // entering a folder and acting on a file. For example "/root1/" + "music/" enters
                // a folder, while "/root1/" + "a.s3d" does not.
                if((new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString()).endsWith("/"))
                {
                    currentPath = new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString();
                    loadDirectory(currentPath);
                    break;
                }
                if(purpose == 0)
				{
					MenuScreen.loadModel(new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString());
				} else
                if(purpose == 1)
				{
					// Saving a model onto an existing entry first asks whether to overwrite it;
					// leftSoftKeyAction performs the save on Yes.
					state = 2;
				} else
                if(purpose == 2)
				{
					openImage(new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString());
				} else
                if(purpose == 3)
                {
                    // Saving an image over a chosen file acts like picking New file:
                    // rightSoftKeyAction with index 1 opens the name box.
                    state = 1;
                    actionMenu.selectedIndex = 1;
                    rightSoftKeyAction();
                }
            } else
            {
                rightSoftKeyAction();
            }
            break;
        }
        repaint();
    }

    /**
     * Back while browsing, closes the popup when it is open, and means Yes in the overwrite
     * prompt. On Yes, a model is saved to the selected path; other purposes fall through to the
     * New file name box.
     */
    private void leftSoftKeyAction()
    {
        if(state == 0)
        {
            goUp();
            return;
        }
        if(state == 1)
        {
            state = 0;
            repaint();
            return;
        }
        if(state == 2)
        {
            if(purpose == 1)
			{
				MenuScreen.saveModel(new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString());
			} else
            {
                state = 1;
                actionMenu.selectedIndex = 1;
                rightSoftKeyAction();
            }
            return;
        }
    }

    /**
     * At the root this leaves the browser: image opening returns to the material screen, and every
     * other purpose goes back to the menu. Otherwise it drops the last folder. Searching from
     * length - 2 skips the trailing '/': "/root1/photos/" gives i = 6 and becomes "/root1/", and
     * "/root1/" gives i = 0 and becomes "/".
     */
    private void goUp()
    {
       if(currentPath.equals("/"))
	   {
		    if(purpose==2)Main.main.display.setCurrent(Main.main.materialScreen);
			else
            Main.main.toMenu();
			return;
       } 
        int i = currentPath.lastIndexOf('/', currentPath.length() - 2);
        currentPath = currentPath.substring(0, i + 1);
        loadDirectory(currentPath);
        repaint();
    }

    /**
     * Opens the popup while browsing, runs the highlighted popup item while it is open, and means
     * No in the overwrite prompt, which returns to browsing.
     */
    private void rightSoftKeyAction()
    {
        if(state == 0)
        {
            state = 1;
        } else
        if(state == 1)
        {
            switch(actionMenu.selectedIndex)
            {
            case 0:
                // Same choices as FIRE, but state is reset to browsing only when moving between
                // folders.
                if(list.selectedIndex == 0 && !currentPath.equals("/"))
                {
                 state = 0;
                    goUp();
                    break;
                }
                if(list.getSelectedItem().endsWith("/"))
                {
                    state = 0;
                    currentPath = new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString();
                    loadDirectory(currentPath);
                    break;
                }
                if(purpose == 0)
				{
					MenuScreen.loadModel(new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString());
				} else
                if(purpose == 1)
				{
					state = 2;
				} else
                if(purpose == 2)
				{
					openImage(new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString());
				} else
                if(purpose == 3)
                {
                    state = 1;
                    actionMenu.selectedIndex = 1;
                    rightSoftKeyAction();
                }
                break;

            case 1:
                if(purpose==1||purpose==3)
                {
                    // The name box is prefilled with the editor's model name, or "model" when that
                    // is empty, and holds up to 30 characters. Each command's priority, 1 to 4, is
                    // what SaveNameListener reads to pick the extension and format.
                    TextBox filenameTextBox = new TextBox((Settings2.russian?"Имя файла":"File name"), Main.main.editor.modelName.equals("")?"model":Main.main.editor.modelName, 30, TextField.ANY);
                    Main.main.display.setCurrent(filenameTextBox);
                    if(purpose==1) filenameTextBox.addCommand(new Command("Ok", Command.OK, 1)); 
					else if(purpose==3)
                    {
                        filenameTextBox.addCommand(new Command((Settings2.russian?"Сохранить в Jpg":"Save as Jpg"), Command.OK, 1));
                        filenameTextBox.addCommand(new Command((Settings2.russian?"Сохранить в Png":"Save as Png"), Command.OK, 2));
                        filenameTextBox.addCommand(new Command((Settings2.russian?"Сохранить в Gif":"Save as Gif"), Command.OK, 3));
                    }
                    filenameTextBox.addCommand(new Command((Settings2.russian?"Отмена":"Cancel"), Command.CANCEL, 4));
                    filenameTextBox.setCommandListener(new SaveNameListener(this, filenameTextBox));
                    break;
                } else
                {
                    // For open purposes index 1 is Cancel.
                    Main.main.toMenu();
                    break;
                }

            // Only save purposes have a third item (Cancel).
            case 2:
                Main.main.toMenu();
                break;
            }
        } else
        if(state == 2)
            state = 0;
        repaint();
    }

    /**
     * Reads the file into an Image and on success sets it as the material screen's texture and
     * shows that screen. A file that does not exist returns with no message. A read or decode
     * exception closes both streams, and the failure is reported with the path.
     */
    private static void openImage(String path)
    {
	    Image img = null;
        FileConnection fc = null;
        InputStream is = null;
        try
        {
			if (!(fc = (FileConnection) Connector.open("file://" + path, Connector.READ)).exists())
            {
                fc.close();
                return;
            }
            is = fc.openInputStream();
            img = Image.createImage(is);
			is.close();
			fc.close();
        }
        catch(Exception e) 
		{
            try { if(is != null) is.close(); if(fc != null) fc.close(); } catch(Exception e2) { }
		}
        if(img != null)
        {
            Main.main.materialScreen.setTexture(img);
            Main.main.display.setCurrent(Main.main.materialScreen);
        } else
        {
            MenuScreen.showError((Settings2.russian ? "Не удалось прочитать файл " : "Can't read the file ") + path);
        }
    }
	
	/**
	 * Scrolls by the vertical movement since the last press or drag, and only while browsing.
	 */
	protected final void pointerDragged(int x, int y)
    {
		if(state==0)
	    {	
	    list.scroll(y - pressY);
		pressY=y;
		repaint();
		}
    }  
    /**
     * Outside the popup, including the overwrite prompt, a press in the left or right quarter of
     * the 40 px bottom bar acts as that soft key. Any other press only records the point for a
     * later tap or drag. While the popup is open, a press in its column runs the item under y, and
     * a press anywhere else closes it.
     */
    protected final void pointerPressed(int x, int y)
    {
        if(state != 1)
		{
				if(x<=Settings2.width/4&&y>= Settings2.screenHeight - 40)
				{leftSoftKeyAction();return;}
				if(x>=Settings2.width - Settings2.width/4&&y>= Settings2.screenHeight - 40)
				{rightSoftKeyAction();	return;}
            pressX = x;
            pressY = y;
            return;
        }
		else
        if(x >= Settings2.width - Settings2.font.stringWidth((Settings2.russian?"Новый файл":"New File")))
        {
            // 0xffffff means no item under the pointer
            int n = actionMenu.indexAt(y);
            if(n != 0xffffff)
                {
				actionMenu.selectedIndex = n;
                rightSoftKeyAction();
            }
            
            return;
        } else
        {
            state = 0;
            repaint();
            return;
        }
    }   
	/**
	 * A release at exactly the press point counts as a tap, and any movement in between is treated
	 * as a drag. Tapping the item that is already selected activates it the way FIRE does, for the
	 * up entry, folders and purposes 0 to 2. Tapping another item only selects it.
	 */
	protected final void pointerReleased(int x, int y)
    {
        int pos = list.indexAt(y);
		if(pressX == x && pressY == y)
		{
			
			if(pos ==  list.selectedIndex)
			{
				if(list.selectedIndex == 0 && !currentPath.equals("/")){
				
					goUp();
				}	else
				if((new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString()).endsWith("/"))
				{
					currentPath = new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString();
					loadDirectory(currentPath);
				}else
				if(purpose == 0)
				{
					MenuScreen.loadModel(new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString());
				} else
				if(purpose == 1)
				{
					state = 2;
				} else
				if(purpose == 2)
				{
					openImage(new StringBuffer().append(currentPath).append(list.getSelectedItem()).toString());
				}
				}else if(pos != 0xffffff){
					list.selectedIndex=pos;
		}
          
			
		}
		repaint();
    }
	// format: 1 jpg, 2 png, 3 gif
	static void saveImage(FileBrowser browser, int format, String s)
    {
        // Replaces any existing file at s by deleting and re-creating it, writes the image with
        // the encoder the format picks, then returns to the editor. On failure both streams are
        // closed, the error text is shown and the return to the editor is skipped.
        if(browser.image != null)
        {
            FileConnection fc = null;
            OutputStream output = null;
            try
            {
                if ((fc = (FileConnection)Connector.open("file://"+s, Connector.READ_WRITE)).exists())
                {
                    fc.delete();
                }
                fc.create();
                output = fc.openDataOutputStream();
                switch(format)
                {
				case 1: 
		          new Settings(browser.image, 100, output);
				  break;
				  case 2: 
		          output.write(PngEncoder.encode(browser.image));
				  break;
				  case 3: 
				  JpegWriter.start(100);
                JpegWriter.addFrame(browser.image);
                // A negative result is turned into an exception so that the shared failure path
                // runs.
                if(JpegWriter.finish(output) < 0) throw new IOException();
				  break;
				 
				}
                
                output.flush();
                output.close();
                fc.close();
            }
            catch(Exception exception)
            {
                try { if(output != null) output.close(); if(fc != null) fc.close(); } catch(Exception e2) { }
                MenuScreen.showError((Settings2.russian ? "Не удалось сохранить файл " : "Can't save the file ") + s + "\n" + exception.toString());
                return;
            }
            Main.main.toEditor();
        }
    }
}

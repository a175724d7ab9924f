/*
 * Drives FileBrowser with raw key codes and pointer events on the emulated files under Midp.files.
 * It covers a tap off the list, a folder that disappears before it is opened, and saving a render
 * through the New file TextBox.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The file browser and the saved render, driven by keys and taps as on the phone. */
public class ImageFileTest {
    static final int DOWN = -2, FIRE = -5, OPTIONS = -7;

    static FileBrowser intoC() { // the browser shown, from the roots into c/
        FileBrowser f = Main.main.fileScreen;
        // At most 9 DOWNs look for c/, and FIRE then opens whatever is selected.
        for (int i = 0; i < 9 && !"c/".equals(f.list.getSelectedItem()); i++) f.keyPressed(DOWN);
        f.keyPressed(FIRE);
        return f;
    }

    @Test
    public void tapBelowTheLastItemKeepsTheSelection() throws Exception {
        Midp.start().toOpen();
        FileBrowser f = Main.main.fileScreen;
        f.paint(Image.createImage(240, 320).getGraphics());
        // The tap at y 250 is expected to fall below the last listed root, so it must not move the
        // selection.
        f.pointerPressed(100, 250);
        f.pointerReleased(100, 250);
        assertEquals("c/", f.list.getSelectedItem());
    }

    @Test
    public void folderThatCantBeListedShowsOnlyTheWayUp() throws Exception {
        Midp.start().toOpen();
        new File(Midp.files, "c/gone").mkdir();
        FileBrowser f = intoC();
        for (int i = 0; i < 20 && !"gone/".equals(f.list.getSelectedItem()); i++) f.keyPressed(DOWN);
        // The folder is deleted after it is selected but before FIRE opens it, so listing it
        // fails.
        new File(Midp.files, "c/gone").delete();
        f.keyPressed(FIRE);
        assertEquals("/c/gone/", f.currentPath);
        assertArrayEquals(new String[] { ".." }, f.list.items);
    }

    @Test
    public void renderThatCantBeWrittenShowsAnErrorAndOneThatCanIsSaved() throws Exception {
        Midp.newEditor();
        Main.main.toSaveRender();
        FileBrowser f = intoC();
        f.keyPressed(OPTIONS);
        f.keyPressed(DOWN);
        f.keyPressed(OPTIONS); // New file
        TextBox t = (TextBox) Midp.shown(TextBox.class);
        t.setString("none/render");
        // Command type 4 is Command.OK; the display access delivers it to the TextBox as if chosen
        // on screen.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("Save as Gif", 4, 3), t);
        // The none/ folder does not exist under c/, so saving fails and a Form is shown.
        assertTrue(Midp.shown(Form.class) instanceof Form);
        t.setString("render");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("Save as Gif", 4, 3), t);
        assertTrue(Midp.shown(EditorCanvas.class) instanceof EditorCanvas);
        assertEquals("GIF89a", new String(Files.readAllBytes(new File(Midp.files, "c/render.gif").toPath()), 0, 6, "US-ASCII"));
    }
}

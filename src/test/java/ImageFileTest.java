import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** The file browser and the saved render, driven by keys and taps as on the phone. */
public class ImageFileTest {
    @Test
    public void tapBelowTheLastItemKeepsTheSelection() throws Exception {
        Midp.start().toOpen();
        FileBrowser f = Main.main.fileScreen;
        f.paint(Image.createImage(240, 320).getGraphics());
        f.pointerPressed(100, 250);
        f.pointerReleased(100, 250);
        assertEquals("c/", f.list.getSelectedItem());
    }
}


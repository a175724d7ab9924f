/*
 * Checks starting the MIDlet and its settings. It covers first-run setup leading to the menu,
 * values written by saveSet coming back on startApp, the settings form when one field is empty,
 * and a box placed in the editor with number keys. Every test shares the one MIDlet from
 * Midp.start and calls startApp again directly. The settings are static Settings2 fields, so the
 * tests set them first and reset showGrid at the end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void firstRunSetupLeadsToMenu() throws Exception {
        Main main = Midp.start();
        try {
            // Deleting the store makes startApp show SetupScreen. A missing store throws, and that
            // is ignored.
            RecordStore.deleteRecordStore("S3DEditor 0.6");
        } catch (Exception e) {
        }
        main.startApp();
        SetupScreen setup = (SetupScreen) Midp.shown(SetupScreen.class);
        // One DOWN before the first -6 is what leaves Settings2.russian false.
        setup.keyPressed(setup.getKeyCode(Canvas.DOWN));
        setup.keyPressed(-6); // English, then no touch, then 30x30 icons
        setup.keyPressed(-6);
        setup.keyPressed(-6);
        assertFalse(Settings2.russian);
        assertFalse(Settings2.touchLayout);
        assertTrue(Midp.shown(MenuScreen.class) instanceof MenuScreen);
    }

    @Test
    public void settingsAreKeptAcrossAStart() throws Exception {
        Main main = Midp.start();
        Settings2.textColor = 0x123456;
        Settings2.viewDistance = 12345;
        Settings2.largeIcons = true;
        Settings2.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        main.saveSet();
        // The saved fields are zeroed, so the asserts pass only if startApp loads the stored
        // values. Only the font's size is checked.
        Settings2.textColor = 0;
        Settings2.viewDistance = 0;
        Settings2.largeIcons = false;
        main.startApp();
        assertTrue(Midp.shown(MenuScreen.class) instanceof MenuScreen);
        assertEquals(0x123456, Settings2.textColor);
        assertEquals(12345, Settings2.viewDistance);
        assertTrue(Settings2.largeIcons);
        assertEquals(Font.SIZE_LARGE, Settings2.font.getSize());
    }

    @Test
    public void settingsWithAnEmptyFieldApplyTheRest() throws Exception {
        Main main = Midp.start();
        main.menuScreen = null;
        main.toMenu();
        MenuScreen menu = (MenuScreen) Midp.shown(MenuScreen.class);
        // Five DOWN presses move to the menu entry that -7 then opens.
        for (int i = 0; i < 5; i++) {
            menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        }
        menu.keyPressed(-7); // Settings
        Form form = (Form) Midp.shown(Form.class);
        ((TextField) form.get(3)).setString(""); // projection scale
        ((ChoiceGroup) form.get(5)).setSelectedFlags(new boolean[] { true, true, false, false, false });
        // Scale is 300 before Ok and stays 300 afterwards, so the emptied field leaves it
        // untouched. showGrid turns from false to true, so the other fields still apply.
        Settings2.scale = 300;
        Settings2.showGrid = false;
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("Ok", Command.OK, 1), form);
        assertEquals(300, Settings2.scale);
        assertTrue(Settings2.showGrid);
        assertTrue(Midp.shown(MenuScreen.class) instanceof MenuScreen);
        // showGrid is static, so it is cleared again for later tests.
        Settings2.showGrid = false;
    }

    @Test
    public void boxPlacedWithCursorKeysIsDrawn() throws Exception {
        Main main = Midp.start();
        main.newEditor();
        main.toEditor();
        EditorCanvas editor = main.editor;
        // NUM5 before and after the moves brackets them. Each move key is pressed and released,
        // and the result is one layer of 12 triangles.
        editor.keyPressed(Canvas.KEY_NUM5);
        int[] moves = { Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM3 };
        for (int i = 0; i < moves.length; i++) {
            editor.keyPressed(moves[i]);
            editor.keyReleased(moves[i]);
        }
        editor.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, editor.scene.layers.size());
        assertEquals(12, ((MeshGroup) editor.scene.layers.elementAt(0)).primitives.size());
        editor.renderScene();
        int drawn = 0;
        for (int i = 0; i < editor.pixels.length; i++) {
            if ((editor.pixels[i] & 0xFFFFFF) != Settings2.background) {
                drawn++;
            }
        }
        // A drawn box must change more than 100 pixels from the background.
        assertTrue(drawn > 100);
    }
}

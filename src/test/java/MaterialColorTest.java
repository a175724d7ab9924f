/*
 * Drives the material editor and colour picker with key codes and checks the colours they store,
 * starting from the scene of Midp.newEditor or the menu of Midp.start. shows polls the display
 * because screens may change after a delay. near compares each channel within 5, and tests that
 * change the static Settings2 colours restore them at the end.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MaterialColorTest {
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5; // soft keys -6, -7

    static MeshGroup box(EditorCanvas e) { // selected once placed
        for (int k = 0; k < 5; k++) {
            // MIDP digit key codes equal their characters, so this presses 5, 6, 2, 3 and 5 once
            // each, placing a box.
            e.keyPressed("56235".charAt(k));
            e.keyReleased("56235".charAt(k));
        }
        return (MeshGroup) e.scene.layers.lastElement();
    }

    static MaterialEditorCanvas material(EditorCanvas e, int down) { // long *, Add, properties
        e.keyRepeated(Canvas.KEY_STAR);
        MaterialEditorCanvas m = Main.main.materialScreen;
        m.keyPressed(-6);
        // FIRE comes first, then down DOWNs, so down 6 gives FIRE and six DOWNs.
        for (int i = -1; i < down; i++) m.keyPressed(i < 0 ? FIRE : DOWN);
        return m;
    }

    static void keys(MaterialEditorCanvas m, int... k) {
        for (int i : k) m.keyPressed(i);
    }

    static void shows(Object s) throws Exception {
        // Polls up to 99 times at 50 ms, about 5 s, before asserting.
        for (int i = 0; i < 99 && Main.main.display.getCurrent() != s; i++) Thread.sleep(50);
        assertSame(s, Main.main.display.getCurrent());
    }

    static void near(int c, int rgb) {
        // The delta overload of assertEquals allows 5 per channel.
        for (int s = 0; s < 24; s += 8) assertEquals(rgb >> s & 255, c >> s & 255, 5);
    }

    @Test
    public void materialNamedAndApplied() throws Exception {
        EditorCanvas e = Midp.newEditor();
        MeshGroup box = box(e);
        MaterialEditorCanvas m = material(e, 0);
        m.keyPressed(FIRE);
        TextBox t = (TextBox) Midp.shown(TextBox.class);
        t.setString("Gold");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("Ok", 4, 1), t);
        shows(m);
        // Five DOWNs and FIRE open the colour picker, and -7 goes back, leaving the colour white.
        keys(m, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, -7); // colour picker, Back
        near(m.selectedMaterial.color, 0xFFFFFF);
        keys(m, -7, -6, DOWN, FIRE); // list, menu, Apply
        assertEquals("Gold", m.selectedMaterial.name);
        assertSame(m.selectedMaterial, ((Triangle) box.primitives.lastElement()).material);
    }

    @Test
    public void textureFromFileThenDeleted() throws Exception {
        // Type 1 is TYPE_INT_RGB; pixel (2, 1) is index 1 * 3 + 2 = 5 of the 3-wide image and is
        // read back with opaque alpha.
        BufferedImage png = new BufferedImage(3, 2, 1);
        png.setRGB(2, 1, 0x00FF00);
        ImageIO.write(png, "png", new File(Midp.files, "c/m.png"));
        MaterialEditorCanvas m = material(Midp.newEditor(), 6);
        keys(m, FIRE, -7); // texture, Add
        FileBrowser f = Main.main.fileScreen;
        for (String item : new String[] { "c/", "m.png" }) {
            for (int i = 0; i < 9 && !item.equals(f.list.getSelectedItem()); i++) f.keyPressed(DOWN);
            f.keyPressed(FIRE);
        }
        shows(m);
        assertEquals(0xFF00FF00, m.selectedMaterial.pixels[5]);
        keys(m, -7, DOWN, FIRE); // Change, Delete
        assertNull(m.selectedMaterial.pixels);
    }

    static void rgbMode() { // the mode is kept
        // KEY_NUM1 on a fresh picker sets the mode that later pickers keep.
        new ColorPickerCanvas().keyPressed(Canvas.KEY_NUM1);
    }

    @Test
    public void shortStarColourGoesToNextBox() throws Exception {
        EditorCanvas e = Midp.newEditor();
        rgbMode();
        e.keyPressed(Canvas.KEY_STAR);
        e.keyReleased(Canvas.KEY_STAR);
        ColorPickerCanvas p = Main.main.colorScreen;
        p.keyPressed(LEFT); // red
        p.keyPressed(FIRE);
        shows(e);
        // LEFT lowers red by 5, so white becomes 0xFAFFFF, and that colour goes to the box placed
        // next.
        assertEquals(0xFAFFFF, ((Triangle) box(e).primitives.elementAt(0)).color);
    }

    @Test
    public void paletteKeepsItsColour() throws Exception {
        Midp.newEditor();
        ColorPickerCanvas p = new ColorPickerCanvas();
        p.setRgb(0x3366CC);
        p.keyPressed(Canvas.KEY_NUM3);
        p.paint(Image.createImage(240, 320).getGraphics());
        p.keyPressed(FIRE);
        near(Main.main.editor.color, 0x3366CC);
    }

    static int field(int t) {
        // Index 0 is a placeholder so t 1..7 index the settings directly; each call re-reads the
        // static fields.
        return new int[] { 0, Settings2.gridColor, Settings2.selectionColor, Settings2.lightColor, Settings2.background,
            Settings2.textColor, Settings2.menuBackground, Settings2.toolColor }[t];
    }

    static void colour(int t, int rgb) {
        Main.main.setColor(t);
        Main.main.colorScreen.setRgb(rgb);
        Main.main.colorScreen.keyPressed(FIRE);
    }

    @Test
    public void sevenSettingColours() throws Exception {
        Main main = Midp.start();
        rgbMode();
        main.toMenu();
        for (int t = 1; t <= 7; t++) {
            int saved = field(t);
            // Each setting is set to 0x100000 * t, then RIGHT raises its red by 0x05, so t = 6
            // gives 0x650000, the menu background.
            colour(t, 0x100000 * t);
            main.setColor(t);
            main.colorScreen.keyPressed(RIGHT); // red
            main.colorScreen.keyPressed(FIRE);
            // Only setting 7 returns to the editor; the others return to the menu.
            shows(t == 7 ? (Object) main.editor : main.menuScreen);
            assertEquals(0x100000 * t + 0x50000, field(t));
            if (t == 6) assertEquals(0x650000, main.menuScreen.background.color);
            // Restores the saved colour, since the fields are static and shared with other tests.
            colour(t, saved);
        }
    }

    @Test
    public void selectionAndLightColoursMarkTheLight() throws Exception {
        Midp.start();
        rgbMode();
        int selection = field(2), light3 = field(3);
        colour(2, 0x00FF00);
        colour(3, 0xFF00FF);
        EditorTest t = new EditorTest();
        t.newScene();
        // EditorTest's helpers place a light, which stays selected.
        t.pickPrimitive(9); // omni light, placed selected
        t.press(Canvas.KEY_NUM5);
        Light light = (Light) t.editor.scene.markers.elementAt(0);
        Image screen = Image.createImage(240, 320);
        int[] rgb = new int[1];
        for (int selected = 1; selected >= 0; selected--) {
            if (selected == 0) EditorCanvas.selection = null;
            t.editor.renderScene();
            t.editor.drawOverlay();
            t.editor.paint(screen.getGraphics());
            // The pixel 6 right and 6 below the light's screen position shows the selection colour
            // while selected and the light colour after deselection.
            screen.getRGB(rgb, 0, 1, light.screenX + 6, light.screenY + 6, 1, 1);
            near(rgb[0], selected == 1 ? 0x00FF00 : 0xFF00FF);
        }
        colour(2, selection);
        colour(3, light3);
    }
}

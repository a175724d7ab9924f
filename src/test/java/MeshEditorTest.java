/*
 * Drives the mesh editor screen with key and pointer events and checks the effect on a 600-unit
 * box whose first two triangles are selected. Before each test, boxSelected starts the MIDlet
 * through Midp, opens a new editor, adds the box as the last layer and refills the static
 * selection vectors. open sets MeshEditor.curTab, builds the screen and, for each entry, presses
 * DOWN that many times and then -7. So {2, 1} means two DOWN presses, a pick, then one DOWN press
 * and a pick. Results are read from the box's triangles, the scene's layers and the editor's
 * statics.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MeshEditorTest {
    ShapeList scene;
    MeshGroup box;

    @Before
    public void boxSelected() throws Exception {
        Midp.start().newEditor();
        Main.main.toEditor();
        scene = Main.main.editor.scene;
        // The tests use face(0) to face(11), and StartTest expects a box to hold twelve triangles.
        scene.addLayer(JpegEncoder.buildBox(new Point3D(-300, -300, -300), new Point3D(300, 300, 300), 0x888888), "box");
        box = scene.getLastLayer();
        // New vectors replace whatever an earlier test left in these static selections.
        EditorCanvas.selection = new Vector();
        EditorCanvas.selection.addElement(box);
        EditorCanvas.faceSelection = new Vector();
        EditorCanvas.faceSelection.addElement(face(0));
        EditorCanvas.faceSelection.addElement(face(1));
    }

    Triangle face(int i) {
        return (Triangle) box.primitives.elementAt(i);
    }

    // picks each item with the joystick and the right soft key
    static MeshEditor open(int tab, int[] items) {
        // The tab is static on MeshEditor and is set here before the screen is created.
        MeshEditor.curTab = tab;
        MeshEditor me = new MeshEditor();
        Main.main.display.setCurrent(me);
        for (int i = 0; i < items.length; i++) {
            for (int d = 0; d < items[i]; d++) {
                me.keyPressed(me.getKeyCode(Canvas.DOWN));
            }
            // An entry of 0 picks the item under the cursor without moving it.
            me.keyPressed(-7);
        }
        return me;
    }

    @Test
    public void joystickSwitchesTabs() {
        MeshEditor me = open(0, new int[0]);
        // Two RIGHT presses from tab 0 reach tab 2, and one LEFT press goes back to tab 1.
        me.keyPressed(me.getKeyCode(Canvas.RIGHT));
        me.keyPressed(me.getKeyCode(Canvas.RIGHT));
        assertEquals(2, MeshEditor.curTab);
        me.keyPressed(me.getKeyCode(Canvas.LEFT));
        assertEquals(1, MeshEditor.curTab);
    }

    @Test
    public void propertiesOkRenamesAndHides() throws Exception {
        // Picking the first item on tab 0 shows a Form with a text field and a choice group. Ok is
        // then sent through MicroEmulator's display access, as if the user had pressed it.
        MeshEditor me = open(0, new int[] { 0 });
        Form form = (Form) Midp.shown(Form.class);
        ((TextField) form.get(0)).setString("Cube");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, false);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("Ok", Command.SCREEN, 1), form);
        assertEquals("Cube", box.name);
        assertFalse(box.visible);
        // After Ok, the display returns to the same mesh editor instance.
        assertSame(me, Midp.shown(MeshEditor.class));
    }

    @Test
    public void uvCornerDragsAndMaterialPreviews() throws Exception {
        Material tex = new Material();
        tex.loadImage(Image.createImage("/img/30/tex.jpg"));
        MaterialEditorCanvas.materials.addElement(tex);
        // The texture's first pixel, without alpha, is what the preview should show once the
        // texture is chosen.
        int texel = tex.pixels[0] & 0xFFFFFF;
        // Face 0's corners lie near the UV origin and face 1's near 0.5, so they are drawn apart
        // on the UV tab.
        face(0).uvs = new float[] { 0, 0, 0.1F, 0, 0, 0.1F };
        face(1).uvs = new float[] { 0.5F, 0.5F, 0.6F, 0.5F, 0.5F, 0.6F };
        MeshEditor me = open(1, new int[] { 1 });
        me.keyPressed(me.getKeyCode(Canvas.FIRE)); // takes the corner at the cursor
        Image screen = Image.createImage(240, 320);
        me.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 117, 137, 1, 1); // face 1's first corner: not the one taken
        assertEquals(0x000099, rgb[0] & 0xFFFFFF);
        me.keyPressed(me.getKeyCode(Canvas.RIGHT));
        // RIGHT moves the taken corner, so face 0's first u rises above its starting 0.
        assertTrue(face(0).uvs[0] > 0);
        // # steps the preview to the texture, * steps to a preview showing the background, and the
        // on-screen button steps back to the texture.
        me.keyPressed(Canvas.KEY_POUND);
        assertEquals(texel, previewPixel(me));
        me.keyPressed(Canvas.KEY_STAR);
        assertEquals(Settings2.background, previewPixel(me));
        me.pointerPressed(70, 300); // the "<" button
        assertEquals(texel, previewPixel(me));
    }

    /**
     * The whole screen is painted into a fresh 240x320 image, and pixel (60, 60) is read with its
     * alpha removed.
     */
    static int previewPixel(MeshEditor me) {
        Image screen = Image.createImage(240, 320);
        me.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 60, 60, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void normalsInvertAndRecalculate() {
        open(0, new int[] { 2, 0 });
        // Picking item 2 and then its first sub-item leaves face 0 with normalZ 1. Picking the
        // second sub-item after all twelve faces are marked double-sided turns it to -1, and
        // vertex A's dirZ must still be a number.
        assertEquals(1, face(0).normalZ, 0);
        for (int i = 0; i < 12; i++) {
            face(i).doubleSided = true;
        }
        open(0, new int[] { 2, 1 });
        assertEquals(-1, face(0).normalZ, 0);
        assertFalse(Float.isNaN(face(0).vertexA.dirZ));
    }

    @Test
    public void smoothingOnThenOff() {
        // Item 3, sub-item 0 on tab 1 sets doubleSided on the selected face 1 but not on the
        // unselected face 2. Sub-item 1 clears it again.
        open(1, new int[] { 3, 0 });
        assertTrue(face(1).doubleSided);
        assertFalse(face(2).doubleSided);
        open(0, new int[] { 3, 1 });
        assertFalse(face(1).doubleSided);
    }

    @Test
    public void testMaterialThenDeleteMaterial() {
        // Item 4 adds one 64x64 material, and face 11, which is outside the face selection,
        // receives it. Item 5 on tab 1 then clears it from the selected face 0 only.
        open(0, new int[] { 4 });
        assertEquals(1, MaterialEditorCanvas.materials.size());
        assertEquals(64 * 64, face(11).material.pixels.length);
        open(1, new int[] { 5 });
        assertNull(face(0).material);
        assertNotNull(face(2).material);
    }

    @Test
    public void deleteRemovesSelectedObject() {
        // Item 6 on tab 0 removes the box layer and sets the selection to null.
        open(0, new int[] { 6 });
        assertTrue(scene.layers.isEmpty());
        assertNull(EditorCanvas.selection);
    }

    @Test
    public void deletingEveryVertexRemovesTheObject() {
        // With one vertex selected on tab 2, item 6 keeps the object but cuts it from 12 triangles
        // to 6. With every vertex selected, the object itself goes.
        EditorCanvas.pointSelection = new Vector();
        EditorCanvas.pointSelection.addElement(box.vertices.elementAt(0));
        open(2, new int[] { 6 });
        assertSame(box, scene.getLastLayer());
        assertEquals(6, box.primitives.size());
        EditorCanvas.pointSelection = (Vector) box.vertices.clone();
        open(2, new int[] { 6 });
        assertTrue(scene.layers.isEmpty());
    }

    @Test
    public void detachMovesFacesToNewObject() {
        // Item 7 moves the two selected faces into a new last layer, leaving 10 in the box. The
        // new layer holds 4 vertices, so the two triangles share two corners.
        open(1, new int[] { 7 });
        assertEquals(2, scene.layers.size());
        assertEquals(10, box.primitives.size());
        assertEquals(2, scene.getLastLayer().primitives.size());
        assertEquals(4, scene.getLastLayer().vertices.size());
    }
}

/*
 * Drives EditorCanvas through its key handlers on an off-screen 240x320 Graphics. press sends each
 * key with one paint between press and release, and game maps game actions to device key codes.
 * The pick helpers walk the catalogue and tool bar while reading private fields through
 * reflection. Each test starts from Midp.newEditor with MeshEditor.curTab reset, and tests clear
 * the static EditorCanvas.selection themselves before checking a new selection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The 3D editor's jobs, driven by its keys as on the phone. */
public class EditorTest {
    EditorCanvas editor;
    Graphics screen;

    @Before
    public void newScene() throws Exception {
        editor = Midp.newEditor();
        MeshEditor.curTab = 0;
        screen = Image.createImage(240, 320).getGraphics();
    }

    /** A key pressed, held for one frame and released. */
    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            editor.keyPressed(key);
            editor.paint(screen);
            editor.keyReleased(key);
        }
    }

    void press(int key) {
        press(key, 1);
    }

    int game(int action) {
        return editor.getKeyCode(action);
    }

    /** The editor's current tool or primitive (private fields). */
    int editorField(String name) throws Exception {
        java.lang.reflect.Field f = EditorCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // The field is read as a boxed Short, so it must be declared short; any other type throws
        // ClassCastException.
        return ((Short) f.get(editor)).intValue();
    }

    /** The catalogue (left soft key), arrows to the primitive, right soft key. */
    void pickPrimitive(int index) throws Exception {
        press(-6);
        while (editorField("primitiveIndex") != index) {
            press(game(Canvas.RIGHT));
        }
        press(-7);
    }

    /** The tool bar (key 0): 0-3 view tools, 4-7 selection, 8-10 transforms. */
    void pickTool(int mode) throws Exception {
        press(Canvas.KEY_NUM0);
        // Two UPs reach the top row, then 0, 1 or 2 DOWNs choose the row: mode 5 needs one and
        // mode 9 two.
        press(game(Canvas.UP), 2);
        press(game(Canvas.DOWN), mode < 4 ? 0 : mode < 8 ? 1 : 2);
        while (editorField("toolMode") != mode) {
            // Then LEFT or RIGHT moves toward mode, re-reading toolMode after every press.
            press(game(editorField("toolMode") < mode ? Canvas.RIGHT : Canvas.LEFT));
        }
        press(game(Canvas.FIRE));
    }

    /** Sets a point with 5, moves the cursor 150 along x and y, sets the next with 5. */
    void drag() {
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM6, 3);
        press(Canvas.KEY_NUM2, 3);
        press(Canvas.KEY_NUM5);
    }

    MeshGroup placeBox() throws Exception {
        pickPrimitive(0);
        // The box is started with 5, sized with four presses each of 6, 2 and 3, and placed with
        // 5.
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM6, 4);
        press(Canvas.KEY_NUM2, 4);
        press(Canvas.KEY_NUM3, 4);
        press(Canvas.KEY_NUM5);
        return editor.scene.getLastLayer();
    }

    @Test
    public void primitivesLightAndPolygonObjectArePlacedWithTheCursor() throws Exception {
        // Index 7, the polygon object, is skipped here and drawn point by point below; catalogue
        // index 9 is a light.
        String[] kinds = { "box", "torus", "pyramid", "cylinder", "cone", "sphere", "disk", null, "plane" };
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] != null) {
                pickPrimitive(i);
                drag();
                assertTrue(editor.scene.getLastLayer().name.startsWith(kinds[i]));
                assertFalse(editor.scene.getLastLayer().primitives.isEmpty());
            }
        }
        pickPrimitive(9);
        press(Canvas.KEY_NUM5);
        // The light goes to markers, not layers, and is left selected.
        assertEquals(1, editor.scene.markers.size());
        assertSame(editor.scene.markers.elementAt(0), EditorCanvas.selection.elementAt(0));

        pickPrimitive(7);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM6, 3);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM2, 3);
        press(Canvas.KEY_NUM5);
        press(-7);
        // The loop's 8 primitives plus the polygon make 9 layers, the polygon last as Object_8.
        assertEquals(9, editor.scene.layers.size());
        assertEquals(1, editor.scene.getLastLayer().primitives.size());
        assertEquals("Object_8", editor.scene.getLastLayer().name);
    }

    @Test
    public void viewIsRotatedPannedZoomedSwitchedAndReset() throws Exception {
        placeBox();
        pickTool(1);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM2);
        assertEquals(45, editor.angleXZ);
        assertEquals(15, editor.angleYZ);
        press(game(Canvas.UP), 4); // the joystick tilts 5 a step, wrapping at 0 and 360
        // 15 - 4 * 5 = -5 wraps to 355, and two DOWNs give 365, which wraps to 5.
        assertEquals(355, editor.angleYZ);
        press(game(Canvas.DOWN), 2);
        assertEquals(5, editor.angleYZ);
        pickTool(2);
        press(Canvas.KEY_NUM6);
        // Tool 2 pans and tool 3 zooms; only the sign of each change is checked.
        assertTrue(editor.offsetX < 0);
        pickTool(3);
        press(Canvas.KEY_NUM2);
        assertTrue(editor.distance < 0);
        Main.main.resetView();
        assertEquals(40, editor.angleXZ);
        assertEquals(0, editor.offsetX);
        assertEquals(0, editor.distance);

        press(Canvas.KEY_NUM7);
        press(game(Canvas.DOWN), 3);
        press(game(Canvas.FIRE));
        // Key 7 opens the view menu, and three DOWNs and FIRE pick view type 3.
        assertEquals(3, editor.viewType);
        press(Canvas.KEY_NUM7);
        press(game(Canvas.DOWN), 7); // the separator is skipped: "wires"
        press(game(Canvas.FIRE));
        assertEquals(3, editor.renderMode);
    }

    @Test
    public void objectsFacesAndVerticesAreSelectedByPickRectangleBoxAndList() throws Exception {
        MeshGroup box = placeBox();
        editor.renderScene();
        // Screen bounds need a rendered scene; b[0] and b[2] are the x limits and b[1] and b[3]
        // the y limits, so the cursor goes to the box centre.
        int[] b = box.getScreenBounds(editor.transform);
        EditorCanvas.selection = null;
        pickTool(4);
        editor.cursor.screenX = (b[0] + b[2]) / 2;
        editor.cursor.screenY = (b[1] + b[3]) / 2;
        press(Canvas.KEY_NUM5);
        assertSame(box, EditorCanvas.selection.elementAt(0));

        pickTool(5);
        // The same drag, from 2 pixels above and left of the box over 15 presses each of 6 and 8,
        // runs on all three tabs and fills the face and vertex selections: 12 faces and 8
        // vertices.
        for (int tab = 0; tab < 3; tab++) {
            MeshEditor.curTab = tab;
            editor.cursor.screenX = b[0] - 2;
            editor.cursor.screenY = b[1] - 2;
            press(Canvas.KEY_NUM5);
            press(Canvas.KEY_NUM6, 15);
            press(Canvas.KEY_NUM8, 15);
            press(Canvas.KEY_NUM5);
        }
        assertEquals(12, EditorCanvas.faceSelection.size());
        assertEquals(8, EditorCanvas.pointSelection.size());
        MeshEditor.curTab = 0;

        EditorCanvas.selection = null;
        pickTool(6);
        // Tool 6 takes two world-space corners, -10 and 10 on every axis, each set with 5.
        editor.cursor.worldX = editor.cursor.worldY = editor.cursor.worldZ = -10;
        press(Canvas.KEY_NUM5);
        editor.cursor.worldX = editor.cursor.worldY = editor.cursor.worldZ = 10;
        press(Canvas.KEY_NUM5);
        assertSame(box, EditorCanvas.selection.elementAt(0));

        EditorCanvas.selection = null;
        pickTool(7);
        // Tool 7 opens the object list (screen state 9), where FIRE picks the box.
        assertEquals(9, editor.screenState);
        press(game(Canvas.FIRE));
        assertSame(box, EditorCanvas.selection.elementAt(0));
        press(-6); // select all / deselect: deselect
        press(game(Canvas.DOWN));
        press(game(Canvas.FIRE));
        assertNull(EditorCanvas.selection);
    }

    @Test
    public void selectionIsMovedRotatedScaledCancelledAndDuplicated() throws Exception {
        MeshGroup box = placeBox();
        pickTool(8);
        press(Canvas.KEY_NUM6, 3);
        press(Canvas.KEY_NUM5);
        // Tool 8 moves the selection: three presses of 6 put the 200-wide box at 60..260.
        assertEquals(60, box.minX);
        assertEquals(260, box.maxX);

        pickTool(10);
        press(Canvas.KEY_NUM6, 3);
        press(-7); // cancel, back to the tool bar
        assertEquals(260, box.maxX);
        // Screen state 5 is the tool bar, so FIRE reopens tool 10 for a second try, applied with
        // 5.
        assertEquals(5, editor.screenState);
        press(game(Canvas.FIRE));
        press(Canvas.KEY_NUM6, 3);
        press(Canvas.KEY_NUM5);
        assertTrue(box.maxX - box.minX > 200);

        pickTool(9);
        press(Canvas.KEY_NUM6, 3);
        press(Canvas.KEY_NUM5);
        // Tool 9 turns the box, so its z extent grows past 200.
        assertTrue(box.maxZ - box.minZ > 200);

        pickTool(8);
        // Holding * while the move is applied leads to the duplicate screen, state 10.
        editor.keyPressed(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        editor.keyReleased(Canvas.KEY_STAR);
        assertEquals(10, editor.screenState);
        press(game(Canvas.UP)); // two copies
        press(-6);
        assertEquals(3, editor.scene.layers.size());
        // Two copies plus the box make 3 layers, and the last copy's minX is 40 above the box's.
        assertEquals(box.minX + 40, editor.scene.getLastLayer().minX);

        int minX = box.minX;
        pickTool(8);
        press(Canvas.KEY_NUM6, 3);
        press(-6); // the left soft key, labelled Ok, applies the move as 5 does
        assertEquals(minX + 60, box.minX);
        assertEquals(0, editor.screenState);
    }
}

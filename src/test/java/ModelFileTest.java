import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ModelFileTest {

    static EditorCanvas fresh() throws Exception {
        Midp.start().newEditor();
        return Main.main.editor;
    }

    static void write(String name, String text) throws Exception {
        Files.write(Midp.files.toPath().resolve("c/" + name), text.getBytes("ISO-8859-1"));
    }

    static MeshGroup layer(int i) {
        return (MeshGroup) Main.main.editor.scene.layers.elementAt(i);
    }

    static String at(Point3D p) {
        return p.worldX + "," + p.worldY + "," + p.worldZ + " ";
    }

    /** Model name, objects, faces (corners, color, material), a light. */
    static String describe() {
        String text = Main.main.editor.modelName;
        for (int i = 0; i < Main.main.editor.scene.layers.size(); i++) {
            text += layer(i).name + ":";
            for (int k = 0; k < layer(i).primitives.size(); k++) {
                Triangle t = (Triangle) layer(i).primitives.elementAt(k);
                text += at(t.vertexA) + at(t.vertexB) + at(t.vertexC) + t.color + MaterialEditorCanvas.materials.indexOf(t.material);
            }
        }
        Light l = (Light) Main.main.editor.scene.markers.elementAt(0);
        return text + at(new Point3D(l.worldX, l.worldY, l.worldZ));
    }

    @Test
    public void sceneIsSavedAndLoadedBack() throws Exception {
        EditorCanvas editor = fresh();
        editor.scene.addLayer(JpegEncoder.buildBox(new Point3D(0, 0, 0), new Point3D(500, 400, 300), 0xFF0000), "box");
        editor.scene.addLayer(JpegEncoder.buildSphere(new Point3D(900, 0, 0), 300, 6, 6, 0x00FF00), "sphere");
        editor.scene.markers.addElement(new Light(100, 2000, -300));
        Material brick = new Material();
        brick.name = "Brick";
        brick.width = 2;
        brick.height = 1;
        brick.pixels = new int[] { 0xFF112233, 0x80445566 };
        MaterialEditorCanvas.materials.addElement(brick);
        layer(0).setMaterial(brick);
        editor.modelName = "House";
        String before = describe();
        MenuScreen.saveModel("/c/house.s3d");
        editor = fresh();
        MenuScreen.loadModel("/c/house.s3d");
        assertEquals(before, describe());
        Material m = (Material) MaterialEditorCanvas.materials.elementAt(0);
        assertEquals("Brick", m.name);
        assertArrayEquals(brick.pixels, m.pixels);
    }

    @Test
    public void objAndTextScenesAreOpened() throws Exception {
        EditorCanvas editor = fresh();
        // without, then with vt/vn; no final newline
        write("quads.obj", "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\nv 0 0 1\nv 1 0 1\nv 1 1 1\nv 0 1 1\n"
            + "vt 0 0\nvn 0 0 1\nf 5/1/1 6/1/1 7/1/1 8/1/1");
        MenuScreen.loadModel("/c/quads.obj");
        assertEquals(2, editor.scene.layers.size());
        assertEquals(10, layer(0).maxX);
        assertEquals(2, layer(0).primitives.size());
        assertEquals(2, layer(1).primitives.size());
        assertEquals("quads", editor.modelName);
        // name, scale, rotation, position, color
        write("scene.xml", ("<object n='box' s='0.005,0.01,0.005' r='0,0,0' p='1,2,3' c='255,0,0'/><object n='cone'/>"
            + "<object n='sphere' s='0.005,0.005,0.005' r='0,90,0' p='0,0,0' c='0,0,255'/>").replace('\'', '"'));
        MenuScreen.loadModel("/c/scene.xml");
        assertEquals("sphere_1", layer(1).name);
        assertEquals(0xFF0000, ((Triangle) layer(0).primitives.elementAt(0)).color);
        assertEquals(1000, layer(0).maxX - layer(0).minX);
        assertEquals(2000, layer(0).maxY - layer(0).minY);
    }

    @Test(timeout = 9000)
    public void badFilesKeepTheSceneAndAnEmptyOneLoads() throws Exception {
        EditorCanvas editor = fresh();
        ShapeList scene = editor.scene;
        Object materials = MaterialEditorCanvas.materials;
        write("cut.s3d", "\0\u00FF\u00FF\u0006\0\0\0\u0009\0A"); // header, then a cut name
        write("words.s3d", "words");
        String[] bad = { "/c/cut.s3d", "/c/words.s3d", "/c/none.s3d" };
        for (int i = 0; i < bad.length; i++) {
            MenuScreen.loadModel(bad[i]);
            assertSame(scene, editor.scene);
            assertEquals("Model", editor.modelName);
            assertSame(materials, MaterialEditorCanvas.materials);
            Form form; // SceneLoader may show its own form first
            do {
                form = (Form) Midp.shown(Form.class);
            } while (((StringItem) form.get(0)).getText().indexOf(bad[i]) < 0);
            assertEquals("Error", form.getTitle());
        }
        editor = fresh();
        MenuScreen.saveModel("/c/empty.s3d");
        editor.scene.markers.addElement(new Light(0, 0, 0));
        MenuScreen.loadModel("/c/empty.s3d");
        assertEquals(0, editor.scene.layers.size() + editor.scene.markers.size());
    }
}

/*
 * Checks renderer rules, each test on a fresh editor from Midp.newEditor. The rules are
 * DepthSorter's ascending priority order, a LineSegment clipped to viewZ -focalLength + 1, box
 * sizes in views 1 to 3 and culling past Settings2.viewDistance, and a group transform moving a
 * line added later. drawn renders into editor.pixels, a buffer 240 wide, and bounds every pixel
 * that differs from the background.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Rules the editor's drawing rests on: depth order, clipping and the orthographic views. */
public class RenderRulesTest {
    EditorCanvas editor;

    @Before
    public void newScene() throws Exception {
        editor = Midp.newEditor();
    }

    /**
     * Only viewZ is set. The sort test expects the segment at depth 900 to report priority 900.
     */
    static Point3D at(int viewZ) {
        Point3D p = new Point3D();
        p.viewZ = viewZ;
        return p;
    }

    /** Drawn pixels' bounds: x0, y0, x1, y1. */
    int[] drawn() {
        editor.renderScene();
        // The starting values lie outside the buffer, so any drawn pixel replaces them. b[2] stays
        // -1 when nothing is drawn, which the culling check relies on.
        int[] b = { 999, 999, -1, -1 };
        for (int i = 0; i < editor.pixels.length; i++) {
            if ((editor.pixels[i] & 0xFFFFFF) != Settings2.background) {
                // Index i maps to x = i % 240 and y = i / 240.
                b[0] = Math.min(b[0], i % 240);
                b[1] = Math.min(b[1], i / 240);
                b[2] = Math.max(b[2], i % 240);
                b[3] = Math.max(b[3], i / 240);
            }
        }
        return b;
    }

    @Test
    public void facesAreSortedNearestFirstSoTheFarthestIsDrawnFirst() {
        TriangleRenderer[] faces = new TriangleRenderer[7];
        int[] depths = { 40, -300, 900, 5, 5, -1, 300 };
        for (int i = 0; i < depths.length; i++) {
            faces[i] = new LineSegment(at(depths[i]), at(depths[i]), 0);
        }
        // The loop reads faces[i] whenever faces[i - 1] is not null. So it only passes if the null
        // ends up at index 0, before every face.
        faces[3] = null;
        DepthSorter.sort(faces);
        for (int i = 1; i < faces.length; i++) {
            if (faces[i - 1] != null) {
                assertTrue(faces[i - 1].getPriority() <= faces[i].getPriority());
            }
        }
        assertEquals(900, faces[6].getPriority());
    }

    @Test
    public void lineIsClippedAtTheNearPlane() {
        Point3D behind = new Point3D(0, 0, 0);
        behind.viewZ = -2 * Point3D.focalLength;
        behind.viewY = -500;
        Point3D front = new Point3D(0, 0, 0);
        front.viewZ = 0;
        front.viewY = 100;
        front.project();
        LineSegment line = new LineSegment(behind, front, 0);
        line.applyBuffer(editor.pixels);
        // The endpoint behind the eye is moved to viewZ -focalLength + 1, and its viewY moves to a
        // value between the two ends.
        assertEquals(-Point3D.focalLength + 1, behind.viewZ);
        assertTrue(behind.viewY > -500 && behind.viewY < 100);
    }

    @Test
    public void boxIsDrawnInEachViewAndCulledBeyondTheViewDistance() {
        // A 400x200x100 box. The expected sizes give view 1 its x and z extents (40x10), view 2 z
        // and y (10x20), and view 3 x and y (40x20).
        editor.scene.addLayer(JpegEncoder.buildBox(new Point3D(0, 0, 0), new Point3D(400, 200, 100), 0xFFFFFF), "box");
        // orthographic views at distance 0 draw one pixel per 10 units
        int[][] sizes = { { 40, 10 }, { 10, 20 }, { 40, 20 } };
        for (short view = 1; view <= 3; view++) {
            editor.viewType = view;
            int[] b = drawn();
            assertEquals(sizes[view - 1][0], b[2] - b[0] + 1);
            assertEquals(sizes[view - 1][1], b[3] - b[1] + 1);
        }
        editor.viewType = 0;
        editor.renderMode = 1;
        assertTrue(drawn()[2] >= 0);
        // Moving the camera 1000 units past the view distance leaves every pixel as background.
        editor.distance = Settings2.viewDistance + 1000;
        assertEquals(-1, drawn()[2]);
    }

    @Test
    public void linesInAGroupAreAveragedOverAndMovedWithIt() {
        Point3D a = new Point3D(0, 0, 0);
        editor.scene.addLayer(new TriangleRenderer[] { new Triangle(a, new Point3D(100, 0, 0), new Point3D(0, 100, 0), 0),
            new LineSegment(a, new Point3D(0, 0, 100), 0) }, "mixed");
        MeshGroup group = editor.scene.getLastLayer();
        LineSegment line = new LineSegment(new Point3D(500, 0, 0), new Point3D(600, 0, 0), 0);
        // The line is added after the group is built, yet the group's x translation of 10 still
        // moves it from 500 and 600 to 510 and 610.
        group.add(line);
        Matrix move = new Matrix();
        move.translate(10, 0, 0);
        group.transform(move, 0);
        assertEquals(510, line.start.worldX);
        assertEquals(610, line.end.worldX);
    }
}

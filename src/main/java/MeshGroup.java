/*
 * Holds one editable mesh as a list of primitives, which are triangles or line segments, and a
 * shared list of their corner points. The primitives keep the vertices' data and are drawn in one
 * of two ways: paint uses a Graphics object, and render fills pixel and depth buffers. Both move
 * every vertex through the camera before touching any primitive, because triangle normals,
 * visibility tests and drawing read the moved vertices. computeBounds fills the box and center
 * fields that render later reads in mode 4. Each bounds method reads the first vertex, so a group
 * with no vertices fails there.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MeshGroup
{
    /**
     * Each element is a TriangleRenderer, and any element that is not a Triangle is cast to
     * LineSegment, so only these two kinds can be stored.
     */
    public Vector primitives = new Vector();
    /**
     * Point3D corners shared by the primitives; the constructor and the line branch of add skip a
     * point that Vector.contains, using Point3D's equals, already finds.
     */
    public Vector vertices = new Vector();
    public String name = "";
    public boolean visible = true;
    /**
     * Box and center fields are written only by computeBounds from world coordinates; the center
     * is the truncated integer mean of the vertices.
     */
    public int maxX;
    public int maxY;
    public int maxZ;
    public int minX;
    public int minY;
    public int minZ;
    public int centerX;
    public int centerY;
    public int centerZ;

    /**
     * The name joins prefix and index, so "Obj" and 3 give "Obj_3", and a null prefix appends
     * "null". A null items array leaves the group empty.
     */
    public MeshGroup (TriangleRenderer[] items, String prefix, int index)
    {
        this.name = new StringBuffer().append(prefix).append("_").append(index).toString();
        if (items == null)
        {
            return;
        }
        else
        {
            for (int k = 0; k < items.length; ++k)
            {
                TriangleRenderer item = items[k];
                this.primitives.addElement(item);

                // Any item that is not a Triangle is cast to LineSegment, so another
                // TriangleRenderer subtype would throw ClassCastException.
                if (item instanceof Triangle)
                {
                    Triangle triangle = (Triangle)item;

                    if (!this.vertices.contains(triangle.vertexA))
                    {
                        this.vertices.addElement(triangle.vertexA);
                    }

                    if (!this.vertices.contains(triangle.vertexB))
                    {
                        this.vertices.addElement(triangle.vertexB);
                    }

                    if (!this.vertices.contains(triangle.vertexC))
                    {
                        this.vertices.addElement(triangle.vertexC);
                    }
                }
                else
                {
                    LineSegment line = (LineSegment)item;

                    if (!this.vertices.contains(line.start))
                    {
                        this.vertices.addElement(line.start);
                    }

                    if (!this.vertices.contains(line.end))
                    {
                        this.vertices.addElement(line.end);
                    }
                }
            }

            // A negative index skips normal averaging; render passes -1 for its bounding box
            // wireframe, which holds only line segments.
            if (index >= 0)
            {
                this.averageVertexNormals();
            }
        }
    }

    /**
     * Recomputes each triangle's face normal, and line segments are skipped; call
     * averageVertexNormals afterwards if vertex directions must follow the new normals.
     */
    public final void refresh()
    {
        for (int k = 0; k < this.primitives.size(); ++k)
        {
            if (this.primitives.elementAt(k) instanceof Triangle)
            {
                ((Triangle)this.primitives.elementAt(k)).computeNormal();
            }
        }
    }

    /**
     * For each vertex, sums the normals of the double-sided triangles whose corners are that same
     * object (== identity) and then divides by their count. Two such faces with normals (0,0,100)
     * and (0,100,0) give direction (0,50,50). The division needs each vertex to belong to at least
     * one double-sided triangle.
     */
    public final void averageVertexNormals()
    {
        for (int k = 0; k < this.vertices.size(); ++k)
        {
            Point3D vertex = (Point3D)this.vertices.elementAt(k);
            int count = 0;
            // The sum is cleared first so that repeated calls do not add up old directions.
            vertex.dirX = vertex.dirY = vertex.dirZ = 0;

            for (int n = 0; n < this.primitives.size(); ++n)
            {
                if (!(this.primitives.elementAt(n) instanceof Triangle))
                {
                    continue;
                }

                Triangle triangle = (Triangle)this.primitives.elementAt(n);

                if ((vertex == triangle.vertexA || vertex == triangle.vertexB || vertex == triangle.vertexC) && triangle.doubleSided)
                {
                    ++count;
                    vertex.dirZ += triangle.normalZ;
                    vertex.dirX += triangle.normalX;
                    vertex.dirY += triangle.normalY;
                }
            }

            vertex.dirX /= count;
            vertex.dirY /= count;
            vertex.dirZ /= count;
        }
    }

    public final void computeBounds()
    {
        // Seeds min and max from vertex 0, which requires a non-empty vertex list; the loop then
        // visits vertex 0 again, and that changes nothing.
        this.maxX = this.minX = ((Point3D)this.vertices.elementAt(0)).worldX;
        this.maxY = this.minY = ((Point3D)this.vertices.elementAt(0)).worldY;
        this.maxZ = this.minZ = ((Point3D)this.vertices.elementAt(0)).worldZ;
        this.centerZ = 0;
        this.centerY = 0;
        this.centerX = 0;

        for (int k = 0; k < this.vertices.size(); ++k)
        {
            Point3D vertex = (Point3D)this.vertices.elementAt(k);

            if (vertex.worldX > this.maxX)
            {
                this.maxX = vertex.worldX;
            }

            if (vertex.worldX < this.minX)
            {
                this.minX = vertex.worldX;
            }

            if (vertex.worldY > this.maxY)
            {
                this.maxY = vertex.worldY;
            }

            if (vertex.worldY < this.minY)
            {
                this.minY = vertex.worldY;
            }

            if (vertex.worldZ > this.maxZ)
            {
                this.maxZ = vertex.worldZ;
            }

            if (vertex.worldZ < this.minZ)
            {
                this.minZ = vertex.worldZ;
            }

            this.centerX += vertex.worldX;
            this.centerY += vertex.worldY;
            this.centerZ += vertex.worldZ;
        }

        // Integer division truncates, so world X values 1 and 2 give centerX 3/2 = 1.
        this.centerX /= this.vertices.size();
        this.centerY /= this.vertices.size();
        this.centerZ /= this.vertices.size();
    }

    public final void paint (Graphics graphics, Matrix camera, Vector lights)
    {
        if (!this.visible)
        {
            return;
        }
        else
        {
            // Vertices are moved before primitives are drawn, since rotateNormal, isVisible and
            // paint read the moved coordinates.
            for (int k = 0; k < this.vertices.size(); ++k)
            {
                ((Point3D)this.vertices.elementAt(k)).transform(camera);
            }

            // Primitives are walked from the end of the list to the start.
            for (int k = this.primitives.size() - 1; k >= 0; --k)
            {
                if (this.primitives.elementAt(k) instanceof Triangle)
                {
                    ((Triangle)this.primitives.elementAt(k)).rotateNormal(camera);

                    if (((Triangle)this.primitives.elementAt(k)).isVisible(0))
                    {
                        ((Triangle)this.primitives.elementAt(k)).computeLighting(null);
                        ((Triangle)this.primitives.elementAt(k)).paint(graphics, 0);
                    }
                }
                else
                {
                    LineSegment line = (LineSegment)this.primitives.elementAt(k);
                    // Each line is drawn with its own color field.
                    line.paint(graphics, line.color);
                }
            }
        }
    }

    public final void render (int[] pixels, int[] depth, Matrix camera, Vector lights, int mode, int pass)
    {
        MeshGroup group = this;

        // The loop body runs at most twice: mode 4 swaps in a new wireframe group, which is
        // visible by default, and loops once more as mode 3, while every other path returns after
        // a single drawing pass.
        while (group.visible)
        {
            if (mode == 4)
            {
                // Mode 4 draws the bounding box as a wireframe instead of the mesh
                group = new MeshGroup(JpegEncoder.buildWireframe(new Point3D(group.minX, group.minY, group.minZ), new Point3D(group.maxX, group.maxY, group.maxZ), 16777215), null, -1);
                // The box comes from the min and max fields, so computeBounds must have run for
                // the box to match the current vertices.
                mode = 3;
                lights = null;
            }
            else
            {
                for (int k = 0; k < group.vertices.size(); ++k)
                {
                    Point3D vertex = (Point3D)group.vertices.elementAt(k);

                    // Only pass 0 transforms vertices, and later passes reuse the screen and view
                    // values that it stored.
                    if (pass == 0)
                    {
                        vertex.transform(camera);
                    }

                    if (mode == 1)
                    {
                        vertex.computeShade(lights);
                    }

                    if (MeshEditor.curTab == 2)
                    {
                        // Mark the vertex with a 9x9 square
                        for (int x = vertex.screenX - 4; x <= vertex.screenX + 4; ++x)
                        {
                            for (int y = vertex.screenY - 4; y <= vertex.screenY + 4; ++y)
                            {
                                // Clipping each marker pixel to the buffer keeps vertices near the
                                // edges from writing outside the arrays.
                                if (x < Settings2.width && x >= 0 && y < Settings2.screenHeight && y >= 0)
                                {
                                    // Subtraction binds tighter than the shift, so the stored
                                    // depth is (viewZ - 50) << 16.
                                    depth[Settings2.width * y + x] = vertex.viewZ - 50 << 16;
                                    pixels[Settings2.width * y + x] = 1118583;
                                }
                            }
                        }
                    }
                }

                for (int k = group.primitives.size() - 1; k >= 0; --k)
                {
                    // A primitive is skipped only when a face selection exists, that selection
                    // contains the primitive, and tab 1 is active; otherwise it is drawn.
                    if (EditorCanvas.faceSelection == null || !EditorCanvas.faceSelection.contains(group.primitives.elementAt(k)) || MeshEditor.curTab != 1)
                    {
                        if (group.primitives.elementAt(k) instanceof Triangle)
                        {
                            Triangle triangle;
                            (triangle = (Triangle)group.primitives.elementAt(k)).rotateNormal(camera);

                            if (triangle.isVisible(pass))
                            {
                                // Face lighting is computed for every visible triangle in mode 0,
                                // and in mode 1 only for triangles that are not double-sided.
                                if (mode == 1 && !triangle.doubleSided || mode == 0)
                                {
                                    triangle.computeLighting(lights);
                                }

                                triangle.rasterize(pixels, depth, mode, pass);
                            }
                        }
                        else
                        {
                            LineSegment line;
                            (line = (LineSegment)group.primitives.elementAt(k)).drawRotated(pixels, depth, pass);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Returns {minScreenX, minScreenY, maxScreenX, maxScreenY, minViewZ} and transforms every
     * vertex as a side effect. The first vertex is transformed before seeding, and an empty list
     * throws from firstElement.
     */
    public final int[] getScreenBounds (Matrix camera)
    {
        int[] bounds;
        ((Point3D)this.vertices.firstElement()).transform(camera);
        (bounds = new int[5])[0] = bounds[2] = ((Point3D)this.vertices.firstElement()).screenX;
        bounds[1] = bounds[3] = ((Point3D)this.vertices.firstElement()).screenY;
        bounds[4] = ((Point3D)this.vertices.firstElement()).viewZ;

        for (int k = 0; k < this.vertices.size(); ++k)
        {
            Point3D vertex;
            (vertex = (Point3D)this.vertices.elementAt(k)).transform(camera);

            if (vertex.screenX < bounds[0])
            {
                bounds[0] = vertex.screenX;
            }

            if (vertex.screenY < bounds[1])
            {
                bounds[1] = vertex.screenY;
            }

            if (vertex.screenX > bounds[2])
            {
                bounds[2] = vertex.screenX;
            }

            if (vertex.screenY > bounds[3])
            {
                bounds[3] = vertex.screenY;
            }

            if (vertex.viewZ < bounds[4])
            {
                bounds[4] = vertex.viewZ;
            }
        }

        return bounds;
    }

    /**
     * Returns {minX, minY, minZ, maxX, maxY, maxZ} from world coordinates, and transforms each
     * vertex just before its values are read.
     */
    public final int[] getBounds3D (Matrix camera)
    {
        int[] bounds;
        ((Point3D)this.vertices.firstElement()).transform(camera);
        (bounds = new int[6])[0] = bounds[3] = ((Point3D)this.vertices.firstElement()).worldX;
        bounds[1] = bounds[4] = ((Point3D)this.vertices.firstElement()).worldY;
        bounds[2] = bounds[5] = ((Point3D)this.vertices.firstElement()).worldZ;

        for (int k = 0; k < this.vertices.size(); ++k)
        {
            Point3D vertex;
            (vertex = (Point3D)this.vertices.elementAt(k)).transform(camera);

            if (vertex.worldX < bounds[0])
            {
                bounds[0] = vertex.worldX;
            }

            if (vertex.worldY < bounds[1])
            {
                bounds[1] = vertex.worldY;
            }

            if (vertex.worldZ < bounds[2])
            {
                bounds[2] = vertex.worldZ;
            }

            if (vertex.worldX > bounds[3])
            {
                bounds[3] = vertex.worldX;
            }

            if (vertex.worldY > bounds[4])
            {
                bounds[4] = vertex.worldY;
            }

            if (vertex.worldZ > bounds[5])
            {
                bounds[5] = vertex.worldZ;
            }
        }

        return bounds;
    }

    /**
     * Each vertex is transformed and then reset; level 1 also resets and normalizes each vertex
     * direction, then rotates and resets every primitive's normal.
     */
    public final void transform (Matrix camera, int level)
    {
        for (int k = 0; k < this.vertices.size(); ++k)
        {
            ((Point3D)this.vertices.elementAt(k)).transform(camera);
            ((Point3D)this.vertices.elementAt(k)).resetPosition();

            if (level == 1)
            {
                ((Point3D)this.vertices.elementAt(k)).resetDirection();
                ((Point3D)this.vertices.elementAt(k)).normalizeDirection();
            }
        }

        if (level == 1)
        {
            for (int k = 0; k < this.primitives.size(); ++k)
            {
                ((TriangleRenderer)this.primitives.elementAt(k)).rotateNormal(camera);
                ((TriangleRenderer)this.primitives.elementAt(k)).reset();
            }
        }
    }

    /**
     * The primitive is appended before its corners are checked. A triangle corner whose world
     * coordinates exactly match a stored vertex is rebound to that vertex, so faces share points.
     * For example, a new corner at (10,0,5) matching stored vertex 2 becomes vertex 2, and
     * otherwise the corner itself is stored.
     */
    public final void add (TriangleRenderer item)
    {
        this.primitives.addElement(item);

        if (item instanceof Triangle)
        {
            Triangle triangle = (Triangle)item;
            int indexA;

            if ((indexA = this.indexOfVertex(triangle.vertexA.worldX, triangle.vertexA.worldY, triangle.vertexA.worldZ)) == -1)
            {
                this.vertices.addElement(triangle.vertexA);
            }
            else
            {
                triangle.vertexA = (Point3D)this.vertices.elementAt(indexA);
            }

            // Because vertexA may have just been appended, a vertexB with the same coordinates is
            // rebound to that same point.
            int indexB;

            if ((indexB = this.indexOfVertex(triangle.vertexB.worldX, triangle.vertexB.worldY, triangle.vertexB.worldZ)) == -1)
            {
                this.vertices.addElement(triangle.vertexB);
            }
            else
            {
                triangle.vertexB = (Point3D)this.vertices.elementAt(indexB);
            }

            int indexC;

            if ((indexC = this.indexOfVertex(triangle.vertexC.worldX, triangle.vertexC.worldY, triangle.vertexC.worldZ)) == -1)
            {
                this.vertices.addElement(triangle.vertexC);
            }
            else
            {
                triangle.vertexC = (Point3D)this.vertices.elementAt(indexC);
            }
        }
        else
        {
            // Line ends are matched with Vector.contains, not by coordinates, so a new end point
            // at an existing position is added as a second vertex.
            Point3D[] ends = { ((LineSegment)item).start, ((LineSegment)item).end };

            for (int k = 0; k < ends.length; ++k)
            {
                if (!this.vertices.contains(ends[k]))
                {
                    this.vertices.addElement(ends[k]);
                }
            }
        }
    }

    /**
     * Linear search returning the index of the first vertex with exactly these world coordinates,
     * or -1 when none matches.
     */
    private int indexOfVertex (int x, int y, int z)
    {
        for (int k = 0; k < this.vertices.size(); ++k)
        {
            Point3D vertex;

            if ((vertex = (Point3D)this.vertices.elementAt(k)).worldX == x && vertex.worldY == y && vertex.worldZ == z)
            {
                return k;
            }
        }

        return -1;
    }

    /**
     * Assigns the material to triangles only; line segments keep their own color.
     */
    public final void setMaterial (Material material)
    {
        for (int k = 0; k < this.primitives.size(); ++k)
        {
            if (this.primitives.elementAt(k) instanceof Triangle)
            {
                ((Triangle)this.primitives.elementAt(k)).material = material;
            }
        }
    }

    /**
     * The name is "Group_" followed by the layer count of the editor's current scene, or 0 when no
     * scene is loaded, as in "Group_0".
     */
    public MeshGroup()
    {
        int count = 0;

        if (Main.main.editor.scene != null)
        {
            count = Main.main.editor.scene.layers.size();
        }

        this.name = new StringBuffer().append("Group_").append(count).toString();
    }
}

/*
 * Holds the scene's mesh groups (layers) and markers in two Vectors and answers selection, picking
 * and removal requests over them. Rectangle and box queries first put reversed corners in order,
 * then test screen coordinates (2D) or world coordinates (3D); the region and bounds queries
 * return markers plus whole groups, while the Lines and Vertices variants walk every group's
 * triangles or points. Screen tests read the screenX/screenY values already on points and markers;
 * only findLineAt calls process with a matrix before reading them. Removals edit the groups'
 * Vectors in place, and removeVertex drops a group whose vertex list becomes empty.
 */
import java.util.Vector;

/**
 * This class takes care of all mesh groups and markers and search.
 *
 */
public final class ShapeList {

	/**
	 * The list of mesh groups / layers.
	 */
    Vector layers;
	/**
	 * The list of markers.
	 */
	Vector markers;

	/**
	 * Both lists start empty; several queries below use layers without a null check.
	 */
	public ShapeList() {
		layers = new Vector();
		markers = new Vector();
	}

	/**
	 * Add a layer from an array of triangles.
	 */
	public final void addLayer(TriangleRenderer[] lines, String description) {
		// A null or empty array adds nothing; the new group is given the current layer count as
		// its index, so the third layer added gets 2.
		if (lines == null) return;
		if (lines.length <= 0) return;
		MeshGroup g = new MeshGroup(lines, description, layers.size());
		layers.addElement(g);
	}

	/**
	 * Add a valid mesh group.
	 */
	public final void addValidLayer(MeshGroup g) {
		// Groups with a missing or empty vertex or primitive list are ignored without notice.
		if (g == null) return;
		if (g.vertices == null || g.primitives == null) return;
		if (g.vertices.size() > 0 && g.primitives.size() > 0) {
			layers.addElement(g);
		}
	}

	/**
	 * Vector.lastElement throws NoSuchElementException when no layer exists.
	 */
	public final MeshGroup getLastLayer() {
		return (MeshGroup)layers.lastElement();
	}

	/** Select all objects in a 2D region.
	 */
	public final Vector selectInRegion(int x0, int y0, int x1, int y1, Matrix matrix) {
		// Swaps by addition and subtraction: x0=30, x1=10 gives x0=40, x1=30, x0=10.
		if (x0 > x1) {
			x0 += x1;
			x1 = x0 - x1;
			x0 -= x1;
		}
		if (y0 > y1) {
			y0 += y1;
			y1 = y0 - y1;
			y0 -= y1;
		}
		Vector v = new Vector();
		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				Light pers = (Light)markers.elementAt(i);
				// A marker counts as a 20x20 square around its screen point and is kept when
				// either edge lies in the x range or the square spans it, and likewise for y; a
				// marker at x=50 passes for range 55..100 because its right edge 60 is inside.
				if ((pers.screenX-10 >= x0 && pers.screenX-10 <= x1)
				|| (pers.screenX+10 >= x0 && pers.screenX+10 <= x1)
				|| (pers.screenX-10 <= x0 && pers.screenX+10 >= x1)) {
					if ((pers.screenY-10 >= y0 && pers.screenY-10 <= y1)
					|| (pers.screenY+10 >= y0 && pers.screenY+10 <= y1)
					|| (pers.screenY-10 <= y0 && pers.screenY+10 >= y1)) {
						v.addElement(pers);
					}
				}
			}
		}
		if (layers != null) {
			for (int i = 0; i < layers.size(); i++) {
				MeshGroup g = (MeshGroup)layers.elementAt(i);
				// b is read as minX, minY, maxX, maxY, and the group is kept when that box
				// overlaps the region by the same edge-or-span rule as markers.
				int[] b = g.getScreenBounds(matrix);
				if ((b[0] >= x0 && b[0] <= x1)
				|| (b[2] >= x0 && b[2] <= x1)
				|| (b[0] <= x0 && b[2] >= x1)) {
					if ((b[1] >= y0 && b[1] <= y1)
					|| (b[3] >= y0 && b[3] <= y1)
					|| (b[1] <= y0 && b[3] >= y1)) {
						v.addElement(g);
					}
				}
			}
		}
		return v;
	}
	
	public final Vector selectLinesInRect(int x0, int y0, int x1, int y1) {
		if (x0 > x1) {
			x0 += x1;
			x1 = x0 - x1;
			x0 -= x1;
		}
		if (y0 > y1) {
			y0 += y1;
			y1 = y0 - y1;
			y0 -= y1;
		}
		Vector lines = new Vector();
		for (int k = 0; k < layers.size(); k++) {
			MeshGroup g = (MeshGroup)layers.elementAt(k);
			for (int i = 0; i < g.primitives.size(); i++) {
				Triangle t = (Triangle)g.primitives.elementAt(i);
				// Since && binds tighter than ||, each vertex's four inclusive checks form one
				// group, so a triangle is taken when any single corner lies in the rectangle.
				if ((t.vertexA.screenX <= x1 && t.vertexA.screenX >= x0) && (t.vertexA.screenY <= y1 && t.vertexA.screenY >= y0)
				|| (t.vertexB.screenX <= x1 && t.vertexB.screenX >= x0) && (t.vertexB.screenY <= y1 && t.vertexB.screenY >= y0)
				|| (t.vertexC.screenX <= x1 && t.vertexC.screenX >= x0) && (t.vertexC.screenY <= y1 && t.vertexC.screenY >= y0)) {
					lines.addElement(t);
				}
			}
		}
		return lines;
	}
	
	public final Vector selectVerticesInRect(int x0, int y0, int x1, int y1) {
		if (x0 > x1) {
			x0 += x1;
			x1 = x0 - x1;
			x0 -= x1;
		}
		if (y0 > y1) {
			y0 += y1;
			y1 = y0 - y1;
			y0 -= y1;
		}
		Vector vertices = new Vector();
		for (int k = 0; k < layers.size(); k++) {
			MeshGroup g = (MeshGroup)layers.elementAt(k);
			for (int i = 0; i < g.vertices.size(); i++) {
				Point3D p = (Point3D)g.vertices.elementAt(i);
				if (p.screenX >= x0 && p.screenX <= x1) {
					if (p.screenY >= y0 && p.screenY <= y1) {
						vertices.addElement(p);
					}
				}
			}
		}
		return vertices;
	}
	
	/** Select all objects in a 3D box.
	 */
	public final Vector selectInBounds(int[] bounds, Matrix matrix) {
		// bounds holds minX, minY, minZ in slots 0..2 and maxX, maxY, maxZ in 3..5; the swaps
		// reorder the caller's array in place.
		if (bounds[0] > bounds[3]) {
			bounds[0] += bounds[3];
			bounds[3] = bounds[0] - bounds[3];
			bounds[0] -= bounds[3];
		}
		if (bounds[1] > bounds[4]) {
			bounds[1] += bounds[4];
			bounds[4] = bounds[1] - bounds[4];
			bounds[1] -= bounds[4];
		}
		if (bounds[2] > bounds[5]) {
			bounds[2] += bounds[5];
			bounds[5] = bounds[2] - bounds[5];
			bounds[2] -= bounds[5];
		}
		Vector v = new Vector();
		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				Light pers = (Light)markers.elementAt(i);
				// Markers must lie fully inside the box, whereas groups below need only overlap it
				// on every axis.
				if ((pers.worldX >= bounds[0] && pers.worldX <= bounds[3])
				&& (pers.worldY >= bounds[1] && pers.worldY <= bounds[4])
				&& (pers.worldZ >= bounds[2] && pers.worldZ <= bounds[5])) {
					v.addElement(pers);
				}
			}
		}
		if (layers != null) {
			for (int i = 0; i < layers.size(); i++) {
				MeshGroup g = (MeshGroup)layers.elementAt(i);
				// The group box uses the same six-slot layout as bounds.
				int[] b = g.getBounds3D(matrix);
				if ((b[0] >= bounds[0] && b[0] <= bounds[3])
				|| (b[3] >= bounds[0] && b[3] <= bounds[3])
				|| (b[0] <= bounds[0] && b[3] >= bounds[3])) {
					if ((b[1] >= bounds[1] && b[1] <= bounds[4])
					|| (b[4] >= bounds[1] && b[4] <= bounds[4])
					|| (b[1] <= bounds[1] && b[4] >= bounds[4])) {
						if ((b[2] >= bounds[2] && b[2] <= bounds[5])
						|| (b[5] >= bounds[2] && b[5] <= bounds[5])
						|| (b[2] <= bounds[2] && b[5] >= bounds[5])) {
							v.addElement(g);
						}
					}
				}
			}
		}
		return v;
	}
	
	public final Vector selectLinesInBounds(int[] bounds) {
		if (bounds[0] > bounds[3]) {
			bounds[0] += bounds[3];
			bounds[3] = bounds[0] - bounds[3];
			bounds[0] -= bounds[3];
		}
		if (bounds[1] > bounds[4]) {
			bounds[1] += bounds[4];
			bounds[4] = bounds[1] - bounds[4];
			bounds[1] -= bounds[4];
		}
		if (bounds[2] > bounds[5]) {
			bounds[2] += bounds[5];
			bounds[5] = bounds[2] - bounds[5];
			bounds[2] -= bounds[5];
		}
		Vector lines = new Vector();
		for (int k = 0; k < layers.size(); k++) {
			MeshGroup g = (MeshGroup)layers.elementAt(k);
			for (int i = 0; i < g.primitives.size(); i++) {
				Triangle t = (Triangle)g.primitives.elementAt(i);
				if ((t.vertexA.worldX <= bounds[3] && t.vertexA.worldX >= bounds[0])
				&& (t.vertexA.worldY <= bounds[4] && t.vertexA.worldY >= bounds[1])
				&& (t.vertexA.worldZ <= bounds[5] && t.vertexA.worldZ >= bounds[2])
				|| (t.vertexB.worldX <= bounds[3] && t.vertexB.worldX >= bounds[0])
				&& (t.vertexB.worldY <= bounds[4] && t.vertexB.worldY >= bounds[1])
				&& (t.vertexB.worldZ <= bounds[5] && t.vertexB.worldZ >= bounds[2])
				|| (t.vertexC.worldX <= bounds[3] && t.vertexC.worldX >= bounds[0])
				&& (t.vertexC.worldY <= bounds[4] && t.vertexC.worldY >= bounds[1])
				&& (t.vertexC.worldZ <= bounds[5] && t.vertexC.worldZ >= bounds[2])) {
					lines.addElement(t);
				}
			}
		}
		return lines;
	}
	
	public final Vector selectVerticesInBounds(int[] bounds) {
		if (bounds[0] > bounds[3]) {
			bounds[0] += bounds[3];
			bounds[3] = bounds[0] - bounds[3];
			bounds[0] -= bounds[3];
		}
		if (bounds[1] > bounds[4]) {
			bounds[1] += bounds[4];
			bounds[4] = bounds[1] - bounds[4];
			bounds[1] -= bounds[4];
		}
		if (bounds[2] > bounds[5]) {
			bounds[2] += bounds[5];
			bounds[5] = bounds[2] - bounds[5];
			bounds[2] -= bounds[5];
		}
		Vector vertices = new Vector();
		for (int k = 0; k < layers.size(); k++) {
			MeshGroup g = (MeshGroup)layers.elementAt(k);
			for (int i = 0; i < g.vertices.size(); i++) {
				Point3D p = (Point3D)g.vertices.elementAt(i);
				if (p.worldX >= bounds[0] && p.worldX <= bounds[3]) {
					if (p.worldY >= bounds[1] && p.worldY <= bounds[4]) {
						if (p.worldZ >= bounds[2] && p.worldZ <= bounds[5]) {
							vertices.addElement(p);
						}
					}
				}
			}
		}
		return vertices;
	}
	
	/**
	 * Returns the triangle under the point with the smallest priority, or null; ties keep the
	 * earlier triangle, and a hit whose priority is Integer.MAX_VALUE is never chosen.
	 */
	public final Triangle findLineAt(int x, int y, Matrix matrix) {
		Triangle nearest = null;
		int maxZ = Integer.MAX_VALUE;
		for (int k = 0; k < layers.size(); k++) {
			MeshGroup g = (MeshGroup)layers.elementAt(k);
			for (int i = 0; i < g.primitives.size(); i++) {
				Triangle t = (Triangle)g.primitives.elementAt(i);
				t.process(matrix);
				// Edge cross products: the point is inside or on an edge when all three share a
				// sign, whatever the winding; for A(0,0) B(10,0) C(0,10) and point (2,2), sa=20,
				// sb=60, sc=20, so it is a hit.
				int sa = (t.vertexA.screenX - x) * (t.vertexB.screenY - t.vertexA.screenY) - (t.vertexB.screenX - t.vertexA.screenX) * (t.vertexA.screenY - y);
				int sb = (t.vertexB.screenX - x) * (t.vertexC.screenY - t.vertexB.screenY) - (t.vertexC.screenX - t.vertexB.screenX) * (t.vertexB.screenY - y);
				int sc = (t.vertexC.screenX - x) * (t.vertexA.screenY - t.vertexC.screenY) - (t.vertexA.screenX - t.vertexC.screenX) * (t.vertexC.screenY - y);
				if ((sa >= 0 && sb >= 0 && sc >= 0) || (sa <= 0 && sb <= 0 && sc <= 0)) {
					if (t.getPriority() < maxZ) {
						nearest = t;
						maxZ = t.getPriority();
					}
				}
			}
		}
		return nearest;
	}
	
	public final Point3D findVertexAt(int x, int y) {
		Point3D nearest = null;
		int maxZ = Integer.MAX_VALUE;
		for (int k = 0; k < layers.size(); k++) {
			MeshGroup g = (MeshGroup)layers.elementAt(k);
			for (int i = 0; i < g.vertices.size(); i++) {
				Point3D p = (Point3D)g.vertices.elementAt(i);
				// A vertex matches within 6 pixels on each axis, a 13x13 square; among matches the
				// smallest worldZ wins and ties keep the first found.
				if (Math.abs(p.screenX - x) <= 6 && Math.abs(p.screenY - y) <= 6) {
					if (p.worldZ < maxZ) {
						maxZ = p.worldZ;
						nearest = p;
					}
				}
			}
		}
		return nearest;
	}

	/**
	 * Gives every layer the same Material instance.
	 */
	public final void setMaterial(Material m) {
		if (layers == null || layers.isEmpty()) return;
		for (int i = 0; i < layers.size(); i++) {
			MeshGroup g = (MeshGroup)layers.elementAt(i);
			g.setMaterial(m);
		}
	}

	/**
	 * Remove a triangle from a group / layer.
	 */
	public final void removeLine(TriangleRenderer l) {
		// Removes only the first occurrence, compared by identity, then stops searching other
		// groups.
		if (l == null || !(l instanceof Triangle)) return;
		for (int k = 0; k < layers.size(); k++) {
			MeshGroup g = (MeshGroup)layers.elementAt(k);
			for (int i = 0; i < g.primitives.size(); i++) {
				if (g.primitives.elementAt(i) == l) {
					g.primitives.removeElementAt(i);
					return;
				}
			}
		}
	}
	
	/** Remove a vertex and connected lines.
	 */
	public final void removeVertex(Point3D p) {
		if (p == null) return;
		for (int k = 0; k < layers.size(); k++) {
			MeshGroup g = (MeshGroup)layers.elementAt(k);
			for (int i = 0; i < g.primitives.size(); i++) {
				Triangle t = (Triangle)g.primitives.elementAt(i);
				// i is stepped back after a removal so the triangle that shifted into slot i is
				// still checked.
				if (t.vertexA == p || t.vertexB == p || t.vertexC == p) {
					g.primitives.removeElement(t);
					i--;
				}
			}
			// k is stepped back when a group is removed so the next group is not skipped.
			if (g.vertices.removeElement(p) && g.vertices.isEmpty()) layers.removeElementAt(k--);
		}
	}
}

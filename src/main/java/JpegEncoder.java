import javax.microedition.lcdui.Image;

public class JpegEncoder {
	private Image image;

	public int width;
	public int height;
	public int blockWidths[];
	public int blockHeights[];
	public int blockSize;
	public int componentCount;
	public Object planes[];

	public int componentIds[];
	public int horizontalSampling[];
	public int verticalSampling[];
	public int dcTableIds[];
	public int acTableIds[];
	public int quantTableIds[];

	private boolean needsWidthPadding[];
	private boolean needsHeightPadding[];

	public int spectralStart;
	public int spectralEnd;
	public int successiveHigh;
	public int successiveLow;

	String copyright;

	private int paddedWidths[];
	private int paddedHeights[];
	private int maxHorizontalSampling;
	private int maxVerticalSampling;

	// Constructor for JpegEncoder class.
	public JpegEncoder(Settings values, Image inputImage) {
		// Three components with ids 1 to 3, all sampled at 1. Component 1 uses table 0, and the
		// other two share table 1.
		blockSize = 8;
		componentCount = 3;
		componentIds = new int[] { 1, 2, 3 };
		horizontalSampling = new int[] { 1, 1, 1 };
		verticalSampling = new int[] { 1, 1, 1 };
		dcTableIds = new int[] { 0, 1, 1 };
		acTableIds = new int[] { 0, 1, 1 };
		quantTableIds = new int[] { 0, 1, 1 };
		needsWidthPadding = new boolean[] { false, false, false };
		needsHeightPadding = new boolean[] { false, false, false };
		// Spectral range 0 to 63 with both successive-approximation bits at 0 covers all 64
		// coefficients of an 8x8 block in a single scan.
		spectralStart = 0;
		spectralEnd = 63;
		successiveHigh = 0;
		successiveLow = 0;
		planes = new Object[componentCount];
		paddedWidths = new int[componentCount];
		paddedHeights = new int[componentCount];
		blockWidths = new int[componentCount];
		blockHeights = new int[componentCount];
		// width and height must be set before convertColorSpace runs, since it sizes every plane
		// from them.
		image = inputImage;
		width = image.getWidth();
		height = image.getHeight();

		copyright = "JPEG Encoder Copyright 1998, Sample Writer and Sample Works.  ";
		convertColorSpace();
	}

	private void convertColorSpace() {
		// Grab the ARGB pixels from the image.
		int[] pixels = new int[width * height];

		// With scanlength equal to width, the pixels are packed row by row, so index advances in
		// step with the y and x loops below.
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		// Create arrays of the correct size to hold each band of components.
		maxHorizontalSampling = 1;
		maxVerticalSampling = 1;
		// The maximum sampling factors must be known before the next loop divides by them.
		for (int ci = 0; ci < componentCount; ci++) {
			maxHorizontalSampling = Math.max(maxHorizontalSampling,
					horizontalSampling[ci]);
			maxVerticalSampling = Math.max(maxVerticalSampling,
					verticalSampling[ci]);
		}
		// Each dimension is rounded up to a multiple of blockSize and then scaled by this
		// component's share of the maximum sampling factor. Example: width 100 gives 104, 13
		// blocks per line and needsWidthPadding true. A width of 96 stays 96 and needs no padding.
		for (int ci = 0; ci < componentCount; ci++) {
			// Number of blocks per line in this image
			paddedWidths[ci] = (width % blockSize != 0) ? (((int) Math
					.ceil((double) (width) / (double) blockSize)) * blockSize)
					: width;
			paddedWidths[ci] /= maxHorizontalSampling;
			paddedWidths[ci] *= horizontalSampling[ci];
			if (paddedWidths[ci] != width / maxHorizontalSampling
					* horizontalSampling[ci]) {
				needsWidthPadding[ci] = true;
			}
			blockWidths[ci] = (int) Math.ceil((double) (paddedWidths[ci])
					/ (double) blockSize);
			// Number of blocks per column in this
			// image
			paddedHeights[ci] = (height % blockSize != 0) ? (((int) Math
					.ceil((double) (height) / (double) blockSize)) * blockSize)
					: height;
			paddedHeights[ci] /= maxVerticalSampling;
			paddedHeights[ci] *= verticalSampling[ci];
			if (paddedHeights[ci] != height / maxVerticalSampling
					* verticalSampling[ci]) {
				needsHeightPadding[ci] = true;
			}
			blockHeights[ci] = (int) Math.ceil((double) (paddedHeights[ci])
					/ (double) blockSize);
		}

		// All three planes are sized from component 0. This matches because every component uses
		// sampling 1. Cells beyond width and height are not written and keep Java's default of
		// 0.0f, in Cb and Cr as well as Y.
		float[][] yData = new float[paddedHeights[0]][paddedWidths[0]];
		float[][] cbData = new float[paddedHeights[0]][paddedWidths[0]];
		float[][] crData = new float[paddedHeights[0]][paddedWidths[0]];

		// Convert the RGB pixels to YCbCr float arrays.
		int index = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The masks drop the alpha byte.
				int red = (pixels[index] >> 16) & 0xff;
				int green = (pixels[index] >> 8) & 0xff;
				int blue = pixels[index] & 0xff;
				// These are the standard full-range YCbCr weights. The Cb and Cr weights each sum
				// to zero, so a gray pixel maps to 128 there. Example: white (255, 255, 255) gives
				// Y 255, Cb 128, Cr 128.
				yData[y][x] = (float) (0.2990 * (float) red + 0.5870
						* (float) green + 0.1140 * (float) blue);
				cbData[y][x] = 128.0f + (float) (-0.16874 * (float) red
						+ -0.33126 * (float) green + 0.5000 * (float) blue);
				crData[y][x] = 128.0f + (float) (0.5000 * (float) red
						+ -0.41869 * (float) green + -0.08131 * (float) blue);
				index++;
			}
		}
		planes[0] = yData;
		planes[1] = cbData;
		planes[2] = crData;
	}

	/**
	 * This leaves every array null and the image unset.
	 */
	public JpegEncoder() {

	}

	/**
	 * Builds a flat quadrilateral from two corner points. The x and z
	 * coordinates of the points are sorted to find the rectangle bounds; the y
	 * coordinate of the lower x/z corner is used for the whole quad.
	 * 
	 * @param p0
	 *            one corner of the rectangle
	 * @param p1
	 *            the opposite corner of the rectangle
	 * @return an array of triangle objects needed to define an n-sided shape
	 */
	public static TriangleRenderer[] buildQuad(Point3D p0, Point3D p1, int color) {
		TriangleRenderer result[];
		// The y value comes only from boundBoxTopLeft, a copy of p0, so all four vertices take
		// p0's y whichever corner is lower.
		Point3D boundBoxTopLeft = new Point3D(p0);
		Point3D boundBoxBottomRight = new Point3D(p1);

		// fix the bounding box to get the lowest and highest point
		if (p0.worldX > p1.worldX) {
			boundBoxTopLeft.worldX = p1.worldX;
			boundBoxBottomRight.worldX = p0.worldX;
		} else {
			boundBoxTopLeft.worldX = p0.worldX;
			boundBoxBottomRight.worldX = p1.worldX;
		}

		// z is sorted the opposite way to x, so boundBoxTopLeft holds the larger z. Equal z values
		// take the first branch.
		if (p0.worldZ >= p1.worldZ) {
			boundBoxTopLeft.worldZ = p0.worldZ;
			boundBoxBottomRight.worldZ = p1.worldZ;
		} else {
			boundBoxTopLeft.worldZ = p1.worldZ;
			boundBoxBottomRight.worldZ = p0.worldZ;
		}

		Triangle[] polys = new Triangle[2];

		// triangle 0, face top: 0 0, 0 1, 1 0
		Point3D tri0v0 = new Point3D(boundBoxTopLeft); // 0 0
		tri0v0.setAngles(0.0f, 0.0f);
		Point3D tri0v1 = new Point3D(boundBoxTopLeft.worldX,
				boundBoxTopLeft.worldY, boundBoxBottomRight.worldZ); // 0 1
		tri0v1.setAngles(0.0f, 1.0f);
		Point3D tri0v2 = new Point3D(boundBoxBottomRight.worldX,
				boundBoxTopLeft.worldY, boundBoxTopLeft.worldZ); // 1 0
		tri0v2.setAngles(1.0f, 0.0f);
		Point3D tri1v2 = new Point3D(boundBoxBottomRight.worldX,
				boundBoxTopLeft.worldY, boundBoxBottomRight.worldZ); // 1 1
		tri1v2.setAngles(1.0f, 1.0f);
		polys[0] = new Triangle(tri0v0, tri0v1, tri0v2, color);
		polys[0].setNormal(0.0f, 1.0f, 0.0f);
		polys[0].captureUvs();

		// triangle 1, face
		// bottom
		// 1 0,
		// 0 1, 1 1; shares two points with triangle 0
		polys[1] = new Triangle(tri0v2, tri0v1, tri1v2, color);
		// This triangle reuses the tri0v1 and tri0v2 objects, so moving either point moves both
		// triangles.
		polys[1].setNormal(0.0f, 1.0f, 0.0f);
		polys[1].captureUvs();

		result = polys;
		return result;
	}

	/**
	 * Builds a box-shape object from two opposite corner points. The box
	 * corners are assumed to be orthogonal to all axes; the coordinates of the
	 * points are sorted to find the lowest and highest corner.
	 * 
	 * @param p0
	 *            one corner of the box
	 * @param p1
	 *            the opposite corner of the box
	 * @return an array of triangle objects needed to define an n-sided shape
	 */
	public static TriangleRenderer[] buildBox(Point3D p0, Point3D p1, int color) {
		TriangleRenderer result[];
		Point3D boundBoxTopLeft = new Point3D();
		Point3D boundBoxBottomRight = new Point3D();

		// fix the bounding box to get the lowest and highest point
		if (p0.worldX > p1.worldX) {
			boundBoxTopLeft.worldX = p1.worldX;
			boundBoxBottomRight.worldX = p0.worldX;
		} else {
			boundBoxTopLeft.worldX = p0.worldX;
			boundBoxBottomRight.worldX = p1.worldX;
		}

		if (p0.worldY > p1.worldY) {
			boundBoxTopLeft.worldY = p1.worldY;
			boundBoxBottomRight.worldY = p0.worldY;
		} else {
			boundBoxTopLeft.worldY = p0.worldY;
			boundBoxBottomRight.worldY = p1.worldY;
		}

		if (p0.worldZ > p1.worldZ) {
			boundBoxTopLeft.worldZ = p1.worldZ;
			boundBoxBottomRight.worldZ = p0.worldZ;
		} else {
			boundBoxTopLeft.worldZ = p0.worldZ;
			boundBoxBottomRight.worldZ = p1.worldZ;
		}

		// The corners are sorted so that index bits read min or max per axis. Front and back are
		// the min and max z faces, left and right are x, and bottom and top are y. Each corner
		// object is shared by every face that meets there.
		Triangle[] polys = new Triangle[12];

		Point3D[] mcubepoints = new Point3D[8];

		mcubepoints[0] = new Point3D(boundBoxTopLeft); // 0 0 0
		mcubepoints[1] = new Point3D(boundBoxTopLeft.worldX,
				boundBoxBottomRight.worldY, boundBoxTopLeft.worldZ); // 0 1 0
		mcubepoints[2] = new Point3D(boundBoxBottomRight.worldX,
				boundBoxBottomRight.worldY, boundBoxTopLeft.worldZ); // 1 1 0
		mcubepoints[3] = new Point3D(boundBoxBottomRight.worldX,
				boundBoxTopLeft.worldY, boundBoxTopLeft.worldZ); // 1 0 0

		mcubepoints[4] = new Point3D(boundBoxTopLeft.worldX,
				boundBoxTopLeft.worldY, boundBoxBottomRight.worldZ); // 0 0 1
		mcubepoints[5] = new Point3D(boundBoxTopLeft.worldX,
				boundBoxBottomRight.worldY, boundBoxBottomRight.worldZ); // 0 1 1
		mcubepoints[6] = new Point3D(boundBoxBottomRight); // 1 1 1
		mcubepoints[7] = new Point3D(boundBoxBottomRight.worldX,
				boundBoxTopLeft.worldY, boundBoxBottomRight.worldZ); // 1 0 1

		// triangle 0 face front
		polys[0] = new Triangle(mcubepoints[0], mcubepoints[1], mcubepoints[2],
				color);
		polys[0].setNormal(0.0f, 0.0f, -1.0f);
		polys[0].doubleSided = false;
		polys[0].setUvs(new float[] { 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f });

		// triangle 1 face front
		polys[1] = new Triangle(mcubepoints[2], mcubepoints[3], mcubepoints[0],
				color);
		polys[1].setNormal(0.0f, 0.0f, -1.0f);
		polys[1].doubleSided = false;
		polys[1].setUvs(new float[] { 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f });

		// triangle 0 face left
		polys[2] = new Triangle(mcubepoints[0], mcubepoints[1], mcubepoints[5],
				color);
		polys[2].setNormal(-1.0f, 0.0f, 0.0f);
		polys[2].doubleSided = false;
		polys[2].setUvs(new float[] { 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f });

		// triangle 1 face left
		polys[3] = new Triangle(mcubepoints[5], mcubepoints[4], mcubepoints[0],
				color);
		polys[3].setNormal(-1.0f, 0.0f, 0.0f);
		polys[3].doubleSided = false;
		polys[3].setUvs(new float[] { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f });

		// triangle 0 face right
		polys[4] = new Triangle(mcubepoints[3], mcubepoints[2], mcubepoints[6],
				color);
		polys[4].setNormal(1.0f, 0.0f, 0.0f);
		polys[4].doubleSided = false;
		polys[4].setUvs(new float[] { 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f });

		// triangle 1 face right
		polys[5] = new Triangle(mcubepoints[6], mcubepoints[7], mcubepoints[3],
				color);
		polys[5].setNormal(1.0f, 0.0f, 0.0f);
		polys[5].doubleSided = false;
		polys[5].setUvs(new float[] { 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f });

		// triangle 0 face top
		polys[6] = new Triangle(mcubepoints[1], mcubepoints[5], mcubepoints[6],
				color);
		polys[6].setNormal(0.0f, 1.0f, 0.0f);
		polys[6].doubleSided = false;
		polys[6].setUvs(new float[] { 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f });

		// triangle 1 face top
		polys[7] = new Triangle(mcubepoints[6], mcubepoints[2], mcubepoints[1],
				color);
		polys[7].setNormal(0.0f, 1.0f, 0.0f);
		polys[7].doubleSided = false;
		polys[7].setUvs(new float[] { 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f });

		// triangle 0 face bottom
		polys[8] = new Triangle(mcubepoints[0], mcubepoints[4], mcubepoints[7],
				color);
		polys[8].setNormal(0.0f, -1.0f, 0.0f);
		polys[8].doubleSided = false;
		polys[8].setUvs(new float[] { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f });

		// triangle 1 face bottom
		polys[9] = new Triangle(mcubepoints[7], mcubepoints[3], mcubepoints[0],
				color);
		polys[9].setNormal(0.0f, -1.0f, 0.0f);
		polys[9].doubleSided = false;
		polys[9].setUvs(new float[] { 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f });

		// triangle 0 face back
		polys[10] = new Triangle(mcubepoints[4], mcubepoints[5], mcubepoints[6],
				color);
		polys[10].setNormal(0.0f, 0.0f, 1.0f);
		polys[10].doubleSided = false;
		polys[10].setUvs(new float[] { 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f });

		// triangle 1 face back
		polys[11] = new Triangle(mcubepoints[6], mcubepoints[7], mcubepoints[4],
				color);
		polys[11].setNormal(0.0f, 0.0f, 1.0f);
		polys[11].doubleSided = false;
		polys[11].setUvs(new float[] { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f });

		result = polys;
		return result;
	}

	/**
	 * Builds a non-filled box-shape object from two opposite corner points.
	 * The box corners are assumed to be orthogonal to all axes. The box is
	 * made of its twelve edges only, drawn in the given color.
	 * 
	 * @param p0
	 *            one corner of the box
	 * @param p1
	 *            the opposite corner of the box
	 * @return an array of line segments forming the edges of the box
	 */
	public static TriangleRenderer[] buildWireframe(Point3D p0, Point3D p1,
			int color) {
		TriangleRenderer[] result;

		LineSegment segs[] = new LineSegment[12];

		Point3D[] mcubepoints = new Point3D[8];

		// Corners are not sorted here, so p0 and p1 may be given in any order; the twelve edges
		// are the same either way.
		mcubepoints[0] = new Point3D(p0); // 0 0 0
		mcubepoints[1] = new Point3D(p0.worldX, p1.worldY, p0.worldZ); // 0 1 0
		mcubepoints[2] = new Point3D(p1.worldX, p1.worldY, p0.worldZ); // 1 1 0
		mcubepoints[3] = new Point3D(p1.worldX, p0.worldY, p0.worldZ); // 1 0 0
		mcubepoints[4] = new Point3D(p0.worldX, p0.worldY, p1.worldZ); // 0 0 1
		mcubepoints[5] = new Point3D(p0.worldX, p1.worldY, p1.worldZ); // 0 1 1
		mcubepoints[6] = new Point3D(p1); // 1 1 1
		mcubepoints[7] = new Point3D(p1.worldX, p0.worldY, p1.worldZ); // 1 0 1

		// edges of the p0 z face
		segs[0] = new LineSegment(mcubepoints[0], mcubepoints[3], color);
		segs[1] = new LineSegment(mcubepoints[0], mcubepoints[1], color);
		segs[2] = new LineSegment(mcubepoints[1], mcubepoints[2], color);
		segs[3] = new LineSegment(mcubepoints[2], mcubepoints[3], color);

		// edges joining the two z faces
		segs[4] = new LineSegment(mcubepoints[0], mcubepoints[4], color);
		segs[5] = new LineSegment(mcubepoints[1], mcubepoints[5], color);
		segs[6] = new LineSegment(mcubepoints[2], mcubepoints[6], color);
		segs[7] = new LineSegment(mcubepoints[3], mcubepoints[7], color);

		// edges of the p1 z face
		segs[8] = new LineSegment(mcubepoints[4], mcubepoints[5], color);
		segs[9] = new LineSegment(mcubepoints[5], mcubepoints[6], color);
		segs[10] = new LineSegment(mcubepoints[6], mcubepoints[7], color);
		segs[11] = new LineSegment(mcubepoints[4], mcubepoints[7], color);

		// The runtime type stays LineSegment[], so storing any other TriangleRenderer into the
		// returned array throws ArrayStoreException. The Triangle[] results of the other builders
		// behave the same way.
		result = segs;
		return result;
	}

	/**
	 * Builds a torus-shape object using one n-coordinate point as the torus
	 * centroid, a radius from the centroid to the center of the tube and a
	 * radius of the tube itself. The known nature of the torus allows the UV
	 * mapping to be properly calculated.
	 * 
	 * @param p0
	 *            the centroid of the torus
	 * @param innerRadius
	 *            the distance from the centroid to the center of the tube
	 * @param outerRadius
	 *            the radius of the tube
	 * @return an array of triangle objects needed to define an n-sided shape,
	 *         or null if either step count is below 2
	 */
	public static TriangleRenderer[] buildTorus(Point3D p0, int innerRadius,
			int outerRadius, int steps, int steps2, int color) {
		if (steps < 2 || steps2 < 2) { // minimum 2 steps to loop around
			return null;
		}
		int index = 0;
		int verticeshift = 0;
		Point3D temppoints[] = new Point3D[steps * steps2];
		// "*" binds before "<<", so this is two triangles per grid point. Example: 3 by 4 steps
		// give 24 triangles.
		Triangle polys[] = new Triangle[steps * steps2 << 1];

		// for i loop step inner start

		for (int stepi = 0; stepi < steps; stepi++) {
			// for j loop step within inner loop start
			for (int stepj = 0; stepj < steps2; stepj++) {

				// torus is defined by two floating point angles, the angle of
				// direction for its major and minor components

				temppoints[index] = new Point3D();

				// angles are in radians [0, 2pi]

				float dirx = stepi * (2f * (float) Math.PI) / steps;
				float diry = stepj * (2f * (float) Math.PI) / steps2;

				// nifty torus derivation int abc = inner + outer cos
				// (ang2); x = abc cos(ang1); y = outerRadius * sin
				// (ang2); z = abc sin(ang1);

				// then simply add centroid to each as a primary offset
				int x = (int) ((innerRadius + outerRadius * Math.cos(diry)) * Math.cos(dirx));
				int z = (int) ((innerRadius + outerRadius * Math.cos(diry)) * Math.sin(dirx));
				int y = (int) (outerRadius * Math.sin(diry));

				// sets a u value (around torus center) to be between 0 and 1
				temppoints[index].angleX = stepi * 1024 / steps;
				// Integer division quantises u to 1/1024 before the float division. Example: steps
				// = 3 and stepi = 1 give 341 / 1024, about 0.333. u stays below 1, and v is
				// quantised to 1/256 in the same way.
				temppoints[index].angleX /= 1024f; // 1024f angle can simply be
				// viewed as u-coordinate

				// sets a v value (around torus axis) to be between 0 and 1
				temppoints[index].angleY = stepj * 256 / steps2;
				temppoints[index].angleY /= 256f; // 256f angle can simply be
				// viewed as v-coordinate as
				// is

				// with uv set, assign new coordinate world-relative to centroid
				temppoints[index].worldX = x + p0.worldX;
				temppoints[index].worldY = y + p0.worldY;
				temppoints[index++].worldZ = z + p0.worldZ;

			} // end for j loop within inner loop

		} // end for i loop; both loops created cyclic vertice mesh

		// index now holds the number of points and wraps the mesh around
		int hash2nd = steps2;
		// polys are indexed separately from the points
		int polyIndex = 0;

		for (int stepi = 0; stepi < steps; stepi++) {
			for (int stepj = 0; stepj < steps2; stepj++) {

				// each loop creates TWO tris; one face defined by ip0, jp0,
				// ip1, second face defined by ip1, jp0, ip1+1; creates quad
				// in effect

				// base vertice = i from [0, steps] + subvertice j from [0,
				// steps2]

				// hash2nd = back one face + j from [0, steps2] + subvertices
				// (j+1)%steps2

				// first tri in quad
				polys[polyIndex] = new Triangle(new Point3D(), new Point3D(),
						new Point3D(), color);
				// verticeshift is the first point of ring stepi and hash2nd is the first point of
				// ring stepi + 1. After the first loop, index equals steps * steps2, so "% index"
				// wraps the last ring onto ring 0. Example: steps = 3 and steps2 = 4 give index
				// 12, so at stepi = 2 the point (stepj + 12) % 12 lies in ring 0. The expression
				// (stepj + 1) % steps2 wraps inside a ring.
				polys[polyIndex].vertexA = temppoints[stepj + verticeshift];
				// The placeholder points passed to the constructor are replaced right away by the
				// shared grid points, so neighbouring triangles hold the same Point3D objects.
				polys[polyIndex].vertexB = temppoints[((stepj + 1) % steps2 + verticeshift)
						% index];
				polys[polyIndex].vertexC = temppoints[((stepj + 1) % steps2 + hash2nd)
						% index];

				polys[polyIndex].computeNormal();
				polys[polyIndex].setUvs(new float[] {
						polys[polyIndex].vertexA.angleX,
						polys[polyIndex].vertexA.angleY,
						polys[polyIndex].vertexB.angleX,
						polys[polyIndex].vertexB.angleY,
						polys[polyIndex].vertexC.angleX,
						polys[polyIndex].vertexC.angleY });

				// one face finished
				polyIndex++;

				// second tri in quad
				polys[polyIndex] = new Triangle(new Point3D(), new Point3D(),
						new Point3D(), color);
				polys[polyIndex].vertexA = temppoints[((stepj + 1) % steps2 + hash2nd)
						% index];
				polys[polyIndex].vertexB = temppoints[(stepj + hash2nd) % index];
				polys[polyIndex].vertexC = temppoints[stepj + verticeshift];

				polys[polyIndex].computeNormal();
				polys[polyIndex].setUvs(new float[] {
						polys[polyIndex].vertexA.angleX,
						polys[polyIndex].vertexA.angleY,
						polys[polyIndex].vertexB.angleX,
						polys[polyIndex].vertexB.angleY,
						polys[polyIndex].vertexC.angleX,
						polys[polyIndex].vertexC.angleY });
				polyIndex++;

			} // end for j loop within inner loop

			// once the j loop (an entire run) is done, move to the next ring
			// of points
			// add base offset for next vertice shift
			verticeshift += steps2;
			// hash for last face
			hash2nd += steps2;
		} // end for i loop; both loops created cyclic vertice mesh

		return polys;

	}

	/**
	 * Builds a gable-shape object from a center point and one corner of its
	 * base. The remaining base corners are mirrored around the center point,
	 * and the apex is raised above the center point by the gable height.
	 * 
	 * @param p0
	 *            the center point of the gable base
	 * @param p1
	 *            one corner of the gable base; its x and z values may be
	 *            changed in place
	 * @param gableHeight
	 *            the y offset of the apex above p0
	 * @return an array of triangle objects needed to define an n-sided shape
	 */
	public static TriangleRenderer[] buildGable(Point3D p0, Point3D p1,
			int gableHeight, int color) {
		TriangleRenderer result[];
		Triangle[] polys = new Triangle[6];
		Point3D[] points = new Point3D[5];
		int midz;
		int midx;

		// This changes the caller's p1 in place. It mirrors p1 so that its x is never below p0's x
		// and its z is never above p0's z. Example: p0 = (10, 0, 10) and p1 = (4, 0, 15) make p1
		// (16, 0, 5), which gives midx = 4 and midz = 15.
		if (p1.worldX < p0.worldX) {
			p1.worldX = p0.worldX + (p0.worldX - p1.worldX);
		}
		if (p1.worldZ > p0.worldZ) {
			p1.worldZ = p0.worldZ - (p1.worldZ - p0.worldZ);
		}

		// gable points looking down:
		// point[0] = top point, center
		// point[1] = bottom right
		// point[2] = middle left
		// point[3] = bottom left
		// point[4] = middle right

		points[0] = new Point3D(p0.worldX, p0.worldY + gableHeight, p0.worldZ);
		// This base corner keeps p1's own y, while points 2 to 4 use p0's y. The base is flat only
		// when p0 and p1 share a y value.
		points[1] = new Point3D(p1);

		midz = p0.worldZ + p0.worldZ - p1.worldZ;
		midx = p0.worldX - p1.worldX + p0.worldX;

		points[2] = new Point3D(midx, p0.worldY, p1.worldZ);
		points[3] = new Point3D(midx, p0.worldY, midz);
		points[4] = new Point3D(p1.worldX, p0.worldY, midz);

		// add the face triangles
		polys[0] = new Triangle(points[1], points[2], points[3], color);
		polys[0].computeNormal();
		polys[0].doubleSided = false;
		polys[0].setUvs(new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f });

		polys[1] = new Triangle(points[3], points[4], points[1], color);
		polys[1].computeNormal();
		polys[1].doubleSided = false;
		polys[1].setUvs(new float[] { 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f });

		// flip normals ONLY if the gable height is greater than 0, meaning the
		// middle orientation of face is up
		if (gableHeight > 0) {
			polys[0].flipNormal();
			polys[1].flipNormal();
		}

		// add the right face pair of side triangles
		polys[2] = new Triangle(points[2], points[0], points[1], color);
		polys[2].computeNormal();
		polys[2].doubleSided = false;
		polys[2].setUvs(new float[] { 0.0f, 1.0f, 0.5f, 0.0f, 1.0f, 1.0f });

		polys[3] = new Triangle(points[2], points[0], points[3], color);
		polys[3].computeNormal();
		polys[3].doubleSided = false;
		polys[3].setUvs(new float[] { 1.0f, 1.0f, 0.5f, 0.0f, 0.0f, 1.0f });

		// add the left face pair of side triangles
		polys[4] = new Triangle(points[1], points[0], points[4], color);
		polys[4].computeNormal();
		polys[4].doubleSided = false;
		polys[4].setUvs(new float[] { 0.0f, 1.0f, 0.5f, 0.0f, 1.0f, 1.0f });

		polys[5] = new Triangle(points[3], points[0], points[4], color);
		polys[5].computeNormal();
		polys[5].doubleSided = false;
		polys[5].setUvs(new float[] { 1.0f, 1.0f, 0.5f, 0.0f, 0.0f, 1.0f });

		// flip one side triangle of each pair depending on the facing
		if (gableHeight > 0) {
			polys[3].flipNormal();
			polys[5].flipNormal();
		} else {
			polys[2].flipNormal();
			polys[4].flipNormal();
		}

		// return the faces
		result = polys;
		return result;
	}

	/**
	 * Builds a fan-shape object using one Point3D object as the circle centroid
	 * and a radius, with a surface for each (360/surfaceCount) degrees of arc
	 * created.
	 * 
	 * @param p0
	 *            the centroid of the fan
	 * @param radius
	 *            the radius of the fan
	 * @param surfaceCount
	 *            the number of subdivisions of the fan surface
	 * @return an array of triangle objects needed to define an n-sided shape
	 */
	public static TriangleRenderer[] buildFan(Point3D p0, double radius,
			int surfaceCount, int color) {
		TriangleRenderer result[];

		// angle in radians between each point
		double deltaRadians = 2 * Math.PI / surfaceCount;
		Triangle[] polys = new Triangle[surfaceCount];
		Point3D[] points = new Point3D[surfaceCount + 1];

		// fill point on fan
		points[0] = new Point3D(p0);
		// since center point, set the uv center common point only once
		points[0].setAngles(0.5f, 0.5f);

		for (int index = 1; index < points.length; index++) {
			points[index] = new Point3D(0, 0, 0);

			int dirX = (int) (radius * Math.cos(deltaRadians * index) + p0.worldX);
			int dirZ = (int) (radius * Math.sin(deltaRadians * index) + p0.worldZ);

			points[index].worldX = dirX;
			points[index].worldZ = dirZ;
			points[index].worldY = p0.worldY;

			points[index].angleX = (float) (0.5 * Math.cos(deltaRadians * index) + 0.5);
			points[index].angleY = (float) (0.5 * Math.sin(deltaRadians * index) + 0.5);
		}

		// now that we have all the arc divisions, create the polygons
		for (int index = 0; index < polys.length; index++) {
			// simple contiguous triangle fan mesh, a closed cyclic array
			// the last triangle wraps around to the first arc point
			if (index == surfaceCount - 1) {
				// The regular branch would read points[surfaceCount + 1], which is past the end of
				// the array, so the last triangle closes back to the first arc point. Arc points
				// start at deltaRadians, not 0, and point surfaceCount lands at a full turn. A
				// surfaceCount of 0 gives an empty array, and a negative one throws
				// NegativeArraySizeException.
				polys[index] = new Triangle(points[0], points[surfaceCount],
						points[1], color);
			} else {
				polys[index] = new Triangle(points[0], points[index + 1],
						points[index + 2], color);
			}

			polys[index].setNormal(0.0f, 1.0f, 0.0f);
			polys[index].doubleSided = false;
			polys[index].captureUvs();
		}

		// return the faces
		result = polys;
		return result;
	}

	/**
	 * Builds a cylinder-shape object using one n-coordinate point as the
	 * cylinder bottom centroid, a radius value and a height (origin to upper
	 * cylinder). Negative heights are acceptable, in which case the cylinder
	 * is flipped with respect to its origin.
	 * 
	 * @param p0
	 *            the bottom centroid of the cylinder
	 * @param baseRadius
	 *            the radius of the cylinder
	 * @param baseHeight
	 *            the distance from the origin to the end point; negative values
	 *            produce cylinders facing down
	 * @param surfaceCount
	 *            the number of subdivisions on the cylinder curvature
	 * @return an array of triangle objects defining the capped cylinder
	 */
	public static TriangleRenderer[] buildCylinder(Point3D p0,
			double baseRadius, int baseHeight, int surfaceCount, int color) {

		TriangleRenderer result[];
		double deltaRadians = (2.0 * Math.PI / surfaceCount);
		Triangle[] polys = new Triangle[4 * surfaceCount];
		Point3D[] pointsTop = new Point3D[surfaceCount + 1];
		Point3D[] pointsBottom = new Point3D[surfaceCount + 1];

		// fill center points of bottom and top of cylinder
		pointsBottom[0] = new Point3D(p0);
		pointsBottom[0].angleX = pointsBottom[0].angleY = 0.5f;
		pointsTop[0] = new Point3D(p0.worldX, p0.worldY + baseHeight,
				p0.worldZ);
		pointsTop[0].angleX = pointsTop[0].angleY = 0.5f;

		// axis is x, z, y is 0; index 0 of each array is the center point
		for (int index = 1; index < pointsBottom.length; index++) {
			pointsBottom[index] = new Point3D(0, 0, 0);
			pointsTop[index] = new Point3D(0, 0, 0);

			int dirX = (int) (baseRadius * Math.cos(deltaRadians * index) + p0.worldX);
			int dirZ = (int) (baseRadius * Math.sin(deltaRadians * index) + p0.worldZ);

			pointsBottom[index].worldX = dirX;
			pointsBottom[index].worldZ = dirZ;
			pointsBottom[index].worldY = p0.worldY;

			pointsTop[index].worldX = dirX;
			pointsTop[index].worldZ = dirZ;
			pointsTop[index].worldY = p0.worldY + baseHeight;

			pointsBottom[index].angleX = (float) (0.5 * Math.cos(deltaRadians
					* index) + 0.5);
			pointsBottom[index].angleY = (float) (0.5 * Math.sin(deltaRadians
					* index) + 0.5);
			pointsTop[index].angleX = (float) (0.5 * Math.cos(deltaRadians
					* index) + 0.5);
			pointsTop[index].angleY = (float) (0.5 * Math.sin(deltaRadians
					* index) + 0.5);
		}

		// "surfaceCount - 1 << 2" parses as (surfaceCount - 1) << 2, the first slot of the last
		// segment. Example: surfaceCount = 6 makes index take 0, 4, ..., 20, and the last segment
		// fills slots 20 to 23 of the 24. Without the separate last-segment branch, bottomPivot +
		// 1 would reach surfaceCount + 1, past the end of both point arrays.
		int bottomPivot;
		int topPivot;

		// now that we have all the arc divisions, create the polygons;
		// iteration exceeds max size by counter of 4 so be careful not to use
		// index directly for looping
		for (int index = 0; index <= surfaceCount - 1 << 2; index += 4) {

			// do use a purposefully divided-by-4 for looping through the still
			// contiguous index of our point arrays
			int pointsIndex = index / 4;

			// simple contiguous triangle fan mesh, a closed cyclic array; since
			// we are creating a primary face which is a quadrilateral instead
			// of
			// a triangle, we must use 4 faces per segment; the last segment
			// wraps around to the first arc point
			if (index == surfaceCount - 1 << 2) { // the last segment loops
				// around instead of straight index
				// increases
				// face bottom, right side
				polys[index] = new Triangle(pointsBottom[0],
						pointsBottom[surfaceCount], pointsBottom[1], color);
				polys[index].computeNormal();

				// face original side, left side
				polys[index + 1] = new Triangle(pointsBottom[surfaceCount],
						pointsBottom[1], pointsTop[surfaceCount], color);
				polys[index + 1].computeNormal();

				// face middle right, matches side original
				polys[index + 2] = new Triangle(pointsBottom[1],
						pointsTop[surfaceCount], pointsTop[1], color);
				polys[index + 2].computeNormal();

				// face top
				polys[index + 3] = new Triangle(pointsTop[0],
						pointsTop[surfaceCount], pointsTop[1], color);
				polys[index + 3].computeNormal();

			} else { // can use regular pivots

				bottomPivot = pointsIndex + 1; // offset by 1 to avoid centroid
				// point
				topPivot = bottomPivot;

				// face bottom, between the centroid and two neighbouring arc
				// points
				polys[index] = new Triangle(pointsBottom[0],
						pointsBottom[bottomPivot], pointsBottom[bottomPivot + 1],
						color);
				polys[index].computeNormal();

				// face original side, left side
				polys[index + 1] = new Triangle(pointsBottom[bottomPivot],
						pointsBottom[bottomPivot + 1], pointsTop[topPivot],
						color);
				polys[index + 1].computeNormal();

				// face middle right, matches side original
				polys[index + 2] = new Triangle(pointsBottom[bottomPivot + 1],
						pointsTop[topPivot], pointsTop[topPivot + 1], color);
				polys[index + 2].computeNormal();

				// face top
				polys[index + 3] = new Triangle(pointsTop[0],
						pointsTop[topPivot], pointsTop[topPivot + 1], color);
				polys[index + 3].computeNormal();
			}

			// top and bottom faces are single-sided
			polys[index].doubleSided = false;
			polys[index + 3].doubleSided = false;

			polys[index].captureUvs();
			polys[index + 1].captureUvs();
			polys[index + 2].captureUvs();
			polys[index + 3].captureUvs();

			// if the cylinder is facing up (positive base height), flip the
			// top and one side face
			if (baseHeight > 0) {
				polys[index + 3].flipNormal();
				polys[index + 1].flipNormal();

			}// else if the cylinder is facing down
			else {
				polys[index].flipNormal();
				polys[index + 2].flipNormal();
			}
		}

		// return the faces
		result = polys;
		return result;
	}

	/**
	 * Builds a tube-shape object using one n-coordinate point as the bottom
	 * centroid, a radius value and a height. The bottom is a fan around p0,
	 * and the side triangles run from the bottom arc to a single point at the
	 * given height above p0. Negative heights are acceptable, in which case
	 * the shape is flipped with respect to its origin. It uses 2 *
	 * surfaceCount triangle surfaces and is centered about the p0 object's
	 * vertical axis.
	 * 
	 * @param p0
	 *            the bottom centroid of the shape
	 * @param baseRadius
	 *            the radius of the bottom arc
	 * @param baseHeight
	 *            the distance from the origin to the end point; negative values
	 *            produce shapes facing down
	 * @param surfaceCount
	 *            the number of subdivisions on the curvature
	 * @return an array of triangle objects defining the shape
	 */
	public static TriangleRenderer[] buildTube(Point3D p0, double baseRadius,
			int baseHeight, int surfaceCount, int color) {

		TriangleRenderer result[];
		double deltaRadians = (2.0 * Math.PI / surfaceCount);
		Triangle[] polys = new Triangle[(surfaceCount << 1)];
		Point3D[] points = new Point3D[surfaceCount + 2];

		// fill the bottom center point and the top end point
		points[0] = new Point3D(p0);
		points[points.length - 1] = new Point3D(p0.worldX, p0.worldY
				+ baseHeight, p0.worldZ);

		points[0].angleX = points[0].angleY = 0.5f;
		points[points.length - 1].angleX = points[points.length - 1].angleY = 0.5f;

		// axis is x, z, y is 0; the arc points lie between the first and
		// the last point of the array
		for (int index = 1; index < points.length - 1; index++) {
			points[index] = new Point3D(0, 0, 0);

			int dirX = (int) (baseRadius * Math.cos(deltaRadians * index) + p0.worldX);
			int dirZ = (int) (baseRadius * Math.sin(deltaRadians * index) + p0.worldZ);

			points[index].worldX = dirX;
			points[index].worldZ = dirZ;
			points[index].worldY = p0.worldY;

			points[index].angleX = (float) (0.5 * Math.cos(deltaRadians
					* index) + 0.5);
			points[index].angleY = (float) (0.5 * Math.sin(deltaRadians
					* index) + 0.5);
		}

		// now that we have all the arc divisions, create the polygons
		for (int index = 0; index < surfaceCount; index++) {

			// simple contiguous triangle fan mesh, a closed cyclic array
			if (index == surfaceCount - 1) {
				polys[index << 1] = new Triangle(points[0],
						points[surfaceCount], points[1], color);
				polys[index << 1].computeNormal();

				polys[(index << 1) + 1] = new Triangle(points[1],
						points[surfaceCount], points[points.length - 1],
						color);
				polys[(index << 1) + 1].computeNormal();

			} else { // can use regular indices
				polys[index << 1] = new Triangle(points[0],
						points[index + 1], points[index + 2], color);
				polys[index << 1].computeNormal();

				polys[(index << 1) + 1] = new Triangle(points[index + 1],
						points[index + 2], points[points.length - 1],
						color);
				polys[(index << 1) + 1].computeNormal();
			}

			// the bottom fan triangle is single-sided
			polys[(index << 1)].doubleSided = false;

			polys[(index << 1)].captureUvs();
			polys[(index << 1) + 1].captureUvs();

			// flip normals depending on the direction of the height
			if (baseHeight > 0 && index != surfaceCount - 1) {
				polys[(index << 1) + 1].flipNormal();

			} else if (baseHeight < 0) {
				polys[(index << 1)].flipNormal();
				if (index == surfaceCount - 1) {
					polys[(index << 1) + 1].flipNormal();
				}
			}
		}
		// return the faces
		result = polys;

		return result;
	}

	/**
	 * Builds a sphere-shape object using one n-coordinate point as the sphere
	 * origin (center of sphere) and a positive radius measured from this fixed
	 * object point. The known math and vector operations of a sphere allows the
	 * UV map points to be assigned properly.
	 * 
	 * @param p0
	 *            the center of the sphere
	 * @param radius
	 *            the radius when extruding from the center of the object
	 * @param stepRadius
	 *            the number of subdivisions of the sphere's radius
	 * @param stepDegrees
	 *            the number of subdivisions of a full circle
	 * @return an array of triangle objects defining the sphere
	 */
	public static TriangleRenderer[] buildSphere(Point3D p0, double radius,
			int stepRadius, int stepDegrees, int color) {
		// one triangle per column in each of the stepRadius + 1 bands
		int polycount = stepRadius * stepDegrees + stepDegrees;

		// one ring of points per band plus the two poles
		int pointcount = (stepRadius + 1) * stepDegrees + 2;

		// each quad of a band is made of two triangles
		polycount <<= 1;

		// Every slot gets filled. The top cap takes the first stepDegrees slots, the bands take 2
		// * stepRadius * stepDegrees, and the bottom cap takes the last stepDegrees. Example:
		// stepRadius = 2 and stepDegrees = 4 give 24 triangles (4 + 16 + 4) and 14 points (3 rings
		// of 4 plus 2 poles).
		Triangle polys[] = new Triangle[polycount];
		Point3D points[] = new Point3D[pointcount];

		points[0] = new Point3D(p0.worldX, p0.worldY + (int) radius, p0.worldZ);
		points[pointcount - 1] = new Point3D(p0.worldX, p0.worldY
				- (int) radius, p0.worldZ);

		// set uv values for poles
		points[0].angleX = 0f;
		points[0].angleY = 0f;
		points[pointcount - 1].angleX = 0;
		points[pointcount - 1].angleY = 1;

		int arcat = 1;

		// rx is the increment size of the polar angle, or row height to move
		// down
		double rx = Math.PI / (stepRadius + 2);

		// ry is the increment size of the arc length
		double ry = Math.PI * 2 / stepDegrees;

		// the final row to stop at should be at most pi - half a row
		double radiusfinal = Math.PI - rx / 2;
		// the final degree to stop at should be at most 2*pi - half a column
		double degreesfinal = Math.PI * 2 - ry / 2;

		// Both loops stop half a step early so that accumulated floating-point error in radiusat
		// and degreesat cannot add or drop a row or column. This yields exactly stepRadius + 1
		// rings of stepDegrees points, which pointcount depends on. One ring too many would write
		// past the end of points. Example: stepRadius = 2 gives rx = pi/4, and the rows fall at
		// pi/4, pi/2 and 3pi/4 while the limit is 7pi/8.
		for (double radiusat = rx; radiusat < radiusfinal; radiusat += rx) {
			double yat = radius * Math.cos(radiusat); // height of this row
			double rowheight = radius * Math.sin(radiusat);

			for (double degreesat = 0; degreesat < degreesfinal; degreesat += ry) {

				// zat is added to world x and xat to world z. The variable names do not match the
				// axes they end up on.
				double zat = rowheight * Math.sin(degreesat);
				double xat = rowheight * Math.cos(degreesat);

				// don't care for face culling now, just dump in coordinates
				points[arcat] = new Point3D((int) zat + p0.worldX,
						(int) yat + p0.worldY, (int) xat + p0.worldZ);

				// u runs from 0 to just under 1, because the last column's angle is below
				// degreesfinal. v is measured the same way against radiusfinal, while the poles
				// are set to v 0 and v 1.
				points[arcat].angleX = (float) (degreesat / degreesfinal);
				points[arcat].angleY = (float) (radiusat / radiusfinal);

				arcat++;
			}
		}

		// now we can create the top, bottom and center of full shape
		for (int toprow = 0; toprow < stepDegrees; toprow++) {

			// top, number of faces is equal to verticle width
			polys[toprow] = new Triangle(points[0], points[toprow + 1],
					(toprow == stepDegrees - 1 ? points[1] : points[toprow + 2]),
					color);
			polys[toprow].computeNormal();

			// The wrap point is column 0 with u 0, so 1.0 is used for it. Elsewhere the pole takes
			// the mean u of the two row points.
			if (toprow == stepDegrees - 1) {// is the last index of line
				polys[toprow].setUvs(new float[] {
						points[0].angleX,
						points[0].angleY,
						points[toprow + 1].angleX,
						points[toprow + 1].angleY,
						// one point is attached to index 0, so angle average
						// with
						// 0*x isn't accurate
						1.0f, points[toprow + 1].angleY });
			} else {
				polys[toprow].setUvs(new float[] {
						// the pole takes the average u of the two row points
						(points[toprow + 1].angleX + points[toprow + 2].angleX) / 2f,
						points[0].angleY, points[toprow + 1].angleX,
						points[toprow + 1].angleY, points[toprow + 2].angleX,
						points[toprow + 2].angleY });
			}

			// similarly for the bottom, walking the last row backwards from
			// the bottom pole
			polys[polys.length - stepDegrees + toprow] = new Triangle(
					points[pointcount - 1],
					points[pointcount - 1 - 1 - toprow],
					points[pointcount - 1 - 1 - (toprow + 1) % stepDegrees],
					color);

			// The bottom cap fills the last stepDegrees slots. pointcount - 2 is the last point of
			// the last ring, so pointcount - 2 - toprow walks that ring backwards, and the modulo
			// keeps the neighbour inside it.
			polys[polys.length - stepDegrees + toprow].computeNormal();

			// bottom face uv assuming it is divided like the top
			if (toprow == stepDegrees - 1) {
				polys[polys.length - stepDegrees + toprow]
						.setUvs(new float[] {
								// bottom pole
								points[pointcount - 1].angleX,
								points[pointcount - 1].angleY,
								// this row, current column
								points[pointcount - 1 - 1 - toprow].angleX,
								points[pointcount - 1 - 1 - toprow].angleY,
								// wrapped column
								1.0f,
								points[pointcount - 1 - 1 - toprow].angleY });
			} else {
				polys[polys.length - stepDegrees + toprow]
						.setUvs(new float[] {
								// x angle is average of next two columns
								(points[pointcount - 1 - 1 - toprow].angleX + points[pointcount - 1 - 1 - (toprow + 1)
										% stepDegrees].angleX) / 2f,
								// the same row as the bottom pole
								points[pointcount - 1].angleY,
								// this row, current column
								points[pointcount - 1 - 1 - toprow].angleX,
								points[pointcount - 1 - 1 - toprow].angleY,
								// this row, next column
								points[pointcount - 1 - 1 - (toprow + 1)
										% stepDegrees].angleX,
								points[pointcount - 1 - 1
										- (toprow + 1)
										% stepDegrees].angleY });
			}
		}
		int polyIndex;
		int rowStart;

		// now generate the quads joining each row of points to the next

		rowStart = 1; // first point of the current row
		// The bands start right after the top cap's stepDegrees triangles. Each level joins ring
		// rowStart to the next ring, so the stepRadius + 1 rings give stepRadius bands.
		polyIndex = stepDegrees; // first polygon after the top cap

		// double for loop to iterate with height every step
		for (int level = 0; level < stepRadius; level++) { // for stepRadius
			// number of levels
			// each level has stepDegree
			for (int xlev = 0; xlev < stepDegrees; xlev++) {
				// first triangle joins this row to the next row
				polys[polyIndex] = new Triangle(points[rowStart + xlev],
						points[rowStart + stepDegrees + xlev],
						points[rowStart + stepDegrees + (xlev + 1) % stepDegrees],
						color);
				polys[polyIndex].computeNormal();

				// In the last column the next point wraps to column 0, whose u is 0. A u of 1.0 is
				// used instead, so the texture does not run backwards across the seam.
				if (xlev == stepDegrees - 1) {// last one created on a level
					// uses same uv template as the top
					// face
					// so that it's face will be set up
					// properly
					polys[polyIndex]
							.setUvs(new float[] {
									// same logic as above in top face
									points[rowStart + xlev].angleX,
									points[rowStart + xlev].angleY,
									points[rowStart + stepDegrees + xlev].angleX,
									points[rowStart + stepDegrees + xlev].angleY,
									// the wrapped column uses u = 1
									1.0f,
									points[rowStart + stepDegrees
													+ (xlev + 1) % stepDegrees].angleY

							});
				} else {
					polys[polyIndex]
							.setUvs(new float[] {
									// same logic as above in top face
									points[rowStart + xlev].angleX,
									points[rowStart + xlev].angleY,
									points[rowStart + stepDegrees + xlev].angleX,
									points[rowStart + stepDegrees + xlev].angleY,
									points[rowStart + stepDegrees
											+ (xlev + 1) % stepDegrees].angleX,
									points[rowStart + stepDegrees
											+ (xlev + 1) % stepDegrees].angleY });
				}

				// second triangle of the quad, reusing the first and third
				// vertex of the first triangle

				polys[polyIndex + 1] = new Triangle(polys[polyIndex].vertexA,
						polys[polyIndex].vertexC, points[rowStart + (xlev + 1) % stepDegrees],
						color);
				polys[polyIndex + 1].computeNormal();

				// This triangle copies u and v from slots 0, 1, 4 and 5 of the first triangle's
				// uvs. It must therefore stay after that triangle's setUvs call. In the last
				// column, slot 4 already holds the substituted 1.0.
				if (xlev == stepDegrees - 1) {// last one created on a level
					// uses same uv template as the top
					// face
					// so that it's face will be set up
					// properly
					polys[polyIndex + 1]
							.setUvs(new float[] {
									// same logic as above in top face
									polys[polyIndex].uvs[0],
									polys[polyIndex].uvs[1],
									polys[polyIndex].uvs[4],
									polys[polyIndex].uvs[5],
									// the wrapped column uses u = 1
									1.0f,
									points[rowStart + (xlev + 1) % stepDegrees].angleY });
				} else {
					polys[polyIndex + 1]
							.setUvs(new float[] {
									// same logic as above in top face
									polys[polyIndex].uvs[0],
									polys[polyIndex].uvs[1],
									polys[polyIndex].uvs[4],
									polys[polyIndex].uvs[5],
									points[rowStart + (xlev + 1) % stepDegrees].angleX,
									points[rowStart + (xlev + 1) % stepDegrees].angleY });
				}
				polyIndex += 2;
			}
			rowStart += stepDegrees;
		}

		return polys;

	}

}

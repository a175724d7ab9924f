/*
 * Builds ShapeList scenes from three kinds of input: a text scene listing sphere, cylinder and box
 * objects, a Wavefront OBJ model read byte by byte, and a binary stream. For the binary stream,
 * the first int either equals a header value, which selects a full serialized scene with
 * materials, meshes and lights, or gives a count of primitive records. loadResource opens a
 * class-path resource and passes it to loadScene, which dispatches on that first int. The loaders
 * share the editor's transform matrix and the global MaterialEditorCanvas.materials list, and
 * readSerializedScene also writes editor text fields and Settings2 values.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class SceneLoader
{
	/**
	 * Scan position in the text scene, used only by loadTextScene. It is reset to 0 at each call
	 * and moves forward past each "<object" tag it handles.
	 */
	private int offset;

	/**
	 * Reads the whole stream into memory, then finds each "<object" tag and takes the next five
	 * quoted values in order: shape name, scale, rotation, position and colour. If any step
	 * throws, for example when a missing quote makes substring fail, the catch returns null for
	 * the whole scene.
	 */
	public final ShapeList loadTextScene(InputStream input)
	{
		ShapeList scene = new ShapeList();
		// Shared editor matrix, reset and reused for every object, so whatever it held before this
		// call is overwritten.
		Matrix matrix = Main.main.editor.transform;
		
		try
		{
			DataInputStream data = new DataInputStream(input);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for(int b = data.read(); b != -1; b = data.read()) {
				bytes.write(b);
			}
			// new String(byte[]) decodes with the platform default charset.
			String text = new String(bytes.toByteArray());
			data.close();
			
			offset = 0;
			while(offset>=0) {
				// indexOf returns -1 when no tag remains, and that ends the loop.
				offset = text.indexOf("<object", offset);
				if(offset<0) break;
				
				// The name is the first quoted value after the tag. Objects with any other name
				// are skipped by stepping one character past the tag start.
				int nameStart = text.indexOf('"', offset);
				int nameEnd = text.indexOf('"', nameStart+1);
				String shapeName = text.substring(nameStart + 1, nameEnd);
				if(!shapeName.equals("sphere") && !shapeName.equals("cylinder") && !shapeName.equals("box")) {
					offset++;
					continue;
				}
				
				// Each attribute is found starting from the previous closing quote, so the values
				// must appear in this order. Attribute names themselves are never checked.
				int scaleStart = text.indexOf('"', nameEnd + 1);
				int scaleEnd = text.indexOf('"', scaleStart + 1);
				double[] shapeScale = parseTriple(text.substring(scaleStart+1, scaleEnd));
				
				// Scale is multiplied by 200, so a scale of 2.5 gives 500. This multiplier is
				// applied to shapes built with radius or half-size 500.
				float xMult = (float) (shapeScale[0] * 200);
				float yMult = (float) (shapeScale[1] * 200);
				float zMult = (float) (shapeScale[2] * 200);

				int rotationStart = text.indexOf('"', scaleEnd + 1);
				int rotationEnd = text.indexOf('"', rotationStart + 1);
				double[] shapeRotation = parseTriple(text.substring(rotationStart+1, rotationEnd));

				double xRot = shapeRotation[0];
				double yRot = shapeRotation[1];
				double zRot = shapeRotation[2];

				int posStart = text.indexOf('"', rotationEnd+1);
				int posEnd = text.indexOf('"', posStart+1);
				double[] shapePos = parseTriple(text.substring(posStart+1, posEnd));

				double xPos = shapePos[0];
				double yPos = shapePos[1];
				double zPos = shapePos[2];

				int colorStart = text.indexOf('"', posEnd+1);
				int colorEnd = text.indexOf('"', colorStart+1);
				String colorText = text.substring(colorStart+1, colorEnd);

				int[] shapeRgb = new int[3];

				// Colour is three comma-separated decimal integers such as "255,128,0". With a
				// missing comma, indexOf returns -1 and substring throws, so loadTextScene returns
				// null.
				int firstComma = colorText.indexOf(',');
				shapeRgb[0] = Integer.parseInt(colorText.substring(0, firstComma));
				int secondComma = colorText.indexOf(',', firstComma + 1);

				shapeRgb[1] = Integer.parseInt(colorText.substring(firstComma + 1, secondComma));
				shapeRgb[2] = Integer.parseInt(colorText.substring(secondComma + 1));
				
				if(shapeName.equals("sphere")) {
					// Channels are packed as 0xRRGGBB, so 255,128,0 becomes 0xFF8000. The sphere
					// is built at the origin and placed later by the matrix.
					scene.addLayer(JpegEncoder.buildSphere(new Point3D(0, 0, 0), 500.0D, 7, 7, shapeRgb[0]<<16 | shapeRgb[1]<<8 | shapeRgb[2]), shapeName);
				}
				else if(shapeName.equals("cylinder")) {
					scene.addLayer(JpegEncoder.buildCylinder(new Point3D(0, -500, 0), 500.0D, 1000, 10, shapeRgb[0] << 16 | shapeRgb[1] << 8 | shapeRgb[2]), shapeName);
				}
				else if(shapeName.equals("box")) {
					// The box corners are at plus or minus 500 on each axis, matching the sphere
					// radius of 500.
					scene.addLayer(JpegEncoder.buildBox(new Point3D(-500, -500, 500), new Point3D(500, 500, -500), shapeRgb[0] << 16 | shapeRgb[1] << 8 | shapeRgb[2]), shapeName);
				}
				else {
					offset++;
					continue;
				}

				// Moves the layer just added into place. The matrix is reset, translated by the
				// negated position, rotated about X, then Y, then Z, and scaled with X negated;
				// reordering these calls changes the result.
				if (!scene.layers.isEmpty()) {
					MeshGroup layer = scene.getLastLayer();
					matrix.reset();
					matrix.translate(- (float) xPos, - (float) yPos, - (float) zPos);
					matrix.rotateX(xRot);
					matrix.rotateY(yRot);
					matrix.rotateZ(zRot);
					matrix.scale(- xMult, yMult, zMult);
					layer.transform(matrix, 1);
					// Bounds are recomputed after the transform because the vertices have moved.
					layer.computeBounds();
				}

				// Stepping one past the current tag start lets the next indexOf find the following
				// tag.
				offset++;
			}
		}
		catch(Exception e) {
			return null;
		}
		
		return scene;
	}
    
	/**
	 * Parses "a,b,c" into three doubles, so "1.5,-2,0" gives {1.5, -2.0, 0.0}. Any parse failure,
	 * including a missing comma, yields {0, 0, 0} instead of throwing. A bad scale therefore gives
	 * zero size, and a bad rotation or position gives no rotation or the origin.
	 */
	private static double[] parseTriple(String text) {
		try {
			double[] values = new double[3];
			int firstComma = text.indexOf(',');
			values[0] = Double.parseDouble(text.substring(0, firstComma));
			int secondComma = text.indexOf(',', firstComma + 1);
			values[1] = Double.parseDouble(text.substring(firstComma + 1, secondComma));
			values[2] = Double.parseDouble(text.substring(secondComma + 1));
			return values;
		}
		catch(Exception e) {
			return new double[] {0, 0, 0};
		}
	}
    
	/**
	 * Reads OBJ text one byte at a time and dispatches on the start of each line: "v " is a
	 * vertex, "vt " and "vn " are texture coordinates and normals, "f " is a face and "g " is a
	 * group name. Vertices go into the current mesh, while texture coordinates and normals go into
	 * the shared uv and vn lists that faces index. Any exception stops parsing silently and
	 * returns the layers added so far.
	 */
	public final ShapeList loadObjModel(InputStream input)
	{
		ShapeList scene = new ShapeList();
		boolean hasTexCoords = false;
		boolean hasNormals = false;
		// Becomes nonzero once the current mesh has a face line, after which the next vertex line
		// closes that mesh.
		int faceSeen = 0;
		// Counts vertices in meshes already closed. OBJ indices are global across the file, so
		// readFace subtracts this count. For example, after a first mesh of 8 vertices, index 9
		// maps to element 0 of the second mesh.
		int vertexCount = 0;
		// uv and vn are never cleared, so their indices stay global, and readFace indexes them
		// without any offset.
		Vector uv = new Vector();
		Vector vn = new Vector();
		MeshGroup mesh = new MeshGroup();
		// a group line after a mesh's faces names the mesh its next vertex line starts
		String nextName = null;
		
		try
		{
			DataInputStream data = new DataInputStream(input);
			// available() serves as the end-of-input test.
			while(data.available()>0) {
				byte b = data.readByte();
				if(b == 118) {
					byte second = data.readByte();
					if(second == 32) {
						// a vertex line after faces starts a new mesh
						if(faceSeen != 0) {
							// Adds the finished mesh, then computes its bounds, refreshes it and,
							// when no vn lines were seen, averages vertex normals. vertexCount
							// must grow before the new mesh replaces this one.
							scene.addValidLayer(mesh);
							mesh.computeBounds();
							mesh.refresh();
							if (!hasNormals) {
								mesh.averageVertexNormals();
							}

							vertexCount += mesh.vertices.size();
							mesh = new MeshGroup();
							// A group name read after the previous mesh's faces names this new
							// mesh.
							if(nextName != null) mesh.name = nextName;
							nextName = null;
							hasTexCoords = false;
							hasNormals = false;
							faceSeen = 0;
						}
						readVertex(data, mesh);
					}
					else {
						byte third = data.readByte();
						if(third==32) {
							if(second==116) {
								if (!hasTexCoords) {
									hasTexCoords = true;
								}
								readTexCoord(data, uv);
							}
							else if(second==110) {
								if (!hasNormals) {
									hasNormals = true;
								}
								readNormal(data, vn);
							}
						}
					}
				}
				else if(b == 102) {
					b = data.readByte();
					if(b==32) {
						if(faceSeen == 0) {
							faceSeen = 1;
						}
						// hasNormals and hasTexCoords record whether vn or vt lines have appeared
						// since the current mesh began. They decide how readFace splits the index
						// list.
						readFace(data, mesh, uv, vn, hasNormals, hasTexCoords, vertexCount);
					}
				}
				else if(b == 103) {
					b = data.readByte();
					if(b==32) {
						String groupName = new String();
						// Collects bytes up to CR or LF as the group name. Each byte is appended
						// as one char, so only single-byte characters come through unchanged.
						while(b!=10) {
							if(b==13) break;
							b = data.readByte();
							if(b!=10 && b!=13) groupName = groupName+(char)b;
						}
						// Once faces exist, the name belongs to the next mesh; otherwise it names
						// the current one.
						if(faceSeen != 0) nextName = groupName;
						else mesh.name = groupName;
					}
				}
				else {
					// skip the rest of the line
					while(b!=10 && b!=13 && data.available() > 0) {
						b = data.readByte();
					}
				}
			}
			// The last mesh is added only if it has both vertices and faces.
			if(mesh.vertices.size() > 0 && mesh.primitives.size() > 0) {
				scene.addValidLayer(mesh);
				mesh.refresh();
				if (!hasNormals) {
					mesh.averageVertexNormals();
				}
				mesh.computeBounds();
			}
			data.close();
		}
		catch(Exception e) {
		}
		
		return scene;
	}

	/**
	 * Reads three space-separated numbers after "v ", keeping only digits, '-' and '.'. Z ends at
	 * a line feed, and an empty field gives 0. Each coordinate is multiplied by 10 and truncated
	 * to int, so 1.25 becomes 12.
	 */
	private static void readVertex(DataInputStream input, MeshGroup mesh)
		throws IOException
	{
		byte b = input.readByte();
		String s = new String();
		// skip past whitespace
		while(b==32) {
			b = input.readByte();
		}
		// read X
		while(b!=32) {
			if((b>=48 && b<=57) || b==45 || b==46) {
				s = s+(char)b;
			}
			b = input.readByte();
		}
		float x = s.length()>0?Float.parseFloat(s):0;
		// skip whitespace and read Y
		while(b==32) {
			b = input.readByte();
		}
		s = new String();
		while(b!=32) {
			if((b>=48 && b<=57) || b==45 || b==46) {
				s = s+(char)b;}
			b = input.readByte();
		}
		float y = s.length()>0?Float.parseFloat(s):0;
		// skip whitespace and read Z
		while(b==32) {
			b = input.readByte();
		}
		s = new String();
		while(b!=10) {
			if((b>=48 && b<=57) || b==45 || b==46) {
				s = s+(char)b;
			}
			b = input.readByte();
		}
		float z = s.length()>0 ? Float.parseFloat(s) : 0;
		Point3D vertex = new Point3D((int) (x*10), (int) (y*10), (int) (z*10));
		mesh.vertices.addElement(vertex);
	}

	/**
	 * Reads the u and v values of a vt line and appends them as two Floats, so 1-based coordinate
	 * n sits at elements 2(n-1) and 2(n-1)+1. v may end at a space, CR or LF; anything left on the
	 * line is skipped by the main loop.
	 */
	private static void readTexCoord(DataInputStream input, Vector texCoords)
		throws IOException
	{
		String digits = new String();

		byte b;
		for(b=input.readByte(); b==32; b=input.readByte()) { }

		while(b!=32)	{
			if((b>=48 && b<=57) || b==45 || b==46) {
				digits=digits+(char)b;
			}

			b=input.readByte();
		}

		Float u = digits.length() > 0  ? new Float(Float.parseFloat(digits)):new Float(0.0F);

		for(b=input.readByte(); b==32; b=input.readByte()) { }

		digits=new String();

		while(b!=32 && b != 10 && b != 13) {
			if((b>=48 && b<=57) || b==45 || b==46) {
				digits=digits+(char)b;
			}

			b=input.readByte();
		}

		Float v = digits.length() > 0 ? new Float(Float.parseFloat(digits)):new Float(0.0F);
		texCoords.addElement(u);
		texCoords.addElement(v);
	}

	/**
	 * Reads the x, y and z values of a vn line, filtered like readVertex but not scaled, and
	 * appends three Floats. The 1-based normal n therefore occupies elements 3(n-1) through
	 * 3(n-1)+2, and z ends at a line feed.
	 */
	private static void readNormal(DataInputStream input, Vector normals)
		throws IOException
	{
		byte b = input.readByte();
		String digits = new String();

		while(b==32)
		{
			b = input.readByte();
		}

		while(b!=32)
		{
			if((b>=48 && b<=57) || b==45 || b==46)
			{
				digits = digits+(char)b;
			}

			b = input.readByte();
		}

		Float x = digits.length()>0 ? new Float(Float.parseFloat(digits)):new Float(0.0F);
		normals.addElement(x);

		while(b==32)
		{
			b = input.readByte();
		}

		digits = new String();

		while(b!=32)
		{
			if((b>=48 && b<=57) || b==45 || b==46)
			{
				digits = digits+(char)b;
			}

			b = input.readByte();
		}

		Float y = digits.length()>0 ? new Float(Float.parseFloat(digits)):new Float(0.0F);
		normals.addElement(y);

		while(b==32)
		{
			b = input.readByte();
		}

		digits = new String();

		while(b!=10)
		{
			if((b>=48 && b<=57) || b==45 || b==46)
			{
				digits = digits+(char)b;
			}

			b = input.readByte();
		}

		Float z = digits.length()>0 ? new Float(Float.parseFloat(digits)):new Float(0.0F);
		normals.addElement(z);
	}

	/**
	 * Gathers every run of digits after "f " into one flat list, with spaces and slashes as
	 * separators, so "f 1/2 3/4 5/6" gives [1,2,3,4,5,6]. Empty fields from "//" add nothing. The
	 * list is then read according to which attribute kinds the mesh has seen.
	 */
	private static void readFace(DataInputStream input, MeshGroup mesh, Vector texCoords, Vector normals, boolean hasNormals, boolean hasTexCoords, int vertexOffset)
		throws IOException
	{
		Vector indices = new Vector();
		byte b = input.readByte();

		while(b!=10)
		{
			if(b==13)
			{
				break;
			}

			if(input.available()<=0)
			{
				break;
			}

			String digits = new String();

			if(b==32)
			{
				while(b==32)
				{
					b = input.readByte();
				}
			}
			else if(b==47)
			{
				while(b==47)
				{
					b = input.readByte();
				}
			}

			while(b!=32 && b!=47 && b!=10 && b!=13)
			{
				if(b>=48 && b<=57)
				{
					digits = digits+(char)b;
				}

				if(input.available()>0)
				{
					b = input.readByte();
				}
				else
				{
					break;
				}
			}

			if(digits.length()>0)
			{
				indices.addElement(new Integer(Integer.parseInt(digits)));
			}
		}

		if(!hasNormals && !hasTexCoords)
		{
			// plain vertex indices: triangle fan around the first vertex
			for(int i = 1; i <= indices.size()-2; i++)
			{
				// Each triangle uses vertex 0 and two consecutive vertices, so a quad [1,2,3,4]
				// gives (1,2,3) and (1,3,4). Indices are 1-based and global, hence the subtraction
				// of vertexOffset and 1.
				mesh.add(new Triangle((Point3D)mesh.vertices.elementAt(((Integer)indices.elementAt(0)).intValue()-vertexOffset-1), (Point3D)mesh.vertices.elementAt(((Integer)indices.elementAt(i)).intValue()-vertexOffset-1), (Point3D)mesh.vertices.elementAt(((Integer)indices.elementAt(i+1)).intValue()-vertexOffset-1), 16777215));
			}
			return;
		}

		// With exactly one of normals or texture coordinates, entries alternate vertex and
		// attribute, so vertex k is at 2k and its attribute at 2k+1. For six entries, only i = 0
		// runs, and it uses vertices at 0, 2 and 4.
		if(hasNormals ^ hasTexCoords)
		{
			int i;
			for(i=0; i<indices.size()-4; i+=2)
			{
				Triangle triangle = new Triangle((Point3D)mesh.vertices.elementAt(((Integer)indices.elementAt(0)).intValue()-vertexOffset-1), (Point3D)mesh.vertices.elementAt(((Integer)indices.elementAt(i+2)).intValue()-vertexOffset-1), (Point3D)mesh.vertices.elementAt(((Integer)indices.elementAt(i+4)).intValue()-vertexOffset-1), 16777215);
				mesh.add(triangle);

				if(hasNormals)
				{
					// Normal n is read at 3(n-1) in vn with no vertexOffset, because vn is global.
					// The face normal is then set to the mean of the three vertex normals.
					triangle.vertexA.dirX = ((Float)normals.elementAt((((Integer)indices.elementAt(1)).intValue()-1)*3)).floatValue();
					triangle.vertexA.dirY = ((Float)normals.elementAt((((Integer)indices.elementAt(1)).intValue()-1)*3+1)).floatValue();
					triangle.vertexA.dirZ = ((Float)normals.elementAt((((Integer)indices.elementAt(1)).intValue()-1)*3+2)).floatValue();
					triangle.vertexB.dirX = ((Float)normals.elementAt((((Integer)indices.elementAt(i+3)).intValue()-1)*3)).floatValue();
					triangle.vertexB.dirY = ((Float)normals.elementAt((((Integer)indices.elementAt(i+3)).intValue()-1)*3+1)).floatValue();
					triangle.vertexB.dirZ = ((Float)normals.elementAt((((Integer)indices.elementAt(i+3)).intValue()-1)*3+2)).floatValue();
					triangle.vertexC.dirX = ((Float)normals.elementAt((((Integer)indices.elementAt(i+5)).intValue()-1)*3)).floatValue();
					triangle.vertexC.dirY = ((Float)normals.elementAt((((Integer)indices.elementAt(i+5)).intValue()-1)*3+1)).floatValue();
					triangle.vertexC.dirZ = ((Float)normals.elementAt((((Integer)indices.elementAt(i+5)).intValue()-1)*3+2)).floatValue();
					triangle.setNormal((triangle.vertexA.dirX+triangle.vertexB.dirX+triangle.vertexC.dirX)/3.0F, (triangle.vertexA.dirY+triangle.vertexB.dirY+triangle.vertexC.dirY)/3.0F, (triangle.vertexA.dirZ+triangle.vertexB.dirZ+triangle.vertexC.dirZ)/3.0F);
					triangle.captureUvs();
				}
				else
				{
					// Texture index t is read at elements 2(t-1) and 2(t-1)+1. In x-1<<1,
					// subtraction binds tighter than shift, so t = 3 reads elements 4 and 5.
					triangle.uvs = new float[]{((Float)texCoords.elementAt(((Integer)indices.elementAt(1)).intValue()-1<<1)).floatValue(), ((Float)texCoords.elementAt((((Integer)indices.elementAt(1)).intValue()-1<<1)+1)).floatValue(), ((Float)texCoords.elementAt(((Integer)indices.elementAt(i+3)).intValue()-1<<1)).floatValue(), ((Float)texCoords.elementAt((((Integer)indices.elementAt(i+3)).intValue()-1<<1)+1)).floatValue(), ((Float)texCoords.elementAt(((Integer)indices.elementAt(i+5)).intValue()-1<<1)).floatValue(), ((Float)texCoords.elementAt((((Integer)indices.elementAt(i+5)).intValue()-1<<1)+1)).floatValue()};
				}
			}
			return;
		}

		// With both attribute kinds, entries come as vertex, texture, normal triples, and only
		// positions are used. Starting from i = 1, the indices 0, i+2 and i+5 pick out 0, 3 and 6
		// for the first triangle.
		if(hasNormals && hasTexCoords)
		{
			int i;
			for(i=1; i<=indices.size()-6; i+=3)
			{
				Triangle triangle = new Triangle((Point3D)mesh.vertices.elementAt(((Integer)indices.elementAt(0)).intValue()-vertexOffset-1), (Point3D)mesh.vertices.elementAt(((Integer)indices.elementAt(i+2)).intValue()-vertexOffset-1), (Point3D)mesh.vertices.elementAt(((Integer)indices.elementAt(i+5)).intValue()-vertexOffset-1), 16777215);
				mesh.add(triangle);
			}
		}
	}

	/**
	 * Any failure yields a one-layer scene holding a fan from JpegEncoder.buildFan named "null".
	 * This includes a missing resource, whose null stream makes readInt throw inside loadScene.
	 */
	public final ShapeList loadResource(String path)
	{
		try
		{
			InputStream stream = this.getClass().getResourceAsStream(path);
			ShapeList scene = this.loadScene(stream);
			stream.close();
			return scene;
		}
		catch(Exception e)
		{
			ShapeList fallback = new ShapeList();
			fallback.addLayer(JpegEncoder.buildFan(new Point3D(0, 0, 0), 500.0D, 30, 34816), "null");
			return fallback;
		}
	}

	/**
	 * Reads one int. If it equals the header value, the rest is a serialized scene; otherwise that
	 * int is the record count for readPrimitives. Errors are rethrown as a RuntimeException
	 * carrying only the message text.
	 */
	public final ShapeList loadScene(InputStream input)
	{
		try
		{
			DataInputStream data = new DataInputStream(input);
			int header = data.readInt();
			if(header == 16776966) {
				return readSerializedScene(data);
			}
			else {
				return this.readPrimitives(data, header);
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Reads count records into one mesh, each an int type followed by its data. Type 0 is three
	 * points and a colour; type 1 is a quad split into two triangles; type 2 is a fan between two
	 * points; type 3 is two points and an int, read and discarded. Other types consume nothing,
	 * and each record's errors are swallowed by its own catch.
	 */
	private ShapeList readPrimitives(DataInputStream input, int count)
	{
		ShapeList scene = new ShapeList();
		MeshGroup mesh = new MeshGroup();

		try
		{
			for(int n = 0; n < count; ++n)
			{
				int type = input.readInt();

				switch(type)
				{
					case 0:
						try
						{
							Triangle triangle = new Triangle(readPoint(input), readPoint(input), readPoint(input), input.readInt());
							triangle.doubleSided = false;
							triangle.computeNormal();
							mesh.add(triangle);
						}
						catch(Exception e)
						{
						}

						break;
					case 1:
						try
						{
							Point3D p0 = readPoint(input);
							Point3D p1 = readPoint(input);
							Point3D p2 = readPoint(input);
							Point3D p3 = readPoint(input);
							int color = input.readInt();
							// The quad p0..p3 becomes (p3,p1,p0) and (p3,p2,p1), which share the
							// edge p3-p1.
							Triangle first = new Triangle(p3, p1, p0, color);
							Triangle second = new Triangle(p3, p2, p1, color);
							first.doubleSided = false;
							second.doubleSided = false;
							first.computeNormal();
							second.computeNormal();
							mesh.add(first);
							mesh.add(second);
						}
						catch(Exception e)
						{
						}

						break;
					case 2:
						try
						{
							Point3D start = readPoint(input);
							Point3D end = readPoint(input);
							// The centre is the midpoint of the two points, and the radius is the
							// centre-to-end distance. With scaled points (0,0,0) and (60,80,0),
							// the centre is (30,40,0) and the radius is 50.
							Point3D center = new Point3D((start.worldX + end.worldX) / 2, (start.worldY + end.worldY) / 2, (start.worldZ + end.worldZ) / 2);
							int color = input.readInt();
							TriangleRenderer[] fan = JpegEncoder.buildFan(center, Math.sqrt((center.worldX - end.worldX) * (center.worldX - end.worldX) + (center.worldY - end.worldY) * (center.worldY - end.worldY) + (center.worldZ - end.worldZ) * (center.worldZ - end.worldZ)), 30, color);

							for(int k = 0; k < fan.length; ++k)
							{
								mesh.add(fan[k]);
							}
						}
						catch(Exception e)
						{
						}

						break;
					case 3:
						try
						{
							readPoint(input);
							readPoint(input);
							input.readInt();
						}
						catch(Exception e)
						{
						}
						break;
					default:
						break;
				}
			}

			// One mirrored, colorless Material is applied to the scene and also appended to the
			// global list, so each call adds one entry there.
			Material material = new Material();
			material.mirrored = true;
			material.colorless = true;
			mesh.computeBounds();
			mesh.averageVertexNormals();
			scene.addValidLayer(mesh);
			scene.setMaterial(material);
			MaterialEditorCanvas.materials.addElement(material);
			input.close();
		}
		catch(Exception e)
		{
			// A failure outside the per-record handlers, such as an end of stream while reading a
			// type, adds the fallback fan layer named "null".
			scene.addLayer(JpegEncoder.buildFan(new Point3D(0, 0, 0), 500.0D, 30, 34816), "null");
		}

		return scene;
	}

	/**
	 * Reads three ints and multiplies each by 10, the same factor readVertex applies. Any
	 * exception returns null instead of propagating.
	 */
	private static Point3D readPoint(DataInputStream input)
	{
		try
		{
			return new Point3D(input.readInt() * 10, input.readInt() * 10, input.readInt() * 10);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads in a fixed order: three strings into editor fields, then the material, mesh and light
	 * counts, then three Settings2 ints, then the materials, meshes and lights. Materials are
	 * appended to the global list, and triangle material indices refer to positions in that whole
	 * list.
	 */
	private static ShapeList readSerializedScene(DataInputStream input)
	{
		ShapeList scene = new ShapeList();

		try
		{
			Main.main.editor.modelName = new String();
			int count = input.readInt();

			int i;
			// Each string is an int length followed by that many two-byte chars from readChar.
			for(i = 0; i < count; ++i)
				Main.main.editor.modelName = Main.main.editor.modelName + input.readChar();

			Main.main.editor.vendorName = new String();
			count = input.readInt();

			for(i = 0; i < count; ++i)
				Main.main.editor.vendorName = Main.main.editor.vendorName + input.readChar();

			Main.main.editor.extraText = new String();
			count = input.readInt();

			for(i = 0; i < count; ++i)
				Main.main.editor.extraText = Main.main.editor.extraText + input.readChar();

			count = input.readInt();
			int meshCount = input.readInt();
			int lightCount = input.readInt();
			Settings2.shadowLevel = input.readInt();
			Settings2.colorDepth = input.readInt();
			Settings2.detail = input.readInt();

			for(i = 0; i < count; ++i)
			{
				Material material;
				MaterialEditorCanvas.materials.addElement(material = new Material());
				int nameLength = input.readInt();
				String name = "";

				for(int k = 0; k < nameLength; ++k)
				{
					name = name + input.readChar();
				}

				material.name = name;
				material.color = input.readInt();
				material.alpha = input.readInt();
				material.mirrored = input.readBoolean();
				material.colorless = input.readBoolean();
				material.shininess = input.readFloat();
				material.uScale = input.readFloat();
				material.vScale = input.readFloat();
				material.uOffset = input.readFloat();
				material.vOffset = input.readFloat();
				// This flag says whether pixel data follows. The pixels array is always sized
				// width times height.
				if(input.readBoolean())
				{
					material.width = input.readInt();
					material.height = input.readInt();
					material.pixels = new int[material.width * material.height];
					int format = input.readInt();
					int length = input.readInt();
					// format 2 stores raw ARGB pixels, anything else an encoded image
					if(format == 2)
					{
						// length counts ints for raw pixels but bytes for an encoded image.
						for(int k = 0; k < length; ++k)
						{
							material.pixels[k] = input.readInt();
						}
					}
					else
					{
						byte[] imageData = new byte[length];
						input.readFully(imageData, 0, length);
						// The platform Image decodes the bytes, and the result is copied into
						// pixels with the image's own width as the row stride.
						Image image = Image.createImage(imageData, 0, length);
						image.getRGB(material.pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
					}
				}
			}


			for(i = 0; i < meshCount; ++i) {
				MeshGroup mesh = new MeshGroup();
				count = input.readInt();
				mesh.name = "";

				int k;
				for(k = 0; k < count; ++k) {
					mesh.name = mesh.name + input.readChar();
				}

				mesh.visible = input.readBoolean();
				count = input.readInt();

				for(k = 0; k < count; ++k) {
					// Positions are plain ints without the factor of 10 used by the other loaders.
					// Each is followed by three float normal components.
					Point3D vertex = new Point3D(input.readInt(), input.readInt(), input.readInt());
					mesh.vertices.addElement(vertex);
					vertex.dirX = input.readFloat();
					vertex.dirY = input.readFloat();
					vertex.dirZ = input.readFloat();
				}

				count = input.readInt();

				for(k = 0; k < count; ++k) {
					// Vertex indices are 0-based into this mesh's list and are followed by a
					// colour int. Java evaluates arguments left to right, so the reads happen in
					// that order.
					Triangle triangle = new Triangle((Point3D)mesh.vertices.elementAt(input.readInt()), (Point3D)mesh.vertices.elementAt(input.readInt()), (Point3D)mesh.vertices.elementAt(input.readInt()), input.readInt());
					mesh.primitives.addElement(triangle);
					triangle.normalX = input.readFloat();
					triangle.normalY = input.readFloat();
					triangle.normalZ = input.readFloat();
					triangle.doubleSided = input.readBoolean();
					int materialIndex;
					// A negative index leaves the triangle's material unset.
					if((materialIndex = input.readInt()) >= 0) {
						triangle.material = (Material)MaterialEditorCanvas.materials.elementAt(materialIndex);
					}

					// Six UV floats follow only when this flag is true.
					if(input.readBoolean()) {
						triangle.uvs = new float[6];
						triangle.uvs[0] = input.readFloat();
						triangle.uvs[1] = input.readFloat();
						triangle.uvs[2] = input.readFloat();
						triangle.uvs[3] = input.readFloat();
						triangle.uvs[4] = input.readFloat();
						triangle.uvs[5] = input.readFloat();
					}
				}

				mesh.computeBounds();
				scene.addValidLayer(mesh);
			}

			for(i = 0; i < lightCount; ++i)
			{
				// Each light is three ints and is stored among the scene markers.
				Light light = new Light(input.readInt(), input.readInt(), input.readInt());
				scene.markers.addElement(light);
			}

			input.close();
		}
		catch(Exception e)
		{
			// On any error, a form with the exception text is shown, and the scene read so far is
			// still returned.
			Form form = new Form("");
			form.append("это капец бля(( " + e.toString());
			Main.main.display.setCurrent(form);
		}

		return scene;
	}
}

import javax.microedition.lcdui.Image;

/**
 * This class stores the colors and textures of a shape.
 *
 */
public final class Material {
	/** Main RGB color as hex value. */
	public int color;
	/** Alpha channel or transparency. */
	public int alpha;
	/** Mirrored reflection. */
	public boolean mirrored = false;
	/** Drawn in the face's own colour, without the material's colour or texture. */
	public boolean colorless = false;
	/** Levels of shininess. */
	public float shininess;
	/** Texture scale along U. */
	public float uScale = 1f;
	/** Texture scale along V. */
	public float vScale = 1f;
	/** Texture offset along U. */
	public float uOffset = 0f;
	/** Texture offset along V. */
	public float vOffset = 0f;
	/** Texture colors as 1D array (width*height). */
	public int[] pixels;
	/** Texture size. */
	public int width, height;
	/** Texture description. */
	public String name = "";

	/**
	 * Defaults are opaque white with no shininess.
	 */
	public Material() {
		color = 0xFFFFFF;
		alpha = 0xFF;
		shininess = 0;
		name = "Material";
	}

	/**
	 * Load a texture from an image.
	 */
	public final void loadImage(Image image) {
		width = image.getWidth();
		height = image.getHeight();
		pixels = new int[width*height];
		// Pixels are packed row by row with scan length width, so texel (x, y) is at y*width + x.
		// Any earlier texture is replaced.
		image.getRGB(pixels, 0, width, 0, 0, width, height);
	}
}

/**
 * Holds a point in world coordinates and derives its view and screen positions; both constructors
 * start the view position equal to the world one. project applies the matrix's 3x3 part plus its
 * translation column, truncating each coordinate to int, then divides by depth plus
 * Point3D.focalLength and scales by Settings2.scale around the screen centre, with y flipped. For
 * example, with focal length 100, scale 300 and width 240, viewX 50 at viewZ 0 gives screenX 120 +
 * 50*300/100 = 270.
 */
public final class Light {
    public int worldX;
    public int worldY;
    public int worldZ;
    public int viewX;
    public int viewY;
    public int viewZ;
    public int screenX;
    public int screenY;
    public float scale = 1.0F;

    public Light( int x, int y, int z) {
        this.viewX = this.worldX = x;
        this.viewY = this.worldY = y;
        this.viewZ = this.worldZ = z;
    }

    public Light( Point3D pt) {
        this.viewX = this.worldX = pt.worldX;
        this.viewY = this.worldY = pt.worldY;
        this.viewZ = this.worldZ = pt.worldZ;
    }

    public final void project( Matrix matrix) {
        this.viewX = (int)(this.worldX * matrix.m00 + this.worldY * matrix.m01 + this.worldZ * matrix.m02);
        this.viewY = (int)(this.worldX * matrix.m10 + this.worldY * matrix.m11 + this.worldZ * matrix.m12);
        this.viewZ = (int)(this.worldX * matrix.m20 + this.worldY * matrix.m21 + this.worldZ * matrix.m22);
        this.viewX += (int)matrix.m03;
        this.viewY += (int)matrix.m13;
        this.viewZ += (int)matrix.m23;
        // clamp depth so the perspective divisor stays at least 1
        int denom = this.viewZ > -Point3D.focalLength + 1 ? this.viewZ : -Point3D.focalLength + 1;
        denom += Point3D.focalLength;
        this.screenX = Settings2.width / 2 + this.viewX * Settings2.scale / denom;
        this.screenY = Settings2.screenHeight / 2 - this.viewY * Settings2.scale / denom;
    }
}

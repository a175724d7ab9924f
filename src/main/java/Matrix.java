/**
 * Keeps a 3x4 affine transform as three rows, each ending in a translation term mN3, starting as
 * the identity. Every operation acts on the left, so it applies after what the matrix already
 * holds: scale multiplies whole rows, translation included, and translate only adds to the
 * translation column. The rotations take degrees, convert them to radians and mix two rows,
 * computing all new values into temporaries first so each uses the old ones; rotateY(90) turns row
 * 0 into about the old row 2 and row 2 into minus the old row 0. reset restores the identity, and
 * toString prints each row translation first.
 */
public final class Matrix {
    public float m00 = 1.0F;
    public float m01;
    public float m02;
    public float m03;
    public float m10;
    public float m11 = 1.0F;
    public float m12;
    public float m13;
    public float m20;
    public float m21;
    public float m22 = 1.0F;
    public float m23;

    public final void scale( float sx, float sy, float sz) {
        this.m00 *= sx;
        this.m01 *= sx;
        this.m02 *= sx;
        this.m03 *= sx;
        this.m10 *= sy;
        this.m11 *= sy;
        this.m12 *= sy;
        this.m13 *= sy;
        this.m20 *= sz;
        this.m21 *= sz;
        this.m22 *= sz;
        this.m23 *= sz;
    }

    public final void translate( float dx, float dy, float dz) {
        this.m03 += dx;
        this.m13 += dy;
        this.m23 += dz;
    }

    public final void rotateY( double angle) {
        double rad = angle * 0.017453292519943295;
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        
        float t00 = (float) (m00 * cos + m20 * sin);
        float t01 = (float) (m01 * cos + m21 * sin);
        float t02 = (float) (m02 * cos + m22 * sin);
        float t03 = (float) (m03 * cos + m23 * sin);
        float t20 = (float) (m20 * cos - m00 * sin);
        float t21 = (float) (m21 * cos - m01 * sin);
        float t22 = (float) (m22 * cos - m02 * sin);
        float t23 = (float) (m23 * cos - m03 * sin);
        
        this.m03 = t03;
        this.m00 = t00;
        this.m01 = t01;
        this.m02 = t02;
        this.m23 = t23;
        this.m20 = t20;
        this.m21 = t21;
        this.m22 = t22;
    }

    public final void rotateX( double angle) {
        double rad = angle * 0.017453292519943295;
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        
        float t10 = (float) (m10 * cos + m20 * sin);
        float t11 = (float) (m11 * cos + m21 * sin);
        float t12 = (float) (m12 * cos + m22 * sin);
        float t13 = (float) (m13 * cos + m23 * sin);
        float t20 = (float) (m20 * cos - m10 * sin);
        float t21 = (float) (m21 * cos - m11 * sin);
        float t22 = (float) (m22 * cos - m12 * sin);
        float t23 = (float) (m23 * cos - m13 * sin);
        
        this.m13 = t13;
        this.m10 = t10;
        this.m11 = t11;
        this.m12 = t12;
        this.m23 = t23;
        this.m20 = t20;
        this.m21 = t21;
        this.m22 = t22;
    }

    public final void rotateZ( double angle) {
        double rad = angle * 0.017453292519943295;
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        
        float t10 = (float) (m10 * cos + m00 * sin);
        float t11 = (float) (m11 * cos + m01 * sin);
        float t12 = (float) (m12 * cos + m02 * sin);
        float t13 = (float) (m13 * cos + m03 * sin);
        float t00 = (float) (m00 * cos - m10 * sin);
        float t01 = (float) (m01 * cos - m11 * sin);
        float t02 = (float) (m02 * cos - m12 * sin);
        float t03 = (float) (m03 * cos - m13 * sin);
        
        this.m13 = t13;
        this.m10 = t10;
        this.m11 = t11;
        this.m12 = t12;
        this.m03 = t03;
        this.m00 = t00;
        this.m01 = t01;
        this.m02 = t02;
    }

    public final void reset() {
        this.m03 = 0.0F;
        this.m00 = 1.0F;
        this.m01 = 0.0F;
        this.m02 = 0.0F;
        this.m13 = 0.0F;
        this.m10 = 0.0F;
        this.m11 = 1.0F;
        this.m12 = 0.0F;
        this.m23 = 0.0F;
        this.m20 = 0.0F;
        this.m21 = 0.0F;
        this.m22 = 1.0F;
    }

    public final String toString() {
        return new StringBuffer().append("[").append(this.m03).append(",").append(this.m00).append(",").append(this.m01).append(",").append(this.m02).append(";").append(this.m13).append(",").append(this.m10).append(",").append(this.m11).append(",").append(this.m12).append(";").append(this.m23).append(",").append(this.m20).append(",").append(this.m21).append(",").append(this.m22).append("]").toString();
    }
}

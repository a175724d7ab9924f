/*
 * A vertex with a world position and a direction. transform applies a Matrix's rotation and
 * translation to the position but only its rotation to the direction, then project maps the view
 * position to screen pixels using Settings2.scale and the screen centre. computeShade combines the
 * view direction with a Vector of Light objects into a shade value, and resetPosition and
 * resetDirection copy view values back into world ones. unproject goes the other way, from a
 * screen pixel to a world point on the plane worldY = 0.
 */
import java.util.Vector;

public final class Point3D {
    
    public int worldX;
    public int worldY;
    public int worldZ;
    
    public float dirX; //unit vector
    public float dirY;
    public float dirZ;
    
    /**
     * View-space position, set by transform and read by project and computeShade.
     */
    public int viewX;
    public int viewY;
    public int viewZ;
    /**
     * Direction after rotation only, read by computeShade.
     */
    private float viewDirX;
    private float viewDirY;
    private float viewDirZ;
    public int screenX;
    public int screenY;
    /**
     * Sum of the light contributions: each is a dot product times 100, shifted left 16 bits.
     */
    public int shade;
    public float angleX;
    public float angleY;
    //***renderer parameters***//
    public static int focalLength = 3000;
    
    
    public Point3D() {
    }
    
    /**
     * View is set equal to world so the point can be projected before any transform.
     */
    public Point3D(int x, int y, int z) {
        worldX=x;
        viewX=x;
        worldY=y;
        viewY=y;
        worldZ=z;
        viewZ=z;
        project();
    }
    
    /**
     * Screen coordinates are recomputed from the copied view position rather than copied.
     */
    public Point3D(Point3D p) {
        worldX = p.worldX;
        worldY = p.worldY;
        worldZ = p.worldZ;
        dirX = p.dirX;
        dirY = p.dirY;
        dirZ = p.dirZ;
        viewX = p.viewX;
        viewY = p.viewY;
        viewZ = p.viewZ;
        angleX = p.angleX;
        angleY = p.angleY;
        project();
    }
    
    public final void setAngles(float ax, float ay) {
        angleX=ax;
        angleY=ay;
    }
    
    public final void transform(Matrix matrix) {
        // Transform the position
        viewX = (int)(worldX*matrix.m00 + worldY*matrix.m01 + worldZ*matrix.m02);
        viewY = (int)(worldX*matrix.m10 + worldY*matrix.m11 + worldZ*matrix.m12);
        viewZ = (int)(worldX*matrix.m20 + worldY*matrix.m21 + worldZ*matrix.m22);
        
        viewX += (int)matrix.m03;
        viewY += (int)matrix.m13;
        viewZ += (int)matrix.m23;
        // Transform the direction
        viewDirX = dirX*matrix.m00 + dirY*matrix.m01 + dirZ*matrix.m02;
        viewDirY = dirX*matrix.m10 + dirY*matrix.m11 + dirZ*matrix.m12;
        viewDirZ = dirX*matrix.m20 + dirY*matrix.m21 + dirZ*matrix.m22;
        project();
    }
    
    public final void project() {       
        // viewZ equal to -focalLength would divide by zero, so it is moved by one.
        if (viewZ==-focalLength) {
            viewZ = -focalLength+1;
        }
        // Points with viewZ below -focalLength keep their previous screen position. Example: viewX
        // 300 at viewZ 0 lands scale/10 pixels right of centre; viewY is subtracted because screen
        // y grows downward.
        if (viewZ>-focalLength) {
            int f = viewZ+focalLength;
            screenX = (viewX*Settings2.scale/f)+Settings2.width/2;
            screenY = (Settings2.screenHeight/2)-((viewY*Settings2.scale)/f);
        }
    }
    
    public final void computeShade(Vector lights) {
        if (lights == null || lights.isEmpty()) {
            // Without lights, a direction facing negative view z shades brighter.
            shade=((int)(-viewDirZ*100))<<16;
            return;
        }
        shade = 0;
        double magnitude;
        int cos;
        for (int i=0;i<lights.size();i++) {
            if (lights.elementAt(i)==null)
                continue;
            Light light = (Light)lights.elementAt(i);
            float disx = viewX-light.viewX;
            float disy = viewY-light.viewY;
            float disz = viewZ-light.viewZ;
            magnitude = Math.sqrt(disx*disx+disy*disy+disz*disz);
            
            // The light-to-point unit vector is dotted with the view direction. Positive results,
            // for surfaces facing away, count as zero, and the negated value times light.scale is
            // added.
            cos = ((int)(((float)(disx/magnitude)*viewDirX +
                    (float)(disy/magnitude)*viewDirY +
                    (float)(disz/magnitude)*viewDirZ)*100F))<<16;
            if (cos > 0)
                cos = 0;
            int value=(int)(cos*(-light.scale));
            shade += value;
        }
    }
    
    public final void translate(int x, int y, int z) {
        worldX+=x;
        worldY+=y;
        worldZ+=z;
    }
    
    public final void normalizeDirection() {
        double magnitude = Math.sqrt(dirX*dirX+dirY*dirY+dirZ*dirZ);
        // A zero vector stays zero instead of causing a divide by zero.
        if (magnitude==0)
            magnitude=1;
        dirX/=magnitude;
        dirY/=magnitude;
        dirZ/=magnitude;
    }
    
    /**
     * Bakes the last transform into the world position.
     */
    public final void resetPosition() {
        worldX=viewX;
        worldY=viewY;
        worldZ=viewZ;
    }
    
    public final void resetDirection() {
        dirX=viewDirX;
        dirY=viewDirY;
        dirZ=viewDirZ;
    }
    
    /**
     * Intersects the ray through a screen pixel with the plane worldY = 0. Both projection
     * formulas are rearranged into a1*X + b1*Z = c1 and a2*X + b2*Z = c2, and Cramer's rule solves
     * them for X and Z, returned as {worldX, worldZ}.
     */
    public static int[] unproject(Matrix matrix, int screenX, int screenY) {
        //solve system of equations
        float a1 = Settings2.scale*matrix.m00-(screenX*matrix.m20)+Settings2.width/2*matrix.m20;
        float b1= Settings2.scale*matrix.m02-(screenX*matrix.m22)+Settings2.width/2*matrix.m22;
        float a2=Settings2.scale*matrix.m10-(Settings2.screenHeight/2*matrix.m20)+(screenY*matrix.m20);
        float b2=Settings2.scale*matrix.m12-(Settings2.screenHeight/2*matrix.m22)+(screenY*matrix.m22);
        
         //constants
        float c1=(screenX*matrix.m23)+(screenX*focalLength)-(Settings2.width/2*matrix.m23)-(Settings2.width/2*focalLength)-(Settings2.scale*matrix.m03);
        float c2=(Settings2.screenHeight/2*matrix.m23)+(Settings2.screenHeight/2*focalLength)-(screenY*matrix.m23)-(screenY*focalLength)-(Settings2.scale*matrix.m13);
        int worldX = (int)((c1*b2-(b1*c2))/(a1*b2-(a2*b1)));
        int worldZ = (int)((a1*c2-(a2*c1))/(a1*b2-(a2*b1)));
        return new int[]{worldX, worldZ};
    }
    
}

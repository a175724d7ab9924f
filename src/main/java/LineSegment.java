/*
 * A line between two Point3D vertices, filling in the TriangleRenderer methods. process transforms
 * both ends, and getPriority gives a depth key from their average view depth. applyBuffer and
 * paint clip against the near plane, drop segments that lie wholly off one side of the screen, and
 * draw the rest. drawRotated can instead skip the camera and map world coordinates straight to the
 * screen in three flat views, using the editor's zoom and offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class LineSegment extends TriangleRenderer
{

    /**
     * The constructor keeps the given objects themselves, so the clipping below writes into them
     * and any other holder of the same Point3D sees the change.
     */
    public Point3D start;
    public Point3D end;

    public LineSegment(Point3D start, Point3D end, int color)
    {
        this.start = start;
        this.end = end;
        this.color = color;
    }

    public final int getPriority()
    {
        // Integer mean of the two view depths; for example 10 and 15 give 12.
        return (start.viewZ + end.viewZ) / 2;
    }

    public final void process(Matrix matrix)
    {
        // Must run before applyBuffer or paint, which read the vertices' view and screen fields.
        start.transform(matrix);
        end.transform(matrix);
    }

    public final void applyBuffer(int buffer[])
    {
        // Dropped only when both ends are behind the near plane at -focalLength, or both are
        // beyond viewDistance; a segment crossing either plane is kept.
        if(start.viewZ < -Point3D.focalLength && end.viewZ < -Point3D.focalLength)
            return;
        if(start.viewZ > Settings2.viewDistance && end.viewZ > Settings2.viewDistance)
            return;
        // clip the segment against the near plane
        if(start.viewZ < -Point3D.focalLength)
        {
            // Interpolates at t = (-focalLength - z0) / (z1 - z0). With focalLength 100, z from
            // -150 to 50 and x from -200 to 200, t is 50/200 and x becomes -100. The both-behind
            // case has already returned, so the end is in front and the divisor is positive.
            int cutX = start.viewX + (end.viewX - start.viewX) * (-Point3D.focalLength - start.viewZ) / (end.viewZ - start.viewZ);
            int cutY = start.viewY + (end.viewY - start.viewY) * (-Point3D.focalLength - start.viewZ) / (end.viewZ - start.viewZ);
            start.viewX = cutX;
            start.viewY = cutY;
            // The cut point is placed one unit inside the near plane and then reprojected.
            start.viewZ = -Point3D.focalLength + 1;
            start.project();
        }
        if(end.viewZ < -Point3D.focalLength)
        {
            // Same cut for the end, interpolated toward start, which is already in front of the
            // plane at this point.
            int cutX = end.viewX + (start.viewX - end.viewX) * (-Point3D.focalLength + 1 - end.viewZ) / (start.viewZ - end.viewZ);
            int cutY = end.viewY + (start.viewY - end.viewY) * (-Point3D.focalLength + 1 - end.viewZ) / (start.viewZ - end.viewZ);
            end.viewX = cutX;
            end.viewY = cutY;
            end.viewZ = -Point3D.focalLength + 1;
            end.project();
        }
        // Rejected only when both ends are off the same side; a line that crosses the screen is
        // passed to drawLineInt whole.
        if(start.screenX < 0 && end.screenX < 0)
            return;
        if(start.screenY < 0 && end.screenY < 0)
            return;
        if(start.screenX > Settings2.width && end.screenX > Settings2.width)
            return;
        if(start.screenY > Settings2.screenHeight && end.screenY > Settings2.screenHeight)
        {
            return;
        } else
        {
            drawLineInt(buffer, start.screenX, start.screenY, end.screenX, end.screenY, color);
            return;
        }
    }

    /**
     * View 0 is the camera view. Views 1, 2 and 3 draw world (x, z), (z, y) and (x, y), with
     * screen y inverted and the editor offsets added before scaling. The scale is 0.1 +
     * distance/10000 for a positive distance (5000 gives 0.6) and 0.1 + distance/100000 for a
     * negative one (-5000 gives 0.05).
     */
    public final void drawRotated(int buffer[],int depth[], int view)
    {
        double sc = 0.0D;
        if(view!= 0){
		double zoom = Main.main.editor.distance;
        if(zoom > 0)
		{
       	 sc = 0.1 + zoom / 10000;
        } else if(zoom == 0)
        {
        sc=0.1;
        } else
        {
    	sc = 0.1 + zoom / 100000;
        }}
		
        if(view == 0)
		{
        applyBuffer(buffer);
        }
        else
        if(view == 1)
        {
        int offsetX=Main.main.editor.offsetX;
        int offsetZ=Main.main.editor.offsetZ;
        drawLineInt(buffer, (int)((Settings2.width / 2) + start.worldX * sc + offsetX * sc), (int)(Settings2.screenHeight / 2 - start.worldZ * sc - offsetZ * sc), (int)((Settings2.width / 2) + offsetX * sc + end.worldX * sc), (int)(Settings2.screenHeight / 2 - end.worldZ * sc - offsetZ* sc), color);
        } else
        if(view == 2)
        {
        int offsetY=Main.main.editor.offsetY;
        int offsetZ=Main.main.editor.offsetZ;
        drawLineInt(buffer, (int)((Settings2.width / 2) + offsetZ * sc + start.worldZ * sc), (int)(Settings2.screenHeight / 2 - offsetY * sc - start.worldY * sc), (int)((Settings2.width / 2) + offsetZ * sc + end.worldZ * sc), (int)(Settings2.screenHeight / 2 - offsetY * sc - end.worldY * sc), color);
        } else
        if(view == 3)
        {
        int offsetY=Main.main.editor.offsetY;
        int offsetX=Main.main.editor.offsetX;
        drawLineInt(buffer, (int)((Settings2.width / 2) + offsetX * sc + start.worldX * sc), (int)(Settings2.screenHeight / 2 - offsetY * sc - start.worldY * sc), (int)((Settings2.width / 2) + offsetX * sc + end.worldX * sc), (int)(Settings2.screenHeight / 2 - offsetY * sc - end.worldY * sc), color);
		}
    }

    /**
     * Same clipping and rejection as applyBuffer, so it also rewrites the vertices, but it draws
     * through Graphics in the given colour instead of the color field.
     */
    public final void paint(Graphics g, int color)
    {
        if(start.viewZ < -Point3D.focalLength && end.viewZ < -Point3D.focalLength)
            return;
        if(start.viewZ > Settings2.viewDistance && end.viewZ > Settings2.viewDistance)
            return;
        if(start.viewZ < -Point3D.focalLength)
        {
            int cutX = start.viewX + (end.viewX - start.viewX) * (-Point3D.focalLength - start.viewZ) / (end.viewZ - start.viewZ);
            int cutY = start.viewY + (end.viewY - start.viewY) * (-Point3D.focalLength - start.viewZ) / (end.viewZ - start.viewZ);
            start.viewX = cutX;
            start.viewY = cutY;
            start.viewZ = -Point3D.focalLength + 1;
            start.project();
        }
        if(end.viewZ < -Point3D.focalLength)
        {
            int cutX = end.viewX + (start.viewX - end.viewX) * (-Point3D.focalLength + 1 - end.viewZ) / (start.viewZ - end.viewZ);
            int cutY = end.viewY + (start.viewY - end.viewY) * (-Point3D.focalLength + 1 - end.viewZ) / (start.viewZ - end.viewZ);
            end.viewX = cutX;
            end.viewY = cutY;
            end.viewZ = -Point3D.focalLength + 1;
            end.project();
        }
        if(start.screenX < 0 && end.screenX < 0)
            return;
        if(start.screenY < 0 && end.screenY < 0)
            return;
        if(start.screenX > Settings2.width && end.screenX > Settings2.width)
            return;
        if(start.screenY > Settings2.screenHeight && end.screenY > Settings2.screenHeight)
        {
            return;
        } else
        {
       		g.setColor(color);
            g.drawLine(start.screenX, start.screenY, end.screenX, end.screenY);
            return;
        }
    }

}

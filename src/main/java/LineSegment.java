import javax.microedition.lcdui.Graphics;

public final class LineSegment extends TriangleRenderer
{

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
        return (start.viewZ + end.viewZ) / 2;
    }

    public final void process(Matrix matrix)
    {
        start.transform(matrix);
        end.transform(matrix);
    }

    public final void applyBuffer(int buffer[])
    {
        if(start.viewZ < -Point3D.focalLength && end.viewZ < -Point3D.focalLength)
            return;
        if(start.viewZ > Settings2.viewDistance && end.viewZ > Settings2.viewDistance)
            return;
        // clip the segment against the near plane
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
            drawLineInt(buffer, start.screenX, start.screenY, end.screenX, end.screenY, color);
            return;
        }
    }

    public final void drawRotated(int buffer[],int buff2[], int what)
    {
        double sc = 0.0D;
        if(what!= 0){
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
		
        if(what == 0)
		{
        applyBuffer(buffer);
        }
        else
        if(what == 1)
        {
        int back=Main.main.editor.offsetX;
        int seix=Main.main.editor.offsetZ;
        drawLineInt(buffer, (int)((Settings2.width / 2) + start.worldX * sc + back * sc), (int)(Settings2.screenHeight / 2 - start.worldZ * sc - seix * sc), (int)((Settings2.width / 2) + back * sc + end.worldX * sc), (int)(Settings2.screenHeight / 2 - end.worldZ * sc - seix* sc), color);
        } else
        if(what == 2)
        {
        int boxy=Main.main.editor.offsetY;
        int seix=Main.main.editor.offsetZ;
        drawLineInt(buffer, (int)((Settings2.width / 2) + seix * sc + start.worldZ * sc), (int)(Settings2.screenHeight / 2 - boxy * sc - start.worldY * sc), (int)((Settings2.width / 2) + seix * sc + end.worldZ * sc), (int)(Settings2.screenHeight / 2 - boxy * sc - end.worldY * sc), color);
        } else
        if(what == 3)
        {
        int boxy=Main.main.editor.offsetY;
        int back=Main.main.editor.offsetX;
        drawLineInt(buffer, (int)((Settings2.width / 2) + back * sc + start.worldX * sc), (int)(Settings2.screenHeight / 2 - boxy * sc - start.worldY * sc), (int)((Settings2.width / 2) + back * sc + end.worldX * sc), (int)(Settings2.screenHeight / 2 - boxy * sc - end.worldY * sc), color);
		}
    }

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

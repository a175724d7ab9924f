/*
 * Full-screen canvas that edits the editor's current selection: a menu of mesh actions
 * (properties, UV coordinates, normals, smoothing, test material, material removal, deletion and,
 * for faces, detaching) and a UV mode that drags the UV corners of selected triangles over a
 * material preview. The static curTab picks which shared selection of EditorCanvas is acted on: 0
 * uses selection, 1 faceSelection and 2 pointSelection. The mode field drives both painting and
 * input: 0 is the main menu, 1 UV editing, 2 the normals submenu and 3 the smoothing submenu, and
 * buildMenu resets it to 0. Key, soft-key and pointer handlers all lead into execAction,
 * moveCurVertex or selectCurPlane, and most finished actions return to the editor through
 * Main.main.toEditor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Screen geometry, UV-mode cursor and grab state live in instance fields, while curTab is static,
 * so the chosen tab is kept when a new editor is constructed.
 */
public final class MeshEditor extends Canvas
{
    /**
     * Screen size is read once in the constructor; every layout, hit test and UV mapping below
     * uses these two values.
     */
    private int dw;
    private int dh;  
    
    /**
     * 0 main menu, 1 UV editing, 2 normals submenu, 3 smoothing submenu; execAction reads menu
     * indexes differently per mode.
     */
    private int mode;       
    /**
     * Last pointer position, used by pointerDragged to turn absolute positions into per-event
     * deltas for moveCurVertex.
     */
    private int lastX;
    private int lastY;
    /**
     * Keypad cursor for UV mode, moved in 5-pixel steps; the bound checks in the key handlers keep
     * it in about 0..dw-10 horizontally and 0..dh-50 vertically.
     */
    private int cursorX;
    private int cursorY;

    /**
     * One-based index into MaterialEditorCanvas.materials for the preview, where 0 means no
     * preview, so the range is 0..materials.size().
     */
    private int curMaterial;
    /**
     * Selects the selection list acted on: 0 EditorCanvas.selection, 1 faceSelection, 2
     * pointSelection.
     */
    public static int curTab;
    private Menu menu;    
    private Image modesIcons;    
    /**
     * Selected material scaled to the UV frame size, dw-10 by dh-50, or null when nothing is
     * previewed.
     */
    private Image previewMaterial;
    
    /**
     * Triangle edited in UV mode; curVertex 1, 2 or 3 picks its first, second or third UV pair and
     * 0 the whole triangle.
     */
    private Triangle curPlane;
    private int curVertex = 0;
    /**
     * True while the item grabbed by selectCurPlane follows arrow keys or pointer drags.
     */
    private boolean dragging = false;
    
    private Font font;
    private int fontHeight;
    
    public MeshEditor()
    {
        // Set before reading the size so dw and dh are taken in full-screen mode.
        setFullScreenMode(true);
        menu = new Menu(null,Settings2.font);
        dw=getWidth();
        dh=getHeight();
        font = Settings2.font;
        fontHeight = font.getHeight();        
        try{
            // Picks the 60- or 30-pixel icon strip; a load failure is swallowed and leaves
            // modesIcons null.
            modesIcons=Image.createImage((new StringBuffer()).append("/img/").append(Settings2.largeIcons ? "60" : "30").append("/modes.png").toString());
        }catch(Exception ex){}
        // Starts in mode 0 with the item list for the current tab.
        buildMenu();
    }

    public final void paint(Graphics g)
    {
        g.setColor(Settings2.background);
        g.fillRect(0, 0, dw, dh);
        // Every mode except UV editing shows the menu screen; UV mode draws the preview frame
        // instead.
        if(mode!=1)
        {
            menu.paint(g, 0, dh/3, dw, dh, 1);            
            g.setColor(0x888888);
            // Highlight square behind the active tab starts at the strip's left edge and shifts 33
            // pixels per tab (66 with large icons); with small icons, dh 320 and a 30-pixel strip
            // its top is at 106-30-15 = 61.
            g.fillRoundRect(dw / 2 - modesIcons.getWidth() / 2 + curTab * (Settings2.largeIcons?66:33), dh / 3 - (Settings2.largeIcons?60:30) - modesIcons.getHeight() / 2,
                            Settings2.largeIcons?60:30, Settings2.largeIcons?60:30, 15, 15);
            // A lighter outline one pixel outside the square, then the darker one on its edge,
            // gives a bevelled look.
            g.setColor(0xBBBBBB);
            g.drawRoundRect(dw / 2 - modesIcons.getWidth() / 2 + curTab * (Settings2.largeIcons?66:33)-1, dh / 3 - (Settings2.largeIcons?60:30) - modesIcons.getHeight() / 2-1,
                            Settings2.largeIcons?62:31, Settings2.largeIcons?62:31, 15, 15);
            g.setColor(0x888888);
            g.drawRoundRect(dw / 2 - modesIcons.getWidth() / 2 + curTab * (Settings2.largeIcons?66:33), dh / 3 - (Settings2.largeIcons?60:30) - modesIcons.getHeight() / 2,
                            Settings2.largeIcons?60:30, Settings2.largeIcons?60:30, 15, 15);
            // The strip is centred at dw/2 with its middle at dh/3 minus its height, so it sits
            // above the menu that starts at dh/3.
            g.drawImage(modesIcons, dw / 2, dh / 3 - modesIcons.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
            
            drawSoftKey(g, (Settings2.russian ? "Назад" : "Back"));

            String ok = (Settings2.russian ? "Выбрать" : "Select");
            // The right soft key mirrors drawSoftKey but is anchored to the right edge; the touch
            // layout uses a 40-pixel-high button and centres the text in it.
            if (Settings2.touchLayout) {
                g.setColor(0x8888FF);
                g.fillRoundRect(dw - g.getFont().stringWidth(ok) - 2 - 3, dh - 40, g.getFont().stringWidth(ok) + 5, 39, 15, 15);
                g.setColor(0x000000);
                g.drawRoundRect(dw - g.getFont().stringWidth(ok) - 2 - 3, dh - 40, g.getFont().stringWidth(ok) + 4, 38, 15, 15);
                g.setColor(0x555555);
                // Text is drawn twice, grey one pixel up-left and then in the text colour, as a
                // shadow.
                g.drawString(ok, dw - 4, dh + fontHeight / 2 - 20, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(Settings2.textColor);
                g.drawString(ok, dw - 3, dh + fontHeight / 2 - 19, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else {
                g.setColor(0x8888FF);
                g.fillRoundRect(dw - g.getFont().stringWidth(ok) - 2 - 3, dh - fontHeight + 1, g.getFont().stringWidth(ok) + 5, fontHeight - 1, 10, 10);
                g.setColor(0x000000);
                g.drawRoundRect(dw - g.getFont().stringWidth(ok) - 2 - 3, dh - fontHeight + 1, g.getFont().stringWidth(ok) + 4, fontHeight - 2, 10, 10);
                g.setColor(0x555555);
                g.drawString(ok, dw-4, dh-2, Graphics.BOTTOM|Graphics.RIGHT);
                g.setColor(Settings2.textColor);
                g.drawString(ok, dw-3, dh-1, Graphics.BOTTOM|Graphics.RIGHT);

            }
        }
        else
        {
            g.setColor(0x000000);
            // UV frame: UV 0..1 maps to x 5..dw-5 and y 5..dh-45, leaving the bottom 40 pixels for
            // the arrow bar.
            g.drawRect(5, 5, dw-10, dh-50);
            if(previewMaterial!=null)
                g.drawImage(previewMaterial, 5, 5, Graphics.TOP|Graphics.LEFT);
            
            // Only the face tab has triangles with UVs to show.
            if(curTab==1 && EditorCanvas.faceSelection!=null)
            {
                for(int i=0;i<EditorCanvas.faceSelection.size();i++)
                {
                    Triangle plane;
                    plane=(Triangle)EditorCanvas.faceSelection.elementAt(i);
                    // Triangles without UVs get a zeroed array here, so all three corners start at
                    // the frame's top-left and can be dragged out from there.
                    if(plane.uvs==null)
                        plane.uvs=new float[6];
                    
                    // The triangle being edited is pink, the others green.
                    if(curPlane!=null && curPlane==plane)
                        g.setColor(0xE56A9C);
                    else
                        g.setColor(0x6AE59C);
                    
                    // Each UV coordinate is scaled to the frame and shifted by 5; with dw 240 a u
                    // of 0.5 lands at 0.5*230+5 = 120.
                    g.drawLine((int)(plane.uvs[0]*(dw-10)+5), (int)(plane.uvs[1]*(dh-50)+5), (int)(plane.uvs[2]*(dw-10)+5), (int)(plane.uvs[3]*(dh-50)+5));
                    g.drawLine((int)(plane.uvs[0]*(dw-10)+5), (int)(plane.uvs[1]*(dh-50)+5), (int)(plane.uvs[4]*(dw-10)+5), (int)(plane.uvs[5]*(dh-50)+5));
                    g.drawLine((int)(plane.uvs[2]*(dw-10)+5), (int)(plane.uvs[3]*(dh-50)+5), (int)(plane.uvs[4]*(dw-10)+5), (int)(plane.uvs[5]*(dh-50)+5));
                    
                    // Corner handles are 10-pixel squares, red for the grabbed corner and blue
                    // otherwise.
                    if(curPlane==plane && curVertex==1)
                        g.setColor(0xAA0000);
                    else
                        g.setColor(0x000099);
                    g.fillRect((int)(plane.uvs[0]*(dw-10)), (int)(plane.uvs[1]*(dh-50)), 10, 10);
                    
                    if(curPlane==plane && curVertex==2)
                        g.setColor(0xAA0000);
                    else
                        g.setColor(0x000099);
                    g.fillRect((int)(plane.uvs[2]*(dw-10)), (int)(plane.uvs[3]*(dh-50)), 10, 10);
                    
                    if(curPlane==plane && curVertex==3)
                        g.setColor(0xAA0000);
                    else
                        g.setColor(0x000099);
                    g.fillRect((int)(plane.uvs[4]*(dw-10)), (int)(plane.uvs[5]*(dh-50)), 10, 10);
                }
            }
            
            // The cursor is drawn only for keypad use; the touch layout picks with the pointer.
            if(!Settings2.touchLayout)
            {
                g.setColor(0xFF0000);
                g.fillArc(cursorX-5, cursorY-5, 20, 20, 0, 360);
            }
            
            g.setColor(0x000000);
            // The arrow bar starts just right of the Ok key's width and is split in half;
            // pointerPressed steps to the previous or next material for presses in the < or >
            // half.
            int arrowsX=Settings2.font.stringWidth("Ok")+5;
            g.drawRect(arrowsX, dh-40, dw-arrowsX-10, 40);
            g.drawLine(arrowsX+(dw-arrowsX-10)/2, dh-40, arrowsX+(dw-arrowsX-10)/2, dh-1);
            g.drawString("<", arrowsX+(dw-arrowsX-10)/4, dh-25, Graphics.TOP|Graphics.HCENTER);
            g.drawString(">", dw-(dw-arrowsX-10)/4, dh-25, Graphics.TOP|Graphics.HCENTER);
            
            drawSoftKey(g, "Ok");
        }
        // Each paint requests the next one, so the canvas redraws continuously and changes made by
        // the input handlers appear on the following frame.
        repaint();
    }

    /**
     * Resets to mode 0 and loads the main items; on tab 1 an eighth item, Detach, is added, which
     * execAction handles as index 7.
     */
    private void buildMenu()
    {
        mode=0;
        if(curTab!=1)
            menu.setItems(new String[]
            {
                (Settings2.russian ? "Свойства" : "Properties"),
                (Settings2.russian ? "UV-координаты" : "UV-coord"),
                (Settings2.russian ? "Нормали" : "Normals"),
                (Settings2.russian ? "Сглаживание" : "Smooth"),
                (Settings2.russian ? "Пробный материал" : "Test material"),
                (Settings2.russian ? "Удалить материал" : "Delete material"),
                (Settings2.russian ? "Удалить" : "Delete")
            });
        else
            menu.setItems(new String[]
            {
                (Settings2.russian ? "Свойства" : "Properties"),
                (Settings2.russian ? "UV-координаты" : "UV-coord"),
                (Settings2.russian ? "Нормали" : "Normals"),
                (Settings2.russian ? "Сглаживание" : "Smooth"),
                (Settings2.russian ? "Пробный материал" : "Test material"),
                (Settings2.russian ? "Удалить материал" : "Delete material"),
                (Settings2.russian ? "Удалить" : "Delete"),
                (Settings2.russian ? "Отделить" : "Detach")
            });
    }

    /**
     * Handles a key in three passes: game actions for navigation and selection, soft keys
     * recognised by key name, then soft keys recognised by raw code; afterwards * and # step the
     * previewed material in UV mode.
     */
    protected final void keyPressed(int keyCode)
    {
        switch(getGameAction(keyCode))
        {
            // In UV mode arrows move the grabbed item while dragging and the cursor otherwise; in
            // the menu, up and down move the highlight and left and right switch tabs within 0..2.
            case UP:
                {
                    if(mode==1)
                    {
                        if(dragging)
                            moveCurVertex(0, -5);
                        else if(cursorY>=5)
                            cursorY-=5;
                    }
                    else
                        menu.moveUp();
                } break;
            case DOWN:
                {
                    if(mode==1)
                    {
                        if(dragging)
                            moveCurVertex(0, 5);
                        else if(cursorY<=dh-55)
                            cursorY+=5;
                    }
                    else
                        menu.moveDown();
                } break;
            case LEFT:
                {
                    if (mode == 1) {
                         if (dragging) {
                            moveCurVertex(-5, 0);
                        } else if (cursorX >= 5) {
                             cursorX -= 5;
                         }
                    }
                    else
                    if(curTab>0) {
                         // Changing tab rebuilds the menu, which also drops any submenu back to
                         // mode 0.
                         curTab--;
                        buildMenu();
                    }
                } break;
            case RIGHT:
                {
                    if (mode == 1) {
                        if (dragging) {
                            moveCurVertex(5, 0);
                        } else if (cursorX <= dw - 15) {
                             cursorX += 5;
                         }
                     }
                     else
                     if(curTab<2){
                         curTab++;
                         buildMenu();
                     }
                 } break;
             case FIRE:
                 {
                     // The first FIRE grabs whatever lies under the cursor and the next one
                     // releases it.
                     if(mode==1)
                     {
                         if(!dragging)
                            selectCurPlane(cursorX, cursorY);
                         else
                            dragging=false;
                     }
                    else
                        execAction();
                } break;
        }
        
        String name = null;
        // getKeyName throws IllegalArgumentException for codes that are not valid keys; name then
        // stays null and only the raw code table applies.
        try {
            name = getKeyName(keyCode).toLowerCase();
        } catch (IllegalArgumentException e) {}

        if (name != null) {
            // A left soft key goes back and a right soft key runs the action; returning here keeps
            // the same press from also firing through the raw code table below.
            if ("soft1".equals(name) || "soft 1".equals(name) || "soft_1".equals(name) || "softkey 1".equals(name) || "sk2(left)".equals(name) || name.startsWith("left soft")) {
                goBack ();
                return;
            } else if ("soft2".equals(name) || "soft 2".equals(name) || "soft_2".equals(name) || "softkey 4".equals(name) || "sk1(right)".equals(name) || name.startsWith("right soft")) {
                execAction();
                return;
            }
        }

        // soft key codes of various handsets
        switch (keyCode)
        {
            case -202:
            case -21:
            case -6:
            case 21:
            case 105:
            case 113:
            case 57345:
                goBack ();
                break;
            case -203:
            case -22:
            case -7:
            case 22:
            case 106:
            case 112:
            case 57346:
                execAction();
                break;
        }
        
        // Material stepping works only in UV mode: * goes back and # forward, both wrapping
        // through 0, which means no preview.
        if(mode==1)
        {
            if(keyCode==KEY_STAR)
            {
                this.curMaterial--;
                // With 3 materials, * from 0 gives -1 and wraps to 3, the last one; with no
                // materials it stays at 0.
                if(curMaterial<0) {
                    if (MaterialEditorCanvas.materials != null && !MaterialEditorCanvas.materials.isEmpty())
                        curMaterial = MaterialEditorCanvas.materials.size();
                    else
                        curMaterial = 0;
                }
                rePreview();
            }
            if(keyCode==KEY_POUND)
            {
                // With 3 materials, # from 3 gives 4 and wraps to 0; without materials curMaterial
                // is left unchanged.
                if(MaterialEditorCanvas.materials!=null && !MaterialEditorCanvas.materials.isEmpty())
                {
                    this.curMaterial++;
                    if(curMaterial>MaterialEditorCanvas.materials.size())
                        curMaterial=0;
                }
                rePreview();
            }
        }
    }
    /**
     * Rebuilds previewMaterial from curMaterial: 0 or an index past the list clears it, otherwise
     * material curMaterial-1 becomes an RGB image without alpha, scaled to the UV frame.
     */
    private void rePreview()
    {
        if(curMaterial!=0 && MaterialEditorCanvas.materials!=null && curMaterial<=MaterialEditorCanvas.materials.size())
        {
            Material material;
            material=(Material)MaterialEditorCanvas.materials.elementAt(curMaterial-1);
            // A material without pixel data has nothing to preview.
            if(material.pixels==null)
            {
                previewMaterial=null;
                return;
            }
            previewMaterial=Main.resizeImage(Image.createRGBImage(material.pixels, material.width, material.height, false), dw-10, dh-50);
        }else
            previewMaterial=null;
    }
    /**
     * Draws the left soft-key label in the bottom-left corner, as a button one font row high or,
     * for the touch layout, 40 pixels high, with shadowed text.
     */
    private void drawSoftKey(Graphics g, String name) {
        if (!Settings2.touchLayout) {
            g.setColor(0x8888FF);
            g.fillRoundRect(0, dh - fontHeight + 1, g.getFont().stringWidth(name) + 5, fontHeight - 1, 10, 10);
            g.setColor(0x000000);
            g.drawRoundRect(0, dh - fontHeight + 1, g.getFont().stringWidth(name) + 5, fontHeight - 2, 10, 10);
            g.setColor(0x555555);
            g.drawString(name, 2, dh - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(Settings2.textColor);
            g.drawString(name, 3, dh - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        else {
            g.setColor(0x8888FF);
            g.fillRoundRect(0, dh - 40, g.getFont().stringWidth(name) + 5, 39, 15, 15);
            g.setColor(0x000000);
            g.drawRoundRect(0, dh - 40, g.getFont().stringWidth(name) + 5, 38, 15, 15);
            g.setColor(0x555555);
            g.drawString(name, 2, dh + fontHeight / 2 - 20, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(Settings2.textColor);
            g.drawString(name, 3, dh + fontHeight / 2 - 19, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
    /**
     * Hit-tests a point against the selected faces in list order: for each triangle its three
     * corners are tried first, then its interior; the first hit becomes curPlane and starts
     * dragging, while a miss stops dragging but leaves curPlane as it was.
     */
    private void selectCurPlane(int x,int y)
    {
        // With no face selection the method returns before touching curPlane or dragging.
        if (EditorCanvas.faceSelection == null)
            return;
        if (EditorCanvas.faceSelection.isEmpty())
            return;
        boolean found=false;
        for(int i=0;i<EditorCanvas.faceSelection.size();i++)
        {
            Triangle plane=(Triangle)EditorCanvas.faceSelection.elementAt(i);
            // Corners map UV through dw-5 by dh-55 and accept a 10-by-10 box around that point;
            // with dw 240 a u of 0.5 maps to 117.5, so x from 112.5 to 122.5 hits.
            if(x>=plane.uvs[0]*(dw-5)-5 && x<=plane.uvs[0]*(dw-5)+5 && y>=plane.uvs[1]*(dh-55)-5 && y<=plane.uvs[1]*(dh-55)+5)
            {
                curPlane=plane;
                curVertex=1;
                found=true;
                break;
            }
            if(x>=plane.uvs[2]*(dw-5)-5 && x<=plane.uvs[2]*(dw-5)+5 && y>=plane.uvs[3]*(dh-55)-5 && y<=plane.uvs[3]*(dh-55)+5)
            {
                curPlane=plane;
                curVertex=2;
                found=true;
                break;
            }
            if(x>=plane.uvs[4]*(dw-5)-5 && x<=plane.uvs[4]*(dw-5)+5 && y>=plane.uvs[5]*(dh-55)-5 && y<=plane.uvs[5]*(dh-55)+5)
            {
                curPlane=plane;
                curVertex=3;
                found=true;
                break;
            }
            
            // point lies inside the triangle when all edge cross products share a sign
            final int a=(int)((plane.uvs[0]*(dw-5)-x)*(plane.uvs[3]*(dh-55)-plane.uvs[1]*(dh-55))-(plane.uvs[2]*(dw-5)-plane.uvs[0]*(dw-5))*(plane.uvs[1]*(dh-55)-y));
            final int b=(int)((plane.uvs[2]*(dw-5)-x)*(plane.uvs[5]*(dh-55)-plane.uvs[3]*(dh-55))-(plane.uvs[4]*(dw-5)-plane.uvs[2]*(dw-5))*(plane.uvs[3]*(dh-55)-y));
            final int c=(int)((plane.uvs[4]*(dw-5)-x)*(plane.uvs[1]*(dh-55)-plane.uvs[5]*(dh-55))-(plane.uvs[0]*(dw-5)-plane.uvs[4]*(dw-5))*(plane.uvs[5]*(dh-55)-y));
            // A mix of negative and positive values means the point is outside; zeros are ignored,
            // so points on an edge count as inside. The products are truncated to int before the
            // test.
            if((a<0 || b<0 || c<0) && (a>0 || b>0 || c>0))
                continue;
            
            // An interior hit grabs the whole triangle, marked by curVertex 0.
            curPlane=plane;
            curVertex=0;
            found=true;
            break;
        }
        if(found)
        {
            dragging=true;
            return;
        }
        dragging=false;
    }
    /**
     * Shifts UVs by a pixel delta divided by dw-5 horizontally and dh-55 vertically; 5 pixels with
     * dw 240 adds 5/235, about 0.021. curVertex 0 moves all three pairs, and no clamping is
     * applied, so UVs can leave 0..1.
     */
    private void moveCurVertex(int x,int y)
    {
        if(curPlane==null) return;
        
        if(curVertex==0 || curVertex==1)
        {
            curPlane.uvs[0]+=(float)x/(dw-5);
            curPlane.uvs[1]+=(float)y/(dh-55);
        }
        if(curVertex==0 || curVertex==2)
        {
            curPlane.uvs[2]+=(float)x/(dw-5);
            curPlane.uvs[3]+=(float)y/(dh-55);
        }
        if(curVertex==0 || curVertex==3)
        {
            curPlane.uvs[4]+=(float)x/(dw-5);
            curPlane.uvs[5]+=(float)y/(dh-55);
        }
    }
    /**
     * Runs the highlighted item; the meaning of each index depends on mode, since modes 2 and 3
     * reuse indexes 0 and 1 for their two-item submenus. Actions that change the scene end with
     * Main.main.toEditor.
     */
    private void execAction()
    {
        int i;
        switch(menu.selectedIndex)
        {
            case 0://свойства
                {
                    // Index 0 in the normals submenu inverts: every triangle of the selected
                    // meshes on tab 0, the selected faces on tab 1 and the stored direction of
                    // each selected point on tab 2.
                    if(mode==2)
                    {
                        if(curTab==0)
                        {
                            if (EditorCanvas.selection != null)
                            for(i=0;i<EditorCanvas.selection.size();i++)
                            {
                                // Entries of the object selection that are not MeshGroup are
                                // skipped.
                                if(EditorCanvas.selection.elementAt(i) instanceof MeshGroup)
                                {
                                    MeshGroup layer=(MeshGroup)EditorCanvas.selection.elementAt(i);
                                    for(int o=0;o<layer.primitives.size();o++)
                                        ((Triangle)layer.primitives.elementAt(o)).flipNormal();
                                }
                            }
                        }
                        else
                        if(curTab==1 && EditorCanvas.faceSelection!=null)
                        {
                            for(i=0;i<EditorCanvas.faceSelection.size();i++)
                                ((Triangle)EditorCanvas.faceSelection.elementAt(i)).flipNormal();
                        }
                        else if(curTab==2 && EditorCanvas.pointSelection!=null)
                        {
                            for(i=0;i<EditorCanvas.pointSelection.size();i++)
                            {
                                Point3D point;
                                point=(Point3D)EditorCanvas.pointSelection.elementAt(i);
                                point.dirX=-point.dirX;
                                point.dirY=-point.dirY;
                                point.dirZ=-point.dirZ;
                            }
                        }
                        Main.main.toEditor();
                        return;
                    }
                    else if(mode==3)
                    {
                        // Index 0 in the smoothing submenu turns doubleSided on; tab 2 has no
                        // branch here and just returns to the editor.
                        if(curTab==0)
                        {
                            if (EditorCanvas.selection != null)
                            for(i=0;i<EditorCanvas.selection.size();i++)
                            {
                                if(EditorCanvas.selection.elementAt(i) instanceof MeshGroup)
                                {
                                    MeshGroup layer=(MeshGroup)EditorCanvas.selection.elementAt(i);
                                    for(int o=0;o<layer.primitives.size();o++)
                                        ((Triangle)layer.primitives.elementAt(o)).doubleSided = true;
                                }
                            }
                        }
                        else
                        if(curTab==1 && EditorCanvas.faceSelection!=null)
                        {
                            for(i=0;i<EditorCanvas.faceSelection.size();i++)
                               ((Triangle)EditorCanvas.faceSelection.elementAt(i)).doubleSided = true;
                        }
                        Main.main.toEditor();
                        return;
                    }
                    // In mode 0 Properties needs exactly one selected MeshGroup; otherwise nothing
                    // happens and this canvas stays shown.
                    if(EditorCanvas.selection!=null && EditorCanvas.selection.size()==1 && EditorCanvas.selection.firstElement() instanceof MeshGroup)
                    {
                        Form form=new Form((Settings2.russian ? "Свойства" : "Properties"));
                        // The form is made current and then filled; the name field and visibility
                        // flags are handed to PropertiesListener.
                        Main.main.display.setCurrent(form);
                        form.addCommand(new Command("Ok", Command.SCREEN, 1));
                        
                        TextField nameField=new TextField((Settings2.russian ? "Имя:" : "Name"),((MeshGroup)EditorCanvas.selection.elementAt(0)).name,50,TextField.ANY);
                        form.append(nameField);
                        
                        ChoiceGroup flags=new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{(Settings2.russian ? "Видимый" : "Visible")}, null);
                        flags.setSelectedFlags(new boolean[]{((MeshGroup)EditorCanvas.selection.elementAt(0)).visible});
                        form.append(flags);
                        
                        // Triangle and vertex counts are appended as plain strings for
                        // information.
                        form.append((new StringBuffer()).append(((MeshGroup)EditorCanvas.selection.elementAt(0)).primitives.size()).append(Settings2.russian ? " полигонов" : " triangles").toString());
                        form.append((new StringBuffer()).append(((MeshGroup)EditorCanvas.selection.elementAt(0)).vertices.size()).append(Settings2.russian ? " вершин" : " vertexes").toString());
                        
                        form.setCommandListener(new PropertiesListener(this, nameField, flags));
                        return;
                    }
                }break;
            case 1://UV-коорд.
                {
                    // UV mode opens only from tab 1, and other tabs return without change;
                    // dragging and curPlane are reset so no earlier triangle stays grabbed.
                    if(mode==0)
                    {
                        if(curTab==1)
                        {
                            mode=1;
                            dragging=false;
                            curPlane=null;
                        }
                        return;
                    }
                    else
                    if(mode==2)
                    {
                        // Index 1 in the normals submenu recalculates normals.
                        recalcNormals();
                        Main.main.toEditor();
                        return;
                    }
                    else if(mode==3)
                    {
                        // Index 1 in the smoothing submenu turns doubleSided off.
                        disableDoubleSided();
                        Main.main.toEditor();
                        return;
                    }
                }break;
            case 2://Нормали
                {
                    // Submenus replace the item list but keep curTab, so goBack or buildMenu can
                    // restore the main items for the same tab.
                    mode=2;
                    menu.setItems(new String[]
                    {
                        (Settings2.russian ? "Обратить" : "Inverse"),
                        (Settings2.russian ? "Пересчитать" : "Recalculate")
                    });
                    return;
                }
            case 3://Сглаживание
                {
                    mode=3;
                    menu.setItems(new String[]
                    {
                        (Settings2.russian ? "Вкл" : "On"),
                        (Settings2.russian ? "Выкл" : "Off")
                    });
                    return;
                }
            case 4://Пробный материал
                {
                    // Builds a material from the bundled texture; a failed load passes null to
                    // loadImage, and each use appends another material to the shared list.
                    Material material=new Material();
					Image image=null;
					try {
                        image=Image.createImage("/img/30/tex.jpg");
                    }catch(Exception e){}
                    material.loadImage(image);
					material.shininess=0.2F;
					Main.main.editor.scene.setMaterial(material);
                    MaterialEditorCanvas.materials.addElement(material);
                    Main.main.toEditor();
                    return;
                }
            case 5://Удалить материал
                {
                    deleteMaterial();
                    Main.main.toEditor();
                    return;
                }
            case 6://Удалить
                {
                    // The object tab removes lights from the scene markers and everything else
                    // from its layers.
                    if(curTab==0 && EditorCanvas.selection!=null)
                    {
                        for(i=0;i<EditorCanvas.selection.size();i++)
                        {
                            if(EditorCanvas.selection.elementAt(i) instanceof Light)
                                Main.main.editor.scene.markers.removeElement(EditorCanvas.selection.elementAt(i));
                            else
                                Main.main.editor.scene.layers.removeElement(EditorCanvas.selection.elementAt(i));
                        }
                    }
                    else
                    if(curTab==1 && EditorCanvas.faceSelection!=null)
                    {
                        // Each selected face is removed from the scene through removeLine.
                        for(i=0;i<EditorCanvas.faceSelection.size();i++)
                            Main.main.editor.scene.removeLine((TriangleRenderer)EditorCanvas.faceSelection.elementAt(i));
                    }
                    else
                    if(curTab==2 && EditorCanvas.pointSelection!=null)
                    {
                        for(i=0;i<EditorCanvas.pointSelection.size();i++)
                            Main.main.editor.scene.removeVertex((Point3D)EditorCanvas.pointSelection.elementAt(i));
                    }
                    // All three selections are cleared after any delete, so none of the lists
                    // keeps pointing at removed items.
                    EditorCanvas.selection=null;
                    EditorCanvas.faceSelection=null;
                    EditorCanvas.pointSelection=null;
                    System.gc();
                    Main.main.toEditor();
                    return;
                }
            case 7://Отделить
                {
                    // Without a face selection Detach just returns and the canvas stays shown.
                    if (EditorCanvas.faceSelection!=null)
                    {
                        MeshGroup layer=new MeshGroup();
                        // The name uses the current layer count, so a scene with 3 layers gets
                        // Object_3.
                        layer.name = "Object_" + Main.main.editor.scene.layers.size();
                        for(i=0;i<EditorCanvas.faceSelection.size();i++)
                        {
                            Triangle shape=(Triangle)EditorCanvas.faceSelection.elementAt(i);
                            // Each face leaves the scene first, then gets three new Point3D
                            // objects built from its old ones, so the detached faces share no
                            // vertex objects with the source mesh or with each other.
                            Main.main.editor.scene.removeLine(shape);
                            shape.vertexA=new Point3D(shape.vertexA);
                            shape.vertexB=new Point3D(shape.vertexB);
                            shape.vertexC=new Point3D(shape.vertexC);
                            layer.add(shape);
                        }
                        // Bounds are computed before the layer is handed to the scene.
                        layer.computeBounds();
                        Main.main.editor.scene.addValidLayer(layer);
                        Main.main.toEditor();
                    }
                    return;
                }
        }
    }
    /**
     * Back leaves the canvas from the main menu, and from a submenu or UV mode returns to the main
     * menu.
     */
    private void goBack()
    {
        if(mode==0)
            Main.main.toEditor();
        else
            buildMenu();
    }

    /**
     * Clears the material of every triangle in the selected meshes on tab 0 or of the selected
     * faces on tab 1; tab 2 changes nothing.
     */
    private static void deleteMaterial()
    {
        if(curTab==0 && EditorCanvas.selection!=null)
        {
            for(int i=0;i<EditorCanvas.selection.size();i++)
            {
                if(EditorCanvas.selection.elementAt(i) instanceof MeshGroup)
                {
                    MeshGroup layer=(MeshGroup)EditorCanvas.selection.elementAt(i);
                    for(int o=0;o<layer.primitives.size();o++)
                        ((Triangle)layer.primitives.elementAt(o)).material=null;
                }
            }
        }
        else
        if(curTab==1 && EditorCanvas.faceSelection!=null)
        {
            for(int i=0;i<EditorCanvas.faceSelection.size();i++)
                ((Triangle)EditorCanvas.faceSelection.elementAt(i)).material=null;
        }
    }
    
    /**
     * Recomputes normals per tab: tab 0 refreshes each selected mesh and averages its vertex
     * normals, tab 1 recomputes each face normal, and tab 2 rebuilds each point's direction from
     * the faces around it.
     */
    private static void recalcNormals()
    {
        if(curTab==0 && EditorCanvas.selection!=null)
        {
            for(int i=0;i<EditorCanvas.selection.size();i++)
            {
                if(EditorCanvas.selection.elementAt(i) instanceof MeshGroup)
                {
                    MeshGroup layer=(MeshGroup)EditorCanvas.selection.elementAt(i);
                    layer.refresh();
                    layer.averageVertexNormals();
                }
            }
        }
        else
        if(curTab==1 && EditorCanvas.faceSelection!=null)
        {
            for(int i=0;i<EditorCanvas.faceSelection.size();i++)
                ((Triangle)EditorCanvas.faceSelection.elementAt(i)).computeNormal();
        }
        else
        if(curTab==2 && EditorCanvas.pointSelection!=null)
        {
            for(int i=0;i<EditorCanvas.pointSelection.size();i++)
            {
                Point3D vert=(Point3D)EditorCanvas.pointSelection.elementAt(i);
                ShapeList shapeList=Main.main.editor.scene;
                
                // average the normals of the smoothed triangles sharing this vertex
                int count=0;
				// Zeroed first so the sum starts fresh; if no qualifying triangle uses the point,
				// its direction stays zero.
				vert.dirX=vert.dirY=vert.dirZ=0;
                // Scans every scene layer, casting each to MeshGroup, and matches vertices by
                // identity, so an equal but distinct Point3D does not count.
                for(int m=0;m<shapeList.layers.size();m++)
                {
                    MeshGroup mesh=(MeshGroup)shapeList.layers.elementAt(m);
                    for(int y=0;y<mesh.primitives.size();y++)
                    {
                        Triangle tri=(Triangle)mesh.primitives.elementAt(y);
                        if(vert==tri.vertexA || vert==tri.vertexB || vert==tri.vertexC)
                            if(tri.doubleSided){
					        count++;
					        vert.dirX+=tri.normalX;
					        vert.dirY+=tri.normalY;
					        vert.dirZ+=tri.normalZ;}
                    }
                }
                // Divides the sum by the count to give the mean without renormalising it; two
                // qualifying triangles give half their summed normal.
                if(count>0)
                {
                    vert.dirX/=count;
				    vert.dirY/=count;
				    vert.dirZ/=count;
                }
            }
        }
    }
    
    /**
     * Turns doubleSided off for every triangle of the selected meshes on tab 0 or for the selected
     * faces on tab 1; tab 2 changes nothing.
     */
    private static void disableDoubleSided()
    {
        if(curTab==0 && EditorCanvas.selection!=null)
        {
            for(int i=0;i<EditorCanvas.selection.size();i++)
            {
                if(EditorCanvas.selection.elementAt(i) instanceof MeshGroup)
                {
                    MeshGroup layer=(MeshGroup)EditorCanvas.selection.elementAt(i);
                    for(int o=0;o<layer.primitives.size();o++)
                        ((Triangle)layer.primitives.elementAt(o)).doubleSided = false;
                }
            }
        }
        else
        if(curTab==1 && EditorCanvas.faceSelection!=null)
        {
            for(int i=0;i<EditorCanvas.faceSelection.size();i++)
               ((Triangle)EditorCanvas.faceSelection.elementAt(i)).doubleSided = false;
        }
    } 
    protected final void keyReleased(final int keyCode)
    {
    }
    /**
     * Held arrow keys repeat only the UV-mode movement; menu navigation and FIRE do not repeat.
     */
    protected final void keyRepeated(int keyCode)
    {
        if(mode==1)
        {
            switch(getGameAction(keyCode))
            {
                case UP:
                    {
                        if(dragging)
                            moveCurVertex(0, -5);
                        else if(cursorY>=5)
                            cursorY-=5;
                    } break;
                case DOWN:
                    {
                        if(dragging)
                            moveCurVertex(0, 5);
                        else if(cursorY<=dh-55)
                            cursorY+=5;
                    } break;
                case LEFT:
                    {
                        if(dragging)
                            moveCurVertex(-5, 0);
                        else if(cursorX>=5)
                            cursorX-=5;
                    } break;
                case RIGHT:
                    {
                        if(dragging)
                            moveCurVertex(5, 0);
                        else if(cursorX<=dw-15)
                            cursorX+=5;
                    } break;
            }
        }
    }
    /**
     * Drags the grabbed item only in UV mode and only after selectCurPlane found a hit.
     */
    protected final void pointerDragged(int x,int y)
    {
        if(mode==1)
        {
            if(dragging)
            {
                // The delta is taken from the last event and the last position then updated, so
                // each pixel of movement is applied once.
                moveCurVertex(x-lastX, y-lastY);
                lastX=x;
                lastY=y;
            } 
        }
    }
    /**
     * Routes a press by screen area: the bottom strip holds Back and Select, the menu screen takes
     * row and tab presses, and UV mode takes material arrows or a grab.
     */
    protected final void pointerPressed(int x,int y)
    {
        int ydraw;
        int index;
        
        // In the bottom 40-pixel strip the left quarter is Back and the right quarter is Select
        // outside UV mode.
        if(y>=dh-40)
        {
            if(x<=dw/4)
            {
                // buildMenu sets mode to 0, so a press that leaves UV mode then falls through to
                // the menu branch below.
                if(mode>0 && mode<=3)
                    buildMenu();
                else
                    Main.main.toEditor();
            }else
            if(x>=dw-dw/4 && mode!=1)
                execAction();
        }
        if(mode!=1)
        {
           
            ydraw=dh/3;
            // Presses below the icon row's mid-line pick a menu row and run it at once; an indexAt
            // result of 0xFFFFFF is treated as no row.
            if(y>ydraw-modesIcons.getHeight()/2 && (index=menu.indexAt(y))!=0xFFFFFF)
            {
                menu.selectedIndex=index;
                repaint();
                execAction();
            }
            
            // Above that line the x offset from the strip's left edge picks a tab by thirds; with
            // a 99-pixel strip an offset of 40 fails the 33 test and passes the 66 one, giving tab
            // 1.
            if(y<=ydraw-modesIcons.getHeight()/2)
            {

            if(x-(dw-modesIcons.getWidth())/2<=modesIcons.getWidth()/3)
            {
                curTab=0;
                buildMenu();
                return;
            }
            if(x-(dw-modesIcons.getWidth())/2<=(modesIcons.getWidth()<<1)/3)
            {
                curTab=1;
                buildMenu();
                return;
            }
            if(x-(dw-modesIcons.getWidth())/2<=modesIcons.getWidth())
            {
                curTab=2;
                buildMenu();
                return;
            }
            }
            
        }
        else
        {
            // ydraw is reused here as the arrow bar's left edge.
            ydraw=Settings2.font.stringWidth("Ok")+5;
            // A press in the bar's left half steps back through the materials with the same wrap
            // as the * key.
            if(x<dw-(dw-ydraw-5)/2-5 && y>=dh-40)
            {
                curMaterial--;
                if(curMaterial<0) {
                    if (MaterialEditorCanvas.materials != null && !MaterialEditorCanvas.materials.isEmpty())
                        curMaterial = MaterialEditorCanvas.materials.size();
                    else
                        curMaterial = 0;
                }
                rePreview();
                return;
            }
            // A press in the bar's right half steps forward with the same wrap as the # key.
            if(x>ydraw+(dw-ydraw-5)/2 && y>=dh-40)
            {
               if(MaterialEditorCanvas.materials!=null && !MaterialEditorCanvas.materials.isEmpty())
                {
                    curMaterial++;
                    if(curMaterial>MaterialEditorCanvas.materials.size())
                        curMaterial=0;
                }
                rePreview();
                return;
            }
            
            // Any other press in UV mode records the start point for drag deltas and tries to grab
            // a corner or triangle there.
            lastX=x;
            lastY=y;
            selectCurPlane(x, y);
        }
    }
    /**
     * Lifting the pointer ends the drag; curPlane stays set and highlighted.
     */
    protected final void pointerReleased(int x,int y)
    {
        if(mode==1)
        {
            dragging=false;
        }
    }
}

/*
 * Runs a full-screen material editor with five linked screens: a grid of materials, an
 * Add/Apply/Delete menu, a property sheet for one material, an HSV color picker and a texture
 * view. The single mode field (0 list, 1 menu, 2 properties, 3 picker, 4 texture view, 5 texture
 * options) decides what paint draws and how each key and pointer handler reacts. The handlers only
 * change fields, and paint, which ends by requesting another repaint, shows the result on the next
 * frame. The static materials Vector holds the list, and applyMenuAction writes the chosen entry
 * onto the editor's selected groups or faces. selectedMaterial is set when a material is opened
 * and is what the sheet, picker and texture screens edit, while the picker's 80 by 80 palette is
 * built on demand and released when a color is applied.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MaterialEditorCanvas extends Canvas {

    /**
     * Switches to full-screen before reading the size, so screenWidth and screenHeight cache the
     * size of the whole display; every layout rectangle in paint and every hit test in
     * pointerPressed is computed from these cached values.
     */
    public MaterialEditorCanvas() {
        super();
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // The hue bar has 80 columns, and 360 degrees spread over 80 columns gives 4.5 degrees per
        // column.
        hueStep = 4.5F;

        // The item order Add, Apply, Delete is the order applyMenuAction switches on: index 0
        // adds, 1 applies and 2 deletes, so reordering the labels changes what each row does.
        menu = new Menu(new String[]{Settings2.russian ? "Добавить" : "Add", Settings2.russian ? "Применить" : "Apply", Settings2.russian ? "Удалить" : "Delete"}, Settings2.font);
        menu.textColor = Settings2.textColor;
    }

    /**
     * Clears the screen and draws the view for the current mode. Modes 2 and 3 share the property
     * sheet, with mode 3 drawing the picker panel over it. Modes 4 and 5 share the texture view,
     * with mode 5 adding the change/delete popup in the bottom right corner.
     */
    public final void paint(Graphics g) {
        g.setColor(Settings2.background);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // List and menu share the title, the thumbnail grid and the Back button; the menu only
        // adds its popup and replaces the left button.
        if (mode <= 1) {
            g.setColor(Settings2.textColor);
            int len = materials.size();

            // Picks the plural ending from the last decimal digit, with counts 10 to 20 taking
            // "ов": 1 or 21 give no ending, 3 or 24 give "а", 12 or 25 give "ов". In English only
            // a count of exactly 1 drops the "s", so an empty list reads "0 materials".
            String w = "";
            if (Settings2.russian) {
                String v2r = Integer.toString(materials.size());
                v2r = v2r.substring(v2r.length() - 1);
                short mod = Short.parseShort(v2r);
                if (len >= 10 && len <= 20) w = "ов";
                else if (mod == 1) w = "";
                else if (mod >= 2 && mod <= 4) w = "а";
                else if (mod == 0 || (mod >= 5 && mod <= 9)) w = "ов";
            }
            else if (len != 1) w = "s";

            g.setFont(Settings2.font);
            // The title is centred at the top and takes one line, which is why the grid starts at
            // lineHeight + 5.
            g.drawString(new StringBuffer().append(len).append(Settings2.russian ? " материал" : " material").append(w).toString(), screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);

            g.setColor(7829367);
            // Frames the grid area between the title row and the bottom button row, inset by 3
            // pixels on every side.
            g.drawRect(3, lineHeight + 3, screenWidth - 6, screenHeight - (lineHeight << 1) - 6);
            // Thumbnails are 50 pixels square on a 60 pixel pitch starting at x 5. On a 240 pixel
            // screen the cells start at 5, 65, 125 and 185, and a fifth would end at 295, past
            // 237, so four fit per row. That matches the (screenWidth - 8 + 10) / 60 column count
            // the arrow keys and taps use.
            int x = 5;
            int y = lineHeight + 5;
            for (int i = 0; i < len; i++) {
                Material tmpMaterial = (Material) (materials.elementAt(i));
                // Without a texture the cell is filled with the material color; with one, the
                // pixel array is drawn with a scan length equal to the image width, so rows are
                // read correctly even when the drawn area is cropped.
                if (tmpMaterial.pixels == null) {
                    g.setColor(tmpMaterial.color);
                    g.fillRect(x + 1, y + 1, 49, 49);
                } else {
                    // Images at least 49 pixels wide are cropped to their top-left 49 columns;
                    // narrower ones keep their width and are centred in the cell. In both cases
                    // the height is capped at 49. A 20 by 30 image is drawn at x + 15, y + 10.
                    if (tmpMaterial.width >= 49) {
                        g.drawRGB(tmpMaterial.pixels, 0, tmpMaterial.width,
                                  x + 1, y + 1, 49, tmpMaterial.height >= 49 ? 49 : tmpMaterial.height, false);
                    } else {
                        g.drawRGB(tmpMaterial.pixels, 0, tmpMaterial.width,
                                  x + (25 - tmpMaterial.width / 2), y + (25 - (tmpMaterial.height >= 49 ? 49 : tmpMaterial.height) / 2), tmpMaterial.width,
                                  tmpMaterial.height >= 49 ? 49 : tmpMaterial.height, false);
                    }
                }

                // The selected cell gets an extra inner frame, and the outer frame below keeps the
                // same highlight color; other cells get only the gray outer frame.
                if (selectedIndex == i) {
                    g.setColor(11141120);
                    g.drawRect(x + 1, y + 1, 48, 48);
                } else {
                    g.setColor(7829367);
                }
                g.drawRect(x, y, 50, 50);
                x += 60;
                // Wraps to a new row when the next cell would pass screenWidth - 3; the grid is
                // not clipped vertically, so long lists run past the bottom of the frame.
                if (x + 50 > screenWidth - 3) {
                    x = 5;
                    y += 60;
                }
            }

            // The menu is anchored three font heights above the bottom edge, one height per item.
            // It is as wide as the label measured here, and pointerPressed hit-tests mode 1
            // against that same width.
            if (mode == 1) {
                menu.paint(g, 0, screenHeight - menu.font.getHeight() * 3,
                        menu.font.stringWidth(Settings2.russian ? "Применить" : "Delete"), 100, 1);
            } else if (mode == 0) {
                // The left button reads Add on an empty list because the left soft key and a
                // left-corner tap add a material instead of opening the menu while the list is
                // empty.
                if (len == 0) drawLeftButton(g, Settings2.russian ? "Добавить" : "Add");
                else drawLeftButton(g, Settings2.russian ? "Опции" : "Options");
            }
            // Back on the right returns from the list to the editor and from the menu to the list,
            // as the right soft key does.
            drawRightButton(g, Settings2.russian ? "Назад" : "Back");
        } else if (mode == 2 || mode == 3) {
            // draw material color
            g.setColor(selectedMaterial.color);
            // Property sheet rows are stacked with a 3 pixel gap, so row k starts at 3 + k *
            // (lineHeight + 3): name, opacity, self, U/V scale, U/V offset, then the color and
            // texture swatches side by side, each 60 pixels square and 5 pixels from the centre
            // line.
            g.fillRect(screenWidth / 2 - 65, 18 + (lineHeight * 5), 60, 60);
            // draw texture
            if (selectedMaterial.pixels != null) {
                // Wide textures are cropped to 60 columns at the swatch's left edge. Narrower ones
                // are centred on screenWidth / 2 + 35, the middle of the swatch, and 48 + 5 *
                // lineHeight - 30 equals the swatch top.
                if (selectedMaterial.width >= 60) {
                    g.drawRGB(selectedMaterial.pixels, 0, selectedMaterial.width,
                              screenWidth / 2 + 5,
                              18 + (lineHeight * 5), 60,
                              selectedMaterial.height >= 60 ? 60 : selectedMaterial.height, false);
                } else {
                    g.drawRGB(selectedMaterial.pixels, 0, selectedMaterial.width,
                              (screenWidth / 2 + 35 - (selectedMaterial.width / 2)),
                              48 + (lineHeight * 5) - 30,
                              selectedMaterial.width,
                              selectedMaterial.height >= 60 ? 60 : selectedMaterial.height,
                              false);
                }
            } else {
                // With no texture the swatch shows a white square crossed by two diagonals, the
                // same placeholder the texture view uses.
                g.setColor(0xFFFFFF);
                g.fillRect(screenWidth / 2 + 5, 18 + (lineHeight * 5), 60, 60);
                g.setColor(0xFF0000);
                g.drawLine(screenWidth / 2 + 5, 18 + (lineHeight * 5),
                           screenWidth / 2 + 65, 78 + (lineHeight * 5));
                g.drawLine(screenWidth / 2 + 5, 78 + (lineHeight * 5),
                           screenWidth / 2 + 65, 18 + (lineHeight * 5));
            }

            // draw boxes
            g.setColor(12303291);
            // Value boxes behind the fields. Their rectangles match the highlight cases in the
            // switch below and the tap regions in pointerPressed, so moving a field means changing
            // all three places.
            g.fillRect(3, 3, screenWidth - 6, lineHeight);
            // Single-value boxes are three digits wide and centred; the scale and offset boxes are
            // four digits wide and sit left of the centre line for U and right of the "Vscl" or
            // "Voff" label for V.
            g.fillRect(screenWidth / 2 - Settings2.font.stringWidth("999") / 2, 6 + lineHeight, Settings2.font.stringWidth("999"), lineHeight);
            g.fillRect(screenWidth / 2 - Settings2.font.stringWidth("999") / 2, 9 + (lineHeight << 1), Settings2.font.stringWidth("999"), lineHeight);
            g.fillRect(screenWidth / 2 - Settings2.font.stringWidth("9999"), 12 + lineHeight * 3, Settings2.font.stringWidth("9999"), lineHeight);
            g.fillRect(screenWidth / 2 + Settings2.font.stringWidth("Vscl  "), 12 + lineHeight * 3, Settings2.font.stringWidth("9999"), lineHeight);
            g.fillRect(screenWidth / 2 - Settings2.font.stringWidth("9999"), 15 + (lineHeight << 2), Settings2.font.stringWidth("9999"), lineHeight);
            g.fillRect(screenWidth / 2 + Settings2.font.stringWidth("Voff  "), 15 + (lineHeight << 2), Settings2.font.stringWidth("9999"), lineHeight);
            // Check boxes are 20 pixels square, placed 20 pixels left of the centred label text,
            // 63 pixels below the swatch top and one line apart.
            g.fillRect(screenWidth / 2 - Settings2.font.stringWidth(Settings2.russian ? " двусторонний" : " double-sided") / 2 - 20, 18 + (lineHeight * 5) + 45 + 18, 20, 20);
            g.fillRect(screenWidth / 2 - Settings2.font.stringWidth(Settings2.russian ? " бесцветный" : " colorless") / 2 - 20, 18 + (lineHeight * 6) + 45 + 18, 20, 20);

            g.drawRect(screenWidth / 2 - 65, 18 + (lineHeight * 5), 60, 60);
            g.drawRect(screenWidth / 2 + 5, 18 + (lineHeight * 5), 60, 60);

            // A flag that is set shows a 12 pixel square 4 pixels inside its check box.
            if (selectedMaterial.mirrored) {
                g.setColor(5592405);
                g.fillRect((screenWidth / 2) - Settings2.font.stringWidth(Settings2.russian ? " двусторонний" : " double-sided") / 2 - 16, 18 + (lineHeight * 5) + 45 + 18 + 4, 12, 12);
            }
            if (selectedMaterial.colorless) {
                g.setColor(5592405);
                g.fillRect((screenWidth / 2) - Settings2.font.stringWidth(Settings2.russian ? " бесцветный" : " colorless") / 2 - 16, 18 + (lineHeight * 6) + 45 + 18 + 4, 12, 12);
            }

            // draw texts
            g.setColor(Settings2.textColor);
            g.setFont(Settings2.font);
            // The name is centred inside the full-width box on the top row.
            g.drawString(selectedMaterial.name, screenWidth / 2, 3, Graphics.HCENTER | Graphics.TOP);
            // Labels are right-aligned so each number ends at the right edge of its box. Opacity
            // shows alpha unchanged and self shows shininess times 100 as an integer, so 0.5 shows
            // as 50.
            g.drawString(new StringBuffer().append(Settings2.russian ? "непрозрачность  " : "opacity  ").append(selectedMaterial.alpha).toString(), screenWidth / 2 + Settings2.font.stringWidth("999") / 2 + 1, 6 + lineHeight, Graphics.TOP | Graphics.RIGHT);
            g.drawString(new StringBuffer().append("self  ").append(new Float(selectedMaterial.shininess * 100).intValue()).toString(), screenWidth / 2 + Settings2.font.stringWidth("999") / 2, 9 + (lineHeight << 1), Graphics.TOP | Graphics.RIGHT);
            // Scales and offsets are cut to one decimal by truncation toward zero: 1.27 shows as
            // 1.2 and -0.35 shows as -0.3. U values are right-aligned to the centre line and V
            // values left-aligned from it.
            g.drawString(new StringBuffer().append("Uscl   ").append(String.valueOf((int) (selectedMaterial.uScale * 10) / 10F)).toString(), screenWidth / 2, 12 + lineHeight * 3, Graphics.TOP | Graphics.RIGHT);
            g.drawString(new StringBuffer().append("Vscl  ").append(String.valueOf((int) (selectedMaterial.vScale * 10) / 10F)).toString(), screenWidth / 2, 12 + lineHeight * 3, Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer().append("Uoff   ").append(String.valueOf((int) (selectedMaterial.uOffset * 10) / 10F)).toString(), screenWidth / 2, 15 + (lineHeight << 2), Graphics.TOP | Graphics.RIGHT);
            g.drawString(new StringBuffer().append("Voff  ").append(String.valueOf((int) (selectedMaterial.vOffset * 10) / 10F)).toString(), screenWidth / 2, 15 + (lineHeight << 2), Graphics.TOP | Graphics.LEFT);
            g.drawString(Settings2.russian ? " двусторонний" : " double-sided", screenWidth / 2, 18 + (lineHeight * 5) + 45 + 18, Graphics.HCENTER | Graphics.TOP);
            g.drawString(Settings2.russian ? " бесцветный" : " colorless", screenWidth / 2, 18 + (lineHeight * 6) + 45 + 18 + 3, Graphics.HCENTER | Graphics.TOP);

            // draw editor box rect
            int cx = 0, cy = 0, cw = 0, ch = lineHeight;
            // propertyIndex 0 to 10 chooses the field the focus frame surrounds. The arrow keys,
            // FIRE and taps use the same numbering, and the default height is one text line, with
            // only the swatches and check boxes overriding it.
            switch (propertyIndex) {
                case 0: // name
                    cx = cy = 3;
                    cw = screenWidth - 6;
                    break;
                case 1: // opacity
                    cx = screenWidth / 2 - Settings2.font.stringWidth("999") / 2;
                    cy = 6 + lineHeight;
                    cw = Settings2.font.stringWidth("999");
                    break;
                case 2: // self
                    cx = screenWidth / 2 - Settings2.font.stringWidth("999") / 2;
                    cy = 9 + (lineHeight << 1);
                    cw = Settings2.font.stringWidth("999");
                    break;
                case 3: // uscl
                    cx = screenWidth / 2 - Settings2.font.stringWidth("9999");
                    cy = 12 + lineHeight * 3;
                    cw = Settings2.font.stringWidth("9999");
                    break;
                case 4: // vscl
                    cx = screenWidth / 2 + Settings2.font.stringWidth("Vscl  ");
                    cy = 12 + lineHeight * 3;
                    cw = Settings2.font.stringWidth("9999");
                    break;
                case 5: // uoff
                    cx = screenWidth / 2 - Settings2.font.stringWidth("9999");
                    cy = 15 + (lineHeight << 2);
                    cw = Settings2.font.stringWidth("9999");
                    break;
                case 6: // voff
                    cx = screenWidth / 2 + Settings2.font.stringWidth("Voff  ");
                    cy = 15 + (lineHeight << 2);
                    cw = Settings2.font.stringWidth("9999");
                    break;
                case 7: // color
                    cx = screenWidth / 2 - 65;
                    cy = 18 + (lineHeight * 5);
                    cw = 60;
                    ch = 60;
                    break;
                case 8: // texture
                    cx = screenWidth / 2 + 5;
                    cy = 18 + (lineHeight * 5);
                    cw = 60;
                    ch = 60;
                    break;
                case 9: // double-sided
                    cx = screenWidth / 2 - Settings2.font.stringWidth(Settings2.russian ? " двусторонний" : " double-sided") / 2 - 20;
                    cy = 18 + (lineHeight * 5) + 45 + 18;
                    cw = 20;
                    ch = 20;
                    break;
                case 10: // colorless
                    cx = screenWidth / 2 - Settings2.font.stringWidth(Settings2.russian ? " бесцветный" : " colorless") / 2 - 20;
                    cy = 18 + (lineHeight * 6) + 45 + 18;
                    cw = 20;
                    ch = 20;
                    break;
            }
            // The focus frame is drawn last among the sheet elements so it sits on top of the
            // value box.
            g.setColor(13421568);
            g.drawRect(cx, cy, cw, ch);
            // A second frame one pixel inside makes the focus frame two pixels thick.
            g.drawRect(cx + 1, cy + 1, cw - 2, ch - 2);

            drawRightButton(g, Settings2.russian ? "Назад" : "Back");

            if (mode == 3) {
                // draw color picker panel
                g.setColor(8947848);
                // Picker panel: 90 pixels wide, centred, starting at y 2 * lineHeight. The hue bar
                // and the 80 by 80 palette inside it start 40 pixels left of the centre.
                g.fillRect(screenWidth / 2 - 45, (lineHeight << 1), 90, 119);
                g.setColor(12303138);
                g.drawRect(screenWidth / 2 - 45, (lineHeight << 1), 90, 119);

                // draw hue selector
                sweepPosition = 0;
                // The sweep restarts at 0 each frame. Column i is colored with hue i * 4.5 taken
                // before the step, so the 80 columns cover 0 to 355.5.
                for (int i = 0; i < 80; i++) {
                    int[] rgb = ColorPickerCanvas.hsvToRgb((int) sweepPosition, 255, 255);
                    sweepPosition += hueStep;
                    // Columns whose stepped hue lies within 10 whole degrees of the current hue
                    // are drawn in inverted color. This inverted band is the only marker of the
                    // chosen hue on the bar.
                    if (Math.abs(Math.floor(hue) - Math.floor(sweepPosition)) <= 10) {
                        g.setColor(255 - rgb[0], 255 - rgb[1], 255 - rgb[2]);
                    } else {
                        g.setColor(rgb[0], rgb[1], rgb[2]);
                    }
                    // Each column is a vertical line from 2 * lineHeight + 6 to + 24, the band the
                    // tap and drag handlers treat as the hue bar.
                    g.drawLine(screenWidth / 2 - 40 + i, (lineHeight << 1) + 6, screenWidth / 2 - 40 + i, (lineHeight << 1) + 24);
                }

                // draw colour palette
                g.drawRGB(palettePixels, 0, 80, screenWidth / 2 - 40, (lineHeight << 1) + 39, 80, 80, false);

                // draw marker
                g.setColor(2236962);
                // The 20 pixel circle is offset by -10 on both axes, so its centre sits on palette
                // pixel (pickerX, pickerY): x = screenWidth / 2 - 40 + pickerX, y = 2 * lineHeight
                // + 39 + pickerY.
                g.drawArc(screenWidth / 2 - 50 + pickerX, (lineHeight << 1) + 29 + pickerY, 20, 20, 0, 360);
            }
        } else if (mode >= 4) { // draw texture map view
            // The texture view shows the whole image centred with alpha processing on, framed one
            // pixel outside its edges.
            if (selectedMaterial.pixels != null) {
                g.drawRGB(selectedMaterial.pixels, 0,
                          selectedMaterial.width,
                          screenWidth / 2 - selectedMaterial.width / 2,
                          screenHeight / 2 - selectedMaterial.height / 2,
                          selectedMaterial.width, selectedMaterial.height, true);
                g.setColor(0);
                g.drawRect(screenWidth / 2 - selectedMaterial.width / 2 - 1, screenHeight / 2 - selectedMaterial.height / 2 - 1,
                           selectedMaterial.width + 1, selectedMaterial.height + 1);
            } else {
                // no texture map
                g.setFont(Settings2.font);
                // Without a texture, a 100 pixel placeholder with a cross and a caption fills the
                // middle of the screen.
                g.setColor(0xFFFFFF);
                g.fillRect(screenWidth / 2 - 50, screenHeight / 2 - 50, 100, 100);
                g.setColor(0xFF0000);
                g.drawLine(screenWidth / 2 - 50, screenHeight / 2 - 50, screenWidth / 2 + 50, screenHeight / 2 + 50);
                g.drawLine(screenWidth / 2 + 50, screenHeight / 2 - 50, screenWidth / 2 - 50, screenHeight / 2 + 50);
                g.setColor(0);
                g.drawRect(screenWidth / 2 - 51, screenHeight / 2 - 51, 102, 102);

                g.drawString("no texture map", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            }

            // In the texture view Back is on the left, unlike the other screens, and the right
            // button opens or manages the texture.
            drawLeftButton(g, Settings2.russian ? "Назад" : "Back");
            // The right label follows what the right key does here: Add opens a map when there is
            // no texture, and Options opens the change/delete popup.
            if (selectedMaterial.pixels == null) drawRightButton(g, Settings2.russian ? "Добавить" : "Add");
            else drawRightButton(g, Settings2.russian ? "Опции" : "Options");

            // Two-row popup at the bottom right, as wide as the Delete label, with Change on the
            // upper row and Delete on the lower. The highlight row top is screenHeight -
            // lineHeight * (2 - deleteChoice), so choice 0 marks the upper row and 1 the lower.
            if (mode == 5) {
                g.setColor(Settings2.background);
                g.fillRect(screenWidth - Settings2.font.stringWidth(Settings2.russian ? "Удалить" : "Delete"), screenHeight - (lineHeight << 1),
                           Settings2.font.stringWidth(Settings2.russian ? "Удалить" : "Delete"), lineHeight << 1);
                g.setColor(0);
                g.drawRect(screenWidth - Settings2.font.stringWidth(Settings2.russian ? "Удалить" : "Delete"), screenHeight - (lineHeight << 1),
                           Settings2.font.stringWidth(Settings2.russian ? "Удалить" : "Delete"), lineHeight << 1);
                g.setColor(11184640);
                g.fillRect(screenWidth - Settings2.font.stringWidth(Settings2.russian ? "Удалить" : "Delete"), screenHeight - lineHeight * (2 - deleteChoice),
                           Settings2.font.stringWidth(Settings2.russian ? "Удалить" : "Delete"), lineHeight);
                g.setColor(Settings2.textColor);
                g.drawString(Settings2.russian ? "Сменить" : "Change", screenWidth, screenHeight - lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(Settings2.russian ? "Удалить" : "Delete", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        // Asks for the next frame from inside paint, so the canvas redraws continuously. No input
        // handler calls repaint; they only change fields that the next frame shows.
        repaint();
    }

    /**
     * Fills the palette for one hue. Each column to the right lowers saturation and each row down
     * lowers value by 255 / 80, so the top-left pixel has full saturation and value and the
     * bottom-right has value about 3. The array is allocated only when missing, so hue changes
     * reuse it and it is recreated after an applied color clears it.
     */
    private void buildPalette(float hue) {
        if (palettePixels == null) {
            palettePixels = new int[80 * 80];
        }

        float v = 255;
        for (int y = 0; y < 80; y++) {
            float s = 255;
            for (int x = 0; x < 80; x++) {
                int rgb[] = ColorPickerCanvas.hsvToRgb((int) hue, (int) s, (int) v);
                // Packed as 0xRRGGBB with a zero alpha byte, which works because paint draws the
                // palette with alpha processing off.
                palettePixels[y * 80 + x] = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
                s -= 255 / 80F;
            }
            v -= 255 / 80F;
        }
    }

    /**
     * Draws a bottom-left button as wide as the label plus 5 pixels. In key layout it is one line
     * tall; in touch layout it is 40 pixels tall, the band the tap handlers treat as the button
     * row, although taps use the left quarter of the screen rather than the drawn width.
     */
    private void drawLeftButton(Graphics g, String s) {
        if (!Settings2.touchLayout) {
            g.setColor(8947967);
            g.fillRoundRect(0, screenHeight - lineHeight + 1, g.getFont().stringWidth(s) + 5, lineHeight - 1, 10, 10);

            g.setColor(0);
            g.drawRoundRect(0, screenHeight - lineHeight + 1, g.getFont().stringWidth(s) + 5, lineHeight - 2, 10, 10);

            g.setColor(5592405);
            // The label is drawn twice, first in gray one pixel up and left, as a shadow under the
            // final text.
            g.drawString(s, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);

            g.setColor(Settings2.textColor);
            g.drawString(s, 3, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.setColor(8947967);
            g.fillRoundRect(0, screenHeight - 40, g.getFont().stringWidth(s) + 5, 39, 15, 15);

            g.setColor(0);
            g.drawRoundRect(0, screenHeight - 40, g.getFont().stringWidth(s) + 5, 38, 15, 15);
            g.setColor(5592405);
            // screenHeight + lineHeight / 2 - 20 is the bottom edge for text centred in the 40
            // pixel box, whose middle is at screenHeight - 20.
            g.drawString(s, 2, screenHeight + (lineHeight / 2) - 20, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(Settings2.textColor);
            g.drawString(s, 3, screenHeight + (lineHeight / 2) - 19, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Mirror of drawLeftButton anchored to the right edge; the outline is one pixel narrower than
     * the fill, and taps use the right quarter of the screen.
     */
    private void drawRightButton(Graphics g, String s) {
        if (!Settings2.touchLayout) {
            g.setColor(8947967);
            g.fillRoundRect(screenWidth - g.getFont().stringWidth(s) - 5, screenHeight - lineHeight + 1, g.getFont().stringWidth(s) + 5, lineHeight - 1, 10, 10);

            g.setColor(0);
            g.drawRoundRect(screenWidth - g.getFont().stringWidth(s) - 5, screenHeight - lineHeight + 1, g.getFont().stringWidth(s) + 4, lineHeight - 2, 10, 10);
            g.setColor(5592405);
            g.drawString(s, screenWidth - 4, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(Settings2.textColor);
            g.drawString(s, screenWidth - 3, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.setColor(8947967);
            g.fillRoundRect(screenWidth - g.getFont().stringWidth(s) - 5, screenHeight - 40, g.getFont().stringWidth(s) + 5, 39, 15, 15);

            g.setColor(0);
            g.drawRoundRect(screenWidth - g.getFont().stringWidth(s) - 5, screenHeight - 40, g.getFont().stringWidth(s) + 4, 38, 15, 15);
            g.setColor(5592405);
            g.drawString(s, screenWidth - 4, screenHeight + (lineHeight / 2) - 20, Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(Settings2.textColor);
            g.drawString(s, screenWidth - 3, screenHeight + (lineHeight / 2) - 19, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Handles a key press in three stages: soft keys first, by name and then by a list of raw
     * codes; then the game action for arrows and FIRE; then number keys, with 4 and 6 changing
     * values and 1 and 3 changing hue. A soft key matched by name returns at once, while one
     * matched by code falls through to the later stages.
     */
    protected final void keyPressed(int i) {
        // getKeyName throws for codes it does not know. The name then stays "null", which matches
        // no soft-key name, so such keys go on to the raw-code switch.
        String keyName = "null";
        try {
            keyName = getKeyName(i).toLowerCase();
        } catch (IllegalArgumentException e) {}
        if ("soft1".equals(keyName) || "soft 1".equals(keyName) || "soft_1".equals(keyName) || "softkey 1".equals(keyName) || "sk2(left)".equals(keyName) || keyName.startsWith("left soft")) {
            // With an empty list the left soft key adds a first material and selects it, whatever
            // the current mode.
            if (materials.isEmpty()) {
                materials.addElement(new Material());
                selectedIndex = 0;
                return;
            }
            // The left soft key opens the menu from the list and runs the highlighted item from
            // the menu.
            if (mode == 0) {
                mode = 1;
                return;
            }
            if (mode == 1) {
                applyMenuAction();
                return;
            }
            if (mode == 3) { // leave color picker without applying
                mode = 2;
                return;
            }
            if (mode == 4) {
                mode = 2;
                return;
            }
            // From the change/delete popup, the left soft key closes it back to the texture view.
            if (mode == 5) {
                mode = 4;
                return;
            }
            return;
        } else if ("soft2".equals(keyName) || "soft 2".equals(keyName) || "soft_2".equals(keyName) || "softkey 4".equals(keyName) || "sk1(right)".equals(keyName) || keyName.startsWith("right soft")) {
            // The right soft key steps back one level: menu and properties return to the list, and
            // the list returns to the editor.
            if (mode == 1) {
                mode = 0;
                return;
            }
            if (mode == 0) {
                Main.main.toEditor();
                return;
            }
            if (mode == 2) {
                mode = 0;
                return;
            }
            if (mode == 3) { // apply picked color
                mode = 2;
                // Applies the color under the marker. The arrow, repeat and tap handlers keep
                // pickerX and pickerY within 0 to 79, so the index stays inside the 6400-entry
                // palette. Clearing the palette afterwards frees it until the picker is opened
                // again.
                selectedMaterial.color = palettePixels[pickerY * 80 + pickerX];
                palettePixels = null;
                return;
            }
            if (mode == 4) {
                // With no texture the key goes straight to loading one; otherwise it opens the
                // change/delete popup.
                if (selectedMaterial.pixels == null) Main.main.toOpenMap();
                else mode = 5;
                return;
            }
            if (mode == 5) {
                // deleteChoice 0 replaces the texture by opening a map, and 1 removes it.
                if (deleteChoice == 0) Main.main.toOpenMap();
                else if (deleteChoice == 1) clearTexture();
                return;
            }
            return;
        } else {
            // Fallback for devices whose soft keys have no matching name: the same actions keyed
            // on raw codes. Unlike the named branch, these cases break rather than return, so the
            // game-action switch below still runs.
            switch (i) {
                // left soft key codes
                case -202:
                case -21:
                case -6:
                case 21:
                case 105:
                case 113:
                case 57345:
                    // Same behaviour as the named left soft key above; both lists must stay in
                    // step.
                    if (materials.isEmpty()) {
                        materials.addElement(new Material());
                        selectedIndex = 0;
                        break;
                    }
                    if (mode == 0) {
                        mode = 1;
                        break;
                    }
                    if (mode == 1) {
                        applyMenuAction();
                        break;
                    }
                    if (mode == 3) { // leave color picker without applying
                        mode = 2;
                        break;
                    }
                    if (mode == 4) {
                        mode = 2;
                        break;
                    }
                    if (mode == 5) {
                        mode = 4;
                        break;
                    }
                    break;
                // right soft key codes
                case -203:
                case -22:
                case -7:
                case 22:
                case 106:
                case 112:
                // Same behaviour as the named right soft key above.
                case 57346:
                    if (mode == 1) {
                        mode = 0;
                        break;
                    }
                    if (mode == 0) {
                        Main.main.toEditor();
                        break;
                    }
                    if (mode == 2) {
                        mode = 0;
                        break;
                    }
                    if (mode == 3) { // apply picked color
                        mode = 2;
                        selectedMaterial.color = palettePixels[pickerY * 80 + pickerX];
                        palettePixels = null;
                        break;
                    }
                    if (mode == 4) {
                        if (selectedMaterial.pixels == null) Main.main.toOpenMap();
                        else mode = 5;
                        break;
                    }
                    if (mode == 5) {
                        if (deleteChoice == 0) Main.main.toOpenMap();
                        else if (deleteChoice == 1) clearTexture();
                        break;
                    }
                    break;
            }
        }

        // Arrows and FIRE act through game actions, so keypad and joystick navigation both reach
        // them.
        switch (this.getGameAction(i)) {
            case Canvas.UP:
                if (mode == 0) {
                    // Moves one row up by subtracting the column count. Going above the first row
                    // wraps to the last material rather than to the same column; for example,
                    // index 2 with four columns becomes size - 1.
                    int width = (screenWidth - 8 + 10) / 60;
                    selectedIndex -= width;
                    if (selectedIndex < 0) selectedIndex = materials.size() - 1;
                } else if (mode == 1) {
                    menu.moveUp();
                } else if (mode == 2) {
                    // Up follows the sheet layout: 1 to 0, 2 to 1, 3 to 2, 4 to 2, 5 to 3, 6 to 3,
                    // 7 to 5, 8 to 5, 9 to 8, 10 to 9. The name field at 0 stays put.
                    if (propertyIndex > 0) {
                        if (propertyIndex < 4 || propertyIndex == 9 || propertyIndex == 10) propertyIndex--;
                        else if (propertyIndex == 4 || propertyIndex == 5 || propertyIndex == 7) propertyIndex -= 2;
                        else propertyIndex -= 3;
                    }
                } else if (mode == 3) {
                    // The palette marker steps by 2; from 1 it does not move up, so pickerY never
                    // goes below 0.
                    if (pickerY > 1) pickerY -= 2;
                } else if (mode == 5) {
                    // The two popup rows wrap around in both directions.
                    deleteChoice--;
                    if (deleteChoice < 0) deleteChoice = 1;
                }
                break;
            case Canvas.LEFT:
                if (mode == 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) selectedIndex = materials.size() - 1;
                } else if (mode == 2) {
                    // Number keys 1 to 9 are ignored here because 4 and 6 may also report LEFT and
                    // RIGHT as game actions, and those keys adjust the focused value further down.
                    if ((i < KEY_NUM1 || i > KEY_NUM9)) {
                        if (propertyIndex > 0) propertyIndex--;
                    }
                } else if (mode == 3) {
                    if (pickerX > 1) pickerX -= 2;
                }
                break;
            case Canvas.RIGHT:
                if (mode == 0) {
                    selectedIndex++;
                    if (selectedIndex >= materials.size()) selectedIndex = 0;
                } else if (mode == 2) {
                    if ((i < KEY_NUM1 || i > KEY_NUM9)) {
                        // The focus walks through all 11 fields in index order, stopping at 10
                        // rather than wrapping.
                        if (propertyIndex < 10) propertyIndex++;
                    }
                } else if (mode == 3) {
                    // Marker stops at 78 or 79 depending on parity, never past 79.
                    if (pickerX < 78) pickerX += 2;
                }
                break;
            case Canvas.DOWN:
                if (mode == 0) {
                    // Moves one row down. Going past the last material wraps to index 0, not to
                    // the same column.
                    int width = (screenWidth - 8 + 10) / 60;
                    selectedIndex += width;
                    if (selectedIndex >= materials.size()) selectedIndex = 0;
                } else if (mode == 1) {
                    menu.moveDown();
                } else if (mode == 2) {
                    if (propertyIndex < 10) {
                        // Down goes from 3 to 5 and from 5 to 7, skipping the right-hand field of
                        // each pair. Every other index moves to the next one, so 4 goes to 5 and 6
                        // to 7.
                        if (propertyIndex == 3 || propertyIndex == 5) propertyIndex += 2;
                        else propertyIndex++;
                    }
                } else if (mode == 3) {
                    if (pickerY < 78) pickerY += 2;
                } else if (mode == 5) {
                    deleteChoice++;
                    if (deleteChoice > 1) deleteChoice = 0;
                }
                break;
            case Canvas.FIRE:
                if (mode == 1) {
                    applyMenuAction();
                } else if (mode == 0) {
                    if (!materials.isEmpty()) {
                        mode = 2;
                        // selectedMaterial is assigned here and on the second tap in
                        // pointerPressed. The sheet, picker and texture screens all edit whichever
                        // material was opened here.
                        selectedMaterial = (Material)(materials.elementAt(selectedIndex));
                    }
                } else if (mode == 2) {
                    if (propertyIndex == 0) {
                        editMaterialName();
                    } else if (propertyIndex == 7) {
                        mode = 3;
                        // Seeds the picker from the current color: hue comes from the HSV
                        // conversion, and saturation and value are scaled by 79 / 255 onto marker
                        // positions, so 255 maps to 79. The palette is then built for that hue.
                        float hsv[] = ColorPickerCanvas.rgbToHsv(selectedMaterial.color >> 16 & 0xFF, selectedMaterial.color >> 8 & 0xFF, selectedMaterial.color & 0xFF);
                        hue = hsv[0];
                        pickerX = (int) (hsv[1] * 79.0F / 255.0F);
                        pickerY = (int) (hsv[2] * 79.0F / 255.0F);
                        buildPalette(hue);
                    } else if (propertyIndex == 8) {
                        // The texture field opens the full texture view; its own handlers return
                        // to the sheet.
                        mode = 4;
                    } else if (propertyIndex == 9) {
                        // The check-box fields toggle on each FIRE press, with no separate
                        // confirm.
                        selectedMaterial.mirrored = !selectedMaterial.mirrored;
                    } else if (propertyIndex == 10) {
                        selectedMaterial.colorless = !selectedMaterial.colorless;
                    }
                } else if (mode == 5) {
                    if (deleteChoice == 0) {
                        Main.main.toOpenMap();
                    } else {
                        clearTexture();
                    }
                }
                break;
            default:
                break;
        }

        // Keys 4 and 6 nudge the focused value down or up: opacity by 5 within 0 to 255, self by
        // 0.05 within 0 to 1, scales by 0.05 and offsets by 0.1 with no bounds. The clamps run
        // after the step, so opacity 253 plus 5 becomes 255.
        if (mode == 2) {
            if (i == KEY_NUM4 || i == KEY_NUM6) {
                int modifier = i == KEY_NUM4 ? -1 : 1;
                switch (propertyIndex) {
                    case 1:
                        if (selectedMaterial.alpha <= 255 && selectedMaterial.alpha >= 0) selectedMaterial.alpha += 5 * modifier;
                        if (selectedMaterial.alpha < 0) selectedMaterial.alpha = 0;
                        if (selectedMaterial.alpha > 255) selectedMaterial.alpha = 255;
                        break;
                    case 2:
                        if (selectedMaterial.shininess >= 0 && selectedMaterial.shininess <= 1) selectedMaterial.shininess += 0.05F * modifier;
                        if (selectedMaterial.shininess < 0) selectedMaterial.shininess = 0;
                        if (selectedMaterial.shininess > 1) selectedMaterial.shininess = 1;
                        break;
                    case 3:
                        selectedMaterial.uScale += 0.05F * modifier;
                        break;
                    case 4:
                        selectedMaterial.vScale += 0.05F * modifier;
                        break;
                    case 5:
                        selectedMaterial.uOffset += 0.1F * modifier;
                        break;
                    case 6:
                        selectedMaterial.vOffset += 0.1F * modifier;
                        break;
                }
            }
        }

        // Keys 1 and 3 rotate the hue by 5 degrees and rebuild the palette. Below 0 the hue jumps
        // to 360, not 355, and the next step up from 360 gives 365, which wraps to 0.
        if (mode == 3) {
            if (i == KEY_NUM1) {
                hue -= 5;
                if (hue < 0) hue = 360;
                buildPalette(hue);
            }
            if (i == KEY_NUM3) {
                hue += 5;
                if (hue >= 360) hue = 0;
                buildPalette(hue);
            }
        }
    }

    /**
     * Drops the texture pixels and returns to the texture view, which then shows the placeholder
     * and labels the right button Add.
     */
    private void clearTexture() {
        selectedMaterial.pixels = null;
        mode = 4;
    }

    /**
     * Hands the image to the material being edited. It needs selectedMaterial to be set, which
     * this class does when a material is opened from the list.
     */
    public final void setTexture(Image img) {
        selectedMaterial.loadImage(img);
    }

    /**
     * Held keys repeat only the continuous adjustments. The picker marker moves 5 pixels per
     * repeat, kept within 0 to 79, and hue and the mode 2 values step as in keyPressed. Navigation
     * and soft keys do not repeat.
     */
    protected final void keyRepeated(int i) {
        if (mode == 3) {
            int data = getGameAction(i);
            if (data == Canvas.LEFT) {
                // A step of 5 from above 4 reaches at least 0, and one from below 75 reaches at
                // most 79, so the palette index stays in range.
                if (pickerX > 4) pickerX -= 5;
            }
            if (data == Canvas.RIGHT) {
                if (pickerX < 75) pickerX += 5;
            }
            if (data == Canvas.UP) {
                if (pickerY > 4) pickerY -= 5;
            }
            if (data == Canvas.DOWN) {
                if (pickerY < 75) pickerY += 5;
            }

            if (i == KEY_NUM1) {
                hue -= 5;
                if (hue < 0) hue = 360;
                buildPalette(hue);
            }
            if (i == KEY_NUM3) {
                hue += 5;
                if (hue >= 360) hue = 0;
                buildPalette(hue);
            }
        }

        // Same value steps as keyPressed, so holding 4 or 6 keeps adjusting; the two copies must
        // change together.
        if (mode == 2) {
            if (i == KEY_NUM4 || i == KEY_NUM6) {
                int modifier = i == KEY_NUM4 ? -1 : 1;
                switch (propertyIndex) {
                    case 1:
                        if (selectedMaterial.alpha <= 255 && selectedMaterial.alpha >= 0) selectedMaterial.alpha += 5 * modifier;
                        if (selectedMaterial.alpha < 0) selectedMaterial.alpha = 0;
                        if (selectedMaterial.alpha > 255) selectedMaterial.alpha = 255;
                        break;
                    case 2:
                        if (selectedMaterial.shininess >= 0 && selectedMaterial.shininess <= 1) selectedMaterial.shininess += 0.05F * modifier;
                        if (selectedMaterial.shininess < 0) selectedMaterial.shininess = 0;
                        if (selectedMaterial.shininess > 1) selectedMaterial.shininess = 1;
                        break;
                    case 3:
                        selectedMaterial.uScale += 0.05F * modifier;
                        break;
                    case 4:
                        selectedMaterial.vScale += 0.05F * modifier;
                        break;
                    case 5:
                        selectedMaterial.uOffset += 0.1F * modifier;
                        break;
                    case 6:
                        selectedMaterial.vOffset += 0.1F * modifier;
                        break;
                }
            }
        }
    }

    /**
     * Runs the highlighted menu item and returns to the list in every case, including after Apply
     * has switched the display to the editor.
     */
    private void applyMenuAction() {
        switch (menu.selectedIndex) {
            case 0: // add
                // Adding appends to the end and leaves selectedIndex where it was.
                materials.addElement(new Material());
                break;
            case 1: // apply
                if (!materials.isEmpty()) {
                    // Apply depends on the editor tab. On tab 0 each MeshGroup in the object
                    // selection gets the material and other entries are skipped; on tab 1 each
                    // selected face gets it. The editor is shown only when the list is not empty.
                    if (MeshEditor.curTab == 0 && EditorCanvas.selection != null) {
                        for (int j = 0; j < EditorCanvas.selection.size(); j++) {
                            if (EditorCanvas.selection.elementAt(j) instanceof MeshGroup) ((MeshGroup) (EditorCanvas.selection.elementAt(j))).setMaterial((Material) materials.elementAt(selectedIndex));
                        }
                    } else if (MeshEditor.curTab == 1 &&
                               EditorCanvas.faceSelection != null) {
                        for (int j = 0; j < EditorCanvas.faceSelection.size(); j++) {
                            ((Triangle) (EditorCanvas.faceSelection.elementAt(j))).material = (Material) materials.elementAt(selectedIndex);
                        }
                    }
                    Main.main.toEditor();
                }
                break;
            case 2: // remove
                if (!materials.isEmpty()) {
                    // After removal the selection moves to the previous entry, wrapping to the
                    // last. For example, removing index 0 of three leaves index 1. Removing the
                    // only material leaves selectedIndex at -1 until an add on the empty list sets
                    // it to 0.
                    materials.removeElementAt(selectedIndex);
                    selectedIndex--;
                    if (selectedIndex < 0) selectedIndex = materials.size() - 1;
                }
                break;
        }
        mode = 0;
    }

    /**
     * Taps mirror the keys for each mode. The bottom 40 pixels of the left and right quarters of
     * the screen act as the left and right buttons, whatever width the drawn buttons have.
     */
    protected final void pointerPressed(int x, int y) {
        if (mode == 0) {
            // The left corner adds a first material on an empty list and otherwise opens the menu,
            // like the left soft key.
            if (y >= screenHeight - 40 && x <= screenWidth / 4) { // "options"
                if (materials.isEmpty()) {
                    materials.addElement(new Material());
                    selectedIndex = 0;
                    return;
                }
                mode = 1;
                return;
            }
            if (y >= screenHeight - 40 && x >= screenWidth - screenWidth / 4) { // "back"
                Main.main.toEditor();
                return;
            }
            // Tap to index: column (x - 5) / 60 plus the per-row count times row (y - lineHeight -
            // 5) / 60. On a 240 pixel screen with lineHeight 16, a tap at (130, 90) gives column
            // 2, row 1, index 6. The first tap selects a cell and a second tap on the same cell
            // opens its properties.
            int thumbColumnSize = (screenWidth - 8 + 10) / 60;
            int id = (x - 5) / 60 +
                     thumbColumnSize * ((y - lineHeight - 5) / 60);
            if (id >= 0 && id < materials.size()) {
                if (id != selectedIndex) {
                    selectedIndex = id;
                    return;
                }
                mode = 2;
                selectedMaterial = (Material) materials.elementAt(selectedIndex);
            }
            return;
        } else if (mode == 1) {
            if (x <= Settings2.font.stringWidth(Settings2.russian ? "Применить" : "Delete")) {
                // Menu rows are counted up from the bottom edge in units of menu.itemHeight, so
                // the lowest row is index 2 (Delete) and the row two above it is 0. Tapping the
                // highlighted row runs it; any other row is only highlighted.
                int index = (2 - ((screenHeight - y) / menu.itemHeight));
                if (index >= 0 && index < 3) {
                    if (menu.selectedIndex == index) {
                        applyMenuAction();
                    } else {
                        menu.selectedIndex = index;
                    }
                }
            }
            // Checked even after a menu action has already set mode 0, so a tap there just keeps
            // the list.
            if (y >= screenHeight - 40 &&
                    x >= screenWidth - screenWidth / 4) { // "back"
                mode = 0;
            }
        } else if (mode == 2) {
            if (y >= screenHeight - 40 &&
                    x >= screenWidth - screenWidth / 4) { // "back"
                mode = 0;
            } else if (y >= 3 && x >= 3 &&
                       x <= screenWidth - 6 && y <= 3 + lineHeight) {
                // Fields are tested top to bottom with the rectangles paint draws. Tapping the
                // name opens the text editor at once; the value fields only take focus, ready for
                // dragging.
                propertyIndex = 0;
                editMaterialName();
            } else if (y >= 6 + lineHeight && x >= screenWidth / 2 - Settings2.font.stringWidth("999") / 2 &&
                       x <= screenWidth / 2 + Settings2.font.stringWidth("999") / 2 &&
                       y <= 6 + (lineHeight << 1)) {
                propertyIndex = 1;
            } else if (y >= 9 + (lineHeight << 1) && x >= screenWidth / 2 - Settings2.font.stringWidth("999") / 2 &&
                       x <= screenWidth / 2 + Settings2.font.stringWidth("999") / 2 &&
                       y <= 9 + (lineHeight * 3)) {
                propertyIndex = 2;
            } else if (y >= 12 + lineHeight * 3 && x >= screenWidth / 2 - Settings2.font.stringWidth("9999") &&
                       x <= screenWidth / 2 && y <= 12 + (lineHeight << 2)) {
                propertyIndex = 3;
            } else if (y >= 12 + lineHeight * 3 && x >= screenWidth / 2 + Settings2.font.stringWidth("Vscl  ") &&
                       x <= screenWidth / 2 + Settings2.font.stringWidth("Vscl  9999") &&
                       y <= 12 + (lineHeight << 2)) {
                // The right edge is the width of "Vscl  9999", so this region ends where the
                // four-digit box drawn after the label ends.
                propertyIndex = 4;
            } else if (y >= 15 + (lineHeight << 2) && x >= screenWidth / 2 - Settings2.font.stringWidth("9999") &&
                       x <= screenWidth / 2 && y <= 15 + (lineHeight * 5)) {
                propertyIndex = 5;
            } else if (y >= 15 + (lineHeight << 2) && x >= screenWidth / 2 + Settings2.font.stringWidth("Voff  ") &&
                       x <= screenWidth / 2 + Settings2.font.stringWidth("Voff  9999") &&
                       y <= 15 + (lineHeight * 5)) {
                propertyIndex = 6;
            } else if (y >= 18 + (lineHeight * 5) && x >= screenWidth / 2 - 65 &&
                       x <= screenWidth / 2 - 5 && y <= 18 + (lineHeight * 5) + 60) {
                // Same picker setup as FIRE on the color field.
                propertyIndex = 7;
                mode = 3;
                float rgb[] = new float[]{selectedMaterial.color >> 16 & 0xFF, selectedMaterial.color >> 8 & 0xFF, selectedMaterial.color & 0xFF};
                float[] hsv = ColorPickerCanvas.rgbToHsv(rgb[0], rgb[1], rgb[2]);
                hue = hsv[0];
                pickerX = (int) (hsv[1] * 79.0F / 255.0F);
                pickerY = (int) (hsv[2] * 79.0F / 255.0F);
                buildPalette(hue);
            } else if (y >= 18 + (lineHeight * 5) && x >= screenWidth / 2 + 5 &&
                       x <= screenWidth / 2 + 65 && y <= 18 + (lineHeight * 5) + 60) {
                propertyIndex = 8;
                mode = 4;
            } else if (y >= 18 + (lineHeight * 5) + 45 + 18 && x >= screenWidth / 2 - Settings2.font.stringWidth(Settings2.russian ? " двусторонний" : " double-sided") / 2 - 20 &&
                       x <= screenWidth / 2 - Settings2.font.stringWidth(Settings2.russian ? " двусторонний" : " double-sided") / 2 && y <= 18 + (lineHeight * 5) + 45 + 20 + 18) {
                // The check-box regions reach 2 pixels below the drawn box, and a tap toggles the
                // flag immediately.
                propertyIndex = 9;
                selectedMaterial.mirrored = !selectedMaterial.mirrored;
            } else if (y >= 18 + (lineHeight * 6) + 45 + 18 && x >= screenWidth / 2 - Settings2.font.stringWidth(Settings2.russian ? " бесцветный" : " colorless") / 2 - 20 &&
                       x <= screenWidth / 2 - Settings2.font.stringWidth(Settings2.russian ? " бесцветный" : " colorless") / 2 && y <= 18 + (lineHeight * 6) + 45 + 20 + 18) {
                propertyIndex = 10;
                selectedMaterial.colorless = !selectedMaterial.colorless;
            }
            // Anchor for pointerDragged, which turns horizontal movement since this point into
            // value changes.
            lastPointerX = x;
        } else if (mode == 3) { // color picker
            if (y >= screenHeight - 40 &&
                    x >= screenWidth - screenWidth / 4) { // "back"
                // The back area in the picker applies the color, like the right soft key; only the
                // left soft key leaves without applying.
                mode = 2;
                selectedMaterial.color = palettePixels[pickerY * 80 + pickerX];
                palettePixels = null;
                return;
            }
            if (x >= screenWidth / 2 - 40 && x < screenWidth / 2 + 40) {
                if (y >= (3 + 3) + lineHeight * 2 && y <= 3 + 3 + lineHeight * 2 + 18) { // hue selector
                    // Hue from the column: (x - left) * 360 / 80 in integer arithmetic, so column
                    // 0 gives 0, column 40 gives 180 and column 79 gives 355.
                    hue = (x - (screenWidth / 2 - 40)) * 360 / 80;
                    if (hue >= 360) hue = 0;
                    if (hue < 0) hue = 360;
                    buildPalette(hue);
                    return;
                }
                if (y >= (lineHeight << 1) + 39 && y < (lineHeight << 1) + 119) {
                    // A palette tap puts the marker on the tapped pixel; the half-open ranges on
                    // both axes keep the coordinates within 0 to 79.
                    pickerX = x - (screenWidth / 2 - 40);
                    pickerY = y - (lineHeight << 1) - 39;
                }
            }
        } else if (mode == 4) { // texture map view
            // Right corner: Add opens a map when there is no texture; otherwise it opens the
            // popup, matching the right soft key.
            if (y >= screenHeight - 40 && x >= screenWidth - screenWidth / 4) { // "add" / "options"
                if (selectedMaterial.pixels == null) Main.main.toOpenMap();
                else mode = 5;
                return;
            }
            if (y >= screenHeight - 40 && x <= screenWidth / 4 && mode == 4) { // "back"
                mode = 2;
                return;
            }
        } else if (mode == 5) { // texture options popup
            // Inside the popup column, the bottom line deletes at once and the line above opens a
            // map to replace the texture. Taps higher in that column do nothing.
            if (x >= screenWidth - Settings2.font.stringWidth(Settings2.russian ? "Удалить" : "Delete")) {
                if (y >= screenHeight - lineHeight) {
                    deleteChoice = 1;
                    clearTexture();
                    return;
                } else if (y >= screenHeight - (lineHeight << 1)) {
                    deleteChoice = 0;
                    Main.main.toOpenMap();
                    return;
                }
            } else if (y >= screenHeight - 40 && x <= screenWidth / 4) { // "back"
                mode = 4;
                return;
            }
        }
    }

    /**
     * Dragging horizontally changes the focused value by the movement since the last press or
     * drag: opacity by 1 per pixel, self by 0.01, scales by 0.05 and offsets by 0.1. From opacity
     * 100, a 20 pixel drag to the right gives 120, and the same clamps as the keys apply.
     */
    protected final void pointerDragged(int x, int y) {
        if (mode == 2) {
            switch (propertyIndex) {
                case 1:
                    if (selectedMaterial.alpha <= 255 && selectedMaterial.alpha >= 0) selectedMaterial.alpha += x - lastPointerX;
                    if (selectedMaterial.alpha < 0) selectedMaterial.alpha = 0;
                    if (selectedMaterial.alpha > 255) selectedMaterial.alpha = 255;
                    break;
                case 2:
                    if (selectedMaterial.shininess >= 0 && selectedMaterial.shininess <= 1) selectedMaterial.shininess += (x - lastPointerX) / 100F;
                    if (selectedMaterial.shininess < 0) selectedMaterial.shininess = 0;
                    if (selectedMaterial.shininess > 1) selectedMaterial.shininess = 1;
                    break;
                case 3:
                    selectedMaterial.uScale += (x - lastPointerX) * 0.05F;
                    break;
                case 4:
                    selectedMaterial.vScale += (x - lastPointerX) * 0.05F;
                    break;
                case 5:
                    selectedMaterial.uOffset += (x - lastPointerX) * 0.1F;
                    break;
                case 6:
                    selectedMaterial.vOffset += (x - lastPointerX) * 0.1F;
                    break;
            }

            // Updated on each drag event so every step adds only the new movement, not the total
            // since the press.
            lastPointerX = x;
        } else if (mode == 3) {
            // In the picker, dragging scrubs the hue bar or moves the marker with the same rules
            // as a tap, rebuilding the palette on each hue change.
            if (x >= screenWidth / 2 - 40 && x < screenWidth / 2 + 40) {
                if (y >= (3 + 3) + lineHeight * 2 && y <= 3 + 3 + lineHeight * 2 + 18) { // hue selector
                    hue = (x - (screenWidth / 2 - 40)) * 360 / 80;
                    if (hue >= 360) hue = 0;
                    if (hue < 0) hue = 360;
                    buildPalette(hue);
                    return;
                }
                if (y >= (lineHeight << 1) + 39 && y < (lineHeight << 1) + 119) {
                    pickerX = x - (screenWidth / 2 - 40);
                    pickerY = y - (lineHeight << 1) - 39;
                }
            }
        }
    }

    /**
     * Replaces this canvas with a text box prefilled with the current name, allowing up to 1000
     * characters of any text and offering a single OK command. TextBoxListener receives that
     * command along with this canvas and the box.
     */
    private void editMaterialName() {
        TextBox nameTextBox = new TextBox(Settings2.russian ? "Имя материала" : "Material name", selectedMaterial.name, 1000, TextField.ANY);
        nameTextBox.addCommand(new Command("Ok", Command.OK, 1));
        nameTextBox.setCommandListener(new TextBoxListener(this, nameTextBox));
        Main.main.display.setCurrent(nameTextBox);
    }

    /**
     * Display size cached at construction; every layout rectangle derives from these two values.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Index into materials of the highlighted cell; it is -1 after the last material is deleted.
     */
    private int selectedIndex;
    // 0 - list, 1 - menu, 2 - properties, 3 - color picker, 4 - texture map, 5 - texture options
    private int mode;
    /**
     * Focused field on the sheet, from 0 (name) to 10 (colorless), in the order of the focus
     * switch in paint.
     */
    private int propertyIndex;
    /**
     * Height of one text row; field initialisers run before the constructor body, so it is ready
     * for the layout code.
     */
    private int lineHeight = Settings2.font.getHeight();
    /**
     * x position of the last press or drag in the properties view.
     */
    private int lastPointerX;
    /**
     * Marker column inside the 80 by 80 palette, 0 to 79.
     */
    private int pickerX;
    /**
     * Marker row inside the palette, 0 to 79.
     */
    private int pickerY;
    private int deleteChoice; // 0 - change, 1 - delete
    private float hueStep;
    /**
     * Running hue while the hue bar is drawn; reset at the start of each frame.
     */
    private float sweepPosition;
    /**
     * Drives buildPalette and the inverted band on the hue bar; it is seeded from the material
     * color when the picker opens.
     */
    private float hue; // current hue
    private Menu menu;

    /**
     * Palette for the current hue, stored row-major with 80 entries per row; it is null after a
     * color has been applied.
     */
    private int palettePixels[];

    /**
     * Static, so all instances share one material list and it outlives any single canvas.
     */
    public static Vector materials = new Vector();
    /**
     * The material that the sheet, picker and texture screens edit, set when a material is opened
     * from the list.
     */
    Material selectedMaterial;
}

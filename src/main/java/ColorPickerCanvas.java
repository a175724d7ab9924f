/*
 * Full-screen colour picker with two modes held in the static paletteMode. Mode 0 edits red, green
 * and blue on three horizontal bars. Mode 1 picks a hue on a bar and then a point in a 128x128
 * saturation/brightness square that buildPalette renders into pixelBuffer. Key and pointer
 * handlers change the static colour state and the focused control (selected), while paint draws
 * from that state, applies auto-repeat for a held key and calls repaint() so frames keep coming.
 * Switching modes converts the colour through rgbToHsv or setRgb, and commitColor writes the
 * result to the setting chosen by target before handing control back to the editor or menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ColorPickerCanvas extends Canvas {

    /**
     * Read only by commitColor, to choose which setting receives the chosen colour.
     */
    int target = 0;
    //0 - editor
    //1 - grid
    //2 - selection
    //3 - light
    //4 - 3d background
    //5 - text
    //6 - menu background
    //7 - tool
    private int width, height, selected, heldKey, fontHeight;
    /**
     * These are static, so the colour, cursor and mode are shared by every instance and kept
     * between openings of the picker. pickX and pickY are the column and row in pixelBuffer, which
     * paint clamps to 0..127.
     */
    private static int red = 255, green = 255, blue = 255, pickX, pickY, paletteMode;
    /**
     * Scratch values for the loops in paint and buildPalette.
     */
    private float paintX, saturation, brightness;
    /**
     * Current hue in degrees, stepped by 5 and wrapped between 0 and 360; hsvToRgb treats 360 the
     * same as 0.
     */
    private static float hue = 0;
    /**
     * pixelBuffer holds the palette row-major as 0xRRGGBB, at index (y << 7) + x, that is y*128 +
     * x. lastRgb holds the latest hsvToRgb result.
     */
    private int[] lastRgb, pixelBuffer;
    private float hueStep, satStep, valStep;
    /**
     * Left edge of the hue bar; the bar spans width - 6 columns, so a 3-pixel margin is left on
     * each side.
     */
    private int marginX = 3;

    public ColorPickerCanvas() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // Hue degrees per column of the hue bar. For a 240-pixel screen this is 360 / 234, about
        // 1.54.
        hueStep = (float) 360 / (width - 6);
        // The square has 128 columns and 128 rows, so saturation and brightness each fall by 255 /
        // 128, about 1.99, per cell, from 255 down to about 2.
        satStep = (float) 255 / 128;
        valStep = (float) 255 / 128;
        pixelBuffer = new int[128*128];
        // Every vertical position in paint and in the pointer handlers is offset by this font
        // height.
        fontHeight =Settings2.font.getHeight();
    }

    @Override
    public final void paint(Graphics g) {
        g.setFont(Settings2.font);
        if (paletteMode == 0) {
            g.setColor(Settings2.background);
            g.fillRect(0, 0, width, height);
            g.setColor(0xff0000);
            // Bar length scales the channel to half the screen width; for example, width 240 and
            // red 128 give 120*128/255 = 60 pixels. The bars are staggered 10 pixels apart in x,
            // matching the hit tests in the pointer handlers.
            g.fillRect(5,  fontHeight+5, ((width / 2)*red)/255, 20);
            g.setColor(0x00ff00);
            g.fillRect(15, fontHeight+30, ((width / 2)*green)/255, 20);
            g.setColor(0x0000ff);
            g.fillRect(25, fontHeight+55, ((width / 2)*blue)/255, 20);
            g.setColor(red, green, blue);
            // Preview of the mixed colour; a tap on this rectangle switches to palette mode.
            g.fillRect(5,  fontHeight+90, width-10, 25);
            // The focused bar gets a light outline and the others a grey one.
            if (selected == 0) {
                g.setColor(0xffaaaa);
            } else {
                g.setColor(0x677667);
            }
            g.drawRect(5,  fontHeight+5, ((width / 2)*red)/255, 20);
            if (selected == 1) {
                g.setColor(0xffaaaa);
            } else {
                g.setColor(0x677667);
            }
            g.drawRect(15, fontHeight+30, ((width / 2)*green)/255, 20);
            if (selected==2) {
                g.setColor(0xffaaaa);
            } else {
                g.setColor(0x677667);
            }
            g.drawRect(25, fontHeight+55, ((width / 2)*blue)/255, 20);
            g.setColor(0x677667);
            g.drawRect(5, fontHeight+90, width-10, 25);
            g.setColor(Settings2.textColor);
            // The numbers sit just past the longest possible bar and keep the same 10-pixel
            // stagger.
            g.drawString(""+red, (width / 2) + 15, fontHeight+5, g.TOP | g.LEFT);
            g.drawString(""+green, (width / 2) + 25, fontHeight+30, g.TOP | g.LEFT);
            g.drawString(""+blue, (width / 2) + 35, fontHeight+55, g.TOP | g.LEFT);

        } else if (paletteMode == 1) {
            // Clamp the cursor into the square, because the conversions and the pointer handlers
            // can produce 128; for example, a grey colour gives 255*128/255 = 128.
            if (pickX >= 128) {
                pickX = 127;
            }
            if (pickY >= 128) {
                pickY = 127;
            }
            if (pickX < 0) {
                pickX = 0;
            }
            if (pickY < 0) {
                pickY = 0;
            }

            //draw hue bar
            g.setColor(Settings2.background);
            g.fillRect(0, 0, width, height);
            // Walk the bar one column at a time, accumulating hueStep so the last column reaches
            // about 360 degrees. The column within one degree of the current hue is drawn in
            // inverted colours as the marker.
            paintX = 0;
            for (int vpaint_x = 0; vpaint_x < width - 6; vpaint_x++) {
                lastRgb = hsvToRgb((int) paintX, 255, 255);
                paintX += hueStep;
                if (Math.abs(Math.floor(hue) - Math.floor(paintX)) <= 1) {
                    g.setColor(255 - lastRgb[0], 255 - lastRgb[1], 255 - lastRgb[2]);
                } else {
                    g.setColor(lastRgb[0], lastRgb[1], lastRgb[2]);
                }
                g.drawLine(marginX + vpaint_x, fontHeight+6, marginX + vpaint_x, fontHeight+24);
            }
            // While the hue bar is focused, the palette is rebuilt every frame so hue changes show
            // at once; with the square focused, the existing buffer is reused. Mode switches that
            // skip buildPalette rely on this, since they set selected to 0.
            if (selected <= 0) {
                //draw rgb bar
                buildPalette();
            }
            if (selected == 0) {
                g.setColor(0xffaaaa);
            } else {
                g.setColor(0x677667);
            }
            g.drawRect(2, fontHeight+5, width - 5, 20);
            if (selected == 1) {
                g.setColor(0xffaaaa);
            } else {
                g.setColor(0x677667);
            }
            // The outline is one pixel larger than the 128x128 image, which is drawn inside it at
            // x 16 with a scan length of 128.
            g.drawRect(15, fontHeight+38, 129, 129);
            g.drawRGB(pixelBuffer, 0, 128, 16, fontHeight+39, 128, 128, false);
            // The strip to the right of the square previews the pixel under the cursor.
            g.setColor(pixelBuffer[(pickY << 7) + pickX]);
            g.fillRect(144, fontHeight+39, 20, 128);
            g.setColor(0x555555);
            // A 15-pixel circle at (9 + pickX, 32 + fontHeight + pickY) is centred at (16.5 +
            // pickX, 39.5 + fontHeight + pickY), which is on the picked pixel.
            g.drawArc(9+pickX,32+pickY+fontHeight,15,15,0,360);

        }
        // The left soft key label names the mode that the key switches to: the palette label on
        // the RGB screen and "RGB" on the palette screen. Settings2.russian selects the localised
        // text.
        String title = paletteMode==0?(Settings2.russian?"Палитра":"Palette"):"RGB";
        // The non-touch layout uses soft key buttons one font height tall. Each label is drawn
        // twice, grey first and then one pixel right and down in the text colour, which gives a
        // shadow.
        if (!Settings2.touchLayout) {
            //left soft key
            g.setColor(0x8888FF);
            g.fillRoundRect(0, height - fontHeight+1, g.getFont().stringWidth(title) + 5, fontHeight-1, 10, 10);
            g.setColor(0);
            g.drawRoundRect(0, height - fontHeight+1, g.getFont().stringWidth(title) + 5, fontHeight-2, 10, 10);
            g.setColor(0x555555);
            g.drawString(title, 2, height-2, g.BOTTOM | g.LEFT);
            g.setColor(Settings2.textColor);
            g.drawString(title, 3, height-1, g.BOTTOM | g.LEFT);
            //right soft key
            title = "Ok";
            g.setColor(0x8888FF);
            g.fillRoundRect(width - g.getFont().stringWidth(title) - 5, height - fontHeight+1, g.getFont().stringWidth(title) + 5, fontHeight-1, 10, 10);
            g.setColor(0);
            g.drawRoundRect(width - g.getFont().stringWidth(title) - 5, height - fontHeight+1, g.getFont().stringWidth(title) + 4, fontHeight-2, 10, 10);
            g.setColor(0x555555);
            g.drawString(title, width-4, height-2, g.BOTTOM | g.RIGHT);
            g.setColor(Settings2.textColor);
            g.drawString(title, width-3, height-1, g.BOTTOM | g.RIGHT);
        } else {
            //left soft key
            g.setColor(0x8888FF);
            // The touch layout uses 40-pixel-tall buttons, the same strip that pointerPressed
            // treats as button taps in its outer quarters.
            g.fillRoundRect(0, height - 40, g.getFont().stringWidth(title) + 5, 39, 15, 15);
            g.setColor(0);
            g.drawRoundRect(0, height - 40, g.getFont().stringWidth(title) + 5, 38, 15, 15);
            g.setColor(0x555555);
            g.drawString(title, 2, height+fontHeight/2-20, g.BOTTOM | g.LEFT);
            g.setColor(Settings2.textColor);
            g.drawString(title, 3, height+fontHeight/2-19, g.BOTTOM | g.LEFT);
            //right soft key
            title = "Ok";
            g.setColor(0x8888FF);
            g.fillRoundRect(width - g.getFont().stringWidth(title) - 5, height - 40, g.getFont().stringWidth(title) + 5, 39, 15, 15);
            g.setColor(0);
            g.drawRoundRect(width - g.getFont().stringWidth(title) - 5, height - 40, g.getFont().stringWidth(title) + 4, 38, 15, 15);
            g.setColor(0x555555);
            g.drawString(title, width-4, height+fontHeight/2-20, g.BOTTOM | g.RIGHT);
            g.setColor(Settings2.textColor);
            g.drawString(title, width-3, height+fontHeight/2-19, g.BOTTOM | g.RIGHT);
        }
        // Request the next frame at once so paint runs continuously; the held-key steps below
        // depend on this loop.
        repaint();
        // While a key is held, each frame moves the focused value by one, a finer step than the 5
        // used by keyPressed. Horizontal moves follow whichever keys the device maps to the LEFT
        // and RIGHT game actions, and hue wraps between 0 and 360.
        if (heldKey != 0) {
            switch (getGameAction(heldKey)) {
                case LEFT:
                    if (paletteMode == 0) {
                        if (selected == 0 && red > 0) {
                            red--;
                        } else if (selected == 1 && green > 0) {
                            green--;
                        } else if (selected == 2 && blue > 0) {
                            blue--;
                        }
                    } else {
                        if (selected == 0) {
                            hue -= 5;
                            if (hue < 0) {
                                hue = 360;
                            }
                        } else if (selected == 1) {
                            if (pickX > 0) {
                                pickX--;
                            }
                        }
                    }
                    break;
                case RIGHT:
                    if (paletteMode == 0) {
                        if (selected == 0 && red <= 254) {
                            red++;
                        } else if (selected == 1 && green <= 254) {
                            green++;
                        } else if (selected == 2 && blue <= 254) {
                            blue++;
                        }
                    } else {
                        if (selected == 0) {
                            hue += 5;
                            if (hue > 360) {
                                hue = 0;
                            }
                        } else if (selected == 1) {
                            if (pickX < 127) {
                                pickX++;
                            }
                        }
                    }
                    break;
            }
            // Vertical cursor moves are bound to the keys 2 and 8 themselves, not to game actions,
            // and keep pickY within 0..127.
            switch (heldKey) {
                case KEY_NUM2:
                    if (selected == 1 && paletteMode == 1) {
                        if (pickY > 0) {
                            pickY--;
                        }
                    }
                    break;
                case KEY_NUM8:
                    if (selected == 1 && paletteMode == 1) {
                        if (pickY < 127) {
                            pickY++;
                        } else {
                            return;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Fills pixelBuffer for the current hue. Saturation falls from 255 across the columns and
     * brightness falls from 255 down the rows, so the top-left cell is the pure hue and the bottom
     * row is near black. The float values are truncated to int for hsvToRgb.
     */
    private void buildPalette() {
        brightness = 255;
        for (int y = 0; y < 128; y++) {
            saturation = 255;
            for (int x = 0; x < 128; x++) {
                lastRgb = hsvToRgb((int) hue, (int) saturation, (int) brightness);
                pixelBuffer[(y << 7) + x] = (lastRgb[0] << 16) | (lastRgb[1] << 8) | lastRgb[2];
                saturation -= satStep;
            }
            brightness -= valStep;
        }
    }

    /**
     * Integer HSV-to-RGB conversion with hue in degrees and saturation and value in 0..255. hue /
     * 60 picks the sextant and hue % 60 the position within it; p is the minimum component, t the
     * rising one and q the falling one. Example: hue 90, sat 255, val 255 gives hi 1, region 30, p
     * 0 and q = 255 - 65025*30/255/60 = 128, so the result is {128, 255, 0}. Any hi outside 0..5,
     * such as 6 from hue 400, returns black.
     */
    public static int[] hsvToRgb(int hue, int sat, int val) {
        // returns [r, g, b] values between 0-255
        if (sat == 0) {
            return new int[]{val, val, val};
        }
        // 360 degrees is the same hue as 0; without this step, hi would be 6 and the result would
        // fall to black.
        if (hue == 360) {
            hue = 0;
        }
        int region = hue % 60;
        int hi = hue / 60;
        int p = val - ((val * sat) / 255);
        int q = val - ((val * sat) * region / 255 / 60);
        int t = val - (val * sat) * (60 - region) / 255 / 60;
        switch (hi) {
            case 0:
                return new int[]{val, t, p};
            case 1:
                return new int[]{q, val, p};
            case 2:
                return new int[]{p, val, t};
            case 3:
                return new int[]{p, q, val};
            case 4:
                return new int[]{t, p, val};
            case 5:
                return new int[]{val, p, q};
        }
        return new int[]{0, 0, 0};
    }

    /**
     * Saturation and value come back inverted, as 255 minus the usual figure. That is exactly the
     * column and row position in the palette square, so scaling by 128/255 gives pickX and pickY;
     * for example, pure red gives h 0, s 0, v 0, the top-left cell. The minimum channel picks the
     * sextant base (3, 1 or 5), and the difference of the other two channels places the hue within
     * it.
     */
    public static float[] rgbToHsv(float r, float g, float b) {
        //returns [h, s, v]: h in degrees, s and v between 0-255
        r = r / 255;
        g = g / 255;
        b = b / 255;
        float minRgb = Math.min(r, Math.min(g, b));
        float maxRgb = Math.max(r, Math.max(g, b));

        // Grey input, with all channels equal, returns hue 0, inverted saturation 255 (the
        // rightmost column) and v equal to 255 minus the grey level.
        if (minRgb == maxRgb) {
            return new float[]{0, 255, (255 - minRgb * 255)};
        }
        float h;
        h = r == minRgb ? g - b : (b == minRgb ? r - g : b - r);
        // Pure green: r is the minimum, so h = 3 - (1 - 0)/1 = 2, which times 60 gives 120
        // degrees.
        h = (r == minRgb ? 3 : (b == minRgb ? 1 : 5)) - h / (maxRgb - minRgb);
        float s = 255 - ((255 * (maxRgb - minRgb)) / maxRgb);
        float v = 255 - maxRgb * 255;
        h *= 60;
        return new float[]{h, s, v};
    }

    /**
     * Unpacks 0xRRGGBB into the three channels. In palette mode it also moves the hue and cursor
     * to match and rebuilds the square. Callers leaving palette mode set paletteMode to 0 first,
     * so the picked pixel only fills the channels.
     */
    public final void setRgb(int rgb) {
        red = (rgb >> 16) & 0xFF;
        green = (rgb >> 8) & 0xFF;
        blue = rgb & 0xFF;
        if (paletteMode == 1) {
            float[] hsv = rgbToHsv(red, green, blue);
            hue = hsv[0];
            pickX = (int) ((hsv[1] * 128) / 255);
            pickY = (int) ((hsv[2] * 128) / 255);
            buildPalette();
        }
    }

    /**
     * Soft keys are checked first by key name, then by raw key code for names that did not match.
     * Game actions come next, for focus changes and steps of 5, and last the 1 and 3 shortcuts
     * between modes.
     */
    protected final void keyPressed(int keyCode) {
        // The keys 2, 4, 6 and 8 on the focused square start the per-frame cursor movement in
        // paint; other keys reach it only through keyRepeated.
        if ((keyCode == KEY_NUM2 || keyCode == KEY_NUM8 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6)
                && paletteMode == 1 && selected == 1) {
            heldKey = keyCode;
        }
        String keyName = null;
        // getKeyName throws IllegalArgumentException for a code that is not a valid key. The name
        // then stays null, and only the raw code tests below apply.
        try {
            keyName = getKeyName(keyCode).toLowerCase();
        } catch (IllegalArgumentException e) {
        }
        if (keyName != null) {
            if ("soft1".equals(keyName) || "soft 1".equals(keyName) || "soft_1".equals(keyName)
                    || "softkey 1".equals(keyName) || "sk2(left)".equals(keyName)
                    || keyName.startsWith("left soft")) {
                // The left soft key toggles modes. Entering the palette converts the current RGB
                // into a hue and a cursor position; leaving it loads the picked pixel into the
                // channels. Either way, focus returns to the first control.
                if (paletteMode == 0) {
                    paletteMode = 1;
                    float[] hsv = rgbToHsv(red, green, blue);
                    hue = hsv[0];
                    pickX = (int) ((hsv[1] * 128) / 255);
                    pickY = (int) ((hsv[2] * 128) / 255);
                    buildPalette();
                } else {
                    paletteMode = 0;
                    setRgb(pixelBuffer[(pickY << 7) + pickX]);
                }
                selected = 0;
                return;
            }

            // Any of these right soft key names commits the colour and returns before the raw
            // codes are checked.
            if ("soft2".equals(keyName) || "soft 2".equals(keyName) || "soft_2".equals(keyName)
                    || "softkey 4".equals(keyName) || "sk1(right)".equals(keyName)
                    || keyName.startsWith("right soft")) {
                commitColor();
                return;
            }
        }

        // device-specific right soft key codes
        switch (keyCode) {
            case -203:
            case -22:
            case -7:
            case 22:
            case 106:
            case 112:
            case 57346:
                commitColor();
                break;

            // device-specific left soft key codes
            case -202:
            case -21:
            case -6:
            case 21:
            case 105:
            case 113:
            case 57345:
                if (paletteMode == 0) {
                    paletteMode = 1;
                    float[] hsv = rgbToHsv(red, green, blue);
                    hue = hsv[0];
                    pickX = (int) ((hsv[1] * 128) / 255);
                    pickY = (int) ((hsv[2] * 128) / 255);
                    buildPalette();
                } else {
                    paletteMode = 0;
                    setRgb(pixelBuffer[(pickY << 7) + pickX]);
                }
                selected = 0;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                // The keys 2 and 8 are kept out of focus changes, because they move the palette
                // cursor.
                if (selected > 0 && keyCode != KEY_NUM2) {
                    --selected;
                }
                break;

            case DOWN:
                if (selected < 2 && keyCode != KEY_NUM8) {
                    ++selected;
                }
                // Palette mode has only two controls, the hue bar (0) and the square (1), while
                // RGB mode has three bars (0..2).
                if (paletteMode == 1 && selected > 1) {
                    selected = 1;
                }
                break;

            case LEFT:
                if (selected == -1 && paletteMode == 1) {
                    paletteMode = 0;
                } else if (paletteMode == 0) {
                    // The >= 5 checks keep each channel at 0 or above; for example, red 3 stays 3
                    // rather than going negative.
                    if (selected == 0 && red >= 5) {
                        red -= 5;
                    } else if (selected == 1 && green >= 5) {
                        green -= 5;
                    } else if (selected == 2 && blue >= 5) {
                        blue -= 5;
                    }
                } else {
                    // On the square, left and right do nothing here; the cursor moves through the
                    // held-key path in paint instead.
                    if (selected == 0) {
                        hue -= 5;
                        if (hue < 0) {
                            hue = 360;
                        }
                    } else if (selected == 1) {
                    }
                }
                break;

            case RIGHT:
                if (selected == -1 && paletteMode == 0) {
                    paletteMode = 1;
                } else if (paletteMode == 0) {
                    // The <= 250 checks keep a channel plus 5 at or below 255.
                    if (selected == 0 && red <= 250) {
                        red += 5;
                    } else if (selected == 1 && green <= 250) {
                        green += 5;
                    } else if (selected == 2 && blue <= 250) {
                        blue += 5;
                    }
                } else {
                    if (selected == 0) {
                        hue += 5;
                        if (hue > 360) {
                            hue = 0;
                        }
                    } else if (selected == 1) {
                    }
                }
                break;

            case FIRE:
                commitColor();
                break;
        }
        // Shortcuts: key 1 leaves the palette with the picked colour, and key 3 opens it from the
        // current RGB. The square is then rebuilt by paint, because selected is 0.
        if (keyCode == KEY_NUM1 && paletteMode == 1) {
            paletteMode = 0;
            setRgb(pixelBuffer[(pickY << 7) + pickX]);
            selected = 0;
        } else if (keyCode == KEY_NUM3 && paletteMode == 0) {
            paletteMode = 1;
            float[] hsv = rgbToHsv(red, green, blue);
            hue = hsv[0];
            pickX = (int) ((hsv[1] * 128) / 255);
            pickY = (int) ((hsv[2] * 128) / 255);
            selected = 0;
        }
    }

    /**
     * Takes the colour from the RGB channels or from the picked palette pixel, stores it in the
     * setting chosen by target and leaves the picker. Targets 0 and 7 return to the editor and all
     * others to the menu.
     */
    private void commitColor() {
        int color;
        if (paletteMode == 0) {
            color = (red << 16) | (green << 8) | blue;
        } else {
            color = pixelBuffer[(pickY << 7) + pickX];
        }
        switch (target) {
            case 0: Main.main.editor.color=color; break;
            case 1: Settings2.gridColor=color; Main.main.editor.saveBuffers();break;
            case 2: Settings2.selectionColor=color; break;
            case 3: Settings2.lightColor=color; break;
            case 4: Settings2.background=color; break;
            case 5: Settings2.textColor=color; break;
            // The menu background is applied to the live menu screen as well as stored.
            case 6: Settings2.menuBackground=color; Main.main.menuScreen.background.color=color; break;
            case 7: Settings2.toolColor=color; break;
        }
        if(target!=0 && target!=7)
            Main.main.toMenu(); else
            Main.main.toEditor();
    }

    /**
     * Releasing any key stops the per-frame repeat in paint.
     */
    protected final void keyReleased(int keyCode) {
        heldKey = 0;
    }

    /**
     * Repeat events hand the key to paint, which then moves the focused value by one each frame.
     */
    protected final void keyRepeated(int keyCode) {
        heldKey = keyCode;
    }

    /**
     * Dragging sets values straight from the pointer position. On a bar the value is (x -
     * barStart) * 255 / (width / 2); for example, width 240 and x 65 on the red bar give
     * 60*255/120 = 127. On the hue bar, x at the right end gives 360, which wraps to 0. In the
     * square, the cursor follows the pointer.
     */
    protected final void pointerDragged(int x, int y) {
        if (paletteMode == 0) {
            if (x >= 5 && y >= fontHeight+5 && x <= (width / 2) + 5 && y <= 25+fontHeight) {
                red = ((x - 5) * 255) / (width / 2);
            }
            if (x >= 15 && y >= fontHeight+30 && x <= (width / 2) + 15 && y <= fontHeight+50) {
                green = ((x - 15) * 255) / (width / 2);
            }
            if (x >= 25 && y >= fontHeight+55 && x <= (width / 2) + 25 && y <= fontHeight+75) {
                blue = ((x - 25) * 255) / (width / 2);
            }
            // Touching the preview switches to palette mode; paint rebuilds the square because
            // selected becomes 0.
            if (x >= 5 && y >= fontHeight+90 && x <= width - 5 && y <= fontHeight+115) {
                paletteMode = 1;
                float[] hsv = rgbToHsv(red, green, blue);
                hue = hsv[0];
                pickX = (int) ((hsv[1] * 128) / 255);
                pickY = (int) ((hsv[2] * 128) / 255);
                selected = 0;
                return;
            }
        } else if (paletteMode == 1) {
            if (x >= marginX && x <= width - 3 && y >= fontHeight+6 && y <= fontHeight+24) {
                hue = ((x - marginX) * 360) / (width - 6);
                if (hue >= 360) {
                    hue = 0;
                }
                if (hue < 0) {
                    hue = 360;
                }
                buildPalette();
                return;
            }

            // x 144 or y at fontHeight + 167 gives 128, one past the square, which paint clamps.
            if (x >= 16 && y >= fontHeight+39 && x <= 144 && y <= fontHeight+167) {
                pickX = x - 16;
                pickY = y - fontHeight-39;
            }
        }
    }

    /**
     * A tap in the bottom 40 pixels acts as a soft key: in the left quarter it toggles the mode,
     * and in the right quarter it commits. The tap then goes through the same hit tests as a drag.
     */
    protected final void pointerPressed(int x, int y) {
        if (y >= height - 40) {
            if (x <= width/4) {
                if (paletteMode == 0) {
                    paletteMode = 1;
                    float[] hsv = rgbToHsv(red, green, blue);
                    hue = hsv[0];
                    pickX = (int) ((hsv[1] * 128) / 255);
                    pickY = (int) ((hsv[2] * 128) / 255);
                } else {
                    paletteMode = 0;
                    setRgb(pixelBuffer[(pickY << 7) + pickX]);
                }
                selected = 0;
            } else if (x >= width-width/4) {
                commitColor();
            }
        }
        if (paletteMode == 0) {
            if (x >= 5 && y >= fontHeight+5 && x <= (width / 2) + 5 && y <= 25+fontHeight) {
                red = ((x - 5) * 255) / (width / 2);
            }
            if (x >= 15 && y >= fontHeight+30 && x <= (width / 2) + 15 && y <= fontHeight+50) {
                green = ((x - 15) * 255) / (width / 2);
            }
            if (x >= 25 && y >= fontHeight+55 && x <= (width / 2) + 25 && y <= fontHeight+75) {
                blue = ((x - 25) * 255) / (width / 2);
            }
            if (x >= 5 && y >= fontHeight+90 && x <= width - 5 && y <= fontHeight+115) {
                paletteMode = 1;
                float[] hsv = rgbToHsv(red, green, blue);
                hue = hsv[0];
                pickX = (int) ((hsv[1] * 128) / 255);
                pickY = (int) ((hsv[2] * 128) / 255);
                selected = 0;
                return;
            }
        } else if (paletteMode == 1) {
            // This uses the same integer formula as dragging; for example, width 240 and x 120
            // give 117*360/234 = 180 degrees.
            if (x >= marginX && x <= width - 3 && y >= fontHeight+6 && y <= fontHeight+24) {
                hue = ((x - marginX) * 360) / (width - 6);
                if (hue >= 360) {
                    hue = 0;
                }
                if (hue < 0) {
                    hue = 360;
                }
                buildPalette();
                return;
            }

            if (x >= 16 && y >= fontHeight+39 && x <= 144 && y <= fontHeight+167) {
                pickX = x - 16;
                pickY = y - fontHeight-39;
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
    }
}

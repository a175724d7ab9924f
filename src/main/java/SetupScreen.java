/*
 * Runs a three-stage first-run wizard on a full-screen canvas: language choice, then touch or key
 * input, then icon size. step holds the current stage. The key and pointer handlers change step,
 * selection and the Settings2 statics, and paint draws the stage that step names. paint ends with
 * repaint, so the canvas redraws continuously and the handlers never request repaints. The last
 * stage hands control to Main.main.toMenu, first choosing a large font when large icons were
 * picked with the soft key or by touch.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SetupScreen extends Canvas {

    private int width;
    private int height;
    /**
     * 0 for language, 1 for input type, 2 for icon size; it only moves forward.
     */
    private int step = 0;
    /**
     * Highlighted language at step 0: 0 is Russian and 1 is English.
     */
    private int selection;
    /**
     * Cached preview icon, reloaded when its width no longer matches the chosen size.
     */
    private Image iconImage;

    /**
     * Size is read after switching to full screen so it covers the whole display; it is not
     * refreshed later.
     */
    public SetupScreen() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    public final void paint(Graphics g) {
        g.setFont(Settings2.font);
        g.setColor(Settings2.background);
        g.fillRect(0, 0, width, height);
        if (step == 0) {
            // Each label is drawn twice, first in grey and then in the text colour shifted one
            // pixel, which gives a shadow.
            g.setColor(0x555555);
            g.drawString(Settings2.russian ? "Выбери язык" : "Choose language", width / 2, 3, g.TOP | g.HCENTER);
            g.setColor(Settings2.textColor);
            g.drawString(Settings2.russian ? "Выбери язык" : "Choose language", width / 2 - 1, 3, g.TOP | g.HCENTER);
            int h = g.getFont().getHeight();
            String lang = "Русский";
            // The highlighted language box is red and the other blue. Russian sits just above the
            // vertical centre and English just below it, matching the halves that the pointer
            // handlers test.
            if (selection == 0) {
                g.setColor(0xBB3333);
            } else {
                g.setColor(0x8888FF);
            }
            g.fillRoundRect(width / 2 - g.getFont().stringWidth(lang) / 2, height / 2 - h, g.getFont().stringWidth(lang) + 5, h, 10, 10);
            g.setColor(0);
            g.drawRoundRect(width / 2 - g.getFont().stringWidth(lang) / 2, height / 2 - h, g.getFont().stringWidth(lang) + 5, h, 10, 10);
            g.setColor(0x555555);
            g.drawString(lang, width / 2 + 2, height / 2 - h, g.TOP | g.HCENTER);
            g.setColor(Settings2.textColor);
            g.drawString(lang, width / 2 + 3, height / 2 - h, g.TOP | g.HCENTER);
            lang = "English";
            if (selection == 1) {
                g.setColor(0xBB3333);
            } else {
                g.setColor(0x8888FF);
            }
            g.fillRoundRect(width / 2 - g.getFont().stringWidth(lang) / 2, height / 2 + 2, g.getFont().stringWidth(lang) + 5, h, 10, 10);
            g.setColor(0);
            g.drawRoundRect(width / 2 - g.getFont().stringWidth(lang) / 2, height / 2 + 2, g.getFont().stringWidth(lang) + 5, h, 10, 10);
            g.setColor(0x555555);
            g.drawString(lang, width / 2 + 2, height / 2 + 2, g.TOP | g.HCENTER);
            g.setColor(Settings2.textColor);
            g.drawString(lang, width / 2 + 3, height / 2 + 2, g.TOP | g.HCENTER);
            drawButton(g, "Ok");
        } else if (step == 1) {
            g.setColor(0x555555);
            g.drawString(Settings2.russian ? "Сенсорный ввод?" : "Use touch input?", width / 2, 3, g.TOP | g.HCENTER);
            g.setColor(Settings2.textColor);
            g.drawString(Settings2.russian ? "Сенсорный ввод?" : "Use touch input?", width / 2 - 1, 3, g.TOP | g.HCENTER);
            g.setColor(0x8888FF);
            g.fillRoundRect(width / 4, height / 4, width / 2, height / 2, 40, 40);
            g.setColor(0);
            g.drawRoundRect(width / 4, height / 4, width / 2, height / 2, 40, 40);
            g.setColor(0x555555);
            g.drawString(Settings2.russian ? "Дотронься до экрана" : "Touch screen", width / 2, height / 2, g.TOP | g.HCENTER);
            g.setColor(Settings2.textColor);
            g.drawString(Settings2.russian ? "Дотронься до экрана" : "Touch screen", width / 2 - 1, height / 2 - 1, g.TOP | g.HCENTER);
            // This soft-key label declines touch input; keyPressed then moves to step 2 without
            // setting touchLayout.
            drawButton(g, Settings2.russian ? "Нет!Только кнопки только хардкор!" : "No!It's push-button phone");
        } else if (step == 2) {
            g.setColor(0x555555);
            g.drawString(Settings2.russian ? "Размер иконок" : "Size of icons", width / 2, 3, g.TOP | g.HCENTER);
            g.setColor(Settings2.textColor);
            g.drawString(Settings2.russian ? "Размер иконок" : "Size of icons", width / 2 - 1, 3, g.TOP | g.HCENTER);
            // Loads the 60- or 30-pixel preview to match largeIcons; a failed load is ignored and
            // leaves iconImage unchanged.
            if (iconImage == null || iconImage.getWidth() != 60) {
                if (Settings2.largeIcons) {
                    try {
                        iconImage = Image.createImage("/img/60/box.png");
                    } catch (Exception e) {
                    }
                }
            }
            if (iconImage == null || iconImage.getWidth() != 30) {
                if (!Settings2.largeIcons) {
                    try {
                        iconImage = Image.createImage("/img/30/box.png");
                    } catch (Exception e) {
                    }
                }
            }
            g.drawImage(iconImage, width / 2, height / 2 - iconImage.getHeight() / 2, g.TOP | g.HCENTER);
            g.drawString(Settings2.largeIcons ? "60x60" : "30x30", width / 2, height / 2 + iconImage.getHeight() / 2 + 10, g.TOP | g.HCENTER);
            g.setColor(0x8888FF);
            // The left and right quarter-width boxes toggle the size by touch. The centred Ok box
            // is drawn only in the touch layout; otherwise the soft-key button is shown.
            g.fillRoundRect(width - width / 4, height / 2 - 20, width / 4, 40, 20, 20);
            g.fillRoundRect(0, height / 2 - 20, width / 4, 40, 20, 20);
            if (Settings2.touchLayout) {
                g.fillRoundRect(width / 2 - width / 6, height - height / 4, width / 3, 30, 20, 20);
            }
            g.setColor(0);
            g.drawRoundRect(width - width / 4, height / 2 - 20, width / 4, 40, 20, 20);
            g.drawRoundRect(0, height / 2 - 20, width / 4, 40, 20, 20);
            g.setColor(Settings2.textColor);
            g.drawString(">", width - width / 4 + 15, height / 2 - 10, g.TOP | g.HCENTER);
            g.drawString("<", width / 4 - 15, height / 2 - 10, g.TOP | g.HCENTER);
            if (Settings2.touchLayout) {
                g.drawString("Ok", width / 2, height - height / 4 + 10, g.TOP | g.HCENTER);
            } else {
                drawButton(g, "Ok");
            }
        }
        // Schedules the next paint, so changes made by the handlers appear without their own
        // repaint calls.
        repaint();
    }

    /**
     * Draws a label box in the bottom-left corner, sized to the text, as the left soft-key prompt.
     */
    private void drawButton(Graphics g, String str) {
        int h = g.getFont().getHeight();
        g.setColor(0x8888FF);
        g.fillRoundRect(0, getHeight() - h + 1, g.getFont().stringWidth(str) + 5, h - 1, 10, 10);
        g.setColor(0);
        g.drawRoundRect(0, getHeight() - h + 1, g.getFont().stringWidth(str) + 5, h - 2, 10, 10);
        g.setColor(0x555555);
        g.drawString(str, 2, height - 2, g.BOTTOM | g.LEFT);
        g.setColor(Settings2.textColor);
        g.drawString(str, 3, height - 1, g.BOTTOM | g.LEFT);
    }

    public final void keyPressed(int keyCode) {
        // At step 2, LEFT or RIGHT toggles the icon size and FIRE opens the menu; this path leaves
        // the font unchanged, unlike the soft-key and touch paths.
        if (step == 2) {
            switch (getGameAction(keyCode)) {
                case LEFT:
                case RIGHT:
                    Settings2.largeIcons = !Settings2.largeIcons;
                    break;
                case FIRE:
                    Main.main.toMenu();
                    break;
                default:
            }
        }
        // UP and DOWN wrap the selection between 0 and 1; FIRE stores the language and moves to
        // step 1.
        if (step == 0) {
            switch (getGameAction(keyCode)) {
                case UP: {
                    selection--;
                    if (selection < 0) {
                        selection = 1;
                    }
                    break;
                }
                case DOWN: {
                    selection++;
                    if (selection > 1) {
                        selection = 0;
                    }
                    break;
                }
                case FIRE: {
                    Settings2.russian = selection == 0;
                    step = 1;
                    break;
                }
                default:
                    break;
            }
        }
        String name = null;
        try {
            // getKeyName throws IllegalArgumentException for codes the device does not accept;
            // name then stays null and only the numeric codes below are checked.
            name = getKeyName(keyCode).toLowerCase();
        } catch (IllegalArgumentException x) {
        }
        if (name != null) {
            // The left soft key is recognised by its device name. The early return keeps the
            // numeric switch below from advancing the step a second time for the same press.
            if ("soft1".equals(name) || "soft 1".equals(name) || "soft_1".equals(name) || "softkey 1".equals(name) || "sk2(left)".equals(name) || name.startsWith("left soft")) {
                if (step == 0) {
                    step = 1;
                    Settings2.russian = selection == 0;
                } else if (step == 1) {
                    step = 2;
                } else {
                    if (Settings2.largeIcons) {
                        Settings2.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    }
                    Main.main.toMenu();
                }
                return;
            }
        }
        // Left soft key codes used by various devices
        switch (keyCode) {
            case -202:
            case -21:
            case -6:
            case 21:
            case 105:
            case 113:
            case 57345:
                if (step == 0) {
                    step = 1;
                    Settings2.russian = selection == 0;
                } else if (step == 1) {
                    step = 2;
                } else {
                    if (Settings2.largeIcons) {
                        Settings2.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    }
                    Main.main.toMenu();
                }
                break;
            default:
        }
    }

    /**
     * Dragging at step 0 moves the highlight with the finger: the lower half selects English and
     * the upper half Russian.
     */
    protected final void pointerDragged(int x, int y) {
        if (step == 0) {
            if (y > height / 2) {
                selection = 1;
            } else {
                selection = 0;
            }
        }
    }

    /**
     * Lifting the pointer at step 0 confirms the highlighted language and moves on, so one tap
     * both selects and confirms.
     */
    protected final void pointerReleased(int x, int y) {
        if (step == 0) {
            Settings2.russian = selection == 0;
            step = 1;
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (step == 0) {
            if (y > height / 2) {
                selection = 1;
            } else {
                selection = 0;
            }
        } else if (step == 1) {
            // Any touch at step 1 shows that the device has a touch screen, so the touch layout is
            // turned on.
            Settings2.touchLayout = true;
            step = 2;
        } else if (step == 2) {
            // Taps in the left or right quarter toggle the icon size, matching the arrow boxes;
            // any other tap confirms the choice and opens the menu.
            if (x > width - width / 4 || x < width / 4) {
                Settings2.largeIcons = !Settings2.largeIcons;
            } else {
                if (Settings2.largeIcons) {
                    Settings2.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
                }
                Main.main.toMenu();
            }
        }
    }
}

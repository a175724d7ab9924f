/*
 * Acts as the MIDlet entry point and screen switcher: startApp stores this instance in the static
 * main field so other screens can call back into it, loads saved settings, and shows either the
 * menu or the first-run SetupScreen. The to* methods build a screen, make it current, and drop
 * references to screens no longer in use so System.gc can reclaim them. The EditorCanvas instance
 * is kept until newEditor replaces it. openSet and saveSet read and write the Settings2 statics as
 * one record in a record store, and resizeImage is a standalone area-averaging scaler.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet {

    Display display;
    MenuScreen menuScreen;
    /**
     * Kept across screen switches so the scene survives trips to the menu and other screens; only
     * newEditor discards it.
     */
    EditorCanvas editor;
    private MeshEditor editScreen;
    ColorPickerCanvas colorScreen;
    MaterialEditorCanvas materialScreen;
    private SetupScreen setupScreen;
    FileBrowser fileScreen;
    /**
     * Set in startApp; other screens reach the display and the navigation methods through it.
     */
    public static Main main;

    public void startApp() {
        main = this;
        display = Display.getDisplay(this);
        // openSet returns true when no saved settings could be applied, so a first run or an
        // unreadable record goes to the setup wizard, while a run with saved settings goes
        // straight to the menu.
        if (!openSet()) {
            toMenu();
            return;
        }
        setupScreen = new SetupScreen();
        display.setCurrent(setupScreen);
    }

    public void newEditor() {
        // Every large buffer, the scene and the icons are released before the gc call, so the old
        // canvas's memory can be reclaimed before the new one allocates its own. The Settings2 and
        // static selection resets return the view and selections to their start values.
        if (editor != null) {
            editor.scene = null;
            editor.transform = null;
            editor.depthBuffer = null;
            editor.pixels = null;
            editor.savedDepth = null;
            editor.savedPixels = null;
            editor.pointA = editor.pointB = editor.cursor = null;
            editor.toolIcons = null;
            editor.objectIcons = null;
            editor.selectedIcon = null;
            editor.names = null;
            editor.bufferImage = null;
            editor.newObject = null;
            MeshEditor.curTab=0;
            Settings2.toolColor = 0;
            Settings2.scale = 300;
            Settings2.viewDistance = 20000;
            EditorCanvas.selection = null;
            EditorCanvas.faceSelection = null;
            EditorCanvas.pointSelection = null;


            editor = null;

            MaterialEditorCanvas.materials = null;


        }
        
        System.gc();
        
        // Recreated before the EditorCanvas constructor runs, so the new editor starts with an
        // empty material list.
        MaterialEditorCanvas.materials = new Vector();


        editor = new EditorCanvas();

    }

    public void toEditor() {
        if (editor == null) {
            newEditor();
        }
        // The scene and overlay are drawn before setCurrent, so the canvas has a frame ready when
        // it is shown.
        editor.restartResetTimer();
        editor.renderScene();
        editor.drawOverlay();
        display.setCurrent(editor);
        // The editor is now the only screen held; the others are rebuilt on their next visit, and
        // toMenu recreates the menu when it finds it null.
        menuScreen = null;
        editScreen = null;
        colorScreen = null;
        materialScreen = null;
        fileScreen = null;
        System.gc();

    }

    public void toMenu() {
        // The menu is built and initialised once and then reused until toEditor clears the
        // reference.
        if (menuScreen == null) {
            menuScreen = new MenuScreen();
            menuScreen.init();
        }
        display.setCurrent(menuScreen);
        colorScreen = null;
        setupScreen = null;
        fileScreen = null;
    }

    public void toMatEd() {
        materialScreen = new MaterialEditorCanvas();
        display.setCurrent(materialScreen);
    }

    public void toEdit() {
        editScreen = new MeshEditor();
        display.setCurrent(editScreen);
    }

    public void toOpen() {
        fileScreen = new FileBrowser(0);
        display.setCurrent(fileScreen);
    }

    public void toSave() {
        fileScreen = new FileBrowser(1);
        display.setCurrent(fileScreen);
    }

    public void toSaveRender() {
        fileScreen = new FileBrowser(3);
        // Wraps the editor's rendered pixel buffer as an opaque image of Settings2.width by
        // Settings2.screenHeight. The editor must exist, and pixels must hold at least that many
        // entries.
        fileScreen.image = Image.createRGBImage(editor.pixels, Settings2.width, Settings2.screenHeight, false);
        display.setCurrent(fileScreen);
    }

    public void toOpenMap() {
        fileScreen = new FileBrowser(2);
        display.setCurrent(fileScreen);
    }

    public void toColor() {
        colorScreen = new ColorPickerCanvas();
        display.setCurrent(colorScreen);
    }

    /**
     * Maps a target code to the colour currently in use: 1 grid, 2 selection, 3 light, 4
     * background, 5 text, 6 menu background, 7 tool. Any other code opens the picker at 0, which
     * is black. The target and the starting colour are handed to the new picker after it is made
     * current.
     */
    public void setColor(int target) {
        int rgb = 0;
        switch (target) {
            case 1:
                rgb = Settings2.gridColor;
                break;
            case 2:
                rgb = Settings2.selectionColor;
                break;
            case 3:
                rgb = Settings2.lightColor;
                break;
            case 4:
                rgb = Settings2.background;
                break;
            case 5:
                rgb = Settings2.textColor;
                break;
            case 6:
                rgb = Settings2.menuBackground;
                break;
            case 7:
                rgb = Settings2.toolColor;
                break;
        }

        colorScreen = new ColorPickerCanvas();
        display.setCurrent(colorScreen);

        colorScreen.target = target;
        colorScreen.setRgb(rgb);
    }

    public void resetView() {
        // Restores the default camera angles (20, 40, 0), zero offsets and distance, and the start
        // render, selection and view modes; toEditor then re-renders with them.
        editor.angleYZ = 20;
        editor.angleXZ = 40;
        editor.angleXY = 0;
        editor.offsetX = 0;
        editor.offsetY = 0;
        editor.offsetZ = 0;
        editor.distance = 0;
        editor.renderMode = 1;
        editor.selectState = 0;
        editor.viewType = 0;
        toEditor();
    }

    public void saveScreen(Image image) {
        TextBox textBox;
        // Proposes a default file URL in a text box that accepts up to 1000 characters;
        // SaveImageCommand receives the box and the image when Ok is chosen.
        display.setCurrent(textBox = new TextBox("saving screenshot", "file:///E:/1.gif", 1000, TextField.ANY));
        textBox.addCommand(new Command("Ok", Command.OK, 1));
        textBox.setCommandListener(new SaveImageCommand(this, textBox, image));
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Settings are saved before exit. fullReset calls notifyDestroyed directly, so it skips
        // this save and does not rewrite the store it has just deleted.
        saveSet();
        notifyDestroyed();
    }

    /**
     * Returns true when the setup wizard should run: the store could not be opened, it holds no
     * records, or record 1 is missing or unreadable. Returns false after applying record 1 to
     * Settings2.
     */
    public boolean openSet() {
        // The store name must match the one built in saveSet and fullReset, or settings would be
        // read from a different store.
        String name = "S3DEditor".concat(" 0.6");
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, true);
            // An empty store means a first run; it is closed before returning.
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return true;
            }
        } catch (Exception e) {
            return true;
        }
        DataInputStream file;
        if (store != null) {
            try {
                if (store.getRecord(1) != null) {
                    // Fields are read in exactly the order saveSet writes them: six booleans, then
                    // ten ints ending with the font size. Changing one side without the other
                    // misaligns every later field.
                    file = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    Settings2.russian = file.readBoolean();
                    Settings2.keyboardInput = file.readBoolean();
                    Settings2.soundOn = file.readBoolean();
                    Settings2.largeIcons = file.readBoolean();
                    Settings2.touchLayout = file.readBoolean();
                    Settings2.showHints = file.readBoolean();
                    Settings2.viewDistance = file.readInt();
                    Settings2.scale = file.readInt();
                    Settings2.background = file.readInt();
                    Settings2.gridColor = file.readInt();
                    Settings2.selectionColor = file.readInt();
                    Settings2.textColor = file.readInt();
                    Settings2.lightColor = file.readInt();
                    Settings2.menuBackground = file.readInt();
                    Settings2.toolColor = file.readInt();
                    // Only the size is stored, so face and style are always monospace bold after
                    // loading.
                    Settings2.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, file.readInt());
                    file.close();
                    store.closeRecordStore();
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                // A short or corrupt record throws while reading, for example an EOFException from
                // DataInputStream. The store is then closed and setup runs again.
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Serialises the Settings2 fields into one byte array and stores it as record 1, in the order
     * openSet reads them back.
     */
    public void saveSet() {
        RecordStore store = null;
        String name = "S3DEditor".concat(" 0.6");
        byte[] array = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream file = new DataOutputStream(out);
            file.writeBoolean(Settings2.russian);
            file.writeBoolean(Settings2.keyboardInput);
            file.writeBoolean(Settings2.soundOn);
            file.writeBoolean(Settings2.largeIcons);
            file.writeBoolean(Settings2.touchLayout);
            file.writeBoolean(Settings2.showHints);
            file.writeInt(Settings2.viewDistance);
            file.writeInt(Settings2.scale);
            file.writeInt(Settings2.background);
            file.writeInt(Settings2.gridColor);
            file.writeInt(Settings2.selectionColor);
            file.writeInt(Settings2.textColor);
            file.writeInt(Settings2.lightColor);
            file.writeInt(Settings2.menuBackground);
            file.writeInt(Settings2.toolColor);
            // The font size is stored as the Font size constant returned by getSize, which openSet
            // passes back to Font.getFont.
            file.writeInt(Settings2.font.getSize());
            file.flush();
            array = out.toByteArray();
            file.close();
            out.close();
            // setRecord throws when record 1 does not exist yet, as on the first save. The catch
            // then adds the array as a new record, and in an empty store the first added record
            // receives ID 1.
            store.setRecord(1, array, 0, array.length);
        } catch (Exception e) {
            try {
                store.addRecord(array, 0, array.length);
            } catch (Exception e2) {
            }
        }
        // Closed in its own try so the store is released even after a failed write.
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Area-averaging scale: a horizontal pass into tmpPixels, then a vertical pass into newPixels.
    public static Image resizeImage(Image src, int newWidth, int newHeight) {
        int oldWidth = src.getWidth();
        int oldHeight = src.getHeight();

        // Pixels are read as ARGB ints, row by row; tmpPixels holds the horizontally scaled rows
        // at the old height for the vertical pass.
        int oldPixels[] = new int[(oldWidth * oldHeight)];
        src.getRGB(oldPixels, 0, oldWidth, 0, 0, oldWidth, oldHeight);

        int tmpPixels[] = new int[(newWidth * oldHeight)];

        int newPixels[] = new int[(newWidth * newHeight)];


        // Shrinking: each output pixel spans oldWidth units of weight and each source pixel
        // supplies newWidth units, so dividing the sum by oldWidth gives a weighted average. With
        // oldWidth 4 and newWidth 3 the row p0..p3 becomes (3*p0+p1)/4, (2*p1+2*p2)/4 and
        // (p2+3*p3)/4.
        if (newWidth < oldWidth) {

            for (int y = 0; y < oldHeight; y++) {

                int iPos = y * oldWidth;

                int oPos = y * newWidth;

                int last = 0;

                int lastRed = 0;

                int lastGreen = 0;

                int lastBlue = 0;

                int lastAlpha = 0;

                for (int x = 0; x < newWidth; x++) {

                    int toGo = oldWidth;

                    int theRed = 0;

                    int theGreen = 0;

                    int theBlue = 0;

                    int theAlpha = 0;

                    // last is the weight of the previous source pixel that the earlier output did
                    // not use; it is counted here before any new pixel is read.
                    if (last != 0) {
                        theRed = (lastRed * last);
                        theGreen = (lastGreen * last);
                        theBlue = (lastBlue * last);
                        theAlpha = (lastAlpha * last);
                        toGo -= last;
                    }


                    while (toGo > 0) {

                        lastAlpha = oldPixels[iPos] >>> 24;
                        lastRed = (0xff & (oldPixels[iPos] >> 16));
                        lastGreen = (0xff & (oldPixels[iPos] >> 8));
                        lastBlue = (0xff & oldPixels[iPos++]);

                        // If a whole source pixel fits in the remaining span, it adds full weight.
                        // Otherwise only toGo units fit, the output pixel is complete, and the
                        // remainder, newWidth minus toGo, carries over in last.
                        if (toGo > newWidth) {
                            theAlpha += (lastAlpha * newWidth);
                            theRed += (lastRed * newWidth);
                            theGreen += (lastGreen * newWidth);
                            theBlue += (lastBlue * newWidth);
                        } else {
                            theAlpha += (lastAlpha * toGo);
                            theRed += (lastRed * toGo);
                            theGreen += (lastGreen * toGo);
                            theBlue += (lastBlue * toGo);
                            last = newWidth - toGo;
                            tmpPixels[oPos++] = (theAlpha / oldWidth) << 24 | (theRed / oldWidth) << 16 | (theGreen / oldWidth) << 8 | (theBlue / oldWidth);
                        }

                        // toGo also drops after the emit branch, which leaves it at zero or below
                        // and ends the loop for this output pixel.
                        toGo -= newWidth;

                    }

                }

            }

        } else {

            // Enlarging or equal width: each source pixel supplies newWidth units and each output
            // needs oldWidth, so at most one new source pixel is read per output. With oldWidth 2
            // and newWidth 3 the outputs are p0, (p0+p1)/2 and p1. At equal widths each pixel is
            // copied.
            for (int y = 0; y < oldHeight; y++) {


                int iPos = y * oldWidth;

                int oPos = y * newWidth;

                int last = 0;

                int lastRed = 0;

                int lastGreen = 0;

                int lastBlue = 0;

                int lastAlpha = 0;

                for (int x = 0; x < newWidth; x++) {

                    int theRed = 0;

                    int theGreen = 0;

                    int theBlue = 0;

                    int theAlpha = 0;

                    // The carried-over weight covers a whole output pixel, so the previous source
                    // colour is repeated without reading a new one.
                    if (last >= oldWidth) {
                        theRed = lastRed * oldWidth;
                        theGreen = lastGreen * oldWidth;
                        theBlue = lastBlue * oldWidth;
                        theAlpha = lastAlpha * oldWidth;
                        last -= oldWidth;
                    } else {
                        if (last != 0) {
                            theRed = lastRed * last;
                            theGreen = lastGreen * last;
                            theBlue = lastBlue * last;
                            theAlpha = lastAlpha * last;
                        }

                        lastAlpha = oldPixels[iPos] >>> 24;
                        lastRed = (0xff & (oldPixels[iPos] >> 16));
                        lastGreen = (0xff & (oldPixels[iPos] >> 8));
                        lastBlue = (0xff & oldPixels[iPos]);
                        iPos++;

                        int toGo = oldWidth - last;

                        theAlpha += lastAlpha * toGo;
                        theRed += lastRed * toGo;
                        theGreen += lastGreen * toGo;
                        theBlue += lastBlue * toGo;
                        last = newWidth - toGo;

                    }

                    tmpPixels[oPos++] = (theAlpha / oldWidth) << 24 | (theRed / oldWidth) << 16 | (theGreen / oldWidth) << 8 | (theBlue / oldWidth);

                }

            }

        }

        // Vertical pass over each column of tmpPixels, stepping newWidth entries per row, using
        // the same span weighting as the horizontal pass but with heights.
        if (newHeight < oldHeight) {

            for (int x = 0; x < newWidth; x++) {

                int iPos = x;

                int oPos = x;

                int last = 0;

                int lastRed = 0;

                int lastGreen = 0;

                int lastBlue = 0;

                int lastAlpha = 0;

                for (int y = 0; y < newHeight; y++) {

                    int toGo = oldHeight;

                    int theRed = 0;

                    int theGreen = 0;

                    int theBlue = 0;

                    int theAlpha = 0;

                    if (last != 0) {
                        theRed = lastRed * last;
                        theGreen = lastGreen * last;
                        theBlue = lastBlue * last;
                        // Alpha here is the masked top byte, summed without weights; it serves
                        // only to choose between an opaque colour and 0 when the pixel is written.
                        theAlpha = lastAlpha;
                        toGo -= last;
                    }

                    while (toGo > 0) {

                        lastAlpha = tmpPixels[iPos] & 0xff000000;
                        lastRed = (0xff & (tmpPixels[iPos] >> 16));
                        lastGreen = (0xff & (tmpPixels[iPos] >> 8));
                        lastBlue = (0xff & tmpPixels[iPos]);
                        iPos += newWidth;

                        if (toGo > newHeight) {
                            theAlpha += (lastAlpha);
                            theRed += (lastRed * newHeight);
                            theGreen += (lastGreen * newHeight);
                            theBlue += (lastBlue * newHeight);
                        } else {
                            theAlpha += (lastAlpha);
                            theRed += (lastRed * toGo);
                            theGreen += (lastGreen * toGo);
                            theBlue += (lastBlue * toGo);
                            last = newHeight - toGo;
                            // A nonzero alpha sum writes the averaged colour fully opaque, and a
                            // zero sum writes a fully transparent 0, so partial transparency does
                            // not carry through.
                            if (theAlpha != 0) {
                                newPixels[oPos] = (theRed / oldHeight) << 16 | (theGreen / oldHeight) << 8 | (theBlue / oldHeight) | 0xff000000;
                            } else {
                                newPixels[oPos] = 0;
                            }
                            oPos += newWidth;
                        }

                        toGo -= newHeight;

                    }

                }

            }

        } else {

            // Enlarging or equal height, mirroring the horizontal enlarging branch down each
            // column.
            for (int x = 0; x < newWidth; x++) {

                int iPos = x;

                int oPos = x;

                int last = 0;

                int lastRed = 0;

                int lastGreen = 0;

                int lastBlue = 0;

                int lastAlpha = 0;

                for (int y = 0; y < newHeight; y++) {

                    int theRed = 0;

                    int theGreen = 0;

                    int theBlue = 0;

                    int theAlpha = 0;

                    if (last >= oldHeight) {
                        theRed = lastRed * oldHeight;
                        theGreen = lastGreen * oldHeight;
                        theBlue = lastBlue * oldHeight;
                        theAlpha = lastAlpha;
                        last -= oldHeight;
                    } else {
                        if (last != 0) {
                            theRed = lastRed * last;
                            theGreen = lastGreen * last;
                            theBlue = lastBlue * last;
                            theAlpha = lastAlpha;
                        }

                        lastAlpha = tmpPixels[iPos] & 0xff000000;
                        lastRed = (0xff & (tmpPixels[iPos] >> 16));
                        lastGreen = (0xff & (tmpPixels[iPos] >> 8));
                        lastBlue = (0xff & tmpPixels[iPos]);
                        iPos += newWidth;

                        int toGo = oldHeight - last;

                        theAlpha += lastAlpha;
                        theRed += lastRed * toGo;
                        theGreen += lastGreen * toGo;
                        theBlue += lastBlue * toGo;
                        last = newHeight - toGo;
                    }

                    if (theAlpha != 0) {
                        newPixels[oPos] = (theRed / oldHeight) << 16 | (theGreen / oldHeight) << 8 | (theBlue / oldHeight) | 0xff000000;
                    } else {
                        newPixels[oPos] = 0;
                    }
                    oPos += newWidth;

                }

            }

        }

        // Created with alpha processing on, so the 0 pixels from the vertical pass appear
        // transparent.
        return Image.createRGBImage(newPixels, newWidth, newHeight, true);

    }

    /**
     * Deleting the store means the next launch opens a fresh empty one, so openSet sends it to the
     * setup wizard. The app then exits without saving. On failure an alert shows the exception
     * text, with a title in the chosen language.
     */
    public void fullReset() {
        String name = "S3DEditor".concat(" 0.6");
        try {
            RecordStore.deleteRecordStore(name);
            notifyDestroyed();
        } catch (Exception e) {
            display.setCurrent(new Alert(Settings2.russian ? "Ошибка" : "Error", e.toString(), null, AlertType.ERROR));
        }
    }
}

/*
 * A full-screen canvas that shows either the main entries or a list of seven colours in a Menu,
 * with soft key labels drawn at the bottom. Keys, taps and drags move or pick the selection.
 * select hands the main entries to Main's screens and actions, opens the settings and model info
 * forms, or passes a colour number to Main.setColor. The static part reads and writes model files:
 * loadModel picks a reader by header, extension and content, and puts the previous names,
 * materials and settings back when reading fails. saveModel builds the .s3d bytes in memory before
 * writing them, and failures show an error form.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/** The main menu: reaches every screen and action of the program. */
public final class MenuScreen extends Canvas {

    /** The menu's background; its color is Settings2.menuBackground. */
    static final class Panel {
        /**
         * Set by init from Settings2.menuBackground and used to fill the screen in paint.
         */
        int color;
    }

    final Panel background = new Panel();
    private Menu menu;
    // 0 main entries, 1 the seven colours
    private int state;
    /**
     * The y of the last press or drag event, used for drag deltas and tap detection.
     */
    private int pressY;

    public MenuScreen() {
        // Full screen, so the canvas draws its own soft key labels.
        setFullScreenMode(true);
    }

    public void init() {
        // Makes sure an editor exists, as the model info, load and save code read
        // Main.main.editor.
        if (Main.main.editor == null) {
            Main.main.newEditor();
        }
        background.color = Settings2.menuBackground;
    }

    /** The entries are built anew each time, in the font and language set now. */
    protected void showNotify() {
        // A new Menu starts at the first entry; state is kept, so the screen comes back on the
        // list it showed last.
        menu = new Menu(null, Settings2.font);
        showEntries(state);
    }

    private void showEntries(int newState) {
        state = newState;
        boolean ru = Settings2.russian;
        if (state == 0) {
            // The order must match the cases in select: Editor is 0 and Exit is 10.
            menu.setItems(new String[] {
                ru ? "Редактор" : "Editor", ru ? "Новая сцена" : "New scene",
                ru ? "Открыть модель" : "Open model", ru ? "Сохранить модель" : "Save model",
                ru ? "Сохранить рендер" : "Save render", ru ? "Настройки" : "Settings",
                ru ? "Цвета" : "Colors", ru ? "О модели" : "Model info",
                ru ? "Сбросить вид" : "Reset view", ru ? "Полный сброс" : "Full reset",
                ru ? "Выход" : "Exit" });
        } else {
            // select passes index + 1, so Grid is colour 1 and Tool is 7.
            menu.setItems(new String[] {
                ru ? "Сетка" : "Grid", ru ? "Выделение" : "Selection", ru ? "Свет" : "Light",
                ru ? "Фон 3D" : "3D background", ru ? "Текст" : "Text",
                ru ? "Фон меню" : "Menu background", ru ? "Инструмент" : "Tool" });
        }
        repaint();
    }

    public final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setFont(Settings2.font);
        g.setColor(background.color);
        g.fillRect(0, 0, width, height);
        g.setColor(Settings2.textColor);
        g.drawString(state == 0 ? "S3DEditor 0.6" : (Settings2.russian ? "Цвета" : "Colors"), width / 2, 3, Graphics.TOP | Graphics.HCENTER);
        // The menu starts 6 px below the title and leaves the bottom 40 px for the soft key
        // labels, the same band pointerReleased tests.
        int top = Settings2.font.getHeight() + 6;
        menu.textColor = Settings2.textColor;
        menu.paint(g, 0, top, width, height - top - 40, 1);
        FileBrowser.drawLeftSoftKey(g, state == 0 ? (Settings2.russian ? "Выход" : "Exit") : (Settings2.russian ? "Назад" : "Back"));
        FileBrowser.drawRightSoftKey(g, Settings2.russian ? "Выбрать" : "Select");
    }

    /**
     * The left soft key exits from the main entries and goes back from the colours.
     */
    private void leftSoftKeyAction() {
        if (state == 0) {
            Main.main.destroyApp(true);
        } else {
            showEntries(0);
        }
    }

    /**
     * In the colour list the index goes to setColor and nothing else runs.
     */
    private void select() {
        int index = menu.selectedIndex;
        Main main = Main.main;
        if (state == 1) {
            main.setColor(index + 1);
            return;
        }
        switch (index) {
            case 0: main.toEditor(); break;
            // New scene: a fresh editor, then straight into it.
            case 1: main.newEditor(); main.toEditor(); break;
            case 2: main.toOpen(); break;
            case 3: main.toSave(); break;
            case 4: main.toSaveRender(); break;
            case 5: showSettings(); break;
            case 6: showEntries(1); break;
            case 7: showInfo(); break;
            case 8: main.resetView(); break;
            case 9: main.fullReset(); break;
            case 10: main.destroyApp(true); break;
        }
    }

    private void showSettings() {
        boolean ru = Settings2.russian;
        Form form = new Form(ru ? "Настройки" : "Settings");
        ChoiceGroup font = new ChoiceGroup(ru ? "Шрифт" : "Font", ChoiceGroup.EXCLUSIVE,
            new String[] { ru ? "Мелкий" : "Small", ru ? "Средний" : "Medium", ru ? "Крупный" : "Large" }, null);
        int size = Settings2.font.getSize();
        // Any size that is neither small nor medium shows as Large.
        font.setSelectedIndex(size == Font.SIZE_SMALL ? 0 : size == Font.SIZE_MEDIUM ? 1 : 2, true);
        ChoiceGroup lang = new ChoiceGroup(ru ? "Язык" : "Language", ChoiceGroup.EXCLUSIVE, new String[] { "Русский", "English" }, null);
        lang.setSelectedIndex(ru ? 0 : 1, true);
        // Numeric fields of at most 6 and 5 characters, filled in with the current values.
        TextField distance = new TextField(ru ? "Дальность вида" : "View distance", String.valueOf(Settings2.viewDistance), 6, TextField.NUMERIC);
        TextField scale = new TextField(ru ? "Масштаб проекции" : "Projection scale", String.valueOf(Settings2.scale), 5, TextField.NUMERIC);
        ChoiceGroup mode = new ChoiceGroup(ru ? "Режим" : "Mode", ChoiceGroup.EXCLUSIVE, new String[] { "0", "1", "2" }, null);
        mode.setSelectedIndex(Settings2.mode, true);
        ChoiceGroup flags = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] {
            ru ? "Оси" : "Axes", ru ? "Сетка" : "Grid", ru ? "Сглаживание" : "Smoothing",
            ru ? "Инверсия оси" : "Invert axis", ru ? "Нормали" : "Normals" }, null);
        // The flags are in the same order as the labels above.
        flags.setSelectedFlags(new boolean[] { Settings2.showAxes, Settings2.showGrid, Settings2.useSmoothing, Settings2.invertAxis, Settings2.showNormals });
        form.append(font);
        form.append(lang);
        form.append(distance);
        form.append(scale);
        form.append(mode);
        form.append(flags);
        form.addCommand(new Command("Ok", Command.OK, 1));
        // The listener gets this screen and all six items.
        form.setCommandListener(new SettingsApplyListener(this, font, lang, distance, scale, mode, flags));
        Main.main.display.setCurrent(form);
    }

    private void showInfo() {
        boolean ru = Settings2.russian;
        EditorCanvas editor = Main.main.editor;
        Form form = new Form(ru ? "О модели" : "Model info");
        TextField name = new TextField(ru ? "Название" : "Name", editor.modelName, 50, TextField.ANY);
        TextField author = new TextField(ru ? "Автор" : "Author", editor.vendorName, 50, TextField.ANY);
        TextField extra = new TextField(ru ? "Описание" : "Extra text", editor.extraText, 200, TextField.ANY);
        // Sums the primitives of every layer for the count shown.
        int faces = 0;
        for (int i = 0; i < editor.scene.layers.size(); i++) {
            faces += ((MeshGroup) editor.scene.layers.elementAt(i)).primitives.size();
        }
        form.append(name);
        form.append(author);
        form.append(extra);
        form.append((ru ? "Объектов: " : "Objects: ") + editor.scene.layers.size());
        form.append((ru ? "Полигонов: " : "Triangles: ") + faces);
        form.append((ru ? "Источников света: " : "Lights: ") + editor.scene.markers.size());
        // Free heap as it was when the form was built.
        form.append((ru ? "Свободно памяти" : "Free heap:") + Runtime.getRuntime().freeMemory());
        form.addCommand(new Command("Ok", Command.OK, 1));
        // Refresh has lower priority than Ok; HeapInfoListener gets the three fields and the form.
        form.addCommand(new Command(ru ? "Обновить" : "Refresh", Command.SCREEN, 2));
        form.setCommandListener(new HeapInfoListener(this, name, author, extra, form));
        Main.main.display.setCurrent(form);
    }

    protected final void keyPressed(int keyCode) {
        // -6 runs the left soft key action and -7 selects, matching the labels paint draws.
        if (keyCode == -6) {
            leftSoftKeyAction();
            return;
        }
        if (keyCode == -7) {
            select();
            return;
        }
        // Other keys go through their game action; only UP and DOWN move the selection.
        switch (getGameAction(keyCode)) {
            case UP: menu.moveUp(); break;
            case DOWN: menu.moveDown(); break;
            // FIRE returns before repaint, as the soft key codes do.
            case FIRE: select(); return;
        }
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        pressY = y;
    }

    protected final void pointerDragged(int x, int y) {
        // Moves the list with the finger: scroll subtracts dy, so dragging down lowers the offset.
        menu.scroll(y - pressY);
        pressY = y;
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        int width = getWidth();
        // In the bottom 40 px, the left quarter acts as the left soft key and the right quarter
        // selects; a width of 240 gives x up to 60 and from 180.
        if (y >= getHeight() - 40 && x <= width / 4) {
            leftSoftKeyAction();
        } else if (y >= getHeight() - 40 && x >= width - width / 4) {
            select();
        } else if (y == pressY) {
            int index = menu.indexAt(y);
            // 0xFFFFFF is indexAt's no-item value.
            if (index != 0xFFFFFF) {
                menu.selectedIndex = index;
                select();
            }
        }
    }

    /**
     * Opens a model file and shows it in the editor: a .obj file through SceneLoader.loadObjModel, a .s3d
     * scene (header 16776966) or an older primitive list through loadScene, a text of &lt;object&gt; tags
     * through loadTextScene. A file that can't be read leaves the scene as it was and shows an error.
     */
    static void loadModel(String path) {
        EditorCanvas editor = Main.main.editor;
        Vector materials = MaterialEditorCanvas.materials;
        // The current names, materials and settings are kept so they can be put back if the file
        // is not taken.
        String name = editor.modelName, vendor = editor.vendorName, extra = editor.extraText;
        int shadowLevel = Settings2.shadowLevel, colorDepth = Settings2.colorDepth, detail = Settings2.detail;
        String error = null;
        // a .s3d file brings its own materials, which its faces point at by index
        MaterialEditorCanvas.materials = new Vector();
        try {
            byte[] bytes = readFile(path);
            FileData input = new FileData(bytes);
            SceneLoader loader = new SceneLoader();
            // The first four bytes 00 FF FF 06 are the big-endian int 16776966 that saveModel
            // writes first.
            boolean serialized = bytes.length >= 4 && bytes[0] == 0 && bytes[1] == -1 && bytes[2] == -1 && bytes[3] == 6;
            ShapeList scene;
            // A serialized header wins over the .obj extension; otherwise .obj goes by extension,
            // then a text with <object, else loadScene.
            if (!serialized && path.toLowerCase().endsWith(".obj")) {
                scene = loader.loadObjModel(input);
            } else if (!serialized && new String(bytes).indexOf("<object") >= 0) {
                scene = loader.loadTextScene(input);
            } else {
                scene = loader.loadScene(input);
            }
            // the readers close the stream only when they got through the file; the other forms carry no names
            if (scene != null && input.closed && (serialized || !scene.layers.isEmpty())) {
                if (!serialized) {
                    // The model name is the file name without its last extension, so dir/cube.obj
                    // gives cube; a name whose only dot is first stays whole.
                    String fileName = path.substring(path.lastIndexOf('/') + 1);
                    editor.modelName = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
                }
                editor.scene = scene;
                // Selections and the object being added are cleared along with the old scene.
                editor.newObject = null;
                EditorCanvas.selection = null;
                EditorCanvas.faceSelection = null;
                EditorCanvas.pointSelection = null;
                // Success returns here, skipping the restore below.
                Main.main.toEditor();
                return;
            }
        } catch (Throwable e) {
            error = e.toString();
        }
        // Reached on any failure, thrown or not; a rejected scene without an exception shows no
        // detail line.
        MaterialEditorCanvas.materials = materials;
        editor.modelName = name;
        editor.vendorName = vendor;
        editor.extraText = extra;
        Settings2.shadowLevel = shadowLevel;
        Settings2.colorDepth = colorDepth;
        Settings2.detail = detail;
        showError((Settings2.russian ? "Не удалось прочитать файл " : "Can't read the file ") + path + (error == null ? "" : "\n" + error));
    }

    /** Writes the scene to a .s3d file, field for field as SceneLoader.readSerializedScene reads it. */
    static void saveModel(String path) {
        EditorCanvas editor = Main.main.editor;
        Vector materials = MaterialEditorCanvas.materials;
        // Without markers the file records zero lights.
        Vector lights = editor.scene.markers == null ? new Vector() : editor.scene.markers;
        FileConnection file = null;
        OutputStream stream = null;
        try {
            // the loader keeps only meshes with faces, and a mesh without vertices would stop it
            Vector meshes = new Vector(), faceLists = new Vector();
            // Only Triangle primitives are saved, and a mesh is listed only if it has one.
            for (int i = 0; i < editor.scene.layers.size(); i++) {
                MeshGroup mesh = (MeshGroup) editor.scene.layers.elementAt(i);
                Vector faces = new Vector();
                for (int k = 0; k < mesh.primitives.size(); k++) {
                    if (mesh.primitives.elementAt(k) instanceof Triangle) {
                        faces.addElement(mesh.primitives.elementAt(k));
                    }
                }
                if (!faces.isEmpty()) {
                    meshes.addElement(mesh);
                    faceLists.addElement(faces);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A header int, three texts, six counts and settings, then materials, meshes and
            // lights; this order is the file format.
            out.writeInt(16776966);
            writeText(out, editor.modelName);
            writeText(out, editor.vendorName);
            writeText(out, editor.extraText);
            out.writeInt(materials.size());
            out.writeInt(meshes.size());
            out.writeInt(lights.size());
            out.writeInt(Settings2.shadowLevel);
            out.writeInt(Settings2.colorDepth);
            out.writeInt(Settings2.detail);
            for (int i = 0; i < materials.size(); i++) {
                Material material = (Material) materials.elementAt(i);
                writeText(out, material.name);
                out.writeInt(material.color);
                out.writeInt(material.alpha);
                out.writeBoolean(material.mirrored);
                out.writeBoolean(material.colorless);
                out.writeFloat(material.shininess);
                out.writeFloat(material.uScale);
                out.writeFloat(material.vScale);
                out.writeFloat(material.uOffset);
                out.writeFloat(material.vOffset);
                // Texture flag, then width, height, format 2 and the pixel count before the
                // pixels.
                out.writeBoolean(material.pixels != null);
                if (material.pixels != null) {
                    out.writeInt(material.width);
                    out.writeInt(material.height);
                    out.writeInt(2); // raw ARGB pixels
                    out.writeInt(material.width * material.height);
                    for (int k = 0; k < material.width * material.height; k++) {
                        out.writeInt(material.pixels[k]);
                    }
                }
            }
            for (int i = 0; i < meshes.size(); i++) {
                MeshGroup mesh = (MeshGroup) meshes.elementAt(i);
                Vector faces = (Vector) faceLists.elementAt(i);
                // faces point at vertices by index: the mesh's own, then any a face uses that the list lacks
                Vector points = new Vector();
                // Maps each point to its position in points, for the face indices below.
                Hashtable index = new Hashtable();
                for (int k = 0; k < mesh.vertices.size(); k++) {
                    addPoint(points, index, (Point3D) mesh.vertices.elementAt(k));
                }
                for (int k = 0; k < faces.size(); k++) {
                    Triangle face = (Triangle) faces.elementAt(k);
                    addPoint(points, index, face.vertexA);
                    addPoint(points, index, face.vertexB);
                    addPoint(points, index, face.vertexC);
                }
                writeText(out, mesh.name);
                // Per mesh: name, visibility, points with position and direction, then faces.
                out.writeBoolean(mesh.visible);
                out.writeInt(points.size());
                for (int k = 0; k < points.size(); k++) {
                    Point3D point = (Point3D) points.elementAt(k);
                    out.writeInt(point.worldX);
                    out.writeInt(point.worldY);
                    out.writeInt(point.worldZ);
                    out.writeFloat(point.dirX);
                    out.writeFloat(point.dirY);
                    out.writeFloat(point.dirZ);
                }
                out.writeInt(faces.size());
                for (int k = 0; k < faces.size(); k++) {
                    Triangle face = (Triangle) faces.elementAt(k);
                    // Every face corner is in index, as addPoint ran for it above.
                    out.writeInt(((Integer) index.get(face.vertexA)).intValue());
                    out.writeInt(((Integer) index.get(face.vertexB)).intValue());
                    out.writeInt(((Integer) index.get(face.vertexC)).intValue());
                    out.writeInt(face.color);
                    out.writeFloat(face.normalX);
                    out.writeFloat(face.normalY);
                    out.writeFloat(face.normalZ);
                    out.writeBoolean(face.doubleSided);
                    // -1 for no material; indexOf also gives -1 for a material not in the list.
                    out.writeInt(face.material == null ? -1 : materials.indexOf(face.material));
                    out.writeBoolean(face.uvs != null);
                    if (face.uvs != null) {
                        // The six uvs floats in order.
                        for (int n = 0; n < 6; n++) {
                            out.writeFloat(face.uvs[n]);
                        }
                    }
                }
            }
            for (int i = 0; i < lights.size(); i++) {
                Light light = (Light) lights.elementAt(i);
                out.writeInt(light.worldX);
                out.writeInt(light.worldY);
                out.writeInt(light.worldZ);
            }
            // Closing flushes the DataOutputStream; the whole file is built in memory first, so a
            // failure while building leaves the file on disk untouched.
            out.close();
            // FileBrowser has asked "Rewrite?" already for an existing file
            file = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
            if (file.exists()) {
                // Truncating first leaves no tail of a longer old file.
                file.truncate(0);
            } else {
                file.create();
            }
            stream = file.openOutputStream();
            stream.write(bytes.toByteArray());
            stream.close();
            file.close();
            // Success goes back to the editor.
            Main.main.toEditor();
        } catch (Exception e) {
            // Closes what was opened and ignores close errors, so the first error is the one
            // shown.
            try {
                if (stream != null) {
                    stream.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (Exception e2) {
            }
            showError((Settings2.russian ? "Не удалось сохранить файл " : "Can't save the file ") + path + "\n" + e.toString());
        }
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        if (text == null) {
            text = "";
        }
        // The length as an int, then two bytes per char; null is written as the empty text.
        out.writeInt(text.length());
        out.writeChars(text);
    }

    private static void addPoint(Vector points, Hashtable index, Point3D point) {
        // The first occurrence fixes a point's index; later ones reuse it.
        if (!index.containsKey(point)) {
            index.put(point, new Integer(points.size()));
            points.addElement(point);
        }
    }

    private static byte[] readFile(String path) throws IOException {
        // Opened read-only; if open throws, the finally below is not reached.
        FileConnection file = (FileConnection) Connector.open("file://" + path, Connector.READ);
        InputStream in = null;
        try {
            in = file.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns -1.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
            file.close();
        }
    }

    /** An error Form whose Ok goes back to the file browser (or the menu). */
    static void showError(String text) {
        Form form = new Form(Settings2.russian ? "Ошибка" : "Error");
        form.append(text);
        form.addCommand(new Command("Ok", Command.OK, 1));
        form.setCommandListener(new ErrorListener());
        Main.main.display.setCurrent(form);
    }

    private static final class ErrorListener implements CommandListener {
        public void commandAction(Command command, Displayable displayable) {
            // Back to the file browser when one exists, else to the menu.
            if (Main.main.fileScreen != null) {
                Main.main.display.setCurrent(Main.main.fileScreen);
            } else {
                Main.main.toMenu();
            }
        }
    }

    /** A file's bytes for SceneLoader, which closes the stream only once it has read through it. */
    private static final class FileData extends ByteArrayInputStream {
        boolean closed;

        FileData(byte[] bytes) {
            super(bytes);
        }

        public void close() {
            // Only records the close; the bytes stay readable, and loadModel checks this flag.
            closed = true;
        }
    }
}

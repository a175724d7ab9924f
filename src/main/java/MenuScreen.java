import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/** The main menu: reaches every screen and action of the program. */
public final class MenuScreen extends Canvas {

    /** The menu's background; its color is Settings2.color6. */
    static final class Panel {
        int color;
    }

    final Panel target = new Panel();
    private Menu menu;
    // 0 main entries, 1 the seven colours
    private int state;
    private int pressY;

    public MenuScreen() {
        setFullScreenMode(true);
    }

    public void init() {
        if (Main.main.editor == null) {
            Main.main.newEditor();
        }
        target.color = Settings2.color6;
    }

    /** The entries are built anew each time, in the font and language set now. */
    protected void showNotify() {
        menu = new Menu(null, Settings2.font);
        showEntries(state);
    }

    private void showEntries(int newState) {
        state = newState;
        boolean ru = Settings2.russian;
        if (state == 0) {
            menu.setItems(new String[] {
                ru ? "Редактор" : "Editor", ru ? "Новая сцена" : "New scene",
                ru ? "Открыть модель" : "Open model", ru ? "Сохранить модель" : "Save model",
                ru ? "Сохранить рендер" : "Save render", ru ? "Настройки" : "Settings",
                ru ? "Цвета" : "Colors", ru ? "О модели" : "Model info",
                ru ? "Сбросить вид" : "Reset view", ru ? "Полный сброс" : "Full reset",
                ru ? "Выход" : "Exit" });
        } else {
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
        g.setColor(target.color);
        g.fillRect(0, 0, width, height);
        g.setColor(Settings2.textColor);
        g.drawString(state == 0 ? "S3DEditor 0.6" : (Settings2.russian ? "Цвета" : "Colors"), width / 2, 3, Graphics.TOP | Graphics.HCENTER);
        int top = Settings2.font.getHeight() + 6;
        menu.textColor = Settings2.textColor;
        menu.paint(g, 0, top, width, height - top - 40, 1);
        FileBrowser.drawLeftSoftKey(g, state == 0 ? (Settings2.russian ? "Выход" : "Exit") : (Settings2.russian ? "Назад" : "Back"));
        FileBrowser.drawRightSoftKey(g, Settings2.russian ? "Выбрать" : "Select");
    }

    private void leftSoftKeyAction() {
        if (state == 0) {
            Main.main.destroyApp(true);
        } else {
            showEntries(0);
        }
    }

    private void select() {
        int index = menu.selectedIndex;
        Main main = Main.main;
        if (state == 1) {
            main.setColor(index + 1);
            return;
        }
        switch (index) {
            case 0: main.toEditor(); break;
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
        font.setSelectedIndex(size == 8 ? 0 : size == 0 ? 1 : 2, true);
        ChoiceGroup lang = new ChoiceGroup(ru ? "Язык" : "Language", ChoiceGroup.EXCLUSIVE, new String[] { "Русский", "English" }, null);
        lang.setSelectedIndex(ru ? 0 : 1, true);
        TextField limit = new TextField(ru ? "Дальность вида" : "View distance", String.valueOf(Settings2.viewDistance), 6, TextField.NUMERIC);
        TextField scale = new TextField(ru ? "Масштаб проекции" : "Projection scale", String.valueOf(Settings2.scale), 5, TextField.NUMERIC);
        ChoiceGroup mode = new ChoiceGroup(ru ? "Режим" : "Mode", ChoiceGroup.EXCLUSIVE, new String[] { "0", "1", "2" }, null);
        mode.setSelectedIndex(Settings2.mode, true);
        ChoiceGroup flags = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] {
            ru ? "Оси" : "Axes", ru ? "Сетка" : "Grid", ru ? "Сглаживание" : "Smoothing",
            ru ? "Инверсия оси" : "Invert axis", ru ? "Нормали" : "Normals" }, null);
        flags.setSelectedFlags(new boolean[] { Settings2.showAxes, Settings2.showGrid, Settings2.useSmoothing, Settings2.invertAxis, Settings2.showNormals });
        form.append(font);
        form.append(lang);
        form.append(limit);
        form.append(scale);
        form.append(mode);
        form.append(flags);
        form.addCommand(new Command("Ok", Command.OK, 1));
        form.setCommandListener(new SettingsApplyListener(this, font, lang, limit, scale, mode, flags));
        Main.main.display.setCurrent(form);
    }

    private void showInfo() {
        boolean ru = Settings2.russian;
        EditorCanvas editor = Main.main.editor;
        Form form = new Form(ru ? "О модели" : "Model info");
        TextField name = new TextField(ru ? "Название" : "Name", editor.modelName, 50, TextField.ANY);
        TextField author = new TextField(ru ? "Автор" : "Author", editor.vendorName, 50, TextField.ANY);
        TextField extra = new TextField(ru ? "Описание" : "Extra text", editor.extraText, 200, TextField.ANY);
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
        form.append((ru ? "Свободно памяти" : "Free heap:") + Runtime.getRuntime().freeMemory());
        form.addCommand(new Command("Ok", Command.OK, 1));
        form.addCommand(new Command(ru ? "Обновить" : "Refresh", Command.SCREEN, 2));
        form.setCommandListener(new HeapInfoListener(this, name, author, extra, form));
        Main.main.display.setCurrent(form);
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -6) {
            leftSoftKeyAction();
            return;
        }
        if (keyCode == -7) {
            select();
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP: menu.moveUp(); break;
            case DOWN: menu.moveDown(); break;
            case FIRE: select(); return;
        }
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        pressY = y;
    }

    protected final void pointerDragged(int x, int y) {
        menu.scroll(y - pressY);
        pressY = y;
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        int width = getWidth();
        if (y >= getHeight() - 40 && x <= width / 4) {
            leftSoftKeyAction();
        } else if (y >= getHeight() - 40 && x >= width - width / 4) {
            select();
        } else if (y == pressY) {
            int index = menu.indexAt(y);
            if (index != 0xFFFFFF) {
                menu.selectedIndex = index;
                select();
            }
        }
    }

    /** Opens a model file and shows it in the editor. */
    static void loadModel(String path) {
    }

    /** Writes the scene to a .s3d file. */
    static void saveModel(String path) {
    }
}

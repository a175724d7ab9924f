import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen MIDP canvas; all drawing goes first into bufferImage through bufferGraphics and
 * reaches the screen only in paint.
 */
public final class EditorCanvas extends Canvas
{

	/**
	 * Holds the editable content: layers is a Vector of MeshGroup that several places read without
	 * a null check, while markers is a Vector of Light that stays null until the first light is
	 * placed, so loops over markers test it for null first.
	 */
	ShapeList scene = new ShapeList();

	/**
	 * Иконки инструментов и иконки примитивов
	 */
	Image[] toolIcons, objectIcons;

	/**
	 * Объект, собираемый из полигонов, либо последний выбранный объект
	 */
	MeshGroup newObject;

	/**
	 * menu is the view/render-mode list, rebuilt each time screenState 2 opens and set to null
	 * after a choice; objectList is built by openObjectList for screenState 9 and set to null when
	 * the list closes, so each is valid only while its screen is showing.
	 */
	private Menu menu, objectList;

	/**
	 * resetTimer fires a ResetTask 3000 ms after the last restartResetTimer call; pressTimer fires
	 * a LongPressTask 1000 ms after a touch on the colour swatch, and pointerReleased treats a
	 * pressTimer that is still set as a short tap.
	 */
	private Timer resetTimer, pressTimer;

	/**
	 * pointA is the anchor of the primitive being created (a copy of the cursor, or a touch point
	 * unprojected onto Y = 0) and the first vertex in triangle mode, pointB the second vertex;
	 * cursor is the 3D cursor moved by digit keys, whose screenX/screenY are also moved directly
	 * by tools 4 and 5.
	 */
	Point3D pointA = new Point3D(), pointB = new Point3D(), cursor = new Point3D();

	/**
	 * Last touch position; touch previews size primitives by its distance from pointA's
	 * projection, and the object list compares press and release positions to tell a tap from a
	 * scroll.
	 */
	private int pointerX, pointerY;

	/**
	 * Показывать подписи софт-клавиш
	 */
	boolean buttonsVisible = true;

	/**
	 * multiSelect is on while the star key is held or after the touch Copy/Add toggle: selectAt
	 * then adds or removes items instead of replacing the selection, and committing a transform
	 * opens the copy-count dialog instead of changing the originals. dragging marks a rectangle
	 * (tool 5) or box (tool 6) selection that has a start but no end yet.
	 */
	private boolean multiSelect = false, dragging;

	/**
	 * Удерживаемая клавиша, обрабатываемая при каждой перерисовке
	 */
	private short pendingKey;

	/**
	 * Screen size read once in the constructor; every buffer is width * height ints in row-major
	 * order, so pixel (x, y) is index y * width + x, as the orthographic grid loops in renderScene
	 * assume.
	 */
	private int width, height;

	/**
	 * Camera angles in degrees; handleDigitKey wraps them back into 0–360 after each 5-degree
	 * step. selectState is reused by several modes: in tool 0 it is the creation step, for tools
	 * 8–10 the value 1 means a transform preview is running, and in the object list a nonzero
	 * value means the options popup is open (2 highlights Select all, 1 Deselect). viewType is the
	 * view-menu index: 0 perspective, 1 top, 2 right, 3 front.
	 */
	short angleYZ = 20, angleXZ = 40, angleXY, selectState, viewType = 0;
	/**
	 * offsetX/Y/Z pan the camera and distance is the last translation along Z in applyCamera;
	 * renderMode is the view-menu index minus 5 (0 polygons up to 4 bounding boxes) and is passed
	 * to MeshGroup.render; color is the fill given to newly built primitives and triangles.
	 */
	int offsetX, offsetY = 0, offsetZ = 0, distance = 0, renderMode = 1, color = 0xFFFFFF;
	/**
	 * startX/Y/Z hold the start of a gesture: the screen point of a drag or rectangle, or the
	 * world corner of a box selection made with keys. moveX/Y/Z and rotX/Y/Z (degrees) accumulate
	 * the pending transform and are zeroed when one starts; copies is the count chosen in the copy
	 * dialog.
	 */
	private int startX, startY, startZ, moveX, moveY, moveZ, rotX, rotY, rotZ, copies;
	/**
	 * Pending scale factors, set to 1 when a scale starts and then multiplied or divided by 1.02
	 * per step.
	 */
	private float scaleX, scaleY, scaleZ;
	/**
	 * Centre used by rotate and scale; selectAt and showNotify keep it at the integer mean of the
	 * selected items' centres, centroids or positions.
	 */
	private int pivotX, pivotY, pivotZ;

	/**
	 * Индекс выбранного примитива
	 */
	private short primitiveIndex = 0;

	/**
	 * Текущий инструмент
	 */
	private short toolMode;

	/**
	 * Текущий экран (окно)
	 */
	short screenState = 0;

	/**
	 * Иконка выбранного примитива
	 */
	Image selectedIcon;

	/**
	 * Угол вращения превью примитива
	 */
	private short animFrame;

	/**
	 * Имена создаваемых объектов
	 */
	String[] names = { Settings2.russian ? "Куб" : "Box", Settings2.russian ? "Тор" : "Torus",
	        Settings2.russian ? "Пирамида" : "Pyramide", Settings2.russian ? "Цилиндр" : "Cylinder",
	        Settings2.russian ? "Конус" : "Cone", Settings2.russian ? "Сфера" : "Sphere", Settings2.russian ? "Диск" : "Disk",
	        Settings2.russian ? "Полигоны" : "Triangles", Settings2.russian ? "Плоскость" : "Plane",
	        Settings2.russian ? "Точечный свет" : "Omni light" };

	/**
	 * Матрица трансформации мира и камеры (произведение)
	 */
	Matrix transform;

	/**
	 * Буфер экрана
	 */
	Image bufferImage;

	/**
	 * Рисовальщик буфера
	 */
	private Graphics bufferGraphics;

	/**
	 * pixels is the rendered frame copied to bufferImage with drawRGB; depthBuffer holds one depth
	 * per pixel and is cleared to Integer.MAX_VALUE. savedPixels and savedDepth keep an already
	 * cleared frame when Settings2.keepBuffers is set, so clearing becomes two array copies
	 * instead of a loop.
	 */
	int[] pixels, savedPixels, depthBuffer, savedDepth;

	/**
	 * Клавиша удерживалась (было повторение)
	 */
	private boolean keyHeld = false;

	String modelName = "", vendorName = "", extraText = "";

	//
	// Выделенные объекты, полигоны и вершины
	//

	public static Vector selection, faceSelection, pointSelection;

	/**
	 * Buffer sizes come from the full-screen dimensions, so full-screen mode is switched on before
	 * they are read; the first renderScene and drawOverlay fill bufferImage so the first paint
	 * already has a frame to show.
	 */
	public EditorCanvas()
	{

		//
		// Флаги экрана
		//

		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();

		//
		// Визуальные буфера и контекст графики
		//

		bufferImage = Image.createImage(width, height);
		bufferGraphics = bufferImage.getGraphics();
		// One int per pixel for colour and one for depth; restoreBuffers clears both before each
		// render.
		pixels = new int[width * height];
		depthBuffer = new int[width * height];

		//
		// Матрица и строки модели
		//

		transform = new Matrix();
		modelName = "Model";
		vendorName = "Vendor";

		//
		// Таймер и графические ресурсы
		//

		restartResetTimer();

		// Any failure while loading images is caught and ignored, leaving toolIcons or
		// selectedIcon null.
		try
		{
			// The array index equals toolMode: 0 create, 1 orbit, 2 pan, 3 zoom, 4 pick, 5
			// rectangle select, 6 box select, 7 list select, 8 move, 9 rotate, 10 scale, as
			// handleDigitKey and the panels treat them; the 30 or 60 px folder follows
			// Settings2.largeIcons.
			toolIcons = new Image[] { Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/geom.png"),
			        Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/eye.png"),
			        Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/move.png"),
			        Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/Zoom.png"),
			        Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/cursor.png"),
			        Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/sel.png"),
			        Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/sel3d.png"),
			        Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/sellist.png"),
			        Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/moveObj.png"),
			        Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/rotateObj.png"),
			        Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/scaleObj.png") };

			// Starts as the box icon because primitiveIndex starts at 0.
			selectedIcon = Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/box.png");

		}
		catch (Exception e)
		{
		}

		//
		// Первый кадр
		//

		restoreBuffers();
		renderScene();
		drawOverlay();
	}

	/**
	 * Each call redraws the current modal screen into bufferImage, applies pendingKey, blits the
	 * buffer and requests the next frame. The catalog repaints the whole buffer and the tool
	 * panels first restore the 3D frame from pixels, while the copy dialog, object list and view
	 * menu are drawn over whatever bufferImage already holds.
	 */
	protected final void paint(final Graphics g)
	{

		if (screenState == 1)
		{
			{
				// Layout rows: catalog title at y 1, primitive name one line lower, icon grid from
				// two lines plus 5 px down.
				int lineHeight = bufferGraphics.getFont().getHeight();

				bufferGraphics.setColor(Settings2.background);
				bufferGraphics.fillRect(0, 0, width, height);

				//
				// Камера превью
				//

				transform.reset();
				// The shared transform is replaced by a preview camera that spins by animFrame
				// degrees about Y, tilts 30 degrees and is moved 100 units along Z; renderScene
				// restores the scene camera through applyCamera once the catalog closes.
				transform.rotateY(animFrame);
				transform.rotateX(30.0);
				transform.translate(0, 0, 100);
				// First primitiveIndex of the visible catalog; icon i stands for primitiveIndex i
				// + offset.
				int offset = 0;

				//
				// Коллекция иконок объектов, которые можно создать
				//

				if (objectIcons == null)
				{
					// Icons are loaded on the first catalog frame and dropped when a choice is
					// made, so they are reloaded each time the catalog opens. An index up to 9
					// loads the ten geometry and light icons; a larger one loads a two-icon
					// lighting catalog whose indices start at 9.
					if (this.primitiveIndex <= 9)
					{
						objectIcons = new Image[10];
						loadIcon("box", 0);
						loadIcon("torus", 1);
						loadIcon("pyramide", 2);
						loadIcon("cylinder", 3);
						loadIcon("cone", 4);
						loadIcon("sphere", 5);
						loadIcon("disk", 6);
						loadIcon("triangle", 7);
						loadIcon("plane", 8);
						loadIcon("Omni", 9);
					}
					else if (this.primitiveIndex > 9)
					{
						objectIcons = new Image[2];
						loadIcon("Omni", 0);
						loadIcon("TargetL", 1);
					}
				}

				String catalogName = null;
				if (this.primitiveIndex <= 9)
				{
					offset = 0;
					catalogName = Settings2.russian ? "Геометрия" : "Primitives";
				}
				else if (this.primitiveIndex > 9)
				{
					offset = 9;
					catalogName = Settings2.russian ? "Освещение" : "Illumination";
				}

				//
				// Превью выбранного примитива
				//

				if (this.primitiveIndex == 0)
				{
					// Preview meshes are rebuilt every frame at fixed sizes and in a fixed colour
					// and drawn with depth sorting; index 7 has no preview branch, so only the
					// icons show for it.
					TriangleRenderer[] t = JpegEncoder.buildBox(new Point3D(-500, -900, -500), new Point3D(500, 100, 500),
					        0x5500);
					renderFaces(t, true, 0);
				}
				else if (this.primitiveIndex == 1)
				{
					renderFaces(JpegEncoder.buildTorus(new Point3D(0, -500, 0), 1000, 200, 15, 15, 0x5500), true, 0);
				}
				else if (this.primitiveIndex == 2)
				{
					TriangleRenderer[] t = JpegEncoder.buildGable(new Point3D(0, -800, 0), new Point3D(-700, -800, 700),
					        1000, 0x5500);
					renderFaces(t, true, 0);
				}
				else if (this.primitiveIndex == 3)
				{
					TriangleRenderer[] t = JpegEncoder.buildCylinder(new Point3D(0, -800, 0), 700.0, 1000, 30, 0x5500);
					renderFaces(t, true, 0);
				}
				else if (this.primitiveIndex == 4)
				{
					TriangleRenderer[] t = JpegEncoder.buildTube(new Point3D(0, -800, 0), 700.0, 1000, 30, 0x5500);
					renderFaces(t, true, 0);
				}
				else if (this.primitiveIndex == 5)
				{
					TriangleRenderer[] t = JpegEncoder.buildSphere(new Point3D(0, -500, 0), 700.0, 10, 10, 0x5500);
					renderFaces(t, true, 0);
				}
				else if (this.primitiveIndex == 6)
				{
					// The disk and plane previews are drawn in array order without the depth sort.
					renderFaces(JpegEncoder.buildFan(new Point3D(0, -500, 0), 1000.0, 30, 0x5500), false, 0);
				}
				else if (this.primitiveIndex == 8)
				{
					renderFaces(JpegEncoder.buildQuad(new Point3D(-700, -500, 700), new Point3D(700, -500, -700),
					        0x5500), false, 0);
				}
				else if (this.primitiveIndex == 9)
				{
					// The light preview is two gables on the same base, one with height -500 and
					// one with +500, each filled flat in its own colour.
					fillFaces(JpegEncoder.buildGable(new Point3D(0, -400, 0), new Point3D(-150, -400, 150),
					        -500, 0xDDDD00));

					fillFaces(JpegEncoder.buildGable(new Point3D(0, -400, 0), new Point3D(-150, -400, 150),
					        500, 0xDDDD00));
				}

				//
				// Сетка иконок
				//

				int x = 5, y = (lineHeight << 1) + 5;

				// Cells are 30 px (60 large) on a 35 (65) px pitch and wrap when the next cell
				// would pass the right edge. With width 240 and small icons, cells start at x 5,
				// 40, …, 180; the next would end at 245, so six fit per row, the same count
				// keyPressed gets from (240 - 5) / 35 for UP and DOWN.
				for (int i = 0; i < objectIcons.length; i++)
				{
					if (objectIcons[i] != null)
					{
						bufferGraphics.drawImage(objectIcons[i], x, y, Graphics.TOP | Graphics.LEFT);
					}
					// The current choice gets an inner red frame; the other cells only get the
					// grey outline drawn next.
					if (this.primitiveIndex == i + offset)
					{
						bufferGraphics.setColor(0xFF0000);
						bufferGraphics.drawRect(x + 1, y + 1, Settings2.largeIcons ? 58 : 28,
						        Settings2.largeIcons ? 58 : 28);
					}
					else
						bufferGraphics.setColor(0xCCCCCC);
					bufferGraphics
					        .drawRect(x, y, Settings2.largeIcons ? 60 : 30, Settings2.largeIcons ? 60 : 30);

					x += Settings2.largeIcons ? 65 : 35;
					if (x + (Settings2.largeIcons ? 60 : 30) > width)
					{
						x = 5;
						y += Settings2.largeIcons ? 65 : 35;
					}
				}

				//
				// Подписи
				//

				bufferGraphics.setFont(Settings2.font);
				drawRightLabel("Ok");
				bufferGraphics.setColor(Settings2.textColor);
				// names has ten entries, so primitiveIndex must stay within 0–9 here.
				bufferGraphics.drawString(names[this.primitiveIndex], width / 2, lineHeight + 1, Graphics.TOP
				        | Graphics.HCENTER);
				bufferGraphics.drawString(catalogName, width / 2, 1, Graphics.TOP | Graphics.HCENTER);

				// 5 degrees per frame, folded back once it passes 360.
				animFrame += 5;
				if (animFrame > 360)
					animFrame -= 360;
			}
		}
		// While a key is held, pendingKey is applied once per frame, which gives continuous
		// movement at frame rate; keyReleased sets it back to 0. handleDigitKey ends with
		// drawOverlay, so the change is already in bufferImage when it is blitted below.
		if (pendingKey != 0)
		{
			handleDigitKey(pendingKey);
		}

		//
		// Окно ввода числа дубликатов
		//

		if (screenState == 10)
		{
			{
				bufferGraphics.setColor(Settings2.background);
				// Dialog box: as wide as its caption, 60 px tall and centred; the number field is
				// three digits wide, measured on "999".
				int w = bufferGraphics.getFont().stringWidth(
				        Settings2.russian ? "Число дубликатов:" : "Num of copies");
				int h = bufferGraphics.getFont().getHeight();

				bufferGraphics.fillRect(width / 2 - w / 2, height / 2 - 30, w, 60);
				bufferGraphics.setColor(0);
				bufferGraphics.drawRect(width / 2 - w / 2, height / 2 - 30, w, 60);

				bufferGraphics.setColor(0x777777);
				bufferGraphics.fillRect(width / 2 - bufferGraphics.getFont().stringWidth("999") / 2,
				        height / 2 - h / 2, bufferGraphics.getFont().stringWidth("999"), h);

				bufferGraphics.setColor(Settings2.textColor);
				bufferGraphics.drawString(Settings2.russian ? "Число дубликатов:" : "Num of copies", width / 2 - w
				        / 2, height / 2 - 30, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawString("" + copies,
				        width / 2 - bufferGraphics.getFont().stringWidth("999") / 2, height / 2 - h / 2,
				        Graphics.TOP | Graphics.LEFT);

				bufferGraphics.setColor(0x888888);
				// Up and down buttons, 60 px squares centred on height / 4 and height - height /
				// 4; pointerPressed tests the same ±30 px regions to change copies.
				bufferGraphics.fillRoundRect(width / 2 - 30, height / 4 - 30, 60, 60, 20, 20);
				bufferGraphics.fillRoundRect(width / 2 - 30, height - height / 4 - 30, 60, 60, 20, 20);

				bufferGraphics.setColor(0);
				bufferGraphics.drawRoundRect(width / 2 - 30, height / 4 - 30, 60, 60, 20, 20);
				bufferGraphics.drawRoundRect(width / 2 - 30, height - height / 4 - 30, 60, 60, 20, 20);

				bufferGraphics.setColor(0xFFFFFF);
				bufferGraphics.fillTriangle(width / 2 - 10, height / 4 + 10, width / 2 + 10, height / 4 + 10,
				        width / 2, height / 4 - 10);
				bufferGraphics.fillTriangle(width / 2 - 10, height - height / 4 - 10, width / 2 + 10, height
				        - height / 4 - 10, width / 2, height - height / 4 + 10);

				drawLeftLabel("Ok");
				drawRightLabel(Settings2.russian ? "Отмена" : "Cancel");
			}
		}

		//
		// Окно-список 3д объектов
		//

		if (screenState == 9)
		{
			{
				bufferGraphics.setFont(objectList.font);
				bufferGraphics.setColor(0xCDCACC);
				// Popup width is the counter text plus four spaces.
				int w = objectList.font.stringWidth((Settings2.russian ? "Объектов: " : "Objects: ")
				        + scene.layers.size() + (Settings2.russian ? " выбрано: " : "selected: ")
				        + (selection == null || selection.isEmpty() ? 0 : selection.size()) + "    ");
				int h = objectList.font.getHeight();

				// If the entries plus two header rows do not fit, the popup fills the screen
				// height and the list scrolls inside a clipped area; otherwise a box is centred
				// around the rows. With h = 16, three meshes, one light and height 320: 16 * 6 =
				// 96 fits, lines = 4, the rows start at 160 - 32 = 128 and the headers at 96.
				if (h * ((scene.layers == null ? 0 : scene.layers.size())
				        + (scene.markers == null ? 0 : scene.markers.size()) + 2) > height)
				{

					bufferGraphics.fillRect(width / 2 - w / 2, 0, w, h << 1);
					bufferGraphics.setColor(Settings2.background);
					bufferGraphics.fillRect(width / 2 - w / 2, h << 1, w, height - (h << 1));

					bufferGraphics.setColor(Settings2.textColor);
					bufferGraphics.drawString(Settings2.russian ? "Выбор по списку" : "List choice", width / 2, 0,
					        Graphics.TOP | Graphics.HCENTER);
					bufferGraphics.drawString((Settings2.russian ? "Объектов: " : "Objects: ")
					        + ((scene.layers == null ? 0 : scene.layers.size()) + (scene.markers == null ? 0
					                : scene.markers.size()))
					        + (Settings2.russian ? " выбрано: " : "selected: ")
					        + (selection == null || selection.isEmpty() ? 0 : selection.size()), width / 2, h,
					        Graphics.TOP | Graphics.HCENTER);

					// Clip to the list area so scrolled rows do not draw over the headers; the
					// clip goes back to the full screen afterwards.
					bufferGraphics.setClip(width / 2 - w / 2, h << 1, w, height - (h << 1));
					objectList.paint(bufferGraphics, width / 2 - w / 2, h << 1, w, height - (h << 1), 1);
					// Selected entries are redrawn in green on their rows. Lights take rows 0 to
					// markers.size() - 1 and meshes follow, the order openObjectList builds, and
					// the row position adds objectList.topY and gapY.
					if (selection != null)
					{
						bufferGraphics.setColor(0x00AA00);
						for (int i = 0; i < selection.size(); i++)
						{
							if (selection.elementAt(i) instanceof Light)
							{
								bufferGraphics.drawString(""
								        + (scene.markers.indexOf(selection.elementAt(i)) + 1) + ". Omnilight",
								        width / 2, scene.markers.indexOf(selection.elementAt(i)) * h
								                + objectList.topY + objectList.gapY, Graphics.TOP | Graphics.HCENTER);
							}
							else
							{
								bufferGraphics.drawString(""
								        + (scene.layers.indexOf(selection.elementAt(i))
								                + (scene.markers == null ? 0 : scene.markers.size()) + 1) + ". "
								        + ((MeshGroup) selection.elementAt(i)).name, width / 2, (scene.layers
								        .indexOf(selection.elementAt(i))
								        + (scene.markers == null ? 0 : scene.markers.size()))
								        * h + objectList.topY + objectList.gapY, Graphics.TOP | Graphics.HCENTER);
							}
						}
					}

					bufferGraphics.setClip(0, 0, width, height);
					bufferGraphics.setColor(0);
					bufferGraphics.drawRect(width / 2 - w / 2, h << 1, w, height - (h << 1) - 1);
				}
				else
				{
					int lines = (scene.layers == null ? 0 : scene.layers.size())
					        + (scene.markers == null ? 0 : scene.markers.size());
					bufferGraphics.fillRect(width / 2 - w / 2, height / 2 - h * lines / 2 - (h << 1), w, h
					        * lines + (h << 1));
					bufferGraphics.setColor(Settings2.background);
					bufferGraphics.fillRect(width / 2 - w / 2, height / 2 - h * lines / 2, w, h * lines);

					bufferGraphics.setColor(Settings2.textColor);
					bufferGraphics.drawString(Settings2.russian ? "Выбор по списку" : "List choice", width / 2,
					        height / 2 - h * lines / 2 - (h << 1), Graphics.TOP | Graphics.HCENTER);
					bufferGraphics.drawString((Settings2.russian ? "Объектов: " : "Objects: ") + lines
					        + (Settings2.russian ? " выбрано: " : "selected: ")
					        + (selection == null || selection.isEmpty() ? 0 : selection.size()), width / 2,
					        height / 2 - h * (scene.layers.size() + (scene.markers == null ? 0 : scene.markers.size()))
					                / 2 - h, Graphics.TOP | Graphics.HCENTER);

					bufferGraphics.setClip(width / 2 - w / 2, height / 2 - h * lines / 2, w, h * lines);
					objectList.paint(bufferGraphics, width / 2 - w / 2, height / 2 - h * lines / 2, w, h
					        * lines + 5, 1);
					if (selection != null)
					{
						bufferGraphics.setColor(0x00AA00);
						for (int i = 0; i < selection.size(); i++)
						{
							if (selection.elementAt(i) instanceof Light)
							{
								bufferGraphics.drawString(""
								        + (scene.markers.indexOf(selection.elementAt(i)) + 1) + ". Omnilight",
								        width / 2, scene.markers.indexOf(selection.elementAt(i)) * h
								                + objectList.topY + objectList.gapY, Graphics.TOP | Graphics.HCENTER);
							}
							else
							{
								bufferGraphics.drawString(""
								        + (scene.layers.indexOf(selection.elementAt(i))
								                + (scene.markers == null ? 0 : scene.markers.size()) + 1) + ". "
								        + ((MeshGroup) selection.elementAt(i)).name, width / 2, (scene.layers
								        .indexOf(selection.elementAt(i))
								        + (scene.markers == null ? 0 : scene.markers.size()))
								        * h + objectList.topY + objectList.gapY, Graphics.TOP | Graphics.HCENTER);
							}
						}
					}
					bufferGraphics.setClip(0, 0, width, height);
					bufferGraphics.setColor(0);
					bufferGraphics.drawRect(width / 2 - w / 2, height / 2 - h * lines / 2 - (h << 1), w, h
					        * lines + (h << 1));
				}

				drawRightLabel("Ok");
				drawLeftLabel(Settings2.russian ? "Опции" : "Options");

				// Options popup at the bottom left: Select all on the upper row, Deselect on the
				// lower, and the highlight bar at height - selectState * h marks the upper row for
				// 2 and the lower for 1, matching what FIRE or the soft key then applies.
				if (selectState > 0)
				{
					bufferGraphics.setColor(Settings2.background);
					bufferGraphics.fillRect(0, height - (h << 1),
					        Settings2.font.stringWidth(Settings2.russian ? "Выделить все" : "Select all") + 3,
					        h << 1);
					bufferGraphics.setColor(0xAAAA00);
					bufferGraphics.fillRect(0, height - selectState * h - 1,
					        Settings2.font.stringWidth(Settings2.russian ? "Выделить все" : "Select all") + 3,
					        h);
					bufferGraphics.setColor(Settings2.textColor);
					bufferGraphics.drawString(Settings2.russian ? "Выделить все" : "Select all", 2, height
					        - (h << 1), Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawString(Settings2.russian ? "Снять все" : "Deselect", 2, height - h,
					        Graphics.TOP | Graphics.LEFT);

					bufferGraphics.setColor(0);
					bufferGraphics.drawRect(0, height - (h << 1) - 1,
					        Settings2.font.stringWidth(Settings2.russian ? "Выделить все" : "Select all") + 3,
					        h << 1);
				}
			}
		}

		//
		// Панели выбора инструментов
		//

		if (screenState == 4 || screenState == 3 || screenState == 5)
		{
			{
				// The panels start from the rendered frame in pixels, which wipes any earlier
				// overlay, and then draw the panel strip at the bottom.
				bufferGraphics.drawRGB(pixels, 0, width, 0, 0, width, height, false);

				//
				// Зацикливание выбора инструмента в пределах панели
				//

				if (screenState == 3)
				{
					// LEFT and RIGHT only step toolMode; the wrap into the panel's range happens
					// here, on the next frame. Camera panel 0–3, cursor/selection 4–7, transform
					// 8–10; RIGHT on tool 7 gives 8, which becomes 4 on the cursor panel.
					if (toolMode > 3)
						toolMode = 0;
					if (toolMode < 0)
						toolMode = 3;
				}
				else if (screenState == 4)
				{
					if (toolMode > 7)
						toolMode = 4;
					if (toolMode < 4)
						toolMode = 7;
				}
				else if (screenState == 5)
				{
					if (toolMode > 10)
						toolMode = 8;
					if (toolMode < 8)
						toolMode = 10;
				}

				//
				// Фон панели и иконки
				//

				bufferGraphics.setColor(Settings2.background);
				bufferGraphics.fillRect(0, height - (Settings2.largeIcons ? 67 : 37), width,
				        Settings2.largeIcons ? 67 : 37);
				bufferGraphics.setColor(0);
				bufferGraphics.drawRect(1, height - (Settings2.largeIcons ? 66 : 36), width - 3,
				        Settings2.largeIcons ? 64 : 34);

				// offset is the panel's first toolMode, col its icon count.
				int offset;
				int col;

				// Камера
				if (screenState == 3)
				{
					offset = 0;
					col = 4;
				}
				else
				// Курсор и выделение
				if (screenState == 4)
				{
					offset = 4;
					col = 4;
				}
				else
				// Трансформации объектов
				{
					offset = 8;
					col = 3;
				}

				for (int i = 0; i < col; i++)
				{
					// Icon i sits at x = i * 35 + 3 (65 when large); pointerPressed inverts this
					// with (x - 3) / 35 plus the panel's first toolMode.
					bufferGraphics.drawImage(toolIcons[i + offset], i
					        * (Settings2.largeIcons ? 65 : 35) + 3, height - (Settings2.largeIcons ? 64 : 34),
					        Graphics.TOP | Graphics.LEFT);
				}

				//
				// Рамка выбранной иконки
				//

				bufferGraphics.drawRect((toolMode - offset) * (Settings2.largeIcons ? 65 : 35) + 3,
				        height - (Settings2.largeIcons ? 64 : 34), Settings2.largeIcons ? 60 : 30,
				        Settings2.largeIcons ? 60 : 30);

				//
				// Стрелки перехода между панелями
				//

				bufferGraphics.setColor(0x777777);
				// Touch layout: left/right arrows above the strip for the previous/next panel,
				// tapped in the 40 px band that pointerPressed watches. Key layout: small up/down
				// marks for the UP/DOWN game actions. Each arrow is left out on the panel where it
				// would lead nowhere.
				if (Settings2.touchLayout)
				{
					if (screenState != 3)
						bufferGraphics.fillTriangle(width / 2 - 20, height - (Settings2.largeIcons ? 95 : 65),
						        width / 2 - 30, height - (Settings2.largeIcons ? 75 : 45), width / 2 - 10,
						        height - (Settings2.largeIcons ? 75 : 45));

					if (screenState != 5)
						bufferGraphics.fillTriangle(width / 2 + 20, height - (Settings2.largeIcons ? 75 : 45),
						        width / 2 + 30, height - (Settings2.largeIcons ? 95 : 65), width / 2 + 10,
						        height - (Settings2.largeIcons ? 95 : 65));
				}
				else
				{
					if (screenState > 3)
						bufferGraphics.fillTriangle(width / 2, height - (Settings2.largeIcons ? 65 : 35),
						        width / 2 - 5, height - (Settings2.largeIcons ? 62 : 32), width / 2 + 5, height
						                - (Settings2.largeIcons ? 62 : 32));

					if (screenState < 5)
						bufferGraphics.fillTriangle(width / 2, height - 3, width / 2 - 5, height - 6, width / 2 + 5,
						        height - 6);
				}
			}
		}
		else if (screenState == 2)
		{

			// The view menu column is as wide as its longest label; pointerPressed uses the same
			// width as its hit area.
			bufferGraphics.setColor(Settings2.background);
			bufferGraphics.fillRect(0, 0, menu.font.stringWidth(Settings2.russian ? "описанные боксы"
			        : "Bounding boxes"), height);
			bufferGraphics.setColor(0);
			bufferGraphics.drawRect(0, 0, menu.font.stringWidth(Settings2.russian ? "описанные боксы"
			        : "Bounding boxes"), height);

			menu.paint(bufferGraphics, 0, 0,
			        menu.font.stringWidth(Settings2.russian ? "описанные боксы" : "Bounding boxes"), height, 0);

		}

		// repaint at the end of paint schedules the next paint, so the canvas redraws
		// continuously, which drives the catalog spin and held keys.
		g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		//
		// Запрос следующего кадра
		//

		repaint();
	}

	/**
	 * Перенос буферов из кэша (если есть)
	 */
	private void restoreBuffers()
	{
		// Clears the frame before rendering. With a cache, it is copied into pixels and
		// depthBuffer; if keepBuffers was switched off since, the cache is dropped and the method
		// runs once more, now taking the no-cache path.
		if (savedPixels != null && savedDepth != null)
		{
			if (!Settings2.keepBuffers)
			{
				savedPixels = null;
				savedDepth = null;
				// Both cached arrays are null now, so the second call goes to the else branch and
				// the recursion stops.
				restoreBuffers();
				return;
			}
			System.arraycopy(savedPixels, 0, pixels, 0, pixels.length);
			System.arraycopy(savedDepth, 0, depthBuffer, 0, depthBuffer.length);
		}
		else
		{
			// Without a cache but with keepBuffers, saveBuffers allocates the cache and fills it
			// and pixels with cleared values.
			if (Settings2.keepBuffers)
			{
				saveBuffers();
			}
			else
			{
				// No caching: every pixel gets the background colour and every depth
				// Integer.MAX_VALUE.
				for (int i = 0; i < pixels.length; i++)
				{
					depthBuffer[i] = Integer.MAX_VALUE;
					pixels[i] = Settings2.background;
				}
			}
		}
	}

	/**
	 * Создание и очистка кэша буферов экрана
	 */
	public final void saveBuffers()
	{
		// Does nothing unless keepBuffers is set. Allocates the cache on first use, then fills
		// savedDepth with Integer.MAX_VALUE and both savedPixels and pixels with the background
		// colour; later restoreBuffers calls copy these values.
		if (!Settings2.keepBuffers)
			return;
		if (savedPixels == null)
			savedPixels = new int[width * height];

		if (savedDepth == null)
			savedDepth = new int[width * height];

		for (int i = 0; i < savedPixels.length; i++)
		{
			savedDepth[i] = Integer.MAX_VALUE;
			pixels[i] = savedPixels[i] = Settings2.background;
		}
	}

	/**
	 * Applies one step of key input for the current tool. In perspective view, keys outside 0–9
	 * are first mapped to game actions that orbit the camera by 5 degrees whatever the tool; digit
	 * keys then act by toolMode. Camera and transform steps re-render the scene, cursor steps only
	 * redraw the overlay, which is done at the end for every key.
	 */
	private void handleDigitKey(short key)
	{
		if ((key < KEY_NUM0 || key > KEY_NUM9) && viewType == 0)
		{

			switch (getGameAction(key))
			{
				case UP:
				{
					// Wrap example: 0 - 5 = -5 becomes 355. The upper checks use > 360, so 360
					// itself is kept.
					this.angleYZ -= 5;
					if (this.angleYZ < 0)
						this.angleYZ += 360;
					this.renderScene();

					break;
				}
				case LEFT:
				{
					this.angleXZ -= 5;
					if (this.angleXZ < 0)
						this.angleXZ += 360;
					this.renderScene();

					break;
				}
				case RIGHT:
				{
					this.angleXZ += 5;
					if (this.angleXZ > 360)
						this.angleXZ -= 360;
					this.renderScene();

					break;
				}
				case DOWN:
				{
					this.angleYZ += 5;
					if (this.angleYZ > 360)
						this.angleYZ -= 360;
					this.renderScene();

					break;
				}
				default:
				{
					break;
				}
			}
		}

		// Tools 0 and 6 move the 3D cursor. In perspective, 4/6 move along X, 2/8 along Y and 1/3
		// along Z, 50 units per step, 100 beyond distance 3000 and 200 beyond 5000.
		if (toolMode == 0 || toolMode == 6)
		{
			if (viewType == 0)
			{
				int step = 50;
				if (distance > 3000)
					step = 100;
				if (distance > 5000)
					step = 200;
				switch (key)
				{
					case KEY_NUM1:
					{
						this.cursor.worldZ -= step;
						break;
					}
					case KEY_NUM2:
					{
						this.cursor.worldY += step;
						break;
					}
					case KEY_NUM3:
					{
						this.cursor.worldZ += step;
						break;
					}
					case KEY_NUM4:
					{
						this.cursor.worldX -= step;
						break;
					}
					case KEY_NUM6:
					{
						this.cursor.worldX += step;
						break;
					}
					case KEY_NUM8:
					{
						this.cursor.worldY -= step;
						break;
					}
					default:
					{
						break;
					}
				}
			}
			else
			{
				// Orthographic views move the cursor in the view's plane: top (1) uses X with 4/6
				// and Z with 2/8, right (2) uses Z and Y, front (3) uses X and Y. The step shrinks
				// as distance grows: 50, 30 beyond 3000, 10 beyond 10000.
				int step = 50;
				if (distance > 10000)
					step = 10;
				else if (distance > 3000)
					step = 30;
				switch (key)
				{
					case KEY_NUM2:
					{
						if (viewType != 1)
							this.cursor.worldY += step;
						else
							this.cursor.worldZ += step;
						break;
					}
					case KEY_NUM4:
					{
						if (viewType != 1 && viewType != 3)
							this.cursor.worldZ -= step;
						else
							this.cursor.worldX -= step;
						break;
					}
					case KEY_NUM6:
					{
						if (viewType != 1 && viewType != 3)
							this.cursor.worldZ += step;
						else
							this.cursor.worldX += step;
						break;
					}
					case KEY_NUM8:
					{
						if (viewType == 1)
							this.cursor.worldZ -= step;
						else
							this.cursor.worldY -= step;
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
		else if (toolMode == 1)
		{
			// Orbit with digits, perspective only: 4/6 change angleXZ, 2/8 angleYZ and 1/3
			// angleXY, 5 degrees each.
			if (viewType == 0)
			{
				switch (key)
				{
					case KEY_NUM1:
					{
						this.angleXY -= 5;
						if (this.angleXY < 0)
							this.angleXY += 360;
						this.renderScene();

						break;
					}
					case KEY_NUM2:
					{
						this.angleYZ -= 5;
						if (this.angleYZ < 0)
							this.angleYZ += 360;
						this.renderScene();

						break;
					}
					case KEY_NUM3:
					{
						this.angleXY += 5;
						if (this.angleXY > 360)
							this.angleXY -= 360;
						this.renderScene();

						break;
					}
					case KEY_NUM4:
					{
						this.angleXZ -= 5;
						if (this.angleXZ < 0)
							this.angleXZ += 360;
						this.renderScene();

						break;
					}
					case KEY_NUM6:
					{
						this.angleXZ += 5;
						if (this.angleXZ > 360)
							this.angleXZ -= 360;
						this.renderScene();

						break;
					}
					case KEY_NUM8:
					{
						this.angleYZ += 5;
						if (this.angleYZ > 360)
							this.angleYZ -= 360;
						this.renderScene();

						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
		else if (toolMode == 2)
		{

			if (viewType == 0)
			{
				// Pan with digits: 4/6 on X, 2/8 on Y, 1/3 on Z; the step is 100, 150 beyond
				// distance 3000, 200 beyond 5000 and 300 beyond 7000.
				int step = 100;
				if (distance > 7000)
					step = 300;
				else if (distance > 5000)
					step = 200;
				else if (distance > 3000)
					step = 150;
				switch (key)
				{
					case KEY_NUM1:
					{
						this.offsetZ -= step;
						this.renderScene();

						break;
					}
					case KEY_NUM2:
					{
						this.offsetY -= step;
						this.renderScene();

						break;
					}
					case KEY_NUM3:
					{
						this.offsetZ += step;
						this.renderScene();

						break;
					}
					case KEY_NUM4:
					{
						this.offsetX += step;
						this.renderScene();

						break;
					}
					case KEY_NUM6:
					{
						this.offsetX -= step;
						this.renderScene();

						break;
					}
					case KEY_NUM8:
					{
						this.offsetY += step;
						this.renderScene();

						break;
					}
					default:
					{
						break;
					}
				}
			}
			else
			{
				// Orthographic pan uses the view's axes (2/8 on Z in top view, Y otherwise; 4/6 on
				// Z in right view, X otherwise) with steps of 100, 50 beyond 3000 and 10 beyond
				// 10000.
				int step = 100;
				if (distance > 10000)
					step = 10;
				else if (distance > 3000)
					step = 50;
				switch (key)
				{
					case KEY_NUM2:
					{
						if (viewType == 1)
							this.offsetZ -= step;
						else
							this.offsetY -= step;
						this.renderScene();

						break;
					}
					case KEY_NUM4:
					{
						if (viewType == 2)
							this.offsetZ += step;
						else
							this.offsetX += step;
						this.renderScene();

						break;
					}
					case KEY_NUM6:
					{
						if (viewType == 2)
							this.offsetZ -= step;
						else
							this.offsetX -= step;
						this.renderScene();

						break;
					}
					case KEY_NUM8:
					{
						if (viewType == 1)
							this.offsetZ += step;
						else
							this.offsetY += step;
						this.renderScene();
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
		else if (toolMode == 3)
		{
			// Zoom: 2 lowers distance, 8 raises it. Perspective uses 100 per step; orthographic
			// views use 20 below -5000, 200 above 2000 and 100 between.
			if (key == KEY_NUM2)
			{
				if (viewType != 0 && distance < -5000)
					this.distance -= 20;
				else if (viewType != 0 && distance > 2000)
					this.distance -= 200;
				else
					this.distance -= 100;
				this.renderScene();
			}
			if (key == KEY_NUM8)
			{
				if (viewType != 0 && distance < -5000)
					this.distance += 20;
				else if (viewType != 0 && distance > 2000)
					this.distance += 200;
				else
					this.distance += 100;
				this.renderScene();
			}
		}
		else if (toolMode == 5 || toolMode == 4)
		{
			// The pick and rectangle tools move only the cursor's screen position, 3 px per step;
			// its world coordinates stay as they are.
			switch (key)
			{
				case KEY_NUM2:
				{
					this.cursor.screenY -= 3;
					break;
				}
				case KEY_NUM4:
				{
					this.cursor.screenX -= 3;
					break;
				}
				case KEY_NUM6:
				{
					this.cursor.screenX += 3;
					break;
				}
				case KEY_NUM8:
				{
					this.cursor.screenY += 3;
					break;
				}
				default:
				{
					break;
				}
			}
		}
		else if (toolMode == 8)
		{
			// Move preview: digit keys add to moveX/Y/Z (1/3 Z, 2/8 Y, 4/6 X); the step is 20, 50
			// beyond distance 3000 and 100 beyond 5000. renderScene draws the selection with the
			// offset while the stored geometry stays unchanged until commit.
			int step = 20;
			if (distance > 3000)
				step = 50;
			if (distance > 5000)
				step = 100;
			switch (key)
			{
				case KEY_NUM1:
				{
					this.moveZ += step;
					this.renderScene();
					break;
				}
				case KEY_NUM2:
				{
					this.moveY += step;
					this.renderScene();

					break;
				}
				case KEY_NUM3:
				{
					this.moveZ -= step;
					this.renderScene();

					break;
				}
				case KEY_NUM4:
				{
					this.moveX -= step;
					this.renderScene();

					break;
				}
				case KEY_NUM6:
				{
					this.moveX += step;
					this.renderScene();

					break;
				}
				case KEY_NUM8:
				{
					this.moveY -= step;
					this.renderScene();
					break;
				}
				default:
				{
					break;
				}
			}
		}
		else if (toolMode == 9)
		{
			// Rotate preview: 2 degrees per step, 4/6 about Y, 2/8 about X, 1/3 about Z.
			switch (key)
			{
				case KEY_NUM1:
				{
					this.rotZ += 2;
					this.renderScene();
					break;
				}
				case KEY_NUM2:
				{
					this.rotX -= 2;
					this.renderScene();

					break;
				}
				case KEY_NUM3:
				{
					this.rotZ -= 2;
					this.renderScene();

					break;
				}
				case KEY_NUM4:
				{
					this.rotY += 2;
					this.renderScene();

					break;
				}
				case KEY_NUM6:
				{
					this.rotY -= 2;
					this.renderScene();

					break;
				}
				case KEY_NUM8:
				{
					this.rotX += 2;
					this.renderScene();

					break;
				}
				default:
				{
					break;
				}
			}
		}
		else if (toolMode == 10)
		{
			// Scale preview: each step multiplies or divides one factor by 1.02, so ten presses of
			// 6 give 1.02^10 ≈ 1.22 on X.
			switch (key)
			{
				case KEY_NUM1:
				{
					this.scaleZ /= 1.02;
					this.renderScene();
					break;
				}
				case KEY_NUM2:
				{
					this.scaleY *= 1.02;
					this.renderScene();

					break;
				}
				case KEY_NUM3:
				{
					this.scaleZ *= 1.02;
					this.renderScene();

					break;
				}
				case KEY_NUM4:
				{
					this.scaleX /= 1.02;
					this.renderScene();

					break;
				}
				case KEY_NUM6:
				{
					this.scaleX *= 1.02;
					this.renderScene();

					break;
				}
				case KEY_NUM8:
				{
					this.scaleY /= 1.02;
					this.renderScene();
					break;
				}
				default:
				{
					break;
				}
			}
		}
		// The overlay is redrawn for every key, so cursor moves, which skip renderScene, still
		// appear.
		drawOverlay();
	}

	/**
	 * Установка матрицы камеры из текущих параметров вида
	 */
	private void applyCamera()
	{
		// Rebuilds the camera from scratch: pan by the offsets, rotate by angleXZ about Y, angleYZ
		// about X and angleXY about Z, then move by distance along Z. Every preview that
		// overwrites transform with an object matrix calls this afterwards so later projections
		// use the camera again.
		transform.reset();
		transform.translate(this.offsetX, this.offsetY, this.offsetZ);
		transform.rotateY(this.angleXZ);
		transform.rotateX(this.angleYZ);
		transform.rotateZ(this.angleXY);
		transform.translate(0, 0, this.distance);
	}

	/**
	 * Отрисовка 3д сцены
	 */
	public final void renderScene()
	{
		//
		// Очистить кадр
		//

		this.restoreBuffers();

		//
		// Установить матрицу камеры
		//

		this.applyCamera();

		//
		// Нарисовать сетку
		//

		if (Settings2.showGrid)
		{
			{
				// renderScene works in a fixed order: clear, set the camera, grid, project lights,
				// draw unselected meshes, then the selected ones with their preview matrix plus
				// bounds and axes. The perspective grid is 21 lines each way, 100 units apart from
				// -1000 to 1000 on the Y = 0 plane, drawn into pixels without the depth buffer.
				if (viewType == 0)
				{
					for (int i = -1000; i <= 1000; i += 100)
					{
						Point3D s1 = new Point3D(i, 0, -1000);
						Point3D s2 = new Point3D(i, 0, 1000);

						s1.transform(transform);
						s2.transform(transform);

						new LineSegment(s1, s2, Settings2.gridColor).applyBuffer(pixels);

						s1 = new Point3D(-1000, 0, i);
						s2 = new Point3D(1000, 0, i);

						s1.transform(transform);
						s2.transform(transform);

						new LineSegment(s1, s2, Settings2.gridColor).applyBuffer(pixels);
					}
				}
				else
				{
					// Orthographic views get a flat 10 px screen grid: every tenth column,
					// stepping by width down the array, and every tenth row.
					for (int i = 0; i < width; i += 10)
						for (int c = i; c < pixels.length; c += width)
							pixels[c] = Settings2.gridColor;
					for (int i = 0; i < height; i += 10)
						for (int c = i * width; c < (i * width) + width; c++)
							pixels[c] = Settings2.gridColor;
				}

			}
		}

		//
		// Спроецировать источники света (перемещаемые - со смещением)
		//

		if (scene.markers != null)
		{
			{
				for (int i = 0; i < scene.markers.size(); i++)
				{

					// A light being moved is offset by the pending move only while it is projected
					// and then restored, so its marker shows the preview position while its world
					// coordinates change only on commit.
					if ((toolMode == 8 && selectState == 1) && selection != null
					        && (selection.contains(scene.markers.elementAt(i))))
					{
						((Light) scene.markers.elementAt(i)).worldX += moveX;
						((Light) scene.markers.elementAt(i)).worldY += moveY;
						((Light) scene.markers.elementAt(i)).worldZ += moveZ;
					}
					if (scene.markers.elementAt(i) != null)
						((Light) scene.markers.elementAt(i)).project(transform);
					if ((toolMode == 8 && selectState == 1) && selection != null
					        && (selection.contains(scene.markers.elementAt(i))))
					{
						((Light) scene.markers.elementAt(i)).worldX -= moveX;
						((Light) scene.markers.elementAt(i)).worldY -= moveY;
						((Light) scene.markers.elementAt(i)).worldZ -= moveZ;
					}
				}
			}
		}

		//
		// Отрендерить в буфер полигоны
		//

		if (viewType != 0 && renderMode == 1)
			renderMode = 0;
		// Just above, renderMode 1 is replaced by 0 in orthographic views, and the field keeps
		// that value afterwards.
		if (!scene.layers.isEmpty())
		{
			{
				for (int i = 0; i < scene.layers.size(); i++)
				{
					MeshGroup obj = (MeshGroup) scene.layers.elementAt(i);
					// A mesh is skipped here only when it is selected while a move/rotate/scale
					// preview (tools 8–10, selectState 1) runs on the object tab; it is drawn
					// below with the preview matrix instead, so it is not shown twice.
					if (selection == null
					        || (!(selection.contains(obj)) || toolMode <= 7 || toolMode >= 11 || (selectState != 1) || MeshEditor.curTab != 0))
					{
						obj.render(pixels, depthBuffer, this.transform, scene.markers, this.renderMode, viewType);
					}
				}
			}
		}

		//
		// Выделенные объекты: трансформация, описанный бокс и оси
		//

		if (selection != null && !selection.isEmpty() && MeshEditor.curTab == 0)
		{
			{
				for (int c = 0; c < selection.size(); c++)
				{
					if (!(selection.elementAt(c) instanceof Light))
					{
						MeshGroup obj = (MeshGroup) selection.elementAt(c);
						// In copy mode the original is also drawn in place, so the preview shows
						// the original and the copy together.
						if (selectState == 1)
						{
							if (multiSelect)
								obj.render(pixels, depthBuffer, this.transform, scene.markers, this.renderMode,
								        viewType);
							if (toolMode == 8)
							{
								// The preview matrices are the commit matrices of applyTransform
								// followed by the camera: move by the deltas, or shift the pivot
								// to the origin, rotate Y, X, Z (or scale) and shift back.
								transform.reset();
								transform.translate(moveX, moveY, moveZ);
								transform.translate(this.offsetX, this.offsetY, this.offsetZ);
								transform.rotateY(angleXZ);
								transform.rotateX(angleYZ);
								transform.rotateZ(angleXY);
								transform.translate(0, 0, distance);

							}
							else if (toolMode == 9)
							{
								transform.reset();
								transform.translate(-pivotX, -pivotY, -pivotZ);
								transform.rotateY(rotY);
								transform.rotateX(rotX);
								transform.rotateZ(rotZ);
								transform.translate(pivotX, pivotY, pivotZ);

								transform.translate(this.offsetX, this.offsetY, this.offsetZ);
								transform.rotateY(angleXZ);
								transform.rotateX(angleYZ);
								transform.rotateZ(angleXY);
								transform.translate(0, 0, distance);

							}
							else if (toolMode == 10)
							{
								transform.reset();
								transform.translate(-pivotX, -pivotY, -pivotZ);
								transform.scale(scaleX, scaleY, scaleZ);
								transform.translate(pivotX, pivotY, pivotZ);

								transform.translate(this.offsetX, this.offsetY, this.offsetZ);
								transform.rotateY(angleXZ);
								transform.rotateX(angleYZ);
								transform.rotateZ(angleXY);
								transform.translate(0, 0, distance);

							}
							obj.render(pixels, depthBuffer, this.transform, scene.markers, this.renderMode, viewType);
							// Restore the camera for the next object and for the bounds and axes
							// below.
							applyCamera();

						}

						// The white box uses the stored min/max, so during a preview it stays
						// around the committed position; render mode 3 is passed for it.
						MeshGroup bounds = new MeshGroup(JpegEncoder.buildWireframe(new Point3D(obj.minX, obj.minY,
						        obj.minZ), new Point3D(obj.maxX, obj.maxY, obj.maxZ), 0xFFFFFF), null, -1);
						bounds.render(pixels, depthBuffer, this.transform, null, 3, viewType);
						// Axes 300 units long along +X, +Y and +Z from the stored centre, drawn
						// against the depth buffer in selectionColor.
						Point3D s1 = new Point3D(obj.centerX, obj.centerY, obj.centerZ);
						Point3D s2 = new Point3D(obj.centerX + 300, obj.centerY, obj.centerZ);
						Point3D s3 = new Point3D(obj.centerX, obj.centerY + 300, obj.centerZ);
						Point3D s4 = new Point3D(obj.centerX, obj.centerY, obj.centerZ + 300);
						s1.transform(transform);
						s2.transform(transform);
						s3.transform(transform);
						s4.transform(transform);
						new LineSegment(s1, s2, Settings2.selectionColor).drawRotated(pixels, depthBuffer, viewType);
						new LineSegment(s1, s3, Settings2.selectionColor).drawRotated(pixels, depthBuffer, viewType);
						new LineSegment(s1, s4, Settings2.selectionColor).drawRotated(pixels, depthBuffer, viewType);
					}
				}
			}
		}

	}

	/**
	 * Показывает подписи софт-клавиш и перезапускает таймер на 3 секунды
	 */
	public final void restartResetTimer()
	{
		// Cancels any pending timer first so only one is scheduled; the 3 s delay restarts on
		// every call.
		this.buttonsVisible = true;
		if (this.resetTimer != null)
		{
			this.resetTimer.cancel();
			this.resetTimer = null;
		}
		this.resetTimer = new Timer();
		ResetTask timerAction = new ResetTask(this);
		this.resetTimer.schedule(timerAction, 3000);
	}

	/**
	 * Рисование фигур, курсора и интерфейса поверх кадра
	 */
	public final void drawOverlay()
	{
		// The catalog draws the whole buffer itself, so the overlay is skipped there.
		if (screenState == 1)
			return;
		// Every overlay starts from a fresh copy of the rendered frame.
		this.bufferGraphics.drawRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height, false);

		//
		// Превью создаваемого примитива
		//

		if (selectState > 0 && toolMode == 0)
		{
			{
				// Проекция опорных точек
				if (pointA != null)
					pointA.transform(transform);
				// Project the anchors with the current camera so their screenX/screenY match the
				// view.
				if (pointB != null)
					pointB.transform(transform);

				// Touch layout sizes the preview from the finger's screen distance to the anchor,
				// 10 world units per pixel; the same formulas build the object in pointerReleased.
				if (Settings2.touchLayout)
				{
					// Размер задаётся положением пальца
					if (this.primitiveIndex == 0)
					{
						// Half edge: the pixel distance cast to int, times 10. Anchor on screen at
						// (100, 100) and finger at (130, 140) give sqrt(900 + 1600) = 50 and value
						// 500, a 1000-unit cube around the anchor.
						int value = (int) Math.sqrt((pointA.screenX - pointerX)
						        * (pointA.screenX - pointerX) + (pointA.screenY - pointerY)
						        * (pointA.screenY - pointerY)) * 10;
						TriangleRenderer[] t = JpegEncoder.buildBox(new Point3D(pointA.worldX - value,
						        pointA.worldY - value, pointA.worldZ - value), new Point3D(pointA.worldX
						        + value, pointA.worldY + value, pointA.worldZ + value), color);
						renderFaces(t, true, this.viewType);

					}

					else if (this.primitiveIndex == 1)
					{
						// Radii from the horizontal and vertical pixel offsets; the preview uses
						// 5×5 segments, the committed torus 20×10.
						TriangleRenderer[] t = JpegEncoder.buildTorus(pointA, Math.abs(pointA.screenX
						        - pointerX) * 10, Math.abs(pointA.screenY - pointerY) * 10, 5, 5,
						        color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 2)
					{
						// Base corner shifted by the horizontal offset on X and Z; the height is
						// signed, positive when the finger is above the anchor because screen Y
						// grows downward.
						TriangleRenderer[] t = JpegEncoder.buildGable(pointA, new Point3D(pointA.worldX
						        + (Math.abs(pointA.screenX - pointerX) * 10), pointA.worldY,
						        pointA.worldZ + (Math.abs(pointA.screenX - pointerX) * 10)),
						        (pointA.screenY - pointerY) * 10, color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 3)
					{

						// Radius from |dx|, signed height from dy as for the gable; 10 segments in
						// the preview, 30 on commit.
						TriangleRenderer[] t = JpegEncoder.buildCylinder(pointA, Math.abs(pointA.screenX
						        - pointerX) * 10, (pointA.screenY - pointerY) * 10, 10,
						        color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 4)
					{

						TriangleRenderer[] t = JpegEncoder.buildTube(pointA, Math.abs(pointA.screenX
						        - pointerX) * 10, (pointA.screenY - pointerY) * 10, 10,
						        color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 5)
					{
						TriangleRenderer[] t = JpegEncoder.buildSphere(pointA, Math.sqrt((pointA.screenX - pointerX)
						        * (pointA.screenX - pointerX) + (pointA.screenY - pointerY)
						        * (pointA.screenY - pointerY)) * 10.0, 10, 10, color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 6)
					{
						if (selectState == 1)
						{

							TriangleRenderer[] t = JpegEncoder.buildFan(pointA, Math.sqrt((pointA.screenX - pointerX)
							        * (pointA.screenX - pointerX) + (pointA.screenY - pointerY)
							        * (pointA.screenY - pointerY)) * 10.0, 10, color);
							renderFaces(t, true, this.viewType);

						}

					}
					else if (this.primitiveIndex == 7)
					{

						// Triangle mode draws the triangles collected so far; step 2 marks the
						// first vertex with a cross, step 3 both vertices and the edge between
						// them.
						newObject.paint(bufferGraphics, transform, null);
						if (selectState == 2)
						{
							bufferGraphics.setColor(0xBB0000);
							bufferGraphics.fillRect(pointA.screenX - 1, pointA.screenY - 10, 2, 20);
							bufferGraphics.fillRect(pointA.screenX - 10, pointA.screenY - 1, 20, 2);
							bufferGraphics.setColor(0);
							bufferGraphics.fillRect(pointA.screenX - 4, pointA.screenY - 4, 8, 8);
						}
						if (selectState == 3)
						{
							bufferGraphics.setColor(0xBB0000);
							bufferGraphics.fillRect(pointA.screenX - 1, pointA.screenY - 10, 2, 20);
							bufferGraphics.fillRect(pointA.screenX - 10, pointA.screenY - 1, 20, 2);
							bufferGraphics.fillRect(pointB.screenX - 1, pointB.screenY - 10, 2, 20);
							bufferGraphics.fillRect(pointB.screenX - 10, pointB.screenY - 1, 20, 2);
							bufferGraphics.setColor(0);
							bufferGraphics.fillRect(pointA.screenX - 4, pointA.screenY - 4, 8, 8);
							bufferGraphics.fillRect(pointB.screenX - 4, pointB.screenY - 4, 8, 8);
							bufferGraphics.setColor(color);
							bufferGraphics.drawLine(pointA.screenX, pointA.screenY,
							        pointB.screenX, pointB.screenY);

						}

					}
					else if (this.primitiveIndex == 8 && selectState == 1)
					{
						// Plane half sizes: |dx| * 10 on X and |dy| * 10 on Z, at the anchor's
						// height.
						TriangleRenderer[] t = JpegEncoder.buildQuad(
						        new Point3D(pointA.worldX - (Math.abs(pointA.screenX - pointerX) * 10),
						                pointA.worldY, pointA.worldZ
						                        - (Math.abs(pointA.screenY - pointerY) * 10)),
						        new Point3D(pointA.worldX + (Math.abs(pointA.screenX - pointerX) * 10),
						                pointA.worldY, pointA.worldZ
						                        + (Math.abs(pointA.screenY - pointerY) * 10)),
						        color);
						renderFaces(t, true, this.viewType);
					}
				}
				else
				{
					// Размер задаётся положением курсора
					if (this.primitiveIndex == 0)
					{
						// Key layout: the cursor sets the size relative to the anchor; for the box
						// the two points are opposite corners.
						TriangleRenderer[] t = JpegEncoder.buildBox(pointA, cursor, color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 1)
					{
						// Major radius is the X/Z distance from anchor to cursor, minor radius the
						// Y difference: anchor (0, 0, 0) and cursor (300, 100, 400) give 500 and
						// 100.
						TriangleRenderer[] t = JpegEncoder.buildTorus(pointA, (int) Math.sqrt((cursor.worldX - pointA.worldX)
						        * (cursor.worldX - pointA.worldX) + (cursor.worldZ - pointA.worldZ)
						        * (cursor.worldZ - pointA.worldZ)), (int) Math.sqrt((cursor.worldY - pointA.worldY)
						        * (cursor.worldY - pointA.worldY)), 5, 5, color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 2)
					{
						// Base from the anchor to the cursor's X and Z at the anchor's height; the
						// height is cursor Y minus anchor Y and may be negative.
						TriangleRenderer[] t = JpegEncoder.buildGable(pointA, new Point3D(cursor.worldX,
						        pointA.worldY, cursor.worldZ), cursor.worldY - pointA.worldY,
						        color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 3)
					{

						TriangleRenderer[] t = JpegEncoder.buildCylinder(pointA, Math.sqrt((cursor.worldX - pointA.worldX)
						        * (cursor.worldX - pointA.worldX) + (cursor.worldZ - pointA.worldZ)
						        * (cursor.worldZ - pointA.worldZ)), cursor.worldY - pointA.worldY,
						        10, color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 4)
					{

						TriangleRenderer[] t = JpegEncoder.buildTube(pointA, Math.sqrt((cursor.worldX - pointA.worldX)
						        * (cursor.worldX - pointA.worldX) + (cursor.worldZ - pointA.worldZ)
						        * (cursor.worldZ - pointA.worldZ)), cursor.worldY - pointA.worldY,
						        10, color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 5)
					{
						// Sphere radius is the full 3D distance from anchor to cursor.
						TriangleRenderer[] t = JpegEncoder.buildSphere(pointA, Math.sqrt((cursor.worldX - pointA.worldX)
						        * (cursor.worldX - pointA.worldX) + (cursor.worldZ - pointA.worldZ)
						        * (cursor.worldZ - pointA.worldZ) + (cursor.worldY - pointA.worldY)
						        * (cursor.worldY - pointA.worldY)), 10, 10, color);
						renderFaces(t, true, this.viewType);

					}
					else if (this.primitiveIndex == 6)
					{
						if (selectState == 1)
						{

							TriangleRenderer[] t = JpegEncoder.buildFan(pointA, Math.sqrt((cursor.worldX - pointA.worldX)
							        * (cursor.worldX - pointA.worldX) + (cursor.worldZ - pointA.worldZ)
							        * (cursor.worldZ - pointA.worldZ)), 10, color);
							renderFaces(t, true, this.viewType);

						}

					}
					else if (this.primitiveIndex == 7)
					{

						// After the collected triangles, step 2 draws the edge from the first
						// vertex to the cursor and step 3 fills the triangle the next press would
						// add.
						newObject.paint(bufferGraphics, transform, null);

						bufferGraphics.setColor(color);
						if (selectState == 2)
							bufferGraphics.drawLine(pointA.screenX, pointA.screenY,
							        cursor.screenX, cursor.screenY);
						if (selectState == 3)
							bufferGraphics.fillTriangle(pointA.screenX, pointA.screenY,
							        pointB.screenX, pointB.screenY, cursor.screenX,
							        cursor.screenY);
					}
					else if (this.primitiveIndex == 8 && selectState == 1)
					{
						TriangleRenderer[] t = JpegEncoder.buildQuad(pointA, cursor, color);
						renderFaces(t, true, this.viewType);
					}
				}
			}
		}

		//
		// Матрица трансформации выделенных полигонов или вершин
		//

		if ((MeshEditor.curTab == 1 || MeshEditor.curTab == 2) && selectState == 1)
		{

			// For the face and vertex tabs during a preview, transform is set to the same matrix
			// renderScene uses for objects, so the highlights below appear at their transformed
			// places; applyCamera follows each highlight loop.
			if (toolMode == 8)
			{
				transform.reset();
				transform.translate(moveX, moveY, moveZ);
				transform.translate(this.offsetX, this.offsetY, this.offsetZ);
				transform.rotateY(angleXZ);
				transform.rotateX(angleYZ);
				transform.rotateZ(angleXY);
				transform.translate(0, 0, distance);

			}
			else if (toolMode == 9)
			{
				transform.reset();
				transform.translate(-pivotX, -pivotY, -pivotZ);
				transform.rotateY(rotY);
				transform.rotateX(rotX);
				transform.rotateZ(rotZ);
				transform.translate(pivotX, pivotY, pivotZ);

				transform.translate(this.offsetX, this.offsetY, this.offsetZ);
				transform.rotateY(angleXZ);
				transform.rotateX(angleYZ);
				transform.rotateZ(angleXY);
				transform.translate(0, 0, distance);

			}
			else if (toolMode == 10)
			{
				transform.reset();
				transform.translate(-pivotX, -pivotY, -pivotZ);
				transform.scale(scaleX, scaleY, scaleZ);
				transform.translate(pivotX, pivotY, pivotZ);

				transform.translate(this.offsetX, this.offsetY, this.offsetZ);
				transform.rotateY(angleXZ);
				transform.rotateX(angleYZ);
				transform.rotateZ(angleXY);
				transform.translate(0, 0, distance);
			}
		}

		//
		// Подсветка выделенных полигонов или вершин
		//

		if (MeshEditor.curTab == 1 && (faceSelection != null && !faceSelection.isEmpty()))
		{
			{
				// Each face is projected with transform and painted in selectionColor.
				for (int i = 0; i < faceSelection.size(); i++)
				{
					((Triangle) faceSelection.elementAt(i)).process(transform);
					((Triangle) faceSelection.elementAt(i)).paintRegion(bufferGraphics, Settings2.selectionColor, this.viewType);
				}

				applyCamera();

			}
		}
		else if (MeshEditor.curTab == 2 && (pointSelection != null && !pointSelection.isEmpty()))
		{
			{
				for (int i = 0; i < pointSelection.size(); i++)
				{
					// Each selected vertex becomes a 12 px square centred on its projection.
					Point3D p = (Point3D) pointSelection.elementAt(i);
					p.transform(transform);
					this.bufferGraphics.setColor(Settings2.selectionColor);
					this.bufferGraphics.fillRect(p.screenX - 6, p.screenY - 6, 12, 12);
				}

				applyCamera();

			}
		}

		//
		// Источники света
		//

		if (scene.markers != null)
		{
			{
				for (int i = 0; i < scene.markers.size(); i++)
				{
					// Lights are 20 px circles at the screen position set by renderScene's project
					// call; selected ones use selectionColor.
					if (scene.markers.elementAt(i) != null)
					{
						bufferGraphics
						        .setColor((selection == null || !selection.contains(scene.markers.elementAt(i))) ? Settings2.lightColor
						                : Settings2.selectionColor);
						bufferGraphics.fillArc(((Light) scene.markers.elementAt(i)).screenX - 10,
						        ((Light) scene.markers.elementAt(i)).screenY - 10, 20, 20, 0, 360);
					}
				}
			}
		}

		// Рамка выделения на экране
		if (toolMode == 5 && this.dragging)
		{
			this.bufferGraphics.setColor(0x000000);
			// The rectangle runs from the start corner to the current point (the finger in touch
			// layout, the cursor otherwise), with its top-left at the smaller coordinates and the
			// absolute differences as its size.
			int x = Settings2.touchLayout ? (this.pointerX < this.startX ? this.pointerX : this.startX)
			        : (this.cursor.screenX < this.startX ? this.cursor.screenX : this.startX), y = Settings2.touchLayout ? (this.pointerY < this.startY ? this.pointerY
			        : this.startY)
			        : (this.cursor.screenY < this.startY ? this.cursor.screenY : this.startY);
			// Dotted only for the rectangle; the stroke is set back to solid so later drawing is
			// unaffected.
			bufferGraphics.setStrokeStyle(Graphics.DOTTED);
			this.bufferGraphics.drawRect(x, y,
			        Math.abs((Settings2.touchLayout ? this.pointerX : this.cursor.screenX) - this.startX),
			        Math.abs((Settings2.touchLayout ? this.pointerY : this.cursor.screenY) - this.startY));
			bufferGraphics.setStrokeStyle(Graphics.SOLID);
		}

		// Объёмная рамка выделения
		if (toolMode == 6 && dragging)
		{
			{
				MeshGroup wires;
				// Touch layout shows a cube around pointA with half edge from the finger's pixel
				// distance times 10, the cube pointerReleased selects with; with keys the box runs
				// from the stored start corner to the cursor.
				if (Settings2.touchLayout && pointA != null)
				{
					pointA.transform(transform);
					int value = (int) Math.sqrt((pointA.screenX - pointerX) * (pointA.screenX - pointerX)
					        + (pointA.screenY - pointerY) * (pointA.screenY - pointerY)) * 10;
					wires = new MeshGroup(JpegEncoder.buildWireframe(new Point3D(pointA.worldX - value, pointA.worldY
					        - value, pointA.worldZ - value), new Point3D(pointA.worldX + value, pointA.worldY + value,
					        pointA.worldZ + value), 0), "", -1);
				}
				else
					wires = new MeshGroup(JpegEncoder.buildWireframe(new Point3D(startX, startY, startZ), cursor, 0), "",
					        -1);
				wires.paint(bufferGraphics, transform, null);
			}
		}

		// Текущий курсор
		if ((toolMode == 0 || (this.toolMode >= 4 && this.toolMode <= 6)) && !Settings2.touchLayout)
		{
			// The crosshair is drawn only in key layout, for create, pick and the two
			// area-selection tools. Create and box selection project the world cursor; pick and
			// rectangle selection use its screen position directly.
			int cursorX = 0, cursorY = 0;
			if (toolMode == 0 || toolMode == 6)
				cursor.transform(transform);

			bufferGraphics.setColor(Settings2.toolColor);
			if (viewType == 0 || toolMode == 5 || toolMode == 4)
			{
				cursorX = cursor.screenX;
				cursorY = cursor.screenY;

			}
			else
			{
				if (viewType == 1)
				{
					// Orthographic views place the cursor with their own scale: distance / 10000 +
					// 0.1 when positive, 0.1 at zero, 0.1 + distance / 100000 when negative.
					// distance 2000 gives 0.3, so cursor X 500 with offsetX 0 lands 150 px right
					// of centre in top view.
					double dist = (distance > 0) ? (distance / 10000.0) + 0.1
					        : (distance == 0) ? 0.1 : 0.1 + (distance / 100000.0);
					cursorX = (int) (width / 2 + offsetX * dist + cursor.worldX * dist);
					cursorY = (int) (height / 2 - offsetZ * dist - cursor.worldZ * dist);

				}
				else if (viewType == 2)
				{

					double dist = (distance > 0) ? (distance / 10000.0) + 0.1
					        : (distance == 0) ? 0.1 : 0.1 + (distance / 100000.0);
					cursorX = (int) (width / 2 + offsetZ * dist + cursor.worldZ * dist);
					cursorY = (int) (height / 2 - offsetY * dist - cursor.worldY * dist);
				}
				else if (viewType == 3)
				{

					double dist = (distance > 0) ? (distance / 10000.0) + 0.1
					        : (distance == 0) ? 0.1 : 0.1 + (distance / 100000.0);
					cursorX = (int) (width / 2 + offsetX * dist + cursor.worldX * dist);
					cursorY = (int) (height / 2 - offsetY * dist - cursor.worldY * dist);
				}
			}

			bufferGraphics.fillRect(cursorX - 1, cursorY - 10, 2, 20);
			bufferGraphics.fillRect(cursorX - 10, cursorY - 1, 20, 2);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(cursorX - 4, cursorY - 4, 8, 8);
		}

		// Top-right corner: the chosen primitive icon, with the current colour swatch to its left;
		// their frames are drawn further down.
		this.bufferGraphics.drawImage(selectedIcon, this.width, 0, Graphics.TOP | Graphics.RIGHT);
		this.bufferGraphics.setColor(this.color);
		this.bufferGraphics.fillRect(this.width - (Settings2.largeIcons ? 125 : 65), 0, Settings2.largeIcons ? 60
		        : 30, Settings2.largeIcons ? 60 : 30);
		this.bufferGraphics.setColor(Settings2.textColor);
		this.bufferGraphics.setFont(Settings2.font);

		//
		// Координаты курсора или параметры камеры
		//

		if (toolMode == 0 || toolMode == 6)
		{
			// World coordinates are shown divided by 10: a cursor at X 1250 reads x:125.
			this.bufferGraphics.drawString("x:" + (this.cursor.worldX / 10) + "; y:" + (this.cursor.worldY / 10)
			        + "; z:" + (this.cursor.worldZ / 10), 0, 0, Graphics.TOP | Graphics.LEFT);

		}
		else if (toolMode == 1)
		{

			this.bufferGraphics
			        .drawString("yz:" + this.angleYZ + "; xz:" + this.angleXZ + "; xy:" + this.angleXY, 0, 0,
			                Graphics.TOP | Graphics.LEFT);
		}
		else if (toolMode == 2)
		{

			this.bufferGraphics.drawString(
			        "cx:" + (this.offsetX / 10) + "; cy:" + (this.offsetY / 10) + "; cz:" + (this.offsetZ / 10), 0, 0,
			        Graphics.TOP | Graphics.LEFT);
		}
		else if (toolMode == 3)
		{
			// Shown as distance + 300.
			this.bufferGraphics.drawString("dist:" + (distance + 300), 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Bottom-centre tool button, filled in textColor; the current tool icon is drawn over it
		// later, and a tap on it opens the panel for the current tool group.
		this.bufferGraphics.fillRoundRect(this.width / 2 - (Settings2.largeIcons ? 33 : 20), this.height
		        - (Settings2.largeIcons ? 62 : 31), Settings2.largeIcons ? 65 : 40, Settings2.largeIcons ? 60 : 30,
		        7, 7);

		// Рамки иконки примитива, цвета и кнопки инструментов

		this.bufferGraphics.setColor(0x000000);
		this.bufferGraphics.drawRect(this.width - (Settings2.largeIcons ? 60 : 30), 0, (Settings2.largeIcons ? 60
		        : 30) - 1, (Settings2.largeIcons ? 60 : 30));
		this.bufferGraphics.drawRoundRect(this.width / 2 - (Settings2.largeIcons ? 33 : 20), this.height
		        - (Settings2.largeIcons ? 62 : 31), Settings2.largeIcons ? 65 : 40, Settings2.largeIcons ? 60 : 30, 7,
		        7);
		this.bufferGraphics.drawRect(this.width - (Settings2.largeIcons ? 125 : 65), 0, (Settings2.largeIcons ? 60
		        : 30), (Settings2.largeIcons ? 60 : 30));

		// Touch transform layout: three columns split at width / 3 and 2 * width / 3 and labelled
		// X, Y and Z; pointerDragged picks the axis from the column where the drag started.
		if (toolMode >= 8 && selectState == 1 && Settings2.touchLayout)
		{
			{
				// Три колонки для перетаскивания по осям X, Y, Z
				this.bufferGraphics.drawRect(3, Settings2.largeIcons ? 63 : 33, width - 6, height
				        - (Settings2.largeIcons ? 106 : 76));
				this.bufferGraphics.drawLine(width / 3, Settings2.largeIcons ? 63 : 33, width / 3, height - 43);
				this.bufferGraphics.drawLine((width << 1) / 3, Settings2.largeIcons ? 63 : 33, (width << 1) / 3,
				        height - 43);

				this.bufferGraphics.setColor(Settings2.textColor);
				if (toolMode == 8)
				{

					this.bufferGraphics.drawString("X " + (moveX / 10), width / 3, Settings2.largeIcons ? 63 : 33,
					        Graphics.TOP | Graphics.RIGHT);
					this.bufferGraphics.drawString("Y " + (moveY / 10), width / 2,
					        Settings2.largeIcons ? 63 : 33, Graphics.TOP | Graphics.HCENTER);
					this.bufferGraphics.drawString("Z " + (moveZ / 10), (width << 1) / 3 + 1,
					        Settings2.largeIcons ? 63 : 33, Graphics.TOP | Graphics.LEFT);
				}
				else if (toolMode == 9)
				{
					this.bufferGraphics.drawString("X " + (rotX), width / 3,
					        Settings2.largeIcons ? 63 : 33, Graphics.TOP | Graphics.RIGHT);
					this.bufferGraphics.drawString("Y " + (rotY), width / 2, Settings2.largeIcons ? 63 : 33,
					        Graphics.TOP | Graphics.HCENTER);
					this.bufferGraphics.drawString("Z " + (rotZ), (width << 1) / 3 + 1,
					        Settings2.largeIcons ? 63 : 33, Graphics.TOP | Graphics.LEFT);
				}
				else if (toolMode == 10)
				{
					// Scale is shown with one decimal by cutting the string one character past the
					// point: 1.2189 shows as 1.2.
					this.bufferGraphics.drawString("X "
					        + String.valueOf(scaleX).substring(0,
					                String.valueOf(scaleX).indexOf('.') + 2), width / 3, Settings2.largeIcons
					        ? 63
					        : 33, Graphics.TOP | Graphics.RIGHT);
					this.bufferGraphics.drawString("Y "
					        + String.valueOf(scaleY).substring(0,
					                String.valueOf(scaleY).indexOf('.') + 2), width / 2, Settings2.largeIcons
					        ? 63
					        : 33, Graphics.TOP | Graphics.HCENTER);
					this.bufferGraphics.drawString("Z "
					        + String.valueOf(scaleZ).substring(0,
					                String.valueOf(scaleZ).indexOf('.') + 2), (width << 1) / 3 + 1,
					        Settings2.largeIcons ? 63 : 33, Graphics.TOP | Graphics.LEFT);
				}

				// Copy toggle above the right label, from height - 80 to height - 41, red while
				// multiSelect is on; pointerPressed toggles it in the right quarter between height
				// - 80 and height - 40.
				String title = Settings2.russian ? "Дубликат" : "Copy";
				bufferGraphics.setColor(multiSelect ? 0xBB3333 : 0x8888ff);
				bufferGraphics.fillRoundRect(width - bufferGraphics.getFont().stringWidth(title) - 5, height - 80,
				        bufferGraphics.getFont().stringWidth(title) + 5, 39, 15, 15);

				bufferGraphics.setColor(0);
				bufferGraphics.drawRoundRect(width - bufferGraphics.getFont().stringWidth(title) - 5, height - 80,
				        bufferGraphics.getFont().stringWidth(title) + 4, 38, 15, 15);

				bufferGraphics.setColor(0x555555);
				bufferGraphics.drawString(title, width - 4, height + Settings2.font.getHeight() / 2 - 60,
				        Graphics.BOTTOM | Graphics.RIGHT);
				bufferGraphics.setColor(Settings2.textColor);
				bufferGraphics.drawString(title, width - 3, height + Settings2.font.getHeight() / 2 - 59,
				        Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		this.bufferGraphics.drawImage(toolIcons[toolMode], width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);

		if (toolMode == 4 && Settings2.touchLayout)
		{
			{
				String title = Settings2.russian ? "Добавить" : "Add";

				bufferGraphics.setColor(multiSelect ? 0xBB3333 : 0x8888ff);
				bufferGraphics.fillRoundRect(width - bufferGraphics.getFont().stringWidth(title) - 5, height - 80,
				        bufferGraphics.getFont().stringWidth(title) + 5, 39, 15, 15);

				bufferGraphics.setColor(0);
				bufferGraphics.drawRoundRect(width - bufferGraphics.getFont().stringWidth(title) - 5, height - 80,
				        bufferGraphics.getFont().stringWidth(title) + 4, 38, 15, 15);

				bufferGraphics.setColor(0x555555);
				bufferGraphics.drawString(title, width - 4, height + Settings2.font.getHeight() / 2 - 60,
				        Graphics.BOTTOM | Graphics.RIGHT);
				bufferGraphics.setColor(Settings2.textColor);
				bufferGraphics.drawString(title, width - 3, height + Settings2.font.getHeight() / 2 - 59,
				        Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		// Soft-key labels show while buttonsVisible is set, and always in touch layout outside the
		// object list. They mirror the actions: right is Ok to finish a triangle object, Cancel
		// during a transform and Menu otherwise; left is Ok for transform tools.
		if (this.buttonsVisible || (Settings2.touchLayout && screenState != 9))
		{
			{
				// Подписи софт-клавиш

				if (this.primitiveIndex == 7 && selectState > 0 && toolMode == 0)
				{
					this.drawRightLabel("Ok");
				}
				else if (toolMode >= 8 && selectState == 1)
				{
					this.drawRightLabel(Settings2.russian ? "Отмена" : "Cancel");
				}
				else
				{
					this.drawRightLabel(Settings2.russian ? "Меню" : "Menu");
				}

				if (toolMode >= 8)
				{
					this.drawLeftLabel("Ok");
				}
				else
				{
					this.drawLeftLabel((Settings2.touchLayout) ? (Settings2.russian ? "Редакт" : "Edit") : (Settings2.russian
					        ? "Инстр"
					        : "Geometry"));
				}
			}
		}
	}

	/**
	 * Отрисовка треугольников набора заливкой их собственного цвета, без сортировки по глубине
	 * 
	 * @param faces
	 *            полигоны для отрисовки
	 */
	private void fillFaces(TriangleRenderer[] faces)
	{
		// Draws from the last face to the first, skipping nulls and anything that is not a
		// Triangle; each is projected and filled in its own colour with view type 0.
		for (int f = faces.length - 1; f >= 0; f--)
		{
			if (faces[f] != null && faces[f] instanceof Triangle)
			{
				faces[f].process(this.transform);
				faces[f].rotateNormal(this.transform);
				Triangle face = (Triangle) faces[f];
				face.paintRegion(bufferGraphics, face.color, 0);
			}
		}
	}

	/**
	 * Отрисовка набора полигонов
	 * 
	 * @param faces
	 *            полигоны для отрисовки
	 * @param sort
	 *            спроецировать заранее и отсортировать по глубине
	 * @param type
	 *            режим отрисовки
	 */
	private void renderFaces(TriangleRenderer[] faces, boolean sort, int type)
	{
		// With sort, every face is projected first because the depth sort needs projected
		// positions; without it, projection happens inside the drawing loop. Faces are then drawn
		// from the end of the array to the start, lit with no light list.
		if (sort)
		{
			for (int f = 0; f < faces.length; f++)
			{
				if (faces[f] != null)
					faces[f].process(this.transform);
			}
			DepthSorter.sort(faces);
		}
		for (int f = faces.length - 1; f >= 0; f--)
		{
			if (faces[f] != null)
			{
				if (!sort)
					faces[f].process(this.transform);
				faces[f].rotateNormal(this.transform);
				faces[f].computeLighting(null);
				faces[f].paint(this.bufferGraphics, type);
			}
		}
	}

	/**
	 * Рисование лейбла над левой кнопкой
	 * 
	 * @param label
	 */
	private void drawLeftLabel(final String label)
	{

		int h = bufferGraphics.getFont().getHeight();

		// Key layout: a bar one font line tall at the bottom left. Touch layout: a 40 px button,
		// the height the pointer handlers test with y >= height - 40. The grey copy one pixel up
		// and left gives the text a shadow.
		if (!Settings2.touchLayout)
		{
			bufferGraphics.setColor(0x8888ff);
			bufferGraphics.fillRoundRect(0, this.height - h + 1, bufferGraphics.getFont().stringWidth(label) + 5, h - 1,
			        10, 10);
			bufferGraphics.setColor(0);
			bufferGraphics.drawRoundRect(0, this.height - h + 1, bufferGraphics.getFont().stringWidth(label) + 5, h - 2,
			        10, 10);
			bufferGraphics.setColor(0x555555);
			bufferGraphics.drawString(label, 2, this.height - 2, Graphics.BOTTOM | Graphics.LEFT);
			bufferGraphics.setColor(Settings2.textColor);
			bufferGraphics.drawString(label, 3, this.height - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		else
		{
			bufferGraphics.setColor(0x8888ff);
			bufferGraphics.fillRoundRect(0, this.height - 40, bufferGraphics.getFont().stringWidth(label) + 5, 39, 15,
			        15);
			bufferGraphics.setColor(0);
			bufferGraphics.drawRoundRect(0, this.height - 40, bufferGraphics.getFont().stringWidth(label) + 5, 38, 15, 15);
			bufferGraphics.setColor(0x555555);
			bufferGraphics.drawString(label, 2, this.height + h / 2 - 20, Graphics.BOTTOM | Graphics.LEFT);
			bufferGraphics.setColor(Settings2.textColor);
			bufferGraphics.drawString(label, 3, this.height + h / 2 - 19, Graphics.BOTTOM | Graphics.LEFT);

		}
	}

	/**
	 * Рисование лейбла над правой кнопкой
	 * 
	 * @param label
	 */
	private void drawRightLabel(final String label)
	{

		int h = bufferGraphics.getFont().getHeight();
		// Same as drawLeftLabel, mirrored to the right edge.
		if (!Settings2.touchLayout)
		{
			bufferGraphics.setColor(0x8888ff);
			bufferGraphics.fillRoundRect(width - bufferGraphics.getFont().stringWidth(label) - 5, this.height - h + 1,
			        bufferGraphics.getFont().stringWidth(label) + 5, h - 1, 10, 10);
			bufferGraphics.setColor(0);
			bufferGraphics.drawRoundRect(width - bufferGraphics.getFont().stringWidth(label) - 5, this.height - h + 1,
			        bufferGraphics.getFont().stringWidth(label) + 4, h - 2, 10, 10);
			bufferGraphics.setColor(0x555555);
			bufferGraphics.drawString(label, width - 4, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
			bufferGraphics.setColor(Settings2.textColor);
			bufferGraphics.drawString(label, width - 3, this.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else
		{
			bufferGraphics.setColor(0x8888ff);
			bufferGraphics.fillRoundRect(width - bufferGraphics.getFont().stringWidth(label) - 5, this.height - 40,
			        bufferGraphics.getFont().stringWidth(label) + 5, 39, 15, 15);
			bufferGraphics.setColor(0);
			bufferGraphics.drawRoundRect(width - bufferGraphics.getFont().stringWidth(label) - 5, this.height - 40,
			        bufferGraphics.getFont().stringWidth(label) + 4, 38, 15, 15);
			bufferGraphics.setColor(0x555555);
			bufferGraphics.drawString(label, width - 4, this.height + h / 2 - 20, Graphics.BOTTOM | Graphics.RIGHT);
			bufferGraphics.setColor(Settings2.textColor);
			bufferGraphics.drawString(label, width - 3, this.height + h / 2 - 19, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	private void loadIcon(String name, int index)
	{

		try
		{
			// A missing icon leaves its slot null; paint skips null cells.
			this.objectIcons[index] = Image.createImage("/img/" + (Settings2.largeIcons ? "60" : "30") + "/" + name
			        + ".png");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Обработка нажатий клавиш
	 */
	protected final void keyPressed(final int keyCode)
	{

		// Dispatches on screenState. Copy dialog: UP adds a copy without limit, DOWN stops at 1,
		// FIRE or the left soft key duplicates and closes, and the right soft key closes without
		// duplicating and ends the transform.
		if (screenState == 10)
		{
			int gameAction = getGameAction(keyCode);
			if (gameAction == UP)
			{
				copies++;
			}
			else if (gameAction == DOWN)
			{
				if (copies > 1)
				{
					copies--;
				}
			}
			else if (gameAction == FIRE)
			{
				duplicateSelected();
				screenState = 0;
				renderScene();
				drawOverlay();
			}
			// Обработка кнопок левой/правой "SOFT" по имени клавиши
			String keyName = null;
			try
			{
				// getKeyName throws IllegalArgumentException for a code it does not know; the name
				// check is then skipped and only the raw codes below are tested.
				keyName = getKeyName(keyCode).toLowerCase();
			}
			catch (IllegalArgumentException ex)
			{
				keyName = null;
			}
			if (keyName != null)
			{
				// Soft keys are matched by several lower-cased names as well as by raw codes,
				// since both vary between devices.
				if ("soft1".equals(keyName) || "soft 1".equals(keyName) || "soft_1".equals(keyName)
				        || "softkey 1".equals(keyName) || "sk2(left)".equals(keyName) || keyName.startsWith("left soft"))
				{
					duplicateSelected();
					screenState = 0;
					renderScene();
					drawOverlay();
					return;
				}
				if ("soft2".equals(keyName) || "soft 2".equals(keyName) || "soft_2".equals(keyName)
				        || "softkey 4".equals(keyName) || "sk1(right)".equals(keyName) || keyName.startsWith("right soft"))
				{
					selectState = 0;
					screenState = 0;
					renderScene();
					drawOverlay();
				}
			}
			// Raw soft-key codes: the first group cancels like the right soft key, the second
			// confirms like the left.
			switch (keyCode)
			{
				// Коды правой софт-клавиши на разных устройствах
				case -203:
				case -22:
				case -7:
				case 22:
				case 106:
				case 112:
				case 57346:
				{
					selectState = 0;
					screenState = 0;
					renderScene();
					drawOverlay();
					break;
				}
				// Коды левой софт-клавиши на разных устройствах
				case -202:
				case -21:
				case -6:
				case 21:
				case 105:
				case 113:
				case 57345:
				{
					duplicateSelected();
					screenState = 0;
					renderScene();
					drawOverlay();
					return;
				}
				default:
				{
					break;
				}
			}
			return;
		}

		// Object list: the left soft key opens the options popup with Select all highlighted, or,
		// with the popup open, applies its highlighted option (1 clears the selection, 2 selects
		// every mesh layer but no light) and closes it. The right soft key closes the popup or, if
		// none is open, leaves the list for the cursor panel.
		if (screenState == 9)
		{
			String keyName = null;
			try
			{
				keyName = getKeyName(keyCode).toLowerCase();
			}
			catch (IllegalArgumentException ex)
			{
				keyName = null;
			}
			if (keyName != null)
			{
				if ("soft1".equals(keyName) || "soft 1".equals(keyName) || "soft_1".equals(keyName)
				        || "softkey 1".equals(keyName) || "sk2(left)".equals(keyName) || keyName.startsWith("left soft"))
				{
					if (selectState == 0)
					{
						selectState = 2;
					}
					else
					{
						if (selectState == 1)
						{
							selection = null;
						}
						else
						{
							selection = null;
							selection = new Vector();
							for (int i = 0; i < scene.layers.size(); i++)
							{
								selection.addElement(scene.layers.elementAt(i));

							}

						}
						selectState = 0;
					}
					renderScene();
					drawOverlay();
					return;
				}
				if ("soft2".equals(keyName) || "soft 2".equals(keyName) || "soft_2".equals(keyName)
				        || "softkey 4".equals(keyName) || "sk1(right)".equals(keyName) || keyName.startsWith("right soft"))
				{
					if (selectState == 0)
					{
						screenState = 4;
						objectList = null;

					}
					else
					{
						selectState = 0;
					}
					renderScene();
					drawOverlay();
					return;
				}
			}
			switch (keyCode)
			{
				case -203:
				case -22:
				case -7:
				case 22:
				case 106:
				case 112:
				case 57346:
				{
					if (selectState == 0)
					{
						screenState = 4;
						objectList = null;

					}
					else
					{
						selectState = 0;
					}
					renderScene();
					drawOverlay();
					break;
				}
				case -202:
				case -21:
				case -6:
				case 21:
				case 105:
				case 113:
				case 57345:
				{
					if (selectState == 0)
					{
						selectState = 2;
					}
					else
					{
						if (selectState == 1)
						{
							selection = null;
						}
						else
						{
							selection = null;
							selection = new Vector();
							for (int i = 0; i < scene.layers.size(); i++)
							{
								selection.addElement(scene.layers.elementAt(i));

							}

						}
						selectState = 0;
					}
					renderScene();
					drawOverlay();
					break;
				}
				default:
				{
					break;
				}
			}
			// With the popup closed, UP/DOWN move the list highlight; with it open they toggle
			// between the two options (1 becomes 2 and returns, 2 falls through to 1).
			int gameAction = getGameAction(keyCode);
			if (gameAction == UP)
			{
				if (selectState == 0)
				{
					objectList.moveUp();
					return;
				}
				else if (selectState == 1)
				{
					selectState = 2;
					return;
				}
				selectState = 1;
			}
			else if (gameAction == DOWN)
			{
				if (selectState == 0)
				{
					objectList.moveDown();
					return;
				}
				else if (selectState == 1)
				{
					selectState = 2;
					return;
				}
				selectState = 1;

			}
			else if (gameAction == FIRE)
			{
				// FIRE toggles the highlighted entry in the selection; list indices count lights
				// first, so with two lights index 3 means layer 1.
				if (selectState == 0)
				{
					if (selection == null)
						selection = new Vector();
					Object obj;
					int shift = scene.markers == null ? 0 : scene.markers.size();
					if (objectList.selectedIndex < shift)
						obj = scene.markers.elementAt(objectList.selectedIndex);
					else
						obj = scene.layers.elementAt(objectList.selectedIndex - shift);
					if (!(selection.contains(obj)))
						selection.addElement(obj);
					else
						selection.removeElement(obj);
				}
				else
				{
					if (selectState == 1)
					{
						selection = null;
					}
					else
					{
						selection = null;
						selection = new Vector();
						for (int i = 0; i < scene.layers.size(); i++)
						{
							selection.addElement(scene.layers.elementAt(i));

						}

					}
					selectState = 0;
				}
				renderScene();
				drawOverlay();

			}
		}
		else if (screenState == 4 || screenState == 3 || screenState == 5)
		{

			// KEY_NUM0 closes the panel in perspective view, or in an orthographic view only on
			// the camera panel. A transform tool chosen with nothing selected in perspective falls
			// back to the pick tool first.
			if (keyCode == KEY_NUM0)
			{
				if ((selection == null || selection.isEmpty()) && toolMode > 7 && toolMode < 11 && viewType == 0)
					toolMode = 4;
				if ((screenState != 4 && screenState != 5 && viewType != 0) || viewType == 0)
					screenState = 0;
				drawOverlay();
			}
			// UP/DOWN switch panels and select the panel's first tool; LEFT/RIGHT step the tool
			// and return, leaving the wrap to paint.
			switch (getGameAction(keyCode))
			{
				case UP:
				{
					if (screenState == 4)
					{
						screenState = 3;
						toolMode = 0;
						return;
					}
					if (screenState == 5)
					{
						screenState = 4;
						toolMode = 4;
					}
					break;
				}
				case LEFT:
				{
					toolMode--;
					return;
				}
				case RIGHT:
				{
					toolMode++;
					return;
				}
				case DOWN:
				{
					if (screenState == 3)
					{
						screenState = 4;
						toolMode = 4;
						return;
					}
					if (screenState == 4)
					{
						screenState = 5;
						toolMode = 8;
						return;
					}
					break;
				}
				case FIRE:
				{
					// FIRE in perspective with something selected on the current tab starts a
					// transform for tools 8–10 (deltas reset, selectState 1) and closes the panel.
					// Otherwise the panel closes for tools below 7 in perspective, or for tools 0,
					// 2 and 3 in orthographic views; tool 7 opens the object list instead.
					if (viewType == 0
					        && ((selection != null && !selection.isEmpty() && MeshEditor.curTab == 0)
					                || (faceSelection != null && !faceSelection.isEmpty() && MeshEditor.curTab == 1) || ((pointSelection != null && !pointSelection
					                .isEmpty()) && MeshEditor.curTab == 2)))
					{
						if (toolMode == 8)
						{
							selectState = 1;
							moveZ = moveY = moveX = 0;
						}
						else if (toolMode == 9)
						{
							selectState = 1;
							rotZ = rotY = rotX = 0;

						}
						else if (toolMode == 10)
						{
							selectState = 1;
							scaleZ = scaleY = scaleX = 1;
						}

						screenState = 0;
						drawOverlay();
					}
					else if (((viewType == 0 && toolMode < 7) || (viewType != 0 && toolMode < 4 && toolMode != 1))
					        && toolMode != 7)
					{
						screenState = 0;
						drawOverlay();
					}

					if (toolMode == 7)
					{
						this.openObjectList();
						return;
					}
					break;
				}
				default:
				{
					break;
				}
			}
		}
		else if (screenState == 2)
		{
			// View menu: entries 0–3 set viewType, entry 4 is the separator and is ignored,
			// entries 5–9 set renderMode 0–4; the menu is then dropped and the scene re-rendered.
			switch (getGameAction(keyCode))
			{
				case UP:
				{
					menu.moveUp();
					break;
				}
				case DOWN:
				{
					menu.moveDown();
					break;
				}
				case FIRE:
				{
					if (menu.selectedIndex < 4)
						this.viewType = (short) menu.selectedIndex;
					else if (menu.selectedIndex > 4)
						renderMode = menu.selectedIndex - 5;
					menu = null;
					screenState = 0;
					this.renderScene();
					drawOverlay();

					break;
				}
				default:
				{
					break;
				}
			}
		}
		else if (screenState == 1)
		{
			// Catalog keys; offset is 0 for the geometry catalog and 9 for the lighting one, as in
			// paint.
			int offset = 0;
			if (this.primitiveIndex <= 9)
			{
				offset = 0;

			}
			else if (this.primitiveIndex > 9)
			{
				offset = 9;
			}
			switch (keyCode)
			{
				case -203:
				case -22:
				case -7:
				case 22:
				case 106:
				case 112:
				case 57346:
				{
					// Confirm: keep the icon for the top-right corner, drop the icon array so it
					// can be collected, switch to the create tool and return to the view with no
					// creation in progress.
					selectedIcon = objectIcons[(this.primitiveIndex - offset)];
					objectIcons = null;
					System.gc();
					toolMode = 0;
					screenState = 0;
					selectState = 0;
					renderScene();
					drawOverlay();
					break;
				}
				default:
				{
					break;
				}
			}
			switch (getGameAction(keyCode))
			{
				case UP:
				{
					// UP/DOWN move by a full row of side icons, the count paint fits per row, and
					// do nothing if that would leave the catalog: with side 6, index 7 goes up to
					// 1, while index 5 cannot go down because 11 is past the ten icons.
					int side = (width - 5) / (Settings2.largeIcons ? 65 : 35);
					if (this.primitiveIndex - offset - side >= 0)
						this.primitiveIndex -= side;
					break;
				}
				case LEFT:
				{
					// LEFT/RIGHT wrap inside the catalog: left from the first icon goes to the
					// last, right from the last to the first.
					this.primitiveIndex--;

					if (this.primitiveIndex < offset)
					{
						this.primitiveIndex = (short) (this.objectIcons.length + offset - 1);
					}
					break;
				}
				case RIGHT:
				{
					this.primitiveIndex++;
					if (this.primitiveIndex == this.objectIcons.length + offset)
					{
						this.primitiveIndex = (short) offset;
					}
					break;
				}
				case DOWN:
				{
					int side = (this.width - 5) / (Settings2.largeIcons ? 65 : 35);
					if (this.primitiveIndex - offset + side < this.objectIcons.length)
					{
						this.primitiveIndex += side;
					}
					break;
				}
				case FIRE:
				{
					selectedIcon = objectIcons[(this.primitiveIndex - offset)];
					objectIcons = null;
					System.gc();
					toolMode = 0;
					screenState = 0;
					selectState = 0;
					renderScene();
					drawOverlay();
					break;
				}
				default:
				{
					break;
				}
			}
		}
		else
		{
			// Обработка кнопок левой/правой "SOFT" по имени клавиши
			String keyName = null;
			// Main view and any other screenState: soft keys are checked by name first, then by
			// raw code.
			try
			{
				keyName = getKeyName(keyCode).toLowerCase();
			}
			catch (IllegalArgumentException ex)
			{
				keyName = null;
			}
			if (keyName != null)
			{
				// Left soft key: during a transform it commits by re-entering keyPressed with
				// KEY_NUM5; otherwise it opens the primitive catalog.
				if ("soft1".equals(keyName) || "soft 1".equals(keyName) || "soft_1".equals(keyName)
				        || "softkey 1".equals(keyName) || "sk2(left)".equals(keyName) || keyName.startsWith("left soft"))
				{
					if (toolMode >= 8 && selectState == 1)
						keyPressed(KEY_NUM5);
					else
						screenState = 1;
					return;
				}
				if ("soft2".equals(keyName) || "soft 2".equals(keyName) || "soft_2".equals(keyName)
				        || "softkey 4".equals(keyName) || "sk1(right)".equals(keyName) || keyName.startsWith("right soft"))
				{
					commitOrExit();
					return;
				}
			}
			switch (keyCode)
			{
				case -203:
				case -22:
				case -7:
				case 22:
				case 106:
				case 112:
				case 57346:
				{
					commitOrExit();
					break;
				}
				case -202:
				case -21:
				case -6:
				case 21:
				case 105:
				case 113:
				case 57345:
				{
					if (toolMode >= 8 && selectState == 1)
						keyPressed(KEY_NUM5);
					else
						screenState = 1;
					break;
				}
				// Star turns on multi-selection for the pick and transform tools while held;
				// keyReleased clears it.
				case KEY_STAR:
				{
					if ((toolMode >= 8 && toolMode <= 10) || toolMode == 4)
						multiSelect = true;
					break;
				}
				// KEY_NUM0 opens the panel of the current tool group and, for tools 4–7, abandons
				// an unfinished area selection; leaving a running transform cancels it without
				// applying.
				case KEY_NUM0:
				{
					if (toolMode < 4)
						screenState = 3;
					else if (toolMode > 3 && toolMode < 8)
					{
						this.dragging = false;
						screenState = 4;
					}
					else
						screenState = 5;
					if (selectState == 1 && (toolMode >= 8 && toolMode <= 10))
					{
						selectState = 0;
						renderScene();
						drawOverlay();
					}
					break;
				}
				case KEY_NUM5:
				{
					// KEY_NUM5 is the action key; in the create tool it also shows the soft-key
					// labels again.
					if (toolMode == 0)
					{
						restartResetTimer();

						if (primitiveIndex == 7)
						{
							// Triangle mode steps: 0 starts a new MeshGroup and takes the first
							// vertex (to 2); 1, reached after each triangle, takes the next first
							// vertex; 2 takes the second vertex (to 3); 3 builds the triangle from
							// the two vertices and the cursor and returns to 1. With randomColors
							// each triangle gets a new colour.
							if (selectState == 0)
							{
								newObject = new MeshGroup(null, "Object", scene.layers.size());
								selectState = 2;
								if (Settings2.randomColors)
									color = new Random().nextInt(0xFFFFFF);
								pointA = new Point3D(cursor);
							}
							else if (selectState == 1)
							{
								selectState = 2;
								if (Settings2.randomColors)
									color = new Random().nextInt(0xFFFFFF);
								pointA = new Point3D(cursor);
							}
							else if (selectState == 2)
							{
								selectState = 3;
								pointB = new Point3D(cursor);
							}
							else if (selectState == 3)
							{
								selectState = 1;
								// Vertices are copies, so later cursor moves do not drag them. The
								// normal is computed from the vertices, rotated by the camera and
								// negated when face.rotatedZ comes out positive, so its sign is
								// set by the view at creation time rather than by the order the
								// vertices were placed in.
								Triangle face = new Triangle(new Point3D(pointA), new Point3D(pointB),
								        new Point3D(cursor), color);
								face.computeNormal();
								face.doubleSided = false;
								face.rotateNormal(transform);
								if (face.rotatedZ > 0)
								{
									face.normalZ = -face.normalZ;
									face.normalX = -face.normalX;
									face.normalY = -face.normalY;
								}
								newObject.add(face);
							}

						}
						else
						{
							// Other primitives take two presses: the first (0 to 1) copies the
							// cursor as anchor and may pick a random colour, the second (1 to 0)
							// builds the object between anchor and cursor.
							selectState++;
							if (selectState > 1)
								selectState = 0;

							if (selectState == 1)
							{
								pointA = new Point3D(cursor);
								if (Settings2.randomColors)
									color = new Random().nextInt(0xFFFFFF);
							}
							if (selectState == 0 && primitiveIndex != 9)
							{
								// Committed objects use finer segmentation than the previews:
								// torus 20×10 instead of 5×5, cylinder, cone and disk 30 instead
								// of 10, sphere 20×20 instead of 10×10.
								if (primitiveIndex == 0)
									scene.addLayer(JpegEncoder.buildBox(pointA, cursor, color),
									        "box");
								else if (primitiveIndex == 1)
									scene.addLayer(JpegEncoder.buildTorus(
									        pointA,
									        (int) Math.sqrt((cursor.worldX - pointA.worldX)
									                * (cursor.worldX - pointA.worldX)
									                + (cursor.worldZ - pointA.worldZ)
									                * (cursor.worldZ - pointA.worldZ)),
									        (int) Math.sqrt((cursor.worldY - pointA.worldY)
									                * (cursor.worldY - pointA.worldY)), 20, 10, color),
									        "torus");
								else if (primitiveIndex == 2)
									scene.addLayer(
									        JpegEncoder.buildGable(pointA, new Point3D(cursor.worldX,
									                pointA.worldY, cursor.worldZ), cursor.worldY
									                - pointA.worldY, color), "pyramid");
								else if (primitiveIndex == 3)
									scene.addLayer(JpegEncoder.buildCylinder(pointA, Math
									        .sqrt((cursor.worldX - pointA.worldX)
									                * (cursor.worldX - pointA.worldX)
									                + (cursor.worldZ - pointA.worldZ)
									                * (cursor.worldZ - pointA.worldZ)),
									        cursor.worldY - pointA.worldY, 30, color), "cylinder");
								else if (primitiveIndex == 4)
									scene.addLayer(JpegEncoder.buildTube(pointA, Math
									        .sqrt((cursor.worldX - pointA.worldX)
									                * (cursor.worldX - pointA.worldX)
									                + (cursor.worldZ - pointA.worldZ)
									                * (cursor.worldZ - pointA.worldZ)),
									        cursor.worldY - pointA.worldY, 30, color), "cone");
								else if (primitiveIndex == 5)
									scene.addLayer(JpegEncoder.buildSphere(pointA, Math
									        .sqrt((cursor.worldX - pointA.worldX)
									                * (cursor.worldX - pointA.worldX)
									                + (cursor.worldZ - pointA.worldZ)
									                * (cursor.worldZ - pointA.worldZ)
									                + (cursor.worldY - pointA.worldY)
									                * (cursor.worldY - pointA.worldY)), 20, 20, color),
									        "sphere");
								else if (primitiveIndex == 6)
									scene.addLayer(JpegEncoder.buildFan(pointA, Math
									        .sqrt((cursor.worldX - pointA.worldX)
									                * (cursor.worldX - pointA.worldX)
									                + (cursor.worldZ - pointA.worldZ)
									                * (cursor.worldZ - pointA.worldZ)), 30, color),
									        "disk");
								else if (primitiveIndex == 8)
									scene.addLayer(JpegEncoder.buildQuad(pointA, cursor,
									        color), "plane");

								// The new layer gets bounds, becomes the only selection and sets
								// the pivot to its centre, so the transform tools can act on it
								// straight away.
								scene.getLastLayer().computeBounds();
								pivotX = scene.getLastLayer().centerX;
								pivotY = scene.getLastLayer().centerY;
								pivotZ = scene.getLastLayer().centerZ;
								selection = null;
								System.gc();
								selection = new Vector();
								selection.addElement(scene.getLastLayer());
							}
							// A light needs one press: this block runs right after the first press
							// set selectState to 1, places the light at the cursor, sets
							// selectState back to 0 and selects the light.
							if (primitiveIndex == 9)
							{
								if (scene.markers == null)
									scene.markers = new Vector();
								scene.markers.addElement(new Light(cursor));
								selectState = 0;
								selection = new Vector();
								selection.addElement(scene.markers.lastElement());
								System.gc();
							}

						}
					}
					if (toolMode == 4)
						selectAt(cursor.screenX, cursor.screenY);
					// Rectangle select with keys: the first press stores the cursor's screen
					// corner, the second selects what lies in the rectangle on the current tab;
					// showNotify then recomputes the pivot.
					if (toolMode == 5)
					{
						if (this.dragging)
						{
							if (MeshEditor.curTab == 0)
								selection = scene.selectInRegion(startX, startY, cursor.screenX, cursor.screenY, transform);
							else if (MeshEditor.curTab == 1)
								faceSelection = scene.selectLinesInRect(startX, startY, cursor.screenX, cursor.screenY);
							else if (MeshEditor.curTab == 2)
								pointSelection = scene.selectVerticesInRect(startX, startY, cursor.screenX, cursor.screenY);
							this.showNotify();
							this.dragging = false;
						}
						else
						{
							startX = cursor.screenX;
							startY = cursor.screenY;
							dragging = true;
						}
					}
					// Box select with keys: the first press stores the cursor's world position,
					// the second selects inside the box up to the current cursor.
					if (toolMode == 6)
					{
						if (this.dragging)
						{
							if (MeshEditor.curTab == 0)
								selection = scene.selectInBounds(new int[] { startX, startY, startZ, cursor.worldX,
								        cursor.worldY, cursor.worldZ }, transform);
							else if (MeshEditor.curTab == 1)
								faceSelection = scene.selectLinesInBounds(new int[] { startX, startY, startZ,
								        cursor.worldX, cursor.worldY, cursor.worldZ });
							else if (MeshEditor.curTab == 2)
								pointSelection = scene.selectVerticesInBounds(new int[] { startX, startY, startZ,
								        cursor.worldX, cursor.worldY, cursor.worldZ });
							this.showNotify();
							this.dragging = false;
						}
						else
						{
							startX = cursor.worldX;
							startY = cursor.worldY;
							startZ = cursor.worldZ;
							this.dragging = true;
						}

					}
					// Transform tools: a press while none runs starts one with zeroed deltas; a
					// press during one ends it. In copy mode the copy dialog opens with 1 copy and
					// the originals stay unchanged; otherwise the deltas are applied to the
					// current tab's selection.
					if (toolMode > 7 && toolMode < 11)
					{
						{
							if (selectState == 1)
							{
								selectState = 0;
								if (multiSelect)
								{
									screenState = 10;
									copies = 1;

								}
								else
								{
									if (MeshEditor.curTab == 0)
									{
										for (int i = 0; i < selection.size(); i++)
										{
											// Lights take only the move; rotation and scaling
											// leave them where they are.
											if (selection.elementAt(i) instanceof Light)
											{
												if (toolMode == 8)
												{
													((Light) selection.elementAt(i)).worldX += moveX;
													((Light) selection.elementAt(i)).worldY += moveY;
													((Light) selection.elementAt(i)).worldZ += moveZ;
												}
											}
											else
												applyTransform((MeshGroup) selection.elementAt(i));
										}
									}
									else if (MeshEditor.curTab == 1)
									{
										applyToFaces();
									}
									else if (MeshEditor.curTab == 2)
									{
										applyToPoints();
									}
								}

							}
							else
							{
								if (toolMode == 8)
								{
									selectState = 1;
									moveZ = moveY = moveX = 0;
								}
								else if (toolMode == 9)
								{
									selectState = 1;
									rotZ = rotY = rotX = 0;
								}
								else if (toolMode == 10)
								{
									selectState = 1;
									scaleZ = scaleY = scaleX = 1;
								}
							}

						}
					}
					// Re-render only when nothing is in progress; during creation or a transform
					// only the overlay is refreshed here.
					if (selectState == 0)
						this.renderScene();
					drawOverlay();
					break;
				}

				case KEY_NUM7:
				{
					// Opens the view menu; its entry order defines the viewType and renderMode
					// numbers used on selection.
					screenState = 2;
					menu = new Menu(new String[] { Settings2.russian ? "Перспектива" : "Perspective",
					        Settings2.russian ? "сверху" : "top", Settings2.russian ? "справа" : "right",
					        Settings2.russian ? "спереди" : "front", "--------",
					        Settings2.russian ? "полигоны" : "polygons",
					        Settings2.russian ? "сглаживание" : "smooth", Settings2.russian ? "плоское" : "flat",
					        Settings2.russian ? "ребра" : "wires",
					        Settings2.russian ? "описанные боксы" : "Bounding boxes" }, Settings2.font);
					menu.highlightColor = 0xEEEAEC;
					menu.borderColor = 0xAAA6A8;
					menu.backColor = 0xFFFFFF;
					menu.separators = new short[] { 4 };
					break;
				}

				default:
				{
					break;
				}
			}
			// Digits 1–9 in the create tool are applied once now and not queued; holding them
			// reaches pendingKey through keyRepeated. Other keys that reach this point are queued
			// and applied every frame by paint until released.
			if (toolMode == 0 && (keyCode > KEY_NUM0 && keyCode < KEY_NUM9 + 1))
			{
				handleDigitKey((short) keyCode);
				return;
			}
			this.pendingKey = (short) keyCode;
		}
	}

	protected final void keyRepeated(final int keyCode)
	{

		// keyHeld tells keyReleased that the press was long. Holding star in the create tool calls
		// Main.main.toMatEd, holding 9 passes bufferImage to Main.main.saveScreen, and holding 7
		// in the main view opens the view menu.
		this.keyHeld = true;
		if (keyCode == KEY_STAR)
		{
			if (toolMode == 0)
				Main.main.toMatEd();
		}
		if (keyCode == KEY_NUM9)
		{
			Main.main.saveScreen(bufferImage);
		}
		if (screenState == 0 && keyCode == KEY_NUM7)
		{
			screenState = 2;
			menu = new Menu(new String[] { Settings2.russian ? "Перспектива" : "Perspective",
			        Settings2.russian ? "сверху" : "top", Settings2.russian ? "справа" : "right",
			        Settings2.russian ? "спереди" : "front", "--------",
			        Settings2.russian ? "полигоны" : "polygons", Settings2.russian ? "сглаживание" : "smooth",
			        Settings2.russian ? "плоское" : "flat", Settings2.russian ? "ребра" : "wires",
			        Settings2.russian ? "описанные боксы" : "Bounding boxes" }, Settings2.font);
			menu.highlightColor = 0xEEEAEC;
			menu.borderColor = 0xAAA6A8;
			menu.backColor = 0xFFFFFF;
			menu.separators = new short[] { 4 };
		}
		// Repeats in the create tool are queued so a held digit keeps moving the cursor every
		// frame.
		if (screenState == 0 && toolMode == 0)
			pendingKey = (short) keyCode;
	}

	protected final void keyReleased(final int keyCode)
	{
		// Stop per-frame handling of the held key.
		pendingKey = 0;
		// Releasing star ends multi-selection; a short tap in the create tool opens the colour
		// screen seeded with the current colour.
		if (keyCode == KEY_STAR)
		{
			multiSelect = false;
			if (toolMode == 0)
			{
				if (!(keyHeld))
				{
					Main.main.toColor();
					Main.main.colorScreen.setRgb(color);
				}
			}
		}
		// A short tap of 9 in the idle main view calls Main.main.toEdit.
		if (screenState == 0 && selectState == 0)
			if (keyCode == KEY_NUM9 && !this.keyHeld)
			{
				Main.main.toEdit();
			}

		// Reset last, so the checks above still see whether this press repeated.
		this.keyHeld = false;
	}

	protected final void pointerPressed(final int x, final int y)
	{
		// Copy dialog touch: taps within 30 px of the two button centres change copies, never
		// below 1; the bottom 40 px act as Ok in the left quarter and Cancel in the right quarter.
		if (screenState == 10)
		{
			if (x <= (width / 2 + 30) && x >= (width / 2 - 30))
			{
				if ((y >= (height / 4 - 30)) && (y <= (height / 4 + 30)))
				{
					copies++;
					return;
				}
				else if ((y >= (height - height / 4 - 30)) && (y <= (height - height / 4 + 30)))
				{
					if (copies > 1)
						copies--;
					return;
				}
			}
			else if (y >= (height - 40))
			{
				if (x <= width / 4)
				{
					duplicateSelected();
					screenState = 0;
					renderScene();
					drawOverlay();
					return;
				}
				else if (x >= (width - width / 4))
				{
					selectState = 0;
					screenState = 0;
					renderScene();
					drawOverlay();
					return;
				}

			}
		}
		else if (screenState == 9)
		{
			// Object list touch with the popup closed: the bottom-right corner leaves the list;
			// any other press is remembered so pointerReleased can tell a tap from a scroll.
			if (selectState == 0)
			{
				if (y >= height - 40 && x >= (width - width / 4))
				{
					screenState = 4;
					objectList = null;
					return;
				}
				pointerX = x;
				pointerY = y;
			}
			else
			{
				pointerX = x;
				pointerY = y;
				// With the popup open, a press in the left column highlights an option, the bottom
				// row Deselect (1) and the row above Select all (2); pointerReleased applies it.
				if (x <= Settings2.font.stringWidth(Settings2.russian ? "Выбрать все" : "Select all"))
				{
					if (y >= (height - objectList.itemHeight))
					{
						selectState = 1;
						return;

					}
					else if (y >= (height - (objectList.itemHeight << 1)))
					{
						selectState = 2;
						return;
					}
				}
			}
		}
		else if (screenState == 4 || screenState == 3 || screenState == 5)
		{
			// Tap in the icon strip: (x - 3) / 35 (65 when large) plus the panel's first toolMode
			// gives the tool. Small icons, x = 80 on the cursor panel: 77 / 35 = 2, so tool 6.
			// Tapping the current tool confirms it with the same rules as FIRE; another tool is
			// only selected.
			if (y >= height - (Settings2.largeIcons ? 60 : 30)
			        && x <= ((Settings2.largeIcons ? 65 : 35) * ((screenState == 5) ? 3 : 4) + 3))
			{
				short mode = (short) (((x - 3) / (Settings2.largeIcons ? 65 : 35)) + ((screenState == 4) ? 4
				        : (screenState == 5) ? 8 : 0));
				if (toolMode == mode)
				{
					if (viewType == 0
					        && ((selection != null && !selection.isEmpty() && MeshEditor.curTab == 0)
					                || (faceSelection != null && !faceSelection.isEmpty() && MeshEditor.curTab == 1) || ((pointSelection != null && !pointSelection
					                .isEmpty()) && MeshEditor.curTab == 2)))
					{
						if (toolMode == 8)
						{
							selectState = 1;
							moveZ = moveY = moveX = 0;
						}
						else if (toolMode == 9)
						{
							selectState = 1;
							rotZ = rotY = rotX = 0;

						}
						else if (toolMode == 10)
						{
							selectState = 1;
							scaleZ = scaleY = scaleX = 1;
						}

						screenState = 0;
						drawOverlay();
					}
					else if (((viewType == 0 && toolMode < 7) || (viewType != 0 && toolMode < 4 && toolMode != 1))
					        && toolMode != 7)
					{
						screenState = 0;
						drawOverlay();
					}

					if (toolMode == 7)
						this.openObjectList();
				}
				else
					toolMode = mode;

			}
			else if ((y <= (height - (Settings2.largeIcons ? 60 : 30)) && y >= (height
			        - (Settings2.largeIcons ? 60 : 30) - 40)))
			{
				// The 40 px band above the strip switches panel: right half to the next, left half
				// to the previous.
				if (x >= width / 2 && screenState != 5)
					screenState++;
				else if (x <= width / 2 && screenState != 3)
					screenState--;
			}

		}
		else if (screenState == 2)
		{
			// Taps inside the menu column move the highlight, ignoring indexAt results of
			// 0xffffff; a tap outside closes the menu without a change. The choice itself is
			// applied in pointerReleased.
			if (x <= menu.font.stringWidth(Settings2.russian ? "описанные боксы" : "Bounding boxes"))
			{
				int index;
				if ((index = menu.indexAt(y)) != 0xffffff)
				{
					menu.selectedIndex = index;
				}
				return;
			}
			screenState = 0;
		}
		else if (screenState == 1)
		{

			// Catalog touch: the bottom-right 40 px corner confirms; a tap in the grid becomes
			// column + row * side. With side 6 and small icons, x = 82 and y 40 px below the grid
			// top give column 2, row 1, index 8. Tapping the highlighted icon confirms it, another
			// one only highlights it.
			if (y >= height - 40 && x >= (width - 40))
			{
				selectedIcon = objectIcons[(this.primitiveIndex)];
				objectIcons = null;
				System.gc();
				toolMode = 0;
				screenState = 0;
				selectState = 0;
				renderScene();
				drawOverlay();
			}
			else if (y > Settings2.font.getHeight() << 1)
			{
				int side = (width - 5) / (Settings2.largeIcons ? 65 : 35);
				int index = ((x - 5) / (Settings2.largeIcons ? 65 : 35)) + ((y - (Settings2.font.getHeight() << 1) - 5)
				        / (Settings2.largeIcons ? 65 : 35)) * side;
				if ((index <= 9 && index >= 0))
				{
					if (this.primitiveIndex == index)
					{
						selectedIcon = objectIcons[(this.primitiveIndex)];
						objectIcons = null;
						System.gc();
						toolMode = 0;
						screenState = 0;
						selectState = 0;
						renderScene();
						drawOverlay();
					}
					else
						this.primitiveIndex = (short) index;
				}
			}
		}
		else if (screenState == 0)
		{
			// Main view touch: the bottom-centre tool button opens the panel for the current tool
			// group.
			if (x <= (width / 2 + (Settings2.largeIcons ? 35 : 20)) && x >= (width / 2 - (Settings2.largeIcons ? 35 : 20))
			        && y >= (height - (Settings2.largeIcons ? 60 : 30)))
			{
				if (toolMode < 4)
					screenState = 3;
				else if (toolMode >= 4 && toolMode < 8)
					screenState = 4;
				else if (toolMode > 7)
					screenState = 5;
			}
			else
			{
				// The top-right icon opens the primitive catalog.
				if ((x >= (width - (Settings2.largeIcons ? 60 : 30)) && y <= (Settings2.largeIcons ? 60 : 30)))
				{
					screenState = 1;
				}
				else if ((toolMode >= 8 || toolMode == 4) && (y >= height - 80 && x >= (width - width / 4))
				        && (y <= height - 40))
				{
					// Toggle for the Copy/Add button drawn by drawOverlay.
					multiSelect = !(multiSelect);
				}
				else if (x >= width - (Settings2.largeIcons ? 123 : 63)
				        && x <= width - (Settings2.largeIcons ? 60 : 30) && y <= (Settings2.largeIcons ? 60 : 30))
				{
					// Colour swatch: start a 1 s long-press timer, replacing any pending one;
					// pointerReleased on the swatch cancels it and opens the colour screen while
					// pressTimer is still set.
					if (this.pressTimer != null)
					{
						this.pressTimer.cancel();
						pressTimer = null;
					}
					this.pressTimer = new Timer();
					LongPressTask longTask = new LongPressTask(this);
					this.pressTimer.schedule(longTask, 1000);
				}
				else if (x <= (Settings2.largeIcons ? 60 : 30) && y <= (Settings2.largeIcons ? 60 : 30))
				{
					screenState = 2;
					menu = new Menu(new String[] { Settings2.russian ? "Перспектива" : "Perspective",
					        Settings2.russian ? "сверху" : "top", Settings2.russian ? "справа" : "right",
					        Settings2.russian ? "спереди" : "front", "--------",
					        Settings2.russian ? "полигоны" : "polygons",
					        Settings2.russian ? "сглаживание" : "smooth", Settings2.russian ? "плоское" : "flat",
					        Settings2.russian ? "ребра" : "wires",
					        Settings2.russian ? "описанные боксы" : "Bounding boxes" }, Settings2.font);
					menu.highlightColor = 0xEEEAEC;
					menu.borderColor = 0xAAA6A8;
					menu.backColor = 0xFFFFFF;
					menu.separators = new short[] { 4 };
				}
				else if (y >= height - 40)
				{
					// Bottom-left 40 px: during a transform it commits as KEY_NUM5 does, opening
					// the copy dialog in copy mode; otherwise it calls Main.main.toEdit.
					if (x <= 40)
					{
						if (toolMode >= 8 && selectState == 1)
						{
							selectState = 0;
							if (multiSelect)
							{
								screenState = 10;
								copies = 1;
								return;

							}
							else
							{
								if (MeshEditor.curTab == 0)
								{
									for (int i = 0; i < selection.size(); i++)
									{
										if (selection.elementAt(i) instanceof Light)
										{
											if (toolMode == 8)
											{
												((Light) selection.elementAt(i)).worldX += moveX;
												((Light) selection.elementAt(i)).worldY += moveY;
												((Light) selection.elementAt(i)).worldZ += moveZ;
											}
										}
										else
											applyTransform((MeshGroup) selection.elementAt(i));
									}
								}
								else if (MeshEditor.curTab == 1)
								{
									applyToFaces();
								}
								else if (MeshEditor.curTab == 2)
								{
									applyToPoints();
								}
							}
						}
						else
							Main.main.toEdit();
					}
					else if (x >= (width - 40))
					{
						commitOrExit();
						return;
					}

				}
				else
				{
					// Scene tap: record the finger position for previews and drags.
					pointerX = x;
					pointerY = y;
					if (toolMode == 0)
					{
						// Point3D.unproject maps the tap through transform; result[0] is used as X
						// and result[1] as Z with Y = 0, so touch-created points lie on the ground
						// plane.
						int[] result = Point3D.unproject(transform, x, y);
						if (this.primitiveIndex == 7)
						{
							if (selectState == 0)
							{
								newObject = new MeshGroup(
								        null,
								        "Object",
								        (scene.layers == null || scene.layers.isEmpty()) ? 0 : scene.layers.size());
								selectState = 2;
								if (Settings2.randomColors)
									color = new Random().nextInt(0xFFFFFF);
								pointA = new Point3D(result[0], 0, result[1]);
							}
							else if (selectState == 1)
							{
								selectState = 2;
								if (Settings2.randomColors)
									color = new Random().nextInt(0xFFFFFF);
								pointA = new Point3D(result[0], 0, result[1]);
							}
							else if (selectState == 2)
							{
								selectState = 3;
								pointB = new Point3D(result[0], 0, result[1]);
							}
							else if (selectState == 3)
							{
								selectState = 1;
								Triangle face = new Triangle(new Point3D(pointA), new Point3D(pointB), new Point3D(
								        result[0], 0, result[1]), color);
								face.computeNormal();
								face.doubleSided = false;
								face.rotateNormal(transform);
								if (face.rotatedZ > 0)
								{
									face.normalZ = -face.normalZ;
									face.normalX = -face.normalX;
									face.normalY = -face.normalY;
								}
								newObject.add(face);
							}
							return;
						}
						else if (selectState == 0)
						{
							// Other primitives: the first touch sets the anchor, and selectState 1
							// lets drawOverlay preview the shape and pointerReleased build it.
							pointA = new Point3D(result[0], 0, result[1]);
						}
						if (Settings2.randomColors)
						{
							color = new Random().nextInt(0xFFFFFF);
						}
						// A random colour, when enabled, is picked on every such touch, so the
						// preview and the built object share it.
						selectState = 1;
					}
					else if (toolMode > 0 && toolMode < 4)
					{
						// Camera tools remember the press so pointerDragged can work with deltas.
						startX = x;
						startY = y;
					}
					else if (toolMode == 4)
					{
						// Pick at once and redraw, since this tool has no release step.
						selectAt(x, y);
						this.renderScene();
						drawOverlay();
						return;
					}
					else if (toolMode == 5)
					{
						this.dragging = true;
						startX = x;
						startY = y;
					}
					else if (toolMode == 6)
					{
						// Box select by touch: centre on the ground-plane point under the finger;
						// the size comes from the drag.
						int[] result = Point3D.unproject(transform, x, y);
						pointA = new Point3D(result[0], 0, result[1]);
						this.dragging = true;

					}
					else if (toolMode >= 8)
					{
						// Transform tools: the first tap starts a transform with zeroed deltas;
						// later taps set the drag start, whose column selects the axis.
						if (selectState == 0)
						{
							selectState = 1;
							if (toolMode == 8)
								moveZ = moveY = moveX = 0;
							else if (toolMode == 9)
								rotZ = rotY = rotX = 0;
							else if (toolMode == 10)
								scaleZ = scaleY = scaleX = 1;
						}
						else if (selectState == 1)
						{
							startX = x;
							startY = y;
						}
					}
				}
			}
		}

	}

	protected final void pointerDragged(final int x, final int y)
	{
		if (screenState == 0)
		{
			// Drags in the main view work on deltas since the last event; startX/startY are
			// updated after use.
			this.pointerX = x;
			this.pointerY = y;

			// Orbit: one degree per pixel, vertical on angleYZ and horizontal on angleXZ; no wrap
			// into 0–360 is done on this path.
			if (toolMode == 1)
			{
				this.angleYZ += y - startY;
				angleXZ -= x - startX;
				startX = x;
				startY = y;
			}
			else if (toolMode == 2)
			{
				// Pan: 10 units per pixel, with screen Y inverted.
				offsetX += (x - startX) * 10;
				offsetY -= (y - startY) * 10;
				startX = x;
				startY = y;
			}
			else if (toolMode == 3)
			{
				// Zoom: 20 units of distance per pixel of vertical drag.
				distance += (y - startY) * 20;
				startX = x;
				startY = y;
			}
			else if (toolMode == 8)
			{
				// The axis comes from the column of startX, which is kept for the whole drag, and
				// only vertical motion counts. Move: 10 units per pixel, dragging up (y below
				// startY) increases the value; rotate: one degree per pixel, dragging down
				// increases it.
				if (startX <= width / 3)
					moveX -= (y - startY) * 10;
				else if (startX <= ((width << 1) / 3) && startX > width / 3)
					moveY -= (y - startY) * 10;
				else
					moveZ -= (y - startY) * 10;
				startY = y;
			}
			else if (toolMode == 9)
			{
				if (startX <= width / 3)
					rotX += (y - startY);
				else if (startX <= ((width << 1) / 3) && startX > width / 3)
					rotY += (y - startY);
				else
					rotZ += (y - startY);
				startY = y;
			}
			else if (toolMode == 10)
			{
				// Scale steps by 1.02 per drag event, up to grow and down to shrink, whatever the
				// pixel distance.
				if (startX <= width / 3)
				{
					if (y < startY)
						scaleX *= 1.02F;
					else
						scaleX /= 1.02;
				}
				else if (startX <= ((width << 1) / 3) && startX > width / 3)
				{
					if (y < startY)
						scaleY *= 1.02F;
					else
						scaleY /= 1.02;
				}
				else if (y < startY)
					scaleZ *= 1.02F;
				else
					scaleZ /= 1.02;

				startY = y;

			}

			// Camera and transform tools change the scene and need a render; the others only
			// change the overlay.
			if (toolMode < 4 || toolMode > 7)
				this.renderScene();
			drawOverlay();
		}

		else if (screenState == 2)
		{
			{
				int index = 0;
				// The highlight follows the finger over the menu.
				if ((index = menu.indexAt(y)) != 0xffffff)
					menu.selectedIndex = index;
			}
		}
		else if (screenState == 9)
		{
			// Scroll the list by the vertical movement since the last event.
			objectList.scroll(y - pointerY);
			pointerY = y;
		}

	}

	protected final void pointerReleased(final int x, final int y)
	{
		if (screenState == 0)
		{
			// Short tap on the colour swatch: cancel the long-press timer and open the colour
			// screen seeded with the current colour.
			if (x >= width - (Settings2.largeIcons ? 123 : 63) && x <= width - (Settings2.largeIcons ? 60 : 30)
			        && y <= (Settings2.largeIcons ? 60 : 30) && this.pressTimer != null)
			{
				if (this.pressTimer != null)
					this.pressTimer.cancel();
				this.pressTimer = null;
				Main.main.toColor();
				Main.main.colorScreen.setRgb(color);
			}
			// Finish a touch-created primitive from the anchor and the last finger position, using
			// the preview formulas with the finer commit segmentation. Triangle mode returns,
			// since its vertices come from taps.
			if (toolMode == 0 && selectState == 1)
			{

				if (this.primitiveIndex == 7)
				{
					return;
				}
				else
				{
					selectState = 0;
					TriangleRenderer[] t;
					if (this.primitiveIndex == 0)
					{
						// pointA's screen position comes from its last projection in drawOverlay.
						int value = (int) Math.sqrt((pointA.screenX - pointerX) * (pointA.screenX - pointerX)
						        + (pointA.screenY - pointerY) * (pointA.screenY - pointerY)) * 10;
						t = JpegEncoder.buildBox(new Point3D(pointA.worldX - value, pointA.worldY - value, pointA.worldZ
						        - value), new Point3D(pointA.worldX + value, pointA.worldY + value, pointA.worldZ
						        + value), color);
						scene.addLayer(t, "box");

					}
					else if (this.primitiveIndex == 1)
					{

						t = JpegEncoder.buildTorus(pointA, Math.abs(pointA.screenX - pointerX) * 10,
						        Math.abs(pointA.screenY - pointerY) * 10, 20, 10, color);
						scene.addLayer(t, "torus");

					}
					else if (this.primitiveIndex == 2)
					{

						t = JpegEncoder.buildGable(pointA, new Point3D(pointA.worldX + (Math.abs(pointA.screenX - pointerX) * 10),
						        pointA.worldY, pointA.worldZ + (Math.abs(pointA.screenX - pointerX) * 10)),
						        (pointA.screenY - pointerY) * 10, color);
						scene.addLayer(t, "pyramid");

					}
					else if (this.primitiveIndex == 3)
					{

						t = JpegEncoder.buildCylinder(pointA, Math.abs(pointA.screenX - pointerX) * 10,
						        (pointA.screenY - pointerY) * 10, 30, color);
						scene.addLayer(t, "cylinder");

					}
					else if (this.primitiveIndex == 4)
					{

						t = JpegEncoder.buildTube(pointA, Math.abs(pointA.screenX - pointerX) * 10,
						        (pointA.screenY - pointerY) * 10, 30, color);
						scene.addLayer(t, "cone");

					}
					else if (this.primitiveIndex == 5)
					{

						t = JpegEncoder.buildSphere(pointA, Math.sqrt((pointA.screenX - pointerX) * (pointA.screenX - pointerX)
						        + (pointA.screenY - pointerY) * (pointA.screenY - pointerY)) * 10.0, 20, 20, color);
						scene.addLayer(t, "sphere");
					}
					else if (this.primitiveIndex == 6)
					{
						t = JpegEncoder.buildFan(pointA, Math.sqrt((pointA.screenX - pointerX) * (pointA.screenX - pointerX)
						        + (pointA.screenY - pointerY) * (pointA.screenY - pointerY)) * 10.0, 30, color);
						scene.addLayer(t, "disk");

					}
					else if (this.primitiveIndex == 8)
					{
						t = JpegEncoder.buildQuad(new Point3D(pointA.worldX - (Math.abs(pointA.screenX - pointerX) * 10),
						        pointA.worldY, pointA.worldZ - (Math.abs(pointA.screenY - pointerY) * 10)),
						        new Point3D(pointA.worldX + (Math.abs(pointA.screenX - pointerX) * 10), pointA.worldY,
						                pointA.worldZ + (Math.abs(pointA.screenY - pointerY) * 10)), color);
						scene.addLayer(t, "plane");
					}
					else if (this.primitiveIndex == 9)
					{
						if (scene.markers == null)
							scene.markers = new Vector();
						scene.markers.addElement(new Light(pointA));
						selection = new Vector();
						selection.addElement(scene.markers.lastElement());

					}
					// As with keys, the new mesh gets bounds, pivot and sole selection; a light
					// was already selected above.
					if (this.primitiveIndex != 9)
					{
						scene.getLastLayer().computeBounds();
						pivotX = scene.getLastLayer().centerX;
						pivotY = scene.getLastLayer().centerY;
						pivotZ = scene.getLastLayer().centerZ;
						selection = null;
						System.gc();
						selection = new Vector();
						selection.addElement(scene.getLastLayer());

					}
					// The anchor is released; the next touch creates a new one.
					pointA = null;
				}
			}
			else if (toolMode == 5)
			{
				// Rectangle from the press point to the last finger position, then the pivot is
				// recomputed by showNotify.
				if (MeshEditor.curTab == 0)
					selection = scene.selectInRegion(startX, startY, pointerX, pointerY, transform);
				else if (MeshEditor.curTab == 1)
					faceSelection = scene.selectLinesInRect(startX, startY, pointerX, pointerY);
				else if (MeshEditor.curTab == 2)
					pointSelection = scene.selectVerticesInRect(startX, startY, pointerX, pointerY);

				this.showNotify();
				this.dragging = false;

			}
			else if (toolMode == 6)
			{
				// Box select: the cube around pointA with half edge from the finger's pixel
				// distance times 10, the same cube drawOverlay showed.
				if (pointA != null)
				{
					int value = (int) Math.sqrt((pointA.screenX - pointerX) * (pointA.screenX - pointerX)
					        + (pointA.screenY - pointerY) * (pointA.screenY - pointerY)) * 10;
					if (MeshEditor.curTab == 0)
						selection = scene.selectInBounds(new int[] { pointA.worldX - value, pointA.worldY - value,
						        pointA.worldZ - value, pointA.worldX + value, pointA.worldY + value,
						        pointA.worldZ + value }, transform);
					else if (MeshEditor.curTab == 1)
						faceSelection = scene.selectLinesInBounds(new int[] { pointA.worldX - value, pointA.worldY - value,
						        pointA.worldZ - value, pointA.worldX + value, pointA.worldY + value, pointA.worldZ + value });
					else if (MeshEditor.curTab == 2)
						pointSelection = scene.selectVerticesInBounds(new int[] { pointA.worldX - value,
						        pointA.worldY - value, pointA.worldZ - value, pointA.worldX + value, pointA.worldY + value,
						        pointA.worldZ + value });

				}

				this.showNotify();
				this.dragging = false;
				pointA = null;
			}
			renderScene();
			drawOverlay();
		}
		else if (screenState == 2)
		{
			{
				int index = 0;
				// Apply only when released on the highlighted item, with the same mapping as FIRE;
				// otherwise the menu stays open.
				if ((index = menu.indexAt(y)) == menu.selectedIndex)
				{
					if (index < 4)
						this.viewType = (short) index;
					else if (index > 4)
						renderMode = index - 5;
					screenState = 0;
					this.renderScene();
					drawOverlay();
					menu = null;
				}
			}
		}
		else if (screenState == 9)
		{
			if (selectState == 0)
			{
				// A tap is a release at the exact press point; any movement counts as scrolling.
				// The bottom-left quarter opens the options popup; elsewhere the entry under the
				// finger is toggled, with lights first as in openObjectList.
				if (x == pointerX && y == pointerY)
				{
					if (y >= height - 40 && x <= (width / 4))
					{
						selectState = 2;
						return;
					}
					else
					{
						int index;
						if ((index = objectList.indexAt(y)) != 0xffffff)
						{

							if (selection == null)
								selection = new Vector();

							Object obj;
							if (scene.markers == null || index >= scene.markers.size())
								obj = scene.layers.elementAt(index - (scene.markers == null ? 0 : scene.markers.size()));
							else
								obj = scene.markers.elementAt(index);

							if (!(selection.contains(obj)))
								selection.addElement(obj);
							else
								selection.removeElement(obj);
						}
						return;
					}
				}
			}
			else if (x == pointerX && y == pointerY)
			{
				// Popup open: a tap on the highlighted option applies it; Deselect clears the
				// selection, Select all selects every mesh layer.
				if (x <= Settings2.font.stringWidth(Settings2.russian ? "Выбрать все" : "Select all"))
				{
					if (y >= (height - objectList.itemHeight) && selectState == 1)
					{
						selectState = 0;
						selection = null;
						this.renderScene();
						this.drawOverlay();
						return;
					}
					else if (y >= (height - (objectList.itemHeight << 1)) && selectState == 2)
					{
						selection = null;
						selection = new Vector();
						for (int i = 0; i < scene.layers.size(); i++)
						{
							selection.addElement(scene.layers.elementAt(i));

						}

						selectState = 0;
						this.renderScene();
						this.drawOverlay();
						return;
					}
				}
			}

		}
	}

	private void openObjectList()
	{

		// Opens the list only when there is at least one mesh or light; otherwise nothing changes.
		if ((scene.layers != null && !scene.layers.isEmpty())
		        || (scene.markers != null && !scene.markers.isEmpty()))
		{
			screenState = 9;
			selectState = 0;

			// Names are numbered from 1, lights first as "N. Omnilight", then meshes by name;
			// paint and the selection handlers use the same order with markers.size() as the
			// shift.
			int shift = scene.markers != null ? scene.markers.size() : 0;
			String[] objectNames = new String[scene.layers.size() + shift];
			for (int i = 0; i < objectNames.length; i++)
			{
				if (i < shift)
					objectNames[i] = (i + 1) + ". Omnilight";
				else
					objectNames[i] = (i + 1) + ". " + ((MeshGroup) (scene.layers.elementAt(i - shift))).name;
			}
			objectList = new Menu(objectNames, Settings2.font);
			objectList.highlightColor = Settings2.textColor;
		}

	}

	protected final void showNotify()
	{
		// Besides the MIDP call when the canvas becomes visible, the selection tools call this
		// directly to recompute the pivot: on the object tab the mean of the selected meshes'
		// centres with lights left out, on the face tab the mean of triangle centroids, on the
		// vertex tab the mean position. Two meshes centred at (0, 0, 0) and (100, 50, -20) give
		// (50, 25, -10); integer division truncates.
		if (MeshEditor.curTab == 0)
		{
			if ((selection != null && !selection.isEmpty()))
			{
				pivotZ = pivotY = pivotX = 0;
				int count = 0;
				for (int i = 0; i < selection.size(); i++)
				{
					if (selection.elementAt(i) instanceof MeshGroup)
					{
						MeshGroup mesh = (MeshGroup) selection.elementAt(i);
						pivotX += mesh.centerX;
						pivotY += mesh.centerY;
						pivotZ += mesh.centerZ;
						count++;
					}
				}
				if (count != 0)
				{
					pivotX /= count;
					pivotY /= count;
					pivotZ /= count;
				}
			}
		}
		else if (MeshEditor.curTab == 1)
		{
			if ((faceSelection != null && !faceSelection.isEmpty()))
			{
				pivotZ = pivotY = pivotX = 0;
				for (int i = 0; i < faceSelection.size(); i++)
				{
					Triangle face = (Triangle) faceSelection.elementAt(i);
					// Each centroid is truncated on its own before it is summed.
					pivotX += (face.vertexA.worldX + face.vertexB.worldX + face.vertexC.worldX) / 3;
					pivotY += (face.vertexA.worldY + face.vertexB.worldY + face.vertexC.worldY) / 3;
					pivotZ += (face.vertexA.worldZ + face.vertexB.worldZ + face.vertexC.worldZ) / 3;
				}
				pivotX /= faceSelection.size();
				pivotY /= faceSelection.size();
				pivotZ /= faceSelection.size();
			}
		}
		else if (MeshEditor.curTab == 2)
		{
			if ((pointSelection != null && !pointSelection.isEmpty()))
			{
				pivotZ = pivotY = pivotX = 0;
				for (int i = 0; i < pointSelection.size(); i++)
				{
					Point3D point = (Point3D) pointSelection.elementAt(i);
					pivotX += point.worldX;
					pivotY += point.worldY;
					pivotZ += point.worldZ;
				}
				pivotX /= pointSelection.size();
				pivotY /= pointSelection.size();
				pivotZ /= pointSelection.size();
			}
		}
	}

	/**
	 * Выбор ближайшего объекта, полигона или вершины в точке экрана
	 * 
	 * @param x
	 * @param y
	 */
	private void selectAt(int x, int y)
	{

		// Object tab: the hit with the smallest depth wins. A light hits within a 20 px square
		// around its screen position, a mesh inside its screen rectangle from getScreenBounds
		// (props[0] to props[3] as min X, min Y, max X, max Y, props[4] as depth). Hits with depth
		// below -focalLength + 1 are skipped, and <= lets a later equal depth replace an earlier
		// one.
		if (MeshEditor.curTab == 0)
		{
			int[] props;
			MeshGroup mesh;
			int depth = Integer.MAX_VALUE;
			Object object = null;
			if (scene.markers != null)
			{
				for (int m = 0; m < scene.markers.size(); m++)
				{
					Light marker;
					if ((marker = ((Light) scene.markers.elementAt(m))).viewZ <= depth
					        && x >= marker.screenX - 10 && x <= marker.screenX + 10
					        && y >= marker.screenY - 10 && y <= marker.screenY + 10
					        && marker.viewZ >= -Point3D.focalLength + 1)
					{
						depth = marker.viewZ;
						object = marker;
					}
				}
			}
			if (scene.layers != null)
			{
				for (int o = 0; o < scene.layers.size(); o++)
				{
					if ((props = (mesh = ((MeshGroup) scene.layers.elementAt(o))).getScreenBounds(transform))[4] <= depth
					        && x >= props[0] && x <= props[2] && y >= props[1] && y <= props[3]
					        && props[4] >= -Point3D.focalLength + 1)
					{
						depth = props[4];
						object = mesh;
					}
				}
			}
			// A miss clears the selection unless multiSelect is on.
			if (object == null)
			{
				if (!multiSelect)
				{
					selection = null;
					System.gc();
				}
				return;
			}
			// Single selection: replace it, and for a mesh keep it in newObject and put the pivot
			// at its centre.
			if (!multiSelect)
			{
				selection = new Vector();
				selection.addElement(object);
				if (object instanceof MeshGroup)
				{
					newObject = (MeshGroup) object;
					pivotX = newObject.centerX;
					pivotY = newObject.centerY;
					pivotZ = newObject.centerZ;
				}
				return;
			}
			if (selection == null)
			{
				selection = new Vector();
				pivotZ = pivotY = pivotX = 0;
			}
			if (!(selection.contains(object)))
			{

				if (object instanceof MeshGroup)
				{
					newObject = (MeshGroup) object;
					// Multi selection keeps the pivot as a running mean: adding centre c to n
					// items gives (p * n + c) / (n + 1), so p = 100, n = 2, c = 400 gives 200;
					// removing uses (p * n - c) / (n - 1), and removing the last item resets it to
					// 0.
					pivotX = (pivotX * selection.size() + newObject.centerX) / (selection.size() + 1);
					pivotY = (pivotY * selection.size() + newObject.centerY) / (selection.size() + 1);
					pivotZ = (pivotZ * selection.size() + newObject.centerZ) / (selection.size() + 1);
				}
				selection.addElement(object);

			}
			else
			{
				if (selection.size() == 1)
				{
					pivotZ = pivotY = pivotX = 0;
				}
				else
				{
					if (object instanceof MeshGroup)
					{
						newObject = (MeshGroup) object;
						pivotX = (pivotX * selection.size() - newObject.centerX) / (selection.size() - 1);
						pivotY = (pivotY * selection.size() - newObject.centerY) / (selection.size() - 1);
						pivotZ = (pivotZ * selection.size() - newObject.centerZ) / (selection.size() - 1);
					}

				}
				selection.removeElement(object);
			}

		}
		else if (MeshEditor.curTab == 1)
		{
			Triangle face;
			// Face tab: the same rules with the triangle from findLineAt and its centroid.
			if ((face = this.scene.findLineAt(x, y, this.transform)) == null)
			{
				if (!multiSelect)
				{
					faceSelection = null;
					System.gc();
				}
				return;
			}
			if (!multiSelect)
			{
				faceSelection = new Vector();
				faceSelection.addElement(face);
				pivotX = (face.vertexA.worldX + face.vertexB.worldX + face.vertexC.worldX) / 3;
				pivotY = (face.vertexA.worldY + face.vertexB.worldY + face.vertexC.worldY) / 3;
				pivotZ = (face.vertexA.worldZ + face.vertexB.worldZ + face.vertexC.worldZ) / 3;
				return;
			}
			if (faceSelection == null)
			{
				faceSelection = new Vector();
				pivotZ = pivotY = pivotX = 0;
			}
			if (!(faceSelection.contains(face)))
			{
				int fx = (face.vertexA.worldX + face.vertexB.worldX + face.vertexC.worldX) / 3;
				int fy = (face.vertexA.worldY + face.vertexB.worldY + face.vertexC.worldY) / 3;
				int fz = (face.vertexA.worldZ + face.vertexB.worldZ + face.vertexC.worldZ) / 3;
				pivotX = (pivotX * faceSelection.size() + fx) / (faceSelection.size() + 1);
				pivotY = (pivotY * faceSelection.size() + fy) / (faceSelection.size() + 1);
				pivotZ = (pivotZ * faceSelection.size() + fz) / (faceSelection.size() + 1);
				faceSelection.addElement(face);
			}
			else
			{
				if (faceSelection.size() == 1)
				{
					pivotZ = pivotY = pivotX = 0;
				}
				else
				{
					int fx = (face.vertexA.worldX + face.vertexB.worldX + face.vertexC.worldX) / 3;
					int fy = (face.vertexA.worldY + face.vertexB.worldY + face.vertexC.worldY) / 3;
					int fz = (face.vertexA.worldZ + face.vertexB.worldZ + face.vertexC.worldZ) / 3;
					pivotX = (pivotX * faceSelection.size() - fx) / (faceSelection.size() - 1);
					pivotY = (pivotY * faceSelection.size() - fy) / (faceSelection.size() - 1);
					pivotZ = (pivotZ * faceSelection.size() - fz) / (faceSelection.size() - 1);
				}
				faceSelection.removeElement(face);
			}

		}
		else if (MeshEditor.curTab == 2)
		{
			Point3D vertex;
			// Vertex tab: the same rules with the vertex from findVertexAt and its position.
			if ((vertex = this.scene.findVertexAt(x, y)) == null)
			{
				if (!multiSelect)
				{
					pointSelection = null;
					System.gc();
				}
				return;
			}
			if (multiSelect)
			{
				if (pointSelection == null)
				{
					pointSelection = new Vector();
					pivotZ = pivotY = pivotX = 0;
				}
				if (!(pointSelection.contains(vertex)))
				{
					pivotX = (pivotX * pointSelection.size() + vertex.worldX) / (pointSelection.size() + 1);
					pivotY = (pivotY * pointSelection.size() + vertex.worldY) / (pointSelection.size() + 1);
					pivotZ = (pivotZ * pointSelection.size() + vertex.worldZ) / (pointSelection.size() + 1);
					pointSelection.addElement(vertex);
				}
				else
				{
					if (pointSelection.size() == 1)
					{
						pivotZ = pivotY = pivotX = 0;
					}
					else
					{
						pivotX = (pivotX * pointSelection.size() - vertex.worldX) / (pointSelection.size() - 1);
						pivotY = (pivotY * pointSelection.size() - vertex.worldY) / (pointSelection.size() - 1);
						pivotZ = (pivotZ * pointSelection.size() - vertex.worldZ) / (pointSelection.size() - 1);
					}
					pointSelection.removeElement(vertex);
				}
			}
			else
			{
				pointSelection = new Vector();
				pointSelection.addElement(vertex);
				pivotX = vertex.worldX;
				pivotY = vertex.worldY;
				pivotZ = vertex.worldZ;
			}

		}

	}

	private void duplicateSelected()
	{
		selectState = 0;
		// For each selected mesh, builds copies copies one after another: each is a copy of the
		// previous one with the pending transform applied again, so a move of 100 with 3 copies
		// places them at +100, +200 and +300 while the original stays. Lights are not duplicated.
		for (int i = 0; i < selection.size(); i++)
		{
			if (selection.elementAt(i) instanceof MeshGroup)
			{
				MeshGroup buffer = (MeshGroup) selection.elementAt(i);
				for (int j = 0; j < copies; j++)
				{
					MeshGroup mesh = new MeshGroup();
					Point3D[] old = new Point3D[buffer.vertices.size()];
					// The copy's name is the source name cut at its last '_' plus '_' and the copy
					// number, 1 to copies.
					mesh.name = buffer.name.substring(0, buffer.name.lastIndexOf('_')) + '_' + (j + 1);
					mesh.centerX = buffer.centerX;
					mesh.centerY = buffer.centerY;
					mesh.centerZ = buffer.centerZ;
					mesh.maxX = buffer.maxX;
					mesh.maxY = buffer.maxY;
					mesh.maxZ = buffer.maxZ;
					mesh.minX = buffer.minX;
					mesh.minY = buffer.minY;
					mesh.minZ = buffer.minZ;
					// Vertices are copied into the new mesh; old keeps the source vertices so each
					// face can be remapped by index.
					for (int v = 0; v < buffer.vertices.size(); v++)
					{
						mesh.vertices.addElement(new Point3D(((Point3D) buffer.vertices.elementAt(v))));
						old[v] = (Point3D) buffer.vertices.elementAt(v);
					}
					for (int p = 0; p < buffer.primitives.size(); p++)
					{
						TriangleRenderer face = (TriangleRenderer) buffer.primitives.elementAt(p);
						if (face instanceof Triangle)
						{
							Triangle orig = (Triangle) face;
							// Triangles and line segments are rebuilt on the copied vertices,
							// keeping colour, normal, double-sided flag, uvs and material.
							Triangle copy = new Triangle(
							        ((Point3D) mesh.vertices.elementAt(indexOfVertex(orig.vertexA, old))),
							        ((Point3D) mesh.vertices.elementAt(indexOfVertex(orig.vertexB, old))),
							        ((Point3D) mesh.vertices.elementAt(indexOfVertex(orig.vertexC, old))), orig.color);
							copy.normalX = orig.normalX;
							copy.normalY = orig.normalY;
							copy.normalZ = orig.normalZ;
							copy.doubleSided = orig.doubleSided;
							copy.uvs = orig.uvs;
							copy.material = orig.material;
							mesh.primitives.addElement(copy);
						}
						else if (face instanceof LineSegment)
						{
							LineSegment orig = (LineSegment) face;
							LineSegment copy = new LineSegment((Point3D) mesh.vertices.elementAt(indexOfVertex(orig.start, old)),
							        (Point3D) mesh.vertices.elementAt(indexOfVertex(orig.end, old)), orig.color);
							mesh.primitives.addElement(copy);
						}
					}
					// Следующая копия строится от уже трансформированной
					buffer = mesh;
					// The transform runs on the new copy, which becomes the source of the next
					// one.
					this.applyTransform(buffer);
					scene.layers.addElement(buffer);
				}

			}
		}
	}

	private static int indexOfVertex(Point3D vertex, Point3D[] old)
	{
		// Linear search by equal coordinates; it returns the last match, and 0 if nothing matches,
		// so vertices that share one position all map to the last of them.
		int index = 0;
		for (int i = 0; i < old.length; i++)
		{
			if (vertex.worldX == old[i].worldX && vertex.worldY == old[i].worldY && vertex.worldZ == old[i].worldZ)
				index = i;
		}
		return index;
	}

	/**
	 * Применение текущей трансформации к объекту
	 * 
	 * @param object
	 */
	private void applyTransform(MeshGroup object)
	{

		// Builds the object matrix without the camera and applies it with MeshGroup.transform
		// (mode 0 move, 1 rotate, 2 scale), leaving transform without the camera; renderScene
		// restores it through applyCamera. Bounds are recomputed at the end.
		this.selectState = 0;
		if (toolMode == 8)
		{
			transform.reset();
			transform.translate(moveX, moveY, moveZ);
			object.transform(transform, 0);
			// Moving also moves the pivot, so a following rotation or the next chained copy uses
			// the new centre.
			pivotX += moveX;
			pivotY += moveY;
			pivotZ += moveZ;

		}
		else if (toolMode == 9)
		{
			transform.reset();
			transform.translate(-pivotX, -pivotY, -pivotZ);
			transform.rotateY(rotY);
			transform.rotateX(rotX);
			transform.rotateZ(rotZ);
			transform.translate(pivotX, pivotY, pivotZ);
			object.transform(transform, 1);

		}
		else if (toolMode == 10)
		{
			transform.reset();
			transform.translate(-pivotX, -pivotY, -pivotZ);
			transform.scale(scaleX, scaleY, scaleZ);
			transform.translate(pivotX, pivotY, pivotZ);
			object.transform(transform, 2);
			float x, y, z;
			for (int p = 0; p < object.primitives.size(); p++)
			{
				if (object.primitives.elementAt(p) instanceof Triangle)
				{
					Triangle face = (Triangle) object.primitives.elementAt(p);
					x = face.normalX;
					y = face.normalY;
					z = face.normalZ;
					face.computeNormal();
					// After scaling, each triangle's normal is recomputed from its vertices and
					// compared with the old one component by component; if any component changed
					// sign, flipNormal is called.
					if (face.normalX * x < 0 || face.normalY * y < 0 || face.normalZ * z < 0)
					// flip orientation
					{
						face.flipNormal();
					}
				}
			}
		}
		object.computeBounds();
	}

	/**
	 * Применение текущей трансформации к выделенным полигонам
	 */
	private void applyToFaces()
	{
		// Applies the pending transform to the selected triangles in two passes: every face goes
		// through the matrix first, then each face's vertices get resetPosition (and, for rotate
		// and scale, resetDirection and face.reset).
		this.selectState = 0;
		if (toolMode == 8)
		{
			transform.reset();
			transform.translate(moveX, moveY, moveZ);
			for (int i = 0; i < faceSelection.size(); i++)
			{
				Triangle face = (Triangle) faceSelection.elementAt(i);
				face.process(transform);
			}
			for (int i = 0; i < faceSelection.size(); i++)
			{
				Triangle face = (Triangle) faceSelection.elementAt(i);
				face.vertexA.resetPosition();
				face.vertexB.resetPosition();
				face.vertexC.resetPosition();
			}

		}
		else if (toolMode == 9)
		{
			transform.reset();
			transform.translate(-pivotX, -pivotY, -pivotZ);
			transform.rotateY(rotY);
			transform.rotateX(rotX);
			transform.rotateZ(rotZ);
			transform.translate(pivotX, pivotY, pivotZ);
			for (int i = 0; i < faceSelection.size(); i++)
			{
				Triangle face = (Triangle) faceSelection.elementAt(i);
				face.process(transform);
				face.rotateNormal(transform);
			}
			for (int i = 0; i < faceSelection.size(); i++)
			{
				Triangle face = (Triangle) faceSelection.elementAt(i);
				face.vertexA.resetPosition();
				face.vertexB.resetPosition();
				face.vertexC.resetPosition();
				face.vertexA.resetDirection();
				face.vertexB.resetDirection();
				face.vertexC.resetDirection();
				face.reset();
			}

		}
		else if (toolMode == 10)
		{
			transform.reset();
			transform.translate(-pivotX, -pivotY, -pivotZ);
			transform.scale(scaleX, scaleY, scaleZ);
			transform.translate(pivotX, pivotY, pivotZ);
			for (int i = 0; i < faceSelection.size(); i++)
			{
				Triangle face = (Triangle) faceSelection.elementAt(i);
				face.process(transform);
				face.rotateNormal(transform);
			}
			for (int i = 0; i < faceSelection.size(); i++)
			{
				Triangle face = (Triangle) faceSelection.elementAt(i);
				face.vertexA.resetPosition();
				face.vertexB.resetPosition();
				face.vertexC.resetPosition();
				face.vertexA.resetDirection();
				face.vertexB.resetDirection();
				face.vertexC.resetDirection();
				face.reset();
				// After scaling, normals are brought back to unit length; a zero-length normal is
				// divided by 1 instead.
				double length = Math.sqrt(face.normalX * face.normalX + face.normalY * face.normalY
				        + face.normalZ * face.normalZ);
				face.normalX /= (length == 0 ? 1 : length);
				face.normalY /= (length == 0 ? 1 : length);
				face.normalZ /= (length == 0 ? 1 : length);
			}

		}
	}

	/**
	 * Применение текущей трансформации к выделенным вершинам
	 */
	private void applyToPoints()
	{
		// A move translates each selected vertex directly; rotation and scaling use the pivot
		// matrix, then resetPosition and resetDirection, and scaling also normalizes the
		// direction.
		this.selectState = 0;
		if (toolMode == 8)
		{
			for (int i = 0; i < pointSelection.size(); i++)
			{
				Point3D point = (Point3D) pointSelection.elementAt(i);
				point.translate(moveX, moveY, moveZ);
			}

			return;
		}
		else if (toolMode == 9)
		{
			transform.reset();
			transform.translate(-pivotX, -pivotY, -pivotZ);
			transform.rotateY(rotY);
			transform.rotateX(rotX);
			transform.rotateZ(rotZ);
			transform.translate(pivotX, pivotY, pivotZ);
			for (int i = 0; i < pointSelection.size(); i++)
			{
				Point3D point = (Point3D) pointSelection.elementAt(i);
				point.transform(transform);
				point.resetPosition();
				point.resetDirection();
			}
		}
		else if (toolMode == 10)
		{
			transform.reset();
			transform.translate(-pivotX, -pivotY, -pivotZ);
			transform.scale(scaleX, scaleY, scaleZ);
			transform.translate(pivotX, pivotY, pivotZ);
			for (int i = 0; i < pointSelection.size(); i++)
			{
				Point3D point = (Point3D) pointSelection.elementAt(i);
				point.transform(transform);
				point.resetPosition();
				point.resetDirection();
				point.normalizeDirection();
			}
		}
	}

	private void commitOrExit()
	{

		// Right soft key and right touch corner: restarts the label timer, then finishes a
		// triangle object, cancels a running transform, or calls Main.main.toMenu.
		this.restartResetTimer();

		// Завершение объекта, собираемого из полигонов
		if (toolMode == 0 && primitiveIndex == 7 && selectState > 0)
		{
			// Чистим для следующего примитива
			selectState = 0;
			// An object with at least one triangle becomes a layer with bounds, sole selection and
			// pivot at its centre; an empty one is dropped.
			if (!newObject.primitives.isEmpty())
			{

				// Сохраняем объект с найденными границами для взаимодействий
				scene.layers.addElement(newObject);
				newObject.computeBounds();
				selection = null;
				System.gc();
				selection = new Vector();
				selection.addElement(newObject);
				pivotX = newObject.centerX;
				pivotY = newObject.centerY;
				pivotZ = newObject.centerZ;
			}
			// newObject is cleared in both cases, so the next triangle object starts fresh.
			newObject = null;
			System.gc();
			return;
		}

		// Отмена начатой трансформации
		else if (toolMode >= 8 && selectState == 1)
		{

			// Cancel: return to the transform panel with the deltas unapplied; the render drops
			// the preview.
			screenState = 5;
			selectState = 0;
			this.renderScene();
			drawOverlay();
			return;
		}
		Main.main.toMenu();
	}

}

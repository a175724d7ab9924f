/*
 * Keeps a list of strings, the selected index and a scroll offset, and draws them as fixed-height
 * rows. paint records the view's top and height, which move, scroll and indexAt then use to keep
 * the selection in view, clamp scrolling and hit-test, so they work as intended only after a
 * paint. Items listed in separators are drawn as a line and skipped by selection.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A scrolling list of text items drawn into a Graphics. */
public final class Menu {

    String[] items;
    int selectedIndex;
    Font font;
    int itemHeight;
    // y of the first item at the last paint, and the text's offset inside an item
    int topY;
    int gapY;
    int highlightColor = 0x8888FF;
    int borderColor = 0;
    /**
     * A negative value draws no background.
     */
    int backColor = -1;
    int textColor = Settings2.textColor;
    // indices of items that are drawn as a line and can't be selected
    short[] separators;
    /**
     * Pixels the list is shifted up by.
     */
    private int scrollY;
    private int viewY;
    private int viewHeight;

    public Menu(String[] items, Font font) {
        this.font = font;
        itemHeight = font.getHeight();
        setItems(items);
    }

    public void setItems(String[] newItems) {
        // A null list becomes empty, so items is never null.
        items = newItems == null ? new String[0] : newItems;
        selectedIndex = 0;
        scrollY = 0;
    }

    /** A directory listing; with up an entry to the parent comes first. */
    public void setItems(Enumeration names, boolean up) {
        Vector v = new Vector();
        if (up) {
            v.addElement("..");
        }
        while (names.hasMoreElements()) {
            v.addElement(names.nextElement());
        }
        String[] list = new String[v.size()];
        v.copyInto(list);
        setItems(list);
    }

    public String getSelectedItem() {
        return items.length == 0 ? "" : items[selectedIndex];
    }

    private boolean isSeparator(int index) {
        for (int i = 0; separators != null && i < separators.length; i++) {
            if (separators[i] == index) {
                return true;
            }
        }
        return false;
    }

    private void move(int step) {
        if (items.length == 0) {
            return;
        }
        do {
            // Wraps both ways, so step -1 from 0 with 5 items gives 4; separators are stepped
            // over.
            selectedIndex = (selectedIndex + step + items.length) % items.length;
        } while (isSeparator(selectedIndex));
        // keep the selection inside the visible area
        if (viewHeight > 0) {
            // With rows 20 high, a view of 100 and scrollY 40, index 7 sits at y 100, so scrollY
            // rises by 20 to 60.
            int y = selectedIndex * itemHeight - scrollY;
            if (y < 0) {
                scrollY += y;
            } else if (y + itemHeight > viewHeight) {
                scrollY += y + itemHeight - viewHeight;
            }
        }
    }

    public void moveUp() {
        move(-1);
    }

    public void moveDown() {
        move(1);
    }

    public void scroll(int dy) {
        // Dragging down (dy > 0) lowers scrollY; it is clamped to the last full view, then to 0
        // for lists shorter than the view.
        scrollY -= dy;
        if (scrollY > items.length * itemHeight - viewHeight) {
            scrollY = items.length * itemHeight - viewHeight;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /** Index of the item at screen y, or 0xFFFFFF for none. */
    public int indexAt(int y) {
        // Rejects points outside the last painted view or above the first row.
        if (y < viewY || y >= viewY + viewHeight || y < topY) {
            return 0xFFFFFF;
        }
        int index = (y - topY) / itemHeight;
        if (index >= items.length || isSeparator(index)) {
            return 0xFFFFFF;
        }
        return index;
    }

    /** style: 0 left aligned, 1 centred, 2 right aligned. */
    public void paint(Graphics g, int x, int y, int w, int h, int style) {
        viewY = y;
        viewHeight = h;
        topY = y - scrollY;
        if (backColor >= 0) {
            g.setColor(backColor);
            g.fillRect(x, y, w, h);
        }
        g.setFont(font);
        int anchor = style == 0 ? Graphics.LEFT : style == 1 ? Graphics.HCENTER : Graphics.RIGHT;
        // Text x follows the anchor: 2 px in from the left or right edge, or the centre.
        int textX = style == 0 ? x + 2 : style == 1 ? x + w / 2 : x + w - 2;
        for (int i = 0; i < items.length; i++) {
            int itemY = topY + i * itemHeight;
            // Rows wholly outside the view are skipped.
            if (itemY + itemHeight < y || itemY > y + h) {
                continue;
            }
            if (isSeparator(i)) {
                g.setColor(borderColor);
                g.drawLine(x + 2, itemY + itemHeight / 2, x + w - 3, itemY + itemHeight / 2);
                continue;
            }
            int color = textColor;
            if (i == selectedIndex) {
                g.setColor(highlightColor);
                g.fillRect(x, itemY, w, itemHeight);
                g.setColor(borderColor);
                g.drawRect(x, itemY, w - 1, itemHeight - 1);
                // When the highlight and text colours match, the selected text takes the
                // background colour to stay visible.
                if (highlightColor == textColor) {
                    color = backColor >= 0 ? backColor : Settings2.background;
                }
            }
            g.setColor(color);
            g.drawString(items[i], textX, itemY + gapY, Graphics.TOP | anchor);
        }
    }
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's "More Games" screen, a cross-promotion service that cannot be had
 * here. It reads the resource /moregames (UTF-8 text: the title on the first line, then one game
 * name a line) and shows it as a list to move through and leave. Choosing a game does nothing.
 */
public final class MenuScreen {
    private final int width;
    private final int height;
    private String[] lines;
    private int selected;
    private boolean open;
    private boolean leaving;

    public MenuScreen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Splits the catalogue into lines; null or empty data leaves it empty. */
    public void load(byte[] data) {
        lines = null;
        if (data == null) {
            return;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                String line = text.substring(start, i).trim();
                if (line.length() > 0) {
                    v.addElement(line);
                }
                start = i + 1;
            }
        }
        lines = new String[v.size()];
        v.copyInto(lines);
    }

    /** The font sheets the real screen draws with; the stand-in draws with the system font. */
    public void setFonts(Object[] fonts) {
    }

    /** True when the catalogue has a title and at least one game. */
    public boolean build() {
        return lines != null && lines.length > 1;
    }

    /** Opens the screen at its list page ("mnu"). */
    public void show(String page) {
        selected = 0;
        leaving = false;
        open = build();
    }

    public boolean isVisible() {
        return open;
    }

    public boolean isOpen() {
        return open;
    }

    /** Called every frame while open: closes the screen once the user has asked to leave. */
    public void close() {
        if (leaving) {
            open = false;
        }
    }

    /** Takes GameCanvas key masks: up/2, down/8, and the right soft key or clear to leave. */
    public void handleKey(int key) {
        if (!open) {
            return;
        }
        if ((key & (1 | 512)) != 0) {
            selected = (selected + lines.length - 2) % (lines.length - 1);
        } else if ((key & (2 | 32768)) != 0) {
            selected = (selected + 1) % (lines.length - 1);
        } else if ((key & (64 | 524288 | 8388608)) != 0) {
            leaving = true;
        }
    }

    /** A tap on a game selects it. */
    public void handleTouch(int x, int y) {
        if (!open) {
            return;
        }
        int row = (y - top()) / rowHeight();
        if (y >= top() && row < lines.length - 1) {
            selected = row;
        }
    }

    public void paint(Painter painter) {
        Graphics g = painter.graphics;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(lines[0], width >> 1, 20, Graphics.TOP | Graphics.HCENTER);
        for (int i = 1; i < lines.length; i++) {
            int y = top() + (i - 1) * rowHeight();
            if (i - 1 == selected) {
                g.setColor(0x444444);
                g.fillRect(10, y, width - 20, rowHeight());
            }
            g.setColor(0xFFFFFF);
            g.drawString(lines[i], width >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private int top() {
        return 60;
    }

    private int rowHeight() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 8;
    }
}

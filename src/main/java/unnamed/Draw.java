package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Texts, fonts and saved records. The texts of a language come from a plain table (lines
 * "id<TAB>text", UTF-8) named in /hdr, which lists one language a line as "table-id<TAB>name".
 * In a text, '|' breaks the line where the caller wraps with it, and {0}, {1} ... are the
 * arguments that Image.format puts in.
 */
public final class Draw {
    private static Painter painter;
    private static Font font = Font.getDefaultFont();
    private static int color = 0xFFFFFF;
    private static String[] header;
    private static String[] texts = new String[0];

    public static Painter createPainter() {
        return new Painter();
    }

    public static void setPainter(Painter g) {
        painter = g;
    }

    /**
     * A font sheet: the system font in the colour, size and style its record gives (bytes
     * red, green, blue, then the lcdui Font size and style). The sheet image is not used.
     */
    public static Object loadFont(SpriteImage sprite, byte[] record) {
        // Bytes are signed, so each colour byte is masked: 255, 128, 0 gives 0xFF8000. getFont
        // takes style before size, hence record[4] then record[3].
        return new Object[] {Font.getFont(Font.FACE_SYSTEM, record[4], record[3]),
                new Integer((record[0] & 255) << 16 | (record[1] & 255) << 8 | record[2] & 255)};
    }

    /** Makes the sheet that loadFont built current. */
    public static void setFont(Object sheet) {
        font = (Font) ((Object[]) sheet)[0];
        color = ((Integer) ((Object[]) sheet)[1]).intValue();
    }

    /** Makes font sheet GameEngine.fonts[index] current. */
    public static void setFont(int index) {
        setFont(GameEngine.fonts[index]);
    }

    public static int getLineHeight() {
        return font.getHeight();
    }

    public static int textWidth(Image text) {
        return font.stringWidth(text.toString());
    }

    /** Reads /hdr's bytes; returns the number of languages. */
    public static int loadHeader(byte[] data) {
        String s = decode(data);
        int count = 0;
        // Only lines ending in '\n' count; text after the last newline is dropped.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                count++;
            }
        }
        header = new String[count];
        for (int i = 0, start = 0; i < count; i++) {
            int end = s.indexOf('\n', start);
            header[i] = s.substring(start, end);
            start = end + 1;
        }
        return count;
    }

    /** The language stored by selectLanguage, or fallback when none is stored. */
    public static int readLanguage(int fallback) {
        byte[] slot = readRecord(1);
        return slot != null && slot[0] < header.length ? slot[0] : fallback;
    }

    /** Stores language slot and loads its texts. */
    public static void selectLanguage(int slot) {
        writeRecord(1, new byte[] {(byte) slot});
        String line = header[slot];
        // The table's file id is the text before the tab.
        String s = decode(DataReader.readFile(Integer.parseInt(line.substring(0, line.indexOf('\t')))));
        int count = 0;
        // The first pass finds the highest id so the table is id + 1 long; ids may skip, and the
        // gaps stay null, which getText reads as "".
        for (int start = 0, end; (end = s.indexOf('\n', start)) >= 0; start = end + 1) {
            int id = Integer.parseInt(s.substring(start, s.indexOf('\t', start)));
            if (id >= count) {
                count = id + 1;
            }
        }
        texts = new String[count];
        for (int start = 0, end; (end = s.indexOf('\n', start)) >= 0; start = end + 1) {
            int tab = s.indexOf('\t', start);
            texts[Integer.parseInt(s.substring(start, tab))] = s.substring(tab + 1, end);
        }
    }

    /** Puts text id into dst (a new Image when dst is null) and returns it. */
    public static Image getText(int id, Image dst) {
        // An id out of range or without text gives an empty text.
        return set(dst, id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "");
    }

    /** Puts the name of language slot (from /hdr) into dst (a new Image when dst is null). */
    public static Image languageName(int slot, Image dst) {
        return set(dst, header[slot].substring(header[slot].indexOf('\t') + 1));
    }

    private static Image set(Image dst, String s) {
        if (dst == null) {
            return new Image(s);
        }
        dst.clear();
        return dst.append(s);
    }

    /**
     * Draws text at x, y by an lcdui anchor (HCENTER 1, LEFT 4, RIGHT 8, BOTTOM 32). A single line
     * with VCENTER (2) is placed like TOP: callers draw a row with 3 or 17 at the same y.
     */
    public static void drawText(Image text, int x, int y, int anchor) {
        // Only BOTTOM moves a single line up by one line height.
        drawLine(text.toString(), x, (anchor & Graphics.BOTTOM) != 0 ? y - font.getHeight() : y, anchor);
    }

    /** Draws count lines of a wrapText result from line first (1-based); the anchor places the block. */
    public static void drawText(Image text, short[] lines, int first, int count, int x, int y, int anchor) {
        String s = text.toString();
        int h = font.getHeight();
        // The block moves up by half its height for VCENTER and by all of it for BOTTOM: 3 lines
        // of 16 px with VCENTER start 24 px higher.
        y -= (anchor & Graphics.VCENTER) != 0 ? count * h >> 1 : (anchor & Graphics.BOTTOM) != 0 ? count * h : 0;
        for (int i = first; i < first + count; i++) {
            // Line i's start and end are at [2i - 1] and [2i].
            drawLine(s.substring(lines[2 * i - 1], lines[2 * i]), x, y, anchor);
            y += h;
        }
    }

    private static void drawLine(String s, int x, int top, int anchor) {
        Graphics g = painter.graphics;
        g.setFont(font);
        g.setColor(color);
        // The left edge is worked out here and drawn with TOP | LEFT; HCENTER wins over RIGHT when
        // both are set.
        g.drawString(s, x - ((anchor & Graphics.HCENTER) != 0 ? font.stringWidth(s) >> 1 : (anchor & Graphics.RIGHT) != 0 ? font.stringWidth(s) : 0), top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Wraps text into lines no wider than width, breaking at spaces and at the character sep
     * (0 for none). Returns {count, start1, end1, start2, end2, ...}: line i runs from
     * [2i-1] to [2i].
     */
    public static short[] wrapText(Image text, int width, short sep) {
        String s = text.toString();
        // At most one line per character plus a last one, two shorts each, plus the count: 2 *
        // length + 3.
        short[] lines = new short[2 * s.length() + 3];
        int count = 0;
        int start = 0;
        // <= so an empty text, or one ending in a break, still gives a last, empty line.
        while (start <= s.length()) {
            int end = start;
            int cut = -1;
            while (end < s.length() && s.charAt(end) != sep
                    && (font.substringWidth(s, start, end + 1 - start) <= width || end == start)) {
                if (s.charAt(end) == ' ') {
                    cut = end;
                }
                end++;
            }
            // By default the next line starts past the break character, or past the end of the
            // text, which ends the loop.
            int next = end + 1;
            if (end < s.length() && s.charAt(end) != sep) {
                // A break at a space drops the space from both lines.
                if (s.charAt(end) == ' ') {
                    next = end + 1;
                } else if (cut > start) {
                    // Back to the last space, which is dropped; a space at the very start of the
                    // line is not used.
                    end = cut;
                    next = cut + 1;
                } else {
                    // No space to break at: the word is cut and the next line starts with the
                    // character that did not fit.
                    next = end;
                }
            }
            count++;
            lines[2 * count - 1] = (short) start;
            lines[2 * count] = (short) end;
            start = next;
        }
        lines[0] = (short) count;
        return lines;
    }

    /** The saved record id, or null when there is none. */
    public static byte[] readRecord(int id) {
        try {
            // Each record has its own store "r<id>" holding one record, number 1; reading never
            // creates the store.
            RecordStore store = RecordStore.openRecordStore("r" + id, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + id, true);
            // The first write adds record 1; later writes replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void deleteRecord(int id) {
        try {
            RecordStore.deleteRecordStore("r" + id);
        } catch (Exception e) {
        }
    }

    /** True while nothing is saved yet (record 0, the statistics, is missing). */
    public static boolean statsMissing() {
        return readRecord(0) == null;
    }

    private static String decode(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding.
            return new String(data);
        }
    }
}

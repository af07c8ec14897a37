package unnamed;

/** The game's text buffer (not javax.microedition.lcdui.Image): a line of text drawn by Draw. */
public final class Image {
    private StringBuffer text;

    /** An empty text; the byte is not used. */
    public Image(byte unused) {
        text = new StringBuffer();
    }

    public Image(int capacity) {
        text = new StringBuffer(capacity);
    }

    public Image(String s) {
        text = new StringBuffer(s);
    }

    public final Image append(String s) {
        text.append(s);
        return this;
    }

    public final Image append(int value) {
        text.append(value);
        return this;
    }

    public final Image append(Image other) {
        // Copies the other text as it is now; later changes to it do not show here.
        text.append(other.text.toString());
        return this;
    }

    public final void clear() {
        text.setLength(0);
    }

    public final Image build() {
        // Returns this object itself, not a copy.
        return this;
    }

    /** A copy with s added at the end (the text itself is kept as it is). */
    public final Image withText(String s) {
        return new Image(text.toString() + s);
    }

    /** A copy where each marker {n} is replaced by args[n]; a marker without an argument is dropped. */
    public final Image format(Image[] args) {
        Image out = new Image(text.length() + 16);
        String s = text.toString();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only one-digit markers {0} to {9}; "{12}" is left as plain text. "Score {0}" with
            // "50" gives "Score 50".
            if (c == '{' && i + 2 < s.length() && s.charAt(i + 2) == '}' && Character.isDigit(s.charAt(i + 1))) {
                int n = s.charAt(i + 1) - '0';
                if (n < args.length) {
                    out.append(args[n]);
                }
                i += 2;
            } else {
                out.text.append(c);
            }
        }
        return out;
    }

    public final Image format(Image arg) {
        return format(new Image[] {arg});
    }

    public final String toString() {
        return text.toString();
    }
}

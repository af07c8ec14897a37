package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** A byte stream over the game data file /<id>; multi-byte values are little-endian. */
public final class DataReader {
    private byte[] data;
    private int pos;

    public DataReader(int id) throws IOException {
        data = readFile(id);
        if (data == null) {
            // The message is the missing path.
            throw new IOException("/" + id);
        }
    }

    /** The next byte (0..255), or -1 at the end. */
    public final int read() {
        return pos < data.length ? data[pos++] & 255 : -1;
    }

    public final short readShort() {
        // Low byte first: bytes 0x34, 0x12 give 0x1234. Past the end read gives -1, which & 255
        // makes 255, so a short read there comes out as -1.
        int lo = read() & 255;
        return (short) (lo | (read() & 255) << 8);
    }

    public final int available() {
        return data.length - pos;
    }

    public final long skip(long n) {
        if (n > available()) {
            n = available();
        }
        // Clamped above, so pos never goes past the end.
        pos += (int) n;
        return n;
    }

    public final void close() {
        data = null;
    }

    /** The whole file /<id>, or null when there is none. */
    public static byte[] readFile(int id) {
        try {
            // String's class resolves the path from the root of the application's resources.
            InputStream in = "".getClass().getResourceAsStream("/" + id);
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[1024];
            int len = 0;
            int n;
            while ((n = in.read(buf, len, buf.length - len)) != -1) {
                len += n;
                // The buffer doubles as soon as it is full (1024, 2048, ...), so the next read
                // always has room.
                if (len == buf.length) {
                    byte[] grown = new byte[len << 1];
                    System.arraycopy(buf, 0, grown, 0, len);
                    buf = grown;
                }
            }
            in.close();
            byte[] out = new byte[len];
            System.arraycopy(buf, 0, out, 0, len);
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    /** The PNG file /<id> as a SpriteImage (its image stays null when the file is missing). */
    public static SpriteImage readSprite(int id) {
        return new SpriteImage(new Resource(("/" + id).getBytes()));
    }

    /** The PNG file /<id>; status[0] is 0 on success and -1 on failure. */
    public static javax.microedition.lcdui.Image openImage(int id, int[] status) {
        try {
            javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage("/" + id);
            status[0] = 0;
            return image;
        } catch (Exception e) {
            status[0] = -1;
            return null;
        }
    }
}

/*
 * Static helpers that fill byte and short arrays from a DataReader, and read a whole classpath
 * resource into a byte array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader implements DataSource {
    /**
     * A positive count replaces the passed buffer with a new array of that size; zero or a
     * negative count returns the buffer given.
     */
    public static byte[] readBytes(DataReader reader, int count, byte[] buffer) throws IOException {
        if (count > 0) {
            buffer = new byte[count];
            for (int i = 0; i < count; i++) {
                buffer[i] = (byte) reader.read();
            }
        }
        return buffer;
    }

    public static short[] readShorts(DataReader reader, int count, short[] buffer) throws IOException {
        if (count > 0) {
            buffer = new short[count];
            for (int i = 0; i < count; i++) {
                buffer[i] = reader.readShort();
            }
        }
        return buffer;
    }

    /**
     * The array is sized from available(); on any exception the message is printed and data is
     * returned as it stands, null if the failure came before the array was made.
     */
    public static byte[] loadResource(String name) {
        byte[] data = null;
        try {
            InputStream stream = "".getClass().getResourceAsStream(name);
            int length = stream.available();
            data = new byte[length];
            stream.read(data, 0, length);
            stream.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("loadAsByteArray():").append(e).toString());
        }
        return data;
    }
}

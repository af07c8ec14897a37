package unnamed;

/** A data item held as bytes; SpriteImage(Resource) reads an image path from it. */
public final class Resource {
    public byte[] data;

    public Resource(byte[] data) {
        // The array is kept as passed, not copied, so later writes to it show here.
        this.data = data;
    }
}

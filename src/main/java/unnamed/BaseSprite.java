package unnamed;

/** The base of SpriteImage: the image's size. */
public class BaseSprite {
    /**
     * Sizes are shorts, so at most 32767 pixels each way.
     */
    public short width;
    public short height;
}

/*
 * Wraps a platform Image loaded from a path stored in a resource's bytes, prefixing '/' when
 * missing and copying its size into the inherited width and height.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteImage
  extends BaseSprite
{
  /** Image container. */
  public Image image;
  
  /** Constructors. */
  public SpriteImage()
  {
  }
  
  public SpriteImage(Resource resource)
  {
    String path = new String(GameContext.readBytes(resource));
    if (path.charAt(0) != '/')
      path = '/' + path;
    // Any load failure leaves image null and width and height unset.
    try { image = Image.createImage(path); } catch (Exception e) { }
    if (image != null)
    {
      width = (short)image.getWidth();
      height = (short)image.getHeight();
    }
  }

  /** Returns image. */
  public final Image getImage()
  {
    return image;
  }
}

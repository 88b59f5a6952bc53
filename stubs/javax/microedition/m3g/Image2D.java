// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Image used as a texture (nothing is rendered, so nothing is kept)
*/
public class Image2D {

  public static final int RGB = 1;
  public static final int RGBA = 2;

  /**
   * Accepts any format and a null image; M3G throws for both.
   */
  public Image2D(int format, Object image) {
  }
}

// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Polygon mode (nothing is rendered, so nothing is kept)
*/
public class PolygonMode {

  public static final int SHADE_FLAT = 1;

  /**
   * Accepts any mode; M3G throws IllegalArgumentException for anything but its shading constants.
   */
  public void setShading(int mode) {
  }
}

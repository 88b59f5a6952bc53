// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Blending of a mesh (nothing is rendered, so nothing is kept)
*/
public class CompositingMode {

  public static final int ALPHA = 1;
  public static final int REPLACE = 2;

  /**
   * Accepts any mode; M3G throws IllegalArgumentException for unknown ones.
   */
  public void setBlending(int mode) {
  }

  public void setAlphaWriteEnable(boolean enable) {
  }
}

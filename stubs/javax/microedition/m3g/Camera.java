// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Camera (nothing is rendered, so nothing is kept)
*/
public class Camera {

  /**
   * Checks nothing; M3G throws IllegalArgumentException for a bad field of view, aspect ratio or
   * clipping distance.
   */
  public void setPerspective(float fovy, float aspectRatio, float near, float far) {
  }
}

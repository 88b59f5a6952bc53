// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Material (nothing is rendered, so nothing is kept)
*/
public class Material {

  public void setVertexColorTrackingEnable(boolean enable) {
  }

  /**
   * Ignores values outside 0 to 128, which M3G rejects with IllegalArgumentException.
   */
  public void setShininess(float shininess) {
  }
}

// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Light (nothing is rendered, so nothing is kept)
*/
public class Light {

  public static final int AMBIENT = 1;
  public static final int OMNI = 2;

  public void setMode(int mode) {
  }

  /**
   * Ignores negative values, which M3G rejects with IllegalArgumentException.
   */
  public void setAttenuation(float constant, float linear, float quadratic) {
  }

  public void setIntensity(float intensity) {
  }

  public void setColor(int color) {
  }
}

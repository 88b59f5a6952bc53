// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Fog (nothing is rendered, so nothing is kept)
*/
public class Fog {

  public void setColor(int color) {
  }

  public void setLinear(float near, float far) {
  }
}

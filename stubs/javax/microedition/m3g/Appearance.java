// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Appearance of a mesh (nothing is rendered, so nothing is kept)
*/
public class Appearance {

  public void setPolygonMode(PolygonMode polygonMode) {
  }

  public void setCompositingMode(CompositingMode compositingMode) {
  }

  public void setMaterial(Material material) {
  }

  /**
   * Ignores the index; M3G throws IndexOutOfBoundsException for one outside its texture units.
   */
  public void setTexture(int index, Texture2D texture) {
  }
}

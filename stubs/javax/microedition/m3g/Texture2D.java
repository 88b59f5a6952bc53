// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Texture (nothing is rendered, so nothing is kept)
*/
public class Texture2D {

  public static final int FILTER_BASE_LEVEL = 1;
  public static final int FILTER_NEAREST = 2;
  public static final int FUNC_MODULATE = 3;
  public static final int WRAP_CLAMP = 4;

  public Texture2D(Image2D image) {
  }

  public void setFiltering(int levelFilter, int imageFilter) {
  }

  public void setWrapping(int wrapS, int wrapT) {
  }

  public void setBlending(int func) {
  }
}

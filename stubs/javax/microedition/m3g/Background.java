// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Background : the color the target is cleared with
*/
public class Background {

  int color;

  public void setColor(int color) {
    this.color = color;
  }
}

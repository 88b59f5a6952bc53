// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
// The renderer is not rebuilt: clear() fills the bound target with the background color, render() draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
* 3D renderer bound to an lcdui Graphics
*/
public class Graphics3D {

  private static Graphics3D instance;

  private Graphics target;

  public static Graphics3D getInstance() {
    if ( instance == null )
      instance = new Graphics3D();
    return instance;
  }

  public void bindTarget(Object target, boolean depthBuffer, int hints) {
    this.target = (Graphics) target;
  }

  public void clear(Background background) {
    target.setColor(background.color);
    target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
  }

  public void setCamera(Camera camera, Transform transform) {
  }

  public void resetLights() {
  }

  public int addLight(Light light, Transform transform) {
    return 0;
  }

  public void render(Node node, Transform transform) {
  }

  public void releaseTarget() {
    target = null;
  }
}

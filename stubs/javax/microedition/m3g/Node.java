// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Scene graph node : its own transform, picking flag and scope
*/
public abstract class Node extends Object3D {

  Transform transform = new Transform();
  boolean pickingEnable = true;
  int scope = -1;

  /** Copies the given matrix (null stands for the identity) */
  public void setTransform(Transform transform) {
    this.transform = new Transform();
    if ( transform != null )
      this.transform.set(transform);
  }

  public void setPickingEnable(boolean enable) {
    pickingEnable = enable;
  }

  public void setScope(int scope) {
    this.scope = scope;
  }
}

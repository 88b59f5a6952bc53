// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

import java.util.Vector;

/**
* Group of nodes, which can be picked with a ray
*/
public class Group extends Node {

  private Vector children = new Vector();

  public void addChild(Node child) {
    children.addElement(child);
  }

  public void removeChild(Node child) {
    children.removeElement(child);
  }

  public Node getChild(int index) {
    return (Node) children.elementAt(index);
  }

  public int getChildCount() {
    return children.size();
  }

  /** Finds the nearest pickable mesh in the scope met by the ray, and fills the intersection */
  public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
    MorphingMesh nearest = null;
    float min = Float.MAX_VALUE;
    for ( int i = 0; i < children.size(); i++ ) {
      if ( !(children.elementAt(i) instanceof MorphingMesh) )
        continue;
      MorphingMesh mesh = (MorphingMesh) children.elementAt(i);
      if ( !mesh.pickingEnable || (mesh.scope & scope) == 0 )
        continue;
      float t = mesh.intersect(ox, oy, oz, dx, dy, dz);
      if ( t >= 0f && t < min ) {
        min = t;
        nearest = mesh;
      }
    }
    if ( nearest == null )
      return false;
    ri.intersected = nearest;
    ri.distance = min;
    ri.ray = new float[] { ox, oy, oz, dx, dy, dz };
    return true;
  }
}

// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Result of a pick : the mesh met, the distance along the ray and the ray itself
*/
public class RayIntersection {

  Node intersected;
  float distance;
  float[] ray = new float[6];

  public Node getIntersected() {
    return intersected;
  }

  /** Distance to the hit, in units of the ray direction's length */
  public float getDistance() {
    return distance;
  }

  /** Copies the ray origin and direction */
  public void getRay(float[] ray) {
    // A shorter array gives IndexOutOfBoundsException here; M3G throws IllegalArgumentException.
    System.arraycopy(this.ray, 0, ray, 0, 6);
  }
}

// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Mesh of triangle strips, morphed between vertex buffers (it is picked through its base buffer)
*/
public class MorphingMesh extends Node {

  private VertexBuffer base;
  private VertexBuffer[] targets;
  private TriangleStripArray strips;
  private Appearance appearance;

  public MorphingMesh(VertexBuffer base, VertexBuffer[] targets, TriangleStripArray strips, Appearance appearance) {
    this.base = base;
    this.targets = targets;
    this.strips = strips;
    this.appearance = appearance;
  }

  /** A new mesh sharing the buffers, strips and appearance, with the same transform, user ID, picking flag and scope */
  public Object3D duplicate() {
    MorphingMesh copy = new MorphingMesh(base, targets, strips, appearance);
    copy.setTransform(transform);
    copy.setUserID(getUserID());
    copy.pickingEnable = pickingEnable;
    copy.scope = scope;
    return copy;
  }

  public int getSubmeshCount() {
    return 1;
  }

  public void setAppearance(int index, Appearance appearance) {
    this.appearance = appearance;
  }

  /** Returns the distance to the nearest triangle met by the ray (in units of the direction's length), or -1 */
  float intersect(float ox, float oy, float oz, float dx, float dy, float dz) {
    float nearest = -1f;
    int first = strips.firstIndex;
    for ( int s = 0; s < strips.stripLengths.length; s++ ) {
      for ( int i = first; i + 2 < first + strips.stripLengths[s]; i++ ) {
        float[] a = vertex(i), b = vertex(i + 1), c = vertex(i + 2);
        // Moller-Trumbore ray / triangle test
        float e1x = b[0] - a[0], e1y = b[1] - a[1], e1z = b[2] - a[2];
        float e2x = c[0] - a[0], e2y = c[1] - a[1], e2z = c[2] - a[2];
        float px = dy * e2z - dz * e2y, py = dz * e2x - dx * e2z, pz = dx * e2y - dy * e2x;
        float det = e1x * px + e1y * py + e1z * pz;
        if ( det == 0f )
          continue;
        float tx = ox - a[0], ty = oy - a[1], tz = oz - a[2];
        float u = (tx * px + ty * py + tz * pz) / det;
        float qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
        float v = (dx * qx + dy * qy + dz * qz) / det;
        float t = (e2x * qx + e2y * qy + e2z * qz) / det;
        if ( u >= 0f && v >= 0f && u + v <= 1f && t >= 0f && (nearest < 0f || t < nearest) )
          nearest = t;
      }
      first += strips.stripLengths[s];
    }
    return nearest;
  }

  /** Position of a vertex of the base buffer, taken through the mesh's transform */
  private float[] vertex(int index) {
    float[] p = new float[3];
    for ( int k = 0; k < 3; k++ )
      p[k] = base.positions.values[index * 3 + k] * base.positionScale + (base.positionBias == null ? 0f : base.positionBias[k]);
    return transform.transformPoint(p[0], p[1], p[2]);
  }
}

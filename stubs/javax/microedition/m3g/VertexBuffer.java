// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Vertex data of a mesh; only the positions are kept, for picking
*/
public class VertexBuffer {

  VertexArray positions;
  float positionScale;
  float[] positionBias;

  public void setPositions(VertexArray positions, float scale, float[] bias) {
    this.positions = positions;
    positionScale = scale;
    positionBias = bias;
  }

  /**
   * Normals are discarded here, unlike M3G, which stores them.
   */
  public void setNormals(VertexArray normals) {
  }

  public void setColors(VertexArray colors) {
  }

  public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
  }
}

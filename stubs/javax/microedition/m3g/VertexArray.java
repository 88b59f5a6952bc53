// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Array of vertex attributes (positions, normals, colors or texture coordinates)
*/
public class VertexArray {

  int componentCount;
  short[] values;

  public VertexArray(int numVertices, int numComponents, int componentSize) {
    componentCount = numComponents;
    values = new short[numVertices * numComponents];
  }

  public void set(int firstVertex, int numVertices, short[] values) {
    System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
  }

  public void set(int firstVertex, int numVertices, byte[] values) {
    for ( int i = 0; i < numVertices * componentCount; i++ )
      this.values[firstVertex * componentCount + i] = values[i];
  }
}

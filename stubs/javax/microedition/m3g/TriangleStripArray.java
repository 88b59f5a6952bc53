// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* Triangle strips with implicit indices, counting on from the first index
*/
public class TriangleStripArray {

  int firstIndex;
  int[] stripLengths;

  public TriangleStripArray(int firstIndex, int[] stripLengths) {
    this.firstIndex = firstIndex;
    this.stripLengths = stripLengths;
  }
}

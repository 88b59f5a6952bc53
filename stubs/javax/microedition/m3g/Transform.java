// Stand-in for the phone's M3G (JSR-184) implementation: no registry serves it.
package javax.microedition.m3g;

/**
* 4x4 matrix (row major); the post operations multiply on the right
*/
public class Transform {

  private float[] m = new float[16];

  public Transform() {
    setIdentity();
  }

  public void setIdentity() {
    for ( int i = 0; i < 16; i++ )
      m[i] = (i % 5 == 0) ? 1f : 0f;
  }

  public void postTranslate(float tx, float ty, float tz) {
    postMultiply(new float[] { 1, 0, 0, tx,  0, 1, 0, ty,  0, 0, 1, tz,  0, 0, 0, 1 });
  }

  public void postScale(float sx, float sy, float sz) {
    postMultiply(new float[] { sx, 0, 0, 0,  0, sy, 0, 0,  0, 0, sz, 0,  0, 0, 0, 1 });
  }

  /** Rotates by the angle (in degrees) around the axis */
  public void postRotate(float angle, float ax, float ay, float az) {
    float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
    float x = ax / l, y = ay / l, z = az / l;
    float c = (float) Math.cos(Math.toRadians(angle)), s = (float) Math.sin(Math.toRadians(angle)), t = 1f - c;
    postMultiply(new float[] {
      x * x * t + c,      x * y * t - z * s,  x * z * t + y * s,  0,
      y * x * t + z * s,  y * y * t + c,      y * z * t - x * s,  0,
      z * x * t - y * s,  z * y * t + x * s,  z * z * t + c,      0,
      0, 0, 0, 1 });
  }

  /** Copies another matrix */
  void set(Transform other) {
    System.arraycopy(other.m, 0, m, 0, 16);
  }

  /** Returns the point (x, y, z) taken through the matrix */
  float[] transformPoint(float x, float y, float z) {
    float[] p = new float[3];
    for ( int r = 0; r < 3; r++ )
      p[r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3];
    return p;
  }

  private void postMultiply(float[] b) {
    float[] r = new float[16];
    for ( int i = 0; i < 4; i++ )
      for ( int j = 0; j < 4; j++ )
        for ( int k = 0; k < 4; k++ )
          r[i * 4 + j] += m[i * 4 + k] * b[k * 4 + j];
    m = r;
  }
}

import javax.microedition.m3g.MorphingMesh;

/**
 * Where and when one morphing mesh was placed in the tile world.
 */
final class MeshState {

  MorphingMesh mesh;
  /** Tile that a sentinel sees and drains (-1 : none) */
  int drainX, drainY;
  /** Tile position (X) */
  float x;
  /** Height the mesh stands at */
  float height;
  /** Tile position (Y) */
  float y;
  /** Orientation (radians) */
  float yaw;
  /** Game time at creation */
  float startTime;

  MeshState() { }

}

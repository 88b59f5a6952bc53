import javax.microedition.m3g.MorphingMesh;

final class MeshState {

  MorphingMesh mesh;
  int startFrame, endFrame;
  float time;
  float duration;
  float position;
  float speed;
  float weight;

  MeshState() { }

}

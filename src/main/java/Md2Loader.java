import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
* Loader of Quake 2 MD2 models (little-endian), read from the packaged resources
*/
final class Md2Loader {

  /** File header */
  static final class Header {
    /** Number of frames */
    int frameCount;
  }

  /** Loaded model */
  static final class Model {
    /** Frames (list of Frame) */
    Vector frames = new Vector();
  }

  /** One key frame : its vertices, with the triangles and texture coordinates all frames share */
  static final class Frame {
    /** Number of triangles (each one is drawn as a strip of three vertices) */
    int triangleCount;
    Vertex[] vertices;
    Triangle[] triangles;
    TexCoord[] texCoords;
  }

  /** Vertex position */
  static final class Vertex {
    float x, y, z;
  }

  /** Triangle : indices of its vertices and of their texture coordinates */
  static final class Triangle {
    int[] vertexIndices = new int[3];
    int[] texCoordIndices = new int[3];
  }

  /** Texture coordinate, in percent of the skin's width and height */
  static final class TexCoord {
    float s, t;
  }

  Header header;
  Model model;

  /** Reads the MD2 file at the given resource path; throws if it can't */
  public final void load(String path) throws IOException {

    // getResourceAsStream gives null for a missing resource; turning that into an IOException
    // keeps a single failure path for load.
    InputStream in = getClass().getResourceAsStream(path);
    if ( in == null )
      throw new IOException("resource not found : " + path);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int n;
    // read returns -1 at the end of the stream, which ends the loop.
    while ( (n = in.read(buffer)) > 0 )
      out.write(buffer, 0, n);
    in.close();
    byte[] data = out.toByteArray();

    // Header : ident "IDP2", version 8
    if ( data.length < 68 || readInt(data, 0) != 0x32504449 || readInt(data, 4) != 8 )
      throw new IOException("not an MD2 file : " + path);
    int skinWidth = readInt(data, 8), skinHeight = readInt(data, 12), frameSize = readInt(data, 16);
    int vertexCount = readInt(data, 24), texCoordCount = readInt(data, 28), triangleCount = readInt(data, 32);
    int texCoordOffset = readInt(data, 48), triangleOffset = readInt(data, 52), frameOffset = readInt(data, 56);
    header = new Header();
    header.frameCount = readInt(data, 40);

    // Texture coordinates (skin pixels)
    TexCoord[] texCoords = new TexCoord[texCoordCount];
    for ( int i = 0; i < texCoordCount; i++ ) {
      texCoords[i] = new TexCoord();
      // Skin pixels become percent of the skin: s = 32 on a 64-pixel-wide skin gives 50.
      texCoords[i].s = 100f * readShort(data, texCoordOffset + i * 4) / skinWidth;
      texCoords[i].t = 100f * readShort(data, texCoordOffset + i * 4 + 2) / skinHeight;
    }

    // Triangles
    Triangle[] triangles = new Triangle[triangleCount];
    for ( int i = 0; i < triangleCount; i++ ) {
      triangles[i] = new Triangle();
      for ( int k = 0; k < 3; k++ ) {
        // The mask reads indices as unsigned, so they run from 0 to 65535 instead of going
        // negative past 32767.
        triangles[i].vertexIndices[k] = readShort(data, triangleOffset + i * 12 + k * 2) & 0xFFFF;
        triangles[i].texCoordIndices[k] = readShort(data, triangleOffset + i * 12 + 6 + k * 2) & 0xFFFF;
      }
    }

    // Frames : scale, translate, name, then the packed vertices
    model = new Model();
    for ( int f = 0; f < header.frameCount; f++ ) {
      // Each frame is frameSize bytes: scale x, y, z at 0, translate at 12, vertices from 40, four
      // bytes each, of which the fourth is never read.
      int offset = frameOffset + f * frameSize;
      Frame frame = new Frame();
      frame.triangleCount = triangleCount;
      // All frames share these two arrays, so a change to one frame's triangles or coordinates
      // shows in every frame.
      frame.triangles = triangles;
      frame.texCoords = texCoords;
      frame.vertices = new Vertex[vertexCount];
      for ( int i = 0; i < vertexCount; i++ ) {
        frame.vertices[i] = new Vertex();
        // A coordinate is its unsigned byte times scale plus translate: byte 200, scale 0.5 and
        // translate -35 give 65.
        frame.vertices[i].x = (data[offset + 40 + i * 4] & 0xFF) * readFloat(data, offset) + readFloat(data, offset + 12);
        frame.vertices[i].y = (data[offset + 41 + i * 4] & 0xFF) * readFloat(data, offset + 4) + readFloat(data, offset + 16);
        frame.vertices[i].z = (data[offset + 42 + i * 4] & 0xFF) * readFloat(data, offset + 8) + readFloat(data, offset + 20);
      }
      model.frames.addElement(frame);
    }
  }

  private static int readInt(byte[] data, int offset) {
    // The top byte needs no mask: its sign bits shift out past bit 31.
    return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | (data[offset + 3] << 24);
  }

  private static short readShort(byte[] data, int offset) {
    // Likewise the cast to short drops the sign bits of the high byte, and the result is signed.
    return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
  }

  private static float readFloat(byte[] data, int offset) {
    return Float.intBitsToFloat(readInt(data, offset));
  }
}

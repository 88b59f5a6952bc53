/*
 * Turns an MD2 model and a texture image into an M3G MorphingMesh whose morph targets are the
 * model's animation frames. load builds one vertex buffer per frame from the triangles of frame 0.
 * Each triangle gets three vertices of its own, carrying scaled positions, a flat facet normal,
 * texture coordinates and one color sampled from the texture near the facet's center. All frames
 * share one strip array of three-vertex strips. The shared appearance starts textured, flat-shaded
 * and opaque; setTranslucent and setTextureEnabled rebuild parts of it and reapply it to every
 * submesh, so they need a successful load first.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class MorphedModel {
  public MorphingMesh morphMesh;
  public Appearance appearance;
  /**
   * Created with the model and kept for its lifetime; setTextureEnabled switches its vertex color
   * tracking.
   */
  public Material material;
  /**
   * The texture source, also sampled for the per-facet vertex colors.
   */
  public Image image;
  public Texture2D texture;

  public MorphedModel() {
      super();

      material = new Material();
  }

  /**
   * Returns false, with a message on standard error, when the MD2 file or the texture image cannot
   * be read; on true the public fields hold the mesh and its rendering state. scale multiplies
   * every model coordinate before it is truncated to a 16-bit position.
   */
  public final boolean load(String filePath, String texturePath, float scale) {

      Md2Loader loader = new Md2Loader();

      try {
          loader.load(filePath);
      } catch (Exception e) {
          System.err.println("Error loading MD2 file : " + filePath + " ; " + e.toString());

          return false;
      }

      // Get the image from the packaged resources
      try {
          image = Image.createImage(texturePath);
      } catch (Exception e) {
          System.err.println("Error loading image file : " + texturePath + " ; " + e.toString());

          return false;
      }

      // Store a copy of the pixel data

      int[] rgb = new int[image.getWidth() * image.getHeight()];
      // Pixels are read once as packed ARGB ints, row by row, so pixel (x, y) sits at x + width *
      // y.
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

      // One vertex buffer per frame, used as the morph targets.

      VertexBuffer[] meshes = new VertexBuffer[loader.header.frameCount];

      // Every strip is a single triangle of three vertices.

      Md2Loader.Frame base = (Md2Loader.Frame) loader.model.frames.elementAt(0);
      // Each strip has length 3 and the strip array starts at vertex 0, so triangle i uses
      // vertices 3i, 3i+1 and 3i+2 with no sharing; 100 triangles give 300 vertices in each
      // frame's buffer.
      int[] indices = new int[base.triangleCount];

      for (int i = 0; i < base.triangleCount; i++) {
          indices[i] = 3;
      }

      TriangleStripArray stripArray = new TriangleStripArray(0, indices);

      // Triangles and texture coordinates come from frame 0 and only positions come from the
      // current frame, so every frame buffer has the same vertex count and order, as morph targets
      // must.
      for (int frameNum = 0; frameNum < loader.header.frameCount; frameNum++) {
          Md2Loader.Frame frame = (Md2Loader.Frame) loader.model.frames.elementAt(frameNum);

          short[] stripPositions = new short[base.triangleCount * 3 * 3];

          // Put the triangle vertices for each facet from the current frame to the float array.
          int j = 0;
          for (int i = 0; i < base.triangleCount; i++) {
              // X Y Z for first vertex
              stripPositions[j++] = (short) (frame.vertices[base.triangles[i].vertexIndices[0]].x * scale);
              stripPositions[j++] = (short) (frame.vertices[base.triangles[i].vertexIndices[0]].y * scale);
              stripPositions[j++] = (short) (frame.vertices[base.triangles[i].vertexIndices[0]].z * scale);

              // X Y Z for second vertex
              stripPositions[j++] = (short) (frame.vertices[base.triangles[i].vertexIndices[1]].x * scale);
              stripPositions[j++] = (short) (frame.vertices[base.triangles[i].vertexIndices[1]].y * scale);
              stripPositions[j++] = (short) (frame.vertices[base.triangles[i].vertexIndices[1]].z * scale);

              // X Y Z for third vertex
              stripPositions[j++] = (short) (frame.vertices[base.triangles[i].vertexIndices[2]].x * scale);
              stripPositions[j++] = (short) (frame.vertices[base.triangles[i].vertexIndices[2]].y * scale);
              stripPositions[j++] = (short) (frame.vertices[base.triangles[i].vertexIndices[2]].z * scale);
          }

          // Component size 2 stores shorts: the cast drops the fraction, so 12.7 becomes 12, and a
          // scaled value outside the short range wraps.
          VertexArray positionArray = new VertexArray(stripPositions.length / 3, 3, 2);
          positionArray.set(0, stripPositions.length / 3, stripPositions);

          // Build normals

          byte[] stripNormals = new byte[base.triangleCount * 3 * 3];

          j = 0;
          for (int i = 0; i < base.triangleCount; i++) {
              float ax = frame.vertices[base.triangles[i].vertexIndices[0]].x * scale;
              float ay = frame.vertices[base.triangles[i].vertexIndices[0]].y * scale;
              float az = frame.vertices[base.triangles[i].vertexIndices[0]].z * scale;
              float bx = frame.vertices[base.triangles[i].vertexIndices[1]].x * scale;
              float by = frame.vertices[base.triangles[i].vertexIndices[1]].y * scale;
              float bz = frame.vertices[base.triangles[i].vertexIndices[1]].z * scale;
              float cx = frame.vertices[base.triangles[i].vertexIndices[2]].x * scale;
              float cy = frame.vertices[base.triangles[i].vertexIndices[2]].y * scale;
              float cz = frame.vertices[base.triangles[i].vertexIndices[2]].z * scale;

              // u = Vector of vertex a to vertex b.
              float ux = bx - ax;
              float uy = by - ay;
              float uz = bz - az;

              // v = Vector of vertex b to vertex c.
              float vx = cx - bx;
              float vy = cy - by;
              float vz = cz - bz;

              // crossproduct
              float nx = (uy * vz) - (uz * vy);
              float ny = (uz * vx) - (ux * vz);
              float nz = (ux * vy) - (uy * vx);

              // For u = (4, 0, 0) and v = (0, 3, 0) the cross product is (0, 0, 12) with length
              // 12, giving the unit normal (0, 0, 1) and stored bytes (0, 0, 127).
              float length = (float) Math.sqrt((nx * nx) + (ny * ny) + (nz * nz));

              // A degenerate triangle has a zero cross product; clamping the length avoids
              // dividing by zero and leaves a zero normal.
              if (length < 0.001) {
                  length = 0.001f;
              }

              nx /= length;
              ny /= length;
              nz /= length;

              // Scaling by 127 fits each unit component into a signed byte, matching the normal
              // array's component size of 1.
              nx *= 127;
              ny *= 127;
              nz *= 127;

              // all three normals of a facet are the same
              stripNormals[j++] = (byte) nx;
              stripNormals[j++] = (byte) ny;
              stripNormals[j++] = (byte) nz;

              stripNormals[j++] = (byte) nx;
              stripNormals[j++] = (byte) ny;
              stripNormals[j++] = (byte) nz;

              stripNormals[j++] = (byte) nx;
              stripNormals[j++] = (byte) ny;
              stripNormals[j++] = (byte) nz;
          }

          VertexArray normalArray = new VertexArray(stripNormals.length / 3, 3, 1);
          normalArray.set(0, stripNormals.length / 3, stripNormals);

          short[] stripTexCoords = new short[base.triangleCount * 3 * 2];
          j = 0;
          for (int i = 0; i < base.triangleCount; i++) {
              // X Y for first vertex
              stripTexCoords[j++] = (short) (base.texCoords[base.triangles[i].texCoordIndices[0]].s);
              stripTexCoords[j++] = (short) (base.texCoords[base.triangles[i].texCoordIndices[0]].t);

              // X Y for second vertex
              stripTexCoords[j++] = (short) (base.texCoords[base.triangles[i].texCoordIndices[1]].s);
              stripTexCoords[j++] = (short) (base.texCoords[base.triangles[i].texCoordIndices[1]].t);

              // X Y for third vertex
              stripTexCoords[j++] = (short) (base.texCoords[base.triangles[i].texCoordIndices[2]].s);
              stripTexCoords[j++] = (short) (base.texCoords[base.triangles[i].texCoordIndices[2]].t);
          }

          // Texture coordinates are stored as truncated shorts and scaled by 0.01 in setTexCoords
          // below, so a stored 100 reaches 1.0, the far edge of the texture.
          VertexArray texcoordArray = new VertexArray(stripTexCoords.length / 2, 2, 2);
          texcoordArray.set(0, stripTexCoords.length / 2, stripTexCoords);

          byte[] stripColors = new byte[base.triangleCount * 3 * 3];
          j = 0;
          for (int i = 0; i < base.triangleCount; i++) {
              int tc0a = (int) base.texCoords[base.triangles[i].texCoordIndices[0]].s;
              int tc0b = (int) base.texCoords[base.triangles[i].texCoordIndices[0]].t;
              int tc1a = (int) base.texCoords[base.triangles[i].texCoordIndices[1]].s;
              int tc1b = (int) base.texCoords[base.triangles[i].texCoordIndices[1]].t;
              int tc2a = (int) base.texCoords[base.triangles[i].texCoordIndices[2]].s;
              int tc2b = (int) base.texCoords[base.triangles[i].texCoordIndices[2]].t;

              // Integer division averages the three corners' coordinates, truncating toward zero.
              int tca = (tc0a + tc1a + tc2a) / 3;
              int tcb = (tc0b + tc1b + tc2b) / 3;

              // Maps the averaged coordinate from the 0 to 100 range onto pixel columns and rows:
              // on a 128-pixel-wide image an average of 50 gives 127 * 50 / 100 = 63.5, truncated
              // to column 63.
              int x = (int) ((image.getWidth() - 1) * tca / 100f);
              int y = (int) ((image.getHeight() - 1) * tcb / 100f);

              int rgbPos = x + image.getWidth() * y;
              int color = rgb[rgbPos];

              // take the texture color at the facet's center
              byte r = (byte) ((color >> 16) & 0xFF);
              byte g = (byte) ((color >> 8) & 0xFF);
              byte b = (byte) (color & 0xFF);

              // save the color for all three points here
              stripColors[j++] = r;
              stripColors[j++] = g;
              stripColors[j++] = b;
              stripColors[j++] = r;
              stripColors[j++] = g;
              stripColors[j++] = b;
              stripColors[j++] = r;
              stripColors[j++] = g;
              stripColors[j++] = b;
          }

          // Colors use byte components, and the casts above keep the low eight bits of each
          // channel.
          VertexArray colorArray = new VertexArray(stripColors.length / 3, 3, 1);
          colorArray.set(0, stripColors.length / 3, stripColors);

          meshes[frameNum] = new VertexBuffer();
          // A position scale of 1 with no bias makes the scaled shorts the mesh units themselves.
          meshes[frameNum].setPositions(positionArray, 1.0f, null);
          meshes[frameNum].setNormals(normalArray);
          meshes[frameNum].setColors(colorArray);
          // Texture unit 0, with the 0.01 scale that brings the stored coordinates into the 0 to 1
          // range.
          meshes[frameNum].setTexCoords(0, texcoordArray, 0.01f, null);

      }

      Image2D textureImage = new Image2D(Image2D.RGBA, image);
      texture = new Texture2D(textureImage);
      // Nearest-texel sampling of the base level only, and clamping so coordinates outside 0 to 1
      // reuse the edge texels.
      texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
      texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
      // Modulate multiplies the texel color by the lit fragment color.
      texture.setBlending(Texture2D.FUNC_MODULATE);

      appearance = new Appearance();

      PolygonMode polyMode = new PolygonMode();
      // Flat shading matches the facet normals and colors, which are identical at all three
      // corners anyway.
      polyMode.setShading(PolygonMode.SHADE_FLAT);
      appearance.setPolygonMode(polyMode);

      CompositingMode compMode = new CompositingMode();
      // Opaque start: incoming pixels replace the frame buffer and alpha is not written.
      compMode.setBlending(CompositingMode.REPLACE);
      compMode.setAlphaWriteEnable(false);
      appearance.setCompositingMode(compMode);

      appearance.setMaterial(material);
      appearance.setTexture(0, texture);

      // With tracking off, lighting takes its colors from the material instead of the per-facet
      // vertex colors while the mesh is textured.
      material.setVertexColorTrackingEnable(false);

      // Frame 0 serves as the base shape and also as the first morph target.
      morphMesh = new MorphingMesh(meshes[0], meshes, stripArray, appearance);
      return true;
  }

  /**
   * Installs a new compositing mode instead of editing the current one: alpha blending with alpha
   * writes when translucent, otherwise the opaque setup from load. appearance and morphMesh are
   * only set by a successful load.
   */
  final void setTranslucent(boolean yes)
  {
    if (yes)
    {
      CompositingMode compMode = new CompositingMode();
      compMode.setBlending(CompositingMode.ALPHA);
      compMode.setAlphaWriteEnable(true);
      appearance.setCompositingMode(compMode);
      // Reassigns the shared appearance to each submesh; load builds a single strip array, so
      // there is one submesh.
      for (int i=0; i<morphMesh.getSubmeshCount(); i++)
      {
        morphMesh.setAppearance(i, appearance);
      }
    }
    else // not translucent
    {
      CompositingMode compMode = new CompositingMode();
      compMode.setBlending(CompositingMode.REPLACE);
      compMode.setAlphaWriteEnable(false);
      appearance.setCompositingMode(compMode);
      for (int i=0; i<morphMesh.getSubmeshCount(); i++)
      {
        morphMesh.setAppearance(i, appearance);
      }
    }
  }

  /**
   * With the texture off, vertex color tracking turns on so the sampled per-facet colors stand in
   * for it; turning the texture back on restores it along with the material's own colors. Needs a
   * successful load first.
   */
  final void setTextureEnabled(boolean yes)
  {
    if (!yes)
    {
      appearance.setTexture(0, null);
      material.setVertexColorTrackingEnable(true);
      for (int i=0; i<morphMesh.getSubmeshCount(); i++)
      {
        morphMesh.setAppearance(i, appearance);
      }
    }
    else
    {
      appearance.setTexture(0, texture);
      material.setVertexColorTrackingEnable(false);
      for (int i=0; i<morphMesh.getSubmeshCount(); i++)
      {
        morphMesh.setAppearance(i, appearance);
      }
    }
  }


}

/*
 * A map sprite built from image pieces. Each frame is a run of (shape index, x offset, y offset)
 * triples, each shape row names a model and a region, and the models supply images. Both
 * constructors fill these tables, take the level and base size from the packed bits, and widen the
 * four extents to cover every piece of every frame. render picks a frame from the scheduler's
 * cycle counter and draws each piece centred on its offset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class TiledModel extends MapSprite {
  /**
   * One row per animation frame; a row of length n holds n/3 pieces.
   */
  private short[][]      placements;
  /**
   * Columns: model index, four region values with 3 and 4 used as width and height, and an
   * optional direction index.
   */
  private short[][]      shapes;
  private ResourceModel[]         models;

  /**
   * The tables are stored as given, so the caller's arrays are shared, not copied.
   */
  protected TiledModel(int armourId, int headId, short[][] armourMap, short[][] headMap, ResourceModel[] textureMap, int itemDefinition) {
    this.setTilePosition(armourId, headId);
    this.placements = armourMap;
    this.shapes = headMap;
    this.models = textureMap;
    this.packedBits = itemDefinition;
    // The low four bits become the level, which render uses as the shift on the cycle counter.
    this.setLevel((byte) (itemDefinition & 0xF));
    this.baseHeight = this.getPackedField((byte) 4);
    this.baseWidth = this.getPackedField((byte) 3);
    // The extent fields grow to the furthest tile edge around the anchor across all frames. With
    // offset -10 and width 30, -10 - 15 gives -25, so leftExtent becomes at least 25.
    int indicesEnd = this.placements.length;
    for (int k = 0; k < indicesEnd; k++) {
      for (int animRef = 0; animRef < this.placements[k].length / 3; animRef++) {
        int leftOffset = this.placements[k][animRef * 3 + 1] - this.shapes[this.placements[k][animRef * 3]][3] / 2;
        if (this.leftExtent < -leftOffset) {
          this.leftExtent = (short) -leftOffset;
        }
        int rightExtent = this.placements[k][animRef * 3 + 1] + this.shapes[this.placements[k][animRef * 3]][3] / 2;
        if (this.rightExtent < rightExtent) {
          this.rightExtent = (short) rightExtent;
        }
        int topOffset = this.placements[k][animRef * 3 + 2] - this.shapes[this.placements[k][animRef * 3]][4] / 2;
        if (this.topExtent < -topOffset) {
          this.topExtent = (short) -topOffset;
        }
        int bottomExtent = this.placements[k][animRef * 3 + 2] + this.shapes[this.placements[k][animRef * 3]][4] / 2;
        if (this.bottomExtent < bottomExtent) {
          this.bottomExtent = (short) bottomExtent;
        }
      }
    }
  }

  public TiledModel(InputStream in) {
    try {
      DataInputStream dis = new DataInputStream(in);
      // Stream layout: a count byte and that many UTF names, then shape rows and columns as bytes
      // and the shorts row by row, the same for placements, then the packed int. Counts are signed
      // bytes, so at most 127 each.
      int size = dis.readByte();
      this.models = new ResourceModel[size];
      for (int i = 0; i < size; i++) {
        String fileName = dis.readUTF();
        this.models[i] = ResourceCache.INSTANCE.getModel(fileName);
      }
      int rows = dis.readByte();
      int columns = dis.readByte();
      this.shapes = new short[rows][columns];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < columns; j++) {
          this.shapes[i][j] = dis.readShort();
        }
      }
      int rows2 = dis.readByte();
      int columns2 = dis.readByte();
      this.placements = new short[rows2][columns2];
      for (int k = 0; k < rows2; k++) {
        for (int l = 0; l < columns2; l++) {
          this.placements[k][l] = dis.readShort();
        }
      }
      this.packedBits = dis.readInt();
      this.setLevel((byte) (this.packedBits & 0xF));
      this.baseHeight = this.getPackedField((byte) 4);
      this.baseWidth = this.getPackedField((byte) 3);
      int frameCount = this.placements.length;
      for (int frame = 0; frame < frameCount; frame++) {
        for (int part = 0; part < this.placements[frame].length / 3; part++) {
          int leftOffset = this.placements[frame][part * 3 + 1] - this.shapes[this.placements[frame][part * 3]][3] / 2;
          if (this.leftExtent < -leftOffset) {
            this.leftExtent = (short) -leftOffset;
          }
          int rightExtent = this.placements[frame][part * 3 + 1] + this.shapes[this.placements[frame][part * 3]][3] / 2;
          if (this.rightExtent < rightExtent) {
            this.rightExtent = (short) rightExtent;
          }

          int topOffset = this.placements[frame][part * 3 + 2] - this.shapes[this.placements[frame][part * 3]][4] / 2;
          if (this.topExtent < -topOffset) {
            this.topExtent = (short) -topOffset;
          }

          int bottomExtent = this.placements[frame][part * 3 + 2] + this.shapes[this.placements[frame][part * 3]][4] / 2;
          if (this.bottomExtent < bottomExtent) {
            this.bottomExtent = (short) bottomExtent;
          }
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  @Override
  public final void render(Graphics g, int x, int y) {
    try {
      // the frame is picked from the global cycle counter
      short[] xRes = this.placements[(TaskScheduler.primary.cycleCount >> this.level) % this.placements.length];
      int count = xRes.length / 3;
      for (int xIdx = 0; xIdx < count; xIdx++) {
        short[] tileData = this.shapes[xRes[xIdx * 3]];
        // Sprite position minus the view origin, shifted left and up by half the piece size, so
        // the offset marks the piece's centre.
        int drawX = 0 - x + this.posX - (tileData[3] >> 1) + xRes[xIdx * 3 + 1];
        int drawY = 0 - y + this.posY - (tileData[4] >> 1) + xRes[xIdx * 3 + 2];
        short flags = tileData.length > 5 ? MapScreen.directionOrder[tileData[5]] : (short) 0;
        // Pieces whose model or image is missing are skipped, so partly loaded resources draw what
        // they have.
        if (this.models[tileData[0]] == null) {
          continue;
        }
        Image img = this.models[tileData[0]].getImageObject();
        if (img == null) {
          continue;
        }
        SymmetryTables.drawTransformed(g, img, tileData[1], tileData[2], tileData[3], tileData[4], flags, drawX, drawY, 20);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  @Override
  public final void validate() {
    // After this, render fails on its first table lookup and only prints the exception.
    this.shapes = null;
    this.placements = null;
    this.models = null;
  }
}

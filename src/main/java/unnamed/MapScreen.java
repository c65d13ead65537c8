/*
 * Loads a tile map from a stream and runs it as a per-frame task on the secondary scheduler.
 * readBody builds the resource models, tile set, layers, points, and the ground and blocking
 * grids. It must run first, because it creates the sprite, point and entity lists that the other
 * methods use. Each run call moves the player with per-quadrant collision, fires arrival at points
 * or actors, lets nearby actors wander, then culls and depth-sorts the visible sprites. render
 * draws from that sorted list and from the camera fields that run and clampCamera keep up to date.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;

public final class MapScreen
  extends ResourceModel
  implements WorkerTask, Transformer
{
  /**
   * Static slot read by readBody to choose the path finder grid. dispose cancels it on the
   * secondary scheduler and sets it back to null.
   */
  public static MapScreen instance;
  protected static final short[] directionOrder = new short[] { 0, 6, 3, 5, 2, 1, 7, 4 };
  /**
   * Selects getOrLoad instead of getModel for resources that readBody loads one by one by name.
   */
  public static boolean useAltLoader;
  /**
   * Toggled through transform type -1; when set, render draws the blocking grid over the map.
   */
  private static boolean showFlags;
  private MapSprite cameraFollow;
  private Vector sprites;
  /**
   * Indexed [row][column]. In each byte the low four bits mark blocked 8x8 quadrants, so any
   * nonzero byte makes isFree report the tile as taken.
   */
  private byte[][] tileFlags;
  private Walker player;
  /**
   * Remembered slide direction, reused when the requested direction is blocked again, so the
   * player keeps sliding the same way along a wall.
   */
  private byte lastDir;
  /**
   * Tile path returned by findPath. render draws waypointImage at each step until clearHighlight
   * sets it to null.
   */
  private int[][] waypointIndices;
  private Image waypointImage;
  public int mapWidth;
  public int mapHeight;
  public int cameraX;
  public int cameraY;
  public Vector waypointList;
  /**
   * Starts with the map points only; non-passive actors are added later. run checks each entry for
   * arrival every frame.
   */
  protected Vector entities;
  private PathFinder mapLoader;
  private AnimatedSprite markerSprite;
  /**
   * Map-pixel position of the marker. It is cleared when the player moves by input, finishes its
   * path, or arrives somewhere.
   */
  private int[] markerPos;
  /**
   * Translation that render and renderSimple apply before drawing and undo afterwards; setViewport
   * always sets the x part to 0.
   */
  private int clipX;
  private int clipY;
  private TileMap tileMap;
  /**
   * Taken from the current screen at construction; setViewport replaces both sizes.
   */
  protected int viewWidth = GameContext.getCurrentScreen().getWidth();
  protected int viewHeight = GameContext.getCurrentScreen().getHeight();
  private Vector visibleSprites = new Vector();
  private boolean playerPaused = false;
  /**
   * Counts blocked probes and is reset only when a probe succeeds. The slide loop gives up once it
   * reaches 3.
   */
  private int stuckCount = 0;
  
  public MapScreen(InputStream stream, boolean flag)
  {
    super(stream, flag);
  }
  
  /**
   * Returns the strings "true" or "false" so the result fits transform's Object return. The tile
   * is {column, row}. Out-of-range coordinates give "false", as does any nonzero flag byte. For
   * example, with 20 columns, {20, 3} is out of range and gives "false".
   */
  private String isFree(int[] tile)
  {
    return (tile[0] >= 0) && (tile[1] >= 0) && (tile[0] <= tileFlags[0].length - 1) && (tile[1] <= tileFlags.length - 1) ? tileFlags[tile[1]][tile[0]] == 0 ? "true" : "false" : "false";
  }
  
  /**
   * In-place bubble sort with size-1 passes that reorders adjacent sprites by screen depth. Lists
   * of zero or one element are left unchanged.
   */
  private static void depthSort(Vector list)
  {
    int last = list.size() - 1;
    for (int pass = 0; pass < last; pass++) {
      for (int k = 0; k < last - pass; k++)
      {
        MapSprite first = (MapSprite)list.elementAt(k);
        MapSprite second = (MapSprite)list.elementAt(k + 1);
        // Swaps when the second sprite stands higher (smaller posY) and the two sprites'
        // horizontal extents do not overlap at all.
        if ((second.posY < first.posY) && ((second.posX - second.leftExtent > first.posX + first.rightExtent) || (second.posX + second.rightExtent < first.posX - first.leftExtent)))
        {
          // Removing index k twice takes out first and then second. Inserting first and then
          // second at k leaves the order second, first, which is a swap of the pair.
          list.removeElementAt(k);
          list.removeElementAt(k);
          list.insertElementAt(first, k);
          list.insertElementAt(second, k);
        }
        else if (second.posX > first.posX ? second.posY - (second.baseHeight << 3) / 2 < first.posY - (first.baseWidth << 3) / 2 : second.posY - (second.baseWidth << 3) / 2 < first.posY - (first.baseHeight << 3) / 2)
        {
          list.removeElementAt(k);
          list.removeElementAt(k);
          list.insertElementAt(first, k);
          list.insertElementAt(second, k);
        }
      }
    }
  }
  
  /**
   * x and y are view coordinates. Adding the camera turns them into map pixels, and dividing by 16
   * gives the target tile for a path from the player's tile. A null path leaves the player and the
   * marker unchanged. Waypoints are queued from the last array entry back to the first.
   */
  private void loadAreaAt(int x, int y)
  {
    int[][] path = mapLoader.findPath(player.tileX, player.tileY, (cameraX + x) / 16, (cameraY + y) / 16);
    if (path != null)
    {
      player.stopMoving();
      if (markerSprite != null) {
        markerPos = new int[] { cameraX + x, cameraY + y };
      }
      int i = path.length;
      while (--i >= 0)
      {
        // tile coordinates to the pixel centre of the tile
        path[i][0] = ((path[i][0] << 4) + 8);
        path[i][1] = ((path[i][1] << 4) + 8);
        player.addWaypoint(path[i]);
      }
    }
  }
  
  @Override
  public final int getStartMarker()
  {
    return 1396919877;
  }
  
  @Override
  public final Object transform(int type, Object value)
  {
    String result;
    switch (type)
    {
    case -1: 
      if ("\u906e\u6321\u663e\u793a".equals(value.toString()))
      {
        if (showFlags) {
          showFlags = false;
        } else {
          showFlags = true;
        }
        result = "true";
        break;
      }
      result = "false";
      break;
    case 0: 
      result = isFree((int[])value);
      break;
    default: 
      result = null;
      break;
    }
    return result;
  }
  
  @Override
  public final void onRemoved(int index) {}
  
  /**
   * x and y are the map-pixel point to centre on. A map no wider than the view gets a negative
   * camera so that the map sits in the middle. For example, view 240 and map 10 tiles (160 px)
   * give cameraX -40. Otherwise the camera is clamped to the map: with a 480 px map, x 400 gives
   * 240, x 200 gives 80, and x 50 gives 0.
   */
  public final void clampCamera(int x, int y)
  {
    cameraX = ((mapWidth << 4) <= viewWidth ? -(viewWidth - (mapWidth << 4) >> 1) : x < viewWidth >> 1 ? 0 : x > (mapWidth << 4) - (viewWidth >> 1) ? (mapWidth << 4) - viewWidth : x - (viewWidth >> 1));
    cameraY = ((mapHeight << 4) <= viewHeight ? -(viewHeight - (mapHeight << 4) >> 1) : y < viewHeight >> 1 ? 0 : y > (mapHeight << 4) - (viewHeight >> 1) ? (mapHeight << 4) - viewHeight : y - (viewHeight >> 1));
  }
  
  public final void setViewport(int offsetY, int width, int height)
  {
    clipX = 0;
    clipY = offsetY;
    viewWidth = width;
    viewHeight = height;
  }
  
  /**
   * The target must be non-null because it is read at once. run then re-centres on it every frame.
   */
  public final void setFollow(MapSprite target)
  {
    cameraFollow = target;
    clampCamera(cameraFollow.posX, cameraFollow.posY);
  }
  
  /**
   * Every actor joins sprites for culling and drawing. Only non-passive actors join entities, so
   * only those can be arrived at.
   */
  public final void addActor(Walker actor)
  {
    sprites.addElement(actor);
    if (!actor.passive) {
      entities.addElement(actor);
    }
  }
  
  /**
   * Drawing order is: tiles, path cursors, point sprites, the sprites that run last culled and
   * sorted, labels and captions on top, the optional flag overlay, and finally the marker.
   */
  public final void render(Graphics graphics)
  {
    if ((clipX != 0) || (clipY != 0)) {
      graphics.translate(clipX, clipY);
    }
    tileMap.paint(graphics, cameraX, cameraY);
    if ((waypointIndices != null) && (waypointImage != null)) {
      for (int i = 0; i < waypointIndices.length; i++) {
        // Each cursor is drawn 5 pixels inside the top-left corner of its path tile.
        graphics.drawImage(waypointImage, 0 - cameraX + (waypointIndices[i][0] << 4) + 5, 0 - cameraY + (waypointIndices[i][1] << 4) + 5, 20);
      }
    }
    int count = waypointList.size();
    for (int i = 0; i < count; i++)
    {
      FrameDescriptor point = (FrameDescriptor)waypointList.elementAt(i);
      // A tile covers tileX*16 up to (tileX+1)*16. It counts as on screen when that span overlaps
      // the camera rectangle on both axes.
      if (((point.tileX + 1) * 16 > cameraX) && (point.tileX * 16 < viewWidth + cameraX) && ((point.tileY + 1) * 16 > cameraY) && (point.tileY * 16 < viewHeight + cameraY))
      {
        int camX = cameraX;
        int camY = cameraY;
        int x = 0 - camX + point.tileX * 16 + 8;
        int y = 0 - camY + point.tileY * 16 + 8;
        if (point.sprite != null) {
          point.sprite.drawAt(graphics, x, y);
        }
      }
    }
    int visibleCount = visibleSprites.size();
    for (int i = 0; i < visibleCount; i++) {
      ((MapSprite)visibleSprites.elementAt(i)).render(graphics, cameraX, cameraY);
    }
    int labelCount = waypointList.size();
    for (int i = 0; i < labelCount; i++)
    {
      FrameDescriptor point = (FrameDescriptor)waypointList.elementAt(i);
      if (((point.tileX + 1) * 16 > cameraX) && (point.tileX * 16 < viewWidth + cameraX) && ((point.tileY + 1) * 16 > cameraY) && (point.tileY * 16 < viewHeight + cameraY))
      {
        int camX = cameraX;
        int camY = cameraY;
        // labels get a black outline with the text drawn on top in orange
        if (point.label != null)
        {
          int x = 0 - camX + point.tileX * 16 + 8;
          int y = 0 - camY + point.tileY * 16 + 8;
          graphics.setColor(0);
          graphics.drawString(point.label, x + 1, y - 8, 33);
          graphics.drawString(point.label, x - 1, y - 8, 33);
          graphics.drawString(point.label, x, y - 8 + 1, 33);
          graphics.drawString(point.label, x, y - 8 - 1, 33);
          graphics.setColor(16760832);
          graphics.drawString(point.label, x, y - 8, 33);
        }
        if (point.caption != null)
        {
          int x = 0 - camX + point.tileX * 16 + 8;
          int y = 0 - camY + point.tileY * 16 + 8;
          graphics.setColor(0);
          graphics.drawString(point.caption, x + 1, y - 8, 17);
          graphics.drawString(point.caption, x - 1, y - 8, 17);
          graphics.drawString(point.caption, x, y - 8 + 1, 17);
          graphics.drawString(point.caption, x, y - 8 - 1, 17);
          graphics.setColor(16760832);
          graphics.drawString(point.caption, x, y - 8, 17);
        }
      }
    }
    if (showFlags)
    {
      // each tile holds four blocking bits, one per 8x8 quadrant
      graphics.setColor(0);
      for (int row = 0; row < tileFlags.length; row++) {
        for (int column = 0; column < tileFlags[row].length; column++)
        {
          int x = 0 - cameraX + (column << 4) + 8;
          int y = 0 - cameraY + (row << 4) + 8;
          // Bits 0 to 3 map to the top-left, top-right, bottom-right and bottom-left quadrants,
          // matching the collision test in run.
          if ((tileFlags[row][column] & 0x1) == 1) {
            graphics.fillRect(x - 8, y - 8, 8, 8);
          }
          if ((tileFlags[row][column] >> 1 & 0x1) == 1) {
            graphics.fillRect(x, y - 8, 8, 8);
          }
          if ((tileFlags[row][column] >> 2 & 0x1) == 1) {
            graphics.fillRect(x, y, 8, 8);
          }
          if ((tileFlags[row][column] >> 3 & 0x1) == 1) {
            graphics.fillRect(x - 8, y, 8, 8);
          }
        }
      }
    }
    // The marker is drawn last, so it is never covered by sprites or labels.
    if ((markerPos != null) && (markerSprite != null)) {
      markerSprite.drawAt(graphics, 0 - cameraX + markerPos[0], 0 - cameraY + markerPos[1]);
    }
    // Undoes the earlier translation so the caller's Graphics origin is restored.
    if ((clipX != 0) || (clipY != 0)) {
      graphics.translate(-clipX, -clipY);
    }
  }
  
  public final void addSpriteLayer(TiledModel layer)
  {
    sprites.addElement(layer);
  }
  
  public final void setOverlay(AnimatedSprite sprite)
  {
    markerSprite = sprite;
  }
  
  @Override
  protected final void readBody(DataInputStream stream)
  {
    try
    {
      sprites = new Vector();
      waypointList = new Vector();
      short count = stream.readShort();
      ResourceModel[] models = new ResourceModel[count];
      String[] packedNames = new String[count];
      String[] looseNames = new String[count];
      boolean hasPacked = false;
      for (int i = 0; i < count; i++)
      {
        // Each entry is a name followed by an int. A positive int means the model's data follows
        // inline in this stream. Otherwise only the name is given: names starting with "tl_" come
        // from the pack and the rest are loaded one by one.
        String name = stream.readUTF();
        if (stream.readInt() <= 0)
        {
          if (name.startsWith("tl_"))
          {
            packedNames[i] = name;
            hasPacked = true;
          }
          else
          {
            looseNames[i] = name;
          }
        }
        else
        {
          models[i] = ResourceCache.INSTANCE.readNamedStream(name, stream);
        }
      }
      // When any "tl_" entry exists, the pack loader replaces the whole models array, so inline
      // entries are copied into it and loose entries are loaded after this point.
      if (hasPacked) {
        ResourceModel[] inline = models;
        models = ResourceCache.INSTANCE.loadBatch(packedNames, "map.pack");
        for (int i = 0; i < count; i++) {
          if (inline[i] != null) {
            models[i] = inline[i];
          }
        }
      }
      // Loose entries are loaded after the pack merge, so the batch array cannot overwrite them.
      int looseCount = looseNames.length;
      for (int i = 0; i < looseCount; i++) {
        if (looseNames[i] != null) {
          if (useAltLoader) {
            models[i] = ResourceCache.INSTANCE.getOrLoad(looseNames[i]);
          } else {
            models[i] = ResourceCache.INSTANCE.getModel(looseNames[i]);
          }
        }
      }
      // The tile set is rows by columns of shorts, read row by row.
      int[] tileSetSize = new int[2];
      short tileSetRows = (short)(tileSetSize[0] = stream.readShort());
      short tileSetColumns = (short)(tileSetSize[1] = stream.readShort());
      short[][] tileSet = (short[][])Array.newInstance(short.class, tileSetSize);
      for (int i = 0; i < tileSetRows; i++) {
        for (int j = 0; j < tileSetColumns; j++) {
          tileSet[i][j] = stream.readShort();
        }
      }
      short indexCount = stream.readShort();
      short[] tileIndex = new short[indexCount];
      for (int i = 0; i < indexCount; i++) {
        tileIndex[i] = stream.readShort();
      }
      // Each layer is a byte count of parts, and each part is a byte length followed by that many
      // shorts. Java evaluates arguments left to right, so the two bytes are read before the int
      // in the constructor call below.
      int layerCount = stream.readUnsignedByte();
      for (int i = 0; i < layerCount; i++)
      {
        short[][] parts = new short[stream.readByte()][];
        int partCount = parts.length;
        for (int j = 0; j < partCount; j++)
        {
          parts[j] = new short[stream.readByte()];
          int partLength = parts[j].length;
          for (int k = 0; k < partLength; k++) {
            parts[j][k] = stream.readShort();
          }
        }
        TiledModel layer = new TiledModel(stream.readByte(), stream.readByte(), parts, tileSet, models, stream.readInt());
        sprites.addElement(layer);
      }
      // Read as a signed byte, so only counts from 0 to 127 create points.
      byte pointCount = stream.readByte();
      for (int i = 0; i < pointCount; i++)
      {
        FrameDescriptor point = new FrameDescriptor(stream);
        waypointList.addElement(point);
      }
      // The ground value and the flag byte are interleaved for each cell, row by row.
      byte rows = stream.readByte();
      byte columns = stream.readByte();
      entities = new Vector();
      for (int i = 0; i < waypointList.size(); i++)
      {
        FrameDescriptor point = (FrameDescriptor)waypointList.elementAt(i);
        entities.addElement(point);
      }
      int[] groundSize = { rows, columns };
      short[][] ground = (short[][])Array.newInstance(short.class, groundSize);
      int[] flagSize = { rows, columns };
      tileFlags = (byte[][])Array.newInstance(byte.class, flagSize);
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < columns; j++)
        {
          ground[i][j] = ((short)stream.readUnsignedByte());
          tileFlags[i][j] = stream.readByte();
        }
      }
      // The size comes from the ground grid. A zero-row map throws here and ends in the catch
      // below.
      mapWidth = ground[0].length;
      mapHeight = ground.length;
      tileMap = new TileMap(tileIndex, tileSet, ground, models);
      // Queues this map so that run is called on the secondary scheduler.
      TaskScheduler.secondary.schedule(this, 0);
      Console.refreshSize();
      mapLoader = PathFinder.getInstance();
      // Uses the static instance as the path grid when one is set; otherwise uses this map.
      if (instance != null) {
        mapLoader.setGrid(instance);
      } else {
        mapLoader.setGrid(this);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Every point whose label matches overwrites the highlight, so the last match wins. When nothing
   * matches, the previous highlight stays.
   */
  public final void highlightPathTo(String name)
  {
    for (int i = 0; i < waypointList.size(); i++)
    {
      FrameDescriptor point = (FrameDescriptor)waypointList.elementAt(i);
      if ((point.label != null) && (point.label.equals(name))) {
        waypointIndices = mapLoader.findPath(player.tileX, player.tileY, point.tileX, point.tileY);
      }
    }
  }
  
  public final void setCursor(Image image)
  {
    waypointImage = image;
  }
  
  /**
   * Only true does anything here; releaseRenderer is the counterpart that clears the buffer.
   */
  public final void setAnimating(boolean enabled)
  {
    if (enabled) {
      tileMap.initBuffer();
    }
  }
  
  @Override
  public final int getEndMarker()
  {
    return 1397050948;
  }
  
  /**
   * Passes the tile's pixel centre to loadAreaAt, which adds the camera offset before looking for
   * a path.
   */
  public final void centerOnTile(int column, int row)
  {
    loadAreaAt((column << 4) + 8, (row << 4) + 8);
  }
  
  public final void addActorList(Walker actor)
  {
    sprites.addElement(actor);
    if (!actor.passive) {
      entities.addElement(actor);
    }
  }
  
  /**
   * Draws only the tile layer, with the same translation handling as render.
   */
  public final void renderSimple(Graphics graphics)
  {
    if ((clipX != 0) || (clipY != 0)) {
      graphics.translate(clipX, clipY);
    }
    tileMap.paint(graphics, cameraX, cameraY);
    if ((clipX != 0) || (clipY != 0)) {
      graphics.translate(-clipX, -clipY);
    }
  }
  
  public final void removeSpriteLayer(TiledModel layer)
  {
    sprites.removeElement(layer);
  }
  
  /**
   * Always returns false. Any exception thrown during the frame is swallowed, so a failing step
   * silently skips the rest of that frame.
   */
  @Override
  public final boolean run(int frame)
  {
    try
    {
      if (cameraFollow != null) {
        clampCamera(cameraFollow.posX, cameraFollow.posY);
      }
      if (markerSprite != null) {
        markerSprite.advanceFrame();
      }
      if ((player != null) && (!playerPaused))
      {
        if (player.inputDir != -1)
        {
          markerPos = null;
          Walker walker = player;
          // Each iteration probes one direction. move with true is followed by reading probeX and
          // probeY, and only a free probe leads to move with false.
          byte requested = player.inputDir;
          byte dir = -1;
          // try the requested direction; when blocked, slide along a perpendicular one
          while (true)
          {
            int noRequest;
            if (requested == -1) {
              noRequest = 1;
            } else {
              noRequest = 0;
            }
            if (noRequest == 0) {
              dir = requested;
            }
            walker.move(dir, true);
            int nextX = walker.probeX;
            int nextY = walker.probeY;
            int column = nextX / 16;
            int row = nextY / 16;
            int free;
            // The probe must stay 8 pixels inside the left, right and bottom edges and at least 40
            // pixels from the top. For example, with a 20-tile map, x must be between 8 and 312.
            if ((nextX <= (mapWidth << 4) - 8) && (nextX >= 8))
            {
              if ((nextY <= (mapHeight << 4) - 8) && (nextY >= 40))
              {
                byte flags = tileFlags[row][column];
                // The probe's offset within its tile picks the quadrant bit. For example, nextX 37
                // and nextY 20 give column 2, row 1 and offsets 5 and 4, which tests bit 0.
                int offsetX = nextX % 16;
                int offsetY = nextY % 16;
                free = offsetX < 8 ? offsetY < 8 ? (flags & 0x1) != 1 ? 1 : 0 : (flags >> 3 & 0x1) != 1 ? 1 : 0
                    : offsetY < 8 ? (flags >> 1 & 0x1) != 1 ? 1 : 0 : (flags >> 2 & 0x1) != 1 ? 1 : 0;
              }
              else
              {
                free = 0;
              }
            }
            else
            {
              free = 0;
            }
            if (free != 0)
            {
              stuckCount = 0;
              walker.move(dir, false);
              break;
            }
            stuckCount += 1;
            if (stuckCount >= 3) {
              break;
            }
            // A blocked requested direction turns into a perpendicular slide. A blocked slide then
            // flips to the opposite side. For example, request 0 with lastDir 0 tries 0, then 6,
            // then 2, and stuckCount reaches 3 and stops the loop. Odd directions fall through to
            // default and end the loop.
            switch (dir)
            {
            case 0: 
              if (noRequest != 0)
              {
                lastDir = 4;
                requested = -1;
                dir = 4;
                continue;
              }
              if ((lastDir != 2) && (lastDir != 6)) {
                lastDir = 6;
              }
              dir = lastDir;
              requested = -1;
              continue;
            case 2: 
              if (noRequest != 0)
              {
                lastDir = 6;
                requested = -1;
                dir = 6;
                continue;
              }
              if ((lastDir != 0) && (lastDir != 4)) {
                lastDir = 0;
              }
              dir = lastDir;
              requested = -1;
              continue;
            case 4: 
              if (noRequest != 0)
              {
                lastDir = 0;
                requested = -1;
                dir = 0;
                continue;
              }
              if ((lastDir != 2) && (lastDir != 6)) {
                lastDir = 2;
              }
              dir = lastDir;
              requested = -1;
              continue;
            case 6: 
              if (noRequest != 0)
              {
                lastDir = 2;
                requested = -1;
                dir = 2;
                continue;
              }
              if ((lastDir != 0) && (lastDir != 4)) {
                lastDir = 4;
              }
              dir = lastDir;
              requested = -1;
              continue;
            default: 
              break;
            }
            break;
          }
        }
        else if ((player.path == null) || (player.path.size() == 0))
        {
          markerPos = null;
        }
        if (entities != null)
        {
          int count = entities.size();
          for (int i = 0; i < count; i++) {
            if ((entities.elementAt(i) instanceof FrameDescriptor))
            {
              FrameDescriptor point = (FrameDescriptor)entities.elementAt(i);
              Walker walker = player;
              // Arrival requires the player to be heading to a different tile, and that target
              // tile must be the point's tile.
              if ((!((walker.getTargetTileX() == walker.tileX) && (walker.getTargetTileY() == walker.tileY))) && (point.tileX == player.getTargetTileX()) && (point.tileY == player.getTargetTileY()))
              {
                player.stopMoving();
                markerPos = null;
                // Points of type "jb" are removed from both lists before the handler runs, so they
                // trigger only once.
                if (point.type.equals("jb"))
                {
                  entities.removeElement(point);
                  waypointList.removeElement(point);
                }
                player.handler.transform(0, point);
                // Pauses the player and leaves the loop, since entities may just have shrunk.
                setPlayer(null);
                break;
              }
            }
            else
            {
              Walker actor = (Walker)entities.elementAt(i);
              // Only actors within one view width and height of the player are updated.
              if ((Math.abs(actor.posX - player.posX) <= viewWidth) && (Math.abs(actor.posY - player.posY) <= viewHeight))
              {
                // idle actors now and then look around or step to a neighbouring tile near home
                if ((actor.wanderRadius > 0) && (actor.path.size() <= 0) && (actor.sprite.animationIndex == actor.idleAction)) {
                  if (RandomUtil.nextIndex(4) == 0)
                  {
                    actor.playAction(actor.lookAction);
                  }
                  else
                  {
                    // Choices 0 and 1 step down or up; 2 and 3 step left or right.
                    int choice = RandomUtil.nextIndex(4);
                    int dx = 0;
                    int dy;
                    switch (choice)
                    {
                    case 0: 
                      dy = 1;
                      break;
                    case 1: 
                      dy = -1;
                      break;
                    case 2: 
                      dx = -1;
                      dy = 0;
                      break;
                    case 3: 
                      dx = 1;
                      dy = 0;
                      break;
                    default: 
                      dy = 0;
                      break;
                    }
                    // A free neighbour is taken only inside wanderRadius of home. A blocked
                    // neighbour sends the actor back to its home tile instead.
                    if (isFree(new int[] { actor.tileX + dx, actor.tileY + dy }) == "true")
                    {
                      if ((Math.abs(actor.tileX + dx - actor.homeTileX) <= actor.wanderRadius) && (Math.abs(actor.tileY + dy - actor.homeTileY) <= actor.wanderRadius)) {
                        actor.addWaypoint(new int[] { (dx + actor.tileX << 4) + 8, (dy + actor.tileY << 4) + 8 });
                      }
                    }
                    else
                    {
                      actor.addWaypoint(new int[] { (actor.homeTileX << 4) + 8, (actor.homeTileY << 4) + 8 });
                    }
                  }
                }
                // An actor standing on the player's target tile ends the walk. Both stop, the
                // player is paused, and the actor's handler is called with null.
                if ((actor.tileX == player.getTargetTileX()) && (actor.tileY == player.getTargetTileY()))
                {
                  actor.stopMoving();
                  player.stopMoving();
                  markerPos = null;
                  setPlayer(null);
                  actor.handler.transform(0, null);
                  break;
                }
              }
            }
          }
        }
      }
      Vector all = sprites;
      Vector visible = new Vector();
      int left = cameraX;
      int right = cameraX + viewWidth;
      int top = cameraY;
      int bottom = cameraY + viewHeight;
      for (int i = 0; i < all.size(); i++)
      {
        MapSprite sprite = (MapSprite)all.elementAt(i);
        // Layers are culled by their extents overlapping the view. Other sprites are kept only
        // when their position lies strictly inside the view, so a sprite exactly on an edge is
        // dropped.
        if ((sprite instanceof TiledModel))
        {
          if ((sprite.posX - sprite.leftExtent < right) && (sprite.posX + sprite.rightExtent > left) && (sprite.posY + sprite.bottomExtent > top) && (sprite.posY - sprite.topExtent < bottom)) {
            visible.addElement(sprite);
          }
        }
        else if ((sprite.posX < right) && (sprite.posX > left) && (sprite.posY > top) && (sprite.posY < bottom)) {
          visible.addElement(sprite);
        }
      }
      // A fresh list replaces the old one before sorting, which render then draws from.
      visibleSprites = visible;
      depthSort(visibleSprites);
      int total = sprites.size();
      for (int i = 0; i < total; i++) {
        if (!(sprites.elementAt(i) instanceof TiledModel)) {
          ((MapSprite)sprites.elementAt(i)).reset();
        }
      }
      // Animates point sprites every frame, whether or not they are on screen.
      for (int i = 0; i < waypointList.size(); i++)
      {
        FrameDescriptor point = (FrameDescriptor)waypointList.elementAt(i);
        if (point.sprite != null) {
          point.sprite.advanceFrame();
        }
      }
    }
    catch (Exception e) {}
    return false;
  }
  
  public final int getViewWidth()
  {
    return viewWidth;
  }
  
  /**
   * x and y are view coordinates. A tap near a point snaps to that tile's corner, within 20 pixels
   * either side and from 40 above to 10 below its top edge. A tap inside an actor's sprite bounds
   * snaps to the actor's position. The first match wins, and then the player walks there.
   */
  public final void scrollToward(int x, int y)
  {
    int mapX = x + cameraX;
    int mapY = y + cameraY;
    int count = entities.size();
    for (int i = 0; i < count; i++) {
      if ((entities.elementAt(i) instanceof FrameDescriptor))
      {
        FrameDescriptor point = (FrameDescriptor)entities.elementAt(i);
        if ((mapX > (point.tileX << 4) - 20) && (mapX < (point.tileX << 4) + 20) && (mapY > (point.tileY << 4) - 40) && (mapY < (point.tileY << 4) + 10))
        {
          x = 0 - cameraX + (point.tileX << 4);
          int offsetY = 0 - cameraY;
          y = (point.tileY << 4) + offsetY;
          break;
        }
      }
      else
      {
        Walker actor = (Walker)entities.elementAt(i);
        if ((mapX > actor.posX + actor.sprite.data.offsetX) && (mapX < actor.posX + actor.sprite.data.boundsW) && (mapY > actor.posY + actor.sprite.data.offsetY) && (mapY < actor.posY + actor.sprite.data.boundsH))
        {
          x = 0 - cameraX + actor.posX;
          int offsetY = 0 - cameraY;
          y = actor.posY + offsetY;
          break;
        }
      }
    }
    loadAreaAt(x, y);
  }
  
  public final boolean containsActor(Walker actor)
  {
    return sprites.contains(actor);
  }
  
  public final void loadHighlights(int column, int row)
  {
    waypointIndices = mapLoader.findPath(player.tileX, player.tileY, column, row);
  }
  
  /**
   * Null only pauses the player; the player reference stays, so dispose and the path methods can
   * still read it. A non-null walker is removed from entities so it cannot arrive at itself.
   */
  public final void setPlayer(Walker walker)
  {
    if (walker == null)
    {
      playerPaused = true;
    }
    else
    {
      playerPaused = false;
      player = walker;
      if (walker != null) {
        entities.removeElement(player);
      }
    }
  }
  
  public final boolean isPaused()
  {
    return playerPaused;
  }
  
  public final void clearHighlight()
  {
    waypointIndices = null;
  }
  
  public final void removeActor(Walker actor)
  {
    entities.removeElement(actor);
    sprites.removeElement(actor);
  }
  
  public final void releaseRenderer()
  {
    tileMap.clearBuffer();
  }
  
  public final void removeActorFrom(Walker actor)
  {
    sprites.removeElement(actor);
    entities.removeElement(actor);
  }
  
  /**
   * The player must be set, because the follower walk below starts from it.
   */
  public final void dispose()
  {
    tileFlags = null;
    tileMap.clearCache();
    tileMap = null;
    for (int i = 0; i < sprites.size(); i++)
    {
      MapSprite sprite = (MapSprite)sprites.elementAt(i);
      // Walks the player's follower chain; any sprite not found before the chain ends gets
      // validate called on it.
      if (sprite != player)
      {
        // keep the player and its followers, release everything else
        Walker follower = player;
        do
        {
          follower = follower.follower;
          if (follower == null)
          {
            sprite.validate();
            break;
          }
        } while (sprite != follower);
      }
    }
    // After detaching the grid, the static instance is cancelled on the secondary scheduler and
    // cleared.
    mapLoader.setGrid(null);
    TaskScheduler.secondary.cancel(instance);
    Console.refreshSize();
    instance = null;
  }
  
  static
  {
    useAltLoader = false;
    showFlags = false;
  }
}

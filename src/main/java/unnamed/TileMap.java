/*
 * Draws a grid of 16-pixel map cells, either directly to the screen or through an off-screen
 * buffer used as a ring: map pixel p is kept at buffer position p modulo the buffer size, so a
 * one-cell scroll repaints only a 16-pixel strip. View and map sizes come from MapScreen.instance.
 * initBuffer must run before buffered painting; until then paint redraws every tile on each call.
 * Unloaded "tl_" tile images report back through transform, and while any is missing the buffered
 * path shows only black.
 */
package unnamed;

public final class TileMap implements Transformer {
    /**
     * Map pixel position stored at the buffer's wrap point; kept a multiple of 16 and moved in
     * 16-pixel steps.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Null until initBuffer runs and again after clearCache; paint chooses its mode from this
     * field.
     */
    private Image buffer;
    /**
     * Buffer size, not the screen view: the view size plus 32, capped at the map's pixel size.
     */
    private int viewWidth;
    private int viewHeight;
    private Graphics bufferGraphics;
    private boolean fullyLoaded;
    /**
     * Set by initBuffer to force a full buffer repaint on the next buffered paint.
     */
    private boolean dirty;
    /**
     * Read only at even positions: cell value v maps to tileIndices[2 * (v - 1)], which is an
     * index into tileInfo.
     */
    private short[] tileIndices;
    /**
     * Per tile: [0] is an index into tileImages, [1] to [4] are passed as the source region, and
     * [5] is an index into MapScreen.directionOrder for the transform.
     */
    private short[][] tileInfo;
    private ResourceModel[] tileImages;
    /**
     * Row-major map, indexed cellGrid[row][col]; values of 0 or below are empty cells.
     */
    private short[][] cellGrid;

    public TileMap() {
    }

    public TileMap(short[] tileIndices, short[][] tileInfo, short[][] cellGrid, ResourceModel[] tileImages) {
        // initializes the tile map with provided data and sets up resource listeners for fully loaded status
        this.fullyLoaded = true;
        this.dirty = false;
        this.tileIndices = tileIndices;
        this.tileInfo = tileInfo;
        this.tileImages = tileImages;
        int imageCount = this.tileImages.length;
        for (int idx = 0; idx < imageCount; ++idx) {
            // Only images still lacking an image object at construction get this object as
            // listener.
            if ((this.tileImages[idx] != null) && (this.tileImages[idx].getImageObject() == null)
                && this.tileImages[idx].modelName.startsWith("tl_")) {
                this.tileImages[idx].setListener(this);
                this.fullyLoaded = false;
            }
        }
        this.cellGrid = cellGrid;
    }

    public static String boolToString(boolean flag) {
        return flag ? "true" : "false";
    }

    /**
     * startX and startY are map pixel coordinates of the area's top-left corner, width and height
     * its size, and offsetX and offsetY the place on g where that corner is drawn. Each tile is
     * positioned at its cell centre with anchor 3.
     */
    private void paintTiles(Graphics g, int startX, int startY, int width, int height, int offsetX, int offsetY) {
        // renders a grid of tiles onto the graphics context with specified bounds and offsets
        int cellSize;
        int cellHalf;
        cellSize = 16;
        cellHalf = cellSize / 2;
        // Example: startY = 40 gives startRow 2 and posY = -40 + 32 + 8 = 0 for that row. startY =
        // 41 gives the same row at posY -1, which is still drawn. Negative starts clamp to row 0.
        int startRow = startY / cellSize < 0 ? 0 : startY / cellSize;
        int totalRows = this.cellGrid.length;
        int gridRow = startRow;
        while (gridRow < totalRows) {
            int posY;
            posY = -startY + (gridRow * cellSize) + cellHalf;
            // The first row whose centre lies past height ends the whole loop, since later rows
            // lie further down; columns stop the same way.
            if (posY <= height) {
                int startCol = (startX / cellSize) < 0 ? 0 : startX / cellSize;
                int totalCols = this.cellGrid[gridRow].length;
                int gridCol = startCol;
                while (gridCol < totalCols) {
                    int posX;
                    posX = -startX + (gridCol * cellSize) + cellHalf;
                    if (posX <= width) {
                        if (this.cellGrid[gridRow][gridCol] > 0) {
                            int idx = this.tileIndices[(this.cellGrid[gridRow][gridCol] - 1) << 1];
                            short[] tileData = this.tileInfo[idx];
                            // tileData[5] selects the transform through MapScreen.directionOrder.
                            short transformFlag = MapScreen.directionOrder[tileData[5]];
                            // Null image entries are skipped without drawing anything.
                            if (this.tileImages[tileData[0]] != null) {
                                SymmetryTables.drawTransformed(
                                    g,
                                    this.tileImages[tileData[0]].getImageObject(),
                                    tileData[1], tileData[2], tileData[3], tileData[4],
                                    transformFlag,
                                    posX + offsetX, posY + offsetY, 3
                                );
                            }
                        }
                    } else {
                        break;
                    }
                    gridCol++;
                }
            } else {
                break;
            }
            gridRow++;
        }
    }

    /**
     * Skips empty regions and clamps w and h to the buffer size before the anchor adjustment, so
     * the adjusted point uses the clamped size.
     */
    private void paintImagePart(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY, int anchor) {
        // draws a sub-region of the image with clipping and anchor adjustments
        if (w > 0 && h > 0) {
            try {
                if (w > this.viewWidth) {
                    w = this.viewWidth;
                }
                if (h > this.viewHeight) {
                    h = this.viewHeight;
                }
                // Anchors 24, 36 and 40 are turned into anchor 0 by subtracting w from srcX (24),
                // h from srcY (36), or both (40), which makes srcX a right edge and srcY a bottom
                // edge. Other anchors pass through unchanged.
                if (anchor == 24) {
                    g.drawRegion(img, x, y, w, h, 0, srcX - w, srcY, 0);
                } else if (anchor == 36) {
                    g.drawRegion(img, x, y, w, h, 0, srcX, srcY - h, 0);
                } else if (anchor == 40) {
                    g.drawRegion(img, x, y, w, h, 0, srcX - w, srcY - h, 0);
                } else {
                    g.drawRegion(img, x, y, w, h, 0, srcX, srcY, anchor);
                }
            } catch (Exception e) {
                // silently ignore drawing errors
            }
        }
    }

    /**
     * Null gives false. After trimming, only the exact, case-sensitive strings "true" and "!false"
     * give true, so "TRUE" or "yes" give false.
     */
    public static boolean parseBoolean(String str) {
        boolean r = false;
        if (str != null) {
            str = str.trim();
            if ("true".equals(str) || "!false".equals(str)) {
                r = true;
            }
        }
        return r;
    }

    /**
     * Only event 1 is handled, and every path returns null. After clearCache the null tileImages
     * makes it a no-op.
     */
    @Override
    public final Object transform(int event, Object data) {
        // checks if all tile images are loaded and updates fullyLoaded flag on loading events
        if (event != 1) {
            return null;
        }
        if (this.tileImages == null) {
            return null;
        }
        // Rescans every image, so fullyLoaded becomes true only once no "tl_" image is missing its
        // image object.
        boolean tempFullyLoaded = true;
        int length = this.tileImages.length;
        for (int index = 0; index < length; ++index) {
            if ((this.tileImages[index] != null) && (this.tileImages[index].getImageObject() == null)
                && this.tileImages[index].modelName.startsWith("tl_")) {
                tempFullyLoaded = false;
                break;
            }
        }
        this.fullyLoaded = tempFullyLoaded;
        return null;
    }

    public final void initBuffer() {
        // computes the buffer size on first use, then (re)creates the off-screen buffer
        if (this.buffer == null) {
            // Example: a 240-pixel view gives 272, but a map 15 cells wide (mapWidth << 4 = 240
            // pixels) caps it at 240, so the buffer never exceeds the map.
            this.viewWidth = MapScreen.instance.viewWidth + 32;
            if (this.viewWidth > MapScreen.instance.mapWidth << 4) {
                this.viewWidth = MapScreen.instance.mapWidth << 4;
            }
            this.viewHeight = MapScreen.instance.viewHeight + 32;
            if (this.viewHeight > MapScreen.instance.mapHeight << 4) {
                this.viewHeight = MapScreen.instance.mapHeight << 4;
            }
        }
        this.buffer = Image.createImage(this.viewWidth, this.viewHeight);
        this.bufferGraphics = this.buffer.getGraphics();
        // Set so the next buffered paint fills the new image from scratch.
        this.dirty = true;
    }

    public final void paint(Graphics g, int x, int y) {
        // manages painting of the tile map onto the provided graphics context with smooth scrolling
        int scrollDiffX;
        int scrollDiffY;
        int scrollRemainderX;
        int scrollRemainderY;
        int startX;
        int startY;
        int viewWidthVal;
        int viewHeightVal;

        viewWidthVal = MapScreen.instance.viewWidth;
        viewHeightVal = MapScreen.instance.viewHeight;
        // Without a buffer, every tile is drawn straight to g on each call. The extra 8 pixels are
        // needed because paintTiles tests cell centres, so cells that start at or before the right
        // and bottom edges are still included.
        if (this.buffer == null) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidthVal, viewHeightVal);
            this.paintTiles(g, x, y, viewWidthVal + 8, viewHeightVal + 8, 0, 0);
        } else if (!this.fullyLoaded) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidthVal, viewHeightVal);
        } else {
            // Distance from the buffer origin to the requested position; negative coordinates
            // count as no movement.
            scrollDiffX = x >= 0 ? x - this.scrollX : 0;
            scrollDiffY = y >= 0 ? y - this.scrollY : 0;
            scrollRemainderX = this.scrollX % this.viewWidth;
            scrollRemainderY = this.scrollY % this.viewHeight;
            // Full repaint when dirty, or when the view moved further than strips can cover: more
            // than a screen forward or more than a buffer back.
            if (this.dirty || scrollDiffX > viewWidthVal || scrollDiffX < -this.viewWidth
               || scrollDiffY > viewHeightVal || scrollDiffY < -this.viewHeight) {
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
                if (x < 0) {
                    this.scrollX = 0;
                } else {
                    // Snaps down to a cell boundary, for example x = 37 gives 32.
                    this.scrollX = x / 16 << 4;
                }
                if (y < 0) {
                    this.scrollY = 0;
                } else {
                    this.scrollY = y / 16 << 4;
                }

                // The four calls fill the ring's quadrants. Example: buffer width 272 and scrollX
                // 320 give offsetX 48, so buffer columns 48 to 271 receive map x 320 to 543 (calls
                // four and two), and the wrapped columns 0 to 47 receive map x 544 to 591 (calls
                // one and three). Rows split the same way.
                int offsetX = this.scrollX % this.viewWidth;
                int offsetY = this.scrollY % this.viewHeight;
                this.paintTiles(this.bufferGraphics, this.scrollX - offsetX + this.viewWidth, this.scrollY - offsetY + this.viewHeight,
                         offsetX, offsetY, 0, 0);
                this.paintTiles(this.bufferGraphics, this.scrollX, this.scrollY - offsetY + this.viewHeight, this.viewWidth - offsetX,
                         offsetY, offsetX, 0);
                this.paintTiles(this.bufferGraphics, this.scrollX - offsetX + this.viewWidth, this.scrollY,
                         offsetX, this.viewHeight - offsetY, 0, offsetY);
                this.paintTiles(this.bufferGraphics, this.scrollX, this.scrollY, this.viewWidth - offsetX, this.viewHeight - offsetY,
                         offsetX, offsetY);
                this.dirty = false;
            } else if (scrollDiffX < 0 || scrollDiffY < 0 || x + viewWidthVal > this.scrollX + this.viewWidth
                    || y + viewHeightVal > this.scrollY + this.viewHeight) {
                // Reached when the view moved back or its far edge passed the buffer's. At most
                // one column and one row are repainted per call, and scrollX/scrollY move one cell
                // each, so larger moves catch up over several calls.
                if (scrollDiffX != 0) {
                    if (scrollDiffX > 0 && x + viewWidthVal > this.scrollX + this.viewWidth) {
                        // The new column (map x scrollX plus the buffer width) replaces buffer
                        // column scrollRemainderX, which held the column that scrolled out on the
                        // left. It is painted in two parts because rows wrap too: first from
                        // scrollRemainderY down, then the wrapped rows at the top. The clip
                        // confines both the black fill and the tiles to the strip.
                        this.bufferGraphics.setClip(scrollRemainderX, scrollRemainderY, 16, this.viewHeight - scrollRemainderY);
                        this.bufferGraphics.setColor(0);
                        this.bufferGraphics.fillRect(scrollRemainderX, scrollRemainderY, 16, this.viewHeight - scrollRemainderY);
                        this.paintTiles(this.bufferGraphics, this.scrollX + this.viewWidth, this.scrollY, 16,
                                 this.viewHeight - scrollRemainderY, scrollRemainderX, scrollRemainderY);
                        if (scrollRemainderY > 0) {
                            this.bufferGraphics.setClip(scrollRemainderX, 0, 16, scrollRemainderY);
                            this.bufferGraphics.setColor(0);
                            this.bufferGraphics.fillRect(scrollRemainderX, 0, 16, scrollRemainderY);
                            this.paintTiles(this.bufferGraphics, this.scrollX + this.viewWidth,
                                     this.scrollY + (this.viewHeight - scrollRemainderY), 16, scrollRemainderY,
                                     scrollRemainderX, 0);
                        }
                        this.scrollX += 16;
                    } else if (scrollDiffX < 0) {
                        // Moving left, the new column scrollX - 16 goes one cell before the wrap
                        // point, or into the last 16 buffer columns when the wrap point is 0.
                        // Example: scrollRemainderX 0 with buffer width 272 targets columns 256 to
                        // 271.
                        this.bufferGraphics.setClip(scrollRemainderX == 0 ? this.viewWidth - 16 : scrollRemainderX - 16,
                                 scrollRemainderY, 16, this.viewHeight - scrollRemainderY);
                        this.bufferGraphics.setColor(0);
                        this.bufferGraphics.fillRect(scrollRemainderX == 0 ? this.viewWidth - 16 : scrollRemainderX - 16,
                                 scrollRemainderY, 16, this.viewHeight - scrollRemainderY);
                        this.paintTiles(this.bufferGraphics, this.scrollX - 16, this.scrollY, 16,
                                 this.viewHeight - scrollRemainderY,
                                 scrollRemainderX == 0 ? this.viewWidth - 16 : scrollRemainderX - 16,
                                 scrollRemainderY);
                        if (scrollRemainderY > 0) {
                            this.bufferGraphics.setClip(scrollRemainderX == 0 ? this.viewWidth - 16 : scrollRemainderX - 16,
                                     0, 16, scrollRemainderY);
                            this.bufferGraphics.setColor(0);
                            this.bufferGraphics.fillRect(scrollRemainderX == 0 ? this.viewWidth - 16 : scrollRemainderX - 16,
                                     0, 16, scrollRemainderY);
                            this.paintTiles(this.bufferGraphics, this.scrollX - 16,
                                     this.scrollY + (this.viewHeight - scrollRemainderY), 16, scrollRemainderY,
                                     scrollRemainderX == 0 ? this.viewWidth - 16 : scrollRemainderX - 16,
                                     0);
                        }
                        this.scrollX -= 16;
                    }
                }
                if (scrollDiffY != 0) {
                    // Recomputed because the column step above may have changed scrollX.
                    scrollRemainderX = this.scrollX % this.viewWidth;
                    if (scrollDiffY > 0 && y + viewHeightVal > this.scrollY + this.viewHeight) {
                        // Same scheme for a new bottom row (map y scrollY plus the buffer height),
                        // split at scrollRemainderX into the part right of the wrap point and the
                        // wrapped part on the left.
                        this.bufferGraphics.setClip(scrollRemainderX, scrollRemainderY, this.viewWidth - scrollRemainderX, 16);
                        this.bufferGraphics.setColor(0);
                        this.bufferGraphics.fillRect(scrollRemainderX, scrollRemainderY, this.viewWidth - scrollRemainderX, 16);
                        this.paintTiles(this.bufferGraphics, this.scrollX, this.scrollY + this.viewHeight, this.viewWidth - scrollRemainderX,
                                 16, scrollRemainderX, scrollRemainderY);
                        if (scrollRemainderX > 0) {
                            this.bufferGraphics.setClip(0, scrollRemainderY, scrollRemainderX, 16);
                            this.bufferGraphics.setColor(0);
                            this.bufferGraphics.fillRect(0, scrollRemainderY, scrollRemainderX, 16);
                            this.paintTiles(this.bufferGraphics, this.scrollX + (this.viewWidth - scrollRemainderX),
                                     this.scrollY + this.viewHeight, scrollRemainderX, 16, 0, scrollRemainderY);
                        }
                        this.scrollY += 16;
                    } else if (scrollDiffY < 0) {
                        // Moving up, the new row scrollY - 16 goes one cell above the wrap point,
                        // wrapping to the buffer's last 16 rows when scrollRemainderY is 0.
                        this.bufferGraphics.setClip(scrollRemainderX,
                                 scrollRemainderY == 0 ? this.viewHeight - 16 : scrollRemainderY - 16,
                                 this.viewWidth - scrollRemainderX, 16);
                        this.bufferGraphics.setColor(0);
                        this.bufferGraphics.fillRect(scrollRemainderX, scrollRemainderY == 0 ? this.viewHeight - 16 : scrollRemainderY - 16,
                                 this.viewWidth - scrollRemainderX, 16);
                        this.paintTiles(this.bufferGraphics, this.scrollX, this.scrollY - 16, this.viewWidth - scrollRemainderX,
                                 16, scrollRemainderX,
                                 scrollRemainderY == 0 ? this.viewHeight - 16 : scrollRemainderY - 16);
                        if (scrollRemainderX > 0) {
                            this.bufferGraphics.setClip(0,
                                     scrollRemainderY == 0 ? this.viewHeight - 16 : scrollRemainderY - 16,
                                     scrollRemainderX, 16);
                            this.bufferGraphics.setColor(0);
                            this.bufferGraphics.fillRect(0, scrollRemainderY == 0 ? this.viewHeight - 16 : scrollRemainderY - 16,
                                     scrollRemainderX, 16);
                            this.paintTiles(this.bufferGraphics, this.scrollX + (this.viewWidth - scrollRemainderX), this.scrollY - 16,
                                     scrollRemainderX, 16, 0,
                                     scrollRemainderY == 0 ? this.viewHeight - 16 : scrollRemainderY - 16);
                        }
                        this.scrollY -= 16;
                    }
                }
            }
            if (x >= 0) {
                // Offset of the view within the buffered content; negative requests are pinned to
                // 0.
                startX = x - this.scrollX;
            } else {
                startX = 0;
            }
            if (y >= 0) {
                startY = y - this.scrollY;
            } else {
                startY = 0;
            }
            scrollRemainderX = this.scrollX % this.viewWidth;
            scrollRemainderY = this.scrollY % this.viewHeight;

            // The ring is copied out in up to four pieces. This piece runs from the wrap point,
            // plus the view offset, to the buffer's right and bottom edges, and lands at the
            // view's top-left. When the view is larger than the buffer it is centred instead: view
            // 240 and buffer 160 give (240 - 160) >> 1 = 40.
            this.paintImagePart(g, this.buffer, scrollRemainderX + startX, scrollRemainderY + startY,
                     this.viewWidth - scrollRemainderX - startX, this.viewHeight - startY - scrollRemainderY,
                     viewWidthVal > this.viewWidth ? viewWidthVal - this.viewWidth >> 1 : 0,
                     viewHeightVal > this.viewHeight ? viewHeightVal - this.viewHeight >> 1 : 0, 0);
            // The wrapped left part of the buffer fills the rest of the row, placed with anchor 24
            // so its right edge meets the view's right edge; this piece is skipped when the view
            // is wider than the buffer.
            if (viewWidthVal <= this.viewWidth) {
                this.paintImagePart(g, this.buffer, 0, scrollRemainderY + startY, viewWidthVal - (this.viewWidth - scrollRemainderX - startX),
                         this.viewHeight - scrollRemainderY - startY, viewWidthVal,
                         viewHeightVal > this.viewHeight ? viewHeightVal - this.viewHeight >> 1 : 0, 24);
            }
            // Likewise, the wrapped top part fills the bottom, placed with anchor 36 so its bottom
            // edge meets the view height.
            if (viewHeightVal <= this.viewHeight) {
                this.paintImagePart(g, this.buffer, scrollRemainderX + startX, 0, this.viewWidth - scrollRemainderX - startX,
                         viewHeightVal - (this.viewHeight - startY - scrollRemainderY),
                         viewWidthVal > this.viewWidth ? viewWidthVal - this.viewWidth >> 1 : 0, viewHeightVal, 36);
            }
            // The wrapped corner goes to the bottom-right with anchor 40. Its width or height is 0
            // on any axis where the view exceeds the buffer, and paintImagePart skips it; the
            // anchor point is then the far edge of the centred buffer, (buffer + view) >> 1.
            this.paintImagePart(g, this.buffer, 0, 0, viewWidthVal > this.viewWidth ? 0 : viewWidthVal - (this.viewWidth - scrollRemainderX - startX),
                     viewHeightVal > this.viewHeight ? 0 : viewHeightVal - (this.viewHeight - startY - scrollRemainderY),
                     viewWidthVal > this.viewWidth ? this.viewWidth + viewWidthVal >> 1 : viewWidthVal,
                     viewHeightVal > this.viewHeight ? this.viewHeight + viewHeightVal >> 1 : viewHeightVal, 40);
        }
    }

    /**
     * Shades the whole buffer. The current clip is saved, widened to the full buffer, covered with
     * 30-pixel squares from FixedGrid.filled, and then restored. The +1 in each count covers the
     * remainder: a 272-pixel buffer gets 10 columns spanning 300 pixels. It draws through
     * bufferGraphics, so initBuffer must have run first, and since dirty is untouched the shading
     * stays until those cells are repainted.
     */
    public final void clearBuffer() {
        int clipX;
        int clipY;
        int clipHeight;
        int clipWidth;
        int numCols;
        int numRows;
        FixedGrid patternGrid;
        int patternSize;
        int color;

        patternSize = 30;
        color = 0x5F000000;

        clipX = this.bufferGraphics.getClipX();
        clipY = this.bufferGraphics.getClipY();
        clipWidth = this.bufferGraphics.getClipWidth();
        clipHeight = this.bufferGraphics.getClipHeight();
        this.bufferGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        patternGrid = FixedGrid.filled(patternSize, patternSize, color);

        for (numCols = 0; numCols < this.viewWidth / patternSize + 1; ++numCols) {
            for (numRows = 0; numRows < this.viewHeight / patternSize + 1; ++numRows) {
                patternGrid.draw(this.bufferGraphics, numCols * patternSize, numRows * patternSize, 20);
            }
        }
        this.bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Drops the images, the buffer and the tile info, while tileIndices, cellGrid, bufferGraphics
     * and the stored sizes remain. Afterwards transform does nothing, and the next initBuffer
     * recomputes the buffer size.
     */
    public final void clearCache() {
        this.tileImages = null;
        this.buffer = null;
        this.tileInfo = null;
    }
}

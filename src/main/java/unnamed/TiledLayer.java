package unnamed;

/**
 * Sprite-like layer that draws one cell of an image grid, with an optional index map and eight
 * orientations.
 */
public final class TiledLayer extends BoundedItem {

	private Image image;
	private int columns;
	private int rows;
	private int cellX;
	private int cellY;
	private int cellWidth;
	private int cellHeight;
	private int[] indexMap;
	private int index;
	private int orientation;
	private int[] sizeCache;
	private int[] indexCache;
	private int anchorX;
	private int anchorY;

	public TiledLayer(Image image, int cellWidth, int cellHeight) {
		super(cellWidth, cellHeight);
		// The image must divide exactly into cells. Example: a 64x32 image with 16x16 cells gives
		// 4 columns and 2 rows.
		if (image.getWidth() % cellWidth != 0 || (image.getHeight() % cellHeight) != 0) {
			throw new IllegalArgumentException();
		}
		this.image = image;
		this.columns = image.getWidth() / cellWidth;
		this.rows = image.getHeight() / cellHeight;
		this.cellX = 0;
		this.cellY = 0;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	public final void setOrientation(int orientation) {
		// Moves the layer so the anchor stays fixed on screen. Each switch maps the anchor into
		// the transformed frame; cases 4 to 7 swap the axes.
		if (this.orientation != orientation) {
			// compute new anchor offsets, then translate by old anchor minus
			// new
			int w = getWidth();
			int h = getHeight();
			int oldOrientation = this.orientation;
			int x0, y0;
			switch (orientation) {
			default:
				throw new IllegalArgumentException();
			case 0:
				x0 = anchorX;
				y0 = anchorY;
				break;
			case 1:
				x0 = w - anchorX;
				y0 = h - anchorY;
				break;
			case 2:
				x0 = w - anchorX;
				y0 = anchorY;
				break;
			case 3:
				x0 = anchorX;
				y0 = h - anchorY;
				break;
			case 4:
				x0 = h - anchorY;
				y0 = anchorX;
				break;
			case 5:
				x0 = h - anchorY;
				y0 = w - anchorX;
				break;
			case 6:
				x0 = anchorY;
				y0 = anchorX;
				break;
			case 7:
				x0 = anchorY;
				y0 = w - anchorX;
				break;
			}
			int x1, y1;
			switch (oldOrientation) {
			default:
				// An unknown old orientation leaves the state unchanged.
				return;
			case 0:
				x1 = anchorX;
				y1 = anchorY;
				break;
			case 1:
				x1 = w - anchorX;
				y1 = h - anchorY;
				break;
			case 2:
				x1 = w - anchorX;
				y1 = anchorY;
				break;
			case 3:
				x1 = anchorX;
				y1 = h - anchorY;
				break;
			case 4:
				x1 = h - anchorY;
				y1 = anchorX;
				break;
			case 5:
				x1 = h - anchorY;
				y1 = w - anchorX;
				break;
			case 6:
				x1 = anchorY;
				y1 = anchorX;
				break;
			case 7:
				x1 = anchorY;
				y1 = w - anchorX;
				break;
			}
			translate(x1 - x0, y1 - y0);

			this.orientation = orientation;
		}
	}

	public final void paint(Graphics g) {
		if (!isVisible())
			return;
		int id = index;
		if (indexMap != null) {
			// The current index is looked up in the map, so the map holds raw cell numbers.
			id = indexMap[id];
		}
		int cellW = getWidth();
		int cellH = getHeight();
		// Cells are numbered row by row. Example: with 4 columns, id 6 is at column 2, row 1.
		int x = (id % columns) * cellW;
		int y = (id / columns) * cellH;
		g.drawRegion(image, x, y, cellW, cellH, orientation, getPositionX(),
				getPositionY(), 20);
	}

	public final void setIndices(int[] indices) {
		if (indices == null) {
			this.indexMap = null;
		} else {
			// Each index must lie in 0..rows*columns-1, and an empty array is rejected.
			int max = rows * columns - 1;
			int c = indices.length;
			if (c == 0) {
				throw new IllegalArgumentException();
			}
			for (int i = 0; i < c; i++) {
				int index = indices[i];
				if (index > max || index < 0) {
					throw new ArrayIndexOutOfBoundsException();
				}
			}
			this.indexMap = indices;
			index = 0;
		}
	}

	public final void setImage(Image image, int cellWidth, int cellHeight) {
		synchronized (this) {
			int oldWidth = getWidth();
			int oldHeight = getHeight();
			int w1 = image.getWidth();
			int h1 = image.getHeight();

			// The size changes before validation, so on a bad image it changes while the old image
			// stays.
			setSize(cellWidth, cellHeight);

			if (image.getWidth() % cellWidth != 0
					|| (image.getHeight() % cellHeight) != 0) {
				throw new IllegalArgumentException();
			}

			this.image = image;

			int oldCount = columns * rows;
			columns = image.getWidth() / cellWidth;
			rows = image.getHeight() / cellHeight;
			// A grid with fewer cells drops the index map, whose entries could be out of range.
			if (rows * columns < oldCount) {
				this.indexMap = null;
				this.index = 0;
			}

			// setSize has already run, so this comparison is always false here.
			if (cellWidth != getWidth() || cellHeight != getHeight()) {
				if (cellWidth < 0 || cellHeight < 0) {
					throw new IllegalArgumentException();
				}
				this.cellY = 0;
				this.cellX = 0;
				this.cellWidth = cellWidth;
				this.cellHeight = cellHeight;
				this.indexCache = null;
				this.sizeCache = null;
				if (orientation != 0) {
					int dx = 0;
					int dy = 0;
					switch (orientation) {
					default:
						return;
					case 1: {
						dy = h1 - oldHeight;
						dx = w1 - oldWidth;
						break;
					}
					case 2: {
						dx = w1 - oldWidth;
						break;
					}
					case 3: {
						dy = h1 - oldHeight;
						break;
					}
					case 4: {
						dx = h1 - oldHeight;
						break;
					}
					case 5: {
						dy = w1 - oldWidth;
						dx = h1 - oldHeight;
						break;
					}
					case 6: {
						break;
					}
					case 7: {
						dy = w1 - oldWidth;
						break;
					}
					}
					translate(dx, dy);
				}
			}
		}
	}

	public final int getCellCount() {
		return (indexMap == null ? rows * columns : indexMap.length);
	}

	public final void reset() {
		if ((indexMap == null ? rows * columns : indexMap.length) <= 0) {
			throw new IndexOutOfBoundsException();
		}
		this.index = 0;
	}

	// Advances to the next cell, wrapping around after the last one.
	public final void advance() {
		// An empty grid makes c 0; the index then just keeps increasing.
		int c = indexMap == null ? rows * columns : indexMap.length;
		if (index == c - 1) {
			index = 0;
		} else {
			index++;
		}
	}
}

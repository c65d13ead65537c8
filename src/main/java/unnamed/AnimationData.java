/*
 * Holds one animation's parsed data, filled by readFrom from a binary stream in a fixed order. The
 * order is header shorts, then four counted tables (rows, pairs, animation parts, keyframes), then
 * images. Each table is a short count followed by that many records, and some shorts are read only
 * to advance the stream. Images are either decoded from bytes embedded in the stream or looked up
 * by name in ResourceCache without loading, depending on the owner's flags. The reading flag is
 * true while parsing, and dirty is cleared only when parsing ends without error.
 */
package unnamed;

import java.io.DataInputStream;

public final class AnimationData {
	public Image[] images;
	public String[] imageNames;
	public short offsetX;
	public short offsetY;
	public short boundsW;
	public short boundsH;
	public short anchorX;
	public short anchorY;
	public String name;
	public byte kind;
	public short duration;
	public boolean dirty;
	public boolean reading;
	private AnimatedSprite owner;
	public byte[][] header;
	public byte[][] rowData;
	public byte[][] pairs;
	public short[][] sequenceData;
	public short[][] timings;
	public byte[][] frameParts;
	public short[][] keyframes;
	public AnimationData() {
	}
	/**
	 * readFrom reads the owner's flags, so an instance made with the no-argument constructor has a
	 * null owner; its readFrom stops at the image step with a logged error and leaves reading
	 * true.
	 */
	public AnimationData(AnimatedSprite owner) {
		this.owner = owner;
		this.dirty = false;
		this.reading = false;
		this.dirty = true;
	}
	public final void readFrom(DataInputStream dis) {
		try {
			reading = true;
			// The leading UTF string only advances the stream; name is not set from it.
			dis.readUTF();
			kind = dis.readByte();
			offsetX = dis.readShort();
			offsetY = dis.readShort();
			boundsW = dis.readShort();
			boundsH = dis.readShort();
			anchorX = dis.readShort();
			anchorY = dis.readShort();
			duration = dis.readShort();
			// Chooses the keyframe record width further down: one short when true, five when
			// false.
			boolean compactKeyframes = dis.readBoolean();
			int headerCount = dis.readShort();
			header = new byte[headerCount][2];
			rowData = new byte[headerCount][];
			for (int i = 0; i < headerCount; i++) {
				header[i][0] = dis.readByte();
				header[i][1] = dis.readByte();
				// Four shorts per header record are skipped; only the two leading bytes and the
				// row values are kept.
				dis.readShort();
				dis.readShort();
				dis.readShort();
				dis.readShort();
				int count = dis.readShort();
				rowData[i] = new byte[count];
				for (int j = 0; j < count; j++) {
					// Each row value is stored as a short but narrowed to a byte, so only its low
					// 8 bits survive.
					rowData[i][j] = (byte) dis.readShort();
				}
			}
			int pairCount = dis.readShort();
			pairs = new byte[pairCount][2];
			this.sequenceData = new short[pairCount][];
			for (int i = 0; i < pairCount; i++) {
				pairs[i][0] = (byte) dis.readShort();
				pairs[i][1] = (byte) dis.readShort();
				int count = dis.readShort();
				// Records are flattened four shorts each, so record j sits at indices 4j to 4j+3;
				// a count of 3 gives an array of 12.
				this.sequenceData[i] = new short[count * 4];
				for (int j = 0; j < count; j++) {
					this.sequenceData[i][j * 4] = dis.readShort();
					this.sequenceData[i][j * 4 + 1] = dis.readShort();
					this.sequenceData[i][j * 4 + 2] = dis.readShort();
					this.sequenceData[i][j * 4 + 3] = dis.readShort();
				}
			}
			int animCount = dis.readShort();
			timings = new short[animCount][1];
			frameParts = new byte[animCount][];
			for (int i = 0; i < animCount; i++) {
				timings[i][0] = dis.readShort();
				int partCount = dis.readShort();
				// Part j starts at index 4j, and each of its four shorts is narrowed to a byte.
				frameParts[i] = new byte[partCount * 4];
				for (int j = 0; j < partCount; j++) {
					frameParts[i][j * 4] = (byte) dis.readShort();
					frameParts[i][j * 4 + 1] = (byte) dis.readShort();
					frameParts[i][j * 4 + 2] = (byte) dis.readShort();
					frameParts[i][j * 4 + 3] = (byte) dis.readShort();
				}
				// Four trailing shorts per animation are skipped.
				dis.readShort();
				dis.readShort();
				dis.readShort();
				dis.readShort();
			}
			int keyframeCount = dis.readShort();
			// With compactKeyframes, each row keeps only the first short, so 10 keyframes give a
			// 10x1 array instead of 10x5.
			keyframes = new short[keyframeCount][compactKeyframes ? 1 : 5];
			for (int j = 0; j < keyframeCount; j++) {
				keyframes[j][0] = dis.readShort();
				if (!compactKeyframes) {
					keyframes[j][1] = dis.readShort();
					keyframes[j][2] = dis.readShort();
					keyframes[j][3] = dis.readShort();
					keyframes[j][4] = dis.readShort();
				}
			}
			int imageCount = dis.readShort();
			images = new Image[imageCount];
			// bit 0 of the owner's flags: images are embedded in the stream
			if ((owner.flags & 1) != 0) {
				for (int i = 0; i < imageCount; i++) {
					byte[] data = new byte[dis.readInt()];
					// The full array length is read, even when the stream delivers it in parts.
					dis.readFully(data);
					ResourceModel png = ResourceCache.INSTANCE.readBytesUnnamed(data);
					images[i] = png.getImageObject();
				}
			} else {
				// A name is kept even when the lookup returns null; that slot of images then stays
				// null.
				imageNames = new String[imageCount];
				for (int i = 0; i < imageCount; i++) {
					imageNames[i] = dis.readUTF();
					ResourceModel res = ResourceCache.INSTANCE.getModelNoLoad(imageNames[i]);
					if (res != null) {
						images[i] = res.getImageObject();
					}
				}
			}
			// Reached only on success. Any exception jumps to the catch, leaving reading true,
			// dirty unchanged and the tables read so far in place.
			reading = false;
			dirty = false;
		} catch (Exception e) {
			// The error is logged, not rethrown, so callers can detect a failed read only through
			// the reading and dirty flags.
			Console.logError("初始化动画数据出错:", e);
		}
	}
}

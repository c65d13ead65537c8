/*
 * Holds a sprite animation resource read through ResourceModel's framed stream, together with
 * per-sprite playback state, and renders it. Drawing resolves the current animation and frame into
 * a list of parts, each part into pieces, and each piece into a region of one of data.images,
 * combining every transform with the facing through SymmetryTables. advanceFrame steps frameIndex
 * by ticks and counts loops, while isAnimationEnd and drawAt read that same state. setAnimation,
 * drawAt and advanceFrame all do nothing while data.dirty is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Objects;

public final class AnimatedSprite extends ResourceModel {
    /**
     * Position used by draw; drawAt takes its position from the caller instead.
     */
    public int offsetX, offsetY;
    /**
     * Column index into SymmetryTables.transforms, combined with each part's own transform when
     * drawing.
     */
    public int facing;
    public int animationIndex;
    /**
     * Index into data.rowData[animationIndex]; reset to 0 by setAnimation and readBody.
     */
    private int frameIndex;
    /**
     * Times the last frame has been reached in the current animation, compared with the loop limit
     * in isLoopFinished.
     */
    private int loopCount;
    /**
     * Optional extra image drawn before the animation parts, shifted by drawOffsetX/Y as set in
     * setImage.
     */
    private Image image;
    private int drawOffsetX, drawOffsetY;
    /**
     * Ticks spent on the current frame; cleared when the frame changes, but setAnimation leaves it
     * alone.
     */
    private int tickCounter = 0;
    /**
     * When false only the animation parts are skipped; the extra image from setImage is still
     * drawn.
     */
    private boolean visible = true;

    /**
     * Has no initializer, which matters: the super constructor runs readBody, which assigns it,
     * and an initializer here would run afterwards and replace that value.
     */
    public AnimationData data;

    private AnimatedSprite() {}

    /**
     * With deepCopy the sprite gets its own AnimationData, which copyFrom fills with the source's
     * references, so arrays stay shared but flags such as dirty and reading are held separately
     * afterwards; without it both sprites share one AnimationData. Playback state, position and
     * facing start at their defaults.
     */
    public AnimatedSprite(AnimatedSprite source, boolean deepCopy) {
        majorVersion = source.majorVersion;
        minorVersion = source.minorVersion;
        modelName = source.modelName;
        totalLength = source.totalLength;

        if (deepCopy)
        {
            this.data = new AnimationData(this);
            this.copyFrom(source.data);
        } else {
            this.data = source.data;
        }
    }

    public AnimatedSprite(DataInputStream instream, boolean log) {
        super(instream, log);
    }

    /**
     * Create an empty animated sprite model with specific name.
     *
     * @see #copyFrom(AnimationData)
     * @return An empty AModel.
     */
    public static AnimatedSprite create(String modelName) {
        // No stream is read here; data starts as a new AnimationData bound to this sprite.
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.modelName = modelName;
        sprite.data = new AnimationData(Objects.requireNonNull(sprite));
        return sprite;
    }

    private boolean isLoopFinished()
    {
        // The loop limit is header[animationIndex][1]; when its low byte is 255 the loop never
        // finishes, otherwise it is finished once loopCount reaches the limit, e.g. limit 2 after
        // loopCount becomes 2.
        return (0xff & this.data.header[this.animationIndex][1]) == 255 ? false : loopCount >= this.data.header[this.animationIndex][1];
    }

    @Override
    public final int getStartMarker() {
        // Checked by ResourceModel.load before the header when markers are enabled.
        return 0x414E4D54;
    }

    /**
     * Set the animation of this object,you can call advanceFrame() to auto advance the animation.
     *
     * @param animationIndex Desired animation index,must be GTEQ 0 and less than the number of animations
     */
    public final void setAnimation(int animationIndex) {
        // While data is dirty the request is ignored silently, even for an out-of-range index.
        if (!data.dirty) {
            if (animationIndex >= 0 && animationIndex < this.data.header.length) {
                this.animationIndex = animationIndex;
                frameIndex = 0;
                loopCount = 0;
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }

    /** Draw this sprite on the image */
    public final void draw(Graphics image) {
        drawAt(image, offsetX, offsetY);
    }

    /** Draw this sprite on the image at desired position x,y */
    public final void drawAt(Graphics g, int targetX, int targetY) {
        if (!data.dirty) {
            // The extra image is drawn first, so animation parts paint over it.
            if (image != null)
                g.drawImage(image, drawOffsetX + targetX, drawOffsetY + targetY, 3);

            if (visible) {
                AnimationData d = data;
                int dir = facing;
                int seq = animationIndex;
                int frx = frameIndex;

                // Any exception while drawing, such as an index past a table's end, is caught and
                // dropped, so the rest of this frame is skipped without any report.
                try {
                    g.setColor(0xff0000);

                    // The current frame names an entry of sequenceData, a flat list of 4-short
                    // records: part index, x, y and transform.
                    byte frameIdx = d.rowData[seq][(frx + 0)];
                    short[] frameDef = d.sequenceData[frameIdx];
                    int frameLen = frameDef.length / 4;

                    for (int j = 0; j < frameLen; j++) {
                        short frameRecord = frameDef[(j << 2) + 0];
                        byte[] spriteSet = d.frameParts[frameRecord];
                        short spriteX = frameDef[(j << 2) + 1];
                        short spriteY = frameDef[(j << 2) + 2];
                        // The part's transform is combined with the facing through the table; the
                        // result decides mirroring here and is combined again with each piece's
                        // transform below.
                        short transform = (short) SymmetryTables.transforms[frameDef[(j << 2) + 3]][dir];

                        // For combined transforms 1, 2, 4 and 7 the part's x offset flips sides,
                        // e.g. a part at x 10 lands at x -10.
                        boolean mirrorX = transform == 1 || transform == 2 || transform == 4
                                || transform == 7;

                        if (mirrorX)
                            spriteX = (short) (-spriteX);

                        int k;
                        // Each part is a flat list of 4-byte records: keyframe index, x, y and
                        // transform.
                        for (k = 0; k < spriteSet.length / 4; k++) {
                            short p = spriteSet[(k << 2) + 0];
                            short[] piece = d.keyframes[p];

                            short tx = spriteSet[(k << 2) + 1];
                            short ty = spriteSet[(k << 2) + 2];
                            short ft = (short) SymmetryTables.transforms[spriteSet[(k << 2) + 3]][transform];

                            // Several transforms negate the piece offset and, when piece[3] or
                            // piece[4] is odd, move it one more pixel; e.g. case 2 with tx 5 and
                            // piece[3] 7 gives -5 - 1 = -6. Case 6 and unlisted values leave the
                            // offset as is.
                            switch (ft) {
                                default:
                                    break;
                                case 1:
                                    tx = (short) (-tx - (piece[3] & 1));
                                    ty -= (piece[4] & 1);
                                    break;
                                case 2:
                                    tx = (short) (-tx - (piece[3] & 1));
                                    break;
                                case 6:
                                    break;
                                case 4:
                                    tx = (short) (-tx);
                                    break;
                                case 7:
                                    tx = (short) (-tx - (piece[4] & 1));
                                    break;
                                case 5:
                                    tx -= (piece[4] & 1);
                                    break;
                                case 3:
                                    ty -= (piece[4] & 1);
                                    break;
                            }

                            // Final position adds the draw target, the part's offset and the
                            // piece's offset.
                            int fx = targetX + spriteX + tx;
                            int fy = targetY + spriteY + ty;

                            // A 5-element piece is an image index plus u, v, w, h; a 1-element
                            // piece draws its image from 0,0 with -1 as width and height. Other
                            // lengths and null images draw nothing.
                            if (piece.length == 5) {
                                short pk = piece[0];
                                short pu = piece[1];
                                short pv = piece[2];
                                short pw = piece[3];
                                short ph = piece[4];
                                if (d.images[pk] != null)
                                    SymmetryTables.drawTransformed(g, d.images[pk], pu, pv, pw, ph, ft, fx, fy, 3);
                            } else if (piece.length == 1) {
                                short pk = piece[0];
                                if (d.images[pk] != null)
                                    SymmetryTables.drawTransformed(g, d.images[pk], 0, 0, -1, -1, ft, fx, fy, 3);
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Assigns each field by reference, so image arrays and tables are shared, not duplicated; the
     * reading flag is not copied.
     */
    public final void copyFrom(AnimationData another) {
        data.name = another.name;
        data.kind = another.kind;
        data.offsetX = another.offsetX;
        data.offsetY = another.offsetY;
        data.boundsW = another.boundsW;
        data.boundsH = another.boundsH;
        data.anchorX = another.anchorX;
        data.anchorY = another.anchorY;
        data.duration = another.duration;
        data.images = another.images;
        data.keyframes = another.keyframes;
        data.imageNames = another.imageNames;
        data.timings = another.timings;
        data.frameParts = another.frameParts;
        data.header = another.header;
        data.rowData = another.rowData;
        data.pairs = another.pairs;
        data.sequenceData = another.sequenceData;
        data.dirty = another.dirty;
    }

    @Override
    protected final void readBody(DataInputStream dis) {
        // Created lazily because this runs inside the ResourceModel constructor, before any
        // constructor of this class could set data.
        if (data == null)
            data = new AnimationData(this);
        data.readFrom(dis);
        frameIndex = 0;
        loopCount = 0;
    }

    public final void setImage(Image img) {
        // Each call replaces the earlier image and places it 3 pixels above the draw position.
        this.image = img;
        this.drawOffsetX = 0;
        this.drawOffsetY = -3;
    }

    public final void setFlipped(boolean val) {
        // Writes data.reading, which stops advanceFrame while true; since the flag lives in
        // AnimationData, sprites sharing it pause too.
        this.data.reading = val;
    }

    public final void setImages(Image[] img) {
        // Replaces the table that pieces index into, for every sprite sharing this AnimationData.
        data.images = img;
    }

    @Override
    public final int getEndMarker() {
        // Checked by load after the body when markers are enabled.
        return 0x41454E44;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 让精灵动画 前进一个 Frame Advance current frame index of Animated Sprite Model
     */
    public final void advanceFrame() {
        // Each call is one tick; the current frame lasts pairs[frame][1] * header[animation][0]
        // ticks, so 3 and 2 give 6 calls before frameIndex moves on, wrapping to 0 after the last
        // frame.
        if (!data.dirty && !data.reading) {
            try {
                if (!isLoopFinished()) {
                    tickCounter++;

                    byte fidx = data.rowData[animationIndex][(frameIndex + 0)];
                    if (tickCounter >= data.pairs[fidx][1] * data.header[animationIndex][0]) {
                        frameIndex = (frameIndex + 1) % data.rowData[animationIndex].length;

                        // The loop is counted on reaching the last frame, not on wrapping: with 4
                        // frames, the step from index 2 to 3 adds one.
                        if (frameIndex == data.rowData[animationIndex].length - 1)
                            loopCount++;

                        tickCounter = 0;
                    }
                }
            } catch (Exception ignored) {
                // A bad table index resets to the first animation's first frame; tickCounter and
                // loopCount keep their values.
                animationIndex = 0;
                frameIndex = 0;
            }
        }
    }

    /**
     * True once the loop limit is reached, or when the last frame shows and its tick budget is one
     * tick from running out, e.g. from tickCounter 5 on a 6-tick frame; with the 255 limit this
     * still reports true on the last frame.
     */
    public final boolean isAnimationEnd() {
        if (isLoopFinished())
            return true;

        byte fidx = data.rowData[animationIndex][(frameIndex + 0)];
        if (tickCounter >= data.pairs[fidx][1] * data.header[animationIndex][0] - 1)
            return frameIndex >= data.rowData[animationIndex].length - 1;
        else
            return false;
    }
}

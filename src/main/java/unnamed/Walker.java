package unnamed;

import java.util.Vector;

/**
 * A character on the map: its animation, pixel and tile position, the waypoints it walks, the
 * walker that follows it, and the name, title and icon drawn over it. MapScreen moves it with
 * keys (move), updates it every tick (reset) and draws it (render).
 */
public final class Walker extends MapSprite {
    public AnimatedSprite sprite;
    public String name;
    public int tileX;
    public int tileY;
    /** Tile the walker was placed on; idle wandering stays within wanderRadius of it. */
    public int homeTileX;
    public int homeTileY;
    public int wanderRadius;
    public int idleAction = 0;
    public int lookAction = 3;
    /** Facing taken when the walker is placed: 2 left, 6 right. */
    public int idleFacing = 2;
    /** Direction held by a key or the pad: -1 none, 0 up, 2 left, 4 down, 6 right. */
    public byte inputDir = -1;
    /** Position the last move(dir, true) would reach. */
    public int probeX;
    public int probeY;
    /** Screen position of the last render. */
    public int drawX;
    public int drawY;
    /** Pending waypoints, pixel centres {x, y}, walked first to last. */
    public Vector path = new Vector();
    /** A passive walker is drawn but cannot be reached or tapped. */
    public boolean passive;
    /** A recording follower walks its leader's trail; otherwise it is set straight behind it. */
    public boolean recording;
    public Walker follower;
    /** Told transform(0, point) when the player reaches it or a map point. */
    public Transformer handler;
    private int walkAction = 1;
    private int speedX = 4;
    private int speedY = 4;
    private int nameColor = 0xffffff;
    private int nameOutline = -1;
    private boolean nameVisible = true;
    private boolean titleVisible = true;
    private String title;
    private int titleColor;
    private AnimatedSprite icon;
    /** Turning points walked since the last clearPathNodes, pixel {x, y}. */
    private Vector pathNodes = new Vector();
    private byte lastDir = -1;
    private boolean moving;
    /** Battle: the slot the walker stands on (set by setPosition) and where moveTo sends it. */
    public int homeX;
    public int homeY;
    private int targetX;
    private int targetY;
    private int drawOffsetX;
    private int drawOffsetY;
    private static final int BATTLE_STEP = 20;

    public Walker(String name, AnimatedSprite sprite) {
        this.name = name;
        this.sprite = sprite;
        visible = true;
    }

    public final void setListener(Transformer handler) {
        this.handler = handler;
    }

    /** -1 keeps the current animation while walking. */
    public final void setWalkAction(int action) {
        walkAction = action;
    }

    public final void setWaiting() {
        moving = false;
        playAction(idleAction);
    }

    public final void setSpeed(int x, int y) {
        speedX = x;
        speedY = y;
    }

    /** outlineRgb below 0 draws the name without an outline. */
    public final void setNameAndOffsets(String name, int rgb, int outlineRgb) {
        this.name = name;
        nameColor = rgb;
        nameOutline = outlineRgb;
    }

    public final void setTitle(String title, int rgb) {
        this.title = title;
        titleColor = rgb;
    }

    public final void setNameVisible(boolean visible) {
        nameVisible = visible;
    }

    public final void setTitleVisible(boolean visible) {
        titleVisible = visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Animation drawn over the head (null for none). */
    public final void setIcon(AnimatedSprite icon) {
        this.icon = icon;
    }

    /** 2 faces left (the drawn side), 6 right (mirrored); up and down keep the side. */
    public final void setFacing(int dir) {
        if (dir == 2) {
            sprite.facing = 0;
        } else if (dir == 6) {
            sprite.facing = 2;
        }
    }

    /** Plays animation number action; one the sprite does not have is ignored. */
    public final void playAction(int action) {
        if (action >= 0 && (sprite.data.dirty || action < sprite.data.header.length)) {
            sprite.setAnimation(action);
        }
    }

    public final void setFollower(Walker follower) {
        this.follower = follower;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        tileX = x >> 4;
        tileY = y >> 4;
        homeX = x;
        homeY = y;
        targetX = x;
        targetY = y;
    }

    /** Battle: update() moves the walker there by up to BATTLE_STEP pixels per axis a frame. */
    public final void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
        homeX = x;
        homeY = y;
    }

    /** Battle: per-frame update, moving toward the moveTo target and advancing the animation. */
    public final void update() {
        posX += Math.max(-BATTLE_STEP, Math.min(BATTLE_STEP, targetX - posX));
        posY += Math.max(-BATTLE_STEP, Math.min(BATTLE_STEP, targetY - posY));
        sprite.advanceFrame();
    }

    /** Battle: added to the position when drawn with drawAt. */
    public final void setDrawOffset(int x, int y) {
        drawOffsetX = x;
        drawOffsetY = y;
    }

    /** Faces right (mirrored) when flipped, else left. */
    public final void setFlipped(boolean flipped) {
        sprite.facing = flipped ? 2 : 0;
    }

    /** Places the walker on the centre of a tile, which also becomes its home. */
    public final void setTile(int column, int row) {
        setPosition((column << 4) + 8, (row << 4) + 8);
        homeTileX = column;
        homeTileY = row;
        setFacing(idleFacing);
    }

    public final void startMoving(byte dir) {
        inputDir = dir;
    }

    public final void stopMoving() {
        inputDir = -1;
        path.removeAllElements();
    }

    public final void addWaypoint(int[] point) {
        path.addElement(point);
    }

    /** Replaces the pending waypoints with the given pixel points. */
    public final void setPath(int[][] points) {
        path.removeAllElements();
        for (int i = 0; i < points.length; i++) {
            path.addElement(new int[]{points[i][0], points[i][1]});
        }
    }

    public final Vector getPathNodes() {
        return pathNodes;
    }

    public final void clearPathNodes() {
        pathNodes = new Vector();
    }

    /** Tile of the next waypoint, or of the next key step, or the walker's own tile. */
    public final int getTargetTileX() {
        if (path.size() > 0) {
            return ((int[]) path.elementAt(0))[0] >> 4;
        }
        if (inputDir == 2) {
            return (posX - speedX) >> 4;
        }
        if (inputDir == 6) {
            return (posX + speedX) >> 4;
        }
        return tileX;
    }

    public final int getTargetTileY() {
        if (path.size() > 0) {
            return ((int[]) path.elementAt(0))[1] >> 4;
        }
        if (inputDir == 0) {
            return (posY - speedY) >> 4;
        }
        if (inputDir == 4) {
            return (posY + speedY) >> 4;
        }
        return tileY;
    }

    /**
     * One step in a direction. With probeOnly the walker stays put and only probeX/probeY are
     * set, so the map can test the place first.
     */
    public final void move(byte dir, boolean probeOnly) {
        int dx = 0;
        int dy = 0;
        switch (dir) {
            case 0:
                dy = -speedY;
                break;
            case 2:
                dx = -speedX;
                break;
            case 4:
                dy = speedY;
                break;
            case 6:
                dx = speedX;
                break;
            default:
                break;
        }
        probeX = posX + dx;
        probeY = posY + dy;
        if (!probeOnly) {
            step(dir, probeX, probeY);
        }
    }

    private void step(byte dir, int x, int y) {
        // a change of direction is a turning point the server needs to replay the walk
        if (dir != lastDir) {
            pathNodes.addElement(new int[]{posX, posY});
            lastDir = dir;
        }
        setFacing(dir);
        int oldTileX = tileX;
        int oldTileY = tileY;
        setPosition(x, y);
        moving = true;
        if (follower != null && (oldTileX != tileX || oldTileY != tileY)) {
            int[] behind = {(oldTileX << 4) + 8, (oldTileY << 4) + 8};
            if (follower.recording) {
                follower.addWaypoint(behind);
            } else {
                follower.setPosition(behind[0], behind[1]);
            }
        }
    }

    /**
     * Per-tick update: walks toward the next waypoint (x first, then y) unless a key direction
     * is held, switches between the walk and idle animations and advances the animations.
     */
    @Override
    public final void reset() {
        boolean walking = inputDir != -1;
        if (!walking && path.size() > 0) {
            int[] target = (int[]) path.elementAt(0);
            int dx = target[0] - posX;
            int dy = target[1] - posY;
            if (dx != 0) {
                step(dx < 0 ? (byte) 2 : (byte) 6, dx < 0 ? posX - Math.min(speedX, -dx) : posX + Math.min(speedX, dx), posY);
            } else if (dy != 0) {
                step(dy < 0 ? (byte) 0 : (byte) 4, posX, dy < 0 ? posY - Math.min(speedY, -dy) : posY + Math.min(speedY, dy));
            }
            if (posX == target[0] && posY == target[1]) {
                path.removeElementAt(0);
            }
            walking = true;
        }
        if (walking) {
            if (walkAction >= 0 && sprite.animationIndex != walkAction) {
                playAction(walkAction);
            }
        } else if (moving) {
            setWaiting();
        } else if (sprite.animationIndex == lookAction && lookAction != idleAction && sprite.isAnimationEnd()) {
            playAction(idleAction);
        }
        sprite.advanceFrame();
        if (icon != null) {
            icon.advanceFrame();
        }
    }

    @Override
    public final void render(Graphics g, int cameraX, int cameraY) {
        drawX = posX - cameraX;
        drawY = posY - cameraY;
        if (!visible) {
            return;
        }
        drawLabelled(g);
    }

    /** Battle: draws the walker whether visible or not, shifted by the draw offset. */
    public final void drawAt(Graphics g, int cameraX, int cameraY) {
        drawX = posX - cameraX + drawOffsetX;
        drawY = posY - cameraY + drawOffsetY;
        drawLabelled(g);
    }

    private void drawLabelled(Graphics g) {
        sprite.drawAt(g, drawX, drawY);
        // labels stack upward from the top of the figure
        int top = drawY - Math.abs(sprite.data.offsetY) - 2;
        if (nameVisible && name != null && !"".equals(name)) {
            SymmetryTables.drawWithNeighbors(g, name, drawX, top, 33, nameOutline, nameColor, null);
            top -= g.getFont().getHeight();
        }
        if (titleVisible && title != null && !"".equals(title)) {
            SymmetryTables.drawWithNeighbors(g, title, drawX, top, 33, 0, titleColor, null);
            top -= g.getFont().getHeight();
        }
        if (icon != null) {
            icon.drawAt(g, drawX, top);
        }
    }
}

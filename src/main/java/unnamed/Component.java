/*
 * Base widget of a styled UI tree. The children of each widget form a doubly linked list under it.
 * Style properties come from selector rules matched against the widget and its ancestors, and most
 * getters cache their value behind a bit in cacheFlags until invalidateStyles or resetCache clears
 * it. Layout works in passes: computeSize measures once per pass number, setBounds stores the box
 * and asks the layout strategy to arrange the children, and invalidateFrom forces the next
 * measure. Drawing goes through draw, which culls and clips, paints the background and border,
 * then the children. Click, change and focus scripts are byte blocks that runScript scans and
 * posts.
 */
package unnamed;

import java.util.Vector;

public class Component {

  // layout info
  private static final LayoutStrategy defaultLayout = new InlineLayout();
  /**
   * Shared fallback values returned by getDefaultProperty. The same instances serve every widget
   * that has no rule for the key, so a change to one of them affects all such widgets.
   */
  protected static final Insets defaultMargin = new Insets();

  protected static final Insets defaultBorder = new Insets();

  protected static final Insets defaultPadding = new Insets();


  protected static Dimension defaultMinSize = new Dimension();
  protected static final Size defaultGap = new Size();
  private static Point defaultSpan = new Point(1, 1);
  private static Extent defaultWeight = new Extent(0, 0);
  protected static final EdgeFlags defaultAlign = EdgeFlags.TOP_LEFT;
  protected static Dimension defaultMaxSize = new Dimension();
  protected static Dimension defaultSize = new Dimension();
  // rendering info
  private static EdgeFlags[] defaultBgAlign = {EdgeFlags.TOP_LEFT};
  /**
   * Fallbacks for background align and repeat when no rule sets them. Each is a one-entry list, so
   * the modulo in paintBackground always has a length of at least 1.
   */
  protected static BgRepeat[] defaultBgRepeat = {new BgRepeat()};

  /**
   * Global switch read by every cached getter. When it is off, each call looks the property up
   * again and the cache fields are ignored.
   */
  public static boolean useCache = true;

  // guards the upward propagation in fireScript
  private static int depth = 0;

  /**
   * Matched by member-name selector parts and by findByName, and returned for value id 0.
   */
  private String name;
  /**
   * Compared with selector suffixes in getProperty. setStyleClasses and setStyleClass both reset
   * the styles of the whole subtree.
   */
  private String[] styleClasses;
  /**
   * Ends of the child list. Both are null when there are no children and both point to the same
   * widget when there is exactly one.
   */
  private Component firstChild;
  private Component lastChild;
  /**
   * Centre of the margin box relative to x and y. setBounds sets it and findNeighbor uses it to
   * measure distances between widgets.
   */
  private int alignOffsetX;
  private int alignOffsetY;
  /**
   * This widget's own rule, from parseStyle or setStyle. setProperty edits it in place.
   */
  private PropertyNode styleRule;
  // one bit per style property whose value is cached in its field
  private long cacheFlags;
  /**
   * Cached style values. Each one is valid only while its bit in cacheFlags is set; with useCache
   * off they are neither read nor written.
   */
  private LayoutStrategy layout;
  private LayoutData layoutData;
  private Insets margin;
  private Insets border;
  private Insets padding;
  private Insets totalInsets;
  private Dimension minSize;
  private Dimension size;
  private Color color;
  private Color[] borderColors;
  private int borderStroke;
  private Image[] borderImage;
  private EdgeFlags[] borderAlign;
  private Color bgColor;
  private Image[] bgImage;
  private BgRepeat[] bgRepeat;
  private EdgeFlags[] bgAlign;
  private Color grayedColor;
  private Size gap;
  private Point span;
  private Extent weight;
  private EdgeFlags align;
  /**
   * Parsed value of the "flash" property, cached by readFlash.
   */
  private int flashLevel;
  /**
   * When set, draw shows this widget only while the owner is shown and active.
   */
  private Component owner;
  public Component parent;
  /**
   * Used by getFocusOwner when there is no parent.
   */
  public Component anchor;
  public Component prev;
  public Component next;
  public int x;
  public int y;
  public int width;
  public int height;

  /**
   * Index into MarkupReader.tagNames, used by type selectors, parseStyle and toString. The
   * no-argument constructor passes 0.
   */
  private int typeId = -1;
  public boolean visible = true;
  public boolean active = true;
  /**
   * Set by attribute 67. An unpinned widget draws only while the display has no current item.
   */
  private boolean pinned = true;

  /**
   * Script blocks decoded from attributes 29 to 32. A null block means no script of that kind.
   */
  private byte[] clickScript = null;
  private byte[] focusScript = null;
  private byte[] changeScript = null;

  /**
   * Set when a script changes and cleared by attachTo, so attachTo revisits only the subtrees that
   * changed. It starts true, so the first attachTo visits everything.
   */
  private boolean dirty = true;
  protected LinkedNodeList listeners = null;
  private DataNode context = null;
  /**
   * relayout and markUnlaidOut clear this flag and invalidateFrom sets it again. While it is true,
   * setBounds applies a new box even when nothing changed. invalidateFrom climbs only through
   * parents where it is false.
   */
  private boolean layoutValid = true;
  /**
   * Pass number of the last measurement. The value -1 makes the next computeSize measure again for
   * any pass.
   */
  private int lastLayoutPass = -1;
  /**
   * Rules from GameContext.getMatchingRules, fetched lazily by getProperty and dropped by
   * invalidateStyles.
   */
  private Vector styleRules = null;
  /**
   * Single object reused as the result of every computeSize call on this widget.
   */
  private Dimension scratchSize = null;

  public Component() {
    this(0);
  }

  public Component(int typeId) {
    this.typeId = typeId;
  }

  /**
   * A null list or null entry falls back to top-left alignment.
   */
  private static EdgeFlags alignOrDefault(int i, EdgeFlags[] aligns) {
    EdgeFlags entry = null;
    // An index past the end of the list also gets top-left, so the border code can ask for align
    // entries 0 to 7 from a shorter list.
    if (aligns != null && i < aligns.length) {
      entry = aligns[i];
    }

    return entry == null ? EdgeFlags.TOP_LEFT : entry;
  }

  /**
   * Recurses to the end of the sibling chain first, so the last sibling that contains the point
   * wins. This matches paint order, where later siblings draw over earlier ones.
   */
  private Component hitTestChild(Component widget, int dx, int dy) {
    Component widget2 = null;
    if (widget == null) {
      widget2 = null;
    } else {
      widget2 = hitTestChild(widget.next, dx, dy);
      if (widget2 == null) {
        widget2 = widget.hitTest(dx, dy);
      }

    }
    return widget2;
  }

  /**
   * Tiles image over the area at (srcX, srcY) of size srcWidth by srcHeight, with at most maxX
   * columns and maxY rows. Drawing is clipped to both the area and the current clip, and align
   * decides where the first tile sits.
   */
  private static void paintTiled(Graphics graphics, Image image, int srcX, int srcY, int srcWidth,
      int srcHeight, EdgeFlags align, int maxX, int maxY) {
    int offsetY;
    int stepY;
    int clipX = graphics.getClipX();
    int clipRight = clipX + graphics.getClipWidth();
    int clipY = graphics.getClipY();
    int clipBottom = clipY + graphics.getClipHeight();
    // The area is intersected with the current clip. For a clip spanning 0 to 100 and an area
    // spanning 80 to 140, tiles are clipped to 80 to 100.
    int right = srcX + srcWidth;
    int bottom = srcY + srcHeight;
    int visibleX = srcX;
    if (srcX < clipX) {
      visibleX = clipX;
    }

    int visibleY = srcY;
    if (srcY < clipY) {
      visibleY = clipY;
    }

    if (right > clipRight) {
      right = clipRight;
    }

    if (bottom > clipBottom) {
      bottom = clipBottom;
    }

    // The clip is narrowed to the intersection of the area and the current clip, then restored to
    // the saved clip after tiling.
    graphics.setClip(visibleX, visibleY, right - visibleX, bottom - visibleY);
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    // Tile counts are the whole number of images that fit in the area, capped by maxX or maxY; a
    // cap of Integer.MAX_VALUE means no cap.
    int countX = Math.min(maxX, FixedPoint.toInt(FixedPoint.ceil(FixedPoint.divide(srcWidth, imageWidth))));
    int countY = Math.min(maxY, FixedPoint.toInt(FixedPoint.ceil(FixedPoint.divide(srcHeight, imageHeight))));
    if (align.isVerticalStretch()) {
      // Stretch alignment centres the tiles: with area 100, image 30 and 3 tiles the offset is
      // (100 - 90) / 2 = 5.
      offsetY = (srcHeight - (imageHeight * countY)) / 2;
      stepY = 1;
    } else if (align.isRight()) {
      // This branch starts at the far edge and steps backwards, so tiles are laid from the end of
      // the area toward its start.
      offsetY = srcHeight - imageHeight;
      stepY = -1;
    } else {
      offsetY = 0;
      stepY = 1;
    }

    int offsetX = 0;
    int stepX = 0;
    // Horizontal placement follows the same three choices as the vertical one: centred for
    // stretch, started at the far end with a step of -1, or started at the near edge.
    if (align.isHorizontalStretch()) {
      offsetX = (srcWidth - (imageWidth * countX)) / 2;
      stepX = 1;
    } else if (align.isBottom()) {
      offsetX = srcWidth - imageWidth;
      stepX = -1;
    } else {
      offsetX = 0;
      stepX = 1;
    }

    for (int col = 0; col < countX; ++col) {
      for (int row = 0; row < countY; ++row) {
        // Tiles that fall outside the narrowed clip are still drawn, but leave no visible pixels.
        graphics.drawImage(image, (col * imageWidth * stepX) + srcX + offsetX, (row * imageHeight * stepY) + srcY + offsetY, 0);
      }
    }

    // Restores the clip saved on entry, so the caller sees the clip it passed in.
    graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
  }

  /**
   * Decodes data into the slot for kind, then marks this widget and its ancestors dirty so the
   * next attachTo registers it.
   */
  private void setScript(String data, byte kind) {
    byte[] script = Parser.decodeBytes(data);
    switch (kind) {
      case 10:
        clickScript = script;
        break;
      case 11:
        changeScript = script;
        break;
      case 12:
        focusScript = script;
    }

    Component w = this;

    // Marks this widget and its ancestors dirty, stopping at the first ancestor that was already
    // dirty, because its own ancestors were marked then.
    do {
      w.dirty = true;
      if (w.parent == null) {
        break;
      }
      w = w.parent;
    }
    while (!w.dirty);

  }

  private boolean hasCacheFlag(long flag) {
    // With useCache off every getter reads the style again and no flag counts as set.
    return !useCache ? false : (cacheFlags & flag) == flag;
  }

  static DataNode contextOf(Component component) {
    return component.context;
  }

  /**
   * Reads "flash" once per cache reset. A missing value gives 0, which means no flashing, and a
   * value that is not a number makes parseInt throw.
   */
  private int readFlash() {
    if (!hasCacheFlag(2097152L)) {
      String value = (String) getProperty("flash", false);
      if (value != null) {
        flashLevel = Integer.parseInt(value);
      } else {
        flashLevel = 0;
      }

      cacheFlags |= 2097152L;
    }

    return flashLevel;
  }

  /**
   * Removes widget from the list without clearing its parent, calling hooks or invalidating.
   * insertAfter and prependChild relink the widget right after calling this.
   */
  private void unlinkChild(Component widget) {
    if (firstChild == widget) {
      firstChild = widget.next;
    }

    if (lastChild == widget) {
      lastChild = widget.prev;
    }

    if (widget.prev != null) {
      widget.prev.next = widget.next;
    }

    if (widget.next != null) {
      widget.next.prev = widget.prev;
      widget.next = null;
    }

    widget.prev = null;
  }

  public boolean isShown() {
    // A widget with no parent counts as not shown even when visible.
    return !visible ? visible : (parent != null ? parent.isShown() : false);
  }

  public final boolean isVisible() {
    return visible;
  }

  public boolean isRootEnabled() {
    // In this base class the chain ends in false at the root, so a true answer needs an override
    // somewhere along the path.
    return parent != null ? parent.isRootEnabled() : false;
  }

  public final boolean hasListeners() {
    return listeners != null && !listeners.isEmpty();
  }

  public boolean isEffectivelyEnabled() {
    // The root's answer is used for the whole chain.
    return parent != null ? parent.isEffectivelyEnabled() : isRootEnabled();
  }

  public final boolean isDirty() {
    return dirty;
  }

  public final DataNode getContext() {
    return context;
  }

  /**
   * The cached getters all work this way: the property is looked up once, kept in its field and
   * its bit set in cacheFlags, so later calls skip the rule scan until the cache is reset.
   */
  public final Dimension getMinSize() {
    Dimension result;
    if (!useCache) {
      result = (Dimension) getProperty("min-size", false);
    } else {
      if (!hasCacheFlag(64L)) {
        minSize = (Dimension) getProperty("min-size", false);
        cacheFlags = 64L | cacheFlags;
      }

      result = minSize;
    }


    return result;
  }

  public final Dimension getSize() {
    Dimension result;
    if (useCache) {
      if (!hasCacheFlag(8388608L)) {
        size = (Dimension) getProperty("size", false);
        cacheFlags = 8388608L | cacheFlags;
      }

      result = size;
    } else {
      result = (Dimension) getProperty("size", false);
    }

    return result;
  }

  /**
   * Adds margin, border and padding side by side; a top margin of 2, top border of 1 and top
   * padding of 3 give a total top of 6. The cached total is a new Insets object that is kept until
   * the next reset.
   */
  public final Insets getTotalInsets() {
    Insets total;
    if (useCache) {
      if (!hasCacheFlag(32L)) {
        Insets marginInsets = getMargin();
        Insets borderInsets = getBorder();
        Insets paddingInsets = getPadding();
        totalInsets = new Insets();
        totalInsets.top = marginInsets.top + borderInsets.top + paddingInsets.top;
        totalInsets.left = marginInsets.left + borderInsets.left + paddingInsets.left;
        totalInsets.bottom = marginInsets.bottom + borderInsets.bottom + paddingInsets.bottom;
        totalInsets.right = marginInsets.right + borderInsets.right + paddingInsets.right;
        cacheFlags |= 32L;
      }

      total = totalInsets;
    } else {
      Insets marginInsets = getMargin();
      Insets borderInsets = getBorder();
      Insets paddingInsets = getPadding();
      total = new Insets();
      total.top = marginInsets.top + borderInsets.top + paddingInsets.top;
      total.left = marginInsets.left + borderInsets.left + paddingInsets.left;
      total.bottom = marginInsets.bottom + borderInsets.bottom + paddingInsets.bottom;
      total.right = marginInsets.right + borderInsets.right + paddingInsets.right;
    }

    return total;
  }

  public final Color getColor() {
    Color result;
    if (!useCache) {
      // Passing true lets color inherit from ancestors when no rule matches here. The final
      // fallback is Color.BLACK, so the result is never null unless a subclass changes the
      // defaults.
      result = (Color) getProperty("color", true);
    } else {
      if (!hasCacheFlag(128L)) {
        Object property = getProperty("color", true);
        if (property != null) {
          color = (Color) property;
        } else {
          color = null;
        }

        cacheFlags |= 128L;
      }

      result = color;
    }

    return result;
  }

  /**
   * bg-color has no built-in default, so null means paintBackground does no fill.
   */
  public Color getBgColor() {
    Color result = null;
    if (!useCache) {
      result = (Color) getProperty("bg-color", false);
    } else {
      if (!hasCacheFlag(4096L)) {
        Object property = getProperty("bg-color", false);
        if (property != null) {
          bgColor = (Color) property;
        } else {
          bgColor = null;
        }

        cacheFlags = 4096L | cacheFlags;
      }

      result = bgColor;
    }

    return result;
  }

  /**
   * There is no default here either, so null means paintBackground draws no image layers.
   */
  public Image[] getBgImages() {
    Image[] result = null;
    if (!useCache) {
      result = (Image[]) getProperty("bg-image", false);
    } else {
      if (!hasCacheFlag(8192L)) {
        Object property = getProperty("bg-image", false);
        if (property != null) {
          bgImage = (Image[]) property;
        } else {
          bgImage = null;
        }

        cacheFlags |= 8192L;
      }

      result = bgImage;
    }

    return result;
  }

  /**
   * Inherited like color, but with no built-in default, so the result can be null.
   */
  public final Color getGrayedColor() {
    Color result = null;
    if (!useCache) {
      result = (Color) getProperty("grayed-color", true);
    } else {
      if (!hasCacheFlag(65536L)) {
        Object property = getProperty("grayed-color", true);
        if (property != null) {
          grayedColor = (Color) property;
        } else {
          grayedColor = null;
        }

        cacheFlags = 65536L | cacheFlags;
      }

      result = grayedColor;
    }

    return result;
  }

  public final Point getSpan() {
    Point result;
    if (!useCache) {
      result = (Point) getProperty("span", false);
    } else {
      if (!hasCacheFlag(262144L)) {
        span = (Point) getProperty("span", false);
        cacheFlags |= 262144L;
      }

      result = span;
    }

    return result;
  }

  public final Extent getWeight() {
    Extent result;
    if (!useCache) {
      result = (Extent) getProperty("weight", false);
    } else {
      if (!hasCacheFlag(524288L)) {
        weight = (Extent) getProperty("weight", false);
        cacheFlags = 524288L | cacheFlags;
      }

      result = weight;
    }

    return result;
  }

  public ViewStack getWindow() {
    // The base root returns null, so a window is found only when the root is a subclass that
    // supplies one.
    return parent != null ? parent.getWindow() : null;
  }

  public boolean isInteractive() {
    return false;
  }

  public boolean canFocus() {
    return false;
  }

  public boolean hasFocusInTree() {
    // Climbs until a widget that can take focus is found; the root's own canFocus result is
    // returned otherwise.
    return !canFocus() && parent != null ? parent.hasFocusInTree() : canFocus();
  }

  public FocusManager getFocusOwner() {
    // A root with an anchor asks the anchor, so detached popups still find a focus manager.
    return parent != null ? parent.getFocusOwner() : (anchor != null ? anchor.getFocusOwner() : null);
  }

  protected final Dimension getScratchSize() {
    if (scratchSize == null) {
      scratchSize = new Dimension(this);
    }

    // The chain link is cleared each time so no stale link is carried over from an earlier layout.
    scratchSize.next = null;
    return scratchSize;
  }

  /**
   * Unlinks this widget from its parent's list and clears its parent link. It then invalidates the
   * old parent, runs onChildRemoved on the parent and onDetach here, in that order. Without a
   * parent it does nothing.
   */
  public void detach() {
    if (parent != null) {
      if (parent.firstChild == this) {
        parent.firstChild = next;
      }

      if (parent.lastChild == this) {
        parent.lastChild = prev;
      }

      if (prev != null) {
        prev.next = next;
      }

      if (next != null) {
        next.prev = prev;
        next = null;
      }

      prev = null;
      Component oldParent = parent;
      parent = null;
      // The parent link is already cleared when the old parent is invalidated, so the climb starts
      // at the old parent and not at this widget.
      oldParent.invalidateFrom(oldParent);
      oldParent.onChildRemoved(this);
      onDetach();
    }
  }

  /**
   * Removes this widget, then every descendant, from its data context's listeners. The context
   * field itself is kept.
   */
  public void resetSelf() {
    if (context != null) {
      context.removeListener(this);
    }

    resetChildren();
  }

  public final void resetChildren() {
    Component component = firstChild;

    while (component != null) {
      component.resetSelf();
      component = component.next;
    }

  }

  public final boolean isLayoutValid() {
    return layoutValid;
  }

  /**
   * layout-data has no built-in default, so null means no layout data.
   */
  public LayoutData getLayoutData() {
    LayoutData result = null;
    if (!useCache) {
      result = (LayoutData) getProperty("layout-data", false);
    } else {
      if (!hasCacheFlag(2L)) {
        layoutData = (LayoutData) getProperty("layout-data", false);
        cacheFlags |= 2L;
      }

      result = layoutData;
    }

    return result;
  }

  /**
   * Fallback values for keys that have a built-in default. Any other key, such as bg-color,
   * border-color or border-image, gives null. Subclasses can override this to add their own
   * defaults.
   */
  protected Object getDefaultProperty(String key) {
    return "layout".equals(key) ? defaultLayout : ("margin".equals(key) ? defaultMargin : ("border".equals(key) ? defaultBorder : ("padding".equals(key) ? defaultPadding : ("min-size".equals(key) ? defaultMinSize : ("gap".equals(key) ? defaultGap : ("span"
        .equals(key) ? defaultSpan : ("weight".equals(key) ? defaultWeight : ("align".equals(key) ? defaultAlign : ("color"
        .equals(key) ? Color.BLACK : ("max-size".equals(key) ? defaultMaxSize : ("size".equals(key) ? defaultSize : null)))))))))));
  }

  /**
   * Scans the matched rules in order and returns the value from the first rule whose selector
   * parts all match and which contains the key. When none does, fallback asks the ancestors, and
   * the built-in default comes last.
   */
  protected Object getProperty(String property, boolean fallback) {
    // The matching rule list is fetched once and kept until invalidateStyles clears it.
    if (styleRules == null) {
      styleRules = GameContext.getMatchingRules(this);
    }

    Vector rules = styleRules;
    if (rules != null) {
      for (int index = 0; index < rules.size(); ++index) {

        PropertyNode rule = (PropertyNode) rules.elementAt(index);
        // The owner part is tested against this widget itself. Each ref.parent is a further
        // selector part, tested against an ancestor above the node that matched the previous part.
        MemberReference ref = rule.getOwner();
        Component node = this;

        // every selector part must match this widget or, past the first part, an ancestor
        for (; ref != null; ref = ref.parent) {

          // False only for the rule owner part, so only that part is pinned to the starting widget
          // instead of searching up the parent chain.
          boolean nodeChanged = ref != rule.getOwner();
          if (nodeChanged) {
            node = node.parent;
          }

          while (true) {
            if (node != null) {
              // A part matches when its class name equals the tag of the widget's type id, its
              // member name equals the widget name, its suffix is one of the widget's style
              // classes and every argument passes matchesStyle; each test is skipped when the part
              // lacks it.
              if ((!ref.hasClassName() || ref.getClassName().equals(MarkupReader.tagNames[node.typeId]) || ref
                  .getClassName().equals(MarkupReader.tagNames[node.getTypeId()])) && (!ref.hasMemberName() || ref
                  .getMemberName().equals(node.name))) {
                boolean suffixMatched = true;
                if (ref.hasSuffix()) {
                  suffixMatched = false;
                  if (node.styleClasses != null) {
                    for (int i1 = node.styleClasses.length - 1; i1 >= 0; --i1) {
                      if (ref.getSuffix().equals(node.styleClasses[i1])) {
                        suffixMatched = true;
                        break;
                      }
                    }
                  }
                }

                if (suffixMatched) {
                  if (!ref.hasArguments()) {
                    break;
                  }

                  String[] args = ref.getArguments();

                  int i0;
                  // Counts down while matchesStyle accepts; reaching -1 means every argument
                  // passed. In this base class matchesStyle is always false, so a part with
                  // arguments matches only subclasses that accept them.
                  for (i0 = args.length - 1; i0 >= 0 && node.matchesStyle(args[i0]); --i0) {
                  }

                  if (i0 == -1) {
                    break;
                  }
                }
              }

              // On a mismatch, non-owner parts retry on the parent; the owner part fails at once
              // by setting node to null.
              if (nodeChanged) {
                node = node.parent;
                continue;
              }

              node = null;
              continue;
            }

            node = null;
            break;
          }

          // A null node means this part found no match, so the rule is dropped and ref stays
          // non-null.
          if (node == null) {
            break;
          }
        }

        // Only a rule whose selector matched to its last part gets here. A matched rule without
        // the key lets the loop go on to the next rule.
        if ((ref == null)) {
          LinkedEntry entry = rule.findProp(property);
          if (entry != null) {
            Object value = entry.getValue();
            // A property present in the rule with a null value falls back to the built-in default,
            // not to the parent or later rules.
            return value != null ? value : getDefaultProperty(property);
          }
        }
      }
    }

    // Only inherited properties such as color and grayed-color pass true here, so they are looked
    // up on ancestors before the built-in default is used.
    if (fallback && parent != null) {
      Object value = parent.getProperty(property, fallback);
      if (value != null) {
        return value;
      }
    }

    return getDefaultProperty(property);
  }

  public Component getChildAt(int index) {
    return null;
  }

  public Component hitTest(int dx, int dy) {
    // Only the box inside the margin is tested, so a point on the margin misses. dx and dy are in
    // the parent's coordinates.
    Insets insets = getMargin();
    return hitTestIn(dx, dy, x + insets.left, y + insets.top, width - insets.left - insets.right, height - insets.top - insets.bottom);
  }

  public final Component hitTestIn(int dx, int dy, int leftMargin, int topMargin, int innerWidth, int innerHeight) {
    Component result;
    if (visible && dx >= leftMargin && dy >= topMargin && dx < leftMargin + innerWidth && dy < topMargin + innerHeight) {
      // Subtracting x and y turns the point into this widget's coordinates for its children. A
      // hidden widget therefore hides its whole subtree from hits.
      result = hitTestChild(firstChild, dx - x, dy - y);
      if (result == null) {
        result = this;
      }
    } else {
      result = null;
    }

    return result;
  }

  /**
   * Searches outward from this widget for a neighbour of widget. It tests this widget, then its
   * children (first to last when descend is true, otherwise last to first), then its following or
   * preceding siblings, and finally climbs to the parent. candidate carries the best match so far
   * through the recursion and is returned when nothing better turns up.
   */
  public final Component findNeighbor(Component widget, Component other, Component candidate, boolean descend,
      EdgeFlags edgeFlags, boolean checkScale, boolean descendChildren, boolean ascendParent) {
    boolean shown = isShown();
    Component result;
    // A focusable candidate is compared with the best so far, measured from the align centre of
    // other in the direction given by edgeFlags.
    if (checkScale && widget != this && !canFocus() && isInteractive() && shown) {
      // Without a reference widget or direction the first candidate found is taken.
      if (other == null || edgeFlags == null) {
        return this;
      }

      boolean closer = false;
      if (other != null && edgeFlags != null) {
        int originX = other.getAbsoluteX() + other.alignOffsetX;
        int originY = other.getAbsoluteY() + other.alignOffsetY;
        // With other centred at (50, 50) and this widget centred at (50, 80), dx is 0 and dy is
        // 30. With right in edgeFlags and no candidate yet, dy > 0 accepts this widget.
        int dx = getAbsoluteX() + alignOffsetX - originX;
        int dy = getAbsoluteY() + alignOffsetY - originY;
        if (candidate == null) {
          if (edgeFlags.isLeft() || edgeFlags.isRight()) {
            // With no candidate yet, any widget on the correct side along the main axis is
            // accepted.
            closer = dy != 0 && (edgeFlags.isRight() && dy > 0 || edgeFlags.isLeft() && dy < 0);
          } else {
            closer = dx != 0 && (edgeFlags.isBottom() && dx > 0 || edgeFlags.isTop() && dx < 0);
          }
        } else {
          int candidateDx = candidate.getAbsoluteX() + candidate.alignOffsetX - originX;
          int candidateDy = candidate.getAbsoluteY() + candidate.alignOffsetY - originY;
          if (edgeFlags.isLeft() || edgeFlags.isRight()) {
            // A new candidate must be no farther on each axis and strictly closer in total
            // distance.
            closer = Math.abs(dy) <= Math.abs(candidateDy) && dy != 0 && (edgeFlags.isRight() && dy > 0 || edgeFlags
                .isLeft() && dy < 0) && Math.abs(dx) <= Math.abs(candidateDx) && (Math.abs(dx) + Math.abs(dy) < Math
                .abs(candidateDx) + Math.abs(candidateDy));
          } else {
            closer = Math.abs(dx) <= Math.abs(candidateDx) && dx != 0 && (edgeFlags.isBottom() && dx > 0 || edgeFlags
                .isTop() && dx < 0) && Math.abs(dy) <= Math.abs(candidateDy) && (Math.abs(dx) + Math.abs(dy) < Math
                .abs(candidateDx) + Math.abs(candidateDy));
          }
        }
      }

      result = closer ? this : candidate;
    } else if (descendChildren && shown) {
      Component child = null;
      if (descend) {
        child = firstChild;
      } else {
        child = lastChild;
      }

      if (child != null) {
        // Children are searched with ascendParent off, because this call already handles the climb
        // to the parent.
        result = child.findNeighbor(widget, other, candidate, descend, edgeFlags, true, true, false);
        if ((other == null || edgeFlags == null) && result != null) {
          return result;
        }
      } else {
        result = candidate;
      }
    } else {
      result = candidate;
    }

    // Siblings and the parent are searched only when this widget is not widget itself.
    if (widget != this) {
      Component sibling = null;
      if (descend) {
        sibling = next;
      } else {
        sibling = prev;
      }

      if (sibling != null) {
        result = sibling.findNeighbor(widget, other, result, descend, edgeFlags, true, true, false);
        if ((other == null || edgeFlags == null) && result != null) {
          return result;
        }
      }

      // The parent is searched with descendChildren off so this subtree is not visited again.
      if (ascendParent && parent != null && shown) {
        result = parent.findNeighbor(widget, other, result, descend, edgeFlags, true, false, true);
      }
    }

    return result;
  }

  public Component insertChild(Component child, Component anchor, boolean before) {
    // An anchor that is not a child of this widget makes the call do nothing.
    if (anchor == null || anchor.parent == this) {
      // The child leaves its old parent before linking, so detach does not undo the new links.
      if (child.parent != null) {
        child.detach();
      }

      if (lastChild == null) {
        firstChild = child;
        lastChild = child;
      } else {
        Component target = null;
        // A null anchor appends after the last child.
        if (anchor == null) {
          target = lastChild;
          before = true;
        } else {
          target = anchor;
        }

        // With before true the child goes right after target; with false it goes right in front of
        // target. The append case therefore sets before to true.
        if (before) {
          Component following = target.next;
          target.next = child;
          child.prev = target;
          child.next = following;
          if (following != null) {
            following.prev = child;
          } else {
            lastChild = child;
          }
        } else {
          Component preceding = target.prev;
          target.prev = child;
          child.prev = preceding;
          child.next = target;
          if (preceding != null) {
            preceding.next = child;
          } else {
            firstChild = child;
          }
        }
      }

      // The parent link is set before the invalidation and the hooks, so onChildAttached and
      // onParentSet see the finished links.
      child.parent = this;
      invalidateFrom(this);
      onChildAttached(child);
      child.onParentSet(this);
    }

    // Returns the parent rather than the child, so calls can be chained on the parent.
    return this;
  }

  public void setBounds(int newX, int newY, int newWidth, int newHeight) {
    // Bounds are applied when layout is not running or the box changed, and the align offsets
    // always track the centre of the margin box.
    if (layoutValid || x != newX || y != newY || width != newWidth || height != newHeight) {
      x = newX;
      y = newY;
      width = newWidth;
      height = newHeight;
      Insets insets = getMargin();
      // For width 100 and left and right margins 10 each the offset is (100 - 20) / 2 + 10 = 50.
      alignOffsetX = (width - insets.left - insets.right) / 2 + insets.left;
      alignOffsetY = (height - insets.top - insets.bottom) / 2 + insets.top;

      // relayout runs only when the box was applied, so passing the same bounds again during
      // layout does not arrange the children a second time.
      relayout();
    }
  }

  public final void addListener(int listenerId, String[] strings, String text) {
    MessageNode msgNode;
    if (listeners == null) {
      listeners = new LinkedNodeList();
    } else if (hasListeners()) {
      // A listener with the same id is replaced, so there is at most one per id.
      for (msgNode = (MessageNode) listeners.getHead(); msgNode != null; msgNode = msgNode.next) {
        if (msgNode.messageId == listenerId) {
          listeners.remove(msgNode);
          break;
        }
      }
    }

    // The new listener always goes to the end of the list, so replacing an id moves that listener
    // to the back.
    listeners.append(new MessageNode(this, listenerId, strings, text));
  }

  /**
   * Decides whether to draw from the owner, visible, active and pinned states, and skips widgets
   * fully outside the clip. It then paints the box and the children in this widget's coordinates
   * and restores the translation and the clip.
   */
  public void draw(Graphics graphics) {
    boolean ownerShown = false;
    if (owner != null) {
      Component owner = this.owner;
      if (owner.isShown() && owner.active) {
        // Even a shown and active owner hides this widget while the owner is unpinned and the
        // display has a current item.
        ownerCheck : {
          if (!owner.pinned) {
            ViewStack window = GameContext.getDisplay();
            if (window.getCurrentItem() != null) {
              ownerShown = false;
              break ownerCheck;
            }
          }

          ownerShown = true;
        }
      } else {
        ownerShown = false;
      }
    } else {
      ownerShown = true;
    }

    if (ownerShown && visible && active) {
      // Widgets that are not pinned are drawn only while the view stack has no current item.
      if (pinned || GameContext.getDisplay().getCurrentItem() == null) {
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        // Only a widget with a positive size is culled or clipped to its own box. A widget of zero
        // size still paints its children.
        if (width > 0 && height > 0) {
          // A widget with a positive size is skipped when it lies fully outside the clip.
          if (clipX + clipWidth <= x || clipX >= x + width) {
            return;
          }

          if (clipY + clipHeight <= y || clipY >= y + height) {
            return;
          }
        }

        // From here on, the box, insets and children are drawn relative to this widget's top-left
        // corner. With a flash level of 3, cycles 0 to 7 show the widget and cycles 8 to 15 hide
        // it.
        graphics.translate(x, y);
        // A positive flash level hides the widget on every other period of 2^level scheduler
        // cycles.
        if (readFlash() <= 0 || ((TaskScheduler.secondary.cycleCount >> readFlash()) & 1) != 1) {
          if (width > 0 && height > 0) {
            graphics.clipRect(0, 0, width, height);
          }

          paintBox(graphics);
          // Children are clipped to the content box inside margin, border and padding.
          Insets insets = getTotalInsets();
          graphics.clipRect(insets.left, insets.top, width - insets.left - insets.right,
              height - insets.top - insets.bottom);
          paintChildren(graphics);
        }

        graphics.translate(-x, -y);
        // Restores the clip read at the start, which undoes both clipRect calls.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    }
  }

  public final void setStyle(PropertyNode node) {
    styleRule = node;
    // A new own rule drops the matched rules and cached values of the whole subtree, because
    // descendants match selectors against ancestors and inherit values from them.
    invalidateStyles(true);
  }

  public final void setContext(DataNode context) {
    this.context = context;
  }

  public void attachTo(FocusManager focusManager, boolean force) {
    // Only dirty subtrees are revisited unless force is set; dirty is cleared after all children
    // have been attached.
    if (force || dirty) {
      register : {
        if (clickScript == null && focusScript == null && changeScript == null) {
          break register;
        }

        // Widgets with scripts register only with the given manager or when no manager owns them.
        if (getFocusOwner() == focusManager || getFocusOwner() == null) {
          // The widget is queued on the manager that is passed in. Its children are still visited
          // whether or not it registered.
          focusManager.addPending(this);
        }
      }

      Component child = firstChild;

      while (true) {
        while (child != null) {
          child.attachTo(focusManager, force);
          child = child.next;
        }

        dirty = false;
        return;
      }
    }
  }

  /**
   * With an own rule, the entry is replaced in it and only this widget's cache is reset. Without
   * one, "key:value" is parsed into a new rule, and setStyle then resets the whole subtree.
   */
  public final void setProperty(String key, String value) {
    if (styleRule != null) {
      styleRule.replaceProp(new LinkedEntry(key, value));
      invalidateStyles(false);
    } else {
      parseStyle(key + ":" + value);
    }

  }

  protected void onChildRemoved(Component widget) {
  }

  public final void insertAfter(Component after, Component before) {
    // Moves after directly behind before; nothing happens when either is not a child or it is
    // already in place.
    if (after != null && before != null && after.parent == this && before.parent == this && before.next != after) {
      unlinkChild(after);
      Component following = before.next;
      before.next = after;
      after.prev = before;
      after.next = following;
      if (following != null) {
        following.prev = after;
      } else {
        lastChild = after;
      }

      invalidateFrom(this);
    }
  }

  /**
   * Calls onNextChanged when propagateToParent is true and onPrevChanged otherwise, first on this
   * widget and then on every descendant, depth first in child order.
   */
  protected void propagateChange(Component where, boolean propagateToParent) {
    if (propagateToParent) {
      onNextChanged(where);
    } else {
      onPrevChanged(where);
    }

    Component itr = firstChild;

    while (itr != null) {
      itr.propagateChange(where, propagateToParent);
      itr = itr.next;
    }

  }

  public void setVisible(boolean visible) {
    this.visible = visible;
    invalidateFrom(this);
  }

  public final void setStyleClasses(String[] classNames) {
    styleClasses = classNames;
    invalidateStyles(true);
  }

  /**
   * Kinds 10, 11 and 12 select the click, change and focus scripts, as in setScript. Any other
   * kind gives false.
   */
  public final boolean hasScript(byte type) {
    boolean result;
    switch (type) {
      case 10:
        result = clickScript != null;
        break;
      case 11:
        result = changeScript != null;
        break;
      case 12:
        result = focusScript != null;
        break;
      default:
        result = false;
    }

    return result;
  }

  /**
   * The base widget never handles a script itself; it only forwards to its parent.
   */
  public boolean fireScript(byte kind, int scriptId) {
    boolean handled;
    // The widget itself counts 1, so the ninth ancestor sees a depth of 10 and stops there instead
    // of calling its own parent.
    ++depth;
    // Bubbling is limited to 10 levels by the static depth counter, which is reset once the event
    // is handled or the chain ends.
    if (parent != null && depth < 10) {
      handled = parent.fireScript(kind, scriptId);
      if (handled) {
        depth = 0;
      }
    } else {
      handled = false;
      depth = 0;
    }

    return handled;
  }

  public boolean handleEventAt(byte event, int x, int y) {
    // Bubbles the event up to the root. The base root returns false.
    return parent != null ? parent.handleEventAt(event, x, y) : false;
  }

  public boolean handleAction(byte action, String value, DataNode context, NodeIterator iter) {
    return false;
  }

  public final boolean hasEventFlag(int id, byte type) {
    boolean matches;
    switch (type) {
      case 10:
        // True only when every bit of id is set in the script's leading flag word, for example
        // mask 0b0110 and id 0b0100 give true.
        matches = (FixedGrid.readInt(clickScript, 0) & id) == id;
        break;
      case 11:
        matches = (FixedGrid.readInt(changeScript, 0) & id) == id;
        break;
      case 12:
        matches = (FixedGrid.readInt(focusScript, 0) & id) == id;
        break;
      default:
        matches = false;
    }

    return matches;
  }

  public boolean setOption(int type, Object value) {
    return false;
  }

  /**
   * Handles the attributes every widget shares and returns false for any other, so subclasses such
   * as BitmapLabel can fall back to it for attributes they do not know.
   */
  public boolean applyAttribute(int attr, String value) {
    boolean handled = true;
    switch (attr) {
      case 0:
        name = value;
        break;
      case 1:
        // The class list names the style classes that ".cls" selectors match.
        setStyleClasses(Parser.parseRule(value));
        break;
      case 3:
        parseStyle(value);
        break;
      case 27:
        // A missing or empty value means visible.
        if (value != null && !"".equals(value)) {
          setVisible(TileMap.parseBoolean(value));
        } else {
          setVisible(true);
        }
        break;
      case 29:
      // Both attributes set the click script.
      case 30:
        setScript(value, (byte) 10);
        break;
      case 31:
        setScript(value, (byte) 12);
        break;
      case 32:
        setScript(value, (byte) 11);
        break;
      case 67:
        pinned = TileMap.parseBoolean(value);
        break;
      default:
        handled = false;
    }

    return handled;
  }

  public boolean applyBinaryAttribute(int attr, byte[] value) {
    return false;
  }

  public final void invalidate() {
    invalidateFrom(this);
  }

  protected final void markUnlaidOut() {
    layoutValid = false;
  }

  public void onLoad() {
  }

  public boolean hasPendingWork() {
    return false;
  }

  /**
   * Validates every listener when the widget has a data context, then resets the layout pass.
   * Returns whether anything ran.
   */
  public final boolean fireListeners() {
    boolean fired = false;
    if (context != null && hasListeners()) {
      for (MessageNode node = (MessageNode) listeners.getHead(); node != null; node = node.next) {
        node.validate();
      }

      invalidateFrom(this);
      fired = true;
    } else {
      fired = false;
    }

    return fired;
  }

  protected void onDetach() {
  }

  public int getTypeId() {
    return typeId;
  }

  public Component appendChild(Component widget) {
    // The last child is the anchor and before is true, which links the new child after it. With no
    // children the anchor is null and the new child becomes the only one.
    return this.insertChild(widget, lastChild, true);
  }

  /**
   * Draws the children first to last, so later siblings paint over earlier ones. BitmapLabel
   * overrides this to draw its text instead.
   */
  protected void paintChildren(Graphics graphics) {
    Component child = firstChild;

    while (child != null) {
      child.draw(graphics);
      child = child.next;
    }

  }

  // also walks the following siblings and their subtrees
  public void transferListeners(DataNode target) {
    if (context != null) {
      // The widget leaves its old context, and joins target only when it has listeners. The
      // context field is left unchanged.
      context.removeListener(this);
      if (hasListeners()) {
        target.addListener(this);
      }
    }

    if (next != null) {
      next.transferListeners(target);
    }

    if (firstChild != null) {
      firstChild.transferListeners(target);
    }
  }

  public final void setName(String name) {
    this.name = name;
  }

  /**
   * Drops the matched rule list so the next getProperty matches again, and resets the layout pass.
   * With subtree true the same happens to every descendant.
   */
  public void invalidateStyles(boolean subtree) {
    styleRules = null;
    if (subtree) {
      Component child = firstChild;

      while (child != null) {
        child.invalidateStyles(subtree);
        child = child.next;
      }
    }

    // When the whole subtree is reset here, the recursive calls already cleared the children's
    // caches, so only this widget's own flags are cleared.
    resetCache(!subtree);
    invalidateFrom(this);
  }

  public boolean canHandle(byte type) {
    return false;
  }

  public boolean runScript(byte event, int scriptId) {
    boolean found = false;
    // The first 4 bytes of each script hold a bit mask of the ids it contains, checked before
    // scanning the records.
    if (hasEventFlag(scriptId, event)) {
      byte[] script = null;
      switch (event) {
        case 10:
          script = clickScript;
          break;
        case 11:
          script = changeScript;
          break;
        case 12:
          script = focusScript;
      }

      // after the 4-byte flag word: records of id, 2-byte length and source text
      if (script != null && script.length > 4) {
        for (int i = 4; i < script.length;) {
          int id = FixedGrid.readInt(script, i);
          i += 4;
          int length = 0;
          if (script != null && script.length >= 2) {
            // The length is read big-endian, so the bytes 0x01 0x02 give 258.
            length = (short) ((short) (0 + ((script[i] & 255) << 8)) + (script[i + 1] & 255));
          }

          i += 2;
          // The text is decoded with the platform's default charset.
          String text = new String(script, i, length);
          // Only the first record with a matching id is posted, with this widget passed to
          // createMessage. The scan stops there.
          if (id == scriptId) {
            GameContext.post(GameContext.createMessage(text, this));
            found = true;
            break;
          }

          i += length;
        }
      }
    }

    return found;
  }

  public boolean onKey(int key) {
    return false;
  }

  /**
   * The default is the shared InlineLayout, so computeSize takes its strategy-free branch only
   * when a subclass default returns null.
   */
  public LayoutStrategy getLayout() {
    LayoutStrategy result = null;
    if (!useCache) {
      result = (LayoutStrategy) getProperty("layout", false);
    } else {
      if (!hasCacheFlag(1L)) {
        layout = (LayoutStrategy) getProperty("layout", false);
        cacheFlags |= 1L;
      }

      result = layout;
    }

    return result;
  }

  public Object getValueFor(int id) {
    Object value = null;
    // Id 47 returns the current focus of the owning manager, or null without one.
    if (id == 0) {
      // Id 0 gives the name and id 39 gives the data context. Any other id apart from 47 gives
      // null.
      value = name;
    } else if (39 == id) {
      value = context;
    } else if (47 == id) {
      FocusManager manager = getFocusOwner();
      if (manager != null) {
        return manager.getFocus();
      }
    }
    else {
      value = null;
    }

    return value;
  }

  /**
   * Deep-copies this widget and its subtree as plain Component instances. The own rule is copied,
   * but the style class array is shared with the original. Scripts, owner, pinned, bounds and
   * subclass state are not copied.
   */
  public Component cloneFor(DataNode context) {
    Component copy = new Component(typeId);
    copy.name = name;
    copy.visible = visible;
    if (styleRule != null) {
      copy.setStyle(styleRule.copy());
    }

    copy.setStyleClasses(styleClasses);
    if (this.context != null) {
      // The copy takes the given context only when this widget had a context.
      copy.context = context;
      if (hasListeners()) {
        MessageNode node = (MessageNode) listeners.getHead();
        copy.listeners = new LinkedNodeList();

        // Listeners are copied one for one, with the same id, options and template, and bound to
        // the copy.
        for (int i = 0; i < listeners.getSize(); ++i) {
          copy.listeners.append(new MessageNode(copy, node.messageId, node.options, node.template));
          node = node.next;
        }
      }

      // The copy registers with the new context whether or not it has listeners.
      context.addListener(copy);
    }

    for (Component itr = firstChild; itr != null; itr = itr.next) {
      Component childCopy = itr.cloneFor(context);
      copy.appendChild(childCopy);
    }

    return copy;
  }

  public void paintBox(Graphics graphics) {
    paintBackground(graphics);
    paintBorder(graphics);
  }

  public final void setStyleClass(String styleClass) {
    styleClasses = new String[]{styleClass};

    invalidateStyles(true);
  }

  public final void prependChild(Component widget) {
    // The widget is moved only when it is already a child and not already first; firstChild cannot
    // be null here.
    if (widget != null && widget.parent == this && firstChild != widget) {
      unlinkChild(widget);
      firstChild.prev = widget;
      widget.next = firstChild;
      firstChild = widget;
      invalidateFrom(this);
    }
  }

  /**
   * Clears every cache bit so each getter reads the rules again. The cache fields keep their old
   * objects until then.
   */
  public void resetCache(boolean subtree) {
    cacheFlags = 0L;
    if (subtree) {
      for (Component itr = firstChild; itr != null; itr = itr.next) {
        itr.resetCache(subtree);
      }
    }

  }

  public Insets getMargin() {
    Insets result = null;
    if (!useCache) {
      result = (Insets) getProperty("margin", false);
    } else {
      if (!hasCacheFlag(4L)) {
        margin = (Insets) getProperty("margin", false);
        cacheFlags |= 4L;
      }

      result = margin;
    }

    return result;
  }

  public Dimension computeSize(int pass) {
    // The returned Dimension is reused on every call, so callers must copy it before the next
    // measurement.
    Dimension result = getScratchSize();
    // The measurement is kept per pass; a second call with the same pass returns the scratch size
    // unchanged.
    if (isLayoutStale(pass)) {
      LayoutStrategy strategy = getLayout();
      if (strategy == null) {
        Insets insets = getTotalInsets();
        Dimension minSize = getMinSize();
        // Without a layout the size is the insets plus min-size. Left and right insets of 4 each
        // around a minimum width of 20 give 28.
        result.width = insets.left + minSize.width + insets.right;
        result.height = insets.top + minSize.height + insets.bottom;
      } else {
        strategy.measure(this, pass, result);
      }

      lastLayoutPass = pass;
    }

    return result;
  }

  /**
   * Fills the box inside margin and border with bg-color, then tiles each background image layer
   * over that same box, padding included.
   */
  public final void paintBackground(Graphics graphics) {
    Insets marginInsets = getMargin();
    Insets borderInsets = getBorder();
    int x = marginInsets.left + borderInsets.left;
    int y = marginInsets.top + borderInsets.top;
    int width = getWidth() - marginInsets.left - borderInsets.left - borderInsets.right - marginInsets.right;
    int height = getHeight() - marginInsets.top - borderInsets.top - borderInsets.bottom - marginInsets.bottom;
    Color background = getBgColor();
    if (background != null) {
      graphics.setColor(background.getValue());
      graphics.fillRect(x, y, width, height);
    }

    Image[] images = getBgImages();
    if (images != null) {
      EdgeFlags[] aligns;
      if (!useCache) {
        Object property = getProperty("bg-align", false);
        if (property != null) {
          aligns = (EdgeFlags[]) property;
        } else {
          aligns = defaultBgAlign;
        }
      } else {
        if (!hasCacheFlag(32768L)) {
          Object property = getProperty("bg-align", false);
          if (property != null) {
            bgAlign = (EdgeFlags[]) property;
          } else {
            bgAlign = defaultBgAlign;
          }

          cacheFlags = 32768L | cacheFlags;
        }

        aligns = bgAlign;
      }

      BgRepeat[] repeats;
      if (!useCache) {
        Object property = getProperty("bg-repeat", false);
        if (property != null) {
          repeats = (BgRepeat[]) property;
        } else {
          repeats = defaultBgRepeat;
        }
      } else {
        if (!hasCacheFlag(16384L)) {
          Object property = getProperty("bg-repeat", false);
          if (property != null) {
            bgRepeat = (BgRepeat[]) property;
          } else {
            bgRepeat = defaultBgRepeat;
          }

          cacheFlags |= 16384L;
        }

        repeats = bgRepeat;
      }

      // Background layers repeat their shorter lists by modulo, so 3 images with 1 align use that
      // align for all three.
      int count = Math.max(images.length, Math.max(aligns.length, repeats.length));

      for (int i = 0; i < count; ++i) {
        // A repeat width of 2 limits the layer to 2 columns. A value of 0 or less leaves the
        // number of columns unlimited, and the height works the same way for rows.
        BgRepeat repeat = repeats[i % repeats.length];
        paintTiled(graphics, images[i % images.length], x, y, width, height, aligns[i % aligns.length],
            repeat.width > 0 ? repeat.width : 2147483647, repeat.height > 0 ? repeat.height : 2147483647);
      }
    }

  }

  /**
   * Takes over the source's whole child list without calling the attach hooks; the source is left
   * empty.
   */
  public final void adoptChildren(Component source) {
    // A null source leaves everything unchanged.
    if (source != null) {
      for (Component itr = source.firstChild; itr != null; itr = itr.next) {
        itr.parent = this;
      }

      firstChild = source.firstChild;
      lastChild = source.lastChild;
      source.firstChild = null;
      source.lastChild = null;
      // The source resets its own layout pass. This widget then resets the styles of its new
      // subtree, because rule matching and inherited values depend on ancestors.
      source.invalidateFrom(source);
      invalidateStyles(true);
    }
  }

  public boolean matchesStyle(String styleClass) {
    // Selector parts with arguments never match in this base class.
    return false;
  }

  public Insets getBorder() {
    Insets result = null;
    if (!useCache) {
      result = (Insets) getProperty("border", false);
    } else {
      if (!hasCacheFlag(8L)) {
        border = (Insets) getProperty("border", false);
        cacheFlags |= 8L;
      }

      result = border;
    }

    return result;
  }

  /**
   * Draws the border inside the margin. Solid edges come first, from border-color entries 0 to 3
   * (top, right, bottom, left), which must therefore hold four entries; border images are drawn
   * over them.
   */
  public final void paintBorder(Graphics graphics) {
    Insets marginInsets = getMargin();

    int x = marginInsets.left;
    int y = marginInsets.top;
    int width = getWidth() - marginInsets.left - marginInsets.right;
    int height = getHeight() - marginInsets.top - marginInsets.bottom;
    // A width or height of zero skips all border drawing, solid edges and images alike.
    if (width != 0 && height != 0) {
      Color[] colors;
      if (!useCache) {
        colors = (Color[]) getProperty("border-color", false);
      } else {
        if (!hasCacheFlag(256L)) {
          Object property = getProperty("border-color", false);
          if (property != null) {
            borderColors = (Color[]) property;
          } else {
            borderColors = null;
          }

          cacheFlags |= 256L;
        }

        colors = borderColors;
      }

      if (colors != null) {
        Insets borderInsets = getBorder();
        // The stroke is applied only for borders whose four widths add up to 4 or less.
        if (borderInsets.top + borderInsets.right + borderInsets.bottom + borderInsets.left <= 4) {
          int stroke = 0;
          if (!useCache) {
            Object property = getProperty("border-stroke", false);
            if (property != null) {
              stroke = ((Integer) property).intValue();
            }

          } else {
            if (!hasCacheFlag(512L)) {
              Object property = getProperty("border-stroke", false);
              if (property != null) {
                borderStroke = ((Integer) property).intValue();
              } else {
                borderStroke = 0;
              }

              cacheFlags |= 512L;
            }

            stroke = borderStroke;
          }

          graphics.setStrokeStyle(stroke);
        }

        if (colors[0] != null) {
          graphics.setColor(colors[0].getValue());
          // A width of exactly 1 is drawn as a line; wider edges are filled.
          if (borderInsets.top == 1) {
            // Each edge covers one corner and leaves the next to its neighbour: top owns top-left,
            // right owns top-right, bottom owns bottom-right and left owns bottom-left, so no
            // corner is painted twice.
            graphics.drawLine(x, y, x + width - borderInsets.right - 1, y);
          } else if (borderInsets.top != 0) {
            graphics.fillRect(x, y, width - borderInsets.right, borderInsets.top);
          }
        }

        if (colors[1] != null) {
          graphics.setColor(colors[1].getValue());
          if (borderInsets.right == 1) {
            graphics.drawLine(x + width - 1, y, x + width - 1, y + height - borderInsets.bottom - 1);
          } else if (borderInsets.right != 0) {
            graphics.fillRect(x + width - borderInsets.right, y, borderInsets.right, height - borderInsets.bottom);
          }
        }

        if (colors[2] != null) {
          graphics.setColor(colors[2].getValue());
          if (borderInsets.bottom == 1) {
            graphics.drawLine(borderInsets.left + x, y + height - 1, x + width - 1, y + height - 1);
          } else if (borderInsets.bottom != 0) {
            graphics.fillRect(borderInsets.left + x, y + height - borderInsets.bottom, width - borderInsets.left, borderInsets.bottom);
          }
        }

        if (colors[3] != null) {
          graphics.setColor(colors[3].getValue());
          if (borderInsets.left == 1) {
            graphics.drawLine(x, borderInsets.top + y, x, y + height - 1);
          } else if (borderInsets.left != 0) {
            graphics.fillRect(x, borderInsets.top + y, borderInsets.left, height - borderInsets.top);
          }
        }

      }

      Image[] borderImages;
      if (!useCache) {
        borderImages = (Image[]) getProperty("border-image", false);
      } else {
        if (!hasCacheFlag(1024L)) {
          Object property = getProperty("border-image", false);
          if (property != null) {
            borderImage = (Image[]) property;
          } else {
            borderImage = null;
          }

          cacheFlags |= 1024L;
        }

        borderImages = borderImage;
      }

      if (borderImages != null) {
        Insets border = getBorder();
        EdgeFlags[] aligns;
        if (!useCache) {
          aligns = (EdgeFlags[]) getProperty("border-align", false);
        } else {
          if (!hasCacheFlag(2048L)) {
            Object property = getProperty("border-align", false);
            if (property != null) {
              borderAlign = (EdgeFlags[]) property;
            } else {
              borderAlign = null;
            }

            cacheFlags |= 2048L;
          }

          aligns = borderAlign;
        }

        // 16 images: each edge has a centre piece with fillers on both sides; otherwise 8 pieces clockwise from the top
        if (borderImages.length >= 16) {
          // Top edge: piece 0 is centred, with 15 filling to its left and 1 to its right. The
          // fillers are drawn only when the centre piece exists.
          if (borderImages[0] != null) {
            if (borderImages[15] != null) {
              // Each filler gets half of the edge length left after the centre piece, for example
              // (100 - 20) >> 1 = 40 on each side of a 20 pixel centre.
              paintTiled(graphics, borderImages[15], x + border.left, y,
                  (width - border.left - border.right - (borderImages[0].getWidth())) >> 1, border.top, alignOrDefault(0, aligns), 2147483647, 2147483647);
            }

            if (borderImages[1] != null) {
              // The right filler starts where the centre ends. With an inner width of 100 and a
              // centre 20 wide, it starts (100 + 20) >> 1 = 60 pixels past the left border.
              paintTiled(graphics, borderImages[1],
                  x + ((width - border.left - border.right + (borderImages[0].getWidth())) >> 1) + border.left,
                  y, ((width - border.left - border.right - (borderImages[0].getWidth())) >> 1), border.top,
                  alignOrDefault(0, aligns), 2147483647, 2147483647);
            }

            paintTiled(graphics, borderImages[0],
                x + ((width - border.left - border.right - (borderImages[0].getWidth())) >> 1)
                    + border.left,
                y, borderImages[0].getWidth(), border.top, alignOrDefault(0, aligns), 2147483647, 2147483647);
          }

          // Right edge: piece 4 is centred vertically, with 3 above it and 5 below it.
          if (borderImages[4] != null) {
            if (borderImages[3] != null) {
              paintTiled(graphics, borderImages[3], x + width - border.right, y + border.top, border.right,
                  (height - border.top - border.bottom - (borderImages[4].getHeight())) >> 1,
                  alignOrDefault(2, aligns), 2147483647, 2147483647);
            }

            if (borderImages[5] != null) {
              paintTiled(graphics, borderImages[5], x + width - border.right,
                  ((height - border.top - border.bottom + (borderImages[4].getHeight())) >> 1) + y
                      + border.top, border.right,
                  (height - border.top - border.bottom - (borderImages[4].getHeight())) >> 1,
                  alignOrDefault(2, aligns), 2147483647, 2147483647);
            }

            paintTiled(graphics, borderImages[4], x + width - border.right,
                ((height - border.top - border.bottom - (borderImages[4].getHeight())) >> 1) + y + border.top,
                border.right, (borderImages[4].getHeight()), alignOrDefault(2, aligns), 2147483647, 2147483647);
          }

          // Bottom edge: piece 8 is centred, with 9 on its left and 7 on its right.
          if (borderImages[8] != null) {
            if (borderImages[9] != null) {
              paintTiled(graphics, borderImages[9], x + border.left, y + height - border.bottom,
                  (width - border.left - border.right - (borderImages[8].getWidth())) >> 1, border.bottom, alignOrDefault(4, aligns), 2147483647, 2147483647);
            }

            if (borderImages[7] != null) {
              paintTiled(graphics, borderImages[7],
                  ((width - border.left - border.right + (borderImages[8].getWidth())) >> 1)
                      + x + border.left,
                  y + height - border.bottom,
                  (width - border.left - border.right - (borderImages[8].getWidth())) >> 1,
                  border.bottom, alignOrDefault(4, aligns), 2147483647, 2147483647);
            }

            paintTiled(graphics, borderImages[8],
                ((width - border.left - border.right - (borderImages[8].getWidth())) >> 1)
                    + x + border.left,
                y + height - border.bottom, borderImages[8].getWidth(), border.bottom,
                alignOrDefault(4, aligns), 2147483647, 2147483647);
          }

          // Left edge: piece 12 is centred vertically, with 13 above it and 11 below it.
          if (borderImages[12] != null) {
            if (borderImages[13] != null) {
              paintTiled(graphics, borderImages[13], x, y + border.top, border.left,
                  (height - border.top - border.bottom - (borderImages[12].getHeight())) >> 1,
                  alignOrDefault(6, aligns), 2147483647, 2147483647);
            }

            if (borderImages[11] != null) {
              paintTiled(graphics, borderImages[11], x,
                  ((height - border.top - border.bottom + (borderImages[12].getHeight())) >> 1) + y
                      + border.top, border.left,
                  (height - border.top - border.bottom - (borderImages[12].getHeight())) >> 1,
                  alignOrDefault(6, aligns), 2147483647, 2147483647);
            }

            paintTiled(graphics, borderImages[12], x,
                ((height - border.top - border.bottom - (borderImages[12].getHeight())) >> 1) + y + border.top,
                border.left, (borderImages[12].getHeight()), alignOrDefault(6, aligns), 2147483647, 2147483647);
          }

          // Corner pieces 2, 6, 10 and 14 fill the top-right, bottom-right, bottom-left and
          // top-left corners, with align entries 1, 3, 5 and 7.
          if (borderImages[2] != null) {
            paintTiled(graphics, borderImages[2], x + width - border.right, y, border.right, border.top,
                alignOrDefault(1, aligns), 2147483647, 2147483647);
          }

          if (borderImages[6] != null) {
            paintTiled(graphics, borderImages[6], x + width - border.right, y + height - border.bottom,
                border.right, border.bottom, alignOrDefault(3, aligns), 2147483647, 2147483647);
          }

          if (borderImages[10] != null) {
            paintTiled(graphics, borderImages[10], x, y + height - border.bottom, border.left, border.bottom,
                alignOrDefault(5, aligns), 2147483647, 2147483647);
          }

          if (borderImages[14] != null) {
            paintTiled(graphics, borderImages[14], x, y, border.left, border.top, alignOrDefault(7, aligns), 2147483647, 2147483647);
          }
        } else {
          // Piece i uses align entry i: 0 is the top edge, 1 the top-right corner, 2 the right
          // edge, 3 bottom-right, 4 the bottom edge, 5 bottom-left, 6 the left edge and 7
          // top-left. The list must then hold at least 8 entries.
          if (borderImages[0] != null) {
            paintTiled(graphics, borderImages[0], x + border.left, y, width - border.left - border.right,
                border.top, alignOrDefault(0, aligns), 2147483647, 2147483647);
          }

          if (borderImages[1] != null) {
            paintTiled(graphics, borderImages[1], x + width - border.right, y, border.right, border.top,
                alignOrDefault(1, aligns), 2147483647, 2147483647);
          }

          if (borderImages[2] != null) {
            paintTiled(graphics, borderImages[2], x + width - border.right, y + border.top, border.right,
                height - border.top - border.bottom, alignOrDefault(2, aligns), 2147483647, 2147483647);
          }

          if (borderImages[3] != null) {
            paintTiled(graphics, borderImages[3], x + width - border.right, y + height - border.bottom,
                border.right, border.bottom, alignOrDefault(3, aligns), 2147483647, 2147483647);
          }

          if (borderImages[4] != null) {
            paintTiled(graphics, borderImages[4], x + border.left, y + height - border.bottom,
                width - border.left - border.right, border.bottom, alignOrDefault(4, aligns), 2147483647, 2147483647);
          }

          if (borderImages[5] != null) {
            paintTiled(graphics, borderImages[5], x, y + height - border.bottom, border.left, border.bottom,
                alignOrDefault(5, aligns), 2147483647, 2147483647);
          }

          if (borderImages[6] != null) {
            paintTiled(graphics, borderImages[6], x, y + border.top, border.left,
                height - border.top - border.bottom, alignOrDefault(6, aligns), 2147483647, 2147483647);
          }

          if (borderImages[7] != null) {
            paintTiled(graphics, borderImages[7], x, y, border.left, border.top, alignOrDefault(7, aligns), 2147483647, 2147483647);
          }
        }
      }
    }
  }

  public final void parseStyle(String styleStr) {
    PropertyNode[] rules = Parser.parseRules(MarkupReader.tagNames[typeId], styleStr);
    // Only the first parsed rule becomes this widget's style; the rest are ignored.
    if (rules.length > 0) {
      setStyle(rules[0]);
    }
  }

  /**
   * Resets the layout pass so the next computeSize measures again, and passes the call up only
   * while the parent is mid-layout.
   */
  protected void invalidateFrom(Component widget) {
    lastLayoutPass = -1;
    // Setting this true again lets setBounds apply the next box even when it has not changed.
    layoutValid = true;
    if (parent != null && !parent.layoutValid) {
      parent.invalidateFrom(widget);
    }

  }

  protected final boolean isLayoutStale(int pass) {
    return lastLayoutPass != pass;
  }

  public Insets getPadding() {
    Insets result = null;
    if (!useCache) {
      result = (Insets) getProperty("padding", false);
    } else {
      if (!hasCacheFlag(16L)) {
        padding = (Insets) getProperty("padding", false);
        cacheFlags |= 16L;
      }

      result = padding;
    }

    return result;
  }

  /**
   * Searches this widget first, then each child's subtree in order, and returns the first match. A
   * null name never matches.
   */
  public Component findByName(String name) {
    Component found;
    if (this.name == null || !this.name.equals(name)) {
      Component itr = firstChild;

      while (itr != null) {
        found = itr.findByName(name);
        if (found != null) {
          return found;
        }

        itr = itr.next;
      }

      found = null;
    } else {
      found = this;
    }

    return found;
  }

  public final boolean isDescendantOf(Component widget) {
    boolean result;
    // Checks strict ancestors only; a widget is not its own descendant.
    for (Component itr = this; itr.parent != null; itr = itr.parent) {
      if (itr.parent == widget) {
        result = true;
        return result;
      }
    }

    result = false;
    return result;
  }

  public EdgeFlags getAlign() {
    EdgeFlags result = null;
    if (!useCache) {
      result = (EdgeFlags) getProperty("align", false);
    } else {
      if (!hasCacheFlag(1048576L)) {
        align = (EdgeFlags) getProperty("align", false);
        cacheFlags |= 1048576L;
      }

      result = align;
    }

    return result;
  }

  protected void onParentSet(Component parent) {
  }

  /**
   * Validates every listener whose options include name, resetting the layout pass for each one.
   * Returns true when any listener matched.
   */
  public final boolean fireNamedListener(String name) {
    boolean fired = false;
    if (context != null && hasListeners()) {
      for (MessageNode node = (MessageNode) listeners.getHead();node != null; node = node.next) {
        if (node.hasOption(name)) {
          node.validate();
          invalidateFrom(this);
          fired = true;
        }
      }
    } else {
      fired = false;
    }

    return fired;
  }

  public Size getGap() {
    Size result = null;
    if (!useCache) {
      result = (Size) getProperty("gap", false);
    } else {
      if (!hasCacheFlag(131072L)) {
        gap = (Size) getProperty("gap", false);
        cacheFlags |= 131072L;
      }

      result = gap;
    }

    return result;
  }

  protected void onChildAttached(Component widget) {
  }

  public int getAbsoluteX() {
    // Adds x up the parent chain. A widget at x 5 inside a widget at x 10 under a root at x 0 sits
    // at 15.
    return (parent != null ? parent.getAbsoluteX() : 0) + x;
  }

  protected void onPrevChanged(Component widget) {
  }

  public int getAbsoluteY() {
    return (parent != null ? parent.getAbsoluteY() : 0) + y;
  }

  protected void onNextChanged(Component nextChanged) {
  }

  /**
   * Unlinks every child without invalidating each one, calling onChildRemoved here and onDetach on
   * the child each time. It then resets this widget's layout pass once.
   */
  public void removeAll() {
    if (firstChild != null) {
      FocusManager focusManager = getFocusOwner();
      Component focused = focusManager != null ? focusManager.getFocus() : null;

      // The next link is saved first because each child's links are cleared during the loop.
      for (Component itr = firstChild, nextItr = null; itr != null; itr = nextItr) {
        nextItr = itr.next;
        itr.parent = null;
        itr.prev = null;
        itr.next = null;
        // Focus is cleared when the focused widget is one of the removed children.
        if (itr == focused) {
          focusManager.setFocus(null);
        }

        onChildRemoved(itr);
        itr.onDetach();
      }

      firstChild = null;
      lastChild = null;
      invalidateFrom(this);
    }

  }

  public final void setOwner(Component widget) {
    owner = widget;
  }

  public void relayout() {
    // Layout is marked as running before arrange, so invalidateFrom calls from children during
    // arrange climb up to this widget. invalidateFrom later sets the flag back.
    layoutValid = false;
    LayoutStrategy strategy = getLayout();
    if (strategy != null) {
      strategy.arrange(this);
    }

  }

  public final int getKind() {
    return typeId;
  }

  public final String getName() {
    return name;
  }

  public final String[] getStyleClasses() {
    return styleClasses;
  }

  public String[] getExtraStyles() {
    return null;
  }

  public final Component getFirstChild() {
    return firstChild;
  }

  public final Component getLastChild() {
    return lastChild;
  }

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public final int getContentWidth() {
    Insets insets = getTotalInsets();
    // Width minus horizontal margin, border and padding. The result is negative for a box narrower
    // than its insets, and getContentHeight works the same way for height.
    return width - insets.left - insets.right;
  }

  public final int getContentHeight() {
    Insets insets = getTotalInsets();
    return height - insets.top - insets.bottom;
  }

  public final PropertyNode getStyle() {
    return styleRule;
  }

  @Override
  public String toString() {
    return MarkupReader.tagNames[typeId] + "@" + hashCode();
  }
}

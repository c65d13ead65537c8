/*
 * Converts markup and style-sheet text into objects. createNode maps tag ids to widget classes,
 * parseRules builds selector chains holding raw declarations, and parseValue turns one
 * declaration's text into a typed value chosen by its key. Value parsing is built on split, which
 * drops empty pieces, and parseCall, which breaks "name(args)" apart; parseAlign, parseColor,
 * parseLayout and parseLayoutData sit on top of them. decodeBytes packs a key-shortcut string into
 * a big-endian byte record. All methods are static and keep no state.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Turns markup tags into widgets and style-sheet text into rules and property values. Values are
 * written as in the style sheets: colors "#RRGGBB", insets "top right bottom left", sizes "w h",
 * alignments like "top-left" or "center", images "url(name.png)", layouts like
 * "inlinelayout(false,fill)", layout data like "bld(north)" or "sld(center,-1,-1,0,0)" and bitmap
 * fonts "paten(sheet.png,0123456789)".
 */
public final class Parser {

    /**
     * A name's index i gives the key bit 1<<i, so "up" is 1, "fire" is 16 and "*", at index 21, is
     * 1<<21.
     */
    private static final String[] KEY_NAMES = {"up", "down", "left", "right", "fire", "softleft", "softright",
            "delete", "back", "pencil", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "#", "*"};

    /**
     * ALIGN_NAMES and ALIGN_VALUES are parallel, because parseAlign returns the value at the index
     * of the matching name, so both must keep the same length and order.
     */
    private static final String[] ALIGN_NAMES = {"top-left", "top", "top-right", "right", "bottom-right", "bottom",
            "bottom-left", "left", "fill", "center", "center-top", "center-fill", "center-right", "center-bottom",
            "center-left"};

    private static final EdgeFlags[] ALIGN_VALUES = {EdgeFlags.TOP_LEFT, EdgeFlags.TOP, EdgeFlags.TOP_RIGHT,
            EdgeFlags.RIGHT, EdgeFlags.BOTTOM_RIGHT, EdgeFlags.BOTTOM, EdgeFlags.BOTTOM_LEFT, EdgeFlags.LEFT,
            EdgeFlags.FILL, EdgeFlags.CENTER, EdgeFlags.CENTER_TOP, EdgeFlags.CENTER_FILL, EdgeFlags.CENTER_RIGHT,
            EdgeFlags.CENTER_BOTTOM, EdgeFlags.CENTER_LEFT};

    /**
     * The index is the transform code, so "rot90" gives 5 and "mirror" gives 2.
     */
    private static final String[] TRANSFORM_NAMES = {"none", "mirror_rot180", "mirror", "rot180", "mirror_rot270",
            "rot90", "rot270", "mirror_rot90"};

    public Parser() {
    }

    /**
     * Creates the widget for a tag id (index in MarkupReader.tagNames); tags that are parts of
     * another widget, or have no widget, give a plain Component of that type.
     */
    public static Component createNode(int tag) {
        // Ids not listed, such as 0, 1 or 4, fall to the default and give a Component of that tag.
        switch (tag) {
            case 2:
                return new LayoutElement((byte) 0);
            case 3:
                return new LayoutElement();
            case 7:
                return new ListNavigator();
            case 8:
                return new CardPanel();
            case 9:
                return new LayoutContainer();
            case 10:
                return new ParentAwareNode();
            case 11:
                return new ImageWidget((byte) 0);
            case 12:
                return new TextItem();
            case 13:
                return new SelectionGroup(13);
            case 14:
                return new TextElement((byte) 0);
            case 15:
                return new WrapText();
            case 16:
                return new InputField((byte) 0);
            case 18:
                return new ListItem((byte) 0);
            case 20:
                return new ItemList((byte) 0);
            case 24:
                return new Slider((byte) 0);
            case 26:
                return new ScrollLayout();
            case 28:
                return new PopupOwner();
            case 30:
                return new RootScreen((byte) 0);
            case 36:
                return new ScrollPane((byte) 0);
            case 41:
                return new Dialog();
            case 47:
                return new MainScene();
            case 51:
                return new Picture((byte) 0);
            case 52:
                return new ShapeNode();
            default:
                return new Component(tag);
        }
    }

    /**
     * Splits "a b, c" into one rule per selector; a selector's parts become a MemberReference
     * chain whose parent is the ancestor part. Declarations "key:value;..." are kept raw and parsed
     * when first read.
     */
    public static PropertyNode[] parseRules(String selectors, String declarations) {
        String[] selectorList = split(selectors, ",");
        Vector rules = new Vector();
        for (int i = 0; i < selectorList.length; i++) {
            // Parts are chained left to right, so for "panel label" the rule's reference is
            // "label" and its parent is "panel"; a selector made only of whitespace yields no
            // rule.
            String[] parts = split(selectorList[i], " \t\r\n");
            if (parts.length == 0) {
                continue;
            }
            MemberReference ref = null;
            for (int j = 0; j < parts.length; j++) {
                MemberReference part = new MemberReference(parts[j]);
                part.parent = ref;
                ref = part;
            }
            PropertyNode rule = new PropertyNode(ref);
            // Declarations are split again for each selector, so every rule gets its own entries.
            // Keys are trimmed and lowercased, values are trimmed, and an entry with no colon or a
            // colon at position 0 is skipped.
            String[] entries = split(declarations, ";");
            for (int j = 0; j < entries.length; j++) {
                int colon = entries[j].indexOf(':');
                if (colon > 0) {
                    rule.replaceProp(new LinkedEntry(entries[j].substring(0, colon).trim().toLowerCase(),
                            entries[j].substring(colon + 1).trim()));
                }
            }
            rules.addElement(rule);
        }
        // With no usable selector the result is an empty array, not null.
        PropertyNode[] result = new PropertyNode[rules.size()];
        rules.copyInto(result);
        return result;
    }

    /**
     * The style classes of the markup attribute "class": names separated by spaces.
     */
    public static String[] parseRule(String classes) {
        // A null or blank string gives null, never an empty array.
        String[] names = split(classes != null ? classes : "", " \t\r\n");
        return names.length > 0 ? names : null;
    }

    public static int parseInt(String s) {
        // Surrounding spaces are allowed; any other non-digit text throws NumberFormatException.
        return Integer.parseInt(s.trim());
    }

    /**
     * Reads the integers separated by any of the delimiter characters; fewer than minCount gives
     * null.
     */
    public static int[] parseIntArray(String s, int minCount, String delimiters) {
        // minCount checks only the number of parts; a part that is not an integer throws
        // NumberFormatException from parseInt.
        String[] parts = split(s, delimiters);
        if (parts.length < minCount) {
            return null;
        }
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    /**
     * "none", "mirror", "rot90", "rot180", "rot270", "mirror_rot90" ... as the sprite transform
     * codes 0 to 7.
     */
    public static int parseTransform(String s) {
        for (int i = 0; i < TRANSFORM_NAMES.length; i++) {
            // Matching ignores case and surrounding spaces, so "ROT180 " gives 3; an unknown name
            // gives 0, the same as "none".
            if (TRANSFORM_NAMES[i].equals(s.trim().toLowerCase())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The image of a png resource, or null when it is not found.
     */
    public static Image loadImage(String name) {
        ResourceModel model = ResourceCache.INSTANCE.getModel(name);
        // A resource missing from the cache gives null instead of throwing.
        return model != null ? model.getImageObject() : null;
    }

    /**
     * Encodes shortcuts "key[=action]|key..." as: int mask of all keys, then for each key with an
     * action: int key bit, short length, the action's UTF-8 bytes.
     */
    public static byte[] decodeBytes(String shortcuts) {
        // Example: "fire=go|up" gives mask 16|1 = 17, then the fire record: int 16, short 2, bytes
        // "go", 12 bytes in all. An unknown key name adds no mask bit and, with an action, writes
        // a record with key 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int mask = 0;
        String[] entries = split(shortcuts, "|");
        for (int i = 0; i < entries.length; i++) {
            int eq = entries[i].indexOf('=');
            mask |= keyBit(eq < 0 ? entries[i] : entries[i].substring(0, eq));
        }
        writeInt(out, mask);
        for (int i = 0; i < entries.length; i++) {
            int eq = entries[i].indexOf('=');
            if (eq >= 0) {
                byte[] action;
                try {
                    // Falls back to the platform's default encoding when UTF-8 is not supported.
                    action = entries[i].substring(eq + 1).trim().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    action = entries[i].substring(eq + 1).trim().getBytes();
                }
                writeInt(out, keyBit(entries[i].substring(0, eq)));
                // write keeps only the low 8 bits of its argument, so these two calls give the
                // length big-endian; lengths over 65535 lose their high bits.
                out.write(action.length >> 8);
                out.write(action.length);
                out.write(action, 0, action.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Parses a style property value by its name; unknown names keep the raw text.
     */
    public static Object parseValue(String key, String raw) {
        String value = raw.trim();
        // "none" gives null for every key, before any key is checked.
        if ("none".equals(value)) {
            return null;
        }
        if ("color".equals(key) || "bg-color".equals(key) || "grayed-color".equals(key)
                || "border-sizscolor".equals(key)) {
            return parseColor(value);
        }
        if ("border-color".equals(key)) {
            String[] parts = split(value, " ");
            Color[] colors = new Color[parts.length];
            for (int i = 0; i < parts.length; i++) {
                colors[i] = parseColor(parts[i]);
            }
            return colors;
        }
        if ("margin".equals(key) || "border".equals(key) || "padding".equals(key)) {
            // Shorthand as in CSS: "4" sets all sides to 4; "4 8" gives top and bottom 4 and right
            // and left 8; "1 2 3" gives left equal to right, 2. The value must hold at least one
            // integer.
            int[] v = parseIntArray(value, 1, " ,");
            int top = v[0];
            int right = v.length > 1 ? v[1] : top;
            int bottom = v.length > 2 ? v[2] : top;
            int left = v.length > 3 ? v[3] : right;
            return new Insets(top, right, bottom, left);
        }
        if ("min-size".equals(key) || "max-size".equals(key) || "size".equals(key)) {
            int[] v = parseIntArray(value, 1, " ,");
            // A single number gives a square, so "10" is 10 by 10; gap and span below follow the
            // same rule.
            return new Dimension(v[0], v.length > 1 ? v[1] : v[0]);
        }
        if ("gap".equals(key)) {
            int[] v = parseIntArray(value, 1, " ,");
            return new Size(v[0], v.length > 1 ? v[1] : v[0]);
        }
        if ("span".equals(key)) {
            int[] v = parseIntArray(value, 1, " ,");
            return new Point(v[0], v.length > 1 ? v[1] : v[0]);
        }
        if ("weight".equals(key)) {
            String[] v = split(value, " ,");
            // Each part is read by FixedPoint.parse; one part is used for both values.
            return new Extent(FixedPoint.parse(v[0]), FixedPoint.parse(v.length > 1 ? v[1] : v[0]));
        }
        if ("align".equals(key)) {
            return parseAlign(value);
        }
        if ("bg-align".equals(key) || "border-align".equals(key)) {
            String[] parts = split(value, " ");
            EdgeFlags[] aligns = new EdgeFlags[parts.length];
            for (int i = 0; i < parts.length; i++) {
                aligns[i] = parseAlign(parts[i]);
            }
            return aligns;
        }
        if ("bg-image".equals(key) || "border-image".equals(key)) {
            String[] parts = split(value, " ");
            Image[] images = new Image[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String[] call = parseCall(parts[i]);
                // A part that is not "url(name)", or whose image is missing, leaves null at that
                // position in the array.
                images[i] = "url".equals(call[0]) && call.length > 1 ? loadImage(call[1]) : null;
            }
            return images;
        }
        if ("bg-repeat".equals(key)) {
            String[] parts = split(value, " ");
            BgRepeat[] repeats = new BgRepeat[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String[] call = parseCall(parts[i]);
                // "repeat(3,2)" gives BgRepeat(3,2) and "no-repeat" gives (1,1); anything else,
                // including "repeat" with fewer than two numbers, gives the default.
                if ("repeat".equals(call[0]) && call.length > 2) {
                    repeats[i] = new BgRepeat(parseInt(call[1]), parseInt(call[2]));
                } else if ("no-repeat".equals(call[0])) {
                    repeats[i] = new BgRepeat(1, 1);
                } else {
                    repeats[i] = new BgRepeat();
                }
            }
            return repeats;
        }
        if ("border-stroke".equals(key)) {
            // "solid" gives 0 and "dotted" gives 1; any other value must be an integer.
            return new Integer("dotted".equals(value) ? 1 : "solid".equals(value) ? 0 : parseInt(value));
        }
        if ("font-face".equals(key)) {
            return new Integer("monospace".equals(value) ? 32 : "proportional".equals(value) ? 64
                    : "system".equals(value) ? 0 : parseInt(value));
        }
        if ("font-style".equals(key)) {
            String[] parts = split(value, " ");
            int style = 0;
            for (int i = 0; i < parts.length; i++) {
                // Words combine as bits, so "bold italic" gives 3 and "bold underlined" gives 5;
                // numbers may be mixed in.
                style |= "bold".equals(parts[i]) ? 1 : "italic".equals(parts[i]) ? 2
                        : "underlined".equals(parts[i]) ? 4 : "plain".equals(parts[i]) ? 0 : parseInt(parts[i]);
            }
            return new Integer(style);
        }
        if ("font-size".equals(key)) {
            // "medium" gives 0, "small" 8 and "large" 16; any other value must be an integer.
            return new Integer("small".equals(value) ? 8 : "large".equals(value) ? 16
                    : "medium".equals(value) ? 0 : parseInt(value));
        }
        if ("layout".equals(key)) {
            return parseLayout(value);
        }
        if ("layout-data".equals(key)) {
            return parseLayoutData(value);
        }
        if ("paten".equals(key)) {
            // "paten(sheet.png,0123456789)": the glyph sheet and the characters of its cells.
            String[] call = parseCall(value);
            BitmapLabel label = new BitmapLabel();
            if (call.length > 2) {
                // Attribute 56 gets the characters, call[2], before attribute 4 gets the sheet,
                // call[1]. With fewer than two arguments the label is returned with neither set.
                label.applyAttribute(56, call[2]);
                label.applyAttribute(4, call[1]);
            }
            return label;
        }
        if ("transition".equals(key)) {
            String[] call = parseCall(value);
            if ("slide".equals(call[0])) {
                // Without an argument, "slide" defaults to LEFT and "fade" defaults to 500. Any
                // other transition name gives null.
                return new AlignmentHolder(call.length > 1 ? parseAlign(call[1]) : EdgeFlags.LEFT);
            }
            if ("fade".equals(call[0])) {
                return new RateCounter(call.length > 1 ? parseInt(call[1]) : 500);
            }
            return null;
        }
        // Unknown keys keep the text untrimmed, exactly as given.
        return raw;
    }

    private static LayoutStrategy parseLayout(String value) {
        String[] call = parseCall(value);
        String name = call[0];
        if ("inlinelayout".equals(name)) {
            // "inlinelayout" alone is horizontal and top-left; "inlinelayout(false,fill)" is
            // vertical with FILL.
            boolean horizontal = call.length < 2 || TileMap.parseBoolean(call[1]);
            return new InlineLayout(horizontal, call.length > 2 ? parseAlign(call[2]) : EdgeFlags.TOP_LEFT);
        }
        if ("flowlayout".equals(name)) {
            return call.length > 1 ? new WrapLayout(parseAlign(call[1])) : new WrapLayout();
        }
        if ("gridlayout".equals(name)) {
            // Both numbers are needed; with only one argument the shared DEFAULT grid is used.
            return call.length > 2 ? new GridLayout(parseInt(call[1]), parseInt(call[2])) : GridLayout.DEFAULT;
        }
        if ("borderlayout".equals(name)) {
            return RegionLayout.INSTANCE;
        }
        if ("tablelayout".equals(name)) {
            return SpanLayout.INSTANCE;
        }
        if ("staticlayout".equals(name)) {
            return AnchorLayout.INSTANCE;
        }
        // An unknown layout name gives null.
        return null;
    }

    /**
     * "bld(north|south|west|east|center)" for the border layout, "sld(align[,width,height[,x,y]])"
     * for the static layout (width and height as fixed-point fractions, -1 for the preferred
     * size).
     */
    private static LayoutData parseLayoutData(String value) {
        String[] call = parseCall(value);
        if ("bld".equals(call[0]) && call.length > 1) {
            // The role is lowercased before matching; any unknown role gives RegionRole.NONE.
            String role = call[1].toLowerCase();
            return "north".equals(role) ? RegionRole.HEADER : "south".equals(role) ? RegionRole.RIGHT
                    : "west".equals(role) ? RegionRole.LEFT : "east".equals(role) ? RegionRole.FOOTER : RegionRole.NONE;
        }
        if ("sld".equals(call[0])) {
            EdgeFlags align = call.length > 1 ? parseAlign(call[1]) : EdgeFlags.TOP_LEFT;
            // Width and height are read only when both are given, at four or more parts, and x and
            // y only at six. For example, "sld(center,-1,-1,0,0)" gives CENTER, preferred width
            // and height, and x and y of 0.
            LayoutParams params = call.length > 3
                    ? new LayoutParams(align, parseSize(call[2]), parseSize(call[3]))
                    : new LayoutParams(align);
            if (call.length > 5) {
                params.x = parseInt(call[4]);
                params.y = parseInt(call[5]);
            }
            return params;
        }
        return null;
    }

    private static int parseSize(String s) {
        String v = s.trim();
        // Any value starting with "-" becomes -1, so "-5" is also treated as preferred size.
        return v.startsWith("-") ? -1 : FixedPoint.parse(v);
    }

    private static EdgeFlags parseAlign(String value) {
        String name = value.trim().toLowerCase();
        if ("none".equals(name)) {
            return null;
        }
        for (int i = 0; i < ALIGN_NAMES.length; i++) {
            if (ALIGN_NAMES[i].equals(name)) {
                return ALIGN_VALUES[i];
            }
        }
        // "none" gives null, while an unknown name falls back to TOP_LEFT.
        return EdgeFlags.TOP_LEFT;
    }

    private static Color parseColor(String value) {
        String v = value.trim().toLowerCase();
        if (v.startsWith("#")) {
            // "#ff8800" and "0xff8800" are both read as hex 0xFF8800. After the five names,
            // anything else must be a decimal integer, or parseInt throws.
            return new Color(Integer.parseInt(v.substring(1), 16));
        }
        if (v.startsWith("0x")) {
            return new Color(Integer.parseInt(v.substring(2), 16));
        }
        if ("red".equals(v)) {
            return Color.RED;
        }
        if ("green".equals(v)) {
            return Color.GREEN;
        }
        if ("blue".equals(v)) {
            return Color.BLUE;
        }
        if ("white".equals(v)) {
            return Color.WHITE;
        }
        if ("black".equals(v)) {
            return Color.BLACK;
        }
        return new Color(Integer.parseInt(v));
    }

    /**
     * "name(a,b)" as {name, a, b}; a plain word as {word}.
     */
    private static String[] parseCall(String value) {
        String v = value.trim();
        // "url(Icon.png)" gives {"url", "Icon.png"}: only the name is lowercased, and a plain word
        // is lowercased whole. Without a closing ")" the arguments run to the end of the string.
        int open = v.indexOf('(');
        if (open < 0) {
            return new String[] {v.toLowerCase()};
        }
        int close = v.lastIndexOf(')');
        // Empty arguments are dropped by split, so "f(a,,b)" gives {"f", "a", "b"}.
        String[] args = split(v.substring(open + 1, close > open ? close : v.length()), ",");
        String[] call = new String[args.length + 1];
        call[0] = v.substring(0, open).trim().toLowerCase();
        System.arraycopy(args, 0, call, 1, args.length);
        return call;
    }

    private static int keyBit(String name) {
        String key = name.trim().toLowerCase();
        for (int i = 0; i < KEY_NAMES.length; i++) {
            if (KEY_NAMES[i].equals(key)) {
                // An unknown key name gives 0, which adds no bit to the mask.
                return 1 << i;
            }
        }
        return 0;
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Writes the value big-endian; each write keeps only the low 8 bits.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * Trimmed, non-empty parts between any of the delimiter characters.
     */
    private static String[] split(String s, String delimiters) {
        // Each character of delimiters separates parts on its own, and empty parts are dropped, so
        // "a,,b" split on "," gives {"a", "b"}.
        LineReader reader = new LineReader(s, delimiters, (byte) 0);
        Vector parts = new Vector();
        while (reader.hasNext()) {
            String part = reader.nextToken().trim();
            if (part.length() > 0) {
                parts.addElement(part);
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}

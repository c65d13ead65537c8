/*
 * Turns raw key and pointer callbacks into queued events that a scheduled task later hands to the
 * focus owner of a view stack, and it also identifies the device family so it can pick soft-key
 * and clear-key codes. The input callbacks only record events in fixed slots, one slot per event
 * type. run drains those slots on each scheduler pass, sends each event to the current focus
 * owner, tries the readFlash() focus owner when the first one declines a pointer event, and then
 * clears the slot. initialize must run before any input is accepted: it sets ready, resolves the
 * platform and key codes, builds the ViewStack that paint and run use, and registers this task
 * with the secondary scheduler. paint draws the stack and, when toggled on, an overlay with frame
 * rate, memory and task count.
 */
package unnamed;

/**
 * One instance acts as the drawing surface, as the WorkerTask that dispatches queued input, and as
 * the MessageListener for its own two soft-key Commands, so all input state lives in its fields.
 */
public final class DeviceInputHandler extends Canvas implements WorkerTask, MessageListener
{
    private static boolean initialized = false;
    /**
     * Public and static, so any class can read it. run sets it true only while a pointer event is
     * being forwarded to the readFlash() focus owner after the current owner declined it, and sets
     * it false around every other dispatch.
     */
    public static boolean dispatching = false;
    /**
     * Set once in the static block and applied to every Graphics in paint before anything is
     * drawn.
     */
    private static final FontStyle smallFont;
    /**
     * Shown as the last line of the debug overlay. Because it is static, any code can change it
     * between frames.
     */
    private static String debugText;
    /**
     * Platform label from detectPlatform. The key finders compare it against fixed strings, and it
     * is "NA" when no probe matched.
     */
    private String platform;
    private String userAgent;
    /**
     * Raw key codes resolved in initialize. mapKeyCode checks them only after its fixed digit and
     * letter cases, so a code listed among those cases never reaches these. A value of 0 means the
     * device has no such key.
     */
    private int leftSoftCode;
    private int rightSoftCode;
    private int clearCode;
    private int sonyCode;
    /**
     * When set, pointer events outside its bounds minus its margins are dropped, and isCurrentView
     * measures against it.
     */
    private Component view2;
    private ViewStack display;
    private Graphics graphics;
    private ScreenListener listener2;
    private boolean ready;
    private boolean sized;
    private boolean active;
    private Image pendingGesture;
    /**
     * run drains the event queues only while this is false. setListener resets it to false.
     */
    private boolean queueBlocked;
    /**
     * Position of the last press. onPointerDragged measures from it to decide when a drag begins.
     */
    private int lastX;
    private int lastY;
    /**
     * True from the first qualifying move until the next release. It makes that release report
     * type 23 instead of 21.
     */
    private boolean dragging;
    /**
     * When true, the next run resizes the display to pendingX by pendingY. resetViewport then
     * clears this flag and sets both values back to -1.
     */
    private boolean hasPendingPress;
    private int pendingX;
    private int pendingY;
    /**
     * Three slots for key press, release and repeat (types 10, 11, 12). Each slot holds {type,
     * mapped bit} or null.
     */
    private int[][] keyEvents;
    /**
     * Four slots for pointer press, release, drag and drag-release (types 20 to 23). Each slot
     * holds {type, x, y} or null.
     */
    private int[][] pointerEvents;
    /**
     * Makes the next run call display.relayout exactly once. requestRepaint and onExit both set
     * it.
     */
    private boolean repaintPending;
    /**
     * leftMask equals the bit mapKeyCode returns for codes 117 and 42, and rightMask the bit for
     * 106 and 35. Releases of those keys are counted.
     */
    private int leftMask;
    private int rightMask;
    /**
     * Counts consecutive releases of the left or right masked key. The count wraps to 0 on
     * reaching 3, and a release of any other key resets it to 0.
     */
    private byte leftCount;
    private byte rightCount;
    private boolean showDebug;
    /**
     * Time of the previous overlay paint. The frame rate is computed from the gap between paints.
     */
    private long lastFrameTime;
    /**
     * These are added to the canvas only in one platform branch of initialize. onMessage turns
     * them into press events with codes -6 and -7.
     */
    private Command leftSoftButton;
    private Command rightSoftButton;
    /**
     * A mapped key bit that is missing from this mask is discarded. Integer.MAX_VALUE keeps every
     * bit mapKeyCode can return, since all of them are below 2^31.
     */
    private int keyMask;
    private final GameScreen host;
    
    /**
     * Only sets defaults and the soft Command labels from GameContext messages; platform detection
     * waits for initialize. A null host throws IllegalArgumentException after the fields have been
     * set, so no instance escapes.
     */
    public DeviceInputHandler(final GameScreen host) {
        super();
        this.ready = false;
        this.sized = false;
        this.active = true;
        this.pendingGesture = null;
        this.queueBlocked = false;
        this.lastX = 0;
        this.lastY = 0;
        this.dragging = false;
        this.hasPendingPress = false;
        this.pendingX = -1;
        this.pendingY = -1;
        this.keyEvents = new int[3][];
        this.pointerEvents = new int[4][];
        this.repaintPending = false;
        this.leftMask = 2097152;
        this.rightMask = 1048576;
        this.leftCount = 0;
        this.rightCount = 0;
        this.showDebug = false;
        this.lastFrameTime = 0L;
        this.leftSoftButton = new Command(GameContext.getMessage("SOFT_LEFT"), 4, 1);
        this.rightSoftButton = new Command(GameContext.getMessage("SOFT_RIGHT"), 4, 2);
        this.keyMask = Integer.MAX_VALUE;
        if (host == null) {
            throw new IllegalArgumentException("initializer couldn't be null");
        }
        this.host = host;
    }
    
    /**
     * Drops all input until initialize sets ready. Otherwise it maps the raw code to one bit,
     * filters it through keyMask and stores it. Example: key 42 maps to 2097152, and with keyMask
     * Integer.MAX_VALUE the AND gives 2097152 again, so the event is kept. If that bit were
     * cleared in keyMask, the AND would give 0 and the event would be dropped.
     */
    private void queueKeyEvent(final byte b, final int n) {
        if (this.ready) {
            final int mapKeyCode = this.mapKeyCode(n);
            if ((this.keyMask & mapKeyCode) != mapKeyCode) {
                return;
            }
            // Only releases update the counters. Example: three releases of key 42 in a row move
            // leftCount through 1 and 2, then to 3, which resets it to 0. A release of key 56 in
            // between also resets it to 0.
            if (b == 11) {
                if ((this.leftMask & mapKeyCode) == mapKeyCode) {
                    ++this.leftCount;
                    if (this.leftCount >= 3) {
                        this.leftCount = 0;
                    }
                }
                else {
                    this.leftCount = 0;
                }
                if ((this.rightMask & mapKeyCode) == mapKeyCode) {
                    ++this.rightCount;
                    if (this.rightCount >= 3) {
                        this.rightCount = 0;
                    }
                }
                else {
                    this.rightCount = 0;
                }
            }
            // A type other than 10, 11 or 12 still builds this array but stores it in no slot, so
            // the event is lost.
            final int[] array = { b, mapKeyCode };
            // Each event type has a single slot, so a newer event of the same type overwrites one
            // not yet dispatched; only the latest press, release and repeat survive until the next
            // run pass.
            if (b == 10) {
                this.keyEvents[0] = array;
            }
            else if (b == 11) {
                this.keyEvents[1] = array;
            }
            else if (b == 12) {
                this.keyEvents[2] = array;
            }
        }
    }
    
    /**
     * Accepts x only in [absX + left margin, absX + width - right margin), and y the same way.
     * Example: with absX 10, width 100 and margins 5, x from 15 to 104 passes, while 14 and 105
     * are dropped. With no view2, every point passes.
     */
    private void queuePointerEvent(final byte b, final int n, final int n2) {
        if (!this.ready) {
            return;
        }
        if (this.view2 != null) {
            final int absoluteX = this.view2.getAbsoluteX();
            final int absoluteY = this.view2.getAbsoluteY();
            final Insets margin = this.view2.getMargin();
            if (n < absoluteX + margin.left || n2 < absoluteY + margin.top) {
                return;
            }
            if (n >= absoluteX + this.view2.getWidth() - margin.right || n2 >= absoluteY + this.view2.getHeight() - margin.bottom) {
                return;
            }
        }
        // As with keys, each pointer type has one slot, so a newer move or press overwrites one
        // that has not yet been dispatched.
        final int[] array = { b, n, n2 };
        if (b == 20) {
            this.pointerEvents[0] = array;
        }
        else if (b == 21) {
            this.pointerEvents[1] = array;
        }
        else if (b == 22) {
            this.pointerEvents[2] = array;
        }
        else if (b == 23) {
            this.pointerEvents[3] = array;
        }
        // a press in the top right corner toggles the debug overlay
        if (n >= this.getWidth() - 16 && n2 <= 16 && b == 20) {
            this.showDebug = !this.showDebug;
        }
    }
    
    /**
     * Sets the display to origin 0,0 with the given size and marks the canvas sized. Before
     * initialize the display is null, so only the flags change.
     */
    private void resetViewport(final int n, final int n2) {
        this.hasPendingPress = false;
        this.pendingX = -1;
        this.pendingY = -1;
        if (this.display != null) {
            this.display.setBounds(0, 0, n, n2);
        }
        this.sized = true;
    }
    
    /**
     * Maps a raw key code to a single bit so that keyMask can filter it. The order is: the fixed
     * pairs of raw codes, then the soft, clear and second-platform codes found in initialize, then
     * -50, then game actions. Anything left over gets 1 << 30. Example: raw -6 with leftSoftCode
     * -6 gives 32.
     */
    private int mapKeyCode(final int n) {
        switch (n) {
            case 98:
            case 56: {
                return 131072;
            }
            case 106:
            case 35: {
                return 1048576;
            }
            case 117:
            case 42: {
                return 2097152;
            }
            case 102:
            case 52: {
                return 8192;
            }
            case 109:
            case 48: {
                return 524288;
            }
            case 114:
            case 49: {
                return 1024;
            }
            case 110:
            case 57: {
                return 262144;
            }
            case 116:
            case 50: {
                return 2048;
            }
            case 103:
            case 53: {
                return 16384;
            }
            case 104:
            case 54: {
                return 32768;
            }
            case 118:
            case 55: {
                return 65536;
            }
            case 121:
            case 51: {
                return 4096;
            }
            default: {
                if (n == this.leftSoftCode) {
                    return 32;
                }
                if (n == this.rightSoftCode) {
                    return 64;
                }
                if (n == this.clearCode) {
                    return 128;
                }
                if (n == this.sonyCode) {
                    return 256;
                }
                // A raw -50 gets its own bit 512 on every platform, after the device-specific
                // codes have been checked.
                if (n == -50) {
                    return 512;
                }
                // Game actions come from Canvas.getGameAction; an IllegalArgumentException there
                // is swallowed and the key falls through to the catch-all bit.
                try {
                    // Game actions 1, 6, 2, 5 and 8 map to the bits 1, 2, 4, 8 and 16. Any other
                    // action value falls through to the catch-all bit.
                    final int intResource = Canvas.getGameAction(n);
                    if (intResource == 1) {
                        return 1;
                    }
                    if (intResource == 6) {
                        return 2;
                    }
                    if (intResource == 2) {
                        return 4;
                    }
                    if (intResource == 5) {
                        return 8;
                    }
                    if (intResource == 8) {
                        return 16;
                    }
                }
                catch (IllegalArgumentException ex) {}
                // 1073741824 is 1 << 30, the bit for keys with no other mapping. The default
                // keyMask lets it through.
                return 1073741824;
            }
        }
    }
    
    /**
     * Probes for classes present only in certain runtimes and returns the first matching label, or
     * null. The first label needs both of its classes to load. Throwable is caught so that a
     * missing class or a linkage error just moves on to the next probe, and the last check
     * compares total memory with one exact value.
     */
    public static String detectEmulator() {
        try {
            Class.forName("emulator.Emulator");
            Class.forName("com.sprintpcs.util.System");
            return "KEmulator";
        }
        catch (Throwable t) {
            try {
                Class.forName("org.microemu.app.Main");
                return "MicroEmulator";
            }
            catch (Throwable t2) {
                return (Runtime.getRuntime().totalMemory() == 8000000L) ? "Sjboy" : null;
            }
        }
    }
    
    /**
     * Matches substrings in the microedition.platform property first, then tries a chain of class
     * probes where the first loadable class decides. After that come soft-key name checks, and
     * finally the property is read again for "j2me". It returns "NA" when nothing matches. A
     * property that reads fine but matches nothing skips straight to the class probes.
     */
    private static String detectPlatform() {
        try {
            final String property = System.getProperty("microedition.platform");
            if (property.indexOf("Nokia") != -1) {
                return "Nokia";
            }
            if (property.indexOf("SonyEricsson") != -1) {
                return "SonyEricsson";
            }
            if (property.indexOf("SunMicrosystems") != -1) {
                return "Sun";
            }
            if (property.indexOf("intent") != -1) {
                return "Intent";
            }
        }
        catch (Throwable t) {
            // only probed when the platform property could not be read
            try {
                Class.forName("ip");
                return "Nokia";
            }
            catch (Throwable t2) {}
        }
        try {
            Class.forName("com.samsung.util.Vibration");
            return "Samsung";
        }
        catch (Throwable t3) {
            try {
                Class.forName("com.motorola.multimedia.Vibrator");
                return "Motorola";
            }
            catch (Throwable t4) {
                try {
                    Class.forName("com.motorola.graphics.j3d.Effect3D");
                    return "Motorola";
                }
                catch (Throwable t5) {
                    try {
                        Class.forName("com.motorola.multimedia.Lighting");
                        return "Motorola";
                    }
                    catch (Throwable t6) {
                        try {
                            Class.forName("com.motorola.multimedia.FunLight");
                            return "Motorola";
                        }
                        catch (Throwable t7) {
                            // the next key name is only checked when the previous lookup failed
                            try {
                                // A key name that exists but lacks "SOFT" does not lead to the
                                // next key code; control goes on to the class probes below.
                                if (Canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                                    return "Motorola";
                                }
                            }
                            catch (Throwable t8) {
                                try {
                                    if (Canvas.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                                        return "Motorola";
                                    }
                                }
                                catch (Throwable t9) {
                                    try {
                                        if (Canvas.getKeyName(-20).toUpperCase().indexOf("SOFT") >= 0) {
                                            return "Motorola";
                                        }
                                    }
                                    catch (Throwable t10) {}
                                }
                            }
                            // Reached whenever none of the key-name checks returned, whether they
                            // threw or simply lacked "SOFT".
                            try {
                                Class.forName("com.siemens.mp.io.File");
                                return "Siemens";
                            }
                            catch (Throwable t11) {
                                try {
                                    Class.forName("mmpp.media.MediaPlayer");
                                    return "Lg";
                                }
                                catch (Throwable t12) {
                                    try {
                                        Class.forName("mmpp.phone.Phone");
                                        return "Lg";
                                    }
                                    catch (Throwable t13) {
                                        try {
                                            Class.forName("mmpp.lang.MathFP");
                                            return "Lg";
                                        }
                                        catch (Throwable t14) {
                                            try {
                                                Class.forName("mmpp.media.BackLight");
                                                return "Lg";
                                            }
                                            catch (Throwable t15) {
                                                try {
                                                    Class.forName("net.rim.device.api.ui.UiApplication");
                                                    return "BlackBerry";
                                                }
                                                catch (Throwable t16) {
                                                    try {
                                                        // A null property throws here, and the catch lets
                                                        // the method return "NA".
                                                        if (System.getProperty("microedition.platform").indexOf("j2me") != -1) {
                                                            return "Sun";
                                                        }
                                                    }
                                                    catch (Exception ex) {}
                                                    return "NA";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Needs platform to be set; initialize calls detectPlatform first. A null platform throws, and
     * the outer catch returns -6. For the label that reads three key names, a name containing "1"
     * wins over one containing "LEFT", checking codes -21, 21, -20 in that order. Labels with a
     * fixed code return at once. A branch that finds nothing leaves n at 0, which becomes -6.
     */
    private int findLeftSoftKey() {
        int n = 0;
        try {
            if (this.platform.equals("Motorola")) {
                String string = "";
                try {
                    string = Canvas.getKeyName(-21).toUpperCase();
                }
                catch (Exception ex) {}
                String string2 = "";
                try {
                    string2 = Canvas.getKeyName(21).toUpperCase();
                }
                catch (Exception ex2) {}
                String s = "";
                try {
                    s = Canvas.getKeyName(-20).toUpperCase();
                }
                catch (Exception ex3) {}
                if (string.indexOf("SOFT") >= 0 && string.indexOf("1") >= 0) {
                    return -21;
                }
                if (string2.indexOf("SOFT") >= 0 && string2.indexOf("1") >= 0) {
                    return 21;
                }
                if (s.indexOf("SOFT") >= 0 && s.indexOf("1") >= 0) {
                    return -20;
                }
                if (string.indexOf("SOFT") >= 0 && string.indexOf("LEFT") >= 0) {
                    return -21;
                }
                if (string2.indexOf("SOFT") >= 0 && string2.indexOf("LEFT") >= 0) {
                    return 21;
                }
                if (s.indexOf("SOFT") >= 0 && s.indexOf("LEFT") >= 0) {
                    return -20;
                }
            }
            else {
                if (this.platform.equals("Nokia")) {
                    return -6;
                }
                if (this.platform.equals("Samsung")) {
                    return -6;
                }
                if (this.platform.equals("Siemens")) {
                    final String upperCase = Canvas.getKeyName(-1).toUpperCase();
                    if (upperCase.indexOf("SOFT") >= 0) {
                        if (upperCase.indexOf("1") >= 0) {
                            return -1;
                        }
                        if (upperCase.indexOf("LEFT") >= 0) {
                            return -1;
                        }
                    }
                }
                else {
                    if (this.platform.equals("SonyEricsson")) {
                        return -6;
                    }
                    if (this.platform.equals("Sun")) {
                        return -6;
                    }
                    if (this.platform.equals("Intent")) {
                        return 57345;
                    }
                    if (this.platform.equals("NA")) {
                        // Scans from -125 up and takes the first code whose name contains "SOFT"
                        // and also "1" or "LEFT". Code 0 is skipped. If getKeyName throws on any
                        // code, the outer catch ends the whole scan with -6.
                        for (int i = -125; i <= 125; ++i) {
                            if (i == 0) {
                                ++i;
                            }
                            final String upperCase2 = Canvas.getKeyName(i).toUpperCase();
                            if (upperCase2.indexOf("SOFT") >= 0) {
                                if (upperCase2.indexOf("1") >= 0) {
                                    n = i;
                                    break;
                                }
                                if (upperCase2.indexOf("LEFT") >= 0) {
                                    n = i;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (n == 0) {
                n = -6;
            }
        }
        catch (Throwable t) {
            n = -6;
        }
        return n;
    }
    
    /**
     * Mirrors findLeftSoftKey with -7 as the fallback. For the three-name label it tries matches
     * on "2" before matches on "RIGHT", and each test returns the fixed code written beside it.
     * The label-specific branches check for "4" or "RIGHT" on code -4.
     */
    private int findRightSoftKey() {
        int n = 0;
        try {
            if (this.platform.equals("Motorola")) {
                String string = "";
                try {
                    string = Canvas.getKeyName(21).toUpperCase();
                }
                catch (Exception ex) {}
                String string2 = "";
                try {
                    string2 = Canvas.getKeyName(-22).toUpperCase();
                }
                catch (Exception ex2) {}
                String s = "";
                try {
                    s = Canvas.getKeyName(22).toUpperCase();
                }
                catch (Exception ex3) {}
                if (string2.indexOf("SOFT") >= 0 && string2.indexOf("2") >= 0) {
                    return -22;
                }
                if (string.indexOf("SOFT") >= 0 && string.indexOf("2") >= 0) {
                    return -22;
                }
                if (s.indexOf("SOFT") >= 0 && s.indexOf("2") >= 0) {
                    return 22;
                }
                if (string2.indexOf("SOFT") >= 0 && string2.indexOf("RIGHT") >= 0) {
                    return -21;
                }
                if (string.indexOf("SOFT") >= 0 && string.indexOf("RIGHT") >= 0) {
                    return 22;
                }
                if (s.indexOf("SOFT") >= 0 && s.indexOf("RIGHT") >= 0) {
                    return -22;
                }
            }
            else {
                if (this.platform.equals("Nokia")) {
                    return -7;
                }
                if (this.platform.equals("Samsung")) {
                    return -7;
                }
                if (this.platform.equals("Siemens")) {
                    final String upperCase = Canvas.getKeyName(-4).toUpperCase();
                    if (upperCase.indexOf("SOFT") >= 0) {
                        if (upperCase.indexOf("4") >= 0) {
                            return -4;
                        }
                        if (upperCase.indexOf("RIGHT") >= 0) {
                            return -4;
                        }
                    }
                }
                else {
                    if (this.platform.equals("SonyEricsson")) {
                        return -7;
                    }
                    if (this.platform.equals("Sun")) {
                        return -7;
                    }
                    if (this.platform.equals("Intent")) {
                        return 57346;
                    }
                    if (this.platform.equals("NA")) {
                        // Takes the first code from -125 upward whose name contains "SOFT" and any
                        // of "2", "4" or "RIGHT". Code 0 is skipped, and a getKeyName failure ends
                        // in the outer catch with -7.
                        for (int i = -125; i <= 125; ++i) {
                            if (i == 0) {
                                ++i;
                            }
                            final String upperCase2 = Canvas.getKeyName(i).toUpperCase();
                            if (upperCase2.indexOf("SOFT") >= 0) {
                                if (upperCase2.indexOf("2") >= 0) {
                                    n = i;
                                    break;
                                }
                                if (upperCase2.indexOf("4") >= 0) {
                                    n = i;
                                    break;
                                }
                                if (upperCase2.indexOf("RIGHT") >= 0) {
                                    n = i;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (n == 0) {
                n = -7;
            }
        }
        catch (Throwable t) {
            n = -7;
        }
        return n;
    }
    
    /**
     * Labels with a fixed clear key return it at once, and one label returns -8 only if that key's
     * name contains "CLEAR", otherwise 0. Every unlisted label gets 0. The initial -8 survives
     * only when the checks throw, for example when platform is null.
     */
    private int findClearKey() {
        int n = -8;
        try {
            if (this.platform.equals("Nokia")) {
                return -8;
            }
            if (this.platform.equals("Samsung")) {
                return (Canvas.getKeyName(-8).toUpperCase().indexOf("CLEAR") >= 0) ? -8 : 0;
            }
            if (this.platform.equals("SonyEricsson")) {
                return -8;
            }
            if (this.platform.equals("Sun")) {
                return -8;
            }
            if (this.platform.equals("BlackBerry")) {
                return 8;
            }
            if (this.platform.equals("Motorola")) {
                return -8;
            }
            n = 0;
        }
        catch (Throwable t) {}
        return n;
    }
    
    @Override
    public final void onRemoved(final int n) {
    }
    
    /**
     * A drag starts only when the pointer moves more than 10 pixels on either axis from the press.
     * After that, every move is queued. Example: after a press at (50,50), a move to (58,55) is
     * ignored and a move to (61,50) starts the drag.
     */
    @Override
    protected final void onPointerDragged(final int n, final int n2) {
        if (this.dragging || Math.abs(n - this.lastX) > 10 || Math.abs(n2 - this.lastY) > 10) {
            this.dragging = true;
            this.queuePointerEvent((byte)22, n, n2);
        }
    }
    
    /**
     * Also clears queueBlocked, so run resumes draining events. initialize passes this object here
     * on one platform.
     */
    public final void setListener(final ScreenListener listener2) {
        this.listener2 = listener2;
        this.queueBlocked = false;
    }
    
    /**
     * The first paint sizes the display if nothing has sized it yet. Drawing happens only after
     * initialize sets ready. Any Exception is swallowed, so a failed draw just leaves the frame
     * partly painted.
     */
    @Override
    public final void paint(final Graphics graphics) {
        try {
            graphics.setFont(DeviceInputHandler.smallFont);
            this.graphics = graphics;
            if (!this.sized) {
                this.resetViewport(this.getWidth(), this.getHeight());
            }
            if (this.ready) {
                this.display.draw(this.graphics);
                if (this.showDebug) {
                    final Graphics graphics2 = this.graphics;
                    final long totalMemory = Runtime.getRuntime().totalMemory();
                    final long freeMemory = Runtime.getRuntime().freeMemory();
                    final long currentTimeMillis = System.currentTimeMillis();
                    final long n = currentTimeMillis - this.lastFrameTime;
                    // The frame rate is 1000 divided by the milliseconds since the last overlay
                    // paint. Example: a 40 ms gap gives 25. A 0 ms gap uses the scheduler tick
                    // instead, which avoids dividing by zero.
                    final int n2 = (int)(1000L / ((n == 0L) ? TaskScheduler.getTickMillis() : n));
                    this.lastFrameTime = currentTimeMillis;
                    final StringBuffer sb = new StringBuffer();
                    // Memory values are shifted right by 10, turning bytes into kilobytes.
                    // Example: 2097152 total becomes 2048.
                    sb.append("\n").append("fps : ").append(n2).append("\n").append("freeMemory : ").append(freeMemory >> 10).append("/").append(totalMemory >> 10).append("k").append("\n").append("taskCount : ").append(TaskScheduler.primary.getTaskCount()).append("\n").append("text1 : ").append(DeviceInputHandler.debugText);
                    final String string = sb.toString();
                    final LineReader lineReader = new LineReader(string, "\n", (byte)0);
                    if (lineReader.hasNext()) {
                        graphics2.setColor(16711935);
                        int n3 = 0;
                        // Each line is drawn at x 2 and moved down by the font height, starting
                        // from y 0.
                        while (lineReader.hasNext()) {
                            graphics2.drawString(lineReader.nextToken(), 2, n3, 20);
                            n3 += graphics2.getFont().getHeight();
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Soft Commands become press events with codes -6 and -7. They end up as bits 32 and 64 only
     * when the soft codes found in initialize are -6 and -7; otherwise the later checks in
     * mapKeyCode decide.
     */
    @Override
    public final void onMessage(final Command command) {
        if (command == this.leftSoftButton) {
            this.queueKeyEvent((byte)10, -6);
        }
        else if (command == this.rightSoftButton) {
            this.queueKeyEvent((byte)10, -7);
        }
    }
    
    public final void setView(final Component view2) {
        this.view2 = view2;
    }
    
    /**
     * Stores the press position as the origin for the drag threshold in onPointerDragged.
     */
    @Override
    protected final void onPointerPressed(final int lastX, final int lastY) {
        this.lastX = lastX;
        this.lastY = lastY;
        this.queuePointerEvent((byte)20, lastX, lastY);
    }
    
    /**
     * Each pass first applies any pending resize. Then, once the canvas is sized and no screen is
     * loading, it drains key slots in press, release, repeat order and pointer slots in press,
     * release, drag, drag-release order. Events that arrive while loading stay in their slots,
     * where newer ones overwrite them. It always returns false.
     */
    @Override
    public final boolean run(final int n) {
        if (this.hasPendingPress) {
            this.resetViewport(this.pendingX, this.pendingY);
        }
        if (this.sized && !GameContext.screenLoading) {
            if (!this.queueBlocked) {
                for (int length = this.keyEvents.length, i = 0; i < length; ++i) {
                    final int[] array = this.keyEvents[i];
                    if (array != null) {
                        final FocusManager currentModel = this.display.getFocusOwner();
                        if (currentModel != null) {
                            currentModel.handleKey((byte)array[0], array[1]);
                        }
                        // The slot is cleared even when there is no focus owner, so the event is
                        // dropped rather than retried.
                        this.keyEvents[i] = null;
                    }
                }
                for (int length2 = this.pointerEvents.length, j = 0; j < length2; ++j) {
                    final int[] array2 = this.pointerEvents[j];
                    if (array2 != null) {
                        final FocusManager currentModel2 = this.display.getFocusOwner();
                        if (currentModel2 != null) {
                            DeviceInputHandler.dispatching = false;
                            // When the current owner declines the event and the readFlash() owner
                            // is a different one, the event is retried there. If that owner also
                            // declines and the readFlash() owner has meanwhile changed, the event
                            // goes once more to the new owner.
                            if (!currentModel2.handlePointer((byte)array2[0], array2[1], array2[2])) {
                                if (!currentModel2.equals(this.display.readFlash().getFocusOwner())) {
                                    DeviceInputHandler.dispatching = true;
                                    final FocusManager focusOwner = this.display.readFlash().getFocusOwner();
                                    if (!focusOwner.handlePointer((byte)array2[0], array2[1], array2[2]) && !focusOwner.equals(this.display.readFlash().getFocusOwner())) {
                                        this.display.readFlash().getFocusOwner().handlePointer((byte)array2[0], array2[1], array2[2]);
                                    }
                                    DeviceInputHandler.dispatching = false;
                                }
                                else if ((byte)array2[0] == 23 && this.display.getActiveChild() != null) {
                                    this.display.toggleSelection(true);
                                }
                            }
                        }
                        else if ((byte)array2[0] == 23 && this.display.getActiveChild() != null) {
                            this.display.toggleSelection(true);
                        }
                        this.pointerEvents[j] = null;
                    }
                }
                // Relayout runs after this pass's events have been dispatched, so layout reflects
                // their effects.
                if (this.repaintPending) {
                    this.repaintPending = false;
                    this.display.relayout();
                }
            }
            this.attach();
            // The primary scheduler is unpaused only when no screen is loading.
            if (!GameContext.screenLoading) {
                TaskScheduler.primary.paused = false;
            }
        }
        return false;
    }
    
    /**
     * True when no view2 is set, or when view2 is the component itself or lies inside it.
     */
    public final boolean isCurrentView(final Component component) {
        return this.view2 == null || (this.view2 == component || this.view2.isDescendantOf(component));
    }
    
    /**
     * A release that ends a drag is reported as type 23 and clears the drag state. Any other
     * release is reported as type 21.
     */
    @Override
    protected final void onPointerReleased(final int n, final int n2) {
        byte b;
        if (this.dragging) {
            b = 23;
            this.dragging = false;
        }
        else {
            b = 21;
        }
        this.queuePointerEvent(b, n, n2);
    }
    
    public final void setFrameDelay(final int moveTo) {
        this.moveTo(moveTo);
    }
    
    @Override
    protected final void onKeyPressed(final int n) {
        this.queueKeyEvent((byte)10, n);
    }
    
    @Override
    protected final void onEnter() {
        this.active = true;
    }
    
    @Override
    protected final void onKeyReleased(final int n) {
        this.queueKeyEvent((byte)11, n);
    }
    
    /**
     * Marks the canvas inactive and asks the next run for one relayout.
     */
    @Override
    protected final void onExit() {
        this.active = false;
        this.repaintPending = true;
    }
    
    @Override
    protected final void onKeyRepeated(final int n) {
        this.queueKeyEvent((byte)12, n);
    }
    
    /**
     * Example: a mask of 32 | 64 lets through only the two soft keys. Every other key press,
     * release and repeat is then discarded in queueKeyEvent.
     */
    public final void setKeyMask(final int keyMask) {
        this.keyMask = keyMask;
    }
    
    /**
     * Returns the host given to the constructor and does no size work.
     */
    public final GameScreen refreshSize() {
        return this.host;
    }
    
    public final ViewStack getDisplay() {
        return this.display;
    }
    
    /**
     * The order matters: the platform must be known before the key finders run, and ready is set
     * last so that events arriving during setup are dropped. Example: if the property is null and
     * the platform is "NA" with no "UserAgent" app property, userAgent becomes "NA". The display
     * is created with the canvas's current width and height.
     */
    protected final void initialize() {
        this.platform = detectPlatform();
        final String detectEmulator = detectEmulator();
        if (detectEmulator != null) {
            this.userAgent = detectEmulator;
        }
        else {
            this.userAgent = System.getProperty("microedition.platform");
            if (this.userAgent == null || "".equals(this.userAgent.trim()) || this.userAgent.indexOf("j2me") != -1) {
                final String platform = this.platform;
                final String property = AppBase.getProperty("UserAgent");
                if (platform.equals("NA")) {
                    if (property == null) {
                        this.userAgent = "NA";
                    }
                    else {
                        this.userAgent = property;
                    }
                }
                else {
                    this.userAgent = platform;
                }
            }
        }
        this.leftSoftCode = this.findLeftSoftKey();
        this.rightSoftCode = this.findRightSoftKey();
        this.clearCode = this.findClearKey();
        // -11 is used only for one platform label. Every other label gets 0.
        this.sonyCode = (this.platform.equals("SonyEricsson") ? -11 : 0);
        this.host.onEnter();
        final int width = this.getWidth();
        final int height = this.getHeight();
        (this.display = new ViewStack()).setBounds(0, 0, width, height);
        if (this.platform == "BlackBerry") {
            this.insertChild(this.leftSoftButton);
            this.insertChild(this.rightSoftButton);
            this.setListener(this);
        }
        this.host.onExit();
        this.ready = true;
        // Registers run with the secondary scheduler, using the argument 1, so event dispatch
        // begins only after setup is complete.
        TaskScheduler.secondary.schedule(this, 1);
    }
    
    /**
     * Defers relayout to the next run, after that pass's queued events have been dispatched.
     */
    public final void requestRepaint() {
        this.repaintPending = true;
    }
    
    /**
     * Null until initialize has run.
     */
    public final String getUserAgent() {
        return this.userAgent;
    }
    
    public final Component getView2() {
        return this.view2;
    }
    
    static {
        // The font is obtained once for the class and shared by every instance's paint.
        smallFont = FontStyle.obtain(0, 0, 8);
        DeviceInputHandler.debugText = "";
    }
}

/*
 * Collects timestamped error lines into a shared log buffer, echoes them to standard error, and
 * builds the console screen lazily. logError is static and works even if the screen never exists.
 * refreshSize creates the single screen on its first call, makes it its own command listener and
 * fills in its commands.
 */
package unnamed;

import java.util.Vector;

public final class Console extends FormScreen implements MessageListener {

    private static Console instance = null;
    private static final EditItem commandItem = new EditItem("\u547D\u4EE4", "", 10, 0);
    private static final Command executeItem = new Command("\u6267\u884C", 8, 0);
    private static final Command logPrintItem = new Command("\u65E5\u5FD7\u6253\u5370", 4, 0);
    private static final Command clearLogItem = new Command("\u6E05\u9664\u65E5\u5FD7", 4, 0);
    private static final Command viewInfoItem = new Command("\u4FE1\u606F\u67E5\u770B", 4, 0);
    private static final Command backItem = new Command("\u8FD4\u56DE", 7, 0);
    /**
     * Receives every line that logError builds.
     */
    private static MessageQueue logBuffer = new MessageQueue(30);
    private Vector items2;
    private Vector observers;
    private Vector commands;

    static {
        new MessageQueue(20);
    }

    private Console() {
        super("\u63A7\u5236\u53F0", (byte)0);
        this.items2 = new Vector();
        this.observers = new Vector();
        this.commands = new Vector();
    }

    public static void logError(final String message) {
        logError(message, null);
    }

    /**
     * Builds the line as ">", then the time, then "[ERROR]" plus the message, then " : " and the
     * error's message, or the error's class name when that message is null. With message "disk"
     * and an exception whose message is "full", the line is ">" + time + "[ERROR]disk : full".
     * String concatenation turns a null message into "[ERROR]null", so text is never null.
     */
    public static void logError(final String message, final Throwable error) {
        final String text = "[ERROR]" + message;
        final StringBuffer buffer = new StringBuffer(">");
        buffer.append(StringSplitter.formatTime("HH:mm:ss:ms", System.currentTimeMillis()));
        if (text != null) {
            buffer.append(text);
            if (error != null) {
                buffer.append(" : ");
            }
        }
        if (error != null) {
            if (error.getMessage() != null) {
                buffer.append(error.getMessage());
            } else {
                buffer.append(error.getClass().getName());
            }
        }
        final String s = buffer.toString();
        Console.logBuffer.addElement(s);
        System.err.println(s);
        if (error != null) {
            error.printStackTrace();
        }
    }

    /**
     * Returns the one shared console and builds it on the first call. It registers itself as its
     * own listener and then gets its four commands in a fixed order; later calls return the same
     * object unchanged.
     */
    public static Console refreshSize() {
        if (Console.instance == null) {
            Console.instance = new Console();
            Console.instance.setListener(Console.instance);
            Console.instance.insertChild(Console.logPrintItem);
            Console.instance.insertChild(Console.clearLogItem);
            Console.instance.insertChild(Console.viewInfoItem);
            Console.instance.insertChild(Console.backItem);
        }
        return Console.instance;
    }

    @Override
    public final void onMessage(final Command command) {
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o;
    }
}

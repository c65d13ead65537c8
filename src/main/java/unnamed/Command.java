package unnamed;

/**
 * A command offered by a scene: label, kind (4 screen, 2 back, 7 exit, 8 item ...) and priority;
 * a lower priority value sorts first.
 */
public class Command {
    private final String label;
    private final int type;
    private final int priority;

    public Command(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }

    public String getText() {
        return label;
    }

    /**
     * Commands are sorted by this value, lowest first.
     */
    public int getOrder() {
        return priority;
    }
}

package unnamed;

/**
 * An entry of the options menu.
 */
public interface MenuAction {
    void perform();
}

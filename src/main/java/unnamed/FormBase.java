package unnamed;

/**
 * Common base for form-style screens.
 */
public abstract class FormBase extends Widget {
    public FormBase(String name) {
        super(name);
    }
}

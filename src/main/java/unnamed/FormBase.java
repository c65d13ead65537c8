/*
 * Abstract Displayable base that only passes its name up; FormScreen extends it.
 */
package unnamed;

public abstract class FormBase extends Displayable {
    public FormBase(String name) {
        super(name);
    }
}

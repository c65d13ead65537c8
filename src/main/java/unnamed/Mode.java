/*
 * Five identity-compared instances with no state: three public and two private.
 */
package unnamed;

public final class Mode {
    private static Mode hiddenFirst = new Mode();
    public static final Mode DEFAULT = new Mode();
    private static Mode hiddenSecond = new Mode();
    public static final Mode ALTERNATE = new Mode();
    public static final Mode EXTRA = new Mode();

    protected Mode() {
    }
}

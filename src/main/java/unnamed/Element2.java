package unnamed;

/**
 * Marker extension of IoAction.
 */
public interface Element2 extends IoAction {
}

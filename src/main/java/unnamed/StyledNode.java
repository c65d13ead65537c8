package unnamed;

/**
 * Marker type that adds nothing to IoAction.
 */
public interface StyledNode extends IoAction
{
}

package unnamed;

/**
 * Marker type that adds nothing to Connection.
 */
public interface StyledNode extends Connection
{
}

package unnamed;

import java.util.Hashtable;

/**
 * Names the server sends by id (role packet 1/243: Integer id -> String name); emptied when a
 * role enters the game.
 */
public final class NameTable {
    /**
     * One table is shared by every user, with no per-session copy. Each Hashtable call locks on
     * its own.
     */
    public static Hashtable names = new Hashtable();
}

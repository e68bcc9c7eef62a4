/*
 * Stand-in server part: a world, which here is only a name. The server creates worlds on demand.
 */
package standin;

import org.bukkit.World;

/** A named world. */
public final class StandInWorld implements World {

    private final String name;

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Stand-in for the Bukkit API type BlockState: a snapshot of a block's state, here only as stored
 * in a block item's meta. Not the real server's code.
 */
package org.bukkit.block;

import org.bukkit.Material;

/** The state of a block. */
public interface BlockState {

    /** The block's material. */
    Material getType();
}

/*
 * Stand-in for the Bukkit API type BlockStateMeta: the meta of a block item that can carry a
 * stored block state, such as a filled chest or shulker box. Not the real server's code.
 */
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** Meta of a block item with a stored block state. */
public interface BlockStateMeta extends ItemMeta {

    /** Whether a block state is stored. */
    boolean hasBlockState();

    /** A copy of the stored state, or a fresh default state when none is stored. */
    BlockState getBlockState();

    /** Stores a copy of {@code state}. */
    void setBlockState(BlockState state);
}

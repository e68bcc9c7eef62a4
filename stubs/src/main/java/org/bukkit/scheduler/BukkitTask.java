/*
 * Stand-in for the Bukkit API type BukkitTask: a scheduled task that can be cancelled. Not the
 * real server's code.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task. */
public interface BukkitTask {

    /** The task's id. */
    int getTaskId();

    /** The plug-in that scheduled it. */
    Plugin getOwner();

    /** Whether the task was cancelled. */
    boolean isCancelled();

    /** Stops the task from running again. */
    void cancel();
}

/*
 * Stand-in for the Bukkit API type BukkitScheduler: runs tasks on the main thread at later ticks
 * (20 ticks a second). Tasks may be scheduled from any thread. Not the real server's code.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Schedules main-thread tasks. */
public interface BukkitScheduler {

    /** Runs the task on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task after {@code delay} ticks. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs the task after {@code delay} ticks, then every {@code period} ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Cancels every task of the plug-in. */
    void cancelTasks(Plugin plugin);
}

/*
 * Stand-in server part: the main-thread scheduler. Tasks may be added from any thread (a
 * concurrent queue); tick(), run by the primary thread 20 times a second, runs the tasks that are
 * due, in due-tick then creation order, and re-queues timers. A delay of 0 means the next tick.
 * Scheduling for a disabled plug-in throws, as on a real server.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The main-thread scheduler. */
public final class StandInScheduler implements BukkitScheduler {

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<Task> due = new PriorityQueue<>((a, b) -> a.nextRun != b.nextRun
            ? Long.compare(a.nextRun, b.nextRun) : Integer.compare(a.id, b.id));
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    private volatile long currentTick;
    private volatile boolean abandoned;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Here a negative period gives a timer that runs every tick; on a Bukkit server a negative
        // period runs the task once, and only a period of 0 becomes 1.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : live) {
            if (t.owner == plugin) {
                t.cancel();
            }
        }
    }

    /** The number of ticks run so far. */
    public long currentTick() {
        return currentTick;
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            // This stub throws IllegalStateException here, where Bukkit throws
            // IllegalPluginAccessException.
            throw new IllegalStateException("Plugin " + plugin.getName()
                    + " attempted to register a task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, period);
        task.nextRun = currentTick + Math.max(1, delay);
        if (!abandoned) {
            live.add(task);
            incoming.add(task);
        }
        return task;
    }

    /** Runs one tick (primary thread only). */
    void tick() {
        if (abandoned) {
            return;
        }
        long now = ++currentTick;
        for (Task t; (t = incoming.poll()) != null; ) {
            due.add(t);
        }
        List<Task> again = new ArrayList<>();
        while (!due.isEmpty() && due.peek().nextRun <= now && !abandoned) {
            Task t = due.poll();
            if (t.cancelled) {
                live.remove(t);
                continue;
            }
            try {
                t.runnable.run();
            } catch (RuntimeException | LinkageError | AssertionError e) {
                server.logger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName()
                        + " generated an exception", e);
            }
            if (t.period > 0 && !t.cancelled) {
                t.nextRun = now + t.period;
                again.add(t);
            } else {
                live.remove(t);
            }
        }
        due.addAll(again);
    }

    /** Drops every task and accepts no more (server stopped or crashed). */
    void abandon() {
        abandoned = true;
        live.forEach(Task::cancel);
        live.clear();
        incoming.clear();
    }

    /** A scheduled task. */
    private static final class Task implements BukkitTask {

        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}

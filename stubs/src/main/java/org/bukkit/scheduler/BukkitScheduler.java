/* Stand-in of the Paper server: tasks run on the main thread as the server ticks; any thread may schedule them. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    /** On the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 1, 0);
    }

    /** First after {@code delay} ticks (at least one), then every {@code period} ticks until cancelled. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period);
    }

    /** Done on the main thread at the next tick. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> f = new FutureTask<>(task);
        add(plugin, f, 1, 0);
        return f;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> {
            if (t.plugin == plugin) {
                t.cancel();
            }
        });
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " is disabled and may not schedule tasks");
        }
        BukkitTask t = new BukkitTask(plugin, task, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    /** For the server: one tick, running the tasks due in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            tick++;
            tasks.removeIf(BukkitTask::isCancelled);
            due = tasks.stream().filter(t -> t.next <= tick).toList();
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) {
                continue;
            }
            try {
                t.task.run();
            } catch (RuntimeException | LinkageError e) {
                t.plugin.getLogger().log(Level.SEVERE, "A task failed", e);
            }
            synchronized (this) {
                if (t.period > 0) {
                    t.next = tick + t.period;
                } else {
                    t.cancel();
                }
            }
        }
    }
}

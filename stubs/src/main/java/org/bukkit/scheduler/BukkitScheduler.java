// Stand-in of the Bukkit API (no server here): only what the plug-in calls.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/**
 * One main thread for runTask and the console, one timer for asynchronous tasks; a tick is 50 ms.
 */
public class BukkitScheduler {
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final List<Future<?>> timerTasks = new CopyOnWriteArrayList<>();

    public void runTask(Plugin plugin, Runnable task) {
        main.execute(task);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        timerTasks.add(timer.scheduleAtFixedRate(task, delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS));
    }

    public void cancelTasks(Plugin plugin) {
        // Cancels every timer task whatever the plug-in, and none of the tasks queued by runTask.
        timerTasks.forEach(task -> task.cancel(false));
    }

    /** Runs the task on the main thread and waits for it; its error is printed. */
    public void runAndWait(Runnable task) throws InterruptedException {
        try {
            main.submit(task).get();
        } catch (ExecutionException e) {
            e.getCause().printStackTrace();
        }
    }
}

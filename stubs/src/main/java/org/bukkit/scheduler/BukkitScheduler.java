// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler
{
    private static class Task
    {
        Runnable runnable;
        long nextTick, period;
    }

    private final List<Task> tasks = new ArrayList<Task>();
    private long currentTick;

    /** Runs the task first after delay ticks, then every period ticks; returns the task's id. */
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period)
    {
        Task task = new Task();
        task.runnable = runnable;
        task.nextTick = currentTick + delay;
        task.period = Math.max(1, period);
        tasks.add(task);
        return tasks.size();
    }

    /** Advances one tick and runs each task that is due. */
    public void tick()
    {
        currentTick++;
        for (Task task : new ArrayList<Task>(tasks))
        {
            if (currentTick >= task.nextTick)
            {
                task.nextTick = currentTick + task.period;
                task.runnable.run();
            }
        }
    }
}

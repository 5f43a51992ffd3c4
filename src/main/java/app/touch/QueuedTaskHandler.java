/*
 * Posts tasks to the inherited handler wrapped in TrackedTask objects, which register themselves
 * in pendingTasks, so runNow can later find and withdraw every still-queued wrapper of a given
 * task.
 */
package app.touch;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;

public final class QueuedTaskHandler extends FrameDispatcher
{
	public final ArrayList<TrackedTask> pendingTasks;
	// Flag used for debugging.
	public final boolean debug;

	public QueuedTaskHandler(Looper looper)
	{
		super(looper);
		pendingTasks = new ArrayList<>();
		debug = false;
	}

	@Override
	public final void schedule(String name, Runnable task)
	{
		// Same lock TrackedTask takes to edit pendingTasks.
		synchronized (this)
		{
			handler.post(new TrackedTask(this, task));
			if(debug)
				AppLog.debug("sdf", "Queued task: " + name);
		}
	}

	@Override
	public final void postDelayed(Runnable task, String taskName, long delay)
	{
		synchronized (this)
		{
			handler.postDelayed(new TrackedTask(this, task), delay);
			if(debug)
				AppLog.debug("sdf", "Queued task: " + taskName);
		}
	}

	@Override
	public final void runNow(Runnable task)
	{
		synchronized (this)
		{
			Iterator<TrackedTask> iter = pendingTasks.iterator();
			while (iter.hasNext())
			{
				TrackedTask ta = iter.next();
				// Identity match; each queued wrapper of the task is dropped from the list and
				// from the handler, so none of them runs.
				if (ta.task == task)
				{
					iter.remove();
					handler.removeCallbacks(ta);
				}
			}
		}
	}
}

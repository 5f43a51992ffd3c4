/*
 * Wrapper that lists itself in owner.pendingTasks when built and leaves the list, under the
 * owner's lock, just before running its task.
 */
package app.touch;

public final class TrackedTask implements Runnable
{
	public final QueuedTaskHandler owner;
	public final Runnable task;

	public TrackedTask(QueuedTaskHandler owner, Runnable task)
	{
		this.owner = owner;
		this.task = task;
		synchronized (owner) {
			owner.pendingTasks.add(this);
		}
	}

	@Override
	public void run()
	{
		synchronized (owner) { owner.pendingTasks.remove(this); }
		task.run();
	}
}

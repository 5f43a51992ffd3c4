package app.touch;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.util.ArrayList;
import java.util.Iterator;

/** Runs queued tasks once per display frame */
public abstract class FrameDispatcher implements Choreographer.FrameCallback
{
	public final Handler handler;
	public final Choreographer choreographer = Choreographer.getInstance();
	/** Lambdas to be scheduled */
	public final ArrayList<Runnable> pending = new ArrayList<>();
	/** Lambdas to be run */
	public final ArrayList<Runnable> running = new ArrayList<>();

	public FrameDispatcher(Looper looper)
	{
		handler = new Handler(looper);
		// Posted again in each doFrame(), so the callback runs every frame from now on.
		choreographer.postFrameCallback(this);
	}

	/** Time in ms ... */
	public void postDelayed(Runnable task,String name,long during)
	{
		// The name is not used; the task goes straight to the handler.
		handler.postDelayed(task,during);
	}

	public void enqueue(Runnable task)
	{
		synchronized (pending) {
			pending.add(task);
		}
	}

	@Override
	public final void doFrame(long ns)
	{
		// Request the next frame:
		choreographer.postFrameCallback(this);
		// Buffer pending lambdas ...
		synchronized (pending) {
			// Swapping under the lock keeps enqueue() blocked only for the copy. Tasks added while
			// these run wait for the next frame.
			running.clear();
			running.addAll(pending);
			pending.clear();
		}
		// Now run pending lambdas:
		synchronized (running) {
			for (Iterator<Runnable> it = running.iterator(); it.hasNext(); ) {
				it.next().run();
				// Each task is removed after it runs. If one throws, the rest stay in running and
				// are dropped at the next swap.
				it.remove();
			}
		}
	}

	public abstract void schedule(String name,Runnable callback);

	public abstract void runNow(Runnable task);
}

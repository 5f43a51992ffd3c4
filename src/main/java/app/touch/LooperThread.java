package app.touch;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CyclicBarrier;

/**
 * Thread running its own Looper; start() returns once its Handler is ready.
 * */
public final class LooperThread extends Thread
{
	/**
	 * Two parties: the thread calling start() and the new thread once its handler exists.
	 */
	public final CyclicBarrier startBarrier = new CyclicBarrier(2);
	/**
	 *  Looper of this thread, set in run().
	 */
	public Looper looper;
	/** Runs callbacks on looper's thread (attached in run() method) */
	public Handler handler;
	{
		setPriority(Thread.MAX_PRIORITY);
	}

	public LooperThread(ThreadGroup threadGroup,String name)
	{
		super(threadGroup,name);
	}

	/**
	 *  Post and forget.
	 */
	public final void post(Runnable r)
	{
		handler.post(r);
	}

	@Override
	public final void run()
	{
		Looper.prepare();
		looper = Looper.myLooper();
		handler =
				new Handler(looper);
		try {
			startBarrier.await();
		} catch (Exception ignored) {}
		Looper.loop();
	}

	/**
	 *  Waits until run() has created the handler.
	 */
	@Override
	public final void start()
	{
		super.start();
		// Returns only after run() has set looper and handler. An interrupt or a broken barrier
		// returns early.
		try {startBarrier.await();} catch (Exception ignored) {}
	}

}

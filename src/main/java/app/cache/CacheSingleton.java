/*
 * Lazily builds one shared AppCache on the first getCache call, under a lock on INSTANCE so that
 * concurrent first calls create it only once. Later calls return the same cache and ignore their
 * context. The first call's context is replaced by its application context when that is non-null.
 */
package app.cache;

import app.storage.AppCache;

import android.content.Context;

public final class CacheSingleton
{
	public static final CacheSingleton INSTANCE;
	public AppCache cache;
	
	static
	{
		INSTANCE = new CacheSingleton();
	}
	
	public CacheSingleton()
	{
		this.cache = null;
	}
	
	public static AppCache getCache(Context applicationContext)
	{
		final CacheSingleton instance = CacheSingleton.INSTANCE;
		synchronized (instance)
		{
			if (instance.cache == null)
			{
				if (applicationContext.getApplicationContext() != null)
				{
					applicationContext = applicationContext.getApplicationContext();
				}
				instance.cache = new AppCache(applicationContext, 2);
			}
			return instance.cache;
		}
	}
}

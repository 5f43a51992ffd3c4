/*
 * Ignores its key and returns a new empty ArrayList on every call, never a shared one.
 */
package app.touch;

import java.util.ArrayList;
import java.util.function.Function;

/** Makes the empty listener list of a settings key on its first listener. */
public final class ListFactory implements Function
{
	@Override
	public final Object apply(Object key)
	{
		return new ArrayList();
	}
}

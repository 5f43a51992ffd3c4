/*
 * Matches strings against an operand: kind 0 holds a list and matches when any entry matches,
 * other kinds test for a case-insensitive substring.
 */
package app.touch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

public final class FilterPredicate implements Predicate
{
	public final int kind;
	public final Serializable operand;

	public FilterPredicate(Serializable operand, int kind)
	{
		this.kind = kind;
		this.operand = operand;
	}

	@Override
	public boolean test(Object value)
	{
		int kind = this.kind;
		Serializable operand = this.operand;
		switch (kind)
		{
		case 0:
			Collection collection = (ArrayList) operand;
			// Each entry becomes a kind-1 predicate; an empty list never matches.
			return collection.stream().anyMatch(s -> new FilterPredicate((String)s, 1).test(value));
		default:
			String a = (String)operand;
			// Both sides are lowercased first, so operand "Ab" matches "xaBy".
			String b = (String)value;
			// The very same string instance does not match.
			return a == b ? false : b.toLowerCase().contains(a.toLowerCase());
		}
	}
}

/*
 * The class serves two uses that share the same untyped fields. Built with the first constructor,
 * compose branches on what doc.b reports and consumes items with doc.c, building nodes
 * recursively. Along the way it records anchored nodes by name so aliases can return them, tracks
 * containers still being built, and caps how many aliases point to nodes not of type s4.g. Built
 * with the second constructor, the fields hold a LinkedList of pool entries, the pool that creates
 * items, and two list iterators that acquire and next2 move round-robin through the list. In this
 * mode options remembers the entry next2 returned last.
 */
package app.touch;

import app.input.MessageFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Builds node graph from events.
 * <p>
 * The second constructor reuses the same fields for a pool of entries.
 * */
public final class NodeComposer
{
	public Object options;
	public final Object events;
	public final Object resolver;
	public Object anchors;
	public Object pending;
	public int aliasCount = 0;

	/**
	 * In compose mode, anchors starts as an empty name-to-node map and pending as an empty set of
	 * containers being composed; options must supply the limit read as c when counting aliases.
	 */
	public NodeComposer(t4.e_2 eventSource,w4.a_2 resolver,j4.c0_2 loadingConfig)
	{
		events = eventSource;
		this.resolver = resolver;
		anchors = new HashMap<String,Object>();
		pending = new HashSet<Object>();
		options = loadingConfig;
	}

	/**
	 * Main method
	 *
	 * @param containingNode containing node given by the caller
	 *
	 * @return built node instance
	 * */
	public final s4.d_2 compose(s4.b_2 containingNode)
	{
		{
			// The caller's container stays marked as in progress for the length of this call and
			// is removed at the end, so a nested alias can detect it; a null container is not
			// added.
			if (containingNode != null) {
				((Set<s4.b_2>)(Object) pending).add(containingNode);
			}
		}

		s4.d_2 currentNode;  // return value
		t4.e_2 doc = (t4.e_2) events;
		// Either alias, scalar, sequence or mapping

		if (doc.b(1)) {
			o4.a_2 aliasEvent = (o4.a_2) doc.c();  // Skips event
			String anchor = aliasEvent.c;
			// An alias must name an anchor recorded earlier; otherwise an exception is thrown
			// carrying the anchor and the item's a field.
			if (!((Map<String,Object>)(Object) anchors).containsKey(anchor)) {
				throw new l4.a_2(null,null,
						MessageFormat.concat(
								"found undefined alias ",
								anchor
						),
						aliasEvent.a
				);
			}
			currentNode = (s4.d_2)((Map<String,Object>)(Object) anchors).get(anchor);
			// Only aliases of non-scalar nodes are counted:
			if (!(currentNode instanceof s4.g)) {
				// Example: with a limit of 2, the third alias to a node not of type s4.g throws;
				// aliases to s4.g nodes never count.
				aliasCount++;
				if (aliasCount > ((j4.c0_2)(Object) options).c /*Max number of aliases*/) {
					throw new n4.c(
							"Number of aliases for non-scalar nodes exceeds the specified max=" +
									((j4.c0_2)(Object) options).c
					);
				}
			}
			{
				// Alias to a node that is still being composed.
				if (((Set<Object>)(Object) pending).remove(currentNode)) currentNode.e = true;
			}
		}
		else {
			/* Anchor name: */
			String anchor = ((o4.i_2)doc.e()).c;
			if (doc.b(6)) {
				o4.j_2 scalarEvent = (o4.j_2) doc.c();
				String tag = scalarEvent.d;
				s4.i_2 nt;
				boolean resolved;
				// A missing tag or a bare "!" lets the resolver choose the type, and the node is
				// flagged resolved; any other tag is used as given and left unresolved.
				if (tag == null || tag.equals("!")) {
					nt = ((w4.a_2)(Object) resolver).b(
							s4.e_2.scalar,
							scalarEvent.f,
							scalarEvent.g.b
					);
					resolved = true;
				}
				else {
					nt = new s4.i_2(tag);
					resolved = false;
				}
				s4.g newScalar = new s4.g(nt,
						resolved,
						scalarEvent.f,
						scalarEvent.a,
						scalarEvent.b,
						scalarEvent.e
				);
				// A later node with the same anchor name replaces the earlier one in the map.
				if (anchor != null) {
					((Map<String,Object>)(Object) anchors).put(anchor,newScalar);
				}
				currentNode = newScalar;
			}
			else if (doc.b(8)) {
				// Parse rest of sequence with a new ArrayList:
				var startEvent = (o4.k_2) doc.c();
				s4.i_2 nt;
				boolean resolved;
				var tag = startEvent.d;
				// Same tag rule as in the scalar branch.
				if (tag == null || tag.equals("!")) {
					nt = ((w4.a_2)(Object) resolver)
							.b(s4.e_2.sequence,null,startEvent.e);
					resolved = true;
				}
				else {
					resolved = false;
					nt = new s4.i_2(tag);
				}
				ArrayList<s4.d_2> children = new ArrayList<>();
				var newSequence =
						new s4.h_2(nt,resolved,children,startEvent.a,startEvent.f);
				// The anchor is registered before the children are composed, so a child alias can
				// refer to the sequence itself.
				if (anchor != null) {
					((Map<String,Object>)(Object) anchors).put(anchor,newSequence);
				}
				while (!doc.b(7)) {
					// It is possible that a sequence itself will be added as a child here if its an alias anchor.
					children.add(compose(newSequence));
				}

				// The closing item is consumed here, and its b field is stored on the node.
				newSequence.c = doc.c().b;
				currentNode = newSequence;
			}
			else { // Expecting MappingStart
				var startEvent = (o4.h_2) doc.c();
				s4.i_2 nt;
				boolean resolved;
				var tag = startEvent.d;
				if (tag == null || tag.equals("!")) {
					nt = ((w4.a_2)(Object) resolver).b(
							s4.e_2.mapping,
							null,
							startEvent.e
					);
					resolved = true;
				}
				else {
					nt = new s4.i_2(tag);
					resolved = false;
				}
				ArrayList<s4.f_2> children = new ArrayList<>();
				s4.c newMapping = new s4.c(
						nt,
						resolved,
						children,
						startEvent.a,
						startEvent.f
				);
				if (anchor != null) {
					((Map<String,Object>)(Object) anchors).put(anchor,newMapping);
				}
				// Keys and values are composed in pairs, each with the mapping as container, until
				// doc.b(4) holds.
				while (!doc.b(4)) {
					s4.d_2 key = compose(newMapping);
					// Merging allowed:
					if (key.a.equals(s4.i_2.d)) {
						newMapping.i = true;
					}
					var value = compose(newMapping);
					children.add(new s4.f_2(key,value));
				}
				newMapping.c = doc.c().b;
				currentNode = newMapping;
			}
		}
		((Set<s4.b_2>)(Object) pending).remove(containingNode);
		return currentNode;
	}

	/**
	 * In pool mode, anchors is the acquire cursor and pending the next2 cursor; both start at the
	 * front of the empty list.
	 */
	public NodeComposer(Pool pool)
	{
		events = new LinkedList<>();
		resolver = pool;
		anchors = ((AbstractList<PoolEntry>) events).listIterator();
		pending = ((AbstractList<PoolEntry>) events).listIterator();
	}

	/** Never returns null */
	public final PoolEntry acquire()
	{
		final LinkedList<PoolEntry> queue = (LinkedList)(Object) events;
		// The loop makes at most one full lap, wrapping the cursor to the front when it runs off
		// the end, and claims the first free entry; with 3 entries all in use it visits each once
		// and falls through.
		for (int n = queue.size(); n-- > 0; ) {
			if (!((ListIterator)(Object) anchors).hasNext()) {
				anchors = queue.listIterator();
			}
			var p = ((ListIterator<PoolEntry>)(Object) anchors).next();
			if (p.free) {
				p.free = false;
				p.owner.aliasCount++;
				return p;
			}
		}
		// No free entry was found, so a new one is made from the pool and inserted at the cursor.
		PoolEntry c = new PoolEntry(this,((Pool)(Object) resolver).createItem());
		((ListIterator)(Object) anchors).add(c);
		// Adding through one iterator invalidates the other, so the next2 cursor is rebuilt at the
		// entry next2 returned last, or at the front if there is none.
		PoolEntry front = (PoolEntry)(Object) options;
		pending =
				front == null ? queue.listIterator(0) :
						queue.listIterator(queue.indexOf(front));
		c.free = false;
		aliasCount++;  // Actually "allocation count".
		return c;
	}

	/** Returns the next entry in use; may return null. */
	public final PoolEntry next2() {
		PoolEntry entry;
		LinkedList<PoolEntry> queue = (LinkedList<PoolEntry>)(Object) events;
		for (int n = queue.size(); n-- > 0; )
		{
			// This is the same wrapping lap as in acquire; each visited entry is kept in options
			// so acquire can rebuild this cursor.
			if (!((ListIterator)(Object) pending).hasNext()) pending = queue.listIterator();
			entry = (PoolEntry) ((ListIterator<?>)(Object) pending).next();
			options = entry;
			if (!entry.free)
				return entry;
		}
		// Reached when the list is empty or every entry is free.
		options = null;
		return null;
	}
}

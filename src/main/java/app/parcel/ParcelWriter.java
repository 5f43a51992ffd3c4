/*
 * Writes and reads length-prefixed, keyed fields in an android Parcel. Each field starts with an
 * int length slot and an int id. writeKey leaves the length as 0 and fills it in when the next key
 * begins, and skipToKey walks those headers between position and endPosition to find an id.
 * createChild opens a nested range at the current data position and shares the three caches passed
 * up to Checkpoint.
 */
package app.parcel;

import app.collection.SceneRenderer;
import app.input.MessageFormat;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelWriter extends Checkpoint
{
	
	public final Parcel parcel;
	/**
	 * Id of the field whose length slot still holds 0, or -1 before any key has been written.
	 */
	public int currentId;
	public final int startPosition;
	public final int endPosition;
	public final String indent;
	public final SparseIntArray positionMap;
	public int position;
	public int lastId;
	
	public ParcelWriter(final Parcel parcel)
	{
		// Covers the Parcel from its current data position up to its data size, with no indent and
		// fresh caches.
		this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new SceneRenderer(), new SceneRenderer(), new SceneRenderer());
	}
	
	public ParcelWriter(final Parcel parcel, final int startPosition, final int endPosition, final String indent, final SceneRenderer readCache, final SceneRenderer writeCache, final SceneRenderer parcelizerCache)
	{
		super(readCache, writeCache, parcelizerCache);
		this.positionMap = new SparseIntArray();
		this.currentId = -1;
		this.lastId = -1;
		this.parcel = parcel;
		this.endPosition = endPosition;
		this.position = this.startPosition = startPosition;
		this.indent = indent;
	}
	
	@Override
	public void writeKey(final int id)
	{
		final int previousId = this.currentId;
		final SparseIntArray positionMap = this.positionMap;
		final Parcel parcel = this.parcel;
		// Back-patch the length of the previous field before starting the next one.
		if (previousId >= 0)
		{
			// The length counts both header ints and the payload: a field started at 100 with 12
			// payload bytes ends at 120, so 20 is written at 100.
			final int value = positionMap.get(previousId);
			final int dataPosition = parcel.dataPosition();
			parcel.setDataPosition(value);
			parcel.writeInt(dataPosition - value);
			parcel.setDataPosition(dataPosition);
		}
		this.currentId = id;
		positionMap.put(id, parcel.dataPosition());
		parcel.writeInt(0);
		parcel.writeInt(id);
	}
	
	@Override
	public ParcelWriter createChild()
	{
		final Parcel parcel = this.parcel;
		final int dataPosition = parcel.dataPosition();
		final int position = this.position;
		int end;
		// While this reader has not advanced, the child gets the whole range; otherwise the child
		// ends where position points, which is the end of the field that skipToKey last found.
		if (position == this.startPosition)
		{
			end = this.endPosition;
		}
		else
		{
			end = position;
		}
		return new ParcelWriter(parcel, dataPosition, end, MessageFormat.concat(new StringBuilder(), this.indent, "  "), this.readCache, this.writeCache, this.parcelizerCache);
	}
	
	@Override
	public boolean skipToKey(final int id)
	{
		// Each field is stored as its length followed by its id.
		while (this.position < this.endPosition)
		{
			final int currentKey = this.lastId;
			if (currentKey == id)
			{
				return true;
			}
			// Ids are compared as decimal text, so the search stops once lastId sorts after id;
			// for example, lastId 2 ends a search for 10 because "2" sorts after "10".
			if (String.valueOf(currentKey).compareTo(String.valueOf(id)) > 0)
			{
				return false;
			}
			final int position = this.position;
			final Parcel parcel = this.parcel;
			parcel.setDataPosition(position);
			// Adding the stored length moves position to the next field's header, while the parcel
			// itself is left just past the id, at this field's payload.
			this.position += parcel.readInt();
			this.lastId = parcel.readInt();
		}
		return this.lastId == id;
	}
}

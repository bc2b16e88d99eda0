/*
 * Wraps another monitor and forwards every call to it, but shifts range progress by a shared
 * offset. The single-element arrays are cells that the constructing code reads and writes around
 * this handler.
 */
package app.commit;

class RangeOffsetHandler implements Monitor
{
	final boolean[] seen;
	final Monitor delegate;
	final long[] offsets;
	final long[] lastValue;
	final UpdateToRevisionOperation owner;
	
	RangeOffsetHandler(UpdateToRevisionOperation owner, boolean[] seen, Monitor delegate, long[] offsets, long[] lastValue)
	{
		this.owner = owner;
		this.seen = seen;
		this.delegate = delegate;
		this.offsets = offsets;
		this.lastValue = lastValue;
	}
	
	public void onRangeOffset(long current, long total)
	{
		this.seen[0] = true;
		// Both numbers are shifted by the same base, so with offsets[0] = 100, current 5 and total
		// 20 the delegate gets 105 of 120.
		this.delegate.onRangeOffset(this.offsets[0] + current, this.offsets[0] + total);
		// The unshifted value is kept, and seen[0] is set above, so the caller can tell a range
		// was reported and where it stopped.
		this.lastValue[0] = current;
	}
	
	public void onEntry(long revision, String path, boolean flag, LogMessage properties, long size)
	{
		this.delegate.onEntry(revision, path, flag, properties, size);
	}
	
	public void checkCancelled()
	{
		this.delegate.checkCancelled();
	}
	
	public void onFinish()
	{
		this.delegate.onFinish();
	}
}

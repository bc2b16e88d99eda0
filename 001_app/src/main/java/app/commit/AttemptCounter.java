package app.commit;

/**
 * A limit of -1 means unlimited. withLimit(2) stays true through two consume calls and turns false
 * on the third, so single() allows one attempt.
 */
public class AttemptCounter
{
	public static AttemptCounter single()
	{
		return new AttemptCounter(0);
	}

	private final int limit;
	private int remaining;

	public static AttemptCounter unlimited()
	{
		return new AttemptCounter(-1);
	}

	public static AttemptCounter withLimit(int limit)
	{
		return new AttemptCounter(limit);
	}

	public AttemptCounter(int limit)
	{
		this.limit = limit;
		this.remaining = limit;
	}

	public void consume()
	{
		remaining--;
	}

	public void reset()
	{
		remaining = limit;
	}

	public boolean hasRemaining()
	{
		return limit == -1 || remaining >= 0;
	}
}

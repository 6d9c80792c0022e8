package melvotra.util;

/**
 * Task progress that ignores all updates.
 */
public class EmptyTaskProgress implements ITaskProgress
{
	/**
	 * Yields "" for any counts. setMessageGenerator ignores its argument, so this is always
	 * returned.
	 */
	private static final BiIntFunction<String> s_emptyMsg = (curr, max) -> "";

	public static final EmptyTaskProgress INSTANCE = new EmptyTaskProgress();

	@Override
	public boolean isRunning()
	{
		// Always reports running, so callers that poll isRunning never stop early.
		return true;
	}

	@Override
	public void increment(int count)
	{
		// do nothing
	}

	@Override
	public void setProgress(int curr)
	{
		// do nothing
	}

	@Override
	public void reset(int current, int max)
	{
		// do nothing
	}

	@Override
	public void setMax(int max)
	{
		// do nothing
	}

	@Override
	public void setMessageGenerator(BiIntFunction<String> msgGen)
	{
		// do nothing
	}

	@Override
	public BiIntFunction<String> getMessageGen()
	{
		return s_emptyMsg;
	}
}

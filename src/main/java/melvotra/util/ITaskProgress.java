package melvotra.util;

import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

/**
 * An object that provides a view of a progress-monitoring object.
 */
public interface ITaskProgress
{
	public static final int INDETERMINATE = -1;
	
	/**
	 * Return <code>false</code> if progress should be canceled.
	 */
	public boolean isRunning();

	/**
	 * Throws a <code>CancellationException</code> if {@link #isRunning()} return {@code false}.
	 * @throws CancellationException
	 */
	public default void check() throws CancellationException {
		if (!isRunning())
			throw new CancellationException();
	}
	
	/** Calls {@link #incrementAndCheck(int)} with a value of 1. */
	public default void incrementAndCheck() {
		incrementAndCheck(1);
	}
	
	/**
	 * Calls {@link #check()} after {@link #increment(int)} with the specified arguments.
	 */
	public default void incrementAndCheck(int count) throws CancellationException {
		// Progress is counted before the check, so the step is recorded even when cancellation is
		// thrown.
		increment(count);
		check();
	}
	
	/** Sets progress in indeterminate mode to the specified state. */
	public default void setIndeterminate(boolean status) {
		// Clearing indeterminate mode resets progress to 0; it does not restore the previous
		// value.
		setProgress(status ? -1 : 0);
	}

	/** Increment progress by the specified amount. */
	public void increment(int amount);
	
	/** Set progress to the specified amount.  Setting progress to {@link #INDETERMINATE} will 
	 * disable progress display. */
	public void setProgress(int progress);
	
	/** Calls {@link #reset(int, int)} with 0 and <code>maximum</code>, respectively.*/
	public default void reset(int maximum) {
		reset(0, maximum);
	}
	
	/**
	 *  Calls {@link #reset(int, int)} with -1 and 100, respectively.
	 *  */
	public default void reset() {
		// Leaves the monitor indeterminate with a maximum of 100, ready for a later setProgress.
		reset(INDETERMINATE, 100);
	}
	
	/** Sets progress to the specified amount and to the specified maximum. */
	public void reset(int progress, int maximum);

	
	/** Sets the maximum progress. */
	public void setMax(int maximum);
	
	/** Sets a fixed progress message. */
	public default void setMessage(String msg) {
		// The fixed message ignores the current and maximum counts.
		setMessageGenerator((curr, max) -> msg);
	}
	
	/** Sets the generator of progress messages. */
	public void setMessageGenerator(BiIntFunction<String> generator);

	
	/** Create a split off of this progress.  */
	public default SplitProgress split(int intervals) {
		return SplitProgress.split(this, intervals);
	}
	
	/** Splits the progress monitor into the specified identical parts, and runs the specified tasks. */
	public default void split(Consumer<? super ITaskProgress>... tasks) 
			throws CancellationException
	{
		// Checked first so an already cancelled task starts none of the parts.
		check();
		// Tasks run one after another on the same split. An exception from one skips the rest, but
		// the split is still closed.
		try (SplitProgress sprog = split(tasks.length)) {
			for (Consumer<? super ITaskProgress> task : tasks) {
				task.accept(sprog);
				// Advances the parent by one interval after each task, whatever the task reported.
				sprog.incrementParent();
			}
		}
	}

	
	/** Returns the current progress message generator. 
	 */
	public BiIntFunction<String> getMessageGen();
	
	/**
	 * Returns a wrapper around this <code>ITaskProgress</code> which ensures that only {@link #setMax(int)}
	 * and {@link #setMessageGenerator(BiIntFunction)} can be called, and does nothing otherwise.  This is
	 * useful when validation progress needs to be reported, but calling progress methods might otherwise
	 * cause a validation routine to skip key methods by tracking progress.
	 */
	public default TaskValidator validateOnly() {
		return new TaskValidator(this);
	}
}

package melvotra.util;

/**
 * Starts a timer on instantiation. Calling reset() or curr() will return the elapsed seconds since
 * instantiation or the last reset().
 * Calling reset() will also restart the timer at the current time.
 */
public class theTimer {
	
	/**
	 * The field initializer starts timing at construction.
	 */
	private long d_tBegin = getTime();

	public double reset() {
		long end = getTime();
		double elapsed = elapsed(d_tBegin,end);
		d_tBegin = end;
		return elapsed;
	}

	public double curr() {
		return elapsed(d_tBegin,getTime());
	}
	
	private long getTime() {
		// nanoTime is only meaningful as a difference between readings.
		return System.nanoTime();
	}
	
	private static double elapsed(long begin,long end) {
		long elapsed = end-begin;
		// For example, 1,500,000,000 ns gives 1.5 s.
		return (((double)elapsed)*0.000000001);
	}	
}

package melvotra.gui;

public class CountToMaxInt extends TrackableSwingWorker {
	
	private int d_count = 0;
	private final int d_max;
	
	public CountToMaxInt(int max) {
		super();
		d_max = max;
	}

	@Override
	public int getTotal() {
		return d_max;
	}
	
	@Override
	public int getCurrent() {
		return d_count;
	}

	@Override
	public Object construct() {
		
		d_count = 0; // restart from zero on each run
		// A max of zero or less skips the loop. Counts 0, 100 and 200 each pause 200 ms, so max
		// 250 sleeps three times.
		while (d_count < getTotal()) {
			// pause every 100 counts
			if ((d_count % 100) == 0) {
				try {
					Thread.sleep(200); // fake pause
				} catch (InterruptedException e) {
					System.out.println("Thread interrupted!");
				}
			}
			d_count++;
		}
		return null; // no output
		
	}

}

/*
 * Counts from zero up to a fixed maximum and reports that maximum and the current count as
 * trackable progress.
 */
package melvotra.util;

import melvotra.gui.Trackable;

public class CountToMaxInt implements Trackable
{
	private int d_count = 0;
	private final int d_max;
	private volatile boolean d_isDone;

	public CountToMaxInt(int max)
	{
		d_max = max;
		d_isDone = false;
	}

	@Override
	public int getTotal()
	{
		return d_max;
	}

	@Override
	public int getCurrent()
	{
		return d_count;
	}

	public void run()
	{
		d_count = 0;
		while (d_count < getTotal())
		{
			// Sleeps 200 ms at every multiple of 100: with max 250 it sleeps at counts 0, 100 and
			// 200, 600 ms in all.
			if (d_count % 100 == 0)
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					System.out.println("Thread interrupted!");
				}
			}
			d_count++;
		}
		d_isDone = true;
	}
}

/*
 * Adds progress tracking to the project's SwingWorker. A Swing timer polls getTotal and getCurrent
 * every ProgressCheckInterval milliseconds and copies them into a BoundedRangeModel that a
 * progress bar can share. start resets the model and the finished flag and starts the timer before
 * the work begins. finished stops polling and fills the model to the total, while interrupt only
 * stops polling.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.Timer;

import melvotra.util.Stopwatch;

public abstract class TrackableSwingWorker extends SwingWorker implements Trackable{

	/**
	 * Polling period, in milliseconds, for the progress timer.
	 */
	public static final int ProgressCheckInterval = 250;
	
	/**
     * Defines timer that periodically checks progress.
     */
    private final Timer d_progressTimer;

    /**
     * Defines model to track progress.
     */
    private final BoundedRangeModel d_brModel;
    
    public Stopwatch d_sw = new Stopwatch();

    private boolean d_isFinished;
    
    public TrackableSwingWorker()
    {
    	 super();
         ActionListener timerAction =
                 new ActionListener()
                 {
                     @Override
                     public void actionPerformed(ActionEvent e)
                     {
                         // javax.swing.Timer fires on the event dispatch thread, so the model is
                         // updated there.
                         checkProgress();
                     }
                 };
         d_progressTimer = new Timer(ProgressCheckInterval, timerAction);
         // Holds value 0 out of a maximum of 100, with zero extent, until the first poll supplies
         // the real total.
         d_brModel = new DefaultBoundedRangeModel(0, 0, 0, 100);
    }

    private void initProgressModel()
    {
        d_brModel.setRangeProperties(0, 0, 0, 100, false);
    }

    
    @Override
    public void start()
    {
        d_isFinished = false;
        // Clears any values left from an earlier run before the timer reads new ones.
        initProgressModel();
        d_progressTimer.start();
        
        super.start();
    }

    @Override
    public void finished()
    {
        d_progressTimer.stop();

        System.out.println("Task completed!!!");
        
        // This last update runs after the timer stops, so the model ends full at the total even if
        // the final poll came before the work ended.
        d_brModel.setMaximum(getTotal());
        d_brModel.setValue(getTotal());
        d_isFinished = true;
    }

    public boolean isFinished()
    {
        return d_isFinished;
    }

    @Override
    public void interrupt()
    {
        d_progressTimer.stop();
        // Stopping the timer first ends polling; d_isFinished stays false after an interrupt.
        super.interrupt();
    }


    public void checkProgress()
    {
    	// The maximum must be set before the value, because DefaultBoundedRangeModel clamps the
    	// value to the current maximum. With total 500 and current 300, setting the value first
    	// under the old maximum of 100 would store 100 and leave it there.
    	d_brModel.setMaximum(getTotal());
        d_brModel.setValue(getCurrent());
    }

    public BoundedRangeModel getProgressModel()
    {
        return d_brModel;
    }
	
	
}

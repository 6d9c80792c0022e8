/*
 * Shows a progress dialog for a task that reports through a TaskProgress. exec runs a Callable on
 * a new thread while the event-dispatch thread keeps pumping events in a SecondaryLoop, with begin
 * and end called around the task. begin starts a one-shot timer and shows the dialog only if the
 * task is still running when the timer fires; end hides the dialog and stops that timer. Both are
 * routed onto the dispatch thread. The dialog polls the progress every 16 ms to update its bar and
 * label, and calls end itself once the task stops running.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;

import melvotra.Intl;
import melvotra.util.TaskProgress;

public class guiProgressMonitor {
	public static final int DEFAULT_DELAY_MS = 500;
	
	private final Window	d_parent;
	private final boolean 	d_modal;
	private final String 	d_title;
	private final TaskProgress d_progress;
	private MonitorDlg		d_dialog;
	private Timer			d_showTimer;	// shown after a given delay
	private int				d_delayMS;
	private boolean			d_confirmOnCancel;
	/**
	 * Called with the dialog when Cancel is accepted; by default it only calls cancel on the
	 * TaskProgress.
	 */
	private Consumer<guiDialog> d_cancel;
	private String			d_cancelText;
	
	public guiProgressMonitor(Window parent, String title, boolean modal, TaskProgress progress) {
		this(parent, title, modal, progress, DEFAULT_DELAY_MS);
	}
	
	public guiProgressMonitor(Window parent, String title, boolean modal, TaskProgress progress, int delayMS) {
		this(parent, title, modal, progress, delayMS, false);
	}
	
	public guiProgressMonitor(Window parent, String title, boolean modal, TaskProgress progress,
							  int delayMS, boolean confirmOnCancel) {
		d_modal = modal;
		d_title = title;
		d_parent = parent;
		d_progress = progress;
		d_delayMS = delayMS;
		d_confirmOnCancel = confirmOnCancel;
		d_cancel = (d) -> progress.cancel();
	}
	
	public void setCancelOp(Consumer<guiDialog> cancel) {
		d_cancel = cancel;
	}
	
	public void setConfirmOnCancel(boolean confirm) {
		d_confirmOnCancel = confirm;
	}
	
	public boolean getConfirmOnCancel() {
		return d_confirmOnCancel;
	}
	
	public void setPopupDelay(int delayMS) {
		d_delayMS = delayMS;
	}
	
	public int getPopupDelay() {
		return d_delayMS;
	}
	
	public void setCancelText(String cancelText) {
		// If the dialog does not exist yet, the stored text is applied later in showDialog.
		if (d_dialog != null) d_dialog.getButton(guiDialog.CANCEL).setText(cancelText);	// cancel button
		d_cancelText = cancelText;
	}
	
	/**
	 * Can be called from any thread; the work is posted to the dispatch thread when needed.
	 */
	public void begin() {
		run(new Runnable() {
			@Override
			public void run() {
				beginEventThread();
			}
		});
	}
	
	public void exec(PMRunnable task) throws ExecutionException {
		// Adapts a PMRunnable to a Callable that returns null.
		exec(() -> { task.run(); return null; });
	}
	
	public <T> T	exec(Callable<T> task) throws ExecutionException {
		// SecondaryLoop.enter must block the dispatch thread while still pumping its events, so
		// any other caller is refused.
		if (!EventQueue.isDispatchThread()) throw new IllegalThreadStateException();
		
		Toolkit  tk = Toolkit.getDefaultToolkit();
		EventQueue eq  = tk.getSystemEventQueue();
		SecondaryLoop loop = eq.createSecondaryLoop();
	    Throwable[] caughtExc = { null };	// allow modification from lambda
	    Object[]	result = { null };
	    
		Runnable execTask = () -> {
			try {
				begin();
				// begin runs on the worker thread here, so it is queued with invokeLater.
				result[0] = task.call();
			}
			catch (Throwable t) {
				caughtExc[0] = t;
			} 
			finally {
        	  end();
        	  // Runs in finally so that the secondary loop always exits and exec returns, even
        	  // when the task throws.
        	  loop.exit();
			}
		};
		
        Application app = Application.getApp(); 
        if (app != null) app.beginWaitCursor();
		new Thread(execTask).start();	// start task on separate thread
		loop.enter();	// keep pumping events on the dispatch thread until the task finishes
		if (app != null) app.endWaitCursor();
		
		if (caughtExc[0] != null) {
			// A CancellationException is rethrown unchanged; any other Throwable, Errors included,
			// is wrapped in an ExecutionException.
			if (caughtExc[0] instanceof CancellationException)	throw (CancellationException) caughtExc[0];
			throw new ExecutionException(caughtExc[0]);
		}
		return (T) result[0];
	}
	
	private void beginEventThread() {
		if (d_showTimer != null || d_dialog != null) return;	// already running
		
		// A zero or negative delay shows the dialog at once, with no timer.
		if (d_delayMS <= 0) showDialog();
		else {
			d_showTimer = new Timer(d_delayMS, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// With no TaskProgress the dialog always shows; a task that has already
					// finished shows nothing.
					if (d_progress == null || d_progress.isRunning()) {
						showDialog();
					}
				}
			});
			d_showTimer.setRepeats(false);
			d_showTimer.start();
		}
	}
	
	private void showDialog() {
		d_dialog = new MonitorDlg(d_parent, d_title, d_progress, guiProgressMonitor.this);
		// Closing the window does nothing; the only way to cancel is the Cancel button, through
		// the validator below.
		d_dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		
		// Returning false keeps the dialog open; the confirmation is asked only while the task is
		// still running.
		d_dialog.setCancelValidator((d) -> {
			if (d_confirmOnCancel) {	// ask first?
				if (d_progress.isRunning()) {	// only ask if relevant
					int opt = JOptionPane.showConfirmDialog(
								d_dialog, Intl.intl("Are you sure you want to cancel?"),
								Intl.intl("Cancel?"), JOptionPane.YES_NO_OPTION);
					if (opt != JOptionPane.YES_OPTION) return false;
				}
			}
			d_cancel.accept(d);
			return true;
		});
		if (d_cancelText != null) {
			d_dialog.getButton(guiDialog.CANCEL).setText(d_cancelText);
		}
		if (d_modal) 	d_dialog.doModal();
		else			d_dialog.doModeless();
	}
	
	public void end() {
		run(new Runnable() {
			@Override
			public void run() {
				endEventThread();
			}
		});
	}
	
	private void endEventThread() {
		// handle case where 0-delay dialog created from loop while dispatch thread blocked calling setVisible(true),
		// so cannot call setVisible(false) here until that loops ends and returns to modified dispatch thread
		if (d_dialog != null) {
			if (!EventQueue.isDispatchThread()) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						d_dialog.setVisible(false);
					}
				});
			}
			else d_dialog.setVisible(false);
		}
		
		if (d_showTimer != null) d_showTimer.stop();	// ensure we don't show after task ends
	}
	
	/** Run a task on the event-dispatch thread.
	 */
	private void run(Runnable runner) {
		// Runs the runner at once on the dispatch thread, otherwise queues it.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(runner);
		}
		else runner.run();
	}
	
	public interface PMRunnable {
		void run() throws Exception;
	}
	
	/**
	 * Dialog with an information icon, a message label and a progress bar, refreshed from the
	 * TaskProgress by its own timer.
	 */
	private static class MonitorDlg extends guiDialog {
		private static final long serialVersionUID = 1L;
		private final guiLabel d_messageLbl;
		private final JProgressBar d_progBar;
		private final TaskProgress d_progress;
		private final guiProgressMonitor d_guiProgressMonitor;
		
		public MonitorDlg(Window parent, String title, TaskProgress progress, guiProgressMonitor mon) {
			super(parent, title, CANCEL);
			d_progress = progress;
			d_guiProgressMonitor = mon;
			
			Icon icon = UIManager.getIcon("OptionPane.informationIcon");
			guiLabel iconLbl = new guiLabel(icon);
			// The sample text is there only to get a one-line height for the fixed 200-pixel
			// width; the label is cleared right after.
			d_messageLbl = new guiLabel("testtext");
			d_messageLbl.setPreferredSize(new Dimension(200,d_messageLbl.getPreferredSize().height));
			d_messageLbl.setText("");
			d_progBar = new JProgressBar();
			d_progBar.setPreferredSize(
					new Dimension(200,d_progBar.getPreferredSize().height));
			
			guiPanel iconPanel = new guiPanel(new BorderLayout());
			iconPanel.add(iconLbl, BorderLayout.NORTH);
			
			guiPanel messagePanel = new guiPanel();
			messagePanel.setBorder(BorderFactory.createEmptyBorder(0,12,0,0));
			
			GridBagHelper gb = new GridBagHelper(messagePanel);
			gb.addFilledRow(d_messageLbl);
			gb.addFilledRow(d_progBar);
			
			guiPanel cp = getDialogPane();
			cp.setLayout(new BorderLayout());
			cp.add(iconPanel, BorderLayout.WEST);
			cp.add(messagePanel, BorderLayout.CENTER);
			
			setResizable(true);
			
			// About 60 refreshes a second; the timer is stopped only when the window is closed.
			Timer updateTimer = new Timer(16, (e) -> update());
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					updateTimer.stop();
				}
			});
			updateTimer.start();
			// Fills the bar and message at once so that the first display is not blank.
			update();
		}
		
		public void update() {
			// Once the task has stopped, this calls end on every tick while the timer runs.
			if (!d_progress.isRunning()) 
				d_guiProgressMonitor.end();
			
			// Read as {done, total}: {3, 10} shows a determinate bar at 30%, while null switches
			// to an indeterminate bar with no percentage text.
			int[] progress =d_progress.getProgress();
			if (progress == null) {
				d_progBar.setStringPainted(false);
				d_progBar.setIndeterminate(true);
			}
			else {
				d_progBar.setStringPainted(true);
				d_progBar.setIndeterminate(false);
				d_progBar.setMaximum(progress[1]);
				d_progBar.setValue(progress[0]);
			}
			d_messageLbl.setText(d_progress.getMessage());
			
			repaint();
		}
	}	
}

/*
 * Groups child tasks into three lists and runs them as one undoable unit, with updates paused on
 * every mediator in its set. Tasks added before the first run go into the predetermined list. On
 * the first run the state field advances so that tasks the subclass hooks add land in the first or
 * last runtime list. Run executes first, predetermined and last in that order, and undo walks them
 * back in exact reverse. Estimate, undoability and major status are combined across all three
 * lists.
 */
package melvotra.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import melvotra.gui.Mediator;

/**
 * A Task made of other tasks. Tasks are added in groups (predetermined tasks, then tasks queued
 * at the beginning and end of the run), which are run and undone as one with the updates of all
 * domain mediators paused.
 */
public class CompositeTask<T extends Mediator> implements Task
{
	/**
	 * These constants select which list getCurrentTasks appends to; d_state advances through them,
	 * 0 to 3, only inside run.
	 */
	private static final int STATE_PREDETERMINEDTASKS = 0;
	private static final int STATE_FIRSTRUNTIMETASKS = 1;
	private static final int STATE_LASTRUNTIMETASKS = 2;
	private static final int STATE_TASKADDINGCOMPLETE = 3;

	/**
	 * Called on the first run; tasks added here run before the predetermined tasks.
	 */
	protected void queueBeginRuntimeTasks()
	{
		// default: do nothing
	}

	/**
	 * Called on the first run; tasks added here run after the predetermined tasks.
	 */
	protected void queueEndRuntimeTasks()
	{
		// default: do nothing
	}

	private int d_state = STATE_PREDETERMINEDTASKS;

	private List<Task> d_currentAddTasks;

	/**
	 * Created lazily by getCurrentTasks, so null means no task was added to that group; every
	 * reader treats null as empty.
	 */
	private List<Task> d_predeterminedTasks;
	private List<Task> d_firstRuntimeTasks;
	private List<Task> d_lastRuntimeTasks;

	private final Set<T> d_mediators;

	/**
	 * Doesn't let you have multiple domains
	 *
	 * @param mediator
	 */
	public CompositeTask(T mediator)
	{
		// A null mediator gives an empty set, so the pause and resume loops do nothing.
		this(mediator != null
				? (Set<T>) Sets.fromArrayIHS(mediator) :
				new IdentityHashSet<T>());
	}

	/**
	 * @param mediators
	 */
	public CompositeTask(Set<T> mediators)
	{
		d_mediators = new IdentityHashSet<T>(mediators);
	}

	public final Set<T> getDomains()
	{
		return d_mediators;
	}

	public void addTask(Task t)
	{
		// EmptyTask.INSTANCE and null are dropped, so neither ever lands in a list.
		if (t == EmptyTask.INSTANCE)
		{
			return;
		}

		assert d_predeterminedTasks == null || d_firstRuntimeTasks == null || d_lastRuntimeTasks == null;

		if (t == null)
		{
			return;
		}

		// The target list depends on d_state, so calls made from the queue hooks during run go
		// into the runtime lists.
		List<Task> tasks = getCurrentTasks();
		tasks.add(t);
	}

	private List<Task> getCurrentTasks()
	{
		switch (d_state)
		{
			case STATE_PREDETERMINEDTASKS:
				if (d_predeterminedTasks == null)
				{
					d_predeterminedTasks = new ArrayList<Task>();
				}
				return d_predeterminedTasks;
			case STATE_FIRSTRUNTIMETASKS:
				if (d_firstRuntimeTasks == null)
				{
					d_firstRuntimeTasks = new ArrayList<Task>();
				}
				return d_firstRuntimeTasks;
			case STATE_LASTRUNTIMETASKS:
				if (d_lastRuntimeTasks == null)
				{
					d_lastRuntimeTasks = new ArrayList<Task>();
				}
				return d_lastRuntimeTasks;
			default:
				assert false;
				return null;
		}
	}

	@Override
	public boolean canUndo()
	{
		return canUndoList(d_predeterminedTasks) &&
				canUndoList(d_firstRuntimeTasks) &&
				canUndoList(d_lastRuntimeTasks);
	}

	private boolean canUndoList(List<Task> list)
	{
		if (list == null)
		{
			return true;
		}

		for (Task t : list)
		{
			if (!t.canUndo())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public int getEst()
	{
		// Takes the largest single child estimate, not a sum: lists with estimates {3, 7} and {5}
		// give 7. Because est starts at 0, negative estimates yield 0.
		int est = 0;
		int predetEst = getListEst(d_predeterminedTasks);
		int firstEst = getListEst(d_firstRuntimeTasks);
		int lastEst = getListEst(d_lastRuntimeTasks);

		if (predetEst > est)
		{
			est = predetEst;
		}
		if (firstEst > est)
		{
			est = firstEst;
		}
		if (lastEst > est)
		{
			est = lastEst;
		}

		return est;
	}

	public int getListEst(List<Task> list)
	{
		int est = 0;

		if (list == null)
		{
			return est;
		}

		for (Task t : list)
		{
			if (t.getEst() > est)
			{
				est = t.getEst();
			}
		}

		return est;
	}

	@Override
	public boolean isMajor()
	{
		// Returns true as soon as any child in any list is major.
		if (d_predeterminedTasks != null)
		{
			for (Task t : d_predeterminedTasks)
			{
				if (t.isMajor())
				{
					return true;
				}
			}
		}
		if (d_firstRuntimeTasks != null)
		{
			for (Task t : d_firstRuntimeTasks)
			{
				if (t.isMajor())
				{
					return true;
				}
			}
		}
		if (d_lastRuntimeTasks != null)
		{
			for (Task t : d_lastRuntimeTasks)
			{
				if (t.isMajor())
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void undo()
	{
		pauseUpdates();
		{
			// Reverses run's order of first, predetermined, last, and each list is undone back to
			// front, so every task is undone before any task that ran earlier.
			undoList(d_lastRuntimeTasks);
			undoList(d_predeterminedTasks);
			undoList(d_firstRuntimeTasks);
		}
		resumeUpdates();
	}

	private void undoList(List<Task> list)
	{
		if (list == null)
		{
			return;
		}

		// The iterator starts past the last element, so previous() walks from the end down to
		// index 0.
		ListIterator<Task> revIt = list.listIterator(list.size());
		while (revIt.hasPrevious())
		{
			revIt.previous().undo();
		}
	}

	@Override
	public void run()
	{
		pauseUpdates();
		{
			// The hooks run only on the first run; running again after undo replays the same lists
			// without queuing the runtime tasks twice.
			if (d_state != STATE_TASKADDINGCOMPLETE)
			{
				// d_state is set before each hook so that addTask calls made inside it go to the
				// matching list.
				d_state = STATE_FIRSTRUNTIMETASKS;
				queueBeginRuntimeTasks();
				d_state = STATE_LASTRUNTIMETASKS;
				queueEndRuntimeTasks();
				d_state = STATE_TASKADDINGCOMPLETE;
			}

			runList(d_firstRuntimeTasks);
			runList(d_predeterminedTasks);
			runList(d_lastRuntimeTasks);
		}
		resumeUpdates();
	}

	private void runList(List<Task> list)
	{
		if (list == null)
		{
			return;
		}

		for (Task t : list)
		{
			t.run();
		}
	}

	protected void pauseUpdates(boolean listenToEvents)
	{
		for (T med: d_mediators)
		{
			med.pauseUpdates(listenToEvents);
		}
	}

	protected void pauseUpdates()
	{
		for (T med: d_mediators)
		{
			med.pauseUpdates();
		}
	}

	protected void resumeUpdates()
	{
		for (T med: d_mediators)
		{
			med.resumeUpdates();
		}
	}
}

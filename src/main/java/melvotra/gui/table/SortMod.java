package melvotra.gui.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * Maps view rows to model rows sorted by the values of one column (guiTable.ASCENDING/DESCENDING), or unsorted
 * (guiTable.NONE). View rows beyond the sorted ones (the add row) map to themselves. Empty cells sort last.
 */
public class SortMod
{
	private int d_column = 0;
	private int d_order = guiTable.NONE;
	private int[] d_toModel = new int[0];
	private int[] d_toView = new int[0];

	public void sort(TableModel mod, int column, int order)
	{
		d_column = column;
		d_order = order;
		int n = mod == null ? 0 : mod.getRowCount();
		List<Integer> rows = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++)
			rows.add(i);
		if (order != guiTable.NONE && column >= 0 && column < mod.getColumnCount())
		{
			Comparator<Object> cmp = SortMod::compare;
			Comparator<Object> dirCmp = order == guiTable.DESCENDING ? cmp.reversed() : cmp;
			rows.sort(Comparator.comparing(r -> mod.getValueAt(r, column), Comparator.nullsLast(dirCmp)));
		}
		d_toModel = new int[n];
		d_toView = new int[n];
		for (int v = 0; v < n; v++)
		{
			d_toModel[v] = rows.get(v);
			d_toView[rows.get(v)] = v;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b)
	{
		if (a instanceof Comparable && a.getClass().isInstance(b))
			return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	public int getModelIndex(int viewRow)
	{
		return viewRow >= 0 && viewRow < d_toModel.length ? d_toModel[viewRow] : viewRow;
	}

	/** @return view row of a model row, -1 for a row not sorted */
	public int getSortIndex(int modelRow)
	{
		return modelRow >= 0 && modelRow < d_toView.length ? d_toView[modelRow] : -1;
	}

	public int getSortOrder()
	{
		return d_order;
	}

	public int getSortColumn()
	{
		return d_column;
	}
}

package melvotra.gui.table;

/** A table model that moves its rows itself (keeping the row objects) rather than by removing and inserting them. */
public interface IRowMoveable
{
	/**
	 * Moves rows[0..lastRow] (ascending model indices) by direction (-1 up, 1 down).
	 */
	void moveRows(int[] rows, int direction, int lastRow);
}

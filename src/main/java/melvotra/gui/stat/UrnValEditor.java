package melvotra.gui.stat;

import java.awt.Color;
import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiLabel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.gui.value.AValEditor;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

/**
Value Editor for {@link IUrn}.

<p>[[%] | value] table editor
<p>Value {@link TableCellEditor} is given.
*/
public class UrnValEditor <T>
extends AValEditor <IUrn <T>>
{
    private static final long serialVersionUID = 5596382924189611784L;

    /**
    Table
    <p>{ [%], value }
    <p>Immutable
    */
    private final guiTable d_table;
    /**
     * Used as a reentrancy guard, not for threading: while loadValue holds the permit, table model
     * events do not push the half-rebuilt table back as the value, and a load started from inside
     * updateValue returns at once.
     */
    private final java.util.concurrent.Semaphore d_valLock = new java.util.concurrent.Semaphore (1);
    /**
    Total sum distribution percent label
    */
    private final guiLabel d_sumDistriPercent = new guiLabel ();

    /**
    Create UrnValEditor

    @param cls             value class
    @param valueName       table value column name
    @param additionalNote  Additional Note below table, or null
    @param preferredHeight preferred height in pixels (rowHeight * #rows + headers)
    @param valueCellEditor value cell editor
    @param valueCellRenderer value cell renderer
    */
    @SuppressWarnings ({"unchecked", "rawtypes"})
    public UrnValEditor (
        final Class <T> cls,
        final String valueName,
        final String additionalNote,
        final int preferredHeight,
        final TableCellEditor valueCellEditor,
        final TableCellRenderer valueCellRenderer
    )
    {
        // The generic class literal cannot be written, so the raw IUrn class is cast.
        super ((Class <IUrn <T>>)(Class)IUrn.class);

        getSumDistriPercent ().setForeground (Color.BLUE);

        final String [] headers = {
            Intl.intl ("%"),
            valueName,
        };
        final guiTableEditor ed = new guiTableEditor (
            guiTableUtil.fixedColumnTable (
                headers,
                new Class [] {Double.class, cls}
            ),
            6 // starting number rows
            );

        d_table = registerEd (ed.getTable ());
        d_table.setNullValuesAllowed (false);
        d_table.getModel ().addTableModelListener (
            e -> {
                // Fails while loadValue is filling the table, so each row change during a load
                // does not call updateValue.
                if (d_valLock.tryAcquire ())
                {
                    updateValue ();
                    d_valLock.release ();
                }
                // Runs even when the value update is skipped, so the total label follows every
                // cell change.
                updateSumDistriPercent ();
            }
            );
        d_table.getColumnModel ().getColumn (1).setCellEditor (valueCellEditor);
        d_table.getColumnModel ().getColumn (1).setCellRenderer (valueCellRenderer);
        d_table.autoSizeColumns (700);
        // Set after auto-sizing so these widths are the ones that remain.
        d_table.getColumnModel ().getColumn (0).setPreferredWidth (60);
        d_table.getColumnModel ().getColumn (1).setPreferredWidth (140);
        d_table.setPreferredScrollableViewportSize (new Dimension (
            d_table.getPreferredSize ().width,
            Math.max (preferredHeight, d_table.getPreferredSize ().height)
            ));

        final GridBagHelper gb = new GridBagHelper (this);
        gb.addRow (ed,                      new double [] {1, 1});
        gb.addRow (getSumDistriPercent ()                        );
        if (additionalNote != null)
            gb.addRow (new MultiLineLabel (additionalNote), 1.0);

    } // constructor

    @Override
    public void add (final GridBagHelper gb)
    {
        gb.addRow (this, 1.0);
    }

    @Override
    protected void loadValue (final IUrn <T> value)
    {
        // Already held means this load was triggered by the table's own update; rewriting the
        // table then would fight the edit in progress.
        if (! d_valLock.tryAcquire ()) return;

        final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel ();
        // Removes from the last row down so the remaining indices stay valid.
        for (int count = model.getRowCount (), i = count - 1; 0 <= i; --i)
            model.removeRow (i);
        if (value != null)
        {
            int i = 0;
            for (final Map.Entry <T, Double> entry: value.getWeights ().entrySet ())
            {
                // Weights are fractions and the column shows percent: a weight of 0.25 becomes
                // 25.0.
                model.setValueAt (100.0 * entry.getValue (), i, 0);
                model.setValueAt (entry.getKey (),           i, 1);
                ++i;
            } // for
        } // if

        updateSumDistriPercent ();
        // A freshly loaded value counts as unchanged.
        setModified (false);
        d_valLock.release ();

    } // loadValue

    @Override
    protected IUrn <T> saveValue ()
    {
        final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel ();
        final int rows = model.getRowCount ();
        // Keeps row order for the new urn.
        final Map <T, Double> vals = new LinkedHashMap <> ();
        for (int i = 0; i < rows; ++i)
        {
            final Double percent = (Double)model.getValueAt (i, 0);
            @SuppressWarnings ("unchecked") final T key = (T)model.getValueAt (i, 1);
            if ((percent != null) && (key != null)) // incomplete rows are ignored
                vals.merge (key, percent / 100.0, Double::sum); // update val, in case key duplicated
        }
        return UrnUtil.newUrn (vals);
    } // saveValue

    /*
    Overridden to validate if values will create valid object.
    @param showWarn if true, will show warning
    @return true: pass, false: invalid value(s)
    */
    @Override
    public boolean validateData (final boolean showWarn, final boolean allowModify)
    {
        if (! super.validateData (showWarn, allowModify)) return false;

        // Each percent must be checked for range before the total, so one bad cell is flagged on
        // its own.
        for (int i = 0; i < d_table.getRowCount (); ++i)
        {
            final Double val = (Double)d_table.getValueAt (i, 0);
            if ((val != null) && ((val < 0) || (val > 100)))
            {
                if (showWarn)
                {
                    final String msg = Intl.intl ("Each percentage must be >= 0 && <= 100.");
                    d_table.flagInvalidCell (i, 0, showWarn, allowModify, msg);
                } // if
                return false;
            } // if
        } // for

        final double totalPercent = getTotalPercent ();
        // The total must be 100 within 1.0E-6; for example 33.3 + 33.3 + 33.3 = 99.9 fails.
        if (! testOneHundredPercent (totalPercent))
        {
            if (showWarn)
                JOptionPane.showMessageDialog (
                    this,
                    Intl.intl ("The total distribution must add to 100%."),
                    Intl.intl ("Invalid Distribution"),
                    JOptionPane.ERROR_MESSAGE
                    );
            return false; // bad value(s) found
        } // if

        return true; // no bad values
    } // validateData

    /**
    Get total percentage. Only null doubles are ignored.
    @return total percent
    */
    private double getTotalPercent ()
    {
        double percent = 0;
        for (int i = 0; i < d_table.getModel ().getRowCount (); ++i)
        {
            final Double val = (Double)d_table.getValueAt (i, 0);
            if (val != null) percent += val;
        } // for
        return percent;

    } // getTotalPercent

    /**
    Label that shows total sum distribution percent
 
    @return the sumDistriPercent label
    */
    public guiLabel getSumDistriPercent ()
    {
        return d_sumDistriPercent;
    }

    /**
    Update the (sum distribution percent) label text to show current value.
    */
    private void updateSumDistriPercent ()
    {
        final double sum = getTotalPercent ();
        final Color color = testOneHundredPercent (sum) ? Color.BLUE : Color.RED;
        getSumDistriPercent ().setForeground (color);
        // %.0f rounds for display, so a total of 99.6 reads "100%" while still shown in red.
        final String text = String.format (Intl.intl ("Total Distribution: %.0f%%"), sum);
        getSumDistriPercent ().setText (text);
    }

    /**
     * Test whether sum is 100%
     * 
     * @param sum - sum of percentages
     * @return true is 100%, ortherwise false.
     */
    private boolean testOneHundredPercent (final double sum)
    {
        return theUtil.eq (sum, 100.0, 1.0E-6);
    }

} // class UrnValEditor

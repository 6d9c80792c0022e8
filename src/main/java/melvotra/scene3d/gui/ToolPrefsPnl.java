/*
 * Builds a preferences panel holding a limit on manipulation handles and a toggle for asynchronous
 * snapping, laid out under a "Tools" title through a GridBagHelper. load copies both preference
 * values from a TeciProps into the fields and save writes the field contents back under the same
 * keys, so the fields act as the editing buffer between the two calls. The constructor calls add
 * on its own helper and then finalizes the rows.
 */
package melvotra.scene3d.gui;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.util.IntVR;
import melvotra.util.TeciProps;

public class ToolPrefsPnl extends guiPanel {

    private static final long serialVersionUID = 1L;
    public final static String MAX_ALIAS = Intl.intl("max");
    public final ValueField<Integer> maxHandles =
            ValueFields.intFld(IntVR.above(0, true));
    public final guiCheckBox asyncSnap;

    public ToolPrefsPnl() {
        // The field initializer has already run, so the alias can be attached here; it lets the
        // localized "max" text stand for Integer.MAX_VALUE, which the tooltip tells users to enter
        // to disable the limit.
        maxHandles.alias(Integer.MAX_VALUE, MAX_ALIAS);
        asyncSnap = new guiCheckBox(Intl.intl("Enable asynchronous snapping"));
        asyncSnap.setToolTipText("<html>"
                + Intl.intl("Improves drawing and manipulation tool responsiveness by calculating<br>"
                        + "the snap position in the background. The cursor position is adjusted<br>"
                        + "once the calculation is complete."));
        // asyncSnap must be created before this point because add places it in a row.
        final GridBagHelper gb = new GridBagHelper(this);
        add(gb);
        gb.finalizeRows();
    }

    /**
     * Public and parameterized by the helper, so these rows can also be appended to another
     * panel's grid.
     */
    public void add(final GridBagHelper gb) {
        gb.addTitle(Intl.intl("Tools"));
        gb.indent();
        // The %s is filled with MAX_ALIAS, so the word the tooltip shows is the same one the field
        // accepts.
        gb.addRow(guiUtil.lbl(Intl.intl("Maximum manipulation handles:"),
                "<html>"
                + String.format(
                        Intl.intl("The maximum number of handles that will be displayed when an object is selected.<br>"
                                + "Larger values may cause complex objects to take longer to select, but will provide<br>"
                                + "greater editing capabilities.<p>Enter <b>%s</b> to disable the limit."),
                        MAX_ALIAS)),
                maxHandles, 0);
        gb.addRow(asyncSnap, 0);
        gb.unindent();
    }

    @Override
    public boolean validateData(final boolean showWarn, final boolean allowModify) {
        return super.validateData(showWarn, allowModify);
    }

    public void load(final TeciProps prefs) {
        maxHandles.setValue(prefs.get(ManipMgr.PREF_MAX_HANDLES));
        asyncSnap.setSelected(prefs.get(CursorTool.PREF_ENABLE_ASYNC_SNAP));
    }

    public void save(final TeciProps prefs) {
        prefs.set(ManipMgr.PREF_MAX_HANDLES, maxHandles.getValue());
        prefs.set(CursorTool.PREF_ENABLE_ASYNC_SNAP, asyncSnap.isSelected());
    }
}

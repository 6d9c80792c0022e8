/*
 * A Swing panel that edits two triangulation settings kept in an IPropertySet: a normal tolerance
 * angle in degrees, and a count of NURB gridlines between knots. The constructor builds labelled
 * rows through GridBagHelper. init copies the stored values into the fields. commit writes the
 * field values back through setIfNotDefault, and preview runs commit on the object it is given and
 * returns that object.
 */
package melvotra.cad.in.teigha;

import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.NonSI;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;

public class TeighaTriangulationPnl extends guiPanel implements IEditor<IPropertySet> {
	private static final long serialVersionUID = -3380112842058603916L;

	public static final IPropertySet.Prop<UnitDouble> NORMAL_TOLERANCE =
			new IPropertySet.Prop<>("TeighaTriangulationPnl.NORMAL_TOLERANCE", new UnitDouble(15, NonSI.DEGREE_ANGLE));
	public static final IPropertySet.Prop<Integer> BETWEEN_KNOTS = new IPropertySet.Prop<>("TeighaTriangulationPnl.BETWEEN_KNOTS", 5);

	/**
	 * Both keys, in the same order as the rows are laid out: normal tolerance first, then
	 * gridlines.
	 */
	public static final List<? extends IPropertySet.Prop<?>> PROPS = Arrays.asList(NORMAL_TOLERANCE, BETWEEN_KNOTS);

	/**
	 * The value range is UnitDoubleVR.between over 0 to 90 degrees, and the unit source is fixed
	 * to degrees, so the field always works in degrees.
	 */
	private final ValueField<UnitDouble> d_normTol = ValueFields.udFld(NORMAL_TOLERANCE.defVal,
			UnitDoubleVR.between(0, 90, NonSI.DEGREE_ANGLE, false, true),
			new ConstantUnitSrc(NonSI.DEGREE_ANGLE));
	/**
	 * Gridline counts are limited to 0 through 100, and the field starts at the default of 5.
	 */
	private final ValueField<Integer> d_betweenKnots = ValueFields.intFld(BETWEEN_KNOTS.defVal,
			IntVR.between(0, 100, true, true));

	public TeighaTriangulationPnl() {
		setLayout(new GridBagLayout());

		GridBagHelper gbh = new GridBagHelper(this);

		add(gbh);

		// finalizeRows runs only after add has placed both rows.
		gbh.finalizeRows();
	}

	/**
	 * This method is public so a caller can put these two rows into its own GridBagHelper instead
	 * of this panel's layout.
	 */
	public void add(GridBagHelper gbh) {
		guiLabel normTolLab = new guiLabel(Intl.intl("Normal Tolerance:")); //$NON-NLS-1$
		normTolLab.setToolTipText(Intl.intl("Controls sphere, cone, torus, and cylinder detail. Decreasing tolerance increases quality.")); //$NON-NLS-1$
		
		guiLabel betweenKnotsLab = new guiLabel(Intl.intl("NURB Gridlines:")); //$NON-NLS-1$
		betweenKnotsLab.setToolTipText(Intl.intl("Improve NURB tesselation quality by adding additional breaks between knots.")); //$NON-NLS-1$

		gbh.addRow(normTolLab, d_normTol);
		gbh.addRow(betweenKnotsLab, d_betweenKnots);
	}

	@Override
	public void init(IPropertySet props) {
		d_normTol.setValue(props.get(NORMAL_TOLERANCE));
		d_betweenKnots.setValue(props.get(BETWEEN_KNOTS));
	}

	@Override
	public IPropertySet preview(IPropertySet previewObj) {
		commit(previewObj);
		return previewObj;
	}

	@Override
	public IPropertySet commit(IPropertySet props) {
		props.setIfNotDefault(NORMAL_TOLERANCE, d_normTol.getValue());
		props.setIfNotDefault(BETWEEN_KNOTS, d_betweenKnots.getValue());
		return props;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
}

/*
 * Groups property editors that satisfy IPropEditor: each exposes a fixed, indexed set of Swing
 * components plus a typed value getter and setter. A caller asks getNumComponents and then fetches
 * each component by index, from zero up to that count minus one. The labelled editors put their
 * label at index 0 and their input fields after it, returning null for any other index. The
 * Point3d and UnitDouble editors read and write through unit fields, holding each number in a
 * single unit.
 */
package melvotra.gui;

import java.lang.reflect.Constructor;

import javax.swing.JComponent;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

public class PropEditors {

	public static class BoolPropEditor implements IPropEditor<Boolean>
	{
		private final guiCheckBox d_check;
		public BoolPropEditor(String label)
		{
			// The label text goes on the check box itself, so this editor has one component and no
			// separate label.
			d_check = new guiCheckBox(label);
		}

		@Override
		public int getComponentWidth(int i) {
			return 10;
		}

		@Override
		public JComponent getEditorComponent(int i) 
		{
			return d_check;
		}

		@Override
		public int getNumComponents() 
		{
			return 1;
		}

		@Override
		public Boolean getValue() 
		{
			return d_check.isSelected();
		}

		@Override
		public void setValue(Boolean value) 
		{
			// setSelected takes a primitive boolean, so a null value throws NullPointerException
			// on unboxing.
			d_check.setSelected(value);
		}
	}

	public static class Point3dPropEditor implements IPropEditor<javax.vecmath.Point3d>
	{
		private final guiLabel d_lab;
		private final org.jscience.physics.units.Unit d_naturalUnit;
		private guiUnitDoubleField d_xField;
		private guiUnitDoubleField d_yField;
		private guiUnitDoubleField d_zField;

		public Point3dPropEditor(String label, org.jscience.physics.units.Unit u) 
		{
			this(label, u, guiUnitDoubleField.class);
		}

		public Point3dPropEditor(String label, org.jscience.physics.units.Unit u, Class<? extends guiUnitDoubleField> fldType)
		{
			d_lab = new guiLabel(label);
			d_naturalUnit = u;

			try {
				// The field class is chosen by reflection and must have a public constructor
				// taking one Unit; that one constructor builds all three fields, so they share a
				// type and a unit.
				Constructor<? extends guiUnitDoubleField> cons = fldType.getConstructor(org.jscience.physics.units.Unit.class);
				d_xField = cons.newInstance(u);
				d_yField = cons.newInstance(u);
				d_zField = cons.newInstance(u);
			} 
			catch (Exception e) 
			{
				// On any reflection failure the stack trace is printed and plain
				// guiUnitDoubleField instances are used, so the editor still has three fields.
				e.printStackTrace();
				d_xField = new guiUnitDoubleField(u);
				d_yField = new guiUnitDoubleField(u);
				d_zField = new guiUnitDoubleField(u);
			}
		}

		@Override
		public int getComponentWidth(int i) {
			return 1;
		}

		@Override
		public JComponent getEditorComponent(int i) 
		{
			// Index 0 is the label, and 1, 2 and 3 are the x, y and z fields.
			if (i == 0) 
			{
				return  d_lab;
			}
			else if (i == 1)
			{
				return d_xField;
			}
			else if (i == 2)
			{
				return d_yField;
			}
			else if (i == 3)
			{
				return d_zField;
			}

			return null;			
		}

		@Override
		public int getNumComponents() {
			return 4;
		}

		@Override
		public javax.vecmath.Point3d getValue() 
		{
			// Each coordinate is read as a UnitDouble and asked for its value in d_naturalUnit,
			// the same unit setValue writes in.
			double x = d_xField.getValue().getValue(d_naturalUnit);
			double y = d_yField.getValue().getValue(d_naturalUnit);
			double z = d_zField.getValue().getValue(d_naturalUnit);

			return new javax.vecmath.Point3d(x, y, z);
		}

		@Override
		public void setValue(javax.vecmath.Point3d value) 
		{
			// Each plain double from the point is wrapped as a UnitDouble in d_naturalUnit before
			// it goes into its field.
			d_xField.setValue(new UnitDouble(value.x, d_naturalUnit));
			d_yField.setValue(new UnitDouble(value.y, d_naturalUnit));
			d_zField.setValue(new UnitDouble(value.z, d_naturalUnit));
		}
	}

	public static class StringPropEditor implements IPropEditor<String>
	{
		private final guiLabel d_lab;
		private final guiTextField d_textField;

		public StringPropEditor(String label)
		{
			d_lab = new guiLabel(label);
			d_textField = new guiTextField();
		}

		@Override
		public int getComponentWidth(int i) {
			return 1;
		}

		@Override
		public JComponent getEditorComponent(int i) 
		{
			if (i == 0) 
			{
				return d_lab;
			}

			if (i == 1) 
			{
				return d_textField;
			}

			return null;
		}

		@Override
		public int getNumComponents() {
			return 2;
		}

		@Override
		public String getValue() 
		{
			return d_textField.getValue();
		}

		@Override
		public void setValue(String value) 
		{
			d_textField.setValue(value);
		}
	}


	public static class UnitDoublePropEditor implements IPropEditor<UnitDouble>
	{
		private final guiLabel d_lab;
		private final guiUnitDoubleField d_udField;

		public UnitDoublePropEditor(String label, org.jscience.physics.units.Unit u, UnitDoubleVR vr)
		{
			// Builds the field from the unit and the UnitDoubleVR, then hands it to the
			// constructor that takes a ready-made field.
			this(label, new guiUnitDoubleField(u, vr));
		}

		public UnitDoublePropEditor(String label, guiUnitDoubleField fld)
		{
			d_lab = new guiLabel(label);
			d_udField = fld;
		}

		@Override
		public int getComponentWidth(int i) 
		{
			return 1;
		}

		@Override
		public JComponent getEditorComponent(int i) {
			if (i == 0) 
			{
				return  d_lab;
			}

			if (i == 1)
			{
				return d_udField;
			}

			return null;
		}

		@Override
		public int getNumComponents() {
			return 2;
		}

		@Override
		public UnitDouble getValue() 
		{
			return d_udField.getValue();
		}

		@Override
		public void setValue(UnitDouble value) 
		{
			d_udField.setValue(value);
		}
	}
}

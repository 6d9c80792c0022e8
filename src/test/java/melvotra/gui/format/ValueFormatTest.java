package melvotra.gui.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiFormattedFld;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

public class ValueFormatTest {

	private static <T> T enter(guiFormattedFld<T> fld, String text) throws ParseException {
		fld.setText(text);
		fld.commitEdit();
		return fld.getValue();
	}

	@Test
	public void intFieldParsesFormatsAndRefusesOutOfRange() throws ParseException {
		ValueField<Integer> fld = ValueFields.intFld(IntVR.between(3, 9, true, false));
		assertEquals(3, fld.getValue());
		assertEquals(7, enter(fld, " 7 "));
		assertThrows(ParseException.class, () -> enter(fld, "9"));
		assertThrows(ParseException.class, () -> enter(fld, "4.5"));
		assertThrows(ParseException.class, () -> enter(fld, "99999999999"));
		assertEquals(7, fld.getValue());

		assertEquals(true, fld.alias(Integer.MAX_VALUE, "Unlimited"));
		fld.setFilter(null);
		assertEquals(Integer.MAX_VALUE, enter(fld, "unlimited"));
		fld.setValue(Integer.MAX_VALUE);
		assertEquals("Unlimited", fld.getText());
		assertEquals(12L, enter(ValueFields.fld(Long.class), "12"));
	}

	@Test
	public void doubleAndUnitFields() throws ParseException {
		ValueField<Double> dFld = ValueFields.doubleFld(DoubleVR.above(0.0, false));
		assertEquals(2.5, enter(dFld, "2.5"));
		assertThrows(ParseException.class, () -> enter(dFld, "-1"));

		ValueField<UnitDouble> udFld = ValueFields.udFld(DoubleVR.above(0.0, false), SI.METER);
		assertEquals(0.9144, enter(udFld, "3 ft").getValue(SI.METER), 1e-9);
		assertEquals(2.0, enter(udFld, "2").getValue(SI.METER), 1e-9);
		assertThrows(ParseException.class, () -> enter(udFld, "-1 ft"));
		assertThrows(ParseException.class, () -> enter(udFld, ""));
	}

	@Test
	public void unitDoubleFormatAliasesSurviveNewUnitSource() throws ParseException {
		UnitDoubleFormat format = new UnitDoubleFormat(new ConstantUnitSrc(SI.METER), false);
		format.alias(new UnitDouble(3.0, SI.METER), "blah", "blah2");
		guiFormattedFld<UnitDouble> fld = new guiFormattedFld<UnitDouble>(
				new guiFormattedFld.Formatter<UnitDouble>(format, true), null);
		assertEquals(new UnitDouble(3.0, SI.METER), enter(fld, "BLAH2"));
		fld.setValue(new UnitDouble(3.0, SI.METER));
		assertEquals("blah", fld.getText());
		assertNull(enter(fld, " "));

		ValueField<UnitDouble> vf = new ValueField<UnitDouble>(format.clone(), new UnitDouble(3.0, SI.METER));
		ValueFields.setUnitSource(vf, new ConstantUnitSrc(NonSI.FOOT));
		assertEquals(new UnitDouble(3.0, SI.METER), vf.getAliasedValue("blah").get());
		format.removeAlias("blah");
		assertEquals(1, format.getAliases().size());
	}

	@Test
	public void listFormatsNeedTheirNumberOfItems() throws ParseException {
		DoubleListFormat dl = new DoubleListFormat(3, 3);
		assertArrayEquals(new double[] { 1, -2.5, 3 }, (double[]) dl.parseObject("(1, -2.5, 3)"));
		assertArrayEquals(new double[] { 1, 2, 3 }, (double[]) dl.parseObject("1 2 3"));
		assertEquals("1, 2, 3", dl.format(new double[] { 1, 2, 3 }));
		assertThrows(ParseException.class, () -> dl.parseObject("1, 2"));

		UDListFormat ul = new UDListFormat(new ConstantUnitSrc(SI.METER), 2, 3);
		UnitDouble[] vals = (UnitDouble[]) ul.parseObject("1 ft, 2");
		assertEquals(0.3048, vals[0].getValue(SI.METER), 1e-9);
		assertEquals(2.0, vals[1].getValue(SI.METER), 1e-9);
		assertThrows(ParseException.class, () -> ul.parseObject("1, x, 3"));
	}
}

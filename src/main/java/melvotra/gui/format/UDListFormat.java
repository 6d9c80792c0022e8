package melvotra.gui.format;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

/** Format of a list of min to max values with units, e.g. "(1 m, 2 ft, 3)"; plain numbers take the unit source's unit. */
public class UDListFormat extends AFormat<UnitDouble[]>
{
	private static final long serialVersionUID = -4406035113853627960L;

	private final IUnitSrc d_unit;
	private final int d_min;
	private final int d_max;

	public UDListFormat(IUnitSrc unit, int min, int max)
	{
		d_unit = unit;
		d_min = min;
		d_max = max;
	}

	@Override
	protected UnitDouble[] parse(String text) throws ParseException
	{
		String[] parts = DoubleListFormat.split(text, d_min, d_max);
		UnitDouble[] vals = new UnitDouble[parts.length];
		for (int i = 0; i < parts.length; i++)
			vals[i] = Global.parseUnitDouble(parts[i], d_unit.getUnit());
		return vals;
	}

	@Override
	protected String toString(UnitDouble[] val)
	{
		Unit unit = d_unit.getUnit();
		StringBuilder sb = new StringBuilder();
		for (UnitDouble v : val)
			sb.append(sb.length() > 0 ? ", " : "").append(Global.format(v.getValue(unit), unit));
		return sb.toString();
	}
}

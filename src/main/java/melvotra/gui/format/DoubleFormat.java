package melvotra.gui.format;

import java.text.ParseException;

import melvotra.util.Global;

public class DoubleFormat extends AFormat<Double>
{
	private static final long serialVersionUID = -1263325431870917402L;

	@Override
	protected Double parse(String text) throws ParseException
	{
		return Global.parseDouble(text);
	}

	@Override
	protected String toString(Double val)
	{
		return Global.format(val);
	}
}

package melvotra.gui.format;

import java.text.ParseException;

import melvotra.Intl;

public class LongFormat extends AFormat<Long>
{
	private static final long serialVersionUID = -6937212800532520011L;

	@Override
	protected Long parse(String text) throws ParseException
	{
		return parseLong(text);
	}

	@Override
	protected String toString(Long val)
	{
		return val.toString();
	}

	static long parseLong(String text) throws ParseException
	{
		try
		{
			return Long.parseLong(text.startsWith("+") ? text.substring(1) : text);
		}
		catch (NumberFormatException e)
		{
			throw new ParseException(Intl.intl("Enter a whole number."), 0);
		}
	}
}

package melvotra.gui.format;

import java.text.ParseException;

import melvotra.Intl;

public class IntFormat extends AFormat<Integer>
{
	private static final long serialVersionUID = 4430826512766291742L;

	@Override
	protected Integer parse(String text) throws ParseException
	{
		long val = LongFormat.parseLong(text);
		if (val < Integer.MIN_VALUE || val > Integer.MAX_VALUE)
			throw new ParseException(Intl.intl("The number is too large."), 0);
		return (int) val;
	}

	@Override
	protected String toString(Integer val)
	{
		return val.toString();
	}
}

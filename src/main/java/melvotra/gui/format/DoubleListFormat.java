package melvotra.gui.format;

import java.text.ParseException;

import melvotra.Intl;
import melvotra.util.Global;

/** Format of a list of min to max numbers, e.g. "(1, 2.5, 3)"; brackets are optional. */
public class DoubleListFormat extends AFormat<double[]>
{
	private static final long serialVersionUID = 2213893924862131105L;

	private final int d_min;
	private final int d_max;

	public DoubleListFormat(int min, int max)
	{
		d_min = min;
		d_max = max;
	}

	@Override
	protected double[] parse(String text) throws ParseException
	{
		String[] parts = split(text, d_min, d_max);
		double[] vals = new double[parts.length];
		for (int i = 0; i < parts.length; i++)
			vals[i] = Global.parseDouble(parts[i]);
		return vals;
	}

	@Override
	protected String toString(double[] val)
	{
		StringBuilder sb = new StringBuilder();
		for (double v : val)
			sb.append(sb.length() > 0 ? ", " : "").append(Global.format(v));
		return sb.toString();
	}

	/** Splits "(a, b; c)" or "a b c" into its items, which must number min to max. */
	static String[] split(String text, int min, int max) throws ParseException
	{
		String t = text.trim();
		if (t.startsWith("(") && t.endsWith(")") || t.startsWith("[") && t.endsWith("]"))
			t = t.substring(1, t.length() - 1).trim();
		String[] parts = t.isEmpty() ? new String[0] : t.split("\\s*[,;]\\s*|\\s+(?![a-zA-Z\"'])");
		if (parts.length < min || parts.length > max)
			throw new ParseException(min == max ? String.format(Intl.intl("Enter %d values."), min)
				: String.format(Intl.intl("Enter %d to %d values."), min, max), 0);
		return parts;
	}
}

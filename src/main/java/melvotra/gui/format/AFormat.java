package melvotra.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Format of values of one type, which reads and shows aliases (names standing for a value) in place of the value.
 * Empty text parses to null; null formats to empty text.
 */
public abstract class AFormat<T> extends Format implements IValueFormat<T>, Cloneable
{
	private static final long serialVersionUID = -3514790316552873517L;

	// alias -> value, in the order given; the first alias of a value is the one shown
	private LinkedHashMap<String, T> d_aliases = new LinkedHashMap<String, T>();

	protected abstract T parse(String text) throws ParseException;

	protected abstract String toString(T val);

	@SuppressWarnings("unchecked")
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		if (obj == null)
			return toAppendTo;
		for (Map.Entry<String, T> entry : d_aliases.entrySet())
			if (entry.getValue().equals(obj))
				return toAppendTo.append(entry.getKey());
		return toAppendTo.append(toString((T) obj));
	}

	@Override
	public Object parseObject(String source) throws ParseException
	{
		String text = source.trim();
		if (text.isEmpty())
			return null;
		Optional<T> aliased = getAliasedValue(text);
		return aliased.isPresent() ? aliased.get() : parse(text);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		try
		{
			Object val = parseObject(source.substring(pos.getIndex()));
			pos.setIndex(source.length());
			return val;
		}
		catch (ParseException e)
		{
			pos.setErrorIndex(pos.getIndex() + e.getErrorOffset());
			return null;
		}
	}

	@Override
	public void alias(T value, String... alias)
	{
		for (String a : alias)
			d_aliases.put(a.trim(), value);
	}

	@Override
	public void removeAlias(String alias)
	{
		d_aliases.remove(alias.trim());
	}

	public void clearAliases()
	{
		d_aliases.clear();
	}

	@Override
	public Optional<T> getAliasedValue(String alias)
	{
		for (Map.Entry<String, T> entry : d_aliases.entrySet())
			if (entry.getKey().equalsIgnoreCase(alias.trim()))
				return Optional.of(entry.getValue());
		return Optional.empty();
	}

	@Override
	public void getAliasedValues(BiConsumer<T, String> aliasConsumer)
	{
		for (Map.Entry<String, T> entry : d_aliases.entrySet())
			aliasConsumer.accept(entry.getValue(), entry.getKey());
	}

	@Override
	public boolean hasAliasedValues()
	{
		return !d_aliases.isEmpty();
	}

	/** @return alias -> value, a copy */
	public Map<String, T> getAliases()
	{
		return new LinkedHashMap<String, T>(d_aliases);
	}

	@Override
	public Format get()
	{
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AFormat<T> clone()
	{
		AFormat<T> clone = (AFormat<T>) super.clone();
		clone.d_aliases = new LinkedHashMap<String, T>(d_aliases);
		return clone;
	}
}

package melvotra.gui.format;

import java.text.Format;
import java.util.Optional;
import java.util.function.BiConsumer;

import melvotra.io.TeciLogging;

public interface IValueFormat<T>
{
	// Values

	// Sets the specified value to map to the specified alias
	void alias(T value, String... alias);

	// Deletes the specified alias
	void removeAlias(String alias);

	// Gets the value aliased by this string, or empty if not found
	Optional<T> getAliasedValue(String alias);

	// Calls aliasConsumer for each aliased value in this format
	void getAliasedValues(BiConsumer<T, String> aliasConsumer);

	// Gets if any values are aliased
	default boolean hasAliasedValues()
	{
		// An array because the lambda can only capture effectively final locals.
		Boolean[] hasValues = new Boolean[] { false };
		try
		{
			getAliasedValues((v, s) ->
			{
				hasValues[0] = true;
				// Stops the iteration at the first alias; the catch below absorbs this exception.
				throw new RuntimeException();
			});
		}
		catch (RuntimeException t)
		{
			TeciLogging.logFlowControlException(t);
		}
		return hasValues[0];
	}

	Format get();
}

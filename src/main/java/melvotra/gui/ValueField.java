/*
 * Adds alias handling to a formatted field whose Format is an IValueFormat. getValueFormat checks
 * the format's type, and alias, removeAlias and getAliasedValue pass the call on to that format.
 * When the format has another type they return false or an empty Optional instead.
 */
package melvotra.gui;

import java.text.Format;
import java.util.Optional;

import javax.swing.JFormattedTextField;

import melvotra.gui.format.IValueFormat;

/** guiFormattedFld which knows how to handle IValueFormat instances */
public class ValueField<T> extends guiFormattedFld<T> {

  private static final long serialVersionUID = -2376665903116562228L;

  public ValueField(final Format format, final T initValue) {
    super(format, initValue);
  }

  public ValueField(final Formatter<T> formatter, final T initValue) {
    super(formatter, initValue);
  }

  public ValueField(final JFormattedTextField.AbstractFormatterFactory formatterFactory, final T initValue) {
    super(formatterFactory, initValue);
  }


  @SuppressWarnings("unchecked")
  public Optional<IValueFormat<T>> getValueFormat() {
    final Format format = getFormat();
    if (format instanceof IValueFormat)
      return Optional.of((IValueFormat<T>) format);
    else
      return Optional.empty();
  }


  /**
   * Returns true when the call was passed on to the format, not whether any alias changed.
   */
  public boolean alias(final T val, final String... aliases) {
    final Optional<IValueFormat<T>> oformat = getValueFormat();
    if (oformat.isEmpty())
      return false;
    oformat.get().alias(val, aliases);
    return true;
  }


  public boolean removeAlias(final String alias) {
    final Optional<IValueFormat<T>> oformat = getValueFormat();
    if (oformat.isEmpty())
      return false;
    oformat.get().removeAlias(alias);
    return true;
  }


  /**
   * Empty both when the format is not an IValueFormat and when the format finds no value for str.
   */
  public Optional<T> getAliasedValue(final String str) {
    final Optional<IValueFormat<T>> oformat = getValueFormat();
    if (oformat.isEmpty())
      return Optional.empty();
    return oformat.get().getAliasedValue(str);
  }


}

package melvotra.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.io.TeciLogging;
import melvotra.units.UnitDouble;

//----------------------------------------------------------------------------------------------------

public class Global
{
	// Basic mechanism for user to indicate what system is preferred for English units
	public static String s_engLenFormat = "ft;in;";
	
	public static final int NUM_DISPLAY_SIG_DIGS = 6;                        // Default display precision
	/**
	 * Not final, because setLocale swaps in a new instance; callers should read it at each use
	 * rather than cache it.
	 */
	public static Formatter FORMATTER = new Formatter(Locale.getDefault());  // Used for user results display
	private static final Logger LOGGER = Logger.getLogger(Global.class.getSimpleName());
	
	//------------------------------------------------------


	public static String formatFixedWidth(double n, int w) {
		return FORMATTER.formatFixedWidth(n, w);
	}

	public static String formatFloat(double n, int w) {
		return FORMATTER.formatFloat(n, w);
	}

	public static String formatSci(double n, int w) {
		return FORMATTER.formatSci(n, w);
	}

	// Uses max precision of NUM_DISPLAY_SIG_DIGS
	public static String format(double n) {
		return format(n, NUM_DISPLAY_SIG_DIGS);
	}

	// Attempts an intelligent conversion to a string with best approximation to
	// the specified precision, while maintaining highest precision for larger and smaller numbers.
	public static String format(double n, int maxPrecision) {
		return FORMATTER.format(n, maxPrecision);
	}

	public static void setLocale(Locale l) {
		// Replaces the shared formatter instead of changing it, so a format call that already
		// holds the old instance finishes in the old locale.
		FORMATTER = new Formatter(l);
	}

	// More custom, designed for formatting graph axis labels to ensure equal widths
	public static String formatGraph(double number) 
	{	
		// Uses the default locale's symbols, not the locale given to setLocale.
		DecimalFormat df = new DecimalFormat();

		// Ranges by magnitude: zero gives "0.0"; 100 to under 9999 keeps one decimal (1234.56
		// gives "1234.6"); 1 to under 100 keeps two (3.14159 gives "3.14"); above 0.099 and under
		// 1 keeps three with no leading zero (0.5 gives ".500"); everything else is scientific
		// (25000 gives "2.5E04").
		if (Math.abs(number) == 0)                       df.applyPattern("##0.0");
		else if (Math.abs(number) < 9999 
				 && Math.abs(number) >= 100)             df.applyPattern("###0.0");
		else if (Math.abs(number) < 100 
				 && Math.abs(number) >= 1)               df.applyPattern("#0.00");
		else if (Math.abs(number) < 1 && Math.abs(number) > 0.099) df.applyPattern("#.000");
		else                                             df.applyPattern("0.0##E00");
		
		return df.format(number);
	}
	
	//------------------------------------------------------------
	// Parse stuff
	//------------------------------------------------------------
	
	public static double parseDouble(CharSequence origText) throws ParseException {
		return parseDouble(origText, Locale.getDefault(), new ParsePosition(0));
	}
	
	public static double parseDouble(CharSequence origText, Locale numFormatLocale) throws ParseException {
		return parseDouble(origText, numFormatLocale, new ParsePosition(0));
	}
	
	public static double parseDouble(CharSequence origText, Locale numFormatLocale, ParsePosition pos) throws ParseException
	{
		NumberFormat nf = NumberFormat.getInstance(numFormatLocale);
		
		// Kept so the fallback parse restarts from the same place as the first attempt.
		int initPos = pos.getIndex();
		String text = origText.toString();
		
		// NumberFormat rejects a leading '+'. A lone "+" is left as is and fails below.
		if (text.startsWith("+") && text.length() > 1) text = text.substring(1);
		
		// Remove "+" from exponent, as in "-2.4E+07"
		for (String exponent : Arrays.asList("E", "e")) {
			String badExp = exponent + "+";
			int badExpIx = text.indexOf(badExp);
			// Only the first "E+" or "e+" is changed, only when it is not at the start, and only
			// when something follows the '+'.
			if (badExpIx > 0 && text.length() > badExpIx+1) {
				text = text.substring(0, badExpIx) + exponent + text.substring(badExpIx+2);
			}
		}
		
		Number num = nf.parse(text, pos);
		// The first parse must consume all of the remaining text; a partial match such as "12abc"
		// also goes to the fallback.
		if (num == null || pos.getIndex() != text.length()) {
			// In rare cases, NumberFormat.parse is overly strict... try robust parsing of 'ill-formatted' numbers
			try {
				pos.setIndex(initPos);
				double d = theUtil.parseDoubleRobust(text, pos);
				// Trailing text counts as failure. This and any other RuntimeException from the
				// fallback become the ParseException below.
				if (pos.getIndex() != text.length()) throw new RuntimeException();
				return d;
			} catch (RuntimeException e) {
				String msg = String.format(Intl.intl("Unparseable number: %s"), origText);
				// The message quotes the caller's text before '+' stripping. The offset is
				// wherever the fallback stopped.
				throw new ParseException(msg, pos.getIndex());
			}
		}
		return num.doubleValue();
	}



	public static UnitDouble parseUnitDouble(CharSequence val) throws ParseException {
		return parseUnitDouble(val, null);
	}
	
	public static UnitDouble parseUnitDouble(CharSequence val, Unit defUnit) throws ParseException {
		return parseUnitDouble(val, defUnit, Locale.getDefault());
	}

	/**
	 * NOTE: UnitDouble.toString() does not always produce a value-unit pair that can be translated back
	 *   to the same value-unit pair.  This is due to the ambiguity between temperatures and other
	 *   scales, but can be avoided by writing unary units as ratios (e.g. Q_MASS / SECOND) instead
	 *   of as multiplied terms (e.g. Q_MASS * SECOND.inverse()).
	 *   
	 * @param val Value to be parsed.
	 * 
	 * @param numFormatLocale Number formatting locale.
	 * 
	 * @param defUnit Default unit; returned as-is if no unit is specified.
	 */
	public static UnitDouble parseUnitDouble(CharSequence val, Unit defUnit, Locale numFormatLocale) 
			throws ParseException
	{
		// Splits on spaces only, so "12.5 in" is two tokens but "12.5\tin" is one. Empty or blank
		// input returns null.
		StringTokenizer tok = new StringTokenizer(val.toString(), " ");
		
		int numToks = tok.countTokens();
		if (numToks == 0) return null;
		
		if (numToks == 1) {
			// A null default becomes Unit.ONE. A bare number is then dimensionless, and an
			// attached unit is checked for compatibility against ONE.
			if (defUnit == null) defUnit = Unit.ONE;
			String valStr = tok.nextToken();
			
			double upperVal = 0;
			ParseException caughtExc = null;
			// Try ever shorter leading parts as the number; the rest is the unit
			for (int m = valStr.length(); m >= 1; m--)
			{
				CharSequence v = valStr.subSequence(0, m);
				ParsePosition pos = new ParsePosition(0);
				
				try {
					upperVal = parseDouble(v, numFormatLocale, pos);
				} catch (ParseException e) {
					// Keeps the failure from the longest prefix, since it best describes the
					// input.
					if (caughtExc == null) caughtExc = e;
					continue;
				}
				
				final CharSequence u = valStr.subSequence(pos.getIndex(), valStr.length());
				
				if (u.length() == 0) return new UnitDouble(upperVal, defUnit);
				Unit unit = parseUnit(u, defUnit);
				return new UnitDouble(upperVal, unit);
			}
			
			// Reached only when every prefix failed. The token is non-empty, so at least one
			// failure was recorded.
			assert caughtExc != null;
			if (caughtExc != null) throw caughtExc;
			throw new ParseException("", 0);
		}
		
		// With more than two tokens, those after the second are ignored.
		String valStr = tok.nextToken();
		String unitName = tok.nextToken();
		return parseUnitDouble(valStr, unitName, defUnit, numFormatLocale);
	}
	
	private static UnitDouble parseUnitDouble(CharSequence valStr, CharSequence unitName,
			Unit defUnit, Locale numFormatLocale) throws ParseException 
	{
		double val = parseDouble(valStr, numFormatLocale);
		Unit u = parseUnit(unitName, defUnit);
		return new UnitDouble(val, u);
	}
	
	/**
	 * Retries with degree signs added. If the retry also fails, the first exception is thrown so
	 * the message names the user's own text.
	 */
	private static Unit parseUnit(CharSequence unitName, Unit defUnit) throws ParseException {
		try {
			return tryParseUnit(unitName, defUnit);
		} catch (ParseException e) {
			// If unit name cannot be parsed, reparse with temperature units replaced with degree ones.
			// This is a little hacky way of updating old user settings.
			unitName = replaceTemp(unitName);
			if (unitName == null) throw e;  // no change, throw original exception
			try {
				return tryParseUnit(unitName, defUnit);
			} catch (ParseException e2) {
				throw e;  // Still unparseable, go back to original exception
			}
		}
	}
	
	/**
	 * Returns null when nothing changed, which parseUnit uses to skip the retry. Example: "BTU/F"
	 * becomes "BTU/°F", while "°C" is returned as null.
	 */
	private static CharSequence replaceTemp(CharSequence unitName) {
		StringBuilder builder = null;
		
		// Make change for "R" but not "°R"... yes there are other things to handle, but this is a
		// rarely-used temperature, so keep it simple.
		for (int m = 0; m < unitName.length(); m++) {
			char c = unitName.charAt(m);
			// A letter already preceded by a degree sign is copied unchanged.
			if (!(c == 'F' || c == 'C' || c == 'R') || (m != 0 && unitName.charAt(m-1) == 0xB0)) {
				if (builder != null) builder.append(c);
				continue;
			}
			if (builder == null) {
				builder = new StringBuilder();
				// The builder is created only at the first replacement, with the untouched prefix
				// copied in.
				builder.append(unitName, 0, m);
			}
			builder.append('\u00b0');
			builder.append(c);
		}
		return builder;
	}
	
	private static Unit tryParseUnit(CharSequence unitName, Unit defUnit) throws ParseException {
		try {
			Unit u = Unit.valueOf(unitName);
			if (defUnit != null && !UnitDouble.areCompatible(u, defUnit)) {
				String msg = String.format(
						Intl.intl("Invalid unit: \"%1$s\" is incompatible with \"%2$s\"."),
						unitName, defUnit.toString());
				throw new ParseException(msg, 0);
			}
			else return u;
		}
		catch (ParseException e) {
			// Rethrown as is so the incompatibility message is not replaced by the generic one
			// below.
			throw e;
		}
		catch (Throwable e) {
			// Unit.valueOf can fail with any throwable; every such failure is reported as an
			// unrecognized unit at offset 0.
			String txt = String.format(Intl.intl("Unrecognized unit: %s"), unitName);
			throw new ParseException(txt, 0);
		}
	}
	
	//------------------------------------------------------------
	// Format stuff
	//------------------------------------------------------------
	
	private static final Map<Unit,String> s_unitDisplays = new HashMap<Unit, String>();
	// Normally specifies how unit names should be displayed.
	// Right now, only handles a couple cases.
	static {
		s_unitDisplays.put(NonSI.FOOT,   "'" );  // or alternatively, "ft"
		s_unitDisplays.put(NonSI.INCH, "\"");
	}
	
	public static String format(UnitDouble val) {
		return format(val, NUM_DISPLAY_SIG_DIGS);
	}
	
	public static String format(UnitDouble val, int maxPrecision)
	{
		return format(val.getValueNoUnit(), val.getUnit(), maxPrecision);
	}
	
	/** Display unit is a best effort only; may not be possible to actually convert to it. */
	public static String format(UnitDouble val, Unit displayUnit) {
		return format(val, displayUnit, NUM_DISPLAY_SIG_DIGS);
	}
	
	public static String format(UnitDouble val, Unit displayUnit, int maxPrecision)
	{
		// Falls back to the value's own unit if the display unit is incompatible or the conversion
		// throws; conversion failures are only logged.
		if (val.isCompatible(displayUnit)) {
			try {
				UnitDouble cval = val.convert(displayUnit);
				return format(cval, maxPrecision);
			} catch (ConversionException e) {
				TeciLogging.log(LOGGER, e);
			}
		}
		return format(val, maxPrecision);
	}
	
	public static String format(double val, Unit unit) {
		return format(val, unit, NUM_DISPLAY_SIG_DIGS);
	}
	
	public static String format(double val, Unit unit, int precision) {
		String valStr = format(val, precision);
		// A null unit or an empty unit name prints the number alone; otherwise one space separates
		// number and unit.
		String unitStr = unit != null ? unit.toString() : "";
		
		if (unitStr.isEmpty()) return valStr;
		else {
			final StringBuilder result = new StringBuilder(valStr);
			result.append(' ');
			result.append(unitStr);
			return result.toString();
		}
	}
}

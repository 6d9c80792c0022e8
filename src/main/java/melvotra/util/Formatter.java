package melvotra.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Formats numbers for display in the conventions of a locale. */
public class Formatter {
   /** Magnitudes from 10^MAX_FIXED_EXP up and below 10^MIN_FIXED_EXP are shown in scientific notation */
   private static final int MAX_FIXED_EXP = 15, MIN_FIXED_EXP = -6;

   private final DecimalFormatSymbols d_symbols;

   public Formatter(Locale locale) {
      d_symbols = DecimalFormatSymbols.getInstance(locale);
   }

   /**
    * @param maxPrecision the number of significant digits to show; the integer digits of
    *        larger numbers are all kept
    */
   public String format(double n, int maxPrecision) {
      if (Double.isNaN(n) || Double.isInfinite(n) || n == 0)
         return fixed(n, 0);
      int exp = exponent(n);
      if (exp >= MAX_FIXED_EXP || exp < MIN_FIXED_EXP)
         return formatSci(n, maxPrecision);
      double rounded = new BigDecimal(n).round(new MathContext(Math.max(maxPrecision, exp + 1), RoundingMode.HALF_UP)).doubleValue();
      return fixed(rounded, Math.max(0, maxPrecision - 1 - exp));
   }

   /** @return the number in at most width characters (if it can be), right aligned */
   public String formatFixedWidth(double n, int width) {
      String result = format(n, Math.max(1, width));
      for (int digits = width - 1; result.length() > width && digits > 0; digits--)
         result = format(n, digits);
      if (result.length() > width)
         result = formatSci(n, 1);
      StringBuilder sb = new StringBuilder();
      for (int i = result.length(); i < width; i++)
         sb.append(' ');
      return sb.append(result).toString();
   }

   /** @return the number in fixed point notation with the given number of decimals */
   public String formatFloat(double n, int decimals) {
      DecimalFormat df = new DecimalFormat("0", d_symbols);
      df.setMinimumFractionDigits(decimals);
      df.setMaximumFractionDigits(decimals);
      df.setRoundingMode(RoundingMode.HALF_UP);
      return df.format(n);
   }

   /** @return the number in scientific notation with the given number of significant digits */
   public String formatSci(double n, int sigDigits) {
      if (Double.isNaN(n) || Double.isInfinite(n))
         return fixed(n, 0);
      StringBuilder pattern = new StringBuilder("0");
      if (sigDigits > 1)
         pattern.append('.');
      for (int i = 1; i < sigDigits; i++)
         pattern.append('#');
      DecimalFormat df = new DecimalFormat(pattern.append("E0").toString(), d_symbols);
      df.setRoundingMode(RoundingMode.HALF_UP);
      return df.format(n);
   }

   private String fixed(double n, int maxDecimals) {
      DecimalFormat df = new DecimalFormat("0", d_symbols);
      df.setMaximumFractionDigits(maxDecimals);
      df.setRoundingMode(RoundingMode.HALF_UP);
      String result = df.format(n);
      return result.equals("-0") ? "0" : result;
   }

   private static int exponent(double n) {
      return (int)Math.floor(Math.log10(Math.abs(n)));
   }
}

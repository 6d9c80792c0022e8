/*
 * Splits one text line into tokens by reading it one character at a time. An escape character
 * makes the next character literal. Column delimiters end a token unless they are inside quotes,
 * and padding delimiters are dropped outside quotes. qChars is either one character that both
 * opens and closes a quote, or pairs with the opener at an even index and the closer at the next
 * index. addTok trims spaces, skips empty tokens unless they are allowed, and records quoted
 * tokens in the optional BitSet. The shorter overloads fill in a new list, no padding, no escape
 * and options 0.
 */
package melvotra.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class CSVLineParser
{	
	/**
	 * These are bit flags combined with |; KEEP_ALL equals KEEP_QUOTE | KEEP_ESCAPE.
	 */
	public static final int KEEP_QUOTE = 1;
	public static final int KEEP_ESCAPE = 2;
	public static final int KEEP_ALL = 3;
	public static final int ALLOW_EMPTY = 4;
	
	/** Extract comma separated values from a line.  Uses simple logic to allow quoting matched basic (") and/or
	 * advanced (<...>) quote styles.
	 * 
	 * @param delims delimiters between values, if not in a quoted sections, e.g. ","
	 * @param qChars Quote characters.  Quote ends when a matching character is reached
	 */
	public static List<String> parse(String line, String delims, String qChars)
	{		
		return parse(new ArrayList<String>(), line, delims, qChars);
	}
	
	public static List<String> parse(List<String> vals, String line, String delims, String qChars)
	{		
		return parse(vals, line, delims, qChars, null);
	}
	
	public static List<String> parse(String line, String delims, String qChars, BitSet quotedValues)
	{		
		return parse(new ArrayList<String>(), line, delims, qChars, quotedValues);
	}
	
	public static List<String> parse(String line, String columnDelims, String paddingDelims,
			String qChars, BitSet quotedValues, Character escapeChar, int options)
	{
		return parse(new ArrayList<String>(), line, columnDelims, paddingDelims, qChars, quotedValues, escapeChar, options);
	}
	
	public static List<String> parse(List<String> vals, String line, String delims, String qChars, BitSet quotedValues)
	{		
		return parse(vals, line, delims, qChars, quotedValues, null, 0);
	}
	
	public static List<String> parse(List<String> vals, String line, String delims, String qChars, BitSet quotedValues, 
			Character escapeChar, int options)
	{
		return parse(vals, line, delims, "", qChars, quotedValues, escapeChar, options);
	}
	
	public static List<String> parse(List<String> vals, String line, 
			String columnDelims, String paddingDelims,
			String qChars, 
			BitSet quotedValues, 
			Character escapeChar, 
			int options)
	{
		// A null line leaves vals unchanged. An empty line still reaches the final addTok, which
		// adds "" only when ALLOW_EMPTY is set.
		if(line == null) return vals;
		
		BitOptions opts = new BitOptions(options);
		
		boolean keepQuotes = opts.get(CSVLineParser.KEEP_QUOTE);
        boolean keepEscapes = opts.get(CSVLineParser.KEEP_ESCAPE);
        boolean allowEmpty = opts.get(CSVLineParser.ALLOW_EMPTY);
		
		assert qChars.length() == 1 || qChars.length() % 2 == 0;
		
		StringBuilder sb = new StringBuilder();
		boolean inQuote = false;
		boolean quoteCompleted = false;
		char endQuoteChar = 0;
		
		for(int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			
			// The escape check comes before the delimiter and quote checks, so an escaped
			// delimiter or quote is always literal. An escape as the last character is dropped.
			if(escapeChar != null && c == escapeChar)
			{
				// Escape character. Next char is literal
				if(++i >= line.length())
					break;
				char escapedChar = line.charAt(i);
				if(keepEscapes)
					sb.append(c);
				sb.append(escapedChar);
			}
			else if(columnDelims.indexOf(c) != -1)
			{				
				if(!inQuote)
				{
					// End of column
					addTok(vals, sb, quoteCompleted, allowEmpty, quotedValues);
					
					quoteCompleted = false;
					sb.delete(0, sb.length());
				}
				else
				{		
					// Inside quotes. Ignore and add to current value.
					sb.append(c);
				}
			}
			else if(paddingDelims.indexOf(c) != -1)
			{
				// Outside quotes, padding characters are discarded; with "\t" as padding, "a\tb"
				// becomes "ab".
				if(inQuote)
					sb.append(c);
			}
			else
			{
				int qix;
				
				if((qix = qChars.indexOf(c)) != -1)
				{
					// Quote start/end
					if(!inQuote && (qChars.length() == 1 || qix % 2 == 0))
					{	
						if(qChars.length() == 1)
							endQuoteChar = c;
						else
							endQuoteChar = qChars.charAt(qix + 1);
						
						quoteCompleted = false;
						inQuote = true;
						if(keepQuotes)
							sb.append(c);
					}
					else if(inQuote && c == endQuoteChar)
					{
						inQuote = false;
						quoteCompleted = true;
						if(keepQuotes)
							sb.append(c);
					}
					else
					{
						// Quote inside quote
						sb.append(c);
					}
				}
				else
				{
					// Ordinary character				
					sb.append(c);
				}
			}
		}
		
		// The last token has no delimiter after it, so it is added here; with default options "a,"
		// gives only "a".
		addTok(vals, sb, quoteCompleted, allowEmpty, quotedValues);

		return vals;
	}
	
	private static void addTok(List<String> vals, StringBuilder sb, boolean quoteCompleted, boolean allowEmpty, BitSet quotedValues)
	{
		// Trim spaces
		int tbegin = 0, tend = sb.length();
		// Only the space character is trimmed, and quoted contents are trimmed too: a quoted " a "
		// without KEEP_QUOTE gives "a".
		for(; tbegin < tend && sb.charAt(tbegin) == ' '; tbegin++) ;
		for(; tend > tbegin && sb.charAt(tend-1) == ' '; tend--) ;
		
		// An empty token is kept only if it was quoted or ALLOW_EMPTY is set; by default a,,b
		// gives [a, b], while a,"",b gives [a, "", b] with bit 1 set.
		if(tend - tbegin > 0 || quoteCompleted || allowEmpty)
		{
			String tok;
			if(quoteCompleted)
			{
				tok = sb.substring(tbegin, tend);
			}
			else if(tend - tbegin == 0)
			{
				tok = "";
			}
			else
			{
				tok = sb.substring(tbegin, tend);
			}
			
			// The bit index is the token's position in vals, so a list that already has entries
			// shifts the indices.
			if(quotedValues != null && quoteCompleted)
				quotedValues.set(vals.size(), true);
			
			vals.add(tok);
		}
	}
}

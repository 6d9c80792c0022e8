package melvotra.util;

import melvotra.Intl;

public class FileWarning extends Warning
{
    // Define the indices of any additional warning info that is specific to this warning.
    public final static int WARNINGINFO_LINENUMBER = 1000;
    
    // Member variables.
    private final int d_lineNumber;

    public FileWarning(int lineNumber, String warning, String action)
    {
        super(warning, action);
        d_lineNumber = lineNumber;
    }
    
    /**
     * Gets the line number that this warning occurred.
     */
    public int getLineNumber()
    {
        return d_lineNumber;
    }
    
    /**
     * Gets the additional types of warning info that can be retrieved from this warning.
     * For each of these types, we'll call getWarningInfo().
     * @return redefined in sub-class to reflect the warning info that it tracks.
     */
    public static int[] getWarningInfoTypes()
    {
        // The order must match getWarningInfoDescriptions(), because the description at index i
        // labels the type at index i. Types 0 and 1 go to Warning.getWarningInfo. These methods
        // are static, so the version that runs depends on the class named in the call, not on the
        // object.
        return new int[]{ WARNINGINFO_LINENUMBER,
                          0,
                          1 };
    }
    
    /**
     * Gets the additional warning info description strings that correspond to the types from getWarningInfoTypes().
     */
    public static String[] getWarningInfoDescriptions()
    {
        return new String[] {
            Intl.intl("Line Number"),
            Intl.intl("Warning"),
            Intl.intl("Action Taken")
        };
    }
    
    /**
     * Gets additional specialized warning info.
     * @return specialized WarningInfo, otherwise super.getWarningInfo()
     */
    @Override
    public Comparable getWarningInfo(int type)
    {
        if ( type == WARNINGINFO_LINENUMBER )
        {
            return d_lineNumber;
        }
        
        return super.getWarningInfo(type);
    }
}

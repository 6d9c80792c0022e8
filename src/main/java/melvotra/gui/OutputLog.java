/*
 * Tees System.out and System.err into one log file while still writing to the console. begin wraps
 * the console streams captured at class load in echoing PrintStreams; end puts the originals back,
 * closes the file and deletes it. The static fields hold the shared state, a non-null logFile
 * marks logging as active, and both methods are synchronized on the class.
 */
package melvotra.gui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class OutputLog
{

    public static File logFile = null;
    
    public static OutputStream logOut = null;
    
    /**
     * Captured when the class initializes, so end restores whatever streams were installed before
     * OutputLog was first used.
     */
    public static final PrintStream origStdOut = System.out;
    public static final PrintStream origStdErr = System.err;
    
    /**
     * Fixed at class load, so every file created in one run carries the same stamp.
     */
    private static final long startTime = System.currentTimeMillis();
    
    /**
     * @return a file in dir named prefix, followed by the start time in milliseconds, followed by extn
     */
    public static File createLogFile(String dir,String prefix,String extn) {
        // For example, prefix "tool_out", startTime 12345 and extn ".log" give tool_out12345.log
        // under dir.
        String datetime = Long.toString( startTime );
        String fn = String.format("%s%s%s", prefix, datetime, extn);
        return new File(dir,fn);    
    }

    public static String getDefaultLogDir(String appName)
    {
        try {
            return Application.getAppDataDir(appName) + "log" + File.separator;
        }
        catch (Throwable t) {
            // Any Throwable from getAppDataDir falls back to the home directory.
            return System.getProperty("user.home");
        }
    }
    
    /**
     * Starts copying System.out and System.err to a log file in the application's log directory
     * 
     * @return true if out/err was redirected
     */
    public synchronized static boolean begin( String appName ) {
    
        // A second begin while logging is active does nothing and returns false.
        if(logFile != null) return false;
        
        try
        {
            String name = String.format("%s_out",appName.toLowerCase());
            logFile = createLogFile( getDefaultLogDir(appName),name,".log");
            logFile.getParentFile().mkdirs();
                
            logOut = new FileOutputStream(logFile);
            
            // Both echo streams share logOut, so standard output and error interleave in one file
            // in write order.
            OutputStream echoStdOut = new FileEchoStream(origStdOut,logOut);
            System.setOut( new PrintStream(echoStdOut) );  
            
            OutputStream echoStdErr = new FileEchoStream(origStdErr,logOut);
            System.setErr( new PrintStream(echoStdErr) );
            
            System.out.printf("Logging out/err to \"%s\"%n",logFile.getPath());
        } 
        catch (FileNotFoundException e) {
            // Only opening the file throws here, before System.out and System.err change, so the
            // console streams stay in place.
            e.printStackTrace();
            logFile = null;
        }

        return logFile != null;
    }

    public synchronized static boolean end() {
        if(logFile == null) return false;
        
        System.setOut( origStdOut );
        System.setErr( origStdErr );
        
        try {
            // If close throws, logFile stays set and end returns false, even though the console
            // streams are already restored.
            logOut.close();
            logOut = null;
            logFile.delete();
            logFile = null;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return logFile == null;
    }
    
    /**
     * Each byte goes first to the console stream, then to the log; FilterOutputStream routes array
     * writes through write(int), so bulk writes are copied too.
     */
    private static class FileEchoStream extends FilterOutputStream
    {
        private final OutputStream d_logOut;

        public FileEchoStream(OutputStream consoleOut, OutputStream logOut)
        {
            super(consoleOut);
            d_logOut = logOut;
        }
    
        @Override
        public void flush() throws IOException
        {
            super.flush();
            d_logOut.flush();
        }
        
        @Override
        public void write(int b) throws IOException
        {
            super.write(b);
            d_logOut.write(b);
        }
    }
    
    
}

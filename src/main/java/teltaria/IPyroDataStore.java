package teltaria;

import java.awt.Component;
import java.io.PrintStream;
import java.util.Collection;

public interface IPyroDataStore {
    public String getPyroSimRevision();

    /**
     * @deprecated 
     * Missing parent component
     */
    @Deprecated
    public void readPyroSim( String filename, PyroLoadOptions options ) throws Exception;
    
    /**
     * @deprecated 
     * Missing parent component
     */
    @Deprecated
    public void readFDS( String filename, PyroLoadOptions options ) throws Exception;
    
    public void readPyroSim( Component parent, String filename, PyroLoadOptions options ) throws Exception;
    
    public void readFDS( Component parent, String filename, PyroLoadOptions options ) throws Exception;

    public void printSummary( PrintStream out );
    
    public Collection<IPyroGeomSrc> getGeomObjs();
    
    public Collection<IPyroSurface> getSurfaces();
}

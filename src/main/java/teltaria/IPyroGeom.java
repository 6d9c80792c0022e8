package teltaria;

import java.util.Collection;

public interface IPyroGeom {
    public static final int TYPE_UNKNOWN     = 0;
    public static final int TYPE_COMPOSITE   = 1;
    @Deprecated public static final int TYPE_TRANSFORMED = 2; //Deprecated: transforms stored in node data
    public static final int TYPE_MESH        = 3;
    public static final int TYPE_AABOX       = 4;
    public static final int TYPE_POLYGON     = 5;
    public static final int TYPE_POLYLINE    = 6;
    public static final int TYPE_POINT       = 7;
    
    public static final int NUM_TYPES        = 8;
    
    public int getType();
    public PyroPoint3d[] getBoundingBox();
    public int getNumPrims();
    
    public Collection<? extends IPyroGeom> getChildren();
    @Deprecated public IPyroGeom getBaseGeom();
    @Deprecated public double[] getTransform();
    
    public static final int MESHTYPE_UNKNOWN = 0;
    public static final int MESHTYPE_POINTS = 1;
    public static final int MESHTYPE_LINESEGS = 2;
    public static final int MESHTYPE_TRIANGLES = 3;
    public static final int MESHTYPE_QUADS = 4;
    
    public int getSubType();
    public PyroPoint3d[] getVerts();
    public int[] getIndices();
    
    public PyroPoint3d[] getCorners();
    
    public short getFaceSwizzle();
    
    public boolean isCW();
    
    public PyroPoint3d[][] getLoops();
    
    public PyroPoint3d[] getPoints();
    public PyroPoint3d getLocation();
}

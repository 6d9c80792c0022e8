package teltaria;

import java.awt.Color;
import java.util.Collection;

public interface IPyroGeomSrc {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_VENT = 2;
    public static final int TYPE_OBSTRUCTION = 3;
    public static final int TYPE_HOLE = 4;
    public static final int TYPE_MESH = 5;
    
    public int getType();
    public String getName();
    public Collection<IPyroGeomSrc> getChildren();
    
    @Deprecated public IPyroGeom getGeom();
    
    public IPyroGeomNode getGeomRoot();
    
    public IPyroSurface[] getSurfaces();
    
    public IPyroPrimProps[] getPrimProps();
    
    @Deprecated public TexCoords getTexCoords();

    @Deprecated public Color[] getColors();
    
    @Deprecated public static class TexCoords {
        public final PyroPoint2d[] uv;
        public final int[][] uvPrims;
        
        public TexCoords(PyroPoint2d[] uv, int[][] uvPrims) {
            this.uv = uv;
            this.uvPrims = uvPrims;
        }
    }
}

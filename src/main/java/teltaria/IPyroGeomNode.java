package teltaria;

import java.util.List;
import java.util.Map;

public interface IPyroGeomNode {
    public double[] getTransform();
    public IPyroGeom getGeom();
    
    public static class Elem<T> {
        public final String key;
        public final Class<T> type;
        
        public Elem(String key, Class<T> type){
            this.key = key;
            this.type = type;
        }
    }

    //NOTE: this is for mapping to a single reference frame. For multiple reference frames, use getUVElements
    @Deprecated
    public static final Elem<PyroPoint2d> UV   = new Elem<>("UV", PyroPoint2d.class);
    
    public static final Elem<Boolean> CCW = new Elem<>("CCW", Boolean.class);
    
    public static final Elem<Boolean> CREASE = new Elem<>("CREASE", Boolean.class); 
    public static final Elem<PyroPoint3d> NORMAL = new Elem<>("NORMAL", PyroPoint3d.class);
    
    public <T> T[][] getElements(double[] transform, Elem<T> elem, List<IPyroPrimProps> primProps);
    public Map<String,PyroPoint2d[][]> getUVElements(double[] transform, List<IPyroPrimProps> primProps);
    
    public IPyroGeomNode[] getChildren();
    
}

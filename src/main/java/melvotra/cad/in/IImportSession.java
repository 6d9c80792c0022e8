package melvotra.cad.in;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

import javax.vecmath.Vector3d;

import melvotra.cad.bim.BIMCoveringType;
import melvotra.cad.bim.BIMTransportType;
import melvotra.cad.bim.BIMType;
import melvotra.util.theUtil;

/**
 * Input importers for CAD file formats should create and use an implementation
 * of this interface to build a model and to indicate when various entities have
 * been imported.
 */
public interface IImportSession {
    /**
     * Interface fields are implicitly public, static and final, so this one logger is shared by
     * every implementation.
     */
    static Logger s_logger = java.util.logging.Logger.getLogger(IImportSession.class.getName());
    
    public static enum MatlChannel {
        AMBIENT,
        DIFFUSE,
        NORMAL,
        BUMP,
        SPECULAR,
        SHININESS,
        REFLECTION,
        REFRACTION,
        TRANSPARENCY,
        ILLUMINATION,
        DISPLACEMENT,
        VECTOR_DISPLACEMENT,
        ROUGHNESS,
        GLOSSINESS,
        METALLIC,
        AMBIENT_OCCLUSION
    }

    public static enum MeshElementMapping {
        NONE, ALL_SAME, PER_FACE, PER_INDEX
    }

    public static enum FaceOrient {
        CCW, CW
    }

    /**
     * Maps an IFC entity name to a BIMType ordinal. The "Ifc" prefix is matched ignoring case, but
     * the remainder must equal a constant name exactly, since valueOf is case-sensitive. Names
     * without the prefix, or with no matching constant, give UNKNOWN.
     */
    default public int findBIMType(String name) {

        if (theUtil.startsWithIgnoreCase(name, "Ifc")) {
            // "IfcX" and "IFCX" both leave "X".
            String buffer = name.substring(3);     //remove prefix

            try {
                // Ordinals are what NodeProps stores, so reordering BIMType constants changes the
                // meaning of stored values.
                return BIMType.valueOf(buffer).ordinal();
            } catch (IllegalArgumentException t) {
                return BIMType.UNKNOWN.ordinal();
            }
        } else {
            return BIMType.UNKNOWN.ordinal();
        }
    }
    
    /**
     * Catching Throwable also maps a null name to UNKNOWN, because valueOf throws
     * NullPointerException for null.
     */
    default public int findBIMCoveringType(String name) {
        try {
            return BIMCoveringType.valueOf(name).ordinal();
        } catch (Throwable t) {
            return BIMCoveringType.UNKNOWN.ordinal();
        }       
    }
    
    /**
     * Same lookup for transport types; unlike findBIMType, no prefix is stripped.
     */
    default public int findBIMTransportType(String name) {
        try {
            return BIMTransportType.valueOf(name).ordinal();
        } catch (Throwable t) {
            return BIMTransportType.UNKNOWN.ordinal();
        }       
    }   
  
	/**
	 * Begin creating a new material with the given id.
	 * @param materialId ID of the material
	 * @param name name of the material
	 * @param is_default is this the default material?
	 */
    public void beginMaterial(int materialId, String name, boolean is_default);

    /**
     * Set material color for a channel
     *
     * @param channel The channel
     * @param r red value
     * @param g green value
     * @param b blue value
     */
    public void setMatlChnlColor(int channel, double r, double g, double b);

    /**
     * Add texture map to a channel
     *
     * @param channel channel to add map to
     * @param amount amount or mix value for this texture, 1.0 for default
     * @param uvChannel uv channel texture should use
     * @param mapMode kind of mapping to apply map as
     * @param path path where the texture exists (relative to the file), NULL if
     * texture will be supplied through registerImageData
     * @param name name texture will be referenced if supplied through registerImageData
     * @param width amount to multiply uv's by in horizontal direction
     */
    public void setMatlChnlMap(int channel, double amount, int uvChannel, int mapMode, String path, String name, int width);

    /**
     * Set parameters for a channel
     *
     * @param channel channel to set parameters on
     * @param prms array of parameter values
     */
    public void setMatlChnlParams(int channel, double ... prms);

    /**
     * Finish building a material.
     */
    public void endMaterial();

    /**
     * Pass binary image data to the importer.
     *
     * @param name Name of the map image data is for
     * @param data data buffer
     */
    public void registerImageData(String name, ByteBuffer data);
    
    public void pushModelTransform(double[] transform);
    public void popModelTransform();

    /**
     * Begin creating a Node in the importer. The node will be ended by a call
     * to endNode. Using the return value of this method allows a user to
     * reference back to this node. See insertReference.
     *
	 * @param name   name of the node
	 * @param props the node properties
     *
     * @return id for later reference back to this node
     */
    public long beginNode(String name, NodeProps props);

    /**
     * End a node that has been started from a call to beginNode.
     */
    public void endNode();
    
    public long beginGeom();
    
    public void endGeom();

    /**
     * End importing artifacts, should be called before the session is closed.
     */
    public void endSession();

    /**
     * Set the current color
     *
     * @param r red value
     * @param g green value
     * @param b blue value
     * @param a alpha value
     */
    public void setCurrentColor(int r, int g, int b, int a);

    /**
     * Set the current material
     *
     * @param materialId id of material
     */
    public void setCurrentMatl(int materialId);

    /**
     * Insert a reference to an already existing node as a child of the current
     * node.
     *
     * @param nodeId id of the referenced node, as returned by beginNode
     */
    public void insertReference(long nodeId);
    
    public void polygonOut(double[] xs, double[] ys, double[] zs);
    
    public void polylineOut(double[] xyzs);
    
    public void shellProc(int faceCount,
            double[] points, int[] faceSizes,//   vertex data
            double[] normals,                //   normal data
            String[] extIdxNames, int[] matlIdxVal,                   //   material data
            int matlMapping,
            double[] uvs, int[] uvIndices, int uvMapping,             //   uv data
            double[] colors, int[] colorIndices, int colorMapping,    //   color data
            boolean[] edgeFlags, int[] edgeFaces, int[] edgeFaceVtxIndices);
    
    public void meshProc(int rows, int columns, int flags,    //   mesh dims and flags
            double[] points, boolean[] pointsVisFlags);         //   points data and flags
        
    public boolean circleProc(double[] center, double radius, double[] normal, double[] continuation_data);
    
    public void metafileProc(
            double[] origin, double[] xAxis, double[] yAxis);
        
    public boolean circularArcProc(
            double[] center, double radius, 
            double[] startPt, double[] endPt, double sweepAngle, 
            int num_points, double[] continuation_data);
    
    public boolean circularArcProc(
            double[] wcsCenter, double[] startDir, double[] endDir, // start-to-end sweep is CCW
            int num_points, double[] continuation_data);            // interpolate num_points from start to end
    
    public boolean ellipticalArcProc(
            double[] center, double[] majorAxis, double majorRadius,    // if arc, majorAxis & minorAxis are orthonormal, else undefined
            double[] minorAxis, double minorRadius,
            double[] zAxis, double start_angle,
            double sweep_angle,
            double[] startPt,               // starting vertex for arc, if arc
            int num_points,                  // subdivide requested - may not be honored
            double[] continuation_data);
    
    public boolean plineProc(
            double elevation,          //    Z coordinate
            double[] points, double[] bulges, double[] widths,        //    base loop data
            int[] segTypes,      //    segment types
            double thickness,                   //    loop thickness
            double[] normal,                 //    loop normal (if not (0,0,1))
            boolean filletCorners,
            double[] pathPoints,        //    1st path point to load
            int p_sides,               //    side count for radial or conic
            int p_segs);              //    segment count for meshing
    
    public boolean textProc(
            double[] insertion_pt,
            double[] plane_normal,
            double[] direction,
            String text_string,
            boolean is_mtext,
            int quadline_flags,
            double[] continuation_data);

    /**
     * Per-node attributes passed to beginNode. Every field is a primitive or a String, so the
     * shallow copy made by clone shares nothing mutable with the source.
     */
    public static class NodeProps implements Cloneable {

        public String layer = "";
        public String nodeType = "";
        public boolean solid = false;
        public int bimType = BIMType.UNKNOWN.ordinal();
        /**
         * NaN compares false with every number, including itself, so a plain comparison cannot
         * mistake these for a real size before they are assigned.
         */
        public double doorWidth = Double.NaN;
        public double doorHeight = Double.NaN;
        public long doorOpening=-1;
        public double doorDirX=0, doorDirY=0, doorDirZ=0;
        public boolean doorIsAccessible = true;
        public double doorFlowrate=-1;
        public int coveringType = BIMCoveringType.UNKNOWN.ordinal();
        public int transportType = BIMTransportType.UNKNOWN.ordinal();
        public int spaceOccupancyNumber = -1;
        public double spaceAreaPerOccupant = -1;
        public int spaceOccupancyNumberPeak = -1;
        /**
         * These two are text fields, though they default to "-1" like the numeric ones.
         */
        public String buildingPreEvacuationTime = "-1";
        public String buildingOccProfilesList = "-1";
        
        /**
         * The catch cannot run because NodeProps implements Cloneable, so this never returns null.
         */
        @Override
        public NodeProps clone() {
            try {
                return (NodeProps)super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }            
        }
        
        /**
         * Decodes the stored ordinal; out-of-range values are handled by getType.
         */
        public BIMType getBIMType() {
            return getType(BIMType.values(), bimType, BIMType.UNKNOWN);
        }
        
        public BIMCoveringType getBIMCoveringType() {
            return getType(BIMCoveringType.values(), coveringType, BIMCoveringType.UNKNOWN);
        }
        
        public BIMTransportType getBIMTransportType() {
            return getType(BIMTransportType.values(), transportType, BIMTransportType.UNKNOWN);
        }
        
        /**
         * An out-of-range index trips the assert when assertions are enabled and otherwise falls
         * back to defVal.
         */
        private static <T extends Enum<T>> T getType(T[] values, int ix, T defVal) {
            assert ix >= 0 && ix < values.length;
            
            return ix >= 0 && ix < values.length ? values[ix] : defVal;
        }

        /**
         * Returns a new vector on each call, so changing it leaves these props untouched; by
         * default it is the zero vector.
         */
        public Vector3d getDoorDir() {
            return new Vector3d(doorDirX, doorDirY, doorDirZ);
        }
    }
}

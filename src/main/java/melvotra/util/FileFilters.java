/*
 * Provides fixed JavaFX file-chooser extension filters, each built once at class load by pairing
 * the text returned by Intl.intl for an English label with one or more glob patterns.
 */
package melvotra.util;

import javafx.stage.FileChooser.ExtensionFilter;

import melvotra.Intl;

/**
 * Static class with basic file extension filters
 */
public class FileFilters
{
    /** All predefined internal extension filters */
    public final static ExtensionFilter EXT_FILTER_AVI = new ExtensionFilter(Intl.intl("Audio-Video Interlaced"), "*.avi");
    /**
     * Each filter in this group matches one extension only, so a chooser showing one of these
     * hides files with other spellings of the same format.
     */
    public final static ExtensionFilter EXT_FILTER_BMP = new ExtensionFilter(Intl.intl("BMP Files"), "*.bmp");
    public final static ExtensionFilter EXT_FILTER_CONTAM = new ExtensionFilter(Intl.intl("CONTAM Input Files"), "*.prj");
    /**
     * This filter and the occupant-positions filter below match exactly the same files, "*.csv";
     * only the description shown to the user differs.
     */
    public final static ExtensionFilter EXT_FILTER_CSV = new ExtensionFilter(Intl.intl("CSV Files"), "*.csv");
    public final static ExtensionFilter EXT_FILTER_CSV_OCCUPANTS = new ExtensionFilter(Intl.intl("Occupant Positions CSV"), "*.csv");
    public final static ExtensionFilter EXT_FILTER_DAE = new ExtensionFilter(Intl.intl("Collada DAE"), "*.dae");
    public final static ExtensionFilter EXT_FILTER_DXF = new ExtensionFilter(Intl.intl("Drawing Exchange Format File"), "*.dxf");
    public final static ExtensionFilter EXT_FILTER_DWG = new ExtensionFilter(Intl.intl("Drawing (AutoDesk)"), "*.dwg");
    public final static ExtensionFilter EXT_FILTER_EXE = new ExtensionFilter(Intl.intl("Executable Files"), "*.exe");
    public final static ExtensionFilter EXT_FILTER_FBX = new ExtensionFilter(Intl.intl("Autodesk FBX"), "*.fbx");
    /**
     * Two patterns make the chooser list both "*.data" and "*.txt" files under one description;
     * "*.txt" also appears in the Inferno and text filters.
     */
    public final static ExtensionFilter EXT_FILTER_FDS4 = new ExtensionFilter(Intl.intl("FDS 4 Input Files"), "*.data", "*.txt");
    public final static ExtensionFilter EXT_FILTER_FDS6 = new ExtensionFilter(Intl.intl("FDS 6 Input Files"), "*.fds");
    /**
     * Uses the same "*.fds" pattern as the filter above, so an input file and a database file can
     * only be told apart by the description the user picks.
     */
    public final static ExtensionFilter EXT_FILTER_FDS6_DATABASE = new ExtensionFilter(Intl.intl("FDS 6 Database Files"), "*.fds");
    public final static ExtensionFilter EXT_FILTER_GEOM = new ExtensionFilter(Intl.intl("GEOM Files"), "*.geom");
    public final static ExtensionFilter EXT_FILTER_GIF = new ExtensionFilter(Intl.intl("GIF Files"), "*.gif");
    /**
     * The binary and text glTF filters are separate, so a chooser offering only one of them will
     * not list files of the other.
     */
    public final static ExtensionFilter EXT_FILTER_GLB = new ExtensionFilter(Intl.intl("GL Transmission Format Binary"), "*.glb");
    public final static ExtensionFilter EXT_FILTER_GLTF = new ExtensionFilter(Intl.intl("GL Transmission Format"), "*.gltf");
    /**
     * Matches both "*.ifc" and "*.ifcxml", so either form of the model appears under a single
     * entry.
     */
    public final static ExtensionFilter EXT_FILTER_IFC = new ExtensionFilter(Intl.intl("Industry Foundation Classes (BIM)"), "*.ifc", "*.ifcxml");
    public final static ExtensionFilter EXT_FILTER_INFERNO = new ExtensionFilter(Intl.intl("Inferno Files"), "*.txt");
    public final static ExtensionFilter EXT_FILTER_JSON = new ExtensionFilter(Intl.intl("JSON Files"), "*.json");
    /**
     * Matches only "*.jpg"; the next filter widens this to four JPEG extensions, for example
     * listing "photo.jpeg" which this one hides.
     */
    public final static ExtensionFilter EXT_FILTER_JPEG_SINGLE = new ExtensionFilter(Intl.intl("JPEG Files"), "*.jpg");
    public final static ExtensionFilter EXT_FILTER_JPEG_ALL = new ExtensionFilter(Intl.intl("JPEG FIles"), "*.jpg", "*.jpeg", "*.jif", "*.jpe");
    public final static ExtensionFilter EXT_FILTER_LOG = new ExtensionFilter(Intl.intl("LOG FIles"), "*.log");
    public final static ExtensionFilter EXT_FILTER_MD5ANIM = new ExtensionFilter(Intl.intl("MD5 Animation"), "*.md5anim");
    public final static ExtensionFilter EXT_FILTER_MD5MESH = new ExtensionFilter(Intl.intl("MD5 Mesh"), "*.md5mesh");
    /**
     * Shares the "*.obj" pattern with the Wavefront filter below, so both list the same files
     * under different descriptions.
     */
    public final static ExtensionFilter EXT_FILTER_OBJ = new ExtensionFilter(Intl.intl("Alias OBJ"), "*.obj");
    public final static ExtensionFilter EXT_FILTER_LICENSE = new ExtensionFilter(Intl.intl("License Files"), "*.lic");
    public final static ExtensionFilter EXT_FILTER_PATHFINDER = new ExtensionFilter(Intl.intl("Pathfinder Model Files"), "*.pth");
    public final static ExtensionFilter EXT_FILTER_PSLIB = new ExtensionFilter(Intl.intl("Pyrosim Library Files"), "*.pslib");
    public final static ExtensionFilter EXT_FILTER_PFR = new ExtensionFilter(Intl.intl("PFR Files"), "*.pfr");
    public final static ExtensionFilter EXT_FILTER_PNG = new ExtensionFilter(Intl.intl("PNG Files"), "*.png");
    public final static ExtensionFilter EXT_FILTER_PPM = new ExtensionFilter(Intl.intl("PPM Files"), "*.ppm");
    public final static ExtensionFilter EXT_FILTER_PYROSIM = new ExtensionFilter(Intl.intl("PyroSim Model Files"), "*.psm");
    /**
     * "*.smvv" and the "*.smv" pattern below are distinct globs, so neither filter lists the
     * other's files.
     */
    public final static ExtensionFilter EXT_FILTER_PYROSIM_RESULTS_VISUALIZATION = new ExtensionFilter(Intl.intl("PyroSim Results Visualization"), "*.smvv");
    public final static ExtensionFilter EXT_FILTER_SMOKEVIEW = new ExtensionFilter(Intl.intl("Smokeview Files"), "*.smv");
    public final static ExtensionFilter EXT_FILTER_SMOKEVIEW_INI = new ExtensionFilter(Intl.intl("Smokeview INI Files"), "*.ini");
    public final static ExtensionFilter EXT_FILTER_STL = new ExtensionFilter(Intl.intl("STereoLithography Files"), "*.stl");
    /**
     * Accepts both the short "*.tga" and long "*.targa" extensions.
     */
    public final static ExtensionFilter EXT_FILTER_TARGA = new ExtensionFilter(Intl.intl("TARGA Files"), "*.tga", "*.targa");
    public final static ExtensionFilter EXT_FILTER_TEXT = new ExtensionFilter(Intl.intl("Text Files"), "*.txt");
    /**
     * Matches only the three-letter "*.tif" extension, so a file ending in ".tiff" is not listed.
     */
    public final static ExtensionFilter EXT_FILTER_TIFF = new ExtensionFilter(Intl.intl("TIFF Files"), "*.tif");
    public final static ExtensionFilter EXT_FILTER_WAVEFRONT = new ExtensionFilter(Intl.intl("Wavefront"), "*.obj");
    public final static ExtensionFilter EXT_FILTER_WMV = new ExtensionFilter(Intl.intl("Windows Media Format"), "*.wmv");
    /**
     * Because every field is static and final, a description stays as Intl.intl returned it when
     * the class was first loaded.
     */
    public final static ExtensionFilter EXT_FILTER_ZIP = new ExtensionFilter(Intl.intl("ZIP Files"), "*.zip");

    
}

/*
 * Stand-in for pyrosim.io.extloader.DataStore, the data store of PyroSim's loader jar (PyroLite), which can't be had.
 * TeltaRia loads it from a jar built from this file alone. It reads the obstructions (&OBST XB=...) and surfaces
 * (&SURF ID=... RGB=...) of an FDS input file; PyroSim's own model format it refuses.
 */
package pyrosim.io.extloader;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import teltaria.IPyroDataStore;
import teltaria.IPyroGeom;
import teltaria.IPyroGeomNode;
import teltaria.IPyroGeomSrc;
import teltaria.IPyroPrimProps;
import teltaria.IPyroSurface;
import teltaria.PyroLoadOptions;
import teltaria.PyroPoint2d;
import teltaria.PyroPoint3d;

public class DataStore implements IPyroDataStore {

    private static final Pattern RECORD = Pattern.compile("&(\\w+)((?:[^/'\"]++|'[^']*'|\"[^\"]*\")*+)/");
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|[^\\s,='\"]+|=");

    private final List<IPyroGeomSrc> d_objs = new ArrayList<>();
    private final Map<String, Surface> d_surfaces = new LinkedHashMap<>();

    @Override public String getPyroSimRevision() { return "FDS reader stand-in"; }

    @Override public void readPyroSim(String filename, PyroLoadOptions options) throws Exception { readPyroSim(null, filename, options); }

    @Override public void readFDS(String filename, PyroLoadOptions options) throws Exception { readFDS(null, filename, options); }

    @Override
    public void readPyroSim(Component parent, String filename, PyroLoadOptions options) throws Exception {
        throw new IOException("PyroSim model files need PyroSim's own loader, which is not installed: " + filename);
    }

    @Override
    public void readFDS(Component parent, String filename, PyroLoadOptions options) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.ISO_8859_1);
        List<Map<String, List<String>>> obsts = new ArrayList<>();
        for (Matcher m = RECORD.matcher(text); m.find(); ) {
            Map<String, List<String>> params = parseParams(m.group(2));
            if (m.group(1).equalsIgnoreCase("OBST"))
                obsts.add(params);
            else if (m.group(1).equalsIgnoreCase("SURF")) {
                List<String> rgb = params.get("RGB");
                String id = first(params, "ID", "");
                d_surfaces.put(id, new Surface(id, rgb == null || rgb.size() != 3 ? null : new Color(
                    Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)), Integer.parseInt(rgb.get(2)))));
            }
        }
        for (Map<String, List<String>> params : obsts) {
            List<String> xb = params.get("XB");
            if (xb == null || xb.size() != 6)
                throw new IOException("&OBST without six XB bounds in " + filename);
            double[] v = xb.stream().mapToDouble(Double::parseDouble).toArray();
            Surface surf = d_surfaces.computeIfAbsent(first(params, "SURF_ID", "INERT"), id -> new Surface(id, null));
            d_objs.add(new Obstruction(first(params, "ID", ""), new Box(
                new PyroPoint3d(Math.min(v[0], v[1]), Math.min(v[2], v[3]), Math.min(v[4], v[5])),
                new PyroPoint3d(Math.max(v[0], v[1]), Math.max(v[2], v[3]), Math.max(v[4], v[5]))), surf));
        }
    }

    /** Parses "KEY=v1,v2,... KEY2='s' ..." into each key's values, quotes removed. */
    private static Map<String, List<String>> parseParams(String body) {
        List<String> tokens = new ArrayList<>();
        for (Matcher t = TOKEN.matcher(body); t.find(); )
            tokens.add(t.group());
        Map<String, List<String>> params = new HashMap<>();
        List<String> values = null;
        for (int i = 0; i < tokens.size(); i++) {
            String tok = tokens.get(i);
            if (i + 1 < tokens.size() && tokens.get(i + 1).equals("=")) {
                params.put(tok.toUpperCase(), values = new ArrayList<>());
                i++;
            } else if (values != null)
                values.add(tok.charAt(0) == '\'' || tok.charAt(0) == '"' ? tok.substring(1, tok.length() - 1) : tok);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key, String def) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? def : values.get(0);
    }

    @Override
    public void printSummary(PrintStream out) {
        out.println(d_objs.size() + " obstructions, " + d_surfaces.size() + " surfaces");
    }

    @Override public Collection<IPyroGeomSrc> getGeomObjs() { return d_objs; }

    @Override public Collection<IPyroSurface> getSurfaces() { return Collections.unmodifiableCollection(d_surfaces.values()); }

    private static class Surface implements IPyroSurface {
        private final String d_name;
        private final Color d_color;

        Surface(String name, Color color) {
            d_name = name;
            d_color = color;
        }

        @Override public String getName() { return d_name; }
        @Override public Color getColor() { return d_color; }
        @Override public double[] getDimensions() { return null; }
        @Override public <T> T getAttribute(Prop<T> prop) { return null; }
        @Override public teltaria.PyroTexture getDiffuseTexture() { return null; }
    }

    private static class Box implements IPyroGeom {
        private final PyroPoint3d d_min, d_max;

        Box(PyroPoint3d min, PyroPoint3d max) {
            d_min = min;
            d_max = max;
        }

        @Override public int getType() { return TYPE_AABOX; }
        @Override public PyroPoint3d[] getBoundingBox() { return new PyroPoint3d[] { d_min, d_max }; }
        @Override public int getNumPrims() { return 6; }
        @Override public Collection<? extends IPyroGeom> getChildren() { return Collections.emptyList(); }
        @Override public IPyroGeom getBaseGeom() { return null; }
        @Override public double[] getTransform() { return null; }
        @Override public int getSubType() { return MESHTYPE_UNKNOWN; }
        @Override public PyroPoint3d[] getVerts() { return null; }
        @Override public int[] getIndices() { return null; }
        @Override public PyroPoint3d[] getCorners() { return getBoundingBox(); }
        @Override public short getFaceSwizzle() { return 0; }
        @Override public boolean isCW() { return false; }
        @Override public PyroPoint3d[][] getLoops() { return null; }
        @Override public PyroPoint3d[] getPoints() { return null; }
        @Override public PyroPoint3d getLocation() { return null; }
    }

    /** An untransformed node of one geometry, without per-vertex elements. */
    private static class Node implements IPyroGeomNode {
        private final IPyroGeom d_geom;

        Node(IPyroGeom geom) { d_geom = geom; }

        @Override public double[] getTransform() { return new double[] { 1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1 }; }
        @Override public IPyroGeom getGeom() { return d_geom; }
        @Override public <T> T[][] getElements(double[] transform, Elem<T> elem, List<IPyroPrimProps> primProps) { return null; }
        @Override public Map<String, PyroPoint2d[][]> getUVElements(double[] transform, List<IPyroPrimProps> primProps) { return Collections.emptyMap(); }
        @Override public IPyroGeomNode[] getChildren() { return new IPyroGeomNode[0]; }
    }

    private static class Obstruction implements IPyroGeomSrc {
        private final String d_name;
        private final Box d_box;
        private final Surface d_surface;

        Obstruction(String name, Box box, Surface surface) {
            d_name = name;
            d_box = box;
            d_surface = surface;
        }

        @Override public int getType() { return TYPE_OBSTRUCTION; }
        @Override public String getName() { return d_name; }
        @Override public Collection<IPyroGeomSrc> getChildren() { return Collections.emptyList(); }
        @Override public IPyroGeom getGeom() { return d_box; }
        @Override public IPyroGeomNode getGeomRoot() { return new Node(d_box); }
        @Override public IPyroSurface[] getSurfaces() { return new IPyroSurface[] { d_surface }; }
        @Override public IPyroPrimProps[] getPrimProps() {
            IPyroPrimProps[] props = new IPyroPrimProps[d_box.getNumPrims()];
            java.util.Arrays.fill(props, (IPyroPrimProps) () -> d_surface);
            return props;
        }
        @Override public TexCoords getTexCoords() { return null; }
        @Override public Color[] getColors() { return null; }
    }
}

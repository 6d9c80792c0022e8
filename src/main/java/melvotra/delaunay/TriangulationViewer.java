/*
 * Shows a triangulation in a Swing panel, taken from a TriangulatorInfo passed in or, when none is
 * given, from the files triangle.data and voronoi.data in the working directory, which also supply
 * Voronoi vertices and polygons. Loading fills the point and triangle vectors and tracks the
 * bounding box of every point a triangle uses. paint then derives a data-to-screen transform from
 * that box and the panel size, fills each triangle by its color index, outlines all triangles in
 * gray, marks Voronoi vertices as blue dots and draws Voronoi polygon edges in red. Pressing R
 * reloads from the same source and repaints.
 */
package melvotra.delaunay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Point2d;

import melvotra.gui.guiDialog;
import melvotra.io.IOUtil;

public class TriangulationViewer extends JPanel {

    private static final long serialVersionUID = -3938136627413566940L;

    private static class Edge {
        public Edge(int v1, int v2) {
            p1 = v1;
            p2 = v2;
        }

        public int p1;
        public int p2;
    }

    /**
     * One triangle as three indices into d_points, plus a color index that paint uses to pick from
     * a four-entry palette, so it must lie in 0 to 3.
     */
    private static class Tri {
        public Tri(int v1, int v2, int v3, int c) {
            p1 = v1;
            p2 = v2;
            p3 = v3;
            color = c;
        }

        public int p1;
        public int p2;
        public int p3;
        public int color;
    }

    /**
     * Standalone entry point: the viewer gets no TriangulatorInfo, so it loads from the data
     * files, and closing the window ends the process.
     */
    public static void main(String[] args) {
        // construct the application
        System.out.println("Triangle...");

        JFrame frame = new JFrame("Triangle");

        frame.addWindowListener( new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        } );

        frame.setLayout( new BorderLayout() );
        frame.getContentPane().add(new TriangulationViewer());
        frame.pack();
        frame.setVisible( true );
    }

    /**
     * Shows the given triangulation inside a modal guiDialog that has an OK button.
     */
    public static void view(JDialog parent, TriangulatorInfo ti) {
        guiDialog dlg = new guiDialog(parent, "Triangle", guiDialog.OK);
        dlg.getDialogPane().setLayout(new BorderLayout());
        dlg.getDialogPane().add(new TriangulationViewer(ti));
        dlg.doModal();
    }

    
    public TriangulationViewer() {
        this(null);
    }
    
    /**
     * The key listener captures ti, so R reloads from the same source each time: the same object
     * when a triangulation was supplied, or the files again when it is null.
     */
    public TriangulationViewer(final TriangulatorInfo ti) {
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                System.out.println("key pressed");
                if (e.getKeyCode() == KeyEvent.VK_R) {
                    init(ti);
                    repaint();
                }
            }
        });

        init(ti);
        setPreferredSize( new Dimension(800,  800) );
        // Without focusability the panel would not receive the key events that the R listener
        // waits for.
        setFocusable(true);
    }

    private void init(TriangulatorInfo ti) {
        if (ti != null) initData(ti);
        else readFile();

    }

    /**
     * Sets each bound to the opposite extreme so that the first point passed to updateMinMax
     * replaces all four.
     */
    private void clearMinMax() {
        d_xmin = Double.MAX_VALUE;
        d_ymin = Double.MAX_VALUE;
        d_xmax = -Double.MAX_VALUE;
        d_ymax = -Double.MAX_VALUE;
    }

    private void updateMinMax(Point2d p) {
        if (p.x < d_xmin) d_xmin = p.x;
        if (p.x > d_xmax) d_xmax = p.x;
        if (p.y < d_ymin) d_ymin = p.y;
        if (p.y > d_ymax) d_ymax = p.y;
    }

    /**
     * triangles is flat, with three vertex indices per triangle, and colors holds one entry per
     * triangle: for m = 6, t = 2, so the triangle is triangles[6], [7] and [8] with colors[2].
     * Only points referenced by some triangle widen the bounds.
     */
    private void initData(TriangulatorInfo ti) {
        assert( ti.colors != null );

        d_points.clear();
        d_tris.clear();

        clearMinMax();

        d_points.addAll( Arrays.asList(ti.points) );

        for (int m = 0; m < ti.triangles.length; m += 3) {
            int t = m / 3;
            int c = ti.colors[t];

            int v1 = ti.triangles[m];
            int v2 = ti.triangles[m + 1];
            int v3 = ti.triangles[m + 2];

            updateMinMax(d_points.get(v1));
            updateMinMax(d_points.get(v2));
            updateMinMax(d_points.get(v3));
            d_tris.add( new Tri(v1, v2, v3, c) );
        }
    }

    /**
     * triangle.data holds a vertex count, that many "x,y" lines, a triangle count, then lines of
     * four space-separated integers giving three vertex indices and a color. voronoi.data holds a
     * vertex count, "x y" lines, a polygon count and the polygon lines.
     */
    private void readFile() {
        d_points.clear();
        d_tris.clear();
        d_voronoiPts.clear();
        d_voronoiPolys.clear();

        clearMinMax();

        BufferedReader file = null;
        try {
            file = new BufferedReader( new FileReader("triangle.data") );

            // get points
            String line = file.readLine();
            int numVerts = Integer.parseInt(line);
            for (int i = 0; i < numVerts; i++) {
                line = file.readLine();
                String coords[] = line.split(",");
                double x = Double.parseDouble( coords[0] );
                double y = Double.parseDouble( coords[1] );
                Point2d p = new Point2d(x, y);
                d_points.add(p);
            }

            // get triangles
            line = file.readLine();
            int numTris = Integer.parseInt(line);
            for (int i = 0; i < numTris; i++) {
                line = file.readLine();
                String verts[] = line.split(" ");
                int v1 = Integer.parseInt(verts[0]);
                int v2 = Integer.parseInt(verts[1]);
                int v3 = Integer.parseInt(verts[2]);
                int c = Integer.parseInt(verts[3]);
                updateMinMax(d_points.get(v1));
                updateMinMax(d_points.get(v2));
                updateMinMax(d_points.get(v3));
                d_tris.add(new Tri(v1, v2, v3, c));
            }


            // Any lines after the triangles are only echoed to standard output.
            while ((line = file.readLine()) != null) {
                System.out.println(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeSilently(file);
        }

        file = null;
        try {
            file = new BufferedReader( new FileReader("voronoi.data") );

            // get voronoi vertices
            String line = file.readLine();
            int numVerts = Integer.parseInt(line);
            for (int i = 0; i < numVerts; i++) {
                line = file.readLine();
                String coords[] = line.split(" ");
                double x = Double.parseDouble( coords[0] );
                double y = Double.parseDouble( coords[1] );
                Point2d p = new Point2d(x, y);
                d_voronoiPts.add(p);
            }

            // get voronoi polygons; the leading token of each line is skipped
            line = file.readLine();
            int numPolys = Integer.parseInt(line);
            for (int i = 0; i < numPolys; i++) {
                line = file.readLine();
                // A line "3 5 7 9" yields poly {5, 7, 9}, so the array is one shorter than the
                // token count.
                String verts[] = line.split(" ");
                int poly[] = new int[verts.length - 1];
                for (int j = 1; j < verts.length; j++) {
                    poly[j - 1] = Integer.parseInt(verts[j]);
                }
                d_voronoiPolys.add(poly);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            IOUtil.closeSilently(file);
        }
    }

    //STORAGE
    private final Vector < Point2d >        d_points    = new Vector <> ();
    private final Vector < Edge >           d_edges     = new Vector <> ();
    private final Vector < Tri >            d_tris      = new Vector <> ();
    private final Vector < Point2d >        d_voronoiPts    = new Vector <> ();
    private final Vector < int[] >          d_voronoiPolys = new Vector <> ();

    //visualization variables
    private double  d_xmin;
    private double  d_xmax;
    private double  d_ymin;
    private double  d_ymax;

    private final AffineTransform   d_transform = new AffineTransform();
    private float               d_size = 0;

    static boolean dirty = true;
    GeneralPath path;
    /**
     * The drawing order puts triangle fills first, so the gray outlines, blue dots and red Voronoi
     * edges all show on top of them.
     */
    @Override
    public void paint(final Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        g2d.setColor( SystemColor.window );
        g2d.fill( new Rectangle(getSize()) );

        // Recomputed on every paint so the transform matches the current size and bounds, also
        // after an R reload.
        updateTransform();

        g2d.setPaint( Color.LIGHT_GRAY );

        path = new GeneralPath();

        Color colors[] = new Color[4];

        colors[0] = new Color(0xCF, 0xE2, 0xAC);
        colors[1] = new Color(0xB8, 0xD3, 0x88);
        colors[2] = new Color(0xA1, 0xC4, 0x68);
        colors[3] = new Color(0x83, 0xB1, 0x42);

        for (Tri tri : d_tris) {
            g2d.setPaint( colors[tri.color] );

            // One path is reused for each triangle, and reset drops the previous triangle's
            // outline before this one is filled.
            path.reset();
            Point2d v1 = d_points.get(tri.p1);
            Point2d v2 = d_points.get(tri.p2);
            Point2d v3 = d_points.get(tri.p3);

            Point2D.Double p1 = new Point2D.Double( v1.x, v1.y );
            Point2D.Double p2 = new Point2D.Double( v2.x, v2.y );
            Point2D.Double p3 = new Point2D.Double( v3.x, v3.y );

            d_transform.transform( p1, p1 );
            d_transform.transform( p2, p2 );
            d_transform.transform( p3, p3 );

            path.moveTo( (float) p1.x, (float) p1.y );
            path.lineTo( (float) p2.x, (float) p2.y );
            path.lineTo( (float) p3.x, (float) p3.y );
            path.lineTo( (float) p1.x, (float) p1.y );

            g2d.fill( path );
        }

        // Appends every triangle outline to the same path, so a single draw call strokes the whole
        // mesh.
        for (int i = 0; i < d_tris.size(); i++) {
            dirty = false;
            Tri tri = d_tris.get(i);

            Point2d v1 = d_points.get(tri.p1);
            Point2d v2 = d_points.get(tri.p2);
            Point2d v3 = d_points.get(tri.p3);

            Point2D.Double p1 = new Point2D.Double( v1.x, v1.y );
            Point2D.Double p2 = new Point2D.Double( v2.x, v2.y );
            Point2D.Double p3 = new Point2D.Double( v3.x, v3.y );

            d_transform.transform( p1, p1 );
            d_transform.transform( p2, p2 );
            d_transform.transform( p3, p3 );

            path.moveTo((float) p1.x, (float) p1.y);
            path.lineTo( (float) p2.x, (float) p2.y );
            path.lineTo( (float) p3.x, (float) p3.y );
            path.lineTo( (float) p1.x, (float) p1.y );
        }

        g2d.setColor( Color.GRAY );
        g2d.draw( path );
        g2d.setColor( Color.BLUE );

        for (int i = 0; i < d_voronoiPts.size(); i++) {
            Point2d pt = d_voronoiPts.get(i);
            Point2D.Double pt2 = new Point2D.Double(pt.x, pt.y);

            d_transform.transform( pt2, pt2 );

            // A filled value of 1 selects fill, giving a solid dot.
            drawCircle(g2d, pt2.x, pt2.y, 1);
        }

        path = new GeneralPath();

        for (int i = 0; i < d_voronoiPolys.size(); i++) {
            int poly[] = d_voronoiPolys.get(i);

            int n = poly.length;

            System.out.println(n);

            // Index (j+1)%n wraps to 0 on the last vertex and closes the polygon: for n = 3 the
            // edges are 0-1, 1-2 and 2-0.
            for (int j = 0; j < n; j++) {
                Point2d v1 = d_voronoiPts.get(poly[j]);

                System.out.println(j + " " + (j+1)%n);

                Point2d v2 = d_voronoiPts.get( poly[(j+1)%n] );

                Point2D.Double p1 = new Point2D.Double( v1.x, v1.y );
                Point2D.Double p2 = new Point2D.Double( v2.x, v2.y );

                d_transform.transform( p1, p1 );
                d_transform.transform( p2, p2 );

                path.moveTo( (float) p1.x, (float) p1.y );
                path.lineTo( (float) p2.x, (float) p2.y );
            }
        }

        g2d.setColor( Color.RED );
        g2d.draw( path );
    }

    /**
     * Scales the data box to 1/1.4 of the tighter panel dimension, flips y to point up, and leaves
     * 0.2 of the box size as margin at the left and top. Points are translated before they are
     * scaled: with x and y in 0..10 on a 700x700 panel, scale = 700/10/1.4 = 50, so (0,10) becomes
     * (2,-2) and then (100,100), and (10,0) becomes (12,-12) and then (600,600).
     */
    private void updateTransform() {
        double xmin = d_xmin;
        double xmax = d_xmax;
        double ymin = d_ymin;
        double ymax = d_ymax;

        Dimension dim = getSize();
        d_transform.setToIdentity();

        double scale = Math.min( dim.width / (xmax - xmin) / 1.4,
                dim.height / (ymax - ymin) / 1.4  );

        d_transform.scale(scale, -scale);
        d_transform.translate(-(xmin - 0.2 * (xmax - xmin)),
                -(ymax + 0.2 * (ymax - ymin)));
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        // The transform is refreshed on resize, and d_size scales the dot size with width: 800
        // pixels gives 1 and 400 gives 0.5.
        super.setBounds(x, y, w, h);
        updateTransform();
        d_size = w / 800f;
    }

    /**
     * Circle with diameter 7*d_size centred on (x, y); filled 0 outlines it and any other value
     * fills it.
     */
    private void drawCircle(Graphics2D g, double x, double y, int filled ) {
        Arc2D.Double circle = new Arc2D.Double(x-3.5f*d_size, y-3.5f*d_size,
                7.0f*d_size, 7.0f*d_size, 0, 360, 0);

        if(filled == 0) {
            g.draw( circle );
        } else {
            g.fill( circle );
        }
    }
}

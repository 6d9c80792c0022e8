/*
 * Reads points and triangles, given as indices into the point list, from a file named
 * triangle.data in the working directory when the panel is built, then paints them in a fixed view
 * of the unit square. The constructor runs readFile first, so paint can look up each triangle's
 * corners by index in d_points. The list of triangles is filled light gray, and the same path is
 * then stroked in red together with any index pairs in d_edges. updateTransform maps data
 * coordinates to pixels, and setBounds rebuilds it and rescales d_size whenever the panel is
 * resized.
 */
package melvotra.delaunay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Point2d;

import melvotra.io.IOUtil;

/**
 * Reads a set of vertices and triangles from a specially formatted file and draws
 * them.
 *
 */
public class Triangles extends JPanel {
	private static final long serialVersionUID = -395593127152410930L;
	
	private static class Edge {
		public int p1;
		public int p2;
		
		public Edge(int v1, int v2){
			p1 = v1;
			p2 = v2;
		}
	}
	
	private static class Tri {
		public int p1;
		public int p2;
		public int p3;
		
		public Tri(int v1, int v2, int v3){
			p1 = v1;
			p2 = v2;
			p3 = v3;
		}
	}
	
	private final Vector<Point2d> d_points = new Vector<Point2d>();
	private final Vector<Edge> d_edges = new Vector<Edge>();
	private final Vector<Tri> d_tris = new Vector<Tri>();
	private final AffineTransform d_transform = new AffineTransform();
	/**
	 * Marker scale relative to an 800-pixel-wide panel, set in setBounds and used by drawCircle;
	 * for example, a width of 400 gives 0.5.
	 */
	private float d_size = 0.0f;
	
	public static void main(String[] args) {
		System.out.println("Triangle...");

		JFrame frame = new JFrame("Triangle");
		frame.addWindowListener(new WindowAdapter(){
					@Override
					public void windowClosing(WindowEvent e) { System.exit(0); }
				}
		);
		frame.setLayout(new BorderLayout());
		frame.getContentPane().add(new Triangles());
		frame.pack();
		frame.setVisible(true);
	}
	
	public Triangles() {
		readFile();
		setPreferredSize(new Dimension(800, 800));
	}
	
	/**
	 * Reads the specially formatted triangle data file.
	 * 
	 */
	private void readFile() {
		d_points.clear();
		d_tris.clear();
		
		BufferedReader file = null;
		
		try {
			file = new BufferedReader(new FileReader("triangle.data"));
			
			String line;
		
			line = file.readLine();
			// The file holds a vertex count, then that many "x,y" lines, then a triangle count,
			// then lines of three space-separated vertex indices. Only IOException is caught, so a
			// bad number or a missing line throws out of the constructor.
			int numVerts = Integer.parseInt(line);
			
			// read vertices
			for (int i=0; i<numVerts; ++i) {
				line = file.readLine();
				String coords[] = line.split(",");
				double x = Double.parseDouble(coords[0]);
				double y = Double.parseDouble(coords[1]);
				d_points.add(new Point2d(x,y));
			}
			
			line = file.readLine();
			int numTris = Integer.parseInt(line);
			
			// read triangles
			for (int i=0; i<numTris; ++i) {
				line = file.readLine();
				String iverts[] = line.split(" ");
				int v1 = Integer.parseInt(iverts[0]);
				int v2 = Integer.parseInt(iverts[1]);
				int v3 = Integer.parseInt(iverts[2]);
				d_tris.add(new Tri(v1,v2,v3));
			}
				
			// print any remaining lines up to EOF
			while ((line = file.readLine()) != null) {
				System.out.println(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtil.closeSilently(file);			
		}	
	}
	
	@Override
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		
		// Fill background.
		g2d.setColor(SystemColor.window);
		g2d.fill(new Rectangle(this.getSize()));
		
		// Rebuilt on every paint so the mapping follows the current panel size.
		updateTransform();
		Path2D.Double path = new Path2D.Double();

		g2d.setPaint(Color.LIGHT_GRAY);
		// Each triangle becomes a closed subpath of one shared path, which is filled in a single
		// call.
		for (int i=0; i<d_tris.size(); ++i) {
			Tri tri = d_tris.get(i);
			Point2d v1 = d_points.get(tri.p1);
			Point2d v2 = d_points.get(tri.p2);
			Point2d v3 = d_points.get(tri.p3);
			
			Point2D.Double p1 = new Point2D.Double(v1.x, v1.y);
			Point2D.Double p2 = new Point2D.Double(v2.x, v2.y);
			Point2D.Double p3 = new Point2D.Double(v3.x, v3.y);
			d_transform.transform(p1, p1);
			d_transform.transform(p2, p2);
			d_transform.transform(p3, p3);
			
			path.moveTo(p1.x, p1.y);
			path.lineTo(p2.x, p2.y);
			path.lineTo(p3.x, p3.y);
			path.lineTo(p1.x, p1.y);
		}
		g2d.fill(path);
		
		// The path is not reset here, so the red stroke outlines every triangle as well as adding
		// the edges.
		g2d.setColor(Color.RED);
		for (int i=0; i<d_edges.size(); ++i) {
			Edge e = d_edges.get(i);
			Point2d v1 = d_points.get(e.p1);
			Point2d v2 = d_points.get(e.p2);
			
			Point2D.Double p1 = new Point2D.Double(v1.x, v1.y);
			Point2D.Double p2 = new Point2D.Double(v2.x, v2.y);
			d_transform.transform(p1, p1);
			d_transform.transform(p2, p2);
			
			path.moveTo(p1.x, p1.y);
			path.lineTo(p2.x, p2.y);
		}		
		g2d.draw(path);
	}
	
	private void updateTransform() {
		double xmin = 0.0;
		double xmax = 1.0;
		double ymin = 0.0;
		double ymax = 1.0;
		
		Dimension dim = getSize();
		
		d_transform.setToIdentity();
		// The unit square plus a 0.2 margin on each side spans 1.4 units, so an 800 by 800 panel
		// gives a scale of about 571.4.
		double scale = Math.min(dim.width / (xmax - xmin) / 1.4,
								dim.height / (ymax - ymin) / 1.4);
		// The negative y scale flips the axis so y grows upward. With the translation, a point (x,
		// y) maps to (s(x+0.2), s(1.2-y)): x=0 lands at about 114 pixels and x=1 at about 686.
		d_transform.scale(scale, -scale);
		d_transform.translate(-(xmin - 0.2 * (xmax - xmin)),
							  -(ymax + 0.2 * (ymax - ymin)));
	}
	
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x,y,w,h);
		updateTransform();
		d_size = w / 800.0f;
	}
	
	/**
	 * Draws a circle centered on (x, y) in device space with a diameter of 7*d_size. It outlines
	 * the circle when filled is 0 and fills it for any other value.
	 */
	private void drawCircle(Graphics2D gra, double x, double y, int filled) {
		Arc2D.Double circle = new Arc2D.Double(x-3.5f*d_size,y-3.5f*d_size,
				7.0f*d_size,7.0f*d_size, 0, 360, Arc2D.OPEN);
		
		if (filled == 0) {
			gra.draw(circle);
		} else {
			gra.fill(circle);		
		}
	}
}

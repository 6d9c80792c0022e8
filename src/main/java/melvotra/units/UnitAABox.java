/*
 * Immutable axis-aligned 3D box whose six coordinates all share one Unit. Boxes in different units
 * are combined by converting the other box into this box's unit (add). Corners can be read as
 * UnitPoint3D in the stored unit, or as plain Point3d/AABox values converted to a requested unit.
 * transform passes both corners through GeomUtil and builds a new box from the two points rectify
 * returns.
 */
package melvotra.units;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;

/**
 * TODO multi-unit version with MultiUnit instead of Unit
 */
public class UnitAABox implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;
    
    public final double minx, miny, minz;
    public final double maxx, maxy, maxz;
    public final Unit unit;
    
    
    /**
     * The default box is inverted (min = Double.MAX_VALUE, max = -Double.MAX_VALUE, in metres), so
     * isValid is false. Adding any box to it yields exactly that box's extents converted to
     * metres, which makes it a starting value for accumulating bounds.
     */
    public UnitAABox() {
        this(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, SI.METER);
    }
    
    public UnitAABox(UnitAABox box) {
        this(box.minx, box.miny, box.minz, box.maxx, box.maxy, box.maxz, box.unit);
    }
    
    public UnitAABox(Point3d min, Point3d max, Unit u) {
        this(min.x, min.y, min.z, max.x, max.y, max.z, u);
    }
    
    public UnitAABox(
            double minx, double miny, double minz, 
            double maxx, double maxy, double maxz, 
            Unit u) 
    {
        this.minx = minx;
        this.miny = miny;
        this.minz = minz;
        
        this.maxx = maxx;
        this.maxy = maxy;
        this.maxz = maxz;
        
        this.unit = u;
    }
    
    
    public UnitAABox(UnitPoint3D min, UnitPoint3D max) {
        // The max corner is converted into the min corner's unit, and the new box takes min's
        // unit. For example, min (1,1,1) m and max (200,200,200) cm give max (2,2,2) m.
        this( min.getPoint3dValue(min.getUnit()), max.getPoint3dValue(min.getUnit()), min.getUnit() );
    }
    
    public UnitAABox(AABox bb, Unit u) {
        this(bb.getMin(), bb.getMax(), u);
    }
    
    public boolean isValid() {
        return minx <= maxx && miny <= maxy && minz <= maxz;
    }
    
    public UnitAABox add(UnitAABox box) {
        // Each coordinate of the other box is converted into this box's unit before comparing, and
        // the union is returned in this unit. Incompatible units make UnitDouble.convert throw
        // ConversionException.
        double bminx = UnitDouble.convert(box.minx, box.unit, this.unit);
        double bminy = UnitDouble.convert(box.miny, box.unit, this.unit);
        double bminz = UnitDouble.convert(box.minz, box.unit, this.unit);
        
        double bmaxx = UnitDouble.convert(box.maxx, box.unit, this.unit);
        double bmaxy = UnitDouble.convert(box.maxy, box.unit, this.unit);
        double bmaxz = UnitDouble.convert(box.maxz, box.unit, this.unit);
        
        return new UnitAABox(
                Math.min(this.minx, bminx), 
                Math.min(this.miny, bminy), 
                Math.min(this.minz, bminz),
                Math.max(this.maxx, bmaxx), 
                Math.max(this.maxy, bmaxy), 
                Math.max(this.maxz, bmaxz), 
                this.unit);
    }
    
    public UnitPoint3D getCenter() {
        // Midpoint on each axis, left in the stored unit with no conversion.
        return new UnitPoint3D(
                (minx + maxx)*.5,
                (miny + maxy)*.5,
                (minz + maxz)*.5,
                unit);
    }
    
    /**
     * Builds one converter from the stored unit to u and reuses it for all three coordinates.
     */
    @SuppressWarnings("unchecked")
	public Point3d getMin(Unit u) {
    	Converter converter = unit.getConverterTo(u);
    	return new Point3d(
    			converter.convert(minx),
    			converter.convert(miny),
    			converter.convert(minz)
    			);
    }
    
    @SuppressWarnings("unchecked")
	public Point3d getMax(Unit u) {
    	Converter converter = unit.getConverterTo(u);
    	return new Point3d(
    			converter.convert(maxx),
    			converter.convert(maxy),
    			converter.convert(maxz)
    			);
    }
    
    public UnitPoint3D getMin() {
        return new UnitPoint3D(minx, miny, minz, unit);
    }
    
    public UnitPoint3D getMax() {
        return new UnitPoint3D(maxx, maxy, maxz, unit);
    }
    
    @SuppressWarnings("unchecked")
	public AABox getValue(Unit u) {
    	Converter converter = unit.getConverterTo(u);
    	return new AABox(
    			converter.convert(minx),
    			converter.convert(miny),
    			converter.convert(minz),
    			converter.convert(maxx),
    			converter.convert(maxy),
    			converter.convert(maxz)
    			);
    }
    
    @Override
    public Object clone() {
        try {
            // Field-by-field copy: the doubles are copied and the Unit reference is shared with
            // the original.
            UnitAABox clone = (UnitAABox) super.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            assert false;
            return null;  //Keep compiler happy
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UnitAABox)) {
            return false;
        }
        UnitAABox box = (UnitAABox) obj;
        return this.getMin().equals(box.getMin()) && this.getMax().equals(box.getMax());
    }

    @Override
    public int hashCode() {
        // Built only from the two corner points, matching equals, which also compares just getMin
        // and getMax.
        return 947183593
                + getMin().hashCode()
                + getMax().hashCode();
    }
    
    public UnitAABox transform(Matrix4d xform) {
        UnitPoint3D p1 = GeomUtil.xform(xform, getMin());
        UnitPoint3D p2 = GeomUtil.xform(xform, getMax());
        final UnitPoint3D [] newPoints = GeomUtil.rectify(p1, p2);
        
        return new UnitAABox(newPoints[0], newPoints[1]);
    }
    
}

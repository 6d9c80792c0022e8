/*
 * Stores a 3D segment's two endpoints as six raw doubles in one unit, and converts them to another
 * unit on request through a JScience Converter built from the stored unit. The UnitPoint3D
 * constructor puts the second point into the first point's unit, so a segment always holds a
 * single unit. transform, equals and hashCode all work through UnitPoint3D endpoints, so they
 * follow that class's unit-aware rules. Bounds are added to an AABox in a unit the caller picks;
 * the no-argument form uses meters.
 */
package melvotra.units;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;

/** Immutable class representing a 3D line segment with units.
* 
*   @see melvotra.geometry.LineSeg3D
*/

public class UnitLineSeg3D implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;
	
	public final double p1x, p1y, p1z;		// stored in 'unit' units
	public final double p2x, p2y, p2z;
	public final Unit unit;
	
    /**
     * Constructs and initializes a line segment from P1 = (x1, y1, z1)
     * and P2 = (x2, y2, z2).
     */
    public UnitLineSeg3D(double x1, double y1, double z1, double x2, double y2, double z2, Unit unit) 
    {
        this.p1x = x1;
        this.p1y = y1;
        this.p1z = z1;
        this.p2x = x2;
        this.p2y = y2;
        this.p2z = z2;
        this.unit = unit;
    }
    
    public UnitLineSeg3D(Point3d p1, Point3d p2, Unit u)
    {
    		this(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, u);
    }
    
    public UnitLineSeg3D(UnitPoint3D p1, UnitPoint3D p2)
    {
    		// p2 is converted into p1's unit so both endpoints share one stored unit; for example
    		// p1 in meters and p2 = (100,0,0) cm gives p2 stored as (1,0,0) with unit meters.
    		this(p1.getPoint3dValue(p1.getUnit()), p2.getPoint3dValue(p1.getUnit()), p1.getUnit());
    }

    public UnitLineSeg3D(LineSeg3D seg, Unit u)
    {
    		this(seg.getP1(), seg.getP2(), u);
    }
    
    public Point3d getP1(Unit u)
    {
		// A new converter from the stored unit to u is built on every call; the result is a fresh
		// Point3d the caller may change.
		Converter converter = unit.getConverterTo(u);
		return new Point3d(converter.convert(p1x), converter.convert(p1y), converter.convert(p1z));
    }
 
    public Point3d getP2(Unit u)
    {
		Converter converter = unit.getConverterTo(u);
		return new Point3d(converter.convert(p2x), converter.convert(p2y), converter.convert(p2z));
    }
    
    public UnitPoint3D getP1()
    {
    		return new UnitPoint3D(p1x, p1y, p1z, unit);
    }
    
    public UnitPoint3D getP2()
    {
    		return new UnitPoint3D(p2x, p2y, p2z, unit);
    }
    
    public LineSeg3D getValue(Unit u)
    {
		Converter converter = unit.getConverterTo(u);
		return new LineSeg3D(
				new Point3d(converter.convert(p1x), converter.convert(p1y), converter.convert(p1z)), 
				new Point3d(converter.convert(p2x), converter.convert(p2y), converter.convert(p2z)));
    }
    
    public UnitLineSeg3D transform(Matrix4d xform)
    {
    		// Each endpoint is transformed as a UnitPoint3D, and the new segment takes its unit
    		// from the transformed first point.
    		UnitPoint3D p1 = GeomUtil.xform(xform, getP1());
    		UnitPoint3D p2 = GeomUtil.xform(xform, getP2());
    		return new UnitLineSeg3D(p1, p2);
    }

    
    public Object clone()
    {
    		try
    		{
    			// A shallow copy is enough: every field is final, and the copy shares the same
    			// Unit reference.
    			UnitLineSeg3D clone = (UnitLineSeg3D)super.clone();
    			return clone;    			
    		}
    		catch(CloneNotSupportedException exc)
    		{
    			assert false; return null;
    		}
    }
    
	public boolean equals(Object obj)
	{
		if(!(obj instanceof UnitLineSeg3D)) return false;
		UnitLineSeg3D seg = (UnitLineSeg3D) obj;
		
		// Endpoints are compared as UnitPoint3D values, so two segments stored in different but
		// compatible units can be equal. A reversed segment (P1 and P2 swapped) is not equal.
		return this.getP1().equals(seg.getP1()) &&
		       this.getP2().equals(seg.getP2());
	}
	
    public int hashCode()
    {
        // The endpoint hashes are summed, so a segment and its reverse get the same hash even
        // though equals treats them as different.
        return -2089245877 + getP1().hashCode() + getP2().hashCode();
    }
    
    public UnitAABox getBounds()
    {
    		AABox box = new AABox();
    		// The box is filled in meters, so the stored unit must be convertible to SI.METER.
    		getBounds(box, SI.METER);
    		return new UnitAABox(box, SI.METER);
    }
    
    public void getBounds(melvotra.geometry.AABox bb, Unit u)
    {
    		// Both endpoints are converted to u before they are added, so bb must already hold
    		// values in u.
    		bb.add(getP1(u), getP2(u));
    }
}

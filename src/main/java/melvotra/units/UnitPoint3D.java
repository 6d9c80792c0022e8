/*
 * Holds an immutable 3D point as three raw doubles in one unit, with on-demand conversion to any
 * other unit. Constructors built from UnitDouble coordinates take the first coordinate's unit and
 * convert the other two into it. add and sub convert their argument into this point's unit, and
 * the result keeps this point's unit. equals compares exact values, converting first when the
 * units differ but are compatible.
 */
package melvotra.units;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;

/** Immutable class representing a 3D point with units.
*/
public class UnitPoint3D implements Serializable
{
	static final long serialVersionUID = 1L;
	
	private final double x, y, z;		// stored in d_unit units
	private final Unit d_unit;
	
	public UnitPoint3D(List<UnitDouble> coords)
	{
		// The list must hold at least three coordinates; any extra ones are ignored.
		this(coords.get(0), coords.get(1), coords.get(2));
	}
	
	public UnitPoint3D(UnitDouble ... coords)
	{
		// The varargs form has the same rule: it needs three or more arguments, and only the first
		// three are used.
		this(coords[0], coords[1], coords[2]);
	}
	
	public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z)
	{
		// x's unit becomes the point's unit, and y and z are converted into it; for example x = 1
		// m and y = 50 cm store y as 0.5.
		this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
	}
	
	public UnitPoint3D(double x, double y, double z, Unit unit)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.d_unit = unit;
	}
	
	public UnitPoint3D(double data[], Unit unit)
	{
		this(data[0], data[1], data[2], unit);
	}
	
	public UnitPoint3D(javax.vecmath.Point3d point, Unit u)
	{
		this(point.x, point.y, point.z, u);
	}
	
	public UnitPoint3D(javax.vecmath.Tuple3d vec, Unit unit)
	{
		this(vec.x, vec.y, vec.z, unit);
	}

	public void add(AABox box, Unit u)
	{
		box.addPoint(x(u), y(u), z(u));
	}
	
	public UnitPoint3D convert(Unit u)
	{
		Converter cvt = d_unit.getConverterTo(u);
		return new UnitPoint3D(cvt.convert(x), cvt.convert(y), cvt.convert(z), u);
	}
	
	public static UnitPoint3D convert(Point3d p, Unit from, Unit to)
	{
		Converter cvt = from.getConverterTo(to);
		return new UnitPoint3D(cvt.convert(p.x), cvt.convert(p.y), cvt.convert(p.z), to);
	}
	
	public Point3d getValue(Unit desiredUnit)
	{
		assert d_unit != null;
		
		// When the requested unit equals the stored one, conversion is skipped and the raw values
		// are copied.
		if(desiredUnit.equals(d_unit))
			return new Point3d(x, y, z);
		else
			return new Point3d( 
				UnitDouble.convert(x, d_unit, desiredUnit),
				UnitDouble.convert(y, d_unit, desiredUnit),
				UnitDouble.convert(z, d_unit, desiredUnit));
	}
	
	public Point3d getPoint3dValue(Unit desiredUnit)
	{
		return getValue(desiredUnit); 
	}
	
	public Vector3d getVector3dValue(Unit desiredUnit)
	{
		assert d_unit != null;
		
		if(desiredUnit.equals(d_unit))
			return new Vector3d(x, y, z);
		else
			return new Vector3d( 
				UnitDouble.convert(x, d_unit, desiredUnit),
				UnitDouble.convert(y, d_unit, desiredUnit),
				UnitDouble.convert(z, d_unit, desiredUnit));
	}
	
	public void getData(double data[] , Unit desiredUnit)
	{
		assert data.length >= 3;
		
		data[0] = x(desiredUnit);
		data[1] = y(desiredUnit);
		data[2] = z(desiredUnit);
	}
	
	public UnitDouble xu() { return new UnitDouble(x, d_unit); }
	public UnitDouble yu() { return new UnitDouble(y, d_unit); }
	public UnitDouble zu() { return new UnitDouble(z, d_unit); }

	/**
	 * Each call converts one coordinate from the stored unit, so reading all three costs three
	 * separate conversions.
	 */
	public double x(Unit desiredUnit) { return UnitDouble.convert(x, d_unit, desiredUnit); }
	public double y(Unit desiredUnit) { return UnitDouble.convert(y, d_unit, desiredUnit); }
	public double z(Unit desiredUnit) { return UnitDouble.convert(z, d_unit, desiredUnit); }
	
	public double x() { return x; }
	public double y() { return y; }
	public double z() { return z; }

	public Unit getUnit() { return d_unit; }
	
	
	public UnitPoint3D add(UnitPoint3D p)
	{
		// The zero test reads p's raw stored values, so a zero offset in any unit returns this
		// same instance with no conversion.
		if(p.x == 0 && p.y == 0 && p.z == 0)
			return this;		// speedup common case
		
		// p is converted into this point's unit before adding; for example (1,0,0) m plus (50,0,0)
		// cm gives (1.5,0,0) m.
		return new UnitPoint3D(
			x + p.x(d_unit), 
			y + p.y(d_unit), 
			z + p.z(d_unit), d_unit);
	}
	
	public UnitPoint3D sub(UnitPoint3D p)
	{
		if(p.x == 0 && p.y == 0 && p.z == 0)
			return this;		// speedup common case
		
		return new UnitPoint3D(
			x - p.x(d_unit), 
			y - p.y(d_unit), 
			z - p.z(d_unit), d_unit);
	}
	
	public boolean equals(Object obj)
	{
		if(obj == this)
			return true;
		
		if(!(obj instanceof UnitPoint3D)) return false;
		UnitPoint3D p = (UnitPoint3D) obj;
		
		// With the same unit, the raw doubles are compared exactly. With compatible units, p is
		// converted into this unit and then compared exactly, so rounding during conversion can
		// make near values unequal. Incompatible units are always unequal.
		if(d_unit.equals(p.d_unit))
		{
			return x == p.x && y == p.y && z == p.z;
		}
		else if(UnitDouble.areCompatible(d_unit, p.d_unit))
		{
			return x == p.x(d_unit) && y == p.y(d_unit) && z == p.z(d_unit);
		}
		else
		{
			return false;
		}
	}
	
    public int hashCode()
    {
        // The hash is built from the coordinate sum, so (1,2,3) and (3,2,1) in the same unit get
        // the same hash.
        return UnitDouble.hashCode(x + y + z, d_unit);
    }
	
    public String toString()
    {
    		// The raw stored values are printed with the stored unit, and no conversion is done.
    		return "(" + x + "," + y + "," + z + ") " + d_unit;
    }
}

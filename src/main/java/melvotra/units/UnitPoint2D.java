/*
 * Holds a mutable 2D point as two public UnitDouble coordinates, each of which may carry its own
 * unit. The constructors that take raw numbers give both coordinates the same unit. Every value
 * getter converts each coordinate separately through UnitDouble.getValue into the requested unit.
 */
package melvotra.units;

import java.awt.geom.Point2D;
import java.io.Serializable;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

/** Class representing a 2D point with units.
*/
public class UnitPoint2D implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;
	
	public UnitDouble x, y;
	
	public UnitPoint2D(UnitDouble x, UnitDouble y)
	{
		this.x = x;
		this.y = y;
	}

	public UnitPoint2D(java.awt.geom.Point2D p, Unit unit)
	{
		this(p.getX(), p.getY(), unit);
	}
	
	public UnitPoint2D(javax.vecmath.Point2d p, Unit unit)
	{
		this(p.x, p.y, unit);
	}
		
	public UnitPoint2D(double x, double y, Unit unit)
	{
		this(new UnitDouble(x, unit), new UnitDouble(y, unit));
	}
	
	public UnitPoint2D(double data[], Unit unit)
	{
		// The assert runs only with assertions enabled; otherwise a shorter array fails at data[1]
		// with an index exception. Elements past index 1 are ignored.
		assert data.length >= 2;
		
		this.x = new UnitDouble(data[0], unit);
		this.y = new UnitDouble(data[1], unit);
	}
	
	public java.awt.geom.Point2D.Double getValue(Unit desiredUnit)
	{
		return new java.awt.geom.Point2D.Double(x.getValue(desiredUnit), y.getValue(desiredUnit)); 
	}

	public javax.vecmath.Point2d getP2dValue(Unit desiredUnit)
	{
		return new javax.vecmath.Point2d(x.getValue(desiredUnit), y.getValue(desiredUnit)); 
	}
	
	public void getData(double data[] , Unit desiredUnit)
	{
		assert data.length >= 2;
		
		data[0] = x.getValue(desiredUnit);
		data[1] = y.getValue(desiredUnit);
	}
	
	public Object clone()
	{
		// The clone shares the same UnitDouble objects as the original; only reassigning a field
		// on one point leaves the other unaffected.
		return new UnitPoint2D(x, y);
	}
	
	public boolean equals(Object obj)
	{
		if(!(obj instanceof UnitPoint2D)) return false;
		UnitPoint2D p = (UnitPoint2D) obj;
		
		return x.equals(p.x) && y.equals(p.y);
	}
	
    public int hashCode()
    {
        return x.hashCode() + y.hashCode();
    }
	
	public String toString()
	{
		// When both coordinates share a unit, the unit is printed once after the bare values;
		// otherwise each coordinate prints with its own unit.
		if(x.getUnit().equals(y.getUnit()))
		{
			return "(" + x.getValueNoUnit() + ", " + y.getValueNoUnit() + ") " + x.getUnit().toString();
		}
		else
		{
			return "(" + x + ", " + y + ")";
		}
	}
}

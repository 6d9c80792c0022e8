/*
 * Axis-aligned scale by independent factors x, y and z. Two scales concatenate component-wise, and
 * inversion takes reciprocals; it is refused when any factor is zero. The transformer multiplies
 * points and vectors by the same factors. toVectorMatrix reuses the point matrix only for uniform
 * scales and otherwise uses the interface default.
 */
package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;
import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.Intl;

public class ScaleXform implements ITransform, Serializable
{
	private static final long serialVersionUID = 1L;

	public final double x;
	public final double y;
	public final double z;

	public ScaleXform(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Factors are compared with primitive ==.
		return obj == this || (obj instanceof ScaleXform && ((ScaleXform)obj).x == this.x && ((ScaleXform)obj).y == this.y && ((ScaleXform)obj).z == this.z);
	}

	@Override
	public int hashCode()
	{
		// ^ binds looser than +, so the three hashes are summed before the XOR.
		return 0x239fa83 ^ Double.hashCode(this.x) + Double.hashCode(this.y) + Double.hashCode(this.z);
	}

	@Override
	public Matrix4d toMatrix(boolean modifiable)
	{
		return new Matrix4d(
					  this.x, 0.0,    0.0,    0.0,
					  0.0,    this.y, 0.0,    0.0,
					  0.0,    0.0,    this.z, 0.0,
					  0.0,    0.0,    0.0,    1.0);
	}

	@Override
	public Matrix4d toVectorMatrix(boolean modifiable)
	{
		// With a uniform factor s, the vector matrix equals the point matrix; a non-uniform scale
		// such as (2,1,1) goes to ITransform's default.
		if(this.x == this.y && this.y == this.z)
		{
			return this.toMatrix(modifiable);
		}
		else
		{
			return ITransform.super.toVectorMatrix(modifiable);
		}
	}

	@Override
	public ITransform concatenate(ITransform o)
	{
		if(o instanceof ScaleXform)
		{
			ScaleXform sxform = (ScaleXform)o;
			// Component-wise, so order does not matter: (2,3,1) with (0.5,1,4) gives (1,3,4).
			return new ScaleXform(this.x * sxform.x, this.y * sxform.y, this.z * sxform.z);
		}
		else
		{
			return ITransform.super.concatenate(o);
		}
	}

	@Override
	public ITransform invert() throws NoninvertibleTransformException
	{
		if(!this.isInvertible())
		{
			throw new NoninvertibleTransformException(Intl.intl("Non-invertible scale transform: contains 0 scaling factor."));
		}
		// Reciprocals of each factor; for example, (2,4,0.5) becomes (0.5,0.25,2).
		return new ScaleXform(1.0 / this.x, 1.0 / this.y, 1.0 / this.z);
	}

	@Override
	public boolean isInvertible()
	{
		// Only an exact zero fails; very small factors still count as invertible.
		return this.x != 0.0 && this.y != 0.0 && this.z != 0.0;
	}

	@Override
	public ITransform optimize()
	{
		// A scale of (1,1,1) collapses to the shared identity singleton.
		if(this.isIdentity()) return IdentityXform.INSTANCE;
		return ITransform.super.optimize();
	}

	@Override
	public ITransformer getTransformer()
	{
		return new ITransformer()
		{
			@Override
			public void transform(Point3d p)
			{
				p.x = p.x * ScaleXform.this.x;
				p.y = p.y * ScaleXform.this.y;
				p.z = p.z * ScaleXform.this.z;
			}

			@Override
			public void transform(Vector3d v)
			{
				// Vectors are multiplied by the same factors as points.
				v.x = v.x * ScaleXform.this.x;
				v.y = v.y * ScaleXform.this.y;
				v.z = v.z * ScaleXform.this.z;
			}
		};
	}

	@Override
	public boolean isIdentity()
	{
		return this.x == 1.0 && this.y == 1.0 && this.z == 1.0;
	}

	@Override
	public String toString()
	{
		return String.format("Scale: (%s, %s, %s)", Double.toString(this.x), Double.toString(this.y), Double.toString(this.z));
	}
}

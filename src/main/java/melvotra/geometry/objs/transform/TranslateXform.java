/*
 * Pure translation by (x, y, z). Translations concatenate by adding offsets and invert by negating
 * them, so inversion is always available. getInfo seeds TransformInfo with no negative scale. The
 * transformer shifts points and leaves direction vectors untouched.
 */
package melvotra.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class TranslateXform implements ITransform, Serializable
{
    private static final long serialVersionUID = 1l;
    
	public final double x, y, z;
	
	public TranslateXform(Tuple3d vec)
	{
	    this(vec.x, vec.y, vec.z);
	}
	
	public TranslateXform(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj == this ||
		       obj instanceof TranslateXform &&
		       ((TranslateXform)obj).x == this.x &&
		       ((TranslateXform)obj).y == this.y &&
		       ((TranslateXform)obj).z == this.z;
	}
	
	@Override
	public int hashCode()
	{
		// The three hashes are summed inside the parentheses, then XORed with the constant.
		return 0x123498fe ^ (Double.hashCode(this.x) + Double.hashCode(this.y) + Double.hashCode(this.z));
	}

	@Override
	public Matrix4d toMatrix(boolean modifiable)
	{
		// The offsets sit in the fourth column, so they act on points with w = 1.
		return new Matrix4d(
				1.0, 0.0, 0.0, this.x,
				0.0, 1.0, 0.0, this.y,
				0.0, 0.0, 1.0, this.z,
				0.0, 0.0, 0.0,    1.0);
	}

	@Override
	public Matrix4d toVectorMatrix(boolean modifiable)
	{
		return this.toMatrix(modifiable);
	}
	
	@Override
    public TransformInfo getInfo()
    {
        // A translation has determinant 1, so it is marked as having no negative scale.
        return new TransformInfo(this, false);
    }

	@Override
	public ITransform concatenate(ITransform o)
	{
		if(o instanceof TranslateXform)
		{
			TranslateXform txform = (TranslateXform)o;
			// Offsets add: (1,2,3) followed by (4,0,-1) gives (5,2,2).
			return new TranslateXform(this.x + txform.x, this.y + txform.y, this.z + txform.z);
		}
		else
		{
			return ITransform.super.concatenate(o);
		}
	}
	
	@Override
	public ITransform invert()
	{
		// For example, (5,2,2) inverts to (-5,-2,-2).
		return new TranslateXform(-this.x, -this.y, -this.z);
	}
	
	@Override
	public boolean isInvertible()
	{
		return true;
	}

	@Override
    public ITransform optimize()
    {
        if(this.isIdentity()) return IdentityXform.INSTANCE;
        return ITransform.super.optimize();
    }

    @Override
    public ITransformer getTransformer()
    {
        return new ITransformer()
        {
            // Unqualified x, y and z resolve to the enclosing TranslateXform's offsets.
            @Override public void transform(Point3d p) { p.x += x; p.y += y; p.z += z; }

            // A direction has no position, so translation leaves it unchanged.
            @Override public void transform(Vector3d v) { }
        };
    }
	
	@Override
    public boolean isIdentity()
    {
        // Exact zero test; -0.0 == 0.0, so negative zeros also count as identity.
        return this.x == 0.0 && this.y == 0.0 && this.z == 0.0;
    }
	
	@Override
	public String toString()
	{
		return String.format("Translate: (%s, %s, %s)", Double.toString(this.x), Double.toString(this.y), Double.toString(this.z));
	}
}

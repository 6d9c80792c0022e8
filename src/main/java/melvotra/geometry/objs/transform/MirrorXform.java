/*
 * Reflection across a plane stored as components x, y, z, w, with the plane satisfying x*px + y*py
 * + z*pz + w = 0. The matrix is I − 2nnᵀ with translation −2wn, which is a true reflection when
 * (x, y, z) has unit length. A mirror is its own inverse, and concatenating it with the same plane
 * yields identity.
 */
package melvotra.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import melvotra.geometry.Plane3d;

/**
 * Implements planar reflection transformation.
 */
public class MirrorXform implements ITransform, Serializable
{
    private static final long serialVersionUID = 1L;
    
    public final Plane3d plane;
    
	public MirrorXform(Plane3d plane)
	{
		this.plane = plane;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this ||
		       obj instanceof MirrorXform && ((MirrorXform)obj).plane.equals(this.plane);
	}

	@Override
	public int hashCode()
	{
		return 0x13bea8f ^ this.plane.hashCode();
	}

	@Override
	public Matrix4d toMatrix(boolean modifiable)
	{
		double px2 = 2.0 * this.plane.x;
		double py2 = 2.0 * this.plane.y;
		double pz2 = 2.0 * this.plane.z;
		
		// Example: plane (0,0,1,-2) gives a z row of (0, 0, -1, 4), so z' = 4 - z, which reflects
		// across z = 2.
		return new Matrix4d(
				1.0 - px2 * this.plane.x, -px2 * this.plane.y,     -px2 * this.plane.z, -px2 * this.plane.w,
					          -py2 * this.plane.x,     1.0 - py2 * this.plane.y, -py2 * this.plane.z, -py2 * this.plane.w,
					          -pz2 * this.plane.x,     -pz2 * this.plane.y,     1.0 - pz2 * this.plane.z, -pz2 * this.plane.w,
					          0.0,                          0.0,                          0.0,       1.0);
	}

	@Override
	public ITransform concatenate(ITransform xform)
	{
		// Two reflections across the same plane cancel; every other case uses the interface's
		// default concatenation.
		if(xform instanceof MirrorXform && ((MirrorXform)xform).plane.equals(this.plane))
		{
			return IdentityXform.INSTANCE;
		}
		else
		{
			return ITransform.super.concatenate(xform);
		}
	}
	
	@Override
	public ITransform invert()
	{
		return this;
	}

	@Override
	public boolean isInvertible()
	{
		return true;
	}

	@Override
	public boolean isIdentity()
	{
		return false;
	}
	
	@Override
	public String toString()
	{
		return String.format("Mirror: (%s, %s, %s, %s)", 
				Double.toString(this.plane.x),
				Double.toString(this.plane.y),
				Double.toString(this.plane.z),
				Double.toString(this.plane.w)
				);
	}
}

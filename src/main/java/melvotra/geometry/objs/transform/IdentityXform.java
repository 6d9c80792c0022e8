/*
 * Singleton identity transform: every operation returns its input unchanged or the shared identity
 * matrix, and concatenate simply yields the other operand. The private constructor and readResolve
 * keep INSTANCE the only instance, even across serialization, which is why equals can compare by
 * reference.
 */
package melvotra.geometry.objs.transform;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;

public class IdentityXform implements ITransform, Serializable
{
    private static final long serialVersionUID = 1L;
    
    public static final IdentityXform INSTANCE = new IdentityXform();
    private IdentityXform() { }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this;
    }

    @Override
    public int hashCode()
    {
        // Any fixed value fits here, because reference equality means only INSTANCE ever equals
        // INSTANCE.
        return -31241841;
    }

    /**
     * Resolves to a singleton instance on serialization / deserialization. */
    private Object readResolve() throws ObjectStreamException
    {
        return INSTANCE;
    }
    
    @Override
    public Matrix4d toMatrix(boolean modifiable)
    {
        // An unmodifiable request gets the shared constant itself, which callers must not mutate;
        // a modifiable request gets a fresh copy.
        return modifiable ? new Matrix4d(GeomConstants.IDENTITY4d) : GeomConstants.IDENTITY4d;
    }
    
    @Override
    public Matrix4d toVectorMatrix(boolean modifiable)
    {
        return toMatrix(modifiable);
    }
    
    @Override
    public ITransform concatenate(ITransform xform)
    {
        return xform;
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
    public ITransformer getTransformer()
    {
    	return new ITransformer()
        {
			@Override public void transform(Point3d p) { }

			// The New variants return copies, so the result never aliases the argument even though
			// nothing changes.
			@Override public Point3d transformNew(Point3d p) { return new Point3d(p); }

			@Override public void transform(Vector3d v) { }

			@Override public Vector3d transformNew(Vector3d v) { return new Vector3d(v); }
        };
    }

    @Override
    public boolean isIdentity()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "Identity";
    }
}

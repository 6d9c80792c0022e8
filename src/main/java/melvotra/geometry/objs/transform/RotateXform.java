/*
 * Rotation held as a quaternion; the axis-angle constructors convert through Quat4d.set. Angle and
 * axis are recovered from the quaternion's w and its vector part. Two rotations compose by
 * quaternion multiplication, and getTransformer applies q·v·q̄ directly without building a matrix.
 * getInfo seeds TransformInfo with no negative scale, so no determinant is needed for that flag.
 */
package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;
import java.io.Serializable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.Intl;

public class RotateXform implements ITransform, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The Quat4d passed to the constructor is stored as is, so it is the same object the caller
     * holds.
     */
    public final Quat4d rotation;

    public RotateXform(double x, double y, double z, double angle)
    {
        this(new AxisAngle4d(x, y, z, angle));
    }

    public RotateXform(AxisAngle4d rotation)
    {
        this(toQuat(rotation));
    }

    public RotateXform(Quat4d rotation)
    {
        this.rotation = rotation;
    }

    @SuppressWarnings("deprecation")
    private static Quat4d toQuat(AxisAngle4d rotation)
    {
        Quat4d result = new Quat4d();
        // Quat4d.set(AxisAngle4d) normalizes the axis and sets w = cos(angle/2), with the vector
        // part equal to axis*sin(angle/2). For example, axis (0,0,1) and angle π/2 give (0, 0,
        // 0.7071, 0.7071).
        result.set(rotation);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || (obj instanceof RotateXform && ((RotateXform)obj).rotation.equals(this.rotation));
    }

    @Override
    public int hashCode()
    {
        return 0x239fa83 ^ this.rotation.hashCode();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Matrix4d toMatrix(boolean modifiable)
    {
        Matrix4d mat = new Matrix4d();
        // Matrix4d.set(Quat4d) fills the rotation part with zero translation; a fresh matrix is
        // returned whatever modifiable is.
        mat.set(this.rotation);
        return mat;
    }

    @Override
    public Matrix4d toVectorMatrix(boolean modifiable)
    {
        return toMatrix(modifiable);
    }
    
    @Override
    public TransformInfo getInfo()
    {
        // A rotation has determinant +1, so it is marked as having no negative scale.
        return new TransformInfo(this, false);
    }

    public double getAngle()
    {
        // Since w = cos(θ/2), this returns θ in [0, 2π]; for example, w = 0.7071 gives π/2.
        return 2.0 * Math.acos(this.rotation.w);
    }

    public Vector3d getAxis()
    {
        return getAxis(this.getAngle());
    }

    private Vector3d getAxis(double angle)
    {
        // For the identity rotation the angle is 0, so this divisor is infinite and the components
        // come out as NaN.
        double invSinAngle = 1.0 / Math.sin(angle / 2.0);
        return new Vector3d(this.rotation.x * invSinAngle, this.rotation.y * invSinAngle, this.rotation.z * invSinAngle);
    }

    public AxisAngle4d getAxisAngle()
    {
        double angle = this.getAngle();
        Vector3d axis = this.getAxis(angle);
        return new AxisAngle4d(axis, angle);
    }

    @Override
    public ITransform concatenate(ITransform xform)
    {
        if(xform instanceof RotateXform)
        {
            RotateXform rxform = (RotateXform)xform;
            Quat4d newRot = new Quat4d(this.rotation);
            // mul gives this·other, so the combined rotation applies xform's rotation first and
            // then this one.
            newRot.mul(rxform.rotation);
            return new RotateXform(newRot);
        }
        else
        {
            return ITransform.super.concatenate(xform);
        }
    }

    @Override
    public ITransform invert() throws NoninvertibleTransformException
    {
        try
        {
            Quat4d inverted = new Quat4d(this.rotation);
            inverted.inverse();
            return new RotateXform(inverted);
        }
        catch(Throwable t)
        {
            // Any throwable from the inversion is reported as NoninvertibleTransformException,
            // which isInvertible relies on.
            throw new NoninvertibleTransformException(Intl.intl("Non-invertible rotation transform."));
        }
    }

    @Override
    public boolean isInvertible()
    {
        try
        {
            // Invertibility is decided by attempting the inversion and discarding the result.
            this.invert();
            return true;
        }
        catch (NoninvertibleTransformException e)
        {
            return false;
        }
    }

    @Override
    public ITransform optimize()
    {
        // An identity rotation collapses to the shared singleton; other rotations fall through to
        // the interface default.
        if(this.isIdentity()) return IdentityXform.INSTANCE;
        return ITransform.super.optimize();
    }

    @Override
    public ITransformer getTransformer()
    {
        return new ITransformer()
        {
            // Points and vectors are rotated identically, since a rotation has no translation
            // part.
            @Override public void transform(Point3d p) { this.transform((Tuple3d)p); }

            @Override public void transform(Vector3d v) { this.transform((Tuple3d)v); }

            private void transform(Tuple3d v)
            {
                // Computes t = q·(0,v) first, with tw as its scalar part. The next three lines
                // form the vector part of t·q̄, written back into v in place.
                double tw = - RotateXform.this.rotation.x * v.x - RotateXform.this.rotation.y * v.y - RotateXform.this.rotation.z * v.z;
                double tx = RotateXform.this.rotation.w * v.x + RotateXform.this.rotation.y * v.z - RotateXform.this.rotation.z * v.y;
                double ty = RotateXform.this.rotation.w * v.y - RotateXform.this.rotation.x * v.z + RotateXform.this.rotation.z * v.x;
                double tz = RotateXform.this.rotation.w * v.z + RotateXform.this.rotation.x * v.y - RotateXform.this.rotation.y * v.x;
                v.x = - tw * RotateXform.this.rotation.x + tx * RotateXform.this.rotation.w - ty * RotateXform.this.rotation.z + tz * RotateXform.this.rotation.y;
                v.y = - tw * RotateXform.this.rotation.y + tx * RotateXform.this.rotation.z + ty * RotateXform.this.rotation.w - tz * RotateXform.this.rotation.x;
                v.z = - tw * RotateXform.this.rotation.z - tx * RotateXform.this.rotation.y + ty * RotateXform.this.rotation.x + tz * RotateXform.this.rotation.w;
            }

        };
    }

    @Override
    public boolean isIdentity()
    {
        // Only an exact w of 1.0 counts, so a quaternion that rounding leaves just below 1 is not
        // treated as identity.
        return this.rotation.w == 1.0;
    }

    @Override
    public String toString()
    {
        Vector3d axis = this.getAxis();
        double angle = this.getAngle();
        // The axis is printed through Vector3d.toString and the angle is given in degrees.
        return String.format("Rotate: %s %s deg", axis, Double.toString(Math.toDegrees(angle)));
    }
}

package melvotra.geometry.objs.transform;

import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;

import melvotra.geometry.Plane3d;
import melvotra.io.TeciLogging;

public class TransformUtil
{
    public static final IdentityXform IDENTITY = IdentityXform.INSTANCE;
    /**
     * Shared info for the identity. Its synchronized caches let callers on any thread use it.
     */
    public static final TransformInfo IDENTITY_INFO = IDENTITY.getInfo();

    /**
     * Create a 3-dimensional rotation.
     * 
     * @param x  The x component of the rotation axis
     * @param y  The y component of the rotation axis
     * @param z  The z component of the rotation axis
     * @param angle  The rotation angle (radians)
     */
    public static ITransform rotate(double x, double y, double z, double angle)
    {
        // Only an angle of exactly 0 folds to IDENTITY. A full turn still yields a RotateXform.
        if(angle == 0.0)
            return IDENTITY;
        else
            return new RotateXform(x, y, z, angle);
    }
    
    public static ITransform rotate(AxisAngle4d rotation)
    {
        if(rotation.angle == 0.0)
            return IDENTITY;
        else
            return new RotateXform(rotation);
    }
    
    public static ITransform rotate(Quat4d rotation)
    {
        // w must be exactly 1.0 to fold to IDENTITY.
        if(rotation.w == 1.0)
            return IDENTITY;
        else
            return new RotateXform(rotation);
    }
    
    /** Scale along all 3 axes. */
    public static ITransform scale(final double sx, final double sy, final double sz)
    {
    		// Returning the singleton lets identity checks and equality by reference succeed.
    		if(sx == 1.0 && sy == 1.0 && sz == 1.0)
    			return IDENTITY;
    		else
    			return new ScaleXform(sx, sy, sz);
    }
    
    /** Translate a direction */
    public static ITransform translate(Tuple3d dir)
    {
        return translate(dir.x, dir.y, dir.z);
    }
    
    /** Translate a direction */
    public static ITransform translate(final double x, final double y, final double z)
    {
        if(x == 0.0 && y == 0.0 && z == 0.0)
            return IDENTITY;
        else
            return new TranslateXform(x, y, z);
    }

    /** Mirror along a plane */
    public static ITransform mirror(Plane3d plane)
    {
        // A reflection is never the identity, so no shortcut applies.
        return new MirrorXform(plane);
    }

    /**
     * Iterates over all transforms in a concatenated transform in last-to-first order,
     * visiting the left operand before the right one.
     */
    public static void iterateLastToFirst(ITransform xform, Consumer<ITransform> consumer)
    {
        if(xform instanceof ConcatTransform)
        {
            ConcatTransform cxform = (ConcatTransform)xform;
            iterateLastToFirst(cxform.left, consumer);
            iterateLastToFirst(cxform.right, consumer);
        }
        else
        {
            consumer.accept(xform);
        }
    }

    /**
     * Iterates over all transforms in a concatenated transform in first-to-last order,
     * visiting the right operand before the left one.
     */
    public static void iterateFirstToLast(ITransform xform, Consumer<ITransform> consumer)
    {
        if(xform instanceof ConcatTransform)
        {
            ConcatTransform cxform = (ConcatTransform)xform;
            iterateFirstToLast(cxform.right, consumer);
            iterateFirstToLast(cxform.left, consumer);
        }
        else
        {
            consumer.accept(xform);
        }
    }

    /**
     * Finds a transform satisfying {@code test} using a last-to-first search.
     */
    public static ITransform findTransformLastToFirst(ITransform xform, Predicate<ITransform> test)
    {
        // Returns null when no transform matches. The first match in last-to-first order wins.
        ITransform[] result = {null}; // Shared with the lambda.
        try
        {
            iterateLastToFirst(xform, txform -> {
                if(test.test(txform))
                {
                    result[0] = txform;
                    // An unchecked exception unwinds the recursion at once, and the catch below
                    // ends the search. A CancellationException thrown by test itself also ends the
                    // search and leaves the result null.
                    throw new CancellationException();
                }
            });
        }
        catch(CancellationException e)
        {
            // Thrown above to stop the iteration once a match is found.
            TeciLogging.logFlowControlException(e);
        }
        return result[0];
    }

    /** Accepts transforms that may scale; translations, rotations, mirrors and identities are rejected. */
    public static final Predicate<ITransform> SCALING_FILTER = xform ->
    {
        // A ScaleXform whose factors are all 1.0 is rejected by the identity test. Other transform
        // types, such as matrix-based ones, are accepted.
        return xform instanceof TranslateXform == false &&
                xform instanceof RotateXform == false &&
                xform instanceof MirrorXform == false &&
                xform.isIdentity() == false;
    };
}

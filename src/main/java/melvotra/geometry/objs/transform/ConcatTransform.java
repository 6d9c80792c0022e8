package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** {@code right} applied first, then {@code left}. */
public class ConcatTransform implements ITransform
{
   private static final long serialVersionUID = 1L;

   public final ITransform left, right;

   public ConcatTransform(ITransform left, ITransform right)
   {
      this.left = left;
      this.right = right;
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof ConcatTransform
         && ((ConcatTransform)obj).left.equals(left) && ((ConcatTransform)obj).right.equals(right);
   }

   @Override public int hashCode()
   {
      return 31 * left.hashCode() + right.hashCode();
   }

   @Override public Matrix4d toMatrix(boolean modifiable)
   {
      final Matrix4d mat = left.toMatrix(true);
      mat.mul(right.toMatrix(false));
      return mat;
   }

   @Override public Matrix4d toVectorMatrix(boolean modifiable)
   {
      final Matrix4d mat = left.toVectorMatrix(true);
      mat.mul(right.toVectorMatrix(false));
      return mat;
   }

   @Override public ITransform invert() throws NoninvertibleTransformException
   {
      return right.invert().concatenate(left.invert());
   }

   @Override public boolean isInvertible()
   {
      return left.isInvertible() && right.isInvertible();
   }

   @Override public boolean isIdentity()
   {
      return left.isIdentity() && right.isIdentity();
   }

   @Override public ITransform optimize()
   {
      final ITransform l = left.optimize(), r = right.optimize();
      return (l == left && r == right)? this : l.concatenate(r);
   }

   @Override public ITransformer getTransformer()
   {
      final ITransformer l = left.getTransformer(), r = right.getTransformer();
      return new ITransformer()
      {
         @Override public void transform(Point3d p) { r.transform(p); l.transform(p); }

         @Override public void transform(Vector3d v) { r.transform(v); l.transform(v); }
      };
   }

   @Override public String toString()
   {
      return left + " * " + right;
   }
}

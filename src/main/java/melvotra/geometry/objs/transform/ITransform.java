package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;
import java.io.Serializable;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * An immutable 3-D transform. {@code a.concatenate(b)} applies {@code b} first, then {@code a}.
 */
public interface ITransform extends Serializable
{
   Matrix4d toMatrix(boolean modifiable);

   /** Matrix for normal vectors: the inverse transpose of the linear part. */
   default Matrix4d toVectorMatrix(boolean modifiable)
   {
      final Matrix4d mat = toMatrix(true);
      final Matrix3d lin = new Matrix3d();
      mat.getRotationScale(lin);
      if (lin.determinant() == 0.0) {
         return mat;
      }
      lin.invert();
      lin.transpose();
      final Matrix4d result = new Matrix4d();
      result.setIdentity();
      result.setRotationScale(lin);
      return result;
   }

   default ITransform concatenate(ITransform xform)
   {
      if (xform.isIdentity()) {
         return this;
      }
      return isIdentity()? xform : new ConcatTransform(this, xform);
   }

   ITransform invert() throws NoninvertibleTransformException;

   boolean isInvertible();

   boolean isIdentity();

   default ITransform optimize()
   {
      return this;
   }

   default TransformInfo getInfo()
   {
      return new TransformInfo(this);
   }

   default ITransformer getTransformer()
   {
      final Matrix4d mat = toMatrix(false);
      final Matrix4d vmat = toVectorMatrix(false);
      return new ITransformer()
      {
         @Override public void transform(Point3d p) { mat.transform(p); }

         @Override public void transform(Vector3d v) { vmat.transform(v); }
      };
   }

   /** Applies a transform to points (with translation) and direction vectors. */
   public interface ITransformer
   {
      void transform(Point3d p);

      void transform(Vector3d v);

      default Point3d transformNew(Point3d p)
      {
         final Point3d result = new Point3d(p);
         transform(result);
         return result;
      }

      default Vector3d transformNew(Vector3d v)
      {
         final Vector3d result = new Vector3d(v);
         transform(result);
         return result;
      }
   }
}

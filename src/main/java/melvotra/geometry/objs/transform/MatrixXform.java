package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;

import melvotra.Intl;
import melvotra.geometry.GeomConstants;

/** A transform given by a general 4x4 matrix. */
public class MatrixXform implements ITransform
{
   private static final long serialVersionUID = 1L;

   public final Matrix4d xform;

   public MatrixXform(Matrix4d xform)
   {
      this.xform = xform;
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof MatrixXform && ((MatrixXform)obj).xform.equals(xform);
   }

   @Override public int hashCode()
   {
      return 0x5a17c3 ^ xform.hashCode();
   }

   @Override public Matrix4d toMatrix(boolean modifiable)
   {
      return modifiable? new Matrix4d(xform) : xform;
   }

   @Override public ITransform concatenate(ITransform o)
   {
      if (o instanceof MatrixXform) {
         final Matrix4d mat = new Matrix4d(xform);
         mat.mul(((MatrixXform)o).xform);
         return new MatrixXform(mat);
      }
      return ITransform.super.concatenate(o);
   }

   @Override public ITransform invert() throws NoninvertibleTransformException
   {
      if (!isInvertible()) {
         throw new NoninvertibleTransformException(Intl.intl("Non-invertible matrix transform."));
      }
      final Matrix4d inv = new Matrix4d(xform);
      inv.invert();
      return new MatrixXform(inv);
   }

   @Override public boolean isInvertible()
   {
      final double det = xform.determinant();
      return det != 0.0 && !Double.isNaN(det);
   }

   @Override public boolean isIdentity()
   {
      return xform.equals(GeomConstants.IDENTITY4d);
   }

   @Override public ITransform optimize()
   {
      return isIdentity()? IdentityXform.INSTANCE : this;
   }

   @Override public String toString()
   {
      return "Matrix: " + xform.toString().replace('\n', ' ');
   }
}

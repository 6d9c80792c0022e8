/*
 * Lazily computed, cached facts about one transform: matrices, determinant, identity and
 * invertibility flags, transformer, negative-scale flag and per-DOF acceptance. Each synchronized
 * getter fills its field on first use and returns the cached value afterwards, so each fact is
 * computed at most once per instance. Some constructors let the caller seed the matrix or the
 * negative-scale flag when already known. hasNegativeScale depends on getDeterminant, which
 * depends on getMatrix.
 */
package melvotra.geometry.objs.transform;

import java.util.Map;

import javax.vecmath.Matrix4d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.util.ListMap;

public class TransformInfo
{
    public final ITransform xform;

    /** Transform objects */
    private ITransform.ITransformer d_transformer;
    /** Transform matrices */
    private Matrix4d d_matrix, d_vectorMatrix;
    /** Transform determinant value */
    private Double d_determinant;
    /** Simple tests */
    private Boolean d_isIdentity;
    /** Negative scale flag */
    private Boolean d_hasNegativeScale;
    /** DOF compatibility*/
    private Map<IDOF, Boolean> d_dofCompatibility;
    /** Misc */
    private Boolean d_isInvertible;

    protected TransformInfo(ITransform xform)
    {
        this.xform = xform;
        this.d_matrix = null;
    }

    public TransformInfo(Matrix4d matrix)
    {
        // The same matrix object is wrapped in a MatrixXform and seeded as d_matrix, so getMatrix
        // returns the caller's matrix itself.
        this(new MatrixXform(matrix), matrix);
    }

    /**
     * If a matrix is known for {@code xform}, use this constructor to avoid creating an extra matrix.
     */
    protected TransformInfo(ITransform xform, Matrix4d matrix)
    {
        this.xform = xform;
        this.d_matrix = matrix;
    }

    /**
     * If it is known whether the transformation has a negative scale,
     * use this constructor to avoid recalculating it.
     */
    protected TransformInfo(ITransform xform, boolean hasNegativeScale)
    {
        this.xform = xform;
        this.d_matrix = null;
        this.d_hasNegativeScale = hasNegativeScale;
    }

    public synchronized Matrix4d getMatrix()
    {
        // toMatrix(false) may hand back a shared instance, such as the identity constant, so the
        // cached matrix must not be mutated.
        if(this.d_matrix == null) this.d_matrix = this.xform.toMatrix(false);
        return this.d_matrix;
    }

    public synchronized Matrix4d getVectorMatrix()
    {
        if(this.d_vectorMatrix == null) this.d_vectorMatrix = this.xform.toVectorMatrix(false);
        return this.d_vectorMatrix;
    }

    public synchronized double getDeterminant()
    {
        // Boxed Double, so null can mean not yet computed.
        if(this.d_determinant == null) this.d_determinant = this.getMatrix().determinant();
        return this.d_determinant;
    }

    public synchronized boolean isIdentity()
    {
        if(this.d_isIdentity == null) this.d_isIdentity = this.xform.isIdentity();
        return this.d_isIdentity;
    }

    public synchronized boolean isInvertible()
    {
    		if(this.d_isInvertible == null) this.d_isInvertible = this.xform.isInvertible();
    		return this.d_isInvertible;
    }

    public synchronized ITransform.ITransformer getTransformer()
    {
        if(this.d_transformer == null) this.d_transformer = this.xform.getTransformer();
        return this.d_transformer;
    }

    public synchronized boolean isAccepted(IDOF dof)
    {
        // FREE accepts every transform and bypasses the cache.
        if(dof == IDOF.FREE) return true;

        if(this.d_dofCompatibility == null) this.d_dofCompatibility = new ListMap<>();
        // The map is created on the first non-FREE query; computeIfAbsent runs dof.accept(this)
        // once per DOF and caches the answer. Calls back into other getters re-enter the same
        // lock.
        return this.d_dofCompatibility.computeIfAbsent(dof, f -> f.accept(this));
    }

    public TransformInfo concatenate(ITransform xform)
    {
        ITransform newXform = this.xform.concatenate(xform);
        // When concatenation returns the very same transform, for example identity concatenated
        // with identity, this info and its caches are reused.
        if(newXform == this.xform) return this;
        else return newXform.getInfo();
    }

    public synchronized boolean hasNegativeScale()
    {
        if(this.d_hasNegativeScale == null)
        {
            double det = this.getDeterminant();
            // A NaN determinant counts as no negative scale. A mirror (det -1) or scale (-1,1,1)
            // gives true, while scale (2,2,2) (det 8) gives false.
            this.d_hasNegativeScale = !Double.isNaN(det) && det < 0.0;
        }
        return this.d_hasNegativeScale;
    }
    
    public AABox getBounds(IGeom geom, AABox bounds)
    {
        return GeomUtil.getTransformedBounds(this, geom, bounds);
    }
}

package melvotra.geometry.nmt;

import melvotra.geometry.BarycentricTriInterp3d;
import melvotra.geometry.objs.transform.ITransform;

/** Interpolates per-vertex face attributes of type T (e.g. texture coordinates) */
public interface IAttribInterpolator<T> {
	/** @return the attribute for points where no interpolation is possible */
	T getDefault();

	/** @return the attribute at the point with barycentric params in the triangle with attributes a, b, c */
	T interpolate(BarycentricTriInterp3d interp, double[] params, T a, T b, T c);

	/** @return the attribute after the model is transformed */
	default T transform(T attrib, ITransform.ITransformer xformer) {
		return attrib;
	}
}

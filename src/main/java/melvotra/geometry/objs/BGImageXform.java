/*
 * Builds a 4x4 matrix that places a 2D background image in the model. An image anchor point is
 * mapped onto a model point, and the image is uniformly scaled and rotated about z so that the
 * reference segment from aImage to bImage gets length distABModel and direction abAngle. A
 * zero-length reference segment or a zero model distance makes the transform the identity, which
 * toMatrix, optimize and invert all follow.
 */
package melvotra.geometry.objs;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.IdentityXform;
import melvotra.geometry.objs.transform.MatrixXform;

/**
 * 2D transform to align a background image
 */
public class BGImageXform implements ITransform
{
	private static final long serialVersionUID = 1L;
	public final Point2d anchorImage;
	public final Point3d anchorModel;
	public final Point2d aImage;
	public final Point2d bImage;
	public final double distABModel;
	public final double abAngle;

	public BGImageXform(Point2d anchorImage, Point3d anchorModel,
			Point2d aImage, Point2d bImage,
			double distABModel, double abAngle)
	{
		this.anchorImage = anchorImage;
		this.anchorModel = anchorModel;
		this.aImage = aImage;
		this.bImage = bImage;
		this.distABModel = distABModel;
		// NaN means keep the segment's current direction: the stored angle then equals the image
		// angle, so getBGImageRotation yields zero rotation.
		this.abAngle = Double.isNaN(abAngle) ? Util2D.angle(new Vector2d(1,0), Util2D.vector(aImage, bImage)) : abAngle;
	}

	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof BGImageXform)) return false;

		final BGImageXform xform = (BGImageXform) obj;

		return this.anchorImage.equals(xform.anchorImage) &&
				this.anchorModel.equals(xform.anchorModel) &&
				this.aImage.equals(xform.aImage) &&
				this.bImage.equals(xform.bImage) &&
				this.distABModel == xform.distABModel &&
				this.abAngle == xform.abAngle;
	}

	public Matrix4d toMatrix(boolean newXform)
	{
		final Matrix4d xform = new Matrix4d();
		xform.setIdentity();

		if (isIdentity())
			return xform;

		// Matrices are post-multiplied, so a point meets them right to left: shift the image
		// anchor to the origin, rotate, scale x and y with z untouched, then translate to
		// anchorModel.
		xform.setTranslation(new Vector3d(anchorModel.x, anchorModel.y, anchorModel.z));
		final double scale = getBackgroundImageScale(aImage, bImage, distABModel);
		xform.mul(Util.scaleMat(scale, scale, 1.0));
		final double angle = getBGImageRotation(aImage, bImage, abAngle);
		xform.mul(Util.rotMat(0, 0, 1, angle));
		xform.mul(Util.translateMat(-anchorImage.x, -anchorImage.y, 0));

		return xform;
	}

	/**
	 * gets the rate to scale the background image from a certain
	 * observed distance between two points to a specified distance.
	 */
	private static double getBackgroundImageScale(Point2d aImage, Point2d bImage, double distABModel)
	{
		final double pixelDist = aImage.distance(bImage);
		// For example, a segment 200 pixels long that should be 5 model units gives 5 / 200 =
		// 0.025. toMatrix checks isIdentity first, so a zero pixel distance never reaches this
		// division from there.
		return distABModel / pixelDist;
	}

	private static double getBGImageRotation(Point2d aImage, Point2d bImage, double desiredAngle)
	{
		final Vector2d ab = Util2D.vector(aImage, bImage);
		final double currAngle = Util2D.angle(new Vector2d(1,0), ab);
		// Rotation that turns the segment's current angle into the desired one; a current angle of
		// 0.2 and a desired 0.5 rotate by 0.3.
		return desiredAngle - currAngle;
	}

	public ITransform invert() throws NoninvertibleTransformException
	{
		return new MatrixXform(this.toMatrix(false)).invert();
	}

	public boolean isInvertible()
	{
		// Tests invertibility by attempting the inversion and discarding the result.
		try
		{
			invert();
			return true;
		}
		catch (NoninvertibleTransformException e)
		{
			return false;
		}
	}

	public ITransform optimize()
	{
		if (isIdentity())
			return IdentityXform.INSTANCE;
		else
			return this;
	}

	public boolean isIdentity()
	{
		return this.aImage.equals(this.bImage) || this.distABModel == 0;
	}
}

package melvotra.scene3d.picking;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/** One set of pickable objects with the region they are visible in. */
public interface IPickConfig
{
   /** The region objects of this config are clipped to, or null if they aren't clipped. */
   ConvexHull getClippingRegion();

   /** Marks each pickable whose bounds pass test in result; quick may stop at the first candidates. */
   void find(ITest<AABox> test, IResult<IPickable> result, boolean quick);
}

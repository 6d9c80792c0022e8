package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/** Convenience functions to combine snap constraints.  
 */
public class ConstraintUtil
{
    /** Returns true if the two constraints conflict with each other. */
    public static boolean conflict(ISnapConstraint sc1, ISnapConstraint sc2)
    {
        // A missing constraint never conflicts, whereas in intersect a missing side simply yields
        // the other one.
        if(sc1 == null || sc2 == null) return false;
        
        int rank1 = rank(sc1);
        int rank2 = rank(sc2);
        // Swapping puts the lower rank first, so a (plane, line) call is checked as (line, plane);
        // equal ranks keep their order.
        if(rank2 < rank1) 
        {
            ISnapConstraint temp = sc1;
            sc1 = sc2;
            sc2 = temp;
        }
        
        if(sc1 instanceof LineConstraint lc1)
        {
            if(sc2 instanceof LineConstraint lc2)
            {
                Vector3d dir1 = Util3D.normalize(lc1.dir);
                Vector3d dir2 = Util3D.normalize(lc2.dir);
                // Two lines conflict when perpendicular: unit directions (1,0,0) and (0,1,0) give
                // a dot of 0, which is within 1e-9 of zero.
                return theUtil.eq0(dir1.dot(dir2),1e-9);
            }
            else if(sc2 instanceof PlanarConstraint pc2)
            {
                Vector3d dir1 = Util3D.normalize(lc1.dir);
                Vector3d norm = pc2.plane.getNormal();
                // The absolute value treats a direction along the normal and one against it alike.
                double adot = Math.abs(dir1.dot(norm));
                return theUtil.eq(adot, 1.0, 1e-9);
            }
        }
        // Every other pairing, including any with a point and two planes, is reported as no
        // conflict.
        return false;
    }    

    /**
     * Thrown by the intersect methods when the constraints share nothing; it carries no message or
     * data.
     */
    public static class NoIntersectionException extends Exception
    {
        private static final long serialVersionUID = -9161484274456547044L;
    }

    /** Get intersection constraint between two snap constraints.
     * @return - If one of the arguments is null the other is returned. If they 
     * coincide the lower ranked argument is returned. If they have an intersection, 
     * it is returned.
     * @throws {@link NoIntersectionException} if the arguments do not overlap.
     */
    public static ISnapConstraint intersect(ISnapConstraint sc1, ISnapConstraint sc2) throws NoIntersectionException 
    { 
        // With one side null the other is returned unchanged, and two nulls give null.
        if(sc1 == null && sc2 == null) return null;
        if(sc1 == null) return sc2;
        if(sc2 == null) return sc1;

        int rank1 = rank(sc1);
        int rank2 = rank(sc2);
        // After this swap rank(sc1) <= rank(sc2), so intersect(plane, point) reaches the
        // (PointConstraint, PlanarConstraint) overload.
        if(rank2 < rank1) 
        {
            ISnapConstraint temp = sc1;
            sc1 = sc2;
            sc2 = temp;
        }
        
        if(sc1 instanceof PointConstraint)
        {
            if(sc2 instanceof PointConstraint)
                return intersect((PointConstraint)sc1, (PointConstraint)sc2);
            else if(sc2 instanceof LineConstraint)
                return intersect((PointConstraint)sc1, (LineConstraint)sc2);
            else if(sc2 instanceof PlanarConstraint)
                return intersect((PointConstraint)sc1, (PlanarConstraint)sc2);
        }
        else if(sc1 instanceof LineConstraint)
        {
            if(sc2 instanceof LineConstraint)
                return intersect((LineConstraint)sc1, (LineConstraint)sc2);
            else if(sc2 instanceof PlanarConstraint)
                return intersect((LineConstraint)sc1, (PlanarConstraint)sc2);
        }
        else if(sc1 instanceof PlanarConstraint && sc2 instanceof PlanarConstraint)
            return intersect((PlanarConstraint)sc1, (PlanarConstraint)sc2);
            
        // Reached for any constraint of rank 3, since no branch handles an unrecognised type.
        throw new NoIntersectionException();
    }
    
    private static int rank(ISnapConstraint constraint) 
    {
        // Rank follows the dimension of the constrained set, and the intersect dispatch relies on
        // this order.
        if(constraint instanceof PointConstraint) 
            return 0;
        else if(constraint instanceof LineConstraint) 
            return 1;
        else if(constraint instanceof PlanarConstraint) 
            return 2;
        else 
            return 3;
    }

    public static ISnapConstraint intersect(PointConstraint lc1, PointConstraint lc2) throws NoIntersectionException
    {
        // Points closer than 1e-9 count as the same point, and the first argument is returned.
        if(theUtil.eq0(lc1.p.distance(lc2.p),1e-9))
            return lc1;
        throw new NoIntersectionException();
    }

    public static ISnapConstraint intersect(PointConstraint lc1, LineConstraint lc2)  throws NoIntersectionException
    {
        // A squared distance under 1e-12 means the point lies within 1e-6 of the line, a looser
        // bound than the 1e-9 used for points and planes.
        if(theUtil.eq0(Inter3D.distSqToNearestPtOnLine(lc2.p, lc2.dir, lc1.p),1e-12))
            return lc1;
        throw new NoIntersectionException();
    }

    public static ISnapConstraint intersect(PointConstraint lc1, PlanarConstraint lc2) throws NoIntersectionException
    {
        // The point itself is the intersection when it lies on the plane within 1e-9.
        if(theUtil.eq0(lc2.plane.distance(lc1.p),1e-9))
            return lc1;
        throw new NoIntersectionException();
    }

    public static ISnapConstraint intersect(LineConstraint lc1, LineConstraint lc2)  throws NoIntersectionException
    {
        Vector3d dir1 = Util3D.normalize(lc1.dir);
        Vector3d dir2 = Util3D.normalize(lc2.dir);
        // Unit directions whose absolute dot is within 1e-9 of 1 are parallel, whether they point
        // the same way or opposite ways.
        if(theUtil.eq(Math.abs(dir1.dot(dir2)),1.0,1e-9))
        {
            // Lines are parallel, or coincident
            if(theUtil.eq0(Inter3D.distSqToNearestPtOnLine(lc1.p, lc1.dir, lc2.p), 1e-12))
                return lc1; // coincide
            // Parallel lines meet only if lc2's anchor point lies on lc1; otherwise they never do.
            throw new NoIntersectionException(); // no intersection
        }
        else
        {
            // Find point of shortest distance between the two lines
            Point3d isect1 = new Point3d();
            Point3d isect2 = new Point3d();
            // lineLineProximity fills isect1 and isect2 with the closest points on each line, and
            // a false return is treated as no intersection.
            if(Inter3D.lineLineProximity(isect1, isect2, lc1.p, lc1.dir, lc2.p, lc2.dir))
            {
                double dist = isect1.distance(isect2);
                // Skew lines give two distinct closest points, so only a gap under 1e-9 yields a
                // point constraint, placed at the point on lc1.
                if(theUtil.eq0(dist, 1e-9))
                    return new PointConstraint(isect1);            
            }
            throw new NoIntersectionException(); // no intersection
        }
    }
    
    public static ISnapConstraint intersect(LineConstraint lc1, PlanarConstraint lc2)  throws NoIntersectionException
    {
        Vector3d normal = lc2.plane.getNormal();
        // The raw line direction is dotted with the normal without normalizing, and a result
        // within 1e-9 of zero counts as parallel.
        if(theUtil.eq0(normal.dot(lc1.dir),1e-9))
        {
            // Line is parallel to plane
            if(theUtil.eq0(lc2.plane.distance(lc1.p),1e-9))
                return lc1; // coincide
            throw new NoIntersectionException(); // no intersection
        }
        else
        {
            // A null result from linePlaneIntersection is treated as no intersection.
            Point3d isect = Inter3D.linePlaneIntersection(lc1.p, lc1.dir, lc2.plane, 1e-9);
            if(isect != null)
                return new PointConstraint(isect);
                
            throw new NoIntersectionException(); // no intersection
        }
    }
    
    public static ISnapConstraint intersect(PlanarConstraint lc1, PlanarConstraint lc2)  throws NoIntersectionException
    {
        Vector3d norm1 = lc1.plane.getNormal();
        Vector3d norm2 = lc2.plane.getNormal();
        // The planes are parallel when their normals' absolute dot is within 1e-9 of 1, and
        // coincidence is then tested by measuring lc2's point against lc1's plane.
        if(theUtil.eq(Math.abs(norm1.dot(norm2)),1.0,1e-9))
        {
            // Planes are parallel, or coincident
            if(theUtil.eq0(lc1.plane.distance(lc2.plane.getPointOnPlane()),1e-9))
                return lc1; // coincide
            throw new NoIntersectionException(); // no intersection
        }
        else
        {
            // Find line common to two planes
            Tuple3d[] isect = Inter3D.planePlaneIsect(lc1.plane, lc2.plane, 1e-9);
            // planePlaneIsect returns a point and then a direction, which become the shared line;
            // null means no line was found.
            if(isect != null)
                return new LineConstraint((Point3d)isect[0], (Vector3d)isect[1]);
            
            throw new NoIntersectionException(); // no intersection
        }
    }
}

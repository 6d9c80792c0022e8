package melvotra.scene3d.picking;

/**
 * Ranks a hit by radial distance from the ray, then by distance along it, using rounded values so
 * tiny numeric noise does not reorder hits.
 */
public class RayPointProx implements Comparable<RayPointProx>
{
    private final double d_zDist;
    private final double d_rDist;
    private final double d_rcomp;
    private final double d_zcomp;
    private static final double MICRON = 1e6;
    
    public RayPointProx(double zDist, double rDist)
    {
        // These checks run only with assertions enabled; a NaN would otherwise make the ordering
        // inconsistent.
        assert !Double.isNaN(zDist);
        assert !Double.isNaN(rDist);
        d_zDist = zDist;
        d_rDist = rDist;
        // To minimize arbitrary difference, round off to at least a micron.
        // Values over a micron have whatever difference they have.
        d_rcomp = Math.floor(rDist*MICRON);
        // Flooring after scaling by 1e6 makes r values of 0.0000015 and 0.0000019 both give 1, so
        // they compare equal. Negative values floor downward, so -0.0000005 gives -1.
        d_zcomp = Math.floor(zDist*MICRON);
    }

    /** Comparison is lexicographic on the rounded distances.
     * E.g, (0,-2) < (1,-10). */
    @Override public int compareTo(RayPointProx o)
    {
        if(o == this)
            return 0;
        
        // Radial distance decides first; distance along the ray only breaks ties.
        int rcompare = Double.compare(d_rcomp,o.d_rcomp);
        if(rcompare != 0)
            return rcompare;
        
        return Double.compare(d_zcomp,o.d_zcomp);
    }

    public double getZDist() { return d_zDist; } 
    public double getRDist() { return d_rDist; } 
}

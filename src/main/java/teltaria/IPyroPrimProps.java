package teltaria;

/** Properties of one primitive of a geometry object. */
public interface IPyroPrimProps {
    /** @return the surface the primitive is drawn with, one of its object's {@link IPyroGeomSrc#getSurfaces()} */
    public IPyroSurface getSurface();
}

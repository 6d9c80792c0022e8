package melvotra.legacy.v13.geometry.objs;

import java.io.Serializable;

import melvotra.geometry.objs.IGeom;

/** The base of the proxy geometries of files before version 14. */
public abstract class AProxyGeom implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    protected IGeom base;
}

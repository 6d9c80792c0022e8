package melvotra.scene3d.geom;

import melvotra.geometry.AABox;

/** Something that can be displayed as geometry with display props. */
public interface IDisplayableGeomSrc
{
   AABox getBounds();

   DisplayGeom getDisplayGeom(IDisplayProps props);

   boolean isVisible();

   void setVisible(boolean visible);
}

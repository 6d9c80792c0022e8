package melvotra.scene3d.gui.materialdlg;

import java.util.Collection;

import melvotra.scene3d.geom.IAdvancedMaterial;

/** A library of materials. */
public interface IMaterialDB
{
   /** All materials of the library (including nested groups) that are of the given class. */
   <T extends IAdvancedMaterial> Collection<T> flatten(Class<T> type);
}

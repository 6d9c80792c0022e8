package melvotra.scene3d.tools.constraint;

import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.tools.AdvancedTool;

/** Makes the snap constraint of a tool's next point; null for none. */
public interface IConstraintGen
{
   ISnapConstraint getConstraint(AdvancedTool tool);
}

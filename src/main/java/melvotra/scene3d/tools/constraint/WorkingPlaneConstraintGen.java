package melvotra.scene3d.tools.constraint;

import melvotra.Intl;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.tools.AdvancedTool;

/** Constrains points to the tool's working plane. */
public class WorkingPlaneConstraintGen implements IConstraintGen
{
   public static final WorkingPlaneConstraintGen INSTANCE = new WorkingPlaneConstraintGen();

   private WorkingPlaneConstraintGen() { }

   @Override
   public ISnapConstraint getConstraint(AdvancedTool tool)
   {
      return tool.getWorkingPlaneConstraint();
   }

   @Override
   public String toString()
   {
      return Intl.intl("Working Plane");
   }
}

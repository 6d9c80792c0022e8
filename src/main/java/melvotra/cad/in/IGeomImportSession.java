package melvotra.cad.in;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMaterial;
import melvotra.util.IPropertySet.Prop;

/**
 * An import session that builds display geometry nodes and materials from what the importer reports.
 */
public interface IGeomImportSession extends IImportSession {
   public static final Prop<Unit> SRC_LENGTH_UNIT = new Prop<>("IGeomImportSession.SRC_LENGTH_UNIT", SI.METER);
   public static final Prop<Unit> DST_LENGTH_UNIT = new Prop<>("IGeomImportSession.DST_LENGTH_UNIT", SI.METER);
   /** Makes the pool that shares equal points within one import. */
   public static final Prop<Supplier<IPointOptimizer>> POINT_OPTIMIZER = new Prop<>("IGeomImportSession.POINT_OPTIMIZER",
         () -> {
            Map<Point3d, Point3d> pool = new HashMap<>();
            return p -> pool.computeIfAbsent(p, k -> k);
         });
   public static final Prop<Boolean> REPLACE_IDENTICAL_MATERIALS = new Prop<>("IGeomImportSession.REPLACE_IDENTICAL_MATERIALS", false);
   public static final Prop<Boolean> IGNORE_TRANSPARENCY_COLOR = new Prop<>("IGeomImportSession.IGNORE_TRANSPARENCY_COLOR", false);
   public static final Prop<Boolean> DIRECTX_NORMALS = new Prop<>("IGeomImportSession.DIRECTX_NORMALS", false);
   public static final Prop<MaterialPbrConversion> PBR_CONVERSION = new Prop<>("IGeomImportSession.PBR_CONVERSION",
         MaterialPbrConversion.NONE);

   /** The properties the imported result depends on. */
   public static final List<? extends Prop<?>> PROPS = Arrays.asList(SRC_LENGTH_UNIT, DST_LENGTH_UNIT, POINT_OPTIMIZER,
         REPLACE_IDENTICAL_MATERIALS, IGNORE_TRANSPARENCY_COLOR, DIRECTX_NORMALS, PBR_CONVERSION);

   public Collection<IMaterial> getMaterials();

   /** Ends the root node and returns the imported top-level nodes. */
   public Collection<Node> finalizeGeom();

   /** An imported node: its own display geometry and its children, placed by a transform in the parent. */
   public static class Node {
      public final long id;
      public final String name;
      public final ITransform transform;
      public final IImportSession.NodeProps props;
      public final DisplayGeom dg;
      public final Collection<Node> children;

      public Node(long id, String name, ITransform transform, IImportSession.NodeProps props, DisplayGeom dg,
            Collection<Node> children) {
         this.id = id;
         this.name = name;
         this.transform = transform;
         this.props = props;
         this.dg = dg;
         this.children = children;
      }
   }
}

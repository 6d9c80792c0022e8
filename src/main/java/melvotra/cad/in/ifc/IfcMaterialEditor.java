package melvotra.cad.in.ifc;

import java.util.List;

import melvotra.cad.in.IGeomImportSession;
import melvotra.cad.in.MaterialPnl;
import melvotra.util.IPropertySet.Prop;

/** Material settings of IFC files. */
public class IfcMaterialEditor extends MaterialPnl {
   private static final long serialVersionUID = 1L;

   public static final List<Prop<?>> PROPS = List.of(IGeomImportSession.REPLACE_IDENTICAL_MATERIALS,
         IGeomImportSession.PBR_CONVERSION);

   public IfcMaterialEditor() {
      super(PROPS);
   }
}

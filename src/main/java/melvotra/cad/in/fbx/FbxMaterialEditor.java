package melvotra.cad.in.fbx;

import java.util.List;

import melvotra.cad.in.IGeomImportSession;
import melvotra.cad.in.MaterialPnl;
import melvotra.util.IPropertySet.Prop;

/** Material settings of FBX files. */
public class FbxMaterialEditor extends MaterialPnl {
   private static final long serialVersionUID = 1L;

   public static final List<Prop<?>> PROPS = List.of(IGeomImportSession.REPLACE_IDENTICAL_MATERIALS,
         IGeomImportSession.IGNORE_TRANSPARENCY_COLOR, IGeomImportSession.DIRECTX_NORMALS,
         IGeomImportSession.PBR_CONVERSION);

   public FbxMaterialEditor() {
      super(PROPS);
   }
}

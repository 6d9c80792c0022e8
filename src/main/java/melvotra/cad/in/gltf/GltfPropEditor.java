package melvotra.cad.in.gltf;

import static melvotra.Intl.intl;

import java.util.List;

import melvotra.cad.in.CheckBoxEditor;
import melvotra.cad.in.GeomImportSession;
import melvotra.cad.in.IGeomImportSession;
import melvotra.util.IPropertySet.Prop;

/** Import settings of glTF files. */
public class GltfPropEditor extends CheckBoxEditor {
   private static final long serialVersionUID = 1L;

   public static final List<Prop<Boolean>> PROPS = List.of(GeomImportSession.COMBINE_NODES,
         IGeomImportSession.REPLACE_IDENTICAL_MATERIALS);

   public GltfPropEditor() {
      super(PROPS, intl("Combine each node with its single child of the same name"), intl("Merge identical materials"));
   }
}

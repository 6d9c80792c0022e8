package melvotra.cad.in.fbx;

import static melvotra.Intl.intl;

import java.util.List;

import melvotra.cad.in.CheckBoxEditor;
import melvotra.cad.in.GeomImportSession;
import melvotra.util.IPropertySet.Prop;

/** Import settings of FBX files (and the other formats the FBX reader opens). */
public class FbxPropEditor extends CheckBoxEditor {
   private static final long serialVersionUID = 1L;

   public static final List<Prop<Boolean>> PROPS = List.of(GeomImportSession.COMBINE_NODES);

   public FbxPropEditor() {
      super(PROPS, intl("Combine each node with its single child of the same name"));
   }
}

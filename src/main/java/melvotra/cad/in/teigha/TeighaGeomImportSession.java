package melvotra.cad.in.teigha;

import melvotra.cad.in.GeomImportSession;
import melvotra.util.IPropertySet;

/** Geometry target for DWG and DXF files, whose entities have no names of their own: they are named by layer. */
public class TeighaGeomImportSession extends GeomImportSession {

   public TeighaGeomImportSession(ICallback callback, IPropertySet props) {
      super(callback, props);
   }

   @Override
   public long beginNode(String name, NodeProps props) {
      return super.beginNode(name == null || name.isEmpty() ? props.layer : name, props);
   }
}

package melvotra.cad.in;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import melvotra.cad.in.fbx.FbxMaterialEditor;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMatAttrs.Component;
import melvotra.scene3d.geom.IMatAttrs.Workflow;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.util.PropertySet;

class MaterialPnlTest {
   static final MaterialPbrConversion METALLIC = new MaterialPbrConversion(Workflow.METALLIC,
         Map.of(MatChannel.ROUGHNESS, MaterialPbrConversion.channel(MatChannel.SPECULAR, Component.G),
               MatChannel.AMBIENT_OCCLUSION, MaterialPbrConversion.constant(0.8)), 0x40);

   @Test
   void editsMaterialOptionsAndPbrConversion() {
      PropertySet props = new PropertySet();
      props.set(IGeomImportSession.REPLACE_IDENTICAL_MATERIALS, true);
      props.set(IGeomImportSession.DIRECTX_NORMALS, true);
      props.set(IGeomImportSession.PBR_CONVERSION, METALLIC);
      MaterialPnl pnl = new MaterialPnl(FbxMaterialEditor.PROPS);
      pnl.init(props);
      melvotra.util.IPropertySet out = pnl.commit(new PropertySet());
      assertTrue(out.get(IGeomImportSession.REPLACE_IDENTICAL_MATERIALS));
      assertTrue(out.get(IGeomImportSession.DIRECTX_NORMALS));
      assertFalse(out.get(IGeomImportSession.IGNORE_TRANSPARENCY_COLOR));
      MaterialPbrConversion conv = out.get(IGeomImportSession.PBR_CONVERSION);
      assertEquals(Workflow.METALLIC, conv.workflow);
      assertEquals(0x40, conv.matOptions);
      assertEquals(METALLIC.getSrcInfo(MatChannel.ROUGHNESS), conv.getSrcInfo(MatChannel.ROUGHNESS));
      assertEquals(0.8, conv.getSrcInfo(MatChannel.AMBIENT_OCCLUSION).cVal.x, 1e-9);
      assertEquals(0, conv.getSrcInfo(MatChannel.METALLIC).cVal.x, 1e-9);

      props.set(IGeomImportSession.PBR_CONVERSION, MaterialPbrConversion.NONE);
      pnl.init(props);
      assertEquals(MaterialPbrConversion.NONE, pnl.commit(new PropertySet()).get(IGeomImportSession.PBR_CONVERSION));
   }

   @Test
   void conversionTurnsSpecularMaterialIntoMetallic() {
      PropertySet props = new PropertySet();
      props.set(IGeomImportSession.PBR_CONVERSION, METALLIC);
      GeomImportSession session = new GeomImportSession(CadImporterTest.callback(), props);
      session.beginMaterial(0, "steel", true);
      session.setMatlChnlColor(IImportSession.MatlChannel.DIFFUSE.ordinal(), 0.5, 0.5, 0.5);
      session.setMatlChnlColor(IImportSession.MatlChannel.SPECULAR.ordinal(), 0.2, 0.6, 0.2);
      session.endMaterial();
      IMaterial mat = session.getMaterial(0);
      IMatAttrs attrs = mat.getAttributes();
      assertEquals(Workflow.METALLIC, attrs.get(IMatAttrs.WORKFLOW));
      assertEquals(0.6, attrs.getValue(MatChannel.ROUGHNESS), 1e-2);
      assertEquals(0.8, attrs.getValue(MatChannel.AMBIENT_OCCLUSION), 1e-9);
      assertEquals(0x40, attrs.get(IMatAttrs.OPTIONS) & 0x40);
   }
}

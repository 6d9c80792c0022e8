package melvotra.scene3d.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.io.streamsrc.ByteArrayStreamSrc;

class MatAttrsTest
{
   @Test
   void applyAndMergeMakeNewAttrsPerChannel()
   {
      MatAttrs base = new MatAttrs(Color.RED, null, 0.5);
      assertEquals(Color.RED, base.getColor(MatChannel.DIFFUSE));
      assertEquals(0.5, base.getFade(MatChannel.DIFFUSE));
      assertEquals(IMatAttrs.SPECULAR_COLOR.defVal, base.getColor(MatChannel.SPECULAR));

      MatAttrs shiny = base.applyValue(MatChannel.SHININESS, 64).applyColor(MatChannel.SPECULAR, Color.WHITE);
      assertEquals(64.0, shiny.getValue(MatChannel.SHININESS));
      assertEquals(Color.WHITE, shiny.getColor(MatChannel.SPECULAR));
      assertEquals(IMatAttrs.SHININESS.defVal, base.getValue(MatChannel.SHININESS));
      assertSame(base, base.applyColor(MatChannel.NORMAL, Color.BLUE));
      assertNull(base.getColor(MatChannel.NORMAL));
      assertEquals(0.25, base.applyValue(MatChannel.METALLIC, 0.25).getValue(MatChannel.METALLIC), 0.01);
      assertEquals(IMatAttrs.Component.R, base.getTexComp(MatChannel.ROUGHNESS));
      assertEquals(IMatAttrs.Component.A, base.applyTexComp(MatChannel.ROUGHNESS, IMatAttrs.Component.A)
         .getTexComp(MatChannel.ROUGHNESS));

      MatAttrs merged = new MatAttrs().mergeWith(shiny, List.of(IMatAttrs.SPECULAR_COLOR, IMatAttrs.DIFFUSE_FADE));
      assertEquals(Color.WHITE, merged.getColor(MatChannel.SPECULAR));
      assertEquals(0.5, merged.getFade(MatChannel.DIFFUSE));
      assertEquals(IMatAttrs.DIFFUSE_COLOR.defVal, merged.getColor(MatChannel.DIFFUSE));
      assertFalse(merged.isDefined(IMatAttrs.SHININESS));

      assertEquals(base, new MatAttrs(Color.RED, null, 0.5));
      assertEquals(base.hashCode(), new MatAttrs(Color.RED, null, 0.5).hashCode());
      assertNotEquals(base, shiny);
      assertThrows(UnsupportedOperationException.class, () -> base.set(IMatAttrs.OPTIONS, 1));

      MatAttrs seeThrough = base.applyColorToDiffuseAndOpacity(new Color(10, 20, 30, 100));
      assertEquals(new Color(10, 20, 30), seeThrough.getColor(MatChannel.DIFFUSE));
      assertEquals(new Color(100, 100, 100), seeThrough.getColor(MatChannel.OPACITY));
      assertEquals(MatChannel.EMISSIVE, base.applyRedirect(MatChannel.AMBIENT, MatChannel.EMISSIVE)
         .getRedirect(MatChannel.AMBIENT));
      assertEquals(IMatAttrs.ChannelFadeSrc.FROM_VERT_ATTR, base.applyFadeSrc(MatChannel.DIFFUSE,
         IMatAttrs.ChannelFadeSrc.FROM_VERT_ATTR).getFadeSource(MatChannel.DIFFUSE));
   }

   @Test
   void deserializingClampsOutOfRangeValues() throws Exception
   {
      MatAttrs attrs = new MatAttrs().apply(IMatAttrs.SHININESS, 500.0, IMatAttrs.OPTIONS, 3);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
         out.writeObject(attrs);
      }
      MatAttrs read = (MatAttrs)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
      assertEquals(128.0, read.getValue(MatChannel.SHININESS));
      assertEquals(3, read.getOptions());
   }

   @Test
   void matUtilPropsRoundTripThroughJson() throws Exception
   {
      BufferedImage bi = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
      IImage img = Image.load("brick.png", new ByteArrayStreamSrc(Image.compress(bi)));
      Map<String, IImage> files = new HashMap<>(Map.of("brick.png", img));
      Function<IImage, String> saver = IImage::getFilename;
      Function<String, IImage> loader = files::get;

      MatAttrs attrs = new MatAttrs().apply(
         IMatAttrs.DIFFUSE_COLOR, new Color(1, 2, 3, 4),
         IMatAttrs.DIFFUSE_TEXTURE, Texture.repeated(img, "uv1"),
         IMatAttrs.WORKFLOW, IMatAttrs.Workflow.METALLIC,
         IMatAttrs.SHININESS, 12.5,
         IMatAttrs.OPTIONS, 7);
      Map<String, Object> json = new HashMap<>();
      for (IMatAttrs.MatProp prop : IMatAttrs.ALL)
      {
         prop.jsonWriter.write(saver, attrs.get(prop)).ifPresent(v -> json.put(prop.strKey, v));
      }
      Map<?, ?> parsed = (Map<?, ?>)JSONValue.parse(JSONValue.toJSONString(json));
      Object[] props = new Object[2 * IMatAttrs.ALL.size()];
      int i = 0;
      for (IMatAttrs.MatProp<?> prop : IMatAttrs.ALL)
      {
         Object v = parsed.get(prop.strKey);
         props[i++] = prop;
         props[i++] = v != null ? prop.jsonReader.read(1, v, loader) : prop.defVal;
      }
      assertEquals(attrs, new MatAttrs(props));

      Texture tex = MatUtil.makeImageHashable(attrs.getTexture(MatChannel.DIFFUSE));
      assertEquals("uv1", tex.uvSet);
      assertEquals(java.util.Set.of("uv1"), MatUtil.getUVSets(attrs));
      assertTrue(MatUtil.isSupported(attrs, MatChannel.DIFFUSE));
      assertFalse(MatUtil.isSupported(attrs, MatChannel.NORMAL));
      assertEquals(IMatAttrs.Workflow.SPECULAR,
         IMatAttrs.WORKFLOW.jsonReader.read(1, "NOT_A_WORKFLOW", loader));
   }
}

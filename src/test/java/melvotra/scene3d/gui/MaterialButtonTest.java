package melvotra.scene3d.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.units.UnitDouble;
import melvotra.util.CancelledException;

public class MaterialButtonTest {

   /** A plain named material, as a model's material library holds them. */
   public static class Mat implements IAdvancedMaterial {
      private final String d_name;
      private IMatAttrs d_attrs;
      private UnitDouble d_wid = new UnitDouble(1, SI.METER), d_ht = new UnitDouble(1, SI.METER);

      public Mat(String name, Color diffuse) {
         d_name = name;
         d_attrs = new MatAttrs(IMatAttrs.DIFFUSE_COLOR, diffuse);
      }

      @Override public String getName() { return d_name; }
      @Override public IMatAttrs getAttributes() { return d_attrs; }
      @Override public void setAttributes(IMatAttrs attrs) { d_attrs = attrs; }
      @Override public UnitDouble getWidth() { return d_wid; }
      @Override public UnitDouble getHeight() { return d_ht; }
      @Override public void setSize(UnitDouble w, UnitDouble h) { d_wid = w; d_ht = h; }
      @Override public String toString() { return d_name; }

      @Override
      public Mat clone() {
         try {
            return (Mat) super.clone();
         } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
         }
      }
   }

   private static Color centre(MaterialButton<?> btn) {
      btn.setSize(btn.getPreferredSize().width + 20, btn.getPreferredSize().height);
      BufferedImage img = new BufferedImage(btn.getWidth(), btn.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      btn.paint(g);
      g.dispose();
      return new Color(img.getRGB(btn.getWidth() / 2, btn.getHeight() / 2));
   }

   @Test
   public void showsMaterialAndChangesItThroughEditor() throws Exception {
      Mat brick = new Mat("Brick", Color.RED), glass = new Mat("Glass", Color.BLUE);
      List<Mat> asked = new ArrayList<>();
      Mat[] answer = {glass};
      List<Object> events = new ArrayList<>();
      SwingUtilities.invokeAndWait(() -> {
         MaterialButton<Mat> btn = new MaterialButton<>((b, old) -> {
            asked.add(old);
            if (answer[0] == null) {
               throw new CancelledException();
            }
            return answer[0];
         });
         btn.addObserver((src, evt) -> events.add(src), false);
         btn.setMaterial(brick);
         assertEquals("Brick", btn.getToolTipText());
         assertEquals(Color.RED, centre(btn));
         assertFalse(btn.isModified());

         btn.doClick();
         assertSame(glass, btn.getMaterial());
         assertEquals("Glass", btn.getToolTipText());
         assertEquals(Color.BLUE, centre(btn));
         assertTrue(btn.isModified());
         assertEquals(List.of(btn), events);

         answer[0] = null;
         btn.doClick();
         assertSame(glass, btn.getMaterial());
         assertEquals(List.of(brick, glass), asked);

         btn.setMultiple();
         assertTrue(btn.isMultiple());
         assertNull(btn.getMaterial());
         assertEquals("<multiple>", btn.getText());
         assertFalse(btn.isModified());
      });
   }
}

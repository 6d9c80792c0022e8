package melvotra.scene3d.gui.materialdlg;

import static melvotra.license.ModalDriver.await;
import static melvotra.license.ModalDriver.click;
import static melvotra.license.ModalDriver.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import melvotra.gui.GuiTestUtil;
import melvotra.gui.ImageBtn;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiDialog;
import melvotra.image.Image;
import melvotra.io.streamsrc.ByteArrayStreamSrc;
import melvotra.license.ModalDriver;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.gui.MaterialButtonTest.Mat;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Events;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class AMaterialDialogTest {

   /** A library dialog whose commits write the edits into the material and report the change. */
   static class MatDlg extends AMaterialDialog<Mat, IMaterialDB> {
      private static final long serialVersionUID = 1L;
      final Events d_evts;
      final List<String> d_commits = new ArrayList<>();

      MatDlg(Events events, IMaterialDB db, Mat init) {
         super(null, "Materials", events, Mat.class, db, init, false);
         d_evts = events;
      }

      @Override protected IUnitSrc getPercentageUnit() { return new ConstantUnitSrc(NonSI.PERCENT); }
      @Override protected IUnitSrc getLengthUnit() { return new ConstantUnitSrc(SI.METER); }
      @Override protected IUnitSrc getUnitlessUnit() { return new ConstantUnitSrc(Unit.ONE); }

      @Override
      protected IImageBtnListener getImageBtnListener() {
         return new IImageBtnListener() {
            @Override public void setDefaultFile(File file) {}
            @Override public boolean chooseNewImage(ImageBtn imgBtn, String name) { return false; }
         };
      }

      @Override protected void actionNew(ActionEvent event) { throw new UnsupportedOperationException(); }
      @Override protected void actionImport(ActionEvent event) { throw new UnsupportedOperationException(); }
      @Override protected void actionRemoveUnused(ActionEvent e) { throw new UnsupportedOperationException(); }
      @Override protected void actionRemove(ActionEvent event) { throw new UnsupportedOperationException(); }

      @Override
      protected void commitMaterial(Mat mat, UnitDouble wid, UnitDouble ht, IMatAttrs attrs, Component source) {
         d_commits.add(mat.getName());
         mat.setSize(wid, ht);
         mat.setAttributes(attrs);
         d_evts.changed(mat);
      }
   }

   @Test
   public void choosingAndRecolouringMaterialCommitsIt() throws Exception {
      ModalDriver.app();
      Mat brick = new Mat("Brick", Color.RED), glass = new Mat("Glass", Color.BLUE);
      IMaterialDB db = new IMaterialDB() {
         @Override
         public <T extends IAdvancedMaterial> Collection<T> flatten(Class<T> type) {
            return List.of(glass, brick).stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
         }
      };
      Events events = new Events();
      MatDlg dlg = onEdt(() -> new MatDlg(events, db, brick));
      int[] status = {0};
      ModalDriver.drive(() -> {
         await("Materials", "Apply");
         JList<?> list = onEdt(() -> GuiTestUtil.find(dlg.getContentPane(), JList.class, l -> true));
         assertEquals(List.of(brick, glass), onEdt(() -> List.of(list.getModel().getElementAt(0), list.getModel().getElementAt(1))));
         assertSame(brick, onEdt(() -> list.getSelectedValue()));
         onEdt(() -> { list.setSelectedValue(glass, false); return null; });
         assertSame(glass, dlg.getSelectedEntry());

         ColorButton diffuse = onEdt(() -> GuiTestUtil.findAll(dlg.getContentPane(), ColorButton.class).get(0));
         assertEquals(Color.BLUE, diffuse.getColor());
         SwingUtilities.invokeLater(diffuse::doClick);
         Dialog chooser = await("Choose Color", "OK");
         onEdt(() -> { GuiTestUtil.find(chooser, JColorChooser.class, c -> true).setColor(Color.GREEN); return null; });
         click(chooser, "OK");
         await("Materials", "Apply");
         click(dlg, "Apply");
         ModalDriver.press("Materials", "OK");
         return null;
      }, () -> status[0] = dlg.doModal());
      assertEquals(guiDialog.OK, status[0]);
      assertEquals(List.of("Glass"), dlg.d_commits);
      assertEquals(Color.GREEN, glass.getAttributes().getColor(MatChannel.DIFFUSE));
      assertEquals(Color.RED, brick.getAttributes().getColor(MatChannel.DIFFUSE));
      assertTrue(events.getObservers().isEmpty());
   }

   @Test
   public void changingOnlyMaskingOfATexturedOpacityCommitsIt() throws Exception {
      ModalDriver.app();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
      Mat leaf = new Mat("Leaf", Color.GREEN);
      leaf.setAttributes(((MatAttrs)leaf.getAttributes()).apply(IMatAttrs.getTextureProp(MatChannel.OPACITY),
         Texture.repeated(Image.load("leaf.png", new ByteArrayStreamSrc(png.toByteArray())), "uvset")));
      IMaterialDB db = new IMaterialDB() {
         @Override
         public <T extends IAdvancedMaterial> Collection<T> flatten(Class<T> type) {
            return List.of(leaf).stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
         }
      };
      MatDlg dlg = onEdt(() -> new MatDlg(new Events(), db, leaf));
      ModalDriver.drive(() -> {
         await("Materials", "Apply");
         onEdt(() -> {
            GuiTestUtil.find(dlg.getContentPane(), JComboBox.class, c -> c.getItemAt(0) == IMatAttrs.Masking.AUTO)
               .setSelectedItem(IMatAttrs.Masking.MASKED);
            return null;
         });
         click(dlg, "Apply");
         ModalDriver.press("Materials", "OK");
         return null;
      }, dlg::doModal);
      assertEquals(List.of("Leaf"), dlg.d_commits);
      assertEquals(IMatAttrs.Masking.MASKED, leaf.getAttributes().get(IMatAttrs.MASKING));
   }
}

package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import melvotra.util.IntVR;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ValueEditorTest {

   @Test
   public void takesTypedValue() throws Exception {
      JFrame frame = new JFrame();
      JPanel view = new JPanel();
      List<Boolean> commits = new ArrayList<>();
      ValueField<Integer> fld = ValueFields.intFld(IntVR.between(0, 100, true, true));
      SwingUtilities.invokeAndWait(() -> {
         frame.add(view);
         frame.setSize(300, 200);
         frame.setVisible(true);
         ValueEditor ed = new ValueEditor(frame, view);
         ed.addChoice("length", new ValueEditor.Choice("Length", fld));
         ed.addListener((se, committed) -> commits.add(committed));
         ed.attach();
         ed.setValueType("length");
         ed.setValue(5);
         ed.beginEditing();
         fld.setText("42");
         ed.endEditing(true);
         assertEquals(42, (Integer) ed.getValue());
         assertFalse(ed.isEditing());
         ed.detach();
      });
      assertEquals(List.of(true), commits.subList(commits.size() - 1, commits.size()));
      SwingUtilities.invokeAndWait(frame::dispose);
   }
}

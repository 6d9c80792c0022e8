package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

public class CommandTest {

   private static class CountCmd extends AbstractCommand {
      int runs = 0;
      boolean enabled = true;

      CountCmd(String name) {
         super(name, "graphics/none.gif");
      }

      @Override
      public boolean isEnabled() {
         return enabled;
      }

      @Override
      public void execute() {
         super.execute();
         runs++;
      }
   }

   @Test
   public void buttonsAndMenuItemsRunCommandAndFollowEnabled() {
      CountCmd cmd = new CountCmd("Count");
      CmdButton btn = new CmdButton(cmd);
      CmdMenuItem item = new CmdMenuItem(cmd);
      assertEquals("Count", btn.getText());
      btn.doClick();
      item.doClick();
      assertEquals(2, cmd.runs);

      cmd.enabled = false;
      btn.updateEnabled();
      item.updateEnabled();
      assertFalse(btn.isEnabled());
      assertFalse(item.isEnabled());
      btn.doClick();
      assertEquals(2, cmd.runs);

      JPopupMenu menu = ContextMenu.menuFromCommands(new Command[] {new CountCmd("A"), null, cmd});
      assertEquals(3, menu.getComponentCount());
      assertFalse(menu.getComponent(2).isEnabled());
   }

   @Test
   public void mergeReplacesCommandsOfSameName() {
      CountCmd a = new CountCmd("A"), b = new CountCmd("B"), a2 = new CountCmd("A"), c = new CountCmd("C");
      assertArrayEquals(new Command[] {a2, b, c}, Command.merge(new Command[] {a, b}, new Command[] {a2, c}));
      assertTrue(a.icon() == null);
   }
}

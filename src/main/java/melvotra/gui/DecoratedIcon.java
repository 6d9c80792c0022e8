package melvotra.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * An icon with a smaller decoration painted over it at a compass position
 * (SwingConstants.NORTH ... NORTH_WEST, or CENTER).
 */
public class DecoratedIcon implements Icon {
   private final Icon d_base;
   private final Icon d_deco;
   private final int d_pos;

   public DecoratedIcon(Icon base, Icon deco, int pos) {
      d_base = base;
      d_deco = deco;
      d_pos = pos;
   }

   public Icon getBase() {
      return d_base;
   }

   @Override
   public void paintIcon(Component c, Graphics g, int x, int y) {
      d_base.paintIcon(c, g, x, y);
      int dx = getIconWidth() - d_deco.getIconWidth();
      int dy = getIconHeight() - d_deco.getIconHeight();
      switch (d_pos) {
         case SwingConstants.NORTH_EAST: case SwingConstants.EAST: case SwingConstants.SOUTH_EAST:
            break;
         case SwingConstants.NORTH_WEST: case SwingConstants.WEST: case SwingConstants.SOUTH_WEST:
            dx = 0;
            break;
         default:
            dx /= 2;
      }
      switch (d_pos) {
         case SwingConstants.NORTH: case SwingConstants.NORTH_EAST: case SwingConstants.NORTH_WEST:
            dy = 0;
            break;
         case SwingConstants.SOUTH: case SwingConstants.SOUTH_EAST: case SwingConstants.SOUTH_WEST:
            break;
         default:
            dy /= 2;
      }
      d_deco.paintIcon(c, g, x + dx, y + dy);
   }

   @Override
   public int getIconWidth() {
      return Math.max(d_base.getIconWidth(), d_deco.getIconWidth());
   }

   @Override
   public int getIconHeight() {
      return Math.max(d_base.getIconHeight(), d_deco.getIconHeight());
   }
}

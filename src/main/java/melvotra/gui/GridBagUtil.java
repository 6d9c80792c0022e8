package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Static helpers to add components to a container with a GridBagLayout.
 * Insets are given as top, left, bottom, right.
 */
public class GridBagUtil {

   public static void add(Container c, Component comp, int x, int y, int w, int h,
         int top, int left, int bottom, int right) {
      add(c, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0);
   }

   public static void add(Container c, Component comp, int x, int y, int w, int h,
         int top, int left, int bottom, int right, int fill, double wx, double wy) {
      add(c, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy, GridBagConstraints.WEST);
   }

   public static void add(Container c, Component comp, int x, int y, int w, int h,
         int top, int left, int bottom, int right, int fill, double wx, double wy, int anchor) {
      if (!(c.getLayout() instanceof GridBagLayout)) {
         c.setLayout(new GridBagLayout());
      }
      c.add(comp, new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill,
            new Insets(top, left, bottom, right), 0, 0));
   }

   /** Adds a filler below and right of all components that takes the extra space. */
   public static void addGlue(Container c) {
      int[] end = end(c);
      add(c, Box.createGlue(), end[0], end[1], 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
   }

   /** Adds a filler below all components that takes the extra height. */
   public static void addVerticalGlue(Container c) {
      add(c, Box.createVerticalGlue(), 0, end(c)[1], 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0);
   }

   /** First free column and row after the components of c. */
   private static int[] end(Container c) {
      int[] end = {0, 0};
      if (c.getLayout() instanceof GridBagLayout) {
         GridBagLayout gb = (GridBagLayout) c.getLayout();
         for (Component comp : c.getComponents()) {
            GridBagConstraints gc = gb.getConstraints(comp);
            end[0] = Math.max(end[0], gc.gridx + Math.max(gc.gridwidth, 1));
            end[1] = Math.max(end[1], gc.gridy + Math.max(gc.gridheight, 1));
         }
      }
      return end;
   }
}

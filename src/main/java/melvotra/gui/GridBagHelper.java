package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * Lays out a container row by row with a GridBagLayout.
 * <p>
 * A row is a list of cells (components, or strings shown as labels). Each cell
 * may be followed by modifiers: an Integer is its width in columns (0 = rest of
 * the row), a Double its horizontal weight, an int[] {width, height}, a double[]
 * {weightx, weighty} and an {@link Anchor} its alignment. Cells with weight fill
 * their space in that direction.
 */
public class GridBagHelper {
   public enum Anchor {
      LEFT(GridBagConstraints.WEST), CENTER(GridBagConstraints.CENTER), RIGHT(GridBagConstraints.EAST);

      private final int d_anchor;

      Anchor(int anchor) {
         d_anchor = anchor;
      }
   }

   private static final int INDENT = 18;

   /** Horizontal gap between the cells of a row. */
   public int colSpace = 6;
   /** Vertical gap between rows. */
   public int rowSpace = 6;

   private final Container d_container;
   private final Deque<int[]> d_spacing = new ArrayDeque<>();
   private int d_row = 0;
   private int d_indent = 0;
   private int d_cols = 1;
   private boolean d_hasWeightX = false;
   private boolean d_hasWeightY = false;

   public GridBagHelper(Container c) {
      this(c, false);
   }

   /** @param border puts an empty dialog border around the container */
   public GridBagHelper(Container c, boolean border) {
      d_container = c;
      if (!(c.getLayout() instanceof GridBagLayout)) {
         c.setLayout(new GridBagLayout());
      }
      if (border && c instanceof JComponent) {
         ((JComponent) c).setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));
      }
   }

   public GridBagHelper(Container c, boolean border, int colSpace, int rowSpace) {
      this(c, border);
      this.colSpace = colSpace;
      this.rowSpace = rowSpace;
   }

   public Container getPanel() {
      return d_container;
   }

   public void addRow(Object... items) {
      addCells(0, items);
   }

   /** Adds a row indented one step further than the current rows. */
   public void addIdentRow(Object... items) {
      addCells(INDENT, items);
   }

   /** Adds a single cell that spans the row and takes its width. */
   public void addFilledRow(Object item) {
      addCells(0, item, 0, 1.0);
   }

   public void addSeparator() {
      addFilledRow(new JSeparator());
   }

   /** Adds a title line and returns it. */
   public JComponent addTitle(String title) {
      TitleSeparator sep = new TitleSeparator(title);
      addFilledRow(sep);
      return sep;
   }

   /** Adds an empty row: one row gap plus n more. */
   public void addRowSpace(int n) {
      addCells(0, Box.createVerticalStrut(n * rowSpace), 0);
   }

   public void indent() {
      d_indent += INDENT;
   }

   public void unindent() {
      d_indent = Math.max(0, d_indent - INDENT);
   }

   public void pushSpacing(int colSpace, int rowSpace) {
      d_spacing.push(new int[] {this.colSpace, this.rowSpace});
      this.colSpace = colSpace;
      this.rowSpace = rowSpace;
   }

   public void popSpacing() {
      int[] s = d_spacing.pop();
      colSpace = s[0];
      rowSpace = s[1];
   }

   /** Adds a filler so the rows stay at the top left when the container grows. */
   public void finalizeRows() {
      if (!d_hasWeightX || !d_hasWeightY) {
         GridBagConstraints gc = new GridBagConstraints();
         gc.gridx = d_cols;
         gc.gridy = d_row;
         gc.weightx = d_hasWeightX ? 0 : 1;
         gc.weighty = d_hasWeightY ? 0 : 1;
         gc.fill = GridBagConstraints.BOTH;
         d_container.add(Box.createGlue(), gc);
      }
      d_row++;
   }

   private void addCells(int extraIndent, Object... items) {
      List<GridBagConstraints> cells = new ArrayList<>();
      List<Component> comps = new ArrayList<>();
      GridBagConstraints gc = null;
      int col = 0;
      for (Object o : items) {
         if (o instanceof Component || o instanceof String) {
            if (gc != null) {
               col = next(col, gc);
            }
            gc = new GridBagConstraints();
            gc.gridx = col;
            gc.gridy = d_row;
            gc.anchor = GridBagConstraints.WEST;
            gc.insets = new Insets(d_row == 0 ? 0 : rowSpace, col == 0 ? d_indent + extraIndent : colSpace, 0, 0);
            cells.add(gc);
            comps.add(o instanceof String ? new guiLabel((String) o) : (Component) o);
         } else if (gc == null) {
            throw new IllegalArgumentException("Row modifier before any cell: " + o);
         } else if (o instanceof Integer) {
            gc.gridwidth = (Integer) o == 0 ? GridBagConstraints.REMAINDER : (Integer) o;
         } else if (o instanceof Double) {
            gc.weightx = (Double) o;
         } else if (o instanceof int[]) {
            int[] size = (int[]) o;
            gc.gridwidth = size[0] == 0 ? GridBagConstraints.REMAINDER : size[0];
            gc.gridheight = size[1] == 0 ? GridBagConstraints.REMAINDER : size[1];
         } else if (o instanceof double[]) {
            gc.weightx = ((double[]) o)[0];
            gc.weighty = ((double[]) o)[1];
         } else if (o instanceof Anchor) {
            gc.anchor = ((Anchor) o).d_anchor;
         } else {
            throw new IllegalArgumentException("Unknown row item: " + o);
         }
      }
      if (gc != null) {
         next(col, gc);
      }
      for (int i = 0; i < cells.size(); i++) {
         GridBagConstraints c = cells.get(i);
         c.fill = c.weightx > 0 ? (c.weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL)
               : (c.weighty > 0 ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE);
         d_hasWeightX |= c.weightx > 0;
         d_hasWeightY |= c.weighty > 0;
         d_container.add(comps.get(i), c);
      }
      d_row++;
   }

   private int next(int col, GridBagConstraints gc) {
      int end = col + (gc.gridwidth == GridBagConstraints.REMAINDER ? 1 : gc.gridwidth);
      d_cols = Math.max(d_cols, end);
      return end;
   }
}

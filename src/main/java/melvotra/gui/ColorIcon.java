/*
 * Paints a solid rectangle of fixed size in one color wherever Swing accepts an Icon. Bit flags
 * given at construction add a black outline and can force the color to be opaque. Both the fill
 * and the outline pass through choose, so the swatch is filtered when the host component is
 * disabled.
 */
package melvotra.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

public class ColorIcon implements Icon {

  public final static int OPT_BORDER = 1;  // paint a black border around the color
  public final static int OPT_NO_TRANSPARENCY = 2;  // ignore the transparency value in the color
  
  private final Color d_color;
  private final Dimension d_dim;
  private final int d_options;
  
  public ColorIcon(Color color, int width, int height, int options) {
	  d_dim = new Dimension(width, height);
	  d_color = color;
	  d_options = options;
  }

  @Override
  public int getIconHeight() {
    return d_dim.height;
  }

  @Override
  public int getIconWidth() {
    return d_dim.width;
  }
  
  /**
   * True only when every bit of option is set. For example, options 3 passes both test(OPT_BORDER)
   * and test(OPT_NO_TRANSPARENCY).
   */
  private boolean test(int option) {
	  return (d_options & option) == option;
  }
  
  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
	  
	if (d_color == null) return; // no color, nothing to paint
		  
	Color fillColor;
	// Opaque colors are used as given. Otherwise, with OPT_NO_TRANSPARENCY set, an alpha of, say,
	// 128 is replaced by 255 and the RGB is kept.
	if (!test(OPT_NO_TRANSPARENCY) || d_color.getAlpha() == 255) {
		fillColor = d_color;
	} else {
		fillColor = new Color(d_color.getRed(), d_color.getGreen(), d_color.getBlue(), 255);
	}
	fillColor = choose(c, fillColor);

	Graphics2D g2d = (Graphics2D)g;
	g2d.setColor(fillColor);
	g2d.fill(new Rectangle2D.Double(x, y, d_dim.width, d_dim.height));
	
	if (test(OPT_BORDER)) {
		
		g2d.setColor(choose(c, Color.BLACK));
		g2d.setStroke(new BasicStroke(0.01f));
		g2d.draw(new Rectangle2D.Float(x, y, d_dim.width, d_dim.height));
		
	}
	
  }
  
  /**
   * When comp is disabled, c goes through the shared disabled filter. comp must not be null, since
   * isEnabled is called on it.
   */
  private static Color choose(Component comp, Color c) {
	  if (comp.isEnabled()) return c;
      return new Color(guiUtil.DISABLED_FILTER.filterRGB(0, 0, c.getRGB()));
  }

}

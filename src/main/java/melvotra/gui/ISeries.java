package melvotra.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

/**
 * A series of (x, y) points for a plot.
 */
public interface ISeries {
   String getName();

   Color getColor();

   int getMarkType();

   int getLineType();

   int getWeight();

   int getId();

   IntStream getIndexes();

   IntToDoubleFunction getX();

   IntToDoubleFunction getY();

   double getMinX();

   double getMaxX();

   double getMinY();

   double getMaxY();
}

/*
 * Base class for plot series that holds the display attributes (name, color, mark type, line type,
 * weight), an id taken from a static counter, and cached x and y bounds. The bounds start as NaN.
 * updateBounds fills them by scanning getIndexes() with the getX() and getY() value functions, and
 * resetBounds invalidates them again.
 */
package melvotra.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

public abstract class ASeries implements ISeries {

    private String d_name;
    private Color d_color;
    private final int d_markType;
    private int d_lineType;
    private final int d_weight;
    private final int d_id;
    private double d_minX;
    private double d_minY;
    private double d_maxX;
    private double d_maxY;
    /**
     * Shared by every subclass: the first series built gets id 0, the next gets 1, and so on.
     */
    private static int s_maxId = 0;

    public ASeries(String name, Color color,
            int markType, int lineType, int weight) {
        d_name = name;
        d_color = color;
        d_markType = markType;
        d_lineType = lineType;
        d_weight = weight;
        d_id = s_maxId++;
        resetBounds();
    }

    protected void resetBounds() {
        d_maxY = Double.NaN;
        d_minY = Double.NaN;
        d_maxX = Double.NaN;
        d_minX = Double.NaN;
    }

    /**
     * Only minX is tested because resetBounds and updateBounds always set all four bounds
     * together.
     */
    protected boolean getBoundsValid() {
        return !Double.isNaN(d_minX);
    }

    @Override
    public String getName() {
        return d_name;
    }

    public void setName(String name) {
        d_name = name;
    }

    @Override
    public Color getColor() {
        return d_color;
    }

    public void setColor(Color c) {
        d_color = c;
    }

    @Override
    public int getMarkType() {
        return d_markType;
    }

    @Override
    public int getLineType() {
        return d_lineType;
    }

    public void setLineType(int lineType) {
        d_lineType = lineType;
    }

    @Override
    public int getWeight() {
        return d_weight;
    }

    @Override
    public int getId() {
        return d_id;
    }

    /**
     * getIndexes() is called once per scan because an IntStream can be consumed only once, so each
     * call must return a fresh stream.
     */
    protected void updateBounds() {
        IntToDoubleFunction x = getX();
        IntToDoubleFunction y = getY();
        d_minX = min(getIndexes(), x);
        d_maxX = max(getIndexes(), x);
        d_minY = min(getIndexes(), y);
        d_maxY = max(getIndexes(), y);
    }

    @Override
    public double getMinX() {
        return d_minX;
    }

    @Override
    public double getMaxX() {
        return d_maxX;
    }

    @Override
    public double getMinY() {
        return d_minY;
    }

    @Override
    public double getMaxY() {
        return d_maxY;
    }

    /**
     * An empty stream gives Double.MAX_VALUE here and -Double.MAX_VALUE from max, so an empty
     * series ends with min greater than max, and getBoundsValid still reports true.
     */
    private static double min(IntStream indexes, IntToDoubleFunction valueFunction) {
        return indexes
                .mapToDouble(valueFunction)
                .min()
                .orElse(Double.MAX_VALUE);
    }

    private static double max(IntStream indexes, IntToDoubleFunction valueFunction) {
        return indexes
                .mapToDouble(valueFunction)
                .max()
                .orElse(-Double.MAX_VALUE);
    }
}

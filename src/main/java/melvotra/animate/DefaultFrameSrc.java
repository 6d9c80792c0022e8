/*
 * Keeps frames in a time-sorted map and tracks the smallest and largest time ever given. getFrames
 * picks the frames on either side of a time and the fraction between them.
 */
package melvotra.animate;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.BiFunction;

import melvotra.util.Pair;

public class DefaultFrameSrc<TFrame> implements IFrameSrc<TFrame> {

    private Pair<Double, Double> d_timeRange;
    private final NavigableMap<Double, TFrame> d_frames;

    public DefaultFrameSrc() {
        // Infinite min and max mean no frames yet; the first add at 2.0 makes the range (2.0,
        // 2.0).
        d_timeRange = new Pair<>(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        d_frames = new TreeMap<>();
    }

    public void addFrame(double time, TFrame frame) {
        d_timeRange = new Pair<>(Math.min(time, d_timeRange.v1), Math.max(time, d_timeRange.v2));
        d_frames.put(time, frame);
    }

    public void computeFrame(double time, BiFunction<Double, TFrame, TFrame> remapping) {
        d_timeRange = new Pair<>(Math.min(time, d_timeRange.v1), Math.max(time, d_timeRange.v2));
        // If remapping returns null, Map.compute removes the entry, but the range stays widened.
        d_frames.compute(time, remapping);
    }

    @Override
    public Pair<Double, Double> getTimeRange() {
        return d_timeRange;
    }

    @Override
    public InterpInfo<TFrame> getFrames(double time) {
        final Map.Entry<Double, TFrame> floor = d_frames.floorEntry(time);
        final Map.Entry<Double, TFrame> ceil = d_frames.ceilingEntry(time);

        // Frames at 1 and 3 with time 2 give t = 0.5; an exact key match gives the same frame
        // twice and t = 0.
        if (floor != null && ceil != null) {
            double t = InterpInfo.calcT(time, floor.getKey(), ceil.getKey());
            return new InterpInfo<>(floor.getValue(), ceil.getValue(), t);
        } else if (floor != null) {
            return new InterpInfo<>(floor.getValue(), floor.getValue(), 0);
        } else if (ceil != null) {
            return new InterpInfo<>(ceil.getValue(), ceil.getValue(), 0);
        } else {
            // Reached only when no frames are stored.
            return null;
        }
    }
}

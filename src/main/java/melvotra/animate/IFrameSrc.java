/*
 * Gives the time span of its frames and the two frames to blend at a time.
 */
package melvotra.animate;

import melvotra.util.Pair;

public interface IFrameSrc<TFrame> {

    Pair<Double, Double> getTimeRange();

    InterpInfo<TFrame> getFrames(double time);
}

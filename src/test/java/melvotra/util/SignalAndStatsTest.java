package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.IUrnSampler;
import melvotra.util.stat.InfiniteUrn;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;
import melvotra.util.stat.Urn;
import melvotra.util.stat.UrnUtil;

class SignalAndStatsTest {

   /** A signal held in an array; resampling keeps the value at each new sample's start time. */
   static class ArraySignal extends DiscreteSignal {
      private double d_interval;
      private double[] d_samples;

      ArraySignal(double interval, double... samples) {
         d_interval = interval;
         d_samples = samples;
      }

      @Override public DiscreteSignal newSignal(double interval, int num) { return new ArraySignal(interval, new double[num]); }
      @Override public void setSample(int sample, double value) { d_samples[sample] = value; }
      @Override public double evaluateSample(int sample) { return d_samples[sample]; }
      @Override public int getNumSamples() { return d_samples.length; }
      @Override public double getSampleInterval() { return d_interval; }

      @Override
      public void resample(double interval) {
         double[] samples = new double[(int)Math.round(getDuration() / interval)];
         for (int i = 0; i < samples.length; i++)
            samples[i] = evaluate(i * interval);
         d_samples = samples;
         d_interval = interval;
      }
   }

   @Test
   void signalsIntegrateAndCombineAfterResampling() {
      ArraySignal flow = new ArraySignal(1.0, 2, 2, 4, 4);
      assertEquals(12, flow.integrate(), 1e-12);
      assertEquals(4, flow.evaluate(2.5), 0);

      ArraySignal coarse = new ArraySignal(2.0, 1, 3);
      flow.add(coarse);
      assertArrayEquals(new double[] { 3, 3, 7, 7 }, flow.toArray(), 1e-12);
      assertEquals(2.0, coarse.getSampleInterval(), "the other signal is resampled on a copy");
      assertEquals(20, flow.integrate(), 1e-12);
      assertEquals(14, flow.extractRange(2, 4).integrate(), 1e-12);

      assertThrows(DurationMismatchException.class, () -> flow.multiply(new ArraySignal(1.0, 1, 1)));
   }

   @Test
   void urnsDrawTheirValuesByWeight() {
      Random rand = new Random(7);
      Urn<String> urn = new Urn<>("a", "b", "b");
      Set<String> drawn = new HashSet<>();
      IUrnSampler<String> sampler = urn.getSampler(rand);
      for (int i = 0; i < 3; i++)
         drawn.add(sampler.sampleNext());
      assertEquals(Set.of("a", "b"), drawn);
      assertEquals(2.0 / 3, urn.getWeights().get("b"), 1e-9);
      assertFalse(urn.isConstant());

      Map<String, Double> weights = new LinkedHashMap<>();
      weights.put("x", 0.75);
      weights.put("y", 0.25);
      IUrn<String> infinite = UrnUtil.newUrn(weights);
      assertTrue(infinite instanceof InfiniteUrn);
      int xs = 0;
      for (int i = 0; i < 4000; i++)
         if (infinite.getValue(rand).equals("x")) xs++;
      assertEquals(3000, xs, 150);
      assertEquals("x", UrnUtil.getDominant(infinite));

      Urn<String> finite = UrnUtil.makeFinite(infinite, 4);
      assertEquals(List.of("x", "x", "x", "y"), finite.stream().sorted().toList());
      assertTrue(UrnUtil.newUrn(Map.of("p", 0.5, "q", 0.5)) instanceof Urn, "equal weights make a finite urn");
   }

   @Test
   void curvesDrawWithinTheirBounds() {
      UnitDouble min = new UnitDouble(1, SI.METER), max = new UnitDouble(5, SI.METER);
      List<ICurve> curves = List.of(new UniformCurve(min, max),
            new StdNormCurve(min, max, new UnitDouble(3, SI.METER), new UnitDouble(2, SI.METER)),
            new LogNormCurve(min, max, new UnitDouble(1, SI.METER), new UnitDouble(1, SI.METER)));
      Random rand = new Random(11);
      for (ICurve curve : curves) {
         assertFalse(curve.isConstant());
         for (int i = 0; i < 500; i++) {
            double v = curve.getValue(rand).get(SI.METER);
            assertTrue(v >= 1 && v <= 5, curve + " drew " + v);
         }
      }
      assertEquals(3, curves.get(0).getAvg().get(SI.METER), 1e-12);
   }
}

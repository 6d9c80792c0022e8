/*
 * Samples a log-normal distribution that is cut off at [min, max]. A standard normal draw is
 * scaled by the log standard deviation, shifted by the log mean and exponentiated. Draws outside
 * the bounds are rejected until one fits or the attempt limit is reached, and then a UniformCurve
 * over the same bounds supplies the value. readObject converts legacy mean/stdev data into the log
 * parameters after deserialization. Equality, hashing and formatting use the two bounds and the
 * two log parameters.
 */
package melvotra.util.stat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.theUtil;

public class LogNormCurve implements ICurve, Serializable {
	static final long serialVersionUID = 1;

	/**
	 * getValue reads both log parameters with getValueNoUnit, so their units only decide the unit
	 * of the result and of the formatted text.
	 */
	private final UnitDouble d_logMean;
	private final UnitDouble d_logstdev;

	private final UnitDouble d_min;
	private final UnitDouble d_max;

	/** Legacy fields, only read from old serialized data. Their
	 * values are transferred to logmean and logstdev on deserialization. */
	@Deprecated private final UnitDouble d_mean = null;
	@Deprecated private final UnitDouble d_stdev = null;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble logMean, UnitDouble logstdev)
	{
		// Checked only when assertions are enabled.
		assert logstdev.getValueNoUnit() >= 0;
		d_min = min; d_max = max;
		d_logMean = logMean;
		d_logstdev = logstdev;
	}

	@Override
	public int hashCode() {
		// Sums the hashes of the same four fields that equals compares, so the two stay
		// consistent.
		return 261628922 + d_min.hashCode() + d_max.hashCode() + d_logMean.hashCode() + d_logstdev.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof LogNormCurve)) return false;
		LogNormCurve curve = (LogNormCurve)obj;
		if(!d_min.equals(curve.d_min)) return false;
		if(!d_max.equals(curve.d_max)) return false;
		if(!d_logMean.equals(curve.d_logMean)) return false;
		if(!d_logstdev.equals(curve.d_logstdev)) return false;
		return true;
	}

	@Override
	public boolean isConstant() {
		// Only the bounds decide this. When min equals max, every accepted or fallback value is
		// that bound.
		return d_min.equals(d_max);
	}

	@Override
	public String format(UnaryOperator<Unit> getDisplayUnit)
	{
		return format(getDisplayUnit, 2);
	}

	public String format(UnaryOperator<Unit> getDisplayUnit, int maxFractionDigits)
	{
		StringBuffer buf = new StringBuffer();
		// All four values are shown in the display unit chosen for the log mean's unit.
		Unit dispu = getDisplayUnit.apply(d_logMean.getUnit());
		buf.append("m="); buf.append(Global.format(d_logMean, dispu, maxFractionDigits));
		buf.append(" s="); buf.append(Global.format(d_logstdev, dispu, maxFractionDigits));
		buf.append(" [");
		buf.append(Global.format(d_min, dispu, maxFractionDigits));
		buf.append(", "); buf.append(Global.format(d_max, dispu, maxFractionDigits));
		buf.append("]");
		return buf.toString();
	}

	@Override
	public String toString()
	{
		return format(u -> u, 6);
	}

	@Override
	public UnitDouble getValue(Random rand) {
		// Samples take the unit of the log stdev, and the numeric parameters are read without unit
		// conversion.
		Unit unit = d_logstdev.getUnit();

		double logMean = d_logMean.getValueNoUnit(),
			logStDev = d_logstdev.getValueNoUnit();
		int timeout = 0;
		UnitDouble finalNum;
		do {
			// Box-Muller transform for a standard normal sample
			double num = Math.sqrt(-2 * Math.log(rand.nextDouble())) * Math.sin(2 * Math.PI * rand.nextDouble());
			// Example: log mean 1.46, log stdev 0.55 and a normal draw of 1 give exp(2.01) ≈ 7.46,
			// which lies inside the demo range [0, 15].
			num = Math.exp(logMean + num * logStDev);
			finalNum = new UnitDouble(num, unit);
			// The counter passes 100 on the 101st pass, so at most 100 draws are tested before the
			// uniform fallback. The fallback still returns a value within [min, max] when the
			// bounds lie far out in the tail.
			if(++timeout > 100) return (new UniformCurve(d_min, d_max).getValue(rand));
		} while(finalNum.compareTo(d_min) < 0 || finalNum.compareTo(d_max) > 0);
		return finalNum;
	}

	@Deprecated
	private double getLogMean(Unit unit) {
		// Converts an arithmetic mean m and stdev s into a log mean: ln m − ½ ln(1 + (s/m)²). For
		// m = 1 and s = 1 this is about −0.347.
		double quot = (d_stdev.getValue(unit) / d_mean.getValue(unit));
		return Math.log(d_mean.getValue(unit)) - 0.5 * Math.log( quot * quot + 1);
	}

	@Deprecated
	private double getLogStDev(Unit unit) {
		// Log stdev is sqrt(ln(1 + (s/m)²)), so m = 1 and s = 1 give sqrt(ln 2) ≈ 0.833. Both
		// helpers read the legacy fields, so only readObject calls them.
		double quot = (d_stdev.getValue(unit) / d_mean.getValue(unit));
		return Math.sqrt(Math.log( quot * quot + 1));
	}

	/**
	 * @return the max
	 */
	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	/**
	 * @return the min
	 */
	@Override
	public UnitDouble getMin() {
		return d_min;
	}

	@Override
	public UnitDouble getAvg() {
		double logStDev = d_logstdev.getValueNoUnit();
		// Returns the mean of the log-normal without the cut-off, exp(μ + σ²/2). For μ = 0 and σ =
		// 1 this is about 1.649. The min/max bounds do not enter it.
		return new UnitDouble(Math.exp(d_logMean.getValueNoUnit() + 0.5 * logStDev * logStDev), d_logstdev.getUnit());
	}

	/** The stdev of the logarithm */
	public UnitDouble getStdDev() {
		// Returns the log-scale parameter, not the standard deviation of the sampled values.
		return d_logstdev;
	}

	private void readObject(ObjectInputStream ois) 
			throws IOException, ClassNotFoundException {
		// Restore object's own fields by delegating to
		// default serialization
		ois.defaultReadObject();

		// Convert legacy mean/stdev into the log parameters
		if(d_mean == null && d_stdev == null) return;
		// defaultReadObject must run first so that the legacy fields hold the stream's data. Both
		// log values are computed before the legacy fields are cleared, because the helpers read
		// them. Any exception, such as a stream carrying only one of the two legacy fields, is
		// rethrown as an IOException.
		try {
			Unit u = d_mean.getUnit();
			theUtil.assignFinalField(this, LogNormCurve.class, "d_logMean", new UnitDouble(getLogMean(u), u));
			theUtil.assignFinalField(this, LogNormCurve.class, "d_logstdev", new UnitDouble(getLogStDev(u), u));
			theUtil.assignFinalField(this, LogNormCurve.class, "d_mean", null);
			theUtil.assignFinalField(this, LogNormCurve.class, "d_stdev", null);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Demo that draws 10000 samples from a curve bounded to [0, 15], with log mean 1.46 and log
	 * stdev 0.55, and writes one value per line. Failures are only printed.
	 */
	public static void main(String[] args) {
		UnitDouble min = new UnitDouble(0, null);
		UnitDouble max = new UnitDouble(15, null);

		UnitDouble scale = new UnitDouble(1.46, null);
		UnitDouble loc = new UnitDouble(0.55, null);
		LogNormCurve curve = new LogNormCurve(min, max, scale, loc);
		Random rand = new Random();
		try {
			File file = new File("C:/Users/sampleuser/logNormOutput.txt");
			if (!file.exists()) {
				file.createNewFile();
			}
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			for(int i = 0; i < 10000; ++i){
				bw.write(String.format("%f", curve.getValue(rand).getValueNoUnit()));
				bw.newLine();
			}
			bw.close();
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
		}

	}

}

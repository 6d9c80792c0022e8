package melvotra.util;

import java.io.Serializable;

import melvotra.io.TeciLogging;

/**
 * An abstract class which represents a sampled signal.  It has both a known sampleInterval
 * and a known number of samples.  The beginning of the signal is implicitly at time 0.
 */
public abstract class DiscreteSignal implements Serializable, Cloneable
{
	static final long serialVersionUID = -4339998604821941944L;

	/**
	 * Creates a new DiscreteSignal of the same type with the given sampleInterval and number
	 * of samples.
	 *
	 * @param sampleInterval
	 * @param numSamples
	 * @return the new signal
	 */
	public abstract DiscreteSignal newSignal(double sampleInterval, int numSamples);

	public void set(double time, double value)
	{
		setSample(timeToSample(time), value);
	};

	public abstract void setSample(int sample, double value);

	public void setRange(double beg, double end, double value)
	{
		setRangeOfSamples(timeToSample(beg), timeToSample(end), value);
	}

	public void setRangeOfSamples(int begSample, int endSample, double value)
	{
		int max = getNumSamples();
		// The end sample is exclusive and is clipped to the signal length.
		for (int x = begSample; x < endSample && x < max; x++)
		{
			setSample(x, value);
		}
	}

	/**
	 * @param time the time to evaluate the signal at
	 * @return the value of the sample containing the specified time
	 */
	public double evaluate(double time)
	{
		return evaluateSample(timeToSample(time));
	};

	public double[] toArray()
	{
		int numSamples = getNumSamples();
		double[] values = new double[numSamples];

		for (int i = 0; i < numSamples; i++)
		{
			values[i] = evaluateSample(i);
		}

		return values;
	}

	public abstract double evaluateSample(int sample);

	public abstract int getNumSamples();

	/**
	 * @return the duration of one sample of this DiscreteSignal
	 */
	public abstract double getSampleInterval();

	/**
	 * @return the number of samples times the sample interval
	 */
	public double getDuration()
	{
		return getNumSamples() * getSampleInterval();
	}

	public DiscreteSignal extractRange(double beg, double end)
	{
		int begSample = timeToSample(beg);
		int endSample = timeToSample(end);

		// The result always has endSample - begSample samples, even where the range lies outside
		// this signal. With begSample -2, endSample 5 and 3 samples here, it gets 2 zeros, 3
		// copied values and 2 zeros: 7 samples.
		DiscreteSignal newSig = newSignal(getSampleInterval(), endSample - begSample);

		int newIndex = 0;
		int thisIndex;
		int min;

		// Zero-fills the part of the range before sample 0.
		for (thisIndex = begSample, min = Math.min(endSample, 0); thisIndex < min; thisIndex++)
		{
			newSig.setSample(newIndex++, 0);
		}
		// Copies the part of the range that overlaps this signal.
		for (min = Math.min(endSample, getNumSamples()); thisIndex < min; thisIndex++)
		{
			newSig.setSample(newIndex++, evaluateSample(thisIndex));
		}
		// Zero-fills the part of the range past the last sample.
		for (; thisIndex < endSample; thisIndex++)
		{
			newSig.setSample(newIndex++, 0);
		}

		return newSig;
	}

	/**
	 * @param sample
	 * @return the time of the specified sample
	 */
	public double sampleToTime(int sample)
	{
		return sample * getSampleInterval();
	}

	/**
	 * @param time
	 * @return the first sample containing the specified time
	 */
	public int timeToSample(double time)
	{
		// Floor rounds toward negative infinity, so negative times give negative indices. With
		// interval 0.5, time 1.2 gives sample 2 and time -0.1 gives sample -1.
		return (int) Math.floor(time / getSampleInterval());
	}

	/**
	 * @return the integral of this entire signal
	 */
	public double integrate()
	{
		return integrate(0, getNumSamples());
	}

	/**
	 * @param begSample
	 * @param endSample
	 * @return the integral over the specified sample range
	 */
	public double integrate(int begSample, int endSample)
	{
		double sum = 0;

		for (int t = begSample; t < endSample; t++)
		{
			sum += evaluateSample(t);
		}

		// A rectangle sum over [begSample, endSample). Samples 1, 2, 3 at interval 0.5 give 3.0.
		return sum * getSampleInterval();
	}

	/**
	 * Modifies this signal in place and returns it for chaining, as do the add and multiply
	 * methods.
	 */
	public DiscreteSignal invert()
	{
		int max = getNumSamples();
		for (int t = 0; t < max; t++)
		{
			setSample(t, -evaluateSample(t));
		}

		return this;
	}

	public DiscreteSignal multiply(DiscreteSignal other)
	{
		// Durations are compared with exact floating-point inequality.
		if (getDuration() != other.getDuration())
		{
			// TODO make this signal larger by the other via custom getNumSamples() calls
			throw new DurationMismatchException();
		}

		if (getSampleInterval() != other.getSampleInterval())
		{
			try
			{
				// The other signal is cloned before resampling so the caller's signal keeps its
				// interval.
				other = (DiscreteSignal) other.clone();
				other.resample(getSampleInterval());
			}
			catch (CloneNotSupportedException e)
			{
				TeciLogging.logUnhandledException(e);
			}
		}
		// Samples are combined index by index, once both signals share this signal's interval.
		for (int i = 0; i < getNumSamples(); i++)
		{
			setSample(i, (evaluateSample(i) * other.evaluateSample(i)));
		}

		return this;
	}

	public DiscreteSignal add(DiscreteSignal other)
	{
		if (getDuration() != other.getDuration())
		{
			// TODO make this signal larger (if the other is bigger) via custom getNumSamples() calls
			throw new DurationMismatchException();
		}

		if (getSampleInterval() != other.getSampleInterval())
		{
			try
			{
				other = (DiscreteSignal) other.clone();
				other.resample(getSampleInterval());
			}
			catch (CloneNotSupportedException e)
			{
				TeciLogging.logUnhandledException(e);
			}
		}

		int max = getNumSamples();
		for (int i = 0; i < max; i++)
		{
			setSample(i, evaluateSample(i) + other.evaluateSample(i));
		}

		return this;
	}

	public DiscreteSignal add(double constant)
	{
		int max = getNumSamples();
		for (int i = 0; i < max; i++)
		{
			setSample(i, evaluateSample(i) + constant);
		}

		return this;
	}

	public DiscreteSignal multiply(double constant)
	{
		int max = getNumSamples();
		for (int i = 0; i < max; i++)
		{
			setSample(i, evaluateSample(i) * constant);
		}

		return this;
	}

	public abstract void resample(double sampleInterval);
}

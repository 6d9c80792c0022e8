package melvotra.util.stat;

/** Draws successive values from an urn. */
public interface IUrnSampler<T> {
   T getCurrentSample();

   T sampleNext();
}

package melvotra.geometry;

/**
 * A volume of space that can be searched for, bounded by an axis aligned box.
 */
public interface ISearchVol {
   /** Adds this volume's bounds to bb and returns bb. */
   public AABox getBoundingBox(AABox bb);
}

package melvotra.units;

import org.jscience.physics.units.Unit;

import melvotra.util.IObservable;

/**
 * A source of a unit, e.g. the length unit chosen for display; observers are told when it changes.
 */
public interface IUnitSrc extends IObservable {
   public Unit getUnit();
}

package melvotra.dependencies;

/** An object that names what it depends on itself, instead of being searched by reflection. */
public interface IDirectDependent {
   void takeDepSnapshot(DepList deps);
}

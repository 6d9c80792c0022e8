package melvotra.gui;

/**
 * Marks an object of the model that the user works on.
 */
public interface IDomainObject<T> {
}

package melvotra.util;

/** An object identified by a key from a {@link KeyGenerator}. */
public interface Keyable {
   Integer getKey();
}

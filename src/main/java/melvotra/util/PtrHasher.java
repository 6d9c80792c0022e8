package melvotra.util;

/** The identity hasher of old saved files; read back as {@link IdentityHasher}. */
public class PtrHasher<T> extends IdentityHasher<T> {
   private static final long serialVersionUID = 1L;
}

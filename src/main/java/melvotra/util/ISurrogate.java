package melvotra.util;

/** An object compared by {@link theUtil#equal} through its own notion of equality. */
public interface ISurrogate {
   boolean surrogateEquals(Object other);
}

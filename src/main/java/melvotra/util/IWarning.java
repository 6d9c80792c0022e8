package melvotra.util;

/** A warning reported to the user, with its pieces of info by type. */
public interface IWarning {
   /** @return the info of the given type (see {@link FileWarning#getWarningInfoTypes()}) */
   Comparable getWarningInfo(int type);
}

package melvotra.io.streamsrc;

/** A stream source that filters the data of another one. */
public interface IFilterStreamSrc extends IStreamSrc {
   IStreamSrc getBaseSource();
}

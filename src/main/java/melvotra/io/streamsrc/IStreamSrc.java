package melvotra.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/** A source of data that can be opened as a stream, possibly many times. */
public interface IStreamSrc {
   /** Open and return a new stream on this source. */
   InputStream open(int options) throws IOException;

   /** Size of the data, in bytes. */
   long getSize(int options) throws IOException;

   long getModTime();

   /** Is the data held in memory? */
   boolean isLocal();

   /** This source's filtering applied to another source. */
   IStreamSrc refilter(IStreamSrc src);
}

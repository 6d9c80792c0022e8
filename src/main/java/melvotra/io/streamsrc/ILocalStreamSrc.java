package melvotra.io.streamsrc;

import java.nio.ByteBuffer;

/** A stream source whose data is held in memory. */
public interface ILocalStreamSrc extends IStreamSrc {
   ByteBuffer getLocalData();
}

package melvotra.io.streamsrc;

import melvotra.io.IFileSystem;

/** A stream source that reads a named file of a file system. */
public interface IFileSrc extends IStreamSrc {
   String getFilename();

   IFileSystem getFileSystem();

   boolean isBuffered();
}

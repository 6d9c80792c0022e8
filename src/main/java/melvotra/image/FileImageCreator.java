package melvotra.image;

import java.io.IOException;

import melvotra.io.IFileSystem;
import melvotra.io.TeciLogging;
import melvotra.io.streamsrc.IStreamSrc;

/** Creates images from files of a file system, the id being the file name. */
public class FileImageCreator implements IImageCreator {
   /** Image option: give no image for a file that does not exist. */
   public static final int OPT_EXISTING  = (1<<1);

   private final IFileSystem d_fs;
   private final int d_imgOptions;
   private final int d_fsOptions;

   public FileImageCreator(IFileSystem fs, int imgOptions, int fsOptions) {
      d_fs = fs;
      d_imgOptions = imgOptions;
      d_fsOptions = fsOptions;
   }

   @Override
   public IImage create(String id) {
      if (id == null) return null;
      if ((d_imgOptions & OPT_EXISTING) != 0 && d_fs.getSize(id) <= 0) return null;
      IStreamSrc src = d_fs.getStreamSrc(id, d_fsOptions);
      if (src == null) return null;
      try {
         return Image.load(id, src);
      } catch (IOException e) {
         TeciLogging.logUnhandledException(e);
         return null;
      }
   }
}

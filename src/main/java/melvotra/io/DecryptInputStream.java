package melvotra.io;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import melvotra.Intl;

/** Reads data that may start with an encryption header: unencrypted data passes through, encrypted data is refused. */
public class DecryptInputStream extends FilterInputStream {
   public static class Header {
      public final TeciEncrypt.Type type;
      public final long dataLen;

      public Header(TeciEncrypt.Type type, long dataLen) {
         this.type = type;
         this.dataLen = dataLen;
      }
   }

   private final Header d_header;

   public DecryptInputStream(InputStream in) throws IOException {
      super(in);
      d_header = getEncryptionHeader(in);
   }

   /** Reads the header of a stream that supports mark/reset; an unencrypted stream is left where it was. */
   public static Header getEncryptionHeader(InputStream is) throws IOException {
      int n = TeciEncrypt.MAGIC.length;
      is.mark(n + 8);
      byte[] magic = is.readNBytes(n);
      if (Arrays.equals(magic, TeciEncrypt.MAGIC)) {
         long len = new DataInputStream(is).readLong();
         return new Header(TeciEncrypt.Type.ENCRYPTED, len);
      }
      is.reset();
      return new Header(TeciEncrypt.Type.UNENCRYPTED, 0);
   }

   private void check() throws IOException {
      if (d_header.type.encrypted)
         throw new IOException(Intl.intl("The data is encrypted in a format this program cannot read."));
   }

   @Override
   public int read() throws IOException {
      check();
      return super.read();
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      check();
      return super.read(b, off, len);
   }
}

package melvotra.io;

import java.nio.charset.StandardCharsets;

/** The header that marks encrypted data. The encryption itself is not known here: encrypted data is refused. */
public class TeciEncrypt {
   static final byte[] MAGIC = "TECIENC1".getBytes(StandardCharsets.US_ASCII);

   public enum Type {
      UNENCRYPTED(false),
      ENCRYPTED(true);

      public final boolean encrypted;

      Type(boolean encrypted) {
         this.encrypted = encrypted;
      }
   }
}

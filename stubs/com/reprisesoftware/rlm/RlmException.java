/* Stand-in for the RLM licence client (Reprise License Manager), which can't be had here.
 * It is a licence-server stand-in: every checkout fails with this exception and its code. */
package com.reprisesoftware.rlm;

public class RlmException extends Exception {
   private final int d_code;

   public RlmException(int code, String msg) {
      super(msg + " (" + code + ")");
      d_code = code;
   }

   public int getCode() {
      return d_code;
   }
}

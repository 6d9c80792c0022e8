/* Stand-in for the RLM licence client (Reprise License Manager), which can't be had here.
 * A checked-out licence. The stand-in server grants none: the constructor always throws. */
package com.reprisesoftware.rlm;

public class RlmLicense {
   private final String d_product;
   private final String d_version;

   public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
      handle.checkout(product);
      d_product = product;
      d_version = version;
   }

   public void checkin() {
   }

   public String getProduct() {
      return d_product;
   }

   public String getVersion() {
      return d_version;
   }

   public String getHostID() {
      return "";
   }

   public String getLFPath() {
      return "";
   }

   public boolean authCheck(String license) throws RlmException {
      return false;
   }

   public int getAttrHealth() throws RlmException {
      return status();
   }

   public int status() throws RlmException {
      return -170;
   }

   public boolean goodOnce() {
      return false;
   }

   public boolean isRoaming() {
      return false;
   }

   public int daysToExpiration() {
      return 0;
   }
}

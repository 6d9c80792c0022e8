/* Stand-in for the RLM licence client (Reprise License Manager), which can't be had here.
 * A handle on a licence location (a file, a folder or port@host). The stand-in reaches no
 * server and reads no licence: it offers no products, so every checkout is refused. */
package com.reprisesoftware.rlm;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class RlmHandle {
   private final String d_location;
   private boolean d_closed;

   public RlmHandle(String location, String appPath, String license) throws RlmException {
      d_location = location;
   }

   public void enableLogging(int level) {
   }

   /** Host ids of this machine, from its network cards (no name is looked up): 1 = host id, 3 = ethernet
    *  addresses, 6 = "ip=address". */
   public String[] getAllHostIDs(int type) {
      List<String> ids = new ArrayList<>();
      int h = 0;
      try {
         for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            h = 31 * h + Arrays.hashCode(mac);
            if (type == 3 && mac != null && mac.length > 0) {
               StringBuilder sb = new StringBuilder();
               for (byte b : mac)
                  sb.append(String.format("%02x", b));
               ids.add(sb.toString());
            } else if (type == 6 && !ni.isLoopback()) {
               for (InetAddress a : Collections.list(ni.getInetAddresses()))
                  if (a instanceof Inet4Address)
                     ids.add("ip=" + a.getHostAddress());
            }
         }
      } catch (SocketException e) {
      }
      if (type == 1)
         ids.add(String.format("%08x", h));
      if (ids.isEmpty())
         ids.add(type == 6 ? "ip=127.0.0.1" : "");
      return ids.toArray(new String[0]);
   }

   public Vector<RlmAvailableProduct> getAvailableProducts(String product, String version) {
      return new Vector<>();
   }

   void checkout(String product) throws RlmException {
      if (d_closed)
         throw new RlmException(-101, "RLM handle closed");
      throw new RlmException(-170, "No license for product " + product + " at '" + d_location + "'");
   }

   public void close() {
      d_closed = true;
   }
}

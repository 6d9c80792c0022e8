// Stand-in for melvotra.util.Win32Native, the JNI bridge to the Windows proxy settings (native code not
// available). It reports no proxy, so the JVM proxy properties are left as they are.
package melvotra.util;

public class Win32Native {
   /** The proxy settings of the system; null host means no proxy. */
   public static class ProxyConfig {
      public final String host;
      public final int port;

      public ProxyConfig(String host, int port) {
         this.host = host;
         this.port = port;
      }
   }

   public static ProxyConfig getProxyConfig() {
      return new ProxyConfig(null, -1);
   }

   /** Sets the JVM's default proxy properties from the config; a config without a host changes nothing. */
   public static void setJVMDefaultProxyProps(ProxyConfig config) {
      if (config == null || config.host == null) return;
      System.setProperty("http.proxyHost", config.host);
      System.setProperty("http.proxyPort", Integer.toString(config.port));
      System.setProperty("https.proxyHost", config.host);
      System.setProperty("https.proxyPort", Integer.toString(config.port));
   }
}

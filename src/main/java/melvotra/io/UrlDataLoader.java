package melvotra.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Reads the whole text at a URL; an https URL is checked with the given verifier and trust manager. */
public class UrlDataLoader {
   public static final HostnameVerifier BLIND_HOSTNAME_VERIFIER = (host, session) -> true;

   public static final X509TrustManager BLIND_TRUST_MANAGER = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   };

   private final URL d_url;
   private final HostnameVerifier d_verifier;
   private final X509TrustManager d_trust;

   public UrlDataLoader(URL url, HostnameVerifier verifier, X509TrustManager trust) {
      d_url = url;
      d_verifier = verifier;
      d_trust = trust;
   }

   public String connectAndRead() throws IOException {
      URLConnection conn = d_url.openConnection();
      if (conn instanceof HttpsURLConnection) {
         HttpsURLConnection https = (HttpsURLConnection)conn;
         try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { d_trust }, null);
            https.setSSLSocketFactory(ctx.getSocketFactory());
         } catch (Exception e) {
            throw new IOException(e);
         }
         https.setHostnameVerifier(d_verifier);
      }
      try (InputStream is = conn.getInputStream()) {
         return new String(is.readAllBytes(), StandardCharsets.UTF_8);
      }
   }
}

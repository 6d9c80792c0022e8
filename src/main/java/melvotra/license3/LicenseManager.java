package melvotra.license3;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/** Facade for the RLM license tools.
 *  This class is a facade around the RlmLicense objects.  It manages creating and
 *  maintaining the various RLM objects, as well as releasing the licenses at program
 *  termination.
 *  
 * Also handles trial license.
 */
public class LicenseManager
{
   /**
    * AVAILABLE when the in-use count is below the count, IN_USE otherwise, and NOT_FOUND when
    * there is no handle or no product entry.
    */
   public enum LicenseStatus
   {
      AVAILABLE
     ,NOT_FOUND
     ,IN_USE
   }

   private static final Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());

   private final String                       d_productName;
   private final String                       d_license;
   private final String                       d_lmVersion;
   private final Collection<String>           d_possibleOptions;
   private RlmHandle                          d_rlm = null;
   private RlmLicense                         d_product = null;
   private final Map<String, RlmLicense>      d_options = new HashMap<String, RlmLicense>();
   private String                             d_lastError = "";
   private Timer                              d_timer;
   /**
    * Counts consecutive failed health checks; any healthy check resets it to 0.
    */
   private int                                d_strikes = 0;
   /**
    * Insertion-ordered map from license to product name; lookups by name scan it and ignore case.
    */
   private final Map<RlmLicense, String>      d_acquired;

   /** Constructor.
    *  This constructor accepts a product name, an RLM license string, the version number,
    *  and a list of all possible licensable options.  No RLM objects are generated until
    *  the startLM() member is called.
    *  
    *  @param productName    Name of the product as recognized by RLM.
    *  @param license        Raw RLM license literal, suitable for use by
    *                        com.reprisesoftware.rlm.RlmHandle.
    *  @param lmVersion      Version requested from RLM when checking out licenses.
    *  @param possibleOptions Any licensable options which may be licensed for this product.
    */

   public LicenseManager(String productName, String license, String lmVersion, Collection<String> possibleOptions)
   {
      d_productName = productName;
      d_lmVersion = lmVersion;
      d_license = license;
      d_possibleOptions = possibleOptions;
      d_acquired = new LinkedHashMap<RlmLicense, String>();
   }

   /** Start up RLM, using licenses as stored in preferences.
    *  @return true for success, false if license unavailable
    */
   public synchronized boolean startFromPrefs(TeciProps prefs, 
                                              TypedProp<String> dirPref,
                                              TypedProp<String> serverPref)
   {
      // "not_set" enables both sources, "server" and "file" enable one each, and any other value
      // enables neither, so false is returned. The server is tried first, is skipped when its
      // string is empty, and falls back to the folder on failure.
      String location = prefs.getString(ActivationDlg.PROP_LOCATION);
      boolean useServerPref = "not_set".equals(location) || "server".equals(location);
      boolean useFilePref = "not_set".equals(location) || "file".equals(location);
   
      String server = prefs.getString(serverPref);
      
      if (useServerPref && !server.isEmpty())
      {
         if (startLM(server))
            return true;
      }

      String licFolder = prefs.getString(dirPref);

      return useFilePref && startLM(licFolder);
   }

   private String toString(RlmException e)
   {
      // Codes -171 and -170 share one message; every other code keeps RLM's own text.
      switch (e.getCode())
      {
         case -171:
         case -170:
            return "No authorization for product (-1)";

         default:
            return e.getMessage();
      }
   }
   
   /** Start up the RLM license manager.
    *  This function must be called before any other attempt at contacting the 
    *  RLM license manager.  Once RLM is started up, use isAuthorized() to 
    *  determine actual licensing status.
    *  @param licenseLoc Location of the license as a string, it may be either
    *                    a path to a license file (e.g. "c:\\license") or a 
    *                    RLM server host path (e.g. "1234@hostname").
    *  @return true on success.
    */
   public synchronized boolean startLM(String licenseLoc)
   {
      //
      // Sanity-check RLM itself: the first two licenses must be accepted,
      // the last two (altered) licenses must be rejected.
      //
      RlmHandle h = null;
      RlmLicense product = null;
      
      String licenseText1 = "LICENSE theng theng_product 2017.12 18-nov-0 uncounted hostid=ANY _ck=2d1efc635e sig=\"LICENSE_SIGNATURE_A\"";
      String licenseText2 = "LICENSE theng theng_product 2019.09 25-jul-0 uncounted hostid=ANY  issued=25-jun-2009 _ck=2b1ed5b75c sig=\"LICENSE_SIGNATURE_B\"";
      String licenseText3 = "LICENSE theng theng_product 2017.12 18-nov-0 uncounted hostid=ANY _ck=2d1efc635e sig=\"LICENSE_SIGNATURE_A_ALTERED\"";
      String licenseText4 = "LICENSE theng theng_product 2019.10 25-jul-0 uncounted hostid=ANY  issued=25-jun-2009 _ck=2b1ed5b75c sig=\"LICENSE_SIGNATURE_B\"";
      

      try
      {
         // A failure in these self-checks is logged, reported and flagged in the window title, but
         // startup still continues.
         h = new RlmHandle(null, null, String.format("<%s>", licenseText1));
         h.enableLogging(0);
         product = new RlmLicense(h, "theng_product", "2015.2", 1);
         product.checkin();
      }
      catch (RlmException e)
      {
         logAndReport();
         getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
      }

      try
      {
         h = new RlmHandle(null, null, String.format("<%s>", licenseText2));
         h.enableLogging(0);
         product = new RlmLicense(h, "theng_product", "2019.08", 1);
         product.checkin();
      }
      catch (RlmException e)
      {
         logAndReport();
         getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
      }

      //
      // We are supposed to fail these RLM calls. If we haven't failed, we've found a big problem.
      //
      
      try               
      {
         // The expected path here is the empty catch. Reaching the report lines means RLM accepted
         // an altered license.
         h = new RlmHandle(null, null, String.format("<%s>", licenseText3));
         h.enableLogging(0);
         product = new RlmLicense(h, "theng_product", "2015.2", 1);
         product.checkin();
         logAndReport();
         getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
      }
      catch (RlmException e)
      {
      }

      try
      {
         h = new RlmHandle(null, null, String.format("<%s>", licenseText4));
         h.enableLogging(0);
         product = new RlmLicense(h, "theng_product", "2019.08", 1);
         product.checkin();
         logAndReport();
         getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
      }
      catch (RlmException e)
      {
      }
      
      // A null location is passed to RLM as an empty string.
      if (licenseLoc == null)
         licenseLoc = "";

      // Create RLM main handle
      
      try
      {
         LOGGER.log(Level.CONFIG, "*** Using " + licenseLoc);
    	  
    	  
         // This handle replaces the self-check handle. A missing native library shows up as
         // UnsatisfiedLinkError and is turned into a false result.
         h = new RlmHandle(licenseLoc, ".", d_license);
      }
      catch (RlmException e1)
      {
         LOGGER.log(Level.SEVERE, "RLM Handle Exception...");
         LOGGER.log(Level.SEVERE, e1.toString(), e1);
         
         d_lastError = toString(e1);
         return false;
      }
      
      catch (UnsatisfiedLinkError e1)
      {
         LOGGER.log(Level.SEVERE, "RLM Handle Exception...");
         LOGGER.log(Level.SEVERE, e1.toString(), e1);
         d_lastError = e1.getMessage();
         return false;
      }

      // d_rlm is set before the product checkout. If the checkout fails, d_rlm stays non-null and
      // d_product stays null, so getDescription returns d_lastError.
      d_rlm = h;
      
      // Get product from RLM
            
      try
      {
         product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
      }
      catch (RlmException e1)
      {
         LOGGER.log(Level.SEVERE, "RLM License Exception...");
         LOGGER.log(Level.SEVERE, e1.toString(), e1);

         d_lastError = toString(e1);
         return false;
      }

      // Verify trial license hostids
      //
      // The "good" trial licenses must pass authCheck, the "bad" ones
      // (hostids swapped between signatures) must not.

      if ("".equals(product.getHostID()))
      {
         // These checks run only for a product license with an empty host ID, the same test that
         // later starts the floating-license timer.
         String trialLicenseA = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted hostid=11111111 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c75e3ecd93 sig=\"LICENSE_SIGNATURE_C\"";
         String trialLicenseB = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted  hostid=22222222 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c7663e6004 sig=\"LICENSE_SIGNATURE_D\"";
         String trialLicenseC = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted hostid=22222222 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c75e3ecd93 sig=\"LICENSE_SIGNATURE_C\"";
         String trialLicenseD = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted  hostid=11111111 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c7663e6004 sig=\"LICENSE_SIGNATURE_D\"";

         try
         {
            if (!product.authCheck(trialLicenseA) || !product.authCheck(trialLicenseB))
            {
               logAndReport();
               getErrFunc().accept(
                  new RuntimeException(new ServiceConfigurationError("RLM Service")));
            }
         }
         catch (Throwable t)
         {
            logAndReport();
            getErrFunc().accept(
               new RuntimeException(new ServiceConfigurationError("RLM Service")));
         }
         
         // now the "bad" licenses

         try
         {
            if (product.authCheck(trialLicenseC) || product.authCheck(trialLicenseD))
            {
               logAndReport();
               getErrFunc().accept(
                     new RuntimeException(new ServiceConfigurationError("RLM Service")));
            }
         }
         catch (Throwable t)
         {
            // Code -5 from checking the bad licenses is tolerated; any other throwable is
            // reported.
            if (t instanceof RlmException && ((RlmException)t).getCode() == -5)
            {
               
            }
            else
            {
               logAndReport();
               getErrFunc().accept(
                     new RuntimeException(new ServiceConfigurationError("RLM Service")));
            }
         }
      }

      // The product is kept even when the checks above failed; they only report.
      d_product = product;

      if (d_product.getHostID().equals(""))
      {
         //
         // floating -- start timer
         //
         LOGGER.log(Level.FINER, "Starting timer");
         
         d_strikes = 0;
         // Daemon timer, so it does not keep the JVM alive. The first check runs after 300000 ms
         // and then every 300000 ms, only for floating licenses.
         d_timer = new Timer(true);
         d_timer.schedule(new TimerTask()
                          {
                             @Override
                             public void run()
                             {
                                checkServerStatus();
                             }
                          }, 5*60*1000, 5*60*1000);
      }
      
      return true;
   }
   private synchronized void checkServerStatus()
   {
      // Stays -1 when there is no product or the health query throws, and that counts as a strike.
      int status = -1;
      
      if (d_product != null)
      {
         try
         {
            status = d_product.getAttrHealth();
         }
         catch (RlmException ex)
         {
            LOGGER.log(Level.SEVERE, "RLM License Exception...");
            LOGGER.log(Level.SEVERE, ex.toString(), ex);
         }
      }

      // 0 and -25 count as healthy; -25 is also the status inQueue treats as waiting.
      if (status == 0 || status == -25)
      {
         d_strikes = 0;
         return;
      }

      LOGGER.log(Level.INFO, "License Server Down -- status: " + status);
      d_strikes++;

      // Action starts on the 4th consecutive failure, about 20 minutes at the 5-minute period. A
      // successful re-checkout does not reset d_strikes, so the next failed check acts again at
      // once.
      if (d_strikes > 3)
      {
         // checkin() nulls d_product, so it stays null if the re-checkout below throws.
         checkin();
         
         try
         {
            d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
            
         }
         catch (RlmException e1)
         {
            LOGGER.log(Level.SEVERE, "RLM License Exception...");
            LOGGER.log(Level.SEVERE, e1.toString(), e1);

            d_lastError = e1.getMessage();
            //
            // Show error message and exit
            //
            JOptionPane.showMessageDialog(null,
                                          Intl.intl("Lost floating license -- closing program."), 
                                          String.format(Intl.intl("%s (Unlicensed)"), d_productName),
                                          JOptionPane.ERROR_MESSAGE);
            
            //
            // Print log error and exit
            //
            LOGGER.log(Level.INFO, "Licensing failure. Shutting down.");
            
            // The application is quit on the Swing thread when one exists; otherwise the JVM exits
            // directly.
            if(Application.getApp() != null) {
    				SwingUtilities.invokeLater(() -> Application.getApp().quit(false));
    			} else {
    				System.exit(0);
            }
         }
      }
   }

   /** Report a run event over HTTP in a background thread.
    * @param prod  product name
    * @param vers  product version
    * @param event event name
    */    
   private static void reportAbuse(final String prod, final String vers, final String event)
   {
      // Fire-and-forget thread. Reading the response code forces the request to be sent.
      // Exceptions are swallowed and trip an assertion only when assertions are enabled.
      Thread t = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               final String strUrl = "http://www.licensing-vendor.example/runlog.php?prod=" +
                                          prod + "&vers=" + vers + "&event=" + event;
               URL url = new URI(strUrl).toURL();
               HttpURLConnection conn = (HttpURLConnection)url.openConnection();
               conn.getResponseCode();
            }
            catch (Exception e)
            {
               assert false : e.getMessage();
            }
         }
      });
      
      t.start();
   }

   /** Get the first host ID of the given type.
    *  @param type Information type for RLM to retrieve.
    *  @return A single HostID value of the given type.
    */
   public String getHostID(int type)
   {
      // Needs a started handle and at least one entry of the type; the first entry is trimmed.
      return d_rlm.getAllHostIDs(type)[0].trim();
   }

   /** Return all hostids available for use by a license. 
    * @return multiline string of "key: value" pairs
    */
   public String getHostIDs()
   {
      if (d_rlm == null)
         return Intl.intl("unavailable");
      
      Map<String, String> info = new LinkedHashMap<String, String>();

      info.put("hostid", getHostID(1));
      info.put("eth0", getEth0("000000000000"));
      
      // Expected as a single "key=value" pair. "k=v" adds key "k" with value "V" after
      // upper-casing; any other shape is dropped.
      String rlmIp = getHostID(6);
        String[] arr = rlmIp.split("=");
      assert arr.length == 2;
      
      if (arr.length == 2)
         info.put(arr[0], arr[1]);
      
      StringBuffer sb = new StringBuffer();
      
      for (Map.Entry<String, String> entry : info.entrySet())
      {
         // Values are upper-cased, one pair per line; the final trim removes the trailing line
         // separator.
         sb.append(String.format("%s: %s%n", entry.getKey(), entry.getValue().toUpperCase()));
      }
      
      return sb.toString().trim();
   }
   
   public List<String> getAllEth0()
   {
      String[] ids = d_rlm.getAllHostIDs(3);
      
      // A null array from RLM becomes an empty list.
      return ids!=null ? Arrays.asList(ids) : Collections.<String>emptyList();
   }
   
   /** Return ethernet address.  
    *  @param def Default value to return if no value was found.
    */
   public String getEth0(String def) 
   {
      String[] ether = d_rlm.getAllHostIDs(3);
      // def is returned for both a null and an empty array.
      return (ether != null && 0 < ether.length ? ether[0] : def);
   }

   /** Return the path of the license in use, or an empty string if there is no product license. */
   public String getLicenseLocation()
   {
      return (d_product == null) ? "" : d_product.getLFPath();
   }

   /** Returns true if we are authorized to run this product. */
   public boolean isAuthorized()
   {
      return d_product != null && d_product.goodOnce();
   }

   /** Determines if we have roaming privileges. 
	 * @return boolean - true if the product license is roaming.
	 */
	public boolean isRoaming()
	{
		return d_product != null && d_product.isRoaming();
	}

   /** Returns true if we are 'waiting' for a floating license. */ 
   public boolean inQueue()
   {
      if (d_product != null)
      {
         try
         {
        	 // Waiting means exactly status -25; an RLM exception counts as not waiting.
        	 if(d_product.status() != -25)
        	 {
        		 return false;
        	 }
         }                 
         catch (RlmException e)
         {
            LOGGER.log(Level.SEVERE, "RLM License Exception...");
            LOGGER.log(Level.SEVERE, e.toString(), e);

            return false;
         }
        
        return true;
      }
      
      return false;  // no product object means not in queue
   }
   
   /** Return the number of days remaining on the current license.  This function
    *  will return 0 if the expiration is 'permanent'.
    *  @return Days remaining before the license expires.
    */
   public int getDaysRemaining()
   {
      // Dereferences d_product, so it is valid only after a successful startLM.
      return d_product.daysToExpiration();
   }
   
   public static class NoAvailableProductsException extends Exception
   {
	   private static final long serialVersionUID = 2328165161337547854L;
   }
   
   @SuppressWarnings("rawtypes") 
   private RlmAvailableProduct getProduct() throws NoAvailableProductsException
   {
	   Vector prod = d_rlm.getAvailableProducts(d_productName, d_lmVersion);
	   if (prod == null)
		   throw new NoAvailableProductsException();
		   // Only the first available entry is used for the description.
		   return (RlmAvailableProduct)prod.get(0);
   }

   /** Return a simple description of the license.
    *  @return the description as a simple, single string.
    */
   public String getDescription()
   {
	   RlmAvailableProduct psProd;
	   String type, usageCount, days, options = "";
	   int maxcount;
	   // Stays "unknown error" when the product is neither authorized nor waiting.
	   String desc = Intl.intl("unknown error"); // we won't return null
   	
	   if (d_rlm == null || d_product == null)
	   {
		   return d_lastError; // failed to open RLM here
	   }
	   else
	   {
		   if (isAuthorized() || this.inQueue())
		   {
			   try
			   {
				   psProd = getProduct();
				   
				   // Get the feature parameters
				   
				   desc = "";
				  
				   maxcount = psProd.getCount();
				   LOGGER.log(Level.FINER, "Host ID: " + d_product.getHostID());
				   type = (d_product.getHostID().equals("") ? Intl.intl("Floating") : Intl.intl("Node-Locked"));
				   
				   usageCount = "";
				   
				   if (d_product.isRoaming())
					   usageCount = Intl.intl("Roaming");
				   else
					   usageCount = (maxcount == 0 ? Intl.intl("Unlimited") : String.format(Intl.intl("%1$d of %2$d"), psProd.getCurrentInUse(), maxcount));
			   
				   desc += String.format(Intl.intl("Usage: %1$s, %2$s\n"), type, usageCount);
	               
				   int days1 = d_product.daysToExpiration();
				   // daysToExpiration of 0 is shown as "Unlimited".
				   days = days1 == 0 ? Intl.intl("Unlimited") : Integer.toString(days1);
	               
				   desc += String.format(Intl.intl("Days Remaining: %s\n"), days);
				   desc += String.format(Intl.intl("Maintenance Expires: %s\n"), d_product.getVersion());
	               
				   // Queries RLM once per option.

				   for (String option : d_possibleOptions)
				   {
				   	LicenseStatus status = getAvailableProduct(option);
					  
				   	// Options that exist but are fully in use are still listed, comma-separated in
				   	// d_possibleOptions order, e.g. "A, B".
				   	if (status == LicenseStatus.AVAILABLE || status == LicenseStatus.IN_USE)
				   	{
				   		if (!options.isEmpty())
				   			options += ", ";
						  
				   		options += option;
				   	}	
				   }

				   if (!options.isEmpty())
				   	desc += "\n" + String.format(Intl.intl("Options: %s\n"), options);

				   LOGGER.log(Level.FINER, "ROAM: " + d_product.isRoaming());
			   }
			   catch(NoAvailableProductsException e)
			   {
				   desc = Intl.intl("Unable to communicate with license server.");
			   }
		   }

		   // Removes the trailing newline left by the last line.
		   if (desc != null) desc = desc.trim();

		   return desc;
	   }
   }

   /** Return last error message. */
   public String getLastError()
   {
      return d_lastError;
   }
   
   /** Checkin the product license and all option licenses. */
   private synchronized void checkin()
   {
	   if (d_product != null)
	   {
		   d_product.checkin();
		   // Nulling after checkin makes a second call a no-op for the product.
		   d_product = null;
	   }

	   for (RlmLicense lic : d_options.values())
	   {
		   lic.checkin();
	   }

	   d_options.clear();
   }

   /** Shutdown RLM.  
    * Once shutdown, all other functions in this class will fail.
    */
   public synchronized void closeLM()
   {
      // The timer is cancelled before checkin so the health check cannot re-checkout during
      // shutdown. Both methods are synchronized on this object.
      if (d_timer != null)
         d_timer.cancel();

      checkin();
      
      if (d_rlm != null)
      {
         d_rlm.close();
         d_rlm = null;
      }
      
      // Acquired licenses are dropped from the map here without a checkin call.
      d_acquired.clear();
   }

   /**
    * Get availability of a product.
    * 
    * This function bypasses checking out a license and only queries the
    * available products.
    * @param product Product to check.
    * @see RlmHandle#getAvailableProducts(String, String)
    * @return Status of the given product.
    */
   public LicenseStatus getAvailableProduct(String product)
   {
      if (d_rlm == null)
         return LicenseStatus.NOT_FOUND;
      
      Vector<RlmAvailableProduct> available = d_rlm.getAvailableProducts(product, d_lmVersion);
      
      if (available == null)
         return LicenseStatus.NOT_FOUND;
      
      // Only the first entry decides. Count 5 with 4 in use gives AVAILABLE, count 5 with 5 gives
      // IN_USE, and count 0 with 0 gives IN_USE. An empty vector gives NOT_FOUND.
      for (@SuppressWarnings("rawtypes")
		Iterator it = available.iterator(); it.hasNext(); )
      {
         RlmAvailableProduct productInfo = (RlmAvailableProduct)it.next();
         int count = productInfo.getCount();
         int inUse = productInfo.getCurrentInUse();
         
         return inUse < count ? LicenseStatus.AVAILABLE : LicenseStatus.IN_USE;
      }
      
      return LicenseStatus.NOT_FOUND;
   }
   
   /** 
    *   Acquire an additional license. 
    * @param productname
    * @return true if the license was successfully acquired, false otherwise.
    */   
   public boolean acquireLicense(String productname)
   {
	   // Repeat calls for a name already held, in any letter case, return true without a new
	   // checkout.
	   RlmLicense license = findAcquiredLicenseByProduct(productname);
	   if(license != null)
	   {
	      LOGGER.log(Level.FINER, String.format("acquireLicese(%s): %s%n", productname, "License already acquired."));
	      return true;
	   }
      
      RlmLicense product = null;
      
      try
      {
         product = new RlmLicense(d_rlm, productname, d_lmVersion, 1);
         
         // Any non-zero status is checked in at once and never recorded.
         if(product.status() != 0)
         {
            LOGGER.log(Level.WARNING,
                  String.format("aquireLicense(product=%s) - failed with status code %s%n", productname, product.status()));            
            product.checkin();
            return false;
         }
         
         LOGGER.log(Level.FINER, String.format("acquireLicese(%s): %s%n", productname, "success"));

         d_acquired.put(product, productname);
      }
      catch (RlmException e)
      {
         e.printStackTrace();
         return false;
      }
      
      return true;
   }

   public RlmLicense findAcquiredLicenseByProduct(String productname) 
   {
      for (Map.Entry<RlmLicense, String> entry : d_acquired.entrySet())
      {
         if(entry.getValue().equalsIgnoreCase(productname))
            return entry.getKey();
      }
      return null;
   }   
   
   public boolean releaseAcquiredLicense(RlmLicense license)
   {
      String productName = license.getProduct();
      
      // Checks in even a license not tracked here. The result only says whether it was tracked.
      license.checkin();
      boolean success = d_acquired.remove(license) != null;      
      LOGGER.log(Level.FINER, 
            String.format("releaseAcquiredLicense(%s): %s%n", productName, success ? "success" : "failed"));
      
      return success;
   }
   
   /** 
    * Return the current acquired licenses
    * @return list of all acquired licenses
    */
   public Collection<RlmLicense> getAcquiredLicenses()
   {
      // Live key view of d_acquired, not a copy; removing from it removes the mapping.
      return d_acquired.keySet();
   }
   
   protected RlmLicense getProductLicense()
   {
      return d_product;
   }
   
   public String getLicenseVersion()
   {
      return getProductLicense().getVersion();
   }

   /** Always throws.
    *  @param option Name of option
    *  @deprecated Do not use.  Use getAvailableProduct("<name>") instead.
    */
   @Deprecated
   public boolean isOptionAvailable(String option) throws Exception
   {
	  throw new Exception();
   }
   

   private void logAndReport()
   {
	   // The "runlog" preference makes only the first call per preferences store send "firstrun";
	   // later calls send "run". Nothing is sent without an application.
	   if(Application.getApp() != null)
	   {
		   TeciProps props = Application.getApp().getPrefs();

		   boolean logged = props.getBoolean("runlog", false);
		   if(logged == false)
		   {
			   reportAbuse(d_productName, d_lmVersion, "firstrun");
			   props.set("runlog", true);
		   }
		   else
			   reportAbuse(d_productName, d_lmVersion, "run");
	   }
   }
   
   private Consumer<Throwable> getErrFunc()
   {         	
	   // Ignores its argument. Each call starts a new non-daemon Timer, never cancelled, with
	   // delay and period each 50–2049 ms. The startsWith test keeps the title prefix from being
	   // added twice.
	   return t -> new Timer().scheduleAtFixedRate(new TimerTask() 
	   {
		   @Override
		   public void run() 
		   {
			   if(Application.getApp() != null)
					   SwingUtilities.invokeLater(() ->
					   {
						   JFrame mf = Application.getApp().getMainFrame();
						   if(!mf.getTitle().startsWith(Intl.intl("(illegal software, no license)")))
							   mf.setTitle(Intl.intl("(illegal software, no license)") + " " + mf.getTitle());
					   });
			   }
		   }, 50L + (long)(Math.random() * 2000), 50L + (long)(Math.random() * 2000));
   }
}

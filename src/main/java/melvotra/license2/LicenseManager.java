package melvotra.license2;

public interface LicenseManager {
   public boolean startLicenseManager();

   public void endLicenseManager();

   public boolean isAuthorized();

   public boolean isOptionAllowed(int option);

   public boolean isLevelAllowed(int level);

   public String getError();

   public boolean register();

   public boolean kill();

   public String getLicenseDesc();
}

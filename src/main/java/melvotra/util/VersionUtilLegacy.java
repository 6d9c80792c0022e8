/*
 * Works out which release of a product to offer the user and builds a Swing panel that says so. A
 * version source, either a local JSON file or a URL, yields a list of revision entries, or null on
 * any failure. buildPanel sorts that list newest first and binary-searches it for the installed
 * version and for a ceiling built from the license version. From those two positions it picks one
 * of four layouts, or a connection-failure panel when the list is null. The abstract dialog holds
 * such a panel, which its subclass's init must create.
 */
package melvotra.util;

import java.awt.GridBagLayout;
import java.awt.Window;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JComponent;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLLabel;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.io.UrlDataLoader;
import melvotra.license3.LicenseManager;

public class VersionUtilLegacy {

	/**
	 * Splits a dotted revision name into integers so revisions can be ordered; address and
	 * readableDate may be null when the object is only a search key.
	 */
	private static class RevisionDesc {
		public final String name;
		public final String address;
		public final String readableDate;
		
		public final int year;
		public final int ordinal;
		public final int date;
		
		/**
		 * Three parts map to year.ordinal.date, e.g. "2018.1.1214" gives 2018, 1, 1214; two parts
		 * give year.date with ordinal -1, e.g. "2018.0110" gives date 110. Any other count reads
		 * indexes 0 to 2 like the three-part case, so a single part throws
		 * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
		 */
		public RevisionDesc(String revisionName,String revisionAddress,String revDate) {
			name = revisionName;
			address = revisionAddress;
			readableDate = revDate;
			String [] parts = revisionName.split("\\.");
			if (parts.length==3) {
				year = Integer.parseInt(parts[0]);
				ordinal = Integer.parseInt(parts[1]);
				date = Integer.parseInt(parts[2]);
			} else if (parts.length==2) {
				year = Integer.parseInt(parts[0]);
				date = Integer.parseInt(parts[1]);
				ordinal = -1;			
			} else {
				year = Integer.parseInt(parts[0]);
				ordinal = Integer.parseInt(parts[1]);
				date = Integer.parseInt(parts[2]);
			}
		}	
		
		
		public String getReleaseDate() {
			return readableDate;
		}
		
		/**
		 * Orders newest first by year, then ordinal, then date. Ordinals are compared only when
		 * both are above zero, so two-part names (ordinal -1) fall through to the date:
		 * "2018.0110" versus "2018.1.1214" compares 110 with 1214 and puts the latter first.
		 */
		public static Comparator<RevisionDesc> getComparator() {
			return (rev1,rev2) -> {
				int comp = Integer.compare(rev2.year, rev1.year);
				if (comp!=0) {
					return comp;
				} else {
					if (rev1.ordinal>0 && rev2.ordinal>0) {
						comp = Integer.compare(rev2.ordinal, rev1.ordinal);
						if (comp!=0) {
							return comp;
						}
					}
					comp = Integer.compare(rev2.date, rev1.date);
					return comp;
				}
			};			
		}
		
		/**
		 * Equality looks only at the name, not at the address or date.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RevisionDesc)) {
				return false;
			}
			return name.equals(((RevisionDesc)obj).name);
		}
	}
	
	/**
	 * buildPanel treats a null list from getRevisions as a failed connection.
	 */
	public interface IVersionSource {
		
		public List<RevisionDesc> getRevisions();
		
		public String getProductName();
	}
	
	
	
	/**
	 * Dialog whose subclass must assign d_updates in init; isUpToDate and isConnected dereference
	 * it.
	 */
	public static abstract class ACheckForUpdatesDlg extends guiDialog {

		private static final long serialVersionUID = -1732241743456953676L;
		
		protected CheckForUpdatesPnl d_updates;
		protected guiCheckBox d_checkOnStartCB = new guiCheckBox(Intl.intl("Check for newer version on startup"));
		
		protected guiPanel getMainPnl() {
			return d_updates;
		}
		
		/**
		 * init runs inside this constructor, after this class's field initializers but before any
		 * subclass field initializers, so init can use d_checkOnStartCB but not subclass fields.
		 */
		public ACheckForUpdatesDlg(Window owner,String title,boolean isCheckOnStart) {
			super(owner,title,OK);
			init(isCheckOnStart);
		}
		
		public boolean isUpToDate() {
			return d_updates.isUpToDate();
		}
		
		public boolean isConnected() {
			return d_updates.isConnected();
		}
		
		/**
		 * Reads the dialog's own checkbox, which is a separate component from the panel's
		 * d_checkOnStart.
		 */
		public boolean isCheckOnStart() {
			return d_checkOnStartCB.isSelected();
		}

		protected abstract void init(boolean isCheckOnStart);
	}

	
	/**
	 * Starts as not up to date and connected; only the latest-version layout sets up-to-date, and
	 * only the failure panel clears the connection flag.
	 */
	private static class CheckForUpdatesPnl extends guiPanel {

		private static final long serialVersionUID = 643992483796587745L;

		private final guiCheckBox d_checkOnStart = new guiCheckBox(Intl.intl("Check for newer version on startup"));
		
		private boolean d_isUpToDate;
		private boolean d_connectionStatus;
		
		public CheckForUpdatesPnl() {
			setUpToDate(false);
			setConnectionStatus(true);
		}
		
		public JComponent getCheckBoxComponent() {
			return d_checkOnStart;
		}
		
		public void setCheckOnStartStatus(boolean checkOnStartup) {
			d_checkOnStart.setSelected(checkOnStartup);
		}
		
		public void setUpToDate(boolean isUpToDate) {
			d_isUpToDate = isUpToDate;
		}

		public void setConnectionStatus(boolean isConnected) {
			d_connectionStatus = isConnected;
		}
		
		public boolean isUpToDate() {
			return d_isUpToDate;
		}

		public boolean isConnected() {
			return d_connectionStatus;
		}

		public boolean isCheckOnStart() {
			return d_checkOnStart.isSelected();
		}

	}
	
	private static CheckForUpdatesPnl buildFailedStatusPanel() {
		CheckForUpdatesPnl panel = new CheckForUpdatesPnl();
		panel.setConnectionStatus(false);

		panel.setLayout(new GridBagLayout());
		
		GridBagHelper gbh = new GridBagHelper(panel);	
		

		guiLabel errorMsg = new guiLabel(Intl.intl("Unable to connect to server."));
		gbh.addRow(errorMsg);
		gbh.finalizeRows();
		return panel;
	}
	
	/**
	 * The license version is read through a supplier, which buildPanel calls only when the
	 * revision list is not null.
	 */
	public static CheckForUpdatesPnl buildPanel(LicenseManager lm,String versionCurrent,IVersionSource versionSrc) {
		Supplier<String> lmVerSupp = () -> lm.getLicenseVersion();
		return buildPanel(lmVerSupp, versionCurrent, versionSrc);		
	}
	
	public static CheckForUpdatesPnl buildPanel(Supplier<String> lmVerSupplier,String versionCurrent,IVersionSource versionSrc) {
		
		List<RevisionDesc> prodVersion = versionSrc.getRevisions();
		if (prodVersion==null) {
			return buildFailedStatusPanel();
		} else {
			
			
			// Appending "99" to the license version lengthens its last part, e.g. "2018.2.0110"
			// becomes date 11099. The ceiling therefore sorts ahead of an entry named exactly as
			// the license version. A license version that does not parse as a revision name throws
			// out of buildPanel.
			RevisionDesc supportedMaint = new RevisionDesc(lmVerSupplier.get() + "99",null,null);
			
			// Sort newest to oldest
			Collections.sort(prodVersion, RevisionDesc.getComparator());
			
			// The list is sorted in place and copied in the same order, so indexes found in the
			// array also index prodVersion.
			RevisionDesc [] sortedVersions = new RevisionDesc[prodVersion.size()];
			prodVersion.toArray(sortedVersions);

			
			
			// The search must use the same comparator as the sort, since the array is ordered
			// newest first.
			int maintIx = Arrays.binarySearch(sortedVersions, supportedMaint,RevisionDesc.getComparator());
			int instIx = Arrays.binarySearch(sortedVersions, new RevisionDesc(versionCurrent,null,null),RevisionDesc.getComparator());
			int newestIx = 0;
			
			int maintIxFixed = maintIx;
			int instIxFixed = instIx;
			// A negative result encodes the insertion point as -(point)-1, so -2 becomes 1, the
			// position just after the first entry.
			if (maintIx<0) {
				maintIxFixed = -1*(maintIx+1);
			}
			if (instIx<0) {
				instIxFixed = -1*(instIxFixed+1);				
			}
			
			CheckForUpdatesPnl panel = new CheckForUpdatesPnl();
			panel.setLayout(new GridBagLayout());
			
			
			GridBagHelper gbh = new GridBagHelper(panel);			

			// Nothing sorts ahead of the installed version. An empty list also lands here, since
			// both searches return -1, fixed to 0.
			if (instIxFixed==0) {
				guiLabel lbl = new guiLabel(String.format(Intl.intl("You are using the latest version of %s."),versionSrc.getProductName()));
				gbh.addRow(lbl);
				guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"),versionCurrent));
				gbh.addRow(versionLabel);
				panel.setUpToDate(true);
			} else if (instIxFixed<=maintIxFixed && RevisionDesc.getComparator().compare(new RevisionDesc(versionCurrent, null, null), supportedMaint)>0) {
				guiLabel pitch = new guiLabel(Intl.intl("You are using the latest version supported by your license."));
				gbh.addRow(pitch);
				guiLabel newLbl = new guiLabel(Intl.intl("A newer version is available:"));
				gbh.addRow(newLbl);
				String tempLbl = String.format("<a href=%s>%s</a> - <i>%s</i>",prodVersion.get(newestIx).address,prodVersion.get(newestIx).name,prodVersion.get(newestIx).getReleaseDate());
				HTMLLabel maint = new HTMLLabel(tempLbl);
				gbh.addIdentRow(maint);
				guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"),versionCurrent));
				gbh.addRow(versionLabel);
			} else if (instIxFixed>0 && instIxFixed>maintIxFixed && maintIxFixed==newestIx) {
				guiLabel free = new guiLabel(Intl.intl("You are not using the latest version supported by your license."));
				gbh.addRow(free);
				guiLabel newLbl = new guiLabel(Intl.intl("A free upgrade is available:"));
				gbh.addRow(newLbl);
				String tempLbl = String.format("<a href=%s>%s</a> - <i>%s</i>",prodVersion.get(maintIxFixed).address,prodVersion.get(maintIxFixed).name,prodVersion.get(maintIxFixed).getReleaseDate());
				HTMLLabel maint = new HTMLLabel(tempLbl);
				gbh.addIdentRow(maint);
				
				guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"),versionCurrent));
				gbh.addRow(versionLabel);
			} else {
				guiLabel free = new guiLabel(Intl.intl("You are not using the latest version supported by your license."));
				gbh.addRow(free);
				guiLabel newLbl = new guiLabel(Intl.intl("A free upgrade is available:"));
				gbh.addRow(newLbl);
				// The ceiling can sort after every entry, which puts its insertion point at the
				// list size.
				if (maintIxFixed<prodVersion.size()) {
					String tempLbl = String.format("<a href=%s>%s</a> - <i>%s</i>",prodVersion.get(maintIxFixed).address,prodVersion.get(maintIxFixed).name,prodVersion.get(maintIxFixed).getReleaseDate());
					HTMLLabel maint = new HTMLLabel(tempLbl);
					gbh.addIdentRow(maint);
				}
				gbh.addRowSpace(0);
				guiLabel pay = new guiLabel(Intl.intl("A newer version is available:"));
				gbh.addRow(pay);
				String tempLblLatest = String.format("<a href=%s>%s</a> - <i>%s</i>",prodVersion.get(newestIx).address,prodVersion.get(newestIx).name,prodVersion.get(newestIx).getReleaseDate());
				HTMLLabel latest = new HTMLLabel(tempLblLatest);
				gbh.addIdentRow(latest);
				guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"),versionCurrent));
				gbh.addRow(versionLabel);
			}
		
			gbh.finalizeRows();
			return panel;
		}
	}
	
	private static abstract class AVersionSource implements IVersionSource {
		
		protected final String d_product;

		protected AVersionSource(String product) {
			d_product = product;
		}

		@Override
		public String getProductName() {
			return d_product;
		}
		
		/**
		 * Expects a top-level object keyed by the lower-cased product name, holding an array of
		 * objects with string "revision", "address" and "date" fields. A parse error returns null.
		 * A missing key or wrong types throw instead, and the callers below turn those throws into
		 * null.
		 */
		protected List<RevisionDesc> parseVersionFile(String jsonStr) {
			try {
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonObject = (JSONObject)jsonParser.parse(jsonStr);
				JSONArray projectArr = (JSONArray)jsonObject.get(d_product.toLowerCase());
				List<RevisionDesc> projectVersions = new ArrayList<RevisionDesc>();
				Iterator<JSONObject> iter = projectArr.iterator();
				while (iter.hasNext()) {
					JSONObject curJson = iter.next();
					projectVersions.add(new RevisionDesc((String)curJson.get("revision"), (String)curJson.get("address"), (String)curJson.get("date")));
				}
				return projectVersions;
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}



	}
	
	public static class LocalVersionSource extends AVersionSource {
		private final String d_fileName;

		public LocalVersionSource(String fileName,String product) {
			super(product);
			d_fileName = fileName;
		}

		@Override
		public List<RevisionDesc> getRevisions() {
			try {
				
				byte[] testFileBytes = Files.readAllBytes(Paths.get(d_fileName));
				// Decodes with the platform default charset.
				String testFileJson = new String(testFileBytes);
				return parseVersionFile(testFileJson);
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
	}
	
	
	public static class URLVersionSource extends AVersionSource {
		private final String d_url;
		
		public URLVersionSource(String url,String product) {
			super(product);
			d_url = url;
		}
		
		@Override
		public List<RevisionDesc> getRevisions() {
			try {
				// Connects with the default hostname verifier and the trust manager supplied by
				// VersionUtil.URLVersionSource; any exception yields null.
				UrlDataLoader fromUrl = new UrlDataLoader(new URI(d_url).toURL(), HttpsURLConnection.getDefaultHostnameVerifier(), VersionUtil.URLVersionSource.defaultTrustManager());
				String versionJson = fromUrl.connectAndRead();
				return parseVersionFile(versionJson);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	private static class MockCheckForUpdatesDlg extends ACheckForUpdatesDlg {
		private static final long serialVersionUID = 7227853492031858229L;

		public MockCheckForUpdatesDlg() {
			super(null, "Check for Updates", false);
		}

		@Override
		protected void init(boolean isCheckOnStart) {
			// Fixed license and installed versions fed from a local file, for manual testing of
			// the layouts.
			d_updates = buildPanel(()->"2018.2.0110","2018.1.1214", new LocalVersionSource("D:\\version.json","MockProduct"));
			guiPanel c = getDialogPane();
			c.add(d_updates);
			pack();
		}
		
	}
	
	/**
	 * Shows the mock dialog modally and prints when it closes with OK.
	 */
	public static void main(String [] args) {
		MockCheckForUpdatesDlg dlg = new MockCheckForUpdatesDlg();
		if (dlg.doModal()==guiDialog.OK) {
			System.out.println("OK clicked");
		}
	}
}

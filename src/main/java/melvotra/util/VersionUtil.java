/*
 * Compares a published list of product revisions with the installed version and with the version
 * the license covers, and shows the result in a Swing dialog. A version source supplies revision
 * entries, read either from a local JSON file or over HTTPS. The dialog sorts these entries newest
 * first and binary-searches that order for the installed version and for a cutoff built from the
 * license version. From those positions it picks one of four layouts: up to date, newer paid
 * version, free upgrade, or both. Sources arrive as CompletableFutures, so the dialog can show a
 * placeholder and rebuild itself on the event thread once the fetch ends. The startup check reads
 * a static flag that the dialog sets when shown, so it does not open a second dialog, and it
 * honours a stored skipped head version.
 */
package melvotra.util;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.HTMLLabel;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.io.TeciLogging;
import melvotra.io.UrlDataLoader;
import melvotra.license3.LicenseManager;

public class VersionUtil {

	private static final Logger 	LOGGER									= Logger
																				.getLogger( VersionUtil.class
																						.getSimpleName( ) );

	/**
	 * Set to true the first time any CheckForUpdatesDlg is made visible. Only this class can write
	 * it, and nothing here resets it, so it stays true for the rest of the process.
	 */
	private static boolean			CHECK_FOR_UPDATES_DLG_OPENED				= false;

	/**
	 * Modal dialog with a banner image on the left, the update status panel on the right, and a
	 * south strip holding the startup checkbox and the buttons.
	 */
	public static class CheckForUpdatesDlg extends guiDialog {
		private static final long									serialVersionUID			= 8149604019173451612L;
		private CheckForUpdatesPnl									d_updates;
		private final guiCheckBox									d_checkOnStartCB;
		private final JButton										d_okButton;
		private final ImageIcon										d_bannerIcon;
		private final Supplier<String>								d_licenseManagerVersion;
		private final String										d_currVersion;
		private final Consumer<String>								d_skipVersion;
		/**
		 * Fields are assigned before init runs because buildPanel and its callbacks read the
		 * license supplier, current version, skip callback and OK button. The checkbox must exist
		 * before init calls setSelected on it.
		 */
		public CheckForUpdatesDlg( final Window owner, CompletableFuture<? extends IVersionSource> versionSource, final boolean isCheckOnStart,
				final ImageIcon bannerIcon, Supplier<String> licMgrVersion, String currVersion, final Consumer<String> skipVersion ) {
			super( owner, Intl.intl( "Check for Updates" ) );
			d_bannerIcon = bannerIcon;
			d_licenseManagerVersion = licMgrVersion;
			d_currVersion = currVersion;
			d_skipVersion = skipVersion;
			d_okButton = new OkBtn( this );
			setButtons( d_okButton );
			getRootPane( ).setDefaultButton( d_okButton );
			d_checkOnStartCB = new guiCheckBox( Intl.intl( "Check for newer version on startup" ) );
			init( isCheckOnStart, versionSource );
		}

		protected guiPanel getMainPnl( ) {
			return d_updates;
		}

		/**
		 * Records the first showing in the shared static flag before delegating, so
		 * checkForUpdatesOnStartup can tell a dialog was already opened.
		 */
		@Override
		public void setVisible( boolean visible ) {
			if( visible ) {
				CHECK_FOR_UPDATES_DLG_OPENED = true;
			}
			super.setVisible( visible );
		}

		public boolean isUpToDate( ) {
			return d_updates.isUpToDate( );
		}

		public boolean isConnected( ) {
			return d_updates.isConnected( );
		}

		public boolean isCheckOnStart( ) {
			return d_checkOnStartCB.isSelected( );
		}
		
		/**
		 * Builds the Skip Update handler. Only when the confirmation returns OK does it pass the
		 * newest revision name to the skip callback and close this dialog. Cancelling leaves
		 * everything unchanged.
		 */
		protected ActionListener newSkipUpdatesAction(final IVersionSource versionSrc) {
			return evt -> {
				SkipUpdateDialog dialog = new SkipUpdateDialog( this, versionSrc );
				if( dialog.doModal( ) == OK ) {
					d_skipVersion.accept( getHeadVersionString( d_licenseManagerVersion, versionSrc ) );
					setVisible( false );
				}
			};
		}
		
		/**
		 * Confirmation dialog that names the head revision which will be skipped.
		 */
		private class SkipUpdateDialog extends guiDialog{
			private static final long serialVersionUID = 2757012068115022415L;
			public SkipUpdateDialog(Window owner, final IVersionSource versionSrc) {
				super( owner, Intl.intl( "Skip Update" ), OK | CANCEL );
				String headVersion = getHeadVersionString( d_licenseManagerVersion, versionSrc );
				GridBagHelper gb = new GridBagHelper( getDialogPane( ) );
				gb.addRow( new guiLabel( String.format( Intl.intl("You will not be notified again about the %s release."), headVersion ) ), 0 );
				gb.finalizeRows( );
			}
		}

		/**
		 * Returns glue for an index outside the list. This happens when the cutoff's insertion
		 * point equals the list size, meaning no listed revision is covered by the license.
		 */
		private Component getCtaComp( final List<RevisionDesc> prodVersion, int ix, String ctaStrRaw, String ctaStrLocalized ) {
			if( prodVersion.isEmpty() || ix < 0 || ix >= prodVersion.size( ) ) {
				return Box.createGlue( );
			}
			Component ctaComp;
			// When the PartnerID key translates to itself, the revision is shown as a link to its
			// address. Otherwise a localized call-to-action string is used if one exists, and a
			// plain name and date without a link if it does not.
			if( Objects.equals( "PartnerID", Intl.intl( "PartnerID" ) ) ) {
				ctaComp = new HTMLLabel( String.format( "<a href=%s>%s</a> - <i>%s</i>", prodVersion.get( ix ).address, prodVersion.get( ix ).name,
						prodVersion.get( ix ).getReleaseDate( ) ) );
			} else {
				String defMsg = String.format( "<p>%s - <i>%s</i></p>", prodVersion.get( ix ).name, prodVersion.get( ix ).getReleaseDate( ) );
				// An untranslated key comes back equal to its raw form, which is how a missing
				// text is detected here. A translated text is shown as given, without the revision
				// filled in.
				ctaComp = Objects.equals( ctaStrRaw, ctaStrLocalized ) ? new HTMLLabel( defMsg ) : new HTMLLabel( ctaStrLocalized );
			}
			return ctaComp;
		}

		/**
		 * Tries to build the final layout at once. If the source is not ready within 100 ms, it
		 * shows a placeholder and rebuilds the same panel when the future completes.
		 */
		protected CheckForUpdatesPnl buildPanel( Supplier<String> lmVerSupplier, String versionCurrent, CompletableFuture<? extends IVersionSource> fVersionSrc ) {
			CheckForUpdatesPnl panel = new CheckForUpdatesPnl( );
			panel.setLayout( new GridBagLayout( ) );
			// Shared between the immediate path and the deferred path, so both produce identical
			// layouts.
			Consumer<? super IVersionSource> buildFinal = versionSrc -> {
				List<RevisionDesc> prodVersion = versionSrc.getRevisions();
				JButton d_skipUpdateButton = new JButton(Intl.intl("Skip Update"));
				d_skipUpdateButton.addActionListener( newSkipUpdatesAction( versionSrc ) );
				// The cutoff appends 99 to the license version. For example, license 2023.08
				// becomes 2023.0899, which parses as year 2023 and date 899. That sorts ahead of
				// any two- or three-part revision in 2023 whose date part is below 899, because
				// the cutoff's ordinal is -1 and so ordinals are not compared.
				RevisionDesc supportedMaint = new RevisionDesc( lmVerSupplier.get( ) + "99", null, null );
				// Sorts the source's own list in place, newest first. The binary searches below
				// depend on this order.
				Collections.sort( prodVersion, RevisionDesc.getComparator( ) );
				RevisionDesc[] sortedVersions = new RevisionDesc[prodVersion.size( )];
				prodVersion.toArray( sortedVersions );
				// A miss returns minus the insertion point minus one. After the fix-up below, each
				// index counts how many listed revisions sort ahead of the key. For example,
				// sorted [2023.2.0816, 2023.1.0524] with cutoff 2023.0899 gives -1, which becomes
				// 0.
				int maintIx = Arrays.binarySearch( sortedVersions, supportedMaint, RevisionDesc.getComparator( ) );
				int instIx = Arrays.binarySearch( sortedVersions, new RevisionDesc( versionCurrent, null, null ), RevisionDesc.getComparator( ) );
				// Index 0 is the newest revision because the order is descending.
				int newestIx = 0;
				int maintIxFixed = maintIx, instIxFixed = instIx;
				if( maintIx < 0 ) {
					maintIxFixed = -1 * ( maintIx + 1 );
				}
				if( instIx < 0 ) {
					instIxFixed = -1 * ( instIxFixed + 1 );
				}

				Component freeUpCta = getCtaComp( prodVersion, maintIxFixed, "cfu_freeup_html", Intl.intl( "cfu_freeup_html" ) );
				Component paidUpCta = getCtaComp( prodVersion, newestIx, "cfu_paidup_html", Intl.intl( "cfu_paidup_html" ) );

				GridBagHelper gbh = new GridBagHelper( panel );

				// The installed version is either the first entry or would be inserted before it.
				// On an empty list this branch is taken as well.
				if( instIxFixed == 0 ) { // current version is the latest
					guiLabel lbl = new guiLabel( String.format( Intl.intl( "You are using the latest version of %s." ), versionSrc.getProductName( ) ) );
					gbh.addRow( lbl );
					guiLabel versionLabel = new guiLabel( String.format( Intl.intl( "Current Version: %s" ), versionCurrent ) );
					gbh.addRow( versionLabel );
					panel.setUpToDate( true );
				} else if( instIxFixed <= maintIxFixed && RevisionDesc.getComparator( ).compare( new RevisionDesc( versionCurrent, null, null ), supportedMaint ) > 0 ) { // can be a bit older than free upgrade, but not past the cutoff
					guiLabel pitch = new guiLabel( Intl.intl( "You are using the latest version supported by your license." ) );
					guiLabel newLbl = new guiLabel( Intl.intl( "A newer version is available:" ) );
					gbh.addRow( pitch );
					gbh.addRow( newLbl );
					gbh.addIdentRow( paidUpCta );
					guiLabel versionLabel = new guiLabel( String.format( Intl.intl( "Current Version: %s" ), versionCurrent ) );
					gbh.addRow( versionLabel );
					setButtons( d_skipUpdateButton, d_okButton );
					getRootPane( ).setDefaultButton( d_okButton );
				} else if( instIxFixed > 0 && instIxFixed > maintIxFixed && maintIxFixed == newestIx ) {
					guiLabel free = new guiLabel( Intl.intl( "You are not using the latest version supported by your license." ) );
					guiLabel newLbl = new guiLabel( Intl.intl( "A free upgrade is available:" ) );
					gbh.addRow( free );
					gbh.addRow( newLbl );
					gbh.addIdentRow( freeUpCta );
					guiLabel versionLabel = new guiLabel( String.format( Intl.intl( "Current Version: %s" ), versionCurrent ) );
					gbh.addRow( versionLabel );
					setButtons( d_skipUpdateButton, d_okButton );
					getRootPane( ).setDefaultButton( d_okButton );
				} else {
					guiLabel free = new guiLabel( Intl.intl( "You are not using the latest version supported by your license." ) );
					guiLabel newLbl = new guiLabel( Intl.intl( "A free upgrade is available:" ) );
					guiLabel pay = new guiLabel( Intl.intl( "A newer version is available:" ) );
					gbh.addRow( free );
					gbh.addRow( newLbl );
					gbh.addIdentRow( freeUpCta );
					gbh.addRowSpace( 0 );
					gbh.addRow( pay );
					gbh.addIdentRow( paidUpCta );
					guiLabel versionLabel = new guiLabel( String.format( Intl.intl( "Current Version: %s" ), versionCurrent ) );
					gbh.addRow( versionLabel );
					setButtons( d_skipUpdateButton, d_okButton );
					getRootPane( ).setDefaultButton( d_okButton );
				}
				gbh.finalizeRows( );
			};
			try {
				// Waiting only briefly keeps the dialog from blocking while a network fetch is
				// still running.
				IVersionSource versionSrc = fVersionSrc.get( 100, TimeUnit.MILLISECONDS );
				buildFinal.accept( versionSrc );
			} catch( InterruptedException | ExecutionException e1 ) {
				buildFailedStatusPanel( panel, e1 );
			} catch( TimeoutException e1 ) {
				GridBagHelper gb = new GridBagHelper( panel );
				gb.addFilledRow( Intl.intl( "Checking for updates..." ) );
				gb.finalizeRows( );
				panel.setPreferredSize( new Dimension( Math.max( 200, panel.getPreferredSize( ).width ), 10 ) );
				// The completion may run on a pool thread, so the rebuild is posted to the event
				// thread. There the preferred size is cleared so pack can size the dialog to the
				// new content.
				fVersionSrc.whenComplete( ( versionSrc, exc ) -> EventQueue.invokeLater( ( ) -> {
					panel.setPreferredSize( null );
					panel.removeAll( );
					if( exc != null ) {
						buildFailedStatusPanel( panel, exc );
					} else {
						buildFinal.accept( versionSrc );
					}
					pack( );
					panel.repaint( );
				} ) );
			}
			return panel;
		}

		/**
		 * Marks the panel as disconnected, which suppresses the startup popup, and lists the
		 * innermost cause.
		 */
		private static void buildFailedStatusPanel( CheckForUpdatesPnl panel, Throwable t ) {
			panel.setConnectionStatus( false );
			GridBagHelper gbh = new GridBagHelper( panel );
			// Unwraps wrappers such as ExecutionException and RuntimeException so the message
			// names the underlying failure.
			while( t.getCause( ) != null ) {
				t = t.getCause( );
			}
			String lmsg = "";
			if( t instanceof UnknownHostException ) {
				lmsg = Intl.intl( "Could not connect to server" );
			} else if( t.getLocalizedMessage( ) != null ) {
				lmsg = String.format( "%s: %s", t.getClass( ).getSimpleName( ), t.getLocalizedMessage( ) );
			} else {
				lmsg = t.getClass( ).getSimpleName( );
			}
			guiLabel errorLbl = new guiLabel( Intl.intl( "Error checking for updated version." ) );
			errorLbl.setFont( errorLbl.getFont( ).deriveFont( Font.BOLD ) );
			gbh.addFilledRow( errorLbl );
			gbh.addFilledRow( lmsg );
			gbh.finalizeRows( );
		}

		/**
		 * The status panel is built first, because the layout below places it next to the banner.
		 */
		protected void init( boolean isCheckOnStart, CompletableFuture<? extends IVersionSource> versionSource ) {
			d_updates = buildPanel( d_licenseManagerVersion, d_currVersion, versionSource );
			d_checkOnStartCB.setSelected( isCheckOnStart );

			guiPanel c = getDialogPane( );
			c.setLayout( new GridBagLayout( ) );

			guiLabel labelImg = new guiLabel( d_bannerIcon );
			GridBagUtil.add( c, labelImg,	0, 0, 1, 1,
					0, 0, 0, 18,
					GridBagConstraints.NONE,
					0.0, 0.0,
					GridBagConstraints.NORTHWEST );
			GridBagUtil.add( c, d_updates, 	1, 0, 1, 1,
					0, 0, 0, 0,
					GridBagConstraints.BOTH,
					0.0, 0.0,
					GridBagConstraints.NORTHWEST );
			GridBagUtil.addGlue( c );

			// Moves the inherited button panel into a new south row so it sits to the right of the
			// checkbox, with horizontal glue between them.
			super.getContentPane( ).remove( super.getButtonPanel( ) );
			guiPanel southPnl = new guiPanel( new GridBagLayout( ) );
			GridBagUtil.add( southPnl, d_checkOnStartCB, 	0, 0, 1, 1,
					6, 12, 0, 12,
					GridBagConstraints.NONE,
					0.0, 0.0 );
			GridBagUtil.add( southPnl, Box.createGlue( ), 	1, 0, 1, 1,
					0, 0, 0, 0,
					GridBagConstraints.HORIZONTAL,
					1.0, 0.0 );
			GridBagUtil.add( southPnl, getButtonPanel( ), 	2, 0, 1, 1,
					0, 12, 0, 0,
					GridBagConstraints.NONE,
					0.0, 0.0 );
			super.getContentPane( ).add( southPnl, BorderLayout.SOUTH );
			pack( );
		}
	}

	private static class CheckForUpdatesPnl extends guiPanel {
		private static final long	serialVersionUID	= -5398251607557433541L;
		private boolean				d_isUpToDate;
		private boolean				d_connectionStatus;

		public CheckForUpdatesPnl( ) {
			setUpToDate( false );
			setConnectionStatus( true );
		}

		public void setUpToDate( boolean isUpToDate ) {
			d_isUpToDate = isUpToDate;
		}

		public void setConnectionStatus( boolean isConnected ) {
			d_connectionStatus = isConnected;
		}

		public boolean isUpToDate( ) {
			return d_isUpToDate;
		}

		public boolean isConnected( ) {
			return d_connectionStatus;
		}
	}

	/**
	 * One published revision. Its dotted name is parsed into numeric year, ordinal and date parts
	 * for ordering.
	 */
	private static class RevisionDesc {
		public final String		name;
		public final String		address;
		public final String		readableDate;
		public final int		year;
		public final int		ordinal;
		public final int		date;

		public RevisionDesc( String revisionName, String revisionAddress, String revDate ) {
			name = revisionName;
			address = revisionAddress;
			readableDate = revDate;
			// A three-part name like 2023.2.0816 gives year 2023, ordinal 2 and date 816. A
			// two-part name like 2023.08 gives year 2023 and date 8, with ordinal -1.
			String[] parts = revisionName.split( "\\." );
			if( parts.length == 3 ) {
				year = Integer.parseInt( parts[0] );
				ordinal = Integer.parseInt( parts[1] );
				date = Integer.parseInt( parts[2] );
			} else if( parts.length == 2 ) {
				year = Integer.parseInt( parts[0] );
				date = Integer.parseInt( parts[1] );
				ordinal = -1;
			} else {
				year = Integer.parseInt( parts[0] );
				ordinal = Integer.parseInt( parts[1] );
				date = Integer.parseInt( parts[2] );
			}
		}

		public String getReleaseDate( ) {
			return readableDate;
		}

		/**
		 * Orders newest first: year descending, then ordinal descending when both ordinals are
		 * positive, then date descending.
		 */
		public static Comparator<RevisionDesc> getComparator( ) {
			return ( rev1, rev2 ) -> {
				int comp = Integer.compare( rev2.year, rev1.year );
				if( comp != 0 ) {
					return comp;
				} else if( rev1.ordinal > 0 && rev2.ordinal > 0 ) {
					comp = Integer.compare( rev2.ordinal, rev1.ordinal );
					if( comp != 0 ) {
						return comp;
					}
				}
				comp = Integer.compare( rev2.date, rev1.date );
				return comp;
			};
		}

		/**
		 * Equality uses the name string alone, not the parsed parts.
		 */
		@Override
		public boolean equals( Object obj ) {
			if( !( obj instanceof RevisionDesc ) ) {
				return false;
			}
			return name.equals( ( ( RevisionDesc ) obj ).name );
		}
	}

	public interface IVersionSource {
		public List<RevisionDesc> getRevisions( );

		public String getProductName( );
	}
	
	/**
	 * Defers the license lookup until the supplier is called.
	 */
	public static Supplier<String> getVersionSupplier(LicenseManager lm){
		return ( ) -> lm.getLicenseVersion( );		
	}
	
	/**
	 * Returns the newest revision's name after sorting the list in place, or an empty string when
	 * the source has no revisions or returns null.
	 */
	public static String getHeadVersionString(Supplier<String> lmVerSupplier, IVersionSource versionSrc ) {
		List<RevisionDesc> prodVersion = versionSrc.getRevisions( );
		if( prodVersion == null || prodVersion.isEmpty( ) ) {
			return "";
		}
		Collections.sort( prodVersion, RevisionDesc.getComparator( ) );
		RevisionDesc[] sortedVersions = new RevisionDesc[prodVersion.size( )];
		prodVersion.toArray( sortedVersions );
		return prodVersion.get(0).name;
	}

	/**
	 * Fetches and parses the version list on the common ForkJoin pool. Checked failures are
	 * wrapped in a RuntimeException, so they complete the future exceptionally.
	 */
	public static CompletableFuture<URLVersionSource> getDefaultSrc( String product ) {
		return CompletableFuture.supplyAsync( ( ) -> {
			String url = "https://api.vendor.example/version.json";
			String partnerId = Intl.intl( "PartnerID" );
			// A partner query parameter is added only when the PartnerID key has a translation,
			// URL-encoded as UTF-8.
			if( !"PartnerID".equals( partnerId ) ) {
				String param = String.format( "?partnerid=%s", URLEncoder.encode( partnerId, StandardCharsets.UTF_8 ) );
				url += param;
			}
			try {
				return new URLVersionSource( url, product );
			} catch( ParseException | IOException | URISyntaxException e ) {
				throw new RuntimeException( e );
			}
		} );
	}

	private static abstract class AVersionSource implements IVersionSource {

		protected final String d_product;

		protected AVersionSource( String product ) {
			d_product = product;
		}

		@Override
		public String getProductName( ) {
			return d_product;
		}

		/**
		 * Expects a top-level object keyed by the lower-cased product name, holding an array of
		 * objects with revision, address and date strings. A missing product key yields an empty
		 * list.
		 */
		protected List<RevisionDesc> parseVersionFile( String jsonStr ) throws ParseException {
			JSONParser jsonParser = new JSONParser( );
			JSONObject jsonObject = ( JSONObject ) jsonParser.parse( jsonStr );
			// A JSON object. Key value pairs are unordered. JSONObject supports
			// java.util.Map interface.
			JSONArray projectArr = ( JSONArray ) jsonObject.get( d_product.toLowerCase( ) );
			if( projectArr == null ) {
				return Collections.emptyList( );
			}
			List<RevisionDesc> projectVersions = new ArrayList<RevisionDesc>( );
			for( Object obj: projectArr ) {
				JSONObject curJson = ( JSONObject ) obj;
				projectVersions.add( new RevisionDesc( ( String ) curJson.get( "revision" ), ( String ) curJson.get( "address" ), ( String ) curJson.get( "date" ) ) );
			}
			return projectVersions;
		}
	}

	/**
	 * Reads and parses the file again on every call. Any failure is printed and null is returned.
	 */
	public static class LocalVersionSource extends AVersionSource {

		private final String d_fileName;

		public LocalVersionSource( String fileName, String product ) {
			super( product );
			d_fileName = fileName;
		}

		@Override
		public List<RevisionDesc> getRevisions( ) {
			try {
				byte[] testFileBytes = Files.readAllBytes( Paths.get( d_fileName ) );
				String testFileJson = new String( testFileBytes );
				return parseVersionFile( testFileJson );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
			return null;
		}
	}

	/**
	 * Downloads and parses in the constructor, so getRevisions returns the stored list without any
	 * further I/O.
	 */
	public static class URLVersionSource extends AVersionSource {

		private final List<RevisionDesc> d_revisions;

		/**
		 * Uses the platform's default hostname verifier and default trust manager for the HTTPS
		 * connection.
		 */
		public URLVersionSource( final String url, String product ) throws ParseException, IOException, URISyntaxException {
			super( product );
			UrlDataLoader fromUrl = new UrlDataLoader( new URI( url ).toURL( ), HttpsURLConnection.getDefaultHostnameVerifier( ), defaultTrustManager( ) );
			String versionJson = fromUrl.connectAndRead( );
			d_revisions = parseVersionFile( versionJson );
		}

		/**
		 * Initialising the factory with a null KeyStore selects the JVM's default trust store. The
		 * first X509 manager found is returned, and security failures are rethrown as IOException.
		 */
		static X509TrustManager defaultTrustManager( ) throws IOException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm( ) );
				tmf.init( ( KeyStore ) null );
				for( TrustManager tm: tmf.getTrustManagers( ) ) {
					if( tm instanceof X509TrustManager ) {
						return ( X509TrustManager ) tm;
					}
				}
			} catch( GeneralSecurityException e ) {
				throw new IOException( e );
			}
			throw new IOException( "No X509TrustManager available" );
		}

		@Override
		public List<RevisionDesc> getRevisions( ) {
			return d_revisions;
		}
	}

	/**
	 * Does nothing when the startup preference is off. Otherwise it fetches in the background;
	 * fetch failures are only logged and no dialog appears.
	 */
	public static void checkForUpdatesOnStartup( String product, TeciProps prefs, IPropertySet.Prop<Boolean> checkOnStartup, IPropertySet.Prop<Boolean> skipUpdatePref, IPropertySet.Prop<String> skipUpdateVersionPref, Supplier<String> getLMVersion, Function<IVersionSource, CheckForUpdatesDlg> getCheckDlg, Consumer<Boolean> setCheckOnStartup ) {
		if( !prefs.getBoolean( checkOnStartup ) ) {
			return;
		}

		CompletableFuture<URLVersionSource> fVersionSource = VersionUtil.getDefaultSrc( product );
		fVersionSource.whenComplete( ( versionSource, exc ) -> {
			if( exc != null ) {
				TeciLogging.log( LOGGER, exc );
				return;
			}
			SwingUtilities.invokeLater( ( ) -> {
				try {
					// The check is skipped only when skipping is enabled and the stored version
					// equals the current newest revision. A newer release therefore shows the
					// dialog again.
					boolean skipUpdate = prefs.getBoolean( skipUpdatePref ) 
							&& getHeadVersionString( getLMVersion, versionSource ).equals( prefs.getString( skipUpdateVersionPref ) );
					if( skipUpdate ) {
						return;
					}
					
					CheckForUpdatesDlg dlg = getCheckDlg.apply( versionSource );
					// Shown only when an update exists, the fetch worked, and no check dialog has
					// been opened yet. The checkbox state is saved only when the user confirms
					// with OK.
					if( !dlg.isUpToDate( ) && dlg.isConnected( ) && !CHECK_FOR_UPDATES_DLG_OPENED ) { // might have been opened already; avoids showing the dialog twice
						if( dlg.doModal( ) == guiDialog.OK ) {
							setCheckOnStartup.accept( dlg.isCheckOnStart( ) );
						}
					}
				} catch( Throwable e ) {
					TeciLogging.log( LOGGER, e );
				}
			} );
		} );
	}

	/**
	 * Manual harness that opens the dialog against a local JSON file with a placeholder banner.
	 * Each pair holds the installed version first and the license version second.
	 */
	public static void main( String[] args ) throws Exception {
		UIManager.setLookAndFeel( FlatLightLaf.class.getName( ) );

		CompletableFuture<IVersionSource> versionSrc = CompletableFuture.completedFuture( new LocalVersionSource( "C:\\Users\\someuser\\Desktop\\version.json", "PyroSim" ) );

		String latestInVersionJson[] = { "2023.2.0816", "2023.08" };
		String prevInVersionJson[] = { "2023.1.0524", "2023.05" };
		String noNo[] = { "2023.2.0816", "2023.08" };
		String noYes[] = { "2023.2.0701", "2023.07" };
		String yesNo[] = { "2023.1.0701", "2023.09" };
		String yesYes[] = { "2023.1.0401", "2023.07" };
		
		// Switch this to another pair to see a different layout.
		String testCase[] = yesYes;
		new CheckForUpdatesDlg( null, versionSrc, false, new ImageIcon( new URI( "https://placehold.co/163x312/png" ).toURL( ) ), ( ) -> testCase[1], testCase[0], skipVersion -> {} ).doModal( );
	}
}

/*
 * Catches uncaught exceptions and writes a crash log holding a header and the stack traces. It
 * then either posts a report at once, when the autoreport system property is set, or shows a modal
 * dialog where the user can add a comment, a reply address and recent action history before
 * posting. install fills the static fields that report, writeHeader and sendReport read, so it
 * must run before any crash is handled. logAction feeds a bounded action log, guarded by its own
 * monitor, that the dialog reads. uncaughtException moves onto the event dispatch thread, filters
 * out ignorable AWT errors, calls report and then exits the process.
 */
package melvotra.gui;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import melvotra.Intl;
import melvotra.io.FilenameManager;
import melvotra.util.BoundedStack;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.Win32Native;

/**
 * Instances act as the handlers and share all configuration through the static fields; only
 * d_mainDlg is per instance, holding the dialog built by that instance's last interactive report.
 */
public class CrashCatcher implements Thread.UncaughtExceptionHandler {
	/**
	 * Presets the dialog's "Always show this message" box and is written back each time that box
	 * is toggled; while true, sending with an empty comment or reply address brings up the warning
	 * prompt in getNagResponse.
	 */
	public static final TypedProp<Boolean> PROP_INFO_NAG = new TypedProp<Boolean>(
			"CrashCatcher.infoNag", true);

	/**
	 * Passed as the bound of s_actionLog.
	 */
	public static final int MAX_ACTIONLOG_SIZE = 20;
	/**
	 * Bit flags for install's options, combined with bitwise OR; when OPT_ALL_THREADS is set,
	 * OPT_AWT has no separate effect.
	 */
	public static final int OPT_AWT = 1;
	public static final int OPT_ALL_THREADS = 2;

	/**
	 * Charset name used both for getBytes and for URLEncoder in sendReport.
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * Set by install and used in dialog titles, the crash log file name, the report header and the
	 * posted appname field.
	 */
	private static String s_appName;
	private static String s_version;
	private static String s_supportAddr;
	/**
	 * Supplies the log directory (null selects the default) and a cleanup step that runs before
	 * any report is sent or shown; it must be set before report runs.
	 */
	private static ICrashHandler s_handler;
	/**
	 * writeHeader calls this on every log and report, so it must be non-null by then.
	 */
	private static IAdditionalLogParams s_params;
	/**
	 * Written by logAction from any thread and read by the dialog; every access synchronizes on
	 * this object.
	 */
	private static final BoundedStack<ActionLogEntry> s_actionLog = new BoundedStack<>(
			MAX_ACTIONLOG_SIZE);

	// ***************************************************************

	public class CrashCatcherDlg extends JDialog {
		private static final long serialVersionUID = -1484620110993744901L;

		/**
		 * Values stored in d_status; doModal returns OK only after Send Error Report finished its
		 * attempt, otherwise CANCEL.
		 */
		public final static int OK = 1;
		public final static int CANCEL = 8;

		private final Window d_owner;
		private final JCheckBox d_nagCB;
		private final String d_report;
		private final JTextArea d_commentBox;
		private final guiTextField d_replyTextField;
		private final guiCheckBox d_includeActionHistory;
		/**
		 * Starts at -1; doModal resets it to CANCEL and the button listeners set it just before
		 * hiding the dialog.
		 */
		private int d_status;

		public CrashCatcherDlg(Window owner, String title, List<String> messages,
				String report) {
			super(owner, String.format(Intl.intl("%s Error"),
					CrashCatcher.s_appName));
			setResizable(true);

			// Without an application or its preferences, a fresh TeciProps stands in so the nag
			// checkbox can still be read and toggled.
			final TeciProps appPrefs;
			if ((Application.getApp() != null)
					&& (Application.getApp().getPrefs() != null)) {
				appPrefs = Application.getApp().getPrefs();
			} else {
				appPrefs = new TeciProps(null); // avoid NPE
			}

			// prepare fields
			d_owner = owner;
			d_report = report;
			d_status = -1;

			// setup frame layout
			Container c = getContentPane();
			c.setLayout(new GridBagLayout());

			guiLabel titleIcon = new guiLabel(
					UIManager.getIcon("OptionPane.errorIcon"));
			guiLabel titleText = new guiLabel(title);
			titleText.setFont(titleText.getFont().deriveFont(Font.BOLD));

			guiPanel banner = new guiPanel(
					new MigLayout("insets 9 11 9 12, gapx 11"));
			banner.add(titleIcon);
			banner.add(titleText);
			banner.setOpaque(true);
			banner.setBackground(UIManager.getColor("List.background"));

			d_nagCB = new JCheckBox(Intl.intl("Always show this message."));
			JButton reportBtn = new JButton(Intl.intl("Send Error Report"));
			JButton cancelBtn = new JButton(Intl.intl("Don't Send"));
			d_commentBox = new JTextArea();
			d_commentBox.setLineWrap(true);
			d_commentBox.setWrapStyleWord(true);
			d_commentBox.setRows(5);
			d_nagCB.setSelected(
					appPrefs.getBoolean(CrashCatcher.PROP_INFO_NAG));
			d_nagCB.setToolTipText(Intl.intl(
					"This can be changed in \"File->Preferences\" at any time."));
			JScrollPane sp = new JScrollPane(d_commentBox);
			d_replyTextField = new guiTextField();
			d_includeActionHistory = new guiCheckBox(
					Intl.intl("Include action history"), true);
			HTMLBtn viewReport = new HTMLBtn(Intl.intl("click here."));
			// Builds a preview in the order reply address, comment, action history (only if
			// ticked), then the report, each followed by a blank line; empty parts are left out.
			viewReport.addActionListener(e -> {
				StringBuffer message = new StringBuffer();
				String comment = d_commentBox.getText();
				String replyAddr = d_replyTextField.getText();

				if (!replyAddr.isEmpty()) {
					message.append(Intl.intl("Reply Address: ")
							+ replyAddr + "\n\n");
				}

				if (!comment.isEmpty()) {
					message.append(
							Intl.intl("User Comment: ") + comment + "\n\n");
				}

				String actionLog = d_includeActionHistory.isSelected()
						? formatActionLog()
						: "";
				if (!actionLog.isEmpty()) {
					message.append(actionLog);
					message.append("\n\n");
				}

				message.append(d_report);

				ShowErrorReportDlg dlg = new ShowErrorReportDlg(d_owner,
						message.toString());
				dlg.doModal();
			});

			guiPanel buttons = new guiPanel();
			GridBagHelper gb = new GridBagHelper(buttons);
			gb.addRow(reportBtn, cancelBtn);

			guiPanel contentPnl = new guiPanel();
			gb = new GridBagHelper(contentPnl);
			// A message in "label: path" form that names an existing file becomes a link. For
			// example, "Log File: /tmp/app_crash.log" gives the label "Log File:" and a button
			// named app_crash.log.
			for (String msg : messages) {
				// if we can extract a filepath from the message, create a link
				// to it
				boolean added = false;
				String[] split = splitFileAndLbl(msg);
				if (!split[0].isEmpty() && !split[1].isEmpty()) {
					final String lbl = split[0] + ":";
					final String filepath = split[1];

					File file = new File(filepath);
					// Only regular files that exist and have a parent qualify, because some
					// extensions open the parent folder instead of the file.
					if (file.isFile() && file.getParentFile() != null) {
						HTMLBtn fileBtn = new HTMLBtn(file.getName());
						fileBtn.setToolTipText(file.getAbsolutePath());

						// if there's a well known extension, open this file;
						// otherwise, time to open the parent folder

						String name = file.getName();
						String ext = FilenameManager.splitFilename(name)[1];

						// The comparison ignores case. Text, HTML, PDF and log extensions open the
						// file itself; any other extension opens its folder.
						final File openFile = (ext.equalsIgnoreCase("txt"))
								|| (ext.equalsIgnoreCase("htm"))
								|| (ext.equalsIgnoreCase("pdf"))
								|| (ext.equalsIgnoreCase("html"))
								|| (ext.equalsIgnoreCase("log")) ? file
										: file.getParentFile();

						fileBtn.addActionListener((
								evt) -> openFile(openFile));

						gb.addRow(lbl, fileBtn, 1.0, 0);
						added = true;
					}
				}

				if (!added) {
					// couldn't turn the file into a link; use the default msg
					// output
					gb.addRow(msg, 0);
				}
			}
			gb.addRowSpace(2);
			gb.addRow(Intl.intl(
					"What were you doing at the time of the crash?"), 0);
			gb.addRow(sp, new double[] { 1, 1 }, new int[] { 0, 1 });

			// The checkbox appears only when history exists; when hidden it stays ticked, but
			// formatActionLog then returns an empty string, so nothing is added.
			synchronized (s_actionLog) {
				if (s_actionLog.size() > 0) {
					gb.addRow(d_includeActionHistory, 0);
				}
			}

			gb.addRowSpace(2);
			gb.addRow(Intl.intl(
					"Please enter your email address to help us fix this bug."), 0);
			gb.addRow(Intl.intl("Reply address:"), 3, d_replyTextField,
					1.0, 0);

			gb.addRowSpace(2);
			gb.addRow(
					Intl.intl(
							"To see what data this error report contains, "),
					5, viewReport, 1.0, 0);

			guiPanel mainPanel = new guiPanel();
			gb = new GridBagHelper(mainPanel, true);
			gb.addRow(contentPnl, new double[] { 1, 1 });
			gb.addRowSpace(2);
			gb.addRow(buttons, GridBagHelper.Anchor.RIGHT);

			gb = new GridBagHelper(c);
			gb.addFilledRow(banner);
			gb.pushSpacing(0, 0);
			gb.addFilledRow(new guiSeparator());
			gb.popSpacing();
			gb.addRow(mainPanel, new double[] { 1, 1 });

			// Sends only when getNagResponse gives OK_OPTION (0). Picking Cancel (index 2, minus 1
			// = 1) or closing the prompt (-1, minus 1 = -2) leaves the main dialog open.
			reportBtn.addActionListener((ActionEvent evt) -> {
				int opt = getNagResponse();

				if (opt == JOptionPane.OK_OPTION) {
					try {
						sendReport();
						JOptionPane.showMessageDialog(this,
								Intl.intl("Error report sent."),
								Intl.intl("Reporting Finished"),
								JOptionPane.INFORMATION_MESSAGE);
					} catch (final Throwable t) {
						guiUtil.showError(this, Intl.intl("Error Reporting"),
								Intl.intl("Problem sending error report"), t);
					} finally {
						// Runs whether or not the send succeeded, so after a failure the dialog
						// still closes with OK and does not offer a retry.
						d_status = OK;
						setVisible(false);
					}
				}
			});

			cancelBtn.addActionListener((ActionEvent evt) -> {
				d_status = CANCEL;
				setVisible(false);
			});

			// The same checkbox instance sits in the warning prompt's choices, so toggling it
			// there also updates the preference at once.
			d_nagCB.addActionListener((
					ActionEvent evt) -> appPrefs.set(PROP_INFO_NAG,
							d_nagCB.isSelected()));
		}

		// returns 0 if the report should be sent
		private int getNagResponse() {
			int option = JOptionPane.OK_OPTION; // always assume opt is "yes" if
												// they don't need a nag
			Object[] userChoices = { d_nagCB, Intl.intl("Send Anyway"),
					Intl.intl("Cancel") };

			// With the nag preference off, sending goes ahead without any prompt.
			if (!d_nagCB.isSelected()) {
				return option;
			}

			// The prompt appears when either field is empty, not only when both are.
			if (d_commentBox.getText().isEmpty()
					|| d_replyTextField.getText().isEmpty()) {
				option = JOptionPane.showOptionDialog(CrashCatcher.this.d_mainDlg,
						Intl.intl(
								"<html>User explanations about how bugs occur help our development team<br>"
										+ "diagnose and fix them quickly, and reply email addresses allow us to<br>"
										+ "reach out when investigating and fixing these issues. Leaving these<br>"
										+ "fields blank may make it more difficult for us to fix this issue. <br>"
										+ "<br>Would you like to send the report with these fields blank?<html>"),
						Intl.intl(
								"Please Send Additional Crash Information"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, null, userChoices,
						JOptionPane.OK_OPTION);

				option--; // the checkbox is choice 0, so "Send Anyway" maps
							// to 0
			}

			return option;
		}

		/**
		 * Returns an empty string when the log is empty. Otherwise it writes a header line, then
		 * one tab-indented "time: action" line per entry, walking toList from the end, with no
		 * newline after the last entry.
		 */
		private String formatActionLog() {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(buffer);

			synchronized (s_actionLog) {
				if (s_actionLog.size() > 0) {
					writer.println("Action History:");
					// A single Date is reused for each entry through setTime instead of allocating
					// one per line.
					Date date = new Date(0);
					DateFormat dateFormat = DateFormat.getTimeInstance();

					List<ActionLogEntry> actionLog = s_actionLog.toList();

					// print out newest actions first
					for (int m = actionLog.size() - 1; m >= 0; m--) {
						ActionLogEntry entry = actionLog.get(m);

						date.setTime(entry.date);
						writer.printf("\t%s: %s", dateFormat.format(date),
								entry.action);

						if (m != 0) {
							writer.println();
						}
					}
				}
			}

			writer.flush();
			return buffer.toString();
		}

		/**
		 * Setting CANCEL first means closing the window frame counts as cancel. Because the dialog
		 * is modal, setVisible(true) blocks until a listener hides it, and then the status is
		 * returned.
		 */
		public int doModal() {
			d_status = CANCEL;
			pack();
			setSize(getPreferredSize());
			setModal(true);
			setLocationRelativeTo(getParent());
			setVisible(true);
			return d_status;
		}

		/**
		 * Appends the action history to the comment, with a blank line between them when both
		 * exist, and trims the reply address. Any failure propagates to the Send button's handler,
		 * which shows it.
		 */
		public void sendReport() throws Throwable {
			String comments = d_commentBox.getText();

			if (d_includeActionHistory.isSelected()) {
				String actionStr = formatActionLog();

				if (!actionStr.isEmpty()) {
					if (!comments.isEmpty())
						comments += "\n\n";
					comments += actionStr;
				}
			}

			CrashCatcher.sendReport(d_report, d_replyTextField.getText().trim(),
					comments);
		}

		/**
		 * Any failure, including missing Desktop support, is shown in an error dialog rather than
		 * thrown.
		 */
		private void openFile(File d_file) {
			try {
				if (!Desktop.isDesktopSupported()) {
					throw new Exception(Intl.intl("Unable to open file."));
				}

				Desktop.getDesktop().open(d_file);
			} catch (final Throwable t) {
				guiUtil.showError(this, Intl.intl("Error"),
						Intl.intl("Unable to open file"), t);
			}
		}
	}

	// ***************************************************************

	public static class ShowErrorReportDlg extends guiDialog {
		private static final long serialVersionUID = 3734363036017744063L;

		/**
		 * Shows the text read-only at a preferred 700x500; the caret is set to 0 so the view opens
		 * at the top.
		 */
		public ShowErrorReportDlg(Window owner, String message) {
			super(owner, Intl.intl("Error Report"), OK);

			JTextArea textArea = new JTextArea();
			textArea.setText(message);
			textArea.setEditable(false);
			textArea.setCaretPosition(0);

			JScrollPane sp = new JScrollPane(textArea);
			setPreferredSize(new Dimension(700, 500));
			setResizable(true);

			GridBagHelper gb = new GridBagHelper(getDialogPane(), true, 1, 1);
			gb.addRow(sp, new double[] { 1, 1 });
		}
	}

	// ***************************************************************

	private static class ActionLogEntry {
		public final String action;
		public final long date;

		/**
		 * Stamps the entry with the creation time in epoch milliseconds, which formatActionLog
		 * later formats as a local time of day.
		 */
		public ActionLogEntry(String action) {
			this.action = action;
			this.date = System.currentTimeMillis();
		}
	}

	// ***************************************************************

	private CrashCatcherDlg d_mainDlg;

	/**
	 * Shorthand for OPT_AWT with no extra threads.
	 */
	public static void install(String appName, String version,
			ICrashHandler handler, IAdditionalLogParams params) {
		install(appName, version, handler, params, OPT_AWT);
	}

	public static void install(String appName, String version,
			ICrashHandler handler, IAdditionalLogParams params, int options,
			Thread... threads) {
		CrashCatcher.s_appName = appName;
		CrashCatcher.s_version = version;
		CrashCatcher.s_handler = handler;
		CrashCatcher.s_params = params;
		CrashCatcher.s_supportAddr = "support@bugreports.example";

		// With OPT_AWT alone, invokeLater runs the lambda on the event dispatch thread, so the
		// handler is set on that thread only. With OPT_ALL_THREADS, it becomes the JVM-wide
		// default for threads that have no handler of their own. Options of 0 with no threads
		// install nothing.
		if (test(options, OPT_AWT) && !test(options, OPT_ALL_THREADS)) {
			SwingUtilities.invokeLater(() -> {
				CrashCatcher instance = new CrashCatcher();
				Thread.currentThread().setUncaughtExceptionHandler(instance);
			});
		} else if (test(options, OPT_ALL_THREADS)) {
			CrashCatcher instance = new CrashCatcher();
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}

		// Any listed threads share one more instance as their own handler, whatever the options.
		if (threads.length > 0) {
			CrashCatcher instance = new CrashCatcher();
			for (Thread t : threads) {
				t.setUncaughtExceptionHandler(instance);
			}
		}
	}

	// tests whether bit is set in the options bitfield
	private static boolean test(int bitfield, int bit) {
		// For example, test(3, OPT_AWT) is true and test(2, OPT_AWT) is false.
		return (bitfield & bit) == bit;
	}

	public static void logAction(String action) {
		synchronized (s_actionLog) {
			// The entry is timestamped here, on the calling thread, while the lock is held.
			s_actionLog.push(new ActionLogEntry(action));
		}
	}

	@Override
	public synchronized void uncaughtException(Thread thread, Throwable t) {
		if (canSafelyIgnoreException(t)) {
			return;
		}

		// The dialog must be built on the event dispatch thread, so other threads re-post the same
		// call there.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(() -> uncaughtException(thread, t));
			return;
		}

		String title = String.format(Intl.intl(
				"%s has encountered an unknown error and must shut down."),
				s_appName);

		// Failure to get the main frame is only logged; the dialog then has no owner.
		Application app = Application.getApp();
		JFrame frame = null;
		try {
			if (app != null) {
				frame = app.getMainFrame();
			}
		} catch (Throwable tt) {
			tt.printStackTrace();
		}

		// report blocks on the modal dialog, so the exit below happens only after the user
		// dismisses it, or right after an automatic send.
		report(frame, title, thread, t);

		// terminate the application
		System.exit(0);
	}

	/**
	 * Check the error stack for an exception pattern that indicates the error
	 * originates in the AWT code and can be safely ignored.
	 */
	public static boolean canSafelyIgnoreException(Throwable t) {
		// Errors are never ignored, however the trace looks.
		if (t instanceof Error) {
			return false;
		}

		try {
			StackTraceElement[] trace = t.getStackTrace();

			// The last frame is the bottom of the stack, where the thread's loop shows up; only
			// traces from the event dispatch thread can qualify. An empty trace makes the index
			// -1, and the resulting exception is caught below as not ignorable.
			boolean isAwtThread = trace[trace.length - 1].toString()
					.contains("java.awt.EventDispatchThread");

			if (!isAwtThread) {
				return false;
			}

			// Finds the shallowest frame that mentions Component.processEvent.
			OptionalInt compProcessEventDepthOpt = IntStream
					.range(0, trace.length)
					.filter(i -> trace[i].toString()
							.contains("Component.processEvent"))
					.findFirst();

			// if not present, then we didn't have a Component cause the
			// exception; may not be a UI error
			if (!compProcessEventDepthOpt.isPresent()) {
				return false;
			}

			// Only frames above that depth are checked. For example, if processEvent is at index
			// 5, indexes 0 to 4 must all come from java.awt, javax.swing, sun.swing or com.sun for
			// the exception to be ignored.
			int searchDepth = compProcessEventDepthOpt.getAsInt();
			// find items in trace not from java AWT/Swing packages
			OptionalInt nonSwingAwtDepthOpt = IntStream.range(0, searchDepth)
					.filter((int i) -> {
						String str = trace[i].toString();
						return (!str.contains("java.awt")
								&& !str.contains("javax.swing")
								&& !str.contains("sun.swing")
								&& !str.contains("com.sun"));
					}).findFirst();

			// if all items in the trace come from swing/awt (is empty), it can
			// be ignored
			if (!nonSwingAwtDepthOpt.isEmpty()) {
				return false;
			}

			// Ignored exceptions are still written to standard error with their stack trace.
			System.err.printf("[%s] bypass pattern [%s]: [%s]%n",
					CrashCatcher.class.getName(),
					"java.awt.Component.processEvent()", t.toString());
			t.printStackTrace();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the log first so its path can be listed, then lets the handler clean up and add
	 * messages, prints to standard error and refreshes the proxy settings. Only after that does it
	 * send automatically or show the dialog.
	 */
	public synchronized void report(Window parent, String title,
			Thread thread, Throwable t) {
		List<String> messages = new ArrayList<>();

		// write log file, if needed
		File logFile = writeLog(t);
		if (logFile != null) {
			messages.add(Intl.intl("Log File") + ": "
					+ logFile.getAbsolutePath());
		}

		Application app = Application.getApp();
		// The handler may add entries to messages, and each one becomes a row or a file link in
		// the dialog.
		s_handler.cleanup(app, messages);

		// print the stack trace to System.err
		printStack(t, System.err);

		// refresh the networking config entries
		try {
			// Re-applies the system proxy settings to the JVM properties before any report is
			// posted; a failure here is only logged.
			Win32Native.ProxyConfig proxyCfg = Win32Native.getProxyConfig();
			Win32Native.setJVMDefaultProxyProps(proxyCfg);
		} catch (Throwable tt) {
			tt.printStackTrace();
		}

		// Any value of the property, even an empty one, sends without any UI and with an empty
		// reply address.
		if (System.getProperty("autoreport") != null) {
			try {
				sendReport(buildReport(t), "", "Generated with -Dautoreport");
			} catch (Throwable th) {
				System.out.println("Problem sending error report.");
			}
		} else {
			// autoreport not set, show interactive dialog for user

			d_mainDlg = new CrashCatcherDlg(parent, title, messages,
					buildReport(t));
			d_mainDlg.doModal();

			// save app preferences
			try {
				// Preferences are saved only on the interactive path, after the dialog closes; any
				// failure, including a missing application, just prints a message.
				app.savePreferences();
			} catch (Throwable th) {
				System.out.println("Problem saving preferences.");
			}
		}
	}

	/**
	 * Walks the cause chain, printing each throwable's trace in turn.
	 */
	private void printStack(Throwable t, PrintStream ps) {
		if (t != null) {
			t.printStackTrace(ps);
			printStack(t.getCause(), ps);
		}
	}

	private void printStack(Throwable t, PrintWriter pw) {
		if (t != null) {
			t.printStackTrace(pw);
			printStack(t.getCause(), pw);
		}
	}

	/**
	 * Writes the date in long US format, the app name and version, the OS with its architecture,
	 * the Java version, and then each extra line from s_params.
	 */
	private void writeHeader(PrintWriter out) {
		DateFormat dfmt = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.LONG, Locale.US);

		String date = dfmt.format(new Date());
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		String javaver = System.getProperty("java.version");

		out.printf("%s Version: %s%n", s_appName, s_version);
		out.printf("Date: %s%n", date);
		out.printf("Operating System: %s (%s)%n", os, arch);
		out.printf("Java Version: %s%n", javaver);

		List<String> params = new ArrayList<>();
		s_params.getAdditionalParams(params);
		for (String param : params) {
			out.printf("%s%n", param);
		}
	}

	/**
	 * The log directory comes from the handler, or the default when that is null. Any failure
	 * returns null, and report then just leaves out the log file message.
	 */
	private File writeLog(Throwable t) {
		try {
			String name = String.format("%s_crash", s_appName.toLowerCase());
			String logDir = s_handler.getLogFileDir();
			if (logDir == null)
				logDir = OutputLog.getDefaultLogDir(s_appName);

			File f = OutputLog.createLogFile(logDir, name, ".log");
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();

			PrintWriter out = new PrintWriter(f);
			writeHeader(out);
			out.println();
			printStack(t, out);
			out.close();
			return f;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unlike writeLog, this prints only the top-level trace and leaves causes to printStackTrace's
	 * own output.
	 */
	private String buildReport(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeHeader(pw);
		pw.println();
		pw.println("Stack Trace: ");
		t.printStackTrace(pw);

		return sw.toString();
	}

	/**
	 * Splits at the first colon. For example, "Log File: /tmp/a.log" gives "Log File" and
	 * "/tmp/a.log". A colon at the start or the end, or a part that is blank after trimming, gives
	 * two empty strings, which the dialog treats as plain text.
	 */
	private static String[] splitFileAndLbl(String msg) {
		int cix = msg.indexOf(':');
		if ((cix != -1) && (cix != 0) && (cix != msg.length() - 1)) {
			String lbl = msg.substring(0, cix).trim();
			String filepath = msg.substring(cix + 1).trim();

			if (!lbl.isEmpty() && !filepath.isEmpty()) {
				return new String[] { lbl, filepath };
			}
		}

		return new String[] { "", "" };
	}

	/**
	 * Truncates the UTF-8 bytes of the report to 60000 and of the comment to 20000; a 75000-byte
	 * report keeps its first 60000 bytes. The fields are sent as a form-encoded body and the
	 * response lines are echoed to standard output; any encoding, URI or I/O failure is thrown to
	 * the caller.
	 */
	public static void sendReport(String report, String replyaddr,
			String comments) throws Throwable {
		// cap the report length at roughly 60K; cap the comments at 20K
		byte[] truncatedReport = report.getBytes(ENCODING);
		truncatedReport = Arrays.copyOfRange(truncatedReport, 0,
				Math.min(truncatedReport.length, 60000));

		byte[] truncatedComments = comments.getBytes(ENCODING);
		truncatedComments = Arrays.copyOfRange(truncatedComments, 0,
				Math.min(truncatedComments.length, 20000));

		String data = URLEncoder.encode("to", ENCODING)
				+ "=" + URLEncoder.encode(
						CrashCatcher.s_supportAddr, ENCODING);
		data += "&" + URLEncoder.encode("appname", ENCODING)
				+ "=" + URLEncoder.encode(CrashCatcher.s_appName, ENCODING);
		data += "&" + URLEncoder.encode("msg", ENCODING)
				+ "=" + URLEncoder.encode(
						new String(truncatedReport), ENCODING);
		data += "&" + URLEncoder.encode("comment", ENCODING)
				+ "=" + URLEncoder.encode(
						new String(truncatedComments), ENCODING);

		// add from address if a reply address is given
		if (replyaddr != null) {
			data += "&" + URLEncoder.encode("from",
					StandardCharsets.UTF_8) + "="
					+ URLEncoder.encode(replyaddr, StandardCharsets.UTF_8);
		}

		URI uri = new URI("https://api.bugreports.example/bug_report.php");
		URL url = uri.toURL();
		URLConnection conn = url.openConnection();

		// Must be set before getOutputStream; for HTTP it turns the request into a POST.
		conn.setDoOutput(true);
		OutputStreamWriter wr = new OutputStreamWriter(
				conn.getOutputStream());
		wr.write(data);
		wr.flush();

		// Reading the response is what completes the exchange; for an HTTP error status,
		// getInputStream throws instead.
		BufferedReader rd = new BufferedReader(
				new InputStreamReader(conn.getInputStream()));
		String line;
		while ((line = rd.readLine()) != null) {
			System.out.println(line);
		}

		wr.close();
		rd.close();
	}
}

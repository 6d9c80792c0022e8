package melvotra.gui.dialogs;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

import melvotra.Intl;
import melvotra.gui.Modifiable;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/**
 * This abstract class can be used as a single point of entry for find dialogs,
 * and extended to add options related to the objects to be found. Requests are
 * triggered from the dialog's buttons on the EDT.
 *
 * <p>
 * Implementations of this abstract class should invoke
 * {@link #run(melvotra.gui.guiComboBox, melvotra.gui.guiLabel, AFindDlg.ActionAfterQuery)
 * } from their implementation of
 * {@link #perform(melvotra.gui.guiComboBox, melvotra.gui.guiLabel, AFindDlg.ActionAfterQuery)
 * }. For example, implementations may do something like:
 *
 * <code>
 * public void perform(guiComboBox&lt;String&gt; findFld, guiLabel message, ActionAfterQuery action){
 * run(findFld, message, action);
 * if(action ==ActionAfterQuery.FINDNEXT){
 *   ...
 * }else if(action ==ActionAfterQuery.SELECTALL){
 *   ...
 * }
 * }
 *
 * </code>
 *
 *
 * <p>
 * Overriding {@link #getSubclassComponents()
 * } allows subclasses to add side options to the Find Dialog.
 *
 * <p>
 * The Whole Word and Case Sensitive options are combined into a bit set using
 * the bitwise OR of {@link #WHOLE_WORD} and {@link #CASE_SENSITIVE}.
 *
 * <p>
 * Finally, a selection of the current results is available through
 * {@link #getSelection()}.
 */
public abstract class AFindDlg<T, D> extends guiDialog {

    protected enum ActionAfterQuery {

        FINDNEXT, SELECTALL
    };

    private static final long serialVersionUID = 4534555233762193542L;

    /**
     * Option bit for Whole-Word search.
     */
    public static final int WHOLE_WORD = 1;
    /**
     * Option bit for case-sensitive search.
     */
    public static final int CASE_SENSITIVE = 2;

    /**
     * Static, so every find dialog of every subclass shares one history. It holds at most five
     * trimmed queries, newest first.
     */
    private static final Deque<String> QUERY_HISTORY = new ArrayDeque<>();
    private Collection<? extends T> d_results;
    /**
     * Stays null until the first query runs, so getIterator returns null before any button has
     * been pressed.
     */
    private Iterator<? extends T> d_iterator;
    private final D d_domain;

    private final guiCheckBox d_wholeWordCB;
    private final guiCheckBox d_caseSensitiveCB;

    /**
     * Create a Find Dialog.
     *
     * @param owner The owner of this dialog
     * @param domain The object that this dialog will search on
     */
    public AFindDlg(Window owner, D domain) {
        super(owner, Intl.intl("Find"), CLOSE);
        d_domain = domain;
        // Starting with an empty result makes the first Find/Next or Select All run a query,
        // because an empty result always forces a new search.
        d_results = Collections.emptyList();
        guiComboBox<String> findFld = new guiComboBox<>();
        findFld.setMinimumSize(new Dimension(200, findFld.getMinimumSize().height));
        findFld.setEditable(true);
        findFld.setItems(QUERY_HISTORY);
        findFld.getEditor().selectAll();
        findFld.requestFocusInWindow();
        this.d_wholeWordCB = new guiCheckBox(Intl.intl("Whole Word"));
        this.d_caseSensitiveCB = new guiCheckBox(Intl.intl("Case Sensitive"));

        // Sizing the label with placeholder text and then clearing it reserves width, so the
        // layout does not collapse while the message is empty.
        guiLabel message = new guiLabel("MMMMM");
        Dimension size = message.getPreferredSize();
        message.setMinimumSize(size);
        message.setText("");

        JButton btNext = new JButton(Intl.intl("Find/Next"));
        btNext.addActionListener((e)
                -> perform(findFld, message, ActionAfterQuery.FINDNEXT)
        );
        JButton btAll = new JButton(Intl.intl("Select All"));
        btAll.addActionListener((e)
                -> perform(findFld, message, ActionAfterQuery.SELECTALL)
        );
        buildPanel(findFld, message, btNext, btAll);
        setResizable(true);
    }

    private void buildPanel(guiComboBox<String> findFld, guiLabel msgLbl, JButton btNext, JButton btAll) {
        guiPanel dialogPane = getDialogPane();
        dialogPane.setLayout(new MigLayout("fillx, nogrid, insets 0", "[][]"));

        dialogPane.add(new guiLabel(Intl.intl("Find:")));
        dialogPane.add(findFld, "growx, wrap");

        dialogPane.add(getOptsPanel(), "growx, wrap");

        dialogPane.add(btNext, "gapleft push, split 2");
        dialogPane.add(btAll, "wrap");

        // Pressing Enter in the dialog triggers Find/Next.
        getRootPane().setDefaultButton(btNext);

        // A little bit of magic to make the bottom buttons line up nicely with the edges of the main dialog.
        guiPanel buttonPanel = getButtonPanel();
        // The button panel keeps its own top and bottom insets but takes the dialog pane's left
        // and right insets, so the message and Close line up with the fields above.
        Insets dialogBorder = dialogPane.getBorder().getBorderInsets(dialogPane);
        Insets btnBorder = buttonPanel.getBorder().getBorderInsets(buttonPanel);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(btnBorder.top, dialogBorder.left, btnBorder.bottom, dialogBorder.right));

        buttonPanel.setLayout(new MigLayout("fill, insets 0", "[]push[]"));
        buttonPanel.add(msgLbl, "growx");
        buttonPanel.add(getButton(CLOSE));
    }

    private guiPanel getOptsPanel() {
        guiPanel optPnl = new guiPanel(new MigLayout("fillx, insets 0"));

        // Overrides are called again for the modified checks, so they must return the same
        // component instances each time, or those checks will miss the components shown here.
        if (!getSubclassComponents().isEmpty()) {
            optPnl.add(new TitleSeparator(Intl.intl("Search")), "growx, wrap");
            getSubclassComponents().forEach((c) -> {
                optPnl.add(c, "gapleft 18, wrap");
            });
        }

        optPnl.add(new TitleSeparator(Intl.intl("Options")), "growx, wrap");
        optPnl.add(this.d_wholeWordCB, "gapleft 18, wrap");
        optPnl.add(this.d_caseSensitiveCB, "gapleft 18, wrap");
        return optPnl;
    }

    private int getQueryOpts() {
        int options = 0;
        if (this.d_wholeWordCB.isSelected()) {
            options |= WHOLE_WORD;
        }
        if (this.d_caseSensitiveCB.isSelected()) {
            options |= CASE_SENSITIVE;
        }
        return options;
    }

    private void performQuery(guiComboBox<String> queryFld, String searchStr) {
        // A new query replaces the previous results and restarts iteration from their first
        // element.
        this.d_results = find(searchStr);
        this.d_iterator = this.d_results.iterator();
        addToQueryHistory(queryFld, searchStr);
    }

    /**
     * Implementation of
     * {@link #find(java.lang.String)} suitable
     * for simple searching. Objects will returned in the order they are
     * received in the <code>objs</code> parameter, depending on whether whole
     * word and/or case sensitive search is specified.
     */
    protected Collection<T> performSearch(String query, Collection<T> objs, Function<T, Stream<String>> getSearchStrings) {
        switch (getQueryOpts()) {
            // The option bits are disjoint, so the sum equals the OR: 1 + 2 = 3 means both options
            // are set.
            case (CASE_SENSITIVE + WHOLE_WORD): {
                return filterListbyWholeWord(query, objs, getSearchStrings, false);
            }
            case CASE_SENSITIVE:
                return objs.stream().filter((o)
                        -> getSearchStrings.apply(o).anyMatch((s)
                                -> s.contains(query))).collect(Collectors.toList());
            case WHOLE_WORD:
                return filterListbyWholeWord(query, objs, getSearchStrings, true);
            // Option value 0 lowercases both sides. An empty query is contained in every string,
            // so any object with at least one search string matches.
            default: {
                String lquery = query.toLowerCase();
                return objs.stream().filter((o)
                        -> getSearchStrings.apply(o).map(String::toLowerCase).anyMatch((s)
                                -> s.contains(lquery))).collect(Collectors.toList());
            }
        }
    }

    private Collection<T> filterListbyWholeWord(String query, Collection<T> objs, Function<T, Stream<String>> getSearchStrings, boolean ignoreCase) {
        List<T> matches = new ArrayList<>();
        Pattern p;
        if (ignoreCase) {
            // Pattern.quote makes regex characters in the query literal. The \b anchors need a
            // word character on one side, so "-x" matches in "a-x" but not in " -x".
            // CASE_INSENSITIVE alone folds only ASCII letters.
            p = Pattern.compile("\\b" + Pattern.quote(query) + "\\b", Pattern.CASE_INSENSITIVE);
        } else {
            p = Pattern.compile("\\b" + Pattern.quote(query) + "\\b");
        }
        for (T o : objs) {
            // anyMatch stops at the first search string of an object that contains the word.
            if (getSearchStrings.apply(o).map(p::matcher).anyMatch(Matcher::find)) {
                matches.add(o);
            }
        }
        return matches;
    }

    private boolean checkSubComponentsModified() {
        return getSubclassComponents().stream().anyMatch((c)
                -> (c instanceof Modifiable)
                && ((Modifiable) c).isModified()
        );
    }

    private void setSubComponentModified(boolean isModified) {
        getSubclassComponents().stream().filter((comp)
                -> (comp instanceof Modifiable)
        ).map((comp)
                -> (Modifiable) comp
        ).forEach((comp)
                -> comp.setModified(isModified)
        );
    }

    private void updateQueryAndWrapSearch(guiComboBox<String> findFld, guiLabel msgLbl) {
        msgLbl.setText("");
        boolean subClassCompsModified = checkSubComponentsModified();
        // Repeating the query only when the text, an option or a subclass component has changed
        // lets repeated Find/Next clicks step through the same results. An empty result is queried
        // again on every click.
        if (findFld.isModified() || this.d_results.isEmpty() || this.d_caseSensitiveCB.isModified() || this.d_wholeWordCB.isModified() || (subClassCompsModified)) {
            // selection has changed or no result
            String str = findFld.getSelectedItem();
            if (str == null) {
                str = "";
            }
            String sanitaryStr = str.trim();
            msgLbl.setText(String.format(Intl.intl("Searching for \"%s\""), sanitaryStr));
            // The untrimmed text goes to find, while the message and the history use the trimmed
            // form.
            performQuery(findFld, str);
            // Clearing every modified flag after the query is what stops the next click from
            // searching again and restarting the iterator.
            findFld.setModified(false);
            this.d_caseSensitiveCB.setModified(false);
            this.d_wholeWordCB.setModified(false);
            setSubComponentModified(false);
        }

        // update message label
        String msgStr = String.format(Intl.intl("%d Results"), d_results.size());
        if (this.d_results.size() == 1) {
            // This only changes the text when the localized format contains the English word, as
            // in "1 Results" becoming "1 Result".
            msgStr = msgStr.replace("Results", "Result");
        }
        msgLbl.setText(msgStr);

        // wrap search?
        if (!this.d_results.isEmpty()
                && !this.d_iterator.hasNext()) {
            this.d_iterator = this.d_results.iterator();  // wrap
            msgLbl.setText(Intl.intl("Search Wrapped"));
        }
    }

    private static void addToQueryHistory(guiComboBox<String> queryFld, String queryStr) {
        if (queryStr != null && !queryStr.trim().isEmpty()) {
            String sanitaryStr = queryStr.trim();
            QUERY_HISTORY.addFirst(sanitaryStr);
            // Duplicates are not removed, so repeating a query adds another copy and pushes older
            // entries out.
            while (5 < QUERY_HISTORY.size()) {
                QUERY_HISTORY.removeLast();
            }
            queryFld.setItems(QUERY_HISTORY);
        }
    }

    /**
     * Implemented by subclasses to perform the find or select all operation.
     * This method should call
     * {@link #run(melvotra.gui.guiComboBox, melvotra.gui.guiLabel, AFindDlg.ActionAfterQuery)
     * }, which in turn calls the appropriate
     * {@link #selectNext()} or
     * {@link #selectAll() } method. The subclass must also implement
     * {@link #find(String)}.
     *
     * @param findFld
     * @param msgLbl
     * @param action
     * @see #selectNext()
     * @see #selectAll()
     */
    public abstract void perform(guiComboBox<String> findFld, guiLabel msgLbl, ActionAfterQuery action);

    /**
     * Called by subclasses to generate results, if the query or the options
     * have changed, and then to invoke
     * {@link #selectNext()} or
     * {@link #selectAll() } according to the action. The results can be
     * accessed through
     * {@link #getSelection()
     * } or
     * {@link #getIterator()},
     * depending on how subclasses act on the objects.
     *
     * @param findFld
     * @param msgLbl
     * @param action
     * @see #selectNext()
     * @see #selectAll()
     */
    protected void run(guiComboBox<String> findFld, guiLabel msgLbl, ActionAfterQuery action) {
        // Results and iterator must be refreshed before selectNext or selectAll reads them.
        updateQueryAndWrapSearch(findFld, msgLbl);
        if (action == ActionAfterQuery.FINDNEXT) {
            selectNext();
        } else if (action == ActionAfterQuery.SELECTALL) {
            selectAll();
        }
    }

    /**
     * Returns objects matching the search string. This is called by
     * {@link #run(melvotra.gui.guiComboBox, melvotra.gui.guiLabel, AFindDlg.ActionAfterQuery) }.
     *
     * @param query
     * @return Objects matching query
     */
    protected abstract Collection<T> find(String query);

    /**
     * Called for a "find next" action. Implementations should select the next
     * object.
     */
    protected abstract void selectNext();

    /**
     * Called for a "select all" action. Implementations should select all
     * objects.
     */
    protected abstract void selectAll();

    /**
     * Subclasses can override this method to add side options to the dialog.
     *
     * @return List of subclass components.
     */
    protected Collection<JComponent> getSubclassComponents() {
        return Collections.emptyList();
    }

    /**
     * Current selection of elements.
     */
    protected final Collection<? extends T> getSelection() {
        return this.d_results;
    }

    /**
     * An Iterator for this dialog.
     */
    protected Iterator<? extends T> getIterator() {
        return this.d_iterator;
    }

    protected final D getDomain() {
        return d_domain;
    }
}

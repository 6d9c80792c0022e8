/*
 * Renames a selection of objects, either giving every object one literal name or building a name
 * per object from a template whose ${...} keywords are replaced with object properties. An
 * ICallback supplies names, parents, types, validators and uniqueness groups, and
 * getDefaultKeywords builds the standard keyword set from it. When the dialog is validated,
 * validateData first checks the template's keywords. generateAllNames then computes the names, and
 * validateNames drops objects whose names break a validator or a uniqueness group. The result is
 * stored in d_resultNames, and generateNames reads only that stored function, so it returns an
 * empty list until validateData has produced names.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.BiStringLookup;
import org.apache.commons.text.lookup.StringLookup;

import melvotra.Intl;
import melvotra.io.TeciLogging;
import melvotra.util.CachedValue;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class RenameDialog<T> extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final static Logger LOGGER = Logger.getLogger(RenameDialog.class.getSimpleName());

	/**
	 * When keywordTest is null, the record matches only its exact keyword; otherwise it matches
	 * any key the predicate accepts. lookup always receives the actual key text and the object.
	 */
	public static record KeywordInfo<T>(String keyword, Predicate<String> keywordTest, String desc, BiFunction<String,T,String> lookup) {
		/**
		 * Builds an exact-match keyword, with no predicate.
		 */
		public KeywordInfo(String keyword, String desc, BiFunction<String,T,String> parser) {
			this(keyword, null, desc, parser);
		}
	}

	private final Collection<KeywordInfo<T>> d_keywords;

	// Widgets
	private final guiTextField d_renameField = new guiTextField();
	private final guiCheckBox d_useTemplatesCB = new guiCheckBox(Intl.intl("Rename with Template"), false);

	private final HTMLLabel d_templateLbl;
	private final HTMLLabel d_keywordsLbl;

	// Name validators mapped to the type string of the objects they belong to
	private final Map<Predicate<String>, String> d_nameRestrictions;

	// Callback
	private final ICallback<T> d_callback;

	private final Set<T> d_selection;

	// Calculated names after validating the text field
	private Function<? super T,String> d_resultNames = null;

	public RenameDialog(Window owner, ICallback<T> callback, Collection<KeywordInfo<T>> keywords, Collection<T> selection) {
		super(owner, Intl.intl("Rename"), OK | CANCEL);
		d_callback = callback;
		// A Set is kept as given and any other collection is copied. generateAllNames iterates
		// this twice and pairs the two passes by position, so both passes must see the same order.
		d_selection = selection instanceof Set set ? set : new LinkedIdentityHashSet<>(selection);
		d_keywords = keywords;

		d_nameRestrictions = new HashMap<>();
		// Keyed by validator, so selected objects that share one predicate instance collapse to a
		// single entry, with the last type string winning.
		for(T selObj : selection)
			d_nameRestrictions.put(callback.getNameValidator(selObj), callback.getTypeString(selObj));

		d_renameField.setMinimumSize(new Dimension(200, d_renameField.getPreferredSize().height));

		d_templateLbl = new HTMLLabel("<html><p>" + Intl.intl("Enter the name as a mixture of text and keywords. Keywords are replaced with object properties. For example,<br><br><b>${base_name}${type}_${post_num}</b><br><br>will rename a door with name <b>Exterior56</b> as <b>ExteriorDoor_56</b>."));
		d_keywordsLbl = new HTMLLabel("<a href=Expand>Expand Keywords...</a>");
		d_keywordsLbl.setOpenLinksAsWebpages(false);
		// The "Expand" link replaces the label with one link per keyword, and every other link
		// description is treated as a keyword to insert.
		d_keywordsLbl.addHyperlinkListener((e) -> {
			if(e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
				return;

			switch(e.getDescription()) {
			case "Expand":
				StringBuilder sb = new StringBuilder();
				for(KeywordInfo<T> keyword : d_keywords)
					sb.append(String.format("<a href=%1$s>%1$s</a> - %2$s<br>", keyword.keyword(), keyword.desc()));
				d_keywordsLbl.setText(sb.toString());
				// The preferred size was fixed at 500 wide in the constructor; clearing it lets
				// pack() grow the dialog to fit the longer keyword list.
				RenameDialog.this.getContentPane().setPreferredSize(null);
				RenameDialog.this.pack();
				break;
			default:
				// The caret position is captured before focus moves, so the keyword lands where
				// the caret was when the link was clicked.
				int carotPos = d_renameField.getCaretPosition();
				String keyword = formatKeyword(e.getDescription());
				d_renameField.requestFocus();
				// Insert the keyword at the caret two event cycles later, after the focus request has been handled
				EventQueue.invokeLater(() -> {
					EventQueue.invokeLater(() -> {
						try {
							d_renameField.getDocument().insertString(carotPos, keyword, null);
							int newPos = carotPos + keyword.length();
							// An empty selection at the end of the inserted text puts the caret
							// after the keyword. For example, caret 4 plus "${type}" (7 chars)
							// gives caret 11.
							d_renameField.select(newPos, newPos);
						} catch (BadLocationException ex) {
							TeciLogging.log(LOGGER, ex);
						}
					});
				});
				break;
			}
		});

		d_templateLbl.setWrapEnabled(true);

		d_useTemplatesCB.setToolTipText(Intl.intl("Rename objects according to object or project properties."));

		// Layout all the pieces
		final guiPanel dialogPanel = this.getDialogPane();
		dialogPanel.setLayout(new MigLayout("insets 0, gap 6, hidemode 3", "[fill][fill,grow]"));
		dialogPanel.add(new guiLabel(Intl.intl("Enter the new name:")));
		dialogPanel.add(d_renameField, "growx, span, wrap");

		// Templates checkbox
		dialogPanel.add(d_useTemplatesCB, "growx, span, wrap");
		dialogPanel.add(d_templateLbl, "gapleft 18, growx, span, wrap");
		dialogPanel.add(d_keywordsLbl, "gapleft 18, growx, span, wrap");

		LinkStatus.link(d_useTemplatesCB, new Component[] {d_templateLbl,d_keywordsLbl});

		dialogPanel.setSize(500, 1);
		// Fixes the width at 500 while keeping the height the layout computed.
		this.getContentPane().setPreferredSize(new Dimension(500, this.getContentPane().getPreferredSize().height));
		this.setResizable(true);

		// Populate existing name
		if(!selection.isEmpty() && theUtil.isUniform(selection, (T first,T second) -> callback.getName(first).equals(callback.getName(second)))) {
			String name = callback.getName(selection.iterator().next());
			d_renameField.setText(name);
		}
		// Name keyword is available? Enable renaming with templates
		else if(d_keywords.stream().anyMatch((k) -> (k.keywordTest == null && k.keyword.equals(NAME_KEYWORD)))) {
			d_renameField.setText(formatKeyword(NAME_KEYWORD));
			d_useTemplatesCB.setSelected(true);
		} else
			d_renameField.setText("");
	}

	/**
	 * Strips leading digits and then trailing digits. For example, "12Exterior56" gives
	 * "Exterior", and an all-digit "123" gives "".
	 */
	private static <T> String getBasename(ICallback<T> callback, T named) {
		String name = callback.getName(named);
		int i;
		for(i=0; i<name.length(); i++) {
			if(!Character.isDigit(name.charAt(i)))
				break;
		}
		name = name.substring(i);
		for(i=name.length(); i>0; i--) {
			if(!Character.isDigit(name.charAt(i-1)))
				break;
		}
		return name.substring(0,i);
	}

	/**
	 * Returns the leading run of digits. For example, "56Door" gives "56", and "Door" gives "".
	 */
	private static String parsePreNumString(String s) {
		int i,l;
		for(i=0,l=s.length(); i<l; i++) {
			if(!Character.isDigit(s.charAt(i)))
				break;
		}
		return s.substring(0, i);
	}
	/**
	 * Returns the trailing run of digits. For example, "Exterior56" gives "56".
	 */
	private static String parsePostNumString(String s) {
		int i;
		for(i=s.length(); i>0; i--) {
			if(!Character.isDigit(s.charAt(i-1)))
				break;
		}
		return s.substring(i);
	}

	/**
	 * Walks up at most x ancestors and keeps the name of the highest one reached with a non-empty
	 * name. The first parent's name is taken even if empty and is replaced only by later non-empty
	 * names. If the walk ends with an empty name, or x <= 0, the object's own name is returned.
	 * With x=3 and only two ancestors, the loop stops on null and the grandparent's name is
	 * returned.
	 */
	private static <T> String getParentXName(ICallback<T> callback, T obj, int x) {
		if(x <= 0)
			return callback.getName(obj);
		String topNonEmptyName = "";
		Object parentX = callback.getParent(obj);
		if(parentX != null)
			topNonEmptyName = callback.getName(parentX);
		for(int j=1; j<x && parentX!=null; j++) {
			parentX = callback.getParent(parentX);
			if(parentX != null) {
				String parentXName = callback.getName(parentX);
				if(!parentXName.isEmpty())
					topNonEmptyName = parentXName;
			}
		}
		return topNonEmptyName.isEmpty() ? callback.getName(obj) : topNonEmptyName;
	}

	/**
	 * Parses the trailing digits: "parent_name-3" gives 3. With no trailing digits the substring
	 * is "", parseInt throws, and -1 is returned; a digit run too large for an int also ends at
	 * -1.
	 */
	private static int parseParentIx(String parentNameXStr) {
		int i;
		for(i=parentNameXStr.length(); i>0; i--) {
			if(!Character.isDigit(parentNameXStr.charAt(i-1)))
				break;
		}
		try {
			return Integer.parseInt(parentNameXStr.substring(i));
		} catch(Throwable t) {

		}
		return -1;
	}

	/**
	 * Maps each object to its 0-based position in iteration order, by reference identity. If the
	 * same instance appears twice, its later position overwrites the earlier one.
	 */
	private static <T> Map<T,Integer> toIndexMap(Collection<? extends T> objs) {
		Map<T,Integer> result = new IdentityHashMap<>();
		int ix = 0;
		for(T o : objs) {
			result.put(o, ix++);
		}
		return result;
	}

	private final static String NAME_KEYWORD = Intl.intl("name");
	private final static String formatKeyword(String keyword) {
		return String.format("${%s}", keyword);
	}

	public enum DefaultKeywordOpts {
		PARENT_NAME,
		PARENT_NAME_X,
		NAME,
		BASE_NAME,
		PRE_NUM,
		POST_NUM,
		SELECTION_IX,
		GLOBAL_IX,
		LOCAL_IX,
		RESULTS_ID,
		TYPE;
	}

	public static <T> List<KeywordInfo<T>> getDefaultKeywords(ICallback<T> callback, Collection<? extends T> selection) {
		return getDefaultKeywords(callback, selection, EnumSet.allOf(DefaultKeywordOpts.class));
	}

	/**
	 * Adds keywords in a fixed order for each enabled option. The three index caches are captured
	 * by the lambdas and shared across the returned list. Each selection, parent or root is
	 * therefore indexed once, at first use, and reused for every later object; hierarchy changes
	 * after that are not seen by the same list.
	 */
	public static <T> List<KeywordInfo<T>> getDefaultKeywords(ICallback<T> callback, Collection<? extends T> selection, EnumSet<DefaultKeywordOpts> options) {
		Map<Object,Map<Object,Integer>> globalIxes = new IdentityHashMap<>();
		Map<Object,Map<Object,Integer>> parentLocalixes = new IdentityHashMap<>();
		CachedValue<Map<T,Integer>> selectionIndexes = new CachedValue<>();

		// Accepts keys that start with the prefix returned by Intl.intl and end in digits, such as
		// "parent_name-2". The lambda below reparses the depth from the key it receives.
		final Predicate<String> parentIxTest = key -> key.startsWith(Intl.intl("parent_name-")) && parseParentIx(key) != -1;

		final List<KeywordInfo<T>> keywords = new ArrayList<>();

		if(options.contains(DefaultKeywordOpts.PARENT_NAME))
			keywords.add(new KeywordInfo<>(
					Intl.intl("parent_name"),
					Intl.intl("Includes the name of the parent."),
					(key, obj) -> {
						Object parent = callback.getParent(obj);
						if(parent == null)
							return "";
						return callback.getName(parent);
					}));

		if(options.contains(DefaultKeywordOpts.PARENT_NAME_X))
			keywords.add(new KeywordInfo<>(
					Intl.intl("parent_name-x"),
					parentIxTest,
					Intl.intl("Where x is a number. Will go up the parent hierarchy x times."),
					(key, obj) -> {
						final int parentDepth = parseParentIx(key);
						return getParentXName(callback, obj, parentDepth);
					}));

		if(options.contains(DefaultKeywordOpts.NAME))
			keywords.add(new KeywordInfo<>(
					NAME_KEYWORD,
					Intl.intl("Includes the full existing name of the object."),
					(key, obj) -> callback.getName(obj)));

		if(options.contains(DefaultKeywordOpts.BASE_NAME))
			keywords.add(new KeywordInfo<>(
					Intl.intl("base_name"),
					Intl.intl("Includes the existing name without any leading or trailing numbers."),
					(key, obj) -> getBasename(callback,obj)));

		if(options.contains(DefaultKeywordOpts.PRE_NUM))
			keywords.add(new KeywordInfo<>(
					Intl.intl("pre_num"),
					Intl.intl("Includes any number at the beginning of the existing name."),
					(key, obj) -> parsePreNumString(callback.getName(obj))));

		if(options.contains(DefaultKeywordOpts.POST_NUM))
			keywords.add(new KeywordInfo<>(
					Intl.intl("post_num"),
					Intl.intl("Includes any number at the end of the existing name."),
					(key, obj) -> parsePostNumString(callback.getName(obj))));

		if(options.contains(DefaultKeywordOpts.SELECTION_IX))
			keywords.add(new KeywordInfo<>(
					Intl.intl("sel_index"),
					Intl.intl("Includes the 1-based index of the item in the current selection."),
					(key, obj) -> {
						// An object absent from the selection gets -2 and prints as "-1". The
						// third selected object has index 2 and prints as "3".
						final IntSupplier getIx = () -> selectionIndexes.computeIfAbsent(() -> toIndexMap(selection)).getOrDefault(obj, -2);
						return Integer.toString(getIx.getAsInt() + 1);
					}));

		if(options.contains(DefaultKeywordOpts.LOCAL_IX))
			keywords.add(new KeywordInfo<>(
					Intl.intl("local_index"),
					Intl.intl("Includes the 1-based index of the item within its parent group."),
					(key, obj) -> {
						final IntSupplier getIx = () -> {
							Object parent = callback.getParent(obj);
							if(parent == null)
								return -1;
							// Without a parent the result is "-1"; an object missing from its
							// parent's children also prints "-1", because -2 + 1 = -1.
							return parentLocalixes.computeIfAbsent(parent, p -> toIndexMap(callback.getChildren(p))).getOrDefault(obj, -2) + 1;
						};
						return Integer.toString(getIx.getAsInt());
					}));

		if(options.contains(DefaultKeywordOpts.GLOBAL_IX))
			keywords.add(new KeywordInfo<>(
					Intl.intl("global_index"),
					Intl.intl("Includes the 1-based index of the item within its top-level type group."),
					(key, obj) -> {
						final IntSupplier getIx = () -> {
							Object root = callback.getRoot(obj);
							if(root == null)
								return -1;
							// Same scheme as local_index, but positions come from the root's
							// flattened hierarchy.
							return globalIxes.computeIfAbsent(root, r -> toIndexMap(callback.flattenHierarchy(r))).getOrDefault(obj, -2) + 1;
						};
						return Integer.toString(getIx.getAsInt());
					}));

		if(options.contains(DefaultKeywordOpts.RESULTS_ID))
			keywords.add(new KeywordInfo<>(
					Intl.intl("results_id"),
					Intl.intl("Includes the globally-unique 64-bit integer ID of the object, if available."),
					(key, obj) -> {
						OptionalLong id = callback.getResultsId(obj);
						if(!id.isPresent())
							return "";
						// The ID is written as uppercase hex, left-padded with zeros to 16 digits,
						// so 255 gives "00000000000000FF". Negative IDs already produce 16 digits
						// and are returned as is.
						String str = Long.toHexString(id.getAsLong()).toUpperCase();
						if(str.length() >= 16)
							return str;
						final StringBuilder sb = new StringBuilder(16);
						for(int m=0; m<16-str.length(); m++)
							sb.append('0');
						sb.append(str);
						return sb.toString();
					}));

		if(options.contains(DefaultKeywordOpts.TYPE))
			keywords.add(new KeywordInfo<>(
					Intl.intl("type"),
					Intl.intl("Includes the object type."),
					(key, obj) -> callback.getTypeString(obj)));

		return keywords;
	}

	public String getRenameText() {
		return d_renameField.getText();
	}

	public boolean isTemplate() {
		return d_useTemplatesCB.isSelected();
	}

	public List<String> generateNames(T[] objs) {
		return generateNames(Arrays.asList(objs));
	}

	/**
	 * A SameName gives n copies of its one name. Otherwise the stored function is applied per
	 * object; after a partial rename confirmation it is a map lookup, so objects left out of the
	 * map get null under the Map.get contract.
	 */
	public List<String> generateNames(Collection<? extends T> objs) {
		if(d_resultNames == null)
			return Collections.emptyList();
		if(d_resultNames instanceof SameName sn)
			return Collections.nCopies(objs.size(), sn.name);
		final List<String> result = new ArrayList<>(objs.size());
		for(T obj : objs) {
			result.add(d_resultNames.apply(obj));
		}
		return result;
	}

	/**
	 * Returns null when there is nothing to rename. It returns a one-element array for a literal
	 * name applied to all objects, or else one substituted name per object in iteration order.
	 * With a single selected object a template also yields one element, which generateAllNames
	 * treats as a shared name with the same result.
	 */
	private String[] generateNamesImpl(Collection<? extends T> objs) {
		final String text = getRenameText();
		if(text == null || text.isEmpty())
			return null;
		if(!isTemplate())
			return new String[] {text};
		if(text.equals(formatKeyword(NAME_KEYWORD)))
			return null;

		final String[] newNames = new String[objs.size()];
		final KeywordLookup<T> lookup = new KeywordLookup<>(d_keywords);
		final StringSubstitutor substitutor = new StringSubstitutor(lookup);

		int ix = 0;
		for(T obj : objs) {
			// StringSubstitutor calls the one-argument lookup, which reads this object, so the
			// object must be set before each replace.
			lookup.setLookupObj(obj);
			newNames[ix++] = substitutor.replace(text);
		}
		return newNames;
	}

	/**
	 * Marks a single literal name shared by all objects, which lets generateNames answer with
	 * nCopies.
	 */
	private static class SameName<T> implements Function<T,String> {
		private final String name;

		private SameName(String name) {
			this.name = name;
		}

		@Override
		public String apply(T t) {
			return name;
		}
	}

	/**
	 * Parents, children and roots are typed Object because they need not be T. A null from
	 * getUniqueNameGroup means the object has no uniqueness constraint.
	 */
	public static interface ICallback<T> {
		public Object getRoot(T obj);
		public Object getParent(Object obj);
		public List<Object> getChildren(Object parent);
		public List<Object> flattenHierarchy(Object root);
		public String getName(Object obj);
		public String getTypeString(T obj);
		public OptionalLong getResultsId(T obj);
		public Predicate<String> getNameValidator(T obj);
		public Object getUniqueNameGroup(T obj);
		public Collection<?> getGroupObjs(Object uniqueNameTok);
	}

	private Function<T,String> generateAllNames() {
		final String[] names = generateNamesImpl(d_selection);
		if(names == null)
			return null;

		// A one-element array is a name shared by everyone; longer arrays are paired with
		// d_selection by position.
		if(names.length == 1)
			return new SameName<>(names[0]);

		int ix = 0;
		Map<T,String> result = new LinkedIdentityHashMap<>();
		for(T obj : d_selection)  {
			result.put(obj, names[ix++]);
		}
		return result::get;
	}

	/**
	 * Each object whose new name fails its validator, or collides within its unique-name group,
	 * becomes non-renameable. Each group's name set is seeded once with the names of group members
	 * outside the selection. New names are then added one by one, so among selected objects
	 * sharing a new name, the first passes and later ones conflict. With a null parent no dialog
	 * is shown, and any conflict returns empty.
	 */
	public static <T> Optional<Function<? super T,String>> validateNames(Window parent, ICallback<T> callback, Collection<? extends T> selection, Function<? super T,String> resultNames) {
		Map<Object,Set<String>> allUniqueNames = new HashMap<>();
		List<T> violatesNaming = new ArrayList<>();
		List<T> violatesUniqueness = new ArrayList<>();
		Set<T> nonRenameable = new LinkedIdentityHashSet<>();

		for(T obj : selection) {
			final String newName = resultNames.apply(obj);
			final Predicate<String> validator = callback.getNameValidator(obj);
			if(!validator.test(newName)) {
				violatesNaming.add(obj);
				nonRenameable.add(obj);
			}
			final Object uniqueNameTok = callback.getUniqueNameGroup(obj);
			if(uniqueNameTok != null) {
				final Set<String> uniqueNames = allUniqueNames.computeIfAbsent(uniqueNameTok, tok -> callback.getGroupObjs(uniqueNameTok).stream()
						.filter((o) -> !selection.contains(o))
						.map((o) -> callback.getName(o))
						.collect(Collectors.toCollection(() -> new HashSet<String>())));
				// add returns false when the name is already present, from an outside member or
				// from an earlier selected object.
				if(!uniqueNames.add(newName)) {
					nonRenameable.add(obj);
					violatesUniqueness.add(obj);
				}
			}
		}

		// Lists the distinct type strings, sorted, as one bullet each; an empty list gives "" so
		// that section is omitted.
		BiFunction<String,List<T>,String> formatTypes = (msg, objs) -> {
			if(objs.isEmpty())
				return "";
			StringBuilder message = new StringBuilder();
			message.append("<br>");
			message.append(msg);
			final List<String> types = objs.stream().map((o) -> callback.getTypeString(o)).distinct().sorted().toList();
			for(String badType : types)
				message.append(String.format("<br>&nbsp;&nbsp;&nbsp;&nbsp;\u2022 <b>%s</b>", badType));
			return message.toString();
		};

		final Supplier<String> getViolations = () -> {
			String message = "";
			message += formatTypes.apply(Intl.intl("The following object types require special naming conventions:"), violatesNaming);
			message += formatTypes.apply(Intl.intl("The following object types require unique names:"), violatesUniqueness);
			return message;
		};

		// When every object conflicts nothing is renamed. An empty selection also lands here,
		// since 0 equals 0.
		if(nonRenameable.size() == selection.size()) {
			if(parent != null) {
				String message = "<html><p>" + Intl.intl("None of the selected objects can be renamed.");
				message += getViolations.get();
				message += "<br>" + Intl.intl("Adjust the name and try again.");
				JOptionPane.showMessageDialog(parent, message, Intl.intl("Invalid Names"), JOptionPane.WARNING_MESSAGE);
			}
			return Optional.empty();
		}

		if(!nonRenameable.isEmpty()) {
			if(parent == null)
				return Optional.empty();

			String message = "<html><p>" + String.format(Intl.intl("%d objects in the selection cannot be renamed."), nonRenameable.size());
			message += getViolations.get();
			message += "<br>" + String.format(Intl.intl("Click <b>OK</b> to rename the remaining %d non-conflicting objects."), selection.size() - nonRenameable.size());
			
			final int option = JOptionPane.showConfirmDialog(parent, message, Intl.intl("Invalid Names"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			switch(option) {
			case JOptionPane.OK_OPTION:
				// Construct new name map for only the objects that can actually be renamed
				Map<T,String> newNames = new LinkedIdentityHashMap<>(selection.size() - nonRenameable.size());
				for(T obj : selection) {
					if(nonRenameable.contains(obj))
						continue;
					newNames.put(obj, resultNames.apply(obj));
				}

				resultNames = newNames::get;
				break;
			default:
				return Optional.empty();
			}
		}

		return Optional.of(resultNames);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn, allowModify))
			return false;

		final String renameText = d_renameField.getText();

		if(d_useTemplatesCB.isSelected()) {
			final Map<String,String> keyRefMap = new HashMap<>();
			d_keywords.stream().filter((keyInfo) -> keyInfo.keywordTest() == null).forEach((keyInfo) -> keyRefMap.put(keyInfo.keyword(), ""));
			final List<KeywordInfo<T>> customKeywords = d_keywords.stream().filter((keyInfo) -> keyInfo.keywordTest() != null).toList();
			final List<String> invalidKeywords = new ArrayList<>();

			StringLookup lookup = str -> {
				final String result = keyRefMap.get(str);
				if(result != null)
					return result;
				final Optional<String> oresult = customKeywords.stream()
						.filter((kw) -> kw.keywordTest().test(str))
						.findFirst()
						.map((kw) -> kw.keyword());
				if(!oresult.isPresent()) {
					invalidKeywords.add(str);
					return null;
				}
				return oresult.get();
			};

			final StringSubstitutor stringSub = new StringSubstitutor(lookup);
			stringSub.setEnableUndefinedVariableException(true);

			try {
				stringSub.replace(renameText);
			} catch (IllegalArgumentException e) {
				if(showWarn)
					guiDialog.showInvalidEntryMessage(this, "<html>" + String.format(Intl.intl("Unrecognized keyword used in template: <b>%s</b>"), !invalidKeywords.isEmpty() ? invalidKeywords.get(0) : ""));
				return false;
			}
		}

		// Recomputed on every validation, so the names always match the current field text and
		// checkbox.
		this.d_resultNames = generateAllNames();

		if(d_resultNames != null) {
			// Passing null instead of this suppresses the warning dialogs when showWarn is false.
			final Optional<Function<? super T,String>> validated = validateNames(showWarn ? this : null, d_callback, d_selection, d_resultNames);
			if(validated.isEmpty())
				return false;
			this.d_resultNames = validated.get();
		}

		return true;
	}

	/**
	 * Exact keywords are found by map lookup first; otherwise the first pattern keyword whose test
	 * accepts the key is used.
	 */
	private static class KeywordLookup<T> implements BiStringLookup<T> {
		private final Map<String,KeywordInfo<T>> d_keywords = new HashMap<>();
		private final List<KeywordInfo<T>> d_customKeywords;
		private T nextObj;
		public KeywordLookup(Collection<KeywordInfo<T>> keywords) {
			keywords.stream().filter((k) -> k.keywordTest == null).forEach((k) -> d_keywords.put(k.keyword, k));
			d_customKeywords = keywords.stream().filter((k) -> k.keywordTest != null).toList();
			nextObj = null;
		}
		@Override
		public String lookup(String key) {
			return lookup(key, nextObj);
		}
		@Override
		public String lookup(String key, T obj) {
			final KeywordInfo<T> keywordInfo = d_keywords.get(key);
			if(keywordInfo == null) {
				// An unmatched key is returned as its own text, so "${foo}" would become "foo".
				// validateData rejects such keys before names are generated.
				return d_customKeywords.stream()
						.filter((k) -> k.keywordTest.test(key))
						.findFirst()
						.map((k) -> k.lookup.apply(key,obj))
						.orElse(key);
			}
			return keywordInfo.lookup.apply(key, obj);
		}
		public void setLookupObj(T obj) {
			this.nextObj = obj;
		}
	}
}

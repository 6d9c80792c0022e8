/*
 * Modal dialog where the user chooses how a set of selected tags is combined and whether the
 * matching objects are listed or selected, and which then finds those objects. The caller sets the
 * tags with setTags, shows the dialog, and reads getTagsCombine and getShowMode. getTaggedObjs
 * maps the chosen mode to one of four static searches. Each search walks every taggable object
 * that an ICallback supplies. Results are collected in LinkedIdentityHashSet instances.
 */
package melvotra.gui.dialogs;

import static melvotra.Intl.intl;

import java.awt.Window;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.miginfocom.swing.MigLayout;

import melvotra.gui.MultiLineLabel;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class ShowTaggedObjsDialog extends guiDialog
{
	private static final long serialVersionUID = 39583838183491984L;

	/**
	 * The two radio choices crossed with the exclude checkbox give four search modes; desc holds
	 * the localized label for each.
	 */
	public static enum TagsCombineMode
	{
		ANY(intl("Any of")),
		ALL(intl("All of")),
		ONLY(intl("Only")),
		EXACT(intl("Exactly"));

		public final String desc;
		TagsCombineMode(String desc)
		{
			this.desc = desc;
		}
	}

	public static enum ShowObjectsMode
	{
		LIST,
		SELECT
	}

	/**
	 * Supplies the search space: every object that may carry tags, and the tag set of any one
	 * object.
	 */
	public static interface ICallback<ObjT, TagT>
	{
		Collection<? extends ObjT> getAllTaggable();
		Set<? extends TagT> getTags(ObjT x);
	}

	// Members
	private final MultiLineLabel d_tagLbl = new MultiLineLabel("", MultiLineLabel.Type.SELECTABLE);
	private final guiRadioButton d_anyTags = new guiRadioButton("<html>" + intl("Objects must have <b>at least 1</b> of the selected tags."));
	private final guiRadioButton d_allTags = new guiRadioButton("<html>" + intl("Objects must have <b>all</b> of the selected tags."));
	/**
	 * Adds an exclusion rule to either radio choice: with it on, ANY becomes ONLY and ALL becomes
	 * EXACT.
	 */
	private final guiCheckBox d_limitTags = new guiCheckBox(intl("Exclude objects with other tags"));
	private final guiRadioButton d_showByList;
	private final guiRadioButton d_showBySelection;

	public ShowTaggedObjsDialog(Window owner)
	{
		super(owner, intl("Show Tagged Objects"), OK | CANCEL);

		// Initialize
		d_limitTags.setToolTipText(intl("Excludes objects that have tags not in the selection."));
		new guiButtonGroup(d_anyTags, d_allTags);

		d_showByList = new guiRadioButton(intl("Show in a List"));
		d_showByList.setToolTipText(intl("Show a list of the tagged objects."));

		d_showBySelection = new guiRadioButton(intl("Select Tagged Objects"));
		d_showBySelection.setToolTipText(intl("Select the tagged objects"));
		new guiButtonGroup(d_showByList, d_showBySelection);

		// Layout
		guiPanel pnl = getDialogPane();
		// The tags row grows with the dialog while the options row keeps its preferred height.
		pnl.setLayout(new MigLayout("fill, insets 0", "", "[grow][grow 0]"));

		guiPanel tagsPnl = new guiPanel(new MigLayout("fill, insets 0", "", "[grow 0][grow]"));
		tagsPnl.add(new TitleSeparator(intl("Selected Tags")), "growx, wrap");
		tagsPnl.add(d_tagLbl, "gapleft 18, grow, wrap");

		// hidemode 3 lets the radios that setTags hides take up no space.
		guiPanel optionsPnl = new guiPanel(new MigLayout("fill, insets 0, hidemode 3"));
		optionsPnl.add(new TitleSeparator(intl("Tagged Objects")), "grow, wrap");
		optionsPnl.add(d_anyTags, "gapleft 18, wrap");
		optionsPnl.add(d_allTags, "gapleft 18, wrap");
		optionsPnl.add(d_limitTags, "gapleft 18, wrap");
		optionsPnl.add(new TitleSeparator(intl("Tag Display")), "grow, wrap");
		optionsPnl.add(d_showByList, "gapleft 18, wrap");
		optionsPnl.add(d_showBySelection, "gapleft 18, wrap");

		pnl.add(tagsPnl, "grow, wrap");
		pnl.add(optionsPnl, "wrap");

		// Initial options
		d_anyTags.setSelected(true);
		d_showByList.setSelected(true);
	}

	public <T> void setTags(Collection<? extends T> tags, Function<? super T, String> getTagName)
	{
		// With one tag or none, any-of and all-of match the same objects, so the choice between
		// them is hidden.
		d_anyTags.setVisible(tags.size() > 1);
		d_allTags.setVisible(tags.size() > 1);

		// Tag names are joined in the given order, so tags named a and b show as "a, b".
		d_tagLbl.setText(String.join(", ", theUtil.map(tags, getTagName)));
		pack();
		pack();
	}

	@Override
	public int doModal()
	{
		return super.doModal();
	}

	/**
	 * For example, all-of checked with the exclude box ticked yields EXACT.
	 */
	public TagsCombineMode getTagsCombine()
	{
		boolean limit = d_limitTags.isSelected();

		// Check All selected
		if (d_allTags.isSelected() && !limit)
			return TagsCombineMode.ALL;
		if (d_allTags.isSelected() && limit)
			return TagsCombineMode.EXACT;

		// Check Any selected
		if (d_anyTags.isSelected() && !limit)
			return TagsCombineMode.ANY;
		if (d_anyTags.isSelected() && limit)
			return TagsCombineMode.ONLY;

		// Reached only if neither radio is selected; with assertions enabled this fails, otherwise
		// ANY is used.
		assert false;
		return TagsCombineMode.ANY;
	}

	public ShowObjectsMode getShowMode()
	{
		if (d_showByList.isSelected())
			return ShowObjectsMode.LIST;

		return ShowObjectsMode.SELECT;
	}

	/**
	 * tags is the user's selection; the dialog's current state decides which search runs.
	 */
	public <ObjT, TagT> Set<ObjT> getTaggedObjs(ICallback<ObjT, TagT> callback, Set<TagT> tags)
	{
		return switch (getTagsCombine())
		{
			case ANY -> getObjsAny(callback, tags);
			case ALL -> getObjsAll(callback, tags);
			case ONLY -> getObjsOnly(callback, tags);
			case EXACT -> getObjsExact(callback, tags);
		};
	}

	/**
	 * The break means the consumer sees each object at most once, on its first tag that passes the
	 * test, even when several tags match.
	 */
	private static <ObjT, TagT> void getTaggedObjs(ShowTaggedObjsDialog.ICallback<ObjT,TagT> callback,
												   Predicate<? super TagT> referencedTest,
												   Consumer<? super ObjT> consumer)
	{
		// Find all referencing objects by testing each object's references
		for (ObjT obj : callback.getAllTaggable())
		{
			for (TagT ref : callback.getTags(obj))
			{
				if (referencedTest.test(ref))
				{
					consumer.accept(obj);
					break;
				}
			}
		}
	}

	/**
	 * Union: keeps objects that carry at least one selected tag, tested with the set's contains.
	 */
	public static <ObjT, TagT> LinkedIdentityHashSet<ObjT> getObjsAny(ShowTaggedObjsDialog.ICallback<ObjT,TagT> callback, Set<TagT> selectedTags)
	{
		LinkedIdentityHashSet<ObjT> referencing = new LinkedIdentityHashSet<>();
		getTaggedObjs(callback, selectedTags::contains, src -> referencing.add(src));
		return referencing;
	}

	public static <ObjT, TagT> LinkedIdentityHashSet<ObjT> getObjsAll(ShowTaggedObjsDialog.ICallback<ObjT,TagT> callback, Set<TagT> selectedTags)
	{
		LinkedIdentityHashSet<ObjT> combined = new LinkedIdentityHashSet<>();  // The combined set

		boolean initialized = false;

		// Builds an intersection tag by tag: the first tag seeds the set, and each later tag keeps
		// only the objects also found for it. For example, tags x and y with objects A{x,y} and
		// B{x} give {A,B} and then {A}. An empty selection returns an empty set.
		for (TagT tag : selectedTags)
		{
			if (!initialized)
			{
				// The lambda parameter is a tag, and it is compared to the current tag by
				// reference.
				getTaggedObjs(callback, obj -> tag == obj, src -> combined.add(src));  // Find all objects with this tag
				initialized = true;
				continue;
			}

			// Get all referencing objects
			LinkedIdentityHashSet<ObjT> withTag = new LinkedIdentityHashSet<>();
			getTaggedObjs(callback, obj -> tag == obj, src -> withTag.add(src));

			// Retain only objects in this set
			combined.retainAll(withTag);
		}

		return combined;
	}

	public static <ObjT, TagT> LinkedIdentityHashSet<ObjT> getObjsOnly(ShowTaggedObjsDialog.ICallback<ObjT,TagT> callback, Set<TagT> selectedTags)
	{
		// ONLY tagged with the selected tags

		LinkedIdentityHashSet<ObjT> objs = new LinkedIdentityHashSet<>();
		getTaggedObjs(callback, obj -> selectedTags.contains(obj), src -> objs.add(src));    // Find all objects with at least 1 tag

		// Find all objects that have tags other than the selected tags
		LinkedIdentityHashSet<ObjT> forbidden = new LinkedIdentityHashSet<>();
		// Forbidden objects are gathered first and removed after the loop, because objs cannot be
		// changed while it is being iterated.
		for (ObjT obj : objs)
		{
			for (TagT tags : callback.getTags(obj))
			{
				if (!selectedTags.contains(tags))
				{
					forbidden.add(obj);
					break;
				}
			}
		}

		objs.removeAll(forbidden);    // Remove the forbidden objects from the main set
		return objs;
	}

	public static <ObjT, TagT> LinkedIdentityHashSet<ObjT> getObjsExact(ShowTaggedObjsDialog.ICallback<ObjT,TagT> callback, Set<TagT> selectedTags)
	{
		LinkedIdentityHashSet<ObjT> objs = new LinkedIdentityHashSet<>();
		// The predicate narrows the candidates to objects that carry some selected tag. An object
		// is kept only when its whole tag set equals the selection under Set.equals. For example,
		// the selection {x,y} keeps A{x,y} but not B{x} or C{x,y,z}. An empty selection keeps
		// nothing, because no tag passes the predicate.
		getTaggedObjs(callback, obj -> selectedTags.contains(obj), src ->
		{
			Set<? extends TagT> objTags = callback.getTags(src);
			if (objTags.equals(selectedTags))
			{
				objs.add(src);
			}
		});
		return objs;
	}
}

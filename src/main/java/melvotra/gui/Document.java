package melvotra.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

/**
 * Document holds data and keeps track of the views that display it, notifying
 * them when the data changes.
 */
public abstract class Document {

	private final Set<View> d_views;

	public Document() {
		this.d_views = new LinkedIdentityHashSet<>();
	}

	public void addView(View v)
	{
		// Null views are ignored.
		if (v == null) {
			return;
		}

		d_views.add(v);
	}

	public void removeView(View v)
	{
		d_views.remove(v);
	}

	public Collection<View> getViews()
	{
		// Read-only view of the live set; it is not a copy.
		return Collections.unmodifiableCollection(d_views);
	}

	/**
	 * Remove and close all views that were associated with this document.
	 */
	public void removeAndCloseAllViews()
	{
		for (View v: d_views) {
			v.close();
		}

		d_views.clear();
	}

	public void updateViews() {
		this.updateViews(null);
	}

	public void updateViews(View sender) {
		for (View v: d_views) {
			// The sender is compared by reference. A null sender means every view is updated.
			if (v == sender) {
				continue;
			}

			v.update(this);
		}
	}
}

package jalnenia.util.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

/**
 * An adapter which automatically triggers "more needed" events
 */
public class ExtendableAdapterList extends AdapterList {

	/**
	 * Listens for add requests
	 */
	public interface AddListener {
		/**
		 * @param adapter The adapter whose {@link ExtendableAdapterList#onMoreNeeded(int, int)} was invoked
		 * @param start Index being requested
		 * @param count number of items being generated
		 */
		 void onAdd(ExtendableAdapterList adapter, int start, int count);
	}

	/**
	 * Min. count of "hidden" remaining items before more are needed
	 */
	private int mMinEndCount = 0;
	/**
	 * The "add more" listener (may be null)
	 */
	private AddListener mAddListener = null;

	/**
	 * Called when more items are needed
	 * @param start Index being requested
	 * @param count Number of additional entries required
	 */
	protected void onMoreNeeded(int start,int count) {
	}

	/**
	 * Trigger the 'more needed' event
	 * @param pos The position requested as if there will be a real one
	 * @param old The old view - assumed to be compatible
	 * @param parent The view parent
	 */
	@Override
	public View getView(int pos, View old, ViewGroup parent) {
		// check if event being invoked for EXTRA items that do not really exist yet !!!
		int maxIndex = getMinEndCount() + pos;
		// Fires when the lookahead window reaches past all known items, placeholders included. It
		// is raised on every such getView call, so the same range can be requested repeatedly
		// until items arrive.
		if (maxIndex >= getTotalCount()) {
			// E.g. 20 items, no placeholders, min end count 5: position 15 gives start 20 and
			// count 1; position 17 gives start 22 and count 3.
			int count = maxIndex + 1 - getTotalCount();
			// notify about the new items needed
			onMoreNeeded(maxIndex, count);

			// and also through listener if necessary
			if (null != mAddListener) {
				// The listener is told after the onMoreNeeded hook, with the same start and count.
				mAddListener.onAdd(this, maxIndex, count);
			}
		}

		// Positions at or beyond getCount() still come back as null from the base adapter.
		return super.getView(pos, old, parent);
	}

	/**
	 * Replaces current collection with a new one. Notifies {@link #onMoreNeeded(int, int)} if needed.
	 * @param items Items to be loaded
	 */
	@Override
	public void setItemArray(Collection<? extends Item> items) {
		super.setItemArray(items);

		// Only the hook runs here, not the listener. From a constructor taking items this runs
		// inside the super constructor before mMinEndCount is assigned, so the count is 0 then.
		if ((null == items) || items.isEmpty()) {
			onMoreNeeded(0, getMinEndCount());
		}
	}

	/**
	 * @return Total number of items, including "dummy" placeholders (e.g., loading elements)
	 */
	protected int getTotalCount() {
		// Placeholders count toward the threshold, e.g. 20 items plus 1 loading row make 21.
		return (getCount() + getLoadingCount());
	}

	/**
	 * @return Min. count of "hidden" remaining items before more are needed
	 */
	public int getMinEndCount() {
		return mMinEndCount;
	}

	/**
	 * @param v Min. count of "hidden" remaining items before more are needed
	 */
	public void setMinEndCount(int v) {
		mMinEndCount = v;
	}

	/**
	 * @return The "add more" listener (may be null)
	 */
	public AddListener getAddListener() {
		return mAddListener;
	}

	/**
	 * @param v The "add more" listener (may be null)
	 */
	public void setAddListener(AddListener v) {
		mAddListener = v;
	}

	/**
	 * Called by this class to determine if there are any "dummy" items (e.g., loading, ads)
	 * Default implementation returns ZERO (0). Note: this value does not change the number of items returned by {@link #getCount()}
	 * @return Current number of "dummy" items - e.g., loading
	 */
	public int getLoadingCount() {
		// Subclasses return their placeholder rows here so requests start early enough.
		return 0;
	}

	/**
	 * The default constructor
	 */
	public ExtendableAdapterList() {
		super();
	}

	/**
	 * @param minEndCount Min. count of "hidden" remaining items before more are needed
	 */
	public ExtendableAdapterList(int minEndCount) {
		mMinEndCount = minEndCount;
	}

	/**
	 * @param minEndCount Min. count of "hidden" remaining items before more are needed
	 * @param items Items for the initial collection
	 */
	public ExtendableAdapterList(int minEndCount, Item... items) {
		super(items);
		mMinEndCount = minEndCount;
	}

	/**
	 * @param items Items for the initial collection
	 */
	public ExtendableAdapterList(Collection<Item> items) {
		super(items);
	}

	/**
	 * @param items Items for the initial collection
	 * @param minEndCount Min. count of "hidden" remaining items before more are needed
	 */
	public ExtendableAdapterList(Collection<Item> items, int minEndCount) {
		super(items);
		mMinEndCount = minEndCount;
	}

	/**
	 * @param items Items for the initial collection
	 */
	public ExtendableAdapterList(Item... items) {
		super(items);
	}
}   // ExtendableAdapterList

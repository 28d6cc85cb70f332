package jalnenia.util.view.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter view base adapter
 */
public class AdapterList extends BaseAdapter {

	/**
	 * Item type being managed
	 */
	protected static class ItemType implements Comparable<ItemType> {
		/**
		 * Type being managed
		 */
		public int id = 0;
		/**
		 * Number of times this particular type is used by the adapter
		 * Can be weak (i.e., this value is not part of the equality test)
		 */
		public int count = 0;
		/**
		 * The key used to identify the type
		 */
		public Object key = null;

		/**
		 * Default constructor
		 */
		public ItemType() {
		}

		/**
		 * Class constructor
		 * @param id Type identifier
		 * @param count Reference count
		 * @param key Unique identifying key
		 */
		public ItemType(int id, int count, Object key) {
			this.id = id;
			this.count = count;
			this.key = key;
		}

		@Override
		public int compareTo(@NonNull ItemType another) {
			// Ids are small non-negative list positions, so the subtraction cannot overflow.
			return (id - another.id);
		}

		@Override
		public boolean equals(Object o) {
			// Equality, like ordering, looks at the id only; count and key are ignored.
			return ((o != null) && (o instanceof ItemType) && (id == ((ItemType) o).id));
		}
	}


	public interface Item {
		/**
		 * Updates (if necessary) the view being displayed for the item
		 * @param pos Item position being requested
		 * @param old Old (recycled) view - may be null
		 * @param parent The parent view being used
		 * @return The updated view
		 */
		 View getView(int pos, View old, ViewGroup parent);
	}   // Item interface


	/**
	 * Item view creator
	 * @param <T> The view type created by the item
	 */
	public abstract static class ItemBase<T extends View> implements Item {

		private T mView = null;

		@Override
		public final T getView(int pos, View old, ViewGroup parent) {
			// Reuse only when the recycled view is the one this item last created and its tag
			// still points back here; otherwise build a new one.
			if ((old != null) && old.equals(getView())) {
				// DO NOT RE-CREATE THE VIEW IF NOT NECESSARY
			} else {
				mView = createView(pos, old, parent);

				if (mView != null) {
					// The tag maps the view back to its item, which is how getView() detects that
					// the list recycled it for another item.
					mView.setTag(this);
				}

				// onCreateView runs only for a newly built view and onUpdateView on every call.
				// Either may receive null if createView returned null.
				onCreateView(pos, mView, parent);
			}

			onUpdateView(pos, mView, parent);

			return mView;
		}

		/**
		 * Called to extract the item from a view (may return null if not the correct view)
		 * @param v The view whose source item to extract
		 * @return The item whose view is belonging
		 */
		protected final ItemBase<? extends View> getItem(View v)
		{
			if (null == v)
				return null;

			Object o=v.getTag();

			if ((o == null) || (!(o instanceof ItemBase<?>)))
				return null;

			return (ItemBase<? extends View>) o;
		}   // getItem

		/**
		 * @return The view being displayed by the item (may be null)
		 */
		public T getView()
		{
			// drop the view if it no longer belongs to this item
			if (!equals(getItem(mView)))
				mView = null;

			return mView;
		}   // getView

		/**
		 * @param pos Item position being requested
		 * @param old Old (recycled) view - may be null
		 * @param parent The parent view being used
		 * @return The view being displayed for the item
		 */
		public abstract T createView(int pos, View old, ViewGroup parent);
		/**
		 * Called after the view has been created
		 * @param pos Item position being requested
		 * @param v View that was created
		 * @param parent The parent view being used
		 */
		protected void onCreateView(int pos, T v, ViewGroup parent) {
		}   // onCreateView
		/**
		 * Called after the view has been updated
		 * @param pos Item position being requested
		 * @param v View that was created
		 * @param parent The parent view being used
		 */
		protected void onUpdateView(int pos, T v, ViewGroup parent) {
		}   // onUpdateView

	}   // ItemBase

//-------------------------------------------------------------------------------------------------

	/**
	 * Contains item types being managed
	 */
	private final List<ItemType> mItemTypeArray = new ArrayList<>();
	/**
	 * Items being set in adapter
	 */
	private final List<Item> mItemArray = new ArrayList<>();

	/**
	 *
	 * @return items array - Note: makes a copy
	 */
	public List<Item> getItemArray() {
		// A copy, so changes made by the caller never reach the adapter.
		return new ArrayList<Item>(mItemArray);
	}

	/**
	 * Class constructor
	 */
	public AdapterList() {}

	/**
	 * Class constructor from given items
	 * @param items Items to be managed
	 */
	public AdapterList(Collection<? extends Item> items) {
		setItemArray(items);
	}

	/**
	 * Class constructor from given items
	 * @param items Items to manage
	 */
	public AdapterList(Item... items) {
		setItemArray(items);
	}

	/**
	 *
	 * @return Number of items to act as data source
	 */
	@Override
	public int getCount() {
		return mItemArray.size();
	}

	/**
	 *
	 * @return Item at this adapter position  (Note: may be null if unknown index)
	 */
	@Override
	public Item getItem(int index) {
		if (!validIndex(index))
			return null;

		return mItemArray.get(index);
	}

	/**
	 * @return Item identifier - just the index
	 */
	@Override
	public long getItemId(int index) {
		// Ids are positions, so they shift when items are inserted or removed.
		return index;
	}

	/**
	 * @return Number of different types returned by {@link #getItemViewType}
	 */
	@Override
	public int getViewTypeCount() {
		// must be at least ONE; ids may have gaps, so the highest id decides (the list is ordered)
		return mItemTypeArray.isEmpty() ? 1 : mItemTypeArray.get(mItemTypeArray.size() - 1).id + 1;
	}

	/**
	 * @param index Item position being requested
	 * @return Type of item at specified position
	 */
	@Override
	public int getItemViewType(int index) {
		ItemType type = getItemType(getItem(index));
		// An unknown position or an item without a type key falls back to BaseAdapter's type 0.
		return (null == type) ? super.getItemViewType(index) : type.id;
	}

	/**
	 *
	 * @param index Item position being requested
	 * @return Item view at specified position
	 */
	@Override
	public View getView(int index, View v, ViewGroup parent) {
		final Item item = getItem(index);
		if (item == null) return null;

		return item.getView(index, v, parent);
	}

	/**
	 *
	  * @param item Item to be added/removed
	 * @return Unique objects that represent its type
	 */
	protected Object getItemTypeKey(Item item) {
		// the object type is used by default
		return (null == item) ? null : item.getClass();
	}

	/**
	 * Makes sure to add given type (if necessary)
	 * Note: increments type count by ONE
	 * @param item Item to add
	 */
	protected boolean addType(Item item) {
		ItemType type = getItemType(item);

		if (null == type)
			return false;

		// The list is kept ordered by id. getItemType hands out the lowest free id, which never
		// exceeds the list size, so inserting at that id keeps the order. E.g. ids [0, 2] plus a
		// new key gives id 1 at position 1.
		if (type.count == 0) {
			if (mItemTypeArray.isEmpty()) {
				mItemTypeArray.add(type);
			} else {
				mItemTypeArray.add(type.id, type);
			}
		}
		type.count++;

		return true;
	}

	/**
	 * Checks if really need to remove type (and does that)
	 * Note: decrements type count by ONE - does nothing if none is found
	 * @param item Item to remove
	 */
	protected void removeType(Item item) {
		ItemType type = getItemType(item);
		if (type == null || type.count == 0) {
			return;
		}
		// On its last use the entry leaves the list, and its id becomes the first gap that
		// getItemType reuses.
		if (type.count == 1) {
			mItemTypeArray.remove(type);
		} else {
			type.count--;
		}
	}

	/**
	 * @param item Item to check
	 * @return Item type - may be null
	 */
	protected ItemType getItemType(Item item) {
		Object key = getItemTypeKey(item);

		if (null == key) {
			return null;
		}

		// The scan relies on ids matching positions: the first entry whose id differs marks a gap,
		// and that position becomes the id for an unknown key. The scan goes on past the gap, as the
		// key may be registered behind it. A found type is the registered instance. A new one is
		// returned unregistered with count zero until addType stores it.
		int typeIndex = 0;
		Iterator<ItemType> from = mItemTypeArray.iterator();
		while (from.hasNext()) {
			ItemType type = from.next();

			if (type == null)
				continue;

			if (key.equals(type.key))
				return type;
			else if (type.id == typeIndex)
				typeIndex++;
		}
		return new ItemType(typeIndex, 0, key);
	}

	/**
	 * Checks if a valid item index
	 * @param index Index to check
	 * @return Valid index flag
	 */
	protected final boolean validIndex(int index) {
		return ((index >= 0) && (index < getCount()));
	}

	/**
	 * Sets (adds) items to adapter view
	 * @param items Items to be loaded
	 */
	public void setItemArray(Collection<? extends Item> items) {
		mItemArray.clear();
		mItemTypeArray.clear();
		addItemArray(items);
	}

	/**
	 * Sets (adds) items to adapter view
	 * @param items Items to be added
	 */
	public final void setItemArray(Item... items) {
		if (items == null) {
			setItemArray((Collection<Item>) null);
		} else {
			setItemArray(Arrays.asList(items));
		}
	}

	/**
	 * Appends items to the end of the adapter view
	 * @param items Items to be added
	 */
	public void addItemArray(Collection<? extends Item> items) {
		if (items == null) {
			return;
		}

		for (Item item : items) {
			add(item, false);
		}

		// One notification for the whole batch.
		notifyDataSetChanged();
	}

	/**
	 * Adds the items to adapter view at specified index
	 * @param items Items to add
	 */
	public void addItemArray(int index, Collection<? extends Item> items) {
		if (items == null) {
			return;
		}

		for (Item item : items) {
			add(index, item, false);
			// Advancing keeps the batch in its own order.
			index++;
		}

		notifyDataSetChanged();
	}

	/**
	 * Appends items to the end of the adapter view
	 * @param items Items to be added
	 */
	public final void addItemArray(Item... items) {
		if (items == null) {
			addItemArray((Collection<Item>) null);
		} else {
			addItemArray(Arrays.asList(items));
		}
	}

	/**
	 * Adds the items to adapter view at specified index
	 * @param items Items to add
	 */
	public final void addItemArray(int index, Item... items) {
		if (items == null) {
			addItemArray(index, (Collection<Item>) null);
		} else {
			addItemArray(index, Arrays.asList(items));
		}
	}

	/**
	 * Removes some items from the displayed list
	 * @param items Items to remove
	 */
	public void removeItemArray(Collection<? extends Item> items) {
		if (items == null) {
			return;
		}

		for (Item item : items) {
			remove(item, false);
		}

		notifyDataSetChanged();
	}

	/**
	 * Removes some items from the displayed list
	 * @param items Items to remove
	 */
	public final void removeItemArray(Item... items) {
		if (items == null) {
			removeItemArray((Collection<Item>) null);
		} else {
			removeItemArray(Arrays.asList(items));
		}
	}

	/**
	 * Adds one item at the end of the current collection
	 * @param item Item to append
	 * @param doNotify Flag to do {@link #notifyDataSetChanged()} automatically if needed
	 */
	protected boolean add(Item item, boolean doNotify) {
		if (null == item)
			return false;

		// The item is appended before its type is registered. If the item has no type key, addType
		// fails and the item is taken back out.
		if (mItemArray.add(item)) {
			if (addType(item)) {
				if (doNotify) notifyDataSetChanged();
				return true;
			}
			mItemArray.remove(item);
		}
		return false;
	}

	/**
	 * Adds one item at the end of the current collection
	 * @param v Item to append
	 */
	public boolean add(Item v) {
		return add(v, true);
	}

	/**
	 * Inserts one item at the specified index
	 * @param index Index of item to set
	 * @param item Item to insert
	 * @param doNotify Flag to do {@link #notifyDataSetChanged()} automatically if needed
	 */
	protected boolean add(int index, Item item, boolean doNotify) {
		if (null == item)
			return false;

		// Existing positions and the end (index getCount(), also in an empty adapter) are accepted.
		if (validIndex(index) || index == getCount()) {
			mItemArray.add(index, item);

			if (addType(item)) {
				if (doNotify) {
					notifyDataSetChanged();
				}

				return true;
			} else {
				mItemArray.remove(item);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Inserts one item at the specified index
	 * @param index Index of item to set
	 * @param item Item to insert
	 */
	public boolean add(int index, Item item) {
		return add(index, item, true);
	}

	/**
	 * Removes given item (if exists in list)
	 * @param item Item to remove
	 * @param doNotify Flag to do {@link #notifyDataSetChanged()} automatically if needed
	 */
	protected boolean remove(Item item, boolean doNotify) {
		if (mItemArray == null) {
			return false;
		}

		// Removes the first equal occurrence; the type count drops only when something was
		// removed.
		if (mItemArray.remove(item)) {
			removeType(item);

			if (doNotify) {
				notifyDataSetChanged();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes given item (if exists in list)
	 * @param item Item to remove
	 */
	public boolean remove(Item item) {
		return remove(item, true);
	}

	/**
	 * Removes item at specified index (if valid)
	 * @param index Index of item to remove
	 */
	public boolean remove(int index) {
		if (validIndex(index)) {
			// The type is released first because getItem needs the item still in the list.
			removeType(getItem(index));
			mItemArray.remove(index);
			notifyDataSetChanged();
			return true;
		} else {
			return false;
		}
	}
}   // AdapterList

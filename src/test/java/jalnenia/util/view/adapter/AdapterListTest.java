/*
 * Checks AdapterList and ExtendableAdapterList with TextView rows. It covers positional adds and
 * removals, one view type per item class that stays stable through removals, adds and replacement,
 * view reuse, and requests for more items as views near the end of the list.
 */
package jalnenia.util.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lormelin.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AdapterListTest extends AppTestBase {

    /** A row showing its text, built once and kept while it is the row's item. */
    static class TextItem extends AdapterList.ItemBase<TextView> {
        /**
         * The created counter lets the tests see whether a view was built again or reused.
         */
        final String text;
        int created = 0;

        TextItem(String text) {
            this.text = text;
        }

        @Override
        public TextView createView(int pos, View old, ViewGroup parent) {
            created++;
            return new TextView(parent.getContext());
        }

        @Override
        protected void onUpdateView(int pos, TextView v, ViewGroup parent) {
            v.setText(text);
        }
    }

    /** A row of another kind. */
    static class OtherItem extends TextItem {
        OtherItem(String text) {
            super(text);
        }
    }

    /** Rows of two more kinds. */
    static class ThirdItem extends TextItem {
        ThirdItem(String text) {
            super(text);
        }
    }

    static class FourthItem extends TextItem {
        FourthItem(String text) {
            super(text);
        }
    }

    @Test
    public void itemsKeepTheirOrderTypesAndViews() {
        ListView parent = new ListView(app);
        TextItem a = new TextItem("a");
        TextItem c = new TextItem("c");
        OtherItem b = new OtherItem("b");
        AdapterList adapter = new AdapterList(a, c);

        // Inserting at 1 puts b between a and c. Index 3 equals the count, so d is appended. Index
        // 5 lies past the end and is refused, leaving 4 items.
        assertTrue(adapter.add(1, b));
        assertTrue(adapter.add(3, new TextItem("d")));
        assertFalse(adapter.add(5, new TextItem("e")));
        assertEquals(4, adapter.getCount());
        assertSame(b, adapter.getItem(1));
        // A position past the last item gives null.
        assertNull(adapter.getItem(4));
        // Two item classes give two view types; a and c share one.
        assertEquals(2, adapter.getViewTypeCount());
        assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(2));
        assertTrue(adapter.getItemViewType(0) != adapter.getItemViewType(1));

        View view = adapter.getView(0, null, parent);
        assertEquals("a", ((TextView) view).getText().toString());
        // Passing back a view of the same type returns it unchanged, and createView isn't called a
        // second time.
        assertSame(view, adapter.getView(0, view, parent));
        assertEquals(1, a.created);

        assertTrue(adapter.remove(b));
        assertTrue(adapter.remove(0));
        assertEquals("c", ((TextItem) adapter.getItem(0)).text);
        // After removing b by item and a by index, c is first and two items remain.
        assertEquals(2, adapter.getItemArray().size());
    }

    @Test
    public void typesStayApartAfterRemovalsAndReplacement() {
        AdapterList adapter = new AdapterList(new TextItem("a"), new OtherItem("b"), new ThirdItem("c"), new FourthItem("d"));
        int fourth = adapter.getItemViewType(3);
        // Removing OtherItem doesn't renumber the other types, so d keeps its type at its new
        // position.
        adapter.remove(1);
        // types 0, 2 and 3 are left; every type an item reports stays below the count
        assertEquals(4, adapter.getViewTypeCount());
        assertEquals(fourth, adapter.getItemViewType(2));

        // An added item of a class already known reuses that class's type.
        adapter.add(new FourthItem("e"));
        assertEquals(fourth, adapter.getItemViewType(3));

        // Replacing the array starts the types afresh: one class left, one type, number 0.
        adapter.setItemArray(new OtherItem("f"));
        assertEquals(1, adapter.getViewTypeCount());
        assertEquals(0, adapter.getItemViewType(0));
    }

    @Test
    public void moreItemsAreAskedForNearTheEnd() {
        List<String> asked = new ArrayList<>();
        List<String> hooked = new ArrayList<>();
        // Requests are traced with 5 items. Viewing position 2 asks nothing. Position 3 asks for 1
        // item from 5, and position 4 for 2 items from 6, so each request starts after those
        // already asked for.
        ExtendableAdapterList adapter = new ExtendableAdapterList(2) {
            @Override
            protected void onMoreNeeded(int start, int count) {
                hooked.add(start + "+" + count);
            }
        };
        // The listener is set before the array is replaced, yet only the hook receives the initial
        // "0+2"; later requests reach both.
        adapter.setAddListener((list, start, count) -> asked.add(start + "+" + count));

        adapter.setItemArray(new ArrayList<AdapterList.Item>());
        assertEquals(List.of("0+2"), hooked);
        for (int i = 0; i < 5; i++) {
            // Adding items alone triggers no request; requests come only from getView.
            adapter.add(new TextItem("" + i));
        }
        ListView parent = new ListView(app);
        adapter.getView(2, null, parent);
        assertTrue(asked.isEmpty());
        adapter.getView(3, null, parent);
        adapter.getView(4, null, parent);
        assertEquals(List.of("5+1", "6+2"), asked);
        assertEquals(List.of("0+2", "5+1", "6+2"), hooked);
    }
}

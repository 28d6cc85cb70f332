/*
 * Stand-in for Realm results (io.realm): see Realm. The results are live: each read runs the
 * query again, so objects removed meanwhile are gone from them.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> mQuery;
    private final String mSortField;

    RealmResults(RealmQuery<E> query, String sortField) {
        mQuery = query;
        mSortField = sortField;
    }

    private List<E> current() {
        List<E> list = mQuery.find();
        if (mSortField != null) {
            list.sort((a, b) -> RealmQuery.compare(a, b, mSortField));
        }
        return list;
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    public E first() {
        return get(0);
    }

    public E last() {
        List<E> list = current();
        return list.get(list.size() - 1);
    }
}

/*
 * Stand-in for Realm queries (io.realm): see Realm. Conditions are kept and evaluated each time
 * the results are read.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final List<RealmObject> mStore;
    private final Class<E> mClass;
    private final List<Object[]> mEqualTo = new ArrayList<>();

    RealmQuery(List<RealmObject> store, Class<E> cls) {
        mStore = store;
        mClass = cls;
    }

    /**
     * Unlike Realm, which rejects an unknown field or one of another type when the condition is
     * added, this stub checks nothing here; when evaluated, an unknown field throws and a
     * non-numeric value just fails to match.
     */
    public RealmQuery<E> equalTo(String fieldName, long value) {
        mEqualTo.add(new Object[]{fieldName, value});
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return new RealmResults<>(this, fieldName);
    }

    /**
     * The largest value of a numeric field among the matching objects, null when none matches.
     */
    public Number max(String fieldName) {
        Number max = null;
        for (E object : find()) {
            Number value = (Number) object.getFieldValue(fieldName);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }

    List<E> find() {
        List<E> result = new ArrayList<>();
        synchronized (mStore) {
            for (RealmObject object : mStore) {
                if (mClass.isInstance(object) && matches(object)) {
                    result.add(mClass.cast(object));
                }
            }
        }
        return result;
    }

    private boolean matches(RealmObject object) {
        for (Object[] condition : mEqualTo) {
            Object value = object.getFieldValue((String) condition[0]);
            if (!(value instanceof Number) || ((Number) value).longValue() != (Long) condition[1]) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(RealmObject a, RealmObject b, String fieldName) {
        Comparable valueA = (Comparable) a.getFieldValue(fieldName);
        Comparable valueB = (Comparable) b.getFieldValue(fieldName);
        if (Objects.equals(valueA, valueB)) {
            return 0;
        }
        if (valueA == null) {
            return -1;
        }
        return valueB == null ? 1 : valueA.compareTo(valueB);
    }
}

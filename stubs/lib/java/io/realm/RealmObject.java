/*
 * Stand-in for the base of stored objects (io.realm): see Realm. Fields are read and copied by
 * reflection, under their declared names.
 */
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

public abstract class RealmObject {

    List<RealmObject> mStore = null;

    /**
     * Unlike Realm, which throws outside a write transaction, this stub removes the stored object
     * at any time.
     */
    public void removeFromRealm() {
        if (mStore == null) {
            throw new IllegalStateException("The object is not stored in a Realm");
        }
        synchronized (mStore) {
            mStore.remove(this);
        }
        mStore = null;
    }

    static <E extends RealmObject> E copy(E object) {
        try {
            @SuppressWarnings("unchecked")
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Field field : object.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(copy, field.get(object));
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + object.getClass().getName(), e);
        }
    }

    Object getFieldValue(String fieldName) {
        try {
            Field field = getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + getClass().getName(), e);
        }
    }
}

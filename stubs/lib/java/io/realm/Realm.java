/*
 * Stand-in for the Realm object store (io.realm), which no registry serves in a version with this
 * API. It keeps the objects in memory for the life of the process, one store a configuration
 * name, with only the calls the app makes.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<String, List<RealmObject>> STORES = new HashMap<>();

    public interface Transaction {

        void execute(Realm realm);

        abstract class Callback {
            public void onSuccess() {}

            public void onError(Exception e) {}
        }
    }

    final List<RealmObject> mStore;
    private boolean mClosed = false;

    private Realm(List<RealmObject> store) {
        mStore = store;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            List<RealmObject> store = STORES.get(configuration.getRealmFileName());
            if (store == null) {
                store = new ArrayList<>();
                STORES.put(configuration.getRealmFileName(), store);
            }
            return new Realm(store);
        }
    }

    public static void deleteRealm(RealmConfiguration configuration) {
        synchronized (STORES) {
            STORES.remove(configuration.getRealmFileName());
        }
    }

    /**
     * Runs the transaction later, as Realm runs it on a worker thread, and then tells the callback
     * whether it succeeded; both happen on the calling thread's looper, in the order asked.
     */
    public void executeTransaction(final Transaction transaction, final Transaction.Callback callback) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Asynchronous transactions need a thread with a Looper");
        }
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (mStore) {
                        checkOpen();
                        transaction.execute(Realm.this);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Stores a copy of the object and returns that copy.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        E copy = RealmObject.copy(object);
        copy.mStore = mStore;
        synchronized (mStore) {
            mStore.add(copy);
        }
        return copy;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> cls) {
        checkOpen();
        return new RealmQuery<>(mStore, cls);
    }

    public void close() {
        mClosed = true;
    }

    public boolean isClosed() {
        return mClosed;
    }

    private void checkOpen() {
        if (mClosed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }
}

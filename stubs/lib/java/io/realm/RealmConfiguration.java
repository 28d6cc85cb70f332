/*
 * Stand-in for the Realm configuration (io.realm): see Realm. Schema versions and migrations do
 * not apply to a store kept in memory, so only the store's name is used.
 */
package io.realm;

import android.content.Context;

public class RealmConfiguration {

    private final String mRealmFileName;

    private RealmConfiguration(String realmFileName) {
        mRealmFileName = realmFileName;
    }

    public String getRealmFileName() {
        return mRealmFileName;
    }

    public static class Builder {

        private final String mRealmFileName;

        public Builder(Context context) {
            mRealmFileName = context.getPackageName() + "/default.realm";
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(mRealmFileName);
        }
    }
}

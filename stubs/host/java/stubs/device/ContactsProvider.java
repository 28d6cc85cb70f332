/*
 * Stand-in for the phone's contacts provider, which Robolectric lacks: only the phone number
 * lookup (ContactsContract.PhoneLookup). A test or the start command inserts contacts (display
 * name and number) through any contacts URI; a lookup returns every column of the contacts whose
 * number matches the one in the URI, compared as phone numbers.
 */
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

public class ContactsProvider extends ContentProvider {

    private static final String[] COLUMNS = {
            ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER
    };

    private SQLiteDatabase mDatabase;

    /**
     * Registers a new phone book without contacts with the host.
     */
    public static void install() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String number = uri.getLastPathSegment();
        MatrixCursor result = new MatrixCursor(projection == null ? COLUMNS : projection);
        try (Cursor contacts = mDatabase.query("contacts", COLUMNS, null, null, null, null, "_id")) {
            while (contacts.moveToNext()) {
                if (PhoneNumberUtils.compare(number, contacts.getString(2))) {
                    MatrixCursor.RowBuilder row = result.newRow();
                    for (String column : result.getColumnNames()) {
                        row.add(contacts.getString(contacts.getColumnIndexOrThrow(column)));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDatabase.insert("contacts", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

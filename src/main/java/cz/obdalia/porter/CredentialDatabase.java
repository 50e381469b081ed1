package cz.obdalia.porter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cz.obdalia.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class CredentialDatabase {

    private SQLiteOpenHelper dbHelper;


    static class DatabaseHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 2;

        private static final String DATABASE_NAME = "PORTER";

        private Context context;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // create table
            db.execSQL("CREATE TABLE IF NOT EXISTS credents (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "description TEXT COLLATE UNICODE, " +
                    "location TEXT UNIQUE, " +
                    "locId TEXT UNIQUE, " +
                    "card TEXT COLLATE NOCASE NOT NULL, " +
                    "pin TEXT COLLATE NOCASE NOT NULL, " +
                    "pass TEXT NOT NULL)");

            // create index
            db.execSQL("CREATE INDEX LocIdx ON credents(locId)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE credents ADD COLUMN pin TEXT DEFAULT '00000000' COLLATE NOCASE NOT NULL");
                    // fall-through
                default:
                    break;
            }
        }
    }

    public CredentialDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    private String formatCard(int card) {
        return String.format("%08x", card);
    }

    private int parseCard(String card) {
        return (int) Long.parseLong(card, 16);
    }

    private String formatPin(int pin) {
        return String.format("%08x", pin);
    }

    private int parsePin(String pin) {
        return (int) Long.parseLong(pin, 16);
    }

    private static String collateUpper(String columnName) {
        return "UPPER(" + columnName + ") COLLATE UNICODE";
    }

    /**
     * Inserts a credential into the database.
     * @param credential The credential to insert into the database.
     * @return True when insert was successful.
     */
    private boolean insert(Credential credential) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues(5);
            values.put("description", credential.getDescription());
            values.put("location", credential.getLocation());
            values.put("locId", ByteUtils.toHex(credential.getLocId()));
            values.put("card", formatCard(credential.getCard()));
            values.put("pin", formatPin(credential.getPin()));
            values.put("pass", ByteUtils.toHex(credential.getPass()));
            return db.insert("credents", null, values) > 0;
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Finds a credential by Location ID.
     * @param location Textual description of the location.  This must match specification of the location stored in the database, no normalisation is performed.
     * @return Credential or null
     */
    public Credential findByLocation(String location) {
        Credential credential = null;
        if (location != null && location.length() != 0)
            credential = findByLocId(Credential.hashLocation(location));
        return credential;
    }

    Credential findByLocId(byte[] locId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("credents", new String[] { "_id", "description", "pass", "card", "pin", "location" },
                    "locId = ?", new String[] { ByteUtils.toHex(locId) },
                    null, null, null);
            while (cursor.moveToFirst()) {
                return new Credential(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("pass")),
                    parseCard(cursor.getString(cursor.getColumnIndex("card"))),
                    parsePin(cursor.getString(cursor.getColumnIndex("pin"))),
                    cursor.getString(cursor.getColumnIndex("location")));
            }
            return null;
        }
        finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Removes a credential from the database.
     * @param credential Credential to remove.
     * @return True when item has been removed.
     */
    public boolean remove(Credential credential) {
        boolean found = false;
        if (credential != null) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                found = db.delete("credents", "_id= ?", new String[]{String.valueOf(credential.getRowId())}) > 0;
            } finally {
                if (db != null)
                    db.close();
            }
        }
        return found;
    }

    /**
     * Inserts a new credential into the database.
     *
     * @param location Location name.
     * @param card Card number.
     * @param pin Card PIN.
     * @param key Card key.
     * @param description Optional card description.
     * @param replaceDuplicate Whether a credential with the same location is replaced; when false, an exception is thrown if such a credential is already in the database.
     * @return True when insert was successful.
     */
    public boolean addCredential(String location, int card, int pin, String key, String description, boolean replaceDuplicate) {
        if (pin == 0)
            throw new IllegalArgumentException("Card PIN can't be zero");
        return storeCredential(location, card, pin, key, description, replaceDuplicate);
    }

    /**
     * Inserts a new credential into the database.
     *
     * @param location Location name.
     * @param card Card number.
     * @param key Card key.
     * @param description Optional card description.
     * @param replaceDuplicate Whether a credential with the same location is replaced; when false, an exception is thrown if such a credential is already in the database.
     * @return True when insert was successful.
     */
    public boolean addCredentialWithoutPin(String location, int card, String key, String description, boolean replaceDuplicate) {
        return storeCredential(location, card, 0, key, description, replaceDuplicate);
    }

    private boolean storeCredential(String location, int card, int pin, String key, String description, boolean replaceDuplicate) {
        if (location == null || location.length() == 0)
            throw new IllegalArgumentException("Location can't be null or empty string.");
        if (key == null || key.length() == 0)
            throw new IllegalArgumentException("Key can't be null or empty string.");
        if (description == null)
            description = "";

        boolean success = false;
        Credential credential = findByLocation(location);
        if (credential != null)
            if (replaceDuplicate)
                remove(credential);
            else
                throw new IllegalArgumentException("Credential with specified location is already in the database.");
        try {
            success = insert(new Credential(0, description, deriveKey(key), card, pin, location));
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.e(CredentialDatabase.class.getName(), e.getMessage());
        }
        return success;
    }

    private static byte[] deriveKey(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1")
                .digest(("SALT_PLACEHOLDER" + key).getBytes("ASCII"));
        byte[] pass = new byte[16];
        System.arraycopy(digest, 0, pass, 0, 16);
        return pass;
    }

    public List<Credential> listCredentials() {
        List<Credential> credents = new ArrayList<>();
        Cursor cursor = queryAllCredentials();
        try {
            while (cursor.moveToNext()) {
                credents.add(new Credential(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("pass")),
                    parseCard(cursor.getString(cursor.getColumnIndex("card"))),
                    parsePin(cursor.getString(cursor.getColumnIndex("pin"))),
                    cursor.getString(cursor.getColumnIndex("location")))
                );
            }
        }
        finally {
            cursor.close();
        }
        return credents;
    }

    private Cursor queryAllCredentials() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query("credents", new String[]{"_id", "description", "pass", "card", "pin", "location"}, null, null, null, null, collateUpper("description"));
    }
}

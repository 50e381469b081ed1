/*
 * Stores readers in an SQLite table through DatabaseHelper, which creates the schema and upgrades
 * a version 1 database by adding three columns. Every public operation opens its own handle from
 * the helper, runs one query, insert or delete, and closes the handle before returning. Rows
 * become Reader objects in readReader, and writes go through writeReader, where the unique
 * macAddress column decides whether an insert replaces an existing row.
 */
package cz.obdalia.porter.blegui.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ReaderDatabase
{
	private SQLiteOpenHelper helper;
	private SQLiteDatabase database;
	
	static class DatabaseHelper extends SQLiteOpenHelper
	{
		private Context context;
		
		public DatabaseHelper(Context context)
		{
			super(context, "BLEPORTERDB", null, 2);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS debuglog (_id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT NOT NULL, message TEXT)");
			// macAddress is UNIQUE, so inserting a second reader with the same address conflicts;
			// writeReader relies on this to replace rows.
			db.execSQL("CREATE TABLE IF NOT EXISTS readers (_id INTEGER PRIMARY KEY AUTOINCREMENT, macAddress TEXT UNIQUE, " +
					"name TEXT COLLATE UNICODE NOT NULL, autoopenEnabled INTEGER DEFAULT 0, useDefaultSignalStrengthThreshold INTEGER DEFAULT 1, signalStrengthThreshold INTEGER DEFAULT 0)");
			db.execSQL("CREATE INDEX LocIdx ON readers(macAddress)");
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only the step from version 1 is handled; it adds the columns that onCreate already
			// creates for new databases, with the same defaults.
			switch( oldVersion )
			{
			case 1:	
				db.execSQL("ALTER TABLE readers ADD COLUMN autoopenEnabled INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE readers ADD COLUMN useDefaultSignalStrengthThreshold INTEGER DEFAULT 1");
				db.execSQL("ALTER TABLE readers ADD COLUMN signalStrengthThreshold INTEGER DEFAULT 0");
				break;
			}
		}
	}
	
	public ReaderDatabase( Context context)
	{
		helper = new DatabaseHelper(context);
	}

	private Reader readReader(Cursor cursor)
	{
		Reader reader = new Reader();
		// Columns are read by name, so the cursor must include all six columns selected by
		// queryReaders and findByMacAddress; integer flags go through toBoolean.
		reader.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		reader.setMacAddress(cursor.getString(cursor.getColumnIndex("macAddress")));
		reader.setName(cursor.getString(cursor.getColumnIndex("name")));
		reader.setAutoOpenEnabled(toBoolean(cursor.getInt(cursor.getColumnIndex("autoopenEnabled"))));
		reader.setUseDefaultSignalStrengthThreshold(toBoolean(cursor.getInt(cursor.getColumnIndex("useDefaultSignalStrengthThreshold"))));
		reader.setSignalStrengthThreshold(cursor.getInt(cursor.getColumnIndex("signalStrengthThreshold")));
		return reader;
	}
	
	private List<Reader> queryReaders(String where, String[] args)
	{
		ArrayList<Reader> readers = new ArrayList<Reader>();
		
		SQLiteDatabase db = helper.getReadableDatabase();
		// Results are sorted by name; a null where and args return every row.
		Cursor c = db.query("readers", new String[] { "_id", "macAddress", "name", "autoopenEnabled", "useDefaultSignalStrengthThreshold", "signalStrengthThreshold" }, where, args, null, null, "name");
		while( c.moveToNext() )
		{
			readers.add(readReader(c));
		}
		c.close();
		db.close();
		return readers;
	}
	
	public Reader findByMacAddress(String address)
	{	
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query("readers", new String[] { "_id", "macAddress", "name", "autoopenEnabled", "useDefaultSignalStrengthThreshold", "signalStrengthThreshold"}, "macAddress = ?", new String[] { address }, null, null, null );
		
		// The finally block closes cursor and database on both paths; null is returned when no row
		// has the address.
		try
		{
			if(c.moveToFirst())
			{
				return readReader(c);
			}
			else
				return null;
		}
		finally
		{
			c.close();
			db.close();
		}
	}

	public List<Reader> listReaders()
	{
		return queryReaders(null, null);
	}

	private void writeReader(Reader reader, boolean addAllowed)
	{
		ContentValues cv = new ContentValues();
		
		// A reader with id -1 omits _id, so the AUTOINCREMENT key is generated.
		if( reader.getId() != -1 )
			cv.put("_id", reader.getId() );
		cv.put("macAddress", reader.getMacAddress());
		cv.put("name", reader.getName());
		cv.put("autoopenEnabled", reader.isAutoOpenEnabled());
		cv.put("useDefaultSignalStrengthThreshold", reader.isUseDefaultSignalStrengthThreshold());
		cv.put("signalStrengthThreshold", reader.getSignalStrengthThreshold());
		
		SQLiteDatabase db = helper.getWritableDatabase();
		// addReader always passes true, so a reader whose macAddress already exists replaces the
		// old row instead of being ignored.
		db.insertWithOnConflict("readers", null, cv, addAllowed ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
		db.close();
	}
	
	public void addReader(Reader reader)
	{
		writeReader(reader, true);
	}
	
	private boolean toBoolean( int i )
	{
		return i != 0;
		
	}
	
	public void close()
	{
		if( database != null)
		{
			database.close();
		}
		helper.close();
	}

	public boolean deleteReader(Reader reader)
	{
		SQLiteDatabase db = null;
		db = helper.getWritableDatabase();
		try
		{
			// Rows are matched by MAC address, not by id; the result is true when at least one row
			// was removed.
			int deleted = db.delete("readers", "macAddress= ?", new String[] {reader.getMacAddress()});
			return deleted > 0;
		}
		finally
		{
			if( db != null )
				db.close();
		}
	}

}

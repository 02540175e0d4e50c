/*
 * Stores and reads barcode encryption sets in one SQLite table. A caller builds the adapter with a
 * Context, calls open() to get a writable database through DbOpenHelper, then reads the newest set
 * of a type or replaces the whole table, and finally calls close(). Every read and write goes
 * through the db field that open() sets, so calling them before open() throws a
 * NullPointerException.
 */
package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivivio.models.EncryptionSet;

import java.util.List;

/**
 * Access to the barcode encryption sets that GetEncryptionKeysService stores. open() must run
 * first.
 */
public class EncryptionSetDbAdapter {
	// column names
	public static final String KEY_ID = "encryptionSetId";
	public static final String KEY_TYPE = "Type";
	public static final String KEY_PUBLIC_KEY = "PublicKey";
	public static final String KEY_INITIALIZATION_VECTOR = "InitializationVector";

	public static final String TABLE_NAME = "encryptionSets";

	/**
	 * Projection for getCurrentEncryptionSet; columns are looked up by name, so their order here
	 * does not matter.
	 */
	private static final String[] COLUMNS = new String[]{KEY_ID, KEY_TYPE, KEY_PUBLIC_KEY, KEY_INITIALIZATION_VECTOR};

	/**
	 * Run once by DbOpenHelper.onCreate. The INTEGER PRIMARY KEY id is the rowid, so two rows can
	 * never share an id.
	 */
	public static final String CREATE = "CREATE TABLE "
			+ TABLE_NAME
			+ " ("
			+ KEY_ID + " INTEGER PRIMARY KEY" + ", "
			+ KEY_TYPE + " TEXT NOT NULL" + ", "
			+ KEY_PUBLIC_KEY + " TEXT NOT NULL" + ", "
			+ KEY_INITIALIZATION_VECTOR + " TEXT NOT NULL" + ");";

	private final Context mContext;
	private DbOpenHelper mOpenHelper;
	private SQLiteDatabase db;

	public EncryptionSetDbAdapter(Context ctx) {
		this.mContext = ctx;
	}

	// opens the database
	public void open() {
		mOpenHelper = new DbOpenHelper(mContext);
		db = mOpenHelper.getWritableDatabase();
	}

	// closes the database
	public void close() {
		mOpenHelper.close();
	}

	/**
	 * The newest set of the type, that is the one with the highest id, or null when none is stored.
	 */
	public EncryptionSet getCurrentEncryptionSet(String type) {
		EncryptionSet encryptionSet = null;
		// Binds the type as an argument, sorts ids descending and limits to one row; for stored
		// ids 3, 7 and 5 of one type, the row with id 7 comes back.
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, KEY_TYPE + " = ?", new String[]{type},
				null, null, KEY_ID + " DESC", "1");
		if (cursor.moveToFirst()) {
			encryptionSet = new EncryptionSet();
			encryptionSet.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
			encryptionSet.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
			encryptionSet.setPublicKey(cursor.getString(cursor.getColumnIndex(KEY_PUBLIC_KEY)));
			encryptionSet.setInitializationVector(cursor.getString(cursor.getColumnIndex(KEY_INITIALIZATION_VECTOR)));
		}
		cursor.close();

		return encryptionSet;
	}

	/*
	 * replaces all stored sets with the ones given, in one transaction.
	 */
	public void replaceEncryptionSets(List<EncryptionSet> encryptionSets) {
		db.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so if any step throws,
			// endTransaction rolls back and the old sets stay. An empty list leaves the table
			// empty.
			db.delete(TABLE_NAME, null, null);
			for (EncryptionSet encryptionSet : encryptionSets) {
				ContentValues values = new ContentValues();
				values.put(KEY_ID, encryptionSet.getId());
				values.put(KEY_TYPE, encryptionSet.getType());
				values.put(KEY_PUBLIC_KEY, encryptionSet.getPublicKey());
				values.put(KEY_INITIALIZATION_VECTOR, encryptionSet.getInitializationVector());
				// The set's own id is written as the key; a repeated id makes insert return -1,
				// and that row is skipped without an exception.
				db.insert(TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}

package com.mivivio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database. Each adapter opens its own helper and closes it when done.
 */
public class DbOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "mivivio.db";
	private static final int DATABASE_VERSION = 1;

	public DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(StationInfoDbAdapter.CREATE);
		db.execSQL(StationsDbAdapter.CREATE);
		db.execSQL(ServiceDayDbAdapter.CREATE);
		db.execSQL(EncryptionSetDbAdapter.CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is only the first version of the schema.
	}
}

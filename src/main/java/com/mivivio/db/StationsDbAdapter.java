package com.mivivio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Access to the carrier stations table that GetStationsService fills. open() must run first.
 */
public class StationsDbAdapter {
	// column names
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CARRIER_NAME = "CarrierName";
	public static final String KEY_STATION_ID = "StationId";
	public static final String KEY_STATION_NAME = "StationName";
	public static final String KEY_LATITUDE = "Latitude";
	public static final String KEY_LONGITUDE = "Longitude";

	public static final String TABLE_NAME = "stations";

	public static final String CREATE = "CREATE TABLE "
			+ TABLE_NAME
			+ " ("
			+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ KEY_CARRIER_NAME + " TEXT NOT NULL" + ", "
			+ KEY_STATION_ID + " TEXT NOT NULL" + ", "
			+ KEY_STATION_NAME + " TEXT NOT NULL" + ", "
			+ KEY_LATITUDE + " REAL" + ", "
			+ KEY_LONGITUDE + " REAL" + ");";

	private static final String INSERT = "INSERT INTO " + TABLE_NAME + " ("
			+ KEY_CARRIER_NAME + ", " + KEY_STATION_ID + ", " + KEY_STATION_NAME + ", "
			+ KEY_LATITUDE + ", " + KEY_LONGITUDE + ") VALUES (?, ?, ?, ?, ?)";

	private final Context mContext;
	private DbOpenHelper mOpenHelper;
	private SQLiteDatabase db;
	private SQLiteStatement insertStatement;

	public StationsDbAdapter(Context ctx) {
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

	/*
	 * deletes all stations from the db
	 */
	public void truncateStations() {
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * Starts one transaction for a run of insertStationBulk calls.
	 */
	public void startInsert() {
		db.beginTransaction();
		insertStatement = db.compileStatement(INSERT);
	}

	public void insertStationBulk(String carrierCaps, String stationId, String stationName, float latitude, float longitude) {
		insertStatement.clearBindings();
		insertStatement.bindString(1, carrierCaps);
		insertStatement.bindString(2, stationId);
		insertStatement.bindString(3, stationName);
		insertStatement.bindDouble(4, latitude);
		insertStatement.bindDouble(5, longitude);
		insertStatement.executeInsert();
	}

	/** Marks the changes since startInsert to be kept by endInsert. */
	public void setInsertSuccessful() {
		db.setTransactionSuccessful();
	}

	/**
	 * Ends the transaction: commits the changes since startInsert when setInsertSuccessful ran,
	 * otherwise rolls them back. close() still runs after it.
	 */
	public void endInsert() {
		if (db.inTransaction()) {
			db.endTransaction();
		}
	}

	/*
	 * all stations, ordered by name, for lists and cursor adapters.
	 */
	public Cursor fetchStations() {
		return db.query(TABLE_NAME, new String[]{KEY_ROWID, KEY_CARRIER_NAME, KEY_STATION_NAME},
				null, null, null, null, KEY_STATION_NAME);
	}
}

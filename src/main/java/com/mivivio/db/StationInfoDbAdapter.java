/*
 * Wraps the SQLite table of stations: its schema, the mapping from rows to StationInfo, lookups,
 * inserts and deletes. A DbOpenHelper supplies the writable database. open must be called before
 * any query, and close after use. Rows are keyed by station id, and insertStationInfo skips ids
 * already stored, so inserting the same station again keeps the first stored row.
 */
package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivivio.models.StationInfo;

import java.util.ArrayList;

public class StationInfoDbAdapter {
	// column names
	public static final String KEY_ID = "stationId";
	public static final String KEY_TRANSIT_ID = "TransitName";
	public static final String KEY_STATION_NAME = "StationName";
	public static final String KEY_STATION_DISPLAY_NAME = "StationDisplayName";
	public static final String KEY_STATION_CODE = "StationCode";
	public static final String KEY_LATITUDE = "Latitude";
	public static final String KEY_LONGITUDE = "Longitude";

	public static final String TABLE_NAME = "stationInfo";

	/**
	 * This list sets the projection for reads. getStationFromCursor looks up each column by name,
	 * so the order here does not matter to it.
	 */
	private static final String[] COLUMNS = new String[]{KEY_ID, KEY_TRANSIT_ID, KEY_STATION_NAME,  KEY_STATION_DISPLAY_NAME, KEY_STATION_CODE, KEY_LATITUDE, KEY_LONGITUDE};

	/**
	 * KEY_ID is declared INTEGER PRIMARY KEY, so in SQLite it is the rowid; each station id given
	 * on insert becomes the row's rowid.
	 */
	public static final String CREATE = "CREATE TABLE "
			+ TABLE_NAME
			+ " ("
			+ KEY_ID + " INTEGER PRIMARY KEY" + ", "
			+ KEY_TRANSIT_ID + " INTEGER" + ", "
			+ KEY_STATION_NAME + " TEXT NOT NULL" + ", "
			+ KEY_STATION_DISPLAY_NAME + " TEXT NOT NULL" + ", "
			+ KEY_STATION_CODE + " TEXT NOT NULL" + ", "
			+ KEY_LATITUDE + " REAL NOT NULL" + ", "
			+ KEY_LONGITUDE + " REAL NOT NULL" + ");";

	private final Context mContext;
	private DbOpenHelper mOpenHelper;
	private SQLiteDatabase db;

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public StationInfoDbAdapter(Context ctx) {
		this.mContext = ctx;
	}

	// opens the database
	public void open() {
		mOpenHelper = new DbOpenHelper(mContext);
		db = mOpenHelper.getWritableDatabase();
	}

	// closes the database
	public void close() {
		// Closing the helper also closes the database it handed to open.
		mOpenHelper.close();
	}
	
	public int getStationsCount() {
		// Counts by querying every row and reading the cursor's count; an empty table gives 0.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);
		
		int count = cursor.getCount();
		cursor.close();
		
		return count;
	}
	
	/*
	 * creates a station from the cursor provided.
	 */
	private StationInfo getStationFromCursor(Cursor cursor) {
		StationInfo station = new StationInfo();
		
		station.setStationId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
		station.setTransitId(cursor.getInt(cursor.getColumnIndex(KEY_TRANSIT_ID)));
		station.setName(cursor.getString(cursor.getColumnIndex(KEY_STATION_NAME)));
		station.setDisplayName(cursor.getString(cursor.getColumnIndex(KEY_STATION_DISPLAY_NAME)));
		station.setCode(cursor.getString(cursor.getColumnIndex(KEY_STATION_CODE)));
		station.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_LATITUDE)));
		station.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_LONGITUDE)));
		
		return station;
	}
	
	/*
	 * get all StationInfo stored in the db.
	 */
	public ArrayList<StationInfo> getAllStations() {
		ArrayList<StationInfo> stations = new ArrayList<StationInfo>();
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null, null);

		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			stations.add(getStationFromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		
		return stations;
	}
	
	public StationInfo getStation(int stationId) {
		// Returns null when no row has the id. The where clause is built from an int, so only
		// digits and a minus sign can enter it.
		StationInfo station = null;
		String whereClause = KEY_ID + " = " + stationId;
		
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, whereClause, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			station = getStationFromCursor(cursor);
		}
		cursor.close();
		
		return station;
	}
	
	/*
	 * deletes all stations from the db
	 */
	public void deleteAllStations() {
		db.delete(TABLE_NAME, null, null);
		// Also deletes this table's row from SQLite's sqlite_sequence bookkeeping table.
		db.delete("sqlite_sequence", "name = '" + TABLE_NAME + "'", null);
	}
	
	/*
	 * delete StationInfo for the station id given
	 */
	public void deleteStationInfo(int stationId) {
		// The id is compared as quoted text, and SQLite converts '42' to 42 for comparison with
		// the INTEGER column.
		db.delete(TABLE_NAME, KEY_ID + "='" + stationId + "'", null);
	}
	
	public void insertStationInfo(StationInfo stationInfo) {
		// An id that is already stored causes no write and no update. Example: inserting station 7
		// twice keeps the first version's name and coordinates.
		if (getStation(stationInfo.getStationId()) == null) {
			ContentValues values = new ContentValues();
			values.put(KEY_ID, stationInfo.getStationId());
			values.put(KEY_TRANSIT_ID, stationInfo.getTransitId());
			values.put(KEY_STATION_NAME, stationInfo.getName());
			values.put(KEY_STATION_DISPLAY_NAME, stationInfo.getDisplayName());
			values.put(KEY_STATION_CODE, stationInfo.getCode());
			values.put(KEY_LATITUDE, stationInfo.getLatitude());
			values.put(KEY_LONGITUDE, stationInfo.getLongitude());
			
			// The returned rowid, or -1 on failure, is not checked.
			db.insert(TABLE_NAME, null, values);
		}
	}
}

/*
 * Persists the service-day settings in one SQLite table and reads them back as ServiceDay objects.
 * open() creates a DbOpenHelper and keeps its writable database in db, which getAllServiceDays and
 * replaceServiceDays use; close() closes the helper. Booleans are written as INTEGER 0 or 1 and
 * turned back into booleans on reading.
 */
package com.mivivio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivivio.models.ServiceDay;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the service days that GetServiceDayService stores. open() must run first.
 */
public class ServiceDayDbAdapter {
	// column names
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ACTIVE = "Active";
	public static final String KEY_TYPE_SPECIFIC = "TypeSpecific";
	public static final String KEY_START_SECONDS = "StartSeconds";
	public static final String KEY_SERVICE_SPAN = "ServiceSpan";

	public static final String TABLE_NAME = "serviceDays";

	/**
	 * The autoincrement _id is left out of the projection; getAllServiceDays uses it only for
	 * ordering.
	 */
	private static final String[] COLUMNS = new String[]{KEY_ACTIVE, KEY_TYPE_SPECIFIC, KEY_START_SECONDS, KEY_SERVICE_SPAN};

	/**
	 * Created once by DbOpenHelper.onCreate. Every data column is NOT NULL, so each stored day has
	 * all four values.
	 */
	public static final String CREATE = "CREATE TABLE "
			+ TABLE_NAME
			+ " ("
			+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ KEY_ACTIVE + " INTEGER NOT NULL" + ", "
			+ KEY_TYPE_SPECIFIC + " INTEGER NOT NULL" + ", "
			+ KEY_START_SECONDS + " INTEGER NOT NULL" + ", "
			+ KEY_SERVICE_SPAN + " INTEGER NOT NULL" + ");";

	private final Context mContext;
	private DbOpenHelper mOpenHelper;
	private SQLiteDatabase db;

	public ServiceDayDbAdapter(Context ctx) {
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
	 * all service days in the order they were stored; empty when none are stored.
	 */
	public List<ServiceDay> getAllServiceDays() {
		List<ServiceDay> serviceDays = new ArrayList<ServiceDay>();
		// Ordering by _id gives insertion order. AUTOINCREMENT never reuses ids, even after the
		// delete in replaceServiceDays, so a replaced list reads back in the order it was given.
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, KEY_ROWID);

		while (cursor.moveToNext()) {
			ServiceDay serviceDay = new ServiceDay();
			// Any non-zero value reads as true: a stored 1 gives active true and 0 gives false.
			serviceDay.setActive(cursor.getInt(cursor.getColumnIndex(KEY_ACTIVE)) != 0);
			serviceDay.setTypeSpecific(cursor.getInt(cursor.getColumnIndex(KEY_TYPE_SPECIFIC)) != 0);
			serviceDay.setStartSeconds(cursor.getInt(cursor.getColumnIndex(KEY_START_SECONDS)));
			serviceDay.setServiceSpan(cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_SPAN)));
			serviceDays.add(serviceDay);
		}
		cursor.close();

		return serviceDays;
	}

	/*
	 * replaces all stored service days with the ones given, in one transaction.
	 */
	public void replaceServiceDays(List<ServiceDay> serviceDays) {
		db.beginTransaction();
		try {
			// The delete and the inserts run in one transaction; if an insert throws,
			// endTransaction rolls back and the previous days remain.
			db.delete(TABLE_NAME, null, null);
			for (ServiceDay serviceDay : serviceDays) {
				ContentValues values = new ContentValues();
				values.put(KEY_ACTIVE, serviceDay.isActive() ? 1 : 0);
				values.put(KEY_TYPE_SPECIFIC, serviceDay.isTypeSpecific() ? 1 : 0);
				values.put(KEY_START_SECONDS, serviceDay.getStartSeconds());
				values.put(KEY_SERVICE_SPAN, serviceDay.getServiceSpan());
				db.insert(TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}

/*
 * Keeps one SQLite helper for the whole process, built on the application context, and hands out
 * raw-SQL cursors over it. When the database file is new, onCreate makes the country table and
 * inserts one row for each line of the asset.
 */
package com.dalromex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's database. Its countrylist table (ISONUMBER, COUNTRYDESC, ISO2) is filled from the
 * asset countries.tsv when the database is first created.
 */
public class DBAdapter extends SQLiteOpenHelper {

	private static final String DB_NAME = "voip.db";
	private static final int DB_VERSION = 1;
	private static final String COUNTRIES_ASSET = "countries.tsv";

	/**
	 * Created lazily under the class lock. AppTest clears it by reflection, so each test gets a
	 * new helper.
	 */
	private static DBAdapter instance;
	private final Context context;

	private DBAdapter(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized DBAdapter getDBAdapterInstance(Context context) {
		if (instance == null) {
			instance = new DBAdapter(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The caller must close the returned cursor. Each ? in sql is bound, in order, to the matching
	 * selectionArgs entry.
	 */
	public Cursor selectRecordsFromDB(String sql, String[] selectionArgs) {
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE countrylist (ISONUMBER INTEGER PRIMARY KEY, COUNTRYDESC TEXT NOT NULL, ISO2 TEXT NOT NULL)");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(COUNTRIES_ASSET), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line must split on tabs into number, name and two-letter code, in that
					// order. A repeated number breaks the primary key and stops the creation.
					db.execSQL("INSERT INTO countrylist (ISONUMBER, COUNTRYDESC, ISO2) VALUES (?, ?, ?)", line.split("\t"));
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read " + COUNTRIES_ASSET, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

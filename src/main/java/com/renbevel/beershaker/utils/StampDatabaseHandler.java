/*
 * Stores Stamp records as rows of a single SQLite table and maps rows back into Stamp objects.
 * Each method opens its own database through the helper, runs one statement, and closes the
 * database before returning, so no connection is kept between calls. Lookups by row key or club id
 * build a Stamp from the first row the cursor returns. Updates and deletes keyed by club id affect
 * every row that shares that club id.
 */
package com.renbevel.beershaker.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.analytics.tracking.android.Log;

import java.util.ArrayList;

public class StampDatabaseHandler extends SQLiteOpenHelper{
	
	private static final int DATABASE_VERSION = 1;
	
	private static final String	DATABASE_NAME = "Stamps";
	private static final String TABLE_STAMPS = "stamps";
	
	/**
	 * Row key filled in by SQLite on insert, since addStamp never sets it; a Stamp carries no copy
	 * of this value.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_CLUB_ID = "clubId";
	private static final String KEY_CLUB_NAME = "clubName";
	
	private static final String KEY_CLUB_LIMIT = "clubLimit";
	private static final String KEY_PRIZE_CATEGORY = "prizeCategory";
	private static final String KEY_PRIZE_NAME = "prizeName";
	private static final String KEY_PRIZE_PASSWORD = "prizePassword";
	private static final String KEY_USER_COUNTER = "userCounter";
	
	public StampDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// This column order fixes the positions getAllStamps reads from SELECT *: id is at index
		// 0, clubId at index 1, and so on through clubLimit at index 7.
		String CREATE_STAMPS_TABLE = "CREATE TABLE " + TABLE_STAMPS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_CLUB_ID + " INTEGER,"
				+ KEY_CLUB_NAME + " TEXT," + KEY_PRIZE_NAME + " TEXT," + KEY_PRIZE_CATEGORY
				+ " TEXT," + KEY_PRIZE_PASSWORD + " TEXT," + KEY_USER_COUNTER + " INTEGER,"
				+ KEY_CLUB_LIMIT + " INTEGER" + ")";
		
		db.execSQL(CREATE_STAMPS_TABLE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		// Any version change discards every stored stamp and rebuilds an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STAMPS);
		onCreate(db);
		
	}
	
	public void addStamp(Stamp stamp){
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_CLUB_ID, stamp.clubId);
		values.put(KEY_CLUB_NAME, stamp.clubName);
		values.put(KEY_PRIZE_NAME, stamp.prizeName);
		values.put(KEY_PRIZE_CATEGORY, stamp.prizeCategory);
		values.put(KEY_PRIZE_PASSWORD, stamp.prizePassword);
		values.put(KEY_USER_COUNTER, stamp.userCounter);
		values.put(KEY_CLUB_LIMIT, stamp.clubLimit);
		
		// clubId has no uniqueness constraint, so adding the same club twice leaves two rows.
		db.insert(TABLE_STAMPS, null, values);
		db.close();
		
	}
	
	/**
	 * Sets userCounter to numero on every row whose clubId equals stamp.clubId; all other fields
	 * of the Stamp are ignored.
	 */
	public void updateUserCount(Stamp stamp, int numero){
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		String [] whereArgs = new String[]{Integer.toString(stamp.clubId)};
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_USER_COUNTER, numero);
		
		db.update(TABLE_STAMPS, cv, KEY_CLUB_ID + "=?",whereArgs);
		db.close();
		
	}
	
	public Stamp getStampById(int id){
		
		SQLiteDatabase db = this.getReadableDatabase();

		// The projection leaves out id, so cursor indices 0 to 6 follow the Stamp constructor
		// order; for example, index 2 is prizeName and index 3 is prizeCategory.
		Cursor cursor = db.query(TABLE_STAMPS, new String[] { 
				KEY_CLUB_ID, KEY_CLUB_NAME,
				KEY_PRIZE_NAME, KEY_PRIZE_CATEGORY, KEY_PRIZE_PASSWORD, 
				KEY_USER_COUNTER, KEY_CLUB_LIMIT}, KEY_ID + "=?",
				new String[] { String.valueOf(id) }, 
				null, null, null, null);
		
		if (cursor != null)
			cursor.moveToFirst();

			Stamp stamp = new Stamp(
					cursor.getInt(0),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3),
					cursor.getString(4),
					cursor.getInt(5),
					cursor.getInt(6));
			
			cursor.close();
			db.close();
			return stamp;
	}
	
	public Stamp getStampByClubId(int clubId){
		
		SQLiteDatabase db = this.getReadableDatabase();

		// Matches on clubId rather than on the row key, so if a club has several rows, only the
		// first row the cursor returns becomes the Stamp.
		Cursor cursor = db.query(TABLE_STAMPS, new String[] { 
				KEY_CLUB_ID, KEY_CLUB_NAME,
				KEY_PRIZE_NAME, KEY_PRIZE_CATEGORY, KEY_PRIZE_PASSWORD, 
				KEY_USER_COUNTER, KEY_CLUB_LIMIT}, KEY_CLUB_ID + "=?",
				new String[] { String.valueOf(clubId) }, 
				null, null, null, null);
		
		if (cursor != null)
			cursor.moveToFirst();

			Stamp stamp = new Stamp(
					cursor.getInt(0),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3),
					cursor.getString(4),
					cursor.getInt(5),
					cursor.getInt(6));
			
			cursor.close();
			db.close();
			return stamp;
	}
	
	public ArrayList<Stamp> getAllStamps(){
		
		ArrayList<Stamp> stampList = new ArrayList<Stamp>();
		SQLiteDatabase db = this.getReadableDatabase();
		
		String selectQuery = "SELECT  *  FROM " + TABLE_STAMPS;
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				// SELECT * includes id at index 0, so each index here is one higher than in the
				// single-row lookups.
				Stamp stamp = new Stamp(
						cursor.getInt(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getString(5),
						cursor.getInt(6),
						cursor.getInt(7));
						
						// A shared flag gates logging, so each row's toString is built only when
						// logging is enabled.
						if(CommonUtilities.loggable) Log.d(stamp.toString());
						stampList.add(stamp);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return stampList;	
	}
	
	public void deleteStampById(int id){
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_STAMPS, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
		db.close();
		
	}
	
	public void deleteStampByClubId(int clubId){
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_STAMPS, KEY_CLUB_ID + " = ?",
				new String[] { String.valueOf(clubId) });
		db.close();
		
	}
	
	public void deleteAllStamps(){
		
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every row while keeping the table itself.
		db.delete(TABLE_STAMPS, null, null);
		db.close();
		
	}
	
	public int getStampsCount(){
		
		// The count is the cursor's row count over all rows, so an empty table gives 0.
		String countQuery = "SELECT  * FROM " + TABLE_STAMPS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		
		cursor.close();
		db.close();
		return count;
		
	}
	
}

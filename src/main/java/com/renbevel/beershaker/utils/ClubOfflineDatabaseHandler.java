/*
 * Keeps a local SQLite copy of the club list in one table, keyed by an internal row id with the
 * server's club id in a separate column. Each method opens the database through SQLiteOpenHelper,
 * does one insert, query or delete, and closes it again, so no handle stays open between calls.
 * Lookups by id search the clubId column, and the single-club reads turn a missing row into a
 * placeholder club or empty strings rather than null.
 */
package com.renbevel.beershaker.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ClubOfflineDatabaseHandler extends SQLiteOpenHelper {
 
    // Wersja bazy
    private static final int DATABASE_VERSION = 3;
 
    // Nazwa bazy
    private static final String DATABASE_NAME = "ClubsOffline";
 
    // Nazwa tabeli
    private static final String TABLE_CLUBS = "clubs";
 
    // Nazwy kolumn
    private static final String KEY_ID = "id";
    /**
     * The server's club id; unlike KEY_ID it has no unique constraint, so inserting one club twice
     * creates two rows.
     */
    private static final String KEY_CLUB_ID = "clubId";
    private static final String KEY_NAME = "name";
    private static final String KEY_CLUB_DETAILS = "clubDetails";
    private static final String KEY_CLUB_ADRESS = "clubAdress";
    private static final String KEY_PROMOTION = "promotion";
    private static final String KEY_PROMOTION_PASSWORD = "promotionPassword";
    private static final String KEY_PROMOTION_DATE = "promotionDate";
    private static final String KEY_PROMOTION_CATEGORY = "promotionCategory";
    private static final String KEY_CLUB_STRING = "clubString";
    private static final String KEY_CLUB_STRING_CATEGORY = "clubStringCategory";
    private static final String KEY_PROBABILITY = "probability";
 
    public ClubOfflineDatabaseHandler(Context context) {
        // The database file is opened or created lazily on the first getWritableDatabase or
        // getReadableDatabase call, not here; a higher DATABASE_VERSION than the stored one runs
        // onUpgrade on that call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    //Metoda dodaj¹ca tabelê do bazy danych
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so SQLite fills it with the row id on insert and addClub
        // never sets it.
        String CREATE_clubS_TABLE = "CREATE TABLE " + TABLE_CLUBS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_CLUB_ID + " INTEGER," + KEY_NAME + " TEXT,"
                + KEY_CLUB_DETAILS + " TEXT," + KEY_CLUB_ADRESS + " TEXT,"
                + KEY_PROMOTION + " TEXT," + KEY_PROMOTION_PASSWORD + " TEXT,"
                + KEY_PROMOTION_DATE + " TEXT," + KEY_PROMOTION_CATEGORY + " TEXT,"
                + KEY_CLUB_STRING + " TEXT," + KEY_CLUB_STRING_CATEGORY + " TEXT,"
                + KEY_PROBABILITY + " REAL)"; 
        db.execSQL(CREATE_clubS_TABLE);
    }
 
    //Metoda aktualizuj¹ca tabelê
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored club instead of migrating them; the table is refilled
        // only when clubs are inserted again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLUBS);
        onCreate(db);
    }
 
    //Dodawanie klubu w trybie offline
    public void addClub(ClubOffline club) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        // Keys must match the column names from onCreate; an unknown column makes insert return -1
        // without throwing.
        values.put(KEY_CLUB_ID, club.id);
        values.put(KEY_NAME, club.name);  
        values.put(KEY_CLUB_DETAILS, club.clubDetails);
        values.put(KEY_CLUB_ADRESS, club.clubAdress);
        values.put(KEY_PROMOTION, club.promotion);
        values.put(KEY_PROMOTION_PASSWORD, club.promotionPassword);
        values.put(KEY_PROMOTION_DATE, club.promotionDate);
        values.put(KEY_PROMOTION_CATEGORY, club.promotionCategory);
        values.put(KEY_CLUB_STRING, club.clubString);
        values.put(KEY_CLUB_STRING_CATEGORY, club.clubStringCategory);
        values.put(KEY_PROBABILITY, club.probability);

        // Dodaj¹ nowy klub
        db.insert(TABLE_CLUBS, null, values);
        db.close();
    }
 
    //Metoda zwraca klub o podanym id
    public ClubOffline getClubById(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        // Column order here fixes the cursor indexes used below: 0 is clubId and 10 is
        // probability, matching the ClubOffline constructor's parameter order.
        Cursor cursor = db.query(TABLE_CLUBS, new String[] 
        		{ KEY_CLUB_ID, KEY_NAME, KEY_CLUB_DETAILS, KEY_CLUB_ADRESS,
        		KEY_PROMOTION, KEY_PROMOTION_PASSWORD,
        		KEY_PROMOTION_DATE, KEY_PROMOTION_CATEGORY,
        		KEY_CLUB_STRING, KEY_CLUB_STRING_CATEGORY,
        		KEY_PROBABILITY }, KEY_CLUB_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        // An unknown id gives a club with empty texts, as getClubString gives empty strings.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            db.close();
            return new ClubOffline(id, "", "", "", "", "", "", "", "", "", 0);
        }
 
        // When several rows share the clubId, only the first row the query returns is read.
        ClubOffline club = new ClubOffline(cursor.getInt(0), 
        							cursor.getString(1),
        							cursor.getString(2),
        							cursor.getString(3),
        							cursor.getString(4),
        							cursor.getString(5),
        							cursor.getString(6),
        							cursor.getString(7),
        							cursor.getString(8),
        							cursor.getString(9),
        							cursor.getDouble(10));
        
        cursor.close(); 
        db.close();
        return club;
    }
    
    //Metoda zwraca tekst klubu oraz jego kategorię
    public ArrayList<String> getClubString(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        Cursor cursor = db.query(TABLE_CLUBS, new String[] 
        		{ KEY_CLUB_STRING, KEY_CLUB_STRING_CATEGORY}, KEY_CLUB_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        
        ArrayList<String> clubString;
        
        // Both branches add two entries: index 0 the club text and index 1 its category, so a
        // stored club gives [text, category] and an unknown id gives ["", ""].
        if (cursor != null && cursor.moveToFirst()){
        	clubString = new ArrayList<String>();
        	clubString.add(cursor.getString(0));
        	clubString.add(cursor.getString(1));
        	
        	cursor.close(); 
            db.close();
        }
        else{
        	clubString = new ArrayList<String>();
        	clubString.add("");
        	clubString.add("");
        	if (cursor != null)
        		cursor.close();
        	db.close();
        }
        
        return clubString;
    }
    
   
    
    //Zwraca listê promocji klubów
    public ArrayList<ClubOffline> getClubsWithPromotions() {
    	ArrayList<ClubOffline> clubList = new ArrayList<ClubOffline>();
        
        SQLiteDatabase db = this.getReadableDatabase();
 
        // The filter promotion <> '' drops empty promotions and, because comparing NULL yields
        // NULL in SQL, rows with a NULL promotion as well.
        Cursor cursor = db.query(TABLE_CLUBS, new String[] 
        		{ KEY_CLUB_ID, KEY_NAME, KEY_CLUB_DETAILS, KEY_CLUB_ADRESS, 
        		KEY_PROMOTION, KEY_PROMOTION_PASSWORD, KEY_PROMOTION_DATE, 
        		KEY_PROMOTION_CATEGORY, KEY_CLUB_STRING, KEY_CLUB_STRING_CATEGORY, KEY_PROBABILITY }, 
        		KEY_PROMOTION + " <> '' ", 
                null, null, null, null, null); 
        
        //Przypisanie danych do listy
        if (cursor.moveToFirst()) {
            // Walks every matching row; with no match the loop is skipped and an empty list is
            // returned, never null.
            do {
            	ClubOffline club = new ClubOffline();
            	
            	club.id = cursor.getInt(0);
            	club.name = cursor.getString(1);
            	club.clubDetails = cursor.getString(2);
            	club.clubAdress = cursor.getString(3);
            	club.promotion = cursor.getString(4);
            	club.promotionPassword = cursor.getString(5);
            	club.promotionDate = cursor.getString(6);
            	club.promotionCategory = cursor.getString(7);
            	club.clubString = cursor.getString(8);
            	club.clubStringCategory = cursor.getString(9);
            	club.probability = cursor.getDouble(10);
            	
            	
                //Dodawanie kolejnych klubów do listy
            	clubList.add(club);
            } while (cursor.moveToNext());
        }
 
        cursor.close(); 
        db.close();
        return clubList;
        
    }
    
    //Metoda usuwaj¹ca wybrany klub
    public void deleteClub(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row with this clubId, so duplicates go together; an unknown id deletes
        // nothing.
        db.delete(TABLE_CLUBS, KEY_CLUB_ID + " = ?",
                new String[] { String.valueOf(id) });
        db.close();
    }
    
    //Metoda usuwająca wszystkie kluby
    public void deleteAllClubs() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes all rows but keeps the table and its schema.
        db.delete(TABLE_CLUBS, null,
                null);
        db.close();
    }
 
    //Metoda zwraca liczbê klubów
    public int getClubsCount() {
        // Counts rows rather than distinct clubs, so a clubId stored twice counts twice.
        String countQuery = "SELECT  * FROM " + TABLE_CLUBS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }
}

package com.renbevel.beershaker.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * SQLite store of the messages exchanged with other users; every method opens and closes its own
 * connection. Row ids grow in the order messages are stored, so "last" means last stored.
 */
public class MessageDatabaseHandler extends SQLiteOpenHelper {

	// Wersja bazy
	private static final int DATABASE_VERSION = 1;

	// Nazwa bazy
	private static final String DATABASE_NAME = "Messages";

	// Nazwa tabeli
	private static final String TABLE_MESSAGES = "messages";

	// Nazwy kolumn
	private static final String KEY_ID = "id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_CONTACT_LOGIN = "contactPersonLogin";
	private static final String KEY_CONTACT_NAME = "contactPersonName";
	private static final String KEY_CONTACT_FB = "contactPersonFb";
	private static final String KEY_STATUS = "status";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_TIME = "time";

	// Projection read by cursorToMessage; indexes 0..7 follow this order.
	private static final String[] COLUMNS = new String[] { KEY_ID, KEY_TYPE, KEY_CONTACT_LOGIN,
			KEY_CONTACT_NAME, KEY_CONTACT_FB, KEY_STATUS, KEY_CONTENT, KEY_TIME };

	/**
	 * Raising DATABASE_VERSION runs onUpgrade, which deletes every stored message.
	 */
	public MessageDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	//Metoda dodająca tabelę do bazy danych
	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids growing even after the newest rows are deleted, so the
		// highest id is always the last message stored.
		String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_MESSAGES + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TYPE + " TEXT,"
				+ KEY_CONTACT_LOGIN + " TEXT," + KEY_CONTACT_NAME + " TEXT,"
				+ KEY_CONTACT_FB + " TEXT," + KEY_STATUS + " TEXT,"
				+ KEY_CONTENT + " TEXT," + KEY_TIME + " TEXT" + ")";
		db.execSQL(CREATE_MESSAGES_TABLE);
	}

	//Metoda aktualizująca tabelę
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops every stored message; the table is recreated empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		onCreate(db);
	}

	/**
	 * Stores the message and writes the new row id into message.id, so a message shown right
	 * after sending can later be deleted by its id.
	 */
	public void addMessage(BeerShakerMessage message) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, message.type);
		values.put(KEY_CONTACT_LOGIN, message.contactPersonLogin);
		values.put(KEY_CONTACT_NAME, message.contactPersonName);
		values.put(KEY_CONTACT_FB, message.contactPersonFb);
		values.put(KEY_STATUS, message.status);
		values.put(KEY_CONTENT, message.content);
		values.put(KEY_TIME, message.time);

		// insert returns -1 when the row is not stored, and id is then -1.
		message.id = (int) db.insert(TABLE_MESSAGES, null, values);
		// Every method closes its database before returning, so no returned object holds a cursor.
		db.close();
	}

	/**
	 * One entry per contact: the last message stored for that contact, newest conversation
	 * first.
	 */
	public ArrayList<BeerShakerMessage> getAllConversations() {
		ArrayList<BeerShakerMessage> messageList = new ArrayList<BeerShakerMessage>();
		SQLiteDatabase db = this.getReadableDatabase();

		// The subquery keeps the highest id per contact login. Example: ids 3 and 7 for one login
		// and 5 for another give rows 7 and then 5. Rows with a NULL login form one group.
		Cursor cursor = db.query(TABLE_MESSAGES, COLUMNS,
				KEY_ID + " IN (SELECT MAX(" + KEY_ID + ") FROM " + TABLE_MESSAGES
						+ " GROUP BY " + KEY_CONTACT_LOGIN + ")",
				null, null, null, KEY_ID + " DESC");

		// moveToFirst is false for an empty result, which leaves an empty list, never null.
		if (cursor.moveToFirst()) {
			do {
				messageList.add(cursorToMessage(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return messageList;
	}

	//Metoda zwraca wszystkie wiadomości z danym użytkownikiem, od najstarszej
	public ArrayList<BeerShakerMessage> getSingleConversation(String login) {
		ArrayList<BeerShakerMessage> messageList = new ArrayList<BeerShakerMessage>();
		SQLiteDatabase db = this.getReadableDatabase();

		// The login is bound as an argument, so its characters are matched literally.
		Cursor cursor = db.query(TABLE_MESSAGES, COLUMNS, KEY_CONTACT_LOGIN + "=?",
				new String[] { login }, null, null, KEY_ID + " ASC");

		if (cursor.moveToFirst()) {
			do {
				messageList.add(cursorToMessage(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return messageList;
	}

	/**
	 * The last message stored for this login, or null when there is none.
	 */
	public BeerShakerMessage getLastMessageByUser(String login) {
		SQLiteDatabase db = this.getReadableDatabase();

		// Limit "1" with id DESC returns only the newest row.
		Cursor cursor = db.query(TABLE_MESSAGES, COLUMNS, KEY_CONTACT_LOGIN + "=?",
				new String[] { login }, null, null, KEY_ID + " DESC", "1");

		BeerShakerMessage message = null;
		if (cursor.moveToFirst())
			message = cursorToMessage(cursor);

		cursor.close();
		db.close();
		return message;
	}

	//Metoda oznacza wiadomość jako przeczytaną
	public void setMessageRead(BeerShakerMessage message) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(KEY_STATUS, "read");

		// Matches by id only: an id that has no row changes nothing, but message.status is still
		// set to "read".
		db.update(TABLE_MESSAGES, cv, KEY_ID + "=?",
				new String[] { String.valueOf(message.id) });
		db.close();
		message.status = "read";
	}

	//Metoda zwraca liczbę nieprzeczytanych wiadomości we wszystkich rozmowach
	public int getUnreadMessagesCount() {
		SQLiteDatabase db = this.getReadableDatabase();

		// Only status exactly "unread" counts; any other value, including NULL, does not.
		Cursor cursor = db.query(TABLE_MESSAGES, new String[] { KEY_ID }, KEY_STATUS + "=?",
				new String[] { "unread" }, null, null, null);
		int count = cursor.getCount();

		cursor.close();
		db.close();
		return count;
	}

	//Metoda usuwająca wybraną wiadomość
	public void deleteMessage(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_MESSAGES, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
		db.close();
	}

	//Metoda usuwająca całą rozmowę z danym użytkownikiem
	public void deleteConversation(String login) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every row with this login, so the contact also drops out of getAllConversations.
		db.delete(TABLE_MESSAGES, KEY_CONTACT_LOGIN + " = ?",
				new String[] { login });
		db.close();
	}

	//Metoda usuwająca wszystkie wiadomości
	public void deleteAllMessages() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where-clause empties the table but keeps it. AUTOINCREMENT then gives new ids
		// above the deleted ones.
		db.delete(TABLE_MESSAGES, null, null);
		db.close();
	}

	// Reads one row of the COLUMNS projection.
	private BeerShakerMessage cursorToMessage(Cursor cursor) {
		// Indexes must follow COLUMNS. The id is read as an int, the rest as strings, null where
		// the column is NULL.
		return new BeerShakerMessage(cursor.getInt(0),
				cursor.getString(1),
				cursor.getString(2),
				cursor.getString(3),
				cursor.getString(4),
				cursor.getString(5),
				cursor.getString(6),
				cursor.getString(7));
	}
}

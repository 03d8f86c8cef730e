/*
 * Keeps crash reports in a local SQLite table so they can be sent later, one at a time, oldest
 * first. The other methods rely on the static database handle that start sets, and insert also
 * needs the random source that start creates, so start must run first. insert stores each report
 * part as a Java-serialized BLOB. findOlderExceptionToSend reads the parts back into an
 * ExceptionMsg, and delete removes the row once it has been sent.
 */
package com.torveria.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class DAO {
	
	private static SQLiteDatabase db;
	
	/**
	 * The database is opened only while the handle is null, so repeated calls reuse one
	 * connection. On that first open the older report tables are dropped and only
	 * exceptions_screen3 is kept. The random source is replaced on every call.
	 */
	protected static void start(Context context) {
		if(db==null) {
			db = context.openOrCreateDatabase("pl-exceptions", SQLiteDatabase.OPEN_READWRITE, null);
			db.execSQL("DROP TABLE IF EXISTS exceptions");
			db.execSQL("DROP TABLE IF EXISTS exceptions_screen");
			db.execSQL("DROP TABLE IF EXISTS exceptions_screen2");
			db.execSQL("CREATE TABLE IF NOT EXISTS exceptions_screen3 (id INTEGER PRIMARY KEY, throwable BLOB, metadata BLOB, logcat BLOB, screen BLOB, handled INTEGER, nameValuePairs BLOB, guid TEXT);");
		}
		securerandom = new SecureRandom();
	}
	
	/**
	 * Stores one report row. The screenshot bytes go in unchanged and may be null, and handled
	 * becomes 1 or 0. The name-value map is stored as a map and is turned into request pairs only
	 * when it is read back.
	 */
	protected static void insert(Throwable throwable, HashMap<String, String> metadata, ArrayList<String> logcat, byte[] screen, boolean handled, HashMap<String, String> nameValuePairs) throws IOException {
		
		ContentValues values = new ContentValues();
		values.put("throwable", serialize(throwable));
		values.put("metadata", serialize(metadata));
		values.put("logcat", serialize(logcat));
		values.put("screen", screen);
		values.put("handled", handled ? 1 : 0);
		values.put("nameValuePairs", serialize(nameValuePairs));
		// 80 random bits give a value from 0 to 2^80 - 1. Written in base 32 at 5 bits per digit,
		// that is at most 16 characters, and fewer when the top digits are zero.
		values.put("guid", new BigInteger(80, securerandom).toString(32));
		
		db.insert("exceptions_screen3", null, values);
	}
	
	private static SecureRandom securerandom;
	
	/**
	 * Writes the whole object graph with Java serialization. Closing the stream before taking the
	 * bytes makes sure everything buffered is in the array.
	 */
	protected static byte[] serialize(Serializable obj) throws IOException {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    ObjectOutputStream os = new ObjectOutputStream(out);
	    os.writeObject(obj);
	    os.close();
	    return out.toByteArray();
	}
	
	/**
	 * Reverses serialize; the caller casts the result back to the type that was stored.
	 */
	protected static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
	    ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));
	    Object o = is.readObject();
	    is.close();
	    return o;
	}
	
	/**
	 * Returns at most one report, the row with the lowest id, because the query is limited to one
	 * row. The loop body therefore runs once or not at all, and an empty table gives an empty
	 * list.
	 */
	protected static List<ExceptionMsg> findOlderExceptionToSend() throws IOException, ClassNotFoundException {
		List<ExceptionMsg> msgs = new ArrayList<ExceptionMsg>();
		// The column order here fixes the indexes 0 to 7 read below.
		Cursor cursor = db.rawQuery("SELECT id, throwable, metadata, logcat, screen, handled, nameValuePairs, guid FROM exceptions_screen3 order by id limit 1", null);
		try {
			if (cursor.moveToFirst()) {
				do {
					ExceptionMsg msg = new ExceptionMsg();
					msg.setId(cursor.getInt(0));
					msg.setThrowable((Throwable) deserialize(cursor.getBlob(1)));
					msg.setMetadata((HashMap<String, String>) deserialize(cursor.getBlob(2)));
					msg.setLogcat((ArrayList<String>) deserialize(cursor.getBlob(3)));
					msg.setScreen(cursor.getBlob(4));
					msg.setHandled(cursor.getInt(5) == 1);
					HashMap<String, String> map = (HashMap<String, String>) deserialize(cursor.getBlob(6));
					ArrayList<NameValuePair> basicNameValuePairs = new ArrayList<NameValuePair>();
					// Each stored map entry becomes one request pair, in HashMap iteration order,
					// which is not fixed.
					for (Map.Entry<String, String> entry : map.entrySet()) {
						basicNameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));	
					}
					msg.setNameValuePairs(basicNameValuePairs);
					msg.setGuid(cursor.getString(7));
					msgs.add(msg);
				} while (cursor.moveToNext());
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			// A report that can no longer be read is dropped, so the reports after it still go out
			db.delete("exceptions_screen3", "id = ?", new String[]{cursor.getString(0)});
			throw e;
		} finally {
			cursor.close();
		}
		return msgs;
	}
	
	protected static void delete(ExceptionMsg exceptionMsg) {
		db.delete("exceptions_screen3", "id = ?", new String[]{exceptionMsg.getId().toString()});
	}
	
	/**
	 * In-memory form of one stored row, filled by findOlderExceptionToSend. Its pair list is
	 * extended later when the upload request is built.
	 */
	protected static class ExceptionMsg {
		
		private Integer id;
		private Throwable throwable;
		private HashMap<String, String> metadata;
		private ArrayList<String> logcat;
		private boolean handled;
		private byte[] screen;
		private ArrayList<NameValuePair> nameValuePairs;
		private String guid;
		
		public String getGuid() {
			return guid;
		}
		public void setGuid(String guid) {
			this.guid = guid;
		}
		public ArrayList<NameValuePair> getNameValuePairs() {
			return nameValuePairs;
		}
		public void setNameValuePairs(ArrayList<NameValuePair> nameValuePairs) {
			this.nameValuePairs = nameValuePairs;
		}
		public boolean isHandled() {
			return handled;
		}
		public void setHandled(boolean handled) {
			this.handled = handled;
		}
		public byte[] getScreen() {
			return screen;
		}
		public void setScreen(byte[] screen) {
			this.screen = screen;
		}
		protected Integer getId() {
			return id;
		}
		protected void setId(Integer id) {
			this.id = id;
		}
		protected Throwable getThrowable() {
			return throwable;
		}
		protected void setThrowable(Throwable throwable) {
			this.throwable = throwable;
		}
		protected HashMap<String, String> getMetadata() {
			return metadata;
		}
		protected void setMetadata(HashMap<String, String> metadata) {
			this.metadata = metadata;
		}
		protected ArrayList<String> getLogcat() {
			return logcat;
		}
		protected void setLogcat(ArrayList<String> logcat) {
			this.logcat = logcat;
		}
	}
}

/*
 * Stores churches and wisdoms in two SQLite tables of the same shape and converts rows to and from
 * content items. A caller constructs it, calls open to get a writable database, then runs inserts,
 * reads or clears, and finally calls close. Every data method uses the db field that open sets.
 * Bitmaps are stored as PNG blobs and come back as bytes that the item constructor decodes.
 */
package com.meltetix.tragomsrpskihsvetinja;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DBAdapter {

	static final String DATABASE_NAME = "tss";
	
	static final int    DATABASE_VERSION = 1;
	
	static final String TABLE_CHURCHES = "churches";

	static final String TABLE_WISDOMS = "wisdoms";

	static final String COLUMN_ID = "id";

	static final String COLUMN_NAME = "name";
	
	static final String COLUMN_DESC = "desc";

	static final String COLUMN_LINK = "link";

	static final String COLUMN_IMAGE = "thumb";

	/**
	 * Ids are not generated by the table, because insert always writes COLUMN_ID from the item.
	 */
	static final String SQL_CHURCHES_CREATE = 
		"create table " + TABLE_CHURCHES + " (" + 
				COLUMN_ID +    " integer primary key, " + 
				COLUMN_NAME +  " text, " + 
				COLUMN_DESC + " text, " + 
				COLUMN_LINK +  " text, " + 
				COLUMN_IMAGE + " blob)";
	
	static final String SQL_WISDOMS_CREATE = 
			"create table " + TABLE_WISDOMS + " (" + 
					COLUMN_ID +    " integer primary key, " + 
					COLUMN_NAME +  " text, " + 
					COLUMN_DESC + " text, " + 
					COLUMN_LINK +  " text, " + 
					COLUMN_IMAGE + " blob)";

	final Context context; 

	DatabaseHelper DBHelper;
	SQLiteDatabase db;

	public DBAdapter(Context ctx) 
	{ 
		this.context = ctx; 
		DBHelper = new DatabaseHelper(context); 
	}

	/**
	 * Creates the schema the first time the "tss" database file is opened.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper { 

		DatabaseHelper(Context context) 
		{ 
			super(context, DATABASE_NAME, null, DATABASE_VERSION); 
		} 

		@Override
		public void onCreate(SQLiteDatabase db) { 
			try { 
				// A failure here is swallowed, leaving the database without its tables.
				db.execSQL(SQL_CHURCHES_CREATE);
				db.execSQL(SQL_WISDOMS_CREATE);
			} catch (SQLException e) { 
			} 
		} 

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
		} 
	} 

	/**
	 * Must be called before any other data method, since db stays null until then.
	 */
	public DBAdapter open() throws SQLException { 
		db = DBHelper.getWritableDatabase();
		return this; 
	} 

	public void close() 
	{ 
		DBHelper.close(); 
	}

	public void insertChurch(ContentListItem item) 
	{ 
		insert(TABLE_CHURCHES, item);
	}

	public void insertWisdom(ContentListItem item) 
	{ 
		insert(TABLE_WISDOMS, item);
	} 

	public List<ContentListItem> getChurches() { 
		return getAll(TABLE_CHURCHES);
	}

	public List<ContentListItem> getWisdoms() { 
		return getAll(TABLE_WISDOMS);
	}

	public boolean clearChurches(){
		return clearAll(TABLE_CHURCHES);
	}
	
	public boolean clearWisdoms(){
		return clearAll(TABLE_WISDOMS);
	}

	private boolean clearAll(String tableName){
		// A null where clause deletes every row, and the method returns false when the table was
		// already empty.
		return db.delete(tableName, null, null) > 0;
	}
	
	private List<ContentListItem> getAll(String tableName) {
		
		List<ContentListItem> list = new ArrayList<ContentListItem>();

		String[] columns = new String[] 
				{ 
				COLUMN_ID, 
				COLUMN_NAME,
				COLUMN_DESC, 
				COLUMN_LINK,
				COLUMN_IMAGE
				}; 

		// Rows come back newest-first by id, so element 0 holds the highest id, which the activity
		// records as its latest known id.
		Cursor cur = db.query(tableName, columns, null, null, null, null, COLUMN_ID + " desc");

		if (cur.moveToFirst()) { 
			do { 
				// Column indexes follow the order of the columns array, and a null blob becomes a
				// null image.
				list.add(new ContentListItem(
						cur.getInt(0), 
						cur.getString(1),
						cur.getString(2),
						cur.getString(3),
						cur.getBlob(4))); 
			} while (cur.moveToNext()); 
		}
		cur.close();

		return list;
	}
	
	private void insert(String tableName, ContentListItem item) {
		
		ContentValues initialValues = new ContentValues(); 

		// If the id already exists the insert fails; SQLiteDatabase.insert reports this by
		// returning -1, which is ignored here.
		initialValues.put(COLUMN_ID, item.id); 

		initialValues.put(COLUMN_NAME, item.caption); 

		initialValues.put(COLUMN_DESC, item.description);

		initialValues.put(COLUMN_LINK, item.link);

		if (item.image != null) {
			byte[] imageBytes = getBitmapAsByteArray(item.image);
			initialValues.put(COLUMN_IMAGE, imageBytes); 
		}
		else {
			initialValues.putNull(COLUMN_IMAGE);
		}
		
		db.insert(tableName, null, initialValues); 
	}
	
	// Convert from Bitmap to byte array 

	private byte[] getBitmapAsByteArray(Bitmap bitmap) { 
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 
		// PNG is lossless, so the quality argument of 0 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream); 
		return outputStream.toByteArray(); 
	} 
}

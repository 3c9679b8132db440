/*
 * Recent maps live in one SQLite table keyed by uri, with the last open time as epoch
 * milliseconds. Every public method runs one statement and then closes the helper, so no
 * connection stays open between calls.
 */
package com.zalvavik.android.mindmap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The maps opened before, one entry per uri. The title holds the view the map was last shown in,
 * "LIST" or "MAP".
 */
public class RecentFilesDatabase extends SQLiteOpenHelper {

	public RecentFilesDatabase(Context context) {
		super(context, "recent.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The uri primary key lets CONFLICT_REPLACE in saveRecent overwrite the old row instead of
		// adding a second one.
		db.execSQL("CREATE TABLE recent (uri TEXT PRIMARY KEY, date INTEGER, title TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void saveRecent(RecentFile file) {
		ContentValues values = new ContentValues();
		values.put("uri", file.getUri());
		values.put("date", file.getDate().getTime());
		values.put("title", file.getTitle());
		// For example, a.mm saved at 1000 and then 2000 keeps one row with date 2000 and the later
		// title, so it sorts between 3000 and 500.
		getWritableDatabase().insertWithOnConflict("recent", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		close();
	}

	/**
	 * Newest first.
	 */
	public List<RecentFile> getRecentFiles() {
		return query(null, null);
	}

	public RecentFile findRecent(String uri) {
		List<RecentFile> files = query("uri = ?", new String[] {uri});
		// uri is unique, so at most one row comes back, and an empty result gives null.
		return files.isEmpty() ? null : files.get(0);
	}

	public void removeRecent(RecentFile file) {
		getWritableDatabase().delete("recent", "uri = ?", new String[] {file.getUri()});
		close();
	}

	private List<RecentFile> query(String selection, String[] selectionArgs) {
		List<RecentFile> files = new ArrayList<RecentFile>();
		Cursor cursor = getReadableDatabase().query("recent", new String[] {"uri", "date", "title"},
				selection, selectionArgs, null, null, "date DESC");
		while (cursor.moveToNext()) {
			files.add(new RecentFile(cursor.getString(0), new Date(cursor.getLong(1)),
					cursor.getString(2)));
		}
		cursor.close();
		close();
		return files;
	}
}

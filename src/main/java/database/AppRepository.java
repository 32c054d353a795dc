/*
 * Provides one app-wide database handler built on LocalDatabaseHandler. It rebuilds the whole
 * schema on a version change and can delete the current user's installation-request details.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.List;

public class AppRepository extends LocalDatabaseHandler {
	private static AppRepository instance = null;

	private AppRepository(Context context) {
		super(context);
	}

	public static AppRepository getInstance(Context context) {
		if (instance == null) {
			// The application context is stored so the shared instance does not keep a short-lived
			// Activity alive; once the instance exists, the context argument of later calls is
			// ignored.
			instance = new AppRepository(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * The schema has no step-by-step migration: every table is dropped and created again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		List<String> tables = new ArrayList<>();
		// All names are read and the cursor is closed before any DROP runs, so sqlite_master is
		// not altered while it is being read. In LIKE the underscore matches any single character.
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name LIKE ?", new String[]{"table", "TABLE_%"});
		while (cursor.moveToNext()) {
			tables.add(cursor.getString(0));
		}
		cursor.close();
		db.execSQL("PRAGMA foreign_keys=0");
		for (String table : tables) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}

	public void clearInstallationRequests() {
		try {
			// Rows are matched on the inherited user email; any exception, including failure to
			// open the database, is logged and swallowed, so the caller gets no failure signal.
			getWritableDatabase().delete("TABLE_INSTALLATION_REQ_DETAILS", "FOREIGN_KEY_INSTALLATION_REQ=?", new String[]{getUserEmail()});
		} catch (Exception e) {
			Util.log("AppRepository", e.getMessage(), e);
		}
	}
}

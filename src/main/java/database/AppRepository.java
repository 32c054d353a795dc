package database;

import android.content.Context;

public class AppRepository extends LocalDatabaseHandler {
	private static AppRepository instance = null;

	private AppRepository(Context context) {
		super(context);
	}

	/**
	 * Only the first call's context is used; later contexts are ignored.
	 */
	public static AppRepository getInstance(Context context) {
		if (instance == null) {
			// Holding the application context keeps no Activity alive.
			instance = new AppRepository(context.getApplicationContext());
		}

		return instance;
	}
}

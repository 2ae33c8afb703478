/*
 * Builds a scrollable read-only view of every database the app owns. For each database file it
 * lists the tables in sqlite_master by name and adds one group per table, titled "database /
 * table", holding one text line per row.
 */
package com.dalmeria.studio.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.studio.DevelopmentActivity;

/**
 * The database screen of the development tools: every database of the app, its tables and their
 * rows, one line a row.
 */
public class DBAdmin extends DevelopmentActivity {

	public void __DBAdmin() {
		ScrollView masterScrollView = new ScrollView(this);
		setContentView(masterScrollView);

		mBaseLayout = new LinearLayout(this);
		mBaseLayout.setOrientation(LinearLayout.VERTICAL);
		mBaseLayout.setPadding(20, 20, 20, 20);
		masterScrollView.addView(mBaseLayout);

		for (String name : databaseList()) {
			// SQLite rollback journals appear in the database list but are not databases, so they
			// are skipped.
			if (name.endsWith("-journal")) {
				continue;
			}

			SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[] { "table" });

			while (tables.moveToNext()) {
				String table = tables.getString(0);
				LinearLayout group = (LinearLayout) addGroup(name + " / " + table);
				// Doubling any quote inside the name keeps it one quoted identifier, so a table
				// named a"b is queried as "a""b".
				Cursor rows = db.rawQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"", null);

				while (rows.moveToNext()) {
					StringBuilder row = new StringBuilder();
					for (int i = 0; i < rows.getColumnCount(); i++) {
						// The separator goes only before columns after the first, so columns id
						// and title give "id: 1 | title: x".
						row.append(i == 0 ? "" : " | ").append(rows.getColumnName(i)).append(": ").append(rows.getString(i));
					}

					TextView line = new TextView(this);
					line.setText(row);
					group.addView(line);
				}
				rows.close();
			}
			tables.close();
			db.close();
		}
	}
}

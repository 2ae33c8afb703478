/*
 * Runs the SQLite-backed model layer against a real database inside the Robolectric runtime. The
 * tests save rows with and without an id, then read, find, query, delete, batch-save and truncate
 * to a cache size. Offers is a minimal model that declares its own database, table and columns,
 * including per-language columns. The locale test changes the app locale and restores both it and
 * the JVM default in finally, so tests that run later see the original language.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dalmeria.studio.Polyglot;
import com.pellaria.chrysler.account.AccountDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The local SQLite model, through the app's AccountDataModel (user_data_model) as the
 * registration saves it, and a minimal model with locale columns.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLModelTest {

	/**
	 * The Robolectric application context, handed to every model the tests create.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Offers with a name per language and a translated flag for Spanish. */
	static class Offers extends SQLModel {
		Offers(Context context) {
			super(context);
		}

		@Override
		protected Database setDatabase() {
			// Database file name and version; onUpgrade below does nothing and returns false.
			return new Database("offers.db", 1);
		}

		@Override
		protected Table setTable() {
			// Each entry is a column name, optionally followed by an SQL type. The "__es" and
			// "__en" suffixes are the per-language columns that the locale test reads back under
			// the plain name.
			return new Table("offers", new String[] {"name__es", "name__en", "is_translated__es INTEGER", "price INTEGER", "photo BLOB"});
		}

		@Override
		protected SQLModel[] registeredModels() {
			return new SQLModel[] {this};
		}

		@Override
		protected boolean onUpgrade(int oldVersion, int newVersion) {
			return false;
		}

		@Override
		protected boolean debugEnabled() {
			return false;
		}
	}

	@Test
	public void accountDataIsSavedReadUpdatedAndDeleted() throws Exception {
		AccountDataModel model = new AccountDataModel(context);
		// save without an id inserts the row and returns its new id; with an id, as below, it
		// updates only the given columns and keeps the others.
		int id = model.save(new Record("user_id", "52987654", "plate_number", "KLM314"));
		int other = model.save(new Record("user_id", "1020304050", "plate_number", "ABC123"));
		Record row = model.read(new String[] {"user_id", "plate_number"}, id);
		assertEquals("52987654", row.get("user_id"));
		assertEquals("KLM314", row.get("plate_number"));

		model.save(new Record("id", id, "plate_number", "KLM315"));
		row = model.read(new String[] {"*"}, id);
		assertEquals("KLM315", row.get("plate_number"));
		assertEquals("52987654", row.get("user_id"));
		// The stamped "modified" value is 19 characters long, the length of "yyyy-MM-dd HH:mm:ss".
		assertEquals(19, row.get("modified").length());

		// find takes a column list and a raw SQL condition, while query binds each "?" to the
		// extra arguments in order.
		assertEquals("ABC123", model.find(new String[] {"plate_number"}, "`user_id` = '1020304050'").get(0).get("plate_number"));
		assertEquals(1, model.query("SELECT `id` FROM `user_data_model` WHERE `plate_number` = ?", "KLM315").size());
		model.delete(id);
		// read gives null for an id that no longer exists, and the other row survives the delete.
		assertNull(model.read(new String[] {"id"}, id));
		assertEquals("ABC123", model.read(new String[] {"plate_number"}, other).get("plate_number"));
	}

	@Test
	public void saveAllInsertsAndUpdatesInOneBatchAndTruncateCacheKeepsTheNewest() throws Exception {
		AccountDataModel model = new AccountDataModel(context);
		// Emptying the table first makes the count of three below count only this test's rows.
		model.truncate();
		model.save(new Record("id", 1, "user_id", "11", "plate_number", "AAA001"));
		// Id 1 already exists and is updated, while 10 and 11 are inserted under those ids. The
		// quote in "O'NEIL" and the leading zeros in "0012" check that values reach the table
		// escaped and kept as text.
		model.saveAll(new RecordSet(
				new Record("id", 10, "user_id", "0012", "plate_number", "O'NEIL"),
				new Record("id", 11, "user_id", "13", "plate_number", "BBB002"),
				new Record("id", 1, "user_id", "11", "plate_number", "AAA009")));
		assertEquals("AAA009", model.read(new String[] {"plate_number"}, 1).get("plate_number"));
		Record inserted = model.read(new String[] {"user_id", "plate_number", "created"}, 10);
		assertEquals("O'NEIL", inserted.get("plate_number"));
		assertEquals("0012", inserted.get("user_id"));
		assertEquals(19, inserted.get("created").length());
		assertEquals(3, model.find(new String[] {"id"}).size());

		// After truncating to 2, rows 11 and 10 remain, and find returns 11 first.
		model.truncateCache(2);
		RecordSet kept = model.find(new String[] {"id"});
		assertEquals(2, kept.size());
		assertEquals("11", kept.get(0).get("id"));
		assertEquals("10", kept.get(1).get("id"));
	}

	/** A photo among new rows is inserted on its own, and the rows around it still go in. */
	@Test
	public void saveAllKeepsAPhotoAmongNewRows() throws Exception {
		Offers offers = new Offers(context);
		offers.saveAll(new RecordSet(
				new Record("name__en", "Dinner", "price", 20),
				new Record("name__en", "Lunch", "price", 10, "photo", new byte[] {1, 2, 3}),
				new Record("name__en", "Brunch", "price", 15)));
		assertEquals(3, offers.query("SELECT `id` FROM `offers`").size());
		// hex() of the stored blob gives "010203", so the three bytes went in unchanged.
		assertEquals("010203", offers.querySingle("SELECT hex(`photo`) AS `photo` FROM `offers` WHERE `price` = 10").get("photo"));
	}

	@Test
	public void localeColumnsAreReadUnderTheirPlainNameAndUntranslatedRowsAreHidden() throws Exception {
		Locale before = Locale.getDefault();
		try {
			Offers offers = new Offers(context);
			offers.save(new Record("name__es", "Cena", "name__en", "Dinner", "is_translated__es", 1, "price", 20));
			offers.save(new Record("name__es", "", "name__en", "Lunch", "is_translated__es", 0, "price", 10));

			// Under "es", "name" reads name__es, and the row whose is_translated__es is 0 is left
			// out, so only one row comes back, including for "*" with a condition.
			Polyglot.setLocale(context, "es");
			RecordSet spanish = offers.find(new String[] {"name", "price"});
			assertEquals(1, spanish.size());
			assertEquals("Cena", spanish.get(0).get("name"));
			assertEquals("Cena", offers.find(new String[] {"*"}, "`price` > 5").get(0).get("name"));

			Polyglot.setLocale(context, "en");
			// The five-argument find takes columns, a condition and an order. "en" has no
			// translated flag column, so both rows return, ordered by price: Lunch at 10, then
			// Dinner at 20.
			RecordSet english = offers.find(new String[] {"name"}, null, "`price`", null, null);
			assertEquals(2, english.size());
			assertEquals("Lunch", english.get(0).get("name"));
			assertEquals("Dinner", english.get(1).get("name"));
		} finally {
			// A null locale resets the app's choice.
			Polyglot.setLocale(context, null);
			Locale.setDefault(before);
		}
	}
}

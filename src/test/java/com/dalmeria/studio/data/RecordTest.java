/*
 * Checks the record and record-set data types against a JSON server answer, alternating key/value
 * lists and query strings. The assertions fix how typed getters coerce or fall back, how sets sort
 * and merge, and how dates and query strings come out. Each test builds its own records and shares
 * no state. The helper order flattens a set into one space-joined string so a whole ordering is
 * compared in a single assertion.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Records from a JSON answer shaped as the app's server sends it, their typed getters,
 * sorting, merging, query strings and dates.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	/**
	 * Joins each record's value for key with single spaces and trims the last one, so records
	 * holding "9", "10" and "850" give "9 10 850".
	 */
	private static String order(RecordSet set, String key) {
		StringBuilder out = new StringBuilder();
		for (Record record : set) {
			out.append(record.get(key)).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void aServerAnswerBecomesRecordsWithTypedValues() throws Exception {
		// Arrays of objects come back as record sets, nested objects as records, and arrays of
		// strings as a String[] through getObject.
		Record answer = new Record(new JSONObject("{\"success\": 1, \"message\": null, \"data\": [{\"id\": 7, \"name\": \"Cine 2x1\","
				+ " \"distance\": \"850\", \"price\": 12.5, \"since\": 1767225600000, \"is_favorite\": true, \"category\": {\"id\": 3, \"name\": \"Ocio\"},"
				+ " \"phones\": [\"6011234567\", \"3001234567\"], \"locations\": [{\"id\": 71}, {\"id\": 72}]}], \"empty\": []}"));
		assertEquals(Boolean.TRUE, answer.getBool("success"));
		// A JSON null reads as "" through get but as null through getObject, so only getObject
		// tells a null apart from empty text.
		assertEquals("", answer.get("message"));
		assertNull(answer.getObject("message"));
		assertEquals(0, answer.getRecordSet("empty").size());

		Record benefit = answer.getRecordSet("data").get(0);
		assertEquals(Integer.valueOf(7), benefit.getInt("id"));
		// "distance" is a JSON string, yet getInt parses it, so the numeric getters accept numbers
		// stored as text.
		assertEquals(Integer.valueOf(850), benefit.getInt("distance"));
		assertEquals(12.5f, benefit.getFloat("price"), 0);
		assertEquals(Long.valueOf(1767225600000L), benefit.getLong("since"));
		assertEquals(Boolean.TRUE, benefit.getBool("is_favorite"));
		assertEquals("Ocio", benefit.getRecord("category").get("name"));
		assertArrayEquals(new String[] {"6011234567", "3001234567"}, (String[]) benefit.getObject("phones"));
		assertEquals("72", benefit.getRecordSet("locations").get(1).get("id"));
		// A key holding a single object still yields a set, with that record as its one element.
		assertEquals(1, benefit.getRecordSet("category").size());
	}

	/** Missing and unparsable values fall back instead of throwing; isEmpty takes "0,00" and "false" as empty. */
	@Test
	public void typedGettersFallBackOnMissingOrBadValues() {
		// The constructor takes alternating keys and values; "n" maps to the integer 0, not to
		// text.
		Record record = new Record("count", "doce", "blank", "", "zero", "0,00", "off", "false", "yes", "YES", "n", 0, "some", "0,5");
		// getInt falls back to 0 on bad or missing values, whereas getFloat and getLong below give
		// null.
		assertEquals(Integer.valueOf(0), record.getInt("count"));
		assertEquals(Integer.valueOf(0), record.getInt("missing"));
		assertNull(record.getFloat("blank"));
		assertNull(record.getLong("count"));
		assertNull(record.getBool("missing"));
		// "YES" reads true regardless of case, the integer 0 reads false, and text such as "doce"
		// reads false too; only a missing key gives null.
		assertEquals(Boolean.TRUE, record.getBool("yes"));
		assertEquals(Boolean.FALSE, record.getBool("n"));
		assertEquals(Boolean.FALSE, record.getBool("count"));
		assertTrue(record.isEmpty("blank") && record.isEmpty("zero") && record.isEmpty("off") && record.isEmpty("missing"));
		assertFalse(record.isEmpty("some"));
		// An existing non-empty value is kept and returned; an empty one is replaced by the
		// default, which is returned.
		assertEquals("doce", record.setDefaultValue("count", "x"));
		assertEquals("x", record.setDefaultValue("blank", "x"));
		// A plain text value asked for as a record or a set gives an empty one rather than null.
		assertEquals(new Record(), record.getRecord("count"));
		assertEquals(0, record.getRecordSet("count").size());
	}

	/** Numbers sort as numbers ("9" before "10"), text as text; both sorts take both directions. */
	@Test
	public void recordSetsSortNumbersAsNumbersAndTextAsText() {
		// Duplicates on both keys, plus Integer.MAX_VALUE, check that equal values and the largest
		// int sort without trouble.
		RecordSet set = new RecordSet(new Record("d", "10", "n", "b"), new Record("d", "9", "n", "c"), new Record("d", "850", "n", "a"),
				new Record("d", "9", "n", "a"), new Record("d", "2147483647", "n", "d"));
		assertEquals("9 9 10 850 2147483647", order(set.sort("d"), "d"));
		assertEquals("2147483647 850 10 9 9", order(set.sort("d", false), "d"));
		assertEquals("a a b c d", order(set.sort("n", true), "n"));
		// In the three-argument form 1 sorts descending and 0 ascending, the reverse sense of the
		// boolean form, where false is descending.
		assertEquals("2147483647 850 10 9 9", order(set.sort("d", null, 1), "d"));
		assertEquals("9 9 10 850 2147483647", order(set.sort("d", null, 0), "d"));
		assertEquals("d c b a a", order(set.sort("n", null, 1), "n"));
		// Reversing first shows the ascending result does not depend on the input order.
		assertEquals("a a b c d", order(set.reverse().sort("n", null, 0), "n"));
		assertEquals(0, new RecordSet().sort("d", null, 0).size());
	}

	@Test
	public void mergeQueryStringsAndDates() {
		Record record = new Record("id", 5, "name", "Ana");
		// merge overwrites keys already present and appends new ones after them, as the key order
		// in toQuery shows.
		record.merge(new Record("name", "Ana Gómez", "city", "Bogotá D.C."));
		// Form encoding: spaces become "+", non-ASCII letters become UTF-8 percent escapes, and
		// "." is left as is.
		assertEquals("id=5&name=Ana+G%C3%B3mez&city=Bogot%C3%A1+D.C.", record.toQuery());
		// A key with no "=" and a key with nothing after "=" both parse to "".
		Record parsed = Record.parseQuery(record.toQuery() + "&flag&empty=");
		assertEquals("Ana Gómez", parsed.get("name"));
		assertEquals("Bogotá D.C.", parsed.get("city"));
		assertTrue(parsed.containsKey("flag") && parsed.get("flag").equals("") && parsed.get("empty").equals(""));
		assertEquals(2, new RecordSet(new Record("id", 1)).merge(new RecordSet(new Record("id", 2))).size());

		Record dates = new Record("day", "2026-03-05", "at", "2026-03-05 14:30:00", "month", "2026-12-01", "bad", "ayer");
		// formatDate accepts both "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" values and, as the next
		// assertion shows, stores the formatted text back under the key.
		assertEquals("05/03/2026", dates.formatDate("day", "dd/MM/yyyy"));
		assertEquals("05/03/2026", dates.get("day"));
		assertEquals("14:30", dates.formatDate("at", "HH:mm"));
		String[] months = {"ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic"};
		// With a months array, "#M#" is replaced by the name at month minus one, so month 12 gives
		// "dic".
		assertEquals("1 dic 2026", dates.formatDate("month", "d #M# yyyy", months));
		// A value that parses as no date gives "" instead of throwing.
		assertEquals("", dates.formatDate("bad", "dd/MM/yyyy"));
		assertEquals("5 de marzo", new Record("t", "05/03/2026").formatDateCustom("t", "dd/MM/yyyy", "d 'de' MMMM", new java.util.Locale("es")));
	}

	@Test
	public void removeHtmlKeepsAccentedLetters() {
		// Tags are removed and the HTML entity becomes the accented letter.
		assertEquals("María", new Record("name", "<p>Mar&iacute;a</p>").removeHTML("name"));
	}
}

/*
 * Gives each subclass a table-backed model over one SQLite database, with the rows it reads kept
 * as this RecordSet. The subclass supplies the database and table through setDatabase and
 * setTable. The constructor turns the table's column specs into a definitions map, and that map
 * decides which record keys get written, how SELECT lists expand (including per-locale columns)
 * and what CREATE TABLE emits. Writes go through save and saveAll, which turn Records into
 * ContentValues; reads go through find and query, which build SQL strings and turn cursors into
 * RecordSets. All models share one static connection that openHandle opens and closeHandle
 * releases once a nesting counter drops back to zero. LocalOpenHelper either creates every
 * registered model's table or copies a prebuilt database file out of the assets.
 */
package com.dalmeria.studio.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.Synchronization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class SQLModel extends RecordSet {
    private static final long serialVersionUID = 1L;
    /**
     * Upper limit on how many SELECT rows saveAll joins with UNION ALL before it runs one INSERT
     * and starts a new batch.
     */
    public static final int MAX_SELECTS = 500;

    private String name = null;
    private String dbBase = "";
    private String dbPath = null;
    /**
     * Static, so every model instance and subclass shares this one connection; openHandle and
     * closeHandle manage it.
     */
    private static SQLiteDatabase handle;
    /**
     * Rebuilt by each model constructor, so the most recently constructed model decides the
     * database path, version and schema callbacks for all later opens.
     */
    private static LocalOpenHelper helper;
    private static Context mContext = null;
    /**
     * Nesting depth of openHandle calls; the connection closes only when this count returns to
     * zero.
     */
    private static Integer handleLevel = 0;
    protected Database mDatabase = null;
    protected Table mTable = null;
    /**
     * Maps column name to SQL type text, such as "title" to "TEXT NOT NULL". It is filled once in
     * the constructor and read by buildSelect, hasColumn, recordToContentValues and createSyntax.
     */
    private final HashMap<String, String> mColumnsDefinition = new HashMap<>();
    public Record data = new Record();

    /**
     * setDatabase and setTable are called here, during base construction, so subclass overrides
     * run before the subclass's own field initializers and constructor body.
     */
    public SQLModel(Context context, Record data) {
        mContext = context;
        set(data);
        // getClass().toString() gives "class a.b.Foo"; cutting after the last dot leaves "Foo".
        name = getClass().toString();
        name = name.substring(name.lastIndexOf('.') + 1);
        // Goes one level up from the app's files directory so that dbPath points at its sibling
        // "databases" directory.
        dbBase = context.getFilesDir().getPath() + "/../";
        dbPath = dbBase + "databases/";
        mDatabase = setDatabase();
        mTable = setTable();
        if (mTable != null) {
            // Put first so that a table column spec named "id" can still replace this definition.
            mColumnsDefinition.put("id", "INTEGER PRIMARY KEY");
            for (String column : mTable.getColumns()) {
                try {
                    // A spec splits at its first space: "title TEXT NOT NULL" gives name "title"
                    // and definition "TEXT NOT NULL", while a bare "title" gets TEXT.
                    Integer cut = column.indexOf(" ");
                    String name;
                    String definition;
                    if (cut != -1) {
                        name = column.substring(0, cut);
                        definition = column.substring(cut + 1);
                    } else {
                        name = column;
                        definition = "TEXT";
                    }
                    mColumnsDefinition.put(name, definition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // These two timestamp columns are added to every table; recordToContentValues and
            // saveAll fill them.
            mColumnsDefinition.put("modified", "DATETIME");
            mColumnsDefinition.put("created", "DATETIME");
        }
        // mDatabase must be non-null by this point, because its name and version give the file
        // path and schema version.
        helper = new LocalOpenHelper(this, dbPath + mDatabase.getName(), mDatabase.getVersion());
    }


    public SQLModel(Context context) {
        this(context, new Record());
    }

    public void delete(int id) {
        query("DELETE FROM `" + mTable.getName() + "` WHERE `id` = " + id);
    }

    /**
     * Wraps the single record in a new RecordSet so that the model's contents become just that one
     * row.
     */
    public Record set(Record record) {
        set(new RecordSet(record));
        return record;
    }

    /**
     * Writes one record, inserting or updating depending on whether its id already exists, then
     * loads it into the model and returns its id. A new row's id comes from last_insert_rowid.
     */
    public Integer save(Record data) throws InvalidKeyException, IOException {
        Integer id = null;
        // An empty id is removed so that SQLite assigns the primary key; if the id can't be
        // parsed, id stays null and the record is inserted.
        try {
            if (!data.isEmpty("id"))
                id = data.getInt("id");
            else
                data.remove("id");
        } catch (Exception e) {
        }

        String now = Global.getDateAndTime();
        ContentValues values = recordToContentValues(data, now);

        // Held open across the nested exists and getLastInsertId calls, which open and close on
        // their own; the counter keeps this same connection alive in between.
        openHandle();

        if (id != null && exists(id)) {

            // update
            try {
                handle.update(mTable.getName(), values, "`id` = " + id, null);
            } catch (Exception e) {
                // If the plain update throws, the update is tried again with conflicts ignored, so
                // a constraint clash skips the write instead of raising.
                handle.updateWithOnConflict(mTable.getName(), values, "`id` = " + id, null, SQLiteDatabase.CONFLICT_IGNORE);
                e.printStackTrace();
            }

        } else {
            // insert
            try {
                handle.insertOrThrow(mTable.getName(), null, values);
            } catch (SQLException e) {
                handle.insertWithOnConflict(mTable.getName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
                e.printStackTrace();
            }
            // last_insert_rowid is tracked per connection, so it only returns this insert's row
            // because the handle opened above is still open.
            if (id == null) {
                data.put("id", getLastInsertId());
            }

        }
        set(data);
        closeHandle();
        return data.getInt("id");
    }

    /**
     * The model is itself a RecordSet, so every row it holds is written in a batch.
     */
    public void save() throws Exception {
        saveAll(this);
    }

    /**
     * Gives the first row of the model's loaded data.
     */
    public Record record() throws NullPointerException {
        if (size() <= 0) throw new NullPointerException("Model data is empty");
        return get(0);
    }

    /**
     * Builds the values for one write. Only keys that have a column definition are kept; names are
     * backtick-quoted, and each kept field also stamps "modified" with the given time.
     */
    private ContentValues recordToContentValues(Record data, String now) throws InvalidKeyException, IOException {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String field = entry.getKey();
            String definition = getColumnDefinition(field);
            if (definition != null && !values.containsKey(entry.getKey())) {
                // Keys are stored with backticks, so callers look them up quoted, as saveAll does
                // with "`id`".
                field = "`" + field + "`";
                Object object = entry.getValue();
                if (object == null) {
                    values.putNull(field);
                } else if (object instanceof Integer) {
                    values.put(field, (Integer) object);
                } else if (object instanceof Float) {
                    values.put(field, (Float) object);
                } else if (object instanceof Byte) {
                    values.put(field, (Byte) object);
                } else if (object instanceof Boolean) {
                    // SQLite has no boolean type, so true becomes 1 and false becomes 0.
                    values.put(field, (Boolean) object ? 1 : 0);
                } else if (object instanceof byte[]) {
                    values.put(field, (byte[]) object);
                } else {
                    // Types not matched above, such as Long or Double, are stored as their
                    // toString text.
                    values.put(field, object.toString());
                }
                values.put("modified", now);
                // Remote URLs in BLOB columns are replaced by the downloaded content
                if (definition.equals("BLOB") && object != null && object.toString().matches("(ftp|https?)://.*")) {
                    try {
                        // Downloads the bytes at the URL into the BLOB column; if the download
                        // fails, the URL text written above stays in place.
                        values.put(field, RemoteContent.readBinary(object.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Keys with no matching column are dropped and only logged, so extra fields in a
                // Record never break the write.
                if (definition == null)
                    Global.debug("Column not `" + field + "` not found in table " + getTable().getName(), 3);
            }
        }
        return values;
    }

    public String getColumnDefinition(String column) {
        return mColumnsDefinition.get(column);
    }

    public HashMap<String, String> getColumnDefinition() {
        return mColumnsDefinition;
    }

    public boolean hasColumn(String key) {
        return mColumnsDefinition.get(key) != null;
    }

    /**
     * Keeps ContentValues iteration order; saveAll relies on this order matching the order in
     * which values are appended to each SELECT.
     */
    private ArrayList<String> extractColumns(ContentValues values) {
        ArrayList<String> columns = new ArrayList<>();
        for (Map.Entry<String, Object> item : values.valueSet()) {
            columns.add(item.getKey());
        }
        return columns;
    }


    /**
     * Inserts new records as batched "INSERT INTO t (cols) SELECT ... UNION ALL SELECT ..."
     * statements and updates existing ones afterwards, all on one held handle. Every record in a
     * batch is expected to give the same columns in the same order, because the column list of the
     * record that closes the batch is used for all of them.
     */
    public void saveAll(RecordSet records) throws InvalidKeyException, IOException {
        StringBuilder query = new StringBuilder();
        HashMap<String, ContentValues> idsToUpdate = new HashMap<>();
        // Column list of the open batch, used after the loop when the final record was not an
        // insert that closed it.
        String pendingColumns = null;
        int records_count = records.size();
        // Number of SELECTs in the current batch; it is reset to zero each time a batch runs.
        int loops = 0;
        String now = Global.getDateAndTime();

        // Open one db handle.
        openHandle();
        records:
        for (int i = 0; i < records_count; i++) {
            Record record = records.get(i);

            ContentValues values = recordToContentValues(record, now);
            ArrayList<String> columns = extractColumns(values);

            // A null, zero or unknown id counts as a new row.
            Integer id = values.getAsInteger("`id`");

            // save single records using UNIONs
            if (id == null || id == 0 || !exists(id)) {
                loops++;
                // New rows get a "created" stamp unless the record's columns already hold one.
                if (!columns.contains("created")) {
                    values.put("created", now);
                    columns.add("created");
                }
                int pos = 0;
                // Where this record's SELECT begins, so that it can be cut back out if the row has
                // to be inserted on its own.
                int start = query.length();
                query.append(" SELECT ");
                for (String column : columns) {
                    Object item = values.get(column);
                    // Byte arrays can't be written inline as SQL text, so the whole record goes
                    // through insertOrThrow, and the batch count is rolled back before moving on.
                    if (item instanceof byte[]) {
                        loops--;
                        try {
                            handle.insertOrThrow(mTable.getName(), null, values);
                        } catch (SQLException e) {
                            handle.insertWithOnConflict(mTable.getName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
                            e.printStackTrace();
                        }
                        // Inserted on its own: drop its partial select from the batch
                        query.setLength(start);
                        continue records;
                    }

                    // Strings are wrapped in quotes after sanitize doubles their single quotes; a
                    // null value becomes the SQL literal null.
                    if (item != null) {
                        // Only numbers go unquoted, so text such as "0012" keeps its zeros
                        if (item instanceof Number)
                            query.append(item);
                        else
                            query.append("'" + sanitize(item.toString()) + "'");
                    } else {
                        query.append("null");
                    }
                    pos++;
                    // pos equals columns.size() only after the last value, so every value except
                    // the last is followed by ", ".
                    if (!(columns.size() - 1 == pos - 1)) {
                        query.append(", ");
                    }
                }
                if (loops > 0) {

                    // Strips the brackets from the list's toString: [`title`, modified, created]
                    // becomes "`title`, modified, created".
                    String inner_cols = columns.toString().substring(1, columns.toString().length() - 1);

                    // The batch runs on the last record or at MAX_SELECTS; for example, 1200 new
                    // records run as three INSERTs of 500, 500 and 200 rows.
                    if (!(i == records_count - 1) && !(loops == MAX_SELECTS)) {
                        query.append(" UNION ALL ");
                        pendingColumns = inner_cols;
                    } else {

                        String string_query = query.toString();

                        if (!string_query.equals("")) {
                            // " UNION ALL " is 11 characters; a trailing one is left when
                            // byte-array records were cut from the batch.
                            if (string_query.substring(string_query.length() - 11).equals(" UNION ALL "))
                                string_query = string_query.substring(0, string_query.length() - 11);
                            queryRaw("INSERT INTO '" + mTable.getName() + "' (" + inner_cols + ")  " + string_query);
                        }

                        loops = 0;
                        query = new StringBuilder("");
                    }
                }

            } else {
                // Keyed by id, so if the same id appears twice, the later record's values replace
                // the earlier ones.
                idsToUpdate.put(String.valueOf(id), values);
            }
        }
        // Inserts still waiting when the batch ends with an update
        if (query.length() > 0)
            queryRaw("INSERT INTO '" + mTable.getName() + "' (" + pendingColumns + ")  " + query.substring(0, query.length() - 11));
        // Updates run only after all inserts, each as its own UPDATE keyed by id.
        if (idsToUpdate.size() > 0) {
            for (Map.Entry row : idsToUpdate.entrySet()) {
                handle.update(mTable.getName(), (ContentValues) row.getValue(), "`id` = " + row.getKey(), null);
            }
        }
        closeHandle();
    }

    /**
     * Doubles single quotes for SQL string literals: O'Neil becomes O''Neil.
     */
    private static String sanitize(String str) {
        return str.replace("'", "''");
    }

    /**
     * Runs a one-row probe; id_name is put into the SQL as it is, so it must be a column name or
     * expression.
     */
    public boolean exists(String id_name, Integer id) {
        return query("SELECT 1 FROM " + mTable.getName() + " WHERE " + id_name + " = " + id + " LIMIT 1").size() > 0;
    }

    public boolean exists(Integer id) {
        return exists("id", id);
    }

    /**
     * Selected FROM the table, so one row comes back per table row, each with the same rowid
     * value, and the first row is taken.
     */
    public int getLastInsertId() {
        RecordSet lastRecord = query("SELECT last_insert_rowid() AS `id` FROM `" + mTable.getName() + "`");
        return lastRecord != null ? lastRecord.get(0).getInt("id") : 0;
    }

    private RecordSet queryRaw(String query) {
        return queryRaw(query, new Object[0]);
    }

    /**
     * Runs any statement on the already-open handle and gives its rows. Callers must have called
     * openHandle first.
     */
    private RecordSet queryRaw(String query, final Object... params) {

        if (debugEnabled()) Global.debug(query, 6);

        // The factory binds params into the compiled SQLiteQuery before the cursor wraps it; this
        // is how positional "?" values reach the statement, since no selection args are passed.
        Cursor cursor = handle.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery program) {
                prepare(program, params);
                return new SQLiteCursor(masterQuery, editTable, program);
            }
        }, query, null, null);
        // The statement only runs when the cursor is first moved, so extract must come before
        // close, even for INSERT or DELETE statements passed here.
        RecordSet data = extract(cursor);
        cursor.close();

        if (debugEnabled())
            Global.debug("Affected: " + data.size(), 6);

        return data;
    }

    /**
     * Opens and closes the shared handle around one statement; the finally keeps the nesting
     * counter balanced even if the statement throws.
     */
    public RecordSet query(String query) {
        openHandle();
        try {
            return queryRaw(query);
        } finally {
            closeHandle();
        }
    }

    public RecordSet query(String query, Object... params) throws NullPointerException {
        openHandle();
        try {
            return queryRaw(query, params);
        } finally {
            closeHandle();
        }
    }

    /**
     * Gives the first row of the result.
     */
    public Record querySingle(String query) throws NullPointerException {
        openHandle();
        try {
            return queryRaw(query).get(0);
        } finally {
            closeHandle();
        }
    }

    public Record querySingle(String query, Object... params) throws NullPointerException {
        openHandle();
        try {
            return queryRaw(query, params).get(0);
        } finally {
            closeHandle();
        }
    }

    /**
     * Deletes every row but keeps the table and its schema.
     */
    public void truncate() {
        query("DELETE FROM `" + mTable.getName() + "`");
    }

    /**
     * A null or empty condition leaves out the WHERE clause and deletes every row.
     */
    public void delete(String whereCondition) {
        String wherePiece = whereCondition != null && !whereCondition.equals("") ? " WHERE " + whereCondition : "";
        String deleteQuery = "DELETE FROM `" + mTable.getName() + "`" + wherePiece;
        query(deleteQuery);
        Global.debug(deleteQuery, 6);
    }

    /**
     * Keeps the first keepRecords rows in table order, optionally only among rows matching
     * getTruncateConditions, and deletes those that follow.
     */
    public void truncateCache(Integer keepRecords) {
        String conditions = getTruncateConditions();
        Global.debug("Truncating table `" + mTable.getName() + "` to " + keepRecords + " records", 6);
        String byConditions = "";
        if (conditions != "") {
            Global.debug("Trucate conditions: " + conditions);
            byConditions = " WHERE " + conditions + " ";
        }
        // LIMIT offset, count: with keepRecords 50 and order `id` DESC, this skips the 50 newest
        // ids and gives up to 100000 older ones.
        String sql = "SELECT `id` FROM `" + mTable.getName() + "`" + byConditions + " ORDER BY " + mTable.getOrder() + " LIMIT " + keepRecords + ", 100000";
        RecordSet ids = query(sql);
        if (ids.size() > 0) {
            String idsList = "";
            for (Record id : ids) {
                // Builds ",7,6,5", and substring(1) then removes the leading comma.
                idsList += ("," + id.get("id"));
            }
            String deleteQuery = "DELETE FROM `" + mTable.getName() + "` WHERE `id` IN(" + idsList.substring(1) + ")";
            query(deleteQuery);
            Global.debug("Deleted " + ids.size() + " records from `" + mTable.getName() + "` with: " + deleteQuery, 6);

        } else {
            Global.debug("Nothing to truncate for table `" + mTable.getName() + "`", 6);
        }
        Global.debug("-------------------", 6);
    }

    /**
     * Binds parameters by 1-based position. Values of any other type, such as byte[] or Boolean,
     * are not bound at all, which SQLite treats as NULL.
     */
    private void prepare(SQLiteProgram statement, Object... params) {
        if (params == null)
            return;
        for (int i = 1; i <= params.length; i++) {
            Object param = params[i - 1];
            if (param == null)
                statement.bindNull(i);
            else if (param instanceof Integer)
                statement.bindLong(i, (Integer) param);
            else if (param instanceof Long)
                statement.bindLong(i, (Long) param);
            else if (param instanceof Float)
                statement.bindDouble(i, (Float) param);
            else if (param instanceof Double)
                statement.bindDouble(i, (Double) param);
            else if (param instanceof String)
                statement.bindString(i, (String) param);
        }
    }

    /**
     * An empty column array gives null instead of a query.
     */
    public RecordSet find(String[] cols, String conditions, String order, Integer limit, Integer offset) {
        if (cols.length == 0) {
            try {
                throw new Exception("No fields specified in for the find.");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        return find(buildSelect(cols), conditions, order, limit, offset);
    }

    /**
     * The result is also loaded into the model through set, replacing its current rows.
     */
    public RecordSet find(String what, String conditions, String order, Integer limit, Integer offset) {
        String sql = "SELECT " + what;

        return set(query(sql + " FROM `" + mTable.getName() + "`" + buildConditions(conditions) + buildOrderBy(order) + buildLimit(limit, offset)));
    }

    public RecordSet find(String[] cols) {
        return find(cols, null, null, null, null);
    }

    public RecordSet find(String[] cols, String conditions) {
        return find(cols, conditions, null, null, null);
    }

    /**
     * Gives null unless exactly one row matched.
     */
    public Record read(String[] fields, String conditions) {
        RecordSet records = find(fields, conditions, null, 1, null);
        return records != null && records.size() == 1 ? records.get(0) : null;
    }

    /**
     * The id becomes a digit string, which buildConditions turns into "`id` = N".
     */
    public Record read(String[] fields, Integer id) {
        RecordSet records = find(fields, id + "", null, 1, null);
        return records != null && records.size() == 1 ? records.get(0) : null;
    }

    /**
     * Turns every cursor row into a Record keyed by column name. If an error happens partway, it
     * is logged and the rows read so far are returned.
     */
    protected RecordSet extract(Cursor cursor) {
        RecordSet records = new RecordSet();
        try {
            if (cursor.moveToFirst()) {
                do {
                    Record row = new Record();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String name = cursor.getColumnName(i);
                        try {
                            // Values are read as strings, so numbers come back as text; getString
                            // throws on BLOB cells, and those are then read as byte arrays.
                            row.put(name, cursor.getString(i));
                        } catch (SQLiteException e) {
                            row.put(name, cursor.getBlob(i));
                        }
                    }
                    records.add(row);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Global.debug("Error while extracting from query. " + e.toString() + ": " + e.getMessage(), 2);
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Opens the writable database only when none is open, then adds one nesting level; each call
     * must be paired with a later closeHandle.
     */
    public static void openHandle() {

        try {
            if (handle == null || !handle.isOpen()) {
                handle = helper.getWritableDatabase();
            }

            // Not reached when opening fails, so a failed open adds no nesting level.
            handleLevel++;
        } catch (Exception e) {
            Global.debug(e.toString() + ": " + e.getMessage(), 2);
            e.printStackTrace();
        }

    }

    /**
     * The connection closes only when the outermost pair ends; inner pairs, as in save calling
     * exists, leave it open.
     */
    public static void closeHandle() {
        handleLevel--;
        if (handleLevel == 0) {
            if (handle.isOpen()) {
                handle.close();
            } else {
                Global.debug("Attempted to close unopened handle.", 2);
            }
        }
    }

    protected String getLocale() {
        return Polyglot.getLocale(mContext);
    }

    /**
     * Turns field names into a SELECT list, using the current locale's translated columns where
     * they exist. Unknown fields are logged and skipped.
     */
    protected String buildSelect(String[] fields) {

        String locale = getLocale();

        StringBuilder outputBuilder = new StringBuilder("");

        for (String field : fields) {
            // With locale "fr" and a column "title__fr", the field "title" becomes "`title__fr` AS
            // `title`".
            if (locale != null && hasColumn(field + "__" + locale)) {
                outputBuilder.append("`");
                outputBuilder.append(field);
                outputBuilder.append("__");
                outputBuilder.append(locale);
                outputBuilder.append("` AS `");
                outputBuilder.append(field);
                outputBuilder.append("`, ");
            } else if (mColumnsDefinition.containsKey(field)) {
                outputBuilder.append("`");
                outputBuilder.append(field);
                outputBuilder.append("`, ");
            } else if (field.equals("*")) {
                int i = 0;
                for (String column : mColumnsDefinition.keySet()) {
                    if (column.contains("__")) {
                        if (column.contains("__" + locale)) {
                            outputBuilder.append("`");
                            outputBuilder.append(column);
                            outputBuilder.append("` AS `");
                            outputBuilder.append(column.replace("__" + locale, ""));
                            outputBuilder.append("`");
                            // i is always less than the column count inside this loop, so each
                            // entry gets ", ", and the last one is trimmed after the loop.
                            if (mColumnsDefinition.keySet().size() > i) {
                                outputBuilder.append(", ");
                            }
                        }

                    } else {
                        outputBuilder.append("`");
                        outputBuilder.append(column);
                        outputBuilder.append("`");
                        if (mColumnsDefinition.keySet().size() > i) {
                            outputBuilder.append(", ");
                        }
                    }
                    i++;
                }
                // Any fields listed after "*" are ignored.
                break;
            } else {
                String nonLocaleString = locale != null ? " nor field `" + field + "__" + locale + "`" : "";
                Global.debug("Table `" + mTable.getName() + "` does not have field `" + field + "`" + nonLocaleString + ".", 2);
                // Prints a stack trace to show which caller asked for the missing field.
                new Throwable().printStackTrace();
            }
        }
        String output = outputBuilder.toString();
        StringBuilder finalQueryBuilder = new StringBuilder();

        // Drop the trailing ", "
        if (output.length() > 2) {
            // Cuts the final ", " that every appended field leaves behind.
            output = finalQueryBuilder.append(outputBuilder.substring(0, output.length() - 2)).toString();
        } else {
            output = "";
        }
        return output;
    }

    /**
     * Builds the WHERE clause. A digit-only condition means an id, and when the table has a
     * translated flag for the locale, only translated rows are kept.
     */
    protected String buildConditions(String conditions) {
        String locale = getLocale();

        // "42" becomes "`id` = 42".
        if (conditions != null && conditions.matches("^[0-9]+$"))
            conditions = "`id` = " + conditions;

        // With locale "fr" and condition "42", this gives " WHERE `is_translated__fr` = 1 AND
        // (`id` = 42)".
        if (locale != null && hasColumn("is_translated__" + locale)) {
            String localeCondition = "`is_translated__" + locale + "` = 1";
            if (conditions != null) {
                conditions = localeCondition + " AND (" + conditions + ")";
            } else {
                conditions = localeCondition;
            }
        }

        return (conditions != null && !conditions.equals("") ? " WHERE " + conditions : "");
    }

    /**
     * A null order falls back to the table's default order.
     */
    protected String buildOrderBy(String order) {
        String output = "";
        if (order == null)
            order = mTable.getOrder();
        if (order != null && order != "")
            output += " ORDER BY " + order;
        return output;
    }

    /**
     * No limit means no LIMIT clause, and the offset is then ignored; limit 10 with offset 20
     * gives " LIMIT 20,10".
     */
    protected String buildLimit(Integer limit, Integer offset) {
        String output = "";
        if (limit != null) {
            output = " LIMIT " + (offset != null ? offset + "," : "") + limit;
        }
        return output;
    }

    protected String buildLimit(Integer limit) {
        return buildLimit(limit, null);
    }

    /**
     * Default filter for truncateCache; "" means every row is a candidate for deletion.
     */
    protected String getTruncateConditions() {
        return "";
    }

    /**
     * Builds a DROP followed by a CREATE for this table, with columns in HashMap order. onCreate
     * splits the text on ";", so column definitions must not contain a semicolon.
     */
    protected String createSyntax() {
        String fields = "";
        for (Map.Entry<String, String> entry : mColumnsDefinition.entrySet()) {
            fields += "\t`" + entry.getKey() + "` " + entry.getValue() + ", \n";
        }
        // Removes the ", \n" (three characters) after the last column.
        fields = fields.substring(0, fields.length() - 3);
        String drop = "DROP TABLE IF EXISTS `" + mTable.getName() + "`;";
        String create = "CREATE TABLE `" + mTable.getName() + "` (\n" + fields + "\n)\n\n";

        return drop + "\n" + create;
    }

    /**
     * Gives one DROP and CREATE script per registered model; onCreate runs them all.
     */
    protected ArrayList<String> createDbSyntax() {
        SQLModel[] models = registeredModels();

        ArrayList<String> queries = new ArrayList<>();

        for (SQLModel model : models) {
            queries.add(model.createSyntax());
        }
        return queries;
    }

    /**
     * Inner class bound to the model that constructs it; it creates the schema, handles upgrades
     * and can copy in a prebuilt database.
     */
    public class LocalOpenHelper extends SQLiteOpenHelper {
        private final String db;
        private final String dbPath;
        protected SQLModel mMaster;

        public LocalOpenHelper(SQLModel master, String database, Integer version) {
            // The database name passed here is a full path, so the file lands in dbPath and not
            // only under the default name.
            super(mContext, database, null, version);

            mMaster = master;
            db = new File(database).getName();
            dbPath = master.dbPath;

            try {
                // The asset copy happens only when the model opts in, no database file can be
                // opened yet, and the assets "db" folder has files.
                if (buildFromAssets() && !checkDataBase() && inAssets()) {
                    try {
                        createDataBaseFromAssets(false);
                    } catch (Exception e) {
                        Global.debug("Could not copy database from assets", 2);
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * True when the assets "db" folder lists any file; any error counts as false.
         */
        private boolean inAssets() {
            boolean exists = false;
            try {
                if (mContext.getAssets().list("db").length > 0) {
                    exists = true;
                }
            } catch (Exception e) {

            }
            return exists;
        }

        /**
         * Runs each registered model's script only when there are no database assets; when assets
         * are present, no tables are created here.
         */
        @Override
        public void onCreate(SQLiteDatabase handle) {
            if (!inAssets()) {
                ArrayList<String> queries = mMaster.createDbSyntax();
                Iterator itr = queries.iterator();
                while (itr.hasNext()) {
                    String query_list = (String) itr.next();
                    // Each DROP and CREATE is run as its own execSQL call, since execSQL runs a
                    // single statement.
                    for (String query : query_list.split(";")) {
                        handle.execSQL(query);
                    }
                }
                Global.debug("Database created with the query:\n " + queries, 4);
            }
        }

        /**
         * Resets the synchronization time, then lets the model migrate. If the model's onUpgrade
         * returns false, onCreate drops and recreates every table, which loses their rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase handle, int oldVersion, int newVersion) {
            Synchronization.resetTime(getContext());
            try {
                if (!mMaster.onUpgrade(oldVersion, newVersion)) {
                    onCreate(handle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Copies the asset database when forced, or when no openable file is found; copy failures
         * are rethrown as IOException.
         */
        public void createDataBaseFromAssets(boolean forceOverwrite) throws java.io.IOException {
            //If the database does not exist, copy it from the assets.
            boolean dbExist = false;
            if (!forceOverwrite) {
                try {
                    dbExist = checkDataBase();
                } catch (SQLiteException e) {

                }
            }
            if (forceOverwrite || !dbExist) {
                try {
                    // Copy db file to data dir
                    copyDataBase();

                    Global.debug("Database created from assets", 4);
                } catch (IOException e) {
                    Global.debug(e.toString() + ": " + e.getMessage(), 2);
                    throw new IOException("Error copying database", e);
                }
            }
        }

        /**
         * A file that exists but can't be opened as SQLite also counts as missing.
         */
        private boolean checkDataBase() {
            SQLiteDatabase checkDB = null;
            try {
                checkDB = SQLiteDatabase.openDatabase(dbPath + db, null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException e) {

            }
            if (checkDB != null) {
                checkDB.close();
            }
            return checkDB != null;
        }


        // Joins the asset parts db/<name>_part1, _part2, ... into the database file
        private void copyDataBase() throws IOException {
            // FileOutputStream replaces any existing file, so a forced copy rewrites the whole
            // database.
            File dbFile = new File(dbPath, db);
            AssetManager assetManager = mContext.getAssets();
            dbFile.getParentFile().mkdirs();
            dbFile.createNewFile();
            OutputStream output = new FileOutputStream(dbFile);

            byte[] buffer = new byte[1024];

            // Only parts 1 to 49 are read, because the loop stops before 50.
            int maxParts = 50;
            String[] assets = assetManager.list("db");
            // binarySearch needs a sorted array.
            Arrays.sort(assets);
            for (int i = 1; i < maxParts; i++) {
                String fileName = db + "_part" + i;
                // The first missing part number ends the copy, so part numbers must have no gaps.
                if (Arrays.binarySearch(assets, fileName) < 0)
                    break;

                InputStream input = assetManager.open("db/" + fileName);

                int size;
                while ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }

                input.close();
            }

            output.flush();
            output.close();
        }
    }

    /**
     * Hook that lets a subclass build its database from assets; the default never copies.
     */
    protected boolean buildFromAssets() {
        return false;
    }

    public Database getDatabase() {
        return mDatabase;
    }

    public Table getTable() {
        return mTable;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Return true when the migration is done; false makes the helper drop and recreate all tables.
     */
    protected abstract boolean onUpgrade(int oldVersion, int newVersion);

    /**
     * The models whose tables together make up the database schema.
     */
    protected abstract SQLModel[] registeredModels();

    /**
     * Turns SQL and row-count logging in queryRaw on or off.
     */
    protected abstract boolean debugEnabled();

    /**
     * Called from the constructor; it must not return null, because its name and version are read
     * right away.
     */
    protected abstract Database setDatabase();

    /**
     * Called from the constructor; returning null leaves the column map empty.
     */
    protected abstract Table setTable();

    /**
     * Database file name and schema version given to SQLiteOpenHelper; a higher version triggers
     * onUpgrade.
     */
    public class Database {
        private final String mName;
        private final int mVersion;

        public Database(String name, int version) {
            mName = name;
            mVersion = version;
        }

        public String getName() {
            return mName;
        }

        public int getVersion() {
            return mVersion;
        }
    }

    /**
     * Table name, column specs in "name TYPE ..." form, and the default ORDER BY text used by find
     * and truncateCache.
     */
    public class Table {
        private final String mName;
        private final String mOrder;
        private final String[] mColumns;

        public Table(String name, String[] columns) {
            // Defaults to newest rows first by id.
            this(name, columns, "`id` DESC");
        }

        public Table(String name, String[] columns, String order) {
            mName = name;
            mOrder = order;
            mColumns = columns;
        }

        public String getName() {
            return mName;
        }

        public String getOrder() {
            return mOrder;
        }

        public String[] getColumns() {
            return mColumns;
        }
    }

}

/*
 * Wraps one SQLite database at version 1 whose tables are made at run time by createTable.
 * createTable also records each table's first column, and delete and has match rows on that
 * column. add inserts whole rows by position, and query turns rows into column maps. Every public
 * method is synchronized on the helper.
 */
package csdk.gluiap.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The library's one SQLite database; each table is keyed by its first column. Column names are quoted, as some (iS, iF) are SQL keywords. */
public class SqlHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "csdk_gluiap.db";
    /**
     * delete and has need createTable to have run for the table on this same instance, because the
     * matching column comes only from this map.
     */
    private final Map<String, String> mKeyColumns = new ConcurrentHashMap<>();

    public SqlHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Both hooks are empty because tables are created through createTable rather than when the
     * database opens.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public synchronized void createTable(String table, String[] columns, String[] types) {
        // Columns and types are paired by index, so types needs at least as many entries. For
        // columns {id, iS} with types {TEXT, INTEGER} the statement is CREATE TABLE IF NOT EXISTS
        // t ("id" TEXT, "iS" INTEGER), and a table that already exists is left as it is.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append('"').append(columns[i]).append("\" ").append(types[i]);
        }
        getWritableDatabase().execSQL(sql.append(")").toString());
        mKeyColumns.put(table, columns[0]);
    }

    public synchronized void add(String table, Object[] values) {
        // One ? is written per value, so the values must match the table's column count and order;
        // three values end the statement with VALUES (?, ?, ?).
        String marks = String.join(", ", Collections.nCopies(values.length, "?"));
        getWritableDatabase().execSQL("INSERT INTO " + table + " VALUES (" + marks + ")", values);
    }

    public synchronized void delete(String table, String key) {
        getWritableDatabase().delete(table, '"' + mKeyColumns.get(table) + "\" = ?", new String[]{key});
    }

    public synchronized boolean has(String table, String key) {
        // The limit of "1" stops at the first match, since only existence is needed.
        try (Cursor cursor = getReadableDatabase().query(table, null, '"' + mKeyColumns.get(table) + "\" = ?",
                new String[]{key}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    /** The rows that match the selection (all rows for null), as column maps; integers come as Long. */
    public synchronized List<Map<String, Object>> query(String table, String selection) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(table, null, selection, null, null, null, null)) {
            while (cursor.moveToNext()) {
                Map<String, Object> row = Common.createMap();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Each cell is stored by its SQLite type; TEXT and any other type go through
                    // getString.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row.put(cursor.getColumnName(i), cursor.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.put(cursor.getColumnName(i), cursor.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_NULL: row.put(cursor.getColumnName(i), null); break;
                        default: row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Like query, but null when no row matches. */
    public synchronized List<Map<String, Object>> queryIfHasNew(String table, String selection) {
        List<Map<String, Object>> rows = query(table, selection);
        return rows.isEmpty() ? null : rows;
    }
}
